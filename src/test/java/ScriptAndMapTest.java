import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script runner and loader and the map unit reader, run inside MicroEmulator so that the
 * readers find their resources through the MIDlet class loader.
 */
public class ScriptAndMapTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.start();
	}

	/** A runner over the skiptest scripts, with scriptFlag cleared. */
	private static Object runner(boolean synchronous) throws Exception {
		Object handler = Emu.loader.loadClass("ScriptHandler").getConstructor(String.class, Emu.loader.loadClass("Display"))
				.newInstance("skiptest", Emu.canvas());
		Class<?> runnerClass = Emu.loader.loadClass("app.script.ScriptRunner");
		Constructor<?> make = runnerClass.getConstructor(Emu.loader.loadClass("app.script.ScriptHost"), boolean.class, int.class, int.class);
		Object runner = make.newInstance(handler, synchronous, 5, 5);
		Emu.call(runner, "loadBytecode", "/st/skiptest.sct");
		Emu.call(runner, "loadScriptTable", "/st/skiptest.str");
		Emu.call(runner, "loadScriptNames", "/st/skiptest.stn");
		Emu.call(runner, "activate");
		Emu.set(handler, "engine", runner);
		Emu.set("Display", "scriptFlag", (byte) 0);
		return runner;
	}

	private static void poll(Object runner, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Emu.call(runner, "pollCommands");
		}
	}

	private static int flag() throws Exception {
		return ((Number) Emu.get("Display", "scriptFlag")).intValue();
	}

	/**
	 * Idle (script slot 0) calls Sub (slot 1), which waits on command slot 0; Wait (slot 2) waits
	 * on command slot 1, and that command is cancelled: Wait must go on at its own skip target
	 * (scriptFlag 7), not at the one of the slot numbered like its command (5 or 6).
	 */
	@Test(timeout = 60000)
	public void cancelledCommandSkipsToItsOwnScriptsTarget() throws Exception {
		Object runner = runner(true);
		Emu.call(runner, "addScriptByName", "Idle");
		poll(runner, 2);
		Emu.call(runner, "addScriptByName", "Wait");
		poll(runner, 1);
		Emu.call(runner, "cancelCommand", 2);
		poll(runner, 6);
		assertEquals(7, flag());
	}

	/** Wait (class 2) runs in slot 0; cancelled by its name it goes on at its skip target. */
	@Test(timeout = 60000)
	public void scriptCancelledByNameSkips() throws Exception {
		Object runner = runner(true);
		Emu.call(runner, "addScriptByName", "Wait");
		poll(runner, 1);
		Emu.call(runner, "cancelScript", "Wait");
		poll(runner, 6);
		assertEquals(7, flag());
	}

	/** Sub, called by Idle into slot 1, skips to its own class's target (6), not class 0's (5). */
	@Test(timeout = 60000)
	public void calledScriptSkipsToItsOwnTarget() throws Exception {
		Object runner = runner(true);
		Emu.call(runner, "addScriptByName", "Idle");
		poll(runner, 2);
		((byte[]) Emu.get(Emu.get(runner, "host"), "flags"))[0] = 0;
		Emu.call(runner, "cancelCommand", 1);
		poll(runner, 3);
		assertEquals(6, flag());
	}

	/** Stop ends at keyword 21 when run at once; it leaves nothing in the running count. */
	@Test(timeout = 60000)
	public void immediateScriptStoppedEarlyIsCountedOut() throws Exception {
		Object runner = runner(true);
		Emu.call(runner, "addScriptImmediately", "Stop");
		assertEquals(0, ((Number) Emu.get("app.script.ScriptRunner", "runningCount")).intValue());
	}

	/** A second activate must not make the next script start the running worker again. */
	@Test(timeout = 60000)
	public void activateAgainKeepsTheWorker() throws Exception {
		Object runner = runner(false);
		Emu.call(runner, "addScriptByName", "Wait");
		Emu.call(runner, "activate");
		Emu.call(runner, "addScriptByName", "Wait");
		Emu.call(runner, "shutdown");
	}

	/** A last line without a line end is read; fewer lines than the count fail, not hang. */
	@Test(timeout = 60000)
	public void stringListEndsWithItsResource() throws Exception {
		Class<?> loader = Emu.loader.loadClass("app.script.ScriptLoader");
		assertEquals("y", ((String[]) Emu.call(loader, "readStringArray", "/st/nonl.str"))[1]);
		try {
			Emu.call(loader, "readStringArray", "/st/short.str");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}

	/** A map record's second parameter is a little-endian short: bytes 03 02 give 0x0203. */
	@Test
	public void mapRecordKeepsTheHighByteOfItsSecondParameter() throws Exception {
		Class<?> sprites = Emu.loader.loadClass("app.image.SpriteManager");
		Class<?> map = Emu.loader.loadClass("app.image.TileMap");
		Emu.call(sprites, "initSpriteTypes", 4, 0);
		Emu.call(map, "loadSpriteProperties", "sprite.pro");
		Class<?> entity = Emu.loader.loadClass("app.image.BaseEntity");
		Object[] sinks = new Object[3];
		for (int i = 0; i < 3; i++) {
			sinks[i] = entity.getConstructor(boolean.class).newInstance(true);
			Emu.call(sinks[i], "levelup", 4, (byte) i);
		}
		Emu.call(map, "loadSprites", "paramtest.spr", sinks[0], sinks[1], sinks[2]);
		assertEquals(1, ((Number) Emu.call(sinks[0], "getCount")).intValue());
		assertEquals(0x0203, ((Number) Emu.call(sinks[0], "getSubgroup", 0)).intValue());
	}
}
