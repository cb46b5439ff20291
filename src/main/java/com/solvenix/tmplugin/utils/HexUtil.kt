package com.solvenix.tmplugin.utils

object HexUtil {

    /** Writes [data] as hex, two digits a byte, in lower case when [toLowerCase] is true. */
    @JvmStatic
    fun encodeHex(data: ByteArray, toLowerCase: Boolean): String {
        val digits = if (toLowerCase) "0123456789abcdef" else "0123456789ABCDEF"
        val out = StringBuilder(data.size * 2)
        for (b in data) {
            // The mask drops the sign bits that shr keeps, so byte -1 becomes "ff".
            out.append(digits[(b.toInt() shr 4) and 0x0F]).append(digits[b.toInt() and 0x0F])
        }
        return out.toString()
    }

    /** Reads hex written two digits a byte back into the bytes. */
    @JvmStatic
    fun decodeHex(hex: String): ByteArray {
        // An odd length fails with IllegalArgumentException before any byte is read.
        require(hex.length % 2 == 0) { "Odd number of hex digits" }
        return ByteArray(hex.length / 2) { i ->
            ((Character.digit(hex[2 * i], 16) shl 4) or Character.digit(hex[2 * i + 1], 16)).toByte()
        }
    }
}
