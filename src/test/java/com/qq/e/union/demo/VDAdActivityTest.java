/*
 * Each test delivers ads to the model and then launches VDAdActivity for the aid passed in the
 * "aid" extra. It reads two logs: Unity's NativeADHelper messages and the activity's own
 * "VDAdActivity" tag, which records video lifecycle events. tearDown destroys the holder's
 * instance so cached ads do not carry over between tests.
 */
package com.qq.e.union.demo;

import static com.qq.e.union.demo.AdTestSupport.deliver;
import static com.qq.e.union.demo.AdTestSupport.idle;
import static com.qq.e.union.demo.AdTestSupport.idleFor;
import static com.qq.e.union.demo.AdTestSupport.unity;
import static com.qq.e.union.demo.AdTestSupport.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.qq.e.union.demo.AdTestSupport.TrackedAd;
import com.qq.e.tg.nativ.MediaView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Job 16: the full-screen video ad activity. */
@RunWith(RobolectricTestRunner.class)
public class VDAdActivityTest {

    @After
    public void tearDown() {
        NativeAdModelHolder.destroyInstance();
    }

    /**
     * The log is cleared before the activity is built, so only this activity's events are seen; a
     * null aid leaves the extra out entirely, which lets the fallback lookups be tested.
     */
    private static ActivityController<VDAdActivity> start(String aid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VDAdActivity.class);
        if (aid != null) {
            intent.putExtra("aid", aid);
        }
        ShadowLog.clear();
        return Robolectric.buildActivity(VDAdActivity.class, intent).setup();
    }

    /**
     * Keeps the onVideo events except onVideoReady and onVideoLoaded, so the expected list checks
     * the order of the rest exactly.
     */
    private static List<String> videoEvents() {
        return ShadowLog.getLogsForTag("VDAdActivity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("onVideo") && !m.startsWith("onVideoReady") && !m.startsWith("onVideoLoaded"))
                .collect(Collectors.toList());
    }

    @Test
    public void playsTheVideoAdAndReportsReadyAndCompleted() {
        deliver(video("v1"), video("v2"));
        ActivityController<VDAdActivity> controller = start("v2");
        // The content view's first child is a container, and for a video ad its first child is the
        // MediaView.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof MediaView);
        // onAdReady reaches Unity only after the looper runs.
        idle();
        assertEquals(List.of("NativeADHelper.onAdReady()"), unity());

        // The 1000 ms here and the 2000 ms after the click add up to the 3000 ms duration from
        // video(), so completion is reported; pause and resume in between produce onVideoPause and
        // onVideoResume.
        idleFor(1000);
        controller.pause();
        controller.resume();
        VDAdActivity.handleClick();
        idleFor(2000);
        assertEquals(List.of("NativeADHelper.onAdReady()", "NativeADHelper.onVideoCompleted()"), unity());
        // Tearing the activity down logs onVideoStop as the last event.
        controller.pause().stop().destroy();
        assertEquals(List.of("onVideoInit", "onVideoLoading", "onVideoStart", "onVideoPause", "onVideoResume",
                "onVideoClicked", "onVideoCompleted", "onVideoStop"), videoEvents());
    }

    @Test
    public void clicksGoToTheNewerActivityWhenAnOlderOneIsDestroyed() {
        deliver(video("v1"), video("v2"));
        ActivityController<VDAdActivity> older = start("v1");
        start("v2");
        // With two activities open, destroying the older one still lets the static handleClick
        // reach the newer one.
        older.pause().stop().destroy();
        VDAdActivity.handleClick();
        idle();
        assertTrue(videoEvents().contains("onVideoClicked"));
    }

    @Test
    public void withoutAnAidItShowsTheCurrentShowAdAndANonVideoAdIsReadyAtOnce() {
        // Without an extra the activity shows the current show ad; for an image ad it sends
        // onAdReady during setup, adds no MediaView and does not finish.
        TrackedAd image = new TrackedAd("i1", 1, "http://127.0.0.1/i.png", null, null, 0);
        deliver(video("v1"), image);
        NativeAdModelHolder.getInstance().setCurrentShowAid("i1");
        ActivityController<VDAdActivity> controller = start(null);
        assertEquals(List.of("NativeADHelper.onAdReady()"), unity());
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void withoutAnyAidItShowsTheAdThereIs() {
        // With no extra and no current show aid, the activity falls back to the only cached ad,
        // here a video.
        deliver(video("v1"));
        ActivityController<VDAdActivity> controller = start(null);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof MediaView);
    }

    @Test
    public void withNoAdItReportsAnErrorAndFinishes() {
        // An aid with no cached ad sends onAdError and finishes the activity.
        ActivityController<VDAdActivity> controller = start("unknown");
        assertEquals(List.of("NativeADHelper.onAdError(adData is null)"), unity());
        assertTrue(controller.get().isFinishing());
    }
}
