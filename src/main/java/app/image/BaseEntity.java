package app.image;

import javax.microedition.lcdui.Graphics;

/**
 * A layer of animated units kept in parallel arrays indexed by slot. initLayer sizes the arrays;
 * every slot starts out removed. Subclasses put their per-unit logic in moveEntity and call
 * advanceFrame from there.
 */
public class BaseEntity {
    private boolean enabled;
    private byte layerType;
    private int capacity;
    private int count;

    private int[] xs;
    private int[] ys;
    private short[] kinds;
    private byte[] spriteSlots;
    private short[] ids;
    private byte[] groups;
    private short[] subgroups;
    private String[] labels;
    private byte[] tileCols;
    private byte[] tileRows;
    private short[][] params;
    private byte[] actions;
    private byte[] frames;
    private byte[] timers;
    private boolean[] flips;
    private boolean[] removed;
    // Speeds are kept as read from the frame, so getSpeedX mirrors them by the current flip.
    private byte[] speedXs;
    private byte[] speedYs;
    // Copy of the current 12-byte action-frame record and of the frame's 8-byte box trailer.
    private byte[][] frameData;
    private byte[][] boxData;

    /**
     * The flag is only stored; nothing reads it back.
     */
    public BaseEntity(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Allocates capacity slots, all removed. The layer type is what getLayerType returns.
     */
    public void initLayer(int capacity, byte layerType) {
        this.capacity = capacity;
        this.layerType = layerType;
        xs = new int[capacity];
        ys = new int[capacity];
        kinds = new short[capacity];
        spriteSlots = new byte[capacity];
        ids = new short[capacity];
        groups = new byte[capacity];
        subgroups = new short[capacity];
        labels = new String[capacity];
        tileCols = new byte[capacity];
        tileRows = new byte[capacity];
        params = new short[capacity][];
        actions = new byte[capacity];
        frames = new byte[capacity];
        timers = new byte[capacity];
        flips = new boolean[capacity];
        removed = new boolean[capacity];
        speedXs = new byte[capacity];
        speedYs = new byte[capacity];
        frameData = new byte[capacity][12];
        boxData = new byte[capacity][8];
        reset();
    }

    public byte getLayerType() {
        return layerType;
    }

    /**
     * Drops every unit. The layer type and capacity stay.
     */
    public void reset() {
        for (int i = 0; i < capacity; i++) {
            clearUnit(i, true);
        }
        count = 0;
    }

    /**
     * Slots in use, removed ones included; callers check isRemoved themselves.
     */
    public int getCount() {
        return count;
    }

    /**
     * Returns the slot of the unit with this script id, or -1.
     */
    public int indexOf(short id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public void clearUnit(int i, boolean b) {
        xs[i] = ys[i] = 0;
        kinds[i] = ids[i] = subgroups[i] = 0;
        spriteSlots[i] = groups[i] = tileCols[i] = tileRows[i] = 0;
        actions[i] = frames[i] = timers[i] = speedXs[i] = speedYs[i] = 0;
        labels[i] = null;
        params[i] = null;
        flips[i] = false;
        frameData[i] = new byte[12];
        boxData[i] = new byte[8];
        removed[i] = b;
    }

    /**
     * Appends a unit read from the map file. id is the script id that indexOf looks up.
     */
    public void addSprite(byte spriteSlot, short x, short y, short id, short kind, byte group, short subgroup, String label, byte tileCol, short[] row, byte tileRow, byte action, boolean flip) {
        fillUnit(count, spriteSlot, x, y, id, kind, group, subgroup, label, tileCol, row, tileRow, action, flip);
    }

    /**
     * Fills the given slot. Units not read from the map use their slot as script id.
     */
    public void addUnit(int slot, int x, int y, short kind, byte group, byte subgroup, boolean flip, String label, byte tileCol, byte tileRow, byte action) {
        fillUnit(slot, SpriteManager.findTypeById(kind), x, y, (short) slot, kind, group, subgroup, label, tileCol, SpriteManager.getTableRow(kind), tileRow, action, flip);
    }

    /**
     * Takes the first removed slot, or the next one after the last in use, and returns it; -1 when
     * every slot is taken.
     */
    public int spawnEntity(int x, int y, short kind, byte group, byte subgroup, boolean flip, String label, byte tileCol, byte tileRow, byte action) {
        int slot = 0;
        while (slot < count && !removed[slot]) {
            slot++;
        }
        if (slot >= capacity) {
            return -1;
        }
        addUnit(slot, x, y, kind, group, subgroup, flip, label, tileCol, tileRow, action);
        return slot;
    }

    private void fillUnit(int i, byte spriteSlot, int x, int y, short id, short kind, byte group, short subgroup, String label, byte tileCol, short[] row, byte tileRow, byte action, boolean flip) {
        spriteSlots[i] = spriteSlot;
        xs[i] = x;
        ys[i] = y;
        ids[i] = id;
        kinds[i] = kind;
        groups[i] = group;
        subgroups[i] = subgroup;
        labels[i] = label;
        tileCols[i] = tileCol;
        tileRows[i] = tileRow;
        params[i] = row;
        flips[i] = flip;
        removed[i] = false;
        if (i >= count) {
            count = i + 1;
        }
        setAction(i, action, 0);
    }

    public boolean isRemoved(int i) {
        return removed[i];
    }

    public void setRemoved(int i, boolean b) {
        removed[i] = b;
    }

    /**
     * True while the unit's position is inside the current view.
     */
    public boolean isInView(int i) {
        return xs[i] >= TileMap.getViewX() && xs[i] < TileMap.getViewX() + TileMap.getViewWidth()
                && ys[i] >= TileMap.getViewY() && ys[i] < TileMap.getViewY() + TileMap.getViewHeight();
    }

    public short getKind(int i) {
        return kinds[i];
    }

    public byte getGroup(int i) {
        return groups[i];
    }

    public short getSubgroup(int i) {
        return subgroups[i];
    }

    public String getLabel(int i) {
        return labels[i];
    }

    public byte getTileCol(int i) {
        return tileCols[i];
    }

    public byte getTileRow(int i) {
        return tileRows[i];
    }

    public short[] getParams(int i) {
        return params[i];
    }

    public int getX(int i) {
        return xs[i];
    }

    public int getY(int i) {
        return ys[i];
    }

    public void setPosition(int i, int x, int y) {
        xs[i] = x;
        ys[i] = y;
    }

    public void moveBy(int i, byte dx, byte dy) {
        xs[i] += dx;
        ys[i] += dy;
    }

    public byte getSpeedX(int i) {
        return flips[i] ? (byte) -speedXs[i] : speedXs[i];
    }

    public byte getSpeedY(int i) {
        return speedYs[i];
    }

    /**
     * Holds until the next frame change.
     */
    public void setSpeed(int i, byte dx, byte dy) {
        speedXs[i] = flips[i] ? (byte) -dx : dx;
        speedYs[i] = dy;
    }

    public boolean isFlipped(int i) {
        return flips[i];
    }

    public void setFlip(int i, boolean flip) {
        flips[i] = flip;
    }

    public int getAction(int i) {
        return actions[i];
    }

    public void setAction(int i, int action, int frame) {
        actions[i] = (byte) action;
        frames[i] = (byte) frame;
        loadFrame(i);
    }

    /**
     * Action header byte 1 set to 1 marks an action that cannot be interrupted.
     */
    public boolean isBusy(int i) {
        return SpriteManager.getAction(spriteSlots[i], actions[i])[3] == 1;
    }

    /**
     * Loads the current frame's record and boxes, takes its speed and restarts the frame timer.
     */
    private void loadFrame(int i) {
        byte[] header = SpriteManager.getAction(spriteSlots[i], actions[i]);
        short offset = (short) ((header[0] & 0xFF) | header[1] << 8);
        System.arraycopy(SpriteManager.getActionFrame(spriteSlots[i], frames[i], offset), 0, frameData[i], 0, 12);
        System.arraycopy(SpriteManager.getFrameEntry(spriteSlots[i], frameData[i][0]), 0, boxData[i], 0, 8);
        speedXs[i] = frameData[i][2];
        speedYs[i] = frameData[i][3];
        timers[i] = 0;
    }

    /**
     * One tick: moves by the current speed, then steps the frame timer. After the last frame of
     * the action updateMonster runs; unless it changed the action, the action then loops or goes
     * on to the next one from its header.
     */
    public void advanceFrame(int i) {
        xs[i] += getSpeedX(i);
        ys[i] += speedYs[i];
        timers[i]++;
        // a duration of 0 counts as 1
        if ((timers[i] & 0xFF) < (frameData[i][1] & 0xFF)) {
            return;
        }
        byte[] header = SpriteManager.getAction(spriteSlots[i], actions[i]);
        byte next = header[2];
        int last = (header[7] & 0xFF) - 1;
        if (frames[i] < last) {
            frames[i]++;
            loadFrame(i);
            return;
        }
        byte action = actions[i];
        byte frame = frames[i];
        updateMonster(i);
        if (actions[i] != action || frames[i] != frame) {
            return;
        }
        // -1 (255) loops the action
        if (next == -1) {
            setAction(i, action, 0);
        } else {
            setAction(i, next, 0);
        }
    }

    /**
     * Per-frame attack data: 1 means this frame hits with getHitSkill, 2 ends the hit.
     */
    public byte getHitState(int i) {
        return frameData[i][4];
    }

    public byte getHitSkill(int i) {
        return frameData[i][5];
    }

    /**
     * Anchor point of the current frame relative to the unit.
     */
    public int getOffsetX(int i) {
        return flips[i] ? -frameData[i][6] : frameData[i][6];
    }

    public int getOffsetY(int i) {
        return frameData[i][7];
    }

    public int getBodyOffsetX(int i) {
        return flips[i] ? -(boxData[i][0] + boxData[i][2]) : boxData[i][0];
    }

    public int getBodyOffsetY(int i) {
        return boxData[i][1];
    }

    public byte getBodyWidth(int i) {
        return boxData[i][2];
    }

    public byte getBodyHeight(int i) {
        return boxData[i][3];
    }

    public int getHitOffsetX(int i) {
        return flips[i] ? -(boxData[i][4] + boxData[i][6]) : boxData[i][4];
    }

    public int getHitOffsetY(int i) {
        return boxData[i][5];
    }

    public byte getHitWidth(int i) {
        return boxData[i][6];
    }

    public byte getHitHeight(int i) {
        return boxData[i][7];
    }

    /**
     * Runs moveEntity for every unit that is not removed.
     */
    public void update() {
        for (int i = 0; i < count; i++) {
            if (!removed[i]) {
                moveEntity(i);
            }
        }
    }

    /**
     * Draws every unit that is not removed, then its overlays.
     */
    public void paint(Graphics g) {
        for (int i = 0; i < count; i++) {
            if (!removed[i]) {
                SpriteManager.drawSprite(g, xs[i], ys[i], spriteSlots[i], frameData[i][0], flips[i]);
                drawEntity(g, i);
                drawTarget(g, i);
            }
        }
    }

    /**
     * Per-tick logic of one unit.
     */
    public void moveEntity(int i) {
    }

    /**
     * Called by advanceFrame when the last frame of the current action has played.
     */
    public void updateMonster(int i) {
    }

    /**
     * Drawn after the unit's sprite.
     */
    public void drawEntity(Graphics g, int i) {
    }

    /**
     * Drawn after drawEntity.
     */
    public void drawTarget(Graphics g, int i) {
    }
}
