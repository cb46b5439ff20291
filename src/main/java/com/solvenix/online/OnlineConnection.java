/*
 * Keeps one process-wide connection to OnlineService and passes script-side requests to it over
 * the bound AIDL interface. startService starts the service in the foreground and binds it; the
 * serviceConnection callbacks then set the interface and isBound and notify the stored listener. A
 * refused bind, a disconnect, a dead binding or a null binding schedules startService again 3 s
 * later with the last context and listener. Each request method checks the binding, runs the
 * remote call on the thread pool executor and answers through the UniJSCallback, with a JSON
 * object whose numCode is -1 on failure.
 */
package com.solvenix.online;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.LogUtil;
import com.solvenix.common.util.ThreadPool;
import com.solvenix.tmplugin.OnlineAidlInterface;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Online服务连接管理器
 * 负责服务的连接生命周期管理，包括连接、断开和自动重连功能
 */
public class OnlineConnection {
    // 单例实例
    private static volatile OnlineConnection instance;

    // 连接状态标记
    private volatile boolean isBound = false;
    /**
     * Set before a bind attempt and cleared when the bind is refused or throws, connects, or gets
     * a null binding; while it is true, further startService calls return without binding again.
     */
    private volatile boolean isConnecting = false;

    // AIDL接口
    private volatile OnlineAidlInterface onlineAidlInterface;
    /**
     * Also passed as the first argument of ThreadPool.scheduleDelay when a reconnect is scheduled.
     */
    private static final String TAG = "Online";
    // 连接监听回调
    private volatile ConnectionListener connectionListener;

    // 应用上下文
    private Context appContext;

    /**
     * 服务连接回调接口
     */
    public interface ConnectionListener {
        /**
         * Called from onServiceConnected and also directly from startService when already bound,
         * so one listener can be told more than once, for example after each reconnect.
         */
        void onConnected();
    }

    /**
     * Private so the only instance comes from getSingleton.
     */
    private OnlineConnection() {

    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * object, and the second check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static OnlineConnection getSingleton() {
        if (instance == null) {
            synchronized (OnlineConnection.class) {
                if (instance == null) {
                    instance = new OnlineConnection();
                }
            }
        }
        return instance;
    }

    /**
     * Reuses appContext and connectionListener from the last startService call; every caller runs
     * only after startService has set them, since the connection callbacks follow a bind made
     * there.
     */
    private void scheduleReconnectService() {
        LogUtil.d("OnlineService 3秒后尝试重连...");
        ThreadPool.scheduleDelay(TAG, () -> startService(appContext, connectionListener), 3000);
    }

    /**
     * 获取Online状态
     */
    public void getOnlineStatus(UniJSCallback callback) {
        // The field is read again inside the task, so if a disconnect nulls it in between, the
        // call throws into the catch branch and the callback gets numCode -1.
        if (isBound && onlineAidlInterface != null) {
            // The AIDL call runs off the caller's thread; if it throws, the callback gets numCode
            // -1 and the exception message.
            ThreadPool.getExecutor().execute(() -> {
                try {
                    // The service's status value is passed back unchanged as numCode, with an
                    // empty msg.
                    int status = onlineAidlInterface.status();
                    JSONObject res = new JSONObject();
                    res.put("numCode", status);
                    res.put("msg", "");
                    callback.invoke(res);
                } catch (Throwable e) {
                    JSONObject res = new JSONObject();
                    res.put("numCode", -1);
                    res.put("msg", e.getMessage());
                    callback.invoke(res);
                    LogUtil.e("getOnlineStatus error", e);
                }
            });
        } else {
            // Not bound: answered at once on the caller's thread instead of through the executor.
            JSONObject res = new JSONObject();
            res.put("numCode",-1);
            res.put("msg","getOnlineStatus failed");
            callback.invoke(res);
        }
    }

    /**
     * 获取TNAS代理地址
     */
    public void getTNASUrl(UniJSCallback callback) {
        // When the service is not bound, or the call throws, the callback gets numCode -1, as
        // from onlineConnectType and reverseProxyPort.
        if (isBound && onlineAidlInterface != null) {
            ThreadPool.getExecutor().execute(() -> {
                try {
                    int port = onlineAidlInterface.reverseProxyPort();
                    String url = "http://localhost:"+port;
                    callback.invoke(url);
                } catch (Throwable e) {
                    JSONObject res = new JSONObject();
                    res.put("numCode", -1);
                    res.put("msg", e.getMessage());
                    callback.invoke(res);
                    LogUtil.e("getTNASUrl error", e);
                }
            });
        } else {
            JSONObject res = new JSONObject();
            res.put("numCode", -1);
            res.put("msg", "getTNASUrl failed");
            callback.invoke(res);
        }

    }

    /**
     * 检查服务是否已连接
     * @return 连接状态
     */
    public boolean isConnected() {
        // The same test every request method makes before calling the service.
        return isBound && onlineAidlInterface != null;
    }

    /**
     * online连接类型
     */
    public void onlineConnectType(UniJSCallback callback) {
        if (isBound && onlineAidlInterface != null) {
            ThreadPool.getExecutor().execute(() -> {
                try {
                    int type = onlineAidlInterface.tnasConnType();
                    LogUtil.d("onlineConnectType:"+type);
                    // Success sends the bare int, so callers receive a number on success and a
                    // JSON object on failure.
                    callback.invoke(type);
                } catch (Throwable e) {
                    JSONObject res = new JSONObject();
                    res.put("numCode", -1);
                    res.put("msg", e.getMessage());
                    callback.invoke(res);
                    LogUtil.e("onlineConnectType error", e);
                }
            });
        } else {
            JSONObject res = new JSONObject();
            res.put("numCode", -1);
            res.put("msg", "onlineConnectType failed");
            callback.invoke(res);
        }
    }

    /**
     * 获取反向代理端口
     */
    public void reverseProxyPort(UniJSCallback callback) {
        if (isBound && onlineAidlInterface != null) {
            ThreadPool.getExecutor().execute(() -> {
                try {
                    int port = onlineAidlInterface.reverseProxyPort();
                    // A wrapper whose native library did not load returns -1 here, which arrives
                    // as a bare int, not as a numCode object.
                    callback.invoke(port);
                } catch (Throwable e) {
                    JSONObject res = new JSONObject();
                    res.put("numCode", -1);
                    res.put("msg", e.getMessage());
                    callback.invoke(res);
                    LogUtil.e("reverseProxyPort error", e);
                }
            });
        } else {
            JSONObject res = new JSONObject();
            res.put("numCode", -1);
            res.put("msg", "reverseProxyPort failed");
            callback.invoke(res);
        }
    }

    /**
     * 启动online，失败时每5秒重试，最多重试到第10次
     */
    public void startOnline(JSONObject json, UniJSCallback callback,int count) {
        // count is the attempt number and each retry adds one; starting from 0, a start that never
        // returns 0 is tried 11 times (count 0 to 10), 5 s apart, before "Start failed." is sent
        // once.
        if (isBound && onlineAidlInterface != null) {
            ThreadPool.getExecutor().execute(() -> {
                int code = -1;
                try {
                    // Applied before every attempt, retries included.
                    onlineAidlInterface.setLogLevel(-2);
                    String uxpServerService = json.getString("service");
                    String tnasid = json.getString("tnasid");
                    String cookie = json.getString("Cookie");
                    // Only 0 counts as success; any other value leads to a retry or, once count
                    // reaches 10, to the failure answer.
                    int result = onlineAidlInterface.start(uxpServerService, tnasid, cookie);
                    LogUtil.d("OnlineService start result: " + result);
                    if (result == 0) {
                        code = 0;
                        JSONObject res = new JSONObject();
                        res.put("numCode", code);
                        res.put("msg", "Start Success.");
                        callback.invoke(res);
                    } else {
                        if (count >= 10){
                            JSONObject res = new JSONObject();
                            res.put("numCode", code);
                            res.put("msg", "Start failed.");
                            callback.invoke(res);
                            return;
                        }
                        // The retry re-enters startOnline, so it checks the binding again; if the
                        // service is no longer bound, that call answers "Start failed." at once
                        // and stops retrying.
                        ThreadPool.scheduleDelay(()-> startOnline(json,callback, count + 1),5000);
                    }
                } catch (Throwable e) {
                    JSONObject res = new JSONObject();
                    // An exception ends the retries; code is still -1 unless the throw came after
                    // success was recorded.
                    res.put("numCode", code);
                    res.put("msg", e.getMessage());
                    callback.invoke(res);
                    LogUtil.e("startOnline error", e);
                }
            });
        } else {
            // Not bound: reported once, with no retry, unlike a non-zero start result.
            JSONObject res = new JSONObject();
            res.put("numCode", -1);
            res.put("msg", "Start failed.");
            callback.invoke(res);
        }
    }

    /**
     * 启动并连接服务
     * @param context 应用上下文
     * @param listener 连接监听器
     */
    public synchronized void startService(Context context, ConnectionListener listener) {
        // Kept for the reconnect path; the application context lives as long as the process,
        // unlike the caller's component.
        this.appContext = context.getApplicationContext();
        // Each call replaces the listener, so only the latest one hears of later connections,
        // including reconnects.
        this.connectionListener = listener;

        // 如果已经绑定，直接回调成功
        if (isBound) {
            // Already bound: the new listener is told at once, on the caller's thread, with no new
            // bind.
            connectionListener.onConnected();
            return;
        }

        // 如果正在连接中，不再重复尝试
        if (isConnecting) {
            // A bind is already under way; the listener stored above will still be called by
            // onServiceConnected.
            return;
        }

        LogUtil.d("尝试连接 OnlineService...");
        isConnecting = true;

        try {
            Intent intent = new Intent(context, OnlineService.class);

            // Starting as well as binding keeps the service alive after unbinding until
            // stopService; OnlineService calls startForeground in onCreate, which a service
            // started this way must do.
            appContext.startForegroundService(intent);
            // 绑定服务
            boolean result = appContext.bindService(
                    intent,
                    serviceConnection,
                    Context.BIND_WAIVE_PRIORITY | Context.BIND_IMPORTANT
            );

            // bindService returning false means no connection callback will arrive, so the attempt
            // flag is cleared and a retry is scheduled.
            if (!result) {
                LogUtil.e("绑定 OnlineService 失败");
                isConnecting = false;
                scheduleReconnectService();
            }

        } catch (Exception e) {
            LogUtil.e("绑定 OnlineService 异常: " + e.getMessage());
            isConnecting = false;
            scheduleReconnectService();
        }

    }

    /**
     * 停止online
     */
    public void stopOnline(UniJSCallback callback) {
        // Stops only the remote work; the service stays bound and running.
        if (isBound && onlineAidlInterface != null) {
            ThreadPool.getExecutor().execute(() -> {
                try {
                    onlineAidlInterface.stop();
                    JSONObject res = new JSONObject();
                    // Success here uses numCode 1, while startOnline reports success as 0.
                    res.put("numCode", 1);
                    res.put("msg", "Stop success.");
                    callback.invoke(res);
                } catch (Throwable e) {
                    JSONObject res = new JSONObject();
                    res.put("numCode", -1);
                    res.put("msg", e.getMessage());
                    callback.invoke(res);
                    LogUtil.e("stopOnline error", e);
                }
            });
        } else {
            JSONObject res = new JSONObject();
            res.put("numCode",-1);
            res.put("msg","stopOnline failed");
            callback.invoke(res);
        }
    }

    /**
     * 停止服务
     * 当外部需要停止服务时调用
     */
    public void stopService() {
        // Does nothing when not bound, including while a bind is still pending.
        LogUtil.d("stopService:isBound = " + isBound);
        if (isBound) {
            // Each step has its own try, so a failing stop call still lets the unbind and the
            // service stop run.
            try {
                // 调用服务停止方法
                if (onlineAidlInterface != null) {
                    onlineAidlInterface.stop();
                }
            } catch (Exception e) {
                LogUtil.e("stopService", e);
            }
            // unbindService does not deliver onServiceDisconnected, so this path schedules no
            // reconnect and the state is cleared by hand below.
            try {
                // 解绑服务
                appContext.unbindService(serviceConnection);
            } catch (Exception e) {
                LogUtil.e("stopService unbindService", e);
            }
            // 停止服务
            appContext.stopService(new Intent(appContext, OnlineService.class));

            // 重置内部状态
            isBound = false;
            onlineAidlInterface = null;
        }
    }

    /**
     * 服务连接回调
     * 处理服务连接成功、断开连接和绑定异常情况
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * 服务连接成功回调
         * @param name 组件名称
         * @param service 绑定到的服务实例
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d("✅ OnlineService 绑定成功");

            // asInterface returns the binder's own implementation when it lives in this process
            // and a proxy otherwise, so the request methods work either way.
            onlineAidlInterface = OnlineAidlInterface.Stub.asInterface(service);
            // Set after the interface, so a request that sees isBound true also finds the
            // interface.
            isBound = true;
            isConnecting = false;

            // 通知服务已绑定
            if (connectionListener != null) {
                connectionListener.onConnected();
            }
        }

        /**
         * 服务断开连接回调
         * @param name 组件名称
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.e("❌ OnlineService 连接断开");
            // The binding stays registered after a disconnect, so the system can reconnect by
            // itself; if it does before the retry fires, the retry finds isBound true and only
            // calls the listener again.
            isBound = false;
            onlineAidlInterface = null;
            scheduleReconnectService();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            LogUtil.e("🔥 OnlineService 绑定死亡");
            // Handled as a disconnect, so it also clears the state and schedules the retry in 3 s.
            onServiceDisconnected(name);
        }

        @Override
        public void onNullBinding(ComponentName name) {
            LogUtil.e("❌ OnlineService 返回空绑定");
            // Clearing isConnecting lets the scheduled startService try to bind again.
            isBound = false;
            isConnecting = false;
            scheduleReconnectService();
        }
    };
}
