/*
 * Blocks on a UDP socket in a loop and hands each datagram to a new ParseThread, which reports
 * parsed devices to the ReceiveListener. cancel() stops the loop by closing the socket.
 */
package com.solvenix.tmplugin.search.device;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class ReceiverTask extends Thread {
	private final String TAG = "ReceiverTask";
	private DatagramSocket socket;
	private ReceiveListener listener;
	private boolean cancelled = false;
	public ReceiverTask(DatagramSocket socket, ReceiveListener listener) {
		this.socket = socket;
		this.listener = listener;
	}

	public void cancel() {
		if (cancelled) return;
		// Closing the socket makes a blocked receive() throw, which ends run() through the
		// IOException handler.
		if (socket != null) socket.close();
		socket = null;
		listener = null;
		cancelled = true;
	}

	@Override
	public void run() {
		try {
			while (!cancelled) {
				// Each packet needs a new buffer because the previous buffer may still be read by
				// its ParseThread.
				byte[] buffer = new byte[2048];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				// A local copy is kept so that a concurrent cancel() nulling the field cannot
				// cause a NullPointerException between the check and receive().
				DatagramSocket socket = this.socket;
				if (socket==null) return;
				socket.receive(packet);
				ParseThread parseThread=new ParseThread(buffer,listener);
				parseThread.start();
			}
		} catch (SocketTimeoutException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}
	public interface ReceiveListener {
		void receive(Device device);
	}

}
