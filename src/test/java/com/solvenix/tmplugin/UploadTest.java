package com.solvenix.tmplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.nas.NasServer;
import com.solvenix.tmplugin.upload.FileStreamBody;
import com.solvenix.tmplugin.upload.Progress;
import com.solvenix.tmplugin.upload.StreamBody;
import com.solvenix.tmplugin.upload.UploadFileTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** Uploads to the NAS stand-in on a free loopback port, where parts and blocks are 5 MiB. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ModuleTestBase {
    /**
     * 1 MiB = 1,048,576 bytes. A 5 MiB part is 5,242,880 bytes.
     */
    private static final int MIB = 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private NasServer nas;

    @Before
    public void startNas() throws IOException {
        // Port 0 lets the server pick a free port. Stored files land under the temporary folder
        // "nas".
        nas = NasServer.start(0, tmp.newFolder("nas"));
        // Every upload in this class goes to this server through the session's baseUrl.
        module.setSession(options("baseUrl", nas.baseUrl()), null);
    }

    @After
    public void stopNas() throws IOException {
        nas.stop();
    }

    private File source(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size. Random content makes a
        // missing or misplaced part show up in the byte comparison.
        new Random(size).nextBytes(bytes);
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Upload options that start at part index. isPhotoLog puts the task under the photo path lock,
     * which answers -2010 to a second upload of the same path.
     */
    private JSONObject indexed(File f, int index) {
        return options("filepath", f.getPath(), "path", "/up", "url", nas.baseUrl() + "fileManage/fileUpload",
                "index", index, "isPhotoLog", true);
    }

    private void assertStored(File source) throws IOException {
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(nas.file("/up/" + source.getName()).toPath()));
    }

    /** Waits for answers until one has percent 100, and gives it. */
    private static JSONObject awaitDone(Recorder r) throws InterruptedException {
        for (int n = 1; ; n++) {
            JSONObject answer = (JSONObject) r.await(n, 60000).answers.get(n - 1);
            if (answer.getIntValue("percent") == 100) return answer;
        }
    }

    @Test
    public void uploadPausedAfterItsFirstPartResumesFromTheReportedIndexAndArrivesWhole() throws Exception {
        // 10 MiB + 1000 bytes is three parts: 5 MiB, 5 MiB and 1000 bytes.
        File f = source("three-parts.bin", 10 * MIB + 1000);
        Recorder pause = new Recorder(), failure = new Recorder();
        Recorder progress = new Recorder() {
            @Override
            public void invokeAndKeepAlive(Object data) {
                super.invokeAndKeepAlive(data);
                // Pauses from inside the first progress answer, while the next part is already
                // under way.
                if (answers.size() == 1) module.uploadTaskPause(options("filepath", f.getPath()), pause);
            }
        };
        module.upload(indexed(f, 0), progress, failure);

        int index = ((JSONObject) pause.await(1, 60000).last()).getIntValue("index");
        // Index 2: parts 0 and 1 arrived before the pause took hold, so the resume sends only the
        // last 1000 bytes.
        assertEquals(2, index);
        assertTrue(((JSONObject) progress.answers.get(0)).getIntValue("percent") < 100);
        // The stored file is short of the source, so the pause did stop the task.
        assertFalse(nas.file("/up/three-parts.bin").length() == f.length());

        // A paused photo task keeps its path until clearTaskLock; then the upload resumes at the index.
        module.clearTaskLock();
        Recorder done = new Recorder();
        module.upload(indexed(f, index), done, failure);
        assertEquals(nas.baseUrl() + "fileManage/fileUpload", awaitDone(done).getString("url"));
        assertStored(f);
        assertTrue(failure.answers.isEmpty());
    }

    @Test
    public void abortStopsTheTaskAfterThePartInFlight() throws Exception {
        // Three parts, as above. The abort comes in the first progress answer.
        File f = source("aborted.bin", 10 * MIB + 1000);
        Recorder failure = new Recorder(), aborted = new Recorder();
        Recorder progress = new Recorder() {
            @Override
            public void invokeAndKeepAlive(Object data) {
                super.invokeAndKeepAlive(data);
                if (answers.size() == 1) module.abort(options("filepath", f.getPath()), aborted);
            }
        };
        module.upload(indexed(f, 0), progress, failure);

        JSONObject answer = (JSONObject) failure.await(1, 60000).last();
        // -999 is the failure code for an abort.
        assertEquals(-999, answer.getIntValue("failureCode"));
        assertEquals(1, progress.answers.size());
        // 10 MiB stored means parts 0 and 1 arrived and the 1000-byte last part was never sent.
        assertEquals(10 * MIB, nas.file("/up/aborted.bin").length());
    }

    @Test
    public void missingFileAnswersMinus2007AndAPhotoPathAlreadyRunningMinus2010() throws Exception {
        Recorder failure = new Recorder();
        // A path that does not exist fails at once with -2007.
        module.upload(indexed(new File(tmp.getRoot(), "gone.bin"), 0), new Recorder(), failure);
        assertEquals(-2007, ((JSONObject) failure.await(1, 1000).last()).getIntValue("failureCode"));

        File f = source("twice.bin", 1000);
        Recorder first = new Recorder();
        module.upload(indexed(f, 0), first, new Recorder());
        // Same photo path while the first task runs. await(2) because this recorder already holds
        // the -2007 answer.
        module.upload(indexed(f, 0), new Recorder(), failure);
        assertEquals(-2010, ((JSONObject) failure.await(2, 1000).last()).getIntValue("failureCode"));
        // Lets the first task finish so it does not outlive the test and the server stop.
        awaitDone(first);
    }

    @Test
    public void startUploadFileOfTwoBlocksEndsAt100AndTheStoredFileEqualsTheSource() throws Exception {
        // 5 MiB + 1000 bytes is two blocks. The first answer then comes below 100 percent.
        File f = source("two-blocks.bin", 5 * MIB + 1000);
        Recorder success = new Recorder(), error = new Recorder();
        module.startUploadFile(options("filepath", f.getPath(), "path", "/up"), success, error);

        assertEquals("Success.", awaitDone(success).getString("msg"));
        assertTrue(((JSONObject) success.answers.get(0)).getIntValue("percent") < 100);
        assertStored(f);
        assertTrue(error.answers.isEmpty());
    }

    @Test
    public void secondStartUploadFileOfTheSameFileIsAnsweredByTheCheck() throws Exception {
        File f = source("again.bin", 1000);
        Recorder first = new Recorder(), second = new Recorder();
        // No error callback is passed; the test only reads the success answers.
        module.startUploadFile(options("filepath", f.getPath(), "path", "/up"), first, null);
        assertEquals("Success.", awaitDone(first).getString("msg"));

        module.startUploadFile(options("filepath", f.getPath(), "path", "/up"), second, null);
        JSONObject answer = awaitDone(second);
        // The second start is settled by the check endpoint, which answers without a msg field,
        // instead of a new upload.
        assertEquals(nas.baseUrl() + "fileManage/upload/check", answer.getString("url"));
        assertFalse(answer.containsKey("msg"));
    }

    @Test
    public void pauseOfAOnePartUploadCancelsItsRequest() throws Exception {
        File f = source("one-part.bin", 1000);
        CountDownLatch arrived = new CountDownLatch(1), paused = new CountDownLatch(1);
        // Holds the single request at the server until the pause is sent. That way the pause meets
        // a request in flight, not a finished one.
        nas.route("/fileManage/fileUpload", request -> {
            arrived.countDown();
            // Bounded wait, so a pause that never comes cannot hang the server thread.
            paused.await(10, TimeUnit.SECONDS);
            return new MockResponse().setBody("{\"code\":true}");
        });
        Recorder success = new Recorder(), failure = new Recorder();
        module.upload(indexed(f, 0), success, failure);
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        module.uploadTaskPause(options("filepath", f.getPath()), new Recorder());
        // Released only after the pause, so the answer must be the cancelled call's -1005, never a
        // success.
        paused.countDown();

        assertEquals(-1005, ((JSONObject) failure.await(1, 10000).last()).getIntValue("failureCode"));
        assertTrue(success.answers.isEmpty());
    }

    @Test
    public void failedStartReportsTheOptionsWithoutTheHeaderValues() throws Exception {
        Recorder failure = new Recorder();
        // No filepath gives -2009. The header value must not be echoed back in the failure answer.
        module.upload(options("path", "/up", "url", nas.baseUrl() + "fileManage/fileUpload",
                "header", options("Authorization", "Bearer s3cret")), new Recorder(), failure);
        JSONObject answer = (JSONObject) failure.await(1, 1000).last();
        assertEquals(-2009, answer.getIntValue("failureCode"));
        assertFalse(answer.toJSONString().contains("s3cret"));
    }

    @Test
    public void uploadFileTaskOfThreeChunksSendsThemAll() throws Exception {
        File f = source("task.bin", 10 * MIB + 1000);
        Recorder success = new Recorder(), error = new Recorder();
        // run() on the test thread, so the upload is driven here; the answers are still awaited
        // below.
        new UploadFileTask(f, "/up", nas.baseUrl() + "fileManage/fileUpload", 0, null, new Progress(f),
                success, error, null, false, activity).run();
        awaitDone(success);
        assertStored(f);
        assertTrue(error.answers.isEmpty());
    }

    /** Bodies of a block of 3 GiB (a sparse file) start writing it; the sink stops them at its first bytes. */
    @Test
    public void bodiesOfABlockOver2GiBWriteIt() throws Exception {
        File f = tmp.newFile("sparse.bin");
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // Sets the length without writing, so the file takes no disk space. 3L keeps the
            // arithmetic in long, because 3 × 1024 × 1,048,576 = 3,221,225,472 overflows an int.
            raf.setLength(3L * 1024 * MIB);
        }
        assertWritesAMiB(new StreamBody(f, 0, f.length(), null));
        assertWritesAMiB(new FileStreamBody(f, 0, f.length(), (path, name, size, url, percent, speed) -> { }));
    }

    private static void assertWritesAMiB(RequestBody body) {
        // The sink throws after its first write, so the test proves the body starts writing
        // without reading all 3 GiB.
        BufferedSink sink = Okio.buffer(new ForwardingSink(Okio.blackhole()) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                throw new EOFException("stopped");
            }
        });
        // The "stopped" message shows the exception came from the sink, not from reading the file.
        assertEquals("stopped", assertThrows(EOFException.class, () -> body.writeTo(sink)).getMessage());
    }
}
