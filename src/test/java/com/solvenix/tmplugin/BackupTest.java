package com.solvenix.tmplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.BatteryManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.nas.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends ModuleTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Held checks wait on this latch; stop() counts it down so no request stays blocked after a
     * test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private NasServer nas;
    private File ext;

    @Before
    public void startNas() throws Exception {
        ext = MediaHost.storage();
        nas = NasServer.start(0, tmp.newFolder("nas"));
        module.setSession(options("baseUrl", nas.baseUrl(), "userId", "u1"), null);
        // Kept at 80 so runs are not refused; lowBatteryIsRefused drops it to 10, below the
        // settings' electricity of 20.
        battery(80);
    }

    @After
    public void stop() throws Exception {
        // Cancel first, then free held checks, then stop the server, so no upload thread is left
        // waiting on it.
        module.cancelAllBackup();
        release.countDown();
        nas.stop();
    }

    @Test
    public void albumBackupStoresEveryPhotoAndASecondRunFindsNothingNew() throws Exception {
        // The .txt file and the photo in sub/ must not be uploaded, as the later asserts check.
        File a = photo("DCIM/Camera/a.jpg", 3000, 1), b = photo("DCIM/Camera/b.jpg", 5000, 2), c = photo("DCIM/Camera/c.png", 100, 3);
        photo("DCIM/Camera/note.txt", 10, 4);
        photo("DCIM/Camera/sub/deep.jpg", 10, 5);
        settings("u1", "DCIM/Camera");
        MediaHost.register();

        JSONObject end = awaitEnd(start("album"));
        assertEquals(7, end.getIntValue("backupStatus"));
        assertEquals(3, end.getIntValue("complete"));
        for (File f : new File[]{a, b, c}) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(nas.file("backup/Camera/" + f.getName()).toPath()));
        }
        assertFalse(nas.file("backup/Camera/note.txt").exists());
        assertFalse(nas.file("backup/Camera/deep.jpg").exists());

        Thread.sleep(500); // the ended run's upload loop reports its last status once more as it leaves
        // The second run over the same photos ends with 6.
        assertEquals(6, awaitEnd(start("album")).getIntValue("backupStatus"));
    }

    @Test
    public void wechatBackupReportsProgressAndSendsLocalBlocksOf5MiB() throws Exception {
        photo("Download/WeiXin/big.jpg", 6 * 1024 * 1024, 1);
        settings("u1wechat", "Download/WeiXin");
        MediaHost.register();
        List<Long> blocks = new CopyOnWriteArrayList<>();
        // There is one check per block: 6 MiB is split as 5 MiB then 1 MiB.
        nas.route("/fileManage/upload/check", request -> {
            JSONObject check = JSON.parseObject(request.getBody().readUtf8());
            blocks.add(check.getLongValue("block_size"));
            return answer(check.getLongValue("offset") == 0 ? 0 : 1); // the first block is already there
        });
        Recorder progress = new Recorder();
        // Registered before the start, so the first answer is the first report: 5 of 6 MiB, or 83
        // percent in integer division.
        module.getCurrentBackupPhotoProgress(options("serverType", "wechat", "isOut", false, "times", 0), progress, progress);

        assertEquals(7, awaitEnd(start("wechat")).getIntValue("backupStatus"));
        assertEquals(List.of(5L * 1024 * 1024, 1024L * 1024), blocks);
        JSONObject first = (JSONObject) progress.answers.get(0), last = (JSONObject) progress.last();
        assertEquals("wechat", first.getString("serverType"));
        assertEquals(5 * 100 / 6, first.getIntValue("percent"));
        assertEquals(100, last.getIntValue("percent"));
        assertEquals(6 * 1024 * 1024, nas.file("wechat/WeiXin/big.jpg").length());
    }

    @Test
    public void lowBatteryIsRefused() throws Exception {
        photo("DCIM/Camera/a.jpg", 10, 1);
        settings("u1", "DCIM/Camera");
        battery(10);

        JSONObject end = awaitEnd(start("album"));
        assertEquals(5, end.getIntValue("backupStatus"));
        assertEquals(-997, end.getJSONObject("errorData").getIntValue("failureCode"));
    }

    @Test
    public void startWhileABackupRunsIsRefused() throws Exception {
        Recorder status = holdChecks(1);
        module.startBackup(options("serverType", "album", "header", options("token", "t")));
        release.countDown();

        JSONObject end = awaitEnd(status);
        assertEquals(7, end.getIntValue("backupStatus"));
        // The refused second start adds no further status 1.
        assertEquals(1, statuses(status).stream().filter(s -> s == 1).count());
    }

    @Test
    public void cancelBackupEndsWithStatus8() throws Exception {
        Recorder status = holdChecks(1);
        module.cancelBackup(options("serverType", "album"));

        assertEquals(8, awaitEnd(status).getIntValue("backupStatus"));
    }

    @Test
    public void getCurrentTaskAnswersTheWindowAsked() throws Exception {
        holdChecks(5);
        Recorder tasks = new Recorder();
        // Five tasks ordered p5 to p1; the window from 1 up to 4, end excluded, gives p4, p3, p2.
        module.getCurrentTask(options("serverType", "album", "start", 1, "end", 4), tasks);

        JSONObject answer = (JSONObject) tasks.await(1, 1000).last();
        assertEquals(4, answer.getIntValue("backupStatus"));
        // Running tasks (newest first: p5, p4, p3) come before pending ones (p2, p1).
        List<String> names = answer.getJSONArray("taskLists").stream()
                .map(t -> ((JSONObject) t).getString("name")).collect(Collectors.toList());
        assertEquals(List.of("p4.jpg", "p3.jpg", "p2.jpg"), names);
    }

    @Test
    public void cancelWhileTheQuotaOrTheFolderIsAskedEndsWith8() throws Exception {
        photo("DCIM/Camera/a.jpg", 10, 1);
        settings("u1", "DCIM/Camera");
        MediaHost.register();
        for (String step : List.of("/fileManage/CheckQuota", "/fileManage/CreateFolder")) {
            CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
            nas.route(step, request -> {
                asked.countDown();
                answer.await(20, TimeUnit.SECONDS);
                return new MockResponse().setBody(options("code", true, "data", true).toJSONString());
            });
            Recorder status = start("album");
            // The cancel must arrive while the step's request is still unanswered.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            module.cancelBackup(options("serverType", "album"));
            answer.countDown();
            assertEquals(step, 8, awaitEnd(status).getIntValue("backupStatus"));
        }
    }

    @Test
    public void aUserWithoutSettingsGetsNoBackupAfterAnotherUsersRun() throws Exception {
        photo("DCIM/Camera/a.jpg", 10, 1);
        settings("u1", "DCIM/Camera");
        MediaHost.register();
        assertEquals(7, awaitEnd(start("album")).getIntValue("backupStatus"));
        Thread.sleep(500); // the ended run's upload loop reports its last status once more as it leaves

        // u2 has no stored settings, so its start sends no status within the second waited.
        module.setSession(options("baseUrl", nas.baseUrl(), "userId", "u2"), null);
        Recorder status = start("album");
        Thread.sleep(1000);
        assertEquals(List.of(), status.answers);
    }

    @Test
    public void uploadsEndingWhileTheLoopWaitsBetweenStartsStillEndTheBackup() throws Exception {
        photo("DCIM/Camera/p1.jpg", 100, 1);
        photo("DCIM/Camera/p2.jpg", 100, 2);
        settings("u1", "DCIM/Camera");
        MediaHost.register();
        CountDownLatch asked = new CountDownLatch(2);
        nas.route("/fileManage/upload/check", request -> {
            asked.countDown();
            release.await(90, TimeUnit.SECONDS); // held until the test lets both go, however late the second starts
            return new MockResponse().setBody(options("code", false, "code_num", 1, "msg", "refused").toJSONString());
        });
        Holding error = new Holding(), status = new Holding();
        module.getCurrentBackupPhotoProgress(options("serverType", "album", "isOut", false, "times", 30000), new Recorder(), error);
        start("album");
        assertTrue(asked.await(90, TimeUnit.SECONDS)); // both uploads run (the second 30 s after the first); the loop then waits up to 30 s
        Thread.sleep(1500); // the late status 4 is out of the way

        // The callbacks hold the backup's lock, so both uploads come to finish one right after the other.
        release.countDown();
        // The first upload to end is now stuck in its error callback, holding the backup's lock.
        assertTrue(error.held.await(10, TimeUnit.SECONDS));
        Thread.sleep(500);
        // Run on another thread because registering may wait on that lock.
        new Thread(() -> module.getBackupStatus(options("serverType", "album"), status, status)).start();
        Thread.sleep(500);
        error.go.countDown();
        assertTrue(status.held.await(10, TimeUnit.SECONDS));
        Thread.sleep(500);
        status.go.countDown();
        // Both uploads ended while the loop waited, yet the run still ends with 7.
        assertEquals(7, awaitEnd(status).getIntValue("backupStatus"));
    }

    /** A callback that holds its caller on its first answer until let go, as a slow page would. */
    private static class Holding extends Recorder {
        /**
         * Only the first answer is held; later ones pass straight through.
         */
        final CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);

        @Override
        public void invokeAndKeepAlive(Object data) {
            super.invokeAndKeepAlive(data);
            if (held.getCount() == 0) return;
            held.countDown();
            try {
                go.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts an album backup of count photos whose checks wait for release; answers once uploads run. */
    private Recorder holdChecks(int count) throws Exception {
        for (int i = 1; i <= count; i++) photo("DCIM/Camera/p" + i + ".jpg", 100, i);
        settings("u1", "DCIM/Camera");
        MediaHost.register();
        nas.route("/fileManage/upload/check", request -> {
            release.await(20, TimeUnit.SECONDS);
            return answer(2);
        });
        Recorder status = start("album");
        // Reads answers one by one, up to 10 s each, until one reports status 4.
        for (int n = 1; statuses(status.await(n, 10000)).get(n - 1) != 4; n++) ;
        return status;
    }

    private void battery(int percent) {
        shadowOf(activity.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    /** A file on storage with random bytes; a higher order is modified later. */
    private File photo(String path, int size, int order) throws Exception {
        File f = new File(ext, path);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with order makes each file's bytes repeatable and different from the others.
        new Random(order).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        // Order 1 is 9 minutes old and order 5 is 5 minutes old; orders up to 10 stay in the past.
        f.setLastModified(System.currentTimeMillis() - (10 - order) * 60_000L);
        return f;
    }

    /** The settings that the app writes for its backup, under key. */
    private void settings(String key, String album) {
        // Keys ending in "wechat" back up under /wechat, all others under /backup.
        JSONObject s = options("path", "/" + (key.endsWith("wechat") ? "wechat" : "backup"),
                "albums", new JSONArray(List.of(new File(ext, album).getPath())), "electricity", 20, "only_wifi", 0,
                "strategy", 0, "group", 1, "backupContent", new JSONArray(List.of("photo")), "operation_type", 0);
        // commit writes synchronously, so the settings are stored before any backup starts.
        activity.getSharedPreferences("backupSetting", Context.MODE_PRIVATE).edit().putString(key, s.toJSONString()).commit();
    }

    private Recorder start(String serverType) {
        Recorder status = new Recorder();
        // The status callback is set before the start so no early status is missed.
        module.getBackupStatus(options("serverType", serverType), status, status);
        module.startBackup(options("serverType", serverType, "header", options("token", "t")));
        return status;
    }

    private static JSONObject awaitEnd(Recorder status) throws InterruptedException {
        for (int n = 1; ; n++) {
            // Answers are checked in order, waiting up to 20 s for each, until one has isEnd.
            JSONObject s = (JSONObject) status.await(n, 20000).answers.get(n - 1);
            if (s.getBooleanValue("isEnd")) return s;
        }
    }

    private static List<Integer> statuses(Recorder status) {
        return status.answers.stream().map(s -> ((JSONObject) s).getIntValue("backupStatus")).collect(Collectors.toList());
    }

    private static MockResponse answer(int upload) {
        return new MockResponse().setBody(options("code", true, "data", options("upload", upload)).toJSONString());
    }
}
