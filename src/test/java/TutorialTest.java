/*
 * Starts level 0 and, every 200 ms, serves seats 3 to 5 until the state leaves 101, then checks
 * the tutorial's final indices.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J11 on level 0: the tutorial (LevelData.tutorialSteps) plays from its first message to the level's end. */
public class TutorialTest {

	@Test
	public void tutorialPlaysToTheEndOfTheLevel() {
		Phone.startLevel(0);
		assertEquals(2, LevelState.active);
		assertEquals("#329", LevelState.currentMessage);
		assertEquals(1, GameBoard.messageList.size());
		// The loop is capped at 300 rounds.
		for (int round = 0; round < 300 && GameFlow.currentState == 101; round++) {
			for (int seat = 3; seat < 6; seat++) {
				Monster guest = GameBoard.slotItems[seat];
				// A seat is served when it is empty while messages are pending, or when its
				// guest's state is at least 65536.
				if (guest == null ? GameBoard.messageList.size() > 0 : guest.state >= 65536) {
					Phone.press(53);
					Phone.press(46 + seat);
				}
			}
			Phone.pause(200);
		}
		assertEquals(102, GameFlow.currentState);
		assertEquals(6, LevelState.textIndex);
		assertEquals(6, LevelState.stepIndex);
	}
}
