package com.solvenix.tmplugin.sys

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.LogUtil
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

/**
 * Handler() binds to the looper of the thread that first reaches instance, so that thread needs a
 * Looper; onChange runs on it.
 */
class WatchingAudioChange private constructor() : ContentObserver(Handler()) {
    /**
     * Weak references keep the observer from holding the Activity or JS callback alive after they
     * go away.
     */
    private var contextRef: WeakReference<Context>? = null

    @Volatile
    private var callbackRef: WeakReference<UniJSCallback>? = null

    @Volatile
    private var isRegistered = false

    private val context: Context
        get() = contextRef?.get() ?: throw NullPointerException("Context null")

    override fun onChange(selfChange: Boolean, uri: Uri?, flags: Int) {
        super.onChange(selfChange, uri, flags)
        // Flag 4 is ContentResolver.NOTIFY_INSERT, so only newly added audio is copied; updates
        // and deletes are ignored.
        if (flags == ContentResolver.NOTIFY_INSERT) {
            saveDataFromUri(uri)
        }
    }

    fun registerContentObservers(context: Context, callback: UniJSCallback) {
        callbackRef = WeakReference(callback)
        contextRef = WeakReference(context)

        val audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        // Unregistering first means a second call swaps the callback without adding a duplicate
        // registration.
        if (isRegistered) {
            context.contentResolver.unregisterContentObserver(this)
        }

        context.contentResolver.registerContentObserver(audioUri, true, this)

        isRegistered = true
    }

    //把音频复制到应用目录，并回调其路径等信息
    fun saveDataFromUri(uri: Uri?) {
        try {
            uri ?: return
            // Returns quietly when external storage is unavailable, and any NullPointerException
            // from a lost context is logged by the outer catch.
            val rootDirectory = context.getExternalFilesDir("audio") ?: return
            if (!rootDirectory.exists()) rootDirectory.mkdirs()
            else rootDirectory.listFiles()?.forEach { it.delete() } // Clean up any old files

            val fileName = DocumentFile.fromSingleUri(context, uri)?.name ?: return
            val file = File(rootDirectory.absolutePath + File.separator + fileName)
            // Canonical paths resolve "..", so a name that escapes the "audio" directory is
            // dropped before anything is written.
            if (!file.canonicalPath.startsWith(rootDirectory.canonicalPath + File.separator)) return

            context.contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }

            val json = JSONObject().apply {
                put("path", file.path)
                put("size", file.length())
                put("parent", file.parent)
                // Creation time in whole seconds, as a string, e.g. 1700000000123 ms gives
                // "1700000000".
                put("timestamp", (Files.readAttributes(file.toPath(), BasicFileAttributes::class.java).creationTime().toMillis() / 1000).toString())
                try {
                    val str = file.path.split("/")
                    // Second-to-last path segment, i.e. the name of the directory holding the
                    // copy.
                    put("folder", str[str.size - 1 - 1])
                } catch (e: Exception) {
                    LogUtil.e("saveDataFromUri 1", e)
                }

            }

            callbackRef?.get()?.invokeAndKeepAlive(json)

        } catch (e: Exception) {
            LogUtil.e("saveDataFromUri 2", e)
        }
    }


    fun unregisterContentObservers(context: Context) {
        context.contentResolver.unregisterContentObserver(this)
        isRegistered = false
    }

    companion object {
        @Volatile
        private var singleton: WatchingAudioChange? = null
        @JvmStatic
        val instance: WatchingAudioChange
            get() = singleton ?: synchronized(this) {
                singleton ?: WatchingAudioChange().also { singleton = it }
            }
    }
}
