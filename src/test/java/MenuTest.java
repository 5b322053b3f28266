/*
 * Checks the main menu's five entries: Down wraps from the last back to the first, Up wraps from
 * the first to the last, and Select opens the third entry, the options.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownWrapOverTheFiveEntriesAndSelectOpensOne() throws Exception {
        Phone.toMainMenu("target/home-menu");
        Object canvas = Phone.canvas();
        assertEquals(5, ((String[]) Phone.get(canvas, "options")).length);
        for (int i = 1; i <= 5; i++) {
            Phone.press(Phone.DOWN);
            // With i % 5, the fifth press expects index 0.
            assertEquals(i % 5, Phone.get(canvas, "selectedIndex"));
        }
        Phone.press(Phone.UP);
        assertEquals(4, Phone.get(canvas, "selectedIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor("the options", () -> Phone.state() == 22);
    }
}
