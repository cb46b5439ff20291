/*
 * Parses one received datagram into a `Device` on a pool thread and forwards it to the listener. A
 * device is forwarded only if it is valid, its ip is longer than 6 characters and it is not
 * link-local.
 */
package com.solvenix.tmplugin.search.device

import com.solvenix.common.util.LogUtil

class ParseRunnable(
    private var message: ByteArray?,
    private var listener: ReceiverThread.ReceiveListener?
) : Runnable {

    override fun run() {
        try {
            val device = Device(String(message!!))
            if (device.valid) {
                val ip = device.NetBean.ip
                if (null != ip && ip.length > 6) {
                    // Link-local addresses are not reachable devices
                    if (!ip.startsWith("169.254") && null != listener) {
                        listener!!.receive(device)
                    } else {
                        LogUtil.e("ParseRunnable ip invalid 1:" + device.NetBean.ip)
                    }
                } else {
                    LogUtil.e("ParseRunnable ip invalid 2:" + device.NetBean.ip)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("ParseThread run", e)
        }
        // The references are cleared after the run so the pool keeps no buffer or listener alive.
        message = null
        listener = null
    }
}
