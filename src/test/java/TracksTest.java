/*
 * Loads each of six tracks from the d.b resource, checks the rows at and around its finish, and
 * requires every feature kind before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TracksTest {

    @Test
    public void eachPicnicHasItsTrackAndRoomToStopPastTheFinish() {
        for (int picnic = 0; picnic < 6; picnic++) {
            TileMap map = new TileMap(TracksTest.class.getResourceAsStream("/d.b"), picnic);
            // The finish is the last row of the track, so trackLength must be at least 1.
            int finish = map.trackLength - 1;
            String track = "picnic " + picnic;
            assertEquals(track, 0, map.curveLayer.lookup(finish, false));
            assertEquals(track, 1, map.curveLayer.lookup(2, false));
            assertTrue(track, map.finishLayer.lookup(finish - 1, false) >= 2);
            assertEquals(track, 0, map.finishLayer.lookup(finish, false));
            // The flag array must reach over 100 rows beyond the finish.
            assertTrue(track, map.tileFlags.length > finish + 100);

            boolean left = false, right = false, hill = false, narrow = false, posts = false, water = false,
                cloud = false;
            for (int row = 0; row < finish; row++) {
                // Only flags from -4 to -1 count as left; any positive flag counts as right.
                left |= map.tileFlags[row] < 0 && map.tileFlags[row] > -5;
                right |= map.tileFlags[row] > 0;
                hill |= map.hillLayer.lookup(row, false) != 256;
                narrow |= map.roadLayer.lookup(row, false) % 4 == 1;
                posts |= map.postLayer.lookup(row, false) >> 16 != 0;
                // Either byte of the edge value may hold 64: e.g. 0x4000 and 0x0040 both pass.
                water |= map.edgeLayer.lookup(row, false) >> 8 == 64 || (map.edgeLayer.lookup(row, false) & 255) == 64;
                cloud |= map.cloudLayer.lookup(row, false) != 0;
            }
            assertTrue(track, left && right && hill && narrow && posts && water && cloud);
        }
    }
}
