package com.tencent.ams.mosaic.jsengine.component.list;

import com.tencent.ams.hippo.quickjs.android.JSFunction;
import com.tencent.ams.mosaic.jsengine.annotation.JSAgent;
import com.tencent.ams.mosaic.jsengine.component.Component;

/**
 * ListComponent 组件接口，定义 JS 层可调用的所有方法
 */
@JSAgent
public interface ListComponent extends Component {

    /**
     * 注册创建 Header 的回调
     *
     * @param callback 专用回调，入参 headerType，返回 Component 实例
     */
    void setCreateSectionHeaderCallback(JSFunction callback);

    /**
     * 注册创建 Item 的回调
     *
     * @param callback 专用回调，入参 itemType，返回 Component 实例
     */
    void setCreateItemCallback(JSFunction callback);

    /**
     * 注册绑定 Header 数据的回调
     *
     * @param callback 专用回调，入参 (component, sectionIndex)
     */
    void setBindSectionHeaderCallback(JSFunction callback);

    /**
     * 注册绑定 Item 数据的回调
     *
     * @param callback 专用回调，入参 (component, section, row, itemType)
     */
    void setBindItemCallback(JSFunction callback);

    /**
     * 注册 item 被回收时的解绑回调
     *
     * @param callback 专用回调，入参 (component, section, row, itemType)
     */
    void setUnbindItemCallback(JSFunction callback);

    /**
     * 注册 item 被回收时的回调
     *
     * @param callback 专用回调，入参 (component, section, row, itemType)
     */
    void setRecycleItemCallback(JSFunction callback);

    /**
     * 注册获取 Header 类型的回调
     *
     * @param callback 专用回调，入参 sectionIndex，返回 int（headerType）
     */
    void setHeaderTypeCallback(JSFunction callback);

    /**
     * 注册获取 Item 类型的回调
     *
     * @param callback 专用回调，入参 (section, row)，返回 int（itemType）
     */
    void setItemTypeCallback(JSFunction callback);

    /**
     * 注册每个 section 的 row 数量回调
     *
     * @param callback 专用回调，入参 sectionIndex，返回 int（row 数量）
     */
    void setRowCountForSection(JSFunction callback);

    /**
     * 设置 Header 是否吸顶
     *
     * @param enabled true: 启用吸顶, false: 禁用吸顶
     */
    void setStickyHeaderEnabled(boolean enabled);

    /**
     * 设置是否启用 Section Header 功能
     *
     * @param enabled true: 启用 header, false: 禁用 header
     */
    void setSectionHeaderEnabled(boolean enabled);

    /**
     * 设置指定 viewType 的回收池上限
     *
     * @param viewType 视图类型
     * @param maxSize  回收池最大容量
     */
    void setRecycledViewPool(int viewType, int maxSize);

    /**
     * 通知数据集整体变化
     */
    void notifyDataSetChanged();

    /**
     * 通知指定位置区间的 item 插入
     *
     * @param section       section 索引
     * @param startRow      插入起始 row 索引
     * @param count         插入数量
     */
    void notifyRowsInserted(int section, int startRow, int count);

    /**
     * 通知指定位置区间的 item 删除
     *
     * @param section  section 索引
     * @param startRow 删除起始 row 索引
     * @param count    删除数量
     */
    void notifyRowsRemoved(int section, int startRow, int count);

    /**
     * 通知指定 section 的 header 更新
     *
     * @param section 要更新的 section 索引
     */
    void notifySectionHeaderChanged(int section);

    /**
     * 通知指定位置区间的 section 插入
     *
     * @param section 插入起始 section 索引
     * @param count   插入数量
     */
    void notifySectionsInserted(int section, int count);

    /**
     * 通知指定位置区间的 section 删除
     *
     * @param section 删除起始 section 索引
     * @param count   删除数量
     */
    void notifySectionsRemoved(int section, int count);

    /**
     * 通知指定区间的 item 内容变化
     *
     * @param section  section 索引
     * @param startRow 起始 row 索引
     * @param count    更新数量
     */
    void notifyRowsChanged(int section, int startRow, int count);

    /**
     * 设置滚动监听
     *
     * @param scrollCallback      滚动回调
     * @param scrollStateCallback 滚动状态变化回调
     * @param scrollEndCallback   滚动结束回调
     */
    void setScrollListener(JSFunction scrollCallback, JSFunction scrollStateCallback,
            JSFunction scrollEndCallback);

    /**
     * 设置列表滚动是否可用
     *
     * @param enabled true: 可以滚动, false: 不可滚动
     */
    void setScrollEnabled(boolean enabled);

    /**
     * 设置 Item 之间的间距
     *
     * @param spacing 间距
     */
    void setItemSpacing(float spacing);

    /**
     * 设置非第一个 Section 上方的间距
     *
     * @param spacing 间距
     */
    void setSectionSpacing(float spacing);

    /**
     * 通知 Section 总数变化
     *
     * @param count Section 数量
     */
    void setSectionCount(int count);

    /**
     * 预加载指定范围的 item
     *
     * @param startIndex 起始 position 索引
     * @param count      预加载数量
     */
    void prefetchItems(int startIndex, int count);

    /**
     * 滚动到指定 section 的指定 row
     *
     * @param sectionIndex section 索引
     * @param rowIndex     row 索引
     * @param animated     是否启用动画
     */
    void scrollToPosition(int sectionIndex, int rowIndex, boolean animated);

    /**
     * 获取第一个可见 item 的 section 索引
     *
     * @return section 索引
     */
    int getFirstVisibleSection();

    /**
     * 获取第一个可见 item 的 row 索引
     *
     * @return row 索引
     */
    int getFirstVisibleRow();

    /**
     * 获取最后一个可见 item 的 section 索引
     *
     * @return section 索引
     */
    int getLastVisibleSection();

    /**
     * 获取最后一个可见 item 的 row 索引
     *
     * @return row 索引
     */
    int getLastVisibleRow();

    /**
     * 获取当前滚动位置
     *
     * @return 滚动位置
     */
    float getScrollPosition();

    /**
     * 注册 item 曝光回调
     * 当 item 进入 RecyclerView 可见范围即触发
     *
     * @param callback 曝光回调
     */
    void setOnItemExposureCallback(JSFunction callback);

    /**
     * 注册 item 有效曝光回调
     * 当 item 可见比例 ≥ 50% 且持续 ≥ 1000ms 触发
     *
     * @param callback 有效曝光回调
     */
    void setOnItemEffectiveExposureCallback(JSFunction callback);
}
