package com.solvenix.tmplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.solvenix.tmplugin.online.TMVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The system's and the host's part for TMVPNService, which Robolectric doesn't play: the user agrees
 * on the VPN consent screen and the host hands the result to the module; the service runs the
 * intents that the plug-in starts; and, as the shadow of VpnService.Builder, a pipe stands in for
 * the tun device (Robolectric's establish() gives no descriptor).
 */
@Implements(VpnService.Builder.class)
public class VpnHost {
    /** The raw descriptor of the last tun stand-in handed to the service. */
    public static int tunFd = -1;
    /**
     * Built at the first TMVPNService start and reused for later intents until reset.
     */
    public static ServiceController<TMVPNService> service;
    private static Intent started;
    /**
     * Both ends of each pipe. Holding the write end keeps the pipe open, so the tunnel's reads
     * wait instead of reaching end of file.
     */
    private static final List<ParcelFileDescriptor[]> HELD = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    // The String overloads parse with Android's InetAddress.parseNumericAddress, which a JVM lacks;
    // the stand-in tun device takes any address.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        HELD.add(pipe); // never closed nor collected here: once detached, the tunnel owns the descriptor
        tunFd = pipe[0].getFd();
        // This wraps pipe[0]'s descriptor; detachFd hands out that same number.
        return new ParcelFileDescriptor(pipe[0]) {
            private boolean detached;

            // Robolectric's detachFd needs Android's FileDescriptor.getOwnerId$, which a JVM lacks.
            @Override
            public int detachFd() {
                detached = true;
                return tunFd;
            }

            @Override
            public void close() throws IOException {
                // Once detached, close leaves the descriptor open, since the tunnel now holds it.
                if (!detached) {
                    super.close();
                }
            }
        };
    }

    /** Answers a consent screen that the module opened, then runs the service's started intents. */
    public static void step(Activity activity, UniModule module) {
        // A pending consent is answered with RESULT_OK only when the module queued one.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            // With null, a later VpnService.prepare reports no consent needed, as after the user
            // agreed.
            ShadowVpnService.setPrepareResult(null);
            // The module's own request code is handed back; TMPluginModule acts on 13 only.
            module.onActivityResult(consent.requestCode, Activity.RESULT_OK, null);
        }
        Intent intent;
        // This drains every queued service start on each step.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric lists a bindService among the started services too: each Intent starts once.
            if (intent == started || !TMVPNService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            started = intent;
            if (service == null) {
                service = Robolectric.buildService(TMVPNService.class, intent).create();
            }
            // startCommand with flags 0 and start id 0, each intent on the same service.
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /** Sets up the host anew, as for an app that was just started. */
    public static void reset() {
        // These fields are static, so they outlast one run in the same JVM until reset.
        tunFd = -1;
        service = null;
        started = null;
        // As on Android, unbindService calls no onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
    }
}
