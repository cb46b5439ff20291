/*
 * Appends timestamped entries to VPN_log.txt under the app cache directory and reads the file back
 * as one string. It also has static wrappers that send messages to Android Log under one tag.
 * writeLog prepares the directory and file, recreating the file once it passes 1 MB, then hands
 * the entry to addTxtToFileWrite; getLog reads the same path. File errors are printed, not thrown.
 */
package com.solvenix.tmplugin.utils

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date

class LogUtil {

    fun writeLog( context:Context,  result:String?){
        //定义文件路径
        val strFile = context.cacheDir.path+"/VPNLog"
        val file = File(strFile)
        val logFile = File(strFile + "/VPN_log.txt")

        // mkdir is tried whenever the path is not a regular file; it just returns false if the
        // directory already exists.
        if (!file.isFile){
            file.mkdir()
        }
        //文件超过1MB时删除重建，否则确保文件存在
        try {
            // A missing file has length 0 and takes the else branch, while a 1,048,577-byte file
            // is deleted and recreated empty before this entry.
            if (logFile.length() > 1024*1024){
                if (logFile.delete()){

                    logFile.createNewFile()
                }
            }else{

                logFile.createNewFile();
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //写入文件内容
        val nowTime = SimpleDateFormat("yyyy-MM-dd   HH:mm:ss")
            .format(Date(System.currentTimeMillis()))
        // With the CRLF added on write, each entry is a blank line, the result line and the
        // timestamp line; a null result is written as the text null.
        val content = "$result\r\n$nowTime\r\n"
        addTxtToFileWrite(logFile, content)
    }

    fun addTxtToFileWrite(
        file: File?,
         newStr: String?
    ) {
        var writer: Writer? = null
        try {
            // Append mode keeps earlier entries.
            writer = FileWriter(file, true)

            writer.write("\r\n")
            writer.write(newStr)

        } catch (e: IOException) {

            e.printStackTrace()

        }finally {

            if (writer != null) {
                try {
                    writer.close()

                }catch (e:IOException){
                    e.printStackTrace()

                }
            }

        }
    }

    fun getLog(context: Context): String? {
        val logStr: StringBuffer = StringBuffer()
        val file = File("${context.cacheDir.path}/VPNLog" + "/VPN_log.txt")
        try {
            val br = BufferedReader(FileReader(file))
            var line_str: String?

            while (br.readLine().also { line_str = it } != null) {
                // readLine strips line endings, so CRLF is put back before a line only once the
                // buffer holds text.
                if (logStr.toString() != "") {
                    logStr.append("\r\n")
                }
                logStr.append(line_str)
            }

            br.close()
            return logStr.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            // A missing file also ends here, giving null rather than an empty string.
            return null
        }
    }

    companion object {
        private const val TAG = "TMPlugin"
        private const val IsDebug = true

        @JvmStatic
        fun e(text: String){
            Log.e(TAG, text)
        }

        @JvmStatic
        fun e(throwable: Throwable?) {
            e("error", throwable)
        }

        @JvmStatic
        fun e(message: String?, throwable: Throwable?) {
            Log.e(TAG, message, throwable)
        }

        @JvmStatic
        fun d(text: String){
            Log.d(TAG, text)
        }

        @JvmStatic
        fun i(text: String){
            Log.i(TAG, text)
        }

        @JvmStatic
        fun w(text: String){
            Log.w(TAG, text)
        }
    }
}
