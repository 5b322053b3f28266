/*
 * Drives the first race to its finish by setting the rider's speed and distance. It then checks
 * that the picnic is marked visited and its score is kept in memory, in the "pD" record and in
 * getScores. A key then returns to the selection, where the second picnic can now be reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class FinishTest {

    @Test
    public void reachingThePicnicKeepsTheScoreAndOpensTheNext() throws Exception {
        Phone.toMainMenu("target/home-finish");
        Phone.startRace();
        Object core = Phone.core();
        Object rider = Phone.get(core, "rider");
        Object map = Phone.get(Phone.get(core, "track"), "levelData");
        int finishRow = (Integer) Phone.get(map, "trackLength") - 1;

        // up to the finish area at full upright speed
        Phone.press(Phone.FIRE);
        Phone.set(rider, "speed", 38400);
        // Distance counts rows of 40 units, shifted left by 8, so this is 20 rows short of the
        // last row; for a track of 100 rows, (79 * 40) << 8 = 808960.
        Phone.set(rider, "distance", (finishRow - 20) * 40 << 8);
        Phone.waitFor("the finish scene", () -> (Integer) Phone.get(core, "state") == 2);

        Object picnic = Phone.get(core, "picnic");
        assertTrue(((boolean[]) Phone.get(picnic, "visited"))[0]);
        int score = ((int[]) Phone.get(picnic, "scores"))[0];
        assertTrue(score > 0);
        DataInputStream record = Phone.record("pD");
        assertTrue(record.readBoolean());
        // Skips the other eleven visited flags, one byte each as writeBoolean stores them, to
        // reach picnic 0's score.
        record.skip(11);
        assertEquals(score, record.readInt());
        String[][] scores = (String[][]) core.getClass().getMethod("getScores").invoke(core);
        assertEquals(String.valueOf(score), scores[0][0]);

        // the finish scene runs on past 128 flashes of its hearts, one each 16 frames
        Phone.set(Phone.get(core, "track"), "flashIndex", (byte) 127);
        int frame = (Integer) Phone.get(core.getClass(), "frameCount");
        Phone.waitFor("three more flashes", () -> (Integer) Phone.get(core.getClass(), "frameCount") > frame + 48);

        // a key returns to the picnic selection, where the next picnic is open
        Phone.press(Phone.FIRE);
        Phone.waitFor("the picnic selection", () -> (Integer) Phone.get(core, "state") == 0);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(picnic, "cursor"));
    }
}
