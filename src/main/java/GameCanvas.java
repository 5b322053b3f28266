/*
 * Runs the menu front end of a MIDP game on a Nokia full-screen canvas. A background thread in
 * run() walks through a splash image, a sliding title, a one-time sound prompt and the main menu,
 * then hands the display to GameCore and takes it back after game.show() returns. The integer
 * state selects both what paint() draws and how keyPressed() reacts. paint only draws when
 * repaintNow() asks, so that thread drives every frame. Menu labels come from a bundled data
 * resource, the settings array is stored as ints in a record store, and static helpers for tiled,
 * clipped and shadowed drawing, vibration and lights are public for other classes.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas
   extends FullCanvas
   implements Runnable {
   
  char introText[] = "Hey lovebirds you made it! Smell the flowers and feel the peace. Kiss your partner and enjoy the cheese. Find the perfect spot, make it hot. Your love will never stop.".toCharArray();
  String[][] credits = new String[][] {
    new String[] { "Producer", "Alex Doe" },
    new String[] { "Technical director", "Jordan Roe" },
    new String[] { "Lead game designer", "Casey Smith" },
    new String[] { "Programmer", "Morgan Brown" },
    new String[] { "Graphic designers", "Riley Green", "Taylor Black" },
    new String[] { "Sound designer", "Quinn White" },
    new String[] { "Post production", "Drew Gray" } 
    };

  public static String pressAnyKeyText = "Press any key";
  /**
   * Option labels matched by text in keyPressed; the confirm dialog builds its own array with the
   * same words, so an answer there still equals these entries.
   */
  private String[] yesNoOptions = {"Yes", "No"};
  
  private Start midlet; 
  private Display display;
  /**
   * Screen to switch back to after the pause menu or a confirmed action; it is only replaced when
   * a caller passes a non-null one, so otherwise it keeps its last value.
   */
  private Displayable returnScreen;
  
  private GameCore game;
  
  /**
   * Static so other classes can read or replace it; when null, paint falls back to the white or
   * paused fill.
   */
  public static Image backgroundImage; // the currently used background image
  private Image overlayImage; // overlay image drawn at the top left
  public static Image cursorImage; // the heart cursor in menus
  /**
   * Rows of menu and scroll text are spaced by a fixed 9 pixels everywhere, not by this font's
   * height.
   */
  public static final Font font = Font.getFont(
    Font.FACE_PROPORTIONAL,
    Font.STYLE_BOLD,
    Font.SIZE_SMALL);
  
  private Thread thread;
  private int width;
  private int height;
  /**
   * Screen code read by both paint and keyPressed: 1 splash, 2 and 35 waiting text, 3 title slide,
   * 5 first-run sound prompt, 8 new game chosen, 20 main menu, 21 highscores, 22 options, 24 pause
   * menu, 26 confirm dialog, 30 and 31 scrolling text.
   */
  private int state;
  private String[] options; // currently used options
  private int selectedIndex; // current selection
  /**
   * Zero or negative pixel shift of the text; UP and DOWN change it by 9, one text row.
   */
  private int scrollOffset; // scroll offset of the wrapped text
  private String[] wrappedLines; // text lines for scroller
  private boolean showSoftKeys;
  private boolean showBackKey;
  /**
   * True while the game screen is active; paint then fills with light blue and shows the Paused
   * title, and leaving the options screen returns to the pause menu instead of the main menu.
   */
  private boolean paused = false;
  
  // stores current confirmation action parameters
  public boolean confirmed = false;
  /**
   * Saved by showConfirm and restored when Yes or No is chosen, so the dialog returns to the
   * screen it covered.
   */
  private int previousState;
  private String[] previousOptions;
  private boolean previousShowSoftKeys;
  private boolean previousShowBackKey;
  private String confirmMessage;
  /**
   * Key replayed after Yes, with confirmed set, so the branch that asked performs its action;
   * Integer.MAX_VALUE skips the replay, and confirmIndex likewise restores selectedIndex unless it
   * is Integer.MAX_VALUE.
   */
  private int confirmKey;
	public int confirmIndex;
		
  public SoundPlayer effects;
  /**
   * Start time of the current timed screen, used for the title slide and its timeout.
   */
  private long stateStartTime;	
	
	// game settings that are saved to record store
  //  0 = sound on/off
  //  1 = vibration on/off
  //  2 = lights on/off
  public static int[] settings = {1, 1, 1, 10, 1, 0};
    
  /**
   * Label arrays filled from the data resource by loadTexts and emptied by clearTexts before play;
   * keyPressed tells menus apart only by comparing label text in a fixed order, so labels must
   * differ across lists.
   */
  private String[] mainMenuItems;
  private String[] optionItems;
  private String[] pauseItems;
	private String helpText;
  
  private boolean firstRun = true;
  /**
   * Set only inside repaintNow; system-initiated repaints find it false and paint returns at once.
   */
  private boolean repaintRequested = false;
  
  // time of last lights change
  public static long lastLightsTime;
  
  /**
   * Creates GameCore with this canvas and starts the menu thread immediately; run() itself waits
   * until the canvas is shown.
   */
  public GameCanvas(Start midlet, Display display) {
    this.midlet = midlet;
    this.display = display;
    this.game = new GameCore(display, this);
    width = getWidth();
    height = getHeight();
    
    // start menu thread
    thread = new Thread(this);
    thread.start();
  }
  
  public void run() {
    try {
      // wait until screen is shown
      while (!this.isShown()) {
        // Polls every 100 ms; nothing is loaded or drawn before the canvas is visible.
        thread.sleep(100);
      }
      
      state = 1;
      // State 1 draws this image centered for the 2.5-second splash.
      backgroundImage = loadImage("mrg");
      cursorImage = loadImage("heart");
      
      loadSettings();
      
      effects = new SoundPlayer();
      
      // Lights go on only when settings[2] is non-zero, and loadSettings has just run, so a stored
      // setting applies from the first frame.
      setLights(1, 14);
      waitMillis(2500);
      setLights(1, 0);
      
      // Clearing the splash image and setting state 3 starts the title slide on the first pass of
      // the loop.
      backgroundImage = null;
      state = 3;
      
      // One pass per game; the exit entry clears thread, which ends the loop.
      while (thread != null) {
        // Reloaded on every pass because clearTexts empties the label arrays before each game.
        loadTexts();
        
        // show title background
	      backgroundImage = loadImage("l");
        
        // show overlay image
        overlayImage = loadImage("h");
        
        stateStartTime = System.currentTimeMillis();
        
        // Only the first pass enters here, since after a game state is 5; each repaintNow call
        // draws one frame with no sleep in between.
        while (state > 2 && state < 5) {
      	  repaintNow();
          
          // Subtraction binds before the shift, so this is elapsed/16 >= 128, that is 2048 ms; at
          // that moment the overlay x, -116 + elapsed/16, has just reached its resting 12.
          if (state == 3 && System.currentTimeMillis() - stateStartTime >> 4 >= 128
      	    || state == 4 && System.currentTimeMillis() - stateStartTime > 1700) {
        	  state = 5;
          }
        }
        
        stateStartTime = System.currentTimeMillis();
        
        // The sound prompt appears once per run; answering it moves state from 5 to 6, which ends
        // the wait below.
        if (firstRun) {
          showSoftKeys = true;
          showBackKey = false;
          // Preselects the current setting: sound on (1) gives index 0, Yes; off (0) gives index
          // 1, No.
          selectedIndex = 1 - settings[0];
          options = yesNoOptions; // Yes, No
          
          while (state == 5) {
        		repaintNow();
        		try { Thread.sleep(20); } catch (Exception e) {}
          }
          
          firstRun = false;
        }
        
        // Stores the prompt answer or any option changes made during the previous pass.
        saveSettings();
        effects.playSound(2, 0);
        
        // show main menu, wait for user selection
        showMainMenu();
        selectedIndex = 0;

        // All menu screens use states above 10; choosing the new-game entry sets state 8, which
        // ends this wait.
        while (state > 10) {
      	  repaintNow();
      	  try { Thread.sleep(20); } catch (Exception e) {}
        }
        
        // With state 8 from the new-game entry this sets level 0.
        game.level = state - 8; // get level index from menu index
        state = 2;
        
        helpText = null;
        wrappedLines = null;
        
        repaintNow();
        
        // clear images from memory before starting game
        backgroundImage = null;
        overlayImage = null;
        
        // start game
        game.prepare();
        // paused stays true while the game runs, so a pause menu opened through showImageScreen
        // draws the Paused title and its options screen returns there.
        paused = true;
        clearTexts();
        display.setCurrent(game);
        game.show();
        paused = false;
        // State 5 lets the next pass skip the title slide and, with firstRun now false, the prompt
        // too.
        display.setCurrent(this);
      	state = 5;
      }
    } catch (Exception e) { }
  }

	public void paint(Graphics g) {
	  // only paint when requested through repaintNow()
	  if (!repaintRequested) return;
	  
	  int panelX = 0;
	  int panelY = 0;
	  int panelWidth = 0;
	  int panelHeight = 0;
	  
	  DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		g.setColor(0xffffff);
		// Resets any clip left by a previous frame, such as the text panel clip.
		g.setClip(0, 0, width, height);
		g.fillRect(0, 0, width, height);

    // draw background graphics
    
    if (backgroundImage != null) {
      // The splash is drawn centered once; every other screen tiles the image with a moving
      // offset.
      if (state == 1) {
        g.drawImage(backgroundImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
      } else {
        drawTiled(g, backgroundImage, width, height);
      }
    } else if (paused) {
      g.setColor(0x99ddff);
      g.fillRect(0, 0, width, height);
    }
    
        
    // draw animated or still overlay image
    if (overlayImage != null
      && state != 21
      && state != 28)
    {
      int heartX = 12;
    	if (state == 3) {
    	  // slide in from the left
		    heartX = -116 + (int) (System.currentTimeMillis() - stateStartTime >> 4);
    	  // Clamps at 12 once elapsed reaches 2048 ms; for example at 1024 ms heartX is -52.
    	  if (heartX > 12) heartX = 12; 
    	}
    	g.drawImage(overlayImage, heartX, 2, Graphics.TOP | Graphics.LEFT);
    }
    
    // draw current screen
    
    switch (state) {
    case 2:
	    // show "Please wait..."
    	g.setFont(font);
      drawCentered(g, "Please wait...", width >> 1, height - (height >> 2), Graphics.BOTTOM | Graphics.HCENTER);
    	break;
      
    // States 4 and 5 share the option box with the menu states; 5 is the first-run Yes/No prompt.
    case 4:
	  case 5:

    case 20:
    case 21:
    case 22:
    case 24:
    case 26:
      // draw a box of menu options
      if (state == 4) options = yesNoOptions;
      // State 21 has no options but still continues so its score table is drawn below.
      if (options == null && state != 21) break;
      
      if (state != 21) {
        // For the options screen the widest suffix " : Off" is added to each label so the box fits
        // the On/Off text drawn later.
        panelWidth  = maxTextWidth(
            options,
            state == 22 ? " : Off" : "",
            font)
          + 10;
        // Worked example: five options give 7 + 45 = 52 pixels, and the box sits 13 pixels above
        // the bottom edge.
        panelHeight = 7 + options.length * 9;
        panelX      = (width >> 1) - (panelWidth >> 1) - 5;
        panelY      = height - panelHeight - 13;
      }
      
      if (state == 26 || state == 5) { // make box bigger for the confirm dialog and the first-run prompt
	      panelX -= 10;
        panelWidth += 20;
      }
      
      // The box is drawn 10 pixels wider than panelWidth; state 4 shows its options without a box.
      if (state != 4 && state != 21) {
	      // draw box for menu items
        dg.setARGBColor(0xff446677);
	      g.fillRect(panelX, panelY, panelWidth + 10, panelHeight);
        g.setColor(0x000000);
	      g.drawRect(panelX, panelY, panelWidth + 10, panelHeight);
      }
      
      g.setFont(font);
      
      if (state != 21) {
        // draw menu options
	      for (int i = 0; i < options.length; i++) {
		      // Unselected rows use 0xff008f and the selected row stays white.
		      int color = 0xffffff;
        if (state == 28 && i % 3 != 0) {
          color = 0xff008f;
        } else if (i != selectedIndex) {
          color = 0xff008f;
        } else if (state > 10 || state == 5) {
          color = 0xffffff;
        }
        
        String text = options[i];
        // Empty labels act as spacers: they get no On/Off suffix and up/down navigation skips
        // them.
        if (state == 22 && !text.equals("")) {
          text += " : " + (settings[i] == 1 ? "On" : "Off");
        }
        drawShadowedText(g, text, width >> 1, panelY + 4 + i * 9, Graphics.TOP | Graphics.HCENTER, color);
	      }
	      
	      // draw heart selector
	      g.drawImage(cursorImage, panelX + 1 <= 0 ? 2 : panelX + 1, panelY + 4 + selectedIndex * 9, Graphics.TOP | Graphics.LEFT);
      }
      
      // draw additional text
      if (state == 21) {
        // draw box with score info		
        PicnicScreen.drawBox(g, dg, 0, 0, width - 1, font.getHeight() + 2);
        // The highscore screen's title is the second main menu label.
        drawCentered(g, mainMenuItems[1], width >> 1, 3,
          Graphics.TOP | Graphics.HCENTER);

        // Eight rows, the seventh blank; row i is drawn at y = 39 + 9i.
        String[] levels = {"Picnic heaven", "Country camp",
          "Sunny forest", "Mountain lake", "Seaside harbor", "River plaza",
					"", "Love total"};
          
        PicnicScreen.drawBox(g, dg, -1, 35, width + 1, (levels.length + 1) * 9);
        
        String[][] scores = game.getScores();
        
        long time = System.currentTimeMillis();
        for (int i = 0; i < levels.length; i++) {
	  			int listyoffset = 57 + i * 9 - 18;
          drawShadowedText(g, levels[i], 2, listyoffset, Graphics.TOP | Graphics.LEFT, 0xffffff);
          // Each row alternates between its two score columns every two seconds, from the time
          // modulo 4000.
          drawShadowedText(g, scores[i][time % 4000 < 2000 ? 0 : 1], width - 2, listyoffset,
            Graphics.TOP | Graphics.RIGHT, 0xff008f);
        }
      } else if (state == 22) {
        // draw title for options screen
	      drawCentered(g, mainMenuItems[2] + ":", width >> 1, panelY - 2,
          Graphics.BOTTOM | Graphics.HCENTER);
      } else if (state == 26) {
        // draw confirm window
        drawCentered(g, confirmMessage,
          width >> 1, height >> 1, Graphics.BOTTOM | Graphics.HCENTER);
        // The message sits at mid-screen and "Really?" just above the Yes/No box.
        drawCentered(g, "Really?", width >> 1, panelY - 2,
          Graphics.BOTTOM | Graphics.HCENTER);
      } else {
        if (paused) {
          drawCentered(g, "Paused", width >> 1, panelY - 2,
            Graphics.BOTTOM | Graphics.HCENTER);
        } else if (state == 5) {
          // draw title for the first-run sound prompt
          drawCentered(g, optionItems[0], width >> 1, panelY - 2,
            Graphics.BOTTOM | Graphics.HCENTER);
        }
      }
      break;

      // text screens and loading screen
      case 30:
      case 31:
      case 35:
      	// Full-width panel 55 pixels tall ending 15 pixels above the bottom; the clip set below
      	// keeps scrolled lines inside it.
      	panelWidth = width;
      	panelHeight = 40 + 15;
        panelY = height - panelHeight - 15;
      	panelX = (width >> 1) - (panelWidth >> 1);

        dg.setARGBColor(0xff446677);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(0x000000);
        g.drawRect(panelX, panelY, panelWidth - 1, panelHeight);
        g.setClip(panelX, panelY, panelWidth, panelHeight); // clip for scrolling text

	      g.setFont(font);
	      g.setColor(0xffffff);

	      if (state != 35) {
	        drawWrappedText(g, panelX + 1, panelY + 1, scrollOffset, panelWidth - 2, panelHeight - 2, font);
	        // draw scroll bar
	        int scrollHeight = panelHeight >> 2;
	        int scrollRange = panelHeight - scrollHeight - 2; // 2 for top and bottom margins
	        // Scrollable height is the text height minus the 35 visible pixels; e.g. 20 lines give
	        // 145, and the bar then moves through scrollRange, 40 pixels, as scrollOffset goes
	        // from 0 to -145.
	        int maxOffset = wrappedLines.length * 9 - 45 + 10;
	        g.setColor(0xaaaaaa);
	        g.fillRect(panelX + panelWidth - 6, panelY + 2 + Math.abs(scrollOffset) * scrollRange / maxOffset, 4, scrollHeight);
	  
	        // The clip is reset so the title above the panel can be drawn; state 30 uses index 3,
	        // the help label.
	        g.setClip(0, 0, width, height);
	        drawCentered(g, mainMenuItems[state - 27] + ":", width >> 1, panelY - 2, Graphics.BOTTOM | Graphics.HCENTER);
	      } else if (state == 35) {
	        drawCentered(g, "Please wait...", width >> 1, panelY + (panelHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
	      }
	      break;
    }
    
	  // Soft key labels appear only on menu screens and the first-run prompt.
	  if (state > 10 || state == 5) {
		  
		  // draw soft key labels
	  	g.setFont(font);
	    if (showSoftKeys) {
	      // On the highscore screen the left soft key resets scores instead of selecting.
	      if (state == 21) {
	        drawCentered(g, "Reset", 1, height - 1, Graphics.LEFT | Graphics.BOTTOM);
	      } else {
	        drawCentered(g, "Select", 1, height - 1, Graphics.LEFT | Graphics.BOTTOM);
	      }
	    }
	    
	    if (showBackKey) {
        drawCentered(g, "Back", width - 1, height - 1, Graphics.RIGHT | Graphics.BOTTOM);
	    }
	  }
	}
	
	/**
	 * Covers the area with copies of the image shifted by one pixel every 100 ms, wrapping at the
	 * image width. Rows start at -offset and columns at offset minus one image width, so the top
	 * and left edges stay covered while the pattern drifts up and right; e.g. a 32-pixel-wide
	 * image at offset 5 starts its columns at -27.
	 */
	public static void drawTiled(Graphics g, Image image, int rectWidth, int rectHeight) {
    int xOffset = (int) (System.currentTimeMillis() / 100 % image.getWidth());
    for (int y = -xOffset; y < rectHeight; y += image.getHeight()) {
      for (int x = -image.getWidth() + xOffset; x < rectWidth; x += image.getWidth()) {
	      g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
	
	/**
	 * Returns the pixel width of the widest label with suffix appended, or 0 for an empty array.
	 */
	private static int maxTextWidth(String[] s, String suffix, Font f) {
	  int maxWidth = 0;
	  int w = 0;
	  for (int i = 0; i < s.length; i++) {
		  w = f.stringWidth(s[i] + suffix);
		  if (w > maxWidth) maxWidth = w;
		}
	  return maxWidth;
	}
	
	/**
	 * Draws one frame, then sleeps in 100 ms steps, so the wait can overrun millis by up to about
	 * 100 ms.
	 */
	private void waitMillis(int millis) {
	  long startTime = System.currentTimeMillis();
	  repaintNow();
	  while (System.currentTimeMillis() - startTime < millis) {
	  	try { thread.sleep(100); } catch (Exception e) { }
	  }
	}
	
	/**
	 * Handles all menu input for the current state. The back key (-7) is checked first and leaves
	 * the screen; on list screens UP and DOWN move the selection with wraparound and select keys
	 * act on the chosen label; on text screens UP and DOWN scroll. Several branches call
	 * keyPressed again with a synthetic key to reuse an existing path.
	 */
	public void keyPressed(int keyCode) {
    if (showBackKey && isBackKey(keyCode)) {
      if (state == 22) {
        // Options are saved when leaving the screen, not on each toggle.
        saveSettings();
        if (!paused) {
				  showMainMenu();
				  selectedIndex = 2; // options
        } else {
          // Reopens the pause menu over the current background, keeping the same returnScreen.
          showImageScreen(backgroundImage, null);
          selectedIndex = 0; // continue
        }
      } else if (state == 21) {
        showMainMenu();
        selectedIndex = 1; // highscores
		  } else if (state == 24) {
        // Back from the pause menu drops the background, switches to returnScreen and clears the
        // labels.
        backgroundImage = null;
        if (returnScreen != null) {
          display.setCurrent(returnScreen);
        }
        clearTexts();
      } else if (state == 26) {
        // Back in the confirm dialog acts as choosing No: index 1 is selected and -6, the left
        // soft key, is replayed as a select.
        selectedIndex = 1;
        keyPressed(-6);
      } else if (state == 30) {
        showMainMenu();
        selectedIndex = 3;
      } else if (state == 31) {
        showMainMenu();
        selectedIndex = 4;
		  }
		} else if (state == 20
		  || state == 21
	    || state == 22
	    || state == 24
      || state == 26
      || state == 5)
	  {
		  if (getGameAction(keyCode) == DOWN && options != null) {
		    selectedIndex++;
 	    	// Wraps from the last entry to the first; an empty label sends the same key again so
 	    	// spacers are skipped.
 	    	if (selectedIndex >= options.length) selectedIndex = 0;
 	    	if (options[selectedIndex].equals("")) keyPressed(keyCode);
		  } else if (getGameAction(keyCode) == UP && options != null) {
		    selectedIndex--;
 	    	if (selectedIndex < 0) selectedIndex = options.length - 1;
 	    	if (options[selectedIndex].equals("")) keyPressed(keyCode);
		  } else {
		    // select screen
        if (isSelectKey(keyCode)) {
          // Reset is two-step: the first press opens the dialog, and Yes replays this key with
          // confirmed set, which clears the scores.
          if (state == 21) { // reset highscores
            if (!confirmed) {
              showConfirm(null, "Reset highscores?", keyCode, selectedIndex);
            } else {
						  game.clearScores();
            }
		      } else {
			      // Labels are compared in a fixed order across main, option and pause lists; the
			      // first equal label wins.
			      String currentOption = options[selectedIndex];
                if (currentOption.equals(mainMenuItems[0])) { // new game
                  // State 8 ends the main menu wait in run(), which then starts the game.
                  state = 8;
                } else if (currentOption.equals(mainMenuItems[1])) { // highscore
                  options = null;
		              selectedIndex = 0;
                  showBackKey = true;
                  state = 21;

			            game.loadPicnics();
                } else if (currentOption.equals(mainMenuItems[2])) { // options
                  options = optionItems;
		              selectedIndex = 0;
                  showBackKey = true;
                  state = 22;
                } else if (currentOption.equals(mainMenuItems[3])) { // help
                  showHelp();
                } else if (currentOption.equals(mainMenuItems[4])) { // exit
                  // Exit, credits and quit use the same confirm-then-replay pattern as the score
                  // reset.
                  if (!confirmed) {
									  showConfirm(null, currentOption, keyCode, selectedIndex);
                  } else {
                    thread = null;
                    midlet.exit();
                  }
                } else if (currentOption.equals(optionItems[0])) { // sound
                  // Toggles between 1 and 0, then stops all effects and plays sound 2.
                  settings[0] = 1 - settings[0]; // toggle
                  effects.stopAll();
                  effects.playSound(2, 0);
                } else if (currentOption.equals(optionItems[1])) { // vibra
                  settings[1] = 1 - settings[1];
                } else if (currentOption.equals(optionItems[2])) {
                  settings[2] = 1 - settings[2];
                } else if (currentOption.equals(pauseItems[0])) { // continue
                  // Continue reuses the back-key path of state 24.
                  keyPressed(-7);
                } else if (currentOption.equals(pauseItems[1])) {
                  if (!confirmed) {
									  showConfirm(null, currentOption, keyCode, selectedIndex);
                  } else {
                    game.openCredits();
                  }
                } else if (currentOption.equals(pauseItems[3])) { // quit
                  if (!confirmed) {
											showConfirm(null, currentOption, keyCode, selectedIndex);
                  } else {
                    game.quit();
                    backgroundImage = null;
                    if (returnScreen != null) {
                      display.setCurrent(returnScreen);
                    }
                  }
                } else if (currentOption.equals(yesNoOptions[0])
                  || currentOption.equals(yesNoOptions[1])) {
                  // yes/no answer
                  if (state == 5) { // first-run sound prompt
                    // The first-run answer writes the sound setting directly; state++ turns 5 into
                    // 6, ending the prompt loop in run().
                    if (currentOption.equals(yesNoOptions[0])) {
                      settings[0] = 1;
                    } else {
                      settings[0] = 0;
                    }
                    state++;
                  } else {
                    // Any other Yes or No closes a confirm dialog by restoring the screen saved by
                    // showConfirm before acting.
                    state = previousState;
                    options = previousOptions;
				            if (confirmIndex != Integer.MAX_VALUE) selectedIndex = confirmIndex;
                    showSoftKeys = previousShowSoftKeys;
                    showBackKey = previousShowBackKey;
                    if (currentOption.equals(yesNoOptions[0])) {
					            confirmed = true;
					            // Replaying the saved key on the restored screen reaches the same
					            // branch, which now sees confirmed true and performs the action.
					            if (confirmKey != Integer.MAX_VALUE) keyPressed(confirmKey);
					            if (returnScreen != null) {
					              display.setCurrent(returnScreen);
					            }
                    }
					          // Cleared after either answer so the next request asks again.
					          confirmed = false;
                  }
                }
              }
            }
          }
        }
		
		// scroll the text screens
		else if (state == 30 || state == 31) {
			// Scrolling up stops at offset 0, the top of the text.
			if (getGameAction(keyCode) == UP) {
				scrollOffset += 9;
				if (scrollOffset > 0) scrollOffset = 0;
			} else if (getGameAction(keyCode) == DOWN) {
				// The lowest offset is minus the text height beyond the 35 visible pixels; e.g. 20
				// lines allow scrolling to -145.
				int maxOffset = -((wrappedLines.length) * 9 - 45 + 10);
				scrollOffset -= 9;
				if (scrollOffset < maxOffset) scrollOffset = maxOffset;
			}
		}
	}
	
	public void keyReleased(int keyCode) {
	}
	
	/**
	 * Sets the flag, requests a repaint and waits for it with serviceRepaints so paint draws this
	 * frame; the flag is cleared afterwards, so paint calls from other repaints return without
	 * drawing.
	 */
	public void repaintNow() {
    repaintRequested = true;
	  repaint();
	  serviceRepaints();
	  Thread.yield();
	  repaintRequested = false;
	}
	
	
  /**
   * Shows the main menu labels with Select but no Back; callers set selectedIndex afterwards to
   * point at the entry they came from.
   */
  public void showMainMenu() {
    state = 20;
    options = mainMenuItems;
    showSoftKeys = true;
    showBackKey = false;
  }
  
	/**
	 * Shows the pause menu (state 24) over the given image and switches the display to this
	 * canvas. The parameter is written to the static background field, and a null returnScreen
	 * keeps the previous one. Labels are reloaded if clearTexts emptied them before play.
	 */
	public void showImageScreen(Image backgroundImage, Displayable returnScreen) {
    this.backgroundImage = backgroundImage;
    if (pauseItems == null) loadTexts();
    state = 24;
    options = pauseItems;
    showBackKey = true;
    showSoftKeys = true;
    if (returnScreen != null) this.returnScreen = returnScreen;
    display.setCurrent(this);
	}
	
	/**
	 * Saves the current state, options and soft key flags, then shows a Yes/No dialog for
	 * confirmMessage. The key and index are kept so a Yes answer can replay the original key on
	 * the restored screen; painting is forced at once because the display may have been showing
	 * another screen.
	 */
	private void showConfirm(Displayable returnScreen, String confirmMessage, int confirmKey, int confirmIndex) {
	  confirmed = false;
    if (returnScreen != null) this.returnScreen = returnScreen;
    this.display.setCurrent(this);
	  previousState = state;
	  previousOptions = options;
	  previousShowSoftKeys = showSoftKeys;
	  previousShowBackKey = showBackKey;
	  state = 26;
	  options = new String[] { "Yes", "No" };
	  selectedIndex = 0;
	  this.confirmMessage = confirmMessage;
	  this.confirmKey = confirmKey;
	  this.confirmIndex = confirmIndex;
	  showBackKey = true;
	  showSoftKeys = true;
    repaint();
    serviceRepaints();
	}
	
	/**
	 * Loads the help text, wraps it 20 pixels narrower than the screen, then shows it from the top
	 * in state 30 with only Back.
	 */
	public void showHelp() {
		loadHelpText();
	  wrapText(helpText, width - 20, font); // margins
    state = 30;
    scrollOffset = 0;
    showSoftKeys = false;
    showBackKey = true;
  }
  
  // fire or the left soft key (-6)
  public boolean isSelectKey(int keyCode) {
    return getGameAction(keyCode) == FIRE
      || keyCode == -6;
  }
  
  // the right soft key (-7)
  public boolean isBackKey(int keyCode) {
    return keyCode == -7;
  }
  
  // splits text into lines that fit wrapWidth; '¤' forces a line break
  private void wrapText(String s, int wrapWidth, Font f) {
    // State 35 is painted while wrapping runs, and the caller's state is restored at the end.
    int previousState = state;
	  state = 35;
	  repaint();
	  serviceRepaints();
		StringBuffer line = new StringBuffer();
		Vector lines = new Vector();
		int index = 0;
    int pos = 0;
    
		// Each pass looks at the word from index up to and including the next space.
		while (index < s.length()) {
      pos = s.indexOf(' ', index); // next word
	  	int nextLine = s.indexOf('¤', index);
      // Once no space remains, the current line is stored and the loop ends.
      if (pos < 0) {
        // reached end of string
        lines.addElement(line.toString()); // add last line
        break;
      }
			
	  	// A line is flushed when the next word would overflow wrapWidth or a break marker comes
	  	// before the next space; otherwise the word joins the line and index moves past its space.
	  	if (f.stringWidth(line.toString() + s.substring(index, pos + 1)) > wrapWidth
	  		|| nextLine > 0 && nextLine < pos)
	  	{
	  		lines.addElement(line.toString()); // clear old line buffer
	  		line.setLength(0);
	  		// When a marker lies before the next space, index also moves on by one character.
	  		if (nextLine >= 0 && nextLine < pos) index++;
	  	} else {
	  		line.append(s.substring(index, pos + 1));
	  		index = pos + 1;
	  	}
	  }
	  	
	  // Copies the Vector into the array read by drawWrappedText and the scroll code.
	  wrappedLines = new String[lines.size()];
	  for (int i = 0; i < wrappedLines.length; i++) {
	  	wrappedLines[i] = (String) lines.elementAt(i);
	  }
	  
	  state = previousState;
	}
	
  /**
   * Draws wrappedLines 9 pixels apart starting at y + scroll, skipping lines above y - 9 or at or
   * below y + height; the panel clip trims rows that cross its edges. Does nothing when no text
   * has been wrapped.
   */
  private void drawWrappedText(Graphics g, int x, int y, int scroll, int width, int height, Font f) {
    int targetY;
    if (wrappedLines != null) {
      targetY = y + scroll;
      for (int i = 0; i < wrappedLines.length; i++) {
        if (targetY >= y - 9 && targetY < y + height) {
          g.drawString(wrappedLines[i], x, targetY,
            Graphics.TOP | Graphics.LEFT);
        }
        targetY += 9;
      }
    }
  }
	
  /**
   * White text with the one-pixel shadow; despite the name, placement follows whatever anchor
   * alignment carries.
   */
  public void drawCentered(Graphics g, String text, int x, int baseY, int alignment) {
    drawShadowedText(g, text, x, baseY, alignment, 0xffffff);
  }
  
  /**
   * Draws the text in black one pixel right and down, then in color on top.
   */
  public static void drawShadowedText(Graphics g, String text, int x, int baseY, int alignment, int color) {
    g.setColor(0x000000);
    g.drawString(text, x + 1, baseY + 1, alignment); // shadow
    g.setColor(color);
    g.drawString(text, x, baseY, alignment); // text
  }
	
	// menu texts are read from the data file
	private void loadTexts() {
		// Reads the bundled /d.b resource: a fixed-length prefix followed by modified-UTF-8
		// strings read in order.
		DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/d.b"));

    mainMenuItems = new String[5];
    optionItems = new String[3];
    pauseItems = new String[5];
		
		// A read error is swallowed, leaving the entries not yet read null.
		try {
			// Skips the first 3067 bytes to reach the menu strings; the numbers of reads and skips
			// below must match the resource's order.
			s.readFully(new byte[3067]);
      for (int i = 0; i < mainMenuItems.length; i++) {
        mainMenuItems[i] = s.readUTF();
      }
      
      // skip one entry
      s.readUTF();
      
      for (int i = 0; i < optionItems.length; i++) {
        optionItems[i] = s.readUTF();
			}
      
      // skip two entries
      for (int i = 0; i < 2; i++) {
        s.readUTF();
	  	}
      
      for (int i = 0; i < pauseItems.length; i++) {
        pauseItems[i] = s.readUTF();
	  	}
      s.close();
		} catch (Exception e) {
		}
  }
  
  /**
   * Drops label arrays and current options before a game; showImageScreen and the next run() pass
   * reload them.
   */
  private void clearTexts() {
    options = null;
    mainMenuItems = null;
    optionItems = null;
    pauseItems = null;
  }

	private void loadHelpText() {
		DataInputStream s = new DataInputStream(getClass().getResourceAsStream("/d.b"));

	  try {
	    // The help text follows 3425 bytes and one more string in the same resource.
	    s.readFully(new byte[3425]);
			s.readUTF();
      helpText = s.readUTF();
      s.close();
    } catch (Exception e) {
    }
  }

  // reads user settings
  private void loadSettings() {
    try {
      // Record store rO holds the settings as consecutive 4-byte big-endian ints in record 1; a
      // missing store throws and leaves the defaults, and a shorter record keeps defaults past its
      // end.
      byte[] bytes = readRecord("rO");
      DataInputStream ds = new DataInputStream(new ByteArrayInputStream(bytes));
      for (int i = 0; i < settings.length; i++) {
        settings[i] = ds.readInt();
      }
      ds.close();
    } catch (Exception e) { }
  }
  
  // saves user settings
  public void saveSettings() {
    try {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bs);
      for (int i = 0; i < settings.length; i++) {
        // Writes all six values in array order, the order loadSettings reads them back.
        ds.writeInt(settings[i]);
      }
      writeRecord("rO", bs.toByteArray());
      bs.close();
      ds.close();
    } catch (Exception e) {
    }
  }
  
  // reads Record Store item as byte array
  public byte[] readRecord(String name) throws Exception {
    // Opens without creating, so a missing store throws to the caller.
    RecordStore rs = RecordStore.openRecordStore(name, false);
    byte[] bytes = rs.getRecord(1); // index starts from #1
    rs.closeRecordStore();
    return bytes;
  }

  // writes byte array to Record Store item
  public void writeRecord(String name, byte[] bytes) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(name, true);

    // Exactly one record means id 1 exists and is overwritten; otherwise a new record is added,
    // which in a fresh store gets id 1.
    if (rs.getNumRecords() == 1) {
      rs.setRecord(1, bytes, 0, bytes.length); // first item
    } else {
      rs.addRecord(bytes, 0, bytes.length);
    }
    rs.closeRecordStore();
  }
	
	// load image from given resource name
	public static Image loadImage(String filename) {
	  try {
	    // Names are looked up from the JAR root; a missing or unreadable image yields null, and
	    // paint skips a null background or overlay.
	    return Image.createImage("/" + filename);
	  } catch (Exception e) { }
	  
	  return null;
	}
  
  public static void vibrate(int duration) {
    // Acts only when vibration is enabled; a running vibration is stopped before a new one starts
    // for duration milliseconds, and errors on devices without support are ignored.
    if (settings[1] != 0) {
	    try {
		    com.nokia.mid.ui.DeviceControl.stopVibra();
		    com.nokia.mid.ui.DeviceControl.startVibra(50, duration);
		  } catch (Exception e) { }
		}
  }
  
  // draws the rw x rh region at rx,ry of the source image into g at x,y
  public static void drawClippedImage(Image image, int rx, int ry, int rw, int rh, Graphics g, int x, int y) {
    // Saves the current clip so it can be restored after drawing; e.g. rx 16 and rw 16 show the
    // second 16-pixel column of a strip at x.
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    g.setClip(x, y, rw, rh);
    g.drawImage(image, x - rx, y - ry, Graphics.TOP | Graphics.LEFT);
    g.setClip(cx, cy, cw, ch);
  }
  
  // sets the lights, if enabled in the settings
  public static void setLights(int on, int level) {
    // Calls the full version with resetTimer true, so lastLightsTime is updated.
    setLights(on, level, true);
  }
  
	public static void setLights(int on, int level, boolean resetTimer) {
	  // settings[2] gates the lights.
	  if (settings[2] != 0) {
  	  try {
        com.nokia.mid.ui.DeviceControl.setLights(on, level);
        // The timer changes only when lights are enabled and the call succeeds.
        if (resetTimer) lastLightsTime = System.currentTimeMillis();
  	  } catch (Exception e) { }
	  }
	}
}
