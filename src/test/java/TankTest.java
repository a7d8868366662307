/*
 * Plays the tank canvas, midlet.game, by sending key codes straight to keyPressed, and reads the
 * game's private fields by reflection and the saved record through Phone.record. openTank saves a
 * planted fish, has the game load it and opens main menu entry 0. The game loop runs on its own
 * thread, so checks poll: screen waits for the screen field, taken also for pendingKey to fall to
 * 0, saved for a field of the record. Screens seen are 1 the tank, 4 the action menu and 6
 * statistics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class TankTest {

    private GoldenFish midlet;
    private long now;

    @Before
    public void start() {
        midlet = Phone.start();
        now = Phone.hour();
    }

    /** Saves a fish in good health, born ten hours ago, fed and played with an hour ago. */
    private long[] fish() {
        // Fourteen fields, as many as the saved record holds; DEATH, SCORE, MELODY and SENT stay
        // 0.
        long[] r = new long[14];
        r[Phone.BIRTH] = now - 10;
        r[Phone.HEALTH] = 40;
        r[Phone.FED] = now - 1;
        r[Phone.FULLNESS] = 20;
        r[Phone.HAPPINESS] = 60;
        r[Phone.PLAYED] = now - 1;
        r[Phone.UPDATED] = now;
        r[Phone.SICK] = 2;
        r[Phone.TEMPERATURE] = 33;
        r[Phone.OXYGEN] = 33;
        return r;
    }

    private void openTank(long[] saved) throws Exception {
        Phone.save(saved);
        midlet.game.loadScore();
        Phone.select(midlet, midlet.mainMenu, 0);
        tankShown();
    }

    private void tankShown() throws Exception {
        Phone.await("the tank", new Phone.Condition() {
            public boolean holds() {
                return midlet.display.getCurrent() == midlet.game;
            }
        });
    }

    /**
     * A char is its key code, so '5' is 53, the code of Canvas.KEY_NUM5, and '*' and '#' are
     * KEY_STAR and KEY_POUND.
     */
    private void key(char key) {
        midlet.game.keyPressed(key);
    }

    private void screen(final int screen) throws Exception {
        Phone.await("screen " + screen, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(midlet.game, "screen") == screen;
            }
        });
    }

    /** Waits until the game loop shows this screen and has taken the key that led there. */
    private void taken(final int screen) throws Exception {
        Phone.await("screen " + screen, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(midlet.game, "screen") == screen && Phone.field(midlet.game, "pendingKey") == 0;
            }
        });
    }

    /** Key [5] opens the action menu, then the key of the action. */
    private void act(char action) throws Exception {
        key('5');
        // The action key is sent only once the menu, screen 4, is up and has taken the 5.
        taken(4);
        key(action);
    }

    /**
     * The save follows the key on the game's side, so this polls the record until the field holds
     * the value.
     */
    private void saved(String what, final int field, final long value) throws Exception {
        Phone.await(what, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.record()[field] == value;
            }
        });
    }

    @Test
    public void startChargesTheHoursSinceTheLastSaveAndColdWaterHarder() throws Exception {
        long[] r = fish();
        r[Phone.UPDATED] = now - 12;
        r[Phone.TEMPERATURE] = 10;
        openTank(r);

        long[] charged = Phone.record();
        assertEquals(now, charged[Phone.UPDATED]);
        // The water cools from 10 to 6 over the twelve hours.
        assertEquals(6, charged[Phone.TEMPERATURE]);
        // 12 hours cost 12 health, and water under 15 another 12 / 2
        assertEquals(40 - 12 - 6, charged[Phone.HEALTH]);
        // Score is 1 plus 3 for each of the 12 hours: 37.
        assertEquals(1 + 3 * 12, charged[Phone.SCORE]);
    }

    @Test
    public void careActionsChangeTheirStatsAndSaveThem() throws Exception {
        long[] r = fish();
        // Happiness 45 makes the fish refuse a trick until play raises it to 55; SICK starts at 1,
        // which the cure turns to 2.
        r[Phone.HAPPINESS] = 45;
        r[Phone.FED] = now - 8;
        r[Phone.SICK] = 1;
        openTank(r);

        // 6 feed: the food falls from the middle of the top, where the fish waits facing left
        act('6');
        screen(1);
        // Placing the fish at the top middle, facing left, lets the food reach it without waiting
        // for it to swim there.
        Phone.set(midlet.game, "direction", 1);
        Phone.set(midlet.game, "fishY", 0);
        Phone.set(midlet.game, "fishX", midlet.game.getWidth() / 2 - 5);
        saved("the feeding", Phone.FED, now);
        // the sick fish loses 1 as the food is thrown; 8 hours after the last feed it gains 8
        assertEquals(40 - 1 + 8, Phone.record()[Phone.HEALTH]);

        act('7');
        saved("the cure", Phone.SICK, 2);

        // 5 trick: an unhappy fish refuses
        act('5');
        // actionType turns 14 while the fish refuses and back to 0 when it turns around.
        Phone.await("the refusal", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(midlet.game, "actionType") == 14;
            }
        });
        Phone.await("the fish to turn back", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(midlet.game, "actionType") == 0;
            }
        });
        assertEquals(0, Phone.field(midlet.game, "trickCount"));

        act('2');
        saved("play", Phone.HAPPINESS, 55);

        act('5');
        saved("the trick", Phone.PLAYED, now);
        assertEquals(1, Phone.field(midlet.game, "trickCount"));

        // Snapshot so the pump and the heater can each be checked as one step up from the saved
        // values.
        long[] before = Phone.record();
        act('3');
        saved("the pump", Phone.OXYGEN, before[Phone.OXYGEN] + 1);

        act('4');
        saved("the heater", Phone.TEMPERATURE, before[Phone.TEMPERATURE] + 1);

        act('8');
        screen(1);
    }

    @Test
    public void statisticsOpenAndAKeyReturnsToTheTank() throws Exception {
        openTank(fish());
        // Star opens statistics, screen 6, straight from the tank, and 0 returns; key 1 in the
        // action menu opens them too.
        key('*');
        taken(6);
        key('0');
        screen(1);

        act('1');
        screen(6);
    }

    @Test
    public void poundReturnsToTheMenuAndKeepsTheGame() throws Exception {
        openTank(fish());
        // Kept to show that going back to the tank reuses the same game thread and the same fish.
        Thread gameThread = midlet.game.gameThread;
        key('#');
        assertSame(midlet.mainMenu, Phone.shown(midlet, "Golden Fish"));

        Phone.select(midlet, midlet.mainMenu, 0);
        tankShown();
        assertSame(gameThread, midlet.game.gameThread);
        assertEquals(now - 10, Phone.record()[Phone.BIRTH]);
    }

    @Test
    public void aFishWhoseHealthFellBelowZeroLeadsToTheDeathForm() throws Exception {
        long[] r = fish();
        // Five missed hours cost 5 health, taking 3 to -2, below zero, so DEATH is saved as this
        // hour.
        r[Phone.HEALTH] = 3;
        r[Phone.UPDATED] = now - 5;
        openTank(r);
        saved("the death", Phone.DEATH, now);

        // Key 0 on the dead fish's tank opens the death form, whose text quotes the score.
        key('0');
        Form death = (Form) Phone.shown(midlet, "Fish is dead :(");
        assertTrue(Phone.text(death).contains("Your score:\n" + midlet.game.score + "\n"));
        // Five hours give 1 plus 3 times 5, 16 points.
        assertEquals(1 + 3 * 5, midlet.game.score);

        // the guide now shows the death notice
        Phone.press(death, "Menu");
        Phone.select(midlet, midlet.mainMenu, 2);
        assertEquals("Unfortunately your Golden Fish is dead... ", Phone.text((Form) Phone.shown(midlet, "Hints")));
    }
}
