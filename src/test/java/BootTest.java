import static org.junit.Assert.*;

import org.junit.Test;

/** J1: the phone starts the MIDlet and it boots through the sound prompt to the main menu. */
public class BootTest {

	@Test
	public void startReachesMainMenu() {
		Phone.bootToMenu();
		// 22 is the main menu state, and its first entry is the play marker "#372".
		assertEquals(22, GameFlow.currentState);
		assertEquals("#372", TextPanel.getCurrentLine());
		assertNotNull(FocusFlags.titleSprite);
		assertTrue(KeyHandler.bottomBarHeight > 0);
		// the prompt's first entry is "no"
		assertFalse(SoundPlayer.soundEnabled);
	}
}
