/*
 * Runs one device discovery on the local network and delivers each discovered device to a
 * JavaScript callback. `search` stores the callback and tears down any earlier run with
 * `closeAll`. It then binds a UDP reply socket watched by a `ReceiverThread` and starts a
 * `DeviceSearchRunnable` thread that broadcasts the probe. The three nullable fields hold the
 * state of the current search, and `closeAll` must come before `startReceiver`, which only builds
 * a socket while `receiverSocket` is null. `encrypt` stands apart: it packs token, username and
 * password into JSON and returns their AES cipher as lowercase hex.
 */
package com.solvenix.tmplugin.search

import android.content.Context

import com.alibaba.fastjson.JSONObject
import com.taobao.weex.bridge.JSCallback
import com.solvenix.common.util.LogUtil
import com.solvenix.tmplugin.search.device.AESUtil
import com.solvenix.tmplugin.search.device.Device
import com.solvenix.tmplugin.search.device.DeviceSearchRunnable
import com.solvenix.tmplugin.search.device.ReceiverThread
import com.solvenix.tmplugin.utils.HexUtil

import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.text.ParseException
import java.util.Locale

import kotlin.jvm.JvmStatic

object Finder {
    private var receiverThread: ReceiverThread? = null
    private var receiverSocket: DatagramSocket? = null
    private var searchThread: Thread? = null

    @Volatile
    private var callback: JSCallback? = null

    @JvmStatic
    fun closeAll() {
        try {
            if (null != receiverThread) {
                // `cancel` also closes its socket, which is the same instance as `receiverSocket`,
                // so the close below may act on a socket that is already closed.
                receiverThread?.cancel()
            }
            receiverThread = null
            if (null != receiverSocket) {
                receiverSocket?.close()
            }
            receiverSocket = null
            if (null != searchThread) {
                searchThread?.interrupt()
            }
            searchThread = null
        } catch (e: Exception) {
            LogUtil.e("Finder close", e)
        }
    }

    @JvmStatic
    @Throws(ParseException::class)
    fun encrypt(opts: JSONObject, encryptCallback: JSCallback) {
        val key = opts.getString("key")
        val jsonObject = JSONObject()
        jsonObject.put("token", opts["token"]?.toString())
        jsonObject.put("username", opts["username"]?.toString())
        jsonObject.put("password", opts["password"]?.toString())
        val src = jsonObject.toJSONString().toByteArray(StandardCharsets.UTF_8)

        // On any failure the callback gets the literal text "Encrypt failed" instead of hex, so
        // callers must tell that apart from a cipher string.
        val cipher: String = run {
            try {
                // The hex is lowercased with the default locale before it is returned.
                HexUtil.encodeHex(AESUtil.encrypt(src, key), false).lowercase(Locale.getDefault())
            } catch (e: Exception) {
                LogUtil.e("encrypt", e)
                "Encrypt failed"
            }
        }
        // `invoke` delivers once, unlike the keep-alive delivery used for search results.
        encryptCallback.invoke(cipher)
    }

    @JvmStatic
    fun search(callback: JSCallback?, context: Context) {
        try {
            // The field is replaced for every search, so replies are always delivered to the most
            // recent caller's callback.
            Finder.callback = callback
            // This must run before `startReceiver`, which does nothing while an old
            // `receiverSocket` is still set.
            closeAll()
            startReceiver(context)
            // The receiver is bound before the sender starts, so replies to the first probe
            // already have a socket to land on.
            startSearch(context)
            val json = JSONObject()
            json.put("content", "Will begin search devices")
            LogUtil.searchDeviceLog(json)
        } catch (e: Exception) {
            val json = JSONObject()
            json.put("content", e.message)
            LogUtil.searchDeviceLog(json)
            LogUtil.e("search", e)
        }
    }

    private fun startReceiver(context: Context?) {
        try {
            if (null == receiverSocket) {
                // The socket is created unbound so that `reuseAddress` can be set before `bind`.
                val socket = DatagramSocket(null)
                receiverSocket = socket
                socket.reuseAddress = true
                // The port comes from the system property `tmplugin.search.replyPort`, with 58058
                // as the default.
                socket.bind(
                    InetSocketAddress(Integer.getInteger("tmplugin.search.replyPort", 58058))
                )
                socket.broadcast = true
                // With a 30-second timeout, `receive` throws an `IOException` when no packet
                // arrives, which ends `ReceiverThread`'s loop and stops listening.
                socket.soTimeout = 30000
                // Only packets whose Device reports valid reach the JS callback.
                val listener = ReceiverThread.ReceiveListener { device: Device? ->
                    if (device!!.valid) {
                        try {
                            if (null != callback) {
                                val data = device.toJsonObject()
                                // Keep-alive lets the same JS function be called again for every
                                // device found.
                                callback!!.invokeAndKeepAlive(data)
                                val json = JSONObject()
                                json.put("content", data)
                                LogUtil.searchDeviceLog(json)
                            }
                        } catch (e: Exception) {
                            LogUtil.e("Finder listener", e)
                            val json = JSONObject()
                            json.put("content", e.message)
                            LogUtil.searchDeviceLog(json)
                        }
                    }
                }
                receiverThread = ReceiverThread(receiverSocket, listener)
                receiverThread!!.start()
            }
        } catch (e: Exception) {
            // A failure here is only logged, and `search` still starts the sender.
            LogUtil.e("Finder init", e)
        }
    }

    private fun startSearch(context: Context) {
        // A new thread is used for each search, because `closeAll` has already interrupted the
        // previous one.
        searchThread = Thread(DeviceSearchRunnable(context))
        searchThread!!.start()
    }
}
