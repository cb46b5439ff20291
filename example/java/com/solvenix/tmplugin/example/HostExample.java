package com.solvenix.tmplugin.example;

import android.app.Activity;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.TMPluginModule;
import com.solvenix.tmplugin.online.TMVPNService;
import com.taobao.weex.annotation.JSMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Does the uni-app host's part, and no more: creates an Activity and the module in it, then calls
 * the module's JS methods by name from a calls file (-Dcalls=FILE) and prints every callback.
 * "$EXT" in the file stands for the external storage folder. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnHost.class)
public class HostExample {
    private int vpnStatus;

    @Test
    public void run() throws Exception {
        String text = new String(Files.readAllBytes(new File(System.getProperty("calls")).toPath()), StandardCharsets.UTF_8);
        text = text.replace("$EXT", Environment.getExternalStorageDirectory().getAbsolutePath());
        JSONObject script = JSON.parseObject(text);

        JSONObject files = script.getJSONObject("files");
        if (files != null) {
            for (Map.Entry<String, Object> f : files.entrySet()) {
                File file = new File(f.getKey());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), String.valueOf(f.getValue()).getBytes(StandardCharsets.UTF_8));
            }
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TMPluginModule module = new TMPluginModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        VpnHost.reset();

        JSONArray calls = script.getJSONArray("calls");
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String name = call.getString("method");
            JSONArray args = call.getJSONArray("args");
            Method method = find(name);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int argIndex = 0;
            int callbackIndex = 0;
            for (int p = 0; p < types.length; p++) {
                if (types[p] == UniJSCallback.class) {
                    values[p] = new PrintingCallback(name, ++callbackIndex);
                } else {
                    values[p] = args != null && argIndex < args.size() ? args.get(argIndex++) : new JSONObject();
                }
            }
            System.out.println("call " + name + " " + (args == null ? "[]" : args.toJSONString()));
            method.invoke(module, values);
            waitFor(call.getLongValue("wait"), activity, module);
        }
    }

    private static Method find(String name) {
        for (Method m : TMPluginModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    /** Keeps the main looper running while the jobs' threads work, and plays the VPN's system part. */
    private void waitFor(long millis, Activity activity, TMPluginModule module) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            VpnHost.step(activity, module);
            if (TMVPNService.Companion.getStatus() != vpnStatus) {
                vpnStatus = TMVPNService.Companion.getStatus();
                System.out.println("vpn status " + vpnStatus);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static class PrintingCallback implements UniJSCallback {
        private final String method;
        private final int index;

        PrintingCallback(String method, int index) {
            this.method = method;
            this.index = index;
        }

        @Override
        public void invoke(Object data) {
            System.out.println("callback " + method + " " + index + ": " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    }
}
