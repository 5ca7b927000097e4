/*
 * Holds up to 70 short-lived particles in parallel arrays, all drawn from one sprite sheet. spawn
 * fills slots round-robin and overwrites whatever sits in the next slot. draw paints and then
 * advances every active particle, so particles move only when drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem
{
   public static GameSprite[] sprites; 

   private static int nextSlot; 
   private static int activeCount = 0; 
   
   public static boolean[] active = new boolean[70];
   public static int[] posX = new int[70];
   public static int[] posY = new int[70];
   public static int[] velX = new int[70];
   public static int[] velY = new int[70];
   public static int[] accel = new int[70]; 
   public static int[] type = new int[70];
   public static int[] frameIndex = new int[70];
   public static int[] age = new int[70];
	
	public static int [] lifetimes = { 24, 24, 24};

   
   public static final void init()
   { 
		nextSlot = 0;
		sprites = new GameSprite[1];
		sprites[0] = GameSprite.load(2);
		clearAll();			
   }
   
   
   public static final void spawn(int particleType, int x, int y, int velocityX, int velocityY)
   {
   	// initialise the new slot
    	active[nextSlot] = true;
    	// Shifting left by 8 stores 1/256ths of a pixel, so velocities are in 1/256 pixel per
    	// draw; a velX of -1200 moves about 4.7 pixels left each draw.
    	posX[nextSlot] = x << 8;
		posY[nextSlot] = y << 8;
    	velX[nextSlot] = velocityX;           
    	velY[nextSlot] = velocityY;  
    	type[nextSlot] = particleType;
    	frameIndex[nextSlot] = 0;
    	age[nextSlot] = 0;
		
		// Only type 2 falls: its vertical speed grows by 100 each draw.
		if (type[nextSlot] == 2)
		{    	
			accel[nextSlot] = 100;
		}
		else
		{
			accel[nextSlot] = 0;       
		}

    	// move to the next slot, wrapping around at the end
		nextSlot++;
		nextSlot = nextSlot % 70;
      
    	// increment our counter
		activeCount++;    	
   }
   
       
   public static final void clearAll()
   {
      for (int i = 0; i < 70; i++)
		   ParticleSystem.active[i] = false;
   }
   
   
   /**
    * The frame is type + frameIndex * 6, and frameIndex rises after every fourth draw. Over a
    * 24-draw lifetime frames 0 to 5 of a type are shown; for type 1 these are 1, 7, 13, 19, 25 and
    * 31.
    */
   public static final void draw(Graphics arg, int offsetX, int offsetY)
   {
      for (int i = 0; i < 70; i++)
      {
         if (ParticleSystem.active[i])
         {
            // count this particle as drawn
            ParticleSystem.age[i]++;
						
            // always draw the sprite
            ParticleSystem.sprites[0].draw(arg, type[i] + ParticleSystem.frameIndex[i] * 6, (ParticleSystem.posX[i] >> 8) - offsetX, (ParticleSystem.posY[i] >> 8) - offsetY);
						
            // advance the animation frame every fourth tick
            if ((ParticleSystem.age[i] & 3) == 0)
               ParticleSystem.frameIndex[i]++;           

            ParticleSystem.posX[i] += ParticleSystem.velX[i];
      		ParticleSystem.posY[i] += ParticleSystem.velY[i];
      		ParticleSystem.velY[i] += accel[i];
						
            // lifetime is over
            if (ParticleSystem.age[i] >= lifetimes[type[i]])
            {
               // kill this particle
               ParticleSystem.active[i] = false;
               // decrement our counter
               ParticleSystem.activeCount--;				
            }
         }       
      }
   }
}
