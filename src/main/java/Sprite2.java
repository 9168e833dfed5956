/*
 * Wraps a MIDP Image whose width, height and up to eight flag bits are packed into one int, and
 * draws all or part of it, optionally rotated or mirrored, through the Nokia DirectGraphics API.
 * The image is decoded once from encoded bytes; later loadImage calls only add flag bits. Every
 * draw goes through drawWithTransform, except an untransformed whole draw, which uses
 * Graphics.drawImage. lastWidth and lastHeight are static, so they are shared by all sprites and
 * hold the size of the most recent one loaded, copied or drawn through the transform path.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    public Image image;
    /**
     * Bits 0 to 11 hold the width, 12 to 23 the height and 24 to 31 the flags, so a side above
     * 4095 would spill into the next field.
     */
    int packedInfo;
    private static int lastWidth;
    private static int lastHeight;

    public final int getWidth() {
        return packedInfo & 0xfff;
    }

    public final int getHeight() {
        return (packedInfo & 0xfff000) >>> 12;
    }

    private void setSize(int width, int height) {
        // Overwrites the flag bits too, so setSize must come before setFlag, as in loadImage and
        // the copy constructor.
        packedInfo = width | height << 12;
    }

    /**
     * @param flag flag bit index, stored above bit 24
     */
    private void setFlag(int flag) {
        packedInfo |= 1 << (flag + 24);
    }

    protected Sprite2() {
    }

    protected Sprite2(byte[] data) {
        loadImage(data, 0);
    }

    protected Sprite2(byte[] data, int flags) {
        // The image is decoded on the highest set bit, and lower bits only add flags: flags 5
        // decodes on bit 2, then adds bit 0. Flags 0 creates no image.
        for (int i = 7; i >= 0; --i) {
            if ((flags & 1 << i) != 0) {
                loadImage(data, i);
            }
        }
    }

    /**
     * Shares the source's image instead of copying pixels; the given size need not match that
     * image.
     */
    protected Sprite2(Sprite2 src, int width, int height) {
        setSize(width, height);
        setFlag(0);
        image = src.image;
        lastWidth = width;
        lastHeight = height;
    }

    /**
     * Creates the image from encoded bytes if none is loaded yet, then sets the flag bit
     */
    public final void loadImage(byte[] data, int flag) {
        if (image == null) {
            // data must not be null while no image exists; LevelData passes null only to sprites
            // that already have one.
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
            lastWidth = image.getWidth();
            lastHeight = image.getHeight();
        }
        setFlag(flag);
    }

    /**
     * Draws the sprite anchored at its top-left corner
     */
    public final void draw(Graphics graphics, int x, int y) {
        drawTransformed(graphics, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }

    /**
     * Draws the sprite with a transform (0-7 for rotations/flips)
     */
    public final void drawAnchored(Graphics graphics, int x, int y, int transform) {
        drawTransformed(graphics, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    /**
     * Draws the sprite with the given anchor
     */
    public final void drawAt(Graphics graphics, int x, int y, int anchor) {
        drawTransformed(graphics, x, y, anchor, 0);
    }

    /**
     * Draws the sprite with anchor and transform
     */
    public final void drawTransformed(Graphics graphics, int x, int y, int anchor, int transform) {
        // Transform 0 skips DirectGraphics and passes the anchor straight to Graphics.drawImage.
        if (transform != 0) {
            drawWithTransform(graphics, image, 0, 0, getWidth(), getHeight(), transform, x, y, anchor);
        } else {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Draws a region of the sprite image
     * @param srcX source X offset
     * @param srcW source width
     * @param srcH source height
     * @param x destination X
     * @param y destination Y
     */
    public final void drawFrame(Graphics graphics, int srcX, int srcW, int srcH, int x, int y) {
        // Selects a strip starting at srcX with source y fixed at 0; KeyHandler uses it to draw
        // one half of its soft key sprite.
        drawWithTransform(graphics, image, srcX, 0, srcW, srcH, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Core sprite draw - applies transform via direct graphics
     */
    private void drawWithTransform(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        int trans = transform;
        int spriteW = getWidth();
        int spriteH = getHeight();
        lastWidth = spriteW;
        lastHeight = spriteH;

        // Maps codes 0 to 7 to DirectGraphics transforms and moves the source origin to where the
        // wanted region lands after flipping or turning. For case 2 on a 40-wide sprite, srcX 0
        // and w 10 become srcX 30, because mirroring moves columns 0 to 9 to 30 to 39. The
        // vertical origin is recomputed from height alone, which works because every caller passes
        // srcY 0.
        switch (trans) {
            case 1:
                transform = 16384; // FLIP_VERTICAL
                srcY = spriteH - h;
                break;
            case 2:
                transform = 8192; // FLIP_HORIZONTAL
                srcX = spriteW - w - srcX;
                break;
            case 3:
                transform = 180; // ROTATE_180
                srcX = spriteW - w - srcX;
                srcY = spriteH - h;
                break;
            case 4:
                transform = 8462; // FLIP_HORIZONTAL | ROTATE_270
                srcY = srcX;
                srcX = 0;
                break;
            case 5:
                transform = 270; // ROTATE_270
                srcY = srcX;
                srcX = spriteH - h;
                break;
            case 6:
                transform = 90; // ROTATE_90
                srcY = spriteW - srcX - w;
                srcX = 0;
                break;
            case 7:
                transform = 8282; // FLIP_HORIZONTAL | ROTATE_90
                srcY = spriteW - w - srcX;
                srcX = spriteH - h;
                break;
        }

        // Codes 4 to 7 turn the image a quarter turn, so the drawn region becomes h wide and w
        // tall.
        if (trans > 3) {
            int swap = w;
            w = h;
            h = swap;
        }

        // Resolves the anchor to a top-left corner using the turned size: VCENTER|HCENTER at (100,
        // 50) with w 20 and h 10 gives (90, 45). Unlisted anchors, such as TOP|LEFT, leave x and y
        // unchanged.
        switch (anchor) {
            case Graphics.VCENTER | Graphics.HCENTER:
                x -= w >> 1;
                y -= h >> 1;
                break;
            case Graphics.VCENTER | Graphics.LEFT:
                y -= h >> 1;
                break;
            case Graphics.VCENTER | Graphics.RIGHT:
                x -= w;
                y -= h >> 1;
                break;
            case Graphics.TOP | Graphics.HCENTER:
                x -= w >> 1;
                break;
            case Graphics.TOP | Graphics.RIGHT:
                x -= w;
                break;
            case Graphics.BOTTOM | Graphics.HCENTER:
                x -= w >> 1;
                y -= h;
                break;
            case Graphics.BOTTOM | Graphics.LEFT:
                y -= h;
                break;
            case Graphics.BOTTOM | Graphics.RIGHT:
                x -= w;
                y -= h;
                break;
        }

        // The clip hides the rest of the image, which is drawn offset so the region's corner falls
        // at (x, y).
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
        DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
        direct.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, transform);
        // Leaves a full-screen clip behind, whatever clip the caller had set.
        graphics.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }
}
