package com.solvenix.tmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.search.device.AESUtil;
import com.solvenix.tmplugin.search.device.Device;
import com.solvenix.tmplugin.search.device.ParseRunnable;
import com.solvenix.tmplugin.utils.HexUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tests the device search: parsing plain and encrypted answers, dropping link-local devices, a
 * full probe and answer over loopback, and the login encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ModuleTestBase {

    /**
     * Network block of an answer; %s takes the IPv4 address, which the parsed device exposes as
     * NET.ipv4.
     */
    private static final String NET = "{\"network\":\"eth0\",\"mac\":\"6c:bf:b5:01:02:03\",\"ip\":\"%s\",\"ip6\":\"\",\"dhcp\":\"true\",\"mask\":\"255.255.255.0\"}";
    private static final String ABOUT = "{\"hostname\":\"nas\",\"firmware\":\"5.1\",\"model\":\"F2-221\"}";
    private static final String SERVICES = "[{\"url\":\"/\",\"port\":8080,\"name\":\"http\"}]";

    /**
     * A plain answer is CRLF-separated header lines, then DAT holding one array of the about,
     * network and service objects, in that order.
     */
    private static String notify(String ip) {
        return "NOTIFY Message:\r\nPWD:1\r\nSAT:2\r\nIFC:127.0.0.1\r\nDAT:[" + ABOUT + ","
                + String.format(NET, ip) + ",{\"service\":" + SERVICES + "}]\r\n";
    }

    /**
     * System properties live for the whole JVM, so a leftover address or port would send a later
     * test's search to a closed socket.
     */
    @After
    public void clearSettings() {
        // Stops the search before the properties go, so no running search re-reads them.
        module.stopSearch();
        System.clearProperty("tmplugin.search.address");
        System.clearProperty("tmplugin.search.port");
        System.clearProperty("tmplugin.search.replyPort");
    }

    @Test
    public void plainAnswerGivesValidDeviceWithServices() {
        Device device = new Device(notify("192.168.1.20"));

        assertTrue(device.valid);
        JSONObject json = device.toJsonObject();
        assertEquals("nas", json.getString("hostname"));
        assertEquals("192.168.1.20", json.getJSONObject("NET").getString("ipv4"));
        assertEquals(8080, json.getJSONObject("services").getJSONObject("http").getIntValue("port"));
    }

    @Test
    public void encryptedAnswerDecodesToTheSameDevice() throws Exception {
        // The encrypted form carries one flat object: ADDR is the MAC without colons and services
        // sits at the top level, unlike the DAT array.
        JSONObject plain = JSON.parseObject(ABOUT);
        plain.put("IFC", "127.0.0.1");
        plain.put("ADDR", "6cbfb5010203");
        plain.put("PWD", "1");
        plain.put("SAT", 2);
        plain.put("NET", JSON.parseObject(String.format(NET, "192.168.1.20")));
        plain.put("services", JSON.parseArray(SERVICES));
        // The key is derived from this time and the same time goes into the header, so the
        // receiver can derive the same key from the header.
        long utc = System.currentTimeMillis();
        byte[] sealed = AESUtil.encrypt(plain.toJSONString().getBytes(StandardCharsets.UTF_8),
                AESUtil.getKey(new Date(utc), true));

        Device device = new Device("NOTIFY Encrypt Message [UTC " + utc + "] " + HexUtil.encodeHex(sealed, true));

        assertTrue(device.valid);
        // Compared as JSON text, so both paths must give the same fields with the same values.
        assertEquals(JSON.toJSONString(new Device(notify("192.168.1.20")).toJsonObject()), JSON.toJSONString(device.toJsonObject()));
    }

    @Test
    public void linkLocalDeviceIsNotReported() {
        // 169.254.x.x is the link-local range.
        byte[] answer = notify("169.254.3.4").getBytes(StandardCharsets.UTF_8);
        // Device alone still accepts the answer, so any drop must happen in ParseRunnable.
        assertTrue(new Device(new String(answer)).valid);
        AtomicBoolean reported = new AtomicBoolean();

        // run() executes on this thread, so the flag can be read right after it returns, with no
        // wait.
        new ParseRunnable(answer, device -> reported.set(true)).run();

        assertFalse(reported.get());
    }

    @Test
    public void searchReceivesTheDeviceThatAnswersOnLoopback() throws Exception {
        // Makes the active network look like Wi-Fi with a loopback address, so the probe and the
        // answer stay on this machine.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);

        // The spare socket only finds a free port and is closed at once to free it for the
        // module's reply socket; another process could take the port in between.
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket spare = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            int replyPort = spare.getLocalPort();
            spare.close();
            System.setProperty("tmplugin.search.address", "127.0.0.1");
            System.setProperty("tmplugin.search.port", String.valueOf(responder.getLocalPort()));
            System.setProperty("tmplugin.search.replyPort", String.valueOf(replyPort));
            // A 5 s timeout makes a missing probe fail the test instead of hanging it.
            responder.setSoTimeout(5000);
            Recorder callback = new Recorder();

            module.search(callback);
            DatagramPacket probe = new DatagramPacket(new byte[2048], 2048);
            responder.receive(probe);
            assertTrue(new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8)
                    .startsWith("SEARCH Message:\r\nST:SolveNix TCloud Device\r\n"));
            byte[] answer = notify("192.168.1.20").getBytes(StandardCharsets.UTF_8);
            // The answer goes to replyPort, not to the port the probe came from, so this passes
            // only if the module listens on replyPort.
            responder.send(new DatagramPacket(answer, answer.length, probe.getAddress(), replyPort));

            JSONObject device = (JSONObject) callback.await(1, 5000).last();
            assertEquals("nas", device.getString("hostname"));
            assertEquals("http", device.getJSONObject("services").getJSONObject("http").getString("name"));
        }
    }

    @Test
    public void encryptGivesHexThatDecryptsToTheLogin() throws Exception {
        Recorder callback = new Recorder();

        module.encrypt(options("key", "k1", "token", "t0k", "username", "admin", "password", "pw"), callback);

        String hex = (String) callback.last();
        // The hex must come out in lower case.
        assertEquals(hex.toLowerCase(), hex);
        JSONObject login = JSON.parseObject(AESUtil.decrypt(HexUtil.decodeHex(hex), "k1"));
        assertEquals("t0k", login.getString("token"));
        assertEquals("admin", login.getString("username"));
        assertEquals("pw", login.getString("password"));
    }
}
