import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.archive.ArchiveStore;
import app.image.SpriteManager;
import app.io.BinaryReader;
import app.image.TileMap;
import app.pelterex.GameData;
import app.pelterex.LookupTable;
import app.pelterex.PelteRexStore;
import app.pelterex.TagStore;
import app.task.TaskStore;
import app.text.TextPager;

/**
 * The game canvas: owns the screens and the world, runs the loop thread, maps the keys and hands
 * them to the title, the script overlays or the heroes. gameState 0 is the title, 1 play, 2 a
 * full-screen page (game over, ending), 3 a pending load and 9 a script pause.
 */
public class Display extends Canvas implements Runnable {

	public static int screenWidth;
	public static int screenHeight;
	public static Random random = new Random();
	public static Font font;
	public static int frameCount = 0;
	public static byte gameState = 0;
	public static byte mode = 0;
	public static byte gameSpeed = 0;
	public static byte selectedSlot = 0;
	public static byte chapter = 0;
	public static byte mapId = 0;
	public static byte spawnPoint = 0;
	public static byte landSide = 0;
	public static byte landIndex = 0;
	public static byte landDoor = 0;
	public static Object landPending = null;
	public static int viewOffsetY = 120;
	public static byte scriptFlag = 0;
	public static int counterValue = 0;
	public static int statusValue = 0;
	static String[] slotTexts = new String[8];

	/** The canvas that the static entry points (changeState, release) act on. */
	static Display instance;
	static Thread thread;
	static boolean running = false;
	static boolean paused = false;
	/** A state change recorded by changeState, applied at the start of the next tick. */
	static byte nextState = -1;
	static int nextSub = 0;
	/** Pressed keys (positive) and released keys (stored as code + 1000) waiting for the loop. */
	int[] keyQueue = new int[16];
	int keyCount = 0;

	CMidlet midlet;
	TitleScreen title;
	HeroBattle hero;
	MonsterManager npcLayer;
	MonsterManager monsterLayer;
	MonsterManager objectLayer;
	MonsterManager effectLayer;
	ScriptHandler script;
	TextPager textBox;
	Image[] images;
	Image splashImage;
	Player player = new Player();

	String[][] tableRows;
	String titleText;
	String subtitleText;
	String captionText;
	String mapName;
	String extraText;
	int stageIndex;
	int[] equipmentIds;
	int regionWidth;
	int regionHeight;
	short[][] boxData = new short[0][3];
	byte[] heroFlags = new byte[2];
	int[] randomDrops = { 100, 101, 102 };
	/**
	 * Monster templates, one row per monster kind: [0] hp, [1] wait, [2] damage, [3] defense, [4]
	 * drop count, then cumulative weight and item pairs.
	 */
	LookupTable templates;
	long startTime;
	boolean gameOver;
	int deathTimer;
	boolean areaShown;
	String areaName;
	int targetMonster = -1;
	boolean targetLocked;
	int targetTimer;
	int aimedIndex = -1;
	int triggerIndex = -1;
	int lastHitIndex = -1;
	int hitFlashTimer;
	boolean showCredits;
	boolean moreGamesEnabled;
	String moreGamesUrl;
	String message;
	int messageTimer;
	/** The help page shown, an index into tableRows. */
	int helpPage;
	/** Where the party arrived through a door, for isSameDoor. */
	int arriveX;
	int arriveY;

	/** The holder the script's op 3 names. */
	static class Player {
		String name;
	}

	public Display(CMidlet midlet) {
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		textBox = new TextPager(font, 0, 0);
		splashImage = GameEngine.loadResources("/info.dat");
		moreGamesUrl = GameEngine.labels[1];
		moreGamesEnabled = moreGamesUrl != null && moreGamesUrl.length() > 0;
		images = new Image[29];
		for (int i = 0; i < images.length; i++) {
			images[i] = GameEngine.loadImage("ui_" + i + ".png");
		}
		ArchiveStore.setStoreName("save");
		ArchiveStore.setArchiveAmount((byte) 2, true);
	}

	protected void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	/** Enters the title: the first title of the process starts at the logo, later ones at the menu. */
	public void reset() {
		if (title != null) {
			title.release();
		}
		nextState = -1;
		gameState = 0;
		title = new TitleScreen();
		title.open(this, midlet);
	}

	public void showNotify() {
		paused = false;
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void hideNotify() {
		paused = true;
		GameEngine.stopMidi();
	}

	public static void release() {
		running = false;
		thread = null;
		GameEngine.stopMidi();
		Display d = instance;
		if (d == null) {
			return;
		}
		if (d.title != null) {
			d.title.release();
			d.title = null;
		}
		d.endPlay();
		d.textBox.releaseResources();
	}

	public static void changeState(byte state, int sub) {
		nextState = state;
		nextSub = sub;
	}

	public static void setSlotText(byte slot, String text) {
		slotTexts[slot] = text;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				try {
					tick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				repaint();
				serviceRepaints();
			}
			long wait = 50 / (gameSpeed < 1 ? 1 : gameSpeed) - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait < 5 ? 5 : wait);
			} catch (InterruptedException e) {
			}
		}
	}

	private void tick() {
		if (nextState != -1) {
			byte state = nextState;
			nextState = -1;
			enterState(state, nextSub);
		}
		int count;
		int[] keys = new int[keyQueue.length];
		synchronized (keyQueue) {
			count = keyCount;
			System.arraycopy(keyQueue, 0, keys, 0, count);
			keyCount = 0;
		}
		for (int i = 0; i < count; i++) {
			if (keys[i] >= 900) {
				onKeyReleased(keys[i] - 1000);
			} else {
				onKey(keys[i]);
			}
		}
		switch (gameState) {
		case 0:
			GameEngine.playMidi((byte) -1);
			break;
		case 1:
			frameCount++;
			script.engine.pollCommands();
			if (mode == 2) {
				hero.updateScroll();
			}
			hero.update();
			npcLayer.update();
			monsterLayer.update();
			effectLayer.update();
			monsterLayer.tickRespawn();
			countDown();
			break;
		case 2:
		case 9:
			if (script != null) {
				script.engine.pollCommands();
			}
			break;
		}
	}

	private void countDown() {
		if (messageTimer > 0 && --messageTimer == 0) {
			message = null;
		}
		if (hitFlashTimer > 0) {
			hitFlashTimer--;
		}
	}

	/** Applies a change recorded by changeState: the first argument is the next gameState. */
	private void enterState(byte state, int sub) {
		if (state == 3) {
			switch (sub) {
			case 10:
				startPlay();
				break;
			case 3:
			case 4:
				changeMap();
				break;
			case 8:
				endPlay();
				reset();
				break;
			default:
				gameState = 1;
				break;
			}
		} else if (state == 2) {
			gameState = 2;
			statusValue = sub;
			GameEngine.stopMidi();
		} else {
			gameState = state;
		}
	}

	/** Play from the chosen slot: an empty slot is a new game. */
	private void startPlay() {
		if (title != null) {
			title.release();
			title = null;
		}
		GameEngine.stopMidi();
		try {
			GameData.load("/item.dat");
			BinaryReader reader = new BinaryReader("/monster.dat");
			templates = new LookupTable();
			templates.load(reader);
			reader.close();
			TaskStore.allocate(8, 8, 5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		PelteRexStore.init(30, 6);
		TagStore.init();
		SpriteManager.initSpriteTypes(16, FIXED_SPRITES.length);
		for (int i = 0; i < FIXED_SPRITES.length; i++) {
			SpriteManager.loadCharacterData(FIXED_TYPES[i], FIXED_SPRITES[i], i);
		}
		new TileMap(screenWidth, screenHeight, 16, true);
		TileMap.loadSpriteProperties("sprite.pro");
		hero = new HeroBattle(this);
		npcLayer = newLayer((byte) 0, 40);
		monsterLayer = newLayer((byte) 1, 40);
		objectLayer = newLayer((byte) 2, 20);
		effectLayer = newLayer((byte) 4, 60);
		boxData = new short[0][3];
		script = new ScriptHandler("main", this);
		script.engine.addScriptImmediately("Start");
		mapId = 0;
		chapter = 0;
		mode = 0;
		hero.load(selectedSlot);
		landIndex = mapId;
		loadMap();
		if (hero.loadedFromDisk) {
			hero.setPosition(0, hero.savedExpBonus, hero.savedDropBonus);
			hero.setPosition(1, hero.savedExpBonus, hero.savedDropBonus);
			refreshView();
		}
		startTime = System.currentTimeMillis();
		gameOver = false;
		deathTimer = 0;
		gameState = 1;
	}

	private MonsterManager newLayer(byte type, int count) {
		MonsterManager layer = new MonsterManager(true, this);
		layer.levelup(count, type);
		layer.allocate(count);
		return layer;
	}

	/** A door or exit: the destination map is landIndex and the arrival point landDoor. */
	private void changeMap() {
		byte from = mapId;
		mapId = landIndex;
		spawnPoint = landDoor;
		loadMap();
		// The door back to the map just left stays shut until the party steps off it.
		landIndex = from;
		gameState = 1;
	}

	/**
	 * Runs the map's set-up class, which names the map file (op 60), loads it with its units and
	 * puts the party at the arrival point spawnPoint, or at the map's start tile for 0.
	 */
	private void loadMap() {
		script.engine.addScriptImmediately("map" + mapId);
		SpriteManager.releaseAll(false);
		TileMap.loadMap(mapName);
		TileMap.loadSprites(null, npcLayer, monsterLayer, objectLayer);
		npcLayer.clearStates();
		monsterLayer.clearStates();
		objectLayer.clearStates();
		effectLayer.reset();
		targetMonster = -1;
		aimedIndex = -1;
		triggerIndex = -1;
		lastHitIndex = -1;
		areaShown = false;
		hero.initBattle();
		int x = TileMap.getViewX() + screenWidth / 2;
		int y = TileMap.getViewY() + screenHeight / 2;
		int door = spawnPoint == 0 ? -1 : npcLayer.indexOf(spawnPoint);
		if (door != -1) {
			x = npcLayer.getX(door);
			y = npcLayer.getY(door);
		}
		hero.setPosition(0, x, y);
		hero.setPosition(1, x, y);
		arriveX = x;
		arriveY = y;
		refreshView();
	}

	/** Frees the play objects; the title follows. */
	private void endPlay() {
		if (script != null) {
			script.release();
			script = null;
		}
		if (hero != null) {
			hero.freeResources();
			hero = null;
			npcLayer.dispose();
			monsterLayer.dispose();
			objectLayer.dispose();
			effectLayer.dispose();
			TileMap.unload(true);
			SpriteManager.releaseAll(true);
			PelteRexStore.release();
		}
		mode = 0;
	}

	// ── keys ─────────────────────────────────

	/**
	 * Soft keys become -6/-7; digits, * and # stay raw; arrows and select become their game
	 * action.
	 */
	private int mapKey(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			return keyCode;
		}
		if (keyCode >= 0) {
			return keyCode;
		}
		return getGameAction(keyCode);
	}

	private void queueKey(int code) {
		synchronized (keyQueue) {
			if (keyCount < keyQueue.length) {
				keyQueue[keyCount++] = code;
			}
		}
	}

	protected void keyPressed(int keyCode) {
		queueKey(mapKey(keyCode));
	}

	protected void keyReleased(int keyCode) {
		queueKey(mapKey(keyCode) + 1000);
	}

	protected void keyRepeated(int keyCode) {
		if (gameState == 0 && title != null) {
			title.onKeyRepeated(mapKey(keyCode));
		}
	}

	protected void pointerPressed(int x, int y) {
		int key = GameEngine.mapTouchToKey(x, y);
		if (key != 0) {
			queueKey(key);
		}
	}

	protected void pointerReleased(int x, int y) {
		int key = GameEngine.mapTouchToKey(x, y);
		if (key != 0) {
			queueKey(key + 1000);
		}
	}

	private void onKey(int key) {
		switch (gameState) {
		case 0:
			title.onKey(key);
			break;
		case 1:
		case 9:
			if (script.handleMessageKey(key) || script.handleHeadKey(key) || script.handleTextBoxKey(key)
					|| script.handleProgressKey(key)) {
				return;
			}
			if (gameState != 1 || ScriptHandler.inPlay) {
				return;
			}
			if ((key == 53 || key == 8) && targetMonster != -1 && mode == 0) {
				talk(targetMonster);
				return;
			}
			switch (mode) {
			case 0:
				hero.onKeyDown(key);
				break;
			case 1:
				hero.onDirPressed(key);
				break;
			case 2:
				hero.onDirHeld(key);
				break;
			}
			break;
		case 2:
			// Any key leaves the game-over or ending page for the title.
			if (statusValue == 9) {
				showCredits = true;
			}
			endPlay();
			reset();
			break;
		}
	}

	private void onKeyReleased(int key) {
		if (gameState != 1 || ScriptHandler.inPlay) {
			return;
		}
		switch (mode) {
		case 0:
			hero.onKeyUp(key);
			break;
		case 1:
			hero.onDirReleased(key);
			break;
		case 2:
			hero.onDirHeldRelease(key);
			break;
		}
	}

	/**
	 * Talking to an NPC: a finished task handed in here runs its end class, an event task for
	 * this NPC completes and runs its finish class, otherwise the NPC's own class (its label) runs.
	 */
	private void talk(int npc) {
		int kind = monsterLayer.getKind(npc);
		int group = monsterLayer.getGroup(npc);
		int done = TaskStore.notifyEvent(kind, group);
		if (done >= 0) {
			script.runScript(TaskStore.getFinishScriptName(done));
		} else if (TaskStore.collectMatchingTasks(kind, group, 0) > 0) {
			script.runScript(TaskStore.getEndScriptName(TaskStore.doneTaskIndices[0]));
		} else {
			script.runScript(monsterLayer.getLabel(npc));
		}
	}

	// ── paint ────────────────────────────────

	protected void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		switch (gameState) {
		case 0:
			if (title != null) {
				title.paint(g);
			}
			break;
		case 1:
		case 9:
			paintWorld(g);
			break;
		case 2:
			paintPage(g);
			break;
		default:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			break;
		}
	}

	private void paintWorld(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		TileMap.paint(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		objectLayer.paint(g);
		npcLayer.paint(g);
		monsterLayer.paint(g);
		hero.paint(g);
		effectLayer.paint(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		monsterLayer.drawAndMoveDrops(g);
		monsterLayer.drawDamageTexts(g);
		paintHud(g);
		script.paintHeadDialog(g);
		script.paintTextBox(g);
		script.paintProgressBar(g);
		script.paintMessage(g);
		script.paintFade(g);
	}

	private void paintHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int i = HeroBattle.heroIndex;
		int line = font.getHeight();
		if (mode == 0) {
			GameEngine.drawHealthBar(g, hero.hp[i], hero.maxHp[i], 4, 4, 60, 5, 0, 0xff0000, 0xffffff);
			GameEngine.drawHealthBar(g, hero.mp[i], hero.maxMp[i], 4, 11, 60, 5, 0, 0x0000ff, 0xffffff);
			TextPager.drawOutlinedString(g, "Lv" + hero.level, 68, 2, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
		}
		TextPager.drawOutlinedString(g, "$" + PelteRexStore.money, screenWidth - 4, 2, 0xffff00, 0, Graphics.TOP | Graphics.RIGHT);
		if (titleText != null) {
			TextPager.drawOutlinedString(g, titleText, screenWidth / 2, 2 + line, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (areaShown && areaName != null) {
			TextPager.drawOutlinedString(g, areaName, screenWidth / 2, screenHeight / 3, 0xffff00, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (hitFlashTimer > 0 && lastHitIndex != -1) {
			int[] state = monsterLayer.monsterState[lastHitIndex];
			GameEngine.drawHealthBar(g, state[0], state[1], screenWidth / 2 - 40, 4 + 2 * line, 80, 5, 0, 0xff0000, 0xffffff);
		}
		if (message != null) {
			TextPager.drawOutlinedString(g, message, screenWidth / 2, screenHeight - 2 * line, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** The game-over (5) and ending (9) pages; a key goes on to the title. */
	private void paintPage(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		String text = statusValue == 9 ? "全剧终" : "游戏结束";
		TextPager.drawOutlinedString(g, text, screenWidth / 2, screenHeight / 2 - font.getHeight(), 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(g, 0, 0, screenWidth, screenHeight);
	}

	// ── drawing helpers ──────────────────────

	public void drawSoftKeys(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, screenWidth, screenHeight);
		TextPager.drawOutlinedString(g, "确定", x + 2, y + h - 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
		TextPager.drawOutlinedString(g, "返回", x + w - 2, y + h - 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void drawPageKeys(Graphics g, int x, int y, int w, int h) {
		if (textBox.canScrollUp()) {
			TextPager.drawArrowUp(g, x + w / 2, y + h - 30, 0xffffff, 0, 6);
		}
		if (textBox.hasNextPage()) {
			TextPager.drawArrowDown(g, x + w / 2, y + h - 10, 0xffffff, 0, 6);
		}
		TextPager.drawOutlinedString(g, "返回", x + w - 2, y + h - 2, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void drawBorder(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x8BB8AB);
		g.drawRect(x + 2, y + 2, w - 5, h - 5);
		g.setColor(0x4F5B57);
		g.drawRect(x + 4, y + 4, w - 9, h - 9);
	}

	/** Help: one page per row of the word script's table, paged with up and down. */
	public void paintHelp(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBorder(g, 0, 0, screenWidth, screenHeight);
		if (tableRows == null || tableRows.length == 0) {
			drawSoftKeys(g, 0, 0, screenWidth, screenHeight);
			return;
		}
		g.setColor(0xffffff);
		g.drawString(tableRows[helpPage][0], screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER);
		if (textBox.isEmpty()) {
			int height = (screenHeight - 60) / textBox.getLineHeight() * textBox.getLineHeight();
			textBox.setText(tableRows[helpPage][1], screenWidth - 20, height, false, 0, 0xffffff);
		}
		textBox.drawText(g, 10, 30);
		g.setColor(0xffffff);
		g.drawString((helpPage + 1) + " / " + tableRows.length, screenWidth / 2, screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
		drawPageKeys(g, 0, 0, screenWidth, screenHeight);
	}

	public void onHelpKey(int key) {
		if (key == 50 || key == 1) {
			helpPage = helpPage > 0 ? helpPage - 1 : tableRows.length - 1;
			textBox.clearText();
		} else if (key == 56 || key == 6) {
			helpPage = helpPage < tableRows.length - 1 ? helpPage + 1 : 0;
			textBox.clearText();
		} else if (key == -7) {
			helpPage = 0;
			textBox.clearText();
			TitleScreen.state = 3;
		}
	}

	/** Markers above an entity: 0 task to take, 1 task done, 2 task running, 3 selected. */
	public void drawFrame(Graphics g, int x, int y, int frame) {
		g.setClip(0, 0, screenWidth, screenHeight);
		TextPager.drawOutlinedString(g, FRAME_MARKS[frame], x, y, FRAME_COLORS[frame], 0, Graphics.TOP | Graphics.HCENTER);
	}

	/** Item icons are 16 x 16 cells of ui_23. */
	public void drawItemIcon(Graphics g, int x, int y, int icon) {
		Image strip = images[23];
		int cells = strip.getWidth() / 16;
		GameEngine.drawImageRegion(strip, g, (icon % cells) * 16, 0, 16, 16, 0, x, y, 0);
	}

	// ── services ─────────────────────────────

	public void showMessage(String text) {
		message = text;
		messageTimer = 40;
	}

	public void refreshStatus() {
		repaint();
	}

	/** The camera follows the leader, kept inside the map. */
	public void refreshView() {
		int i = HeroBattle.heroIndex;
		int x = hero.getX(i) - screenWidth / 2;
		int y = hero.getY(i) - screenHeight / 2;
		x = Math.max(0, Math.min(x, TileMap.getPixelWidth() - screenWidth));
		y = Math.max(0, Math.min(y, TileMap.getPixelHeight() - screenHeight));
		TileMap.setViewPosition(x, y);
	}

	public void refresh() {
		refreshView();
	}

	public void scrollToTile(int tileX, int tileY, int tileSize) {
		int x = tileX * tileSize - screenWidth / 2;
		int y = tileY * tileSize - screenHeight / 2;
		x = Math.max(0, Math.min(x, TileMap.getPixelWidth() - screenWidth));
		y = Math.max(0, Math.min(y, TileMap.getPixelHeight() - screenHeight));
		TileMap.setViewPosition(x, y);
	}

	/** True for the door back to the map just left while the leader still stands where it arrived. */
	public boolean isSameDoor(int index, int row) {
		int i = HeroBattle.heroIndex;
		return index == row && GameEngine.abs(hero.getX(i) - arriveX) < 24 && GameEngine.abs(hero.getY(i) - arriveY) < 24;
	}

	public int findTemplate(int kind) {
		return kind;
	}

	public int getHp(int template) {
		return templates.getValue(template, 0);
	}

	public int getWaitTime(int template) {
		return templates.getValue(template, 1);
	}

	public int getDamage(int template) {
		return templates.getValue(template, 2);
	}

	public int getDefense(int template) {
		return templates.getValue(template, 3);
	}

	public int getMaxDrops(int template) {
		return templates.getValue(template, 4);
	}

	public int getDropWeight(int template, int j) {
		return templates.getValue(template, 5 + j * 2);
	}

	public int getDropItem(int template, int j) {
		return templates.getValue(template, 6 + j * 2);
	}

	/** Stat bonus of a bag item: the item's column, plus the bag slot's own bonus when asked. */
	private int itemStat(int id, boolean withSlot, int index, int column, int offset) {
		return GameData.getField(id, column) + (withSlot ? PelteRexStore.getSlotAt(index, offset) : 0);
	}

	public int itemAttack(int id, boolean withSlot, int index) {
		return itemStat(id, withSlot, index, 7, 1);
	}

	public int itemDefense(int id, boolean withSlot, int index) {
		return itemStat(id, withSlot, index, 8, 2);
	}

	public int itemHp(int id, boolean withSlot, int index) {
		return itemStat(id, withSlot, index, 9, 3);
	}

	public int itemMp(int id, boolean withSlot, int index) {
		return itemStat(id, withSlot, index, 10, 4);
	}

	public int itemAgility(int id, boolean withSlot, int index) {
		return itemStat(id, withSlot, index, 11, 5);
	}

	// ── script hooks ─────────────────────────

	public void enterPlay() {
	}

	public void enterSubState() {
	}

	public void refreshSlots() {
	}

	public void applyFlag(byte value) {
		heroFlags[0] = value;
	}

	public void openMenu(byte page) {
	}

	public void setStringField(byte index, String value) {
		setSlotText(index, value);
	}

	public void applyTriple(int a, int b, int c) {
		landIndex = (byte) a;
		landDoor = (byte) b;
		landSide = (byte) c;
		changeState((byte) 3, 3);
	}

	public void flushData() {
		hero.save(selectedSlot, false);
	}

	public void closeSession() {
		changeState((byte) 3, 8);
	}

	private static final short[] FIXED_TYPES = { 201, 202, 5 };
	private static final String[] FIXED_SPRITES = { "hero", "hero", "ship" };
	private static final String[] FRAME_MARKS = { "!", "?", "…", "▼" };
	private static final int[] FRAME_COLORS = { 0xffff00, 0x00ff00, 0xcccccc, 0xffffff };
}
