/*
 * Gives OnlineService one object for the native Online calls and guards each call with
 * OnlineManager.isLoaded, which OnlineManager's static block sets when it loads the library. When
 * the library is absent, int methods return -1 and void methods do nothing, so the unbound native
 * methods are never reached.
 */
package com.solvenix.online;

import android.content.Context;

/**
 * OnlineManager的包装类
 * 原生库未加载时不调用原生方法，返回-1或直接忽略
 */
public class OnlineManagerWrapper {
    private final OnlineManager onlineManager;
    public OnlineManagerWrapper(Context context) {
        // Constructing OnlineManager runs its static block, so the library load has been attempted
        // before any isLoaded check below.
        this.onlineManager = new OnlineManager(context);
    }

    public int reverseProxyPort() {
        if (OnlineManager.isLoaded) {
            return onlineManager.reverseProxyPort();
        }
        return -1;
    }

    public void setConfigStore(String configPath) {
        if (OnlineManager.isLoaded) {
            onlineManager.setConfigStore(configPath);
        }
    }

    public void setLogLevel(int level) {
        if (OnlineManager.isLoaded) {
            onlineManager.setLogLevel(level);
        }
    }

    public int start(String uxpServerService, String tnasid, String uxpTicket) {
        if (OnlineManager.isLoaded) {
            return onlineManager.start(uxpServerService, tnasid, uxpTicket);
        }
        return -1;
    }

    public int status() {
        if (OnlineManager.isLoaded) {
            return onlineManager.status();
        }
        return -1;
    }

    public void stop() {
        if (OnlineManager.isLoaded) {
            onlineManager.stop();
        }
    }

    public int tnasConnType() {
        if (OnlineManager.isLoaded) {
            return onlineManager.tnasConnType();
        }
        return -1;
    }

    public int tnasConnectStatus() {
        if (OnlineManager.isLoaded) {
            return onlineManager.tnasConnectStatus();
        }
        return -1;
    }
}
