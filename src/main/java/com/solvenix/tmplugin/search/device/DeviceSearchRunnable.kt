/*
 * Broadcasts a discovery probe over UDP while the phone is on Wi-Fi. It builds one text message
 * carrying the current time and the phone's own Wi-Fi IPv4 address. It sends that message up to 30
 * times, 500 ms apart, to an address and port read from system properties. This socket only sends
 * and nothing here reads from it; `use` closes it when sending ends. Interrupting the thread stops
 * the loop, either at the loop check or during the sleep.
 */
package com.solvenix.tmplugin.search.device

import android.content.Context
import android.net.wifi.WifiManager

import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale

class DeviceSearchRunnable(private val context: Context) : Runnable {

    override fun run() {
        try {
            // Without Wi-Fi the method logs and returns before any packet is sent.
            if (!CommonUtil.isWifi(context)) {
                val json = JSONObject()
                json.put("content", "Wifi connect False")
                LogUtil.searchDeviceLog(json)
                return
            }
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.broadcast = true
                val wifiManager =
                    context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                val ipAddress = wifiInfo.ipAddress
                // The Wi-Fi address is stored with the first octet in the lowest byte
                val ipNetwork =
                    ((ipAddress and 0xff).toString() + "."
                            + ((ipAddress shr 8) and 0xff) + "."
                            + ((ipAddress shr 16) and 0xff) + "."
                            + ((ipAddress shr 24) and 0xff))
                try {
                    // The message is built once, so every retry carries the same TM timestamp; its
                    // lines are CRLF-separated and DAT is empty.
                    val message = String.format(
                        Locale.getDefault(),
                        "SEARCH Message:\r\nST:SolveNix TCloud Device\r\nTM:%d\r\nIFC:%s\r\nDAT:\r\n",
                        System.currentTimeMillis(),
                        ipNetwork
                    ).toByteArray(Charsets.UTF_8)
                    // Thirty sends with 29 pauses of 500 ms take about 14.5 seconds.
                    var retryCount = 30
                    val inetAddress = InetAddress.getByName(System.getProperty("tmplugin.search.address", "255.255.255.255"))
                    while (!Thread.interrupted() && retryCount > 0) {
                        val packet = DatagramPacket(
                            message,
                            message.size,
                            inetAddress,
                            Integer.getInteger("tmplugin.search.port", 57057)
                        )
                        socket.send(packet)
                        retryCount--
                        if (retryCount > 0) {
                            // No sleep follows the last send, so the thread ends straight after
                            // it.
                            Thread.sleep(500)
                        }
                    }
                } catch (e: InterruptedException) {
                    // This is reached when `closeAll` interrupts the thread during its sleep.
                    val json = JSONObject()
                    json.put("content", e.message)
                    LogUtil.searchDeviceLog(json)
                    LogUtil.e("DeviceSearch run", e)
                } catch (e: IOException) {
                    val json = JSONObject()
                    json.put("content", e.message)
                    LogUtil.searchDeviceLog(json)
                    LogUtil.e("DeviceSearch run", e)
                }
            }
        } catch (e: Exception) {
            // The outer catch covers the Wi-Fi check, the socket setup and the `WifiManager`
            // lookup.
            LogUtil.e("DeviceSearch", e)
            val json = JSONObject()
            json.put("content", e.message)
            LogUtil.searchDeviceLog(json)
        }
    }
}
