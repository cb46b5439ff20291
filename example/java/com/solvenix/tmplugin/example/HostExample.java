package com.solvenix.tmplugin.example;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.online.OnlineService;
import com.solvenix.tmplugin.MediaHost;
import com.solvenix.tmplugin.TMPluginModule;
import com.solvenix.tmplugin.online.TMVPNService;
import com.taobao.weex.annotation.JSMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Does the uni-app host's part, and no more: creates an Activity and the module in it, then calls
 * the module's JS methods by name from a calls file (-Dcalls=FILE) and prints every callback.
 * "$EXT" in the file stands for the external storage folder; a file's content given as "base64:..."
 * is written decoded. "wifi": ADDRESS in the file puts the phone on a Wi-Fi network with that
 * address. Not run by the plain test command.
 * An activity that a call starts is launched as the system would; {"tap": "viewId"} then taps a
 * view in it as the user would, and {"screenshot": "FILE.png"} saves its window (run with
 * -Drobolectric.graphicsMode=NATIVE, or the picture is blank).
 * As the host's script would, a call can wait ("wait" ms at most) "until" a callback line since the
 * call contains a text, and an argument "$method.key" takes that key from the method's last answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnHost.class)
public class HostExample {
    /**
     * Set once the activity and module exist; waitFor runs it on every pass, so no wait may come
     * before that.
     */
    private static Runnable vpnHost;
    /**
     * The last VPN status printed. It starts at 0, so a first status of 0 is never printed.
     */
    private static int vpnStatus;
    /**
     * Every callback line in order. Callbacks can come from the jobs' threads while waitFor reads
     * sublists, hence a copy-on-write list.
     */
    private static final List<String> printed = new CopyOnWriteArrayList<>();
    private static final Map<String, Object> answers = new ConcurrentHashMap<>();
    /**
     * The activity that the last call started. It stays null until a call starts one, so "tap" and
     * "screenshot" need such a call before them.
     */
    private static ActivityController<?> shown;

    @Test
    public void run() throws Exception {
        // Runs send the device search to this machine only, unless the command names another address.
        if (System.getProperty("tmplugin.search.address") == null) {
            System.setProperty("tmplugin.search.address", "127.0.0.1");
        }
        // Read as UTF-8. Without -Dcalls, new File(null) throws NullPointerException.
        String text = new String(Files.readAllBytes(new File(System.getProperty("calls")).toPath()), StandardCharsets.UTF_8);
        // Replaced in the raw text before parsing, so "$EXT" works in keys as well as values, for
        // file paths and for prefs alike.
        text = text.replace("$EXT", MediaHost.storage().getAbsolutePath());
        JSONObject script = JSON.parseObject(text);

        // The host's external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // {path: content}. These are written before the activity and module exist, so they are in
        // place at the first call.
        JSONObject files = script.getJSONObject("files");
        if (files != null) {
            for (Map.Entry<String, Object> f : files.entrySet()) {
                File file = new File(f.getKey());
                // A key needs a folder: a bare file name has no parent, and this line then fails.
                file.getParentFile().mkdirs();
                String value = String.valueOf(f.getValue());
                // The "base64:" prefix is 7 characters, dropped before decoding. Any other value,
                // number or object is written as its String.valueOf text in UTF-8, replacing an
                // existing file.
                Files.write(file.toPath(), value.startsWith("base64:")
                        ? Base64.getDecoder().decode(value.substring(7)) : value.getBytes(StandardCharsets.UTF_8));
            }
        }

        // setup() takes the activity through create, start and resume before the module is made.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TMPluginModule module = new TMPluginModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // The phone joins the Wi-Fi network before MediaHost.register and before any call.
        if (script.containsKey("wifi")) {
            joinWifi(activity, script.getString("wifi"));
        }
        MediaHost.register();
        // The app's own settings ({name: {key: value}}), written as the host app writes them.
        JSONObject prefs = script.getJSONObject("prefs");
        if (prefs != null) {
            for (String prefsName : prefs.keySet()) {
                // commit() writes synchronously, so the values are stored before the first call
                // reads them.
                SharedPreferences.Editor edit = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
                for (Map.Entry<String, Object> e : prefs.getJSONObject(prefsName).entrySet()) {
                    // A non-string is stored as its JSON text: 5 becomes "5", and {"a":1} becomes
                    // "{\"a\":1}".
                    edit.putString(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : JSON.toJSONString(e.getValue()));
                }
                edit.commit();
            }
        }
        // This runs before vpnHost is set, so the run starts with no tun descriptor, no service
        // and no started intent.
        VpnHost.reset();
        vpnHost = () -> VpnHost.step(activity, module);

        ServiceController<OnlineService> online = null;
        JSONArray calls = script.getJSONArray("calls");
        // "calls" is required: without it, calls is null and size() throws.
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // An entry is a copy, a tap, a screenshot or a method call, checked in that order. An
            // entry with several of these keys only does the first.
            JSONArray copy = call.getJSONArray("copy");
            if (copy != null) {
                // The user copies a file into a folder: written beside it under a hidden name, then moved in whole.
                Path to = Paths.get(copy.getString(1));
                // The hidden file sits beside the target: /x/a.jpg is written as /x/.a.jpg.
                // Files.copy fails if that file already exists.
                Path hidden = Files.copy(Paths.get(copy.getString(0)), to.resolveSibling("." + to.getFileName()));
                System.out.println("copy " + copy.toJSONString());
                // ATOMIC_MOVE needs both paths on one file system, or it throws.
                Files.move(hidden, to, StandardCopyOption.ATOMIC_MOVE);
                // Only lines printed after the copy count for "until".
                waitFor(call.getLongValue("wait"), call.getString("until"), printed.size());
                continue;
            }
            if (call.containsKey("tap")) {
                // getIdentifier looks the id name up in the host activity's package. An unknown
                // name gives 0.
                View view = shown.get().findViewById(shown.get().getResources().getIdentifier(call.getString("tap"), "id", activity.getPackageName()));
                System.out.println("tap " + call.getString("tap") + ": " + view.performClick());
                // A tap has no "until", so it waits the whole "wait". A missing "wait" is 0, and
                // waitFor still makes one pass.
                waitFor(call.getLongValue("wait"), null, printed.size());
                continue;
            }
            if (call.containsKey("screenshot")) {
                screenshot(shown.get().getWindow().getDecorView(), new File(call.getString("screenshot")));
                continue;
            }
            String name = call.getString("method");
            JSONArray args = call.getJSONArray("args");
            // The first @JSMethod with this name is used; overloads are not told apart.
            Method method = find(name);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int argIndex = 0;
            int callbackIndex = 0;
            // Parameters are filled by type. Each UniJSCallback gets a printing callback numbered
            // 1, 2, … in order. Every other parameter takes the next arg, or an empty JSONObject
            // once args run out. For httpsRequest with args [{…}], that gives options, callback 1
            // and callback 2.
            for (int p = 0; p < types.length; p++) {
                if (types[p] == UniJSCallback.class) {
                    values[p] = new PrintingCallback(name, ++callbackIndex);
                } else {
                    // fill changes the JSONObject in place before it is passed.
                    values[p] = args != null && argIndex < args.size() ? fill(args.get(argIndex++)) : new JSONObject();
                }
            }
            System.out.println("call " + name + " " + (args == null ? "[]" : args.toJSONString()));
            // Only the first startService while no OnlineService runs builds one; later ones reuse
            // it.
            if (name.equals("startService") && online == null) {
                // Robolectric doesn't create bound services: as the system would, create OnlineService
                // and hand its binder to the connection that the module binds.
                online = Robolectric.buildService(OnlineService.class).create();
                Shadows.shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                        new ComponentName(activity, OnlineService.class), online.get().onBind(null));
            }
            // Taken before invoke, so callbacks fired during the call itself count for "until".
            int from = printed.size();
            method.invoke(module, values);
            // getNextStartedActivity removes the intent from the queue, so each started activity
            // is shown once. Intents without a component are not shown.
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // The system creates and shows the activity that the module started.
                if (shown != null) shown.pause().stop().destroy();
                shown = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
                System.out.println("started " + started.getComponent().getShortClassName() + " " + started.getExtras());
            }
            // This comes after invoke, so the module stops a live OnlineService; the next
            // startService builds a new one.
            if (name.equals("stopService") && online != null) {
                online.destroy();
                online = null;
            }
            waitFor(call.getLongValue("wait"), call.getString("until"), from);
        }
    }

    private static void screenshot(View window, File png) throws Exception {
        // The window must be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name the working folder as its parent.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** The system's connectivity and Wi-Fi services report a Wi-Fi network, as on a phone on Wi-Fi. */
    private static void joinWifi(Activity activity, String address) throws Exception {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities are tied to the active network, so code that asks for the active
        // network's capabilities sees Wi-Fi.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A literal address needs no lookup; a host name would be resolved here.
        Shadows.shadowOf(info).setInetAddress(InetAddress.getByName(address));
        Shadows.shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    private static Method find(String name) {
        // getMethods lists only public methods, inherited ones included.
        for (Method m : TMPluginModule.class.getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(JSMethod.class)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    /** Replaces "$method.key" values with that key of the method's last answer. */
    private static Object fill(Object arg) {
        if (arg instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) arg).entrySet()) {
                // Only top-level string values are replaced; nested objects are left as they are.
                // "$startOnline.url" takes key "url" of startOnline's last answer.
                String v = e.getValue() instanceof String ? (String) e.getValue() : "";
                int dot = v.indexOf('.');
                Object answer = v.startsWith("$") && dot > 0 ? answers.get(v.substring(1, dot)) : null;
                // Without an answer, or when the answer isn't a JSONObject, the literal text
                // stays. A missing key becomes null.
                if (answer instanceof JSONObject) e.setValue(((JSONObject) answer).get(v.substring(dot + 1)));
            }
        }
        return arg;
    }

    /**
     * Keeps the main looper running while the jobs' threads work, until a line since from contains until.
     * Plays the VPN's system part meanwhile, and prints each new VPN status.
     */
    private static void waitFor(long millis, String until, int from) throws InterruptedException {
        // A wait of 0 still gives one pass. Each pass sleeps 10 ms, so "wait": 2000 gives at most
        // about 200 passes.
        long end = System.currentTimeMillis() + millis;
        do {
            // While an activity is shown, time passes on its clock too, as on a device.
            if (shown != null) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            else ShadowLooper.idleMainLooper();
            // The consent screen and the service's started intents are handled on every pass.
            vpnHost.run();
            // The status is read once per pass, so a status that changes and changes back between
            // passes is not printed.
            if (TMVPNService.Companion.getStatus() != vpnStatus) {
                vpnStatus = TMVPNService.Companion.getStatus();
                System.out.println("vpn status " + vpnStatus);
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end
                && (until == null || printed.subList(from, printed.size()).stream().noneMatch(l -> l.contains(until))));
    }

    /**
     * The index tells the callbacks of one call apart, such as success 1 and error 2.
     */
    private static class PrintingCallback implements UniJSCallback {
        private final String method;
        private final int index;

        PrintingCallback(String method, int index) {
            this.method = method;
            this.index = index;
        }

        @Override
        public void invoke(Object data) {
            String line = "callback " + method + " " + index + ": " + JSON.toJSONString(data);
            System.out.println(line);
            // Keyed by method alone: any callback of a method replaces that method's last answer.
            answers.put(method, data);
            printed.add(line);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive answers print the same way; this callback never stops answering.
            invoke(data);
        }
    }
}
