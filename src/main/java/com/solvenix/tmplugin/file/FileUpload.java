/*
 * Tracks upload tasks in two static maps keyed by file path and lets JS callers start, pause or
 * abort them. upload with isNeedSaveUploadInfo true registers the task in taskLock and rejects a
 * path already there. Otherwise it runs the check on a new thread and records the task in
 * uploadFileLock. abort and uploadTaskPause find a taskLock entry from the "filepath" option and
 * set flags on its UploadFileManager. changeUploadFileTask pauses and cancels every uploadFileLock
 * entry, then empties that map. Because the maps are static, all instances of the module share
 * them.
 */
package com.solvenix.tmplugin.file;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.tmplugin.sys.PublicFile;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.ConcurrentHashMap;

public class FileUpload extends UniModule {

    /**
     * Holds tasks started with isNeedSaveUploadInfo true, keyed by path. It is created lazily and
     * set back to null by clearTaskLock, so readers test it for null first.
     */
    private static ConcurrentHashMap<String, UploadFileManager> taskLock;
    /**
     * Holds tasks started with isNeedSaveUploadInfo false, keyed by path. It is created lazily in
     * upload and is not reset to null by the code here.
     */
    private static ConcurrentHashMap<String, UploadFileManager> uploadFileLock;


    public void abort(JSONObject opts, Context context, UniJSCallback successBack, boolean errorBack) {
        try {
            JSONObject object = new JSONObject();
            UploadFileManager up = null;
            String filepath = opts.getString("filepath");
            // A null map means no tracked upload has started since clearTaskLock ran, or none ever
            // has; the error object goes to the success callback.
            if (taskLock == null) {
                object.put("error", "no upload task!");
                if (successBack != null) {
                    successBack.invoke(object);
                }
            } else {
                // A missing filepath option or an unknown path ends the call with the same error
                // object.
                if (filepath != null && taskLock.containsKey(filepath)) {
                    up = taskLock.get(filepath);
                } else {
                    object.put("error", "no upload task!");
                    if (successBack != null) {
                        successBack.invoke(object);
                    }
                    return;
                }
                if (up != null) {
                    // Only the cancel flag is set; a found task produces no callback.
                    up.current_request_cancel = true;
                } else {
                    object.put("error", "no upload task!");
                    if (successBack != null) {
                        successBack.invoke(object);
                    }
                    return;
                }


            }
        } catch (Exception e) {
            // On any exception, every tracked task is flagged cancelled and the map is emptied, so
            // one failed abort cancels all of them.
            if (taskLock != null) {
                if (taskLock.values().size() > 0) {
                    for (UploadFileManager up : taskLock.values()) {
                        up.current_request_cancel = true;
                    }
                    taskLock.clear();
                }
            }
            e.printStackTrace();
        }
    }

    //isPause切换后端上传
    public void changeUploadFileTask(JSONObject opts, Context context, UniJSCallback successBack, boolean errorBack) {
        try {
            if (uploadFileLock != null) {
                // Each task is paused and its in-flight call cancelled before the map is cleared,
                // which lets those paths be started again.
                for (UploadFileManager up : uploadFileLock.values()) {
                    up.isPause = true;
                    if (up.uploadCall != null) {
                        up.uploadCall.cancel();
                    }
                }
                uploadFileLock.clear();
            }
        } catch (Exception e) {
            // The fallback flags every remaining task as cancelled instead of paused and still
            // empties the map.
            if (uploadFileLock != null) {
                for (UploadFileManager up : uploadFileLock.values()) {
                    up.current_request_cancel = true;
                }
                uploadFileLock.clear();
            }

            e.printStackTrace();
        }

    }


    //清除taskLock
    public void clearTaskLock() {
        // The map is both emptied and nulled. abort reports "no upload task!" until the next
        // tracked upload recreates it.
        if (taskLock != null) {
            taskLock.clear();
            taskLock = null;
        }
    }


    //上传

    public void upload(JSONObject opts, UniJSCallback successBack, UniJSCallback errorBack, boolean isNeedSaveUploadInfo, Context context) {
        String filepath = opts.getString("filepath");
        UploadFileManager up = new UploadFileManager();
        if (isNeedSaveUploadInfo) {
            // The first tracked upload creates the map, so the duplicate check runs only from the
            // second one on.
            if (taskLock == null) {
                taskLock = new ConcurrentHashMap<>();
            } else {
                // A duplicate path gets numCode -4 and failureCode -2010 on errorBack, and the
                // same JSON is passed to PublicFile.photoBackupLog.
                if (taskLock.containsKey(filepath)) {
                    JSONObject upRes = new JSONObject();
                    upRes.put("path", filepath);
                    upRes.put("numCode", -4);
                    upRes.put("index", Integer.valueOf(0));
                    upRes.put("failureCode", -2010);
                    upRes.put("msg", "The file is being uploaded and cannot be run repeatedly!");
                    //To JS
                    errorBack.invoke(upRes);
                    new PublicFile().photoBackupLog(upRes.toJSONString(), context);
                    return;
                }
            }
            // checkUploadFile runs on the calling thread and receives the map itself. The task is
            // put into the map only after that call returns.
            up.checkUploadFile(opts, successBack, errorBack, context, taskLock, isNeedSaveUploadInfo);
            taskLock.put(filepath, up);
            return;
        } else {
            if (uploadFileLock == null) {
                uploadFileLock = new ConcurrentHashMap<>();
            }

        }

        // Untracked uploads run on a new thread, so this method returns before checkUploadFile
        // starts.
        new Thread() {
            @Override
            public void run() {
                super.run();
                PublicFile pfile = new PublicFile();
                JSONObject upRes = new JSONObject();
                upRes.putAll(opts);
                upRes.put("header", "");
                up.checkUploadFile(opts, successBack, errorBack, context, uploadFileLock, isNeedSaveUploadInfo);
                // As in the tracked branch, the entry is added only after checkUploadFile returns.
                uploadFileLock.put(filepath, up);
            }
        }.start();

    }


    //暂停上传任务
    public void uploadTaskPause(JSONObject opts, Context context, UniJSCallback uniJSCallback, boolean errorBack) {
        try {
            JSONObject object = new JSONObject();
            UploadFileManager up = null;
            String filepath = opts.getString("filepath");
            // Unlike abort, this creates the map when it is null, so the lookup below reports "no
            // upload task!".
            if (taskLock == null) {
                taskLock = new ConcurrentHashMap<>();
            }
            if (filepath != null && taskLock.containsKey(filepath)) {
                up = taskLock.get(filepath);
            } else {
                object.put("error", "no upload task!");
                uniJSCallback.invoke(object);
                return;
            }
            if (up != null) {
                // The boolean parameter errorBack decides whether to pause. When it is false, a
                // found task is left as is and no callback fires.
                if (errorBack == true) {
                    up.isPause = true;
                }
            } else {
                object.put("error", "no upload task!");
                uniJSCallback.invoke(object);
                return;
            }

        } catch (Exception e) {
            // On failure, every tracked task is flagged cancelled and the map is emptied, as in
            // abort.
            for (UploadFileManager up : taskLock.values()) {
                up.current_request_cancel = true;
            }
            taskLock.clear();
            e.printStackTrace();
        }

    }


}
