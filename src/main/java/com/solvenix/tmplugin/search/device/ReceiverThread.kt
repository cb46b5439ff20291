/*
 * Reads datagrams from the given socket and hands each one to a `ParseRunnable` on the shared
 * thread pool, so parsing never blocks receiving. `cancel` interrupts the thread, closes the
 * socket and drops the listener; the blocked `receive` then throws and `run` ends. The loop also
 * ends when the socket field becomes null or on any `IOException`, including a receive timeout.
 */
package com.solvenix.tmplugin.search.device

import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.ThreadPool

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket

class ReceiverThread(
    @Volatile
    private var socket: DatagramSocket?,
    @Volatile
    private var listener: ReceiveListener?
) : Thread() {
    fun interface ReceiveListener {
        fun receive(device: Device?)
    }

    fun cancel() {
        super.interrupt()
        CommonUtil.safeClose(socket)
        socket = null
        listener = null
    }

    override fun run() {
        try {
            while (!interrupted()) {
                // A fresh buffer is used for each packet because the previous one is still owned
                // by its parse task.
                val message = ByteArray(2048)
                val packet = DatagramPacket(message, message.size)
                // The field is copied to a local because `cancel` can null it from another thread.
                val socket = this.socket
                if (null != socket) {
                    socket.receive(packet)
                    // The listener is read at this moment, so after `cancel` it is null and the
                    // parsed device is dropped.
                    val parseRunnable = ParseRunnable(message, listener)
                    ThreadPool.getExecutor().execute(parseRunnable)
                } else {
                    return
                }
            }
        } catch (e: IOException) {
            LogUtil.e("ReceiverTask run", e)
        }
    }
}
