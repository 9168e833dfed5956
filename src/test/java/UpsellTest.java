import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J24: the up-sell entry hands its link to the phone, and the MIDlet ends. */
public class UpsellTest {

	@Test
	public void buyEntryHandsItsLinkToThePhone() {
		Phone.boot(Phone.jad("ms-upSell: 2", "ms-upSellUrl: http://localhost/buy"));
		Phone.bootToMenu();
		// SELECT must land on the #506 entry.
		assertEquals("#506", TextPanel.getCurrentLine());
		// the headless host prints the links it is asked to open
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The finally restores the console even if the wait fails, so later tests print normally.
		PrintStream console = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			Phone.press(Phone.SELECT);
			Phone.waitUntil(() -> printed.toString().contains("URL: http://localhost/buy"));
		} finally {
			System.setOut(console);
		}
		// A null context shows the MIDlet ended.
		assertNull(MIDletBridge.getMIDletContext(GameMain.midlet));
	}
}
