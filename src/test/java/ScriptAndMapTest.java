import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script runner and loader, the text pager and the map unit reader, run inside MicroEmulator
 * so that the readers find their resources through the MIDlet class loader.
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
		Emu.call(runner, "loadStringTable", "/st/skiptest.str");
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

	private static Object pager(String text, int width, int height) throws Exception {
		Object pager = Emu.loader.loadClass("app.text.TextPager").getConstructors()[0].newInstance(null, 0, 0);
		assertTrue((Boolean) Emu.call(pager, "setText", text, width, height, false, 0, 0xffffff));
		return pager;
	}

	private static int lineHeight() throws Exception {
		return (Integer) Emu.call(pager("x", 10, 100), "getLineHeight");
	}

	/** The pixels of a black w x h image after method(g, args) has drawn on it. */
	private static int[] paint(int w, int h, Object target, String method, Object... args) throws Exception {
		Object image = Emu.call(Emu.loader.loadClass("javax.microedition.lcdui.Image"), "createImage", w, h);
		Object g = Emu.call(image, "getGraphics");
		Emu.call(g, "setColor", 0);
		Emu.call(g, "fillRect", 0, 0, w, h);
		Object[] all = new Object[args.length + 1];
		all[0] = g;
		System.arraycopy(args, 0, all, 1, args.length);
		Emu.call(target, method, all);
		int[] rgb = new int[w * h];
		Emu.call(image, "getRGB", rgb, 0, w, 0, 0, w, h);
		return rgb;
	}

	private static int lit(int[] rgb, int row, int w) {
		int n = 0;
		for (int x = 0; x < w; x++) {
			n += (rgb[row * w + x] & 0xffffff) != 0 ? 1 : 0;
		}
		return n;
	}

	/** The up arrow has its tip on the top row, the down arrow on the bottom row. */
	@Test
	public void arrowsPointTheWayTheyAreNamed() throws Exception {
		Class<?> pager = Emu.loader.loadClass("app.text.TextPager");
		int[] up = paint(7, 4, pager, "drawArrowUp", 0, 0, 0xffffff, 0xffffff, 3);
		int[] down = paint(7, 4, pager, "drawArrowDown", 0, 0, 0xffffff, 0xffffff, 3);
		assertEquals(1, lit(up, 0, 7));
		assertEquals(7, lit(up, 3, 7));
		assertEquals(7, lit(down, 0, 7));
		assertEquals(1, lit(down, 3, 7));
	}

	/** A newline after a closing outline tag, the cycling colour tag and a last '#'. */
	@Test
	public void textTags() throws Exception {
		assertEquals(2, ((Number) Emu.call(pager("#s12a#s\nb", 200, 100), "getTotalLines")).intValue());
		int[] plain = paint(40, 20, pager("x", 40, 20), "drawText", 0, 0);
		assertFalse(Arrays.equals(plain, paint(40, 20, pager("#bx", 40, 20), "drawText", 0, 0)));
		int[] hash = paint(40, 20, pager("a #", 40, 20), "drawPage", 0, 0, 0, 0, false);
		assertTrue(lit(hash, 0, hash.length) > 0);
	}

	/** Page 2 starts at the word that wrapped onto it, also with one line per page. */
	@Test
	public void laterPagesStartAtTheirFirstWord() throws Exception {
		int h = lineHeight();
		Object font = Emu.get("app.text.TextPager", "font");
		int w = 2 * (Integer) Emu.call(font, "stringWidth", "xx") + 1;
		Object pager = pager("a\nxx xx xx", w, 2 * h);
		Emu.call(pager, "nextPage");
		assertArrayEquals(paint(w, 2 * h, pager("xx xx", w, 2 * h), "drawText", 0, 0), paint(w, 2 * h, pager, "drawText", 0, 0));
		pager = pager("a\nb", 40, h);
		Emu.call(pager, "nextPage");
		assertArrayEquals(paint(40, h, pager("b", 40, h), "drawText", 0, 0), paint(40, h, pager, "drawText", 0, 0));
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
			Emu.call(sinks[i], "initLayer", 4, (byte) i);
		}
		Emu.call(map, "loadSprites", "paramtest.spr", sinks[0], sinks[1], sinks[2]);
		assertEquals(1, ((Number) Emu.call(sinks[0], "getCount")).intValue());
		assertEquals(0x0203, ((Number) Emu.call(sinks[0], "getSubgroup", 0)).intValue());
	}

	/** A sorted insert into a full layer is dropped and leaves the count; a key in the top remainder of 320 / 3 goes to the last layer. */
	@Test
	public void layerDropsAnInsertIntoAFullLayerAndTakesTheTopRemainder() throws Exception {
		Object layer = Emu.loader.loadClass("app.image.Layer").getConstructor(int.class, int.class, int.class, int.class)
				.newInstance(3, 2, 0, 320);
		Emu.call(layer, "clearCounts");
		for (int y : new int[] { 20, 10, 5, 318 }) {
			Emu.call(layer, "insertItem", true, (byte) 0, (short) 0, (short) 0, (short) (Play.viewY() + y), (short) 0, (byte) 0, false);
		}
		assertEquals(1, ((Number) Emu.call(layer, "getCount", 0)).intValue());
		assertEquals(0, ((Number) Emu.call(layer, "getCount", 2)).intValue());
	}

	/** setTile in direct mode (the game's) and clearing a cell in buffered mode. */
	@Test
	public void setTileWorksInBothModes() throws Exception {
		Class<?> map = Emu.loader.loadClass("app.image.TileMap");
		Constructor<?> make = map.getConstructor(int.class, int.class, int.class, boolean.class);
		int w = Emu.WIDTH, h = Emu.HEIGHT;
		make.newInstance(w, h, 16, true);
		Emu.call(map, "loadMap", "t01.map");
		Emu.call(map, "setTile", 0, 3, 3, (byte) 2);
		assertEquals(2, ((Number) Emu.call(map, "getTileAt", 0, 48, 48)).intValue());
		make.newInstance(w, h, 16, false);
		Emu.call(map, "setViewPosition", 0, 0);
		Emu.call(map, "setTile", 0, 3, 3, (byte) 0);
		assertEquals(0, ((Number) Emu.call(map, "getTileAt", 0, 48, 48)).intValue());
		make.newInstance(w, h, 16, true);
	}

	/** A name lookup passes an empty slot; a fresh afterimage queue draws nothing (no red). */
	@Test
	public void spriteNameLookupAndFreshQueue() throws Exception {
		Class<?> sprites = Emu.loader.loadClass("app.image.SpriteManager");
		Class<?> map = Emu.loader.loadClass("app.image.TileMap");
		Emu.call(sprites, "initSpriteTypes", 4, 0);
		Emu.call(sprites, "loadCharacterData", (short) 201, "hero", 1);
		assertEquals(1, ((Number) Emu.call(sprites, "findTypeByName", "hero")).intValue());
		Emu.call(sprites, "loadCharacterData", (short) 201, "hero", 0);
		int red = 0xffff0000;
		Emu.call(sprites, "initQueue", 1024, new int[2], new int[] { red, red }, new int[] { 1 }, new int[] { 3 });
		Object image = Emu.call(Emu.loader.loadClass("javax.microedition.lcdui.Image"), "createImage", 240, 320);
		map.getConstructor(int.class, int.class, int.class, boolean.class).newInstance(240, 320, 16, true);
		Emu.call(map, "setViewPosition", -100, -100);
		Emu.call(sprites, "drawQueue", Emu.call(image, "getGraphics"));
		Emu.call(map, "setViewPosition", 0, 0);
		int[] px = new int[240 * 320];
		Emu.call(image, "getRGB", px, 0, 240, 0, 0, 240, 320);
		for (int p : px) {
			assertTrue(p != red);
		}
	}
}
