/*
 * Starts a LAN device search only when the active network is Wi-Fi, and otherwise logs the reason
 * through LogUtil. isWifi inspects the active network's transports, and begin hands the work to
 * the shared SearchTask thread.
 */
package com.solvenix.tmplugin.search.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.LogUtil;

public class DeviceSearch {
	private final String TAG = "DeviceSearch";
	private SearchTask searchTask;


	public static boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = connectivityManager.getActiveNetwork();
		// No active network, or no capabilities reported for it, counts as not Wi-Fi.
		if (network == null) {
			return false;
		}

		NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
		if (networkCapabilities == null) {
			return false;
		}

		return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
	}

	public void begin(Context context) {
		try {
			if (!isWifi(context)) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("content","Wifi connect False");
				LogUtil.searchDeviceLog(jsonObject);
				return;
			}
			searchTask = SearchTask.getInstance(context);
			// While an earlier search is still running, getInstance returns that same started
			// thread. start() then throws IllegalThreadStateException, which the catch below logs,
			// so no second search begins.
			searchTask.start();
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("content",e.getMessage());
			LogUtil.searchDeviceLog(jsonObject);
		}

	}
}
