/*
 * Plays the start-up and menu screens on the one shared MIDlet, resetting to the splash before
 * each test. Every step goes through Play's key helpers, which run on the host's event thread and
 * then wait, so each assert sees the state the key left behind. Key 53 moves forward, 54 and 52
 * move the cursor, and -6 and -7 back out or select. Tests that change the help page or the
 * best-times record put the old value back in a finally block, because later tests reuse both.
 */
package evol;

import static evol.Play.key;
import static evol.Play.menuEntry;
import static evol.Play.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the menu screens, each from the splash. */
public class MenuTest {
  /**
   * Shared across tests because Play.start boots the emulator only once per JVM.
   */
  private static PMIDlet midlet;

  @BeforeClass
  public static void start() {
    midlet = Play.start();
  }

  @Before
  public void splash() {
    // Puts the cursor back on entry 0 and resets the menu, so every menuEntry walk begins from the
    // same place.
    Play.splash();
  }

  @Test
  public void startRunsTheLoadingStagesThenShowsTheSplash() throws Exception {
    // State 7 is the first state past the `state > 6` condition Play.start waits for.
    assertEquals(7, midlet.state);
    assertSame(PMIDlet.engine, Display.getDisplay(midlet).getCurrent());
    assertNotNull(midlet.screen);
    // A first start leaves five records, and record 5 holds 27 bytes: nine best times at three
    // bytes each.
    RecordStore store = RecordStore.openRecordStore("rGa77a7", false);
    assertEquals(5, store.getNumRecords());
    assertEquals(27, store.getRecordSize(5));
    store.closeRecordStore();
    assertArrayEquals(new boolean[] {false, false}, PMIDlet.flags);
    assertArrayEquals(new boolean[] {false, false, true, true, true}, RecordStorage.readBooleans(2, 5));
    assertArrayEquals(new boolean[] {false, false, false, true, true, true, true, true, true},
        RecordStorage.readBooleans(3, 9));
    assertArrayEquals(new boolean[9], RecordStorage.readBooleans(4, 9));
    assertArrayEquals(new int[9], RecordStorage.readInts(5, 9));
  }

  @Test
  public void splashTitleThenMenuWalksTheUnlockedEntries() {
    // At the splash, key 54 leaves the menu at state 0, and only two presses of 53 reach the main
    // menu.
    key(54);
    assertEquals(0, midlet.menu.state);
    key(53);
    assertEquals(1, midlet.menu.state);
    key(53);
    assertEquals(2, midlet.menu.state);
    // Entries 1, 4 and 5 are skipped, and after 8 the cursor wraps round to 0.
    int[] walk = {2, 3, 6, 7, 8, 0};
    for (int entry : walk) {
      key(54);
      assertEquals(entry, midlet.menu.cursor);
    }
    // Going back from 0 wraps to 8, then steps down through the open entries to 7.
    key(52);
    assertEquals(8, midlet.menu.cursor);
    key(52);
    assertEquals(7, midlet.menu.cursor);
  }

  @Test
  public void hostPauseInTheMenuLeavesTheMenuAnswering() {
    key(53);
    key(53);
    // The pause runs on the host thread, just as the host would call it. The menu must still take
    // key 54 afterwards and leave the cursor where it was.
    Play.onHost(midlet::pauseApp);
    key(54);
    assertEquals(2, midlet.menu.state);
    assertEquals(2, midlet.menu.cursor);
  }

  @Test
  public void helpTurnsPagesAndLeavesAtBothEnds() throws Exception {
    byte[] help = PMIDlet.texts.pages[41];
    // 240 bytes is long enough to need more than one help page. The first 30 are 0, and from index
    // 31 every fourth byte is 100.
    byte[] longText = new byte[240];
    for (int i = 0; i < longText.length; i++) {
      longText[i] = (byte) (i < 30 ? 0 : i % 4 == 3 ? 100 : i % 4);
    }
    PMIDlet.texts.pages[41] = longText;
    try {
      menuEntry(2);
      assertEquals(3, midlet.menu.state);
      // The page renderer is not ready 200 ms after opening, yet key 54 still turns the page at
      // once.
      Play.sleep(200);
      assertFalse(GameScreen2.ready);
      key(54);
      assertEquals(1, GameScreen2.pageIndex);
      waitFor(() -> GameScreen2.ready, 2000);
      key(52);
      assertEquals(0, GameScreen2.pageIndex);
      // Going back from page 0 leaves help for the main menu.
      key(52);
      assertEquals(2, midlet.menu.state);
      key(-7);
      key(54);
      waitFor(() -> GameScreen2.ready, 2000);
      key(54);
      assertEquals(2, midlet.menu.state);
      // A one-byte help page lets the test check a single glyph: the pixel at x 64 of row 21 must
      // match the first pixel of a1.png.
      PMIDlet.texts.pages[41] = new byte[] {1};
      key(-7);
      int[] row = new int[128];
      Play.paint(midlet.menu).getRGB(row, 0, 128, 0, 21, 128, 1);
      int[] glyph = new int[1];
      Image.createImage("/evol/png/a1.png").getRGB(glyph, 0, 1, 0, 0, 1, 1);
      assertEquals(glyph[0], row[64]);
    } finally {
      PMIDlet.texts.pages[41] = help;
    }
  }

  @Test
  public void controlsShowUntilBack() {
    menuEntry(3);
    assertEquals(4, midlet.menu.state);
    Play.paint(midlet.menu);
    key(-6);
    assertEquals(2, midlet.menu.state);
  }

  @Test
  public void creditsScrollUntilBack() {
    menuEntry(6);
    assertEquals(5, midlet.menu.state);
    waitFor(() -> midlet.menu.scrollY > 60, 3000);
    key(-6);
    assertEquals(2, midlet.menu.state);
  }

  @Test
  public void bestTimesListTheStoredTimes() {
    int[] times = new int[9];
    // The time goes into the slot that Level.tileOrder gives for the first place, so it shows up
    // in that row of the list.
    times[Level.tileOrder[0]] = 83450;
    RecordStorage.writeInts((byte) 5, times);
    try {
      // reset(false) makes the menu read the best times again, so the record just written shows up
      // in menu.scores.
      midlet.menu.reset(false);
      menuEntry(7);
      assertEquals(6, midlet.menu.state);
      assertArrayEquals(times, midlet.menu.scores);
      Play.paint(midlet.menu);
      // 83450 ms formats as 01.23.450, with 46 as the separator byte.
      assertArrayEquals(new byte[] {0, 1, 46, 2, 3, 46, 4, 5, 0},
          GameScene.formatTime(midlet.menu.scores[Level.tileOrder[0]]));
      // A stored time of zero formats as the fixed pattern of 51 and 100 bytes, not as digits.
      assertArrayEquals(new byte[] {51, 100, 51, 100, 51, 100, 51},
          GameScene.formatTime(midlet.menu.scores[Level.tileOrder[1]]));
      key(-6);
      assertEquals(2, midlet.menu.state);
    } finally {
      RecordStorage.writeInts((byte) 5, new int[9]);
    }
  }

  @Test
  public void carPickerSlidesAndRefusesABlockedCar() {
    menuEntry(0);
    assertEquals(13, midlet.menu.state);
    key(54);
    assertEquals(1, midlet.menu.car);
    key(54);
    assertEquals(2, midlet.menu.car);
    Play.paint(midlet.menu);
    // With the default cars record, selecting car 2 keeps the picker at state 13.
    key(-7);
    assertEquals(13, midlet.menu.state);
    // Stepping back to car 1 and selecting it moves on to state 12.
    key(52);
    key(-7);
    assertEquals(12, midlet.menu.state);
    key(-6);
    assertEquals(13, midlet.menu.state);
    key(-6);
    assertEquals(2, midlet.menu.state);
  }
}
