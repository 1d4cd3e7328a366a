package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless on BehindSplash, sends keys through the emulator's event queue, as
 * a user's keys come, and polls the game's own state with a bound.
 */
public class Host {
	public static void start(String game) throws Exception {
		System.setProperty("game", game);
		// The tests read the game's statics directly, which needs the MIDlet loaded by the same
		// system class loader that loads the tests.
		Headless.main(new String[] {"--appclassloader", "system", BehindSplash.class.getName()});
		// start() returns only once startApp() has built the game MIDlet, within 10 s.
		waitFor("the game MIDlet", 10000, () -> BehindSplash.game != null);
	}

	/** Polls the condition for at most millis; tells whether it came. */
	public static boolean poll(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			// The condition is always called at least once, even with millis 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(2);
		}
		return true;
	}

	public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		if (!poll(millis, condition)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	public static Displayable current() {
		return Display.getDisplay(BehindSplash.game).getCurrent();
	}

	public static void waitForScreen(Class<?> type, long millis) throws Exception {
		waitFor(type.getSimpleName(), millis, () -> type.isInstance(current()));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(BehindSplash.game).getDisplayAccess();
	}

	public static void press(int keyCode) {
		display().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	/** Presses and releases a key, for screens that act on the press itself. */
	public static void tap(int keyCode, String what, Callable<Boolean> condition) throws Exception {
		press(keyCode);
		release(keyCode);
		waitFor(what, 5000, condition);
	}

	/** Holds a key, as a user does, until the game shows that it has read it. */
	public static void hold(int keyCode, String what, Callable<Boolean> condition) throws Exception {
		if (!hold(keyCode, 5000, condition)) {
			throw new AssertionError("timed out holding key " + keyCode + " for " + what);
		}
	}

	/** Holds a key for at most millis, until the condition holds; tells whether it came. */
	public static boolean hold(int keyCode, long millis, Callable<Boolean> condition) throws Exception {
		press(keyCode);
		try {
			return poll(millis, condition);
		} finally {
			// Released even when the condition throws, so no key stays held into the next step.
			release(keyCode);
		}
	}

	/** Reads a field that the class keeps private. */
	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Whether the MIDlet has called notifyDestroyed(). */
	public static boolean destroyed(Object midlet) throws Exception {
		// Reads MIDlet's private destroyed flag, so this depends on the emulator's MIDlet class
		// having that field.
		Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		field.setAccessible(true);
		return field.getBoolean(midlet);
	}
}
