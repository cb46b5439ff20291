package com.solvenix.tmplugin;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The uni-app module that the host registers: each JS method hands on to the class that does the job.
 */
public class TMPluginModule extends UniModule {

    private Context getContext() {
        return mUniSDKInstance.getContext();
    }

    @JSMethod(uiThread = false)
    public void getFolder(JSONObject options, UniJSCallback callback) {
        new Folder().getFolder(options, getContext(), callback);
    }

    @JSMethod(uiThread = false)
    public void createNewFolder(JSONObject options, UniJSCallback callback) {
        new Folder().createNewFolder(options, callback);
    }
}
