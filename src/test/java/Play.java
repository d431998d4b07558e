import static org.junit.Assert.assertTrue;

/** Play as a player does: a new game from the title, walking, placing the party by tiles. */
final class Play {
	private Play() {
	}

	/** From a fresh start, a new game in the first (empty) slot. */
	static void newGame() throws Exception {
		Title.toMenu(Emu.SOFT_RIGHT);
		Title.playSlot(0);
		Emu.sleep(300);
	}

	static Object hero() throws Exception {
		return Emu.get(Emu.canvas(), "hero");
	}

	static int leader() throws Exception {
		return ((Number) Emu.get("HeroBattle", "heroIndex")).intValue();
	}

	static int x() throws Exception {
		return ((Number) Emu.call(hero(), "getX", leader())).intValue();
	}

	static int y() throws Exception {
		return ((Number) Emu.call(hero(), "getY", leader())).intValue();
	}

	static int mapId() throws Exception {
		return ((Number) Emu.get("Display", "mapId")).intValue();
	}

	static int viewX() throws Exception {
		return ((Number) Emu.call(Emu.loader.loadClass("app.image.TileMap"), "getViewX")).intValue();
	}

	static int viewY() throws Exception {
		return ((Number) Emu.call(Emu.loader.loadClass("app.image.TileMap"), "getViewY")).intValue();
	}

	/** Puts both heroes on a tile (feet at its lower part), as the map units stand. */
	static void place(int col, int row) throws Exception {
		for (int i = 0; i < 2; i++) {
			Emu.call(hero(), "setPosition", i, col * 16 + 8, row * 16 + 12);
		}
		Emu.sleep(150);
	}

	/** Holds a direction until the check holds (or ms pass); true when it held. */
	static boolean walkUntil(int key, Emu.Check check, int ms) throws Exception {
		Emu.display().keyPressed(key);
		try {
			return Emu.until(check, ms);
		} finally {
			Emu.release(key);
		}
	}

	static void waitPlay() throws Exception {
		assertTrue("play", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.state() == 1;
			}
		}, 10000));
	}

	/** Holds a direction until the party is on the map and the loop runs on it again. */
	static boolean walkToMap(int key, final int id, int ms) throws Exception {
		boolean there = walkUntil(key, new Emu.Check() {
			public boolean ok() throws Exception {
				return mapId() == id;
			}
		}, ms);
		final int frame = ((Number) Emu.get("Display", "frameCount")).intValue();
		return there && Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return Emu.state() == 1 && ((Number) Emu.get("Display", "frameCount")).intValue() > frame + 1;
			}
		}, 5000);
	}

	/** Walks the leader sideways until it stands in the given tile column. */
	static boolean walkToColumn(final int col) throws Exception {
		return walkUntil(x() / 16 < col ? Emu.RIGHT : Emu.LEFT, new Emu.Check() {
			public boolean ok() throws Exception {
				return Math.abs(x() - (col * 16 + 8)) <= 2;
			}
		}, 5000);
	}

	static Object script() throws Exception {
		return Emu.get(Emu.canvas(), "script");
	}

	/** A flag of the script's overlays (headActive: the dialogue with portrait, textBoxActive ...). */
	static boolean flag(String name) throws Exception {
		return (Boolean) Emu.get(script(), name);
	}

	/** Waits for a flag of the script's overlays to become the given value. */
	static void await(final String name, final boolean value) throws Exception {
		assertTrue(name + " " + value, Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return flag(name) == value;
			}
		}, 3000));
	}

	/** FIRE on a line of dialogue once it is all shown (FIRE during the reveal shows it at once). */
	static void page() throws Exception {
		assertTrue("line shown", Emu.until(new Emu.Check() {
			public boolean ok() throws Exception {
				return (Boolean) Emu.call(Emu.get(Emu.canvas(), "textBox"), "isTextDone");
			}
		}, 3000));
		Emu.key(Emu.FIRE);
		await("headDismissed", false);
	}

	/** Walks up until the leader stands on an NPC (the one FIRE talks to). */
	static boolean walkUpToNpc() throws Exception {
		return walkUntil(Emu.UP, new Emu.Check() {
			public boolean ok() throws Exception {
				return ((Number) Emu.get(Emu.canvas(), "targetMonster")).intValue() != -1;
			}
		}, 5000);
	}

	/** How many of an item the bag holds. */
	static int amount(int id) throws Exception {
		Object bag = Emu.get("app.pelterex.PelteRexStore", "records");
		return ((Number) Emu.call(bag, "totalAmount", id)).intValue();
	}
}
