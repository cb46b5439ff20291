package com.solvenix.tmplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.SPUtil;
import com.solvenix.nas.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest extends ModuleTestBase {
    private NasServer nas;

    @Before
    public void startNas() throws Exception {
        // Port 0 lets the system choose a free port. Each test gets a new, empty root.
        nas = NasServer.start(0, Files.createTempDirectory("nas").toFile());
    }

    @After
    public void stopNas() throws Exception {
        // Runs after every test, including tests that never started a proxy, so stopping with no
        // proxy running must be harmless.
        module.stopProxy(new JSONObject());
        nas.stop();
    }

    @Test
    public void setSessionSetsBaseUrlAndTheNamesThatLogsAndBackupRead() {
        module.setSession(options("baseUrl", "http://127.0.0.1:8080", "userId", "7", "userName", "ann", "deviceName", "nas1"), new Recorder());

        // The base URL was given without a trailing slash; setSession adds one.
        assertEquals("http://127.0.0.1:8080/", OkHttpUtil.baseUrl);
        SPUtil sp = SPUtil.getIns(activity);
        assertEquals("7", sp.getUserId());
        assertEquals("ann", sp.getUserName());
        assertEquals("nas1", sp.getCurrentDeviceName());
    }

    private JSONObject post(String url, Object data) {
        return options("url", url, "method", "POST", "header", new JSONObject(), "data", data);
    }

    @Test
    public void postAnswersStatusHeadersAndDataOrTheFailingStatusToTheErrorCallback() throws Exception {
        Recorder success = new Recorder(), error = new Recorder();
        // CreateFolder makes a real folder under the server root, which is checked below.
        module.httpsRequest(post(nas.baseUrl() + "fileManage/CreateFolder", options("path", "/made")), success, error);
        // Answers are delivered through the main looper, which await keeps running.
        JSONObject answer = (JSONObject) success.await(1, 10000).last();
        assertEquals(200, answer.getIntValue("statusCode"));
        assertTrue(answer.getJSONObject("data").getBoolean("code"));
        assertTrue(answer.getJSONObject("header").getString("Content-Type").startsWith("application/json"));
        assertEquals("request:ok", answer.getString("errMsg"));
        assertTrue(new File(nas.root(), "made").isDirectory());

        // A missing path answers 404 to the error callback only. The success callback keeps its
        // single earlier answer.
        module.httpsRequest(post(nas.baseUrl() + "missing.txt", null), success, error);
        assertEquals(404, ((JSONObject) error.await(1, 10000).last()).getIntValue("statusCode"));
        assertEquals(1, success.answers.size());
    }

    @Test
    public void postOfATextAnswerGivesTheRawText() throws Exception {
        Files.write(new File(nas.root(), "note.txt").toPath(), "plain words".getBytes());
        Recorder success = new Recorder();
        module.httpsRequest(post(nas.baseUrl() + "note.txt", null), success, new Recorder());
        // A body that is not JSON comes back as the raw string under "data", not parsed.
        assertEquals("plain words", ((JSONObject) success.await(1, 10000).last()).getString("data"));
    }

    @Test
    public void putGetAndDeleteOfATextAnswerGiveTheRawText() throws Exception {
        Files.write(new File(nas.root(), "note.txt").toPath(), "plain words".getBytes());
        for (String method : new String[]{"PUT", "GET", "DELETE"}) {
            Recorder success = new Recorder();
            module.httpsRequest(options("url", nas.baseUrl() + "note.txt", "method", method, "header", new JSONObject()), success, new Recorder());
            assertEquals(method, "plain words", ((JSONObject) success.await(1, 10000).last()).getString("data"));
        }
    }

    @Test
    public void aMalformedUrlAnswersTheErrorCallbackWhateverTheMethod() {
        for (String method : new String[]{"PUT", "GET", "DELETE"}) {
            Recorder success = new Recorder(), error = new Recorder();
            // "no url" cannot be parsed. The error callback is answered before httpsRequest
            // returns, so no await is needed.
            module.httpsRequest(options("url", "no url", "method", method, "header", new JSONObject()), success, error);
            assertEquals(method, 1, error.answers.size());
            assertEquals(method, 0, success.answers.size());
        }
    }

    private void echoThroughWebSocket(String url) throws Exception {
        Recorder open = new Recorder(), closed = new Recorder(), messages = new Recorder();
        module.startWebsocket(options("url", url, "header", new JSONObject()), open, closed, messages);
        // Nothing is sent until the open callback has fired.
        open.await(1, 10000);
        // The socket is looked up by its url, so start, send and close must all use the same
        // string.
        module.sendMessage(options("url", url, "sendMessage", "hello"));
        assertEquals("hello", messages.await(1, 10000).last());
        module.closeWebSocket(options("url", url));
        // Close answers with JSON text, not a JSONObject.
        assertEquals("{\"type\":\"close\"}", closed.await(1, 10000).last());
    }

    @Test
    public void webSocketMessageComesBackThroughTheMessageCallback() throws Exception {
        echoThroughWebSocket("ws://127.0.0.1:" + nas.port() + "/ws");
    }

    @Test
    public void webSocketOpensWithoutAHeaderObject() throws Exception {
        String url = "ws://127.0.0.1:" + nas.port() + "/ws";
        Recorder open = new Recorder();
        // There is no "header" key here; the socket must still open.
        module.startWebsocket(options("url", url), open, new Recorder(), new Recorder());
        open.await(1, 10000);
        module.closeWebSocket(options("url", url));
    }

    @Test
    public void magicPacketIsSixFFsAndTheMacSixteenTimes() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            receiver.setSoTimeout(5000);
            // The port comes from this property, so the packet reaches the receiver. It is cleared
            // in finally so later tests do not inherit it.
            System.setProperty("tmplugin.wol.port", String.valueOf(receiver.getLocalPort()));
            Recorder callback = new Recorder();
            // The MAC is in mixed case and is accepted.
            module.sendMagicPacket(options("mac", "00:1a:2B:3c:4d:FF", "broadcastIp", "127.0.0.1"), callback);
            assertEquals(true, callback.last());

            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            receiver.receive(packet);
            // Six 0xFF bytes plus the six-byte MAC sixteen times: 6 + 16 × 6 = 102.
            assertEquals(102, packet.getLength());
            byte[] expected = new byte[102];
            Arrays.fill(expected, 0, 6, (byte) 0xFF);
            // Hex digits are read regardless of case, so "2B" and "2b" give the same byte.
            byte[] mac = {0x00, 0x1a, 0x2b, 0x3c, 0x4d, (byte) 0xff};
            for (int i = 0; i < 16; i++) System.arraycopy(mac, 0, expected, 6 + i * 6, 6);
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), 102));
        } finally {
            System.clearProperty("tmplugin.wol.port");
        }
    }

    @Test
    public void magicPacketWithABadMacAnswersTheReason() {
        Recorder callback = new Recorder();
        // Three groups are too few, and the reason comes back as text.
        module.sendMagicPacket(options("mac", "00:1a:2b", "broadcastIp", "127.0.0.1"), callback);
        assertTrue(String.valueOf(callback.last()).startsWith("Invalid MAC address format"));
    }

    private int startProxy() throws Exception {
        return startProxy(nas.port(), false);
    }

    private int startProxy(int targetPort, boolean isHttps) throws Exception {
        int port;
        // Binding port 0 finds a free port. The socket is closed at once so the proxy can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Maps localPort to host:port. With isHttps, the proxy speaks TLS toward the target.
        module.startProxy(options("localPort", port, "host", "127.0.0.1", "port", targetPort, "isHttps", isHttps));
        return port;
    }

    @Test
    public void requestThroughTheProxyReachesTheServerAndBringsItsAnswerBack() throws Exception {
        int port = startProxy();
        Recorder success = new Recorder();
        module.httpsRequest(post("http://127.0.0.1:" + port + "/fileManage/CheckQuota", options("path", "/", "totalSize", 10)), success, new Recorder());
        JSONObject answer = (JSONObject) success.await(1, 10000).last();
        assertTrue(answer.getJSONObject("data").getBoolean("data"));
    }

    @Test
    public void webSocketThroughTheProxyStaysOpen() throws Exception {
        echoThroughWebSocket("ws://127.0.0.1:" + startProxy() + "/ws");
    }

    @Test
    public void proxyStartsAfterAFailedBind() throws Exception {
        // Keeping this port open makes the proxy's bind fail.
        try (ServerSocket taken = new ServerSocket(0)) {
            module.startProxy(options("localPort", taken.getLocalPort(), "host", "127.0.0.1", "port", nas.port(), "isHttps", false));
        }
        // A new proxy on another free port must still carry requests after the failed start.
        requestThroughTheProxyReachesTheServerAndBringsItsAnswerBack();
    }

    @Test
    public void secondRequestOnAKeptAliveConnectionThroughTheProxyIsAnswered() throws Exception {
        int port = startProxy();
        for (int i = 0; i < 2; i++) {
            Recorder success = new Recorder();
            JSONObject request = post("http://127.0.0.1:" + port + "/fileManage/CheckQuota", options("path", "/", "totalSize", 10));
            // With a short timeout, a second request stuck on the reused connection fails within
            // the await instead of passing.
            request.put("timeout", 3000);
            module.httpsRequest(request, success, new Recorder());
            assertTrue(((JSONObject) success.await(1, 10000).last()).getJSONObject("data").getBoolean("data"));
        }
    }

    @Test
    public void proxyIsNotReachedThroughOtherAddresses() throws Exception {
        int port = startProxy();
        InetAddress other = InetAddress.getByName("127.0.0.2"); // this machine, but not the loopback address itself
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(other, port), 2000);
            fail("proxy reached through " + other);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void httpsProxyTargetThatFailsTheHandshakeGetsNoPlainRequest() throws Exception {
        // A plain server with no TLS, so the proxy's handshake toward it fails.
        try (ServerSocket plain = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket s = plain.accept()) {
                        // Reads until the client has been silent for 300 ms, then answers in plain
                        // HTTP. Any request that reached it unencrypted would produce a success.
                        s.setSoTimeout(300);
                        try {
                            while (s.getInputStream().read(new byte[4096]) > 0) ;
                        } catch (SocketTimeoutException read) {
                        }
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    } catch (IOException closed) {
                        // accept throws once the socket closes at the end of the test, which ends
                        // this thread.
                        return;
                    }
                }
            }).start();
            Recorder success = new Recorder(), error = new Recorder();
            module.httpsRequest(post("http://127.0.0.1:" + startProxy(plain.getLocalPort(), true) + "/x", null), success, error);
            error.await(1, 10000);
            // A failed handshake must be reported through the error callback only.
            assertEquals(0, success.answers.size());
        }
    }
}
