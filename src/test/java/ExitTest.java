import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J8: back on the main menu and "yes" end the MIDlet. */
public class ExitTest {

	@Test
	public void yesOnTheExitPromptEndsTheMidlet() {
		Phone.bootToMenu();
		Phone.press(Phone.BACK);
		// 33 is the confirm prompt; "#511" is its yes entry.
		Phone.waitFor(33);
		Phone.choose("#511");
		Phone.waitFor(39);
		// The emulator drops the MIDlet's context once the MIDlet has ended.
		Phone.waitUntil(() -> MIDletBridge.getMIDletContext(GameMain.midlet) == null);
	}
}
