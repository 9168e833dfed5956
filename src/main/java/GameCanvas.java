/*
 * Full-screen canvas that hands each platform callback to static game code: key presses, releases
 * and soft-key commands go to KeyHandler, while painting, resizing and the thread body go to
 * GameMain. Losing visibility pauses the game and stops sound, and regaining it resumes. launchUrl
 * asks the platform to open a URL and then ends the MIDlet, ignoring any exception.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	public GameCanvas() {

		setFullScreenMode(true);
	}

	public final void hideNotify() {
		GameMain.pauseGame();
		SoundPlayer.stopPlayer();
	}

	public final void showNotify() {
		GameMain.resumeGame();
	}

	public final void keyPressed(int keyCode) {
		KeyHandler.handleKey(keyCode, true);
	}

	public final void keyReleased(int keyCode) {
		KeyHandler.handleKey(keyCode, false);
	}

	public static void launchUrl(MIDlet midlet, String url) {
		try {
			midlet.platformRequest(url);
			midlet.notifyDestroyed();
		} catch (Exception _) {
		}
	}

	public final void run() {
		GameMain.runGameLoop();
	}

	public final void paint(Graphics g) {
		GameMain.paintFrame(g);
	}

	public final void commandAction(Command command, Displayable displayable) {
		KeyHandler.handleCommand(command);
	}

	public final void sizeChanged(int w, int h) {
		GameMain.setScreenSize(w, h);
	}
}
