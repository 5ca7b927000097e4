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
    public static GameView gameView;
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
     * The first start loads language before binary data, and both before GameView, whose
     * constructor and initStrings use them. A later start sets state 6.
     */
    public final void startApp() throws MIDletStateChangeException
    {
        if (!started)
        {
            SplashLoader.loadLanguage("/language.iso", false);
            SplashLoader.loadBinaryData();
            GameView.gameState = 1;
            gameView = new GameView(this);
            gameView.initStrings();
            SplashLoader splashLoader = new SplashLoader(gameView);
            Thread splashThread = new Thread(splashLoader);
            splashThread.start();
            gameView.splash = splashLoader;
            gameView.splashVisible = true;
            display.setCurrent(gameView);
            // The storage names come from the MIDlet-Name app property.
            GameView.optionsFileName = getAppProperty("MIDlet-Name") + ".options";
            GameView.storageFileName = getAppProperty("MIDlet-Name") + ".storage";
            gameView.initScreen();
            gameThread = new GameThread(this, gameView);
            gameThread.start();
            restartGame();
            // State 2 is set last, after startLevel has built the menu.
            GameView.gameState = 2;
        }
        else
            GameView.gameState = 6;
    }

    public final void pauseApp()
    {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        GameView.gameState = 9;
        // Setting transitioning stops renderGame from drawing while resources are released.
        GameView.transitioning = true;
        if (gameView != null)
            gameView.serviceRepaints();
        if (gameView != null && gameView.resourceLoader != null)
            MusicPlayer.stopAndReset();
        if (gameThread != null)
        {
            // Clearing these thread fields is the only stop signal sent to the game thread here.
            gameThread.startThread = null;
            gameThread.currentThread = null;
        }
        gameThread = null;
        Stage.sprite = null;
        MathUtil.backgroundImage = null;
        MathUtil.layerImages = null;
        MathUtil.tileImages = null;
        MathUtil.mapData = null;
        notifyDestroyed();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
    }

    public final void restartGame()
    {
        gameView.startLevel(false);
        started = true;
        gameView.repaint();
    }
}
