/*
 * Checks that StringUtil fills numbered %Ns markers and replaces every match of a target string,
 * and that RandomUtil.binarySearch searches only between the given indices.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** StringUtil: the templates of the level select and trial texts; RandomUtil's search of the font's characters. */
public class StringUtilTest {

	@Test
	public void formatArgsFillsNumberedMarkers() {
		assertEquals("#393 2 10", StringUtil.formatArgs("#393 %0s %1s", new String[] { "2", "10" }));
		// Arguments are picked by the digit in the marker, not by position, and a bare %s is left
		// as it is.
		assertEquals("b a s", StringUtil.formatArgs("%1s %0s %s", new String[] { "a", "b" }));
		assertEquals("#394 7 %1s", StringUtil.formatArgs("#394 %0s %1s", new String[] { "7" }));
	}

	@Test
	public void replaceAllReplacesEveryMatch() {
		assertEquals("a\nb\nc", StringUtil.replaceAll("a|b|c", "|", "\n"));
		assertEquals("ac", StringUtil.replaceAll("a-c", "-", null));
	}

	/**
	 * The timeout ends the test if the inserted replacement, which itself holds the target, were
	 * matched again.
	 */
	@Test(timeout = 5000)
	public void replacementHoldingTheTargetIsKept() {
		assertEquals("<%0s> b", StringUtil.replaceAll("%0s b", "%0s", "<%0s>"));
	}

	@Test
	public void binarySearchKeepsToTheRange() {
		int[] sorted = { 1, 3, 5, 7, 9 };
		// The range is indices 2 to 4, so 3, which sits at index 1, is not found.
		assertEquals(-1, RandomUtil.binarySearch(sorted, 3, 2, 4));
		assertEquals(3, RandomUtil.binarySearch(sorted, 7, 2, 4));
		assertEquals(0, RandomUtil.binarySearch(sorted, 1, -1, -1));
	}
}
