/*
 * Starts the game, checks printed lights and the first selection, then presses fire and waits for
 * state 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashTitleSoundPromptThenMainMenu() throws Exception {
        Phone.start("target/home-start");
        String printed = Phone.printed();
        assertTrue(printed, printed.contains("[phone] lights 1 level 14"));
        assertEquals(0, Phone.get(Phone.canvas(), "selectedIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.state() == 20);
    }
}
