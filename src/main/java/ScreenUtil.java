/*
 * Helpers that fill or reclip the whole screen, sized by GameMain's screen width and height.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenUtil {
	static int clipX;
	static int clipY;
	static int clipWidth;
	static int clipHeight;

	public static void fillScreen(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}

	public static void resetClip(Graphics graphics) {
		// KeyHandler calls this before drawing labels, so an earlier narrow clip cannot hide them.
		graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
	}
}
