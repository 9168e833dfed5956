// Stand-in for the Nokia UI API (a phone's device API that no package registry serves): only the
// member the game calls. DirectUtils gives the working version, drawn with MIDP 2.0 drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Unlike Nokia's interface, this declares only drawImage.
 */
public interface DirectGraphics {

	/**
	 * Draws the image flipped and rotated. manipulation adds 8192 (flip horizontally), 16384 (flip
	 * vertically) and a counter-clockwise rotation of 0, 90, 180 or 270 degrees; the flips apply
	 * after the rotation. The anchor places the bounds of the drawn result.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
