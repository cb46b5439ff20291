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

    private void getFile(String path, UniJSCallback uniJSCallback, Context context) {
        if (path == null || path.length() < 1) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File file = new File(path);
        ArrayList arrayList = new ArrayList();
        File[] listFiles = file.listFiles();
        if (listFiles == null) {
            listFiles = new File[0];
        }
        for (int i = 0; i < listFiles.length; i++) {
            File file2 = listFiles[i];
            JSONObject jSONObject = new JSONObject();
            if (listFiles[i].getName().startsWith(".")) {
            } else {
                jSONObject.put("isDirectory", file2.isDirectory());
                jSONObject.put("name", file2.getName());
                jSONObject.put("parent", file2.getParent());
                jSONObject.put("path", listFiles[i].getPath());
                jSONObject.put("timestamp", file2.lastModified() / 1000);
                if (file2.isFile()) {
                    jSONObject.put("size", file2.length());
                } else {
                    jSONObject.put("size", 0);
                }
                arrayList.add(jSONObject);
            }

        }
        if (uniJSCallback != null) {
            uniJSCallback.invoke(arrayList);
        }
    }

    @SuppressLint({"SuspiciousIndentation"})
    public void createNewFolder(JSONObject jSONObject, JSCallback jSCallback) {
        String string = jSONObject.getString("fileName");
        if (string != null) {
            if (new File(string).mkdir()) {
                jSCallback.invoke("Create directory is success!");
            } else {
                jSCallback.invoke(" Create directory is false!");
            }
        } else {
            jSCallback.invoke(" Create directory is false!");
        }
    }

    public void getFolder(JSONObject jSONObject, Context context, UniJSCallback uniJSCallback) {
        String string = jSONObject.getString("path");
        getFile(string, uniJSCallback, context);
    }
}
