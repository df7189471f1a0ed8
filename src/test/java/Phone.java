import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless phone and drives it as the phone does: key events
 * go through the emulator's display, and the game's own thread paints the frames.
 */
class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    SealOfDark midlet;
    GameScreen screen;

    static Phone start() {
        SealOfDark.instance = null;
        Headless.main(new String[] {"--appclassloader", "system", "SealOfDark"});
        Phone phone = new Phone();
        waitFor("the MIDlet shows its screen", () -> SealOfDark.instance != null
                && Display.getDisplay(SealOfDark.instance).getCurrent() instanceof GameScreen);
        phone.midlet = SealOfDark.instance;
        phone.screen = (GameScreen) Display.getDisplay(phone.midlet).getCurrent();
        return phone;
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Phone atMenu() {
        Phone phone = start();
        phone.waitState(3);
        return phone;
    }

    /** Ends the game's repaint thread, so a finished test leaves nothing running. */
    void stop() {
        set(screen, "animThread", null);
    }

    /** Starts a new game, skips the story and waits for the village. */
    static Phone inVillage() {
        Phone phone = atMenu();
        phone.key(FIRE);
        phone.waitState(11);
        phone.press(FIRE);
        phone.waitState(5);
        phone.settle();
        return phone;
    }

    VillageCanvas world() {
        return (VillageCanvas) get(screen, "world");
    }

    void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        settle();
    }

    /** Holds the key until the condition holds, then lets it go. */
    void walk(int keyCode, BooleanSupplier until) {
        hold(keyCode);
        waitFor("the hero to get there", until);
        release(keyCode);
    }

    void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses the key and waits until the game has handled it. */
    void key(int keyCode) {
        press(keyCode);
        settle();
    }

    /** Waits until every queued event has run and one more frame has been painted. */
    void settle() {
        AtomicBoolean handled = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> handled.set(true));
        waitFor("the queued events", handled::get);
        final int painted = frame();
        waitFor("a frame", () -> frame() != painted);
    }

    int frame() {
        return ((Integer) get(screen, "frame")).intValue();
    }

    int state() {
        return ((Byte) get(screen, "state")).intValue();
    }

    void waitState(int state) {
        waitFor("state " + state, () -> state() == state);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the change on the thread that handles keys and paints, between two frames. */
    void onGameThread(Runnable change) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> {
            change.run();
            done.set(true);
        });
        waitFor("the change", done::get);
    }

    /** Calls a method of the game by name, as a test's way to set a scene. */
    static Object call(Object target, String name, Object... args) {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }
}
