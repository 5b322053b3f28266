/*
 * Draws a pseudo-3D road scene for a racing game and tests a rider against what lies on the track.
 * The constructor loads each sprite set and pre-scales it into several distance frames. Each
 * frame, render asks buildColumns to project the nearest track rows from the level layers into
 * columnData, columnSprites and botRows. It then draws the sky, the scrolling background and a
 * rippled wave band, and drawColumns paints the rows from far to near, with the rider slotted in
 * among the cars by drawLaunch. The public methods checkTrack and updateBots change rider and car
 * state apart from drawing. Most positions are fixed point with 8 or 16 fraction bits.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackRenderer {
  public TileMap levelData;
  public Graphics graphics;
  public DirectGraphics directGraphics;
  public int level;
  private WaterRenderer water;
  private Vector popups;
  private Image background;
  private Image titleImage;
  private Image[] signImages;
  public Image[][] wheelImages;
  private Image[] objectImages;
  private Image[] popupImages;
  public Image clockImage;
  public static Image progressImage;
  public Image numberImage;
  /**
   * Starts at -1. setup sizes waveBuffer from these values and nearly every draw clips against
   * them, so they should hold the real screen size before the constructor runs.
   */
  public static int screenWidth = -1;
  public static int screenHeight = -1;
  private GameCore game;
  /**
   * Ten projected rows of 20 slots each; the javadoc on buildColumns gives the slot layout.
   */
  private int[][] columnData;
  private Vector[] columnSprites;
  /**
   * Thirteen colours, rebuilt for each row in drawColumns so that farther rows shade differently.
   */
  private int[] palette;
  private boolean hasFinish;
  private boolean finished;
  /**
   * finishColumn is the first visible finish row, where the gate is drawn; -1 when none is
   * visible.
   */
  private int finishColumn;
  private int finishLeftX;
  private int finishRightX;
  private int finishTopY;
  private int finishBottomY;
  /**
   * leftFinishCol and rightFinishCol are the rows where the finish area is narrowest on each side;
   * isOccluded hides anything beyond them.
   */
  private int leftFinishCol;
  private int rightFinishCol;
  private int finishBaseY;
  private int leftFinishX;
  private int rightFinishX;
  /**
   * Nearest row whose raw curve sample is 0 or 1, where the checkered banner goes; -1 when no such
   * row is visible.
   */
  private int bannerColumn;
  private int leftMostY;
  private int rightMostY;
  private int topMostY;
  private int maxLeftX;
  private int minRightX;
  /**
   * Smallest road y over the visible rows, which is the highest point of the road. The background,
   * the wave band and isOccluded all use it.
   */
  private int horizonY;
  /**
   * Horizontal pan built up from the curve under the nearest row; it scrolls the background and
   * the sky.
   */
  private int cameraX;
  /**
   * 0 when neither side has open water, 1 for the left, 2 for the right, 3 for both. Any non-zero
   * value turns on the wave band.
   */
  private int trackFlags;
  private short[] waveBuffer;
  /**
   * Phase of the reflection ripple, advanced by 16 * speedScale per rendered frame.
   */
  private int frameTick;
  /**
   * Eight debris particles, each holding x, y, remaining life, x velocity and y velocity, with
   * positions and velocities in 1/256 pixel.
   */
  private int[][] particles;
  /**
   * Counts down from 9216 by speedScale after a crash. While it is non-zero the rider is hidden
   * and is slid back toward launchFrom.
   */
  private int launchTimer;
  private int launchFrom;
  private int launchTo;
  private boolean hasBots;
  private Image[] carImages;
  /**
   * Six cars of nine slots: 0 lateral offset, 1 track position (tile row in the high 16 bits,
   * fraction of a row in the low 16), 2 and 3 screen x and y, 4 speed, 5 lateral target, 6 side
   * speed, 7 set by respawnBot, 8 car index.
   */
  private int[][] botData;
  /**
   * Time each car last hit a cloud. For the next 1800 ms the car neither accelerates nor reacts to
   * the rider, and it bounces.
   */
  private long[] botHitTime;
  /**
   * For each visible row, the cars on that tile row sorted by position, or null when the row has
   * none.
   */
  private Vector[] botRows;
  /**
   * Per-frame step multiplier in 1/256 units: 256 gives each constant step as written, and 512
   * doubles it.
   */
  private int speedScale;
  public int lastCamDelta;
  public int botsAhead;
  /**
   * Ring of ten timestamps, each driving a rising marker in drawLaunch. checkTrack may store a
   * time in the future to delay a marker.
   */
  private long[] flashTimes;
  private int flashIndex;
  private int hitKind;
  private long hitTime;

  public TrackRenderer(GameCore game, Graphics graphics, DirectGraphics directGraphics, int level, boolean hasBots) {
    this.frameTick = 0;
    this.launchTimer = 0;
    this.flashTimes = new long[10];
    this.flashIndex = 0;
    this.bannerColumn = -1;
    this.game = game;
    progressImage = GameCanvas.loadImage("tutka");
    game.pulse();
    game.pulse();
    this.level = level;
    this.levelData = new TileMap(this.getClass().getResourceAsStream("/d.b"), level);
    this.columnData = new int[10][20];
    this.columnSprites = new Vector[10];
    this.palette = new int[13];
    game.pulse();
    // setup reads levelData.variant, so the TileMap has to be built first.
    this.setup(graphics, directGraphics, this.levelData.variant);
    game.pulse();
    this.signImages = new Image[4];
    this.signImages[0] = GameCanvas.loadImage("z");

    for (int i = 1; i < 4; ++i) {
      // Scale is in 1/256 units, so the three reduced sign frames are 115, 70 and 25/256 of the
      // full image at index 0.
      this.signImages[i] = this.scaleImage(this.signImages[0], 160 - i * 45);
      game.pulse();
    }

    this.background = GameCanvas.loadImage("bg" + this.levelData.scenery);
    this.objectImages = new Image[4];
    this.objectImages[0] = GameCanvas.loadImage("o" + this.levelData.scenery);

    for (int i = 1; i < 4; ++i) {
      // Object frames 1 to 3 are 151, 106 and 61/256 of the full image.
      this.objectImages[i] = this.scaleImage(this.objectImages[0], 196 - i * 45);
      game.pulse();
    }

    this.wheelImages = new Image[4][6];

    for (int kind = 0; kind < 4; ++kind) {
      this.wheelImages[kind][0] = GameCanvas.loadImage("b" + (kind + 1));
      // Kind 3 keeps only its full-size frame. The other kinds get five reductions at 200, 170,
      // 140, 110 and 80/256.
      if (kind != 3) {
        for (int frame = 1; frame < this.wheelImages[kind].length; ++frame) {
          this.wheelImages[kind][frame] = this.scaleImage(this.wheelImages[kind][0], 230 - frame * 30);
          game.pulse();
        }
      }
    }

    this.hasBots = hasBots;
    this.carImages = new Image[4];
    this.carImages[0] = GameCanvas.loadImage("e1");

    for (int i = 1; i < 4; ++i) {
      // Car frames 1 to 3 are 167, 114 and 61/256 of the full image.
      this.carImages[i] = this.scaleImage(this.carImages[0], 220 - i * 53);
      game.pulse();
    }

    game.pulse();
    Image hudImage = GameCanvas.loadImage("hud");
    this.popupImages = new Image[3];

    for (int i = 0; i < 3; ++i) {
      // Cuts the HUD strip into three 21×21 tiles. Drawing the strip at x = -21·i puts columns
      // 21·i to 21·i+20 into tile i.
      this.popupImages[i] = DirectUtils.createImage(21, 21, 0);
      this.popupImages[i].getGraphics().drawImage(hudImage, -i * 21, 0, Graphics.TOP | Graphics.LEFT);
    }

    game.pulse();
    // clockImage stays null until loadIcons runs. render with a null rider draws clockImage and
    // titleImage, so loadIcons has to come before that path.
    this.clockImage = null;
    this.numberImage = GameCanvas.loadImage("posnum");
    this.initState();
  }

  /**
   * Nearest-neighbour downscale with scale in 1/256 units. Each target pixel is clipped on its own
   * and the source is drawn shifted so that source column x·srcW/w lands there. Example: a
   * 100-pixel source at scale 128 gives width 50; for x = 10 the shift is 10, so source column 20
   * fills target column 10. The cost is one drawImage per target pixel.
   */
  private Image scaleImage(Image source, int scale) {
    int width = source.getWidth() * scale >> 8;
    int height = source.getHeight() * scale >> 8;
    Image scaled = DirectUtils.createImage(width, height, 0);
    Graphics target = scaled.getGraphics();

    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        target.setClip(x, y, 1, 1);
        target.drawImage(
          source,
          -((source.getWidth() - width << 8) * x / width >> 8),
          -((source.getHeight() - height << 8) * y / height >> 8),
          Graphics.TOP | Graphics.LEFT
        );
      }
    }

    return scaled;
  }

  /**
   * waveBuffer holds one half-screen of 4444 pixels for drawWaveBand. It must be rebuilt whenever
   * the screen size changes.
   */
  public void setup(Graphics graphics, DirectGraphics directGraphics, int variant) {
    this.graphics = graphics;
    this.directGraphics = directGraphics;
    this.water = new WaterRenderer(variant);
    this.waveBuffer = new short[screenWidth * (screenHeight >> 1)];

    for (int i = 0; i < this.waveBuffer.length; ++i) {
      // In 4444 ARGB, 0x7000 is alpha 7 of 15 with black colour, so lines not yet filled show as a
      // dim, partly transparent band.
      this.waveBuffer[i] = 0x7000;
    }
  }

  public void loadIcons(int counter) {
    this.titleImage = GameCanvas.loadImage("es");
    this.clockImage = GameCanvas.loadImage("ej");
  }

  public void setSpeed(int speedScale) {
    this.speedScale = speedScale;
  }

  /**
   * Resets everything that changes during a race. Even cars start at lateral -1536 and odd cars at
   * +1536. Car b starts (20+5b)/40 rows ahead: car 0 at half a row (fraction 32768), car 5 at
   * 1.125 rows. Side speed starts at 8 to 23, and the lateral target and speed start at 0.
   */
  public void initState() {
    this.popups = new Vector();
    if (this.hasBots) {
      this.botData = new int[6][9];

      for (int bot = 0; bot < 6; ++bot) {
        this.botData[bot][8] = bot;
      }

      this.botHitTime = new long[6];
      this.botRows = new Vector[10];

      for (int bot = 0; bot < 6; ++bot) {
        this.botData[bot][0] = (bot & 1) == 0 ? -1536 : 1536;
        this.botData[bot][1] = (20 + bot * 5 << 16) / 40;
        this.botData[bot][6] = (32 + (GameCore.nextRandom() & 63)) >> 2;
      }
    }

    this.launchTimer = 0;
    this.lastCamDelta = 0;
    // Before the first moveBots all six cars count as ahead.
    this.botsAhead = 6;
    this.cameraX = 0;
    this.levelData.resetLayers();
    this.particles = new int[8][5];
  }

  /**
   * Drops the large images and buffers. buildColumns then fails on the null columnData, so the
   * instance must not be rendered after this.
   */
  public void release() {
    if (this.water != null) {
      this.water.release();
    }

    this.water = null;
    this.waveBuffer = null;
    this.background = null;
    this.signImages = null;
    this.titleImage = null;
    this.objectImages = null;
    if (this.levelData != null) {
      this.levelData.spawns = null;
    }

    this.levelData = null;
    this.columnData = null;
  }

  public void updateBots(Rider rider) {
    if (this.hasBots) {
      this.moveBots(rider);
    }
  }

  /**
   * With a rider, the scene follows the rider's position. With no rider it becomes an idle scene:
   * distance comes from GameCore.time, the horizon sits at mid-screen and trackFlags is forced to
   * 1 so the wave band still draws.
   */
  public void render(Rider rider) {
    int riderX;
    int distance;
    if (rider != null) {
      riderX = rider.xOffset;
      distance = rider.distance;
      this.buildColumns(riderX, distance, rider.speed);
    } else {
      riderX = 0;
      distance = GameCore.time >> 3;
      this.horizonY = screenHeight >> 1;
      this.trackFlags = 1;
    }

    this.graphics.setClip(0, 0, screenWidth, screenHeight);
    // Once buildColumns marks the finish as reached, the sky, background and wave band are
    // skipped.
    if (!this.finished) {
      if (rider == null) {
        this.water
          .drawWater(
            this.directGraphics,
            0,
            this.horizonY - 64 - 15,
            0,
            0,
            128,
            64,
            0,
            64 + (distance >> 10)
          );
      } else {
        // Shifts the sky by the rider's offset less the camera pan, one pixel per 1024 units.
        this.water.drawBackground(this.graphics, 0, 0, screenWidth, this.horizonY, -(riderX - this.cameraX >> 10));
      }
    }

    if (!this.finished) {
      // Background scroll is a quarter of the rider offset plus the camera pan, in 1/128 pixel.
      // Java % keeps the sign, so firstX falls strictly between minus and plus the image width.
      int firstX = (riderX >> 2) + this.cameraX >> 7;
      firstX %= this.background.getWidth();
      int secondX = firstX + this.background.getWidth();
      // The second copy goes on whichever side of firstX is uncovered. Example: width 100, firstX
      // 30 gives copies at -70 and 30; firstX -90 gives copies at -90 and 10.
      if (firstX > 0) {
        secondX -= this.background.getWidth() << 1;
      }

      this.graphics.drawImage(this.background, firstX, this.horizonY, Graphics.BOTTOM | Graphics.LEFT);
      this.graphics.drawImage(this.background, secondX, this.horizonY, Graphics.BOTTOM | Graphics.LEFT);
      // A third copy fills the gap that remains on wide screens. With width 100 on a 128-pixel
      // screen, firstX -90 leaves 110 to 127 uncovered, so the image is drawn again at 110.
      if (firstX > 0 && firstX + this.background.getWidth() < screenWidth) {
        this.graphics.drawImage(this.background, firstX + this.background.getWidth(), this.horizonY, Graphics.BOTTOM | Graphics.LEFT);
      } else if (secondX + this.background.getWidth() < screenWidth) {
        this.graphics.drawImage(this.background, secondX + this.background.getWidth(), this.horizonY, Graphics.BOTTOM | Graphics.LEFT);
      }
    }

    if (this.trackFlags != 0 && !this.finished) {
      this.drawWaveBand(0, this.horizonY, screenWidth, screenHeight >> 1);
      // At speedScale 256 the ripple phase moves 16 sine-table steps per frame, since drawWaveBand
      // uses frameTick >> 8.
      this.frameTick += 16 * this.speedScale;
    }

    if (rider != null) {
      this.drawColumns(rider);
    } else {
      this.graphics.setClip(0, 0, screenWidth, screenHeight);
      // elapsed counts 128 ms units, so the clock slides left one pixel per 128 ms, starting 10
      // pixels past the right edge.
      int elapsed = (int)(System.currentTimeMillis() - GameCore.gameStart >> 7);
      this.graphics.drawImage(this.clockImage, screenWidth + 10 - elapsed, 74, Graphics.TOP | Graphics.LEFT);
      this.graphics.drawImage(this.titleImage, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
      // Every 16th frame adds a timestamp, so the idle scene keeps showing rising markers.
      if ((GameCore.frameCount & 15) == 0) {
        // flashTimes is a ring of 10 timestamps. flashIndex is an int, so it would take 2^31
        // flashes to wrap negative: the modulo keeps every write in range.
        this.flashTimes[this.flashIndex++ % this.flashTimes.length] = System.currentTimeMillis();
      }

      // With a null rider, drawLaunch skips the rider and particles and only draws the flash
      // markers, shifted 22 pixels left.
      this.drawLaunch(null);
    }
  }

  /**
   * Projects each visible row into screen space and fills columnData. The slots are: 0/2 left and
   * right road edge x; 1 y; 4..7 rail kind and heights; 8..12 post or sign positions; 13/14 left
   * and right decoration kind; 15 raw edge byte pair; 16 edge colour nibbles; 17 road type; 18/19
   * cloud kind and y. Column 0 is nearest.
   */
  private void buildColumns(int baseMapOffset, int cameraOffset, int playerSpeed) {
    this.hasFinish = false;
    this.finished = false;
    this.finishBaseY = -1;
    this.rightFinishCol = -1;
    this.leftFinishCol = -1;
    this.finishColumn = -1;
    this.leftFinishX = 0;
    this.rightFinishX = screenWidth;
    this.bannerColumn = -1;
    this.trackFlags = 0;
    int curveSum = 0;
    int hillSum = 0;
    // Row 0 starts behind the camera by the distance already covered inside the current 40-unit
    // row. Example: distance >> 8 = 1234 gives 1234 % 40 = 34, so depth starts at -34, and each
    // later row is 40 farther.
    int depth = -((cameraOffset >> 8) % 40);
    this.maxLeftX = 0;
    this.minRightX = screenWidth;
    this.horizonY = screenHeight;

    int safeDepth = 0;
    for (int column = 0; column < GameCanvas.settings[3]; ++column) {
      safeDepth = depth;
      // Non-positive depths are clamped to 1, so the perspective divisions below never divide by
      // zero or flip sign.
      if (depth <= 0) {
        safeDepth = 1;
      }

      boolean first = false;
      if (column == 0) {
        first = true;
      }

      int edgeColors = 0;
      int tileRow = (cameraOffset >> 8) / 40 + column;
      int roadType = this.levelData.roadLayer.lookup(tileRow, first);
      // Road half-width is 3072, 2048 for road type 1, and 1280 for type 5. moveBots and
      // checkTrack use the same mapping.
      int halfWidth = 3072;
      if (roadType == 1) {
        halfWidth = 2048;
      } else if (roadType == 5) {
        halfWidth = 1280;
      }

      this.columnData[column][17] = roadType;
      // Perspective divides lateral offset by depth. Example: offset 0, half-width 3072 and depth
      // 48 put the edges 64 pixels either side of centre.
      int leftOffset = (baseMapOffset - halfWidth) / safeDepth;
      int rightOffset = (baseMapOffset + halfWidth) / safeDepth;
      int scale = 1280 / safeDepth;
      if (leftOffset == 0) {
        leftOffset = 1;
      }

      if (rightOffset == 0) {
        rightOffset = 1;
      }

      // Curve and hill samples are centred on 256, so subtracting 256 gives a signed bend or slope
      // per row.
      int curveStep = this.levelData.curveLayer.lookup(tileRow, first) - 256;
      int hillStep = this.levelData.hillLayer.lookup(tileRow, first) - 256;
      // A raw curve sample of 0 or 1 counts as no curve. The nearest such row becomes
      // bannerColumn, where the checkered banner is drawn.
      if (curveStep == -256 || curveStep == -255) {
        curveStep = 0;
        hillStep = 0;
        if (this.bannerColumn == -1 || this.bannerColumn > column) {
          this.bannerColumn = column;
        }
      }

      // Bend and slope accumulate row by row, so each farther row is displaced by the sum of all
      // nearer ones, which makes curves bend progressively.
      curveSum += curveStep;
      hillSum += hillStep;
      if (column == 0) {
        // Only the nearest row pans the camera, scaled by speed. Example: curveSum 20 and speed 80
        // give 20 · 11 >> 7 = 1 unit of pan.
        this.cameraX -= curveSum * ((playerSpeed >> 3) + 1) >> 7;
        this.lastCamDelta = curveSum;
      }

      // Dividing by scale = 1280/depth is the same as multiplying by depth/1280, so the curve
      // pushes far rows sideways more than near ones.
      int shiftLeft = curveSum / scale;
      int shiftRight = curveSum / scale;
      int shiftY = hillSum / (4000 / safeDepth);
      int leftX = leftOffset + ((screenWidth >> 1) + shiftLeft);
      int rightX = rightOffset + ((screenWidth >> 1) + shiftRight);
      // Ground y is 1280/depth below screen centre plus the hill shift. Example: depth 40 puts the
      // row 32 pixels below centre before hills.
      int y = scale + ((screenHeight >> 1) + shiftY);
      // Each extreme keeps the depth of the row that set it. isOccluded reads topMostY as that
      // depth.
      if (leftX > this.maxLeftX) {
        this.maxLeftX = leftX;
        this.leftMostY = depth;
      }

      if (rightX < this.minRightX) {
        this.minRightX = rightX;
        this.rightMostY = depth;
      }

      if (y < this.horizonY) {
        this.horizonY = y;
        this.topMostY = depth;
      }

      this.columnData[column][0] = leftX;
      this.columnData[column][2] = rightX;
      this.columnData[column][1] = y;
      this.columnSprites[column] = this.levelData.getRowObjects(tileRow, first);

      for (int index = 0; index < this.columnSprites[column].size(); ++index) {
        int[] sprite = (int[])this.columnSprites[column].elementAt(index);
        // An object's depth is its row's depth plus its own position within the row, sprite[1] %
        // 40.
        int spriteDepth = depth + sprite[1] % 40;
        if (spriteDepth <= 0) {
          spriteDepth = 1;
        }

        int spriteOffset = (baseMapOffset + sprite[0]) / spriteDepth;
        int spriteScale = 1280 / spriteDepth;
        if (spriteScale <= 0) {
          spriteScale = 1;
        }

        int spriteX = spriteOffset + (curveSum / spriteScale + (screenWidth >> 1));
        int spriteY = spriteScale + (hillSum / (4000 / spriteDepth) + (screenHeight >> 1));
        // The projected screen x and y go into slots 2 and 3 of the object array, where
        // drawColumns reads them for this frame.
        sprite[2] = spriteX;
        sprite[3] = spriteY;
      }

      if (this.hasBots) {
        // botRows is rebuilt every frame, so a car only appears in the row matching the high 16
        // bits of its position.
        this.botRows[column] = null;

        for (int bot = 0; bot < 6; ++bot) {
          if (this.botData[bot][1] >> 16 == tileRow) {
            boolean needsSort = false;
            if (this.botRows[column] == null) {
              this.botRows[column] = new Vector();
            } else {
              needsSort = true;
            }

            // The 16-bit fraction of a row becomes a depth inside the row. Example: fraction 32768
            // gives 32768 · 40 >> 16 = 20.
            int botDepth = depth + ((this.botData[bot][1] & 0xffff) * 40 >> 16);
            if (botDepth <= 0) {
              botDepth = 1;
            }

            int botOffset = (baseMapOffset + this.botData[bot][0]) / botDepth;
            int botScale = 1280 / botDepth;
            if (botScale <= 0) {
              botScale = 1;
            }

            int botX = botOffset + (curveSum / botScale + (screenWidth >> 1));
            int botY = botScale + (hillSum / (4000 / botDepth) + (screenHeight >> 1));
            this.botData[bot][2] = botX;
            this.botData[bot][3] = botY;
            this.botRows[column].addElement(this.botData[bot]);
            // When a row has more than one car, a bubble sort orders them by position, nearest
            // first. drawColumns walks the list backwards, so nearer cars are drawn over farther
            // ones.
            if (needsSort) {
              for (int pass = 1; pass < this.botRows[column].size(); ++pass) {
                for (int index = 0; index < this.botRows[column].size() - pass; ++index) {
                  if (((int[])this.botRows[column].elementAt(index + 1))[1] < ((int[])this.botRows[column].elementAt(index))[1]) {
                    int[] copy = new int[9];
                    System.arraycopy(this.botRows[column].elementAt(index + 1), 0, copy, 0, 9);
                    this.botRows[column].setElementAt(this.botRows[column].elementAt(index), index + 1);
                    this.botRows[column].setElementAt(copy, index);
                  }
                }
              }
            }
          }
        }
      }

      int[] row = this.columnData[column];
      // Rail kinds are cleared each row, so only finish rows, which set kind 3 below, draw rails.
      this.columnData[column][6] = 0;
      row[4] = 0;
      // Bits 16..19 of the post sample pick a decoration. Kinds 1..3 are posts at x ±4272 (1
      // left, 2 right, 3 both). Kinds 4..6 are the same sides shown as alternating kind-7 markers
      // on even rows.
      int postType = (this.levelData.postLayer.lookup(tileRow, first) & 0xf0000) >> 16;
      if (postType != 0) {
        if (postType <= 3) {
          if (postType != 2) {
            // Post kinds 1 to 3 place a post 384 units wide, centred at ±4272, with its top
            // 1280/depth above centre in slot 12.
            this.columnData[column][8] = ((baseMapOffset - 4272) - 192) / safeDepth + shiftLeft + (screenWidth >> 1);
            this.columnData[column][9] = ((baseMapOffset - 4272) + 192) / safeDepth + shiftRight + (screenWidth >> 1);
          }

          if (postType != 1) {
            this.columnData[column][10] = ((baseMapOffset + 4272) - 192) / safeDepth + shiftLeft + (screenWidth >> 1);
            this.columnData[column][11] = ((baseMapOffset + 4272) + 192) / safeDepth + shiftRight + (screenWidth >> 1);
          }

          this.columnData[column][12] = -1280 / safeDepth + (screenHeight >> 1) + shiftY;
          if (postType == 3) {
            row[14] = 2;
            row[13] = 2;
          } else if (postType == 1) {
            this.columnData[column][13] = 2;
            this.columnData[column][14] = 0;
          } else if (postType == 2) {
            this.columnData[column][14] = 2;
            this.columnData[column][13] = 0;
          }
        } else if (postType <= 6) {
          // Marker kinds 4 to 6 appear only from depth 10 outward. Nearer rows get no decoration.
          if (safeDepth < 10) {
            row[14] = 0;
            row[13] = 0;
          } else {
            int nearDepth = safeDepth + 2;
            if (nearDepth == 0) {
              nearDepth = 1;
            }

            // For markers, slots 8 and 9 hold y values rather than x: the ground heights at
            // depth+2 and depth-2. Slot 12 holds the marker top.
            this.columnData[column][8] = -768 / nearDepth + (screenHeight >> 1) + hillSum / (4000 / nearDepth);
            // Subtracting 3 maps kinds 4 to 6 onto the same side codes as kinds 1 to 3.
            postType -= 3;
            int farDepth = safeDepth - 2;
            if (farDepth == 0) {
              farDepth = 1;
            }

            this.columnData[column][9] = -768 / farDepth + (screenHeight >> 1) + hillSum / (4000 / farDepth);
            this.columnData[column][12] = -1024 / safeDepth + (screenHeight >> 1) + hillSum / (4000 / safeDepth);
            if (postType == 3) {
              if ((tileRow & 1) == 0) {
                row[14] = 7;
                row[13] = 7;
              } else {
                row[14] = 0;
                row[13] = 0;
              }
            } else if (postType == 1) {
              if ((tileRow & 1) == 0) {
                this.columnData[column][13] = 7;
              } else {
                this.columnData[column][13] = 0;
              }

              this.columnData[column][14] = 0;
            } else if (postType == 2) {
              if ((tileRow & 1) == 0) {
                this.columnData[column][14] = 7;
              } else {
                this.columnData[column][14] = 0;
              }

              this.columnData[column][13] = 0;
            }
          }
        }
      } else {
        row[14] = 0;
        row[13] = 0;
      }

      int cloudType = this.levelData.cloudLayer.lookup(tileRow, first);
      if (cloudType != 0) {
        int nearDepth = safeDepth + 2;
        // The cloud's base y is taken 2 depth units farther, 512/depth below centre plus hills,
        // and goes in slot 19.
        this.columnData[column][19] = 512 / nearDepth + (screenHeight >> 1) + hillSum / (4000 / nearDepth);
      }

      this.columnData[column][18] = cloudType;
      int finishType = this.levelData.finishLayer.lookup(tileRow, first);
      if (finishType != 0) {
        this.hasFinish = true;
        // finishLayer marks the finish area. The first marked row (none before it) fixes the gate
        // opening and its top/bottom y, clamped to the screen top.
        if (this.levelData.finishLayer.lookup(tileRow - 1, false) == 0) {
          this.finishColumn = column;
          this.finishLeftX = leftX;
          this.finishRightX = rightX;
          this.finishTopY = -640 / safeDepth + (screenHeight >> 1) + shiftY;
          this.finishBottomY = -1664 / safeDepth + (screenHeight >> 1) + shiftY;
          if (this.finishTopY < 0) {
            this.finishTopY = 0;
          }

          if (this.finishBottomY < 0) {
            this.finishBottomY = 0;
          }
        }

        // Finish types choose a sign layout. Type 2 is one sign at road centre (kind 4). Type 3 is
        // two signs at ±1280 (kind 5). Type 4 is signs on both road edges at a height 320/depth
        // below centre (kind 6).
        if (finishType == 2) {
          this.columnData[column][13] = 4;
          this.columnData[column][8] = baseMapOffset / safeDepth + shiftLeft + (screenWidth >> 1);
        } else if (finishType == 3) {
          this.columnData[column][13] = 5;
          this.columnData[column][8] = (baseMapOffset - 1280) / safeDepth + shiftLeft + (screenWidth >> 1);
          this.columnData[column][9] = (baseMapOffset + 1280) / safeDepth + shiftRight + (screenWidth >> 1);
        } else if (finishType == 4) {
          this.columnData[column][13] = 6;
          this.columnData[column][12] = 320 / safeDepth + (screenHeight >> 1) + shiftY;
        }

        // leftFinishX and rightFinishX track the narrowest opening across all finish rows,
        // together with the rows that set it.
        if (leftX > this.leftFinishX) {
          this.leftFinishX = leftX;
          this.leftFinishCol = column;
        }

        if (rightX < this.rightFinishX) {
          this.rightFinishX = rightX;
          this.rightFinishCol = column;
        }

        // On the last finish row, the next row is unmarked. If the narrowest side was set farther
        // away, it is pulled back to this row, and finishBaseY is set to this row's top.
        if (this.levelData.finishLayer.lookup(tileRow + 1, false) == 0) {
          if (this.leftFinishCol > column) {
            this.leftFinishX = leftX;
            this.leftFinishCol = column;
          }

          if (this.rightFinishCol > column) {
            this.rightFinishX = rightX;
            this.rightFinishCol = column;
          }

          this.finishBaseY = -640 / safeDepth + (screenHeight >> 1) + shiftY;
        }

        // Every finish row gets rail kind 3 on both sides, with its height 640/depth above centre.
        this.columnData[column][4] = 3;
        this.columnData[column][6] = 3;
        this.columnData[column][5] = -640 / safeDepth + (screenHeight >> 1) + shiftY;
        this.columnData[column][7] = -640 / safeDepth + (screenHeight >> 1) + shiftY;
      }

      int edge = this.levelData.edgeLayer.lookup(tileRow, first);
      // The edge sample packs the left edge in the high byte and the right edge in the low byte.
      // The value 64 means open water, which sets trackFlags bit 1 (left) and bit 2 (right). Any
      // other value supplies a palette nibble in edgeColors: bits 12..15 for the left, 8..11 for
      // the right.
      int leftEdge = (edge & 0xff00) >> 8;
      int rightEdge = edge & 255;
      if (leftEdge == 64) {
        // The guards let each side add its bit only once, even though many rows may show water on
        // that side.
        if (this.trackFlags != 1 && this.trackFlags != 3) {
          ++this.trackFlags;
        }
      } else {
        edgeColors |= (leftEdge & 15) << 12;
      }

      if (rightEdge == 64) {
        if (this.trackFlags != 2 && this.trackFlags != 3) {
          this.trackFlags += 2;
        }
      } else {
        edgeColors |= (rightEdge & 15) << 8;
      }

      this.columnData[column][15] = edge;
      // The banner row reuses slots 5 and 7–9 for the banner posts. This overwrites any post or
      // finish values written earlier for that row.
      if (this.bannerColumn == column) {
        this.columnData[column][8] = (baseMapOffset - 3328) / safeDepth + shiftLeft + (screenWidth >> 1);
        this.columnData[column][9] = (baseMapOffset + 3328) / safeDepth + shiftRight + (screenWidth >> 1);
        this.columnData[column][5] = -1024 / safeDepth + (screenHeight >> 1) + shiftY;
        this.columnData[column][7] = -1792 / safeDepth + (screenHeight >> 1) + shiftY;
      }

      this.columnData[column][16] = edgeColors;
      // Rows are 40 depth units apart.
      depth += 40;
    }

    // If no finish row ended within view, the base falls back to the farthest row's depth with no
    // hill shift.
    if (this.finishBaseY == -1) {
      this.finishBaseY = -640 / safeDepth + (screenHeight >> 1);
    }

    // The finish counts as reached when finish rows are visible, no gate start is in view, and a
    // narrowest side sits at the farthest row. That means the finish area runs past the end of the
    // view.
    if (this.hasFinish
        && this.finishColumn == -1
        && (this.leftFinishCol == GameCanvas.settings[3] - 1 || this.rightFinishCol == GameCanvas.settings[3] - 1)) {
      this.finished = true;
    }
  }

  /**
   * Paints rows from the second farthest toward the camera. Each row fills the band between the
   * previous, farther row's projection and its own, so nearer rows overdraw farther ones. The
   * rider is drawn between cars, and the popups and HUD go last.
   */
  private void drawColumns(Rider rider) {
    int distance = rider.distance;
    int lastRow = GameCanvas.settings[3] - 1;
    int prevLeftX = this.columnData[lastRow][0];
    int prevRightX = this.columnData[lastRow][2];
    int prevY = this.columnData[lastRow][1];
    int prevRailY = 0;
    // The previous rail height only carries over from the farthest row when that row has a rail.
    if (this.columnData[lastRow][4] != 0 || this.columnData[lastRow][6] != 0) {
      prevRailY = this.columnData[lastRow][5];
    }

    int prevPostTopY = 0;
    int prevLeftPostStart = 0;
    int prevLeftPostEnd = 0;
    int prevRightPostStart = 0;
    int prevRightPostEnd = 0;
    if (this.columnData[lastRow][13] != 0 || this.columnData[lastRow][14] != 0) {
      prevPostTopY = this.columnData[lastRow][12];
      prevLeftPostStart = this.columnData[lastRow][8];
      prevLeftPostEnd = this.columnData[lastRow][9];
      prevRightPostStart = this.columnData[lastRow][10];
      prevRightPostEnd = this.columnData[lastRow][11];
    }

    boolean riderDrawn = false;

    for (int row = GameCanvas.settings[3] - 2; row >= 0; --row) {
      int tileRow = (distance >> 8) / 40 + row;
      // Fades grow with row index, so the nearest row uses the base colours. At row 0, palette[3]
      // is pure white; at row 5 it is (205, 205, 190).
      int fade = row * 10;
      int fadeStrong = row * 13;
      this.palette[0] = 0xff000000 | 0x9f + (fadeStrong >> 1) << 16 | 0x6f + fade << 8 | fadeStrong;
      this.palette[1] = 0xff000000 | 255 - fadeStrong << 16;
      this.palette[2] = 0xff000000 | 0x4f + fade << 16 | 0x4f + fadeStrong << 8;
      this.palette[3] = 0xff000000 | 255 - fade << 16 | 255 - fade << 8 | 255 - fadeStrong;
      this.palette[4] = 0xff000000 | 0x8f + fade << 16 | 0x5f + fade << 8;
      this.palette[5] = 0xff000000 | 255 - fade << 16 | 255 - fade << 8 | fade >> 1;
      this.palette[6] = 0xff000000 | 0x9f - (fade >> 1) << 16 | 0xaf - fadeStrong << 8 | 0xaf - fadeStrong;
      this.palette[7] = 0xff000000 | 0x8f - fade << 16 | 0x8f - fade << 8 | 0x8f - fade;
      this.palette[8] = 0xff000000 | 0x8f + (fadeStrong >> 1) << 16 | 0x2f + fadeStrong << 8 | 0x1f + fade;
      this.palette[9] = 0xff000000 | 0x6f + (fade >> 1) << 16 | 0x1f + fade << 8 | 0xf + fade;
      this.palette[10] = 0xff000000 | 0x2f + (fadeStrong >> 1) << 16 | 0x6f + fade << 8 | fade >> 2;
      this.palette[11] = 0xff000000 | 0xaf - fade << 16 | 0xbf - fadeStrong << 8 | 0x8f - fade;
      this.palette[12] = 0xff000000 | 0x6f - fade << 16 | 0x6f - fade << 8 | 0x6f - fade;
      int leftX = this.columnData[row][0];
      int y = this.columnData[row][1];
      int rightX = this.columnData[row][2];
      int edges = this.columnData[row][15];
      int leftEdge = edges >> 8;
      int rightEdge = edges & 255;
      // Side fills are skipped on rows between the gate and the narrowest finish rows, where the
      // finish walls are drawn instead.
      if (!this.hasFinish
          || row < this.finishColumn
          || row >= this.rightFinishCol && row >= this.leftFinishCol) {
        if (leftEdge > 0 && leftEdge < 64) {
          // The fill reaches the wider of the two rows' edges plus 2 pixels, so no gap shows at
          // the road edge on curves.
          int edgeX = leftX > prevLeftX ? leftX : prevLeftX;
          this.graphics.setColor(this.palette[(this.columnData[row][16] & 0xf000) >> 12]);
          this.graphics.fillRect(0, prevY, edgeX + 2, y - prevY);
        }

        if (rightEdge > 0 && rightEdge < 64) {
          int edgeX = (rightX < prevRightX ? rightX : prevRightX) - 2;
          this.graphics.setColor(this.palette[(this.columnData[row][16] & 0xf00) >> 8]);
          this.graphics.fillRect(edgeX, prevY, screenWidth - edgeX, y - prevY);
        }
      }

      int height = y - prevY;
      // settings[4] equal to 1 fills every scanline; any other value fills every second one to
      // save time.
      int step = GameCanvas.settings[4] == 1 ? 1 : 2;
      int leftSlope;
      int rightSlope;
      if (height != 0) {
        // Edge slopes are 16.16 pixels per step. Example: an edge moving -20 pixels over a height
        // of 10 with step 2 gives -4 pixels per strip.
        leftSlope = ((leftX - prevLeftX << 16) * step) / height;
        rightSlope = ((rightX - prevRightX << 16) * step) / height;
      } else {
        rightSlope = 0;
        leftSlope = 0;
      }

      // A band shorter than one step still gets a strip height of at least 1 when step is 2.
      int stripHeight = height < step ? step - 1 : step;
      int stripLeft = prevLeftX << 16;
      int stripRight = prevRightX << 16;
      int stripY = prevY;
      this.graphics.setColor(this.palette[this.levelData.roadColor]);

      for (int line = 0; line < height; line += step) {
        // Slopes are added before the first fill, so the first strip is already one step nearer
        // than the far row.
        stripLeft += leftSlope;
        stripRight += rightSlope;
        this.graphics.fillRect(stripLeft >> 16, stripY, (stripRight - stripLeft) >> 16, stripHeight);
        // With water on both sides, the road gets 2-pixel borders in palette[2].
        if (leftEdge == 64 && rightEdge == 64) {
          this.graphics.setColor(this.palette[2]);
          this.graphics.fillRect(stripLeft >> 16, stripY, 2, stripHeight);
          this.graphics.fillRect((stripRight >> 16) - 2, stripY, 2, stripHeight);
          this.graphics.setColor(this.palette[this.levelData.roadColor]);
        }

        stripY += step;
        // Stops once the strips pass the bottom of the screen.
        if (stripY > screenHeight) {
          break;
        }
      }

      int roadType = this.columnData[row][17];
      // Road types 2 and 3 draw a dashed centre line (white or palette[5]) on even tile rows. Type
      // 4 draws a solid line.
      if (roadType > 1) {
        int prevMidX = prevLeftX + ((prevRightX - prevLeftX) >> 1);
        int midX = leftX + ((rightX - leftX) >> 1);
        if (roadType != 2 && roadType != 3) {
          if (roadType == 4) {
            this.graphics.setColor(this.palette[4]);
            this.graphics.drawLine(prevMidX, prevY, midX, y);
          }
        } else {
          this.graphics.setColor(roadType == 2 ? this.palette[3] : this.palette[5]);
          if ((tileRow & 1) == 0) {
            this.graphics.drawLine(prevMidX, prevY, midX, y);
          }
        }
      }

      // The gate is drawn at its own row, and also at the farthest row, which marks it as still
      // beyond view. Walls run from finishTopY down to this row's y on both sides of the opening,
      // with a lintel above.
      if (this.finishColumn != -1 && (this.finishColumn == row || row == GameCanvas.settings[3] - 1)) {
        this.graphics.setColor(this.palette[11]);
        this.graphics.fillRect(0, this.finishTopY, this.finishLeftX, y - this.finishTopY);
        this.graphics
          .fillRect(this.finishRightX, this.finishTopY, screenWidth - this.finishRightX, y - this.finishTopY);
        this.graphics.fillRect(0, this.finishBottomY, screenWidth, this.finishTopY - this.finishBottomY);
      }

      if (this.hasFinish) {
        this.graphics.setColor(0);
        // While the gate is visible, the black fills below are clipped to the gate opening.
        if (this.finishColumn != -1) {
          this.graphics
            .setClip(
              this.finishLeftX,
              this.finishTopY,
              this.finishRightX - this.finishLeftX,
              this.columnData[this.finishColumn][1] - this.finishTopY
            );
        }

        // Black fills outside the narrowest finish sides. The second test covers the case where
        // that side is at the farthest row, which is never iterated itself.
        if (this.leftFinishCol == row
            || this.leftFinishCol == GameCanvas.settings[3] - 1 && this.leftFinishCol == row + 1) {
          this.graphics.fillRect(0, 0, this.leftFinishX, screenHeight);
        }

        if (this.rightFinishCol == row
            || this.rightFinishCol == GameCanvas.settings[3] - 1 && this.rightFinishCol == row + 1) {
          this.graphics.fillRect(this.rightFinishX, 0, screenWidth - this.rightFinishX, screenHeight);
        }

        // A single fill on the first painted row blacks out the opening above finishBaseY.
        if (row == GameCanvas.settings[3] - 2) {
          this.graphics.fillRect(this.leftFinishX, 0, this.rightFinishX - this.leftFinishX, this.finishBaseY);
        }

        if (this.finishColumn != -1) {
          this.graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        if (this.columnData[row][4] == 3 || this.columnData[row][6] == 3) {
          int railY = this.columnData[row][5];
          this.graphics.setColor(0xff5f3f00);
          // A rail segment joins this row's rail to the farther row's only when that row also has
          // a rail and the point lies outside the narrowest opening.
          if ((this.columnData[row + 1][4] == 3 || this.columnData[row + 1][4] == 1) && prevLeftX > this.finishLeftX) {
            this.graphics.drawLine(leftX, railY, prevLeftX, prevRailY);
          }

          if ((this.columnData[row + 1][6] == 3 || this.columnData[row + 1][6] == 1) && prevRightX < this.finishRightX) {
            this.graphics.drawLine(rightX, railY, prevRightX, prevRailY);
          }

          prevRailY = railY;
        }
      }

      // Objects are drawn in reverse list order. Kind 0 uses the object frames, 666 marks one that
      // has been collected and is skipped, and any other kind selects a wheel image set.
      for (int index = this.columnSprites[row].size() - 1; index >= 0; --index) {
        int[] sprite = (int[])this.columnSprites[row].elementAt(index);
        int depth = row * 40 + sprite[1] % 40 - (distance >> 8) % 40;
        int frame = this.pickFrame(sprite[4] == 0 ? 1 : 4, depth);
        int spriteX = sprite[2];
        int spriteY = sprite[3];
        if (sprite[4] == 0) {
          this.graphics.drawImage(this.objectImages[frame], spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (sprite[4] != 666) {
          this.graphics.drawImage(this.wheelImages[sprite[4] - 1][frame], spriteX, spriteY, Graphics.BOTTOM | Graphics.HCENTER);
        }
      }

      boolean leftPost = this.columnData[row][13] == 2;
      boolean rightPost = this.columnData[row][14] == 2;
      if (leftPost || rightPost) {
        int leftPostStart = this.columnData[row][8];
        int leftPostEnd = this.columnData[row][9];
        int rightPostStart = this.columnData[row][10];
        int rightPostEnd = this.columnData[row][11];
        int postTopY = this.columnData[row][12];
        // Post bodies are drawn only on every fourth tile row, or for the first post met. Every
        // post row still gets the wire to the previous post top.
        if (((distance >> 8) / 40 + row & 3) == 0 || prevPostTopY == 0) {
          this.graphics.setColor(0xff9f4f00);
          if (leftPost) {
            this.graphics.fillRect(leftPostStart, postTopY, leftPostEnd - leftPostStart, y - postTopY);
          }

          if (rightPost) {
            this.graphics.fillRect(rightPostStart, postTopY, rightPostEnd - rightPostStart, y - postTopY);
          }
        }

        if (prevPostTopY != 0) {
          this.graphics.setColor(0xff0f0f2f);
          if (leftPost) {
            this.graphics
              .drawLine(
                leftPostStart + ((leftPostEnd - leftPostStart) >> 1),
                postTopY,
                prevLeftPostStart + ((prevLeftPostEnd - prevLeftPostStart) >> 1),
                prevPostTopY
              );
          }

          if (rightPost) {
            this.graphics
              .drawLine(
                rightPostStart + ((rightPostEnd - rightPostStart) >> 1),
                postTopY,
                prevRightPostStart + ((prevRightPostEnd - prevRightPostStart) >> 1),
                prevPostTopY
              );
          }
        }

        prevLeftPostStart = leftPostStart;
        prevLeftPostEnd = leftPostEnd;
        prevRightPostStart = rightPostStart;
        prevRightPostEnd = rightPostEnd;
        prevPostTopY = postTopY;
      }

      // The banner is two side posts from the road edges out to slots 8 and 9, a top bar half the
      // flag's height, then a checkered grid three quarters of the road wide starting an eighth in
      // from the left edge.
      if (this.bannerColumn == row) {
        this.graphics.setColor(this.palette[7]);
        int flagBottomY = this.columnData[row][5];
        int flagTopY = this.columnData[row][7];
        int gateLeft = this.columnData[row][8];
        int gateRight = this.columnData[row][9];
        this.graphics.fillRect(gateLeft, flagTopY, leftX - gateLeft, y - flagTopY);
        this.graphics.fillRect(rightX, flagTopY, gateRight - rightX, y - flagTopY);
        this.graphics.fillRect(gateLeft, flagTopY, gateRight - gateLeft, flagBottomY - flagTopY >> 1);
        int roadWidth = rightX - leftX;
        int checkWidth = roadWidth - (roadWidth >> 2);
        int cell = 0;
        int cellY = flagTopY << 8;
        // Cell sizes are 8.8 fixed point, and adding 128 rounds each fill. Example: a road 64 wide
        // gives a check width of 48 and a cell width of 768, which is 3 pixels.
        int cellWidth = (checkWidth << 8) / 16;
        int cellHeight = (flagBottomY - flagTopY << 8) / 5;

        // checkered banner of 5 rows by 16 cells
        for (int checkRow = 0; checkRow < 5; ++checkRow) {
          int cellX = leftX + (roadWidth >> 3) << 8;

          for (int checkColumn = 0; checkColumn < 16; ++checkColumn) {
            this.graphics.setColor((cell++ & 1) == 0 ? 0xffffffff : 0xff000000);
            this.graphics.fillRect(cellX >> 8, cellY >> 8, cellWidth + 128 >> 8, cellHeight + 128 >> 8);
            cellX += cellWidth;
          }

          // Each banner row has 16 cells, an even number, so the extra step makes each row start
          // with the opposite colour.
          ++cell;
          cellY += cellHeight;
        }
      }

      int cloudType = this.columnData[row][18];
      // Cloud type 1 covers the left half of the road and type 2 the right half, inset by a
      // quarter on each end. Example: type 2 with edges 40 and 88 spans 64 to 88, then 70 to 84,
      // since the second inset uses the updated start.
      if (cloudType == 1 || cloudType == 2) {
        int startX = leftX + ((rightX - leftX) >> 1);
        int endX = rightX;
        if (cloudType == 1) {
          endX = leftX;
        }

        int baseY = this.columnData[row][19];
        int topY = baseY + ((y - baseY) >> 1);
        if (endX < startX) {
          int swap = startX;
          startX = endX;
          endX = swap;
        }

        startX = startX + ((endX - startX) >> 2);
        endX = endX - ((endX - startX) >> 2);
        this.graphics.setColor(0xff3f0f0f);
        this.graphics.fillRect(startX, topY, endX - startX, y - topY);
        this.graphics.setColor(0);
        this.graphics.fillRect(startX, topY + (y - topY) - ((y - topY) >> 2), endX - startX, (y - topY) >> 2);
        this.graphics.setColor(0xff6f4f0f);
        this.graphics.fillRect(startX, topY, endX - startX, (y - topY) >> 2);
        this.graphics.setColor(0xff3f0f0f);
        int arcWidth;
        // A round end is drawn on the side facing screen centre, with width one eighth of its
        // distance from centre.
        if (startX > screenWidth >> 1) {
          arcWidth = (startX - (screenWidth >> 1)) >> 3;
          this.graphics.fillArc(startX - (arcWidth >> 1), topY, arcWidth, y - topY, 0, 360);
        } else if (endX < screenWidth >> 1) {
          arcWidth = ((screenWidth >> 1) - endX) >> 3;
          this.graphics.fillArc(endX - (arcWidth >> 1), topY, arcWidth, y - topY, 0, 360);
        }
      }

      // Signs are drawn only while finish rows are visible. Kind 5 alternates sides with row
      // parity, and kind 6 draws on even rows only, rotated to face the road.
      if (this.hasFinish) {
        int signType = this.columnData[row][13];
        if (signType != 0) {
          int frame = this.pickFrame(3, row * 40 - (distance >> 8) % 40);
          switch (signType) {
            case 4: {
              int signX = this.columnData[row][8];
              int signY = this.columnData[row][7];
              if (!this.isOccluded(signX, signY, row)) {
                this.graphics.drawImage(this.signImages[frame], signX, signY, Graphics.HCENTER | Graphics.VCENTER);
              }
              break;
            }
            case 5: {
              int signY = this.columnData[row][7];
              if ((tileRow & 1) == 0) {
                int signX = this.columnData[row][8];
                if (!this.isOccluded(signX, signY, row)) {
                  this.graphics.drawImage(this.signImages[frame], signX, signY, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
              }

              int signX = this.columnData[row][9];
              if (!this.isOccluded(signX, signY, row)) {
                this.graphics.drawImage(this.signImages[frame], signX, signY, Graphics.HCENTER | Graphics.VCENTER);
              }
              break;
            }
            case 6:
              if ((tileRow & 1) == 0) {
                if (!this.isOccluded(this.columnData[row][0], this.columnData[row][12], row)) {
                  this.directGraphics
                    .drawImage(this.signImages[frame], this.columnData[row][0], this.columnData[row][12], Graphics.HCENTER | Graphics.VCENTER, 90);
                }

                if (!this.isOccluded(this.columnData[row][2], this.columnData[row][12], row)) {
                  this.directGraphics
                    .drawImage(this.signImages[frame], this.columnData[row][2], this.columnData[row][12], Graphics.HCENTER | Graphics.VCENTER, 270);
                }
              }
              break;
            default:
              break;
          }
        }
      }

      // These become the farther row for the next iteration.
      prevLeftX = leftX;
      prevRightX = rightX;
      prevY = y;
      if (this.hasBots && this.botRows[row] != null) {
        for (int index = this.botRows[row].size() - 1; index >= 0; --index) {
          int[] bot = (int[])this.botRows[row].elementAt(index);
          // distance % 10240 is the offset within a row in 1/256 depth units, since 10240 = 40 <<
          // 8, so botDepth is the car's depth from the camera.
          int botDepth = row * 40 + (((bot[1] & 0xffff) >> 8) * 40 - distance % 10240 >> 8);
          int frame = this.pickFrame(2, botDepth);
          int botX = bot[2];
          int botY = bot[3];
          // The rider is drawn once, just before the first car whose screen y is below 128, so
          // cars nearer than that cover it. If no car qualifies, it is drawn after all rows.
          if (botY > 128 && !riderDrawn) {
            riderDrawn = true;
            this.drawLaunch(rider);
          }

          // A car whose side speed is not positive is drawn on even frames only, so it flickers.
          if (bot[6] > 0 || (GameCore.frameCount & 1) == 0) {
            int bounce = 0;
            // For 1800 ms after a cloud hit, the car bounces along half a sine wave indexed by
            // ms/10, damped by depth.
            int sinceHit = (int)(System.currentTimeMillis() - this.botHitTime[bot[8]]);
            if (sinceHit > 0 && sinceHit < 1800) {
              if (botDepth == 0) {
                botDepth = 1;
              }

              int wave = Tables.sin[sinceHit / 10];
              int scaledWave = wave / botDepth;
              bounce = scaledWave >> 5;
            }

            this.graphics.drawImage(this.carImages[frame], botX, botY - bounce, Graphics.BOTTOM | Graphics.HCENTER);
          }
        }
      }
    }

    if (!riderDrawn) {
      this.drawLaunch(rider);
    }

    this.drawPopups(rider);
    this.drawHud(rider);
  }

  /**
   * The rider stays hidden while launchTimer is non-zero. For the first half of the countdown its
   * x holds still, then it slides linearly back to launchFrom. At speedScale 256 each half lasts
   * 18 frames. When the count ends, running is set again.
   */
  private void drawLaunch(Rider rider) {
    if (rider != null) {
      if (this.launchTimer == 0) {
        rider.drawRider(this.graphics, this.directGraphics, screenWidth, screenHeight);
      } else if ((this.launchTimer -= this.speedScale) <= 0) {
        this.launchTimer = 0;
        rider.xOffset = this.launchFrom;
        rider.running = true;
      } else if (this.launchTimer > 0 && this.launchTimer < 4608) {
        // The fraction is launchTimer/4608 in 8.8, so x equals launchTo at 4608 and reaches
        // launchFrom at 0.
        rider.xOffset = this.launchFrom + ((this.launchTo - this.launchFrom) * ((this.launchTimer << 8) / 4608) >> 8);
      }

      if (this.launchTimer > 0) {
        // Live particles fall under gravity, with y velocity growing by speedScale each frame.
        // They follow the rider's slide at 1/16 of its offset.
        for (int particle = 0; particle < 8; ++particle) {
          if (this.particles[particle][2] > 0) {
            this.graphics
              .drawImage(
                this.wheelImages[particle % 3][1],
                (this.particles[particle][0] >> 8) + (rider.xOffset - this.launchTo >> 4),
                this.particles[particle][1] >> 8,
                Graphics.HCENTER | Graphics.VCENTER
              );
            this.particles[particle][2] -= this.speedScale;
            this.particles[particle][0] += this.particles[particle][3] * this.speedScale >> 8;
            this.particles[particle][1] += this.particles[particle][4] * this.speedScale >> 8;
            this.particles[particle][4] += this.speedScale;
          }
        }
      }
    }

    for (int flash = 0; flash < this.flashTimes.length; ++flash) {
      try {
        int elapsed = (int)(System.currentTimeMillis() - this.flashTimes[flash]);
        int offsetX = rider == null ? -22 : 0;
        // Each timestamp shows a marker that rises from y 70 by one pixel per 64 ms for 1400 ms. A
        // second marker starts 800 ms later and runs to 2200 ms, and both sway with a sine of
        // time.
        if (elapsed < 1400) {
          int rise = elapsed >> 6;
          drawClipped(
            progressImage,
            80,
            0,
            9,
            12,
            this.graphics,
            (screenWidth >> 1)
              + (Tables.sin[((GameCore.time >> 7) + (rise << 3)) % 360] >> 13)
              - 6
              + offsetX,
            70 - rise
          );
        }

        if (elapsed > 800 && elapsed < 2200) {
          int rise = elapsed - 800 >> 6;
          drawClipped(
            progressImage,
            80,
            0,
            9,
            12,
            this.graphics,
            (screenWidth >> 1)
              + (Tables.sin[((GameCore.time >> 7) + (rise << 3)) % 360] >> 13)
              - 6
              + offsetX,
            70 - rise
          );
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * A point is hidden behind the finish sides or behind a rise when it lies beyond the column that
   * set that limit. topMostY is that column's depth, its index times 40 less 0 to 39.
   */
  private boolean isOccluded(int screenX, int screenY, int row) {
    return screenX <= this.leftFinishX && row > this.leftFinishCol
      || screenX >= this.rightFinishX && row > this.rightFinishCol
      || screenY >= this.horizonY && row * 40 > this.topMostY + 39;
  }

  /**
   * Maps depth to a frame index, where higher means a smaller pre-scaled image. Variants serve
   * objects (1), cars (2), signs (3) and wheels (4, six frames). Example: depth 100 gives frame 1
   * for variant 1 and frame 2 for variant 4.
   */
  private int pickFrame(int variant, int depth) {
    switch (variant) {
      case 1:
        if (depth > 180) {
          return 3;
        } else if (depth > 110) {
          return 2;
        } else if (depth > 60) {
          return 1;
        } else {
          return 0;
        }
      case 2:
        if (depth > 160) {
          return 3;
        } else if (depth > 80) {
          return 2;
        } else if (depth > 30) {
          return 1;
        } else {
          return 0;
        }
      case 3:
        if (depth > 200) {
          return 3;
        } else if (depth > 120) {
          return 2;
        } else if (depth > 50) {
          return 1;
        } else {
          return 0;
        }
      case 4:
        if (depth > 200) {
          return 5;
        } else if (depth > 140) {
          return 4;
        } else if (depth > 100) {
          return 3;
        } else if (depth > 60) {
          return 2;
        } else if (depth > 30) {
          return 1;
        } else {
          return 0;
        }
      default:
        return 0;
    }
  }

  /**
   * The progress marker moves 53 pixels from x 28 as the tile row goes from 0 to trackLength-2.
   * trackLength must be above 2 or this divides by zero.
   */
  private void drawHud(Rider rider) {
    drawClipped(progressImage, 0, 0, 64, 12, this.graphics, 27, 7);
    drawClipped(
      progressImage,
      72,
      0,
      8,
      12,
      this.graphics,
      28 + 53 * (rider.distance >> 8) / ((this.levelData.trackLength - 2) * 40),
      7
    );
    if (this.hasBots) {
      // The position digit is a 17-pixel cell of numberImage at index 6 - botsAhead, so all six
      // cars ahead selects cell 0.
      drawClipped(this.numberImage, (6 - this.botsAhead) * 17, 0, 17, 12, this.graphics, 5, 7);

      for (int bot = 5; bot >= 0; --bot) {
        // Car markers use the same scale as the rider marker, from row · 40, clamped to the bar
        // from x 27 to 82.
        int markerX = 28 + 53 * (this.botData[bot][1] * 40 >> 16) / ((this.levelData.trackLength - 2) * 40);
        if (markerX > 82) {
          markerX = 82;
        } else if (markerX < 27) {
          markerX = 27;
        }

        drawClipped(progressImage, 64, 0, 8, 12, this.graphics, markerX, 7);
      }
    }
  }

  /**
   * Builds a rippled reflection. Each line below the horizon copies a wobbling line from above it
   * into waveBuffer, then the whole band is drawn at once. height times width must fit in
   * waveBuffer.
   */
  private void drawWaveBand(int x, int y, int width, int height) {
    if (x + width > screenWidth) {
      width -= x + width - screenWidth;
    }

    // Moving y up one line makes the band read from just above the horizon, and the +1 when
    // drawing puts it back in place.
    --y;

    // Only every third line is refreshed per frame, rotating with frameCount, and the other lines
    // keep their last contents.
    for (int line = GameCore.frameCount % 3; line < height; line += 3) {
      int wave = (120 - line << 9) / (line + 1);
      int sourceY = y - line + (Tables.sin[(line + wave + (this.frameTick >> 8)) % 360] * 3 >> 16);
      // Source rows are mirrored above 0 and capped at the horizon line, so the read never leaves
      // the screen.
      if (sourceY < 0) {
        sourceY = -sourceY;
      }

      if (sourceY > y) {
        sourceY = y;
      }

      this.directGraphics.getPixels(this.waveBuffer, line * width, width, x, sourceY, width, 1, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    this.directGraphics.drawPixels(this.waveBuffer, false, 0, width, x, y + 1, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  /**
   * Speed only rises outside the 1800 ms after a cloud hit. Below 17920 the gain is larger.
   * Example: car 0 from rest at speedScale 256 gains 1720, and car 5 gains 1390. Above 17920 the
   * gain falls to zero at 60672 on level 0 and 68032 on other levels for car 0.
   */
  private void boostBot(Rider rider, int bot) {
    long now = System.currentTimeMillis();
    if (now - this.botHitTime[bot] < 0L || now - this.botHitTime[bot] > 1800L) {
      if (this.botData[bot][4] < 17920) {
        this.botData[bot][4] += (1720 - bot * (56 + (bot << 1)) - (this.botData[bot][4] >> 5))
          * this.speedScale
          >> 8;
      } else if (this.level == 0) {
        this.botData[bot][4] += (948 - bot * (54 + (bot << 1)) - (this.botData[bot][4] >> 6))
          * this.speedScale
          >> 8;
      } else {
        this.botData[bot][4] += (1063 - bot * (56 + (bot << 1)) - (this.botData[bot][4] >> 6))
          * this.speedScale
          >> 8;
      }
    }
  }

  private void slowBot(Rider rider, int bot) {
    // At speedScale 256 this removes 1022 per frame, and speed never drops below zero.
    this.botData[bot][4] -= 1022 * this.speedScale >> 8;
    if (this.botData[bot][4] < 0) {
      this.botData[bot][4] = 0;
    }
  }

  /**
   * A car must brake past the second-to-last tile row. Otherwise it may speed up while speed/1430
   * is at most 64 minus the absolute bend. Example: slope 20 allows speeds below 64350.
   */
  private boolean isBotClear(Rider rider, int bot, int slope) {
    if (this.botData[bot][1] >> 16 > this.levelData.trackLength - 2) {
      return false;
    } else {
      int allowance = 64;
      int steepness = Math.abs(slope);
      allowance -= steepness;
      return allowance >= this.botData[bot][4] / 1430;
    }
  }

  /**
   * Moves every car: speed, a sideways walk toward a target, hits from clouds, and contact with
   * the rider. botsAhead ends as the number of cars ahead.
   */
  private void moveBots(Rider rider) {
    this.botsAhead = 0;

    for (int bot = 0; bot < 6; ++bot) {
      int roadType = this.levelData.roadLayer.lookup(this.botData[bot][1] >> 16, false);
      int roadWidth = 3072;
      if (roadType == 1) {
        roadWidth = 2048;
      } else if (roadType == 5) {
        roadWidth = 1280;
      }

      // The curve is sampled ahead by speed, so cars react before reaching a bend.
      int slope = this.levelData
        .curveLayer
        .lookup((this.botData[bot][1] >> 16) + (this.botData[bot][4] * this.speedScale >> 21), false)
        - 256;
      if (slope == -256 || slope == -255) {
        slope = 0;
      }

      int oldPosition = this.botData[bot][1];
      int screenY = this.botData[bot][3];
      int screenX = this.botData[bot][2];
      // Cars with a negative side speed keep their current speed.
      if (this.botData[bot][6] >= 0) {
        if (this.isBotClear(rider, bot, slope)) {
          this.boostBot(rider, bot);
        } else {
          this.slowBot(rider, bot);
        }
      }

      int sideSpeed = this.botData[bot][6];
      if (sideSpeed < 0) {
        sideSpeed = 64;
      }

      // The car walks sideways toward its target. When it overshoots, respawnBot picks a new
      // target and side speed.
      if (this.botData[bot][0] < this.botData[bot][5]) {
        this.botData[bot][0] += sideSpeed * this.speedScale >> 8;
        if (this.botData[bot][0] > this.botData[bot][5]) {
          this.respawnBot(bot, slope, roadWidth);
        }
      } else {
        this.botData[bot][0] -= sideSpeed * this.speedScale >> 8;
        if (this.botData[bot][0] < this.botData[bot][5]) {
          this.respawnBot(bot, slope, roadWidth);
        }
      }

      // Forward step in 1/65536 of a row. Example: speed 40960 at speedScale 256 advances 16384,
      // which is a quarter row per frame.
      this.botData[bot][1] += (this.botData[bot][4] * this.speedScale >> 12 << 8) / 40;
      if (this.botData[bot][6] >= 0) {
        int newRow = this.botData[bot][1] >> 16;
        int oldRow = oldPosition >> 16;
        int firstRow = oldRow + 1;
        int lastRow = newRow;
        // When the car advanced one row or less, only the new row is checked. Otherwise each row
        // crossed after the old one is checked.
        if (newRow - oldRow <= 1) {
          firstRow = newRow;
        }

        for (int tileRow = firstRow; tileRow <= lastRow; ++tileRow) {
          int cloudType = this.levelData.cloudLayer.lookup(tileRow, false);
          // overlaps negates its first argument, so the car's lateral offset is compared as if it
          // were a rider's xOffset. Cloud type 2 is therefore passed as -roadWidth/2, to match the
          // right-half cloud drawn in drawColumns.
          if (cloudType != 0
            && this.overlaps(
              this.botData[bot][0],
              (this.botData[bot][1] >> 8) * 40,
              (oldPosition >> 8) * 40,
              cloudType == 2 ? -roadWidth >> 1 : roadWidth >> 1,
              newRow * 40 << 8,
              roadWidth,
              2560,
              0
            )) {
            this.botHitTime[bot] = System.currentTimeMillis();
          }
        }
      }

      long now = System.currentTimeMillis();
      boolean botStunned = now - this.botHitTime[bot] > 0L && now - this.botHitTime[bot] < 1800L;
      boolean riderJumping = now - rider.jumpStart > 0L && now - rider.jumpStart < 1800L;
      if (this.botData[bot][6] >= 0 && !botStunned && !riderJumping) {
        // Contact is only tested while the car is on screen near the rider, within y 96 to 256 and
        // x 54 to 74.
        if (screenY > 96 && screenY < 256 && screenX > 54 && screenX < 74) {
          int depth = -((rider.distance >> 8) % 40) + ((this.botData[bot][1] & 0xffff) * 40 >> 16);
          if (depth <= 0) {
            depth = 1;
          }

          int scale = 1280 / depth;
          if (scale <= 0) {
            scale = 1;
          }

          // The car's screen y ignoring curves and hills. Compared with its real y, it shows which
          // side of the rider's line at y 128 the car lies on.
          int botScreenY = scale + (screenHeight >> 1);
          int rowGap = (this.botData[bot][1] >> 16) - (rider.distance / 40 >> 8);
          // The rider ran into the car: the rider drops to 3/4 of the car's speed. The shake,
          // lights and sound repeat at most every 500 ms.
          if (screenY <= 128 && botScreenY >= 128 && rowGap * 40 < this.topMostY) {
            rider.speed = this.botData[bot][4] - (this.botData[bot][4] >> 2);
            rider.cooldown = 2560;
            if (System.currentTimeMillis() - rider.shakeStart > 500L) {
              rider.shakeStart = System.currentTimeMillis();
              GameCanvas.setLights(1, 6);
              this.game.canvas.effects.playSound(5, 1);
            }

            GameCanvas.vibrate(100);
          }

          // The car ran into the rider: the car is nudged 10 units sideways and drops to 3/4 of
          // the rider's speed.
          if (screenY >= 128 && botScreenY <= 128) {
            this.botData[bot][0] -= 10;
            this.botData[bot][4] = rider.speed - (rider.speed >> 2);
          }
        }

        // Position · 41 going negative means it overflowed an int. It is reset to 52377648, whose
        // product with 41 (2147483568) still fits.
        if (this.botData[bot][1] * 41 < 0) {
          this.botData[bot][1] = 52377648;
        }
      }

      // Car position in row·40 units is compared with the rider's distance plus 8960, scaled down
      // by 256.
      if (this.botData[bot][1] * 40 >> 16 > rider.distance + 6400 + 2560 >> 8) {
        ++this.botsAhead;
      }
    }
  }

  private void respawnBot(int bot, int slope, int roadWidth) {
    if (slope < 15) {
      // For a non-negative random value and road width 3072, the target falls in -2304 to 3071 and
      // the side speed in 32 to 95. When the bend is 15 or more, the old target is kept.
      this.botData[bot][5] = -roadWidth + (roadWidth >> 2) + GameCore.nextRandom() % ((roadWidth << 1) - (roadWidth >> 1));
      this.botData[bot][6] = 32 + (GameCore.nextRandom() & 63);
      this.botData[bot][7] = bot * (16 + (GameCore.nextRandom() & 15)) + (GameCore.nextRandom() & 7);
    }
  }

  private void drawPopups(Rider rider) {
    // Adding 25 rounds the distance to the rider's contact point, matching the 6400 look-ahead (25
    // << 8) used in hitsRider.
    int currentRow = ((rider.distance >> 8) + 25) / 40;
    int previousRow = ((rider.prevDistance >> 8) + 25) / 40;
    int firstRow = previousRow + 1;
    int lastRow = currentRow;
    if (currentRow - previousRow <= 1) {
      firstRow = currentRow;
    }

    for (int tileRow = firstRow; tileRow <= lastRow; ++tileRow) {
      // A flag above -5 on a crossed row adds a popup, and subtracting 64 stops that row from
      // adding another. A popup holds state, x and y in 8.8, the flag and the row.
      if (this.levelData.tileFlags[tileRow] > -5) {
        this.popups
          .addElement(
            new int[]{
              2,
              ((screenWidth >> 1)
                  - (((this.popups.size() + 1) * this.popupImages[0].getWidth()) >> 1)
                  + this.popups.size() * this.popupImages[0].getWidth())
                << 8,
              -(this.popupImages[0].getWidth() << 8),
              this.levelData.tileFlags[tileRow],
              tileRow
            }
          );
        this.levelData.tileFlags[tileRow] -= 64;
      }
    }

    for (int index = 0; index < this.popups.size(); ++index) {
      int[] popup = (int[])this.popups.elementAt(index);
      if (currentRow > popup[4] + 10) {
        popup[0] = 3;
      }

      // State 2 drops in at about 5.9 pixels per frame (speedScale 256) until it rests at y 20,
      // then becomes state 0.
      if (popup[0] == 2) {
        if (popup[2] < 5120) {
          popup[2] += 1500 * this.speedScale >> 8;
          if (popup[2] > 5120) {
            popup[2] = 5120;
            popup[0] = 0;
          }
        }
      } else if (popup[0] == 3) {
        // State 3 rises off the top and is removed. index-- keeps the loop from skipping the next
        // popup.
        popup[2] -= 1500 * this.speedScale >> 8;
        if (popup[2] < -(this.popupImages[0].getHeight() << 8)) {
          this.popups.removeElementAt(index--);
          continue;
        }
      } else {
        int slotWidth = this.popupImages[0].getWidth() + 1;
        // State 0 slides 2 pixels per frame toward its slot in a row of popups centred on screen.
        int targetX = (screenWidth >> 1) - (this.popups.size() * slotWidth >> 1) + index * slotWidth << 8;
        if (popup[1] < targetX) {
          popup[1] += 512 * this.speedScale >> 8;
          if (popup[1] > targetX) {
            popup[1] = targetX;
          }
        } else if (popup[1] > targetX) {
          popup[1] -= 512 * this.speedScale >> 8;
          if (popup[1] < targetX) {
            popup[1] = targetX;
          }
        }
      }

      Image popupImage = this.popupImages[popup[3] >= 0 ? popup[3] : -popup[3]];
      // non-positive entries are drawn mirrored
      int transform = popup[3] > 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
      this.directGraphics.drawImage(popupImage, popup[1] >> 8, popup[2] >> 8, Graphics.TOP | Graphics.LEFT, transform);
    }
  }

  /**
   * Checks each row the rider's contact point crossed this frame, in a fixed order: finish-gate
   * entry, cloud, post, finish walls, water edge, objects, then off-road rumble. The first match
   * that acts returns. Lateral tests use -rider.xOffset as the position on the track.
   */
  public void checkTrack(Rider rider) {
    int currentRow = ((rider.distance >> 8) + 25) / 40;
    int previousRow = ((rider.prevDistance >> 8) + 25) / 40;
    int firstRow = previousRow + 1;
    int lastRow = currentRow;
    if (currentRow - previousRow <= 1) {
      firstRow = currentRow;
    }

    for (int tileRow = firstRow; tileRow <= lastRow; ++tileRow) {
      int roadType = this.levelData.roadLayer.lookup(tileRow, false);
      int roadWidth = 3072;
      if (roadType == 1) {
        roadWidth = 2048;
      } else if (roadType == 5) {
        roadWidth = 1280;
      }

      int finish = this.levelData.finishLayer.lookup(tileRow, false);
      int finishBefore = this.levelData.finishLayer.lookup(tileRow - 1, false);
      int finishAfter = this.levelData.finishLayer.lookup(tileRow + 1, false);
      // Restart point just before the current row, with the look-ahead removed. Example: row 50
      // gives 512000 - 6401 = 505599.
      int restartDistance = (currentRow * 40 << 8) - 6400 - 1;
      // Entering the finish area outside the gate opening counts as a crash.
      if ((-rider.xOffset < -(roadWidth - 384) || -rider.xOffset > roadWidth - 384)
        && rider.running
        && finish != 0
        && finishBefore == 0) {
        this.startLaunch(rider, 0, restartDistance, true);
        return;
      }

      int cloudType = this.levelData.cloudLayer.lookup(tileRow, false);
      if (cloudType != 0
        && this.hitsRider(
          rider,
          cloudType == 2 ? roadWidth >> 1 : -roadWidth >> 1,
          currentRow * 40 << 8,
          roadWidth - (roadWidth >> 2 << 1),
          2560
        )) {
        long now = System.currentTimeMillis();
        // A cloud starts a jump lasting 1800 ms. It adds two markers, the second 1100 ms later,
        // and returns even while already jumping.
        if (now - rider.jumpStart < 0L || now - rider.jumpStart > 1800L) {
          rider.jumpStart = now;
          ++GameCore.counters[4];
          this.flashTimes[this.flashIndex++ % this.flashTimes.length] = now;
          this.flashTimes[this.flashIndex++ % this.flashTimes.length] = now + 1100L;
          this.game.canvas.effects.playSound(6, 1);
        }

        return;
      }

      int postType = (this.levelData.postLayer.lookup(tileRow, false) & 0xf0000) >> 16;
      if (postType != 0) {
        boolean left = false;
        boolean right = false;
        // Posts only collide on every fourth tile row, the same rows where drawColumns draws the
        // post bodies.
        if (postType <= 3 && (tileRow & 3) == 0) {
          if (postType == 3) {
            right = true;
            left = true;
          } else if (postType == 2) {
            right = true;
          } else if (postType == 1) {
            left = true;
          }

          if (left && this.hitsRider(rider, -4272, currentRow * 40 << 8, 312, 1280)) {
            this.startLaunch(rider, 0, restartDistance, false);
            return;
          }

          if (right && this.hitsRider(rider, 4272, currentRow * 40 << 8, 312, 1280)) {
            this.startLaunch(rider, 0, restartDistance, false);
            return;
          }
        }
      }

      int edge = this.levelData.edgeLayer.lookup(tileRow, false);
      // Inside the finish area the rider is pushed back to 383 units within the walls and jolted
      // toward the road.
      if (finish != 0 && finishAfter != 0) {
        if (-rider.xOffset < -(roadWidth - 384)) {
          rider.xOffset = roadWidth - 384 - 1;
          rider.jolt(-2);
          return;
        }

        if (-rider.xOffset > roadWidth - 384) {
          rider.xOffset = -roadWidth + 384 + 1;
          rider.jolt(2);
          return;
        }
      }

      long now = System.currentTimeMillis();
      // Leaving the road on a water side starts a launch, unless one is already running or the
      // rider is mid-jump. The restart is placed 1280 units further on.
      if (this.launchTimer == 0
        && (now - rider.jumpStart < 0L || now - rider.jumpStart > 1800L)
        && (-rider.xOffset < -roadWidth && (edge & 0xff00) >> 8 == 64
          || -rider.xOffset > roadWidth && (edge & 255) == 64)) {
        this.startLaunch(rider, 0, restartDistance + 1280, false);
        return;
      }

      Vector objects = this.levelData.getRowObjects(tileRow, false);

      for (int index = 0; index < objects.size(); ++index) {
        int[] object = (int[])objects.elementAt(index);
        // Obstacles of kind 0 use a 768 window and crash the rider to just before them. Other
        // kinds use 1536 by 2304 and are collected once, marked 666, outside a jump.
        if (this.hitsRider(rider, object[0], object[1] << 8, object[4] == 0 ? 768 : 1536, object[4] == 0 ? 768 : 2304)) {
          if (object[4] == 0) {
            this.startLaunch(rider, 0, (object[1] << 8) - 6400 - 768 - 1, false);
          } else if (object[4] != 666 && (now - rider.jumpStart < 0L || now - rider.jumpStart > 1800L)) {
            this.hitKind = object[4] - 1;
            this.hitTime = System.currentTimeMillis();
            ++GameCore.counters[this.hitKind + 1];
            this.flashTimes[this.flashIndex++ % this.flashTimes.length] = System.currentTimeMillis();
            // 666 marks an object as already collected
            object[4] = 666;
            this.game.canvas.effects.playSound(8, 1);
          }

          return;
        }
      }

      // Off the road without water, the penalty is only vibration, with the lights at most once
      // per second.
      if ((-rider.xOffset < -roadWidth || -rider.xOffset > roadWidth)
        && this.launchTimer == 0
        && (now - rider.jumpStart < 0L || now - rider.jumpStart > 1800L)) {
        GameCanvas.vibrate(50);
        if (System.currentTimeMillis() - GameCanvas.lastLightsTime >= 1000L) {
          GameCanvas.setLights(1, 11);
        }
      }
    }
  }

  /**
   * The 6400 look-ahead puts the contact point 25 rows of 256 units ahead of the rider's distance.
   */
  private boolean hitsRider(Rider rider, int centerX, int targetDistance, int width, int reach) {
    return this.overlaps(rider.xOffset, rider.distance, rider.prevDistance, centerX, targetDistance, width, reach, 6400);
  }

  private boolean overlaps(
    int riderX, int riderDistance, int previousDistance, int centerX, int targetDistance, int width, int reach, int lookAhead
  ) {
    // When the target lies outside the window from previousDistance + 5120 to riderDistance +
    // 5120, the rider must come within reach of it. Inside that window, only the lateral test
    // applies.
    int gap = targetDistance - (riderDistance + lookAhead);
    if (gap < 0) {
      gap = -gap;
    }

    int margin = 192;
    if (previousDistance + 5120 > targetDistance || riderDistance + 5120 < targetDistance) {
      if (gap >= reach) {
        return false;
      }

      margin = 192;
    }

    // Lateral hit when the position is strictly within half the width plus 192. Example: width 768
    // at centre 0 hits between -576 and 576.
    if (-riderX + margin <= centerX - (width >> 1) || -riderX - margin >= centerX + (width >> 1)) {
      return false;
    }

    return true;
  }

  /**
   * Runs only if the rider was moving or the crash is forced. It restarts the rider's distance,
   * starts the 9216 countdown, and throws eight particles from bottom centre. Each particle takes
   * one from counters 1 to 3, floored at 0.
   */
  private void startLaunch(Rider rider, int targetX, int restartDistance, boolean crashed) {
    if (rider.running || crashed) {
      this.game.canvas.effects.playSound(3, 1);
      if (rider.running) {
        rider.distance = restartDistance;
      }

      if (crashed) {
        rider.speed = 0;
      }

      rider.jolt(0);
      this.launchTimer = 9216;
      this.launchTo = rider.xOffset;
      this.launchFrom = targetX;
      if (rider.running) {
        for (int particle = 0; particle < 8; ++particle) {
          this.particles[particle][0] = screenWidth >> 1 << 8;
          this.particles[particle][2] = this.launchTimer;
          this.particles[particle][1] = screenHeight - 20 << 8;
          this.particles[particle][3] = -3 + GameCore.nextRandom() % 7 << 8;
          this.particles[particle][4] = -5 - GameCore.nextRandom() % 10 << 8;
          if (--GameCore.counters[particle % 3 + 1] < 0) {
            GameCore.counters[particle % 3 + 1] = 0;
          }
        }
      }

      // Clearing running means a repeat call without crashed does nothing until the launch
      // finishes.
      rider.running = false;
      GameCanvas.vibrate(500);
    }
  }

  /**
   * Cuts the source rectangle to the screen before drawing, moving the source origin by the same
   * amount. Example: x -5 and width 9 become x 0, srcX + 5 and width 4. Images fully below or
   * above the screen are skipped.
   */
  public static void drawClipped(Image image, int srcX, int srcY, int width, int height, Graphics graphics, int x, int y) {
    if (y + height > 0 && y < screenHeight) {
      if (x < 0) {
        srcX -= x;
        width += x;
        x = 0;
      } else {
        if (x > screenWidth) {
          return;
        }

        if (x + width > screenWidth) {
          width -= x + width - screenWidth;
          if (width <= 0) {
            return;
          }
        }
      }

      if (y < 0) {
        srcY -= y;
        height += y;
        y = 0;
      } else if (height > screenHeight) {
        height = screenHeight;
      }

      GameCanvas.drawClippedImage(image, srcX, srcY, width, height, graphics, x, y);
    }
  }
}
