/*
 * Drives the game end to end through Phone, which starts the MIDlet headless in the emulator,
 * sends key presses through its display and reads or sets the game's fields by reflection. Each
 * test starts its own phone, most of them already at the main menu, and the @After method destroys
 * it unless it has already ended, so the next start begins with fresh static state. The checks
 * read the numeric states of GameCanvas and GameMenu, fields of Missile and Rand, and lines of the
 * loaded string table. They use await wherever the game thread changes these on its own time. One
 * test puts a local HTTP server in front of a ScoreServer handler, reached as the HTTP proxy, so
 * that a score submission can be held back and watched.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** One test for each thing the game does, run as a user runs it, in MicroEmulator. */
public class GameJobsTest
{
    private Phone phone;

    @After
    public void stop()
    {
        if (phone != null)
            phone.stop();
    }

    /**
     * The tests below expect 2 at the menu, 3 while flying, 4 on the pause screen and 7 while the
     * canvas is hidden or the MIDlet is paused.
     */
    private int canvasState()
    {
        return (Integer) phone.get("GameCanvas", "state");
    }

    /**
     * The tests below expect 0 for the main menu, 1 for About, 2 for Help, 5 for name entry, 7 for
     * the scoreboard, 8 for the result, 9 for level select and 10 for the submission error.
     */
    private int menuState()
    {
        return (Integer) phone.get("GameMenu", "state");
    }

    @Test
    public void splashShowsThenTheMainMenu()
    {
        phone = Phone.start();
        // Waiting for loadingMode to turn true first makes sure the splash has begun, so the later
        // wait for false really measures its end.
        phone.await(() -> (Boolean) phone.get(phone.canvas(), "loadingMode"));
        assertNotNull(phone.get(phone.get(phone.canvas(), "loader"), "splashImage"));
        // 4000 ms leaves room over the 2000 ms splash delay.
        phone.await(() -> !(Boolean) phone.get(phone.canvas(), "loadingMode"), 4000);
        assertEquals(2, canvasState());
        assertEquals(0, menuState());
        String[] items = (String[]) phone.get(phone.menu(), "menuItems");
        assertArrayEquals(new String[] {phone.string(0), phone.string(1), phone.string(3), phone.string(4)}, items);
    }

    @Test
    public void aKeySkipsTheSplash()
    {
        phone = Phone.start();
        phone.await(() -> (Boolean) phone.get(phone.canvas(), "loadingMode"));
        // key waits 150 ms after the press and after the release, so no await is needed before
        // checking that loadingMode is already false.
        phone.key(Phone.DOWN);
        assertFalse((Boolean) phone.get(phone.canvas(), "loadingMode"));
        // the key ends the splash and does not move the menu
        assertEquals(0, phone.get(phone.menu(), "selectedRow"));
    }

    @Test
    public void aboutShowsTheVersionAndHelpScrolls()
    {
        phone = Phone.atMenu();
        // Two DOWNs and SELECT pick the third main menu item, which opens About, state 1.
        phone.key(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(1, menuState());
        // The About text is spread over several menuItems lines; joined with spaces, it must end
        // with the version.
        String about = String.join(" ", (String[]) phone.get(phone.menu(), "menuItems"));
        assertTrue(about, about.endsWith("1.0.0"));
        // select leads back from About and Help
        phone.key(Phone.SELECT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(2, menuState());
        // Help holds more than 11 lines, so it has to scroll.
        assertTrue(((String[]) phone.get(phone.menu(), "menuItems")).length > 11);
        phone.key(Phone.DOWN, Phone.DOWN);
        // selectedRow follows each DOWN and UP by one row inside the Help text.
        assertEquals(2, phone.get(phone.menu(), "selectedRow"));
        phone.key(Phone.UP);
        assertEquals(1, phone.get(phone.menu(), "selectedRow"));
        phone.key(Phone.SELECT);
        assertEquals(0, menuState());
    }

    @Test
    public void levelSelectListsFiveLevelsAndAFreshStoreOpensOnlyTheFirst()
    {
        phone = Phone.atMenu();
        // The two passes use the first two main menu items: row 0 gives optionMode 0 and row 1
        // gives optionMode 1.
        for (int mode = 0; mode < 2; mode++)
        {
            phone.key(Phone.SELECT);
            assertEquals(9, menuState());
            assertEquals(mode, phone.get(phone.menu(), "optionMode"));
            assertEquals(5, ((String[]) phone.get(phone.menu(), "menuItems")).length);
            // On a fresh record store DOWN must leave the cursor on row 0, because only the first
            // of the five levels is open.
            phone.key(Phone.DOWN);
            assertEquals(0, phone.get(phone.menu(), "selectedRow"));
            // RIGHT_SOFT backs out to the main menu, and DOWN moves to the next item for the
            // second pass.
            phone.key(Phone.RIGHT_SOFT, Phone.DOWN);
        }
    }

    @Test
    public void theCraftFallsAndCrashesWithoutInputAndClimbsWhile2IsHeld()
    {
        phone = Phone.atMenu();
        phone.play(0);
        assertNotNull(phone.get("GameCanvas", "currentLevel"));
        assertNotNull(phone.get("Rand", "cols"));
        assertNotNull(phone.get("Missile", "sprite"));
        // The start height is sampled only once difficulty reaches 4, with up to 8 s allowed.
        phone.await(() -> (Integer) phone.get("Rand", "difficulty") >= 4, 8000);
        long start = (Long) phone.get("Missile", "posY");
        phone.awaitLanding();
        // Without input the craft stops flying without finishing, which is a crash, and posY has
        // grown, so it went down.
        assertFalse((Boolean) phone.get("Missile", "flying"));
        assertFalse((Boolean) phone.get("Missile", "finished"));
        assertTrue((Long) phone.get("Missile", "posY") > start);
        assertNotNull(phone.get("GameCanvas", "skullImage"));

        // LEFT_SOFT leaves the crash for the result, and the two SELECTs lead back into a flight,
        // which the wait for state 3 confirms.
        phone.key(Phone.LEFT_SOFT, Phone.SELECT, Phone.SELECT);
        phone.await(() -> canvasState() == 3);
        // KEY_2 is pressed but not yet released, so it stays held while posY is sampled.
        phone.press(Phone.KEY_2);
        phone.await(() -> (Integer) phone.get("Rand", "difficulty") >= 4, 8000);
        long go = (Long) phone.get("Missile", "posY");
        Phone.pause(300);
        // A smaller posY 300 ms later means the craft climbed.
        assertTrue((Long) phone.get("Missile", "posY") < go);
        phone.release(Phone.KEY_2);
    }

    @Test
    public void rightSoftPausesAndContinuesLeftSoftQuits()
    {
        phone = Phone.atMenu();
        phone.play(0);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(4, canvasState());
        // While paused, distance must not change over 300 ms.
        long distance = (Long) phone.get("Missile", "distance");
        Phone.pause(300);
        assertEquals(distance, (long) (Long) phone.get("Missile", "distance"));
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, canvasState());
        // Pausing again, LEFT_SOFT quits to the main menu: canvas state 2, menu state 0.
        phone.key(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertEquals(2, canvasState());
        assertEquals(0, menuState());
    }

    @Test
    public void afterACrashRightSoftRetriesAndLeftSoftShowsTheResult()
    {
        phone = Phone.atMenu();
        phone.play(0);
        phone.awaitLanding();
        // RIGHT_SOFT is pressed only after rightHudIndex reaches 7, the state in which the test
        // expects it to retry.
        phone.await(() -> (Integer) phone.get("GameCanvas", "rightHudIndex") == 7);
        Object level = phone.get("GameCanvas", "currentLevel");
        phone.key(Phone.RIGHT_SOFT);
        // A retry builds a new cave object, flies again and restarts at Rand.lvl 0.
        assertNotSame(level, phone.get("GameCanvas", "currentLevel"));
        assertTrue((Boolean) phone.get("Missile", "flying"));
        assertEquals(0, phone.get("Rand", "lvl"));
        phone.awaitLanding();
        // From a crash, LEFT_SOFT leads to the result, state 8, with allClear false because
        // targets remain.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(2, canvasState());
        assertEquals(8, menuState());
        assertFalse((Boolean) phone.get(phone.menu(), "allClear"));
    }

    @Test
    public void aCompleteMissionOpensTheNextLevelAndAHighScoreIsKept()
    {
        phone = Phone.atMenu();
        phone.play(0);
        // Setting all three target counters to zero before the landing makes the mission count as
        // complete.
        phone.set("Rand", "targetsLeft", new int[] {0, 0, 0});
        phone.awaitLanding();
        assertTrue((Boolean) phone.get("Missile", "finished"));
        // a complete mission offers no retry
        Object level = phone.get("GameCanvas", "currentLevel");
        phone.key(Phone.RIGHT_SOFT);
        // After a completed mission the same cave object must stay in place.
        assertSame(level, phone.get("GameCanvas", "currentLevel"));
        phone.key(Phone.LEFT_SOFT);
        assertEquals(8, menuState());
        assertTrue((Boolean) phone.get(phone.menu(), "allClear"));
        // newLevelIndex 1 is the second level, just opened.
        assertEquals(1, phone.get(phone.menu(), "newLevelIndex"));

        // SELECT and RIGHT_SOFT lead from the result back to the main menu, so play(1) can pick
        // the score run.
        phone.key(Phone.SELECT, Phone.RIGHT_SOFT);
        phone.play(1);
        phone.awaitLanding();
        int score = (Integer) phone.get("Missile", "score");
        assertTrue(score > 0);
        phone.key(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get(phone.menu(), "newHighScore"));

        phone.stop();
        // Restarting on the same record store checks that the high score and the opened level were
        // saved and read back.
        phone = Phone.start(phone.store);
        phone.skipSplash();
        assertEquals(score, ((int[]) phone.get("GameMenu", "highScores"))[0]);
        assertEquals(1, phone.get("GameMenu", "unlockedLevels"));
        phone.key(Phone.SELECT, Phone.DOWN);
        // DOWN in level select now reaches row 1, because the second level is open.
        assertEquals(1, phone.get(phone.menu(), "selectedRow"));
    }

    /** Score run, crash, result, submit, one letter and OK: the game sends its score. */
    private void submitAScore()
    {
        phone.play(1);
        phone.awaitLanding();
        // From the crash, LEFT_SOFT shows the result, and DOWN and SELECT pick submit, which opens
        // name entry, state 5.
        phone.key(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
        assertEquals(5, menuState());
        phone.key(Phone.SELECT);
        assertEquals("A", phone.get(phone.menu(), "playerName"));
        // Six DOWNs and SELECT reach OK and send the score.
        phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
    }

    @Test
    public void theScoreboardListsTheEntryAndWithNoServerTheErrorShows() throws Exception
    {
        // Port 0 lets the system choose a free port. The handler records the raw query and holds
        // its answer on the latch for up to 5 s before passing the exchange to ScoreServer.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler scores = new ScoreServer();
        CountDownLatch answer = new CountDownLatch(1);
        String[] query = new String[1];
        server.createContext("/", exchange -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            try
            {
                answer.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
            scores.handle(exchange);
        });
        server.start();
        // The proxy properties send the game's HTTP connection to this local server, whatever host
        // the game names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        phone = Phone.atMenu();
        try
        {
            submitAScore();
            // the menu keeps painting while the server holds its answer
            phone.await(() -> query[0] != null);
            // frameCount still rising while the answer is held shows that the submission does not
            // block painting.
            int frames = (Integer) phone.get(phone.menu(), "frameCount");
            Phone.pause(300);
            assertTrue((Integer) phone.get(phone.menu(), "frameCount") > frames);
            answer.countDown();
            // Waiting for either the scoreboard or the error lets the assertion below report the
            // wrong state instead of timing out.
            phone.await(() -> menuState() == 7 || menuState() == 10);
        }
        finally
        {
            // This second countDown frees a held handler if the test failed early; on a latch
            // already at zero it does nothing.
            answer.countDown();
            server.stop(0);
        }
        // The query must end with the level and a numeric validation value.
        assertTrue(query[0], query[0].matches(".*&level=0&validation=[0-9]+"));
        assertEquals(7, menuState());
        String[] lines = (String[]) phone.get(phone.menu(), "scoreLines");
        String score = phone.string(53) + phone.get("Missile", "score");
        // scoreLines holds each board as a title string, then rank, name, and string 53 followed
        // by the score; the new entry heads the board at index 0 and the board at index 17.
        assertEquals(Arrays.asList(phone.string(22), "#1.", "A", score), Arrays.asList(lines).subList(0, 4));
        assertEquals(Arrays.asList(phone.string(21), "#1.", "A", score), Arrays.asList(lines).subList(17, 21));

        // SELECT on the scoreboard opens level select, and RIGHT_SOFT returns to the main menu for
        // the second run.
        phone.key(Phone.SELECT);
        assertEquals(9, menuState());
        phone.key(Phone.RIGHT_SOFT);
        // The server is stopped by now, so this submission must end in the error state 10, and
        // RIGHT_SOFT there returns to name entry, state 5.
        submitAScore();
        phone.await(() -> menuState() == 10);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(5, menuState());
    }

    @Test
    public void hidingTheCanvasOrPausingTheMidletPausesAndResumingShowsThePauseScreen() throws Exception
    {
        phone = Phone.atMenu();
        phone.play(0);
        Display display = (Display) phone.get("swMIDlet", "display");
        Displayable canvas = (Displayable) phone.canvas();
        // Showing another Displayable hides the canvas; the game must reach state 7 and set
        // paused.
        display.setCurrent(new Form("call"));
        phone.await(() -> canvasState() == 7);
        assertTrue((Boolean) phone.get(canvas, "paused"));
        // Showing the canvas again lands on the pause screen, state 4, with paused cleared.
        display.setCurrent(canvas);
        phone.await(() -> canvasState() == 4);
        assertFalse((Boolean) phone.get(canvas, "paused"));

        // the emulator's minimize and restore: pauseApp, then startApp, with the canvas shown
        phone.key(Phone.RIGHT_SOFT);
        phone.access.pauseApp();
        phone.await(() -> canvasState() == 7);
        long distance = (Long) phone.get("Missile", "distance");
        Phone.pause(300);
        // Frozen distance while flying is still true shows that the flight is suspended, not
        // ended.
        assertEquals(distance, (long) (Long) phone.get("Missile", "distance"));
        assertTrue((Boolean) phone.get("Missile", "flying"));
        // startApp returns to the pause screen, and RIGHT_SOFT from there continues the flight.
        phone.access.startApp();
        phone.await(() -> canvasState() == 4);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, canvasState());
    }

    @Test
    public void exitDestroysTheMidletAndEndsItsGameThread() throws Exception
    {
        phone = Phone.atMenu();
        Thread gameThread = (Thread) phone.get("swMIDlet", "gameThread");
        // The timer threads are counted before exit so the drop of one can be checked.
        int timers = timerThreads();
        // RIGHT_SOFT on the main menu exits the MIDlet.
        phone.press(Phone.RIGHT_SOFT);
        gameThread.join(3000);
        assertFalse(gameThread.isAlive());
        assertTrue((Boolean) phone.get(phone.access.midlet, "destroyed"));
        // One emulator timer fewer must remain once the MIDlet is gone.
        phone.await(() -> timerThreads() == timers - 1);
    }

    /** Live threads that run a timer of the emulator's MIDlets. */
    static int timerThreads()
    {
        // Each stack frame whose class is MIDletTimer adds one, so this counts frames rather than
        // distinct threads.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("org.microemu.app.util.MIDletTimer"))
                    count++;
        return count;
    }
}
