/*
 * Checks that a restart reloads progress from the record store: options, car and track unlocks,
 * and best times. The test writes those records, resets PMIDlet's statics as a fresh start would,
 * then runs the loading stages one by one on the host thread, with a host pause after the first.
 * It ends by selecting car 2. The default record keeps the picker on that car, but here car 2 is
 * stored false, so the menu moves on to state 12.
 */
package evol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {
  @Test
  public void restartKeepsOptionsUnlocksAndBestTimes() throws Exception {
    PMIDlet midlet = Play.start();
    boolean[] options = {true, false};
    boolean[] cars = {false, false, false, true, true};
    boolean[] tracks = {false, false, false, false, false, true, true, true, true};
    int[] times = {0, 0, 0, 0, 0, 0, 0, 0, 83450};
    RecordStorage.writeBooleans((byte) 1, options);
    RecordStorage.writeBooleans((byte) 2, cars);
    RecordStorage.writeBooleans((byte) 3, tracks);
    RecordStorage.writeInts((byte) 5, times);
    // A new start: the statics begin afresh, and the loading canvas runs the stages again.
    RecordStorage.expandNeeded = false;
    PMIDlet.flags = new boolean[] {false, false};
    // With state 0 and no screen, step runs the loading stages from the beginning.
    midlet.state = 0;
    midlet.screen = null;
    // Seven steps take state from 0 to 7, the same point Play.start waits for.
    for (int stage = 0; stage < 7; stage++) {
      Play.onHost(midlet::step);
      if (stage == 0) {
        // The host pauses the MIDlet before the scene is built.
        Play.onHost(midlet::pauseApp);
      }
    }
    assertArrayEquals(options, PMIDlet.flags);
    assertArrayEquals(times, midlet.menu.scores);
    assertArrayEquals(cars, RecordStorage.readBooleans(2, 5));
    assertArrayEquals(tracks, RecordStorage.readBooleans(3, 9));
    RecordStore store = RecordStore.openRecordStore("rGa77a7", false);
    // Reloading must not add records: there are still exactly five.
    assertEquals(5, store.getNumRecords());
    store.closeRecordStore();
    Play.key(53);
    Play.key(53);
    Play.key(-7);
    Play.key(54);
    Play.key(54);
    Play.key(-7);
    assertEquals(12, midlet.menu.state);
  }
}
