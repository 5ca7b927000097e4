/*
 * Full-screen canvas that routes painting and key input by the shared static state value: states 2
 * and 5 go to the GameMenu screen, 3 and 4 draw the level with its missile, counters and score,
 * and any other state draws a loading bar. While loadingMode is set, paint and keyPressed go to
 * the ResourceLoader splash instead. startLevel and openScreen switch between menu and level,
 * setting busy while they swap resources so drawScreen skips painting meanwhile. The bottom-corner
 * labels are picked by index into hudLabels, which loadHudLabels must fill before drawHud runs.
 * layoutScreen fixes a play column at most 128 pixels wide, centred by xOffset, and the key codes
 * keyPressed compares against.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
{
  /**
   * stepCounter goes up once per drawn game frame and is set back to zero by resetTimer.
   */
  public int stepCounter = 0, accumulator = 0;
  
  /**
   * state decides both what is painted and how keys are handled; hideNotify saves it and forces it
   * to 8, and screenWidth is capped at 128 by layoutScreen.
   */
  public static int  state = 0,
                      screenWidth, screenHeight;

  public swMIDlet midlet;
  public GameMenu screen;
  /**
   * While busy is set, drawScreen returns without painting, so a frame is never drawn from
   * half-replaced level or menu resources.
   */
  public static boolean busy = false;
  public static Font font = Font.getDefaultFont();
  public static Image   sideImage;
  public static Image   skullImage, flagImage;
  
  /**
   * startTime is set by resetTimer and pushed forward by the pause length on resume; pauseStart is
   * taken when the game pauses.
   */
  public static long frameTime = 0, lastFrameTime = 0, lastUpdateTime = 0, frameDelta = 0, pauseStart = 0, pauseDuration = 0, startTime = 0;
  
  /**
   * painting stops drawScreen from re-entering itself; it is cleared at the end of drawScreen and
   * in paint's catch.
   */
  public boolean painting = false, paused = false, repaintPending = false;
  /**
   * The red fill starts two pixels inside the 104-pixel frame, so widths up to 102 stay inside it.
   */
  public int progressWidth = 0;
  public Image loadImage = null;
  public ResourceLoader loader;
  public MusicPlayer musicPlayer;
  public boolean loadingMode = false;
  
  public static Rand currentLevel;
  public static Missile game;
  /**
   * -1 while up or 2 is held, 1 while down or 8 is held, and 0 after either is released.
   */
  public static int scrollDir = 0;
  
  public static int fireKey, upKey, downKey, leftKey, rightKey, softLeftKey, softRightKey,
      key2, key4, key5, key6, key8;
  
  /**
   * Slot 0 is created but left empty; an index of -1 means no label at all.
   */
  public static StringBuffer[] hudLabels;
  public int xOffset = 0;
  
  public static String optionsPath, storagePath;

  public StringBuffer scoreText = new StringBuffer( 32 );
  public StringBuffer leftHudText = new StringBuffer( 32 ), numberBuffer = new StringBuffer( 10 );
  
  public int sideSlide;
  
  /**
   * The Last copies let drawHud rebuild a side's buffer only when its index has changed since the
   * previous frame.
   */
  public static int leftHudIndex = -1, rightHudIndex = -1,
                     leftHudLast = -1, rightHudLast = -1;
  public static StringBuffer leftHudBuffer, rightHudBuffer;
  public int loaded = 0;
  
  /**
   * Sets up the sine table and particle system and loads only the first of three font slots; the
   * other two stay null here.
   */
  public GameCanvas( swMIDlet m )
  {
    super();
    
    midlet = m;
    musicPlayer = new MusicPlayer();
    
    Rand.initSinetab();
    ParticleSystem.init();
  
    // preload the first font
    TextRenderer.fonts = new GameSprite[3];
    TextRenderer.fonts[0] = GameSprite.load(0);
  }
  
  public final void loadHudLabels()
  {
    hudLabels = new StringBuffer[9];
    
    for( int i = 0; i < 9; i++ )
      hudLabels[i] = new StringBuffer();
    
    hudLabels[1].append( ResourceLoader.strings[6] );
    hudLabels[2].append( ResourceLoader.strings[43] );
    hudLabels[3].append( ResourceLoader.strings[31] );
    hudLabels[4].append( ResourceLoader.strings[32] );
    hudLabels[5].append( ResourceLoader.strings[33] );
    hudLabels[6].append( ResourceLoader.strings[37] );
    hudLabels[7].append( ResourceLoader.strings[46] );
    hudLabels[8].append( ResourceLoader.strings[ 5] );    
    leftHudBuffer = new StringBuffer();
    rightHudBuffer = new StringBuffer();  
  }

  /**
   * A display wider than 128 pixels keeps a 128-pixel play area centred by xOffset, e.g. width 176
   * gives (176-128)>>1 = 24; screenHeight is never capped.
   */
  public final void layoutScreen()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    if( screenWidth > 128 )
    {
      xOffset = ( screenWidth - 128 ) >> 1;
      screenWidth = 128;
    }
    
    // Nokia key codes
    fireKey = -5;
    
    upKey = -1;
    downKey = -2;
    leftKey = -3;
    rightKey = -4;
    
    softLeftKey = -6;
    softRightKey = -7;
    
    key2 = KEY_NUM2; key4 = KEY_NUM4; key5 = KEY_NUM5; key6 = KEY_NUM6; key8 = KEY_NUM8;
  }  

  public final void hideNotify()
  {
    // Skipping 7 and 8 keeps a second hide from overwriting the saved state with 8.
    if( state != 8 && state != 7 )
      GameThread.lastState = state;

    state = 8;
  }
  
  public final void showNotify()
  {
  }

  /**
   * Draws in order the level, the missile layer, the side image, a skull or flag, the counters or
   * score, the pause text and the particles, and picks the label indices that drawHud reads
   * afterwards.
   */
  public final void drawGame( Graphics g )
  {
    // draw layers
    g.setClip( 0, 0, screenWidth, screenHeight );
    
    // Shifting by 16 takes the whole-pixel part of each position, keeping the missile 30 pixels
    // from the left and vertically centred; a distance of 0x500000 gives 80, so the view starts at
    // x = 50.
    currentLevel.paint( g, (int) ( ( Missile.distance >> 16 ) - 30 ), (int)( ( Missile.posY >> 16 ) - screenHeight/2 ) );
    game.render( g );

    // draw side image
    int cx, cy, w, h;

    // The clip is saved because clipRect below only ever narrows it; it is restored after the side
    // image.
    cx = g.getClipX();
    cy = g.getClipY();
    w = g.getClipWidth();
    h = g.getClipHeight();
    
    // The side image appears in thirds: the top third at difficulty 2, the middle third at 3, and
    // from 4 the bottom third slides away.
    if( sideImage != null && ( sideSlide > 0 || 
      Rand.difficulty == 2 || Rand.difficulty == 3 || Rand.difficulty == 4 ) )
    {
      int x = screenWidth - sideImage.getWidth();
      int y = (screenHeight / 2 ) - ( sideImage.getHeight() >> 1 );
      int width = sideImage.getWidth();
      int height = sideImage.getHeight();
      
      if( Rand.difficulty == 2 )
      {
        // first part
        g.clipRect( x, y, width, height/3 );
        g.drawImage( sideImage, x, y, 0 );
        // -1 records that the top third was shown; at difficulty 4 only this value arms the slide,
        // so the slide runs once.
        sideSlide = -1;
      }
      
      if( Rand.difficulty == 3 )
      {
        // second part
        g.clipRect( x, y + height / 3, width, height/3 );
        g.drawImage( sideImage, x, y, 0 );
      }
      
      if( Rand.difficulty == 4 && sideSlide == -1 )
        sideSlide = sideImage.getWidth();
      
      // Each frame draws one pixel further right; a 20-pixel image moves from screenWidth-20 to
      // screenWidth-1 over 20 frames, after which sideSlide stays 0.
      if( sideSlide > 0 )
      {
        g.clipRect( screenWidth - sideSlide, y + height / 3 + height / 3, width, height/3 );
        g.drawImage( sideImage, screenWidth - sideSlide, y, 0 );
        sideSlide--;
      }
    }
    
    g.setClip( cx, cy, w, h ); 

    // Once the missile stops, a flag is centred if it finished and a skull if not.
    if( !Missile.flying )
    {
      if( Missile.finished )
        g.drawImage( flagImage, screenWidth / 2 - ( flagImage.getWidth() >> 1 ),
                                   screenHeight / 2 - ( flagImage.getHeight() >> 1 ), 0 );
      else
        g.drawImage( skullImage, screenWidth / 2 - ( skullImage.getWidth() >> 1 ),
                                 screenHeight / 2 - ( skullImage.getHeight() >> 1 ), 0 );
    }

    // draw counters or score
    
    g.setColor( 255, 255, 255 );
    
    // Mode 0 shows three target icons (frames 0, 3 and 6) with their remaining counts around the
    // centre; other modes show the score centred by its measured width.
    if( Rand.gameMode == 0 )
    {
      // Clearing and inserting into the shared buffer turns the count into text without building a
      // new String each frame.
      numberBuffer.setLength( 0 );
      numberBuffer.insert( 0, Rand.targetsLeft[0] );
      Rand.targetSheet.drawFrame( g, 0, ( screenWidth >> 1 ) - 35 - 0, 5 );
      TextRenderer.drawTextBuffer( g, numberBuffer, ( screenWidth >> 1 ) - 35 + 8 - 2 - 0, 5 );
      numberBuffer.setLength( 0 );
      numberBuffer.insert( 0, Rand.targetsLeft[1] );
      Rand.targetSheet.drawFrame( g, 0 + 3, ( screenWidth >> 1 ) - 4, 5 );
      TextRenderer.drawTextBuffer( g, numberBuffer, ( screenWidth >> 1 ) - 4 + 8 - 2, 5 );
      numberBuffer.setLength( 0 );
      numberBuffer.insert( 0, Rand.targetsLeft[2] );
      Rand.targetSheet.drawFrame( g, 0 + 6, ( screenWidth >> 1 ) + 35 - 8 + 0, 5 );
      TextRenderer.drawTextBuffer( g, numberBuffer, ( screenWidth >> 1 ) + 35 - 2 + 0, 5 );
      
    }
    else
    {
      scoreText.setLength( 0 );
      scoreText.insert( 0, Missile.score );
      TextRenderer.drawTextBuffer( g, scoreText, ( screenWidth >> 1 ) - ( TextRenderer.measureText( "" + Missile.score ) >> 1 ), 5 );
    }
    
    // draw hud 
    if( state == 4 )
    {
      TextRenderer.drawText( g, ResourceLoader.strings[36], ( screenWidth >> 1 ) - ( TextRenderer.measureText( ResourceLoader.strings[36] ) >> 1 ), ( screenHeight >> 1 ) - 7 );
      TextRenderer.drawText( g, ResourceLoader.strings[35], ( screenWidth >> 1 ) - ( TextRenderer.measureText( ResourceLoader.strings[35] ) >> 1 ), ( screenHeight >> 1 ) + 1 );
      leftHudIndex = 4;
      rightHudIndex = 5;
    }
    else
    {
      leftHudText.setLength( 0 );
      // While fuseTimer is 0 only label 3 shows on the right; at 1 the left shows label 6 and the
      // right shows label 7, unless all targets are gone in mode 0 or the score beats the level's
      // high score in other modes, where the right side is empty.
      if( Missile.fuseTimer == 0 )
      {
        leftHudIndex = -1;
        rightHudIndex = 3;
      }

      if( Missile.fuseTimer == 1 )
      {
        leftHudIndex = 6;

        if( Rand.targetsLeft[0] == 0 && Rand.targetsLeft[1] == 0 && Rand.targetsLeft[2] == 0 && Rand.gameMode == 0 )
          rightHudIndex = -1;
        else
        if( Missile.score > GameMenu.highScores[ Rand.lvl ] && Rand.gameMode != 0 )
          rightHudIndex = -1;
        else
          rightHudIndex = 7;
      }
    }

    // Particles are drawn last, over the skull or flag and the score; only the vertical camera
    // offset applies.
    ParticleSystem.draw( g, 0, Rand.cameraY );
  }
  
  /**
   * The horizontal translation is reset to zero and then set to xOffset, so all drawing uses
   * 0..127 inside the centred column; the vertical translation is kept.
   */
  public final void paint( Graphics g )
  {
    g.translate( -g.getTranslateX(), 0 );
    g.translate( xOffset, 0 );
    g.setClip( 0, 0, screenWidth, screenHeight );
    
    try 
    {
      if( loadingMode )
      {
        if( loader != null )
          loader.drawSplash( g );
      }
      else
        drawScreen( g );
    }
    catch( Exception e ) { painting = false; }
  }
  
  /**
   * An exception while drawing is swallowed and painting is still cleared, so the next paint is
   * not blocked.
   */
  public final void drawScreen( Graphics g )
  {
    g.setFont( font );
    g.setColor( 0xFF, 0xFF, 0xFF );
    
    
    try
    {
      if( busy )
        return;
      
      if( painting )
        return;

      painting = true;
      
      if( state == 2 || state == 5 )
      {
        screen.paint( g );
        drawHud( g );
      }
      else if( state == 3 || state == 4 )
      {
        drawGame( g );
        stepCounter++;
        drawHud( g );
      }
      else
        drawLoading( g );
    }
    catch( Exception e ){}
    
    painting = false;
  }
  
  /**
   * Right-side text is aligned to screenWidth-2 and left-side text starts at x = 2, both at
   * screenHeight-3.
   */
  public final void drawHud( Graphics g )
  {
    g.setColor( 0xFF, 0xFF, 0xFF );
    
    if( leftHudLast != leftHudIndex )
    {
      leftHudBuffer.setLength( 0 );
      
      if( leftHudIndex != -1 )
        leftHudBuffer.insert( 0, (Object) hudLabels[leftHudIndex] );
      
      leftHudLast = leftHudIndex;
    }
    
    if( rightHudLast != rightHudIndex )
    {
      rightHudBuffer.setLength( 0 );
      
      if( rightHudIndex != -1 )
        rightHudBuffer.insert( 0, (Object) hudLabels[rightHudIndex] );
      
      rightHudLast = rightHudIndex;
    }

    if( leftHudIndex != -1 )
      TextRenderer.drawTextBuffer( g, leftHudBuffer, 2, screenHeight - 3 );
    
    if( rightHudIndex != -1 )
      TextRenderer.drawAlignedTextBuffer( g, rightHudBuffer, 
                                          screenWidth - 2, screenHeight - 3, 1 );
  }

  /**
   * In loadingMode any key goes to dismissSplash; states 0, 1 and 6 to 9 ignore keys, 2 and 5 pass
   * them to the menu, and 4 accepts only the two soft keys.
   */
  public final void keyPressed( int key )
  {
    if( loadingMode )
    {
      if( loader != null )
        loader.dismissSplash( key );
      
      return;
    }
    
    
    if( state == 0 || state == 1 || state == 6 ||
        state == 7 || state == 8 || state == 9 )
      return;
     
    if( state == 2 || state == 5 )
    {
      screen.handleKey( key );
      return;
    }
    
    if( state == 4 )
    {
      if( key == softRightKey )
      {
        // continue
        state = 3;
        
        leftHudIndex = -1;
        rightHudIndex = 3;
        
        // startTime holds the level start time from resetTimer; adding the pause length moves
        // that timestamp forward.
        pauseDuration = System.currentTimeMillis() - pauseStart;
        // Paused at 10000 ms and resumed at 13500 ms gives 3500, so a startTime of 2000 becomes
        // 5500 and now minus startTime equals its value just before pausing.
        startTime += pauseDuration;
      }
      
      if( key == softLeftKey )
        openScreen( false );
      
      return;
    }
    
    if( key == upKey || key == KEY_NUM2 )
      scrollDir = -1;
    if( key == downKey || key == KEY_NUM8 )
      scrollDir = 1;
    // state game
    if( key == softRightKey )
    {
      if( Missile.fuseTimer == 0 )
      {
        // pause
        state = 4;
        pauseStart = System.currentTimeMillis();
        
        leftHudIndex = 4;
        rightHudIndex = 5;
        
        // Painting at once puts the pause text on screen without waiting for the next frame.
        repaint();
        serviceRepaints();
      }

      if( Missile.fuseTimer == 1 )
      {
        // restart game       
        if( Rand.targetsLeft[0] == 0 && Rand.targetsLeft[1] == 0 && Rand.targetsLeft[2] == 0 && Rand.gameMode == 0 )
          return;

        // Restart is allowed only when drawGame chose label 7, so a won level or a new high score
        // cannot be replayed from here.
        if( rightHudIndex == 7 )
        {
          // restart the same level
          serviceRepaints();
          // Pending paints are flushed before busy is set, and the new level is built while
          // drawing is suspended.
          busy = true;
          serviceRepaints();
          currentLevel = new Rand( Rand.gameMode, Rand.lvl, false );
          busy = false;
        }
      }
    }
    
    if( key == softLeftKey )
    {
      // The menu is opened with the finished mode, level and score only after fuseTimer reaches 1.
      if( Missile.fuseTimer == 1 )
        // back to main menu
        openScreen( true );
    }
  }
  
  public final void keyReleased( int key )
  {
    if( key == upKey || key == KEY_NUM2 )
      scrollDir = 0;
    if( key == downKey || key == KEY_NUM8 )
      scrollDir = 0;
  }

  /**
   * Level images, the missile sprite and particles are released and collected before the menu is
   * built, so both sets of images are not held at once; fromMenu decides whether the menu gets the
   * last mode, level and score.
   */
  public final void openScreen( boolean fromMenu )
  {
    busy = true;
    serviceRepaints();
    
    Rand.strips = null;
    Rand.tileset = null;
    skullImage = null;
    flagImage = null;
    sideImage = null;
    Missile.sprite = null;
    
    ParticleSystem.clearAll();
    
    System.gc();
    
    if( !fromMenu )
      screen = new GameMenu( midlet, this, false, 0, 0, 0L );
    else
      screen = new GameMenu( midlet, this, true, Rand.gameMode, Rand.lvl, Missile.score );
    
    state = 2;

    busy = false;
  }
  
  public final void resetTimer()
  {
    startTime = System.currentTimeMillis();
    stepCounter = 0;
  }
  
  /**
   * state becomes 3 before the level exists, but busy keeps drawScreen from drawing until the menu
   * images are freed, the missile sprite loaded, the level built and the timer reset.
   */
  public final void startLevel( int mode, int level )
  {
    busy = true;
    serviceRepaints();
    
    state = 3;
    
    ParticleSystem.clearAll();

    screen.titleImage = null;
    screen.urnImage = null;
    screen.arrowsImage = null;
    screen = null;
    
    System.gc();

    Missile.loadSprite();

    currentLevel = new Rand( mode, level, true );

    resetTimer();

    leftHudIndex = -1;
    rightHudIndex = 3;
    busy = false;
  }

  public final void drawLoading( Graphics g )
  {
    // clear the screen and draw the loading image once
    if( loaded == 0 )
    {
      // loaded makes the image load and full-screen clear happen on the first call only; later
      // calls redraw just the bar.
      loaded++;
      try
      {
        loadImage = Image.createImage( "/load.png" );
      }
      catch( Exception e )
      {}

      g.setColor( 0, 0, 0 );
      
      // The translation is reset to zero so the clear covers the whole display, not only the
      // centred column.
      g.translate( -g.getTranslateX(), 0 );
      g.setClip( 0, 0, getWidth(), getHeight() );
      g.fillRect( 0, 0, getWidth(), getHeight() );

      if( loadImage != null )
        g.drawImage( loadImage, 1, ( screenHeight >> 1 ) - loadImage.getHeight(), 0 );

      // The image is dropped after one draw, and the collection frees its memory for the resources
      // being loaded.
      loadImage = null;
      System.gc();
      // The bar is drawn in the 128-pixel column, as on every later call.
      g.translate( xOffset, 0 );
    }

    g.setColor( 0, 0, 0 );
    g.fillRect( ( screenWidth >> 1 ) - 52, screenHeight - 40, 104, 22 );

    g.setColor( 0xFF, 0xFF, 0xFF );

    g.drawRect( ( screenWidth >> 1 ) - 52, screenHeight -40, 104, 22 );

    g.setColor( 0xFF, 0x00, 0x00 );

    g.fillRect( ( screenWidth >> 1 ) - 50, screenHeight - 38, progressWidth, 19 );
  }
}
