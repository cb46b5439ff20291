package com.solvenix.tmplugin.sys;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Watches the external MediaStore files collection and copies each changed office document into
 * the app's "changes" directory, then reports it to the JS callback.
 */
public class WatchingFileChange extends ContentObserver {
    private String TAG = "WatchingFile";
    private Context context;
    private UniJSCallback callback;

    public WatchingFileChange(Handler handler) {
        super(handler);
    }

    private void registerContentObservers() {
        Uri uri = MediaStore.Files.getContentUri("external");
        context.getContentResolver().registerContentObserver(uri, true, this);
    }

    @Override
    public void onChange(boolean selfChange, @Nullable Uri uri, int flags) {
        super.onChange(selfChange, uri, flags);
        // Only change events whose flags equal 4 are handled; all other notifications are ignored.
        if (flags == ContentResolver.NOTIFY_INSERT) {
            saveDataFromUri(uri, flags);
        }
    }

    //监听文件发生变化并保存本地文件
    public void saveDataFromUri(Uri uri, int flags) {
        // The directory is emptied before each copy, so it never holds more than the latest file.
        File file = context.getExternalFilesDir("changes");
        File[] listFiles = file.listFiles();
        for (int i = 0; i < listFiles.length; i++) {
            listFiles[i].delete();
        }
        if (!file.exists()) {
            file.mkdir();
        }
        try {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
            String name = documentFile.getName();
            if (PublicFile.isOfficeFile(name)) {
                // The saved file is named after the document's display name, so a name containing
                // ".." could point outside the directory.
                File savedFile = new File(file.getAbsolutePath() + File.separator + name);
                String basePath = file.getCanonicalPath() + File.separator;
                // Canonical paths resolve "..", so a name that escapes the "changes" directory is
                // dropped before anything is written.
                if (!savedFile.getCanonicalPath().startsWith(basePath)) {
                    return;
                }
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                FileOutputStream fileOutputStream = new FileOutputStream(savedFile);
                byte[] buffer = new byte[1024];

                while (true) {
                    int read = inputStream.read(buffer);
                    if (-1 == read) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                inputStream.close();
                fileOutputStream.flush();
                fileOutputStream.close();
                JSONObject json = new JSONObject();
                json.put("path", savedFile.getPath());
                json.put("size", savedFile.length());
                json.put("parent", savedFile.getParent());
                Path path = savedFile.toPath();
                BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
                // The timestamp is in whole seconds, for example 1700000000123 ms becomes
                // "1700000000".
                json.put("timestamp", Long.toString(attr.creationTime().toMillis() / 1000));
                try {
                    // The folder is the second-to-last path segment, which here is "changes".
                    String[] split = savedFile.getPath().split("/");
                    json.put("folder", split[split.length - 2]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("result", json.toJSONString());
                // Keep-alive lets the same JS callback receive every later change.
                callback.invokeAndKeepAlive(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before any change arrives, because registration happens here and onChange
     * relies on context and callback being set.
     */
    public void setContext(Context ct, UniJSCallback callback) {
        context = ct;
        this.callback = callback;
        registerContentObservers();
    }

    public void unregisterContentObservers() {
        context.getContentResolver().unregisterContentObserver(this);
    }
}
