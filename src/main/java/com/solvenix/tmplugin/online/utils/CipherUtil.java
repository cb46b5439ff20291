/*
 * XORs each byte in place with the key repeated cyclically, so applying it twice with the same key
 * restores the input.
 */
package com.solvenix.tmplugin.online.utils;

public class CipherUtil {
    public static byte[] xor(byte[] bytes, byte key[]) {
        byte[] buff = bytes;
        int keyLen = key.length;
        for (int i = 0; i < buff.length; i++) {
            buff[i] = (byte) (buff[i] ^ key[i % keyLen]);
        }
        return buff;
    }
}
