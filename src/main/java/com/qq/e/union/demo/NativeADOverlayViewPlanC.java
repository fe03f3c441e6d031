/*
 * Displays a native ad taken from NativeAdModelHolder inside a transparent, non-focusable Dialog
 * window over an Activity, either full screen or at a given pixel rectangle, and reports close,
 * exposure and video completion to Unity. The static entry points keep at most one instance in
 * sInstance. show builds a fresh instance, and doShow resolves the ad data, registers lifecycle
 * callbacks and then, on the UI thread, builds the view tree, shows and positions the dialog and
 * posts initAd so binding happens after the window exists. initAd chooses between preloading and
 * direct display, showAd binds click targets and the media view and starts playback with delayed
 * retries, and renderAdUi switches view visibility by pattern type. close detaches sInstance
 * first, then doClose pauses the ad, dismisses the dialog, drops references and notifies Unity.
 */
package com.qq.e.union.demo;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.qq.e.comm.constants.LoadAdParams;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.tg.cfg.VideoOption;
import com.qq.e.tg.cfg.VideoResultReceiver;
import com.qq.e.tg.nativ.MediaView;
import com.qq.e.tg.nativ.NativeADEventListener;
import com.qq.e.tg.nativ.NativeADMediaListener;
import com.qq.e.tg.nativ.NativeUnifiedADData;
import com.qq.e.tg.nativ.NativeUnifiedADDataV2;
import com.qq.e.tg.nativ.VideoPreloadListener;
import com.qq.e.tg.nativ.widget.NativeAdContainer;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 方案：通过 Dialog 将 Native 广告以 overlay 形式显示在 Activity 之上
 *
 * ⚠️ 关键：
 *   1. isTouchInAdArea 只检测广告内容区域（mCustomContainer）
 *   2. 视频播放使用 ad.resume() + ad.startVideo() 双重调用
 *
 * 坐标定位：
 *   show(activity, showAid)                          → 全屏
 *   show(activity, showAid, x, y, w, h)              → 指定位置（Dialog）
 *   updatePosition(x, y, w, h)                       → 运行时更新位置
 *   close()                                          → 关闭
 *   isShowing()                                      → 是否显示
 *   getOverlayRect()                                 → 返回 [left, top, width, height]
 */
public class NativeADOverlayViewPlanC {

    /**
     * Log tag for every android.util.Log call; the GDTLogger lines in logAppChannelInfo repeat the
     * same text inline.
     */
    private static final String TAG = "NativeAdOverlayPlanC";

    // 单例引用
    private static NativeADOverlayViewPlanC sInstance;

    // 使用 Dialog 显示广告
    private Dialog mAdDialog;
    /**
     * Held weakly so the overlay does not keep the Activity reachable. Every use goes through
     * get() and handles null, and cleanup also drops the reference itself.
     */
    private WeakReference<Activity> mActivityRef;
    /**
     * Set in doShow and set back to null by cleanup. Lifecycle callbacks, the play button and
     * doClose test it for null before calling pause, resume or startVideo.
     */
    private NativeUnifiedADData mAdData;
    /**
     * Outermost view placed in the dialog, and also the anchor for post/postDelayed work and for
     * getOverlayRect. Runnables posted from doShow test it for null so they stop after cleanup.
     */
    private FrameLayout rootView;

    /**
     * SDK container handed to bindAdToView. Its width is the first choice when scaling a
     * single-image poster in loadImageDirectly.
     */
    private NativeAdContainer mContainer;
    private MediaView mMediaView;
    private ImageView mImagePoster;
    /**
     * Holds the media, poster and three-image views. Its on-screen bounds decide which touches
     * rootView consumes.
     */
    private FrameLayout mCustomContainer;
    /**
     * Manual play button. It is kept as a field only so cleanup can release it.
     */
    private TextView mPlayVideoButton;
    private LinearLayout mThreeImageContainer;
    /**
     * Cells of the three-image layout, filled by AQuery from the first three entries of
     * getImgList.
     */
    private ImageView img1, img2, img3;
    /**
     * Created on rootView right after the layout is built. It is used for three-image loading and
     * in resetAdViews.
     */
    private AQuery mAQuery;

    /**
     * Load parameters copied from the holder's model and passed to NativeUnifiedADDataV2 instances
     * in showAd.
     */
    private LoadAdParams mLoadParams;
    /**
     * Kept in a field because setLandingPageResultReceiver gets only a WeakReference. This field
     * is the strong reference that keeps the receiver reachable while the overlay lives.
     */
    private MyResultReceiver receiver;

    /**
     * Copied from the holder. When true, pattern-2 ads reach showAd only after preloadVideo
     * reports the video cached.
     */
    private boolean mPreloadVideo = false;
    /**
     * Passed to setAutoPlayMuted in buildVideoOption. The shown code does not change it after
     * initialisation.
     */
    private boolean mPlayMute = true;

    // 生命周期回调（用于自动管理广告的 pause/resume）
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    // 坐标定位参数
    private int mOverlayX = 0;
    /**
     * Overlay rectangle in pixels. It is written into the dialog window's x, y, width and height
     * only while mUseCustomPosition is true.
     */
    private int mOverlayY = 0;
    private int mOverlayWidth = 0;
    private int mOverlayHeight = 0;
    /**
     * True only when both width and height are positive. For example, (x=10, y=20, w=300, h=0)
     * gives false, so the window is full screen and x/y are ignored.
     */
    private boolean mUseCustomPosition = false;

    // ==================== 类级别静态方法 ====================

    public static void show(Activity activity, String showAid) {
        // Zero width and height make mUseCustomPosition false, so this overload always lays the
        // dialog out full screen.
        show(activity, showAid, 0, 0, 0, 0);
    }

    /**
     * 显示广告 overlay（指定位置和大小）
     * <p>
     * ⚠️ 前提：native 广告必须已经加载，否则 adData 为 null，广告无法显示。
     *
     * @param activity  Activity
     * @param showAid   广告 ID，传 null 或空字符串时自动从 NativeAdModelHolder 获取当前 showAid
     * @param x         overlay 的 X 坐标（像素）
     * @param y         overlay 的 Y 坐标（像素）
     * @param width     overlay 的宽度（像素），宽高都大于 0 时才使用指定位置，否则全屏
     * @param height    overlay 的高度（像素）
     */
    public static void show(Activity activity, String showAid, int x, int y, int width, int height) {
        // Keeps a single overlay: any existing instance is closed before it is replaced. Its
        // doClose work is posted to its own activity's UI thread, so that teardown can finish
        // after the new instance is created.
        if (sInstance != null) {
            Log.w(TAG, "show: overlay already visible, close first");
            close();
        }

        // A new instance per show, so no views, callbacks or ad data carry over from the previous
        // overlay.
        sInstance = new NativeADOverlayViewPlanC();
        sInstance.mOverlayX = x;
        sInstance.mOverlayY = y;
        sInstance.mOverlayWidth = width;
        sInstance.mOverlayHeight = height;
        sInstance.mUseCustomPosition = (width > 0 && height > 0);
        // doShow sets sInstance back to null when no ad data can be resolved, leaving no overlay
        // registered.
        sInstance.doShow(activity, showAid);
    }

    /**
     * 更新 overlay 位置和大小（可在显示后调用）
     */
    public static void updatePosition(int x, int y, int width, int height) {
        // Before show, or after close, there is no window to move, so the call is dropped with a
        // warning.
        if (sInstance == null) {
            Log.w(TAG, "updatePosition: overlay not showing");
            return;
        }
        sInstance.mOverlayX = x;
        sInstance.mOverlayY = y;
        sInstance.mOverlayWidth = width;
        sInstance.mOverlayHeight = height;
        sInstance.mUseCustomPosition = (width > 0 && height > 0);
        // If the dialog is not created yet because doShow's UI work is still queued,
        // applyLayoutPosition returns early. The stored values are then applied when doShow calls
        // it after showing the dialog.
        sInstance.applyLayoutPosition();
    }

    /**
     * 关闭广告 overlay
     */
    public static void close() {
        // Reads the static into a local and clears it before doClose. Re-entrant calls from the
        // close button or onActivityDestroyed during teardown therefore see null and return, and
        // the lifecycle callbacks stop forwarding pause/resume.
        NativeADOverlayViewPlanC instance = sInstance;
        if (instance != null) {
            sInstance = null;
            instance.doClose();
        }
    }

    /**
     * 检查 overlay 是否正在显示
     */
    public static boolean isShowing() {
        // True only once the dialog is shown and until it is dismissed. It returns false between
        // show() and the queued UI work even though sInstance is already set.
        return sInstance != null && sInstance.mAdDialog != null && sInstance.mAdDialog.isShowing();
    }

    /**
     * 获取 overlay 的当前位置和大小
     * @return int[4] = {left, top, width, height}，overlay 未显示时返回 null
     */
    public static int[] getOverlayRect() {
        // rootView is null both before createAdLayout runs and after cleanup, so either state
        // reports no overlay.
        if (sInstance == null || sInstance.rootView == null) {
            return null;
        }
        int[] location = new int[2];
        // Screen coordinates of rootView's top-left corner. Width and height stay 0 until the
        // first layout pass has finished.
        sInstance.rootView.getLocationOnScreen(location);
        return new int[]{location[0], location[1], sInstance.rootView.getWidth(), sInstance.rootView.getHeight()};
    }

    // ==================== 实例显示逻辑 ====================

    private void doShow(Activity activity, String showAid) {
        // Weak reference, so later steps (showAd, doClose, image loading) must re-read it and
        // handle a collected Activity.
        mActivityRef = new WeakReference<>(activity);

        NativeAdModelHolder holder = NativeAdModelHolder.getInstance();

        // 参数优先：传入 showAid 不为 null/空时用传入的，否则自动从 Holder 获取当前 showAid
        String resolvedShowAid = showAid;
        // Null and empty are treated alike. Both fall back to the holder's current id.
        if (resolvedShowAid == null || resolvedShowAid.isEmpty()) {
            resolvedShowAid = holder.getCurrentShowAid();
        }

        Log.d(TAG, "doShow: showAid: " + resolvedShowAid);

        // When the holder has no current id either, the no-argument getAdData is used instead of
        // the id lookup.
        if (resolvedShowAid == null || resolvedShowAid.isEmpty()) {
            mAdData = holder.getAdData();
        } else {
            mAdData = holder.getAdData(resolvedShowAid);
        }
        // Preload flag and load params are read from the holder before the null check, so they are
        // set even on the abort path.
        mPreloadVideo = holder.isPreloadVideo();
        mLoadParams = holder.getModel().getLoadParams();

        // Without ad data nothing is built: no callbacks are registered and no dialog is created.
        // Clearing sInstance makes later isShowing/updatePosition calls treat the overlay as
        // absent.
        if (mAdData == null) {
            Log.e(TAG, "doShow: adData is null, abort");
            sInstance = null;
            return;
        }

        // 注册生命周期回调，监听 Activity pause/resume，自动管理广告
        registerLifecycleCallbacks(activity);

        // Everything that creates windows or views runs on the UI thread. If doShow is already on
        // that thread, runOnUiThread executes the block immediately.
        activity.runOnUiThread(() -> {
            // Exceptions here are only logged. sInstance stays set, so a later show or close still
            // goes through doClose to release it.
            try {
                // 为 Activity window 开启硬件加速
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

                // ⚠️ 日志：检查 Activity 的 hasWindowFocus 状态
                Log.d(TAG, "doShow: activity hasWindowFocus=" + activity.hasWindowFocus());

                // createAdLayout also assigns rootView and returns that same view, so mAQuery must
                // be created after this line.
                FrameLayout adRoot = createAdLayout(activity);
                mAQuery = new AQuery(rootView);

                // 使用 Dialog 显示，渲染在 Activity window 之上
                mAdDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                // The dialog's whole content is the rootView tree built just above.
                mAdDialog.setContentView(adRoot);
                // Touches outside the window never dismiss the dialog. Dismissal happens only
                // through close (close button, host destroy, or an external call).
                mAdDialog.setCanceledOnTouchOutside(false);
                // The window can be null, so every window flag below is skipped in that case and
                // only the content view is shown.
                if (mAdDialog.getWindow() != null) {
                    mAdDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // 清除变暗标志，避免背景变暗
                    mAdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    // 设置 dim amount 为 0，不遮挡底层
                    mAdDialog.getWindow().setDimAmount(0);
                    // 设置窗口格式为透明
                    mAdDialog.getWindow().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
                    // 硬件加速 + 触摸穿透 + 不获取焦点
                    mAdDialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
                // After show(), applyLayoutPosition reads the stored rectangle and writes it into
                // the live window's attributes.
                mAdDialog.show();

                // ⚠️ 日志：(Dialog show 后) 确认 rootView 硬件加速和 Activity focus 状态
                Log.d(TAG, "doShow: dialog shown full-screen" +
                        ", isHardwareAccelerated=" + rootView.isHardwareAccelerated() +
                        " hasWindowFocus=" + activity.hasWindowFocus());

                // 应用坐标定位
                applyLayoutPosition();

                // ⚠️ 日志：(applyLayoutPosition 后) 确认定位后的状态
                Log.d(TAG, "doShow: applyLayoutPosition done" +
                        ", isHardwareAccelerated=" + rootView.isHardwareAccelerated() +
                        " hasWindowFocus=" + activity.hasWindowFocus());

                // 确保硬件加速
                ensureHardwareAcceleration(rootView);

                // 使用 post 延迟初始化广告，确保 Dialog 渲染完成
                rootView.post(new Runnable() {
                    // Posting defers ad setup to a later pass of the UI message queue, after the
                    // dialog has been shown and positioned in this block.
                    @Override
                    public void run() {
                        // A close() that ran first has already cleared this instance.
                        if (rootView == null) return;
                        // ⚠️ 日志：(initAd 前) 确认 rootView 硬件加速状态
                        Log.d(TAG, "doShow: delayed initAd" +
                                ", rootView isHardwareAccelerated=" + rootView.isHardwareAccelerated() +
                                " mMediaView.isHardwareAccelerated=" + mMediaView.isHardwareAccelerated() +
                                " hasWindowFocus=" + activity.hasWindowFocus() +
                                " rootView.w=" + rootView.getWidth() + " h=" + rootView.getHeight() +
                                " mMediaView.w=" + mMediaView.getWidth() + " h=" + mMediaView.getHeight() +
                                " mMediaView.visibility=" + mMediaView.getVisibility());

                        // 如果仍未硬件加速化，再延迟一帧重试
                        if (!rootView.isHardwareAccelerated()) {
                            // Only one retry is made. The second post calls initAd whether or not
                            // acceleration is reported by then.
                            Log.w(TAG, "doShow: hardware acceleration not ready, retrying in next frame");
                            rootView.post(() -> {
                                if (rootView == null) return;
                                Log.d(TAG, "doShow: retry initAd" +
                                        ", isHardwareAccelerated=" + rootView.isHardwareAccelerated());
                                // 再次确保硬件加速层
                                ensureHardwareAcceleration(rootView);
                                // rootView was non-null just above, and cleanup clears rootView
                                // and mAdData together, so mAdData is still set here.
                                initAd(mAdData);
                            });
                            return;
                        }
                        // Same reasoning applies: mAdData is non-null because rootView has not
                        // been cleared.
                        initAd(mAdData);
                    }
                });

            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                Log.e(TAG, "doShow runOnUiThread error: " + e.getMessage());
            }
        });
    }

    /**
     * 应用布局位置：直接修改 Dialog window 的 WindowManager.LayoutParams
     */
    private void applyLayoutPosition() {
        // Before doShow's UI block has created the dialog this returns without effect, and the
        // stored rectangle waits for the call made after show().
        if (mAdDialog == null || mAdDialog.getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams lp = mAdDialog.getWindow().getAttributes();
        // 强制设置 gravity 为 TOP|START，否则 x/y 会被 gravity 忽略
        lp.gravity = Gravity.TOP | Gravity.START;
        // Re-applied here because setAttributes below replaces the window's attributes and would
        // otherwise keep whatever dim the theme set.
        lp.dimAmount = 0f; // 确保不遮挡底层

        // With gravity TOP|START, x and y are offsets from the top-left corner. For example, (10,
        // 20, 300, 200) places a 300×200 px window 10 px right and 20 px down.
        if (mUseCustomPosition) {
            lp.x = mOverlayX;
            lp.y = mOverlayY;
            lp.width = mOverlayWidth;
            lp.height = mOverlayHeight;
            Log.d(TAG, "applyLayoutPosition: dialog custom pos x=" + mOverlayX + " y=" + mOverlayY
                    + " w=" + mOverlayWidth + " h=" + mOverlayHeight);
        } else {
            // 全屏
            lp.x = 0;
            lp.y = 0;
            // Full screen means the window matches its parent in both directions at offset (0, 0),
            // so the earlier x/y values no longer matter.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            Log.d(TAG, "applyLayoutPosition: dialog match_parent");
        }

        // Writing the attributes back applies the new position and size to the dialog window.
        mAdDialog.getWindow().setAttributes(lp);
    }

    private void doClose() {
        // The Activity may already be collected. That case must still release the ad and view
        // references.
        Activity activity = (mActivityRef != null) ? mActivityRef.get() : null;

        // 注销生命周期回调
        unregisterLifecycleCallbacks(activity);

        // Without an Activity there is no UI thread to post to, so references are dropped here
        // without pausing the ad, dismissing the dialog or notifying Unity.
        if (activity == null) {
            Log.w(TAG, "doClose: activity is null");
            cleanup();
            return;
        }

        // Dismissing the dialog and touching views must happen on the UI thread, so the teardown
        // is posted there.
        activity.runOnUiThread(() -> {
            try {
                // 先暂停广告（包括视频），防止广告音频继续播放
                if (mAdData != null) {
                    // Pausing before dismissal stops video and audio before the views holding them
                    // are removed.
                    mAdData.pause();
                }

                // 清理 Dialog
                if (mAdDialog != null && mAdDialog.isShowing()) {
                    mAdDialog.dismiss();
                    Log.d(TAG, "doClose: Dialog dismissed");
                }

                // cleanup clears rootView, which makes any runnable still queued from doShow exit
                // early. Unity is told only after teardown completes on this path.
                cleanup();
                notifyUnity("OnAdClosed", "closed");
            } catch (Exception e) {
                Log.e(TAG, "doClose error: " + e.getMessage());
            }
        });
    }

    /**
     * Clears the references the queued runnables and callbacks test (rootView, mAdData, mAdDialog,
     * mActivityRef). The instance is already detached from sInstance by close.
     */
    private void cleanup() {
        mAdData = null;
        mActivityRef = null;
        mAQuery = null;
        mLifecycleCallbacks = null;
        mPlayVideoButton = null;
        mAdDialog = null;
        rootView = null;
    }

    // ==================== Activity 生命周期回调 ====================

    private void registerLifecycleCallbacks(Activity activity) {
        // With a null Activity, no callbacks are registered and mLifecycleCallbacks stays null, so
        // unregistering is skipped later.
        if (activity == null) return;
        try {
            // Each callback compares against the captured activity by identity. Events from other
            // activities in the same application are ignored.
            mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}

                @Override
                public void onActivityResumed(Activity a) {
                    // The sInstance check stops forwarding once close() has run, even if doClose
                    // has not unregistered yet.
                    if (a == activity && mAdData != null && sInstance != null) {
                        Log.d(TAG, "onActivityResumed: calling mAdData.resume()");
                        mAdData.resume();
                    }
                }

                @Override
                public void onActivityPaused(Activity a) {
                    // Pausing with the host Activity stops ad playback while the host is in the
                    // background.
                    if (a == activity && mAdData != null && sInstance != null) {
                        Log.d(TAG, "onActivityPaused: calling mAdData.pause()");
                        mAdData.pause();
                    }
                }

                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}

                @Override
                public void onActivityDestroyed(Activity a) {
                    // Uses the static close, so it closes whichever overlay is current. doClose
                    // then unregisters this callback while the Activity is still reachable.
                    if (a == activity) {
                        Log.d(TAG, "onActivityDestroyed: auto-close overlay");
                        close();
                    }
                }
            };
            // Registered on the Application, so it outlives the Activity unless doClose
            // unregisters it.
            activity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
            Log.d(TAG, "registerLifecycleCallbacks: registered");
        } catch (Exception e) {
            Log.e(TAG, "registerLifecycleCallbacks failed: " + e.getMessage());
        }
    }

    private void unregisterLifecycleCallbacks(Activity activity) {
        // Nothing to remove if registration failed, never ran, or the Activity is already gone.
        if (activity == null || mLifecycleCallbacks == null) return;
        try {
            activity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            Log.d(TAG, "unregisterLifecycleCallbacks: unregistered");
        } catch (Exception e) {
            Log.w(TAG, "unregisterLifecycleCallbacks failed: " + e.getMessage());
        }
    }

    // ==================== 广告加载 ====================

    private void initAd(final NativeUnifiedADData ad) {
        // 2：视频广告
        if (ad.getAdPatternType() == 2) {
            // Pattern 2 (video) is shown with dynamic rendering turned off.
            ad.setIsShowDynamicAd(false);
            // With preloading, showAd waits for onVideoCached. On cache failure only a log line is
            // written and showAd is not called.
            if (this.mPreloadVideo) {
                ad.preloadVideo(new VideoPreloadListener() {
                    @Override
                    public void onVideoCached() {
                        Log.d(TAG, "onVideoCached");
                        showAd(ad);
                    }

                    @Override
                    public void onVideoCacheFailed(int errorCode, String errorMsg) {
                        Log.d(TAG, "onVideoCacheFailed : " + errorMsg);
                    }
                });
            } else {
                showAd(ad);
            }
        } else if (ad.getAdPatternType() == 5) {
            // 5：动态视频广告
            GDTLogger.d("show dynamic video ad.");
            // Pattern 5 (dynamic video) turns dynamic rendering on and is shown at once.
            ad.setIsShowDynamicAd(true);
            showAd(ad);
        } else {
            // Every other pattern type goes straight to showAd.
            showAd(ad);
        }
    }

    private void showAd(NativeUnifiedADData ad) {
        // The Activity is needed for getApplication() in bindAdToView. Without it nothing is
        // bound.
        Activity activity = (mActivityRef != null) ? mActivityRef.get() : null;
        if (activity == null) {
            Log.e(TAG, "showAd: activity is null");
            return;
        }

        Log.d(TAG, "showAd: adPatternType=" + ad.getAdPatternType() +
                " hasWindowFocus=" + activity.hasWindowFocus() +
                " mMediaView.visibility=" + mMediaView.getVisibility() +
                " mMediaView.w=" + mMediaView.getWidth() + " h=" + mMediaView.getHeight() +
                " rootView.isHardwareAccelerated=" + rootView.isHardwareAccelerated() +
                " mMediaView.isHardwareAccelerated=" + mMediaView.isHardwareAccelerated() +
                " videoMaterialUrl=" + ad.getVideoMaterialUrl());

        // Only V2 ad data accepts load params, so plain instances skip this step.
        if (ad instanceof NativeUnifiedADDataV2) {
            ((NativeUnifiedADDataV2) ad).setLoadAdParams(mLoadParams);
        }

        Map<View, Integer> clickableViews = new HashMap<>();
        // The poster is registered for every pattern. Patterns 1 and 4 put the same key again,
        // which only overwrites it. Pattern 2 ends with the poster and the media view as click
        // targets.
        clickableViews.put(mImagePoster, 3);

        if (ad.getAdPatternType() == 2 ||
                ad.getAdPatternType() == 5) {
            clickableViews.put(mMediaView, 3);
        } else if (ad.getAdPatternType() == 1 ||
                ad.getAdPatternType() == 4) {
            clickableViews.put(mImagePoster, 3);
        } else if (ad.getAdPatternType() == 3) {
            // Pattern 3 registers the three-image row instead of a media view.
            clickableViews.put(mThreeImageContainer, 3);
        }

        // Binding happens before visibility changes and media binding, so the SDK registers click
        // targets on views that already exist in mContainer.
        ad.bindAdToView(activity.getApplication(), mContainer, null, clickableViews);
        Log.d(TAG, "showAd: bindAdToView done");

        // 视频广告需要设置 MediaView 可见
        if (ad.getAdPatternType() == 2 ||
                ad.getAdPatternType() == 5) {
            // Switched right after binding. renderAdUi later hides the poster again and leaves the
            // media view alone for patterns 2 and 5.
            mMediaView.setVisibility(View.VISIBLE);
            mImagePoster.setVisibility(View.GONE);
            Log.d(TAG, "showAd: set mMediaView VISIBLE, mImagePoster GONE");
        }

        if (ad.getAdPatternType() == 2 ||
                ad.getAdPatternType() == 5) {
            VideoOption videoOption = buildVideoOption();

            Log.d(TAG, "showAd: calling bindMediaView, mMediaView.w=" +
                    mMediaView.getWidth() + " h=" + mMediaView.getHeight() +
                    " visibility=" + mMediaView.getVisibility());

            // The listener drives both logging and the playback nudges in onVideoReady and
            // onVideoLoaded.
            ad.bindMediaView(mMediaView, videoOption, new NativeADMediaListener() {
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
                    Log.d(TAG, "onVideoReady" +
                            ": mMediaView.isHardwareAccelerated=" + mMediaView.isHardwareAccelerated());
                    // 确保 MediaView 的硬件加速层正常
                    ensureHardwareAcceleration(mMediaView);
                    // 视频准备好后，确保播放器恢复
                    forceStartVideo(ad, "onVideoReady");
                }

                @Override
                public void onVideoLoaded(int videoDuration) {
                    Log.d(TAG, "onVideoLoaded: duration=" + videoDuration);
                    // 视频加载完成，确保硬件加速层正常
                    ensureHardwareAcceleration(mMediaView);
                }

                @Override
                public void onVideoStart() {
                    Log.d(TAG, "onVideoStart: video is playing!");
                    // Re-asserts the media/poster visibility whenever playback actually starts.
                    mMediaView.setVisibility(View.VISIBLE);
                    mImagePoster.setVisibility(View.GONE);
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
                    // The Unity method name here starts with a lowercase letter, unlike OnAdClosed
                    // and OnAdDisplayed. The receiving script has to match it exactly.
                    notifyUnity("onVideoCompleted", "Done");
                }

                @Override
                public void onVideoError(AdError adError) {
                    Log.d(TAG, "onVideoError: " + adError.getErrorMsg());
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
            Log.d(TAG, "showAd: bindMediaView called, now calling resume()");
            // Queues the first delayed start. Each forceStartVideo call posts its own 300 ms
            // runnable, so the start can be requested several times.
            forceStartVideo(ad, "afterBindMediaView");
            // 显式保证 MediaView 的硬件加速层
            ensureHardwareAcceleration(mMediaView);
            // 注意：forceStartVideo 内部已有 300ms 延迟重试，不需要额外的 postDelayed
        }

        // 延迟到下一帧再渲染广告 UI，确保 bindAdToView 完成后再设置 Poster Image 的可见性
        rootView.post(() -> {
            // Runs after the current message, so binding and the visibility changes above are
            // complete before renderAdUi hides views.
            Log.d(TAG, "showAd: delayed renderAdUi, rootView.w=" +
                    rootView.getWidth() + " h=" + rootView.getHeight() +
                    " mContainer.w=" + mContainer.getWidth());
            renderAdUi(ad);
        });

        ad.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                Log.i(TAG, "onADExposed");
                // Unity gets OnAdDisplayed on the SDK's exposure event, not when the dialog is
                // shown.
                notifyUnity("OnAdDisplayed", "exposed");
            }

            @Override
            public void onADClicked() {
                // The click URL is read from the static ext map on NativeUnifiedADData, not from
                // this ad instance.
                Log.i(TAG, "onADClicked: clickUrl: " + NativeUnifiedADData.ext.get("clickUrl"));
            }

            @Override
            public void onADError(AdError adError) {
                Log.i(TAG, "onADError code: " + adError.getErrorCode() + " msg: " + adError.getErrorMsg());
            }

            @Override
            public void onADStatusChanged() {
                Log.i(TAG, "onADStatusChanged");
            }
        });

        // Stored in the field before the WeakReference is handed over, which keeps the receiver
        // reachable.
        this.receiver = new MyResultReceiver(new Handler());
        ad.setLandingPageResultReceiver(new WeakReference<>(receiver));

        // Diagnostic only; it does not affect display.
        logAppChannelInfo(ad);
    }

    /**
     * 延迟启动视频播放，避免被 MediaView 状态变化打断
     * 策略：延迟 300ms + 多次 resume 确保视频能起播
     */
    private void forceStartVideo(NativeUnifiedADData ad, String reason) {
        // postDelayed 而非立即执行，确保与前一次调用分离
        if (ad == null || rootView == null) return;

        // Each call schedules its own run. For example, calls at t=0 ms (after binding) and t=120
        // ms (onVideoReady) run resume+startVideo at about t=300 and t=420.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity act = mActivityRef != null ? mActivityRef.get() : null;
                    // State is captured before any repair, and the later retry decision uses this
                    // captured hwAccel value.
                    boolean hwAccel = rootView.isHardwareAccelerated();
                    boolean mvHwAccel = mMediaView.isHardwareAccelerated();
                    boolean focus = (act != null && act.hasWindowFocus());
                    boolean dialogShowing = (mAdDialog != null && mAdDialog.isShowing());
                    boolean rvAtt = rootView.isAttachedToWindow();
                    int mvW = mMediaView.getWidth();
                    int mvH = mMediaView.getHeight();
                    Log.d(TAG, "forceStartVideo: reason=" + reason +
                            " dialogShowing=" + dialogShowing +
                            " rootAttached=" + rvAtt +
                            " hwAccel=" + hwAccel +
                            " mediaHwAccel=" + mvHwAccel +
                            " mediaW=" + mvW + " mediaH=" + mvH +
                            " hasFocus=" + focus);

                    // ⚠️ 如果硬件加速被破坏，做一次修复尝试，然后继续调 resume + startVideo
                    if (!hwAccel || !mvHwAccel) {
                        // The repair walks the parent chain and descendants of both views, then
                        // playback is requested whether or not it succeeded.
                        Log.w(TAG, "forceStartVideo: hardware acceleration not ready, attempting fix");
                        ensureHardwareAcceleration(rootView);
                        ensureHardwareAcceleration(mMediaView);
                    }

                    // 双重调用确保视频播放
                    ad.resume();
                    ad.startVideo();

                    // 如果开始时 hwAccel 就不好，再加一次重试
                    if (!hwAccel) {
                        // Only a bad rootView value triggers this second run, about 600 ms after
                        // the original call. A bad mMediaView value alone does not.
                        rootView.postDelayed(() -> {
                            try {
                                Log.d(TAG, "forceStartVideo: second attempt after hwAccel fix, hwAccel=" +
                                        rootView.isHardwareAccelerated());
                                ad.resume();
                                ad.startVideo();
                            } catch (Throwable t2) {
                                Log.w(TAG, "forceStartVideo second attempt failed: " + t2.getMessage());
                            }
                        }, 300);
                    }
                } catch (Throwable t) {
                    // Any throwable from the checks or SDK calls is logged and swallowed, so a
                    // failed start does not propagate to the UI thread.
                    Log.w(TAG, "forceStartVideo failed: " + t.getMessage());
                }
            }
        }, 300); // 300ms 延迟
    }

    // ==================== UI 创建 ====================

    private FrameLayout createAdLayout(Activity activity) {
        // ========== rootView ==========
        // 只消费落在广告内容区域内的触摸事件
        rootView = new FrameLayout(activity) {
            // Reached only for touches that no child consumed. Returning true inside
            // mCustomContainer's bounds consumes them; outside those bounds the event is left
            // unconsumed.
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                if (isTouchInAdArea(ev)) {
                    return true;
                }
                return false;
            }
        };
        // Generated ids give each programmatic view a unique id, which is also printed in
        // ensureHardwareAcceleration's logs.
        rootView.setId(View.generateViewId());
        rootView.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(rootParams);

        // ========== NativeAdContainer（广告区域容器）==========
        // 广告内容容器，NativeAdContainer 在 bindAdToView 中注册触点
        mContainer = new NativeAdContainer(activity);
        mContainer.setId(View.generateViewId());
        mContainer.setBackgroundColor(Color.TRANSPARENT);
        // LAYER_TYPE_NONE means no offscreen layer, so drawing follows the window's hardware
        // acceleration.
        mContainer.setLayerType(View.LAYER_TYPE_NONE, null);

        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The SDK container fills the whole overlay.
        rootView.addView(mContainer, containerParams);

        // mCustomContainer: 广告内容容器
        mCustomContainer = new FrameLayout(activity);
        mCustomContainer.setId(View.generateViewId());
        mCustomContainer.setLayerType(View.LAYER_TYPE_NONE, null);

        FrameLayout.LayoutParams customContainerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The content wrapper also fills the overlay, so touch-area bounds equal the container
        // bounds once laid out.
        mContainer.addView(mCustomContainer, customContainerParams);

        // MediaView for video ads（视频区域，占广告区域）
        // LAYER_TYPE_NONE：使用默认硬件加速层
        mMediaView = new MediaView(activity);
        mMediaView.setId(View.generateViewId());
        // Black shows behind letterboxed video.
        mMediaView.setBackgroundColor(Color.BLACK);
        mMediaView.setLayerType(View.LAYER_TYPE_NONE, null);
        FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mediaParams.gravity = Gravity.CENTER;
        mCustomContainer.addView(mMediaView, mediaParams);

        // Image poster（图片广告显示）
        mImagePoster = new ImageView(activity);
        mImagePoster.setId(View.generateViewId());
        // FIT_XY stretches to the view bounds. The WRAP_CONTENT height is replaced in
        // loadImageDirectly with a height computed from the bitmap's aspect ratio.
        mImagePoster.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mCustomContainer.addView(mImagePoster, posterParams);

        // Three image container（三图广告区域，占广告区域）
        mThreeImageContainer = new LinearLayout(activity);
        mThreeImageContainer.setId(View.generateViewId());
        mThreeImageContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Weight sum 3 with weight 1 per cell splits the row into equal thirds.
        mThreeImageContainer.setWeightSum(3f);
        FrameLayout.LayoutParams threeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mCustomContainer.addView(mThreeImageContainer, threeParams);

        // 3 dp converted to px and truncated. For example, density 2.75 gives 8.25, so 8 px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, activity.getResources().getDisplayMetrics());
        img1 = new ImageView(activity);
        img1.setId(View.generateViewId());
        img1.setAdjustViewBounds(true);
        img1.setScaleType(ImageView.ScaleType.FIT_XY);
        // Zero width with weight 1 lets the LinearLayout share the space left after margins
        // equally among the three cells.
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params1.setMargins(margin, margin, margin, margin);
        mThreeImageContainer.addView(img1, params1);

        img2 = new ImageView(activity);
        img2.setId(View.generateViewId());
        img2.setAdjustViewBounds(true);
        img2.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params2.setMargins(margin, margin, margin, margin);
        mThreeImageContainer.addView(img2, params2);

        img3 = new ImageView(activity);
        img3.setId(View.generateViewId());
        img3.setAdjustViewBounds(true);
        img3.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        params3.setMargins(margin, margin, margin, margin);
        mThreeImageContainer.addView(img3, params3);

        // ========== 关闭按钮（右上角）==========
        // 放在 rootView（不是 mCustomContainer）
        TextView closeBtn = new TextView(activity);
        closeBtn.setId(View.generateViewId());
        closeBtn.setText("×");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(16);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setBackgroundColor(0x88000000);
        // 28 dp square. For example, density 3.0 gives 84 px per side.
        int closeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, activity.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize, closeSize);
        // Added to rootView after mContainer, so it draws above the ad content in the top-end
        // corner.
        closeParams.gravity = Gravity.TOP | Gravity.END;
        int closeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
        closeParams.setMargins(0, closeMargin, closeMargin, 0);
        // Goes through the static close, so the button shares the same single-instance teardown
        // path.
        closeBtn.setOnClickListener(v -> {
            Log.d(TAG, "closeButton clicked");
            close();
        });
        rootView.addView(closeBtn, closeParams);

        // ========== 播放按钮（左下角）==========
        // 放在 rootView，提供用户主动播放能力
        mPlayVideoButton = new TextView(activity);
        mPlayVideoButton.setId(View.generateViewId());
        mPlayVideoButton.setText("▶");
        mPlayVideoButton.setTextColor(Color.WHITE);
        mPlayVideoButton.setTextSize(14);
        mPlayVideoButton.setGravity(Gravity.CENTER);
        mPlayVideoButton.setBackgroundColor(0x88000000);
        // 36 dp square, offset 4 dp from the bottom-start corner.
        int playBtnSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, activity.getResources().getDisplayMetrics());
        int playBtnOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams playParams = new FrameLayout.LayoutParams(playBtnSize, playBtnSize);
        playParams.gravity = Gravity.BOTTOM | Gravity.START;
        playParams.setMargins(playBtnOffset, 0, 0, playBtnOffset);
        // The manual path calls only startVideo, without the resume used in forceStartVideo. It is
        // shown for every pattern type.
        mPlayVideoButton.setOnClickListener(v -> {
            if (mAdData != null) {
                Log.d(TAG, "playVideoButton clicked, calling startVideo()");
                mAdData.startVideo();
            } else {
                Log.w(TAG, "playVideoButton clicked, but mAdData is null");
            }
        });
        rootView.addView(mPlayVideoButton, playParams);

        // The same object is stored in rootView. The caller uses the returned value as the dialog
        // content.
        return rootView;
    }

    /**
     * 判断触摸事件是否在广告内容区域（mCustomContainer）内
     */
    private boolean isTouchInAdArea(MotionEvent event) {
        // Before the layout is built, no touch is treated as inside the ad.
        if (mCustomContainer == null) {
            return false;
        }

        int[] location = new int[2];
        // Screen coordinates are compared with getRawX/getRawY, which are also screen-based, so
        // the dialog window's offset cancels out.
        mCustomContainer.getLocationOnScreen(location);

        float x = event.getRawX();
        float y = event.getRawY();

        // Edges are inclusive. For example, a container at (10, 20) sized 300×200 accepts rawX 310
        // but rejects 311.
        return x >= location[0] && x <= location[0] + mCustomContainer.getWidth()
                && y >= location[1] && y <= location[1] + mCustomContainer.getHeight();
    }

    // ==================== UI 渲染 ====================

    private void renderAdUi(NativeUnifiedADData ad) {
        // Pattern values follow the SDK's ad pattern types; the labels in the log lines name 3 and
        // 4.
        int patternType = ad.getAdPatternType();

        // 先全部隐藏，再按广告类型显示对应 View；视频广告保留 MediaView
        mImagePoster.setVisibility(View.GONE);
        // Resetting first means each pattern shows only its own view. Any type not handled below
        // ends with all three content views hidden.
        mThreeImageContainer.setVisibility(View.GONE);
        // For patterns 2 and 5 the media view keeps the VISIBLE state set in showAd.
        if (patternType != 2 && patternType != 5) {
            mMediaView.setVisibility(View.GONE);
        }

        if (patternType == 1 ||
                patternType == 2 ||
                patternType == 5) {
            Log.d(TAG, "renderAdUi: patternType: " + patternType);

            if (patternType == 2 ||
                    patternType == 5) {
                // 视频广告：MediaView 已填满 overlay 区域，不显示 mImagePoster
                Log.d(TAG, "renderAdUi: video ad, MediaView fills overlay area");
            } else {
                // 单图广告：显示图片，ImageView 填满宽度，高度按比例缩放
                mImagePoster.setVisibility(View.VISIBLE);
                // Adjusting view bounds with a full-width poster lets the bitmap's ratio drive the
                // height.
                mImagePoster.setAdjustViewBounds(true);
                Log.d(TAG, "renderAdUi: getImgUrl: " + ad.getImgUrl());
                // The label argument appears only in log lines.
                loadImageDirectly(ad.getImgUrl(), mImagePoster, "2IMAGE_2TEXT");
            }
        } else if (patternType == 3) {
            Log.d(TAG, "renderAdUi: patternType: AdPatternType.NATIVE_3IMAGE ");
            mThreeImageContainer.setVisibility(View.VISIBLE);
            // Indices 0 to 2 require at least three URLs in getImgList.
            mAQuery.id(img1).image(ad.getImgList().get(0), false, true);
            mAQuery.id(img2).image(ad.getImgList().get(1), false, true);
            mAQuery.id(img3).image(ad.getImgList().get(2), false, true);
        } else if (patternType == 4) {
            Log.d(TAG, "renderAdUi: patternType: AdPatternType.NATIVE_1IMAGE_2TEXT ");
            // Pattern 4 uses the same poster path as pattern 1.
            mImagePoster.setVisibility(View.VISIBLE);
            mImagePoster.setAdjustViewBounds(true);
            loadImageDirectly(ad.getImgUrl(), mImagePoster, "1IMAGE_2TEXT");
        }
    }

    /**
     * 直接使用 HttpURLConnection + BitmapFactory 加载图片到 ImageView
     * 在后台线程下载，通过 Activity.runOnUiThread 回到主线程设置图片
     */
    private void loadImageDirectly(String imgUrl, final ImageView imageView, String label) {
        // Null or empty URLs leave the poster blank and start no thread.
        if (imgUrl == null || imgUrl.isEmpty()) {
            Log.w(TAG, "loadImageDirectly: " + label + " imgUrl is empty");
            return;
        }
        Log.d(TAG, "loadImageDirectly: " + label + " start loading: " + imgUrl);
        // Each call starts its own thread. Nothing cancels it when the overlay closes, but the UI
        // step checks the Activity and the view's visibility.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl).openConnection();
                // 10 s limits each for connecting and reading, so a stalled server ends in the
                // catch block.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                // 图片 URL 可能有 301/302 重定向，启用自动跟随
                conn.setInstanceFollowRedirects(true);
                // getResponseCode sends the request. Only 200 is decoded; any other status is
                // logged and the connection closed.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "loadImageDirectly: " + label + " HTTP response: " + responseCode);
                if (responseCode == 200) {
                    final Bitmap bmp;
                    // A read error still closes the stream and the connection.
                    try (InputStream is = conn.getInputStream()) {
                        bmp = BitmapFactory.decodeStream(is);
                    } finally {
                        // Disconnect runs after the stream is closed, whether or not decoding
                        // throws.
                        conn.disconnect();
                    }
                    if (bmp != null) {
                        Log.d(TAG, "loadImageDirectly: " + label + " decoded bitmap: " + bmp.getWidth() + "x" + bmp.getHeight());
                        // The Activity is re-read at this point because the overlay may have
                        // closed while the image downloaded.
                        Activity act = mActivityRef != null ? mActivityRef.get() : null;
                        if (act != null) {
                            act.runOnUiThread(() -> {
                                // If the poster was hidden meanwhile, the bitmap is dropped.
                                if (imageView.getVisibility() == View.VISIBLE) {
                                    imageView.setImageBitmap(bmp);
                                    // 根据图片宽高比调整 ImageView 高度
                                    // 宽度取容器宽度，高度按比例算出
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                                    if (lp != null && bmp.getWidth() > 0) {
                                        // mContainer is tried first, falling back to rootView's
                                        // width. If both are 0 (no layout yet) the height is left
                                        // unchanged.
                                        int containerWidth = mContainer != null ? mContainer.getWidth() : 0;
                                        if (containerWidth <= 0) containerWidth = rootView != null ? rootView.getWidth() : 0;
                                        if (containerWidth > 0) {
                                            // For example, containerWidth 1080 and a 640×360
                                            // bitmap give 1080×360/640 = 607.5, truncated to 607
                                            // px.
                                            int height = (int) (containerWidth * bmp.getHeight() * 1.0 / bmp.getWidth());
                                            lp.height = height;
                                            imageView.setLayoutParams(lp);
                                            Log.d(TAG, "loadImageDirectly: " + label + " set height=" + height + " containerWidth=" + containerWidth);
                                        }
                                    }
                                    Log.d(TAG, "loadImageDirectly: " + label + " image set successfully");
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "loadImageDirectly: " + label + " BitmapFactory.decodeStream returned null");
                    }
                } else {
                    Log.e(TAG, "loadImageDirectly: " + label + " HTTP error: " + responseCode);
                    // This branch closes the connection without opening the input stream.
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "loadImageDirectly: " + label + " exception: " + e.getMessage(), e);
            }
        }).start();
    }

    // ==================== 工具方法 ====================

    /**
     * 确保 View 及其所有父 View 不使用 LAYER_TYPE_SOFTWARE。
     * 此方法会沿着 View 树向上遍历，将 LAYER_TYPE_SOFTWARE 重置为 LAYER_TYPE_NONE。
     */
    private void ensureHardwareAcceleration(View view) {
        if (view == null) return;
        View v = view;
        // Walks up while the parent is a View. The top of the hierarchy is a ViewParent that is
        // not a View, which ends the loop.
        while (v != null) {
            if (v.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                Log.w(TAG, "ensureHardwareAcceleration: resetting LAYER_TYPE_SOFTWARE to NONE on "
                        + v.getClass().getSimpleName() + " #" + v.getId());
                // Only software layers are reset. Hardware layers and NONE are left as they are.
                v.setLayerType(View.LAYER_TYPE_NONE, null);
            }
            if (v.getParent() instanceof View) {
                v = (View) v.getParent();
            } else {
                break;
            }
        }
        // 也递归检查子 View
        resetSoftwareLayerRecursive(view);
    }

    /**
     * Depth-first over all descendants of the starting view. Together with the upward walk,
     * siblings of the view's ancestors are not visited.
     */
    private void resetSoftwareLayerRecursive(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                    Log.w(TAG, "ensureHardwareAcceleration: resetting LAYER_TYPE_SOFTWARE to NONE on child "
                            + child.getClass().getSimpleName() + " #" + child.getId());
                    child.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                // Recurses into every child, not only the ones that were reset.
                resetSoftwareLayerRecursive(child);
            }
        }
    }

    private VideoOption buildVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        builder.setAutoPlayPolicy(1);
        // Auto-play muting comes from mPlayMute. The detail page is always muted.
        builder.setAutoPlayMuted(mPlayMute);
        builder.setDetailPageMuted(true);
        builder.setNeedCoverImage(true);
        builder.setNeedProgressBar(true);
        // 禁用用户控制
        builder.setEnableUserControl(false);
        // End-card, cover image and progress bar are enabled, with user control disabled as noted
        // above.
        builder.setEndCardOpening(true);
        return builder.build();
    }

    private void logAppChannelInfo(NativeUnifiedADData ad) {
        // Non-app ads, or a null ad, write a single line and return.
        if (ad == null || !ad.isAppAd()) {
            GDTLogger.i("NativeAdOverlayPlanC[logAppChannelInfo] not appAd");
            return;
        }
        GDTLogger.i("NativeAdOverlayPlanC[logAppChannelInfo]" + "\n" +
                "getAppChannelVersionName:" + ad.getAppChannelVersionName() + "\n" +
                "getAppChannelPackageSizeBytes:" + ad.getAppChannelPackageSizeBytes() + "\n" +
                "getAppChannelDescriptionUrl:" + ad.getAppChannelDescriptionUrl() + "\n" +
                "getAppChannelAuthorName:" + ad.getAppChannelAuthorName() + "\n" +
                "getAppChannelPrivacyAgreementUrl:" + ad.getAppChannelPrivacyAgreementUrl() + "\n" +
                "getAppChannelPermissionsUrl:" + ad.getAppChannelPermissionsUrl() + "\n");
    }

    private void resetAdViews() {
        if (mAdData == null) return;
        // AQuery clears the poster and the three cells. The mAdData guard means this does nothing
        // after cleanup.
        mAQuery.id(mImagePoster).clear();
        mAQuery.id(img1).clear();
        mAQuery.id(img2).clear();
        mAQuery.id(img3).clear();
    }

    private void notifyUnity(String method, String data) {
        try {
            Log.d(TAG, "notifyUnity  " + method + " " + data);
            // Calls UnitySendMessage with the game object "NativeADHelper", the method name and a
            // string payload. Failures are logged and never thrown to callers.
            UnityPlayer.UnitySendMessage("NativeADHelper", method, data);
        } catch (Exception e) {
            Log.e(TAG, "notifyUnity failed: " + e.getMessage());
        }
    }

    // ==================== 内部类 ====================

    private class MyResultReceiver extends VideoResultReceiver {
        /**
         * The handler is passed to the superclass unchanged.
         */
        public MyResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(Bundle bundle) {
            // Only logs the bundle's contents.
            Log.i(TAG, "MyResultReceiver re " + bundle.toString());
        }
    }
}
