/*
 * Draws an animated water surface and a scenery backdrop. The constructor copies a 48 by 48
 * texture into a pixel array. drawWater samples it into a 128 by 64 buffer with a step that grows
 * toward the bottom, filling one quarter of the buffer per call, and draws the whole buffer.
 * drawBackground tiles an image along the top and fills below it with a colour chosen by type.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WaterRenderer {
    
    private short[] pixels;
    private short[] buffer;
    private Image background;
    private int frame = 0;
    private int mode;
        
    public WaterRenderer(int type) {
        background = GameCanvas.loadImage("s" + (type - 1));
        Image tmp = GameCanvas.loadImage("c1");
        // The texture is redrawn into a mutable image so that DirectGraphics can read its pixels
        // back.
        Image img = Image.createImage(tmp.getWidth(),tmp.getHeight());
        img.getGraphics().drawImage(tmp, 0, 0, Graphics.TOP | Graphics.LEFT);
        tmp = null;
        pixels = new short[img.getWidth() * img.getHeight()];
	DirectGraphics gg = DirectUtils.getDirectGraphics(img.getGraphics());		
	// Only a 48 by 48 block is read, so the texture needs at least 2304 pixels.
	gg.getPixels(pixels, 0, 48, 0, 0, 48, 48, gg.getNativePixelFormat());	
        
        buffer = new short[128 * 64];
        mode = type - 1;
    }
    
    public void release() {
        pixels = null;
        // drawWater must not run after this.
        buffer = null;
    }
    
    public void drawWater(DirectGraphics gg, int x, int y, int width, int top, int rowLength, int bottom, int map_x, int map_y) {
        int usex = map_x % 48;
        // map_x shifts texture columns and map_y shifts texture rows.
        int usey = (map_y * 48) + usex;
        
        // Every frame fills a different quarter of the pixels in a 2x2 pattern
        int f_x = frame & 1;
        int f_y = (frame >> 1) & 1;

        int pix = (top + f_y) * rowLength + f_x;
        // Minus binds tighter than <<, so count starts at -1024 or -1008 and grows by 32 per
        // sampled column.
        int count = f_x - 64 << 4;
        int line = f_y;
        for(int h = top; h < bottom; h += 2) {
            // The divisor 64 - line shrinks down the buffer, so texture rows and columns are
            // stepped faster lower down; line must stay below 64, so bottom - top can be at most
            // 64.
            int idx = ((line << 4) / (64 - line)) % 48;
            idx *= 48;
            for(int w = 0; w < rowLength; w += 2) {
                // count starts negative, so the sum can be too: it is wrapped into 0..2303
                buffer[pix] = pixels[((idx + ((count) / (64 - line)) % 48 + usey) % 2304 + 2304) % 2304];
                pix += 2;
                count += 32;
            }
            count = f_x - 64 << 4;
            line += 2;
            // Together with the column steps this moves pix two rows down, matching the 128-pixel
            // scanline of drawPixels only when rowLength is 128.
            pix += rowLength;
        }
        gg.drawPixels(buffer, false, 0, 128, x, y, 128, 64, 0, gg.getNativePixelFormat());        
        // Pixels of the other three phases keep their values from earlier frames, as the buffer is
        // never cleared.
        frame++;
    }
    
    public void drawBackground(Graphics g, int x, int y, int width, int height, int phase) {
        int bwidth = background.getWidth();
        
        for(int i = 0; i < width; i += bwidth) {
            g.drawImage(background, i, 0, Graphics.TOP | Graphics.LEFT);
        }
        int color = 0xFFDFFFFF;
        // mode is type minus 1, so types 3 and 4 get 0xFFFFEFCF below the backdrop and types 5 and
        // 6 get 0xFFDFDFFF.
        if(mode == 2 || mode == 3)
            color = 0xFFFFEFCF;
        else if(mode == 4 || mode == 5)
            color = 0xFFDFDFFF;
        g.setColor(color);
        g.fillRect(0, background.getHeight(), width, height - background.getHeight());
    }
               
}
