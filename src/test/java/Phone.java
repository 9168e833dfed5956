import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless host, the way the
 * phone does, and presses its keys. The JVM needs --patch-module java.base=target/data.
 */
final class Phone {
	/**
	 * Negative codes are the phone's soft and direction keys; the digits use their character
	 * codes, e.g. 50 for 2.
	 */
	static final int SELECT = 53, BACK = -7, FIRE = -5, UP = 50, DOWN = 56, LEFT = -3, RIGHT = -4;

	static void boot(String jad) {
		// The game is started only once per JVM; later calls reuse the running MIDlet with an
		// in-memory record store.
		if (GameMain.midlet == null)
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad, "Game_WEDDASH_2P" });
	}

	/** Writes a JAD with the MIDlet attributes and the given extra lines, and returns its path. */
	static String jad(String... lines) {
		try {
			java.nio.file.Path file = java.nio.file.Files.createTempFile("test", ".jad");
			java.nio.file.Files.write(file, java.util.Arrays.asList(lines));
			java.nio.file.Files.write(file, java.nio.file.Files.readAllLines(java.nio.file.Paths.get("Game_WEDDASH_2P.jad")), java.nio.file.StandardOpenOption.APPEND);
			return file.toString();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a private field of the game: a static one of a class, or one of an object. */
	static Object field(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the full version and waits for the sound prompt. */
	static void bootToPrompt() {
		boot("Game_WEDDASH_2P.jad");
		waitFor(33);
	}

	/** Answers the sound prompt with "no" and presses through the logo and splash to the menu. */
	static void bootToMenu() {
		if (GameFlow.currentState == 22)
			return;
		bootToPrompt();
		press(SELECT);
		while (GameFlow.currentState != 22) {
			int state = GameFlow.currentState;
			// Waits until the screen takes input: the menu, state 9, or any state but 12 once the
			// text is ready.
			waitUntil(() -> GameFlow.currentState != 12 && TextPanel.ready || GameFlow.currentState == 22 || GameFlow.currentState == 9);
			if (GameFlow.currentState != 22)
				press(SELECT);
			// Waiting for the state to change keeps it to one press per screen.
			waitUntil(() -> GameFlow.currentState != state);
		}
	}

	/** From the main menu, clears the scores but unlocks the level, starts it and closes its intro. */
	static void startLevel(int level) {
		bootToMenu();
		HighScores.reset();
		// Unlocking up to the level makes the level select open on it.
		HighScores.entryCount = level;
		toLevelSelect();
		press(SELECT);
		waitFor(101);
		press(FIRE);
	}

	/** From the main menu to the level select: the play entry, or in a trial the trial info. */
	static void toLevelSelect() {
		choose(GameMain.demoMode ? "#530" : "#372");
		if (GameMain.demoMode) {
			waitFor(34);
			press(SELECT);
		}
		waitFor(100);
	}

	/** Types the cheat 1 9 0 8 in play and waits for the results. */
	static void cheat() {
		for (int key : new int[] { 49, 57, 48, 56 })
			press(key);
		waitFor(102);
	}

	/** Leaves whatever screen the test ended on for the main menu, quitting a level if needed. */
	static void toMenu() {
		// At most 8 steps, so a screen that never leaves cannot loop forever.
		for (int i = 0; i < 8 && GameFlow.currentState != 22; i++) {
			int state = GameFlow.currentState;
			if (state == 32)
				choose("#391");
			else if (state == 33)
				choose(GameFlow.nextState == 22 ? "#511" : "#510");
			else
				press(state == 102 ? SELECT : BACK);
			waitUntil(() -> GameFlow.currentState != state);
		}
		waitFor(22);
	}

	static void press(int key) {
		GameMain.canvas.keyPressed(key);
		GameMain.canvas.keyReleased(key);
		// All key bits are clear only after the game has seen the release.
		waitUntil(() -> KeyHandler.rawKeyBits == 0);
		pause(60);
	}

	/** Lets the game loop run for the time and finish the frame it is in; fails if it is stuck. */
	static void pause(int millis) {
		Thread frameEnd = new Thread(() -> {
			// The empty block runs only once the MIDlet's monitor is free, so joining waits out a
			// frame that holds it.
			synchronized (GameMain.midlet) {
			}
		});
		frameEnd.setDaemon(true);
		try {
			Thread.sleep(millis);
			frameEnd.start();
			frameEnd.join(20000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// If the monitor is still held after 20 s, the loop is taken as stuck.
		if (frameEnd.isAlive())
			throw new AssertionError("the game loop is stuck in state " + GameFlow.currentState);
	}

	static void waitFor(int state) {
		waitUntil(() -> GameFlow.currentState == state);
	}

	/** Moves the list selection to the line and selects it. */
	static void choose(String line) {
		// Ten DOWN presses at most, so only lines among the first 11 can be chosen.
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
		// Every wait fails after 20 s, and each step also checks for a stuck loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in state " + GameFlow.currentState);
			pause(5);
		}
	}
}
