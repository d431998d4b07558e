/*
 * Runs the per-entity logic for one entity layer: monsters and NPCs (layer type 1) move and fight
 * through moveNpc, trigger boxes (layer 0) start area changes and open chests through
 * handleTrigger, and effects (layer 4) move, hurt the hero and expire through updateEffect and
 * onActionEnd. Combat state lives in monsterState, one 13-int row per entity index. Each boss and
 * melee update loads stats with initMonster, takes hero damage with checkPlayerAttack, runs its AI
 * and ends with killMonster, which returns early while HP is above 0. A kill queues a respawn,
 * grants experience, may finish a task script and writes loot into the dropItems ring, which
 * drawAndMoveDrops animates and hands to the hero. Hits push numbers into the floatingTexts ring
 * for drawDamageTexts, and allocate must run before any of these arrays are touched.
 */
import javax.microedition.lcdui.Graphics;
import app.image.BaseEntity;
import app.image.TileMap;
import app.text.TextPager;
import app.task.TaskStore;
import app.pelterex.PelteRexStore;
import app.pelterex.GameData;

/**
 * 怪物管理器 - 管理怪物、NPC与特效实体的行为、死亡、掉落以及伤害数字显示
 */
public class MonsterManager extends BaseEntity {

    /** 游戏画布引用 - 管理全局游戏状态 */
    Display canvas;

    /** 实体类型 - 出口 */
    static final byte KIND_EXIT   = 3;
    /** 实体类型 - 船 */
    static final byte KIND_SHIP = 5;
    /**
     * moveNpc runs walkers without the isInView check, but updatePatrol hurts the hero only while
     * the walker is in view, and it never moves the walker itself.
     */
    static final byte KIND_WALKER  = 6;
    /**
     * updateScrollItem keeps a placement phase in monsterState[0] instead of HP for this kind, and
     * it removes the item as soon as hero.hasDrop is false.
     */
    static final byte KIND_SCROLL_ITEM = 8;
    /**
     * Passive entities take the NPC path: selectTarget while in view in moveNpc, and the task
     * marker in drawEntity.
     */
    static final byte KIND_PASSIVE = 9;
    
    // NPC类型标识 - 不同种类的NPC实体
    static final byte KIND_NPC_A  = 19;
    static final byte KIND_NPC_B  = 20;
    static final byte KIND_NPC_C  = 21;
    static final byte KIND_NPC_D  = 22;
    static final byte KIND_NPC_E  = 23;
    static final byte KIND_NPC_F  = 24;
    static final byte KIND_NPC_G  = 25;
    /**
     * Its value 18 is below KIND_NPC_A, but every switch here lists it with the other NPC kinds,
     * so it is handled the same way.
     */
    static final byte KIND_NPC_H = 18;
    
    /**
     * Target boxes set canvas.aimedIndex while the hero overlaps them (handleTrigger), and
     * drawTarget then draws frame 3 45 px above them.
     */
    static final byte KIND_TARGET = 28;
    /**
     * Door boxes change the area through Display.changeState like exits do, but they take landSide
     * from their tile row and are skipped when isSameDoor matches.
     */
    static final byte KIND_DOOR     = 26;
    
    /**
     * All four wanderer kinds call moveByPattern with the same action list and times while in
     * view, so their behaviour in this class is identical.
     */
    static final byte KIND_WANDERER_A  = 29;
    static final byte KIND_WANDERER_B  = 30;
    static final byte KIND_WANDERER_C  = 31;
    static final byte KIND_WANDERER_D  = 32;
    /**
     * A chest's tile column indexes canvas.boxData. Column 0 of that row is -1 once emptied,
     * column 1 is an item id or a negative money amount, and column 2 is the item count.
     */
    static final byte KIND_CHEST  = 34;
    /**
     * killMonster spawns one of these for every kill except KIND_SHIP. updateEffect scatters it,
     * lets it wait, then flies it to the hero.
     */
    static final byte KIND_SKILL_POINT  = 37;
    /**
     * Swap and level-up effects have no case in updateEffect, and onActionEnd removes them
     * whenever it runs for them.
     */
    static final byte KIND_SWAP_EFFECT  = 39;
    static final byte KIND_LEVEL_UP_EFFECT  = 40;
    
    // 近战怪物类型
    static final byte KIND_MELEE_A = 101;
    /**
     * Kinds 101 to 106 each have their own update method, and the six bodies are line for line the
     * same: charge, close in, strike with acts 8/6/7, then rest.
     */
    static final byte KIND_MELEE_B = 102;
    static final byte KIND_MELEE_C = 103;
    static final byte KIND_MELEE_D = 104;
    static final byte KIND_MELEE_E = 105;
    static final byte KIND_MELEE_F = 106;
    
    // 特效与Boss类型
    static final short OBJ_AREA_HIT        = 203;
    /**
     * Cast flashes are one-shot effects that onActionEnd removes with no other logic.
     */
    static final short OBJ_CAST_FLASH     = 207;
    /**
     * Slash and thrust shots fly 8 px per update in the direction given by their tile column. The
     * hero keeps their indices in effectIdA and effectIdB, which checkPlayerAttack reads.
     */
    static final short OBJ_SLASH_SHOT    = 214;
    static final short OBJ_THRUST_SHOT    = 215;
    /**
     * A bomb sits until its position meets its target tile box, then enters action 1 and sets
     * hero.pendingStage to 1 until onActionEnd removes it.
     */
    static final short OBJ_BOMB        = 216;
    /**
     * In action 1 a sky strike falls and can set pendingStage 2. In any other action it lives only
     * while the hero's action equals its tile column.
     */
    static final short OBJ_SKY_STRIKE      = 217;
    static final short OBJ_CAST_FLASH_B        = 218;
    /**
     * Waves hurt the hero by params[1] on every update their body overlaps the hero.
     */
    static final short OBJ_WAVE        = 220;
    static final short OBJ_BLOOD       = 230;  // 受击喷血效果
    static final short OBJ_DUST        = 231;  // 怪物出现/死亡扬尘效果
    /**
     * Kinds 301 to 304 are bosses on the monster layer (updateFireball, updateIce,
     * updateLightning, updateBlast). Kinds 302 to 304 are also the projectiles those bosses spawn
     * on the effect layer, where updateEffect and onActionEnd handle them.
     */
    static final short OBJ_FIRE        = 301;
    static final short OBJ_ICE         = 302;
    static final short OBJ_LIGHTNING   = 303;
    static final short OBJ_SPARK       = 304;

    /** 怪物状态数组 - [n][13], 维护所有怪物的动态状态信息 */
    int[][] monsterState;

    /** 重生队列 - [15][2], 维护待重生的怪物列表 */
    byte[][] spawnQueue;

    /** 重生队列当前位置 - 用于队列循环 */
    byte queueCursor = 0;

    // 怪物移动状态常数
    static final byte MODE_IDLE = 0;
    /**
     * Modes 0 to 2 belong to moveByPattern and modes 3 to 6 to chaseIfInRange, and both keep the
     * mode in monsterState[5]. Each method resets a mode it does not handle to its own start (IDLE
     * or DECIDE), so switching between chasing and wandering restarts the other's cycle.
     */
    static final byte MODE_STAND = 1;
    static final byte MODE_WALK = 2;
    static final byte MODE_DECIDE = 3;
    static final byte MODE_WALK_X = 4;
    static final byte MODE_WALK_Y = 5;
    static final byte MODE_HALT = 6;
    static final byte MODE_SPECIAL = 7;
    static final byte MODE_FLEE = 8;
    static final byte MODE_SUMMON = 9;
    static final byte MODE_CAST = 10;
    static final byte MODE_RECOVER = 11;
    static final byte MODE_DEATH = 12;

    // 掉落系统相关
    /** 掉落物品列表 - [10][4], 维护地上掉落物信息 */
    short[][] dropItems;

    /** 掉落物品当前游标 */
    byte dropCursor = 0;

    // 伤害数字显示系统
    /** 浮动文本列表 - [20][5], 维护伤害数字显示 */
    int[][] floatingTexts;

    /** 浮动文本当前游标 */
    byte textCursor = 0;

    /**
     * 构造函数 - 初始化怪物管理器
     * @param enabled 传给基类的标志
     * @param canvas 游戏画布引用
     */
    public MonsterManager(boolean enabled, Display canvas) {
        // The flag goes to BaseEntity. None of the state arrays exist until allocate is called.
        super(enabled);

        this.canvas = canvas;
    }

    /**
     * 分配内存 - 初始化所有数组和队列
     * @param count 允许的最大怪物数
     */
    public void allocate(int count) {
        // Each row holds 13 ints: [0] current HP, [1] max HP, [2] charge timer counting up to [3],
        // [3] wait time from the template, [4] facing (0 up, 1 down, 2 left, 3 right), [5]
        // movement mode, [6] per-phase frame counter, [7] attack phase, [8] and [9] home position,
        // [10] set to 1 freezes the entity in moveNpc, [11] attack damage, [12] defense.
        // updateScrollItem reuses [0] as a placement phase instead of HP.
        monsterState  = new int[count][13];

        // Each spawnQueue row is [entity index, ticks waited], and -1 in column 0 marks a free
        // slot. The 15 rows cap how many dead monsters can wait for respawn at once.
        spawnQueue = new byte[15][2];
        queueCursor  = 0;

        // dropItems rows hold [0] an item id, or 1000 plus a money amount, or -1 when empty; [1]
        // and [2] the world position in pixels; [3] the age in updates.
        dropItems = new short[10][4];

        // floatingTexts rows hold [0] the amount (-9999 when empty, negative for a critical hit, 0
        // for a miss), [1] and [2] the position, [3] the digit count (0 until first drawn) and [4]
        // the age.
        floatingTexts = new int[20][5];

        // 初始化重生队列
        for (int i = 0; i < spawnQueue.length; i++) {
            spawnQueue[i][0] = -1;
            spawnQueue[i][1]    = 0;
        }

        // 初始化掉落列表
        for (int i = 0; i < dropItems.length; i++) {
            dropItems[i][0] = -1;
        }

        // 初始化浮动文本
        for (int i = 0; i < floatingTexts.length; i++) {
            // -9999 is the empty marker because 0 and negative amounts are real values that
            // drawDamageTexts shows.
            floatingTexts[i][0] = -9999;
        }
    }

    /**
     * 初始化单个怪物 - 设置初始状态和属性
     * @param index 怪物索引
     */
    private void initMonster(int index) {
        // 记录怪物初始位置
        if (monsterState[index][8] == 0 && monsterState[index][9] == 0) {
            // Home is recorded only while [8] and [9] are both 0, which holds after allocate or
            // clearStates. killMonster keeps these two slots, so a respawned monster returns to
            // the same home.
            monsterState[index][8] = getX(index);
            monsterState[index][9] = getY(index);
        }

        // 初始化怪物的属性
        if (monsterState[index][0] == 0) {

            // HP 0 marks an uninitialised row. killMonster zeroes it after a kill, so this block
            // runs again on the first update after a respawn and refills the stats from the
            // template.
            int template = canvas.findTemplate(getKind(index));

            // HP等属性
            monsterState[index][0] = canvas.getHp(template);
            monsterState[index][1] = canvas.getHp(template);

            // The charge timer starts empty, and [3] is the value it must reach before the AI may
            // attack.
            monsterState[index][2] = 0;
            monsterState[index][3] = canvas.getWaitTime(template);

            // 战斗属性
            monsterState[index][11] = canvas.getDamage(template);
            monsterState[index][12] = canvas.getDefense(template);

            // 复位到初始位置
            setPosition(index, monsterState[index][8], monsterState[index][9]);

            // 生成出现效果
            canvas.effectLayer.spawnEffect(getX(index), getY(index), OBJ_DUST, false, (byte) 0, (byte) 0, (byte) 0);
        }

        // 检查是否为触发怪物
        if (canvas.triggerIndex == -1 && (getKind(index) == OBJ_FIRE || getKind(index) == OBJ_ICE || getKind(index) == OBJ_LIGHTNING || getKind(index) == OBJ_SPARK)
                && getTileCol(index) == 1 && getTileRow(index) == 1) {
            // Only one boss can hold canvas.triggerIndex: the first of the four boss kinds found
            // at tile column 1 and row 1 while the slot is -1. killMonster releases it on that
            // boss's death.
            canvas.triggerIndex = index;
        }
    }

    /**
     * 击杀怪物 - 处理怪物死亡、掉落、任务检查
     * @param index 怪物索引
     */
    private void killMonster(int index) {
        // 判断怪物是否死亡
        if (monsterState[index][0] > 0) {
            // Living monsters leave here, so every update method can call this last without
            // checking HP itself. HP below 0 after an overkill also counts as dead.
            return;
        }

        // tickRespawn later clears this removed flag again for monsters it has queued.
        setRemoved(index, true);

        // 死亡效果
        canvas.effectLayer.spawnEffect(getX(index), getY(index), OBJ_DUST, false, (byte) 0, (byte) 0, (byte) 0);

        // 是否需要重生
        if (getTileCol(index) == 0) {
            // Only monsters whose tile column is 0 respawn. The first free slot takes the index;
            // when all 15 slots are busy the monster is not queued and stays removed. The byte
            // column keeps indices 0 to 127 intact.
            for (int i = 0; i < spawnQueue.length; i++) {
                if (spawnQueue[i][0] == -1) {
                    spawnQueue[i][0] = (byte)index;
                    spawnQueue[i][1] = 0;
                    break;
                }
            }
        }

        // 从触发列表移除
        if (canvas.triggerIndex == index) {
            canvas.triggerIndex = -1;
        }

        // 获得经验
        if (getKind(index) != KIND_SHIP) {
            // Every kind except KIND_SHIP grants experience equal to its max HP [1]. It must be
            // read before the row is cleared at the end of this method.
            canvas.hero.gainExp(monsterState[index][1], true);
            // updateEffect makes that entity scatter, wait, then fly to the hero and add 1 to
            // skillPoints.
            canvas.effectLayer.spawnEffect(getX(index), getY(index), KIND_SKILL_POINT, false, (byte)0, (byte)0, (byte)0);
        }

        // 判断任务和剧情
        int template = canvas.findTemplate(getKind(index));
        // notifyKill returns the index of a task this kill finishes; a value below 0 skips the
        // script. With a script present, the follower and hero stances are set from their stored
        // values before the finish script runs.
        int taskIndex = TaskStore.notifyKill(template);
        if (taskIndex >= 0 && canvas.script != null) {
            canvas.hero.setStance(HeroBattle.followerIndex, canvas.hero.followerStance);
            canvas.hero.setStance(HeroBattle.heroIndex, HeroBattle.stance);
            canvas.script.runScript(TaskStore.getFinishScriptName(taskIndex));
        }

        // 掉落随机物品
        int rand = GameEngine.abs(Display.random.nextInt() % 100);
        // A roll of 0 to 29 out of 0 to 99 (30%) decides whether anything drops. Ship kills then
        // get one dropLoot pass; every other kind gets a money drop plus up to three item passes.
        if (rand < 30) {
            if (getKind(index) == KIND_SHIP) {
                dropLoot(index, 1);
            } else {
                // 掉落金钱
                dropItems[dropCursor][0] = (short)(1000 + GameEngine.abs(Display.random.nextInt()%50));
                // The entry just written stores money as 1000 plus 0 to 49, so 1037 pays 37, and
                // drawAndMoveDrops separates money from items at the 1000 threshold. Positions
                // scatter by -9 to 9 px on each axis.
                dropItems[dropCursor][1] = (short)(getX(index) + Display.random.nextInt()%10);
                dropItems[dropCursor][2] = (short)(getY(index) + Display.random.nextInt()%10);
                dropItems[dropCursor][3] = 0;
                // The cursor wraps from 9 back to 0, so an eleventh drop overwrites the oldest
                // slot whether or not it was picked up.
                dropCursor = ++dropCursor > dropItems.length - 1 ? 0 : dropCursor;
                // 掉落数量
                rand = GameEngine.abs(Display.random.nextInt() % 100);
                // Rolls 0 to 69 give 1 item, 71 to 89 give 2 and 91 to 99 give 3. Rolls of exactly
                // 70 or 90 leave the count at 0, so no item pass runs.
                int count = 0;
                if (rand < 70) {
                    count = 1;
                } else if(rand > 70 && rand < 90) {
                    count = 2;
                } else if (rand > 90) {
                    count = 3;
                }
                // The count is capped at the template's drop-slot count. For example, a roll of 95
                // gives 3, which is cut to 2 when getMaxDrops returns 2.
                count = count > canvas.getMaxDrops(template) ? canvas.getMaxDrops(template) : count;
                dropLoot(index, count);
            }
        }

        // 重置状态
        for (int i = 0; i < monsterState[index].length; i++) {
            // Every slot except the home position is zeroed. HP 0 is what makes initMonster reload
            // the template when the monster respawns.
            if (i != 8 && i != 9) {
                monsterState[index][i] = 0;
            }
        }
    }

    /**
     * 掉落战利品 - 根据掉落权重生成掉落物品
     * @param index 怪物索引
     * @param amount 掉落数量
     */
    public void dropLoot(int index, int amount) {
        // The roll is drawn once for the whole call, so every weighted pass compares the same
        // number and lands on the same slot; only the 70/30 choice differs per pass.
        int rand = GameEngine.abs(Display.random.nextInt() % 100);

        // 物品总概率
        int total = 0;
        // 掉落物品
        int template = canvas.findTemplate(getKind(index));
        for (int i = 0; i < amount; i++) {
            // 是否掉落指定的物品
            if (GameEngine.abs(Display.random.nextInt() % 100) < 70) {
                // Weights are cumulative: with weights 20, 30, 50 a roll of 35 picks slot 1. When
                // the running total never exceeds the roll, no item is made for this pass. The
                // total starts again for each item.
                total = 0;
                for (int j = 0; j < canvas.getMaxDrops(template); j++) {
                    total += canvas.getDropWeight(template, j);
                    if (rand < total) {
                        dropItems[dropCursor][0] = (short)canvas.getDropItem(template, j);
                        dropItems[dropCursor][1] = (short)(getX(index) + Display.random.nextInt()%10);
                        dropItems[dropCursor][2] = (short)(getY(index) + Display.random.nextInt()%10);
                        dropItems[dropCursor][3] = 0;
                        dropCursor = ++dropCursor > dropItems.length - 1 ? 0 : dropCursor;
                        break;
                    }
                }
            } else { // 随机物品
                // The other 30% picks uniformly from canvas.randomDrops and ignores the template.
                // randomDrops must not be empty, or the remainder divides by zero.
                dropItems[dropCursor][0] = (short)canvas.randomDrops[GameEngine.abs(Display.random.nextInt() % canvas.randomDrops.length)];
                dropItems[dropCursor][1] = (short)(getX(index) + Display.random.nextInt()%10);
                dropItems[dropCursor][2] = (short)(getY(index) + Display.random.nextInt()%10);
                dropItems[dropCursor][3] = 0;
                dropCursor = ++dropCursor > dropItems.length - 1 ? 0 : dropCursor;
            }
        }
    }

    /**
     * 查找玩家附近的掉落物 - 检测玩家是否接近掉落物
     * @return 掉落物品索引，-1表示未找到
     */
    public int findDropAtPlayer() {
        // Each live drop gets a 16 x 16 box centred on it, tested against hero entity 0. The first
        // slot in array order wins, not the nearest drop.
        for (int i = 0; i < dropItems.length; i++) {
            if (dropItems[i][0] != -1) {
                if (GameEngine.overlapsRect(canvas.hero, 0, dropItems[i][1] - 8, dropItems[i][2] - 8, 16, 16)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 绘制掉落物标记 - 显示掉落物的标志
     * @param g 绘图对象
     */
    public void drawDropMarkers(Graphics g) {
        int x;
        int y;

        // Each marker is an X with arms 8 px from the centre, in screen coordinates after the view
        // origin is subtracted.
        int size = 8;

        int lineColor;
        int shadowColor;

        lineColor = 0xD92626;
        shadowColor = 0x6E2626;

        // The clip is reset to the full screen so clipping left by earlier drawing does not cut
        // the markers.
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        for (int i = 0; i < dropItems.length; i++) {
            if (dropItems[i][0] != -1) {
                x = dropItems[i][1] - TileMap.getViewX();
                y = dropItems[i][2] - TileMap.getViewY();

                GameEngine.drawOutlinedLine(g, x - size, y - size, x + size, y + size, lineColor, shadowColor);
                GameEngine.drawOutlinedLine(g, x + size, y - size, x - size, y + size, lineColor, shadowColor);

                // Drawing also ages the drop and clears it past 100, the same limit
                // drawAndMoveDrops uses, so each of the two methods that runs in an update adds
                // one to the age.
                dropItems[i][3]++;
                if (dropItems[i][3] > 100) {
                    dropItems[i][0] = -1;
                }
            }
        }
    }

    /**
     * 绘制和移动掉落物 - 处理掉落物的动画和拾取逻辑
     * @param g 绘图对象
     */
    public void drawAndMoveDrops(Graphics g) {
        // Twelve fixed offsets spread new drops apart. Slot i uses row i mod 12 for its first
        // three updates, so a drop in slot 2 ends 6 px right of and 12 px above where it fell.
        byte[][] scatter = { { -5, 1 }, { -6, -5 }, { 2, -4 }, { 6, -6 }, { 6, -2 }, { 6, 5 }, { -1, 6 }, { -4, 6 }, { -2, 5 }, { -5, 5 }, { -3, 2 }, { -3, -2 } };

        // size is both the pickup reach (within 6 px on each axis) and the per-axis homing step.
        int size = 6;

        int heroX = canvas.hero.getX(HeroBattle.heroIndex);
        int heroY = canvas.hero.getY(HeroBattle.heroIndex);
        for (int i = 0; i < dropItems.length; i++) {
            if (dropItems[i][0] != -1) {
                // Entries of 1000 or more are money and are drawn with images[24]; smaller ids are
                // bag items and are drawn by their icon.
                if (dropItems[i][0] >= 1000) {
                    g.drawImage(canvas.images[24], dropItems[i][1] - TileMap.getViewX() - 8, dropItems[i][2] - TileMap.getViewY() - 8, 0);
                    // 视情况自动拾取
                    if (dropItems[i][3] > 10 && GameEngine.abs(dropItems[i][1] - heroX) <= size && GameEngine.abs(dropItems[i][2] - heroY) <= size) {
                        // Pickup waits until the age passes 10, so freshly scattered drops are not
                        // taken at once. The money gained is the entry minus 1000, and a zero
                        // amount is collected without a message.
                        PelteRexStore.money += (dropItems[i][0] - 1000);
                        if (dropItems[i][0] - 1000 > 0) {
                            canvas.showMessage("得到金钱:" + (dropItems[i][0] - 1000));
                        }
                        dropItems[i][0] = -1;
                        continue;
                    }
                } else {
                    // Items blink once they pass age 80 and are drawn only on odd ages; at exactly
                    // age 80 the item is not drawn.
                    if (dropItems[i][3] < 80 || (dropItems[i][3] > 80 && dropItems[i][3] % 2 != 0)) {
                        canvas.drawItemIcon(g, dropItems[i][1] - TileMap.getViewX() - 8, dropItems[i][2] - TileMap.getViewY() - 8, GameData.getIconIndex(dropItems[i][0]));
                    }

                    // 视情况自动拾取
                    if (dropItems[i][3] > 10 && GameEngine.abs(dropItems[i][1] - heroX) <= size && GameEngine.abs(dropItems[i][2] - heroY) <= size) {
                        // When addItemToBag returns false the drop stays on the ground, where it
                        // keeps aging and can still expire.
                        if (canvas.hero.addItemToBag(dropItems[i][0], 1)) {
                            dropItems[i][0] = -1;
                            continue;
                        }
                    }
                }

                // Ages 0 to 10 are the scatter phase, and only ages 0 to 2 move by the offset
                // table.
                if (dropItems[i][3] <= 10) {
                    if (dropItems[i][3] < 3) {
                        dropItems[i][1] += scatter[i % scatter.length][0];
                        dropItems[i][2] += scatter[i % scatter.length][1];
                    }
                    dropItems[i][3]++;
                } else {
                    // After the scatter phase a drop is cleared once its age passes 100. Items the
                    // bag cannot hold stay in place and repeat the full-bag message on every
                    // update; all other drops step toward the hero.
                    dropItems[i][3]++;
                    if (dropItems[i][3] > 100) {
                        dropItems[i][0] = -1;
                    } else if (dropItems[i][0] < 1000 && PelteRexStore.records.wouldOverflow(dropItems[i][0], 1)) {
                        canvas.showMessage("背包已满");
                    } else {
                        // Each axis moves only while the drop is more than 6 px away, so it stops
                        // inside the pickup window and is taken on a later update.
                        if (GameEngine.abs(dropItems[i][1] - heroX) > size) {
                            if (dropItems[i][1] > heroX) {
                                dropItems[i][1] -= size;
                            } else {
                                dropItems[i][1] += size;
                            }
                        }

                        if (GameEngine.abs(dropItems[i][2] - heroY) > size) {
                            if (dropItems[i][2] > heroY) {
                                dropItems[i][2] -= size;
                            } else {
                                dropItems[i][2] += size;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 清空状态 - 重置所有怪物状态
     */
    public void clearStates() {
        // Home positions are zeroed too, so each monster records its current spot as home at its
        // next initMonster. Drops, floating texts and their cursors are left as they are.
        if (monsterState != null) {
            for (int i = 0; i < monsterState.length; i++) {
                for (int j = 0; j < monsterState[0].length; j++) {
                    monsterState[i][j] = 0;
                }
            }
        }

        if (spawnQueue != null) {
            for (int i = 0; i < spawnQueue.length; i++) {
                // Both columns become -1; column 0 at -1 is what marks a free slot for killMonster
                // and tickRespawn.
                for (int j = 0; j < spawnQueue[0].length; j++) {
                    spawnQueue[i][j] = -1;
                }
            }
        }
    }

    /**
     * 对象销毁 - 清理所有数组
     */
    public void dispose() {
        // Rows are dropped before the arrays. After this, every method that touches the arrays
        // needs allocate again. Only dropCursor is reset here, and allocate resets queueCursor.
        if (monsterState != null) {
            for (int i = 0; i < monsterState.length; i++) {
                if (monsterState[i] != null) {
                    monsterState[i] = null;
                }
            }

            monsterState = null;
        }

        if (spawnQueue != null) {
            for (int i = 0; i < spawnQueue.length; i++) {
                if (spawnQueue[i] != null) {
                    spawnQueue[i] = null;
                }
            }

            spawnQueue = null;
        }

        dropCursor = 0;
        if (dropItems != null) {
            for (int i = 0; i < dropItems.length; i++) {
                if (dropItems[i] != null) {
                    dropItems[i] = null;
                }
            }

            dropItems = null;
        }

        if (floatingTexts != null) {
            for (int i = 0; i < floatingTexts.length; i++) {
                if (floatingTexts[i] != null) {
                    floatingTexts[i] = null;
                }
            }

            floatingTexts = null;
        }
    }

    /**
     * 更新重生队列 - 处理怪物重生计时
     */
    public void tickRespawn() {
        // One queue slot is checked per call, cycling through all 15, so a queued monster gains a
        // tick every 15 calls and respawns on its 11th tick, 151 to 165 calls after death. Its
        // tile column must still be 0 when it is due.
        if (spawnQueue[queueCursor][0] != -1) {
            spawnQueue[queueCursor][1]++;
            if (spawnQueue[queueCursor][1] > 10 && getTileCol(spawnQueue[queueCursor][0]) == 0) {
                // Clearing the removed flag brings the monster back with HP 0, so its next update
                // runs initMonster, which restores its stats and moves it home.
                setRemoved(spawnQueue[queueCursor][0], false);
                // 复位重生队列
                spawnQueue[queueCursor][0] = -1;
                spawnQueue[queueCursor][1] = 0;
            }
        }
        queueCursor = ++queueCursor > spawnQueue.length - 1 ? 0 : queueCursor;
    }

    /**
     * 更新实体 - 根据图层类型执行不同的逻辑
     * @param index 实体索引
     */
    public void updateMonster(int index) {
        // Only layer type 4 reacts, by ending effects; every other layer ignores this call.
        switch (getLayerType()) {
            case 4:
                onActionEnd(index);
                break;
        }
    }

    /**
     * 检查动作结束 - 按类型和动作移除实体
     * @param index 实体索引
     */
    public void onActionEnd(int index) {
        // Most kinds listed are removed whenever this runs. Ships, bombs, ice, lightning and
        // sparks are removed only in particular actions: 13 or 14, 1, 7, 5 or 7, and 7.
        switch (getKind(index)) {
            case KIND_SHIP:
                // Actions 13 and 14 are removed when this runs. Action 12 is replaced by a 14
                // where GameEngine.hasAttribute reports (byte)0 at its offset point, otherwise by a 13.
                if (getAction(index) == 13 || getAction(index) == 14) {
                    setRemoved(index, true);
                } else if (getAction(index) == 12) {
                    setRemoved(index, true);
                    // The tested point is the position plus the frame offset, and the replacement
                    // ship entity is spawned at that same point.
                    if (GameEngine.hasAttribute(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index), (byte) 0)) {
                        spawnEntity(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index), KIND_SHIP, (byte) 14, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 14);
                    } else {
                        spawnEntity(getX(index) + getOffsetX(index), getY(index) + getOffsetY(index), KIND_SHIP, (byte) 13, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 13);
                    }
                }
                break;
            case OBJ_AREA_HIT:
                setRemoved(index, true);
                // Clearing pendingStage stops the area damage checkPlayerAttack applies while it
                // is non-zero.
                canvas.hero.pendingStage = 0;
                break;
            case OBJ_CAST_FLASH:
                setRemoved(index, true);
                break;
            // A bomb still in action 0 outlives this call. Only the end of action 1, set when it
            // reaches its target in updateEffect, removes it and ends stage-1 damage.
            case OBJ_BOMB:
                if (getAction(index) == 1) {
                    setRemoved(index, true);
                    canvas.hero.pendingStage = 0;
                }
                break;
            case OBJ_CAST_FLASH_B:
                setRemoved(index, true);
                break;
            case OBJ_WAVE:
                setRemoved(index, true);
                break;
            case OBJ_BLOOD:
                setRemoved(index, true);
                break;
            case OBJ_DUST:
                setRemoved(index, true);
                break;
            case OBJ_ICE:
                if (getAction(index) == 7) {
                    setRemoved(index, true);
                }
                break;
            case KIND_LEVEL_UP_EFFECT:
                setRemoved(index, true);
                break;
            case KIND_SWAP_EFFECT:
                setRemoved(index, true);
                break;
            case OBJ_LIGHTNING:
                if (getAction(index) == 5 || getAction(index) == 7) {
                    setRemoved(index, true);
                }
                break;
            case OBJ_SPARK:
                if (getAction(index) == 7) {
                    setRemoved(index, true);
                }
                break;
        }
    }

    /**
     * 移动实体 - 根据图层类型执行不同的移动逻辑
     * @param index 实体索引
     */
    public void moveEntity(int index) {
        switch (getLayerType()) {
            // Each layer path is wrapped so that an exception in one entity's logic is printed
            // instead of propagating to the caller.
            case 0:
                try {
                    // 背景层触发
                    handleTrigger(index);
                } catch (Exception e) {
                    System.out.println("Back Move:" + index);
                }
                break;
            case 1:
                try {
                    // 移动怪物
                    moveNpc(index);
                } catch (Exception e) {
                    System.out.println("Npc Move:" + index + " ID:" + getKind(index) + " Dead:" + isRemoved(index));
                }
                break;
            case 4:
                try {
                    // 物品效果移动
                    updateEffect(index);
                } catch (Exception e) {
                    System.out.println("Prop Move:" + index);
                }
                break;
        }
    }

    /**
     * 触发检查 - 检测出口、目标与宝箱的触发
     * @param index 实体索引
     */
    public void handleTrigger(int index) {
        switch (getKind(index)) {
            // The exit, door and chest branches return early when blocked, which also skips
            // advanceFrame at the end of this method.
            case KIND_EXIT:
                // Exits and door boxes do nothing while the script's exitsLocked flag is set.
                if (canvas.script != null && canvas.script.exitsLocked) {
                    return;
                }

                if (!isInView(index)) {
                    return;
                }

                // An exit whose body offsets are both 0 never fires.
                if (getBodyOffsetX(index) == 0 && getBodyOffsetY(index) == 0) {
                    return;
                }

                // An exit fires on overlap with hero entity 0: landSide 0, landIndex from the tile
                // row, landDoor from the tile column, then state 3 with argument 4.
                if (GameEngine.overlaps(this, index, canvas.hero, 0)) {
                    Display.landSide = 0;
                    Display.landIndex = getTileRow(index);
                    Display.landDoor = getTileCol(index);
                    Display.landPending = null;
                    Display.changeState((byte) 3, 4);
                }
                break;
            case KIND_DOOR:
                if (canvas.script != null && canvas.script.exitsLocked) {
                    return;
                }

                if (!isInView(index)) {
                    return;
                }
                if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                    // isSameDoor is given the stored landIndex and this door's row; when it
                    // reports true the door does nothing, even while the hero stands on it.
                    if (canvas.isSameDoor(Display.landIndex, getTileRow(index))) {
                        return;
                    }

                    // Row 100 selects landSide 1 and every other row selects 0. The state change
                    // uses argument 3 where exits use 4.
                    if (getTileRow(index) == 100) {
                        Display.landSide = 1;
                    } else {
                        Display.landSide = 0;
                    }
                    Display.landIndex = getTileRow(index);
                    Display.landDoor = getTileCol(index);
                    Display.landPending = null;
                    System.out.println("BackMove" + "  CCanvas.LandIndex:" + Display.landIndex + " CCanvas.LandDoor:" + Display.landDoor);
                    Display.changeState((byte) 3, 3);
                }
                break;
            case KIND_TARGET:
                // 目标
                if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                    // aimedIndex holds one target at a time, and leaving clears it only if it
                    // still points at this box.
                    canvas.aimedIndex = index;
                } else if (canvas.aimedIndex == index) {
                    canvas.aimedIndex = -1;
                }
                break;
            case KIND_CHEST: // 宝箱
                // The tile column is the chest's boxData row, so two chests with the same column
                // share contents and emptied state.
                byte col = getTileCol(index);
                // An emptied chest shows action 1 and otherwise does nothing.
                if (canvas.boxData[col][0] == -1) {
                    if (getAction(index) != 1) {
                        setAction(index, 1, 0);
                    }
                    return;
                } else {
                    if (!GameEngine.overlaps(this, index, canvas.hero, 0)) {
                        return;
                    }

                    // A negative contents value is money: -250 pays 250 and empties the chest. An
                    // item empties it only when addItemToBag accepts id [1] with count [2]; a full
                    // bag leaves the chest for another try.
                    if (canvas.boxData[col][1] < 0) {
                        PelteRexStore.money += GameEngine.abs(canvas.boxData[col][1]);
                        canvas.showMessage("得到金钱:" + GameEngine.abs(canvas.boxData[col][1]));
                        canvas.boxData[col][0] = -1;
                    } else {
                        if (canvas.hero.addItemToBag(canvas.boxData[col][1], canvas.boxData[col][2])) {
                            System.out.println("iCanvas.BoxData[" + col + "][1]：" + canvas.boxData[col][1] + " iCanvas.BoxData[" + col + "][2]:" + canvas.boxData[col][2]);
                            // 设置为空
                            canvas.boxData[col][0] = -1;
                        }
                    }
                }

                break;
        }

        // Only triggers that did not return early get their frame advanced.
        advanceFrame(index);
    }

    /**
     * 移动NPC - 根据NPC类型执行相应的移动和行为逻辑
     * @param index NPC索引
     */
    public void moveNpc(int index) {
        // A [10] of 1 freezes the entity completely, without even advancing its animation.
        if (monsterState[index][10] == 1) {
            return;
        }

        // 播放过场时忽略
        if (ScriptHandler.inPlay) {
            // While a script plays, entities still animate but run no AI.
            advanceFrame(index);
            return;
        }

        switch (getKind(index)) {
            case KIND_SHIP:
                // Most kinds return here when out of view, which skips both the AI and
                // advanceFrame. Walkers, scroll items and the four bosses run regardless of view.
                if (!isInView(index)) {
                    return;
                }
                updateFighter(index);
                break;
            case KIND_WALKER:
                updatePatrol(index);
                break;
            case KIND_SCROLL_ITEM:
                updateScrollItem(index);
                break;
            case KIND_PASSIVE:
            case KIND_NPC_A:
            case KIND_NPC_B:
            case KIND_NPC_C:
            case KIND_NPC_D:
            case KIND_NPC_E:
            case KIND_NPC_F:
            case KIND_NPC_G:
            case KIND_NPC_H:
                // 各种NPC
                if (!isInView(index)) {
                    return;
                }
                selectTarget(index);
                break;
            case KIND_WANDERER_A:
                if (!isInView(index)) {
                    return;
                }
                // Acts 2, 0, 1 are the standing poses (up, down, side) and 5, 3, 4 the walking
                // poses. Standing lasts up to 50 updates and walking up to 100.
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
                break;
            case KIND_WANDERER_B:
                if (!isInView(index)) {
                    return;
                }
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
                break;
            case KIND_WANDERER_C:
                if (!isInView(index)) {
                    return;
                }
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
                break;
            case KIND_WANDERER_D:
                if (!isInView(index)) {
                    return;
                }
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
                break;

            case KIND_MELEE_A:
                if (!isInView(index)) {
                    return;
                }
                updateRush(index);
                break;
            case KIND_MELEE_B:
                if (!isInView(index)) {
                    return;
                }
                updateDash(index);
                break;
            case KIND_MELEE_C:
                if (!isInView(index)) {
                    return;
                }
                updateLeap(index);
                break;
            case KIND_MELEE_D:
                if (!isInView(index)) {
                    return;
                }
                updateSwarm(index);
                break;
            case KIND_MELEE_E:
                if (!isInView(index)) {
                    return;
                }
                updateTwin(index);
                break;
            case KIND_MELEE_F:
                if (!isInView(index)) {
                    return;
                }
                updateCharge(index);
                break;
            case OBJ_FIRE:
                updateFireball(index);
                break;
            case OBJ_ICE:
                updateIce(index);
                break;
            case OBJ_LIGHTNING:
                updateLightning(index);
                break;
            case OBJ_SPARK:
                updateBlast(index);
                break;
        }

        // Reached by every kind that did not return early.
        advanceFrame(index);
    }

    /**
     * 选择目标 - 检测玩家是否在交互范围内
     * @param index NPC索引
     */
    private void selectTarget(int index) {
        // 玩家在范围内则锁定该NPC
        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
            // Each in-view NPC runs this, so when several overlap the hero, the last one updated
            // holds canvas.targetMonster.
            if (canvas.targetMonster != index) {
                canvas.targetMonster = index;
            }
        } else {
            // Leaving releases the lock and timer only if this NPC was the target.
            if (canvas.targetMonster == index) {
                canvas.targetMonster = -1;
                canvas.targetLocked = false;
                canvas.targetTimer = 0;
            }
        }
    }

    /**
     * Boss更新 - 发射304类型的投射物
     * @param index Boss索引
     */
    private void updateBlast(int index) {
        // The order matters: stats load before damage is taken, and killMonster runs last, so a
        // kill in this update removes the boss before its next update.
        initMonster(index);

        checkPlayerAttack(index);
        checkHit(index);

        // 更新
        switch (monsterState[index][7]) {
            // Phase 0: the charge [2] rises by 1 on even frames until it equals [3], so a wait
            // time of 30 takes about 60 frames, while the boss chases the hero within 300 px. A
            // wait time of 0 allows an attack at once.
            case 0:
                // 周期更新
                if ((Display.frameCount % 2) == 0) {
                    if (monsterState[index][2] != monsterState[index][3]) {
                        monsterState[index][2]++;
                    }
                }
                // 接近主角
                chaseIfInRange(index, new int[] { 0, 0, 0, 3, 1, 2 }, 300, 100, 10);
                // 切换状态
                if (monsterState[index][2] == monsterState[index][3]) {
                    // abs(r % 4) + 1 picks attack phase 1 to 4.
                    monsterState[index][7] = GameEngine.abs(Display.random.nextInt() % 4) + 1;
                    monsterState[index][6] = 0;
                }
                break;
            case 1:
                // 从上方向主角发射一道投射物
                setAction(index, 4, 0);
                // computeStep turns the line from a point 80 px above the boss to the hero into a
                // step of speed 6. The step rides in the spark's tile column and row, and the
                // spark is spawned with action 10.
                int[] stepA = GameEngine.computeStep(getX(index), getY(index) - 80, canvas.hero.getX(HeroBattle.heroIndex), canvas.hero.getY(HeroBattle.heroIndex), (byte) 6);
                canvas.effectLayer.spawnEffectWithData(getX(index), getY(index) - 80, OBJ_SPARK, false, (byte) stepA[0], (byte) stepA[1], (byte) 10, monsterState[index][11]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 5;
                monsterState[index][6] = 0;
                break;
            case 2:
                // 向八个方向发射
                setAction(index, 4, 0);
                // Action 8 sparks read their tile column as a direction code 0 to 7: 4 px up,
                // down, left or right, or 2 px on each axis on the diagonals.
                for (int i = 0; i < 8; i++) {
                    canvas.effectLayer.spawnEffectWithData(getX(index), getY(index), OBJ_SPARK, false, (byte) i, (byte) 0, (byte) 8, monsterState[index][11]);
                }
                monsterState[index][2] = 0;
                monsterState[index][7] = 5;
                monsterState[index][6] = 0;
                break;
            case 3:
                // 左右两侧各生成一个
                setAction(index, 5, 0);
                // Action 9 sparks stay in place and fire a spark aimed at the hero every 20 frames
                // until their counter passes 100.
                canvas.effectLayer.spawnEffectWithData(getX(index) - 50, getY(index), OBJ_SPARK, false, (byte) 0, (byte) 0, (byte) 9, monsterState[index][11]);
                canvas.effectLayer.spawnEffectWithData(getX(index) + 50, getY(index), OBJ_SPARK, false, (byte) 0, (byte) 0, (byte) 9, monsterState[index][11]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 5;
                monsterState[index][6] = 0;
                break;
            case 4:
                // 从屏幕两侧交替生成八道
                setAction(index, 5, 0);
                // Eight action-6 sparks start one screen width to the left (even i, flipped,
                // moving right) or to the right (odd i, moving left), one screen height above the
                // hero plus 20 px per index. They move 4 px per axis per update until they have
                // crossed a screen width, then switch to action 7.
                int heroX = canvas.hero.getX(HeroBattle.heroIndex);
                int heroY = canvas.hero.getY(HeroBattle.heroIndex);
                for (int i = 0; i < 8; i++) {
                    if ((i % 2) == 0) {
                        canvas.effectLayer.spawnEffectWithData(heroX - Display.screenWidth, heroY - Display.screenHeight + i * 20, OBJ_SPARK, true, (byte) 0, (byte) 0, (byte) 6, monsterState[index][11]);
                    } else {
                        canvas.effectLayer.spawnEffectWithData(heroX + Display.screenWidth, heroY - Display.screenHeight + i * 20, OBJ_SPARK, false, (byte) 0, (byte) 0, (byte) 6, monsterState[index][11]);
                    }
                }
                // Every attack empties the charge and goes to the rest phase.
                monsterState[index][2] = 0;
                monsterState[index][7] = 5;
                monsterState[index][6] = 0;
                break;
            case 5:
                // 休息
                monsterState[index][6]++;
                // The rest lasts 51 updates before phase 0 starts charging again.
                if (monsterState[index][6] > 50) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
                break;
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * Boss更新 - 近身攻击或在主角周围生成220类型的效果
     * @param index Boss索引
     */
    private void updateFireball(int index) {
        // Same order as updateBlast: initialise, take hero hits, deal contact hits with checkHit,
        // run the AI, then the death check.
        initMonster(index);

        checkPlayerAttack(index);
        checkHit(index);

        // 更新
        switch (monsterState[index][7]) {
            case 0:
                // 周期更新
                if ((Display.frameCount % 2) == 0) {
                    if (monsterState[index][2] != monsterState[index][3]) {
                        monsterState[index][2]++;
                    }
                }
                // 接近主角
                chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 300, 100, 10);
                // 切换状态
                if (monsterState[index][2] == monsterState[index][3]) {
                    // Phase 1 (close in and strike) or phase 2 (waves) at even odds.
                    monsterState[index][7] = GameEngine.abs(Display.random.nextInt() % 2) + 1;
                    monsterState[index][6] = 0;
                }
                break;
            case 1:
                // 靠近主角后攻击
                if (isPlayerNear(index, 20, 10)) {
                    faceTarget(index);
                    // Acts 8, 6 and 7 are the up, down and side poses here, and checkHit uses
                    // whatever hit box that action has.
                    setFacing(index, new int[] { 8, 6, 7 }, monsterState[index][4]);
                    monsterState[index][2] = 0;
                    monsterState[index][7] = 3;
                    monsterState[index][6] = 0;
                    break;
                }
                chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 300, 10, 1);
                break;
            case 2:
                // 在自身和主角周围生成效果
                faceTarget(index);
                setFacing(index, new int[] { 2, 0, 1 }, monsterState[index][4]);
                // One wave spawns at the boss and five at random spots within 49 px of the hero.
                // Each wave hurts by params[1] on every update its body overlaps the hero.
                canvas.effectLayer.spawnEffectWithData(getX(index), getY(index), OBJ_WAVE, false, (byte) 0, (byte) 0, (byte) 0, monsterState[index][11]);
                int posX = 0;
                int posY = 0;
                for (int i = 0; i < 5; i++) {
                    posX = canvas.hero.getX(HeroBattle.heroIndex) + Display.random.nextInt() % 50;
                    posY = canvas.hero.getY(HeroBattle.heroIndex) + Display.random.nextInt() % 50;
                    canvas.effectLayer.spawnEffectWithData(posX, posY, OBJ_WAVE, false, (byte) (posX / 16), (byte) (posY / 16), (byte) 1, monsterState[index][11]);
                }
                monsterState[index][2] = 0;
                monsterState[index][7] = 3;
                monsterState[index][6] = 0;
                break;
            case 3:
                // 休息
                monsterState[index][6]++;
                if (monsterState[index][6] > 50) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
                break;
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * Boss更新 - 发射302类型的投射物
     * @param index Boss索引
     */
    private void updateIce(int index) {
        initMonster(index);

        checkPlayerAttack(index);
        checkHit(index);

        // 更新
        switch (monsterState[index][7]) {
            case 0:
                // 周期更新
                if ((Display.frameCount % 2) == 0) {
                    if (monsterState[index][2] != monsterState[index][3]) {
                        monsterState[index][2]++;
                    }
                }
                // 接近主角
                chaseIfInRange(index, new int[] { 0, 0, 0, 3, 1, 2 }, 300, 100, 10);
                // 切换状态
                if (monsterState[index][2] == monsterState[index][3]) {
                    // Phase 1 drops one ice block on the hero and phase 2 drops five around the
                    // hero; both then rest in phase 3.
                    monsterState[index][7] = GameEngine.abs(Display.random.nextInt() % 2) + 1;
                    monsterState[index][6] = 0;
                }
                break;
            case 1:
                // 在主角上空生成，落向主角所在格
                setAction(index, 4, 0);
                // The ice starts one screen height above the hero and carries the hero's tile
                // (pixel / 16) as its target. Hero (100, 200) gives tile (6, 12), whose corner is
                // (96, 192). updateEffect switches the ice to damaging action 7 once it comes
                // within about 20 px of that corner.
                canvas.effectLayer.spawnEffectWithData(canvas.hero.getX(HeroBattle.heroIndex), canvas.hero.getY(HeroBattle.heroIndex) - Display.screenHeight, OBJ_ICE, false,
                        (byte) (canvas.hero.getX(HeroBattle.heroIndex) / 16), (byte) (canvas.hero.getY(HeroBattle.heroIndex) / 16), (byte) 6, monsterState[index][11]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 3;
                monsterState[index][6] = 0;
                break;
            case 2:
                // 在主角周围随机落下五个
                setAction(index, 5, 0);

                int posX = 0;
                int posY = 0;
                for (int i = 0; i < 5; i++) {
                    // The spots lie within 49 px of the hero. Each block starts one screen above
                    // its spot, and its target tile is the spot's own tile.
                    posX = canvas.hero.getX(HeroBattle.heroIndex) + Display.random.nextInt() % 50;
                    posY = canvas.hero.getY(HeroBattle.heroIndex) + Display.random.nextInt() % 50;
                    canvas.effectLayer.spawnEffectWithData(posX, posY - Display.screenHeight, OBJ_ICE, false, (byte) (posX / 16), (byte) (posY / 16), (byte) 6, monsterState[index][11]);
                }
                monsterState[index][2] = 0;
                monsterState[index][7] = 3;
                monsterState[index][6] = 0;
                break;
            case 3:
                // 休息
                monsterState[index][6]++;
                if (monsterState[index][6] > 50) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
                break;
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * Boss更新 - 发射303类型的投射物
     * @param index Boss索引
     */
    private void updateLightning(int index) {
        initMonster(index);

        checkPlayerAttack(index);
        checkHit(index);

        // 更新
        switch (monsterState[index][7]) {
            case 0:
                // 周期更新
                if ((Display.frameCount % 2) == 0) {
                    if (monsterState[index][2] != monsterState[index][3]) {
                        monsterState[index][2]++;
                    }
                }
                // 接近主角
                chaseIfInRange(index, new int[] { 0, 0, 0, 3, 1, 2 }, 300, 100, 10);
                // 切换状态
                if (monsterState[index][2] == monsterState[index][3]) {
                    // Three attacks: 1 drops one bolt on the hero, 2 places five bolts around the
                    // hero, 3 sends eight bolts outward; all of them rest in phase 4.
                    monsterState[index][7] = GameEngine.abs(Display.random.nextInt() % 3) + 1;
                    monsterState[index][6] = 0;
                }
                break;
            case 1:
                // 在主角上空生成，落向主角所在格
                setAction(index, 4, 0);
                // Action 8 bolts wait to reach the target tile in updateEffect, then hurt in
                // action 5.
                canvas.effectLayer.spawnEffectWithData(canvas.hero.getX(HeroBattle.heroIndex), canvas.hero.getY(HeroBattle.heroIndex) - Display.screenHeight, OBJ_LIGHTNING, false,
                        (byte) (canvas.hero.getX(HeroBattle.heroIndex) / 16), (byte) (canvas.hero.getY(HeroBattle.heroIndex) / 16), (byte) 8, monsterState[index][11]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 4;
                monsterState[index][6] = 0;
                break;
            case 2:
                // 在主角周围随机生成五个
                setAction(index, 6, 0);
                int posX = 0;
                int posY = 0;
                for (int i = 0; i < 5; i++) {
                    posX = canvas.hero.getX(HeroBattle.heroIndex) + Display.random.nextInt() % 50;
                    posY = canvas.hero.getY(HeroBattle.heroIndex) + Display.random.nextInt() % 50;
                    // These bolts spawn directly at their spots with action 10 and no target tile.
                    canvas.effectLayer.spawnEffectWithData(posX, posY, OBJ_LIGHTNING, false, (byte) 0, (byte) 0, (byte) 10, monsterState[index][11]);
                }
                monsterState[index][2] = 0;
                monsterState[index][7] = 4;
                monsterState[index][6] = 0;
                break;
            case 3:
                // 向八个方向发射
                setAction(index, 6, 0);
                for (int i = 0; i < 8; i++) {
                    // Action 9 bolts travel by direction code 0 to 7 and are removed once out of
                    // view.
                    canvas.effectLayer.spawnEffectWithData(getX(index), getY(index), OBJ_LIGHTNING, false, (byte) i, (byte) 0, (byte) 9, monsterState[index][11]);
                }
                monsterState[index][2] = 0;
                monsterState[index][7] = 4;
                monsterState[index][6] = 0;
                break;
            case 4:
                // 休息
                monsterState[index][6]++;
                if (monsterState[index][6] > 50) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
                break;
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 近战怪物AI更新
     * @param index 怪物索引
     */
    private void updateSwarm(int index) {
        // Melee monsters load stats, then take hero hits, then decide between attacking and
        // moving; killMonster runs last.
        initMonster(index);

        checkPlayerAttack(index);

        // 周期更新
        if ((Display.frameCount % 2) == 0) {
            if (monsterState[index][2] != monsterState[index][3]) {
                monsterState[index][2]++;
            }
        }

        // && binds tighter than ||, so this branch runs when the hero is within 30 px and the
        // charge is full, or while an attack is under way ([7] not 0), even if the hero has moved
        // off.
        if (isPlayerNear(index, 30, 10) && monsterState[index][2] == monsterState[index][3] || monsterState[index][7] != 0) {
            // Starting an attack faces the hero, shows the attack pose for that facing and empties
            // the charge.
            if (monsterState[index][7] == 0) {
                faceTarget(index);
                setFacing(index, new int[] { 8, 6, 7 }, monsterState[index][4]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 1;
                monsterState[index][6] = 0;
            } else if (monsterState[index][7] == 1) {
                // The attack lasts 11 updates, after which phase 0 needs a full charge again.
                monsterState[index][6]++;
                if (monsterState[index][6] > 10) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
            }

            // Contact damage is checked only in this branch, so a melee monster that is chasing or
            // wandering does not hurt the hero.
            checkHit(index);
        } else {
            // Out of attack range it chases within 100 px, re-aiming every 10 frames at a point
            // within 19 px of the hero, and wanders when the hero is farther away.
            if (!chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 100, 20, 10)) {
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
            }
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 近战怪物AI更新
     * @param index 怪物索引
     */
    private void updateTwin(int index) {
        // Same as updateSwarm line for line, so a change to one melee kind's AI must be made in
        // its own method.
        initMonster(index);

        checkPlayerAttack(index);

        // 周期更新
        if ((Display.frameCount % 2) == 0) {
            if (monsterState[index][2] != monsterState[index][3]) {
                monsterState[index][2]++;
            }
        }

        // As in updateSwarm: within 30 px and fully charged, or already attacking.
        if (isPlayerNear(index, 30, 10) && monsterState[index][2] == monsterState[index][3] || monsterState[index][7] != 0) {
            if (monsterState[index][7] == 0) {
                faceTarget(index);
                setFacing(index, new int[] { 8, 6, 7 }, monsterState[index][4]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 1;
                monsterState[index][6] = 0;
            } else if (monsterState[index][7] == 1) {
                monsterState[index][6]++;
                if (monsterState[index][6] > 10) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
            }

            checkHit(index);
        } else {
            if (!chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 100, 20, 10)) {
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
            }
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 近战怪物AI更新
     * @param index 怪物索引
     */
    private void updateLeap(int index) {
        // Same as updateSwarm line for line: charge, strike for 11 updates, chase within 100 px,
        // otherwise wander.
        initMonster(index);

        checkPlayerAttack(index);

        // 周期更新
        if ((Display.frameCount % 2) == 0) {
            if (monsterState[index][2] != monsterState[index][3]) {
                monsterState[index][2]++;
            }
        }

        // As in updateSwarm: within 30 px and fully charged, or already attacking.
        if (isPlayerNear(index, 30, 10) && monsterState[index][2] == monsterState[index][3] || monsterState[index][7] != 0) {
            if (monsterState[index][7] == 0) {
                faceTarget(index);
                setFacing(index, new int[] { 8, 6, 7 }, monsterState[index][4]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 1;
                monsterState[index][6] = 0;
            } else if (monsterState[index][7] == 1) {
                monsterState[index][6]++;
                if (monsterState[index][6] > 10) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
            }

            checkHit(index);
        } else {
            if (!chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 100, 20, 10)) {
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
            }
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 近战怪物AI更新
     * @param index 怪物索引
     */
    private void updateRush(int index) {
        // Same as updateSwarm line for line, including the contact check only while attacking.
        initMonster(index);

        checkPlayerAttack(index);

        // 周期更新
        if ((Display.frameCount % 2) == 0) {
            if (monsterState[index][2] != monsterState[index][3]) {
                monsterState[index][2]++;
            }
        }

        // As in updateSwarm: within 30 px and fully charged, or already attacking.
        if (isPlayerNear(index, 30, 10) && monsterState[index][2] == monsterState[index][3] || monsterState[index][7] != 0) {
            if (monsterState[index][7] == 0) {
                faceTarget(index);
                setFacing(index, new int[] { 8, 6, 7 }, monsterState[index][4]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 1;
                monsterState[index][6] = 0;
            } else if (monsterState[index][7] == 1) {
                monsterState[index][6]++;
                if (monsterState[index][6] > 10) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
            }

            checkHit(index);
        } else {
            if (!chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 100, 20, 10)) {
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
            }
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 近战怪物AI更新
     * @param index 怪物索引
     */
    private void updateDash(int index) {
        // Same as updateSwarm line for line; only the kind that dispatches here differs.
        initMonster(index);

        checkPlayerAttack(index);

        // 周期更新
        if ((Display.frameCount % 2) == 0) {
            if (monsterState[index][2] != monsterState[index][3]) {
                monsterState[index][2]++;
            }
        }

        // As in updateSwarm: within 30 px and fully charged, or already attacking.
        if (isPlayerNear(index, 30, 10) && monsterState[index][2] == monsterState[index][3] || monsterState[index][7] != 0) {
            if (monsterState[index][7] == 0) {
                faceTarget(index);
                setFacing(index, new int[] { 8, 6, 7 }, monsterState[index][4]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 1;
                monsterState[index][6] = 0;
            } else if (monsterState[index][7] == 1) {
                monsterState[index][6]++;
                if (monsterState[index][6] > 10) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
            }

            checkHit(index);
        } else {
            if (!chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 100, 20, 10)) {
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
            }
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 近战怪物AI更新
     * @param index 怪物索引
     */
    private void updateCharge(int index) {
        // Same as updateSwarm line for line: charge on even frames, strike with acts 8/6/7, chase
        // or wander otherwise.
        initMonster(index);

        checkPlayerAttack(index);

        // 周期更新
        if ((Display.frameCount % 2) == 0) {
            if (monsterState[index][2] != monsterState[index][3]) {
                monsterState[index][2]++;
            }
        }

        // As in updateSwarm: within 30 px and fully charged, or already attacking.
        if (isPlayerNear(index, 30, 10) && monsterState[index][2] == monsterState[index][3] || monsterState[index][7] != 0) {
            if (monsterState[index][7] == 0) {
                faceTarget(index);
                setFacing(index, new int[] { 8, 6, 7 }, monsterState[index][4]);
                monsterState[index][2] = 0;
                monsterState[index][7] = 1;
                monsterState[index][6] = 0;
            } else if (monsterState[index][7] == 1) {
                monsterState[index][6]++;
                if (monsterState[index][6] > 10) {
                    monsterState[index][6] = 0;
                    monsterState[index][7] = 0;
                }
            }

            checkHit(index);
        } else {
            if (!chaseIfInRange(index, new int[] { 2, 0, 1, 5, 3, 4 }, 100, 20, 10)) {
                moveByPattern(index, new int[] { 2, 0, 1, 5, 3, 4 }, 50, 100);
            }
        }

        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 检查命中 - 判断怪物攻击是否命中主角
     * @param index 怪物索引
     */
    private void checkHit(int index) {
        // The monster's hit box is its current action's hit offset and size; a zero width or
        // height means that action has no active hit.
        int offsetX = getX(index) + getHitOffsetX(index);
        int offsetY = getY(index) + getHitOffsetY(index);
        byte width = getHitWidth(index);
        byte height = getHitHeight(index);

        if (width != 0 && height != 0) {
            // takeDamage receives the template damage [11] on every update the boxes overlap.
            if (GameEngine.overlapsRect(canvas.hero, HeroBattle.heroIndex, offsetX, offsetY, width, height)) {
                canvas.hero.takeDamage(monsterState[index][11]);
            }
        }
    }

    /**
     * 面向目标 - 调整怪物朝向为面向主角
     * @param index 怪物索引
     */
    private void faceTarget(int index) {
        // 朝向
        int xDelta = GameEngine.abs(canvas.hero.getX(HeroBattle.heroIndex) - getX(index));
        // Facing codes are 0 up, 1 down, 2 left and 3 right. The larger axis distance wins and a
        // tie picks the vertical direction. A monster at (100, 100) with the hero at (60, 80) has
        // dx 40 > dy 20 and faces 2.
        int yDelta = GameEngine.abs(canvas.hero.getY(HeroBattle.heroIndex) - getY(index));

        int dirX = 0;
        int dirY = 0;

        // dirX 1 means the hero has a smaller x, 2 a larger x and 0 the same x; dirY 1 means the
        // hero is above, 2 below.
        if (getX(index) > canvas.hero.getX(HeroBattle.heroIndex)) {
            dirX = 1;
        } else if (getX(index) < canvas.hero.getX(HeroBattle.heroIndex)) {
            dirX = 2;
        }

        if (getY(index) > canvas.hero.getY(HeroBattle.heroIndex)) {
            dirY = 1;
        } else if (getY(index) < canvas.hero.getY(HeroBattle.heroIndex)) {
            dirY = 2;
        }

        if (dirX == 1 && dirY == 1) {
            if (xDelta > yDelta) {
                monsterState[index][4] = 2;
            } else {
                monsterState[index][4] = 0;
            }
        } else if (dirX == 1 && dirY == 2) {
            if (xDelta > yDelta) {
                monsterState[index][4] = 2;
            } else {
                monsterState[index][4] = 1;
            }
        } else if (dirX == 2 && dirY == 1) {
            if (xDelta > yDelta) {
                monsterState[index][4] = 3;
            } else {
                monsterState[index][4] = 0;
            }
        } else if (dirX == 2 && dirY == 2) {
            if (xDelta > yDelta) {
                monsterState[index][4] = 3;
            } else {
                monsterState[index][4] = 1;
            }
        } else if (dirX == 0 && dirY == 1) {
            monsterState[index][4] = 0;
        } else if (dirX == 0 && dirY == 2) {
            monsterState[index][4] = 1;
        } else if (dirX == 1 && dirY == 0) {
            monsterState[index][4] = 2;
        } else if (dirX == 2 && dirY == 0) {
            monsterState[index][4] = 3;
        } else if (dirX == 0 && dirY == 0) {
            // On the same point there is no direction, so a random facing 0 to 3 is picked.
            monsterState[index][4] = GameEngine.abs(Display.random.nextInt() % 4);
        }
    }

    /**
     * 初始化生成 - 初始化怪物生成状态
     * @param index 怪物索引
     */
    private void initSpawn(int index) {
        // 记录怪物初始位置
        if (monsterState[index][8] == 0 && monsterState[index][9] == 0) {
            // Unlike initMonster, this sets action 6, loads neither damage [11] nor defense [12],
            // which stay 0, and never claims the trigger slot.
            monsterState[index][8] = getX(index);
            monsterState[index][9] = getY(index);
            setAction(index, 6, 0);
        }

        // 初始化怪物的属性
        if (monsterState[index][0] == 0) {
            int template = canvas.findTemplate(getKind(index));

            // HP等属性
            monsterState[index][0] = canvas.getHp(template);
            monsterState[index][1] = canvas.getHp(template);

            monsterState[index][2] = 0;
            monsterState[index][3] = canvas.getWaitTime(template);

            // 复位到初始位置
            setPosition(index, monsterState[index][8], monsterState[index][9]);

            // 生成出现效果
            canvas.effectLayer.spawnEffect(getX(index), getY(index), OBJ_DUST, false, (byte) 0, (byte) 0, (byte) 0);

            // Action 6 is set again after the reset so the reloaded entity starts in that action.
            setAction(index, 6, 0);
        }
    }

    /**
     * 战士型怪物AI更新 - 处理战士型怪物的战斗行为
     * @param index 怪物索引
     */
    private void updateFighter(int index) {
        // updateFighter never calls checkPlayerAttack, so hero attacks do not lower its HP here.
        // Only the action-12 projectile check below does.
        initSpawn(index);

        // 周期更新
        if ((Display.frameCount % 2) == 0) {
            // Same charge as the bosses: [2] climbs on even frames until it equals [3].
            if (monsterState[index][2] != monsterState[index][3]) {
                monsterState[index][2]++;
            }
        }

        // 状态变更
        if (isPlayerNear(index, 80, 5) && monsterState[index][2] == monsterState[index][3] || monsterState[index][7] != 0) {
            // The branch runs when the hero is inside the 80 px circle with a full charge, or
            // while a cycle is under way, and the pose follows the facing on every such update.
            setFacing(index, new int[] { 6, 7, 8 }, monsterState[index][4]);
            // 状态机
            switch (monsterState[index][7]) {
                case 0:
                    // 是否移动
                    monsterState[index][7] = GameEngine.abs(Display.random.nextInt() % 2) == 0 ? 1 : 4;
                    monsterState[index][6] = 0;
                    break;
                case 1:
                    // 是否改变方向
                    int xDelta = GameEngine.abs(canvas.hero.getX(0) - getX(index));
                    int yDelta = GameEngine.abs(canvas.hero.getY(0) - getY(index));

                    // Facing up or down switches to a random side (2 or 3) when the hero is
                    // farther off vertically than horizontally; facing a side switches to a random
                    // 0 or 1 in the opposite case. The hero position comes from entity 0.
                    switch (monsterState[index][4]) {
                        case 0:
                        case 1:
                            if (yDelta > xDelta) {
                                monsterState[index][4] = GameEngine.abs(Display.random.nextInt() % 2) + 2;
                            }
                            break;
                        case 2:
                        case 3:
                            if (xDelta > yDelta) {
                                monsterState[index][4] = GameEngine.abs(Display.random.nextInt() % 2);
                            }
                            break;
                    }

                    monsterState[index][7] = 2;
                    monsterState[index][6] = 0;
                    break;
                case 2:
                    // 等待N帧
                    monsterState[index][6]++;
                    // The wind-up lasts 11 updates before firing.
                    if (monsterState[index][6] > 10) {
                        monsterState[index][6] = 0;
                        monsterState[index][7] = 3;
                    }
                    break;
                case 3:
                    // 怪物攻击
                    monsterState[index][2] = 0;
                    switch (monsterState[index][4]) {
                        case 0:
                        case 1:
                            canvas.effectLayer.spawnEntity(getX(index) - 10, getY(index), KIND_SHIP, (byte) 13, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 13);
                            canvas.effectLayer.spawnEntity(getX(index) - 10, getY(index), KIND_SHIP, (byte) 12, (byte) 0, false, "", (byte) -4, (byte) 0, (byte) 12);

                            canvas.effectLayer.spawnEntity(getX(index) + 10, getY(index), KIND_SHIP, (byte) 13, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 13);
                            canvas.effectLayer.spawnEntity(getX(index) + 10, getY(index), KIND_SHIP, (byte) 12, (byte) 0, false, "", (byte) 4, (byte) 0, (byte) 12);
                            break;
                        case 2:
                        case 3:
                            canvas.effectLayer.spawnEntity(getX(index), getY(index) - 15, KIND_SHIP, (byte) 13, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 13);
                            canvas.effectLayer.spawnEntity(getX(index), getY(index) - 15, KIND_SHIP, (byte) 12, (byte) 0, false, "", (byte) 0, (byte) -4, (byte) 12);

                            canvas.effectLayer.spawnEntity(getX(index), getY(index) + 10, KIND_SHIP, (byte) 13, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 13);
                            canvas.effectLayer.spawnEntity(getX(index), getY(index) + 10, KIND_SHIP, (byte) 12, (byte) 0, false, "", (byte) 0, (byte) 4, (byte) 12);
                            break;
                    }

                    monsterState[index][7] = 4;
                    monsterState[index][6] = 0;
                    break;
                case 4:
                    // 等待N帧
                    monsterState[index][6]++;
                    if (monsterState[index][6] > 20) {
                        monsterState[index][7] = 0;
                        monsterState[index][6] = 0;
                    }
                    break;
            }
        } else {

            // 追踪
            if (!chaseIfInRange(index, new int[] { 6, 7, 8, 9, 10, 11 }, 100, 50, 10)) {
                moveByPattern(index, new int[] { 6, 7, 8, 9, 10, 11 }, 50, 100);
            }
        }

        // 检查是否被攻击
        if (GameEngine.findOverlap(this, index, canvas.effectLayer, KIND_SHIP, 12, true)) {
            // Each update overlapping a KIND_SHIP entity in action 12 costs 1 HP and shows
            // blood.
            monsterState[index][0]--;
            canvas.effectLayer.spawnEffect(getX(index), getY(index), OBJ_BLOOD, false, (byte) 0, (byte) 0, (byte) 0);
        }
        GameEngine.adjustPosition(this, index, false);
        killMonster(index);
    }

    /**
     * 更新巡逻怪物 - 处理巡逻怪物的移动和伤害
     * @param index 怪物索引
     */
    private void updatePatrol(int index) {
        // 到达边界时转向
        if (getX(index) > TileMap.getPixelWidth() && !isFlipped(index)) {
            // Flipping happens once per crossing: beyond the map's right edge it flips if not yet
            // flipped, and left of 0 it unflips if flipped.
            setFlip(index, true);
        } else if (getX(index) < 0 && isFlipped(index)) {
            setFlip(index, false);
        }

        if (isInView(index)) {
            // The hero box is built from hero fields; contact costs 1 HP on each update while
            // in view.
            if (GameEngine.overlapsRect(this, index, canvas.hero.scrollX + canvas.hero.hookBoxX, canvas.hero.scrollY + canvas.hero.hookBoxY, canvas.hero.hookBoxWidth,
                    canvas.hero.hookBoxHeight)) {
                canvas.hero.takeDamage(1);
            }
        }
    }

    /**
     * 更新可拾取物 - 出现、被拾取后跟随主角
     * @param index 实体索引
     */
    private void updateScrollItem(int index) {
        // Phase 0 with hasDrop places the item 5 px above the map bottom at a random x from 50 to
        // width minus 51; a 400 px map gives 50 + abs(r % 300), so 50 to 349. The map must be
        // wider than 100 px for the remainder to be valid.
        if (canvas.hero.hasDrop && monsterState[index][0] == 0) {
            monsterState[index][0] = 1;
            setPosition(index, 50 + GameEngine.abs(Display.random.nextInt() % (TileMap.getPixelWidth() - 100)), TileMap.getPixelHeight() - 5);
        } else if (!canvas.hero.hasDrop) {
            // Losing hasDrop removes the item in any phase.
            setRemoved(index, true);
        } else if (monsterState[index][0] == 1 && isInView(index)) {
            // The pickup point is the single pixel at hero.scrollX, scrollY. Touching it attaches
            // the item and sets scrollDirection 1 and dropPending.
            if (GameEngine.overlapsRect(this, index, canvas.hero.scrollX, canvas.hero.scrollY, 1, 1)) {
                monsterState[index][0] = 2;
                canvas.hero.scrollDirection = 1;
                canvas.hero.dropPending = true;
            }
        } else if (monsterState[index][0] == 2) {
            // An attached item is placed 25 px below that point on each update.
            setPosition(index, canvas.hero.scrollX, canvas.hero.scrollY + 25);
        }
    }

    /**
     * 更新效果物品 - 处理效果物品的各种行为
     * @param index 效果物品索引
     */
    public void updateEffect(int index) {
        switch (getKind(index)) {
            case KIND_SHIP:
                // Ship shots in action 12 move by the step stored in their tile column and row,
                // and disappear at their first contact with hero entity 0, dealing 1 damage.
                if (getAction(index) == 12) {
                    moveBy(index, getTileCol(index), getTileRow(index));
                    if (GameEngine.overlaps(this, index, canvas.hero, 0)) {
                        canvas.hero.takeDamage(1);
                        setRemoved(index, true);
                    }
                }
                break;
            case KIND_SKILL_POINT:
                // 参数[0]：状态，[1]计时
                switch (getParams(index)[0]) {
                    // State 0 runs while the timer is 0 to 4, five scatter steps whose offset row
                    // is chosen by the entity index. State 1 waits until the timer reaches 11,
                    // then state 2 homes in. The timer counts up after the state test on every
                    // update.
                    case 0: {
                        // 散开
                        byte[][] scatter = new byte[][] { { -5, 1 }, { -6, -5 }, { 2, -4 }, { 6, -6 }, { 6, -2 }, { 6, 5 }, { -1, 6 }, { -4, 6 }, { -2, 5 }, { -5, 5 }, { -3, 2 }, { -3, -2 } };
                        setPosition(index, getX(index) + scatter[index % scatter.length][0], getY(index) + scatter[index % scatter.length][1]);
                        if (getParams(index)[1] > 3) {
                            getParams(index)[0] = 1;
                        }
                        break;
                    }
                    case 1:
                        // 停留，计时
                        if (getParams(index)[1] > 10) {
                            getParams(index)[0] = 2;
                        }
                        break;
                    case 2: {
                        // 飞向主角
                        byte[] step = GameEngine.computeDelta(canvas.hero.getX(HeroBattle.heroIndex) + canvas.hero.getBodyOffsetX(HeroBattle.heroIndex) + canvas.hero.getBodyWidth(HeroBattle.heroIndex) / 2,
                                canvas.hero.getY(HeroBattle.heroIndex) + canvas.hero.getBodyOffsetY(HeroBattle.heroIndex) + canvas.hero.getBodyHeight(HeroBattle.heroIndex) / 2, getX(index), getY(index),
                                6);

                        // computeDelta is given the hero's body centre, this point and 6, and its
                        // result is added as this update's step.
                        setPosition(index, getX(index) + step[0], getY(index) + step[1]);

                        // 与主角碰撞后被拾取
                        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                            // Pickup removes it and adds one to skillPoints.
                            setRemoved(index, true);
                            canvas.hero.skillPoints++;
                            canvas.showMessage("得到破解神:1");
                        }

                        break;
                    }
                }
                getParams(index)[1]++;
                break;
            case 201:
                // 围绕主角旋转
                getParams(index)[0] += 5;
                // params[0] is the angle index. Adding 5 per update over the 120 entries gives a
                // full turn every 24 updates, on a 20 px radius around a point 20 px above the
                // hero; the table values are divided by 1000 after multiplying by the radius.
                setPosition(index, (short) (canvas.hero.getX(HeroBattle.heroIndex) + 20 * GameEngine.cosTable[getParams(index)[0] % 120] / 1000),
                        (short) (canvas.hero.getY(HeroBattle.heroIndex) - 20 - 20 * GameEngine.sineTable[getParams(index)[0] % 120] / 1000));

                // orbitIndex is set every update so checkPlayerAttack applies this entity's
                // params[1] damage. It is cleared when castWait runs out.
                canvas.hero.orbitIndex = index;
                if (canvas.hero.castWait <= 0) {
                    setRemoved(index, true);
                    canvas.hero.orbitIndex = -1;
                }
                break;
            case OBJ_AREA_HIT:
                // 刷新角色状态
                canvas.refreshStatus();
                break;
            case OBJ_SLASH_SHOT:
            case OBJ_THRUST_SHOT:
                // A shot that leaves the view is removed, and the hero's matching id is cleared so
                // checkPlayerAttack stops reading it.
                if (!isInView(index)) {
                    setRemoved(index, true);
                    if (getKind(index) == 201)
                        canvas.hero.targetIndex = -1;
                    else if (getKind(index) == OBJ_SLASH_SHOT)
                        canvas.hero.effectIdA = -1;
                    else if (getKind(index) == OBJ_THRUST_SHOT)
                        canvas.hero.effectIdB = -1;
                    return;
                }

                int mx = 8;
                // Direction codes 0 to 3 move the shot 8 px up, down, left or right; other codes
                // leave it in place.
                switch (getTileCol(index)) {
                    case 0:
                        setPosition(index, getX(index), getY(index) - mx);
                        break;
                    case 1:
                        setPosition(index, getX(index), getY(index) + mx);
                        break;
                    case 2:
                        setPosition(index, getX(index) - mx, getY(index));
                        break;
                    case 3:
                        setPosition(index, getX(index) + mx, getY(index));
                        break;
                }
                break;
            case OBJ_BOMB: {
                // 碰撞检测
                int targetX = getTileCol(index) * 16 - 10;
                int targetY = getTileRow(index) * 16 - 10;
                int hitWidth = 20;
                int hitHeight = 20;
                if (getAction(index) != 1) {
                    if (GameEngine.rectsOverlap(targetX, targetY, hitWidth, hitHeight, getX(index) - 10, getY(index) - 10, hitWidth, hitHeight)) {
                        setAction(index, 1, 0);
                        // Stage 1 makes checkPlayerAttack damage monsters that overlap a bomb,
                        // until onActionEnd removes it.
                        canvas.hero.pendingStage = 1;
                    }
                }
                break;
            }
            case OBJ_SKY_STRIKE:
                if (getAction(index) == 1) {
                    // In action 1 the shield drops 10 px per update. While it covers the 10 x 10
                    // box at the screen centre, stage 2 is set, and checkPlayerAttack then
                    // damages every monster without an overlap test.
                    moveBy(index, (byte) 0, (byte) 10);
                    if (GameEngine.rectsOverlap(getX(index) + getBodyOffsetX(index), getY(index) + getBodyOffsetY(index), getBodyWidth(index), getBodyHeight(index), TileMap.getViewX() + Display.screenWidth / 2 - 5,
                            TileMap.getViewY() + Display.screenHeight / 2 - 5, 10, 10)) {
                        canvas.hero.pendingStage = 2;
                    }

                    // Once the strike is below the top of the view and then leaves the view, it is
                    // removed and the stage ends.
                    if (getY(index) > TileMap.getViewY()) {
                        if (!isInView(index)) {
                            setRemoved(index, true);
                            canvas.hero.pendingStage = 0;
                        }

                    }
                    // 刷新角色状态
                    canvas.refreshStatus();
                } else {
                    // Outside action 1 the strike lasts only while the hero's action equals the
                    // strike's tile column.
                    if (canvas.hero.getAction(HeroBattle.heroIndex) != getTileCol(index)) {
                        setRemoved(index, true);
                    }
                }
                break;
            case OBJ_WAVE:
                // 碰撞检测
                if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                    if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                        canvas.hero.takeDamage(getParams(index)[1]);
                    }
                }
                break;
            case OBJ_ICE: {
                // 落到目标格后进入动作7
                int sx = getTileCol(index) * 16 - 10;
                int sy = getTileRow(index) * 16 - 10;
                int sw = 20;
                int sh = 20;

                if (getAction(index) != 7) {
                    if (GameEngine.rectsOverlap(sx, sy, sw, sh, getX(index) - 10, getY(index) - 10, sw, sh)) {
                        setAction(index, 7, 0);
                    }
                } else {
                    // 碰撞检测
                    if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                            canvas.hero.takeDamage(getParams(index)[1]);
                        }
                    }
                }
                break;
            }
            case OBJ_LIGHTNING:
                // Action 8 waits to reach its target tile, then becomes 5; actions 5 and 7 hurt in
                // place. Action 9 travels by direction code and is removed once isInView reports
                // false.
                if (getAction(index) == 5 || getAction(index) == 8) {
                    int sx = getTileCol(index) * 16 - 10;
                    int sy = getTileRow(index) * 16 - 10;
                    int sw = 20;
                    int sh = 20;
                    if (getAction(index) != 5) {
                        if (GameEngine.rectsOverlap(sx, sy, sw, sh, getX(index) - 10, getY(index) - 10, sw, sh)) {
                            setAction(index, 5, 0);
                        }
                    } else {
                        if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                            if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                                canvas.hero.takeDamage(getParams(index)[1]);
                            }
                        }
                    }
                } else if (getAction(index) == 7) {
                    // 碰撞检测
                    if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                            canvas.hero.takeDamage(getParams(index)[1]);
                        }
                    }
                } else if (getAction(index) == 9) {
                    // Same direction table as spark action 8: 4 px straight or 2 px per axis
                    // diagonally.
                    switch (getTileCol(index)) {
                        case 0:
                            moveBy(index, (byte) 0, (byte) -4);
                            break;
                        case 1:
                            moveBy(index, (byte) 0, (byte) 4);
                            break;
                        case 2:
                            moveBy(index, (byte) -4, (byte) 0);
                            break;
                        case 3:
                            moveBy(index, (byte) 4, (byte) 0);
                            break;
                        case 4:
                            moveBy(index, (byte) -2, (byte) -2);
                            break;
                        case 5:
                            moveBy(index, (byte) 2, (byte) -2);
                            break;
                        case 6:
                            moveBy(index, (byte) -2, (byte) 2);
                            break;
                        case 7:
                            moveBy(index, (byte) 2, (byte) 2);
                            break;
                    }

                    // 碰撞检测
                    if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                            canvas.hero.takeDamage(getParams(index)[1]);
                        }
                    }

                    if (!isInView(index)) {
                        setRemoved(index, true);
                    }
                }
                break;
            case OBJ_SPARK:
                if (getAction(index) == 11) {
                    // Action 11 moves by the step in tile column and row, like ship shots, and is
                    // removed once out of view.
                    moveBy(index, getTileCol(index), getTileRow(index));
                    // 碰撞检测
                    if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                            canvas.hero.takeDamage(getParams(index)[1]);
                        }
                    }

                    if (!isInView(index)) {
                        setRemoved(index, true);
                    }
                } else if (getAction(index) == 8) {
                    switch (getTileCol(index)) {
                        case 0:
                            moveBy(index, (byte) 0, (byte) -4);
                            break;
                        case 1:
                            moveBy(index, (byte) 0, (byte) 4);
                            break;
                        case 2:
                            moveBy(index, (byte) -4, (byte) 0);
                            break;
                        case 3:
                            moveBy(index, (byte) 4, (byte) 0);
                            break;
                        case 4:
                            moveBy(index, (byte) -2, (byte) -2);
                            break;
                        case 5:
                            moveBy(index, (byte) 2, (byte) -2);
                            break;
                        case 6:
                            moveBy(index, (byte) -2, (byte) 2);
                            break;
                        case 7:
                            moveBy(index, (byte) 2, (byte) 2);
                            break;
                    }

                    // 碰撞检测
                    if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                            canvas.hero.takeDamage(getParams(index)[1]);
                        }
                    }

                    if (!isInView(index)) {
                        setRemoved(index, true);
                    }
                } else if (getAction(index) == 9) {
                    // Every 20th frame of the global frame count, not this entity's age, it aims a
                    // new action-10 spark at the hero with its own damage. params[0] counts
                    // updates, and the spawner is removed when it passes 100.
                    if ((Display.frameCount % 20) == 0) {
                        int[] step = GameEngine.computeStep(getX(index), getY(index), canvas.hero.getX(HeroBattle.heroIndex), canvas.hero.getY(HeroBattle.heroIndex), (byte) 6);
                        canvas.effectLayer.spawnEffectWithData(getX(index), getY(index), OBJ_SPARK, false, (byte) step[0], (byte) step[1], (byte) 10, getParams(index)[1]);
                    }
                    getParams(index)[0]++;

                    if (getParams(index)[0] > 100) {
                        getParams(index)[0] = 0;
                        setRemoved(index, true);
                    }
                } else if (getAction(index) == 6) {
                    // 按朝向斜向下移动
                    if (isFlipped(index)) {
                        moveBy(index, (byte) 4, (byte) 4);
                    } else {
                        moveBy(index, (byte) -4, (byte) 4);
                    }

                    // A params[0] of 0 means no end x has been set yet; the first update stores
                    // one screen width ahead in the direction of travel. Arriving within 4 px
                    // switches to action 7.
                    if (getParams(index)[0] == 0) {
                        if (isFlipped(index)) {
                            getParams(index)[0] = (short) (getX(index) + Display.screenWidth);
                        } else {
                            getParams(index)[0] = (short) (getX(index) - Display.screenWidth);
                        }
                    }

                    if (GameEngine.abs(getX(index) - getParams(index)[0]) <= 4) {
                        setAction(index, 7, 0);
                    }
                } else if (getAction(index) == 7) {
                    // 碰撞检测
                    if (getBodyWidth(index) != 0 && getBodyHeight(index) != 0) {
                        if (GameEngine.overlaps(this, index, canvas.hero, HeroBattle.heroIndex)) {
                            canvas.hero.takeDamage(getParams(index)[1]);
                        }
                    }
                }
                break;
        }

        // advanceFrame runs for every effect kind, including ones marked removed above.
        advanceFrame(index);
    }

    /**
     * 生成效果 - 在指定位置创建效果
     * @param x x坐标
     * @param y y坐标
     * @param kind 实体类型
     * @param flip 朝向
     * @param tileCol 参数1
     * @param tileRow 参数2
     * @param action 动作
     */
    public void spawnEffect(int x, int y, short kind, boolean flip, byte tileCol, byte tileRow, byte action) {
        // The tileCol and tileRow arguments are stored where updateEffect reads them back with
        // getTileCol and getTileRow, as a direction code, a per-update step or a target tile.
        spawnEntity(x, y, kind, (byte) 0, (byte) 0, flip, "", tileCol, tileRow, action);
    }

    /**
     * 生成效果并设置伤害数值
     * @param x x坐标
     * @param y y坐标
     * @param kind 实体类型
     * @param flip 朝向
     * @param tileCol 参数1
     * @param tileRow 参数2
     * @param action 动作
     * @param hitDamage 命中伤害值
     * @return 创建的效果索引
     */
    public int spawnEffectWithData(int x, int y, short kind, boolean flip, byte tileCol, byte tileRow, byte action, int hitDamage) {
        int i = spawnEntity(x, y, kind, (byte) 0, (byte) 0, flip, "", tileCol, tileRow, action);
        // Damage goes in params[1], where updateEffect and checkPlayerAttack read it; it must fit
        // in a short.
        getParams(i)[1] = (short) hitDamage;
        return i;
    }

    /**
     * 绘制状态信息 - 当前不绘制任何内容
     * @param g 绘图对象
     * @param index 实体索引
     */
    public void drawStatus(Graphics g, int index) {
        // Every layer type falls to default and returns, so nothing is drawn.
        switch (getLayerType()) {
            default:
                return;
        }
    }

    /**
     * 绘制目标指示器 - 标记可交互的目标
     * @param g 绘图对象
     * @param index 目标索引
     */
    public void drawTarget(Graphics g, int index) {
        switch (getKind(index)) {
            case KIND_TARGET:
                if (canvas.aimedIndex == index) {
                    // Frame 3 is drawn 45 px above the target only while it is the aimed box.
                    int imgX = getX(index) - TileMap.getViewX();
                    int imgY = getY(index) - TileMap.getViewY() - 45;
                    canvas.drawFrame(g, imgX, imgY, 3);
                }
                break;
        }
    }

    /**
     * 绘制实体附加信息 - 怪物血条、NPC任务标记
     * @param g 绘图对象
     * @param index 实体索引
     */
    public void drawEntity(Graphics g, int index) {
        switch (getKind(index)) {
            // Ship entities get two 20 px bars: HP [0] of [1] at 25 px above, and the charge [2]
            // of [3] at 22 px above, which fills as the next attack nears.
            case KIND_SHIP: {
                // 绘制怪物体力
                GameEngine.drawHealthBar(g, monsterState[index][0], monsterState[index][1], getX(index) - TileMap.getViewX(), getY(index) - TileMap.getViewY() - 25, 20, 2, 0, 0xff0000, 0xffffff);
                // 绘制攻击计时
                GameEngine.drawHealthBar(g, monsterState[index][2], monsterState[index][3], getX(index) - TileMap.getViewX(), getY(index) - TileMap.getViewY() - 22, 20, 2, 0, 0x00ff00, 0xffffff);
                break;
            }
            case KIND_PASSIVE:
            case KIND_NPC_A:
            case KIND_NPC_B:
            case KIND_NPC_C:
            case KIND_NPC_D:
            case KIND_NPC_E:
            case KIND_NPC_F:
            case KIND_NPC_G:
            case KIND_NPC_H:
                int imgX = getX(index) - TileMap.getViewX();
                int imgY = getY(index) - TileMap.getViewY() - 45;

                // Task statuses 0 and 1 pick marker frames 1 and 2. Any other status falls back to
                // params[0], a task number counted from 1, and frame 0 is shown when that task's
                // state is 1.
                byte status = TaskStore.getTaskStatusFor(getKind(index), getGroup(index), getSubgroup(index));
                int bob = 0;
                // The marker drops 1 px on every third frame, so it bobs.
                if ((Display.frameCount % 3) == 0) {
                    bob = 1;
                }
                if (status == 0) {
                    canvas.drawFrame(g, imgX, imgY + bob, 1);
                } else if (status == 1) {
                    canvas.drawFrame(g, imgX, imgY + bob, 2);
                } else {
                    if (getParams(index)[0] != 0) {
                        byte taskState = TaskStore.getTaskState(getParams(index)[0] - 1);
                        switch (taskState) {
                            case 1:
                                canvas.drawFrame(g, imgX, imgY + bob, 0);
                                break;
                        }
                    }
                }

                // The target frame is drawn at the unbobbed position, over the task marker.
                if (canvas.targetMonster == index) {
                    canvas.drawFrame(g, imgX, imgY, 3);
                }
                break;
        }
    }

    /**
     * 检查玩家攻击 - 检测主角及其技能与怪物的碰撞并计算伤害
     * @param index 怪物索引
     */
    private void checkPlayerAttack(int index) {
        // 判断是否被主角攻击
        int x = canvas.hero.getX(HeroBattle.heroIndex) + canvas.hero.getHitOffsetX(HeroBattle.heroIndex);
        // The hero's hit box comes from its current action. Damage 0 tells applyDamage to use the
        // hero's total attack.
        int y = canvas.hero.getY(HeroBattle.heroIndex) + canvas.hero.getHitOffsetY(HeroBattle.heroIndex);
        byte width = canvas.hero.getHitWidth(HeroBattle.heroIndex);
        byte height = canvas.hero.getHitHeight(HeroBattle.heroIndex);

        if (width != 0 && height != 0 && GameEngine.overlapsRect(this, index, x, y, width, height)) {
            applyDamage(index, 0);
        }

        // Each of the four hero effect ids that is not -1 hurts by that effect's params[1] while
        // it overlaps. The checks are separate, so one update can apply several hits, and each
        // repeats on every update the overlap lasts.
        if (canvas.hero.targetIndex != -1 && GameEngine.overlaps(canvas.effectLayer, canvas.hero.targetIndex, this, index)) {
            applyDamage(index, canvas.effectLayer.getParams(canvas.hero.targetIndex)[1]);
        }
        if (canvas.hero.effectIdA != -1 && GameEngine.overlaps(canvas.effectLayer, canvas.hero.effectIdA, this, index)) {
            applyDamage(index, canvas.effectLayer.getParams(canvas.hero.effectIdA)[1]);
        }
        if (canvas.hero.effectIdB != -1 && GameEngine.overlaps(canvas.effectLayer, canvas.hero.effectIdB, this, index)) {
            applyDamage(index, canvas.effectLayer.getParams(canvas.hero.effectIdB)[1]);
        }
        if (canvas.hero.orbitIndex != -1 && GameEngine.overlaps(canvas.effectLayer, canvas.hero.orbitIndex, this, index)) {
            applyDamage(index, canvas.effectLayer.getParams(canvas.hero.orbitIndex)[1]);
        }

        // Stage 1 needs overlap with a bomb. Stage 2 hits every monster that runs this check, with
        // no position test. Stages 100 and up also hit every monster, with skill id stage minus
        // 100, so 105 uses skillDamage(5).
        if (canvas.hero.pendingStage == 1 && GameEngine.findOverlap(this, index, canvas.effectLayer, OBJ_BOMB, 0, false)) {
            applyDamage(index, canvas.hero.skillDamage(12) + canvas.hero.attack[HeroBattle.heroIndex]);
        } else if (canvas.hero.pendingStage == 2) {
            applyDamage(index, canvas.hero.skillDamage(13) + canvas.hero.attack[HeroBattle.heroIndex]);
        } else if (canvas.hero.pendingStage >= 100) {
            int id = canvas.hero.pendingStage - 100;
            applyDamage(index, canvas.hero.skillDamage(id));
        }
    }

    /**
     * 应用伤害 - 对怪物进行伤害计算和效果处理
     * @param index 怪物索引
     * @param damage 伤害值，0表示使用主角攻击力
     */
    public void applyDamage(int index, int damage) {
        int dealt = 0;
        // rollDamage gets the attack, the monster's defense [12] and 10. A damage argument of 0
        // always means the hero's attack, so an effect whose params[1] is 0 hits with the full
        // hero attack.
        if (damage == 0) {
            dealt = GameEngine.rollDamage(canvas.hero.totalAttack(), monsterState[index][12], 10);
        } else {
            dealt = GameEngine.rollDamage(damage, monsterState[index][12], 10);
        }

        // 暴击时伤害加倍，以负数显示
        if (GameEngine.abs(Display.random.nextInt() % 100) < 5) {
            // Hits rolling 0 to 4 of 0 to 99 (5%) are doubled. Their text is stored negative so
            // drawDamageTexts uses the larger critical digits, while HP loses the positive doubled
            // value.
            dealt *= 2;
            addDamageText(-dealt, getX(index), getY(index));
        } else {
            addDamageText(dealt, getX(index), getY(index));
        }

        // The canvas receives the last-hit index and a 20-update flash timer.
        canvas.lastHitIndex = index;
        canvas.hitFlashTimer = 20;

        // HP may drop below 0; killMonster at the end of the monster's update treats that as dead.
        monsterState[index][0] -= dealt;
        // 怪物出现喷血效果
        canvas.effectLayer.spawnEffect(getX(index), getY(index), OBJ_BLOOD, false, (byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * 添加伤害数字 - 在怪物位置显示伤害数值
     * @param amount 伤害值
     * @param x x坐标
     * @param y y坐标
     */
    public void addDamageText(int amount, int x, int y) {
        // Twenty slots form a ring, so the 21st text overwrites the oldest even if it is still
        // showing. The digit count and age are reset so drawDamageTexts repeats its first-pass
        // setup.
        floatingTexts[textCursor][0] = amount;
        floatingTexts[textCursor][1] = x;
        floatingTexts[textCursor][2] = y;
        floatingTexts[textCursor][3] = 0;
        floatingTexts[textCursor][4] = 0;
        textCursor = ++textCursor > floatingTexts.length - 1 ? 0 : textCursor;
    }

    /**
     * 绘制浮动伤害数字 - 显示伤害数值的动画效果
     * @param g 绘图对象
     */
    public void drawDamageTexts(Graphics g) {
        for (int i = 0; i < floatingTexts.length; i++) {
            if (floatingTexts[i][0] != -9999) {
                // The first pass only stores the digit count and draws nothing; a critical also
                // calls refreshStatus once, here.
                if (floatingTexts[i][3] == 0) {
                    floatingTexts[i][3] = Integer.toString(GameEngine.abs(floatingTexts[i][0])).length();
                    if (floatingTexts[i][0] < 0) {
                        canvas.refreshStatus();
                    }
                } else {
                    g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
                    if (floatingTexts[i][0] > 0) {
                        // Numbers are centred by shifting left by count*11/2, so 345 (3 digits)
                        // starts 16 px left of x. Criticals use 18 x 26 digits from images[28],
                        // shifted by count*18/2.
                        TextPager.drawDigits(g, canvas.images[27], floatingTexts[i][0], floatingTexts[i][1] - TileMap.getViewX() - floatingTexts[i][3] * 11 / 2, floatingTexts[i][2] - TileMap.getViewY() - 14, 11,
                                14, floatingTexts[i][3], false);
                    } else if (floatingTexts[i][0] < 0) {
                        TextPager.drawDigits(g, canvas.images[28], GameEngine.abs(floatingTexts[i][0]), floatingTexts[i][1] - TileMap.getViewX() - floatingTexts[i][3] * 18 / 2, floatingTexts[i][2] - TileMap.getViewY() - 26, 18,
                                26, floatingTexts[i][3], false);
                    } else if (floatingTexts[i][0] == 0) {
                        // An amount of 0 shows the miss text instead of digits.
                        TextPager.drawOutlinedString(g, "未命中", floatingTexts[i][1] - TileMap.getViewX(), floatingTexts[i][2] - TileMap.getViewY() - 26, 0, 0xffffff, 17);
                    }

                    // Each drawn update lifts the text 2 px; after 21 drawn updates the slot is
                    // freed, 42 px above where it started.
                    floatingTexts[i][2] -= 2;
                    floatingTexts[i][4]++;
                    if (floatingTexts[i][4] > 20) {
                        floatingTexts[i][0] = -9999;
                    }
                }
            }
        }
    }

    /**
     * 按模式移动怪物 - 在待机、站立、行走之间切换
     * @param index 怪物索引
     * @param acts 动作列表
     * @param standTime 站立间隔
     * @param walkTime 行走间隔
     */
    public void moveByPattern(int index, int[] acts, int standTime, int walkTime) {
        // Mode [5] drives the cycle IDLE, then STAND or WALK, then IDLE again, with [6] as the
        // time counter. Any other mode, such as one left by chaseIfInRange, falls to default and
        // restarts at IDLE.
        switch (monsterState[index][5]) {
            case MODE_IDLE:
                // With standTime above 0 the next mode is stand or walk at random;
                // otherwise always walk.
                if (standTime > 0) {
                    monsterState[index][5] = GameEngine.abs(Display.random.nextInt() % 2) + 1;
                } else {
                    monsterState[index][5] = MODE_WALK;
                }
                if (monsterState[index][5] == MODE_STAND) {
                    if (standTime < 50) {
                        standTime = 50;
                    }
                    // The range is raised to at least 50 so the remainder never divides by 0. The
                    // counter starts at a random point, so a stand of 50 lasts 2 to 51 updates.
                    monsterState[index][6] = GameEngine.abs(Display.random.nextInt() % standTime);
                } else if (monsterState[index][5] == MODE_WALK) {
                    if (walkTime < 50) {
                        walkTime = 50;
                    }
                    monsterState[index][6] = GameEngine.abs(Display.random.nextInt() % walkTime);
                    // Walking also picks a random facing 0 to 3.
                    monsterState[index][4] = GameEngine.abs(Display.random.nextInt() % 4);
                }
                break;
            case MODE_STAND:
                // The STAND and WALK steps receive the times as passed in, without the raise to 50
                // applied in the IDLE case.
                standStep(index, acts, standTime);
                break;
            case MODE_WALK:
                walkStep(index, acts, walkTime);
                break;
            default:
                monsterState[index][5] = MODE_IDLE;
                break;
        }
    }

    /**
     * 站立一步 - 怪物按当前方向站立
     * @param index 怪物索引
     * @param acts 动作列表
     * @param interval 站立间隔
     */
    private void standStep(int index, int[] acts, int interval) {
        // Standing poses are acts[0] for up, acts[1] for down and acts[2] for both sides, flipped
        // for left (2) and unflipped for right (3). The action is set only when it differs, so the
        // animation does not restart every update.
        switch (monsterState[index][4]) {
            case 0:
                if (getAction(index) != acts[0]) {
                    setAction(index, acts[0], 0);
                }
                break;
            case 1:
                if (getAction(index) != acts[1]) {
                    setAction(index, acts[1], 0);
                }
                break;
            case 2:
                if (getAction(index) != acts[2]) {
                    setAction(index, acts[2], 0);
                }
                if (!isFlipped(index)) {
                    setFlip(index, true);
                }
                break;
            case 3:
                if (getAction(index) != acts[2]) {
                    setAction(index, acts[2], 0);
                }
                if (isFlipped(index)) {
                    setFlip(index, false);
                }
                break;
        }

        // The stand ends once the counter passes interval; starting at 30 with interval 50, that
        // takes 21 updates.
        monsterState[index][6]++;
        if (monsterState[index][6] > interval) {
            monsterState[index][5] = MODE_IDLE;
        }
    }

    /**
     * 行走一步 - 怪物按当前方向执行一步行走
     * @param index 怪物索引
     * @param acts 动作列表
     * @param interval 行走间隔
     */
    private void walkStep(int index, int[] acts, int interval) {
        // Walking poses come from acts[3] to acts[5] with the same flip rule; this method only
        // sets the pose, the flip and the counters.
        switch (monsterState[index][4]) {
            case 0:
                if (getAction(index) != acts[3]) {
                    setAction(index, acts[3], 0);
                }
                break;
            case 1:
                if (getAction(index) != acts[4]) {
                    setAction(index, acts[4], 0);
                }
                break;
            case 2:
                if (getAction(index) != acts[5]) {
                    setAction(index, acts[5], 0);
                }
                if (!isFlipped(index)) {
                    setFlip(index, true);
                }
                break;
            case 3:
                if (getAction(index) != acts[5]) {
                    setAction(index, acts[5], 0);
                }
                if (isFlipped(index)) {
                    setFlip(index, false);

                }
                break;
        }

        // 碰到障碍则回到待机状态
        if ((GameEngine.touchesBottomLeft(this, index, (byte) 1) && GameEngine.touchesBottomRight(this, index, (byte) 1))
                || (GameEngine.touchesTopLeft(this, index, (byte) 1) && GameEngine.touchesTopRight(this, index, (byte) 1))
                || (GameEngine.touchesTopRight(this, index, (byte) 1) && GameEngine.touchesBottomRight(this, index, (byte) 1))
                || (GameEngine.touchesTopLeft(this, index, (byte) 1) && GameEngine.touchesBottomLeft(this, index, (byte) 1))) {
            monsterState[index][5] = MODE_IDLE;
        }

        // The walk also ends once the counter passes interval.
        monsterState[index][6]++;
        if (monsterState[index][6] > interval) {
            monsterState[index][5] = MODE_IDLE;
        }
    }

    /**
     * 在范围内追踪 - 怪物在指定范围内追踪玩家
     * @param index 怪物索引
     * @param acts 动作列表
     * @param range 追踪范围
     * @param offsetRange 目标点随机偏移范围
     * @param interval 检测间隔
     * @return 玩家是否在范围内
     */
    public boolean chaseIfInRange(int index, int[] acts, int range, int offsetRange, int interval) {
        // In range means a circle of radius range around the monster meets a 5 px circle around
        // hero entity 0. The return value reports only that, even when nothing moves, and callers
        // wander when it is false.
        if (GameEngine.circlesOverlap(getX(index), getY(index), range, canvas.hero.getX(0), canvas.hero.getY(0), 5)) {
            // Replanning happens only on frames divisible by interval. With interval 1 every frame
            // replans and the stop branch below never runs.
            if ((Display.frameCount % interval) == 0) {
                // The aim point is the hero plus r % offsetRange on each axis, so within
                // offsetRange-1 px; offsetRange must not be 0.
                int hx = canvas.hero.getX(0) + Display.random.nextInt() % offsetRange;
                int hy = canvas.hero.getY(0) + Display.random.nextInt() % offsetRange;

                // 是否改变方向
                switch (monsterState[index][5]) {
                    case MODE_DECIDE:
                        // Both axis tests come down to a distance over 5 px. Off on both axes
                        // picks mode 4, 5 or 6 at random, off only on x walks along x, and
                        // otherwise the monster walks along y.
                        if (((hx > getX(index) && GameEngine.abs(hx - getX(index)) > 5) || (hx < getX(index) && GameEngine.abs(hx - getX(index)) > 5))) {
                            if (((hy > getY(index) && GameEngine.abs(hy - getY(index)) > 5) || (hy < getY(index) && GameEngine.abs(hy - getY(index)) > 5))) {
                                monsterState[index][5] = GameEngine.abs(Display.random.nextInt() % 3) + 4;
                            } else {
                                monsterState[index][5] = MODE_WALK_X;
                            }
                        } else {
                            monsterState[index][5] = MODE_WALK_Y;
                        }
                        break;
                    case MODE_WALK_X:
                        // 更新左右方向
                        if (hx > getX(index) && (GameEngine.abs(hx - getX(index)) > 5)) {
                            // Walking sideways uses acts[5], unflipped with facing 3 for a larger
                            // x and flipped with facing 2 for a smaller x. Within 5 px it goes
                            // back to DECIDE.
                            if (getAction(index) != acts[5]) {
                                setAction(index, acts[5], 0);
                            }
                            if (isFlipped(index)) {
                                setFlip(index, false);
                            }
                            monsterState[index][4] = 3;
                        } else if (hx < getX(index) && (GameEngine.abs(hx - getX(index)) > 5)) {
                            if (getAction(index) != acts[5]) {
                                setAction(index, acts[5], 0);
                            }
                            if (!isFlipped(index)) {
                                setFlip(index, true);
                            }
                            monsterState[index][4] = 2;
                        } else {
                            monsterState[index][5] = MODE_DECIDE;
                        }
                        break;
                    case MODE_WALK_Y:
                        // 更新上下方向
                        if (hy > getY(index) && (GameEngine.abs(hy - getY(index)) > 5)) {
                            if (getAction(index) != acts[4]) {
                                setAction(index, acts[4], 0);
                            }
                            monsterState[index][4] = 1;
                        } else if (hy < getY(index) && (GameEngine.abs(hy - getY(index)) > 5)) {
                            if (getAction(index) != acts[3]) {
                                setAction(index, acts[3], 0);
                            }
                            monsterState[index][4] = 0;
                        } else {
                            monsterState[index][5] = MODE_DECIDE;
                        }
                        break;
                    // HALT shows the standing pose for the current facing, then decides again on
                    // the next replanning frame.
                    case MODE_HALT:
                        // 复位状态
                        setFacing(index, acts, monsterState[index][4]);
                        monsterState[index][5] = MODE_DECIDE;
                        break;
                    default:
                        monsterState[index][5] = MODE_DECIDE;
                        break;
                }
            } else {
                // 到达目标附近则停止移动
                int hx = canvas.hero.getX(0) + Display.random.nextInt() % offsetRange;
                int hy = canvas.hero.getY(0) + Display.random.nextInt() % offsetRange;

                if (getAction(index) == acts[5]) {
                    // 左右停止移动
                    if (hx > getX(index) && (GameEngine.abs(hx - getX(index)) > 5)) {
                    } else if (hx < getX(index) && (GameEngine.abs(hx - getX(index)) > 5)) {
                    } else {
                        setFacing(index, acts, monsterState[index][4]);
                    }
                } else {
                    // 上下停止移动
                    if ((getAction(index) == acts[3] || getAction(index) == acts[4])) {
                        if (hy > getY(index) && (GameEngine.abs(hy - getY(index)) > 5)) {
                        } else if (hy < getY(index) && (GameEngine.abs(hy - getY(index)) > 5)) {
                        } else {
                            setFacing(index, acts, monsterState[index][4]);
                        }
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * True when a circle of radius range around the monster meets one of radius heroRadius around
     * the hero.
     */
    public boolean isPlayerNear(int index, int range, int heroRadius) {
        // 目标在范围内
        if (GameEngine.circlesOverlap(getX(index), getY(index), range, canvas.hero.getX(HeroBattle.heroIndex), canvas.hero.getY(HeroBattle.heroIndex), heroRadius)) {
            // Unlike chaseIfInRange, the hero is read through HeroBattle.heroIndex and the hero
            // radius comes from the caller.
            return true;
        }
        return false;
    }

    /**
     * 设置方向 - 设置怪物的方向和对应动作
     * @param index 怪物索引
     * @param acts 动作列表
     * @param direction 方向
     */
    private void setFacing(int index, int[] acts, int direction) {
        // Stores the facing and shows its pose from acts[0] to acts[2], flipped for left. Melee
        // callers pass attack actions here, so this also starts their strike pose.
        monsterState[index][4] = direction;

        switch (monsterState[index][4]) {
            case 0:
                if (getAction(index) != acts[0]) {
                    setAction(index, acts[0], 0);
                }
                break;
            case 1:
                if (getAction(index) != acts[1]) {
                    setAction(index, acts[1], 0);
                }
                break;
            case 2:
                if (getAction(index) != acts[2]) {
                    setAction(index, acts[2], 0);
                }
                if (!isFlipped(index)) {
                    setFlip(index, true);
                }
                break;
            case 3:
                if (getAction(index) != acts[2]) {
                    setAction(index, acts[2], 0);
                }
                if (isFlipped(index)) {
                    setFlip(index, false);
                }
                break;
        }
    }
}
