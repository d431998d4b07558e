import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** How a game ends: the heroes fall, or the story reaches its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

	/** P9: when the leader's HP runs out the game-over page shows, then a key returns to the title. */
	@Test
	public void t1HeroesDieGameOverThenTitle() throws Exception {
		Title.toMenu(Emu.SOFT_RIGHT);
		Title.playSlot(0);
		Object hero = Emu.get(Emu.canvas(), "hero");
		// A hit may miss (GameEngine.rollDamage), so the leader is hit until the HP is gone.
		while (!(Boolean) Emu.get(Emu.canvas(), "gameOver")) {
			Emu.call(hero, "takeDamage", 100000);
		}
		assertTrue("game over page", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.state() == 2;
			}
		}, 15000));
		Emu.shot("p9-game-over");
		Emu.key(Emu.FIRE);
		Title.waitState(3);
		assertEquals(0, Emu.state());
	}

	/** P14: the script's ending (op 74) shows the ending page, then the credits, then the menu. */
	@Test
	public void t2EndingThenCreditsThenMenu() throws Exception {
		Title.playSlot(0);
		Emu.call(Emu.get(Emu.canvas(), "script"), "runScript", "ending");
		assertTrue("ending page", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				if (Emu.state() == 1 && (Boolean) Emu.get("ScriptHandler", "inPlay")) {
					Emu.key(Emu.FIRE);
				}
				return Emu.state() == 2;
			}
		}, 15000));
		Emu.shot("p14-ending");
		Emu.key(Emu.FIRE);
		Title.waitState(13);
		Emu.sleep(300);
		Emu.shot("p14-credits");
		Emu.key(Emu.SOFT_RIGHT);
		Title.waitState(3);
		assertFalse((Boolean) Emu.get(Emu.canvas(), "showCredits"));
	}
}
