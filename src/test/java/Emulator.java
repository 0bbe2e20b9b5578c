import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet Mid once in MicroEmulator without a window, on the game's device description
 * and a record store in memory. The game's classes live in MicroEmulator's MIDlet class loader
 * (which points their resource loading at the game's resources), so the tests reach them by name.
 */
final class Emulator {
    private static ClassLoader loader;

    static synchronized void start() {
        // Starts the MIDlet only once per test run. Every test class calls this, and later calls
        // reuse the running game and its statics.
        if (loader != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources resolve through the running MIDlet's class, so they come from the
                // game's resources, not the test class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // The arguments read like a command line: record store in memory, the game's device
        // description, and Mid as the MIDlet to start.
        common.initParams(new java.util.ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--device", "game/device.xml", "Mid"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Game classes must come from the MIDlet's class loader: loaded through the test's own
        // loader they would be separate classes with separate static fields, and the running game
        // would never see the tests' changes.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Returns once the logo screen field reads 0, or when waitFor gives up.
        waitFor("GameCanvas", "logoScreen", new Integer(0));
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Object get(String type, String field) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String type, String field, Object value) throws Exception {
        Field f = type(type).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String type, String method, Object[] args) throws Exception {
        Method[] methods = type(type).getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Matches on name and argument count only, and invokes the first such method with a
            // null target, so it reaches static methods only, and overloads with the same count
            // cannot be told apart.
            if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + method);
    }

    static int state() throws Exception {
        return ((Integer) get("GameUi", "state")).intValue();
    }

    /**
     * Presses and releases a key on the game's canvas, as the device does, then lets a few frames
     * run.
     */
    static void press(int key) throws Exception {
        Object canvas = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", new Class[] {int.class});
        Method released = canvas.getClass().getDeclaredMethod("keyReleased", new Class[] {int.class});
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, new Object[] {new Integer(key)});
        released.invoke(canvas, new Object[] {new Integer(key)});
        // The pause lets the game thread handle the key and run a few frames before the test reads
        // any state.
        Thread.sleep(150);
    }

    static Object canvas() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    // The lock the game loop, painting and keys hold.
    static Object lock() throws Exception {
        return get("GameCanvas", "lock");
    }

    /**
     * Loads a story level through the canvas's action 1 and waits until play shows it.
     */
    static void startLevel(int level) throws Exception {
        // All four fields are set under the lock so the game loop sees them together; otherwise it
        // could act on the action with the old level.
        synchronized (lock()) {
            set("Game", "storyMode", Boolean.TRUE);
            set("Game", "level", new Integer(level));
            set("GameUi", "state", new Integer(17));
            set("GameCanvas", "pendingAction", new Integer(1));
        }
        // pendingAction goes back to 0 once the canvas has taken the action. State 50 is play.
        waitFor("GameCanvas", "pendingAction", new Integer(0));
        waitFor("GameUi", "state", new Integer(50));
    }

    /**
     * Runs the machine at the faster speed for at most the given frames, as the game loop does;
     * returns the state play ended in (56 once every goal is met).
     */
    static int runMachine(int frames) throws Exception {
        synchronized (lock()) {
            call("GameUi", "setTalkCase", new Object[] {new Integer(-1)});
            call("Game", "stepSpeed", new Object[0]);
            call("Game", "stepSpeed", new Object[0]);
            // Stops as soon as play leaves state 50, so a win ends the loop early and no further
            // frame changes the win screen.
            for (int i = 0; i < frames && state() == 50; i++) {
                call("Game", "update", new Object[0]);
            }
            return state();
        }
    }

    static void waitFor(String type, String field, Object value) {
        try {
            // Polls at most 200 times 50 ms, about 10 seconds. On timeout it returns without
            // failing, so callers assert the state afterwards. Reflection errors become unchecked.
            for (int i = 0; i < 200 && !value.equals(get(type, field)); i++) {
                Thread.sleep(50);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
