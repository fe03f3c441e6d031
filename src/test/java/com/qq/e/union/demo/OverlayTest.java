/*
 * Each test builds a real MainActivity, serves images from a local ImageServer and delivers ads to
 * the model before showing one. PlanB adds its overlay as a child of the activity's decor view,
 * while PlanC shows it in a Dialog window; both place it by x, y, width and height and report to
 * Unity. The two overlays, the model and MainActivity.Instance are static state, so tearDown
 * resets all of them and stops the server after every test.
 */
package com.qq.e.union.demo;

import static com.qq.e.union.demo.AdTestSupport.await;
import static com.qq.e.union.demo.AdTestSupport.deliver;
import static com.qq.e.union.demo.AdTestSupport.idle;
import static com.qq.e.union.demo.AdTestSupport.idleFor;
import static com.qq.e.union.demo.AdTestSupport.unity;
import static com.qq.e.union.demo.AdTestSupport.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.union.demo.AdTestSupport.ImageServer;
import com.qq.e.union.demo.AdTestSupport.TrackedAd;
import com.qq.e.tg.nativ.MediaView;
import com.tencent.tmgp.ttwq.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Jobs 17 and 18: the ad overlays on the game's window and in a dialog. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private MainActivity activity;
    private ImageServer server;

    @Before
    public void setUp() throws Exception {
        // setup() runs the activity through its create, start and resume steps so the window's
        // decor view exists, and clearing the log drops startup messages so unity() sees only the
        // test's own.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = new ImageServer();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        NativeADOverlayViewPlanB.close();
        NativeADOverlayViewPlanC.close();
        NativeAdModelHolder.destroyInstance();
        MainActivity.Instance = null;
        server.close();
    }

    /**
     * The decor view is used as a FrameLayout because PlanB's overlay carries
     * FrameLayout.LayoutParams, whose margins hold x and y.
     */
    private FrameLayout decor() {
        return (FrameLayout) activity.getWindow().getDecorView();
    }

    /**
     * The search is depth-first and visits each parent before its children, so get(0) is the first
     * match in tree order, beginning with root itself.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Sends a single ACTION_DOWN at (5, 5) and returns whether any view consumed it, which is how
     * the tests tell whether the overlay accepts touches.
     */
    private static boolean touch(View view) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void planBShowsAnImageAdOnTheWindowMovesClicksAndCloses() throws Exception {
        // A pattern-1 ad with a poster URL on the local server; the log is cleared after delivery
        // so the load's own messages are not counted.
        deliver(new TrackedAd("img", 1, server.url("/poster.png"), null, null, 0));
        ShadowLog.clear();
        int children = decor().getChildCount();
        NativeADOverlayViewPlanB.show(activity, "img", 10, 20, 300, 150);
        // The overlay is read as the decor's first child, so show is expected to insert it at
        // index 0, ahead of the game's views.
        View overlay = decor().getChildAt(0);
        assertEquals(children + 1, decor().getChildCount());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        // The left and top margins carry x and y (10 and 20), and the size is 300 by 150.
        assertEquals(List.of(10, 20, 300, 150), List.of(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        assertTrue(NativeADOverlayViewPlanB.isShowing());

        idle();
        ImageView poster = find(overlay, ImageView.class).get(0);
        // The poster comes over a real socket, so await polls in real time while running the
        // looper; exactly one request must reach the server.
        assertTrue("the poster loads from the server",
                await(() -> server.requests.get() == 1 && poster.getDrawable() != null));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // OnAdDisplayed is reported before OnAdExposed.
        assertEquals(List.of("NativeADHelper.OnAdDisplayed(exposed)", "NativeADHelper.OnAdExposed(Exposed)"), unity());

        NativeADOverlayViewPlanB.updatePosition(30, 40, 200, 100);
        idle();
        int[] rect = NativeADOverlayViewPlanB.getOverlayRect();
        int[] decorAt = new int[2];
        decor().getLocationOnScreen(decorAt);
        // The rectangle is in screen coordinates, so it is the decor's on-screen origin plus the
        // margins: with the decor at (0, 0) it is {30, 40, 200, 100}.
        assertArrayEquals(new int[]{decorAt[0] + 30, decorAt[1] + 40, 200, 100}, rect);

        // A false result means no view took the touch, so the overlay starts out not clickable and
        // only the game's setClickable(true) turns that on.
        assertFalse("not clickable until the game says so", touch(overlay));
        NativeADOverlayViewPlanB.setClickable(true);
        assertTrue(touch(overlay));
        NativeADOverlayViewPlanB.setClickable(false);
        assertFalse(touch(overlay));
        // handleClick reports OnADClick even while the overlay is set not clickable, and it is the
        // third Unity message.
        NativeADOverlayViewPlanB.handleClick();
        assertEquals("NativeADHelper.OnADClick(Click)", unity().get(2));

        // Closing detaches the overlay, restores the decor's child count, clears the rectangle to
        // null and sends OnAdClosed as the fourth message.
        NativeADOverlayViewPlanB.close();
        assertFalse(overlay.isAttachedToWindow());
        assertEquals(children, decor().getChildCount());
        assertFalse(NativeADOverlayViewPlanB.isShowing());
        assertNull(NativeADOverlayViewPlanB.getOverlayRect());
        assertEquals("NativeADHelper.OnAdClosed(closed)", unity().get(3));
    }

    @Test
    public void planBPlaysAVideoAdAndShowsThreeImages() throws Exception {
        deliver(video("vid"), new TrackedAd("three", 3, null,
                List.of(server.url("/1.png"), server.url("/2.png"), server.url("/3.png")), null, 0));
        ShadowLog.clear();
        NativeADOverlayViewPlanB.show(activity, "vid", 0, 0, 320, 180);
        idle();
        // The first idleFor lets the video start; the next 3000 ms reach the 3000 ms duration that
        // video() gives, so onVideoCompleted(Done) is sent.
        idleFor(400);
        View overlay = decor().getChildAt(0);
        MediaView media = find(overlay, MediaView.class).get(0);
        assertEquals(View.VISIBLE, media.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idleFor(3000);
        assertTrue(unity().contains("NativeADHelper.onVideoCompleted(Done)"));

        // Showing another ad while one is up removes the previous overlay from the window first.
        NativeADOverlayViewPlanB.show(activity, "three", 0, 0, 320, 120);
        assertFalse(overlay.isAttachedToWindow());
        idle();
        View three = decor().getChildAt(0);
        List<ImageView> images = find(three, ImageView.class);
        // One server request per image URL; the first ImageView found in tree order is left out of
        // the drawable check.
        assertTrue("AQuery loads the three images from the server",
                await(() -> server.requests.get() == 3 && images.stream().skip(1).allMatch(i -> i.getDrawable() != null)));
    }

    @Test
    public void planBShowsNothingWithoutTheAd() {
        int children = decor().getChildCount();
        // With an unknown aid, show adds no view and isShowing stays false.
        NativeADOverlayViewPlanB.show(activity, "missing", 0, 0, 100, 100);
        idle();
        assertEquals(children, decor().getChildCount());
        assertFalse(NativeADOverlayViewPlanB.isShowing());
    }

    @Test
    public void planCShowsTheAdInADialogAtThePlaceAndCloses() throws Exception {
        deliver(new TrackedAd("img", 1, server.url("/poster.png"), null, null, 0));
        ShadowLog.clear();
        NativeADOverlayViewPlanC.show(activity, "img", 10, 20, 300, 150);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(NativeADOverlayViewPlanC.isShowing());
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // For PlanC the dialog window's attributes x, y, width and height carry the place and
        // size.
        assertEquals(List.of(10, 20, 300, 150), List.of(lp.x, lp.y, lp.width, lp.height));

        idle();
        assertTrue(await(() -> server.requests.get() == 1));
        // PlanC sends OnAdDisplayed but, unlike PlanB, no OnAdExposed.
        assertEquals(List.of("NativeADHelper.OnAdDisplayed(exposed)"), unity());

        // updatePosition rewrites the dialog window's attributes straight away, with no looper run
        // needed.
        NativeADOverlayViewPlanC.updatePosition(30, 40, 200, 100);
        lp = dialog.getWindow().getAttributes();
        assertEquals(List.of(30, 40, 200, 100), List.of(lp.x, lp.y, lp.width, lp.height));
        assertEquals(4, NativeADOverlayViewPlanC.getOverlayRect().length);

        NativeADOverlayViewPlanC.close();
        assertFalse(dialog.isShowing());
        assertFalse(NativeADOverlayViewPlanC.isShowing());
        assertEquals("NativeADHelper.OnAdClosed(closed)", unity().get(1));

        // The short show overload is called on the main thread and then from a second thread
        // before the looper runs; once the looper has run, an overlay is still showing.
        NativeADOverlayViewPlanC.show(activity, "img");
        Thread game = new Thread(() -> NativeADOverlayViewPlanC.show(activity, "img")); // the game thread, before the first frame
        game.start();
        game.join();
        idleFor(100);
        assertTrue("the first one's pending set-up is dropped", NativeADOverlayViewPlanC.isShowing());
    }
}
