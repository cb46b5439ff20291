package com.solvenix.tmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.example.VpnHost;
import com.solvenix.tmplugin.online.TMVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * VpnHost shadows the platform side of the VPN for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnHost.class)
public class VpnTest extends ModuleTestBase {

    @Before
    public void newHost() {
        // Clears VpnHost's static state, so a descriptor or service from the last test cannot leak
        // in.
        VpnHost.reset();
    }

    @Test
    public void startVpnHandsTheTunnelItsDescriptor() throws Exception {
        Path tun = startTunnel();

        assertTrue(Files.exists(tun));
    }

    @Test
    public void stopVpnClosesTheTunnel() throws Exception {
        Path tun = startTunnel();
        Path pipe = Files.readSymbolicLink(tun);

        module.stopVPN();

        // The link to the old pipe must be gone or point elsewhere. A closed descriptor's number
        // may be reused.
        runHostUntil(() -> TMVPNService.Companion.getStatus() == 5 && !pipe.equals(target(tun)));
    }

    @Test
    public void virtualIpWithoutPrefixLengthStartsNoTunnel() throws Exception {
        Recorder callback = new Recorder();
        // Without a "/24"-style prefix, the start fails with an index error logged under TMPlugin.
        // No descriptor is made and status stays 2.
        module.startVpn(options("virtualIP", "100.88.0.5", "pnid", "pn1", "vTunIPv4", "100.88.0.1"), callback);

        runHostUntil(() -> ShadowLog.getLogsForTag("TMPlugin").stream()
                .anyMatch(log -> log.throwable instanceof ArrayIndexOutOfBoundsException));
        assertEquals(-1, VpnHost.tunFd);
        assertEquals(2, TMVPNService.Companion.getStatus());
    }

    @Test
    public void revokeStopsTheTunnel() throws Exception {
        Path tun = startTunnel();
        Path pipe = Files.readSymbolicLink(tun);

        // As the platform does: the service's binder for android.net.VpnService gets the last call.
        IBinder binder = VpnHost.service.get().onBind(new Intent(VpnService.SERVICE_INTERFACE));
        // One-way, so no reply parcel is needed.
        binder.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, IBinder.FLAG_ONEWAY);

        // Connected is cleared at once. The pipe closes only after the host steps.
        assertFalse(TMVPNService.Companion.getIS_CONNECTED());
        runHostUntil(() -> !pipe.equals(target(tun)));
    }

    /** Starts the VPN through the module; returns the link to the descriptor that the tunnel holds. */
    private Path startTunnel() throws Exception {
        Recorder callback = new Recorder();
        module.startVpn(options("virtualIP", "100.88.0.5/24", "pnid", "pn1", "vTunIPv4", "100.88.0.1"), callback);

        // Waits until the service reports status 3 before reading the callback.
        runHostUntil(() -> TMVPNService.Companion.getStatus() == 3);
        assertEquals("Start vpn Success!", ((JSONObject) callback.last()).getString("message"));
        // /proc/self/fd/N is a link to this process's open descriptor N. It exists only while N is
        // open.
        return Paths.get("/proc/self/fd/" + VpnHost.tunFd);
    }

    private void runHostUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 5 s. Each round runs the main looper and one host step, then sleeps 10
        // ms.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            VpnHost.step(activity, module);
            Thread.sleep(10);
        }
    }

    /**
     * Null when the link is gone, so a closed descriptor never equals the old pipe.
     */
    private static Path target(Path link) {
        try {
            return Files.readSymbolicLink(link);
        } catch (Exception e) {
            return null;
        }
    }
}
