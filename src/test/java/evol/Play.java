package evol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, in this JVM, and plays it with the phone's keys,
 * handed on from the host's event thread as the host does.
 */
final class Play {
  /**
   * One MIDlet per JVM, shared by every test class.
   */
  static PMIDlet midlet;

  static PMIDlet start() {
    if (midlet == null) {
      // The emulator runs on its own thread so that this one can poll for the MIDlet.
      new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "evol.PMIDlet"})).start();
      // A state above 6 means the loading stages are done. MenuTest expects 7.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof PMIDlet
          && ((PMIDlet) MIDletBridge.getCurrentMIDlet()).state > 6, 30000);
      midlet = (PMIDlet) MIDletBridge.getCurrentMIDlet();
    }
    return midlet;
  }

  static void key(int keyCode) {
    press(keyCode);
    // The pauses give the game's own thread time to act on each press and each release.
    sleep(60);
    release(keyCode);
    sleep(60);
  }

  static void press(int keyCode) {
    onHost(() -> PMIDlet.engine.keyPressed(keyCode));
  }

  static void release(int keyCode) {
    onHost(() -> PMIDlet.engine.keyReleased(keyCode));
  }

  /** Runs the action on the host's event thread, in turn with its paints and keys, and waits for it. */
  static void onHost(Runnable action) {
    CountDownLatch done = new CountDownLatch(1);
    RuntimeException[] thrown = new RuntimeException[1];
    // callSerially queues the action behind the paints and events already pending on the host
    // thread.
    Display.getDisplay(midlet).callSerially(() -> {
      try {
        action.run();
      } catch (RuntimeException e) {
        // Kept here and rethrown on the test thread, so the failure fails the test and not the
        // host thread.
        thrown[0] = e;
      } finally {
        done.countDown();
      }
    });
    try {
      // The limit turns a stuck host thread into a failure instead of a hang.
      assertTrue("host thread busy", done.await(10, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    if (thrown[0] != null) {
      throw thrown[0];
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // The condition is checked before each sleep, so one that already holds returns at once.
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(20);
    }
  }

  /** Back to the splash, as start-up stage 5 leaves the menu, with the cursor on the first entry. */
  static void splash() {
    if (midlet.game != null) {
      // A race in progress is left first, on the host thread.
      onHost(midlet::startGame);
    }
    midlet.menu.cursor = 0;
    midlet.menu.reset(false);
  }

  /** From the splash: title, main menu, then select menu entry n. */
  static void menuEntry(int n) {
    key(53);
    key(53);
    // n must be an entry the cursor reaches, or this loop never ends.
    while (midlet.menu.cursor != n) {
      key(54);
    }
    key(-7);
  }

  /** From the splash to the loaded race on the first track with the first car, not yet started. */
  static void loadRace() {
    menuEntry(0);
    // Two confirms: the first car, then the first track.
    key(-7);
    key(-7);
    waitFor(() -> !midlet.screen.loading, 20000);
  }

  /** A started race, past the countdown and the first pass of the checkpoint. */
  static RoadScene race() {
    loadRace();
    key(53);
    waitFor(() -> midlet.screen.started && midlet.game.gear >= 3, 30000);
    return midlet.game;
  }

  static Image paint(GameScreen menu) {
    Image screen = Image.createImage(128, 128);
    onHost(() -> menu.paint(screen.getGraphics()));
    return screen;
  }

  /** The game printed no load failure ("error ...", "falla ...") and no stack trace. */
  static void assertClean(String printed) {
    assertFalse(printed, printed.contains("error") || printed.contains("falla") || printed.contains("Exception"));
  }

  /** Runs the action and returns what the game printed meanwhile. */
  static String output(Runnable action) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush, so nothing printed is left in a buffer when the stream is swapped back.
    System.setOut(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      // Restored even when the action throws.
      System.setOut(out);
    }
    return buffer.toString();
  }
}
