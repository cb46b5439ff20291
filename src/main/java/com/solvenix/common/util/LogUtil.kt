/*
 * Writes log lines to logcat under one tag and appends timestamped entries to text files under
 * ROOT_LOG_DIR. The level methods v, d, i, w and e write to logcat and then pass the message to
 * saveTMPluginLog, which writes to a file only when both of its constant flags allow it. saveLog
 * and the search-device and tunnel loggers choose a file per category and queue the write on
 * ThreadPool's executor, so callers return before anything reaches disk. Appends and size trims
 * run under synchronizedLock, and trimLogFile cuts the first 3 MiB from a file that has reached 6
 * MiB before the next entry is added.
 */
package com.solvenix.common.util

import android.content.Context
import android.os.Environment
import android.text.TextUtils

import com.alibaba.fastjson.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.Date

object LogUtil {
private const val TAG = "TMPlugin"
/**
 * Together with isDebug, this gates file output in saveTMPluginLog; while it is false, the level
 * methods write only to logcat.
 */
private const val isSaveTMPluginLog = false
private const val isDebug = true

@JvmStatic
fun v(text: String) {
    android.util.Log.v(TAG, text)
    saveTMPluginLog(text)
}

/**
 * The folder inside the public Downloads directory that every file logger creates its subfolders
 * under; it is resolved once, when the object is first initialised.
 */
val ROOT_LOG_DIR: File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TNASmobile_log")


@JvmStatic
fun d(text: String) {
    android.util.Log.d(TAG, text)
    saveTMPluginLog(text)
}


@JvmStatic
fun e(text: String) {
    android.util.Log.e(TAG, text)
    saveTMPluginLog(text)
}

/**
 * Logs under the message "error". As in the two-argument overload, the file gets only that
 * message, not the stack trace.
 */
@JvmStatic
fun e(e: Throwable?) {
    e("error", e)
}

/**
 * Logcat gets the message with the stack trace, while saveTMPluginLog gets msg alone.
 */
@JvmStatic
fun e(msg: String?, e: Throwable?) {
    android.util.Log.e(TAG, msg, e)
    saveTMPluginLog(msg)
}

@JvmStatic
fun i(text: String) {
    android.util.Log.i(TAG, text)
    saveTMPluginLog(text)
}

@JvmStatic
fun w(text: String) {
    android.util.Log.w(TAG, text)
    saveTMPluginLog(text)
}

/**
 * 保存TMPlugin日志
 */
private fun saveTMPluginLog(msg: String?) {    if(!isDebug) return

    // Runs on a pool thread. An existing file is trimmed first, while a missing one is created,
    // and the entry is dropped if creation fails. Errors are swallowed here, since reporting them
    // through e would call back into this method.
    if (isSaveTMPluginLog) {
        ThreadPool.getExecutor().execute {
            try {
                val path = File(ROOT_LOG_DIR, "TMPlugin")
                if (!path.exists()) {
                    path.mkdirs()
                }
                val logFile = File(path, "TMPlugin.txt")
                if (!logFile.exists()) {
                    if (!logFile.createNewFile()) {
                        return@execute
                    }
                } else {
                    //日志文件大小处理
                    synchronized(synchronizedLock) { trimLogFile(logFile) }
                }

                val m = SimpleDateFormat("yyyy-MM-dd   HH:mm:ss:SSS")
                val t = m.format(Date(System.currentTimeMillis()))

                // An entry is the message and then the timestamp, each followed by CRLF;
                // addTxtToFileWrite adds one more CRLF, which leaves a blank line between entries.
                addTxtToFileWrite(logFile, msg + "\r\n" + t + "\r\n")


            } catch (e: Exception) {
                // 写日志失败时忽略
            }
        }
    }
}

/**
 * Appends content to ROOT_LOG_DIR/<deviceName>/<user>-<item>.txt, so user "u1" with item
 * "UploadFile" writes "u1-UploadFile.txt". Keys are read from obj on the caller's thread. On the
 * pool thread, a null deviceName or an empty user is filled in from SPUtil. With no content key,
 * the entry is an empty line followed by the timestamp.
 */
@JvmStatic
fun saveLog(obj: JSONObject, context: Context) {
    var deviceName = obj.getString("deviceName")
    var userName = obj.getString("user")
    val item = obj.getString("item")
    var content = ""
    if (obj.containsKey("content")) {
        content = obj.getString("content")
    }
    ThreadPool.getExecutor().execute {
        try {
            if (deviceName == null) {
                deviceName = SPUtil.getIns(context).getCurrentDeviceName()
            }
            if (TextUtils.isEmpty(userName)) {
                userName = SPUtil.getIns(context).getUserName()
            }

            val path = File(ROOT_LOG_DIR, deviceName)
            if (!path.exists()) {
                path.mkdirs()
            }
            val logFile = File(path, "$userName-$item.txt")
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    return@execute
                }
            } else {
                //日志文件大小处理
                synchronized(synchronizedLock) { trimLogFile(logFile) }
            }


            val m = SimpleDateFormat("yyyy-MM-dd   HH:mm:ss:SSS")
            val time = m.format(Date(System.currentTimeMillis()))

            addTxtToFileWrite(logFile, content + "\r\n" + time + "\r\n")

        } catch (e: Exception) {
            LogUtil.e("saveLog", e)
        }
    }
}

/**
 * Sets neither deviceName nor user, so saveLog fills in both from SPUtil.
 */
@JvmStatic
fun uploadFileLog(option: String?, con:Context) {
    val log = JSONObject()
    log.put("content", option)
    log.put("item", "UploadFile")

    saveLog(log,con)
}

@JvmStatic
fun photoBackupLog(option: String?, con:Context) {
    val log = JSONObject()
    log.put("content", option)
    log.put("item", "PhotoBackup")
    saveLog(log,con)
}


/**
 * Appends the content value to the single searchDevice file with a timestamp to the millisecond.
 * Unlike the files of saveLog, this file is not passed to trimLogFile.
 */
@JvmStatic
fun searchDeviceLog(option: JSONObject) {
    ThreadPool.getExecutor().execute {
        try {
            val path = File(ROOT_LOG_DIR, "searchDevice")
            if (!path.exists()) {
                path.mkdirs()
            }
            val logFile = File(path, "TNASSearchDevice_log.txt")
            if (!logFile.exists()) {
                logFile.createNewFile()
            }
            addTxtToFileWrite(
                logFile, option.getString("content") +
                        "\r\n" + SimpleDateFormat("yyyy-MM-dd   HH:mm:ss:SSS")
                    .format(Date(System.currentTimeMillis())) + "\r\n"
            )

        } catch (e: Exception) {
            LogUtil.e("searchDeviceLog", e)
        }
    }

}

/**
 * Works like searchDeviceLog, but for tunnel/tunnel_log.txt, with a timestamp to the second
 * instead of the millisecond.
 */
@JvmStatic
fun saveTunnelLog(msg: String?) {
    ThreadPool.getExecutor().execute {
        try {
            val path = File(ROOT_LOG_DIR, "tunnel")
            if (!path.exists()) {
                path.mkdirs()
            }
            val logFile = File(path, "tunnel_log.txt")
            if (!logFile.exists()) {
                logFile.createNewFile()
            }
            addTxtToFileWrite(
                logFile, msg +
                        "\r\n" + SimpleDateFormat("yyyy-MM-dd   HH:mm:ss")
                    .format(Date(System.currentTimeMillis())) + "\r\n"
            )

        } catch (e: Exception) {
            LogUtil.e("saveTunnelLog", e)
        }
    }
}

private val synchronizedLock = Any()

/**
 * Appends msg and a closing CRLF as UTF-8 in append mode, flushing before close, and ignores any
 * IOException so the caller never sees it.
 */
@JvmStatic
private fun addTxtToFileWrite(logFile: File, msg: String) {
    // A single lock serialises appends (and the trims in saveLog and saveTMPluginLog) from all pool
    // threads so entries from different logs do not interleave.
    synchronized(synchronizedLock) {
        try {
            FileOutputStream(logFile, true).use { outputStream ->
                outputStream.write((msg + "\r\n").toByteArray(Charsets.UTF_8))
                outputStream.flush()
            }
        } catch (e: IOException) {
            // 写入失败时忽略
        }
    }
}

/**
 * 日志文件大小处理
 */
private fun trimLogFile(logFile: File) {
    // Files under 6 MiB (6291456 bytes) are left as they are. Otherwise every byte from offset
    // 3145728 onward is copied to a .tmp sibling that then replaces the original, so a 7 MiB file
    // shrinks to its last 4 MiB. The cut falls at a fixed byte offset, not at a line boundary, and
    // callers hold synchronizedLock while it runs.
    try {
        // 如果文件不存在或小于6MB，直接返回
        if (!logFile.exists() || logFile.length() < 6 * 1024 * 1024) return

        // 使用RandomAccessFile定位到需要保留的部分
        RandomAccessFile(logFile, "r").use { raf ->
            // 跳过前3MB数据
            raf.seek(3 * 1024 * 1024)
            
            // 创建临时文件
            val tempFile = File(logFile.parentFile, "${logFile.name}.tmp")
            if (tempFile.exists()) {
                tempFile.delete()
            }
            
            // 将剩余内容写入临时文件
            FileOutputStream(tempFile).use { fos ->
                var bytesRead: Int
                val buffer = ByteArray(8192) // 8KB缓冲区
                while (raf.read(buffer).also { bytesRead = it } != -1) {
                    fos.write(buffer, 0, bytesRead)
                }
            }
            // 替换原文件
            Files.move(
                tempFile.toPath(),
                logFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
            // 删除临时文件
            tempFile.delete()
        }
    } catch (e: Exception) {
        LogUtil.e("trimLogFile", e)
    }
}

}
