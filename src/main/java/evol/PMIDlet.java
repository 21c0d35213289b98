/*
 * Starts the application by showing a loading canvas, then builds storage, engine, menu and race
 * scene one stage per step call, finally handing the display to the engine. It holds statics
 * shared across the game: the engine, the text pages, a random source and the persisted menu
 * flags. startGame returns from a race to the menu, showing the best-time table after a new
 * record, and restartLevel re-enters the scene.
 */
package evol;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMIDlet extends MIDlet {

  public static GameScreen2 engine;
  private LoadingCanvas canvas =
      new LoadingCanvas(this);

  public static final PageLoader texts =
      new PageLoader("tx", false);

  public GameScreen menu = null;

  public GameScene screen =
      null;
  public int state = 0x00;

  public static Random random = new Random();

  public RoadScene game = null;

  static {
    String[] names = {"main", "about", "countdown", "agarre", "golpe", "salida"};
    String[] extraNames = {"aceleron", "checkpoint"};
    boolean[] defaults;
    defaults = new boolean[]{true, true, true, true, true};

    Runtime runtime = Runtime.getRuntime();
    runtime.totalMemory();
  }

  private static final boolean[] toggles = {false, false};

  /**
   * Sizes of the five records created in loadSettings: flags, car locks, postcard locks, cleared
   * flags, times.
   */
  public static final byte[] lengths =
      {(byte) toggles.length, 5, 9, 9, 9}; // persistent storage

  public static final byte[] codes = {0, 0, 0, 0, 2};

  /**
   * Menu toggles, replaced in step stage 1 by record 1 and rewritten there by GameScreen.select.
   */
  public static boolean[] flags = {false, false};

  public final void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  // Creates the records and writes their default values.
  private static void loadSettings() {
    for (byte id = 0; id < 5; id = (byte) (id + 1)) {
      RecordStorage.addRecord(codes[id], lengths[id]);
    }

    int[] zeroInts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Defaults: postcards at positions 0..2 and cars 0..1 start unlocked, every time is zero.
    boolean[] postcardLocks = {false, false, false, true, true, true, true, true, true};
    boolean[] carLocks = {false, false, true, true, true};
    boolean[] clearedFlags = {false, false, false, false, false, false, false, false, false};

    RecordStorage.writeBooleans((byte)1, toggles);
    RecordStorage.writeBooleans((byte)2, carLocks);
    RecordStorage.writeBooleans((byte)3, postcardLocks);
    RecordStorage.writeBooleans((byte)4, clearedFlags);
    RecordStorage.writeInts((byte) 5, zeroInts);
  }

  // Runs one start-up stage per call.
  public final void step() {
    switch (state) {
      case 0:
        try {
          new RecordStorage(5);
        } catch (RuntimeException runtimeException) {
          System.out.println("error instanciando registro");
          runtimeException.printStackTrace();
        }
        break;
      case 1:
        // Fresh storage gets its defaults before the flags are read from it.
        if (RecordStorage.expandNeeded) {
          loadSettings();
        }
        flags = RecordStorage.readBooleans(1, PMIDlet.flags.length);
        break;
      case 2:
        engine = new GameScreen2(this);
        System.out.println("motor, Settings, Efectos y Screen instanciados");
        break;
      case 3:
        menu = new GameScreen(this, true);
        System.out.println("menu instanciado");
        break;
      case 4:
        screen = new GameScene(this);
        System.out.println("pantalla instanciada");
        break;
      case 5:

        menu.reset(false);
        System.out.println("menu iniciado");
        break;
      case 6:

        engine.state = 0;
        Display.getDisplay(this).setCurrent(engine);
        // Dropping the canvas ends the repaint below for later calls.
        canvas = null;

        break;
    }
    // Advances once per call, so each stage runs a single time in order.
    state++;
    if (canvas != null) {
      canvas.repaint();
    }
  }

  public final void pauseApp()
  {
    // screen is null until stage 4, and a pause before then has nothing to pause. During play
    // this is the soft key's pause, which keeps speed and gear for resume; otherwise it only sets
    // the state.
    if (screen == null) {
      return;
    }
    if (screen.state == 6) {
      screen.onKeyPressed(-6);
    } else {
      screen.state = 1;
    }
  }

  public final void destroyApp(boolean conditional) {
    this.notifyDestroyed();
  }

  public final void exit() {
    destroyApp(true);
  }

  /**
   * Leaves a race: frees the level, reuses or builds a menu without splash, reopens it on the main
   * menu (or scores after a record), and restores the menu frame delay of 50.
   */
  public final void startGame() {
    game.levelData = null;
    game = null;
    screen.menuIndex = 0;
    System.gc();
    if (menu == null) {
      menu = new GameScreen(this, false);
    }
    menu.reset(true);
    menu.cursor = 0;
    menu.state = 2;
    // Copies the car and postcard last chosen in enterLevel back into the menu, so the car and
    // postcard pickers reopen on them.
    menu.car = GameScene.chosenCar;
    menu.selected = GameScene.chosenPostcard;
    if (screen.newRecord) {
      menu.state = 6;
    }
    engine.clock.frameDelay = 50;
    engine.state = 0;
    engine.repaint();
  }

  public final void restartLevel() {
    screen.menuIndex = 0;
    // A race runs at a 40 frame delay, matching enterLevel.
    engine.clock.frameDelay = 40;
    screen.enterScene();
    engine.repaint();
  }
}
