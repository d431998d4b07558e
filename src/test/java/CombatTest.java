import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting on map 0: the melee monsters (kind 101) east of the start, skills on hotkeys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

	static Object monsters() throws Exception {
		return Emu.get(Emu.canvas(), "monsterLayer");
	}

	/** The first live kind-101 monster, or -1. */
	static int monster() throws Exception {
		return first(monsters(), 101);
	}

	/** The first unit of this kind in a layer that is not removed, or -1. */
	static int first(Object layer, int kind) throws Exception {
		int count = ((Number) Emu.call(layer, "getCount")).intValue();
		for (int i = 0; i < count; i++) {
			if (((Number) Emu.call(layer, "getKind", i)).intValue() == kind && !(Boolean) Emu.call(layer, "isRemoved", i)) {
				return i;
			}
		}
		return -1;
	}

	static int hp() throws Exception {
		return ((short[]) Emu.get(Play.hero(), "hp"))[Play.leader()];
	}

	/** P7: monsters chase the party and hit the leader: HP falls. */
	@Test
	public void t1MonstersChaseAndHit() throws Exception {
		Play.newGame();
		final int m = monster();
		final Object layer = monsters();
		int mx = ((Number) Emu.call(layer, "getX", m)).intValue();
		int my = ((Number) Emu.call(layer, "getY", m)).intValue();
		Play.place((mx - 40) / 16, my / 16);
		final int start = hp();
		assertTrue("hit", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return hp() < start;
			}
		}, 15000));
	}

	/**
	 * P7: FIRE/5 beside a monster until it dies: damage shows, experience raises the level, and
	 * its drop is picked up. Random numbers are held at 20 so that the kill drops money (30% of
	 * kills drop).
	 */
	@Test
	public void t2AttackUntilItDies() throws Exception {
		Emu.set("Display", "random", new java.util.Random() {
			public int nextInt() {
				return 20;
			}
		});
		final int money = ((Number) Emu.get("app.pelterex.PelteRexStore", "money")).intValue();
		final Object layer = monsters();
		final int m = monster();
		final Object hero = Play.hero();
		Emu.set(hero, "hp", new short[] { 9999, 9999 });
		final int level = ((Number) Emu.get(hero, "level")).intValue();
		final int maxHp = ((short[]) Emu.get(hero, "maxHp"))[0];
		boolean damageShown = false;
		long end = System.currentTimeMillis() + 30000;
		while (!(Boolean) Emu.call(layer, "isRemoved", m) && System.currentTimeMillis() < end) {
			int mx = ((Number) Emu.call(layer, "getX", m)).intValue();
			int my = ((Number) Emu.call(layer, "getY", m)).intValue();
			Emu.call(hero, "setPosition", Play.leader(), mx - 14, my);
			Emu.key(Emu.RIGHT);
			Emu.key(Emu.FIRE);
			for (int[] text : (int[][]) Emu.get(layer, "floatingTexts")) {
				damageShown |= text[0] != -9999;
			}
		}
		assertTrue("dead", (Boolean) Emu.call(layer, "isRemoved", m));
		assertTrue("damage numbers", damageShown);
		assertTrue("level", ((Number) Emu.get(hero, "level")).intValue() > level);
		assertTrue("HP grows", ((short[]) Emu.get(hero, "maxHp"))[0] > maxHp);
		assertTrue("drop picked up", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get("app.pelterex.PelteRexStore", "money")).intValue() > money;
			}
		}, 5000));
		Emu.set("Display", "random", new java.util.Random());
	}

	/** P8: a skill learnt and bound to hotkey 1 in the menu casts with its MP cost and cooldown; without MP it does not. */
	@Test
	public void t3SkillOnHotkey() throws Exception {
		final Object hero = Play.hero();
		Emu.set(hero, "skillPoints", 10);
		Emu.key(Emu.SOFT_LEFT);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.key(49);
		assertEquals("尚未习得", Emu.get(Emu.canvas(), "menuNote"));
		Emu.key(Emu.FIRE);
		Emu.key(49);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		Emu.key(51);
		Emu.key(Emu.SOFT_RIGHT);
		Emu.key(Emu.SOFT_RIGHT);
		int leader = Play.leader();
		byte[][] hotkeys = (byte[][]) Emu.get(hero, "hotkeys");
		assertEquals(100, hotkeys[0][leader]);
		assertEquals(101, hotkeys[1][leader]);
		int mp = ((short[]) Emu.get(hero, "mp"))[leader];
		int cost = ((Number) Emu.call(hero, "skillMpCost", 0)).intValue();
		// MP comes back one point every 15 frames, so the checks allow for that.
		Emu.key(49);
		int left = ((short[]) Emu.get(hero, "mp"))[leader];
		assertTrue("MP cost", left >= mp - cost && left <= mp - cost + 1);
		assertTrue("cooldown", ((byte[][]) Emu.get(hero, "skillTable"))[0][12] > 0);
		Emu.sleep(300);
		Emu.key(49);
		assertTrue("no cast while cooling down", ((short[]) Emu.get(hero, "mp"))[leader] >= mp - cost);
		((short[]) Emu.get(hero, "mp"))[leader] = 1;
		Emu.key(51);
		assertTrue("too little MP", ((short[]) Emu.get(hero, "mp"))[leader] >= 1);
		assertEquals("no cooldown started", 0, ((byte[][]) Emu.get(hero, "skillTable"))[1][12]);
	}

	/**
	 * P7: each item of a kill's drop takes its own weighted pick: at a roll of 65 kind 101's two
	 * slots (weights 60 and 100) give the money of slot 1 for both items.
	 */
	@Test
	public void t4EachDropTakesAWeightedPick() throws Exception {
		Emu.set("Display", "random", new java.util.Random() {
			public int nextInt() {
				return 65;
			}
		});
		Emu.set("Display", "paused", true);
		Emu.sleep(200);
		Object layer = monsters();
		int cursor = ((Number) Emu.get(layer, "dropCursor")).intValue();
		Emu.call(layer, "dropLoot", first(layer, 101), 2);
		short[][] drops = (short[][]) Emu.get(layer, "dropItems");
		int first = drops[cursor][0], second = drops[(cursor + 1) % drops.length][0];
		Emu.set("Display", "random", new java.util.Random());
		Emu.set("Display", "paused", false);
		assertEquals(1015, first);
		assertEquals(1015, second);
	}
}
