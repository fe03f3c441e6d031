package com.tencent.ams.mosaic.jsengine.component.list;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 列表 Item 曝光追踪器
 * 通过判断 item 在视口中的可见比例触发曝光事件。
 * <p>
 * 提供两级曝光：
 * <ul>
 *   <li>普通曝光：item 进入 RecyclerView 可见范围即触发</li>
 *   <li>有效曝光：item 可见比例 ≥ 50% 且持续 ≥ 1000ms 触发</li>
 * </ul>
 */
public class ItemExposureTracker {

    /**
     * 有效曝光判定的可见比例阈值
     */
    private static final float EFFECTIVE_VISIBLE_RATIO = 0.5f;

    /**
     * 有效曝光判定的持续时长（毫秒）
     */
    private static final long EFFECTIVE_DURATION_MS = 1000L;

    /**
     * 有效曝光检测间隔（毫秒）
     */
    private static final long CHECK_INTERVAL_MS = 200L;

    /**
     * 曝光事件回调
     */
    public interface ExposureListener {
        /**
         * 普通曝光回调
         *
         * @param section Section 索引
         * @param row     Row 索引
         */
        void onItemExposure(int section, int row);

        /**
         * 有效曝光回调
         *
         * @param section Section 索引
         * @param row     Row 索引
         */
        void onItemEffectiveExposure(int section, int row);
    }

    private final RecyclerView mRecyclerView;
    private final SectionIndexer mIndexer;
    private final ExposureListener mListener;
    /**
     * Posted runnables run on the main thread, where RecyclerView also delivers scroll and layout
     * callbacks. The collections below have no locking, so the public methods belong on that
     * thread too.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 已触发普通曝光的 item flatPosition 集合
     */
    private final Set<Integer> mImpressionFired = new HashSet<>();

    /**
     * 有效曝光 pending 跟踪表：flatPosition -> 首次达到阈值的时间戳
     */
    private final Map<Integer, Long> mEffectivePendingTimestamps = new HashMap<>();

    /**
     * 已触发有效曝光的 item flatPosition 集合
     */
    private final Set<Integer> mEffectiveFired = new HashSet<>();

    /**
     * 标记是否已有 pending 的检测 runnable，避免重复调度
     */
    private boolean mCheckScheduled = false;

    private boolean mAttached = false;

    /**
     * 定时检查 Runnable：延迟 200ms 后重新计算可见性
     */
    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before checking because checkExposure may call scheduleCheck
            // again. Clearing it afterwards would turn that call into a no-op and stop the
            // polling.
            mCheckScheduled = false;
            checkExposure();
        }
    };

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            checkExposure();
        }
    };

    /**
     * 布局变化 Runnable 引用，用于安全移除
     */
    private final Runnable mLayoutCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkExposure();
        }
    };

    /**
     * 布局变化监听：重新布局后触发可见性检查
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = (v, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
        // 确保 RecyclerView 重新测量/布局后，可见性检测仍然能正确触发
        // 使用 handler.post 避免在 layout 回调中嵌套 layout
        mHandler.removeCallbacks(mLayoutCheckRunnable);
        mHandler.post(mLayoutCheckRunnable);
    };

    public ItemExposureTracker(@NonNull RecyclerView recyclerView,
            @NonNull SectionIndexer indexer,
            @NonNull ExposureListener listener) {
        mRecyclerView = recyclerView;
        mIndexer = indexer;
        mListener = listener;
    }

    /**
     * 开始监听 RecyclerView 滚动
     */
    public void attach() {
        // A second attach would otherwise register both listeners twice.
        if (mAttached) {
            return;
        }
        mAttached = true;
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecyclerView.addOnLayoutChangeListener(mLayoutChangeListener);
    }

    /**
     * 停止监听并清理资源
     */
    public void detach() {
        if (!mAttached) {
            return;
        }
        mAttached = false;
        mRecyclerView.removeOnScrollListener(mScrollListener);
        mRecyclerView.removeOnLayoutChangeListener(mLayoutChangeListener);
        // Queued checks are removed so nothing runs after detach. State is cleared as well, so a
        // later attach reports both exposure kinds again for every visible item.
        mHandler.removeCallbacks(mCheckRunnable);
        mHandler.removeCallbacks(mLayoutCheckRunnable);
        mCheckScheduled = false;
        mImpressionFired.clear();
        mEffectivePendingTimestamps.clear();
        mEffectiveFired.clear();
    }

    /**
     * 当 item 被 bind（可能是复用或新创建）时调用，重置该 position 的普通曝光状态
     *
     * @param flatPosition 扁平化 position
     */
    public void onBind(int flatPosition) {
        // Only the ordinary impression is reset. A rebound item reports onItemExposure again on
        // the next check, but an item whose effective exposure already fired does not repeat it.
        mImpressionFired.remove(flatPosition);
    }

    /**
     * 重置所有检测状态
     */
    public void resetAll() {
        mImpressionFired.clear();
        mEffectivePendingTimestamps.clear();
        mEffectiveFired.clear();
    }

    /**
     * 失效指定区间的曝光状态。
     * 仅清除指定区间内的 position，对其他 position 保持曝光状态。
     *
     * @param startFlatPosition 起始 position（含）
     * @param count             失效的 item 数量
     */
    public void invalidateRange(int startFlatPosition, int count) {
        if (count <= 0) {
            return;
        }
        for (int pos = startFlatPosition; pos < startFlatPosition + count; pos++) {
            mImpressionFired.remove(pos);
            mEffectivePendingTimestamps.remove(pos);
            mEffectiveFired.remove(pos);
        }
    }

    /**
     * 数据插入后，将 startPosition 及之后的所有 position key 整体后移 count。
     * 由于插入会导致后续所有 item 的 flatPosition 变化，需要同步调整三个追踪集合的 key。
     *
     * @param startFlatPosition 插入起始 position
     * @param count             插入数量
     */
    public void shiftPositionsAfterInsert(int startFlatPosition, int count) {
        if (count <= 0) {
            return;
        }
        // 后移 impressionFired 中 >= startFlatPosition 的 key
        Set<Integer> newImpressionFired = shiftSet(mImpressionFired, startFlatPosition, count);
        mImpressionFired.clear();
        mImpressionFired.addAll(newImpressionFired);

        // 后移 effectiveFired 中 >= startFlatPosition 的 key
        Set<Integer> newEffectiveFired = shiftSet(mEffectiveFired, startFlatPosition, count);
        mEffectiveFired.clear();
        mEffectiveFired.addAll(newEffectiveFired);

        // 后移 effectivePendingTimestamps 的 key
        Map<Integer, Long> newTimestamps = new HashMap<>(mEffectivePendingTimestamps.size());
        for (Map.Entry<Integer, Long> entry : mEffectivePendingTimestamps.entrySet()) {
            int key = entry.getKey();
            if (key >= startFlatPosition) {
                key += count;
            }
            newTimestamps.put(key, entry.getValue());
        }
        mEffectivePendingTimestamps.clear();
        mEffectivePendingTimestamps.putAll(newTimestamps);
    }

    /**
     * 数据删除后，将删除区间之后的所有 position key 整体前移 count。
     * 由于删除会导致后续所有 item 的 flatPosition 变化，需要同步调整三个追踪集合的 key。
     *
     * @param startFlatPosition 删除起始 position
     * @param count             删除数量
     */
    public void shiftPositionsAfterRemove(int startFlatPosition, int count) {
        if (count <= 0) {
            return;
        }
        // 先清除即将删除的范围（这些 key 对应已删除的 item，不需要保留曝光状态）
        invalidateRange(startFlatPosition, count);

        // 前移 impressionFired 中 >= startFlatPosition+count 的 key
        Set<Integer> newImpressionFired = shiftSet(mImpressionFired, startFlatPosition + count, -count);
        mImpressionFired.clear();
        mImpressionFired.addAll(newImpressionFired);

        // 前移 effectiveFired 中 >= startFlatPosition+count 的 key
        Set<Integer> newEffectiveFired = shiftSet(mEffectiveFired, startFlatPosition + count, -count);
        mEffectiveFired.clear();
        mEffectiveFired.addAll(newEffectiveFired);

        // 前移 effectivePendingTimestamps 的 key
        Map<Integer, Long> newTimestamps = new HashMap<>(mEffectivePendingTimestamps.size());
        for (Map.Entry<Integer, Long> entry : mEffectivePendingTimestamps.entrySet()) {
            int key = entry.getKey();
            if (key >= startFlatPosition + count) {
                key -= count;
            }
            newTimestamps.put(key, entry.getValue());
        }
        mEffectivePendingTimestamps.clear();
        mEffectivePendingTimestamps.putAll(newTimestamps);
    }

    /**
     * 将集合中 >= fromPosition 的所有 key 加上 delta（delta 为负数表示前移）
     */
    private static Set<Integer> shiftSet(@NonNull Set<Integer> source, int fromPosition, int delta) {
        // A new set is built because shifting in place could move a key onto one not yet visited,
        // such as 5 becoming 7 while 7 is still present.
        Set<Integer> result = new HashSet<>(source.size());
        for (int key : source) {
            if (key >= fromPosition) {
                key += delta;
            }
            result.add(key);
        }
        return result;
    }

    /**
     * 检查当前可见 item 的曝光状态
     */
    private void checkExposure() {
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        // Only LinearLayoutManager and its subclasses are supported. With any other manager, no
        // exposure is ever reported.
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisible = linearLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = linearLayoutManager.findLastVisibleItemPosition();

        // Returning here keeps any pending entries and schedules no further check.
        if (firstVisible == RecyclerView.NO_POSITION) {
            return;
        }

        boolean hasPendingEffective = false;

        for (int flatPos = firstVisible; flatPos <= lastVisible; flatPos++) {
            if (mIndexer.isSectionHeader(flatPos)) {
                // Header 不触发曝光
                continue;
            }

            int section = mIndexer.getSectionForPosition(flatPos);
            int row = mIndexer.getRowForPosition(flatPos);
            if (row < 0) {
                continue;
            }

            // 普通曝光：item 进入 RecyclerView 可见范围即触发
            if (!mImpressionFired.contains(flatPos)) {
                // The position is marked before the listener runs, so a nested check triggered
                // from the listener cannot report it twice.
                mImpressionFired.add(flatPos);
                mListener.onItemExposure(section, row);
            }

            // 有效曝光：可见比例 >= 50%
            if (!mEffectiveFired.contains(flatPos)) {
                float visibleRatio = getVisibleRatio(flatPos);
                // Dropping below 0.5 removes the entry, which restarts the timer. Example: an item
                // reaching 50% at t=0 fires at the first check at or after t=1000, whether that
                // check comes from polling or from scrolling.
                if (visibleRatio >= EFFECTIVE_VISIBLE_RATIO) {
                    Long startTime = mEffectivePendingTimestamps.get(flatPos);
                    if (startTime == null) {
                        // 首次达到阈值，记录时间戳
                        mEffectivePendingTimestamps.put(flatPos, System.currentTimeMillis());
                        hasPendingEffective = true;
                    } else if (System.currentTimeMillis() - startTime >= EFFECTIVE_DURATION_MS) {
                        // 可见时长达标，触发有效曝光
                        mEffectiveFired.add(flatPos);
                        // This fires once per position until invalidateRange, resetAll or detach
                        // clears it.
                        mEffectivePendingTimestamps.remove(flatPos);
                        mListener.onItemEffectiveExposure(section, row);
                    } else {
                        // 已记录时间戳但时长未达标，需继续检查
                        hasPendingEffective = true;
                    }
                } else {
                    // 可见比例不足，移除 pending 记录
                    mEffectivePendingTimestamps.remove(flatPos);
                }
            }
        }

        // 清理不再可见的 pending 条目（取消时机：item 离开视口）
        Iterator<Map.Entry<Integer, Long>> iterator = mEffectivePendingTimestamps.entrySet().iterator();
        // The loop above only visits visible positions, so entries for items that left the
        // viewport are dropped here. Otherwise a returning item would keep its old timestamp and
        // could fire at once.
        while (iterator.hasNext()) {
            Map.Entry<Integer, Long> entry = iterator.next();
            int flatPos = entry.getKey();
            if (flatPos < firstVisible || flatPos > lastVisible) {
                iterator.remove();
            }
        }

        // 如果还有 pending 的有效曝光检测，调度下一次检查
        if (hasPendingEffective || !mEffectivePendingTimestamps.isEmpty()) {
            // Polling stops once nothing is pending. After that, checks come only from scrolling
            // or layout changes.
            scheduleCheck();
        }
    }

    /**
     * 计算指定 item 在 RecyclerView 中的可见比例
     *
     * @param flatPosition 扁平化 position
     * @return 可见比例，范围 0.0 ~ 1.0
     */
    private float getVisibleRatio(int flatPosition) {
        // The holder is null when the position is not laid out. A ratio of 0 then drops any
        // pending entry.
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(flatPosition);
        if (holder == null) {
            return 0f;
        }

        View itemView = holder.itemView;
        // The size along the scroll direction is compared: widths in a horizontal list, heights
        // otherwise. Example: 200 of 400 px visible gives 0.5, which qualifies.
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        boolean horizontal = layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL;
        int itemSize = horizontal ? itemView.getWidth() : itemView.getHeight();
        if (itemSize <= 0) {
            return 0f;
        }

        Rect visibleRect = new Rect();
        boolean isVisible = itemView.getLocalVisibleRect(visibleRect);
        if (!isVisible) {
            return 0f;
        }

        return (float) (horizontal ? visibleRect.width() : visibleRect.height()) / (float) itemSize;
    }

    /**
     * 调度下一次有效曝光检测
     */
    private void scheduleCheck() {
        // At most one delayed check is queued, however many scroll events arrive within the
        // interval.
        if (mCheckScheduled) {
            return;
        }
        mCheckScheduled = true;
        mHandler.postDelayed(mCheckRunnable, CHECK_INTERVAL_MS);
    }
}
