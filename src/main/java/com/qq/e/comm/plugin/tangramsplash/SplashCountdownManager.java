/*
 * Builds the splash screen's skip control and runs the countdown timers behind it, reading and
 * writing fields of a splash view held only weakly. showSkipView either assembles a default pill
 * (seconds label, separator, skip label) pinned top-end or re-attaches a custom skip view, then
 * posts an alignment pass for the ad mark. startImageCountdown or startCountdown then start 500 ms
 * CountdownTimers. Each tick may report exposure once and posts a reusable Runnable that refreshes
 * the label and notifies the listener. Timer finishes report auto-skip at most once and end the
 * splash. The image timer reads countdownDuration, which showSkipView may already have capped for
 * video ads.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.base.ad.model.AdModel;
import com.qq.e.comm.plugin.config.ConfigUtil;
import com.qq.e.comm.plugin.tangramsplash.report.SplashLinkReporter;
import com.qq.e.comm.plugin.util.CountdownTimer;
import com.qq.e.comm.plugin.util.DensityUtil;
import com.qq.e.comm.plugin.util.ViewUtil;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.comm.util.RoundRectUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 仅供splash包内调用，接入方请勿使用
 */
class SplashCountdownManager {
    /**
     * Every method dereferences this first and returns early once the view has been collected, so
     * the manager never keeps the splash view alive itself.
     */
    private final WeakReference<SplashAdView> viewRef;
    /**
     * Supplies the top margin for the default skip pill and the component controller used by the
     * alpha-video switch.
     */
    private final SplashRenderProcessor splashConfig;
    /**
     * One instance per task type is reused. Each tick rebinds it before posting, so a post that
     * runs late shows the most recently bound remaining time.
     */
    private final ImgCountdownTask imgTicker = new ImgCountdownTask();
    private final VideoCountdownTask videoTicker = new VideoCountdownTask();

    SplashCountdownManager(WeakReference<SplashAdView> viewRef, SplashRenderProcessor splashConfig) {
        this.viewRef = viewRef;
        this.splashConfig = splashConfig;
    }

    void showSkipView() {
        SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        // Skip delay in milliseconds, handed to showSkipViewWithDelay. A value of 3 seconds
        // becomes 3000; it stays 0 when there is no ad info.
        int skipTime = 0;
        if (view.placeholderView != null) {
            view.placeholderView.setVisibility(View.INVISIBLE);
        }
        if (view.adInfo != null) {
            skipTime = view.adInfo.getSkipDelaySeconds() * 1000;
        }
        GDTLogger.i("skip view for delay " + skipTime + " skipView :" + view.customSkipView);
        // Without a custom skip view, a horizontal LinearLayout is built holding the seconds text,
        // a 2-wide separator and the skip label. The whole pill carries the skip click listener.
        if (view.customSkipView == null) {
            view.countdownView = new LinearLayout(view.getContext());
            view.countdownView.setId(2);
            view.countdownView.setPadding(DensityUtil.dp2px(view.getContext(), 12), DensityUtil.dp2px(view.getContext(), 4),
                    DensityUtil.dp2px(view.getContext(), 12), DensityUtil.dp2px(view.getContext(), 4));
            view.countdownView.setOnClickListener(view.skipClickListener);
            view.countdownView.setBackgroundDrawable(RoundRectUtil.createRoundRectDrawable(50, Color.BLACK, 100));
            view.countdownTextView = new TextView(view.getContext());
            // For media type 2 with a player, the duration comes from the player. It is capped by
            // the delivered video seconds only when style info exists. For example, a player
            // duration of 15500 and a delivered value of 10 give 10000.
            if (view.adMediaType == 2 && view.videoPlayer != null) {
                view.countdownDuration = view.videoPlayer.getDuration();
                // 倒计时时长不超过下发的视频时长
                AdModel adData = view.adInfo;
                if (adData != null && adData.getStyleInfo() != null) {
                    view.countdownDuration = Math.min(view.countdownDuration, adData.getVideoDurationSeconds() * 1000);
                }
            }
            // The initial label rounds to the nearest second, while the tick tasks use ceil. A
            // duration of 4200 therefore shows 4 here but 5 on the first tick.
            view.countdownTextView.setText(String.format("%d", Math.round(view.countdownDuration / (float) 1000)));
            view.countdownTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.countdownTextView.setTextColor(Color.parseColor("#F0F0F0"));
            LinearLayout.LayoutParams editParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editParam.rightMargin = DensityUtil.dp2px(view.getContext(), 6);
            view.countdownView.addView(view.countdownTextView, editParam);
            View seperatorLine = new View(view.getContext());
            seperatorLine.setBackgroundColor(Color.parseColor("#80FFFFFF"));
            LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(DensityUtil
                    .dp2px(view.getContext(), 2),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            vParam.rightMargin = DensityUtil.dp2px(view.getContext(), 6);
            vParam.topMargin = DensityUtil.dp2px(view.getContext(), 3);
            vParam.bottomMargin = DensityUtil.dp2px(view.getContext(), 3);
            view.countdownView.addView(seperatorLine, vParam);
            TextView skipTextView = new TextView(view.getContext());
            skipTextView.setText("跳过");
            skipTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            skipTextView.setTextColor(Color.parseColor("#F0F0F0"));
            LinearLayout.LayoutParams skipTextParam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.countdownView.addView(skipTextView, skipTextParam);
            // The pill is pinned to the top-end corner, with its top margin taken from the layout
            // config. alignCountdownWithLogo reads these margins back.
            FrameLayout.LayoutParams rl = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.gravity = Gravity.TOP | Gravity.END;
            rl.leftMargin = DensityUtil.dp2px(view.getContext(), 12);
            rl.rightMargin = DensityUtil.dp2px(view.getContext(), 12);
            rl.topMargin = splashConfig.getLayoutConfig().getTopMargin();
            view.addView(view.countdownView, rl);
            view.showSkipViewWithDelay(view.countdownView, skipTime);
            // Posted so the alignment runs after this call returns. If the pill has not been laid
            // out yet, its height and width read as 0 and the corresponding margin adjustments are
            // skipped.
            alignCountdownWithLogo();
        } else {
            // With a custom skip view none of the default pill is built, and countdownTextView is
            // left as it was.
            resetSkipView(skipTime);
        }
    }

    /**
     * Moves the ad mark so it is vertically centred on the skip pill and sits just to the left of
     * it.
     */
    private void alignCountdownWithLogo() {
        final SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        view.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                GDTLogger.i("alignCountDownAndAdLogo.post come in");
                int skipViewHeight = 0;
                int skipViewTopMargin = 0;
                int skipViewMarginRight = 0;
                if (view.countdownView != null) {
                    skipViewHeight = view.countdownView.getHeight();
                    ViewGroup.LayoutParams skiplayoutParams = view.countdownView.getLayoutParams();
                    if (skiplayoutParams instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams countDownLayoutParams = (FrameLayout.LayoutParams) skiplayoutParams;
                        // The total horizontal space the pill occupies from the right edge: left
                        // margin plus width plus right margin. This becomes the mark's right
                        // margin so the two don't overlap.
                        skipViewMarginRight = countDownLayoutParams.leftMargin
                                + view.countdownView.getWidth() + countDownLayoutParams.rightMargin;
                        skipViewTopMargin = countDownLayoutParams.topMargin;
                    }
                }
                TextView adMark = view.adMarkView;
                if (adMark == null) {
                    return;
                }
                int adMarkTop = adMark.getHeight();
                ViewGroup.LayoutParams layoutParams = adMark.getLayoutParams();
                FrameLayout.LayoutParams adMarklayoutParams = null;
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    adMarklayoutParams = (FrameLayout.LayoutParams) layoutParams;
                }
                if (adMarklayoutParams == null) {
                    GDTLogger.i("align countDown and ad logo layoutParams  == null, then return");
                    return;
                } else {
                    // Half the height difference. A 60 px pill and a 40 px mark give 10, so the
                    // mark's top becomes the pill's top margin plus 10. A taller mark leaves its
                    // top margin unchanged.
                    int marginMore = (skipViewHeight - adMarkTop) / 2;
                    if (marginMore > 0) {
                        GDTLogger.i("align countDown and ad logo marginMore:" + marginMore);
                        adMarklayoutParams.topMargin = skipViewTopMargin + marginMore;
                    }
                    if (skipViewMarginRight > 0) {
                        GDTLogger.i("reset splashADMarkMarginRight:" + skipViewMarginRight);
                        adMarklayoutParams.rightMargin = skipViewMarginRight;
                    }
                    adMarklayoutParams.gravity = Gravity.TOP | Gravity.END;
                    // Detaching and re-adding applies the edited params. It also makes the mark
                    // the last child of the frame, so it draws above earlier children.
                    ViewUtil.removeFromParent(adMark);
                    view.addView(adMark, adMarklayoutParams);
                    adMark.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Image ads count down countdownDuration in 500 ms ticks.
     */
    void startImageCountdown() {
        final SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        view.imageCountdownTimer = new CountdownTimer(view.countdownDuration, 500L, false) {
            @Override
            public void onTick(long millisUntilFinished) {
                GDTLogger.i("SplashCountdownManager  IMG onTick :" + millisUntilFinished
                        + " total:" + view.countdownDuration);
                if (!view.reportExposureImmediately) {
                    // Exposure fires once elapsed time (duration minus remaining) reaches the
                    // configured delay, default 200. With 5000 ms that is the first tick with 4800
                    // or less remaining. exposureReported keeps it from repeating.
                    if (millisUntilFinished <= view.countdownDuration - GDTADManager.getInstance().getSM()
                            .getInteger("splashOnExposureTimeDelay", 200)
                            && !view.exposureReported) {
                        view.reportExposure();
                        view.exposureReported = true;
                    }
                } else {
                    GDTLogger.i("reportExposureImmediately onExposure not in here");
                }
                // UI work is posted to the main thread instead of being done inside onTick.
                view.postOnMainThread(imgTicker.bind(view, millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // The image path ends the splash unconditionally with finish type 13, unlike the
                // video path, which first checks finishHandled.
                reportAutoSkip();
                GDTLogger.i("splash finish by 'TikTokTimer end'  with "
                        + (view.finishedNormally ? "normal" : "not normal"));
                view.setFinishType(13);
                view.finishSplash();
            }
        };
        view.imageCountdownTimer.start();
    }

    /**
     * Both the video and the alpha-switch timers can finish and call this. The autoSkipReported
     * flag makes onAutoSkip fire at most once per view.
     */
    void reportAutoSkip() {
        SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        if (view.autoSkipReported) {
            GDTLogger.i("SplashCountdownManager splash have been reported to be automatically skipped");
            return;
        }
        view.autoSkipReported = true;
        view.listenerWrapper.onAutoSkip();
    }

    void startCountdown() {
        SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        AdModel adData = view.adInfo;
        if (adData == null) {
            return;
        }
        // A dynamic player skips the style check and the alpha timer and starts only the video
        // countdown.
        if (view.isDynamicPlayer()) {
            GDTLogger.e("SplashCountdownManager countDownVideo use dynamic player.");
            startVideoCountdown((int) view.getVideoDuration());
            return;
        }
        // 有样式信息时，仅样式类型为1时在此处启动倒计时
        if (view.videoPlayer == null || adData.getStyleInfo() == null
                || adData.getStyleInfo().getStyleType() == 1) {
            if (view.videoPlayer != null) {
                // The alpha-switch timer and the video countdown share the same duration and run
                // side by side.
                int videoDuration = (int) view.getVideoDuration();
                startAlphaVideoTimer(videoDuration);
                startVideoCountdown(videoDuration);
            }
        }
    }

    /**
     * The video countdown acts only on ticks where playback is running and the position is below
     * the duration. Ticks while paused or past the end update nothing.
     */
    private void startVideoCountdown(final int videoDuration) {
        final SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        view.videoCountdownTimer = new CountdownTimer(videoDuration, 500L, false) {
            @Override
            public void onTick(long millisUntilFinished) {
                int header = (int) view.getVideoPosition();
                boolean isPlaying = view.isVideoPlaying();
                GDTLogger.i("SplashCountdownManager  VIDEO onTick :" + millisUntilFinished
                        + " current:" + header + " total:" + videoDuration
                        + " is play:" + isPlaying);
                if (header < videoDuration && isPlaying) {
                    if (!view.reportExposureImmediately) {
                        // Unlike the image path, exposure here is gated on playback position
                        // reaching the delay rather than on timer elapsed time.
                        if (header >= GDTADManager.getInstance().getSM().getInteger(
                                "splashOnExposureTimeDelay", 200)
                                && !view.exposureReported) {
                            GDTLogger.i("SplashCountdownManager  VIDEO ready onExposure");
                            view.reportExposure();
                            view.exposureReported = true;
                        }
                    } else {
                        GDTLogger.i("reportExposureImmediately onExposure not in here");
                    }
                    view.postOnMainThread(videoTicker.bind(view, millisUntilFinished));
                }
            }

            @Override
            public void onFinish() {
                reportAutoSkip();
                // Skipping finishSplash when finishHandled is set avoids finishing a splash that
                // has already been ended.
                if (!view.finishHandled) {
                    GDTLogger.i("splash finish by 'video timer end'  with "
                            + (view.finishedNormally ? "normal" : "not normal"));
                    view.setFinishType(13);
                    view.finishSplash();
                }
            }
        };
        view.videoCountdownTimer.start();
    }

    /**
     * Polls playback at the configured interval (default 10 ms) when the ad enables the
     * alpha-video switch.
     */
    private void startAlphaVideoTimer(long videoDuration) {
        final SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        if (view.adInfo != null && view.adInfo.isAlphaVideoSwitchEnabled()) {
            final AdModel adData = view.adInfo;
            long interval = ConfigUtil.getConfigValue("splashAlphaVideoCountdownInterval", 10);
            view.alphaVideoSwitchTimer = new CountdownTimer(videoDuration, interval, false) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int header = view.videoPlayer.getCurrentPosition();
                    GDTLogger.i("mAlphaVideoUISwitchTimer onTick" + header);
                    // The component is switched once, when playback reaches the ad's switch time
                    // and VideoSwitchHelper allows it. setAlphaVideoSwitched(true) stops later
                    // ticks from switching again.
                    if (!view.alphaVideoSwitched && header >= adData.getAlphaVideoSwitchTime()
                            && com.qq.e.comm.plugin.tangramsplash.video.VideoSwitchHelper.canSwitch()) {
                        GDTLogger.i("mAlphaVideoUISwitchTimer Component switch int time= "
                                + header);
                        SplashLinkReporter.report(7010008, adData);
                        splashConfig.getComponentController().switchComponent();
                        view.setAlphaVideoSwitched(true);
                    }
                }

                @Override
                public void onFinish() {
                    // This timer only reports auto-skip on finish; ending the splash is left to
                    // the video countdown.
                    reportAutoSkip();
                    GDTLogger.i("mAlphaVideoUISwitchTimer onFinish");
                }
            };
            view.alphaVideoSwitchTimer.start();
        }
    }

    /**
     * Shows the custom skip view after the delay and attaches it only if it has no parent, so
     * repeated calls don't add it twice. It gets the same click listener and id as the default
     * pill.
     */
    void resetSkipView(final int skipTime) {
        SplashAdView view = viewRef.get();
        if (view == null) {
            return;
        }
        if (view.customSkipView == null) {
            return;
        }
        view.showSkipViewWithDelay(view.customSkipView, skipTime);
        if (view.customSkipView.getParent() == null) {
            view.addView(view.customSkipView);
        }
        view.customSkipView.setOnClickListener(view.skipClickListener);
        view.customSkipView.setId(2);
    }

    /**
     * Tick task for video. The label shows remaining whole seconds rounded up: 4200 shows 5, 1
     * shows 1, 0 shows 0.
     */
    private final static class VideoCountdownTask implements Runnable {
        private WeakReference<SplashAdView> viewRef;
        private long tickMillis;

        VideoCountdownTask bind(SplashAdView view, long tickMillis) {
            // Holds a fresh weak reference per bind, so a pending post does not pin the view.
            this.viewRef = new WeakReference<SplashAdView>(view);
            this.tickMillis = tickMillis;
            return this;
        }

        @Override
        public void run() {
            SplashAdView view = viewRef != null ? viewRef.get() : null;
            if (view == null) {
                return;
            }
            // The label is written only for the default pill. The listener's onTick runs in both
            // cases, passing the view's tickInfo.
            if (view.customSkipView == null && view.countdownTextView != null) {
                view.countdownTextView.setText(String.format(Locale.getDefault(), "%d", (int) Math.ceil(tickMillis /
                        (double) 1000)));
            }
            view.listenerWrapper.onTick(tickMillis, view.tickInfo);
        }
    }

    /**
     * Tick task for image ads, with the same ceil-based label and listener callback as the video
     * task.
     */
    private final static class ImgCountdownTask implements Runnable {
        private WeakReference<SplashAdView> viewRef;
        private long tickMillis;

        ImgCountdownTask bind(SplashAdView view, long tickMillis) {
            this.viewRef = new WeakReference<SplashAdView>(view);
            this.tickMillis = tickMillis;
            return this;
        }

        @Override
        public void run() {
            SplashAdView view = viewRef != null ? viewRef.get() : null;
            if (view == null) {
                return;
            }
            // A custom skip view gets no text update here; keeping it current is left to the
            // onTick listener.
            if (view.customSkipView == null && view.countdownTextView != null) {
                view.countdownTextView.setText(String.format("%d", (int) Math.ceil(tickMillis / (double) 1000)));
            }
            view.listenerWrapper.onTick(tickMillis, view.tickInfo);
        }
    }

}
