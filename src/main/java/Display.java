import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.archive.ArchiveStore;
import app.image.SpriteManager;
import app.image.TileMap;
import app.io.BinaryReader;
import app.pelterex.GameData;
import app.pelterex.ItemBag;
import app.pelterex.LookupTable;
import app.pelterex.PelteRexStore;
import app.pelterex.TagStore;
import app.task.TaskStore;
import app.text.TextPager;

/**
 * The game canvas: owns the screens and the world, runs the loop thread, maps the keys and hands
 * them to the title, the script overlays or the heroes. gameState 0 is the title, 1 play, 2 a
 * full-screen page (game over, ending) and 9 a script pause; changeState(3, sub) loads a save or
 * a map and goes on in play.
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
	/** The full-screen page shown in gameState 2: 5 game over, 9 the ending. */
	int page;
	/** The in-game menu page: -1 closed, 0 the list, 1 bag, 2 skills, 3 tasks, 4 equipment, 5 the shop. */
	int menuPage = -1;
	/** The cursor on the list, skills, tasks and shop pages. */
	int menuIndex;
	/** The outcome of the last choice, shown at the foot of the menu. */
	String menuNote;
	/** In the shop, whether the list is the bag to sell from rather than the goods to buy. */
	boolean selling;
	/** The help page shown, an index into tableRows. */
	int helpPage;
	/** Where the party arrived, and whether the leader is still standing there (isSameDoor). */
	int arriveX;
	int arriveY;
	boolean onArrival;
	/** Where the ship lay when the dive began. */
	int seaX;
	int seaY;
	/** The area attribute under the ship when its banner came up, and how long it has shown. */
	int areaAttribute;
	int areaTimer;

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

	/**
	 * Returns to the title. startApp calls it from the host's thread, so the loop applies it at
	 * its next tick.
	 */
	public void reset() {
		changeState((byte) 0, 0);
	}

	/** Enters the title: the first title of the process starts at the logo, later ones at the menu. */
	private void enterTitle() {
		dropTitle();
		endPlay();
		nextState = -1;
		gameState = 0;
		// Assigned once open has loaded everything, so no paint meets a half-open title.
		TitleScreen screen = new TitleScreen();
		screen.open(this, midlet);
		title = screen;
	}

	/** Frees the title screen; the field is cleared first so that no paint meets it released. */
	private void dropTitle() {
		TitleScreen screen = title;
		title = null;
		if (screen != null) {
			screen.release();
		}
	}

	/** The host and startApp may both call this; the loop thread is started once. */
	public synchronized void showNotify() {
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
		// Called from the loop itself when a key exits; otherwise the loop's last tick ends first.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
		thread = null;
		GameEngine.stopMidi();
		Display d = instance;
		if (d == null) {
			return;
		}
		d.dropTitle();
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
			script.engine.pollCommands();
			if (menuPage != -1) {
				break;
			}
			frameCount++;
			if (mode == 2) {
				hero.updateScroll();
			} else {
				hero.update();
			}
			npcLayer.update();
			monsterLayer.update();
			effectLayer.update();
			monsterLayer.tickRespawn();
			if (mode == 1) {
				// The hero's own update moves the view on foot only; at sea it follows the ship.
				refreshView();
				// The banner shows for a while; leaving the area it names lets the next one show.
				int attribute = TileMap.getAttribute(hero.getX(0), hero.getY(0));
				if (!areaShown) {
					areaTimer = 0;
				} else if (areaTimer++ == 0) {
					areaAttribute = attribute;
				} else if (attribute != areaAttribute) {
					areaShown = false;
				}
			} else if (mode == 2) {
				scrollView(hero.scrollX, hero.scrollY);
			}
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
		int i = HeroBattle.heroIndex;
		if (GameEngine.abs(hero.getX(i) - arriveX) >= 24 || GameEngine.abs(hero.getY(i) - arriveY) >= 24) {
			onArrival = false;
		}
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
			case 6:
			case 7:
				// The dive is over (6 with its catch, 7 out of patience): back to the sea where it
				// started.
				mapId = SEA_MAP;
				spawnPoint = 0;
				loadMap();
				hero.setPosition(0, seaX, seaY);
				refreshView();
				gameState = 1;
				break;
			case 8:
				enterTitle();
				break;
			default:
				gameState = 1;
				break;
			}
		} else if (state == 2) {
			gameState = 2;
			page = sub;
			GameEngine.stopMidi();
		} else if (state == 0) {
			enterTitle();
		} else {
			gameState = state;
		}
	}

	/** Play from the chosen slot: an empty slot is a new game. */
	private void startPlay() {
		dropTitle();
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
		hero.load(selectedSlot);
		mode = mapId == SEA_MAP ? (byte) 1 : (byte) 0;
		landIndex = mapId;
		loadMap();
		if (hero.loadedFromDisk) {
			hero.setPosition(0, hero.loadedX, hero.loadedY);
			hero.setPosition(1, hero.loadedX, hero.loadedY);
			refreshView();
		}
		startTime = System.currentTimeMillis();
		gameOver = false;
		deathTimer = 0;
		gameState = 1;
	}

	private MonsterManager newLayer(byte type, int count) {
		MonsterManager layer = new MonsterManager(true, this);
		layer.initLayer(count, type);
		layer.allocate(count);
		return layer;
	}

	/** A door or exit: the destination map is landIndex and the arrival point landDoor. */
	private void changeMap() {
		byte from = mapId;
		mapId = landIndex;
		spawnPoint = landDoor;
		// Row 100 leads to the sea (landSide 1, the ship); exits from it land on foot.
		mode = landSide;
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
		if (mode == 2) {
			hero.rollDrop();
			return;
		}
		if (mode == 1) {
			hero.spawnShip();
		} else {
			hero.initBattle();
		}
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
		onArrival = true;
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

	/**
	 * Keys reach only the canvas on screen, so a key also ends a pause: MicroEmulator sends a late
	 * hideNotify after startApp shows the canvas that is already current.
	 */
	private void queueKey(int code) {
		paused = false;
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
					|| script.handlePagedTextKey(key)) {
				return;
			}
			if (gameState != 1 || ScriptHandler.inPlay) {
				return;
			}
			if (menuPage != -1) {
				onMenuKey(key);
				return;
			}
			if (key == -6 && mode == 0) {
				openMenu((byte) 0);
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
				if (key == 48) {
					// Key 0 dives where the ship lies.
					seaX = hero.getX(0);
					seaY = hero.getY(0);
					mode = 2;
					mapId = DIVE_MAP;
					loadMap();
					break;
				}
				hero.onSeaKeyDown(key);
				break;
			case 2:
				hero.onScrollKeyDown(key);
				break;
			}
			break;
		case 2:
			// Any key leaves the game-over or ending page for the title.
			if (page == 9) {
				showCredits = true;
			}
			enterTitle();
			break;
		}
	}

	private void onKeyReleased(int key) {
		if (gameState != 1 || ScriptHandler.inPlay || menuPage != -1) {
			return;
		}
		switch (mode) {
		case 0:
			hero.onKeyUp(key);
			break;
		case 1:
			hero.onSeaKeyUp(key);
			break;
		case 2:
			hero.onScrollKeyUp(key);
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
		if (mode == 2) {
			paintHook(g);
		} else {
			hero.paint(g);
		}
		effectLayer.paint(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		// At sea drops sink: they are marked where they lie and fetched by diving.
		if (mode == 1) {
			monsterLayer.drawDropMarkers(g);
		} else {
			monsterLayer.drawAndMoveDrops(g);
		}
		monsterLayer.drawDamageTexts(g);
		paintHud(g);
		script.paintHeadDialog(g);
		script.paintTextBox(g);
		script.paintPagedText(g);
		script.paintMessage(g);
		script.paintFade(g);
		if (menuPage != -1) {
			paintMenu(g);
		}
	}

	/** The dive's hook: a line from the surface down to the hook box the walkers must miss. */
	private void paintHook(Graphics g) {
		int x = hero.scrollX - TileMap.getViewX();
		int y = hero.scrollY - TileMap.getViewY();
		g.setColor(0xffffff);
		g.drawLine(x, -TileMap.getViewY(), x, y);
		g.setColor(hero.dropPending ? 0xffff00 : 0xc0c0c0);
		g.drawRect(x + hero.hookBoxX, y + hero.hookBoxY, hero.hookBoxWidth, hero.hookBoxHeight);
	}

	private void paintHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int i = HeroBattle.heroIndex;
		int line = font.getHeight();
		if (mode == 0) {
			bar(g, hero.hp[i], hero.maxHp[i], 34, 4, 60, 0xff0000);
			bar(g, hero.mp[i], hero.maxMp[i], 34, 11, 60, 0x0000ff);
			TextPager.drawOutlinedString(g, "Lv" + hero.level, 68, 2, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
		} else if (mode == 1) {
			bar(g, hero.stamina, hero.maxStamina, 34, 4, 60, 0xff0000);
			bar(g, hero.fireTimer, hero.fireInterval, 34, 11, 60, 0xffff00);
		} else {
			bar(g, hero.patience, hero.maxPatience, 34, 4, 60, 0x00ff00);
		}
		TextPager.drawOutlinedString(g, "$" + PelteRexStore.money, screenWidth - 4, 2, 0xffff00, 0, Graphics.TOP | Graphics.RIGHT);
		if (titleText != null) {
			TextPager.drawOutlinedString(g, titleText, screenWidth / 2, 2 + line, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (areaShown && areaTimer < 60 && areaName != null) {
			TextPager.drawOutlinedString(g, areaName, screenWidth / 2, screenHeight / 3, 0xffff00, 0, Graphics.TOP | Graphics.HCENTER);
		}
		if (hitFlashTimer > 0 && lastHitIndex != -1) {
			int[] state = monsterLayer.monsterState[lastHitIndex];
			bar(g, state[0], state[1], screenWidth / 2, 4 + 2 * line, 80, 0xff0000);
		}
		if (message != null) {
			TextPager.drawOutlinedString(g, message, screenWidth / 2, screenHeight - 2 * line, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** A HUD bar centred on x; drawHealthBar leaves its clip set, so the full clip comes back. */
	private void bar(Graphics g, int value, int max, int x, int y, int width, int colour) {
		GameEngine.drawHealthBar(g, value, max, x, y, width, 5, 0, colour, 0xffffff);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** The game-over (5) and ending (9) pages; a key goes on to the title. */
	private void paintPage(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		String text = page == 9 ? "全剧终" : "游戏结束";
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
			TitleScreen.state = TitleScreen.STATE_MENU;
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
		scrollView(hero.getX(HeroBattle.heroIndex), hero.getY(HeroBattle.heroIndex));
	}

	/** Centres the view on a map point, kept inside the map. */
	private void scrollView(int x, int y) {
		x = Math.max(0, Math.min(x - screenWidth / 2, TileMap.getPixelWidth() - screenWidth));
		y = Math.max(0, Math.min(y - screenHeight / 2, TileMap.getPixelHeight() - screenHeight));
		TileMap.setViewPosition(x, y);
	}

	public void refresh() {
		refreshView();
	}

	public void scrollToTile(int tileX, int tileY, int tileSize) {
		scrollView(tileX * tileSize, tileY * tileSize);
	}

	/**
	 * True for the door back to the map just left until the leader has stepped off the spot where
	 * it arrived.
	 */
	public boolean isSameDoor(int index, int row) {
		return index == row && onArrival;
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
		return GameData.getField(id, column) + (withSlot ? PelteRexStore.getSubValue(index, offset) : 0);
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

	// ── in-game menu ─────────────────────────

	private void onMenuKey(int key) {
		boolean up = key == 50 || key == 1;
		boolean down = key == 56 || key == 6;
		boolean fire = key == 53 || key == 8 || key == -6;
		int hotkey = hotkeyOf(key);
		int i = HeroBattle.heroIndex;
		ItemBag bag = PelteRexStore.records;
		if (key == -7) {
			menuPage = menuPage == 0 || menuPage == 5 ? -1 : 0;
			menuIndex = 0;
			menuNote = null;
			return;
		}
		if (menuPage == 5 && (key == 52 || key == 2 || key == 54 || key == 5)) {
			selling = !selling;
			menuIndex = 0;
			menuNote = null;
			return;
		}
		switch (menuPage == 5 && selling ? 1 : menuPage) {
		case 0:
			menuIndex = step(menuIndex, up, down, MENU_ITEMS.length);
			if (fire && menuIndex == MENU_ITEMS.length - 1) {
				menuNote = hero.save(selectedSlot, false) ? "保存成功" : "保存失败";
			} else if (fire) {
				menuPage = menuIndex + 1;
				menuIndex = 0;
				menuNote = null;
			}
			break;
		case 1:
			bag.setSize(1, MENU_ROWS);
			if (up) {
				bag.moveBackOne();
			} else if (down) {
				bag.moveForwardOne();
			} else if (bag.getCount() == 0) {
				menuNote = "没有物品";
			} else if (fire && menuPage == 5) {
				menuNote = "出售" + GameData.getName(bag.currentId());
				PelteRexStore.addMoneyPercent(1, SELL_PERCENT);
			} else if (fire && GameData.getGroupId(bag.currentId()) == 0) {
				menuNote = EQUIP_NOTES[hero.equipSelected(i)];
			} else if (fire && GameData.getGroupId(bag.currentId()) == 1) {
				String name = GameData.getName(bag.currentId());
				menuNote = hero.useItem(bag.currentId(), i) ? "使用" + name : "无须使用" + name;
			} else if (hotkey != -1 && menuPage == 1 && GameData.getGroupId(bag.currentId()) == 1) {
				PelteRexStore.bindSlot(hotkey);
				hero.hotkeys[hotkey][i] = (byte) hotkey;
				menuNote = "快捷键:" + GameData.getName(bag.currentId());
			}
			break;
		case 2:
			menuIndex = step(menuIndex, up, down, 10);
			int skill = skillRow(menuIndex);
			if (fire || key == 54 || key == 5) {
				menuNote = SKILL_NOTES[hero.upgradeSkill(skill)];
			} else if (key == 52 || key == 2) {
				menuNote = hero.downgradeSkill(skill) == 0 ? "技能降级" : "已是最低级";
			} else if (hotkey != -1 && hero.skillLevel(skill) == 0) {
				menuNote = "尚未习得";
			} else if (hotkey != -1) {
				hero.hotkeys[hotkey][i] = (byte) (100 + skill);
				menuNote = "快捷键:" + hero.skillNames[skill];
			}
			break;
		case 3:
			menuIndex = step(menuIndex, up, down, TaskStore.getActiveCount());
			break;
		case 4:
			menuIndex = step(menuIndex, up, down, 5);
			short worn = hero.items[menuIndex + 5 * i][0];
			if (fire && worn != -1) {
				hero.unequip(menuIndex, i);
				menuNote = "卸下" + GameData.getName(worn);
			}
			break;
		case 5:
			menuIndex = step(menuIndex, up, down, equipmentIds.length);
			if (fire && equipmentIds.length > 0) {
				// The shop sells through TagStore's list of every item: its cursor goes to the
				// chosen id, and spendMoney pays for one.
				ItemBag stock = TagStore.records;
				while (stock.getAbsolutePos() > 0) {
					stock.moveBackOne();
				}
				stock.setSize(1, MENU_ROWS);
				for (int k = 0; k < equipmentIds[menuIndex]; k++) {
					stock.moveForwardOne();
				}
				menuNote = BUY_NOTES[PelteRexStore.spendMoney(1)];
			}
			break;
		}
	}

	/** The hotkey a digit, * or # stands for (HeroBattle.onKeyDown), or -1. */
	private static int hotkeyOf(int key) {
		for (int k = 0; k < HOTKEYS.length; k++) {
			if (HOTKEYS[k] == key) {
				return k;
			}
		}
		return -1;
	}

	private static int step(int index, boolean up, boolean down, int count) {
		if (count == 0) {
			return 0;
		}
		if (up) {
			return index > 0 ? index - 1 : count - 1;
		}
		if (down) {
			return index < count - 1 ? index + 1 : 0;
		}
		return index;
	}

	/** The leader's five skills (rows 0-4 or 10-14), then the five joint ones (5-9). */
	private static int skillRow(int index) {
		return index < 5 ? index + (HeroBattle.heroIndex == 0 ? 0 : 10) : index;
	}

	private void paintMenu(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x1E2523);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawBorder(g, 0, 0, screenWidth, screenHeight);
		int line = font.getHeight() + 2;
		int y = 10 + line;
		int i = HeroBattle.heroIndex;
		g.setColor(0xffffff);
		g.drawString(menuPage == 5 ? (selling ? "商店·出售" : "商店·购买") : menuPage == 0 ? "菜单" : MENU_ITEMS[menuPage - 1], screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER);
		g.drawString("$" + PelteRexStore.money, screenWidth - 10, 8, Graphics.TOP | Graphics.RIGHT);
		String detail = null;
		switch (menuPage == 5 && selling ? 1 : menuPage) {
		case 0:
			for (int k = 0; k < MENU_ITEMS.length; k++) {
				menuLine(g, MENU_ITEMS[k], y + k * line, k == menuIndex);
			}
			// The six hotkeys in the keypad's layout, two to a row.
			for (int k = 0; k < HOTKEYS.length; k++) {
				g.drawString((char) HOTKEYS[k] + " " + hotkeyText(k), 14 + k % 2 * (screenWidth / 2 - 8), y + (MENU_ITEMS.length + 1 + k / 2) * line, Graphics.TOP | Graphics.LEFT);
			}
			detail = "Lv" + hero.level + "　HP" + hero.hp[i] + "/" + hero.maxHp[i] + "　MP" + hero.mp[i] + "/" + hero.maxMp[i]
					+ "#r攻" + hero.attack[i] + "　防" + hero.defense[i] + "　敏" + hero.agility[i] + "#r经验" + hero.exp + "/" + hero.expToNext;
			break;
		case 1:
			ItemBag bag = PelteRexStore.records;
			bag.setSize(1, MENU_ROWS);
			for (int k = 0; k < MENU_ROWS && bag.getIndexAt(k) != -1 && bag.getIndexAt(k) < bag.getCount(); k++) {
				int index = bag.getIndexAt(k);
				int id = bag.getId(index);
				menuLine(g, GameData.getName(id) + " x" + bag.getAmount(index) + (menuPage == 5 ? " $" + GameData.getPrice(id) * SELL_PERCENT / 100 : ""), y + k * line, k == bag.getPos());
			}
			if (bag.getCount() > 0) {
				detail = GameData.getDescription(bag.currentId());
				if (GameData.getGroupId(bag.currentId()) == 0) {
					int[] diff = hero.computeStatDiff(i);
					detail += "#r生命" + sign(diff[0]) + " 灵力" + sign(diff[1]) + " 攻击" + sign(diff[2]) + "#r防御" + sign(diff[3]) + " 闪避" + sign(diff[4]);
				}
			}
			break;
		case 2:
			for (int k = 0; k < 10; k++) {
				int skill = skillRow(k);
				menuLine(g, hero.skillNames[skill] + " Lv" + hero.skillLevel(skill), y + k * line, k == menuIndex);
			}
			int skill = skillRow(menuIndex);
			detail = "技能点:" + hero.skillPoints + "#r消耗:" + hero.skillMpCost(skill) + " 伤害:" + hero.skillDamage(skill) + " 升级需:" + hero.skillPointCost(skill);
			break;
		case 3:
			for (int k = 0; k < TaskStore.getActiveCount(); k++) {
				menuLine(g, TaskStore.getActiveTaskName(k), y + k * line, k == menuIndex);
			}
			if (TaskStore.getActiveCount() > 0) {
				detail = TaskStore.getActiveTaskDescription(menuIndex) + "#r" + TaskStore.getActiveTaskNote(menuIndex);
			}
			break;
		case 4:
			for (int k = 0; k < 5; k++) {
				short id = hero.items[k + 5 * i][0];
				menuLine(g, id == -1 ? "无" : GameData.getName(id), y + k * line, k == menuIndex);
			}
			if (hero.items[menuIndex + 5 * i][0] != -1) {
				detail = hero.describeSlot(menuIndex, i);
			}
			break;
		case 5:
			for (int k = 0; k < equipmentIds.length; k++) {
				menuLine(g, GameData.getName(equipmentIds[k]) + " $" + GameData.getPrice(equipmentIds[k]), y + k * line, k == menuIndex);
			}
			break;
		}
		if (menuNote != null) {
			detail = detail == null ? menuNote : menuNote + "#r" + detail;
		}
		if (detail != null) {
			textBox.clearText();
			textBox.setText(detail, screenWidth - 20, 4 * textBox.getLineHeight(), false, 0, 0xffffff);
			textBox.drawText(g, 10, screenHeight - 30 - 4 * textBox.getLineHeight());
			textBox.clearText();
		}
		drawSoftKeys(g, 0, 0, screenWidth, screenHeight);
	}

	private void menuLine(Graphics g, String text, int y, boolean selected) {
		g.setColor(selected ? 0x4F5B57 : 0x1E2523);
		g.fillRect(8, y - 1, screenWidth - 16, font.getHeight() + 2);
		g.setColor(selected ? 0xffff00 : 0xffffff);
		g.drawString(text, 14, y, Graphics.TOP | Graphics.LEFT);
	}

	/** What hotkey k holds for the leader: a skill and the cooldown it still has, or an item and its count, or "无". */
	private String hotkeyText(int k) {
		int value = hero.hotkeys[k][HeroBattle.heroIndex];
		if (value >= 100) {
			int left = hero.skillCooldownLeft(value - 100);
			return hero.skillNames[value - 100] + (left > 0 ? " 冷却" + left : "");
		}
		if (value == -1 || PelteRexStore.getSlotId(value) == -1) {
			return "无";
		}
		return PelteRexStore.getSlotName(value) + " x" + PelteRexStore.getSlotAmount(value);
	}

	private static String sign(int value) {
		return value >= 0 ? "+" + value : "" + value;
	}

	// ── script hooks ─────────────────────────

	/** Ops 5 and 6 set gameState themselves; the canvas has nothing more to do. */
	public void enterPlay() {
	}

	public void enterSubState() {
	}

	/** Nothing shows the slot texts, so there is nothing to lay out again. */
	public void refreshSlots() {
	}

	public void applyFlag(byte value) {
		heroFlags[0] = value;
	}

	/** Opens the in-game menu on a page; the script's op 32 opens the shop (5). */
	public void openMenu(byte page) {
		if (page == 5) {
			// Every map's stage set-up releases TagStore, so the shop's list of all items is
			// built when the shop opens.
			TagStore.init();
		}
		menuPage = page;
		menuIndex = 0;
		menuNote = null;
		selling = false;
	}

	public void setStringField(byte index, String value) {
		setSlotText(index, value);
	}

	public void goToMap(int map, int door, int side) {
		landIndex = (byte) map;
		landDoor = (byte) door;
		landSide = (byte) side;
		changeState((byte) 3, 3);
	}

	public void flushData() {
		hero.save(selectedSlot, false);
	}

	public void closeSession() {
		changeState((byte) 3, 8);
	}

	/** Sprites loaded once (216 the summon's bombs); slot 0 also stands in for every type a map does not load. */
	private static final short[] FIXED_TYPES = { 231, 201, 202, 5, 216 };
	private static final String[] FIXED_SPRITES = { "fx", "hero", "hero2", "ship", "bomb" };
	/** The sea is map 100 (a door on row 100 leads there) and the dive map 101. */
	private static final byte SEA_MAP = 100;
	private static final byte DIVE_MAP = 101;
	private static final String[] MENU_ITEMS = { "物品", "技能", "任务", "装备", "存档" };
	/** The share of an item's price, in percent, that the shop pays for it. */
	private static final int SELL_PERCENT = 50;
	private static final int MENU_ROWS = 8;
	private static final int[] HOTKEYS = { 49, 51, 55, 57, 42, 35 };
	private static final String[] EQUIP_NOTES = { "装备成功", "无法装备", "等级不足" };
	private static final String[] SKILL_NOTES = { "技能升级", "已满级", "技能点不足", "前置技能不足" };
	private static final String[] BUY_NOTES = { "购买成功", "背包已满", "金钱不足" };
	private static final String[] FRAME_MARKS = { "!", "?", "…", "▼" };
	private static final int[] FRAME_COLORS = { 0xffff00, 0x00ff00, 0xcccccc, 0xffffff };
}
