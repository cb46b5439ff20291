package com.solvenix.tmplugin;

import static org.junit.Assert.assertEquals;

import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest extends ModuleTestBase {

    @Test
    public void setSessionSetsBaseUrlAndTheNamesThatLogsAndBackupRead() {
        module.setSession(options("baseUrl", "http://127.0.0.1:8080", "userId", "7", "userName", "ann", "deviceName", "nas1"), new Recorder());

        assertEquals("http://127.0.0.1:8080/", OkHttpUtil.baseUrl);
        SPUtil sp = SPUtil.getIns(activity);
        assertEquals("7", sp.getUserId());
        assertEquals("ann", sp.getUserName());
        assertEquals("nas1", sp.getCurrentDeviceName());
    }
}
