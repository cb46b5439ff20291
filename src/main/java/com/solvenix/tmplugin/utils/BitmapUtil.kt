package com.solvenix.tmplugin.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface

object BitmapUtil {

    /**
     * Decodes the image scaled down to fit [width] x [height] and turned upright by its EXIF
     * orientation; null when the file can't be decoded.
     */
    @JvmStatic
    fun createCorrectOrientationThumbnail(path: String, width: Int, height: Int): Bitmap? {
        // An unreadable or absent EXIF orientation is treated as upright.
        val degrees = try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } catch (e: Exception) {
            0f
        }
        // Turned a quarter, the decoded image must fit the box on its side.
        val (width, height) = if (degrees % 180f == 0f) width to height else height to width
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // Largest power-of-two sample that still covers the box. For example, 4000x3000 into
        // 500x500 stops at 4, giving 1000x750, since 8 would give a height of 375.
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: return null
        // Exact fit that never scales up. From 1000x750 into 500x500 the scale is 0.5, giving
        // 500x375.
        val scale = minOf(1f, width.toFloat() / decoded.width, height.toFloat() / decoded.height)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        matrix.postRotate(degrees)
        // Upright images already within the box are returned without a copy.
        if (matrix.isIdentity) return decoded
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }
}
