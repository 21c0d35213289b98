/*
 * Plays the track picker and whole races on the shared MIDlet, from the splash and back to the
 * menu. Play.loadRace and Play.race take a test to a loaded or a running race. Tests then read or
 * set the statics of RoadScene, GameScene and Level to steer timing and results. After each test
 * the progress records are rewritten to their first-start values, so unlocks and best times from
 * one race never leak into the next.
 */
package evol;

import static evol.Play.key;
import static evol.Play.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The track picker and the race, each from the splash and back to the menu. */
public class RaceTest {
  private static PMIDlet midlet;

  @BeforeClass
  public static void start() {
    midlet = Play.start();
  }

  @Before
  public void splash() {
    Play.splash();
  }

  /**
   * Runs after every test, even a failed one. It leaves the race through Play.splash before it
   * resets the records.
   */
  @After
  public void records() {
    Play.splash();
    defaults();
  }

  /** The progress records as a first start writes them. */
  private static void defaults() {
    RecordStorage.writeBooleans((byte) 2, new boolean[] {false, false, true, true, true});
    RecordStorage.writeBooleans((byte) 3, new boolean[] {false, false, false, true, true, true, true, true, true});
    RecordStorage.writeBooleans((byte) 4, new boolean[9]);
    RecordStorage.writeInts((byte) 5, new int[9]);
  }

  @Test
  public void trackPickerRefusesABlockedTrackAndLoadsAnOpenOne() {
    // Entry 0 opens the car picker, and selecting car 0 opens the track picker at state 12.
    Play.menuEntry(0);
    key(-7);
    assertEquals(12, midlet.menu.state);
    key(-6);
    assertEquals(13, midlet.menu.state);
    key(-7);
    // Three presses of 54 from place 0 land on place 3, which the default tracks record blocks, so
    // selecting it stays at state 12.
    for (int i = 0; i < 3; i++) {
      key(54);
    }
    assertEquals(3, midlet.menu.selected);
    Play.paint(midlet.menu);
    key(-7);
    assertEquals(12, midlet.menu.state);
    // Place 2 is open. Selecting it sets the engine to state 1 and the screen to state 5, and maps
    // the place to a level through Level.tileOrder.
    key(52);
    key(-7);
    assertEquals(1, PMIDlet.engine.state);
    assertEquals(5, midlet.screen.state);
    assertEquals(2, GameScene.chosenPostcard);
    assertEquals(Level.tileOrder[2], GameScene.level);
  }

  @Test
  public void raceLoadsStepByStepAndSelectWaitsForTheEnd() {
    // The game's console output is captured so that it can be checked for the preload message and
    // for any error text.
    String printed = Play.output(() -> {
      Play.menuEntry(0);
      key(-7);
      key(-7);
      assertTrue(midlet.screen.loading);
      // Key 53 during loading is ignored, and the screen stays at state 5.
      key(53);
      assertEquals(5, midlet.screen.state);
      waitFor(() -> !midlet.screen.loading, 20000);
    });
    assertTrue(printed, printed.contains("motor precargado"));
    Play.assertClean(printed);
    Level track = midlet.game.levelData;
    assertNotNull(track.curves);
    assertNotNull(track.objects);
    assertNotNull(track.backgrounds[0]);
    assertNotNull(midlet.game.roadSpriteA);
    assertNotNull(midlet.game.sprites[0]);
    // Once loading ends, key 53 starts the race at state 6.
    key(53);
    assertEquals(6, midlet.screen.state);
  }

  @Test
  public void carGathersSpeedSteersBrakesAndPassesTheCheckpoint() {
    Play.loadRace();
    key(53);
    assertEquals(0, midlet.game.gear);
    waitFor(() -> midlet.screen.started, 30000);
    Play.sleep(100);
    assertEquals(Level.layerSpeeds[GameScene.level], Level.scrollPhase);
    // The countdown starts at scrollSpeed * 10 / 38, and the test allows up to 3 ticks for the 100
    // ms wait. For example, a scrollSpeed of 380 gives a start of 100, so the countdown must read
    // 98 to 100.
    assertTrue(GameScene.countdown > Level.scrollSpeed * 10 / 38 - 3 && GameScene.countdown <= Level.scrollSpeed * 10 / 38);
    RoadScene game = midlet.game;
    waitFor(() -> game.gear >= 3, 10000);
    int roadX = game.currentFrame();
    Play.press(52);
    // Holding 52 lowers steerState below 4 and raises currentFrame by more than 20, and releasing
    // it leaves rightDrift set.
    waitFor(() -> game.steerState < 4 && game.currentFrame() > roadX + 20, 3000);
    Play.release(52);
    assertTrue(game.rightDrift);
    int swayX = game.currentFrame();
    waitFor(() -> game.currentFrame() > swayX, 2000);
    Play.press(54);
    // Holding 54 does the mirror: steerState rises above 4 and the frame falls back by more than
    // 20.
    waitFor(() -> game.steerState > 4 && game.currentFrame() < swayX - 20, 3000);
    Play.release(54);
    int gear = game.gear;
    Play.press(53);
    // Holding 53 brakes and drops the gear, and pressing 50 while 53 is still down ends the
    // braking.
    waitFor(() -> game.braking && game.gear < gear, 5000);
    Play.press(50);
    waitFor(() -> !game.braking, 1000);
    Play.release(50);
    Play.release(53);
    int slow = game.speed;
    waitFor(() -> game.speed > slow + 20, 5000);
    assertTrue(GameScene.seconds + GameScene.minutes > 0);
    // A stall of the host drives on after it.
    Play.onHost(() -> Play.sleep(2100));
    Play.sleep(300);
    assertEquals(6, midlet.screen.state);
  }

  /**
   * Both key -7 and the host's pauseApp must zero speed and gear and park them in savedSpeed and
   * savedGear. Resuming with 53 puts the saved gear back.
   */
  @Test
  public void pauseKeepsSpeedAndGearForResumeThenQuitReturnsToTheMenu() {
    RoadScene game = Play.race();
    key(-7);
    assertEquals(1, midlet.screen.state);
    assertEquals(0, game.speed);
    assertEquals(0, game.gear);
    int gear = midlet.screen.savedGear;
    assertTrue(gear >= 3 && midlet.screen.savedSpeed > 0);
    key(53);
    assertEquals(6, midlet.screen.state);
    assertEquals(gear, game.gear);
    Play.sleep(200);
    assertTrue(game.speed > 0);
    Play.onHost(midlet::pauseApp);
    assertEquals(1, midlet.screen.state);
    assertEquals(0, game.gear);
    assertTrue(midlet.screen.savedGear >= 3);
    // In the pause menu, 54 steps menuIndex and 53 opens the entry: entry 4 shows state 4 until
    // -6, and entry 1 leads to state 7, where -7 returns to the main menu.
    key(54);
    key(54);
    assertEquals(4, midlet.screen.menuIndex);
    key(53);
    assertEquals(4, midlet.screen.state);
    key(-6);
    assertEquals(1, midlet.screen.state);
    key(52);
    assertEquals(1, midlet.screen.menuIndex);
    key(53);
    assertEquals(7, midlet.screen.state);
    key(-7);
    assertEquals(0, PMIDlet.engine.state);
    assertEquals(2, midlet.menu.state);
  }

  @Test
  public void finishedRaceStoresItsTimeAndTheResultLeadsToTheBestTimes() {
    Play.race();
    // Calling updateCountdown by hand with scrollPhase at 1 pushes the race to its end without
    // driving the whole track.
    Level.scrollPhase = 1;
    waitFor(() -> {
      Play.onHost(midlet.screen::updateCountdown);
      return midlet.screen.finished;
    }, 5000);
    assertTrue(midlet.screen.levelComplete);
    waitFor(() -> midlet.screen.state == 10, 20000);
    waitFor(() -> midlet.screen.newRecord, 2000);
    int level = GameScene.level;
    assertTrue(RecordStorage.readBooleans(4, 9)[level]);
    int time = RecordStorage.readInts(5, 9)[level];
    // The stored best time is the race clock in milliseconds. For example, 1 min 23 s 450 ms gives
    // 60000 + 23000 + 450 = 83450.
    assertEquals(GameScene.minutes * 60000 + GameScene.seconds * 1000 + GameScene.millis, time);
    assertTrue(time > 0);
    key(53);
    // A new record leads from the result to the best-times menu at state 6.
    assertEquals(0, PMIDlet.engine.state);
    assertEquals(6, midlet.menu.state);
  }

  @Test
  public void timeOverSlowsToAStopAndStoresNothing() {
    Play.race();
    // With the countdown at zero, time runs out. The race reaches state 10 not complete, with the
    // car stopped and both records untouched.
    GameScene.countdown = 0;
    waitFor(() -> midlet.screen.state == 10, 20000);
    assertFalse(midlet.screen.levelComplete);
    assertEquals(0, midlet.game.speed);
    assertArrayEquals(new boolean[9], RecordStorage.readBooleans(4, 9));
    assertArrayEquals(new int[9], RecordStorage.readInts(5, 9));
    key(53);
    assertEquals(2, midlet.menu.state);
  }

  @Test
  public void gearsRiseOneAtATimeAndAHitCostsTwoThirdsOfTheSpeed() {
    Play.loadRace();
    key(53);
    RoadScene game = midlet.game;
    int gear = 0;
    long top = 0;
    long end = System.currentTimeMillis() + 20000;
    // The gear is sampled every 10 ms. It may never jump by more than one or pass 5, and speed may
    // never pass 250. Sampling goes on for a further second once gear 5 is reached.
    while (top == 0 || System.currentTimeMillis() < top) {
      assertTrue("no top gear", System.currentTimeMillis() < end);
      int now = game.gear;
      assertTrue(now <= gear + 1 && now <= 5 && game.speed <= 250);
      if (now == 5 && top == 0) {
        top = System.currentTimeMillis() + 1000;
      }
      gear = now;
      Play.sleep(10);
    }
    Play.press(53);
    waitFor(() -> game.gear < 4, 5000);
    Play.release(53);
    Play.press(52);
    int before = game.speed;
    end = System.currentTimeMillis() + 20000;
    // The loop ends at the first sample below before minus two thirds of before, plus 10. For
    // example, with before at 150 the limit is 150 - 100 + 10 = 60, and the hit speed must then be
    // at least 40.
    while (game.speed >= before - before * 10 / 15 + 10) {
      assertTrue("no hit", System.currentTimeMillis() < end);
      before = game.speed;
      Play.sleep(10);
    }
    assertTrue(game.speed >= before - before * 10 / 15 - 10);
    Play.release(52);
  }

  @Test
  public void resultHandsOutTheUnlocksByTracksDone() {
    Play.loadRace();
    // Engine state 2 is set so the result screen can be painted straight away, without a finished
    // race.
    Play.onHost(() -> PMIDlet.engine.state = 2);
    int level = GameScene.level;
    Graphics g = Image.createImage(128, 128).getGraphics();
    int[][] cases = {
      // tracks done before, car to open (-1 none), first track place to open (-1 none), last one
      {1, 2, -1, -1}, {2, -1, 3, 4}, {3, -1, -1, -1}, {4, -1, 5, 7}, {5, 3, -1, -1}, {7, 4, 8, 8}};
    for (int[] c : cases) {
      boolean[] done = new boolean[9];
      // Marks the first c[0] tracks other than the current level as done, so this race adds one
      // more.
      for (int i = 0, n = 0; n < c[0]; i++) {
        if (i != level) {
          done[i] = true;
          n++;
        }
      }
      defaults();
      RecordStorage.writeBooleans((byte) 4, done);
      result(g, 60000);
      boolean[] cars = RecordStorage.readBooleans(2, 5);
      boolean[] tracks = RecordStorage.readBooleans(3, 9);
      for (int car = 2; car < 5; car++) {
        // Opening an entry means its stored flag becomes false. Every car and track outside the
        // row's values keeps its default true.
        assertEquals("car " + car + " after " + c[0], car != c[1], cars[car]);
      }
      for (int track = 3; track < 9; track++) {
        assertEquals("track " + track + " after " + c[0], track < c[2] || track > c[3], tracks[track]);
      }
      assertEquals(c[1] != -1, midlet.screen.carUnlocked);
      assertEquals(c[2] != -1, midlet.screen.postcardUnlocked);
      assertTrue(midlet.screen.newRecord);
    }
    int[] times = RecordStorage.readInts(5, 9);
    assertEquals(60000, times[level]);
    // After the 60000 ms record, 70000 is no record and 50000 is. Neither time opens anything,
    // because the done flags are already set.
    for (int time : new int[] {70000, 50000}) {
      result(g, time);
      assertEquals(time < 60000, midlet.screen.newRecord);
      assertFalse(midlet.screen.carUnlocked || midlet.screen.postcardUnlocked);
    }
    assertEquals(50000, RecordStorage.readInts(5, 9)[level]);
  }

  /** A finished race in the given time, entered afresh and shown at its result. */
  private static void result(Graphics g, int time) {
    Play.onHost(() -> {
      midlet.screen.enterScene();
      midlet.screen.state = 10;
      midlet.screen.levelComplete = true;
      GameScene.minutes = time / 60000;
      GameScene.seconds = time % 60000 / 1000;
      midlet.screen.paint(g);
    });
  }
}
