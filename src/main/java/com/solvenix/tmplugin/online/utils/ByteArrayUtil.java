/*
 * Treats byte arrays as big-endian numbers and combines them bitwise, aligned at the last byte,
 * and builds random values of a given bit length. and and or write into the longer array in place
 * and return it, so the caller's array is changed.
 */
package com.solvenix.tmplugin.online.utils;

import java.util.Random;

public class ByteArrayUtil {

    /**
     * 把src和dst数字按低位对齐逐位相与，结果存到较长的数组中并返回<br>
     * 例如src=00000001,dst=00000000,那么运算结果就是src=00000000,dst=00000000<br>
     *
     * @param src|数字一
     * @param dst|数字二
     * @return 运算结果
     */
    public static byte[] and(byte src[], byte dst[]) {
        int dstLen = dst.length;
        int srcLen = src.length;
        // The swap makes src the longer array; when lengths are equal, the first argument is kept
        // and overwritten.
        if (srcLen < dstLen) {
            byte[] t = src;
            src = dst;
            dst = t;
            srcLen = dstLen;
            dstLen = dst.length;
        }
        // Indexing from the end lines up the lowest bytes, and the longer array's extra leading
        // bytes stay unchanged. With src {0x12,0x34} and dst {0x0F}, only 0x34 & 0x0F = 0x04 is
        // written, giving {0x12,0x04}.
        for (int i = 0; i < dstLen; i++) {
            src[srcLen - 1 - i] = (byte) (src[srcLen - 1 - i] & 0xff & dst[dstLen - 1 - i]);
        }
        return src;
    }


    /**
     * 生成一个给定位数的随机二进制数，首字节中多余的高位清零
     *
     * @param size 二进制长度
     */
    public static byte[] nextBits(int size) {
        int len = size / 8;
        int mod = size % 8;
        // Rounds the bit count up to whole bytes. Size 20 gives len 2 and mod 4, so 3 bytes; size
        // 0 gives an empty array.
        len += mod == 0 ? 0 : 1;
        byte bytes[] = new byte[len];
        Random random = new Random();
        random.nextBytes(bytes);
        if (mod != 0) {
            // Keeps only the low mod bits of the first byte. With mod 4, 0xff >> 4 is 0x0f, so 20
            // random bits remain.
            bytes[0] = (byte) (bytes[0] & (0xff) >> (8 - mod));
        }
        return bytes;
    }

    /**
     * 把src和dst数字按低位对齐逐位相或，结果存到较长的数组中并返回<br>
     * 例如src=00000001,dst=00000000,那么运算结果就是src=00000001,dst=00000000<br>
     *
     * @param src|数字一
     * @param dst|数字二
     */
    public static byte[] or(byte src[], byte dst[]) {
        int dstLen = dst.length;
        int srcLen = src.length;
        if (srcLen < dstLen) {
            byte[] t = src;
            src = dst;
            dst = t;
            srcLen = dstLen;
            dstLen = dst.length;
        }
        for (int i = 0; i < dstLen; i++) {
            // Uses the same alignment as and: {0x12,0x34} or {0x0F} gives {0x12,0x3F}.
            src[srcLen - 1 - i] = (byte) (src[srcLen - 1 - i] & 0xff | dst[dstLen - 1 - i]);
        }
        return src;
    }
}
