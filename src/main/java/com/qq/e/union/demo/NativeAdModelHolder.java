/*
 * Process-wide singleton that owns the one NativeAdModel shared by bridge code and VDAdActivity,
 * along with the aid of the ad currently chosen for display. getInstance creates it lazily with
 * double-checked locking on the volatile field; destroyInstance destroys the model and drops the
 * instance, so the next getInstance builds a fresh model that needs initAdManager again.
 */
package com.qq.e.union.demo;

import android.util.Log;

import com.qq.e.tg.nativ.NativeUnifiedADData;

public class NativeAdModelHolder {
    private static final String TAG = "NativeAd";
    private static volatile NativeAdModelHolder sInstance;
    private final NativeAdModel mModel = new NativeAdModel();
    /**
     * Set by callers and read by VDAdActivity when its intent carries no aid; it is not cleared
     * when that ad leaves the model's cache.
     */
    private String mCurrentShowAid;

    public static NativeAdModelHolder getInstance() {
        if (sInstance == null) {
            synchronized (NativeAdModelHolder.class) {
                if (sInstance == null) {
                    sInstance = new NativeAdModelHolder();
                }
            }
        }
        return sInstance;
    }

    private NativeAdModelHolder() {
    }

    public NativeAdModel getModel() {
        return mModel;
    }

    @Deprecated
    public NativeUnifiedADData getAdData() {
        return mModel.getAdData();
    }

    public NativeUnifiedADData getAdData(String aid) {
        return mModel.getAdData(aid);
    }

    /**
     * 设置当前展示的广告 aid（供 VDAdActivity 查找使用）
     */
    public void setCurrentShowAid(String aid) {
        Log.e(TAG, "setCurrentShowAid " + aid);
        mCurrentShowAid = aid;
    }

    /**
     * 获取当前展示的广告 aid
     */
    public String getCurrentShowAid() {
        return mCurrentShowAid;
    }

    /**
     * 获取是否预加载视频
     */
    public boolean isPreloadVideo() {
        return mModel.isPreloadVideo();
    }

    /**
     * 释放全部资源并置空单例
     */
    public static void destroyInstance() {
        if (sInstance != null) {
            sInstance.mModel.destroy();
            sInstance = null;
        }
    }
}
