import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Hosts the game in MicroEmulator's headless runner, in this JVM, as a 128x128 phone. Keys go in
 * as the phone sends them. The game's classes come from MicroEmulator's MIDlet class loader, so
 * the tests reach them by reflection only. What the Nokia stand-ins print is kept.
 */
public class Phone {

    /**
     * Negative key codes, as the phone sends them; digits and # go in as their characters.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SELECT = -6;
    public static final int BACK = -7;

    private static final StringBuffer printed = new StringBuffer();

    static {
        final PrintStream out = System.out;
        // Every byte is kept as a char and still passed on. This holds for ASCII output only.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.append((char) b);
                out.write(b);
            }
        }, true));
    }

    /**
     * Starts the MIDlet with no records yet, kept under home, and waits for the sound prompt.
     */
    public static void start(String home) {
        // Removes the old records, so the game starts with none.
        delete(new File(home));
        restart(home);
    }

    // starts the MIDlet again with the records left under home
    public static void restart(String home) {
        System.setProperty("user.home", home);
        // File record stores under user.home on a 128x128 screen, running the MIDlet class Start.
        Headless.main(new String[] { "--rms", "file", "--resizableDevice", "128", "128", "Start" });
        // Headless.main returns before the MIDlet is up, so this waits for state 5.
        waitFor("the sound prompt", () -> midlet() != null && state() == 5);
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    // starts with no records and answers Yes at the sound prompt
    public static void toMainMenu(String home) {
        start(home);
        press(FIRE);
        waitFor("the main menu", () -> state() == 20);
    }

    // from the main menu through the picnic selection into the first race
    public static void startRace() {
        press(FIRE);
        waitFor("the picnic selection", () -> shown() == core() && (Integer) get(core(), "state") == 0);
        press(FIRE);
        waitFor("the race", () -> (Integer) get(core(), "state") == 1);
    }

    // on the options screen: switches sound, vibration and lights, then Back
    public static void switchAllOptions() {
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        press(BACK);
    }

    // puts the rider of the race off the road's left edge, on the next row where that edge is water
    public static int intoTheWater() throws Exception {
        Object rider = get(core(), "rider");
        Object edges = get(get(get(core(), "track"), "levelData"), "edgeLayer");
        Method lookup = edges.getClass().getMethod("lookup", int.class, boolean.class);
        // Distance is in 1/256 units, 40 per row.
        int row = (Integer) get(rider, "distance") / 40 >> 8;
        while (((Integer) lookup.invoke(edges, row, false) & 0xff00) != 64 << 8) {
            row++;
        }
        set(rider, "distance", (row + 2) * 40 << 8);
        set(rider, "xOffset", 4500);
        return (row + 2) * 40 << 8;
    }

    public static MIDlet midlet() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Only a running Start counts, so this turns null once the MIDlet has ended.
        return midlet != null && midlet.getClass().getName().equals("Start") ? midlet : null;
    }

    public static Object canvas() {
        return get(midlet(), "gameCanvas");
    }

    public static Object core() {
        return get(canvas(), "game");
    }

    public static int state() {
        return (Integer) get(canvas(), "state");
    }

    public static Object shown() {
        return ((Display) get(midlet(), "display")).getCurrent();
    }

    public static void press(int key) {
        hold(key, 0);
        // Gives the game thread time to handle the key before the next one.
        pause(150);
    }

    public static void hold(int key, int millis) {
        DisplayAccess phone = MIDletBridge.getMIDletAccess().getDisplayAccess();
        phone.keyPressed(key);
        pause(millis);
        phone.keyReleased(key);
    }

    // the lines printed since the last call
    public static String printed() {
        String text = printed.toString();
        // Each call empties the buffer, so callers see only new output.
        printed.setLength(0);
        return text;
    }

    public static Object get(Object target, String name) {
        try {
            // A Class target means a static field, read with a null receiver.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        // Walks the superclasses, since a field may be declared in a parent class.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null;
                c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + target);
    }

    public static DataInputStream record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // The first record added to a store has id 1.
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            pause(20);
        }
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
