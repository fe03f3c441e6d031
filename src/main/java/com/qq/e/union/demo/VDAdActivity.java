/*
 * Shows one cached native ad full screen, playing it in a MediaView when its pattern type is 2 or
 * 5, and reports events to VirtualDisplayBridge. onCreate picks the ad from NativeAdModelHolder by
 * the intent's aid, else by the holder's current aid, else by whichever ad the model returns
 * first, and finishes at once if none is found. Video ads get a MediaView bound with playback
 * options and a listener, while other ads are reported ready without one. A static instance
 * pointer lets handleClick click the MediaView on the UI thread, and onDestroy stops the video and
 * drops references but leaves the ad itself to the model.
 */
package com.qq.e.union.demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;
import com.qq.e.tg.cfg.VideoOption;
import com.qq.e.tg.nativ.MediaView;
import com.qq.e.tg.nativ.NativeADMediaListener;
import com.qq.e.tg.nativ.NativeUnifiedADData;
import com.qq.e.tg.nativ.widget.NativeAdContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * VDAdActivity - 全屏广告视频展示 Activity
 * setContentView(FrameLayout) 作为容器
 * mMediaView 用于播放视频
 * 退出时停止视频并释放对广告数据的引用
 */
public class VDAdActivity extends Activity {
    private static final String TAG = "VDAdActivity";
    private NativeUnifiedADData mAdData;
    private MediaView mMediaView;
    private NativeAdContainer mContainer;
    private boolean mVideoCompleted = false;
    /**
     * Set in onDestroy and checked by handleClick both before posting and inside the posted task,
     * since the activity can be destroyed between the two.
     */
    private boolean mDestroyed = false;

    /**
     * This lets the static handleClick reach the running activity. It holds the most recently
     * created instance and is cleared in that instance's onDestroy.
     */
    private static VDAdActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any early finish, so handleClick can see an activity that is finishing; its
        // mDestroyed check covers it once onDestroy has run.
        sInstance = this;
        mDestroyed = false;

        Display display = getDisplay();
        Log.d(TAG, "onCreate: displayId=" + display.getDisplayId());

        // 创建根 FrameLayout
        // The ad container is the content view itself, so it is on screen and holds the MediaView.
        mContainer = new NativeAdContainer(this);
        mContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        setContentView(mContainer);

        // 从 Intent extras 读取 aid 参数
        String targetAid = getIntent().getStringExtra("aid");

        // 从 Holder 拿广告数据
        NativeAdModelHolder holder = NativeAdModelHolder.getInstance();
        // Lookup order is the intent extra, then the holder's current show aid, then any cached
        // ad.
        if (targetAid == null || targetAid.isEmpty()) {
            // 没有传 aid，使用当前展示的广告 aid
            targetAid = holder.getCurrentShowAid();
        }

        if (targetAid != null && !targetAid.isEmpty()) {
            mAdData = holder.getAdData(targetAid);
        } else {
            // 兜底：取第一个可用的广告
            mAdData = holder.getAdData();
        }
        // With no ad the bridge gets onAdError and the activity finishes; cleanup in onDestroy
        // then finds null ad data and only drops the container.
        if (mAdData == null) {
            Log.e(TAG, "onCreate: adData is null, finishing");
            notifyBridge("onAdError", "adData is null");
            finish();
            return;
        }

        Log.d(TAG, "onCreate: ad loaded, patternType=" + mAdData.getAdPatternType()
                + ", isHardwareAccelerated=" + mContainer.isHardwareAccelerated());

        // Any other pattern type returns here with no MediaView, so onAdReady is sent at once and
        // handleClick later finds nothing to click.
        if (mAdData.getAdPatternType() != 2 && mAdData.getAdPatternType() != 5) {
            Log.w(TAG, "onCreate: not a video ad");
            notifyBridge("onAdReady", "");
            return;
        }

        initAd();
    }

    private void initAd() {
        // 创建 MediaView 并设置宽高
        mMediaView = new MediaView(this);
        FrameLayout.LayoutParams mvParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mvParams.gravity = Gravity.CENTER;
        // Added before binding so the MediaView handed to bindMediaView and bindAdToView is
        // already attached inside the container.
        mContainer.addView(mMediaView, mvParams);

        // 配置视频播放选项
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayPolicy(1)
                .setAutoPlayMuted(true)
                .setDetailPageMuted(true)
                .setNeedCoverImage(true)
                .setNeedProgressBar(true)
                .setEnableUserControl(true)
                .setEndCardOpening(false)
                .build();

        // 绑定视频广告容器
        mAdData.bindMediaView(mMediaView, videoOption, new NativeADMediaListener() {
            @Override
            public void onVideoInit() {
                Log.d(TAG, "onVideoInit");
            }

            @Override
            public void onVideoLoading() {
                Log.d(TAG, "onVideoLoading");
            }

            @Override
            public void onVideoReady() {
                Log.d(TAG, "onVideoReady: isHardwareAccelerated=" + mMediaView.isHardwareAccelerated());
                // For video ads onAdReady is sent only here, once the SDK reports the video ready,
                // not when the view is built.
                notifyBridge("onAdReady", "");
            }

            @Override
            public void onVideoLoaded(int videoDuration) {
                Log.d(TAG, "onVideoLoaded: duration=" + videoDuration);
            }

            @Override
            public void onVideoStart() {
                Log.d(TAG, "onVideoStart");
            }

            @Override
            public void onVideoPause() {
                Log.d(TAG, "onVideoPause");
            }

            @Override
            public void onVideoResume() {
                Log.d(TAG, "onVideoResume");
            }

            @Override
            public void onVideoCompleted() {
                Log.d(TAG, "onVideoCompleted");
                mVideoCompleted = true;
                notifyBridge("onVideoCompleted", "");
            }

            @Override
            public void onVideoError(AdError error) {
                Log.e(TAG, "onVideoError: " + error.getErrorMsg());
                notifyBridge("onAdError", "Video error: " + error.getErrorMsg());
            }

            @Override
            public void onVideoStop() {
                Log.d(TAG, "onVideoStop");
            }

            @Override
            public void onVideoClicked() {
                Log.d(TAG, "onVideoClicked");
            }
        });

        // 绑定广告到视图（处理点击等交互），MediaView 以视图类型 3 注册
        Map<View, Integer> viewsMap = new HashMap<>();
        viewsMap.put(mMediaView, 3);
        mAdData.bindAdToView(getApplication(), mContainer, null, viewsMap);

        Log.d(TAG, "initAd: bindMediaView done, isHardwareAccelerated=" + mMediaView.isHardwareAccelerated());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // mAdData is null when no ad was found and after cleanup, so both lifecycle forwards check
        // it; non-video ads still receive resume and pauseVideo calls.
        if (mAdData != null) {
            mAdData.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (mAdData != null) {
            mAdData.pauseVideo();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        mDestroyed = true;
        cleanup();
        // An older instance destroyed after a newer one was created leaves the newer one in place.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * 供 Bridge 调用，触发点击视频区域
     */
    public static void handleClick() {
        // Read once into a local so the checks and the posted task all use the same activity even
        // if sInstance changes in the meantime.
        VDAdActivity instance = sInstance;
        if (instance == null || instance.mDestroyed) {
            Log.w(TAG, "handleClick: no active instance");
            return;
        }

        instance.runOnUiThread(() -> {
            // Rechecked on the UI thread because onDestroy may run between posting and running,
            // and after cleanup mMediaView is also null, which the next check catches.
            if (instance.mDestroyed) return;
            // 优先点击 MediaView
            if (instance.mMediaView != null && instance.mMediaView.getVisibility() == View.VISIBLE) {
                instance.mMediaView.performClick();
                Log.d(TAG, "handleClick: performClick on MediaView");
            } else {
                Log.w(TAG, "handleClick: no clickable view available");
            }
        });
    }

    private void cleanup() {
        // Playback is stopped but the ad is not destroyed; it stays in the model's cache until
        // ClearAD or ClearAllAD removes it.
        if (mAdData != null) {
            mAdData.stopVideo();
        }
        if (mMediaView != null) {
            if (mMediaView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mMediaView.getParent()).removeView(mMediaView);
            }
            mMediaView = null;
        }
        mContainer = null;
        mAdData = null;
    }

    /**
     * 通知 VirtualDisplayBridge 事件回调
     */
    private void notifyBridge(String eventName, String data) {
        // Bridge exceptions are logged and swallowed, so a failed notification cannot break
        // onCreate or the SDK's video callbacks.
        try {
            Log.d(TAG, "notifyBridge: " + eventName + " " + data);
            VirtualDisplayBridge.notifyFromActivity(eventName, data);
        } catch (Exception e) {
            Log.e(TAG, "notifyBridge failed: " + e.getMessage());
        }
    }
}
