package com.solvenix.online;

import android.content.Context;

import com.solvenix.common.util.LogUtil;

/**
 * 网络状态管理类
 * 负责加载和管理原生 Online 库，提供网络相关功能的接口
 */
public class OnlineManager {
    // 加载状态标志
    public static boolean isLoaded = false;

    // Android 应用上下文
    private final Context context;

    // 静态代码块：在类加载时尝试加载原生库
    static {
        // Throwable is caught, not only UnsatisfiedLinkError, so a failed load never stops the
        // class from loading; native methods must then not be called.
        try {
            System.loadLibrary("online");  // 加载 online 动态库
            LogUtil.d("online loadLibrary success");
            // OnlineManagerWrapper reads this flag before every native call.
            isLoaded = true;
        } catch (Throwable e) {
            LogUtil.e("online loadLibrary error:" + e);
            isLoaded = false;
        }
    }

    /**
     * 构造函数
     * @param context Android 应用上下文，会自动转换为 ApplicationContext 避免内存泄漏
     */
    public OnlineManager(Context context) {
        // Only the application context is kept, so no Activity is held.
        this.context = context.getApplicationContext();
    }

    /**
     * 获取应用上下文
     * @return ApplicationContext
     */
    public Context getContext() {
        return context;
    }



    public native void setConfigStore(String configPath);  // 设置配置存储
    public native void setLogLevel(int level);  // 设置日志级别，无返回值
    public native int start(String uxpServerService, String tnasid, String uxpTicket);  // 启动服务
    public native void stop();  // 停止服务
    public native int reverseProxyPort();  // 获取反向代理端口
    public native int tnasConnType();  // 获取 TNAS 连接类型
    public native int tnasConnectStatus();  // 获取 TNAS 连接状态
    public native int status();  // 获取状态
}
