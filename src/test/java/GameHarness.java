import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Runs GameMidlet in MicroEmulator's headless host, in this JVM, as the README's start command
 * does, and reads and drives it. The MIDlet's classes live in the emulator's class loader (which
 * serves the pack from the classpath), so they are reached by reflection.
 */
public final class GameHarness {

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "360", "640", "GameMidlet", "--propertiesjad", "src/main/jad/GameMidlet.jad"});
        }
    }

    public static ClassLoader loader() {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** A static field of a game class, followed by a dotted path of instance fields. */
    public static Object read(String className, String path) throws Exception {
        String[] names = path.split("\\.");
        Object value = field(Class.forName(className, true, loader()), names[0]).get(null);
        for (int i = 1; i < names.length && value != null; i++) {
            value = field(value.getClass(), names[i]).get(value);
        }
        return value;
    }

    public static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            target = field(target.getClass(), name).get(target);
        }
        return target;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException | NullPointerException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of a game class, found by its name and argument count. */
    public static Object call(String className, String name, Object... args) throws Exception {
        return invoke(method(Class.forName(className, true, loader()), name, args.length), args);
    }

    /** Calls a method of a game object, found by its name and argument count. */
    public static Object callOn(Object target, String name, Object... args) throws Exception {
        Object[] all = new Object[args.length + 1];
        all[0] = target;
        System.arraycopy(args, 0, all, 1, args.length);
        return invoke(method(target.getClass(), name, args.length), all);
    }

    /** The method of this name and argument count, in the class or a superclass. */
    private static Method method(Class<?> type, String name, int count) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == count) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Calls a method through a method handle: Method.invoke, after some calls, defines an accessor
     * class in the emulator's class loader, which cannot load it.
     */
    private static Object invoke(Method m, Object... args) throws Exception {
        m.setAccessible(true);
        try {
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    /** The text of a ByteString, up to its first 0. */
    public static String text(Object byteString) throws Exception {
        String s = new String((byte[]) get(byteString, "bytes"), "ISO-8859-1");
        return s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0));
    }

    /** The class names of the stage stack, bottom first. */
    public static String stages() throws Exception {
        Object stack = read("CodeUtil", "context.frame.view.resource");
        int count = (Integer) get(stack, "count");
        Object[] records = (Object[]) get(stack, "records");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            names.append(i == 0 ? "" : " ").append(records[i].getClass().getName());
        }
        return names.toString();
    }

    /** The top stage's runner state: 5 once it is entered. */
    public static Object top() throws Exception {
        Object stack = read("CodeUtil", "context.frame.view.resource");
        int count = (Integer) get(stack, "count");
        return count == 0 ? null : ((Object[]) get(stack, "records"))[count - 1];
    }

    /** Presses and releases a key on the game canvas, as the device does. */
    public static void key(int keyCode) throws Exception {
        Object view = read("CodeUtil", "view");
        for (String name : new String[] {"keyPressed", "keyReleased"}) {
            Method m = view.getClass().getDeclaredMethod(name, int.class);
            invoke(m, view, keyCode);
            Thread.sleep(150);
        }
    }

    /** Presses and releases the pointer at (x, y) on the game canvas. */
    public static void touch(int x, int y) throws Exception {
        Object view = read("CodeUtil", "view");
        for (String name : new String[] {"pointerPressed", "pointerReleased"}) {
            Method m = view.getClass().getDeclaredMethod(name, int.class, int.class);
            invoke(m, view, x, y);
            Thread.sleep(150);
        }
    }

    /**
     * The leftmost and rightmost x at which the canvas shows a colour (0xRRGGBB) in a rectangle,
     * or null where it shows none.
     */
    public static int[] ink(int x, int y, int w, int h, int rgb) throws Exception {
        int[] pixels = new int[w * h];
        ((javax.microedition.lcdui.Image) get(read("CodeUtil", "view"), "offscreenBuffer")).getRGB(pixels, 0, w, x, y, w, h);
        int[] found = null;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == rgb) {
                int at = x + i % w;
                found = found == null ? new int[] {at, at} : new int[] {Math.min(found[0], at), Math.max(found[1], at)};
            }
        }
        return found;
    }

    /** Gives the device's display a new size, as MicroEmulator's resize does. */
    public static void resize(int width, int height) throws Exception {
        ((org.microemu.device.impl.DeviceDisplayImpl) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    /** Calls a no-argument method of the game canvas, as the device does. */
    public static void canvas(String name) throws Exception {
        Object view = read("CodeUtil", "view");
        Method m = view.getClass().getDeclaredMethod(name);
        invoke(m, view);
    }

    /** Waits until a field of the top stage holds the expected value, or the time runs out. */
    public static boolean waitForTop(String path, Object expected, long millis) throws Exception {
        return waitUntil(expected, () -> get(top(), path), millis);
    }

    /** Waits until the value read is the expected one, or the time runs out. */
    public static boolean waitFor(String className, String path, Object expected, long millis) throws Exception {
        return waitUntil(expected, () -> read(className, path), millis);
    }

    /** Waits until the stage stack reads as expected, or the time runs out. */
    public static boolean waitFor(String stages, long millis) throws Exception {
        return waitUntil(stages, GameHarness::stages, millis);
    }

    interface Reading {
        Object value() throws Exception;
    }

    /** Polls the reading until it equals the expected value; a value not there yet reads as none. */
    static boolean waitUntil(Object expected, Reading reading, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (expected.equals(reading.value())) {
                    return true;
                }
            } catch (NoSuchFieldException | NullPointerException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        return false;
    }
}
