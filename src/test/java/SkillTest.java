import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every skill kind learnt on the skills page, bound to key 1 and cast beside a melee monster of map 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillTest {

	/** Learns the skills page's row with FIRE and binds it to key 1 for the leader. */
	static void learnAndBind(int row) throws Exception {
		MenuTest.openPage(1);
		for (int i = 0; i < row; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		assertEquals("row " + row, "技能升级", MenuTest.note());
		Emu.key(49);
		MenuTest.close();
	}

	static int monsterHp(int m) throws Exception {
		return ((int[][]) Emu.get(CombatTest.monsters(), "monsterState"))[m][0];
	}

	static boolean hasEffect(int kind) throws Exception {
		return CombatTest.first(Emu.get(Emu.canvas(), "effectLayer"), kind) != -1;
	}

	/**
	 * Stands the leader just left of a monster, facing it, with full MP and no cooldowns, casts
	 * key 1 and returns the monster, whose HP was first set high enough to outlive every skill.
	 */
	static int castBeside(boolean healing) throws Exception {
		final Object hero = Play.hero();
		assertTrue("previous cast over", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get(hero, "pendingAnim")).intValue() == -1 && ((Number) Emu.get(hero, "pendingStage")).intValue() == 0
						&& ((Number) Emu.get(hero, "castWait")).intValue() == 0;
			}
		}, 10000));
		int m = CombatTest.monster();
		((int[][]) Emu.get(CombatTest.monsters(), "monsterState"))[m][0] = 30000;
		int mx = ((Number) Emu.call(CombatTest.monsters(), "getX", m)).intValue();
		int my = ((Number) Emu.call(CombatTest.monsters(), "getY", m)).intValue();
		short hp = (short) (healing ? 50 : 9999);
		Emu.set(hero, "hp", new short[] { hp, hp });
		Emu.call(hero, "setPosition", Play.leader(), mx - 14, my);
		Emu.key(Emu.RIGHT);
		Emu.call(hero, "setPosition", Play.leader(), mx - 14, my);
		((short[]) Emu.get(hero, "mp"))[Play.leader()] = (short) (((short[]) Emu.get(hero, "maxMp"))[Play.leader()] - 10);
		for (byte[] row : (byte[][]) Emu.get(hero, "skillTable")) {
			row[12] = 0;
		}
		Emu.key(49);
		return m;
	}

	static void hurts(final int m) throws Exception {
		assertTrue("monster hurt", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return monsterHp(m) < 30000;
			}
		}, 5000));
	}

	/** A skill whose prerequisite is below its level is refused: thrust needs slash at level 1. */
	@Test
	public void t1PrerequisiteRefused() throws Exception {
		Play.newGame();
		Emu.set(Play.hero(), "skillPoints", 100);
		MenuTest.openPage(1);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals("前置技能不足", MenuTest.note());
		assertEquals(0, ((Number) Emu.call(Play.hero(), "skillLevel", 1)).intValue());
		assertEquals(100, ((Number) Emu.get(Play.hero(), "skillPoints")).intValue());
		MenuTest.close();
	}

	/**
	 * Hero 0's five, hero 1's five (key 0 makes it the leader), then the five joint skills. Random
	 * numbers are held at 20: no hit misses, and the summon's ten bombs fall at the same offset
	 * from the hero, onto the monster.
	 */
	@Test
	public void t2EachKindCastAndFelt() throws Exception {
		Emu.set("Display", "random", new java.util.Random() {
			public int nextInt() {
				return 20;
			}
		});
		Play.place(18, 10);
		Object hero = Play.hero();
		for (int leader = 0; leader < 2; leader++) {
			if (leader == 1) {
				Emu.key(48);
				assertEquals(1, Play.leader());
			}
			for (int row = 0; row < 5; row++) {
				learnAndBind(row);
				int m = castBeside(row == 4);
				Emu.shot("skill-" + (row + leader * 10));
				if (row == 3 && leader == 0) {
					assertTrue("the orb circles the hero", hasEffect(201));
				} else if (row == 2 && leader == 1) {
					assertTrue("bombs", hasEffect(216));
				}
				if (row < 4) {
					hurts(m);
				} else if (leader == 0) {
					assertTrue("healed", ((short[]) Emu.get(hero, "hp"))[0] > 50);
					assertTrue("MP spent", ((short[]) Emu.get(hero, "mp"))[0] < ((short[]) Emu.get(hero, "maxMp"))[0] - 10);
				} else {
					assertTrue("MP restored", ((short[]) Emu.get(hero, "mp"))[1] > ((short[]) Emu.get(hero, "maxMp"))[1] - 10);
				}
			}
		}
		for (int row = 5; row < 10; row++) {
			learnAndBind(row);
			hurts(castBeside(false));
		}
	}
}
