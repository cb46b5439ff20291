/*
 * Routes backup requests from the JS bridge to one of two lazily created BackupTask instances,
 * chosen by the "serverType" key in the options. "album" or a missing or unrecognised type selects
 * the album task, "wechat" selects the wechat task, and "file" selects nothing, so calls for it do
 * nothing. Status calls first register the callbacks on the chosen task and then ask it to push
 * its current status. One shared instance comes from the double-checked singleton getter.
 */
package com.solvenix.tmplugin.backup

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.annotation.JSMethod
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.ThreadPool
import io.dcloud.feature.uniapp.bridge.UniJSCallback

class BackupManager private constructor() {

    private val albumBackupTask by lazy { BackupTask("album") }
    private val wechatBackupTask by lazy { BackupTask("wechat") }

    // "file" 类型没有对应的备份任务，返回 null
    private fun getBackupTask(options: JSONObject?): BackupTask? {
        // Null options or a missing key give "album"; a key whose value is null reaches the else
        // branch below and also gives the album task.
        val type = if (options?.containsKey("serverType") == true) options.getString("serverType") else "album"
        return when (type) {
            "album" -> albumBackupTask
            "wechat" -> wechatBackupTask
            "file" -> null
            else -> albumBackupTask
        }
    }

    /**
     * Touching both lazy properties creates any task that does not exist yet, so both are
     * cancelled even if neither was used before.
     */
    fun cancelAllBackup() {
        albumBackupTask.cancelBackup()
        wechatBackupTask.cancelBackup()
    }

    fun cancelBackup(options: JSONObject?) {
        getBackupTask(options)?.cancelBackup()
    }

    fun getBackupStatus(
        context: Context,
        options: JSONObject?,
        callback: UniJSCallback?,
        progressCallback: UniJSCallback?,
    ) {
        val backupTask = getBackupTask(options)
        backupTask?.setBackupCallback(callback, progressCallback)
        // Status is pushed at once only while a backup is running; otherwise the callbacks are
        // just stored for later updates.
        if (backupTask?.backupDoing == true) {
            backupTask.updateBackup(context, backupTask.backupStatus, null)
        }
    }

    fun getCurrentBackupPhotoProgress(
        options: JSONObject,
        callback: UniJSCallback?,
        progressCallback: UniJSCallback?,
    ) {
        val backupTask = getBackupTask(options)
        val isOut = options.getBoolean("isOut")
        // The "times" value is copied into delayTimeMillis before the progress callbacks are
        // swapped.
        backupTask?.delayTimeMillis = options.getInteger("times").toInt()
        // The progress callback is set on the task that serverType selects.
        if (isOut) {
            // When isOut is true, both progress callbacks on the task are cleared instead of
            // replaced.
            backupTask?.setBackupProgressCallback(null, null)
        } else {
            backupTask?.setBackupProgressCallback(callback, progressCallback)
        }
    }

    fun getCurrentTask(
        options: JSONObject,
        callback: UniJSCallback,
    ) {
        LogUtil.d("getCurrentTask:$options")
        val backupTask = getBackupTask(options) ?: return
        // Locks on the task instance, the same monitor getCurrentTaskOld uses, so these two
        // readers never interleave. This version runs on the caller's thread.
        synchronized(backupTask) {
            // getIntValue yields 0 for a missing key, so an absent range becomes start = 0, end =
            // 0.
            val start = options.getIntValue("start")
            val end = options.getIntValue("end")
            val taskLists = backupTask.getTaskLists(start, end)
            val result = JSONObject()
            result["backupStatus"] = backupTask.backupStatus
            result["taskLists"] = taskLists
            callback.invoke(result)
        }
    }

    fun getCurrentTaskOld(
        options: JSONObject,
        callback: UniJSCallback,
    ) {
        LogUtil.d("getCurrentTask:$options")
        val backupTask = getBackupTask(options) ?: return
        // The query and the callback run on a pool thread, so the callback is invoked off the
        // calling thread.
        ThreadPool.getExecutor().execute {
            synchronized(backupTask) {
                val length = options.getIntValue("length")
                val page = options.getIntValue("page")
                val currentTaskList = backupTask.getTaskListsOld(page, length)
                // The task's current list is put in front of the paged results, so it always
                // appears first.
                currentTaskList.addAll(0, backupTask.getCurrentTaskList())

                LogUtil.d("getCurrentTask size:" + currentTaskList.size)

                val result = JSONObject()
                // Echoes the request's serverType, which is null when the key was absent even
                // though the album task served it.
                result["serverType"] = options.getString("serverType")
                result["backupStatus"] = backupTask.backupStatus
                result["taskLists"] = currentTaskList
                LogUtil.d("getCurrentTask callback:$result")
                callback.invoke(result)
            }
        }
    }

    /**
     * Unlike getBackupStatus, only the completion callback is set, and status is pushed whether or
     * not a backup is running.
     */
    @JSMethod(uiThread = false)
    fun getTotalBackup(
        context: Context,
        options: JSONObject?,
        callback: UniJSCallback?,
    ) {
        val backupTask = getBackupTask(options)
        backupTask?.setBackupCallback(callback, null)
        backupTask?.updateBackup(context, backupTask.backupStatus, null)
    }

    fun startBackup(context: Context, options: JSONObject?) {
        // The whole options object goes to the task, which reads its own settings from it.
        getBackupTask(options)?.startBackup(context, options)
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: BackupManager? = null

        @JvmStatic
        val singleton: BackupManager
            get() {
                // A single volatile read serves the fast path; the lock is taken only while no
                // instance exists.
                val current = instance
                if (current == null) {
                    synchronized(BackupManager::class.java) {
                        // A second check inside the lock stops two threads that both saw null from
                        // each creating an instance.
                        var created = instance
                        if (created == null) {
                            created = BackupManager()
                            instance = created
                        }
                        return created
                    }
                }
                return current
            }
    }

}
