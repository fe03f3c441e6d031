/*
 * Builds and drives the slide-gesture layer of a splash ad view: it adds transparent hot-area
 * views and a slide arrow to the container, sets up a slide-track gesture helper, and reads raw
 * touch events to decide whether a slide counts as a click. All results and gesture state are
 * written back into fields of the TangramSplashView reached through a weak reference, such as the
 * hot areas, the arrow view, the start, end and last-valid points, and the slideStartInHotArea and
 * slideProcessed flags. Every method first re-reads that reference and does nothing once the view
 * is gone. showSlideArrow must have set slideHotArea before handleSlideTouch can report a
 * successful slide. A successful slide sends a report, notifies the splash controller, sets
 * slideProcessed and performs click action 1.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.qq.e.comm.plugin.base.ad.model.AdModel;
import com.qq.e.comm.plugin.base.ad.model.InteractiveAreaInfo;
import com.qq.e.comm.plugin.tangramsplash.report.SplashEventReporter;
import com.qq.e.comm.plugin.tangramsplash.report.SplashLinkReporter;
import com.qq.e.comm.plugin.tangramsplash.util.SplashInteractiveUtil;
import com.qq.e.comm.plugin.util.BitmapUtil;
import com.qq.e.comm.plugin.util.DeviceUtil;
import com.qq.e.comm.plugin.util.ResourceCacheUtil;
import com.qq.e.comm.plugin.util.ScreenUtil;
import com.qq.e.comm.plugin.util.SwitchUtil;
import com.qq.e.comm.util.GDTLogger;
import com.tencent.ams.fusion.widget.apng.APNGDrawable;
import com.tencent.ams.fusion.widget.apng.frame.animation.loader.FileLoader;
import com.tencent.ams.fusion.widget.slideinteractive.SlideGestureViewHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Package-private helper that holds only the container reference and a callback; everything it
 * builds is stored on the container.
 */
class SplashGestureHandler {

    /**
     * Weak, so this helper does not keep the splash view reachable; each method fetches it again
     * and tolerates null.
     */
    private final WeakReference<TangramSplashView> containerRef;
    private final SplashGestureCallback callback;

    SplashGestureHandler(WeakReference<TangramSplashView> containerRef, SplashGestureCallback callback) {
        this.containerRef = containerRef;
        this.callback = callback;
    }

    /**
     * Uses area info type 3 as the slide hot area. Three interactive types get neither a hot area
     * nor an arrow. With the arrow switch off, only the hot area is kept, and only for
     * slide-interactive ads. Otherwise the arrow is a cached animated APNG file when one is
     * usable, or else a built-in base64 image, placed by createBottomLayoutParams.
     */
    void showSlideArrow() {
        // 显示右滑箭头、热区背景
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return;
        }
        AdModel adData = container.adInfo;
        if (adData == null) {
            return;
        }
        InteractiveAreaInfo areaInfo = adData.getAreaInfo(3);
        if (areaInfo == null) {
            return;
        }

        String type = adData.getInteractiveType();
        if ("SlideFlipInteractive".equals(type)) {
            GDTLogger.e("SlideFlipInteractive can not createHotArea return");
            return;
        }
        if ("CustomizedSlideInteractive".equals(type)) {
            GDTLogger.e("CustomizedSlideInteractive can not createHotArea return");
            return;
        }
        if ("SlideCardInteractive".equals(type)) {
            GDTLogger.e("SlideCardInteractive can not createHotArea return");
            return;
        }

        // The hot area is created before the switch check so that slide-interactive ads keep a
        // touch target even with no arrow. Clearing the reference makes handleSlideEnd return
        // false for other ads.
        container.slideHotArea = createHotArea(areaInfo);
        if (!SwitchUtil.isOn(adData.getSlideArrowSwitch())) {
            if (!SplashInteractiveUtil.isSlideInteractive(adData)) {
                container.slideHotArea = null;
            }
            return;
        }
        // These params are shared by the APNG and fallback paths; only the APNG path may resize
        // them through adjustSlideArrowLayout.
        LayoutParams layoutParams = createBottomLayoutParams();
        String slideArrow = areaInfo.getResourceUrl();
        if (!TextUtils.isEmpty(slideArrow)) {
            File drawableFile = ResourceCacheUtil.getCachedFile(slideArrow);
            if (drawableFile != null && drawableFile.exists()) {
                try {
                    // When APNG is disabled, control leaves the try block without a report and
                    // drops to the built-in image below.
                    if (!SplashInteractiveUtil.isApngDisabled()) {
                        FileLoader fileLoader = new FileLoader(drawableFile.getAbsolutePath());
                        APNGDrawable apngDrawable =
                                new APNGDrawable(fileLoader, container.adContentView.getHandler());
                        container.slideArrowView = new ImageView(container.getContext());
                        container.slideArrowView.setImageDrawable(apngDrawable);
                        adjustSlideArrowLayout(layoutParams);
                        container.addView(container.slideArrowView, layoutParams);
                        // Returning here skips the fallback image, so only one arrow view is ever
                        // added per call.
                        return;
                    }
                } catch (Throwable e) {
                    SplashEventReporter.reportResourceError(1310814, adData.getAdId(), adData, 0,
                            -44, container.reportExtraParams, container.reportSourceType);
                }
            } else {
                // A URL whose cached file is missing is reported with -43 before using the
                // fallback; an empty URL goes straight to the fallback with no report.
                SplashEventReporter.reportResourceError(1310814, adData.getAdId(), adData, 0,
                        -43, container.reportExtraParams, container.reportSourceType);
            }
        }
        // Reached when the URL is empty, the cached file is missing, APNG is disabled, or APNG
        // setup threw.
        container.slideArrowView = new ImageView(container.getContext());
        container.slideArrowView.setImageBitmap(
                BitmapUtil.decodeBase64Bitmap(
                       "iVBORw0KGgoAAAANSUhEUgAAAFgAAABYCAMAAABGS8AGAAAAUVBMVEUAAAAvLy////8vLy8wMDAtLS0uLi7l5eUvLy8nJyfy8vKxsbF9fX3KyspjY2NJSUkuLi4vLy8vLy8vLy88PDyXl5eJiYksLCzY2NikpKRvb2+n8wQBAAAAG3RSTlMAzMxmvxlNzLMNzMzMzMzMppmGc8zMzEDMzMx2YoavAAABaElEQVRYw+2WYY+DIAxA6SgI6pzCNu/u///QWy7bNQsLFa3JkvG+mjzrI42oSqVSqVQ+HG9jcAh53BStKbLqCRYzkpvVIpQRFqlJW4BmtWaEVThmaIuwEpyzGWADmvPKm2fYiH3tNQgbwdcn6GAzIxNYNLMBCdAn4gAiaGZguZEtwD4jj8BxvrRNdwKOqbDE0B3+4NW+pMRwPPxz7EvWL+YaXJvDE01WHZ/EUy7t3fd17R9vyMUOzDpT2nuBAW783Jowsd2TmEnbdgPcOXVMbOTElLa9nAGI03eTjc2Ie0p7Th+SmhFj8rihtCkUu4UE5vBaSptCsRvm8MKLr32kTaHYbc/sdAQxIrPSQn9UD2IYxey00P9Uy5YgPIqWkB85KLXPyGb/Cwsxwmbc/pdC2fWbMxfvd7zSa5VhxtV9rcpiHKxipHOTzIFaLcCEYq1XyzC2YFmmRMu448TlRhei9apSqVQqlc/mF/WxFagFTU4cAAAAAElFTkSuQmCC"));
        container.addView(container.slideArrowView, layoutParams);
    }

    /**
     * Only acts when area info type 9 exists. The arrow then spans the screen width minus both
     * converted margins, with height from the area's ratio. For example, a 1080 px screen with 40
     * px margins on each side gives width 1000, and the height comes from heightFromRatio(1000,
     * ratio).
     */
    private void adjustSlideArrowLayout(LayoutParams layoutParams) {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return;
        }
        if (container.slideArrowView == null) {
            GDTLogger.e("SplashGestureHandler mSlideArrowView is null");
            return;
        }
        AdModel adData = container.adInfo;
        InteractiveAreaInfo multiTextInteractiveInfo =
                adData != null ? adData.getAreaInfo(9) : null;
        if (multiTextInteractiveInfo != null) {
            int totalWidth = ScreenUtil.getScreenWidth(container.getContext());
            int leftMargin =
                    ScreenUtil.horizontalToPx(container.getContext(), multiTextInteractiveInfo.getLeftMargin());
            int rightMargin =
                    ScreenUtil.horizontalToPx(container.getContext(), multiTextInteractiveInfo.getRightMargin());
            int slideWidth = totalWidth - leftMargin - rightMargin;
            int slideHeight =
                    ScreenUtil.heightFromRatio(slideWidth, multiTextInteractiveInfo.getRatio());
            // Non-positive sizes leave the wrap-content params untouched; only valid sizes switch
            // the image to FIT_XY so the APNG fills the box exactly.
            if (!(slideWidth <= 0 || slideHeight <= 0)) {
                layoutParams.leftMargin = leftMargin;
                layoutParams.rightMargin = rightMargin;
                layoutParams.height = slideHeight;
                layoutParams.width = slideWidth;
                container.slideArrowView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }

    /**
     * Creates the slide-track helper only for SlideAndClickInteractive or slide-interactive ads,
     * minus three excluded types, and only when the track is enabled, area type 3 exists and the
     * track width is at least 1. It then sets colour, stroke width in dp, the hot area and the
     * twenty click targets, attaches a listener, and calls onAttachedToWindow.
     */
    void initSlideGestureViewHelper() {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return;
        }
        if (container.adContentView == null) {
            return;
        }
        AdModel adData = container.adInfo;
        if (adData == null || adData.getInteractiveInfo() == null) {
            return;
        }
        boolean validType = false;
        String type = adData.getInteractiveType();
        if ("SlideAndClickInteractive".equals(type) || SplashInteractiveUtil.isSlideInteractive(adData)) {
            validType = true;
        }
        // The exclusions run after the inclusion test, so they win even when isSlideInteractive
        // returns true for these types.
        if ("SlideFlipInteractive".equals(type)) {
            validType = false;
        }
        if ("CustomizedSlideInteractive".equals(type)) {
            validType = false;
        }
        if ("SlideCardInteractive".equals(adData.getInteractiveType())) {
            validType = false;
        }
        if (!validType || !adData.getInteractiveInfo().isShowSlideTrack()) {
            GDTLogger.e("initSlideGestureViewHelper type error or no need show track");
            return;
        }
        InteractiveAreaInfo areaInfo = adData.getAreaInfo(3);
        if (areaInfo == null) {
            GDTLogger.e("initSlideGestureViewHelper areaInfo == null");
            return;
        }

        int slideTrackWidth = adData.getInteractiveInfo().getSlideTrackWidth();
        // Below 1 there is no stroke to draw, so no helper is created and slideGestureViewHelper
        // keeps its previous value.
        if (slideTrackWidth < 1) {
            GDTLogger.e("initSlideGestureViewHelper SlideTrackWidth invalid");
            return;
        }
        container.slideGestureViewHelper = new SlideGestureViewHelper(container.getContext(), container);
        container.slideGestureViewHelper.setGestureColor(adData.getInteractiveInfo().getSlideTrackColor());
        container.slideGestureViewHelper.setGestureStrokeWidthDp(slideTrackWidth);
        int leftMargin = ScreenUtil.horizontalToPx(container.getContext(), areaInfo.getLeftMargin());
        int rightMargin = ScreenUtil.horizontalToPx(container.getContext(), areaInfo.getRightMargin());
        int bottomMargin = ScreenUtil.verticalToPx(container.getContext(), areaInfo.getBottomMargin());
        int totalWidth = ScreenUtil.getScreenWidth(container.getContext());
        // Same width rule as createHotArea: screen width minus converted left and right margins
        // from area type 3.
        int width = totalWidth - leftMargin - rightMargin;
        int height = ScreenUtil.heightFromRatio(width, areaInfo.getRatio());
        // A zero height is never handed to the helper; it is passed as -1 instead, and any other
        // value passes through as computed.
        if (height == 0) {
            height = -1;
        }
        container.slideGestureViewHelper.setGestureHotArea(leftMargin, rightMargin, bottomMargin, height);
        // bottomClickView fills the fourteenth slot, so addBottomClickView must run before this
        // method or a null is passed there.
        container.slideGestureViewHelper.setGestureClickView(container.firstClickView, container.secondClickView,
                container.thirdClickView, container.fourthClickView,
                container.fifthClickView, container.sixthClickView, container.seventhClickView,
                container.eighthClickView, container.ninthClickView, container.tenthClickView,
                container.eleventhClickView,
                container.twelfthClickView, container.thirteenthClickView,
                container.bottomClickView, container.fifteenthClickView,
                container.sixteenthClickView,
                container.seventeenthClickView,
                container.eighteenthClickView,
                container.nineteenthClickView, container.twentiethClickView);
        // isInterceptTouchEvent always answers false and onTouch is empty; only onGestureResult
        // acts.
        container.slideGestureViewHelper.setSlideGestureListener(new SlideGestureViewHelper.ISlideGestureListener() {
            @Override
            public boolean isInterceptTouchEvent(MotionEvent ev) {
                return false;
            }

            @Override
            public void onGestureStart() {
                GDTLogger.i("SlideGestureViewHelper onGestureStart");
            }

            @Override
            public void onGestureResult(int type, View view, boolean success, float progress,
                    float startPercent, float endPercent) {
                GDTLogger.i("SlideGestureViewHelper onGestureResult gestureType :" + type + " success:" + success);
                // Only successful results of gesture type 1 on a view dispatch anything. Ids 19
                // and 20 go to componentClickListener, 21 runs the view's own click, and every
                // other id (for example 15, the bottom hot area) goes to adClickListener.
                if (type == 1 && view != null && success) {
                    if (view.getId() == 19 || view.getId() == 20) {
                        container.componentClickListener.onClick(view);
                    } else if (view.getId() == 21) {
                        view.performClick();
                    } else {
                        container.adClickListener.onClick(view);
                    }
                }
            }

            @Override
            public void onTouch(View v, MotionEvent event) {

            }
        });
        // Called right after setup instead of waiting for a window-attach callback.
        container.slideGestureViewHelper.onAttachedToWindow();
    }

    /**
     * The bottom margin is the safe distance converted with verticalToPx, plus 58 dp for the icon.
     * For example, a converted distance of 100 px on a density-3 screen gives 100 + 174 = 274 px.
     * A positive configured distance replaces the default constant.
     */
    private LayoutParams createBottomLayoutParams() {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            // With no container there is nothing to measure, so the params carry no margin and no
            // gravity.
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        LayoutParams layoutParams =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int height = 17241;
        if (container.layoutConfig != null && container.layoutConfig.getBottomSafeDistance() > 0) // 业务动态配置的底部安全距离
        {
            height = container.layoutConfig.getBottomSafeDistance();
        }
        height = ScreenUtil.verticalToPx(container.getContext(), height) + ScreenUtil.dpToPx(container.getContext(), 58);
        layoutParams.bottomMargin = height;
        layoutParams.gravity = Gravity.BOTTOM |
                Gravity.CENTER_HORIZONTAL;
        return layoutParams;
    }

    /**
     * Builds the bottom click area from area type 2. Id 15 is what the gesture listener routes to
     * adClickListener, matching the direct click listener set here.
     */
    void addBottomClickView() {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return;
        }
        AdModel adData = container.adInfo;
        if (adData == null) {
            return;
        }
        InteractiveAreaInfo areaInfo = adData.getAreaInfo(2);
        if (areaInfo != null) {
            container.bottomClickView = createHotArea(areaInfo);
            container.bottomClickView.setId(15);
            container.bottomClickView.setOnClickListener(container.adClickListener);
        }
    }

    /**
     * Returns null when the container or area is missing or the ratio is 0. Otherwise it adds a
     * transparent, bottom-centred view sized from the screen width minus converted margins and
     * returns it already attached to the container.
     */
    View createHotArea(InteractiveAreaInfo areaInfo) {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return null;
        }
        if (areaInfo == null) return null;
        int ratio = areaInfo.getRatio();
        // The ratio divides in the height formula; a float division by zero would yield infinity
        // and an integer height of Integer.MAX_VALUE.
        if (ratio == 0) {
            return null;
        }
        int lm = ScreenUtil.horizontalToPx(container.getContext(), areaInfo.getLeftMargin());
        int rm = ScreenUtil.horizontalToPx(container.getContext(), areaInfo.getRightMargin());
        int totalWidth = ScreenUtil.getScreenWidth(container.getContext());
        int width = totalWidth - lm - rm;
        // The ratio is a width-to-height ratio scaled by 100000, rounded up. For example, width
        // 1000 px and ratio 250000 give ceil(1000 * 100000 / 250000) = 400 px.
        int height = (int) Math.ceil(width * 100000.0F / ratio);
        LayoutParams lp;
        // With MATCH_PARENT the left and right margins still shrink the view, so in a screen-wide
        // parent both branches give the same width.
        if (SplashInteractiveUtil.useFixedHotAreaWidth(container.getContext())) {
            lp = new LayoutParams(width, height);
        } else {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        }
        lp.leftMargin = lm;
        lp.rightMargin = rm;
        lp.bottomMargin = ScreenUtil.verticalToPx(container.getContext(), areaInfo.getBottomMargin());
        lp.gravity =
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        View view = new View(container.getContext());
        view.setBackgroundColor(Color.TRANSPARENT);
        // The view is attached here, so a caller that drops the returned reference does not remove
        // it from the layout.
        container.addView(view, lp);
        GDTLogger.i("createHotArea type :" + areaInfo.getType()
                + " leftMargin " + lm
                + " rightMargin " + rm
                + " width " + width
                + " height " + height
                + " bottomMargin " + lp.bottomMargin);
        return view;
    }

    /**
     * Posts the hide to the main thread. The container is fetched again inside the runnable
     * because it may be collected between posting and running. GONE also frees the arrow's layout
     * space.
     */
    void hideSlideArrow() {
        // 隐藏右滑箭头、热区背景
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return;
        }
        if (container.slideArrowView != null) {
            container.runOnMainThread(new Runnable() {
                public void run() {
                    TangramSplashView container = containerRef.get();
                    if (container == null) {
                        return;
                    }
                    if (container.slideArrowView != null) {
                        container.slideArrowView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Stores the anchor and, once the anchor has been laid out, lifts the arrow above it. The new
     * bottom margin is the converted safe distance plus the anchor height plus 4 dp. For example,
     * 100 px + 150 px + 12 px at density 3 gives 262 px.
     */
    void updateArrowMarginByView(View view) {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return;
        }
        if (view == null) {
            return;
        }
        container.arrowAnchorView = view;
        // Posting to the anchor delays the read until after its layout pass, when getHeight
        // reflects the real size.
        view.post(new Runnable() {
            public void run() {
                View v = view;
                // If the anchor still has zero height when this runs, the update is skipped, not
                // retried.
                if (v != null && v.getHeight() > 0 && container.slideArrowView != null) {
                    if (container.slideArrowView.getLayoutParams() != null
                            && container.slideArrowView.getLayoutParams() instanceof LayoutParams) {
                        LayoutParams layoutParams =
                                (LayoutParams) container.slideArrowView.getLayoutParams();
                        // 业务没有配置时，添加默认底部安全距离及默认icon高度
                        if (container.adInfo != null && container.layoutConfig != null) {
                            int height = v.getHeight();
                            int safeHeight = 17241;
                            if (container.layoutConfig.getBottomSafeDistance() > 0) {
                                safeHeight = container.layoutConfig.getBottomSafeDistance();
                            }
                            if (height <= 0) {
                                height = ScreenUtil.dpToPx(container.getContext(), 58);
                            }
                            safeHeight = ScreenUtil.verticalToPx(container.getContext(),
                                    safeHeight)
                                    + height
                                    + ScreenUtil.dpToPx(container.getContext(), 4);
                            layoutParams.bottomMargin = safeHeight;
                            container.slideArrowView.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only in alpha-video mode with a focus rect and only on ACTION_UP. A touch inside the
     * close view returns false so the close handling proceeds. A hit on the focus rect reports,
     * triggers onFocusAreaClick and returns true to consume the event. A miss reports a different
     * event and returns false.
     */
    boolean handleAlphaVideoClick(MotionEvent e) {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return false;
        }
        AdModel adData = container.adInfo;
        if (adData == null) {
            return false;
        }
        if (container.isAlphaVideoMode && container.oneshotFocusRect != null && e.getAction() == MotionEvent.ACTION_UP) {
            GDTLogger.i("SplashGestureHandler : processAlphaVideoClick: " +
                    container.oneshotFocusRect.toString() + " x: " + e
                    .getX() + " y: " + e.getY());
            if (container.closeView != null) {
                Rect rClose = new Rect();
                container.closeView.getGlobalVisibleRect(rClose);
                if (rClose.contains((int) e.getX(), (int) e.getY())) {
                    GDTLogger
                            .i("SplashGestureHandler processAlphaVideoClick: hit close view rect");
                    return false;
                }
            }

            if (container.oneshotFocusRect.contains((int) e.getX(), (int) e.getY())) {
                SplashLinkReporter.report(7010014,
                        adData);
                container.onFocusAreaClick(container, false);
                GDTLogger
                        .i("SplashGestureHandler processAlphaVideoClick: hit oneshot focus view rect");
                return true;
            } else {
                SplashLinkReporter.report(7010015,
                        adData);
            }
        }
        return false;
    }

    boolean handleSlideTouch(MotionEvent e) {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return false;
        }
        if (e == null) {
            return false;
        }
        AdModel adData = container.adInfo;
        if (adData == null) {
            return false;
        }
        // The hot rect is recomputed on every event so it follows layout changes; it stays null
        // when there is no hot area.
        Rect hot = null;
        if (container.slideHotArea != null) {
            hot = new Rect();
            container.slideHotArea.getGlobalVisibleRect(hot);
            GDTLogger.i("slide globalVisibleRect = " + hot.toString());

        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // 滑动行为事件上报 包括点击区域上报
            SplashEventReporter.reportTouchDown(1310811, container.slideReportData,
                    adData, DeviceUtil.getDeviceWidth(container.getContext()),
                    DeviceUtil.getDeviceHeight(container.getContext()),
                    e.getRawX(), e.getRawY());
            // The existing Point is reused; only the first gesture allocates one.
            if (container.slideStartPoint == null) {
                container.slideStartPoint = new Point((int) e.getRawX(), (int) e.getRawY());
            } else {
                container.slideStartPoint.x = (int) e.getRawX();
                container.slideStartPoint.y = (int) e.getRawY();
            }
            // A new gesture has no valid point yet; the previous gesture's one must not end it.
            container.lastValidPoint = null;
            // The touch-down report above runs before this test, so presses outside the hot area
            // are still reported.
            if (SplashInteractiveUtil.isOutOfHotArea(e, hot)) {
                GDTLogger.i("slide not hit hot area");
                container.slideStartInHotArea = false;
                return false;
            }
            container.slideStartInHotArea = true;
            GDTLogger.i("slide start = " + container.slideStartPoint.toString());
        }

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            boolean outOfRange = SplashInteractiveUtil.isOutOfHotArea(e, hot);
            // The first MOVE outside the hot area ends the slide at the last in-area point. If no
            // in-area MOVE came first, lastValidPoint is null and handleSlideEnd returns false.
            // Once slideProcessed is set, out-of-area moves only update lastValidPoint.
            if (outOfRange && !container.slideProcessed) {
                GDTLogger.i("slide isOutHotArea lastValidXY = " + container.lastValidPoint);
                return handleSlideEnd(container.lastValidPoint);
            } else {
                if (container.lastValidPoint == null) {
                    container.lastValidPoint = new Point();
                }
                container.lastValidPoint.x = (int) e.getRawX();
                container.lastValidPoint.y = (int) e.getRawY();
            }
        }

        if (e.getAction() == MotionEvent.ACTION_UP) {
            // The end point is recorded even when the checks below reject the release.
            if (container.slideEndPoint == null) {
                container.slideEndPoint = new Point((int) e.getRawX(), (int) e.getRawY());
            } else {
                container.slideEndPoint.x = (int) e.getRawX();
                container.slideEndPoint.y = (int) e.getRawY();
            }
            boolean outOfRange = SplashInteractiveUtil.isOutOfHotArea(e, hot);
            // slideProcessed stops a second click once a MOVE that left the area has already
            // produced a successful slide.
            if (outOfRange || container.slideProcessed) {
                return false;
            }
            GDTLogger.i(
                    "slide ACTION_UP endXY = " + container.slideEndPoint.toString() + " slideProcessed :" + container.slideProcessed);
            return handleSlideEnd(container.slideEndPoint);
        }
        return false;
    }

    /**
     * Needs an end point, a hot area, a start point and a start inside the hot area. It packs
     * start, end and device size into a map, and isValidSlide decides from the points, ad data and
     * map. Success reports, notifies the controller, marks the slide processed and performs click
     * action 1; failure only reports.
     */
    private boolean handleSlideEnd(Point endXY) {
        TangramSplashView container = containerRef.get();
        if (container == null) {
            return false;
        }
        AdModel adData = container.adInfo;
        if (adData == null) {
            return false;
        }
        if (endXY == null) {
            return false;
        }
        if (container.slideHotArea == null) {
            return false;
        }

        // slideStartInHotArea is false when ACTION_DOWN landed outside, so slides that start
        // outside never count even if they end inside.
        if (container.slideStartPoint == null || !container.slideStartInHotArea) {
            return false;
        }

        GDTLogger.i("slide end = " + endXY.toString());
        // The same map goes both to isValidSlide and to the result report, so both see the same
        // coordinates.
        HashMap<String, Integer> data = new HashMap<>();
        try {
            data.put("startX", container.slideStartPoint.x);
            data.put("startY", container.slideStartPoint.y);
            data.put("endX", endXY.x);
            data.put("endY", endXY.y);
            data.put("screenWidth", DeviceUtil.getDeviceWidth(container.getContext()));
            data.put("screenHeight", DeviceUtil.getDeviceHeight(container.getContext()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        boolean isClick = SplashInteractiveUtil.isValidSlide(container.slideStartPoint, endXY, adData, data);
        if (isClick) {
            SplashEventReporter.reportSlideResult(1310812, adData, container.reportExtraParams, data);
            container.splashController.onSlideSuccess();
            // Set before performClickAction; later MOVE and UP events in handleSlideTouch then
            // skip handleSlideEnd for this gesture.
            container.slideProcessed = true;
            container.performClickAction(1);
        } else {
            SplashEventReporter.reportSlideResult(1310813, adData,
                    container.reportExtraParams, data);
        }
        return isClick;
    }
}
