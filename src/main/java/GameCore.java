import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself. show() runs on GameCanvas's thread: the picnic selection, the race on the
 * picked picnic, the finish scene and the credits, each drawn into one off-screen image that paint
 * puts on the screen. It also keeps the picnic data that the high score screen shows.
 */
public class GameCore
   extends FullCanvas {

  // race time in ms, pauses not counted; the finish scene animates on it
  public static int time;
  // when the current race, finish scene or credits began
  public static long gameStart;
  /**
   * Counts race and finish-scene frames and is never reset here; the HUD and the finish scene get
   * it as their animation clock.
   */
  public static int frameCount;
  // [1] to [3] pickups of kinds 1 to 3, [4] jumps
  public static int[] counters = new int[5];
  private static Random random = new Random();

  // screens of show()
  private static final int SELECTION = 0;
  private static final int RACE = 1;
  private static final int FINISH = 2;
  private static final int CREDITS = 3;

  // the pulse() calls of one TrackRenderer constructor
  private static final int LOADING_STEPS = 30;

  public int level;
  GameCanvas canvas;
  private Display display;
  private PicnicScreen picnic;
  private TrackRenderer track;
  private Rider rider;

  private Image screen;
  private Graphics g;
  private DirectGraphics dg;
  private int width;
  private int height;

  private String message; // shown in the finish scene
  private int state;
  private int loadingStep;
  private int finishTime; // race time at the finish line, -1 before it
  private long lastTick;
  private Vector keys = new Vector();
  private boolean leftHeld;
  private boolean rightHeld;
  private boolean downHeld;

  public GameCore(Display display, GameCanvas canvas) {
    this.display = display;
    this.canvas = canvas;
    message = new String(canvas.introText);
    width = getWidth();
    height = getHeight();
  }

  // never negative, so callers may take it modulo a range
  public static int nextRandom() {
    // The unsigned shift clears the sign bit, so every value from 0 to 2^31-1 can come out, and
    // Integer.MIN_VALUE cannot stay negative as it would under Math.abs.
    return random.nextInt() >>> 1;
  }

  public void prepare() {
    screen = Image.createImage(width, height);
    g = screen.getGraphics();
    dg = DirectUtils.getDirectGraphics(g);
    picnic = new PicnicScreen(canvas, display, PicnicScreen.MAIN, width, height, true);
  }

  /**
   * Runs until the player leaves the picnic selection. While this canvas is not shown (GameCanvas's
   * pause menu is up), it keeps GameCanvas painting, since this is the thread that does so, and the
   * race clock stands still.
   */
  public void show() throws InterruptedException {
    state = SELECTION;
    lastTick = System.currentTimeMillis();
    while (true) {
      if (!isShown()) {
        canvas.repaintNow();
        Thread.sleep(20);
        // Resetting lastTick on every paused pass keeps the paused time out of the next elapsed,
        // so the race clock does not jump on return.
        lastTick = System.currentTimeMillis();
        continue;
      }

      // Keys queued by keyPressed on the event thread are handled here, in order, so state changes
      // only happen between frames.
      while (keys.size() > 0) {
        int key = ((Integer) keys.elementAt(0)).intValue();
        keys.removeElementAt(0);
        if (!handleKey(key)) {
          // Keys still queued after leaving are dropped with this screen.
          picnic.release();
          return;
        }
      }

      // a race that quit, ran out of time or was left for the credits
      if ((state == SELECTION || state == CREDITS) && track != null) {
        track.release();
        rider.releaseImages();
        track = null;
        rider = null;
      }

      long now = System.currentTimeMillis();
      int elapsed = (int) (now - lastTick);
      lastTick = now;
      // Clip and font are set on every frame, so whatever the last drawing left on g does not
      // carry over.
      g.setClip(0, 0, width, height);
      g.setFont(GameCanvas.font);
      if (state == SELECTION) {
        picnic.paint(g);
      } else if (state == RACE) {
        race(elapsed);
      } else if (state == FINISH) {
        finishScene(elapsed);
      } else {
        credits();
      }

      repaint();
      // Waits for paint to copy the image before the next frame draws into it.
      serviceRepaints();
      Thread.sleep(20);
    }
  }

  // false when the player leaves the picnic selection
  private boolean handleKey(int key) {
    if (state == SELECTION) {
      int result = picnic.handleKey(key);
      if (result == -1) {
        return false;
      } else if (result == 1) {
        startRace();
      }
    } else if (state == RACE) {
      int action = getGameAction(key);
      // -7 is the code the tests press as BACK; the pause screen gets the last frame as its
      // background.
      if (key == -7) {
        canvas.showImageScreen(screen, this);
      } else if (action == FIRE || action == UP) {
        rider.toggleCrouch();
      }
    } else {
      // any key ends the finish scene and the credits
      state = SELECTION;
    }
    return true;
  }

  private void startRace() {
    level = picnic.selected;
    // The TrackRenderer constructor calls pulse, so the loading bar must start from zero first.
    loadingStep = 0;
    // Set before the constructor runs, since it calls pulse, which draws into g.
    TrackRenderer.screenWidth = width;
    TrackRenderer.screenHeight = height;
    track = new TrackRenderer(this, g, dg, level, true);
    // Rider kinds cycle 1, 2, 3: picnic 0 gets 1 and picnic 5 gets 3.
    rider = new Rider(1 + level % 3);
    counters = new int[5];
    time = 0;
    finishTime = -1;
    // Taken after the track is built, so loading time is never counted as race time.
    gameStart = System.currentTimeMillis();
    lastTick = gameStart;
    state = RACE;
  }

  private void race(int elapsed) {
    // 256 delta units are 50 ms
    int delta = (elapsed << 8) / 50;
    rider.setDelta(delta);
    track.setSpeed(delta);
    if (leftHeld) {
      rider.steer(1);
    }
    if (rightHeld) {
      rider.steer(2);
    }
    if (downHeld) {
      rider.brake();
    }
    // Only the first crossing sets finishTime, so later frames cannot move it.
    if (rider.advance(track) == 1 && finishTime < 0) {
      finishTime = time;
    }
    track.updateBots(rider);
    track.render(rider);
    rider.drawHud(g, dg, width, height, frameCount);

    // After the finish the shown time stands still. Integer division means the last second before
    // zero shows 0.
    int timeLeft = picnic.getDelay() - (finishTime < 0 ? time : finishTime);
    GameCanvas.drawShadowedText(g, String.valueOf(timeLeft / 1000), 2, height - 1,
      Graphics.BOTTOM | Graphics.LEFT, 0xffffff);
    frameCount++;
    // Added after drawing, so the shown time trails by one frame.
    time += elapsed;

    // The time limit only counts before the finish: a rider still rolling past the line can no
    // longer lose.
    if (finishTime < 0 && time >= picnic.getDelay()) {
      // the time is up: nothing won
      state = SELECTION;
    } else if (finishTime >= 0 && Rider.stopped) {
      // the rider has stopped past the finish: the picnic is reached
      int place = track.botsAhead + 1;
      // Score: 10 for each pickup, 20 for each jump, 100 for each car behind and 5 for each
      // second left.
      int score = 10 * (counters[1] + counters[2] + counters[3]) + 20 * counters[4]
        + 100 * (7 - place) + 5 * (timeLeft / 1000);
      picnic.markVisited(level, true, false);
      // Only a strictly higher score replaces the best; the finishing seconds are kept alongside
      // it as text.
      if (score > picnic.scores[level]) {
        picnic.scores[level] = score;
        picnic.names[level] = String.valueOf(finishTime / 1000);
      }
      // Saved after every finish, even without a new best, since the visited flag changed.
      picnic.saveState();
      track.loadIcons(score);
      // Restarts the clock of the scrolling message, which begins off the right edge.
      gameStart = System.currentTimeMillis();
      keys.removeAllElements();
      state = FINISH;
    }
  }

  private void finishScene(int elapsed) {
    track.setSpeed((elapsed << 8) / 50);
    track.render(null);
    // the message runs across the top of the screen
    int messageWidth = GameCanvas.font.stringWidth(message);
    // One pixel each 16 ms. The text enters at the right edge and leaves fully at -messageWidth,
    // then starts again. With width 128 and a 100 px message, one pass is 228 px, 3648 ms.
    int x = width - (int) (System.currentTimeMillis() - gameStart >> 4) % (width + messageWidth);
    GameCanvas.drawShadowedText(g, message, x, 2, Graphics.TOP | Graphics.LEFT, 0xffffff);
    canvas.drawCentered(g, GameCanvas.pressAnyKeyText, width >> 1, 14, Graphics.TOP | Graphics.HCENTER);
    frameCount++;
    time += elapsed;
  }

  // the roles and their names roll up the screen
  private void credits() {
    g.setColor(0x99ddff);
    g.fillRect(0, 0, width, height);
    // Rolls up one pixel each 32 ms. Each line takes 10 px and each group 6 px more.
    int y = height - (int) (System.currentTimeMillis() - gameStart >> 5);
    for (int i = 0; i < canvas.credits.length; i++) {
      for (int j = 0; j < canvas.credits[i].length; j++) {
        GameCanvas.drawShadowedText(g, canvas.credits[i][j], width >> 1, y, Graphics.TOP | Graphics.HCENTER,
          j == 0 ? 0xffffff : 0xff008f);
        y += 10;
      }
      y += 6;
    }
    // y is now below the last line, so below zero means everything has left the top; the roll
    // starts again from the bottom.
    if (y < 0) {
      gameStart = System.currentTimeMillis();
    }
    PicnicScreen.drawBox(g, dg, -1, height - 13, width + 1, 13);
    canvas.drawCentered(g, GameCanvas.pressAnyKeyText, width >> 1, height - 1, Graphics.BOTTOM | Graphics.HCENTER);
  }

  // a loading step of TrackRenderer: the progress is shown under "Please wait..."
  public void pulse() {
    // Math.min keeps the bar full if more pulses than LOADING_STEPS come. On a 128 px screen the
    // bar reaches 100 px, 50 after 15 steps.
    loadingStep++;
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);
    canvas.drawCentered(g, "Please wait...", width >> 1, height - (height >> 2), Graphics.BOTTOM | Graphics.HCENTER);
    g.setColor(0xff008f);
    g.fillRect(14, height - (height >> 2) + 4, (width - 28) * Math.min(loadingStep, LOADING_STEPS) / LOADING_STEPS, 4);
    // show() is blocked inside the TrackRenderer constructor here, so this has to repaint and wait
    // itself.
    repaint();
    serviceRepaints();
  }

  public void paint(Graphics g) {
    // screen is null until prepare runs.
    if (screen != null) {
      g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  public void keyPressed(int keyCode) {
    // The held flags change at once for steering and braking. The press itself is queued for
    // show()'s thread.
    setHeld(keyCode, true);
    keys.addElement(new Integer(keyCode));
  }

  public void keyReleased(int keyCode) {
    setHeld(keyCode, false);
  }

  private void setHeld(int keyCode, boolean held) {
    // Only LEFT, RIGHT and DOWN count while held; every other key acts once per press.
    int action = getGameAction(keyCode);
    if (action == LEFT) {
      leftHeld = held;
    } else if (action == RIGHT) {
      rightHeld = held;
    } else if (action == DOWN) {
      downHeld = held;
    }
  }

  // called as the high score screen opens; the picnic data loads no images there
  public void loadPicnics() {
    // Keeps the picnic data that prepare loaded, with images, if it exists.
    if (picnic == null) {
      picnic = new PicnicScreen(canvas, display, PicnicScreen.MAIN, width, height, false);
    }
  }

  // each picnic's score and finishing seconds, an empty row, the total and the picnics visited
  public String[][] getScores() {
    String[][] rows = new String[8][];
    int total = 0;
    // Fixed at six picnics, so picnic.scores and picnic.names must hold at least six entries.
    for (int i = 0; i < 6; i++) {
      rows[i] = new String[] { String.valueOf(picnic.scores[i]), picnic.names[i] };
      total += picnic.scores[i];
    }
    rows[6] = new String[] { "", "" };
    rows[7] = new String[] { String.valueOf(total), String.valueOf(picnic.countVisited(-1)) };
    return rows;
  }

  public void clearScores() {
    picnic.resetScores(true);
  }

  // pause menu items: both end the race with nothing won
  public void openCredits() {
    // The credits roll from the bottom. The next pass of show() releases the race.
    gameStart = System.currentTimeMillis();
    state = CREDITS;
  }

  public void quit() {
    // The next pass of show() releases the race.
    state = SELECTION;
  }
}
