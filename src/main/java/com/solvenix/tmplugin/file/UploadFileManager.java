/*
 * Uploads one local file to a server in blocks, asking a check endpoint before each block whether
 * that block still has to be sent. checkUploadFile validates the file, picks a starting block
 * size, hashes the whole file and the first block with CRC32, and posts that description to the
 * check URL; a data.upload of 1 sends the block as multipart through uploadFile, while 0 skips it
 * and checkNextBlocK checks the following block. After each accepted block uploadFile reports
 * progress, resizes the next block from the elapsed time and hands back to checkNextBlocK, so
 * checks and uploads alternate until the offset reaches the file size. One options JSONObject is
 * mutated in place and carried along the whole chain (offset, block_size, task_size, url,
 * block_hash), and the callbacks read instance state: isPause, uploadFailureTimes and the caller's
 * uploadCurrentLock map. Outcomes reach the JS side as JSON objects whose numCode and failureCode
 * tell the cases apart.
 */
package com.solvenix.tmplugin.file;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.solvenix.tmplugin.sys.PublicFile;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Each instance holds the state of one upload chain, since the counters, pause flag and current
 * call are instance fields that the asynchronous callbacks read and write while the chain runs.
 */
public class UploadFileManager {

    /**
     * Set by checkUploadFile only after the file passes validation; the callbacks use it for log
     * writing and blockHash uses it for the cache directory, so both depend on checkUploadFile
     * having run first.
     */
    private Context con;
    /**
     * Map owned by the caller and keyed by file path; this class only removes the entry for its
     * own path, and only when a request fails for a reason other than cancellation.
     */
    private ConcurrentHashMap<String, UploadFileManager> uploadCurrentLock;
    /**
     * Counts consecutive failed multipart uploads; any response, even one with an error code,
     * resets it to 0. The first failure leaves it at 1 and triggers one retry through the check
     * endpoint, and a second failure in a row reaches 2 and is reported.
     */
    private long uploadFailureTimes = 0;
    /**
     * Public flag read at the start of every checkNextBlocK and in the failure handlers;
     * checkUploadFile clears it, so setting it stops the chain at the next block boundary rather
     * than in the middle of a block.
     */
    public boolean isPause;
    /**
     * Assigned in uploadFile just before the multipart request is enqueued, so it always refers to
     * the most recent block upload and not to the check requests.
     */
    public Call uploadCall;
    /**
     * The only write shown in this class is the reset to false after a cancelled check request has
     * been reported.
     */
    public boolean current_request_cancel;

    /**
     * Copies the byte range [offset, offset + blockSize) into a fixed temp file under the external
     * cache and returns that file's CRC32, which is the same hash calculateCRC32WithData computes
     * straight from the source file.
     */
    private String blockHash(String srcfile, long offset, long blockSize) throws IOException {

        String p1 = srcfile;
        File f = new File(p1);
        File externalCacheDir = con.getExternalCacheDir();
        // Throws NullPointerException when external storage is unavailable, before any file is
        // created.
        Objects.requireNonNull(externalCacheDir);
        String logPath = externalCacheDir.getPath() + "/log";
        File fileLog = new File(logPath);
        if (!fileLog.exists()) {
            fileLog.mkdirs();
        }

        String p2 = logPath + "/temp.data";
        File f2 = new File(p2);
        // Deleting and recreating the file makes it start empty, because RandomAccessFile in "rw"
        // mode does not truncate; leftover bytes from a longer earlier block would otherwise be
        // part of the hash.
        f2.delete();
        f2.createNewFile();
        writeFileSection(f.getPath(), f2.getPath(), offset, blockSize);

        String s = calculateCRC32(f2.getPath());
        return s;
    }

    /**
     * Reads the whole file in 4096-byte chunks into one CRC32. Any exception is only printed, so
     * an unreadable file yields the hash of whatever was read before the error with no error
     * signalled; the result is always eight lowercase, zero-padded hex digits.
     */
    private static String calculateCRC32(String filePath) {
        CRC32 crc32 = new CRC32();
        try {
            FileInputStream fis = new FileInputStream(filePath);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                crc32.update(buffer, 0, bytesRead);
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("%08x", crc32.getValue());
    }

    /**
     * Hashes at most size bytes starting at offset without a temp file. For offset 5 MiB and size
     * 5 MiB it skips 5242880 bytes and then reads 1280 chunks of 4096. Reading stops early at end
     * of file, so a range running past the end hashes only up to the end. IOException is caught
     * inside, so the declared throws never fires from the read loop and a failure returns a
     * partial hash.
     */
    public static String calculateCRC32WithData(String filePath, long offset, long size) throws IOException {
        CRC32 crc32 = new CRC32();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            fis.skip(offset);
            byte[] buffer = new byte[4096];
            int bytesRead;
            long remainingBytes = size;
            // Each read asks for min(remaining, 4096) bytes, so the loop never reads beyond the
            // block; the int cast cannot overflow because that value is at most 4096.
            while (remainingBytes > 0 && (bytesRead = fis.read(buffer, 0, (int) Math.min(remainingBytes, buffer.length))) != -1) {
                crc32.update(buffer, 0, bytesRead);
                remainingBytes -= bytesRead;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return String.format("%08x", crc32.getValue());
    }

    /**
     * Asks the check endpoint whether the block at options.offset with length block_size is
     * needed, after rehashing that block. Replies of 1 switch the URL to the upload endpoint and
     * call uploadFile, 0 advances to the next block and recurses, and any other value ends the
     * upload as finished. The recursion runs from the network callback after a new request is
     * enqueued, so the stack does not grow with the number of blocks.
     */
    private void checkNextBlocK(JSONObject options, UniJSCallback callback, UniJSCallback error,Context context,boolean isBackupPhotos) {
        // A pause is reported through the success callback, not the error one, with numCode -1 and
        // failureCode -999. Its percent counts the current block as done: offset 10 MiB, block 5
        // MiB and file 20 MiB give 15 * 100 / 20 = 75.
        if (isPause) {
            JSONObject object = new JSONObject();
            object.put("path",options.getString("filepath"));
            long offset = options.getLong("offset") + options.getLong("block_size");
            object.put("percent",((int) ((offset * 100) / options.getLong("file_size"))));
            object.put("url", options.getString("url"));
            object.put("index", 0);
            object.put("offset", options.getLong("offset"));
            object.put("name", options.getString("filename"));
            object.put("size", options.getString("file_size"));
            object.put("numCode", -1);
            object.put("failureCode", -999);
            callback.invoke(object);
            return;
        }

        long blockSize = options.getLong("block_size");
        long offset = options.getLong("offset");
        // Request headers may carry credentials, so they are left out of the log
        JSONObject logOptions = (JSONObject) options.clone();
        logOptions.remove("header");
        Log.v("option",logOptions.toString());
        try {
            // The hash covers exactly the range about to be checked; failures are caught in
            // calculateCRC32WithData, so a bad read still puts a hash value into options.
            String blockHash = calculateCRC32WithData(options.getString("filepath"),options.getLong("offset"),options.getLong("block_size"));
            options.put("block_hash", blockHash);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        String url = options.getString("url");
        JSONObject headers = options.getJSONObject("header");

        // The whole options object, including the header entry, becomes the JSON body, and the
        // same header values are also sent as HTTP headers below.
        RequestBody requestBody = RequestBody.create(options.toString(), MediaType.parse("application/json;charset=utf-8"));
        Request.Builder builder = new Request.Builder().url(url).method("POST", requestBody);
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.getString(key));
            }
        }

        Callback callback1 = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                JSONObject object = new JSONObject();
                object.put("path",options.getString("filepath"));
                object.put("name", options.getString("filename"));
                object.put("index", 0);
                object.put("url", url);
                object.put("msg", "onFailure:" + e.getMessage());
                // A cancelled check drops the lock entry only for photo backup, writes an
                // UploadCancel log line, and always reports -999 through the error callback.
                if (call.isCanceled()) {
                    object.put("numCode", -1);
                    object.put("failureCode", -999);
                    object.put("index", 0);
                    PublicFile publicFile = new PublicFile();
                    if (isBackupPhotos) {
                        if (uploadCurrentLock != null) {
                            if (uploadCurrentLock.get(options.getString("filepath")) != null) {
                                uploadCurrentLock.remove(options.getString("filepath"));
                            }
                        }
                        publicFile.photoBackupLog("UploadCancel:\n" + options.getString("filepath") + "\n" + object,con);
                    }else{
                        publicFile.uploadFileLog("UploadCancel:\n" + options.getString("filepath") + "\n" + object,con);
                    }
                    error.invoke(object);
                    current_request_cancel = false;
                }else{
                    PublicFile publicFile = new PublicFile();
                    // The log text is taken before the codes are added, so the logged JSON carries
                    // only path, name, index, url and msg.
                    String errorLog = object.toJSONString();
                    // -1000 marks the connection-abort message; every other I/O failure becomes
                    // -1005.
                    if("Software caused connection abort".equals(e.getMessage())){
                        object.put("failureCode", -1000);
                        object.put("numCode", -1000);
                    }else {
                        object.put("numCode", -1005);
                        object.put("failureCode", -1005);
                    }
                    if (isBackupPhotos) {
                        publicFile.photoBackupLog("UploadFailure:\n" + call.request().url() + "\n" + errorLog,con);
                    }else{
                        publicFile.uploadFileLog("UploadFailure:\n" + options.getString("filepath") + "\n" + call.request().url() + "\n" + errorLog,con);
                    }

                    if (call.isCanceled()){
                        if (isPause && error != null) {
                            error.invoke(object);
                        }
                    }else {
                        // Removing this path from the shared map lets the same file be started
                        // again after a failure.
                        if (uploadCurrentLock != null) {
                            if (uploadCurrentLock.get(options.getString("filepath")) != null) {
                                uploadCurrentLock.remove(options.getString("filepath"));
                            }
                        }
                        if (error != null) {
                            error.invoke(object);
                        }
                    }
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // Reading the body sits in the outer try, so a failure here becomes -1008,
                    // while parsing or missing data fields fall to the inner catch as -1107.
                    String responseStr = response.body().string();
                    JSONObject statusObj = new JSONObject();
                    statusObj.put("statusCode", response.code());
                    long fileSize = options.getLong("file_size");
                    try {
                        JSONObject result = JSON.parseObject(responseStr);
                        // A missing data object or upload field throws when dereferenced or
                        // unboxed and lands in the -1107 branch.
                        Integer upload = result.getJSONObject("data").getInteger("upload");
                        if (upload == 1) {
                            // Turns the check URL back into the upload URL; if the check segment
                            // is absent the URL is left unchanged.
                            String url2 = url.replace("fileManage/upload/check", "fileManage/upload");
                            options.put("url", url2);
                            uploadFile(options, callback, error,isBackupPhotos,context);
                        } else if (upload == 0) {
                            // The last block is already on the server, so the upload ends here
                            // with percent 100 through invoke, which releases the callback.
                            if (offset + blockSize >= fileSize) {
                                JSONObject object = new JSONObject();
                                object.put("path",options.getString("filepath"));
                                object.put("percent", 100);
                                object.put("url", url);
                                object.put("index", 0);
                                object.put("name", options.getString("filename"));
                                object.put("size", options.getString("file_size"));
                                object.put("numCode", 1);
                                callback.invoke(object);
                            }else{

                                // For a 12 MiB file with 5 MiB blocks at offset 0: offset2 is 5
                                // MiB, task_size 7 MiB and the next block 5 MiB; the next round
                                // gives offset2 10 MiB, task_size 2 MiB and a 2 MiB block, and
                                // then 10 + 2 >= 12 ends the chain.
                                long offset2 = offset + blockSize;
                                long task_size = fileSize - offset2;
                                long blockSize1 = 0;
                                if (task_size < blockSize) {
                                    blockSize1 = task_size;
                                }else{
                                    blockSize1 = blockSize;
                                }
                                options.put("offset",offset2);
                                options.put("block_size",blockSize1);
                                options.put("task_size",task_size);
                                // Progress goes out on a separate thread with invokeAndKeepAlive
                                // so the callback stays usable for later blocks; it uses the
                                // captured offset and blockSize of the skipped block, so 0 + 5 MiB
                                // of 12 MiB reports 41.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject object = new JSONObject();
                                        object.put("path",options.getString("filepath"));
                                        object.put("percent",(int) ((offset + blockSize) * 100 / fileSize));
                                        object.put("url", url);
                                        object.put("index", 0);
                                        object.put("offset", offset);
                                        object.put("name", options.getString("filename"));
                                        object.put("size", options.getString("file_size"));
                                        object.put("numCode", 1);
                                        callback.invokeAndKeepAlive(object);
                                    }
                                }).start();
                                // The same options object, already advanced above, drives the next
                                // check.
                                checkNextBlocK(options, callback, error,context,isBackupPhotos);
                            }
                        } else {
                            JSONObject object = new JSONObject();
                            object.put("path",options.getString("filepath"));
                            object.put("percent", 100);
                            object.put("url", url);
                            object.put("index", 0);
                            object.put("name", options.getString("file_name"));
                            object.put("size", options.getString("file_size"));
                            object.put("numCode", 1);
                            callback.invoke(object);
                        }
                    }catch (Exception e) {
                        // Errors while parsing the reply or acting on it are reported as -1107
                        // with percent 0.
                        e.printStackTrace();
                        JSONObject object = new JSONObject();
                        object.put("path",options.getString("filepath"));
                        object.put("percent", 0);
                        object.put("url", url);
                        object.put("index", 0);
                        object.put("name", options.getString("file_name"));
                        object.put("size", options.getString("file_size"));
                        object.put("numCode", -1);
                        object.put("failureCode", -1107);
                        object.put("msg", e.getMessage());
                        error.invoke(object);
                    }
                 } catch (Exception e) {
                     e.printStackTrace();
                    JSONObject object = new JSONObject();
                    object.put("path",options.getString("filepath"));
                    object.put("percent", 0);
                    object.put("url", url);
                    object.put("index", 0);
                    object.put("name", options.getString("file_name"));
                    object.put("size", options.getString("file_size"));
                    object.put("numCode", -1);
                     object.put("failureCode", -1008);
                    object.put("msg", e.getMessage());
                    error.invoke(object);
                }
            }
        };

        // Every request builds a fresh client with 180-second connect, read, write and call
        // timeouts and the TLS settings from OkHttpUtil, then runs asynchronously through enqueue.
        new OkHttpClient().newBuilder().connectTimeout(180, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).callTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS)
                .sslSocketFactory(OkHttpUtil.getIgnoreInitSslContext().getSocketFactory(), OkHttpUtil.IGNORE_SSL_TRUST_MANAGER_X509)
                .hostnameVerifier(OkHttpUtil.getIgnoreSslHostnameVerifier()).build()
                .newCall(builder.build()).enqueue(callback1);
    }

    /**
     * Builds the multipart POST for one block from options; the url entry must already point at
     * the upload endpoint, because it is used here as is.
     */
    private Request.Builder createRequest(JSONObject options){
        JSONObject headers = options.getJSONObject("header");
        MultipartBody requestBody = createRequestBody(options);
        String url = options.getString("url");
        Request.Builder builder = new Request.Builder();
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.getString(key));
            }
        }
        builder.addHeader("Content-Type", "multipart/form-data");
        builder.post(requestBody).url(url);
        return builder;
    }

    /**
     * Mirrors the block description from options as form fields and attaches the file part built
     * from FileStreamBody with the current offset and block size. Every getLong here unboxes, so
     * options must hold each of these keys; the object built by checkUploadFile always does.
     * is_task_center, folder_path and folder_counts are always false, empty and "1".
     */
    private MultipartBody createRequestBody(JSONObject options) {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String filePath = options.getString("filepath");
        String dst = options.getString("dir");
        long blockSize = options.getLong("block_size");
        long offset = options.getLong("offset");
        long fileSize = options.getLong("file_size");
        File file = new File(filePath);
        long task_size = options.getLong("task_size");
        long taskId = options.getLong("task_id");
        multipartBodyBuilder.addFormDataPart("is_task_center", Boolean.toString(false));
        multipartBodyBuilder.addFormDataPart("filename", options.getString("filename"));
        multipartBodyBuilder.addFormDataPart("dir", dst);
        multipartBodyBuilder.addFormDataPart("file_size", Long.toString(fileSize));
        multipartBodyBuilder.addFormDataPart("offset", Long.toString(offset));
        multipartBodyBuilder.addFormDataPart("folder_path", "");
        multipartBodyBuilder.addFormDataPart("block_size", Long.toString(blockSize));
        multipartBodyBuilder.addFormDataPart("folder_counts", "1");
        multipartBodyBuilder.addFormDataPart("task_size", Long.toString(task_size));
        multipartBodyBuilder.addFormDataPart("task_id", Long.toString(taskId));
        multipartBodyBuilder.addFormDataPart("last_mod_time", Long.toString(options.getLong("last_mod_time")));
        multipartBodyBuilder.addFormDataPart("file_hash", options.getString("file_hash"));
        multipartBodyBuilder.addFormDataPart("block_hash", options.getString("block_hash"));
        FileStreamBody fileRequestBody = new FileStreamBody(file, offset, blockSize);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", options.getString("filename"), fileRequestBody);
        multipartBodyBuilder.addPart(filePart);
        return multipartBodyBuilder.build();
    }

    /**
     * Hands the final server reply to PublicFile; uploadFile calls this only after the last block
     * of a photo backup.
     */
    private void saveLastUploadedImages(JSONObject object,Context context){
        PublicFile publicFile = new PublicFile();
        publicFile.saveUploadedImages(object,context);
    }

    /**
     * Copies at most size bytes starting at startOffset using a single read call, and writes only
     * the count that call returned.
     */
    private void writeFileSection(String inputFilePath, String outputFilePath, long startOffset, long size) throws IOException {
        RandomAccessFile inputFile = null;
        RandomAccessFile outputFile = null;
        try {
            inputFile = new RandomAccessFile(inputFilePath, "r");
            outputFile = new RandomAccessFile(outputFilePath, "rw");

            inputFile.seek(startOffset);
            byte[] buffer = new byte[(int) size];
            int bytesRead = inputFile.read(buffer, 0, (int) size);
            outputFile.write(buffer, 0, bytesRead);
        } finally {
            if (inputFile != null) {
                try {
                    inputFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputFile != null) {
                try {
                    outputFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Entry point from JS: validates the file, builds the shared block description, hashes the
     * file and first block, and posts a check for block 0. Its response handler either starts
     * uploadFile, hands the second block to checkNextBlocK, or reports completion.
     */
    @JSMethod(uiThread = false)
    public void checkUploadFile(JSONObject options, UniJSCallback callback, UniJSCallback error,Context context, ConcurrentHashMap<String, UploadFileManager> uploadCurrentLock, boolean isBackupPhotos) {
        this.uploadCurrentLock = uploadCurrentLock;
        // Clears a pause left from an earlier run so the new chain is not stopped at its first
        // check.
        isPause = false;
        File f = new File(options.getString("filepath"));
        // Missing (-2007), unreadable (-2008) and hidden dot-name files (-2005) are rejected
        // before any network work; each writes to the photo backup log with the context argument,
        // whatever isBackupPhotos is, because con is not set yet.
        if (!f.exists()) {
            JSONObject object = new JSONObject();
            object.put("path",f.getPath());
            object.put("numCode",-2);
            object.put("index",0);
            object.put("failureCode",-2007);
            object.put("msg","File isn't exists!");
            error.invoke(object);
            PublicFile publicFile = new PublicFile();
            publicFile.photoBackupLog(object.toJSONString(),context);
            return;
        }
        if (!f.canRead()) {
            JSONObject object = new JSONObject();
            object.put("path",options.getString("filepath"));
            object.put("numCode",-2);
            object.put("index",0);
            object.put("failureCode",-2008);
            object.put("msg","permission denied!");
            error.invoke(object);
            PublicFile publicFile = new PublicFile();
            publicFile.photoBackupLog(object.toJSONString(),context);
            return;
        }
        if (f.getName().startsWith(".")) {
            JSONObject object = new JSONObject();
            object.put("path",options.getString("filepath"));
            object.put("numCode",-2);
            object.put("index",0);
            object.put("failureCode",-2005);
            object.put("msg","File isn't exists!");
            error.invoke(object);
            PublicFile publicFile = new PublicFile();
            publicFile.photoBackupLog(object.toJSONString(),context);
            return;
        }

        // con is set only once validation has passed, and the request callbacks rely on it for
        // logging.
        this.con = context;

        // The server receives the modification time in whole seconds.
        long last_mod_time = f.lastModified() / 1000L;
        JSONObject obj = new JSONObject();

        JSONObject headers = options.getJSONObject("header");
        String url = options.getString("url");
        boolean isDlna = OkHttpUtil.containsIpAddress(url);
        // Larger blocks are used only for direct IP addresses outside loopback and 100.x ranges
        long blockSize = 1024 * 1024 * 5;
        // With an IP-address URL outside the loopback and 100. cases, isArm true gives 25 MiB and
        // false gives 95 MiB; other URLs use 5 MiB. Every case is capped at the file length, so a
        // 3 MiB file gets block_size 3 MiB and an empty file gets 0. The 100. test is a substring
        // match anywhere in the URL.
        if(isDlna) {
            if (url.contains("100.") || url.contains("127.0.0") || url.contains("localhost")) {
                if (f.length() < blockSize) {
                    blockSize = f.length();
                }
            } else {
                if(options.getBoolean("isArm")){
                    blockSize = 1024 * 1024 * 25;
                    if (f.length() < blockSize) {
                        blockSize = f.length();
                    }
                }else{
                    blockSize = 1024 * 1024 * 95;
                    if (f.length() < blockSize) {
                        blockSize = f.length();
                    }
                }
            }
        }else{
            if (f.length() < blockSize) {
                blockSize = f.length();
            }
        }

        obj.put("filename", f.getName());
        obj.put("dir", options.getString("path"));
        obj.put("block_size", blockSize);
        obj.put("folder_path", "");
        obj.put("file_size", f.length());
        obj.put("folder_counts", 1);
        // The first check always covers the block at offset 0, with task_size as the whole file.
        obj.put("offset", 0L);
        obj.put("task_size", f.length());
        obj.put("last_mod_time", last_mod_time);
        obj.put("task_id", options.getLong("task_id"));
        obj.put("header", headers);
        obj.put("filepath", options.getString("filepath"));
        obj.put("url", url);

        try {
            String file_hash = calculateCRC32(f.getPath());
            String block_hash;
            // A file that fits in one block reuses the whole-file hash as its block hash, which
            // avoids a second pass over it.
            if (f.length() > blockSize) {
                block_hash = calculateCRC32WithData(f.getPath(), 0, blockSize);
            }else{
                block_hash = file_hash;
            }
            obj.put("block_hash", block_hash);
            obj.put("file_hash", file_hash);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Copied into a local so the callback below can read the first block size.
        long firstBlockSize = blockSize;
        // The incoming URL is expected to contain fileManage/fileUpload; replacing it yields the
        // check endpoint used for this and every later check.
        String url2 = url.replace("fileManage/fileUpload", "fileManage/upload/check");
        RequestBody requestBody = RequestBody.create(obj.toString(), MediaType.parse("application/json;charset=utf-8"));

        Request.Builder builder = new Request.Builder().url(url2).method("POST", requestBody);
        if (headers != null) {
            for (String key : headers.keySet()) {
                builder.addHeader(key, headers.getString(key));
            }
        }

        Callback callback2 = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                JSONObject object = new JSONObject();
                object.put("path",options.getString("filepath"));
                object.put("name", options.getString("filename"));
                object.put("index", 0);
                object.put("url", url);
                object.put("msg", "onFailure:" + e.getMessage());

                PublicFile publicFile = new PublicFile();
                String errorLog = object.toJSONString();
                // Same codes as the other handlers: -1000 for the connection-abort message, -1005
                // otherwise; the log text again excludes them.
                if("Software caused connection abort".equals(e.getMessage())){
                    object.put("failureCode", -1000);
                    object.put("numCode", -1000);
                }else{
                    object.put("numCode", -1005);
                    object.put("failureCode", -1005);
                }
                if (isBackupPhotos) {
                    publicFile.photoBackupLog("UploadFailure:\n" + call.request().url() + "\n" + errorLog,con);
                }else{
                    publicFile.uploadFileLog("UploadFailure:\n" + options.getString("filepath") + "\n" + call.request().url() + "\n" + errorLog,con);
                }
                // A cancelled first check is reported only while paused; any other failure frees
                // the lock entry and reports the error.
                if (call.isCanceled()) {
                    if (isPause && error != null) {
                        error.invoke(object);
                    }
                } else {
                    if (uploadCurrentLock != null) {
                        if (uploadCurrentLock.get(options.getString("filepath")) != null) {
                            uploadCurrentLock.remove(options.getString("filepath"));
                        }
                    }
                    if (error != null) {
                        error.invoke(object);
                    }
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    String responseStr = response.body().string();
                    try {
                        JSONObject result = JSON.parseObject(responseStr);
                        Integer upload = result.getJSONObject("data").getInteger("upload");
                        // The url2 declared here is local to this branch and holds the upload URL;
                        // obj still has offset 0, so the first block is sent.
                        if (upload == 1) {
                            String url2 = url.replace("fileManage/fileUpload", "fileManage/upload");
                            obj.put("url", url2);
                            uploadFile(obj, callback, error,isBackupPhotos,context);
                        } else if (upload == 0) {
                            // upload 0 means the first block is already present. In this branch
                            // url2 is the outer check URL, so the chain continues with checks.
                            long offset;
                            offset = 0;
                            long fileSize = obj.getLong("file_size");
                            long blockSize1;
                            // A file larger than one block moves on: for 12 MiB and 5 MiB blocks,
                            // offset 5 MiB, task_size 7 MiB and block 5 MiB go to checkNextBlocK.
                            if (fileSize != firstBlockSize) {
                                offset = offset + firstBlockSize;
                                long task_size = fileSize - offset;
                                if (task_size < firstBlockSize) {
                                    blockSize1 = task_size;
                                }else{
                                    blockSize1 = firstBlockSize;
                                }
                                obj.put("task_size", task_size);
                                obj.put("offset", offset);
                                obj.put("block_size", blockSize1);
                                obj.put("url",url2);
                                checkNextBlocK(obj, callback, error,context,isBackupPhotos);
                            } else {
                                JSONObject object = new JSONObject();
                                object.put("path",f.getPath());
                                object.put("percent", 100);
                                object.put("url", url);
                                object.put("index", 0);
                                object.put("name", f.getName());
                                object.put("size", f.length());
                                object.put("numCode", 1);
                                callback.invoke(object);
                            }
                        } else {
                            JSONObject object = new JSONObject();
                            object.put("path",f.getPath());
                            object.put("percent", 100);
                            object.put("url", url);
                            object.put("index", 0);
                            object.put("name", f.getName());
                            object.put("size", f.length());
                            object.put("numCode", 1);
                            callback.invoke(object);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        JSONObject object = new JSONObject();
                        object.put("path",f.getPath());
                        object.put("percent", 0);
                        object.put("url", url);
                        object.put("index", 0);
                        object.put("name", f.getName());
                        object.put("size", f.length());
                        object.put("numCode", -1);
                        object.put("msg", e.getMessage());
                        object.put("failureCode", -1107);
                        // Adds the raw reply text, which the -1107 report in checkNextBlocK does
                        // not include.
                        object.put("resultMsg", responseStr);
                        error.invoke(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject object = new JSONObject();
                    object.put("path",f.getPath());
                    object.put("percent", 0);
                    object.put("url", url);
                    object.put("index", 0);
                    object.put("name", f.getName());
                    object.put("size", f.length());
                    object.put("numCode", -1);
                    object.put("msg", e.getMessage());
                    object.put("failureCode", -1008);
                    error.invoke(object);
                }
            }
        };

        // Same client settings as in checkNextBlocK.
        new OkHttpClient().newBuilder().connectTimeout(180, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).callTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS)
                .sslSocketFactory(OkHttpUtil.getIgnoreInitSslContext().getSocketFactory(), OkHttpUtil.IGNORE_SSL_TRUST_MANAGER_X509)
                .hostnameVerifier(OkHttpUtil.getIgnoreSslHostnameVerifier()).build()
                .newCall(builder.build()).enqueue(callback2);
    }

    /**
     * Sends the block described by options as multipart. On success it either advances to the next
     * block through checkNextBlocK or reports completion; a first failure in a row retries the
     * same offset through a fresh check.
     */
    public void uploadFile(JSONObject options, UniJSCallback successCallback, UniJSCallback errorCallback,boolean isBackupPhoto,Context context) {
        String path = options.getString("filepath");
        Request.Builder builder = createRequest(options);
        // Start time in whole seconds, compared in onResponse to size the next block.
        long startTime = System.currentTimeMillis() / 1000;
        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                uploadFailureTimes = uploadFailureTimes + 1;
                if (uploadFailureTimes < 2) {
                    // The retry keeps the offset but resets the block to min(5 MiB, remaining): at
                    // offset 90 MiB of 100 MiB with a 45 MiB block it becomes 5 MiB. Only
                    // block_size and url change, and task_size in options keeps its old value.
                    long offset = options.getLong("offset");
                    long fileSize = options.getLong("file_size");
                    long task_size = fileSize - offset;
                    long blockSize = 1024 * 1024 * 5;
                    if (blockSize <= task_size) {
                        task_size = blockSize;
                    }
                    options.put("block_size", task_size);

                    String url = options.getString("url");
                    // The upload URL gains the check segment again, so the retry goes through
                    // checkNextBlocK, which rehashes the smaller block.
                    url = url.replace("fileManage/upload", "fileManage/upload/check");
                    options.put("url", url);
                    checkNextBlocK(options, successCallback, errorCallback,con,isBackupPhoto);
                } else {
                    JSONObject object = new JSONObject();
                    object.put("path",path);
                    object.put("name", options.getString("filename"));
                    object.put("index", 0);
                    object.put("url", options.getString("url"));
                    object.put("msg", "onFailure:" + e.getMessage());

                    PublicFile publicFile = new PublicFile();
                    String errorLog = object.toJSONString();
                    if("Software caused connection abort".equals(e.getMessage())){
                        object.put("failureCode", -1000);
                        object.put("numCode", -1000);
                    }else{
                        object.put("numCode", -1005);
                        object.put("failureCode", -1005);
                    }
                    if (isBackupPhoto) {
                        publicFile.photoBackupLog("UploadFailure:\n" + call.request().url() + "\n" + errorLog,con);
                    }else{
                        publicFile.uploadFileLog("UploadFailure:\n" + path + "\n" + call.request().url() + "\n" + errorLog,con);
                    }
                    // After a second failure, a cancelled call is reported as -999 only for a
                    // paused photo backup; for other uploads nothing is sent. A failure without
                    // cancellation frees the lock entry and reports the error.
                    if (call.isCanceled()) {
                        if (isPause && errorCallback != null) {
                            if (isBackupPhoto) {
                                object.put("numCode", -1);
                                object.put("failureCode", -999);
                                errorCallback.invoke(object);
                            }else{
                                object.put("index", 0);
                            }
                        }
                    } else {
                        if (uploadCurrentLock != null) {
                            if (uploadCurrentLock.get(path) != null) {
                                uploadCurrentLock.remove(path);
                            }
                        }
                        if (errorCallback != null) {
                            errorCallback.invoke(object);
                        }
                    }
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Any reply ends the run of failures, even one that the code below rejects.
                uploadFailureTimes = 0;
                long currentTime = System.currentTimeMillis() / 1000;
                PublicFile publicFile = new PublicFile();
                try {

                    String responseStr = response.body().string();
                    JSONObject obj = JSON.parseObject(responseStr);
                    if (isBackupPhoto) {
                        publicFile.photoBackupLog("UploadSuccess:\n" + options.getString("filepath") + "\n" + responseStr,con);
                    }else{
                        publicFile.uploadFileLog("UploadSuccess:\n" + options.getString("filepath") + "\n" + responseStr,con);
                    }
                    // A missing code field unboxes to a NullPointerException and is reported as
                    // -1007.
                    if(obj.getInteger("code") == 1) {
                        // task_size holds the bytes left from the current offset, so block_size <
                        // task_size means more data follows. For 12 MiB at offset 5 MiB with a 5
                        // MiB block, task_size is 7 MiB and the report is (5 + 5) * 100 / 12 = 83
                        // percent.
                        long fileSize = options.getLong("task_size");
                        long blockSize = options.getLong("block_size");
                        long blockSize2 = blockSize;
                        if (blockSize < fileSize) {
                            fileSize = options.getLong("file_size");
                            int radio = (int) ((options.getLong("offset") + blockSize) * 100 / fileSize);
                            obj.put("path",path);
                            obj.put("percent", radio);
                            obj.put("url", options.getString("url"));
                            obj.put("index", 0);
                            obj.put("numCode", 1);
                            successCallback.invokeAndKeepAlive(obj);
                            long offset = options.getLong("offset") + blockSize;
                            long task_size = fileSize - offset;

                            // Grow the next block after a fast upload, shrink it after a slow one
                            long timeDifference = currentTime - startTime;
                            // Uploads finished within 45 s add 10 MiB, but only while the block is
                            // under 95 MiB, so 90 MiB grows to 100 MiB and the size never passes
                            // that range. Uploads over 150 s remove 10 MiB only above 15 MiB, so
                            // 20 MiB becomes 10 MiB. Times from 46 to 150 s keep the size.
                            if (timeDifference <= 45){
                                if (blockSize2 < 1024 * 1024 * 95) {
                                    blockSize2 = blockSize2 + 1024 * 1024 * 10;
                                }
                            }else if(timeDifference > 150){
                                if (blockSize2 > 1024 * 1024 * 15) {
                                    blockSize2 = blockSize2 - 1024 * 1024 * 10;
                                }
                            }

                            // The grown block never reaches past the end of the file.
                            if (task_size < blockSize2) {
                                blockSize2 = task_size;
                            }
                            options.put("offset", offset);
                            options.put("task_size", task_size);
                            options.put("block_size", blockSize2);
                            // Back to the check URL so the next block is checked before it is
                            // sent.
                            String url = options.getString("url").replace("fileManage/upload", "fileManage/upload/check");
                            options.put("url", url);
                            checkNextBlocK(options, successCallback, errorCallback,con,isBackupPhoto);
                        }else{
                            // Final block: the server reply goes to the success callback through
                            // invoke, which ends the callback, and photo backups then record the
                            // reply.
                            obj.put("path",path);
                            obj.put("name", options.getString("filename"));
                            obj.put("percent", 100);
                            obj.put("url", options.getString("url"));
                            obj.put("index", 0);
                            successCallback.invoke(obj);
                            if (isBackupPhoto) {
                                saveLastUploadedImages(obj,context);
                            }
                        }
                    }else{
                        // A reply code other than 1 ends the chain with -1006, carrying the offset
                        // and block_size of the rejected block.
                        obj.put("path",path);
                        obj.put("percent", 0);
                        obj.put("url", options.getString("url"));
                        obj.put("index", 0);
                        obj.put("numCode", -1);
                        obj.put("offset", options.getLong("offset"));
                        obj.put("block_size", options.getLong("block_size"));
                        obj.put("failureCode", -1006);
                        errorCallback.invoke(obj);
                    }
                    } catch (Exception e) {
                        // Errors while handling the reply become -1007; msg holds the exception
                        // text unless a second read of the body succeeds and replaces it.
                        JSONObject object = new JSONObject();
                        object.put("path",path);
                        object.put("percent", 0);
                        object.put("url", options.getString("url"));
                        object.put("index", 0);
                        object.put("numCode", -1);
                        object.put("offset", options.getLong("offset"));
                        object.put("block_size", options.getLong("block_size"));
                        object.put("msg", e.getMessage());
                        try {
                            object.put("msg", response.body().string());
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }
                        object.put("failureCode", -1007);
                        errorCallback.invoke(object);
                        e.printStackTrace();
                    }
                }
        };

        // Only the multipart upload sets retryOnConnectionFailure; the call is stored in
        // uploadCall before it is enqueued.
        uploadCall = new OkHttpClient().newBuilder().connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .callTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .sslSocketFactory(OkHttpUtil.getIgnoreInitSslContext().getSocketFactory(),
                OkHttpUtil.IGNORE_SSL_TRUST_MANAGER_X509).
                hostnameVerifier(OkHttpUtil.getIgnoreSslHostnameVerifier())
                .retryOnConnectionFailure(true)
                .build()
                .newCall(builder.build());

        uploadCall.enqueue(callback);
    }

}
