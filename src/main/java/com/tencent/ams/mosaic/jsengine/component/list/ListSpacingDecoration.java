/*
 * Gives each list child a top offset from SectionIndexer lookups: section spacing above headers
 * after the first section, or above row 0 of later sections when headers are off, and item spacing
 * above every row after a section's first. The pixel values from the setters are read on each
 * offset pass, and each is cut to an int, so 7.9 px gives 7.
 */
package com.tencent.ams.mosaic.jsengine.component.list;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 间距 ItemDecoration
 * 为 Row item 和 Section 之间添加间距
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {

    private final SectionIndexer mIndexer;

    private float mItemSpacingPx = 0;
    private float mSectionSpacingPx = 0;

    public ListSpacingDecoration(@NonNull SectionIndexer indexer) {
        mIndexer = indexer;
    }

    public void setItemSpacing(float spacingPx) {
        mItemSpacingPx = spacingPx;
    }

    public void setSectionSpacing(float spacingPx) {
        mSectionSpacingPx = spacingPx;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A child that has no adapter position, for example one being removed, keeps a zero
        // offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // 第一个 item 不需要间距
        if (position == 0) {
            return;
        }

        boolean isHeader = mIndexer.isSectionHeader(position);
        int section = mIndexer.getSectionForPosition(position);

        // The header of section 0 gets no offset; its position is 0, which returns above.
        if (isHeader && section > 0) {
            // Header 前添加 Section 间距
            outRect.top = (int) mSectionSpacingPx;
        } else if (!isHeader) {
            int row = mIndexer.getRowForPosition(position);
            // Example with headers off and row counts [2,3]: position 2 is section 1 row 0, so it
            // gets section spacing, while position 3 is row 1 and gets item spacing.
            if (row == 0 && !mIndexer.isHeaderEnabled() && section > 0) {
                // headerEnabled=false 时，每个 section 的 row 0 是该 section 第一个 item，
                // 需要在上方添加 section 间距以视觉区分 section。
                outRect.top = (int) mSectionSpacingPx;
            } else if (row > 0) {
                // Row 之间添加 Item 间距
                outRect.top = (int) mItemSpacingPx;
            }
        }
    }
}
