import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real CMidlet in MicroEmulator's Headless host inside the test JVM (one MIDlet per
 * JVM), presses keys through its DisplayAccess, takes screenshots and reads the game's fields by
 * reflection through the MIDlet class loader.
 */
final class Emu {
	static final int WIDTH = 240;
	static final int HEIGHT = 320;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final List<String> urls = new ArrayList<String>();
	static volatile boolean destroyed;
	static ClassLoader loader;

	private Emu() {
	}

	/** Starts CMidlet once and waits until its canvas is on the display. */
	static synchronized void start() throws Exception {
		if (loader != null) {
			return;
		}
		final String[] args = { "--rms", "memory", "--resizableDevice", "" + WIDTH, "" + HEIGHT, "--appclasspath",
				new File("target/classes").getAbsolutePath(), "--appclasspath",
				new File("target/test-classes").getAbsolutePath(), "CMidlet" };
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(args);
			}
		});
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			MIDletAccess ma = MIDletBridge.getMIDletAccess();
			if (ma != null && ma.getDisplayAccess() != null && ma.getDisplayAccess().getCurrent() != null
					&& ma.getDisplayAccess().getCurrent().getClass().getName().equals("Display")) {
				loader = ma.midlet.getClass().getClassLoader();
				watchHost();
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("CMidlet did not start");
	}

	/** Records platformRequest and notifyDestroyed while handing every call on to the host. */
	private static void watchHost() {
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emu.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
						if (m.getName().equals("platformRequest")) {
							urls.add((String) a[0]);
							return Boolean.FALSE;
						}
						if (m.getName().equals("notifyDestroyed")) {
							destroyed = true;
						}
						return m.invoke(real, a);
					}
				}));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void press(int code) {
		display().keyPressed(code);
		sleep(150);
	}

	static void release(int code) {
		display().keyReleased(code);
		sleep(150);
	}

	/** A press and release, as a player taps a key. */
	static void key(int code) {
		press(code);
		release(code);
	}

	/** Holds a key for about the given time. */
	static void hold(int code, int ms) {
		display().keyPressed(code);
		sleep(ms);
		release(code);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to ms for a condition on the game's state. */
	static boolean until(Check check, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (check.ok()) {
				return true;
			}
			sleep(50);
		}
		return check.ok();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static Object canvas() throws Exception {
		return display().getCurrent();
	}

	/** A static field of a game class. */
	static Object get(String className, String field) throws Exception {
		Field f = loader.loadClass(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String className, String field, Object value) throws Exception {
		Field f = loader.loadClass(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** An instance field, looked up through the superclasses. */
	static Object get(Object target, String field) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(field);
	}

	static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Calls a method of a game object or class (target may be a Class for statics). */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					// Through a method handle: Method.invoke, after some calls, generates an accessor
					// class that the MIDlet class loader cannot link.
					m.setAccessible(true);
					java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
					if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
						h = h.bindTo(target);
					}
					try {
						return h.invokeWithArguments(args);
					} catch (Throwable e) {
						throw new java.lang.reflect.InvocationTargetException(e);
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int state() throws Exception {
		return ((Number) get("Display", "gameState")).intValue();
	}

	static int titleState() throws Exception {
		return ((Number) get("TitleScreen", "state")).intValue();
	}

	/** Paints the current screen into an image; it is also written under target/shots. */
	static BufferedImage shot(String name) throws Exception {
		J2SEMutableImage image = new J2SEMutableImage(WIDTH, HEIGHT);
		display().paint(image.getGraphics());
		BufferedImage picture = (BufferedImage) image.getImage();
		File dir = new File("target/shots");
		dir.mkdirs();
		ImageIO.write(picture, "png", new File(dir, name + ".png"));
		return picture;
	}

	/** How many different colours a screenshot holds: blank screens have one. */
	static int colours(BufferedImage picture) {
		java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
		for (int y = 0; y < picture.getHeight(); y += 2) {
			for (int x = 0; x < picture.getWidth(); x += 2) {
				seen.add(picture.getRGB(x, y));
			}
		}
		return seen.size();
	}
}
