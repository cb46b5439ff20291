/*
 * Tracks bytes sent for one file through transferred and reports them in getProgress as JSON. The
 * JSON holds percent, name, size, a time in seconds and a MIME type guessed from the file name,
 * which is null for unknown extensions.
 */
package com.solvenix.tmplugin.file;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

public class Progress {
    private String fileType;
    private File file;
    public long used;

    public Progress(File file) {
        this.file = file;
        fileType = URLConnection.getFileNameMap().getContentTypeFor(
                this.file.getName());
    }

    public JSONObject getProgress() {
        JSONObject json = new JSONObject();
        // This also covers an empty file, where used 0 >= length 0 gives 100 instead of dividing
        // by zero.
        if (used >= file.length()) {
            json.put("percent", 100);
        } else {
            json.put("percent", used * 100 / file.length());
        }
        json.put("name", file.getName());
        json.put("size", file.length());

        BasicFileAttributes attrs;
        try {
            attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            // Creation time in seconds, or lastModified in seconds if the attributes cannot be
            // read.
            long time = attrs.creationTime().toMillis() / 1000;
            json.put("time", time);
        } catch (Exception e) {
            e.printStackTrace();
            json.put("time", file.lastModified() / 1000);
        }
        json.put("type", fileType);
        return json;
    }

    public void transferred(long num) {
        used += num;
    }
}
