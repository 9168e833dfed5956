/*
 * Calls HighScores.submit with thresholds 100 and 200 and reads its public fields: each level's
 * kept score, the reached flags and entryCount, the newest unlocked level.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** HighScores.submit: which scores are kept and which levels unlock. */
public class HighScoresTest {

	@Before
	public void clear() {
		HighScores.reset();
	}

	@Test
	public void passOnTheNewestLevelUnlocksTheNext() {
		// 150 lies between the thresholds, so it is kept and level 1 unlocks, but reached[0] waits
		// for 250, which is above 200.
		assertTrue(HighScores.submit(150, 100, 200, 0));
		assertEquals(1, HighScores.entryCount);
		assertFalse(HighScores.reached[0]);
		assertTrue(HighScores.submit(250, 100, 200, 0));
		assertTrue(HighScores.reached[0]);
		assertEquals(1, HighScores.entryCount);
	}

	@Test
	public void onlyABetterScoreIsKept() {
		HighScores.submit(150, 100, 200, 0);
		assertFalse(HighScores.submit(120, 100, 200, 0));
		assertEquals(150, HighScores.scores[0]);
	}

	@Test
	public void failOrAnOlderLevelUnlocksNothing() {
		assertTrue(HighScores.submit(50, 100, 200, 0));
		assertEquals(0, HighScores.entryCount);
		HighScores.entryCount = 3;
		HighScores.submit(150, 100, 200, 1);
		assertEquals(3, HighScores.entryCount);
	}

	@Test
	public void unlockingStopsAtTheLastLevel() {
		// Level 49 is the last of the 50 generated levels, so nothing opens past it.
		HighScores.entryCount = 49;
		HighScores.submit(150, 100, 200, 49);
		assertEquals(49, HighScores.entryCount);
	}
}
