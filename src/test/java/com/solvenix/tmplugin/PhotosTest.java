package com.solvenix.tmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.getPhoto.GetPhoto;
import com.solvenix.tmplugin.getPhoto.GetPhotoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest extends ModuleTestBase {

    private static File image(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A real 2×2 PNG, so that it decodes as an image.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static File video(File dir, String name) throws Exception {
        dir.mkdirs();
        // The first eight bytes of an MP4 header: a box size of 24, then "ftyp".
        return Files.write(new File(dir, name).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}).toFile();
    }

    @Test
    public void getAllPhotoByTypeGroupsImagesByFolderWithCounts() throws Exception {
        File ext = MediaHost.storage();
        image(new File(ext, "DCIM/Camera"), "a.png");
        image(new File(ext, "DCIM/Camera"), "b.png");
        video(new File(ext, "DCIM/Camera"), "c.mp4");
        image(new File(ext, "Pictures/Shots"), "d.png");
        MediaHost.register();
        Recorder callback = new Recorder();

        // Type 1 counts images only, so c.mp4 does not add to Camera's count of 2.
        module.getAllPhoto(options("type", 1), callback);

        List<?> albums = (List<?>) callback.await(1, 10000).last();
        Map<String, Integer> counts = new HashMap<>();
        for (Object o : albums) {
            JSONObject album = (JSONObject) o;
            counts.put(album.getString("folder"), album.getInteger("image_count"));
        }
        // Albums are keyed by the last folder name, not the full path.
        assertEquals(Map.of("Camera", 2, "Shots", 1), counts);
    }

    @Test
    public void getAllPhotoByFolderSendsEachFileOnceThenEnds() throws Exception {
        File dir = Files.createTempDirectory("album").toFile();
        File a = image(dir, "a.png");
        File b = image(dir, "b.png");
        File c = video(dir, "c.mp4");
        // Hidden files and zero-byte files must not be sent.
        image(dir, ".hidden.png");
        new File(dir, "empty.png").createNewFile();
        Recorder callback = new Recorder();

        module.getAllPhoto(options("folder", new JSONArray(List.of(dir.getPath()))), callback);

        long end = System.currentTimeMillis() + 10000;
        // Files can come in several batches. An item with an empty path marks the end.
        while (!paths(callback).contains("") && System.currentTimeMillis() < end) {
            callback.await(callback.answers.size() + 1, 10000);
        }
        // The extra wait catches anything sent after the end marker.
        Thread.sleep(1500);
        List<String> paths = paths(callback);
        assertEquals(4, paths.size());
        assertTrue(paths.containsAll(List.of(a.getPath(), b.getPath(), c.getPath())));
        // The end marker comes last, after the three files.
        assertEquals("", paths.get(3));
        Recorder stopped = new Recorder();
        module.stopFetchPhoto(stopped);
        assertEquals("Stop fetch photos thread success!", stopped.last());
    }

    private static List<String> paths(Recorder batches) {
        List<String> paths = new ArrayList<>();
        for (Object batch : batches.answers) {
            for (Object item : (List<?>) batch) paths.add(((JSONObject) item).getString("path"));
        }
        return paths;
    }

    private static File many(String name, int count) throws Exception {
        File dir = Files.createTempDirectory(name).toFile();
        // One-byte files: only the count matters. 20000 of them keep the first scan busy.
        for (int i = 0; i < count; i++) Files.write(new File(dir, i + ".png").toPath(), new byte[]{1});
        return dir;
    }

    private static List<String> untilEnd(Recorder callback) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!paths(callback).contains("") && System.currentTimeMillis() < end) Thread.sleep(50);
        Thread.sleep(1500);
        return paths(callback);
    }

    /** A second folder request while the first still scans a big folder gets its own file and one end. */
    private void secondRequestGetsOnlyItsOwnFiles(BiConsumer<JSONObject, UniJSCallback> getAllPhoto) throws Exception {
        File big = many("big", 20000);
        File small = Files.createTempDirectory("small").toFile();
        File a = image(small, "a.png");
        Recorder second = new Recorder();

        getAllPhoto.accept(options("folder", new JSONArray(List.of(big.getPath()))), new Recorder());
        // Lets the first scan get under way before the second request arrives.
        Thread.sleep(300);
        getAllPhoto.accept(options("folder", new JSONArray(List.of(small.getPath()))), second);

        try {
            // Only a and a single end marker may come, with nothing from the big folder.
            assertEquals(List.of(a.getPath(), ""), untilEnd(second));
        } finally {
            // Runs even if the assertion fails, so 20000 files are not left behind.
            for (File f : big.listFiles()) f.delete();
            big.delete();
        }
    }

    @Test
    public void secondFolderRequestGetsOnlyItsOwnFiles() throws Exception {
        secondRequestGetsOnlyItsOwnFiles(module::getAllPhoto);
        module.stopFetchPhoto(new Recorder());
    }

    @Test
    public void secondFolderRequestOfGetPhotoGetsOnlyItsOwnFiles() throws Exception {
        secondRequestGetsOnlyItsOwnFiles((o, c) -> GetPhoto.getSingleton().getAllPhoto(activity, o, c));
        GetPhoto.getSingleton().stopFetchPhoto(null, new Recorder());
    }

    @Test
    public void folderBatchesKeepComingAfterEmptySecondsBetweenThem() throws Exception {
        File one = Files.createTempDirectory("one").toFile();
        File two = Files.createTempDirectory("two").toFile();
        File a = image(one, "a.png");
        File b = image(two, "b.png");
        Recorder util = new Recorder();
        Recorder photo = new Recorder();
        // An empty folder list starts the sender idle. Later getPhotoList calls feed it.
        module.getAllPhoto(options("folder", new JSONArray()), util);
        GetPhoto.getSingleton().getAllPhoto(activity, options("folder", new JSONArray()), photo);

        // More than 10 s idle before the first list and 11 s between the lists. The sender must
        // survive these empty spells.
        Thread.sleep(10500);
        GetPhotoUtil.getSingleton().getPhotoList(new JSONArray(List.of(one.getPath())));
        GetPhoto.getSingleton().getPhotoList(new JSONArray(List.of(one.getPath())));
        Thread.sleep(11000);
        GetPhotoUtil.getSingleton().getPhotoList(new JSONArray(List.of(two.getPath())));
        GetPhoto.getSingleton().getPhotoList(new JSONArray(List.of(two.getPath())));
        Thread.sleep(2000);

        module.stopFetchPhoto(new Recorder());
        GetPhoto.getSingleton().stopFetchPhoto(null, new Recorder());
        // Each list gets its own file followed by its own end marker.
        assertEquals(List.of(a.getPath(), "", b.getPath(), ""), paths(util));
        assertEquals(List.of(a.getPath(), "", b.getPath(), ""), paths(photo));
    }

    @Test
    public void getPhotoListsListsEveryFile() throws Exception {
        File ext = MediaHost.storage();
        File a = image(new File(ext, "DCIM/Camera"), "a.png");
        File b = image(new File(ext, "DCIM/Camera"), "b.png");
        File c = video(new File(ext, "Movies"), "c.mp4");
        MediaHost.register();
        Recorder callback = new Recorder();

        module.getPhotoLists(new JSONObject(), callback);

        Map<String, Boolean> listed = new HashMap<>();
        for (Object o : (List<?>) callback.await(1, 10000).last()) {
            for (Object item : ((JSONObject) o).getJSONArray("image_paths")) {
                listed.put(((JSONObject) item).getString("path"), ((JSONObject) item).getBoolean("isImage"));
            }
        }
        assertEquals(Map.of(a.getPath(), true, b.getPath(), true, c.getPath(), false), listed);
    }

    @Test
    public void watchedFolderReportsNewFileOfAskedTypeOnly() throws Exception {
        File dir = Files.createTempDirectory("watched").toFile();
        File outside = Files.createTempDirectory("made").toFile();
        Recorder first = new Recorder();
        Recorder callback = new Recorder();
        module.createListenDirectory(options("folder", new JSONArray(List.of(dir.getPath())),
                "media_type", new JSONArray(List.of("image"))), first);
        // The watcher starts on another thread; this wait lets it begin before the files arrive.
        Thread.sleep(1000);
        // New-file events go to this callback, not to the one given at creation.
        module.refreshListenDirectoryCallback(callback);

        // Atomic moves make each file appear complete at once. The video must not be reported,
        // because only "image" was asked for.
        Files.move(video(outside, "v.mp4").toPath(), new File(dir, "v.mp4").toPath(), StandardCopyOption.ATOMIC_MOVE);
        Files.move(image(outside, "p.png").toPath(), new File(dir, "p.png").toPath(), StandardCopyOption.ATOMIC_MOVE);

        JSONObject item = (JSONObject) callback.await(1, 5000).last();
        // This wait shows that nothing more arrives after the image.
        Thread.sleep(500);
        assertEquals(1, callback.answers.size());
        assertTrue(first.answers.isEmpty());
        assertEquals(new File(dir, "p.png").getPath(), item.getString("path"));
        // "folder" holds the folder's name, not its path.
        assertEquals(dir.getName(), item.getString("folder"));
        assertTrue(item.getBooleanValue("isImage"));
        assertFalse(item.getBooleanValue("isEnd"));
        Recorder stopped = new Recorder();
        module.stopListenDirectory(new JSONObject(), stopped);
        assertEquals("stop success", stopped.last());
    }

    @Test
    public void watcherFailureOnItsThreadAnswersError() throws Exception {
        Recorder noFolder = new Recorder();
        Recorder notText = new Recorder();

        module.createListenDirectory(options("media_type", new JSONArray(List.of("image"))), noFolder);
        // A number where a path string is expected.
        module.createListenDirectory(options("folder", new JSONArray(List.of(5)),
                "media_type", new JSONArray(List.of("image"))), notText);

        // Failures on the watcher thread are answered through the callback given to
        // createListenDirectory.
        assertEquals("PhotoObserver error", noFolder.await(1, 5000).last());
        assertEquals("PhotoObserver error", notText.await(1, 5000).last());
    }

    @Test
    public void getVideoFirstFrameOfMissingFileAnswersMinusSix() {
        Recorder callback = new Recorder();

        module.getVideoFirstFrame(options("path", "/no/such/video.mp4"), callback);

        // A missing file answers numCode -6.
        assertEquals(-6, ((JSONObject) callback.last()).getIntValue("numCode"));
    }
}
