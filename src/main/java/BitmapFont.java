/*
 * Measures and draws text either with a platform Font, when one is set, or with a bitmap glyph
 * atlas that load builds from an image resource and a binary metrics stream. load fills parallel
 * per-glyph arrays and merges two sorted character lists into one sorted lookup whose refs tell
 * image glyphs apart from width-only spacing entries. The width methods and drawClipped all
 * resolve characters through findRef, so load must run before any bitmap-mode use. Characters 1
 * and 2 act as inline spacing codes: 1 adds nothing and 2 adds one pixel.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	/**
	 * When non-null, every width and drawing method defers to this platform font and the bitmap
	 * tables are ignored.
	 */
	static Font font;
	static int fontColor;
	private static Sprite2 glyphs;
	static int lineSpacing;
	private static int charSpacing;
	private static int entryCount;
	/**
	 * Sorted characters of both lists; mergedRefs at the same index holds g+1 for glyph g or -e-1
	 * for spacing entry e, so 0 never occurs and findRef can use it to mean absent.
	 */
	private static int[] mergedChars;
	private static int[] mergedRefs;
	private static short[] glyphX;
	private static short[] glyphY;
	private static byte[] glyphW;
	private static byte[] glyphH;
	private static byte[] offsetX;
	private static byte[] offsetY;
	private static byte[] advance;
	private static byte[] extraA;
	private static byte[] extraWidth;

	public static void load(int imagePath, int dataPath) {
		try {
			// Loading a bitmap font switches the class out of platform-font mode.
			font = null;
			glyphs = new Sprite2(ResourceReader.readResource(imagePath));
			DataInputStream in;
			(in = new DataInputStream(ResourceCache.openStream(dataPath))).readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();

			lineSpacing = in.readUnsignedByte();
			// charSpacing is read signed, so it can tighten as well as widen glyph advances.
			charSpacing = in.readByte();

			// One more header byte is skipped before the two counts.
			in.readByte();

			// The two counts size every table below: glyph tables get glyphCount entries, spacing
			// tables get extra.
			int glyphCount = in.readUnsignedShort();
			int extra = in.readUnsignedShort();

			entryCount = glyphCount + extra;

			mergedChars = new int[entryCount];
			mergedRefs = new int[entryCount];

			glyphX = new short[glyphCount];
			glyphY = new short[glyphCount];

			glyphW = new byte[glyphCount];
			glyphH = new byte[glyphCount];
			offsetX = new byte[glyphCount];
			offsetY = new byte[glyphCount];
			advance = new byte[glyphCount];

			extraA = new byte[extra];
			extraWidth = new byte[extra];

			// This string must hold at least glyphCount characters in ascending order, or the
			// merge and the later binary search break.
			char[] glyphChars = in.readUTF().toCharArray();

			for (int i = 0; i < glyphCount; i++) {
				glyphX[i] = in.readShort();
				glyphY[i] = in.readShort();

				glyphW[i] = in.readByte();
				glyphH[i] = in.readByte();
				offsetX[i] = in.readByte();
				offsetY[i] = in.readByte();
				advance[i] = in.readByte();

				// The last byte of each glyph record is skipped.
				in.readByte();
			}

			char[] extraChars = in.readUTF().toCharArray();

			for (int i = 0; i < extra; i++) {
				extraA[i] = in.readByte();
				extraWidth[i] = in.readByte();
			}

			int idx = 0;

			// merge both sorted character lists; glyph refs are positive, extra refs negative
			for (int g = 0, e = 0; idx < entryCount;)
				if (e != extra && (g >= glyphCount || glyphChars[g] >= extraChars[e])) {
					mergedRefs[idx] = -e - 1;
					mergedChars[idx++] = extraChars[e++];
				} else {
					mergedRefs[idx] = g + 1;
					mergedChars[idx++] = glyphChars[g++];
				}
		} catch (IOException _) {
		}
	}

	/**
	 * Binary search over the whole merged table (a fromIndex of -1 starts at 0); returns the
	 * signed ref or 0 when the character is missing.
	 */
	private static int findRef(char c) {
		int i;
		return (i = RandomUtil.binarySearch(mergedChars, c, -1, entryCount - 1)) >= 0 ? mergedRefs[i] : 0;
	}

	public static int stringWidth(String text) {
		int len = text.length();
		int m;
		// A platform font measures the whole string in one call.
		if (font != null)
			return font.substringWidth(text, 0, len);
		m = 0;
		if (text != null)
			for (int i = 0; i < len; i++)
				m += charWidth(text.charAt(i));
		return m;
	}

	public static int charWidth(char c) {
		int ref;
		if (font != null)
			return font.charWidth(c);
		// These widths match drawClipped, which skips character 1 and moves one pixel for
		// character 2.
		if (c == 1)
			return 0;
		if (c == 2)
			return 1;
		int m;
		// A glyph measures its advance plus charSpacing, a spacing entry its own width with no
		// charSpacing, an unknown character 0. Example: advance 6 and charSpacing -1 give 5.
		if ((ref = findRef(c)) > 0)
			m = advance[ref - 1] + charSpacing;
		else if (ref < 0)
			m = extraWidth[-1 - ref];
		else
			m = 0;
		return m;
	}

	public static int charsWidth(char[] chars, int offset, int length) {
		int m = 0;
		for (int len = offset + length; offset < len; offset++)
			m += charWidth(chars[offset]);
		return m;
	}

	/**
	 * Draws the whole array against the current clip of g.
	 */
	public static void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
		drawClipped(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
	}

	/**
	 * Anchor bits follow Graphics: 1 (HCENTER) shifts left by half the width, 8 (RIGHT) by the
	 * full width, 32 (BOTTOM) lifts by lineSpacing. A negative clipW or clipH leaves that axis
	 * unbounded on the far side.
	 */
	public static void drawClipped(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
		try {
			int ref;
			if (font != null) {
				g.setFont(font);
				g.setColor(fontColor);
				g.drawChars(chars, offset, length, x, y, anchor);
			} else {
				if ((anchor & 1) != 0)
					x -= charsWidth(chars, offset, length) / 2;
				if ((anchor & 8) != 0)
					x -= charsWidth(chars, offset, length);
				if ((anchor & 32) != 0)
					y -= lineSpacing;
				for (int i = offset + length; offset < i; offset++)
					if (chars[offset] != '\001')
						if (chars[offset] == '\002') {
							x++;
						} else if ((ref = findRef(chars[offset])) > 0) {
							ref--;
							// The glyph box is the pen position plus its offsets, cut down to the
							// clip. Example: left 10, glyphW 8, clipX 0, clipW 12 give visible
							// width min(18, 12) - 10 = 2.
							int left = x + offsetX[ref];
							int top = y + offsetY[ref];
							int clipLeft = Math.max(left, clipX);
							int clipTop = Math.max(top, clipY);
							int visibleW = (clipW < 0 ? left + glyphW[ref] : Math.min(left + glyphW[ref], clipX + clipW)) - clipLeft;
							int visibleH = (clipH < 0 ? top + glyphH[ref] : Math.min(top + glyphH[ref], clipY + clipH)) - clipTop;

							if (visibleW > 0 && visibleH > 0) {
								// With the clip narrowed to the visible box, the whole atlas is
								// drawn shifted by the glyph's atlas position, so only that
								// glyph's cell shows.
								g.setClip(clipLeft, clipTop, visibleW, visibleH);

								glyphs.draw(g, x + offsetX[ref] - glyphX[ref], y + offsetY[ref] - glyphY[ref]);
							}
							x += advance[ref] + charSpacing;
						} else if (ref < 0)
							x += extraWidth[-1 - ref];
				// Each glyph changed the clip, so the caller's clip is restored at the end.
				g.setClip(clipX, clipY, clipW, clipH);
			}
		} catch (NullPointerException _) {
		}
	}
}
