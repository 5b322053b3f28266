// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), built on MicroEmulator's MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia's extra drawing on a MIDP Graphics: ARGB colours, flipped and turned images, and pixels in
 * the 4444 ARGB format (TYPE_USHORT_4444_ARGB), the only one the game uses. MicroEmulator's
 * Graphics is reached by reflection (see DirectUtils): getGraphics() gives the AWT Graphics it draws
 * with, getImage() the image it draws into.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb);
        ((java.awt.Graphics) emulatorCall("getGraphics")).setColor(new java.awt.Color(argb, true));
    }

    /**
     * Nokia turns counter-clockwise, MIDP's Sprite transforms clockwise.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        // Only a single manipulation is matched. Combined flags, which Nokia allows, draw
        // untransformed here.
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 90) {
            transform = Sprite.TRANS_ROT270;
        } else if (manipulation == 180) {
            transform = Sprite.TRANS_ROT180;
        } else if (manipulation == 270) {
            transform = Sprite.TRANS_ROT90;
        }
        boolean turned = manipulation == 90 || manipulation == 270;
        int width = turned ? image.getHeight() : image.getWidth();
        int height = turned ? image.getWidth() : image.getHeight();
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
            Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The format argument is ignored and pixels are always read as 4444 ARGB, unlike Nokia, which
     * honours it.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                // each 4-bit field n becomes the 8-bit n * 17
                argb[row * width + col] = ((p >> 12 & 15) * 17) << 24 | ((p >> 8 & 15) * 17) << 16
                    | ((p >> 4 & 15) * 17) << 8 | (p & 15) * 17;
            }
        }
        drawImage(Image.createRGBImage(argb, width, height, transparency), x, y,
            Graphics.TOP | Graphics.LEFT, manipulation);
    }

    /**
     * Reads back what was drawn into the image behind the Graphics.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
            int format) {
        int[] argb = new int[width * height];
        ((Image) emulatorCall("getImage")).getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((p >>> 28) << 12 | (p >> 20 & 15) << 8
                    | (p >> 12 & 15) << 4 | (p >> 4 & 15));
            }
        }
    }

    /**
     * This is fixed here, while a phone gives its own format.
     */
    public int getNativePixelFormat() {
        return TYPE_USHORT_4444_ARGB;
    }

    private Object emulatorCall(String method) {
        try {
            return graphics.getClass().getMethod(method, new Class[0]).invoke(graphics, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }
}
