package com.solvenix.tmplugin.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.ModuleTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PublicFileTest extends ModuleTestBase {

    /**
     * Before each test, external storage is reported as mounted, since the ext() files the tests
     * make and check live under it.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates any missing parent folders first, so paths such as "sub/b.txt" can be written in one
     * call.
     */
    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static File ext(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void delFileCallbackOnFolderDeletesOnlyItsDirectFiles() throws Exception {
        File dir = Files.createTempDirectory("del").toFile();
        File a = write(new File(dir, "a.txt"), "a");
        // One level down, so it must survive: deleting a folder takes only the files directly in
        // it.
        File nested = write(new File(dir, "sub/b.txt"), "b");
        Recorder callback = new Recorder();

        module.delFileCallback(options("path", dir.getPath()), callback);

        assertFalse(a.exists());
        assertTrue(nested.exists());
        assertEquals(1, ((JSONObject) callback.last()).getIntValue("code"));
    }

    @Test
    public void getThumbnailWritesAnUprightImageThatFits() throws Exception {
        File image = ext("DCIM/wide.jpg");
        image.getParentFile().mkdirs();
        // Only the size and the orientation tag matter; the pixels are all black.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", image);
        ExifInterface exif = new ExifInterface(image.getPath());
        // Stored as 600x400 landscape pixels; with ROTATE_90 the upright picture is 400x600.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Recorder callback = new Recorder();

        module.getThumbnail(options("sourcePath", image.getPath()), callback);

        JSONObject answer = (JSONObject) callback.last();
        assertEquals(1, answer.getIntValue("numCode"));
        BufferedImage thumbnail = ImageIO.read(new File(answer.getString("path")));
        // 200x300 is the upright 400x600 halved; a thumbnail that ignored the tag would be
        // 300x200.
        assertEquals(200, thumbnail.getWidth());
        assertEquals(300, thumbnail.getHeight());
    }

    @Test
    public void getWChatDownloadFileListsOnlyTheAskedKinds() throws Exception {
        write(ext("Download/WeiXin/report.pdf"), "pdf");
        write(ext("Download/WeiXin/data.bin"), "bin");
        Recorder callback = new Recorder();

        // Only "document" is asked for, so data.bin must be left out.
        module.getWChatDownloadFile(options("media_type", new JSONArray(List.of("document"))), callback);

        List<?> files = (List<?>) callback.last();
        assertEquals(1, files.size());
        assertEquals(ext("Download/WeiXin/report.pdf").getPath(), ((JSONObject) files.get(0)).getString("path"));
    }

    @Test
    public void getWChatDownloadFileWithDocumentsAndOtherListsBoth() throws Exception {
        write(ext("Download/WeiXin/report.pdf"), "pdf");
        write(ext("Download/WeiXin/data.bin"), "bin");
        Recorder callback = new Recorder();

        // Adding "other" also brings in data.bin, which is no document.
        module.getWChatDownloadFile(options("media_type", new JSONArray(List.of("document", "other"))), callback);

        List<?> files = (List<?>) callback.last();
        assertEquals(2, files.size());
    }

    @Test
    public void moveFileToPathOntoATakenNameNumbersIt() throws Exception {
        File first = write(new File(Files.createTempDirectory("one").toFile(), "a.txt"), "first");
        File second = write(new File(Files.createTempDirectory("two").toFile(), "a.txt"), "second");
        Recorder callback = new Recorder();

        module.moveFileToPath(options("filePath", first.getPath()), callback);
        // Both files are named a.txt, so the second must land as a(1).txt beside the first.
        module.moveFileToPath(options("filePath", second.getPath()), callback);

        File dest = ext("Download/TNASmobile");
        assertEquals("first", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("second", new String(Files.readAllBytes(new File(dest, "a(1).txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(new File(dest, "a(1).txt").getPath(), ((JSONObject) callback.last()).getString("path"));
        // The source is gone, so this was a move and not a copy.
        assertFalse(second.exists());
    }

    @Test
    public void movePhotoToCameraMovesIt() throws Exception {
        // The bytes are no real JPEG; only where the file ends up is checked.
        File photo = write(new File(Files.createTempDirectory("shot").toFile(), "p.jpg"), "jpg");
        Recorder callback = new Recorder();

        module.movePhotoToCamera(options("filePath", photo.getPath()), callback);

        assertEquals("Success", callback.last());
        assertTrue(ext("DCIM/Camera/p.jpg").exists());
        assertFalse(photo.exists());
    }

    @Test
    public void permissionSettingOpensTheAppDetails() {
        module.permissionSetting();

        // Robolectric records started activities instead of launching them; this takes the next
        // one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    @Test
    public void unZipFileRefusesAnEntryThatClimbsOut() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/inner.txt"));
            out.write("inner".getBytes(StandardCharsets.UTF_8));
            // Resolves to a file beside out, outside the folder being extracted into.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("escaped".getBytes(StandardCharsets.UTF_8));
        }
        File outPath = new File(dir, "out");
        Recorder callback = new Recorder();

        module.unZipFile(options("filePath", zip.getPath(), "outPath", outPath.getPath()), callback);

        assertEquals(outPath.getPath(), callback.last());
        assertEquals("inner", new String(Files.readAllBytes(new File(outPath, "docs/inner.txt").toPath()), StandardCharsets.UTF_8));
        // The escaping entry must not be written, while docs/inner.txt still is.
        assertFalse(new File(dir, "escaped.txt").exists());
    }

    @Test
    public void watchingBatteryStatusTellsCharging() {
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // Only the status property is set; "Plugged" must come out true from a charging status.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        Recorder callback = new Recorder();

        module.watchingBatteryStatus(callback);

        assertEquals(true, ((JSONObject) callback.last()).get("Plugged"));
    }
}
