/*
 * Runs the front-end screens of a 128×128 display: a splash and title image, a main menu, a paged
 * message, an icon table, scrolling text, a best-time table, an exit prompt, and car and postcard
 * pickers that lead into a race. The byte field state picks what paint draws and how keyPressed
 * routes keys to select, back, nextItem and previousItem, which change state, cursor, car or
 * selected. reset reads lock flags and best times from RecordStorage, and drawing and selecting
 * use them. Picker moves start a slide that the paint methods advance one step per frame.
 */
package evol;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen {
  private final PMIDlet midlet;
  private boolean titleReady = false;
  /**
   * Screen code: 0 splash, 1 title, 2 main menu, 3 paged message, 4 icon table, 5 scrolling lines,
   * 6 best times, 11 exit prompt, 12 postcard picker, 13 car picker; any other value paints only
   * the black background.
   */
  public byte state;
  /**
   * Main-menu entry index 0..8, used with both itemTexts and unlocked.
   */
  public int cursor = 1;
  private int lineCount = 0;
  /**
   * Rows for state 5, filled by loadTexts and dropped on leaving that screen; lineCount says how
   * many paint reads.
   */
  private byte[][] lines = null;
  public Image backImage = null;
  /**
   * Car picker position 0..4; GameScene.indexOrder maps it to the index used for stats, names and
   * sprite frame.
   */
  public int car = 0;
  /**
   * Postcard picker position 0..8; Level.tileOrder maps it to the level index.
   */
  public int selected = 0;
  /**
   * Lock flags by picker position, replaced by reset from record 3 (postcards) and record 2
   * (cars).
   */
  private boolean[] postcardLocked = new boolean[9];
  private boolean[] carLocked = new boolean[5];
  /**
   * Best times indexed by level index rather than picker position, replaced by reset from record
   * 5.
   */
  public int[] scores = new int[9];
  private byte[][] itemTexts = new byte[9][];
  /**
   * Menu entries whose flag is false are skipped when the cursor moves.
   */
  public boolean[] unlocked = new boolean[9];
  /**
   * Pixels the state-5 text has moved up; paint adds 2 per frame.
   */
  public int scrollY = 0;
  private final ClipAnimation postales =
      new ClipAnimation("postales", 9, 3, 46, 23, null, null, false);
  private final ClipAnimation coches =
      new ClipAnimation("coches", 5, 5, 47, 24, null, null, false);
  /**
   * X of the incoming picker item in eighths of a pixel, so 512 is the screen centre x 64 and 1024
   * the right edge.
   */
  private int slideX = 64;
  /**
   * X of the outgoing item during a slide, also in eighths of a pixel.
   */
  private int slideTarget = 0;
  /**
   * Outgoing positions; select sets them to 0 before a picker opens, because paintPostales looks
   * up prevSelected on every frame.
   */
  private int prevSelected = -20;
  private int prevCar = -20;
  private boolean sliding = false;
  private boolean slidingLeft = false;
  private Image blockImage;
  /**
   * Positions the postcard picker skips while moving; all start false.
   */
  private final boolean[] cleared = {false, false, false, false, false, false, false, false, false};

  /**
   * Fills the menu label table and reachability flags; with loadSplash the splash image for state
   * 0 is loaded, otherwise backImage stays null until paintTitle loads the title image on first
   * draw. A failed load leaves the image null.
   */
  public GameScreen(PMIDlet midlet, boolean loadSplash) {
    if (this.blockImage == null) {
      try {
        this.blockImage = Image.createImage("/evol/png/blok.png");
      } catch (IOException ioException) {
        this.blockImage = null;
      }
    }

    this.midlet = midlet;
    // itemTexts[i] is the label of menu entry i; entries 1, 4 and 5 start unreachable by the arrow
    // keys.
    this.itemTexts[0] = PMIDlet.texts.pages[1];
    this.unlocked[0] = true;
    this.itemTexts[1] = PMIDlet.texts.pages[0];
    this.unlocked[1] = false;
    this.itemTexts[2] = PMIDlet.texts.pages[3];
    this.unlocked[2] = true;
    this.itemTexts[3] = PMIDlet.texts.pages[4];
    this.unlocked[3] = true;
    this.itemTexts[4] = PMIDlet.texts.pages[5];
    this.unlocked[4] = false;
    this.itemTexts[5] = PMIDlet.texts.pages[6];
    this.unlocked[5] = false;
    this.itemTexts[6] = PMIDlet.texts.pages[7];
    this.unlocked[6] = true;
    this.itemTexts[7] = PMIDlet.texts.pages[9];
    this.unlocked[7] = true;
    this.itemTexts[8] = PMIDlet.texts.pages[8];
    this.unlocked[8] = true;
    // Overrides the field initializer's 1, so the menu opens on entry 0.
    this.cursor = 0;
    if (loadSplash) {
      try {
        this.backImage = Image.createImage("/evol/png/ps.png");
      } catch (IOException ioException) {
        this.backImage = null;
      }
    }
  }

  /**
   * Draws the car picker: title, the centred car with its name, an optional outgoing car while
   * sliding, a block overlay if locked, and three info lines built from the car's two stat tables
   * and description text.
   */
  private final void paintCars(Graphics g) {
    byte[] header = PMIDlet.texts.pages[14];
    byte[] footer = PMIDlet.texts.pages[22];
    // The picker position is turned into a data index first; names come from pages 63+index and
    // descriptions from 68+index.
    int carIdx = GameScene.indexOrder[this.car];
    int speedA = GameScene.speedScales[carIdx];
    int speedB = GameScene.altScales[carIdx];
    byte[] carName = PMIDlet.texts.pages[63 + carIdx];
    byte[] carDesc = PMIDlet.texts.pages[68 + carIdx];
    byte[] carNameC = GameScreen2.concat(carName, new byte[0], true);
    boolean dimmed = false;
    if (this.sliding) {
      int prevCarIdx = GameScene.indexOrder[this.prevCar];
      byte[] prevName = PMIDlet.texts.pages[63 + prevCarIdx];
      // Exit point for the outgoing car: half a frame width plus 4 pixels past the right edge, or
      // past the left edge when slidingLeft, again in eighths.
      int targetX = (128 + (this.coches.frameWidth >> 1) + 4) << 3;
      if (this.slidingLeft) {
        targetX = -((this.coches.frameWidth >> 1) + 4 << 3);
      }

      // Eases slideX a third of the way toward 528 each frame; from 0 it goes 176, 293, 371, 423,
      // 458, 481, 496, that is x 22 to 62.
      this.slideX += (528 - this.slideX) / 3;
      this.slideTarget += (targetX - this.slideTarget) / 3;
      paintCar(g, this.slideTarget >> 3, 21, this.coches, prevCarIdx, prevName);
      // Stops once the car is within 3 pixels of x 64 (62..66 after the shift) and snaps it to
      // exactly 512; aiming at 528 rather than 512 ensures integer steps from either side reach
      // that band.
      if (Math.abs((this.slideX >> 3) - 64) < 3) {
        this.sliding = false;
        this.slideX = 512;
      }
    }

    GameScreen2.drawText(g, PMIDlet.texts.pages[47], 64, 10, (byte) 16, GameScreen2.mainFont);
    paintCar(g, this.slideX >> 3, 21, this.coches, carIdx, carNameC);
    // A locked car is shown covered with the block image and its select action is refused.
    if (this.carLocked[this.car]) {
      dimmed = true;
      g.drawImage(this.blockImage, 64, 43, Graphics.HCENTER | Graphics.BOTTOM);
      GameScreen2.drawText(g, PMIDlet.texts.pages[48], 64, 47, (byte) 16, GameScreen2.mainFont);
    }

    // Info lines are prefix page, formatted number, suffix page; dimmed also hides the footer
    // option for a locked car.
    byte[] speedLine = GameScreen2.concat(PMIDlet.texts.pages[49], GameScreen2
        .formatNumber(speedA, 0), false);
    speedLine = GameScreen2.concat(speedLine, PMIDlet.texts.pages[58], false);
    byte[] altLine = GameScreen2.concat(PMIDlet.texts.pages[50], GameScreen2
        .formatNumber(speedB, 0), false);
    altLine = GameScreen2.concat(altLine, PMIDlet.texts.pages[51], false);
    byte[] descLine = GameScreen2.concat(PMIDlet.texts.pages[57], carDesc, false);
    byte[][] infoLines = new byte[][]{descLine, speedLine, altLine};
    GameScreen2.drawLines(g, infoLines, 2, 85, (byte) 0);
    GameScreen2
        .drawOptions(g, header, dimmed ? null : footer);
  }

  public final void reset(boolean backToMenu) {
    if (!backToMenu) {
      this.state = 0;
    } else {
      this.state = 2;
      this.cursor = 0;
    }

    this.carLocked = RecordStorage.readBooleans(2, 5);
    this.postcardLocked = RecordStorage.readBooleans(3, 9);
    this.scores = RecordStorage.readInts(5, 9);
  }

  /**
   * Moves forward in the current screen: menu cursor, message page, exit confirm, or the picker
   * item with a slide in from the right.
   */
  private final void nextItem() {
    switch (this.state) {
      case 2:
        // Advances with wrap to 0 until an unlocked entry is found; from entry 3 it passes 4 and 5
        // and stops at 6.
        do {
          ++this.cursor;
          if (this.cursor == this.unlocked.length) {
            this.cursor = 0;
          }
        } while (!this.unlocked[this.cursor]);
        break;
      case 3:
        // ready is stored by paint from drawMessage; pages advance until it is set, after which
        // the next press returns to the menu.
        if (!GameScreen2.ready) {
          ++GameScreen2.pageIndex;
        } else {
          this.state = 2;
        }
        break;
      case 11:
        this.midlet.exit();
        break;
      case 12:
        do {
          this.sliding = true;
          this.slidingLeft = true;
          this.prevSelected = this.selected;
          // New item starts at the right edge (x 128) and the old one leaves to the left.
          this.slideX = 1024;
          this.slideTarget = 512;
          ++this.selected;
          if (this.selected == 9) {
            this.selected = 0;
          }
        } while (this.cleared[this.selected]);
        break;
      case 13:
        this.sliding = true;
        this.slidingLeft = true;
        this.prevCar = this.car;
        this.slideX = 1024;
        this.slideTarget = 512;
        ++this.car;
        if (this.car == 5) {
          this.car = 0;
        }
    }

  }

  /**
   * Moves backward in the current screen; for the text screens it returns to the menu, and in the
   * pickers the new item enters from the left (slideX 0) while the old leaves right.
   */
  private final void previousItem() {
    switch (this.state) {
      case 2:
        do {
          --this.cursor;
          if (this.cursor < 0) {
            this.cursor = this.unlocked.length - 1;
          }
        } while (!this.unlocked[this.cursor]);
        break;
      case 3:
        if (GameScreen2.pageIndex > 0) {
          --GameScreen2.pageIndex;
          break;
        }
        // On the first page the case falls through into the return to the menu.
        GameScreen2.pageIndex = 0;
        // falls through
      case 4:
      case 6:
      case 11:
        this.state = 2;
        break;
      case 5:
        // Releases the scrolling rows so loadTexts builds them again next time.
        this.lines = null;
        this.state = 2;
        break;
      case 12:
        do {
          this.sliding = true;
          this.prevSelected = this.selected;
          this.slidingLeft = false;
          this.slideTarget = 512;
          this.slideX = 0;
          --this.selected;
          if (this.selected < 0) {
            this.selected = 8;
          }
        } while (this.cleared[this.selected]);
        break;
      case 13:
        this.sliding = true;
        this.prevCar = this.car;
        this.slidingLeft = false;
        this.slideTarget = 512;
        this.slideX = 0;
        --this.car;
        if (this.car < 0) {
          this.car = 4;
        }
    }

  }

  /**
   * Chooses a label from pages 5/6 when enabled or 10/11 when not; primary selects the first of
   * each pair.
   */
  private static byte[] pickLabel(boolean enabled, boolean primary) {
    return enabled
        ?
        (primary
            ? PMIDlet.texts.pages[5]
            : PMIDlet.texts.pages[6])
        :
        (primary
            ? PMIDlet.texts.pages[10]
            : PMIDlet.texts.pages[11]);
  }

  /**
   * Key codes -7 and -6 go to select and back, and other keys are tested against both raw codes
   * and engine.mapKeyCode; state 1 still reaches its own case even though default is listed before
   * it.
   */
  public final void keyPressed(int keyCode) {
    switch (this.state) {
      case 0:
        // Only key 53 leaves the splash; the splash image is swapped for the title image before
        // the state changes.
        if (53 == keyCode) {
          try {
            this.backImage = Image.createImage("/evol/png/ss.png");
          } catch (IOException ioException) {
            this.backImage = null;
          }

          this.state = 1;
        }
        break;
      default:
        if (keyCode == -7) {
          this.select();
        } else if (keyCode == -6) {
          this.back();
        } else {
          // These tests are independent ifs, so a key matching several of them runs each matching
          // action in turn.
          if (5 == PMIDlet.engine.mapKeyCode(keyCode) || 54 == keyCode) {
            this.nextItem();
          }

          if (2 == PMIDlet.engine.mapKeyCode(keyCode) || 52 == keyCode) {
            this.previousItem();
          }

          if (53 == keyCode || 8 == PMIDlet.engine.mapKeyCode(keyCode)) {
            this.select();
          }
        }
        break;
      case 1:
        if (53 == keyCode) {
          this.state = 2;
        }
    }

    // Repaints after every key, whether or not the state changed.
    PMIDlet.engine.repaint();
  }

  /**
   * Copies the chosen postcard, level and car into GameScene statics, starts the scene, unpauses
   * the clock at a 40 frame delay (the menu uses 50) and switches the engine to state 1; startGame
   * later reads chosenCar and chosenPostcard back.
   */
  private final void enterLevel() {
    GameScene.level = Level.tileOrder[this.selected];
    GameScene.chosenPostcard = this.selected;
    GameScene.chosenCar = this.car;
    GameScene.speedIndex = GameScene.indexOrder[this.car];
    this.midlet.screen.enterScene();
    GameScene.showBackground = true;
    GameScene.sceneActive = true;
    PMIDlet.engine.clock.paused = false;
    PMIDlet.engine.clock.frameDelay = 40;
    GameScreen2.background = null;
    PMIDlet.engine.state = 1;
  }

  /**
   * Rows are listed in tileOrder order, while both the name page (73+tile) and the time come from
   * the level index.
   */
  private final void paintScores(Graphics g) {
    byte[] dot = new byte[1];
    dot[0] = 46;
    byte[] pattern = new byte[]{51, 100, 51, 100, 51, 100, 51};
    byte[][] times = new byte[9][];
    byte[][] names = new byte[9][];

    for (int i = 0; i < 9; ++i) {
      byte tile = Level.tileOrder[i];
      times[i] = GameScene.formatTime(this.scores[tile]);
      names[i] = PMIDlet.texts.pages[73 + tile];
    }

    GameScreen2.drawLines(g, names, 60, 21, (byte) 32);
    GameScreen2.drawLines(g, times, 68, 21, (byte) 0);
  }

  /**
   * Clears the 128×128 area to black, sets white, then draws the screen for the current state.
   */
  public final void paint(Graphics g) {
    g.setClip(0, 0, 128, 128);
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(16777215);
    byte[] text22 = PMIDlet.texts.pages[22];
    byte[] text23 = PMIDlet.texts.pages[23];
    byte[] text14 = PMIDlet.texts.pages[14];
    byte[] text15 = PMIDlet.texts.pages[15];
    switch (this.state) {
      case 0:
        this.paintSplash(g);
        break;
      case 1:
        if (!this.titleReady) {
          this.paintTitle(g);
          PMIDlet.engine.clock.paused = false;
          if (GameScreen2.toggleA) {
            GameScreen2.drawHelp(g);
          }
        } else {
          PMIDlet.engine.clock.paused = true;
          GameScreen2.drawScroll(g);
        }
        break;
      case 2:
        PMIDlet.engine.clock.paused = false;
        this.paintTitle(g);
        GameScreen2.animating = true;
        byte[] emptySuffix = new byte[0];
        // Entries 4 and 5 are the toggles; their label comes from pickLabel so it follows the
        // current flag.
        byte[] label = this.cursor == 4
            ? pickLabel(PMIDlet.flags[0], true)
            : (this.cursor == 5
            ? pickLabel(PMIDlet.flags[1], false)
            : this.itemTexts[this.cursor]);
        GameScreen2.drawText(g, GameScreen2.concat(label, emptySuffix, true), 64, 85, (byte) 17, GameScreen2.mainFont);
        break;
      case 3:
        GameScreen2.drawNoise(g);
        // Stores each frame whether the message is on its last page, which nextItem reads.
        GameScreen2.ready = GameScreen2.drawMessage(g, PMIDlet.texts.pages[41]);
        GameScreen2.drawOptions(g, text14, text15);
        break;
      case 4:
        byte[] dash = new byte[]{45, 100};
        byte[] firstLine = GameScreen2.concat(PMIDlet.texts.pages[25], dash, false);
        firstLine = GameScreen2.concat(firstLine, PMIDlet.texts.pages[27], false);
        byte[] secondLine = GameScreen2.concat(PMIDlet.texts.pages[24], dash, false);
        secondLine = GameScreen2.concat(secondLine, PMIDlet.texts.pages[27], false);
        GameScreen2.drawNoise(g);
        byte[][] icons = new byte[][]{{6}, {4}, {8, 100, 45, 100, 5}, {9}, {7}};
        byte[][] columnTexts = new byte[][]{PMIDlet.texts.pages[25], PMIDlet.texts.pages[24],
            PMIDlet.texts.pages[27], firstLine, secondLine};
        GameScreen2.drawColumns(g, columnTexts, icons, 10, 10);
        GameScreen2.drawOptions(g, text14, null);
        break;
      case 5:
        GameScreen2.drawNoise(g);
        int lineHeight = 5 + GameScreen2.mainFont.frameHeight;

        // Row i sits at y = 128 + i·lineHeight − scrollY and is drawn only when 21 < y < 107; with
        // scrollY 21 row 0 starts at 107 and shows from the next frame at 105.
        for (int index = 0; index < this.lineCount; ++index) {
          if (128 + lineHeight * index - this.scrollY - 21 > 0
              && 128 + lineHeight * index - this.scrollY < 107) {
            GameScreen2.drawText(g, this.lines[index], 64, 128 + lineHeight * index - this.scrollY, (byte) 17, GameScreen2.mainFont);
          }
        }

        this.scrollY += 2;
        GameScreen2.drawOptions(g, text14, null);
        break;
      case 6:
        GameScreen2.drawNoise(g);
        GameScreen2.drawText(g, PMIDlet.texts.pages[9], 64, 10, (byte) 17, GameScreen2.mainFont);
        this.paintScores(g);
        GameScreen2.drawOptions(g, text14, null);
        break;
      case 7:
      case 8:
      case 9:
      case 10:
      default:
        break;
      case 11:
        GameScreen2.drawNoise(g);
        GameScreen2
            .drawText(g, PMIDlet.texts.pages[20], 64, 64, (byte) 17, GameScreen2.mainFont);
        GameScreen2.drawOptions(g, text23, text22);
        break;
      case 12:
        GameScreen2.drawNoise(g);
        this.paintPostales(g);
        break;
      case 13:
        GameScreen2.drawNoise(g);
        this.paintCars(g);
    }

    // Widens the clip briefly to blank a strip from y 208 downward, then restores the 128×128
    // clip.
    g.setClip(0, 0, 250, 250);
    g.setColor(0);
    g.fillRect(0, 208, 176, 240);
    g.setClip(0, 0, 128, 128);
  }

  /**
   * Draws the postcard picker like paintCars, with level speed ×7, layer speed, description and
   * best time as info lines.
   */
  private final void paintPostales(Graphics g) {
    byte[] header = PMIDlet.texts.pages[14];
    byte[] footer = PMIDlet.texts.pages[22];
    byte curIndex = Level.tileOrder[this.selected];
    byte prevIndex = Level.tileOrder[this.prevSelected];
    int speedA = Level.levelSpeeds[curIndex] * 7;
    int speedB = Level.layerSpeeds[curIndex];
    byte[] itemName = PMIDlet.texts.pages[73 + curIndex];
    byte[] itemDesc = PMIDlet.texts.pages[82 + curIndex];
    byte[] itemNameC = GameScreen2.concat(itemName, new byte[0], true);
    if (this.sliding) {
      byte[] slideName = PMIDlet.texts.pages[73 + prevIndex];
      int targetX = (128 + (this.postales.frameWidth >> 1) + 4) << 3;
      if (this.slidingLeft) {
        targetX = -((this.postales.frameWidth >> 1) + 4 << 3);
      }

      this.slideX += (528 - this.slideX) / 3;
      this.slideTarget += (targetX - this.slideTarget) / 3;
      paintCar(g, this.slideTarget >> 3, 21, this.postales, prevIndex, slideName);
      if (Math.abs((this.slideX >> 3) - 64) < 3) {
        this.sliding = false;
        this.slideX = 512;
      }
    }

    GameScreen2.drawText(g, PMIDlet.texts.pages[18], 64, 10, (byte) 16, GameScreen2.mainFont);
    paintCar(g, this.slideX >> 3, 21, this.postales, curIndex, itemNameC);
    // A locked postcard is shown blocked and cannot be entered.
    if (this.postcardLocked[this.selected]) {
      g.drawImage(this.blockImage, 64, 43, Graphics.HCENTER | Graphics.BOTTOM);
      GameScreen2.drawText(g, PMIDlet.texts.pages[46], 64, 47, (byte) 16, GameScreen2.mainFont);
    }

    byte[] speedLine = GameScreen2.concat(PMIDlet.texts.pages[52], GameScreen2
        .formatNumber(speedA, 0), false);
    speedLine = GameScreen2.concat(speedLine, PMIDlet.texts.pages[54], false);
    byte[] layerLine = GameScreen2.concat(PMIDlet.texts.pages[53], GameScreen2
        .formatNumber(speedB, 0), false);
    byte[] descLine = GameScreen2.concat(PMIDlet.texts.pages[55], itemDesc, false);
    byte[] timeLine = GameScreen2.concat(PMIDlet.texts.pages[62], GameScene
        .formatTime(this.scores[curIndex]), false);
    byte[][] infoLines = new byte[][]{speedLine, layerLine, descLine, timeLine};
    GameScreen2.drawLines(g, infoLines, 2, 85, (byte) 0);
    GameScreen2
        .drawOptions(g, header, this.postcardLocked[this.selected] ? null : footer);
  }

  /**
   * Draws one picker item: label at y 85 − yOffset, two white lines framing the sprite's height
   * around centerY = 64 − yOffset, and the sprite frame centred at x; with yOffset 21 the centre
   * is y 43 and the label y 64.
   */
  private static void paintCar(Graphics g, int x, int yOffset, ClipAnimation sprite, int frame,
                               byte[] label) {
    GameScreen2.drawText(g, label, x, 85 - yOffset, (byte) 16, GameScreen2.mainFont);
    g.setColor(16777215);
    int centerY = 64 - yOffset;
    g.drawLine(0, centerY - (sprite.frameHeight >> 1) - 1, 128, centerY - (sprite.frameHeight >> 1) - 1);
    g.drawLine(0, centerY + (sprite.frameHeight >> 1), 128, centerY + (sprite.frameHeight >> 1));
    sprite.drawAligned(g, frame, x, centerY, 0, (byte) 17);
  }

  /**
   * Back returns to the menu from the text screens via previousItem, from the postcard picker to
   * the car picker, and from the car picker to the menu.
   */
  private final void back() {
    switch (this.state) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 11:
        this.previousItem();
        break;
      case 12:
        this.state = 13;
        break;
      case 13:
        this.state = 2;
    }

  }

  /**
   * Acts on the highlighted item: menu entries open screens or flip a flag, the exit prompt exits,
   * and the pickers advance from car to postcard to race unless the item is locked.
   */
  private final void select() {
    switch (this.state) {
      case 2:
        switch (this.cursor) {
          case 0:
            this.state = 13;
            this.sliding = false;
            this.slideX = 512;
            // Sets a valid outgoing index so paintCars never reads indexOrder[-20].
            this.prevCar = 0;
            break;
          case 1:
            this.state = 13;
            return;
          case 2:
            this.state = 3;
            // Restarts the paged message at page 0 and clears ready so it is recomputed on the
            // next paint.
            GameScreen2.pageIndex = 0;
            GameScreen2.ready = false;
            break;
          case 3:
            this.state = 4;
            return;
          case 4:
            if (PMIDlet.flags[0]) {
              PMIDlet.flags[0] = false;
            } else {
              PMIDlet.flags[0] = true;
            }

            // Flag changes are written to record 1 at once, the record step reads at start-up.
            RecordStorage.writeBooleans((byte)1, PMIDlet.flags);
            break;
          case 5:
            PMIDlet.flags[1] = !PMIDlet.flags[1];
            RecordStorage.writeBooleans((byte)1, PMIDlet.flags);
            break;
          case 6:
            this.loadTexts();
            // loadTexts has already switched to state 5; the running clock drives the scroll.
            PMIDlet.engine.clock.frameDelay = 50;
            PMIDlet.engine.clock.paused = false;
            break;
          case 7:
            this.state = 6;
            return;
          case 8:
            this.state = 11;
            return;
        }
        break;
      case 3:
      case 11:
        this.nextItem();
        return;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
        return;
      case 12:
        if (!this.postcardLocked[this.selected]) {
          this.enterLevel();
        }
        break;
      case 13:
        // A locked car cannot be chosen; otherwise the postcard picker opens without a
        // slide.
        if (!this.carLocked[this.car]) {
          this.state = 12;
          this.sliding = false;
          this.slideX = 512;
          this.prevSelected = 0;
        }
    }

  }

  /**
   * Builds the 18 scrolling rows from text pages with single-byte blank rows between groups (page
   * 31 appears twice), then opens state 5.
   */
  private final void loadTexts() {
    this.lineCount = 18;
    this.lines = new byte[this.lineCount][];
    byte[] blank = new byte[]{100};
    this.lines[0] = PMIDlet.texts.pages[28];
    this.lines[1] = blank;
    this.lines[2] = PMIDlet.texts.pages[29];
    this.lines[3] = PMIDlet.texts.pages[30];
    this.lines[4] = blank;
    this.lines[5] = PMIDlet.texts.pages[31];
    this.lines[6] = PMIDlet.texts.pages[32];
    this.lines[7] = PMIDlet.texts.pages[33];
    this.lines[8] = PMIDlet.texts.pages[34];
    this.lines[9] = blank;
    this.lines[10] = PMIDlet.texts.pages[35];
    this.lines[11] = PMIDlet.texts.pages[36];
    this.lines[12] = PMIDlet.texts.pages[37];
    this.lines[13] = PMIDlet.texts.pages[38];
    this.lines[14] = PMIDlet.texts.pages[31];
    this.lines[15] = PMIDlet.texts.pages[39];
    this.lines[16] = blank;
    this.lines[17] = PMIDlet.texts.pages[40];
    this.state = 5;
    // Starts the scroll so row 0 begins exactly at the lower edge of the visible band.
    this.scrollY = 21;
  }

  /**
   * Draws backImage centred; in state 0 it holds the splash image.
   */
  private final void paintSplash(Graphics g) {
    g.drawImage(this.backImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Loads the title image on first use when the constructor skipped the splash, then draws it
   * centred.
   */
  private final void paintTitle(Graphics g) {
    if (this.backImage == null) {
      try {
        this.backImage = Image.createImage("/evol/png/ss.png");
      } catch (IOException ioException) {
        this.backImage = null;
      }
    }

    g.drawImage(this.backImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
  }
}
