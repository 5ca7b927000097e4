/*
 * Drives the game from a java.util.Timer that ticks every 67 ms, while the thread itself only
 * sleeps until it is replaced. Each tick first resumes from pause states 6 and 7 once the canvas
 * is shown again. It then pauses into state 7 when the canvas is hidden or state 8 is set, and
 * finally runs one play step in state 3 or just repaints. Timing fields, state and pause flags are
 * shared with GameCanvas, and lastState keeps the state to return to after a pause.
 */
import java.util.TimerTask;

public final class GameThread extends Thread
{
   public Thread startThread;
   public volatile Thread currentThread;
   public swMIDlet midlet;
   public GameCanvas canvas; 
   /**
    * Only ever assigned a state other than 7 or 8.
    */
   public static int lastState = -1;
   public static long resumeCount = 0;
      
   public GameThread(swMIDlet midlet, GameCanvas canvas)
   {
      this.midlet = midlet;
      swMIDlet.gameThread = this;
      this.canvas = canvas;    
   }

   public final void run()
   {
      canvas.serviceRepaints();

      currentThread = Thread.currentThread();
      startThread = currentThread;

      GameCanvas.frameTime = System.currentTimeMillis();
      GameCanvas.lastFrameTime = GameCanvas.frameTime; 
      GameCanvas.lastUpdateTime = GameCanvas.frameTime; 
      GameCanvas.pauseStart = -1; 
      GameCanvas.pauseDuration = 0; 
      System.gc();
      canvas.repaint();
      
      GameCanvas.lastUpdateTime = System.currentTimeMillis();
      final java.util.Timer timer = new java.util.Timer();
      timer.schedule(
         new TimerTask()
         {
            public final void run()
            {
               try
               {   
                  if (GameCanvas.state == 6 || GameCanvas.state == 7)
                        if (canvas.isShown())
                        {
                           // A pause taken during play (state 3) resumes into state 4 rather than
                           // straight back into play.
                           if (lastState == 3)
                              GameCanvas.state = 4;
                           else
                              GameCanvas.state = lastState;

                           // Moving startTime later by the paused time keeps the pause out of
                           // elapsed-time measurements. For example, paused at 10000 ms and shown
                           // again at 13000 ms moves startTime 3000 ms later.
                           GameCanvas.pauseDuration = System.currentTimeMillis() - GameCanvas.pauseStart; 
                           GameCanvas.startTime += GameCanvas.pauseDuration; 
                           resumeCount++; 

                           if (GameCanvas.state != 8 && GameCanvas.state != 7)
                              lastState = GameCanvas.state; 

                           canvas.paused = false; 
                           canvas.repaintPending = true; 
                        }

                  // A replacement thread changes currentThread, which makes this task cancel
                  // its timer on its next tick.
                  if (currentThread == startThread)
                  {
                     if ((!canvas.isShown() || GameCanvas.state == 8) && GameCanvas.state != 7)
                     {
                        canvas.paused = true;
                        if (GameCanvas.state != 8 && GameCanvas.state != 7) 
                           lastState = GameCanvas.state; 
                        GameCanvas.state = 7; 
                        GameCanvas.pauseStart = System.currentTimeMillis(); 
                     }

                     // busy is set while a level is built; the craft waits for it, as paints do.
                     if (GameCanvas.state == 3 && !canvas.paused && !GameCanvas.busy)
                     {
                        GameCanvas.frameTime = System.currentTimeMillis();

                        Missile.update();

                        // On every 20th stepCounter value, frameDelta becomes the time since the
                        // previous such sample; a zero result is raised to 1.
                        if ((canvas.stepCounter % 20) == 0) 
                        {
                           GameCanvas.frameDelta = GameCanvas.frameTime - GameCanvas.lastFrameTime;
                           GameCanvas.lastFrameTime = GameCanvas.frameTime;

                           if (GameCanvas.frameDelta == 0)
                              GameCanvas.frameDelta += 1; 
                        }

                        canvas.repaint();
                        canvas.serviceRepaints();

                        GameCanvas.frameTime = System.currentTimeMillis();
                        GameCanvas.frameDelta = GameCanvas.frameTime - GameCanvas.lastUpdateTime;
                        // accumulator gains the gap between the 67 ms tick and the time since the
                        // previous step ended, so a step measured at 80 ms subtracts 13.
                        canvas.accumulator += (67L - GameCanvas.frameDelta);
                        GameCanvas.lastUpdateTime = GameCanvas.frameTime;
                     }
                     else if (canvas.repaintPending) 
                     {
                        canvas.repaintPending = false;
                        canvas.repaint();
                        canvas.serviceRepaints();
                     }
                     else if (GameCanvas.state == 2 || GameCanvas.state == 5) 
                     {
                        canvas.repaint();                           
                        canvas.serviceRepaints();
                     }
                  }
                  else
                     timer.cancel();
               } 
               catch (Exception ex) {}
            }
         },
         0, 67L
      );

      // The thread stays alive, sleeping a second at a time, until currentThread is reassigned;
      // the timer task cancels itself on the same condition.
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
