/*
 * Moves the level select cursor with digit keys and reads FocusFlags' private cursor, page and
 * subtitle through Phone.field.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J10: browsing the level select by level and by page. */
public class LevelSelectTest {

	private static int cursor() {
		return (Integer) Phone.field(FocusFlags.class, "cursor");
	}

	@Test
	public void keysMoveTheCursorAndThePage() {
		Phone.bootToMenu();
		HighScores.entryCount = 3;
		Phone.toLevelSelect();
		assertEquals(3, cursor());
		Phone.press(54);
		assertEquals(4, cursor());
		// Template #393's two slots are filled with 1 and 5 for cursor 4.
		assertEquals("#393 1 5", new String((char[]) Phone.field(FocusFlags.class, "subtitleChars")));
		Phone.press(52);
		assertEquals(3, cursor());
		Phone.press(50);
		// From 3, key 50 lands on level 10 on page 1, which is still locked with three levels
		// open.
		assertEquals(10, cursor());
		assertEquals(1, Phone.field(FocusFlags.class, "page"));
		// a locked level does not start
		Phone.press(Phone.SELECT);
		assertEquals(100, GameFlow.currentState);
		Phone.press(56);
		assertEquals(3, cursor());
		Phone.press(Phone.BACK);
		Phone.waitFor(22);
	}
}
