/*
 * Test base that runs the built game jar in MicroEmulator's Headless front end on a daemon thread
 * and reaches the game only by reflection through the MIDlet's class loader. launch fills loader
 * and canvas, and every other helper depends on them, so a suite must start before any read. Key
 * helpers call the canvas's keyPressed and keyReleased directly, then wait on GameCanvas statics
 * (inputLockTicks, lastPaintTime) so the game has acted before the test reads its state. waitFor
 * polls every 20 ms and fails with the current screen, menu and stack depth. Reflection errors are
 * wrapped in RuntimeException.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet suite in MicroEmulator, in this JVM and without a window, and lets a test
 * press keys on the game's canvas and read the game's statics. The emulator loads the game through
 * its own class loader, so the game's classes are reached by reflection.
 */
public abstract class Phone
{
	/**
	 * Negative numbers are the codes these tests send for the direction, fire and soft keys; STAR
	 * and POUND are sent as their characters.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int STAR = '*', POUND = '#';
	/**
	 * Both are replaced on every launch, so after a relaunch all reads and keys go to the new
	 * game.
	 */
	static ClassLoader loader;
	static Object canvas;

	/** Starts the suite once per JVM; the build runs each test class in a JVM of its own. */
	static void start() throws Exception
	{
		if(canvas == null)
			launch("memory");
	}

	/** Starts the suite with the given record store kind, "memory" or "file". */
	static void launch(String rms) throws Exception
	{
		String jar = System.getProperty("game.jar", "target/game.jar");
		// The emulator runs on a daemon thread so that the test thread can keep polling and the
		// emulator does not keep the JVM alive after the tests.
		Thread thread = new Thread(() -> Headless.main(new String[] {"--rms", rms, "--resizableDevice", "352", "416", jar}));
		thread.setDaemon(true);
		thread.start();
		// This waits for cMIDlet by name, because another MIDlet, or none, may be current before
		// it and after a quit.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet"), 20000);
		// Classes loaded by any other loader would have separate statics, so all reflection goes
		// through this one.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// cMIDlet.canvas is only set in startApp, which can run after the MIDlet object already
		// exists.
		waitFor(() -> read("cMIDlet", "canvas") != null, 10000);
		canvas = read("cMIDlet", "canvas");
	}

	/** Starts the suite and answers the sound question with no, then leaves the title with a key. */
	static void startToMainMenu() throws Exception
	{
		start();
		toMainMenu();
	}

	/** The main menu, after starting the suite the first time. */
	static void atMainMenu() throws Exception
	{
		// Only the first call launches and answers the sound question. Later calls just wait for
		// the main menu, so a test left on another screen makes this time out.
		if(canvas == null)
			startToMainMenu();
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 10000);
	}

	static void toMainMenu()
	{
		// The sound question is menu 7 on screen 6. Row 2 answers no, and screen 5 is the title
		// that any key leaves. The 60 s limit covers loading.
		waitFor(() -> screen() == 6 && num("currentMenu") == 7, 60000);
		select(2);
		waitFor(() -> screen() == 5, 5000);
		press(FIRE);
		waitFor(() -> screen() == 6 && num("currentMenu") == 0, 5000);
	}

	static Object read(String className, String field)
	{
		try
		{
			Field f = loader.loadClass(className).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void write(String className, String field, Object value)
	{
		try
		{
			Field f = loader.loadClass(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A GameCanvas static, or a field of an object one of them holds ("playerActor.health"). */
	static Object game(String path)
	{
		// A dotted path walks through fields: "playerActor.health" reads GameCanvas.playerActor,
		// then that object's health. A null along the way throws inside the try and is wrapped.
		String[] names = path.split("\\.");
		Object value = read("GameCanvas", names[0]);
		try
		{
			for(int i = 1; i < names.length; i++)
			{
				// getDeclaredField searches only the object's own class, not its superclasses.
				Field f = value.getClass().getDeclaredField(names[i]);
				f.setAccessible(true);
				value = f.get(value);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		return value;
	}

	static int field(Object object, String name)
	{
		try
		{
			Field f = object.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(object);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int[] ints(Object object, String name)
	{
		try
		{
			Field f = object.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (int[]) f.get(object);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object object, String name, int value)
	{
		try
		{
			Field f = object.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(object, value);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Calls a method of an object of the game that takes no arguments. */
	static void invoke(Object object, String name)
	{
		try
		{
			// Unlike call, getMethod finds only public methods, including inherited ones.
			Method m = object.getClass().getMethod(name);
			m.invoke(object);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static int num(String path)
	{
		return ((Number) game(path)).intValue();
	}

	static boolean flag(String path)
	{
		return (Boolean) game(path);
	}

	static int screen()
	{
		return num("screenState");
	}

	static String text(int bank, int index)
	{
		return (String) call("GameCanvas", "getText", new Class[] {int.class, int.class}, bank, index);
	}

	/** Calls a static method of the game, private ones included. */
	static Object call(String className, String name, Class<?>[] types, Object... args)
	{
		try
		{
			// getDeclaredMethod needs the exact parameter types, so primitive parameters must be
			// passed as int.class or boolean.class. The null target makes this work for static
			// methods only.
			Method m = loader.loadClass(className).getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(null, args);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Waits until the game takes keys again, then holds the key for a few frames. */
	static void press(int key)
	{
		hold(key, 250);
	}

	static void hold(int key, long millis)
	{
		// The game takes keys only when inputLockTicks is 0, so a key sent earlier could be lost.
		waitFor(() -> num("inputLockTicks") == 0, 5000);
		key("keyPressed", key);
		sleep(millis);
		key("keyReleased", key);
		// The release time is the reference: the test goes on only after a whole frame that began
		// after the release.
		frameAfter(System.currentTimeMillis());
	}

	/**
	 * Waits, up to 2 s, until a frame begun after the given time has ended, so that on a busy
	 * machine the game has acted on a key before the test reads its state.
	 */
	static void frameAfter(long time)
	{
		// begun keeps the first paint time newer than time, and only a later paint proves that
		// frame has ended. For example, with time 1000 and paints at 1010 then 1040, begun becomes
		// 1010 and the method returns at 1040. After 2 s it returns without failing.
		long end = System.currentTimeMillis() + 2000;
		long begun = 0;
		while(System.currentTimeMillis() < end)
		{
			long paint = ((Number) read("GameCanvas", "lastPaintTime")).longValue();
			if(begun == 0 && paint > time)
				begun = paint;
			else if(begun != 0 && paint > begun)
				return;
			sleep(5);
		}
	}

	static void key(String method, int key)
	{
		try
		{
			// keyPressed and keyReleased are public Canvas methods, so getMethod finds them
			// through the canvas's class hierarchy.
			Method m = canvas.getClass().getMethod(method, int.class);
			m.invoke(canvas, key);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Sets the cheat as given from the main menu (`*` `#` `1` `3`), waiting out its message. */
	static void cheat(boolean on)
	{
		// The same key sequence toggles the cheat, so it is sent only when the flag differs from
		// the wanted value.
		if(flag("cheatUnlocked") == on)
			return;
		cheatKeys();
		// Toggling shows a message screen first. Waiting for screen 6 keeps the next key from
		// landing on that message.
		waitFor(() -> screen() == 6, 10000);
	}

	static void cheatKeys()
	{
		for(int key : new int[] {STAR, POUND, '1', '3'})
			press(key);
	}

	/** In play: the right soft key opens the pause menu. */
	static void pause()
	{
		press(SOFT_RIGHT);
		waitFor(() -> screen() == 17, 2000);
	}

	/** Puts the player's feet at x, y in whole map units. */
	static void place(int x, int y)
	{
		// Positions are fixed point with 256 per map unit: place(10, 20) stores x 2560 and y 5120.
		Object player = game("playerActor");
		set(player, "x", x * 256);
		set(player, "y", y * 256);
		// The pause gives the game frames to react to the new position before the test reads
		// state.
		sleep(300);
	}

	/** Puts the player's feet on an actor. */
	static void touch(Object actor)
	{
		// Integer division drops the fraction, so the feet land on the actor's whole map unit.
		place(field(actor, "x") / 256, field(actor, "y") / 256);
	}

	/** An opening scene runs at once on some levels; the right soft key skips it. */
	static void skipScene()
	{
		// The scene may begin a moment after play starts, so the check waits before reading
		// inGameScene.
		sleep(300);
		if(flag("inGameScene"))
			press(SOFT_RIGHT);
		waitFor(() -> !flag("inGameScene"), 10000);
	}

	/** Moves the menu cursor down to the given row and fires. */
	static void select(int row)
	{
		moveTo(row);
		press(FIRE);
	}

	static void moveTo(int row)
	{
		waitFor(() -> num("inputLockTicks") == 0, 5000);
		// Only DOWN is pressed and menus wrap, so at most 12 presses reach any reachable row. A
		// disabled row is never reached, and this gives up without failing.
		for(int tries = 0; num("menuSelection") != row && tries < 12; tries++)
			press(DOWN);
	}

	static void waitFor(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while(true)
		{
			try
			{
				// Exceptions from the condition, for example when reflection fails while the game
				// is still loading, are retried until the deadline and then rethrown.
				if(condition.getAsBoolean())
					return;
			}
			catch(RuntimeException e)
			{
				if(System.currentTimeMillis() > end)
					throw e;
			}
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + millis + " ms, screenState " + screen() + ", menu " + num("currentMenu") + ", depth " + num("stackDepth"));
			sleep(20);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
