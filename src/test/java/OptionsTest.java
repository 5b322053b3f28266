/*
 * Switches sound, vibration and lights off and checks that the three ints of the "rO" record are 0
 * after Back. It then ends the MIDlet and starts it again on the same records to see the settings
 * read back.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void switchesAreSavedOnBackAndReadAtTheNextStart() throws Exception {
        Phone.toMainMenu("target/home-options");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options", () -> Phone.state() == 22);
        Phone.switchAllOptions();
        Phone.waitFor("the main menu", () -> Phone.state() == 20);

        DataInputStream record = Phone.record("rO");
        assertEquals(0, record.readInt());
        assertEquals(0, record.readInt());
        assertEquals(0, record.readInt());

        // Back leaves the options entry, index 2, selected, so two Downs reach the exit at index
        // 4.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit confirm", () -> Phone.state() == 26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the MIDlet", () -> Phone.midlet() == null);

        // Unlike start, restart keeps the records under the same home.
        Phone.restart("target/home-options");
        // the sound prompt preselects No, from the saved sound setting
        assertEquals(1, Phone.get(Phone.canvas(), "selectedIndex"));
        int[] settings = (int[]) Phone.get(Phone.canvas().getClass(), "settings");
        assertEquals(0, settings[1]);
        assertEquals(0, settings[2]);
    }
}
