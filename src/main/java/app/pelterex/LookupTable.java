/*
 * Holds a string pool and a jagged table of short rows read from a BinaryReader. load must run
 * before the getters. getValue reads one cell, and getName uses a cell as an index into the string
 * pool. clear drops both arrays.
 */
package app.pelterex;

import app.io.BinaryReader;
import java.io.IOException;

public class LookupTable {
    String[] names;
    short[][] rows;

    public void clear() {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null) {
                    names[i] = null;
                }
            }
            names = null;
        }
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != null) {
                    rows[i] = null;
                }
            }
            rows = null;
        }
    }

    public void load(BinaryReader in) throws IOException {
        // A count of zero or less leaves names null.
        short nameCount = in.readShort();
        if (nameCount > 0) {
            names = new String[nameCount];
            for (int i = 0; i < nameCount; i++) {
                names[i] = in.readPrefixedString();
            }
        }
        short tableRowCount = in.readShort();
        rows = new short[tableRowCount][];
        for (int i = 0; i < tableRowCount; i++) {
            // Each row is prefixed by an unsigned byte equal to its length plus one. A prefix of 4
            // gives three values, and a prefix of 1 leaves the row null.
            int rowSize = in.readUnsignedByte() - 1;
            if (rowSize > 0) {
                rows[i] = new short[rowSize];
                for (int j = 0; j < rowSize; j++) {
                    // Only the low 16 bits of each value are kept.
                    rows[i][j] = (short) in.readCompressedInt();
                }
            }
        }
    }

    public int getValue(int row, int col) {
        return rows[row][col];
    }

    public String getName(int row, int col) {
        // The cell holds an index into names, not a value.
        return names[rows[row][col]];
    }

    public void checkRows() {
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
            }
        }
    }
}
