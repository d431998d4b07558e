import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script runner and the map unit reader, run inside MicroEmulator so that the readers find
 * their resources through the MIDlet class loader.
 */
public class ScriptAndMapTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.start();
	}

	/**
	 * Idle (script slot 0) calls Sub (slot 1), which waits on command slot 0; Wait (slot 2) waits
	 * on command slot 1, and that command is cancelled: Wait must go on at its own skip target
	 * (scriptFlag 7), not at the one of the slot numbered like its command (5 or 6).
	 */
	@Test(timeout = 60000)
	public void cancelledCommandSkipsToItsOwnScriptsTarget() throws Exception {
		Class<?> handlerClass = Emu.loader.loadClass("ScriptHandler");
		Object handler = handlerClass.getConstructor(String.class, Emu.loader.loadClass("Display"))
				.newInstance("skiptest", Emu.canvas());
		Class<?> runnerClass = Emu.loader.loadClass("app.script.ScriptRunner");
		Constructor<?> make = runnerClass.getConstructor(Emu.loader.loadClass("app.script.ScriptHost"), boolean.class, int.class, int.class);
		Object runner = make.newInstance(handler, true, 5, 5);
		Emu.call(runner, "loadBytecode", "/st/skiptest.sct");
		Emu.call(runner, "loadScriptTable", "/st/skiptest.str");
		Emu.call(runner, "loadScriptNames", "/st/skiptest.stn");
		Emu.call(runner, "activate");
		Emu.set(handler, "engine", runner);
		Emu.set("Display", "scriptFlag", (byte) 0);

		Emu.call(runner, "addScriptByName", "Idle");
		Emu.call(runner, "pollCommands");
		Emu.call(runner, "pollCommands");
		Emu.call(runner, "addScriptByName", "Wait");
		Emu.call(runner, "pollCommands");
		Emu.call(runner, "cancelCommand", 2);
		for (int i = 0; i < 6; i++) {
			Emu.call(runner, "pollCommands");
		}
		assertEquals(7, ((Number) Emu.get("Display", "scriptFlag")).intValue());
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
