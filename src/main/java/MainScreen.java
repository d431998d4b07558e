import app.archive.ArchiveStore;
import app.text.TextPager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScreen {
	/**
	 * Static, so the current scene outlives a MainScreen instance; paint and handleKey both switch
	 * on it, and release resets it to 0.
	 */
	static byte sceneState = 0;
	/**
	 * Counts painted frames. paintSplash resets it to time each page, and the menu scenes use its
	 * remainders (frameCount % 5, frameCount % 2) to blink or shift sprites.
	 */
	static int frameCount = 0;
	/**
	 * Only the first MainScreen built starts at the splash. After that every constructor opens on
	 * the menu buttons, even after release.
	 */
	static boolean firstRun = true;
	static final byte STATE_SPLASH = 0;
	static final byte STATE_SOUND_PROMPT = 1;
	static final byte STATE_MENU = 2;
	static final byte STATE_MENU_ACTIONS = 3;
	static final byte STATE_SOUND_TOGGLE = 4;
	static final byte STATE_HELP = 5;
	static final byte STATE_ABOUT = 6;
	static final byte STATE_MORE_GAMES = 7;
	static final byte STATE_RESERVED_8 = 8;
	static final byte STATE_OPTIONS = 9;
	static final byte STATE_RESERVED_11 = 11;
	static final byte STATE_RESERVED_12 = 12;
	static final byte STATE_STORY = 13;
	static final byte STATE_COPYRIGHT = 14;
	/**
	 * Indexed by position: 0 is drawn full-screen at the origin, 10 and 11 build the save-slot
	 * rows, 12 and 13 are the load and delete captions, and 15 heads the story page.
	 */
	Image[] menuImages;
	/**
	 * Captions of the main-menu entries, one per wordCodes entry; selectionIndex indexes both
	 * arrays.
	 */
	Image[] wordImages;
	/**
	 * Image for the current splash page. It is loaded lazily and nulled whenever the page changes,
	 * so the next page loads its own file.
	 */
	Image pageImage;
	Image[] soundImages;
	byte pageIndex = 0;
	byte selectionIndex = 0;
	Display game;
	CMidlet midlet;
	/**
	 * Action code per menu position. handleMenuKey switches on the code, not the position, so the
	 * optional entry (code 7) can be inserted without renumbering the others.
	 */
	byte[] wordCodes;
	String aboutText = "";
	/**
	 * Three bytes per slot: indices 0–2 hold slot 0 (record 1) and 3–5 hold slot 1 (record 2).
	 * They stay zero when a record is empty or has been deleted.
	 */
	byte[] saveData;
	/**
	 * Highlighted save slot, always 0 or 1 because handleKey wraps it.
	 */
	byte slotIndex = 0;
	/**
	 * 0 means load the highlighted slot and 1 means delete it, as the confirm branch in handleKey
	 * reads it.
	 */
	byte cursorIndex = 0;
	/**
	 * 0 while browsing the slots, 1 while asking to confirm deletion of slotIndex.
	 */
	byte menuMode = 0;

	public MainScreen() {
		if (firstRun) {
			sceneState = STATE_SPLASH;
			firstRun = false;
		} else {
			sceneState = STATE_MENU_ACTIONS;
		}
	}

	/**
	 * Must run before paint or handleKey, since both dereference game, midlet and the arrays set
	 * here.
	 */
	public void initialize(Display gameCanvas, CMidlet cmidlet) {
		pageImage = null;
		pageIndex = 0;
		selectionIndex = 0;
		game = gameCanvas;
		midlet = cmidlet;
		soundImages = new Image[2];
		soundImages[0] = GameEngine.loadImage("sound_0.png");
		soundImages[1] = GameEngine.loadImage("sound_1.png");
		menuImages = new Image[16];
		menuImages[0] = GameEngine.loadImage("Menu_0.png");
		menuImages[1] = GameEngine.loadImage("Menu_1.png");
		menuImages[2] = GameEngine.loadImage("Menu_2.png");
		menuImages[3] = GameEngine.loadImage("Menu_3.png");
		menuImages[4] = GameEngine.loadImage("Menu_4.png");
		menuImages[5] = GameEngine.loadImage("Menu_5.png");
		menuImages[6] = GameEngine.loadImage("Menu_6.png");
		menuImages[7] = GameEngine.loadImage("Menu_7.png");
		menuImages[8] = GameEngine.loadImage("Menu_8.png");
		menuImages[9] = GameEngine.loadImage("Menu_9.png");
		menuImages[10] = GameEngine.loadImage("Menu_10.png");
		menuImages[11] = GameEngine.loadImage("Menu_11.png");
		menuImages[12] = GameEngine.loadImage("Menu_12.png");
		menuImages[13] = GameEngine.loadImage("Menu_13.png");
		menuImages[14] = GameEngine.loadImage("Menu_14.png");
		menuImages[15] = GameEngine.loadImage("Menu_15.png");
		// Starts the particle effect with 25 particles and randomized parameters; the menu,
		// options and story painters draw it, and release calls AlphaMaskEffects.release.
		AlphaMaskEffects.initParticles(25);
		AlphaMaskEffects.configureParticles((byte) GameEngine.randomRange(1, 3),
				(byte) GameEngine.randomRange(2, 4), (short) 200, (byte) 1, 0, 0);
		AlphaMaskEffects.startParticles();
		saveData = new byte[6];
		// A first byte of -1 in a one-byte read marks the record as empty. Only a non-empty record
		// has three bytes copied into this slot's part of saveData; otherwise those bytes keep
		// their zero default.
		if (ArchiveStore.getRecordBytes((byte) 1, 1)[0] != -1) {
			byte[] loadData = ArchiveStore.getRecordBytes((byte) 1, 3);
			saveData[0] = loadData[0];
			saveData[1] = loadData[1];
			saveData[2] = loadData[2];
			System.out.println("存档1：" + saveData[0] + ":" + saveData[1] + ":"
					+ saveData[2]);
		}
		if (ArchiveStore.getRecordBytes((byte) 2, 1)[0] != -1) {
			byte[] loadData = ArchiveStore.getRecordBytes((byte) 2, 3);
			saveData[3] = loadData[0];
			saveData[4] = loadData[1];
			saveData[5] = loadData[2];
			System.out.println("存档2：" + saveData[3] + ":" + saveData[4] + ":"
					+ saveData[5]);
		}
		// Starts at slot 0 each time the menu is set up; choosing load in handleKey overwrites it
		// before the state change.
		Display.selectedSlot = 0;
		// A pending showCredits request overrides the state the constructor chose and jumps to the
		// story. The flag is cleared, so it fires once.
		if (game.showCredits) {
			game.showCredits = false;
			sceneState = STATE_STORY;
			game.textBox.clearText();
		}
		GameEngine.midiFileName = "fm.mid";
		// The handler lives only long enough to run the Credits script, then is released.
		ScriptHandler scene = new ScriptHandler("word", game);
		scene.engine.addScriptImmediately("Credits");
		scene.release();
		// Both tables stay parallel. With the option, position 1 is code 7 (more games) and
		// word_5.png; without it, position 1 is code 4 with word_1.png.
		if (game.moreGamesEnabled) {
			wordCodes = new byte[] { 9, 7, 4, 5, 6, 12 };
			wordImages = new Image[6];
			wordImages[0] = GameEngine.loadImage("word_0.png");
			wordImages[1] = GameEngine.loadImage("word_5.png");
			wordImages[2] = GameEngine.loadImage("word_1.png");
			wordImages[3] = GameEngine.loadImage("word_2.png");
			wordImages[4] = GameEngine.loadImage("word_3.png");
			wordImages[5] = GameEngine.loadImage("word_4.png");
		} else {
			wordCodes = new byte[] { 9, 4, 5, 6, 12 };
			wordImages = new Image[5];
			wordImages[0] = GameEngine.loadImage("word_0.png");
			wordImages[1] = GameEngine.loadImage("word_1.png");
			wordImages[2] = GameEngine.loadImage("word_2.png");
			wordImages[3] = GameEngine.loadImage("word_3.png");
			wordImages[4] = GameEngine.loadImage("word_4.png");
		}
		// Leaves the text box empty, so whichever text scene paints first fills it.
		game.textBox.clearText();
	}

	/**
	 * Resets sceneState to 0, but firstRun stays false, so the next constructor still replaces
	 * that with STATE_MENU_ACTIONS.
	 */
	public void release() {
		game = null;
		frameCount = 0;
		sceneState = 0;
		pageIndex = 0;
		if (menuImages != null) {
			for (int i = 0; i < menuImages.length; i++) {
				if (menuImages[i] != null) {
					menuImages[i] = null;
				}
			}
			menuImages = null;
		}
		if (soundImages != null) {
			for (int i = 0; i < soundImages.length; i++) {
				if (soundImages[i] != null) {
					soundImages[i] = null;
				}
			}
			soundImages = null;
		}
		pageImage = null;
		if (wordImages != null) {
			for (int i = 0; i < wordImages.length; i++) {
				if (wordImages[i] != null) {
					wordImages[i] = null;
				}
			}
			wordImages = null;
		}
		saveData = null;
		aboutText = null;
		AlphaMaskEffects.release();
	}

	public void paint(Graphics g) {
		// Restores the full-screen clip first, because paintSaveSlot narrows it to single digit
		// cells.
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		switch (sceneState) {
		case STATE_SPLASH:
			paintSplash(g);
			break;
		case STATE_SOUND_PROMPT:
			paintSoundPrompt(g);
			break;
		case STATE_MENU:
			paintMenu(g);
			break;
		case STATE_MENU_ACTIONS:
			paintMenuButtons(g);
			break;
		case STATE_SOUND_TOGGLE:
			paintSoundToggle(g);
			break;
		case STATE_HELP:
			paintHelp(g);
			break;
		case STATE_ABOUT:
			paintAbout(g);
			break;
		case STATE_MORE_GAMES:
			paintMoreGames(g);
			break;
		case STATE_OPTIONS:
			paintOptions(g);
			break;
		case STATE_STORY:
			paintStory(g);
			break;
		case STATE_COPYRIGHT:
			paintCopyright(g);
			break;
		default:
			break;
		}
		// Incremented after every scene, including states with no painter.
		frameCount++;
	}

	private void paintSplash(Graphics g) {
		// Each page shows for 46 painted frames: once frameCount passes 45 the page advances and
		// both images are dropped. A key press advances the page at once through handleKey.
		if (frameCount > 45) {
			frameCount = 0;
			pageIndex++;
			pageImage = null;
			game.splashImage = null;
		}
		if (GameEngine.publisherMode) {
			// In publisher mode page 0 draws game.splashImage on a colour taken from labels
			// entries 5 to 7, then the sphinx page; any later page index hands over to the sound
			// prompt.
			switch (pageIndex) {
			case 0:
				// Entries 5 to 7 are parsed as decimal red, green and blue components; a
				// non-numeric entry throws NumberFormatException.
				g.setColor(Integer.parseInt(GameEngine.labels[5]), Integer.parseInt(GameEngine.labels[6]), Integer
						.parseInt(GameEngine.labels[7]));
				g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
				// Centred with anchor 0 (top-left): on a 176-wide screen a 120-wide image gets x =
				// (176 - 120) / 2 = 28.
				g.drawImage(game.splashImage,
						(Display.screenWidth - game.splashImage.getWidth()) / 2,
						(Display.screenHeight - game.splashImage.getHeight()) / 2, 0);
				break;
			case 1:
				if (pageImage == null) {
					pageImage = GameEngine.loadImage("sphinx.png");
				}
				g.setColor(0);
				g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
				g.drawImage(pageImage, (Display.screenWidth - pageImage.getWidth())
						/ 2, (Display.screenHeight - pageImage.getHeight()) / 2, 0);
				break;
			default:
				pageImage = null;
				game.splashImage = null;
				pageIndex = 0;
				sceneState = STATE_SOUND_PROMPT;
				game.textBox.clearText();
			}
		} else {
			// Outside publisher mode there are three pages: 001.png and 002.png on white (16777215
			// is 0xFFFFFF), then sphinx.png on black; page index 3 hands over to the sound prompt.
			switch (pageIndex) {
			case 0:
				if (pageImage == null) {
					pageImage = GameEngine.loadImage("001.png");
				}
				g.setColor(16777215);
				g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
				g.drawImage(pageImage, (Display.screenWidth - pageImage.getWidth())
						/ 2, (Display.screenHeight - pageImage.getHeight()) / 2, 0);
				break;
			case 1:
				if (pageImage == null) {
					pageImage = GameEngine.loadImage("002.png");
				}
				g.setColor(16777215);
				g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
				g.drawImage(pageImage, (Display.screenWidth - pageImage.getWidth())
						/ 2, (Display.screenHeight - pageImage.getHeight()) / 2, 0);
				break;
			case 2:
				if (pageImage == null) {
					pageImage = GameEngine.loadImage("sphinx.png");
				}
				g.setColor(0);
				g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
				g.drawImage(pageImage, (Display.screenWidth - pageImage.getWidth())
						/ 2, (Display.screenHeight - pageImage.getHeight()) / 2, 0);
				break;
			default:
				// Resets pageIndex so the counter is clean for the next run through the splash,
				// and clears the text box for the next scene.
				pageImage = null;
				pageIndex = 0;
				sceneState = STATE_SOUND_PROMPT;
				game.textBox.clearText();
			}
		}
	}

	/**
	 * The two sound images sit either side of the vertical centre: the first ends at
	 * screenHeight/2, and the second starts one pixel below it.
	 */
	private void paintSoundPrompt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		g.drawImage(soundImages[0],
				(Display.screenWidth - soundImages[0].getWidth()) / 2, Display.screenHeight
						/ 2 - soundImages[0].getHeight(), 0);
		g.drawImage(soundImages[1],
				(Display.screenWidth - soundImages[1].getWidth()) / 2,
				Display.screenHeight / 2 + 1, 0);
		game.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
	}

	/**
	 * Title screen that waits for any key. menuImages[3] is skipped whenever frameCount % 5 is 0,
	 * so it blinks; anchor 3 is HCENTER|VCENTER.
	 */
	private void paintMenu(Graphics g) {
		g.drawImage(menuImages[0], 0, 0, 0);
		g.drawImage(menuImages[1], Display.screenWidth / 2, Display.screenHeight - 125, 17);
		g.drawImage(menuImages[14], Display.screenWidth / 2, Display.screenHeight
				- menuImages[14].getHeight() - 2, 17);
		if (frameCount % 5 != 0) {
			g.drawImage(menuImages[3], Display.screenWidth / 2, Display.screenHeight - 20, 3);
		}
		AlphaMaskEffects.drawParticles(g, 0, 0);
	}

	private void paintMenuButtons(Graphics g) {
		g.drawImage(menuImages[0], 0, 0, 0);
		g.drawImage(menuImages[1], Display.screenWidth / 2, Display.screenHeight - 125, 17);
		g.drawImage(menuImages[14], Display.screenWidth / 2, Display.screenHeight
				- menuImages[14].getHeight() - 2, 17);
		// menuImages[2] is drawn with its right edge at the centre, then again through
		// GameEngine.drawImageRegion with argument 2 starting at the centre.
		g.drawImage(menuImages[2], Display.screenWidth / 2 - menuImages[2].getWidth(),
				Display.screenHeight - 40, 0);
		GameEngine.drawImageRegion(menuImages[2], g, 0, 0, menuImages[2].getWidth(),
				menuImages[2].getHeight(), 2, Display.screenWidth / 2, Display.screenHeight - 40,
				0);
		// The arrow pair moves by frameCount % 2, one pixel toward and away from the centre on
		// alternate frames. Anchor 24 (TOP|RIGHT) puts the left arrow's right edge at the computed
		// x.
		g.drawImage(menuImages[4], Display.screenWidth / 2
				- menuImages[2].getWidth() + 40 - frameCount % 2,
				Display.screenHeight - 35, 24);
		GameEngine.drawImageRegion(menuImages[4], g, 0, 0, menuImages[4].getWidth(),
				menuImages[4].getHeight(), 2, Display.screenWidth / 2
						+ menuImages[2].getWidth() - 40 + frameCount % 2,
				Display.screenHeight - 35, 0);
		// Shows the caption of the highlighted entry; handleMenuKey keeps selectionIndex inside
		// wordImages by wrapping.
		g.drawImage(wordImages[selectionIndex], Display.screenWidth / 2,
				Display.screenHeight - 30, 17);
		AlphaMaskEffects.drawParticles(g, 0, 0);
	}

	/**
	 * Draws the slot label, then three value fields 24 pixels apart (+3, +27, +51 past the label).
	 * Each field clips to a 7x9 cell, draws menuImages[11] shifted 70 pixels left into it, then
	 * calls TextPager.drawDigits 7 pixels further right. With a 50-wide label on a 240 screen,
	 * startX = (240 - 122) / 2 = 59, and the fields start at x 112, 136 and 160.
	 */
	private void paintSaveSlot(Graphics g, int slot, int yPos) {
		// each slot keeps three bytes in saveData
		int offset = 0;
		if (slot == 1) {
			offset = 3;
		}
		int startX = (Display.screenWidth - (menuImages[10].getWidth() + 72)) / 2;
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		g.drawImage(menuImages[10], startX, yPos, 0);
		g.setClip(startX + menuImages[10].getWidth() + 3, yPos + 2, 7, 9);
		g.drawImage(menuImages[11], startX + menuImages[10].getWidth() + 3 - 70,
				yPos + 2, 0);
		TextPager.drawDigits(g, menuImages[11], (saveData[offset + 0]),
				startX + menuImages[10].getWidth() + 10, yPos + 1, 7, 11, 2, true);
		g.setClip(startX + menuImages[10].getWidth() + 27, yPos + 2, 7, 9);
		g.drawImage(menuImages[11], startX + menuImages[10].getWidth() + 27 - 70,
				yPos + 2, 0);
		TextPager.drawDigits(g, menuImages[11], (saveData[offset + 1]),
				startX + menuImages[10].getWidth() + 34, yPos + 1, 7, 11, 2, true);
		g.setClip(startX + menuImages[10].getWidth() + 51, yPos + 2, 7, 9);
		g.drawImage(menuImages[11], startX + menuImages[10].getWidth() + 51 - 70,
				yPos + 2, 0);
		TextPager.drawDigits(g, menuImages[11], (saveData[offset + 2]),
				startX + menuImages[10].getWidth() + 58, yPos + 1, 7, 11, 2, true);
	}

	/**
	 * Mode 0 lists both slots with the load/delete cursor; mode 1 shows the delete confirmation
	 * for slotIndex.
	 */
	private void paintOptions(Graphics g) {
		g.drawImage(menuImages[0], 0, 0, 0);
		g.drawImage(menuImages[1], Display.screenWidth / 2, Display.screenHeight - 90, 17);
		g.drawImage(menuImages[6], Display.screenWidth / 2, 0, 17);
		GameEngine.drawImageRegion(menuImages[6], g, 0, 0, menuImages[6].getWidth(),
				menuImages[6].getHeight(), 1, Display.screenWidth / 2, 0
						+ menuImages[6].getHeight() - 2, 17);
		g.drawImage(menuImages[14], Display.screenWidth / 2, Display.screenHeight
				- menuImages[14].getHeight() - 2, 17);
		int top = 0;
		int startX = (Display.screenWidth - (menuImages[9].getWidth() + 10)) / 2;
		switch (menuMode) {
		case 0:
			g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
			// Each highlight image is drawn only for the row that is not selected: menuImages[7]
			// when slotIndex is 1, and menuImages[8] when slotIndex is 0.
			if (slotIndex != 0) {
				g.drawImage(menuImages[7], Display.screenWidth / 2, top + 23, 17);
			}
			g.drawImage(menuImages[9], startX, top + 27, 0);
			// Slot numbers are shown as 1 and 2, one digit each, beside menuImages[9].
			TextPager.drawDigits(g, menuImages[11], 1, startX + menuImages[9].getWidth()
					+ 3, top + 1 + 27, 7, 11, 1, false);
			paintSaveSlot(g, 0, 52 + top);
			g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
			if (slotIndex != 1) {
				g.drawImage(menuImages[8], Display.screenWidth / 2, top + 23
						+ menuImages[7].getHeight(), 17);
			}
			g.drawImage(menuImages[9], startX, top + 82, 0);
			TextPager.drawDigits(g, menuImages[11], 2, startX + menuImages[9].getWidth()
					+ 3, top + 1 + 82, 7, 11, 1, false);
			paintSaveSlot(g, 1, 107 + top);
			g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
			// menuImages[5] at the top and its region copy below it shift by one pixel in opposite
			// directions on alternate frames.
			g.drawImage(menuImages[5], Display.screenWidth / 2, 0 - frameCount % 2, 17);
			GameEngine.drawImageRegion(menuImages[5], g, 0, 0, menuImages[5].getWidth(),
					menuImages[5].getHeight(), 1, Display.screenWidth / 2, 0
							+ (menuImages[6].getHeight() - 2)
							+ (menuImages[6].getHeight() - 2)
							- menuImages[5].getHeight() + frameCount % 2, 17);
			g.drawImage(menuImages[2], Display.screenWidth / 2
					- menuImages[2].getWidth(), Display.screenHeight - 40, 0);
			GameEngine.drawImageRegion(menuImages[2], g, 0, 0, menuImages[2].getWidth(),
					menuImages[2].getHeight(), 2, Display.screenWidth / 2, Display.screenHeight - 40,
					0);
			g.drawImage(menuImages[4], Display.screenWidth / 2
					- menuImages[2].getWidth() + 40 - frameCount % 2,
					Display.screenHeight - 35, 24);
			GameEngine.drawImageRegion(menuImages[4], g, 0, 0, menuImages[4].getWidth(),
					menuImages[4].getHeight(), 2, Display.screenWidth / 2
							+ menuImages[2].getWidth() - 40 + frameCount % 2,
					Display.screenHeight - 35, 0);
			// The bottom caption follows cursorIndex: menuImages[12] for load and menuImages[13]
			// for delete.
			if (cursorIndex == 0) {
				g.drawImage(menuImages[12], Display.screenWidth / 2, Display.screenHeight - 30, 17);
			} else {
				g.drawImage(menuImages[13], Display.screenWidth / 2, Display.screenHeight - 30, 17);
			}
			break;
		case 1:
			g.drawImage(menuImages[7], Display.screenWidth / 2, top + 23, 17);
			g.drawImage(menuImages[8], Display.screenWidth / 2, top + 23
					+ menuImages[7].getHeight(), 17);
			g.drawImage(menuImages[13], Display.screenWidth / 2, top + 23
					+ menuImages[7].getHeight() - 30, 17);
			g.drawImage(menuImages[9], startX, top + 23 + menuImages[7].getHeight(), 0);
			// The number shown is 1 + slotIndex, matching the numbering used in mode 0.
			TextPager.drawDigits(g, menuImages[11], 1 + slotIndex,
					startX + menuImages[9].getWidth() + 3, top + 23
							+ menuImages[7].getHeight(), 7, 11, 1, false);
			break;
		}
		AlphaMaskEffects.drawParticles(g, 0, 0);
		game.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
	}

	/**
	 * The screen shows labels[1] as the address, but the confirm key in handleKey opens
	 * game.moreGamesUrl.
	 */
	private void paintMoreGames(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		g.setColor(16777215);
		g.drawString("更多游戏", Display.screenWidth / 2, 5, 17);
		g.drawString("请访问：" + GameEngine.labels[1], Display.screenWidth / 2, Display.screenHeight / 2,
				17);
		g.drawLine(Display.screenWidth / 2 - 40, 30, Display.screenWidth / 2 + 40, 30);
		game.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
	}

	private void paintSoundToggle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		// Reads GameEngine.midiWanted every frame, so the text updates as soon as handleKey
		// toggles it.
		if (GameEngine.midiWanted) {
			TextPager.drawOutlinedString(g, "音乐：开", Display.screenWidth / 2, Display.screenHeight / 2,
					16777215, 0, 17);
		} else {
			TextPager.drawOutlinedString(g, "音乐：关", Display.screenWidth / 2, Display.screenHeight / 2,
					16777215, 0, 17);
		}
		game.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
	}

	private void paintHelp(Graphics g) {
		game.paintHelp(g);
	}

	private void paintAbout(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		g.setColor(16777215);
		g.drawString("关　于", Display.screenWidth / 2, 2, 17);
		game.drawBorder(g, 0, 0, Display.screenWidth, Display.screenHeight);
		// Fills the box only while it is empty, so later frames keep the page that handleKey moved
		// to. The height is rounded down to whole lines: with a 208-pixel screen and 16-pixel
		// lines, (208 - 50) / 16 = 9 lines, giving 144.
		if (game.textBox.isEmpty()) {
			if (GameEngine.publisherMode) {
				aboutText = ("游戏名称：#r镜花奇缘" + "#r代理发行：#r"
						+ GameEngine.labels[2] + "#r内容提供：#r示例工作室"
						+ "#r客服电话：" + GameEngine.labels[3] + "#r客服邮箱：" + GameEngine.labels[8]);
			}
			game.textBox.setText(aboutText, Display.screenWidth - 20,
					(Display.screenHeight - 50) / game.textBox.getLineHeight()
							* game.textBox.getLineHeight(), false, 0, 16777215);
		}
		game.textBox.drawText(g, 10, 30);
		// The page counter appears only when the text spans more than one page.
		if (game.textBox.getPageCount() > 1) {
			g.drawString(game.textBox.getPageIndex() + " / " + game.textBox.getPageCount(),
					Display.screenWidth / 2, Display.screenHeight - 25, 17);
		}
	}

	private void paintStory(Graphics g) {
		g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		g.drawImage(menuImages[15], Display.screenWidth / 2, 30, 17);
		game.drawBorder(g, 0, 0, Display.screenWidth, Display.screenHeight);
		if (game.textBox.isEmpty()) {
			String story = "纷纷陨落人间坠#r一同死生#r共赴黄泉#r前缘再续新曲#r舍却繁华终不悔#r神仙美眷#r白玉无瑕#r萦绕梦里千回#r路长梦短无寻处#r自从别后#r再度相逢#r总是情愁滋味#r若说没奇缘#r今生偏又遇著他#r若说有奇缘#r奈何尽付东流水";
			// Space left under the heading image, rounded down to whole lines. For example, 208 -
			// 60 - 40 = 108, and with 16-pixel lines that gives 6 lines, or 96.
			int gap = (Display.screenHeight - 60 - menuImages[15].getHeight())
					/ game.textBox.getLineHeight() * game.textBox
					.getLineHeight();
			game.textBox.setText(story, Display.screenWidth - 20, gap, false, gap, 16777215);
		}
		// Text starts 10 pixels below the heading image, which is drawn at y 30.
		game.textBox.drawPage(g, 10, 30 + menuImages[15].getHeight() + 10, -2, 0, true);
		AlphaMaskEffects.drawParticles(g, 0, 0);
	}

	public void handleKey(int key) {
		switch (sceneState) {
		// Any key skips the current splash page without waiting for the frame count.
		// game.splashImage stays loaded until the timed path or the last page drops it.
		case STATE_SPLASH:
			frameCount = 0;
			pageIndex++;
			pageImage = null;
			break;
		case STATE_SOUND_PROMPT:
			// Codes 8, -6 and 103 turn music on and -7 turns it off; any other key leaves
			// midiWanted unchanged. Every key moves on to the title.
			if (key == 8 || key == -6 || key == 103) {
				GameEngine.midiWanted = true;
			} else if (key == -7) {
				GameEngine.midiWanted = false;
			}
			sceneState = STATE_MENU;
			break;
		case STATE_MENU:
			sceneState = STATE_MENU_ACTIONS;
			break;
		case STATE_MENU_ACTIONS:
			handleMenuKey(key);
			break;
		case STATE_SOUND_TOGGLE:
			if (key == 8 || key == -6 || key == 103) {
				GameEngine.midiWanted = !GameEngine.midiWanted;
			} else if (key == -7) {
				sceneState = STATE_MENU_ACTIONS;
			}
			break;
		case STATE_HELP:
			game.onHelpKey(key);
			break;
		case STATE_ABOUT:
			if (key == 116 || key == 1) {
				game.textBox.previousPage();
			} else if (key == 98 || key == 6) {
				game.textBox.nextPage();
			} else if (key == -7) {
				game.textBox.clearText();
				sceneState = STATE_MENU_ACTIONS;
			}
			break;
		case STATE_MORE_GAMES:
			// Confirming opens the URL and then exits the MIDlet, so the menu is not shown again.
			if (key == -6 || key == 8 || key == 53) {
				midlet.openUrl(game.moreGamesUrl);
				midlet.exit();
			} else if (key == -7) {
				sceneState = STATE_MENU_ACTIONS;
			}
			break;
		case STATE_OPTIONS:
			switch (menuMode) {
			case 0:
				// The two slots wrap in both directions, and changing the slot resets the cursor
				// to load.
				if (key == 116 || key == 1) {
					slotIndex--;
					if (slotIndex < 0) {
						slotIndex = 1;
					}
					cursorIndex = 0;
				} else if (key == 98 || key == 6) {
					slotIndex++;
					if (slotIndex > 1) {
						slotIndex = 0;
					}
					cursorIndex = 0;
				} else if (key == 104 || key == 5) {
					cursorIndex++;
					if (cursorIndex > 1) {
						cursorIndex = 0;
					}
				} else if (key == 102 || key == 2) {
					cursorIndex--;
					if (cursorIndex < 0) {
						cursorIndex = 1;
					}
				} else if (key == 103 || key == 8 || key == -6) {
					if (cursorIndex == 0) {
						// Loading hands the chosen slot to Display through the static selectedSlot
						// before the state change.
						Display.selectedSlot = slotIndex;
						Display.changeState((byte) 3, 10);
					} else {
						menuMode = 1;
					}
				} else if (key == -7) {
					sceneState = STATE_MENU_ACTIONS;
				}
				break;
			case 1:
				if (key == 103 || key == 8 || key == -6) {
					// Slot 0 is record 1 and slot 1 is record 2. The matching three saveData bytes
					// are zeroed so the list shows zeros without reading the store again.
					ArchiveStore.emptyRecord((byte) (slotIndex + 1));
					if (slotIndex == 0) {
						saveData[0] = 0;
						saveData[1] = 0;
						saveData[2] = 0;
					} else {
						saveData[3] = 0;
						saveData[4] = 0;
						saveData[5] = 0;
					}
					menuMode = 0;
				} else if (key == -7) {
					menuMode = 0;
				}
				break;
			}
			break;
		case STATE_RESERVED_8:
			sceneState = STATE_MENU;
			break;
		// A Java switch matches by value, not by position, so STATE_STORY and STATE_COPYRIGHT
		// still reach their cases below this default.
		default:
			break;
		case STATE_STORY:
			if (key == -7) {
				sceneState = STATE_MENU_ACTIONS;
				game.textBox.clearText();
			}
			break;
		case STATE_COPYRIGHT:
			handleCopyrightKey(key);
			break;
		}
	}

	public void keyReleased(int keyCode) {
	}

	/**
	 * Left/right wrap over the menu length: with six entries, left from 0 goes to 5 and right from
	 * 5 goes to 0. Confirm acts on the code at that position, not on the index.
	 */
	private void handleMenuKey(int key) {
		if (key == 102 || key == 2) {
			selectionIndex--;
			if (selectionIndex < 0) {
				selectionIndex = (byte) (wordImages.length - 1);
			}
		} else if (key == 104 || key == 5) {
			selectionIndex++;
			if (selectionIndex > wordImages.length - 1) {
				selectionIndex = 0;
			}
		} else if (key == 103 || key == 8 || key == -6) {
			switch (wordCodes[selectionIndex]) {
			case 4:
				sceneState = STATE_SOUND_TOGGLE;
				break;
			case 5:
				sceneState = STATE_HELP;
				// Help and about clear the shared text box on entry so their content is laid out
				// fresh.
				game.textBox.clearText();
				break;
			case 6:
				sceneState = STATE_ABOUT;
				game.textBox.clearText();
				break;
			case 7:
				sceneState = STATE_MORE_GAMES;
				break;
			case 9:
				sceneState = STATE_OPTIONS;
				break;
			case 12:
				midlet.exit();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Unlike paintAbout, it rounds the text height to a fixed step of 25 rather than the box's
	 * line height: (208 - 50) / 25 * 25 = 150.
	 */
	public void paintCopyright(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
		g.setColor(16777215);
		String str = "版权声明";
		g.drawString(str, (Display.screenWidth >> 1), 10, Graphics.TOP | Graphics.HCENTER);
		str = "您正在使用的应用程序由示例工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
		if (game.textBox.isEmpty()) {
			game.textBox.setText(str, Display.screenWidth - 20,
					(Display.screenHeight - 50) / 25 * 25, false, 0, 16777215);
		}
		game.textBox.drawText(g, 10, 30);
		if (game.textBox.getPageCount() > 1) {
			g.drawString(game.textBox.getPageIndex() + " / " + game.textBox.getPageCount(),
					Display.screenWidth / 2, Display.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
		}
		game.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
	}

	/**
	 * Paging works as in the about scene. Confirm continues to the sound prompt with a cleared
	 * text box, while -7 exits the MIDlet.
	 */
	public void handleCopyrightKey(int key) {
		if (key == 116 || key == 1) {
			game.textBox.previousPage();
		} else if (key == 98 || key == 6) {
			game.textBox.nextPage();
		} else if (key == -6 || key == 8 || key == 53) {
			sceneState = STATE_SOUND_PROMPT;
			game.textBox.clearText();
		} else if (key == -7) {
			midlet.exit();
		}
	}
}
