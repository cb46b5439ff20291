package com.solvenix.tmplugin;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.online.OnlineConnection;
import com.solvenix.tmplugin.backup.BackupManager;
import com.solvenix.tmplugin.sys.PublicFile;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.SPUtil;
import com.taobao.weex.annotation.JSMethod;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;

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
    public void delFileCallback(JSONObject options, UniJSCallback callback) {
        PublicFile.delFileCallback(options, callback);
    }

    @JSMethod(uiThread = false)
    public void getThumbnail(JSONObject options, UniJSCallback callback) {
        PublicFile.getThumbnail(options, callback, getContext());
    }

    @JSMethod(uiThread = false)
    public void getWChatDownloadFile(JSONObject options, UniJSCallback callback) throws IOException {
        PublicFile.getWChatDownloadFile(options, callback);
    }

    @JSMethod(uiThread = false)
    public void moveFileToPath(JSONObject options, UniJSCallback callback) {
        PublicFile.moveFileToPath(options, callback, getContext());
    }

    @JSMethod(uiThread = false)
    public void movePhotoToCamera(JSONObject options, UniJSCallback callback) {
        PublicFile.movePhotoToCamera(options, callback, getContext());
    }

    @JSMethod(uiThread = false)
    public void permissionSetting() {
        PublicFile.permissionSetting(getContext());
    }

    @JSMethod(uiThread = false)
    public void saveExitAppTimes() {
        PublicFile.saveExitAppTimes(getContext());
    }

    @JSMethod(uiThread = false)
    public void unZipFile(JSONObject options, UniJSCallback callback) {
        PublicFile.unZipFile(options, callback);
    }

    @JSMethod(uiThread = false)
    public void watchingBatteryStatus(UniJSCallback callback) {
        PublicFile.watchingBatteryStatus(callback, getContext());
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

    @JSMethod(uiThread = false)
    public void startService(JSONObject options, UniJSCallback callback) {
        OnlineConnection.getSingleton().startService(getContext(), () -> callback.invokeAndKeepAlive(true));
    }

    @JSMethod(uiThread = false)
    public void startOnline(JSONObject options, UniJSCallback callback) {
        OnlineConnection.getSingleton().startOnline(options, callback, 0);
    }

    @JSMethod(uiThread = false)
    public void stopOnline(JSONObject options, UniJSCallback callback) {
        OnlineConnection.getSingleton().stopOnline(callback);
    }

    @JSMethod(uiThread = false)
    public void getOnlineStatus(JSONObject options, UniJSCallback callback) {
        OnlineConnection.getSingleton().getOnlineStatus(callback);
    }

    @JSMethod(uiThread = false)
    public void getTNASUrl(JSONObject options, UniJSCallback callback) {
        OnlineConnection.getSingleton().getTNASUrl(callback);
    }

    @JSMethod(uiThread = false)
    public void reverseProxyPort(JSONObject options, UniJSCallback callback) {
        OnlineConnection.getSingleton().reverseProxyPort(callback);
    }

    @JSMethod(uiThread = false)
    public void onlineConnectType(JSONObject options, UniJSCallback callback) {
        OnlineConnection.getSingleton().onlineConnectType(callback);
    }

    @JSMethod(uiThread = false)
    public void stopService(JSONObject options) {
        OnlineConnection.getSingleton().stopService();
    }

    @JSMethod(uiThread = false)
    public void startBackup(JSONObject options) {
        BackupManager.getSingleton().startBackup(getContext(), options);
    }

    @JSMethod(uiThread = false)
    public void cancelBackup(JSONObject options) {
        BackupManager.getSingleton().cancelBackup(options);
    }

    @JSMethod(uiThread = false)
    public void cancelAllBackup() {
        BackupManager.getSingleton().cancelAllBackup();
    }

    @JSMethod(uiThread = false)
    public void getBackupStatus(JSONObject options, UniJSCallback callback, UniJSCallback errorCallback) {
        BackupManager.getSingleton().getBackupStatus(getContext(), options, callback, errorCallback);
    }

    @JSMethod(uiThread = false)
    public void getCurrentBackupPhotoProgress(JSONObject options, UniJSCallback callback, UniJSCallback errorCallback) {
        BackupManager.getSingleton().getCurrentBackupPhotoProgress(options, callback, errorCallback);
    }

    @JSMethod(uiThread = false)
    public void getCurrentTask(JSONObject options, UniJSCallback callback) {
        BackupManager.getSingleton().getCurrentTask(options, callback);
    }

    @JSMethod(uiThread = false)
    public void getTotalBackup(JSONObject options, UniJSCallback callback) {
        BackupManager.getSingleton().getTotalBackup(getContext(), options, callback);
    }
}
