/*
 * Calls KeyHandler.handleKey directly, with no game loop to clear bits, so rawKeyBits gathers
 * every press while keyDownBits loses a key's bits on release; GameFlow.currentState picks the key
 * map.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** KeyHandler: key codes to key bits, by state, and the cheat sequence 1 9 0 8 in play. */
public class KeyHandlerTest {

	@Before
	public void clear() {
		GameFlow.currentState = 22;
		KeyHandler.rawKeyBits = 0;
		KeyHandler.cheatActive = false;
		KeyHandler.cheatCode = "";
	}

	private static void type(int... keys) {
		for (int key : keys) {
			KeyHandler.handleKey(key, true);
			KeyHandler.handleKey(key, false);
		}
	}

	@Test
	public void digitsMapByState() {
		KeyHandler.handleKey(50, true);
		// On the menu, 50 sets 262144 and 256; in play none of the five keys sets 256.
		assertEquals(262400, KeyHandler.rawKeyBits);
		assertEquals(262400, KeyHandler.keyDownBits);
		KeyHandler.handleKey(50, false);
		assertEquals(0, KeyHandler.keyDownBits);
		GameFlow.currentState = 101;
		KeyHandler.rawKeyBits = 0;
		type(50, 53, 42, 35, 48);
		assertEquals(262144 | 32768 | 512 | 1024 | 1048576, KeyHandler.rawKeyBits);
	}

	@Test
	public void cheatNeedsTheWholeSequenceInPlay() {
		type(49, 57, 48, 56);
		assertFalse(KeyHandler.cheatActive);
		GameFlow.currentState = 101;
		// A 5 inside the sequence breaks it, but the next clean run of 1 9 0 8 still turns the
		// cheat on.
		type(49, 57, 53, 48, 56);
		assertFalse(KeyHandler.cheatActive);
		type(49, 57, 48, 56);
		assertTrue(KeyHandler.cheatActive);
	}
}
