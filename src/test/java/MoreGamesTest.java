import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesTest {

	/** T1 with "no" to music, then T5: more games opens the publisher's link and exits. */
	@Test
	public void moreGamesOpensTheLinkFromThePublisherFile() throws Exception {
		Title.toMenu(Emu.SOFT_RIGHT);
		assertFalse((Boolean) Emu.get("GameEngine", "midiWanted"));
		Title.choose(7);
		Title.waitState(7);
		Emu.key(Emu.FIRE);
		assertEquals(1, Emu.urls.size());
		assertEquals(((String[]) Emu.get("GameEngine", "labels"))[1], Emu.urls.get(0));
		assertTrue(Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.destroyed;
			}
		}, 3000));
	}
}
