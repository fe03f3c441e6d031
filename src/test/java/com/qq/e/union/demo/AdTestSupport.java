package com.qq.e.union.demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.e.tg.nativ.NativeUnifiedADData;
import com.qq.e.tg.nativ.NativeUnifiedADDataV2;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** Shared by the ad tests: ads as the SDK hands them over, Unity's messages, a local image server. */
final class AdTestSupport {
    private AdTestSupport() {
    }

    /** An ad that records whether the model destroyed it. */
    static class TrackedAd extends NativeUnifiedADDataV2 {
        boolean destroyed;

        TrackedAd(String aid, int patternType, String imgUrl, List<String> imgList, String videoUrl, int duration) {
            super(aid, "app-1", patternType, "title " + aid, imgUrl, imgList, videoUrl, duration);
        }

        @Override
        public void destroy() {
            destroyed = true;
            super.destroy();
        }
    }

    static TrackedAd video(String aid) {
        return new TrackedAd(aid, 2, null, null, "http://127.0.0.1/v.mp4", 3000);
    }

    /** Hands ads to the model as the SDK's load does. */
    static void deliver(NativeUnifiedADData... ads) {
        NativeAdModelHolder.getInstance().getModel().onADLoaded(List.of(ads));
    }

    /** What the NativeADHelper object in Unity received. */
    static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("NativeADHelper.")).collect(Collectors.toList());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for real time up to 5 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(5).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    /** A server on 127.0.0.1 that answers every path with a small PNG and counts the requests. */
    static final class ImageServer implements AutoCloseable {
        final HttpServer server;
        final AtomicInteger requests = new AtomicInteger();

        ImageServer() throws IOException {
            BufferedImage image = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            byte[] body = png.toByteArray();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
