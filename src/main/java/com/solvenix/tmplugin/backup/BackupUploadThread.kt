/*
 * Runs one file's backup upload on its own thread and sends the file to the server in blocks.
 * run() prepares a copy of the task with offset 0. checkUploadFile then asks the server's check
 * endpoint how to handle the current block, and the reply decides whether the file finishes
 * outright, skips ahead, or goes to uploadFile to send the block. After each sent block,
 * uploadFile sizes the next block and calls checkUploadFile again, so a whole file is handled as a
 * chain of nested calls on one mutable task JSON, and the final boolean returns to run().
 * Progress, errors, completion counts and status go to the shared BackupTask, and finished files
 * are recorded through FileDao.
 */
package com.solvenix.tmplugin.backup

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.bean.Constants
import com.solvenix.common.db.FileDao
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.OkHttpUtil
import com.solvenix.tmplugin.upload.UploadFileUtil
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds one task's JSON and the BackupTask that owns it. Every progress report and status change
 * goes through backupTask, and the upload works on a clone of task made in run().
 */
class BackupUploadThread(
    private val context: Context,
    private val backupTask: BackupTask,
    private val task: JSONObject
) : Thread() {

    // 校验是否可以上传
    private fun checkUploadFile(context: Context, task: JSONObject?, user: String, time: Long): Boolean {
        // Both guards run again on every call, including each recursive block. If the backup stops
        // or checkWifiAndBattery fails, the chain ends at the next block boundary and no error is
        // reported.
        if (!backupTask.backupDoing) {
            return false
        }
        if (!backupTask.checkWifiAndBattery(context)) {
            return false
        }

        // The incoming task is logged before any fields are added, so on the first call the entry
        // shows only what run() supplied.
        var logObj = JSONObject()
        logObj.put("item", "checkUploadFile")
        logObj.put("content", task)
        LogUtil.saveLog(logObj, context)

        val url = OkHttpUtil.baseUrl + "fileManage/upload/check"

        // offset is 0 only on the first call for a file, because run() sets it. Every later block
        // arrives with offset, block_size and the other fields already filled in, and takes the
        // else branch.
        val offset = task!!.getLong("offset")
        if (offset != null && offset == 0L) {
            // localPath wins over filepath when present. The chosen path is written back as
            // filepath below, and filepath is the key every later step reads.
            var localPath = task.getString("localPath")
            if (localPath == null) {
                localPath = task.getString("filepath")
            }
            val file = File(localPath)
            // A missing or unreadable file is reported once with failure code -2007 and removed
            // from the backup total, and no request is sent.
            if (!file.exists() || !file.canRead()) {
                val failRes = JSONObject()
                failRes.put("path", localPath)
                failRes.put("localPath", localPath)
                failRes.put("percent", 0)
                failRes.put("url", url)
                failRes.put("name", file.getName())
                failRes.put("numCode", -1)
                failRes.put("failureCode", -2007)
                failRes.put("offset", offset)
                failRes.put("block_size", 0)
                failRes.put("msg", "File isn't exists!")
                failRes.put("speed", 0)
                failRes.put("size", 0)
                backupTask.progressError(failRes)

                backupTask.decrementBackupTotal()
                return false
            }
            // The modification time is stored as last_mod_time and written to FileDao together
            // with the path when the file completes.
            val lastTime = CommonUtil.getFileModifiedTime(context, localPath)

            // 以公网为默认
            var block_size: Long = 5 * Constants.ONE_MB
            // The base block size is 5 MiB (5242880 bytes). Only an IP-based url outside the
            // listed addresses gets 25 MiB (26214400 bytes). Every branch caps the block at the
            // file length, so a 3 MiB file is sent as one 3 MiB block.
            if (OkHttpUtil.containsIpAddress(url)) {
                //局域网 设置为 25M
                if (url.contains("100.") || url.contains("127.0.0")
                    || url.contains("localhost")
                ) {
                    if (file.length() < block_size) {
                        block_size = file.length()
                    }
                } else {
                    block_size = 25 * Constants.ONE_MB
                    if (file.length() < block_size) {
                        block_size = file.length()
                    }
                }
            } else {
                if (file.length() < block_size) {
                    block_size = file.length()
                }
            }

            val filename = file.name
            // dir comes from the task's path key, not from localPath, so the two can differ.
            val dir = File(task.getString("path")).parent
            val file_size = file.length()
            // With offset 0 this equals the file length. task_size always means the bytes
            // remaining from offset.
            val task_size = file.length() - offset

            task.put("filename", filename)
            task.put("dir", dir)
            task.put("block_size", block_size)
            task.put("folder_path", "")
            task.put("file_size", file_size)
            task.put("folder_counts", 1)
            task.put("task_size", task_size)
            task.put("last_mod_time", lastTime)
            task.put("filepath", localPath)
            // index carries the number of files completed so far in this backup.
            task.put("index", backupTask.getCompleteBackup())

            // 计算CRC
            try {
                // file_hash covers the whole file. When the file fits in one block, the block hash
                // is the same value. Otherwise it is the CRC of the first block_size bytes, e.g. a
                // 12 MiB file with 5 MiB blocks hashes bytes 0 to 5242879. A hashing failure is
                // only logged, and the check request is still sent without those fields.
                val file_hash = CommonUtil.calculateCRC32(file.path)

                var block_hash: String? = file_hash
                if (file.length() > block_size) {
                    block_hash = CommonUtil.calculateCRC32WithData(file.path, offset, block_size)
                }
                task.put("block_hash", block_hash)
                task.put("file_hash", file_hash)
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        } else { // 分片走这
            try {
                // For later blocks only the block hash is recomputed, over offset to offset +
                // block_size of filepath, using the values the previous step stored in the task.
                val block_hash = CommonUtil.calculateCRC32WithData(
                    task.getString("filepath"),
                    task.getLong("offset"),
                    task.getLong("block_size")
                )

                task.put("block_hash", block_hash)
            } catch (e: Exception) {
                LogUtil.e("block_hash", e)
            }
        }

        // The whole task JSON is the request body, including the header object and the hashes.
        // Each key of task.header is also copied into an HTTP header on the request.
        val body: RequestBody = task.toString()
            .toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
        // Times are whole seconds, so a check that finishes within the same second counts as 1
        // second in the speed below.
        val startTime = System.currentTimeMillis() / 1000
        val request: Request = Request.Builder()
            .url(url)
            .method("POST", body)
            .tag("Backup").also { builder ->
                val header = task.getJSONObject("header")
                header?.keys?.forEach { key ->
                    builder.addHeader(key, header.getString(key))
                }
            }
            .build()
        val call = OkHttpUtil.defaultClient.newCall(request)
        LogUtil.d("checkUploadFile start:$task")
        try {
            // The call blocks this thread. use closes the response on every path out of its block,
            // but the nested calls made inside it run before it closes.
            val response = call.execute()

            response.use {
                val endTime = System.currentTimeMillis() / 1000
                try {
                    val jsonStr = response.body!!.string()
                    LogUtil.d("checkUpload response = $jsonStr")

                    val res = JSON.parseObject(jsonStr)
                    // A reply without a boolean code throws here and reaches the catch below,
                    // which stops the whole backup with -1107.
                    val code = res.getBoolean("code")

                    if (code) {
                        val upload = res.getJSONObject("data")
                            .getInteger("upload")

                        logObj = JSONObject()
                        logObj.put("item", "checkUploadFile")
                        logObj.put("content", res)
                        LogUtil.saveLog(logObj, context)

                        // speed is bytes per second for the current block, e.g. a 5242880 byte
                        // block over 2 s gives 2621440.
                        val fileSize = task.getLong("block_size")
                        val speed =
                           fileSize / if (endTime - startTime < 1) 1L else endTime - startTime


                        // upload 1 hands the block to uploadFile with a fresh start time, so its
                        // 100 s failure window begins now, and its result becomes this call's
                        // result.
                        if (upload != null && upload == 1) { // 不能秒传，开始上传文件
                            return uploadFile(context, task, user, System.currentTimeMillis() / 1000)
                        } else if (upload != null && upload == 2) { // 秒传成功
                            // Here the file counts as backed up without any bytes being sent: the
                            // completed count rises, the status stays backing up, the path and
                            // modification time go into FileDao, and 100% is reported.
                            backupTask.incrementCompleteBackup()
                            backupTask.updateBackup(context, Constants.BACKUP_STATUS_BACKING_UP, null)

                            val fileDao = FileDao.getIns(context)
                            fileDao.insertBackupFile(
                                user,
                                task.getString("filepath"),
                                task.getLong("last_mod_time")
                            )

                            backupTask.progressSuccess(
                                task.getString("filepath"), task.getString("filename"),
                                task.getLong("file_size"), url, 100, speed
                            )

                            return true
                        } else if (upload != null && upload == 0) { // 分片文件
                            // upload 0 sends nothing for this block and only advances past it.
                            // Progress is measured to the end of the current block, e.g. offset 5
                            // MiB, block 5 MiB and file 20 MiB give 10 MiB × 100 / 20 MiB = 50.
                            val offset = task.getLong("offset")
                            val blockSize = task.getLong("block_size")
                            val fileSize = task.getLong("file_size")
                            val progress = ((offset + blockSize) * 100 / fileSize).toInt()

                            backupTask.progressSuccess(
                                task.getString("filepath"), task.getString("filename"),
                                task.getLong("file_size"), url, progress, speed
                            )

                            // When the block reaches the end of the file, the progress just
                            // reported is 100 or more. The file is then completed the same way as
                            // in the upload 2 case.
                            if (offset + blockSize >= fileSize) {
                                backupTask.incrementCompleteBackup()
                                backupTask.updateBackup(context, Constants.BACKUP_STATUS_BACKING_UP, null)
                                val fileDao = FileDao.getIns(context)
                                fileDao.insertBackupFile(
                                    user,
                                    task.getString("filepath"),
                                    task.getLong("last_mod_time")
                                )

                                return true
                            } else {
                                // The next block keeps the current size unless less data remains,
                                // e.g. file 12 MiB, offset 5 MiB, block 5 MiB give new offset 10
                                // MiB, 2 MiB remaining and a 2 MiB next block.
                                var block_size = blockSize

                                val new_offset = offset + blockSize
                                val new_task_size = fileSize - new_offset
                                if (new_task_size < blockSize) {
                                    block_size = new_task_size
                                }
                                task.put("task_size", new_task_size)

                                task.put("offset", new_offset)
                                task.put("block_size", block_size)
                                task.put("url", url)
                                // The next block is checked with a fresh start time. Each block
                                // adds one level of nesting, and the final result returns through
                                // every level.
                                return checkUploadFile(
                                    context,
                                    task,
                                    user,
                                    System.currentTimeMillis() / 1000
                                )
                            }
                        } else {
                            // Any other or missing upload value ends this file with false and no
                            // error report.
                            return false
                        }
                    } else { // code = false
                        LogUtil.e("check upload failed")
                        // getIntValue gives 0 when code_num is absent, so the reported failure
                        // code is then 0.
                        val code_num = res.getIntValue("code_num")
                        val errObj = JSONObject()
                        errObj.put("path", task.getString("filepath"))
                        errObj.put("localPath", task.getString("filepath"))
                        errObj.put("percent", 0)
                        errObj.put("url", url)
                        errObj.put("name", task.getString("filename"))
                        errObj.put("size", task.getString("file_size"))
                        errObj.put("numCode", -1)
                        errObj.put("msg", res.getString("msg"))
                        errObj.put("failureCode", code_num)
                        errObj.put("resultMsg", res.getString("code_msg"))

                        logObj = JSONObject()
                        logObj.put("item", "checkUploadFile")
                        logObj.put("content", errObj)
                        LogUtil.saveLog(logObj, context)

                        backupTask.progressError(errObj)

                        // Only codes 40 and 121 also switch the whole backup to error stop. Any
                        // other code fails just this file.
                        if (code_num == 40) {
                            backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errObj)
                        } else if (code_num == 121) {
                            backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errObj)
                        }
                        return false
                    }
                } catch (e: Exception) {
                    // Parsing or field errors in the reply land here. Unlike a refused check, this
                    // always stops the whole backup, with failure code -1107.
                    LogUtil.e("checkUploadFile error", e)

                    val errObj = JSONObject()
                    errObj.put("path", task.getString("filepath"))
                    errObj.put("localPath", task.getString("filepath"))
                    errObj.put("percent", 0)
                    errObj.put("url", url)
                    errObj.put("name", task.getString("filename"))
                    errObj.put("size", task.getString("file_size"))
                    errObj.put("numCode", -1)
                    errObj.put("msg", e.message)
                    errObj.put("failureCode", -1107)
                    errObj.put("resultMsg", e.message)

                    logObj = JSONObject()
                    logObj.put("item", "checkUploadFile")
                    logObj.put("content", errObj)
                    LogUtil.saveLog(logObj, context)

                    backupTask.progressError(errObj)

                    backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errObj)

                    return false
                }
            }
        } catch (e: Exception) {
            // Failures of the call itself are split three ways: a backup stopped by the user is
            // reported with -999 and nothing more; a failure more than 100 s after time stops the
            // backup; anything else is retried after a delay while backupDoing is true.
            LogUtil.e("checkUploadFile onFailure", e)
            if (backupTask.backupStatus == Constants.BACKUP_STATUS_STOP_BACKUP) {
                LogUtil.e("checkUploadFile canceled")
                val errObj = JSONObject()
                errObj.put("numCode", -1)
                errObj.put("localPath", task.getString("filepath"))
                errObj.put("path", task.getString("filepath"))
                errObj.put("name", task.getString("filename"))
                errObj.put("size", task.getLong("file_size"))
                errObj.put("failureCode", -999)

                backupTask.progressError(errObj)
            } else if (Math.toIntExact(
                    (System.currentTimeMillis() / 1000 - time)
                ) > 100
                // 100s超时
            ) {
                // time is the start passed in by the caller and stays unchanged across retries.
                // Retrying therefore continues only until a failure lands more than 100 s after
                // that first start.
                val errObj = JSONObject()
                errObj.put("path", task.getString("filepath"))
                errObj.put("localPath", task.getString("filepath"))
                errObj.put("name", task.getString("filename"))
                errObj.put("url", url)
                errObj.put("msg", "onFailure:" + e.message)
                // A connection abort is recognised by its exact exception message and gets -1000.
                // Every other failure gets -1005.
                if (e.message == "Software caused connection abort") {
                    errObj.put("failureCode", -1000)
                    errObj.put("numCode", -1)
                } else {
                    errObj.put("numCode", -1)
                    errObj.put("failureCode", -1005)
                }

                backupTask.progressError(errObj)
                backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, errObj)

                logObj = JSONObject()
                logObj.put("item", "CheckUploadFiledFailure")
                logObj.put("content", errObj)
                LogUtil.saveLog(logObj, context)
            } else {
                // Retries happen only while the backup is still running. The logging step has its
                // own try, so an error while logging cannot prevent the retry.
                if (backupTask.backupDoing) {
                    try {
                        val errObj = JSONObject()
                        errObj.put("path", task.getString("localPath"))
                        errObj.put("name", task.getString("filename"))
                        errObj.put("url", url)
                        errObj.put("msg", "onFailure:" + e.message)
                        logObj = JSONObject()
                        logObj.put("item", "checkUploadFile")
                        logObj.put("content", errObj)
                        LogUtil.saveLog(logObj, context)
                    } catch (exception: Exception) {
                        LogUtil.e(exception)
                    }
                    try {
                        Thread.sleep(Constants.RETRY_DELAY_MS) // 出错休眠5s
                        // The same task is retried. With offset still 0, the retry goes through
                        // the first-block setup again, reading the file and recomputing its
                        // hashes.
                        return checkUploadFile(context, task, user, time)
                    } catch (interruptedException: InterruptedException) {
                        // An interrupted sleep falls through to return false with no error report.
                        LogUtil.e("checkUploadFile sleep interruptedException", interruptedException)
                    }
                }
            }
        }

        // Reached after a user stop, a timed-out failure, an interrupted sleep, or a failure after
        // backupDoing has become false.
        return false
    }

    /**
     * Sends the block described by the task's offset and block_size to the upload endpoint. On
     * success it either completes the file or sizes the next block and hands it back to
     * checkUploadFile. It relies on the fields checkUploadFile filled in, and time marks the start
     * of its failure window, fixed across retries.
     */
    private fun uploadFile(
        context: Context,
        task: JSONObject?,
        user: String,
        time: Long
    ): Boolean {
        if (!backupTask.backupDoing) {
            return false
        }
        if (!backupTask.checkWifiAndBattery(context)) {
            return false
        }

        LogUtil.d("uploadFile start：$task")
        val url = OkHttpUtil.baseUrl + "fileManage/upload"
        // The upload url is stored in the task and read back later for error reports.
        task!!.put("url", url)

        val localPath = task.getString("filepath")

        // The request is built from the task by UploadFileUtil. Its progress callback forwards
        // each update to backupTask, converting speed to Long.
        val builder = UploadFileUtil.createUploadFileRequest(task) { path, name, size, requestUrl, percent, speed ->
            backupTask.progressSuccess(
                path, name, size, requestUrl, percent, speed.toLong()
            )
        }
        builder.tag("Backup")
        val startTime = System.currentTimeMillis() / 1000

        val call = OkHttpUtil.defaultClient.newCall(builder.build())
        try {
            val response = call.execute()
            response.use {
                val endTime = System.currentTimeMillis() / 1000
                try {
                    val jsonStr = response.body!!.string()
                    LogUtil.d("uploadFile onResponse:$jsonStr")

                    val res = JSON.parseObject(jsonStr)

                    // 记录日志
                    val jsonObject = JSONObject()
                    jsonObject.put("path", localPath)
                    jsonObject.put("url", url)
                    jsonObject.put("result", res)

                    var logObj = JSONObject()
                    logObj.put("item", "uploadFileM")
                    logObj.put("content", jsonObject)
                    LogUtil.saveLog(logObj, context)

                    // The raw duration drives the block resizing below. Only the speed uses the
                    // clamped value of at least 1 s.
                    val duration = endTime - startTime
                    val finalDuration = if (duration < 1) 1L else duration
                    val blockSize = task.getLong("block_size")
                    val speed: Long = blockSize / finalDuration

                    LogUtil.photoBackupLog(
                        "UploadSuccess:\n" + task.getString("filepath") + "\n" + jsonStr,
                        context
                    )

                    val code = res.getBoolean("code")
                    if (code) { // 当前分片上传完毕
                        // task_size is what remains from offset, so a block that covers it is the
                        // last one.
                        if (blockSize >= task.getLong("task_size")) {
                            backupTask.progressSuccess(
                                task.getString("filepath"), task.getString("filename"),
                                task.getLong("file_size"), OkHttpUtil.baseUrl + "fileManage/upload", 100, speed
                            )
                            backupTask.incrementCompleteBackup()
                            backupTask.updateBackup(context, Constants.BACKUP_STATUS_BACKING_UP, null)

                            val fileDao = FileDao.getIns(context)
                            fileDao.insertBackupFile(
                                user,
                                task.getString("filepath"),
                                task.getLong("last_mod_time")
                            )

                            return true
                        } else { // 分片文件
                            val fileSize = task.getLong("file_size")
                            val sentBlockSize = task.getLong("block_size")
                            val new_offset = task.getLong("offset") + sentBlockSize
                            val new_task_size = fileSize - new_offset

                            // 动态调整分块大小
                            var newBlockSize = sentBlockSize
                            // 上传速度快时增加分片大小
                            if (duration <= 45) {
                                // A block finished within 45 s grows by 10 MiB up to 25 MiB, e.g.
                                // 5 to 15 to 25. A block taking over 100 s shrinks by 10 MiB only
                                // when it is above 15 MiB, e.g. 25 to 15, while 15 stays 15. A
                                // duration of 46 to 100 s keeps the size.
                                if (sentBlockSize < 25 * Constants.ONE_MB) {
                                    newBlockSize += 10 * Constants.ONE_MB // 增加10M
                                    // 检查是否超过最大限制 25MB
                                    if (newBlockSize > 25 * Constants.ONE_MB) {
                                        newBlockSize = 25 * Constants.ONE_MB
                                    }
                                }
                            } else if (duration > 100) { // 上传速度过慢时自动降低分块大小
                                if (sentBlockSize > 15 * Constants.ONE_MB) {
                                    newBlockSize -= 10 * Constants.ONE_MB
                                }
                            }
                            // The size is then cut to what remains, e.g. file 40 MiB, new offset
                            // 35 MiB and a planned 15 MiB give a 5 MiB block.
                            if (new_task_size < newBlockSize) {
                                newBlockSize = fileSize - new_offset
                            }

                            task.put("offset", new_offset)
                            task.put("task_size", new_task_size)
                            task.put("block_size", newBlockSize)

                            // The next block goes back through checkUploadFile, which takes the
                            // non-zero offset branch and hashes that block before asking the
                            // server again.
                            return checkUploadFile(context, task, user, System.currentTimeMillis() / 1000)
                        }
                    } else {
                        val failObj = JSONObject()
                        failObj.put("path", localPath)
                        failObj.put("percent", 0)
                        failObj.put("url", task.getString("url"))
                        failObj.put("numCode", -1)
                        failObj.put("name", task.getString("filename"))
                        failObj.put("offset", task.getLong("offset"))
                        failObj.put("block_size", task.getLong("block_size"))

                        // failureCode is set only when the reply has code_num. A missing code_num
                        // gives null below, which matches neither stop code.
                        if (res.containsKey("code_num")) {
                            failObj.put("failureCode", res.getInteger("code_num"))
                        }
                        failObj.put("localPath", localPath)
                        failObj.put("size", task.getLong("file_size"))
                        failObj.put("speed", 0)

                        failObj.put("item", "uploadFileM")
                        failObj.put("content", res)
                        logObj = JSONObject()
                        logObj.put("item", "uploadFileM")
                        logObj.put("content", failObj)
                        LogUtil.saveLog(logObj, context)

                        backupTask.progressError(failObj)

                        val code_num = res.getInteger("code_num")
                        // Codes 120 and 40 stop the whole backup. Other codes fail only this file.
                        if (code_num == 120) {
                            backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, failObj)
                        } else if (code_num == 40) {
                            backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, failObj)
                        }
                        return false
                    }
                } catch (e: Exception) {
                    // Any error while handling an upload reply stops the whole backup with failure
                    // code -1005.
                    val failObj = JSONObject()
                    failObj.put("path", localPath)
                    failObj.put("localPath", localPath)
                    failObj.put("percent", 0)
                    failObj.put("url", task.getString("url"))
                    failObj.put("name", task.getString("filename"))
                    failObj.put("numCode", -1)
                    failObj.put("offset", task.getLong("offset"))
                    failObj.put("block_size", task.getLong("block_size"))
                    failObj.put("msg", e.message)
                    failObj.put("speed", 0)
                    failObj.put("size", task.getLong("file_size"))

                    val logObj = JSONObject()
                    logObj.put("item", "uploadFileM")
                    logObj.put("content", failObj)
                    failObj.put("failureCode", -1005)
                    LogUtil.saveLog(logObj, context)
                    backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, failObj)
                    backupTask.progressError(failObj)
                    return false
                }
            }
        } catch (e: Exception) {
            // This follows the same three-way handling as in checkUploadFile: a user stop gives
            // -999 only, a failure more than 100 s after time stops the backup, and anything else
            // sleeps and resends the same block.
            LogUtil.e("uploadFile error", e)

            if (backupTask.backupStatus == Constants.BACKUP_STATUS_STOP_BACKUP) {
                LogUtil.e("uploadFile canceled")

                val failObj = JSONObject()
                failObj.put("numCode", -1)
                failObj.put("failureCode", -999)
                failObj.put("path", localPath)
                failObj.put("name", task.getString("filename"))
                failObj.put("url", task.getString("url"))
                failObj.put("msg", "onFailure:" + e.message)
                failObj.put("size", task.getLong("file_size"))
                failObj.put("localPath", localPath)
                failObj.put("speed", 0)
                backupTask.progressError(failObj)
            } else if (Math.toIntExact(
                    (System.currentTimeMillis() / 1000 - time)
                ) > 100
                // 100s超时
            ) {
                val failObj = JSONObject()
                failObj.put("path", localPath)
                failObj.put("localPath", localPath)
                failObj.put("name", task.getString("filename"))
                failObj.put("url", task.getString("url"))
                failObj.put("msg", "onFailure:" + e.message)
                if (e.message == "Software caused connection abort") {
                    failObj.put("numCode", -1)
                    failObj.put("failureCode", -1000)
                } else {
                    failObj.put("numCode", -1)
                    failObj.put("failureCode", -1005)
                }
                failObj.put("size", task.getLong("file_size"))
                failObj.put("speed", 0)

                backupTask.progressError(failObj)
                backupTask.updateBackup(context, Constants.BACKUP_STATUS_ERROR_STOP, failObj)

                val jsonObject = JSONObject()
                jsonObject.put("item", "uploadFileM")
                jsonObject.put("content", failObj)
                LogUtil.saveLog(jsonObject, context)
            } else {
                if (backupTask.backupDoing) {
                    try {
                        Thread.sleep(Constants.RETRY_DELAY_MS) // 出错休眠5s
                        // The retry resends the same block with the original start time, and its
                        // result is returned.
                        return uploadFile(context, task, user, time)
                    } catch (interruptedException: InterruptedException) {
                        LogUtil.e("uploadFile sleep interruptedException", interruptedException)
                    }
                }
            }
        }
        return false
    }

    override fun run() {
        // The thread is created without a Runnable, so this call does nothing.
        super.run()

        // The work is done on a clone, so the top-level fields and offsets written during the
        // upload do not appear in the task object passed to finishTask.
        val params = task.clone() as JSONObject
        // task_id is the current time in milliseconds.
        params.put("task_id", System.currentTimeMillis())

        params.put("header", backupTask.header)
        // offset 0 sends the first checkUploadFile call through its first-block setup.
        params.put("offset", 0)

        // upload_operation_type is copied from the operation_type of the backup settings.
        val operation_type = backupTask.backupSetting!!.getInteger("operation_type")
        params.put("upload_operation_type", operation_type)

        // started is true only when the file was completed. The whole chain of blocks, including
        // retries, runs inside this one call.
        val started = checkUploadFile(context, params, backupTask.user!!, System.currentTimeMillis() / 1000)

        // finishTask receives the original task, this thread and the negated result.
        backupTask.finishTask(task, this, !started)
    }
}
