import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry: sets up resources, the canvas and the game thread on first start.
 */
public class swMIDlet extends MIDlet implements CommandListener
{
    public static Display display;
    public static GameCanvas gameView;
    public static GameThread gameThread;
    public static boolean started = false;

    static
    {
        // These commands are built but never kept or added to any screen.
        new Command("Menu", Command.ITEM, 1);
        new Command("No", Command.STOP, 1);
        new Command("Yes", Command.OK, 1);
    }

    public swMIDlet()
    {
        display = Display.getDisplay(this);
    }

    /**
     * The first start loads language before binary data, and both before GameCanvas, whose
     * constructor and loadHudLabels use them. A later start sets state 6.
     */
    public final void startApp() throws MIDletStateChangeException
    {
        if (!started)
        {
            ResourceLoader.loadLanguage("/language.iso", false);
            ResourceLoader.loadBinaryData();
            GameCanvas.state = 1;
            gameView = new GameCanvas(this);
            gameView.loadHudLabels();
            ResourceLoader splashLoader = new ResourceLoader(gameView);
            Thread splashThread = new Thread(splashLoader);
            splashThread.start();
            gameView.loader = splashLoader;
            gameView.loadingMode = true;
            display.setCurrent(gameView);
            // The storage names come from the MIDlet-Name app property.
            GameCanvas.optionsPath = getAppProperty("MIDlet-Name") + ".options";
            GameCanvas.storagePath = getAppProperty("MIDlet-Name") + ".storage";
            gameView.layoutScreen();
            gameThread = new GameThread(this, gameView);
            restartGame();
            // State 2 is set after openScreen has built the menu, and before the game thread
            // starts: its first tick may pause a canvas that is not shown yet, keeping state 2 to
            // resume to.
            GameCanvas.state = 2;
            gameThread.start();
        }
        else
            GameCanvas.state = 6;
    }

    /** Pauses the game as a hidden canvas does; startApp's state 6 resumes it. */
    public final void pauseApp()
    {
        gameView.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.state = 9;
        // Setting busy stops drawScreen from drawing while resources are released.
        GameCanvas.busy = true;
        if (gameView != null)
            gameView.serviceRepaints();
        if (gameView != null && gameView.musicPlayer != null)
            MusicPlayer.stopAndReset();
        if (gameThread != null)
        {
            // Clearing currentThread makes it differ from startThread, which ends the game
            // thread's loop and cancels its timer; it is the only stop signal sent here.
            gameThread.currentThread = null;
        }
        gameThread = null;
        Missile.sprite = null;
        Rand.backgroundImage = null;
        Rand.strips = null;
        Rand.tileset = null;
        Rand.cols = null;
        notifyDestroyed();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public final void restartGame()
    {
        gameView.openScreen(false);
        started = true;
        gameView.repaint();
    }
}
