import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless host, the way the
 * phone does, and presses its keys. The JVM needs --patch-module java.base=target/data.
 */
final class Phone {
	static final int SELECT = 53, BACK = -7, FIRE = -5, UP = 50, DOWN = 56, LEFT = -3, RIGHT = -4;

	static void boot(String jad) {
		if (GameMain.midlet == null)
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "Game_WEDDASH_2P" });
	}

	/** Starts the full version and answers the sound prompt with the given entry. */
	static void bootToPrompt() {
		boot("Game_WEDDASH_2P.jad");
		waitFor(33);
	}

	/** Answers the sound prompt with "no" and presses through the logo and splash to the menu. */
	static void bootToMenu() {
		bootToPrompt();
		press(SELECT);
		while (GameFlow.currentState != 22) {
			int state = GameFlow.currentState;
			waitUntil(() -> GameFlow.currentState != 12 && TextPanel.ready || GameFlow.currentState == 22 || GameFlow.currentState == 9);
			if (GameFlow.currentState != 22)
				press(SELECT);
			waitUntil(() -> GameFlow.currentState != state);
		}
	}

	static void press(int key) {
		GameMain.canvas.keyPressed(key);
		GameMain.canvas.keyReleased(key);
		waitUntil(() -> KeyHandler.rawKeyBits == 0);
		pause(60);
	}

	/** Lets the game loop run for the time and finish the frame it is in. */
	static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		synchronized (GameMain.midlet) {
		}
	}

	static void waitFor(int state) {
		waitUntil(() -> GameFlow.currentState == state);
	}

	/** Moves the list selection to the line and selects it. */
	static void choose(String line) {
		for (int i = 0; i < 10 && !line.equals(TextPanel.getCurrentLine()); i++)
			press(DOWN);
		if (!line.equals(TextPanel.getCurrentLine()))
			throw new AssertionError("no line " + line + " in state " + GameFlow.currentState);
		press(SELECT);
	}

	interface Condition {
		boolean holds();
	}

	static void waitUntil(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in state " + GameFlow.currentState);
			pause(5);
		}
	}
}
