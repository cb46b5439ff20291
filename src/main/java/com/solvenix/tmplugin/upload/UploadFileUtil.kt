/*
 * Uploads one local file in blocks: each block is first announced by a JSON check request, then
 * sent as multipart form data only when the server's reply asks for it. startUploadFile sets
 * offset to 0 and calls checkUploadFile, which on that first pass validates the file, chooses a
 * block size and fills opts with metadata and CRC32 hashes. Depending on the reply,
 * checkUploadFile moves to the next offset itself, reports completion, or passes a clone of opts
 * to uploadFile. uploadFile sends the block built by createUploadFileRequest and, while bytes
 * remain, calls checkUploadFile again with a resized block. The opts JSONObject carries all state
 * between these steps.
 */
package com.solvenix.tmplugin.upload

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.OkHttpUtil
import com.solvenix.common.util.ThreadPool
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 所有的请求都不主动停止
 */
object UploadFileUtil {
    /**
     * Tag under which the 5-second retries of both checkUploadFile and uploadFile are scheduled on
     * ThreadPool.
     */
    const val TAG = "UploadFile"

    /**
     * Handles one check round for the block at opts.offset. startTimes opens the retry window for
     * this round: failures retry with the same value, so a block gives up once a failure arrives
     * more than 100 seconds after it, while every successful step passes a fresh time. tag is set
     * on every request of the task; startUploadFile passes the filepath.
     */
    private fun checkUploadFile(
        opts: JSONObject,
        callback: UniJSCallback?,
        errorCallback: UniJSCallback?,
        context: Context,
        startTimes: Long,
        tag: String?
    ) {
        LogUtil.d("checkUploadFile:" + opts.toString())
        val logStrTmp = JSONObject()
        logStrTmp["item"] = "checkUploadFile"
        logStrTmp["content"] = opts
        LogUtil.saveLog(logStrTmp, context)
        // localPath wins over filepath when it is present; on the first round the chosen path is
        // written back to opts.filepath, which later rounds and uploadFile read.
        val filepath = if (opts.getString("localPath") != null) opts.getString(
            "localPath"
        ) else opts.getString("filepath")
        val url: String = OkHttpUtil.baseUrl + "fileManage/upload/check"
        val offset = opts.getLong("offset")
        // Only the first round (offset 0) sets the task up; later rounds arrive with offset,
        // block_size and the other fields already in opts and only need the hash of the new block.
        if (offset != null && offset == 0L) {
            val file = File(filepath)
            // A missing, unreadable or dot-prefixed file fails at once with failureCode -2007, and
            // no request is sent.
            if (!file.exists() || file.name.startsWith(".") || !file.canRead()) {
                val error = JSONObject()
                error["path"] = file.path
                error["numCode"] = -1
                error["failureCode"] = -2007
                error["msg"] = "File isn't exists!"
                errorCallback?.invoke(error)
                return
            }
            val last_mod_time = CommonUtil.getFileModifiedTime(context, filepath)
            // Block size starts at 5 MiB (5242880 bytes). When the base URL contains an IP
            // address, only URLs containing 100., 127.0.0 or localhost keep 5 MiB; other IP hosts
            // get 25 MiB. In every case the block is cut to the file length, so a 3 MB file goes
            // as one 3 MB block.
            var block_size = 1024 * 1024 * 5L
            if (OkHttpUtil.containsIpAddress(url)) {
                if (url.contains("100.") || url.contains("127.0.0") || url.contains(
                        "localhost"
                    )
                ) {
                    if (file.length() < block_size) {
                        block_size = file.length()
                    }
                } else {
                    block_size = 1024 * 1024 * 25L
                    if (file.length() < block_size) {
                        block_size = file.length()
                    }
                }
            } else if (file.length() < block_size) {
                block_size = file.length()
            }
            val pathTmp = opts.getString("path")
            opts["filename"] = file.name
            opts["dir"] = pathTmp
            opts["block_size"] = block_size
            opts["folder_path"] = ""
            opts["file_size"] = file.length()
            opts["folder_counts"] = 1
            // At offset 0 this equals the file size; task_size always means the bytes still to
            // send from offset onward.
            opts["task_size"] = file.length() - offset
            opts["last_mod_time"] = last_mod_time
            opts["filepath"] = filepath
            // index is set to 0 here and nothing in this file changes it, so every block sends 0.
            opts["index"] = 0
            try {
                // file_hash is the CRC32 of the whole file. For a file no larger than one block,
                // block_hash reuses it; otherwise block_hash comes from calculateCRC32WithData
                // over offset and block_size. A hashing exception is only logged, and the check
                // request then goes out without these fields.
                val fileHash = CommonUtil.calculateCRC32(file.path) //计算文件hash
                var checkCode = fileHash
                if (file.length() > block_size) {
                    checkCode = CommonUtil.calculateCRC32WithData(
                        file.path,
                        offset,
                        block_size
                    )
                } //计算分片hash
                opts["block_hash"] = checkCode
                opts["file_hash"] = fileHash
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        } else {
            try {
                // Later rounds hash only the current block; the previous round already moved
                // offset and block_size before calling here.
                opts["block_hash"] =
                    CommonUtil.calculateCRC32WithData(opts.getString("filepath"), opts.getLong("offset")!!, opts.getLong("block_size")!!)
            } catch (e: Exception) {
                LogUtil.e(e)
            }
        }

        // The whole opts object, including its header entry and the fields added above, is sent as
        // the JSON body.
        val requestBody: RequestBody =
            opts.toString().toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
        val headers: JSONObject? = opts.getJSONObject("header")
        val requestBuilder = Request.Builder()
            .url(url)
            .method("POST", requestBody)
        requestBuilder.tag(tag)

        // Each entry of opts.header becomes an HTTP header; every value must be non-null because
        // of the !!.
        headers?.keys?.forEach { key ->
            requestBuilder.addHeader(key, headers.getString(key)!!)
        }

        // startTime marks this request and feeds only the speed figure; startTimes is the retry
        // window and is kept across retries.
        val startTime = System.currentTimeMillis() / 1000
        OkHttpUtil.defaultClient!!.newCall(requestBuilder.build())
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // 判断是否是主动取消
                    if (call.isCanceled()) {
                        LogUtil.e("checkUploadFile canceled")
                        val error = JSONObject()
                        error["localPath"] = opts.getString("filepath")
                        error["path"] = opts.getString("filepath")
                        error["name"] = opts.getString("filename")
                        error["numCode"] = -1
                        error["failureCode"] = -999
                        errorCallback?.invoke(error)
                        return
                    }

                    // Seconds since startTimes. Past 100 the failure is final: a message of
                    // exactly "Software caused connection abort" gives failureCode -1000, anything
                    // else -1005. Example: with startTimes at 0, a failure at 60 s retries, while
                    // one at 103 s ends the task.
                    val value = Math.toIntExact(System.currentTimeMillis() / 1000 - startTimes)
                    if (value > 100) {
                        val error = JSONObject()
                        error["path"] = opts.getString("filepath")
                        error["name"] = opts.getString("filename")
                        error["url"] = url
                        error["msg"] = "onFailure:" + e.message
                        if (e.message == "Software caused connection abort") {
                            error["failureCode"] = -1000
                            error["numCode"] = -1
                        } else {
                            error["numCode"] = -1
                            error["failureCode"] = -1005
                        }
                        errorCallback?.invoke(error)
                        val logStr = JSONObject()
                        logStr["item"] = "CheckUploadFiledFailure"
                        logStr["content"] = error
                        LogUtil.saveLog(logStr, context)
                        return
                    }
                    // Below the limit the failure is only logged, then the same opts and
                    // startTimes are checked again after 5 seconds; at offset 0 that pass repeats
                    // the whole setup, block size and hashes included.
                    try {
                        val error = JSONObject()
                        error["path"] = opts.getString("filepath")
                        error["name"] = opts.getString("filename")
                        error["url"] = url
                        error["msg"] = "onFailure:" + e.message
                        val logStr = JSONObject()
                        logStr["item"] = "checkUploadFile"
                        logStr["content"] = error
                        LogUtil.saveLog(logStr, context)
                    } catch (e: Exception) {
                        LogUtil.e(e)
                    }
                    ThreadPool.scheduleDelay(TAG, {
                        checkUploadFile(
                            opts,
                            callback,
                            errorCallback,
                            context,
                            startTimes,
                            tag
                        )
                    }, 5000L)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // With a null body, no callback fires for this round.
                    response.body?.use {
                        try {
                            val endTime = System.currentTimeMillis() / 1000
                            val responseData = it.string()
                            LogUtil.d("checkUpload response = $responseData")
                            val obj = JSON.parseObject(responseData)
                            // code is read as a success flag, and data.upload then selects the
                            // next step.
                            if (obj.getBoolean("code")) {
                                val status = obj
                                    .getJSONObject("data")
                                    .getInteger("upload")
                                val logStr = JSONObject()
                                logStr["item"] = "checkUploadFile"
                                logStr["content"] = obj
                                LogUtil.saveLog(logStr, context)
                                val block_size = opts.getLong("block_size")
                                val offset = opts.getLong("offset")
                                // Status 0: this block is not sent. If it reaches the end of the
                                // file, the task is reported finished with percent 100; otherwise
                                // the next check starts at offset + block_size.
                                if (status != null && status == 0) {
                                    val file_size = opts.getLong("file_size")
                                    // Example: file_size 12 MiB with 5 MiB blocks. Offset 0 moves
                                    // to 5 MiB; at offset 5 MiB the surplus is 2 MiB, smaller than
                                    // a block, so the next round checks offset 10 MiB with
                                    // block_size 2 MiB; then 10 + 2 >= 12 ends the task.
                                    if (offset + block_size!! >= file_size) {
                                        val tmpResult = JSONObject()
                                        tmpResult["path"] = opts.getString("filepath")
                                        tmpResult["percent"] = 100
                                        tmpResult["url"] = url
                                        tmpResult["localPath"] = opts.getString("filepath")
                                        tmpResult["name"] = opts.getString("filename")
                                        tmpResult["size"] = opts.getLong("file_size").toString()
                                        // Bytes of this block per second of the check request; the
                                        // divisor is at least 1, so a reply within the same second
                                        // does not divide by zero.
                                        val speed = block_size / Math.max(1, endTime - startTime)
                                        tmpResult["speed"] = speed
                                        tmpResult["numCode"] = 1
                                        callback?.invokeAndKeepAlive(tmpResult)
                                    } else {
                                        val surplus = file_size - offset - block_size
                                        var blockSizeNext = block_size
                                        if (surplus < block_size) {
                                            // This equals surplus, so the last block covers
                                            // exactly the rest of the file.
                                            blockSizeNext = file_size - (offset + block_size)
                                        }
                                        // task_size becomes the bytes left from the new offset
                                        // onward.
                                        opts["task_size"] = surplus
                                        opts["offset"] = offset + block_size
                                        opts["block_size"] = blockSizeNext
                                        opts["url"] = url
                                        // The recursion opens a new 100-second window because this
                                        // round succeeded.
                                        checkUploadFile(
                                            opts,
                                            callback,
                                            errorCallback,
                                            context,
                                            System.currentTimeMillis() / 1000,
                                            tag
                                        )
                                    }
                                } else if (status == 2) {
                                    // Status 2 ends the task as complete without uploading; unlike
                                    // the other completions it uses invoke rather than
                                    // invokeAndKeepAlive and carries no speed.
                                    val tmpResult = JSONObject()
                                    tmpResult["path"] = opts.getString("filepath")
                                    tmpResult["localPath"] = opts.getString("filepath")
                                    tmpResult["percent"] = 100
                                    tmpResult["url"] = url
                                    tmpResult["name"] = opts.getString("filename")
                                    tmpResult["size"] = opts.getLong("file_size").toString()
                                    tmpResult["numCode"] = 1
                                    callback?.invoke(tmpResult)
                                } else if (status == 1) {
                                    // Status 1 sends the block. uploadFile gets a clone of opts
                                    // and a new start time, so the offset and block_size it sets
                                    // are written to that clone.
                                    val uploadOpts = opts.clone() as JSONObject
                                    uploadFile(
                                        uploadOpts,
                                        callback,
                                        errorCallback,
                                        context,
                                        System.currentTimeMillis() / 1000,
                                        tag
                                    )
                                } else {
                                    // Any other status: nothing more is sent.
                                }
                            } else {
                                // A false code reports the server's code_num as failureCode along
                                // with its msg and code_msg; nothing is retried.
                                LogUtil.e(
                                    "check upload failed"
                                )
                                val error = JSONObject()
                                val code = obj.getIntValue("code_num")
                                error["path"] = opts.getString("filepath")
                                error["localPath"] = opts.getString("filepath")
                                error["percent"] = 0
                                error["url"] = url
                                error["name"] = opts.getString("filename")
                                error["size"] = opts.getLong("file_size").toString()
                                error["numCode"] = -1
                                error["msg"] = obj.getString("msg")
                                error["failureCode"] = code
                                error["resultMsg"] = obj.getString("code_msg")
                                val logStr = JSONObject()
                                logStr["item"] = "checkUploadFile"
                                logStr["content"] = error
                                LogUtil.saveLog(logStr, context)
                                errorCallback?.invoke(error)
                            }
                        } catch (e: Exception) {
                            // Any exception while reading or handling the reply, a JSON parse
                            // failure included, ends the task with failureCode -1107.
                            val error = JSONObject()
                            error["path"] = opts.getString("filepath")
                            error["localPath"] = opts.getString("filepath")
                            error["percent"] = 0
                            error["url"] = url
                            error["name"] = opts.getString("filename")
                            error["size"] = opts.getLong("file_size").toString()
                            error["numCode"] = -1
                            error["msg"] = e.message
                            error["failureCode"] = -1107
                            error["resultMsg"] = e.message
                            val logStr = JSONObject()
                            logStr["item"] = "checkUploadFile"
                            logStr["content"] = error
                            LogUtil.saveLog(logStr, context)
                            errorCallback?.invoke(error)
                            LogUtil.e(e)
                        }
                    }
                }
            })
    }

    /**
     * Entry point. Runs on the ThreadPool executor, so the first-round file checks and CRC32
     * hashing stay off the caller's thread.
     */
    @JvmStatic
    fun startUploadFile(
        opts: JSONObject,
        callback: UniJSCallback?,
        errorCallback: UniJSCallback?,
        context: Context
    ) {
        ThreadPool.getExecutor().execute {
            // The filepath becomes the tag of every request in this task, and offset 0 makes
            // checkUploadFile run its first-round setup. task_id is the start time in milliseconds
            // and is sent with every block.
            val tag = opts.getString("filepath")
            opts["offset"] = 0
            opts["task_id"] = System.currentTimeMillis()
            checkUploadFile(
                opts,
                callback,
                errorCallback,
                context,
                System.currentTimeMillis() / 1000,
                tag
            )
        }
    }


    /**
     * Builds the multipart POST for one block at fileManage/upload. block_size, offset, file_size
     * and task_size are read with !!, so checkUploadFile's first round must already have filled
     * them. The form fields repeat the task metadata, and the file part is a FileStreamBody given
     * the file, offset, block_size and progressListener.
     */
    fun createUploadFileRequest(
        options: JSONObject, progressListener: FileStreamBody.ProgressListener
    ): Request.Builder {
        val headers = options.getJSONObject("header")
        val filePath = options.getString("filepath")
        val path = options.getString("dir")
        val file = File(filePath)
        val block_size = options.getLong("block_size")!!
        val offset = options.getLong("offset")!!
        val file_size = options.getLong("file_size")!!
        val task_size = options.getLong("task_size")!!
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        requestBody.addFormDataPart("is_task_center", "false")
        requestBody.addFormDataPart("filename", options.getString("filename"))
        requestBody.addFormDataPart("dir", path)
        requestBody.addFormDataPart("file_size", file_size.toString())
        requestBody.addFormDataPart("offset", offset.toString())
        requestBody.addFormDataPart("folder_path", "")
        requestBody.addFormDataPart("block_size", block_size.toString())
        requestBody.addFormDataPart("folder_counts", "1")
        requestBody.addFormDataPart("task_size", task_size.toString())
        requestBody.addFormDataPart("task_id", options.getString("task_id"))
        requestBody.addFormDataPart("last_mod_time", options.getLong("last_mod_time").toString())
        requestBody.addFormDataPart("file_hash", options.getString("file_hash"))
        requestBody.addFormDataPart("index", options.getIntValue("index").toString())
        // upload_operation_type is sent only when the caller put it in opts; nothing in this file
        // sets it.
        if (options.containsKey("upload_operation_type")) {
            requestBody.addFormDataPart(
                "upload_operation_type",
                options.getString("upload_operation_type")!!
            )
        }
        requestBody.addFormDataPart("block_hash", options.getString("block_hash"))
        val fileStreamBody = FileStreamBody(
            file,
            offset,
            block_size,
            progressListener
        )
        requestBody.addPart(
            MultipartBody.Part.createFormData(
                "file",
                options.getString("filename"),
                fileStreamBody
            )
        )
        val url = OkHttpUtil.baseUrl + "fileManage/upload"
        val requestBuilder = Request.Builder()

        headers?.keys?.forEach { key ->
            requestBuilder.addHeader(key, headers.getString(key)!!)
        }

        // Added after the caller's headers with addHeader, which appends, so a Content-Type in
        // opts.header would appear as well.
        requestBuilder.addHeader("Content-Type", "multipart/form-data")
        requestBuilder.post(requestBody.build()).url(url)
        return requestBuilder
    }

    /**
     * Sends one block and decides what follows. Progress events go to callback while the body is
     * sent. On success, it resizes the next block from how long this one took and returns to
     * checkUploadFile with a clone of options, or reports the task finished when this block
     * covered all of task_size.
     */
    fun uploadFile(
        options: JSONObject,
        callback: UniJSCallback?,
        errorCallback: UniJSCallback?,
        context: Context,
        startTimes: Long,
        tag: String?
    ) {
        LogUtil.d("uploadFile:" + options.toString())
        val localPath = options.getString("filepath")
        // Each progress event from the listener reaches callback with numCode 1 through
        // invokeAndKeepAlive, which keeps the callback usable for the events and results that
        // follow.
        val requestBuilder = createUploadFileRequest(options
        ) { path, name, size, url, percent, speed ->
            val tmpResult = JSONObject()
            tmpResult["path"] = path
            tmpResult["percent"] = percent
            tmpResult["url"] = url
            tmpResult["localPath"] = path
            tmpResult["name"] = name
            tmpResult["size"] = size
            tmpResult["speed"] = speed
            tmpResult["numCode"] = 1
            callback?.invokeAndKeepAlive(tmpResult)
        }
        requestBuilder.tag(tag)
        // st and startTime hold the same second: st times the block for resizing, and startTime
        // feeds the speed figure.
        val st = System.currentTimeMillis() / 1000
        val startTime = System.currentTimeMillis() / 1000
        // 执行上传请求
        OkHttpUtil.defaultClient!!.newCall(requestBuilder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtil.e("uploadFile onFailure")
                // 判断是否是主动取消
                if (call.isCanceled()) {
                    LogUtil.e("uploadFile canceled")
                    val error = JSONObject()
                    error["numCode"] = -1
                    error["failureCode"] = -999
                    error["path"] = localPath
                    error["name"] = options.getString("filename")
                    error["url"] = options.getString("url")
                    error["msg"] = "onFailure:" + e.message
                    error["size"] = options.getLong("file_size")
                    error["localPath"] = localPath
                    error["speed"] = 0
                    errorCallback?.invoke(error)
                    return
                }

                // Same 100-second rule as checkUploadFile. A retry resends this block with the
                // same options and startTimes, so the window counts from when checkUploadFile
                // handed the block over.
                val value = Math.toIntExact(System.currentTimeMillis() / 1000 - startTimes)
                if (value > 100) {
                    val error = JSONObject()
                    error["path"] = localPath
                    error["name"] = options.getString("filename")
                    error["url"] = options.getString("url")
                    error["msg"] = "onFailure:" + e.message
                    if (e.message == "Software caused connection abort") {
                        error["numCode"] = -1
                        error["failureCode"] = -1000
                    } else {
                        error["numCode"] = -1
                        error["failureCode"] = -1005
                    }
                    error["size"] = options.getLong("file_size")
                    error["speed"] = 0
                    errorCallback?.invoke(error)

                    val logStr = JSONObject()
                    logStr["item"] = "uploadFileM"
                    logStr["content"] = error
                    LogUtil.saveLog(logStr, context)
                    return
                }
                ThreadPool.scheduleDelay(TAG, {
                    uploadFile(
                        options,
                        callback,
                        errorCallback,
                        context,
                        startTimes,
                        tag
                    )
                }, 5000L)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                response.body?.use {
                    try {
                        val endTime = System.currentTimeMillis() / 1000
                        val endTimestamp = System.currentTimeMillis() / 1000
                        val result = it.string()
                        LogUtil.d("uploadFile onResponse:$result")
                        val obj = JSON.parseObject(result)

                        val logStrTime = JSONObject()
                        logStrTime["item"] = "uploadFileM"
                        logStrTime["content"] = obj
                        LogUtil.saveLog(logStrTime, context)


                        // Speed in bytes per second: a 10 MiB block (10485760 bytes) acknowledged
                        // after 4 s gives 2621440.
                        val speed = options.getLong("block_size")!! / Math.max(
                            1,
                            endTimestamp - startTime
                        )
                        // Every parsed reply is written to the upload log, whether code is true or
                        // false.
                        LogUtil.uploadFileLog(
                            "UploadSuccess:\n" + options.getString("filepath") + "\n" + result,
                            context
                        )
                        if (obj.getBoolean("code")) {
                            // block_size below task_size means bytes remain after this block;
                            // otherwise this was the last block.
                            if (options.getLong("block_size")!! < options.getLong("task_size")!!) {
                                val file_size = options.getLong("file_size")!!
                                val offset = options.getLong("offset")!!
                                val offset_tmp = offset + options.getLong("block_size")!!
                                // Percent counts bytes through the end of this block, using
                                // integer division: offset 0, block 5 MiB and file 40 MiB give 12.
                                val percent = (offset_tmp * 100 / file_size).toInt()
                                // The server reply itself is extended and sent as the progress
                                // result, so its own fields reach the callback too.
                                val tmpResult = obj
                                tmpResult["path"] = localPath
                                tmpResult["localPath"] = options.getString("filepath")
                                tmpResult["percent"] = percent
                                tmpResult["url"] = options.getString("url")
                                tmpResult["numCode"] = 1
                                tmpResult["name"] = options.getString("filename")
                                tmpResult["size"] = file_size
                                tmpResult["speed"] = speed
                                callback?.invokeAndKeepAlive(tmpResult)
                                val offset_new = options.getLong("offset")!! + options.getLong("block_size")!!
                                val surplus = file_size - offset_new
                                // 根据本次分片耗时调整下一分片大小
                                val time = endTime - st
                                if (time <= 45L) {
                                    if (options.getLong("block_size")!! < 1024L * 1024L * 30L) {
                                        val block_size_new =
                                            options.getLong("block_size")!! + (1024L * 1024L * 10L)
                                        if (block_size_new > 1024L * 1024L * 30L) {
                                            options["block_size"] = 1024L * 1024L * 30L
                                        } else {
                                            options["block_size"] = block_size_new
                                        }
                                    }
                                } else if (time > 100L) {
                                    if (options.getLong("block_size")!! > 1024L * 1024L * 15L) {
                                        val block_size_new =
                                            options.getLong("block_size")!! - (1024 * 1024 * 10)
                                        options["block_size"] = block_size_new
                                    }
                                }
                                // The new size is cut to the bytes left, so the final block ends
                                // exactly at file_size.
                                if (surplus < options.getLong("block_size")!!) {
                                    options["block_size"] = file_size - offset_new
                                }
                                options["offset"] = offset_new
                                options["task_size"] = surplus
                                // The next block goes through checkUploadFile again, with a fresh
                                // time and a clone of options.
                                checkUploadFile(
                                    options.clone() as JSONObject,
                                    callback,
                                    errorCallback,
                                    context,
                                    System.currentTimeMillis() / 1000,
                                    tag
                                )
                            } else {
                                // Last block: the reply is sent as a finished result with percent
                                // 100 and the upload URL.
                                val tmpResult = obj
                                tmpResult["path"] = localPath
                                tmpResult["name"] = options.getString("filename")
                                tmpResult["percent"] = 100
                                tmpResult["numCode"] = 1
                                tmpResult["localPath"] = options.getString("filepath")
                                tmpResult["url"] = OkHttpUtil.baseUrl + "fileManage/upload"
                                tmpResult["msg"] = "Success."
                                tmpResult["size"] = options.getLong("file_size")
                                tmpResult["speed"] = speed
                                callback?.invokeAndKeepAlive(tmpResult)
                            }
                        } else {
                            // A false code ends the task: the reply is returned with the server's
                            // code_num as failureCode, plus the offset and block_size of the
                            // failed block.
                            val error = obj
                            error["path"] = localPath
                            error["percent"] = 0
                            error["url"] = options.getString("url")
                            error["numCode"] = -1
                            error["name"] = options.getString("filename")
                            error["offset"] = options.getLong("offset")
                            error["block_size"] = options.getLong("block_size")
                            error["failureCode"] = obj.getInteger("code_num")
                            error["localPath"] = options.getString("filepath")
                            error["size"] = options.getLong("file_size")
                            error["speed"] = 0
                            val logStr = JSONObject()
                            logStr["item"] = "uploadFileM"
                            logStr["content"] = error
                            LogUtil.saveLog(logStr, context)

                            errorCallback?.invoke(error)
                        }
                    } catch (e: Exception) {
                        // An exception while reading or handling the reply ends the task with
                        // failureCode -1007, reporting the failing offset and block_size.
                        val error = JSONObject()
                        error["path"] = localPath
                        error["localPath"] = options.getString("filepath")
                        error["percent"] = 0
                        error["url"] = options.getString("url")
                        error["name"] = options.getString("filename")
                        error["numCode"] = -1
                        error["offset"] = options.getLong("offset")
                        error["block_size"] = options.getLong("block_size")
                        error["msg"] = e.message
                        error["speed"] = 0
                        error["size"] = options.getLong("file_size")

                        val logStr = JSONObject()
                        logStr["item"] = "uploadFileM"
                        logStr["content"] = error
                        error["failureCode"] = -1007
                        LogUtil.saveLog(logStr, context)
                        errorCallback?.invoke(error)
                    }
                }
            }
        })
    }
}
