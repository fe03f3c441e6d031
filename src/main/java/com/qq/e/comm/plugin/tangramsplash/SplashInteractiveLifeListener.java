/*
 * Applies the interactive component's lifecycle callbacks to the splash view it holds weakly: it
 * attaches the interactive view at the right depth, enters the easter egg as a view or a video
 * file, and handles clicks, the ending card, finish and errors. Most callbacks first read the weak
 * reference and log and return when the view is gone. Several UI steps go through the view's
 * runOnContainer, and delayed work is passed to postOnContainer. Callbacks share state through
 * fields on SplashAdView: the countdown timers, isInteractiveStarted, videoBeginTime and
 * clickAction. videoBeginTime is set by onVideoBegin and read by onFinish.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.comm.plugin.base.ad.model.AdInfo;
import com.qq.e.comm.plugin.config.ConfigHelper;
import com.qq.e.comm.plugin.tangramsplash.interactive.InteractiveLifeListener;
import com.qq.e.comm.plugin.tangramsplash.interactive.InteractiveManager;
import com.qq.e.comm.plugin.tangramsplash.interactive.InteractiveVersion;
import com.qq.e.comm.plugin.tangramsplash.interactive.layer.InteractiveLayerHelper;
import com.qq.e.comm.plugin.tangramsplash.report.SplashReporter;
import com.qq.e.comm.plugin.tangramsplash.util.SplashUtil;
import com.qq.e.comm.plugin.tangramsplash.video.SplashVideoView;
import com.qq.e.comm.plugin.tangramsplash.video.VideoPlayer;
import com.qq.e.comm.plugin.util.ViewUtil;
import com.qq.e.comm.util.GDTLogger;
import com.tencent.ams.fusion.widget.slideinteractive.SlideGestureViewHelper;
import com.tencent.ams.music.widget.ShakeScrollAndSlideWidget;

import java.io.File;
import java.lang.ref.WeakReference;

public class SplashInteractiveLifeListener implements InteractiveLifeListener {
    WeakReference<SplashAdView> splashViewRef;//开屏头广告view的弱引用

    public SplashInteractiveLifeListener(WeakReference<SplashAdView> splashViewRef) {
        this.splashViewRef = splashViewRef;
    }

    /**
     * Returns null both when no reference was given and when the view has been released.
     */
    private SplashAdView getSplashView() {
        return this.splashViewRef != null ? this.splashViewRef.get() : null;
    }
    /**
     * Ready means the view and its ad info both exist; callers check getInteractiveInfo separately
     * where they need it.
     */
    private boolean isSplashNotReady(SplashAdView adView) {
        return adView == null || adView.splashAdInfo == null;
    }

    @Override
    public void onAttachInteractiveView(View iView, ViewGroup.LayoutParams layoutParams) {
        SplashAdView splashView = getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onAttachInteractiveView return, splashAdView is null");
            return;
        }
        if (isSplashNotReady(splashView) || splashView.splashAdInfo.getInteractiveInfo() == null) {
            GDTLogger.i("SplashInteractiveLifeListener onAttachInteractiveView return, splashAdInfo or getInteractiveInfo is null");
            return;
        }
        if (iView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onAttachInteractiveView return, iView is null");
            return;
        }
        GDTLogger.i("SplashInteractiveLifeListener onAttachInteractiveView");
        attachClickableViewToSlideTrackLayer(iView);//绑定互动组件的可点击view
        // The layer component is created even when big-screen placement then handles adding the
        // view.
        splashView.interactiveComponent = InteractiveLayerHelper.create(iView, getSemiArcAdNeedShowOnTopViews());
        if (adaptBigScreenWithInteractiveView(iView)) {
            GDTLogger.i("SplashInteractiveLifeListener onAttachInteractiveView return, adaptBigScreenWithInteractiveView handled");
            return;
        }
        // Layered versions insert at a fixed depth. Example: one child, the image, puts the view
        // at index 1 above it; three children with a shown video at index above 0 put it at index
        // 2, above the video; with no children it is not added at all.
        if (splashView.splashAdInfo.getInteractiveInfo().getInteractiveVersion() >= InteractiveVersion.MIN_LAYERED_VERSION) {
            int childCount = splashView.getChildCount();
            if (childCount > 0) {
                if (iView.getParent() != null) {
                    ViewUtil.removeFromParent(iView);
                }
                if (childCount == 1) {
                    splashView.addView(iView, 1, layoutParams);
                } else {
                    // Go above the video view when it is already attached
                    if (splashView.videoPlayer != null && splashView.videoPlayer.isVideoShown() && splashView.indexOfChild(splashView.videoPlayer.getVideoView()) > 0) {
                        splashView.addView(iView, 2, layoutParams);
                    } else {
                        splashView.addView(iView, 1, layoutParams);
                    }
                }
            }
        } else {
            // Older versions append the view last, above every existing child.
            if (iView.getParent() != null) {
                ViewUtil.removeFromParent(iView);
            }
            splashView.addView(iView, layoutParams);
        }
        GDTLogger.i("SplashInteractiveLifeListener end show interactive.");
    }

    /**
     * Either view in the array may be null; the layer helper receives them as views that must stay
     * on top.
     */
    private View[] getSemiArcAdNeedShowOnTopViews() {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener getSemiArcAdNeedShowOnTopViews return null, adView is null");
            return null;
        }
        return new View[]{splashView.semiArcViewA, splashView.semiArcViewB};
    }

    /**
     * Returns true only when it added the view itself: on a big screen with a config string other
     * than FlipInteractive.
     */
    private boolean adaptBigScreenWithInteractiveView(View iView) {
        if (iView == null) {
            GDTLogger.i("SplashInteractiveLifeListener adaptBigScreenWithInteractiveView return false, iView is null");
            return false;
        }
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener adaptBigScreenWithInteractiveView return false, adView is null");
            return false;
        }
        if (isSplashNotReady(splashView) || splashView.splashAdInfo.getInteractiveInfo() == null) {
            GDTLogger.i("SplashInteractiveLifeListener adaptBigScreenWithInteractiveView return false, splashAdInfo or getInteractiveInfo is null");
            return false;
        }
        if (SplashUtil.isBigScreen(iView.getContext())) {
            if (!TextUtils.equals(splashView.splashAdInfo.getConfigString(), "FlipInteractive")) {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(0, 0);
                // screenMode 1 uses the foldable width, height and left margin; screenMode 2 with
                // a SplashVideoView centers the view at the video size; otherwise the params stay
                // at 0 by 0 as constructed.
                if (splashView.screenMode == 1) {
                    flp.width = splashView.getFoldableWidth();
                    flp.height = splashView.getFoldableHeight();
                    flp.leftMargin = splashView.getFoldableLeftMargin();
                    GDTLogger.i("SplashInteractiveLifeListener 折叠屏互动组件上屏:" + flp.width + " height:" + flp.height);
                } else if (splashView.videoPlayer != null && splashView.videoPlayer.getVideoView() instanceof SplashVideoView) {
                    if (splashView.screenMode == 2) {
                        flp.gravity = Gravity.CENTER;
                        flp.width = ((SplashVideoView) splashView.videoPlayer.getVideoView()).getVideoWidth();
                        flp.height = ((SplashVideoView) splashView.videoPlayer.getVideoView()).getVideoHeight();
                        GDTLogger.i("SplashInteractiveLifeListener 折叠屏互动组件上屏 视频:" + flp.width + " height:" + flp.height);
                    }
                }
                if (iView.getParent() != null) {
                    ViewUtil.removeFromParent(iView);
                }
                splashView.addView(iView, flp);
                GDTLogger.i("SplashInteractiveLifeListener adaptBigScreenWithInteractiveView return true, big screen adapted");
                return true;
            } else {
                GDTLogger.i("SplashInteractiveLifeListener adaptBigScreenWithInteractiveView return false, big screen adapt not enabled or flip active");
                return false;
            }
        } else {
            GDTLogger.i("SplashInteractiveLifeListener adaptBigScreenWithInteractiveView return false, big screen adapt not enabled or flip active");
            return false;
        }
    }

    //绑定互动组件的可点击view
    private void attachClickableViewToSlideTrackLayer(View iView) {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener attchClickableViewToSlideTrackLayer return, adView is null");
            return;
        }
        //卡片添加互动组件可响应的目标控件
        SlideGestureViewHelper gestureViewHelper = splashView.slideGestureHelper;
        if (gestureViewHelper == null) {
            return;
        }
        gestureViewHelper.setGestureClickView(
                splashView.gestureView,
                splashView.gestureX,
                splashView.gestureY,
                splashView.gestureWidth,
                splashView.gestureSlop1,
                splashView.gestureSlop2,
                splashView.gestureSlop3,
                splashView.topArcView,
                splashView.bottomArcView,
                splashView.bottomLeftView,
                splashView.bottomRightView,
                splashView.shakeViewA,
                splashView.shakeViewB,
                splashView.slideThreshold,
                splashView.slideAnchor,
                splashView.clickAnchor,
                (iView instanceof ShakeScrollAndSlideWidget) ? (((ShakeScrollAndSlideWidget) iView).getButtonView()) : null,
                splashView.buttonAnchor,
                splashView.easterEggTrigger,
                splashView.topOverlayView,
                splashView.closeButton);
    }


    @Override
    public void onStartEasterEggView(View easterEgg) {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onStartEasterEgg(View) return, splashAdView is null");
            return;
        }
        //暂停timer
        if (splashView.firstTimer != null) {
            splashView.firstTimer.stop();
        }
        if (splashView.secondTimer != null) {
            splashView.secondTimer.stop();
        }
        if (splashView.alphaVideoSwitchTimer != null) {
            GDTLogger.i("SplashInteractiveLifeListener AlphaVideoUISwitchTimer.stop");
            splashView.alphaVideoSwitchTimer.stop();
        }
        splashView.isInteractiveStarted = true;
        splashView.runOnContainer(new Runnable() {
            @Override
            public void run() {
                GDTLogger.i("SplashInteractiveLifeListener onStartEasterEgg tgPlayer.pause");
                if (splashView.videoPlayer != null) {
                    splashView.videoPlayer.pause();
                }
            }
        });
        // Records that the second page was entered, when ad and interactive info exist.
        if (!isSplashNotReady(splashView) && splashView.splashAdInfo.getInteractiveInfo() != null) {
            splashView.splashAdInfo.getInteractiveInfo().markSecondPageEntered();
        }
        // On big screens keep the easter egg container and the top overlay in front
        if (SplashUtil.isBigScreen(splashView.getContext())) {
            GDTLogger.i("SplashInteractiveLifeListener 大屏场景，进入彩蛋页");
            if (splashView.easterEggContainer != null) {
                splashView.easterEggContainer.bringToFront();
            }
            if (splashView.topOverlayView != null) {
                splashView.topOverlayView.bringToFront();
            }
        }
        // Even with a null egg, the timers are already stopped and the video pause is already
        // posted.
        if (easterEgg == null) {
            GDTLogger.i("SplashInteractiveLifeListener onStartEasterEgg(View) return, easterEgg is null");
            return;
        }
        splashView.runOnContainer(new Runnable() {
            @Override
            public void run() {
                // Detaching first lets an egg view that still has a parent be added again without
                // addView throwing.
                ViewUtil.removeFromParent(easterEgg);
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                splashView.addView(easterEgg, flp);
                GDTLogger.i("SplashInteractiveLifeListener addView easterEgg");
                // The egg view gets the same id 9 that the video path below gives the player's
                // view.
                easterEgg.setId(9);
                splashView.hideEasterEgg();
            }
        });
    }

    @Override
    public void onStartEasterEggFile(final File file) {
        if (file == null) {
            GDTLogger.i("SplashInteractiveLifeListener onStartEasterEgg(File) return, filePath is null");
            return;
        }
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onStartEasterEgg(File) return, splashAdView is null");
            return;
        }
        if (!isSplashNotReady(splashView) && splashView.splashAdInfo.getInteractiveInfo() != null) {
            splashView.splashAdInfo.getInteractiveInfo().markSecondPageEntered();
        }
        splashView.isInteractiveStarted = true;
        if (splashView.firstTimer != null) {
            splashView.firstTimer.stop();
        }
        if (splashView.secondTimer != null) {
            splashView.secondTimer.stop();
        }
        splashView.runOnContainer(new Runnable() {
            @Override
            public void run() {
                // The UI switches to egg mode, with bottom bar hidden, touch off and interaction
                // paused, before the data source is set and playback starts.
                splashView.hideEasterEgg();
                splashView.setEasterEggMode(true);
                splashView.hideBottomBar();
                splashView.setTouchEnabled(false);
                splashView.pauseInteractive();
                VideoPlayer videoPlayer = splashView.videoPlayer;
                if (videoPlayer != null && videoPlayer.getVideoView() != null) {
                    videoPlayer.setDataSource(file.getAbsolutePath());
                    videoPlayer.getVideoView().setId(9);
                    videoPlayer.start();
                    GDTLogger.i("SplashInteractiveLifeListener EasterEgg video start to play");
                    // resumeVideo runs after start unless config disables video resume.
                    if (!ConfigHelper.isVideoResumeDisabled())
                        splashView.resumeVideo();
                }
            }
        });

    }

    @Override
    public void onClickedDefaultIndex(boolean needJump) {
        onClicked(needJump, Integer.MIN_VALUE);
    }

    @Override
    public void onClicked(boolean needJump, int index) {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onClicked return, splashAdView is null, needJump = " + needJump + ", index = " + index);
            return;
        }
        if (needJump) {
            splashView.handleSplashClick(splashView, false, index);
            if (!isSplashNotReady(splashView) && splashView.splashAdInfo.getInteractiveInfo() != null && splashView.splashAdInfo.getInteractiveInfo().getInteractiveVersion() >= InteractiveVersion.MIN_AUTO_JUMP_VERSION) {
                splashView.jumpToLandingPage();
            }
        } else {
            splashView.clickAction = 2;
            splashView.sendClickResult(splashView.clickAction, index);
            splashView.notifyState(12);
        }
    }

    @Override
    public void onVideoBegin() {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onVideoBegin return, splashAdView is null");
            return;
        }
        // Start time for the keep time reported in onFinish.
        splashView.videoBeginTime = System.currentTimeMillis();
    }

    @Override
    public void onEnterEndingCard() {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onEnterEndingCard return, splashAdView is null");
            return;
        }
        if (!isSplashNotReady(splashView) && splashView.splashAdInfo.getInteractiveInfo() != null) {
            splashView.splashAdInfo.getInteractiveInfo().markSecondPageEntered();
            SplashReporter.reportInteractive(1310352, splashView.posId, splashView.splashAdInfo, 0L, splashView.splashAdInfo.getInteractiveInfo().getInteractiveVersion(),
                    splashView.reportExtras, splashView.interactiveSessionId);
        }
    }

    @Override
    public void onFinish(boolean needJump, int index) {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onFinish return, splashAdView is null, clickIndex = " + index + ", isAutoEnterAllTypeLandPage = " + needJump);
            return;
        }
        // Example: video begun at 1000 ms and finished at 4500 ms gives 3500; if onVideoBegin
        // never ran the value is 0.
        long keepTime = splashView.videoBeginTime > 0 ? System.currentTimeMillis() - splashView.videoBeginTime : 0L;
        if (!isSplashNotReady(splashView) && splashView.splashAdInfo.getInteractiveInfo() != null) {
            SplashReporter.reportInteractive(1310368, splashView.posId, splashView.splashAdInfo,
                    keepTime, splashView.splashAdInfo.getInteractiveInfo().getInteractiveVersion(), splashView.reportExtras, splashView.interactiveSessionId);
        }
        GDTLogger.i("SplashInteractiveLifeListener : interactive webview onFinish clickIndex = " + index
                + ", isAutoEnterAllTypeLandPage = " + needJump);
        // The interactive manager is told only when finishSplash returns true.
        if (splashView.finishSplash(false, needJump, index)) {
            InteractiveManager.getInstance().onInteractiveFinished();
        }

        // Reads the manager's current ad, not this view's ad info; the ad view is finished only
        // when that ad's config is in the list and needJump is set.
        AdInfo adInfo = SplashAdManager.getInstance().getCurrentAdInfo();
        if (adInfo != null) {
            boolean flag = SplashUtil.isInConfigList(
                    adInfo.getConfigString(),
                    "enableFinishAdViewOnEggFinishInterList",
                    "");
            if (flag && needJump) {
                GDTLogger.i("SplashInteractiveLifeListener : easter egg had finished, need finish adView by WuJi");
                splashView.finishAdView();
            } else {
                GDTLogger.i("SplashInteractiveLifeListener : don't finish adView, splashAdView = " + splashView
                        + ", isOpen = " + flag + ", isAutoEnterAllTypeLandPage = " + needJump);
            }

        }
    }

    @Override
    public void onException(int errorCode, String errorMessage) {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onException return, splashAdView is null, errorCode = " + errorCode + ", message = " + errorMessage);
            return;
        }
        GDTLogger.e("SplashInteractiveLifeListener Interactive ad exception error code =" + errorCode + " ; " + errorMessage);
        if (!isSplashNotReady(splashView)) {
            SplashReporter.reportError(1310380, splashView.splashAdInfo.getProductType(),
                    splashView.splashAdInfo, errorCode, splashView.reportExtras);
        }
        splashView.finishAdView();
    }

    @Override
    public void onAnimationBegin() {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onAnimationBegin return, splashAdView is null");
            return;
        }
        if (ConfigHelper.isSwitchOn("splashAnimationStart", 1, 1)) {
            if (splashView.secondTimer != null) {
                splashView.secondTimer.start();
            }
            if (splashView.firstTimer != null && splashView.splashAdInfo != null) {
                if (!splashView.splashAdInfo.isTimerDeferred() || splashView.isAnimationDelayed) {
                    splashView.firstTimer.start();
                }
            }
        }
    }

    @Override
    public void onEndingCardShown() {
        final SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener onEndingCardShown return, splashAdView is null");
            return;
        }
        splashView.setSkipEnabled(false);
        splashView.runOnContainer(new Runnable() {
            @Override
            public void run() {
                splashView.showEndingCard();
            }
        });
    }

    @Override
    public void postOnContainerThread(Runnable r, long delayMillis) {
        SplashAdView splashView = getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener postOnContainerThread return, splashAdView is null, delayMs = " + delayMillis);
            return;
        }
        splashView.postOnContainer(r, delayMillis);
    }

    @Override
    public int getSplashPlayMode() {
        SplashAdView splashView = this.getSplashView();
        if (splashView == null) {
            GDTLogger.i("SplashInteractiveLifeListener getSplashPlayMode return -1, splashAdView is null");
            return -1;
        }
        return splashView.splashPlayMode;
    }
}
