import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: starts HiLo in MicroEmulator's headless mode as the phone does, with the record
 * store in memory, and drives its screens with the key codes and touches a phone sends.
 */
final class Phone {
    /**
     * Key codes sent by the emulator's default device: negative numbers for the arrows, fire and
     * the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final HiLo midlet;
    final Display display;

    private Phone(HiLo midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
    }

    /**
     * Kept across starts so that the next start can destroy this MIDlet first.
     */
    private static HiLo running;

    /**
     * A new phone process: the static state of the last run is gone, the record store is kept. The
     * last MIDlet is destroyed first, so that it saves into its own store.
     */
    static Phone start(MemoryRecordStoreManager store, String jad) throws Exception {
        if (running != null) {
            running.destroyApp(true);
            // Both are cleared so the new MIDlet becomes the current one rather than joining the
            // destroyed one's context.
            MIDletBridge.setThreadMIDletContext(null);
            MIDletBridge.setCurrentMIDlet(null);
        }
        // With --usesystemclassloader the new MIDlet shares these statics, so they are reset as a
        // fresh process would have them.
        VservManager.startMainApp = false;
        HiLo.isStartInstanceRunning = false;
        GameCanvas.inputEnabled = true;
        Headless headless = new Headless();
        // The emulator is a private field of Headless, so it is read by reflection.
        Common emulator = (Common) get(headless, "emulator");
        // The screen is 240x320 and properties come from the jad file; the system class loader
        // lets the test read the same static fields the MIDlet sets.
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--usesystemclassloader", "--resizableDevice", "240", "320",
                "--propertiesjad", jad, "HiLo"})), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Set after initParams so the given store, which outlives this start, is the one the
        // MIDlet uses.
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        running = (HiLo) MIDletBridge.getCurrentMIDlet();
        return new Phone(running);
    }

    /** Starts and waits for the main menu, skipping the splash with a key. */
    static Phone atMenu(MemoryRecordStoreManager store) throws Exception {
        Phone phone = start(store, "HiLo.jad");
        phone.waitFor(SplashScreen.class);
        phone.press(FIRE);
        phone.waitFor(MenuScreen.class);
        return phone;
    }

    Displayable current() {
        return display.getCurrent();
    }

    GameCanvas screen() {
        return (GameCanvas) display.getCurrent();
    }

    void waitFor(Class screen) throws Exception {
        // This waits at most 500 × 20 ms, which is 10 s.
        for (int i = 0; i < 500 && !screen.isInstance(current()); i++) {
            Thread.sleep(20);
        }
        if (!screen.isInstance(current())) {
            throw new AssertionError("expected " + screen.getName() + " but showing " + current());
        }
        // The extra 50 ms lets the new screen settle before input reaches it.
        Thread.sleep(50);
    }

    /** The named field of the current screen. */
    Object field(String name) throws Exception {
        return get(screen(), name);
    }

    /** Waits until the named field of the current screen holds the value. */
    void waitForField(String name, Object value) throws Exception {
        // This waits at most 1000 × 20 ms, which is 20 s. The comparison uses equals, so a boxed 5
        // matches an int field holding 5.
        for (int i = 0; i < 1000 && !value.equals(field(name)); i++) {
            Thread.sleep(20);
        }
        if (!value.equals(field(name))) {
            throw new AssertionError(name + " expected " + value + " but was " + field(name));
        }
    }

    void press(int keyCode) throws Exception {
        GameCanvas screen = screen();
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
        // The 30 ms pause gives work started by the key time to run before the caller checks.
        Thread.sleep(30);
    }

    /** A touch at x, y on the screen, pressed and released. */
    void tap(int x, int y) throws Exception {
        GameCanvas screen = screen();
        screen.pointerPressed(x, y);
        screen.pointerReleased(x, y);
        Thread.sleep(30);
    }

    /** Renders the current screen into a 240x320 picture, as a paint would. */
    Image render() {
        // The 240x320 size matches the device size that start gives the emulator.
        Image image = Image.createImage(240, 320);
        screen().render(image.getGraphics(), 240, 320);
        return image;
    }

    /** Has the phone answer the MIDlet's calls of one emulator method, such as platformRequest, with the answer's result. */
    static void intercept(final String name, final Answer answer) {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only the first argument reaches the answer, and every other method goes
                        // to the real emulator. The proxy stays in place for later phones too.
                        return method.getName().equals(name) ? answer.call(args[0]) : method.invoke(real, args);
                    }
                }));
    }

    interface Answer {
        Object call(Object argument);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class type, String name) throws Exception {
        // Superclasses are searched so that fields declared in GameCanvas are found from a
        // subclass instance.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
