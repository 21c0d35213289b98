/*
 * Runs the race screen around the road renderer held by the midlet. It covers a step-per-frame
 * loading sequence, the in-race HUD (countdown, timer, section bar and speed gauge), roadside
 * particles, a pause menu with question screens, and end-of-level score and unlock bookkeeping.
 * The int field state selects the mode: enterScene sets 5, and paint then calls drawLoading each
 * frame until loading turns false. From there confirmSelection moves to 6 for play, saveAndStart
 * pauses into 1, and drawHud switches to 10 for the results. Keys arrive through onKeyPressed,
 * which folds action codes into keypad codes for the menu helpers, while applyKeyPress and
 * applyKeyEffect set the car's steer, throttle and brake flags. The race time, countdown,
 * scrollOffset and showBackground are static and shared; RecordStorage keeps best times,
 * completions and unlocks between runs.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    /**
     * Owner of the car state (game), the menu reference and the exit, start and restart actions
     * this scene calls.
     */
    private final PMIDlet midlet;

    /**
     * Race time last copied from the engine clock by drawHud; checkScores adds the three up into
     * milliseconds.
     */
    public static int minutes;
    public static int seconds;
    public static int millis;
    /**
     * Clock totalSeconds at the last countdown decrement, so drawHud subtracts only the seconds
     * that passed since then.
     */
    public static int lastStat;
    /**
     * Seconds left: 3 during the start count, raised by updateCountdown at each section and
     * lowered by drawHud as clock seconds pass.
     */
    public static int countdown;
    /**
     * Follows showBackground when play pauses or resumes; saveAndStart also forces it true.
     */
    public static boolean sceneActive = false;
    /**
     * 51 plus the road renderer's current frame, recomputed by each paint; particle positions are
     * stored in these units and drawn relative to it.
     */
    public static int scrollOffset = 0;
    // progress bar advance per tick, in 1/1024 pixel
    private int barStep = 0;
    /**
     * Last lap value of the car seen by drawHud; a change adds barStep to barProgress.
     */
    private int lastProgress = 0;
    /**
     * Section bar fill in 1/1024 pixel; drawHud draws barProgress >> 10 pixels and updateCountdown
     * empties it at each section.
     */
    private int barProgress = 0;
    /**
     * Car state stored by saveAndStart at pause and put back by the resume item in
     * confirmSelection.
     */
    public int savedGear;
    public int savedSpeed;
    public boolean savedThrottle;
    public boolean savedBraking;
    /**
     * Cleared when the result screen opens, which stops paint from calling drawHud.
     */
    private boolean hudVisible = true;
    /**
     * Frames left for the section message: set to 30 by updateCountdown and counted down in
     * drawHud. A new section can start only once it is back at 0.
     */
    private int messageTimer = 0;
    /**
     * Start sequence counter: counts down from 25 to -1 before the 3-2-1 count, then is doubled
     * further negative to slide the start graphic apart.
     */
    private int introTimer = 0;
    /**
     * While false the throttle key works; drawHud sets it true once the countdown runs out after
     * the start.
     */
    public boolean sceneReady = true;
    /**
     * finished and levelComplete are set when updateCountdown runs out of sections; levelComplete
     * picks the result text and lets checkScores save.
     */
    public boolean finished = false;
    public boolean started = false;
    public boolean levelComplete = false;
    public boolean carUnlocked = false;
    public boolean postcardUnlocked = false;
    public boolean newRecord = false;
    /**
     * Seven entries, one per marc frame, passed with marcFrameY into the HUD animation.
     */
    private final int[] marcFrameX = {
        29, 20, 25, 23, 24, 2, 49
    };
    private final int[] marcFrameY = {
        7, 7, 10, 7, 7, 2, 4
    };
    /**
     * HUD graphics: frame 0 above the time, 1 above the countdown, 2 and 3 next to the speed and
     * gear, 4 before the section number, and 6 for the gauge drawn through a clip.
     */
    private final ClipAnimation marc = new ClipAnimation("marc", 7, 2, 20, 7, marcFrameX, marcFrameY, false);
    private Image background;
    private int backgroundWidth;
    private int backgroundHeight;
    /**
     * Particle animations indexed by particle type 0 to 2, built by initSprites.
     */
    public ClipAnimation[] sprites;
    // [side][field][slot]: frame counter, position, height offset, sprite type, vertical speed
    public int[][][] particles = new int[2][5][10];
    /**
     * Indexed [side][slot]: side 0 holds particles spawned with side true, side 1 the others, ten
     * slots each.
     */
    public boolean[][] particleActive = new boolean[2][10];
    public boolean[][] particleFlip = new boolean[2][10];
    /**
     * Label of each pause menu item, filled by enterScene and partly refreshed by drawMenu.
     */
    private byte[][] menuLabels;
    public int menuIndex = 0;
    /**
     * Number of pause menu items; menuLabels and menuEnabled are sized from it.
     */
    private int menuCount = 5;
    private boolean[] menuEnabled;
    /**
     * Step the next drawLoading call runs; it also sets the loading bar width.
     */
    public static int loadStep = 0;
    /**
     * Level index used into the nine-entry completion and best-time records, so it must stay below
     * 9.
     */
    public static int level = 0;
    public static int chosenPostcard = 0;
    public static int chosenCar = 0;
    /**
     * Index into speedScales for the HUD speed read-out.
     */
    public static int speedIndex = 0;
    public static final int[] indexOrder = {
        4, 3, 2, 1, 0
    };
    public static final int[] speedScales = {
        320, 325, 285, 275, 250
    };
    public static final int[] altScales = {
        512, 485, 325, 400, 370
    };
    public static boolean showBackground = true;
    /**
     * Screen mode: 1 pause menu, 4 asks before exit, 7 before startGame, 12 before restartLevel, 5
     * loading, 6 play, 10 results. The key handlers also accept 2, 9 and 11.
     */
    public int state = 1;
    /**
     * True while drawLoading still has steps to run; state 5 cannot be confirmed until it is
     * false.
     */
    public boolean loading = true;
    /**
     * Set by enterScene and cleared by checkScores, so the scores are checked once per scene
     * entry.
     */
    private boolean showingScore;

    /**
     * Loads the backdrop that drawMenu tiles, leaving it null if the resource cannot be read;
     * enterScene reads its size, so it needs the image.
     */
    public GameScene(PMIDlet midlet) {
        this.midlet = midlet;
        loadStep = 0;
        try {
            this.background = Image.createImage("/evol/png/trama.png");
        } catch (IOException e) {
            this.background = null;
        }
        // If level is still 3 when the scene is entered, initSprites picks sprites p2 and p4.
        level = 3;
    }

    /**
     * Puts the race clock and start sequence back to their start: 3 seconds on the countdown, 25
     * intro frames, an empty bar and no section message.
     */
    private final void resetGame() {
        minutes = 0;
        seconds = 0;
        millis = 0;
        lastStat = 0;
        countdown = 3;
        PMIDlet.engine.clock.resetTimer(0, 0);
        PMIDlet.engine.clock.timingEnabled = true;
        scrollOffset = 0;
        messageTimer = 0;
        introTimer = 25;
        started = false;
        sceneReady = true;
        hudVisible = true;
        lastProgress = 0;
        barProgress = 0;
    }

    /**
     * Prepares a fresh scene before the first paint: clears result flags, builds the menu, resets
     * the race and the particles, and sets state 5 so the next paints run the loading steps.
     */
    public final void enterScene() {
        this.loading = true;
        loadStep = 0;
        this.showingScore = true;
        this.finished = false;
        this.levelComplete = false;
        this.newRecord = false;
        this.carUnlocked = false;
        this.postcardUnlocked = false;
        // Item order: 0 resumes, 1 and 4 open states 7 and 4, and 2 and 3 show the on or off text
        // of flags 0 and 1.
        this.menuLabels = new byte[menuCount][];
        this.menuLabels[0] = PMIDlet.texts.pages[2];
        this.menuLabels[2] = PMIDlet.texts.pages[(PMIDlet.flags[0] ? 5 : 10)];
        this.menuLabels[3] = PMIDlet.texts.pages[(PMIDlet.flags[1] ? 6 : 11)];
        this.menuLabels[1] = PMIDlet.texts.pages[19];
        this.menuLabels[4] = PMIDlet.texts.pages[8];
        this.menuEnabled = new boolean[menuCount];
        for (byte i = 0; i < menuCount; i++) {
            this.menuEnabled[i] = true;
        }
        // Items 2 and 3 start disabled, so the cycling loops in selectNext and selectPrevious go
        // 0, 1, 4, 0 and back.
        this.menuEnabled[2] = false;
        this.menuEnabled[3] = false;
        // Cached for the tiling loops in drawMenu.
        this.backgroundWidth = this.background.getWidth();
        this.backgroundHeight = this.background.getHeight();
        this.state = 5;
        GameScreen2.animating = true;
        resetGame();
        // Runs after resetGame, so the current level chooses the particle set.
        initSprites();
    }

    /**
     * Picks the particle sprite set for the current level and clears all particle slots.
     * sprites[0] always uses p0x/p0y and sprites[2] is p6 with p1x/p1y; only the names and, for
     * sprites[1], the coordinate table change with the level.
     */
    private void initSprites() {
        int[] p0x = {
            15, 17, 16, 14, 15
        };
        int[] p0y = {
            8, 12, 16, 16, 15
        };
        int[] p1x = {
            6, 8, 14
        };
        int[] p1y = {
            24, 23, 8
        };
        int[] p2x = {
            14, 14, 16, 15
        };
        int[] p2y = {
            7, 8, 7, 7
        };
        int[] p3x = {
            20, 21, 23, 20
        };
        int[] p3y = {
            12, 13, 15, 12
        };
        int[] p4x = {
            15, 16, 14, 15
        };
        int[] p4y = {
            8, 9, 9, 9
        };
        int[] p5x = {
            22, 18, 24, 21
        };
        int[] p5y = {
            13, 12, 15, 16
        };
        this.sprites = new ClipAnimation[3];
        String sprite1Name = "p0";
        String sprite2Name = "p1";
        // Levels 3, 4 and 8 switch to p2 and p3; then levels 3 and 5 replace the second with p4,
        // and level 0 with p5. Example: level 3 ends with p2 and p4 on p4x/p4y, level 5 with p0
        // and p4, and levels 1, 2, 6 and 7 keep p0 and p1 with the first p2x/p2y table.
        if (level == 3 || level == 4 || level == 8) {
            sprite1Name = "p2";
            sprite2Name = "p3";
            p2x = p3x;
            p2y = p3y;
        }
        if (level == 3 || level == 5) {
            sprite2Name = "p4";
            p2x = p4x;
            p2y = p4y;
        } else if (level == 0) {
            sprite2Name = "p5";
            p2x = p5x;
            p2y = p5y;
        }
        this.sprites[0] = new ClipAnimation(sprite1Name, 5, 5, 15, 15, p0x, p0y, true);
        this.sprites[1] = new ClipAnimation(sprite2Name, 4, 4, 15, 15, p2x, p2y, true);
        this.sprites[2] = new ClipAnimation("p6", 3, 3, 15, 15, p1x, p1y, true);
        // Fresh arrays drop every particle of the previous scene; particleFlip is kept and cleared
        // by the loop.
        this.particleActive = new boolean[2][10];
        this.particles = new int[2][5][10];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 2; j++) {
                this.particleActive[j][i] = false;
                this.particleActive[j][i] = false;
                this.particleFlip[j][i] = false;
                this.particleFlip[j][i] = false;
            }
            for (int k = 0; k < 5; k++) {
                this.particles[0][k][i] = 0;
                this.particles[1][k][i] = 0;
            }
        }
    }

    /**
     * Places a particle of the given type (0 to 2, an index into sprites) in the first free slot
     * of one side, and only while the car moves; if all ten slots on that side are busy, nothing
     * spawns.
     */
    public final void spawnParticle(boolean side, int type) {
        if (this.midlet.game.speed > 0) {
            int base = 21;
            if (type == 0) {
                base = 25;
            }
            int direction = side ? base : -base;
            // 73 percent of the base with integer division toward zero: type 0 gets 18 or -18,
            // other types 15 or -15. drawParticles then shows it at 64 - offset, e.g. x 46 for
            // type 0 on side true while scrollOffset is unchanged.
            int offset = (73 * direction) / 100;
            int side2 = side ? 0 : 1;
            // Type 2 particles spawn even while toggleC is set; the other types spawn only while
            // it is off.
            if (!GameScreen2.toggleC || type == 2) {
                for (int i = 0; i < 10; i++) {
                    if (!this.particleActive[side2][i]) {
                        // A random non-negative value mod 100 below 50 gives about even odds of a
                        // mirrored sprite.
                        boolean flip = (PMIDlet.random.nextInt() >>> 1) % 100 < 50;
                        this.particleActive[side2][i] = true;
                        this.particleFlip[side2][i] = flip;
                        // The counter starts at 0; height -2 and vertical speed -7 are defaults
                        // that types 0 and 2 then replace.
                        this.particles[side2][0][i] = 0;
                        this.particles[side2][1][i] = scrollOffset + offset;
                        this.particles[side2][2][i] = -2;
                        this.particles[side2][3][i] = type;
                        this.particles[side2][4][i] = -7;
                        // Type 0 starts at height 0 with no speed, type 2 at -14 with speed -3,
                        // and type 1 keeps -2 and -7. Each branch returns, so only one slot is
                        // filled.
                        if (type == 0) {
                            this.particles[side2][2][i] = 0;
                            this.particles[side2][4][i] = 0;
                            return;
                        } else if (type == 2) {
                            int[] iArr = this.particles[side2][2];
                            iArr[i] = iArr[i] - 12;
                            this.particles[side2][4][i] = -3;
                            return;
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every active particle and, while showBackground is false, advances it one tick. Each
     * sprite frame lasts three ticks (counter / 3), and a particle is freed once its counter
     * reaches frameCount * 3. Side 0 uses direction 1 and side 1 uses -1, which mirrors the
     * sideways drift.
     */
    public final void drawParticles(Graphics g, int y) {
        for (int i = 9; i > -1; i--) {
            for (int j = 0; j < 2; j++) {
                int direction = 1;
                if (j != 0) {
                    direction = -1;
                }
                boolean flip = this.particleFlip[j][i];
                if (this.particleActive[j][i]) {
                    int type = this.particles[j][3][i];
                    int anchor = 18;
                    if (type == 2) {
                        anchor = 17;
                    }
                    // x is 64 plus the gap between the current scrollOffset and the stored
                    // position, so particles slide as the road scrolls; the vertical place is y
                    // plus the height offset.
                    this.sprites[type].drawAligned(g, this.particles[j][0][i] / 3, 64 + (scrollOffset - this.particles[j][1][i]), y + this.particles[j][2][i], flip ? 0 : 1, (byte) anchor);
                    // While paused nothing moves or expires, but particles are still drawn.
                    if (!showBackground) {
                        if (this.particles[j][0][i] < this.sprites[type].frameCount * 3) {
                            this.particles[j][0][i] = this.particles[j][0][i] + 1;
                            switch (type) {
                                case 0:
                                    int[] iArr = this.particles[j][1];
                                    // r % 7 - 4 lies in -4..2, so the position changes by between
                                    // -2 and 4 times direction each tick.
                                    iArr[i] = iArr[i] - (direction * (((PMIDlet.random.nextInt() >>> 1) % 7) - 4));
                                    int[] iArr2 = this.particles[j][4];
                                    // A type 0 particle's vertical speed is reset each tick from
                                    // speed / 44 + 3, minus a random 2..6, so faster play lifts
                                    // it further.
                                    iArr2[i] = (this.midlet.game.speed / 44) + 3;
                                    // Example: speed 220 gives 220 / 44 + 3 = 8, minus 2..6, so 2
                                    // to 6 per tick.
                                    iArr2[i] = iArr2[i] - (((PMIDlet.random.nextInt() >>> 1) % 5) + 2);
                                    break;
                                case 1:
                                    int[] iArr3 = this.particles[j][1];
                                    // Type 1 drifts 0, 2 or 4 times direction, and its vertical
                                    // speed grows by 1 per tick. Starting from -7, the height
                                    // falls for six ticks, holds on the seventh and then rises.
                                    iArr3[i] = iArr3[i] + ((direction << 1) * ((PMIDlet.random.nextInt() >>> 1) % 3));
                                    int[] iArr4 = this.particles[j][4];
                                    iArr4[i] = iArr4[i] + 1;
                                    break;
                            }
                            // Type 2 has no case, so it keeps its fixed speed of -3 per tick.
                            this.particles[j][2][i] = this.particles[j][2][i] + this.particles[j][4][i];
                        } else {
                            this.particleActive[j][i] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the next key (54, also the -7 soft key). In the menu it moves to the next enabled
     * item, wrapping from 4 to 0; in question screens it acts: 4 exits, 7 and 11 start the game,
     * 12 restarts the level, 9 goes to confirmSelection. The loop needs at least one enabled item
     * to stop.
     */
    private final void selectNext() {
        switch (this.state) {
            case 1:
                do {
                    this.menuIndex++;
                    if (this.menuIndex == menuCount) {
                        this.menuIndex = 0;
                    }
                } while (!this.menuEnabled[this.menuIndex]);
                return;
            case 4:
                this.midlet.exit();
                return;
            case 7:
                this.midlet.startGame();
                return;
            case 9:
                confirmSelection();
                return;
            case 11:
                this.midlet.startGame();
                return;
            case 12:
                this.midlet.restartLevel();
                return;
            default:
                return;
        }
    }

    /**
     * Handles the previous key (52, also the -6 soft key). It moves back through enabled items,
     * wrapping from 0 to 4, or leaves screens 4, 7 and 12 back to the menu.
     */
    private final void selectPrevious() {
        switch (this.state) {
            case 1:
                do {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = menuCount - 1;
                    }
                } while (!this.menuEnabled[this.menuIndex]);
                return;
            case 4:
                this.state = 1;
                return;
            case 7:
                this.state = 1;
                return;
            case 12:
                this.state = 1;
                return;
            default:
                return;
        }
    }

    /**
     * Handles the confirm key (53) for the menu, the loading screen and screens 2 and 10.
     */
    private void confirmSelection() {
        switch (this.state) {
            case 1:
                switch (this.menuIndex) {
                    case 0:
                        // Resume: puts back the car state saved by saveAndStart, restarts the
                        // clock, hides the backdrop so particles move again, and clears the stored
                        // play key.
                        this.state = 6;
                        PMIDlet.engine.clock.timingEnabled = true;
                        showBackground = false;
                        sceneActive = showBackground;
                        this.midlet.game.gear = this.savedGear;
                        this.midlet.game.speed = this.savedSpeed;
                        this.midlet.game.throttle = this.savedThrottle;
                        this.midlet.game.braking = this.savedBraking;
                        GameScreen2.selected = 0;
                        return;
                    case 1:
                        this.state = 7;
                        return;
                    case 2:
                        // Flips the option and stores the whole flag array in record 1; drawMenu
                        // shows the new label on the next paint.
                        PMIDlet.flags[0] = !PMIDlet.flags[0];
                        RecordStorage.writeBooleans((byte) 1, PMIDlet.flags);
                        return;
                    case 3:
                        PMIDlet.flags[1] = !PMIDlet.flags[1];
                        RecordStorage.writeBooleans((byte) 1, PMIDlet.flags);
                        return;
                    case 4:
                        this.state = 4;
                        return;
                    default:
                        return;
                }
            case 2:
                this.midlet.startGame();
                return;
            case 5:
                // The loading screen accepts confirm only after drawLoading has run its last step.
                if (!this.loading) {
                    this.state = 6;
                    showBackground = false;
                    this.midlet.game.variantNo = true;
                    return;
                }
                return;
            case 10:
                this.midlet.startGame();
                return;
            default:
                return;
        }
    }

    /**
     * Turns a time in milliseconds into display bytes: two-digit minutes and seconds and
     * three-digit milliseconds joined by the dot bytes, with the minus bytes in front for a
     * negative value and a fixed array for 0. Example: 83456 gives 1, 23 and 456. The locals
     * minutes, seconds and millis shadow the static race fields, which stay untouched.
     */
    public static final byte[] formatTime(int value) {
        byte[] dot = {
            46
        };
        byte[] minus = {
            51
        };
        byte[] zero = {
            51, 100, 51, 100, 51, 100, 51
        };
        byte[] result = null;
        boolean isNegative = false;
        if (value != 0) {
            if (value < 0) {
                value = Math.abs(value);
                isNegative = true;
            }
            int minutes = value / 60000;
            int seconds = (value % 60000) / 1000;
            int millis = value % 1000;
            byte[] minText = GameScreen2.formatNumber(minutes, 2);
            byte[] secText = GameScreen2.formatNumber(seconds, 2);
            byte[] milText = GameScreen2.formatNumber(millis, 3);
            result = GameScreen2.concat(minText, dot, false);
            result = GameScreen2.concat(result, secText, false);
            result = GameScreen2.concat(result, dot, false);
            result = GameScreen2.concat(result, milText, false);
            if (isNegative) {
                result = GameScreen2.concat(minus, result, false);
            }
        } else {
            result = zero;
        }
        return result;
    }

    /**
     * Updates the records for the current level when the result screen shows: record 4 for
     * completions, 5 for best times, 3 for postcard locks and 2 for car locks. drawMenu draws the
     * reward texts before calling this, so its flags show from the next frame.
     */
    private final void checkScores() {
        int currentTime;
        this.showingScore = false;
        this.newRecord = false;
        this.carUnlocked = false;
        this.postcardUnlocked = false;
        if (this.levelComplete) {
            boolean[] completed = RecordStorage.readBooleans(4, 9);
            int[] bestScores = RecordStorage.readInts(5, 9);
            // Run time in milliseconds, e.g. 1:05.200 gives 65200. It is stored when faster than
            // the saved best or when the level was never completed, so a first finish always sets
            // the record.
            if ((currentTime = (minutes * 60 * 1000) + (seconds * 1000) + millis) < bestScores[level] || !completed[level]) {
                this.newRecord = true;
                bestScores[level] = currentTime;
                RecordStorage.writeInts((byte) 5, bestScores);
            }
            boolean[] lockedPostcards = RecordStorage.readBooleans(3, 9);
            boolean[] lockedCars = RecordStorage.readBooleans(2, 5);
            // Unlock rewards are only handed out the first time a level is completed, keyed on how
            // many levels have been done in total. Unlocking clears a lock flag.
            if (!completed[level]) {
                completed[level] = true;
                RecordStorage.writeBooleans((byte) 4, completed);
                int completedCount = 0;
                // Counts completions including this one: a second finished level unlocks car 2, a
                // third postcards 3 and 4, a fifth postcards 5 to 7, a sixth car 3, and an eighth
                // car 4 and postcard 8 if car 4 is still locked.
                for (int i = 0; i < completed.length; i++) {
                    if (completed[i]) {
                        completedCount++;
                    }
                }
                // The car branches set carUnlocked only if that car was still locked; the postcard
                // branches set postcardUnlocked either way.
                if (completedCount == 2) {
                    if (lockedCars[2]) {
                        lockedCars[2] = false;
                        this.carUnlocked = true;
                    }
                } else if (completedCount == 3) {
                    lockedPostcards[3] = false;
                    lockedPostcards[4] = false;
                    this.postcardUnlocked = true;
                } else if (completedCount == 4) {
                } else if (completedCount == 5) {
                    lockedPostcards[5] = false;
                    lockedPostcards[6] = false;
                    lockedPostcards[7] = false;
                    this.postcardUnlocked = true;
                } else if (completedCount == 6) {
                    if (lockedCars[3]) {
                        lockedCars[3] = false;
                        this.carUnlocked = true;
                    }
                } else if (completedCount == 8 && lockedCars[4]) {
                    lockedCars[4] = false;
                    this.carUnlocked = true;
                    lockedPostcards[8] = false;
                    this.postcardUnlocked = true;
                }
                // Both lock records are written back only on a first completion.
                RecordStorage.writeBooleans((byte) 3, lockedPostcards);
                RecordStorage.writeBooleans((byte) 2, lockedCars);
            }
        }
    }

    /**
     * Entry point for a pressed key. In play (state 6) the soft keys pause through saveAndStart
     * and every other key is stored in GameScreen2.selected. In the listed menu states 54, 52 and
     * 53 go to selectNext, selectPrevious and confirmSelection, while 50 and 56 are ignored; other
     * states drop the key.
     */
    public final void onKeyPressed(int key) {
        // soft keys keep their codes, game actions map to the numeric keypad codes
        if (key != -6 && key != -7) {
            // Action codes 2, 5, 6, 1 and 8 from mapKeyCode become 52, 54, 56, 50 and 53, so
            // keypad and action keys share one path; other keys pass unchanged.
            if (2 == PMIDlet.engine.mapKeyCode(key)) {
                key = 52;
            } else if (5 == PMIDlet.engine.mapKeyCode(key)) {
                key = 54;
            } else if (6 == PMIDlet.engine.mapKeyCode(key)) {
                key = 56;
            } else if (1 == PMIDlet.engine.mapKeyCode(key)) {
                key = 50;
            } else if (8 == PMIDlet.engine.mapKeyCode(key)) {
                key = 53;
            }
        }
        if (this.state == 6) {
            if (key == -6 || key == -7) {
                saveAndStart();
                return;
            } else {
                GameScreen2.selected = key;
                return;
            }
        }
        // Outside play the soft keys act as previous (-6) and next (-7).
        if (key == -6) {
            key = 52;
        } else if (key == -7) {
            key = 54;
        } else if (key == 8) {
            key = 53;
        }
        if (this.state == 1 || this.state == 4 || this.state == 7 || this.state == 5 || this.state == 10 || this.state == 12 || this.state == 11 || this.state == 2 || this.state == 9) {
            if (key == 54) {
                selectNext();
            } else if (key == 52) {
                selectPrevious();
            } else if (key == 50) {
            } else if (key == 56) {
            } else if (key == 53) {
                confirmSelection();
            }
        }
    }

    /**
     * Undoes what applyKeyPress set for the same key and clears the stored play key. 52 and 55
     * drop the right held and steer flags and start a right drift; 54 and 57 do the same on the
     * left. 55, 57, 56 and 53 also end braking and turn throttle back on. A drift flag is not
     * raised here while the opposite one is set.
     */
    public final void applyKeyEffect(int key) {
        if (key == 52) {
            if (!this.midlet.game.leftDrift) {
                this.midlet.game.rightDrift = true;
            }
            this.midlet.game.rightHeld = false;
            this.midlet.game.rightSteer = false;
        } else if (key == 54) {
            if (!this.midlet.game.rightDrift) {
                this.midlet.game.leftDrift = true;
            }
            this.midlet.game.leftHeld = false;
            this.midlet.game.leftSteer = false;
        } else if (key == 55) {
            if (!this.midlet.game.leftDrift) {
                this.midlet.game.rightDrift = true;
            }
            this.midlet.game.rightHeld = false;
            this.midlet.game.rightSteer = false;
            this.midlet.game.braking = false;
            this.midlet.game.throttle = true;
            this.midlet.game.brakeHeld = false;
        } else if (key == 57) {
            if (!this.midlet.game.rightDrift) {
                this.midlet.game.leftDrift = true;
            }
            this.midlet.game.leftHeld = false;
            this.midlet.game.leftSteer = false;
            this.midlet.game.braking = false;
            this.midlet.game.throttle = true;
            this.midlet.game.brakeHeld = false;
        } else if (key == 56) {
            this.midlet.game.braking = false;
            this.midlet.game.throttle = true;
            this.midlet.game.brakeHeld = false;
        } else if (key == 53) {
            this.midlet.game.braking = false;
            this.midlet.game.throttle = true;
            this.midlet.game.brakeHeld = false;
        }
        GameScreen2.selected = 0;
    }

    /**
     * Drives the section sequence. The first call starts the race: the clock is reset and running,
     * the countdown is 0 and scrollPhase comes from layerSpeeds. Any call that finds messageTimer
     * at 0 either starts the next section or, once scrollPhase is 1, ends the level. Example: a
     * layerSpeeds entry of 3 gives scrollPhase 4, sections at 3, 2 and 1, and the next pass drops
     * it to 0 and finishes.
     */
    public final void updateCountdown() {
        if (!this.started) {
            this.started = true;
            PMIDlet.engine.clock.resetTimer(0, 0);
            lastStat = 0;
            PMIDlet.engine.clock.timingEnabled = true;
            countdown = 0;
            // scrollPhase starts one above the level's section count because the first pass
            // through the block below, with messageTimer still 0, uses one decrement to start the
            // first section.
            Level.scrollPhase = Level.layerSpeeds[level] + 1;
        }
        if (this.messageTimer == 0) {
            if (Level.scrollPhase > 1) {
                Level.scrollPhase--;
                // Each section adds scrollSpeed * 10 / 38 to the countdown; for example
                // scrollSpeed 380 adds 100.
                countdown += Level.scrollSpeed * 10 / 38;
                this.sceneReady = false;
                this.messageTimer = 30;
                this.levelComplete = false;
            } else {
                // Last section done: the clock stops, and finished, levelComplete and sceneReady
                // let drawHud open the result screen once the car stands still.
                Level.scrollPhase--;
                this.messageTimer = 30;
                PMIDlet.engine.clock.timingEnabled = false;
                this.sceneReady = true;
                this.finished = true;
                this.levelComplete = true;
            }
            // The section bar restarts empty and counts lap changes from the current lap.
            this.barProgress = 0;
            this.lastProgress = this.midlet.game.lap;
        }
    }

    /**
     * Draws the HUD and also advances the start sequence and the time countdown, so it has to run
     * every play frame. Speed comes from paint, which passes the saved speed while paused; extra
     * is only the gauge width used if the width calculation throws.
     */
    private final void drawHud(Graphics g, int speed, int gear, int extra) {
        int availableWidth;
        // The speed read-out is speed scaled by the entry for the current speedIndex over 250;
        // with index 0 (320), speed 100 shows 128.
        int speedReadout = (speed * speedScales[speedIndex]) / 250;
        int totalWidth = this.marc.frameXs[6];
        int maxReference = 50;
        // Only the part of the speed above (gear - 1) * 50 fills the gauge; for example
        // speed 120 at gear 2 leaves 70, which gives 70 * 49 / 50 = 68 px wide with frame 6 at
        // 49 px. The value is not clamped, and the clip below limits what is shown.
        int remaining = speed - ((gear - 1) * maxReference);
        try {
            availableWidth = (remaining * totalWidth) / maxReference;
        } catch (RuntimeException e) {
            availableWidth = extra;
            e.printStackTrace();
        }
        byte[] dot = {
            46
        };
        int y = 0;
        // After the intro frames, or once started, countdown drops by the whole clock seconds
        // passed since lastStat. When it runs out after the start, sceneReady turns true, and a
        // shown speed of 0 then opens state 10 and hides the HUD.
        if (this.started || this.introTimer <= -1) {
            if (countdown > 0) {
                countdown -= PMIDlet.engine.clock.totalSeconds - lastStat;
                lastStat = PMIDlet.engine.clock.totalSeconds;
            } else if (this.started) {
                this.sceneReady = true;
            }
            if (this.started && this.sceneReady && speedReadout == 0) {
                this.state = 10;
                this.hudVisible = false;
            }
        } else {
            // Intro: each frame lowers introTimer from 25 toward -1 and holds the countdown at 3
            // with the clock reset, so the count starts only at -1.
            this.introTimer--;
            countdown = 3;
            PMIDlet.engine.clock.resetTimer(0, 0);
        }
        // Before the start, the time shows the values reset by resetGame rather than the clock.
        if (this.started) {
            minutes = PMIDlet.engine.clock.minutes;
            seconds = PMIDlet.engine.clock.seconds;
            millis = (int) PMIDlet.engine.clock.millisAccumulator;
        }
        byte[] bytesMin = GameScreen2.formatNumber(minutes, 2);
        byte[] bytesSeg = GameScreen2.formatNumber(seconds, 2);
        byte[] bytesMS = GameScreen2.formatNumber(millis, 3);
        byte[] timeText = GameScreen2.concat(bytesMin, dot, false);
        timeText = GameScreen2.concat(timeText, bytesSeg, false);
        timeText = GameScreen2.concat(timeText, dot, false);
        timeText = GameScreen2.concat(timeText, bytesMS, false);
        if (!this.started) {
            if (countdown == 0) {
                // On frames where toggleC is set, introTimer doubles: -1, -2, -4 and so on. Frames
                // 10 and 11 of numFont are drawn at 64 plus and minus introTimer >> 6, so they
                // slide apart. At -4096, textY is 0 and drawing stops after twelve doublings.
                if (GameScreen2.toggleC) {
                    int textY = 64 + (introTimer >> 6);
                    if (textY > 0) {
                        this.sceneReady = false;
                        introTimer = introTimer << 1;
                        GameScreen2.numFont.drawAligned(g, 10, 64 + (introTimer >> 6), 29, y, (byte) 32);
                        GameScreen2.numFont.drawAligned(g, 11, 64 - (introTimer >> 6), 29, y, (byte) 0);
                    }
                }
            } else if (introTimer == -1) {
                // The 3-2-1 digits show only while introTimer is exactly -1.
                byte[] countdownText = GameScreen2.formatNumber(countdown, 1);
                GameScreen2.drawText(g, countdownText, 64, 29, (byte) 16, GameScreen2.numFont);
            }
        } else {
            this.marc.drawAligned(g, 1, 64, 21, y, (byte) 16);
            byte[] countdownText = GameScreen2.formatNumber(countdown, 1);
            GameScreen2.drawText(g, countdownText, 64, 29, (byte) 16, GameScreen2.numFont);
        }
        this.marc.drawAligned(g, 0, 4, 10, y, (byte) 2);
        GameScreen2.drawText(g, timeText, 4, 19, (byte) 2, GameScreen2.mainFont);
        // One barStep per lap change; drawLoading sizes barStep so scrollSpeed steps fill the
        // 40-pixel outline.
        if (this.lastProgress != this.midlet.game.lap) {
            this.lastProgress = this.midlet.game.lap;
            this.barProgress += this.barStep;
        }
        g.setColor(16384000);
        g.fillRect(4, 27, this.barProgress >> 10, 5);
        g.setColor(y);
        g.drawRect(4, 27, 40, 5);
        this.marc.drawAligned(g, 4, 4, 23, y, (byte) 0);
        byte[] sectionText = GameScreen2.formatNumber(Level.scrollPhase, 1);
        GameScreen2.drawText(g, sectionText, 4 + this.marc.frameXs[4] + 2, 23, (byte) 0, GameScreen2.mainFont);
        // The gauge is drawn through a clip availableWidth pixels wide starting at 124 minus the
        // frame width. The caller's clip is then restored so later drawing is not cut off.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipX2 = 124 - totalWidth;
        int clipY2 = 19 - this.marc.frameYs[6];
        g.setClip(clipX2, clipY2, availableWidth, 6);
        this.marc.drawAligned(g, 6, clipX2, clipY2, 0, (byte) 0);
        g.setClip(clipX, clipY, clipW, clipH);
        byte[] gearText = GameScreen2.formatNumber(gear, 1);
        GameScreen2.drawText(g, gearText, 124, 21, (byte) 32, GameScreen2.mainFont);
        this.marc.drawAligned(g, 3, 117, 21, 0, (byte) 32);
        this.marc.drawAligned(g, 2, 124, 10, 0, (byte) 33);
        byte[] speedText = GameScreen2.formatNumber(speedReadout, 3);
        GameScreen2.drawText(g, speedText, 95, 10, (byte) 33, GameScreen2.num2Font);
        // The section message blinks with toggleC while messageTimer counts down.
        if (this.messageTimer > 0) {
            this.messageTimer--;
            if (GameScreen2.toggleC) {
                GameScreen2.drawText(g, PMIDlet.texts.pages[56], 64, 85, (byte) 17, GameScreen2.mainFont);
            }
        }
    }

    /**
     * Draws a frame. State 5 shows only the loading screen. Otherwise it draws the road scene, a
     * black band below y 208, the flare, the HUD and the menu layer on a 128 by 128 clip. Failures
     * in the road and flare painting are caught and printed, so the HUD and menu still draw.
     */
    public final void paint(Graphics g) {
        if (this.state == 5) {
            drawLoading(g);
            return;
        }
        // Outside play the HUD shows the speed saved at pause time, because the live value is
        // zeroed while paused.
        int shownSpeed = this.midlet.game.speed;
        // Play keeps the clock running and the backdrop off; every other state stops the clock.
        if (this.state == 6) {
            showBackground = false;
            sceneActive = showBackground;
        } else {
            PMIDlet.engine.clock.timingEnabled = false;
            shownSpeed = this.savedSpeed;
        }
        try {
            this.midlet.game.paint(g);
        } catch (Exception ecp) {
            System.out.println(new StringBuffer().append("error pintando").append(ecp).toString());
        }
        // The wider clip lets the band fill outside the 128-pixel area before the clip narrows
        // again.
        g.setClip(0, 0, 250, 250);
        g.setColor(0);
        g.fillRect(0, 208, 176, 240);
        g.setClip(0, 0, 128, 128);
        try {
            this.midlet.game.levelData.paintFlare(g);
        } catch (RuntimeException rte) {
            System.out.println("error con flare");
        }
        // Refreshed each frame from the road; spawnParticle and drawParticles place particles
        // against it.
        scrollOffset = 51 + this.midlet.game.currentFrame();
        if (this.hudVisible) {
            drawHud(g, shownSpeed, this.midlet.game.gear, 0);
        }
        drawMenu(g);
    }

    /**
     * Runs one loading step per call and draws the progress; after step 14 clears loading, later
     * calls draw only the text and, if enabled, the scroll. The bar is 5 * (loadStep + 1) pixels
     * wide, from 5 at step 0 to 75 at step 14, inside an 88-pixel outline.
     */
    private final void drawLoading(Graphics g) {
        GameScreen2.drawText(g, PMIDlet.texts.pages[28], 64, 32, (byte) 16, GameScreen2.mainFont);
        if (this.loading) {
            g.setColor(11184810);
            g.fillRect(20, 60, 5 * (loadStep + 1), 8);
            g.setColor(16777215);
            g.drawRect(20, 60, 88, 8);
            try {
                GameScreen2.drawText(g, PMIDlet.texts.pages[45], 64, 96, (byte) 16, GameScreen2.mainFont);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Memory is collected before each step's allocations.
            System.gc();
            // one loading step per frame
            switch (loadStep) {
                case 0:
                    // Step 0 drops the menu and creates the road scene if none exists. Steps 0 to
                    // 7 all call preload(0), and steps 8 to 13 load parts 1 to 9.
                    this.midlet.menu = null;
                    if (this.midlet.game == null) {
                        this.midlet.game = new RoadScene(this.midlet);
                    }
                    System.out.println("motor 3d instanciado");
                    this.midlet.game.preload(0);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    this.midlet.game.preload(0);
                    break;
                case 8:
                    this.midlet.game.preload(1);
                    break;
                case 9:
                    this.midlet.game.preload(2);
                    this.midlet.game.preload(3);
                    break;
                case 10:
                    this.midlet.game.preload(4);
                    this.midlet.game.preload(5);
                    break;
                case 11:
                    this.midlet.game.preload(6);
                    this.midlet.game.preload(7);
                    break;
                case 12:
                    this.midlet.game.preload(8);
                    break;
                case 13:
                    this.midlet.game.preload(9);
                    System.out.println("motor precargado");
                    break;
                case 14:
                    this.midlet.game.backdropHeight = this.midlet.game.levelData.backgrounds[0].getHeight();
                    // The bar is 40 px drawn from barProgress >> 10, so 40960 is 40 << 10; one
                    // step per tick fills the bar after scrollSpeed ticks. Example:
                    // scrollSpeed 512 gives a step of 80, and 512 steps give 40960, exactly 40
                    // px. A scrollSpeed of zero throws here.
                    this.barStep = 40960 / (Level.scrollSpeed - 0);
                    this.loading = false;
                    break;
            }
            // Counted only while loading, so loadStep stops at 15.
            loadStep++;
            return;
        }
        if (GameScreen2.scrollEnabled) {
            GameScreen2.drawScroll(g);
        }
    }

    /**
     * Draws the layer over the game for the current state; state 6 draws nothing here. When
     * showBackground is set, the backdrop image is tiled first over the 128-pixel area.
     */
    private final void drawMenu(Graphics g) {
        byte[] backLabel = PMIDlet.texts.pages[22];
        byte[] arrows = PMIDlet.texts.pages[23];
        if (showBackground) {
            // tilesX + 1 columns and tilesY + 1 rows are drawn, so a size that does not divide 128
            // still covers it; e.g. width 40 gives 3, and columns at x 0, 40, 80 and 120.
            int tilesX = 128 / this.backgroundWidth;
            for (int i = tilesX; i > -1; i--) {
                int tilesY = 128 / this.backgroundHeight;
                for (int j = tilesY; j > -1; j--) {
                    g.drawImage(this.background, this.backgroundWidth * i, this.backgroundHeight * j, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        switch (this.state) {
            case 1:
                byte[] empty = new byte[0];
                // Refreshed every frame, so toggling option 2 or 3 shows its new text at once.
                this.menuLabels[2] = PMIDlet.texts.pages[(PMIDlet.flags[0] ? 5 : 10)];
                this.menuLabels[3] = PMIDlet.texts.pages[(PMIDlet.flags[1] ? 6 : 11)];
                GameScreen2.drawText(g, GameScreen2.concat(this.menuLabels[this.menuIndex], empty, true), 64, 85, (byte) 17, GameScreen2.mainFont);
                GameScreen2.drawText(g, PMIDlet.texts.pages[12], 64, 64, (byte) 17, GameScreen2.mainFont);
                return;
            case 4:
                GameScreen2.drawText(g, PMIDlet.texts.pages[20], 64, 64, (byte) 17, GameScreen2.mainFont);
                GameScreen2.drawOptions(g, arrows, backLabel);
                return;
            case 6:
                return;
            case 7:
                GameScreen2.drawText(g, PMIDlet.texts.pages[21], 64, 64, (byte) 17, GameScreen2.mainFont);
                GameScreen2.drawOptions(g, arrows, backLabel);
                return;
            case 10:
                // Results blink with toggleC: a failure text, or the completion text plus any
                // record, postcard and car notices.
                if (GameScreen2.toggleC) {
                    if (!this.levelComplete) {
                        GameScreen2.drawText(g, PMIDlet.texts.pages[13], 64, 48, (byte) 17, GameScreen2.mainFont);
                    } else {
                        GameScreen2.drawText(g, PMIDlet.texts.pages[16], 64, 21, (byte) 17, GameScreen2.mainFont);
                        if (this.newRecord) {
                            GameScreen2.drawText(g, PMIDlet.texts.pages[61], 64, 48, (byte) 17, GameScreen2.mainFont);
                        }
                        if (this.postcardUnlocked) {
                            GameScreen2.drawText(g, PMIDlet.texts.pages[59], 64, 64, (byte) 17, GameScreen2.mainFont);
                        }
                        if (this.carUnlocked) {
                            GameScreen2.drawText(g, PMIDlet.texts.pages[60], 64, 85, (byte) 17, GameScreen2.mainFont);
                        }
                    }
                }
                // showingScore makes checkScores run only once per scene.
                if (this.showingScore) {
                    checkScores();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Pauses play: stores gear, speed, throttle and braking, zeroes them on the car so it stops,
     * shows the backdrop (which freezes particles) and opens the menu in state 1.
     */
    private final void saveAndStart() {
        showBackground = true;
        sceneActive = showBackground;
        this.savedGear = this.midlet.game.gear;
        this.savedSpeed = this.midlet.game.speed;
        this.savedThrottle = this.midlet.game.throttle;
        this.savedBraking = this.midlet.game.braking;
        this.midlet.game.gear = 0;
        this.midlet.game.speed = 0;
        this.midlet.game.throttle = false;
        this.midlet.game.braking = false;
        GameScreen2.selected = 0;
        sceneActive = true;
        this.state = 1;
    }

    /**
     * Applies a held play key to the car. 52 and 54 steer, lowering or raising steerState within
     * 0..8 only when idleOk is set and a gear is engaged. The steer flags change only while the
     * car is not stopped, but the held flags always do. 53 and 56 brake, and 55 and 57 steer and
     * brake. 50 gives throttle only while sceneReady and finished are both false, that is, after a
     * section starts and before its time runs out or the level ends.
     */
    public final void applyKeyPress(int key) {
        switch (key) {
            case 52:
                if (!this.midlet.game.stopped) {
                    this.midlet.game.rightSteer = true;
                    this.midlet.game.leftSteer = false;
                    if (this.midlet.game.steerState > 0 && this.midlet.game.idleOk && this.midlet.game.gear != 0) {
                        this.midlet.game.steerState--;
                    }
                }
                this.midlet.game.rightHeld = true;
                this.midlet.game.leftHeld = false;
                return;
            case 50:
                if (!this.sceneReady && !this.finished) {
                    this.midlet.game.throttle = true;
                    this.midlet.game.braking = false;
                    return;
                }
                return;
            case 53:
            case 56:
                this.midlet.game.brakeHeld = true;
                this.midlet.game.braking = true;
                this.midlet.game.throttle = false;
                return;
            case 54:
                if (!this.midlet.game.stopped) {
                    this.midlet.game.leftSteer = true;
                    this.midlet.game.rightSteer = false;
                    if (this.midlet.game.steerState < 8 && this.midlet.game.idleOk && this.midlet.game.gear != 0) {
                        this.midlet.game.steerState++;
                    }
                }
                this.midlet.game.leftHeld = true;
                this.midlet.game.rightHeld = false;
                return;
            case 55:
                this.midlet.game.brakeHeld = true;
                if (!this.midlet.game.stopped) {
                    this.midlet.game.rightSteer = true;
                    this.midlet.game.leftSteer = false;
                    if (this.midlet.game.steerState > 0 && this.midlet.game.idleOk && this.midlet.game.gear != 0) {
                        this.midlet.game.steerState--;
                    }
                }
                this.midlet.game.rightHeld = true;
                this.midlet.game.leftHeld = false;
                this.midlet.game.braking = true;
                this.midlet.game.throttle = false;
                return;
            case 57:
                this.midlet.game.brakeHeld = true;
                if (!this.midlet.game.stopped) {
                    this.midlet.game.leftSteer = true;
                    this.midlet.game.rightSteer = false;
                    if (this.midlet.game.steerState < 8 && this.midlet.game.idleOk && this.midlet.game.gear != 0) {
                        this.midlet.game.steerState++;
                    }
                }
                this.midlet.game.leftHeld = true;
                this.midlet.game.rightHeld = false;
                this.midlet.game.braking = true;
                this.midlet.game.throttle = false;
                return;
            default:
                return;
        }
    }
}
