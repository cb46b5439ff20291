/*
 * Bridges a uni-app JavaScript layer to Android file and media work: deleting files, listing audio
 * and chat-download files, finding recent photos and videos, moving files into public folders,
 * unzipping archives and making JPEG thumbnails. Most entry points read their arguments from a
 * fastjson JSONObject and report back through a UniJSCallback, usually with a JSONObject that
 * carries a numeric status field. Thumbnails are cached under the external cache directory using
 * an MD5 name built from a file's parent, modification time, size and name, and getThumbnail and
 * saveBitmapToExternalStorage derive that name the same way, so a cached file is found again on
 * the next call. Recent-media search reads a seconds timestamp that saveExitAppTimes stores in
 * shared preferences, so that value should be saved before searchRecentShot is expected to filter
 * anything.
 */
package com.solvenix.tmplugin.sys

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.tmplugin.utils.BitmapUtil
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Stateless holder; every member works only from its arguments, the Context and the file system,
 * so calls may come in any order except for the timestamp shared through preferences.
 */
object PublicFile {

    @JvmStatic
    fun delFileCallback(options: JSONObject, callback: UniJSCallback) {
        // A path that does not exist is neither a directory nor deletable, so it ends in the file
        // branch with code -1.
        val file = File(options.getString("path"))
        // Only regular files directly inside the directory are deleted; subdirectories and their
        // contents are left untouched, and the directory itself is kept.
        if (file.isDirectory) {
            // 删除该目录下的所有文件
            val delFalsePaths:JSONArray = JSONArray()
            // listFiles returns null when the directory cannot be read, in which case nothing is
            // deleted and the reply is still code 1.
            val listFiles = file.listFiles()
            listFiles?.forEach {
                if (it.isFile) {
                    if (!it.delete())
                        delFalsePaths.add(it.path)
                }
            }
            val jsonObject = JSONObject()
            // The directory branch always reports code 1; partial failure is signalled only by the
            // del_false_paths list, which is added only when at least one delete failed.
            jsonObject["code"] = 1
            jsonObject["msg"] = "Clear end"
            if (delFalsePaths.isNotEmpty())
                jsonObject["del_false_paths"] = delFalsePaths

            callback.invoke(jsonObject)
        } else {
            // 当前为文件
            val delete = file.delete()
            val jsonObject = JSONObject()
            if (delete) {
                jsonObject["code"] = 1
                jsonObject["msg"] = "Clear success"
            } else {
                jsonObject["code"] = -1
                jsonObject["msg"] = "Clear false"
            }
            callback.invoke(jsonObject)
        }


    }

    // 计算给定字符串的MD5
    private fun filePathMD5(path: String): String? {
        try {
            val md = MessageDigest.getInstance("MD5")
            md.update(path.toByteArray(StandardCharsets.UTF_8))
            val digest = md.digest()
            val bigInt = BigInteger(1, digest)
            return bigInt.toString(16)
        } catch (e: Exception) {
            LogUtil.e("filePathMD5", e)
        }

        return null
    }

    @JvmStatic
    fun getAudioFiles(callback: UniJSCallback?, context: Context) {
        val projection = arrayOf(MediaStore.Audio.Media.DATA)

        val queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        // When the query returns null the use block never runs, so the callback is not invoked at
        // all.
        context.contentResolver.query(
            queryUri,
            projection,
            null,
            null,
            null
        )?.use { cursor ->
            val filePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val files = ArrayList<JSONObject>()
            while (cursor.moveToNext()) {
                val filePath = cursor.getString(filePathColumn)
                // Rows with a null DATA path are skipped.
                filePath?.let {
                    val info = JSONObject()
                    val file = File(filePath)
                    val parent = file.parent
                    // Prefers the file-system creation time in seconds; if reading attributes
                    // fails, falls back to last-modified time, also divided by 1000 into seconds.
                    val timestamp = try {
                        val attr =
                            Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
                        attr.creationTime().toMillis() / 1000
                    } catch (e: Exception) {
                        LogUtil.e("getAudioFiles", e)
                        file.lastModified() / 1000
                    }
                    val size = file.length()
                    info["path"] = it
                    info["size"] = size
                    info["parent"] = parent
                    info["timestamp"] = timestamp
                    info["name"] = file.name
                    files.add(info)
                }
            }
            callback?.invoke(files)
        }
    }

    @JvmStatic
    fun getThumbnail(options: JSONObject, callback: UniJSCallback, context: Context) {
        val path = options.getString("sourcePath")
        val file = File(path)
        val parent = file.parent
        val name = file.name
        val size = file.length()
        val t = file.lastModified()
        // Cache key input: changing the file's size or modification time changes the hash, so an
        // edited file gets a new thumbnail instead of the stale one.
        val fileSource = "$parent/$t$size$name"
        val isImage = CommonUtil.isImage(path)
        val md5 = filePathMD5(fileSource)
        // Must match the directory and naming in saveBitmapToExternalStorage, otherwise the exists
        // check below would never hit the cache.
        val outPath = "${context.externalCacheDir!!.path}/thumbnail"
        val output = "$outPath/$md5.jpg"
        val image = File(output)

        // 存储文件的缩略图已经存在，直接回调缩略图路径
        if (image.exists()) {
            val jsonObject = JSONObject().also {
                it["numCode"] = 1
                it["path"] = image.path
                it["msg"] = "Success"
            }
            callback.invoke(jsonObject)
            return
        }

        if (isImage) {
            val img = BitmapUtil.createCorrectOrientationThumbnail(path, 300, 300)
            if (img == null) {
                val json = JSONObject().also {
                    it["numCode"] = -1
                    it["path"] = ""
                    it["msg"] = "Create Bitmap error, image format isn't support."
                }
                callback.invoke(json)
                return
            }
            try {
                // saveBitmapToExternalStorage catches only IOException and replies itself; any
                // other exception lands here and produces a numCode -1 reply instead.
                saveBitmapToExternalStorage(context, img, fileSource, callback)
            } catch (e: Exception) {
                LogUtil.e("getThumbnail 1", e)
                val json = JSONObject().also {
                    it["numCode"] = -1
                    it["path"] = ""
                    it["msg"] = e.message
                }
                callback.invoke(json)
            }
        } else {
            if (isVideoFile(path)) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(path)
                    val frame =
                        retriever.getFrameAtTime(2, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    saveBitmapToExternalStorage(context, frame!!, fileSource, callback)
                } catch (e: Exception) {
                    LogUtil.e("getThumbnail 2", e)
                    val json = JSONObject().also {
                        it["numCode"] = -1
                        it["path"] = ""
                        it["msg"] = e.message
                    }
                    callback.invoke(json)
                } finally {
                    // Released in finally so the native retriever is freed on both the success and
                    // the error path.
                    retriever.release()
                }
            } else {
                // 文件不是视频也不是图片
                val json = JSONObject().also {
                    it["numCode"] = -1
                    it["path"] = ""
                    it["msg"] = "File is no video or image"
                }
                callback.invoke(json)
            }
        }
    }

    /**
     * Returns the media duration in milliseconds as reported by MediaPlayer, or -1.0 when the
     * source cannot be set or prepared.
     */
    private fun getVideoLength(path: String): Double {
        var r = -1.0
        val mp = MediaPlayer()
        try {
            mp.setDataSource(path)
            mp.prepare()
            r = mp.duration.toDouble()
        } catch (e: Exception) {
            LogUtil.e("getVideoLength", e)
        } finally {
            mp.release()
        }
        return r
    }

    @JvmStatic
    fun getVideoToImagePath(videoPath: String, context: Context): String? {
        var retriever: MediaMetadataRetriever? = null
        var output: FileOutputStream? = null
        var result: String? = null
        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(videoPath)
            val length = getVideoLength(videoPath)
            // The length is in milliseconds while getFrameAtTime takes microseconds; a failed
            // length lookup gives -1.0 and so takes the second branch.
            val frame: Bitmap? = if (length > 5) {
                retriever.getFrameAtTime(3)
            } else {
                retriever.getFrameAtTime(1)
            }
            if (frame != null) {
                val file = File(videoPath)
                // Output name is the last-modified seconds followed by the full source name, so a
                // clip.mp4 last modified at 1234 s is written as 1234clip.mp4.jpg and is
                // overwritten on a later call for the same unchanged file.
                val name = "${file.lastModified() / 1000}${file.name}"
                val tempImageFromVideoFrameDir = File("${context.externalCacheDir!!.path}/tempImageFromVideoFrame/")
                if (!tempImageFromVideoFrameDir.exists()) {
                    tempImageFromVideoFrameDir.mkdirs();
                }
                val finalPath = "${context.externalCacheDir!!.path}/tempImageFromVideoFrame/$name.jpg"
                val path = File(finalPath)
                output = FileOutputStream(path)
                result = if (frame.compress(Bitmap.CompressFormat.JPEG, 50, output)) {
                    finalPath
                } else {
                    null
                }
                output.flush()

                // Returning inside try still runs the finally block, which releases the retriever
                // and closes the stream.
                return result
            }
        } catch (e: Exception) {
            LogUtil.e("getVideoToImagePath", e)
        } finally {
            retriever?.release()
            output?.close()
        }
        return null
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getWChatDownloadFile(options: JSONObject, callback: UniJSCallback) {
        var dir = Environment.getExternalStorageDirectory()
        val files = ArrayList<JSONObject>()
        val mediaImagePath = "${dir.path}/Download/WeiXin"
        val mediaVideoPath = "${dir.path}/Pictures/WeiXin"
        var isFileImageType = false
        var isFileOfficeType = false
        var isFileBigType = false
        // Recognised values are image, document and other; unknown values are ignored, and with
        // none recognised the reply is an empty list.
        val mediaType = options.getJSONArray("media_type")
        for (i in 0 until mediaType.size) {
            when (mediaType.getString(i)) {
                "image" -> {
                    isFileImageType = true
                }
                "document" -> {
                    isFileOfficeType = true
                }
                "other" -> {
                    isFileBigType = true
                }
            }
        }

        val mediaArr = JSONArray().also {
            it.add(mediaImagePath)
            it.add(mediaVideoPath)
        }


        for (i in 0 until mediaArr.size) {
            val path = mediaArr.getString(i)
            val dirFiles = File(path).listFiles()
            if (dirFiles != null) {
                for (file in dirFiles) {
                    val size = file.length()
                    val isFile = file.isFile
                    val filePath = file.path
                    val isImage = isImageFile(filePath)
                    val obj = JSONObject()
                    val localParent = file.parent
                    val folderArr = localParent.split("/")
                    // Picks the last non-empty path segment, so
                    // /storage/emulated/0/Pictures/WeiXin gives WeiXin; if every segment were
                    // empty, take(0) would give an empty list and last() would throw.
                    val localParentFolder = folderArr.take(folderArr.indexOfLast { it != "" }+1).last()
                    obj["parent"] = localParent
                    obj["folder"] = localParentFolder
                    obj["isImage"] = isImage
                    obj["path"] = filePath
                    obj["size"] = size
                    // readAttributes can throw IOException, which is not caught here and
                    // propagates out of this method, as the @Throws annotation declares.
                    obj["timestamp"] = (Files.readAttributes(
                        file.toPath(),
                        BasicFileAttributes::class.java
                    ).creationTime().toMillis() / 1000).toString()
                    // A file counts only once: images go by the image flag, office files by the
                    // document flag when documents were requested, and the rest by the "other"
                    // flag.
                    if (isImage) {
                        if (isFileImageType) files.add(obj)
                    } else if (isFileOfficeType && isOfficeFile(filePath)) {
                        files.add(obj)
                    } else {
                        if (isFileBigType && isFile) files.add(obj)
                    }
                }
            }
        }
        callback(files)
    }

    @JvmStatic
    fun isOfficeFile(path: String): Boolean {
        val fileName = path.lowercase(Locale.getDefault())
        return when {
            fileName.endsWith(".pdf") -> true
            fileName.endsWith(".txt") -> true
            fileName.endsWith(".rtf") -> true
            fileName.endsWith(".doc") -> true
            fileName.endsWith(".docx") -> true
            fileName.endsWith(".docm") -> true
            fileName.endsWith(".ppt") -> true
            fileName.endsWith(".pptx") -> true
            fileName.endsWith(".pptm") -> true
            fileName.endsWith(".ppsx") -> true
            fileName.endsWith(".ppsm") -> true
            fileName.endsWith(".xls") -> true
            fileName.endsWith(".xlsx") -> true
            fileName.endsWith("xlsm") -> true
            else -> false
        }
    }

    @JvmStatic
    fun moveFileToPath(options: JSONObject, callback: UniJSCallback, context: Context) {
        val parent = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
            Environment.getExternalStorageDirectory() else null
        val filename = options.getString("fileName")
        val path = options.getString("filePath")
        val dest = File("$parent/Download/TNASmobile")
        if (!dest.exists()) dest.mkdirs()
        val file = File(path)
        // Falls back to the source file's own name when fileName is absent.
        var fileName: String = filename ?: file.name
        var newPath = "${dest.absolutePath}/$fileName"
        var newFile = File(newPath)
        // A name clash is resolved by adding a numbered suffix rather than overwriting.
        if (newFile.exists()) {
            newPath = renameWithFilePath(newPath)
            newFile = File(newPath)
        }
        try {
            // Refuses names that resolve outside the destination, for example a fileName of ../x;
            // the added separator also rejects a sibling folder whose name merely starts with the
            // same text.
            if (!newFile.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                throw IOException("Invalid file name: $fileName")
            }
            Files.move(file.toPath(), newFile.toPath())
            val result = JSONObject().also {
                it["code"] = 1
                it["path"] = newPath
            }
            // The reply is sent before the media-scan broadcast, so the JS side may get the path
            // before the gallery knows about the file.
            callback.invoke(result)
            val fileScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val fileUri = Uri.fromFile(newFile)
            fileScanIntent.data = fileUri
            context.sendBroadcast(fileScanIntent)
        } catch (e: Exception) {
            LogUtil.e("moveFileToPath", e)
            val result = JSONObject().also {
                it["code"] = 0
                // On failure the reply still carries the intended destination path, not the
                // original one.
                it["path"] = newPath
            }
            callback.invoke(result)
        }
    }

    @JvmStatic
    fun movePhotoToCamera(options: JSONObject, callback: UniJSCallback, context: Context) {
        val parent = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
            Environment.getExternalStorageDirectory() else null
        val path = options.getString("filePath")
        val dest = File("$parent/DCIM/Camera")
        if (!dest.exists()) dest.mkdirs()
        val file = File(path)
        val newPath = "${dest}/${file.name}"
        val newFile = File(newPath)
        try {
            Files.move(file.toPath(), newFile.toPath())
            callback.invoke("Success")
            val fileScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val fileUri = Uri.fromFile(newFile)
            fileScanIntent.data = fileUri
            context.sendBroadcast(fileScanIntent)
        } catch (e: Exception) {
            LogUtil.e("movePhotoToCamera", e)
            callback.invoke("Failure")
        }
    }

    @JvmStatic
    fun permissionSetting(context: Context) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startActivity(intent)
    }

    /**
     * Returns the first name(n).ext in the same folder that does not yet exist, starting at n = 1.
     * For a.txt with a(1).txt present: a(1) exists, the loop rebuilds a(1) and sets count to 2,
     * then builds a(2) and stops there, giving a(2).txt.
     */
    private fun renameWithFilePath(path: String): String {
        val file = File(path)
        val parent = file.parent
        val name = file.nameWithoutExtension
        // Files without an extension get no trailing dot, so notes becomes notes(1).
        val ext = if (file.extension.isNotEmpty()) ".${file.extension}" else ""
        var count = 1
        var newPath = "$parent/$name($count)$ext"
        var newFile = File(newPath)
        while (newFile.exists()) {
            newPath = "$parent/$name($count)$ext"
            newFile = File(newPath)
            count += 1
        }
        return newPath
    }

    @JvmStatic
    fun saveExitAppTimes(context: Context) {
        val sharedPreferencesKey = "getPhotoAfterExitAppTimes"
        val sp = context.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE)
        val editor = sp.edit()
        val second = System.currentTimeMillis() / 1000
        editor.remove("uploadTimestamp")
        editor.putLong("uploadTimestamp", second)
        editor.apply()
    }

    /**
     * Appends images added at or after key, in seconds, whose parent folder is exactly one of the
     * keys in checkedFolders; the map values are not used.
     */
    private fun searchAllImages(
        context: Context,
        result: ArrayList<JSONObject>,
        key: Long,
        checkedFolders: HashMap<String, String>
    ) {
        val cursor =
            context.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED),
                null,
                null,
                MediaStore.Images.Media._ID + " DESC"
            )

        cursor?.use {
            while (it.moveToNext()) {
                val path = it.getString(it.getColumnIndex(MediaStore.Images.Media.DATA))
                val timestamp = it.getString(it.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                    .toLong()
                // With a key of 0, when no time was ever saved, every row passes this test.
                if (key <= timestamp) {
                    val file = File(path)
                    // Hidden files whose names start with a dot are skipped but do not end the
                    // scan.
                    if (file.name.startsWith(".")) continue
                    if (checkedFolders.containsKey(file.parent)) {
                        val info = JSONObject().also { jo ->
                            jo["path"] = file.path
                            jo["isImage"] = true
                            jo["parent"] = file.parent
                            jo["size"] = file.length()
                            val parent = file.parent
                            val folderArr = parent.split("/")
                            val folder = folderArr.take(folderArr.indexOfLast { it != "" }+1).last()
                            jo["folder"] = folder
                            jo["timestamp"] = timestamp.toString()
                        }
                        result.add(info)
                    }
                } else {
                    break
                }
            }
        }
    }

    @JvmStatic
    fun searchRecentShot(options: JSONObject, context: Context, callback: UniJSCallback) {
        val checkedFolders = HashMap<String, String>()
        val folders = try {
            options.getJSONArray("folder")
        } catch (e: Exception) {
            LogUtil.e("folder_error", e)
            null
        }
        // Folder paths are compared verbatim with File.parent, so a trailing slash or different
        // storage prefix will not match.
        folders!!.forEach {
            checkedFolders[it.toString()] = "folder"
        }
        val result = ArrayList<JSONObject>()
        val sharedPreferencesKey = "getPhotoAfterExitAppTimes"
        val sp = context.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE)
        val key = sp?.getLong("uploadTimestamp", 0)!!
        // Both searches append to the same list, so all images come before all videos rather than
        // being merged by time.
        searchAllImages(context, result, key, checkedFolders)
        searchVideo(context, result, key, checkedFolders)
        callback(result)
    }

    /**
     * Video counterpart of searchAllImages with the same ordering, stopping rule and folder
     * filter, marking entries with isImage false.
     */
    private fun searchVideo(
        context: Context,
        result: ArrayList<JSONObject>,
        key: Long,
        checkedFolders: HashMap<String, String>
    ) {
        val cursor =
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED),
                null,
                null,
                MediaStore.Video.Media._ID + " DESC"
            )
        cursor?.use {
            while (it.moveToNext()) {
                val path = it.getString(it.getColumnIndex(MediaStore.Video.Media.DATA))
                val timestamp =
                    it.getString(it.getColumnIndex(MediaStore.Video.Media.DATE_ADDED))
                        .toLong()
                if (key <= timestamp) {
                    val file = File(path)
                    if (file.name.startsWith(".")) continue
                    if (checkedFolders.containsKey(file.parent)) {
                        val info = JSONObject().also { jo ->
                            jo["path"] = file.path
                            jo["isImage"] = false
                            jo["parent"] = file.parent
                            jo["size"] = file.length()
                            val parent = file.parent
                            val folderArr = parent.split("/")
                            val folder = folderArr.take(folderArr.indexOfLast { it != "" }+1).last()
                            jo["folder"] = folder
                            jo["timestamp"] = timestamp.toString()
                        }
                        result.add(info)
                    }
                } else {
                    break
                }
            }
        }
    }

    @JvmStatic
    fun unZipFile(options: JSONObject, callback: UniJSCallback) {
        val filePath = options.getString("filePath")
        val outPath = options.getString("outPath")
        try {
            // Resolved once so every entry can be compared against the same canonical root.
            val canonicalPath = File(outPath).canonicalPath
            ZipInputStream(Files.newInputStream(Paths.get(filePath))).use { zipIn ->
                var entry: ZipEntry? = null
                while ((zipIn.nextEntry.also { entry = it }) != null) {
                    val name = entry!!.name
                    // Rejects names with .. anywhere or an absolute leading slash before touching
                    // the file system.
                    if (name.contains("..") || name.startsWith("/")) {
                        LogUtil.e("unZipFile:Invalid entry path: $name")
                        zipIn.closeEntry()
                        continue
                    }
                    // 跳过解压后位于目标目录之外的条目
                    val newFile = File(outPath, name)
                    val newFileCanonicalPath = newFile.canonicalPath
                    // Second guard on the resolved path, catching cases such as symlinks that the
                    // plain name check would miss.
                    if (!newFileCanonicalPath.startsWith(canonicalPath)) {
                        LogUtil.e("unZipFile:Entry is outside of target dir: $name")
                        zipIn.closeEntry()
                        continue
                    }

                    if (entry!!.isDirectory) {
                        newFile.mkdirs()
                    } else {
                        // Creates missing parent folders, since archives may list a file before,
                        // or without, its directory entry.
                        newFile.parentFile?.mkdirs()
                        newFile.createNewFile()
                        FileOutputStream(newFile).use { fos ->
                            val buffer = ByteArray(1024)
                            var bytesRead: Int
                            // Copies the current entry in 1024-byte chunks; read returns -1 at the
                            // end of this entry, not of the whole archive.
                            while (zipIn.read(buffer).also { bytesRead = it } != -1) {
                                fos.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                    zipIn.closeEntry()
                }
            }
            callback(outPath)
        } catch (e: Exception) {
            LogUtil.e("unZipFile", e)
            callback("")
        }
    }

    @JvmStatic
    fun watchingBatteryStatus(callback: UniJSCallback, context: Context) {
        val result = JSONObject()
        if (CommonUtil.isCharging(context)) {
            result["Plugged"] = true
        } else {
            result["Plugged"] = false
        }
        callback(result)
    }

    /**
     * Decodes only the header bounds, so no pixel memory is used. When the decoder finds a size it
     * trusts the reported MIME type; a failed decode or a null MIME type falls back to
     * CommonUtil.isImage on the path.
     */
    fun isImageFile(filePath: String): Boolean {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        if (options.outWidth != -1 && options.outHeight != -1) {
            options.outMimeType?.let { return it.startsWith("image/") }
        }
        return CommonUtil.isImage(filePath)
    }

    /**
     * Looks up the MIME type of the extension and returns true only when its first part is video,
     * so clip.MP4 maps to video/mp4 and gives true.
     */
    fun isVideoFile(filePath: String): Boolean {
        val contentType = try {
            val name = File(filePath).name
            // With no dot, lastIndexOf is -1 and the whole name is used as the extension, which
            // usually has no MIME mapping and so gives false.
            name?.substring(name.lastIndexOf(".") + 1)
                ?.let {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it
                        .lowercase(Locale.getDefault()))
                }
        } catch (e: Exception) {
            LogUtil.e("isVideoFile", e)
            return false
        }
        if (contentType == null) return false
        val typeArr = contentType.split("/")
        val type = typeArr.take(typeArr.indexOfLast { it != "" } + 1)
        // A type without a second part is not counted as video.
        if (type.size >1) {
            return type[0] == "video"
        }
        return false
    }

    /**
     * Writes bitmap as a quality-100 JPEG named by the MD5 of filePath under the thumbnail cache
     * folder and replies with numCode 1 and the path; filePath is the cache key text, not the
     * source file.
     */
    fun saveBitmapToExternalStorage(
        context: Context,
        bitmap: Bitmap,
        filePath: String,
        callback: UniJSCallback
    ) {
        val outPath = "${context.externalCacheDir!!.path}/thumbnail"
        var file = File(outPath)
        // mkdir creates only the last level, relying on the external cache directory already
        // existing.
        if (!(file.exists() || file.mkdir())) {
            val jsonObject = JSONObject()
            jsonObject["numCode"] = -1
            jsonObject["path"] = ""
            jsonObject["msg"] = "Create directory failure"
            callback.invoke(jsonObject)
            return
        }
        val fileName = filePathMD5(filePath)
        if (fileName == null) {
            val jsonObject = JSONObject()
            jsonObject["numCode"] = -1
            jsonObject["path"] = filePath
            jsonObject["msg"] = "filePathMD5 is null"
            callback.invoke(jsonObject)
            return
        }
        val output = "$outPath/$fileName.jpg"
        file = File(output)

        try {
            FileOutputStream(file).use {fo ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo)
                fo.flush()
            }

            val jsonObject = JSONObject()
            jsonObject["numCode"] = 1
            jsonObject["path"] = file.path
            jsonObject["msg"] = "Success"
            callback.invoke(jsonObject)
        } catch (e: IOException) {
            val json = JSONObject().also {
                it["numCode"] = -1
                it["path"] = ""
                it["msg"] = e.message
            }
            callback.invoke(json)
        }
    }

}
