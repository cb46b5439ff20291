/*
 * Uploads local files as UploadFile tasks and lets callers pause or cancel them. upload checks
 * that the file exists, is readable and is not hidden. It then builds a task with a Progress
 * tracker, picks a chunk size from the target URL, stores the task in a static map keyed by file
 * path, logs the start and starts it. Photo-log uploads go into taskLock, which refuses a second
 * task for the same path. Other uploads go into uploadFileLock, where a new task replaces the old
 * one. abort and uploadTaskPause act on one taskLock entry, and changeUploadFileTask pauses and
 * drops every uploadFileLock entry.
 */
package com.solvenix.tmplugin.file;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.LogUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;

public class CustomFile extends UniModule {

    /**
     * Photo-log tasks by file path, shared by all module instances because it is static; null
     * until upload or uploadTaskPause creates it, and again after clearTaskLock.
     */
    private static HashMap<String, UploadFile> taskLock;
    private static HashMap<String, UploadFile> uploadFileLock;

    private void testCode(Context context) {
        Intent intent = new Intent("android.action..cccczzzz");
        intent.putExtra("data", "abc");
        context.sendBroadcast(intent);
    }

    /**
     * Every rejection goes to failure as JSON with path, numCode -1, index and a failureCode, and
     * is also written to the photo backup log even for non-photo-log uploads; a missing index key
     * reads as 0.
     */
    public static void upload(JSONObject params, UniJSCallback success, UniJSCallback failure, boolean isPhotoLog, Context context) {
        String filepath = params.getString("filepath");
        String remotePath =  params.getString("path");
        String baseUrl =  params.getString("url");
        int index = params.getIntValue("index");
        JSONObject header = params.getJSONObject("header");
        try {
            File file = new File(filepath);
            if (!file.exists()) {
                JSONObject result = new JSONObject();
                result.put("path", filepath);
                result.put("numCode", -1);
                result.put("index", index);
                result.put("failureCode", -2007);
                result.put("msg", "File isn't exists!");
                failure.invoke(result);
                LogUtil.photoBackupLog(result.toJSONString(), context);
                return;
            }
            if (!file.canRead()) {
                JSONObject result = new JSONObject();
                result.put("path", filepath);
                result.put("numCode", -1);
                result.put("index", index);
                result.put("failureCode", -2008);
                result.put("msg", "permission denied!");
                failure.invoke(result);
                LogUtil.photoBackupLog(result.toJSONString(), context);
                return;
            }
            // Hidden files are not uploaded
            if (file.getName().startsWith(".")) {
                // Code -2005 carries the same message as a missing file, so only failureCode tells
                // the two cases apart.
                JSONObject result = new JSONObject();
                result.put("path", filepath);
                result.put("numCode", -1);
                result.put("index", index);
                result.put("failureCode", -2005);
                result.put("msg", "File isn't exists!");
                failure.invoke(result);
                LogUtil.photoBackupLog(result.toJSONString(), context);
                return;
            }
            Progress progress = new Progress(file);
            // taskLock is passed as it stands here, which on the first photo-log upload is still
            // null because the map is only created below.
            UploadFile uploadTask = new UploadFile(file, remotePath, baseUrl, progress, success, failure, taskLock, isPhotoLog, context);
            // Chunks are 5 MiB when containsIpAddress returns false; otherwise 5 MiB for URLs
            // containing 100.88.0, 127.0.0 or localhost, and 30 MiB for any other URL.
            if (!OkHttpUtil.containsIpAddress(baseUrl)) {
                uploadTask.setChunkSize(5 * 1024 * 1024);
            }else {
                if (baseUrl.contains("100.88.0") || baseUrl.contains("127.0.0") || baseUrl.contains("localhost")) {
                    uploadTask.setChunkSize(5 * 1024 * 1024);
                }else {
                    uploadTask.setChunkSize(30 * 1024 * 1024);
                }
            }
            // The parts before index are counted with the chunk size just set.
            uploadTask.setIndex(index);
            uploadTask.setRequestHeader(header);
            if (!isPhotoLog){
                if (uploadFileLock == null){
                    uploadFileLock = new HashMap<>();
                }
                // There is no duplicate check here, so a second upload of the same path overwrites
                // the entry and changeUploadFileTask reaches only the newest task.
                uploadFileLock.put(filepath, uploadTask);
            }else {
                if (taskLock == null) {
                    taskLock = new HashMap<>();
                }
                // A photo-log path already in the map is rejected with -2010 before the new task
                // is stored or started.
                if (taskLock.containsKey(filepath)) {
                    JSONObject result = new JSONObject();
                    result.put("path", filepath);
                    result.put("numCode", -1);
                    result.put("index", index);
                    result.put("failureCode", -2010);
                    result.put("msg", "The file is being uploaded and cannot be run repeatedly!");
                    failure.invoke(result);
                    LogUtil.photoBackupLog(result.toJSONString(), context);
                    return;
                }
                taskLock.put(filepath, uploadTask);
            }
            try {
                JSONObject startUploadLog = new JSONObject();
                startUploadLog.putAll(params);
                startUploadLog.put("header", "");
                if (isPhotoLog){
                    LogUtil.photoBackupLog("StartUpload:\n" + startUploadLog, context);
                }else {
                    LogUtil.uploadFileLog("StartUpload:\n" + startUploadLog, context);
                }
                uploadTask.start();
            } catch (Exception e) {
                JSONObject result = new JSONObject();
                result.put("path", filepath);
                result.put("numCode", -1);
                result.put("index", index);
                result.put("failureCode", -2004);
                result.put("msg", "file isn't exists!");
                failure.invoke(result);
                LogUtil.photoBackupLog(result.toJSONString(), context);
                e.printStackTrace();
            }
        } catch (Exception e1) {
            JSONObject result = new JSONObject();
            result.put("path", filepath);
            result.put("numCode", -1);
            result.put("index", index);
            result.put("failureCode", -2009);
            result.put("msg", e1.getMessage());
            // As in the start log, the header is blanked so its values never reach the log file.
            JSONObject logParams = new JSONObject();
            logParams.putAll(params);
            logParams.put("header", "");
            result.put("params", logParams);
            failure.invoke(result);
            LogUtil.photoBackupLog(result.toJSONString(), context);
            e1.printStackTrace();
        }
    }

    /**
     * Marks the photo-log task for filepath as cancelled and drops its pause callback, leaving the
     * map entry in place; a missing map, key or task is reported through success as an error
     * object.
     */
    public void abort(JSONObject params, Context context, UniJSCallback success, boolean goFlag){
        try {
            JSONObject error = new JSONObject();
            String filepath = params.getString("filepath");
            // Reading the static field once keeps the checks and the get on one map even if
            // clearTaskLock sets taskLock to null in between.
            HashMap<String, UploadFile> finalTaskLock = taskLock;
            if (finalTaskLock == null) {
                error.put("error", "no upload task!");
                success.invoke(error);
                return;
            }
            if (!finalTaskLock.containsKey(filepath)) {
                error.put("error", "no upload task!");
                success.invoke(error);
                return;
            }
            UploadFile task = finalTaskLock.get(filepath);
            if (task == null) {
                error.put("error", "no upload task!");
                success.invoke(error);
                return;
            }
            task.pauseCallback = null;
            task.current_request_cancel = true;
        }catch (Exception e){
            if (taskLock != null && !taskLock.values().isEmpty()) {
                for (UploadFile currentTask : taskLock.values()) {
                    currentTask.current_request_cancel = true;
                }
                taskLock.clear();
            }
            e.printStackTrace();
        }
    }


    /**
     * Pauses every non-photo-log task with success as its pause callback, asks each to cancel what
     * was uploaded, then empties uploadFileLock; on an exception all tasks are marked cancelled
     * and the map is still cleared.
     */
    public void changeUploadFileTask(JSONObject params, Context context, UniJSCallback success, boolean goFlag){
        try {
            if (uploadFileLock != null) {
                for (UploadFile uploadFile : uploadFileLock.values()) {
                    uploadFile.isPause = true;
                    uploadFile.pauseCallback = success;
                    uploadFile.cancelUploaded(params, success);
                }
                uploadFileLock.clear();
            }
        }catch (Exception e){
            if (uploadFileLock != null) {
                for (UploadFile uploadFile : uploadFileLock.values()) {
                    uploadFile.current_request_cancel = true;
                }
                uploadFileLock.clear();
            }
            e.printStackTrace();
        }
    }

    public void clearTaskLock(){
        if(null != taskLock){
            taskLock.clear();
            taskLock = null;
        }
    }

    /**
     * Acts only when goFlag is true; with goFlag false a task that is found keeps running and
     * success is not invoked, while a missing task is still reported as an error.
     */
    public void uploadTaskPause(JSONObject params, Context context, UniJSCallback success, boolean goFlag){
        try {
            JSONObject error = new JSONObject();
            String filepath = params.getString("filepath");
            if (taskLock == null) {
                taskLock = new HashMap<>();
            }
            if (!taskLock.containsKey(filepath)) {
                error.put("error", "no upload task!");
                success.invoke(error);
                return;
            }
            UploadFile task = taskLock.get(filepath);
            if (task == null) {
                error.put("error", "no upload task!");
                success.invoke(error);
                return;
            }
            if (goFlag){
                task.isPause = true;
                task.pauseCallback = success;
                task.cancelUploaded(params, success);
            }
        }catch (Exception e){
            for (UploadFile currentTask : taskLock.values()) {
                currentTask.current_request_cancel = true;
            }
            taskLock.clear();
            e.printStackTrace();
        }
    }
}
