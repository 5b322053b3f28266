/*
 * Checks that at first only the first picnic can be reached and that a wrong code ended by # opens
 * nothing. Five 0s followed by # then open every picnic, so the cursor moves down, and all twelve
 * visited flags are saved in "pD".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class PicnicSelectionTest {

    @Test
    public void onlyOpenPicnicsAreReachableUntilTheCodeOpensThemAll() throws Exception {
        Phone.toMainMenu("target/home-selection");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the picnic selection", () -> Phone.shown() == Phone.core());
        Object picnic = Phone.get(Phone.core(), "picnic");
        Phone.press(Phone.DOWN);
        // Down does not move past the only open picnic.
        assertEquals(0, Phone.get(picnic, "cursor"));

        // four times 0 is not the code, and # starts it over
        for (int i = 0; i < 4; i++) {
            Phone.press('0');
        }
        Phone.press('#');
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(picnic, "cursor"));

        for (int i = 0; i < 5; i++) {
            Phone.press('0');
        }
        Phone.press('#');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two Downs now reach the third picnic.
        assertEquals(2, Phone.get(picnic, "cursor"));

        Phone.press(Phone.BACK);
        Phone.waitFor("the main menu", () -> Phone.shown() == Phone.canvas() && Phone.state() == 20);
        DataInputStream record = Phone.record("pD");
        for (int i = 0; i < 12; i++) {
            assertTrue(record.readBoolean());
        }
    }
}
