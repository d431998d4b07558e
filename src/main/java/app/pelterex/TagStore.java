/*
 * Holds a static ItemBag of label ids. It is filled either from a file or with ids 0 to 126, each
 * with amount 1. The bag's cursor selects the current entry, whose id and GameData price are read
 * by PelteRexStore.spendMoney.
 */
package app.pelterex;

import app.io.BinaryReader;
import java.io.IOException;

/**
 * label的存储
 */
public class TagStore {

    public static ItemBag records;

    /**
     * 从文件加载，只修改records
     */
    public static void load(String fileName) throws IOException {
        if (records != null) {
            // Reloading drops the previous bag first.
            release();
        }
        BinaryReader in = new BinaryReader(fileName);
        try {
            short count = in.readShort();
            // A count of zero or less leaves records null.
            if (count > 0) {
                records = new ItemBag(count);
                for (int i = 0; i < count; i++) {
                    short id = in.readShort();
                    records.addTo(id, 1);
                }
            }
        } finally {
            in.close();
        }
        in = null;
    }

    /**
     * 初始化为id 0到126的全部条目
     */
    public static void init() {
        records = new ItemBag(127);
        for (int i = 0; i < 127; i++) {
            records.addTo(i, 1);
        }
    }

    public static void release() {
        if (records != null) {
            records.clear();
            records = null;
        }
    }

    public static int getCurrentPrice() {
        // Price comes from GameData by the entry's id.
        return GameData.getPrice(records.currentId());
    }

    public static int getCurrentId() {
        return records.currentId();
    }
}
