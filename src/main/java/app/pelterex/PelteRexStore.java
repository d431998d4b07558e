/*
 * Keeps the player's inventory in static state. records is an ItemBag of item entries, money is a
 * global balance, and slots holds quick-slot bindings. After removals, the slots are re-resolved
 * by item id. Persistence uses record stores: "fast"+slot keeps slot item ids, and storeName+slot
 * keeps money, entries and their sub values. init must run before the other calls.
 */
package app.pelterex;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 物品仓库（个人背包）
 */
public class PelteRexStore {
    public static ItemBag records;
    static String storeName = "PelteRex";
    /**
     * Two shorts per quick slot: slot*2 is an index into records or -1 when empty, and slot*2+1 is
     * the bound item id.
     */
    static short[] slots;
    public static int money = 10000;

    public static void init(int slotSize, int maxSize) {
        records = new ItemBag(slotSize);
        // Only the index half is set to -1. The id halves start at 0.
        slots = new short[maxSize * 2];
        for (int i = 0; i < maxSize; i++) {
            slots[i * 2] = -1;
        }
    }

    public static void release() {
        if (slots != null) {
            slots = null;
        }
        records.clear();
        records = null;
    }

    public static int getSlotId(int slot) {
        if (slots[slot * 2] == -1) return -1;
        return records.getId(slots[slot * 2]);
    }

    public static int getSlotAmount(int slot) {
        if (slots[slot * 2] == -1) return -1;
        return records.getAmount(slots[slot * 2]);
    }

    public static String getSlotName(int slot) {
        int id = getSlotId(slot);
        if (id == -1) {
            return "无";
        }
        return GameData.getName(id);
    }

    public static void bindSlot(int slot) {
        // Stores both the cursor's entry index and its item id, so refreshSlot can find the entry
        // again by id.
        slots[slot * 2] = (short) records.getCurrentIndex();
        slots[slot * 2 + 1] = (short) records.currentId();
    }

    static void refreshSlot(int slot) {
        // Looks up the stored id. If the item is gone, both halves become -1.
        int newIndex = records.indexOf(slots[slot * 2 + 1]);
        slots[slot * 2] = (short) newIndex;
        if (newIndex == -1) {
            slots[slot * 2 + 1] = -1;
        }
    }

    public static byte removeFromCurrent(int amount) {
        byte result = records.consume(amount);
        // Only a result of 1 re-resolves every slot. The loop steps by 2 over the array, so i/2 is
        // the slot number.
        if (result == 1) {
            for (int i = 0; i < slots.length; i += 2) {
                refreshSlot(i / 2);
            }
        }
        return result;
    }

    public static byte removeCurrent() {
        return removeFromCurrent(records.currentAmount());
    }

    public static byte removeItem(int id, int amount) {
        byte result = records.takeAmount(id, amount);
        if (result == 1) {
            for (int i = 0; i < slots.length; i += 2) {
                refreshSlot(i / 2);
            }
            // Keeps the cursor inside the list. With 5 entries and absolute position 5, it steps
            // back to 4.
            if (records.getAbsolutePos() >= records.getFilteredCount()) {
                records.moveBackOne();
            }
        }
        return result;
    }

    public static byte addItem(int id, int amount) {
        // A result of 2 from addTo becomes 1. Any other result becomes 0.
        if (records.addTo((short) id, (short) amount) == 2) {
            return 1;
        }
        return 0;
    }

    public static int getMaxIndex() {
        return records.getCount() - 1;
    }

    public static int getSubCount(int index) {
        return records.getSubLength(index);
    }

    public static int getSubValue(int index, int offset) {
        // Entries without sub values read as 0, and writes to them are ignored.
        if (getSubCount(index) == 0) {
            return 0;
        }
        return records.getSubValue(index, offset);
    }

    public static void setSubValue(int index, int offset, int value) {
        if (getSubCount(index) == 0) {
            return;
        }
        records.setSubValueAt(index, offset, value);
    }

    public static int getCurrentSubValue(int offset) {
        if (getSubCount(records.getCurrentIndex()) == 0) {
            return 0;
        }
        return records.getSubValue(records.getCurrentIndex(), offset);
    }

    public static byte spendMoney(int amount) {
        // Returns 2 when money does not cover cost, 1 when addTo reports 2 (money unchanged), and
        // 0 after paying. Example: a unit value of 30 and amount 3 cost 90.
        int cost = TagStore.getCurrentPrice() * amount;
        if (money >= cost) {
            if (records.addTo((short) TagStore.getCurrentId(), (short) amount) == 2) {
                return 1;
            }
            // Money is taken only after addTo has accepted the items.
            money -= cost;
            return 0;
        }
        return 2;
    }

    public static void addMoneyPercent(int amount, int percentage) {
        if (records.currentAmount() > 0) {
            // Integer math truncates: value 50, percentage 40 and amount 3 give 50*40*3/100 = 60.
            money += GameData.getPrice(records.currentId()) * percentage * amount / 100;
            // Removes the sold amount after the money is credited.
            removeFromCurrent(amount);
        }
    }

    public static int getTotalAmount(int id) {
        return records.totalAmount(id);
    }

    public static void saveSlots(int slot) throws Exception {
        int cnt = slots.length;
        byte data[] = new byte[1 + cnt];
        // Format: one count byte for the slots, then each slot's item id in low, high byte order.
        // Indices are not stored; loadSlots rebuilds them. With 8 slots the record is 17 bytes.
        data[0] = (byte) (cnt / 2 & 0xff);
        for (int i = 0; i < cnt; i += 2) {
            data[1 + i] = (byte) (slots[i + 1] & 0xff);
            data[1 + i + 1] = (byte) (slots[i + 1] >> 8 & 0xff);
        }
        writeRecord("fast" + slot, data, data.length);
    }

    public static void loadSlots(int slot) {
        try {
            // A missing store raises RecordStoreException, which is swallowed and leaves slots
            // unchanged.
            byte data[] = readRecord("fast" + slot);
            int p = 1;
            byte cnt = data[0];
            for (int i = 0; i < cnt; i++) {
                // Java evaluates arguments left to right, so the low byte is read before the high
                // byte.
                slots[i * 2 + 1] = toShort(data[p++], data[p++]);
                refreshSlot(i);
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * 保存物品仓库相关信息
     *
     * <ol>
     *     <li>money of hero</li>
     *     <li>物品数量</li>
     *     <li>每个物品：id、数量、子项数量及子项</li>
     * </ol>
     *
     * @param slot 存档到slot号
     *
     *
     * @throws Exception
     */
    public static void saveAll(int slot) throws Exception {
        int cnt = records.getCount();
        // Size is 4 bytes of money, 2 of count, 5 per entry (id, amount, sub count), plus 2 per
        // sub value. Three entries, one with 4 sub values, need 6 + 15 + 8 = 29 bytes.
        int dataSize = 4 + 2 + cnt * 5;
        for (int i = 0; i < cnt; i++) {
            if (records.subValues[i] != null) {
                dataSize += records.subValues[i].length * 2;
            }
        }

        byte data[] = new byte[dataSize];
        int p = 0;

        // money of hero
        data[p++] = (byte) (money & 0xff);
        // All multi-byte values are written low byte first.
        data[p++] = (byte) (money >> 8 & 0xff);
        data[p++] = (byte) (money >> 16 & 0xff);
        data[p++] = (byte) (money >> 24 & 0xff);

        // number of items
        data[p++] = (byte) (cnt & 0xff);
        data[p++] = (byte) (cnt >> 8 & 0xff);

        for (int i = 0; i < cnt; i++) {
            data[p++] = (byte) (records.ids[i] & 0xff);
            data[p++] = (byte) (records.ids[i] >> 8 & 0xff);
            data[p++] = (byte) (records.amounts[i] & 0xff);
            data[p++] = (byte) (records.amounts[i] >> 8 & 0xff);
            if (records.subValues[i] != null) {
                data[p++] = (byte) records.subValues[i].length;
                for (int j = 0; j < records.subValues[i].length; j++) {
                    data[p++] = (byte) (records.subValues[i][j] & 0xff);
                    data[p++] = (byte) (records.subValues[i][j] >> 8 & 0xff);
                }
            } else {
                data[p++] = 0; // 不能省略否则读取出错
            }
        }

        writeRecord(storeName + slot, data, data.length);
        data = null;
    }

    static short toShort(byte w1, byte w2) {
        // Masking w1 stops sign extension. Bytes 0x34 and 0x12 give 0x1234.
        return (short) ((w1 & 0xff) | (w2 << 8) & 0xff00);
    }

    static int toInt(byte w1, byte w2, byte w3, byte w4) {
        return (w1 & 0xff) | (w2 << 8) & 0xff00 | (w3 << 16) & 0xff0000 | (w4 << 24) & 0xff000000;
    }

    public static void loadAll(int slot) {
        try {
            // Any failure is printed and swallowed. Fields assigned before the failure, such as
            // money, keep their new values.
            byte data[] = readRecord(storeName + slot);
            int p = 0;

            // money of hero
            money = toInt(data[p++], data[p++], data[p++], data[p++]);

            // number of items
            short cnt = toShort(data[p++], data[p++]);

            // 写入物品数量
            records.size = cnt;
            for (int i = 0; i < cnt; i++) {
                short id = toShort(data[p++], data[p++]);
                short amount = toShort(data[p++], data[p++]);
                // Entries are filled in file order, with the size set from the stored count.
                records.initEntry(i, id, amount);

                // 子项
                byte subCnt = data[p++];
                // The sub count is a signed byte, so only 1 to 127 sub values are restored.
                if (subCnt > 0) {
                    records.subValues[i] = new short[subCnt];
                    for (int j = 0; j < subCnt; j++) {
                        short v = toShort(data[p++], data[p++]);
                        records.setSubValueAt(i, j, v);
                    }
                }
            }
            data = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static byte[] readRecord(String storeName) throws RecordStoreException {
        byte data[] = null;
        // Opening with false does not create the store and throws when it is absent. Only record 1
        // is read.
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void writeRecord(String storeName, byte data[], int len) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            // In a new store addRecord creates record 1, and setRecord then writes it again.
            // Existing stores only get overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, len);
            }
            store.setRecord(1, data, 0, len);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * clears the bag records and all slots
     */
    public static void clearAll() {
        records.reset();
        for (int i = 0; i < slots.length; i++) {
            // Sets both the index and id halves of every slot to -1.
            slots[i] = -1;
        }
    }
}
