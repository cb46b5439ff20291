/*
 * Uploads one local file to a URL as multipart POST requests, either as a single request or as a
 * chain of fixed-size chunks where each chunk is sent only after the previous one succeeded. A
 * caller builds the object, may call setRequestHeader, setChunkSize (which sets the chunk count)
 * and setIndex (to resume), then starts the thread. run leads to UploadStart, which picks
 * uploadFile or uploadFileWithChunks, and the chunk method queues its own next call from the
 * OkHttp response callback. Results reach the JS callbacks as JSON objects with path, url, index,
 * numCode and failureCode. The public flags current_request_cancel and isPause, the shared
 * uploadCurrentLock map and currentCall link the handlers to outside callers.
 */
package com.solvenix.tmplugin.file;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.solvenix.common.util.CachedThreadPool;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.LogUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Extends Thread so that start() runs run() on a new thread, but every request is queued with
 * OkHttp's enqueue, so run returns as soon as the first request is queued and the rest happens on
 * OkHttp and pool threads.
 */
public class UploadFile extends Thread {
    private File fileObj;
    private Handler handler;
    private Progress listener;
    /**
     * Boxed Boolean set to false in the constructor, so the unboxing in UploadStart and run never
     * meets null.
     */
    private Boolean cancel;
    private String url;
    private JSONObject header;
    /**
     * Zero-based index of the chunk to send first, set by setIndex; after each finished chunk it
     * holds the index of the chunk that just succeeded.
     */
    private int index;
    private String saveTo;
    private UniJSCallback success_back;
    private UniJSCallback error_back;
    /**
     * Default of 25 MiB, which is 26,214,400 bytes; also the step used to compute each chunk's
     * byte offset.
     */
    private long ChunkSize = 25 * 1024 * 1024;
    private Context con;
    /**
     * Stays 1 unless setChunkSize finds the file larger than ChunkSize, and 1 selects the
     * single-request path in UploadStart.
     */
    private long Chunks = 1;
    private boolean isNeedSaveUploadInfo;
    /**
     * Shared map keyed by file path; this class only removes the entry for its own file on various
     * failure and cancel paths, and the map itself is owned by the caller.
     */
    private HashMap<String, UploadFile> uploadCurrentLock;
    private ArrayList<JSONObject> lastUploadedImages;
    /**
     * Read by the response handlers after a chunk succeeds: in chunked mode it stops the chain and
     * reports failureCode -999, then is reset to false.
     */
    public boolean current_request_cancel;
    public UniJSCallback pauseCallback;
    /**
     * Checked when a non-final chunk succeeds, and in single-request mode it decides whether a
     * cancelled call still reports an error.
     */
    public boolean isPause;
    /**
     * Last chunk index recorded by setIndex, UploadStart or a finished chunk; exposed through
     * getLastIndex so a caller can resume from it.
     */
    private int lastIndex;
    /**
     * Replaced by each new request, so cancelUploaded always aborts the latest chunk rather than
     * the first one.
     */
    private Call currentCall;
    /**
     * Counts onFailure events since the last UploadStart, which resets it to 0.
     */
    private int uploadFailureIndex;

    /**
     * Chunk size and resume index are not taken here, so Chunks stays 1 and the upload uses a
     * single request until setChunkSize is called.
     */
    public UploadFile(File file, String path, String url, Progress listener, UniJSCallback success, UniJSCallback error, HashMap<String, UploadFile> uploadCurrentLock, boolean isNeedSaveUploadInfo, Context con) {
        this.url = url;
        if (lastUploadedImages == null) {
            lastUploadedImages = new ArrayList<>();
        }
        this.isNeedSaveUploadInfo = isNeedSaveUploadInfo;
        this.con = con;
        this.saveTo = path;
        this.fileObj = file;
        this.listener = listener;
        this.cancel = false;
        this.error_back = error;
        this.success_back = success;
        this.uploadCurrentLock = uploadCurrentLock;
        this.isPause = false;
    }

    /**
     * Builds a POST to url; when header is null no extra headers are added, and every header value
     * is read as a string and appended with addHeader.
     */
    private Request createRequest(RequestBody body) {
        Request.Builder builder = new Request.Builder().url(this.url);
        if (this.header != null) {
            for (String key : this.header.keySet()) {
                builder.addHeader(key, this.header.getString(key));
            }
        }
        builder.post(body);
        return builder.build();
    }

    /**
     * Builds the multipart form for one chunk; index is zero-based here but sent one-based, so
     * chunk 0 of 3 is sent as index 1 with total_index 3.
     */
    private MultipartBody createRequestBody(int index, long start) throws IOException {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("path", this.saveTo);
        builder.addFormDataPart("total_index", Long.toString(this.Chunks));
        builder.addFormDataPart("index", Integer.toString(index + 1));
        // size is always the full file length, not the chunk length, so the server can tell the
        // chunks of one file apart from its total.
        builder.addFormDataPart("size", Long.toString(this.fileObj.length()));
        // The file's creation time in whole seconds is what is sent as last_mod_time;
        // readAttributes can throw IOException, which propagates to the caller's catch.
        long createdAt = Files.readAttributes(fileObj.toPath(), BasicFileAttributes.class).creationTime().toMillis() / 1000;
        builder.addFormDataPart("last_mod_time", Long.toString(createdAt));
        // The file part is built from the byte offset start and ChunkSize, with the shared
        // progress listener; in single-request mode start is 0.
        builder.addFormDataPart("file", fileObj.getName(), new StreamBody(this.fileObj, start, ChunkSize, this.listener));
        builder.addFormDataPart("is_task_center",Boolean.toString(false));
        // The form values are logged on a pool thread so logging does not delay building the
        // request; the lambda uses captured copies of index, start and createdAt.
        CachedThreadPool.getExecutor().execute(new TimerTask() {
            @Override
            public void run() {
                if (isNeedSaveUploadInfo) {
                    JSONObject photoBackupParams = new JSONObject();
                    photoBackupParams.put("path",saveTo);
                    photoBackupParams.put("total_index",Long.toString(Chunks));
                    photoBackupParams.put("index",Integer.toString(index + 1));
                    photoBackupParams.put("size",Long.toString((fileObj.length())));
                    photoBackupParams.put("last_mod_time",Long.toString(createdAt));
                    photoBackupParams.put("start",start);
                    photoBackupParams.put("fileName",fileObj.getPath());
                    LogUtil.photoBackupLog("photoBackupParams:\n" + photoBackupParams,con);
                } else {
                    LogUtil.uploadFileLog("UploadParams:\n" + fileObj.getPath(), con);
                }

            }
        });

        return builder.build();
    }

    /**
     * Single-request path: the body is always built for chunk 0 at offset 0, whatever the index
     * field holds, though failure reports still carry that field.
     */
    private void uploadFile() {
        Request request = null;
        try {
            RequestBody body = createRequestBody(0, 0);
            request = createRequest(body);
        } catch (Exception e) {
            e.printStackTrace();
            this.error_back.invoke("");
            // No request could be built, so there is nothing to send
            return;
        }
        // Kept so that cancelUploaded can abort the request in flight.
        currentCall = OkHttpUtil.getClient().newCall(request);
        currentCall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                JSONObject msg = new JSONObject();
                msg.put("path", fileObj.getPath());
                msg.put("name", fileObj.getName());
                msg.put("index", index);
                msg.put("url", url);
                msg.put("msg", "onFailure:" + e.getMessage());
                // Counted before the codes are chosen, so even cancelled calls raise the failure
                // count.
                uploadFailureIndex ++;
                // The JSON string is taken before numCode and failureCode are added, so the logged
                // text holds path, name, index, url and msg only.
                String msgJson = msg.toJSONString();
                // e.getMessage() may be null, so the constant is compared with it. Only this
                // exact abort text maps to -1000, and every other I/O failure maps to -1005.
                // Photo backup always reports numCode -1.
                if ("Software caused connection abort".equals(e.getMessage())) {
                    if (isNeedSaveUploadInfo) {
                        msg.put("numCode",-1);
                    } else {
                        msg.put("numCode",-1000);
                    }
                    msg.put("failureCode",-1000);
                } else {
                    if (isNeedSaveUploadInfo) {
                        msg.put("numCode",-1);
                    } else {
                        msg.put("numCode",-1005);
                    }
                    msg.put("failureCode",-1005);
                }
                if (isNeedSaveUploadInfo) {
                    LogUtil.photoBackupLog("UploadFailure:\n" + call.request().url() +"\n"+ msgJson, con);
                } else {
                    LogUtil.uploadFileLog("UploadFailure:\n" + fileObj.getPath()+"\n" + call.request().url() +"\n"+ msgJson, con);
                }
                // A cancelled call reports an error only while isPause is set. Other failures also release the path lock before
                // reporting.
                if (call.isCanceled()) {
                    //cancel
                    if (isPause && error_back != null) {
                        error_back.invoke(msg);
                    }
                } else {
                    if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                        uploadCurrentLock.remove(fileObj.getPath());
                    }
                    if (error_back != null) {
                        error_back.invoke(msg);
                    }
                }
            }
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // The body can be read only once. A body that is not a JSON object, or that
                    // has no code field (getBoolean then gives null and unboxing fails), ends up
                    // in the catch below.
                    String resultStr = response.body().string();
                    JSONObject result = JSON.parseObject(resultStr);
                    if (!result.getBoolean("code")) {
                        JSONObject data = new JSONObject();
                        data.put("path", fileObj.getPath());
                        data.put("name", fileObj.getName());
                        data.put("numCode", -1);
                        data.put("url", url);
                        data.put("failureCode", result.getIntValue("code_num"));
                        // A server-side refusal that came back with HTTP 200 reports index 0, and
                        // any other status reports the index field.
                        if (response.code() == 200) {
                            data.put("index", 0);
                        } else {
                            data.put("index", index);
                        }
                        data.put("msg", resultStr);
                        if (error_back != null) {
                            error_back.invoke(data);
                            // The path lock is released on a pool thread and only in photo-backup
                            // mode, and the whole step runs only when error_back is set.
                            CachedThreadPool.getExecutor().execute(new TimerTask() {
                                @Override
                                public void run() {
                                    if (isNeedSaveUploadInfo) {
                                        if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                                            uploadCurrentLock.remove(fileObj.getPath());
                                        }
                                        LogUtil.photoBackupLog("UploadFailure:\n" + data, con);
                                    } else {
                                        LogUtil.uploadFileLog("UploadFailure:\n" + data, con);
                                    }

                                }
                            });
                        }
                    } else {
                        //上传成功
                        if (success_back != null) {
                            // The progress object from the listener is reused as the success
                            // payload and overwritten with percent 100.
                            JSONObject data = listener.getProgress();
                            data.put("path", fileObj.getPath());
                            data.put("percent", 100);
                            data.put("url", url);
                            success_back.invoke(data);
                            if (isNeedSaveUploadInfo) {
                                LogUtil.photoBackupLog("UploadSuccess:\n" + fileObj.getPath()+"\n"+url, con);
                                // Turned off after a successful photo backup, so any later logging
                                // by this instance goes to the upload log instead.
                                isNeedSaveUploadInfo = false;
                            } else {
                                LogUtil.uploadFileLog("UploadSuccess:\n" + fileObj.getPath()+"\n"+url, con);
                            }

                        }
                    }
                    //Cancel request
                    if (current_request_cancel) {
                        call.cancel();
                    }
                    // Called with the index field after every parsed response, success or failure,
                    // whenever a pause callback was registered.
                    if (pauseCallback != null) {
                        pauseCallback.invoke(index);
                    }
                } catch (Exception e) {
                    JSONObject ex = new JSONObject();
                    ex.put("path", fileObj.getPath());
                    ex.put("name", fileObj.getName());
                    ex.put("numCode", -1);
                    ex.put("index", index);
                    ex.put("failureCode",-2002);
                    ex.put("url", url);
                    ex.put("msg", "Exception:" + e.getMessage());
                    // The callback receives only the exception message; the ex object with
                    // failureCode -2002 is written to the log and nowhere else.
                    error_back.invoke(e.getMessage());
                    if (isNeedSaveUploadInfo) {
                        if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                            uploadCurrentLock.remove(fileObj.getPath());
                        }
                        LogUtil.photoBackupLog("UploadFailure:\n" + ex + e.getMessage(), con);
                    } else {
                        LogUtil.uploadFileLog("UploadFailure:\n" + ex + e.getMessage(), con);
                    }
                    e.printStackTrace();
                }
            }

        });
    }
    /**
     * Sends chunk current_index starting at byte start and, on success, queues the next chunk
     * until the last one. The error_back parameter shadows the field of the same name, so the
     * callbacks below use whatever the caller passed in.
     */
    private void uploadFileWithChunks(final int current_index, long start, final JSCallback error_back) {
        try {
            Request request;
            request = null;
            try {
                RequestBody body = createRequestBody(current_index, start);
                request = createRequest(body);
            } catch (Exception e) {
                JSONObject msg = new JSONObject();
                msg.put("path", fileObj.getPath());
                msg.put("name", fileObj.getName());
                msg.put("numCode", -1);
                msg.put("index", index);
                msg.put("failureCode",-2011);
                msg.put("url", url);
                msg.put("msg", "Exception:" + e.toString());
                if (isNeedSaveUploadInfo) {
                    LogUtil.photoBackupLog("UploadFailure:\n" + fileObj.getPath(), con);
                } else {
                    LogUtil.uploadFileLog("UploadFailure:\n" + fileObj.getPath(), con);
                }
                // The path lock is released only when an error callback exists; without one the
                // failure is only logged.
                if (error_back != null) {
                    error_back.invoke(msg);
                    if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                        uploadCurrentLock.remove(fileObj.getPath());
                    }
                }

                e.printStackTrace();
                return;
            }
            final long timeCurrentTimeMillis_start = System.currentTimeMillis();
            final Callback okCallback = new okhttp3.Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    JSONObject msg = new JSONObject();
                    msg.put("path", fileObj.getPath());
                    msg.put("name", fileObj.getName());
                    msg.put("index", current_index);
                    msg.put("url", url);
                    msg.put("msg", "onFailure:" + e.getMessage());
                    if ("Software caused connection abort".equals(e.getMessage())) {
                        msg.put("failureCode",-1000);
                        if (isNeedSaveUploadInfo) {
                            msg.put("numCode",-1);
                        } else {
                            msg.put("numCode",-1000);
                        }
                    } else {
                        if (isNeedSaveUploadInfo) {
                            msg.put("numCode",-1);
                        } else {
                            msg.put("numCode",-1005);
                        }
                        msg.put("failureCode",-1005);
                    }
                    String msgJson = msg.toJSONString();
                    // Unlike the single-request path, a network failure here releases the path
                    // lock only in photo-backup mode.
                    if (isNeedSaveUploadInfo) {
                        if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                            uploadCurrentLock.remove(fileObj.getPath());
                        }
                        LogUtil.photoBackupLog("UploadFailure:\n" + fileObj.getPath()+"\n" + msgJson, con);
                    } else {
                        LogUtil.uploadFileLog("UploadFailure:\n" + fileObj.getPath()+"\n" + msgJson, con);
                    }
                    uploadFailureIndex ++;
                    // A cancelled call with a pause callback registered counts as a pause, not an
                    // error: progress is rolled back and the chunk index is reported with
                    // failureCode -999.
                    if (call.isCanceled() && pauseCallback != null) {
                        //cancel
                        listener.used = listener.used - ChunkSize;
                        JSONObject pauseInfo = listener.getProgress();
                        pauseInfo.put("path", fileObj.getPath());
                        pauseInfo.put("failureCode",-999);
                        pauseInfo.put("url", url);
                        pauseInfo.put("index", current_index);
                        pauseCallback.invoke(pauseInfo);
                        // Cleared so that the same pause callback is not invoked again by a later
                        // event.
                        pauseCallback = null;
                        if (isNeedSaveUploadInfo) {
                            LogUtil.photoBackupLog("CancelUpload:\n" + pauseInfo.toJSONString(), con);
                        } else {
                            LogUtil.uploadFileLog("CancelUpload:\n" + pauseInfo.toJSONString(), con);
                        }
                        // Returning here keeps the pause from also reaching error_back.
                        return;
                    }
                    if (error_back != null) {
                        error_back.invoke(msg);
                    }
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    long timeCurrentTimeMillis_end = System.currentTimeMillis();
                    try {
                        String resultStr = response.body().string();
                        JSONObject result = JSON.parseObject(resultStr);
                        // A parsed response whose code is false is reported with index 0 and the
                        // server's code_num, and no further chunk is sent.
                        if (!result.getBoolean("code")) {
                            JSONObject data = new JSONObject();
                            data.put("path", fileObj.getPath());
                            data.put("name", fileObj.getName());
                            data.put("numCode",-1);
                            data.put("failureCode", result.getIntValue("code_num"));
                            data.put("index", 0);
                            data.put("url", url);
                            // currentIndex carries the index field, which holds the last chunk
                            // that succeeded before this one, or the setIndex value if none has.
                            data.put("currentIndex", index);
                            data.put("msg", resultStr);
                            if (error_back != null) {
                                if (isNeedSaveUploadInfo) {
                                    LogUtil.photoBackupLog("UploadFailure:\n" + fileObj.getPath()+"\n" + data.toJSONString(), con);
                                } else {
                                    LogUtil.uploadFileLog("UploadFailure:\n" + fileObj.getPath()+"\n" + data.toJSONString(), con);
                                }
                                error_back.invoke(data);
                                if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                                    uploadCurrentLock.remove(fileObj.getPath());
                                }
                            }
                        } else {
                            //上传成功
                            JSONObject data = listener.getProgress();
                            // Every chunk except the last either continues the chain or stops for
                            // cancel or pause; with Chunks 3, indexes 0 and 1 take this branch and
                            // index 2 falls to the final report.
                            if (current_index < Chunks - 1) {
                                // A cancel request ends the chain after this chunk: it is reported
                                // through error_back with failureCode -999, and the flag is reset
                                // so the object can be started again.
                                if (current_request_cancel) {
                                    call.cancel();
                                    JSONObject msg = new JSONObject();
                                    msg.put("path", fileObj.getPath());
                                    msg.put("name", fileObj.getName());
                                    msg.put("numCode",-1);
                                    msg.put("failureCode",-999);
                                    msg.put("index", index);
                                    msg.put("url", url);
                                    if (isNeedSaveUploadInfo) {
                                        if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                                            uploadCurrentLock.remove(fileObj.getPath());
                                        }
                                        LogUtil.photoBackupLog("UploadCancel:\n" + fileObj.getPath()+"\n" + msg, con);
                                    } else {
                                        LogUtil.uploadFileLog("UploadCancel:\n" + fileObj.getPath()+"\n" + msg, con);
                                    }

                                    error_back.invoke(msg);
                                    current_request_cancel = false;
                                } else if (isPause) {
                                    call.cancel();
                                    index = current_index;
                                    lastIndex = current_index;
                                    JSONObject object = new JSONObject();
                                    // The pause callback gets the next zero-based chunk to send;
                                    // pausing after chunk 0 of 3 reports 1, which can be passed to
                                    // setIndex to resume.
                                    object.put("index", current_index + 1);
                                    if (current_index + 1 < Chunks) {

                                        pauseCallback.invoke(object);
                                    } else {
                                        if (success_back != null) {
                                            data.put("path", fileObj.getPath());
                                            success_back.invokeAndKeepAlive(data);
                                        }
                                    }
                                } else {
                                    if (success_back != null) {
                                        data.put("path", fileObj.getPath());
                                        data.put("index", current_index);
                                        // invokeAndKeepAlive keeps the JS callback usable, since
                                        // the same success callback receives the per-chunk reports
                                        // and the final one.
                                        success_back.invokeAndKeepAlive(data);
                                    }
                                    //下一个分片
                                    Log.e("upload_index:", "" + current_index);
                                    Log.e("percent::", data.toJSONString());
                                    index = current_index;
                                    lastIndex = current_index;
                                    // Offset of the next chunk, computed in long because ChunkSize
                                    // is long; after chunk 0 with 25 MiB chunks it is 26,214,400.
                                    final long start = (current_index + 1) * ChunkSize;
                                    // The next chunk is sent from a pool thread rather than inside
                                    // this OkHttp callback, so each response handler returns
                                    // before the next request is built.
                                    CachedThreadPool.getExecutor().execute(new TimerTask() {
                                        @Override
                                        public void run() {
                                            uploadFileWithChunks(current_index + 1, start, error_back);
                                        }
                                    });
                                    CachedThreadPool.getExecutor().execute(new TimerTask() {
                                        @Override
                                        public void run() {
                                            if (isNeedSaveUploadInfo) {
                                                LogUtil.photoBackupLog("UploadPartSuccess:\n" +"current_index:"+ current_index + " FileName::   " + fileObj.getPath(), con);
                                            } else {
                                                LogUtil.uploadFileLog("UploadPartSuccess:\n" +"current_index:"+ current_index + " FileName::   " + fileObj.getPath(), con);
                                            }
                                        }
                                    });

                                }
                            } else {
                                // Last chunk succeeded: progress is reported as 100 percent and
                                // the chain ends.
                                Log.e("percent_end", data.toJSONString());
                                data.put("path", fileObj.getPath());
                                data.put("percent", 100);
                                data.put("url", url);
                                // index is the field, not current_index, so it holds the last
                                // index recorded by an earlier chunk or by setIndex.
                                data.put("index", index);
                                // Plain invoke is used for the final report, unlike the keep-alive
                                // calls for earlier chunks.
                                success_back.invoke(data);
                                if (isNeedSaveUploadInfo) {
                                    LogUtil.photoBackupLog("UploadSuccess:\n" + fileObj.getPath()+"\n" + data, con);
                                    isNeedSaveUploadInfo = false;
                                } else {
                                    LogUtil.uploadFileLog("UploadSuccess:\n" + fileObj.getPath()+"\n" + data, con);
                                }
                            }
                        }
                    } catch (Exception e) {
                        JSONObject msg = new JSONObject();
                        msg.put("path", fileObj.getPath());
                        msg.put("name", fileObj.getName());
                        msg.put("numCode",-1);
                        msg.put("failureCode",-1011);
                        msg.put("url", url);
                        // The exception message goes under the key "error:", colon included,
                        // unlike the msg key used elsewhere.
                        msg.put("error:", e.getMessage());
                        if (isNeedSaveUploadInfo) {
                            if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                                uploadCurrentLock.remove(fileObj.getPath());
                            }
                            LogUtil.photoBackupLog("UploadFailure:\n" + fileObj.getPath()+ msg.toJSONString(), con);
                        } else {
                            LogUtil.uploadFileLog("UploadFailure:\n" + fileObj.getPath()+ msg.toJSONString(), con);
                        }
                        // index is added after the log line is written, so only the callback
                        // payload carries it.
                        msg.put("index", index);
                        if (error_back != null) {
                            error_back.invoke(msg);
                        }
                        e.printStackTrace();
                    }
                }
            };
            // Stored before enqueue, so cancelUploaded can reach this chunk's request while it is
            // in flight.
            currentCall = OkHttpUtil.getClient().newCall(request);
            currentCall.enqueue(okCallback);

        } catch (Exception e) {
            // Catches anything thrown while creating or queueing the call and reports it with the
            // same -2011 code as a failed body build.
            JSONObject msg = new JSONObject();
            msg.put("path", fileObj.getPath());
            msg.put("name", fileObj.getName());
            msg.put("numCode",-1);
            msg.put("index", index);
            msg.put("failureCode",-2011);
            msg.put("url", url);
            msg.put("msg", "Exception:" + e.toString());
            if (isNeedSaveUploadInfo) {
                LogUtil.photoBackupLog("UploadFailure:\n" + fileObj.getPath(), con);
            } else {
                LogUtil.uploadFileLog("UploadFailure:\n" + fileObj.getPath(), con);
            }
            if (error_back != null) {
                error_back.invoke(msg);
                if (uploadCurrentLock != null && uploadCurrentLock.get(fileObj.getPath()) != null) {
                    uploadCurrentLock.remove(fileObj.getPath());
                }
            }

            e.printStackTrace();
        }
    }

    /**
     * Entry point from run: resets the failure count and sends the first request, with chunk mode
     * chosen by Chunks.
     */
    public void UploadStart() throws Exception {
        uploadFailureIndex = 0;
        // The single-request path ignores both the cancel flag and the resume index.
        if (this.Chunks == 1) {
            uploadFile();
        } else {
            // A cancel set before the start prevents any chunk from being sent, and nothing is
            // reported.
            if (!cancel) {
                lastIndex = index;
                // The offset is computed in long: index 100 with 25 MiB chunks gives
                // 2,621,440,000, which is beyond int range.
                long start = ((long) index) * ChunkSize;
                Log.e("index_start:", "" + start);
                uploadFileWithChunks(index, start, this.error_back);
            }
        }
    }


    public void setCallBack(Handler handler) {
        this.handler = handler;
    }

    /**
     * Must be called before the thread starts and before setIndex, because both the chunk count
     * and the resume offset use ChunkSize. A value of 0 or less keeps the default. For a 60 MiB
     * file with 25 MiB chunks, ceil(2.4) gives Chunks = 3.
     */
    public void setChunkSize(int chunkSize) {
        if (chunkSize > 0) {
            this.ChunkSize = chunkSize;
        }
        // When the file is no larger than ChunkSize, Chunks keeps its earlier value, which is 1
        // unless an earlier call raised it.
        if (this.fileObj.length() > this.ChunkSize) {
            this.Chunks = (int) Math.ceil(this.fileObj.length() * 1.0 / this.ChunkSize);
        }
    }

    public void setRequestHeader(JSONObject header) {
        this.header = header;
    }


    /**
     * In this class the flag is read only by UploadStart before the first chunk and by run's error
     * path; it does not abort a request that has already been sent.
     */
    public void setCancel() {
        this.cancel = true;
    }

    /**
     * Sets the zero-based chunk to resume from and credits the chunks already sent to the progress
     * listener.
     */
    public void setIndex(int index) {
        this.index = index;
        this.lastIndex = index;
        if (index > 0) {
            // Adds ChunkSize times index using the ChunkSize in effect at the time of the call;
            // index 2 with 25 MiB chunks adds 52,428,800, and each call adds again.
            this.listener.used = this.listener.used + (ChunkSize * index);
        }
    }
    /**
     * Exceptions thrown while starting are reported with failureCode -1009 unless setCancel was
     * called, and logged on a pool thread.
     */
    @Override
    public void run() {
        try {
            UploadStart();
        } catch (Exception e) {
            if (!cancel) {
                JSONObject msg = new JSONObject();
                msg.put("path", fileObj.getPath());
                msg.put("name", fileObj.getName());
                msg.put("numCode",-1);
                msg.put("index", index);
                msg.put("msg", e.getMessage());
                msg.put("failureCode",-1009);
                if (this.error_back != null) {
                    this.error_back.invoke(msg);
                }
                CachedThreadPool.getExecutor().execute(new TimerTask() {
                                                           @Override
                                                           public void run() {
                                                               if (isNeedSaveUploadInfo) {
                                                                   LogUtil.photoBackupLog("photoBackupStartError:\n" + msg, con);
                                                               } else {
                                                                   LogUtil.uploadFileLog("UploadStartError:\n" + msg, con);
                                                               }
                                                           }
                                                       }
                );
            }
            e.printStackTrace();
        }
    }

    /**
     * Only stores the callback; data is ignored. The pause itself takes effect when isPause is set
     * and a chunk response arrives, or when a cancelled chunk fails.
     */
    public void pauseUpload(JSONObject data, UniJSCallback back) {
        this.pauseCallback = back;
    }

    /**
     * Returns the last chunk index recorded, which a caller can pass back to setIndex to resume.
     */
    public int getLastIndex() {
        return this.lastIndex;
    }

    /**
     * Throws NullPointerException if no request has been sent yet, since currentCall is set when
     * the first request goes out.
     */
    public void cancelUploaded(JSONObject data, UniJSCallback back) {
        // In chunked mode the cancelled call reaches onFailure, which reports a pause if
        // pauseCallback is set and an error otherwise; in single-request mode it reports only
        // while isPause is set.
        this.currentCall.cancel();
    }
}
