/*
 * Thread that stores the long value tunFd and, when run, only writes one fixed debug line under
 * the vtun tag.
 */
package com.solvenix.tmplugin.online.utils;

import android.util.Log;

public class PNReadThread extends Thread {
    private long tunFd;

    public PNReadThread(long tunFd) {
        this.tunFd = tunFd;
    }

    @Override
    public void run() {
        Log.d("vtun", "Vtun_android64.startPnWrite(tunFd);");
    }
}
