// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), built on MicroEmulator's MIDP 2.0.
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /**
     * A mutable image filled with the ARGB colour, alpha kept, so sprites drawn into it keep their
     * transparent pixels. MicroEmulator's own mutable images are opaque: this one is MicroEmulator's
     * mutable image with an ARGB picture put in place of its opaque one, so its Graphics draws into
     * it and it is drawn like any other. MicroEmulator's classes are reached by reflection only,
     * since its MIDlet class loader would load a second copy of any class named here.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(1, 1);
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Arrays.fill(((DataBufferInt) picture.getRaster().getDataBuffer()).getData(), argb);
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, picture);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return image;
    }
}
