/*
 * Groups stateless helpers that the rest of the program calls statically. They cover CRC32
 * checksums of whole files or byte ranges, duration formatting, battery and Wi-Fi queries through
 * Android system services, file time lookups, an OS brand probe, image-extension matching and
 * quiet closing. Helpers that can fail return a fixed fallback (null, -1, 0 or false) and report
 * caught exceptions through LogUtil.e instead of throwing. No state is kept between calls, so they
 * can be made in any order.
 */
package com.solvenix.common.util

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.provider.MediaStore

import androidx.annotation.RequiresPermission

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import java.util.zip.CRC32
import kotlin.math.min

object CommonUtil {

    /**
     * Streams the whole file through a CRC32 in 4096-byte chunks and returns eight lowercase,
     * zero-padded hex digits, so a checksum of 0x1a2b gives "00001a2b". A null path or any
     * exception while opening or reading gives null.
     */
    @JvmStatic
    fun calculateCRC32(filePath: String?): String? {
        if (filePath == null) return null
        val crc32 = CRC32()
        try {
            FileInputStream(filePath).use { fis ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                // A read may fill less than the buffer, so only bytesRead bytes go into the
                // checksum, and -1 marks the end of the file.
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    crc32.update(buffer, 0, bytesRead)
                }
            }
            return String.format("%08x", crc32.value)
        } catch (e: Exception) {
            LogUtil.e("calculateCRC32", e)
            return null
        }
    }

    /**
     * Checksums length bytes starting at offset without reading the bytes before it. A null path,
     * an offset that skip cannot reach, or an IOException gives null.
     */
    @JvmStatic
    fun calculateCRC32WithData(filePath: String?, offset: Long, length: Long): String? {
        if (filePath == null) {
            return null
        }

        val crc32 = CRC32()
        try {
            FileInputStream(filePath).use { fis ->
                var remainingSkip = offset
                // skip may move fewer bytes than asked, so it repeats until the offset is reached.
                // A zero return stops the loop, and the leftover makes the method return null.
                while (remainingSkip > 0) {
                    val skipped = fis.skip(remainingSkip)
                    if (skipped == 0L) break
                    remainingSkip -= skipped
                }
                if (remainingSkip > 0) return null

                val buffer = ByteArray(4096)
                var remainingLength = length
                var bytesRead: Int
                // Each read asks for at most the buffer size or what remains, so offset 10 with
                // length 5000 reads 4096 bytes, then 904. If the file ends first, the result
                // covers only the bytes that exist, and a length of zero or less gives the
                // checksum of no data, "00000000".
                while (remainingLength > 0) {
                    val toRead = min(remainingLength, buffer.size.toLong()).toInt()
                    bytesRead = fis.read(buffer, 0, toRead)
                    if (bytesRead == -1) break

                    crc32.update(buffer, 0, bytesRead)
                    remainingLength -= bytesRead
                }

                return String.format("%08x", crc32.value)
            }
        } catch (e: IOException) {
            LogUtil.e("calculateCRC32WithData", e)
            return null
        }
    }

    /**
     * Shows a millisecond duration as "HH:MM:SS" from one hour up and as "MM:SS" below that,
     * dropping any part of a second. For example, 3725000 ms is 3725 s, or 1 h 2 min 5 s, giving
     * "01:02:05", while 65000 ms gives "01:05".
     */
    @JvmStatic
    fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000

        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return if (hours > 0) {
            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Returns the battery charge percentage that BatteryManager reports, or -1 when the service
     * cannot be obtained.
     */
    @JvmStatic
    fun getBattery(context: Context): Int {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return -1
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    /**
     * Reads the creation time through NIO file attributes, in epoch milliseconds; any failure,
     * such as a missing file, yields 0.
     */
    @JvmStatic
    fun getFileCreationTimeMillis(path: Path): Long {
        try {
            val attr = Files.readAttributes(path, BasicFileAttributes::class.java)
            val creationTime = attr.creationTime()
            return creationTime.toMillis()
        } catch (e: Exception) {
            LogUtil.e("getFileCreationTimeMillis", e)
            return 0L
        }
    }

    /**
     * Looks the path up in the external MediaStore files table by its DATA column and returns
     * DATE_MODIFIED from the first row, a value MediaStore keeps in seconds, not milliseconds. A
     * null path, no matching row, a missing column or an exception all leave the result at -1.
     */
    @JvmStatic
    fun getFileModifiedTime(context: Context, filePath: String?): Long {
        if (filePath == null) {
            return -1L
        }
        var modifiedTime: Long = -1L

        try {
            val contentUri = MediaStore.Files.getContentUri("external")

            val projection = arrayOf(MediaStore.MediaColumns.DATE_MODIFIED)
            val selection = "${MediaStore.MediaColumns.DATA} = ?"
            val selectionArgs = arrayOf(filePath)

            // query can return null, and the safe call then skips the lookup; use closes the
            // cursor afterwards.
            context.contentResolver.query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                null
            )?.use { cursor ->

                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                    if (columnIndex != -1) {
                        modifiedTime = cursor.getLong(columnIndex)
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.e("getFileModifiedTime", e)
        }

        return modifiedTime
    }

    /**
     * True only when the status is BATTERY_STATUS_CHARGING, so a full or discharging battery, or a
     * missing BatteryManager, gives false.
     */
    @JvmStatic
    fun isCharging(context: Context): Boolean {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        return bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS) == BatteryManager.BATTERY_STATUS_CHARGING
    }

    /**
     * Calls the static getOsBrand by reflection and returns true when the brand text is contained
     * in "harmony", ignoring case. A null brand gives false, and so does any Throwable, such as a
     * missing class or method, after it is logged.
     */
    @JvmStatic
    val isHarmonyOs: Boolean
        get() {

            try {
                val clz = Class.forName("com.huawei.system.BuildEx")
                val method = clz.getMethod("getOsBrand")
                val osBrand = method.invoke(clz)
                if (osBrand == null) return false
                return "harmony".contains(osBrand.toString(), ignoreCase = true)
            } catch (e: Throwable) {
                LogUtil.e("isHarmonyOs", e)
                return false
            }
        }

    /**
     * A case-insensitive suffix test of the file name, not the full path, against the list:
     * "IMG_1.JPG" becomes "img_1.jpg", which ends with "jpg", so the result is true.
     */
    @JvmStatic
    fun isImage(filePath: String): Boolean {
        val image = arrayOf(
            "tif", "tiff", "pcx"
            , "jpeg", "jpg", "png"
            , "tga", "exif", "fpx"
            , "svg", "psd", "cdr"
            , "pcd", "dxf", "ufo"
            , "eps", "ai", "raw"
            , "wmf", "webp", "avif"
            , "apng", "heic", "heif", "bmp"
            , "cr2", "arw", "gif"
        )

        for (endWith in image) {
            if (File(filePath).name
                    .lowercase(Locale.getDefault())
                    .endsWith(endWith)
            ) {
                return true
            }
        }

        return false
    }

    /**
     * Reports whether the active network uses Wi-Fi transport, and a missing service, active
     * network or capabilities each give false. Unlike isWifiEnabled, this needs an actual
     * connection, not only the radio switched on.
     */
    @JvmStatic
    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun isWifi(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager
            ?: return false

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * True when the Wi-Fi radio is on, connected or not, and false when no WifiManager is
     * available.
     */
    @JvmStatic
    fun isWifiEnabled(ctx: Context): Boolean {
        val systemService = ctx.getSystemService(Context.WIFI_SERVICE)
        val wifiManager = systemService as? WifiManager
        return wifiManager?.isWifiEnabled ?: false
    }

    /**
     * Closes a resource that may be null, logging any close failure instead of rethrowing it.
     */
    @JvmStatic
    fun safeClose(stream: AutoCloseable?) {
        if (stream != null) {
            try {
                stream.close()
            } catch (e: Exception) {
                LogUtil.e("safeClose", e)
            }
        }
    }

}
