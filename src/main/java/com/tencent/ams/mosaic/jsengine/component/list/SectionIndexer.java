package com.tencent.ams.mosaic.jsengine.component.list;

import java.util.Arrays;

/**
 * Section 索引管理器，纯数据运算，零依赖（无 Android framework、无 JS engine）。
 * <p>
 * 维护 section 起始位置和总 item 数的映射，支持：
 * <ul>
 *   <li>以 section 为单位的数据重建（{@link #rebuild}）</li>
 *   <li>单 section 的 row 数设置（{@link #applyRowCount}）</li>
 *   <li>加法式增量变更（{@link #applyRowsDelta}）</li>
 *   <li>flat position 与 (section, row) 之间的双向转换</li>
 * </ul>
 */
public class SectionIndexer {

    private int mSectionCount = 0;

    /**
     * 每个 section 的 row 数
     */
    private int[] mRowCounts = new int[0];

    /**
     * 每个 section 起始位置的 flat position
     * mSectionStartPositions[i] 表示第 i 个 section 的起始 position
     */
    private int[] mSectionStartPositions = new int[0];

    /**
     * 列表总 item 数量（含 Header）
     */
    private int mTotalItemCount = 0;

    /**
     * 是否启用 section header
     */
    private boolean mHeaderEnabled;

    /**
     * 重建完整的 section 数据
     *
     * @param sectionCount section 总数
     * @param rowCounts    每个 section 的 row 数
     * @param headerEnabled 是否启用 section header
     */
    public void rebuild(int sectionCount, int[] rowCounts, boolean headerEnabled) {
        mSectionCount = sectionCount;
        // The array is kept, not copied. A caller who changes it later alters the row counts
        // without moving the start positions.
        mRowCounts = rowCounts != null ? rowCounts : new int[0];
        mHeaderEnabled = headerEnabled;
        mSectionStartPositions = new int[sectionCount];
        int position = 0;

        // Example: rows [2,0,3] with headers give starts [0,3,4] and a total of 8; without
        // headers, starts [0,2,2] and a total of 5. Sections beyond rowCounts count as 0 rows.
        for (int i = 0; i < mSectionCount; i++) {
            mSectionStartPositions[i] = position;
            if (headerEnabled) {
                position++;
            }
            position += i < mRowCounts.length ? mRowCounts[i] : 0;
        }
        mTotalItemCount = position;
    }

    /**
     * 获取列表总 item 数量（含 Header）
     */
    public int getTotalItemCount() {
        return mTotalItemCount;
    }

    /**
     * 获取 section 总数
     */
    public int getSectionCount() {
        return mSectionCount;
    }

    /**
     * 是否启用 section header
     */
    public boolean isHeaderEnabled() {
        return mHeaderEnabled;
    }

    /**
     * 获取指定 section 的 row 数
     *
     * @param sectionIndex section 索引
     * @return row 数，越界返回 0
     */
    public int getRowCount(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= mRowCounts.length) {
            return 0;
        }
        return mRowCounts[sectionIndex];
    }

    /**
     * 判断指定 position 是否为 Header 位置
     * 仅在 header 启用时可能返回 true
     */
    public boolean isSectionHeader(int position) {
        if (!mHeaderEnabled || position < 0 || position >= mTotalItemCount) {
            return false;
        }
        int sectionIndex = getSectionForPosition(position);
        return position == mSectionStartPositions[sectionIndex];
    }

    /**
     * 根据扁平化 position 获取所属 Section 索引
     */
    public int getSectionForPosition(int position) {
        if (mSectionCount == 0) {
            return 0;
        }
        // With headers on, every section takes at least one slot, so the starts strictly increase.
        int index = Arrays.binarySearch(mSectionStartPositions, position);
        if (index >= 0) {
            // Without headers an empty section starts where the next one does; the row belongs to
            // the last section starting there. Example: starts [0,2,2] and position 2 give section 2.
            while (index + 1 < mSectionCount && mSectionStartPositions[index + 1] == position) {
                index++;
            }
            return index;
        }
        // When not found, binarySearch returns -(insertion point)-1, so this yields the last
        // section starting before position. Example: starts [0,3,4] and position 2 give -2, hence
        // section 0.
        return -index - 2;
    }

    /**
     * 根据扁平化 position 获取 Row 索引
     * Header position 时返回 -1
     */
    public int getRowForPosition(int position) {
        int section = getSectionForPosition(position);
        // Requires at least one section and a position of 0 or more.
        int row = position - mSectionStartPositions[section];
        if (mHeaderEnabled) {
            if (row == 0) {
                // Header position，返回 -1
                return -1;
            }
            row = row - 1;
        }
        return row;
    }

    /**
     * 根据 section 和 row 获取 flat position，section 越界时返回 -1
     */
    public int getFlatPosition(int sectionIndex, int row) {
        if (sectionIndex < 0 || sectionIndex >= mSectionCount) {
            return -1;
        }
        int position = mSectionStartPositions[sectionIndex];
        if (row == -1) {
            // Header
            return position;
        }
        // row is not checked against the section's row count.
        return position + (mHeaderEnabled ? 1 : 0) + row;
    }

    /**
     * 获取指定 section 起始位置，section 索引越界时返回总 item 数。
     */
    public int getSectionStartPosition(int section) {
        if (section < 0 || section >= mSectionCount) {
            // Returning the total makes getSectionStartPosition(getSectionCount()) the end of the
            // last section.
            return mTotalItemCount;
        }
        return mSectionStartPositions[section];
    }

    /**
     * 增量更新：对某个 section 的 row 数施加 delta，并对后续 sections 的起始位置整体平移。
     *
     * @param sectionIndex 需要调整 row 数的 section 索引
     * @param delta        加法式增量（正数表示插入 row，负数表示删除 row）
     */
    public void applyRowsDelta(int sectionIndex, int delta) {
        if (sectionIndex < 0 || sectionIndex >= mSectionCount || delta == 0) {
            return;
        }
        if (sectionIndex >= mRowCounts.length) {
            return;
        }
        int oldRowCount = mRowCounts[sectionIndex];
        // The count is clamped at 0 and delta is recomputed. Example: 3 rows with delta -5 become
        // 0 rows, and later sections shift by -3, not -5.
        int newRowCount = Math.max(0, oldRowCount + delta);
        delta = newRowCount - oldRowCount;

        // 更新 rowCount
        mRowCounts[sectionIndex] = newRowCount;

        if (delta == 0) {
            return;
        }

        // 对后续 sections 的起始位置施加相同 delta
        for (int i = sectionIndex + 1; i < mSectionCount; i++) {
            mSectionStartPositions[i] += delta;
        }
        // 更新总数
        mTotalItemCount += delta;
    }

    /**
     * 设置指定 section 的 row 总数（绝对值，负数按 0 处理），并平移后续 sections 的起始位置。
     */
    public void applyRowCount(int sectionIndex, int rowCount) {
        if (sectionIndex < 0 || sectionIndex >= mSectionCount || sectionIndex >= mRowCounts.length) {
            return;
        }
        int targetRowCount = Math.max(0, rowCount);
        int delta = targetRowCount - mRowCounts[sectionIndex];
        if (delta == 0) {
            return;
        }
        mRowCounts[sectionIndex] = targetRowCount;
        for (int i = sectionIndex + 1; i < mSectionCount; i++) {
            mSectionStartPositions[i] += delta;
        }
        mTotalItemCount += delta;
    }

    /**
     * 根据当前 mRowCounts 重新计算所有 section 起始位置和总数。
     */
    private void recomputePositions() {
        int position = 0;
        for (int i = 0; i < mSectionCount; i++) {
            mSectionStartPositions[i] = position;
            if (mHeaderEnabled) {
                position++;
            }
            position += i < mRowCounts.length ? mRowCounts[i] : 0;
        }
        mTotalItemCount = position;
    }
}
