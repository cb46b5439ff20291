/*
 * Uploads a local file to the server in blocks, with a check request before each block.
 * startUploadFile resets the offset to zero and calls checkUploadFile. That method sizes the first
 * block, adds the file metadata and CRC32 hashes to the shared options object, and posts it to the
 * check endpoint. The server reply decides what happens next: skip the block and check the next
 * one, call uploadFile to send it, or report the file as finished. After each block is accepted,
 * uploadFile advances the offset, adapts the block size and calls checkUploadFile again. Both
 * network callbacks retry every five seconds until a 100-second window runs out.
 */
package com.solvenix.tmplugin.file;

import android.content.Context;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.solvenix.common.util.CachedThreadPool;
import com.solvenix.common.util.CommonUtil;
import com.solvenix.common.util.LogUtil;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.tmplugin.sys.PublicFile;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadFileUtil {
    private UploadFileUtil() {
    }

    /**
     * Runs one check round for the block at options.offset. It mutates options in place, and every
     * later round reads it back, so the same object carries offset, block_size, task_size and the
     * hashes across the whole upload. startTimes marks when this round's retries began, and tag is
     * attached to each request so calls can be matched when cancelled.
     */
    private static void checkUploadFile(JSONObject options, UniJSCallback successBack, UniJSCallback errorBack, Context context, long startTimes, Object tag) {
        LogUtil.d("checkUploadFile:" + options);
        JSONObject contentObj = new JSONObject();
        contentObj.put("item", "checkUploadFile");
        contentObj.put("content", options);
        PublicFile.saveLog(contentObj, context);
        // The path comes from localPath if present, otherwise from filepath. Only the offset-zero
        // branch uses it; later rounds read filepath, which that branch writes back.
        String localPath = options.getString("localPath");
        if (localPath == null) {
            localPath = options.getString("filepath");
        }
        String path = localPath;
        String url = OkHttpUtil.baseUrl + "fileManage/upload/check";
        // The value is unboxed into a primitive, so options must hold an offset; startUploadFile
        // and the later rounds always set it. Offset zero means the first round, which validates
        // the file and builds all metadata. Any other offset only rehashes the current block.
        long offset = options.getLong("offset");
        if (offset == 0) {
            File file = new File(path);
            // Missing files, names starting with a dot, and unreadable files are rejected before
            // any request is made, with failureCode -2007.
            if (!file.exists() || file.getName().startsWith(".") || !file.canRead()) {
                JSONObject object = new JSONObject();
                object.put("path", file.getPath());
                object.put("numCode", -1);
                object.put("failureCode", -2007);
                object.put("msg", "File isn't exists!");
                if (errorBack != null) {
                    errorBack.invoke(object);
                }
                return;
            }
            long lastTime = CommonUtil.getFileModifiedTime(context, path);
            // The default block is 5 MB. Every branch below caps the block at the file length, so
            // a 2 MB file is sent as one 2 MB block.
            long blockSize = 5242880L;
            boolean isLan = OkHttpUtil.containsIpAddress(url);
            // Direct LAN addresses get larger blocks; tunnelled or loopback addresses keep the small block size
            if (isLan) {
                // Example: on a direct LAN address a 40 MB file gets 25 MB blocks and a 10 MB file
                // gets one 10 MB block. An address containing 100., 127.0.0 or localhost stays on
                // the 5 MB rule.
                if (url.contains("100.") || url.contains("127.0.0") || url.contains("localhost")) {
                    if (file.length() < 5242880L) {
                        blockSize = file.length();
                    }
                } else if (file.length() < 26214400L) {
                    blockSize = file.length();
                } else {
                    blockSize = 26214400L;
                }
            } else {
                if (file.length() < 5242880L) {
                    blockSize = file.length();
                }
            }

            String dir = options.getString("path");
            // These keys become the JSON body of every later check request and the multipart
            // fields of uploadFile, so the two endpoints see the same names.
            options.put("filename", file.getName());
            options.put("dir", dir);
            options.put("block_size", blockSize);
            options.put("folder_path", "");
            options.put("file_size", file.length());
            options.put("folder_counts", 1);
            // The offset is zero here, so task_size starts as the whole file length and later
            // shrinks as the offset advances.
            options.put("task_size", file.length() - offset);
            options.put("last_mod_time", lastTime);
            options.put("filepath", path);
            options.put("index", 0);
            try {
                // If hashing throws, the error is only logged and the hash keys stay unset. The
                // request is still sent without them.
                String hash = CommonUtil.calculateCRC32(file.getPath());
                String blockHash;
                // The block hash covers bytes [offset, offset + blockSize). When the whole file
                // fits in one block, the file hash is reused instead of reading the file again.
                if (file.length() > blockSize) {
                    blockHash = CommonUtil.calculateCRC32WithData(file.getPath(), offset, blockSize);
                } else {
                    blockHash = hash;
                }
                options.put("block_hash", blockHash);
                options.put("file_hash", hash);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else {
            try {
                // Later rounds keep the file hash from the first round and only hash the block now
                // selected by the updated offset and block_size.
                String blockHash = CommonUtil.calculateCRC32WithData(options.getString("filepath"), options.getLong("offset"), options.getLong("block_size"));
                options.put("block_hash", blockHash);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        // The entire options object is serialized, including the header object and any
        // caller-supplied keys, not just the upload fields.
        RequestBody body = RequestBody.create(options.toString(), MediaType.parse("application/json;charset=utf-8"));
        Request.Builder builder = new Request.Builder().url(url).method("POST", body);
        // startUploadFile passes the file path as the tag. A request cancelled through this tag
        // reaches onFailure with isCanceled set and is reported as -999 without a retry.
        builder.tag(tag);
        JSONObject header = options.getJSONObject("header");
        if (header != null) {
            for (String key : header.keySet()) {
                builder.addHeader(key, header.getString(key));
            }
        }
        // startTime times this single request for the speed figure. startTimes, passed in, bounds
        // the retry window.
        long startTime = System.currentTimeMillis() / 1000;
        Callback callback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (call.isCanceled()) {
                    LogUtil.e("checkUploadFile canceled");
                    JSONObject result = new JSONObject();
                    result.put("localPath", options.getString("filepath"));
                    result.put("path", options.getString("filepath"));
                    result.put("name", options.getString("filename"));
                    result.put("numCode", -1);
                    result.put("failureCode", -999);
                    if (errorBack != null) {
                        errorBack.invoke(result);
                    }
                    return;
                }
                // Retries pass the same startTimes unchanged, so the 100-second limit counts from
                // the first attempt of this round, not from the latest retry. Once it is passed,
                // the failure is reported instead of retried.
                int i = Math.toIntExact((System.currentTimeMillis() / 1000) - startTimes);
                if (i > 100) {
                    JSONObject result = new JSONObject();
                    result.put("path", options.getString("filepath"));
                    result.put("name", options.getString("filename"));
                    result.put("url", url);
                    result.put("msg", "onFailure:" + e.getMessage());
                    // A connection abort is reported as -1000 and any other I/O failure as -1005.
                    if (Objects.equals(e.getMessage(), "Software caused connection abort")) {
                        result.put("failureCode", -1000);
                        result.put("numCode", -1);
                    } else {
                        result.put("numCode", -1);
                        result.put("failureCode", -1005);
                    }

                    if (errorBack != null) {
                        errorBack.invoke(result);
                    }
                    JSONObject contentObj = new JSONObject();
                    contentObj.put("item", "CheckUploadFiledFailure");
                    contentObj.put("content", result);
                    PublicFile.saveLog(contentObj, context);
                    return;
                }
                try {
                    JSONObject result = new JSONObject();
                    result.put("path", options.getString("filepath"));
                    result.put("name", options.getString("filename"));
                    result.put("url", url);
                    result.put("msg", "onFailure:" + e.getMessage());
                    JSONObject contentObj = new JSONObject();
                    contentObj.put("item", "checkUploadFile");
                    contentObj.put("content", result);
                    PublicFile.saveLog(contentObj, context);
                } catch (Exception ee) {
                    LogUtil.e(ee);
                }
                // The retry re-enters the whole method after five seconds, with the same options
                // and startTimes. When the offset is still zero, that repeats the file validation
                // and hashing.
                CachedThreadPool.scheduleDelay(new Runnable() {
                    @Override
                    public void run() {
                        checkUploadFile(options, successBack, errorBack, context, startTimes, tag);
                    }
                }, 5 * 1000);

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                long endTime = System.currentTimeMillis() / 1000;
                try {
                    String string = response.body().string();
                    LogUtil.d("checkUpload response = " + string);
                    JSONObject result = JSON.parseObject(string);
                    // A missing code field or missing data object throws during unboxing or
                    // access. The catch block below then reports it as -1107.
                    if (result.getBoolean("code")) {
                        JSONObject data = result.getJSONObject("data");
                        Integer upload = data.getInteger("upload");
                        JSONObject contentObj = new JSONObject();
                        contentObj.put("item", "checkUploadFile");
                        contentObj.put("content", result);
                        PublicFile.saveLog(contentObj, context);
                        long block_size = options.getLong("block_size");
                        long offset = options.getLong("offset");
                        // upload 0 means this block is not sent. The offset moves past it and the
                        // next block is checked, or success is reported if this was the last one.
                        if (upload == 0) {
                            long fileSize = options.getLong("file_size");
                            // Speed is block bytes divided by elapsed whole seconds, with the
                            // divisor floored at one so a sub-second reply does not divide by
                            // zero.
                            long speed = block_size / (endTime - startTime < 1 ? 1 : endTime - startTime);
                            // Example with a 12 MB file and 5 MB blocks: offset 0 moves to 5242880
                            // with a 5242880 block; then 10485760 with the remaining 2097152; then
                            // 10485760 + 2097152 equals the file size, so success is reported.
                            if (offset + block_size < fileSize) {
                                long newOffset = offset + block_size;
                                long newTaskSize = fileSize - newOffset;
                                long newBlockSize;
                                if (fileSize - newOffset < block_size) {
                                    newBlockSize = fileSize - newOffset;
                                } else {
                                    newBlockSize = block_size;
                                }
                                options.put("task_size", newTaskSize);
                                options.put("offset", newOffset);
                                options.put("block_size", newBlockSize);
                                options.put("url", url);
                                // The next round gets a fresh startTimes, so its retry window
                                // starts over. Its offset is non-zero, so only the block hash is
                                // recomputed.
                                checkUploadFile(options, successBack, errorBack, context, System.currentTimeMillis() / 1000, tag);
                            } else {
                                JSONObject object = new JSONObject();
                                object.put("path", options.getString("filepath"));
                                object.put("percent", 100);
                                object.put("url", url);
                                object.put("localPath", options.getString("filepath"));
                                object.put("name", options.getString("filename"));
                                object.put("size", options.getString("file_size"));
                                object.put("speed", speed);
                                object.put("numCode", 1);
                                if (successBack != null) {
                                    // invokeAndKeepAlive keeps the JS callback usable, unlike
                                    // invoke in the upload 2 branch below.
                                    successBack.invokeAndKeepAlive(object);
                                }
                            }
                        } else if (upload == 1) {
                            // upload 1 sends the current block. uploadFile then drives the
                            // following rounds.
                            uploadFile(options, successBack, errorBack, context, System.currentTimeMillis() / 1000, tag);
                        } else if (upload == 2) {
                            JSONObject object = new JSONObject();
                            object.put("path", options.getString("filepath"));
                            object.put("localPath", options.getString("filepath"));
                            object.put("percent", 100);
                            object.put("url", url);
                            object.put("name", options.getString("filename"));
                            object.put("size", options.getString("file_size"));
                            object.put("numCode", 1);
                            if (successBack != null) {
                                successBack.invoke(object);
                            }
                        }
                    } else {
                        LogUtil.e("check upload failed");
                        // When the server rejects the check, its code_num is passed on as
                        // failureCode and code_msg as resultMsg.
                        int codeNum = result.getIntValue("code_num");
                        JSONObject object = new JSONObject();
                        object.put("path", options.getString("filepath"));
                        object.put("localPath", options.getString("filepath"));
                        object.put("percent", 0);
                        object.put("url", url);
                        object.put("name", options.getString("filename"));
                        object.put("size", options.getString("file_size"));
                        object.put("numCode", -1);
                        object.put("msg", result.getString("msg"));
                        object.put("failureCode", codeNum);
                        object.put("resultMsg", result.getString("code_msg"));
                        JSONObject contentObj = new JSONObject();
                        contentObj.put("item", "checkUploadFile");
                        contentObj.put("content", object);
                        PublicFile.saveLog(contentObj, context);
                        if (errorBack != null) {
                            errorBack.invoke(object);
                        }
                    }
                } catch (Exception e) {
                    // Reached on a missing body, unparseable JSON or missing fields. The failure
                    // is logged and reported as -1107.
                    JSONObject object = new JSONObject();
                    object.put("path", options.getString("filepath"));
                    object.put("localPath", options.getString("filepath"));
                    object.put("percent", 0);
                    object.put("url", url);
                    object.put("name", options.getString("filename"));
                    object.put("size", options.getString("file_size"));
                    object.put("numCode", -1);
                    object.put("msg", e.getMessage());
                    object.put("failureCode", -1107);
                    object.put("resultMsg", e.getMessage());
                    JSONObject contentObj = new JSONObject();
                    contentObj.put("item", "checkUploadFile");
                    contentObj.put("content", object);
                    PublicFile.saveLog(contentObj, context);
                    if (errorBack != null) {
                        errorBack.invoke(object);
                    }
                    LogUtil.e(e);
                }

            }
        };
        OkHttpUtil.getClient().newCall(builder.build()).enqueue(callback);
    }

    /**
     * Builds the multipart POST for one block from the fields checkUploadFile stored in option.
     * Progress events from the file part go to cache.
     */
    private static Request.Builder createUploadFileRequest(final JSONObject option, UniJSCallback cache) {
        JSONObject header = option.getJSONObject("header");
        String filteFilePath = option.getString("filepath");
        String dir = option.getString("dir");
        long blockSize = option.getLong("block_size");
        long offset = option.getLong("offset");
        long fileSize = option.getLong("file_size");
        long task_size = option.getLong("task_size");
        // Each getLong result is unboxed into a primitive, so every one of these keys, task_id
        // included, must be present in option or this method throws.
        long task_id = option.getLong("task_id");

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("is_task_center", Boolean.toString(false));
        builder.addFormDataPart("filename", option.getString("filename"));
        builder.addFormDataPart("dir", dir);
        builder.addFormDataPart("file_size", Long.toString(fileSize));
        builder.addFormDataPart("offset", Long.toString(offset));
        builder.addFormDataPart("folder_path", "");
        builder.addFormDataPart("block_size", Long.toString(blockSize));
        builder.addFormDataPart("folder_counts", "1");
        builder.addFormDataPart("task_size", Long.toString(task_size));
        builder.addFormDataPart("task_id", Long.toString(task_id));
        builder.addFormDataPart("last_mod_time", Long.toString(option.getLong("last_mod_time")));
        builder.addFormDataPart("file_hash", option.getString("file_hash"));
        builder.addFormDataPart("index", String.valueOf(option.getIntValue("index")));
        // upload_operation_type is added only when the caller supplied it.
        if (option.containsKey("upload_operation_type")) {
            builder.addFormDataPart("upload_operation_type", option.getString("upload_operation_type"));
        }
        builder.addFormDataPart("block_hash", option.getString("block_hash"));
        // FileStreamBody receives the file, offset and block size. Every progress event it emits
        // is turned into a numCode 1 result and sent to cache, which is kept alive for further
        // events.
        FileStreamBody fileBody = new FileStreamBody(new File(filteFilePath), offset, blockSize, (path, name, size, url, percent, speed) -> {
            JSONObject object = new JSONObject();
            object.put("path", path);
            object.put("percent", percent);
            object.put("url", url);
            object.put("localPath", path);
            object.put("name", name);
            object.put("size", size);
            object.put("speed", speed);
            object.put("numCode", 1);
            if (cache != null) {
                cache.invokeAndKeepAlive(object);
            }
        });
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", option.getString("filename"), fileBody);

        builder.addPart(part);
        String url = OkHttpUtil.baseUrl + "fileManage/upload";

        Request.Builder requestBuilder = new Request.Builder();
        if (header != null) {
            for (String key : header.keySet()) {
                requestBuilder.addHeader(key, header.getString(key));
            }
        }
        requestBuilder.addHeader("Content-Type", "multipart/form-data");
        requestBuilder.post(builder.build()).url(url);
        return requestBuilder;
    }

    /**
     * Public entry point. It runs on the shared executor so the caller's thread is not blocked by
     * hashing. Setting offset to zero forces the first-round path, even when opts is reused from
     * an earlier upload.
     */
    public static void startUploadFile(final JSONObject opts, UniJSCallback successBack, UniJSCallback errorBack, Context con) {
        CachedThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String filePath = opts.getString("filepath");
                opts.put("offset", 0);
                checkUploadFile(opts, successBack, errorBack, con, System.currentTimeMillis() / 1000, filePath);
            }
        });

    }

    /**
     * Sends the current block. On success it reports progress and schedules the check for the next
     * block, so checkUploadFile and uploadFile alternate until the file is done or an error is
     * reported.
     */
    public static void uploadFile(JSONObject option, UniJSCallback callback, UniJSCallback errorBack, Context context, long startTimes, Object tag) {
        LogUtil.d("uploadFile\uff1a" + option);
        String filePath = option.getString("filepath");
        Request.Builder requestBuilder = createUploadFileRequest(option, callback);
        requestBuilder.tag(tag);
        // startTimestamp drives the block-size adaptation and startTime the speed figure. Both are
        // taken at the same moment.
        long startTimestamp = System.currentTimeMillis() / 1000;
        long startTime = System.currentTimeMillis() / 1000;
        Callback requestCallback = new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                LogUtil.e("uploadFile onFailure");
                if (call.isCanceled()) {
                    LogUtil.e("uploadFile canceled");
                    JSONObject result = new JSONObject();
                    result.put("numCode", -1);
                    result.put("failureCode", -999);
                    result.put("path", filePath);
                    result.put("name", option.getString("filename"));
                    result.put("url", option.getString("url"));
                    result.put("msg", "onFailure:" + e.getMessage());
                    result.put("size", option.getLong("file_size"));
                    result.put("localPath", filePath);
                    result.put("speed", 0);
                    if (errorBack != null) {
                        errorBack.invoke(result);
                    }
                    return;
                }
                long nowTime = System.currentTimeMillis() / 1000;
                // As in checkUploadFile, retries reuse startTimes, so the limit is 100 seconds
                // from when this block's upload was first started.
                int i = Math.toIntExact(nowTime - startTimes);
                if (i > 100) {
                    JSONObject result = new JSONObject();
                    result.put("path", filePath);
                    result.put("name", option.getString("filename"));
                    result.put("url", option.getString("url"));
                    result.put("msg", "onFailure:" + e.getMessage());
                    if (Objects.equals(e.getMessage(), "Software caused connection abort")) {
                        result.put("failureCode", -1000);
                        result.put("numCode", -1);
                    } else {
                        result.put("numCode", -1);
                        result.put("failureCode", -1005);
                    }
                    result.put("size", option.getLong("file_size"));
                    result.put("speed", 0);
                    if (errorBack != null) {
                        errorBack.invoke(result);
                    }
                    JSONObject contentObj = new JSONObject();
                    contentObj.put("item", "uploadFileM");
                    contentObj.put("content", result);
                    PublicFile.saveLog(contentObj, context);
                    return;
                }
                // The retry calls uploadFile again, which builds a new request and body from the
                // unchanged option.
                CachedThreadPool.scheduleDelay(new Runnable() {
                    @Override
                    public void run() {
                        uploadFile(option, callback, errorBack, context, startTimes, tag);
                    }
                }, 5 * 1000);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                long endTime = System.currentTimeMillis() / 1000;
                try {
                    String string = response.body().string();
                    LogUtil.d("uploadFile onResponse:" + string);
                    JSONObject contentObj = new JSONObject();
                    JSONObject result = JSON.parseObject(string);
                    contentObj.put("item", "uploadFileM");
                    contentObj.put("content", result);
                    PublicFile.saveLog(contentObj, context);
                    // Block bytes per elapsed second, with the divisor floored at one.
                    long speed = (endTime - startTime < 1 ? 1 : endTime - startTime) > 0 ? option.getLong("block_size") / (endTime - startTime < 1 ? 1 : endTime - startTime) : 0;
                    PublicFile.uploadFileLog("UploadSuccess:\n" + option.getString("filepath") + "\n" + string, context);
                    if (result.getBoolean("code")) {
                        // A block smaller than the remaining task_size means data is left after
                        // this block. Otherwise the file is finished.
                        if (option.getLong("block_size") < option.getLong("task_size")) {
                            Long fileSize = option.getLong("file_size");
                            // Example: offset 0, block 5242880, file 12582912 gives 524288000 /
                            // 12582912, which truncates to 41 percent.
                            int percent = (int) ((option.getLong("offset") + option.getLong("block_size")) * 100 / fileSize);
                            result.put("path", filePath);
                            result.put("localPath", option.getString("filepath"));
                            result.put("percent", percent);
                            result.put("url", option.getString("url"));
                            result.put("numCode", 1);
                            result.put("name", option.getString("filename"));
                            result.put("size", fileSize);
                            result.put("speed", speed);
                            if (callback != null) {
                                callback.invokeAndKeepAlive(result);
                            }

                            long newOffset = option.getLong("offset") + option.getLong("block_size");
                            long newTaskSize = fileSize - newOffset;
                            long block_size = option.getLong("block_size");
                            // Grow the next block after a fast round (up to 30 MB), shrink it after a slow one
                            if (endTime - startTimestamp <= 45) {
                                // Example: a 5 MB block uploaded in 45 seconds or less becomes 15
                                // MB, and a 25 MB block becomes 35 MB, which is capped at 30 MB.
                                if (block_size < 31457280L) {
                                    block_size += 10485760L;
                                    if (block_size > 31457280L) {
                                        block_size = 31457280L;
                                    }
                                }
                            } else if (endTime - startTimestamp > 100 && block_size > 15728640L) {
                                // Example: a 30 MB block taking over 100 seconds drops to 20 MB.
                                // Blocks of 15 MB or less are never shrunk, and times between 46
                                // and 100 seconds leave the size unchanged.
                                block_size -= 10485760L;
                            }
                            long newBlockSize;
                            // The last block is clamped to the bytes left, so offset + block_size
                            // never passes the file size.
                            if (newTaskSize < block_size) {
                                newBlockSize = fileSize - newOffset;
                            } else {
                                newBlockSize = block_size;
                            }
                            option.put("offset", newOffset);
                            option.put("task_size", newTaskSize);
                            option.put("block_size", newBlockSize);
                            // The next block goes through the check step again, with a non-zero
                            // offset so only its hash is recomputed, and with a fresh retry
                            // window.
                            checkUploadFile(option, callback, errorBack, context, System.currentTimeMillis() / 1000, tag);
                        } else {
                            result.put("path", filePath);
                            result.put("name", option.getString("filename"));
                            result.put("percent", 100);
                            result.put("numCode", 1);
                            result.put("localPath", option.getString("filepath"));
                            result.put("url", OkHttpUtil.baseUrl + "fileManage/upload");
                            result.put("msg", "Success.");
                            result.put("size", option.getLong("file_size"));
                            result.put("speed", speed);
                            if (callback != null) {
                                callback.invokeAndKeepAlive(result);
                            }
                        }
                    } else {
                        // On rejection, the server's own result object is extended and passed on,
                        // with its code_num used as failureCode.
                        result.put("path", filePath);
                        result.put("percent", 0);
                        result.put("url", option.getString("url"));
                        result.put("numCode", -1);
                        result.put("name", option.getString("filename"));
                        result.put("offset", option.getLong("offset"));
                        result.put("block_size", option.getLong("block_size"));
                        result.put("failureCode", result.getInteger("code_num"));
                        result.put("localPath", option.getString("filepath"));
                        result.put("size", option.getLong("file_size"));
                        result.put("speed", 0);
                        contentObj.put("item", "uploadFileM");
                        contentObj.put("content", result);
                        PublicFile.saveLog(contentObj, context);
                        if (errorBack != null) {
                            errorBack.invoke(result);
                        }
                    }
                } catch (Exception e) {
                    JSONObject result = new JSONObject();
                    result.put("path", filePath);
                    result.put("localPath", option.getString("filepath"));
                    result.put("percent", 0);
                    result.put("url", option.getString("url"));
                    result.put("name", option.getString("filename"));
                    result.put("numCode", -1);
                    result.put("offset", option.getLong("offset"));
                    result.put("block_size", option.getLong("block_size"));
                    result.put("msg", e.getMessage());
                    result.put("speed", 0);
                    result.put("size", option.getLong("file_size"));
                    JSONObject contentObj = new JSONObject();
                    contentObj.put("item", "uploadFileM");
                    contentObj.put("content", result);
                    result.put("failureCode", -1007);
                    PublicFile.saveLog(contentObj, context);
                    if (errorBack != null) {
                        errorBack.invoke(result);
                    }
                }
            }
        };
        OkHttpUtil.getClient().newCall(requestBuilder.build()).enqueue(requestCallback);
    }

}
