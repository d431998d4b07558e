import static org.junit.Assert.assertTrue;

/** Steps through the title screen as a player does. */
final class Title {
	private Title() {
	}

	/** From a fresh start to the menu, answering the sound prompt with the given soft key. */
	static void toMenu(int soundKey) throws Exception {
		Emu.start();
		assertTrue("logo", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.titleState() == 0;
			}
		}, 5000));
		while (Emu.titleState() == 0) {
			Emu.key(Emu.FIRE);
		}
		waitState(1);
		Emu.key(soundKey);
		waitState(8);
		Emu.key(Emu.FIRE);
		waitState(2);
		Emu.key(Emu.FIRE);
		waitState(3);
	}

	static void waitState(final int state) throws Exception {
		assertTrue("title state " + state, Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.titleState() == state;
			}
		}, 5000));
	}

	/** Moves the menu cursor to the entry with this code and chooses it. */
	static void choose(int code) throws Exception {
		assertTrue("title open", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.get(Emu.canvas(), "title") != null;
			}
		}, 5000));
		Object title = Emu.get(Emu.canvas(), "title");
		byte[] codes = (byte[]) Emu.get(title, "wordCodes");
		for (int i = 0; i < codes.length && ((byte[]) Emu.get(title, "wordCodes"))[((Number) Emu.get(title, "wordIndex")).intValue()] != code; i++) {
			Emu.key(Emu.RIGHT);
		}
		Emu.key(Emu.FIRE);
	}

	/** From the menu, the first save slot's play entry: play starts from it. */
	static void playSlot(int slot) throws Exception {
		choose(9);
		waitState(9);
		for (int i = 0; i < slot; i++) {
			Emu.key(Emu.DOWN);
		}
		Emu.key(Emu.FIRE);
		assertTrue("play", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.state() == 1;
			}
		}, 10000));
	}
}
