package com.solvenix.tmplugin;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.SPUtil;
import com.solvenix.tmplugin.file.CustomFile;
import com.solvenix.tmplugin.upload.UploadFileUtil;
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

    /** Indexed upload of options.filepath; options.isPhotoLog puts it among the photo tasks, which can be paused and aborted. */
    @JSMethod(uiThread = false)
    public void upload(JSONObject options, UniJSCallback success, UniJSCallback failure) {
        CustomFile.upload(options, success, failure, options.getBooleanValue("isPhotoLog"), getContext());
    }

    @JSMethod(uiThread = false)
    public void abort(JSONObject options, UniJSCallback callback) {
        new CustomFile().abort(options, getContext(), callback, true);
    }

    @JSMethod(uiThread = false)
    public void uploadTaskPause(JSONObject options, UniJSCallback callback) {
        new CustomFile().uploadTaskPause(options, getContext(), callback, true);
    }

    @JSMethod(uiThread = false)
    public void changeUploadFileTask(JSONObject options, UniJSCallback callback) {
        new CustomFile().changeUploadFileTask(options, getContext(), callback, true);
    }

    @JSMethod(uiThread = false)
    public void clearTaskLock() {
        new CustomFile().clearTaskLock();
    }

    /** Check-then-upload of options.filepath (or localPath) into options.path on the NAS. */
    @JSMethod(uiThread = false)
    public void startUploadFile(JSONObject options, UniJSCallback success, UniJSCallback error) {
        UploadFileUtil.startUploadFile(options, success, error, getContext());
    }
}
