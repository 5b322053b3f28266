/*
 * Runs one race through its controls and endings: the start held until FIRE, Left raising xOffset,
 * Down braking and Up crouching. It then checks a fall into the water that stops the rider and
 * sets the distance back, and one frame rendered with cars beside the rider. Finally the race
 * clock is set near its limit, so the race ends with nothing won.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class RaceTest {

    @Test
    public void rideSteerBrakeCrouchFallInTheWaterAndRunOutOfTime() throws Exception {
        Phone.toMainMenu("target/home-race");
        Phone.startRace();
        Object rider = Phone.get(Phone.core(), "rider");
        assertTrue((Boolean) Phone.get(rider.getClass(), "starting"));

        // FIRE ends the start; after 1.5 s the rider has covered some distance.
        Phone.press(Phone.FIRE);
        Phone.pause(1500);
        assertFalse((Boolean) Phone.get(rider.getClass(), "starting"));
        assertTrue((Integer) Phone.get(rider, "distance") > 0);

        int x = (Integer) Phone.get(rider, "xOffset");
        Phone.hold(Phone.LEFT, 300);
        // Held Left raises xOffset, since GameCore calls steer(1) for it.
        assertTrue((Integer) Phone.get(rider, "xOffset") > x);

        int speed = (Integer) Phone.get(rider, "speed");
        Phone.hold(Phone.DOWN, 300);
        assertTrue((Integer) Phone.get(rider, "speed") < speed);

        Phone.press(Phone.UP);
        assertTrue((Boolean) Phone.get(rider.getClass(), "crouched"));

        // a fall into the water sets the rider back
        int distance = Phone.intoTheWater();
        Phone.pause(300);
        assertTrue((Integer) Phone.get(rider, "distance") < distance);
        assertFalse((Boolean) Phone.get(rider, "running"));

        // with two cars low on screen, one frame still plays out the launch by one step
        Phone.press(Phone.BACK);
        Phone.waitFor("the pause menu", () -> Phone.state() == 24);
        Phone.pause(100);
        Object track = Phone.get(Phone.core(), "track");
        int row = ((Integer) Phone.get(rider, "distance") >> 8) / 40;
        // Puts the rider at the start of its row; the cars' values below carry that same row in
        // their upper 16 bits.
        Phone.set(rider, "distance", row * 40 << 8);
        int[][] bots = (int[][]) Phone.get(track, "botData");
        bots[0][1] = row << 16 | 0x2000;
        bots[1][1] = row << 16 | 0x3000;
        Phone.set(track, "launchTimer", 9000);
        track.getClass().getMethod("setSpeed", int.class).invoke(track, 256);
        track.getClass().getMethod("render", rider.getClass()).invoke(track, rider);
        // One render at a delta of 256, that is 50 ms, takes exactly 256 off launchTimer: 9000 -
        // 256 = 8744.
        assertEquals(9000 - 256, Phone.get(track, "launchTimer"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race", () -> Phone.shown() == Phone.core());

        Object picnic = Phone.get(Phone.core(), "picnic");
        int delay = (Integer) picnic.getClass().getMethod("getDelay").invoke(picnic);
        // With time 100 ms short of the picnic's delay, the next frames run out the clock, and
        // GameCore then drops its track.
        Phone.set(Phone.core().getClass(), "time", delay - 100);
        Phone.waitFor("the race to end", () -> Phone.get(Phone.core(), "track") == null);
        assertEquals(0, Phone.get(Phone.core(), "state"));
        DataInputStream record = Phone.record("pD");
        assertFalse(record.readBoolean());
    }
}
