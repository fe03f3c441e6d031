/*
 * Shows a splash ad's still or GIF image inside the splash view. showSplashImage prepares the
 * view's shared MovieImageView: it sets the shown listener, attaches the view full-size, picks the
 * scale type and then hands the file to setSplashImageBitmap. setSplashImageBitmap decodes the
 * file either through ImageLoader or on the calling thread, then sends a Movie to setImageMovie or
 * a Bitmap to setImageBitmap. All state lives on the SplashAdView, reached through a weak
 * reference and read again in each method and callback: mainly splashImageView and splashBitmap.
 * On big screens the image view is moved into an extra full-size RelativeLayout whose background
 * is built from the image, and initFoldableScreenSize passes the foldable or video size to the
 * interactive widget libraries.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qq.e.comm.plugin.base.ad.model.AdInfo;
import com.qq.e.comm.plugin.base.media.image.ImageBackgroundHelper;
import com.qq.e.comm.plugin.base.media.image.ImageLoadTask;
import com.qq.e.comm.plugin.base.media.image.ImageLoader;
import com.qq.e.comm.plugin.base.media.image.ImageLoadingListener;
import com.qq.e.comm.plugin.base.media.image.MovieImageView;
import com.qq.e.comm.plugin.config.ConfigHelper;
import com.qq.e.comm.plugin.tangramsplash.report.SplashReporter;
import com.qq.e.comm.plugin.tangramsplash.util.SplashUtil;
import com.qq.e.comm.plugin.tangramsplash.video.SplashVideoView;
import com.qq.e.comm.plugin.util.BitmapUtil;
import com.qq.e.comm.plugin.util.GifUtil;
import com.qq.e.comm.plugin.util.ScreenSizeUtil;
import com.qq.e.comm.plugin.util.ViewUtil;
import com.qq.e.comm.util.GDTLogger;
import com.tencent.ams.fusion.widget.utils.Utils;
import com.tencent.ams.music.widget.flipcard.FlipCardUtil;

import java.io.File;
import java.lang.ref.WeakReference;

class SplashImageRenderer {
    /**
     * Weak, so this renderer does not keep the splash view reachable; every method returns early
     * once it has been cleared.
     */
    private final WeakReference<SplashAdView> splashViewRef;
    /**
     * Gives the status, view and report helpers that the shown listener drives once the image has
     * been drawn.
     */
    private final SplashRenderProcessor splashHelper;

    SplashImageRenderer(WeakReference<SplashAdView> splashViewRef, SplashRenderProcessor splashHelper) {
        this.splashViewRef = splashViewRef;
        this.splashHelper = splashHelper;
    }

    /**
     * Reuses splashImageView if one is already set, and casts it to MovieImageView for the
     * listener, so any view set earlier must be of that type.
     */
    void showSplashImage(File file) {
        final SplashAdView splashView = this.splashViewRef.get();
        if (splashView == null) {
            return;
        }
        final AdInfo adInfo = splashView.splashAdInfo;
        if (adInfo == null) {
            return;
        }
        if (splashView.splashImageView == null) {
            splashView.splashImageView = new MovieImageView(splashView.getContext());
        }
        ((MovieImageView) splashView.splashImageView).setOnShownListener(new MovieImageView.OnShownListener() {
            @Override
            public void onShown() {
                SplashAdView adView = splashViewRef.get();
                if (adView == null) {
                    return;
                }
                adView.resetSplash();
                splashHelper.getStatusHelper().onImageShown();
                AdInfo adInfo = adView.splashAdInfo;
                splashHelper.getStatusHelper().updateShowStatus();
                splashHelper.getViewHelper().showAdViews();
                // Exposure starts here only for ads that are not exposed on attach; the
                // attach-time case is handled right after the view is added below.
                if (!(adInfo == null || adInfo.isExposeOnAttach())) {
                    splashHelper.getReportHelper().startExposure();
                }
                splashHelper.getStatusHelper().notifyAdShown();
                splashHelper.getReportHelper().reportImageShown();
                splashHelper.getReportHelper().reportShowCost();
            }
        });
        // addView throws IllegalStateException for a child that still has a parent, so a reused
        // view is detached first.
        if (splashView.splashImageView.getParent() != null) {
            ViewUtil.removeFromParent(splashView.splashImageView);
        }
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        splashView.addView(splashView.splashImageView, lp);
        if (adInfo.isExposeOnAttach()) {
            splashHelper.getReportHelper().startExposure();
        }
        splashView.splashImageView.setId(1);
        splashView.splashImageView.setOnClickListener(splashView.splashClickListener);
        // With no file on disk, the view stays attached and clickable but nothing is decoded into
        // it.
        if (file != null && file.exists()) {
            // One-shot with crop support uses FIT_XY when the ad forbids cropping and CENTER_CROP
            // otherwise; every other splash uses FIT_XY, which stretches the image to fill the
            // view.
            if (splashView.isOneShotSplash && splashView.isCropSupported) {
                boolean isOneShotNoCrop = adInfo.isAllOneShotNotCrop();
                GDTLogger.i("allOneShotNotCrop :" + isOneShotNoCrop);
                if (isOneShotNoCrop) {
                    splashView.splashImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    splashView.splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ((MovieImageView) splashView.splashImageView).setHandleDrawableBounds(
                            ConfigHelper.isPosSwitchOn(splashView.posId, "splashImgDrawableBoundsHandle", 1, 1));
                }
            } else {
                splashView.splashImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
            setSplashImageBitmap(file);
        }
    }

    /**
     * Needs an existing image file and an already created splashImageView; otherwise it logs and
     * returns without reporting.
     */
    void setSplashImageBitmap(File file) {
        SplashAdView splashView = this.splashViewRef.get();
        // Also used as the fallback parent when no big-screen adapt layout is created.
        ViewGroup splashParentView = splashView;
        if (splashParentView == null) {
            return;
        }
        if (file == null || !file.exists() || splashView.splashImageView == null) {
            GDTLogger.e("setSplashImageBitmap error : file == null || imageView == null");
            return;
        }
        // Non-null only on big screens; each later call passes this layout when present and the
        // splash view otherwise, so the image lands inside it.
        final RelativeLayout adaptLayout = createAdaptLayout();
        // Decode on a worker thread when the switch is on, otherwise decode synchronously
        if (ConfigHelper.isSwitchOn("splashDecodeBitmapUseThread", 0, 1)) {
            // Results come back only through the listener below.
            ImageLoadTask.Request request = new ImageLoadTask.Request();
            request.file = file;
            request.imageView = splashView.splashImageView;
            request.useCache = false;
            request.listener = new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedBitmap, Movie loadedMovie) {
                    // The view may have been released between the request and the callback, so the
                    // reference is read again.
                    SplashAdView adView = splashViewRef.get();
                    if (adView == null) {
                        return;
                    }
                    AdInfo adInfo = adView.splashAdInfo;
                    ImageView imageView = adView.splashImageView;
                    if (imageView == null) {
                        SplashReporter.reportEvent(1310334, adView.posId, adInfo, adView.reportExtras);
                        return;
                    }
                    // A Movie is used only when the view can play it; otherwise the bitmap path
                    // runs and reports failure if no bitmap is stored.
                    if (loadedMovie != null && (imageView instanceof MovieImageView)) {
                        GDTLogger.i("splash image is gif");
                        setImageMovie(loadedMovie, adaptLayout != null ? adaptLayout : adView);
                    } else {
                        // The old bitmap is recycled only when a different instance replaces it,
                        // so a bitmap that is reused is never recycled while shown.
                        if (loadedBitmap != null && adView.splashBitmap != loadedBitmap) {
                            if (adView.splashBitmap != null) {
                                adView.splashBitmap.recycle();
                            }
                            adView.splashBitmap = loadedBitmap;
                        }
                        setImageBitmap(file, adaptLayout != null ? adaptLayout : adView);
                    }
                }

                @Override
                public void onLoadingFailed(String uri, View view, int failReason) {
                    GDTLogger.e("onLoadingFailed");
                    SplashAdView adView = splashViewRef.get();
                    if (adView == null) {
                        return;
                    }
                    AdInfo adInfo = adView.splashAdInfo;
                    SplashReporter.reportEvent(1310334, adView.posId, adInfo, adView.reportExtras);
                }

                @Override
                public void onLoadingStatus(String uri, boolean isShowProgress) {
                }
            };
            ImageLoader.getInstance().load(request);
        } else {
            // A GIF that fails to decode as a Movie falls through to plain bitmap decoding.
            Movie imgMovie = null;
            if (GifUtil.isGif(file)) {
                imgMovie = GifUtil.decodeMovie(file);
            }
            if (imgMovie != null) {
                setImageMovie(imgMovie, (adaptLayout != null ? adaptLayout : splashParentView));
            } else {
                Bitmap bitmap = BitmapUtil.decodeFile(file, splashView.splashImageView);
                if (bitmap != null) {
                    if (splashView.splashBitmap != bitmap) {
                        if (splashView.splashBitmap != null) {
                            splashView.splashBitmap.recycle();
                        }
                        splashView.splashBitmap = bitmap;
                    }
                }
                // Runs even when decoding returned null: setImageBitmap then reports the failure
                // unless an earlier bitmap is still held in splashBitmap.
                setImageBitmap(file, (adaptLayout != null ? adaptLayout : splashParentView));
            }
        }
    }

    /**
     * Adds the layout to the splash view immediately, so it sits above any children added earlier.
     */
    private RelativeLayout createAdaptLayout() {
        SplashAdView splashView = this.splashViewRef.get();
        if (splashView == null) {
            return null;
        }
        RelativeLayout adaptLayout = null;
        Context context = splashView.getContext();
        if (SplashUtil.isBigScreen(context)) {
            adaptLayout = new RelativeLayout(context);
            splashView.addView(adaptLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return adaptLayout;
    }

    /**
     * Precondition failures and thrown errors are both reported with the same failure event used
     * across this renderer.
     */
    void setImageMovie(Movie imgMovie, ViewGroup parentView) {
        SplashAdView splashView = this.splashViewRef.get();
        if (splashView == null) {
            return;
        }
        AdInfo adInfo = splashView.splashAdInfo;
        if (adInfo == null) {
            return;
        }
        if (imgMovie == null || !(splashView.splashImageView instanceof MovieImageView)) {
            GDTLogger.e("setImageMovie failed");
            SplashReporter.reportEvent(1310334, splashView.posId, adInfo, splashView.reportExtras);
            return;
        }
        try {
            GDTLogger.i("SplashImageRenderer  setImageMovieImpl :" + (imgMovie != null));
            Context context = splashView.getContext();
            // On big screens the image view is moved to index 0 of the parent, below the parent's
            // other children, and a frame of the movie becomes the parent's background.
            if (SplashUtil.isBigScreen(context)) {
                ViewUtil.removeFromParent(splashView.splashImageView);
                ((MovieImageView) splashView.splashImageView).setMovie(imgMovie);
                parentView.addView(splashView.splashImageView, 0);
                ImageBackgroundHelper.setBackground(parentView, ImageBackgroundHelper.getMovieFrame(imgMovie));
            } else {
                ((MovieImageView) splashView.splashImageView).setMovie(imgMovie);
            }
        } catch (Throwable e) {
            GDTLogger.e("setImageMovie failed");
            SplashReporter.reportEvent(1310334, splashView.posId, adInfo, splashView.reportExtras);
        }
    }

    /**
     * Shows the bitmap already stored in splashBitmap; the file is used only for the big-screen
     * background.
     */
    void setImageBitmap(File imgFile, ViewGroup parentView) {
        SplashAdView splashView = this.splashViewRef.get();
        if (splashView == null) {
            return;
        }
        AdInfo adInfo = splashView.splashAdInfo;
        if (adInfo == null) {
            return;
        }
        if (imgFile == null || splashView.splashBitmap == null || splashView.splashImageView == null) {
            GDTLogger.e("setImageBitmap failed");
            SplashReporter.reportEvent(1310334, splashView.posId, adInfo, splashView.reportExtras);
            return;
        }
        try {
            GDTLogger.i("SplashImageRenderer  setImageFileImpl :" + (splashView.splashBitmap != null));
            Context context = splashView.getContext();
            // Same placement as the movie path: index 0 of the parent, with the background built
            // from the image file.
            if (SplashUtil.isBigScreen(context)) {
                ViewUtil.removeFromParent(splashView.splashImageView);
                splashView.splashImageView.setImageBitmap(splashView.splashBitmap);
                parentView.addView(splashView.splashImageView, 0);
                ImageBackgroundHelper.setBackgroundFromFile(parentView, imgFile);
            } else {
                splashView.splashImageView.setImageBitmap(splashView.splashBitmap);
            }
        } catch (Throwable e) {
            GDTLogger.e("setImageBitmap failed");
            SplashReporter.reportEvent(1310334, splashView.posId, adInfo, splashView.reportExtras);
        }
    }

    /**
     * Requires splashAdInfo; has no effect off big screens.
     */
    void initFoldableScreenSize() {
        SplashAdView splashView = this.splashViewRef.get();
        if (splashView == null) {
            return;
        }
        if (splashView.splashAdInfo == null) {
            return;
        }
        Context context = splashView.getContext();
        // 给卡片手势组件、摇一摇组件、毛玻璃组件传入屏幕宽高
        if (SplashUtil.isBigScreen(context)) {
            int w = 0;
            int h = 0;
            // screenMode 1 uses the foldable size; screenMode 2 uses the video size only when the
            // player's view is a SplashVideoView; every other case leaves both values at 0.
            if (splashView.screenMode == 1) {
                w = splashView.getFoldableWidth();
                h = splashView.getFoldableHeight();
            } else if (splashView.videoPlayer != null && splashView.videoPlayer.getVideoView() instanceof SplashVideoView) {
                if (splashView.screenMode == 2) {
                    w = splashView.getVideoWidth();
                    h = splashView.getVideoHeight();
                }
            }
            GDTLogger.i("foldable screen interactive component, set width:" + w + " height:" + h);
            // Example: screenMode 2 with a video of 1080 by 1920 sends 1080 and 1920 to all three
            // libraries; with 0 by 0 none of them is set.
            if (w > 0 && h > 0) {
                FlipCardUtil.initScreenSize(w, h);
                ScreenSizeUtil.init(w, h);
                Utils.initScreenSize(w, h);
            }
        }
    }
}
