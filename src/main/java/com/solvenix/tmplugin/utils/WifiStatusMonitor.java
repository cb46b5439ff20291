package com.solvenix.tmplugin.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

/**
 * Wi-Fi开关状态监听
 */
public class WifiStatusMonitor {

    public interface WifiStatusListener {
        void onWifiEnableChanged(boolean active);
    }

    private WifiStatusMonitor() {
        //工具类，不允许实例化
    }

    /**
     * The single shared receiver; non-null means monitoring is active, so only one listener works
     * at a time.
     */
    private static BroadcastReceiver receiver;

    /**
     * 注册监听
     *
     * @param listener 监听状态的回调接口
     */
    public static void startMonitoring(Context context, @NonNull final WifiStatusListener listener) {

        // A second start is ignored while one is active, even if it passes a different listener.
        if (receiver != null) {
            return;
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // Intermediate states such as enabling, disabling and unknown are ignored, so
                    // the listener only hears the final on or off.
                    switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                        case WifiManager.WIFI_STATE_DISABLED:
                            listener.onWifiEnableChanged(false);
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            listener.onWifiEnableChanged(true);
                            break;
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The application context is used so the registration does not depend on the caller's
        // lifetime.
        context.getApplicationContext().registerReceiver(receiver, filter);

    }

    public static void stopMonitoring(Context context) {
        if (receiver != null) {
            // Clearing the field lets monitoring be started again later.
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
