/*
 * Streams one block of a file, starting at a byte offset and capped at a requested length, as an
 * octet-stream OkHttp request body, and reports progress for the whole file through
 * ProgressListener. The constructor clamps the block to the bytes left after the offset. writeTo
 * opens a fresh stream on each call, skips to the offset and copies the block in reads of up to 1
 * MiB. At most about once a second it passes the average speed and the whole-file percent to the
 * listener.
 */
package com.solvenix.tmplugin.upload

import com.solvenix.common.util.OkHttpUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class FileStreamBody(
    private val file: File,
    private val offset: Long,
    contentLength: Long,
    private val progressListener: ProgressListener
) : RequestBody() {
    private val mediaType: MediaType? = "application/octet-stream".toMediaType()
    private var contentLength: Long

    fun interface ProgressListener {
        fun onProgress(
            path: String?,
            name: String?,
            size: Long,
            url: String?,
            percent: Int,
            speed: Int
        )
    }

    /**
     * Clamps the length to what the file holds past offset: a 10 MiB file, offset 8 MiB and 5 MiB
     * requested gives 2 MiB; an offset past the end throws.
     */
    init {
        val available = file.length() - offset
        if (available < 0) {
            throw IllegalArgumentException("File block out of bounds")
        }
        this.contentLength =
            if (available < contentLength) available else contentLength
    }

    override fun contentLength(): Long {
        return contentLength
    }

    override fun contentType(): MediaType? {
        return mediaType
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        BufferedInputStream(Files.newInputStream(Paths.get(file.path))).use { inputStream ->
            var total = 0L
            // skip may move fewer bytes than asked, so it loops; a zero return means the stream
            // cannot advance, and stopping there keeps the loop from spinning.
            while (total < offset) {
                val skipped = inputStream.skip(offset - total)
                if (skipped == 0L) {
                    throw IOException("Failed to skip to offset: $offset")
                }
                total += skipped
            }

            val buffer = ByteArray(BUFFER_LENGTH)
            var read: Int
            var written = 0L
            val start = System.currentTimeMillis()
            var end = start
            while (written < contentLength) {
                // Never reads past the end of the block. The Int cast holds because the minimum is
                // taken first, so it is at most BUFFER_LENGTH.
                val toRead = minOf(BUFFER_LENGTH.toLong(), contentLength - written).toInt()
                read = inputStream.read(buffer, 0, toRead)
                // A -1 here means the file ended before the clamped length was sent, as when it
                // shrank after construction.
                if (read < 0) {
                    throw IOException("File transfer error")
                }
                sink.write(buffer, 0, read)
                written += read.toLong()
                if (System.currentTimeMillis() - end >= 1000) {
                    end = System.currentTimeMillis()
                    // seconds is whole seconds since start and is at least 1 here, so speed is
                    // the average bytes per second.
                    val seconds = ((end - start) / 1000).toInt()
                    val speed: Int = (written / seconds).toInt()
                    val finishedByteNum = offset + written
                    // Percent covers the whole file, not the block: offset 4 MiB plus 1 MiB
                    // written of a 10 MiB file gives 50; once it reaches 100, no report is sent.
                    val percent = (finishedByteNum * 100 / file.length()).toInt()
                    if (percent < 100) {
                        // The reported URL is built from OkHttpUtil.baseUrl rather than passed in.
                        progressListener.onProgress(
                            file.path,
                            file.name,
                            file.length(),
                            OkHttpUtil.baseUrl + "fileManage/upload",
                            percent,
                            speed
                        )
                    }
                }
            }
        }
    }

    companion object {
        private const val BUFFER_LENGTH = 1024 * 1024
    }
}
