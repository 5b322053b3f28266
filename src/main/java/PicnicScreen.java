/*
 * Drives the picnic selection menu. It loads its text from a shared resource and keeps per-picnic
 * visited flags and scores in a record store. It turns key presses into cursor moves or a pick,
 * and paints the menu with score totals. The constructor reads strings, loads saved state and then
 * enters the MAIN screen, in that order, because setState reads both strings and visited. Items
 * are addressed as row * 6 + cursor, so the twelve visited flags form two groups of six. After
 * handleKey returns 1 the caller reads selected and getDelay; release saves state and drops the
 * loaded resources.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PicnicScreen 
    implements CommandListener {
    
    private char[] loveMessage = ("Hey lovebirds you made it! Smell the flowers and feel the peace. " 
            + "Kiss your partner and enjoy the cheese. Find the perfect spot, make it hot. " 
            + "Your love will never stop.").toCharArray();
    
    private String[][] credits = {
            {"Producer", "Pat Doe"},
            {"Technical director", "Robin Roe"},
            {"Lead game designer", "Kim Stone"},
            {"Programmer", "Lee Brook" },
            {"Graphic designers", "Sam Field", "Alex Hill"},
            {"Sound designer", "Jamie Ford"},
            {"Post production", "Chris Lane"}
        };
    
    public static String pressAnyKeyText = "Press any key";
    
    // Screen types
    public static final int SAVELOAD = 3;
    public static final int MAIN = 4;
    
    /**
     * Either SAVELOAD or MAIN; handleKey only reacts in MAIN.
     */
    private int state;
    /**
     * Position within the current row, 0 to 5; the item index is row * 6 + cursor.
     */
    private int cursor;
    /**
     * Cursor value from before the latest setState call, restored when SAVELOAD is entered.
     */
    private int savedCursor = 0;
    public int row;
    public int selected;
    public boolean picked;
    public boolean finished;
    private String title;
    private String subtitle;
    private String hint;
    
    private Graphics graphics;
    private GameCanvas canvas;
    
    private int width;
    private int height;
    
    private Image frameIcon;
    private Image heartIcon;
    
    /**
     * Twelve flags, one per picnic, kept by saveState and loadState; an item is unlocked when it,
     * or its predecessor in the same group of six, is visited.
     */
    public boolean[] visited;
    
    private String[] strings;
    
    public String[] names;
    public int[] scores;
    private Display display;
    /**
     * Counts presses of 0 in MAIN. Only # clears it, so other keys between the zeros do not break
     * the sequence; as a byte it wraps to -128 after 127.
     */
    private byte zeroPresses = 0;
    
    /**
     * Read by getDelay at index selected + 6.
     */
    private byte[] delays;
    
    /**
     * commandAction notifies threads waiting on this monitor.
     */
    private Object lock = new Object();
    private boolean paused = false;
    
    public PicnicScreen(GameCanvas canvas, Display display, int screen, int width, int height, boolean loadImages) {
        this.canvas = canvas;
        this.display = display;
        
        this.width = width;
        this.height = height;
        
        try {
            // Skips a fixed-size block at the start of the shared resource, then reads 24
            // modified-UTF strings; any read error is swallowed, leaving strings null or partly
            // filled.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/d.b"));
            stream.readFully(new byte[3213]);
            strings = new String[24];
            for(int i = 0; i < strings.length; i++)
                strings[i] = stream.readUTF();
            stream.close();
        } catch (Exception e) {
        }
        
        if(loadImages) {
            frameIcon = GameCanvas.loadImage("l");
            heartIcon = GameCanvas.loadImage("heart");
        }
        
        // loadState runs before setState because setState calls isUnlocked, which reads visited.
        loadState();
        setState(PicnicScreen.MAIN);
        
        delays = new byte[] { -2, 3, -27, -22, -22, -32, -42, -37, -52, -37, -22, -38 };
    }
        
    public void release() {
        frameIcon = null;
        heartIcon = null;
        strings = null;
        delays = null;
        // Saving only touches visited, scores and names, so it still works after the references
        // above are cleared; setState and paint read strings and must not run after release.
        saveState();
    }
     
    public synchronized void setState(int state) {
      
        this.state = state;
        this.title = strings[0];
        this.subtitle = strings[1];
        // The cursor from before the switch ends up in savedCursor, so moving between screens
        // swaps the two values. Example: with cursor 3 and savedCursor 1, setState(SAVELOAD)
        // leaves cursor 1 and savedCursor 3.
        int lastCursor = cursor;
        switch(this.state) {
            case PicnicScreen.SAVELOAD:
                cursor = savedCursor;
                hint = strings[2];
            break;
            case PicnicScreen.MAIN:
                hint = "Select picnic";
                cursor = 0;
                // Keeps the highest index among 0 to 5 that isUnlocked accepts, or 0 if none; it
                // checks the first group of six whatever the row.
                for(int i = 0; i < 6; i++) {
                    if(isUnlocked(i)) {
                        cursor = i;
                    }
                }
                break;
            default:
                break;
        }
        savedCursor = lastCursor;
    }
    
    public int handleKey(int key) {
        switch(state) {
            case PicnicScreen.MAIN:
                if(key == Canvas.KEY_NUM0) {
                    zeroPresses++;
                } else if(key == Canvas.KEY_POUND) {
                    // Five presses of 0 followed by # unlock every picnic
                    if(zeroPresses == 5)
                        for(int i = 0; i < visited.length; i++)
                            visited[i] = true;
                    zeroPresses = 0;
                } else if(canvas.getGameAction(key) == Canvas.FIRE ||
                    key == -6) {
                    // Both FIRE and key code -6 pick the item under the cursor; the caller sees
                    // return value 1 and reads selected.
                    selected = cursor;
                    picked = true;
                    return 1;
                } else if(key == -7) {
                    // Key code -7 backs out with -1; every other key returns 0.
                    return -1;
                } else if(key < 0) {
                    // Game actions are only checked for negative key codes, so number keys never
                    // move the cursor.
                    if(canvas.getGameAction(key) == Canvas.DOWN) {
                        boolean unlocked = false;
                        // Steps down, wrapping from 5 to 0 and skipping locked items of the
                        // current row; position 0 always stops the walk, so it ends within six
                        // steps.
                        while(!unlocked) {
                            cursor++;
                            if(cursor > 5)
                                cursor = 0;
                            unlocked = cursor == 0 ? true : isUnlocked((row * 6) + cursor);
                        }                                
                    } else if(canvas.getGameAction(key) == Canvas.UP) {
                        boolean unlocked = false;
                        // Same walk upward, wrapping from 0 to 5.
                        while(!unlocked) {
                            cursor--;
                            if(cursor < 0)
                                cursor = 5;
                            unlocked = cursor == 0 ? true : isUnlocked((row * 6) + cursor);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }
    
    public void paint(Graphics g) {
        graphics = g;
        
        DirectGraphics gg = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(GameCanvas.font); 
        
        GameCanvas.drawTiled(g, frameIcon, width, height);
        
        if(state == MAIN) {
            // drawMenu starts its six rows at height - 76, so this box lines up behind them.
            drawBox(graphics, gg, -1, height - 72 - 4, width+1, 63);
            if(visited[(row * 6) + cursor])
                GameCanvas.drawShadowedText(g, strings[22], width >> 1, 11, Graphics.HCENTER | Graphics.TOP, 0xFFFF008F);
            
            drawShadowedText(g, strings[21] + " " + scores[cursor], width >> 1, 27, Graphics.HCENTER | Graphics.TOP);     
                        
            int totalscore = 0;
            for(int i = 0; i < scores.length; i++)
                totalscore = totalscore + scores[i];
            
            drawShadowedText(g, strings[23] + " " + totalscore, width >> 1, 36, Graphics.HCENTER | Graphics.TOP);     
            // Labels come from strings[10] to strings[15]; locked ones carry a trailing space that
            // drawItem turns grey.
            String[] menuitems = new String[] {getItemLabel(0), getItemLabel(1),
                getItemLabel(2), getItemLabel(3), getItemLabel(4), getItemLabel(5)};
            
            drawMenu(g, gg, menuitems, null);  
        }
                                    
        drawShadowedText(graphics, title, 1, height - 1, Graphics.LEFT | Graphics.BOTTOM);     
        drawShadowedText(graphics, subtitle, width - 1, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
    }
        
    private boolean isUnlocked(int item) {        
        // A visited item counts as unlocked in any position.
        if(visited[item] == true) {
            return true;
        }
        try {
            // The first item of each group of six is never unlocked by a predecessor, so it needs
            // its own visited flag. Example: item 7 unlocks once visited[6] is set, but item 6
            // only through visited[6] itself.
            if(item == 0 ||  item % 6 == 0) {
                return false;
            } else {
                if(visited[(item-1)] == true) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch(Exception e) {
            // An index past the end of visited lands here and counts as locked.
            return false;
        }
    }
    
    private String getItemLabel(int i) {
        StringBuffer text = new StringBuffer(strings[10 + i]);
        // A trailing space marks a locked item
        if(!isUnlocked((row * 6) + i))
            text.append(" ");
        return text.toString();
    }
    
    private void drawMenu(Graphics g, DirectGraphics gg, String[] items, String[] values) {
        // Nine pixels per line plus two lines of padding: six items give 72, so startpos is height
        // - 76.
        int boxheight = 2*9 + (items.length * 9);
        int boxwidth = maxWidth(items, GameCanvas.font) + 10;        
        int startpos = height - boxheight - 4;
        int added = 0;
        for(int i = 0; i < items.length; i++) {            
            // An empty label still takes its nine-pixel slot, since y uses i, but lineIndex uses
            // added, so the cursor counts only shown items.
            if(items[i].equals("")) {
                continue;
            }
            drawItem(added, g, items[i], null, startpos +  (i * 9) + 4, boxwidth);
            added++;
        }
    }
    
    private void drawItem(int lineIndex, Graphics g, String item, String extra, int y, int boxwidth) {
        // White marks the cursor row, 0xFFAAAAAA a label ending in a space, 0xFFFF008F the rest.
        GameCanvas.drawShadowedText(g, item, width >> 1, y, Graphics.HCENTER | Graphics.TOP, cursor == lineIndex ? 0xFFFFFFFF : (item.endsWith(" ") ? 0xFFAAAAAA : 0xFFFF008F));        
        // The cursor image is right-anchored 4 pixels left of the centred label's left edge, found
        // from half the label width.
        if(cursor == lineIndex)
            g.drawImage(GameCanvas.cursorImage, ((width >> 1) - (GameCanvas.font.stringWidth(item) >> 1) - 4), y, Graphics.RIGHT | Graphics.TOP);
    }
    
    private void drawShadowedText(Graphics g, String label, int x, int y, int anchor) {
        // The black copy one pixel down and right goes first, so the white text is drawn over it.
        g.setColor(0xFF000000);
        g.drawString(label, x+1, y+1, anchor);
        g.setColor(0xFFFFFFFF);
        g.drawString(label, x, y, anchor);
    }
    
    public static void drawBox(Graphics g, DirectGraphics gg, int startx, int starty, int width, int height) {
        g.setColor(0xFF446677);
        // drawRect covers width + 1 by height + 1 pixels, so the outline reaches one pixel past
        // the fill on the right and bottom.
        g.fillRect(startx, starty, width, height);
        g.setColor(0xFF000000);
        g.drawRect(startx, starty, width, height);
    }
    
    public static int maxWidth(String[] list, Font font) {
        // Returns 0 for an empty list.
        int maxwidth = 0;
        
        for(int i = 0; i < list.length; i++) {
            int lw = font.stringWidth(list[i]);
            if(lw > maxwidth)
                maxwidth = lw;
        }
                
        return maxwidth;
    }
    
    public int countVisited(int levelpack) {
        int count = 0;
        // -1 counts every flag; any other value counts the six flags of that group. Example:
        // levelpack 1 covers indices 6 to 11.
        if(levelpack == -1) {
            for(int i = 0; i < visited.length; i++) {
                if(visited[i] == true) {
                    count++;
                }
            }
        } else {
            for(int i = 0; i < 6; i++) {
                if(visited[((levelpack * 6) + i)] == true) {
                    count++;
                }
            }
        }
        return count;
    }
    
    public int getDelay() {
        // selected comes from cursor, 0 to 5, so indices 6 to 11 are read. Example: selected 0
        // reads -42, giving (127 - 42) * 1000 = 85000.
        byte b = delays[selected + 6];
        
        return (127+b)*1000;
    }
    
    public void markVisited(int level, boolean played, boolean longgame) {
        visited[level] = true;
        
        cursor = level;
    }
    
    private void resetVisited() {
        // Twelve flags, all false, plus fresh scores without saving; saveState relies on this when
        // nothing was loaded.
        visited = new boolean[12];
        resetScores(false);
    }
    
    private void loadState() {
        try {
            // Record layout: twelve booleans, then six pairs of an int score and a UTF name, the
            // same order that saveState writes.
            byte[] data = canvas.readRecord("pD");
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(in);
            // Arrays are reset before reading, so a short record still leaves every slot defined.
            resetVisited();
            for(int i = 0; i < visited.length; i++) {
                visited[i] = dataIn.readBoolean();
            }
            
            for(int i = 0; i < scores.length; i++) {
                scores[i] = dataIn.readInt();
                names[i] = dataIn.readUTF();
            }
        } catch(Exception e) {
            // Any read failure, a missing record included, rewrites the record from the current
            // state; if visited was never created, saveState starts from reset values.
            saveState();
        }
    }
    
    public void saveState() {
        if(visited == null) {
            resetVisited();
        }
        
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            for(int i = 0; i < visited.length; i++) {
                data.writeBoolean(visited[i]);
            }
            
            for(int i = 0; i < scores.length; i++) {
                data.writeInt(scores[i]);
                data.writeUTF(names[i]);
            }
            
            // Write errors are swallowed, so the stored record can lag behind memory.
            canvas.writeRecord("pD", out.toByteArray());
        } catch(Exception e) {
        }
    }
    
    public void resetScores(boolean save){
        scores = new int[6];
        names = new String[scores.length];
        for(int i = 0; i < scores.length; i++){
            scores[i] = 0;
            names[i] = "0";
        }
        if(save)
            saveState();
    }
    
    public void commandAction(Command command, Displayable screen) {
        synchronized (lock) {
            // Wakes every thread waiting on lock, whichever command was chosen.
            lock.notifyAll();
        }
    }
   
}
