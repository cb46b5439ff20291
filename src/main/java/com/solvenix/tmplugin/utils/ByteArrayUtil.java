package com.solvenix.tmplugin.utils;

import java.util.Random;

/*|--------------------------------------------------------*|
  |                   ByteArrayUtil                        |
  |--------------------------------------------------------|
  |     byte数组的与运算 或运算 等操作                         |
  |--------------------------------------------------------*/
public class ByteArrayUtil {
    /**
     * byte数组的与运算
     */
    public static byte[] and(byte[] array1, byte[] array2) {
        // The arrays are aligned at their last byte, so the shorter one combines with the
        // low-order end of the longer one.
        int maxLen = array1.length;
        int minLen = array2.length;
        int tmp = minLen;
        if (maxLen < minLen) {
            byte[] tmpArray = array1;
            array1 = array2;
            array2 = tmpArray;
            tmp = maxLen;
            maxLen = minLen;
            minLen = tmp;
        }
        for (int i = 0; i < minLen; i++) {
            // The longer array is changed in place and returned; its extra leading bytes are left
            // untouched.
            array1[maxLen - 1 - i] &= array2[minLen - 1 - i];
        }
        return array1;
    }

    /**
     * byte数组的或运算
     */
    public static byte[] or(byte[] array1, byte[] array2) {
        int maxLen = array1.length;
        int minLen = array2.length;
        int tmp = minLen;
        if (maxLen < minLen) {
            byte[] tmpArray = array1;
            array1 = array2;
            array2 = tmpArray;
            tmp = maxLen;
            maxLen = minLen;
            minLen = tmp;
        }
        for (int i = 0; i < minLen; i++) {
            // For example, {1,2,3} or {4} gives {1,2,7}; the first argument is returned only when
            // it is at least as long as the second.
            array1[maxLen - 1 - i] |= array2[minLen - 1 - i];
        }
        return array1;
    }

    /**
     * 随机产生指定位数的byte[]
     */
    public static byte[] nextBits(int bitSize) {
        int bytesSize = bitSize / 8;
        int remain = bitSize % 8;
        boolean hasRemain = !(remain == 0);
        // A partial byte rounds up, so 12 bits gives 2 bytes.
        byte[] result = new byte[hasRemain ? (bytesSize + 1) : bytesSize];
        // Unseeded, so two calls within the same millisecond still return different bytes.
        Random random = new Random();
        random.nextBytes(result);
        if (hasRemain) {
            // Only the low "remain" bits of the first byte are kept, so 12 bits masks it with
            // 0x0F.
            result[0] = (byte) (result[0] & (0xFF >> (8 - remain)));
        }
        return result;
    }
}
