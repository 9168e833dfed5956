import static org.junit.Assert.*;

import org.junit.Test;

/** J9: the first level start loads the gameplay data (state 103, task 4) and then plays. */
public class StartLevelTest {

	@Test
	public void firstStartLoadsThenPlays() {
		Phone.bootToMenu();
		Phone.toLevelSelect();
		GameMain.canvas.keyPressed(Phone.SELECT);
		GameMain.canvas.keyReleased(Phone.SELECT);
		// State 103 must show before state 101, or the load was skipped.
		Phone.waitFor(103);
		Phone.waitFor(101);
		assertEquals(0, GameBoard.loadedLevel);
		assertTrue(GameBoard.isFirstLevel);
		assertEquals(3, GameBoard.itemCount);
	}
}
