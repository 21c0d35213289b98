/*
 * Draws a pseudo-3D road race on a 128-pixel-wide screen and advances the player's car, its gears
 * and the rival cars once per frame. preload is called with ids 0 to 9 to build the sprite clips,
 * and id 9 runs initScene, which derives the lane tables from the Level data and pre-fills a ring
 * of roadside object codes. Each paint call shifts the curve and hill histories, runs updateState
 * for steering, gears and track position, and draws sky, backdrop, ground and the road lane by
 * lane, with drawObject placing the roadside objects; it then draws the car and moves or spawns
 * the rivals. Road drawing stores each scanline's road edges through storeStripPoint, and the
 * objects placed later in the same frame, the car's road limits and handleInput's collision tests
 * all read those edges back. handleInput compares the car with the object codes drawObject
 * recorded at the car's lane and with nearby rivals, then pushes panX and changes gear or speed.
 */
package evol;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class RoadScene {

    private final PMIDlet midlet;

    /**
     * Camera offsets that project adds to every point not marked absolute. panX is the car's
     * lateral position. Steering and curve drift keep a new panX only inside 116 to 326, widened
     * by half the roadSpriteA.frameXs[1] width, while handleInput pushes it without that test.
     * panY moves with upHeld and downHeld, and panZ grows while accelerating and returns to 0 at
     * the end of each road cycle.
     */
    private int panX = 216;
    private int panY = 36;
    private int panZ = 0;

    /**
     * Input flags read by updateState. leftHeld and rightHeld pick the steering branch, and upHeld
     * and downHeld move panY by frameStep per frame. accelerating moves panZ and also lets the
     * road scroll while gear is 0.
     */
    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    boolean accelerating;
    /**
     * Recomputed as gear != 0 twice in each paint, so a value set between frames lasts only until
     * the next paint.
     */
    boolean running = false;

    /**
     * Easing curve from 0 to 1000 over 19 steps, indexed by speedStepIdx (0 to 18) while
     * speedCurrent moves toward speedTarget. Early steps move it little and later steps move it
     * most.
     */
    private final int[] stepTable;
    private int[] reversedStepTable;
    private boolean idle;
    /**
     * One entry per lane, at x -2000, y 0 and depth 140 - 12k, so lane 0 sits at depth 140 and
     * lane 14 at -28. The depth also weights each lane's hill offset by (140 - depth) / 140.
     */
    private Lane[] lanes;
    /**
     * Screen point of each lane's edge for the current frame, written by project when laneIdx is 0
     * or more. Lane 11 gives the car's road row and is read by updateState, currentFrame and the
     * intro placement.
     */
    private Point[] lanePoints;
    boolean brakeHeld;
    /**
     * frameTick counts 0 to frameLength - 1 inside one road cycle, and frameStep is 24 /
     * frameLength. Each moving frame adds frameStep to elapsedMs, and a held up or down key adds
     * it to panY. The object ring shifts at tick 0 and at half the cycle.
     */
    private int frameStep;
    private byte frameTick;
    private int laneCount;
    private int horizonY;
    private int groundY;
    private int speedValue;
    /**
     * Track position counter. It starts at 1, rises by one each time elapsedMs reaches nextLapMs,
     * and returns to 1 when it equals Level.scrollSpeed. The curve rows, hill rows and object rows
     * are all keyed to it.
     */
    int lap;
    /**
     * Level curve rows as {position, value}. After initScene this is the level's own array.
     * curveIndex is the next row still to be reached, and curveDelta is the value of the last row
     * reached.
     */
    private int[][] curvePoints;
    private int curveIndex;
    private int curveDelta;
    // código de objeto lateral; dos objetos van empaquetados como (alto << 10) + bajo
    private int objCode;
    private int curvePointCount;
    private int[] laneCounters;
    private int speedCurrent;
    /**
     * Hill rows from levelData.potholes as {position, target}, walked by objectDefIdx. A target of
     * -4000 turns hill easing off until a later row turns it back on.
     */
    private int[][] objectEntries;
    /**
     * Roadside object rows from levelData.objects as {position, code}, walked by objectEntryIdx;
     * the two index names are crossed relative to the two arrays.
     */
    private int[][] objectDefs;
    private int objectDefIdx;
    private int objectEntryIdx;
    private int speedTarget;
    private int objectEntryCount;
    private int objectDefCount;
    private int[] laneTimers;
    /**
     * Ring of laneCount + 20 (35) object codes for the road ahead. New codes are written at
     * ringCursor, and findBandObject reads object index i at slot i + ringCursor + 4. A written
     * code therefore reaches index 0, the farthest object, four shifts later and then moves one
     * index nearer the car on each shift.
     */
    private int[] ring;
    /**
     * Screen y of the last road line drawn. At the end of paint it holds the last line that had a
     * visible road row, and the next frame uses it through lastRoadY to place the camera and the
     * car.
     */
    private int roadY;
    /**
     * Top of lane 2 after its hill offset, set during road drawing. It becomes the top of the
     * ground fill when tilt is negative, and it bounds the flare and gate tests.
     */
    private int cameraTargetY;
    private boolean pointVisible;
    private int prevTopY;
    private int prevTopX;
    /**
     * Vertical camera offset kept within -150 to 150. It shifts the sky, ground and backdrop. Each
     * moving frame adds the hill change between lanes 13 and 14, plus tiltSign and tiltNudge.
     */
    private int tilt;
    private int camBaseY;
    private boolean tiltPositive;
    private byte tiltSign;
    /**
     * Frames spent on a steady hill, counted down for rising values and up for falling ones. When
     * the hill changes, the count moves into tiltRemaining and is paid back one unit per frame
     * through tiltNudge.
     */
    private byte tiltStep;
    private int tiltRemaining;
    private byte tiltNudge;
    /**
     * Backdrop x: lane 0's x relative to horizonY plus horizonAccum. horizonAccum sums the curve
     * drift over time, so the backdrop pans as the road bends.
     */
    private int horizonShift;
    private int horizonAccum;
    private boolean tiltEnabled;
    private byte speedStepIdx;
    private int speedStepDelta;
    private boolean speedEnabled;
    private int tiltDelta;
    /**
     * Set each running frame to 6 - (speed - 1) / 50: 6 for speeds 0 to 50 and 2 for 201 to 250.
     * The curve target is curveDelta * (curveFactor + 1), and hill easing divides by the same
     * factor.
     */
    private int curveFactor;
    /**
     * Frames since distanceAccum last passed a 9-unit mark. Hill easing and the car's return to
     * its straight frame advance only on frames where it is 0.
     */
    private byte flagTicks;
    /**
     * Vertical offset of the current road line, taken from the hill history and interpolated
     * between the lane's two ends; it is subtracted from each line's y.
     */
    private int curLaneX;
    private int lastRoadY;
    /**
     * History of hill values (speedCurrent) with laneCount * 3 = 45 entries, written backward at
     * laneCursorB. The entry lane * 3 past the cursor was written 3 * lane moving frames earlier,
     * so a new value shows at the far lane first and reaches lane 14 after 42 moving frames.
     */
    private int[] laneHistA;
    /**
     * The same kind of history for curve values (speedValue), written at laneCursorA. It bends the
     * road through horizonY and drives the curve drift of panX and of the backdrop.
     */
    private int[] laneHistB;
    /**
     * Car sprite frame. 4 is straight, and lower or higher values lean one way or the other.
     * Contacts with rivals snap it to 0, 4 or 8, and updateState moves it back toward 4 one step
     * per distance mark.
     */
    int steerState;
    boolean idleOk;
    /**
     * When set, every road sprite is drawn a second time at x mirrored about 128 + mirrorOffset.
     */
    private boolean mirrorEnabled;
    private int mirrorOffset;
    private int jitter;
    boolean stopped;
    /**
     * Strength of the current lateral push. Steering adds 3 per frame up to actLimit, drifting
     * takes away 1 per frame, and handleInput sets it directly on contact. panX moves 73 *
     * (jumpMul * jumpTimer / jumpDiv) / 100 per frame, so a value of 9 moves it 6 pixels.
     */
    private int jumpTimer;
    boolean rightSteer;
    boolean leftSteer;
    boolean rightDrift;
    boolean leftDrift;
    /**
     * Runs from 0 to 5 in normal driving. The code also handles gear 8: it fixes speed at 300,
     * frameLength at 3 and frameStep at 8, and shiftDown drops it to 5 first.
     */
    int gear;
    int speed;    // velocidad en km/h
    boolean throttle;
    boolean braking;
    /**
     * Countdown inside the current gear, from 50 when the gear was just entered to 0 when it is
     * ready to shift up; speed is (gear - 1) * 50 + (50 - gearProgress).
     */
    private int gearProgress;
    /**
     * Frames per road cycle. It is 24 at speed 39 or less, and otherwise ((250 - speed) / 10)^3 /
     * 781 + 4: 15 at speed 40, 8 at 100 and 4 at 250. It is recomputed only when a cycle ends.
     */
    private int frameLength;
    private int lastVisibleRoadY;
    private boolean flashFlag;
    private boolean skipDraw;
    /**
     * laneCursorA indexes laneHistB and laneCursorB indexes laneHistA. Both start at 44 and move
     * back one slot per moving frame, wrapping from 0 to 44.
     */
    private int laneCursorA;
    private int laneCursorB;
    /**
     * Slot where the next object code is written. It starts at 18, moves back one per shift, and
     * wraps from 0 to 34.
     */
    private int ringCursor;
    int groundTopY;
    int backdropHeight;
    /**
     * Set by findBandObject to -2 when object index 0 is read and to 0 otherwise; drawObject adds
     * it to the object size on lanes 0 and 1.
     */
    private int ringAdjust;
    private boolean firstRun;
    /**
     * Distance in 10-bit fixed point. Each running frame adds (speed * 10 / 36 << 10) / fps: km/h
     * turned into metres per second and split over the frames of a second. lapCount rises each
     * time it passes another 9 whole units.
     */
    private int distanceAccum;
    /**
     * Depth of each of the 5 rivals along the road, passed to project as z. 140 is at the ground
     * line, values fall as a rival nears, and they go negative behind the car. A rival is dropped
     * above 113 or at -150 and below.
     */
    private int[] enemyHeights;
    /**
     * Direction of each rival's sideways drift. True lowers enemyTimers until it is below 15;
     * false raises it until it passes 80 (70 on level 6).
     */
    private boolean[] enemyFlags;
    /**
     * Sideways position of each rival, as a percentage of the road row's width from its left edge.
     * The drift keeps it roughly between 15 and 80, and handleInput may set it to place a rival
     * coming from behind.
     */
    private int[] enemyTimers;
    /**
     * Per-rival accumulator. Each frame adds the speed gap, and the rival's depth changes by one
     * step only when the sum reaches that depth, so distant rivals move less often.
     */
    private int[] enemyAux;
    private Point[] enemyPoints;
    /**
     * Each rival's speed in km/h, compared with the car's speed. A rival slower than the car
     * closes in and a faster one pulls away; 165 is the reset value.
     */
    private int[] enemyX;
    private int[] enemyLives;
    private boolean[] enemyAlive;
    private int[] enemySlotIdx;
    /**
     * Per-frame list of the near rivals found on the road lines, kept in step with enemySlotIdx.
     * It holds the road row under each rival and the road's left x there, and they are used to
     * draw the rivals after the car.
     */
    private int[] enemyLaneOff;
    private int[] enemyRoadX;
    private boolean[] enemyHit;
    private boolean[] enemyHitFlag;
    private Random rngA;
    private Random rngB;
    private Random rngC;
    /**
     * When false, initScene rebuilds laneBaseTable from laneSpacingTable, so the listed
     * laneBaseTable values past index 0 are replaced.
     */
    private boolean usePresetSpacing;
    /**
     * Screen depth of each lane for project. Only indexes 0 to 11 are read, as screenDepth = 210 -
     * value. initScene rebuilds it as running sums of laneSpacingTable from 105: 106, 107, 109,
     * 111, 113, 115, 117, 121, 127, 135, 151. Lane 11 therefore projects to y 151.
     */
    private int[] laneBaseTable;
    private final int[] laneSpacingTable;
    private int[] stripOffsets;
    private boolean[] stripParity;
    /**
     * Scanline y values at which objects are placed on the nearer lanes. initScene adds groundY +
     * 1, turning 1 to 22 into rows 107 to 128; calling initScene again would add it a second time.
     */
    private int[] stripBounds;
    /**
     * Left and right road edge x per screen row, indexed by y - groundY. storeStripPoint writes
     * them while the road is drawn, and stripLeftAt and stripRightAt read them back.
     */
    private int[] stripLeft;
    private short[] stripRight;
    private boolean stripFlagOn;
    /**
     * Count of filler slots written since each side's object was last placed. When a run reaches
     * its length, the object itself is written and the count restarts. An object therefore repeats
     * every length + 1 slots, with filler code 4 (left) or 8 (right) in between.
     */
    private int leftRun;
    private int rightRun;
    /**
     * Run lengths for the current left and right objects, taken from column 8 of the object's
     * definition through lookupValue; 0 means the object fills every slot.
     */
    private int leftRunLength;
    private int rightRunLength;
    /**
     * Current object on each side. It is kept while the other side changes, so the ring slot can
     * be written as the pair (left << 10) + right.
     */
    private int leftObject;
    private int rightObject;
    /**
     * y of the latest gate band (code 9) drawn on lanes before 12, and of the band before it. With
     * brakeOn they bound the fill drawn at lane 3 and decide skipDraw.
     */
    private int brakeLineY;
    private int brakeLineYOld;
    private boolean brakeOn;
    private int skyNow;
    private int groundNow;
    /**
     * True only on level 8, where a gate or flare near the camera lightens the sky.
     */
    private boolean hasFinish;
    /**
     * Frames counted in the last full second, starting at 20. tickLen, distance and the gear rates
     * divide by it, so it must stay above 0.
     */
    int fps;
    private static int frameCount = 0;
    private static long frameStartMillis = 0L;
    /**
     * Filled by initScene with 5, 10, ..., 310.
     */
    private static int[] frameTimes = new int[62];
    /**
     * Alternating road band sprites. bandLane picks their row from the screen row, and frameXs of
     * a row gives the road's width there; that width also sets road edges, object placement and
     * the panX limits.
     */
    ClipAnimation roadSpriteA;
    ClipAnimation roadSpriteB;
    private ClipAnimation scoreA;
    private ClipAnimation scoreB;
    private ClipAnimation speedoBar;
    private ClipAnimation smoke;
    ClipAnimation[] sprites;
    private ClipAnimation carEnergy;
    Level levelData;
    private long lastMs;
    /**
     * Advanced by frameStep each frame while gear is not 0, so it counts road steps rather than
     * milliseconds; lap rises when it reaches nextLapMs.
     */
    private long elapsedMs;
    /**
     * Steps of elapsedMs per lap. It is 32 until ready2 is set, and otherwise 3200 / (800 / fps) *
     * 40 / 100, which gives 32 at 20 fps and 16 at 10 fps.
     */
    private int tickLen;
    /**
     * One more than the number of 9-unit distance marks passed; it is reset to 1 with the track.
     */
    private int lapCount;
    /**
     * speedAccum holds the curve value in tenths. speedStep is its change per frame, also in
     * tenths; it builds up and backs off to ease speedValue toward its target.
     */
    private int speedAccum;
    private int speedStep;
    private boolean flashOn;
    private int flashTimer;
    private boolean ready2;
    /**
     * Code last written to the ring. After a 9 the next slot is also 9, and after a 10 the next
     * slot gets a follow-up code instead of the new one.
     */
    private int lastObjCode;
    /**
     * One row per lane 3 to 13, as {screen y, size} of the lane's first second-sprite line,
     * recorded while checkpointOn is set; paint fills the bands between consecutive rows.
     */
    private int[][] gapTable;
    private boolean checkpointOn;
    private int currentObj;
    private boolean hasNewObj;
    /**
     * Set when a curve row within the next 15 positions has a value of magnitude below 2. It makes
     * the curve value stop gaining speedStep. yellowFlag marks frames where speedStep is backing
     * off.
     */
    private boolean greenFlag;
    private boolean yellowFlag;
    /**
     * Frames until the next spawn attempt, counted down each frame outside a scene. Each attempt
     * picks a new random delay from minSpawnDelay up to maxSpawnDelay - 1.
     */
    private int spawnDelay;
    private int spawnCountdown;
    /**
     * Car's left and right x on screen: 64 minus or plus half the car sprite's frameHeight, each 6
     * pixels inward.
     */
    private int carLeft;
    private int carRight;
    /**
     * Road edges at lane 11's row, read from the strip table, and the width of that road row.
     */
    private int roadLeft;
    private int roadRight;
    private int roadWidth;
    /**
     * Object codes at the car's lane on each side. drawObject records them when lane 11 is drawn
     * while bandFrame is at most a quarter of frameLength, and clears them later in the cycle.
     * handleInput tests them against the car's edges.
     */
    private int actionLeft;
    private int actionRight;
    /**
     * Scale applied to jumpTimer before it becomes a panX move; both start at 1.
     */
    private int jumpMul;
    private int jumpDiv;
    /**
     * Extra margins on the left and right edge tests in handleInput. airLeft becomes 0 once the
     * left code is 3, 7, 9 or 11, and airFall is -25 on level 6.
     */
    private int airLeft;
    private int airFall;
    /**
     * True while the car touches a roadside object.
     */
    private boolean sideContact;
    /**
     * Set during a handleInput call when the touched object blocks the car instead of pushing it.
     */
    private boolean sideBlocked;
    private boolean enemyContact;
    /**
     * Bounds of the random delay between rival spawn attempts, in frames.
     */
    static int minSpawnDelay = 50;
    static int maxSpawnDelay = 150;
    private int damage;
    /**
     * True while the car is off the road; offRoadSpeed is the speed it had when it left.
     */
    private boolean offRoad;
    private int offRoadSpeed;
    /**
     * The elapsedMs value at which lap next advances.
     */
    private int nextLapMs;
    /**
     * Upper bound for jumpTimer growth while a steering key is held.
     */
    private int actLimit;
    /**
     * (250 - speed) / 6 + 20, which is 61 at rest and 20 at 250. The curve offset is divided by
     * it, so the same curve bends the road less at low speed.
     */
    private int depthDivisor;
    /**
     * True when a gate band is drawn at lane 11, the car's lane; a push from a gate is then full
     * strength.
     */
    private boolean archAtCar;
    private int skyOffset;
    /**
     * While set and introY is below 64, paint scrolls the lanes in from the side and places the
     * car at lane 11's center.
     */
    private boolean introActive;
    private int[] laneSpriteA;
    private int[] laneSpriteB;
    /**
     * True when the ring is filled with packed left-right pairs rather than single codes.
     */
    private boolean pairedObjects;
    /**
     * Car x on screen. During the intro it follows lane 11, and handleInput compares it with the
     * road's middle to decide where a rival from behind goes.
     */
    private int introY;
    /**
     * Per-level width correction for gate and object placement when the road row is past the end
     * of the sprite table.
     */
    private final int[] spriteOffsets;
    /**
     * A far rival is drawn normally, but its draw values are kept here so the nearer lanes can
     * draw it again right after a roadside object above it, keeping it on top.
     */
    private boolean enemyNear;
    private boolean enemyEnabled;
    private int enemyXDraw;
    private int enemyYDraw;
    private int enemyYBase;
    /**
     * How many positions ahead of lap the object reader looks; initScene leaves it at 12.
     */
    private int lookahead;
    /**
     * Placement set before each drawObject call. bandX and bandX2 are the left and right road
     * edges, with bandX2 at -1000 on lanes 9 and up, where the width comes from the sprite row.
     * bandY is the line's y, and bandSize is the scale percent.
     */
    private int bandX;
    private int bandX2;
    private int bandY;
    private int bandSize;
    /**
     * Road sprite row of the current line. It falls by 2 per drawn line and becomes negative once
     * the line is past the end of the table.
     */
    private int bandLane;
    private int drawLane;
    /**
     * The single object code being drawn; a packed code is drawn as its high part and then its low
     * part. bandFrame is how many ticks the current half cycle has advanced.
     */
    private int bandCode;
    private int bandFrame;
    /**
     * Object index counted from the far end. It rises at each strip bound crossed on lanes below 9
     * and once per lane from lane 9 on, and it selects the ring slot through findBandObject.
     */
    private int drawIdx;
    private final int[][] gearTable;
    boolean variantNo;
    /**
     * Lets a checkpoint at the car call updateCountdown only once. It is set again only after lap
     * passes 5 with no checkpoint at the car.
     */
    boolean checkpointArmed;
    private boolean wasFreeze;
    /**
     * Lane 11's x from the previous frame, used by the freeze test in updateState.
     */
    private int lastVal;
    private boolean prevSideContact;

    /**
     * Staged loading keyed by id. Id 0 advances the level load once Level.loaded is set, ids 1, 2,
     * 6 and 8 build the car, smoke, gate and rival clips, and id 9 runs initScene; the other ids
     * do nothing. initScene reads the Level arrays, so id 9 needs the level data in place. A
     * failing step only prints its id and leaves its clip unset.
     */
    final void preload(int id) {
        int[] frames = {35, 33, 32, 32, 30, 31, 31, 34, 35};
        try {
            switch (id) {
                case 0:
                    if (Level.loaded) {
                        levelData.loadStep();
                        return;
                    }
                    break;
                case 1:
                    // The car clip. Its name ends in GameScene.speedIndex, the same index that
                    // picks the gearTable row.
                    speedoBar = new ClipAnimation(new StringBuffer().append("cr").append(GameScene.speedIndex).toString(), 9, 9, 47, 18, frames, null, false);
                    return;
                case 2:
                    smoke = new ClipAnimation("smb", 1, 1, 35, 9, null, null, false);
                    return;
                case 3:
                case 4:
                case 5:
                case 7:
                    return;
                case 6:
                    // drawObject draws scoreA and scoreB only on the middle slots of a gate.
                    scoreA = new ClipAnimation("o1", 7, 1, 20, true, null, 20);
                    scoreB = new ClipAnimation("o2", 1, 12, 20, false, null, 50);
                    return;
                case 8:
                    if (Level.levelIndex == 7) {
                        // On level 7 the rival clip gets no curve values; other levels pass
                        // levelData.curveValues.
                        carEnergy = new ClipAnimation("carEne", 1, 3, 18, true, null, 0);
                        return;
                    }
                    carEnergy = new ClipAnimation("carEne", 1, 3, 18, true, levelData.curveValues, 0);
                    return;
                case 9:
                    initScene();
                    break;
                default:
                    break;
            }
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("error en precarga d moviclips ").append(id).toString());
        }
    }

    private final void initScene() {
        try {
            // Reversed copy, so reversedStepTable[0] is 1000 and its last entry is 0.
            reversedStepTable = new int[stepTable.length];
            int idx = 0;
            for (int k = stepTable.length - 1; k >= 0; k--) {
                reversedStepTable[idx] = stepTable[k];
                idx++;
            }
            for (int k = 0; k < 62; k++) {
                frameTimes[k] = 5 + k * 5;
            }
            skyOffset = 70;
            lanes = new Lane[laneCount];
            for (int k = 0; k < laneCount; k++) {
                lanes[k] = new Lane(-2000, 0, 140 - k * 12);
            }
            // Running sums, base[k] = base[k - 1] + spacing[k]. With spacings 1, 1 and 2 after the
            // first entry, indexes 1 to 3 become 106, 107 and 109.
            if (!usePresetSpacing) {
                for (int k = 1; k < laneCount; k++) {
                    laneBaseTable[k] = laneBaseTable[k - 1] + laneSpacingTable[k];
                }
            }
            lanePoints = new Point[laneCount];
            curvePointCount = levelData.curves.length;
            // The new array is dropped at once: the next line points curvePoints at the level's
            // own array, so changes to one show in the other. The same holds for objectEntries and
            // objectDefs below.
            curvePoints = new int[curvePointCount][2];
            curvePoints = levelData.curves;
            laneCounters = new int[laneCount];
            for (int k = 0; k < laneCount; k++) {
                laneCounters[k] = 0;
            }
            objectEntryCount = levelData.potholes.length;
            objectEntries = new int[objectEntryCount][2];
            objectEntries = levelData.potholes;
            laneTimers = new int[laneCount];
            for (int k = 0; k < laneCount; k++) {
                laneTimers[k] = 0;
            }
            laneHistA = new int[laneCount * 3];
            for (int k = 0; k < laneCount * 3; k++) {
                laneHistA[k] = 0;
            }
            laneHistB = new int[laneCount * 3];
            for (int k = 0; k < laneCount * 3; k++) {
                laneHistB[k] = 0;
            }
            // 35 slots, laneCount + 4 + 10 + 6, the same total used wherever a ring index wraps.
            this.ring = new int[laneCount + 4 + 10 + 6];
            for (int k = 0; k < laneCount + 4 + 10 + 6; k++) {
                this.ring[k] = 0;
            }
            objectDefCount = levelData.objects.length;
            objectDefs = new int[objectDefCount][2];
            objectDefs = levelData.objects;
            // Rivals start at horizon depth 140 with speed 165, one life, and not alive.
            for (int k = 0; k < 5; k++) {
                enemyHeights[k] = 140;
            }
            for (int k = 0; k < 5; k++) {
                enemyFlags[k] = false;
            }
            for (int k = 0; k < 5; k++) {
                enemyTimers[k] = 0;
            }
            for (int k = 0; k < 5; k++) {
                enemyAux[k] = 0;
            }
            for (int k = 0; k < 5; k++) {
                enemyX[k] = 165;
            }
            for (int k = 0; k < 5; k++) {
                enemyPoints[k] = new Point(0, 0);
            }
            for (int k = 0; k < 5; k++) {
                enemyLives[k] = 1;
            }
            for (int k = 0; k < 5; k++) {
                enemyAlive[k] = false;
                enemyLaneOff[k] = -1;
                enemyRoadX[k] = -1;
                enemyHit[k] = false;
                enemyHitFlag[k] = false;
            }
            stripOffsets = new int[15];
            for (int k = 0; k < 15; k++) {
                stripOffsets[k] = k * 100;
            }
            // groundY + 1 is 106, so the bounds become screen rows 107 to 128.
            for (int k = 0; k < stripBounds.length; k++) {
                stripBounds[k] += groundY + 1;
            }
            // Parity starts true and alternates. Strip edges from index 1 start at horizonY (64)
            // until road drawing writes them.
            stripParity = new boolean[stripBounds.length];
            stripParity[0] = true;
            for (int k = 1; k < stripBounds.length; k++) {
                stripParity[k] = !stripParity[k - 1];
                stripLeft[k] = (short) horizonY;
                stripRight[k] = (short) horizonY;
            }
            skyNow = Level.skyColor;
            groundNow = Level.groundColor;
            // The pre-fill walks k in steps of 4. Every 12 (three steps) one ring slot is written,
            // and every 32 (eight steps) lookahead rises by one. Filling 35 slots takes k from 0
            // to 408, which passes 13 multiples of 32, so lookahead ends at 12 and paint's reader
            // starts 12 positions ahead of lap.
            int k = 0;
            lookahead = -1;
            int filled = 0;
            while (filled < this.ring.length) {
                if (k % 32 == 0) {
                    lookahead++;
                }
                int k3 = 0;
                // An object row is taken when its position equals the current lookahead.
                // objectEntryIdx only moves forward, so the rows must be sorted by position.
                if (objectEntryIdx < objectDefCount && lookahead == objectDefs[objectEntryIdx][0]) {
                    currentObj = objCode;
                    leftRunLength = 0;
                    rightRunLength = 0;
                    // Above 1000 the previous code is a packed pair: its high part becomes
                    // currentObj and its low part k3. For example, 6146 gives 6 and 2.
                    if (objCode > 1000) {
                        currentObj = highPart(objCode);
                        k3 = lowPart(objCode);
                    } else {
                        // For a single previous code, run lengths are first taken from the new
                        // row's code; the pairing below decides the final values.
                        objCode = objectDefs[objectEntryIdx][1];
                        if (isLeftSide(objCode)) {
                            leftRunLength = lookupValue(objCode);
                        } else if (isRightSide(objCode)) {
                            rightRunLength = lookupValue(objCode);
                        }
                    }
                    objCode = objectDefs[objectEntryIdx][1];
                    objectEntryIdx++;
                    if (objCode == 10) {
                        logDebug(new StringBuffer().append("lanzado checkpoint en pto. ").append(lap).toString());
                    }
                    // A new object on the side opposite currentObj is packed with it as (new <<
                    // 10) + currentObj, so a right 6 after a left 2 gives 6146. Each side's run
                    // length then comes from its own object.
                    this.hasNewObj = isOppositeSide(objCode, currentObj);
                    if (this.hasNewObj) {
                        if (isLeftSide(objCode)) {
                            this.leftObject = objCode;
                            // The other side's object is replaced only when that side has no run
                            // in progress.
                            if (rightRun == 0) {
                                this.rightObject = currentObj;
                            }
                            leftRunLength = lookupValue(objCode);
                            rightRunLength = lookupValue(this.rightObject);
                        } else {
                            if (leftRun == 0) {
                                this.leftObject = currentObj;
                            }
                            this.rightObject = objCode;
                            leftRunLength = lookupValue(this.leftObject);
                            rightRunLength = lookupValue(objCode);
                        }
                        objCode = (objCode << 10) + currentObj;
                        this.pairedObjects = true;
                    } else if ((isLeftSide(objCode) && isLeftSide(currentObj)) || (isRightSide(objCode) && isRightSide(currentObj))) {
                        if (isLeftSide(objCode)) {
                            this.leftObject = objCode;
                            if (rightRun == 0) {
                                this.rightObject = k3;
                            }
                            leftRunLength = lookupValue(objCode);
                            rightRunLength = lookupValue(this.rightObject);
                        } else {
                            if (leftRun == 0) {
                                this.leftObject = k3;
                            }
                            this.rightObject = objCode;
                            leftRunLength = lookupValue(this.leftObject);
                            rightRunLength = lookupValue(objCode);
                        }
                        objCode = (objCode << 10) + k3;
                        this.pairedObjects = true;
                    } else {
                        this.pairedObjects = false;
                    }
                    // Runs start at their full length, so the next slot written shows the object
                    // itself and resets the count.
                    leftRun = leftRunLength;
                    rightRun = rightRunLength;
                }
                // Only every third step of k writes a slot.
                if (k % 12 == 0) {
                    filled++;
                    if (this.ringCursor > 0) {
                        this.ringCursor = this.ringCursor - 1;
                    } else {
                        this.ringCursor = laneCount - 1 + 4 + 10 + 6;
                    }
                    int insertIdx = 0;
                    int i6 = 0;
                    // Paired case: each side writes its object when its run is complete, or else
                    // filler 4 on the left or 8 on the right, and the two are packed again. With
                    // run length 2, a left object appears in slots 1, 4, 7 and so on.
                    if (this.pairedObjects) {
                        int i7 = this.leftObject;
                        int i8 = this.rightObject;
                        if (leftRun == leftRunLength) {
                            leftRun = 0;
                        } else {
                            i7 = 4;
                            leftRun = leftRun + 1;
                        }
                        if (rightRun == rightRunLength) {
                            rightRun = 0;
                        } else {
                            i8 = 8;
                            rightRun = rightRun + 1;
                        }
                        objCode = (i7 << 10) + i8;
                    } else {
                        // Single case: the side's object is written when its run is complete, and
                        // the filler otherwise. Codes outside 1 to 8 are written as they are.
                        insertIdx = 1;
                        int code;
                        if (isLeftSide(objCode)) {
                            this.leftObject = objCode;
                            if (leftRun != leftRunLength) {
                                leftRun++;
                                code = 4;
                            } else {
                                leftRun = 0;
                                code = objCode;
                            }
                        } else if (isRightSide(objCode)) {
                            this.rightObject = objCode;
                            if (rightRun != rightRunLength) {
                                rightRun++;
                                code = 8;
                            } else {
                                rightRun = 0;
                                code = objCode;
                            }
                        } else {
                            code = objCode;
                        }
                        i6 = code;
                    }
                    // objectEntryIdx can equal objectDefCount here; past the last definition the
                    // code is 0, as in the ring's refill during the race.
                    int i7 = Level.levelIndex == 6 ? 2053 : objectEntryIdx < objectDefCount ? objectDefs[objectEntryIdx][1] : 0;
                    int i8 = insertIdx != 0 ? i6 : objCode;
                    // On level 6 every code but 10 is replaced by 2053.
                    if (Level.levelIndex == 6 && objCode != 10) {
                        i8 = 2053;
                    }
                    // A 9 is always followed by another 9, so a gate spans at least two slots.
                    // After a 10, the next slot takes the next row's code.
                    if (lastObjCode == 9) {
                        this.ring[this.ringCursor] = 9;
                    } else if (lastObjCode == 10) {
                        this.ring[this.ringCursor] = i7;
                    } else {
                        this.ring[this.ringCursor] = i8;
                    }
                    lastObjCode = i8;
                }
                k += 4;
            }
            this.hasFinish = Level.levelIndex == 8;
            // These four levels keep the checkpoint bands off.
            if (Level.levelIndex == 2 || Level.levelIndex == 3 || Level.levelIndex == 6 || Level.levelIndex == 4) {
                checkpointOn = false;
            }
        } catch (RuntimeException e1) {
            logDebug("error en inicializaResto");
            e1.printStackTrace();
        }
    }

    /**
     * Sets every default and creates the Level last, from the midlet. lanes, the ring and the
     * histories stay null until preload(9) runs initScene.
     */
    RoadScene(PMIDlet midlet) {
        short[] steps = {0, 87, 176, 268, 364, 466, 577, 700, 839, 1000, 1192, 1428, 1732, 2145, 2747, 3732, 5671, 11430,
                30000, 32000};
        stepTable = new int[]{0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000};
        idle = false;
        brakeHeld = false;
        new Lane(88, 16, 16);
        frameStep = 1;
        frameTick = 0;
        // 15 lanes, with the vanishing x at 64 and the ground line at y 105.
        laneCount = 15;
        horizonY = 64;
        groundY = 105;
        speedValue = 0;
        lap = 1;
        curveIndex = 0;
        curveDelta = 0;
        objCode = 0;
        curvePointCount = 20;
        speedCurrent = 0;
        objectDefIdx = 0;
        objectEntryIdx = 0;
        speedTarget = 0;
        objectEntryCount = 20;
        objectDefCount = 20;
        roadY = 0;
        cameraTargetY = 0;
        pointVisible = true;
        prevTopY = 110;
        prevTopX = 80;
        tilt = 0;
        camBaseY = 0;
        tiltPositive = true;
        tiltSign = 0;
        tiltStep = 0;
        tiltRemaining = 0;
        tiltNudge = 0;
        horizonShift = 0;
        horizonAccum = 0;
        tiltEnabled = true;
        speedStepIdx = 0;
        speedStepDelta = 0;
        speedEnabled = true;
        tiltDelta = 0;
        curveFactor = 2;
        flagTicks = 0;
        curLaneX = 0;
        lastRoadY = 87;
        steerState = 4;
        idleOk = true;
        mirrorEnabled = false;
        mirrorOffset = 0;
        jitter = 0;
        stopped = false;
        jumpTimer = 0;
        rightSteer = false;
        leftSteer = false;
        rightDrift = false;
        leftDrift = false;
        gear = 0;
        speed = 0;
        throttle = false;
        braking = false;
        gearProgress = 0;
        frameLength = 24;
        lastVisibleRoadY = 0;
        flashFlag = false;
        skipDraw = false;
        // Both history cursors start at the last slot of the 45-entry histories, and ringCursor
        // starts at 18.
        laneCursorA = laneCount * 3 - 1;
        laneCursorB = laneCount * 3 - 1;
        ringCursor = laneCount + 4 - 1;
        ringAdjust = 0;
        firstRun = true;
        distanceAccum = 0;
        enemyHeights = new int[5];
        enemyFlags = new boolean[5];
        enemyTimers = new int[5];
        enemyAux = new int[5];
        enemyPoints = new Point[5];
        enemyX = new int[5];
        enemyLives = new int[5];
        enemyAlive = new boolean[5];
        enemySlotIdx = new int[5];
        enemyLaneOff = new int[5];
        enemyRoadX = new int[5];
        enemyHit = new boolean[5];
        enemyHitFlag = new boolean[5];
        rngA = new Random();
        rngB = new Random();
        rngC = new Random();
        usePresetSpacing = false;
        // Only index 0 (105) survives while usePresetSpacing is false.
        laneBaseTable = new int[]{105, 106, 108, 111, 115, 119, 125, 131, 139, 147, 157, 169, 182, 196, 212, 230};
        laneSpacingTable = new int[]{1, 1, 1, 2, 2, 2, 2, 2, 4, 6, 8, 16, 120, 290, 380, 500, 800, 1200};
        // Row offsets below groundY + 1, which initScene turns into screen rows.
        stripBounds = new int[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 4, 4, 5, 6, 7, 8, 9, 10, 12, 14, 17, 22};
        stripLeft = new int[125];
        stripRight = new short[125];
        stripFlagOn = false;
        leftRun = 0;
        rightRun = 0;
        leftRunLength = 0;
        rightRunLength = 0;
        leftObject = 0;
        rightObject = 0;
        // Gate lines start at y 108, just below the ground line.
        brakeLineY = groundY + 3;
        brakeLineYOld = groundY + 3;
        brakeOn = false;
        hasFinish = false;
        fps = 20;
        sprites = new ClipAnimation[3];
        lastMs = 0L;
        elapsedMs = 0L;
        tickLen = 32;
        lapCount = 1;
        speedAccum = 0;
        speedStep = 0;
        flashOn = false;
        flashTimer = 0;
        ready2 = true;
        lastObjCode = 0;
        gapTable = new int[20][2];
        checkpointOn = false;
        currentObj = 0;
        hasNewObj = false;
        greenFlag = false;
        yellowFlag = false;
        spawnDelay = 100;
        // The first spawn attempt comes 100 frames after the start.
        spawnCountdown = spawnDelay;
        actionLeft = 0;
        actionRight = 0;
        jumpMul = 1;
        jumpDiv = 1;
        airLeft = 2;
        airFall = 2;
        sideContact = false;
        sideBlocked = false;
        enemyContact = false;
        damage = -1;
        offRoad = false;
        offRoadSpeed = 0;
        nextLapMs = tickLen;
        actLimit = 12;
        depthDivisor = 1;
        archAtCar = false;
        skyOffset = 70;
        introActive = true;
        // laneSpriteA maps an object code to its sprites slot, or -1 when it has none: codes 1 and
        // 5 use slot 0, 2 and 6 use slot 1, 3 and 7 use slot 2. laneSpriteB is 0 for codes 1 to 4
        // and 1 for 5 to 8, the side term in computeSpacing.
        laneSpriteA = new int[]{-1, 0, 1, 2, -1, 0, 1, 2, -1, -1, -1, -1, -1, -1, -1, -1};
        laneSpriteB = new int[]{-1, 0, 0, 0, 0, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1};
        pairedObjects = false;
        introY = 0;
        // Indexed by Level.levelIndex, covering levels 0 to 8.
        spriteOffsets = new int[]{0, 30, -25, -60, 0, 4, 0, 10, 16};
        enemyNear = false;
        enemyEnabled = true;
        enemyXDraw = 0;
        enemyYDraw = 0;
        enemyYBase = 0;
        lookahead = -1;
        bandX = 0;
        bandX2 = 0;
        bandY = 0;
        bandSize = 0;
        bandLane = 0;
        drawLane = 0;
        bandCode = 0;
        bandFrame = 0;
        drawIdx = 0;
        // The row is the difficulty and the column is the gear level from 0 to 5; each entry is
        // the rate passed to shiftUp.
        gearTable = new int[][]{{0, 5, 4, 3, 2, 1}, {0, 5, 5, 3, 2, 1}, {0, 4, 4, 3, 2, 1}, {0, 5, 5, 4, 3, 1},
                {0, 5, 5, 4, 3, 2}};
        variantNo = false;
        checkpointArmed = true;
        wasFreeze = false;
        lastVal = 0;
        prevSideContact = false;
        this.midlet = midlet;
        levelData = new Level(midlet);
    }

    /**
     * Draws one frame and advances the road. The histories and the ring shift before drawing.
     * updateState runs with last frame's lane points and strip edges. The road must be drawn
     * before the objects, car and rivals, because they read the edges and lane points it stores.
     * Any exception ends the frame early and sends key -6 to the screen.
     */
    final void paint(Graphics graphics) {
        try {
            // Intro scroll: skyOffset falls by 2 per frame and every lane moves to -2000 -
            // skyOffset, so the road slides sideways until introY reaches 64.
            if (this.introActive && this.introY < 64) {
                this.skyOffset -= 2;
                for (int k = 0; k < this.laneCount; k++) {
                    this.lanes[k].posX = -2000 - this.skyOffset;
                }
            }
            this.running = this.gear != 0;
            // Strip offsets move by speed / 4 per frame and fall back by 100 when they pass (k +
            // 1) * 100, flipping that strip's parity.
            if (this.stripFlagOn) {
                for (int k = 0; k < 15; k++) {
                    if (this.stripOffsets[k] >= (k + 1) * 100) {
                        this.stripOffsets[k] -= 100;
                        this.stripParity[k] = !this.stripParity[k];
                    } else {
                        this.stripOffsets[k] = this.stripOffsets[k] + this.speed / 4;
                    }
                    this.stripBounds[k] = this.groundY - 2 + 0;
                }
            }
            // Level.scrollSpeed is the track length in lap positions. At that position lap and all
            // track counters rewind. The object reader works lookahead positions ahead and wraps
            // earlier, so objectEntryIdx rewinds first.
            int i1 = Level.scrollSpeed;
            // A checkpoint (10) at the car's left calls updateCountdown once; checkpointArmed
            // blocks repeats until the car is past lap 5 without one.
            if (this.actionLeft == 10) {
                if (this.checkpointArmed) {
                    this.midlet.screen.updateCountdown();
                }
                this.checkpointArmed = false;
            } else if (this.lap > 5) {
                this.checkpointArmed = true;
            }
            if (this.lap == i1) {
                this.lap = 1;
                this.lapCount = 1;
                this.distanceAccum = 0;
                this.elapsedMs = 0L;
                this.nextLapMs = this.tickLen;
                this.curveIndex = 0;
                this.objectDefIdx = 0;
                this.tiltDelta = 0;
            } else if (this.lap == i1 - this.lookahead) {
                this.objectEntryIdx = 0;
            }
            this.pointVisible = true;
            int totalRing = this.laneCount * 3;
            // The lateral drift grows with the curve value at the head of the history and shrinks
            // at higher gears; gears up to 4 use fixed divisors 44, 14 and 6. With curve 90 at
            // gear 2, 12 * (90 / 46) / 4 = 3, so panX moves 73 * 3 / 100 = 2.
            if (this.tiltEnabled && (this.accelerating || this.running) && this.laneHistB[this.laneCursorA] != 0) {
                int i3 = (6 - this.gear) * 2;
                if (this.braking) {
                    i3 = 5 * i3 >> 1;
                }
                int i4;
                if (this.gear < 3) {
                    i4 = 44;
                    i3 = i4;
                } else if (this.gear == 3) {
                    i4 = 14;
                    i3 = i4;
                } else if (this.gear == 4) {
                    i4 = 6;
                    i3 = i4;
                }
                int i5 = 12 * (this.laneHistB[this.laneCursorA] / (i3 + 2)) / 4;
                int i6 = this.panX + 73 * i5 / 100;
                // The drift is kept only inside the panX limits and only if handleInput(1) reports
                // no push, or the car is blocked. Because of the && order, handleInput runs, with
                // its collision effects, only when the limits pass.
                if (i6 > 116 - (this.roadSpriteA.frameXs[1] >> 1) && i6 < 326 + (this.roadSpriteA.frameXs[1] >> 1) && (!handleInput((byte) 1) || this.sideBlocked)) {
                    this.panX = i6;
                }
            }
            // ringA is lane 14's hill slot and ringB lane 13's, both wrapped into 0 to 44; with
            // laneCursorB 10, ringA is 42 + 10 - 45 = 7.
            this.tiltDelta = 0;
            int ringA = (this.laneCount - 1) * 3 + this.laneCursorB;
            if (ringA > totalRing - 1) {
                ringA -= totalRing;
            }
            int ringVal = this.laneHistA[ringA];
            int ringB = (this.laneCount - 2) * 3 + this.laneCursorB;
            if (ringB > totalRing - 1) {
                ringB -= totalRing;
            }
            int ringVal2 = this.laneHistA[ringB];
            // While hills are on, tilt follows the hill change between lanes 13 and 14. On a
            // steady nonzero hill, tiltSign adds 1 or -1 per frame and tiltStep counts the frames
            // in the opposite direction. When the hill changes, that count becomes tiltRemaining,
            // whose nudges undo the extra tilt over as many frames as it took to build.
            if (this.speedEnabled) {
                if (this.tilt > 150) {
                    this.tilt = 150;
                } else if (this.tilt < -150) {
                    this.tilt = -150;
                } else {
                    this.tiltDelta = ringVal2 - ringVal;
                }
                if (this.accelerating || this.running) {
                    if (ringVal > 0 && ringVal - ringVal2 == 0 && this.speedEnabled) {
                        if (this.tilt > 150) {
                            this.tiltSign = 0;
                        } else {
                            this.tiltSign = 1;
                            this.tiltStep--;
                        }
                    } else if (ringVal < 0 && ringVal - ringVal2 == 0 && this.speedEnabled) {
                        if (this.tilt < -150) {
                            this.tiltSign = 0;
                        } else {
                            this.tiltSign = -1;
                            this.tiltStep++;
                        }
                    } else {
                        this.tiltSign = 0;
                        this.tiltRemaining += this.tiltStep;
                        this.tiltStep = 0;
                    }
                }
                if (this.tiltRemaining > 0) {
                    this.tiltRemaining--;
                    this.tiltNudge = 1;
                } else if (this.tiltRemaining < 0) {
                    this.tiltRemaining++;
                    this.tiltNudge = -1;
                } else {
                    this.tiltNudge = 0;
                }
            }
            if ((this.running || this.accelerating) && this.speedEnabled) {
                this.tilt = this.tilt + this.tiltDelta + this.tiltSign + this.tiltNudge;
                this.tilt /= 1;
            }
            this.jitter = 0;
            // camBaseY = 131 - lastRoadY, so last frame's final road line sets the shift: a roadY
            // of 87 gives 44, and everything drawn below is moved down by it.
            this.lastRoadY = this.roadY;
            this.camBaseY = 128 - this.lastRoadY + 3 + this.jitter;
            int jx = 0;
            int jy = 0;
            // Above gear 5 the view shakes by 0 to 4 pixels on each axis; >>> 1 keeps nextInt
            // non-negative before %.
            if (this.gear > 5) {
                jx = (this.rngA.nextInt() >>> 1) % 5;
                jy = (this.rngB.nextInt() >>> 1) % 5;
            }
            graphics.translate(0 + jx, this.camBaseY + jy);
            PMIDlet.engine.clock.paused = false;
            // Runs before this frame's projection, so steering, collisions and road edges use last
            // frame's lanePoints and strip tables.
            updateState();
            // Stored after updateState has used the old value and before the lanes are projected
            // again, so updateState compares lane 11's x across the two frames before the current
            // one. It is skipped while lap is 1.
            if (this.lap != 1) {
                this.lastVal = this.lanePoints[11].posX;
            }
            // On the finish level the sky gets a fixed offset while a gate near the bottom or the
            // flare is showing. The offset then steps back by a tenth per frame until the sky is
            // back at Level.skyColor.
            if (this.hasFinish && (this.brakeOn || this.levelData.flareVisible) && this.brakeLineY > 150) {
                this.skyNow = Level.skyColor + 2624000;
            }
            if (this.hasFinish && this.skyNow > Level.skyColor) {
                if (!this.brakeOn && !this.levelData.flareVisible) {
                    this.skyNow = this.skyNow - 262400;
                }
            } else {
                this.skyNow = Level.skyColor;
            }
            // When set, the sky, ground and backdrop fills are skipped for this frame.
            this.skipDraw = this.brakeLineY > 150 && this.brakeLineYOld <= this.cameraTargetY;
            graphics.setColor(this.skyNow);
            // The sky rectangle starts 200 above the translated origin, is raised further by tilt,
            // and is 340 rows tall.
            int i16 = -200 - this.camBaseY - this.tilt;
            if (!this.skipDraw) {
                graphics.fillRect(0 - jx, i16, 128, 340);
            }
            // Backdrop pan from the curve at the head of the history. A curve of 90 in gear 2
            // gives (30 << 1 >> 3) / 2 = 3 per frame; the same curve adds 0 in gear 0 and 30 in
            // gear 5.
            if ((this.accelerating || this.running) && !GameScene.sceneActive) {
                this.horizonAccum += (this.laneHistB[this.laneCursorA] / 3 << 1 >> 5 - this.gear) / 2;
            }
            if (this.lap != 1 && !GameScene.sceneActive) {
                // Equal to lane 0's x minus horizonY plus horizonAccum.
                this.horizonShift = -(-(this.lanePoints[0].posX - this.horizonY) - this.horizonAccum);
            }
            this.groundNow = Level.groundColor;
            graphics.setColor(this.groundNow);
            int i20 = 94 - this.camBaseY - this.tilt - 22;
            if (!this.skipDraw && Level.levelIndex != 6) {
                graphics.fillRect(0 - jx, i20, 128, 80);
            }
            // The backdrop y moves 11/16 as far as the camera. With camBaseY 44 and tilt 0, i22 is
            // -101, and the backdrop sits at (-1111 >> 4) + 22 = -48.
            int i22 = 57 - this.camBaseY - this.tilt + 12 - 126;
            int i23 = (i22 * 11 >> 4) + 10 + 12;
            this.levelData.posX = this.horizonShift;
            this.levelData.posY = i23 + jy;
            if (!this.skipDraw) {
                this.levelData.paintBackground(graphics);
            }
            this.groundTopY = 124 - this.camBaseY - this.tilt;
            // Hidden when the flare is above lane 2's top, behind the terrain.
            if (this.cameraTargetY < this.levelData.flareY + this.levelData.flareOffsetY - graphics.getTranslateY()) {
                this.levelData.flareVisible = false;
            }
            // With negative tilt the ground fill starts at lane 2's top instead.
            if (this.tilt < 0) {
                this.groundTopY = this.cameraTargetY;
                this.tiltPositive = false;
            } else {
                this.tiltPositive = true;
            }
            graphics.setColor(this.groundNow);
            if (!this.skipDraw && Level.levelIndex != 6) {
                graphics.fillRect(0 - jx, this.groundTopY, 128, 178);
            }
            this.running = this.gear != 0;
            if (this.accelerating || this.running) {
                // At the end of a cycle, frameLength and frameStep are rebuilt from speed. At 100
                // km/h, (250 - 100) / 10 = 15 gives 3375 / 781 + 4 = 8 frames and a frameStep of
                // 3.
                if (this.frameTick == this.frameLength - 1) {
                    this.frameTick = 0;
                    this.panZ = 0;
                    if (this.gear == 0) {
                        this.running = false;
                    } else {
                        int ti = (250 - this.speed) / 10;
                        this.frameLength = this.speed > 39 ? ti * ti * ti / 781 + 4 : 24;
                        this.frameStep = 24 / this.frameLength;
                        if (this.gear == 8) {
                            this.frameStep = 8;
                            this.frameLength = 3;
                        }
                    }
                } else {
                    this.frameTick++;
                }
                try {
                    // Curve rows are consumed in order when lap reaches their position, at most
                    // one per frame.
                    if (this.curveIndex < this.curvePointCount && this.lap == this.curvePoints[this.curveIndex][0]) {
                        this.curveDelta = 1 * this.curvePoints[this.curveIndex][1] / 1;
                        this.curveIndex++;
                    }
                    // Largest step magnitude: twice the gear, except 9 at gear 5.
                    int ci13 = this.gear == 5 ? (this.gear << 1) - 1 : this.gear << 1;
                    // Curve target scaled by curveFactor + 1: a value of 10 at 130 km/h
                    // (curveFactor 4) targets 50.
                    int targetSpeed = this.curveDelta * (this.curveFactor + 1);
                    int ci15 = this.curveIndex;
                    this.greenFlag = false;
                    // Looks at rows up to 14 positions ahead of lap.
                    for (; ci15 < this.curvePoints.length && this.curvePoints[ci15][0] < this.lap + 15; ci15++) {
                        if (Math.abs(this.curvePoints[ci15][1]) < 2) {
                            this.greenFlag = true;
                            break;
                        }
                    }
                    this.yellowFlag = false;
                    if (this.speedValue < targetSpeed) {
                        // speedStep rises toward ci13 on every toggleA frame until the remaining
                        // gap is small or a straight is near, then it backs off. It is never left
                        // at 0, so speedValue always keeps moving, and it is clamped at the
                        // target.
                        if (targetSpeed - this.speedValue >= 20 && Math.abs(targetSpeed) >= 2 && !this.greenFlag || this.speedStep <= 0) {
                            if (this.speedStep < ci13 && GameScreen2.toggleA) {
                                this.speedStep++;
                            }
                        } else {
                            this.speedStep--;
                            this.yellowFlag = true;
                        }
                        if (this.speedStep == 0) {
                            this.speedStep = 1;
                        }
                        this.speedAccum += this.speedStep;
                        this.speedValue = this.speedAccum / 10;
                        if (this.speedValue > targetSpeed) {
                            this.speedValue = targetSpeed;
                        }
                    } else if (this.speedValue > targetSpeed) {
                        if (this.speedValue - targetSpeed >= 20 && Math.abs(targetSpeed) >= 2 && !this.greenFlag || this.speedStep >= 0) {
                            if (this.speedStep > -ci13 && GameScreen2.toggleA) {
                                this.speedStep--;
                            }
                        } else {
                            this.speedStep++;
                            this.yellowFlag = true;
                        }
                        if (this.speedStep == 0) {
                            this.speedStep = -1;
                        }
                        this.speedAccum += this.speedStep;
                        this.speedValue = this.speedAccum / 10;
                        if (this.speedValue < targetSpeed) {
                            this.speedValue = targetSpeed;
                        }
                    }
                    // The new value goes in front of the history, so lane 0 shows it first.
                    this.laneCursorA = (this.laneCursorA > 0 ? this.laneCursorA : totalRing) - 1;
                    this.laneHistB[this.laneCursorA] = this.speedValue;
                } catch (RuntimeException e1) {
                    logDebug("excepci\u00f3n en tratamiento de curvas");
                    e1.printStackTrace();
                }
                // A -4000 row turns hill easing off and is skipped; any other row at the current
                // position turns it back on. Easing stays off until lap reaches the next row's
                // position.
                if (this.objectDefIdx < this.objectEntryCount && this.lap == this.objectEntries[this.objectDefIdx][0]) {
                    if (this.objectEntries[this.objectDefIdx][1] == -4000) {
                        this.speedEnabled = false;
                        this.objectDefIdx++;
                    } else {
                        this.speedEnabled = true;
                    }
                }
                if (this.speedEnabled) {
                    if (this.objectDefIdx < this.objectEntryCount && this.lap == this.objectEntries[this.objectDefIdx][0]) {
                        // New hill target. The full gap to it is kept in speedStepDelta, and the
                        // easing index restarts at 0.
                        this.speedTarget = this.objectEntries[this.objectDefIdx][1] * 1 / 1;
                        this.speedStepDelta = Math.abs(this.objectEntries[this.objectDefIdx][1] - this.speedCurrent);
                        this.objectDefIdx++;
                        this.speedStepIdx = 0;
                    }
                    if (this.speedCurrent < this.speedTarget) {
                        // Each frame moves by the gap times stepTable[speedStepIdx] / (6 - gear),
                        // divided by 1000 * (curveFactor + 1). A gap of 100 at index 9 in gear 2
                        // with curveFactor 4 moves 100 * (707 / 4) / 5000 = 3. The result is
                        // clamped at the target.
                        this.speedCurrent += this.speedStepDelta * (this.stepTable[this.speedStepIdx] / (6 - this.gear)) / (1000 * (this.curveFactor + 1));
                        if (this.speedCurrent > this.speedTarget) {
                            this.speedCurrent = this.speedTarget;
                        }
                    } else if (this.speedCurrent > this.speedTarget) {
                        this.speedCurrent -= this.speedStepDelta * this.stepTable[this.speedStepIdx] / (6 - this.gear) / (1000 * (this.curveFactor + 1));
                        if (this.speedCurrent < this.speedTarget) {
                            this.speedCurrent = this.speedTarget;
                        }
                    }
                    // The index moves only on frames that pass a distance mark, so easing follows
                    // distance; it stops at 18 (1000).
                    if (this.flagTicks == 0 && this.speedStepIdx < 18) {
                        this.speedStepIdx++;
                    }
                }
                // The hill value is pushed at the head of its history.
                this.laneCursorB = (this.laneCursorB > 0 ? this.laneCursorB : totalRing) - 1;
                this.laneHistA[this.laneCursorB] = this.speedCurrent;
            }
            try {
                if (this.accelerating || this.running) {
                    int tmpZero = 0;
                    // The object reader looks lookahead positions ahead of lap, wrapped by the
                    // track length, so objects enter at the far end of the ring.
                    int ni = this.lap + this.lookahead;
                    if (ni >= i1) {
                        ni -= i1;
                    }
                    if (this.objectEntryIdx < this.objectDefCount && ni == this.objectDefs[this.objectEntryIdx][0]) {
                        currentObj = objCode;
                        leftRunLength = 0;
                        rightRunLength = 0;
                        if (objCode > 1000) {
                            currentObj = highPart(objCode);
                            tmpZero = lowPart(objCode);
                        } else {
                            objCode = this.objectDefs[this.objectEntryIdx][1];
                            if (isLeftSide(objCode)) {
                                leftRunLength = lookupValue(objCode);
                            } else if (isRightSide(objCode)) {
                                rightRunLength = lookupValue(objCode);
                            }
                        }
                        objCode = this.objectDefs[this.objectEntryIdx][1];
                        this.objectEntryIdx++;
                        this.hasNewObj = isOppositeSide(objCode, currentObj);
                        if (this.hasNewObj) {
                            if (isLeftSide(objCode)) {
                                this.leftObject = objCode;
                                if (rightRun == 0) {
                                    this.rightObject = currentObj;
                                }
                                leftRunLength = lookupValue(objCode);
                                rightRunLength = lookupValue(this.rightObject);
                            } else {
                                if (leftRun == 0) {
                                    this.leftObject = currentObj;
                                }
                                this.rightObject = objCode;
                                leftRunLength = lookupValue(this.leftObject);
                                rightRunLength = lookupValue(objCode);
                            }
                            objCode = (objCode << 10) + currentObj;
                            this.pairedObjects = true;
                        } else if ((isLeftSide(objCode) && isLeftSide(currentObj)) || (isRightSide(objCode) && isRightSide(currentObj))) {
                            if (isLeftSide(objCode)) {
                                this.leftObject = objCode;
                                if (rightRun == 0) {
                                    this.rightObject = tmpZero;
                                }
                                leftRunLength = lookupValue(objCode);
                                rightRunLength = lookupValue(this.rightObject);
                            } else {
                                if (leftRun == 0) {
                                    this.leftObject = tmpZero;
                                }
                                this.rightObject = objCode;
                                leftRunLength = lookupValue(this.leftObject);
                                rightRunLength = lookupValue(objCode);
                            }
                            objCode = (objCode << 10) + tmpZero;
                            this.pairedObjects = true;
                        } else {
                            this.pairedObjects = false;
                        }
                        leftRun = leftRunLength;
                        rightRun = rightRunLength;
                    }
                    // The ring shifts twice per cycle, at tick 0 and at half the cycle, with the
                    // same pairing and run rules as the pre-fill.
                    if (this.frameTick == 0 || this.frameTick == this.frameLength >> 1) {
                        if (this.ringCursor > 0) {
                            this.ringCursor = this.ringCursor - 1;
                        } else {
                            this.ringCursor = laneCount - 1 + 4 + 10 + 6;
                        }
                        int i18 = 0;
                        int i17 = 0;
                        if (this.pairedObjects) {
                            int newobj1 = this.leftObject;
                            int newobj2 = this.rightObject;
                            if (leftRun == leftRunLength) {
                                leftRun = 0;
                            } else {
                                newobj1 = 4;
                                leftRun = leftRun + 1;
                            }
                            if (rightRun == rightRunLength) {
                                rightRun = 0;
                            } else {
                                newobj2 = 8;
                                rightRun = rightRun + 1;
                            }
                            objCode = (newobj1 << 10) + newobj2;
                        } else {
                            i18 = 1;
                            int code;
                            if (isLeftSide(objCode)) {
                                this.leftObject = objCode;
                                if (leftRun != leftRunLength) {
                                    leftRun++;
                                    code = 4;
                                } else {
                                    leftRun = 0;
                                    code = objCode;
                                }
                            } else if (isRightSide(objCode)) {
                                this.rightObject = objCode;
                                if (rightRun != rightRunLength) {
                                    rightRun++;
                                    code = 8;
                                } else {
                                    rightRun = 0;
                                    code = objCode;
                                }
                            } else {
                                code = objCode;
                            }
                            i17 = code;
                        }
                        int afterCheckpoint = Level.levelIndex == 6 ? 2053 : 0;
                        int ringCode = i18 != 0 ? i17 : objCode;
                        if (Level.levelIndex == 6 && objCode != 10) {
                            ringCode = 2053;
                        }
                        if (lastObjCode == 9) {
                            this.ring[this.ringCursor] = 9;
                        } else if (lastObjCode == 10) {
                            this.ring[this.ringCursor] = afterCheckpoint;
                        } else {
                            this.ring[this.ringCursor] = ringCode;
                        }
                        lastObjCode = ringCode;
                    }
                }
            } catch (RuntimeException e1) {
                logDebug("excepcion en gesti\u00f3n objetos laterales");
                e1.printStackTrace();
            }
            // Rivals are projected at a fixed x of -278 at their depth, and the near list is
            // cleared, before the road lines look for them.
            for (int k = 0; k < 5; k++) {
                this.enemyPoints[k] = project(-278, 0, this.enemyHeights[k], -1, false, false, false);
                this.enemySlotIdx[k] = -1;
            }
            int enemyCount = 0;
            byte enemyIdx = 0;
            if (this.checkpointOn && !this.skipDraw) {
                // Bands are filled from row 0 or row 1 on, depending on the phase of the half
                // cycle. Each band reaches down to the next row's y, and its shade grows with the
                // row's size.
                int ci15 = this.frameTick <= this.frameLength >> 1 && this.frameTick != 0 ? 0 : 1;
                while (ci15 < this.gapTable.length >> 1) {
                    int ci17 = this.gapTable[ci15 + 1][0] - this.gapTable[ci15][0];
                    int ci18 = 4 * (this.gapTable[ci15][1] - 8 < 0 ? this.gapTable[ci15][1] : this.gapTable[ci15][1] - 8) / 5;
                    int ci19 = Level.groundColor + ci18 * 65793;
                    if (ci17 > 0) {
                        graphics.setColor(ci19);
                        graphics.fillRect(0, this.gapTable[ci15][0], 128, ci17);
                    }
                    ci15++;
                }
            }
            int ci14 = 0;
            this.drawIdx = 0;
            // Lanes are drawn in pairs, from the far lane 0 down to lanes 13 and 14, so each pass
            // projects lane + 1 and reuses lane's point.
            for (int lane = 0; lane < this.laneCount - 1; lane++) {
                this.drawLane = lane;
                int colA = 2236962;
                int colB = 2236962;
                // While a scene is active, the saved speed keeps the road's depth scaling fixed.
                int distU = GameScene.sceneActive ? this.midlet.screen.savedSpeed : this.speed;
                if (this.drawLane == 0) {
                    // Lane 0 is projected first, with the head curve value. The curve offset
                    // shrinks to 0 at lane 14. With a curve of 30 at 130 km/h the divisor is 120 /
                    // 6 + 20 = 40, and lane 0's vanishing x becomes 64 + 140 * 30 / 40 = 169.
                    this.depthDivisor = (250 - distU) / 6 + 20;
                    this.horizonY = 64 + (this.laneCount - 1) * 10 * this.laneHistB[this.laneCursorA] / this.depthDivisor * (this.laneCount - 1 - this.drawLane) / (this.laneCount - 1);
                    // The lane's x plus 2000 - 416 + 88 is posX + 1672, so the starting -2000
                    // becomes -328 before panX is added.
                    project(this.lanes[this.drawLane].posX + 2000 - 416 + 88, this.lanes[this.drawLane].posY, this.lanes[this.drawLane].depth, this.drawLane, false, true, true);
                }
                this.depthDivisor = (250 - distU) / 6 + 20;
                int ldx = this.drawLane * 3 + this.laneCursorA;
                if (ldx > totalRing - 1) {
                    ldx -= totalRing;
                }
                // Lane + 1 uses the curve value stored lane * 3 back, weighted by (13 - lane) /
                // 14; for lane 12 with the same numbers that gives 64 + 105 / 14 = 71.
                this.horizonY = 64 + (this.laneCount - 1) * 10 * this.laneHistB[ldx] / this.depthDivisor * (this.laneCount - 1 - (this.drawLane + 1)) / (this.laneCount - 1);
                project(this.lanes[this.drawLane + 1].posX + 2000 - 416 + 88, this.lanes[this.drawLane + 1].posY, this.lanes[this.drawLane + 1].depth, this.drawLane + 1, false, true, true);
                if (this.drawLane % 2 == 1) {
                    graphics.setColor(colA);
                }
                graphics.setColor(colB);
                // b1 and b2 are the lane's top and bottom rows, and a3 and a4 its left edges. ld1
                // and ld3 below are the hill values at both ends.
                int b1 = this.lanePoints[this.drawLane].posY;
                int a3 = this.lanePoints[this.drawLane].posX;
                int b2 = this.lanePoints[this.drawLane + 1].posY;
                int a4 = this.lanePoints[this.drawLane + 1].posX;
                int ldy = this.drawLane * 3 + this.laneCursorB;
                if (ldy > totalRing - 1) {
                    ldy -= totalRing;
                }
                int ld1 = this.laneHistA[ldy];
                int ld2 = (this.drawLane + 1) * 3 + this.laneCursorB;
                if (ld2 > totalRing - 1) {
                    ld2 -= totalRing;
                }
                int ld3 = this.laneHistA[ld2];
                int stripDraw = 1;
                // Lanes 0 and 1 only provide projected points; road lines start at lane 2.
                if (this.drawLane > 1) {
                    int lineCount = 0;
                    // sa1 is the lane's top after its hill offset. sa2 is half the row span,
                    // because lines are drawn every second row. sa3 is the depth-weighted hill
                    // change across the lane, and sa4 the x change. bandLane starts at the sprite
                    // row for b1: row frameCount - 1 sits at groundY + 1, and rows count down
                    // toward the car.
                    int sa1 = b1 - ld1 * (140 - this.lanes[this.drawLane].depth) / 140;
                    int sa2 = b2 - b1 >> 1;
                    int sa3 = ld3 * (140 - this.lanes[this.drawLane + 1].depth) / 140 - ld1 * (140 - this.lanes[this.drawLane].depth) / 140;
                    int sa4 = a4 - a3;
                    int sa5 = b1 - this.groundY - 1;
                    this.bandLane = this.roadSpriteA.frameCount - 1 - sa5;
                    // Lane 2 also seeds the first two strip edge entries with its left x.
                    if (this.drawLane == 2) {
                        this.cameraTargetY = sa1;
                        this.stripLeft[0] = (short) a3;
                        this.stripLeft[1] = (short) a3;
                        this.stripRight[0] = (short) a3;
                        this.stripRight[1] = (short) a3;
                    }
                    int drawOpt = 1;
                    int obj = 0;
                    // Lanes 9 and up place one ring object each, on their first second-sprite
                    // line.
                    if (this.drawLane >= 9) {
                        obj = findBandObject(this.drawIdx);
                    }
                    this.bandFrame = 0;
                    for (int y = b1; y < b2; y += 2) {
                        this.pointVisible = this.bandLane >= 0;
                        // Hill offset interpolated over the lane: each pair of lines adds 1 / sa2
                        // of sa3 to the weighted start value.
                        this.curLaneX = ld1 * (140 - this.lanes[this.drawLane].depth) / 140 + sa3 * (lineCount >> 1) / sa2;
                        // On lane 3 each line also paints 8 ground-colored rows. The gate region
                        // between brakeLineYOld and brakeLineY is filled there once per frame.
                        if (this.drawLane == 3 && drawOpt != 0 && Level.levelIndex != 6) {
                            graphics.setColor(this.groundNow);
                            if (!this.skipDraw) {
                                graphics.fillRect(0 - jx, y - this.curLaneX, 128, 8);
                            }
                            if (this.brakeOn) {
                                if (this.brakeLineY < 140 && this.brakeLineYOld > this.brakeLineY) {
                                    this.brakeLineYOld = this.cameraTargetY;
                                }
                                if (this.brakeLineY > this.cameraTargetY + 4 && this.brakeLineYOld < this.brakeLineY) {
                                    graphics.setColor(3342336);
                                    graphics.fillRect(0, this.brakeLineYOld, 128, this.brakeLineY - this.brakeLineYOld - 1);
                                }
                                this.brakeOn = false;
                            }
                        }
                        if (Level.levelIndex == 6 && this.drawLane == 8 && drawOpt != 0) {
                            graphics.setColor(this.groundNow);
                            graphics.fillRect(0, y - this.curLaneX, 54, 64);
                        }
                        int x = (sa4 << 10) / sa2 * lineCount >> 10;
                        this.bandFrame = this.frameTick;
                        graphics.setColor(255);
                        storeStripPoint(a3 + x, y, this.bandLane);
                        // Odd lanes in the first half cycle and even lanes in the second draw
                        // their first lines with roadSpriteA and the rest with roadSpriteB; the
                        // other case swaps the two. The boundary moves down by sa2 / (frameLength
                        // / 2) lines per tick. With sa2 10, frameLength 8 and bandFrame 2, the
                        // first 5 lines use the first sprite.
                        if (this.drawLane % 2 == 1 && this.frameTick < this.frameLength >> 1 || this.drawLane % 2 == 0 && this.frameTick >= this.frameLength >> 1) {
                            if (this.frameTick >= this.frameLength >> 1) {
                                this.bandFrame = this.frameTick - (this.frameLength >> 1);
                            }
                            if (lineCount < (sa2 << 10) / (this.frameLength >> 1) * this.bandFrame >> 10) {
                                if (this.pointVisible) {
                                    this.roadSpriteA.drawAligned(graphics, this.bandLane, a3 + x, y - this.curLaneX, 0, (byte) 0);
                                }
                                if (this.mirrorEnabled) {
                                    this.roadSpriteA.drawAligned(graphics, this.bandLane, 128 + this.mirrorOffset - (a3 + x), y - this.curLaneX, 0, (byte) 32);
                                }
                                // When a hill makes this line start more than 2 rows below the
                                // last one, the gap is filled every 2 rows with the next sprite
                                // row, at the mean of the two x values.
                                if (y - this.curLaneX - this.prevTopY > 0) {
                                    int my = this.prevTopY;
                                    while (my < y - this.curLaneX) {
                                        int mx = a3 + x + this.prevTopX >> 1;
                                        if (this.pointVisible) {
                                            this.roadSpriteA.drawAligned(graphics, this.bandLane + 1, mx, my, 0, (byte) 0);
                                        }
                                        if (this.mirrorEnabled) {
                                            this.roadSpriteA.drawAligned(graphics, this.bandLane + 1, 128 + this.mirrorOffset - (a3 + x + this.prevTopX >> 1), my, 0, (byte) 32);
                                        }
                                        my += 2;
                                    }
                                }
                            } else {
                                if (this.pointVisible) {
                                    this.roadSpriteB.drawAligned(graphics, this.bandLane, a3 + x, y - this.curLaneX, 0, (byte) 0);
                                }
                                if (this.mirrorEnabled) {
                                    this.roadSpriteB.drawAligned(graphics, this.bandLane, 128 + this.mirrorOffset - (a3 + x), y - this.curLaneX, 0, (byte) 32);
                                }
                                if (y - this.curLaneX - this.prevTopY > 0) {
                                    int my = this.prevTopY;
                                    while (my < y - this.curLaneX) {
                                        int mx = a3 + x + this.prevTopX >> 1;
                                        if (this.pointVisible) {
                                            this.roadSpriteB.drawAligned(graphics, this.bandLane + 1, mx, my, 0, (byte) 0);
                                        }
                                        if (this.mirrorEnabled) {
                                            this.roadSpriteB.drawAligned(graphics, this.bandLane + 1, 128 + this.mirrorOffset - (a3 + x + this.prevTopX >> 1), my, 0, (byte) 32);
                                        }
                                        my += 2;
                                    }
                                }
                                // Object scale from the line: row 108 gives 0 and row 151 gives
                                // 100.
                                this.bandSize = (y - 108) * 100 / 43;
                                // gapTable row drawLane - 3 takes the lane's first line drawn with
                                // the second sprite.
                                if (this.checkpointOn && stripDraw != 0 && this.drawLane > 2) {
                                    this.gapTable[this.drawLane - 2 - 1][0] = y - this.curLaneX;
                                    this.gapTable[this.drawLane - 2 - 1][1] = this.bandSize;
                                    stripDraw = 0;
                                }
                                // Only lanes 9 and up place their object here, once per lane; a
                                // packed code draws its high part and then its low part.
                                if (drawOpt != 0 && this.drawLane >= 9) {
                                    this.bandX = a3 + x;
                                    this.bandX2 = -1000;
                                    this.bandY = y - this.curLaneX;
                                    this.bandSize += 30;
                                    if (obj > 1000) {
                                        this.bandCode = highPart(obj);
                                        drawObject(graphics);
                                        this.bandCode = lowPart(obj);
                                    } else {
                                        this.bandCode = obj;
                                    }
                                    drawObject(graphics);
                                    drawOpt = 0;
                                }
                            }
                        } else if (this.drawLane % 2 == 0 && this.frameTick < this.frameLength >> 1 || this.drawLane % 2 == 1 && this.frameTick >= this.frameLength >> 1) {
                            if (this.frameTick >= this.frameLength >> 1) {
                                this.bandFrame = this.frameTick - (this.frameLength >> 1);
                            }
                            if (lineCount < (sa2 << 10) / (this.frameLength >> 1) * this.bandFrame >> 10) {
                                if (this.pointVisible) {
                                    this.roadSpriteB.drawAligned(graphics, this.bandLane, a3 + x, y - this.curLaneX, 0, (byte) 0);
                                }
                                if (this.mirrorEnabled) {
                                    this.roadSpriteB.drawAligned(graphics, this.bandLane, 128 + this.mirrorOffset - (a3 + x), y - this.curLaneX, 0, (byte) 0);
                                }
                                if (y - this.curLaneX - this.prevTopY > 0) {
                                    int my = this.prevTopY;
                                    while (my < y - this.curLaneX) {
                                        int mx = a3 + x + this.prevTopX >> 1;
                                        if (this.pointVisible) {
                                            this.roadSpriteB.drawAligned(graphics, this.bandLane + 1, mx, my, 0, (byte) 0);
                                        }
                                        if (this.mirrorEnabled) {
                                            this.roadSpriteB.drawAligned(graphics, this.bandLane + 1, 128 + this.mirrorOffset - (a3 + x + this.prevTopX >> 1), my, 0, (byte) 32);
                                        }
                                        my += 2;
                                    }
                                }
                            } else {
                                if (this.pointVisible) {
                                    this.roadSpriteA.drawAligned(graphics, this.bandLane, a3 + x, y - this.curLaneX, 0, (byte) 0);
                                }
                                if (this.mirrorEnabled) {
                                    this.roadSpriteA.drawAligned(graphics, this.bandLane, 128 + this.mirrorOffset - (a3 + x), y - this.curLaneX, 0, (byte) 0);
                                }
                                if (y - this.curLaneX - this.prevTopY > 0) {
                                    int my = this.prevTopY;
                                    while (my < y - this.curLaneX) {
                                        int mx = a3 + x + this.prevTopX >> 1;
                                        if (this.pointVisible) {
                                            this.roadSpriteA.drawAligned(graphics, this.bandLane + 1, mx, my, 0, (byte) 0);
                                        }
                                        if (this.mirrorEnabled) {
                                            this.roadSpriteA.drawAligned(graphics, this.bandLane + 1, 128 + this.mirrorOffset - (a3 + x + this.prevTopX >> 1), my, 0, (byte) 32);
                                        }
                                        my += 2;
                                    }
                                }
                                this.bandSize = (y - 108) * 100 / 43;
                                if (this.checkpointOn && stripDraw != 0 && this.drawLane > 2) {
                                    this.gapTable[this.drawLane - 2 - 1][0] = y - this.curLaneX;
                                    this.gapTable[this.drawLane - 2 - 1][1] = this.bandSize;
                                    stripDraw = 0;
                                }
                                if (drawOpt != 0 && this.drawLane >= 9) {
                                    this.bandX = a3 + x;
                                    this.bandX2 = -1000;
                                    this.bandY = y - this.curLaneX;
                                    this.bandSize += 30;
                                    if (obj > 1000) {
                                        this.bandCode = highPart(obj);
                                        drawObject(graphics);
                                        this.bandCode = lowPart(obj);
                                    } else {
                                        this.bandCode = obj;
                                    }
                                    drawObject(graphics);
                                    drawOpt = 0;
                                }
                            }
                        }
                        // prevTopY and prevTopX keep this line's bottom and x for the gap fill of
                        // the next line. bandLane drops by 2 because lines are 2 rows apart.
                        this.roadY = y - this.curLaneX;
                        if (this.pointVisible) {
                            this.lastVisibleRoadY = this.roadY;
                        }
                        lineCount++;
                        this.bandLane -= 2;
                        this.prevTopY = this.roadY + 2;
                        this.prevTopX = a3 + x;
                        try {
                            for (int e = 0; e < 5; e++) {
                                // A rival whose projected row is this line (y - 2 or y - 1) and
                                // whose depth is between -12 and 18 is listed, to be drawn after
                                // the car; one at depth 18 or more is drawn now. Depths 12 to 17
                                // match the first test, so the second test only sees 18 and up.
                                if ((this.enemyPoints[e].posY == y - 2 || this.enemyPoints[e].posY == y - 2 + 1) && this.enemyHeights[e] < 18 && this.enemyHeights[e] > -12) {
                                    enemyCount = 1;
                                    this.enemySlotIdx[enemyIdx] = e;
                                    this.enemyLaneOff[enemyIdx] = this.bandLane + 2;
                                    this.enemyRoadX[enemyIdx] = a3 + x;
                                    enemyIdx++;
                                } else if ((this.enemyPoints[e].posY == y - 2 || this.enemyPoints[e].posY == y - 2 + 1) && this.enemyHeights[e] >= 12) {
                                    // The drift limit is 70 on level 6 and 80 elsewhere. Outside a
                                    // scene the timer moves one step on each toggleA frame.
                                    int lim = Level.levelIndex == 6 ? 70 : 80;
                                    if (!GameScene.sceneActive) {
                                        if (this.enemyFlags[e]) {
                                            if (GameScreen2.toggleA) {
                                                this.enemyTimers[e] = this.enemyTimers[e] - 1;
                                            }
                                            if (this.enemyTimers[e] < 15) {
                                                this.enemyFlags[e] = false;
                                            }
                                        } else {
                                            if (GameScreen2.toggleA) {
                                                this.enemyTimers[e] = this.enemyTimers[e] + 1;
                                            }
                                            if (this.enemyTimers[e] > lim) {
                                                this.enemyFlags[e] = true;
                                            }
                                        }
                                    }
                                    // The sideways offset is enemyTimers percent of the road row's
                                    // width, using row 0 when the row is past the end of the
                                    // table. The rival is then kept 7 pixels inside both road
                                    // edges.
                                    int ei2 = this.bandLane + 2 < 0 ? this.enemyTimers[e] * this.roadSpriteA.frameXs[0] / 100 : this.enemyTimers[e] * this.roadSpriteA.frameXs[this.bandLane + 2] / 100;
                                    // Scale percent from the rival's row: row 108 gives 20 and row
                                    // 127 gives 120.
                                    int ey = (this.enemyPoints[e].posY - 108) * 100 / 19 + 20;
                                    int exx = a3 + x + ei2;
                                    int ew = this.carEnergy.frameXs[this.carEnergy.frameIndexFor(ey)];
                                    int ecc = a3 + x + this.roadSpriteA.frameXs[this.bandLane + 2 < 0 ? 0 : this.bandLane + 2];
                                    if (exx + (ew >> 1) > ecc - 7) {
                                        exx = ecc - (ew >> 1) - 7;
                                    } else if (exx - (ew >> 1) < a3 + x + 7) {
                                        exx = a3 + x + (ew >> 1) + 7;
                                    }
                                    // Drawn only while its depth is below 113 and its row number
                                    // is below 190. Its draw values are kept so it can be drawn
                                    // again on top of a nearer object.
                                    if (this.enemyHeights[e] < 113 && this.enemyPoints[e].posY < 190) {
                                        this.carEnergy.drawAnimated(graphics, ey, exx, this.enemyPoints[e].posY - this.curLaneX, 0, 18);
                                        this.enemyPoints[e].posX = exx;
                                        this.enemyNear = true;
                                        this.enemyXDraw = ey;
                                        this.enemyYDraw = exx;
                                        this.enemyYBase = this.enemyPoints[e].posY - this.curLaneX;
                                    } else {
                                        this.enemyNear = false;
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            System.out.println(new StringBuffer().append("error en pintado enemigo: ").append(e1).toString());
                        }
                    }
                    try {
                        // Lanes below 9 place objects where lines cross the stripBounds rows; ci14
                        // is the next bound and carries over from lane to lane.
                        if (this.drawLane < 9) {
                            for (int sy = b1; sy < b2; sy++) {
                                if (ci14 > this.stripBounds.length - 1) {
                                    ci14 = this.stripBounds.length - 1;
                                }
                                byte b3 = 0;
                                // b3 counts the bounds this row passes, and b4 those handled so
                                // far, to interpolate between the last two rows' edges.
                                for (int si = ci14; sy > this.stripBounds[si]; si++) {
                                    b3++;
                                    if (si >= this.stripBounds.length - 1) {
                                        break;
                                    }
                                }
                                byte b4 = 0;
                                if ((this.drawLane == 5 || this.drawLane == 6) && (this.bandLane == 52 || this.bandLane == 49)) {
                                    this.bandLane--;
                                }
                                this.curLaneX = ld1 * (140 - this.lanes[this.drawLane].depth) / 140 + sa3 * (lineCount >> 1) / sa2;
                                while (sy > this.stripBounds[ci14]) {
                                    if (ci14 >= this.stripBounds.length - 1) {
                                        ci14 = this.stripBounds.length - 1;
                                        break;
                                    }
                                    int d7 = findBandObject(this.drawIdx);
                                    this.bandX = 0;
                                    this.bandX2 = 0;
                                    // Left codes 1 to 4, special codes from 9, and packed pairs
                                    // use the left edge. Codes from 5, including specials and
                                    // packed pairs, use the right edge. Every object after the
                                    // first has its edges and line moved toward the next bound by
                                    // bandFrame / (frameLength / 2), so objects glide between
                                    // bounds during a half cycle.
                                    if ((d7 < 5 || d7 >= 9) && d7 != 0 || d7 > 1000) {
                                        int si2 = stripLeftAt(sy) - stripLeftAt(sy - 1);
                                        int si3 = (si2 << 10) / b3 * b4 >> 10;
                                        int si4 = 0;
                                        if (this.drawIdx > 0) {
                                            si4 = (stripLeftAt(this.stripBounds[ci14 + 1]) - stripLeftAt(this.stripBounds[ci14])) * this.bandFrame / (this.frameLength >> 1);
                                        }
                                        this.bandX = si3 + stripLeftAt(sy - 1) + si4;
                                    }
                                    if (d7 >= 5 || d7 > 1000) {
                                        int si2 = stripRightAt(sy) - stripRightAt(sy - 1);
                                        int si3 = (si2 << 10) / b3 * b4 >> 10;
                                        int si4 = 0;
                                        if (this.drawIdx > 0) {
                                            si4 = (stripRightAt(this.stripBounds[ci14 + 1]) - stripRightAt(this.stripBounds[ci14])) * this.bandFrame / (this.frameLength >> 1);
                                        }
                                        this.bandX2 = si3 + stripRightAt(sy - 1) + si4;
                                    }
                                    int si2 = 0;
                                    if (this.drawIdx > 0) {
                                        si2 = (this.stripBounds[ci14 + 1] - this.stripBounds[ci14]) * this.bandFrame / (this.frameLength >> 1);
                                    }
                                    this.bandY = this.stripBounds[ci14] - this.curLaneX + si2;
                                    // Sprite row and scale come from the object's row; the scale
                                    // is (row - 108) * 100 / 43 + 30.
                                    int si3 = this.roadSpriteA.frameCount - 1 - (this.stripBounds[ci14] + si2 - this.groundY - 1);
                                    if (this.drawLane == 5 || this.drawLane == 6) {
                                        si3--;
                                    }
                                    this.bandSize = (this.stripBounds[ci14] + si2 - (this.groundY + 3)) * 100 / 43 + 30;
                                    this.bandLane = si3;
                                    if (d7 > 1000) {
                                        this.bandCode = highPart(d7);
                                        drawObject(graphics);
                                        // A far rival on a lane below 8 is drawn again after an
                                        // object whose line is above the rival's base, then
                                        // cleared so this happens only once.
                                        if (this.enemyEnabled && this.enemyNear && this.bandY < this.enemyYBase + 3 && this.drawLane < 8) {
                                            this.carEnergy.drawAnimated(graphics, this.enemyXDraw, this.enemyYDraw, this.enemyYBase, 0, 18);
                                            this.enemyNear = false;
                                        }
                                        this.bandCode = lowPart(d7);
                                        drawObject(graphics);
                                        if (this.enemyEnabled && this.enemyNear && this.bandY < this.enemyYBase + 3 && this.drawLane < 8) {
                                            this.carEnergy.drawAnimated(graphics, this.enemyXDraw, this.enemyYDraw, this.enemyYBase, 0, 18);
                                            this.enemyNear = false;
                                        }
                                    } else {
                                        this.bandCode = d7;
                                        drawObject(graphics);
                                        if (this.enemyEnabled && this.enemyNear && this.bandY < this.enemyYBase + 3 && this.drawLane < 8) {
                                            this.carEnergy.drawAnimated(graphics, this.enemyXDraw, this.enemyYDraw, this.enemyYBase, 0, 18);
                                            this.enemyNear = false;
                                        }
                                    }
                                    // Each bound handled moves on to the next bound and the next
                                    // object index.
                                    ci14++;
                                    this.drawIdx++;
                                    b4++;
                                }
                            }
                        }
                    } catch (Exception e1) {
                        System.out.println(new StringBuffer().append("cagandola en nuevo pintado motor:").append(e1).toString());
                    }
                } else if (this.tiltPositive && b1 > this.levelData.posY + (this.backdropHeight >> 1) && this.drawLane < 0) {
                    graphics.setColor(a3 < a4 ? colA : colB);
                    graphics.fillTriangle(a3, b1, a4, b2, a3, b2);
                }
                // On lanes 9 and up each lane counts as one object.
                if (this.drawLane >= 9) {
                    this.drawIdx++;
                }
            }
            // Rows past the end of the sprite table do not count, so the car sits on the last
            // visible road row.
            this.roadY = this.lastVisibleRoadY;
            if (this.roadY - 6 - (128 - this.camBaseY) < 0) {
                graphics.setColor(0);
            }
            // The car is drawn 8 rows above that road row and the smoke 5 rows above it.
            int i15 = this.roadY - 8 - (this.jitter * 5 >> 2);
            // During the intro the car's x follows lane 11's center; once introY reaches 64 it
            // stops following.
            if (this.introActive && this.introY < 64) {
                this.introY = this.lanePoints[11].posX + (this.roadSpriteA.frameXs[1] >> 1);
            }
            this.smoke.drawAligned(graphics, 0, this.introY, this.roadY - 5, 0, (byte) 18);
            this.speedoBar.drawAligned(graphics, this.steerState, this.introY, i15, 0, (byte) 18);
            try {
                this.midlet.screen.drawParticles(graphics, this.roadY - 6);
            } catch (RuntimeException e1) {
                System.out.println("error pintando humo");
            }
            // Near rivals are drawn after the car, so they cover it. Their drift advances on even
            // ticks here.
            if (enemyCount != 0) {
                for (int e = 0; e < enemyIdx; e++) {
                    if (!GameScene.sceneActive) {
                        if (this.enemyFlags[this.enemySlotIdx[e]]) {
                            if (this.frameTick % 2 == 0) {
                                this.enemyTimers[this.enemySlotIdx[e]] = this.enemyTimers[this.enemySlotIdx[e]] - 1;
                            }
                            if (this.enemyTimers[this.enemySlotIdx[e]] < 15) {
                                this.enemyFlags[this.enemySlotIdx[e]] = false;
                            }
                        } else {
                            if (this.frameTick % 2 == 0) {
                                this.enemyTimers[this.enemySlotIdx[e]] = this.enemyTimers[this.enemySlotIdx[e]] + 1;
                            }
                            if (this.enemyTimers[this.enemySlotIdx[e]] > 80) {
                                this.enemyFlags[this.enemySlotIdx[e]] = true;
                            }
                        }
                    }
                    int ei = this.enemyLaneOff[e] < 0 ? this.enemyTimers[this.enemySlotIdx[e]] * this.roadSpriteA.frameXs[0] / 100 : this.enemyTimers[this.enemySlotIdx[e]] * this.roadSpriteA.frameXs[this.enemyLaneOff[e]] / 100;
                    // A rival flagged at spawn that drops past depth -5 loses 30 km/h of speed,
                    // once.
                    if (this.enemyHitFlag[this.enemySlotIdx[e]] && !this.enemyHit[this.enemySlotIdx[e]] && this.enemyHeights[this.enemySlotIdx[e]] < -5) {
                        this.enemyX[this.enemySlotIdx[e]] -= 30;
                        this.enemyHit[this.enemySlotIdx[e]] = true;
                    }
                    if (this.enemyHeights[this.enemySlotIdx[e]] < 113 && this.enemyPoints[this.enemySlotIdx[e]].posY < 190) {
                        this.carEnergy.drawAnimated(graphics, (this.enemyPoints[this.enemySlotIdx[e]].posY - 108) * 100 / 19 + 20, this.enemyRoadX[e] + ei, this.enemyPoints[this.enemySlotIdx[e]].posY - this.curLaneX, 0, 18);
                        this.enemyPoints[this.enemySlotIdx[e]].posX = this.enemyRoadX[e] + ei;
                    }
                }
            }
            // Car and road limits for the next frame's handleInput, taken from this frame's
            // drawing.
            this.carLeft = 64 - (this.speedoBar.frameHeight >> 1) + 6;
            this.carRight = 64 + (this.speedoBar.frameHeight >> 1) - 6;
            this.roadLeft = stripLeftAt(this.lanePoints[11].posY);
            this.roadWidth = this.roadSpriteA.frameXs[this.roadSpriteA.frameCount - 1 - (this.lanePoints[11].posY - this.groundY - 1)];
            this.roadRight = this.roadLeft + this.roadWidth;
            graphics.translate(0 - jx, -this.camBaseY - jy);
            // fps counts the frames of each second but the one that ends it, with the window start
            // moving in exact 1000 ms steps. After a stall (a second with no frame, or a window
            // start 2 s behind) the window restarts now and fps keeps its last value, so it is
            // never 0.
            if (frameStartMillis == 0L) {
                frameStartMillis = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - frameStartMillis < 1000L) {
                frameCount++;
            } else if (frameCount == 0 || System.currentTimeMillis() - frameStartMillis >= 2000L) {
                frameCount = 0;
                frameStartMillis = System.currentTimeMillis();
            } else {
                this.fps = frameCount;
                frameCount = 0;
                frameStartMillis += 1000L;
            }
            graphics.setColor(16711680);
            if (this.gear == 8) {
                this.speed = 300;
                graphics.setColor(255);
            } else if (this.flashOn) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16711680);
            }
            graphics.setColor(16711935);
            graphics.setColor(8934826);
            long currentTimeMillis = System.currentTimeMillis();
            long timeDiff = currentTimeMillis - this.lastMs;
            this.lastMs = currentTimeMillis;
            if (this.gear != 0 && timeDiff != 0L) {
                graphics.setColor(255);
            }
            if (this.gear != 0) {
                this.elapsedMs += (long) this.frameStep;
            }
            graphics.setColor(15793935);
            if (this.gear == 8 && this.flashFlag) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 128);
                this.flashFlag = false;
            }
            if (this.greenFlag) {
                graphics.setColor(65280);
            }
            if (this.yellowFlag) {
                graphics.setColor(65535);
            }
            // Rival motion outside a scene. The step grows with the speed gap (1 below 100, 2 up
            // to 150, 4 up to 200, 6 up to 250, 0 beyond) and with closeness (times 4 below depth
            // 8, times 3 below 35, times 2 below 40). Steps above 2 are cut to a third below 80
            // km/h.
            if (!GameScene.sceneActive) {
                for (int k = 0; k < 5; k++) {
                    if (this.enemyAlive[k]) {
                        int hv = 0;
                        int dist = this.enemyX[k] - this.speed;
                        int abs = Math.abs(dist);
                        if (abs < 50) {
                            hv = 1;
                        } else if (abs < 100) {
                            hv = 1;
                        } else if (abs <= 150) {
                            hv = 2;
                        } else if (abs <= 200) {
                            hv = 4;
                        } else if (abs <= 250) {
                            hv = 6;
                        }
                        if (this.enemyHeights[k] < 8) {
                            hv <<= 2;
                        } else if (this.enemyHeights[k] < 35) {
                            hv *= 3;
                        } else if (this.enemyHeights[k] < 40) {
                            hv <<= 1;
                        }
                        if (this.speed < 80 && hv > 2) {
                            hv /= 3;
                        }
                        // A rival at least as fast as the car gains depth and pulls away, while a
                        // slower one loses depth. A rival below depth 30 moves at least one step
                        // toward the car even when the gap is beyond 250.
                        int hd = -hv;
                        if (dist < 0) {
                            hd = hv;
                        }
                        // The depth changes only when the summed gap reaches the depth: a rival at
                        // depth 110 with a gap of 65 moves one step every second frame.
                        this.enemyAux[k] = this.enemyAux[k] + abs;
                        if (this.enemyHeights[k] < 30 && hd == 0) {
                            hd = 1;
                        }
                        if (this.enemyAux[k] >= this.enemyHeights[k]) {
                            this.enemyHeights[k] = this.enemyHeights[k] - hd;
                            this.enemyAux[k] = 0;
                        }
                        if (this.enemyHeights[k] > 113 || this.enemyHeights[k] <= -150) {
                            this.enemyAlive[k] = false;
                        }
                        if (this.enemyLives[k] <= 0) {
                            this.enemyAlive[k] = false;
                        }
                    } else if (this.spawnCountdown <= 0) {
                        if (this.enemyX[k] < this.speed) {
                            this.enemyHitFlag[k] = true;
                            this.enemyHit[k] = false;
                            this.enemyHeights[k] = 110;
                            this.enemyAlive[k] = true;
                            this.enemyLives[k] = 1;
                            this.enemyX[k] = 165;
                            // Sideways start from 15 to 79; even values start the rival drifting
                            // toward the left edge.
                            this.enemyTimers[k] = (this.rngC.nextInt() >>> 1) % 65 + 15;
                            this.enemyFlags[k] = this.enemyTimers[k] % 2 == 0;
                        } else if (this.lap >= 15) {
                            this.enemyHitFlag[k] = false;
                            this.enemyHit[k] = false;
                            this.enemyHeights[k] = -140;
                            this.enemyAlive[k] = true;
                            this.enemyLives[k] = 1;
                            this.enemyX[k] = 165;
                            this.enemyTimers[k] = (this.rngC.nextInt() >>> 1) % 65 + 15;
                            this.enemyFlags[k] = this.enemyTimers[k] % 2 == 0;
                        }
                        // A delay from minSpawnDelay to maxSpawnDelay - 1 frames; the two must
                        // differ, or the modulo divides by zero.
                        this.spawnDelay = (this.rngC.nextInt() >>> 1) % (maxSpawnDelay - minSpawnDelay) + minSpawnDelay;
                        this.spawnCountdown = this.spawnDelay;
                    }
                }
                if (this.spawnCountdown > 0) {
                    this.spawnCountdown--;
                }
            }
        } catch (Exception e1) {
            System.out.println(new StringBuffer().append("error en pintar: ").append(e1).toString());
            this.midlet.screen.onKeyPressed(-6);
        }
    }

    // proyecta un punto del mundo a pantalla; con laneIdx >= 0 lo guarda en lanePoints
    private Point project(int x, int y, int z, int laneIdx, boolean absolute, boolean unused, boolean useTable) {
        // Non-absolute points are moved by the camera offsets first.
        if (!absolute) {
            x += panX;
            y += panY;
            z += panZ;
        }
        int screenDepth;
        // Lanes up to 11 take their depth from laneBaseTable. Other points follow a depth curve
        // with d = 140 - z and d4 = d^4 / 2^22, giving a screen depth between y and 210 - groundY.
        // With y at 36 (panY), z 140 lands on row 105, the ground line, and z 0 gives a d4 of 90
        // and row 165.
        if (useTable && laneIdx <= 11) {
            screenDepth = 210 - laneBaseTable[laneIdx];
        } else {
            int d = 140 - z;
            int d3 = d * d * d >> 15;
            int d4 = d3 * d >> 7;
            screenDepth = y + (210 - groundY - d4) * (210 - groundY - y) / (210 - groundY);
        }
        // When screenDepth equals groundY, every x reduces to horizonY, so horizonY acts as the
        // vanishing x. y must differ from groundY, or this divides by zero.
        int px = ((x - horizonY) * screenDepth + horizonY * y - x * groundY) / (y - groundY);
        int py = 210 - screenDepth;
        // The stored point and the returned point are separate objects.
        if (laneIdx >= 0) {
            lanePoints[laneIdx] = new Point(px, py);
        }
        return new Point(px, py);
    }

    /**
     * Applies steering, lap timing and gear changes. speed is rebuilt at the end from gear and
     * gearProgress, so any change made to speed earlier in this frame is overwritten.
     */
    private void updateState() {
        // The drift flags end once the push has run out.
        if (jumpTimer == 0) {
            this.rightDrift = false;
            this.leftDrift = false;
        }
        if (this.gear > 2) {
            // actLimit caps jumpTimer: gear 3 gives 9, gear 0 gives 7.
            this.actLimit = (this.gear << 1) + 0 + this.gear;
        } else {
            this.actLimit = 6 + (this.gear + 1);
        }
        // The right branch also handles a right drift while left is held; the left branch runs
        // otherwise. Steering adds 3 to jumpTimer per frame while the steer flag is set and
        // jumpTimer is below actLimit, and a drift lowers it by 1 per frame.
        if (!this.leftHeld && !this.leftDrift || this.rightDrift) {
            if ((this.rightHeld || this.rightDrift) && !this.leftDrift) {
                if (this.jumpTimer < this.actLimit && this.rightSteer) {
                    this.jumpTimer += 3;
                } else if (this.jumpTimer > 0 && this.rightDrift) {
                    if (this.jumpTimer == 1) {
                        this.jumpTimer--;
                    } else {
                        this.jumpTimer--;
                    }
                } else if (this.jumpTimer == 0) {
                    this.rightDrift = false;
                }
                // Gear 0 never moves the car sideways. A move is kept only inside the panX limits
                // and when handleInput(1) reports no push.
                int i1 = this.panX + 73 * (this.jumpMul * this.jumpTimer / this.jumpDiv) / 100;
                if (i1 > 116 - (this.roadSpriteA.frameXs[1] >> 1) && i1 < 326 + (this.roadSpriteA.frameXs[1] >> 1) && this.gear != 0 && !handleInput((byte) 1)) {
                    this.panX = i1;
                }
            }
        } else {
            if (this.jumpTimer < this.actLimit && this.leftSteer) {
                this.jumpTimer += 3;
            } else if (this.jumpTimer > 0 && this.leftDrift) {
                if (this.jumpTimer == 1) {
                    this.jumpTimer--;
                } else {
                    this.jumpTimer--;
                }
            } else if (this.jumpTimer == 0) {
                this.leftDrift = false;
            }
            int i1 = this.panX - 73 * (this.jumpMul * this.jumpTimer / this.jumpDiv) / 100;
            if (i1 > 116 - (this.roadSpriteA.frameXs[1] >> 1) && i1 < 326 + (this.roadSpriteA.frameXs[1] >> 1) && this.gear != 0 && !handleInput((byte) 1)) {
                this.panX = i1;
            }
        }
        if (this.upHeld) {
            this.panY += this.frameStep;
        }
        if (this.downHeld) {
            this.panY -= this.frameStep;
        }
        if (this.accelerating) {
            this.panZ += this.frameStep;
        }
        if (this.running) {
            this.curveFactor = 6 - (this.speed - 1) / 50;
            this.tickLen = this.ready2 ? 3200 / (800 / this.fps) * 40 / 100 : 32;
            // lap advances at most one step per frame, however far ahead elapsedMs is.
            if (this.elapsedMs >= this.nextLapMs) {
                this.lap++;
                this.nextLapMs += this.tickLen;
            }
            // At 130 km/h and 20 fps, 1300 / 36 = 36, so each frame adds (36 << 10) / 20 = 1843,
            // and a 9-unit mark (9216) passes about every 5 frames.
            this.distanceAccum += (this.speed * 10 / 36 << 10) / this.fps;
            if (this.distanceAccum >> 10 >= this.lapCount * 9) {
                this.lapCount++;
                this.flagTicks = 0;
            } else {
                this.flagTicks++;
            }
        }
        // Without steering, the car frame steps back toward 4 on distance-mark frames, using the
        // steerState, flagTicks and idleOk of midlet.game.
        if (this.gear != 0 && !this.rightSteer && !this.leftSteer && !this.stopped) {
            if (this.midlet.game.steerState < 4 && this.midlet.game.flagTicks == 0 && this.midlet.game.idleOk) {
                this.steerState++;
            } else if (this.midlet.game.steerState > 4 && this.midlet.game.flagTicks == 0 && this.midlet.game.idleOk) {
                this.steerState--;
            }
        }
        // Collisions are checked every frame, even without steering.
        handleInput((byte) 0);
        int i5 = 0;
        // wasFreeze is set above 180 km/h under a strong push when lane 11 moved less than 3
        // pixels between the last two frames; otherwise it is cleared.
        if (this.lap != 1) {
            i5 = this.lastVal - this.lanePoints[11].posX;
        }
        if (this.speed > 180 && !this.midlet.screen.sceneReady && !GameScene.sceneActive && this.jumpTimer > 11 && Math.abs(i5) < 3) {
            this.wasFreeze = true;
        } else if (this.wasFreeze) {
            this.wasFreeze = false;
        }
        // When the race is finished, gears fall at rate 2 * gear and the car frame goes to 0.
        // Otherwise gears rise on frames where toggleA is false, at the gearTable rate for the
        // difficulty and gear. Braking or a ready scene lowers them at rate 2 instead.
        if (this.midlet.screen.finished) {
            shiftDown(this.gear << 1);
            this.steerState = 0;
        } else if (!this.braking && !this.midlet.screen.sceneReady) {
            if (!this.midlet.screen.sceneReady && !GameScene.sceneActive && !GameScreen2.toggleA) {
                shiftUp(this.gearTable[GameScene.speedIndex][this.gear]);
                this.throttle = true;
            }
        } else if (this.gear < 4) {
            shiftDown(2);
        } else {
            shiftDown(2);
        }
        // A brake hit is taken only on the frame a side contact begins.
        if (this.sideContact && !this.sideBlocked && !this.enemyContact && !this.prevSideContact) {
            startBrake();
        }
        this.prevSideContact = this.sideContact;
        this.speed = 0;
        // Each gear covers 50 km/h, and gearProgress counts down inside it. Gear 3 with
        // progress 20 gives 100 + 30 = 130. The result is clamped to 0..250 except at gear 8.
        if (this.gear > 0) {
            this.speed = (this.gear - 1) * 50 + (50 - this.gearProgress);
        }
        if (this.speed > 250 && this.gear != 8) {
            this.speed = 250;
        } else if (this.speed < 0) {
            this.speed = 0;
        }
        if (this.flashTimer < 40) {
            this.flashTimer++;
        }
        this.flashOn = this.flashTimer > 30;
    }

    /**
     * Draws one roadside object from bandCode, positioned by the band fields; on lane 11 it also
     * records the codes at the car. Codes with a sprite become a draw kind through computeSpacing,
     * 3 + 2 * type + side, so left codes get kinds 3, 5 or 7 and right codes 4, 6 or 8. The
     * fillers 4 and 8 become kinds 1 and 2 and draw nothing. 9 is a gate and 10 a checkpoint arch,
     * and several cases fall through so one code draws on both sides.
     */
    private void drawObject(Graphics graphics) {
        try {
            int cT1 = this.bandSize;
            int cT2 = this.drawLane < 9 ? 1 : 0;
            boolean z = this.bandCode >= 5;
            // Codes 9 and up mark both sides. A code below 9 replaces a gate mark left on the
            // other side with that side's filler.
            if (this.drawLane == 11 && this.bandFrame <= this.frameLength >> 2) {
                if (isLeftSide(this.bandCode) || isSpecial(this.bandCode)) {
                    this.actionLeft = this.bandCode;
                    if (this.bandCode != 9 && this.actionRight == 9) {
                        this.actionRight = 8;
                    }
                }
                if (isRightSide(this.bandCode) || isSpecial(this.bandCode)) {
                    this.actionRight = this.bandCode;
                    if (this.bandCode != 9 && this.actionLeft == 9) {
                        this.actionLeft = 4;
                    }
                }
            } else if (this.drawLane == 11) {
                this.actionLeft = 0;
                this.actionRight = 0;
            }
            if (this.drawLane == 0 || this.drawLane == 1) {
                cT1 += this.ringAdjust;
            }
            int objectType = 0;
            int sprite;
            int kind;
            // If the type of code 2's object is 1, its kind is 3 + 2 + 0 = 5, and code 6 gives 6.
            // Code 11 uses sprite slot 2 and code 12 slot 1, each as its own kind.
            if ((sprite = this.laneSpriteA[this.bandCode]) != -1) {
                kind = computeSpacing(lookupTypeA(objectType = lookupFrame(sprite)), this.laneSpriteB[this.bandCode]);
            } else if (this.bandCode == 4) {
                kind = 1;
            } else if (this.bandCode == 8) {
                kind = 2;
            } else if (this.bandCode == 11) {
                kind = this.bandCode;
                sprite = this.laneSpriteA[3];
            } else if (this.bandCode == 12) {
                kind = this.bandCode;
                sprite = this.laneSpriteA[2];
            } else {
                kind = this.bandCode;
            }
            switch (kind) {
                case 0:
                case 1:
                    if (this.drawLane == 11) {
                        this.actionLeft = 0;
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // Kind 3 draws the left copy at 5 * (size - 20) / 4, so a size of 60 draws at
                    // 50; it returns for codes below 9.
                    cT1 = 5 * (cT1 - 20) >> 2;
                    this.sprites[sprite].drawAnimated(graphics, cT1, this.bandX, this.bandY, 0, 34);
                    checkFlare(graphics, this.sprites[sprite], this.sprites[sprite].frameIndexFor(cT1), this.bandX, this.bandY, false, false);
                    if (this.bandCode < 9) {
                        return;
                    }
                case 4: {
                    if (kind == 4) {
                        cT1 = 5 * (cT1 - 20) >> 2;
                    }
                    // Right anchor x: bandX2 on lanes below 9. From lane 9 on it is the left edge
                    // plus the road row's width, or a width that grows with lane and bandFrame
                    // when the row is past the end of the table.
                    int cR = this.bandX2;
                    if (cT2 == 0) {
                        int w = this.bandLane >= 0 ? this.roadSpriteA.frameXs[this.bandLane] : 100 + (this.drawLane - 11) + this.bandFrame + this.roadSpriteA.frameXs[0];
                        cR = this.bandX + w;
                    }
                    // On level 6 right-side copies are pulled in by a quarter of their size.
                    if (Level.levelIndex == 6) {
                        cR -= cT1 >> 2;
                    }
                    if (this.bandLane >= 0) {
                        this.sprites[sprite].drawAnimated(graphics, cT1, cR, this.bandY, 1, 2);
                    }
                    checkFlare(graphics, this.sprites[sprite], this.sprites[sprite].frameIndexFor(cT1), cR, this.bandY, true, this.sprites[sprite].hasMirror);
                    return;
                }
                case 5:
                case 12:
                    z = false;
                case 6: {
                    // Kinds 5, 6 and 12 scale by 5 * (size - 25) / 4. Kinds 5 and 12 clear the
                    // right-side flag, so kind 5 draws only the left copy, code 12 draws both, and
                    // kind 6 draws only the right copy.
                    int i3 = 5 * (cT1 - 25) >> 2;
                    // The ring slot at drawLane + 1 past the cursor sets the vertical offset: 7
                    // when it holds code 3, and 0 otherwise.
                    int i4 = this.drawLane + 1 + this.ringCursor;
                    if (i4 > this.laneCount - 1 + 4 + 10 + 6) {
                        i4 -= this.laneCount + 4 + 10 + 6;
                    }
                    if (this.ring[i4] != 3) {
                        this.sprites[sprite].offsetY = 0;
                    } else {
                        this.sprites[sprite].offsetY = 7;
                    }
                    graphics.setColor(this.sprites[sprite].backColors[this.sprites[sprite].frameIndexFor(i3)]);
                    int cR = this.bandX2;
                    if (cT2 == 0 && (z || this.bandCode == 12)) {
                        int i8 = this.bandLane >= 0 ? this.roadSpriteA.frameXs[this.bandLane] : 150 + (this.drawLane - 11) * (this.drawLane - 11) * this.bandFrame + this.roadSpriteA.frameXs[0];
                        cR = this.bandX + i8;
                    }
                    int i5 = 0;
                    int i6 = 0;
                    // On lane 11, outside level 6, objects swing outward as the half cycle runs:
                    // ((bandFrame^2) * 8 / (6 - gear)) / 4 pixels, so bandFrame 2 in gear 2 moves
                    // 2 pixels. They are also lowered by i5 / (6 - gear).
                    if (this.drawLane == 11 && Level.levelIndex != 6) {
                        i5 = ((this.drawLane - 10) * this.bandFrame * this.bandFrame << 3) / (6 - this.gear) >> 2;
                        i6 = i5 * 6 / ((6 - this.gear) * 6);
                    }
                    int leftAnchor = 18;
                    int rightAnchor = 18;
                    int i9 = this.sprites[sprite].frameXs[this.sprites[sprite].frameIndexFor(i3)] >> 1;
                    // Object types 16, 18 and 5 use anchors 34 and 2, and no half-width shift in
                    // the flare test.
                    if (objectType == 16 || objectType == 18 || objectType == 5) {
                        leftAnchor = 34;
                        rightAnchor = 2;
                        i9 = 0;
                    }
                    // Lanes 12 and beyond draw nothing for these kinds.
                    if (this.drawLane < 12) {
                        if (!z || this.bandCode == 12) {
                            int i12 = Level.levelIndex == 6 ? this.bandX + (i3 >> 3) : this.bandX;
                            this.sprites[sprite].drawAnimated(graphics, i3, i12 - i5, this.bandY + i6 - 0, 0, leftAnchor);
                            checkFlare(graphics, this.sprites[sprite], this.sprites[sprite].frameIndexFor(i3), i12 + i9 - i5, this.bandY + i6, z, false);
                        }
                        if (!z && this.bandCode != 12) {
                            return;
                        }
                        if (Level.levelIndex == 6) {
                            cR -= i3 >> 2;
                        }
                        this.sprites[sprite].drawAnimated(graphics, i3, cR + i5, this.bandY + i6 - 0, 1, rightAnchor);
                        checkFlare(graphics, this.sprites[sprite], this.sprites[sprite].frameIndexFor(i3), cR - i9 + i5, this.bandY + i6, z, true);
                    }
                    return;
                }
                case 7:
                case 11:
                    // Kinds 7 and 11 scale by 3 * (size - 20) / 2 and draw the left copy. Only
                    // code 3 stops there, so the other kind-7 codes and code 11 also draw the
                    // right copy.
                    cT1 = 3 * (cT1 - 20) >> 1;
                    this.sprites[sprite].drawAnimated(graphics, cT1, this.bandX, this.bandY, 0, 34);
                    if (this.bandCode == 3) {
                        return;
                    }
                case 8: {
                    // Size above 27, used for the fallback width when the row is past the end of
                    // the table.
                    int i13 = cT1 - 27;
                    if (kind == 8) {
                        cT1 = 3 * (cT1 - 20) >> 1;
                    }
                    int i14 = 0;
                    int i15 = 14;
                    // i15 depends on the level: 8 on level 4, 13 on levels 0 and 5, 12 on 2, 11 on
                    // 1, 15 on 6 and 14 otherwise. Level 6 also shifts objects on lane 12 by 25 -
                    // size / 6.
                    int i17 = this.spriteOffsets[Level.levelIndex];
                    if (Level.levelIndex == 4) {
                        i15 = 8;
                    } else if (Level.levelIndex != 0 && Level.levelIndex != 5) {
                        if (Level.levelIndex == 2) {
                            i15 = 12;
                        } else if (Level.levelIndex == 1) {
                            i15 = 11;
                        } else if (Level.levelIndex == 6) {
                            i15 = 15;
                            if (this.drawLane > 11 && this.drawLane < 13) {
                                i14 = -(cT1 / 6) + 25;
                            }
                        }
                    } else {
                        i15 = 13;
                    }
                    int width;
                    if (this.bandLane >= 0) {
                        width = this.bandX2 - this.bandX;
                        if (this.drawLane >= 9) {
                            width = this.roadSpriteA.frameXs[this.bandLane];
                        }
                    } else {
                        width = (i15 * i13 >> 2) - i17;
                    }
                    int i26 = this.bandX2;
                    if (cT2 == 0) {
                        i26 = this.bandX + width;
                    }
                    if (Level.levelIndex == 6) {
                        i26 -= cT1 >> 2;
                    }
                    this.sprites[sprite].drawAnimated(graphics, cT1, i26, this.bandY + i14, 1, 2);
                    checkFlare(graphics, this.sprites[sprite], this.sprites[sprite].frameIndexFor(cT1), i26, this.bandY + i14, true, false);
                    return;
                }
                // Gate: sets brakeOn, then draws two posts and a top bar. The next nearer slot
                // (i37) decides the color and whether brakeLineY is recorded, and the next farther
                // slot (i40) whether brakeLineYOld moves. The score clips are drawn only when both
                // neighbors are gates too.
                case 9:
                    this.brakeOn = true;
                    if (this.firstRun && this.frameTick > 0) {
                        this.firstRun = false;
                    }
                    if (this.drawLane > 1 && (this.gear <= 4 || this.drawLane >= 0)) {
                        int i27 = cT1 - 27;
                        int leftWidth = this.bandX;
                        int i33 = Level.levelIndex == 4 ? 6 : 7;
                        // Post height is drawIdx for the first three objects, then i33 * (size -
                        // 27) / 4.
                        int i34 = this.drawIdx < 3 ? this.drawIdx : i33 * i27 >> 2;
                        int i35 = this.drawIdx + 1 + 4 + this.ringCursor;
                        // 4 + 16 equals the 4 + 10 + 6 used elsewhere, so the wrap is over the
                        // same 35 slots.
                        if (i35 > this.laneCount - 1 + 4 + 16) {
                            i35 -= this.laneCount + 4 + 16;
                        }
                        int i37 = this.ring[i35];
                        int i36 = this.drawIdx - 1 + 4 + this.ringCursor;
                        if (i36 > this.laneCount - 1 + 4 + 16) {
                            i36 -= this.laneCount + 4 + 16;
                        }
                        if (i36 < 0) {
                            i36 += this.laneCount + 4 + 16;
                        }
                        int i40 = this.ring[i36];
                        int i41 = 14;
                        int i42 = this.spriteOffsets[Level.levelIndex];
                        if (Level.levelIndex == 4) {
                            i41 = 6;
                        } else if (Level.levelIndex != 5 && Level.levelIndex != 0) {
                            if (Level.levelIndex != 2 && Level.levelIndex != 3) {
                                if (Level.levelIndex == 1 || Level.levelIndex == 8 || Level.levelIndex == 7) {
                                    i41 = 11;
                                }
                            } else {
                                i41 = 7;
                            }
                        } else {
                            i41 = 8;
                        }
                        int i45;
                        if (this.bandLane >= 0) {
                            i45 = this.bandX2 - this.bandX;
                            if (this.drawLane >= 9) {
                                i45 = this.roadSpriteA.frameXs[this.bandLane];
                            }
                        } else {
                            i45 = (i41 * i27 >> 2) - i42;
                        }
                        int i49 = this.bandX2;
                        if (cT2 == 0) {
                            i49 = this.bandX + i45;
                        }
                        int i50 = i34 >> 1;
                        this.archAtCar = false;
                        int i52;
                        // A gate whose nearer slot is not a gate is shaded by lane and sets
                        // brakeLineY, and on lane 11 also archAtCar. Otherwise the posts get a
                        // fixed color and, from lane 9 on, 20 extra rows.
                        if (this.drawLane < 12 && i37 != 9) {
                            graphics.setColor(11180441 - 328965 * this.drawLane);
                            i52 = 0;
                            this.brakeLineY = this.bandY;
                            if (this.drawLane == 11) {
                                this.archAtCar = true;
                            }
                        } else {
                            graphics.setColor(3342336);
                            i52 = this.drawLane >= 9 ? 20 : 0;
                        }
                        if (i40 != 9) {
                            this.brakeLineYOld = this.bandY;
                        }
                        // Past lane 10, a gate whose farther slot is not a gate is not filled.
                        if (this.drawLane > 10 && i40 != 9) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.fillRect(this.bandX - leftWidth, this.bandY - i34, leftWidth, i34 + i52);
                            clearOverlap(graphics, this.bandX - leftWidth, this.bandY - i34, leftWidth, i34 + i52);
                            graphics.fillRect(i49, this.bandY - i34, 250, i34 + i52);
                            clearOverlap(graphics, i49, this.bandY - i34, 150, i34 + i52);
                            graphics.fillRect(this.bandX, this.bandY - i34, i45 + 5, i50 + 0);
                            clearOverlap(graphics, this.bandX, this.bandY - i34, i45 + 5, i50);
                            if (i40 != 9 || i37 != 9) {
                                return;
                            }
                            this.scoreA.drawAnimated(graphics, i27 - 0, this.bandX, this.bandY - (i34 >> 2), 0, 33);
                            this.scoreA.drawAnimated(graphics, i27 - 0, i49, this.bandY - (i34 >> 2), 0, 1);
                            this.scoreB.drawAnimated(graphics, i27 - 12, this.bandX + (i45 >> 1), this.bandY - i34 + i50, 0, 16);
                            graphics.setColor(16773120);
                        }
                        return;
                    }
                    return;
                case 10:
                    if (this.drawLane < 13) {
                        // Checkpoint arch, drawn only on lanes below 13. The posts are (size - 27)
                        // / 8 wide and the bar is a third of the post height; the colors brighten
                        // with size up to 46 and darken past it.
                        int i53 = cT1 - 27;
                        int cR = this.bandX2;
                        int width;
                        if (cT2 == 0) {
                            width = this.bandLane >= 0 ? this.roadSpriteA.frameXs[this.bandLane] : 100 + (this.drawLane - 11) + this.bandFrame + this.roadSpriteA.frameXs[0];
                            cR = this.bandX + width;
                        } else {
                            width = this.bandX2 - this.bandX;
                        }
                        int topColor;
                        int i54;
                        if (i53 < 46) {
                            topColor = 6710886 + 394758 * (i53 >> 1);
                            i54 = 3355443 + 197379 * (i53 >> 1);
                        } else {
                            topColor = 6710886 + 394758 * 23 - 197379 * (i53 - 46 >> 2);
                            i54 = 3355443 + 197379 * 23 - 65793 * (i53 - 46);
                        }
                        int i57 = this.drawIdx < 3 ? this.drawIdx : 3 * i53 >> 1;
                        int i58 = i53 >> 3;
                        graphics.setColor(i54);
                        graphics.fillRect(this.bandX - i58, this.bandY - i57, i58, i57);
                        clearOverlap(graphics, this.bandX - i58, this.bandY - i57, i58, i57);
                        graphics.fillRect(cR, this.bandY - i57, i58, i57);
                        clearOverlap(graphics, cR, this.bandY - i57, i58, i57);
                        graphics.setColor(topColor);
                        graphics.fillRect(this.bandX, this.bandY - i57 - i58, width, i57 / 3);
                        clearOverlap(graphics, this.bandX, this.bandY - i57 - i58, width, i57 / 3);
                        return;
                    }
                    return;
                default:
                    return;
            }
            // Only kinds 0, 1 and 2 reach this point; on lane 11 they clear actionRight.
            if (this.drawLane != 11) {
                return;
            }
            this.actionRight = 0;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error en el pintado de objeto lateral: ").append(e).toString());
            graphics.setColor(65280);
            graphics.fillRect(0, 0, 250, 250);
        }
    }

    /**
     * Shifts up: it lowers gearProgress at rate i * 25 / fps. At 0 it moves one gear up to at
     * most 5 and restarts at 50. fps must not be 0.
     */
    private void shiftUp(int i) {
        if (gearProgress > 0) {
            // At rate 5 and 20 fps each call takes 125 / 20 = 6, so a gear lasts about 9 calls. On
            // reaching 0 the call returns, and the shift happens on the next call. When progress
            // is already 0, as after a drop to gear 0, the first call shifts at once whatever the
            // rate.
            gearProgress -= i * 25 / fps;
            if (gearProgress < 0) {
                gearProgress = 0;
                return;
            }
        } else if (gear < 5) {
            gearProgress = 50;
            flashTimer = 0;
            gear++;
        }
    }

    /**
     * Shifts down: gear 8 falls to 5 first. Progress rises to 50, then the gear drops by one, to
     * no lower than 0.
     */
    private void shiftDown(int i) {
        if (this.gear == 8) {
            this.gear = 5;
        }
        if (gearProgress < 50 && this.gear != 0) {
            // At rate 2 and 20 fps each call adds 2, so 25 calls pass before the gear drops. A sum
            // past 50 is held at 50, and the drop waits for the next call.
            gearProgress += i * 25 / fps;
            if (gearProgress > 50) {
                gearProgress = 50;
                return;
            }
        } else if (this.gear > 0) {
            gearProgress = 0;
            flashTimer = 0;
            this.gear--;
        }
    }

    /**
     * Hides the level's flare when an opaque pixel of the sprite just drawn lies over it. z1 means
     * the sprite is anchored at its right edge, so the flare's offset is measured from the right;
     * z2 picks the mirrored frames. A 2 by 2 sample is read at the flare's offset within the
     * frame, and only the first pixel's alpha byte is tested. Errors, such as a sample outside the
     * image, are ignored.
     */
    private void checkFlare(Graphics graphics, ClipAnimation clip, int i, int i1, int i2, boolean z1, boolean z2) {
        try {
            if (!this.levelData.flareVisible) {
                return;
            }
            int i3 = clip.frameXs[i];
            int i4 = clip.frameYs[i];
            int i5 = this.levelData.flareX + this.levelData.flareOffsetX;
            int i6 = this.levelData.flareY + this.levelData.flareOffsetY - graphics.getTranslateY();
            if ((!z1 && (i1 - i5) < i3 && (i2 - i6) < i4 && (i1 - i5) > 0 && (i2 - i6) > 0) || (z1 && (i5 - i1) < i3 && (i2 - i6) < i4 && (i5 - i1) > 0 && (i2 - i6) > 0)) {
                if (z1) {
                    Image image = (z2 ? clip.mirroredImages : clip.frameImages)[i];
                    int[] is = new int[8];
                    image.getRGB(is, 0, 2, i5 - i1, i4 - (i2 - i6), 2, 2);
                    if ((is[0] & -16777216) != 0) {
                        this.levelData.flareVisible = false;
                        return;
                    }
                    return;
                }
                Image image = (z2 ? clip.mirroredImages : clip.frameImages)[i];
                int[] is = new int[8];
                image.getRGB(is, 0, 2, i3 - (i1 - i5), i4 - (i2 - i6), 2, 2);
                if ((is[0] & -16777216) != 0) {
                    this.levelData.flareVisible = false;
                }
            }
        } catch (RuntimeException e1) {
        }
    }

    /**
     * Hides the flare when it lies strictly inside the filled rectangle, using the same translated
     * y as checkFlare.
     */
    private void clearOverlap(Graphics graphics, int i, int i1, int i2, int i3) {
        try {
            if (this.levelData.flareVisible) {
                int i4 = i2;
                int i5 = i3;
                int i6 = this.levelData.flareX + this.levelData.flareOffsetX;
                int i7 = this.levelData.flareY + this.levelData.flareOffsetY - graphics.getTranslateY();
                if (i6 - i < i4 && i7 - i1 < i5 && i6 - i > 0 && i7 - i1 > 0) {
                    this.levelData.flareVisible = false;
                }
            }
        } catch (RuntimeException e1) {
        }
    }

    /**
     * Ring code for object index i: slot i + ringCursor + 4, wrapped over 35 slots, so with
     * ringCursor 30, index 3 reads slot 2. It also sets ringAdjust to -2 for index 0 and to 0
     * otherwise.
     */
    private int findBandObject(int i) {
        int i1 = 0;
        try {
            if ((i1 = i + this.ringCursor + 4) > this.laneCount - 1 + 4 + 10 + 6) {
                i1 -= this.laneCount + 4 + 10 + 6;
            }
            this.ringAdjust = 0;
            if (i == 0) {
                this.ringAdjust -= 2;
            }
        } catch (RuntimeException e1) {
            System.out.println(new StringBuffer().append("cagada en buscar objeto para banda: ").append(e1).toString());
        }
        return this.ring[i1];
    }

    /**
     * Prints only outside a scene.
     */
    private void logDebug(String s) {
        if (!GameScene.sceneActive) {
            System.out.println(s);
        }
    }

    /**
     * Lane 11's projected x from the last paint.
     */
    final int currentFrame() {
        return this.lanePoints[11].posX;
    }

    /**
     * Records the road edges for screen row i1. Entry i1 - groundY + 1 gets the exact left x and
     * the left x plus the sprite row's width (30 when row i2 is negative). Entry i1 - groundY gets
     * the mean with the entry above it, so rows skipped by the 2-row lines still have edges. Rows
     * outside 0 to 122 relative to groundY are ignored.
     */
    private void storeStripPoint(int i, int i1, int i2) {
        try {
            int i3;
            if ((i3 = i1 - this.groundY) > -1 && i3 < this.stripLeft.length - 2) {
                this.stripLeft[i3] = (short) (i + this.stripLeft[i3 - 1] >> 1);
                this.stripLeft[i3 + 1] = (short) i;
                int i4 = 30;
                if (i2 >= 0) {
                    i4 = this.roadSpriteA.frameXs[i2];
                }
                this.stripRight[i3] = (short) (i + i4 + this.stripRight[i3 - 1] >> 1);
                this.stripRight[i3 + 1] = (short) (i + i4);
            }
        } catch (RuntimeException e1) {
            logDebug(new StringBuffer().append("excepcion guardando x de tira para y=").append(i1).append(" :").append(e1).toString());
        }
    }

    /**
     * Left edge at row i, or 0 for rows outside the table.
     */
    private int stripLeftAt(int i) {
        int i1 = 0;
        try {
            int i2;
            if ((i2 = i - this.groundY) > -1 && i2 < this.stripLeft.length - 1) {
                i1 = this.stripLeft[i2];
            }
        } catch (RuntimeException e1) {
            logDebug("excep pidiendo xIzq de tira");
        }
        return i1;
    }

    /**
     * Right edge at row i, or 0 for rows outside the table.
     */
    private int stripRightAt(int i) {
        short s = 0;
        try {
            int i1;
            if ((i1 = i - this.groundY) > -1 && i1 < this.stripRight.length - 1) {
                s = this.stripRight[i1];
            }
        } catch (RuntimeException e1) {
            logDebug("excep pidiendo xDer de tira");
        }
        return s;
    }

    /**
     * True when one code is a left object (1 to 4) and the other a right one (5 to 8).
     */
    private boolean isOppositeSide(int i, int i1) {
        if ((isLeftSide(i) && isRightSide(i1)) || (isRightSide(i) && isLeftSide(i1))) {
            return true;
        }
        return false;
    }

    /**
     * Left codes are 1 to 4, with 4 as the left filler. 5 to 8 are right codes, and 9 and up are
     * special, which includes every packed pair.
     */
    private static boolean isLeftSide(int i) {
        if (1 <= i && i < 5) {
            return true;
        }
        return false;
    }

    private static boolean isSpecial(int i) {
        if (9 <= i) {
            return true;
        }
        return false;
    }

    private static boolean isRightSide(int i) {
        if (5 <= i && i < 9) {
            return true;
        }
        return false;
    }

    /**
     * High code of a packed pair; lowPart gives the low code, so 6146 splits into 6 and 2.
     */
    private static int highPart(int i) {
        return i >> 10;
    }

    private int lowPart(int i) {
        return i - (highPart(i) << 10);
    }

    /**
     * Collision step. It tests the left and then the right road edge against the car, using the
     * codes drawObject recorded at lane 11. A pushing object moves panX away and starts a drift,
     * and a blocking one sets sideBlocked. It then places rivals coming from behind, pushes the
     * car off touching rivals, and handles off-road slowdown and dust. b values 0 and 1 run the
     * same tests, and the result is true when the car was pushed.
     */
    private boolean handleInput(byte b) {
        boolean z1 = false;
        this.sideBlocked = false;
        switch (b) {
            case 0:
                if (isActionItemStatic(this.actionLeft)) {
                    this.airLeft = 0;
                }
                if (Level.levelIndex == 6) {
                    this.airFall = -25;
                }
                // The left test needs the road's left edge at or inside the car's left and a real
                // object, neither 0 nor the filler 4.
                if (this.roadLeft - this.airLeft >= this.carLeft && this.actionLeft != 0 && this.actionLeft != 4) {
                    z1 = true;
                    if (!isActionItem(this.actionLeft)) {
                        // The push is small (2) at a gate not yet at the car, and otherwise 12 /
                        // (6 - gear), so gear 6 here would divide by zero.
                        this.jumpTimer = this.actionLeft == 9 && !this.archAtCar ? 2 : 12 / (6 - this.gear);
                        // The push moves panX by 73 * (5 * jumpTimer / 4) / 100: gear 3 gives a
                        // jumpTimer of 4 and a move of 3 pixels.
                        this.panX -= 73 * (this.jumpMul * 5 * this.jumpTimer / (this.jumpDiv * 4)) / 100;
                        this.rightDrift = false;
                        this.leftDrift = true;
                        if (!this.sideContact || this.actionLeft == 9) {
                            this.midlet.screen.spawnParticle(true, 2);
                        }
                    } else if (this.actionLeft != 0 && this.actionLeft != 4) {
                        this.sideBlocked = true;
                        z1 = false;
                    }
                    // A carry object spawns particle kind 1 once, when contact starts.
                    if (isCarryItem(this.actionLeft) && !this.sideContact) {
                        this.midlet.screen.spawnParticle(true, 1);
                    }
                    this.sideContact = true;
                    break;
                }
                // The right test mirrors the left one, with airFall as its margin and 8 as the
                // filler.
                if (this.roadRight + this.airFall <= this.carRight && this.actionRight != 0 && this.actionRight != 8) {
                    z1 = true;
                    if (!isActionItem(this.actionRight)) {
                        this.jumpTimer = this.actionLeft == 9 && !this.archAtCar ? 2 : 12 / (6 - this.gear);
                        this.panX += 73 * (this.jumpMul * 5 * this.jumpTimer / (this.jumpDiv * 4)) / 100;
                        this.rightDrift = true;
                        this.leftDrift = false;
                        if (!this.sideContact || this.actionLeft == 9) {
                            this.midlet.screen.spawnParticle(false, 2);
                        }
                    } else if (this.actionRight != 0 && this.actionRight != 8) {
                        this.sideBlocked = true;
                        z1 = false;
                    }
                    if (isCarryItem(this.actionRight) && !this.sideContact) {
                        this.midlet.screen.spawnParticle(false, 1);
                    }
                    this.sideContact = true;
                    break;
                }
                this.sideContact = false;
                break;
            case 1:
                if (isActionItemStatic(this.actionLeft)) {
                    this.airLeft = 0;
                }
                if (Level.levelIndex == 6) {
                    this.airFall = -25;
                }
                if (this.roadLeft - this.airLeft >= this.carLeft && this.actionLeft != 0 && this.actionLeft != 4) {
                    z1 = true;
                    if (!isActionItem(this.actionLeft)) {
                        this.jumpTimer = this.actionLeft == 9 && !this.archAtCar ? 2 : 12 / (6 - this.gear);
                        this.panX -= 73 * (this.jumpMul * 5 * this.jumpTimer / (this.jumpDiv * 4)) / 100;
                        this.rightDrift = false;
                        this.leftDrift = true;
                        if (!this.sideContact || this.actionLeft == 9) {
                            this.midlet.screen.spawnParticle(true, 2);
                        }
                    } else if (this.actionLeft != 0 && this.actionLeft != 4) {
                        this.sideBlocked = true;
                        z1 = false;
                    }
                    if (isCarryItem(this.actionLeft) && !this.sideContact) {
                        this.midlet.screen.spawnParticle(true, 1);
                    }
                    this.sideContact = true;
                    break;
                }
                if (this.roadRight + this.airFall <= this.carRight && this.actionRight != 0 && this.actionRight != 8) {
                    z1 = true;
                    if (!isActionItem(this.actionRight)) {
                        this.jumpTimer = this.actionLeft == 9 && !this.archAtCar ? 2 : 12 / (6 - this.gear);
                        this.panX += 73 * (this.jumpMul * 5 * this.jumpTimer / (this.jumpDiv * 4)) / 100;
                        this.rightDrift = true;
                        this.leftDrift = false;
                        if (!this.sideContact || this.actionLeft == 9) {
                            this.midlet.screen.spawnParticle(false, 2);
                        }
                    } else if (this.actionRight != 0 && this.actionRight != 8) {
                        this.sideBlocked = true;
                        z1 = false;
                    }
                    if (isCarryItem(this.actionRight) && !this.sideContact) {
                        this.midlet.screen.spawnParticle(false, 1);
                    }
                    this.sideContact = true;
                    break;
                }
                this.sideContact = false;
                break;
            default:
                break;
        }
        boolean blocked = false;
        for (int e = 0; e < 5; e++) {
            // Only rivals that are behind the car (depth below -6) and faster than it are placed.
            // While the car moves, the half of the road it is in picks 80 or 15. When it has
            // stopped, the rival gets a random spot on the free side, if that side is wider than
            // twice the car.
            if (this.enemyX[e] > this.speed && this.enemyHeights[e] < -6) {
                // coloca al rival que viene por detrás según el hueco libre de la carretera
                if (this.introY - this.roadLeft < this.roadRight - this.roadLeft >> 1) {
                    if (this.speed != 0) {
                        this.enemyTimers[e] = 80;
                        this.enemyFlags[e] = GameScreen2.toggleA;
                    } else if (GameScreen2.toggleA && this.roadRight - this.carRight > this.carRight - this.carLeft << 1) {
                        // Random spot: 80 minus up to a sixth of the free room to the right of the
                        // car.
                        this.enemyTimers[e] = 80 - (this.rngC.nextInt() >>> 1) % ((this.roadRight - this.carRight) / 6);
                        this.enemyFlags[e] = false;
                    } else if (!GameScreen2.toggleA && this.carLeft - this.roadLeft > this.carRight - this.carLeft << 1) {
                        this.enemyTimers[e] = 15 + (this.rngC.nextInt() >>> 1) % ((this.carLeft - this.roadLeft) / 6);
                        this.enemyFlags[e] = true;
                    }
                } else {
                    if (this.speed != 0) {
                        this.enemyTimers[e] = 15;
                        this.enemyFlags[e] = GameScreen2.toggleA;
                    } else if (GameScreen2.toggleA && this.roadRight - this.carRight > this.carRight - this.carLeft << 1) {
                        this.enemyTimers[e] = 80 - (this.rngC.nextInt() >>> 1) % ((this.roadRight - this.carRight) / 6);
                        this.enemyFlags[e] = false;
                    } else if (!GameScreen2.toggleA && this.carLeft - this.roadLeft > this.carRight - this.carLeft << 1) {
                        this.enemyTimers[e] = 15 + (this.rngC.nextInt() >>> 1) % ((this.carLeft - this.roadLeft) / 6);
                        this.enemyFlags[e] = true;
                    }
                }
            }
            // Rivals at depth 4 to 21 can touch the car. Their half width is a third of their
            // row's distance below the ground line, plus 3.
            if (this.enemyHeights[e] < 22 && this.enemyHeights[e] > 3) {
                int i2;
                if ((i2 = this.enemyPoints[e].posY - this.groundY - 1) < 0) {
                    i2 = 0;
                }
                int i3 = this.enemyPoints[e].posX - i2 / 3 - 3;
                int i4 = this.enemyPoints[e].posX + i2 / 3 + 3;
                // The rival's left edge is inside the car: the car is pushed right by 73 * (5 / (6
                // - gear)) / 100, which is 3 pixels in gear 5, 1 in gear 4 and 0 below. The drift
                // then continues in updateState.
                if (i3 >= this.carLeft && i3 <= this.carRight) {
                    z1 = true;
                    this.jumpTimer = 5 / (6 - this.gear);
                    this.panX += 73 * (this.jumpMul * this.jumpTimer / this.jumpDiv) / 100;
                    this.rightDrift = true;
                    this.leftDrift = false;
                    blocked = true;
                    // On the first contact frame: sparks and applyHit. A very close rival more
                    // than 50 km/h faster has its speed negated, and the car gains a gear up to 3.
                    // A close rival above 50 km/h otherwise loses 20.
                    if (!this.enemyContact) {
                        this.midlet.screen.spawnParticle(false, 2);
                        applyHit(this.speed, this.enemyX[e]);
                        this.enemyFlags[e] = false;
                        if (this.enemyHeights[e] < 12 && this.enemyX[e] > this.speed + 50) {
                            if (this.gear == 0 || this.gear < 3) {
                                this.gear++;
                            }
                            this.enemyX[e] = -this.enemyX[e];
                            this.enemyFlags[e] = true;
                        } else if (this.enemyHeights[e] < 12 && this.enemyX[e] > 50) {
                            this.enemyX[e] -= 20;
                        }
                    }
                    this.steerState = this.steerState < 4 ? 4 : 8;
                    this.enemyContact = true;
                } else if (i4 >= this.carLeft && i4 <= this.carRight || i3 <= this.carLeft && i4 >= this.carRight) {
                    z1 = true;
                    this.jumpTimer = 5 / (6 - this.gear);
                    this.panX -= 73 * (this.jumpMul * this.jumpTimer / this.jumpDiv) / 100;
                    this.rightDrift = false;
                    this.leftDrift = true;
                    blocked = true;
                    if (!this.enemyContact) {
                        this.midlet.screen.spawnParticle(true, 2);
                        applyHit(this.speed, this.enemyX[e]);
                        this.enemyFlags[e] = true;
                        if (this.enemyHeights[e] < 12 && this.enemyX[e] > this.speed + 50) {
                            if (this.gear == 0 || this.gear < 3) {
                                this.gear++;
                            }
                            this.enemyX[e] = -this.enemyX[e];
                            this.enemyFlags[e] = false;
                        } else if (this.enemyHeights[e] < 12 && this.enemyX[e] > 50) {
                            this.enemyX[e] -= 20;
                        }
                    }
                    this.steerState = this.steerState > 4 ? 4 : 0;
                    this.enemyContact = true;
                } else {
                    this.enemyContact = false;
                }
            }
        }
        if (!blocked) {
            this.enemyContact = false;
        }
        // Off-road means a road edge inside the car with no push; it costs speed through shiftDown
        // until speed falls 45 below where it left the road.
        if (this.roadLeft <= this.carLeft && this.roadRight >= this.carRight || z1 && !this.sideBlocked) {
            this.offRoad = false;
        } else {
            if (!this.offRoad) {
                this.offRoadSpeed = this.speed;
            }
            // Leaving the road at 120 keeps shifting down until speed is 75 or less. From a start
            // at 105 or below, where that limit is 60 or less, it goes on to 0.
            if (this.speed > 60 ? this.speed > this.offRoadSpeed - 45 : this.speed > 0) {
                shiftDown(1);
            }
            this.offRoad = true;
        }
        // Dust: i6 is the margin from each road edge (15, or 50, 40 and 25 on levels 2, 5 and 4)
        // and i5 the particle kind. Dust is also thrown when pulling away under 90 or 95 km/h,
        // when braking above 50, and once the race is finished.
        int i5 = 0;
        int i6 = 15;
        if (Level.levelIndex == 2) {
            i5 = 1;
            i6 = 50;
        }
        if (Level.levelIndex == 5) {
            i5 = 1;
            i6 = 40;
        }
        if (Level.levelIndex == 4) {
            i6 = 25;
        }
        if (this.roadLeft + i6 > this.carLeft - 6 || this.roadRight - i6 < this.carLeft - 6 || this.throttle && this.speed < 90 || this.braking && this.speed > 50 || this.midlet.screen.finished) {
            this.midlet.screen.spawnParticle(true, !this.sideBlocked ? i5 : 1);
        }
        if (this.roadRight - i6 < this.carRight + 6 || this.roadLeft + i6 > this.carRight + 6 || this.throttle && this.speed < 95 || this.braking && this.speed > 50 || this.midlet.screen.finished) {
            this.midlet.screen.spawnParticle(false, !this.sideBlocked ? i5 : 1);
        }
        return z1;
    }

    /**
     * True for objects whose definition has 0 in column 9, and for codes 0, 4, 8 and 11;
     * handleInput treats these as blocking.
     */
    private boolean isActionItem(int i) {
        int z = 0;
        int i1;
        if ((i1 = this.laneSpriteA[i]) != -1) {
            int p = lookupFrame(i1);
            if (Level.objectDefs[p][9] == 0) {
                z = 1;
            }
        }
        if (z == 0 && i != 11 && i != 4 && i != 8 && i != 0) {
            return false;
        }
        return true;
    }

    /**
     * True when the object's definition has 1 in column 11; codes without a sprite return false.
     */
    private boolean isCarryItem(int i) {
        boolean z = false;
        int i1;
        if ((i1 = this.laneSpriteA[i]) != -1) {
            int p = lookupFrame(i1);
            if (Level.objectDefs[p][11] == 1 || i == 11) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Codes 3, 7, 9 and 11 set airLeft to 0 in handleInput.
     */
    private static boolean isActionItemStatic(int i) {
        if (i != 9 && i != 11 && i != 3 && i != 7) {
            return false;
        }
        return true;
    }

    /**
     * The first damage value is overwritten. The real one is the speed gap plus a quarter of its
     * size. Damage that pushes progress past 50 costs a gear.
     */
    private void applyHit(int i, int i1) {
        this.damage = -this.gear * 13;
        // A car at 120 hitting a rival at 165 gives a gap of -45 and a quarter of 12 (the shift
        // floors -11.25 to -12). Damage is 33 and progress falls by 33, which speeds the car up.
        // The reverse gap gives -56, which costs a gear.
        this.damage = -(i - i1 + Math.abs(i - i1 >> 2));
        gearProgress -= this.damage;
        if (gearProgress > 50) {
            gearProgress -= 50;
            if (this.gear > 1) {
                this.gear = this.gear - 1;
            } else {
                gearProgress = 0;
                this.gear = 0;
            }
        }
    }

    /**
     * Hit strength is 2 at a gate not yet at the car, and two thirds of speed otherwise. At 120
     * km/h the damage of 80 leaves speed 40, gear 1 and progress 10.
     */
    private void startBrake() {
        this.damage = this.actionLeft == 9 && !this.archAtCar ? 2 : this.speed * 10 / 15;
        applyDamage(this.damage);
    }

    /**
     * Speed drops by i but never below 10, and gear and progress are rebuilt from it. Speed 90
     * gives gear 2 and progress 10, which updateState reads back as 50 + (50 - 10) = 90.
     */
    private final void applyDamage(int i) {
        this.speed = this.speed > i ? this.speed - i : 10;
        this.gear = (this.speed + 49) / 50;
        gearProgress = this.gear * 50 - this.speed;
    }

    /**
     * Level object id of a sprites slot for the current level.
     */
    private static int lookupFrame(int i) {
        return Level.objectIds[Level.levelIndex][i];
    }

    /**
     * Column 7 of an object definition: the type that sets the draw kind.
     */
    private static int lookupTypeA(int i) {
        return Level.objectDefs[i][7];
    }

    /**
     * Column 8 of an object definition: the run length between repeats.
     */
    private static int lookupTypeB(int i) {
        return Level.objectDefs[i][8];
    }

    /**
     * Type 2 on the right side (1) gives 3 + 4 + 1 = 8.
     */
    private static int computeSpacing(int i, int i1) {
        return 3 + (i << 1) + i1;
    }

    /**
     * Run length of a code's object, or 0 when the code has no sprite.
     */
    private int lookupValue(int i) {
        int i1 = 0;
        int i2;
        if ((i2 = this.laneSpriteA[i]) != -1) {
            int p = lookupFrame(i2);
            i1 = lookupTypeB(p);
        }
        return i1;
    }
}
