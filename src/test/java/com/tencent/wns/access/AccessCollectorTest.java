/*
 * Tests AccessCollector against a local HTTP server that records each request as its method
 * followed by its query or body, so a test can read back exactly what was uploaded. Before each
 * test, setUp starts a fresh server on a free port, points a new collector at its /w.cgi path and
 * sets frequency 1; tearDown stops that server. The tests drive the collector through collect,
 * flush, count limits, the main-looper timer and connectivity broadcasts. They then match the
 * uploaded text: a single report goes out as a GET query, and several go out as one POST body with
 * numbered fields and a count.
 */
package com.tencent.wns.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.qgame.apn.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Job 19: AccessCollector batches reports and uploads them to the access server. */
@RunWith(RobolectricTestRunner.class)
public class AccessCollectorTest {

    /** An access server on 127.0.0.1: it records each request and answers with the set status. */
    static final class AccessServer {
        final HttpServer server;
        /**
         * The handler fills this queue on the server's thread and the test thread drains it, hence
         * a blocking queue; each entry is the method, a space, then the query or the body.
         */
        final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        /**
         * Volatile because a test changes it on its own thread while the handler reads it on the
         * server's thread.
         */
        volatile int status = 200;

        AccessServer() throws IOException {
            // Port 0 lets the system pick a free port, which hostPort reads back; a backlog of 0
            // takes the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/w.cgi", exchange -> {
                int answer = status; // read before the request is seen, so a test's change applies to the next one
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String query = exchange.getRequestURI().getRawQuery();
                // A GET carries its data in the query and a POST in its body, so whichever is
                // present is recorded; a GET's empty body is dropped.
                requests.add(exchange.getRequestMethod() + " " + (query != null ? query : body));
                byte[] reply = "ok".getBytes(StandardCharsets.UTF_8);
                // Every status goes out with the same two-byte reply, so a 500 differs from
                // success only by its code.
                exchange.sendResponseHeaders(answer, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            });
            server.start();
        }

        String hostPort() {
            return "127.0.0.1:" + server.getAddress().getPort();
        }

        String next() throws InterruptedException {
            // Gives null when nothing arrives within five seconds, so a missing request makes the
            // calling assertion fail instead of hanging the test.
            return requests.poll(5, TimeUnit.SECONDS);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private AccessServer server;
    private AccessCollector collector;

    @Before
    public void setUp() throws IOException {
        server = new AccessServer();
        Global.g().init(app, null);
        AccessCollector.setContext(app);
        collector = new AccessCollector();
        collector.setServerUrl("http://" + server.hostPort() + "/w.cgi");
        // Frequency 1 keeps every collected report; withFrequencyTwoEverySecondReportIsKept shows
        // that 2 keeps only every second one.
        collector.setFrequency(1);
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    private Statistic report(int command) {
        Statistic stat = collector.create();
        stat.setValue(Statistic.CommandId, "cmd" + command);
        stat.setValue(Statistic.ResultCode_i, command);
        return stat;
    }

    private static String decoded(String content) {
        return URLDecoder.decode(content, StandardCharsets.UTF_8);
    }

    @Test
    public void createFillsTheCommonFieldsAndOneReportGoesOutAsGet() throws Exception {
        collector.setRunMode(2);
        collector.setClient(new AccessCollector.Client(1000, 1, "1.2", "b7", "qua/1", 0));
        // In seconds, because the stime field is in seconds; the check allows a difference of one
        // in case a second boundary falls between the two reads.
        long now = System.currentTimeMillis() / 1000;
        Statistic stat = report(1);
        assertEquals("wifi", stat.getValue(Statistic.APN));
        String stime = stat.getValue(Statistic.Timestamp);
        assertTrue(Math.abs(Long.parseLong(stime) - now) <= 1);

        collector.collect(stat);
        collector.flush();
        String request = server.next();
        String device = decoded(collector.updateDeviceInfo());
        // URL form encoding turns spaces in the model into + and the parentheses into %28 and %29;
        // deviceinfo is expected empty because updateDeviceInfo is first called only after this
        // request was built.
        assertEquals("GET device=" + Build.MODEL.replace(' ', '+') + "%28" + Build.VERSION.RELEASE + "%29"
                        + "&deviceinfo=&sdkversion=2.0+ACO&frequency=1&apn=wifi&stime=" + stime
                        + "&appid=1000&releaseversion=1.2&build=b7&qua=qua%2F1&dtype=0&odetails=&commandid=cmd1&resultcode=1"
                        + "&runmode=2",
                request);
        // updateDeviceInfo returns the encoded string, so it is decoded to match the model and
        // release as plain text.
        assertTrue(device, device.startsWith("imei=00&model=" + Build.MODEL + "&os=" + Build.VERSION.RELEASE
                + "&apilevel=" + Build.VERSION.SDK_INT + "&network=wifi&sdcard="));
        assertTrue(device.endsWith("&manu=" + Build.MANUFACTURER + "&"));
    }

    @Test
    public void severalReportsGoOutAsOnePostAndTheCountLimitSendsAtOnce() throws Exception {
        // Called before collecting, so the POST is expected to carry a filled deviceinfo, unlike
        // the GET in the first test.
        collector.updateDeviceInfo();
        collector.setCountLimit(3);
        collector.collect(report(1));
        collector.collect(report(2));
        collector.flush();
        String post = decoded(server.next());
        assertTrue(post, post.startsWith("POST device="));
        assertTrue(post, post.contains("&deviceinfo=imei=00&model="));
        // A POST lists the per-report fields once under key and names each value index_position:
        // apn is position 1, stime 2, dtype 3, odetails 4, commandid 5, resultcode 6 and runmode
        // 7. So 1_5 is report 1's commandid, cmd1, and 2_6 is report 2's resultcode, 2.
        assertTrue(post, post.contains("&key=apn,stime,dtype,odetails,commandid,resultcode,runmode&1_1=wifi&2_1=wifi"));
        assertTrue(post, post.contains("&1_5=cmd1&2_5=cmd2&1_6=1&2_6=2&1_7=0&2_7=0&count=2"));

        // The flush above emptied the batch, so with a limit of 3 the batch fills when report 5,
        // the third of these, arrives, and a POST with count=3 goes out without a flush.
        for (int i = 3; i <= 5; i++) {
            collector.collect(report(i));
        }
        assertTrue("the third report reaches the limit", server.next().endsWith("count=3"));

        collector.setCountLimit(128);
        // Reports 4 to 131 make 128 entries, so the last one, cmd131, gets index 128; this checks
        // that indexes past 127 are written and that the limit of 128 triggers the send.
        for (int i = 4; i <= 131; i++) {
            collector.collect(report(i));
        }
        String big = server.next();
        assertTrue("more than 127 reports", big != null && big.contains("&128_5=cmd131&") && big.endsWith("&count=128"));
    }

    @Test
    public void withFrequencyTwoEverySecondReportIsKept() throws Exception {
        // Of reports 1 to 4, only cmd2 and cmd4 are expected to be kept, giving count=2.
        collector.setFrequency(2);
        for (int i = 1; i <= 4; i++) {
            collector.collect(report(i));
        }
        collector.flush();
        String post = server.next();
        assertTrue(post, post.contains("&frequency=2&"));
        assertTrue(post, post.contains("&1_5=cmd2&2_5=cmd4&") && post.endsWith("&count=2"));
    }

    @Test
    public void aFailedBatchGoesToTheBackupAndIsRetriedOnceWithTheNext() throws Exception {
        // On a 500 the same GET is expected twice at this server: once directly and once through
        // the default proxy, which in this environment reaches the same address.
        server.status = 500;
        collector.collect(report(1));
        collector.flush();
        assertTrue(server.next().endsWith("resultcode=1&runmode=0"));
        assertTrue("then through the default proxy", server.next().endsWith("resultcode=1&runmode=0"));

        // The report that failed is expected to be kept and sent once more with the next batch,
        // after the new report: cmd2 at index 1, cmd1 at index 2, count=2.
        server.status = 200;
        collector.collect(report(2));
        collector.flush();
        String retry = server.next();
        assertTrue(retry, retry.contains("&1_5=cmd2&2_5=cmd1&") && retry.endsWith("count=2"));

        // With a backup address set, a failed report 3 is expected once at the main server and
        // then once at the backup, which answers 200. Because of that, report 3 is not sent again
        // with report 4.
        AccessServer backup = new AccessServer();
        try {
            collector.setBackupServerIPPort(backup.hostPort());
            server.status = 500;
            collector.collect(report(3));
            collector.flush();
            assertTrue(server.next().endsWith("commandid=cmd3&resultcode=3&runmode=0"));
            assertTrue(backup.next().endsWith("commandid=cmd3&resultcode=3&runmode=0"));
            collector.collect(report(4));
            collector.flush();
            assertTrue("the sent batch is not sent again", server.next().endsWith("commandid=cmd4&resultcode=4&runmode=0"));
        } finally {
            backup.server.stop(0);
        }
    }

    @Test
    public void theTimerSendsTheBatch() throws Exception {
        collector.collect(report(1));
        // Nothing may arrive within 300 ms without a flush; advancing the main looper by
        // DefTimeThreshold then lets the collector's timer send the batch.
        assertNull(server.requests.poll(300, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AccessCollector.Access.DefTimeThreshold));
        assertTrue(server.next().endsWith("resultcode=1&runmode=0"));
    }

    /**
     * Makes Robolectric's ConnectivityManager report a connected network of the given type and
     * extra info, broadcasts CONNECTIVITY_ACTION, and idles the main looper so the broadcast is
     * delivered before this returns.
     */
    private void connect(int type, String extraInfo) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBroadcastsSetTheApnName() {
        // A mobile network is expected to take its APN from extraInfo, here cmnet, and to report
        // network=wan. With no extraInfo the APN falls back to wan, and wifi gives wifi whatever
        // its extraInfo.
        connect(ConnectivityManager.TYPE_MOBILE, "cmnet");
        assertEquals("cmnet", collector.create().getValue(Statistic.APN));
        assertTrue(collector.updateDeviceInfo().contains("&network=wan&"));
        connect(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("wan", collector.create().getValue(Statistic.APN));
        connect(ConnectivityManager.TYPE_WIFI, "\"home\"");
        assertEquals("wifi", collector.create().getValue(Statistic.APN));
    }
}
