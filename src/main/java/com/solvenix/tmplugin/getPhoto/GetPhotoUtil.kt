/*
 * Collects a device's images and videos for a uni-app JS callback, in one of two modes. In the
 * type mode it queries MediaStore for images, videos or both, groups the paths by parent directory
 * into album records sorted by file count, and answers once from a pool thread. In the folder mode
 * a worker thread lists the given folders and puts one record per image or video into a shared
 * concurrent queue, ending with an isEnd marker. A Timer drains that queue every second into the
 * stored callback and stops everything after 20 empty ticks in a row. A single shared instance
 * holds the thread, timer, queue and callback, so a new folder request first ends the previous
 * one.
 */
package com.solvenix.tmplugin.getPhoto

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.solvenix.common.util.CommonUtil
import com.solvenix.common.util.LogUtil
import com.solvenix.common.util.ThreadPool
import com.solvenix.tmplugin.sys.PublicFile
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Get photo list
 */
class GetPhotoUtil private constructor() {
  /**
   * Worker running getPhotoList in the folder mode; startPhotoList replaces it and stopTask clears
   * it.
   */
  private var getPhotoListsThread: Thread? = null
  private var photoTimer: Timer? = null
  /**
   * Written by the worker thread and drained by the timer thread, so it is a lock-free concurrent
   * queue.
   */
  private val photoList = ConcurrentLinkedQueue<JSONObject>()
  private var photoCallback: UniJSCallback? = null
  /**
   * Consecutive timer ticks that found the queue empty; it resets whenever a batch is sent, and at
   * 20 the task stops.
   */
  private var emptyTicks = 0

  /**
   * Cancel the photo list callback timer
   */
  private fun cancelPhotoListCallback() {
    // Acts only when a timer exists; the field is nulled so later calls see no timer.
    photoTimer?.run {
      cancel()
      photoTimer = null
    }
  }

  /**
   * To group the picture list by folder
   * @param allList A list of media files obtained directly from the MediaStore, without grouping
   * @return Grouped data
   */
  private fun categorizeMediaByDirectory(allList: ArrayList<String>): ArrayList<JSONObject> {
    /* temporary mapping：folder - media file list */
    val mediaMap = HashMap<String, ArrayList<String>>()
    val dataList = ArrayList<JSONObject>()

    for (mediaPath in allList) {
      // The key is everything before the last slash, e.g. "/sdcard/DCIM/a.jpg" gives
      // "/sdcard/DCIM".
      val parentPath = mediaPath.substring(0, mediaPath.lastIndexOf("/"))
      val filePaths = mediaMap[parentPath]
      // Appends to the folder's list, or creates a one-element list the first time that folder is
      // seen.
      filePaths?.add(mediaPath) ?: run {
        mediaMap[parentPath] = ArrayList<String>().apply {
          add(mediaPath)
        }
      }
    }

    for ((parentPath, imagePaths) in mediaMap) {
      if (imagePaths.isNotEmpty()) {
        val data = JSONObject()
        data["image_count"] = imagePaths.size
        data["Parent_path"] = parentPath

        // First media file of the folder is used as the cover
        val firstImagePath = imagePaths[0]
        var coverSize = File(firstImagePath).length()

        val img = JSONObject()
        if (isVideoFile(firstImagePath)) {
          img["isImage"] = false
        } else {
          img["isImage"] = true
        }
        img["path"] = firstImagePath
        img["size"] = coverSize
        val imgArray = ArrayList<JSONObject>()
        imgArray.add(img)
        data["image_paths"] = imgArray
        // folder name
        val split = firstImagePath.split(Regex("/")).dropLastWhile {
          it.isEmpty()
        }
        if (split.size > 1) {
          data["folder"] = split[split.size - 2]
        }
        img["assetLocalIdentifier"] = "123456789"
        dataList.add(data)
      }
    }
    // Sorted by image_count descending, so counts 3, 10, 5 become 10, 5, 3.
    if (dataList.size > 1) {
      dataList.sortWith { first, second ->
        val f = first.getInteger("image_count")
        val s = second.getInteger("image_count")
        s.compareTo(f)
      }
    }
    return dataList
  }

  /**
   * Use MediaStore to get all pictures on device, Jpg/Png/Webp etc
   * @param context context
   * @param files list
   * @param isAllowExternal is whether open external storage permission
   */
  private fun getAllPhotos(context: Context, files: ArrayList<String>, isAllowExternal: Int) {
    val imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // Rows of 1 byte or less are excluded; getAllVideos uses the same filter.
    val selection = "_size > 1 "
    val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE)
    var cursor: Cursor? = null
    // With 1, DATA must also contain "/storage/emulated/0"; otherwise every indexed image above
    // the size filter is returned.
    if (isAllowExternal == 1) {
      cursor = context.contentResolver.query(
        imageUri,
        projection,
        "${MediaStore.Images.Media.DATA} LIKE ?  AND $selection",
        arrayOf("%/storage/emulated/0%"),
        MediaStore.Images.Media._ID + " DESC"
      )
    } else {
      cursor = context.contentResolver.query(
        imageUri,
        projection,
        selection,
        null,
        MediaStore.Images.Media._ID + " DESC"
      )
    }
    cursor?.let {
      while (it.moveToNext()) {
        val path = it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        // The check is on the whole DATA path, not on the file name.
        if (!path.startsWith(".")) {
          files.add(path)
        }
      }
      it.close()
    }
  }

  @SuppressLint("Recycle")
  private fun getAllVideos(context: Context, files: ArrayList<String>, isAllowExternal: Int) {
    val videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE)
    var cursor: Cursor? = null
    val selection = "_size > 1 "
    if (isAllowExternal == 1) {
      cursor = context.contentResolver.query(
        videoUri,
        projection,
        "${MediaStore.Video.Media.DATA} LIKE ?  AND $selection",
        arrayOf("%/storage/emulated/0%"),
        MediaStore.Video.Media._ID + " DESC"
      )
    } else {
      cursor = context.contentResolver.query(
        videoUri,
        projection,
        selection,
        null,
        MediaStore.Video.Media._ID + " DESC"
      )
    }
    cursor?.let {
      while (it.moveToNext()) {
        val path = it.getString(it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))
        if (!path.startsWith(".")) {
          files.add(path)
        }
      }
      it.close()
    }
  }

  /**
   * @param type 1:image|2:video|3:all media
   * @return Media files grouped by folder
   */
  private fun getPhotos(context: Context, type: Int): ArrayList<JSONObject> {
    val mediaFiles = ArrayList<String>()
    // Stays 1, which turns on the path filter, when no setting is stored or reading it fails.
    var deviceAllowExternal = 1
    try {
      // A two-step lookup: "device_user" names the key whose value is a JSON string holding
      // isAllowExternal; a missing field makes the Int assignment throw, which the catch logs,
      // keeping 1.
      val backupSetting = context.getSharedPreferences("backupSetting", Context.MODE_PRIVATE)
      val deviceUser = backupSetting.getString("device_user", null)
      deviceUser?.let {
        val settings = backupSetting.getString(it, null)
        if (settings != null) {
          val jsonObject = JSON.parseObject(settings)
          deviceAllowExternal = jsonObject.getInteger("isAllowExternal")
        }
      }
    } catch (e: Exception) {
      LogUtil.e("getPhotos", e)
    }
    // Type values other than 1 to 3 query nothing and yield an empty list.
    when (type) {
      1 -> getAllPhotos(context, mediaFiles, deviceAllowExternal)
      2 -> getAllVideos(context, mediaFiles, deviceAllowExternal)
      3 -> {
        getAllPhotos(context, mediaFiles, deviceAllowExternal)
        getAllVideos(context, mediaFiles, deviceAllowExternal)
      }
    }
    return categorizeMediaByDirectory(mediaFiles)
  }

  /**
   * Runs on the caller's thread; join blocks until the previous worker reaches an interrupt check
   * and returns.
   */
  private fun startPhotoList(paths: JSONArray) {
    // The previous scan and its timer end first, so nothing of theirs reaches the new callback
    cancelPhotoListCallback()
    getPhotoListsThread?.interrupt()
    getPhotoListsThread?.join()
    getPhotoListsThread = null
    // Drops leftovers of the previous scan, including an old isEnd marker.
    photoList.clear()
    getPhotoListsThread = Thread({
      try {
        getPhotoList(paths)
      } catch (e: Exception) {
        LogUtil.e("getPhotoList", e)
      }
    })
    // The worker and the timer start together, so early ticks may find the queue still empty and
    // count toward the 20.
    getPhotoListsThread?.start()

    // callback photo list
    startPhotoListCallback()
  }

  /**
   * Pushes the collected photo list to the callback every second
   */
  private fun startPhotoListCallback() {
    try {
      cancelPhotoListCallback()
      photoTimer = Timer()
      emptyTicks = 0
      // The first run is immediate, then each run follows 1000 ms after the previous one.
      photoTimer?.schedule(object : TimerTask() {
        override fun run() {
          if (photoList.isNotEmpty()) {
            emptyTicks = 0
            // With no callback stored, nothing is polled and records stay queued.
            photoCallback?.run {
              // Polls until the queue returns null, sending everything present in one batch, e.g.
              // 37 queued records become one list of 37.
              val photoCallbackLists = generateSequence { photoList.poll() }.toCollection(ArrayList<JSONObject>())
              LogUtil.d("photoCallbackLists:$photoCallbackLists")
              // invokeAndKeepAlive keeps the JS callback usable for the next batches.
              invokeAndKeepAlive(photoCallbackLists)
            }
          } else {
            emptyTicks++
            if (emptyTicks >= 20) { // 20s
              stopTask()
              emptyTicks = 0
            }
          }
        }
      }, 0, 1000)
    } catch (e: Exception) {
      LogUtil.e("photoCallbackLists", e)
    }
  }

  private fun stopTask() {
    // Interrupts without joining, so the worker may still add records until it next checks the
    // interrupt flag.
    getPhotoListsThread?.interrupt()
    getPhotoListsThread = null
    cancelPhotoListCallback()
    photoCallback = null
  }

  /**
   * "folder" takes precedence over "type"; the callback is stored in both cases, but only the
   * folder mode uses it through the timer.
   */
  fun getAllPhoto(context: Context, options: JSONObject, callback: UniJSCallback) {
    photoCallback = callback
    if (options.containsKey("folder")) {
      val paths: JSONArray? = options.getJSONArray("folder")
      // A null "folder" value answers at once with an empty list.
      if (paths != null) {
        startPhotoList(paths)
      } else {
        callback.invoke(ArrayList<JSONObject>())
      }
    } else if (options.containsKey("type")) {
      val type = options.getInteger("type")
      // The type mode answers once, with the grouped albums, from a pool thread.
      ThreadPool.getExecutor().execute {
        val photos = getPhotos(context, type)
        LogUtil.d("getAllPhoto album:$photos")
        callback.invoke(photos)
      }
    } else {
      callback.invoke(ArrayList<JSONObject>())
      return
    }
  }

  /**
   * Get file list from folders
   */
  fun getPhotoList(paths: JSONArray) {
    // Cleared here too, so a direct call also starts from an empty queue.
    photoList.clear()
    // An empty folder list returns without adding the isEnd marker.
    if (paths.isEmpty()) {
      return
    }
    for (i in 0 until paths.size) {
      // The interrupt flag is checked before each folder and each file; the inner break ends only
      // the current folder, and this check then ends the loop.
      if (Thread.currentThread().isInterrupted) {
        break
      }
      try {
        // A non-string entry throws here; the catch logs it and moves on to the next folder.
        val directory = paths[i] as String
        // A null listing, as for a missing path or a plain file, skips that folder.
        val list = File(directory).listFiles() ?: continue
        for (file in list) {
          if (Thread.currentThread().isInterrupted) {
            break
          }
          val size = file.length()
          if (file.isFile) { // get data
            val path = file.path
            val fileName = file.name
            if (fileName.startsWith(".")) {
              continue
            }
            // Empty files are skipped.
            if (size < 1) {
              continue
            }
            // Tested before the video check, and it opens each file to decode its bounds.
            val isImage = isImageFile(path)
            val data = JSONObject()
            val parent = file.parent
            if (null == parent) continue
            val split = parent.split(Regex("/")).dropLastWhile {
              it.isEmpty()
            }
            // The folder name is the last segment of the parent, e.g. "/sdcard/DCIM/Camera" gives
            // "Camera".
            val fileTitle = split[split.size - 1]

            data["parent"] = parent
            data["folder"] = fileTitle
            if (isImage) {
              data["isImage"] = true
              data["path"] = path
              data["size"] = size
              val attr = Files.readAttributes<BasicFileAttributes>(
                file.toPath(),
                BasicFileAttributes::class.java
              )
              // Milliseconds become whole seconds stored as text, e.g. 1700000000123 ms gives
              // "1700000000".
              val creationTime = attr.creationTime().toMillis() / 1000
              data["timestamp"] = creationTime.toString()
              data["assetLocalIdentifier"] = "0123456789"
              data["isEnd"] = false
              photoList.add(data)
            } else if (isVideoFile(path)) {
              data["isImage"] = false
              data["path"] = path
              data["size"] = size
              val attr = Files.readAttributes<BasicFileAttributes>(
                file.toPath(),
                BasicFileAttributes::class.java
              )
              val creationTime = attr.creationTime().toMillis() / 1000
              data["timestamp"] = creationTime.toString()
              data["assetLocalIdentifier"] = "0123456789"
              data["isEnd"] = false
              photoList.add(data)
            }
          }
        }
      } catch (e: Exception) {
        LogUtil.e("getPhotoList", e)
      }
    }

    // Added after the loop, even when an interrupt ended it early, so a reader can tell the scan
    // is over.
    val isEnd = JSONObject()
    isEnd["isImage"] = false
    isEnd["path"] = ""
    isEnd["size"] = 0
    isEnd["timestamp"] = 0
    isEnd["assetLocalIdentifier"] = "0123456789"
    isEnd["isEnd"] = true
    photoList.add(isEnd)
  }

  /**
   * get file's first frame image
   */
  fun getVideoFirstFrame(videoOptions: JSONObject, callback: UniJSCallback, context: Context) {
    var path = videoOptions.getString("path")
    val videoFile = File(path)
    if (!videoFile.exists()) {
      val callData = JSONObject()
      callData["numCode"] = -6
      callData["path"] = ""
      callData["msg"] = "Have not such file."
      callback.invoke(callData)
      return
    }
    // A null result from getVideoToImagePath is reported as numCode -1; success gives numCode 1
    // with imagePath, and a missing file gave -6 above.
    val firstImgPath = PublicFile.getVideoToImagePath(path, context)
    val callbackData = JSONObject()
    firstImgPath?.let {
      callbackData["imagePath"] = it
      callbackData["path"] = ""
      callbackData["numCode"] = 1
    } ?: run {
      callbackData["numCode"] = -1
      callbackData["path"] = ""
      callbackData["msg"] = "Get stream error"
    }
    callback.invoke(callbackData)
  }


  fun stopFetchPhoto(callback: UniJSCallback) {
    stopTask()
    // Clears the queue so no record left from this scan reaches a later request's callback.
    photoList.clear()
    photoCallback = null
    callback.invoke("Stop fetch photos thread success!")
  }

  companion object {
    @Volatile
    private var instance: GetPhotoUtil? = null

    private fun isImageFile(file: String): Boolean {
      val options = BitmapFactory.Options()
      options.inJustDecodeBounds = true
      // A bounds-only decode reads the size without building a bitmap and leaves outWidth at -1
      // when it fails; such files go to CommonUtil.isImage.
      BitmapFactory.decodeFile(file, options)
      return if (options.outWidth == -1) CommonUtil.isImage(file) else true
    }

    private fun isVideoFile(file: String): Boolean {
      val mime: String?
      try {
        val fileName = File(file).name
        // With no dot, lastIndexOf gives -1, so the whole name is the extension; "clip.MP4" gives
        // "mp4", then "video/mp4" and "video".
        val extension = fileName.substring(fileName.lastIndexOf(".") + 1)
        val mimeTypeMap = MimeTypeMap.getSingleton()
        val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))
        mimeType ?: return false
        val mimeArray = mimeType.split(Regex("/")).dropLastWhile {
          it.isEmpty()
        }
        // A MIME type without a "/" counts as not video.
        mime = if (mimeArray.size > 1) {
          mimeArray[0]
        } else {
          return false
        }
      } catch (e: Exception) {
        LogUtil.e("isVideoFile", e)
        return false
      }
      return "video".equals(mime)
    }

    /**
     * Creates GetPhotoUtil. single instance
     */
    @JvmStatic
    fun getSingleton(): GetPhotoUtil {
      // The @Volatile field lets the unlocked read see a finished instance; the second check
      // inside the lock makes two racing callers create only one.
      return instance ?: synchronized(GetPhotoUtil::class.java) {
        instance ?: GetPhotoUtil().also {
          instance = it
        }
      }
    }
  }
}
