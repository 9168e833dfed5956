import static org.junit.Assert.*;

import org.junit.Test;

/** J2: with Glu-Locale multi the boot asks for the language and uses the chosen entry. */
public class LanguageTest {

	@Test
	public void chosenLanguageIsSelected() {
		// The extra line goes before the lines of the standard JAD.
		Phone.boot(Phone.jad("Glu-Locale: multi"));
		Phone.waitFor(4);
		// State 4 lists the labels from /16 #503, starting with "#L0".
		assertEquals("#L0", TextPanel.getCurrentLine());
		Phone.choose("#L1");
		Phone.waitFor(33);
		assertEquals(1, ResourceCache.selectedIndex);
	}
}
