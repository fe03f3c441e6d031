/*
 * Builds the splash ad's overlay views and attaches them to a host SplashAdView: the ad-logo
 * label, custom logo, skip button, bottom banner, the interactive action view, the button guide
 * and the coupon panel. The host is held only through a WeakReference, so each method re-reads it
 * and returns quietly once it has been collected. The renderer keeps no state of its own; every
 * view it makes or shows is written into host fields, which hideAllViews, hideCouponsView and
 * toggleCustomAdLogo later read back. renderByInteractType picks the action view from the ad's
 * interact type, and each action view is registered with the processor's exposure tracker once it
 * is attached. Coupon rendering is posted to the main thread after a configured delay, and the
 * delayed task checks the host's state again before adding anything.
 */
package com.qq.e.comm.plugin.tangramsplash;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qq.e.comm.plugin.base.ad.model.AdInfo;
import com.qq.e.comm.plugin.base.ad.model.CouponInfo;
import com.qq.e.comm.plugin.config.SdkConfig;
import com.qq.e.comm.plugin.tangramsplash.interactive.view.InteractViewHelper;
import com.qq.e.comm.plugin.tangramsplash.report.SplashReporter;
import com.qq.e.comm.plugin.tangramsplash.util.SplashUtil;
import com.qq.e.comm.plugin.tangramsplash.widget.ButtonFloatView;
import com.qq.e.comm.plugin.tangramsplash.widget.ButtonGuideView;
import com.qq.e.comm.plugin.tangramsplash.widget.DynamicFloatView;
import com.qq.e.comm.plugin.util.AccessibilityUtil;
import com.qq.e.comm.plugin.util.DeviceFilter;
import com.qq.e.comm.plugin.util.DisplayUtil;
import com.qq.e.comm.plugin.util.FileCacheUtil;
import com.qq.e.comm.plugin.util.StatusBarUtil;
import com.qq.e.comm.plugin.util.ViewUtil;
import com.qq.e.comm.util.GDTLogger;
import com.qq.e.comm.util.StringUtil;
import com.tencent.ams.fusion.widget.apng.APNGDrawable;
import com.tencent.ams.fusion.widget.apng.frame.animation.loader.FileLoader;
import com.tencent.ams.fusion.widget.coupons.CouponsView;
import com.tencent.ams.tangram.device.TADDeviceTypeCompat;

import java.io.File;
import java.lang.ref.WeakReference;

class SplashComponentRenderer {

    /**
     * Read with get() at the start of every method; a null result means the host is gone and the
     * call does nothing.
     */
    private final WeakReference<SplashAdView> hostRef;
    /**
     * Used only for its exposure tracker, which is handed each float, APNG or button view right
     * after it is added to the host.
     */
    private final SplashRenderProcessor renderProcessor;

    SplashComponentRenderer(WeakReference<SplashAdView> hostRef, SplashRenderProcessor renderProcessor) {
        this.hostRef = hostRef;
        this.renderProcessor = renderProcessor;
    }

    /**
     * Builds the top-right text label. Its text comes from the server hide flag, the custom
     * ad-logo view, the server text, the interactive info and the preload type. The label is added
     * INVISIBLE; this method never makes it visible.
     */
    void renderAdLogo() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        if (v.splashAdInfo == null) {
            return;
        }
        // If the TextView constructor throws, the error is logged and nothing is added.
        // v.adLogoText then keeps whatever value it had before.
        try {
            v.adLogoText = new TextView(v.getContext());
        } catch (Throwable e) {
            GDTLogger.e(e.getMessage());
            return;
        }
        v.adLogoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
        v.adLogoText.setTextColor(Color.parseColor("#F0F0F0"));
        v.adLogoText.setShadowLayer(1, 0.5f, 0.5f, Color.parseColor("#66000000"));
        FrameLayout.LayoutParams adLogoParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);

        StringBuilder adLogoText = new StringBuilder();

        // A hide flag of 1 hides the custom ad-logo view and leaves the text empty. Otherwise, if
        // a custom ad-logo view exists, toggleCustomAdLogo shows it, returns true and the text
        // also stays empty. Only when there is no custom view does the text fall back, in order,
        // to the server text, the interactive label for ads with interactive info, and the plain
        // label.
        if (v.splashAdInfo.getHideAdLogo() == 1) {
            GDTLogger.e("ad logo disabled by server config");
            toggleCustomAdLogo(true);
        } else if (!toggleCustomAdLogo(false)) {
            if (!TextUtils.isEmpty(v.splashAdInfo.getAdLogoText())) {
                adLogoText.append(v.splashAdInfo.getAdLogoText());
            } else if (v.splashAdInfo.getInteractiveInfo() != null) {
                adLogoText.append("互动广告");
            } else {
                adLogoText.append("广告");
            }
        }
        // preload type 2 appends the WiFi preload hint unless a custom preload view is shown
        if (v.preloadType == 2 && !showPreloadContainer()) {
            if (!TextUtils.isEmpty(adLogoText.toString())) {
                adLogoText.append(" | ");
            }
            adLogoText.append("已 WiFi 预加载");
        }

        // Example: the hide flag is 0, there is no custom ad-logo view, no server text, no
        // interactive info, preloadType is 2 and there is no preload view. The result is "广告 | 已
        // WiFi 预加载". With a custom ad-logo view present and no preload view, it is just "已 WiFi
        // 预加载", with no separator.
        String textAdlogo = adLogoText.toString();
        GDTLogger.i("SplashComponentRenderer adlogo text:" + textAdlogo);

        // The text is empty when the logo is hidden or replaced and no preload hint was added. In
        // that case the new TextView is stored in the field but never attached.
        if (TextUtils.isEmpty(textAdlogo)) {
            return;
        }
        v.adLogoText.setText(textAdlogo);
        adLogoParams.gravity = Gravity.END | Gravity.TOP;
        // Places the label below the status bar, not behind it. See computeAdLogoTopMargin.
        adLogoParams.topMargin = computeAdLogoTopMargin();
        v.adLogoText.setLayoutParams(adLogoParams);
        v.addView(v.adLogoText);
        v.adLogoText.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns 24 dp converted to pixels plus the status-bar height, or 0 when the host is gone.
     * Example: if 24 dp converts to 72 px and the status bar is 75 px, the margin is 147 px.
     */
    int computeAdLogoTopMargin() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return 0;
        }
        return DisplayUtil.dp2px(v.getContext(), 24) + StatusBarUtil.getStatusBarHeight(v.getContext());
    }

    /**
     * Has two modes. When customLogoEnabled is set, the custom logo view is attached directly to
     * the host. Otherwise it is moved into a new full-width container pinned to the bottom.
     * Nothing happens when there is no custom logo view.
     */
    void renderCustomLogo() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        if (v.customLogoView != null) {
            // The parent check avoids adding a view that already has a parent, which Android
            // rejects with an IllegalStateException. Repeated calls therefore only re-show the
            // view and reset its listener.
            if (v.customLogoEnabled) {
                v.customLogoView.setVisibility(View.VISIBLE);
                if (null == v.customLogoView.getParent()) {
                    v.addView(v.customLogoView);
                }
                v.customLogoView.setOnClickListener(v.clickListener);
                return;
            }

            // The view must be detached before it can be wrapped. Each call in this mode builds a
            // fresh container and adds it to the host again.
            if (null != v.customLogoView.getParent()) {
                ViewUtil.removeFromParent(v.customLogoView);
            }

            v.customLogoContainer = new FrameLayout(v.getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            v.customLogoContainer.addView(v.customLogoView);
            // Id 6 marks this container. It is set before the container is added to the host.
            v.customLogoContainer.setId(6);

            // The container takes the host's click listener only when this config key is enabled.
            // Otherwise taps on the bottom logo area are not routed to it.
            if (SdkConfig.isEnabled("isCustomLogoClickable",
                    0,
                    1)) {
                v.customLogoContainer.setOnClickListener(v.clickListener);
            }

            v.addView(v.customLogoContainer, layoutParams);
        }
    }

    /**
     * Reuses the skip view already stored on the host, if there is one. It refreshes the view's
     * content, gives it id 18 and the shared click listener, then attaches it only if it is not
     * already attached.
     */
    void renderSkipView() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        if (v.skipView != null) {
            v.skipView.setVisibility(View.VISIBLE);
            v.refreshSkipView();
            v.skipView.setId(18);
            v.skipView.setOnClickListener(v.clickListener);
            if (null == v.skipView.getParent()) {
                v.addView(v.skipView);
            }
        }
    }

    /**
     * The remove-then-add runs on the main thread. Detaching first lets repeated calls move the
     * banner back onto the host instead of adding a view that already has a parent.
     */
    void renderBottomBanner() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        if (v.bottomBannerView != null) {
            v.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    ViewUtil.removeFromParent(v.bottomBannerView);
                    v.bottomBannerView.setId(24);
                    v.addView(v.bottomBannerView);
                }
            });
        }
    }

    /**
     * Dispatches on the interact type. Type 0 only reports an event. Type 1 reports and shows the
     * float view. Type 2 reports and tries the APNG button, falling back to the float view. Type 3
     * shows the button without reporting. Any other value renders nothing.
     */
    void renderByInteractType() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        final AdInfo splashAdInfo = v.splashAdInfo;
        if (splashAdInfo == null) {
            return;
        }
        if (splashAdInfo.getInteractType() == 0) {
            SplashReporter.reportEventWithTrace(
                    1310801,
                    splashAdInfo.getPosId(),
                    splashAdInfo,
                    0,
                    0,
                    v.traceId,
                    v.sourceTag);
        } else if (splashAdInfo.getInteractType() == 1) {
            SplashReporter.reportEventWithTrace(
                    1310802,
                    splashAdInfo.getPosId(),
                    splashAdInfo,
                    0,
                    0,
                    v.traceId,
                    v.sourceTag);
            renderFloatView();
        } else if (splashAdInfo.getInteractType() == 2) {
            SplashReporter.reportEventWithTrace(
                    1310803,
                    splashAdInfo.getPosId(),
                    splashAdInfo,
                    0,
                    0,
                    v.traceId,
                    v.sourceTag);
            // If APNG buttons are disabled, the float view is used straight away. Otherwise, each
            // failure reports event 1310804 with its own value before falling back to the float
            // view: -40 for no style or APNG URL, -41 for no cached file, -42 when
            // renderApngButton throws.
            if (SplashUtil.isApngButtonDisabled()) {
                renderFloatView();
            } else {
                if (v.splashStyle != null && !TextUtils.isEmpty(v.splashStyle.getApngUrl())) {
                    File file = FileCacheUtil.getCachedFile(v.splashStyle.getApngUrl());
                    // Only a file already in the local cache is used; nothing is downloaded here.
                    if (file != null && file.exists()) {
                        try {
                            renderApngButton(file);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            SplashReporter.reportEventWithTrace(
                                    1310804,
                                    splashAdInfo.getPosId(),
                                    splashAdInfo,
                                    0,
                                    -42,
                                    v.traceId,
                                    v.sourceTag);
                            renderFloatView();
                        }
                    } else {
                        SplashReporter.reportEventWithTrace(
                                1310804,
                                splashAdInfo.getPosId(),
                                splashAdInfo,
                                0,
                                -41,
                                v.traceId,
                                v.sourceTag);
                        renderFloatView();
                    }
                } else {
                    SplashReporter.reportEventWithTrace(
                            1310804,
                            splashAdInfo.getPosId(),
                            splashAdInfo,
                            0,
                            -40,
                            v.traceId,
                            v.sourceTag);
                    renderFloatView();
                }
            }
        } else if (splashAdInfo.getInteractType() == 3) {
            // Unlike the other types, type 3 sends no report before rendering.
            renderButton();
        }
    }

    /**
     * Builds the float view from the ad's float content and pins it bottom-centre. It is skipped
     * entirely when the host uses a custom float view.
     */
    private void renderFloatView() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        final AdInfo splashAdInfo = v.splashAdInfo;
        if (splashAdInfo == null) {
            return;
        }
        if (v.hasCustomFloatView) {
            GDTLogger.i("developer uses custom dynamic float view");
            return;
        }
        // A new view is created on every call and stored in floatView, replacing any earlier
        // reference.
        v.floatView =
                new DynamicFloatView(v.getContext());
        if (v.floatView.getParent() != null) {
            ViewUtil.removeFromParent(v.floatView);
        }
        v.floatView.bindContent(splashAdInfo.getFloatContent());
        v.floatView.setId(7);
        v.floatView.setOnClickListener(v.clickListener);
        v.floatView.setPadding(DisplayUtil.dp2px(v.getContext(), 23), DisplayUtil.dp2px(v.getContext(), 3), DisplayUtil
                .dp2px(v.getContext(), 23), DisplayUtil.dp2px(v.getContext(), 3));
        FrameLayout.LayoutParams floatViewParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        // A positive style bottom margin wins; otherwise 17241 is used. Either value goes through
        // toPxByHeight, not dp2px, so it is scaled by screen height.
        int experimentTxtBottom = v.splashStyle != null && v.splashStyle.getBottomMargin() > 0
                ? v.splashStyle.getBottomMargin() : 17241;
        floatViewParams.bottomMargin = DisplayUtil.toPxByHeight(
                v.getContext(), experimentTxtBottom);
        floatViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // The extra style is switched on only when the ad carries extra config entry 3.
        if (splashAdInfo.getExtraConfig(3) != null) {
            v.floatView.enableExtraStyle();
        }
        v.addView(v.floatView, floatViewParams);

        // Tracking starts only after the view is in the host, so its exposure can be measured.
        renderProcessor.getExposureTracker().track(v.floatView);
    }

    /**
     * Requires splashStyle to be non-null; renderByInteractType checks this and catches any throw
     * from here. The drawable is given the content container's handler.
     */
    private void renderApngButton(File file) {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        FileLoader fileLoader = new FileLoader(file.getAbsolutePath());
        APNGDrawable apngDrawable = new APNGDrawable(fileLoader, v.contentContainer.getHandler());
        boolean loopInfinity = SdkConfig.isEnabledForPos(v.placementId, "need_spalsh_apng_loop",
                1, 1);
        // The loop limit is 0 when the per-placement config is enabled, and 1 otherwise.
        apngDrawable.setLoopLimit(loopInfinity ? 0 : 1);
        v.apngButton = new ImageView(v.getContext());
        v.apngButton.setImageDrawable(apngDrawable);
        v.apngButton.setId(7);
        v.apngButton.setOnClickListener(v.clickListener);
        // Width is the screen width minus both scaled side margins, and height comes from that
        // width and the style's aspect ratio. Example: with a 1080 px screen and each margin
        // scaling to 60 px, realWidth is 960 px.
        int screenWidth = DisplayUtil.getScreenWidth(v.getContext());
        int leftMargin = DisplayUtil.toPxByWidth(v.getContext(), v.splashStyle.getLeftMargin());
        int rightMargin = DisplayUtil.toPxByWidth(v.getContext(), v.splashStyle.getRightMargin());
        int realWidth = screenWidth - leftMargin - rightMargin;
        int realHeight = DisplayUtil.calcHeight(realWidth, v.splashStyle.getAspectRatio());
        FrameLayout.LayoutParams layoutParams;
        // On fixed-width screens the button gets the computed width exactly. Elsewhere it uses
        // MATCH_PARENT and the side margins inset it, while the computed height is kept in both
        // cases.
        if (SplashUtil.isFixedWidthScreen(v.getContext())) {
            layoutParams = new FrameLayout.LayoutParams(realWidth, realHeight);
        } else {
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, realHeight);
        }

        layoutParams.bottomMargin =
                DisplayUtil.toPxByHeight(v.getContext(), v.splashStyle.getBottomMargin());
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        v.addView(v.apngButton, layoutParams);
        GDTLogger.i("drawAPngButton : leftMargin " + leftMargin + " rightMargin " + rightMargin
                + " width " + realWidth
                + " height " + realHeight + " bottomMargin " + layoutParams.bottomMargin);
        renderProcessor.getExposureTracker().track(v.apngButton);
    }

    /**
     * Same flow as renderFloatView, but it uses ButtonFloatView with a fixed 40 dp height and 14
     * dp side padding, and pins the view to the bottom-right instead of bottom-centre. It is
     * reached only for interact type 3.
     */
    void renderButton() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        final AdInfo splashAdInfo = v.splashAdInfo;
        if (splashAdInfo == null) {
            return;
        }
        if (v.hasCustomFloatView) {
            GDTLogger.i("developer uses custom dynamic float view");
            return;
        }
        v.buttonFloatView =
                new ButtonFloatView(v.getContext());
        if (v.buttonFloatView.getParent() != null) {
            ViewUtil.removeFromParent(v.buttonFloatView);
        }
        v.buttonFloatView.bindContent(splashAdInfo.getFloatContent());
        v.buttonFloatView.setId(7);
        v.buttonFloatView.setOnClickListener(v.clickListener);
        v.buttonFloatView.setPadding(DisplayUtil.dp2px(v.getContext(), 14), 0, DisplayUtil.dp2px(v
                .getContext(), 14), 0);
        FrameLayout.LayoutParams floatViewParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        DisplayUtil.dp2px(v.getContext(), 40));
        // Same bottom-margin rule as the float view: a positive style margin, else 17241, scaled
        // by screen height.
        int experimentTxtBottom = v.splashStyle != null && v.splashStyle.getBottomMargin() > 0
                ? v.splashStyle.getBottomMargin() : 17241;
        floatViewParams.bottomMargin = DisplayUtil.toPxByHeight(
                v.getContext(), experimentTxtBottom);
        floatViewParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

        v.addView(v.buttonFloatView, floatViewParams);

        renderProcessor.getExposureTracker().track(v.buttonFloatView);
    }

    /**
     * Shows the button guide only when the server flag is above 0 and client config allows it. The
     * guide view is created once and reused afterwards.
     */
    void renderButtonGuide() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        final AdInfo splashAdInfo = v.splashAdInfo;
        if (splashAdInfo == null) {
            return;
        }
        if (splashAdInfo.getButtonGuideFlag() <= 0) {
            GDTLogger.e("button guide disabled by server config");
            return;
        }
        if (!v.buttonGuideEnabled) {
            GDTLogger.e("button guide disabled by client config");
            return;
        }
        if (null == v.buttonGuide) {
            v.buttonGuide =
                    new ButtonGuideView(v.getContext());
        }
        // 设置按钮指导的文案
        if (!StringUtil.isEmpty(splashAdInfo.getButtonTxt())) {
            v.buttonGuide.setGuideText(splashAdInfo.getButtonTxt());
        }
        FrameLayout.LayoutParams buttonGuideParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonGuideParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // 按钮指导默认32dp的距离
        int realShakeValue = v.buttonGuideSize > 0 ? v.buttonGuideSize
                : 32;
        // 默认控制layout放置在button 上面32dp
        buttonGuideParams.bottomMargin = v.buttonGuideBottomMargin
                + DisplayUtil.dp2px(v.getContext(),
                realShakeValue);
        v.addView(v.buttonGuide, buttonGuideParams);
        // The id and listener are set after the view is added, but before startGuide begins the
        // guide.
        v.buttonGuide.setId(8);
        v.buttonGuide.setOnClickListener(v.clickListener);
        v.buttonGuide.startGuide();
        // Empty button text keeps the default guide text, as above.
        if (!StringUtil.isEmpty(splashAdInfo.getButtonTxt())) {
            v.buttonGuide.setGuideText(splashAdInfo.getButtonTxt());
        }

    }

    /**
     * Returns true whenever a custom ad-logo view exists, whether it is being shown or cleared;
     * renderAdLogo uses this result to drop the default text. Clearing only marks the view hidden
     * in the interact context and makes it INVISIBLE, without detaching it.
     */
    boolean toggleCustomAdLogo(boolean clear) {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return false;
        }
        if (v.customAdLogoView == null) {
            return false;
        }
        if (clear) {
            InteractViewHelper.setViewShown(v.interactContext, v.customAdLogoView, false);
            v.customAdLogoView.setVisibility(View.INVISIBLE);
        } else {
            GDTLogger.i("show custom ad logo view");
            // The interact context is told the view is shown before it becomes visible and is
            // attached.
            InteractViewHelper.setViewShown(v.interactContext, v.customAdLogoView, true);
            v.customAdLogoView.setVisibility(View.VISIBLE);
            if (null == v.customAdLogoView.getParent()) {
                v.addView(v.customAdLogoView);
            }
        }
        return true;
    }

    /**
     * Attaches and shows the custom preload view if one exists, and reports whether it does.
     * Repeated calls do not add the view twice, because of the parent check.
     */
    boolean showPreloadContainer() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return false;
        }
        if (v.preloadView == null) {
            return false;
        }
        GDTLogger.i("show custom ad preloadContainer");
        InteractViewHelper.setViewShown(v.interactContext, v.preloadView, true);
        v.preloadView.setVisibility(View.VISIBLE);
        if (null == v.preloadView.getParent()) {
            v.addView(v.preloadView);
        }
        return true;
    }

    /**
     * Sets the host's chrome views to GONE. The custom ad-logo and preload views are also marked
     * hidden in the interact context. The ad-logo label, action views, button guide and coupon
     * panel are left as they are.
     */
    void hideAllViews() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        if (v.topRightView != null) {
            v.topRightView.setVisibility(View.GONE);
        }
        if (v.customLogoView != null) {
            v.customLogoView.setVisibility(View.GONE);
        }
        if (v.customAdLogoView != null) {
            InteractViewHelper.setViewShown(v.interactContext, v.customAdLogoView, false);
            v.customAdLogoView.setVisibility(View.GONE);
        }
        if (v.preloadView != null) {
            InteractViewHelper.setViewShown(v.interactContext, v.preloadView, false);
            v.preloadView.setVisibility(View.GONE);
        }
        if (v.bottomView != null) {
            v.bottomView.setVisibility(View.GONE);
        }
        if (v.skipView != null) {
            v.skipView.setVisibility(View.GONE);
        }
        if (v.leftBadgeView != null) {
            v.leftBadgeView.setVisibility(View.GONE);
        }
        if (v.rightBadgeView != null) {
            v.rightBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Passes through several gates in order, each logging and returning early. Three gates also
     * report event 1310901 with a reason value: 1 when coupons are disabled externally, 2 when the
     * device is blacklisted by model or brand, and 3 when the device type is not allowed. The view
     * itself is built later, on the main thread.
     */
    void renderCouponsView() {
        final SplashAdView v = this.hostRef.get();
        if (v == null) {
            return;
        }
        final AdInfo splashAdInfo = v.splashAdInfo;
        if (splashAdInfo == null) {
            return;
        }
        if (v.couponsDisabled) {
            GDTLogger.e("SplashComponentRenderer renderCouponsViewIfNeeded disabled by external setting");
            SplashReporter.reportEvent(
                    1310901,
                    v.placementId,
                    splashAdInfo,
                    1);
            return;
        }

        if (!splashAdInfo.hasCoupons()) {
            GDTLogger.e("SplashComponentRenderer renderCouponsViewIfNeeded mSplashAdInfo is null");
            return;
        }

        // Only the first coupon is used; any others are ignored.
        final CouponInfo coupon = (CouponInfo) splashAdInfo.getCoupons().get(0);

        if (coupon == null) {
            GDTLogger.e("SplashComponentRenderer renderCouponsViewIfNeeded firstCoupon is null");
            return;
        }

        // Milliseconds are divided by 1000, so the value passed to isInTimeRange and logged next
        // to the start and end times is in seconds.
        long curMilliDateTime = System.currentTimeMillis() / 1000;
        boolean isValid = coupon.isInTimeRange(curMilliDateTime)
                && coupon.isValid();

        if (!isValid) {
            GDTLogger.e("SplashComponentRenderer renderCouponsViewIfNeeded coupon is not in valid time range, now=" + curMilliDateTime
                    + " startTime=" + coupon.getStartTime() + " endTime=" + coupon.getEndTime()
                    + " firstType=" + coupon.getFirstType() + " secondType=" + coupon.getSecondType());
            return;
        }

        final boolean isDisabledByModel = DeviceFilter.isDisabledWithKeyByModelOrOsVer(v.placementId,
                "splashCouponModelBlacklist");
        // The brand blacklist is checked only when the model check passed. Reason 2 covers either
        // match.
        final boolean isDisabledByBrand = !isDisabledByModel
                && DeviceFilter.isDisabledWithKeyByBrandOrOsVer(v.placementId, "splashCouponBrandBlacklist", "");
        if (isDisabledByModel || isDisabledByBrand) {
            GDTLogger.e("disable renderCouponsView isDisabledWithKeyByModelOrOsVer or isDisabledWithKeyByBrandOrOsVer");
            SplashReporter.reportEvent(
                    1310901,
                    v.placementId,
                    splashAdInfo,
                    2);
            return;
        }

        int deviceType = TADDeviceTypeCompat.a();
        // The allowed-type list defaults to "1". The device type is compared against it as a
        // string.
        String allowedDeviceTypes = SdkConfig.getStringForPos(null, "splashCouponAllowedDeviceTypes",
                String.valueOf(1));
        if (!SdkConfig.listContains(allowedDeviceTypes, String.valueOf(deviceType))) {
            GDTLogger.e("SplashComponentRenderer renderCouponsViewIfNeeded blocked by device type, deviceType="
                    + deviceType + " allowedDeviceTypes=" + allowedDeviceTypes);
            SplashReporter.reportEvent(
                    1310901,
                    v.placementId,
                    splashAdInfo,
                    3);
            return;
        }

        // The delay defaults to 0 ms, which still posts the work rather than running it inline.
        int delayTime = SdkConfig.getInt("splashCouponDelay",
                0);

        v.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                // The host is fetched again because the delay may have outlived it.
                SplashAdView host = hostRef.get();
                if (host == null) {
                    return;
                }
                // If the splash has already finished during the delay, no coupon is added.
                if (host.stateMachine != null && host.stateMachine.isFinished()) {
                    GDTLogger.e("SplashComponentRenderer renderCouponsViewIfNeeded mStateMachineDelegate is finished");
                    return;
                }

                // An existing couponsView means a panel is already showing, so at most one is
                // added. hideCouponsView clears the field, which allows a later call to add a
                // panel again.
                if (host.couponsView != null) {
                    GDTLogger.e("SplashComponentRenderer renderCouponsViewIfNeeded mCouponsView has shown");
                    return;
                }

                // The panel is built with the application context, not the host's own context.
                host.couponsView = new CouponsView(host.getContext().getApplicationContext());
                host.couponsView.setTitle(coupon.getTitle());
                host.couponsView.setSubTitle(coupon.getSubTitle());

                // Exactly one of amount, discount or interest receives the value. A coupon of none
                // of these types shows no value.
                if (coupon.isAmount()) {
                    host.couponsView.setAmount(coupon.getValue());
                } else if (coupon.isDiscount()) {
                    host.couponsView.setDiscount(coupon.getValue());
                } else if (coupon.isInterest()) {
                    host.couponsView.setInterest(coupon.getValue());
                }
                host.couponsView.setRewardUnit(coupon.getRewardUnit());
                // The countdown is set to 1800 seconds, which is 30 minutes.
                host.couponsView.setCountDownTimeSeconds(1800L);
                host.couponsView.setDesc("优惠以App内为准");
                // The bottom margin comes from config, defaulting to 20, and is passed as dp.
                int couponBottomMargin = SdkConfig.getInt("splashCouponBottomMargin", 20);
                host.couponsView.setBottomMarginDp(couponBottomMargin);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                host.couponsView.setLayoutParams(layoutParams);
                host.addView(host.couponsView);

                SplashReporter.reportEvent(
                        1310900,
                        host.placementId,
                        host.splashAdInfo,
                        0);
                // The shown flag and the report come after the panel is in the host, and before
                // its start() call.
                host.couponsShown = true;
                host.couponsView.start();
            }
        }, delayTime);
    }

    /**
     * Runs on the main thread. It stops the panel, detaches it and clears the host field, so a
     * later renderCouponsView can show it again. It does nothing if no panel exists.
     */
    void hideCouponsView() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        v.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SplashAdView v = hostRef.get();
                if (v == null) {
                    return;
                }
                if (v.couponsView != null) {
                    v.couponsView.stop();
                    ViewUtil.removeFromParent(v.couponsView);
                    v.couponsView.setVisibility(View.GONE);
                    v.couponsView = null;
                }
            }
        });
    }

    /**
     * Replaces the content container's children with the given view, first detaching the view from
     * any current parent. A null view or a missing container leaves everything unchanged.
     */
    void setSplashContentView(View view) {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        if (v.contentContainer != null && view != null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            v.contentContainer.removeAllViews();
            ViewUtil.removeFromParent(view);
            v.contentContainer.addView(view, layoutParams);
        }
    }

    /**
     * Applies accessibility delegates to three host views only when the per-placement delegate
     * config is on. A second config decides the shield flag passed to each delegate.
     */
    void applyAccessibilityDelegate() {
        SplashAdView v = hostRef.get();
        if (v == null) {
            return;
        }
        final AdInfo splashAdInfo = v.getSplashAdInfo();
        if (splashAdInfo == null) {
            return;
        }
        if (SdkConfig.isEnabledForPos(splashAdInfo.getPosId(),
                "splashSetAccessibilityDelegate",
                0,
                1)) {
            boolean isSetAccessibilityShield = SdkConfig.isEnabledForPos(splashAdInfo.getPosId(),
                    "splashShieldAccessibilityClick",
                    0,
                    1);
            AccessibilityUtil.applyDelegate(
                    v.topRightView,
                    isSetAccessibilityShield, v);
            AccessibilityUtil.applyDelegate(
                    v.bottomView,
                    isSetAccessibilityShield, v);
            AccessibilityUtil.applyDelegate(
                    v.accessibilityView,
                    isSetAccessibilityShield, v);
        }
    }

}
