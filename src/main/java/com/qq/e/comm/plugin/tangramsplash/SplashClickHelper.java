/*
 * Turns taps on a splash ad into click handling and reports, reaching the SplashAdView through a
 * weak reference so the helper does not keep the view alive. Each public method first resolves
 * that reference and, apart from the background-click check, also needs the view's splashAdInfo,
 * returning early when either is missing. onClick, onClickWithReport and onClickAt form a chain
 * that fills in defaults; onClickAt pauses video, hands the click to AdClickHandler, reports it
 * and notifies listeners. clickAndJump instead builds a ClickInfo and runs it through a ClickChain
 * handler. The remaining methods send skip, linked-button and landing-page duration reports, and
 * decide whether a background click may jump.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.view.View;

import com.qq.e.comm.plugin.base.ad.clickcomponent.ClickHost;
import com.qq.e.comm.plugin.base.ad.clickcomponent.ClickInfo;
import com.qq.e.comm.plugin.config.SwitchConfig;
import com.qq.e.comm.plugin.tangramsplash.core.ClickStateChecker;
import com.qq.e.comm.plugin.tangramsplash.report.ClickReporter;
import com.qq.e.comm.plugin.tangramsplash.report.SplashEventReporter;
import com.qq.e.comm.plugin.tangramsplash.report.SplashLinkReporter;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.tg.tangram.action.TADLandingPageListenerHolder;

import java.lang.ref.WeakReference;

public class SplashClickHelper {
    /**
     * Weak so the helper can outlive the view; every method must handle get() returning null.
     */
    private WeakReference<SplashAdView> splashViewRef;

    public SplashClickHelper(WeakReference<SplashAdView> splashViewRef) {
        this.splashViewRef = splashViewRef;
    }

    public void onClick(View v) {
        // Plain clicks always include the interactive report.
        onClickWithReport(v, true);
    }

    public void onClickWithReport(View v, boolean showReport) {
        // Integer.MIN_VALUE is the marker for no action parameter; clickAndJumpWithParams checks
        // for the same value before building ActionParams.
        onClickAt(v, showReport, Integer.MIN_VALUE);
    }

    public void onClickAt(View v, boolean showReport, int actionParam) {
        SplashAdView splashAdView = null;

        if (splashViewRef != null){
            splashAdView = splashViewRef.get();
        }

        if (splashAdView == null){
            GDTLogger.e("SplashClickHelper onClicked splashAdView is null");
            return;
        }

        // The click-state gate runs before the video is paused, so an ignored click leaves
        // playback untouched.
        if (ClickStateChecker.shouldIgnoreClick()){
            return;
        }

        // Video is paused before ad info is checked, so a click on a view with no ad info still
        // pauses playback but goes no further.
        if (splashAdView.videoController != null){
            if (splashAdView.videoController.isPlaying()){
                splashAdView.videoController.pause();
            }
        }
        if (isInvalidAdInfo(splashAdView)){
            return;
        }
        splashAdView.beforeClick();
        String clickId = splashAdView.getClickId();
        ClickInfo.VideoInfo videoInfo = buildVideoInfo(splashAdView);
        // isClickJump is set before handleClick runs, so code reacting during handling already
        // sees it as true.
        splashAdView.isClickJump = true;
        com.qq.e.comm.plugin.base.ad.action.AdClickHandler.handleClick(v, // 被点击的View
                splashAdView.splashAdInfo, // ADInfo
                clickId, // 点击事件的唯一标识
                videoInfo, // 视频相关参数
                0,
                -1,
                splashAdView,
                TADLandingPageListenerHolder.getInstance().getLandingPageCustomCallback(), // 用于回调落地页相关方法
                splashAdView.extraClickData,
                splashAdView.clickContextRef,
                actionParam);
        // isClickPending is cleared only after handleClick returns; the click report and developer
        // click report follow, using the show duration at this moment.
        splashAdView.isClickPending = false;

        // 点击上报
        SplashEventReporter.reportEvent(1310312, splashAdView.posId, splashAdView.splashAdInfo, splashAdView.getShowDuration(), splashAdView.reportContext, Integer.MAX_VALUE, splashAdView.isPreload, splashAdView.reportExtra);
        // 开发者点击上报
        ClickReporter.reportDeveloperClick(splashAdView.getReportData(), splashAdView.posId, splashAdView.isPreload);

        // The interactive event is sent only when the ad has interactive info and showReport is
        // true; onClick always passes true.
        if (splashAdView.splashAdInfo.getInteractiveInfo() != null && showReport) {
            SplashEventReporter.reportInteractiveEvent(1310341, splashAdView.posId, splashAdView.splashAdInfo,
                    splashAdView.splashAdInfo.getInteractiveInfo().getReportType(),
                    splashAdView.isPreload);
        }

        // Listeners are notified last, after both reports have been sent.
        splashAdView.eventDispatcher.notifyClicked();
    }

    public void clickAndJump(int type) {
        clickAndJumpWithParams(type, Integer.MIN_VALUE);
    }

    /**
     * Unlike onClickAt, this path has no click-state gate and does not pause video.
     */
    public void clickAndJumpWithParams(int type, int actionParam) {
        SplashAdView splashAdView = null;

        if (splashViewRef != null){
            splashAdView = splashViewRef.get();
        }

        if (splashAdView == null){
            GDTLogger.e("SplashClickHelper clickAndJump splashAdView is null");
            return;
        }

        if (isInvalidAdInfo(splashAdView)){
            GDTLogger.e("SplashClickHelper clickAndJump mSplashAdInfo is null");
            return;
        }

        // 开发者点击
        ClickReporter.reportDeveloperClick(splashAdView.getReportData(), splashAdView.posId, splashAdView.isPreload);
        // isClickJump is false for types 0 and 2 and true for every other type; for example type 1
        // gives true.
        splashAdView.isClickJump = (type != 2 && type != 0);
        // The ClickHost wraps the same weak reference, so it too sees the view only while it is
        // still alive.
        ClickHost iClickInfo = new ClickHost<>(splashViewRef);
        iClickInfo.setSceneType(-1);
        GDTLogger.i("SplashClickHelper splash clickAndJump, type = " + type);

        // The slide jump animation is added only when a slide view exists and the switch is on.
        if (splashAdView.slideInteractiveView != null &&
                SwitchConfig.isSwitchOn("splash_slide_animation_allowed", 0, 1)) {
            // 增加slide相关点击跳转动画
            try {
                GDTLogger.i("SplashClickHelper get activity animation params");
                if (iClickInfo.getContext() != null) {
                    // The animation resource is looked up by name at runtime; getIdentifier
                    // returns 0 when no such resource exists, and that 0 is passed on. Any
                    // Throwable is caught so the jump still happens without the animation.
                    int animId = iClickInfo.getContext().getResources().getIdentifier("activity_in_from_bottom",
                            "anim", iClickInfo.getContext().getPackageName());
                    GDTLogger.i("SplashClickHelper animId is " + animId);
                    iClickInfo.setActivityAnimation(animId, 0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        ClickInfo.PositionInfo clickPosInfo = new ClickInfo.PositionInfo(splashAdView.splashAdInfo.getAdType(),
                splashAdView.splashAdInfo.getTraceId(), splashAdView.splashAdInfo.getPosId());

        ClickInfo.VideoInfo videoInfo = buildVideoInfo(splashAdView);

        ClickInfo.ActionParams actionParams = null;
        // ActionParams stays null unless a real action parameter was passed.
        if (actionParam != Integer.MIN_VALUE) {
            actionParams = new ClickInfo.ActionParams();
            if ("CustomizedSlideInteractive".equals(
                    splashAdView.splashAdInfo.getSlideActivationType())) {
                // Activation type 4 is set only when the ad's slide activation type is exactly
                // "CustomizedSlideInteractive".
                actionParams.setActivationType(4);
            }
            actionParams.setActionParam(actionParam);
        }

        ClickInfo clickInfo = new ClickInfo.Builder()
                .setAdInfo(splashAdView.splashAdInfo)
                .setPositionInfo(clickPosInfo)
                .setClickHost(iClickInfo)
                .setVideoInfo(videoInfo)
                .setTypeInfo(new ClickInfo.TypeInfo(type))
                .setActionParams(actionParams)
                .build();
        // The chain is built and handled synchronously within this call.
        new com.qq.e.comm.plugin.base.ad.clickcomponent.ClickChain.Builder().setClickInfo(clickInfo).build().createHandler().handle();
    }

    // 开关关闭时返回null，不向点击链路传递视频参数
    private ClickInfo.VideoInfo buildVideoInfo(SplashAdView splashAdView) {
        boolean isPassVideoInfo = SwitchConfig.isSwitchOnForPos(splashAdView.posId,
                "splashAdIsPassVideoParamToClickChain", 0, 1);
        if (!isPassVideoInfo) {
            GDTLogger.i("SplashClickHelper  splash isPassVideoParam wuji switch off，return null");
            return null;
        }

        // Video size and position are read from the view when this runs, so after a pause the
        // position is the paused point.
        int videoWidth = splashAdView.getVideoWidth();
        int videoHeight = splashAdView.getVideoHeight();
        long currentVideoPosition = splashAdView.getCurrentVideoPosition();
        String videoUrl = "";
        String templetOrderID = "";
        // Falls back to empty strings for URL and template id when ad info is absent.
        if (!isInvalidAdInfo(splashAdView)) {
            videoUrl = splashAdView.splashAdInfo.getVideoUrl();
            templetOrderID = splashAdView.splashAdInfo.getTemplateId();
        }
        ClickInfo.VideoInfo videoInfo = new ClickInfo.VideoInfo(false, videoWidth, videoHeight,
                templetOrderID, currentVideoPosition, videoUrl, null);
        GDTLogger.i("SplashClickHelper  videoWidth = " + videoWidth
                + " videoHeight = " + videoHeight + " currentVideoPosition = " + currentVideoPosition);
        return videoInfo;
    }

    public void reportLinkedButtonClick(){
        SplashAdView splashAdView = null;
        if (splashViewRef != null){
            splashAdView = splashViewRef.get();
        }
        if (splashAdView == null){
            GDTLogger.e("SplashClickHelper reportButtonLinkedClicked splashAdView is null");
            return;
        }

        if (isInvalidAdInfo(splashAdView)){
            GDTLogger.e("SplashClickHelper reportButtonLinkedClicked mSplashAdInfo is null");
            return;
        }

        //关联按钮点击
        SplashLinkReporter.report(7010004, splashAdView.splashAdInfo);
    }


    /**
     * Sends a landing-page duration only for ads with interactive info, choosing the event by jump
     * type.
     */
    public void reportLandingPageDuration(){
        SplashAdView splashAdView = null;
        if (splashViewRef != null){
            splashAdView = splashViewRef.get();
        }
        if (splashAdView == null){ return;}

        if (isInvalidAdInfo(splashAdView)){ return;}

        if (splashAdView.splashAdInfo.getInteractiveInfo() == null){ return;}

        // Duration is the time since pauseTime, or 0 when pauseTime was never set. Example:
        // pauseTime 1500 ms before now gives 1500.
        long duration = splashAdView.pauseTime > 0 ?
                System.currentTimeMillis() - splashAdView.pauseTime : 0;
        // Jump type 2 sends 1310347 and type 3 sends 1310353; any other jump type sends nothing.
        if (splashAdView.splashAdInfo.getInteractiveInfo().getJumpType() == 2) {
            SplashEventReporter.reportEvent(1310347, splashAdView.splashAdInfo.getPosId(), splashAdView.splashAdInfo,
                    duration, splashAdView.reportContext, splashAdView.splashAdInfo.getInteractiveInfo().getReportType(),
                    splashAdView.isPreload, splashAdView.reportExtra);
        } else if (splashAdView.splashAdInfo.getInteractiveInfo().getJumpType() == 3) {
            SplashEventReporter.reportEvent(1310353, splashAdView.splashAdInfo.getPosId(), splashAdView.splashAdInfo,
                    duration, splashAdView.reportContext, splashAdView.splashAdInfo.getInteractiveInfo().getReportType(), splashAdView.isPreload, splashAdView.reportExtra);
        }
    }

    public void reportSkipClick() {
        SplashAdView splashAdView = null;
        if (splashViewRef != null){
            splashAdView = splashViewRef.get();
        }
        if (splashAdView == null){ return;}
        if (isInvalidAdInfo(splashAdView)){ return;}


        // A skip is reported to three sinks: the link report, the event report with the current
        // show duration, and the skip counter for the position.
        SplashLinkReporter.report(7010030,splashAdView.splashAdInfo);
        SplashEventReporter.reportEvent(1310317, splashAdView.posId,
                splashAdView.splashAdInfo, splashAdView.getShowDuration(), splashAdView.reportContext,
                Integer.MAX_VALUE, splashAdView.isPreload, splashAdView.reportExtra);

        ClickReporter.reportSkip(splashAdView.posId);
    }

    public boolean isClickAllowed() {
        SplashAdView splashAdView = null;
        if (splashViewRef != null){
            splashAdView = splashViewRef.get();
        }
        // With the view gone, clicks are never allowed.
        if (splashAdView == null){ return false;}

        // 如果开屏广告是前台状态，则必须允许点击跳转
        if (splashAdView.isForeground) {
            GDTLogger.i("SplashClickHelper : splash on foreground, allow click and jump");
            return true;
        }
        return SwitchConfig.isSwitchOn("allowClickAndJumpOnBackground", 1, 1);
    }

    private boolean isInvalidAdInfo(SplashAdView splashAdView) {
        // Null-safe, so it can be called with a view that might be null.
        return splashAdView == null || splashAdView.splashAdInfo == null;
    }
}
