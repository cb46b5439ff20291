package com.solvenix.tmplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.online.TMVPNService;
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

    @JSMethod(uiThread = false)
    public void startVpn(JSONObject options, UniJSCallback callback) {
        TMVPNService.Companion.startVpn((Activity) getContext(), options, callback);
    }

    @JSMethod(uiThread = false)
    public void stopVPN() {
        TMVPNService.Companion.stopVPN((Activity) getContext());
    }

    /** The host hands on the result of the VPN consent screen that startVpn opened (request code 13). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            TMVPNService.Companion.startVpn((Activity) getContext());
        }
    }
}
