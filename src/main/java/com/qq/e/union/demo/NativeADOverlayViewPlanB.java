/*
 * Shows a native ad as an overlay view added to the current Activity's DecorView, driven from
 * Unity through static calls. show() replaces any existing overlay and calls doShow, which takes
 * ad data from NativeAdModelHolder and builds the view tree on the UI thread. It adds that tree
 * hidden, then posts initAd, which leads to showAd; showAd renders the creative, binds it to the
 * ad SDK and forwards SDK events to Unity through UnitySendMessage. The static sInstance and each
 * instance's volatile mClosed flag are the shared state, and every deferred runnable rechecks them
 * so work queued for a closed or replaced overlay is dropped. close() detaches sInstance first;
 * doClose then unregisters the lifecycle callbacks, removes the view on the UI thread and tells
 * Unity. Touches reach the ad only after setClickable(true); until then the root view reports
 * every gesture as unhandled.
 */
package com.qq.e.union.demo;

import android.app.Activity;
import android.app.Application;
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
 * PlanB native ad overlay, attached directly to the Activity's DecorView.
 */
public class NativeADOverlayViewPlanB {
    private static final String TAG = "NativeAdOverlayPlanB";

    /**
     * The one overlay owned by the static API. show() replaces it, close() and the failed doShow
     * paths null it, and deferred work compares it with `this` to detect that its own instance has
     * been replaced.
     */
    private static NativeADOverlayViewPlanB sInstance;

    // Core components
    private AQuery mAQuery;
    /**
     * Ad data resolved in doShow from NativeAdModelHolder. cleanup nulls it, and the lifecycle
     * callbacks, the play button and handleClick all check it for null before use.
     */
    private NativeUnifiedADData mAdData;
    /**
     * Held weakly so the overlay does not keep the Activity alive. Every reader calls get() and
     * handles null, and cleanup drops the reference entirely.
     */
    private WeakReference<Activity> mActivityRef;

    // View components
    private FrameLayout rootView;
    /**
     * Container passed to bindAdToView. It fills rootView and holds mCustomContainer, which in
     * turn holds the media view, the poster and the three-image row.
     */
    private NativeAdContainer mContainer;
    private FrameLayout mCustomContainer;
    private TextView mPlayVideoButton;
    private MediaView mMediaView;
    private ImageView mImagePoster;
    /**
     * Cells of the three-image row, filled through AQuery only for pattern type 3 and cleared by
     * resetAdViews.
     */
    private ImageView img1, img2, img3;
    private LinearLayout mThreeImageContainer;

    /**
     * Copied from the holder's model in doShow and handed to the ad in showAd when it is a
     * NativeUnifiedADDataV2.
     */
    private LoadAdParams mLoadParams;
    /**
     * Registered in doShow before any UI work and unregistered in doClose; cleanup then drops the
     * reference.
     */
    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    /**
     * Read from the holder in doShow. When true, a pattern type 2 ad reaches showAd only after
     * onVideoCached.
     */
    private boolean mPreloadVideo = false;
    /**
     * Only read by buildVideoOption, where it sets whether autoplay starts muted.
     */
    private boolean mPlayMute = true;

    // Overlay position (pixels)
    private int mOverlayX = 0;
    private int mOverlayY = 0;
    private int mOverlayWidth = 0;
    private int mOverlayHeight = 0;
    /**
     * True only when both width and height are positive. For example show(a, id, 10, 20, 0, 300)
     * leaves it false, so the overlay falls back to wrap_content and ignores x and y.
     */
    private boolean mUseCustomPosition = false;

    // Lifecycle guard
    private volatile boolean mClosed = true;

    // Overlay clickable flag
    private volatile boolean mOverlayClickable = false;



    /**
     * Treats a null, finishing or destroyed Activity as unusable. It guards every step that needs
     * a live window or UI thread.
     */
    private boolean isActivityInvalid(Activity activity) {
        if (activity == null) return true;
        if (activity.isFinishing()) return true;
        if (activity.isDestroyed()) {
            return true;
        }
        return false;
    }


    /**
     * Single gate for deferred ad work, checked in this order: closed or replaced instance, then
     * unusable Activity, then views already released. cleanup nulls rootView, which trips the last
     * check. The tag only labels the warning log.
     */
    private boolean shouldAbortAdOperation(String tag, Activity activity) {
        // The identity test stops work from an older instance as soon as show() has installed a
        // newer one, even if that older instance has not yet finished its own close.
        if (mClosed || sInstance != this) {
            Log.w(TAG, tag + ": overlay already closed or replaced, abort");
            return true;
        }
        if (isActivityInvalid(activity)) {
            Log.w(TAG, tag + ": activity is null or finishing/destroyed, abort");
            return true;
        }
        if (rootView == null || mContainer == null || mMediaView == null) {
            Log.w(TAG, tag + ": view has been cleaned, abort");
            return true;
        }
        return false;
    }

    // ==================== Static API ====================

    public static void show(Activity activity, String aid) {
        // Zero width and height make mUseCustomPosition false, so this overload always shows a
        // wrap_content overlay.
        show(activity, aid, 0, 0, 0, 0);
    }

    /**
     * Coordinates and size are in pixels. They are stored on the new instance before doShow so
     * that the UI runnable posted there reads them when it builds the layout parameters.
     */
    public static void show(Activity activity, String aid, int x, int y, int width, int height) {
        if (sInstance != null) {
            Log.w(TAG, "[showPlanB] overlay already visible, close first. oldInstance=" + sInstance.hashCode());
            // The old overlay is closed before the replacement exists, so its pending callbacks
            // see mClosed set and sInstance no longer pointing at it.
            close();
        }

        sInstance = new NativeADOverlayViewPlanB();
        Log.d(TAG, "[showPlanB] create new instance=" + sInstance.hashCode() + ", aid=" + aid);
        sInstance.mOverlayX = x;
        sInstance.mOverlayY = y;
        sInstance.mOverlayWidth = width;
        sInstance.mOverlayHeight = height;
        // Example: (0, 100, 720, 400) gives a 720x400 overlay at 0,100, while any non-positive
        // width or height switches to the wrap_content fallback.
        sInstance.mUseCustomPosition = (width > 0 && height > 0);
        sInstance.doShow(activity, aid);
    }

    /**
     * Only applies while the overlay is attached. It calls applyLayoutPosition directly on the
     * calling thread, unlike setClickable and handleClick, which post to the UI thread.
     */
    public static void updatePosition(int x, int y, int width, int height) {
        if (sInstance == null || sInstance.rootView == null || !sInstance.rootView.isAttachedToWindow()) {
            Log.w(TAG, "updatePosition: overlay not showing");
            return;
        }
        sInstance.mOverlayX = x;
        sInstance.mOverlayY = y;
        sInstance.mOverlayWidth = width;
        sInstance.mOverlayHeight = height;
        sInstance.mUseCustomPosition = (width > 0 && height > 0);
        sInstance.applyLayoutPosition();
    }

    /**
     * sInstance is cleared before doClose, so re-entrant calls from the close button or
     * onActivityDestroyed find null and return. Setting mClosed at once makes every pending
     * runnable of this instance bail out.
     */
    public static void close() {
        if (sInstance == null) {
            Log.w(TAG, "[closePlanB] sInstance is null, nothing to close");
            return;
        }
        NativeADOverlayViewPlanB instance = sInstance;
        sInstance = null;
        instance.mClosed = true;
        Log.i(TAG, "[closePlanB] closing instance=" + instance.hashCode()
                + ", rootViewAttached=" + (instance.rootView != null && instance.rootView.isAttachedToWindow()));
        instance.doClose();
    }

    /**
     * Posts to the UI thread and re-reads sInstance there, so the flag lands on whichever overlay
     * is current when the runnable runs and is skipped if it has closed meanwhile.
     */
    public static void setClickable(boolean clickable) {
        if (sInstance == null || sInstance.rootView == null) {
            return;
        }
        Activity activity = sInstance.mActivityRef != null
                ? sInstance.mActivityRef.get() : null;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (sInstance == null || sInstance.rootView == null || sInstance.mClosed) {
                return;
            }
            // This flag is what rootView's dispatchTouchEvent reads. The setClickable calls below
            // only change whether each view consumes taps itself.
            sInstance.mOverlayClickable = clickable;
            sInstance.rootView.setEnabled(clickable);
            if (sInstance.mContainer != null) {
                sInstance.mContainer.setClickable(clickable);
            }
            if (sInstance.mImagePoster != null) {
                sInstance.mImagePoster.setClickable(clickable);
            }
            if (sInstance.mMediaView != null) {
                sInstance.mMediaView.setClickable(clickable);
            }
            if (sInstance.mThreeImageContainer != null) {
                sInstance.mThreeImageContainer.setClickable(clickable);
            }
            Log.d(TAG, "setClickable: mOverlayClickable=" + clickable);
        });
    }

    /**
     * Attachment, not visibility, decides the result. This returns true during the hidden phase
     * right after doShow attaches rootView.
     */
    public static boolean isShowing() {
        return sInstance != null && sInstance.rootView != null && sInstance.rootView.isAttachedToWindow();
    }

    /**
     * Lets Unity trigger an ad click by calling performClick on one bound view, so the click
     * handling attached to it by bindAdToView runs. mOverlayClickable is only logged here; the
     * click goes through whatever its value.
     */
    public static void handleClick() {
        Log.d(TAG, "handleClick: Unity side triggered ad click, mOverlayClickable="
                + (sInstance != null && sInstance.mOverlayClickable));
        if (sInstance == null || sInstance.mClosed || sInstance.mAdData == null) {
            Log.d(TAG, "handleClick: no active overlay or ad data, skip");
            return;
        }
        Activity actualActivity = sInstance.mActivityRef != null
                ? sInstance.mActivityRef.get() : null;
        if (actualActivity == null || actualActivity.isFinishing() || actualActivity.isDestroyed()) {
            Log.d(TAG, "handleClick: invalid activity, skip");
            return;
        }
        // Captured so the UI runnable can tell whether this overlay was replaced or closed between
        // posting and running.
        NativeADOverlayViewPlanB instance = sInstance;
        actualActivity.runOnUiThread(() -> {
            if (instance != sInstance || instance.mClosed) {
                return;
            }
            // Visible views win first. After showAd, a video ad has the poster GONE and the media
            // view VISIBLE, so the media view is chosen.
            View targetView = null;
            if (instance.mImagePoster != null && instance.mImagePoster.getVisibility() == View.VISIBLE) {
                targetView = instance.mImagePoster;
            } else if (instance.mMediaView != null && instance.mMediaView.getVisibility() == View.VISIBLE) {
                targetView = instance.mMediaView;
            } else if (instance.mThreeImageContainer != null && instance.mThreeImageContainer.getVisibility() == View.VISIBLE) {
                targetView = instance.mThreeImageContainer;
            } else if (instance.mImagePoster != null) {
                targetView = instance.mImagePoster;
            } else if (instance.mMediaView != null) {
                targetView = instance.mMediaView;
            } else if (instance.mThreeImageContainer != null) {
                targetView = instance.mThreeImageContainer;
            }
            if (targetView != null && targetView.isAttachedToWindow()) {
                Log.d(TAG, "handleClick: performing click on "
                        + targetView.getClass().getSimpleName());
                targetView.performClick();
            } else {
                Log.w(TAG, "handleClick: no valid click target, skip");
            }
        });
    }

    /**
     * Returns {screenX, screenY, width, height} of rootView, or null when it is not attached.
     * Width and height are 0 until the first layout pass has run.
     */
    public static int[] getOverlayRect() {
        if (sInstance == null || sInstance.rootView == null || !sInstance.rootView.isAttachedToWindow()) {
            return null;
        }
        int[] location = new int[2];
        sInstance.rootView.getLocationOnScreen(location);
        return new int[]{
                location[0],
                location[1],
                sInstance.rootView.getWidth(),
                sInstance.rootView.getHeight()
        };
    }

    // ==================== Instance Methods ====================

    private void doShow(Activity activity, String aid) {
        // show() has already installed this instance, so every early exit here clears sInstance to
        // stop isShowing and the other static calls from seeing a dead overlay.
        if (isActivityInvalid(activity)) {
            Log.e(TAG, "doShow: activity is null or finishing/destroyed, abort");
            sInstance = null;
            return;
        }

        // mClosed flips to false only after the Activity has passed the validity check, so the
        // early exits above leave the instance looking closed.
        mClosed = false;
        mActivityRef = new WeakReference<>(activity);

        NativeAdModelHolder adModelHolder = NativeAdModelHolder.getInstance();
        // An empty or null aid falls back to the holder's current show aid. If that is also empty,
        // the holder's default getAdData() is used.
        String showAid = aid;
        if (showAid == null || showAid.isEmpty()) {
            showAid = adModelHolder.getCurrentShowAid();
        }
        Log.d(TAG, "doShow: showAid: " + showAid);

        if (showAid != null && !showAid.isEmpty()) {
            mAdData = adModelHolder.getAdData(showAid);
        } else {
            mAdData = adModelHolder.getAdData();
        }

        // These holder reads happen before the null check on mAdData, so the holder's model must
        // exist even when no ad is available.
        mPreloadVideo = adModelHolder.isPreloadVideo();
        mLoadParams = adModelHolder.getModel().getLoadParams();
        if (mAdData == null) {
            Log.e(TAG, "doShow: adData is null, abort");
            sInstance = null;
            return;
        }

        // Registered before the UI work, so an Activity destroyed while setup is still queued
        // triggers close() through onActivityDestroyed.
        registerLifecycleCallbacks(activity);

        activity.runOnUiThread(() -> {
            try {
                // Rechecked because show() or close() may run between posting this runnable and
                // running it.
                if (mClosed || sInstance != this || isActivityInvalid(activity)) {
                    Log.w(TAG, "[doShow abort] instance=" + hashCode()
                            + " mClosed=" + mClosed
                            + " sInstance=" + (sInstance != null ? sInstance.hashCode() : "null")
                            + " sInstanceIsThis=" + (sInstance == this)
                            + " activityInvalid=" + isActivityInvalid(activity));
                    return;
                }
                Log.d(TAG, "[doShow attach] instance=" + hashCode() + " start attach rootView");
                // Hardware acceleration is requested on the window before any overlay view is
                // added to it.
                activity.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );

                // createAdLayout assigns rootView and every child field. AQuery is built over that
                // tree so renderAdUi can address img1 to img3 through it.
                createAdLayout(activity);
                mAQuery = new AQuery(rootView);

                // The cast assumes the window's DecorView is a FrameLayout.
                FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                FrameLayout.LayoutParams rootLp;
                // The custom branch pins the overlay to the top-left corner offset by margins. The
                // fallback sets no gravity and uses zero margins.
                if (mUseCustomPosition && mOverlayWidth > 0 && mOverlayHeight > 0) {
                    rootLp = new FrameLayout.LayoutParams(mOverlayWidth, mOverlayHeight);
                    rootLp.gravity = Gravity.TOP | Gravity.START;
                    rootLp.leftMargin = mOverlayX;
                    rootLp.topMargin = mOverlayY;
                } else {
                    rootLp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    Log.d(TAG, "doShow: rootView wrap_content (fallback, no valid custom pos)");
                }
                // The overlay starts hidden. It becomes visible through onVideoStart, a successful
                // poster load, or the one-second fallback below, whichever comes first.
                rootView.setVisibility(View.INVISIBLE);
                // Index 0 makes rootView the first child of the DecorView. It is drawn beneath
                // later children and offered touches after them.
                decorView.addView(rootView, 0, rootLp);
                ensureHardwareAcceleration(rootView);

                // Posting defers initAd to a later UI message, after the attach above, so SDK
                // binding works on views already in the window.
                rootView.post(() -> {
                    if (shouldAbortAdOperation("doShow delayed initAd", activity)) {
                        return;
                    }
                    initAd(mAdData);
                    // Safety net: if neither a started video nor a loaded image has revealed the
                    // overlay within 1000 ms, it is shown anyway.
                    rootView.postDelayed(() -> {
                        if (shouldAbortAdOperation("doShow fallbackVisible", activity)) {
                            return;
                        }
                        if (rootView.getVisibility() != View.VISIBLE) {
                            rootView.setVisibility(View.VISIBLE);
                            Log.d(TAG, "doShow: rootView set VISIBLE (fallback timeout)");
                        }
                    }, 1000);
                });
            } catch (Exception e) {
                // Failures while building or attaching are only logged. sInstance keeps pointing
                // at this instance.
                Log.e(TAG, "doShow runOnUiThread error: " + e.getMessage());
            }
        });
    }


    /**
     * Mutates the existing layout params. It does nothing before rootView has params, and gravity
     * is always reset to top-left. Example: (100, 200, 640, 360) gives a 640x360 box with left
     * margin 100 and top margin 200.
     */
    private void applyLayoutPosition() {
        if (rootView == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        if (lp == null) return;

        if (mUseCustomPosition && mOverlayWidth > 0 && mOverlayHeight > 0) {
            lp.width = mOverlayWidth;
            lp.height = mOverlayHeight;
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = mOverlayX;
            lp.topMargin = mOverlayY;
            Log.d(TAG, "applyLayoutPosition: custom pos x=" + mOverlayX + " y=" + mOverlayY
                    + " w=" + mOverlayWidth + " h=" + mOverlayHeight);
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = 0;
            lp.topMargin = 0;
            Log.d(TAG, "applyLayoutPosition: wrap_content (fallback)");
        }
        // Reassigning the params makes the view request a new layout with the new geometry.
        rootView.setLayoutParams(lp);
    }

    /**
     * Runs once close() has already cleared sInstance. With the Activity gone it only drops
     * references. Otherwise the UI thread pauses the ad, detaches rootView, releases references
     * and sends OnAdClosed to Unity, in that order.
     */
    private void doClose() {
        mClosed = true;
        final WeakReference<Activity> currentActivityRef = mActivityRef;
        Activity currentActivity = currentActivityRef != null ? currentActivityRef.get() : null;

        Log.i(TAG, "[doClose PlanB] instance=" + hashCode() + " rootViewAttached="
                + (rootView != null && rootView.isAttachedToWindow()));
        // Unregistered on the calling thread before the UI hop, so later lifecycle events of this
        // Activity no longer reach this instance.
        unregisterLifecycleCallbacks(currentActivity);

        if (currentActivity == null) {
            Log.w(TAG, "[doClose PlanB] activity is null");
            cleanup();
            return;
        }

        currentActivity.runOnUiThread(() -> {
            try {
                // Read once into a local so the pause call uses the same object that was
                // null-checked.
                NativeUnifiedADData adData = mAdData;
                if (adData != null) {
                    adData.pause();
                }

                // Removal must happen before cleanup, which nulls the rootView reference it needs.
                if (rootView != null && rootView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                    Log.i(TAG, "[doClose PlanB] instance=" + hashCode() + " rootView removed from DecorView");
                }
                cleanup();
                // Unity is notified only after the view has left the DecorView, and only on this
                // UI-thread path.
                notifyUnity("OnAdClosed", "closed");
            } catch (Exception e) {
                Log.e(TAG, "[doClose PlanB] error: " + e.getMessage());
            }
        });
    }

    /**
     * Clears the references held by this overlay.
     */
    private void cleanup() {
        mClosed = true;
        mAdData = null;
        mActivityRef = null;
        mAQuery = null;
        mLifecycleCallbacks = null;
        mPlayVideoButton = null;
        rootView = null;
    }

    // ==================== Lifecycle ====================

    private void registerLifecycleCallbacks(Activity activity) {
        // The callbacks compare against the Activity captured at registration. Resume and pause
        // are forwarded to the ad data, and destruction calls the static close(), which closes
        // whichever overlay is current.
        if (activity == null) return;
        try {
            mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity a) {
                    // The guard checks that some overlay is current, not that it is this one, and
                    // that this instance still holds ad data.
                    if (a == activity && mAdData != null && sInstance != null) {
                        Log.d(TAG, "onActivityResumed: calling mAdData.resume()");
                        mAdData.resume();
                    }
                }

                @Override
                public void onActivityPaused(Activity a) {
                    if (a == activity && mAdData != null && sInstance != null) {
                        Log.d(TAG, "onActivityPaused: calling mAdData.pause()");
                        mAdData.pause();
                    }
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    if (a == activity) {
                        Log.d(TAG, "onActivityDestroyed: auto-close overlay");
                        close();
                    }
                }

                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            };
            // Registration is application-wide, so every Activity's events arrive here, which is
            // why each callback filters on the captured Activity.
            activity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);
            Log.d(TAG, "registerLifecycleCallbacks: registered");
        } catch (Exception e) {
            Log.e(TAG, "registerLifecycleCallbacks failed: " + e.getMessage());
        }
    }

    /**
     * Needs a live Activity to reach the Application. With a null Activity or no registered
     * callbacks it returns without unregistering.
     */
    private void unregisterLifecycleCallbacks(Activity activity) {
        if (activity == null || mLifecycleCallbacks == null) return;
        try {
            activity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
            Log.d(TAG, "unregisterLifecycleCallbacks: unregistered");
        } catch (Exception e) {
            Log.w(TAG, "unregisterLifecycleCallbacks failed: " + e.getMessage());
        }
    }

    // ==================== Ad Init ====================

    private void initAd(final NativeUnifiedADData ad) {
        // Runs from the posted runnable in doShow. It chooses between waiting for the video cache
        // and calling showAd directly, based on the ad's pattern type.
        Activity a = mActivityRef != null ? mActivityRef.get() : null;
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            Log.e(TAG, "initAd: activity is null or finishing/destroyed, abort");
            return;
        }

        if (ad == null) {
            Log.e(TAG, "initAd: ad is null, abort");
            return;
        }

        // Type 2 disables the dynamic ad and optionally waits for the preload. Type 5 enables it,
        // and every other type goes straight to showAd.
        if (ad.getAdPatternType() == 2) {
            ad.setIsShowDynamicAd(false);
            if (mPreloadVideo) {
                // showAd runs from the SDK's cache callback and repeats its own abort checks
                // there. onVideoCacheFailed only logs, so showAd is not called on that path.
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
            GDTLogger.d("show dynamic video ad.");
            ad.setIsShowDynamicAd(true);
            showAd(ad);
        } else {
            showAd(ad);
        }
    }


    /**
     * Steps in order: render, build click map, bindAdToView, switch video visibility,
     * bindMediaView, start playback, attach listeners, notify OnAdDisplayed. Each SDK step is
     * wrapped so a throw returns early, and abort checks sit between steps because a callback or
     * close() may intervene.
     */
    private void showAd(final NativeUnifiedADData ad) {
        if (ad == null) {
            Log.e(TAG, "showAd: ad is null, abort");
            return;
        }

        Activity currentActivity = mActivityRef != null ? mActivityRef.get() : null;
        if (shouldAbortAdOperation("showAd", currentActivity)) {
            return;
        }

        // currentActivity and mMediaView are non-null here because shouldAbortAdOperation has just
        // checked both.
        Log.d(TAG, "showAd: adPatternType=" + ad.getAdPatternType()
                + " hasWindowFocus=" + currentActivity.hasWindowFocus()
                + " mMediaView.visibility=" + mMediaView.getVisibility()
                + " mMediaView.w=" + mMediaView.getWidth() + " h=" + mMediaView.getHeight()
                + " rootView.isHardwareAccelerated=" + rootView.isHardwareAccelerated()
                + " mMediaView.isHardwareAccelerated=" + mMediaView.isHardwareAccelerated()
                + " videoMaterialUrl=" + ad.getVideoMaterialUrl());

        if (ad instanceof NativeUnifiedADDataV2) {
            ((NativeUnifiedADDataV2) ad).setLoadAdParams(mLoadParams);
        }

        // Sets visibilities and starts any image loads before binding, so the click map below
        // refers to views already configured.
        renderAdUi(ad);
        if (shouldAbortAdOperation("showAd after renderAdUi", currentActivity)) {
            return;
        }

        // Views that trigger ad clicks
        Map<View, Integer> clickViews = new HashMap<>();
        // The poster is always registered. Because map keys are unique, registering it again for
        // types 1 and 4 still leaves a single entry, and the value 3 is passed to the SDK
        // unchanged.
        clickViews.put(mImagePoster, 3);

        if (ad.getAdPatternType() == 2
                || ad.getAdPatternType() == 5) {
            clickViews.put(mMediaView, 3);
        } else if (ad.getAdPatternType() == 1
                || ad.getAdPatternType() == 4) {
            clickViews.put(mImagePoster, 3);
        } else if (ad.getAdPatternType() == 3) {
            clickViews.put(mThreeImageContainer, 3);
        }

        if (shouldAbortAdOperation("showAd before bindAdToView", currentActivity)) {
            return;
        }

        // bindAdToView, abort on failure
        try {
            // A throw aborts showAd, so neither the media binding nor OnAdDisplayed happens for
            // this overlay.
            ad.bindAdToView(currentActivity, mContainer, null, clickViews);
        } catch (Throwable t) {
            Log.e(TAG, "showAd: bindAdToView failed, abort: " + t.getMessage(), t);
            return;
        }
        if (shouldAbortAdOperation("showAd after bindAdToView", currentActivity)) {
            return;
        }
        Log.d(TAG, "showAd: bindAdToView done");

        // For video types the media view is forced visible again after binding, and the poster is
        // hidden.
        if (ad.getAdPatternType() == 2
                || ad.getAdPatternType() == 5) {
            mMediaView.setVisibility(View.VISIBLE);
            mImagePoster.setVisibility(View.GONE);
            Log.d(TAG, "showAd: set mMediaView VISIBLE, mImagePoster GONE");
        }

        if (shouldAbortAdOperation("showAd before bindMediaView", currentActivity)) {
            return;
        }
        // bindMediaView, abort on failure
        VideoOption option = buildVideoOption();
        Log.d(TAG, "showAd: calling bindMediaView, mMediaView.w=" + mMediaView.getWidth()
                + " h=" + mMediaView.getHeight() + " visibility=" + mMediaView.getVisibility());
        try {
            // The listener is where video playback reveals the overlay. onVideoReady schedules a
            // start and onVideoStart switches visibility; completion goes to Unity, and the other
            // callbacks only log.
            ad.bindMediaView(mMediaView, option, new NativeADMediaListener() {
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
                    // SDK callbacks can arrive after close, so mClosed and the view reference are
                    // checked before touching views.
                    if (mClosed || mMediaView == null) return;
                    Log.d(TAG, "onVideoReady: mMediaView.isHardwareAccelerated="
                            + mMediaView.isHardwareAccelerated());
                    ensureHardwareAcceleration(mMediaView);
                    // Visibility is switched in onVideoStart, once playback has actually begun
                    forceStartVideo(ad, "onVideoReady");
                }

                @Override
                public void onVideoLoaded(int videoDuration) {
                    Log.d(TAG, "onVideoLoaded: duration=" + videoDuration);
                }

                @Override
                public void onVideoStart() {
                    // The poster is checked too because this callback hides it.
                    if (mClosed || mMediaView == null || mImagePoster == null) return;
                    Log.d(TAG, "onVideoStart: video is playing!");
                    // Playback started, show MediaView
                    mMediaView.setVisibility(View.VISIBLE);
                    mImagePoster.setVisibility(View.GONE);
                    // If rootView is still hidden, make it visible
                    if (rootView != null && rootView.getVisibility() != View.VISIBLE && !mClosed) {
                        rootView.post(() -> {
                            if (!mClosed && rootView.getVisibility() != View.VISIBLE) {
                                rootView.setVisibility(View.VISIBLE);
                                Log.d(TAG, "onVideoStart: rootView set VISIBLE (video playing)");
                            }
                        });
                    }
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
                    // After close, the completion event is not forwarded to Unity.
                    if (mClosed) return;
                    Log.d(TAG, "onVideoCompleted");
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
        } catch (Throwable t) {
            Log.e(TAG, "showAd: bindMediaView failed, abort: " + t.getMessage(), t);
            return;
        }
        // Binding can coincide with close, so the state is checked once more before playback is
        // requested.
        if (shouldAbortAdOperation("showAd after bindMediaView", currentActivity)) {
            return;
        }
        Log.d(TAG, "showAd: bindMediaView called, now calling resume()");

        // Requests playback 300 ms after binding without waiting for onVideoReady.
        forceStartVideo(ad, "afterBindMediaView");

        // Runs again after binding, so any child present under mMediaView by now is also checked
        // for a software layer.
        ensureHardwareAcceleration(mMediaView);

        if (shouldAbortAdOperation("showAd before set listeners", currentActivity)) {
            return;
        }
        try {
            // Exposure and click events are forwarded to Unity. Errors and status changes are only
            // logged, and every callback is muted once mClosed is set.
            ad.setNativeAdEventListener(new NativeADEventListener() {
                @Override
                public void onADExposed() {
                    if (mClosed) return;
                    notifyUnity("OnAdExposed", "Exposed");
                }

                @Override
                public void onADClicked() {
                    if (mClosed) return;
                    // Reads the static ext map on NativeUnifiedADData for the click URL, for
                    // logging only.
                    Log.i(TAG, "onADClicked: clickUrl: " + NativeUnifiedADData.ext.get("clickUrl"));
                    notifyUnity("OnADClick", "Click");
                }

                @Override
                public void onADError(AdError error) {
                    if (mClosed) return;
                    Log.i(TAG, "onADError code: " + error.getErrorCode()
                            + " msg: " + error.getErrorMsg());
                }

                @Override
                public void onADStatusChanged() {
                    if (mClosed) return;
                    Log.i(TAG, "onADStatusChanged");
                }
            });

            // The SDK receives only a weak reference, so this field is what keeps the receiver
            // from being garbage collected while the overlay lives.
            receiver = new MyResultReceiver(new Handler());
            ad.setLandingPageResultReceiver(new WeakReference<VideoResultReceiver>(receiver));
        } catch (Throwable t) {
            Log.e(TAG, "showAd: set listeners failed, abort: " + t.getMessage(), t);
            return;
        }

        // OnAdDisplayed is reached only when every bind and listener step above has succeeded.
        logAppChannelInfo(ad);
        notifyUnity("OnAdDisplayed", "exposed");
    }

    /**
     * Resumes and starts the video after a 300 ms delay.
     */
    private void forceStartVideo(final NativeUnifiedADData ad, final String callerTag) {
        // Returns early without scheduling if the overlay is already released, closed or replaced.
        // The delayed runnable checks again through shouldAbortAdOperation, since 300 ms is enough
        // time for close() to run.
        if (ad == null) return;
        if (rootView == null) return;
        if (mClosed || sInstance != this) {
            return;
        }
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = (mActivityRef != null) ? mActivityRef.get() : null;
                    if (shouldAbortAdOperation("forceStartVideo " + callerTag, activity)) {
                        return;
                    }
                    // The ad is resumed first and then asked to start; any throwable from either
                    // call is logged and swallowed.
                    ad.resume();
                    ad.startVideo();
                } catch (Throwable t) {
                    Log.w(TAG, "forceStartVideo failed: " + t.getMessage());
                }
            }
        }, 300);
    }

    /**
     * Strong reference to the landing page receiver, assigned in showAd.
     */
    private MyResultReceiver receiver;

    // ==================== Layout Creation ====================

    private FrameLayout createAdLayout(final Activity activity) {
        // Tree built here: rootView holds mContainer, then mCustomContainer, which holds
        // mMediaView, mImagePoster and mThreeImageContainer with img1 to img3. rootView also holds
        // the close and play buttons, both invisible. Every field is assigned as a side effect,
        // and the returned view is the same object as rootView.
        rootView = new FrameLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Returning false without calling super means no child ever sees the event, and
                // the parent treats it as unhandled and keeps offering it to its other children.
                if (!mOverlayClickable) {
                    Log.d(TAG, "dispatchTouchEvent: OVERLAY_NOT_CLICKABLE, returning false"
                            + ", action=" + ev.getAction()
                            + " x=" + ev.getX() + " y=" + ev.getY());
                    return false;
                }
                Log.d(TAG, "dispatchTouchEvent: overlayClickable=true, passing to children"
                        + ", action=" + ev.getAction()
                        + " x=" + ev.getX() + " y=" + ev.getY());
                return super.dispatchTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // Even when clickable, a touch that no child consumed is not taken by rootView
                // itself.
                Log.d(TAG, "onTouchEvent: returning false"
                        + ", action=" + ev.getAction()
                        + " x=" + ev.getX() + " y=" + ev.getY());
                return false;
            }
        };
        // Generated ids keep each view unique within the DecorView the overlay joins.
        rootView.setId(View.generateViewId());
        rootView.setBackgroundColor(Color.TRANSPARENT);



        mContainer = new NativeAdContainer(activity);
        mContainer.setId(View.generateViewId());

        mContainer.setBackgroundColor(Color.TRANSPARENT);
        // LAYER_TYPE_NONE keeps hardware drawing for the container.
        mContainer.setLayerType(View.LAYER_TYPE_NONE, null);
        rootView.addView(mContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mCustomContainer = new FrameLayout(activity);
        mCustomContainer.setId(View.generateViewId());
        mCustomContainer.setLayerType(View.LAYER_TYPE_NONE, null);
        mContainer.addView(mCustomContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mMediaView = new MediaView(activity);
        mMediaView.setId(View.generateViewId());

        // Black background for the media area while no video frame is drawn.
        mMediaView.setBackgroundColor(Color.BLACK);
        mMediaView.setLayerType(View.LAYER_TYPE_NONE, null);
        FrameLayout.LayoutParams mediaLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mediaLp.gravity = Gravity.CENTER;
        mCustomContainer.addView(mMediaView, mediaLp);

        mImagePoster = new ImageView(activity);
        mImagePoster.setId(View.generateViewId());

        // FIT_XY stretches the poster to its bounds. Its height is WRAP_CONTENT until
        // loadImageDirectly replaces it with an aspect-correct pixel value.
        mImagePoster.setScaleType(ImageView.ScaleType.FIT_XY);
        mCustomContainer.addView(mImagePoster, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        mThreeImageContainer = new LinearLayout(activity);
        mThreeImageContainer.setId(View.generateViewId());
        mThreeImageContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Weight sum 3 with each image at weight 1 and width 0 gives equal thirds. For example, a
        // 1080 px row gives each cell about 360 px before margins.
        mThreeImageContainer.setWeightSum(3);
        mCustomContainer.addView(mThreeImageContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // 3 dp converted to pixels for the current density, for example 9 px at density 3.0. It is
        // applied on all four sides of each image.
        int imageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                activity.getResources().getDisplayMetrics());
        img1 = new ImageView(activity);
        img1.setId(View.generateViewId());
        img1.setAdjustViewBounds(true);

        img1.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpImg1 =
                new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        lpImg1.weight = 1;
        lpImg1.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
        mThreeImageContainer.addView(img1, lpImg1);

        img2 = new ImageView(activity);
        img2.setId(View.generateViewId());
        img2.setAdjustViewBounds(true);

        img2.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpImg2 =
                new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        lpImg2.weight = 1;
        lpImg2.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
        mThreeImageContainer.addView(img2, lpImg2);

        img3 = new ImageView(activity);
        img3.setId(View.generateViewId());
        img3.setAdjustViewBounds(true);

        img3.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams lpImg3 =
                new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
        lpImg3.weight = 1;
        lpImg3.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
        mThreeImageContainer.addView(img3, lpImg3);

        // Close button (hidden by default)
        TextView closeBtn = new TextView(activity);
        closeBtn.setId(View.generateViewId());
        closeBtn.setText("×");
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setTextSize(16);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setBackgroundColor(0x88000000);
        int closeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
                activity.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(closeSize, closeSize);
        closeLp.gravity = Gravity.TOP | Gravity.END;
        int closeMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                activity.getResources().getDisplayMetrics());
        closeLp.setMargins(0, closeMargin, closeMargin, 0);
        // Calls the static close(), so it closes whichever overlay is current.
        closeBtn.setOnClickListener(v -> {
            Log.d(TAG, "closeButton clicked");
            close();
        });
        closeBtn.setVisibility(View.INVISIBLE);
        rootView.addView(closeBtn, closeLp);

        // Play video button (hidden by default)


        mPlayVideoButton = new TextView(activity);
        mPlayVideoButton.setId(View.generateViewId());
        mPlayVideoButton.setText("▶");
        mPlayVideoButton.setTextColor(Color.WHITE);
        mPlayVideoButton.setTextSize(14);
        mPlayVideoButton.setGravity(Gravity.CENTER);
        mPlayVideoButton.setBackgroundColor(0x88000000);
        int btnSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                activity.getResources().getDisplayMetrics());
        int btnMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                activity.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams btnLp = new FrameLayout.LayoutParams(btnSize, btnSize);
        btnLp.gravity = Gravity.BOTTOM | Gravity.START;
        btnLp.setMargins(btnMargin, 0, 0, btnMargin);
        // Starts the video through the ad data held at click time. The button is only added here,
        // invisible, and the shown code never makes it visible.
        mPlayVideoButton.setOnClickListener(v -> {
            if (mAdData != null) {
                Log.d(TAG, "playVideoButton clicked, calling startVideo()");
                mAdData.startVideo();
            } else {
                Log.w(TAG, "playVideoButton clicked, but mAdData is null");
            }
        });
        mPlayVideoButton.setVisibility(View.INVISIBLE);
        rootView.addView(mPlayVideoButton, btnLp);

        return rootView;
    }

    // ==================== UI Rendering ====================

    private void renderAdUi(NativeUnifiedADData ad) {
        // Hides all three content views, then shows one by pattern type. Types 1 and 4 use the
        // poster loaded directly, types 2 and 5 use the media view, and type 3 uses the
        // three-image row. Any other value leaves all three hidden.
        int patternType = ad.getAdPatternType();

        mMediaView.setVisibility(View.GONE);
        mImagePoster.setVisibility(View.GONE);
        mThreeImageContainer.setVisibility(View.GONE);

        if (patternType == 1
                || patternType == 2
                || patternType == 5) {
            Log.d(TAG, "renderAdUi: patternType: " + patternType);
            if (patternType == 2
                    || patternType == 5) {
                mMediaView.setVisibility(View.VISIBLE);
                Log.d(TAG, "renderAdUi: video ad, MediaView fills overlay area");
            } else {
                mImagePoster.setVisibility(View.VISIBLE);
                mImagePoster.setAdjustViewBounds(true);
                Log.d(TAG, "renderAdUi: getImgUrl: " + ad.getImgUrl());
                loadImageDirectly(ad.getImgUrl(), mImagePoster, "2IMAGE_2TEXT");
            }
        } else if (patternType == 3) {
            Log.d(TAG, "renderAdUi: patternType: AdPatternType.NATIVE_3IMAGE ");
            mThreeImageContainer.setVisibility(View.VISIBLE);
            // Reads the first three entries of the image list and loads each through AQuery
            // without memory cache and with file cache.
            mAQuery.id(img1).image(ad.getImgList().get(0), false, true);
            mAQuery.id(img2).image(ad.getImgList().get(1), false, true);
            mAQuery.id(img3).image(ad.getImgList().get(2), false, true);
        } else if (patternType == 4) {
            Log.d(TAG, "renderAdUi: patternType: AdPatternType.NATIVE_1IMAGE_2TEXT ");
            mImagePoster.setVisibility(View.VISIBLE);
            mImagePoster.setAdjustViewBounds(true);
            loadImageDirectly(ad.getImgUrl(), mImagePoster, "1IMAGE_2TEXT");
        }
    }

    /**
     * Loads the image with HttpURLConnection + BitmapFactory on a background thread
     * and sets it on the target view on the UI thread.
     */
    private void loadImageDirectly(String imgUrl, ImageView targetView, String tag) {
        // Starts a new thread per call for a GET with 10-second connect and read timeouts. The
        // bitmap is decoded on that thread and applied on the UI thread through the Activity;
        // failures are logged and leave the view empty.
        if (imgUrl == null || imgUrl.isEmpty()) {
            Log.w(TAG, "loadImageDirectly: " + tag + " imgUrl is empty");
            return;
        }
        Log.d(TAG, "loadImageDirectly: " + tag + " start loading: " + imgUrl);

        new Thread(() -> {
            try {
                URL url = new URL(imgUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                conn.setInstanceFollowRedirects(true);
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "loadImageDirectly: " + tag + " HTTP response: " + responseCode);

                // Only HTTP 200 is decoded. Any other code is logged and the connection closed.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Bitmap bitmap;
                    // A read error still closes the stream and the connection.
                    try (InputStream inputStream = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        conn.disconnect();
                    }

                    if (bitmap != null) {
                        Log.d(TAG, "loadImageDirectly: " + tag + " decoded bitmap: "
                                + bitmap.getWidth() + "x" + bitmap.getHeight());
                        // Switch to UI thread to set image
                        Activity activity = mActivityRef != null ? mActivityRef.get() : null;
                        // If the Activity has been collected, the decoded bitmap is dropped and
                        // never applied.
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                // The image is applied only if the view is still visible, so a
                                // renderAdUi call that has since hidden the poster wins.
                                if (targetView.getVisibility() == View.VISIBLE) {
                                    targetView.setImageBitmap(bitmap);
                                    // Adjust height to the image aspect ratio
                                    FrameLayout.LayoutParams lp =
                                            (FrameLayout.LayoutParams) targetView.getLayoutParams();
                                    if (lp != null && bitmap.getWidth() > 0) {
                                        // Width comes from mContainer first and rootView second.
                                        // If neither has been laid out, both are 0 and the height
                                        // stays WRAP_CONTENT.
                                        int containerWidth = 0;
                                        int measuredWidth = 0;
                                        if (mContainer != null) {
                                            measuredWidth = mContainer.getWidth();
                                        }
                                        if (measuredWidth > 0) {
                                            containerWidth = measuredWidth;
                                        } else if (rootView != null) {
                                            containerWidth = rootView.getWidth();
                                        }
                                        if (containerWidth > 0) {
                                            // Example: a 1080 px container and a 1280x720 bitmap
                                            // give 1080 × 720 / 1280 = 607.5, truncated to 607.
                                            int computedHeight = (int) (containerWidth * 1.0
                                                    * bitmap.getHeight() / bitmap.getWidth());
                                            lp.height = computedHeight;
                                            targetView.setLayoutParams(lp);
                                            Log.d(TAG, "loadImageDirectly: " + tag
                                                    + " set height=" + computedHeight
                                                    + " containerWidth=" + containerWidth);
                                        }
                                    }
                                    Log.d(TAG, "loadImageDirectly: " + tag
                                            + " image set successfully");
                                    // Show rootView once the image is set
                                    if (rootView != null
                                            && rootView.getVisibility() != View.VISIBLE
                                            && !mClosed) {
                                        // Posted and rechecked so a close between scheduling and
                                        // running keeps the overlay hidden.
                                        rootView.post(() -> {
                                            if (!mClosed && rootView.getVisibility() != View.VISIBLE) {
                                                rootView.setVisibility(View.VISIBLE);
                                                Log.d(TAG, "loadImageDirectly: rootView set VISIBLE (image loaded)");
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "loadImageDirectly: " + tag + " BitmapFactory.decodeStream returned null");
                    }
                } else {
                    Log.e(TAG, "loadImageDirectly: " + tag + " HTTP error: " + responseCode);
                    conn.disconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "loadImageDirectly: " + tag + " exception: " + e.getMessage(), e);
            }
        }).start();
    }

    // ==================== Helpers ====================

    /**
     * Ensure LAYER_TYPE_SOFTWARE is not set on the view, its ancestors or its descendants.
     */
    private void ensureHardwareAcceleration(View view) {
        // Walks from the view up through each ancestor that is a View, then down through its whole
        // subtree, turning any software layer into LAYER_TYPE_NONE. It is called after attach and
        // again around media binding.
        if (view == null) return;
        View current = view;
        while (current != null) {
            if (current.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                Log.w(TAG, "ensureHardwareAcceleration: resetting LAYER_TYPE_SOFTWARE to NONE on "
                        + current.getClass().getSimpleName() + " #" + current.getId());
                current.setLayerType(View.LAYER_TYPE_NONE, null);
            }
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                break;
            }
        }
        resetSoftwareLayerRecursive(view);
    }

    /**
     * Depth-first over children only. The view passed in is handled by the upward walk in
     * ensureHardwareAcceleration.
     */
    private void resetSoftwareLayerRecursive(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child.getLayerType() == View.LAYER_TYPE_SOFTWARE) {
                    Log.w(TAG, "ensureHardwareAcceleration: resetting LAYER_TYPE_SOFTWARE to NONE on child "
                            + child.getClass().getSimpleName() + " #" + child.getId());
                    child.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                resetSoftwareLayerRecursive(child);
            }
        }
    }

    /**
     * Autoplay policy 1 is passed as-is. The autoplay muted state follows mPlayMute, the detail
     * page is always muted, user control is off, and the cover image, progress bar and end card
     * are on.
     */
    private VideoOption buildVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        builder.setAutoPlayPolicy(1);
        builder.setAutoPlayMuted(mPlayMute);
        builder.setDetailPageMuted(true);
        builder.setNeedCoverImage(true);
        builder.setNeedProgressBar(true);
        builder.setEnableUserControl(false);
        builder.setEndCardOpening(true);
        return builder.build();
    }

    /**
     * Only logs through GDTLogger the app channel fields of an app ad; for any other ad, or null,
     * it logs a single line.
     */
    private void logAppChannelInfo(NativeUnifiedADData ad) {
        if (ad == null || !ad.isAppAd()) {
            GDTLogger.i(TAG + "[logAppChannelInfo] not appAd");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(TAG).append("[logAppChannelInfo]\n");
        sb.append("getAppChannelVersionName:").append(ad.getAppChannelVersionName()).append("\n");
        sb.append("getAppChannelPackageSizeBytes:").append(ad.getAppChannelPackageSizeBytes()).append("\n");
        sb.append("getAppChannelDescriptionUrl:").append(ad.getAppChannelDescriptionUrl()).append("\n");
        sb.append("getAppChannelAuthorName:").append(ad.getAppChannelAuthorName()).append("\n");
        sb.append("getAppChannelPrivacyAgreementUrl:").append(ad.getAppChannelPrivacyAgreementUrl()).append("\n");
        sb.append("getAppChannelPermissionsUrl:").append(ad.getAppChannelPermissionsUrl()).append("\n");
        GDTLogger.i(sb.toString());
    }

    /**
     * Clears the poster and the three grid images through AQuery. It does nothing when no ad data
     * is held, and mAQuery must already exist.
     */
    private void resetAdViews() {
        if (mAdData == null) return;
        mAQuery.id(mImagePoster).clear();
        mAQuery.id(img1).clear();
        mAQuery.id(img2).clear();
        mAQuery.id(img3).clear();
    }

    /**
     * Sends the message to the Unity GameObject named NativeADHelper, calling the method given.
     * Exceptions are logged so a failed send never breaks the ad flow.
     */
    private void notifyUnity(String method, String message) {
        try {
            Log.i(TAG, "notifyUnity  " + method + " " + message);
            UnityPlayer.UnitySendMessage("NativeADHelper", method, message);
        } catch (Exception e) {
            Log.e(TAG, "notifyUnity failed: " + e.getMessage());
        }
    }

    /**
     * Receives the landing page result through the weak reference handed to the SDK in showAd and
     * only logs the returned bundle.
     */
    private class MyResultReceiver extends VideoResultReceiver {
        public MyResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(Bundle resultData) {
            Log.i(TAG, "MyResultReceiver re " + resultData.toString());
        }
    }
}
