/*
 * Simulates one craft as static state. The camera scrolls right at a fixed rate while vertical
 * speed builds with GameView.direction. Each update places nine hull points around the craft,
 * turned by its tilt, and tests them against World.tileMap for a crash. A wider ring of points
 * then spawns sparks and collects scoring slots. A crash, or all three hit points cleared in
 * levelState 0, stops the run and starts a countdown that spawns crash particles.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage
{
   /**
    * Camera coordinates keep 16 fractional bits: 1966080 is pixel 30 and 5898240 is pixel 90.
    */
   public static long cameraX = 1966080L;
   public static long cameraY = 5898240L;
   public static int scrollStep;
   public static int scrollVelocity;
   public static int speedDelta;
   public static int heightTicks;
   public static GameSprite sprite;
   public static int score;
   public static boolean finished; 
   public static boolean running = true; 
   public static boolean collided; 
   public static int frameCount;
   public static int countdown;
   public static int baseX = 45; 
   public static int row; 
   public static int hitX;
   public static int hitY;
   public static int flashTimer;
   public static int[] screenX = new int[9]; 
   public static int[] screenY = new int[9]; 
   public static int[] offsetX = new int[9]; 
   public static int[] offsetY = new int[9]; 
   public static int spriteCount = 9; 
   public static final int[] phases = {-130, -55, -23, 22, 60, 180, 260, 300, 0};
   public static final int[] radii = {9, 14, 18, 17, 7, 6, 16, 18, 0};
   /**
    * Outer ring radii, each at least the matching inner radius; this ring only sparks and scores,
    * never crashes.
    */
   public static final int[] radiiAlt = {13, 18, 22, 23, 15, 10, 22, 22, 0};

   static
   {
      int[] table = {0, 1, 1, 2, 3, 4, 5, 6, 6, 7, 8, 8, 9, 10, 11, 12, 13, 13, 14};
   }

   public static final void loadSprite()
   {
      System.gc();
      if (sprite == null)
         sprite = GameSprite.load(3);
   }

   public Stage(int n, int x, int y)
   {      
      running = true; 
      collided = false; 
      heightTicks = 0; 
      row = (heightTicks >> 2) + 9;
      if (row < 0)
         row = 0;
      if (row > 17)
         row = 17;
      score = 0;
      loadSprite();
      cameraX = x; 
      cameraY = y;
      flashTimer = 0;
      scrollStep = 0;
      scrollVelocity = 0;
      speedDelta = 0;
      countdown = 0;
      finished = false;     
   }

   public static final void update()
   {
      int j = 0;
      int i = 0;
      frameCount++; 
      if (running)
      {
         // From tick phase 4 on, vertical speed changes by 73728 (1.125 pixels) per update, adding
         // to cameraY unless direction is negative. heightTicks moves by +3 or -3 to track the
         // tilt.
         if (World.tickPhase >= 4)
         {
            speedDelta = 73728;
            heightTicks += 3;
            if (GameView.direction < 0)
            {
               speedDelta = -speedDelta;
               heightTicks -= 6;
            }
            scrollVelocity += speedDelta;
            cameraY += scrollVelocity;
         }
         scrollStep = 375000;
         if (scrollStep < 0)
            scrollStep = 0;
         cameraX += scrollStep;
         // Tilt frame is heightTicks / 4 + 9, clamped to 0..18, so heightTicks 12 gives 12 and -40
         // gives 0.
         row = (heightTicks >> 2) + 9;
         if (row < 0)
            row = 0;
         if (row > 18)
            row = 18;
         // Row 9 is level, and each row away turns the hull by 4 angle units; row 12 turns it by
         // 12.
         int angle = row - 9 << 2;
         collided = false;
         for (i = 0; i < spriteCount; ++i)
         {
            offsetX[i] = radii[i] * World.sin(angle + phases[i]) >> 16;
            offsetY[i] = radii[i] * World.cos(angle + phases[i]) >> 16;
            screenX[i] = baseX + offsetX[i];
            screenY[i] = (int)(cameraY >> 16) + offsetY[i];
         }
         i = 0;
         while (i < spriteCount)
         {
            // Columns wrap around mapWidth with 12-pixel tiles: screen x 50 with mapOriginX 1000
            // gives 87 % mapWidth.
            int cellX = (screenX[i] + World.mapOriginX) / 12 % World.mapWidth;
            j = screenY[i] / 12;
            // A point above or below the map is a crash; the loop stops without setting hitX and
            // hitY.
            if (j < 0 || j >= World.mapHeight)
            {
               collided = true;
               break;
            }
            if (World.tileMap[cellX][j] != -1 && World.tileMap[cellX][j] < 89)
            {
               collided = true;
               hitX = screenX[i];
               hitY = screenY[i];
            }
            ++i;
         }
         if (collided)
         {
            running = false;
            countdown = 10;
            flashTimer = 0;
         }
         for (i = 0; i < spriteCount; ++i)
         {
            offsetX[i] = radiiAlt[i] * World.sin(angle + phases[i]) >> 16;
            offsetY[i] = radiiAlt[i] * World.cos(angle + phases[i]) >> 16;
            screenX[i] = baseX + offsetX[i];
            screenY[i] = (int)(cameraY >> 16) + offsetY[i];
         }

         for (i = 0; i < spriteCount; ++i)
         {
            int cellX = (screenX[i] + World.mapOriginX) / 12 % World.mapWidth;
            j = screenY[i] / 12;
            
            if (j >= 0 && j < World.mapHeight && World.tileMap[cellX][j] != -1 && World.tileMap[cellX][j] < 89 )
            {
               if ((World.nextRandom() & 1) == 0)
                  ParticleSystem.spawn(0, baseX + offsetX[i], (int)(cameraY >> 16) + offsetY[i], - 1200, - (256));
               else
                  ParticleSystem.spawn(2, baseX + offsetX[i], (int)(cameraY >> 16) + offsetY[i], - 1200 + World.nextRandom() % 412 , -(World.nextRandom() % 400) );
            }
                      
            // A slot whose row matches this point is collected once: one hit point off its target,
            // its points added, then cleared to -1.
            if (World.slotTarget[cellX] != -1 && World.slotRow[cellX] == j)
            {
               if (World.hitPoints[World.slotTarget[cellX]] > 0)
                  World.hitPoints[World.slotTarget[cellX]]--;
               score += World.slotPoints[World.slotTarget[cellX]];
               World.slotTarget[cellX] = -1;
            }
            
            if (World.levelState == 0 && World.hitPoints[0] == 0 && World.hitPoints[1] == 0 && World.hitPoints[2] == 0)
            {
               running = false;
               countdown = 10;
               finished = true;
            }                  
         }
      }
      else if (countdown > 0)
      {
         // countdown stops at 1, so after a crash or finish this branch runs on every later
         // update.
         if (countdown > 1)
            countdown--;
         flashTimer++; 
         // After a crash, on odd flashTimer values: a spark and a puff while under 15, then 1
         // puff, 3 past 30 and 6 past 60.
         if (!finished && (flashTimer & 1) == 1)
         {
            if (flashTimer < 15)
            {
               ParticleSystem.spawn(2, hitX + World.nextRandom() % 15 - 7, hitY + World.nextRandom() % 15 - 7, -600 + World.nextRandom() % 1300 , -(World.nextRandom() % 500));
               ParticleSystem.spawn(1, hitX + World.nextRandom() % 15 - 7, hitY + World.nextRandom() % 15 - 7, -100, -256);
            }
            else
            {
               i = 1; 
               if (flashTimer > 30)
                  i = 3; 
               if (flashTimer > 60)
                  i = 6;

               for (j = 0; j < i; ++j)
               {
                  if ((World.nextRandom() & 1) == 0)
                     ParticleSystem.spawn(0, hitX + World.nextRandom() % 15 - 7, hitY + World.nextRandom() % 15 - 7, -100, -256);
                  else
                     ParticleSystem.spawn(1, hitX + World.nextRandom() % 15 - 7, hitY + World.nextRandom() % 15 - 7, -100, -256);
               }
            }
         }
      }
   }

   public final void render(Graphics arg)
   {
      // x stays fixed at baseX; only y follows cameraY, shifted by World.cameraOffset.
      sprite.draw(arg, row, baseX, (int)((cameraY >> 16) - World.cameraOffset));
   }

   public static final Stage create(int n, int x, int y)
   {
      return new Stage(n, x, y);
   }
}
