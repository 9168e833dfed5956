import static org.junit.Assert.*;

import org.junit.Test;

/** StringUtil: the templates of the level select and trial texts. */
public class StringUtilTest {

	@Test
	public void formatArgsFillsNumberedMarkers() {
		assertEquals("#393 2 10", StringUtil.formatArgs("#393 %0s %1s", new String[] { "2", "10" }));
		assertEquals("b a s", StringUtil.formatArgs("%1s %0s %s", new String[] { "a", "b" }));
		assertEquals("#394 7 %1s", StringUtil.formatArgs("#394 %0s %1s", new String[] { "7" }));
	}

	@Test
	public void replaceAllReplacesEveryMatch() {
		assertEquals("a\nb\nc", StringUtil.replaceAll("a|b|c", "|", "\n"));
		assertEquals("ac", StringUtil.replaceAll("a-c", "-", null));
	}
}
