package com.solvenix.tmplugin.getPhoto

import android.content.Context
import android.os.FileObserver
import android.webkit.MimeTypeMap
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale

/**
 * Watches the folders of ListenDirectoryService. Each new file whose kind ("image" or "video") is
 * in the media types is sent once through invokeAndKeepAlive, in the item shape of GetPhotoUtil's
 * folder listing.
 */
class PhotoObserver(
  private val folders: ArrayList<File>,
  mask: Int,
  @Volatile private var callback: UniJSCallback?,
  context: Context
) : FileObserver(folders, mask) {
  /**
   * Replaced whole from outside and read by the event thread, so the field is volatile rather than
   * the array being changed in place.
   */
  @Volatile
  private var mediaType = JSONArray()
  /**
   * Touched only inside synchronized(sent); the key is path plus modification time.
   */
  private val sent = HashSet<String>()

  fun setMediaType(type: JSONArray) {
    mediaType = type
  }

  fun updateCallback(callback: UniJSCallback) {
    this.callback = callback
  }

  override fun onEvent(event: Int, path: String?) {
    // Names starting with a dot are skipped before any file lookup.
    if (path == null || path.startsWith(".")) return
    // The event names the file within its folder; of the folders holding it, the newest copy is
    // the new one. An empty file (just created) comes again when its writing is done.
    val file = folders.map { File(it, path) }.filter { it.isFile && it.length() > 0 }
      .maxByOrNull { it.lastModified() } ?: return
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase(Locale.getDefault()))
    val kind = mime?.substringBefore("/") ?: return
    // A second event for the same unchanged file is dropped by the sent key, while a rewrite with
    // a new modification time is sent again.
    if (!mediaType.contains(kind) || !synchronized(sent) { sent.add("${file.path}:${file.lastModified()}") }) return
    val parent = file.parent ?: return
    callback?.invokeAndKeepAlive(JSONObject().apply {
      put("parent", parent)
      put("folder", File(parent).name)
      put("isImage", kind == "image")
      put("path", file.path)
      put("size", file.length())
      // Creation time in whole seconds, sent as a string.
      put("timestamp", (Files.readAttributes(file.toPath(), BasicFileAttributes::class.java).creationTime().toMillis() / 1000).toString())
      put("assetLocalIdentifier", "0123456789")
      put("isEnd", false)
    })
  }
}
