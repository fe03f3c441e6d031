/*
 * Hosts a vertical RecyclerView with a sticky-header overlay inside a FrameLayout, and drives both
 * from JavaScript callbacks. JS supplies the section count and the rows in each section, creates
 * and binds header and item components, and receives scroll and exposure events. Row counts are
 * read into one SectionIndexer that maps (section, row) to flat adapter positions, and the
 * adapter, spacing decoration, sticky helper and exposure tracker all share that instance.
 * Structural changes either rebuild the indexer and refresh fully, or patch it by a row delta and
 * send ranged adapter notifications, queued to the main thread until the list is idle and not
 * laying out. The nested pre-creator fills per-view-type queues with components one at a time, for
 * later polling through pollPreCreatedComponent.
 */
package com.tencent.ams.mosaic.jsengine.component.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.ams.hippo.quickjs.android.JSFloat64;
import com.tencent.ams.hippo.quickjs.android.JSFunction;
import com.tencent.ams.hippo.quickjs.android.JSInt;
import com.tencent.ams.hippo.quickjs.android.JSNumber;
import com.tencent.ams.hippo.quickjs.android.JSObject;
import com.tencent.ams.hippo.quickjs.android.JSValue;
import com.tencent.ams.mosaic.jsengine.JSEngine;
import com.tencent.ams.mosaic.jsengine.component.BasicComponent;
import com.tencent.ams.mosaic.jsengine.component.ComponentBase;
import com.tencent.ams.mosaic.utils.MLog;
import com.tencent.ams.mosaic.utils.MosaicUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 原生列表容器，内部持有 RecyclerView，通过 JS 回调绑定数据
 */
public class ListContainerImpl extends BasicComponent implements ListComponent {

    private static final String TAG = "ListContainerImpl";
    /**
     * Upper bound for each blocking JS call. On timeout the sync helpers log and return whatever
     * their result holder has, which is null or 0.
     */
    private static final long JS_CALL_TIMEOUT_MS = 1000L;

    // ==================== 内部组件 ====================

    private final FrameLayout mRootView;
    /**
     * The anonymous subclass reads mScrollEnabled on every call, so toggling scrolling takes
     * effect on the next touch without reconfiguring the view.
     */
    private final RecyclerView mRecyclerView;
    /**
     * Starts GONE; updateStickyHeaderVisibility shows it only when both header flags are set and
     * at least one section exists.
     */
    private final FrameLayout mStickyHeaderContainer;
    private final MosaicSectionAdapter mAdapter;
    /**
     * Final and package-visible. The same instance is handed to the adapter, decoration, sticky
     * helper and tracker, so it is changed in place by rebuild and applyRowsDelta and never
     * replaced.
     */
    final SectionIndexer mIndexer;

    /**
     * Assigned once in setupLayoutManager. The visible-position getters and non-animated
     * scrollToPosition read it directly.
     */
    private LinearLayoutManager mLayoutManager;
    private ListSpacingDecoration mSpacingDecoration;
    private StickyHeaderHelper mStickyHeaderHelper;

    // ==================== 状态 ====================

    private int mSectionCount;
    /**
     * Whether each section has a header slot among the flat positions. It is passed to the indexer
     * on rebuild and is also required, together with mStickyHeaderEnabled, before the sticky
     * overlay is shown.
     */
    private boolean mSectionHeaderEnabled;
    /**
     * Defaults to true, so the overlay appears as soon as section headers are enabled and sections
     * exist.
     */
    private boolean mStickyHeaderEnabled = true;
    /**
     * Both spacing values stay in dp here and are converted to pixels only when pushed to the
     * decoration.
     */
    private float mItemSpacingDp;
    private float mSectionSpacingDp;
    /**
     * Read only by the RecyclerView overrides in the constructor; defaults to true.
     */
    private boolean mScrollEnabled = true;
    /**
     * Created in the constructor, yet every use below still null-checks it.
     */
    private ItemExposureTracker mExposureTracker;
    /**
     * Emptied when the list is removed from its parent and re-enabled when it is added back.
     */
    private final ViewPreCreator mViewPreCreator = new ViewPreCreator(this);

    // JS 回调 FunctionRef
    JSFunction mRowCountCallback;
    /**
     * These callback fields are package-visible so ViewPreCreator can read the create callbacks
     * directly. Each is null until its setter runs, and every call helper below treats a null
     * function as a no-op or an empty result.
     */
    JSFunction mCreateHeaderCallback;
    JSFunction mBindHeaderCallback;
    JSFunction mCreateItemCallback;
    JSFunction mBindItemCallback;
    JSFunction mUnbindItemCallback;
    JSFunction mRecycleItemCallback;
    JSFunction mOnItemExposureCallback;
    JSFunction mOnItemEffectiveExposureCallback;
    JSFunction mHeaderTypeCallback;
    JSFunction mItemTypeCallback;
    /**
     * Called on each onScrolled with the first and last visible section and row.
     */
    JSFunction mOnScrollListener;
    /**
     * Receives the current and previous accumulated offsets, converted to dp.
     */
    JSFunction mDidScrollCallback;
    /**
     * Called with no arguments whenever the scroll state returns to idle.
     */
    JSFunction mDidEndScrollCallback;

    // 滚动距离追踪
    private int mAccumulatedScrollX;
    /**
     * Running pixel sums of the onScrolled deltas, updated nowhere else. getScrollPosition reports
     * the Y sum in dp.
     */
    private int mAccumulatedScrollY;

    /**
     * Kept in a field so it can be removed and re-added when the view is detached and attached.
     */
    private RecyclerView.OnScrollListener mScrollListener;

    /**
     * Builds the view tree, then creates the indexer before the adapter, decoration, scroll
     * listener and tracker, because each of those takes the indexer. The indexer stays empty until
     * a setter or notify call triggers a rebuild.
     */
    public ListContainerImpl(Context context, String id, float width, float height) {
        super(context, id, width, height);

        // 根容器
        mRootView = new FrameLayout(context);

        // RecyclerView
        mRecyclerView = new RecyclerView(context) {
            @Override
            public boolean canScrollVertically(int direction) {
                // Scrolling is blocked only on the vertical axis. The layout manager is vertical,
                // so this is the only axis it scrolls. Touch drags and flings ask the layout
                // manager, not this method, so the touch handlers below stop them, while
                // programmatic scrollToPosition still moves the list.
                return mScrollEnabled && super.canScrollVertically(direction);
            }

            // While scrolling is disabled the list does not intercept touches, so its children
            // keep receiving them.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                return mScrollEnabled && super.onInterceptTouchEvent(e);
            }

            // It also does not consume touches, so they return to the parent instead of starting a
            // drag or fling.
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                return mScrollEnabled && super.onTouchEvent(e);
            }
        };
        // Turns off the overscroll edge effect at both ends.
        mRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        // 吸顶 Header 容器（在 RecyclerView 之上）
        mStickyHeaderContainer = new FrameLayout(context);
        mStickyHeaderContainer.setVisibility(View.GONE);

        // 添加到根容器：RecyclerView 在下，StickyHeader 在上
        mRootView.addView(mRecyclerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // WRAP_CONTENT height keeps the overlay to the height of the header it holds, so the rest
        // of the list stays uncovered.
        mRootView.addView(mStickyHeaderContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 初始化 SectionIndexer 和 Adapter
        mIndexer = new SectionIndexer();
        // The adapter gets this container and the same indexer instance that the decoration,
        // sticky helper and tracker receive below.
        mAdapter = new MosaicSectionAdapter(this, mIndexer);
        mRecyclerView.setAdapter(mAdapter);

        // 配置 LayoutManager
        setupLayoutManager();

        // 配置间距
        setupSpacingDecoration();

        // 配置滚动监听
        setupScrollListener();

        // 配置曝光追踪
        setupExposureTracker();
    }

    // ==================== ComponentBase ====================

    @Override
    public View getView() {
        // Returns the FrameLayout root rather than the RecyclerView, so the sticky overlay is laid
        // out together with the list.
        return mRootView;
    }

    // ==================== JS 调用辅助 ====================

    /**
     * 同步调用 JS 回调并获取返回的 ComponentBase（阻塞等待，最多 JS_CALL_TIMEOUT_MS 毫秒）
     */
    @Nullable
    ComponentBase callJsCreateSync(@Nullable JSFunction function, Object... args) {
        // Returns null without calling JS when either the callback or the engine is missing.
        if (function == null || getJSEngine() == null) {
            return null;
        }

        // One-element arrays act as final holders the anonymous listener can write into; the value
        // is read after the latch wait.
        final ComponentBase[] result = new ComponentBase[1];
        final CountDownLatch latch = new CountDownLatch(1);

        // The calling thread blocks on the latch until onSuccess or onFail runs. If neither runs
        // within the timeout, the method continues and returns null.
        getJSEngine().callJsFunction(function, args, new JSEngine.JsFunctionCallListener() {
            @Override
            public void onSuccess(JSFunction function, JSValue returnValue) {
                // Only a JS object that wraps a Java ComponentBase counts. A number, a plain
                // object or undefined leaves the result null.
                if (returnValue instanceof JSObject) {
                    Object javaObject = ((JSObject) returnValue).getJavaObject();
                    if (javaObject instanceof ComponentBase) {
                        result[0] = (ComponentBase) javaObject;
                    }
                }
                latch.countDown();
            }

            @Override
            public void onFail(JSFunction function) {
                MLog.w(TAG, "callJsCreateSync onFail");
                latch.countDown();
            }
        });

        try {
            // After a timeout, a late callback can still write into result and count down the
            // latch, but nothing reads them any more.
            if (!latch.await(JS_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                MLog.e(TAG, "callJsCreateSync timed out");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the returned value is
            // whatever had been set before the interrupt, usually null.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * 同步调用 JS 回调并获取返回的 int 值（阻塞等待，最多 JS_CALL_TIMEOUT_MS 毫秒）
     * 注意：调用方不应在 JS 线程上调用此方法，否则可能死锁
     */
    int callJsIntSync(@Nullable JSFunction function, Object... args) {
        // Returns 0 for a missing function or engine, a failure, a timeout and a non-numeric
        // result alike, so callers cannot tell zero from an error.
        if (function == null || getJSEngine() == null) {
            return 0;
        }

        final int[] result = {0};
        final CountDownLatch latch = new CountDownLatch(1);

        getJSEngine().callJsFunction(function, args, new JSEngine.JsFunctionCallListener() {
            @Override
            public void onSuccess(JSFunction function, JSValue returnValue) {
                // Conversion order: an exact int first, then a double truncated toward zero (3.9
                // gives 3, -1.5 gives -1), then any other JSNumber through getInt.
                if (returnValue instanceof JSInt) {
                    result[0] = ((JSInt) returnValue).getInt();
                } else if (returnValue instanceof JSFloat64) {
                    result[0] = (int) ((JSFloat64) returnValue).getFloat();
                } else if (returnValue instanceof JSNumber) {
                    result[0] = ((JSNumber) returnValue).getInt();
                }
                latch.countDown();
            }

            @Override
            public void onFail(JSFunction function) {
                latch.countDown();
            }
        });

        try {
            if (!latch.await(JS_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                MLog.e(TAG, "callJsIntSync timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * 在当前线程内直接调用 JS 回调获取 int 值（不使用 latch 等待）。
     * 适用于：在 JS 线程上批量同步读取 JS 数据（如 rebuildIndexer）。
     */
    int callJsIntInCurrentThread(@Nullable JSFunction function, Object... args) {
        // Has the same missing-function and missing-engine rule as the sync variant, but never
        // blocks.
        if (function == null || getJSEngine() == null) {
            return 0;
        }

        final int[] result = {0};
        // result is read right after this call returns, so a value comes back only if the listener
        // ran during callJsFunctionInCurrentThread; otherwise the result is 0.
        getJSEngine().callJsFunctionInCurrentThread(function, args, new JSEngine.JsFunctionCallListener() {
            @Override
            public void onSuccess(JSFunction function, JSValue returnValue) {
                if (returnValue instanceof JSInt) {
                    result[0] = ((JSInt) returnValue).getInt();
                } else if (returnValue instanceof JSFloat64) {
                    result[0] = (int) ((JSFloat64) returnValue).getFloat();
                } else if (returnValue instanceof JSNumber) {
                    result[0] = ((JSNumber) returnValue).getInt();
                }
            }

            @Override
            public void onFail(JSFunction function) {
                // 静默失败，返回 0
            }
        });
        return result[0];
    }

    /**
     * 异步调用 JS 回调（fire-and-forget）
     */
    void callJsVoidAsync(@Nullable JSFunction function, Object... args) {
        // Passes a null listener, so both the return value and any failure are dropped.
        if (function == null || getJSEngine() == null) {
            return;
        }
        getJSEngine().callJsFunction(function, args, null);
    }

    /**
     * 异步调用带 Component ID 的 JS 回调（fire-and-forget）
     */
    void callJsWithComponent(@Nullable JSFunction function, @Nullable ComponentBase component, Object... args) {
        // Also skips the call when the component is null. With ID "c1" and args (2, 5), JS
        // receives ("c1", 2, 5).
        if (function == null || getJSEngine() == null || component == null) {
            return;
        }
        String componentId = component.getId();
        // 构造参数：第一个是 Component ID，后面是其他参数
        Object[] allArgs = new Object[args.length + 1];
        allArgs[0] = componentId;
        System.arraycopy(args, 0, allArgs, 1, args.length);
        getJSEngine().callJsFunction(function, allArgs, null);
    }

    /**
     * 异步调用 JS 回调返回 Component（用于创建 Component）
     *
     * @param listener 回调监听器，null 表示不关心结果
     */
    void callJsCreateAsync(@Nullable JSFunction function, @Nullable AsyncCreateListener listener, Object... args) {
        // On each path shown the listener gets an answer: null at once when the callback or engine
        // is missing, null on failure, or the extracted component on success.
        if (function == null || getJSEngine() == null) {
            if (listener != null) {
                listener.onCreated(null);
            }
            return;
        }

        getJSEngine().callJsFunction(function, args, new JSEngine.JsFunctionCallListener() {
            @Override
            public void onSuccess(JSFunction function, JSValue returnValue) {
                // 只提取 ComponentBase 引用，非 Component 返回值视为 null
                ComponentBase component = null;
                if (returnValue instanceof JSObject) {
                    Object javaObject = ((JSObject) returnValue).getJavaObject();
                    if (javaObject instanceof ComponentBase) {
                        component = (ComponentBase) javaObject;
                    }
                }
                if (listener != null) {
                    listener.onCreated(component);
                }
            }

            @Override
            public void onFail(JSFunction function) {
                MLog.w(TAG, "callJsCreateAsync onFail");
                if (listener != null) {
                    listener.onCreated(null);
                }
            }
        });
    }

    /**
     * 异步创建结果回调
     */
    interface AsyncCreateListener {
        /**
         * Receives null for a missing callback, a failure, or a return value that is not a
         * component. It may run on the engine's thread, so ViewPreCreator moves to the main thread
         * before touching its pool.
         */
        void onCreated(@Nullable ComponentBase component);
    }

    /**
     * 从预创建池中取 ViewHolder Component，未命中返回 null。
     */
    @Nullable
    ComponentBase pollPreCreatedComponent(int viewType) {
        // Reads the pool on the caller's thread; ViewPreCreator adds to the pool only from the
        // main thread.
        return mViewPreCreator.poll(viewType);
    }

    // ==================== ListComponent 接口实现 ====================

    @Override
    public void setSectionCount(int sectionCount) {
        // Rebuilds on the calling thread, which rebuildIndexer expects to be the JS thread, then
        // refreshes fully on the UI thread. If the row-count callback is not set yet, every
        // section gets 0 rows.
        mSectionCount = sectionCount;
        rebuildAndNotify();
    }

    @Override
    public void setRowCountForSection(JSFunction callback) {
        // Only stores the callback. Nothing is re-read until setSectionCount,
        // setSectionHeaderEnabled or a notify call rebuilds the indexer.
        mRowCountCallback = callback;
    }

    @Override
    public void setSectionHeaderEnabled(boolean enabled) {
        // Toggling headers shifts every flat position, so it needs a full rebuild rather than a
        // ranged update.
        mSectionHeaderEnabled = enabled;
        rebuildAndNotify();
    }

    @Override
    public void setStickyHeaderEnabled(boolean enabled) {
        mStickyHeaderEnabled = enabled;
        // Only the overlay visibility changes; the indexer is left alone.
        runSafeOnUiThread(this::updateStickyHeaderVisibility);
    }

    @Override
    public void setCreateSectionHeaderCallback(JSFunction callback) {
        mCreateHeaderCallback = callback;
    }

    @Override
    public void setBindSectionHeaderCallback(JSFunction callback) {
        mBindHeaderCallback = callback;
    }

    @Override
    public void setHeaderTypeCallback(JSFunction callback) {
        mHeaderTypeCallback = callback;
    }

    @Override
    public void setItemTypeCallback(JSFunction callback) {
        mItemTypeCallback = callback;
    }

    @Override
    public void setCreateItemCallback(JSFunction callback) {
        mCreateItemCallback = callback;
    }

    @Override
    public void setBindItemCallback(JSFunction callback) {
        mBindItemCallback = callback;
    }

    @Override
    public void setUnbindItemCallback(JSFunction callback) {
        mUnbindItemCallback = callback;
    }

    @Override
    public void setRecycleItemCallback(JSFunction callback) {
        mRecycleItemCallback = callback;
    }

    @Override
    public void setOnItemExposureCallback(JSFunction callback) {
        mOnItemExposureCallback = callback;
    }

    @Override
    public void setOnItemEffectiveExposureCallback(JSFunction callback) {
        mOnItemEffectiveExposureCallback = callback;
    }

    @Override
    public void setItemSpacing(float spacingDp) {
        mItemSpacingDp = spacingDp;
        // updateSpacingDecoration converts and reapplies both spacings, so setting one also pushes
        // the current value of the other.
        runSafeOnUiThread(this::updateSpacingDecoration);
    }

    @Override
    public void setSectionSpacing(float spacingDp) {
        mSectionSpacingDp = spacingDp;
        runSafeOnUiThread(this::updateSpacingDecoration);
    }

    @Override
    public void setScrollEnabled(boolean enabled) {
        // No UI-thread hop. The flag is read on the next touch event or canScrollVertically query.
        mScrollEnabled = enabled;
    }

    @Override
    public void scrollToPosition(int section, int row, boolean animated) {
        // Resolved on the calling thread against the current indexer, before the UI hop. A
        // negative result for an unknown section or row is logged and dropped.
        int flatPosition = mIndexer.getFlatPosition(section, row);
        if (flatPosition < 0) {
            MLog.w(TAG, "scrollToPosition: invalid section=" + section + ", row=" + row);
            return;
        }

        // Posted directly with MosaicUtils.runOnUiThread rather than runSafeOnUiThread, so it does
        // not wait for the list to be idle.
        MosaicUtils.runOnUiThread(() -> {
            if (animated) {
                // The animated path lets the smooth scroller bring the item into view; the other
                // path pins it to the top with offset 0.
                mRecyclerView.smoothScrollToPosition(flatPosition);
            } else {
                mLayoutManager.scrollToPositionWithOffset(flatPosition, 0);
            }
        });
    }

    @Override
    public void setScrollListener(@Nullable JSFunction onScrollListener,
                                  @Nullable JSFunction didScrollCallback,
                                  @Nullable JSFunction didEndScrollCallback) {
        // Any of the three may be null to turn that event off; the scroll listener checks each one
        // per event.
        mOnScrollListener = onScrollListener;
        mDidScrollCallback = didScrollCallback;
        mDidEndScrollCallback = didEndScrollCallback;
    }

    @Override
    public void notifyDataSetChanged() {
        MLog.i(TAG, "notifyDataSetChanged");
        // Same full path as the setters: rebuild on this thread, then reset exposure, refresh the
        // adapter and update the overlay on the UI thread.
        rebuildAndNotify();
    }

    @Override
    public void notifyRowsChanged(int section, int startRow, int count) {
        MLog.i(TAG, "notifyRowsChanged: section=" + section + ", startRow=" + startRow + ", count=" + count);
        // Changed rows move nothing, so the indexer is not touched; only the range is checked, on
        // the UI thread against the indexer as it is then.
        runSafeOnUiThread(() -> {
            int flatStart = mIndexer.getFlatPosition(section, startRow);
            // An unknown start, a start past the end, or a non-positive count falls back to a full
            // adapter refresh without rebuilding the indexer.
            if (flatStart < 0 || flatStart >= mIndexer.getTotalItemCount() || count <= 0) {
                MLog.w(TAG, "notifyRowsChanged: invalid range, fallback to full refresh. flatStart=" + flatStart
                        + ", count=" + count);
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
                return;
            }
            if (mExposureTracker != null) {
                // The tracker is told which flat range changed before the adapter rebinds it.
                mExposureTracker.invalidateRange(flatStart, count);
            }
            mAdapter.notifyItemRangeChanged(flatStart, count);
        });
    }

    @Override
    public void notifyRowsInserted(int section, int startRow, int count) {
        MLog.i(TAG, "notifyRowsInserted: section=" + section + ", startRow=" + startRow + ", count=" + count);
        runSafeOnUiThread(() -> {
            // Validation runs inside the queued task, so it sees the indexer after any earlier
            // queued deltas were applied.
            if (count <= 0 || section < 0 || section >= mIndexer.getSectionCount()) {
                MLog.w(TAG, "notifyRowsInserted: invalid args, fallback to full refresh. section=" + section
                        + ", count=" + count);
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
                return;
            }
            int oldTotal = mIndexer.getTotalItemCount();
            int oldRowCount = mIndexer.getRowCount(section);
            int flatStart;
            // Appending case, for example: section 1 starts at flat 5, headers on, 3 old rows,
            // startRow 3, gives flatStart 5 + 1 + 3 = 9, the slot right after the section's last
            // row.
            if (oldRowCount == 0 || startRow >= oldRowCount) {
                // 该 section 此前为空（或 startRow 已越过尾部）：插入位置取 section 末尾，
                // 用 sectionStart + header(0/1) + oldRowCount 计算。
                int sectionStart = mIndexer.getSectionStartPosition(section);
                int headerOffset = mIndexer.isHeaderEnabled() ? 1 : 0;
                flatStart = sectionStart + headerOffset + oldRowCount;
            } else {
                // 正常路径：startRow 处于合法范围内，沿用 flat position 换算
                flatStart = mIndexer.getFlatPosition(section, startRow);
            }
            // flatStart equal to oldTotal is allowed because inserting at the very end is a valid
            // position.
            if (flatStart < 0 || flatStart > oldTotal) {
                MLog.w(TAG, "notifyRowsInserted: invalid flatStart, fallback to full refresh. flatStart=" + flatStart
                        + ", oldTotal=" + oldTotal);
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
                return;
            }
            // The indexer is patched by delta instead of asking JS again, so JS's own row count
            // must already have grown by count. Indexer, then tracker, then adapter, so all three
            // agree on positions when the adapter binds the new rows.
            mIndexer.applyRowsDelta(section, count);
            if (mExposureTracker != null) {
                mExposureTracker.shiftPositionsAfterInsert(flatStart, count);
            }
            mAdapter.notifyItemRangeInserted(flatStart, count);
        });
    }

    @Override
    public void notifyRowsRemoved(int section, int startRow, int count) {
        MLog.i(TAG, "notifyRowsRemoved: section=" + section + ", startRow=" + startRow + ", count=" + count);
        runSafeOnUiThread(() -> {
            if (count <= 0 || section < 0 || section >= mIndexer.getSectionCount()) {
                MLog.w(TAG, "notifyRowsRemoved: invalid args, fallback to full refresh. section=" + section
                        + ", count=" + count);
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
                return;
            }
            int oldTotal = mIndexer.getTotalItemCount();
            int oldRowCount = mIndexer.getRowCount(section);
            int flatStart = mIndexer.getFlatPosition(section, startRow);
            // The startRow + count check keeps the removal inside one section: with 4 old rows,
            // startRow 2 and count 3, 5 > 4 falls back to a full refresh.
            if (flatStart < 0 || flatStart >= oldTotal || startRow + count > oldRowCount) {
                MLog.w(TAG, "notifyRowsRemoved: invalid range, fallback to full refresh. flatStart=" + flatStart
                        + ", startRow=" + startRow + ", count=" + count + ", oldRowCount=" + oldRowCount);
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
                return;
            }
            // Negative delta shrinks the section before the tracker and adapter are told.
            mIndexer.applyRowsDelta(section, -count);
            if (mExposureTracker != null) {
                mExposureTracker.shiftPositionsAfterRemove(flatStart, count);
            }
            mAdapter.notifyItemRangeRemoved(flatStart, count);
        });
    }

    @Override
    public void notifySectionsInserted(int section, int count) {
        MLog.i(TAG, "notifySectionsInserted: section=" + section + ", count=" + count);
        // 在 rebuild 之前基于旧状态读取起始位置与旧 total
        int oldTotal = mIndexer.getTotalItemCount();
        // Read from the state before the rebuild. A section index at or past the current count
        // appends at the old total: 3 sections holding 12 positions, inserting at section 3, gives
        // flatStart 12.
        int flatStart = section >= 0 && section < mIndexer.getSectionCount()
                ? mIndexer.getSectionStartPosition(section)
                : oldTotal;

        // 先在当前线程重建 indexer，再到主线程按实际差值通知 adapter
        rebuildIndexer();
        // The declared count is only logged; the inserted range is the difference in totals, e.g.
        // 12 before and 17 after inserts 5 positions at flatStart. rebuildIndexer uses the current
        // mSectionCount, so new sections are counted only if that value already includes them.
        int addedItems = mIndexer.getTotalItemCount() - oldTotal;

        runSafeOnUiThread(() -> {
            // A non-positive difference, whether no change or a shrink, also falls back to a full
            // refresh.
            if (addedItems <= 0 || flatStart < 0 || flatStart > oldTotal) {
                MLog.w(TAG, "notifySectionsInserted mismatch: declared=" + count
                        + ", actualDiff=" + addedItems
                        + ", flatStart=" + flatStart + ", oldTotal=" + oldTotal
                        + ". Fallback to full refresh.");
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
                return;
            }
            if (mExposureTracker != null) {
                mExposureTracker.shiftPositionsAfterInsert(flatStart, addedItems);
            }
            mAdapter.notifyItemRangeInserted(flatStart, addedItems);
        });
    }

    @Override
    public void notifySectionsRemoved(int section, int count) {
        MLog.i(TAG, "notifySectionsRemoved: section=" + section + ", count=" + count);
        // 在 rebuild 之前记录 section 起始位置 / 旧 total
        int flatStart = mIndexer.getSectionStartPosition(section);
        int oldTotal = mIndexer.getTotalItemCount();

        // 先在当前线程重建 indexer，再到主线程按实际差值通知 adapter
        rebuildIndexer();
        // Positive only when the rebuilt total is smaller. As with inserts, mSectionCount must
        // already reflect the removal.
        int removedItems = oldTotal - mIndexer.getTotalItemCount();

        runSafeOnUiThread(() -> {
            if (removedItems <= 0 || flatStart < 0 || flatStart >= oldTotal) {
                MLog.w(TAG, "notifySectionsRemoved mismatch: declared=" + count
                        + ", actualDiff=" + removedItems
                        + ", flatStart=" + flatStart + ", oldTotal=" + oldTotal
                        + ". Fallback to full refresh.");
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
                return;
            }
            if (mExposureTracker != null) {
                mExposureTracker.shiftPositionsAfterRemove(flatStart, removedItems);
            }
            mAdapter.notifyItemRangeRemoved(flatStart, removedItems);
        });
    }

    @Override
    public void notifySectionHeaderChanged(int section) {
        MLog.i(TAG, "notifySectionHeaderChanged: section=" + section);
        runSafeOnUiThread(() -> {
            if (mSectionHeaderEnabled) {
                // Row -1 addresses the section's header slot, which exists among the flat
                // positions only while headers are enabled.
                int flatPosition = mIndexer.getFlatPosition(section, -1);
                if (flatPosition >= 0 && flatPosition < mIndexer.getTotalItemCount()) {
                    mAdapter.notifyItemChanged(flatPosition);
                }
            }
            if (mStickyHeaderHelper != null) {
                // The sticky helper is invalidated whether or not the header flag is set.
                mStickyHeaderHelper.invalidate();
            }
        });
    }

    @Override
    public void setRecycledViewPool(int viewType, int maxCount) {
        // Applied on the calling thread without a UI hop.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(viewType, maxCount);
    }

    @Override
    public void prefetchItems(int viewType, int count) {
        // 设置缓存池大小
        RecyclerView.RecycledViewPool pool = mRecyclerView.getRecycledViewPool();
        // Capacity becomes the larger of the views now in the pool and count: 2 pooled and count 5
        // gives 5, 8 pooled gives 8.
        pool.setMaxRecycledViews(viewType, Math.max(pool.getRecycledViewCount(viewType), count));
        // 预创建指定数量的 Component 放入预创建池
        // viewType >= 10000 表示 header 类型，使用 header 创建回调
        boolean isHeader = viewType >= 10000;
        // ViewPreCreator stops on its own if the matching create callback is still null.
        mViewPreCreator.prefetch(viewType, count, isHeader);
    }

    @Override
    public int getFirstVisibleSection() {
        // The four visible-position getters query the layout manager without a thread hop and
        // return -1 when nothing is laid out.
        int position = mLayoutManager.findFirstVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return -1;
        }
        return mIndexer.getSectionForPosition(position);
    }

    @Override
    public int getFirstVisibleRow() {
        int position = mLayoutManager.findFirstVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return -1;
        }
        return mIndexer.getRowForPosition(position);
    }

    @Override
    public int getLastVisibleSection() {
        int position = mLayoutManager.findLastVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return -1;
        }
        return mIndexer.getSectionForPosition(position);
    }

    @Override
    public int getLastVisibleRow() {
        int position = mLayoutManager.findLastVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return -1;
        }
        return mIndexer.getRowForPosition(position);
    }

    @Override
    public float getScrollPosition() {
        // The accumulated Y offset in pixels, converted to dp.
        return MosaicUtils.px2dp(mAccumulatedScrollY);
    }

    // ==================== 内部方法 ====================

    /**
     * 通过 JS 回调重建 SectionIndexer，应在 JS 线程上调用
     */
    private void rebuildIndexer() {
        // 检查当前线程是否为 JS 线程
        if (!isInJsThread()) {
            // Only logged; the rebuild still runs on the current thread.
            MLog.e(TAG, "rebuildIndexer must be called on JS thread, current=" + Thread.currentThread().getName());
        }
        long start = System.currentTimeMillis();
        // With a section count of 0 the array is empty and the indexer is rebuilt with no
        // sections; a negative count throws NegativeArraySizeException here.
        int[] rowCounts = new int[mSectionCount];
        // 在当前线程同步调用 rowCountCallback 读取每个 section 的行数
        for (int i = 0; i < mSectionCount; i++) {
            // One JS call per section on this thread, so the cost grows with the section count;
            // the total time is logged below.
            rowCounts[i] = callJsIntInCurrentThread(mRowCountCallback, i);
        }
        // Replaces the whole mapping from the row counts and the header flag.
        mIndexer.rebuild(mSectionCount, rowCounts, mSectionHeaderEnabled);
        long end = System.currentTimeMillis();
        MLog.d(TAG, "rebuildIndexer took " + (end - start) + " ms");
    }

    /**
     * 判断当前线程是否为 JS 线程
     */
    private boolean isInJsThread() {
        JSEngine engine = getJSEngine();
        if (engine == null) {
            return false;
        }
        try {
            // Any failure while looking up the engine's work thread counts as not being on the JS
            // thread.
            return engine.getWorkThread() != null && engine.getWorkThread().isCurrentThread();
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * 重建 SectionIndexer 并通知 RecyclerView 全量刷新。
     * rebuild 在当前线程执行，主线程只做 view 操作。
     */
    private void rebuildAndNotify() {
        // The indexer is rebuilt before the UI task is queued, and exposure state is reset before
        // notifyDataSetChanged so old positions are not carried over.
        rebuildIndexer();
        runSafeOnUiThread(() -> {
            if (mExposureTracker != null) {
                mExposureTracker.resetAll();
            }
            mAdapter.notifyDataSetChanged();
            updateStickyHeaderVisibility();
        });
    }

    /**
     * 将任务提交到主线程，并延迟执行到 RecyclerView 非 layout / 非滚动状态，
     * 以避免 IllegalStateException: Cannot call this method while RecyclerView is computing a layout。
     *
     * 判定条件两个都满足才执行：
     *   - computingLayout == false
     *   - SCROLL_STATE_IDLE
     * 否则 post 到下一次再判断。
     */
    private void runSafeOnUiThread(Runnable task) {
        MosaicUtils.runOnUiThread(() -> postIfBusy(task));
    }

    private void postIfBusy(Runnable task) {
        // The check repeats on every post until both conditions hold, so a task can run several
        // frames later; this is why the notify tasks validate their ranges inside the task.
        if (mRecyclerView.isComputingLayout()
                || mRecyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            mRecyclerView.post(() -> postIfBusy(task));
            return;
        }
        try {
            // On an exception, a full refresh and overlay update follow; a second failure is
            // swallowed.
            task.run();
        } catch (Throwable t) {
            // 任何异常都不应让列表进入崩溃状态，降级兜底
            MLog.e(TAG, "adapter notify failed, fallback to notifyDataSetChanged: " + t.getMessage());
            try {
                mAdapter.notifyDataSetChanged();
                updateStickyHeaderVisibility();
            } catch (Throwable ignore) {
                // 兜底也失败直接忽略
            }
        }
    }

    private void setupLayoutManager() {
        // Vertical and not reversed, which is why the constructor overrides only vertical
        // scrolling.
        mLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    private void setupSpacingDecoration() {
        mSpacingDecoration = new ListSpacingDecoration(mIndexer);
        mRecyclerView.addItemDecoration(mSpacingDecoration);
    }

    private void updateSpacingDecoration() {
        if (mSpacingDecoration != null) {
            mSpacingDecoration.setItemSpacing(MosaicUtils.dp2px(mItemSpacingDp));
            mSpacingDecoration.setSectionSpacing(MosaicUtils.dp2px(mSectionSpacingDp));
            // Decoration offsets changed without an adapter change, so the decorations are
            // invalidated to make the list lay out again.
            mRecyclerView.invalidateItemDecorations();
        }
    }

    private void setupScrollListener() {
        // 吸顶Header Helper
        mStickyHeaderHelper = new StickyHeaderHelper(this, mStickyHeaderContainer, mRecyclerView, mIndexer);

        mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The previous values are captured before adding the deltas so didScroll gets both
                // the new and the old offsets.
                int lastScrollX = mAccumulatedScrollX;
                int lastScrollY = mAccumulatedScrollY;
                mAccumulatedScrollX += dx;
                mAccumulatedScrollY += dy;

                // 更新吸顶Header
                if (mStickyHeaderEnabled && mSectionHeaderEnabled) {
                    mStickyHeaderHelper.onScrolled();
                }

                // 通知 JS 滚动位置
                if (mOnScrollListener != null) {
                    // Four visible-position lookups per scroll frame, sent to JS as first and last
                    // section/row pairs.
                    int firstSection = getFirstVisibleSection();
                    int firstRow = getFirstVisibleRow();
                    int lastSection = getLastVisibleSection();
                    int lastRow = getLastVisibleRow();
                    callJsVoidAsync(mOnScrollListener, firstSection, firstRow, lastSection, lastRow);
                }

                // 通知滚动距离
                if (mDidScrollCallback != null) {
                    callJsVoidAsync(mDidScrollCallback,
                            MosaicUtils.px2dp(mAccumulatedScrollX),
                            MosaicUtils.px2dp(mAccumulatedScrollY),
                            MosaicUtils.px2dp(lastScrollX),
                            MosaicUtils.px2dp(lastScrollY));
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only the change to idle fires the end callback; a change from dragging to
                // settling does not.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mDidEndScrollCallback != null) {
                        callJsVoidAsync(mDidEndScrollCallback);
                    }
                }
            }
        };
        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    private void updateStickyHeaderVisibility() {
        // Needs both flags and at least one section; otherwise the overlay is hidden.
        if (mStickyHeaderEnabled && mSectionHeaderEnabled && mSectionCount > 0) {
            mStickyHeaderContainer.setVisibility(View.VISIBLE);
            if (mStickyHeaderHelper != null) {
                mStickyHeaderHelper.invalidate();
            }
        } else {
            mStickyHeaderContainer.setVisibility(View.GONE);
        }
    }

    private void setupExposureTracker() {
        // Exposure events are forwarded as (section, row); callJsVoidAsync drops them while the
        // matching callback is null.
        mExposureTracker = new ItemExposureTracker(mRecyclerView, mIndexer,
                new ItemExposureTracker.ExposureListener() {
                    @Override
                    public void onItemExposure(int section, int row) {
                        callJsVoidAsync(mOnItemExposureCallback, section, row);
                    }

                    @Override
                    public void onItemEffectiveExposure(int section, int row) {
                        callJsVoidAsync(mOnItemEffectiveExposureCallback, section, row);
                    }
                });
    }

    // ==================== 生命周期 ====================

    /**
     * 通知曝光 tracker 该 position 已绑定
     */
    void notifyExposureBind(int position) {
        // Forwards a flat position to the tracker; does nothing while the tracker is null.
        if (mExposureTracker != null) {
            mExposureTracker.onBind(position);
        }
    }

    @Override
    public void onAddedToParent() {
        super.onAddedToParent();
        // 挂到窗口时恢复曝光追踪 & 滚动监听（onRemovedFromParent 会解注册两者）
        if (mExposureTracker != null) {
            // attach is paired with the detach in onRemovedFromParent.
            mExposureTracker.attach();
        }
        if (mScrollListener != null) {
            // Removing first keeps the listener from being registered twice, since the constructor
            // already added it and the first attach would duplicate it.
            mRecyclerView.removeOnScrollListener(mScrollListener);
            mRecyclerView.addOnScrollListener(mScrollListener);
        }
        // Only re-enables prefetching; the pool was emptied on removal and refills only through
        // new prefetchItems calls.
        mViewPreCreator.revive();
    }

    @Override
    public void onRemovedFromParent() {
        // 解注册曝光追踪 & 滚动监听
        if (mExposureTracker != null) {
            // Tracker and scroll listener are unregistered before the pool is cleared.
            mExposureTracker.detach();
        }
        if (mScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        // 清空预创建池，避免持有已解绑的 ComponentBase
        mViewPreCreator.clear();
        // Base teardown runs after the list has released its own listeners and pool.
        super.onRemovedFromParent();
    }

    @Override
    protected String tag() {
        // Returns the class log tag.
        return TAG;
    }

    // ==================== 预创建池 ====================

    /**
     * ViewHolder 预创建池。
     * 在主线程逐条 post 预创建：每次 1 条，创建完回调后插入队列再 post 下一条，避免卡主线程。
     */
    static class ViewPreCreator {
        private final ListContainerImpl mList;
        /**
         * Keyed by adapter view type, with header types at 10000 and above. Components are added
         * only on the main thread and removed in FIFO order by poll.
         */
        private final Map<Integer, Queue<ComponentBase>> mPool = new HashMap<>();
        /**
         * Bound to the main looper; clear removes every message it has queued.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        /**
         * volatile because the JS callback thread reads it while the main thread writes it in
         * clear and revive.
         */
        private volatile boolean mCleared;

        ViewPreCreator(ListContainerImpl list) {
            mList = list;
        }

        /**
         * 主动补充预创建。
         *
         * @param isHeader true 表示 viewType 是 header 类型，走 header 回调，并把 JS 侧的类型
         * 从 viewType（= 10000 + jsViewType）还原后传给创建回调
         */
        void prefetch(int viewType, int count, boolean isHeader) {
            // Nothing is scheduled after clear until revive.
            if (mCleared) {
                return;
            }
            Queue<ComponentBase> queue = mPool.get(viewType);
            int existing = queue != null ? queue.size() : 0;
            // Counts only components already queued, not ones still being created: count 5 with 2
            // queued schedules 3 more.
            int needCount = count - existing;
            if (needCount <= 0) {
                return;
            }
            JSFunction callback = isHeader ? mList.mCreateHeaderCallback : mList.mCreateItemCallback;
            // Header types are shifted back before reaching JS, for example viewType 10003 becomes
            // 3.
            int realViewType = isHeader ? viewType - 10000 : viewType;
            scheduleNext(viewType, callback, realViewType, needCount);
        }

        private void scheduleNext(int viewType, @Nullable JSFunction callback, int realViewType, int remaining) {
            // Stops on clear, on a finished count, or when no create callback is set.
            if (mCleared || remaining <= 0 || callback == null) {
                return;
            }
            // Each step is one main-thread post followed by one async create, so each chain has at
            // most one create in flight.
            mHandler.post(() -> {
                if (mCleared) {
                    return;
                }
                // The post runs on the main thread, but the JS call is asynchronous and its
                // listener may arrive on the JS thread.
                mList.callJsCreateAsync(callback, component -> {
                    if (mCleared) {
                        return;
                    }
                    if (component != null) {
                        // 回调可能在 JS 线程，切到主线程 offer，避免并发修改
                        MosaicUtils.runOnUiThread(() -> {
                            if (mCleared) {
                                return;
                            }
                            Queue<ComponentBase> q = mPool.get(viewType);
                            if (q == null) {
                                q = new ArrayDeque<>();
                                mPool.put(viewType, q);
                            }
                            q.offer(component);
                            MLog.d("ViewPreCreator", "prefetch viewType=" + viewType + " poolSize=" + q.size());
                        });
                    }
                    // The count drops even when creation returned null, so a failing callback ends
                    // the chain after the requested number of attempts.
                    scheduleNext(viewType, callback, realViewType, remaining - 1);
                }, realViewType);
            });
        }

        @Nullable
        ComponentBase poll(int viewType) {
            // An emptied queue stays in the map and is reused by later offers.
            Queue<ComponentBase> q = mPool.get(viewType);
            if (q == null || q.isEmpty()) {
                return null;
            }
            ComponentBase c = q.poll();
            MLog.d("ViewPreCreator", "poll hit viewType=" + viewType + " remaining=" + q.size());
            return c;
        }

        void clear() {
            // Setting the flag first makes in-flight JS callbacks drop their results;
            // removeCallbacksAndMessages cancels only the posts not yet run.
            mCleared = true;
            mPool.clear();
            mHandler.removeCallbacksAndMessages(null);
        }

        void revive() {
            // 与 clear 对称调用
            mCleared = false;
        }
    }
}
