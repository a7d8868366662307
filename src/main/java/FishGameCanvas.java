/*
 * Runs a virtual pet fish on a full-screen canvas. A background thread calls run, which repaints
 * about every frameDelay milliseconds, and paint switches on screen: 1 is the tank, 4 the action
 * menu and 6 the status panel. keyPressed only stores the key; the next paint acts on it. Stats
 * fall with wall-clock hours, in startGame for time spent away and in updateStats while running.
 * saveGame writes them as one record in the "pScore" record store, and loadScore reads them back
 * in the same field order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

//the main area for fish simulation engine

class FishGameCanvas extends FullCanvas implements Runnable {

    /**
     * Screen size is read once, when the canvas is built, and never read again, so every layout
     * value below assumes the display size does not change.
     */
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private GoldenFish fish;
    Thread gameThread;
    /**
     * Seeded from the clock, so each run gives a different tank colour, stone, plant and trick
     * sequence.
     */
    private Random random = new Random(System.currentTimeMillis());
    private int fishX;
    private int fishY;
    /**
     * 1 swims left (fishX falls, frames 0 and 5), 2 swims right (fishX rises, frames 1 and 6). The
     * turn code flips between these two values.
     */
    private int direction = 1;
    private int animFrame = 0;
    /**
     * Two background bubbles start at the bottom edge, one on each side of the centre. drawBubbles
     * raises them every frame and wraps them back below the screen.
     */
    private int leftBubbleX = screenWidth / 2 - 15;
    private int leftBubbleY = screenHeight;
    private int rightBubbleX = screenWidth / 2 + 10;
    private int rightBubbleY = screenHeight;
    /**
     * Above zero, updateFish runs a turn instead of the current action. 5 snaps straight to the
     * facing turn frame. Any other positive value plays the turn animation that turnCount drives,
     * whichever non-zero value was set.
     */
    private int pendingAction;
    private int frameIndex;
    /**
     * Frame counter for the current trick and for the 200-frame idle cycle. Several tricks end
     * when it passes a limit, and the menu sets it to -10 for trick 4 so that trick runs a little
     * longer.
     */
    private int actionTimer;
    /**
     * Shared by the heating and bubbling effects in drawItems. Each menu action resets it when it
     * starts.
     */
    private int effectTimer;
    private int heatSteps;
    private int itemY;
    private int itemX;
    private int swimTick;
    private int wobble;
    private int sickState;
    /**
     * temperature, happiness and oxygen are drawn as bar widths in pixels on the status panel. The
     * menu actions clamp them at 66, and the hourly checks compare them against fixed thresholds.
     */
    private int temperature;
    private int happiness;
    private int oxygen;
    private int bgBlue;
    private int bgRed;
    private int infoX;
    private int infoY;
    private int frameWidth;
    private int frameHeight;
    /**
     * 0 is normal idle swimming. Other values select a trick case in updateFish, and each case
     * sets it back to 0 when the trick ends.
     */
    private int actionType;
    private int turnCount;
    private int offsetX;
    private int offsetY;
    /**
     * Top limit for vertical swimming. drawWater sets it on each tank frame from happiness, so an
     * unhappy fish is confined lower in the tank.
     */
    private int waterLine;
    private int hoursAlive;
    private int feedCount;
    /**
     * Goes up by one per frame for 8 frames, then down for 8, then resets to -4. It stays between
     * -4 and 4 and drives the plant sway, the bubble drift and some trick offsets.
     */
    private int bobOffset = -4;
    private int mouthSide;
    private int trickCount;
    /**
     * 2 draws the stone behind the fish and 1 draws it in front, because paint draws the stone
     * either before or after updateFish.
     */
    private int stoneLayer = 1;
    private int mouthOffsetY = 30;
    private int eyeOffsetY = 11;
    private boolean movingDown;
    private boolean heating;
    private boolean itemActive;
    private boolean itemThrown;
    private boolean itemThrownAlt;
    private boolean bubbling;
    private RecordStore scoreStore;
    private Image menuImage;
    private Image spareImage;
    private Image infoImage;
    private Image plantImage;
    private Image bushImage;
    private Image stoneImage;
    private Image termImage;
    private Image foodImage;
    private Image gowImage;
    /**
     * Slots 0 to 12 are loaded. 0/5 are used swimming left, 1/6 swimming right, 2/7 facing front,
     * 3/4 turning, 8 is the eye overlay, 9 is drawn under the fish in action 14, 10 is the bubble
     * and 11/12 are the mouth overlays.
     */
    public Image[] fishFrames = new Image[15];
    private long startTime;
    // current time in whole hours
    private long nowHour;
    public boolean savedFlag;
    public boolean started = false;
    public boolean initialized;
    public boolean blink;
    public int newGame = 0;
    public int pendingSave = 0;
    public int stage;
    public int tier;
    public int score;
    public boolean paused = false;
    public boolean muted = false;
    public boolean canExit = false;
    public boolean justCreated = false;
    private int nextScreen = 1;
    private int gameAction;
    /**
     * Raw key code from keyPressed, read by paint on the next frame. Branches clear it once they
     * act on it, and a key that no branch handles stays pending.
     */
    private int pendingKey;
    /**
     * Selects what paint draws: 1 is the tank, 4 the action menu and 6 the status panel.
     */
    private int screen = 1;
    private int frameDelay = 80;
    private int voidCount = 0;
    private int sleepTimer = 0;
    private int idleTicks = 0;
    /**
     * Grows with good feeding and play and is capped at 66. On a fish older than a day it sets how
     * many tricks key 5 can draw from.
     */
    private int fullness;
    private int health;
    private int idleCount;
    private int fatigue;
    /**
     * These three hour stamps are whole hours since the epoch (milliseconds divided by 3600000),
     * so each difference below counts hours between two events.
     */
    private long lastFeedHour;
    private long lastUpdateHour;
    private long lastPlayHour;
    private long elapsedTime;
    /**
     * 0 means the fish is alive. Once set, it freezes the age shown on the status panel and blocks
     * the menu and the offline decay.
     */
    public long deathHour;
    public long birthHour;

    /**
     * Runs its body only once, guarded by initialized. It starts the game thread, picks the tank
     * colours, then charges the fish for the hours that passed since the last saved update. It
     * relies on birthHour, lastUpdateHour, lastPlayHour and deathHour already holding the saved
     * values that loadScore or saveGame set.
     */
    public void startGame() {
        if (!initialized) {
            nextScreen = 1;
            screen = 1;
            frameDelay = 110;
            voidCount = 0;
            sleepTimer = 0;
            idleCount = 1;
            idleTicks = 0;
            gameThread = new Thread(this);
            gameThread.start();
            initialized = true;
            // randomInt returns 1..n, so the blue component is 1..160 and the red component 1..55.
            // The menu's key 7 branch checks for a red-heavy, dark-blue result.
            bgBlue = randomInt(160);
            bgRed = randomInt(55);

            // Offline decay, for a living fish only. For example, 10 hours away with fullness 20
            // adds 1+30 to score and takes 10 from health, 5 from oxygen (10/2), 3 from
            // temperature (10/3) and 10 from happiness, before the temperature and oxygen
            // penalties.
            if (System.currentTimeMillis() / 3600000L - lastUpdateHour > 0 && deathHour == 0) {
                score++;

                elapsedTime = System.currentTimeMillis() / 3600000L - lastUpdateHour;
                // An absence longer than a day kills the fish outright instead of subtracting hour
                // by hour.
                if (elapsedTime <= 24) {
                    health -= elapsedTime;
                    if (fullness > 15) {
                        score += 3 * (elapsedTime);
                    }
                } else {
                    health = 0;
                }

                lastUpdateHour = System.currentTimeMillis() / 3600000L;

                // These are integer divisions, so a gap of 1 hour leaves oxygen and temperature
                // unchanged while happiness still drops by 1.
                oxygen -= elapsedTime / 2;
                temperature -= elapsedTime / 3;
                happiness -= elapsedTime;
                // The bands are checked against the temperature already lowered above. Below 15
                // costs elapsed/2 health, and 15 to 23 costs elapsed/3; each band also takes one
                // fullness.
                if (temperature < 15) {
                    health -= elapsedTime / 2;
                    fullness--;
                } else if (temperature < 24) {
                    health -= elapsedTime / 3;
                    fullness--;
                }

                if (temperature > 40) {
                    health -= elapsedTime / 2;
                    fullness--;
                }

                // Both oxygen checks can apply, so oxygen below 10 costs 2*(elapsed/3) health.
                if (oxygen < 24) {
                    health -= elapsedTime / 3;
                }
                if (oxygen < 10) {
                    health -= elapsedTime / 3;
                }
                if (sickState == 1) {
                    oxygen--;
                }
                saveGame(0);
            }

            // A clock that reads earlier than the last saved update zeroes health and score.
            if (System.currentTimeMillis() / 3600000L - lastUpdateHour < 0) {
                health = 0;
                score = 0;
            }

            // More than 12 hours without play costs a fixed penalty once per start, however long
            // the gap was. Then the play stamp moves to now.
            if (System.currentTimeMillis() / 3600000L - lastPlayHour > 12 && deathHour == 0) {
                health--;
                fullness -= 4;
                fatigue -= 2;
                lastPlayHour = System.currentTimeMillis() / 3600000L;
                saveGame(0);
            }

            // hoursAlive holds hours since birth, so the "> 24" checks elsewhere mean older than one
            // day.
            hoursAlive = (int) (System.currentTimeMillis() / 3600000L - birthHour);

            // From 30 hours old, randomInt(2) places the stone in front of or behind the fish at
            // random.
            if ((System.currentTimeMillis() / 3600000L - birthHour) >= 30 && deathHour == 0) {
                stoneLayer = randomInt(2);
            } else {
                stoneLayer = 1;
            }

            // older fish get a randomly chosen stone and plant
            try {
                if (hoursAlive > 24) {
                    // randomInt(3) and randomInt(2) pick resource names ending in 1..3 and 1..2. A
                    // load failure is ignored and leaves the previous image in the field.
                    stoneImage = Image.createImage("/data/stone" + randomInt(3) + "");
                    bushImage = Image.createImage("/data/plant" + randomInt(2) + "");
                } else {
                    stoneImage = Image.createImage("/data/stone1");
                    bushImage = Image.createImage("/data/plant1");
                }
            } catch (Exception e) {
            }

            // Starts at a random horizontal spot (1..screenWidth) resting on the bottom edge,
            // using the height of frame 0.
            fishX = randomInt(screenWidth);
            fishY = screenHeight - fishFrames[0].getHeight();
        }
    }

    /**
     * Loads all images up front. Layout values derived from them (panel position, fish frame size)
     * are computed once here and reused every frame.
     */
    public FishGameCanvas(GoldenFish fish) {
        this.fish = fish;

        try {
            fishFrames[0] = Image.createImage("/data/rl");
            fishFrames[1] = Image.createImage("/data/rp");
            fishFrames[2] = Image.createImage("/data/rfront");
            fishFrames[3] = Image.createImage("/data/rlf");
            fishFrames[4] = Image.createImage("/data/rpf");
            fishFrames[5] = Image.createImage("/data/rl2");
            fishFrames[6] = Image.createImage("/data/rp2");
            fishFrames[7] = Image.createImage("/data/rfront2");
            fishFrames[8] = Image.createImage("/data/rleye");
            fishFrames[9] = Image.createImage("/data/rjez");
            fishFrames[10] = Image.createImage("/data/bub");
            fishFrames[11] = Image.createImage("/data/rlam");
            fishFrames[12] = Image.createImage("/data/rpam");

            menuImage = Image.createImage("/data/menu");
            infoImage = Image.createImage("/data/info");
            plantImage = Image.createImage("/data/plant");
            termImage = Image.createImage("/data/term");
            foodImage = Image.createImage("/data/amu");
            gowImage = Image.createImage("/data/gow");

        } catch (Exception e) {
            fishFrames = null;
            menuImage = null;
            spareImage = null;
        }
        // Centres the status panel; screen 6 places every bar and text at fixed offsets from this
        // corner.
        infoX = (screenWidth - infoImage.getWidth()) / 2;
        infoY = (screenHeight - infoImage.getHeight()) / 2;
        // The size of frame 0 stands for every fish frame in the collision, bounce and food-catch
        // tests.
        frameWidth = fishFrames[0].getWidth();
        frameHeight = fishFrames[0].getHeight();
    }

    /**
     * Game loop. It repaints synchronously, then sleeps the rest of frameDelay ms. With frameDelay
     * 110 that is about 9 frames per second, and every timer counted in frames follows that rate.
     */
    public void run() {

        startTime = System.currentTimeMillis();

        try {
            for (;;) {
                // Timing counts the paint as well, because serviceRepaints blocks until the
                // repaint is done. A frame that takes longer than frameDelay starts the next one
                // with no sleep.
                long frameStart = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }

            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop and returns control to the main menu. The thread
            // reference is cleared.
            gameAction = 0;
            gameThread = null;
            fish.state = 1;
            fish.display.setCurrent(fish.mainMenu);
            return;
        }
    }

    public void paint(Graphics g) {
        // Clears the whole screen with the random tank colour each frame before anything else is
        // drawn.
        g.setColor(bgRed, 0, bgBlue);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawBubbles(g);

        g.setColor(255, 255, 100);

        // Key code -12 or '#' returns to the main menu from any screen. The rest of this frame is
        // still drawn.
        if (pendingKey == -12 || pendingKey == KEY_POUND) {
            screen = 1;
            pendingKey = 0;
            fish.state = 1;
            fish.display.setCurrent(fish.mainMenu);
        }

        // Flips every frame. The status panel draws an out-of-range bar only on alternate frames,
        // so it flashes.
        if (blink) {
            blink = false;
        } else {
            blink = true;
        }

        if (screen == 1) {
            // One sway cycle is 17 frames: 8 up, 8 down and one reset frame where swimTick goes
            // back to 0 and then to 1.
            if (swimTick < 8) {
                wobble = 0;
                bobOffset++;
            } else if (swimTick >= 8 && swimTick < 16) {
                bobOffset--;
                wobble = 1;
            } else {
                swimTick = 0;
                bobOffset = -4;
            }
            swimTick++;

            // Draw order sets depth: back bush, the stone if behind, a plant, the fish, the stone
            // if in front, a second bush, two more plants, then food and effects, and finally the
            // dark water band over everything.
            g.drawImage(bushImage, screenWidth + wobble, screenHeight + wobble, Graphics.BOTTOM | Graphics.RIGHT);
            if (stoneLayer == 2) {
                g.drawImage(stoneImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            g.drawImage(plantImage, 50, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            // Decay and death checks run once per tank frame, before the fish is drawn. A dead
            // fish is not drawn, and any positive key code then opens the status panel.
            updateStats();
            if (health > 0) {
                updateFish(g);
            } else {
                if (pendingKey > 0) {
                    screen = 6;
                }
            }
            if (stoneLayer == 1) {
                g.drawImage(stoneImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            g.drawImage(bushImage, screenWidth - 30 + wobble, screenHeight + screenHeight / 3 - wobble, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(plantImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(plantImage, 80, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            drawItems(g);

            // '5' or fire opens the action menu only while the fish is alive. Both inputs are
            // cleared either way.
            if (pendingKey == KEY_NUM5 || gameAction == 5) {
                if (deathHour == 0) {
                    screen = 4;
                }

                gameAction = 0;
                pendingKey = 0;
            } else if (pendingKey == KEY_STAR) {
                screen = 6;
                pendingKey = 0;
            }
            // Drawn last so the dark band at the top covers the plants and the fish.
            drawWater(g);
            if (health <= 0) {
                g.setColor(0xFF, 0xFF, 0);
                g.drawString("Fish is dead...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (screen == 4) {
            // The tank is not redrawn behind the menu; only the background colour, bubbles and
            // water band show around it.
            drawWater(g);
            // The menu is centred on the screen.
            g.drawImage(menuImage, (screenWidth - menuImage.getWidth()) / 2, (screenHeight - menuImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            // Each menu key applies its action, saves, and returns to the tank on the same frame.
            if (pendingKey == KEY_NUM1) {
                screen = 6;
                pendingKey = 0;
            } else if (pendingKey == KEY_NUM2) {
                // Play: happiness +10 and fullness +1. Going over 66 clamps it and costs 2
                // temperature, 1 oxygen and the fullness just gained. For example, 60 becomes 66
                // with temperature -2.
                happiness += 10;

                fullness++;

                if (happiness > 66) {
                    happiness = 66;
                    temperature -= 2;
                    fullness--;
                    oxygen--;
                }

                saveGame(0);
                gameAction = 0;
                tier = 0;
                screen = 1;
            } else if (pendingKey == KEY_NUM3 && !bubbling) {
                gameAction = 0;
                oxygen++;

                if (oxygen > 55) {
                    health--;
                }

                if (oxygen > 66) {
                    oxygen = 66;
                    health -= 3;
                }

                saveGame(0);
                effectTimer = 0;
                bubbling = true;
                screen = 1;
            } else if (pendingKey == KEY_NUM4 && !heating) {
                heating = true;
                effectTimer = 0;
                heatSteps = 0;
                temperature++;

                if (temperature > 55) {
                    health--;
                }

                if (temperature > 66) {
                    temperature = 66;
                    health -= 5;
                    fullness -= 2;
                }

                saveGame(0);
                pendingKey = 0;
                screen = 1;
            } else if (pendingKey == KEY_NUM6 && health > 0) {
                if (!itemThrown && !itemThrownAlt) {
                    itemThrown = true;
                    itemX = screenWidth / 2;
                    itemActive = true;
                    itemY = 0;
                    oxygen--;
                    if (sickState == 1) {
                        health--;
                        fullness--;
                    }
                }
                pendingKey = 0;
                screen = 1;
            } else if (pendingKey == KEY_NUM7 && health > 0) {
                if (itemThrown || itemThrownAlt) {
                    itemThrown = false;
                    itemThrownAlt = false;
                    itemActive = false;
                }

                if (sickState == 1) {

                    sickState = 2;

                    if (System.currentTimeMillis() / 3600000L - lastFeedHour > 5) {
                        health--;
                        fullness--;
                    } else {
                        fullness++;
                        score++;

                    }

                    // nowHour was set by updateStats on the last tank frame, not read fresh here.
                    if (nowHour - lastFeedHour == 1) {
                        score += 3;
                    }

                    saveGame(0);
                }

                // Only a tank whose random colour came out dark blue and red-heavy qualifies. It
                // is recoloured to fixed values with a bonus, so the bonus can be earned once per
                // start.
                if (bgBlue < 30 && bgRed > 30) {
                    bgBlue = 80;
                    bgRed = 10;
                    score += 10;
                    oxygen++;
                    fullness++;
                }

                pendingKey = 0;
                screen = 1;
            } else if (pendingKey == KEY_NUM5 && health > 0 && (actionType == 0 || actionType == 2 || actionType == 6 || actionType == 7 || actionType == 12)) {

                // tier sets how many tricks can be drawn. For a fish older than a day it is
                // fullness/6, capped at 10, less 1 below 30 and set to 1 below 16. For example,
                // fullness 24 gives 24/6=4, then 3.
                if (nowHour - birthHour > 24) {
                    tier = fullness / 6;
                    if (tier > 10) {
                        tier = 10;
                    }

                    if (fullness < 30 && tier > 1) {
                        tier--;
                    }

                    if (fullness < 16) {
                        tier = 1;
                    }

                } else {
                    tier = 1;
                }

                // Any stat outside its comfort range, or no feeding for over 6 hours, gives action
                // 14 instead of a trick, so the comfort window is oxygen and temperature 30..37
                // and happiness at least 50.
                if (happiness < 50 || oxygen < 29 || oxygen > 37 || temperature < 30 || temperature > 37 || nowHour - lastFeedHour > 6 || health < 6) {
                    actionType = 14;
                    actionTimer = 0;
                    pendingAction = 5;
                } else {
                    // randomInt(tier) returns 1..tier, with tier at most 10, so only cases 1 to 10
                    // are drawn.
                    switch (randomInt(tier)) {
                        case 1:
                            actionType = 4;
                            actionTimer = -10;
                            break;
                        case 2:
                            actionTimer = 0;
                            actionType = 3;
                            pendingAction = 5;
                            break;
                        case 3:
                            actionType = 5;
                            pendingAction = 5;
                            actionTimer = 0;
                            break;
                        case 4:
                            actionTimer = 0;
                            actionType = 8;
                            pendingAction = 5;
                            break;
                        case 5:
                            movingDown = true;
                            actionType = 9;
                            pendingAction = 5;
                            break;
                        case 6:
                            movingDown = true;
                            actionType = 10;
                            pendingAction = 5;
                            break;
                        case 7:
                            actionType = 11;
                            pendingAction = 5;
                            actionTimer = 0;
                            break;
                        case 8:
                            actionType = 15;
                            pendingAction = 5;
                            actionTimer = 0;
                            break;
                        case 9:
                            actionType = 16;
                            pendingAction = 5;
                            actionTimer = 0;
                            break;
                        case 10:
                            actionType = 17;
                            actionTimer = 0;
                            break;
                        case 11:
                            actionType = 18;
                            pendingAction = 5;
                            actionTimer = 0;
                            break;
                    }

                    if (actionType != 14) {
                        trickCount++;

                        score++;
                    }

                    // trickCount is not saved, so this bonus is paid once per start, on the tenth
                    // trick; the increment moves it past 10.
                    if (trickCount == 10) {
                        trickCount++;
                        fullness++;
                        saveGame(0);
                    }

                    // Rewards at most one trick per clock hour: fullness +1 and a save, plus one
                    // more fullness when oxygen and temperature are exactly 33 and happiness is
                    // above 50.
                    if (nowHour - lastPlayHour > 0 && actionType != 14) {

                        if (oxygen == 33 && temperature == 33 && happiness > 50) {
                            fullness++;
                        }

                        lastPlayHour = nowHour;
                        fullness++;
                        saveGame(0);
                    }
                }
                movingDown = true;
                pendingKey = 0;
                screen = 1;
            } else if (pendingKey == KEY_NUM8) {
                screen = 1;
            }
            // Fire is cleared on every menu frame, so only number keys choose menu actions.
            gameAction = 0;
        } else if (screen == 6) {
            g.drawImage(infoImage, infoX, infoY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 0, 0);

            // Age is shown in hours up to 24, then in whole days. For example, 30 hours shows "1
            // day" (30/24=1) and 50 hours shows "2days". A dead fish shows its age at death.
            if (deathHour == 0) {
                if (System.currentTimeMillis() / 3600000L - birthHour < 25) {
                    g.drawString((System.currentTimeMillis() / 3600000L - birthHour) + " h", infoX + 44, infoY + 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    if ((System.currentTimeMillis() / 3600000L - birthHour) / 24 < 2) {
                        g.drawString(((System.currentTimeMillis() / 3600000L - birthHour) / 24) + " day", infoX + 44, infoY + 3, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(((System.currentTimeMillis() / 3600000L - birthHour) / 24) + "days", infoX + 44, infoY + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                if (deathHour - birthHour < 25) {
                    g.drawString((deathHour - birthHour) + " h", infoX + 44, infoY + 3, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (((deathHour - birthHour) / 24) < 2) {
                        g.drawString(((deathHour - birthHour) / 24) + " day", infoX + 44, infoY + 3, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(((deathHour - birthHour) / 24) + "days", infoX + 44, infoY + 3, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // On the dead fish's panel, any positive key code leaves for the death screen.
                if (pendingKey > 0) {
                    fish.state = 1;
                    fish.showDeath();
                }
            }

            g.setColor(255, 255, 255);
            // Each bar is as wide in pixels as the stat's value. A bar outside its comfort range
            // is drawn only on blink frames, so it flashes; health flashes at 10 or below.
            if (blink || health > 10) {
                g.fillRect(infoX + 21, infoY + 19, health, 2);
            }
            // Fullness is clamped here as well as in saveGame, because the play and feeding
            // branches can push it past 66 between saves.
            if (fullness > 66) {
                fullness = 66;
            }
            if (blink || fullness > 8) {
                g.fillRect(infoX + 21, infoY + 31, fullness, 2);
            }
            if (blink || (happiness > 20 && happiness < 65)) {
                g.fillRect(infoX + 21, infoY + 40, happiness, 2);
            }
            if (blink || (temperature > 25 && temperature < 45)) {
                g.fillRect(infoX + 21, infoY + 49, temperature, 2);
            }
            if (blink || (oxygen > 20 && oxygen < 45)) {
                g.fillRect(infoX + 21, infoY + 58, oxygen, 2);
            }

            // Key codes from the '*' key up return to the tank, unless the fish is dead or canExit
            // is set.
            if (pendingKey >= KEY_STAR && !canExit && deathHour == 0) {
                screen = 1;
                pendingKey = 0;
                sleepTimer = 0;
                voidCount = 0;
                idleCount = 1;
            }

        }

    }

    private void updateStats() {
        // Refreshes the hour stamp that updateFish and the menu read.
        nowHour = System.currentTimeMillis() / 3600000L;
        // More than 19 hours without food kills the fish, whatever the other stats are.
        if (nowHour - lastFeedHour > 19) {
            health = 0;
        }
        // In state 0, once an hour has passed since feeding, randomInt(3) picks 1 (state 2) one
        // time in three and otherwise state 1. This uses tier as scratch, overwriting the trick
        // range.
        if (sickState == 0) {
            if (nowHour - lastFeedHour > 0) {
                tier = randomInt(3);
                if (tier == 1) {
                    sickState = 2;
                } else {
                    sickState = 1;
                }
            }
        }

        // Runs once per new hour while playing. Health drops by the number of hours missed, but
        // the other stats drop by only 1 whatever the gap. The temperature and oxygen checks use
        // the values after that drop.
        if (nowHour - lastUpdateHour > 0) {
            health = (int) (health - (nowHour - lastUpdateHour));
            oxygen--;
            temperature--;
            happiness--;
            if (temperature < 25) {
                health--;
            }
            if (temperature < 15) {
                health--;
            }
            if (temperature > 40) {
                health--;
            }
            if (oxygen < 25) {
                health--;
            }
            lastUpdateHour = nowHour;
            saveGame(0);
        }
        // Unhappiness below 15 kills the fish on any frame.
        if (happiness < 15) {
            health = 0;
        }

        // Records death once. If the last feeding was more than 15 hours ago, death is dated back
        // to lastFeedHour+16. For example, fed at hour 100 and checked at hour 120 gives
        // 120-(120-100-16)=116.
        if (health <= 0 && deathHour == 0) {
            if (System.currentTimeMillis() / 3600000L - lastFeedHour > 15) {
                deathHour = (System.currentTimeMillis() / 3600000L) - (System.currentTimeMillis() / 3600000L - lastFeedHour - 16);
            } else {
                deathHour = System.currentTimeMillis() / 3600000L;
            }
            saveGame(0);

        }

    }

    protected void keyPressed(int keyCode) {
        // Up and right set gameAction 4, left and down set 3, and fire sets 5. The raw key code is
        // kept as well, for the numeric menu keys.
        switch (getGameAction(keyCode)) {
            case UP:
                gameAction = 4;
                break;
            case LEFT:
                gameAction = 3;
                break;
            case RIGHT:
                gameAction = 4;
                break;
            case DOWN:
                gameAction = 3;
                break;
            case FIRE:
                gameAction = 5;
                break;
        }

        this.pendingKey = keyCode;

    }

    public int randomInt(int n) {
        // Returns a value from 1 to n inclusive. The unsigned shift clears the sign bit, so the
        // remainder is never negative. n must be positive or the modulo throws
        // ArithmeticException. The generator is seeded from the clock once, with the canvas.
        return (random.nextInt() >>> 1) % n + 1;
    }

    public void loadScore() {
        try {
            if (fish.menuMode == 2) { // clear saved data
                RecordStore.deleteRecordStore("pScore");
                fish.menuMode = 0;
            }

            scoreStore = RecordStore.openRecordStore("pScore", true);
            if (scoreStore.getNumRecords() < 1) {
                scoreStore.closeRecordStore();
                newGame = 1;
                justCreated = true;
                saveGame(0);
            } else {

                byte[] b = scoreStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream ois = new DataInputStream(bais);

                birthHour = ois.readLong();
                health = ois.readInt();

                lastFeedHour = ois.readLong();
                fullness = ois.readInt();

                happiness = ois.readInt();
                deathHour = ois.readLong();

                lastPlayHour = ois.readLong();
                score = ois.readInt();

                lastUpdateHour = ois.readLong();
                sickState = ois.readInt();

                temperature = ois.readInt();
                oxygen = ois.readInt();

                fish.melodyMode = ois.readInt();
                fish.scoreSent = ois.readInt();

                ois.close();
                bais.close();
            }

            scoreStore.closeRecordStore();

        } catch (Exception e) {
        }
    }

    /**
     * Mode 1 first applies the result of the fish eating, then every call writes the stats. With
     * newGame set, it first creates a fresh fish and adds its record. Otherwise it clamps health
     * and fullness to 66 and overwrites record 1.
     */
    public void saveGame(final int mode) {

        if (mode == 1) {
            // The feeding result depends on hours since the last feeding. Under 2 hours is
            // overfeeding once feedCount passes 1. 2..6 gives +1 health and 7..11 the best result.
            // For example, at exactly 7 hours with oxygen and temperature 33 and happiness 61:
            // health +10, fullness +1, score +5.
            if (nowHour - lastFeedHour < 2) {
                if (feedCount > 1) {
                    health -= 2;
                }
            } else if (nowHour - lastFeedHour >= 2 && nowHour - lastFeedHour < 7) {
                health++;
            } else if (nowHour - lastFeedHour >= 7 && nowHour - lastFeedHour < 12) {
                if (nowHour - lastFeedHour == 7) {
                    score += 2;
                }
                health += 8;
                fullness++;
                score++;
                if (oxygen > 31 && oxygen < 35 && temperature > 31 && temperature < 35 && happiness > 60) {
                    health += 2;
                    score += 2;
                }
            } else if (nowHour - lastFeedHour >= 12) {
                health += 7;
                fullness -= 2;
            }

            if (sickState == 1) {
                fullness -= 2;
            }

            // State 2 goes back to 0 on feeding, so updateStats can roll the sickness state again
            // an hour later. State 1 is left as it is and costs 2 fullness.
            if (sickState == 2) {
                sickState = 0;
            }

            feedCount++;
            lastFeedHour = nowHour;
        }

        try {
            scoreStore = RecordStore.openRecordStore("pScore", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // A new fish is born this hour with lastFeedHour 7 hours back, so its first meal lands
            // in the best feeding band, and randomInt(3) picks one of three oxygen and temperature
            // starting pairs.
            if (newGame == 1) {

                justCreated = true;
                pendingSave = 0;
                newGame = 0;
                birthHour = System.currentTimeMillis() / 3600000L;
                lastFeedHour = birthHour - 7;
                lastPlayHour = birthHour - 1;

                lastUpdateHour = birthHour;
                health = 20;
                fullness = 14;
                fatigue = 10;
                score = 0;
                fish.scoreSent = 0;

                hoursAlive = (int) ((System.currentTimeMillis() / 3600000L) - birthHour);

                tier = randomInt(3);
                if (tier == 1) {
                    oxygen = 27;
                    temperature = 29;
                } else if (tier == 2) {
                    oxygen = 38;
                    temperature = 30;
                } else {
                    oxygen = 30;
                    temperature = 38;
                }
                happiness = 48;
                sickState = 2;
                deathHour = 0;

                // The record holds 5 longs and 9 ints, 76 big-endian bytes. loadScore reads the
                // fields in this exact order, so both lists must change together.
                dos.writeLong(birthHour);
                dos.writeInt(health);
                dos.writeLong(lastFeedHour);
                dos.writeInt(fullness);
                dos.writeInt(happiness);
                dos.writeLong(deathHour);
                dos.writeLong(lastPlayHour);
                dos.writeInt(score);
                dos.writeLong(lastUpdateHour);
                dos.writeInt(sickState);
                dos.writeInt(temperature);
                dos.writeInt(oxygen);
                dos.writeInt(fish.melodyMode);
                dos.writeInt(fish.scoreSent);

                dos.close();
                byte[] recs = baos.toByteArray();
                baos.close();

                // addRecord on the empty store creates record 1, which loadScore and later saves
                // address by number.
                scoreStore.addRecord(recs, 0, recs.length);

            } else {

                if (fullness > 66) {
                    fullness = 66;
                }
                if (health > 66) {
                    health = 66;
                }

                dos.writeLong(birthHour);
                dos.writeInt(health);
                dos.writeLong(lastFeedHour);
                dos.writeInt(fullness);
                dos.writeInt(happiness);
                dos.writeLong(deathHour);
                dos.writeLong(lastPlayHour);
                dos.writeInt(score);
                dos.writeLong(lastUpdateHour);
                dos.writeInt(sickState);
                dos.writeInt(temperature);
                dos.writeInt(oxygen);
                dos.writeInt(fish.melodyMode);
                dos.writeInt(fish.scoreSent);

                dos.close();
                byte[] recs = baos.toByteArray();
                baos.close();

                scoreStore.setRecord(1, recs, 0, recs.length);
            }

            scoreStore.closeRecordStore();
        } catch (Exception e) {
            // On any failure the store is closed and the write is dropped; the values in memory
            // stay.
            try { scoreStore.closeRecordStore(); } catch (Exception e2) {}
        }

        pendingSave = 0;

    }

    private void drawBubbles(Graphics g) {
        // The left bubble rises 2 px per frame and returns to the bottom once above -20. The right
        // one rises 3 px and restarts 20 px below the screen once above -10, so they drift out of
        // step.
        if (leftBubbleY > -20) {
            leftBubbleY -= 2;
        } else {
            leftBubbleY = screenHeight;

        }
        // During a bubble burst both rise faster: 7 and 6 px per frame in total.
        if (bubbling) {
            leftBubbleY -= 5;
            rightBubbleY -= 3;
        }
        // bobOffset moves the bubbles sideways in opposite directions.
        g.drawImage(fishFrames[10], leftBubbleX + bobOffset, leftBubbleY, Graphics.TOP | Graphics.LEFT);

        if (rightBubbleY > -10) {
            rightBubbleY -= 3;
        } else {
            rightBubbleY = screenHeight + 20;
        }
        g.drawImage(fishFrames[10], rightBubbleX - bobOffset, rightBubbleY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame chosen on the previous call, then updates state for the next one. The
     * offsets and mouth flag are cleared after drawing, so they last one frame. The result is
     * always true.
     */
    private boolean updateFish(Graphics g) {
        g.drawImage(fishFrames[frameIndex], fishX + offsetX, fishY + offsetY, Graphics.TOP | Graphics.LEFT);

        // The eye overlay shows only on frames 181..200 of the idle cycle, on the left-facing
        // frame of a fish older than a day.
        if (actionTimer > 180) {
            if (frameIndex == 0 && hoursAlive > 24) {
                g.drawImage(fishFrames[8], fishX, fishY + eyeOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The mouth overlay is set by the idle code below when the fish was fed within the hour.
        if (mouthSide == 1) {
            g.drawImage(fishFrames[11], fishX, fishY + mouthOffsetY + offsetY, Graphics.TOP | Graphics.LEFT);
        } else if (mouthSide == 2) {
            g.drawImage(fishFrames[12], fishX + fishFrames[0].getWidth(), fishY + mouthOffsetY + offsetY, Graphics.TOP | Graphics.RIGHT);
        }

        offsetX = 0;
        offsetY = 0;
        mouthSide = 0;
        if (pendingAction > 0) {
            // Turning logic
            if (pendingAction == 5) {
                if (direction == 1) {
                    frameIndex = 3;
                    pendingAction = 0;
                } else if (direction == 2) {
                    frameIndex = 4;
                    pendingAction = 0;
                } else {
                    frameIndex = 2;
                    pendingAction = 0;
                }
            } else if (direction == 1) {
                // A turn from turnCount 1 shows frames 3, 2 and 4 (turn, front, turn), shifted 15
                // px, then flips direction at count 4. Tricks start at turnCount 2 for a shorter
                // turn.
                turnCount++;
                if (turnCount == 2) {
                    frameIndex = 3;
                    offsetX = 15;
                } else if (turnCount == 3) {
                    frameIndex = 2;
                    offsetX = 15;
                } else {
                    frameIndex = 4;
                    offsetX = 15;
                }

                if (turnCount >= 4) {
                    direction = 2;
                    pendingAction = 0;
                }
            } else if (direction == 2) {
                turnCount++;
                if (turnCount == 2) {
                    frameIndex = 4;
                    offsetX = 15;
                } else if (turnCount == 3) {
                    frameIndex = 2;
                    offsetX = 15;
                } else {
                    frameIndex = 3;
                    offsetX = 15;
                }

                if (turnCount >= 4) {
                    direction = 1;
                    pendingAction = 0;
                }
            } else if (direction == 3) {
            }
        } else {
            switch (actionType) {
                // Starts a full turn on the next frame.
                case 2:
                    if (direction == 1) {
                        pendingAction = 1;
                        turnCount = 1;
                    } else {
                        pendingAction = 2;
                        turnCount = 1;
                    }
                    actionType = 0;
                    return true;
                // Vertical dive: with movingDown set it rises 3 px (2 for action 10), otherwise it
                // sinks 4 px (8 for 10). It reverses at the bottom and at waterLine, and ends
                // after 2*screenHeight frames with a short turn.
                case 3:
                case 10:
                    actionTimer++;
                    if (movingDown) {
                        fishY -= 3;
                        if (actionType == 10) {
                            fishY += 1;
                        }
                    } else {
                        fishY += 4;
                        if (actionType == 10) {
                            fishY += 4;
                        }
                    }
                    if (fishY + frameHeight > screenHeight) {
                        movingDown = true;
                    } else {
                        if (fishY < waterLine) {

                            movingDown = false;
                        }
                    }
                    if (wobble == 1) {
                        frameIndex = 7;
                    } else {
                        frameIndex = 2;
                    }
                    if (actionTimer > screenHeight * 2) {
                        direction = 1;
                        pendingAction = 2;
                        turnCount = 2;
                        actionType = 0;
                    }
                    return true;
                // Cases 7, 12 and 4 fall through into each other. The actionType guards let only
                // the trick's own body run, and the break leads into the idle code below, which
                // advances actionTimer and keeps the normal swim.
                case 7:
                    if (direction == 1) {
                        fishX -= 1;
                    } else if (direction == 2) {
                        fishX += 1;
                    }
                    // Case 7 drifts 1 px extra and ends at actionTimer 150 exactly, which the idle
                    // counter reaches within its 200-frame cycle.
                    if (actionTimer == 150) {
                        actionType = 0;
                    }
                case 12:
                    if (actionType == 12) {
                        offsetY = -bobOffset;
                        if (actionTimer >= 100) {
                            actionType = 0;
                        }
                    }
                case 4:
                    if (actionType == 4) {
                        if (direction == 1) {
                            fishX -= 3;
                        } else {
                            fishX += 3;
                        }
                        // The idle code resets actionTimer only after it passes 200, so this test
                        // sees 200 and the dash ends there.
                        if (actionTimer >= 200) {
                            actionType = 0;
                        }
                    }
                    break;
                // Front-facing hover, alternating frames 2 and 7 with the sway. Action 11 also
                // bobs diagonally, and both end after screenHeight frames.
                case 5:
                case 11:
                    actionTimer++;
                    if (actionType == 11) {
                        offsetX = bobOffset;
                        offsetY = bobOffset;
                    }
                    if (wobble == 1) {
                        frameIndex = 7;
                    } else {
                        frameIndex = 2;
                    }
                    if (actionTimer > screenHeight) {
                        direction = 1;
                        pendingAction = 2;
                        turnCount = 2;
                        actionType = 0;
                    }
                    return true;
                // Switches between the two swim frames on each 4-frame animFrame cycle after frame
                // 10 (0 and 5 facing left, 1 and 6 facing right), and ends after 54 frames.
                case 6:
                    actionTimer++;
                    animFrame++;
                    if (animFrame == 2 && actionTimer > 10) {
                        if (frameIndex == 0) {
                            frameIndex = 5;
                        } else if (frameIndex == 5) {
                            frameIndex = 0;
                        }

                        if (frameIndex == 1) {
                            frameIndex = 6;
                        } else if (frameIndex == 6) {
                            frameIndex = 1;
                        }
                    }
                    if (animFrame == 4) {
                        animFrame = 0;
                    }
                    if (actionTimer > 54) {
                        actionType = 0;
                    }
                    return true;
                // Horizontal dash at 3 px per frame that bounces off both edges. Action 16 also
                // bobs. It ends after 2*screenHeight frames.
                case 8:
                case 16:
                    actionTimer++;
                    if (direction == 1) {
                        fishX -= 3;
                    } else {
                        fishX += 3;
                    }
                    if (actionType == 16) {
                        offsetY = bobOffset;
                    }
                    if (fishX < frameWidth / 3) {
                        direction = 2;
                    }
                    if ((fishX + frameWidth) > screenWidth) {
                        direction = 1;
                    }
                    if (wobble == 1) {
                        frameIndex = 7;
                    } else {
                        frameIndex = 2;
                    }
                    if (actionTimer > screenHeight * 2) {
                        direction = 1;
                        pendingAction = 2;
                        turnCount = 2;
                        actionType = 0;
                    }
                    return true;
                // Zigzag: 2 px sideways with the sway phase while moving vertically. It ends when
                // the fish passes the bottom edge.
                case 9:
                    if (movingDown) {
                        fishY -= 3;
                    } else {
                        fishY += 4;
                    }
                    if (fishY + frameHeight * 3 < waterLine) {
                        movingDown = false;
                    }
                    if (wobble == 1) {
                        frameIndex = 7;
                        fishX += 2;
                    } else {
                        frameIndex = 2;
                        fishX -= 2;
                    }
                    if (fishY + frameHeight > screenHeight) {
                        direction = 1;
                        pendingAction = 2;
                        turnCount = 2;
                        actionType = 0;
                    }
                    return true;
                // Sulk: faces front, shows frame 9 below the fish after 15 frames, and after 30
                // turns to a random direction (randomInt(2) gives 1 or 2).
                case 14:
                    actionTimer++;
                    frameIndex = 2;
                    if (actionTimer > 15) {
                        g.drawImage(fishFrames[9], fishX + offsetX, fishY + fishFrames[2].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if (actionTimer > 30) {
                        direction = randomInt(2);
                        pendingAction = 2;
                        turnCount = 2;
                        actionType = 0;
                        actionTimer = 0;
                    }
                    return true;
                // Alternates the front and turn frames with the sway for 120 frames.
                case 15:
                    actionTimer++;
                    if (wobble == 1) {
                        frameIndex = 2;
                    } else {
                        frameIndex = 4;
                    }
                    if (actionTimer > 120) {
                        direction = 1;
                        pendingAction = 2;
                        turnCount = 2;
                        actionType = 0;
                    }
                    return true;
                // Swims off-screen and re-enters from the other side. For example, with frameWidth
                // 30, passing x=-60 moves it to screenWidth+50, and the trick ends on the wrap.
                case 17:
                    if (direction == 1) {
                        fishX -= 3;
                    } else {
                        fishX += 3;
                    }
                    if (fishX < -frameWidth * 2) {
                        fishX = screenWidth + 50;
                        actionType = 0;
                    } else if (fishX > screenWidth + frameWidth * 2) {
                        fishX = -frameWidth;
                        actionType = 0;
                    }
                    return true;
                default:
                    break;
            }

            // Idle swimming. After more than 6 hours without food the fish sinks 1 px per frame,
            // unless food is falling and still above the bottom.
            actionTimer++;
            if (fishY < screenHeight - frameHeight) {
                if (!itemThrown || itemY == screenHeight) {
                    if (nowHour - lastFeedHour > 6) {
                        fishY++;
                    }
                }
            }

            // In the second half of the 200-frame cycle the fish drifts 1 px per frame between
            // waterLine and the bottom; then the cycle restarts.
            if (actionTimer > 100) {
                if (movingDown) {
                    fishY--;
                } else {
                    fishY++;
                }
                if (fishY + frameHeight > screenHeight) {
                    movingDown = true;
                } else {
                    if (fishY < waterLine) {
                        movingDown = false;
                    }
                }
                if (actionTimer > 200) {
                    actionTimer = 0;
                }
            }

            if (direction == 1) {
                // An 8-frame stroke: frame 0 (or 1) for animFrame 0..4, then frame 5 (or 6) for
                // 5..7. Each frame moves the fish 1 px.
                if (animFrame <= 4) {
                    frameIndex = 0;
                    animFrame++;
                    if (nowHour - lastFeedHour < 1 && animFrame > 1) {
                        mouthSide = 1;
                    }
                } else {
                    frameIndex = 5;
                    animFrame++;
                    if (animFrame >= 8) {
                        animFrame = 0;
                    }
                }
                fishX--;
                if (fishX < 0) {
                    // Past the edge the fish keeps swimming until randomInt(7) returns 3, about
                    // one frame in seven, and starts a turn.
                    if (randomInt(7) == 3) {
                        pendingAction = 1;
                        turnCount = 1;
                    }
                }
            } else if (direction == 2) {
                if (animFrame <= 4) {
                    frameIndex = 1;
                    animFrame++;
                    if (nowHour - lastFeedHour < 1 && animFrame > 2) {
                        mouthSide = 2;
                    }
                } else {
                    frameIndex = 6;
                    animFrame++;
                    if (animFrame >= 8) {
                        animFrame = 0;
                    }
                }
                fishX++;
                if (fishX + frameWidth > screenWidth) {
                    if (randomInt(7) == 3) {
                        pendingAction = 2;
                        turnCount = 1;
                    }
                }
            }

            if (actionTimer == 50 && hoursAlive > 24) {
                // For example, 60 hours gives tier 5, so a draw of 2, 3 or 5 starts a trick and 1
                // or 4 does nothing. Above 10 the cap sets tier to 9.
                tier = hoursAlive / 12;
                if (tier > 10) {
                    tier = 9;
                }

                // Draws 1..tier. Since hoursAlive is over 24 here, tier is at least 2. Only the
                // values 2, 3, 5 and 9 start an idle trick, so a young fish with tier 2 can only
                // start trick 7.
                switch (randomInt(tier)) {
                    case 2:
                        actionType = 7;
                        break;
                    case 3:
                        actionType = 2;
                        break;
                    case 5:
                        actionType = 12;
                        break;
                    case 9:
                        score++;
                        actionType = 6;
                        actionTimer = 0;
                        animFrame = 0;
                        break;
                }
            }

        }
        return true;
    }

    private void drawItems(Graphics g) {
        if (heating) {
            effectTimer++;
            // Heating shows the heater icon after 5 frames. heatSteps counts 10-frame steps and
            // ends the cycle after 11 of them.
            if (effectTimer > 5) {
                g.drawImage(termImage, 3, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (effectTimer > 10) {
                effectTimer = 0;
                heatSteps++;
            }
            // When the cycle ends temperature rises once more, so each heat use adds 2 degrees in
            // total.
            if (heatSteps > 10) {
                heating = false;
                heatSteps = 0;
                temperature++;
            }
        } else {
            if (bubbling) {
                if (!heating) {
                    effectTimer++;
                }
                // The bubble burst lasts 200 frames. effectTimer is shared with heating, and each
                // action resets it when it starts.
                if (effectTimer >= 200) {
                    bubbling = false;
                    // Like heating, the end of the burst adds the second unit, so each aerate use
                    // adds 2 oxygen.
                    oxygen++;
                }
            }
        }

        if (itemActive) {
            // Food sinks 1 px per frame and stops at the bottom edge, where it stays until caught
            // or cleared by key 7.
            if (itemY < screenHeight) {
                itemY++;
            }
            // The fish eats only with its leading 15 px: the left end when facing left, the right
            // end when facing right, and only while the food is level with the frame. saveGame(1)
            // then applies the feeding result.
            if (itemThrown && direction == 1 && itemX >= fishX && itemX < fishX + 15 && itemY >= fishY && itemY <= fishY + frameHeight) {
                itemThrown = false;
                itemY = 0;
                itemActive = false;
                saveGame(1);
            }
            if (itemThrown && direction == 2 && itemX <= fishX + frameWidth && itemX >= (fishX + frameWidth - 15) && itemY >= fishY && itemY <= fishY + frameHeight) {
                itemThrown = false;
                itemActive = false;
                saveGame(1);
            }

            if (itemThrown) {
                // Anchored at its bottom centre, so the item appears from above the screen while
                // itemY is small.
                g.drawImage(foodImage, itemX, itemY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        // This overlay marks sickState 1; key 7 removes it.
        if (sickState == 1) {
            g.drawImage(gowImage, screenWidth / 4, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Lower happiness lowers waterLine and darkens a band across the top. For example, with
     * screenHeight 128 and happiness 30, waterLine is 42 and the band is 38..46 px tall as
     * bobOffset sways.
     */
    private void drawWater(Graphics g) {
        if (happiness < 20) {
            g.setColor(0, 0, 0);
            waterLine = screenHeight / 2;
            g.fillRect(0, 0, screenWidth, waterLine + bobOffset);
        } else if (happiness < 35) {
            g.setColor(0, 0, 0);
            waterLine = screenHeight / 3;
            g.fillRect(0, 0, screenWidth, waterLine + bobOffset);
        } else if (happiness < 50) {
            g.setColor(0, 0, 0);
            waterLine = screenHeight / 5;
            g.fillRect(0, 0, screenWidth, waterLine + bobOffset);
        } else {
            // At happiness 50 or more the whole height is open and no band is drawn.
            waterLine = 0;
        }
    }
}
