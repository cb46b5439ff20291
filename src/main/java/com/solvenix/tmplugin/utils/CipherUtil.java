package com.solvenix.tmplugin.utils;

/*|--------------------------------------------------------*|
  |                   CipherUtil                           |
  |--------------------------------------------------------|
  |     byte数组异或运算                                     |
  |--------------------------------------------------------*/
public class CipherUtil {
    /**
     * 异或运算
     */
    public static byte[] xor(byte[] toBeEncrypted, byte[] keyToEncrypted) {
        // The key repeats cyclically and the input is changed in place; an empty key makes the
        // modulo throw.
        int keyLength = keyToEncrypted.length;
        for (int i = 0; i < toBeEncrypted.length; i++) {
            toBeEncrypted[i] = (byte) (toBeEncrypted[i] ^ keyToEncrypted[i % keyLength]);
        }
        return toBeEncrypted;
    }
}
