/*
 * Robolectric tests for the methods that the game's scripts call on a running MainActivity. Each
 * test launches the app through LaunchTest.launchMain, clears ShadowLog so it reads only its own
 * messages, and resets MainActivity.Instance afterwards. Results are read through Robolectric
 * shadows: started intents and results, requested permissions, content-resolver inserts,
 * media-scanner paths, process kills, and messages logged under tags. Helpers build throwaway
 * zips, a zip with a v2 signing block, and PNG images in a TemporaryFolder. The liveness tests
 * wait in real time with Thread.sleep, while the screenshot test drives the main looper by hand.
 */
package com.tencent.tmgp.ttwq;

import static com.tencent.tmgp.ttwq.LaunchTest.launchMain;
import static com.tencent.tmgp.ttwq.LaunchTest.logs;
import static com.tencent.tmgp.ttwq.LaunchTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import com.qq.e.adnet.ProductConfig;
import com.tencent.yybutil.apkchannel.ApkChannelUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Jobs 3 to 14: what the game's scripts call on the running MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class MainActivityJobsTest {
    /**
     * TemporaryFolder makes a new directory before each test and deletes it afterwards, so files
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = launchMain();
        activity = controller.get();
        // The launch logs "player resume" and lifecycle lines, and clearing them keeps those out
        // of every count and list checked below.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        MainActivity.Instance = null;
    }

    private IntentForResult nextForResult() {
        // Pops the next startActivityForResult call, which gives both the intent and its request
        // code.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void resumeAgain() {
        // One pause and resume cycle, used to make the activity's onResume run again.
        controller.pause().resume();
    }

    private void assertRestarted(Intent restart) {
        assertEquals(LaunchCheckActivity.class.getName(), restart.getComponent().getClassName());
        // assertEquals on getFlags demands exactly these two flags, so any extra flag on the
        // restart intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
        // ShadowProcess records the killProcess call for this pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void livenessProbeRestartsWhenUnityDoesNotAnswerWithinFiveSeconds() throws Exception {
        resumeAgain();
        // Until _ResponUnityLife has been called once, a resume sends no LogCountDown message.
        assertFalse("no probe before Unity's first answer", logs("Unity").contains("APPMainRoot.LogCountDown()"));

        activity._ResponUnityLife();
        resumeAgain();
        // The log was not cleared, so counts add up: one probe here and two after the next resume.
        assertEquals(1, logs("Unity").stream().filter("APPMainRoot.LogCountDown()"::equals).count());
        activity._ResponUnityLife(); // answered in time: that probe's restart is cancelled

        resumeAgain();
        assertEquals(2, logs("Unity").stream().filter("APPMainRoot.LogCountDown()"::equals).count());
        // Wait 4 s and check that nothing has started yet, then poll every 50 ms for up to 5 more
        // seconds, so the restart has to arrive between 4 s and 9 s after the probe.
        Thread.sleep(4000);
        assertNull("not before 5 s", shadowOf(activity).getNextStartedActivity());
        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        Intent restart = null;
        while (restart == null && System.nanoTime() < deadline) {
            Thread.sleep(50);
            restart = shadowOf(activity).getNextStartedActivity();
        }
        assertRestarted(restart);
        // Only one restart intent may be queued, because the first probe was answered.
        assertNull("the answered probe restarts nothing", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pausingBeforeTheAnswerStopsTheProbeAndResumingStartsItAgain() throws Exception {
        activity._ResponUnityLife();
        resumeAgain();
        // Pausing right after the probe was sent, and before any answer.
        controller.pause();
        // 5.5 s is longer than the 5 s window, so an unstopped probe would have queued a restart
        // by now.
        Thread.sleep(5500);
        assertNull("no restart while paused", shadowOf(activity).getNextStartedActivity());
        controller.resume();
        // Two LogCountDown messages: the one sent by resumeAgain and a new one sent by this
        // resume.
        assertEquals(2, logs("Unity").stream().filter("APPMainRoot.LogCountDown()"::equals).count());
    }

    @Test
    public void closeTestRestartsTheApp() {
        activity.closeTest();
        assertRestarted(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void permissionsAreCheckedAndOnlyMissingOnesRequested() {
        // -1 and 0 are PackageManager.PERMISSION_DENIED and PERMISSION_GRANTED, which is how the
        // Check methods report.
        assertEquals(-1, activity.CheckCameraPremission());
        assertEquals(-1, activity.CheckRecordAudioPremission());
        assertEquals(-1, activity.CheckExternalStoragePremission());
        assertFalse(activity.GetRecord(Manifest.permission.RECORD_AUDIO));

        activity.GetCameraPremission();
        // Request codes: camera 1125, audio 1124, storage 1126. The install-packages request also
        // uses 1124, so the code alone cannot tell it apart from audio.
        assertRequested(1125, Manifest.permission.CAMERA);
        activity.GetRecordAudioPremission();
        assertRequested(1124, Manifest.permission.RECORD_AUDIO);
        activity.GetExternalStoragePremission();
        assertRequested(1126, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.GetInsatllPackagePremission();
        assertRequested(1124, Manifest.permission.INSTALL_PACKAGES);
        activity.GetRGamePremissionGrant(Manifest.permission.READ_PHONE_STATE, 77);
        assertRequested(77, Manifest.permission.READ_PHONE_STATE);
        activity.GetRecordPower(Manifest.permission.RECORD_AUDIO);
        assertRequested(11001, Manifest.permission.RECORD_AUDIO);

        // Granting on the shadow application makes checkSelfPermission report these permissions as
        // granted from here on.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INSTALL_PACKAGES);
        assertEquals(0, activity.CheckCameraPremission());
        assertEquals(0, activity.CheckRecordAudioPremission());
        assertEquals(0, activity.CheckExternalStoragePremission());
        assertTrue(activity.GetRecord(Manifest.permission.RECORD_AUDIO));
        // The shadow keeps only the last request made. If any call below made a new request, a
        // different object would replace this one, and assertSame would fail.
        Object before = shadowOf(activity).getLastRequestedPermission();
        activity.GetCameraPremission();
        activity.GetRecordAudioPremission();
        activity.GetExternalStoragePremission();
        activity.GetInsatllPackagePremission();
        activity.GetRGamePremissionGrant(Manifest.permission.READ_PHONE_STATE, 77);
        activity.GetRecordPower(Manifest.permission.RECORD_AUDIO);
        assertSame("granted ones are not requested again", before, shadowOf(activity).getLastRequestedPermission());
    }

    private void assertRequested(int requestCode, String permission) {
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recordShowDialogSettingOpensThisAppsSettingsPage() {
        activity.RecordShowDialogSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // A "package:" Uri with this app's package name opens the details page of this app.
        assertEquals(Uri.parse("package:com.tencent.tmgp.ttwq"), settings.getData());
    }

    @Test
    public void openBrowserStartsAViewIntentForTheUrl() {
        // "sucess" is compared exactly as OpenBrowser returns it.
        assertEquals("sucess", activity.OpenBrowser("http://127.0.0.1/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/x"), view.getData());
    }
    /**
     * Each entry stores its own name as UTF-8 bytes. The zip has no signing block, so the channel
     * tests treat it as a v1 APK.
     */
    private File zipWith(String... names) throws IOException {
        File apk = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return apk;
    }

    /** Puts an APK Signing Block with one v2 signature pair right before the central directory. */
    private File signV2(File apk) throws IOException {
        byte[] zip = Files.readAllBytes(apk.toPath());
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // ZipOutputStream writes no archive comment here, so the end-of-central-directory record
        // is the last 22 bytes, and its field at offset 16 holds the start of the central
        // directory.
        int eocd = zip.length - 22;
        int cdOffset = in.getInt(eocd + 16);
        byte[] value = "signature".getBytes(StandardCharsets.UTF_8);
        // The size field counts everything after the leading size: pair length (8) + pair ID (4) +
        // value (9 for "signature") + trailing size (8) + magic (16) = 45. The buffer adds 8 for
        // the leading size, giving 53 bytes.
        long blockSize = 8 + 4 + value.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: size, pair length (4 + 9 = 13), the v2 signature pair ID, the value, the size
        // again, then the 16-byte magic that readers look for just before the central directory.
        block.putLong(blockSize).putLong(4 + value.length).putInt(0x7109871a).put(value)
                .putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes between the last entry and the central directory, and everything after it
        // moves down by the block's 53 bytes.
        out.put(zip, 0, cdOffset).put(block.array()).put(zip, cdOffset, zip.length - cdOffset);
        // The record now sits 53 bytes later and has to point at the moved directory. For example,
        // a cdOffset of 200 becomes 253 here, and a zip reader would otherwise look in the wrong
        // place.
        out.putInt(eocd + block.capacity() + 16, cdOffset + block.capacity());
        Files.write(apk.toPath(), out.array());
        return apk;
    }

    private static List<String> entries(File apk) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            // Entry names come back in central-directory order, which is how the tests check that
            // the entries survive unchanged.
            return zip.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }

    @Test
    public void updateChannelInfoWritesTheChannelAsTheCommentOfAV1Apk() throws Exception {
        File apk = zipWith("AndroidManifest.xml", "classes.dex");
        activity.UpdateChannelInfo("channel-7", apk.getPath());
        try (ZipFile zip = new ZipFile(apk)) {
            // For a zip with no signing block, the channel is written as the archive comment.
            assertEquals("channel-7", zip.getComment());
        }
        assertEquals(List.of("AndroidManifest.xml", "classes.dex"), entries(apk));
    }

    @Test
    public void updateChannelInfoWritesTheChannelIntoTheSigningBlockOfAV2Apk() throws Exception {
        File apk = signV2(zipWith("AndroidManifest.xml", "classes.dex"));
        activity.UpdateChannelInfo("first", apk.getPath());
        // Writing twice checks that a second channel replaces the first instead of being added
        // next to it.
        activity.UpdateChannelInfo("second", apk.getPath());

        assertEquals(List.of("AndroidManifest.xml", "classes.dex"), entries(apk));
        assertTrue(ApkChannelUtil.isSignatureV2Apk(apk.getPath()));
        // ISO_8859_1 maps each byte to one char, so indexOf gives byte offsets into the file.
        String bytes = new String(Files.readAllBytes(apk.toPath()), StandardCharsets.ISO_8859_1);
        int block = bytes.indexOf("signature");
        int magic = bytes.indexOf("APK Sig Block 42");
        assertTrue("the signature pair stays", block > 0);
        // The new channel has to lie between the signature pair and the magic, which means inside
        // the signing block.
        assertTrue("the channel lies in the block", bytes.indexOf("second") > block && bytes.indexOf("second") < magic);
        assertFalse("the earlier channel is replaced", bytes.contains("first"));
        try (ZipFile zip = new ZipFile(apk)) {
            // ZipFile.getComment returns null when the archive has no comment, so the v2 path
            // leaves the comment unset.
            assertNull(zip.getComment());
        }
    }

    @Test(expected = IOException.class)
    public void updateChannelInfoRefusesAFileThatIsNoZip() throws Exception {
        File notApk = tmp.newFile();
        // One hundred zero bytes contain no end-of-central-directory signature, so the file cannot
        // be read as a zip.
        Files.write(notApk.toPath(), new byte[100]);
        activity.UpdateChannelInfo("c", notApk.getPath());
    }
    private File image(int width, int height) throws IOException {
        File file = tmp.newFile();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Every pixel's color depends on its position, with channels wrapped to 0 to 255,
                // so the PNG carries real content for the size checks below.
                bitmap.setPixel(x, y, Color.rgb(x * 7 % 256, y * 13 % 256, (x * y) % 256));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void openGalleryPicksCropsAndHandsUnityTheCompressedImage() throws Exception {
        File save = image(400, 400);
        long before = save.length();
        // Target object "Go", method "cb", output file, 256 for the crop output size, 20 for the
        // size limit checked below as 20 × 1024 bytes, and 1 for a fixed 1:1 crop (0 gives a free
        // crop, as the next test shows).
        activity._OpenGallery("Go", "cb", save.getPath(), 256, 20, 1);
        IntentForResult pick = nextForResult();
        // Request codes: 3 for the gallery pick, 4 for the crop, and 5 for the path-only pick.
        assertEquals(3, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());

        Uri picked = Uri.parse("content://media/external/images/media/5");
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = nextForResult();
        assertEquals(4, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(1, crop.intent.getIntExtra("aspectY", 0));
        assertEquals(256, crop.intent.getIntExtra("outputX", 0));
        assertEquals(256, crop.intent.getIntExtra("outputY", 0));
        // The crop is asked to write its result straight into the output file.
        assertEquals(Uri.fromFile(save), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        activity._ResponUnityLife();
        resumeAgain();
        // Even after an answer and a resume, no probe is sent while the crop result is still
        // pending.
        assertFalse("no probe while the crop screen is open", logs("Unity").contains("APPMainRoot.LogCountDown()"));

        // The crop result carries no data, so the activity has to work from the output file
        // itself.
        activity.onActivityResult(4, Activity.RESULT_OK, null);
        assertEquals(List.of("Go.cb(" + save.getPath() + ")"), sent());
        assertTrue(save.length() <= 20 * 1024);
        assertTrue(save.length() != before);
        // No crop app wrote the file, so it keeps its 400 px width: it was compressed to fit 20 KB
        // but not scaled.
        assertEquals(400, BitmapFactory.decodeFile(save.getPath()).getWidth());
    }

    @Test
    public void openGalleryFreeCropAndAMissingResultGiveAnEmptyPath() {
        // This file is never created, so the crop result finds nothing at the path.
        String missing = new File(tmp.getRoot(), "none.jpg").getPath();
        activity._OpenGallery("Go", "cb", missing, 256, 100, 0);
        nextForResult();
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = nextForResult().intent;
        // With a free crop, none of the aspect or output-size extras are set.
        for (String extra : new String[]{"aspectX", "aspectY", "outputX", "outputY"}) {
            assertFalse(extra, crop.hasExtra(extra));
        }
        activity.onActivityResult(4, Activity.RESULT_OK, null);
        // With no file to hand over, Unity gets the callback with an empty argument.
        assertEquals(List.of("Go.cb()"), sent());
    }

    @Test
    public void openGalleryGetPathGivesUnityThePathOrTheCancel() {
        activity._OpenGalleryGetPath("Go", "cb", "cancel", "image/png");
        IntentForResult pick = nextForResult();
        assertEquals(5, pick.requestCode);
        assertEquals("image/png", pick.intent.getType());

        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        activity.onActivityResult(5, Activity.RESULT_CANCELED, null);
        // A file Uri gives its path to the callback, and a cancel calls the cancel method with no
        // argument.
        assertEquals(List.of("Go.cb(/sdcard/a.png)", "Go.cancel()"), sent());

        ShadowLog.clear();
        // Registers Picks under the authority "picks", so the content Uris below are answered by
        // its query.
        Robolectric.setupContentProvider(Picks.class, "picks");
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picks/empty")));
        activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picks/other")));
        assertEquals("no row or no data column: the Uri's path",
                List.of("Go.cb(/empty)", "Go.cb(/other)"), sent());
        // The activity has to close every cursor that the provider returned.
        assertTrue(Picks.cursors.stream().allMatch(Cursor::isClosed));
    }

    /** A provider that answers a pick with no row, or with a row that lacks the data column. */
    public static class Picks extends ContentProvider {
        /**
         * Static and never cleared, it collects every cursor returned so the test can check that
         * each was closed.
         */
        static final List<Cursor> cursors = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean empty = uri.getPath().equals("/empty");
            // For "/empty" the cursor has the requested columns but no row, and for any other path
            // it has one row with only an "_id" column.
            MatrixCursor cursor = new MatrixCursor(empty ? projection : new String[]{"_id"});
            if (!empty) cursor.addRow(new Object[]{1});
            cursors.add(cursor);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void saveImageToGalleryScalesInsertsAndScans() throws Exception {
        File file = image(300, 200);
        // The four-argument form rescales the 300 × 200 image to 64 × 64, not keeping its aspect
        // ratio.
        activity._SaveImageToGallery(file.getPath(), "shot", 64, 80);
        Bitmap scaled = BitmapFactory.decodeFile(file.getPath());
        assertEquals(64, scaled.getWidth());
        assertEquals(64, scaled.getHeight());
        assertInsertedAndScanned("shot", 1);

        File other = image(30, 20);
        activity._SaveImageToGallery(other.getPath(), "raw", 64, 64, 80);
        assertEquals("the five-argument form does not scale", 30, BitmapFactory.decodeFile(other.getPath()).getWidth());
        assertInsertedAndScanned("raw", 2);
    }

    private void assertInsertedAndScanned(String name, int inserts) {
        List<ShadowContentResolver.InsertStatement> statements =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(inserts, statements.size());
        // Insert statements are kept in order, so the latest one is at index inserts - 1.
        ShadowContentResolver.InsertStatement insert = statements.get(inserts - 1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(name, insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(inserts, ShadowMediaScannerConnection.getSavedPaths().size());
        // The scanned file's path contains "/" + name + "-", which ties each scan to its display
        // name.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.contains("/" + name + "-")));
    }
    @Test
    public void rewardAdIsSetUpWithTheStoredIdsVolumeAndLoadParams() {
        assertTrue(activity.InitRewardAD("ad-app", 1, "game-app", "open-1", "uid-1"));
        activity.GetRewardAD("pos-1", true, null);
        List<String> reward = logs("TangramRewardAD");
        // Each GetRewardAD call logs three lines: create, setVideoVolumeOn and setLoadAdParams.
        // The second call's params are therefore at index 5 and the third call's at index 8.
        assertEquals("create appId=ad-app posId=pos-1", reward.get(0));
        assertEquals("setVideoVolumeOn true", reward.get(1));
        // Only the start and end of the params string are pinned, so fields in the middle may
        // change without failing the test.
        assertTrue(reward.get(2), reward.get(2).startsWith(
                "setLoadAdParams LoadAdParams{loginType=WeiXin, loginAppId=game-app, loginOpenid=open-1, flowSourceId=10086"));
        assertTrue(reward.get(2).endsWith("uid=uid-1, s2sExtInfo={user_id=uid-1}}"));

        activity.InitRewardAD("ad-app", 2, "game-app", "open-2", "uid-2");
        activity.GetRewardAD("pos-2", false, null);
        assertTrue(logs("TangramRewardAD").get(5).contains("loginType=QQ, loginAppId=game-app, loginOpenid=open-2"));

        // Account type 1 gives WeiXin and 2 gives QQ. Type 9 is logged as an error under
        // "InitRewardAD" and leaves the earlier QQ setting in place.
        activity.InitRewardAD("ad-app", 9, "game-app", "open-3", "uid-3");
        assertTrue(logs("InitRewardAD").contains("InitTangramRewardAD accountType error :  9"));
        activity.GetRewardAD("pos-3", false, null);
        assertTrue("another type keeps the earlier one", logs("TangramRewardAD").get(8).contains("loginType=QQ"));
    }

    @Test
    public void setGdtTestEnvSetsTheFourSwitches() {
        activity.SetGDTTestEnv(true, false, true, false);
        // The four arguments map in order onto the static flags of ProductConfig, and the second
        // call checks that each flag can be switched back.
        assertTrue(ProductConfig.testAdCgiOn);
        assertFalse(ProductConfig.testControlServerOn);
        assertTrue(ProductConfig.testHippyJsBundleServerOn);
        assertFalse(ProductConfig.testHippyTemplateServerOn);
        activity.SetGDTTestEnv(false, true, false, true);
        assertFalse(ProductConfig.testAdCgiOn);
        assertTrue(ProductConfig.testControlServerOn);
        assertFalse(ProductConfig.testHippyJsBundleServerOn);
        assertTrue(ProductConfig.testHippyTemplateServerOn);
    }

    private int frameworkDimen(String name) {
        // Looks the dimen up by name in the "android" package, so the expected value comes from
        // the framework's own resources.
        return activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier(name, "dimen", "android"));
    }

    @Test
    public void screenMetricsComeFromTheFramework() {
        int statusBar = frameworkDimen("status_bar_height");
        int navigationBar = frameworkDimen("navigation_bar_height");
        assertTrue(statusBar > 0 && navigationBar > 0);
        assertEquals(statusBar, activity.getStatusBarHeight());
        android.view.WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // getRootWindowInsets can return null, which is counted as a zero inset here.
        int stableBottom = insets != null ? insets.getStableInsetBottom() : 0;
        // When the stable bottom inset is 0, the framework's navigation_bar_height dimen is
        // expected instead.
        assertEquals(stableBottom > 0 ? stableBottom : navigationBar, activity.getNavigationBarHeight());
        int[] safe = activity.getSafeInsets();
        assertEquals(4, safe.length);
        int systemBottom = insets != null ? insets.getSystemWindowInsetBottom() : 0;
        // safe[3] is the bottom value, with the same fallback to the navigation bar dimen when the
        // system inset is 0.
        assertEquals(systemBottom > 0 ? systemBottom : navigationBar, safe[3]);
    }

    /** Runs the main looper until the observer thread's message has arrived, or 2 s have passed. */
    private List<String> screenshotsAfterChange() throws InterruptedException {
        // notifyChange on the images Uri reaches every ContentObserver registered for it, which is
        // how the screenshot observer is triggered.
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        long deadline = System.nanoTime() + Duration.ofSeconds(2).toNanos();
        // The observer's message is posted to the main looper, which Robolectric does not run on
        // its own. Each turn idles the looper, and the loop stops at the first message or after 2
        // s.
        while (System.nanoTime() < deadline && sent().isEmpty()) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> messages = sent();
        // Clearing after each read means the next call returns only messages from its own change.
        ShadowLog.clear();
        return messages;
    }

    @Test
    public void screenshotObserverTellsUnityOfNewGalleryImages() throws Exception {
        MainActivity.StartScreenShotObserver("Go");
        assertEquals(List.of("Go.OnScreenShotDetected()"), screenshotsAfterChange());

        MainActivity.OnAppSaveImage();
        // The app's own save hides the next change from the observer.
        assertEquals("the app's own save is no screenshot", List.of(), screenshotsAfterChange());
        // Moving the main looper's clock on by 6 s ends that hiding, so the next change is
        // reported again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(List.of("Go.OnScreenShotDetected()"), screenshotsAfterChange());

        MainActivity.StopScreenShotObserver();
        assertEquals(List.of(), screenshotsAfterChange());
        MainActivity.StartScreenShotObserver("Go");
        // Destroying the activity stops the observer, so the change below sends nothing.
        controller.pause().stop().destroy();
        assertEquals("onDestroy stops it", List.of(), screenshotsAfterChange());
    }

    @Test
    public void signalHelpersReadWhatTheServicesReport() {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-61);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals(-61, WifiSignalStrengthHelper.getWifiSignalStrength(context));

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Before any reading has been set, the GSM value is 99, the unknown value for GSM signal
        // strength.
        assertEquals("no reading yet: unknown", 99, MobileSignalStrengthHelper.getGSMSignalStrength(context));
        assertEquals(CellInfo.UNAVAILABLE, MobileSignalStrengthHelper.getCDMASignalStrength(context));
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build(),
                new CellSignalStrengthCdma(-75, -10, -80, -10, 5))).build());
        // GSM strength is reported in ASU, (rssi + 113) / 2, so -89 dBm gives 24 / 2 = 12.
        assertEquals((-89 + 113) / 2, MobileSignalStrengthHelper.getGSMSignalStrength(context));
        assertEquals(-75, MobileSignalStrengthHelper.getCDMASignalStrength(context));
    }
}
