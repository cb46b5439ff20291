/*
 * Stores the current user, user name and current device name as strings in the app's private
 * preferences file, through one shared instance from getIns. Writes go through apply, and reads
 * return a fixed default when the key is absent.
 */
package com.solvenix.tmplugin.utils

import android.content.Context
import android.content.SharedPreferences

class SPUtil private constructor(context: Context) {
    private val context: Context = context
    private val prefs: SharedPreferences = context.getSharedPreferences(context.packageName,Context.MODE_PRIVATE)
    fun putCurrentUser(value:String){
        val editor = prefs.edit()
        editor.putString("currentUser",value)
        editor.apply()
    }
    fun getCurrentUser(): String = prefs.getString("currentUser","DefaultUser") ?: "DefaultUser"

    fun putUserName(value:String){
        val editor = prefs.edit()
        editor.putString("userName",value)
        editor.apply()
    }
    fun getUserName(): String = prefs.getString("userName","DefaultUserName") ?: "DefaultUserName"

    fun putCurrentDeviceName(value:String){
        val editor = prefs.edit()
        editor.putString("currentDeviceName",value)
        editor.apply()
    }

    fun getCurrentDeviceName():String = prefs.getString("currentDeviceName","DefaultDeviceName") ?: "DefaultDeviceName"
    companion object{
        @Volatile
        private var instance:SPUtil? = null

        @JvmStatic
        fun getIns(context: Context): SPUtil{
            // The volatile field lets calls after setup skip the lock, and the second check stops
            // two threads from each building an instance.
            return instance ?: synchronized(this){
                // Only the first caller's context is used, and its application context is kept.
                instance ?: SPUtil(context.applicationContext).also { instance = it }
            }
        }
    }
}
