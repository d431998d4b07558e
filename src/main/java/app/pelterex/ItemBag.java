package app.pelterex;

/**
 * Holds one slot per stack in the parallel arrays ids, amounts and subValues. Only slots 0 to
 * size-1 are in use, and capacity is the array length.
 */
public class ItemBag extends IndexCursor {

	short[] ids;
	short[] amounts;
	short[][] subValues;
	int capacity;
	int size;

	int getKind(int idx) {
		return GameData.getGroupId(ids[idx]);
	}

	int getRowCount() {
		return size;
	}

	/**
	 * A result of 1 means the slot emptied and the slots after it moved down by one. The inherited
	 * index list must then drop one entry to stay in step with them.
	 */
	protected byte consume(int amount) {
		byte result = subtractAmount(getCurrentIndex(), amount);
		if (result == 1 && filter >= 0) {
			filteredCount--;
			if (step == 0) {
				indices[getAbsolutePos()] = indices[filteredCount];
			} else if (step == 1) {
				// The entries that follow are shifted left and decremented, because each slot they
				// point at now sits one lower.
				for (int i = getAbsolutePos(); i < filteredCount; i++) {
					indices[i] = (short) (indices[i + 1] - 1);
				}
			}
		}

		// After a removal the position can be one past the end, so the cursor steps back.
		if (getAbsolutePos() >= getFilteredCount()) {
			moveBackOne();
		}

		return result;
	}

	public int currentId() {
		return ids[getCurrentIndex()];
	}

	public int currentAmount() {
		return amounts[getCurrentIndex()];
	}

	public void compact() {
		int i;
		for (i = 0; i < size; i++) {
			if (subValues[i] != null) {
			}
		}
	}

	public ItemBag(int capa) {
		capacity = capa;
		ids = new short[capacity];
		amounts = new short[capacity];
		subValues = new short[capacity][];

		size = 0;
		// A value of -1 means no filter is set.
		filter = -1;
	}

	public void setSubValue(int subSlot, short val) {
		// This throws for a slot whose item has no sub array, since the array is only allocated
		// when the sub value count is above 0.
		subValues[getCurrentIndex()][subSlot] = val;
	}

	public void setEntry(short id, short amt) {
		int index = getCurrentIndex();
		ids[index] = id;
		amounts[index] = amt;
	}

	protected int getSubLength(int slot) {
		if (subValues[slot] == null) {
			return 0;
		}
		return subValues[slot].length;
	}

	protected int getSubValue(int slot, int subSlot) {
		return subValues[slot][subSlot];
	}

	protected void setSubValueAt(int slot, int subSlot, int val) {
		subValues[slot][subSlot] = (short) val;
	}

	/**
	 * Unlike reset, this drops the arrays and capacity, so every slot access throws until the bag
	 * is rebuilt.
	 */
	public void clear() {
		capacity = 0;
		size = 0;

		if (ids != null) {
			ids = null;
		}

		if (amounts != null) {
			amounts = null;
		}

		if (subValues != null) {
			int i;
			for (i = 0; i < subValues.length; i++) {
				if (subValues[i] != null) {
					subValues[i] = null;
				}
			}
			subValues = null;
		}

		clearIndices();
	}

	public int getId(int index) {
		return ids[index];
	}

	public int getAmount(int index) {
		return amounts[index];
	}

	public int getCapacity() {
		return capacity;
	}

	public int getCount() {
		return size;
	}

	/**
	 * Stacks are drained from the lowest slot up, and only the last one touched is left partly
	 * filled. For example, with slots holding 5 and 3, removing 6 deletes the first and leaves 2.
	 */
	protected void removeAmount(int id, int amt) {
		int left = amt;
		int i = 0;
		while (i < size) {
			if (ids[i] != id) {
				i++;
				continue;
			}
			if (left <= amounts[i]) {
				subtractAmount(i, left);
				break;
			}

			// removed entry shifts the following ones down, so the index stays
			left -= amounts[i];
			removeEntry(i);
		}
	}

	/**
	 * Every later slot moves down one. The freed last slot keeps its old id, with amount 0, and
	 * loses its sub values.
	 */
	protected void removeEntry(int slot) {
		size--;
		amounts[slot] = 0;
		subValues[slot] = null;

		for (int i = slot; i < size; i++) {
			amounts[i] = amounts[i + 1];
			amounts[i + 1] = 0;
			ids[i] = ids[i + 1];

			if (subValues[i] != null) {
				subValues[i] = null;
			}
			subValues[i] = subValues[i + 1];
			if (subValues[i + 1] != null) {
				subValues[i + 1] = null;
			}
		}
	}

	/**
	 * Returns 2 if the amount went negative (the slot is kept), 1 if it hit zero (the slot is
	 * removed), and 0 otherwise.
	 */
	protected byte subtractAmount(int slot, int amt) {
		amounts[slot] -= amt;

		if (amounts[slot] < 0) {
			return 2;
		}
		if (amounts[slot] == 0) {
			amounts[slot] = 0;
			removeEntry(slot);

			return 1;
		}

		return 0;
	}

	/**
	 * Checking the total first means removeAmount never runs out partway. On failure, 2 is
	 * returned and nothing changes.
	 */
	protected byte takeAmount(int id, int amt) {
		if (totalAmount(id) < amt) {
			return 2;
		}

		removeAmount(id, amt);
		return 1;
	}

	protected byte addAmount(int id, int amt) {
		int i;
		int rest;

		// Fails unless every stack amt needs fits into the free slots; an amt of 0 needs none.
		if (size + (amt + GameData.getStackSize(id) - 1) / GameData.getStackSize(id) > capacity) {
			return 2;
		}

		// Column 5 is the full stack size, so amt is split into full stacks plus one remainder
		// slot. With a size of 10, 25 becomes 10, 10 and 5. A size of 0 throws
		// ArithmeticException.
		int fullStacks = amt / GameData.getStackSize(id);
		for (i = 0; i < fullStacks; i++) {
			ids[size] = (short) id;
			amounts[size] = (short) GameData.getStackSize(id);
			if (GameData.getSubValueCount(id) > 0) {
				subValues[size] = new short[GameData.getSubValueCount(id)];
			}
			size++;
		}

		rest = amt % GameData.getStackSize(id);
		if (rest != 0) {
			ids[size] = (short) id;
			amounts[size] = (short) rest;
			if (GameData.getSubValueCount(id) > 0) {
				subValues[size] = new short[GameData.getSubValueCount(id)];
			}
			size++;
		}

		return 1;
	}

	protected byte addTo(int id, int amt) {
		return addToSlot(findSlot(id), id, amt);
	}

	public byte addToSlot(int slot, int id, int amt) {
		// Nothing is added when the whole amount does not fit, so a failure changes no slot.
		if (wouldOverflow(id, amt)) {
			return 2;
		}
		// If amt would fill the slot, the slot is topped up and only the rest goes to addAmount.
		// With a size of 10, a slot at 7 plus 5 becomes 10, and 2 goes to a new slot.
		if (slot >= 0 && amounts[slot] + amt >= GameData.getStackSize(id)) {
			if (amounts[slot] < GameData.getStackSize(id)) {
				amt -= GameData.getStackSize(id) - amounts[slot];
				amounts[slot] = (short) GameData.getStackSize(id);
			}
			slot = -1;
		}

		byte ret;
		if (slot == -1) {
			ret = addAmount(id, amt);
		} else {
			amounts[slot] += amt;
			ret = 0;
		}

		return ret;
	}

	/**
	 * This matches only a slot of this id that is still below the stack size.
	 */
	public int findSlot(int id) {
		for (int i = 0; i < size; i++) {
			if (ids[i] == id && GameData.getStackSize(id) > amounts[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * As the callers read it, true means the amount does not fit and false that it fits.
	 */
	public boolean wouldOverflow(int id, int amt) {
		int i = findSlot(id);

		if (i >= 0) {
			if (amounts[i] + amt < GameData.getStackSize(id)) {
				return false;
			}
			if (amounts[i] < GameData.getStackSize(id)) {
				amt -= GameData.getStackSize(id) - amounts[i];
			}
			i = -1;
		}

		if (size >= capacity && amt > 0) {
			return true;
		}

		int stacks = amt / GameData.getStackSize(id);
		if (amt % GameData.getStackSize(id) != 0) {
			stacks++;
		}

		if (size + stacks > capacity) {
			return true;
		}

		return false;
	}

	protected void initEntry(int index, short id, short amt) {
		ids[index] = id;
		amounts[index] = amt;
		// The sub array is allocated only for a single item whose sub value count is above 0.
		if (amt == 1 && GameData.getSubValueCount(id) > 0) {
			subValues[index] = new short[GameData.getSubValueCount(id)];
		}
	}

	int indexOf(int id) {
		for (int i = 0; i < size; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public short totalAmount(int id) {
		int total = 0;
		for (int i = 0; i < size; i++) {
			if (ids[i] == id) {
				total += amounts[i];
			}
		}
		// The cast to short makes totals above 32767 wrap.
		return (short) total;
	}

	/**
	 * Capacity is kept, and empty arrays of that size replace the old ones.
	 */
	public void reset() {
		if (ids != null) {
			ids = null;
		}
		if (amounts != null) {
			amounts = null;
		}

		if (subValues != null) {
			int i;
			for (i = 0; i < subValues.length; i++) {
				if (subValues[i] != null) {
					subValues[i] = null;
				}
			}
			subValues = null;
		}

		clearIndices();
		ids = new short[capacity];
		amounts = new short[capacity];
		subValues = new short[capacity][];

		size = 0;
		filter = -1;
	}
}
