/*
 * Runs in name order as one session: t1 goes to sea and back, t2 returns to sea and dives, and t3
 * dives again from where t2 left the party, at sea on map 100. Display's mode tells the phase (0
 * land, 1 sea, 2 dive), and the dive tests swap Display's random for a Random whose nextInt always
 * returns 20, then put a fresh one back. Bag counts of item 102 before and after show whether the
 * catch was kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sea (mode 1, map 100) reached through map 0's door at tile (28,3), and the dive (mode 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeaTest {

	static int mode() throws Exception {
		return ((Number) Emu.get("Display", "mode")).intValue();
	}

	static int ship(String axis) throws Exception {
		return ((Number) Emu.call(Play.hero(), axis, 0)).intValue();
	}

	/**
	 * Counts the layer's entries of one kind that are not marked removed, so spent shots that stay
	 * in the layer are left out of the count.
	 */
	static int units(Object layer, int kind) throws Exception {
		int n = 0;
		int count = ((Number) Emu.call(layer, "getCount")).intValue();
		for (int i = 0; i < count; i++) {
			if (((Number) Emu.call(layer, "getKind", i)).intValue() == kind && !(Boolean) Emu.call(layer, "isRemoved", i)) {
				n++;
			}
		}
		return n;
	}

	/** P12: through the door to sea, sail into a country (banner), fire a volley, dock through the exit. */
	@Test
	public void t1SailAndDock() throws Exception {
		Play.newGame();
		// Tile (28,5) is two rows below the door at (28,3), so walking up reaches map 100.
		Play.place(28, 5);
		assertTrue("to sea", Play.walkToMap(Emu.UP, 100, 5000));
		assertEquals(1, mode());
		assertEquals(5, ((Number) Emu.call(Play.hero(), "getKind", 0)).intValue());
		Emu.shot("p12-sea");

		assertTrue("banner", Play.walkUntil(Emu.RIGHT, new Emu.Check() {
			public boolean ok() throws Exception {
				return (Boolean) Emu.get(Emu.canvas(), "areaShown");
			}
		}, 5000));
		assertEquals("巨人国", Emu.get(Emu.canvas(), "areaName"));
		Emu.shot("p12-banner");

		Object effects = Emu.get(Emu.canvas(), "effectLayer");
		Emu.sleep(2500);
		int shots = units(effects, 5);
		Emu.press(Emu.FIRE);
		// One FIRE press must add at least two live kind 5 units to the effect layer, compared
		// with the count taken just before.
		assertTrue("volley", units(effects, 5) >= shots + 2);
		Emu.release(Emu.FIRE);

		// Puts the ship at pixel (88,168), the middle of tile (5,10), so that sailing down reaches
		// map 0.
		Emu.call(Play.hero(), "setPosition", 0, 5 * 16 + 8, 10 * 16 + 8);
		assertTrue("docked", Play.walkToMap(Emu.DOWN, 0, 5000));
		assertEquals(0, mode());
		// After docking, the second hero must be back in play, not left removed.
		assertFalse((Boolean) Emu.call(Play.hero(), "isRemoved", 1));
	}

	/**
	 * P13: key 0 at sea dives; steering moves the hook; the catch comes up into the bag. Random
	 * numbers are held at 20, so the dive has a catch (item 102) at x = 70.
	 */
	@Test
	public void t2DiveWithCatch() throws Exception {
		Play.place(28, 5);
		assertTrue("to sea", Play.walkToMap(Emu.UP, 100, 5000));
		// Only nextInt() is overridden, so every call to it returns 20; this fixes the catch as
		// item 102 at x = 70.
		Emu.set("Display", "random", new java.util.Random() {
			public int nextInt() {
				return 20;
			}
		});
		final int before = Play.amount(102);
		Emu.key(48);
		assertEquals(2, mode());
		assertEquals(101, Play.mapId());
		final Object hero = Play.hero();
		assertTrue("a catch", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return (Boolean) Emu.get(hero, "hasDrop");
			}
		}, 3000));
		// A high patience keeps the dive from running out while the hook is steered left.
		Emu.set(hero, "patience", 100);
		assertTrue("steer", Play.walkUntil(Emu.LEFT, new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get(hero, "scrollX")).intValue() <= 70;
			}
		}, 5000));
		for (int i = 0; i < 3; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.shot("p13-dive");
		assertTrue("back at sea", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return mode() == 1 && Play.mapId() == 100 && Emu.state() == 1;
			}
		}, 40000));
		assertEquals(before + 1, Play.amount(102));
		// Putting back an ordinary Random keeps later code from seeing only 20.
		Emu.set("Display", "random", new java.util.Random());
	}

	/** P13: patience running out ends the dive without the catch. */
	@Test
	public void t3DiveOutOfPatience() throws Exception {
		Emu.set("Display", "random", new java.util.Random() {
			public int nextInt() {
				return 20;
			}
		});
		final int before = Play.amount(102);
		// t2 ends at sea on map 100, so key 0 dives here without walking through the door again.
		Emu.key(48);
		assertTrue("diving with a catch", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return mode() == 2 && (Boolean) Emu.get(Play.hero(), "hasDrop");
			}
		}, 3000));
		// With patience at 0 the dive ends and the party is back at sea with the bag count
		// unchanged.
		Emu.set(Play.hero(), "patience", 0);
		assertTrue("back at sea", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return mode() == 1 && Play.mapId() == 100 && Emu.state() == 1;
			}
		}, 5000));
		assertEquals(before, Play.amount(102));
		Emu.set("Display", "random", new java.util.Random());
	}
}
