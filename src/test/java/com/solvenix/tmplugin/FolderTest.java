package com.solvenix.tmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Runs under Robolectric because the module works through an Android Activity and its context.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest extends ModuleTestBase {

    @Test
    public void getFolderListsEntriesWithoutHiddenFiles() throws Exception {
        File dir = Files.createTempDirectory("folder").toFile();
        Files.write(new File(dir, "a.txt").toPath(), new byte[]{1, 2, 3});
        new File(dir, "sub").mkdir();
        // The dot-file is created so that a count of two proves hidden entries are left out.
        new File(dir, ".hidden").createNewFile();
        Recorder callback = new Recorder();

        module.getFolder(options("path", dir.getPath()), callback);

        List<?> entries = (List<?>) callback.last();
        // Only a.txt and sub may be listed; .hidden must not be.
        assertEquals(2, entries.size());
        for (Object e : entries) {
            JSONObject entry = (JSONObject) e;
            assertTrue(entry.keySet().containsAll(List.of("isDirectory", "name", "parent", "path", "timestamp", "size")));
            // Only two names can reach this point, so anything not named a.txt has to be the
            // directory.
            if (entry.getString("name").equals("a.txt")) {
                assertEquals(3L, entry.getLongValue("size"));
            } else {
                assertEquals("sub", entry.getString("name"));
                assertTrue(entry.getBooleanValue("isDirectory"));
            }
        }
    }

    @Test
    public void createNewFolderCreatesIt() throws Exception {
        File target = new File(Files.createTempDirectory("folder").toFile(), "made");
        Recorder callback = new Recorder();

        module.createNewFolder(options("fileName", target.getPath()), callback);

        assertTrue(target.isDirectory());
        assertEquals("Create directory is success!", callback.last());
    }

    @Test
    public void createNewFolderThatCannotBeMadeAnswersFailure() throws Exception {
        File dir = Files.createTempDirectory("folder").toFile();
        Recorder callback = new Recorder();

        // The first path already exists and the second has a missing parent. Both must fail, so
        // missing parents are never created.
        module.createNewFolder(options("fileName", dir.getPath()), callback);
        module.createNewFolder(options("fileName", new File(dir, "no/such").getPath()), callback);

        // The failure text starts with a space and is matched exactly as it stands.
        assertEquals(List.of(" Create directory is false!", " Create directory is false!"), callback.answers);
    }

    @Test
    public void createNewFolderWithoutNameAnswersFailure() {
        Recorder callback = new Recorder();

        // With no "fileName" key at all, the answer is the same failure text rather than an
        // exception.
        module.createNewFolder(new JSONObject(), callback);

        assertEquals(" Create directory is false!", callback.last());
    }
}
