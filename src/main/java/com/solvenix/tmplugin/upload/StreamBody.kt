/*
 * Sends one chunk of a file, from start and capped at the requested length, as an octet-stream
 * OkHttp request body, and adds each written byte count to a Progress. The constructor clamps the
 * length to what the file holds past start and throws if start is past the end. writeTo opens the
 * file anew on each call, skips to start, then copies in reads of up to 10 MiB.
 */
package com.solvenix.tmplugin.upload

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class StreamBody(
    val file: File,
    val start: Long,
    contentLength: Long,
    val listener: Progress?
) : RequestBody() {
    private val mediaType: MediaType? = "application/octet-stream".toMediaType()
    var contentLength: Long

    init {
        val max = file.length() - start
        if (max < 0) {
            throw IllegalArgumentException("file block out of bounds")
        }
        this.contentLength = if (max < contentLength) max else contentLength
    }

    override fun contentLength(): Long {
        return contentLength
    }

    override fun contentType(): MediaType? {
        return mediaType
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use { fis ->
            var readed = 0L
            var current = 0L
            while (current < start) {
                // Loops because skip may move fewer bytes than asked; zero means it cannot
                // advance.
                val skipped = fis.skip(start - current)
                if (skipped == 0L) {
                    throw IOException("Failed to skip to offset: $start")
                }
                current += skipped
            }
            val buf = ByteArray(BUFFER_LENGTH)
            var i: Int
            while (readed < contentLength) {
                // Bounded by the bytes still owed before the Int cast, so the cast cannot overflow.
                i = minOf(BUFFER_LENGTH.toLong(), contentLength - readed).toInt()
                i = fis.read(buf, 0, i)
                if (i < 0) {
                    // A -1 means the file ended before the clamped length was sent.
                    throw IOException("File transfer error")
                }
                sink.write(buf, 0, i)
                readed += i.toLong()
                // Credited per read, so if writeTo runs again the same bytes are counted again.
                listener?.transferred(i.toLong())
            }
        }
    }

    companion object {
        private const val BUFFER_LENGTH = 10 * 1024 * 1024
    }
}
