/*
 * Starts and stops directory watching for a uni-app callback: createService builds a PhotoObserver
 * over the given folders on a new thread, and refreshCallback and stopObserver later act on that
 * same observer. The observer is held in one field, so each createService call stops the previous
 * observer before replacing it.
 */
package com.solvenix.tmplugin.getPhoto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.ArrayList;

public class ListenDirectoryService extends Service {
    private PhotoObserver photoObserver = null;
    private Context context;


    public ListenDirectoryService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; onBind always throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    //注册文件夹监听广播
    public void createService(JSONObject options, UniJSCallback uniJSCallback, Context context) {
        // createService is called as a plain method, not by the system lifecycle, so it runs the
        // base onCreate itself.
        super.onCreate();
        this.context = context;
        JSONArray folder;
        try {
            folder = options.getJSONArray("folder");
        } catch (Exception e) {
            Log.e("folder_error",e.getMessage());
            folder = null;
        }

        final JSONArray finalFolders = folder;
        try {
            // A failure before the thread starts, such as reading media_type, gets the same error
            // reply through the outer catch.
            JSONArray type = options.getJSONArray("media_type");
            // A missing "folder" array, a folder that is not text or a failing observer throws
            // inside this thread; its own catch answers with the error callback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The previous observer is stopped before the field is replaced, so only
                        // the newest folders are watched.
                        if (photoObserver != null) {
                            photoObserver.stopWatching();
                        }
                        ArrayList<File> files = new ArrayList<>();
                        for (int i = 0; i < finalFolders.size(); i++) {
                            String path = (String) finalFolders.get(i);
                            files.add(new File(path));
                        }
                        // 监听文件写入完成、移入和新建事件
                        photoObserver = new PhotoObserver(files, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.CREATE, uniJSCallback, context);
                        photoObserver.setMediaType(type);
                        photoObserver.startWatching();
                    } catch (Exception e) {
                        uniJSCallback.invokeAndKeepAlive("PhotoObserver error");
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            uniJSCallback.invokeAndKeepAlive("PhotoObserver error");
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    //停止文件夹监听广播
    public void stopService() {
        super.stopSelf();
    }

    public void refreshCallback(UniJSCallback uniJSCallback) {
        if (photoObserver != null) {
            photoObserver.updateCallback(uniJSCallback);
        }
    }
    /**
     * Answers "stop success" even when no observer exists; the observer stays in the field, so
     * refreshCallback still reaches it.
     */
    public void stopObserver(JSONObject jsonObject, UniJSCallback callback){
        if (photoObserver != null) {
            photoObserver.stopWatching();
        }
        callback.invoke("stop success");
    }
}
