import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

	/** P11: the shop NPC (map 0, tile 12,4) opens the shop; the sword costs its price; short of money it is refused; sold back with a material, each for half its price, until the bag is empty. */
	@Test
	public void buyTheSwordThenRefusedForMoneyThenSell() throws Exception {
		Play.newGame();
		assertTrue(Play.walkToColumn(12));
		assertTrue("beside the shop", Play.walkUpToNpc());
		int price = ((Number) Emu.call(Emu.loader.loadClass("app.pelterex.GameData"), "getColumn3", 1)).intValue();
		Emu.set("app.pelterex.PelteRexStore", "money", price + 30);
		Emu.key(Emu.FIRE);
		Play.await("headActive", true);
		Play.page();
		assertTrue("shop", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get(Emu.canvas(), "menuPage")).intValue() == 5
						&& !(Boolean) Emu.get("ScriptHandler", "inPlay");
			}
		}, 3000));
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
}
