package com.solvenix.tmplugin;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Creates the module in an Activity as the uni-app host does, and records what callbacks receive. */
public abstract class ModuleTestBase {
    protected Activity activity;
    protected TMPluginModule module;

    @Before
    public void createModule() {
        // setup() takes the Activity through create, start and resume, as a host does before
        // calling a module.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new TMPluginModule();
        // The module reaches its context only through this field, so a test may replace it before
        // the first call.
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    protected static JSONObject options(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        // The arguments are key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** A callback that keeps every answer, in order. */
    public static class Recorder implements UniJSCallback {
        /**
         * Callbacks arrive on worker threads while the test thread reads, so the list must be
         * thread-safe.
         */
        public final List<Object> answers = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Recorded the same way as invoke, so tests do not tell one-shot answers from
            // kept-alive ones.
            answers.add(data);
        }

        public Object last() {
            // Null until the first answer arrives.
            return answers.isEmpty() ? null : answers.get(answers.size() - 1);
        }

        /** Runs the main looper until [count] answers came, or fails after [millis]. */
        public Recorder await(int count, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (answers.size() < count) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("expected " + count + " answers, got " + answers);
                }
                // Work posted to the main thread runs only here. Without this, main-thread
                // callbacks never arrive.
                ShadowLooper.idleMainLooper();
                // Gives background threads time to answer between loops.
                Thread.sleep(10);
            }
            return this;
        }
    }
}
