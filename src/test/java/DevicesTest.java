/*
 * Checks, through the lines Phone collects from standard output, that the game drives the speaker,
 * vibra and lights at start, at the main menu and at a crash into the water. It then switches all
 * three options off from the pause menu and checks that a second crash prints none of them.
 * Phone.printed() empties its buffer on each call, so each check sees only what came after the
 * previous call.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DevicesTest {

    @Test
    public void speakerVibraAndLightsEachFollowTheirSetting() throws Exception {
        Phone.start("target/home-devices");
        assertTrue(Phone.printed().contains("[phone] lights 1 level 14"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.state() == 20);
        assertTrue(Phone.printed().contains("[phone] speaker: tone of 152 bytes, loop 0"));
        Phone.startRace();
        Phone.press(Phone.FIRE);
        // The same rider object is read across both crashes, since the race is resumed from the
        // pause menu, not restarted.
        Object rider = Phone.get(Phone.core(), "rider");

        Phone.intoTheWater();
        Phone.waitFor("the crash", () -> !(Boolean) Phone.get(rider, "running"));
        Phone.pause(100);
        String printed = Phone.printed();
        assertTrue(printed, printed.contains("[phone] speaker: tone of 41 bytes, loop 1"));
        assertTrue(printed, printed.contains("[phone] vibra 50% for 500 ms"));
        // the crash's jolt, or a car's bump that came less than a second before it
        assertTrue(printed, printed.contains("[phone] lights 1 level "));

        // all three off, from the pause menu's options
        Phone.press(Phone.BACK);
        Phone.waitFor("the pause menu", () -> Phone.state() == 24);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the options", () -> Phone.state() == 22);
        Phone.switchAllOptions();
        Phone.waitFor("the pause menu", () -> Phone.state() == 24);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race", () -> Phone.shown() == Phone.core());
        Phone.waitFor("the rider back on the road", () -> (Boolean) Phone.get(rider, "running"));

        // Throws away what was printed while the options were switched, so the check below sees
        // only the second crash.
        Phone.printed();
        Phone.intoTheWater();
        Phone.waitFor("the crash", () -> !(Boolean) Phone.get(rider, "running"));
        Phone.pause(100);
        printed = Phone.printed();
        assertFalse(printed, printed.contains("[phone]"));
    }
}
