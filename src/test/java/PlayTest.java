/*
 * Plays level 1 of the generated data through the real game loop with Phone, then reads GameBoard,
 * LevelState and HighScores fields. Guests queue in GameBoard.messageList and sit in slotItems;
 * key 52 followed by a digit from 49 acts on a seat, and 42 and 35 answer the two events. State
 * 101 is play, 102 the results, 32 the pause menu and 33 a prompt whose "yes" is #511.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** J11 to J19 and J21 to J23 on level 1 (two tables, three guests, two events), and the settings record. */
public class PlayTest {

	@After
	public void back() {
		Phone.toMenu();
	}

	/** Seats the queued guest at the cursor on table 0's seat and returns it. */
	private static Monster seat(int seat) {
		// The guest is read before the keys, so assertSame proves this very object reached the
		// seat.
		Monster guest = (Monster) GameBoard.messageList.elementAt(GameBoard.listCursor);
		Phone.press(52);
		Phone.press(49 + seat);
		assertSame(guest, GameBoard.slotItems[seat]);
		return guest;
	}

	@Test
	public void fireClosesTheIntro() {
		Phone.bootToMenu();
		// Opening level 1 puts the select cursor on it, so SELECT starts it with the scores left
		// as they were.
		HighScores.entryCount = 1;
		Phone.toLevelSelect();
		Phone.press(Phone.SELECT);
		Phone.waitFor(101);
		assertEquals("#406", LevelState.currentMessage);
		assertTrue(TextPanel.ready);
		Phone.press(Phone.FIRE);
		assertNull(LevelState.currentMessage);
		assertFalse(TextPanel.ready);
		assertEquals(0, LevelState.active);
	}

	@Test
	public void guestIsSeatedAtTheChosenSeat() {
		Phone.startLevel(1);
		Phone.waitUntil(() -> GameBoard.messageList.size() == 3);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameBoard.listCursor);
		seat(1);
		assertEquals(2, GameBoard.messageList.size());
		assertEquals(65536, GameBoard.slotItems[1].state);
	}

	@Test
	public void servedGuestsLeaveAndTheLevelEnds() {
		Phone.startLevel(1);
		Phone.waitUntil(() -> GameBoard.messageList.size() == 3);
		for (int i = 0; i < 3; i++)
			seat(i);
		int score = GameBoard.score;
		Phone.press(52);
		Phone.press(49);
		// Serving seat 0 moves its guest from 65536 to 65537 and adds 10 points.
		Phone.waitUntil(() -> GameBoard.slotItems[0].state == 65537);
		Phone.waitUntil(() -> GameBoard.score == score + 10);
		// The loop runs at most 300 rounds of 200 ms or more; each round answers an open event and
		// serves every seated guest at 65536 or above, until play ends.
		for (int round = 0; round < 300 && GameFlow.currentState == 101; round++) {
			if (GameBoard.inputLocked == 1)
				Phone.press(42);
			if (GameBoard.gamePhase == 1)
				Phone.press(35);
			for (int i = 0; i < 3; i++)
				if (GameBoard.slotItems[i] != null && GameBoard.slotItems[i].state >= 65536) {
					Phone.press(52);
					Phone.press(49 + i);
				}
			Phone.pause(200);
		}
		assertEquals(102, GameFlow.currentState);
		assertEquals(-1, GameBoard.itemCount);
	}

	@Test
	public void eventsAreHandledWithStarAndHash() {
		Phone.startLevel(1);
		Phone.waitUntil(() -> GameBoard.inputLocked == 1);
		int score = GameBoard.score;
		Phone.press(42);
		Phone.waitUntil(() -> GameBoard.inputLocked == 0);
		// Each answered event adds 200, so after the second the score is 400 up.
		assertEquals(score + 200, GameBoard.score);
		Phone.waitUntil(() -> GameBoard.gamePhase == 1);
		// the idle waiter walks to the event and waits there
		Phone.waitUntil(() -> SlotPanel.lastSlot == 29);
		Phone.pause(500);
		Phone.press(35);
		Phone.waitUntil(() -> GameBoard.gamePhase == 3);
		assertEquals(score + 400, GameBoard.score);
	}

	@Test
	public void bonusStarRestoresPatience() {
		Phone.startLevel(1);
		Phone.waitUntil(() -> GameBoard.messageList.size() == 3);
		Phone.pause(300);
		Monster guest = (Monster) GameBoard.messageList.elementAt(0);
		// Patience starts at 30000, the generated score table's value, and runs down; key 48
		// restores it and sets stageType to 2.
		assertTrue((Integer) Phone.field(guest, "health") < 30000);
		Phone.press(48);
		Phone.waitUntil(() -> GameBoard.stageType == 2);
		assertEquals(30000, Phone.field(guest, "health"));
	}

	@Test
	public void pauseAndResume() {
		Phone.startLevel(1);
		Phone.press(Phone.BACK);
		Phone.waitFor(32);
		assertEquals("#389", TextPanel.getCurrentLine());
		Phone.press(Phone.SELECT);
		Phone.waitFor(101);
	}

	@Test
	public void restartReloadsTheLevel() {
		Phone.startLevel(1);
		Phone.waitUntil(() -> GameBoard.messageList.size() == 3);
		Phone.press(Phone.BACK);
		Phone.choose("#390");
		Phone.waitFor(33);
		Phone.choose("#511");
		Phone.waitFor(101);
		assertEquals(0, GameBoard.messageList.size());
		assertEquals("#406", LevelState.currentMessage);
	}

	@Test
	public void quitReturnsToTheMenu() {
		Phone.startLevel(1);
		Phone.press(Phone.BACK);
		Phone.choose("#391");
		Phone.waitFor(33);
		Phone.choose("#511");
		Phone.waitFor(22);
	}

	@Test
	public void cheatEndsTheLevelAsAPass() {
		Phone.startLevel(1);
		Phone.cheat();
		// 20000 is well above the generated thresholds of 600 and 900, so the level counts as
		// passed.
		assertEquals(20000, GameBoard.score);
	}

	@Test
	public void passSavesTheScoreAndGoesToTheNextLevel() {
		Phone.startLevel(1);
		Phone.cheat();
		// Level 2 opens and level 1 keeps 20000; SELECT on the results then starts level 2, whose
		// intro is #407.
		assertEquals(2, HighScores.entryCount);
		assertEquals(20000, HighScores.scores[1]);
		Phone.press(Phone.SELECT);
		Phone.waitFor(101);
		assertEquals(2, Phone.field(FocusFlags.class, "cursor"));
		assertEquals("#407", LevelState.currentMessage);
	}

	@Test
	public void failOffersARetry() {
		Phone.startLevel(1);
		// Ending play at once gives a failing score; the retry prompt stands on yes, which replays
		// level 1.
		GameBoard.itemCount = -1;
		Phone.waitFor(102);
		Phone.press(Phone.SELECT);
		Phone.waitFor(33);
		assertEquals("#511", TextPanel.getCurrentLine());
		Phone.press(Phone.SELECT);
		Phone.waitFor(101);
		assertEquals(1, Phone.field(FocusFlags.class, "cursor"));
	}

	@Test
	public void interruptionPausesThePlay() {
		Phone.startLevel(1);
		GameMain.canvas.hideNotify();
		// hideNotify leaves the loop running; showNotify then opens the pause menu.
		assertTrue((Boolean) Phone.field(GameMain.class, "running"));
		GameMain.canvas.showNotify();
		Phone.waitFor(32);
	}

	@Test
	public void progressIsRestoredFromTheRecordStore() {
		Phone.startLevel(0);
		Phone.cheat();
		HighScores.reset();
		// reset clears memory only, so these values come back from the record store, written by
		// the time the results showed.
		GameMain.loadSettings();
		assertEquals(1, HighScores.entryCount);
		assertEquals(20000, HighScores.scores[0]);
	}

	@Test
	public void unreadableSettingsAreDeleted() {
		Phone.bootToMenu();
		// Three bytes cannot be read as settings, so loadSettings throws and store 0 is left
		// without records.
		RecordStorage.writeRecord(0, 1, new byte[3]);
		try {
			GameMain.loadSettings();
			fail();
		} catch (RuntimeException expected) {
		}
		assertFalse(RecordStorage.hasRecords(0));
	}
}
