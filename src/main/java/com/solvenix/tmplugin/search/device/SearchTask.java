/*
 * Broadcasts a UDP search message 30 times, 500 ms apart, so that devices on the local network can
 * answer. Only one instance exists at a time. getInstance creates it with a broadcast-enabled
 * socket and the phone's Wi-Fi IPv4 address. The instance is cleared when run() ends, so the next
 * search gets a fresh socket.
 */
package com.solvenix.tmplugin.search.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

class SearchTask extends Thread {
	private final String TAG = "SearchTask";

	private DatagramSocket socket;
	public static final int TOTAL = 30;
	public static final int TIME_INTERVAL = 500;

	private final int UDP_SEARCH_PORT = 57057;
	/**
	 * For each send, %d takes the current time in milliseconds and %s takes this phone's IPv4
	 * address.
	 */
	private final String UDP_SEARCH_MESSAGE = "SEARCH Message:\r\nST:SolveNix TCloud Device\r\nTM:%d\r\nIFC:%s\r\nDAT:\r\n";
	private final String IPv4;
	public boolean cancelled = false;
	private static SearchTask instance;
	private static Context context;

	public static SearchTask getInstance(Context context) throws SocketException {
		if (instance == null) {
			// A null bind address leaves the socket unbound; the first send() binds it to an
			// ephemeral port.
			DatagramSocket socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress(); //获取32位整型IP地址
			// getIpAddress packs the address low byte first, so 0x0101A8C0 yields 192.168.1.1.
			String ipString = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
			instance = new SearchTask(socket, ipString);
		}
		// The context is replaced on every call, even when an existing instance is returned.
		SearchTask.context = context;
		return instance;
	}

	private SearchTask(DatagramSocket socket, String ipv4) {
		this.IPv4 = ipv4;
		this.socket = socket;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void run(){
		try{
			// The target can be overridden through the tmplugin.search.address system property;
			// otherwise the limited broadcast address is used.
			InetAddress broadAddr = InetAddress.getByName(System.getProperty("tmplugin.search.address", "255.255.255.255"));
			short sendCount = TOTAL;
			while (sendCount > 0) {
				String message = String.format(UDP_SEARCH_MESSAGE, System.currentTimeMillis(), IPv4);
				byte[] buffer = message.getBytes();
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadAddr, UDP_SEARCH_PORT);
				if (socket == null)
					return;
				socket.send(packet);
				sendCount--;
				// There is no sleep after the final packet, so 30 sends take about 29 × 500 ms =
				// 14.5 s.
				if (sendCount > 0) {
					sleep(TIME_INTERVAL);
				}
			}
		}
		catch(InterruptedException | IOException e){
			e.printStackTrace();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("content",e.getMessage());
			LogUtil.searchDeviceLog(jsonObject);
			Log.e(TAG, "run: ",e);
		}finally{
			// Runs on success and on failure alike, and resets the singleton so that getInstance
			// builds a new socket next time.
			socket.close();
			socket = null;
			instance = null;
		}
		
	}
}
