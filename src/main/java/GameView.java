/*
 * Draws and drives a MIDP game canvas whose static gameState picks what paint shows: a splash
 * while splashVisible is set, the menu screen in states 2 and 5, the running level in states 3 and
 * 4, and a loading bar in every other state. keyPressed routes input by the same state. It sets
 * steerDir, pauses and resumes, and swaps between GameMenu and a level through startLevel and
 * startGame. Both of those set transitioning and flush pending paints before dropping images, so
 * renderGame skips frames while memory is released. leftCommand and rightCommand index
 * commandTexts, which initStrings fills, and drawCommands draws them in the bottom corners.
 * initScreen must run before the first frame because render and drawLoadingBar read its cached
 * screen size.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{
    /**
     * Reused for the score text each frame instead of building a new string.
     */
    public StringBuffer scoreBuffer = new StringBuffer(32);
    public StringBuffer spareBuffer = new StringBuffer(32);
    /**
     * Refilled in turn with each of the three gem counts.
     */
    public StringBuffer valueBuffer = new StringBuffer(10);
    public boolean rendering;
    public swMIDlet midlet;
    public GameMenu currentScreen;
    public MusicPlayer resourceLoader;
    public int frameCounter;
    public int spareCounter;
    public static long timeA;
    public static long timeB;
    public static long timeC;
    public static long timeD;
    public static long pauseStart;
    public static long pausedDuration;
    public static long startTime;
    public static String optionsFileName;
    public static String storageFileName;
    public boolean flagC;
    public int barWidth;
    public Image loadingImage;
    public static Image imageTop;
    public static Image imageBottom;
    public static Image imageAlt;
    public static Font font;
    public static int gameState;
    public static boolean transitioning;
    public static int screenWidth;
    public static int screenHeight;
    public static MathUtil backdrop;
    public static Stage stage;
    /**
     * Set to -1 while up or digit 2 is held and to 1 while down or digit 8 is held. Releasing
     * either key sets it back to 0.
     */
    public static int steerDir;
    public boolean splashVisible;
    public SplashLoader splash;
    public Graphics screenGraphics;
    public static int keyFire;
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keySoftLeft;
    public static int keySoftRight;
    public static int keyNum2;
    public static int keyNum4;
    public static int keyNum5;
    public static int keyNum6;
    public static int keyNum8;
    /**
     * Index 0 stays empty. A leftCommand or rightCommand of -1 means no label is shown.
     */
    public static StringBuffer[] commandTexts;
    public static int leftCommand = -1;
    public static int rightCommand = -1;
    /**
     * Index last copied into leftText or rightText. drawCommands copies text only when this
     * differs from the current command.
     */
    public static int leftShown = -1;
    public static int rightShown = -1;
    public static StringBuffer leftText;
    public static StringBuffer rightText;
    /**
     * Set to -1 once flash phase 2 has drawn. Phase 4 then sets it to half the image width, and it
     * drops by one per frame until 0.
     */
    public int flashOffset;
    /**
     * Stays 0 until the first loading bar frame, which draws the full background once.
     */
    public int loadingStep;

    public GameView(swMIDlet midlet1)
    {
        // false keeps key events delivered to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        frameCounter = 0;
        spareCounter = 0;
        rendering = false;
        flagC = false;
        barWidth = 0;
        loadingImage = null;
        splashVisible = false;
        loadingStep = 0;
        setFullScreenMode(true);
        midlet = midlet1;
        resourceLoader = new MusicPlayer();
        Runtime.getRuntime();
        MathUtil.init();
        ParticleSystem.init();
        // There are three font slots, but only slot 0 is loaded here.
        TextRenderer.fonts = new GameSprite[3];
        TextRenderer.fonts[0] = GameSprite.load(0);
    }

    public final void initStrings()
    {
        // Indices 1 to 8 copy language strings, so SplashLoader.languageStrings must be loaded
        // first. leftText and rightText are created here, and drawCommands needs them before its
        // first call.
        commandTexts = new StringBuffer[9];
        for (int i = 0; i < 9; i++)
        {
            commandTexts[i] = new StringBuffer();
        }

        commandTexts[1].append(SplashLoader.languageStrings[6]);
        commandTexts[2].append(SplashLoader.languageStrings[43]);
        commandTexts[3].append(SplashLoader.languageStrings[31]);
        commandTexts[4].append(SplashLoader.languageStrings[32]);
        commandTexts[5].append(SplashLoader.languageStrings[33]);
        commandTexts[6].append(SplashLoader.languageStrings[37]);
        commandTexts[7].append(SplashLoader.languageStrings[46]);
        commandTexts[8].append(SplashLoader.languageStrings[5]);
        leftText = new StringBuffer();
        rightText = new StringBuffer();
    }

    public final void initScreen()
    {
        // render, drawLoadingBar and key handling read these statics, so this must run before any
        // game frame or key press.
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenGraphics = getGraphics();
        keyFire = -5;
        keyUp = -1;
        keyDown = -2;
        keyLeft = -3;
        keyRight = -4;
        keySoftLeft = -6;
        keySoftRight = -7;
        // 50 to 56 are the MIDP key codes of the digit keys 2, 4, 5, 6 and 8.
        keyNum2 = 50;
        keyNum4 = 52;
        keyNum5 = 53;
        keyNum6 = 54;
        keyNum8 = 56;
    }

    public final void hideNotify()
    {
        // A repeated hide, or a hide during state 7, leaves GameThread.lastState as it was, so the
        // state to resume is not overwritten by 8.
        if (gameState != 8 && gameState != 7)
            GameThread.lastState = gameState;
        gameState = 8;
    }

    public final void showNotify()
    {
    }

    public final void render(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Camera coordinates are shifted right 16 bits to get pixels. For example, a cameraX of
        // 100 << 16 draws the backdrop at x = 70.
        backdrop.draw(g, (int)(Stage.cameraX >> 16) - 30, (int)(Stage.cameraY >> 16) - screenHeight / 2);
        stage.render(g);
        // The clip is saved so it can be restored after the flash drawing narrows it, before the
        // overlays are drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The flash image slides in over three phases, each showing one third of its right half
        if (imageTop != null && (flashOffset > 0 || MathUtil.flashPhase == 2 || MathUtil.flashPhase == 3 || MathUtil.flashPhase == 4))
        {
            // drawX leaves only the image's left half on screen. Each third of the right half is
            // shown by drawing the image imgW/2 further left inside a clip one third high. For
            // example, with screenWidth 176 and imgW 60, drawX is 146, and the shifted copy at 116
            // shows through the clip from 146 to 176.
            int drawX = screenWidth - imageTop.getWidth() / 2;
            int drawY = screenHeight / 2 - imageTop.getHeight() / 2;
            int imgW = imageTop.getWidth();
            int imgH = imageTop.getHeight();
            if (MathUtil.flashPhase == 2)
            {
                g.drawImage(imageTop, drawX, drawY, 0);
                g.setClip(drawX, drawY, imgW / 2, imgH / 3);
                g.drawImage(imageTop, drawX - imgW / 2, drawY, 0);
                // -1 records that phase 2 ran, so phase 4 starts the slide only once.
                flashOffset = -1;
            }

            if (MathUtil.flashPhase == 3)
            {
                g.drawImage(imageTop, drawX, drawY, 0);
                g.setClip(drawX, drawY + imgH / 3, imgW / 2, imgH / 3);
                g.drawImage(imageTop, drawX - imgW / 2, drawY, 0);
            }

            // For example, imgW 60 gives an offset of 30. The bottom third then moves one pixel
            // right per frame until the offset reaches 0, and it keeps moving even if flashPhase
            // changes.
            if (MathUtil.flashPhase == 4 && flashOffset == -1)
                flashOffset = imgW / 2;
            if (flashOffset > 0)
            {
                g.drawImage(imageTop, screenWidth - flashOffset, drawY, 0);
                g.setClip(screenWidth - flashOffset, drawY + imgH / 3 + imgH / 3, imgW / 2, imgH / 3);
                g.drawImage(imageTop, screenWidth - imgW / 2 - flashOffset, drawY, 0);
                --flashOffset;
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
        // When the stage is not running, imageAlt is centred if the stage finished, otherwise
        // imageBottom.
        if (!Stage.running)
        {
            if (Stage.finished)
                g.drawImage(imageAlt, screenWidth / 2 - imageAlt.getWidth() / 2, screenHeight / 2 - imageAlt.getHeight() / 2, 0);
            else
                g.drawImage(imageBottom, screenWidth / 2 - imageBottom.getWidth() / 2, screenHeight / 2 - imageBottom.getHeight() / 2, 0);
        }

        g.setColor(255, 255, 255);
        // Mode 0 shows three gem counts next to icon frames 0, 3 and 6, and other modes show the
        // centred score. With screenWidth 176 the icons sit at x 38, 82 and 126 and the counts at
        // 48, 92 and 136.
        if (MathUtil.gameMode == 0)
        {
            valueBuffer.setLength(0);
            valueBuffer.insert(0, MathUtil.gemCounts[0]);
            MathUtil.counterIcons.drawFrame(g, 0, (screenWidth >> 1) - 35 - 15, 5);
            TextRenderer.drawText(g, valueBuffer, (screenWidth >> 1) - 35 + 12 - 2 - 15, 5);
            valueBuffer.setLength(0);
            valueBuffer.insert(0, MathUtil.gemCounts[1]);
            MathUtil.counterIcons.drawFrame(g, 3, (screenWidth >> 1) - 6, 5);
            TextRenderer.drawText(g, valueBuffer, (screenWidth >> 1) - 6 + 12 - 2, 5);
            valueBuffer.setLength(0);
            valueBuffer.insert(0, MathUtil.gemCounts[2]);
            MathUtil.counterIcons.drawFrame(g, 6, (screenWidth >> 1) + 35 - 12 + 15, 5);
            TextRenderer.drawText(g, valueBuffer, (screenWidth >> 1) + 35 - 2 + 15, 5);
        }
        else
        {
            scoreBuffer.setLength(0);
            scoreBuffer.insert(0, Stage.score);
            // The score is centred by subtracting half its measured width. A width of 30 on a
            // 176-pixel screen starts it at x 73.
            TextRenderer.drawText(g, scoreBuffer, (screenWidth >> 1) - (TextRenderer.stringWidth("" + Stage.score) >> 1), 5);
        }

        // State 4 is the pause set in keyPressed. It draws two language lines around the vertical
        // centre and offers commands 4 and 5.
        if (gameState == 4)
        {
            TextRenderer.drawString(g, SplashLoader.languageStrings[36], (screenWidth >> 1) - (TextRenderer.stringWidth(SplashLoader.languageStrings[36]) >> 1), (screenHeight >> 1) - 11);
            TextRenderer.drawString(g, SplashLoader.languageStrings[35], (screenWidth >> 1) - (TextRenderer.stringWidth(SplashLoader.languageStrings[35]) >> 1), (screenHeight >> 1) + 1);
            leftCommand = 4;
            rightCommand = 5;
        }
        else
        {
            spareBuffer.setLength(0);
            if (Stage.countdown == 0)
            {
                leftCommand = -1;
                rightCommand = 3;
            }

            // At countdown 1 the right command is hidden when mode 0 collected no gems, or when a
            // non-zero mode's score beats the stored high score for this level; otherwise it is 7.
            // keyPressed acts on soft right only when rightCommand is 7, so hiding it also
            // disables that action.
            if (Stage.countdown == 1)
            {
                leftCommand = 6;
                if (MathUtil.gemCounts[0] == 0 && MathUtil.gemCounts[1] == 0 && MathUtil.gemCounts[2] == 0 && MathUtil.gameMode == 0)
                    rightCommand = -1;
                else if (Stage.score > GameMenu.highScores[MathUtil.levelIndex] && MathUtil.gameMode != 0)
                    rightCommand = -1;
                else
                    rightCommand = 7;
            }
        }
        ParticleSystem.draw(g, 0, MathUtil.scrollY);
    }

    public final void paint(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        try
        {
            if (splashVisible)
            {
                if (splash != null)
                    splash.drawSplash(g);
            }
            else
            {
                renderGame(g);
            }
        }
        catch (Exception e)
        {
            // Clears the guard so a frame that threw does not block every later frame.
            rendering = false;
        }
    }

    public final void renderGame(Graphics g)
    {
        g.setFont(font);
        g.setColor(255, 255, 255);
        Graphics graphics = g;
        try
        {
            // Skips drawing while startLevel, startGame or keyPressed swaps resources.
            if (transitioning)
            {
                return;
            }
            // A frame already in progress keeps the guard; this call returns without touching it.
            if (rendering)
                return;
            rendering = true;
            if (gameState != 2 && gameState != 5)
            {
                if (gameState == 3 || gameState == 4)
                {
                    render(graphics);
                    // Only game frames are counted, and resetTimer zeroes the count.
                    ++frameCounter;
                    drawCommands(graphics);
                }
                else
                    drawLoadingBar(graphics);
            }
            else
            {
                currentScreen.paint(graphics);
                drawCommands(graphics);
            }
        }
        catch (Exception e)
        {
        }
        rendering = false;
    }

    public final void drawCommands(Graphics g)
    {
        g.setColor(255, 255, 255);
        // Text is copied only when the index changes. For example, going from command 4 to 6
        // copies commandTexts[6] once, and later frames reuse it.
        if (leftShown != leftCommand)
        {
            leftText.setLength(0);
            if (leftCommand != -1)
            {
                leftText.insert(0, (Object) commandTexts[leftCommand]);
            }
            leftShown = leftCommand;
        }
        if (rightShown != rightCommand)
        {
            rightText.setLength(0);
            if (rightCommand != -1)
            {
                rightText.insert(0, (Object) commandTexts[rightCommand]);
            }
            rightShown = rightCommand;
        }
        // Labels sit 2 pixels in from each side and 5 pixels above the bottom edge.
        if (leftCommand != -1)
            TextRenderer.drawText(g, leftText, 2, screenHeight - 5);
        if (rightCommand != -1)
            TextRenderer.drawTextAligned(g, rightText, screenWidth - 2, screenHeight - 5, 1);
    }

    public final void keyPressed(int keyCode)
    {
        if (splashVisible)
        {
            if (splash != null)
                splash.dismissSplash(keyCode);
        }
        else
        {
            int key = keyCode;
            // These states ignore keys entirely.
            if (gameState == 0 || gameState == 1 || gameState == 6 || gameState == 7 || gameState == 8 || gameState == 9)
                return;
            if (gameState == 2 || gameState == 5)
            {
                currentScreen.handleKey(key);
                return;
            }
            if (gameState == 4)
            {
                // Resuming moves startTime forward by the paused time. For example, pausing at
                // 10000 ms and resuming at 13000 ms adds 3000.
                if (key == keySoftRight)
                {
                    gameState = 3;
                    leftCommand = -1;
                    rightCommand = 3;
                    pausedDuration = System.currentTimeMillis() - pauseStart;
                    startTime += pausedDuration;
                }
                // Soft left while paused leaves for the menu without a result.
                if (key == keySoftLeft)
                {
                    startLevel(false);
                    return;
                }
            }
            else
            {
                // Digit keys 2 and 8 steer the same way as up and down.
                if (key == keyUp || key == 50)
                    steerDir = -1;
                if (key == keyDown || key == 56)
                    steerDir = 1;
                if (key == keySoftRight)
                {
                    // repaint plus serviceRepaints draws the paused frame immediately.
                    if (Stage.countdown == 0)
                    {
                        gameState = 4;
                        pauseStart = System.currentTimeMillis();
                        leftCommand = 4;
                        rightCommand = 5;
                        repaint();
                        serviceRepaints();
                    }
                    if (Stage.countdown == 1)
                    {
                        // With no gems collected in mode 0, soft right does nothing.
                        if (MathUtil.gemCounts[0] == 0 && MathUtil.gemCounts[1] == 0 && MathUtil.gemCounts[2] == 0 && MathUtil.gameMode == 0)
                        {
                            return;
                        }
                        if (rightCommand == 7)
                        {
                            // Pending paints are flushed before transitioning is set, and the new
                            // MathUtil is built while frames are skipped.
                            serviceRepaints();
                            transitioning = true;
                            serviceRepaints();
                            backdrop = new MathUtil(MathUtil.gameMode, MathUtil.levelIndex, false);
                            transitioning = false;
                        }
                    }
                }
                if (key == keySoftLeft && Stage.countdown == 1)
                {
                    // Soft left at countdown 1 opens the menu with this level's result.
                    startLevel(true);
                }
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        int key = keyCode;
        // Releasing either key stops steering, even if the other key is still held.
        if (keyCode == keyUp || key == 50)
            steerDir = 0;
        if (key == keyDown || key == 56)
            steerDir = 0;
    }

    public final void startLevel(boolean showResult)
    {
        // Flushing paints before clearing the images keeps any frame from drawing with them
        // missing.
        transitioning = true;
        serviceRepaints();
        MathUtil.tileImages = null;
        MathUtil.layerImages = null;
        imageBottom = null;
        imageAlt = null;
        imageTop = null;
        Stage.sprite = null;
        ParticleSystem.clearAll();
        System.gc();
        // The result menu receives the mode, level and score; the plain menu receives zeros.
        if (!showResult)
            currentScreen = new GameMenu(midlet, this, false, 0, 0, 0L);
        else
            currentScreen = new GameMenu(midlet, this, true, MathUtil.gameMode, MathUtil.levelIndex, Stage.score);
        // State 2 makes paint and keyPressed go to currentScreen.
        gameState = 2;
        transitioning = false;
    }

    public final void resetTimer()
    {
        startTime = System.currentTimeMillis();
        frameCounter = 0;
    }

    public final void startGame(int mode, int level)
    {
        transitioning = true;
        serviceRepaints();
        // The menu images are released and collected before the stage sprite and backdrop load, so
        // both sets are never held at once.
        gameState = 3;
        ParticleSystem.clearAll();
        currentScreen.titleImage = null;
        currentScreen.urnImage = null;
        currentScreen.arrowImage = null;
        currentScreen = null;
        System.gc();
        Stage.loadSprite();
        backdrop = new MathUtil(mode, level, true);
        resetTimer();
        leftCommand = -1;
        rightCommand = 3;
        transitioning = false;
    }

    public final void drawLoadingBar(Graphics g)
    {
        // The first call only fills the screen black and draws load.png. The image is then
        // dropped, and later calls redraw only the bar.
        if (loadingStep == 0)
        {
            ++loadingStep;
            try
            {
                loadingImage = Image.createImage("/load.png");
            }
            catch (Exception e)
            {
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (loadingImage != null)
            {
                g.drawImage(loadingImage, 1, (screenHeight >> 1) - loadingImage.getHeight(), 0);
            }
            loadingImage = null;
            System.gc();
        }
        g.setColor(0);
        // A 104 by 22 frame is centred horizontally, 40 pixels above the bottom. With screenWidth
        // 176 it spans x 36 to 140, and the red fill starts at x 38, is 19 high and is barWidth
        // wide.
        g.fillRect((screenWidth >> 1) - 52, screenHeight - 40, 104, 22);
        g.setColor(16777215);
        g.drawRect((screenWidth >> 1) - 52, screenHeight - 40, 104, 22);
        g.setColor(16711680);
        g.fillRect((screenWidth >> 1) - 50, screenHeight - 38, barWidth, 19);
    }
}
