/*
 * Builds a list of device photos and videos grouped by folder from MediaStore and returns it to a
 * uni-app JS callback. getPhotoLists runs on a thread-pool executor and chooses images, videos or
 * both from the option's type. It passes one folder list and one lowercase-path index through the
 * query methods. Each cursor row goes to addImage, which creates a FileModel the first time a
 * parent folder is seen and appends a JSON entry to it. getGroup then turns the folders into JSON
 * groups sorted by entry count, largest first.
 */
package com.solvenix.tmplugin.getPhoto

import android.content.Context
import android.provider.MediaStore
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.ThreadPool
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale

object GetAlbumUtil {
    private fun addImage(
        list: ArrayList<FileModel>,
        groupPath: HashMap<String, FileModel>,
        path: String,
        imagePath: String,
        size: Long,
        isImage: Boolean,
        timestamp: Long
    ) {
        try {
            // Keys are lowercased with the default locale, so /DCIM/Camera and /dcim/camera share
            // one FileModel, whose folder keeps the spelling seen first.
            var folder = groupPath[path.lowercase(Locale.getDefault())]
            if (folder == null) {
                folder = FileModel(path)
                folder.imageCount = 0
                groupPath[path.lowercase(Locale.getDefault())] = folder
                // The list keeps folders in the order they were first seen, while the map only
                // finds existing ones, so both must be updated together.
                list.add(folder)
            }
            val info = JSONObject().apply {
                put("path", imagePath)
                put("size", size)
                put("isImage", isImage)
                put("timestamp", timestamp)
            }
            folder.images.add(info)
            folder.imageCount += 1
        } catch (e: Exception) {
            // An exception drops only this entry, and the scan goes on with the next row.
            LogUtil.e("path = $path" + "imagePath=$imagePath", e)
        }
    }

    private fun getGroup(list: ArrayList<FileModel>): ArrayList<JSONObject> {
        val groups = ArrayList<JSONObject>()
        for (folderModel in list) {
            val group = JSONObject()
            group.put("image_count", folderModel.imageCount)
            group.put("Parent_path", folderModel.folder)

            // Groups without a folder or without a usable folder name are left out
            val folder = folderModel.folder ?: continue
            try {
                // Trailing empty pieces are dropped, so "/storage/DCIM/" gives ["", "storage",
                // "DCIM"] and the folder name "DCIM". A path made only of slashes gives an empty
                // array, and that group is skipped.
                val result = folder.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (result.isEmpty()) continue
                val folderName: String? = result[result.size - 1]
                folderName?.let { s -> group.put("folder", s) }
            } catch (e: Exception) {
                LogUtil.e("getGroup", e)
            }
            group.put("image_paths", folderModel.images)
            groups.add(group)
        }

        // Folders are sorted by image_count, largest first.
        if (groups.size > 1) {
            // The arguments are reversed so that larger counts come first: a folder with 120
            // entries sorts ahead of one with 8.
            groups.sortWith { jsonObject1, jsonObject2 -> jsonObject2.getInteger("image_count").compareTo(jsonObject1.getInteger("image_count")) }
        }
        return groups
    }

    private fun getImage(context: Context, images: ArrayList<FileModel>, groupPath: HashMap<String, FileModel>) {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // Only the DATA file-path column is read. Rows come newest _id first, so entries within
        // each folder keep that order.
        val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "_id desc")
        cursor?.use {
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            while (it.moveToNext()) {
                val imagePath = it.getString(columnIndex) ?: continue
                val imageFile = File(imagePath)
                val imageFilePath = imageFile.parent ?: continue
                val timestamp = try {
                    // Creation time in milliseconds is cut to whole seconds, so 5999 ms becomes 5.
                    // If reading the attributes fails, the last-modified time in seconds is used
                    // instead.
                    Files.readAttributes(imageFile.toPath(), BasicFileAttributes::class.java).creationTime().toMillis() / 1000
                } catch (e: Exception) {
                    LogUtil.e("getImage", e)
                    imageFile.lastModified() / 1000
                }
                // File.length() returns 0 for a missing file, so a MediaStore row whose file is
                // gone still adds an entry with size 0.
                val size = imageFile.length()
                addImage(images, groupPath, imageFilePath, imagePath, size, true, timestamp)
            }
        }
    }

    private fun getVideo(context: Context, images: ArrayList<FileModel>, groupPath: HashMap<String, FileModel>) {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Video.Media.DATA)
        // Follows the same flow as getImage, but entries are marked isImage false.
        val cursor = context.contentResolver.query(uri, projection, null, null, "_id desc")
        cursor?.use {
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            while (it.moveToNext()) {
                val imagePath = it.getString(columnIndex) ?: continue
                val imageFile = File(imagePath)
                imageFile.parent?.let { imageFilePath ->
                    val timestamp = try {
                        Files.readAttributes(imageFile.toPath(), BasicFileAttributes::class.java).creationTime().toMillis() / 1000
                    } catch (e: Exception) {
                        LogUtil.e("getVideo", e)
                        imageFile.lastModified() / 1000
                    }
                    val size = imageFile.length()
                    addImage(images, groupPath, imageFilePath, imagePath, size, false, timestamp)
                }
            }
        }
    }

    @JvmStatic
    fun getPhotoLists(option: JSONObject, callback: UniJSCallback, context: Context) {
        ThreadPool.getExecutor().execute {
            val images = ArrayList<FileModel>()
            val groupPath = HashMap<String, FileModel>()
            // getIntValue yields 0 when type is missing, which falls to the else branch and scans
            // images, then videos, into the same groups.
            when (option.getIntValue("type")) {
                1 -> getImage(context, images, groupPath)//仅查看照片
                2 -> getVideo(context, images, groupPath)//仅查看视频
                else -> {
                    getImage(context, images, groupPath)
                    getVideo(context, images, groupPath)
                }
            }
            // Runs on the executor thread, once, after all chosen scans finish.
            callback.invoke(getGroup(images))
        }
    }
}
