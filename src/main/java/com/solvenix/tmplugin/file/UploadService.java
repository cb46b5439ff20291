/*
 * Android service holding upload helpers: createService hands a CustomFile.upload call to the
 * shared executor, replacing any earlier thread reference first. Binding is not supported.
 */
package com.solvenix.tmplugin.file;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.CachedThreadPool;
import com.solvenix.tmplugin.R;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Timer;
import java.util.TimerTask;

public class UploadService extends Service {


    Thread uploadThread;
    Timer autoBackupTimer = null;
    private TimerTask task = null;

    CustomFile upload = new CustomFile();

    private Context con;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so this service can only be used through its methods or started,
        // never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void setParams(JSONObject options, UniJSCallback successBack, UniJSCallback errorBack, Context context) {
    }

    /**
     * Builds a notification on the fileUpload channel with empty title and text.
     */
    private Notification createNotification() {
        return new NotificationCompat.Builder(this, "fileUpload")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.icon)
                .build();
    }



    /**
     * The Thread object is only passed to the executor as a Runnable, so its run method executes
     * on a pool thread rather than through Thread.start.
     */
    public void createService(JSONObject options, UniJSCallback callback, UniJSCallback errorBack, Context context) {
        if (upload == null) {
            upload = new CustomFile();
        }
        if (uploadThread != null) {
            uploadThread.interrupt();
            uploadThread = null;
        }
        this.con = context;
        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                CustomFile.upload(options, callback, errorBack, false, context);
            }
        });
        CachedThreadPool.getExecutor().execute(uploadThread);
    }

}
