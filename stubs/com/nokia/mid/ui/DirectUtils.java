// Stand-in for the Nokia UI API (a phone's device API that no package registry serves): only the
// member the game calls, doing the real flip and rotation with MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only getDirectGraphics; Nokia's class also offers createImage.
 */
public final class DirectUtils {

	// MIDP transforms for a clockwise rotation of 0, 90, 180 and 270 degrees, without and with a
	// mirror applied first
	private static final int[] PLAIN = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
	private static final int[] MIRRORED = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return (image, x, y, anchor, manipulation) -> {
			boolean mirror = false;
			int clockwise = (360 - (manipulation & 0x1FFF) % 360) % 360;
			// a mirror after a rotation equals the mirror first and the opposite rotation; a
			// vertical flip is a mirror and a half turn
			if ((manipulation & 8192) != 0) {
				mirror = !mirror;
				clockwise = (360 - clockwise) % 360;
			}
			if ((manipulation & 16384) != 0) {
				mirror = !mirror;
				clockwise = (540 - clockwise) % 360;
			}
			int transform = (mirror ? MIRRORED : PLAIN)[clockwise / 90];
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
		};
	}
}
