import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.archive.ArchiveStore;
import app.text.TextPager;

public class TitleScreen {

    /**
     * Chooses the starting state from the static firstRun flag. Only the first instance created in
     * the process starts at the splash sequence. Every later one opens directly on the menu.
     */
    public TitleScreen() {
        // 首次启动从启动画面开始，之后直接回到菜单
        if (firstRun) {
            state = STATE_LOGO;
            firstRun = false;
        } else {
            state = STATE_MENU;
        }
    }

    /**
     * Must run before paint or onKey, because the draw and key code uses view, midlet, the image
     * arrays, wordCodes and saveData without null checks. It resets the splash step, menu cursor
     * and info text so that a reopened screen starts clean.
     */
    public void open(Display display, CMidlet midlet) {
        background = null;
        logoStep = 0;
        wordIndex = 0;
        infoText = "";
        this.view = display;
        this.midlet = midlet;

        // 加载音乐图片资源
        this.soundImages = new Image[2];
        this.soundImages[0] = GameEngine.loadImage("sound_0.png");
        this.soundImages[1] = GameEngine.loadImage("sound_1.png");

        // 加载通用菜单资源
        this.menuImages = new Image[16];
        this.menuImages[0] = GameEngine.loadImage("Menu_0.png");
        this.menuImages[1] = GameEngine.loadImage("Menu_1.png");
        this.menuImages[2] = GameEngine.loadImage("Menu_2.png");
        this.menuImages[3] = GameEngine.loadImage("Menu_3.png");
        this.menuImages[4] = GameEngine.loadImage("Menu_4.png");
        this.menuImages[5] = GameEngine.loadImage("Menu_5.png");
        this.menuImages[6] = GameEngine.loadImage("Menu_6.png");
        this.menuImages[7] = GameEngine.loadImage("Menu_7.png");
        this.menuImages[8] = GameEngine.loadImage("Menu_8.png");
        this.menuImages[9] = GameEngine.loadImage("Menu_9.png");
        this.menuImages[10] = GameEngine.loadImage("Menu_10.png");
        this.menuImages[11] = GameEngine.loadImage("Menu_11.png");
        this.menuImages[12] = GameEngine.loadImage("Menu_12.png");
        this.menuImages[13] = GameEngine.loadImage("Menu_13.png");
        this.menuImages[14] = GameEngine.loadImage("Menu_14.png");
        this.menuImages[15] = GameEngine.loadImage("Menu_15.png");

        // The movie is started here, so it is already playing when the flow reaches STATE_MOVIE.
        loadMovie();

        // 初始化菜单上的动画层
        AlphaMaskEffects.initParticles(25);
        // The random ranges are evaluated on each open, so particle settings can differ each time
        // the title screen is opened.
        AlphaMaskEffects.configureParticles((byte) GameEngine.randomRange(1, 3), (byte) GameEngine.randomRange(2, 4), (short) 200, (byte) 1, 0, 0);
        AlphaMaskEffects.startParticles();

        // 检查是否存在存档
        this.saveData = new byte[6];
        // A slot counts as present only when the first byte of its record 1 is not -1. Only then
        // are the first three bytes of record 3 copied into the slot's half of saveData (slot 1
        // into indexes 0-2, slot 2 into 3-5). An absent slot keeps the zeros of the new array, so
        // drawSaveSlots shows 0 for it.
        if (ArchiveStore.getRecordBytes((byte) 1, 1)[0] != -1) {
            byte[] data = ArchiveStore.getRecordBytes((byte) 1, 3);
            this.saveData[0] = data[0];
            this.saveData[1] = data[1];
            this.saveData[2] = data[2];
            System.out.println("存档1：" + this.saveData[0] + ":" + this.saveData[1] + ":" + this.saveData[2]);
            
        }
        if (ArchiveStore.getRecordBytes((byte) 2, 1)[0] != -1) {
            byte[] data = ArchiveStore.getRecordBytes((byte) 2, 3);
            this.saveData[3] = data[0];
            this.saveData[4] = data[1];
            this.saveData[5] = data[2];
            System.out.println("存档2：" + this.saveData[3] + ":" + this.saveData[4] + ":" + this.saveData[5]);
            
        }

        // Resets the shared slot choice, so a slot chosen earlier does not carry over unless the
        // options page sets it again.
        Display.selectedSlot = 0;

        // 需要时直接进入结尾文字
        if (this.view.showCredits) {
            // The flag is consumed here, so the credits page is shown directly only on this one
            // open. Clearing textBox makes drawCredits lay out its text on the first paint.
            this.view.showCredits = false;
            this.state = STATE_CREDITS;
            this.view.textBox.clearText();
        }

        GameEngine.midiFileName = "fm.mid";
        // A temporary ScriptHandler is created to queue "Credits" immediately and is released
        // straight away; nothing else in this file keeps a reference to it.
        ScriptHandler word = new ScriptHandler("word", this.view);
        word.engine.addScriptImmediately("Credits");
        word.release();
 
        if (this.view.moreGamesEnabled) {
            // wordCodes and wordImages are parallel: wordImages[i] is the label drawn for the menu
            // entry at index i, and wordCodes[i] is the action handleMenuKey runs for it. With
            // more games enabled, code 7 and word_5.png are inserted at index 1 and the other
            // entries shift down. For example, index 1 opens more games here but opens the sound
            // toggle in the five-entry list.
            this.wordCodes = new byte[]{9, 7, 4, 5, 6, 12};
            this.wordImages = new Image[6];
            this.wordImages[0] = GameEngine.loadImage("word_0.png");
            this.wordImages[1] = GameEngine.loadImage("word_5.png");
            this.wordImages[2] = GameEngine.loadImage("word_1.png");
            this.wordImages[3] = GameEngine.loadImage("word_2.png");
            this.wordImages[4] = GameEngine.loadImage("word_3.png");
            this.wordImages[5] = GameEngine.loadImage("word_4.png");
        } else {
            this.wordCodes = new byte[]{9, 4, 5, 6, 12};
            this.wordImages = new Image[5];

            this.wordImages[0] = GameEngine.loadImage("word_0.png");
            this.wordImages[1] = GameEngine.loadImage("word_1.png");
            this.wordImages[2] = GameEngine.loadImage("word_2.png");
            this.wordImages[3] = GameEngine.loadImage("word_3.png");
            this.wordImages[4] = GameEngine.loadImage("word_4.png");
        }
        // Leaves the shared text box empty so the first text page painted fills it with its own
        // content.
        this.view.textBox.clearText();
    }

    /**
     * Drops references to everything open loaded and stops the movie and particles. After this,
     * view is null, so paint and onKey must not be called until open runs again.
     */
    public void release() {
        this.view = null;
        this.frameCounter = 0;
        // Because state is static, this reset is visible to the next instance. The constructor
        // overwrites it anyway: with STATE_MENU after the first run.
        this.state = 0;
        this.logoStep = 0;
        if (this.menuImages != null) {
            for (int i = 0; i < this.menuImages.length; i++) {
                if (this.menuImages[i] != null) {
                    this.menuImages[i] = null;
                }
            }
            this.menuImages = null;
        }
        if (this.soundImages != null) {
            for (int i = 0; i < this.soundImages.length; i++) {
                if (this.soundImages[i] != null) {
                    this.soundImages[i] = null;
                }
            }
            this.soundImages = null;
        }
        this.background = null;
        if (this.wordImages != null) {
            for (int i = 0; i < this.wordImages.length; i++) {
                if (this.wordImages[i] != null) {
                    this.wordImages[i] = null;
                }
            }
            this.wordImages = null;
        }
        this.saveData = null;
        this.infoText = null;
        stopMovie();
        AlphaMaskEffects.release();
    }

    /**
     * Loads 28 frames named with the "/m/M_" prefix plus "/movie.dat" and starts playback. Any
     * exception is printed and not rethrown, so open continues and the movie reference stays set
     * even if loading failed partway.
     */
    public void loadMovie() {
        this.movie = new MoviePlayer();
        try {
            this.movie.loadFrames("/m/M_", 28);
            this.movie.loadData("/movie.dat");
            this.movie.start();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void stopMovie() {
        if (this.movie != null) {
            this.movie.release();
            this.movie = null;
        }
    }

    /**
     * Draws nothing while movie is null. This happens after stopMovie, which onKey calls when it
     * leaves this state.
     */
    private void drawMovie(Graphics g) {
        if (this.movie != null) {
            int cx = Display.screenWidth / 2;
            int cy = Display.screenHeight / 2;
            this.movie.paint(g, cx, cy);
            AlphaMaskEffects.drawParticles(g, 0, 0);

            g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
            // The prompt appears only once playback has finished. It is then hidden on every frame
            // where frameCounter is a multiple of 5, which makes it blink: for example, it is
            // hidden on frames 0, 5 and 10 and shown on frames 1 to 4.
            if (this.movie.isFinished() && this.frameCounter % 5 != 0) {
                g.drawImage(this.menuImages[3], Display.screenWidth / 2, Display.screenHeight - 20, Graphics.VCENTER | Graphics.HCENTER);
            }
            g.drawImage(this.menuImages[14], Display.screenWidth / 2, Display.screenHeight - this.menuImages[14].getHeight() - 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The clip is reset to the full screen on every frame, because drawSaveSlots and the movie
     * leave smaller clips set. frameCounter is incremented after drawing, so draw methods see the
     * value from before this frame.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        switch (this.state) {
            case STATE_LOGO: // 启动画面
                drawLogo(g);
                break;
            case STATE_SOUND_PROMPT: // 提示是否关闭音乐
                drawSoundPrompt(g);
                break;
            case STATE_MENU_INTRO: // 按键提示
                drawMenuIntro(g);
                break;
            case STATE_MENU: // 菜单界面
                drawMenu(g);
                break;
            case STATE_SOUND_TOGGLE: // 音乐开关
                drawSoundToggle(g);
                break;
            case STATE_HELP: // 帮助
                drawHelp(g);
                break;
            case STATE_ABOUT: // 关于
                drawAbout(g);
                break;
            case STATE_MORE_GAMES: // 更多游戏
                drawMoreGames(g);
                break;
            case STATE_MOVIE: // 游戏动画
                drawMovie(g);
                break;
            case STATE_OPTIONS: // 存档选择
                drawOptions(g);
                break;
            case STATE_CREDITS: // 结尾文字
                drawCredits(g);
                break;
            case STATE_COPYRIGHT: // 版权声明
                drawCopyright(g);
                break;
			default:
				break;
        }
        this.frameCounter++;
    }

    /**
     * Each splash step lasts until frameCounter passes 45, which is about 46 paints, or until
     * onKey advances it early. Advancing drops the current background so the next step loads its
     * own image. Once the step passes the last case, the default branch moves to the music prompt.
     */
    private void drawLogo(Graphics g) {
        if (this.frameCounter > 45) {
            this.frameCounter = 0;
            this.logoStep = (byte) (this.logoStep + 1);
            this.background = null;
            this.view.splashImage = null;
        }
        // The publisher variant has two steps (0 and 1) and reaches default at step 2. The other
        // variant has three steps (0 to 2) and reaches default at step 3.
        if (GameEngine.publisherMode) {
            switch (this.logoStep) {
                case 0:
                    // The fill colour comes from the strings in labels 5, 6 and 7, parsed as red,
                    // green and blue components. A non-numeric label would make parseInt throw
                    // here.
                    g.setColor(Integer.parseInt(GameEngine.labels[5]), Integer.parseInt(GameEngine.labels[6]), Integer.parseInt(GameEngine.labels[7]));
                    g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    // view.splashImage is assumed to be loaded before this step is painted. It is
                    // cleared when the step advances, and only step 0 uses it.
                    g.drawImage(this.view.splashImage, (Display.screenWidth - this.view.splashImage.getWidth()) / 2, (Display.screenHeight - this.view.splashImage.getHeight()) / 2, 0);
                    break;
                case 1:
                    if (this.background == null) {
                        this.background = GameEngine.loadImage("sphinx.png");
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    g.drawImage(this.background, (Display.screenWidth - this.background.getWidth()) / 2, (Display.screenHeight - this.background.getHeight()) / 2, 0);
                    break;
                // Resets logoStep so that a later splash sequence would start from its first
                // image. It also clears textBox for the pages that follow.
                default:
                    this.background = null;
                    this.view.splashImage = null;
                    this.logoStep = 0;
                    this.state = STATE_SOUND_PROMPT;
                    this.view.textBox.clearText();
                    break;
            }
        } else {
            switch (this.logoStep) {
                case 0:
                    if (this.background == null) {
                        this.background = GameEngine.loadImage("001.png");
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    g.drawImage(this.background, (Display.screenWidth - this.background.getWidth()) / 2, (Display.screenHeight - this.background.getHeight()) / 2, 0);
                    break;
                case 1:
                    if (this.background == null) {
                        this.background = GameEngine.loadImage("002.png");
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    g.drawImage(this.background, (Display.screenWidth - this.background.getWidth()) / 2, (Display.screenHeight - this.background.getHeight()) / 2, 0);
                    break;
                case 2:
                    if (this.background == null) {
                        this.background = GameEngine.loadImage("sphinx.png");
                    }
                    g.setColor(0x000000);
                    g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    g.drawImage(this.background, (Display.screenWidth - this.background.getWidth()) / 2, (Display.screenHeight - this.background.getHeight()) / 2, 0);
                    break;
                default:
                    this.background = null;
                    this.logoStep = 0;
                    this.state = STATE_SOUND_PROMPT;
                    this.view.textBox.clearText();
                    break;
            }
        }
    }

    /**
     * Draws the two prompt images stacked around the vertical centre: the first ends at mid-screen
     * and the second starts one pixel below it. The soft key labels are drawn over them.
     */
    private void drawSoundPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        g.drawImage(this.soundImages[0], (Display.screenWidth - this.soundImages[0].getWidth()) / 2, Display.screenHeight / 2 - this.soundImages[0].getHeight(),
                0);
        g.drawImage(this.soundImages[1], (Display.screenWidth - this.soundImages[1].getWidth()) / 2, (Display.screenHeight / 2) + 1, 0);
        this.view.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * Same backdrop as the menu, with the prompt image blinking on the same every-fifth-frame rule
     * as drawMovie. Any key moves on to STATE_MENU.
     */
    private void drawMenuIntro(Graphics g) {
        g.drawImage(this.menuImages[0], 0, 0, 0);
        g.drawImage(this.menuImages[1], Display.screenWidth / 2, Display.screenHeight - 125, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[14], Display.screenWidth / 2, Display.screenHeight - this.menuImages[14].getHeight() - 2,
                Graphics.TOP | Graphics.HCENTER);
        if (this.frameCounter % 5 != 0) {
            g.drawImage(this.menuImages[3], Display.screenWidth / 2, Display.screenHeight - 20, Graphics.VCENTER | Graphics.HCENTER);
        }
        AlphaMaskEffects.drawParticles(g, 0, 0);
    }

    /**
     * Image 2 is drawn once to the left of centre and once more through drawImageRegion, starting
     * at the centre, to form a pair.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(this.menuImages[0], 0, 0, 0);
        g.drawImage(this.menuImages[1], Display.screenWidth / 2, Display.screenHeight - 125, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[14], Display.screenWidth / 2, Display.screenHeight - this.menuImages[14].getHeight() - 2,
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[2], (Display.screenWidth / 2) - this.menuImages[2].getWidth(), Display.screenHeight - 40, 0);
        GameEngine.drawImageRegion(this.menuImages[2], g, 0, 0, this.menuImages[2].getWidth(), this.menuImages[2].getHeight(), 2,
                Display.screenWidth / 2, Display.screenHeight - 40, 0);
        // Subtracting and adding frameCounter % 2 shifts the two image-4 copies one pixel apart
        // and back on alternate frames. The left copy is right-anchored at 40 pixels in from the
        // left edge of image 2, and the right copy mirrors that position.
        g.drawImage(this.menuImages[4], ((Display.screenWidth / 2) - this.menuImages[2].getWidth()) + 40 - (this.frameCounter % 2), Display.screenHeight - 35,
                Graphics.TOP | Graphics.RIGHT);
        GameEngine.drawImageRegion(this.menuImages[4], g, 0, 0, this.menuImages[4].getWidth(), this.menuImages[4].getHeight(),
                2, (Display.screenWidth / 2) + this.menuImages[2].getWidth() - 40 + (this.frameCounter % 2), Display.screenHeight - 35, 0);
        // wordIndex selects the label from wordImages, so it must stay below the array length;
        // handleMenuKey wraps it to keep it in range.
        g.drawImage(this.wordImages[this.wordIndex], Display.screenWidth / 2, Display.screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
        AlphaMaskEffects.drawParticles(g, 0, 0);
    }

    /**
     * Draws the three saved bytes of one slot. Slot 0 reads saveData[0..2] and slot 1 reads
     * saveData[3..5], through the offset.
     */
    private void drawSaveSlots(Graphics g, int slot, int y) {
        int offset = 0;
        if (slot == 1) {
            offset = 3;
        }
        // The row is centred using the width of image 10 plus 72 pixels for the digit groups. For
        // example, with a 240-pixel screen and a 40-pixel image, the row width is 112, left is 64,
        // and the three digit groups start at x 107, 131 and 155, each 24 apart.
        int width = this.menuImages[10].getWidth() + 72;
        int left = (Display.screenWidth - width) / 2;
        // 三个数字各自裁剪在 7x9 的区域内
        int digitX = (this.menuImages[10].getWidth() + left) + 3;
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.drawImage(this.menuImages[10], left, y, 0);
        // Each group is clipped to a 7 by 9 box before image 11 is drawn 70 pixels to its left.
        // Only the part of image 11 that falls inside the box appears.
        g.setClip(digitX, y + 2, 7, 9);
        g.drawImage(this.menuImages[11], digitX - 70, y + 2, 0);
        // drawDigits runs while that small clip is still set, so the drawn value is limited to the
        // same box. Each group sets its own clip before drawing.
        TextPager.drawDigits(g, this.menuImages[11], this.saveData[offset], digitX + 7, y + 1, 7, 11, 2, true);
        int digitX2 = digitX + 24;
        g.setClip(digitX2, y + 2, 7, 9);
        g.drawImage(this.menuImages[11], digitX2 - 70, y + 2, 0);
        TextPager.drawDigits(g, this.menuImages[11], this.saveData[offset + 1], digitX2 + 7, y + 1, 7, 11, 2, true);
        int digitX3 = digitX2 + 24;
        g.setClip(digitX3, y + 2, 7, 9);
        g.drawImage(this.menuImages[11], digitX3 - 70, y + 2, 0);
        TextPager.drawDigits(g, this.menuImages[11], this.saveData[offset + 2], digitX3 + 7, y + 1, 7, 11, 2, true);
    }

    /**
     * Draws the save-slot page. subState 0 shows both slots with their saved values and the choice
     * between the two actions; subState 1 shows the confirmation for the slot in optionIndex.
     */
    private void drawOptions(Graphics g) {
        g.drawImage(this.menuImages[0], 0, 0, 0);
        g.drawImage(this.menuImages[6], Display.screenWidth / 2, 48, Graphics.TOP | Graphics.HCENTER);
        GameEngine.drawImageRegion(this.menuImages[6], g, 0, 0, this.menuImages[6].getWidth(),
                this.menuImages[6].getHeight(), 1, Display.screenWidth / 2, 48 + this.menuImages[6].getHeight() - 2,
                Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[1], Display.screenWidth / 2, Display.screenHeight - 125, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(this.menuImages[14], Display.screenWidth / 2, Display.screenHeight - this.menuImages[14].getHeight() - 2,
                Graphics.TOP | Graphics.HCENTER);
        // slotX centres the slot-label image together with a 10-pixel allowance for the slot
        // number drawn after it.
        int slotX = (Display.screenWidth - (this.menuImages[9].getWidth() + 10)) / 2;
        switch (this.subState) {
            case 0:
                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                if (this.optionIndex != 0) { // 当前未选择存档1
                    g.drawImage(this.menuImages[7], Display.screenWidth / 2, 71, Graphics.TOP | Graphics.HCENTER);
                }
                g.drawImage(this.menuImages[9], slotX, 75, 0);
                TextPager.drawDigits(g, this.menuImages[11], 1, slotX + this.menuImages[9].getWidth() + 3, 76,
                        7, 11, 1, false);
                drawSaveSlots(g, 0, 100);

                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                if (this.optionIndex != 1) { // 当前没有选择存档2
                    g.drawImage(this.menuImages[8], Display.screenWidth / 2, 71 + this.menuImages[7].getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                g.drawImage(this.menuImages[9], slotX, 130, 0);
                TextPager.drawDigits(g, this.menuImages[11], 2, slotX + this.menuImages[9].getWidth() + 3, 131,
                        7, 11, 1, false);
                drawSaveSlots(g, 1, 155);

                g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                g.drawImage(this.menuImages[5], Display.screenWidth / 2, 48 - (this.frameCounter % 2), Graphics.TOP | Graphics.HCENTER);
                // The lower ornament sits at the bottom of two stacked copies of image 6, each
                // overlapping by 2 pixels. This matches the second copy drawn at the top of this
                // method. Its one-pixel frame jitter runs opposite to the top ornament's.
                int bottom = 48 + ((this.menuImages[6].getHeight() - 2) + (this.menuImages[6].getHeight() - 2));
                GameEngine.drawImageRegion(this.menuImages[5], g, 0, 0, this.menuImages[5].getWidth(),
                        this.menuImages[5].getHeight(), 1, Display.screenWidth / 2,
                        (bottom - this.menuImages[5].getHeight()) + (this.frameCounter % 2), Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.menuImages[2], (Display.screenWidth / 2) - this.menuImages[2].getWidth(), Display.screenHeight - 40, 0);
                GameEngine.drawImageRegion(this.menuImages[2], g, 0, 0, this.menuImages[2].getWidth(),
                        this.menuImages[2].getHeight(), 2, Display.screenWidth / 2, Display.screenHeight - 40, 0);
                g.drawImage(this.menuImages[4], ((Display.screenWidth / 2) - this.menuImages[2].getWidth()) + 40 - (this.frameCounter % 2),
                        Display.screenHeight - 35, Graphics.TOP | Graphics.RIGHT);
                GameEngine.drawImageRegion(this.menuImages[4], g, 0, 0, this.menuImages[4].getWidth(),
                        this.menuImages[4].getHeight(), 2, (Display.screenWidth / 2) + this.menuImages[2].getWidth() - 40 + (this.frameCounter % 2),
                        Display.screenHeight - 35, 0);
                // subIndex picks which label image is shown. It matches the key handler: 0 starts
                // play with the highlighted slot, and 1 asks to clear it.
                if (this.subIndex == 0) {
                    g.drawImage(this.menuImages[12], Display.screenWidth / 2, Display.screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
                    break;
                } else {
                    g.drawImage(this.menuImages[13], Display.screenWidth / 2, Display.screenHeight - 30, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
            // The confirmation view shows the number of the slot that would be cleared, which is
            // optionIndex + 1, so it reads 1 or 2.
            case 1:
                g.drawImage(this.menuImages[7], Display.screenWidth / 2, 71, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.menuImages[8], Display.screenWidth / 2, 71 + this.menuImages[7].getHeight(), Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.menuImages[13], Display.screenWidth / 2, (71 + this.menuImages[7].getHeight()) - 30, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(this.menuImages[9], slotX, 71 + this.menuImages[7].getHeight(), 0);
                TextPager.drawDigits(g, this.menuImages[11], this.optionIndex + 1,
                        slotX + this.menuImages[9].getWidth() + 3, 71 + this.menuImages[7].getHeight(), 7, 11, 1,
                        false);
                break;
        }
        AlphaMaskEffects.drawParticles(g, 0, 0);
        this.view.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * The address text comes from label 1. The confirm key in onKey opens view.moreGamesUrl, which
     * is a separate value.
     */
    private void drawMoreGames(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(-1);
        g.drawString("更多游戏", Display.screenWidth / 2, 5, Graphics.TOP | Graphics.HCENTER);
        g.drawString("请访问：" + GameEngine.labels[1], Display.screenWidth / 2, Display.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        g.drawLine((Display.screenWidth / 2) - 40, 30, (Display.screenWidth / 2) + 40, 30);
        this.view.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * Shows the current value of GameEngine.midiWanted, so the text changes on the next paint
     * after the confirm key toggles it.
     */
    private void drawSoundToggle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        if (GameEngine.midiWanted) {
            TextPager.drawOutlinedString(g, "音乐：开", Display.screenWidth / 2, Display.screenHeight / 2, 16777215, 0,
                    Graphics.TOP | Graphics.HCENTER);
        } else {
            TextPager.drawOutlinedString(g, "音乐：关", Display.screenWidth / 2, Display.screenHeight / 2, 16777215, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
        this.view.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
    }

    private void drawHelp(Graphics g) {
        this.view.paintHelp(g);
    }

    /**
     * The text is laid out only when textBox is empty, so page position survives between frames.
     * Leaving through onKey clears it so it is rebuilt next time.
     */
    private void drawAbout(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(16777215);
        g.drawString("关　于", Display.screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        this.view.drawBorder(g, 0, 0, Display.screenWidth, Display.screenHeight);
        if (this.view.textBox.isEmpty()) {
            if (GameEngine.publisherMode) {
                // When publisherMode is false, the existing infoText is laid out unchanged.
                this.infoText = "游戏名称：#r镜花奇缘#r代理发行：#r" + GameEngine.labels[2] + "#r内容提供：#r示例工作室#r客服电话：" + GameEngine.labels[3] + "#r客服邮箱：" + GameEngine.labels[8];
            }
            // The page height is rounded down to a whole number of lines. For example, a 320-pixel
            // screen with 16-pixel lines gives (270 / 16) * 16 = 256.
            this.view.textBox.setText(this.infoText, Display.screenWidth - 20, ((Display.screenHeight - 50) / this.view.textBox.getLineHeight()) * this.view.textBox.getLineHeight(), false, 0, 16777215);
        }
        this.view.textBox.drawText(g, 10, 30);
        if (this.view.textBox.getPageCount() > 1) {
            g.drawString(this.view.textBox.getPageIndex() + " / " + this.view.textBox.getPageCount(), Display.screenWidth / 2, Display.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Lays out the fixed verse once per visit, in the space below the title image, and draws it
     * with drawPage. The "#r" markers are in the same form that the about text uses between lines.
     */
    private void drawCredits(Graphics g) {
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        g.drawImage(this.menuImages[15], Display.screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
        this.view.drawBorder(g, 0, 0, Display.screenWidth, Display.screenHeight);
        if (this.view.textBox.isEmpty()) {
            String text = "纷纷陨落人间坠#r一同死生#r共赴黄泉#r前缘再续新曲#r舍却繁华终不悔#r神仙美眷#r白玉无瑕#r萦绕梦里千回#r路长梦短无寻处#r自从别后#r再度相逢#r总是情愁滋味#r若说没奇缘#r今生偏又遇著他#r若说有奇缘#r奈何尽付东流水";
            // Reserves 60 pixels plus the title image height, then rounds down to whole lines. For
            // example, 320 - 60 - 40 = 220 with 16-pixel lines gives 13 * 16 = 208.
            int height = (Display.screenHeight - 60 - this.menuImages[15].getHeight()) / this.view.textBox.getLineHeight() * this.view.textBox.getLineHeight();
            this.view.textBox.setText(text, Display.screenWidth - 20, height, false, height, 16777215);
        }
        // The text starts 10 pixels below the title image, which is itself drawn at y 30.
        this.view.textBox.drawPage(g, 10, 30 + this.menuImages[15].getHeight() + 10, -2, 0, true);
        AlphaMaskEffects.drawParticles(g, 0, 0);
    }

    /**
     * Dispatches on the current state. Every branch returns, so each key causes at most one state
     * change.
     */
    public void onKey(int keyCode) {
        switch (this.state) {
            // Any key skips the rest of the current splash step. The next paint shows the
            // following step with a fresh timer, because frameCounter is reset here.
            case STATE_LOGO:
                this.frameCounter = 0;
                this.logoStep = (byte) (this.logoStep + 1);
                this.background = null;
                return;
            case STATE_SOUND_PROMPT:
                // Keys 8, -6 and 53 turn music on and -7 turns it off. Any other key leaves
                // midiWanted as it was but still moves on to the movie.
                if (keyCode == 8 || keyCode == -6 || keyCode == 53) {
                    GameEngine.midiWanted = true;
                } else if (keyCode == -7) {
                    GameEngine.midiWanted = false;
                }
                // The movie is not restarted here; it has been playing since open.
                this.state = STATE_MOVIE;
                return;
            case STATE_MENU_INTRO:
                this.state = STATE_MENU;
                return;
            case STATE_MENU:
                handleMenuKey(keyCode);
                return;
            case STATE_SOUND_TOGGLE:
                // Only -7 leaves this page. The confirm keys flip midiWanted, and every other key
                // is ignored.
                if (keyCode != 8 && keyCode != -6 && keyCode != 53) {
                    if (keyCode == -7) {
                        this.state = STATE_MENU;
                        return;
                    }
                    return;
                } else {
                    GameEngine.midiWanted = !GameEngine.midiWanted;
                    return;
                }
            case STATE_HELP:
                this.view.onHelpKey(keyCode);
                return;
            case STATE_ABOUT:
                // Paging keys move within the about text. -7 clears the shared text box before
                // returning to the menu so the next page lays out its own text.
                if (keyCode == 50 || keyCode == 1) {
                    this.view.textBox.previousPage();
                    return;
                } else if (keyCode == 56 || keyCode == 6) {
                    this.view.textBox.nextPage();
                    return;
                } else if (keyCode == -7) {
                    this.view.textBox.clearText();
                    this.state = STATE_MENU;
                    return;
                } else {
                    return;
                }
            case STATE_MORE_GAMES:
                // Opens the stored link and then exits the application. Only -7 returns to the
                // menu.
                if (keyCode == -6 || keyCode == 8 || keyCode == 53) {
                    this.midlet.openUrl(this.view.moreGamesUrl);
                    this.midlet.exit();
                    return;
                } else if (keyCode == -7) {
                    this.state = STATE_MENU;
                    return;
                } else {
                    return;
                }
            // Any key skips or ends the movie and frees it. After this, drawMovie has nothing to
            // draw.
            case STATE_MOVIE:
                this.state = STATE_MENU_INTRO;
                stopMovie();
                return;
            case STATE_OPTIONS:
                switch (this.subState) {
                    case 0:
                        // Up and down cycle optionIndex between 0 and 1, wrapping at both ends.
                        // They also reset subIndex to 0 so each slot starts on the play action.
                        if (keyCode == 50 || keyCode == 1) {
                            byte old = this.optionIndex;
                            this.optionIndex = (byte) (old - 1);
                            if (old - 1 < 0) {
                                this.optionIndex = 1;
                            }
                            this.subIndex = 0;
                            return;
                        } else if (keyCode == 56 || keyCode == 6) {
                            byte old = this.optionIndex;
                            this.optionIndex = (byte) (old + 1);
                            if (old + 1 > 1) {
                                this.optionIndex = 0;
                            }
                            this.subIndex = 0;
                            return;
                        } else if (keyCode == 52 || keyCode == 2) {
                            byte old = this.subIndex;
                            this.subIndex = (byte) (old - 1);
                            if (old - 1 < 0) {
                                this.subIndex = 1;
                                return;
                            }
                            return;
                        } else if (keyCode == 54 || keyCode == 5) {
                            byte old = this.subIndex;
                            this.subIndex = (byte) (old + 1);
                            if (old + 1 > 1) {
                                this.subIndex = 0;
                                return;
                            }
                            return;
                        } else if (keyCode == 53 || keyCode == 8 || keyCode == -6) {
                            if (this.subIndex == 0) { // go to play
                                // Publishes the highlighted slot (0 or 1) through
                                // Display.selectedSlot before changeState hands control away from
                                // this screen.
                                Display.selectedSlot = optionIndex;
                                Display.changeState((byte) 3, 10);
                                return;
                            } else {
                                this.subState = 1;
                                return;
                            }
                        } else if (keyCode == -7) {
                            this.state = STATE_MENU;
                            return;
                        } else {
                            return;
                        }
                    case 1:
                        // Confirming empties record optionIndex + 1, which is 1 or 2, to match the
                        // record numbers open reads.
                        if (keyCode == 53 || keyCode == 8 || keyCode == -6) {
                            // 清空所选存档
                            ArchiveStore.emptyRecord((byte) (this.optionIndex + 1));
                            // The cached bytes are zeroed to match the emptied record, because
                            // saveData is only read from storage in open.
                            if (this.optionIndex == 0) {
                                saveData[0] = 0;
                                saveData[1] = 0;
                                saveData[2] = 0;
                            } else {
                                saveData[3] = 0;
                                saveData[4] = 0;
                                saveData[5] = 0;
                            }
                            this.subState = 0;
                            return;
                        } else if (keyCode == -7) {
                            this.subState = 0;
                            return;
                        } else {
                            return;
                        }
                    default:
                        return;
                }
            // Only -7 leaves the credits. Clearing textBox lets the next text page lay out its own
            // content.
            case STATE_CREDITS:
                if (keyCode == -7) {
                    this.state = STATE_MENU;
                    this.view.textBox.clearText();
                    return;
                }
                return;
            case STATE_COPYRIGHT:
                handleCopyrightKey(keyCode);
                return;
            default:
                return;
        }
    }

    /**
     * Repeated key events are ignored on every title page.
     */
    public void onKeyRepeated(int keyCode) {
    }

    /**
     * Keys 52/2 and 54/5 move the cursor over the menu entries with wraparound. For example,
     * stepping back from 0 on a six-entry menu lands on 5. The confirm keys run the action that
     * wordCodes assigns to the current entry; all other keys do nothing.
     */
    private void handleMenuKey(int keyCode) {
        if (keyCode == 52 || keyCode == 2) {
            byte old = this.wordIndex;
            this.wordIndex = (byte) (old - 1);
            if (old - 1 >= 0) {
                return;
            }
            this.wordIndex = (byte) (this.wordImages.length - 1);
            return;
        } else if (keyCode == 54 || keyCode == 5) {
            byte old = this.wordIndex;
            this.wordIndex = (byte) (old + 1);
            if (old + 1 > this.wordImages.length - 1) {
                this.wordIndex = 0;
                return;
            }
            return;
        } else if (keyCode == 53 || keyCode == 8 || keyCode == -6) {
            // Only the help and about entries clear textBox, because those pages lay out their
            // text only when it is empty.
            switch(wordCodes[wordIndex]) {
                case 4: { // 音乐
                    this.state = STATE_SOUND_TOGGLE; // 音乐开关
                    break;
                }
                case 5: { // 帮助
                    this.state = STATE_HELP;
                    this.view.textBox.clearText();
                    break;
                }
                case 6: { // 关于
                    this.state = STATE_ABOUT;
                    this.view.textBox.clearText();
                    break;
                }
                case 7: { // 更多游戏
                    this.state = STATE_MORE_GAMES;
                    break;
                }
                case 9: { // 存档选择
                    this.state = STATE_OPTIONS;
                    break;
                }
                // Exits the application; the case then falls into the empty default.
                case 12: { // 退出游戏
                    this.midlet.exit();
                }
                default:
                    break;
            }
        } else {
            return;
        }
    }

    /**
     * 绘制版权声明页面
     */
    public void drawCopyright(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        g.setColor(16777215);
        g.drawString("版权声明", Display.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        String text = "您正在使用的应用程序由示例工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
        if (this.view.textBox.isEmpty()) {
            // Unlike the about page, the height is rounded down to a fixed 25-pixel step and not
            // to textBox's line height.
            this.view.textBox.setText(text, Display.screenWidth - 20,
                    ((Display.screenHeight - 50) / 25) * 25, false, 0, 16777215);
        }
        this.view.textBox.drawText(g, 10, 30);
        if (this.view.textBox.getPageCount() > 1) {
            g.drawString(this.view.textBox.getPageIndex() + " / " + this.view.textBox.getPageCount(),
                    Display.screenWidth / 2, Display.screenHeight - 25,
                    Graphics.TOP | Graphics.HCENTER);
        }
        this.view.drawSoftKeys(g, 0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * 版权声明页面的按键处理
     */
    public void handleCopyrightKey(int keyCode) {
        // Paging matches the about page. Confirming goes on to the music prompt, and the exit key
        // closes the application.
        if (keyCode == 50 || keyCode == 1) { // 上
            this.view.textBox.previousPage();
        } else if (keyCode == 56 || keyCode == 6) { // 下
            this.view.textBox.nextPage();
        } else if (keyCode == -6 || keyCode == 8 || keyCode == 53) { // 进入音乐提示
            this.state = STATE_SOUND_PROMPT;
            this.view.textBox.clearText();
        } else if (keyCode == -7) { // 退出游戏
            midlet.exit();
        }
    }

    /**
     * Static, so only the first TitleScreen constructed in the process shows the splash sequence.
     */
    static boolean firstRun = true; // true 第一次启动
    /**
     * Static and shared: it holds one of the STATE_ constants, is chosen by the constructor and
     * open, and is changed by drawLogo and the key handlers.
     */
    static byte state = 0;
    /**
     * Static frame count incremented on every paint. It times splash steps (reset there) and
     * drives blinking (% 5) and one-pixel jitter (% 2).
     */
    static int frameCounter = 0;
    byte logoStep = 0;
    byte wordIndex = 0;
    Display view;
    Image[] menuImages;
    Image[] wordImages;
    Image background;
    CMidlet midlet;
    MoviePlayer movie;
    byte[] wordCodes;
    String infoText = "";
    /**
     * Six bytes: three for save slot 1, then three for slot 2. They are filled in open and zeroed
     * when a slot is cleared.
     */
    byte[] saveData;
    /**
     * The highlighted save slot on the options page, always 0 or 1.
     */
    byte optionIndex = 0;
    /**
     * The chosen action on the options page: 0 plays the highlighted slot and 1 asks to clear it.
     */
    byte subIndex = 0;
    /**
     * Options page mode: 0 is slot selection and 1 is the clear confirmation.
     */
    byte subState = 0;
    Image[] soundImages;
    /**
     * State values used by paint and onKey. States 11 and 12 have no branch in either switch, so
     * in those states paint only counts frames and keys are ignored.
     */
    static final byte STATE_LOGO = 0;
    static final byte STATE_SOUND_PROMPT = 1;
    static final byte STATE_MENU_INTRO = 2;
    static final byte STATE_MENU = 3;
    static final byte STATE_SOUND_TOGGLE = 4;
    static final byte STATE_HELP = 5;
    static final byte STATE_ABOUT = 6;
    static final byte STATE_MORE_GAMES = 7;
    static final byte STATE_MOVIE = 8;
    static final byte STATE_OPTIONS = 9;
    static final byte STATE_RESERVED = 11;
    static final byte STATE_EXTRA = 12;
    static final byte STATE_CREDITS = 13;
    static final byte STATE_COPYRIGHT = 14;

}
