/*
 * Walks each pause menu item during a race: resuming with the race clock held, Options and back,
 * Credits after Really?, Quit after Really? with no picnic marked visited, and Exit after Really?,
 * which ends the MIDlet. Each item is reached by pressing Down until selectedIndex matches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.Test;

public class PauseTest {

    private static int coreState() {
        return (Integer) Phone.get(Phone.core(), "state");
    }

    private static void pause() {
        Phone.press(Phone.BACK);
        // GameCore hands key -7 over to the canvas, so the wait asks for the canvas to be shown as
        // well as for its pause state 24.
        Phone.waitFor("the pause menu", () -> Phone.shown() == Phone.canvas() && Phone.state() == 24);
    }

    private static void pauseMenuItem(int index) {
        pause();
        // The menu may open on any index, so Down is pressed until the wanted one is selected.
        while ((Integer) Phone.get(Phone.canvas(), "selectedIndex") != index) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void continueCreditsOptionsQuitAndExit() throws Exception {
        Phone.toMainMenu("target/home-pause");
        Phone.startRace();
        Phone.press(Phone.FIRE);

        // the race clock stands still while paused
        pause();
        // time is static on GameCore, so it is read from the class.
        int time = (Integer) Phone.get(Phone.core().getClass(), "time");
        Phone.pause(500);
        assertEquals(time, Phone.get(Phone.core().getClass(), "time"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race", () -> Phone.shown() == Phone.core());

        pauseMenuItem(2);
        Phone.waitFor("the options", () -> Phone.state() == 22);
        Phone.press(Phone.BACK);
        Phone.waitFor("the pause menu", () -> Phone.state() == 24);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race", () -> Phone.shown() == Phone.core() && coreState() == 1);

        pauseMenuItem(1);
        Phone.waitFor("Really?", () -> Phone.state() == 26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the credits", () -> Phone.shown() == Phone.core() && coreState() == 3);
        Phone.press(Phone.FIRE);
        // Any key ends the credits and goes back to the picnic selection.
        Phone.waitFor("the picnic selection", () -> coreState() == 0);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the race", () -> coreState() == 1);
        pauseMenuItem(3);
        Phone.waitFor("Really?", () -> Phone.state() == 26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the picnic selection", () -> Phone.shown() == Phone.core() && coreState() == 0);
        DataInputStream record = Phone.record("pD");
        // The first byte of "pD" is picnic 0's visited flag, still false after quitting.
        assertFalse(record.readBoolean());

        Phone.press(Phone.FIRE);
        Phone.waitFor("the race", () -> coreState() == 1);
        pauseMenuItem(4);
        Phone.waitFor("Really?", () -> Phone.state() == 26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end of the MIDlet", () -> Phone.midlet() == null);
    }
}
