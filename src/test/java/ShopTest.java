import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

	/** FIRE on the shop NPC beside the leader opens the shop page. */
	static void openShop() throws Exception {
		Emu.key(Emu.FIRE);
		Play.await("headActive", true);
		Play.page();
		assertTrue("shop", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get(Emu.canvas(), "menuPage")).intValue() == 5
						&& !(Boolean) Emu.get("ScriptHandler", "inPlay");
			}
		}, 3000));
	}

	/** P11: the shop NPC (map 0, tile 12,4) opens the shop; the sword costs its price; short of money it is refused; sold back with a material, each for half its price, until the bag is empty. */
	@Test
	public void buyTheSwordThenRefusedForMoneyThenSell() throws Exception {
		Play.newGame();
		assertTrue(Play.walkToColumn(12));
		assertTrue("beside the shop", Play.walkUpToNpc());
		int price = ((Number) Emu.call(Emu.loader.loadClass("app.pelterex.GameData"), "getPrice", 1)).intValue();
		Emu.set("app.pelterex.PelteRexStore", "money", price + 30);
		openShop();
		assertEquals(1, ((int[]) Emu.get(Emu.canvas(), "equipmentIds"))[0]);
		Emu.shot("p11-shop");

		Emu.key(Emu.FIRE);
		assertEquals("购买成功", Emu.get(Emu.canvas(), "menuNote"));
		assertEquals(30, Emu.get("app.pelterex.PelteRexStore", "money"));
		assertEquals(1, Play.amount(1));

		Emu.key(Emu.FIRE);
		assertEquals("金钱不足", Emu.get(Emu.canvas(), "menuNote"));
		assertEquals(30, Emu.get("app.pelterex.PelteRexStore", "money"));
		assertEquals(1, Play.amount(1));

		// Selling: right switches to the bag; the material (price 20) brings half its price.
		Emu.call(Play.hero(), "addItemToBag", 107, 1);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.DOWN);
		Emu.shot("shop-sell");
		Emu.key(Emu.FIRE);
		assertEquals(40, Emu.get("app.pelterex.PelteRexStore", "money"));
		assertEquals(0, Play.amount(107));
		Emu.key(Emu.FIRE);
		assertEquals(0, Play.amount(1));
		Emu.key(Emu.FIRE);
		assertEquals("没有物品", Emu.get(Emu.canvas(), "menuNote"));
		assertEquals(90, Emu.get("app.pelterex.PelteRexStore", "money"));
		Emu.key(Emu.SOFT_RIGHT);
		assertEquals(-1, ((Number) Emu.get(Emu.canvas(), "menuPage")).intValue());
	}

	/** The sold sword's freed slot keeps no sub values; in a bag with one free slot two stacks are refused whole and one fits; in the full bag a potion that tops a stack is bought and paid for, two that overflow it are refused whole. */
	@Test
	public void fullBagTakesWhatFits() throws Exception {
		Class<?> store = Emu.loader.loadClass("app.pelterex.PelteRexStore");
		Object bag = Emu.get("app.pelterex.PelteRexStore", "records");
		Emu.call(bag, "addTo", 102, 280);
		assertEquals(0, Emu.call(store, "getSubCount", 0));
		Emu.call(bag, "addTo", 100, 9);
		assertEquals((byte) 2, Emu.call(bag, "addAmount", 101, 20));
		assertTrue((Boolean) Emu.call(Play.hero(), "addItemToBag", 101, 10));
		assertEquals(30, Emu.call(bag, "getCount"));
		openShop();
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.FIRE);
		assertEquals("购买成功", Emu.get(Emu.canvas(), "menuNote"));
		assertEquals(80, Emu.get("app.pelterex.PelteRexStore", "money"));
		assertEquals(10, Play.amount(100));
		Emu.call(store, "removeItem", 100, 1);
		assertEquals((byte) 1, Emu.call(store, "spendMoney", 2));
		assertEquals(9, Play.amount(100));
		assertEquals(80, Emu.get("app.pelterex.PelteRexStore", "money"));
		Emu.key(Emu.SOFT_RIGHT);
	}
}
