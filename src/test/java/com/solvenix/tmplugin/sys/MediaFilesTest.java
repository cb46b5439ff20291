package com.solvenix.tmplugin.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.MediaHost;
import com.solvenix.tmplugin.ModuleTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs that read the media store, on the host's media provider (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest extends ModuleTestBase {
    private File storage;

    @Before
    public void startMediaStore() throws Exception {
        // Each test gets the storage root and a media provider registered before any file is
        // added.
        storage = MediaHost.storage();
        MediaHost.register();
    }

    private File write(String path, String text) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Writes a file and tells the media store, as the system's scanner would; dateAdded null is now. */
    private File add(Uri collection, String path, Long dateAdded) throws Exception {
        // Each file holds its own path, so files differ in content and size.
        File file = write(path, path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        // DATE_ADDED is in seconds, as in MediaStore.
        if (dateAdded != null) values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        activity.getContentResolver().insert(collection, values);
        return file;
    }

    private static List<String> paths(Object answer) {
        List<String> paths = new ArrayList<>();
        for (Object o : (List<?>) answer) paths.add(((JSONObject) o).getString("path"));
        return paths;
    }

    @Test
    public void getAudioFilesListsTheAudio() throws Exception {
        File song = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", null);
        Recorder callback = new Recorder();

        module.getAudioFiles(callback);

        List<?> files = (List<?>) callback.last();
        assertEquals(List.of(song.getPath()), paths(files));
        assertEquals(song.length(), ((JSONObject) files.get(0)).getLongValue("size"));
        assertEquals("song.mp3", ((JSONObject) files.get(0)).getString("name"));
    }

    @Test
    public void searchRecentShotReturnsOnlyFilesNewerThanTheExit() throws Exception {
        // Seconds, one hour before now.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/old.jpg", hourAgo);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/old.mp4", hourAgo);
        // The exit time falls between the old and new files. Only files added after it may be
        // returned.
        module.saveExitAppTimes();
        File shot = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/new.jpg", null);
        File clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/new.mp4", null);
        // Newer than the exit but outside the asked folder, so it must not be listed.
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/elsewhere.jpg", null);
        Recorder callback = new Recorder();

        module.searchRecentShot(options("folder", new JSONArray(List.of(shot.getParent()))), callback);

        // Images come before videos in the answer.
        assertEquals(List.of(shot.getPath(), clip.getPath()), paths(callback.last()));
    }

    @Test
    public void getOfficeFileReturnsOnlyTheAskedKinds() throws Exception {
        Uri files = MediaStore.Files.getContentUri("external");
        File pdf = add(files, "Documents/a.pdf", null);
        File word = add(files, "Documents/b.docx", null);
        add(files, "Documents/c.txt", null);
        add(files, "Documents/d.xlsx", null);
        Recorder callback = new Recorder();

        // "pdf" and "world" must give the .pdf and .docx files but not .txt or .xlsx.
        module.getOfficeFile(options("file_type", new JSONArray(List.of("pdf", "world"))), callback);

        List<String> paths = paths(callback.last());
        // Sorted first, since the answer's order is not fixed.
        paths.sort(null);
        assertEquals(List.of(pdf.getPath(), word.getPath()), paths);
        // folder is the name of the file's parent directory.
        assertEquals("Documents", ((JSONObject) ((List<?>) callback.last()).get(0)).getString("folder"));
    }

    @Test
    public void aNewAudioFileIsCopiedAndReported() throws Exception {
        Recorder callback = new Recorder();
        module.watchAudioChange(callback);

        File song = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/new.mp3", null);

        JSONObject report = (JSONObject) callback.await(1, 5000).last();
        File copy = new File(report.getString("path"));
        // A new audio file is copied under the app's "audio" files directory with its own name.
        assertEquals(new File(activity.getExternalFilesDir("audio"), "new.mp3"), copy);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("audio", report.getString("folder"));

        module.stopWatchingAudioChange();
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/later.mp3", null);
        // Runs any pending change notice, so a report after stopping would be caught.
        ShadowLooper.idleMainLooper();
        assertEquals(1, callback.answers.size());
    }

    @Test
    public void aNewOfficeDocumentIsCopiedAndReportedAndOtherFilesAreNot() throws Exception {
        Recorder callback = new Recorder();
        module.watchFileChange(callback);

        // Added before the document. A report for it would make the count below 2.
        add(MediaStore.Files.getContentUri("external"), "Download/data.bin", null);
        File doc = add(MediaStore.Files.getContentUri("external"), "Download/plan.docx", null);

        JSONObject report = (JSONObject) callback.await(1, 5000).last();
        // Lets a possible second report arrive before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(1, callback.answers.size());
        File copy = new File(report.getString("path"));
        assertEquals(new File(activity.getExternalFilesDir("changes"), "plan.docx"), copy);
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(copy.toPath()));

        module.stopWatchingFileChange();
        add(MediaStore.Files.getContentUri("external"), "Download/later.pdf", null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, callback.answers.size());
    }
}
