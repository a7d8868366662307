/*
 * Works GoldenFish's main menu in the headless emulator, started anew before each test, by
 * selecting list entries by index and firing soft keys by label. Each screen appears on the
 * emulator's own thread, so every step waits for the title it expects before going on. Entries
 * used here are 1 help, 2 hints, 3 melody, 4 new fish, 5 info and 6 exit. Saved state is read
 * through Phone.record, and Phone.save then game.loadScore plants a fish when a test needs one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private GoldenFish midlet;

    @Before
    public void start() {
        midlet = Phone.start();
    }

    @Test
    public void splashMenuOpensTheMainMenu() throws Exception {
        Phone.await("the splash", new Phone.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() instanceof SplashCanvas;
            }
        });
        Phone.press(midlet.display.getCurrent(), "Menu");
        assertSame(midlet.mainMenu, Phone.shown(midlet, "Golden Fish"));
        assertEquals(1, midlet.state);
    }

    @Test
    public void helpGuideAndAboutShowTheirFormsAndMenuReturns() throws Exception {
        // Parallel arrays: entry 1 opens the form titled Help, entry 2 Hints and entry 5 Info.
        String[] titles = {"Help", "Hints", "Info"};
        int[] entries = {1, 2, 5};
        for (int i = 0; i < entries.length; i++) {
            Phone.select(midlet, midlet.mainMenu, entries[i]);
            Form form = (Form) Phone.shown(midlet, titles[i]);
            if (entries[i] == 2) assertEquals(midlet.hints[0], Phone.text(form));
            if (entries[i] == 5) assertTrue(Phone.text(form).startsWith("GoldenFish v 1.0"));
            Phone.press(form, "Menu");
            // Waiting for the main menu again keeps the next select from acting before the form
            // has closed.
            Phone.shown(midlet, "Golden Fish");
        }
    }

    @Test
    public void soundModeMovesTheCheckAndIsSaved() throws Exception {
        Phone.select(midlet, midlet.mainMenu, 3);
        Phone.shown(midlet, "Play the melody:");
        // icons[4] is the check mark; it starts on entry 0 and the select below moves it to entry
        // 2.
        assertSame(midlet.icons[4], midlet.melodyMenu.getImage(0));

        Phone.select(midlet, midlet.melodyMenu, 2);
        assertNull(midlet.melodyMenu.getImage(0));
        assertSame(midlet.icons[4], midlet.melodyMenu.getImage(2));
        assertEquals(2, Phone.record()[Phone.MELODY]);

        // Clearing the field before loadScore shows that the 2 comes back from the saved record,
        // not from memory.
        midlet.melodyMode = 0;
        midlet.game.loadScore();
        assertEquals(2, midlet.melodyMode);
    }

    @Test
    public void newFishYesStartsAgainAndNoReturns() throws Exception {
        // A fish 50 hours older with 40 points, so NO can be seen to keep it and YES to reset it.
        long[] old = Phone.record();
        old[Phone.BIRTH] -= 50;
        old[Phone.SCORE] = 40;
        Phone.save(old);
        midlet.game.loadScore();

        Phone.select(midlet, midlet.mainMenu, 4);
        Phone.press(Phone.shown(midlet, "New Golden Fish"), "NO");
        Phone.shown(midlet, "Golden Fish");
        assertEquals(40, Phone.record()[Phone.SCORE]);

        Phone.select(midlet, midlet.mainMenu, 4);
        Phone.press(Phone.shown(midlet, "New Golden Fish"), "YES");
        Phone.shown(midlet, "Golden Fish");
        long[] fish = Phone.record();
        assertEquals(0, fish[Phone.SCORE]);
        // YES writes the current hour, counted in hours since the epoch, as the new birth.
        assertEquals(Phone.hour(), fish[Phone.BIRTH]);
        assertEquals(0, midlet.game.score);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.select(midlet, midlet.mainMenu, 6);
        // After exit the emulator's bridge no longer reports this midlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
