package com.solvenix.tmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.online.OnlineConnection;
import com.solvenix.online.OnlineService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashSet;
import java.util.Set;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest extends ModuleTestBase {
    /**
     * Saved before any test so it can be restored afterwards.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private ShadowApplication app;

    @Before
    public void offerOnlineService() {
        // Android keys a binding by the Context that made it; the connection unbinds through the
        // application, so the module's Activity must not be the one that binds.
        module.mUniSDKInstance = new UniSDKInstance(new ContextWrapper(activity) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                throw new AssertionError("bound through the Activity");
            }
        });
        // The service reads its reverse-proxy port from this property. Both getTNASUrl and
        // reverseProxyPort answer 8123.
        System.setProperty("online.reverseProxyPort", "8123");
        // Robolectric doesn't create bound services: do the system's part.
        app = shadowOf(activity.getApplication());
        // Any binding to OnlineService receives this binder, so onServiceConnected fires.
        app.setComponentNameAndServiceForBindService(new ComponentName(activity, OnlineService.class),
                Robolectric.buildService(OnlineService.class).create().get().onBind(null));
    }

    @After
    public void stopOnlineService() {
        OnlineConnection.getSingleton().stopService();
        Thread.setDefaultUncaughtExceptionHandler(handler); // OnlineService's handler exits the process
    }

    private void startService() throws InterruptedException {
        Recorder connected = new Recorder();
        module.startService(new JSONObject(), connected);
        // startService answers true once the binding is connected.
        assertEquals(true, connected.await(1, 5000).last());
    }

    private JSONObject answer(String method) throws Exception {
        Recorder callback = new Recorder();
        // Every probed method has the signature (JSONObject, UniJSCallback), so one reflective
        // call covers them all.
        TMPluginModule.class.getMethod(method, JSONObject.class, UniJSCallback.class)
                .invoke(module, new JSONObject(), callback);
        Object last = callback.await(1, 5000).last();
        // Answers that are not objects, such as a URL string or a port number, are wrapped under
        // "value".
        return last instanceof JSONObject ? (JSONObject) last : options("value", last);
    }

    @Test
    public void startOnlineAnswersSuccessAndStatusFollows() throws Exception {
        startService();
        Recorder callback = new Recorder();

        module.startOnline(options("service", "relay.example", "tnasid", "nas1", "Cookie", "ticket"), callback);

        // startOnline uses numCode 0 for success, while status 1 means online.
        assertEquals(0, ((JSONObject) callback.await(1, 5000).last()).getIntValue("numCode"));
        assertEquals(1, answer("getOnlineStatus").getIntValue("numCode"));
        assertEquals(1, answer("onlineConnectType").getIntValue("value"));
    }

    @Test
    public void stopOnlineAnswersOneAndStatusFollows() throws Exception {
        startService();
        Recorder started = new Recorder();
        module.startOnline(options("service", "relay.example", "tnasid", "nas1", "Cookie", "ticket"), started);
        started.await(1, 5000);

        // stopOnline answers 1 when it succeeds, and status then falls to 0.
        assertEquals(1, answer("stopOnline").getIntValue("numCode"));
        assertEquals(0, answer("getOnlineStatus").getIntValue("numCode"));
    }

    @Test
    public void getTNASUrlAnswersLocalhostWithTheProxyPort() throws Exception {
        startService();

        assertEquals("http://localhost:8123", answer("getTNASUrl").getString("value"));
        assertEquals(8123, answer("reverseProxyPort").getIntValue("value"));
    }

    @Test
    public void callsBeforeTheServiceIsBoundAnswerFailure() throws Exception {
        // No service is bound here. Every call answers failure at once, with numCode -1 or "Start
        // failed.".
        assertEquals("Start failed.", answer("startOnline").getString("msg"));
        assertEquals(-1, answer("stopOnline").getIntValue("numCode"));
        assertEquals(-1, answer("getOnlineStatus").getIntValue("numCode"));
    }

    @Test
    public void stopServiceUnbindsAndStopsIt() throws Exception {
        startService();

        module.stopService(new JSONObject());

        // Exactly one unbind happened, and no binding is left.
        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertEquals(1, app.getUnboundServiceConnections().size());
        assertEquals(OnlineService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // After the stop, status is -1 again, as if the service had never been bound.
        assertEquals(-1, answer("getOnlineStatus").getIntValue("numCode"));
    }

    @Test
    public void randomAddressesInOnePrefixDiffer() throws Exception {
        Set<String> online = new HashSet<>();
        Set<String> utils = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // Two classes share this name in different packages, and each one is checked. Drawing
            // 100 values from 64 random bits should give no repeats.
            online.add(com.solvenix.tmplugin.online.utils.Ipv6AddressUtil.randomString("fd00::", 64));
            utils.add(com.solvenix.tmplugin.utils.Ipv6AddressUtil.randomString("fd00::", 64));
        }

        assertEquals(100, online.size());
        assertEquals(100, utils.size());
    }
}
