/*
 * Lists a directory's entries for a uni-app JS caller and creates single directories on request.
 * getFolder reads the "path" option and passes it to getFile. getFile uses the external storage
 * root when the path is null or empty, skips names starting with a dot, and sends a list of JSON
 * objects to the callback. createNewFolder makes one mkdir call and reports the result as a text
 * message.
 */
package com.solvenix.tmplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;

public class Folder extends UniModule {
    private Context c = null;

    private void getFile(String path, UniJSCallback callback, Context context) {
        if (path == null || path.length() < 1) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File file = new File(path);
        ArrayList entries = new ArrayList();
        File[] listFiles = file.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; an empty
        // array means the callback still receives an empty list.
        if (listFiles == null) {
            listFiles = new File[0];
        }
        for (int i = 0; i < listFiles.length; i++) {
            File child = listFiles[i];
            JSONObject entry = new JSONObject();
            // Names beginning with a dot are left out entirely, so hidden entries never reach the
            // caller.
            if (listFiles[i].getName().startsWith(".")) {
            } else {
                entry.put("isDirectory", child.isDirectory());
                entry.put("name", child.getName());
                entry.put("parent", child.getParent());
                entry.put("path", listFiles[i].getPath());
                // lastModified is in milliseconds, so dividing by 1000 gives whole seconds (for
                // example, 1500 ms becomes 1).
                entry.put("timestamp", child.lastModified() / 1000);
                if (child.isFile()) {
                    entry.put("size", child.length());
                } else {
                    // Directories report size 0 instead of the value File.length would return for
                    // them.
                    entry.put("size", 0);
                }
                entries.add(entry);
            }

        }
        if (callback != null) {
            callback.invoke(entries);
        }
    }

    @SuppressLint({"SuspiciousIndentation"})
    public void createNewFolder(JSONObject options, JSCallback callback) {
        String fileName = options.getString("fileName");
        if (fileName != null) {
            // mkdir creates only the last path segment. It returns false when the parent is
            // missing or the directory already exists, and both cases send the failure message.
            if (new File(fileName).mkdir()) {
                callback.invoke("Create directory is success!");
            } else {
                callback.invoke(" Create directory is false!");
            }
        } else {
            callback.invoke(" Create directory is false!");
        }
    }

    public void getFolder(JSONObject options, Context context, UniJSCallback callback) {
        String path = options.getString("path");
        getFile(path, callback, context);
    }
}
