/*
 * Checks the low-level formats the game is built on: how RecordStorage packs booleans and ints,
 * how PageLoader splits a text table into pages, how numbers and times become glyph bytes, and
 * whether every track's data loads with positions that rise strictly. The record test writes
 * straight to the record store to see how raw bytes are read back, then restores the zeroed
 * records. The track test swaps a fresh RoadScene into the shared MIDlet and removes it again at
 * the end.
 */
package evol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: records, the text table, number and time formats, track data. */
public class RulesTest {
  private static PMIDlet midlet;

  @BeforeClass
  public static void start() {
    midlet = Play.start();
  }

  @Test
  public void recordsKeepBooleansAsOneAndIntsInThreeBytes() throws Exception {
    RecordStorage.writeInts((byte) 5, new int[] {0, 70000, 16777215, 16777216, -1, 0, 0, 0, 0});
    // Ints are kept in three bytes, so only the low 24 bits survive: 16777216 reads back as 0 and
    // -1 as 16777215.
    assertArrayEquals(new int[] {0, 70000, 16777215, 0, 16777215, 0, 0, 0, 0}, RecordStorage.readInts(5, 9));
    RecordStore store = RecordStore.openRecordStore("rGa77a7", false);
    // Raw bytes 1, 0, 2, 1: only a byte equal to 1 reads as true, so the 2 reads as false.
    store.setRecord(4, new byte[] {1, 0, 2, 1, 0, 0, 0, 0, 0}, 0, 9);
    store.closeRecordStore();
    assertArrayEquals(new boolean[] {true, false, false, true, false, false, false, false, false},
        RecordStorage.readBooleans(4, 9));
    RecordStorage.writeBooleans((byte) 4, new boolean[] {false, true, false, false, false, false, false, false, true});
    assertArrayEquals(new boolean[] {false, true, false, false, false, false, false, false, true},
        RecordStorage.readBooleans(4, 9));
    RecordStorage.writeBooleans((byte) 4, new boolean[9]);
    RecordStorage.writeInts((byte) 5, new int[9]);
  }

  @Test
  public void textTableSplitsIntoPagesAndStopsAtTheEndMark() {
    for (int page = 0; page < 94; page++) {
      // The test text table holds two bytes per page, the tens and units of the page index, for 94
      // pages.
      assertArrayEquals(new byte[] {(byte) (page / 10), (byte) (page % 10)}, PMIDlet.texts.pages[page]);
    }
    // Without the flag, "pt" yields two pages and nothing after them. With the flag, everything
    // comes back as one page, with 101 bytes between the pieces.
    PageLoader pages = new PageLoader("pt", false);
    assertArrayEquals(new byte[] {1, 2}, pages.pages[0]);
    assertArrayEquals(new byte[] {3, 4}, pages.pages[1]);
    assertNull(pages.pages[2]);
    assertArrayEquals(new byte[] {1, 2, 101, 3, 4, 101, 5, 101, 6, 6, 101, 7}, new PageLoader("pt", true).pages[0]);
    assertEquals(3000, new PageLoader("full", true).pages[0].length);
  }

  @Test
  public void numbersAndTimesFormatAsGlyphs() {
    // The second argument is the least number of digits: 7 is padded to 007, and longer numbers
    // keep all their digits.
    assertArrayEquals(new byte[] {0, 0, 7}, GameScreen2.formatNumber(7, 3));
    assertArrayEquals(new byte[] {1, 2, 3, 4}, GameScreen2.formatNumber(1234, 2));
    assertArrayEquals(new byte[] {0}, GameScreen2.formatNumber(0, 1));
    // A negative number gets a leading 51 before its padded digits.
    assertArrayEquals(new byte[] {51, 0, 5}, GameScreen2.formatNumber(-5, 2));
    assertArrayEquals(new byte[] {0, 1, 46, 2, 3, 46, 4, 5, 0}, GameScene.formatTime(83450));
    // -1005 ms formats as a 51 sign and then 00.01.005.
    assertArrayEquals(new byte[] {51, 0, 0, 46, 0, 1, 46, 0, 0, 5}, GameScene.formatTime(-1005));
    assertArrayEquals(new byte[] {51, 100, 51, 100, 51, 100, 51}, GameScene.formatTime(0));
  }

  @Test
  public void everyTrackLoadsWithPositionsRisingStrictly() {
    // Track loading writes road sprites into midlet.game, so a fresh RoadScene has to be in place
    // first.
    midlet.game = new RoadScene(midlet);
    String printed = Play.output(() -> {
      for (int place = 0; place < 9; place++) {
        GameScene.chosenPostcard = place;
        GameScene.level = Level.tileOrder[place];
        Level track = new Level(midlet);
        // loadStep is called until it returns 8 or more, which is when the track has finished
        // loading.
        while (track.loadStep() < 8) {
        }
        assertNotNull(track.backgrounds[track.backgrounds.length - 1]);
        assertNotNull(midlet.game.roadSpriteB);
        // Curves, potholes and objects must all rise strictly in their first column and stay
        // within the scroll length.
        rising(track.curves, Level.scrollSpeed);
        rising(track.potholes, Level.scrollSpeed);
        rising(track.objects, Level.scrollSpeed);
        assertArrayEquals(new int[] {3, 10}, track.objects[0]);
        assertArrayEquals(new int[] {4, 0}, track.objects[1]);
      }
      for (int car = 0; car < 5; car++) {
        // Each car's preload runs as well, so the console check also covers all five cars.
        GameScene.speedIndex = car;
        midlet.game.preload(1);
      }
    });
    // A morph whose start and end fall on the same frame tints the frames after it fully.
    int[] pixel = new int[1];
    new ClipAnimation("o0", 20, 0, 8, false, new int[] {50, 55, 0, 100, 0}, 0).frameImages[7]
        .getRGB(pixel, 0, 1, 0, 0, 1, 1);
    assertEquals(0xff000000, pixel[0]);
    Play.assertClean(printed);
    midlet.game = null;
  }

  private static void rising(int[][] positions, int length) {
    for (int i = 1; i < positions.length; i++) {
      assertTrue(positions[i][0] > positions[i - 1][0]);
    }
    // The last position may reach the track length plus the number of entries, but no further.
    assertTrue(positions[positions.length - 1][0] <= length + positions.length);
  }
}
