package com.tencent.wns.access;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP requests for the access reports.
 */
public class Http {

    public enum HttpProxyMode {
        /** No request has gone through yet: try direct, then the proxy. */
        NeverTry,
        Direct,
        ViaProxy
    }

    /**
     * An HTTP proxy. Default is the system's HTTP proxy setting; without one it connects directly.
     */
    public static class HttpProxy {
        public static final HttpProxy Default = new HttpProxy(System.getProperty("http.proxyHost"),
                Integer.getInteger("http.proxyPort", 80));

        private final String host;
        private final int port;

        public HttpProxy(String host, int port) {
            this.host = host;
            this.port = port;
        }

        Proxy toProxy() {
            if (host == null || host.isEmpty()) {
                return Proxy.NO_PROXY;
            }
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
        }
    }

    /**
     * Sends content to url: in the query for GET, in the body for POST. Returns the response body,
     * or null when the request fails or the server does not answer 2xx.
     */
    public static String doRequest(String url, String method, String content, boolean followRedirects,
            HttpProxy proxy, int connectTimeout, int readTimeout, String hostHeader) {
        HttpURLConnection conn = null;
        try {
            boolean post = "POST".equals(method);
            String target = url;
            if (!post && content != null && !content.isEmpty()) {
                target = url + (url.indexOf('?') < 0 ? '?' : '&') + content;
            }
            URL u = new URL(target);
            conn = (HttpURLConnection) (proxy != null ? u.openConnection(proxy.toProxy()) : u.openConnection());
            conn.setRequestMethod(post ? "POST" : "GET");
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            if (hostHeader != null) {
                conn.setRequestProperty("Host", hostHeader);
            }
            if (post) {
                byte[] body = content != null ? content.getBytes(StandardCharsets.UTF_8) : new byte[0];
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    response.write(chunk, 0, n);
                }
                return response.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A request succeeded when it brought back a response body.
     */
    public static boolean isSuccess(String body) {
        return body != null;
    }
}
