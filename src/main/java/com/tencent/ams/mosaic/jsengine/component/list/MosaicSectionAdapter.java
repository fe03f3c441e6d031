/*
 * Bridges SectionIndexer positions to components made by JS callbacks. The item count comes from
 * the indexer, and view types come from synchronous JS calls, with header types shifted by
 * HEADER_TYPE_OFFSET so one int space holds both kinds. Each holder wraps its component's view in
 * a FrameLayout. Binding runs the JS bind callbacks and reports item positions for exposure
 * tracking, and recycling runs the unbind and then the recycle callbacks using the section, row
 * and viewType saved at bind time. JS calls slower than 50 ms are logged.
 */
package com.tencent.ams.mosaic.jsengine.component.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.ams.mosaic.jsengine.component.ComponentBase;
import com.tencent.ams.mosaic.utils.MLog;

/**
 * 基于 Mosaic Component 的 Section Adapter
 * 支持 Section Header，每个 item 对应一个 Component 实例
 */
public class MosaicSectionAdapter extends RecyclerView.Adapter<MosaicSectionAdapter.ComponentViewHolder> {

    /**
     * ViewType 偏移量：区分 headerType 和 itemType
     * header 的 viewType = HEADER_TYPE_OFFSET + headerType
     */
    static final int HEADER_TYPE_OFFSET = 10000;

    private static final String TAG = "MosaicSectionAdapter";

    private final ListContainerImpl mList;
    private final SectionIndexer mIndexer;

    /**
     * ViewHolder：持有 Component 和位置信息。
     * 使用容器 FrameLayout 作为 itemView，
     * component 的 View 作为容器的一个子 View。
     */
    static class ComponentViewHolder extends RecyclerView.ViewHolder {
        /**
         * May be null when neither a pre-created component nor the JS create callback gave one.
         */
        ComponentBase component;
        /**
         * Saved on each bind so onViewRecycled can report the item without looking up its position
         * again.
         */
        int section;
        /**
         * item 的 row 索引，header 时为 -1。
         */
        int row;
        boolean isHeader;
        /**
         * item 的 viewType，回收回调时传给 JS 层。
         */
        int viewType;

        ComponentViewHolder(@NonNull FrameLayout itemView) {
            super(itemView);
        }
    }

    public MosaicSectionAdapter(@NonNull ListContainerImpl list, @NonNull SectionIndexer indexer) {
        mList = list;
        mIndexer = indexer;
    }

    @Override
    public int getItemCount() {
        return mIndexer.getTotalItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Timing sits in finally, so a slow call is logged even when the JS call throws.
        long startTime = System.currentTimeMillis();
        try {
            if (mIndexer.isSectionHeader(position)) {
                int sectionIndex = mIndexer.getSectionForPosition(position);
                int headerType = mList.callJsIntSync(mList.mHeaderTypeCallback, sectionIndex);
                // Example: headerType 3 gives viewType 10003, and onCreateViewHolder subtracts the
                // offset again. Item types at or above 10000 would be taken for headers there.
                return headerType + HEADER_TYPE_OFFSET;
            } else {
                int sectionIndex = mIndexer.getSectionForPosition(position);
                int row = mIndexer.getRowForPosition(position);
                int itemType = mList.callJsIntSync(mList.mItemTypeCallback, sectionIndex, row);
                return itemType;
            }
        } finally {
            long cost = System.currentTimeMillis() - startTime;
            if (cost > 50) {
                MLog.w(TAG, "getItemViewType: cost " + cost + "ms for position=" + position);
            }
        }
    }

    @NonNull
    @Override
    public ComponentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        boolean isHeader = viewType >= HEADER_TYPE_OFFSET;
        // Any viewType, header or item, is looked up in the pre-created pool first, and only a
        // null result leads to creating the component synchronously through JS.
        ComponentBase component = mList.pollPreCreatedComponent(viewType);
        // 如果没有预创建的 component，同步创建
        if (component == null) {
            long startTime = System.currentTimeMillis();
            if (isHeader) {
                component = mList.callJsCreateSync(mList.mCreateHeaderCallback,
                        viewType - HEADER_TYPE_OFFSET);
            } else {
                component = mList.callJsCreateSync(mList.mCreateItemCallback, viewType);
            }
            long cost = System.currentTimeMillis() - startTime;
            if (cost > 50) {
                MLog.w(TAG, "onCreateViewHolder: create component cost " + cost + "ms for viewType=" + viewType);
            }
        }

        // 创建容器 FrameLayout
        FrameLayout wrapper = new FrameLayout(parent.getContext());
        // header 无内容时设置 0 高度，避免空 header 占位
        if (isHeader && component == null) {
            // A header with no component gets a zero-height wrapper so it takes no space. An item
            // with no component keeps a WRAP_CONTENT wrapper and only logs a warning.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, 0);
            wrapper.setLayoutParams(layoutParams);
        } else {
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            wrapper.setLayoutParams(layoutParams);
        }

        // 将 Component 的 view 添加到容器中
        if (component != null && component.getView() != null) {
            // A View can have only one parent; adding it while still attached elsewhere throws an
            // IllegalStateException.
            View componentView = component.getView();
            // 移除可能的旧父 View
            if (componentView.getParent() != null) {
                ((ViewGroup) componentView.getParent()).removeView(componentView);
            }
            // 按 Component 的宽高设置子 View 尺寸，无效值时回退为 MATCH_PARENT / WRAP_CONTENT
            int width = (int) component.getWidthPx();
            int height = (int) component.getHeightPx();
            // Example: width 0 or 0.5 (cut to 0) becomes MATCH_PARENT, while -1 (MATCH_PARENT), -2
            // (WRAP_CONTENT) and 320 are kept. A height that fails the same test becomes
            // WRAP_CONTENT instead.
            if (width <= 0 && width != ViewGroup.LayoutParams.MATCH_PARENT && width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (height <= 0 && height != ViewGroup.LayoutParams.MATCH_PARENT && height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            FrameLayout.LayoutParams componentLayoutParams = new FrameLayout.LayoutParams(width, height);
            wrapper.addView(componentView, componentLayoutParams);
        } else {
            if (!isHeader) {
                MLog.w(TAG, "onCreateViewHolder: component is null for viewType=" + viewType);
            }
        }

        // section, row and viewType stay at their defaults until the first bind fills them.
        ComponentViewHolder holder = new ComponentViewHolder(wrapper);
        holder.component = component;
        holder.isHeader = isHeader;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ComponentViewHolder holder, int position) {
        int sectionIndex = mIndexer.getSectionForPosition(position);
        holder.section = sectionIndex;

        // Headers store row -1 and run the header bind callback only when a component exists;
        // headers are never reported for exposure.
        if (mIndexer.isSectionHeader(position)) {
            holder.isHeader = true;
            holder.row = -1;
            if (holder.component != null) {
                mList.callJsWithComponent(mList.mBindHeaderCallback, holder.component, sectionIndex);
            }
        } else {
            int row = mIndexer.getRowForPosition(position);
            // The holder's view type is the one it was created with, so it matches what the JS
            // item callback returned for this position.
            int itemViewType = holder.getItemViewType();
            holder.isHeader = false;
            // 记录 row 和 viewType，供回收时的回调使用
            holder.row = row;
            holder.viewType = itemViewType;

            mList.callJsWithComponent(mList.mBindItemCallback, holder.component, sectionIndex, row, itemViewType);

            // item 绑定完成后通知曝光追踪器该 position 已重新绑定
            mList.notifyExposureBind(position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull ComponentViewHolder holder) {
        // Headers and holders with no component skip both callbacks. Each callback runs only if
        // registered, and unbind always runs before recycle.
        if (holder.isHeader || holder.component == null) {
            return;
        }

        // item 回收时先调用解绑回调，再调用回收回调
        if (mList.mUnbindItemCallback != null) {
            mList.callJsWithComponent(mList.mUnbindItemCallback, holder.component,
                    holder.section, holder.row, holder.viewType);
        }
        if (mList.mRecycleItemCallback != null) {
            mList.callJsWithComponent(mList.mRecycleItemCallback, holder.component,
                    holder.section, holder.row, holder.viewType);
        }
    }
}
