/*
 * Streams one chunk of a file as an OkHttp request body of type application/octet-stream. The
 * constructor shortens the chunk to the bytes left after offset. writeTo skips to offset and
 * copies the chunk in reads of up to 1 MiB, reporting whole-file progress at most about once a
 * second.
 */
package com.solvenix.tmplugin.file;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvenix.common.util.LogUtil;
import com.solvenix.common.util.OkHttpUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class FileStreamBody extends RequestBody {

    private final MediaType mediaType = MediaType.parse("application/octet-stream");

    private static final int bufferLength = 1024 * 1024;
    // 源文件分片信息
    private File file;
    private long offset;
    private long contentLength;
    private final ProgressListener progressListener;

    public FileStreamBody(File file, long offset, long contentLength, ProgressListener progressListener) {
        super();
        this.file = file;
        this.offset = offset;
        this.contentLength = contentLength;
        this.progressListener = progressListener;
        // 若 起始点+分片大小 大于文件大小，contentLength为剩余部分
        long remain = file.length() - this.offset;
        if (remain < 0) {
            throw new IllegalArgumentException("File block out of bounds");
        } else if (remain < this.contentLength) {
            // For example, a 12 MiB file with offset 10 MiB and contentLength 5 MiB sends 2 MiB.
            this.contentLength = remain;
        }
    }

    @Override
    public long contentLength() {
        return this.contentLength;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) {
        try {
            BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(Paths.get(file.getPath())));
            long currentRead = 0;
            long total = 0;
            // skip may move fewer bytes than asked, so it is repeated; a skip of 0 ends the loop
            // so it cannot spin at end of file.
            while (total < offset) {
                long skip = inputStream.skip(offset - total);
                if (skip == 0) {
                    break;
                }
                total += skip;
            }
            byte[] buffer = new byte[bufferLength];
            long startTimeStamp = System.currentTimeMillis();
            long lastTimeStamp = System.currentTimeMillis();
            while (contentLength > currentRead) {
                int len;
                // The last read is capped at what is left, so no bytes past the chunk end are
                // sent; a 2.5 MiB chunk is read as up to 1 MiB, 1 MiB, then 0.5 MiB.
                if (contentLength - currentRead >= bufferLength) {
                    len = inputStream.read(buffer);
                } else {
                    len = inputStream.read(buffer, 0, (int) (contentLength - currentRead));
                }
                sink.write(buffer, 0, len);
                currentRead += len;
                if (System.currentTimeMillis() - lastTimeStamp >= 1000) {
                    lastTimeStamp = System.currentTimeMillis();
                    // Bytes per second over whole elapsed seconds, at least 1 because a report
                    // waits 1000 ms; 3,000,000 bytes after 2,500 ms gives 3,000,000 / 2 =
                    // 1,500,000.
                    int speed = (int) (currentRead / ((int) (System.currentTimeMillis() - startTimeStamp) / 1000));
                    // Percent of the whole file, counting the bytes before offset: offset 10 MiB
                    // plus 1 MiB read of a 20 MiB file gives 55.
                    int upload_percent = (int) ((offset + currentRead) * 100 / file.length());
                    if (upload_percent < 100) {
                        progressListener.onProgress(file.getPath(), file.getName(), file.length(), OkHttpUtil.baseUrl + "fileManage/upload", upload_percent, speed);
                    }
                }
            }
            inputStream.close();
        } catch (Exception e) {
            // Errors are only logged, so the caller sees writeTo return normally.
            LogUtil.e(e);
        }
    }

    public interface ProgressListener {
        void onProgress(String filePath, String fileName, long fileSize, String url, int progress, int speed);
    }
}
