/*
 * Runs one media backup to a server: startBackup loads the saved settings and checks the battery
 * and Wi-Fi limits, then a worker thread checks quota and creates the backup folder. After that,
 * two threads run side by side. startCheckFileIsExist asks the server which local files are
 * missing and queues them. startUploadFile drains that queue into at most CONCURRENCY
 * BackupUploadThread workers, which report back through finishTask, the counters and the progress
 * methods. The task lists and isCheckFileFinish are coordinated through one lock and condition.
 * Every status change goes through updateBackup, and any status at or above
 * BACKUP_STATUS_ERROR_STOP ends the run in finishBackup.
 */
package com.solvenix.tmplugin.backup

import android.content.Context
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.bean.Constants
import com.solvenix.common.db.FileDao
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.OkHttpUtil
import com.solvenix.common.util.SPUtil
import com.solvenix.common.util.ThreadPool
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max
import kotlin.math.min
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * serverType picks which saved settings entry startBackup reads and is added to every status and
 * progress payload sent to the JS side.
 */
class BackupTask(private val serverType: String) {
    companion object {
        const val TAG = "Backup"
    }

    /**
     * totalBackup grows as missing files are queued and shrinks only through decrementBackupTotal.
     * completeBackup is raised by incrementCompleteBackup. Both are reported by updateBackup and
     * reset by clearTaskLists.
     */
    private val completeBackup = AtomicInteger()
    private val totalBackup = AtomicInteger()
    /**
     * errorTaskList, currentTaskList and pendingTaskList are read by getTaskLists as one combined
     * list in that order. All changes to them outside hasBackupTask go through the lock.
     */
    private val errorTaskList: ArrayList<JSONObject?> = ArrayList()
    private val currentTaskList: ArrayList<JSONObject?> = ArrayList()
    private val pendingTaskList: ArrayList<JSONObject?> = ArrayList()
    /**
     * Kept parallel to currentTaskList so clearTaskLists can interrupt every running upload.
     */
    private val currentTaskThreadList: ArrayList<BackupUploadThread> = ArrayList()
    /**
     * Fair lock, so waiting threads take it in arrival order. The condition wakes the upload loop
     * whenever work is added, finished or cancelled.
     */
    private val lock: Lock = ReentrantLock(true)
    private val condition: Condition = lock.newCondition()
    /**
     * Upper bound on uploads running at once in startUploadFile.
     */
    private val CONCURRENCY = 3
    /**
     * Queues files found missing on the server and raises the total by the same count. It signals
     * so an upload loop blocked in await can start them. A null or empty list changes nothing and
     * sends no signal.
     */
    private fun addTaskLists(taskList: ArrayList<JSONObject?>?) {
        lock.lock()
        try {
            if (taskList == null || taskList.isEmpty()) {
                return
            }
            totalBackup.addAndGet(taskList.size)
            pendingTaskList.addAll(taskList)
            condition.signal()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Sends one page of file descriptors to the server and queues those whose isExist is false. It
     * blocks the calling check thread until the request and any retries are done. startTime is in
     * seconds and bounds how long failures keep retrying.
     */
    private fun checkFileExist(context: Context, values: ArrayList<JSONObject?>?, startTime: Long) {
        if (!backupDoing) return
        val url = OkHttpUtil.baseUrl + "fileManage/fileExist"
        val requestMap = JSONObject()
        requestMap["args"] = values
        val body: RequestBody = requestMap.toString().toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
        val builder = Request.Builder().url(url).method("POST", body)
        builder.tag(TAG)
        // The saved header object from startBackup is copied key by key onto the request. The same
        // pattern is used by checkQuota and createBackupFolder.
        if (header != null) for (key in header!!.keys) {
            builder.addHeader(key, header!!.getString(key))
        }
        builder.addHeader("Content-Type", "application/json")
        val call = OkHttpUtil.defaultClient.newCall(builder.build())
        try {
            call.execute().use { response ->
                val msg = response.body?.string()
                LogUtil.d("checkFileExist onResponse:$msg")
                val resp = JSON.parseObject(msg)
                val data = resp.getJSONArray("data")
                // An empty or absent data array means nothing on this page needs uploading.
                if (data == null || data.isEmpty()) return
                val unExistsList = ArrayList<JSONObject?>()
                for (item in data) {
                    val fileJson = item as JSONObject
                    if (!fileJson.getBoolean("isExist")) unExistsList.add(fileJson)
                }
                if (unExistsList.isEmpty()) return
                addTaskLists(unExistsList)
                // While the status is still GETTING_PICTURE, the switch to BACKING_UP is sent one
                // second later through the tagged scheduler, so finishBackup's cancelSchedules
                // drops it if the run ends first. Later pages report at once.
                if (backupStatus == Constants.BACKUP_STATUS_GETTING_PICTURE) ThreadPool.scheduleDelay(TAG, { updateBackup(context, Constants.BACKUP_STATUS_BACKING_UP, null) }, 1000) else updateBackup(context, Constants.BACKUP_STATUS_BACKING_UP, null)
            }
        } catch (e: Exception) {
            LogUtil.e("checkFileIsExists failure", e)
            // A failure caused by cancelling, where finishBackup cancels tagged calls, is only
            // logged with code -999 and not retried.
            if (backupStatus == Constants.BACKUP_STATUS_STOP_BACKUP) {
                LogUtil.e("checkFileIsExists canceled")
                val errorData = JSONObject()
                errorData["numCode"] = -1
                errorData["failureCode"] = -999
                errorData["url"] = url
                errorData["msg"] = "onFailure:" + e.message
                val log = JSONObject()
                log["item"] = "checkFileIsExists"
                log["content"] = errorData
                LogUtil.saveLog(log, context)
                return
            }
            // Seconds since the first attempt for this page. For example, a start at 1000 and a
            // failure at 1101 gives 101, which ends the backup.
            val wastedTime: Int = Math.toIntExact(System.currentTimeMillis() / 1000 - startTime)
            val errorData = JSONObject()
            errorData["failureCode"] = -1204
            errorData["numCode"] = -1
            errorData["msg"] = e.message
            errorData["url"] = url
            val log = JSONObject()
            log["item"] = "checkFileIsExists"
            log["content"] = errorData
            LogUtil.saveLog(log, context)
            if (wastedTime > 100) {
                updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData)
            } else if (backupDoing) {
                try {
                    // The retry sleeps on this same thread and recurses with the original
                    // startTime, so the album loop waits until the page succeeds or the 100-second
                    // window runs out.
                    Thread.sleep(Constants.RETRY_DELAY_MS)
                    checkFileExist(context, values, startTime)
                } catch (ex: InterruptedException) {
                    LogUtil.e("checkFileIsExists sleep interruptedException", ex)
                }
            }
        }
    }

    /**
     * Asks the server whether a fixed 10 MB fits under the backup path. It returns true only when
     * the response has code true and data true. Any network or parse failure counts as false, and
     * a false result also ends the run with failureCode 40 before returning.
     */
    private fun checkQuota(context: Context): Boolean {
        LogUtil.d("CheckQuota")
        var serverStatusState: Boolean? = false
        val path = backupSetting!!.getString("path")
        val body = JSONObject()
        val url = OkHttpUtil.baseUrl + "fileManage/CheckQuota"
        body["path"] = path
        // The size sent is a fixed 10 MB, not the size of the files to back up.
        body["totalSize"] = 10 * Constants.ONE_MB
        val params: RequestBody = body.toString().toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
        val builder = Request.Builder().url(url).method("POST", params)
        if (header != null) {
            for (key in header!!.keys) {
                builder.addHeader(key, header!!.getString(key))
            }
        }
        builder.addHeader("Content-Type", "application/json")
        builder.tag(TAG)
        val call = OkHttpUtil.defaultClient.newCall(builder.build())
        try {
            call.execute().use { response ->
                val msg = response.body?.string()
                LogUtil.d("checkQuota onResponse msg:$msg")
                try {
                    val result = JSON.parseObject(msg)
                    // A response with code false leaves the state false, which leads to the quota
                    // error below.
                    if (result.getBoolean("code")) {
                        serverStatusState = result.getBoolean("data")
                    }
                } catch (e: Exception) {
                    LogUtil.e("checkQuota response failure", e)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("checkQuota onFailure", e)
        }
        if (!serverStatusState!!) {
            val errorData = JSONObject()
            errorData["path"] = path
            errorData["numCode"] = -1
            errorData["failureCode"] = 40
            updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData)
        }
        return serverStatusState!!
    }

    /**
     * Creates the backup folder on the server, then starts the upload loop and the existence
     * check. Network failures are retried on the scheduler every RETRY_DELAY_MS until 100 seconds
     * have passed since startTime. Responses with code false, unreadable responses or an empty
     * album list end the run with an error status instead.
     */
    private fun createBackupFolder(context: Context, startTime: Long) {
        if (!backupDoing) {
            // A cancel before the upload loop runs is ended here, as that loop would end it.
            if (backupStatus == Constants.BACKUP_STATUS_STOP_BACKUP) updateBackup(context, Constants.BACKUP_STATUS_STOP_BACKUP, null)
            return
        }
        LogUtil.d("createBackupFolder")
        val log = JSONObject()
        log["item"] = "createBackupFolder"
        log["content"] = backupSetting.toString()
        LogUtil.saveLog(log, context)
        val albums = backupSetting!!.getJSONArray("albums")
        val path = backupSetting!!.getString("path")
        val body = JSONObject()
        val url = OkHttpUtil.baseUrl + "fileManage/CreateFolder"
        body["path"] = path
        body["type"] = 2
        body["back_up"] = 1
        body["url"] = url
        val log2 = JSONObject()
        log2["item"] = "createBackupFolder"
        log2["content"] = body
        LogUtil.saveLog(log2, context)
        val params: RequestBody = body.toString().toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
        val builder: Request.Builder = Request.Builder().url(url).method("POST", params)
        if (header != null) for (key in header!!.keys) {
            builder.addHeader(key, header!!.getString(key))
        }
        builder.addHeader("Content-Type", "application/json")
        builder.tag(TAG)
        val call = OkHttpUtil.defaultClient.newCall(builder.build())
        try {
            // The inner try covers reading and parsing the body, so a bad response ends with
            // -1206. The outer catch handles failures of the call itself.
            call.execute().use { response ->
                var msg: String? = ""
                try {
                    msg = response.body?.string()
                    LogUtil.d("createBackupFolder onResponse msg:$msg")
                    val result = JSON.parseObject(msg)
                    val log3 = JSONObject()
                    log3["item"] = "createBackupFolder"
                    log3["content"] = result
                    LogUtil.saveLog(log3, context)
                    // Cancelled while the request ran: the cancel ends the backup, not status 2.
                    if (!backupDoing) {
                        updateBackup(context, Constants.BACKUP_STATUS_STOP_BACKUP, null)
                    } else if (result.getBoolean("code")) {
                        // The upload loop starts before the check thread. Because
                        // isCheckFileFinish is still false, it waits on the condition instead of
                        // reporting FINISH_BACKUP at once.
                        if (albums != null && !albums.isEmpty()) {
                            updateBackup(context, Constants.BACKUP_STATUS_GETTING_PICTURE, null)
                            startUploadFile(context)
                            startCheckFileIsExist(context, albums, path)
                        } else {
                            val errorData = JSONObject()
                            errorData["numCode"] = -1
                            errorData["msg"] = msg
                            errorData["url"] = url
                            errorData["params"] = body
                            errorData["response"] = msg
                            errorData["albums"] = albums
                            errorData["failureCode"] = -1205
                            val log4 = JSONObject()
                            log4["item"] = "createBackupFolder"
                            log4["content"] = errorData
                            LogUtil.saveLog(log4, context)
                            LogUtil.e("create bacup folder fail by albums ==null")
                            // The error status is sent 2.5 seconds later through the tagged
                            // scheduler, so it is dropped if the run has already ended by then.
                            ThreadPool.scheduleDelay(TAG, { updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData) }, 2500)
                        }
                    } else {
                        val errorData = JSONObject()
                        errorData["numCode"] = -1
                        errorData["msg"] = msg
                        errorData["url"] = url
                        errorData["params"] = body
                        errorData["response"] = msg
                        errorData["failureCode"] = -1206
                        // updateBackup runs finishBackup here before the log below is written, so
                        // that log is saved after the database close.
                        updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData)
                        val log4 = JSONObject()
                        log4["item"] = "createBackupFolder"
                        log4["content"] = errorData
                        LogUtil.saveLog(log4, context)
                    }
                } catch (e: Exception) {
                    val errorData = JSONObject()
                    errorData["numCode"] = -1
                    errorData["msg"] = e.message
                    errorData["url"] = url
                    errorData["response"] = msg
                    errorData["params"] = body
                    errorData["failureCode"] = -1206
                    updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData)
                    val log4 = JSONObject()
                    log4["item"] = "createBackupFolder"
                    log4["content"] = errorData
                    LogUtil.saveLog(log4, context)
                    LogUtil.e(e)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("createBackupFolder onFailure", e)
            // A cancel has already set status STOP, and a call aborted by it lands here. It is
            // reported as a stop, not a failure.
            if (backupStatus == Constants.BACKUP_STATUS_STOP_BACKUP) {
                LogUtil.e("createBackupFolder canceled")
                val errorData = JSONObject()
                errorData["numCode"] = -1
                errorData["failureCode"] = -999
                errorData["url"] = url
                errorData["msg"] = e.message
                val log4 = JSONObject()
                log4["item"] = "createBackupFolder"
                log4["content"] = errorData
                LogUtil.saveLog(log4, context)
                updateBackup(context, Constants.BACKUP_STATUS_STOP_BACKUP, null)
                return
            }
            val errorData = JSONObject()
            errorData["numCode"] = -1
            errorData["msg"] = e.message
            errorData["url"] = url
            errorData["params"] = body
            errorData["failureCode"] = -1201
            val log4 = JSONObject()
            log4["item"] = "createBackupFolder"
            log4["content"] = errorData
            LogUtil.saveLog(log4, context)
            // startTime is carried unchanged into each scheduled retry, so the 100-second limit
            // counts from the first attempt.
            val wastedTime: Int = Math.toIntExact(System.currentTimeMillis() / 1000 - startTime)
            if (wastedTime > 100) {
                updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData)
            } else if (backupDoing) {
                ThreadPool.scheduleDelay(TAG, { createBackupFolder(context, startTime) }, Constants.RETRY_DELAY_MS)
            }
        }
    }

    /**
     * Parsed settings for this run, set only by startBackup. Methods that read it with !! assume
     * startBackup found saved settings.
     */
    @Volatile
    var backupSetting: JSONObject? = null
        private set

    /**
     * Request headers from the startBackup params, added to every server call here.
     */
    @Volatile
    var header: JSONObject? = null
        private set

    /**
     * User id read in startBackup. It is part of the settings key and is passed to
     * BackupUtil.fetchMedia.
     */
    @Volatile
    var user: String? = null
        private set

    /**
     * Run flag, set true in startBackup and cleared by cancelBackup and finishBackup. Every loop
     * and retry here checks it to stop early.
     */
    @Volatile
    var backupDoing = false

    /**
     * Pause in milliseconds after starting each upload thread. It can be cut short by any signal
     * on the condition.
     */
    @JvmField
    var delayTimeMillis = 0
    /**
     * Last status passed to updateBackup. cancelBackup sets it to STOP directly so failure
     * handlers can tell a cancel from an error.
     */
    @JvmField
    @Volatile
    var backupStatus = Constants.BACKUP_STATUS_DEFAULT

    /**
     * The status callbacks are set from outside through setBackupCallback and cleared in
     * finishBackup.
     */
    @Volatile
    private var backupStatusSuccessBack: UniJSCallback? = null

    @Volatile
    private var backupStatusErrorBack: UniJSCallback? = null

    @Volatile
    private var currentProgressSuccessCallback: UniJSCallback? = null

    @Volatile
    private var currentProgressErrorCallback: UniJSCallback? = null

    /**
     * Tears down a run. It clears the flag and wakes the upload loop, drops all JS callbacks so
     * later updates reach nobody, cancels tagged HTTP calls and scheduled tasks, interrupts
     * uploads, empties the lists and closes the file database. Only while the caller holds the
     * lock, as updateBackup does, does this happen in one step for other lock users.
     */
    private fun finishBackup(context: Context, backupStatus: Int) {
        LogUtil.d("finishBackup")
        backupDoing = false
        signal()
        setBackupCallback(null, null)
        setBackupProgressCallback(null, null)
        // Cancelling the tagged calls makes any blocked execute in the check or folder threads
        // throw. Their catch blocks then see backupDoing false or status STOP and stop retrying.
        OkHttpUtil.cancelCalls(TAG)
        ThreadPool.cancelSchedules(TAG)
        clearTaskLists()
        FileDao.getIns(context).closeDatabase()
        // For any end status other than ERROR_STOP, 2 is stored under the "device_user" id plus
        // "-BackupTaskStatus".
        if (backupStatus != Constants.BACKUP_STATUS_ERROR_STOP) {
            val sharedPreferences = context.getSharedPreferences("backupSetting", Context.MODE_PRIVATE)
            val userId = sharedPreferences.getString("device_user", null)
            val edit = sharedPreferences.edit()
            edit.putInt("$userId-BackupTaskStatus", 2)
            edit.apply()
        }
    }

    /**
     * Set once the check thread has gone through all albums. Until then, an empty queue does not
     * mean the backup is done.
     */
    @Volatile
    private var isCheckFileFinish = false
    /**
     * Wakes one thread waiting on the condition, which in practice is the upload loop.
     */
    private fun signal() {
        try {
            lock.lock()
            condition.signal()
        } catch (e: Exception) {
            LogUtil.e("signal error", e)
        } finally {
            lock.unlock()
        }
    }

    /**
     * On a pool thread, builds the content filter and folder for each album, fetches its local
     * media and checks it against the server page by page. Missing files are queued through
     * checkFileExist. It marks the check as finished and wakes the upload loop, and if nothing was
     * queued while still at GETTING_PICTURE it reports VERIFICATION_NOTHING.
     */
    private fun startCheckFileIsExist(context: Context, albums: JSONArray, path: String) {
        ThreadPool.getExecutor().execute {
            LogUtil.d("startCheckFileIsExist")
            val backupStrategy = backupSetting!!.getIntValue("strategy")
            // group defaults to 1, which puts each album under path plus the part of its name from
            // the last '/' on. Any other value puts all files directly in path.
            val group = if (backupSetting!!.containsKey("group")) {
                backupSetting!!.getInteger("group")
            } else {
                1
            }
            // A backupContent array is used as strings. Any other type is read as an object and
            // its values are taken. Without backupContent, onlyBackupImage 1 gives photo only and
            // any other value gives photo and video. With neither key, the array is empty.
            val backupContent = when {
                backupSetting!!.containsKey("backupContent") -> {
                    if (backupSetting!!["backupContent"] is JSONArray) {
                        val contentArray = backupSetting!!.getJSONArray("backupContent")
                        if (contentArray != null) Array(contentArray.size) { contentArray.getString(it) } else emptyArray<String>()
                    } else {
                        backupSetting!!.getJSONObject("backupContent")?.values?.mapNotNull { it?.toString() }?.toTypedArray()
                            ?: emptyArray<String>()
                    }
                }

                backupSetting!!.containsKey("onlyBackupImage") -> {
                    if (backupSetting!!.getIntValue("onlyBackupImage") == 1) arrayOf("photo") else arrayOf("photo", "video")
                }

                else -> emptyArray<String>()
            }

            for (i in albums.indices) {
                if (!backupDoing) break
                val album = albums[i].toString()
                // Throws if an album name has no '/', since lastIndexOf returns -1.
                val pathSuffix = album.substring(album.lastIndexOf("/"))
                val folder = if (group == 1) "$path$pathSuffix" else path
                // Albums with no media returned are skipped without a server call.
                val values = BackupUtil.fetchMedia(context, user!!, album, backupStrategy.toLong(), folder, backupContent)
                if (values.isEmpty()) continue
                // Existence is checked on the server in pages of 500 files
                val repeatTimes: Int = values.size / Constants.PAGE_SIZE + 1
                // repeatTimes always adds one page. With exactly 2 × PAGE_SIZE files it is 3, and
                // the pass with j 2 collects nothing, so an empty list is sent.
                for (j in 0 until repeatTimes) {
                    if (!backupDoing) break
                    val values_page = arrayListOf<JSONObject?>()
                    // Copies the index range [j*PAGE_SIZE, (j+1)*PAGE_SIZE) clipped to the list
                    // end. For example, 1200 files with a page of 500 give pages of 500, 500 and
                    // 200.
                    for (k in j * Constants.PAGE_SIZE..<values.size) {
                        if (k < (j + 1) * Constants.PAGE_SIZE) values_page.add(values[k])
                        else break
                    }
                    LogUtil.d("checkFileExist:album = $album,page_num=$j,page_list = " + values_page.size)
                    // Each page gets a fresh start time, so each page has its own 100-second retry
                    // window.
                    checkFileExist(context, values_page, System.currentTimeMillis() / 1000)
                }
            }
            LogUtil.d("checkFileIsExists finish")
            // This is set after the last page's files were queued, so the upload loop cannot see
            // the check as finished while tasks are still to come.
            isCheckFileFinish = true
            // The upload loop is already waiting, so with no tasks the status goes straight to
            // VERIFICATION_NOTHING instead of waiting for the loop.
            if (!hasBackupTask() && backupStatus == Constants.BACKUP_STATUS_GETTING_PICTURE) {
                updateBackup(context, Constants.BACKUP_STATUS_VERIFICATION_NOTHING, null)
            }
            // Wakes the upload loop so it rechecks isCheckFileFinish and can report FINISH_BACKUP.
            signal()
        }
    }

    /**
     * On a pool thread, repeatedly takes the lock, reports FINISH_BACKUP once the check is done
     * and no task is pending or running, fills free upload slots and waits for the next signal. On
     * exit it re-sends the current status, so a cancel (status STOP) is reported from here.
     */
    private fun startUploadFile(context: Context) {
        ThreadPool.getExecutor().execute {
            while (true) {
                if (!backupDoing) break
                try {
                    lock.lock()
                    // Finishes only when both the queue and running list are empty and the check
                    // thread is done.
                    if (!(hasBackupTask() || !isCheckFileFinish)) {
                        updateBackup(context, Constants.BACKUP_STATUS_FINISH_BACKUP, null)
                        break
                    }
                    // Start at most CONCURRENCY upload threads, spaced by delayTimeMillis
                    while (currentTaskList.size < CONCURRENCY && pendingTaskList.isNotEmpty()) {
                        val iterator = pendingTaskList.iterator()
                        // Always takes the head of pendingTaskList, so files upload in the order
                        // they were queued.
                        var backupFileJson = iterator.next()!!
                        iterator.remove()
                        currentTaskList.add(backupFileJson)
                        val thread = BackupUploadThread(context, this, backupFileJson)
                        currentTaskThreadList.add(thread)
                        thread.start()
                        // The wait releases the lock so finishTask and addTaskLists can run. With
                        // delayTimeMillis 200 it waits up to 200,000,000 ns. With 0 it returns at
                        // once without waiting.
                        val remain = condition.awaitNanos(delayTimeMillis * 1000000L)
                        LogUtil.d("startUploadFile remain wait nanos:$remain")
                    }
                    // await releases the lock. signal() from finishTask, addTaskLists,
                    // finishBackup or cancelBackup wakes it, and the loop then rechecks
                    // backupDoing. The timed wait above may have taken the last signal, so it
                    // waits only while something is still to come.
                    if (backupDoing && (hasBackupTask() || !isCheckFileFinish)) condition.await()
                } catch (e: Exception) {
                    LogUtil.e("startUploadFile take", e)
                } finally {
                    lock.unlock()
                }
            }
            // Runs after FINISH_BACKUP or a cancel. It sends whatever status was last set, and if
            // that is an end status, finishBackup runs.
            updateBackup(context, backupStatus, null)
            LogUtil.d("backup end")
        }
    }

    /**
     * Only marks the run stopped and wakes the upload loop. Calls and schedules are not cancelled
     * here; that happens when the loop or createBackupFolder reports the stop status through
     * updateBackup. It has no effect when no backup is running.
     */
    fun cancelBackup() {
        LogUtil.d("cancelBackup")
        if (backupDoing) {
            backupStatus = Constants.BACKUP_STATUS_STOP_BACKUP
            backupDoing = false
            signal()
        }
    }

    /**
     * Returns false and ends the run with an error when a positive electricity limit is at or
     * above the current battery level, or when only_wifi is 1 and Wi-Fi is off. For example, a
     * limit of 20 with the battery at 20 gives -997.
     */
    fun checkWifiAndBattery(context: Context): Boolean {
        val limitBattery = backupSetting!!.getInteger("electricity")
        if (limitBattery > 0) {
            val battery = CommonUtil.getBattery(context)
            if (limitBattery >= battery) {
                val errorData = JSONObject()
                errorData["msg"] = "Low battery."
                errorData["numCode"] = -1
                errorData["failureCode"] = -997
                updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData)
                return false
            }
        }
        val only_wifi = backupSetting!!.getInteger("only_wifi")
        if (only_wifi != null && only_wifi == 1 && !CommonUtil.isWifiEnabled(context)) {
            val errorData = JSONObject()
            errorData["msg"] = "Wifi disabled."
            errorData["numCode"] = -1
            errorData["failureCode"] = -996
            updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errorData)
            return false
        }
        return true
    }

    /**
     * Interrupts running upload threads and drops all queued, running and failed entries,
     * resetting both counters to 0. It is used by finishBackup, so list readers see empty lists
     * once a run ends.
     */
    fun clearTaskLists() {
        lock.lock()
        try {
            if (!currentTaskThreadList.isEmpty()) {
                for (thread in currentTaskThreadList) {
                    thread.interrupt()
                }
                currentTaskThreadList.clear()
            }
            pendingTaskList.clear()
            currentTaskList.clear()
            errorTaskList.clear()
            totalBackup.set(0)
            completeBackup.set(0)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Lowers the total without the lock. The atomic counter alone keeps this consistent.
     */
    fun decrementBackupTotal() {
        totalBackup.decrementAndGet()
    }

    /**
     * Called by an upload thread when it ends. It frees the slot, records a failure if isError,
     * and signals so the loop can start the next pending file or finish.
     */
    fun finishTask(backupFileJson: JSONObject?, taskThread: BackupUploadThread?, isError: Boolean) {
        try {
            lock.lock()
            // Removal is by equals on the same JSONObject that was handed to the thread.
            currentTaskList.remove(backupFileJson)
            currentTaskThreadList.remove(taskThread)
            if (isError) errorTaskList.add(backupFileJson)
            condition.signal()
        } catch (e: Exception) {
            LogUtil.e("finishTask error", e)
        } finally {
            lock.unlock()
        }
    }

    fun getCompleteBackup(): Int {
        return completeBackup.get()
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while uploads change the list.
     */
    fun getCurrentTaskList(): ArrayList<JSONObject?> {
        lock.lock()
        try {
            return ArrayList(currentTaskList)
        } finally {
            lock.unlock()
        }
    }

    /**
     * Returns the slice of the combined error, current and pending lists that falls in [start,
     * end), clipped to the total size. Negative bounds or start at or past the total give an empty
     * list.
     */
    fun getTaskLists(start: Int, end: Int): ArrayList<JSONObject?> {
        val resultList = ArrayList<JSONObject?>()
        lock.lock()
        try {
            // Returns empty when start >= end, so an empty window never reaches the loops
            // below.
            if (start < 0 || end < 0 || start >= end) return ArrayList()
            val erroroffset = errorTaskList.size
            val currentoffset = currentTaskList.size
            val pendingoffset = pendingTaskList.size
            val totaloffset = erroroffset + currentoffset + pendingoffset
            if (start >= totaloffset) {
                return ArrayList()
            }

            // Window is the index range [start, maxnum) over errorTaskList, then
            // currentTaskList, then pendingTaskList, read as one combined list. start and end
            // are indexes into it, not a page number and size. Example: 2
            // errors, 1 current, 10 pending, (1, 5) returns error[1], current[0], pending[0],
            // pending[1].
            val maxnum = min(end, totaloffset)
            var remaining: Int = maxnum - start
            if (start < erroroffset) {
                val erroroffsetnum = min(maxnum, erroroffset) - start
                for (i in 0 until erroroffsetnum) {
                    resultList.add(errorTaskList[start + i])
                }
                remaining -= erroroffsetnum
            }
            if (remaining > 0) {
                // The current list starts at combined index erroroffset, so this is where the
                // window begins inside it, or 0 if the window started among the errors.
                val currentoffsetnum = max(0, start - erroroffset)
                if (currentoffsetnum < currentoffset) {
                    val actual = min(currentoffsetnum + remaining, currentoffset)
                    val deltanum = actual - currentoffsetnum
                    for (i in 0 until deltanum) {
                        resultList.add(currentTaskList[currentoffsetnum + i])
                    }
                    remaining -= deltanum
                }
            }

            if (remaining > 0) {
                val pendingoffsetnum = max(0, start - erroroffset - currentoffset)
                if (pendingoffsetnum < pendingoffset) {
                    // Here deltanum is an end index into pendingTaskList, not a count. For
                    // example, with 2 errors, 1 current and 10 pending, (5, 8) gives a start of 2
                    // and returns pending[2] to pending[4].
                    val actual = pendingoffsetnum + remaining
                    val deltanum = min(actual, pendingoffset)
                    var i = pendingoffsetnum
                    while (i < deltanum) {
                        resultList.add(pendingTaskList[i])
                        i++
                    }
                }
            }
        } finally {
            lock.unlock()
        }
        return resultList
    }

    /**
     * Pages over pendingTaskList only. Page 0 with size 0 returns a copy of the whole queue, and a
     * negative argument returns empty.
     */
    fun getTaskListsOld(page_num: Int, page_size: Int): ArrayList<JSONObject?> {
        val resultList = ArrayList<JSONObject?>()
        lock.lock()
        try {
            if (page_num < 0 || page_size < 0) return ArrayList()
            if (page_num == 0 && page_size == 0) return ArrayList(pendingTaskList)

            // Page 2 of size 10 returns pending[20] to pending[29], or fewer at the end. A size of
            // 0 with a page above 0 stops at the first index and returns empty.
            for (i in page_size * page_num..<pendingTaskList.size) {
                if (i < (page_num + 1) * page_size) resultList.add(pendingTaskList[i])
                else break
            }
        } finally {
            lock.unlock()
        }
        return resultList
    }

    /**
     * Reads both lists without taking the lock. The upload loop calls it while holding the lock,
     * and the check thread calls it without.
     */
    fun hasBackupTask(): Boolean {
        return pendingTaskList.isNotEmpty() || currentTaskList.isNotEmpty()
    }

    fun incrementCompleteBackup() {
        completeBackup.incrementAndGet()
    }

    /**
     * Adds serverType into the caller's errorData and sends it to the progress error callback,
     * keeping the callback alive. It then sleeps 500 ms while still holding the lock, so every
     * other lock user waits that long. Nothing happens when no error callback is set.
     */
    fun progressError(errorData: JSONObject?) {
        lock.lock()
        try {
            if (currentProgressErrorCallback != null) {
                LogUtil.e("progressError:$errorData")
                errorData?.put("serverType", serverType)
                currentProgressErrorCallback?.invokeAndKeepAlive(errorData)
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    LogUtil.e("progressError sleep interruptedException", e)
                }
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Sends one upload progress update to the progress success callback, keeping it alive. It is
     * skipped when no callback is set, such as after finishBackup.
     */
    fun progressSuccess(localPath: String?, fileName: String?, fileSize: Long, url: String?, percent: Int, speed: Long) {
        lock.lock()
        try {
            if (currentProgressSuccessCallback != null) {
                val progressSuccessData = JSONObject()
                progressSuccessData["serverType"] = serverType
                progressSuccessData["path"] = localPath
                progressSuccessData["percent"] = percent
                progressSuccessData["url"] = url
                progressSuccessData["localPath"] = localPath
                progressSuccessData["name"] = fileName
                // Size is sent as a string, while speed and percent are sent as numbers.
                progressSuccessData["size"] = fileSize.toString()
                progressSuccessData["speed"] = speed
                progressSuccessData["numCode"] = 1
                LogUtil.d("progressSuccess:$progressSuccessData")
                currentProgressSuccessCallback?.invokeAndKeepAlive(progressSuccessData)
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Passing nulls, as finishBackup does, stops status callbacks until new ones are set.
     */
    fun setBackupCallback(successBack: UniJSCallback?, errorBack: UniJSCallback?) {
        backupStatusSuccessBack = successBack
        backupStatusErrorBack = errorBack
    }

    fun setBackupProgressCallback(successBack: UniJSCallback?, errorBack: UniJSCallback?) {
        currentProgressSuccessCallback = successBack
        currentProgressErrorCallback = errorBack
    }

    /**
     * Starts a run unless one is active or params is null. It loads settings for user plus
     * serverType, and for "album" falls back to the key user alone. It runs only when header and
     * settings exist and the battery and Wi-Fi checks pass. The flags are set before the READYING
     * update, and the quota and folder steps run on a pool thread.
     */
    fun startBackup(context: Context, params: JSONObject?) {
        if (backupDoing) {
            LogUtil.e("start backup reject:$params")
            return
        }
        params ?: return
        header = params.getJSONObject("header")
        user = SPUtil.getIns(context).getUserId()
        val sp = context.getSharedPreferences("backupSetting", Context.MODE_PRIVATE)
        var optionsStr = sp.getString(user + serverType, null)
        if (TextUtils.equals(serverType, "album") && TextUtils.isEmpty(optionsStr)) {
            optionsStr = sp.getString(user, null)
        }
        LogUtil.d("setBackupOptions backupSetting :$optionsStr")
        backupSetting = if (!TextUtils.isEmpty(optionsStr)) JSON.parseObject(optionsStr) else null
        // If the header or settings are missing, the call returns without any status callback.
        if (header != null && backupSetting != null && checkWifiAndBattery(context)) {
            backupDoing = true
            isCheckFileFinish = false
            updateBackup(context, Constants.BACKUP_STATUS_READYING, null)
            ThreadPool.getExecutor().execute {
                if (!checkQuota(context)) return@execute
                createBackupFolder(context, System.currentTimeMillis() / 1000)
            }
        }
    }

    /**
     * Records the status and sends total, complete and isEnd to JS under the lock. With errorData
     * and an error callback set, it uses invoke on the error callback. Otherwise it uses
     * invokeAndKeepAlive on the success callback, and any errorData is left out. Every status at
     * or above ERROR_STOP runs finishBackup while the lock is still held.
     */
    fun updateBackup(context: Context, backupStatus: Int, errorData: JSONObject?) {
        lock.lock()
        try {
            LogUtil.d("updateBackup:backupStatus = $backupStatus,errorData = $errorData")
            this.backupStatus = backupStatus
            val backupInfo = JSONObject()
            backupInfo["serverType"] = serverType
            backupInfo["backupStatus"] = backupStatus
            backupInfo["total"] = totalBackup.get()
            backupInfo["complete"] = completeBackup.get()
            val isEnd = (backupStatus >= Constants.BACKUP_STATUS_ERROR_STOP)
            backupInfo["isEnd"] = isEnd
            // If errorData is given but no error callback is set, the success callback gets the
            // status without errorData.
            if (errorData != null && backupStatusErrorBack != null) {
                backupInfo["errorData"] = errorData
                LogUtil.e("backupStatusErrorBack:backupStatus = $backupStatus,errorData = $errorData,total = ${totalBackup.get()},complete = ${completeBackup.get()}")
                // In the uni-app bridge, invoke is for a last call, unlike invokeAndKeepAlive on
                // the success path.
                backupStatusErrorBack!!.invoke(backupInfo)
            } else if (backupStatusSuccessBack != null) {
                backupStatusSuccessBack!!.invokeAndKeepAlive(backupInfo)
                LogUtil.i("backupStatusSuccessBack:backupStatus = $backupStatus,errorData = $errorData,total = ${totalBackup.get()},complete = ${completeBackup.get()}")
            }
            // The lock is reentrant, so finishBackup's own signal and clearTaskLists can lock
            // again from inside this call.
            if (isEnd) finishBackup(context, backupStatus)
        } finally {
            lock.unlock()
        }
    }
}
