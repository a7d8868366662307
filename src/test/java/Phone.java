import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Runs GoldenFish in MicroEmulator's headless device, which keeps its record stores in memory,
 * and works its soft keys, lists and keys as a player would.
 */
class Phone {

    /** The fields of the record "pScore", in the order saveGame writes them. */
    static final int BIRTH = 0, HEALTH = 1, FED = 2, FULLNESS = 3, HAPPINESS = 4, DEATH = 5,
            PLAYED = 6, SCORE = 7, UPDATED = 8, SICK = 9, TEMPERATURE = 10, OXYGEN = 11,
            MELODY = 12, SENT = 13;
    /**
     * Marks which fields saveGame writes as long (8 bytes) rather than int (4 bytes), in field
     * order. record and save both follow it, so a field added to the record needs an entry here
     * and a constant above.
     */
    private static final boolean[] LONG = {true, false, true, false, false, true, true, false,
            true, false, false, false, false, false};

    static GoldenFish start() {
        // --usesystemclassloader makes the emulator load GoldenFish through the test's class
        // loader, so the cast below finds the same class.
        Headless.main(new String[] {"--usesystemclassloader", "GoldenFish"});
        return (GoldenFish) MIDletBridge.getCurrentMIDlet();
    }

    static long hour() {
        // Hours since the epoch, the unit of the record's time fields; for example, 7,200,000 ms
        // gives 2.
        return System.currentTimeMillis() / 3600000L;
    }

    /** Waits for the command with this label on d and fires it, as its soft key does. */
    static void press(Displayable d, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // Polls every 20 ms for up to 10 s, since a screen may get its commands after it is shown.
        // The listener then runs on this thread, as a soft key would run it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Object c : (Vector<?>) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                    return;
                }
            }
        }
        fail("no command " + label);
    }

    static void select(GoldenFish midlet, List list, int index) {
        // Setting the selection and then sending SELECT_COMMAND is how the midlet is told that an
        // entry was chosen. The call runs on this thread.
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /** Waits for the screen with this title; the emulator shows each new screen on its own thread. */
    static Displayable shown(final GoldenFish midlet, final String title) throws Exception {
        await(title, new Condition() {
            public boolean holds() {
                Displayable d = midlet.display.getCurrent();
                // The current screen is null until the midlet sets its first one.
                return d != null && title.equals(d.getTitle());
            }
        });
        return midlet.display.getCurrent();
    }

    static String text(Form form) {
        // Reads only item 0, so a form whose first item is not a StringItem throws
        // ClassCastException.
        return ((StringItem) form.get(0)).getText();
    }

    /** The value of a field of the game that no getter shows, such as the canvas's screen. */
    static int field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition c) throws Exception {
        // Waits up to 20 s, twice as long as press, polling every 20 ms; on timeout the test fails
        // and names what it waited for.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (c.holds()) return;
        }
        fail("waited in vain for " + what);
    }

    /**
     * Reads the saved fish without opening the store. The emulator keeps one open flag for all who
     * open a store, so a read that closed it could close it under a save of the game.
     */
    static long[] record() throws Exception {
        Field stores = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
        Field records = RecordStoreImpl.class.getDeclaredField("records");
        stores.setAccessible(true);
        records.setAccessible(true);
        // Record 1 of "pScore" holds the saved fish. If the game has not created the store yet,
        // store is null and the synchronized block throws NullPointerException.
        Object store = ((Hashtable<?, ?>) stores.get(MIDletBridge.getRecordStoreManager())).get("pScore");
        byte[] saved;
        synchronized (store) { // as a save swaps the record
            saved = (byte[]) ((Hashtable<?, ?>) records.get(store)).get(1);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
        long[] r = new long[LONG.length];
        // Int fields are widened to long, so every entry can be compared as a long.
        for (int i = 0; i < r.length; i++) r[i] = LONG[i] ? in.readLong() : in.readInt();
        return r;
    }

    /** Stores r as the saved fish, which the game reads on its next loadScore. */
    static void save(long[] r) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < r.length; i++) {
            if (LONG[i]) out.writeLong(r[i]);
            else out.writeInt((int) r[i]);
        }
        // Passing true creates the store if it is missing, but setRecord still needs record 1 to
        // exist, or RMS throws InvalidRecordIDException.
        RecordStore store = RecordStore.openRecordStore("pScore", true);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }
}
