/*
 * Writes a "pD" record before the game reads it, then checks the rows getScores builds from it. It
 * also checks that confirming the reset zeroes the scores both in memory and in the record, while
 * the visited count stays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void scoresAndTotalShowAndResetClearsThemAfterReally() throws Exception {
        Phone.start("target/home-scores");
        // picnics 0 and 1 visited, with their scores and finishing seconds
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: twelve visited flags, then for each of six picnics a score as an int and
        // its finishing seconds as a UTF string.
        for (int i = 0; i < 12; i++) {
            out.writeBoolean(i < 2);
        }
        for (int i = 0; i < 6; i++) {
            out.writeInt(i < 2 ? 100 * (i + 1) : 0);
            out.writeUTF(i < 2 ? String.valueOf(40 + i) : "0");
        }
        RecordStore store = RecordStore.openRecordStore("pD", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.state() == 20);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the high scores", () -> Phone.state() == 21);
        Object core = Phone.core();
        String[][] scores = (String[][]) core.getClass().getMethod("getScores").invoke(core);
        assertEquals(8, scores.length);
        assertArrayEquals(new String[] { "100", "40" }, scores[0]);
        assertArrayEquals(new String[] { "200", "41" }, scores[1]);
        assertArrayEquals(new String[] { "0", "0" }, scores[2]);
        // Row 7 holds the total, 100 + 200 = 300, and the count of visited picnics, 2 here.
        assertArrayEquals(new String[] { "300", "2" }, scores[7]);

        Phone.press(Phone.SELECT);
        Phone.waitFor("Really?", () -> Phone.state() == 26);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the high scores", () -> Phone.state() == 21);
        scores = (String[][]) core.getClass().getMethod("getScores").invoke(core);
        assertArrayEquals(new String[] { "0", "0" }, scores[1]);
        // The total falls to 0, but the visited count stays at 2.
        assertArrayEquals(new String[] { "0", "2" }, scores[7]);
        DataInputStream record = Phone.record("pD");
        // Twelve one-byte flags come before picnic 0's score.
        record.skip(12);
        assertEquals(0, record.readInt());
    }
}
