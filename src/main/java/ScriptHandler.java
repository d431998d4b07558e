/*
 * Runs the game's story scripts. The constructor loads a ScriptRunner from three resources under
 * /st/. As its ScriptHost, this class answers value ops through readValue and command ops through
 * isReady. A command handler either finishes at once and reports done, or reports not done so the
 * same op is polled again; popups, camera pans, unit walks, counters and prompts wait across
 * frames this way. The popups share game.textBox and pairs of active and dismissed flags: paint
 * methods draw while a popup is open, key methods set the dismissed flag, and the next poll of the
 * toggle method closes it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.pelterex.PelteRexStore;
import app.pelterex.TagStore;
import app.image.BaseEntity;
import app.image.TileMap;
import app.script.ScriptHost;
import app.script.ScriptRunner;
import app.task.TaskStore;

/**
 * 剧情脚本处理器 -- 弹出框、事件触发、单位移动等。
 *
 * 桥接 ScriptRunner（字节码解释器）和 Display，
 * 实现地图、单位、UI、任务等操作。
 */
public class ScriptHandler implements ScriptHost {
    /**
     * Created in the constructor with this handler as its host; release() shuts it down.
     */
    public ScriptRunner engine;
    public int callIndex = -1;
    int stepCount = 0;
    boolean waiting = false;

    Display game;
    /**
     * Last op seen by readValue or isReady; isReady sets it to -1 once a command reports done.
     */
    byte currentOp = 0;

    // ══ 头部弹窗 ═══════════════════════════
    boolean headActive = false;
    /**
     * Set by handleHeadKey; the next poll of toggleHeadDialog sees it, closes the dialog and
     * completes the op.
     */
    boolean headDismissed = false;
    Image headImage = null;
    /**
     * Portrait side taken from headType: 0 and 2 draw at the bottom left, 1 and 3 at the bottom
     * right.
     */
    byte headSide = 0;

    // ══ 文本框弹窗 ═════════════════════════
    boolean textPending = false;
    /**
     * The text box uses the same open, dismiss and close cycle as the head dialog, with
     * handleTextBoxKey setting textBoxDismissed.
     */
    boolean textBoxActive = false;
    boolean textBoxDismissed = false;

    // ══ 进度条弹窗 ═════════════════════════
    boolean pagedTextActive = false;
    /**
     * Reset to 0 each time the paged text opens or closes.
     */
    int progressValue = 0;
    /**
     * Set by handlePagedTextKey(); togglePagedText() consumes it on the next poll.
     */
    boolean pagedTextDismissed = false;

    // ══ 状态管理 ═══════════════════════════

    /** 是否在游玩状态 */
    static boolean inPlay = false;

    /** 保存的暂停前状态 */
    byte savedState = 0;

    // ══ 文本设置 ═══════════════════════════

    /** 待设置的文本内容 */
    String pendingText = null;

    /** 是否已设置待显示文本 */
    boolean textSet = false;

    /**
     * Shared by every op 25 call; tickCounter resets it to 0 when it passes the limit.
     */
    int tickCount = 0;

    /**
     * Frames of full black left; paintFade draws one and subtracts one per call, and
     * togglePagedText sets 10 on close.
     */
    int fadeFrames = 0;

    /**
     * Stored together with selectedCol by op 46 (setSelection); starts at -1.
     */
    int selectedRow = -1;

    int selectedCol = -1;

    /**
     * Lower and upper bounds stored by op 51 and read by op 52; both start at 0 until op 51 runs.
     */
    int rangeFrom;

    int rangeTo;

    /** 标志数组 (两组) */
    byte[] flags = new byte[2];

    /**
     * Toggled by ops 64 and 65 only.
     */
    boolean exitsLocked = false;

    // ══ 任务/对话 ═════════════════════════

    /** 待播放的任务脚本 Key */
    String pendingKey = "";

    /** 任务子状态 */
    byte messageState = 0;

    /** 提示计时器 */
    byte messageTimer = 0;

    /**
     * Builds the runner and loads the bytecode, string table and script names for scriptName, for
     * example "/st/intro.sct", "/st/intro.str" and "/st/intro.stn" for "intro". An IOException is
     * only printed, so activate() still runs with whatever got loaded. The shared static inPlay is
     * reset to false for the new handler.
     */
    public ScriptHandler(String scriptName, Display game) {
        engine = new ScriptRunner(this, false, 5, 5);
        this.game = game;
        engine.setDebug(false);
        try {
            engine.loadBytecode("/st/" + scriptName + ".sct");
            engine.loadStringTable("/st/" + scriptName + ".str");
            engine.loadScriptNames("/st/" + scriptName + ".stn");
        } catch (IOException e) { e.printStackTrace(); }
        engine.activate();
        inPlay = false;
    }

    /**
     * Shuts down the runner and clears inPlay. game is set to null, so any later call that touches
     * game throws a NullPointerException.
     */
    public void release() {
        engine.shutdown();
        inPlay = false;
        game = null;
    }

    // ═══════════════════════════════════════════════════════════
    // 辅助方法
    // ═══════════════════════════════════════════════════════════

    /**
     * 根据脚本类型选择对应的 BaseEntity 层。
     * 英雄类型 (3) 由调用方单独处理。
     */
    private BaseEntity selectLayer(int type) {
        // Only types 0, 1, 2 and 4 give a layer; any other type yields null. Callers call indexOf
        // on the result, so the hero's type 3 has to be handled before this is called.
        switch (type) {
            case 0: return game.npcLayer;
            case 1: return game.monsterLayer;        // monster
            case 2: return game.objectLayer;
            case 4: return game.effectLayer;
            default: return null;
        }
    }

    // ═══════════════════════════════════════════════════════════
    // ScriptHost 接口实现
    // ═══════════════════════════════════════════════════════════
    public int readValue(int opType) {
        // Records the op, then picks the value by op number; an op not listed here reads as 0.
        currentOp = (byte) opType;

        int result = 0;
        switch (opType) {
            case 41:
                result = Display.scriptFlag;
                break;

            case 52:
                // Uses the pair stored earlier by setRandomRange() (op 51).
                result = GameEngine.randomRange(rangeFrom, rangeTo);
                break;

            case 56:
                // Argument 0 of the current op is the task id; op 57 reads the first three
                // arguments.
                result = TaskStore.getTaskState(engine.getValueAt(0)); break;
            case 57:
                result = TaskStore.getTaskStatusFor(engine.getValueAt(0), engine.getValueAt(1), engine.getValueAt(2)); break;
            case 58: result = Display.counterValue; break;
            case 59: result = Display.statusValue; break;
            // hasRecord gives 0 when the task is active and 1 when it is not.
            case 68: result = hasRecord(engine.getValueAt(0)); break;
        }

        return result;
    }

    /**
     * Command ops are dispatched here. A handler that reports done completes the op; a false
     * result leaves the op pending, to be asked again on a later poll. Arguments come from
     * engine.getCmdValueAt(n), and string arguments are indexes into the string table passed
     * through engine.getString. An op number with no case returns false.
     */
    public boolean isReady(int opType) {
        if (currentOp != opType) {
            currentOp = (byte) opType;
        }

        boolean done = false;
        switch (opType) {
            // Cases 0 to 6 call their handler without assigning done, so for those ops isReady
            // returns false.
            case 0: initTable(engine.getCmdValueAt(0)); break;
            case 1: setTableRow(engine.getCmdValueAt(0), engine.getString(engine.getCmdValueAt(1)), engine.getString(engine.getCmdValueAt(2))); break;
            case 3: setPlayerName(engine.getString(engine.getCmdValueAt(0))); break;
            case 4: { setStringSlot(engine.getCmdValueAt(0), engine.getString(engine.getCmdValueAt(1))); break; }
            case 5: { enterStateOne(); break; }     // 进入游戏状态
            case 6: { enterStateTwo(); break; }     // 进入游戏状态
            case 7: done = placeSprite(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2), engine.getCmdValueAt(3)); break;
            case 8: done = setCamera(engine.getCmdValueAt(0), engine.getCmdValueAt(1)); break;
            case 9: done = centerCamera(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2)); break;
            case 10: done = toggleHeadDialog(engine.getCmdValueAt(0), engine.getString(engine.getCmdValueAt(1))); break;
            case 11: done = onTextInput(engine.getString(engine.getCmdValueAt(0)), engine.getCmdValueAt(1)); break;
            case 12: done = toggleTextBox(engine.getString(engine.getCmdValueAt(0))); break;
            case 13: done = togglePagedText(engine.getString(engine.getCmdValueAt(0))); break;
            case 14: done = beginPlay(); break;
            case 15: done = endPlay(); break;
            case 16: done = pauseState(); break;
            case 17: done = resumeState(); break;
            case 18: done = runScript(engine.getString(engine.getCmdValueAt(0))); break;
            case 19: done = setSpriteFrame(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2)); break;
            case 20: done = showSprite(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2)); break;
            case 21: done = addEffect(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2), engine.getCmdValueAt(3), engine.getCmdValueAt(4)); break;
            case 22: done = moveUnitTo(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2), engine.getCmdValueAt(3), engine.getCmdValueAt(4)); break;
            case 23: done = moveUnitAxis(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2), engine.getCmdValueAt(3), engine.getCmdValueAt(4), engine.getCmdValueAt(5)); break;
            case 24: done = setGameSpeed(engine.getCmdValueAt(0)); break;
            case 25: done = tickCounter(engine.getCmdValueAt(0)); break;
            case 26: done = setFadeFrames(engine.getCmdValueAt(0)); break;
            case 27: done = setSpriteHidden(engine.getCmdValueAt(0)); break;
            case 28: done = showMenu(); break;
            case 29: done = setSpriteFlip(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2)); break;
            case 30: done = refreshScreen(); break;
            case 31: done = applyFlag(engine.getCmdValueAt(0)); break;
            case 32: done = openMenu(); break;
            case 33: done = setStringField(engine.getCmdValueAt(0), engine.getString(engine.getCmdValueAt(1))); break;
            case 34: done = applyTriple(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2)); break;
            case 35: done = flushData(); break;
            case 36: done = closeSession(); break;
            case 37: done = idle(); break;
            case 38: done = idleTwo(); break;
            case 39: done = allocSkillTable(engine.getCmdValueAt(0)); break;
            case 40: done = setSkillRecord(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2), engine.getCmdValueAt(3), engine.getCmdValueAt(4), engine.getCmdValueAt(5), engine.getCmdValueAt(6), engine.getCmdValueAt(7), engine.getCmdValueAt(8), engine.getCmdValueAt(9), engine.getCmdValueAt(10), engine.getCmdValueAt(11), engine.getString(engine.getCmdValueAt(12))); break;
            case 42: done = setFlagByte(engine.getCmdValueAt(0)); break;
            case 43: done = setStringById(engine.getCmdValueAt(0), engine.getString(engine.getCmdValueAt(1))); break;
            case 44: done = loadMission(engine.getCmdValueAt(0)); break;
            case 45: done = handleMission(engine.getCmdValueAt(0)); break;
            case 46: done = setSelection(engine.getCmdValueAt(0), engine.getCmdValueAt(1)); break;
            case 47: done = freezeAll(); break;
            case 48: done = unfreezeAll(); break;
            case 49: done = freezeOne(engine.getCmdValueAt(0)); break;
            case 50: done = unfreezeOne(engine.getCmdValueAt(0)); break;
            case 51: done = setRandomRange(engine.getCmdValueAt(0), engine.getCmdValueAt(1)); break;
            case 53: done = setPendingText(engine.getString(engine.getCmdValueAt(0))); break;
            case 54: done = setCounter(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2)); break;
            case 55: done = closeMission(engine.getCmdValueAt(0)); break;
            case 60: done = setConfig(engine.getString(engine.getCmdValueAt(0)), engine.getString(engine.getCmdValueAt(1)), engine.getString(engine.getCmdValueAt(2)), engine.getString(engine.getCmdValueAt(3)), engine.getString(engine.getCmdValueAt(4)), engine.getCmdValueAt(5), engine.getCmdValueAt(6)); break;
            case 61: done = setRegionSize(engine.getCmdValueAt(0), engine.getCmdValueAt(1)); break;
            case 62: done = updateFlag(engine.getCmdValueAt(0), engine.getCmdValueAt(1)); break;
            case 63: done = resetFollowPath(); break;
            case 64: done = lockExits(); break;
            case 65: done = unlockExits(); break;
            case 66: done = isMonsterDead(engine.getCmdValueAt(0)); break;
            case 67: done = giveItem(engine.getCmdValueAt(0)); break;
            case 69: done = handleMessage(engine.getString(engine.getCmdValueAt(0))); break;
            case 70: done = setTaskReady(engine.getCmdValueAt(0)); break;
            case 71: done = allocEntries(engine.getCmdValueAt(0)); break;
            case 72: done = setEntry(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2)); break;
            case 73: done = giveRandomItem(engine.getCmdValueAt(0), engine.getCmdValueAt(1), engine.getCmdValueAt(2), engine.getCmdValueAt(3), engine.getCmdValueAt(4)); break;
            case 74: done = showEnd(); break;

            // Op 100 returns true at once and leaves currentOp as it was.
            case 100: return true;
        }

        // Marks that the current op is finished so that the next op number is recorded fresh.
        if (done) {
            currentOp = -1;
        }

        return done;
    }

    public void initTable(int n) {
        // Each row holds a key at index 0 and a value at index 1, which setTableRow (op 1) fills
        // in; row indexes run from 0 to n-1.
        game.tableRows = new String[n][2];
    }

    /** 设置表格行数据 */
    public void setTableRow(int index, String key, String value) {
        game.tableRows[index][0] = key;
        game.tableRows[index][1] = value;
    }

    /** 设置玩家名称 */
    public void setPlayerName(String name) {
        // Writes straight into the player object held by game.
        game.player.name = name;
    }

    // ──────────────────────────────────────────────
    // 地图/单位操作
    // ──────────────────────────────────────────────

    /** 设置字符串到槽位 */
    public boolean setStringSlot(int slot, String value) {
        // The word "null" in any letter case clears the slot instead of storing the text. After
        // the slot is set, refreshSlots redraws the slots.
        if (value.toLowerCase().equals("null")) {
            Display.setSlotText((byte) slot, null);
        } else {
            Display.setSlotText((byte) slot, value);
        }
        game.refreshSlots();
        return true;
    }

    /** 进入游玩状态 (状态设为 1) */
    public boolean enterStateOne() {
        // States 1 and 2 are set on the static Display.gameState before game's enter method runs.
        Display.gameState = 1;
        game.enterPlay();
        return true;
    }

    /** 进入游玩状态 (状态设为 2) */
    public boolean enterStateTwo() {
        Display.gameState = 2;
        game.enterSubState();
        return true;
    }

    /** 放置精灵到地图 */
    public boolean placeSprite(int type, int index, int x, int y) {
        // Tile coordinates are converted to pixels, so tile (3, 5) lands at pixel (48, 80). For
        // the hero, index goes straight to the hero object. For other layers the script id is
        // first mapped to a unit slot with indexOf.
        int cellSize = 16; // 格子像素尺寸
        int pixelX = x * cellSize;
        int pixelY = y * cellSize;

        if (type == 3) {
            game.hero.setPosition(index, pixelX, pixelY);
        } else {
            BaseEntity layer = selectLayer(type);
            int unit = layer.indexOf((short) index);
            layer.setPosition(unit, pixelX, pixelY);
        }
        return true;
    }

    /** 设置精灵帧 */
    public boolean setSpriteFrame(int type, int index, int frame) {
        // frame becomes the unit's action and the last argument to setAction is 0; the same
        // id-to-slot lookup as in placeSprite applies.
        if (type == 3) {
            game.hero.setAction(index, frame, 0);
        } else {
            BaseEntity layer = selectLayer(type);
            int unit = layer.indexOf((short) index);
            layer.setAction(unit, frame, 0);
        }
        return true;
    }

    /** 显示/隐藏精灵 */
    public boolean showSprite(int type, int index, int visible) {
        // 0 hides the unit and any other value shows it; effect 231 spawns at the unit's position in
        // both cases.
        boolean hidden = (visible == 0);

        if (type == 3) {
            game.hero.setRemoved(index, hidden);
            game.effectLayer.spawnEffect(
                game.hero.getX(index),
                game.hero.getY(index),
                (short) 231, false, (byte) 0, (byte) 0, (byte) 0);
        } else {
            BaseEntity layer = selectLayer(type);
            int unit = layer.indexOf((short) index);
            layer.setRemoved(unit, hidden);
            game.effectLayer.spawnEffect(
                layer.getX(unit),
                layer.getY(unit),
                (short) 231, false, (byte) 0, (byte) 0, (byte) 0);
        }
        return true;
    }

    /** 镜头直接移到指定格子 */
    public boolean setCamera(int tileX, int tileY) {
        // Jumps the view in a single step, with 16 as the tile size; it completes on the same
        // poll.
        game.scrollToTile(tileX, tileY, 16);
        return true;
    }

    /** 平滑移动镜头，使指定格子居中；到位后返回 true */
    public boolean centerCamera(int tileX, int tileY, int speed) {
        // Polled once per frame until it returns true. The target is the view origin that puts the
        // tile's top-left pixel at the screen centre, clamped to the map. For example, with a
        // 240x320 screen and tile (2, 3), the target is (32, 48), the destination is (-88, -112),
        // and the clamp brings it to (0, 0).
        int cellSize = 16; // 格子像素尺寸
        int targetX = tileX * cellSize;
        int targetY = tileY * cellSize;
        int destX = targetX - Display.screenWidth / 2;
        int destY = targetY - Display.screenHeight / 2;
        if (destX < 0) destX = 0;
        if (destY < 0) destY = 0;
        if (destX + Display.screenWidth > TileMap.getPixelWidth()) {
            destX = TileMap.getPixelWidth() - Display.screenWidth;
        }
        if (destY + Display.screenHeight > TileMap.getPixelHeight()) {
            destY = TileMap.getPixelHeight() - Display.screenHeight;
        }
        // Sets the horizontal scroll step toward the destination. Once the remaining gap is no
        // wider than speed, the step is zeroed so the view does not overshoot.
        if (TileMap.getViewX() != destX) {
            if (TileMap.getViewX() > destX) {
                TileMap.setScrollDx(-speed);
            } else if (TileMap.getViewX() < destX) {
                TileMap.setScrollDx(speed);
            }
        }
        if (Math.abs(TileMap.getViewX() - destX) <= speed) {
            TileMap.setScrollDx(0);
        }
        // The vertical axis works in the same way as the horizontal one, with its own step.
        if (TileMap.getViewY() != destY) {
            if (TileMap.getViewY() > destY) {
                TileMap.setScrollDy(-speed);
            } else if (TileMap.getViewY() < destY) {
                TileMap.setScrollDy(speed);
            }
        }
        if (Math.abs(TileMap.getViewY() - destY) <= speed) {
            TileMap.setScrollDy(0);
        }
        TileMap.scroll();
        // When both axes are within one step, the view snaps exactly onto the destination and the
        // op completes. Until then, each call moves at most speed pixels on each axis.
        if (Math.abs(TileMap.getViewX() - destX) <= speed
                && Math.abs(TileMap.getViewY() - destY) <= speed) {
            TileMap.setScrollDx(0);
            TileMap.setScrollDy(0);
            TileMap.setViewPosition(destX, destY);
            TileMap.scroll();
            return true;
        }
        return false;
    }

    // ══════════════════════════════════════════════
    // UI 弹窗系统
    // ══════════════════════════════════════════════

    // ── 头部弹窗 ─────────────────────────────

    /** 头像对话框 -- 打开/关闭 */
    public boolean toggleHeadDialog(int headType, String text) {
        // Has three phases. The first call opens the dialog and returns false. Later calls keep
        // returning false until handleHeadKey sets headDismissed. The next call then clears the
        // text and image and returns true, which completes the op.
        if (!headActive) {
            headActive = true;
            headDismissed = false;
            if (headImage != null) {
                headImage = null;
            }
            // A headType outside 0 to 3 leaves headImage null; paintHeadDialog then draws no
            // portrait.
            switch (headType) {
                case 0: headImage = GameEngine.loadImage("Head_0.png"); break;
                case 1: headImage = GameEngine.loadImage("Head_1.png"); break;
                case 2: headImage = GameEngine.loadImage("Head_2.png"); break;
                case 3: headImage = GameEngine.loadImage("Head_3.png"); break;
            }
            headSide = (byte) headType;
            // game.textBox is shared by the head, text and paged-text popups, and each clears it on
            // open and close. Opening one while another is active replaces its text.
            game.textBox.clearText();
            // Text wraps to the screen width minus 20, inside a 50-pixel-high area, drawn in
            // white.
            game.textBox.setText(text,
                Display.screenWidth - 20, 50, true, 0, 0x00FFFFFF);
            return false;
        }
        if (headDismissed) {
            game.textBox.clearText();
            headDismissed = false;
            headActive = false;
            if (headImage != null) {
                headImage = null;
            }
            return true;
        }
        return false;
    }

    /** 绘制头部弹窗 */
    public void paintHeadDialog(Graphics g) {
        // Nothing is drawn once the dialog has been dismissed, even before the toggle closes it on
        // its next poll.
        if (!headActive || headDismissed) return;

        int screenW = Display.screenWidth;
        int screenH = Display.screenHeight;
        int dialogH = 50;

        // 绘制头像
        if (headImage != null) {
            // The portrait's bottom edge sits on top of the 50-pixel dialog band, on the side
            // given by headSide.
            switch (headSide) {
                case 0: case 2:
                    g.drawImage(headImage, 0, screenH - dialogH, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 1: case 3:
                    g.drawImage(headImage, screenW, screenH - dialogH, Graphics.BOTTOM | Graphics.RIGHT);
                    break;
            }
        }

        // 绘制对话框背景
        g.setColor(0x1E2523);
        // Three outlines, each offset by one pixel, followed by a fill give the band its layered
        // border.
        g.drawRect(3, screenH - dialogH - 2, screenW, dialogH);
        g.setColor(0x8BB8AB);
        g.drawRect(4, screenH - dialogH - 1, screenW, dialogH);
        g.setColor(0x333C39);
        g.drawRect(5, screenH - dialogH, screenW, dialogH);
        g.setColor(0x4F5B57);
        g.fillRect(6, screenH - dialogH + 1, screenW, dialogH);

        // 绘制边角图片（右侧为镜像）
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        // game.images[25] is drawn at the top corners of the band and game.images[26] at the
        // bottom corners, each at -10 on the left with a mirrored copy at the right edge.
        g.drawImage(game.images[25], -10, screenH - dialogH - 5, 0);
        GameEngine.drawImageRegion(game.images[25], g,
            0, 0,
            game.images[25].getWidth(),
            game.images[25].getHeight(),
            2,
            screenW - game.images[25].getWidth() + 10,
            screenH - dialogH - 5,
            0);
        g.drawImage(game.images[26], -10, screenH - game.images[26].getHeight() + 5, 0);
        GameEngine.drawImageRegion(game.images[26], g,
            0, 0,
            game.images[26].getWidth(),
            game.images[26].getHeight(),
            2,
            screenW - game.images[26].getWidth() + 10,
            screenH - game.images[26].getHeight() + 5,
            0);

        // 绘制文本内容
        game.textBox.drawText(g, 10, screenH - 50);

        game.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * While the dialog is open, keys 53, 8 and -6 turn the page. When tryNextPage returns true,
     * the dialog is marked dismissed. Key -7 dismisses the dialog at once and drops the portrait.
     * The return value says whether the key was consumed.
     */
    public boolean handleHeadKey(int key) {
        if (!headActive) return false;
        if (key == 53 || key == 8 || key == -6) {
            if (game.textBox.tryNextPage()) {
                headDismissed = true;
            }
            return true;
        }
        if (key == -7) {
            headDismissed = true;
            if (headImage != null) {
                headImage = null;
            }
            return true;
        }
        return false;
    }

    // ── 文本弹窗 ─────────────────────────────
    public boolean onTextInput(String text, int textId) {
        // Reports not done on every call, whatever the arguments.
        return false;
    }

    public void paintEmpty(Graphics g) {
    }

    /** 完整文本框 -- 打开/关闭 */
    public boolean toggleTextBox(String text) {
        // Works like toggleHeadDialog: it opens with a false result, waits for textBoxDismissed,
        // then clears the text and returns true.
        if (!textBoxActive) {
            textBoxActive = true;
            textBoxDismissed = false;
            game.textBox.clearText();
            int dialogW = Display.screenWidth - 20;
            int dialogH = 50;
            // The text is wrapped to the screen width minus 20 and drawn in brown inside a
            // 50-pixel band at the top of the screen.
            game.textBox.setText(text, dialogW, dialogH, true, 0, 0x8D4108);
            return false;
        }
        if (textBoxDismissed) {
            textBoxDismissed = false;
            textBoxActive = false;
            game.textBox.clearText();
            return true;
        }
        return false;
    }

    /** 绘制文本框 */
    public void paintTextBox(Graphics g) {
        if (!textBoxActive || textBoxDismissed) return;
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

        int screenW = Display.screenWidth;
        int dialogH = 50;

        // The band is a pale fill with two inset outlines; the soft keys are drawn only within its
        // top 50 pixels.
        g.setColor(0xF6E09D);
        g.fillRect(0, 0, screenW, dialogH);
        g.setColor(0x9F613C);
        g.drawRect(0, 0, screenW - 1, dialogH - 1);
        g.setColor(0xECAD5F);
        g.drawRect(1, 1, screenW - 3, dialogH - 3);

        game.textBox.drawText(g, 10, 2);
        game.drawSoftKeys(g, 0, 0, Display.screenWidth, 50);
    }

    /**
     * The keys work as in handleHeadKey: confirm keys advance the page and dismiss after the last
     * one, and -7 dismisses at once.
     */
    public boolean handleTextBoxKey(int key) {
        if (!textBoxActive) return false;
        if (key == 53 || key == 8 || key == -6) {
            if (game.textBox.tryNextPage()) {
                textBoxDismissed = true;
            }
            return true;
        }
        if (key == -7) {
            textBoxDismissed = true;
            return true;
        }
        return false;
    }

    // ── 全屏文本 ─────────────────────────────

    /** 打开/关闭全屏文本 */
    public boolean togglePagedText(String text) {
        // The page area is the screen minus a 20-pixel margin on every side, rounded down to whole
        // lines. For example, with a 320-pixel screen height and a 16-pixel line height, 280/16 =
        // 17 lines, so each page is 272 pixels high.
        if (!pagedTextActive) {
            pagedTextActive = true;
            pagedTextDismissed = false;
            progressValue = 0;
            game.textBox.clearText();
            int dialogW = Display.screenWidth - 40;
            int totalLines = (Display.screenHeight - 40) / game.textBox.getLineHeight();
            int lineH = game.textBox.getLineHeight();
            int maxVisible = totalLines * lineH;
            game.textBox.setText(text, dialogW, maxVisible, true, 0, 0x00FFFFFF);
            return false;
        }
        // Closing starts 10 frames of black through setFadeFrames, which paintFade then draws.
        if (pagedTextDismissed) {
            pagedTextActive = false;
            pagedTextDismissed = false;
            progressValue = 0;
            game.textBox.clearText();
            setFadeFrames(10);
            return true;
        }
        return false;
    }

    /** 绘制全屏文本 */
    public void paintPagedText(Graphics g) {
        if (!pagedTextActive || pagedTextDismissed) return;
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        game.textBox.drawText(g, 20, 20);

        // The page counter shows only when the text runs to more than one page, centred 25 pixels
        // above the bottom edge.
        if (game.textBox.getPageCount() > 1) {
            g.setColor(0x00FFFFFF);
            g.drawString(
                game.textBox.getPageIndex() + " / " + game.textBox.getPageCount(),
                Display.screenWidth / 2, Display.screenHeight - 25,
                Graphics.HCENTER | Graphics.TOP);
        }

        game.drawPageKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * Keys 50 and 1 go back a page, keys 56 and 6 go forward a page, and -7 dismisses. Every key
     * returns true while the text is open, so no other handler receives input.
     */
    public boolean handlePagedTextKey(int key) {
        if (!pagedTextActive) return false;
        if (key == 50 || key == 1) {
            game.textBox.previousPage();
        } else if (key == 56 || key == 6) {
            game.textBox.nextPage();
        } else if (key == -7) {
            pagedTextDismissed = true;
        }
        return true;
    }

    // ══════════════════════════════════════════════
    // 状态管理和暂停
    // ══════════════════════════════════════════════

    public boolean beginPlay() {
        // Sets the static inPlay flag, then applies the stored stances to the follower and the
        // hero, looked up by HeroBattle's indexes.
        inPlay = true;
        game.hero.setStance(HeroBattle.followerIndex, game.hero.followerStance);
        game.hero.setStance(HeroBattle.heroIndex, HeroBattle.stance);
        return true;
    }

    public boolean endPlay() {
        inPlay = false;
        return true;
    }

    /** 暂停：保存当前状态并切换到状态 9 */
    public boolean pauseState() {
        // A second pause must not overwrite savedState with 9. Without this guard, for example,
        // state 4, then pause, then pause again would leave 9 to resume into.
        if (Display.gameState == 9) return true;
        savedState = Display.gameState;
        Display.gameState = 9;
        return true;
    }

    /**
     * Restores whatever savedState holds, which is 0 if no pause has run on this handler.
     */
    public boolean resumeState() {
        Display.gameState = savedState;
        return true;
    }

    // ══════════════════════════════════════════════
    // 脚本与文本设置
    // ══════════════════════════════════════════════

    /** 运行另一个脚本 */
    public boolean runScript(String scriptName) {
        // Queues the named script on the same runner and completes at once; it does not wait for
        // that script to finish.
        engine.addScriptByName(scriptName);
        return true;
    }

    /** 设置待添加的文本 */
    public boolean setPendingText(String text) {
        // Stores the text and raises textSet; both are only set here.
        textSet = true;
        pendingText = text;
        return true;
    }

    // ══════════════════════════════════════════════
    // 特效
    // ══════════════════════════════════════════════

    /** 添加特效 */
    public boolean addEffect(int effectId, int tileX, int tileY,
                              int frame, int flags) {
        int cellSize = 16; // 格子像素尺寸
        int pixelX = tileX * cellSize;
        int pixelY = tileY * cellSize;
        // Pixel position is tile times 16. frame and flags are narrowed to short and byte, and the
        // other arguments to addUnit are fixed zeros, false and an empty string.
        game.effectLayer.addUnit(effectId,
            pixelX, pixelY,
            (short) frame,
            (byte) 0, (byte) 0, false,
            "", (byte) 0, (byte) 0,
            (byte) flags);
        return true;
    }

    // ══════════════════════════════════════════════
    // 单位移动
    // ══════════════════════════════════════════════

    /** 水平移动单位到目标格子；到达后返回 true */
    public boolean moveUnitTo(int type, int index, int targetTileX,
                              int walkFrame, int stopFrame) {
        // The hero's pixel X is turned into a tile by integer division, so pixel 70 is tile 4.
        // This method does not move the unit; it sets the facing and animation and reports
        // arrival.
        if (type == 3) {
            int pixelX = game.hero.getX(index);
            int tileX = pixelX / 16;
            return walkHorizontal(game.hero, index, walkFrame, stopFrame, tileX, targetTileX);
        }
        BaseEntity layer = selectLayer(type);
        int unit = layer.indexOf((short) index);
        int pixelX = layer.getX(unit);
        return walkHorizontal(layer, unit, walkFrame, stopFrame, pixelX / 16, targetTileX);
    }

    /** 水平一步：向左时翻转，抵达时切换到停止帧 */
    private boolean walkHorizontal(BaseEntity layer, int unit, int walkFrame,
                                   int stopFrame, int tileX, int targetTileX) {
        // Left of the target, the unit is flipped and walks. Exactly on the target tile, it gets
        // stopFrame and the op completes. Right of the target, it is unflipped and walks. For
        // example, tile 6 heading to 4 walks flipped, and tile 4 stops.
        if (tileX > targetTileX) {
            layer.setFlip(unit, true);
            // The frame is set only when it differs, so repeated polls do not call setAction()
            // again on every frame.
            if (layer.getAction(unit) != walkFrame) {
                layer.setAction(unit, walkFrame, 0);
            }
        } else {
            if (tileX >= targetTileX) {
                layer.setAction(unit, stopFrame, 0);
                return true;
            }
            layer.setFlip(unit, false);
            if (layer.getAction(unit) != walkFrame) {
                layer.setAction(unit, walkFrame, 0);
            }
        }
        return false;
    }

    /** 垂直移动单位到目标格子；到达后返回 true */
    public boolean moveUnitAxis(int type, int index, int targetTileY,
                                int upFrame, int downFrame, int stopFrame) {
        // The hero's pixel Y is turned into a tile, then checked against targetTileY in the same
        // way as for the horizontal walk.
        if (type == 3) {
            int pixelY = game.hero.getY(index);
            int tileY = pixelY / 16;
            return walkVertical(game.hero, index, upFrame, downFrame, stopFrame, tileY, targetTileY);
        }
        BaseEntity layer = selectLayer(type);
        int unit = layer.indexOf((short) index);
        int pixelY = layer.getY(unit);
        return walkVertical(layer, unit, upFrame, downFrame, stopFrame, pixelY / 16, targetTileY);
    }

    /** 垂直一步：按方向选择行走帧，抵达时切换到停止帧 */
    private boolean walkVertical(BaseEntity layer, int unit, int upFrame, int downFrame,
                                 int stopFrame, int tileY, int targetTileY) {
        // Flip is always cleared for vertical walks. Above the target the unit uses downFrame,
        // below it upFrame, and on the target tile it gets stopFrame and completes.
        layer.setFlip(unit, false);
        if (tileY > targetTileY) {
            if (layer.getAction(unit) != upFrame) {
                layer.setAction(unit, upFrame, 0);
            }
        } else {
            if (tileY >= targetTileY) {
                layer.setAction(unit, stopFrame, 0);
                return true;
            }
            if (layer.getAction(unit) != downFrame) {
                layer.setAction(unit, downFrame, 0);
            }
        }
        return false;
    }

    /** 设置游戏速度 */
    public boolean setGameSpeed(int speed) {
        // Stored as a byte on the static Display, so values above 127 wrap around.
        Display.gameSpeed = (byte) speed;
        return true;
    }

    /** 计数器：超过 limit 次调用后归零并返回 true */
    public boolean tickCounter(int limit) {
        // Counts polls of one op 25. With limit 3, calls one to three return false and the fourth
        // returns true and resets the count, so the script waits limit + 1 polls.
        tickCount++;
        if (tickCount > limit) {
            tickCount = 0;
            return true;
        }
        return false;
    }

    /** 设置黑屏帧数 */
    public boolean setFadeFrames(int frames) {
        this.fadeFrames = frames;
        return true;
    }

    /** 绘制黑屏，每帧递减剩余帧数 */
    public void paintFade(Graphics g) {
        // Each call that draws black uses up one frame. With fadeFrames at 10, the next ten calls
        // black out the screen and the eleventh draws nothing.
        if (fadeFrames <= 0) {
            return;
        }
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        fadeFrames--;
    }

    /** 隐藏特效层精灵 */
    public boolean setSpriteHidden(int index) {
        // index is used directly as an effect-layer slot, with no indexOf lookup.
        game.effectLayer.setRemoved(index, true);
        return true;
    }

    /** 显示菜单 */
    public boolean showMenu() {
        Display.changeState((byte) 3, 8);
        return true;
    }

    /** 设置精灵翻转 */
    public boolean setSpriteFlip(int type, int index, int state) {
        // A state of 0 sets the flip and any other value clears it.
        boolean flipped = (state == 0);

        if (type == 3) {
            game.hero.setFlip(index, flipped);
        } else {
            BaseEntity layer = selectLayer(type);
            int unit = layer.indexOf((short) index);
            layer.setFlip(unit, flipped);
        }
        return true;
    }

    // ══════════════════════════════════════════════
    // UI 与菜单
    // ══════════════════════════════════════════════

    /** 刷新屏幕 */
    public boolean refreshScreen() {
        game.refresh();
        return true;
    }

    /** 应用标志 */
    public boolean applyFlag(int value) {
        game.applyFlag((byte) value);
        return true;
    }

    /** 打开菜单子状态 5 */
    public boolean openMenu() {
        game.openMenu((byte) 5);
        return true;
    }

    /** 设置字符串字段 */
    public boolean setStringField(int index, String value) {
        game.setStringField((byte) index, value);
        return true;
    }

    // ══════════════════════════════════════════════
    // 系统操作
    // ══════════════════════════════════════════════

    /** 应用三元值 */
    public boolean applyTriple(int a, int b, int c) {
        // The three script arguments are passed unchanged to game.goToMap.
        game.goToMap(a, b, c);
        return true;
    }

    /** 刷新数据 */
    public boolean flushData() {
        game.flushData();
        return true;
    }

    /** 关闭会话 */
    public boolean closeSession() {
        game.closeSession();
        return true;
    }

    /** 空操作 */
    public boolean idle() {
        return true;
    }

    /** 空操作 (第二个) */
    public boolean idleTwo() {
        return true;
    }

    /** 分配技能表 */
    public boolean allocSkillTable(int size) {
        // Replaces any earlier table; each skill row has 13 byte columns and a matching name slot.
        game.hero.skillTable = new byte[size][13];
        game.hero.skillNames = new String[size];
        return true;
    }

    /** 设置技能表数据 */
    public boolean setSkillRecord(int index, int damage, int damagePerLevel,
                                   int mpCost, int mpCostPerLevel, int cooldown, int pointCost,
                                   int pointCostPerLevel, int prereqA, int prereqLevelA,
                                   int prereqB, int prereqLevelB, String name) {
        // Columns 0 and 12 are zeroed. The others take the script values narrowed to byte, so 200
        // would be stored as -56.
        game.hero.skillTable[index][0] = 0;
        game.hero.skillTable[index][1] = (byte) damage;
        game.hero.skillTable[index][2] = (byte) damagePerLevel;
        game.hero.skillTable[index][3] = (byte) mpCost;
        game.hero.skillTable[index][4] = (byte) mpCostPerLevel;
        game.hero.skillTable[index][5] = (byte) cooldown;
        game.hero.skillTable[index][6] = (byte) pointCost;
        game.hero.skillTable[index][7] = (byte) pointCostPerLevel;
        game.hero.skillTable[index][8] = (byte) prereqA;
        game.hero.skillTable[index][9] = (byte) prereqLevelA;
        game.hero.skillTable[index][10] = (byte) prereqB;
        game.hero.skillTable[index][11] = (byte) prereqLevelB;
        game.hero.skillTable[index][12] = 0;
        game.hero.skillNames[index] = name;
        return true;
    }

    /** 设置标志字节 */
    public boolean setFlagByte(int value) {
        // readValue op 41 reads this value back.
        Display.scriptFlag = (byte) value;
        return true;
    }

    /** 设置字符串到字符串ID */
    public boolean setStringById(int id, String value) {
        // Does the same as setStringSlot, including the "null" rule, but does not call
        // refreshSlots.
        if (value.toLowerCase().equals("null")) {
            Display.setSlotText((byte) id, null);
        } else {
            Display.setSlotText((byte) id, value);
        }
        return true;
    }

    /** 加载任务 */
    public boolean loadMission(int id) {
        // Task id is looked up in the /mission.dat resource.
        TaskStore.loadTask("/mission.dat", id);
        return true;
    }

    // ══════════════════════════════════════════════
    // 任务
    // ══════════════════════════════════════════════

    /** 处理任务系统 */
    public boolean handleMission(int id) {
        // Activates the task, then branches on the type of its active entry: an event task is
        // completed at once and a collect task refreshes task states. TaskStore.init() runs in
        // every case, including when no active index was found.
        TaskStore.activateTask(id);
        int index = TaskStore.findActiveIndex(id);
        // A task that activateTask did not take (its slot was freed) has no active index, -1.
        if (index >= 0 && TaskStore.getActiveTaskType(index) == TaskStore.TYPE_EVENT) {
            TaskStore.completeTask(index);
        } else if (index >= 0 && TaskStore.getActiveTaskType(index) == TaskStore.TYPE_COLLECT) {
            TaskStore.refreshTaskStates();
        }
        TaskStore.init();
        return true;
    }

    // ══════════════════════════════════════════════
    // 精灵选择
    // ══════════════════════════════════════════════

    /** 设置选择 */
    public boolean setSelection(int index1, int index2) {
        selectedRow = index1;
        selectedCol = index2;
        return true;
    }

    /** 冻结全部怪物 */
    public boolean freezeAll() {
        // Loops over all units the monster layer counts and marks each one frozen.
        for (int i = 0; i < game.monsterLayer.getCount(); i++) {
            // Column 10 of each monster's state row is the freeze mark: 1 when frozen, 0
            // otherwise.
            game.monsterLayer.monsterState[i][10] = 1;
        }
        return true;
    }

    /** 解冻全部怪物 */
    public boolean unfreezeAll() {
        for (int i = 0; i < game.monsterLayer.getCount(); i++) {
            game.monsterLayer.monsterState[i][10] = 0;
        }
        return true;
    }

    /** 冻结一个怪物 */
    public boolean freezeOne(int index) {
        // The script id is mapped to a monster slot before the freeze mark is written.
        int unit = game.monsterLayer.indexOf((short) index);
        game.monsterLayer.monsterState[unit][10] = 1;
        return true;
    }

    /** 解冻一个怪物 */
    public boolean unfreezeOne(int index) {
        int unit = game.monsterLayer.indexOf((short) index);
        game.monsterLayer.monsterState[unit][10] = 0;
        return true;
    }

    /** 设置随机范围 */
    public boolean setRandomRange(int rangeFrom, int rangeTo) {
        // These bounds are used by the next op 52 read through GameEngine.randomRange.
        this.rangeFrom = rangeFrom;
        this.rangeTo = rangeTo;
        return true;
    }

    /** 设置计数器 */
    public boolean setCounter(int type, int index, int value) {
        // Type 3 is accepted and ignored. For other layers, parameter 0 of the unit is set to
        // value plus one, so a value of 4 stores 5.
        if (type == 3) {
            return true;
        }
        BaseEntity layer = selectLayer(type);
        int unit = layer.indexOf((short) index);
        short[] rec = layer.getParams(unit);
        rec[0] = (short) (value + 1);
        return true;
    }

    // ══════════════════════════════════════════════
    // 任务奖励/配置/标志
    // ══════════════════════════════════════════════

    /** 结束任务：类型 1 时收回物品，然后移除任务 */
    public boolean closeMission(int taskId) {
        // findActiveIndex gives the task's slot among active tasks, or a negative value when the
        // task is not active.
        int t = TaskStore.findActiveIndex(taskId);
        // A taskId with no active task does nothing and still completes.
        if (t >= 0) {
            if (TaskStore.getActiveTaskType(t) == TaskStore.TYPE_COLLECT) {
                // For type 1, each parameter pair of item id and amount is taken out of the bag.
                for (int i = 0; i < TaskStore.getActiveParamCount(t); i++) {
                    PelteRexStore.removeItem(
                            TaskStore.getActiveTaskCondition(t, i),
                            TaskStore.getActiveTaskTargetValue(t, i));
                }
            }
            // Tasks at level 1 are abandoned and all others are released.
            if (TaskStore.getActiveTaskLevel(t) == 1) {
                TaskStore.abandonTask(t);
            } else {
                TaskStore.releaseTask(t);
            }
        }
        return true;
    }

    /** 设置配置 */
    public boolean setConfig(String title, String subtitle, String caption,
                             String mapName, String extraText, int stage, int idx) {
        // The title, map name and extra text are stored as given; only subtitle and caption turn
        // "null" in any case into null. loadStage then rebuilds the equipment id list.
        game.titleText = title;
        if (subtitle.toLowerCase().equals("null")) {
            game.subtitleText = null;
        } else {
            game.subtitleText = subtitle;
        }
        if (caption.toLowerCase().equals("null")) {
            game.captionText = null;
        } else {
            game.captionText = caption;
        }
        game.mapName = mapName;
        game.extraText = extraText;
        game.stageIndex = stage;
        loadStage(idx);
        return true;
    }

    /** 加载关卡数据 */
    public void loadStage(int index) {
        String dataFileWeapon = null;
        String dataFileArmor  = null;

        // Picks the pair of data files for index 0 to 7; index 7 uses one file for both lists.
        switch (index) {
            case 0: dataFileWeapon = "lywq.dat"; dataFileArmor = "lyfj.dat"; break;
            case 1: dataFileWeapon = "yhwq.dat"; dataFileArmor = "yhfj.dat"; break;
            case 2: dataFileWeapon = "xywq.dat"; dataFileArmor = "xyfj.dat"; break;
            case 3: dataFileWeapon = "jzwq.dat"; dataFileArmor = "jzfj.dat"; break;
            case 4: dataFileWeapon = "xrwq.dat"; dataFileArmor = "xrfj.dat"; break;
            case 5: dataFileWeapon = "jrwq.dat"; dataFileArmor = "jrfj.dat"; break;
            case 6: dataFileWeapon = "newq.dat"; dataFileArmor = "nefj.dat"; break;
            case 7: dataFileWeapon = "dh.dat";   dataFileArmor = "dh.dat";  break;
        }

        // TagStore holds one file at a time in static records, so the ids are copied out and the
        // store is released before the second file is loaded.
        try {
            TagStore.load("/go/" + dataFileWeapon);
        } catch (IOException e) { e.printStackTrace(); }
        int[] weaponIds = new int[TagStore.records.getCount()];
        for (int i = 0; i < TagStore.records.getCount(); i++) {
            weaponIds[i] = TagStore.records.getId(i);
        }
        TagStore.release();

        try {
            TagStore.load("/go/" + dataFileArmor);
        } catch (IOException e) { e.printStackTrace(); }
        int[] armorIds = new int[TagStore.records.getCount()];
        for (int i = 0; i < TagStore.records.getCount(); i++) {
            armorIds[i] = TagStore.records.getId(i);
        }
        TagStore.release();

        // The weapon ids are placed first, then the armor ids. For example, 3 weapon ids and 2
        // armor ids give an array of 5, with the armor at positions 3 and 4.
        game.equipmentIds = new int[weaponIds.length + armorIds.length];
        byte counter = 0;
        for (int i = 0; i < weaponIds.length; i++) {
            game.equipmentIds[counter] = weaponIds[i];
            counter++;
        }
        for (int i = 0; i < armorIds.length; i++) {
            game.equipmentIds[counter] = armorIds[i];
            counter++;
        }
        weaponIds = null;
        armorIds = null;
    }

    /** 设置区域尺寸 */
    public boolean setRegionSize(int w, int h) {
        game.regionWidth = w;
        game.regionHeight = h;
        return true;
    }

    /** 更新标志 */
    public boolean updateFlag(int index, int value) {
        // Acts as a gate on flags[index], where index is 0 or 1. Value 0 closes the gate and
        // completes. Value 1 stays pending while the gate is closed and completes once it is open.
        // Value 2 opens the gate.
        if (value == 0) {
            flags[index] = 1;
        } else if (value == 1) {
            if (flags[index] == 1) {
                return false;
            }
            if (flags[index] == 0) {
                return true;
            }
        } else if (value == 2) {
            flags[index] = 0;
        }
        return true;
    }

    /** 重置跟随路径 */
    public boolean resetFollowPath() {
        // Clears both coordinates of every path history entry before buildPath rebuilds the follow
        // path.
        for (int i = 0; i < game.hero.pathHistory.length; i++) {
            game.hero.pathHistory[i][0] = 0;
            game.hero.pathHistory[i][1] = 0;
        }
        game.hero.buildPath();
        return true;
    }

    /** 锁定出口 */
    public boolean lockExits() {
        exitsLocked = true;
        return true;
    }

    /** 解锁出口 */
    public boolean unlockExits() {
        exitsLocked = false;
        return true;
    }

    /** 检查怪物是否已死 */
    public boolean isMonsterDead(int index) {
        // A value of 0 or less in column 0 counts as dead. As an op, a false result leaves it
        // pending, so the script waits until the monster dies.
        int unit = game.monsterLayer.indexOf((short) index);
        if (game.monsterLayer.monsterState[unit][0] <= 0) {
            return true;
        }
        return false;
    }

    /** 向背包添加物品 */
    public boolean giveItem(int itemId) {
        // Adds one unit of itemId to the hero's bag.
        game.hero.addItemToBag(itemId, 1);
        return true;
    }

    /** 从五个物品中随机选一个加入背包 */
    public boolean giveRandomItem(int item1, int item2, int item3,
                                  int item4, int item5) {
        int target = -1;

        // nextInt() % 5 can be negative in Java (-4 to 4); folding by abs maps it onto the five
        // cases, so target is always set. For example, -7 % 5 = -2 picks item3.
        switch (GameEngine.abs(Display.random.nextInt() % 5)) {
            case 0: target = item1; break;
            case 1: target = item2; break;
            case 2: target = item3; break;
            case 3: target = item4; break;
            case 4: target = item5; break;
        }
        // One unit of the chosen item is added.
        game.hero.addItemToBag(target, 1);
        return true;
    }

    /** 检查记录：任务已激活返回 0，否则返回 1 */
    public int hasRecord(int taskId) {
        // Scans every active task. Note the inverted result: 0 means the task was found, 1 means
        // it was not. readValue op 68 passes the result to scripts unchanged.
        for (int i = 0; i < TaskStore.getActiveCount(); i++) {
            if (TaskStore.getActiveTaskId(i) == taskId) {
                return 0;
            }
        }
        return 1;
    }

    // ══════════════════════════════════════════════
    // 接受任务对话框
    // ══════════════════════════════════════════════

    /** 处理对话 */
    public boolean handleMessage(String key) {
        // Runs the prompt as a state machine. State 0 stores the key and opens the prompt (state
        // 1), and the op stays pending. handleMessageKey moves to 2, or to 3 when the task list is
        // full. State 3 returns to 1 after a pause. In state 2 this call resets to 0 and completes
        // the op.
        switch (messageState) {
            case 0:
                pendingKey = key;
                messageState = 1;
                messageTimer = 0;
                break;
            case 2:
                messageState = 0;
                return true;
        }
        return false;
    }

    /** 绘制对话框 */
    public void paintMessage(Graphics g) {
        // Draws only in states 1 and 3; the 54-pixel band sits at the bottom of the screen.
        if (messageState != 1 && messageState != 3) return;

        int screenW = Display.screenWidth;
        int screenH = Display.screenHeight;
        int dialogH = 54;

        g.setColor(0xF6E09D);
        g.fillRect(0, screenH - dialogH, screenW, dialogH);
        g.setColor(0x9F613C);
        g.drawRect(0, screenH - dialogH, screenW - 1, dialogH - 1);
        g.setColor(0xECAD5F);
        g.drawRect(1, screenH - dialogH + 1, screenW - 3, dialogH - 3);

        g.setColor(0x8D4108);
        // The timer advances once per paint, so the full-list notice shows for 31 paints before
        // the prompt returns.
        if (messageState == 3) {
            messageTimer++;
            if (messageTimer > 30) {
                messageState = 1;
                messageTimer = 0;
            }
            g.drawString("任务已满。",
                Display.screenWidth / 2, Display.screenHeight - 50,
                Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawString("接受任务？",
                Display.screenWidth / 2, Display.screenHeight - 50,
                Graphics.HCENTER | Graphics.TOP);
            game.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
        }
    }

    /** 处理对话框按键 */
    public boolean handleMessageKey(int key) {
        // Only state 1 takes keys. The confirm keys queue the script named by the key plus "_Y",
        // so "T7" queues "T7_Y", unless the task list is full. Key -7 queues the key plus "_N". In
        // both cases the state moves to 2 and handleMessage completes on its next poll.
        if (messageState != 1) return false;
        if (key == -6 || key == 53 || key == 8) {
            if (TaskStore.isFull()) {
                messageState = 3;
            } else {
                engine.addScriptByName(pendingKey + "_Y");
                messageState = 2;
            }
            return true;
        }
        if (key == -7) {
            engine.addScriptByName(pendingKey + "_N");
            messageState = 2;
            return true;
        }
        return false;
    }

    // ══════════════════════════════════════════════
    // 任务状态
    // ══════════════════════════════════════════════

    public boolean setTaskReady(int taskId) {
        // Marks the task ready in TaskStore and completes at once.
        TaskStore.setTaskState(taskId, TaskStore.STATE_READY);
        return true;
    }

    // ══════════════════════════════════════════════
    // 条目设置
    // ══════════════════════════════════════════════

    /** 分配条目 */
    public boolean allocEntries(int count) {
        // Replaces game.boxData with count rows of three shorts; setEntry (op 72) fills the rows.
        game.boxData = new short[count][3];
        return true;
    }

    /**
     * Column 0 is reset to 0 and the two values are stored as shorts in columns 1 and 2.
     */
    public boolean setEntry(int idx, int val1, int val2) {
        game.boxData[idx][0] = 0;
        game.boxData[idx][1] = (short) val1;
        game.boxData[idx][2] = (short) val2;
        return true;
    }

    // ══════════════════════════════════════════════
    // 结束画面
    // ══════════════════════════════════════════════

    /** 显示结束画面 */
    public boolean showEnd() {
        // Switches Display state through changeState and completes at once, like showMenu with
        // different arguments.
        Display.changeState((byte) 2, 9);
        return true;
    }
}
