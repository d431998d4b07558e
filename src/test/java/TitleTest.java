import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title jobs in one MicroEmulator session, in the order a new player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	/** T1: logo, sound prompt answered yes, movie skipped, "press a key", menu; music plays. */
	@Test
	public void t1StartReachesTheMenuWithMusic() throws Exception {
		Title.toMenu(Emu.SOFT_LEFT);
		assertTrue(Emu.colours(Emu.shot("t1-menu")) > 1);
		assertTrue((Boolean) Emu.get("GameEngine", "midiWanted"));
		assertTrue(Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return (Boolean) Emu.get("GameEngine", "midiLoaded");
			}
		}, 3000));
	}

	/** T2: the music entry turns the music off and on again. */
	@Test
	public void t2MusicToggles() throws Exception {
		Title.choose(4);
		Title.waitState(4);
		Emu.key(Emu.FIRE);
		assertFalse((Boolean) Emu.get("GameEngine", "midiWanted"));
		assertTrue(Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return !(Boolean) Emu.get("GameEngine", "midiLoaded");
			}
		}, 3000));
		Emu.key(Emu.FIRE);
		assertTrue((Boolean) Emu.get("GameEngine", "midiWanted"));
		Emu.key(Emu.SOFT_RIGHT);
		Title.waitState(3);
	}

	/** T3: help shows the word script's pages, down turns the page, back returns. */
	@Test
	public void t3HelpPagesFromTheWordScript() throws Exception {
		Title.choose(5);
		Title.waitState(5);
		String[][] rows = (String[][]) Emu.get(Emu.canvas(), "tableRows");
		assertTrue(rows.length > 1);
		Emu.shot("t3-help");
		Emu.key(Emu.DOWN);
		assertEquals(1, ((Number) Emu.get(Emu.canvas(), "helpPage")).intValue());
		Emu.key(Emu.UP);
		Emu.key(Emu.UP);
		assertEquals(rows.length - 1, ((Number) Emu.get(Emu.canvas(), "helpPage")).intValue());
		Emu.key(Emu.SOFT_RIGHT);
		Title.waitState(3);
	}

	/**
	 * T4: the about page lays out its text and back returns; so it does on a title screen released
	 * and opened again with the publisher flag off.
	 */
	@Test
	public void t4About() throws Exception {
		Title.choose(6);
		Title.waitState(6);
		Emu.sleep(200);
		assertFalse((Boolean) Emu.call(Emu.get(Emu.canvas(), "textBox"), "isEmpty"));
		Emu.shot("t4-about");
		Emu.key(Emu.SOFT_RIGHT);
		Title.waitState(3);

		Object title = Emu.get(Emu.canvas(), "title");
		Emu.set("Display", "paused", true);
		Emu.sleep(200);
		Emu.call(title, "release");
		Emu.call(title, "open", Emu.canvas(), Emu.get(Emu.canvas(), "midlet"));
		Emu.set("GameEngine", "publisherMode", false);
		Emu.set("TitleScreen", "state", (byte) 6);
		Emu.set("Display", "paused", false);
		Emu.sleep(300);
		boolean laidOut = !(Boolean) Emu.call(Emu.get(Emu.canvas(), "textBox"), "isEmpty");
		Emu.set("GameEngine", "publisherMode", true);
		assertTrue("laid out after a reopen", laidOut);
		Emu.key(Emu.SOFT_RIGHT);
		Title.waitState(3);
	}

	/** T6: on a fresh store both slots are empty; back returns to the menu. */
	@Test
	public void t6SlotsEmptyOnAFreshStore() throws Exception {
		Title.choose(9);
		Title.waitState(9);
		Emu.shot("t6-slots");
		Class<?> store = Emu.loader.loadClass("app.archive.ArchiveStore");
		for (int slot = 1; slot <= 2; slot++) {
			byte[] record = (byte[]) Emu.call(store, "getRecordBytes", (byte) slot, 1);
			assertEquals(-1, record[0]);
		}
		Emu.key(Emu.SOFT_RIGHT);
		Title.waitState(3);
	}

	/** T7: the exit entry ends the MIDlet. */
	@Test
	public void t7Exit() throws Exception {
		Title.choose(12);
		assertTrue(Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.destroyed;
			}
		}, 3000));
	}
}
