package com.solvenix.common.util;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The plug-in's OkHttp clients. {@link #defaultClient} (also {@link #getClient()}) is the one shared
 * client, so {@link #cancelCalls(String)} reaches every call made on it; {@link #baseUrl} is the
 * NAS's root URL, ending in "/", set by the module's session method.
 */
public class OkHttpUtil {
    /**
     * Empty until setSession gives one; from setSession it always ends in "/".
     */
    public static String baseUrl = "";

    /** Trusts every certificate: the NAS serves self-signed ones. */
    public static final X509TrustManager IGNORE_SSL_TRUST_MANAGER_X509 = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * This is the one client, so the connection pool and dispatcher are shared: 30 s to connect,
     * 180 s to read and 180 s to write.
     */
    public static final OkHttpClient defaultClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS)
            .sslSocketFactory(createSSLSocketFactory(), IGNORE_SSL_TRUST_MANAGER_X509)
            .hostnameVerifier(getIgnoreSslHostnameVerifier()).build();

    private static final Pattern IP = Pattern.compile("(^|[^\\d.])(\\d{1,3}\\.){3}\\d{1,3}([^\\d.]|$)");

    public static OkHttpClient getClient() {
        return defaultClient;
    }

    /** A client for WebSockets on the shared client's pool, with pings to keep the socket open. */
    public static OkHttpClient getWebSocketClient() {
        // newBuilder shares the pool and dispatcher, so cancelCalls also reaches WebSocket calls.
        return defaultClient.newBuilder().pingInterval(30, TimeUnit.SECONDS).build();
    }

    /** A client on the shared client's pool with its own timeouts, in milliseconds. */
    public static OkHttpClient newClient(long connectTimeout, long timeout) {
        // newClient(5000, 60000) gives 5 s to connect, and 60 s each to read and to write.
        return defaultClient.newBuilder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
    }

    /** Whether the URL names its host by a literal IPv4 address. */
    public static boolean containsIpAddress(String url) {
        return url != null && IP.matcher(url).find();
    }

    public static SSLContext getIgnoreInitSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{IGNORE_SSL_TRUST_MANAGER_X509}, new SecureRandom());
            return context;
        } catch (Exception e) {
            // Unchecked, so a failure here fails defaultClient's static initialization.
            throw new IllegalStateException(e);
        }
    }

    public static SSLSocketFactory createSSLSocketFactory() {
        return getIgnoreInitSslContext().getSocketFactory();
    }

    public static HostnameVerifier getIgnoreSslHostnameVerifier() {
        return (hostname, session) -> true;
    }

    /** Cancels the shared client's queued and running calls tagged with [tag]. */
    public static void cancelCalls(String tag) {
        // Both queued and running calls are gathered before any is cancelled. tag must not be
        // null.
        List<Call> calls = new ArrayList<>(defaultClient.dispatcher().queuedCalls());
        calls.addAll(defaultClient.dispatcher().runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }
}
