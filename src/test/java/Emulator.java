import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real GameMIDlet in MicroEmulator's headless mode and drives it as a player would: keys
 * and touches on the canvas. The MIDlet's classes live in the emulator's class loader, so their
 * members are reached by reflection.
 */
final class Emulator {
	/**
	 * Negative codes, as MIDP devices report the arrow and fire keys, unlike the positive digit
	 * codes.
	 */
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;

	final MIDlet midlet;
	final Object canvas;

	private Emulator(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = get(midlet, "gameScreen");
	}

	/** Starts the game with a fresh class loader; with fileStore the RMS outlives the boot. */
	static Emulator boot(boolean fileStore) throws Exception {
		// A MIDlet left from an earlier boot must not be taken for the new one, so it is noted
		// before starting.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// The touch points of ok, back and the shop assume this 240 by 320 screen.
		Headless.main(fileStore ? new String[] { "--rms", "file", "--resizableDevice", "240", "320", "GameMIDlet" }
				: new String[] { "--resizableDevice", "240", "320", "GameMIDlet" });
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet now = MIDletBridge.getCurrentMIDlet();
			if (now != null && now != before && now.getClass().getName().equals("GameMIDlet")) {
				return new Emulator(now);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("GameMIDlet did not start");
	}

	/** Boots and waits for the main menu behind the splash. */
	static Emulator atMainMenu() throws Exception {
		Emulator game = boot(false);
		game.waitForMainMenu();
		return game;
	}

	void waitForMainMenu() throws Exception {
		// The window must exist as well, or keys sent right after this wait could reach a menu
		// that is not built yet.
		waitUntil("the main menu", () -> scene() == 4 && menuState() == 0 && get(get(canvas, "mainMenu"), "menuWindow") != null);
	}

	void stop() throws Exception {
		set(canvas, "running", false);
		// Only asks the loop to stop and gives it 250 ms; nothing waits for the thread to end.
		Thread.sleep(250);
	}

	int scene() throws Exception {
		return (Integer) get(canvas, "scene");
	}

	/** The main menu screen's state, or -1 before the screen exists. */
	int menuState() throws Exception {
		Object menu = get(canvas, "mainMenu");
		return menu == null ? -1 : (Integer) get(menu, "stateIndex");
	}

	Class<?> type(String name) throws Exception {
		// Through the MIDlet's loader, since a class of the same name from the test's loader is
		// another class with its own statics.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	Object stat(String type, String name) throws Exception {
		return field(type(type), name).get(null);
	}

	void setStat(String type, String name, Object value) throws Exception {
		field(type(type), name).set(null, value);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls the method of that name and argument count, whatever its access. */
	static Object call(Object target, String name, Object... args) throws Exception {
		// Superclasses are searched because getDeclaredMethods lists only a class's own. The first
		// match by name and count wins, so overloads with equal counts are not told apart.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// The field nearest the runtime class wins, so a subclass field hides one of the same name
		// above it.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	int frame() throws Exception {
		return (Integer) stat("GameCanvas", "frame");
	}

	void frames(int n) throws Exception {
		int start = frame();
		// The wait gives up silently, after 5 s plus 400 ms a frame, 5.8 s for n = 2; callers then
		// go on with fewer frames.
		long end = System.currentTimeMillis() + 5000 + n * 400L;
		// floorMod keeps the count right if the counter starts over from 0 past 10000: start 9999
		// and frame 1 give floorMod(-9998, 10001) = 3.
		while (Math.floorMod(frame() - start, 10001) < n && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	/** Presses and releases a key, each seen by the game loop. */
	void key(int code) throws Exception {
		call(canvas, "keyPressed", code);
		// Two frame ticks mean at least one whole frame with the key down, wherever in a frame the
		// press lands.
		frames(2);
		call(canvas, "keyReleased", code);
		frames(1);
	}

	/** Holds a key down for some frames, then lets it go. */
	void hold(int code, int frames) throws Exception {
		call(canvas, "keyPressed", code);
		frames(frames);
		call(canvas, "keyReleased", code);
		frames(1);
	}

	/** From the main menu: a new game, the first stage confirmed, its opening dialog skipped. */
	Object startStage() throws Exception {
		key(FIRE);
		key(FIRE);
		waitUntil("the stage's dialog", () -> scene() == 2 && (Boolean) stat("GameCanvas", "dataReady"));
		back();
		return get(canvas, "battleScene");
	}

	void touch(int x, int y) throws Exception {
		call(canvas, "pointerPressed", x, y);
		frames(2);
		call(canvas, "pointerReleased", x, y);
		frames(1);
	}

	/** The left soft key, OK. */
	void ok() throws Exception {
		// Bottom left of the 240 by 320 screen.
		touch(10, 310);
	}

	/** The right soft key, back. */
	void back() throws Exception {
		// Bottom right of the 240 by 320 screen.
		touch(230, 310);
	}

	void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		waitUntil(what, condition, 20);
	}

	/** For what the enemies' random choices decide, and so may take a while. */
	void waitUntil(String what, Callable<Boolean> condition, int seconds) throws Exception {
		// The deadline is checked only after a false answer; an exception from the condition ends
		// the wait at once.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
