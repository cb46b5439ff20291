package com.solvenix.tmplugin;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.search.Finder;
import com.taobao.weex.annotation.JSMethod;

import java.text.ParseException;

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

    @JSMethod(uiThread = false)
    public void search(UniJSCallback callback) {
        Finder.search(callback, getContext());
    }

    @JSMethod(uiThread = false)
    public void stopSearch() {
        Finder.closeAll();
    }

    @JSMethod(uiThread = false)
    public void encrypt(JSONObject options, UniJSCallback callback) throws ParseException {
        Finder.encrypt(options, callback);
    }
}
