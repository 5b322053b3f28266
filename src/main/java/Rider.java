/*
 * Models one rider on a track. The constructor loads sprites and builds rotated lean frames. Each
 * tick the caller sets delta with setDelta, feeds input through steer, brake and toggleCrouch,
 * then calls advance, which updates speed, lateral offset and distance and hands the rider to the
 * track. drawRider and drawHud then render the sprite, shadow, dust and meter from that state.
 * Speed, steer, offset and distance are values scaled by 256, shifted right by 8 when turned into
 * pixels, frames or track units. Most rates are multiplied by delta.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Rider {
   /**
    * Index 0 is the loaded upright sprite; indexes 1 to 2 (variant 2) or 1 to 3 (other variants)
    * are resampled copies, picked by the absolute lean in drawRider.
    */
   private Image[] frames;
   private Image dustImage;
   private Image meterImage;
   private Image idleImage;
   private Image jumpImage;
   private Image shadowImage;
   private Image iconsImage;
   /**
    * Signed steering amount, clamped to ±7680 by steer(); its sign picks the lean direction, and
    * advance decays it toward zero on ticks without input.
    */
   public int steer;
   /**
    * Set by jolt to impact << 8 and counted back toward zero by delta in advance; while it is
    * nonzero, dust is drawn on its side.
    */
   private int wobble;
   public int variant;
   private int delta;
   public boolean steerChanged;
   private boolean accelerating;
   private boolean braking;
   private boolean wasBraking;
   public boolean running;
   /**
    * While this is at least 1, updateTimers counts it down instead of accelerating.
    */
   public int cooldown;
   public int speed;
   public int xOffset;
   public int distance;
   public int prevXOffset;
   public int prevDistance;
   /**
    * These static flags are shared by all riders, and reset() sets them again.
    */
   public static boolean stopped = false;
   public long shakeStart = 0L;
   /**
    * For 1800 ms after this time, steering and acceleration are skipped and the jump sprite is
    * drawn; the default of 0 means no jump.
    */
   public long jumpStart = 0L;
   public static boolean crouched;
   public static boolean starting;

   public Rider(int variant) {
      this.variant = variant;
      
      // Any exception while loading or building images is swallowed, so later images stay null;
      // reset still runs.
      try {
         this.frames = new Image[4];
         this.frames[0] = GameCanvas.loadImage("b" + variant + "1");
         this.idleImage = GameCanvas.loadImage("b311");
         this.jumpImage = GameCanvas.loadImage("b312");
         Image source = this.frames[0];
         int width = source.getWidth();
         int height = source.getHeight();
         // The sprite is copied into a DirectUtils image so its pixels can be read back as 16-bit
         // 4444 ARGB.
         Image copy = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
         copy.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
         source = null;
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(copy.getGraphics());
         short[] pixels = new short[width * height];
         directGraphics.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
         directGraphics = null;
         int i;
         // Leaning frames are rotated copies of the upright sprite
         if (variant == 2) {
            // Angles are degrees scaled by 256: 0 and 8 degrees fill frames 1 and 2.
            for (i = 0; i < 2; i++) {
               this.frames[i + 1] = this.buildFrame(pixels, width, height, i * 8 << 8);
            }
         } else {
            // 0, 10 and 20 degrees fill frames 1 to 3, so every lean up to 3 has a frame.
            for (i = 0; i < 3; i++) {
               this.frames[i + 1] = this.buildFrame(pixels, width, height, i * 10 << 8);
            }
         }

         this.meterImage = GameCanvas.loadImage("n");
         this.iconsImage = GameCanvas.loadImage("v");
         this.dustImage = DirectUtils.createImage(6, 6, 0);

         // Six 3-pixel dots at random spots in a 6x6 transparent image; red is raised to at least
         // green, blue stays zero and alpha has 128 as its base.
         for (i = 0; i < 6; i++) {
            int red = 127 + GameCore.nextRandom() % 112;
            int green = GameCore.nextRandom() % 255;
            if (red < green) {
               red = green;
            }

            Graphics dustGraphics = this.dustImage.getGraphics();
            DirectUtils.getDirectGraphics(dustGraphics)
               .setARGBColor((128 + GameCore.nextRandom() % 127) << 24 | red << 16 | green << 8);
            dustGraphics.fillArc(GameCore.nextRandom() % 6, GameCore.nextRandom() % 6, 3, 3, 0, 360);
         }

         // The shadow is two overlapping translucent black ellipses, the lower one wider, in a
         // 19x12 image.
         this.shadowImage = DirectUtils.createImage(19, 12, 0);
         Graphics shadowGraphics = this.shadowImage.getGraphics();
         DirectUtils.getDirectGraphics(shadowGraphics).setARGBColor(0x5f000000);
         shadowGraphics.fillArc(1, 0, 17, 10, 0, 360);
         shadowGraphics.fillArc(0, 2, 19, 10, 0, 360);
      } catch (Exception e) {
      }

      this.reset();
   }

   /**
    * Also resets the shared static flags, so resetting one rider affects every other instance.
    */
   public void reset() {
      this.distance = 0;
      this.xOffset = 0;
      this.prevDistance = 0;
      this.prevXOffset = 0;
      this.speed = 0;
      this.running = true;
      this.cooldown = 0;
      this.steer = 0;
      this.steerChanged = false;
      this.wobble = 0;
      crouched = false;
      starting = true;
      stopped = false;
   }

   /**
    * No images are rebuilt after this, so drawing afterwards has no sprites to use.
    */
   public void releaseImages() {
      this.frames = null;
      this.idleImage = null;
      this.jumpImage = null;
      this.dustImage = null;
      this.meterImage = null;
      this.shadowImage = null;
      this.iconsImage = null;
   }

   /**
    * Samples the 4444 pixel data along a rotated grid; the first pass finds the
    * bounds of the rotated sprite, the second fills the output pixels.
    */
   public Image buildFrame(short[] pixels, int width, int height, int angle) {
      short[] out = null;
      int outWidth = 0;
      int outHeight = 0;
      // 92160 is 360 scaled by 256; for angle 0, rotated >> 8 is 360, so rowAngle wraps to 0 and
      // lineAngle is 90.
      int rotated = 92160 - angle;
      int rowAngle = (rotated >> 8) % 360;
      int lineAngle = ((rotated >> 8) + 90) % 360;
      // Sample positions carry 8 fractional bits: each column steps along rowAngle and each row
      // along the perpendicular lineAngle.
      int stepX = Tables.cos[rowAngle] >> 8;
      int stepY = Tables.sin[rowAngle] >> 8;
      int lineStepX = Tables.cos[lineAngle] >> 8;
      int lineStepY = Tables.sin[lineAngle] >> 8;
      // The column bounds start inverted so the first hit sets them; minRow starts at 25, so the
      // output is at least 25 rows tall.
      int minCol = 90;
      int maxCol = 0;
      int minRow = 25;

      for (int pass = 0; pass < 2; pass++) {
         // Each pass starts from the sprite's bottom centre, backed off 45 column steps and 50 row
         // steps, so the 90 by 50 grid ends near that point.
         int lineX = (width >> 1 << 8) - stepX * 45 - lineStepX * 50;
         int lineY = (height << 8) - stepY * 45 - lineStepY * 50;

         for (int row = 0; row < 50; row++) {
            int x = lineX;
            int y = lineY;

            for (int col = 0; col < 90; col++) {
               x += stepX;
               y += stepY;
               // A sample counts only if x is strictly inside the width and the flattened index is
               // inside the array; a y outside the sprite fails the index test.
               if (x > 0 && x < width << 8) {
                  int index = (y >> 8) * width + (x >> 8);
                  if (index >= 0 && index < pixels.length) {
                     // Pass 0 records which columns and rows get in-bounds samples, whether or not
                     // they are opaque.
                     if (pass == 0) {
                        if (col < minCol) {
                           minCol = col;
                        }

                        if (col > maxCol) {
                           maxCol = col;
                        }

                        if (row < minRow) {
                           minRow = row;
                        }
                     } else {
                        // A read out of range throws and is caught, which leaves that neighbour
                        // and any later ones at 0 (fully transparent).
                        int[] neighbours = new int[4];

                        try {
                           neighbours[0] = pixels[(y >> 8) * width + (x - stepX >> 8)];
                           neighbours[1] = pixels[(y >> 8) * width + (x + stepX >> 8)];
                           neighbours[2] = pixels[(y - stepY >> 8) * width + (x >> 8)];
                           neighbours[3] = pixels[(y + stepY >> 8) * width + (x >> 8)];
                        } catch (Exception e) {
                        }

                        int alphaSum = 0;
                        int redSum = 0;
                        int greenSum = 0;
                        int blueSum = 0;

                        for (int n = 0; n < 4; n++) {
                           alphaSum += (neighbours[n] & 0xf000) >> 12;
                           redSum += (neighbours[n] & 0xf00) >> 8;
                           greenSum += (neighbours[n] & 0xf0) >> 4;
                           blueSum += neighbours[n] & 15;
                        }

                        int color;
                        // Average the neighbours near transparent edges, else keep the source pixel
                        if (alphaSum < 60) {
                           // Alpha sums to 60 only when all four neighbours are opaque; for
                           // example, three opaque and one clear give 45, which averages to alpha
                           // 11.
                           color = alphaSum >> 2 << 12 | redSum >> 2 << 8 | greenSum >> 2 << 4 | blueSum >> 2;
                        } else {
                           color = pixels[index];
                        }

                        try {
                           // Samples above minRow give a negative index and are dropped by the
                           // catch.
                           out[(row - minRow) * outWidth + (col - minCol)] = (short)color;
                        } catch (Exception e) {
                        }
                     }
                  }
               }
            }

            lineX += lineStepX;
            lineY += lineStepY;
         }

         if (pass == 0) {
            // With columns 20 to 70 hit and a first row of 10, the frame is 51 wide and 40 tall.
            outWidth = maxCol - minCol + 1;
            outHeight = 50 - minRow;
            out = new short[outWidth * outHeight];
         }
      }

      // drawPixels runs with transparency on, so the averaged alpha blends the edges.
      Image image = DirectUtils.createImage(outWidth, outHeight, 0);
      DirectUtils.getDirectGraphics(image.getGraphics())
         .drawPixels(out, true, 0, outWidth, 0, 0, outWidth, outHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      out = null;
      return image;
   }

   public void setDelta(final int delta) {
      this.delta = delta;
   }

   /**
    * With delta 256 and an upright rider, the gain is 1520 at rest and 320 at 38400, and above
    * 38400 speed drops by 768, so speed settles near 38400. Crouched, the gain is 35 below 32000
    * and 370 just above it, shrinking toward zero at 79360.
    */
   public void updateTimers() {
      if (this.running) {
         long now = System.currentTimeMillis();
         // The jump window is the 1800 ms after jumpStart; a jumpStart at or after now counts as
         // outside it.
         if (now - this.jumpStart <= 0L || now - this.jumpStart >= 1800L) {
            if (this.cooldown >= 1) {
               this.cooldown -= this.delta;
               if (this.cooldown < 0) {
                  this.cooldown = 0;
               }
            } else {
               this.accelerating = true;
               if (crouched) {
                  if (this.speed > 32000) {
                     this.speed += (620 - (this.speed >> 7)) * this.delta >> 8;
                  } else {
                     this.speed += 35 * this.delta >> 8;
                  }
               } else if (this.speed < 38400) {
                  this.speed += (1520 - (this.speed >> 5)) * this.delta >> 8;
               } else {
                  this.speed -= 768 * this.delta >> 8;
               }
            }
         }
      }
   }

   /**
    * For example, variant 1 loses 1322 at delta 256, floored at zero; other variants only set
    * braking, which advance copies to wasBraking and then clears.
    */
   public void brake() {
      this.braking = true;
      switch (this.variant) {
         case 1:
            this.speed -= 1322 * this.delta >> 8;
            break;
         case 2:
            this.speed -= 1264 * this.delta >> 8;
            break;
         case 3:
            this.speed -= 1022 * this.delta >> 8;
            break;
      }

      if (this.speed < 0) {
         this.speed = 0;
      }
   }

   /**
    * The first call after reset only ends starting, which is what lets advance begin accelerating;
    * later calls flip crouched.
    */
   public void toggleCrouch() {
      if (starting) {
         starting = false;
      } else {
         crouched = !crouched;
      }
   }

   /**
    * Direction 1 raises steer and 2 lowers it. The rate is 864 when steer is zero or already on
    * that side and 1280 when reversing; for example, delta 128 moves steer by 1280 when reversing.
    * steerChanged stops advance from decaying steer on this tick.
    */
   public void steer(final int direction) {
      if (this.running) {
         long now = System.currentTimeMillis();
         if (now - this.jumpStart <= 0L || now - this.jumpStart >= 1800L) {
            if (direction == 1) {
               this.steer += this.pickRate(this.steer >= 0) * this.delta >> 7;
               if (this.steer > 7680) {
                  this.steer = 7680;
               }

               this.steerChanged = true;
            }

            if (direction == 2) {
               this.steer -= this.pickRate(this.steer <= 0) * this.delta >> 7;
               if (this.steer < -7680) {
                  this.steer = -7680;
               }

               this.steerChanged = true;
            }
         }
      }
   }

   private int pickRate(boolean sameDirection) {
      return sameDirection ? 864 : 1280;
   }

   /**
    * Kind 0 scales camera drift in advance and kind 1 divides steer into lateral movement.
    */
   private int pickFactor(final int kind) {
      if (kind == 0) {
         return 850;
      } else {
         return kind == 1 ? 26 : 0;
      }
   }

   /**
    * Steer is zeroed when impact is 0 or pushes against it, and speed loses an eighth (40000
    * becomes 35000). setLights is skipped if GameCanvas.lastLightsTime is under 1000 ms old.
    */
   public void jolt(final int impact) {
      this.wobble = impact << 8;
      if (impact == 0 || impact < 0 && this.steer > 0 || impact > 0 && this.steer < 0) {
         this.steerChanged = false;
         this.steer = 0;
      }

      this.speed -= this.speed >> 3;
      GameCanvas.vibrate(100);
      if (System.currentTimeMillis() - GameCanvas.lastLightsTime >= 1000L) {
         GameCanvas.setLights(1, 11);
      }
   }

   /**
    * Returns 1 once past the finish, otherwise 0. Speed is updated first, then offset, then
    * distance, so checkTrack gets the rider with current and prev values both set.
    */
   public int advance(final TrackRenderer trackState) {
      int finished = 0;
      if (this.running && !starting) {
         this.updateTimers();
      }

      this.prevXOffset = this.xOffset;
      if (this.running) {
         // Drift from the track's camera movement grows with speed and is shifted down by 2, then
         // by 18 after the delta multiply.
         this.xOffset += (trackState.lastCamDelta * this.pickFactor(0) * (this.speed >> 10) >> 2) * this.delta >> 18;
      }

      if (this.steer != 0) {
         // Steer below 23040 adds steer / 26 per 256 of delta (steer 2600 at delta 256 adds 100);
         // larger values count back from 92160 and subtract.
         if (this.steer < 23040) {
            this.xOffset += this.steer / this.pickFactor(1) * this.delta >> 8;
         } else {
            this.xOffset -= (92160 - this.steer) / this.pickFactor(1) * this.delta >> 8;
         }
      }

      // These negated tests clamp xOffset to ±5120.
      if (-this.xOffset < -5120) {
         this.xOffset = 5120;
      } else if (-this.xOffset > 5120) {
         this.xOffset = -5120;
      }

      // After the finish, speed loses a sixteenth on each call, whatever the delta.
      if (!this.running) {
         this.speed -= this.speed >> 4;
      }

      // For example, jolt(1) gives a wobble of 256, which is gone after four ticks of delta 64.
      if (this.wobble < 0) {
         this.wobble += this.delta;
         if (this.wobble > 0) {
            this.wobble = 0;
         }
      } else if (this.wobble > 0) {
         this.wobble -= this.delta;
         if (this.wobble < 0) {
            this.wobble = 0;
         }
      }

      this.prevDistance = this.distance;
      this.distance += (this.speed >> 4) * this.delta >> 8;
      trackState.checkTrack(this);
      // On ticks without input, steer springs back at 1280 with a >> 8 shift, half the pace of a
      // reversing input; a tick with input just clears the flag.
      if (!this.steerChanged) {
         if (this.steer > 0) {
            this.steer -= this.pickRate(false) * this.delta >> 8;
            if (this.steer < 0) {
               this.steer = 0;
            }
         } else if (this.steer < 0) {
            this.steer += this.pickRate(false) * this.delta >> 8;
            if (this.steer > 0) {
               this.steer = 0;
            }
         }
      } else {
         this.steerChanged = false;
      }

      // With trackLength 100 this fires once distance >> 8 reaches 3960, and brake then runs on
      // every later call.
      if ((this.distance >> 8) / 40 > trackState.levelData.trackLength - 2) {
         this.brake();
         // Reaching zero speed at the finish sets the static stopped flag.
         if (this.speed == 0) {
            stopped = true;
         }

         this.running = false;
         finished = 1;
      }

      // These flags describe only this tick, so brake must run before advance to show up in
      // wasBraking.
      this.wasBraking = this.braking;
      this.braking = false;
      this.accelerating = false;
      return finished;
   }

   /**
    * Steer 7680 gives 7680 / 10 >> 8 = 3, or 2 for variant 2 with / 15, which matches the frames
    * built; the clamps below keep any lean in range.
    */
   public void drawRider(final Graphics graphics, final DirectGraphics directGraphics, final int screenWidth, final int baseY) {
      int lean;
      if (this.variant == 2) {
         lean = this.steer / 15 >> 8;
      } else {
         lean = this.steer / 10 >> 8;
      }

      // For 500 ms after shakeStart, lean flickers through -1, 0 and 1, changing every 128 ms; >>>
      // makes the value non-negative before % 3.
      if (System.currentTimeMillis() - this.shakeStart < 500L) {
         lean = ((int)System.currentTimeMillis() >>> 7) % 3 - 1;
      }

      if (this.variant == 2) {
         if (lean < -2) {
            lean = -2;
         } else if (lean > 2) {
            lean = 2;
         }
      } else if (lean < -3) {
         lean = -3;
      } else if (lean > 3) {
         lean = 3;
      }

      graphics.drawImage(this.shadowImage, (screenWidth >> 1), baseY - 1, Graphics.BOTTOM | Graphics.HCENTER);
      int offsetY = lean == 0 ? 0 : 1;
      // A jump raises the sprite by the sine table at index 0 to 179 over the 1800 ms.
      boolean jumping = System.currentTimeMillis() - this.jumpStart < 1800L;
      if (jumping) {
         offsetY = -(Tables.sin[(int)(System.currentTimeMillis() - this.jumpStart) / 10] >> 10);
      }

      if (jumping) {
         directGraphics.drawImage(this.jumpImage, (screenWidth >> 1), baseY - 1 + offsetY, Graphics.BOTTOM | Graphics.HCENTER, 0);
      } else if (lean == 0 && this.speed > 0 && (GameCore.frameCount & 1) == 0) {
         directGraphics.drawImage(this.idleImage, (screenWidth >> 1), baseY - 1 + offsetY, Graphics.BOTTOM | Graphics.HCENTER, 0);
      } else {
         // A positive lean mirrors the leaning frame.
         directGraphics.drawImage(this.frames[Math.abs(lean)], (screenWidth >> 1), baseY - 1 + offsetY, Graphics.BOTTOM | Graphics.HCENTER, lean > 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
      }

      // Eight dust copies go on the wobble side, each turned by a multiple of 90 degrees.
      if (this.wobble != 0) {
         int side = this.wobble < 0 ? -1 : 1;

         for (int i = 0; i < 8; i++) {
            directGraphics.drawImage(
               this.dustImage,
               (screenWidth >> 1) + side * (10 + GameCore.nextRandom() % 10),
               baseY - 5 - GameCore.nextRandom() % 15,
               Graphics.HCENTER | Graphics.VCENTER,
               90 * (i & 3)
            );
         }
      }
   }

   public void drawHud(final Graphics graphics, final DirectGraphics directGraphics, final int screenWidth, final int screenHeight, final int tick) {
      TrackRenderer.drawClipped(this.iconsImage, 13, 0, 28, 38, graphics, screenWidth - 34, 6);
      // Starting, crouched and upright place the marker at heights 29, 9 and 19. The overlay
      // blinks on for 256 ms of every 512: when crouched it shows below speed 33280, when upright
      // at or above it.
      if (starting) {
         TrackRenderer.drawClipped(this.iconsImage, 0, 0, 13, 13, graphics, screenWidth - 34 + 13, 29);
      } else if (crouched) {
         TrackRenderer.drawClipped(this.iconsImage, 0, 0, 13, 13, graphics, screenWidth - 34 + 13, 9);
         TrackRenderer.drawClipped(this.iconsImage, 4, 39, 4, 5, graphics, screenWidth - 34 + 7, 13);
         if (this.speed < 33280) {
            if ((System.currentTimeMillis() & 511L) < 256L) {
               TrackRenderer.drawClipped(this.iconsImage, 0, 26, 13, 13, graphics, screenWidth - 34 + 13, 9);
            }
         }
      } else {
         TrackRenderer.drawClipped(this.iconsImage, 0, 0, 13, 13, graphics, screenWidth - 34 + 13, 19);
         TrackRenderer.drawClipped(this.iconsImage, 0, 39, 4, 5, graphics, screenWidth - 34 + 7, 23);
         if (this.speed >= 33280) {
            if ((System.currentTimeMillis() & 511L) < 256L) {
               TrackRenderer.drawClipped(this.iconsImage, 0, 13, 13, 13, graphics, screenWidth - 34 + 13, 19);
            }
         }
      }

      TrackRenderer.drawClipped(this.meterImage, 0, 0, 42, 16, graphics, screenWidth - 48, 107);
      // The meter is full at speed 76800; for example, 38400 gives 38400 * 42 / 300 >> 8 = 21 of
      // 42 pixels.
      int meterWidth = this.speed * 42 / 300 >> 8;
      TrackRenderer.drawClipped(this.meterImage, 42, 0, meterWidth, 16, graphics, screenWidth - 48, 107);
   }
}
