import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class RaceTest {

    @Test
    public void rideSteerBrakeCrouchFallInTheWaterAndRunOutOfTime() throws Exception {
        Phone.start("target/home-race");
        Phone.startRace();
        Object rider = Phone.get(Phone.core(), "rider");
        Object track = Phone.get(Phone.core(), "track");
        assertTrue((Boolean) Phone.get(rider.getClass(), "starting"));

        Phone.press(Phone.FIRE);
        Phone.pause(1500);
        assertFalse((Boolean) Phone.get(rider.getClass(), "starting"));
        assertTrue((Integer) Phone.get(rider, "distance") > 0);

        int x = (Integer) Phone.get(rider, "xOffset");
        Phone.hold(Phone.LEFT, 300);
        assertTrue((Integer) Phone.get(rider, "xOffset") > x);

        int speed = (Integer) Phone.get(rider, "speed");
        Phone.hold(Phone.DOWN, 300);
        assertTrue((Integer) Phone.get(rider, "speed") < speed);

        Phone.press(Phone.UP);
        assertTrue((Boolean) Phone.get(rider.getClass(), "crouched"));

        // off the road's left edge where that edge is water
        Object rocks = Phone.get(Phone.get(track, "levelData"), "rockLayer");
        Method lookup = rocks.getClass().getMethod("lookup", int.class, boolean.class);
        int row = (Integer) Phone.get(rider, "distance") / 40 >> 8;
        while (((Integer) lookup.invoke(rocks, row, false) & 0xff00) != 64 << 8) {
            row++;
        }
        Phone.printed();
        Phone.set(rider, "distance", (row + 2) * 40 << 8);
        Phone.set(rider, "xOffset", 4500);
        Phone.pause(300);
        assertTrue((Integer) Phone.get(rider, "distance") < (row + 2) * 40 << 8);
        String printed = Phone.printed();
        assertTrue(printed, printed.contains("[phone] speaker: tone of 41 bytes"));
        assertTrue(printed, printed.contains("[phone] vibra 50% for 500 ms"));

        Object picnic = Phone.get(Phone.core(), "picnic");
        int delay = (Integer) picnic.getClass().getMethod("getDelay").invoke(picnic);
        Phone.set(Phone.core().getClass(), "time", delay - 100);
        Phone.waitFor("the race to end", () -> Phone.get(Phone.core(), "track") == null);
        assertEquals(0, Phone.get(Phone.core(), "state"));
        DataInputStream record = Phone.record("pD");
        assertFalse(record.readBoolean());
    }
}
