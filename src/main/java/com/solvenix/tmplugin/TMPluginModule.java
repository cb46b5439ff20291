package com.solvenix.tmplugin;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.SPUtil;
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

    /** The session that the host signs in to: the NAS root URL and the user and device names the jobs read. */
    @JSMethod(uiThread = false)
    public void setSession(JSONObject options, UniJSCallback callback) {
        String baseUrl = options.getString("baseUrl");
        if (baseUrl != null) OkHttpUtil.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        SPUtil sp = SPUtil.getIns(getContext());
        if (options.containsKey("userId")) sp.putUserId(options.getString("userId"));
        if (options.containsKey("userName")) sp.putUserName(options.getString("userName"));
        if (options.containsKey("deviceName")) sp.putCurrentDeviceName(options.getString("deviceName"));
        if (callback != null) callback.invoke(true);
    }
}
