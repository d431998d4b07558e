/*
 * Tracks a cursor over a list shown as a grid of width by height cells. pos is the offset inside
 * the visible area and base is the scroll offset, so pos + base is the absolute position. When a
 * filter kind is set, indices maps filtered positions to real row numbers, built from the
 * subclass's getKind; getCurrentIndex and getIndexAt translate through it. Subclasses supply
 * getRowCount and getKind. Forward moves are limited by the row count, or by the filtered count
 * while a filter is active.
 */
package app.pelterex;

/**
 * 索引光标/游标
 * 负责管理列表的索引、位置、筛选状态
 * 配合ItemBag使用，维护列表的分页和选中状态
 */
public abstract class IndexCursor {
    /**
     * Offset inside the visible area; getAbsolutePos adds base to it.
     */
    short pos;  // 当前视口内位置
    short base;  // 基础滚动位置
    short[] indices;  // 筛选后的索引表（用于过滤显示）
    short filteredCount;  // 筛选后的数量
    byte height;  // 显示高度（行数）
    byte width;  // 显示宽度（列数）
    byte area;  // 显示区域大小（高度×宽度）
    /**
     * Only -1 makes moveForward and getFilteredCount use the full row count.
     */
    int filter = -1;  // 当前筛选条件（-1表示无筛选）
    byte step = 1;

    public int getPos() {
        return pos;
    }

    public int getBase() {
        return base;
    }

    /**
     * 获取绝对位置
     * 绝对位置 = 视口内位置 + 基础滚动位置
     */
    public int getAbsolutePos() {
        return pos + base;
    }

    public int getBasePlus(int v) {
        return base + v;
    }

    public int getFilter() {
        return filter;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getArea() {
        return area;
    }

    /**
     * 设置显示尺寸
     */
    public void setSize(int w, int h) {
        height = (byte) h;
        width = (byte) w;
        // For example, 3 columns and 4 rows give an area of 12.
        area = (byte) (h * w);
    }

    /**
     * 清理筛选索引
     */
    public void clearIndices() {
        if (indices != null) {
            indices = null;
        }
    }

    /**
     * 向后移动
     * 根据距离选择不同的移动方式：
     * 1. pos >= v：直接减少pos
     * 2. base >= v：直接减少base
     * 3. v > 1：把base并入pos，base归零
     */
    public void moveBack(int v) {
        // Trace: pos 2, base 5, v 3 skips the first case and leaves base at 2. With pos 1, base 0
        // and v 3, the third case keeps pos at 1 + 0. With v 1 and both at zero, nothing moves.
        if (pos >= v) {
            pos -= v;
        } else if (base >= v) {
            base -= v;
        } else if (v > 1) {
            pos = (short)(pos + base);
            base = 0;
        }
    }

    /**
     * 向后移动一步
     */
    public void moveBackOne() {
        moveBack(1);
    }

    /**
     * 向后移动一行（width）
     */
    public void moveBackWidth() {
        moveBack(width);
    }

    /**
     * 向后翻一页
     * base大于0时先把pos放到min(height, area) - 1，再后退width×height
     */
    public void pageBack(boolean flag) {
        if (base > 0) {
            // With height 4 and area 12, pos becomes 3 before stepping back width×height.
            if (getArea() >= height) {
                pos = (short) (height - 1);
            } else {
                pos = (short) (getArea() - 1);
            }
        }
        moveBack(width * height);
    }

    /**
     * 向前翻一页（width×height），toTop为真时pos归零
     */
    public void pageForward(boolean toTop) {
        moveForward(width * height);
        if (toTop) {
            pos = 0;
        }
    }

    /**
     * 向前移动
     * 同样根据距离选择不同的移动方式：
     * 1. pos < area - v：未到末尾时直接增加pos
     * 2. base + pos < maxCount - v：直接增加base
     * 3. v > 1：完全跳到最后一页
     */
    public void moveForward(int v) {
        int maxCount;
        if (filter == -1) {
            maxCount = getRowCount();
        } else {
            maxCount = filteredCount;
        }
        // Once the first test passes, the end check alone decides. With pos 2, base 0, maxCount 4
        // and v 3, 2 < 1 fails and nothing moves. The other cases are not tried.
        if (pos < area - v) {
            if (base + pos < maxCount - v) {
                pos += v;
            }
        } else if (base + pos < maxCount - v) {
            base += v;
        } else if (v > 1 && maxCount >= area) {
            // Jumps to the last page: maxCount 20 and area 12 give base 8.
            base = (short) (maxCount - area);
        }
    }

    /**
     * 向前移动一行（width）
     */
    public void moveForwardWidth() {
        moveForward(width);
    }

    /**
     * 向前移动一步
     */
    public void moveForwardOne() {
        moveForward(1);
    }

    /**
     * 获取当前索引
     * 如果没有筛选，返回绝对位置
     * 如果有筛选，返回筛选后的索引值
     */
    public int getCurrentIndex() {
        int index = getAbsolutePos();
        // A filter with no matching rows leaves indices null, so the absolute position is returned
        // unchanged.
        if (filter == -1 || indices == null) return index;

        index = indices[index];
        return index;
    }

    /**
     * 获取指定位置的索引
     * 在有筛选的情况下返回筛选后的索引，否则返回基础索引
     */
    public int getIndexAt(int pos) {
        // The parameter shadows the field and is shifted by base. Only the unfiltered path reports
        // -1 past the end.
        pos += base;
        if (filter == -1 || indices == null) {
            if (pos >= getRowCount()) {
                return -1;
            }
            return pos;
        }

        pos = indices[pos];
        return pos;
    }

    /**
     * 获取筛选后的数量
     * 如果没有筛选，返回总行数
     * 如果有筛选，返回筛选后的数量
     */
    public int getFilteredCount() {
        if (filter == -1) {
            return getRowCount();
        } else {
            return filteredCount;
        }
    }

    /**
     * 获取指定行的类别
     * 由子类实现
     */
    abstract int getKind(int idx);

    /**
     * 获取总行数
     * 由子类实现
     */
    abstract int getRowCount();

    /**
     * 设置筛选条件
     * 参数：
     * 1. filterID：筛选条件（小于0表示不筛选）
     */
    public void setFilter(final int filterID) {
        // Setting the same filter again leaves the cursor untouched. A change resets pos and base
        // to the first row.
        if (filter != filterID) {
            pos = 0;
            base = 0;
            filter = filterID;
            if (indices != null) {
                indices = null;
            }
            // A negative filter leaves indices null and keeps the previous filteredCount.
            if (filter >= 0) {
                int cnt = 0;
                // 第一次遍历：统计匹配数量
                // 遍历所有行，统计符合筛选条件的行数。为了给indices开空间
                for (int i = 0; i < getRowCount(); i++) {
                    if (getKind(i) == filterID) {
                        ++cnt;
                    }
                }

                this.filteredCount = (short) cnt;

                // 第二次遍历：构建索引表
                // 再次遍历所有行，如果行类型与筛选条件匹配，则添加到索引表中
                // 只有大于0才记录
                if (this.filteredCount > 0) {
                    indices = new short[cnt];
                    int n = 0;
                    for (int i = 0; i < getRowCount(); ++i) {
                        if (getKind(i) == filterID) {
                            indices[n++] = (short) i;
                        }
                    }
                }
            }
        }
    }
}
