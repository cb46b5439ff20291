/*
 * Runs a device VPN whose tunnel traffic is handled by the native Zalnefen library, and lets a
 * uni-app page start and stop it through the companion object. The companion asks for user
 * consent, stores the pnid and address in shared preferences, then starts and binds the service
 * with a "connect" or "disconnect" intent. On "connect" the service builds a Config, opens the
 * interface on a pool thread and passes its raw descriptor to Zalnefen.newVirtualTUN. The static
 * status and flag fields carry the state, shared between the companion and the service instance.
 */
package com.solvenix.tmplugin.online

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.system.OsConstants

import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.ThreadPool
import com.solvenix.tmplugin.online.model.Config

import io.dcloud.feature.uniapp.bridge.UniJSCallback

import java.io.File
import java.util.concurrent.Executor

import zalnefen.Zalnefen

@SuppressLint("VpnService", "VpnServicePolicy")
class TMVPNService : VpnService() {

    /**
     * Holds the result of establish(); stopVpn passes it to CommonUtil.safeClose on the worker
     * thread.
     */
    private var fileDescriptor: ParcelFileDescriptor? = null

    /**
     * Becomes true only after newVirtualTUN returns without throwing, so startVpn skips a second
     * tunnel; stopVpn clears it.
     */
    @Volatile private var isStartTunnel: Boolean = false
    /**
     * Rebuilt by initConfig on every "connect", after which onStartCommand overwrites ip and
     * route4 from the intent extras.
     */
    private var config: Config? = null



    private fun createTunnel(config: Config): ParcelFileDescriptor? {
        val virtualDnsIP = config.route4
        val vpnAddress = config.ip!!
        val netArr = vpnAddress.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val vpnIpAddress = netArr[0]
        val maskLength = netArr[1].toInt()
        val builder = Builder()
        try {
            builder
                .setMtu(32768)
                .addAddress(vpnIpAddress, maskLength)
                .addRoute(virtualDnsIP, 32)
                .setSession("mobile3")
                .allowFamily(OsConstants.AF_INET)
                .allowFamily(OsConstants.AF_INET6)
                .setBlocking(true)
        } catch (e: Exception) {
            LogUtil.e("createTunnel", e)
            saveLog("createTunnel error: " + e.message)
            return null
        }
        // Reached only when every builder call above succeeded; a failure there returns null
        // instead of establishing a tunnel with part of the settings.
        builder.setMetered(false)
        // establish() returns null when the app is not prepared for VPN, and startTunnel treats
        // null as failure.
        return builder.establish()
    }



    /**
     * Each stored key falls back to a built-in default when missing; port and path are fixed, and
     * pnid comes from the intent rather than preferences.
     */
    private fun initConfig(pnid: String?) {
        val sharedPreferences = getSharedPreferences("TNASmobile3", Context.MODE_PRIVATE)
        val dns = sharedPreferences.getString("dns", "8.8.8.8")!!
        val vpnIpAddress = sharedPreferences.getString("vpnIpAddress", "203.0.113.26")!!
        val virtualDnsIP = sharedPreferences.getString("route4", "203.0.113.2")!!
        val password = sharedPreferences.getString("key", "123456")!!
        val bypassApps = sharedPreferences.getString("bypass_apps", "")!!
        val obfuscation = sharedPreferences.getString("obfuscation", "off")!!
        val proto = sharedPreferences.getString("proto", "wss")!!

        config = Config(
            uuid = pnid,
            port = 443,
            path = "/freedom",
            dns = dns,
            ip = vpnIpAddress,
            route4 = virtualDnsIP,
            key = password,
            obfuscation = obfuscation,
            protocol = proto,
            selectedApps = bypassApps
        )
        LogUtil.i(config.toString())
    }

    override fun onBind(intent: Intent?): IBinder? {
        // The companion binds with an intent whose action is "connect", so that bind receives null
        // here; only the system's SERVICE_INTERFACE bind gets the VpnService binder.
        return if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else null
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onCreate() {
        super.onCreate()
    }



    /**
     * Called when the system withdraws VPN permission; the tunnel is closed and the shared flags
     * are reset so a later start begins clean.
     */
    override fun onRevoke() {
        super.onRevoke()
        stopVpn()
        saveLog("VPN service revoked")
        resetStatus()
    }

    /**
     * Status 1 marks the reset state, separate from 0 (initial), 2 (consent/starting), 3 (tunnel
     * up) and 5 (stopping).
     */
    private fun resetStatus() {
        IS_CONNECTED = false
        RUNNING = false
        CLOSE = false
        status = 1
    }

    private fun saveLog(message: String?) {
        LogUtil.saveTunnelLog(message)
    }

    private fun startTunnel(pnid: String?) {
        // Runs on the shared pool so onStartCommand returns at once; results are reported only
        // through logs, isStartTunnel and status.
        ThreadPool.getExecutor().execute {
            LogUtil.i("startTunnel timer task")
            try {
                val vpnIpAddress = config!!.ip
                val descriptor = createTunnel(config!!)
                fileDescriptor = descriptor
                if (descriptor == null) {
                    saveLog("fileDescriptor : null")
                    return@execute
                }

                // After detachFd the ParcelFileDescriptor no longer owns the descriptor; the raw
                // int is handed to newVirtualTUN.
                val tunnelFd = descriptor.detachFd()

                if (vpnIpAddress!!.isEmpty()) {
                    saveLog("virtualIP : null")
                    return@execute
                }

                // The log directory is created first because its path is passed to the native call
                // as the log file location.
                val dir = LogUtil.ROOT_LOG_DIR.path
                val path = "$dir/VPN_log.txt"
                val file = File(dir)
                if (!file.exists()) {
                    file.mkdirs()
                }
                try {
                    saveLog("Start GoLog ")
                    LogUtil.i("Golog tunnel_fd:$tunnelFd")
                    Zalnefen.newVirtualTUN(pnid, vpnIpAddress, path, tunnelFd, -4)
                    saveLog("Start vTunnel success")
                    isStartTunnel = true
                    // Status 3 is set only on success; a failure leaves status at its previous
                    // value.
                    status = 3
                } catch (e: Exception) {
                    saveLog("vTunnelStartFailure:" + e.message)
                    LogUtil.e("GoLog", e)
                    isStartTunnel = false
                }
            } catch (e: Exception) {
                saveLog(e.message)
                LogUtil.e("GoLog", e)
                isStartTunnel = false
            }
        }
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is what the system delivers when restarting a sticky service, and it is
        // ignored here.
        if (intent == null || intent.action == null) return START_NOT_STICKY
        val pnid = intent.getStringExtra("pnid")
        val route4 = intent.getStringExtra("vTunIPv4")

        return when (intent.action) {
            "connect" -> {
                initConfig(pnid)
                val vpnIpAddress = intent.getStringExtra("vpnIpAddress")
                // The address and route from the intent replace the stored values that initConfig
                // read.
                config!!.ip = vpnIpAddress
                config!!.route4 = route4
                saveLog("onStartCommand:\n${config!!.ip}\n$pnid")

                startVpn(pnid)
                // START_STICKY lets the system recreate the service after it is killed; that
                // restart arrives with a null intent and so does nothing.
                START_STICKY
            }
            "disconnect" -> {
                stopVpn()
                START_NOT_STICKY
            }
            else -> {START_NOT_STICKY}
        }
    }

    /**
     * start tm connection
     */
    fun startVpn(pnid: String?) {
        try{
            // CLOSE is set by the companion's stopVPN, so a "connect" arriving after a stop
            // request closes the tunnel instead of opening one.
            if (CLOSE){
                stopVpn()
            } else {
                if (!isStartTunnel){
                    startTunnel(pnid)
                }
                RUNNING = true
            }
            LogUtil.i("VPN started")
        }catch (e: Exception){
            saveLog("StartTunnelError:startVpn"+e.message)
            LogUtil.e("error on startVPN",e)
        }
    }

    /**
     * stop tm connection
     */
    fun stopVpn() {
        // The close work is posted to the pool, while isStartTunnel is cleared at once on the
        // calling thread, before closeVTUN has run.
        try{
            ThreadPool.getExecutor().execute {
                status = 5
                Zalnefen.closeVTUN()
                saveLog("closeVTUN  success")

                LogUtil.i("closeVTUN  success ")
                fileDescriptor?.let { CommonUtil.safeClose(it) }
                // Removes any foreground notification before the service stops itself.
                stopForeground(true)
                stopSelf()
            }
        }catch (e:Exception){
            LogUtil.e("Golog", e)
            saveLog("closeVTUN  failed")
        }
        isStartTunnel = false
    }

    override fun unbindService(conn: ServiceConnection) {
        super.unbindService(conn)
    }

    companion object {
        var status: Int = 0
        /**
         * Saved only when consent is needed, so startVpn(activity) can replay the request after
         * the consent activity returns.
         */
        var vpnOptions: JSONObject? = null
        private var vpnCallback: UniJSCallback? = null
        private var serviceConnection: ServiceConnection? = null
        @Volatile
        var IS_CONNECTED = false
        @Volatile
        var RUNNING = false
        @Volatile
        var CLOSE = false
        /**
         * prepare returns an intent when user consent is still needed; the consent screen is
         * launched with request code 13 and this call ends. When it returns null, the pnid and
         * address are saved and the service is started and bound on a pool thread.
         */
        fun startVpn(activity: Activity, options: JSONObject, callback: UniJSCallback) {
            status = 2
            val intent = VpnService.prepare(activity)
            val virtualIP = options.getString("virtualIP")
            val pnid = options.getString("pnid")
            val route4 = options.getString("vTunIPv4")
            vpnCallback = callback
            if (intent != null) {
                vpnOptions = options
                intent.putExtra("pnid", pnid)
                intent.putExtra("virtualIP", virtualIP)
                intent.putExtra("vTunIPv4", route4)
                intent.putExtra("callback", callback.toString())

                activity.startActivityForResult(intent, 13)
                return
            }
            if (activity == null) {
                return
            }
            // IS_CONNECTED was just set true, so the action chosen below is "connect".
            IS_CONNECTED = true
            val sharedPreferences = activity.getSharedPreferences("TNASmobile3", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("pnid", pnid)
            editor.putString("vpnIpAddress", virtualIP)
            editor.apply()
            val serviceIntent = Intent(activity, TMVPNService::class.java)
            serviceIntent.action = if (IS_CONNECTED) "connect" else "disconnect"
            serviceIntent.putExtra("pnid", pnid)
            serviceIntent.putExtra("vpnIpAddress", virtualIP)
            serviceIntent.putExtra("vTunIPv4", route4)
            ThreadPool.getExecutor().execute {
                try {
                    serviceConnection = object : ServiceConnection {
                        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                            LogUtil.v("startTunnel bindService:onServiceConnected")
                        }

                        override fun onServiceDisconnected(componentName: ComponentName) {
                            LogUtil.e("startTunnel bindService:onServiceDisconnected")
                        }
                    }
                    CLOSE = false
                    // The executor ignores the posted runnable and starts the service directly
                    val executor = Executor {
                        activity.startService(serviceIntent)

                        val success = JSONObject()
                        success.put("failureCode", 0)
                        success.put("numCode", 1)
                        success.put("message", "Start vpn Success!")
                        // The success callback fires right after startService, before the tunnel
                        // is up; tunnel failures appear only in the logs.
                        callback.invoke(success)
                    }
                    // This bindService overload takes an Executor, which is what startService and
                    // the callback run through.
                    activity.bindService(serviceIntent, Context.BIND_AUTO_CREATE, executor, serviceConnection!!)

                } catch (e: Exception) {
                    LogUtil.e("startTunnel", e)
                    val failure = JSONObject()
                    // Start failures report -3100 in both code fields, while success reports
                    // failureCode 0 and numCode 1.
                    failure.put("failureCode", -3100)
                    failure.put("numCode", -3100)
                    failure.put("message", "Start vpn failure!")
                    callback.invoke(failure)
                }
            }
        }

        /**
         * Does nothing unless an earlier call stored both the options and callback when consent
         * was required.
         */
        fun startVpn(activity: Activity) {
            if (vpnOptions == null || vpnCallback == null) {
                return
            }
            startVpn(activity, vpnOptions!!, vpnCallback!!)
        }


        /**
         * Setting CLOSE before the "disconnect" intent makes any pending startVpn in the service
         * stop rather than start.
         */
        fun stopVPN(activity: Activity) {
            val serviceIntent = Intent(activity, TMVPNService::class.java)
            serviceIntent.action = "disconnect"
            CLOSE = true
            LogUtil.saveTunnelLog("WillStopVPN:\n")
            try {
                // serviceConnection exists only after a bind, so unbinding is skipped when no bind was
                // made, and a failed unbind is logged without blocking the disconnect.
                if (serviceConnection!=null){
                    activity.unbindService(serviceConnection!!)
                }
            } catch (e: Exception) {
                LogUtil.e("stopVPN",e)
            }
            activity.startService(serviceIntent)
        }

    }
}
