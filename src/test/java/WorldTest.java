import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game and the world on foot, in one session: walking, doors, the exit and a chest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	/** P1: a new game from an empty slot shows map 0 with both heroes and the HUD. */
	@Test
	public void t1NewGameShowsTheMapHeroesAndHud() throws Exception {
		Play.newGame();
		assertEquals(1, Emu.state());
		assertEquals("t01.map", Emu.get(Emu.canvas(), "mapName"));
		assertFalse((Boolean) Emu.call(Play.hero(), "isRemoved", 0));
		assertFalse((Boolean) Emu.call(Play.hero(), "isRemoved", 1));
		BufferedImage shot = Emu.shot("p1-new-game");
		assertTrue(Emu.colours(shot) > 3);
		// The HUD's full HP (red) and MP (blue) bars at the top left.
		assertEquals(0xff0000, shot.getRGB(20, 6) & 0xffffff);
		assertEquals(0x0000ff, shot.getRGB(20, 13) & 0xffffff);
	}

	/** P2: each arrow moves the leader its way and the camera follows; a wall stops it; 0 swaps the leader. */
	@Test
	public void t2WalkFourWaysWallBlocksZeroSwapsLeader() throws Exception {
		int[] keys = { Emu.RIGHT, Emu.DOWN, Emu.LEFT, Emu.UP };
		int[][] ways = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
		for (int k = 0; k < keys.length; k++) {
			int x = Play.x(), y = Play.y(), vx = Play.viewX(), vy = Play.viewY();
			Emu.hold(keys[k], 700);
			assertEquals("x after " + keys[k], ways[k][0], Integer.signum(Play.x() - x));
			assertEquals("y after " + keys[k], ways[k][1], Integer.signum(Play.y() - y));
			assertEquals("view x after " + keys[k], ways[k][0], Integer.signum(Play.viewX() - vx));
			assertEquals("view y after " + keys[k], ways[k][1], Integer.signum(Play.viewY() - vy));
		}
		// The wall at tile columns 14-15, rows 8-10 lies to the right of the start.
		int x = Play.x();
		Emu.hold(Emu.RIGHT, 2500);
		int stopped = Play.x();
		assertTrue(stopped > x && stopped < 14 * 16);
		Emu.hold(Emu.RIGHT, 600);
		assertEquals(stopped, Play.x());
		Emu.shot("p2-wall");

		Emu.key(48);
		assertEquals(1, Play.leader());
		Emu.sleep(500);
		Emu.key(48);
		assertEquals(0, Play.leader());
	}

	/** P6: walking onto chest 0 (tile 10,6) puts its sword in the bag once, not again. */
	@Test
	public void t3ChestGivesItsSwordOnce() throws Exception {
		assertEquals(0, Play.amount(1));
		assertTrue(Play.walkToColumn(10));
		assertTrue("sword", Play.walkUntil(Emu.UP, new Emu.Check() {
			public boolean ok() throws Exception {
				return Play.amount(1) > 0;
			}
		}, 4000));
		Emu.shot("p6-chest");
		int y = Play.y();
		Emu.hold(Emu.DOWN, 1000);
		Play.walkUntil(Emu.UP, new Emu.Check() {
			public boolean ok() throws Exception {
				return Play.y() <= y;
			}
		}, 3000);
		Emu.sleep(300);
		assertEquals(1, Play.amount(1));
	}

	/**
	 * P3: map 0's door (3,8) leads to map 1; map 1's exit (16,10) to map 0's arrival point 2
	 * (8,12); map 0's door again to map 1, and map 1's door (3,10), stepped off and on, back.
	 */
	@Test
	public void t4DoorsAndExitChangeMaps() throws Exception {
		Play.place(5, 8);
		assertTrue("to map 1", Play.walkToMap(Emu.LEFT, 1, 3000));
		assertEquals("t02.map", Emu.get(Emu.canvas(), "mapName"));
		assertEquals(3, Play.x() / 16);
		assertEquals(10, Play.y() / 16);
		Emu.shot("p3-map1");
		Play.place(14, 10);
		assertTrue("exit to map 0", Play.walkToMap(Emu.RIGHT, 0, 3000));
		assertEquals("t01.map", Emu.get(Emu.canvas(), "mapName"));
		assertEquals(8, Play.x() / 16);
		assertEquals(12, Play.y() / 16);
		Emu.shot("p3-exit");

		Play.place(5, 8);
		assertTrue("to map 1 again", Play.walkToMap(Emu.LEFT, 1, 3000));
		// Arrived on map 1's door back: it stays shut until the party steps off and on again.
		Emu.hold(Emu.RIGHT, 1000);
		assertEquals(1, Play.mapId());
		assertTrue("door back to map 0", Play.walkToMap(Emu.LEFT, 0, 3000));
		assertEquals(3, Play.x() / 16);
		assertEquals(8, Play.y() / 16);
	}

	/**
	 * The engine's helpers: a screen shake applied and undone leaves the graphics where it was,
	 * frame after frame; a random value between two bounds stays between them either way round;
	 * a box 3 px into a wall tile is snapped out to the tile's edge, from either side.
	 */
	@Test
	public void t5ShakeRandomAndSnap() throws Exception {
		Class<?> effects = Emu.loader.loadClass("AlphaMaskEffects");
		javax.microedition.lcdui.Graphics g = new org.microemu.device.j2se.J2SEMutableImage(10, 10).getGraphics();
		Emu.set("AlphaMaskEffects", "shakeX", 3);
		Emu.set("AlphaMaskEffects", "shakeY", 2);
		for (int frame = 0; frame < 4; frame++) {
			Emu.call(effects, "applyShake", g, false);
			Emu.call(effects, "applyShake", g, true);
			assertEquals(0, g.getTranslateX());
			assertEquals(0, g.getTranslateY());
		}
		Class<?> engine = Emu.loader.loadClass("GameEngine");
		for (int i = 0; i < 50; i++) {
			int value = ((Number) Emu.call(engine, "randomRange", 10, 0)).intValue();
			assertTrue("randomRange(10, 0) gave " + value, value > 0 && value <= 10);
		}
		Object hero = Play.hero();
		int leader = Play.leader();
		int off = ((Number) Emu.call(hero, "getBodyOffsetX", leader)).intValue();
		int w = ((Number) Emu.call(hero, "getBodyWidth", leader)).intValue();
		Emu.set("Display", "paused", true);
		Emu.sleep(200);
		Emu.call(hero, "setPosition", leader, 14 * 16 + 3 - off - w, Play.y());
		Emu.call(engine, "snapRight", hero, leader);
		int right = Play.x() + off + w;
		Emu.call(hero, "setPosition", leader, 16 * 16 - 3 - off, Play.y());
		Emu.call(engine, "snapLeft", hero, leader);
		int left = Play.x() + off;
		Emu.set("Display", "paused", false);
		assertEquals(14 * 16, right);
		assertEquals(16 * 16, left);
	}
}
