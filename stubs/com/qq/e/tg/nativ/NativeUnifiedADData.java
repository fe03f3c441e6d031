// Stand-in for the ad SDK (an ad service, not rebuilt here): one native ad. It shows no real
// creative, but lets every ad path run: bound views report clicks and exposure, and a video ad's
// video (pattern 2 or 5) reports its states on the main thread and completes once it has played
// for its duration. Other getters give the SDK's empty values.
package com.qq.e.tg.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;
import com.qq.e.tg.cfg.VideoOption;
import com.qq.e.tg.cfg.VideoResultReceiver;
import com.qq.e.tg.nativ.widget.NativeAdContainer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeUnifiedADData {
    public static final Map<String, Object> ext = new HashMap<>();
    public static final int ERROR_NO_VIDEO = 5001;

    private final String aid;
    private final String appId;
    private final int adPatternType;
    private final String title;
    private final String imgUrl;
    private final List<String> imgList;
    private final String videoMaterialUrl;
    private final int videoDuration;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private NativeADEventListener eventListener;
    private NativeADMediaListener mediaListener;
    private MediaView mediaView;
    private WeakReference<VideoResultReceiver> landingPageResultReceiver;
    private boolean showDynamicAd;
    private boolean exposed;
    private boolean ready;
    private boolean startWhenReady;
    private boolean playing;
    private boolean started;
    private boolean destroyed;
    /** Milliseconds of the video still to play, and when the current play began. */
    private long remaining;
    private long playStart;

    public NativeUnifiedADData(String aid, String appId, int adPatternType, String title, String imgUrl,
            List<String> imgList, String videoMaterialUrl, int videoDuration) {
        this.aid = aid;
        this.appId = appId;
        this.adPatternType = adPatternType;
        this.title = title;
        this.imgUrl = imgUrl;
        this.imgList = imgList;
        this.videoMaterialUrl = videoMaterialUrl;
        this.videoDuration = videoDuration;
        this.remaining = videoDuration;
    }

    private boolean isVideoAd() {
        return adPatternType == 2 || adPatternType == 5;
    }

    /**
     * The context and layout params are ignored in this stub, and exposure is reported on the next
     * main-looper turn whatever the views show.
     */
    public void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams params,
            Map<View, Integer> clickViews) {
        if (destroyed) {
            return;
        }
        if (clickViews != null) {
            for (View view : clickViews.keySet()) {
                view.setOnClickListener(this::onViewClicked);
            }
        }
        mainHandler.post(() -> {
            if (!destroyed && !exposed && eventListener != null) {
                exposed = true;
                eventListener.onADExposed();
            }
        });
    }

    private void onViewClicked(View view) {
        if (destroyed) {
            return;
        }
        if (view == mediaView && mediaListener != null) {
            mediaListener.onVideoClicked();
        }
        if (eventListener != null) {
            eventListener.onADClicked();
        }
    }

    /**
     * The option argument is ignored and no real video plays in this stub: a video ad with a url
     * becomes ready on the next main-looper turn, unlike the SDK, which loads the video and
     * applies the option's settings to its player.
     */
    public void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener) {
        if (destroyed || !isVideoAd()) {
            return;
        }
        this.mediaView = mediaView;
        this.mediaListener = listener;
        mediaView.setOnClickListener(this::onViewClicked);
        mainHandler.post(() -> {
            if (destroyed || mediaListener != listener) {
                return;
            }
            listener.onVideoInit();
            listener.onVideoLoading();
            if (videoMaterialUrl == null || videoMaterialUrl.isEmpty()) {
                listener.onVideoError(new AdError(ERROR_NO_VIDEO, "no video url"));
                return;
            }
            listener.onVideoLoaded(videoDuration);
            ready = true;
            listener.onVideoReady();
            if (startWhenReady) {
                play();
            }
        });
    }

    public void preloadVideo(VideoPreloadListener listener) {
        mainHandler.post(() -> {
            if (videoMaterialUrl == null || videoMaterialUrl.isEmpty()) {
                listener.onVideoCacheFailed(ERROR_NO_VIDEO, "no video url");
            } else {
                listener.onVideoCached();
            }
        });
    }

    public void startVideo() {
        if (destroyed || mediaListener == null) {
            return;
        }
        if (!ready) {
            startWhenReady = true;
            return;
        }
        play();
    }

    public void resume() {
        startVideo();
    }

    private void play() {
        if (playing) {
            return;
        }
        if (remaining <= 0) {
            remaining = videoDuration;
            started = false;
        }
        playing = true;
        playStart = SystemClock.uptimeMillis();
        // Completion here is only a timer for the remaining time in milliseconds, not the end of
        // real playback as in the SDK.
        mainHandler.postDelayed(completion, remaining);
        if (started) {
            mediaListener.onVideoResume();
        } else {
            started = true;
            mediaListener.onVideoStart();
        }
    }

    private void complete() {
        playing = false;
        remaining = 0;
        if (mediaListener != null) {
            mediaListener.onVideoCompleted();
        }
    }

    public void pauseVideo() {
        startWhenReady = false;
        if (!playing) {
            return;
        }
        mainHandler.removeCallbacks(completion);
        remaining -= SystemClock.uptimeMillis() - playStart;
        playing = false;
        mediaListener.onVideoPause();
    }

    public void pause() {
        pauseVideo();
    }

    public void stopVideo() {
        startWhenReady = false;
        if (!started || mediaListener == null) {
            return;
        }
        mainHandler.removeCallbacks(completion);
        playing = false;
        started = false;
        remaining = videoDuration;
        mediaListener.onVideoStop();
    }

    public void destroy() {
        stopVideo();
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        eventListener = null;
        mediaListener = null;
        mediaView = null;
    }

    public void setNativeAdEventListener(NativeADEventListener listener) {
        this.eventListener = listener;
    }

    public void setLandingPageResultReceiver(WeakReference<VideoResultReceiver> receiver) {
        this.landingPageResultReceiver = receiver;
    }

    public void setIsShowDynamicAd(boolean showDynamicAd) {
        this.showDynamicAd = showDynamicAd;
    }

    public String getAid() { return aid; }
    public String getTitle() { return title; }
    /**
     * These fixed getters answer null, 0, false or -1 for every ad in this stub, where the SDK's
     * ad carries the values its server sent.
     */
    public String getDesc() { return null; }
    public String getIconUrl() { return null; }
    public String getImgUrl() { return imgUrl; }
    public List<String> getImgList() { return imgList; }
    public String getAppName() { return null; }
    public String getCorporateImageName() { return null; }
    public int getAdPatternType() { return adPatternType; }
    public boolean isAppAd() { return false; }
    public int getAppStatus() { return 0; }
    public String getButtonTxt() { return null; }
    public String getLeftButtonText() { return null; }
    public int getVideoDuration() { return videoDuration; }
    public String getVideoMaterialUrl() { return videoMaterialUrl; }
    public int getECPM() { return -1; }
    public String getECPMLevel() { return null; }
    public boolean isWeChatCanvasAd() { return false; }
    public int getProgress() { return 0; }
    public int getPictureWidth() { return 0; }
    public int getPictureHeight() { return 0; }
    public boolean getIsInteractiveAd() { return false; }
    public String getAppChannelVersionName() { return null; }
    public long getAppChannelPackageSizeBytes() { return 0; }
    public String getAppChannelDescriptionUrl() { return null; }
    public String getAppChannelAuthorName() { return null; }
    public String getAppChannelPrivacyAgreementUrl() { return null; }
    public String getAppChannelPermissionsUrl() { return null; }
}
