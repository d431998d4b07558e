/*
 * Drives the game through MicroEmulator's MIDlet lifecycle (pause, start, destroy) and judges each
 * step by engine state: GameEngine's midiLoaded for the music, TitleScreen's frameCounter for the
 * loop, and Display's running and thread fields for the shutdown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	/**
	 * P15: pausing stops the loop and the music, resuming starts both again and keeps the screen
	 * that was on show; exit ends cleanly.
	 */
	@Test
	public void pauseResumeAndExit() throws Exception {
		Title.toMenu(Emu.SOFT_LEFT);
		assertTrue(Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return (Boolean) Emu.get("GameEngine", "midiLoaded");
			}
		}, 3000));
		Object title = Emu.get(Emu.canvas(), "title");
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFalse((Boolean) Emu.get("GameEngine", "midiLoaded"));
		// The short wait lets a frame already under way finish before the counter is sampled, so
		// the later equality shows the loop stopped rather than a frame late.
		Emu.sleep(200);
		int frames = ((Number) Emu.get("TitleScreen", "frameCounter")).intValue();
		Emu.sleep(500);
		assertEquals(frames, ((Number) Emu.get("TitleScreen", "frameCounter")).intValue());

		MIDletBridge.getMIDletAccess().startApp();
		Emu.key(Emu.DOWN);
		assertTrue("music again", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return (Boolean) Emu.get("GameEngine", "midiLoaded");
			}
		}, 3000));
		final int before = ((Number) Emu.get("TitleScreen", "frameCounter")).intValue();
		assertTrue("loop runs", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get("TitleScreen", "frameCounter")).intValue() != before;
			}
		}, 3000));
		// assertSame requires the very same title object, so a resume that rebuilt the screen
		// would fail here.
		assertSame("the same title screen", title, Emu.get(Emu.canvas(), "title"));

		// Destroying with true must set the emulator's destroyed flag, clear running and drop the
		// thread reference.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertTrue(Emu.destroyed);
		assertFalse((Boolean) Emu.get("Display", "running"));
		assertEquals(null, Emu.get("Display", "thread"));
	}
}
