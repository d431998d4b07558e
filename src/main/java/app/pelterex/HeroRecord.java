package app.pelterex;

import app.io.BinaryReader;
import java.io.IOException;

/**
 * 记录
 */
public class HeroRecord extends IndexCursor {

    /**
     * Static, so every constructor call replaces the table shared by all instances, and release
     * clears it for all of them.
     */
    static LookupTable table;

    public HeroRecord(String fileName) throws IOException {
        table = new LookupTable();
        BinaryReader in = new BinaryReader(fileName);
        try {
            table.load(in);
        } finally {
            in.close();
        }
        in = null;
    }

    /**
     * Row layout is kind, id, cost, stock, price, number of material pairs, then from column 6 an
     * id and a count per pair. Pair 1 sits at columns 8 and 9.
     */
    int getKind(int index) {
        return table.getValue(index, 0);
    }

    int getRowCount() {
        return table.rows.length;
    }

    public String getName(int index) {
        return GameData.getName(getId(index));
    }

    public int getId(int index) {
        return table.getValue(index, 1);
    }

    public int getCost(int index) {
        return table.getValue(index, 2);
    }

    public int getStock(int index) {
        return table.getValue(index, 3);
    }

    public int getPrice(int index) {
        return table.getValue(index, 4);
    }

    public int getMaterialCount(int index) {
        return table.getValue(index, 5);
    }

    public int getMaterialId(int index, int col) {
        return table.getValue(index, 6 + col * 2);
    }

    public String getMaterialName(int index, int col) {
        return GameData.getName(getMaterialId(index, col));
    }

    public int getMaterialAmount(int index, int col) {
        return table.getValue(index, 6 + col * 2 + 1);
    }

    public String getCurrentName() {
        return GameData.getName(getCurrentId());
    }

    public int getCurrentId() {
        return table.getValue(getCurrentIndex(), 1);
    }

    public int getCurrentCost() {
        return table.getValue(getCurrentIndex(), 2);
    }

    public int getCurrentStock() {
        return table.getValue(getCurrentIndex(), 3);
    }

    public int getCurrentPrice() {
        return table.getValue(getCurrentIndex(), 4);
    }
    public int getCurrentMaterialCount() {
        return table.getValue(getCurrentIndex(), 5);
    }

    public int getCurrentMaterialId(int col) {
        return table.getValue(getCurrentIndex(), 6 + col * 2);
    }

    public String getCurrentMaterialName(int col) {
        return GameData.getName(getMaterialId(getCurrentIndex(), col));
    }

    public int getCurrentMaterialAmount(int col) {
        return table.getValue(getCurrentIndex(), 6 + col * 2 + 1);
    }



    /**
     * Returns 0 on success, 1 when the cost exceeds money, 2 when items are short, 3 when addItem
     * reports 1. Items are consumed only after all three checks pass.
     */
    public byte tryComplete() {
        if (getCurrentCost() > PelteRexStore.money) {
            return 1;
        }
        if (!hasEnough()) {
            return 2;
        }
        if (PelteRexStore.addItem(getCurrentId(), 1) == 1) {
            return 3;
        }
        consumeItems();
        return 0;
    }

    public boolean hasEnough() {
        // A row with zero material pairs always has enough.
        for (int i = 0; i < getCurrentMaterialCount(); ++i) {
            if (getCurrentMaterialAmount(i) > PelteRexStore.getTotalAmount(getCurrentMaterialId(i))) {
                return false;
            }
        }
        return true;
    }
    public void consumeItems() {
        for (int i = 0; i < getCurrentMaterialCount(); ++i) {
            // Each listed amount goes through removeItem, which also re-resolves slots and the
            // cursor.
            PelteRexStore.removeItem(getCurrentMaterialId(i), getCurrentMaterialAmount(i));
        }
    }

    public void release() {
        table.clear();
        table = null;
        clearIndices();
    }
}
