package com.solvenix.tmplugin.sys

import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.OkHttpUtil
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One process-wide registry of open sockets keyed by URL; get it through singleton, since the
 * constructor is private.
 */
class TMWebSocket private constructor() {

    /**
     * Concurrent map because listener callbacks run on OkHttp threads while start, send and close
     * come from the JS bridge.
     */
    private val sockets = ConcurrentHashMap<String, WebSocket>()


    fun closeWebSocket(options: JSONObject) {
        try {
            val url = options.getString("url")
            val webSocket = sockets[url]
            webSocket?.let {
                // 1001 is the WebSocket "going away" close code; the entry is removed right away
                // rather than waiting for onClosed.
                it.close(1001, "close")
                sockets.remove(url)
            }
        } catch (e: Exception) {
            LogUtil.e("closeWebSocket error:$e")
        }
    }

    fun sendMessage(options: JSONObject) {
        val url = options.getString("url")
        // An unknown or already closed URL is silently ignored, so the message is dropped with no
        // error to the caller.
        val webSocket = sockets[url]
        webSocket?.let {
            val msg = options.getString("sendMessage")
            it.send(msg)
        }
    }

    @Throws(NoSuchAlgorithmException::class, KeyManagementException::class)
    fun startWebsocket(options: JSONObject, startCallback: UniJSCallback, startErrorCallback: UniJSCallback, onMessageCallback: UniJSCallback) {
        val url = options.getString("url")
        // Without a "header" object the request is sent with no extra headers.
        val headers = options.getJSONObject("header") ?: JSONObject()

        val request = Request.Builder()
            .url(url)

        // Null header values are skipped; every other value is sent as its toString form.
        headers.keys.forEach {
            val value = headers[it] ?: return@forEach
            request.addHeader(it, value.toString())
        }

        val socket = OkHttpUtil.getWebSocketClient().newWebSocket(request.build(), object : WebSocketListener() {
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosed(webSocket, code, reason)

                val json = JSONObject().also {
                    it["type"] = "close"
                }

                // Close and failure both go to the error callback, told apart by "type";
                // invokeAndKeepAlive lets one callback fire many times.
                startErrorCallback.invokeAndKeepAlive(json.toString())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                super.onClosing(webSocket, code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                super.onFailure(webSocket, t, response)
                LogUtil.e("websocket onFailure:response =$response,t = $t")

                val json = JSONObject().also {
                    it["type"] = "fail"
                    it["msg"] = response?.toString() ?: "null"
                }

                startErrorCallback.invokeAndKeepAlive(json.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                super.onMessage(webSocket, text)

                onMessageCallback.invokeAndKeepAlive(text)
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                super.onOpen(webSocket, response)
                LogUtil.d("websocket onOpen:$response")
                // Passes the raw Response object, not a JSON string like the other callbacks.
                startCallback.invokeAndKeepAlive(response)
            }

        })

        // Starting again with the same URL replaces the map entry and closes the earlier socket.
        sockets.put(url, socket)?.close(1001, "close")

    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: TMWebSocket? = null

        @JvmStatic
        val singleton: TMWebSocket
            get() = instance ?: synchronized(TMWebSocket::class.java) {
                instance ?: TMWebSocket().also { instance = it }
            }
    }

}
