import java.util.TimerTask;

public final class GameThread extends Thread
{
   public Thread startThread;
   public Thread currentThread;
   public swMIDlet midlet;
   public GameView canvas; 
   public static int lastState = -1;
   public static long tickCount = 0;
      
   public GameThread(swMIDlet midlet_, GameView canvas_)
   {
      midlet = midlet_;
      swMIDlet.app = this;
      canvas = canvas_;    
   }

   public final void run()
   {
      canvas.serviceRepaints();

      currentThread = Thread.currentThread();
      startThread = currentThread;

      GameView.frameTime = System.currentTimeMillis();
      GameView.lastFrameTime = GameView.frameTime; 
      GameView.lastUpdateTime = GameView.frameTime; 
      GameView.pauseStart = -1; 
      GameView.pauseDuration = 0; 
      System.gc();
      canvas.repaint();
      
      GameView.lastUpdateTime = System.currentTimeMillis();
      java.util.Timer timer_ = new java.util.Timer();
      timer_.schedule(
         new TimerTask()
         {
            public final void run()
            {
               try
               {   
                  // States 6 and 7 are paused; once the canvas is visible again, the state before
                  // the pause is restored, with 3 resuming as 4.
                  if (GameView.state == 6 || GameView.state == 7)
                        if (canvas.isShown())
                        {
                           if (lastState == 3)
                              GameView.state = 4;
                           else
                              GameView.state = lastState;

                           // Paused time is accumulated so timing code can subtract it.
                           GameView.pauseDuration = System.currentTimeMillis() - GameView.pauseStart; 
                           GameView.totalPaused += GameView.pauseDuration; 
                           tickCount++; 

                           if (GameView.state != 8 && GameView.state != 7)
                              lastState = GameView.state; 

                           GameView.paused = false; 
                           canvas.repaintPending = true; 
                        }

                  // A replacement thread changes currentThread, which makes this task cancel
                  // itself on its next tick.
                  if (currentThread == startThread)
                  {
                     // Hidden canvas or state 8 pauses the game and remembers the previous state,
                     // except when already in state 7.
                     if ((!canvas.isShown() || GameView.state == 8) && GameView.state != 7)
                     {
                        GameView.paused = true;
                        if (GameView.state != 8 && GameView.state != 7) 
                           lastState = GameView.state; 
                        GameView.state = 7; 
                        GameView.pauseStart = System.currentTimeMillis(); 
                     }

                     if (GameView.state == 3 && !GameView.paused)
                     {
                        GameView.frameTime = System.currentTimeMillis();

                        Stage.update();

                        // The frame delta is sampled every 20 frames and kept at least 1 so it is
                        // safe to divide by.
                        if ((canvas.frameNumber % 20) == 0) 
                        {
                           GameView.frameDelta = GameView.frameTime - GameView.lastFrameTime;
                           GameView.lastFrameTime = GameView.frameTime;

                           if (GameView.frameDelta == 0)
                              GameView.frameDelta += 1; 
                        }

                        canvas.repaint();
                        canvas.serviceRepaints();

                        GameView.frameTime = System.currentTimeMillis();
                        GameView.frameDelta = GameView.frameTime - GameView.lastUpdateTime;
                        // accumulator collects how far each update ran under or over the 67 ms
                        // period; a negative total means the game is running slow.
                        canvas.accumulator += (67L - GameView.frameDelta);
                        GameView.lastUpdateTime = GameView.frameTime;
                     }
                     else if (canvas.repaintPending) 
                     {
                        canvas.repaintPending = false;
                        canvas.repaint();
                        canvas.serviceRepaints();
                     }
                     else if (GameView.state == 2 || GameView.state == 5) 
                     {
                        canvas.repaint();                           
                        canvas.serviceRepaints();
                     }
                  }
                  else
                     cancel();
               } 
               catch (Exception ex) {}
            }
         },
         0, 67L
      );

      // Keeps this thread alive while it owns the timer; the timer does the actual work.
      while (currentThread == startThread)
      {
         try
         {
            sleep(1000);
         }
         catch (Exception sleepError) {}
      }
   }
}
