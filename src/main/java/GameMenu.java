/*
 * Runs the game's menus as a small state machine over the static int state: main menu (0), level
 * list (9), wrapped text pages (1, 2), name entry (5), game-over screen (8) and an online score
 * flow (6, 7, 10). The constructor loads the saved record, records a cleared level or a new high
 * score when entered after a game, then opens state 0 or 8. handleKey changes state and the
 * selection and calls configureState after any state change; configureState sets the items,
 * soft-key HUD indices, back target and slide targets. paint draws the current state each frame,
 * eases the title, urns and arrows toward their targets, and sets hoveredChar for the next
 * handleKey. Entering state 6 makes paint start a thread that sends the score and switches to
 * state 7 or 10 when the reply arrives.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMenu {
  private static swMIDlet midlet;
  private static GameCanvas canvas;
  /**
   * Current screen, read by paint and handleKey and also written by the score thread; the values
   * used are -1, 0, 1, 2 and 5 through 10.
   */
  public static int state;
  public Image titleImage;
  public Image urnImage;
  public Image arrowsImage;
  private static RecordStore scoresStore;
  private static RecordStore optionsStore;
  /**
   * Highest level index the level list lets the player pick (rows 0 to unlockedLevels); loadScores
   * overwrites it and it is stored in the first two bytes of the record.
   */
  private static int unlockedLevels = 3;
  /**
   * Best score per level index, five slots, stored as bytes 4 to 23 of the record; only modes
   * other than 0 write it.
   */
  public static int[] highScores = {0, 0, 0, 0, 0};
  private boolean inputLocked = false;
  private int selectedColumn = 0;
  /**
   * Cursor row, or in states 1, 2 and 7 the first visible line of a ten-line window.
   */
  private int selectedRow = 0;
  private String[] menuItems;
  /**
   * Current and target y and spread of the '>' and '<' pair; paint halves the gap to each target
   * every frame.
   */
  private int arrowY;
  private int arrowTargetY;
  private int arrowSpread;
  private int arrowTargetSpread;
  /**
   * Mode picked on the main menu (0 or 1); it decides what the level list shows on the right and
   * is passed to startLevel.
   */
  public int optionMode = 0;
  public int frameCount = 0;
  public int returnState = 0;
  public String playerName = "";
  /**
   * Grid cell under the cursor as set by the last paint: 0 to 47 is a glyph, -1 the left button,
   * -2 the right button, -3 nothing.
   */
  public int hoveredChar = -3;
  public String[] scoreLines;
  /**
   * Request latch: configureState sets 0 in state 6, and paint moves it to 1 as it starts the
   * upload thread, so one request goes out per visit. The value 2 set in state 10 starts nothing.
   */
  public int pendingAction = -1;
  public int gameMode;
  public int level;
  public long score;
  public int textY;
  public boolean newHighScore = false;
  public boolean allClear = false;
  public int newLevelIndex = -1;
  /**
   * Title and urns slide the same way as the arrows: the current position eases toward its target
   * each frame.
   */
  public int titleY;
  public int titleTargetY;
  public int urnX;
  public int urnTargetX;
  public boolean showTitle;

  public GameMenu(swMIDlet midletInstance, GameCanvas canvasInstance, boolean gameOver, int mode, int level, long score) {
    this.gameMode = mode;
    this.level = level;
    this.score = score;
    Missile.fuseTimer = 0;
    midlet = midletInstance;
    canvas = canvasInstance;
    // Stored scores are loaded before the game-over checks, so the comparison below uses the saved
    // best.
    loadScores();
    loadOptionsStore();
    if (gameOver) {
      if (this.gameMode == 0) {
        // Mode 0 counts as cleared only when all three entries of Rand.targetsLeft are zero.
        if ((Rand.targetsLeft[0] == 0) && (Rand.targetsLeft[1] == 0) && (Rand.targetsLeft[2] == 0)) {
          allClear = true;
          // Unlocks the next level only if that raises the stored value and the stored value is
          // below 4. For example, level 2 with unlockedLevels 2 gives 3 and newLevelIndex 3, which
          // state 8 names with string 38 + 3.
          if ((unlockedLevels < this.level + 1) && (unlockedLevels < 4)) {
            unlockedLevels = (this.level + 1);
            newLevelIndex = (this.level + 1);
          }
        }
      } else {
        // Other modes keep a per-level best; the long score is cast to int when stored.
        if (this.score > highScores[this.level]) {
          highScores[this.level] = ((int) this.score);
          newHighScore = true;
        }
      }
      // Written before the game-over screen appears, so the result is on the record whatever the
      // player picks next.
      saveScores();
      state = 8;
      selectedColumn = 0;
      selectedRow = 0;
      // Carries the finished mode into the level list reached from state 8.
      optionMode = this.gameMode;
    } else {
      state = 0;
      selectedColumn = 0;
      selectedRow = 0;
    }
    titleTargetY = 0;
    // Images must exist before configureState, which reads their sizes for the slide targets.
    loadImages();
    configureState();
    arrowSpread = (GameCanvas.screenWidth >> 1);
    arrowY = (GameCanvas.screenHeight >> 1);
    arrowTargetY = arrowY;
    arrowTargetSpread = arrowSpread;
    // The title starts just above the screen and the urns off the left edge; paint eases them in.
    titleY = -titleImage.getHeight();
    urnX = -urnImage.getWidth();
    urnTargetX = 0;
  }

  /**
   * Creates each image only while its field is still null; a failed load is swallowed and leaves
   * that field null. It then clears all particles.
   */
  public final void loadImages() {
    try {
      if (titleImage == null) {
        titleImage = Image.createImage("/title.png");
      }
      if (
        urnImage == null
      ) {
        urnImage = Image.createImage("/urn.png");
      }
      if (
        arrowsImage == null
      ) {
        arrowsImage = Image.createImage("/updown.png");
      }
    } catch (Exception ex) {}
    ParticleSystem.clearAll();
  }
  
  
  /**
   * Resets the per-screen settings, then fills them in for the current state; handleKey calls it
   * after each state change, and the score thread calls it after the reply. selectedRow always
   * returns to 0, while selectedColumn is reset only in state 5.
   */
  public final void configureState() {
    pendingAction = -1;
    GameCanvas.leftHudIndex = 2;
    GameCanvas.rightHudIndex = -1;
    returnState = 0;
    selectedRow = 0;
    // textY is the y of the first item line; the cases move it in 7-pixel line steps, so -28 is
    // four lines up.
    textY = 60;
    showTitle = true;
    switch (state) {
      case -1:
        textY += 14;
        menuItems = new String[0];
        GameCanvas.rightHudIndex = 1;
        returnState = 0;
        break;
      case 0:
        menuItems = new String[4];
        menuItems[0] = ResourceLoader.strings[0];
        menuItems[1] = ResourceLoader.strings[1];
        menuItems[2] = ResourceLoader.strings[3];
        menuItems[3] = ResourceLoader.strings[4];
        GameCanvas.leftHudIndex = 2;
        GameCanvas.rightHudIndex = 8;
        titleTargetY = 0;
        urnTargetX = 0;
        break;
      case 1:
        textY -= 28;
        menuItems = TextRenderer.wrapText(new StringBuffer().append(ResourceLoader.strings[7]).append(midlet.getAppProperty("MIDlet-Version")).toString(), 85);
        GameCanvas.leftHudIndex = 2;
        titleTargetY = -titleImage.getHeight();
        urnTargetX = -(urnImage.getWidth() / 2);
        break;
      case 2:
        textY -= 28;
        menuItems = TextRenderer.wrapText(ResourceLoader.strings[8], 85);
        GameCanvas.leftHudIndex = 2;
        titleTargetY = -titleImage.getHeight();
        urnTargetX = -(urnImage.getWidth() / 2);
        break;
      case 5:
        GameCanvas.rightHudIndex = 1;
        GameCanvas.leftHudIndex = 2;
        returnState = 0;
        selectedColumn = 0;
        selectedRow = 0;
        titleTargetY = -(titleImage.getHeight() / 2);
        break;
      case 6:
        scoreLines = null;
        // Arms the upload; paint starts it on the next frame.
        pendingAction = 0;
        menuItems = TextRenderer.wrapText(ResourceLoader.strings[18], 85);
        GameCanvas.rightHudIndex = 1;
        GameCanvas.leftHudIndex = -1;
        // Back from the waiting page returns to name entry.
        returnState = 5;
        break;
      case 7:
        textY -= 28;
        GameCanvas.rightHudIndex = 1;
        GameCanvas.leftHudIndex = -1;
        // Back from the score board goes to the level list.
        returnState = 9;
        
        menuItems = new String[2];
        menuItems[0] = ResourceLoader.strings[26];
        menuItems[1] = ResourceLoader.strings[28];
        
        urnTargetX = -(urnImage.getWidth() >> 1);
        titleTargetY = -titleImage.getHeight();
        break;
      case 8:
        GameCanvas.leftHudIndex = 2;
        GameCanvas.rightHudIndex = -1;
        textY = 75;
        textY += 7;
        // Mode 0 offers one item; other modes add a second that leads to name entry.
        if (gameMode == 0) {
          menuItems = new String[1];
          menuItems[0] = ResourceLoader.strings[26];
        } else {
          menuItems = new String[2];
          menuItems[0] = ResourceLoader.strings[26];
          menuItems[1] = ResourceLoader.strings[27];
        }
        break;
      case 9:
        menuItems = new String[5];
        menuItems[0] = ResourceLoader.strings[38];
        menuItems[1] = ResourceLoader.strings[39];
        menuItems[2] = ResourceLoader.strings[40];
        menuItems[3] = ResourceLoader.strings[41];
        menuItems[4] = ResourceLoader.strings[42];
        GameCanvas.rightHudIndex = 1;
        returnState = 0;
        titleTargetY = -(titleImage.getHeight() / 4);
        break;
      case 10:
        scoreLines = null;
        pendingAction = 2;
        menuItems = TextRenderer.wrapText(ResourceLoader.strings[54], 85);
        GameCanvas.rightHudIndex = 1;
        GameCanvas.leftHudIndex = -1;
        returnState = 5;
        break;
    }
  }
  
  /**
   * Draws one frame of the current state and advances every slide animation. It also sets
   * hoveredChar, which the next handleKey reads, and starts the score upload when it is armed.
   */
  public final void paint(Graphics graphics) {
    // Graphics translations add up, so the current x translation is undone before the canvas's
    // xOffset is applied.
    graphics.translate(-graphics.getTranslateX(), 0);
    graphics.translate(canvas.xOffset, 0);
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    graphics.setColor(2235400);
    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    
    if (showTitle)
      graphics.drawImage(this.titleImage, (GameCanvas.screenWidth >> 1) - (this.titleImage.getWidth() >> 1), this.titleY, 0);
    // Each frame moves halfway to the target. With a title 40 high the steps are -40, -20, -10,
    // -5, -2, -1, 0; integer division truncates toward zero, so a negative start lands exactly on
    // 0.
    this.titleY = ((this.titleY + this.titleTargetY) / 2);         
    this.urnX = ((this.urnX + this.urnTargetX) / 2);
    graphics.drawImage(this.urnImage, this.urnX, GameCanvas.screenHeight - this.urnImage.getHeight() - 7, 0);
    graphics.drawImage(this.urnImage, GameCanvas.screenWidth - this.urnImage.getWidth() - this.urnX, GameCanvas.screenHeight - this.urnImage.getHeight() - 7, 0);
    
    int k = this.textY;
    
    String line = null;
    
    // -1 means no override, so the arrows then follow the selected row and the width of its text.
    int targetSpread = -1, 
    targetY = -1, 
    showArrows = 1;
    
    // Reset each frame; only the name-entry grid sets it again.
    hoveredChar = -3;
    
    int n = 0;
    
    int column = this.selectedColumn;
    int row = this.selectedRow;
    
    boolean scrollArrows = false;
    graphics.setColor(255, 255, 255);
    switch (state) {
      case -1:
      case 0:
      case 6:
      case 10: {
        // State -1 adds string 2 as a heading two lines above the items; states 6 and 10 are
        // message pages without the selection arrows.
        if (this.state == -1) {
          TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[2], GameCanvas.screenWidth >> 1, k - 14, 2);
        }
        if (this.state == 6 || this.state == 10) {
          showArrows = 0;
        }
        
        for (int index = 0; index < this.menuItems.length; index++) {
          if ((line = this.menuItems[index]) != null) {
            TextRenderer.drawAlignedText(graphics, line, GameCanvas.screenWidth / 2, k, 2);
          }
          k += 7;
        }
        break;
      }
      // State 1 draws its heading and then falls through to share the scrolling body with state 2.
      case 1:
        TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[3], GameCanvas.screenWidth >> 1, k - 14, 2);
      case 2: {
        if (this.state != 1) {
          TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[4], GameCanvas.screenWidth >> 1, k - 14, 2);
        }
        
        // Draws a ten-line window that starts at selectedRow; the catch skips indices past the end
        // of the array.
        int index = row;
        int end = index + 10;
        
        while (index < end) {
          try {
            if ((line = this.menuItems[index]) != null) {
              TextRenderer.drawAlignedText(graphics, line, GameCanvas.screenWidth / 2, k, 2);
            }
            k += 7;
          } catch(Exception ex) {}
          index++;
        }
        targetSpread = GameCanvas.screenWidth >> 1;
        targetY = this.textY + 7 * this.state;
        showArrows = 0;
        // Scroll markers appear only for state 2.
        scrollArrows = this.state != 1;
        break;
      }
      case 9: {
        if (this.optionMode == 0) {
          TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[0], GameCanvas.screenWidth >> 1, k - 21, 2);
        } else {
          TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[1], GameCanvas.screenWidth >> 1, k - 21, 2);
        }
        TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[29], GameCanvas.screenWidth >> 1, k - 14, 2);
        int index = 0;
        
        while (index < this.menuItems.length) {
          if ((line = this.menuItems[index]) != null) {
            // Rows up to unlockedLevels show string 52 in mode 0 or the saved best score
            // otherwise; later rows show string 51.
            if (this.optionMode == 0) {
              TextRenderer.drawText(graphics, line, 25, k);
              if (index <= unlockedLevels) {
                TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[52], GameCanvas.screenWidth - 25, k, 1);
              } else {
                TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[51], GameCanvas.screenWidth - 25, k, 1);
              }
              k += 7;
              // With a spread of screenWidth - 50, the arrows frame the row just outside the
              // 25-pixel margins.
              targetSpread = GameCanvas.screenWidth - 50;
            } else {
              TextRenderer.drawText(graphics, line, 25, k);
              if (index <= unlockedLevels) {
                TextRenderer.drawAlignedText(graphics, new StringBuffer().append("").append(highScores[index]).toString(), GameCanvas.screenWidth - 25, k, 1);
              } else {
                TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[51], GameCanvas.screenWidth - 25, k, 1);
              }
              k += 7;
              targetSpread = GameCanvas.screenWidth - 50;
            }
          }
          index++;
        }
        break;
      }
      case 5: {
        // Name entry is an 8 by 6 grid of font frames 0 to 47, with cells 7 wide and 9 tall, plus
        // a button row (row 6) that has string 16 on the left and string 17 on the right.
        int gridTop = 40;
        int rowHeight = 9;
        int rows = 6;
        int columns = 8;
        int gridX = (GameCanvas.screenWidth >> 1) - 24 + 2;
        int charIndex = 0;
        
        TextRenderer.drawAlignedText(graphics, new StringBuffer().append(ResourceLoader.strings[44]).append(this.playerName).toString(), GameCanvas.screenWidth >> 1, 33, 2);
        
        for (int gridRow = 0; gridRow < rows; gridRow++) {
          for (int gridColumn = 0; gridColumn < columns; gridColumn++) {
            // The highlighted cell's glyph index becomes hoveredChar; for example, row 2, column 3
            // is 2 * 8 + 3 = 19.
            if ((row == gridRow) && (column == gridColumn)) {
              graphics.setColor(128, 128, 128);
              graphics.fillRect(gridX + gridColumn * 7 - 2 - 1, gridTop + gridRow * rowHeight - 3, 7, 7);
              this.hoveredChar = charIndex;
            }
            TextRenderer.fonts[0].paintFrame(graphics, charIndex, gridX + gridColumn * 7, gridTop + gridRow * rowHeight, 0);
            charIndex++;
          }
        }
        // On row 6, column 0 selects the left button (-1) and any higher column the right button
        // (-2).
        if (row == rows) {
          if (column > 0) {
            graphics.setColor(128, 128, 128);
            graphics.fillRect(gridX + 48 - TextRenderer.measureText(ResourceLoader.strings[17]) - 1, gridTop + (rows * rowHeight) - 3, TextRenderer.measureText(ResourceLoader.strings[17]) + 1, 7);
            this.hoveredChar = -2;
          } else {
            graphics.setColor(128, 128, 128);
            graphics.fillRect(gridX - 1 - 2 - 1, gridTop + (rows * rowHeight) - 3, TextRenderer.measureText(ResourceLoader.strings[16]) + 1, 7);
            this.hoveredChar = -1;
          }
        }
        graphics.setColor(255, 255, 255);
        TextRenderer.drawText(graphics, ResourceLoader.strings[16], gridX - 2 - 1, gridTop + (rows * rowHeight));
        
        TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[17], gridX + 48, gridTop + (rows * rowHeight), 1);
        
        showArrows = 0;
        break;
      }
      case 7: {
        // Nothing is drawn until the upload thread has filled scoreLines.
        if (scoreLines != null) {
          int index = row;
          int end = index + 10;
          
          while (index < end) {
            if ((line = scoreLines[index]) != null) {
              TextRenderer.drawAlignedText(graphics, line, GameCanvas.screenWidth / 2, k, 2);
            }
            k += 7;
            index++;
          }
          targetSpread = GameCanvas.screenWidth >> 1;
          targetY = this.textY + 7 * this.state;
          showArrows = 0;
          scrollArrows = true;
        }
        break;
      }
      case 8: {
        if (this.state == 8) {
          if (this.gameMode == 0) {
            if (this.allClear) {
              TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[47], GameCanvas.screenWidth / 2, 55, 2);
            } else {
              TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[49], GameCanvas.screenWidth / 2, 55, 2);
            }
            // Names the unlocked level with the same string the level list shows for that row,
            // followed by string 48.
            if (newLevelIndex != -1) {
              TextRenderer.drawAlignedText(graphics, new StringBuffer().append(ResourceLoader.strings[(38 + newLevelIndex)]).append(" ").append(ResourceLoader.strings[48]).toString(), GameCanvas.screenWidth / 2, 62, 2);
            }
          } else {
            if (this.newHighScore) {
              TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[45], GameCanvas.screenWidth / 2, 55, 2);
            } else {
              TextRenderer.drawAlignedText(graphics, ResourceLoader.strings[24], GameCanvas.screenWidth / 2, 55, 2);
            }
            TextRenderer.drawAlignedText(graphics, new StringBuffer().append("").append(this.score).toString(), GameCanvas.screenWidth / 2, 62, 2);
          }
        }
        
        int index = 0;
        
        while (index < this.menuItems.length) {
          if ((line = this.menuItems[index]) != null) {
            // Centres each item by hand, using half its measured width.
            TextRenderer.drawText(graphics, line, GameCanvas.screenWidth / 2 - (TextRenderer.measureText(line) >> 1), k);
          }
          k += 7;
          index++;
        }
        break;
      }
    }
    // Positions ease first and the targets are set afterwards from this frame's row, so the arrows
    // trail the cursor by one frame.
    if (showArrows != 0) {
      this.arrowY = ((this.arrowY + this.arrowTargetY) / 2);
      this.arrowSpread = ((this.arrowSpread + this.arrowTargetSpread) / 2);
      // Averaging upward truncates and would stall one pixel short: 60 toward 67 goes 63, 65, 66,
      // 66. This snap closes that last pixel.
      if (((this.arrowY - this.arrowTargetY == 1) || (this.arrowY - this.arrowTargetY == -1))) {
        this.arrowY = this.arrowTargetY;
      }
      int halfSpread = this.arrowSpread >> 1;
      
      TextRenderer.drawAlignedText(graphics, ">", GameCanvas.screenWidth / 2 - halfSpread - 2, this.arrowY, 1);
      TextRenderer.drawAlignedText(graphics, "<", GameCanvas.screenWidth / 2 + halfSpread + 2, this.arrowY, 0);
      
      if (targetY != -1) {
        this.arrowTargetY = targetY;
      } else {
        // The default target is the selected row's line and the width of its text.
        this.arrowTargetY = (this.textY + 7 * row);
      }
      if (targetSpread != -1) {
        this.arrowTargetSpread = targetSpread;
      } else {
        this.arrowTargetSpread = TextRenderer.measureText(this.menuItems[row]);
      }
    }
    
    this.frameCount += 1;
    
    // Particles rise from the middle third of each urn, at x = urnX + w/3 + r % (w/3) on the left
    // and mirrored from the right edge. No particle is spawned on a frame where nextRandA() % 4 is
    // 0.
    int spawnRange = this.urnImage.getWidth() / 3;
    int spawnOffset = this.urnImage.getWidth() / 3;
    if (Rand.nextRandA() % 4 != 0)
    {
      if ((Rand.nextRandA() & 0x1) == 0) {
        ParticleSystem.spawn(Rand.nextRandA() % 2, this.urnX + spawnOffset + Rand.nextRandA() % spawnRange, GameCanvas.screenHeight - this.urnImage.getHeight() - 7, 0, -500);
      } else {
        ParticleSystem.spawn(Rand.nextRandA() % 2, GameCanvas.screenWidth - this.urnX - spawnOffset - Rand.nextRandA() % spawnRange, GameCanvas.screenHeight - this.urnImage.getHeight() - 7, 0, -500);
      }
    }
    
    ParticleSystem.draw(graphics, 0, 0);
    
    // arrowsImage holds two markers side by side. Clipping to a halfWidth window shows its right
    // half at the top and its left half at the bottom, and the caller's clip is restored
    // afterwards. Anchor 20 is TOP | LEFT.
    if (scrollArrows) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int halfWidth = this.arrowsImage.getWidth() >> 1;
      int height = this.arrowsImage.getHeight();
      graphics.setClip((GameCanvas.screenWidth >> 1) - (halfWidth >> 1), 0, halfWidth, height);
      graphics.drawImage(this.arrowsImage, (GameCanvas.screenWidth >> 1) - (halfWidth >> 1) - halfWidth, 0, 20);
      graphics.setClip((GameCanvas.screenWidth >> 1) - (halfWidth >> 1), GameCanvas.screenHeight - height, halfWidth, height);
      graphics.drawImage(this.arrowsImage, (GameCanvas.screenWidth >> 1) - (halfWidth >> 1), GameCanvas.screenHeight - height, 20);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    // Starts only while pendingAction is 0, and setting it to 1 first keeps later frames from
    // starting another thread.
    if (this.pendingAction == 0) {
      this.pendingAction = 1;
      // The request runs on its own thread, so paint goes on while it waits for the server.
      new Thread() {
        public void run() {
          // XOR of score bytes, sent along as validation value
          long checksum = (
            score & 0xFF ^ 
            score >> 8 & 0xFF ^ 
            score >> 16 & 0xFF ^ 
            score >> 32 & 0xFF);
          int validation = (int)checksum;
          
          // Blocks this thread until fetchScoreBoard returns; a failure gives a one-line array
          // rather than null.
          scoreLines = fetchScoreBoard(new StringBuffer().append("http://www.scores.example/games/atlantis/scores.php?score=").append(score).append("&name=").append(playerName).append("&midlet=atlantis&level=").append(level).append("&validation=").append(validation).toString());
          // A real board has 34 lines and opens the scrolling state 7, while the one-line failure
          // result opens state 10. Both paths change state and call configureState from this
          // thread while paint keeps running.
          if (scoreLines.length > 10) {
            state = 7;
            configureState();
          } else {
            state = 10;
            configureState();
          }
        }
      }.start();
    }
  }
  
  /**
   * Applies one key press. Confirm keys act on the selection, the right soft key goes back or
   * quits, and the direction keys move selectedRow and selectedColumn within per-state limits.
   * configureState runs once at the end if the state changed.
   */
  public final void handleKey(int pressedKey) {
    if (inputLocked) {
      return;
    }
    
    int previousState = state;
    if ((pressedKey == GameCanvas.fireKey) || (pressedKey == GameCanvas.softLeftKey) || (pressedKey == GameCanvas.key5))
    {
      switch (state) {
        case 9:
          // selectedRow is the level index; the down key keeps it from passing unlockedLevels.
          startLevel(optionMode, selectedRow);
          break;
        case 7:
          // Any row other than 0 or 1 leaves state 7 unchanged.
          switch (selectedRow) {
            case 0:
              state = 9;
              break;
            case 1:
              state = 0;
              break;
          }
          break;
        case -1:
          state = 0;
          break;
        case 1:
          state = 0;
          break;
        case 2:
          state = 0;
          break;
        case 8:
          switch (selectedRow) {
            case 0:
              state = 9;
              break;
            case 1:
              state = 5;
              break;
          }
          break;
        case 0: 
          switch (selectedRow) {
            case 0: 
              optionMode = 0;
              state = 9;
              break;
            case 1: 
              optionMode = 1;
              state = 9;
              break;
            case 2: 
              state = 1;
              break;
            case 3: 
              state = 2;
              break;
          }
          break;
        case 5:
          try {
            // Adds a letter only while the name is shorter than 12 characters and a glyph cell,
            // not a button, is highlighted. It appends the character code whose charMap[0] entry
            // equals that glyph index, with code 0 replaced by 63.
            if ((playerName.length() < 12) && (hoveredChar > -1)) {
              for (int charCode = 0; charCode < TextRenderer.charMap[0].length; charCode++) {
                if (TextRenderer.charMap[0][charCode] == hoveredChar) {
                  if (charCode == 0) {
                    charCode = 63;
                  }
                  
                  playerName = new StringBuffer().append(playerName).append((char) charCode).toString();
                  break;
                }
              }
            }
          } catch (Exception ex) {}
          // The left button moves on to sending (state 6) only with a non-empty name; the right
          // button deletes the last character.
          if ((hoveredChar == -1) && (playerName.length() > 0)) {
            state = 6;
          }
          if ((hoveredChar == -2) && (playerName.length() > 0)) {
            playerName = playerName.substring(0, playerName.length() - 1);
          }
          break;
      }
      
    }
    if (((pressedKey == GameCanvas.softRightKey))) {
      // HUD index 1 makes the right soft key go back to returnState and index 8 makes it quit; any
      // other value ignores the key.
      if (GameCanvas.rightHudIndex == 1) {
        state = returnState;
      }
      
      if (GameCanvas.rightHudIndex == 8) {
        quit();
      }
    }
    if ((pressedKey == GameCanvas.upKey) || (pressedKey == GameCanvas.key2)) {
      // Moving up stops at row 0.
      selectedRow -= 1;
      if (selectedRow < 0) {
        selectedRow += 1;
      }
      switch (state) {
        case 5:
          // Coming up from the button row, the right button (column 1) maps to column 6 and the
          // left button to column 1.
          if (selectedRow == 5)
          {
            if (selectedColumn == 1) {
              selectedColumn = 6;
            }
            else
            {
              selectedColumn = 1;
            }
          }
          break;
      }
    }
    
    if ((pressedKey == GameCanvas.downKey) || (pressedKey == GameCanvas.key8)) {
      selectedRow += 1;
      switch (state) {
        case 5:
          // Entering the button row maps columns 4 to 7 to the right button and 0 to 3 to the
          // left; the row never passes 6.
          if (selectedRow == 6)
          {
            if (selectedColumn > 3) {
              selectedColumn = 1;
            }
            else
              selectedColumn = 0;
          } else {
            if (selectedRow > 6) {
              selectedRow = 6;
            }
          }
          break;
        case 2:
        case 1:
          // On scrolling pages selectedRow is the window start, and it stops once selectedRow + 10
          // would pass the last index.
          if (selectedRow + 10 > menuItems.length - 1) {
            selectedRow -= 1;
          }
          break;
        case 7:
          // With the 34-entry board the last start is 23, so the view ends on entry 32.
          if (selectedRow + 10 > scoreLines.length - 1) {
            selectedRow -= 1;
          }
          break;
        case 9:
          // Only unlocked levels can be selected: rows 0 to unlockedLevels.
          if (selectedRow > unlockedLevels) {
            selectedRow -= 1;
          }
          break;
        default:
          if (selectedRow > menuItems.length - 1) {
            selectedRow -= 1;
          }
          break;
      }
    }
    if ((pressedKey == GameCanvas.leftKey) || (pressedKey == GameCanvas.key4)) {
      selectedColumn -= 1;
      // The column never goes below 0; the right key limits it only in state 5.
      if (selectedColumn < 0)
        selectedColumn += 1;
    }
    if ((pressedKey == GameCanvas.rightKey) || (pressedKey == GameCanvas.key6)) {
      selectedColumn += 1;
      if (state == 5) {
        if (selectedRow == 6) {
          // The button row has two columns and the grid has eight.
          if (selectedColumn > 1) {
            selectedColumn -= 1;
          }
        } else if (selectedColumn > 7) {
          selectedColumn -= 1;
        } 
      }
    }
    // configureState resets selectedRow to 0, so every screen change starts at the top.
    if (previousState != state) {
      configureState();
    }
  }
  
  public final void startLevel(int mode, int level) {
    canvas.resetTimer();
    canvas.startLevel(mode, level);
    canvas.resetTimer();
  }
  
  /**
   * Writes the record once more before asking the MIDlet to shut down.
   */
  public final void quit()
  {
    saveScores();
    this.midlet.destroyApp(true);
  }
  
  
  /**
   * Makes sure the options store holds record 1. If the store is empty, it is closed, rebuilt by
   * createOptionsStore and reopened before record 1 is read; exceptions are swallowed.
   */
  public static final void loadOptionsStore() {
    try {
      optionsStore = RecordStore.openRecordStore(GameCanvas.optionsPath, true);
      byte[] record = new byte[3];
      
      if (optionsStore.getNumRecords() == 0) {
        optionsStore.closeRecordStore();
        createOptionsStore();
        optionsStore = RecordStore.openRecordStore(GameCanvas.optionsPath, true);
      }
      optionsStore.getRecord(1, record, 0);
      optionsStore.closeRecordStore();
    } catch (Exception ex) {}
  }
  
  /**
   * Deletes the store and recreates it with a single one-byte record holding 4. The store must be
   * closed before it can be deleted, which loadOptionsStore does first.
   */
  public static final void createOptionsStore()
  {
    try
    {
      RecordStore.deleteRecordStore(GameCanvas.optionsPath);
      optionsStore = RecordStore.openRecordStore(GameCanvas.optionsPath, true);
      byte[] record = new byte[3];
      record[0] = 4;
      
      optionsStore.addRecord(record, 0, 1);
      optionsStore.closeRecordStore();
    }
    catch (Exception ignored) {}
  }
  
  
  /**
   * Reads record 1 into unlockedLevels and highScores, creating the store's record first if it is
   * empty. Bytes 0 and 1 hold unlockedLevels little-endian, bytes 2 and 3 are not read, and bytes
   * 4 to 23 hold five little-endian ints. For example, score bytes 0x10 0x27 0x00 0x00 give 0x2710
   * = 10000. If any step throws, the static fields keep their current values.
   */
  public static final void loadScores()
  {
    try {
      scoresStore = RecordStore.openRecordStore(GameCanvas.storagePath, true);
      byte[] record = new byte[24];
      if (scoresStore.getNumRecords() == 0) {
        scoresStore.closeRecordStore();
        createScoresStore();
        scoresStore = RecordStore.openRecordStore(GameCanvas.storagePath, true);
      }
      scoresStore.getRecord(1, record, 0);
      int i = 0;
      unlockedLevels = ((record[i++] & 0xFF) + ((record[i++] & 0xFF) << 8));
      // scores start at byte 4
      i = 4;
      for (int i1 = 0; i1 < 5; i1++) {
        int value = (record[(i++)] & 0xFF) + ((record[(i++)] & 0xFF) << 8) + ((record[(i++)] & 0xFF) << 16) + ((record[(i++)] & 0xFF) << 24);
        
        highScores[i1] = value;
      }
      scoresStore.closeRecordStore();
    }
    catch (Exception ex) {}
  }
  
  /**
   * Mirrors the layout loadScores reads and overwrites record 1, storing only the low 16 bits of
   * unlockedLevels. It relies on record 1 existing, which loadScores ensures; errors are
   * swallowed.
   */
  public static final void saveScores() {
    try {
      scoresStore = RecordStore.openRecordStore(GameCanvas.storagePath, true);
      byte[] save = new byte[24];
      int i = 0;
      save[(i++)] = ((byte)(unlockedLevels & 0xFF));
      save[(i++)] = ((byte)(unlockedLevels >> 8 & 0xFF));
      // scores start at byte 4
      i = 4;
      for (int i1 = 0; i1 < 5; i1++) {
        int value = highScores[i1];
        save[(i++)] = ((byte)(value & 0xFF));
        save[(i++)] = ((byte)(value >> 8 & 0xFF));
        save[(i++)] = ((byte)(value >> 16 & 0xFF));
        save[(i++)] = ((byte)(value >> 24 & 0xFF));
      }
      scoresStore.setRecord(1, save, 0, 24);
      scoresStore.closeRecordStore();
    } catch (Exception ex) {}
  }
  
  /**
   * Writes a zero-filled 24-byte record, so a fresh store loads as 0 unlocked levels and zero
   * scores.
   */
  public static final void createScoresStore()
  {
    try
    {
      RecordStore.deleteRecordStore(GameCanvas.storagePath);
      scoresStore = RecordStore.openRecordStore(GameCanvas.storagePath, true);
      byte[] record = new byte[24];
      
      scoresStore.addRecord(record, 0, 24);
      scoresStore.closeRecordStore();
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Downloads the board through the Connector framework and turns it into display lines; the bytes
   * are decoded with the platform's default charset. An exception or an empty reply gives the
   * one-line array instead.
   */
  public static final String[] fetchScoreBoard(String url)
  {
    try {
      InputStream input = Connector.openInputStream(url);
      DataInputStream data = new DataInputStream(input);
      byte[] bytes = new byte[512];
      int length = 0;
      try
      {
        // Reads until the end of the stream or until the 512-byte buffer is full, where a
        // zero-length read returns 0; anything past 512 bytes is dropped.
        for (int count; (count = data.read(bytes, length, bytes.length - length)) > 0; length += count) {}
      } catch (Exception ignored) {}
      if (length > 0) {
        data.close();
        input.close();
        
        String str = new String(bytes, 0, length);
        String[] aString = new String[32];
        String strCh;
        for (int i = 0; i < 32; i++) {
          aString[i] = "";
        }
        
        // Each ';' closes field j of entry i at aString[i*3+j]: field 0 becomes '#' + text + '.',
        // field 2 gets string 53 in front, and field 1 is kept as is. For example, "1;Ann;500;"
        // gives "#1.", "Ann" and string 53 + "500". Parsing stops early when the text runs out.
        for (int i = 0; i < 10; i++) {
          int j = 0;
          while ((j < 3) && (str.length() > 0)) {
            strCh = str.substring(0, 1);
            str = str.substring(1, str.length());
            if (strCh.equals(";")) {
              switch ((i * 3 + j) % 3) {
                case 0:
                  aString[(i * 3 + j)] = new StringBuffer().append("#").append(aString[(i * 3 + j)]).append(".").toString();
                  break;
                case 2:
                  aString[(i * 3 + j)] = new StringBuffer().append(ResourceLoader.strings[53]).append(aString[(i * 3 + j)]).toString();
              }
              j++;
            }
            else if (strCh != null) {
              aString[i * 3 + j] = new StringBuffer().append(aString[i * 3 + j]).append(strCh).toString();
            }
          }
        }
        
        // Lays out 34 lines: header string 22, fields 0 to 14 (entries 1 to 5), a blank line,
        // header string 21, then fields 15 to 29 (entries 6 to 10). The last slot stays null.
        String[] newRows = new String[34];
        newRows[0] = ResourceLoader.strings[22];
        newRows[16] = "";
        newRows[17] = ResourceLoader.strings[21];
        for (int i1 = 0; i1 < 15; i1++) {
          newRows[(i1 + 1)] = aString[i1];
          newRows[(i1 + 18)] = aString[(i1 + 15)];
        }
        return newRows;
      }
      input.close();
    }
    catch (Exception ignored) {}
    String[] errorRows = new String[1];
    errorRows[0] = "Problems...";
    return errorRows;
  }
}
