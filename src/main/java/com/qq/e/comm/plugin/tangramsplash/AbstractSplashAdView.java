/*
 * Base FrameLayout for a splash ad view that collects its setup through setters before display:
 * skip, logo, volume, float and other overlay views, margins and offsets, lifecycle flags, a fetch
 * timeout, report data and a click context. Most view setters ignore a null argument, so a later
 * null call keeps the earlier view; the broken-window close view, focus rect and decoder player
 * setters accept null and so can clear their value. The lifecycle flags are volatile so a write on
 * one thread is seen on another without locking. Runnables are posted through splashContainer, so
 * posting does nothing until that container has been set.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qq.e.comm.adevent.ADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.pi.ITangramDecoderPlayer;
import com.qq.e.comm.plugin.tangramsplash.core.SplashAdListenerHelper;
import com.qq.e.comm.plugin.tangramsplash.core.SplashViewController;
import com.qq.e.comm.plugin.tangramsplash.view.SplashViewHolder;
import com.qq.e.comm.plugin.tangramsplash.video.VideoPlayer;
import com.qq.e.comm.plugin.util.ViewAnimatorHelper;
import com.qq.e.comm.plugin.util.ViewEventHelper;
import com.qq.e.comm.util.GDTLogger;
import com.tencent.ams.fusion.widget.animatorview.AnimatorView;
import com.tencent.ams.fusion.widget.slideinteractive.SlideGestureViewHelper;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 开屏广告View基类
 *
 */
public abstract class AbstractSplashAdView extends FrameLayout implements ViewEventHelper.Listener {

    /**
     * Position id given at construction and read by subclasses and helpers, for example in click
     * and skip reports.
     */
    protected String posId;
    protected View skipView;
    View pureSkipView;
    View limitAdView;
    protected View goldCoinsView;
    View floatView;
    protected View preloadView;
    protected View adLogoView;
    protected View volumeIcon;
    protected View volumeIconOn;
    View easterEggVolumeIcon;
    View easterEggVolumeIconOn;
    protected int volumeIconTopMargin;
    protected int volumeIconLeftMargin;
    private View jumpOutRewardView;
    protected com.qq.e.comm.plugin.base.ad.AdInfo adInfo;

    protected SplashAdListenerHelper splashAdListenerHelper;
    protected ADListener adListener;

    protected Point touchDownPoint;
    protected Point touchUpPoint;
    protected Point viewSizePoint;

    protected boolean isVideoMuted;
    View slideInteractiveView;
    View slideGuideView;
    ImageView slideArrowView;
    SlideGestureViewHelper slideArrowImage;
    ViewAnimatorHelper slideGestureHelper;

    ViewAnimatorHelper viewAnimatorA;
    ViewAnimatorHelper viewAnimatorB;
    TextView viewAnimatorC;
    protected int countdownText;
    View skipCountdown;
    com.qq.e.comm.plugin.tangramsplash.view.CouponView couponView;
    SplashViewHolder splashViewHolder;

    ImageView splashVideoHelper;
    com.qq.e.comm.plugin.tangramsplash.view.image.BottomImage bottomImage;
    Bitmap[] frameBitmaps;
    ImageView frameImage;
    protected int viewOffsetX;
    protected int viewOffsetY;
    protected boolean hasVolumeMargin;
    protected View brokenWindowCloseView;
    protected Rect oneShotFocusRect;
    /**
     * These volatile flags are written only by plain setters here; volatile makes the latest value
     * visible to readers on other threads, but check-then-act sequences across flags are not
     * atomic.
     */
    protected volatile boolean isReady = false;
    volatile boolean isSkippable = false;
    protected volatile boolean isFinished = false;
    protected int skipMode = 0;
    boolean disableCoupon = false;
    protected int bottomSafeAreaHeight = 0;

    protected Map<String, String> extraParams;
    protected int fetchTimeout = 0;
    protected String customDynamicData;
    protected Map customReportData;
    protected WeakReference<Context> clickContextRef;
    protected ViewGroup splashContainer;
    protected FrameLayout splashFrame;
    /**
     * Starts at 0 and is not changed in this class.
     */
    protected int splashState = 0;
    protected Map<View, AnimatorView.ViewShowOnTop> showOnTopViews;
    protected SplashViewController viewController;
    protected VideoPlayer videoController;
    protected LinearLayout infoLayout;
    protected View extraView;
    com.qq.e.comm.plugin.tangramsplash.view.SplashAnimationWidget animationWidget;
    TextView labelText;
    LinearLayout labelLayout;
    TextView subLabelText;
    protected TextView descText;
    TextView hintText;
    protected ImageView iconView;
    ImageView arrowView;
    ImageView backgroundView;
    /**
     * Sound and visibility start as on and visible, so code reading them before any update sees
     * true.
     */
    protected boolean isSoundOn = true;
    protected volatile boolean isVisible = true;

    protected RelativeLayout overlayLayout = null;

    protected boolean clickEnabled = true;

    Bitmap lastFrame = null;
    /**
     * Start and pause timestamps start at 0; a pauseTime of 0 is treated by the click helper as
     * never paused when it computes landing-page duration.
     */
    protected long startTime = 0;
    long pauseTime = 0;
    volatile boolean isPaused = false;
    protected boolean isPreload = false;


    /**
     * The constructor stores only the position id; every other field keeps its default until a
     * setter or subclass assigns it.
     */
    public AbstractSplashAdView(Context context, String posId) {
        super(context);
        this.posId = posId;
    }

    /**
     * 设置跳过按钮
     *
     * @param skipView 跳过按钮view
     */
    public void setSkipView(View skipView) {
        // A null argument returns early, so a skip view cannot be cleared through this setter and
        // the previous one stays in use.
        if (skipView == null) {
            return;
        }
        this.skipView = skipView;
        GDTLogger.i("TangramSplashAdView [setSkipView]:" + skipView);
    }

    public void setPureSkipView(View pureSkipView) {
        if (pureSkipView == null) {
            return;
        }
        this.pureSkipView = pureSkipView;
        GDTLogger.i("TangramSplashAdView [setPureSkipView]:" + pureSkipView);
    }

    public void setLimitAdView(View view) {
        if (view == null) {
            // Unlike the skip setters, a null limit view is logged as an error before being
            // ignored.
            GDTLogger.e("TangramSplashAdView set null limit ad view");
            return;
        }
        limitAdView = view;
        GDTLogger.i("TangramSplashAdView [setLimitAdView]:" + view);
    }

    public void setGoldCoinsView(View view) {
        if (view == null) {
            GDTLogger.e("TangramSplashAdView set null goldCoinsView");
            return;
        }
        goldCoinsView = view;
    }

    public void setFloatView(View view) {
        if (view == null) {
            return;
        }
        floatView = view;
        // The float view is given the fixed id 6, so any lookup of it by id must use that value.
        floatView.setId(6);
        GDTLogger.i("TangramSplashAdView [setFloatView]:" + view);
    }

    public void setPreloadView(View view) {
        if (view == null) {
            return;
        }
        preloadView = view;
        GDTLogger.i("TangramSplashAdView [setPreloadView]:" + view);
    }

    public void setAdLogoView(View view) {
        if (view == null) {
            return;
        }
        adLogoView = view;
        GDTLogger.i("TangramSplashAdView [setAdLogoView]:" + view);
    }

    public void setBrokenWindowCloseView(View view) {
        // No null check here: passing null clears the close view.
        GDTLogger.i("TangramSplashAdView [setBrokenWindowCloseView]:" + view);
        this.brokenWindowCloseView = view;
    }

    public void setOneShotFocusViewRect(Rect rect) {
        GDTLogger.i("TangramSplashAdView [setOneShotFocusViewRect]:" + rect);
        this.oneShotFocusRect = rect;
    }

    public void setJumpOutRewardView(View rewardView) {
        // The call is logged before the null check, so a null argument shows in the log even
        // though the stored view is kept.
        GDTLogger.i("TangramSplashAdView setJumpOutRewardView :" + rewardView);
        if (rewardView == null) {
            return;
        }
        this.jumpOutRewardView = rewardView;
    }

    private ITangramDecoderPlayer decoderPlayer;

    /**
     * Stored as given, null included, and returned unchanged by the getter.
     */
    public void setDecoderPlayer(ITangramDecoderPlayer decoderPlayer) {
        this.decoderPlayer = decoderPlayer;
    }

    public ITangramDecoderPlayer getDecoderPlayer() {
        return decoderPlayer;
    }


    public void setVolumeIconMargin(int topMargin, int leftMargin) {
        GDTLogger.i("setVolumeIconMargin topMargin:" + topMargin + " leftMargin:" + leftMargin);
        volumeIconTopMargin = topMargin;
        volumeIconLeftMargin = leftMargin;
        // The flag records that margins were set explicitly, so margins of 0 and 0 can be told
        // apart from no margins at all.
        hasVolumeMargin = true;
    }

    public void setViewOffset(int viewOffsetX, int viewOffsetY) {
        this.viewOffsetX = viewOffsetX;
        this.viewOffsetY = viewOffsetY;
    }

    public void setVolumeIcon(View volumeIconOff, View volumeIconOn) {
        GDTLogger.i("TangramSplashAdView [setVolumeIcon]");
        // Both icons must be present; if either is null neither is stored and any earlier pair
        // stays.
        if (volumeIconOff == null || volumeIconOn == null) {
            GDTLogger.e("TangramSplashAdView [setVolumeIcon] return");
            return;
        }
        volumeIcon = volumeIconOff;
        this.volumeIconOn = volumeIconOn;
        // Both icons start INVISIBLE, so one must be shown later once the sound state is known.
        volumeIcon.setVisibility(View.INVISIBLE);
        this.volumeIconOn.setVisibility(View.INVISIBLE);
    }

    public void setEasterEggVolumeIcon(View easterEggVolumeIcon, View easterEggVolumeIconOn) {
        // Same rule as the normal volume icons: the pair is stored only when both are non-null,
        // and both start hidden.
        if (easterEggVolumeIcon == null || easterEggVolumeIconOn == null) {
            GDTLogger.e("TangramSplashAdView [setEasterEggVolumeIcon] return");
            return;
        }
        this.easterEggVolumeIcon = easterEggVolumeIcon;
        this.easterEggVolumeIconOn = easterEggVolumeIconOn;
        this.easterEggVolumeIcon.setVisibility(View.INVISIBLE);
        this.easterEggVolumeIconOn.setVisibility(View.INVISIBLE);
    }


    public void setReady(boolean ready) {
        isReady = ready;
    }


    public void setSkippable(boolean skippable) {
        isSkippable = skippable;
    }


    public void setFinished(boolean finish) {
        isFinished = finish;
    }


    public void setSkipMode(int mode) {
        skipMode = mode;
    }


    public void setDisableCouponView(boolean disable) {
        GDTLogger.i("TangramSplashAdView [setDisableCouponView] :" + disable);
        disableCoupon = disable;
    }


    public void setBottomSafeAreaHeight(int height) {
        GDTLogger.i("TangramSplashAdView [setBottomSafeAreaHeight] :" + height);
        this.bottomSafeAreaHeight = height;
    }

    /**
     * @param extraParams 设置额外的值
     */
    public void setExtraParams(Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public void setFetchTimeout(int timeoutMills) {
        fetchTimeout = timeoutMills;
        // A value of 0 means use the default; only a log line is written and no spl_ltime setting
        // is stored.
        if (fetchTimeout == 0) {
            GDTLogger.i("splash fetch timeout set to default 2500ms");
            return;
        }

        // The allowed range comes from settings each call, defaulting to 100 and 5000 ms.
        int lMin = GDTADManager.getInstance().getSM().getInteger("splashMinFetchDelay", 100);
        int lMax = GDTADManager.getInstance().getSM().getInteger("splashMaxFetchDelay", 5000);
        // Out-of-range values are clamped, while the fetchTimeout field keeps the raw input.
        // Example: 50 stores 100, 8000 stores 5000, 3000 stores 3000; a negative value is also
        // raised to the minimum.
        if (fetchTimeout < lMin) {
            GDTADManager.getInstance().getSM().setDEVCodeSetting("spl_ltime", lMin);
            GDTLogger.w("splash fetch timeout range is [" + lMin + ", " + lMax + "], clamped to " + lMin + "ms.");
        } else if (fetchTimeout > lMax) {
            GDTADManager.getInstance().getSM().setDEVCodeSetting("spl_ltime", lMax);
            GDTLogger.w("splash fetch timeout range is [" + lMin + ", " + lMax + "], clamped to " + lMax + "ms.");
        } else {
            GDTADManager.getInstance().getSM().setDEVCodeSetting("spl_ltime", fetchTimeout);

        }
    }

    public void setCustomDynamicData(String customDynamicData) {
        GDTLogger.i("TangramSplashAdView [setCustomDynamicData] data == " + customDynamicData);
        this.customDynamicData = customDynamicData;
    }

    public void setCustomReportData(Map customReportData) {
        GDTLogger.i("TangramSplashAdView [setCustomReportData] data == " + customReportData);
        this.customReportData = customReportData;
    }

    public void setClickContext(WeakReference<Context> clickContext) {
        // Logs whether the weak reference currently holds an Activity; the reference is kept as
        // passed, so its target may be gone by the time it is used.
        GDTLogger.i("TangramSplashAdView setClickContext isActivity:"
                + (clickContext != null && clickContext.get() instanceof Activity) + " ref :" + clickContext);
        this.clickContextRef = clickContext;
    }

    /**
     * 投递runnable到主线程
     *
     * @param runnable Runnable
     */
    public void postRunnable(Runnable runnable) {
        // The field is copied to a local first so that a change to splashContainer between the
        // null check and the post cannot cause a NullPointerException. While the container is null
        // the runnable is dropped silently.
        ViewGroup container = splashContainer;
        if (container != null) {
            container.post(runnable);
        }
    }

    public void postRunnableDelayed(Runnable runnable, long delayMills) {
        ViewGroup container = splashContainer;
        if (container != null) {
            container.postDelayed(runnable, delayMills);
        }
    }

    /**
     * Only callbacks posted through the current container can be removed here; a null runnable is
     * ignored.
     */
    public void removeRunnable(Runnable runnable) {
        ViewGroup container = splashContainer;
        if (container != null && runnable != null) {
            container.removeCallbacks(runnable);
        }
    }

    /**
     * Holds the target view weakly so a pending delayed post does not keep the view alive; if the
     * view has been collected, run does nothing.
     */
    private static final class ViewVisibilityRunnable implements Runnable {

        private final WeakReference<View> viewRef;

        ViewVisibilityRunnable(View targetView) {
            this.viewRef = new WeakReference<>(targetView);
        }

        @Override
        public void run() {
            View view = viewRef.get();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null view is ignored. With a positive delay the view is hidden now and shown after the
     * delay; with zero or a negative delay it is shown at once. Example: 300 makes it INVISIBLE
     * now and VISIBLE about 300 ms later.
     */
    protected void setViewVisibleDelayed(View view, int delayMills) {
        if (view == null) {
            return;
        }
        if (delayMills > 0) {
            view.setVisibility(View.INVISIBLE);
            // Posted on the view itself rather than splashContainer, so this works even before the
            // container is set.
            view.postDelayed(new ViewVisibilityRunnable(view), delayMills);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void setAdListener(ADListener adListener) {
        this.adListener = adListener;
    }
}
