/*
 * Tracks a two-hero party: per-hero stats in two-element arrays indexed by heroIndex and
 * followerIndex, one shared level, a skill table, ten equipment rows and six hotkeys per hero.
 * save packs that state little-endian into saveBuffer through the write helpers and hands it to
 * ArchiveStore, then to PelteRexStore and TaskStore; load must read the same fields in the same
 * order. Each frame moveEntity drives one unit: in mode 0 the leader records a trail in
 * pathHistory that the follower replays, and the leader ticks cooldowns, regenerates MP and
 * settles attack bonuses. Key handlers route key codes to doAction, doMoveAction or doScroll, and
 * each cast method spends MP and cooldown through canCast before starting animations and effects.
 * Equipment swaps subtract the old item's bonuses before adding the new ones, so the stat arrays
 * stay equal to level growth plus worn items.
 */
import app.archive.ArchiveStore;
import app.pelterex.GameData;
import app.pelterex.PelteRexStore;
import app.image.BaseEntity;
import app.image.TileMap;
import app.task.TaskStore;
import javax.microedition.lcdui.Graphics;

public class HeroBattle extends BaseEntity
{

  /**
   * Resets every field, then builds both heroes' level-1 stats from the growth helpers. With level
   * 1, hero 0 gets maxHp (10+0)*15 = 150, maxMp 60, attack 10 and defense 11; hero 1 gets 100,
   * 130, 6 and 5. Agility starts at 10 for both, and HP and MP start full.
   */
  public HeroBattle(Display game_)
  {
	    super(true);
	    pendingCommand = 0;// 记录按键状态，0 无按下 1上 2下 3左 4右 5攻击
		 idleCommand = 0;
		 commandTime = 0L;
	    // heroIndex, stance and followerIndex are static, so these assignments reset them for
	    // every HeroBattle instance.
	    heroIndex = 0;// 英雄指针
	    followerIndex = 1;// 跟随者指针
	    historyCursor = 0;// 位置历史指针
	    followerStance = 0;// 跟随者状态
	    pendingIndex = -1;
	    skillArg = 0;
	    pendingStage = 0;
	    queuedAttack = false;
	    level = 1;
	     maxHp = new short[2];// 2个角色的生命上限
		 hp = new short[2];// 玩家的生命指针
	     maxMp = new short[2];// 2个角色的法力上限
		 mp = new short[2];// 玩家的法力指针
		 attack = new short[2];// 2个角色的攻击力
		 defense = new short[2];// 2个角色的防御力
		 agility = new short[2];// 2个角色的身法
		skillPoints = 0;
		// A value of -1 marks an empty hotkey; 100 or more names a skill (value minus 100) and any
		// other value is a bag slot, as useHotkey reads them.
		hotkeys = new byte[6][2];// [技能或者快捷键位置][角色]
		// Rows 0 to 4 belong to hero 0 and rows 5 to 9 to hero 1, because swapItemSlot,
		// describeSlot and computeStatDiff add 5 to the slot for hero 1.
		items = new short[10][7];// 装备栏
		 loadedX = 0;
		 loadedY = 0;
		 playHours = 0;
		 playMinutes = 0;
		 playSeconds = 0;
		 savedChapter = 0;
		 savedMapId = 0;
		 savedX = 0;
		 savedY = 0;
		 savedSpawnPoint = 0;
		 hookBoxX = -12;// 钩子框左偏移
		 hookBoxY = -20;// 钩子框上偏移
		 hookBoxWidth = 24;// 钩子框宽
		 hookBoxHeight = 20;// 钩子框高
		 dropPending = false;// 等待掉落
		 hasDrop = false;// 是否有掉落
		 dropItemId = 0;
		 bonusAttack = 0;
		 targetIndex = -1;
		 castWait = 0;
		 orbitIndex = -1;
		 pendingAnim = -1;
		 effectIdA = -1;
		 effectIdB = -1;
	                	
	    game = game_;
	    initLayer(2, (byte)3);
	    // The growth helpers read level, so level has to be set before these lines run.
	    maxHp[0] = hp[0] = (short)hpGrowth((byte)0);
        maxMp[0] = mp[0] = (short)mpGrowth((byte)0);
        attack[0] = (short)attackGrowth((byte)0);
        defense[0] = (short)defenseGrowth((byte)0);
        agility[0] = 10;
        maxHp[1] = hp[1] = (short)hpGrowth((byte)1);
        maxMp[1] = mp[1] = (short)mpGrowth((byte)1);
        attack[1] = (short)attackGrowth((byte)1);
        defense[1] = (short)defenseGrowth((byte)1);
        agility[1] = 10;	
        
        exp = 0;
	    // expForLevel(1) = 2^4 - 1^4 = 15 experience to reach level 2.
	    expToNext = expForLevel(level);
	                	
       // Values for ship mode: stamina drops in takeDamage mode 1, and fireTimer refills toward
       // fireInterval in showCountryName and gates firing in doMoveAction.
       maxStamina = 5;
       stamina = 5;
       fireInterval = 25;
       fireTimer = 25;
	                	
       // Values for scroll mode: takeDamage mode 2 lowers patience and updateScroll ends the run
       // once it reaches 0.
       maxPatience = 5;
       patience = 5;
	                	
       for(int i = 0; i < hotkeys.length; i++)
       {
         hotkeys[i][0] = -1;
         hotkeys[i][1] = -1;
       }
	                	
       // Only column 0 is set to -1; the bonus columns stay 0 and swapItemSlot reads them only
       // when column 0 holds an item.
       for(int i = 0; i < items.length; i++)
       {
          items[i][0] = -1;
       }

       heroIndex = 0;
       followerIndex = 1;
  }

  /**
   * Appends at saveOffset and advances it. saveBuffer must have been sized by saveSize first;
   * writing past its end throws ArrayIndexOutOfBoundsException.
   */
  public void writeByte(byte value)
  {
    saveBuffer[saveOffset++] = value;
  }

  /**
   * Little-endian, low byte first: 300 (0x012C) is written as 0x2C then 0x01, and -1 as 0xFF,
   * 0xFF.
   */
  public void writeShort(short value)
  {
    saveBuffer[saveOffset++] = (byte)(value & 0xff);
    saveBuffer[saveOffset++] = (byte)(value >> 8 & 0xff);
  }

  /**
   * Four bytes, least significant first: 0x12345678 is written as 78, 56, 34, 12.
   */
  public void writeInt(int value)
  {
    saveBuffer[saveOffset++] = (byte)(value & 0xff);
    saveBuffer[saveOffset++] = (byte)(value >> 8 & 0xff);
    saveBuffer[saveOffset++] = (byte)(value >> 16 & 0xff);
    saveBuffer[saveOffset++] = (byte)(value >> 24 & 0xff);
  }

  /**
   * Masking the low byte with 0xff undoes Java's sign extension of bytes. For bytes 0xFF, 0xFF the
   * int is 0xFFFF, which the short cast turns back into -1, so negative values round-trip with
   * writeShort.
   */
  static  short bytesToShort(byte low, byte high)
  {
    return (short)((0xff & low | 0xff00 & high << 8) & 0xffff);
  }

  /**
   * Each byte is masked into its own 8-bit lane, so a negative byte cannot spread into the other
   * lanes; this undoes writeInt.
   */
  static int bytesToInt(byte b0, byte b1, byte b2, byte b3)
  {
    return 0xff & b0 | 0xff00 & b1 << 8 | 0xff0000 & b2 << 16 | 0xff000000 & b3 << 24;
  }
  

  /**
   * The fixed part is 13 bytes (hours, minutes, seconds, chapter and level at 1 byte each, exp and
   * skillPoints at 4) plus 7 stat arrays * 2 heroes * 2 bytes = 28, hotkeys 6*2*2 = 24 and items
   * 10*7*2 = 140, plus one byte per skill row and per box row. The extra 12 covers the two
   * heroFlags, x and y at 4 bytes each, mapId and spawnPoint. With 15 skill rows and 20 box rows
   * the total is 217 + 35 = 252 bytes.
   */
  public int saveSize()
  {
    int size = 13 + (maxHp.length * 2 + hp.length * 2 + maxMp.length * 2 + mp.length * 2 + attack.length * 2 + defense.length * 2 + agility.length * 2) + (hotkeys.length * hotkeys[0].length * 2 + items.length * items[0].length * 2 + skillTable.length + game.boxData.length);
    size += 12;
    return size;
  }

  /**
   * Returns the ArchiveStore result. A failure in any later store step forces false, but a later
   * success does not turn an earlier false back into true.
   */
  public boolean save(int slot, boolean keepLocation)
  {
    int size = saveSize();
    if(saveBuffer != null)
        saveBuffer = null;

    // A fresh buffer on each call, and saveOffset goes back to 0, so every save starts writing at
    // byte 0.
    saveBuffer = new byte[size];
    saveOffset = 0;
    
    // Play time so far in milliseconds, taken from the stored hours, minutes and seconds.
    long playTime = (playHours * 60 * 60 * 1000) + (playMinutes * 60 * 1000) + playSeconds * 1000;
    // The split is redone only if a session clock is running or time has already been recorded;
    // otherwise all three parts stay 0.
    if(game.startTime != 0L || playHours != 0 || playMinutes != 0 || playSeconds != 0)
    {
      if(game.startTime != 0L)
      {
        // Adds the session's elapsed time and restarts the session clock, so the next save counts
        // only the time after this one.
        playTime = (System.currentTimeMillis() - game.startTime) + (playHours * 60 * 60 * 1000) + (playMinutes * 60 * 1000) + playSeconds * 1000;
        game.startTime = System.currentTimeMillis();
      }
      // Example: 3,725,000 ms gives 1 hour, (3,725,000 - 3,600,000) / 60,000 = 2 minutes and 3725
      // - 3600 - 120 = 5 seconds, that is 1:02:05.
      playHours = (byte)(playTime / 1000L / 60L / 60L);
      playMinutes = (byte)((playTime - (playHours * 60 * 60 * 1000)) / 1000L / 60L);
      playSeconds = (byte)(playTime / 1000L - (playHours * 60 * 60) - (playMinutes * 60));
    }
    System.out.println((new StringBuffer()).append("\u4FDD\u5B58\u6E38\u620F\uFF0C\u65F6\u95F4\uFF1A").append(playHours).append(":").append(playMinutes).append(":").append(playSeconds).toString());
    writeByte((byte)playHours);
    writeByte((byte)playMinutes);
    writeByte((byte)playSeconds);
    // With keepLocation set, the chapter and location from the last full save are written again instead of
    // the current ones, and tasks are not saved. Without it, the current values are written and
    // kept for such later saves.
    if(keepLocation)
    {
      writeByte((byte)savedChapter);
    } else
    {
        writeByte(Display.chapter);
        savedChapter = Display.chapter;
    }
    // level is written as one byte and load reads it back as a signed byte, so it round-trips only
    // up to 127.
    writeByte((byte)level);
    writeInt(exp);
    writeInt(skillPoints);
    // Seven stat arrays follow, each written as hero 0 then hero 1 at two bytes per value; load
    // reads them in exactly this order.
    for(int k = 0; k < maxHp.length; k++)
          writeShort(maxHp[k]);

    for(int k = 0; k < hp.length; k++)
          writeShort(hp[k]);

    for(int k = 0; k < maxMp.length; k++)
        writeShort(maxMp[k]);

    for(int k = 0; k < mp.length; k++)
        writeShort(mp[k]);

    for(int k = 0; k < attack.length; k++)
        writeShort(attack[k]);

    for(int k = 0; k < defense.length; k++)
        writeShort(defense[k]);

    for(int k = 0; k < agility.length; k++)
        writeShort(agility[k]);

    // hotkeys holds bytes but each entry is written as a two-byte short, which matches the 2 bytes
    // per entry counted in saveSize; load narrows them back to byte.
    for(int k = 0; k < hotkeys.length; k++)
    {
      for(int j = 0; j < hotkeys[k].length; j++)
            writeShort(hotkeys[k][j]);
    }

    for(int k = 0; k < items.length; k++)
    {
        for(int j = 0; j < items[k].length; j++)
              writeShort(items[k][j]);
    }

    // Only column 0, the skill level, is stored; the other skillTable columns are not part of the
    // record.
    for(int k = 0; k < skillTable.length; k++)
          writeByte(skillTable[k][0]);

    // Likewise only column 0 of each boxData row is stored, cast to one byte.
    for(int k = 0; k < game.boxData.length; k++)
          writeByte((byte)game.boxData[k][0]);

    writeByte(game.heroFlags[0]);
    writeByte(game.heroFlags[1]);
    if(keepLocation)
    {
        writeInt(savedX);
        writeInt(savedY);
        writeByte((byte)savedMapId);
        writeByte((byte)savedSpawnPoint);
    } else
    {
        // The position written is unit 0's, whichever hero is leading.
        writeInt(getX(0));
        writeInt(getY(0));
        writeByte(Display.mapId);
        writeByte(Display.spawnPoint);
        // Kept so a later save with keepLocation set writes this same location again.
        savedX = getX(0);
        savedY = getY(0);
        savedMapId = Display.mapId;
        savedSpawnPoint = Display.spawnPoint;
    }
    // Slot numbers are moved up by one to form the record id, so slot 0 is record 1.
    boolean saved = ArchiveStore.setRecordBytes(saveBuffer, (byte)(slot + 1));
    try
    {
      // Each store call has its own try block, so a failure in one still lets the later ones run.
      PelteRexStore.saveAll(slot);
    }
    catch(Exception e)
    {
      System.out.println((new StringBuffer()).append("SEPelteRex.Save(").append(slot).append(") error:").append(e).toString());
      saved = false;
    }
    try
    {
      PelteRexStore.saveSlots(slot);
    } catch(Exception e)
    {
      System.out.println((new StringBuffer()).append("SEPelteRex.SaveFast(").append(slot).append(") error:").append(e).toString());
      saved = false;
    }
    // Tasks are saved only on a full save, matching the rule that a keepLocation save leaves the
    // chapter and location from the last full save.
    if(!keepLocation)
      try
      {
        TaskStore.saveTasks(slot);
      } catch(Exception e)
      {
        System.out.println((new StringBuffer()).append("SETaskSystem.Save(").append(slot).append(") error:").append(e).toString());
        saved = false;
      }
    return saved;
  }
  /**
   * Reads the slot back into this object and the static Display fields. The read must follow
   * save's layout byte for byte.
   */
  public void load(int slot)
  {
    // A one-byte read checks for a save first; a first byte of -1 means the slot is empty, so only
    // spawnPoint and money are reset and the stats are left as they are.
    byte record[] = ArchiveStore.getRecordBytes((byte)(slot + 1), 1);
    if(record[0] == -1)
    {
        System.out.println("\u65e0\u5b58\u6863");
        Display.spawnPoint = 0;
        PelteRexStore.money = 0;
        return;
    }
    // Fields must be read in exactly the order save wrote them. skillTable and game.boxData
    // must already have their final lengths, because those lengths size the record.
    record = ArchiveStore.getRecordBytes((byte)(slot + 1), saveSize());
    // pos walks the record. Java evaluates method arguments from left to right, so the
    // record[pos++] reads inside each bytesToShort or bytesToInt call take bytes in the order they
    // were written.
    int pos = 0;
    playHours = record[pos++];
    playMinutes = record[pos++];
    playSeconds = record[pos++];
    Display.chapter = record[pos++];
    level = record[pos++];
    exp = bytesToInt(record[pos++], record[pos++], record[pos++], record[pos++]);
    skillPoints = bytesToInt(record[pos++], record[pos++], record[pos++], record[pos++]);
    for(int k = 0; k < maxHp.length; k++)
        maxHp[k] = bytesToShort(record[pos++], record[pos++]);

    for(int k = 0; k < hp.length; k++)
        hp[k] = bytesToShort(record[pos++], record[pos++]);

    for(int k = 0; k < maxMp.length; k++)
        maxMp[k] = bytesToShort(record[pos++], record[pos++]);

    for(int k = 0; k < mp.length; k++)
        mp[k] = bytesToShort(record[pos++], record[pos++]);

    for(int k = 0; k < attack.length; k++)
        attack[k] = bytesToShort(record[pos++], record[pos++]);

    for(int k = 0; k < defense.length; k++)
        defense[k] = bytesToShort(record[pos++], record[pos++]);

    for(int k = 0; k < agility.length; k++)
        agility[k] = bytesToShort(record[pos++], record[pos++]);

    for(int k = 0; k < hotkeys.length; k++)
    {
      for(int j = 0; j < hotkeys[k].length; j++)
          hotkeys[k][j] = (byte)bytesToShort(record[pos++], record[pos++]);
    }

    for(int k = 0; k < items.length; k++)
    {
      for(int j = 0; j < items[k].length; j++)
          items[k][j] = bytesToShort(record[pos++], record[pos++]);
    }

    for(int k = 0; k < skillTable.length; k++)
        skillTable[k][0] = record[pos++];

    for(int k = 0; k < game.boxData.length; k++)
        game.boxData[k][0] = record[pos++];

    game.heroFlags[0] = record[pos++];
    game.heroFlags[1] = record[pos++];
    // These two ints hold the position written by save: hero 0's x and y, or the copies kept for a
    // save with keepLocation set.
    loadedX = bytesToInt(record[pos++], record[pos++], record[pos++], record[pos++]);
    loadedY = bytesToInt(record[pos++], record[pos++], record[pos++], record[pos++]);
    // mapId and spawnPoint are single signed bytes, the same width save gave them.
    Display.mapId = record[pos++];
    Display.spawnPoint = record[pos++];
    
    loadedFromDisk = true;
    // expToNext is rebuilt from the loaded level rather than stored, while exp itself is restored
    // from the record.
    expToNext = expForLevel(level);
    // The store loads run in the same order save wrote them and are not wrapped in try blocks, so
    // an exception from any of them leaves load early.
    PelteRexStore.loadAll(slot);
    PelteRexStore.loadSlots(slot);
    TaskStore.loadTasks(slot);
    // Refresh the copies used by a save with keepLocation set, so saving right after a load writes back
    // the loaded chapter and location.
    savedChapter = Display.chapter;
    savedMapId = Display.mapId;
    savedX = loadedX;
    savedY = loadedY;
    savedSpawnPoint = Display.spawnPoint;
  }

  /**
   * Experience needed to go from level lvl to lvl+1: (lvl+1)^4 - lvl^4. Level 1 needs 16 - 1 = 15,
   * level 2 needs 81 - 16 = 65 and level 3 needs 256 - 81 = 175.
   */
  public int expForLevel(int lvl)
  {
    return (lvl + 1) * (lvl + 1) * (lvl + 1) * (lvl + 1) - lvl * lvl * lvl * lvl;
  }



  /**
   * Returns the hero's total growth value at the current level, not the gain per level; gainExp
   * subtracts it before the level rises and adds it back after, so only the difference changes the
   * stat. Hero 0 has 150 at level 1 and 165 at level 2. Any hero value other than 0 or 1 gives 0.
   */
  private int hpGrowth(byte hero)
  {
    if(hero == 0)
          return (10 + (level - 1)) * 15;
    if(hero == 1)
          return (10 + (level - 1)) * 10;
    return 0;
  }

  /**
   * Same scheme for MP: hero 0 gains 6 per step (60 at level 1) and hero 1 gains 13 (130 at level
   * 1).
   */
  private int mpGrowth(byte hero)
  {
    if(hero == 0)
        return (10 + (level - 1)) * 6;
    if(hero == 1)
        return (10 + (level - 1)) * 13;
    return 0;
  }

  /**
   * For hero 0 the *10/10 cancels out, so attack is 10 + level - 1. Hero 1 is cut down by integer
   * division: level 1 gives 60/10 = 6, level 2 gives 66/10 = 6 and level 3 gives 72/10 = 7, so it
   * rises only on some levels.
   */
  private int attackGrowth(byte hero)
  {
    if(hero == 0)
        return ((10 + (level - 1)) * 1) * 10 / 10;
    if(hero == 1)
        return ((10 + (level - 1)) * 6) / 10;
    return 0;
  }

  /**
   * Hero 0: 110/10 = 11 at level 1 and 121/10 = 12 at level 2. Hero 1: 5 at level 1, 55/10 = 5 at
   * level 2 and 6 at level 3.
   */
  private int defenseGrowth(byte hero)
  {
    if(hero == 0)
      return ((10 + (level - 1)) * 11) / 10;
    if(hero == 1)
      return ((10 + (level - 1)) * 5) / 10;
    return 0;
  }
  
  /**
   * Result codes: 0 upgraded, 1 already at the cap of level 5, 2 not enough skill points, 3 a
   * prerequisite skill is below its required level. The cap is checked first, so a capped skill
   * reports 1 even when points are short. A prerequisite id of -1 means no prerequisite. The cost
   * is read at the current level before the increment; with base cost 1 and growth 1, going from
   * level 2 to 3 costs 1 + 2*1 = 3 points.
   */
  public byte upgradeSkill(int skill)
  {
    if(skillTable[skill][0] == 5)
      return 1;
    if(skillPoints < skillPointCost(skill))
      return 2;
    if(skillPrereqA(skill) != -1 && skillLevel(skillPrereqA(skill)) < skillPrereqLevelA(skill))
      return 3;
    if(skillPrereqB(skill) != -1 && skillLevel(skillPrereqB(skill)) < skillPrereqLevelB(skill))
      return 3;

    skillPoints -= skillPointCost(skill);
    skillTable[skill][0]++;
    return 0;
  }

  /**
   * Returns 1 when the skill is already at level 0, otherwise 0. skillPoints is left unchanged.
   */
  public byte downgradeSkill(int skill)
  {
    if(skillTable[skill][0] == 0)
          return 1;
    skillTable[skill][0]--;
    return 0;
  }

  public int skillLevel(int skill)
  {
    return skillTable[skill][0];
  }

  /**
   * Base damage (column 1) plus level times per-level damage (column 2): base 20 and growth 5 at
   * level 3 give 35. Each column is a byte, but the sum is computed as an int.
   */
  public int skillDamage(int skill)
  {
    return skillTable[skill][1] + skillTable[skill][0] * skillTable[skill][2];
  }

  /**
   * Same form for MP: column 3 plus level times column 4, so higher levels cost more to cast.
   */
  public int skillMpCost(int skill)
  {
    return skillTable[skill][3] + skillTable[skill][0] * skillTable[skill][4];
  }

  /**
   * Cooldown length in ticks of tickCooldowns, which counts one tick every 15 frames.
   */
  public int skillCooldown(int skill)
  {
    return skillTable[skill][5];
  }

  public int skillPointCost(int skill)
  {
    return skillTable[skill][6] + skillTable[skill][0] * skillTable[skill][7];
  }

  /**
   * Columns 8 to 11 hold two prerequisite pairs (skill id, required level) that upgradeSkill
   * checks; an id of -1 disables a pair.
   */
  public int skillPrereqA(int skill)
  {
    return skillTable[skill][8];
  }

  public int skillPrereqLevelA(int skill)
  {
    return skillTable[skill][9];
  }

  public int skillPrereqB(int skill)
  {
    return skillTable[skill][10];
  }

  public int skillPrereqLevelB(int skill)
  {
    return skillTable[skill][11];
  }

  /**
   * Column 12 holds the cooldown still running: canCast sets it and tickCooldowns counts it down
   * to 0.
   */
  public int skillCooldownLeft(int skill)
  {
    return skillTable[skill][12];
  }


  /**
   * Puts the combat fields back to idle. stance 1 is the value doAction sets for the down key, and
   * -1 in the index fields means nothing is pending.
   */
  private void resetBattle()
  {
    stance = 1;// 动作状态
    pendingStage = 0;// 准备状态
    bonusAttack = 0;// 攻击增加
    targetIndex = -1;
    castWait = 0;// 动画计时
    pendingAnim = -1;
    effectIdA = -1;
    effectIdB = -1;
    orbitIndex = -1;
  }

  public void initBattle()
  {
    // A fresh, all-zero trail. followLeader needs it, so this must run before moveEntity after
    // clearHistory.
    pathHistory = new int[6][2];
    // If either hero unit is gone, both are rebuilt at (150, 150) with kinds 201 and 202, which
    // setAttackAction and the cast methods use to tell the heroes apart. Rebuilding both keeps
    // them at unit indices 0 and 1.
    if(isRemoved(0) || isRemoved(1))
    {
      clearUnit(0, true);
      clearUnit(1, true);
      addUnit(0, 150, 150, (short)201, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
      addUnit(1, 150, 150, (short)202, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
    }
    maxStamina = 5;// 体力上限
    stamina = 5;// 体力耐力
    fireInterval = 25;// 开火间隔
    fireTimer = 25;// 开火计时
    maxPatience = 5;// 最大耐受力
    patience = 5;// 耐受力
    targetIndex = -1;
    castWait = 0;
    effectIdB = -1;
    effectIdA = -1;
    // heroIndex is taken from followerIndex so the two always differ: follower 0 gives hero 1.
    if(followerIndex == 0)
      heroIndex = 1;
    else
      heroIndex = 0;
    System.out.println((new StringBuffer()).append("Hero:").append(heroIndex).append(" Follow:").append(followerIndex).toString());
  }

  /**
   * After this, pathHistory is null and resetBattle has cleared the combat fields.
   */
  public void clearHistory()
  {
    if(pathHistory != null)
    {
      for(int i = 0; i < pathHistory.length; i++)
        if(pathHistory[i] != null) pathHistory[i] = null;

      pathHistory = null;
    }
    resetBattle();
  }

  /**
   * Drops the stat arrays, skill data and hotkeys after clearing the trail; items is kept. Any
   * later call that touches the dropped arrays, such as saveSize or moveEntity, throws
   * NullPointerException.
   */
  public void freeResources()
  {
    clearHistory();
    if(maxHp != null)
      maxHp = null;
    if(hp != null)
      hp = null;
    if(maxMp != null)
      maxMp = null;
    if(mp != null)
      mp = null;
    if(attack != null)
      attack = null;
    if(defense != null)
      defense = null;
    if(agility != null)
       agility = null;
    if(skillTable != null)
    {
      skillTable = null;
    }
    if(skillNames != null)
    {
      skillNames = null;
    }
    if(hotkeys != null)
    {
      hotkeys = null;
    }
  }

  /**
   * Unless unit 0 is already a ship, both hero units are removed and one ship unit is added at
   * (500, 500) in slot 0. heroIndex is set to 0 so code that addresses the leader reaches the
   * ship.
   */
  public void spawnShip()
  {
    if(getKind(0) != MonsterManager.KIND_SHIP)
    {
      clearUnit(0, true);
      clearUnit(1, true);
      addUnit(0, 500, 500, MonsterManager.KIND_SHIP, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)0);
    }
    heroIndex = 0;
  }
  
  /**
   * Picks the item for the coming scroll run, then resets the scroll state for it.
   */
  public void rollDrop()
  {
    int drop = game.monsterLayer.findDropAtPlayer();
    // No drop is waiting at the player, so a random one may be rolled.
    if(drop == -1)
    {
      hasDrop = false;
      // nextInt() % 100 lies in -99..99, so its absolute value lies in 0..99 and the roll succeeds
      // for 50 of 100 values, about half the time.
      if(GameEngine.abs(Display.random.nextInt() % 100) < 50)
      {
    	    dropItemId = GameEngine.randomRange(100, 109);
    	    hasDrop = true;
      }
      // An active task of level 1 and type 1 whose state is 2 overrides the roll with its first
      // condition in 100..109. The break leaves only the inner loop, so when several tasks match,
      // the last one wins.
      for(int i = 0; i < TaskStore.getActiveCount(); i++)
      {
        if(TaskStore.getActiveTaskLevel(i) != 1 || TaskStore.getActiveTaskType(i) != 1 || TaskStore.getTaskState(TaskStore.getActiveTaskId(i)) != 2)
          continue;
        for(int k = 0; k < TaskStore.getActiveParamCount(i); k++)
        {
          if(TaskStore.getActiveTaskCondition(i, k) < 100 || TaskStore.getActiveTaskCondition(i, k) > 109)
            continue;
          dropItemId = TaskStore.getActiveTaskCondition(i, k);
          hasDrop = true;
          break;
        }

      }
    } else
    {
      hasDrop = true;
      dropItemId = game.monsterLayer.dropItems[drop][0];
      // Writing -1 marks that drop as taken, so the next call does not find it again.
      game.monsterLayer.dropItems[drop][0] = -1;
    }
    // Each run starts with dropPending false; updateScroll adds dropItemId to the bag only if it
    // has been set to true by then.
    dropPending = false;
    if(dropItemId != -1)
      System.out.println((new StringBuffer()).append("\u7269\u54C1\uFF1A").append(GameData.getName(dropItemId)).toString());
    // The run starts at the horizontal middle of the map, 50 pixels down, moving in direction 0
    // (scrollY growing) at speed 1, with the damage cooldown cleared.
    scrollX = TileMap.getPixelWidth() / 2;
    scrollY = 50;
    scrollSideSpeed = 0;// 横向速度
    scrollStep = 1;// 上下速度
    scrollSpeed = 1;// 当前速度
    scrollDirection = 0;// 方向，0 上 1下
    cooldown = 0;// 耐受冷却器
  
  }


  public void updateMonster(int i)
  {
  }

  public void drawEntity(Graphics g, int i)
  {
    	switch(Display.mode)
    	{
    	case 0:
    		break;
    	}
  }
  
  /**
   * Removed units are skipped. Stances 2 and 3 share one action, so facing comes from the unit's
   * current flip.
   */
  private void actWithStance(int i, int state)
  {
	    if(isRemoved(i))
	      return;
	    switch(state)
	    {
	    case 0:
	      setAction(i, 11, 0);
	      break;
	    case 1:
	      setAction(i, 9, 0);
	      break;
	    case 2:
	    case 3:
	      setAction(i, 10, 0);
	      break;
	    }
  }
  
  /**
   * Per-frame update for one unit, called with each unit index. It handles game over first, then
   * movement for the current Display.mode.
   */
  public void moveEntity(int i)
  {
	if(game.gameOver)
	{
		// On game over, hero units freeze in a pose for their last stance (the follower in its
		// idle pose), while a ship picks action 0, 1 or 2 from stance.
		if(getKind(i) != MonsterManager.KIND_SHIP)
		{
          if(i == heroIndex)
          {
            actWithStance(heroIndex, stance);
          } else
          {
            setStance(followerIndex, followerStance);
          }
				
		}else
        {
	      switch(stance)
	      {
	      case 0:
	        setAction(i, 0, 0);
	        break;

	      case 1:
	        setAction(i, 1, 0);
	        break;

	      case 2:
	      case 3:
	        setAction(i, 2, 0);
	        break;
	      }
        }
        if(i == heroIndex)
        {
          // Only the leader's calls count the timer, so after 101 leader frames the game moves on
          // to state 2 and the timer is reset for next time.
          game.deathTimer++;
          if(game.deathTimer > 100)
           {
        	game.deathTimer = 0;
            Display.changeState((byte)2, 5);
           }
        }
        return;
      }
	              	
	  // Only the leader and ships have their position adjusted by GameEngine; the follower is
	  // placed by followLeader instead.
	  if(i == heroIndex || getKind(i) == MonsterManager.KIND_SHIP)
        GameEngine.adjustPosition(this, i, true);
	              	
	  // In mode 0 the follower's speed is zeroed so it moves only by copying trail positions.
	  if(Display.mode == 0 && i == followerIndex)
      setSpeed(followerIndex, (byte)0, (byte)0);
	              	
	  // While a script plays, a held attack is dropped.
	  if(ScriptHandler.inPlay)
        queuedAttack = false;
      advanceFrame(i);
      switch(Display.mode)
      {
      default:
             break;

      case 0:
      // Ships do no on-foot logic in mode 0.
      if(getKind(i) == MonsterManager.KIND_SHIP)
      return;
      followLeader(i);
      // queuedAttack stays true while the attack key is held (set by doAction 5, cleared by -5),
      // so the attack pose is applied again each frame.
      if(i == heroIndex && queuedAttack)
       setAttackAction();
      if(i == heroIndex)
      {
        game.refreshView();
        tickCooldowns();
        // Reports the leader's tile column and row; a non-negative result is a finished task whose
        // finish script runs after both heroes are put into their idle poses.
        int task = TaskStore.notifyPosition(Display.mapId, 0, TileMap.pixelToCol(getX(heroIndex)), TileMap.pixelToRow(getY(heroIndex)));
        if(task >= 0 && game.script != null)
        {
          setStance(followerIndex, followerStance);
          setStance(heroIndex, stance);
          game.script.runScript(TaskStore.getFinishScriptName(task));
        }
        // MP regenerates by 1 every 15 frames, up to maxMp.
        if(Display.frameCount % 15 == 0 && mp[heroIndex] < maxMp[heroIndex])
            mp[heroIndex]++;
        updateBattleState();
      }
      break;

      case 1:
      // In mode 1 only ship units update, and the area name check runs for them.
      if(getKind(i) != MonsterManager.KIND_SHIP)
      return;
      showCountryName();
      break;
	    }
  }
  
  /**
   * The leader writes its position into a ring buffer of pathHistory.length (6) entries, but only
   * on frames where it moves; the cursor wraps from 5 back to 0. The follower reads the entry at
   * the same cursor, which is the oldest one and the next to be overwritten, so it trails the
   * leader by about six moving steps.
   */
  private void followLeader(int i)
  {
     if(i == heroIndex)
     {
       if(getSpeedX(heroIndex) != 0 || getSpeedY(heroIndex) != 0)
       {
           pathHistory[historyCursor][0] = getX(heroIndex);
           pathHistory[historyCursor][1] = getY(heroIndex);
           historyCursor++;
           historyCursor = historyCursor <= pathHistory.length - 1 ? historyCursor : 0;
       }
     } else
     if(i == followerIndex)
     {
       // An entry of (0, 0) counts as empty, as in the freshly zeroed trail, so a follower facing
       // an unwritten entry stays put.
       if((pathHistory[historyCursor][0] != 0 || pathHistory[historyCursor][1] != 0) && (getX(followerIndex) != pathHistory[historyCursor][0] || getY(followerIndex) != pathHistory[historyCursor][1]) && (getX(followerIndex) != pathHistory[historyCursor][0] || getY(followerIndex) != pathHistory[historyCursor][1]))
       {
         // Horizontal movement is checked first and vertical second, so when both differ the up or
         // down animation and stance win. The stances match doAction: left 2 flipped, right 3, up
         // 0, down 1.
         if(getX(followerIndex) > pathHistory[historyCursor][0])
         {
           if(getAction(followerIndex) != 4 || !isFlipped(followerIndex))
           {
              setFlip(followerIndex, true);
              setAction(followerIndex, 4, 0);
           }
           followerStance = 2;
         } else if(getX(followerIndex) < pathHistory[historyCursor][0])
         {
           if(getAction(followerIndex) != 4 || isFlipped(followerIndex))
           {
              setFlip(followerIndex, false);
              setAction(followerIndex, 4, 0);
           }
           followerStance = 3;
         }
         if(getY(followerIndex) > pathHistory[historyCursor][1])
         {
           if(getAction(followerIndex) != 5)
           {
              setFlip(followerIndex, false);
              setAction(followerIndex, 5, 0);
           }
           followerStance = 0;
         } else if(getY(followerIndex) < pathHistory[historyCursor][1])
         {
           if(getAction(followerIndex) != 3)
           {
              setFlip(followerIndex, false);
              setAction(followerIndex, 3, 0);
           }
           followerStance = 1;
         }
         setPosition(followerIndex, pathHistory[historyCursor][0], pathHistory[historyCursor][1]);
       } else
       {
           // Once caught up, the follower takes its idle pose unless an area cast has set
           // pendingStage above 100 or the unit is busy.
           if(pendingStage > 100 || isBusy(followerIndex))
             return;
           setStance(followerIndex, followerStance);
       }
     }
  }
  
  /**
   * Also refills the fire timer by 1 every 2 frames, up to fireInterval. The area name is
   * set only while areaShown is false.
   */
  public void showCountryName()
  {
    // fireTimer rises by 1 every 2 frames, so refilling from 0 to the initial interval of 25 takes
    // 50 frames.
    if(Display.frameCount % 2 == 0 && fireTimer != fireInterval)
      fireTimer++;
    if(!game.areaShown)
    {
      // Tile attributes 6 to 15 each select one fixed area name; any other value leaves areaShown
      // false, so the check runs again next frame.
      switch(TileMap.getAttribute(getX(0), getY(0)))
      {
      case 6:
        game.areaName = "\u5DE8\u4EBA\u56FD";
        game.areaShown = true;
        break;

      case 7:
        game.areaName = "\u5C0F\u4EBA\u56FD";
        game.areaShown = true;
        break;

      case 8:
        game.areaName = "\u7ED3\u80F8\u56FD";
        game.areaShown = true;
        break;

      case 9:
        game.areaName = "\u84EC\u83B1\u4ED9\u5C9B";
        game.areaShown = true;
        break;

      case 10:
        game.areaName = "\u5973\u513F\u56FD";
        game.areaShown = true;
        break;

      case 11:
        game.areaName = "\u5927\u5510";
        game.areaShown = true;
        break;

      case 12:
        game.areaName = "\u541B\u5B50\u56FD";
        game.areaShown = true;
        break;

      case 13:
          game.areaName = "\u66FC\u9640\u7F57\u5C9B";
          game.areaShown = true;
        break;

      case 14:
          game.areaName = "\u538C\u706B\u56FD";
          game.areaShown = true;
        break;

      case 15:
          game.areaName = "\u8F69\u8F95\u56FD";
          game.areaShown = true;
        break;
      }
	}
  }

	/**
	 * Scrolls sideways by scrollSideSpeed, clamped to the map. Vertically it moves down until past the
	 * map height, then back up. Reaching the top ends the run and adds the pending drop.
	 */
	public void updateScroll()
	{
		// Sideways movement is clamped to 0..map pixel width.
		scrollX += scrollSideSpeed;
		if(scrollX < 0)
		    scrollX = 0;
		else if(scrollX > TileMap.getPixelWidth())
		      scrollX = TileMap.getPixelWidth();
		switch(scrollDirection)
		{
		default:
			break;
			
		case 0:
		    // Moving down adds scrollStep * scrollSpeed each call, for example 1 * 3 = 3 pixels,
		    // and turns around once past the map height.
		    scrollY += scrollStep * scrollSpeed;
		    if(scrollY > TileMap.getPixelHeight())
		            scrollDirection = 1;
		        break;

		case 1:
		  scrollY -= scrollStep * scrollSpeed;
		  // Going above the top sends the game to state 6 in mode 1; running out of patience below
		  // sends it to state 7 instead.
		  if(scrollY < 0)
		  {
		    Display.changeState((byte)3, 6);
		    Display.mode = 1;
		    if(dropPending)
		      addItemToBag(dropItemId, 1);
		  }
		  break;
		}

		if(patience <= 0)
		{
		    Display.changeState((byte)3, 7);
		    Display.mode = 1;
		}
		// cooldown counts down here; takeDamage mode 2 ignores hits while it is non-zero.
		if(cooldown > 0)
	          cooldown--;
	}

  /**
   * Returns false and shows a message when the bag cannot take the items. Otherwise it shows the
   * item's name, adds the items and tells TaskStore.
   */
  public boolean addItemToBag(int itemId, int count)
  {
    if(PelteRexStore.records.wouldOverflow(itemId, count))
    {
      game.showMessage("\u80CC\u5305\u5DF2\u6EE1");
      return false;
    }
    game.showMessage((new StringBuffer()).append("\u5F97\u5230\u7269\u54C1:").append(GameData.getName(itemId)).toString());
    PelteRexStore.addItem(itemId, count);
    // For group id 0, sub value 0 of the newest bag record is rolled: 70% of the time 0..2,
    // otherwise 2..4. When the item is equipped, this value becomes column 1 of its equipment row.
    if(GameData.getGroupId(itemId) == 0)
    {
     int record = PelteRexStore.getMaxIndex();
     if(GameEngine.abs(Display.random.nextInt() % 100) < 70)
           PelteRexStore.setSubValue(record, 0, GameEngine.abs(Display.random.nextInt() % 3));
      else
           PelteRexStore.setSubValue(record,0, GameEngine.abs(Display.random.nextInt() % 3) + 2);
      }
      TaskStore.notifyItem(itemId);
      return true;
    }

  /**
   * The leader's attack plus bonusAttack, which updateBattleState keeps only during a cast
   * animation.
   */
  public int totalAttack()
  {
    return attack[heroIndex] + bonusAttack;
  }

  /**
   * Adds experience and raises the level when expToNext is reached. Extra experience is passed
   * back in without a message, so one large gain can climb several levels.
   */
  public void gainExp(int amount, boolean announce)
  {
    System.out.println((new StringBuffer()).append("+EXP:").append(amount).toString());
    exp += amount;
    if(announce)
        game.showMessage((new StringBuffer()).append("\u5F97\u5230\u7ECF\u9A8C:").append(amount).toString());

    if(exp >= expToNext)
    {
      // Removing the old level's growth and adding the new one changes each stat by the difference
      // while leaving equipment bonuses in place: hero 0's maxHp goes 150 - 150 + 165 = 165 from
      // level 1 to 2. HP and MP are also refilled.
      maxHp[0] -= hpGrowth((byte)0);
      maxMp[0] -= mpGrowth((byte)0);
      attack[0] -= attackGrowth((byte)0);
      defense[0] -= defenseGrowth((byte)0);
      maxHp[1] -= hpGrowth((byte)1);
      maxMp[1] -= mpGrowth((byte)1);
      attack[1] -= attackGrowth((byte)1);
      defense[1] -= defenseGrowth((byte)1);
      level++;
      maxHp[0] += hpGrowth((byte)0);
      hp[0] = maxHp[0];
      maxMp[0] += mpGrowth((byte)0);
      mp[0] = maxMp[0];
      attack[0] += attackGrowth((byte)0);
      defense[0] += defenseGrowth((byte)0);
      maxHp[1] += hpGrowth((byte)1);
      hp[1] = maxHp[1];
      maxMp[1] += mpGrowth((byte)1);
      mp[1] = maxMp[1];
      attack[1] += attackGrowth((byte)1);
      defense[1] += defenseGrowth((byte)1);
      // Example: at level 1 with exp 0, gaining 100 meets 15 and carries 85; level 2 needs 65, so
      // 20 carries on; level 3 needs 175, so the hero ends at level 3 with exp 20.
      int carry = exp - expToNext;
      exp = 0;
      expToNext = expForLevel(level);
      game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.KIND_LEVEL_UP_EFFECT, false, (byte)0, (byte)0, (byte)0);
      if(carry > 0)
        gainExp(carry, false);
      }
  }

  /**
   * Hits are ignored during scripts. In mode 0 the hit lowers the leader's HP, in mode 1 the
   * ship's stamina, and in mode 2 patience.
   */
  public void takeDamage(int damage)
  {
    if(ScriptHandler.inPlay)
          return;
    switch(Display.mode)
    {
    case 0:
      // GameEngine.rollDamage turns the raw hit into damage using the leader's defense and
      // agility; 5 out of 100 rolls then double it, and that doubled value is passed to
      // addDamageText negated.
      damage = GameEngine.rollDamage(damage, defense[heroIndex], agility[heroIndex]);
      if(GameEngine.abs(Display.random.nextInt() % 100) < 5)
      {
        damage *= 2;
        game.monsterLayer.addDamageText(-damage, getX(heroIndex), getY(heroIndex));
      }
      else
      {
              game.monsterLayer.addDamageText(damage, getX(heroIndex), getY(heroIndex));
      }
      hp[heroIndex] -= damage;
      // HP is clamped at 0 and the game is marked over.
      if(hp[heroIndex] <= 0)
      {
              hp[heroIndex] = 0;
              game.gameOver = true;
      }
      game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_BLOOD, false, (byte)0, (byte)0, (byte)0);
      break;

    case 1:
      stamina -= damage;
      if(stamina <= 0)
              game.gameOver = true;
      game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_BLOOD, false, (byte)0, (byte)0, (byte)0);
      break;
    case 2:
      // A hit lands only while cooldown is 0 and then starts a 20-call immunity window that
      // updateScroll counts down.
      if(cooldown == 0)
      {
              patience -= damage;
              cooldown = 20;
      }
      break;
    }
  }

	/**
	 * Each direction accepts the digit key's character code ('2' = 50, '8' = 56, '4' = 52, '6' =
	 * 54, '5' = 53) and a second value equal to the MIDP Canvas UP, DOWN, LEFT, RIGHT and FIRE
	 * constants. '0' swaps heroes, and '1', '3', '7', '9', '*' and '#' trigger hotkeys 0 to 5.
	 */
	public void onKeyDown(int key)
	{	
		if(key == 50 || key == 1)
			doAction((byte)1);
		else if(key == 56 || key == 6)
			doAction((byte)2);
		else if(key == 52 || key == 2)
			doAction((byte)3);
		else if(key == 54 || key == 5)
			doAction((byte)4);
		else if(key == 53 || key == 8)
			doAction((byte)5);
		else if(key == 48)
			doAction((byte)6);
		else if(key == 49)
			useHotkey(0);
		else if(key == 51)
			useHotkey(1);
		else if(key == 55)
			useHotkey(2);
		else if(key == 57)
			useHotkey(3);
		else if(key == 42)
			useHotkey(4);
		else if(key == 35)
			useHotkey(5);
	}
	
	/**
	 * Releases send the negative action code; hotkeys do nothing on release.
	 */
	public void onKeyUp(int key)
	{
		if(key == 50 || key == 1)
			doAction((byte)-1);
		else if(key == 56 || key == 6)
			doAction((byte)-2);
		else if(key == 52 || key == 2)
			doAction((byte)-3);
		else if(key == 54 || key == 5)
			doAction((byte)-4);
		else if(key == 53 || key == 8)
			doAction((byte)-5);
		else if(key == 48)
			doAction((byte)-6);
	}
	
	/**
	 * Positive codes are presses and negative codes are releases. Direction presses set stance and
	 * flip: left and right share action 4, with left flipped.
	 */
	public void doAction(byte action)
	{
		switch(action)
		{
		default:
			return;
			
		case 1:
			if(isBusy(heroIndex))
				return;
			stance = 0;
			setFlip(heroIndex, false);
			setAction(heroIndex, 5, 0);
			break;

		case 2:
			if(isBusy(heroIndex))
				return;
			stance = 1;
			setFlip(heroIndex, false);
			setAction(heroIndex, 3, 0);
			break;

		case 3:
			if(isBusy(heroIndex))
				return;
			stance = 2;
			setFlip(heroIndex, true);
			setAction(heroIndex, 4, 0);
			break;

		case 4:
			if(isBusy(heroIndex))
				return;
			stance = 3;
			setFlip(heroIndex, false);
			setAction(heroIndex, 4, 0);
			break;

		case 5:
			if(isBusy(heroIndex))
				return;
			setAttackAction();
			// Queuing keeps the attack pose going from moveEntity until the key is released.
			queuedAttack = true;
			break;

		case 6:
			if(isBusy(heroIndex))
				return;
			// Swaps the two roles, rebuilds the trail from the new follower toward the new leader
			// and starts reading it from entry 0, so the follower does not jump to old positions.
			heroIndex = heroIndex == 0 ? (byte)1 : (byte)0;
		    followerIndex = followerIndex == 0 ? (byte) 1 : (byte) 0;
		    buildPath();
			historyCursor = 0;
			setStance(followerIndex, followerStance);
			setStance(heroIndex, stance);
			if(heroIndex == 0)
				setAction(0, 22, 0);
			else
				setAction(1, 20, 0);
			game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.KIND_SWAP_EFFECT, false, (byte)0, (byte)0, (byte)0);
	    break;
	              	
		case 7:
		    // skillArg picks the skill; doSkill then lets the leader's kind decide which skill row
		    // is used.
		    doSkill(skillArg);
		    break;
			
		case -1:
			if(isBusy(heroIndex))
				return;
			// A release resets to the idle pose only if the hero still faces that way, so
			// releasing a key after turning elsewhere changes nothing.
			if(stance == 0)
				setAction(heroIndex, 2, 0);
			break;

		case -2:
			if(isBusy(heroIndex))
				return;
			if(stance == 1)
				setAction(heroIndex, 0, 0);
			break;

		case -3:
			if(isBusy(heroIndex))
				return;
			if(stance == 2)
				setAction(heroIndex, 1, 0);
			break;

		case -4:
			if(isBusy(heroIndex))
				return;
			if(stance == 3)
				setAction(heroIndex, 1, 0);
			break;

		case -5:
			queuedAttack = false;
			break;

		case -6:
		case 8:
			break;
		}
		// Only codes that reach this point are recorded: busy refusals and unknown codes return
		// early. Presses also get a timestamp.
		if(action > 0)
		{
			commandTime = System.currentTimeMillis();
			pendingCommand = action;
			return;
		} else
		{
			idleCommand = action;
			return;
	    	
		}
	}
	
	public void buildPath()
	{
		// 以跟随者当前位置为起点，按与英雄的相对方向铺设路径节点，每个节点间隔4
	    for(int k= 0; k < pathHistory.length; k++)
	    {
	    	// The vertical check runs after the horizontal one and overwrites it, so when both
	    	// axes differ the trail is vertical. If the follower stands on the hero's exact
	    	// position, the entries are left unchanged. Example: follower at (100, 50) and hero at
	    	// (120, 50) give (100, 50), (104, 50) up to (120, 50) for k = 0..5.
	    	if(getX(followerIndex) > getX(heroIndex))
				{
					pathHistory[k][0] = getX(followerIndex) - k * 4;
					pathHistory[k][1] = getY(followerIndex);
				} 	else 
				if(getX(followerIndex) < getX(heroIndex))
				{
					pathHistory[k][0] = getX(followerIndex) + k * 4;
					pathHistory[k][1] = getY(followerIndex);
				}
		      if(getY(followerIndex) > getY(heroIndex))
		      {
			        pathHistory[k][0] = getX(followerIndex);
			        pathHistory[k][1] = getY(followerIndex) - k * 4;
		      } else 
		    	  if(getY(followerIndex) < getY(heroIndex))
		      {
		        pathHistory[k][0] = getX(followerIndex);
		        pathHistory[k][1] = getY(followerIndex) + k * 4;
		      }
	      }
	    
	}

	/**
	 * Idle pose for a stance: 0 gives action 2, 1 gives action 0, and 2 or 3 give action 1, the
	 * same poses the release handlers use. The action is set only when it differs, so the running
	 * animation is not restarted. Other stance values do nothing.
	 */
	public void setStance(int i, int facing)
	{
		if(isRemoved(i))
			return;
		switch(facing)
		{
		case 0:
			if(getAction(i) != 2)
				setAction(i, 2, 0);
			break;

		case 1:
			if(getAction(i) != 0)
				setAction(i, 0, 0);
			break;

		case 2:
		case 3:
			if(getAction(i) != 1)
				setAction(i, 1, 0);
			break;
		}
	}
	
	/**
	 * Both hero kinds use the same attack actions: 8 for stance 0, 6 for stance 1 and 7 for the
	 * sideways stances. The action is switched only when different, so calling this every frame
	 * while the attack is queued does not restart the animation. Other kinds do nothing.
	 */
	private void setAttackAction()
	{
	    if(getKind(heroIndex) == 201)
	    {
	      if(stance == 0 && getAction(heroIndex) != 8)
	              setAction(heroIndex, 8, 0);
	      else if(stance == 1 && getAction(heroIndex) != 6)
	              setAction(heroIndex, 6, 0);
	      else if(stance == 2 && getAction(heroIndex) != 7 || stance == 3 && getAction(heroIndex) != 7)
	            setAction(heroIndex, 7, 0);
	    } else if(getKind(heroIndex) == 202)
	    {
	      if(stance == 0 && getAction(heroIndex) != 8)
	          setAction(heroIndex, 8, 0);
	      else if(stance == 1 && getAction(heroIndex) != 6)
	          setAction(heroIndex, 6, 0);
	      else if(stance == 2 && getAction(heroIndex) != 7 || stance == 3 && getAction(heroIndex) != 7)
	          setAction(heroIndex, 7, 0);
	    }
	}
	
	/**
	 * Ids 0 to 4 and 10 to 14 share methods, and each method picks the skill row from the leader's
	 * kind (201 uses 0 to 4, 202 uses 10 to 14), so doSkill(10) with kind 201 leading casts skill
	 * 0. Ids 5 to 9 are the area casts; other values do nothing.
	 */
	private void doSkill(byte skill)
	{
	    queuedAttack = false;
	    switch(skill)
	    {
	    case 0:
	    case 10:
	          castSlash();
	          break;

	    case 1:
	    case 11:
	          castThrust();
	          break;

	    case 2:
	    case 12:
	          castSummon();
	          break;

	    case 3:
	    case 13:
	          castBeam();
	          break;

	    case 4:
	    case 14:
	          castHealSelf();
	          break;

	    case 5:
	          castAreaStrike();
	          break;

	    case 6:
	          castAreaSlam();
	          break;

	    case 7:
	          castAreaBlast();
	          break;

	    case 8:
	          castAreaPierce();
	          break;

	    case 9:
	          castAreaDrain();
	          break;
	    }
	}
	
	/**
	 * canCast has already charged MP and cooldown when it returns true. Each monster that is
	 * present, in view and of kind above 100 gets a hit effect. Both branches play the cast poses
	 * on units 0 and 1; a hit also sets pendingStage to 105, which keeps the follower out of its
	 * idle pose. pendingAnim then takes the leader's current action so updateBattleState can see
	 * when the animation ends.
	 */
	public void castAreaStrike()
	{
		    if(!canCast(5))
		        return;
		    pendingAnim = 14;
		    int hits = 0;
		    for(int k = 0; k < game.monsterLayer.getCount(); k++)
		    {
		        if(game.monsterLayer.isRemoved(k) || !game.monsterLayer.isInView(k) || game.monsterLayer.getKind(k) <= 100)
		            continue;
		        game.effectLayer.spawnEffect(game.monsterLayer.getX(k), game.monsterLayer.getY(k), MonsterManager.OBJ_AREA_HIT, false, (byte)0, (byte)0, (byte)0);
		        hits++;
		    }

		    if(hits == 0)
		    {
		        setAction(0, 22, 0);
		        game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
		        setAction(1, 20, 0);
		        game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
		        pendingAnim = getAction(heroIndex);
		    } else
		    {
		      pendingStage = 105;
		      setAction(0, 22, 0);
		      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
		      setAction(1, 20, 0);
		      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
		      pendingAnim = getAction(heroIndex);
		    }
    }
	
	/**
	 * Same pattern as castAreaStrike with skill 6, effect variant 1 and pendingStage 106.
	 */
	public void castAreaSlam()
	{
	    if(!canCast(6))
	        return;
	    int hits = 0;
	    for(int k = 0; k < game.monsterLayer.getCount(); k++)
	    {
	        if(game.monsterLayer.isRemoved(k) || !game.monsterLayer.isInView(k) || game.monsterLayer.getKind(k) <= 100)
	            continue;
	        game.effectLayer.spawnEffect(game.monsterLayer.getX(k), game.monsterLayer.getY(k), MonsterManager.OBJ_AREA_HIT, false, (byte)0, (byte)0, (byte)1);
	        hits++;
	    }

	    if(hits == 0)
	    {
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    } else
	    {
	      pendingStage = 106;
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    }
	}
	
	/**
	 * Same pattern with skill 7, effect variant 2 and pendingStage 107.
	 */
	public void castAreaBlast()
	{
	    if(!canCast(7))
	        return;
	    int hits = 0;
	    for(int k = 0; k < game.monsterLayer.getCount(); k++)
	    {
	        if(game.monsterLayer.isRemoved(k) || !game.monsterLayer.isInView(k) || game.monsterLayer.getKind(k) <= 100)
	            continue;
	        game.effectLayer.spawnEffect(game.monsterLayer.getX(k), game.monsterLayer.getY(k), MonsterManager.OBJ_AREA_HIT, false, (byte)0, (byte)0, (byte)2);
	        hits++;
	    }

	    if(hits == 0)
	    {
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    } else
	    {
	      pendingStage = 107;
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    }
	}
	
	/**
	 * Same pattern with skill 8, effect variant 3 and pendingStage 108.
	 */
	public void castAreaPierce()
	{
	    if(!canCast(8))
	        return;
	    int hits = 0;
	    for(int k = 0; k < game.monsterLayer.getCount(); k++)
	    {
	        if(game.monsterLayer.isRemoved(k) || !game.monsterLayer.isInView(k) || game.monsterLayer.getKind(k) <= 100)
	            continue;
	        game.effectLayer.spawnEffect(game.monsterLayer.getX(k), game.monsterLayer.getY(k), MonsterManager.OBJ_AREA_HIT, false, (byte)0, (byte)0, (byte)3);
	        hits++;
	    }

	    if(hits == 0)
	    {
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    } else
	    {
	      pendingStage = 108;
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    }
	}
	
	/**
	 * Same pattern with skill 9, effect variant 4 and pendingStage 109.
	 */
	public void castAreaDrain()
	{
	    if(!canCast(9))
	        return;
	    int hits = 0;
	    for(int k = 0; k < game.monsterLayer.getCount(); k++)
	    {
	        if(game.monsterLayer.isRemoved(k) || !game.monsterLayer.isInView(k) || game.monsterLayer.getKind(k) <= 100)
	            continue;
	        game.effectLayer.spawnEffect(game.monsterLayer.getX(k), game.monsterLayer.getY(k), MonsterManager.OBJ_AREA_HIT, false, (byte)0, (byte)0, (byte)4);
	        hits++;
	    }

	    if(hits == 0)
	    {
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    } else
	    {
	      pendingStage = 109;
	      setAction(0, 22, 0);
	      game.effectLayer.spawnEffect(getX(0), getY(0), MonsterManager.OBJ_CAST_FLASH, isFlipped(0), (byte)0, (byte)0, (byte)0);
	      setAction(1, 20, 0);
	      game.effectLayer.spawnEffect(getX(1), getY(1), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(1), (byte)0, (byte)0, (byte)0);
	      pendingAnim = getAction(heroIndex);
	    }
	}
	
	/**
	 * Runs once every 15 frames, so a cooldown of 4 lasts about 60 frames. Values already at 0
	 * stay at 0.
	 */
	public void tickCooldowns()
	{
	    if(Display.frameCount % 15 != 0)
	        return;
	    for(int j = 0; j < skillTable.length; j++)
	        if(skillTable[j][12] != 0)
	            skillTable[j][12]--;

	}
	
	/**
	 * Refuses while the skill is cooling down, while MP is short, or while a cast animation is
	 * still pending. On success it already charges MP and starts the cooldown, so a caller must go
	 * ahead with the cast once this returns true.
	 */
	public boolean canCast(int skill)
	{
	    if(skillTable[skill][12] != 0)
	        return false;
	    if(mp[heroIndex] < skillMpCost(skill))
	        return false;
	    if(pendingAnim != -1)
	        return false;
	    mp[heroIndex] -= skillMpCost(skill);
	    skillTable[skill][12] = (byte)skillCooldown(skill);
	    return true;
	}
	
	/**
	 * Called each frame for the leader from moveEntity in mode 0.
	 */
	public void updateBattleState()
	{
	    // Hit state 1 sets bonusAttack to the damage of the skill behind the hit and state 2
	    // clears it.
	    if(getHitState(heroIndex) == 1)
	        bonusAttack = skillDamage(getHitSkill(heroIndex));
	    else
	    if(getHitState(heroIndex) == 2)
	        bonusAttack = 0;
	    if(castWait != 0)
	        castWait--;
	    // This runs after the hit check, so a bonus survives only while the leader still plays the
	    // pending cast animation. Once the action changes, pendingAnim goes back to -1 and canCast
	    // allows a new cast.
	    if(getAction(heroIndex) != pendingAnim)
	    {
	        pendingAnim = -1;
	        bonusAttack = 0;
	    }
	    if(game.gameOver)
	        castWait = 0;
	}
	
	/**
	 * Kind 201 uses skill 0 and only animates. Kind 202 uses skill 10 and also fires a slash shot
	 * that carries damage = skillDamage(10) + attack: 30 + 6 = 36, for example. The shot starts 15
	 * pixels above the hero except when facing down, and its id is kept in effectIdA.
	 */
	private void castSlash()
	{
		    if(getKind(heroIndex) == 201)
		    {
		        if(!canCast(0))
		            return;
		        if(stance == 0)
		        {
		            setAction(heroIndex, 14, 0);
		            pendingAnim = 14;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        } else
		        if(stance == 1)
		        {
		            setAction(heroIndex, 12, 0);
		            pendingAnim = 12;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        } else
		        if(stance == 2 || stance == 3)
		        {
		            setAction(heroIndex, 13, 0);
		            pendingAnim = 13;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        }
		    } else
		    if(getKind(heroIndex) == 202)
		    {
		        if(!canCast(10))
		            return;
		        int damage = skillDamage(10) + attack[heroIndex];
		        if(stance == 0)
		        {
		            setAction(heroIndex, 14, 0);
		            pendingAnim = 14;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		            effectIdA = game.effectLayer.spawnEffectWithData(getX(heroIndex), getY(heroIndex) - 15, MonsterManager.OBJ_SLASH_SHOT, false, stance, (byte)0, (byte)0, damage);
		        } else
		        if(stance == 1)
		        {
		            setAction(heroIndex, 12, 0);
		            pendingAnim = 12;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		            effectIdA = game.effectLayer.spawnEffectWithData(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_SLASH_SHOT, false, stance, (byte)0, (byte)0, damage);
		        } else
		        if(stance == 2 || stance == 3)
		        {
		            setAction(heroIndex, 13, 0);
		            pendingAnim = 13;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		            effectIdA = game.effectLayer.spawnEffectWithData(getX(heroIndex), getY(heroIndex) - 15, MonsterManager.OBJ_SLASH_SHOT, false, stance, (byte)0, (byte)0, damage);
		        }
		    }
	}
	
	/**
	 * Kind 201 uses skill 1 and kind 202 uses skill 11, with actions 17, 15 and 16 by stance. Kind
	 * 202's thrust shot gets variant 2, 1 or 0 by stance and takes the hero's flip only when
	 * sideways; its id goes into effectIdB.
	 */
	private void castThrust()
	{
		    if(getKind(heroIndex) == 201)
		    {
		        if(!canCast(1))
		            return;
		        if(stance == 0)
		        {
		            setAction(heroIndex, 17, 0);
		            pendingAnim = 17;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        } else
		        if(stance == 1)
		        {
		            setAction(heroIndex, 15, 0);
		            pendingAnim = 15;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        } else
		        if(stance == 2 || stance == 3)
		        {
		            setAction(heroIndex, 16, 0);
		            pendingAnim = 16;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        }
		    } else
		    if(getKind(heroIndex) == 202)
		    {
		        if(!canCast(11))
		            return;
		        int damage = skillDamage(11) + attack[heroIndex];
		        if(stance == 0)
		        {
		            setAction(heroIndex, 17, 0);
		            pendingAnim = 17;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		            effectIdB = game.effectLayer.spawnEffectWithData(getX(heroIndex), getY(heroIndex) - 15, MonsterManager.OBJ_THRUST_SHOT, false, stance, (byte)0, (byte)2, damage);
		        } else
		        if(stance == 1)
		        {
		            setAction(heroIndex, 15, 0);
		            pendingAnim = 15;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		            effectIdB = game.effectLayer.spawnEffectWithData(getX(heroIndex), getY(heroIndex) - 15, MonsterManager.OBJ_THRUST_SHOT, false, stance, (byte)0, (byte)1, damage);
		        } else
		        if(stance == 2 || stance == 3)
		        {
		            setAction(heroIndex, 16, 0);
		            pendingAnim = 16;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		            effectIdB = game.effectLayer.spawnEffectWithData(getX(heroIndex), getY(heroIndex) - 15, MonsterManager.OBJ_THRUST_SHOT, isFlipped(heroIndex), stance, (byte)0, (byte)0, damage);
		        }
		    }
	}
	
	/**
	 * Kind 201 uses skill 2 with actions 20, 18 and 19 by stance. Kind 202 uses skill 12, always
	 * plays action 18 and scatters ten bombs.
	 */
	private void castSummon()
	{
		    if(getKind(heroIndex) == 201)
		    {
		        if(!canCast(2))
		            return;
		        if(stance == 0)
		        {
		            setAction(heroIndex, 20, 0);
		            pendingAnim = 20;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        } else
		        if(stance == 1)
		        {
		            setAction(heroIndex, 18, 0);
		            pendingAnim = 18;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        } else
		        if(stance == 2 || stance == 3)
		        {
		            setAction(heroIndex, 19, 0);
		            pendingAnim = 19;
		            game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        }
		    } else
		    if(getKind(heroIndex) == 202)
		    {
		        if(!canCast(12))
		            return;
		        setAction(heroIndex, 18, 0);
		        pendingAnim = 18;
		        game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        int x = 0;
		        int y = 0;
		        for(int i = 0; i < 10; i++)
		        {
		            // nextInt() % 100 lies in -99..99, so each bomb lands within 99 pixels of the
		            // hero on each axis. Its drawn y is shifted by Display.viewOffsetY, while the
		            // tile bytes use the unshifted position: x = 260 gives column 16.
		            x = getX(heroIndex) + Display.random.nextInt() % 100;
		            y = getY(heroIndex) + Display.random.nextInt() % 100;
		            // 按 16 像素换算成格子坐标
		            game.effectLayer.spawnEffect(x, y - Display.viewOffsetY, MonsterManager.OBJ_BOMB, isFlipped(heroIndex), (byte)(x / 16), (byte)(y / 16), (byte)0);
		        }

		    }
	}
	
	/**
	 * Kind 201 uses skill 4 to restore HP and kind 202 uses skill 14 to restore MP, both by
	 * skillDamage and clamped to the maximum. For MP the cost is paid first: MP 50, cost 10 and
	 * amount 30 give 40 + 30 = 70, clamped to 60 when maxMp is 60.
	 */
	private void castHealSelf()
	{
		    if(getKind(heroIndex) == 201)
		    {
		        if(!canCast(4))
		            return;
		        hp[heroIndex] += skillDamage(4);
		        if(hp[heroIndex] > maxHp[heroIndex])
		            hp[heroIndex] = maxHp[heroIndex];
		        setAction(heroIndex, 22, 0);
		        pendingAnim = 22;
		        game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		    } else
		    if(getKind(heroIndex) == 202)
		    {
		        if(!canCast(14))
		            return;
		        mp[heroIndex] += skillDamage(14);
		        if(mp[heroIndex] > maxMp[heroIndex])
		            mp[heroIndex] = maxMp[heroIndex];
		        setAction(heroIndex, 20, 0);
		        pendingAnim = 20;
		        game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH_B, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		    }
	}
    
	/**
	 * Kind 201 uses skill 3: it sets castWait to 150 frames, which updateBattleState counts down,
	 * and spawns a kind-201 effect carrying skillDamage(3) + attack without changing the hero's
	 * action. Kind 202 uses skill 13: it plays action 19 and spawns one strike at the hero and one
	 * centred horizontally on the view, 60 pixels above its top.
	 */
	private void castBeam()
	{
		    if(getKind(heroIndex) == 201)
		    {
		        if(!canCast(3))
		            return;
		        castWait = 150;
		        int damage = skillDamage(3) + attack[heroIndex];
		        game.effectLayer.spawnEffectWithData(getX(heroIndex), getY(heroIndex), (short)201, false, (byte)0, (byte)0, (byte)21, damage);
		        game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_CAST_FLASH, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		    } else
		    if(getKind(heroIndex) == 202)
		    {
		        if(!canCast(13))
		            return;
		        setAction(heroIndex, 19, 0);
		        pendingAnim = 19;
		        game.effectLayer.spawnEffect(getX(heroIndex), getY(heroIndex), MonsterManager.OBJ_SKY_STRIKE, isFlipped(heroIndex), (byte)0, (byte)0, (byte)0);
		        game.effectLayer.spawnEffect(TileMap.getViewX() + Display.screenWidth / 2, TileMap.getViewY() - 60, MonsterManager.OBJ_SKY_STRIKE, isFlipped(heroIndex), (byte)19, (byte)0, (byte)1);
		    }
	}
	
	/**
	 * Ship controls. They always act on unit 0 and have no busy check, and their idle and move
	 * action numbers differ from the on-foot ones in doAction.
	 */
	public void doMoveAction(byte action)
	{
		switch(action)
		{
		default:
			return;
		case -5:
			break;

		case -4:
			if(stance == 3)
				setAction(0, 2, 0);
			break;

		case -3:
			if(stance == 2)
				setAction(0, 2, 0);
			break;

		case -2:
			if(stance == 1)
				setAction(0, 1, 0);
			break;

		case -1:
			if(stance == 0)
				setAction(0, 0, 0);
			break;

		case 1:
			stance = 0;
			setAction(0, 3, 0);
			break;

		case 2:
			stance = 1;
			setAction(0, 4, 0);
			break;

		case 3:
			stance = 2;
			setFlip(0, true);
			setAction(0, 5, 0);
			break;

		case 4:
			stance = 3;
			setFlip(0, false);
			setAction(0, 5, 0);
			break;

		case 5:
			// Fires only once fireTimer reaches fireInterval; with the initial 25 and a refill of
			// 1 per 2 frames, that is one volley every 50 frames. Stances 0 and 1 spawn two
			// entities 10 pixels to each side; stances 2 and 3 spawn two 15 pixels above and two
			// 10 pixels below.
			if(fireTimer >= fireInterval)
			{
				fireTimer = 0;
				switch(stance)
				{
				default:
					break;
					
				case 0:
				case 1:
					game.effectLayer.spawnEntity(getX(0) - 10, getY(0), MonsterManager.KIND_SHIP, (byte)13, (byte)0, false, "", (byte)0, (byte)0, (byte)13);
					game.effectLayer.spawnEntity(getX(0) - 10, getY(0), MonsterManager.KIND_SHIP, (byte)12, (byte)0, false, "", (byte)-4, (byte)0, (byte)12);
					game.effectLayer.spawnEntity(getX(0) + 10, getY(0), MonsterManager.KIND_SHIP, (byte)13, (byte)0, false, "", (byte)0, (byte)0, (byte)13);
					game.effectLayer.spawnEntity(getX(0) + 10, getY(0), MonsterManager.KIND_SHIP, (byte)12, (byte)0, false, "", (byte)4, (byte)0, (byte)12);
					break;

				case 2:
				case 3:
					game.effectLayer.spawnEntity(getX(0), getY(0) - 15, MonsterManager.KIND_SHIP, (byte)13, (byte)0, false, "", (byte)0, (byte)0, (byte)13);
					game.effectLayer.spawnEntity(getX(0), getY(0) - 15, MonsterManager.KIND_SHIP, (byte)12, (byte)0, false, "", (byte)0, (byte)-4, (byte)12);
					game.effectLayer.spawnEntity(getX(0), getY(0) + 10, MonsterManager.KIND_SHIP, (byte)13, (byte)0, false, "", (byte)0, (byte)0, (byte)13);
					game.effectLayer.spawnEntity(getX(0), getY(0) + 10, MonsterManager.KIND_SHIP, (byte)12, (byte)0, false, "", (byte)0, (byte)4, (byte)12);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Same key codes as onKeyDown but only the five movement and fire keys; there is no swap and
	 * there are no hotkeys at sea.
	 */
	public void onSeaKeyDown(int key)
	{
		if(key == 50 || key == 1)
			doMoveAction((byte)1);
		else if(key == 56 || key == 6)
			doMoveAction((byte)2);
		else if(key == 52 || key == 2)
			doMoveAction((byte)3);
		else if(key == 54 || key == 5)
			doMoveAction((byte)4);
		else if(key == 53 || key == 8)
			doMoveAction((byte)5);
	}

	public void onSeaKeyUp(int key)
	{
		if(key == 50 || key == 1)
			doMoveAction((byte)-1);
		else if(key == 56 || key == 6)
			doMoveAction((byte)-2);
		else if(key == 52 || key == 2)
			doMoveAction((byte)-3);
		else if(key == 54 || key == 5)
			doMoveAction((byte)-4);
		else if(key == 53 || key == 8)
			doMoveAction((byte)-5);
	}
	
	/**
	 * The up key slows the scroll while it moves down (direction 0) and speeds it up while it
	 * moves up; the down key does the opposite. Speed stays within 1..4: at speed 1 moving down,
	 * three presses of down reach 4 and a fourth changes nothing. Left and right set a sideways
	 * speed of -2 or 2 until the key for the current stance is released.
	 */
	public void doScroll(byte action)
	{
		switch(action)
		{
		case -5:
			break;

		case -4:
			if(stance == 3)
				scrollSideSpeed = 0;
			break;

		case -3:
			if(stance == 2)
				scrollSideSpeed = 0;
			break;

		case -2:
		case -1:
			break;

		case 1:
			switch(scrollDirection)
			{
			default:
				break;
				
			case 0:
				if(scrollSpeed > 1)
					scrollSpeed--;
				break;

			case 1:
				if(scrollSpeed < 4)
					scrollSpeed++;
				break;
			}
			break;

		case 2:
			switch(scrollDirection)
			{
			default:
				break;
				
			case 0:
				if(scrollSpeed < 4)
					scrollSpeed++;
				break;

			case 1:
				if(scrollSpeed > 1)
					scrollSpeed--;
				break;
			}
			break;

		case 3:
			stance = 2;
			scrollSideSpeed = -2;
			break;

		case 4:
			stance = 3;
			scrollSideSpeed = 2;
			break;
		}
	}

	/**
	 * Same key codes as onKeyDown, sent to doScroll.
	 */
	public void onScrollKeyDown(int key)
	{
		if(key == 50 || key == 1)
			doScroll((byte)1);
		else if(key == 56 || key == 6)
			doScroll((byte)2);
		else if(key == 52 || key == 2)
			doScroll((byte)3);
		else if(key == 54 || key == 5)
			doScroll((byte)4);
		else if(key == 53 || key == 8)
			doScroll((byte)5);
	}

	public void onScrollKeyUp(int key)
	{
		if(key == 50 || key == 1)
			doScroll((byte)-1);
		else if(key == 56 || key == 6)
			doScroll((byte)-2);
		else if(key == 52 || key == 2)
			doScroll((byte)-3);
		else if(key == 54 || key == 5)
			doScroll((byte)-4);
		else if(key == 53 || key == 8)
			doScroll((byte)-5);
	}
	
	/**
	 * An empty hotkey (-1) does nothing. A value of 100 or more runs skill value - 100, so 103
	 * reaches castBeam. Any other value is a bag slot, resolved to an item id and used by the
	 * leader.
	 */
	private void useHotkey(int key)
	{
	    if(hotkeys[key][heroIndex] == -1);
	    else if(hotkeys[key][heroIndex] >= 100)
	        doSkill((byte)(hotkeys[key][heroIndex] - 100));
	    else
	        useItem(PelteRexStore.getSlotId(hotkeys[key][heroIndex]), heroIndex);
	}
	
	/**
	 * Returns false without using the item when the stat it restores is already full; an item
	 * restoring both is refused only when both are full. Fields 7 and 8 are added to HP and MP,
	 * then clamped: HP 90 of 100 plus 30 becomes 100. An item with both fields 0 passes the checks
	 * and is still used up.
	 */
	public boolean useItem(int itemId, int hero)
	{
	   if(GameData.getField(itemId, 7) != 0 && GameData.getField(itemId, 8) == 0)
	   	{
	     if(hp[hero] >= maxHp[hero])
	         return false;
	   	} else
	   if(GameData.getField(itemId, 7) == 0 && GameData.getField(itemId, 8) != 0)
	   	{
	    	if(mp[hero] >= maxMp[hero])
	            return false;
	     } else
	   if(GameData.getField(itemId, 7) != 0 && GameData.getField(itemId, 8) != 0)
	   	{
	     if(hp[hero] >= maxHp[hero] && mp[hero] >= maxMp[hero])
	            return false;
	   	}
	   hp[hero] += GameData.getField(itemId, 7);
	   mp[hero] += GameData.getField(itemId, 8);
	   System.out.println((new StringBuffer()).append(GameData.getName(itemId)).append(" HP:").append(GameData.getField(itemId, 7)).append(" MP").append(GameData.getField(itemId, 8)).toString());
	   if(hp[hero] > maxHp[hero])
	        hp[hero] = maxHp[hero];
	   if(mp[hero] > maxMp[hero])
	        mp[hero] = maxMp[hero];
	   PelteRexStore.removeItem(itemId, 1);
	   return true;
	}
	
	/**
	 * Equips the bag's current record into the slot named by its field 14. Result 1 means field 13
	 * excludes this hero (2 blocks hero 0, 1 blocks hero 1), 2 means the party level is below
	 * field 12, and 0 means equipped.
	 */
	public int equipSelected(int hero)
	{
	    int itemId = PelteRexStore.records.currentId();
	    int slot = GameData.getField(itemId, 14);
	    if(hero == 0 && GameData.getField(itemId, 13) == 2 || hero == 1 && GameData.getField(itemId, 13) == 1)
	        return 1;
	    if(level < GameData.getField(itemId, 12))
	        return 2;
	    swapItemSlot(slot, true, hero);
	    return 0;
	}
	
	/**
	 * Returns 0 even when the slot was already empty.
	 */
	public int unequip(int slot, int hero)
	{
	  swapItemSlot(slot, false, hero);
	  return 0;
	}
	
	/**
	 * An item's bonus on each stat is its rolled column plus a base field: HP column 4 + field 9,
	 * MP column 5 + field 10, attack column 2 + field 7, defense column 3 + field 8, agility
	 * column 6 + field 11. The old item's bonuses come off first, so swapping an attack 5 + 2 item
	 * for an 8 + 1 item gives -7 then +9, a net +2.
	 */
	private void swapItemSlot(int slot, boolean equip, int hero)
	{
	    if(hero == 1)
	        slot += 5;
	    if(items[slot][0] != -1)
	    {
	      maxHp[hero] -= items[slot][4] + GameData.getField(items[slot][0], 9);
	      maxMp[hero] -= items[slot][5] + GameData.getField(items[slot][0], 10);
	      attack[hero] -= items[slot][2] + GameData.getField(items[slot][0], 7);
	      defense[hero] -= items[slot][3] + GameData.getField(items[slot][0], 8);
	      agility[hero] -= items[slot][6] + GameData.getField(items[slot][0], 11);
	    }
	    if(equip)
	    {
	      // The new item is copied out of the current bag record first, because putting the old
	      // item back overwrites that same record.
	      short newItem[] = new short[7];
	      newItem[0] = (short)PelteRexStore.records.currentId();
	      newItem[1] = (short)PelteRexStore.getSubValue(PelteRexStore.records.getCurrentIndex(), 0);
	      newItem[2] = (short)PelteRexStore.getSubValue(PelteRexStore.records.getCurrentIndex(), 1);
	      newItem[3] = (short)PelteRexStore.getSubValue(PelteRexStore.records.getCurrentIndex(), 2);
	      newItem[4] = (short)PelteRexStore.getSubValue(PelteRexStore.records.getCurrentIndex(), 3);
	      newItem[5] = (short)PelteRexStore.getSubValue(PelteRexStore.records.getCurrentIndex(), 4);
	      newItem[6] = (short)PelteRexStore.getSubValue(PelteRexStore.records.getCurrentIndex(), 5);
	      // An occupied slot swaps in place: the old item and its rolls replace the current bag
	      // entry. Otherwise the chosen bag record is removed.
	      if(items[slot][0] != -1)
	      {
	        PelteRexStore.records.setEntry(items[slot][0], (short)1);
	        PelteRexStore.records.setSubValue(0, items[slot][1]);
	        PelteRexStore.records.setSubValue(1, items[slot][2]);
	        PelteRexStore.records.setSubValue(2, items[slot][3]);
	        PelteRexStore.records.setSubValue(3, items[slot][4]);
	        PelteRexStore.records.setSubValue(4, items[slot][5]);
	        PelteRexStore.records.setSubValue(5, items[slot][6]);
	        System.out.println("\u66FF\u6362");
	      } else
	      {
	        PelteRexStore.removeCurrent();
	        System.out.println("\u6CA1\u6709\u5220\u9664");
	      }
	      for(int k = 0; k < newItem.length; k++)
	          items[slot][k] = newItem[k];
	      maxHp[hero] += items[slot][4] + GameData.getField(items[slot][0], 9);
	      maxMp[hero] += items[slot][5] + GameData.getField(items[slot][0], 10);
	      attack[hero] += items[slot][2] + GameData.getField(items[slot][0], 7);
	      defense[hero] += items[slot][3] + GameData.getField(items[slot][0], 8);
	      agility[hero] += items[slot][6] + GameData.getField(items[slot][0], 11);
	    } else
	    {
	      if(items[slot][0] == -1)
	          return;
	      // Unequipping adds the item back as a new bag record with its rolls and marks the slot
	      // empty; its stats were already subtracted above.
	      PelteRexStore.addItem(items[slot][0], 1);
	      int record = PelteRexStore.getMaxIndex();
	      PelteRexStore.setSubValue(record, 0, items[slot][1]);
	      PelteRexStore.setSubValue(record, 1, items[slot][2]);
	      PelteRexStore.setSubValue(record, 2, items[slot][3]);
	      PelteRexStore.setSubValue(record, 3, items[slot][4]);
	      PelteRexStore.setSubValue(record, 4, items[slot][5]);
	      PelteRexStore.setSubValue(record, 5, items[slot][6]);
	      items[slot][0] = -1;
	    }
	}
	
	/**
	 * Builds the text for an equipped slot, with each part ending in "#r". A stat line appears
	 * only when the base field or the roll is non-zero and shows their sum; the level line needs
	 * field 12, field 13 values 1 or 2 add a requirement line, and column 1 adds the last line.
	 */
	public String describeSlot(int slot, int hero)
	{
	    if(hero == 1)
	        slot += 5;
	    short itemId = items[slot][0];
	    String nameLine = (new StringBuffer()).append(GameData.getName(itemId)).append(":").append(GameData.getDescription(itemId)).append("#r").toString();
	    String attackLine = "";
	    String defenseLine = "";
	    String hpLine = "";
	    String mpLine = "";
	    String agilityLine = "";
	    String levelLine = "";
	    String genderLine = "";
	    String chargesLine = "";
	    if(GameData.getField(itemId, 7) != 0 || items[slot][2] != 0)
	        attackLine = (new StringBuffer()).append("\u653B\u51FB\u529B\u589E\u52A0\uFF1A").append(GameData.getField(itemId, 7) + items[slot][2]).append("\u3002#r").toString();
	    if(GameData.getField(itemId, 8) != 0 || items[slot][3] != 0)
	        defenseLine = (new StringBuffer()).append("\u9632\u5FA1\u529B\u589E\u52A0\uFF1A").append(GameData.getField(itemId, 8) + items[slot][3]).append("\u3002#r").toString();
	    if(GameData.getField(itemId, 9) != 0 || items[slot][4] != 0)
	        hpLine = (new StringBuffer()).append("\u751F\u547D\u589E\u52A0\uFF1A").append(GameData.getField(itemId, 9) + items[slot][4]).append("\u3002#r").toString();
	    if(GameData.getField(itemId, 10) != 0 || items[slot][5] != 0)
	        mpLine = (new StringBuffer()).append("\u7075\u529B\u589E\u52A0\uFF1A").append(GameData.getField(itemId, 10) + items[slot][5]).append("\u3002#r").toString();
	    if(GameData.getField(itemId, 11) != 0 || items[slot][6] != 0)
	        agilityLine = (new StringBuffer()).append("\u95EA\u907F\u589E\u52A0\uFF1A").append(GameData.getField(itemId, 11) + items[slot][6]).append("\u3002#r").toString();
	    if(GameData.getField(itemId, 12) != 0)
	        levelLine = (new StringBuffer()).append("\u9700\u6C42\u7B49\u7EA7\uFF1A").append(GameData.getField(itemId, 12)).append("\u3002#r").toString();
	    if(GameData.getField(itemId, 13) != 0)
	        if(GameData.getField(itemId, 13) == 0)
	            genderLine = "\u4E0D\u9650\u5236\u6027\u522B\u3002#r";
	        else
	        if(GameData.getField(itemId, 13) == 1)
	            genderLine = "\u6027\u522B\u9700\u6C42\uFF1A\u7537\u6027\u3002#r";
	        else
	        if(GameData.getField(itemId, 13) == 2)
	            genderLine = "\u6027\u522B\u9700\u6C42\uFF1A\u5973\u6027\u3002#r";
	    if(items[slot][1] != 0)
	        chargesLine = (new StringBuffer()).append("\u53EF\u704C\u6CE8\u6B21\u6570\uFF1A").append(items[slot][1]).toString();
	    return (new StringBuffer()).append(nameLine).append(attackLine).append(defenseLine).append(hpLine).append(mpLine).append(agilityLine).append(levelLine).append(genderLine).append(chargesLine).toString();
	}
	
	/**
	 * Returns {hp, mp, attack, defense, agility} changes the hero would get by equipping the
	 * current bag record: the new item's values from game minus the worn item's base plus rolls,
	 * or just the new values for an empty slot. An attack 9 item replacing a 5 + 2 item gives +2.
	 * All five are 0 when the record is not group 0, its amount is 0 or less, or field 13 excludes
	 * the hero.
	 */
	public int[] computeStatDiff(int hero)
	{
	    int hpGain = 0;
	    int mpGain = 0;
	    int attackGain = 0;
	    int defenseGain = 0;
	    int agilityGain = 0;
	    int itemId = PelteRexStore.records.currentId();
	    int record = PelteRexStore.records.getCurrentIndex();
	    if(GameData.getGroupId(itemId) != 0 || PelteRexStore.records.currentAmount() <= 0)
	        return (new int[] {
	            hpGain, mpGain, attackGain, defenseGain, agilityGain
	        });
	    int slot = GameData.getField(itemId, 14);
	    if(hero == 1)
	        slot += 5;
	    short equippedId = items[slot][0];
	    if(hero == 0 && GameData.getField(itemId, 13) == 2 || hero == 1 && GameData.getField(itemId, 13) == 1)
	        return (new int[] {
	            hpGain, mpGain, attackGain, defenseGain, agilityGain
	        });
	    if(items[slot][0] != -1)
	    {
	        hpGain = game.itemHp(itemId, true, record) - (GameData.getField(equippedId, 9) + items[slot][4]);
	        mpGain = game.itemMp(itemId, true, record) - (GameData.getField(equippedId, 10) + items[slot][5]);
	        attackGain = game.itemAttack(itemId, true, record) - (GameData.getField(equippedId, 7) + items[slot][2]);
	        defenseGain = game.itemDefense(itemId, true, record) - (GameData.getField(equippedId, 8) + items[slot][3]);
	        agilityGain = game.itemAgility(itemId, true, record) - (GameData.getField(equippedId, 11) + items[slot][6]);
	    } else
	    {
	        hpGain = game.itemHp(itemId, true, record);
	        mpGain = game.itemMp(itemId, true, record);
	        attackGain = game.itemAttack(itemId, true, record);
	        defenseGain = game.itemDefense(itemId, true, record);
	        agilityGain = game.itemAgility(itemId, true, record);
	    }
	    return (new int[] {
	        hpGain, mpGain, attackGain, defenseGain, agilityGain
	    });
	}

	/**
	 * Recreated by each save at the size given by saveSize; saveOffset is the next write position.
	 */
	byte saveBuffer[];// 缓冲
	short saveOffset;// 写入位置
	boolean loadedFromDisk;// 是否加载完成
	Display game;// 游戏对象
    private byte pendingCommand;// 记录按键状态，0 无按下 1上 2下 3左 4右 5攻击
    private byte idleCommand;
    private long commandTime;
	/**
	 * Static, so shared by every instance; followerIndex always holds the other of 0 and 1 after
	 * initBattle or a swap.
	 */
	static byte heroIndex = 0;// 英雄指针
	static byte stance = 1;// 动作状态
	static byte followerIndex = 1;// 跟随者指针
	/**
	 * Ring buffer of [x, y] leader positions; null after clearHistory until initBattle allocates
	 * it again.
	 */
	int pathHistory[][];// 位置
	byte historyCursor;// 位置历史指针
	byte followerStance;// 跟随者状态
	int pendingIndex;
    int savedSpawnPoint;
    /**
     * The skill id doAction(7) passes to doSkill.
     */
    byte skillArg;
    /**
     * 0 normally and 105 to 109 after an area cast hits; above 100 it stops followLeader from
     * putting the follower in its idle pose.
     */
    byte pendingStage ;// 准备状态
	boolean queuedAttack;// 攻击状态
	short level;// 等级
	short maxHp[];// 2个角色的生命上限
	short hp[];// 玩家的生命指针
	short maxMp[];// 2个角色的法力上限
	short mp[];// 玩家的法力指针
	short attack[];// 2个角色的攻击力
	short defense[];// 2个角色的防御力
	short agility[];// 2个角色的身法
	/**
	 * Not created in this class, so it must exist before saveSize, save or load run. Rows 0 to 4
	 * serve kind 201, rows 10 to 14 serve kind 202, and rows 5 to 9 are the shared area casts.
	 */
	byte skillTable[][];// 技能表 [技能id][栏位]：等级，伤害，升级加伤，消耗，额外消耗，冷却，升级点数，点数增长，条件技能id，条件等级，第二条件技能id，第二条件等级，冷却
	String skillNames[];
	/**
	 * exp is progress within the current level and is reset to 0 on each level-up; expToNext is
	 * that level's requirement from expForLevel.
	 */
	int exp;
	int expToNext;
	int skillPoints ;// 技能分
	byte hotkeys[][];// [技能或者快捷键位置][角色]
	short items[][];// 装备栏 [槽位][物品id，灌注次数，攻击，防御，生命，灵力，闪避]
	/**
	 * load stores the saved position here rather than moving unit 0.
	 */
	int loadedX ;
	int loadedY ;
	int playHours ;
	int playMinutes ;
	int playSeconds;
	/**
	 * Chapter and location from the last full save or load, which a keepLocation save writes
	 * again.
	 */
	int savedChapter ;
	int savedMapId ;
	int savedX ;
	int savedY ;
	byte maxStamina;// 体力上限
	byte stamina ;// 体力耐力
	byte fireInterval ;// 开火间隔
	byte fireTimer ;// 开火计时
	int scrollX ;// 图卷动指针x
	int scrollY ;// 图卷动指针y
	int scrollSideSpeed;// 横向速度
	int scrollStep ;// 上下速度
	int maxPatience ;// 最大耐受力
	int patience;// 耐受力
	int scrollSpeed;// 当前速度
	int scrollDirection ;// 方向，0 上 1下
	byte hookBoxX ;// 钩子框左偏移
	byte hookBoxY ;// 钩子框上偏移
	byte hookBoxWidth ;// 钩子框宽
	byte hookBoxHeight;// 钩子框高
	byte cooldown ;// 耐受冷却器
	boolean dropPending ;// 等待掉落
	boolean hasDrop;// 是否有掉落
	int dropItemId;// 物品id
	/**
	 * Added to the leader's attack by totalAttack.
	 */
	int bonusAttack ;// 攻击增加
	int targetIndex ;
	/**
	 * Set to 150 by kind 201's beam cast and counted down by updateBattleState; game over clears
	 * it.
	 */
	int castWait;
	int orbitIndex;
	/**
	 * -1 means no cast animation is pending; any other value makes canCast refuse.
	 */
	int pendingAnim ;
	/**
	 * Ids returned by spawnEffectWithData for kind 202's slash and thrust shots; -1 when none has
	 * been kept.
	 */
	int effectIdA; 
	int effectIdB;
}
