package com.solvenix.tmplugin.utils;

import android.util.Log;

/**
 * Stores the descriptor, but run only writes a log line.
 */
public class PNWriteThread extends Thread {
    private long tunFd=0;
    public PNWriteThread(long fd){
        tunFd=fd;
    }
    @Override
    public void run() {
        Log.d("vtun","Vtun_android64.startPnWrite(tunFd);");

    }

}
