/*
 * Opens the exit confirm from the main menu and checks two answers: No returns to the main menu
 * with the last entry still selected, and Yes ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksReallyAndYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu("target/home-exit");
        // Up from the first entry wraps to the last one, the exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("Really?", () -> Phone.state() == 26);
        // No keeps the game
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.state() == 20);
        assertEquals(4, Phone.get(Phone.canvas(), "selectedIndex"));

        Phone.press(Phone.FIRE);
        Phone.waitFor("Really?", () -> Phone.state() == 26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the MIDlet", () -> Phone.midlet() == null);
    }
}
