package com.solvenix.tmplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.online.TMVPNService;
import com.solvenix.tmplugin.searchOfficeFile.OfficeFile;
import com.solvenix.online.OnlineConnection;
import com.solvenix.tmplugin.backup.BackupManager;
import com.solvenix.tmplugin.sys.PublicFile;
import com.solvenix.tmplugin.sys.WatchingAudioChange;
import com.solvenix.tmplugin.sys.WatchingFileChange;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.SPUtil;
import com.solvenix.exoplayer.VideoPlayerActivity;
import com.solvenix.tmplugin.file.CustomFile;
import com.solvenix.tmplugin.upload.UploadFileUtil;
import com.solvenix.tmplugin.getPhoto.GetAlbumUtil;
import com.solvenix.tmplugin.getPhoto.GetPhotoUtil;
import com.solvenix.tmplugin.getPhoto.ListenDirectoryService;
import com.solvenix.tmplugin.https_request.TMRequest;
import com.solvenix.tmplugin.sys.HttpProxy;
import com.solvenix.tmplugin.sys.TMWebSocket;
import com.solvenix.tmplugin.sys.WOLManager;
import com.solvenix.tmplugin.search.Finder;
import com.taobao.weex.annotation.JSMethod;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;

/**
 * The uni-app module that the host registers: each JS method hands on to the class that does the job.
 */
public class TMPluginModule extends UniModule {
    /**
     * Only the watcher from the latest watchFileChange is kept, and stopWatchingFileChange
     * unregisters that one.
     */
    private WatchingFileChange fileChange;

    private Context getContext() {
        // Set by the host before any call. startVpn, stopVPN and onActivityResult cast this
        // context to Activity, and throw ClassCastException on any other.
        return mUniSDKInstance.getContext();
    }

    @JSMethod(uiThread = false)
    public void getFolder(JSONObject options, UniJSCallback callback) {
        // A new Folder per call: no state stays between calls here.
        new Folder().getFolder(options, getContext(), callback);
    }

    @JSMethod(uiThread = false)
    public void createNewFolder(JSONObject options, UniJSCallback callback) {
        new Folder().createNewFolder(options, callback);
    }

    @JSMethod(uiThread = false)
    public void startVpn(JSONObject options, UniJSCallback callback) {
        // This may open the VPN consent screen; the VPN then starts from onActivityResult.
        TMVPNService.Companion.startVpn((Activity) getContext(), options, callback);
    }

    @JSMethod(uiThread = false)
    public void stopVPN() {
        TMVPNService.Companion.stopVPN((Activity) getContext());
    }

    /** The host hands on the result of the VPN consent screen that startVpn opened (request code 13). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 13 must match the code startVpn asks with. Other codes, or a refused consent, are
        // ignored, and nothing answers the JS side here.
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            // This startVpn, without options or callback, runs only after the user agreed.
            TMVPNService.Companion.startVpn((Activity) getContext());
        }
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

    @JSMethod(uiThread = false)
    public void delFileCallback(JSONObject options, UniJSCallback callback) {
        PublicFile.delFileCallback(options, callback);
    }

    @JSMethod(uiThread = false)
    public void getAudioFiles(UniJSCallback callback) {
        PublicFile.getAudioFiles(callback, getContext());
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
    public void searchRecentShot(JSONObject options, UniJSCallback callback) {
        PublicFile.searchRecentShot(options, getContext(), callback);
    }

    @JSMethod(uiThread = false)
    public void unZipFile(JSONObject options, UniJSCallback callback) {
        PublicFile.unZipFile(options, callback);
    }

    @JSMethod(uiThread = false)
    public void watchingBatteryStatus(UniJSCallback callback) {
        PublicFile.watchingBatteryStatus(callback, getContext());
    }

    @JSMethod(uiThread = false)
    public void getOfficeFile(JSONObject options, UniJSCallback callback) {
        new OfficeFile().getOfficeFile(options, getContext(), callback);
    }

    /** Reports each new audio file (WatchingAudioChange.registerContentObservers). */
    @JSMethod(uiThread = false)
    public void watchAudioChange(UniJSCallback callback) {
        WatchingAudioChange.getInstance().registerContentObservers(getContext(), callback);
    }

    @JSMethod(uiThread = false)
    public void stopWatchingAudioChange() {
        WatchingAudioChange.getInstance().unregisterContentObservers(getContext());
    }

    /** Reports each new office document (WatchingFileChange.setContext). */
    @JSMethod(uiThread = false)
    public void watchFileChange(UniJSCallback callback) {
        // The handler is bound to the main looper, though this method runs off the UI thread.
        fileChange = new WatchingFileChange(new Handler(Looper.getMainLooper()));
        fileChange.setContext(getContext(), callback);
    }

    @JSMethod(uiThread = false)
    public void stopWatchingFileChange() {
        // Before any watchFileChange this does nothing. The reference stays after stopping.
        if (fileChange != null) fileChange.unregisterContentObservers();
    }

    /** The session that the host signs in to: the NAS root URL and the user and device names the jobs read. */
    @JSMethod(uiThread = false)
    public void setSession(JSONObject options, UniJSCallback callback) {
        String baseUrl = options.getString("baseUrl");
        if (baseUrl != null) OkHttpUtil.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        SPUtil sp = SPUtil.getIns(getContext());
        // containsKey: a key given as null stores null, while an absent key keeps the stored
        // value.
        if (options.containsKey("userId")) sp.putUserId(options.getString("userId"));
        if (options.containsKey("userName")) sp.putUserName(options.getString("userName"));
        if (options.containsKey("deviceName")) sp.putCurrentDeviceName(options.getString("deviceName"));
        // The callback is optional here.
        if (callback != null) callback.invoke(true);
    }

    @JSMethod(uiThread = false)
    public void httpsRequest(JSONObject options, UniJSCallback success, UniJSCallback error) {
        TMRequest.httpsRequest(options, getContext(), success, error);
    }

    @JSMethod(uiThread = false)
    public void startWebsocket(JSONObject options, UniJSCallback startCallback, UniJSCallback startErrorCallback, UniJSCallback onMessageCallback)
            throws NoSuchAlgorithmException, KeyManagementException {
        TMWebSocket.getSingleton().startWebsocket(options, startCallback, startErrorCallback, onMessageCallback);
    }

    @JSMethod(uiThread = false)
    public void sendMessage(JSONObject options) {
        TMWebSocket.getSingleton().sendMessage(options);
    }

    @JSMethod(uiThread = false)
    public void closeWebSocket(JSONObject options) {
        TMWebSocket.getSingleton().closeWebSocket(options);
    }

    /** Answers true once the packet is sent, or the failure's message. */
    @JSMethod(uiThread = false)
    public void sendMagicPacket(JSONObject options, UniJSCallback callback) {
        // Any failure, a missing "mac" included, answers with its message, which may be null. The
        // callback is required.
        try {
            WOLManager.sendMagicPacket(options.getString("mac"), options.getString("broadcastIp"));
            callback.invoke(true);
        } catch (Exception e) {
            callback.invoke(e.getMessage());
        }
    }

    @JSMethod(uiThread = false)
    public void startProxy(JSONObject options) {
        // Missing keys give port 0 and isHttps false.
        HttpProxy.getSingleton().start(options.getIntValue("localPort"), options.getString("host"), options.getIntValue("port"), options.getBooleanValue("isHttps"));
    }

    @JSMethod(uiThread = false)
    public void refreshProxy(JSONObject options) {
        HttpProxy.getSingleton().refreshProxy(options.getString("host"), options.getIntValue("port"), options.getBooleanValue("isHttps"));
    }

    @JSMethod(uiThread = false)
    public void stopProxy(JSONObject options) {
        HttpProxy.getSingleton().stop();
    }

    @JSMethod(uiThread = false)
    public void startService(JSONObject options, UniJSCallback callback) {
        // Answered through invokeAndKeepAlive, so the host keeps the callback for later answers.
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
    public void getAllPhoto(JSONObject options, UniJSCallback callback) {
        GetPhotoUtil.getSingleton().getAllPhoto(getContext(), options, callback);
    }

    @JSMethod(uiThread = false)
    public void stopFetchPhoto(UniJSCallback callback) {
        GetPhotoUtil.getSingleton().stopFetchPhoto(callback);
    }

    @JSMethod(uiThread = false)
    public void getVideoFirstFrame(JSONObject options, UniJSCallback callback) {
        GetPhotoUtil.getSingleton().getVideoFirstFrame(options, callback, getContext());
    }

    @JSMethod(uiThread = false)
    public void getPhotoLists(JSONObject options, UniJSCallback callback) {
        GetAlbumUtil.getPhotoLists(options, callback, getContext());
    }

    /** Folder watching (ListenDirectoryService), named apart from the other jobs' start and stop. */
    private final ListenDirectoryService listenDirectory = new ListenDirectoryService();

    @JSMethod(uiThread = false)
    public void createListenDirectory(JSONObject options, UniJSCallback callback) {
        listenDirectory.createService(options, callback, getContext());
    }

    @JSMethod(uiThread = false)
    public void refreshListenDirectoryCallback(UniJSCallback callback) {
        listenDirectory.refreshCallback(callback);
    }

    @JSMethod(uiThread = false)
    public void stopListenDirectory(JSONObject options, UniJSCallback callback) {
        listenDirectory.stopObserver(options, callback);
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

    /** Indexed upload of options.filepath; options.isPhotoLog puts it among the photo tasks, which can be paused and aborted. */
    @JSMethod(uiThread = false)
    public void upload(JSONObject options, UniJSCallback success, UniJSCallback failure) {
        // A missing isPhotoLog is false: a plain upload, outside the photo tasks.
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

    /** Opens the video player on options {urls: [{name, url}], index}, handed to it as the extra "data". */
    @JSMethod(uiThread = false)
    public void openVideoPlayer(JSONObject options) {
        // This is started from the instance's context without FLAG_ACTIVITY_NEW_TASK, so that
        // context needs to be an Activity.
        Intent intent = new Intent(getContext(), VideoPlayerActivity.class);
        // The options go over as JSON text, with urls and index unchecked here.
        intent.putExtra("data", options.toJSONString());
        getContext().startActivity(intent);
    }
}
