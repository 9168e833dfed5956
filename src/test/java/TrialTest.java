/*
 * Boots with the trial setting, then ends the trial in three ways and waits for state 70: a level
 * past the limit, next after the last level, and quit from pause.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J20: the trial (ms-demoMode 1, three levels) ends in state 70 on every path past its limit. */
public class TrialTest {

	@Before
	public void menu() {
		Phone.boot(Phone.jad("ms-demoMode: 1"));
		Phone.bootToMenu();
	}

	@After
	public void back() {
		Phone.toMenu();
	}

	@Test
	public void levelPastTheLimitEndsTheTrial() {
		Phone.toLevelSelect();
		for (int i = 0; i < 3; i++)
			Phone.press(54);
		Phone.press(Phone.SELECT);
		Phone.waitFor(70);
		// The cursor stays at 2 after three presses.
		assertEquals(2, Phone.field(FocusFlags.class, "cursor"));
	}

	@Test
	public void nextAfterTheLastTrialLevelEndsTheTrial() {
		Phone.startLevel(2);
		Phone.cheat();
		Phone.press(Phone.SELECT);
		Phone.waitFor(70);
	}

	@Test
	public void quitFromPauseEndsTheTrial() {
		Phone.startLevel(0);
		Phone.press(Phone.BACK);
		// The choice can only be made once the pause state 32 is reached.
		Phone.waitFor(32);
		Phone.choose("#391");
		Phone.waitFor(70);
	}
}
