/*
 * Lists the media files that sit directly inside one local folder, to be backed up to a remote
 * folder. It queries the MediaStore files table for rows that match four conditions: the path
 * matches the folder at one level only, the modified time is at least strategy, the media type is
 * one of those requested, and the display name is neither hidden nor empty-sized. Results come
 * newest first. When strategy is 1, rows that FileDao reports as already backed up for the user
 * are skipped. Each remaining row becomes a JSONObject. Any exception is logged, and the rows
 * collected before it are returned.
 */
package com.solvenix.tmplugin.backup

import android.content.Context
import android.provider.MediaStore
import android.text.TextUtils
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.db.FileDao
import com.solvenix.common.util.LogUtil

object BackupUtil {


    /**
     * Makes a path match literally inside a GLOB pattern. A null path gives "", and a path with no
     * special characters is returned unchanged.
     */
    private fun escapeForGlob(input: String?): String {
        if (input == null) return ""
        if (
            !input.contains("*") &&
            !input.contains("?") &&
            !input.contains("[") &&
            !input.contains("]") &&
            !input.contains("^")
        ) return input

        // Each * ? [ or ] is wrapped in brackets, for example "/sdcard/a*b/" becomes
        // "/sdcard/a[*]b/".
        val sb = StringBuilder()
        for (c in input.toCharArray()) {
            when (c) {
                '*' -> sb.append("[*]")
                '?' -> sb.append("[?]")
                '[' -> sb.append("[[]")
                ']' -> sb.append("[]]")
                // '^' 在方括号外不是 GLOB 特殊字符，原样保留
                '^' -> sb.append(c)
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    @Suppress("DEPRECATION")
    fun fetchMedia(
        context: Context,
        user: String,
        localFolder: String,
        strategy: Long,
        folderId: String?,
        contents: Array<String>,
    ): ArrayList<JSONObject> {
        val mediaList = ArrayList<JSONObject>()
        // An empty contents array returns an empty list without querying.
        if (contents.isEmpty()) return mediaList

        val startTime = System.currentTimeMillis()
        try {
            val external = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
            )

            // 规范化当前目录 + 使用 GLOB 过滤“仅当前层”
            val folder =
                if (localFolder.endsWith("/")) localFolder else "$localFolder/"
            // Escaping keeps brackets or wildcards in real folder names from acting as patterns.
            // For example, "/storage/emulated/0/DCIM/Camera" becomes the pattern
            // "/storage/emulated/0/DCIM/Camera/[^/]*".
            val escapedFolder = escapeForGlob(folder)
            // data GLOB 'folder/[^/]*' ：匹配 folder 下一层文件，不含子目录
            val dataPattern = "$escapedFolder[^/]*"

            // Only "photo", "video" and "file" are recognised; other entries in contents are
            // ignored.
            val mediaTypes = ArrayList<Int>()
            val includePhotos = contents.contains("photo")
            val includeVideos = contents.contains("video")
            val includeFiles = contents.contains("file")

            if (includePhotos) mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            if (includeVideos) mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            // 这里把 “file” 定义为 MEDIA_TYPE_NONE（其他类型），不过滤扩展名
            if (includeFiles) mediaTypes.add(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE)

            // If no recognised type was requested, the result is empty and no query is made.
            if (mediaTypes.isEmpty()) return mediaList

            // Gives one "media_type = ?" term per type, for example photo plus video gives
            // "media_type = ? OR media_type = ?".
            val placeholders = mediaTypes.joinToString(" OR ") { "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?" }

            // 使用 GLOB 限制仅当前目录一层
            val dataSelection = buildString {
                // The order of the ? placeholders must match args: the path pattern first, then
                // strategy, then one media type per OR term.
                append("${MediaStore.Files.FileColumns.DATA} GLOB ? ")
                append("AND ${MediaStore.Files.FileColumns.DATE_MODIFIED} >= ? ")
                // The parentheses keep the OR terms from escaping the surrounding AND chain.
                append("AND (").append(placeholders).append(") ")
                // Names starting with a dot are excluded; the pattern is inline, not a bound
                // argument.
                append("AND ${MediaStore.Files.FileColumns.DISPLAY_NAME} NOT LIKE '.%' ")
                // Zero-byte rows are excluded.
                append("AND ${MediaStore.Files.FileColumns.SIZE} > 0 ")
            }
            val args = ArrayList<String>()
            args.add(dataPattern)
            // strategy is bound as the lower bound on DATE_MODIFIED, which MediaStore stores in
            // seconds. The value 1 also turns on the database check below.
            args.add(strategy.toString())
            // For photo plus video, args hold the path pattern, the strategy, then the two type
            // values, in that order.
            args.addAll(mediaTypes.map { it.toString() })

            LogUtil.d("fetchMedia:dataSelection = $dataSelection, selectionArgs = ${args.joinToString()}")

            val sortOrder = "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC "
            // A null cursor skips the loop and leaves the list empty; use closes the cursor even
            // if a row read throws.
            context.contentResolver.query(external, projection, dataSelection, args.toTypedArray(), sortOrder)
                ?.use { c ->
                    while (c.moveToNext()) {
                        // Rows without a path are skipped.
                        val data =
                            c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)) ?: continue
                        val name =
                            c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME))
                        // The path must equal the folder plus the display name exactly. For
                        // example, with folder "/x/Camera/" and name "a.jpg", the path must be
                        // "/x/Camera/a.jpg", so rows whose display name differs from the file name
                        // are dropped.
                        if (!TextUtils.equals(data, "$folder$name")) continue
                        val dateModifiedSec =
                            c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED))

                        // strategy 为 1 时查库，跳过已备份过的文件
                        if (strategy == 1L) {
                            // Looked up per row, and only in this mode; the user, the path and the
                            // modified seconds decide whether the row is skipped.
                            val dao = FileDao.getIns(context)
                            if (dao.isBackupFileExist(user, data, dateModifiedSec)) continue
                        }

                        val size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE))
                        val mediaType = c.getInt(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE))
                        val json = JSONObject().apply {
                            // The remote path joins folderId and the display name with a slash.
                            put("path", "$folderId/$name")
                            put("nasFolder", folderId)
                            // filePath and localPath hold the same absolute device path.
                            put("filePath", data)
                            put("localPath", data)
                            put("size", size)
                            // last_time stays in seconds, as MediaStore reports it.
                            put("last_time", dateModifiedSec)
                            put("name", name)
                            // True only for images; videos and other files are false.
                            put("isImage", mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                            put("percent", 0)
                        }
                        mediaList.add(json)
                    }
                }
        } catch (e: Exception) {
            // Any failure ends the scan, and the rows gathered so far are still returned.
            LogUtil.e("fetchMedia", e)
        }

        LogUtil.d("fetchMedia:localFolder = $localFolder,nasFolder = $folderId,size = ${mediaList.size}")
        val endTime = System.currentTimeMillis()
        LogUtil.d("fetchMedia:spend = ${endTime - startTime}")
        return mediaList
    }

}
