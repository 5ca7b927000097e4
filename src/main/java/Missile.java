/*
 * Simulates and draws one missile whose entire state lives in static fields. The constructor (or
 * create) resets that state, update advances it one tick and render draws the current sprite
 * frame. Positions are 16.16 fixed point, so posY >> 16 gives pixels. While flying, update moves
 * the missile and rebuilds rotated inner and outer outline points. Inner points are tested against
 * the Rand tile map for crashes, outer points for particles and target hits. After the missile
 * stops, each call ages the explosion and emits smoke.
 */
import javax.microedition.lcdui.Graphics;

public final class Missile {
  public static long  distance          = 30L << 16;
  public static long  posY              = 90L << 16;
  public static int   distanceStep      = 0;
  public static int   velocityY         = 0;
  public static int   gravity           = 0;
  public static int   tilt           = 0;
  public static SpriteSheet  sprite;
  public static int    score             = 0;
  public static boolean      finished          = false;
  public static boolean      flying            = true;

  public static boolean  hit              = false;
  public static int   tickCount         = 0;
  public static int   fuseTimer               = 0;

  public static int   baseX             = 30;
  public static int   frame;
  public static int   hitX              = 0;
  public static int   hitY              = 0;
  public static int   age               = 0;

  public static final int[] pointAngles = { -130, -55, -23, 22, 60, 180,  260,  300,    0 };

  public static int[] screenX = new int[9];
  public static int[] screenY = new int[9];
  public static final int[] innerRadii = {    4,   7,  14,  15,  7,   6,   13,   14,    0 };
  public static final int[] outerRadii = {    8,   12,  18,   18,  16,   10,  19,   18,    0 };
  public static int[] offsetX = new int[9];
  public static int[] offsetY = new int[9];
  public static int pointCount = 9;

  /**
   * The sprite sheet is loaded once and kept across missiles, since later constructor calls find
   * it non-null.
   */
  public static final void loadSprite() {
    System.gc();
    if (sprite == null) {
      sprite = SpriteSheet.load(3);
    }
  }

  /**
   * Every field written here is static, so a new instance overwrites the state of any previous
   * missile. With tilt reset to 0, frame starts at 9.
   */
  public  Missile(int ignored, int startDistance, int startY) {
    flying            = true;
    hit              = false;
    tilt              = 0;
    frame = (tilt >> 2) + 9;
    if (frame < 0) {
      frame = 0;
    }
    if (frame > 17) {
      frame = 17;
    }
    score            = 0;
    loadSprite();

    // Missile properties initialization
    distance      = startDistance;
    posY          = startY;

    age              = 0;
    distanceStep = 0;
    velocityY    = 0;
    gravity        = 0;
    fuseTimer          = 0;
    finished      = false;
  }


  public static final void update() {
    Missile.tickCount++;

    //-------
    //  missile is moving
    //-------
    if (flying) {
      // Missile position calculation

      int velX=0;
      int velY=0;

      // Vertical acceleration once the phase allows it
      if (Rand.difficulty >= 4) {
        // 3 << 14 is 0.75 in 16.16. When scrollDir is negative, gravity flips sign and tilt nets
        // -3 per tick instead of +3.
        gravity = (3 << 14);
        tilt += 3;
        if (GameCanvas.scrollDir < 0) {
          gravity = -gravity;
          tilt -= 3 << 1;
        }

        velocityY += gravity;
        posY     += velocityY;
      }

      // Constant forward movement
      distanceStep = 1 * 250000;
      if (distanceStep < 0) {
        distanceStep = 0;
      }
      distance += distanceStep;

      // Missile sprite rotation
      frame = (tilt >> 2) + 9;
      if (frame < 0) {
        frame = 0;
      }
      if (frame > 18) {
        frame = 18;
      }
      // Rotation angle derived from the sprite frame
      int rot = (frame -  9) << 2;

      // Inner points form the crash hull. The outer points computed afterwards only trigger
      // particles and target hits.
      hit = false;
      // Missile points recalculated and adjusted with tilt operations
      for (int i = 0; i < pointCount; i++) {
        // The product is taken before the shift, scaling the sine by the radius.
        offsetX[i] = innerRadii[i] * Rand.cos(rot + pointAngles[i]) >> 16;
        // If Rand.cos or Rand.sin returns 1 << 16, the offset equals the full radius.
        offsetY[i] = innerRadii[i] * Rand.sin(rot + pointAngles[i]) >> 16;
        screenX[i] = baseX + offsetX[i];
        screenY[i] = (int) (posY >> 16) + offsetY[i];
      }

      // Collision of the screenX, screenY points
      for (int i = 0; i < pointCount; i++) {
        // Tiles are 8 pixels. The column wraps around a circular map buffer, for example screenX
        // 30 with scrollX 100 gives (130 >> 3) % buffWidth = 16 % buffWidth.
        int mapCol = ((screenX[i] + Rand.scrollX) >> 3) % Rand.buffWidth;
        int mapRow = screenY[i] >> 3;
        // Leaving the map vertically counts as a crash but leaves hitX and hitY unchanged.
        if ((mapRow < 0) || (mapRow >= Rand.buffHeight)) {
          hit = true;
          break;
        }

        // Values other than -1 and below 89 are solid. The loop does not break here, so the last
        // solid point sets hitX and hitY.
        if ((Rand.cols[mapCol][mapRow] != -1) && (Rand.cols[mapCol][mapRow] < 89)) {
          hit = true;
          hitX = screenX[i];
          hitY = screenY[i];
        }
      }

      // The rest of this flying block still runs on the tick of the crash.
      if (hit) {
        flying = false;
        fuseTimer      = 10;
        age            = 0;
      }

      // Outer points used for particles and target hits
      for (int i = 0; i < pointCount; i++) {
        offsetX[i] = (outerRadii[i] * Rand.cos(rot + pointAngles[i])) >> 16;
        offsetY[i] = (outerRadii[i] * Rand.sin(rot + pointAngles[i])) >> 16;
        screenX[i] = baseX + offsetX[i];
        screenY[i] = (int) (posY >> 16) + offsetY[i];
      }


      // Check the outer points against the map columns
      for (int i = 0; i < pointCount; i++) {
        int mapCol = ((screenX[i] + Rand.scrollX) >> 3) % Rand.buffWidth;
        int mapRow = screenY[i] >> 3;

        // Solid tile touched: spawn particles
        if ((mapRow >= 0) && (mapRow < Rand.buffHeight) && (Rand.cols[mapCol][mapRow] != -1) && (Rand.cols[mapCol][mapRow] < 89)) {
          if ((Rand.nextRandA() & 1) == 0) {
            ParticleSystem.spawn(0, baseX + offsetX[i], (int)(posY >> 16) + offsetY[i], -800, -200);
          }
          else {
            ParticleSystem.spawn(2, baseX + offsetX[i], (int)(posY >> 16) + offsetY[i], -800 + Rand.nextRandA() % 312, -(Rand.nextRandA() % 300));
          }
        }

        // Clearing spriteType afterwards means each target scores once.
        if (Rand.spriteType[mapCol] != -1) {
          // check for collision with target rows
          if (Rand.spriteRow[mapCol] == mapRow) {
            // The count is decremented only while positive.
            if (Rand.targetsLeft[Rand.spriteType[mapCol]] > 0) {
              Rand.targetsLeft[Rand.spriteType[mapCol]]--;
            }
            score = score + Rand.targetPoints[Rand.spriteType[mapCol]];
            // indicates that it is destroyed
            Rand.spriteType[mapCol] = -1;
          }
        }

        // Checked after every outer point. In mode 0, destroying every target ends the flight with
        // finished set, which suppresses smoke.
        if (Rand.gameMode == 0) {
          if ((Rand.targetsLeft[0] == 0) && (Rand.targetsLeft[1] == 0) && (Rand.targetsLeft[2] == 0)) {
            flying = false;
            fuseTimer    = 10;
            finished = true;
          }
        }
      }

      return;
    }

    //-------
    // Missile exploded OR crashed
    //-------
    if (fuseTimer > 0) {
      // The timer stops at 1, so this branch keeps running on every later call while age grows.
      if (fuseTimer > 1) {
        fuseTimer--;
      }
      age++;

      if (finished) {
        return;
      }

      // smoke particles calculation
      if ((age & 1) == 1) {

        // explosion time
        if (age < 15) {
          // Offsets lie in -7..7 when nextRandA is non-negative.
          ParticleSystem.spawn(2, hitX + Rand.nextRandA() % 15 - 7, hitY + Rand.nextRandA() % 15 - 7, -400 + Rand.nextRandA() % 900, -(Rand.nextRandA() % 350));
          ParticleSystem.spawn(1, hitX + Rand.nextRandA() % 15 - 7, hitY + Rand.nextRandA() % 15 - 7, -90, -200);
        }
        else {
          // Smoke density rises with age: 1 particle per odd tick, 3 after age 30, 6 after age 60.
          int explCount = 1;
          if (age > 30) {
            explCount = 3;
          }

          if (age > 60) {
            explCount = 6;
          }

          for (int i = 0; i < explCount; i++) {
            if ((Rand.nextRandA() & 1) == 0) {
              ParticleSystem.spawn(0, hitX + Rand.nextRandA() % 15 - 7, hitY + Rand.nextRandA() % 15 - 7, -100, -256);
            }
            else {
              ParticleSystem.spawn(1, hitX + Rand.nextRandA() % 15 - 7, hitY + Rand.nextRandA() % 15 - 7, -100, -256);
            }
          }
        }
        return;
      }
    }
  }

  public final void render(Graphics g) {
    // Converts the fixed-point height to pixels and subtracts the camera offset. x stays at baseX.
    sprite.drawFrame(g, frame, baseX, (int) ((posY >> 16) - Rand.cameraY));
  }


  /**
   * The first argument is passed through but never read.
   */
  public static final Missile create(int ignored, int startDistance, int startY) {
    return new Missile(ignored, startDistance, startY);

  }

}
