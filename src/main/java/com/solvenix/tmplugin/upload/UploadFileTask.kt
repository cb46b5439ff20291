/*
 * Uploads one file to url as a chain of multipart POSTs, one chunk per request, and reports
 * through uni-app JS callbacks. The constructor picks a chunk size from the url, computes the
 * chunk count and credits chunks before the starting index to the shared Progress; run sends the
 * first request. Each accepted non-final chunk reports progress, keeping successBack alive, and
 * queues the next chunk on ThreadPool, so chunks go out one at a time. The last chunk, or a
 * failure, ends the chain with a single successBack or errorBack call and may ask UploadListener
 * to drop the task.
 */
package com.solvenix.tmplugin.upload

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.OkHttpUtil
import com.solvenix.common.util.ThreadPool
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class UploadFileTask(
    private val fileObj: File,
    private val saveTo: String,
    private val url: String,
    index: Int,
    private val header: JSONObject?,
    private val progress: Progress,
    private val successBack: UniJSCallback,
    private val errorBack: UniJSCallback,
    private val uploadListener: UploadListener?,
    private var isNeedSaveUploadInfo: Boolean,
    private val con: Context
) : Runnable {
    /**
     * Default of 25 MiB, which init always replaces through setChunkSize.
     */
    private var chunkSize: Long = (1024 * 1024 * 25).toLong()
    /**
     * Stays 1 unless the file is larger than one chunk.
     */
    private var chunks: Long = 1
    /**
     * Starts as the resume index, then holds the last chunk the server accepted; last-chunk
     * failures report it.
     */
    private var index = 0

    interface UploadListener {
        fun removeTask(path: String?)
    }

    init {
        // Larger chunks for remote IP addresses, smaller ones for local/tunnel addresses and host names
        if (OkHttpUtil.containsIpAddress(url) && !url.contains("100.88.0")
            && !url.contains("127.0.0") && !url.contains("localhost")) {
            // 31457280 bytes is 30 MiB.
            this.setChunkSize(31457280)
        }else{
            this.setChunkSize(5 * 1024 * 1024)
        }
        // The chunks before index are counted with the chunk size just set.
        setIndex(index)
    }
    private fun createRequest(body: RequestBody): Request {
        // Every key in header becomes a request header; addHeader appends rather than replacing.
        val builder: Request.Builder = Request.Builder().url(url)
        if (header != null) {
            for (k in header.keys) {
                builder.addHeader(k, header.getString(k))
            }
        }
        builder.post(body)
        return builder.build()
    }
    /**
     * Builds the form for chunk index at byte offset; the server gets a 1-based index and the
     * chunk count as total_index. Reading the file attributes can throw, and uploadFileWithChunks
     * turns that into an errorBack call.
     */
    @Throws(IOException::class)
    private fun createRequestBody(index: Int, offset: Long): MultipartBody {
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        multipartBody.addFormDataPart("path", saveTo)
        multipartBody.addFormDataPart("total_index", chunks.toString())
        multipartBody.addFormDataPart("index", (index + 1).toString())
        multipartBody.addFormDataPart("size", fileObj.length().toString())
        val attrs =
            Files.readAttributes(fileObj.toPath(), BasicFileAttributes::class.java)
        val lastModified = attrs.creationTime().toMillis()/ 1000
        multipartBody.addFormDataPart(
            "last_mod_time",
            lastModified.toString()
        )
        // StreamBody clamps chunkSize to the bytes left, so the last chunk is shorter: a 70 MiB
        // file in 30 MiB chunks sends 30, 30 and 10.
        multipartBody.addFormDataPart(
            "file", fileObj.name,
            StreamBody(fileObj, offset, chunkSize, progress)
        )
        multipartBody.addFormDataPart("is_task_center", "false")
        // The form is the same in both modes; only the log differs.
        if (isNeedSaveUploadInfo) {
            val json = JSONObject()
            json.put("path", saveTo)
            json.put("total_index", chunks.toString())
            json.put("index", (index + 1).toString())
            json.put("size", fileObj.length().toString())
            json.put("last_mod_time", lastModified.toString())
            json.put("start", offset)
            json.put("fileName", fileObj.path)
            LogUtil.photoBackupLog("photoBackupParams:\n$json", con)
        } else {
            LogUtil.uploadFileLog("UploadParams:\n" + fileObj.path, con)
        }
        return multipartBody.build()
    }
    private fun removeTask() {
        if (uploadListener != null) {
            uploadListener.removeTask(fileObj.path)
        }
    }
    /**
     * Non-positive sizes keep the current size. A file no larger than one chunk leaves chunks at
     * 1; otherwise the count rounds up: 100 MiB in 30 MiB chunks is ceil(3.33), so 4.
     */
    private fun setChunkSize(chunkSize: Int) {
        if (chunkSize > 0) {
            this.chunkSize = chunkSize.toLong()
        }
        val fileSize = fileObj.length()
        if (fileSize > this.chunkSize) {
            chunks = Math.ceil(
                (fileSize * 1.0
                        / this.chunkSize)
            ).toInt().toLong()
        }
    }

    private fun setIndex(index: Int) {
        this.index = index
        if (index > 0) {
            // Resuming at index 2 with 5 MiB chunks credits 10485760 bytes before anything is
            // sent.
            progress.used.addAndGet(index * chunkSize)
        }
    }

    private fun uploadFileWithChunks(index: Int, offset: Long) {
        // A chunk is last when it is the only one or index reaches chunks - 1: with 4 chunks,
        // index 3.
        val isLast = chunks == 1L && index == 0 && offset == 0L || index >= chunks - 1
        // For the last chunk, failures report the index most recently accepted rather than the
        // chunk's own.
        val finalCurrentIndex = if (isLast) this.index else index
        var request: Request? = null
        // A failure building the body or request sends an empty string to errorBack and ends the
        // chain without a request.
        try {
            val body: RequestBody = createRequestBody(index, offset)
            request = createRequest(body)
        } catch (e: Exception) {
            LogUtil.e("createRequest", e)
            errorBack.invoke("")
        }
        if (request == null) {
            return
        }
        val call: Call = OkHttpUtil.defaultClient.newCall(request)
        // enqueue returns at once and OkHttp runs the callbacks later, so the next chunk is
        // started from onResponse.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val json = JSONObject()
                json["path"] = fileObj.path
                json["name"] = fileObj.name
                json["index"] = finalCurrentIndex
                json["url"] = url
                json["msg"] = "onFailure:" + e.message
                // info is serialized before the codes are added, so the logged text has no numCode
                // or failureCode.
                val info = json.toJSONString()
                // Photo backup always gets numCode -1; otherwise numCode equals failureCode, -1000
                // for this abort message and -1005 for any other I/O failure.
                if (e.message == "Software caused connection abort") {
                    if (isNeedSaveUploadInfo) {
                        json["numCode"] = -1
                    } else {
                        json["numCode"] = -1000
                    }
                    json["failureCode"] = -1000
                } else {
                    if (isNeedSaveUploadInfo) {
                        json["numCode"] = -1
                    } else {
                        json["numCode"] = -1005
                    }
                    json["failureCode"] = -1005
                }
                if (isNeedSaveUploadInfo) {
                    LogUtil.photoBackupLog(
                        "UploadFailure:\n" + call.request().url + "\n" + info,
                        con
                    )
                } else {
                    LogUtil.uploadFileLog(
                        "UploadFailure:\n" + fileObj.path + "\n" + call.request()
                            .url + "\n" + info, con
                    )
                }
                // A cancelled call ends with no callback, and the task stays registered.
                if (!call.isCanceled()) {
                    removeTask()
                    errorBack.invoke(json)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // A response with no body fires no callback at all.
                response.body?.use { body ->
                    try {
                        val jstr = body.string()
                        val result = JSON.parseObject(jstr)
                        // A body that does not parse, or has no code field, throws here and lands
                        // in the catch below.
                        if (result.getBoolean("code")) {
                            val ret: JSONObject = progress.getProgress()
                            if (!isLast) {
                                ret["path"] = fileObj.path
                                ret["index"] = index
                                // invokeAndKeepAlive keeps the JS callback usable for later
                                // chunks; only the final success uses invoke.
                                successBack.invokeAndKeepAlive(ret)
                                // Recorded before the next request, so a failure on the last chunk
                                // reports this index.
                                this@UploadFileTask.index = index
                                val nextIndex: Long = index + 1L
                                // Offsets are whole multiples of the chunk size: index 2 with 5
                                // MiB chunks starts at 10485760.
                                val nextOffset = nextIndex * chunkSize
                                if (isNeedSaveUploadInfo) {
                                    LogUtil.photoBackupLog(
                                        "UploadPartSuccess:\ncurrent_index:" + index + " FileName::   " + fileObj.path, con
                                    )
                                } else {
                                    LogUtil.uploadFileLog(
                                        "UploadPartSuccess:\ncurrent_index:" + index + " FileName::   " + fileObj.path, con
                                    )
                                }
                                // The next chunk is built and sent from a ThreadPool thread, not
                                // from this callback's thread.
                                ThreadPool.getExecutor().execute(Runnable {
                                    uploadFileWithChunks(index + 1, nextOffset)
                                })
                            } else {
                                ret["path"] = fileObj.path
                                // Forced to 100 whatever the Progress counter reached.
                                ret["percent"] = 100
                                ret["url"] = url
                                ret["index"] = this@UploadFileTask.index
                                successBack.invoke(ret)
                                if (isNeedSaveUploadInfo) {
                                    LogUtil.photoBackupLog(
                                        "UploadSuccess:\n" + fileObj.path + "\n" + url, con
                                    )
                                    // Cleared after the final success, so later code on this task
                                    // takes the plain-upload branches.
                                    isNeedSaveUploadInfo = false
                                } else {
                                    LogUtil.uploadFileLog(
                                        "UploadSuccess:\n" + fileObj.path + "\n" + url, con
                                    )
                                }
                            }
                        } else {
                            val ret = JSONObject()
                            ret["path"] = fileObj.path
                            ret["name"] = fileObj.name
                            ret["numCode"] = -1
                            ret["url"] = url
                            // The server's code_num becomes failureCode.
                            ret["failureCode"] = result.getIntValue("code_num")
                            // An HTTP 200 rejection of the last chunk reports index 0 rather than
                            // the last accepted index.
                            if (response.code == 200 && isLast) {
                                ret["index"] = 0
                            } else {
                                ret["index"] = finalCurrentIndex
                            }
                            ret["msg"] = jstr
                            errorBack.invoke(ret)
                            if (isNeedSaveUploadInfo) {
                                // Only photo backup removes the task on a server rejection; plain
                                // uploads stay registered.
                                removeTask()
                                LogUtil.photoBackupLog("UploadFailure:\n" + ret, con)
                            } else {
                                LogUtil.uploadFileLog("UploadFailure:\n" + ret, con)
                            }
                        }
                    } catch (e: Exception) {
                        val json = JSONObject()
                        json["path"] = fileObj.path
                        json["name"] = fileObj.name
                        json["numCode"] = -1
                        json["index"] = this@UploadFileTask.index
                        json["failureCode"] = -2002
                        json["url"] = url
                        json["msg"] = "Exception:" + e.message
                        // The caller receives only the exception message; the json with
                        // failureCode -2002 goes only to the log.
                        errorBack.invoke(e.message)
                        if (isNeedSaveUploadInfo) {
                            removeTask()
                            LogUtil.photoBackupLog(
                                "UploadFailure:\n" + json + e.message, con
                            )
                        } else {
                            LogUtil.uploadFileLog("UploadFailure:\n" + json + e.message, con)
                        }
                        LogUtil.e("uploadFileWithChunks onResponse", e)
                    }
                }
            }


        })
    }

    override fun run() {
        // A single-chunk file always starts at chunk 0 and offset 0, whatever index was given.
        if (chunks == 1L) {
            try {
                uploadFileWithChunks(0, 0)
            } catch (e: Exception) {
                LogUtil.e("UploadStart", e)
                val ret = JSONObject()
                ret["path"] = fileObj.path
                ret["name"] = fileObj.name
                ret["numCode"] = -1
                ret["index"] = index
                ret["msg"] = e.message
                ret["failureCode"] = -1009
                errorBack.invoke(ret)
                if (isNeedSaveUploadInfo) {
                    LogUtil.photoBackupLog("photoBackupStartError:\n$ret", con)
                } else {
                    LogUtil.uploadFileLog("UploadStartError:\n$ret", con)
                }
            }
        } else {
            // A multi-chunk upload resumes at index, which starts at byte index * chunkSize.
            val nextIndex = index.toLong()
            val nextOffset = nextIndex * chunkSize
            try {
                uploadFileWithChunks(index, nextOffset)
            } catch (e: Exception) {
                LogUtil.e("UploadStart", e)
                val ret = JSONObject()
                ret["path"] = fileObj.path
                ret["name"] = fileObj.name
                ret["numCode"] = -1
                ret["index"] = index
                ret["msg"] = e.message
                ret["failureCode"] = -1009
                errorBack.invoke(ret)
                if (isNeedSaveUploadInfo) {
                    LogUtil.photoBackupLog("photoBackupStartError:\n$ret", con)
                } else {
                    LogUtil.uploadFileLog("UploadStartError:\n$ret", con)
                }
            }
        }
    }
}
