/*
 * Shows a splash ad inside a SplashAdView that is held only through a weak reference. The
 * constructor builds six helpers, each given the same reference and this processor, and
 * package-private getters hand them out. exposeSplash checks that the container may show and is
 * visible, binds its views, and then renders in one of three ways: dynamic, downgraded or static.
 * It then records the exposure and updates the bidding state. showSplash and restore call the
 * helpers in a fixed order to draw the image, skip area, countdown, logo and exposure view, and
 * every entry point stops early when the container is gone or has no ad data.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.qq.e.comm.plugin.base.ad.AdShowInfo;
import com.qq.e.comm.plugin.base.ad.model.AdData;
import com.qq.e.comm.plugin.config.SdkConfig;
import com.qq.e.comm.plugin.monitor.LooperMonitor;
import com.qq.e.comm.plugin.monitor.MonitorParams;
import com.qq.e.comm.plugin.tangramsplash.report.SplashStatReporter;
import com.qq.e.comm.plugin.tangramsplash.report.SplashEventReporter;
import com.qq.e.comm.plugin.tangramsplash.tracker.SplashAdTracker;
import com.qq.e.comm.plugin.util.SplashDisableUtil;
import com.qq.e.comm.util.GDTLogger;
import com.tencent.ams.dsdk.core.DKBundleManager;
import com.tencent.ams.fusion.widget.animatorview.AnimatorConfig;

import java.io.File;
import java.lang.ref.WeakReference;

public class SplashRenderProcessor {
    /**
     * Held weakly so this processor never keeps the view alive; every method reads it again and
     * stops when get() returns null.
     */
    private final WeakReference<SplashAdView> containerRef;
    private final SplashImageRenderer loadHelper;
    private final SplashPlayerHelper dynamicViewHelper;
    private final SplashCountdownManager exposureHelper;
    private final SplashGestureHandler statusHelper;
    private final SplashComponentRenderer viewHelper;
    private final ReportHelper reportHelper;

    /**
     * Every helper gets the same weak container reference plus a back-reference to this processor.
     * The field names do not follow the types: loadHelper is the image renderer, exposureHelper
     * the countdown manager, statusHelper the gesture handler and viewHelper the component
     * renderer.
     */
    SplashRenderProcessor(WeakReference<SplashAdView> container) {
        containerRef = container;

        // 初始化各个管理器
        loadHelper = new SplashImageRenderer(container, this);
        dynamicViewHelper = new SplashPlayerHelper(container, this);
        exposureHelper = new SplashCountdownManager(container, this);
        statusHelper = new SplashGestureHandler(container, this);
        viewHelper = new SplashComponentRenderer(container, this);
        reportHelper = new ReportHelper(container, this);
    }


    /* 各个管理器的获取方法 */
    SplashImageRenderer getLoadHelper() {
        return loadHelper;
    }

    SplashPlayerHelper getDynamicViewHelper() {
        return dynamicViewHelper;
    }

    SplashCountdownManager getExposureHelper() {
        return exposureHelper;
    }

    SplashGestureHandler getStatusHelper() {
        return statusHelper;
    }

    SplashComponentRenderer getViewHelper() {
        return viewHelper;
    }

    ReportHelper getReportHelper() {
        return reportHelper;
    }

    /**
     * 曝光开屏广告
     *
     * @param splashData 开屏广告素材
     */
    void exposeSplash(File splashData) {

        // The container or its ad data may already be gone by the time exposure runs; nothing is
        // reported in that case.
        SplashAdView container = containerRef.get();
        if (container == null) {
            return;
        }

        AdData ad = container.adData;
        if (ad == null) {
            return;
        }
        // When showState refuses, the method returns before any start event is reported.
        if (!container.showState.canShow()) {
            return;
        }

        // The show-start event and stat go out before the visibility check, so a start is counted
        // even when the show then fails as invisible.
        SplashEventReporter.report(1310304, container.posId, ad, container.isHotStart);
        SplashStatReporter.reportShowStart(container.getReportParams(), container.posId, container.isHotStart);

        com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.prepare();
        // The experiment result is cached on the container here, then logged and reported together
        // with the visibility that was just read.
        container.hitListenAppStatusExp = container.isListenAppStatusExpHit();
        boolean isShowing = container.isSplashVisible();
        GDTLogger.i("SplashRenderProcessor " + " hitListenAppStatusExp :" + container.hitListenAppStatusExp + " splashVisible :" + isShowing);
        SplashStatReporter.reportVisibility(container.posId, container.isHotStart, container.hitListenAppStatusExp, isShowing);


        // An invisible container reports the event and the invisible stat, then fails the show
        // with 600. It returns before started is set, so no monitor, lifecycle callback or view
        // binding is left behind.
        if (!isShowing) {
            GDTLogger.e("ad container is invisible, cannot report exposure. Please check your code to ensure the container is visible.");
            SplashEventReporter.report(1310300, container.posId, ad, container.isHotStart);
            SplashStatReporter.reportInvisible(container.getReportParams());
            container.onShowFailed(600);
            return;
        }

        // The main-looper monitor and the activity callbacks are set up only once the container is
        // known to be visible.
        startPerformanceMonitor(container);

        // 注册 Activity 生命周期回调
        registerActivityCallback(container);

        // started is set before binding and rendering, so it is already true if a later step fails
        // the show.
        container.started = true;

        viewHelper.bind(container);

        // A new duration controller is created on each exposure and replaces any earlier one on
        // the container.
        container.durationController = new com.qq.e.comm.plugin.tangramsplash.helper.SplashDurationController(container, ad, container.isHotStart);

        // Only adType 1 is made visible at this point, with an AdShowInfo stamped with the current
        // time; the video check elsewhere treats adType 2 as video.
        if (container.adType == 1) {
            // Only type 1 becomes visible here and gets a show record stamped with the current
            // time.
            container.setVisibility(View.VISIBLE);
            container.showInfo = new AdShowInfo();
            container.showInfo.setAdParams(container.adParams);
            container.showInfo.setShowTime(System.currentTimeMillis());
        }

        boolean isSplashDynamicAd = com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.isSplashDynamicAd(ad);

        // This runs before the intercept check, so the useDynamicViewButNotDynamicAd flag and the
        // not-shown event are recorded even when the intercept then ends the show.
        boolean canShowDynamicSplashView = canShowDynamicSplashView(container, isSplashDynamicAd);

        // When this returns true, it has already failed the show, or rendered and exposed a
        // downgrade, so rendering, exposure and bidding updates below are all skipped.
        if (interceptDynamicSplash(container, isSplashDynamicAd, splashData)) {
            return;
        }

        GDTLogger.i("canShowDynamicSplashView :" + canShowDynamicSplashView);

        logJsBundleVersion(container);

        // 设置render thread
        setupRenderThread();

        //区分动态开屏和图片开屏
        if (isSplashDynamicAd) {
            //判断是否满足渲染动态开屏广告要求
            if (canShowDynamicSplashView) {
                // This branch is reached only for a dynamic ad whose switch, hot-launch and video
                // checks all passed; a dynamic ad that fails them is downgraded, and a non-dynamic
                // ad takes the static path.
                GDTLogger.i("use splash dynamic view");
                container.renderDynamicView(splashData, container.adType);
            } else {
                //不满足动态开屏要求时降级渲染
                renderDowngradeSplash(container, splashData);
            }
        } else {
            //渲染静态开屏图片
            renderStaticSplash(container, splashData);
        }

        // All three render paths end here, so exposure and the bidding update follow whichever one
        // ran.
        exposeRenderedSplash(container, ad);

    }

    /**
     * The steps after a splash has started rendering, for show() and for the downgrade that
     * interceptDynamicSplash renders.
     */
    private void exposeRenderedSplash(SplashAdView container, AdData ad) {
        // Render-start notification, exposure timestamp, tracker call and bidding update always
        // run in this order, both for show() and for the intercept downgrade.
        viewHelper.onRenderStarted();

        // exposureTime marks the moment after the render call was issued, not the moment rendering
        // finished.
        container.exposureTime = System.currentTimeMillis();


        //曝光开屏广告
        com.qq.e.comm.plugin.base.ad.exposure.ExposureTracker.onExposure(ad.getAdId(), ad.getExposureParams());
        GDTLogger.i("SplashRenderProcessor " + " splash originalExposure CanReportExposureImmediately :" + container.canReportExposureImmediately);
        // The tracker is always notified, but the container's own exposure report is sent here
        // only when it allows immediate reporting; otherwise nothing is reported from this method.
        if (container.canReportExposureImmediately) {
            container.reportExposure();
        }
        updateBiddingState(container);
    }

    private void setupRenderThread() {
        // When the switch is on, the adapter is installed on the shared AnimatorConfig with this
        // container's reference; when it is off, whatever adapter is already set stays.
        if (SdkConfig.isSwitchOn("enableSplashContainerRenderThread", 0, 1)) {
            AnimatorConfig.setRenderThreadAdapter(new com.qq.e.comm.plugin.tangramsplash.interactive.render.SplashRenderThreadAdapter(containerRef));
        }
    }

    /**
     * 展示开屏广告
     *
     * @param splashData 开屏广告素材
     */
    void showSplash(File splashData) {
        SplashAdView container = containerRef.get();
        if (container == null) {
            return;
        }

        AdData ad = container.adData;
        if (ad == null) {
            return;
        }

        //首先加载开屏图片
        loadHelper.render(splashData);

        // The image is rendered first, then the view helpers run. The countdown view is shown
        // before startCountdown so the countdown has a view to drive.
        viewHelper.prepare();

        viewHelper.showSkipArea();

        viewHelper.showClickHolder();

        exposureHelper.showCountdownView();

        exposureHelper.startCountdown();

        viewHelper.showLogo();

        viewHelper.showExposureView();

        // A missing animation style is only reported; it does not stop the show.
        if (ad.getAnimationInfo() == null) {
            viewHelper.reportNoStyle();
        }

        // Last step: the container is told that rendering is done once every view above is in
        // place.
        onRendered();
    }

    void onRendered() {
        SplashAdView container = containerRef.get();
        if (container == null) {
            return;
        }
        // Delegates to the container only while it is still alive.
        container.onRendered();
    }


    /**
     * 加载动态开屏广告
     *
     * @param splashData 开屏广告素材
     */
    void loadDynamicView(final File splashData) {
        // Loading is done entirely by the player helper, which gets the same material file.
        dynamicViewHelper.load(splashData);
    }

    /**
     * 恢复页面展示
     */
    void restore() {
        SplashAdView container = containerRef.get();
        if (container == null) {
            return;
        }
        AdData ad = container.adData;
        if (ad == null) {
            return;
        }

        // The restore start and end reports wrap the whole sequence. The sequence follows
        // showSplash, but the image loader restores instead of rendering and the countdown is
        // shown without being started again.
        reportHelper.onRestoreStart();
        dynamicViewHelper.restoreState();
        loadHelper.restore();
        viewHelper.prepare();
        viewHelper.showSkipArea();
        viewHelper.showClickHolder();
        // The dynamic view is disabled before the gesture handler is set up, so restored touches
        // go to the static views.
        dynamicViewHelper.setEnabled(false);
        // The gesture handler is initialised and registered before view state is restored, and
        // started only after reportHelper.onRestore has run.
        statusHelper.init();
        statusHelper.register();
        viewHelper.restoreState();
        exposureHelper.showCountdownView();
        viewHelper.showLogo();
        viewHelper.showExposureView();
        reportHelper.onRestore();
        statusHelper.start();
        reportHelper.onRestoreEnd();
        if (ad.getAnimationInfo() == null) {
            viewHelper.reportNoStyle();
        }
    }

    private void registerActivityCallback(SplashAdView container) {
        // One callback is created per container and kept only through a weak reference; if it has
        // already been collected, get() returns null and nothing is registered.
        if (container.activityCallbackRef == null) {
            container.activityCallbackRef = new WeakReference<ActivityCallback>(new ActivityCallback(container));
        }
        if (container.activityCallbackRef.get() != null) {
            ((Application) container.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(container.activityCallbackRef.get());
        }
    }

    private void renderStaticSplash(SplashAdView container, File splashData) {
        container.renderStaticView(splashData);
    }

    private boolean canShowDynamicSplashView(SplashAdView container, boolean isSplashDynamicAd) {
        final boolean isSplashDynamicOpened =
                com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.isSplashDynamicOpened(container.posId);
        boolean isSupportHotLaunch = com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.isSplashDynamicSupportHotLaunch(container.posId);
        boolean isSupportVideoAd = com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.isSplashDynamicSupportVideoAd(container.posId);
        // The container is flagged when the dynamic switch is on for this position but the ad
        // itself is not dynamic.
        boolean useDynamicViewButNotDynamicAd = isSplashDynamicOpened && !isSplashDynamicAd;
        container.setUseDynamicViewButNotDynamicAd(useDynamicViewButNotDynamicAd);

        GDTLogger.i("SplashRenderProcessor " + " [play] isSplashDynamicOpened:" + isSplashDynamicOpened
                + " isSplashDynamicAd:" + isSplashDynamicAd + " useDynamicViewButNotDynamicAd:" + useDynamicViewButNotDynamicAd
                + " isSplashDynamicSupportHotLaunch:" + isSupportHotLaunch
                + " isSplashDynamicSupportVideoAd:" + isSupportVideoAd
                + " isHotStart:" + container.isHotStart
                + " isVideoAd:" + (container.adType == 2));

        // Start from switch AND dynamic ad, then require hot-launch support only on hot start and
        // video support only for adType 2. Example: switch on, dynamic ad, hot start, hot launch
        // unsupported gives false.
        boolean canShowDynamicSplashView = isSplashDynamicOpened && isSplashDynamicAd;
        if (container.isHotStart) {
            canShowDynamicSplashView = canShowDynamicSplashView && isSupportHotLaunch;
        }
        if (container.adType == 2) {
            canShowDynamicSplashView = canShowDynamicSplashView && isSupportVideoAd;
        }
        reportDynamicNotShown(container, isSplashDynamicAd, canShowDynamicSplashView, isSplashDynamicOpened, isSupportHotLaunch, isSupportVideoAd);
        return canShowDynamicSplashView;
    }

    // 返回 true 表示动态开屏被拦截，已处理完毕
    // A downgrade rendered here is exposed here as well, as show() exposes its own rendering.
    private boolean interceptDynamicSplash(SplashAdView container, boolean isSplashDynamicAd, File splashData) {
        // Without ad data nothing is intercepted, and the caller carries on with normal rendering.
        AdData ad = container.adData;
        if (ad == null) {
            return false;
        }
        // The disable key is checked before the alpha-video rule. Both rules apply only to dynamic
        // ads, and either one returning true ends exposeSplash.
        if (isSplashDynamicAd && SplashDisableUtil.isSplashDisabledWithKey(container.posId, "disableDynamicSplashShowAd")) {
            GDTLogger.e("disableShowDynamicSplash isSplashDisabledWithKey " + isSplashDynamicAd);

            // 开关打开时降级渲染，否则直接失败
            if (SdkConfig.isSwitchOn("disableDynamicShowButDowngrade", 0, 1)) {
                // In this path the downgrade is rendered, reported with -1110 and exposed here,
                // because exposeSplash returns straight after a true result.
                renderDowngradeSplash(container, splashData);
                SplashStatReporter.reportDynamicResult(container.posId, -1110);
                exposeRenderedSplash(container, ad);
            } else {
                // Without the downgrade switch, the show fails with -1108 and the same code is
                // reported as the dynamic result.
                container.onShowFailed(-1108);
                SplashStatReporter.reportDynamicResult(container.posId, -1108);
            }
            return true;
        }
        // Alpha-video dynamic ads are blocked only while this switch is on; the show fails and
        // -1109 is reported.
        if (SplashAdTypeChecker.getInstance().isAlphaVideoType(ad) && isSplashDynamicAd && SdkConfig.isSwitchOn("disablePhoneMaxShowInDynamic", 1, 1)) {
            GDTLogger.e("disableShowDynamicSplash isAlphaVideoType " + isSplashDynamicAd);
            container.onShowFailed(-1109);
            SplashStatReporter.reportDynamicResult(container.posId, -1109);
            return true;
        }
        return false;
    }

    private void renderDowngradeSplash(SplashAdView container, File splashData) {
        container.renderDowngrade(splashData);
    }

    private void reportDynamicNotShown(SplashAdView container, boolean isSplashDynamicAd, boolean canShowDynamicSplashView, boolean
            isSplashDynamicOpened, boolean isSupportHotLaunch, boolean isSupportVideoAd) {
        AdData ad = container.adData;
        if (ad == null) {
            return;
        }
        // Sent only for a dynamic ad that will not use the dynamic view.
        if (isSplashDynamicAd && !canShowDynamicSplashView) {
            // Each passed check adds a distinct bit: switch 4, hot launch 8, video 16. Example:
            // switch on, hot launch unsupported, video supported gives 4 + 16 = 20.
            int supportFlags = 0;
            if (isSplashDynamicOpened) {
                supportFlags += 4;//开关是否打开
            }
            if (isSupportHotLaunch) {
                supportFlags += 8;//热启动是否支持
            }
            if (isSupportVideoAd) {
                supportFlags += 16;//是否支持视频广告
            }
            SplashEventReporter.reportWithValue(1310890, container.posId, ad, supportFlags, container.isHotStart);
        }
    }

    private void startPerformanceMonitor(SplashAdView container) {
        // Any Throwable from creating or starting the monitor is logged and swallowed, so the
        // exposure continues.
        try {
            AdData ad = container.adData;
            if (ad == null) {
                return;
            }
            container.performanceMonitor = LooperMonitor.create(Looper.getMainLooper());
            // create may return null, and in that case no monitor is started.
            if (container.performanceMonitor != null) {
                container.performanceMonitor.start(new MonitorParams(1, ad.getPosId(), ad.getTraceId(), ad.getCl()));
            }
        } catch (Throwable er) {
            GDTLogger.e("startSplashPerformanceMonitor error :", er);
        }
    }

    private void logJsBundleVersion(SplashAdView container) {
        // Logging only; a failure to read either bundle version is caught so it cannot interrupt
        // the show.
        try {
            GDTLogger.i("SplashRenderProcessor renderSplashDynamicView prewarm JS bundle:"
                    + com.qq.e.comm.plugin.tangramsplash.dynamic.DynamicBundleInfo.prewarmBundleVersion
                    + " local latest JS bundle :" + DKBundleManager.getModuleVersion("GDTTangramSplash-mosaic"));
        } catch (Throwable t) {
            GDTLogger.e("print js ver error :", t);
        }
    }

    private void updateBiddingState(SplashAdView container) {
        AdData ad = container.adData;
        if (ad == null) {
            return;
        }
        // True only when bidding-index increase is enabled for this position and start type and
        // the ad is a bidding ad.
        boolean needIncreaseBidingAdIndex =
                com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.isBiddingIndexEnabled(container.posId, container.isHotStart)
                        && com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.isBiddingAd(ad);
        GDTLogger.i("splash needIncreaseBidingAdIndex :" + needIncreaseBidingAdIndex);
        // Hot and cold starts keep separate flags, so only the one matching this launch is
        // overwritten.
        if (container.isHotStart) {
            com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.setNeedIncreaseHotBiddingAdIndex(container.posId, needIncreaseBidingAdIndex);
        } else {
            com.qq.e.comm.plugin.tangramsplash.helper.SplashDynamicUtil.setNeedIncreaseBiddingAdIndex(container.posId, needIncreaseBidingAdIndex);
        }
        com.qq.e.comm.plugin.tangramsplash.helper.SplashShowRecorder.record(ad);

        // The tracker is refreshed before it is queried, and it is flushed when the ad is either
        // tracked or pending.
        SplashAdTracker.refresh();
        if (SplashAdTracker.isTracked(ad)) {
            SplashAdTracker.flush();
        } else if (SplashAdTracker.isPending(ad)) {
            SplashAdTracker.flush();
        }
    }


}
