/*
 * Keeps one MIDI Player and a volume level from 0 to 3 in static fields. playTrack builds a
 * looping player only while music is enabled and volume is above 0. resume starts that player, and
 * pause or stopAndReset stop it. Stepping volume up from 0 rebuilds the player, and stepping down
 * to 0 pauses it. Exceptions from the media API are caught and ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
   public static Player player = null; 
	
	public static boolean musicEnabled = true;
   public static int volume = 0; 
   /**
    * Set by start and cleared by every stop, so resume does not restart a running player and stop
    * is skipped when nothing plays.
    */
   public static boolean playing = false;
   public static int currentTrack = -1; 

	public static String [] trackPaths = {  "/0.mid"}; 
	
	
	public static final void loopPlayback(int loopCount)
	{
      if (musicEnabled && volume > 0)
			{
            player.setLoopCount(loopCount);
            resume();
			}
	}
	
	
   public static final void playTrack(int track)
   {
      try
      {
         // Stopping first clears playing, so resume will start the new player.
         if (currentTrack != -1)
            stopAndReset();

         if (musicEnabled && volume > 0)
         {

            if (player != null)
               player.close(); 
               
            java.io.InputStream stream;
         	stream = new Object().getClass().getResourceAsStream(trackPaths[track]);
         	MusicPlayer.player = Manager.createPlayer(stream, "audio/midi"); 
            
            player.prefetch(); 					
            player.setLoopCount(-1);

				setVolume(volume); // copy bookkeeping value to device
				
         }
	    // Recorded even when muted, so increaseVolume can later build the player for this track.
	    currentTrack = track;
	 }
      catch (Exception error) {}
   }
   
   public static final void resume()
   {
      try
      {
   		if (musicEnabled && !playing && player != null)
   		{
   		   player.start(); 
   		   playing = true;
       	}
      }

      catch (Exception exception) 
      {
      }
   	
   	setVolume(volume);
   }			
   
   public static final void stopAndReset()
   {
      try
      {
         if (player != null && playing)
            player.stop();
         playing = false;
         currentTrack = -1;
      }
      catch (Exception exception)  
      {
      }
   }
      
   public static final void pause()
   {
      try
      {
         
         if (player != null && playing)
            player.stop();

         playing = false;
      }
      
      catch (Exception exception) 
      {
      }
   }
   
   
	public static final void increaseVolume()
   {
      switch (volume)
      {
         case 0:
            volume++; 

            // reload the track, since no player is created while muted
            if (currentTrack != -1)
               playTrack(currentTrack); 

  				setVolume(1);
            resume(); 
            break; 

         case 1:
            volume++;

				setVolume(2);
            break; 

         case 2:
            volume++;

				setVolume(3);
            break; 
      }
   }
	
   
   public static final void decreaseVolume()
   {
      switch (volume)
      {
         case 1:
            volume--;

				setVolume(0);
            pause(); 
            break;
            
         case 2:
            volume--;

				setVolume(1);
            break; 

         case 3:
            volume--;

            setVolume(2);
            break; 
      }
   }
   
   
   public static final void setVolume(int volumeLevel)
   {
      try
      {
         if (player != null)
         {
            VolumeControl control;
            control = (VolumeControl)player.getControl("VolumeControl");
            // Level 0 to 3 becomes 0, 33, 66 or 99 on the 0 to 100 VolumeControl scale.
            control.setLevel(volumeLevel * 33); 
         }   

         // Stored even when no player exists, so the next player gets this level.
         volume = volumeLevel;
      }      
      catch (Exception exception) 
      {
      }
   }   
}
