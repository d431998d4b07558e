import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (left soft key) in one session: bag, skills, hotkeys, save, then load from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static int savedX, savedY, savedMap, swordBonus;

	static int menuPage() throws Exception {
		return ((Number) Emu.get(Emu.canvas(), "menuPage")).intValue();
	}

	static Object note() throws Exception {
		return Emu.get(Emu.canvas(), "menuNote");
	}

	static short[] stat(String name) throws Exception {
		return (short[]) Emu.get(Play.hero(), name);
	}

	static int heroInt(String name) throws Exception {
		return ((Number) Emu.get(Play.hero(), name)).intValue();
	}

	static int skillLevel() throws Exception {
		return ((Number) Emu.call(Play.hero(), "skillLevel", 0)).intValue();
	}

	static int currentId() throws Exception {
		return ((Number) Emu.call(Emu.get("app.pelterex.PelteRexStore", "records"), "currentId")).intValue();
	}

	/** Opens the menu and the page of the entry at this row (0 bag, 1 skills, 2 tasks, 3 equipment). */
	static void openPage(int row) throws Exception {
		Emu.key(Emu.SOFT_LEFT);
		assertEquals(0, menuPage());
		for (int i = 0; i < row; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		assertEquals(row + 1, menuPage());
	}

	/** On the bag page, moves down, then up, to the item with this id. */
	static void select(int id) throws Exception {
		for (int i = 0; i < 20 && currentId() != id; i++) {
			Emu.key(i < 10 ? Emu.DOWN : Emu.UP);
		}
		assertEquals(id, currentId());
	}

	/** Back to the list, then back to play. */
	static void close() throws Exception {
		Emu.key(Emu.SOFT_RIGHT);
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(-1, menuPage());
	}

	/** P10 edge: FIRE on the empty bag of a new game says "没有物品" and changes nothing. */
	@Test
	public void t1EmptyBag() throws Exception {
		Play.newGame();
		openPage(0);
		int hp = stat("hp")[0];
		Emu.key(Emu.FIRE);
		assertEquals("没有物品", note());
		assertEquals(0, Play.amount(100));
		assertEquals(hp, stat("hp")[0]);
		Emu.shot("p10-empty-bag");
		close();
	}

	/** P10 edge: FIRE on a skill with no skill points left: refused (upgradeSkill 2), the level stays. */
	@Test
	public void t2SkillWithoutPoints() throws Exception {
		openPage(1);
		assertEquals(0, heroInt("skillPoints"));
		Emu.key(Emu.FIRE);
		assertEquals("技能点不足", note());
		assertEquals(0, skillLevel());
		close();
	}

	/** P10: on the bag page FIRE uses a potion: HP rises, the count falls; a material is left as it is. */
	@Test
	public void t3UsePotion() throws Exception {
		Emu.call(Play.hero(), "addItemToBag", 100, 3);
		Emu.call(Play.hero(), "addItemToBag", 102, 1);
		stat("hp")[0] = 50;
		openPage(0);
		select(100);
		Emu.key(Emu.FIRE);
		assertTrue(stat("hp")[0] > 50);
		assertEquals(2, Play.amount(100));
		select(102);
		Emu.key(Emu.FIRE);
		assertEquals(1, Play.amount(102));
		close();
	}

	/** P10: the sword's stat comparison shows more attack; FIRE equips it and attack rises by that. */
	@Test
	public void t4EquipSword() throws Exception {
		Emu.call(Play.hero(), "addItemToBag", 1, 1);
		int attack = stat("attack")[0];
		openPage(0);
		select(1);
		int[] diff = (int[]) Emu.call(Play.hero(), "computeStatDiff", 0);
		assertTrue(diff[2] > 0);
		Emu.shot("p10-sword");
		Emu.key(Emu.FIRE);
		assertEquals("装备成功", note());
		assertEquals(attack + diff[2], stat("attack")[0]);
		swordBonus = diff[2];
		close();
	}

	/** The equipment page: FIRE on the weapon slot takes the sword off into the bag and its bonus away; on an empty slot nothing changes. */
	@Test
	public void t4bTakeOffSword() throws Exception {
		int attack = stat("attack")[0];
		openPage(3);
		Emu.shot("equipment");
		Emu.key(Emu.FIRE);
		assertEquals("卸下长剑", note());
		assertEquals(1, Play.amount(1));
		assertEquals(attack - swordBonus, stat("attack")[0]);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals(1, Play.amount(1));
		assertEquals(attack - swordBonus, stat("attack")[0]);
		close();
	}

	/** P10: with skill points, FIRE on the first skill raises its level and spends points. */
	@Test
	public void t5UpgradeSkill() throws Exception {
		Emu.set(Play.hero(), "skillPoints", 5);
		openPage(1);
		Emu.key(Emu.FIRE);
		assertEquals(1, skillLevel());
		assertTrue(heroInt("skillPoints") < 5);
		close();
	}

	/** P10: key 1 on the bag page binds the potion; key 1 in play drinks it. */
	@Test
	public void t6PotionOnHotkeyOne() throws Exception {
		openPage(0);
		select(100);
		Emu.key(49);
		close();
		stat("hp")[0] = 50;
		Emu.key(49);
		assertTrue(stat("hp")[0] > 50);
		assertEquals(1, Play.amount(100));
	}

	/** The menu's list shows the hotkeys: the potion with its count on 1, the skill on 3 with its cooldown after a cast, "无" on 7. */
	@Test
	public void t6bHotkeysShown() throws Exception {
		openPage(1);
		Emu.key(51);
		close();
		Emu.key(51);
		Emu.key(Emu.SOFT_LEFT);
		Object canvas = Emu.canvas();
		Emu.shot("hotkeys");
		assertEquals("生命药水 x1", Emu.call(canvas, "hotkeyText", 0));
		assertTrue((String) Emu.call(canvas, "hotkeyText", 1), ((String) Emu.call(canvas, "hotkeyText", 1)).startsWith("斩击 冷却"));
		assertEquals("无", Emu.call(canvas, "hotkeyText", 2));
		Emu.key(Emu.SOFT_RIGHT);
	}

	/** Asking for the two slots the store already has, or for another count without reset, leaves it closed: it can be deleted, then is made again. */
	@Test
	public void t6cArchiveLeftClosed() throws Exception {
		Class<?> archive = Emu.loader.loadClass("app.archive.ArchiveStore");
		Emu.call(archive, "setArchiveAmount", (byte) 2, true);
		Emu.call(archive, "setArchiveAmount", (byte) 3, false);
		Emu.call(Emu.loader.loadClass("javax.microedition.rms.RecordStore"), "deleteRecordStore", "save");
		Emu.call(archive, "setArchiveAmount", (byte) 2, true);
	}

	/** P10: on map 1, the menu's fourth entry saves into the slot. */
	@Test
	public void t7Save() throws Exception {
		Play.place(5, 8);
		assertTrue(Play.walkToMap(Emu.LEFT, 1, 3000));
		Emu.hold(Emu.RIGHT, 800);
		Emu.hold(Emu.DOWN, 500);
		savedMap = Play.mapId();
		savedX = (Integer) Emu.call(Play.hero(), "getX", 0);
		savedY = (Integer) Emu.call(Play.hero(), "getY", 0);
		Emu.key(Emu.SOFT_LEFT);
		for (int i = 0; i < 4; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		assertEquals("保存成功", note());
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(-1, menuPage());
	}

	/** Load: back at the title the slot is filled; choosing it resumes on the saved map and spot. */
	@Test
	public void t8LoadFromTheTitle() throws Exception {
		Emu.call(Emu.loader.loadClass("Display"), "changeState", (byte) 3, 8);
		Title.waitState(3);
		Title.choose(9);
		Title.waitState(9);
		byte[] record = (byte[]) Emu.call(Emu.loader.loadClass("app.archive.ArchiveStore"), "getRecordBytes", (byte) 1, 1);
		assertNotEquals(-1, record[0]);
		Emu.shot("load-slots");
		Emu.key(Emu.FIRE);
		Play.waitPlay();
		Emu.sleep(300);
		assertEquals(savedMap, Play.mapId());
		assertEquals("t02.map", Emu.get(Emu.canvas(), "mapName"));
		assertEquals(savedX, Emu.call(Play.hero(), "getX", 0));
		assertEquals(savedY, Emu.call(Play.hero(), "getY", 0));
		Emu.shot("load-resumed");
	}
}
