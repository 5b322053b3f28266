/*
 * Opens the help and checks that its text is wrapped into lines no wider than the 128-pixel screen
 * less 20 pixels, in the small bold proportional font. It also checks that each Down or Up press
 * moves the scroll offset by 9 pixels, and that Back returns with the fourth entry selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpIsWrappedToTheScreenScrollsAndGoesBack() throws Exception {
        Phone.toMainMenu("target/home-help");
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the help", () -> Phone.state() == 30);

        Object canvas = Phone.canvas();
        String[] lines = (String[]) Phone.get(canvas, "wrappedLines");
        assertTrue(lines.length > 5);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 128 - 20);
        }
        // The last wrapped line must hold text, not be left empty.
        assertTrue(lines[lines.length - 1].length() > 0);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(-18, Phone.get(canvas, "scrollOffset"));
        Phone.press(Phone.UP);
        assertEquals(-9, Phone.get(canvas, "scrollOffset"));
        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.state() == 20);
        assertEquals(3, Phone.get(canvas, "selectedIndex"));
    }
}
