package app.pelterex;

import java.io.IOException;

import app.io.BinaryReader;

public class GameData {
	public static LookupTable database;

	/** Loads the binary data file */
	public static void load(final String filePath) throws IOException {
		final BinaryReader reader = new BinaryReader(filePath);
		try {
			database = new LookupTable();
			database.load(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * This throws if load has not run, because database is still null.
	 */
	public static void unload() {
		database.clear();
		database = null;
	}

	/**
	 * Rows come from the loaded table: column 0 holds the group id and column 6 the sub value count,
	 * while names use column 1 and descriptions column 2.
	 */
	public static int getSubValueCount(final int i) {
		return database.rows[i][6];
	}

	public static int getGroupId(final int i) {
		return database.rows[i][0];
	}

	public static String getName(final int index) {
		if (index < 0)
			return "NULL";
		return database.getName(index, 1);
	}

	public static String getDescription(final int index) {
		return database.getName(index, 2);
	}

	public static int getPrice(final int index) {
		return database.getValue(index, 3);
	}

	public static int getIconIndex(final int index) {
		return database.getValue(index, 4);
	}

	public static int getStackSize(final int index) {
		return database.getValue(index, 5);
	}

	public static int getField(final int row, final int column) {
		return database.getValue(row, column);
	}

	public static String getString(final int row, final int column) {
		return database.getName(row, column);
	}
}
