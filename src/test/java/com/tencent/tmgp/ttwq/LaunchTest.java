/*
 * Robolectric tests that follow a launcher tap through the app: the manifest's launcher intent
 * opens LaunchCheckActivity, which starts MainActivity with the same extras and finishes, or
 * starts nothing when a MainActivity is already running. MainActivity is then built from the very
 * intent that was started, so it sees what the tap carried. Results are read from ShadowLog under
 * the tags "Unity" and "GCloudAppLifecycle", and from the shadows' queues of started intents. The
 * static helpers here are reused by MainActivityJobsTest, and the static MainActivity.Instance is
 * reset after each test.
 */
package com.tencent.tmgp.ttwq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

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

/**
 * Jobs 1 and 2: a launcher tap starts MainActivity over the Unity player, or hands the intent to
 * the running one. Run alone it prints what a user's tap brings up.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        // Instance is a static field that the second-launch test reads, so it is cleared to keep
        // one test's activity from being seen by the next.
        MainActivity.Instance = null;
    }

    static List<String> logs(String tag) {
        // ShadowLog keeps every Log call made in the test; this returns only the message text for
        // one tag, in call order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The messages that the game's scripts received, without the player's own calls. */
    static List<String> sent() {
        // The player logs its own calls with a "player " prefix, as in "player resume", so those
        // lines are dropped and only lines such as "Go.cb(/sdcard/a.png)" remain.
        return logs("Unity").stream().filter(m -> !m.startsWith("player ")).collect(Collectors.toList());
    }

    /** Sends the manifest's launcher intent, as a tap on the app's icon does. */
    static ActivityController<LaunchCheckActivity> tapLauncher(String extra) {
        Application app = RuntimeEnvironment.getApplication();
        // PackageManager resolves the MAIN/LAUNCHER activity from the manifest and returns null if
        // there is none, which is why the next line asserts it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("the manifest names a launcher activity", launch);
        assertEquals(LaunchCheckActivity.class.getName(), launch.getComponent().getClassName());
        // The "from" extra lets the tests check that extras reach MainActivity or the running
        // instance.
        launch.putExtra("from", extra);
        // setup() runs create, start, postCreate, resume and visible, so the checker has finished
        // deciding what to start before this returns.
        return Robolectric.buildActivity(LaunchCheckActivity.class, launch).setup();
    }

    /** Launches the app and brings the started MainActivity up to resumed. */
    static ActivityController<MainActivity> launchMain() {
        ActivityController<LaunchCheckActivity> checker = tapLauncher("icon");
        // getNextStartedActivity pops the oldest started intent off the shadow's queue and returns
        // null when nothing was started.
        Intent started = shadowOf(checker.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup();
    }

    @Test
    public void launcherTapStartsMainActivityWithTheExtrasAndFinishes() {
        ActivityController<LaunchCheckActivity> checker = tapLauncher("icon");
        Intent started = shadowOf(checker.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("icon", started.getStringExtra("from"));
        assertTrue(checker.get().isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started).setup();
        // The first child of android.R.id.content is the view that was passed to setContentView.
        View content = ((android.view.ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(main.get().isResumed());
        System.out.println("Launcher tap -> resumed activity: " + main.get().getClass().getName()
                + ", content view: " + content.getClass().getName());
        System.out.println("Unity received: " + logs("Unity"));
        assertTrue(content instanceof UnityPlayer);
    }

    @Test
    public void secondLaunchHandsTheIntentToTheRunningMainActivity() {
        ActivityController<MainActivity> main = launchMain();
        // Clearing the log makes index 0 below the event caused by the second tap instead of a
        // line from the first launch.
        ShadowLog.clear();
        ActivityController<LaunchCheckActivity> again = tapLauncher("second");
        // No started intent shows the tap went to the running activity rather than creating
        // another one.
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        assertTrue(again.get().isFinishing());
        assertTrue(logs("GCloudAppLifecycle").get(0).startsWith("onNewIntent"));
        assertTrue(logs("GCloudAppLifecycle").get(0).contains(".LaunchCheckActivity (has extras)"));
        assertEquals(main.get(), MainActivity.Instance);
    }

    @Test
    public void mainActivityComesUpOverTheUnityPlayer() {
        ActivityController<MainActivity> main = launchMain();
        Activity activity = main.get();
        assertEquals(List.of(
                "addObserverByName com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle",
                "addObserverByName com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle",
                "onCreate MainActivity", "onStart", "onResume"), logs("GCloudAppLifecycle"));
        assertEquals(List.of("player resume", "player windowFocusChanged true"), logs("Unity"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        int immersive = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility());

        main.pause();
        assertTrue(logs("Unity").contains("player pause"));
        // Index 5 follows the five entries checked above, because the log was not cleared in
        // between.
        assertEquals("onPause", logs("GCloudAppLifecycle").get(5));
    }
}
