import static org.junit.Assert.*;

import org.junit.Test;

/** J3: "yes" on the boot prompt turns the sound on (BootTest answers "no"). */
public class SoundPromptTest {

	@Test
	public void yesTurnsSoundOn() {
		Phone.bootToPrompt();
		Phone.choose("#511");
		// State 9 is awaited before the flag is read.
		Phone.waitFor(9);
		assertTrue(SoundPlayer.soundEnabled);
	}
}
