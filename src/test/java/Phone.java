/*
 * Runs one MicroEmulator MIDlet at a time for the tests. A single Common emulator with a headless
 * display is built on the first start, and each Phone starts swMIDlet again on a given record
 * store. Keys go to the MIDlet's display access, each followed by a short sleep. Fields and static
 * methods are reached by reflection through the running MIDlet's class loader, so a name like
 * GameCanvas resolves to that run's classes. await polls a condition every 20 ms and fails with
 * the current game states on timeout, and stop destroys the MIDlet unless it has already ended.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs swMIDlet in MicroEmulator's headless phone, as the start command does: the classes come
 * from target/classes through the emulator's MIDlet class loader, so every start has fresh static
 * state. Keys go through the emulator's display; the game's fields are read through that loader.
 */
final class Phone
{
    /**
     * Key codes as the emulator passes them: negative codes for select, the soft keys and the
     * arrows, and 50, the character '2'.
     */
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, KEY_2 = 50;

    /**
     * Built on the first start and reused by every later start in the same JVM.
     */
    private static Common emulator;

    /**
     * Kept so a later start can reopen the same saved data.
     */
    final RecordStoreManager store;
    final ClassLoader loader;
    final MIDletAccess access;

    private Phone(RecordStoreManager store)
    {
        this.store = store;
        // The store is set before initMIDlet so the new MIDlet opens its records there.
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        access = MIDletBridge.getMIDletAccess();
        // The running MIDlet's loader is kept so that type() finds that run's classes and not the
        // test's own.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet on a new empty in-memory record store. */
    static Phone start()
    {
        return start(new MemoryRecordStoreManager());
    }

    /** Starts the MIDlet on the given record store, e.g. the one of an earlier start. */
    static synchronized Phone start(RecordStoreManager store)
    {
        // The setup runs only once; synchronized keeps two concurrent starts from building two
        // emulators.
        if (emulator == null)
        {
            final EmulatorContext context = new EmulatorContext()
            {
                // NoUiDisplayComponent lets the emulator run without a window.
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name)
                {
                    // Resources are looked up through the class of the MIDlet currently running.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            emulator = new Common(context);
            emulator.setRecordStoreManager(store);
            List<String> params = new ArrayList<String>(Arrays.asList(
                "--quiet", "--appclasspath", "target/classes", "--propertiesjad", "swMIDlet.jad", "swMIDlet"));
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        }
        return new Phone(store);
    }

    /** Starts the MIDlet, skips the splash with a key and waits for the main menu. */
    static Phone atMenu()
    {
        Phone phone = start();
        phone.skipSplash();
        return phone;
    }

    void skipSplash()
    {
        // Waiting for the splash with canvas state 2 makes the SELECT land on the splash and not
        // on the menu.
        await(() -> (Boolean) get(canvas(), "loadingMode") && (Integer) get("GameCanvas", "state") == 2);
        key(SELECT);
        await(() -> !(Boolean) get(canvas(), "loadingMode") && (Integer) get("GameMenu", "state") == 0);
    }

    void press(int code)
    {
        access.getDisplayAccess().keyPressed(code);
        // 150 ms gives the game thread time to handle the key and paint before the next call.
        pause(150);
    }

    void release(int code)
    {
        access.getDisplayAccess().keyReleased(code);
        pause(150);
    }

    /** Presses and releases keys, with time for a paint after each. */
    void key(int... codes)
    {
        for (int code : codes)
        {
            press(code);
            release(code);
        }
    }

    /** From the main menu: mode 0 (mission) or 1 (score run), then the first level. */
    void play(int mode)
    {
        // On the main menu the second item starts the score run.
        if (mode == 1)
            key(DOWN);
        // The first SELECT picks the mode, the second the first level.
        key(SELECT, SELECT);
        await(() -> (Integer) get("GameCanvas", "state") == 3);
    }

    /** Waits until the craft has stopped flying and the crash or finish is settled (fuse 1). */
    void awaitLanding()
    {
        await(() -> (Integer) get("Missile", "fuseTimer") == 1, 20000);
    }

    Object canvas()
    {
        return get("swMIDlet", "gameView");
    }

    Object menu()
    {
        return get(canvas(), "screen");
    }

    String string(int line)
    {
        return ((String[]) get("ResourceLoader", "strings"))[line];
    }

    Class<?> type(String name)
    {
        try
        {
            // Passing true runs the static initializers of that run's class on first use.
            return Class.forName(name, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            // Failures become AssertionError so the tests need no throws clauses.
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name)
    {
        // Walks up the superclasses so inherited fields are found too; the first class declaring
        // the name wins, and setAccessible opens private fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new AssertionError("no field " + name);
    }

    Object get(String type, String name)
    {
        try
        {
            // Reading with a null target works only for a static field.
            return field(type(type), name).get(null);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    Object get(Object target, String name)
    {
        try
        {
            // The lookup starts at the runtime class of target.
            return field(target.getClass(), name).get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    void set(String type, String name, Object value)
    {
        try
        {
            field(type(type), name).set(null, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls the static method of that name and argument count. */
    Object call(String type, String name, Object... args)
    {
        for (Method m : type(type).getMethods())
        {
            // The first public method, inherited ones included, with that name and argument count
            // is used. Parameter types are not compared, and boxed arguments such as Integer are
            // unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                try
                {
                    return m.invoke(null, args);
                }
                catch (Exception e)
                {
                    // An exception thrown by the called method arrives wrapped in an
                    // InvocationTargetException.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    void await(BooleanSupplier condition)
    {
        // By default a condition gets 5 s.
        await(condition, 5000);
    }

    void await(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            // The message holds the three states so a timeout shows where the game stood.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; GameCanvas.state " + get("GameCanvas", "state")
                    + ", GameMenu.state " + get("GameMenu", "state") + ", Missile.flying " + get("Missile", "flying"));
            pause(20);
        }
    }

    static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the MIDlet if it still runs, as the emulator does when another one starts. */
    void stop()
    {
        // destroyed is read from the MIDlet held by the access object; a MIDlet that has already
        // exited is not destroyed a second time.
        if (!(Boolean) get(access.midlet, "destroyed"))
        {
            try
            {
                access.destroyApp(true);
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
