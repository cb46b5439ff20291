/*
 * Counts the bytes of one file that have been uploaded and turns that count into a JSON snapshot
 * of percent, name, size, time and type. StreamBody adds to the counter through transferred, and
 * UploadFileTask credits resumed chunks to used directly.
 */
package com.solvenix.tmplugin.upload

import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.LogUtil
import java.io.File
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicLong

class Progress(private val file: File) {
    @JvmField
    val used = AtomicLong(0)
    private val fileType =
        URLConnection.getFileNameMap().getContentTypeFor(file.name)
    private var lastModified: Long = 0

    init {
        // Seconds from the creation time, or from lastModified when the attributes cannot be read.
        lastModified = try {
            val attrs =
                Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            attrs.creationTime().toMillis()/ 1000
        } catch (e: Exception) {
            LogUtil.e("getProgress get lastModified", e)
            file.lastModified() / 1000
        }
    }

    fun getProgress(): JSONObject {
        val ret = JSONObject()
        val current = used.get()
        // Gives 100 with no division when the file is empty or fully counted; otherwise 50 of 200
        // bytes gives 25.
        if (current >= file.length()) {
            ret["percent"] = 100
        } else {
            ret["percent"] = current * 100 / file.length()
        }
        ret["name"] = file.name
        ret["size"] = file.length()
        ret["time"] = lastModified
        ret["type"] = fileType
        return ret
    }

    fun transferred(i: Long) {
        used.addAndGet(i)
    }
}
