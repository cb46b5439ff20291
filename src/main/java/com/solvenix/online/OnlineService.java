/*
 * Runs as a started foreground service that hosts the native Online library and exposes it through
 * the OnlineAidlInterface binder returned from onBind. onCreate creates a low-importance
 * notification channel and shows a foreground notification. It then installs a process-wide
 * uncaught exception handler and creates the OnlineManagerWrapper, to which each binder method
 * logs and forwards. onDestroy removes the notification and stops the native work. When any thread
 * throws an uncaught exception, the handler schedules a restart of the service about 2 s later
 * through AlarmManager and ends the process.
 */
package com.solvenix.online;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.solvenix.common.util.LogUtil;
import com.solvenix.tmplugin.OnlineAidlInterface;
import com.solvenix.tmplugin.R;

/**
 * 负责在后台以前台服务方式运行Online SDK，并通过AIDL对外提供调用
 */
public class OnlineService extends Service {
    // 通知标识ID
    private static final int NOTIFICATION_ID = 1001;
    // 通知渠道ID
    private static final String CHANNEL_ID = "online_service_channel";
    // 通知名称（用户可见）
    private static final String NOTIFICATION_NAME = "TNAS online";

    // Online 功能管理器实例
    private OnlineManagerWrapper onlineManager;
    /**
     * Created with the service object, before onCreate runs; its methods read onlineManager, which
     * onCreate sets and onDestroy sets back to null.
     */
    private final OnlineAidlInterface.Stub binder = new OnlineAidlInterface.Stub() {
        @Override
        public int reverseProxyPort() throws RemoteException {
            LogUtil.d("online reverseProxyPort");
            return onlineManager.reverseProxyPort();
        }

        @Override
        public void setConfigStore(String configPath) throws RemoteException {
            LogUtil.d("online setConfigStore");
            onlineManager.setConfigStore(configPath);
        }

        @Override
        public void setLogLevel(int level) throws RemoteException {
            LogUtil.d("online setLogLevel");
            onlineManager.setLogLevel(level);
        }

        @Override
        public int start(String uxpServerService, String tnasid, String uxpTicket) throws RemoteException {
            LogUtil.d("online start");
            return onlineManager.start(uxpServerService,tnasid,uxpTicket);
        }

        @Override
        public int status() throws RemoteException {
            LogUtil.d("online status");
            return onlineManager.status();
        }

        @Override
        public void stop() throws RemoteException {
            LogUtil.d("online stop");
            onlineManager.stop();
        }

        @Override
        public int tnasConnType() throws RemoteException {
            LogUtil.d("online tnasConnType");
            return onlineManager.tnasConnType();
        }

        @Override
        public int tnasConnectStatus() throws RemoteException {
            LogUtil.d("online tnasConnectStatus");
            return onlineManager.tnasConnectStatus();
        }
    };

    /**
     * 创建用户可感知的通知
     * 使用Notification.Builder构建通知内容
     */
    private Notification createNotification() {
        // The channel id must name an existing channel, which onCreate ensures by calling
        // createNotificationChannel before startForeground.
        return new Notification.Builder(this)
                .setChannelId(CHANNEL_ID)              // 设置通知渠道
                .setContentTitle(NOTIFICATION_NAME)     // 设置通知标题
                .setContentText("Online server running") // 设置通知内容
                .setSmallIcon(R.drawable.icon)         // 设置通知小图标
                .setPriority(Notification.PRIORITY_LOW) // 设置优先级（低优先级避免打扰用户）
                .build();
    }

    /**
     * 创建通知渠道
     * 用于统一管理应用的通知
     */
    private void createNotificationChannel() {
        // 创建渠道对象
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,                    // 渠道ID
                NOTIFICATION_NAME,                 // 渠道名称
                NotificationManager.IMPORTANCE_LOW // 渠道优先级（低优先级）
        );

        channel.setShowBadge(false);  // 不显示桌面角标，减少用户感知
        // 获取系统通知管理器
        NotificationManager manager = getSystemService(NotificationManager.class);
        // 创建通知渠道
        if (manager != null) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this in every onCreate leaves a single channel.
            manager.createNotificationChannel(channel);
        }
    }

    // ==================== Service 生命周期方法 ====================

    /**
     * Service 创建时调用
     * 将服务设为前台服务，设置崩溃处理器并创建Online管理器
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.d("OnlineService 创建，进程ID: " + android.os.Process.myPid());

        // 创建前台通知渠道
        createNotificationChannel();
        // 启动前台服务（显示通知）
        startForeground(NOTIFICATION_ID, createNotification());

        // 设置异常处理器，确保崩溃后能重启
        Thread.setDefaultUncaughtExceptionHandler(new ServiceExceptionHandler());
        // Created last, after the foreground call and the handler install, which replaces the
        // default handler for every thread in the process.
        onlineManager = new OnlineManagerWrapper(getApplicationContext());
    }

    /**
     * Service 销毁时调用
     * 清理资源，移除前台通知，释放SDK实例
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除前台通知
        stopForeground(true);

        LogUtil.d("OnlineService 销毁");
        // 释放Online管理器资源
        if (onlineManager != null) {
            // Stops the native work even if no client asked; OnlineConnection.stopService calls
            // stop over the binder before stopping the service, so on that path stop runs twice.
            onlineManager.stop();;
            onlineManager = null;
        }
    }

    /**
     * Service 被 startService() 调用时触发
     * @param intent 包含启动参数的Intent对象
     * @param flags 服务启动标志
     * @param startId 请求的唯一ID
     * @return START_REDELIVER_INTENT: 服务被系统杀死后会重建并重新传递Intent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("OnlineService 启动");

        // The start intents in this code carry no extras, so redelivery only brings the service
        // back.
        return START_REDELIVER_INTENT;
    }

    /**
     * 获取 Binder 对象
     * 用于其他组件与服务通信
     * @param intent 包含绑定信息的Intent
     * @return AIDL接口的Binder实现
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d("OnlineService 被绑定");
        // Every client gets this same binder.
        return binder;
    }

    // 服务解绑（所有绑定者都解绑后调用）
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d("OnlineService 解绑");
        // super.onUnbind returns false, so onRebind is not called for later binds.
        return super.onUnbind(intent);
    }

    /**
     * 自定义异常处理器
     * 确保服务在进程崩溃时能够自动重启
     */
    private class ServiceExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * 捕获未处理的异常
         * @param thread 发生异常的线程
         * @param throwable 异常对象
         */
        @Override
        public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
            // Runs on the thread that threw; the previous default handler is never called, so the
            // process ends here rather than through the normal crash path.
            LogUtil.e("OnlineService 崩溃，准备重启", throwable);

            // 创建重新启动服务的Intent
            Intent restartIntent = new Intent(OnlineService.this, OnlineService.class);

            // 创建PendingIntent，设置延迟重启
            PendingIntent pendingIntent = PendingIntent.getService(
                    OnlineService.this,
                    0,                     // 请求码
                    restartIntent,         // 要启动的Intent
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE  // 标志
            );

            // 获取系统闹钟管理器
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts wall-clock time, so currentTimeMillis plus 2000 fires about 2 s
            // later and may wake the device, though set lets the system delay it; with no
            // AlarmManager the process still exits, with no restart.
            if (alarmManager != null) {
                // 设置2秒后执行PendingIntent
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP,               // 系统时间，可唤醒设备
                        System.currentTimeMillis() + 2000,  // 2秒后触发
                        pendingIntent                    // 执行的PendingIntent
                );
            }
            // 退出当前进程
            System.exit(1);
        }
    }
}
