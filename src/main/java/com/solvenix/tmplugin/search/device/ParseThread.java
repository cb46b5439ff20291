/*
 * Parses one received datagram off the receiving thread. It passes the resulting Device to the
 * listener only if the device is valid and has a usable IP address.
 */
package com.solvenix.tmplugin.search.device;

import android.util.Log;

class ParseThread extends Thread {
	private byte[] message;
	private ReceiverTask.ReceiveListener listener;

	public ParseThread(byte[] message, ReceiverTask.ReceiveListener listener) {
		this.message = message;
		this.listener = listener;
	}

	@Override
	public void run() {
		try{
			Device device = new Device(new String(message));
			if (device.valid) {
				if (device.NetBean.ip.length()>6) {
					// 169.254.x.x is the IPv4 link-local range, so devices reporting such an
					// address are logged and dropped.
					if(!device.NetBean.ip.startsWith("169.254")){
						listener.receive(device);
					}else{
						Log.e("ip:",device.NetBean.ip);
					}
				}else{
					Log.e("ip= :",device.NetBean.ip);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// Drops the references so the buffer and listener can be collected even if the thread
		// object is kept.
		message = null;
		listener = null;
	}
}
