/*
 * Runs one photo backup at a time through a single shared instance: startBackup reads the user's
 * saved settings, checks battery and Wi-Fi, then asks the server to create the backup folder,
 * retrying until 100 seconds have passed. Once the folder exists, a consumer thread
 * (startUploadFile) and a producer thread (startCheckFileIsExist) start together. The producer
 * pages each album's media through the server's existence check and queues the missing files in
 * taskList. The consumer hands them to BackupUploadThread, at most CONCURRENCY at a time. Both
 * threads share taskList, currentTasks and the counters under one lock and condition, and every
 * status change goes through updateBackup, which calls finishBackup for end states.
 */
package com.solvenix.tmplugin.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solvenix.common.bean.Constants;
import com.solvenix.common.util.CachedThreadPool;
import com.solvenix.common.util.CommonUtil;
import com.solvenix.common.util.LogUtil;
import com.solvenix.common.util.OkHttpUtil;
import com.solvenix.common.util.SPUtil;
import com.solvenix.tmplugin.sys.PublicFile;
import com.solvenix.tmplugin.sys.db.FileDao;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the photo backup: creates the backup folder on the server, checks which local
 * files are missing there and uploads them with a limited number of parallel tasks.
 */
public class BackupSingleton {
    /**
     * Tag put on every request built here, so finishBackup can cancel all of them at once through
     * OkHttpUtil.cancelCalls.
     */
    public static final String BACKUP_TAG = "Backup";

    /**
     * volatile so the double-checked locking in getSingleton never returns a half-built instance
     * to another thread.
     */
    private static volatile BackupSingleton singleton;
    /**
     * Run flag read by the producer loop, the consumer loop and every retry path; startBackup sets
     * it, and cancelBackup and finishBackup clear it, which makes those loops stop at their next
     * check.
     */
    boolean isBackupPhotoTaskDoing;
    /**
     * Count of finished uploads, raised through incrementCompleteBackup, sent as "complete" in
     * each status report and reset to 0 by clearTaskLists.
     */
    private final AtomicInteger completeBackup = new AtomicInteger();
    /**
     * Number of files queued for upload: addTaskLists adds each page's missing-file count and
     * decrementBackupTotal lowers it; the producer ends the run with nothing to back up only when
     * it is still 0.
     */
    private final AtomicInteger totalBackup = new AtomicInteger();
    /**
     * Set only when the producer has walked every album; until then the consumer keeps waiting
     * even when both task lists are empty, since more pages may still arrive.
     */
    private boolean isCheckFileFinish = false;
    /**
     * Last status passed to updateBackup or setBackupStatus; updateBackup treats values at or
     * above BACKUP_STATUS_ERROR_STOP as the end of a run.
     */
    private int backupStatus = Constants.BACKUP_STATUS_DEFAULT;//default
    /**
     * Files found missing on the server and not yet handed out; read and changed under lock.
     */
    private final ArrayList<JSONObject> taskList = new ArrayList<>();
    /**
     * Uploads handed to BackupUploadThread and not yet reported through finishTask; the consumer
     * keeps its size below CONCURRENCY.
     */
    private final ArrayList<JSONObject> currentTasks = new ArrayList<>();

    private JSONObject header;
    private String user;
    private JSONObject backupSetting;
    /**
     * Status callbacks: the success one is kept alive for repeated reports, while the error one is
     * invoked only once by updateBackup; finishBackup clears both.
     */
    private UniJSCallback backupStatusSuccessBack;
    private UniJSCallback backupStatusErrorBack;
    /**
     * Per-file progress callbacks used by progressSuccess and progressError; nothing here clears
     * them.
     */
    private UniJSCallback currentProgressSuccessCallback;
    private UniJSCallback currentProgressErrorCallback;

    /**
     * One fair lock guards both task lists, and its condition wakes the consumer when tasks
     * arrive, a slot frees up or the run stops.
     */
    private final Lock lock = new ReentrantLock(true);
    private final Condition condition = lock.newCondition();

    private BackupSingleton() {
    }

    /**
     * Upper bound on uploads running at once; each finishTask frees one slot.
     */
    private final int CONCURRENCY = 3;
    /**
     * Pause after each dispatched upload; it is taken while lock is held, so producers and
     * finishTask wait through it too.
     */
    private int delayTimeMillis;

    /**
     * Lazily creates the one instance; the second null check inside the class lock stops two
     * threads from each creating one.
     */
    public static BackupSingleton getSingleton() {
        if (null == singleton) {
            synchronized (BackupSingleton.class) {
                if (null == singleton) {
                    singleton = new BackupSingleton();
                }
            }
        }
        return singleton;
    }

    /**
     * Queues a page of missing files, adds its size to totalBackup and wakes the consumer; a null
     * or empty list changes nothing and sends no signal.
     */
    private void addTaskLists(ArrayList<JSONObject> currentList) {
        try {
            lock.lock();
            if (null != currentList && !currentList.isEmpty()) {
                totalBackup.addAndGet(currentList.size());
                taskList.addAll(currentList);
                condition.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lowers the queued total.
     */
    public void decrementBackupTotal() {
        totalBackup.decrementAndGet();
    }

    /**
     * Removes a finished upload from currentTasks, which frees a slot, then signals so the waiting
     * consumer can dispatch the next queued file.
     */
    public void finishTask(JSONObject task) {
        try {
            lock.lock();
            currentTasks.remove(task);
            condition.signal();
        } catch (Exception exception) {
            LogUtil.e("finishTask error", exception);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Asks the server to create the backup root folder and, on success, starts the consumer and
     * the producer. currentTime is the first attempt's time in seconds and is passed unchanged
     * into every retry, so all retries share one 100-second window.
     */
    final void createBackupFolder(final Context context, final long currentTime) {
        if (isBackupPhotoTaskDoing) {
            LogUtil.d("createBackupFolder");
            PublicFile.saveLog(new JSONObject() {{
                put("item", "createBackupFolder");
                put("content", backupSetting.toString());
            }}, context);
            // create Dir
            final JSONArray albums = backupSetting.getJSONArray("albums");
            final String path = backupSetting.getString("path");
            final JSONObject params = new JSONObject();
            final String url = OkHttpUtil.baseUrl + "fileManage/CreateFolder";
            params.put("path", path);
            params.put("type", 2);
            params.put("back_up", 1);
            params.put("url", url);
            PublicFile.saveLog(new JSONObject() {{
                put("item", "createBackupFolder");
                put("content", params);
            }}, context);

            // The request body is the params object as JSON, including the url entry.
            RequestBody body = RequestBody.create(params.toString(), MediaType.parse("application/json;charset=utf-8"));
            Request.Builder builder = new Request.Builder().url(url).method("POST", body);
            // Copies every header supplied to startBackup onto the request.
            if (header != null) {
                for (String key : header.keySet()) {
                    builder.header(key, header.getString(key));
                }
            }
            // Set after the copied headers; OkHttp's header() replaces an earlier value, so this
            // Content-Type always wins.
            builder.header("Content-Type", "application/json");
            builder.tag(BACKUP_TAG);
            Callback callback = new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    LogUtil.e("createBackupFolder fail");
                    // Cancelling through BACKUP_TAG also ends the call here, so a STOP status
                    // means the user stopped the run; it is reported as stopped, not retried.
                    if (getBackupStatus() == Constants.BACKUP_STATUS_STOP_BACKUP) {//canceled
                        LogUtil.e("createBackupFolder canceled");
                        JSONObject errorData = new JSONObject() {{
                            put("numCode", -1);
                            put("failureCode", -999);
                            put("url", url);
                            put("msg", e.getMessage());
                        }};
                        PublicFile.saveLog(new JSONObject() {{
                            put("item", "createBackupFolder");
                            put("content", errorData);
                        }}, context);
                        updateBackup(context, Constants.BACKUP_STATUS_STOP_BACKUP, null);
                        return;
                    }
                    JSONObject errorData = new JSONObject() {{
                        put("numCode", -1);
                        put("msg", e.getMessage());
                        put("url", url);
                        put("params", params);
                        put("failureCode", -1201);
                    }};
                    PublicFile.saveLog(new JSONObject() {{
                        put("item", "createBackupFolder");
                        put("content", errorData);
                    }}, context);
                    // Seconds since the first attempt, e.g. a start at 1000 s and a failure at
                    // 1101 s gives 101, which is over 100 and ends the run with ERROR_STOP; below
                    // that a retry is scheduled.
                    long wastedSecond = Math.toIntExact(System.currentTimeMillis() / 1000 - currentTime);
                    if (wastedSecond > 100) {//timeout, return
                        updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData);
                        return;
                    }
                    // Schedules a retry after RETRY_DELAY_MS only while the run is still active;
                    // the check at the top of this method covers a cancel during the delay.
                    if (isBackupPhotoTaskDoing) {
                        CachedThreadPool.scheduleDelay(new Runnable() {
                            @Override
                            public void run() {
                                createBackupFolder(context, currentTime);
                            }
                        }, //createBackupFolder
                                Constants.RETRY_DELAY_MS);
                    }
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) {
                    String responseMsg = "";
                    try {
                        responseMsg = response.body().string();
                        LogUtil.d("createBackupFolder onResponse msg:" + responseMsg);
                        JSONObject createFolderResp = JSONObject.parseObject(responseMsg);
                        PublicFile.saveLog(new JSONObject() {{
                            put("item", "createBackupFolder");
                            put("content", createFolderResp);
                        }}, context);
                        // fastjson returns null for a missing "code", and unboxing that throws, so
                        // a reply without it ends up in the catch below with failureCode -1206.
                        boolean success = createFolderResp.getBoolean("code");
                        if (!success) {//first make sure main folder create
                            JSONObject errorData = new JSONObject();
                            errorData.put("numCode", -1);
                            errorData.put("msg", responseMsg);
                            errorData.put("url", url);
                            errorData.put("params", params);
                            errorData.put("response", responseMsg);
                            errorData.put("failureCode", -1206);
                            updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData);
                            PublicFile.saveLog(new JSONObject() {{
                                put("item", "createBackupFolder");
                                put("content", errorData);
                            }}, context);
                            return;
                        }
                        // The folder exists but there are no albums to scan; the error report is
                        // sent after 2 seconds rather than at once.
                        if (null == albums || albums.isEmpty()) {
                            JSONObject errorData = new JSONObject();
                            errorData.put("numCode", -1);
                            errorData.put("msg", responseMsg);
                            errorData.put("url", url);
                            errorData.put("params", params);
                            errorData.put("response", responseMsg);
                            errorData.put("albums", albums);
                            errorData.put("failureCode", -1205);
                            PublicFile.saveLog(new JSONObject() {{
                                put("item", "createBackupFolder");
                                put("content", errorData);
                            }}, context);
                            LogUtil.e("create bacup folder fail by albums ==null");
                            CachedThreadPool.scheduleDelay(new Runnable() {
                                @Override
                                public void run() {
                                    updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData);
                                }
                            }, 2000);
                            return;
                        }
                        // Cancelled while the folder was made: the cancel ends the backup, not
                        // status 2.
                        if (!isBackupPhotoTaskDoing) {
                            updateBackup(context, getBackupStatus(), null);
                            return;
                        }
                        // The consumer starts before the producer so it is already waiting on the
                        // condition; it does not finish at once because startBackup reset
                        // isCheckFileFinish to false.
                        updateBackup(context, Constants.BACKUP_STATUS_GETTING_PICTURE, null);
                        startUploadFile(context);//consumer
                        startCheckFileIsExist(context, albums, path);//check
                    } catch (Exception ex) {
                        JSONObject errorData = new JSONObject();
                        errorData.put("numCode", -1);
                        errorData.put("msg", ex.getMessage());
                        errorData.put("url", url);
                        errorData.put("response", responseMsg);
                        errorData.put("params", params);
                        errorData.put("failureCode", -1206);
                        updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData);
                        PublicFile.saveLog(new JSONObject() {{
                            put("item", "createBackupFolder");
                            put("content", errorData);
                        }}, context);
                        LogUtil.e(ex);
                    }
                }
            };
            OkHttpUtil.getClient().newCall(builder.build()).enqueue(callback);
        } else if (getBackupStatus() == Constants.BACKUP_STATUS_STOP_BACKUP) {//canceled before a retry, no dispatcher ends it
            updateBackup(context, Constants.BACKUP_STATUS_STOP_BACKUP, null);
        }
    }

    /**
     * Producer running on the pool: scans each album for media, splits the result into pages of
     * Constants.PAGE_SIZE and checks each page with the server in turn, blocking on each request.
     * It marks the check finished at the end and wakes the consumer so it can decide whether to
     * exit.
     */
    final void startCheckFileIsExist(final Context context, final JSONArray albums, final String path) {
        //Producer
        CachedThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("startCheckFileIsExist");
                // The "group" setting defaults to 1 when missing, and onlyBackupImage is true only
                // when its value is 1.
                int strategy = backupSetting.getIntValue("strategy");
                int backupGroupType = backupSetting.containsKey("group") ? backupSetting.getInteger("group") : 1;
                boolean onlyBackupImage = backupSetting.getInteger("onlyBackupImage") == 1;

                String currentPath;
                String albumName;
                String toPath;
                ArrayList<JSONObject> files;
                // Cancelling stops the scan before the next album; the inner page loop checks the
                // same flag.
                for (int ai = 0; ai < albums.size() && isBackupPhotoTaskDoing; ai++) {//start check loop
                    currentPath = albums.get(ai).toString();
                    // The name keeps its leading slash, e.g. "/sdcard/DCIM/Camera" gives
                    // "/Camera", so with group 1 files go to path + "/Camera".
                    albumName = currentPath.substring(currentPath.lastIndexOf("/"));
                    // group 1 puts each album into its own sub folder
                    toPath = backupGroupType == 1 ? (path + albumName) : path;
                    files = BackupUtil.fetchMedia(context, user, currentPath, strategy, toPath, onlyBackupImage);
                    if (!files.isEmpty()) {
                        // Pages come from integer division plus one, e.g. if PAGE_SIZE were 100,
                        // 250 files would give 3 pages: indices 0-99, 100-199 and 200-249.
                        int pageCount = files.size() / Constants.PAGE_SIZE + 1;
                        for (int pageIndex = 0; pageIndex < pageCount && isBackupPhotoTaskDoing; pageIndex++) {
                            ArrayList<JSONObject> pageList = new ArrayList<>();
                            for (int i = pageIndex * Constants.PAGE_SIZE; i < files.size() && i < (pageIndex + 1) * Constants.PAGE_SIZE; i++) {
                                pageList.add(files.get(i));
                            }
                            LogUtil.d("checkFileExist:album = " + currentPath + ",page_num=" + pageIndex + ",page_list = " + pageList.size());
                            // Each page gets a fresh start time, so its 100-second retry window
                            // does not depend on earlier pages.
                            checkFileExist(context, pageList, System.currentTimeMillis() / 1000);
                        }
                    }
                }
                LogUtil.d("checkFileIsExists finish");
                // The consumer may exit only after this is set and both task lists are empty.
                isCheckFileFinish = true;
                // If nothing had to be uploaded and the status is still 2, the backup ends here
                // with status 6. Status 4 comes 1 second late, so the count shows what was queued.
                if (!hasBackupTask() && getBackupStatus() == Constants.BACKUP_STATUS_GETTING_PICTURE && totalBackup.get() == 0) {//check finish also all backup task finish
                    updateBackup(context, Constants.BACKUP_STATUS_VERIFICATION_NOTHING, null);
                }
                // Wakes the consumer, which may be waiting with nothing queued, so it re-checks
                // and can report FINISH_BACKUP.
                signal();
            }
        });
    }

    /**
     * Sends one page to the server's existence check on the calling thread and queues the entries
     * the server marks as missing. On failure it sleeps RETRY_DELAY_MS and calls itself again with
     * the same page and start time, until 100 seconds have passed or the run stops.
     */
    private void checkFileExist(final Context context, ArrayList<JSONObject> argsList, final long time) {
        if (isBackupPhotoTaskDoing) {
            final String url = OkHttpUtil.baseUrl + "fileManage/fileExist";
            JSONObject argsObj = new JSONObject();
            argsObj.put("args", argsList);
            RequestBody body = RequestBody.create(argsObj.toString(), MediaType.parse("application/json;charset=utf-8"));
            Request.Builder builder = new Request.Builder().url(url).method("POST", body);
            builder.tag(BACKUP_TAG);
            if (null != header) {
                for (String key : header.keySet()) {
                    builder.header(key, header.getString(key));
                }
            }
            builder.header("Content-Type", "application/json");
            // try-with-resources closes the response on every path, including the early returns
            // below.
            try (Response response = OkHttpUtil.getClient().newCall(builder.build()).execute()) {
                String str = response.body().string();
                LogUtil.d("checkFileExist onResponse:" + str);
                JSONObject resultData = JSONObject.parseObject(str);
                JSONArray fileExistList = resultData.getJSONArray("data");
                // A reply without data, or with empty data, queues nothing and is not treated as
                // an error.
                if (null == fileExistList || fileExistList.isEmpty()) return;
                ArrayList<JSONObject> checkBackupFileList = new ArrayList<>();
                for (Object item : fileExistList) {
                    JSONObject object = (JSONObject) item;
                    // The server's own objects for missing files become the upload tasks, so their
                    // fields are what BackupUploadThread receives.
                    if (!object.getBoolean("isExist")) {
                        checkBackupFileList.add(object);
                    }
                }
                if (checkBackupFileList.isEmpty()) {//all files are existed
                    return;
                }
                addTaskLists(checkBackupFileList);
                // The first page with missing files switches the status from GETTING_PICTURE to
                // BACKING_UP one second later, by which time the queued count is in the report;
                // later pages report BACKING_UP at once with the new total.
                if (getBackupStatus() == Constants.BACKUP_STATUS_GETTING_PICTURE) {
                    CachedThreadPool.scheduleDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (isBackupPhotoTaskDoing) updateBackup(context, Constants.BACKUP_STATUS_BACKING_UP, null);
                        }
                    }, 1000);
                } else {
                    updateBackup(context, Constants.BACKUP_STATUS_BACKING_UP, null);
                }
            } catch (Exception e) {
                LogUtil.e("checkFileIsExists failure", e);
                // An exception while the status is STOP comes from the cancel, so it is only
                // logged: no retry and no status report.
                if (getBackupStatus() == Constants.BACKUP_STATUS_STOP_BACKUP) {//canceled
                    LogUtil.e("checkFileIsExists canceled");
                    JSONObject errorData = new JSONObject() {{
                        put("numCode", -1);
                        put("failureCode", -999);
                        put("url", url);
                        put("msg", "onFailure:" + e.getMessage());
                    }};
                    PublicFile.saveLog(new JSONObject() {{
                        put("item", "checkFileIsExists");
                        put("content", errorData);
                    }}, context);
                    return;
                }
                // Same 100-second limit as createBackupFolder, measured from the time this page
                // was first sent.
                int wasted = Math.toIntExact(System.currentTimeMillis() / 1000 - time);
                JSONObject errorData = new JSONObject() {{
                    put("failureCode", -1204);
                    put("numCode", -1);
                    put("msg", e.getMessage());
                    put("url", url);
                }};
                PublicFile.saveLog(new JSONObject() {{
                    put("item", "checkFileIsExists");
                    put("content", errorData);
                }}, context);
                if (wasted > 100) {//timeout, return
                    updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData);
                    return;
                }
                if (isBackupPhotoTaskDoing) {
                    // Retries on the producer thread itself, so scanning the next page waits until
                    // this page succeeds or gives up.
                    try {//wait 5 seconds then try to check
                        Thread.sleep(Constants.RETRY_DELAY_MS);
                        checkFileExist(context, argsList, time);//checkFileIsExists
                    } catch (InterruptedException interruptedException) {
                        LogUtil.e("checkFileIsExists sleep interruptedException", interruptedException);
                    }
                }
            }
        }
    }

    /**
     * Consumer running on the pool: under lock it moves queued files into currentTasks and starts
     * an upload for each until CONCURRENCY run, then waits on the condition. It leaves the loop
     * when the run stops or when nothing is left and the check is finished.
     */
    final void startUploadFile(final Context context) {
        CachedThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                while (isBackupPhotoTaskDoing) {
                    try {
                        lock.lock();
                        // Stays in the dispatch branch while uploads are queued or running, or
                        // while the producer may still add pages.
                        if (hasBackupTask() || !isCheckFileFinish) {//tasks pending or check still running
                            // E.g. with 5 queued and none running, three uploads start and the
                            // thread waits; each finishTask signal lets it start one more.
                            while (currentTasks.size() < CONCURRENCY && !taskList.isEmpty()) {
                                JSONObject task = null;
                                // The iterator always takes only the first queued file, because of
                                // the break after one dispatch.
                                Iterator<JSONObject> iterator = taskList.iterator();
                                for (; iterator.hasNext(); ) {
                                    task = iterator.next();
                                    iterator.remove();
                                    currentTasks.add(task);
                                    BackupUploadThread backupUploadThread = new BackupUploadThread(context, task);
                                    CachedThreadPool.getExecutor().execute(backupUploadThread);
                                    Thread.sleep(BackupSingleton.getSingleton().getDelayTimeMillis());
                                    break;
                                }
                            }
                            // await gives up lock while waiting and takes it back before
                            // returning, so producers and finishTask can run in the meantime.
                            condition.await();
                        } else {//no task
                            // Reported after the loop, once lock is released: updateBackup ends
                            // the backup under its monitor and takes lock there.
                            setBackupStatus(Constants.BACKUP_STATUS_FINISH_BACKUP);
                            break;
                        }
                    } catch (Exception e) {
                        LogUtil.e("startUploadFile take", e);
                    } finally {
                        lock.unlock();
                    }
                }
                // Reports the final status after the loop: 7 when all is done, 8 after a cancel.
                updateBackup(context, getBackupStatus(), null);
                LogUtil.d("backup end");
            }
        });
    }

    public boolean getBackupPhotoTaskDoing() {
        return isBackupPhotoTaskDoing;
    }

    public JSONObject getBackupSetting() {
        return backupSetting;
    }

    /**
     * 配置了并且当前电量小于配置电量
     * 仅连接 WiFi 时备份
     *
     * @return false if a condition is not met; the backup is then reported as failed
     */
    public boolean checkWifiAndBattery(Context context) {
        // E.g. a limit of 20 with the battery at 20 fails, because the comparison includes
        // equality; a limit of 0 or less turns the battery check off.
        int limitBattery = backupSetting.getInteger("electricity");//warning: backup setting not set will occur an error, need check by manual
        if (limitBattery > 0) {
            if (limitBattery >= CommonUtil.getBattery(context)) {
                JSONObject errorData = new JSONObject();
                errorData.put("msg", "Low battery.");
                errorData.put("numCode", -1);
                errorData.put("failureCode", -997);
                updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData);
                return false;
            }
        }
        // Only the value 1 requires Wi-Fi; any other value skips the check.
        int onlyWifi = backupSetting.getInteger("only_wifi");
        if (onlyWifi == 1) {
            if (!CommonUtil.isWifiEnabled(context)) {
                JSONObject errorData = new JSONObject();
                errorData.put("msg", "Wifi disabled.");
                errorData.put("numCode", -1);
                errorData.put("failureCode", -996);
                updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData);
                return false;
            }
        }
        return true;
    }

    public int getBackupStatus() {
        return backupStatus;
    }

    public int getCompleteBackup() {
        return completeBackup.get();
    }

    /**
     * Returns the list itself, not a copy, so callers see it change.
     */
    public ArrayList<JSONObject> getCurrentTasks() {
        return currentTasks;
    }

    public int getDelayTimeMillis() {
        return delayTimeMillis;
    }

    public JSONObject getHeader() {
        return header;
    }

    /**
     * Returns a copy of one page of queued files under lock, e.g. page 2 of size 10 gives indices
     * 20-29, trimmed to the list's size. Negative arguments give an empty list, and 0, 0 gives a
     * copy of the whole queue.
     */
    public ArrayList<JSONObject> getTaskLists(int page_num, int page_list) {
        try {
            lock.lock();
            if (page_num < 0 || page_list < 0) {
                return new ArrayList<>();
            }
            if (page_num == 0 && page_list == 0) {
                return new ArrayList<>(taskList);
            }

            ArrayList<JSONObject> pageList = new ArrayList<>();
            for (int i = page_num * page_list; i < taskList.size() && i < (page_num + 1) * page_list; i++) {
                pageList.add(taskList.get(i));
            }
            return pageList;
        } finally {
            lock.unlock();
        }
    }

    public String getUser() {
        return user;
    }

    /**
     * True while any file is queued or uploading.
     */
    public boolean hasBackupTask() {
        return !taskList.isEmpty() || !currentTasks.isEmpty();
    }

    public void incrementCompleteBackup() {
        completeBackup.incrementAndGet();
    }

    /**
     * Sends an upload error to the progress error callback, which is kept alive, and then sleeps
     * 500 ms while still holding the object monitor, so updateBackup and progressSuccess wait
     * during that pause too.
     */
    public synchronized void progressError(JSONObject data) {
        if (null != currentProgressErrorCallback) {
            LogUtil.e("progressError:" + data);
            currentProgressErrorCallback.invokeAndKeepAlive(data);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtil.e("progressError sleep interruptedException", e);
            }
        }
    }

    /**
     * Builds a progress report for one file and sends it to the kept-alive progress callback,
     * doing nothing when none is set; size is sent as a string and numCode is 1.
     */
    public synchronized void progressSuccess(String localPath, String name, long size, String remoteFilepath,
                                             int percent, long speed) {
        if (null != currentProgressSuccessCallback) {
            JSONObject data = new JSONObject();
            data.put("path", localPath);
            data.put("percent", percent);
            data.put("url", remoteFilepath);
            data.put("localPath", localPath);
            data.put("name", name);
            data.put("size", String.valueOf(size));
            data.put("speed", speed);
            data.put("numCode", 1);
            LogUtil.d("progressSuccess:" + data);
            currentProgressSuccessCallback.invokeAndKeepAlive(data);
        }
    }

    /**
     * Wakes the consumer under lock; it is used at the end of the check, on cancel and in
     * finishBackup.
     */
    private void signal() {
        try {
            lock.lock();
            condition.signal();
        } catch (Exception ex) {
            LogUtil.e("signal error", ex);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets STOP before clearing the run flag, so failure handlers and loops that see the flag
     * cleared read STOP. It sends no report itself: the consumer leaves its loop and reports the
     * final status through updateBackup.
     */
    public void cancelBackup() {
        LogUtil.d("cancelBackup");
        setBackupStatus(Constants.BACKUP_STATUS_STOP_BACKUP);
        setBackupPhotoTaskDoing(false);
        signal();
    }

    /**
     * Empties both task lists and resets both counters under lock; finishBackup calls it after the
     * final report has been sent.
     */
    public void clearTaskLists() {
        try {
            lock.lock();
            taskList.clear();
            currentTasks.clear();
            totalBackup.set(0);
            completeBackup.set(0);
        } finally {
            lock.unlock();
        }
    }

    public void setBackupCallback(UniJSCallback backupStatusSuccessBack, UniJSCallback backupStatusErrorBack) {
        this.backupStatusSuccessBack = backupStatusSuccessBack;
        this.backupStatusErrorBack = backupStatusErrorBack;
    }

    public void setBackupPhotoTaskDoing(boolean backupPhotoTaskDoing) {
        isBackupPhotoTaskDoing = backupPhotoTaskDoing;
    }

    public void setBackupProgressCallback(UniJSCallback currentProgressSuccessCallback,
                                          UniJSCallback currentProgressErrorCallback) {
        this.currentProgressSuccessCallback = currentProgressSuccessCallback;
        this.currentProgressErrorCallback = currentProgressErrorCallback;
    }

    public void setBackupStatus(int backupStatus) {
        this.backupStatus = backupStatus;
    }

    public void setDelayTimeMillis(int delayTimeMillis) {
        this.delayTimeMillis = delayTimeMillis;
    }

    /**
     * Starts a run for the current user with the settings stored under that user's key. It returns
     * without any report when the header or the settings are missing, and through
     * checkWifiAndBattery's error report when a condition fails.
     */
    public void startBackup(Context applicationContext, JSONObject option) {
        header = option.getJSONObject("header");
        user = SPUtil.getIns(applicationContext).getCurrentUser();
        SharedPreferences sp = applicationContext.getSharedPreferences("backupSetting", Context.MODE_PRIVATE);
        String backupSettingString = sp.getString(user, null);
        LogUtil.d("setBackupOptions backupSetting :" + backupSettingString);
        // A missing or empty settings string leaves backupSetting null, and the method returns at
        // the check below.
        backupSetting = TextUtils.isEmpty(backupSettingString) ? null : JSON.parseObject(backupSettingString);
        if (null == header) {
            return;
        }
        if (null == backupSetting) {
            return;
        }
        //检测备份条件 【流量，充电】
        boolean permit = checkWifiAndBattery(applicationContext);
        if (!permit) {
            return;
        }
        // The run flag and the reset check flag must be set before createBackupFolder, which sends
        // nothing unless the flag is set and relies on the consumer not exiting early.
        setBackupPhotoTaskDoing(true);
        isCheckFileFinish = false;
        updateBackup(applicationContext, Constants.BACKUP_STATUS_READYING, null);
        createBackupFolder(applicationContext, System.currentTimeMillis() / 1000);
    }

    /**
     * Records a status and reports it with the current total and complete counts. Error data goes
     * to the one-shot error callback when one is set, and otherwise to the kept-alive success
     * callback. Every status at or above ERROR_STOP also ends the run through finishBackup. It is
     * synchronized, so reports from different threads do not overlap.
     */
    public synchronized void updateBackup(Context context, int backupStatus, JSONObject errorData) {
        LogUtil.d("updateBackup:backupStatus = " + backupStatus + ",errorData = " + errorData);
        setBackupStatus(backupStatus);
        JSONObject backupInfo = new JSONObject();
        backupInfo.put("backupStatus", backupStatus);
        backupInfo.put("total", totalBackup.get());
        backupInfo.put("complete", completeBackup.get());
        boolean isEnd = backupStatus >= Constants.BACKUP_STATUS_ERROR_STOP;
        backupInfo.put("isEnd", isEnd);
        // When error data is given but no error callback is set, the report, without errorData,
        // goes to the success callback.
        if (null != errorData && null != backupStatusErrorBack) {
            backupInfo.put("errorData", errorData);
            LogUtil.e("backupStatusErrorBack:backupStatus = " + backupStatus + ",errorData = " + errorData +
                    ",total = " + totalBackup.get() + ",complete = " + completeBackup.get());
            backupStatusErrorBack.invoke(backupInfo);
        } else if (null != backupStatusSuccessBack) {
            backupStatusSuccessBack.invokeAndKeepAlive(backupInfo);
            LogUtil.i("backupStatusSuccessBack:backupStatus = " + backupStatus + ",errorData = " + errorData +
                    ",total = " + totalBackup.get() + ",complete = " + completeBackup.get());
        }
        if (isEnd) {
            // The report is sent first, so it still carries the counts before clearTaskLists
            // resets them.
            finishBackup(context, backupStatus);
        }
    }

    /**
     * Ends a run in this order: clear the run flag and wake the consumer, drop the status
     * callbacks so later reports go nowhere, cancel all tagged requests, empty the queues and
     * counters, and close the file database. Except after ERROR_STOP, it also stores a task status
     * for the stored device user.
     */
    private synchronized void finishBackup(Context context, int backupStatus) {
        LogUtil.d("finishBackup");
        setBackupPhotoTaskDoing(false);
        signal();
        setBackupCallback(null, null);
        OkHttpUtil.cancelCalls(BACKUP_TAG);
        clearTaskLists();
        FileDao.getInstance(context).closeDatabase();
        // An ERROR_STOP run ends here, without storing the task status below.
        if (backupStatus == Constants.BACKUP_STATUS_ERROR_STOP) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("backupSetting", Context.MODE_PRIVATE);
        String user = sp.getString("device_user", null);
        // The key is the value stored under "device_user" followed by "-BackupTaskStatus", written
        // with apply, so the write finishes in the background.
        sp.edit().putInt(user + "-BackupTaskStatus", 2).apply();
    }
}
