import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class FinishTest {

    @Test
    public void reachingThePicnicKeepsTheScoreAndOpensTheNext() throws Exception {
        Phone.start("target/home-finish");
        Phone.startRace();
        Object core = Phone.core();
        Object rider = Phone.get(core, "rider");
        Object map = Phone.get(Phone.get(core, "track"), "levelData");
        int finishRow = (Integer) Phone.get(map, "cursorPos") - 1;

        // up to the finish area at full upright speed
        Phone.press(Phone.FIRE);
        Phone.set(rider, "speed", 38400);
        Phone.set(rider, "distance", (finishRow - 20) * 40 << 8);
        Phone.waitFor("the finish scene", () -> (Integer) Phone.get(core, "state") == 2);

        Object picnic = Phone.get(core, "picnic");
        assertTrue(((boolean[]) Phone.get(picnic, "visited"))[0]);
        int score = ((int[]) Phone.get(picnic, "scores"))[0];
        assertTrue(score > 0);
        DataInputStream record = Phone.record("pD");
        assertTrue(record.readBoolean());
        record.skip(11);
        assertEquals(score, record.readInt());
    }
}
