/*
 * MIDlet entry point: the constructor registers itself with GameMain and builds the canvas,
 * startApp makes the saved screen current and resumes play only when that screen is the canvas,
 * and pauseApp pauses. run performs one background task chosen by GameMain.threadIndex: 0 loads
 * level data, animations and the slot panel's buffers while raising TextPanel.progressPercent, 2
 * and 3 end the app, and 4 initializes FocusFlags. Each run then clears its own entry in
 * GameMain.threads.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Game_WEDDASH_2P extends MIDlet implements Runnable {

	private static Displayable displayable;

	private static GameCanvas canvas;

	public Game_WEDDASH_2P() {
		GameMain.midlet = this;
		displayable = canvas = GameMain.createCanvas();
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
		GameMain.pauseGame();
	}

	public void startApp() {
		Displayable d;
		if ((d = displayable) != null) {
			displayable = d;
			if (GameMain.display.getCurrent() != d)
				GameMain.display.setCurrent(d);
		}
		if (displayable == canvas)
			GameMain.resumeGame();
	}

	public void run() {
		// throttle counts nested or concurrent task runs so other code can tell a task is in
		// progress.
		GameMain.throttle++;

		try {
			switch (GameMain.threadIndex) {
				case 0 -> {
					TextPanel.progressPercent = 0;
					TextPanel.progressPercent = 5;
					GameFlow.loadLevelData();
					TextPanel.progressPercent = 10;
					LevelData.loadAll();
					// Sixteen animation files add 6 percent each from 10, so after fifteen steps
					// it reads 100 and the sixteenth clamps 106 to 100.
					for (int i = 0; i < 16; i++) {
						if ((TextPanel.progressPercent += 6) > 100)
							TextPanel.progressPercent = 100;
						LevelData.loadAnimations(i, 0);
					}

					SlotPanel.slotItems = new int[2];
					SlotPanel.slotImages = new Sprite2[2];
					SlotPanel.slotTypes = new int[2];
					SlotPanel.waypoints = IntQueue.createBuffer(50);
					SlotPanel.tasks = IntQueue.createBuffer(20);
					SlotPanel.cursorSprite = new Sprite();
					SlotPanel.cursorSprite.animFile = 0;
					SlotPanel.cursorSprite.renderFlags = 16;
					// About 12/176 of the screen width in integer steps; for width 240: 24000/176
					// = 136, then 136 * 12 / 100 = 16.
					SlotPanel.hudWidth = GameMain.screenWidth * 100 / 176 * 12 / 100;

					// Clearing the cache and hinting the collector frees load-time data before
					// strings and sprites are built.
					ResourceCache.cache.clear();
					System.gc();

					GameMain.initStrings();
					FocusFlags.loadSprites();
				}
				case 2 -> {
					platformRequest(null);
					RandomUtil.sleep(100L);
					notifyDestroyed();
				}
				case 3 -> notifyDestroyed();
				case 4 -> FocusFlags.initialize();
			}
		} catch (Exception _) {
		}

		// This runs after the catch, so the counter and thread slot are released whether or not a
		// task throws an Exception.
		GameMain.throttle--;
		GameMain.threads[GameMain.threadIndex] = null;
	}

	/**
	 * Returns the trimmed application property, or defaultValue when getAppProperty gives null.
	 */
	public final String readAppProperty(String name, String defaultValue) {
		String v;
		return (v = getAppProperty(name)) == null ? defaultValue : v.trim();
	}
}
