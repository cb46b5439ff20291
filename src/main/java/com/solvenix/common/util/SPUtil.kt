/*
 * Keeps the current user id, user name and last connected device name as strings in a private
 * SharedPreferences file named after the app package. getIns builds one shared instance lazily and
 * checks the volatile field again under the lock, so concurrent first calls create only one
 * instance.
 */
package com.solvenix.common.util

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class SPUtil private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        context.packageName,
        Context.MODE_PRIVATE
    )


    companion object {
        // 使用 @Volatile 保证可见性和有序性
        @Volatile
        private var instance: SPUtil? = null

        // 使用 @JvmStatic 告诉 Java 这是一个静态方法
        @JvmStatic
        fun getIns(context: Context): SPUtil {
            // 双重检查锁定 (Double-Checked Locking)
            return instance ?: synchronized(this) {
                // Only the application context is kept, so the singleton does not hold the
                // caller's Activity alive.
                instance ?: SPUtil(context.applicationContext).also { instance = it }
            }
        }
    }


    // 保存当前用户 ID
    fun putUserId(value: String) {
        prefs.edit {
            putString("currentUser", value)
        }
    }

    fun getUserId(): String {
        // An unset key returns "DefaultUser"; the elvis repeats that default only to give a
        // non-null String.
        return prefs.getString("currentUser", "DefaultUser") ?:  "DefaultUser"
    }

    fun putUserName(value: String) {
        prefs.edit {
            putString("userName",value)
        }
    }

    fun getUserName() : String{
        return prefs.getString("userName", "DefaultUserName") ?: "DefaultUserName"
    }

    // 设置最近一次连接的设备名称
    fun putCurrentDeviceName(value: String) {
        prefs.edit {
            putString("currentDeviceName", value)
        }
    }

    // 获取最近一次连接的设备名称
    fun getCurrentDeviceName(): String {
        return prefs.getString("currentDeviceName", "DefaultDeviceName") ?: "DefaultDeviceName"
    }
}
