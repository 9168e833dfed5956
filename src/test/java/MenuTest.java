/*
 * Walks the options, help and about screens from the main menu by their "#" plus chunk number
 * labels, and checks the settings record. After each test, a reset-done screen in state 40 is
 * closed and the menu is reached again, so the next bootToMenu returns at once.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J4 to J7 from the main menu, and the state stack under them. */
public class MenuTest {

	@Before
	public void menu() {
		Phone.bootToMenu();
	}

	@After
	public void back() {
		if (GameFlow.currentState == 40)
			Phone.press(Phone.SELECT);
		Phone.toMenu();
	}

	private static byte[] settingsRecord() throws Exception {
		// The store is opened without create, so a missing store fails the test.
		RecordStore store = RecordStore.openRecordStore("weddash.1p_0", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void soundToggleIsSavedOnLeavingOptions() throws Exception {
		try {
			// Deleting first means the checked record can only come from leaving options; the
			// exception when no store exists is ignored.
			RecordStore.deleteRecordStore("weddash.1p_0");
		} catch (Exception none) {
		}
		Phone.choose("#373");
		Phone.waitFor(27);
		boolean sound = SoundPlayer.soundEnabled;
		// The line joins the sound label with #382 when sound is on or #383 when it is off; SELECT
		// flips both the flag and the text.
		assertEquals(sound ? "#381 #382" : "#381 #383", TextPanel.getCurrentLine());
		Phone.press(Phone.SELECT);
		assertEquals(!sound, SoundPlayer.soundEnabled);
		assertEquals(sound ? "#381 #383" : "#381 #382", TextPanel.getCurrentLine());
		Phone.press(Phone.BACK);
		Phone.waitFor(22);
		assertEquals(512, settingsRecord().length);
	}

	@Test
	public void resetScoresClearsProgress() throws Exception {
		HighScores.submit(500, 100, 200, 0);
		Phone.choose("#373");
		Phone.choose("#384");
		Phone.waitFor(33);
		Phone.choose("#511");
		Phone.waitFor(40);
		assertEquals(0, HighScores.entryCount);
		assertEquals(0, HighScores.scores[0]);
		// After a boolean and an int, the next two ints read 0 once the reset is confirmed.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(settingsRecord()));
		record.readBoolean();
		record.readInt();
		assertEquals(0, record.readInt());
		assertEquals(0, record.readInt());
		Phone.press(Phone.SELECT);
		Phone.toMenu();
		Phone.toLevelSelect();
		assertEquals(0, Phone.field(FocusFlags.class, "cursor"));
	}

	@Test
	public void helpShowsEachTextScreen() {
		Phone.choose("#374");
		String[] titles = { "#378", "#379", "#380" };
		for (int i = 0; i < 3; i++) {
			Phone.choose(titles[i]);
			Phone.waitFor(41 + i);
			assertEquals("#" + (367 + i), ((String[]) Phone.field(TextPanel.class, "lines"))[0]);
			// the text below the header ends at the bottom margin
			int bottom = (Integer) Phone.field(TextPanel.class, "originY") + (Integer) Phone.field(TextPanel.class, "height");
			assertEquals(GameMain.screenHeight - TextPanel.margin, bottom);
			Phone.press(Phone.BACK);
			Phone.waitFor(28);
		}
	}

	@Test
	public void aboutShowsVersionAndCredits() {
		Phone.choose("#375");
		Phone.waitFor(29);
		String text = ((String[]) Phone.field(TextPanel.class, "lines"))[0];
		assertTrue(text, text.contains("\nv1.0.0\n"));
		assertTrue(text, text.endsWith("#366#386#387"));
	}

	@Test
	public void backRestoresTheSelection() {
		Phone.choose("#375");
		Phone.waitFor(29);
		Phone.press(Phone.BACK);
		Phone.waitFor(22);
		assertEquals("#375", TextPanel.getCurrentLine());
		// BACK pops the about screen, leaving the state stack empty and the menu cursor on the
		// about entry.
		assertEquals(0, Phone.field(GameFlow.class, "stackDepth"));
	}
}
