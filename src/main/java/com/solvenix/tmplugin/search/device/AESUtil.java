/*
 * Encrypts and decrypts bytes with AES in GCM mode, using a key string that md5 first reduces to
 * 32 hex characters, whose UTF-8 bytes form a 256-bit AES key. getKey builds that key string from
 * a timestamp's hour and ten-minute slot, so two sides derive the same key only while their times
 * fall in the same slot. Encrypted output is a fresh 12-byte random IV followed by ciphertext and
 * tag, which is the layout decrypt expects.
 */
package com.solvenix.tmplugin.search.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    public static final int GCM_IV_LENGTH = 12;
    public static final int GCM_TAG_LENGTH = 16;

    public static String decrypt(byte[] input, String initKey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String s = md5(initKey);
        Charset charset = StandardCharsets.UTF_8;
        SecretKeySpec secretKey = new SecretKeySpec(s.getBytes(charset), "AES");
        // The first 12 bytes are the IV written by encrypt, and everything after them is
        // ciphertext plus tag.
        IvParameterSpec spec = new IvParameterSpec(input, 0, GCM_IV_LENGTH);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
        // A wrong key or altered data fails GCM tag verification and throws rather than returning
        // text.
        byte[] decoded = cipher.doFinal(input, GCM_IV_LENGTH, input.length - GCM_IV_LENGTH);

        return new String(decoded, charset);
    }

    public static byte[] encrypt(byte[] input, String initKey) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
        String key = md5(initKey);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        // A new random IV on each call makes two encryptions of the same input differ.
        IvParameterSpec iv = generateIV();
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] encryptText = cipher.doFinal(input);

        // output layout: IV followed by ciphertext (with tag)
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(iv.getIV());
        outputStream.write(encryptText);
        return outputStream.toByteArray();
    }

    private static IvParameterSpec generateIV() {
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public static String getKey(Date timestamp, Boolean UTC) {
        LocalDateTime localTimestamp = LocalDateTime.ofInstant(timestamp.toInstant(), ZoneId.systemDefault());
        int headStep = localTimestamp.getHour();
        // Minutes are rounded down to a multiple of ten, so 14:37 gives headStep 14 and tailStep
        // 30; when UTC is true, both are recomputed from the same instant in UTC.
        int tailStep = (int) Math.floor(localTimestamp.getMinute() / 10.0) * 10;
        if (UTC) {
            ZonedDateTime zdt = ZonedDateTime.of(localTimestamp, ZoneId.systemDefault());
            localTimestamp = zdt.withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime();
            headStep = localTimestamp.getHour();
            tailStep = (int) Math.floor(localTimestamp.getMinute() / 10.0) * 10;
        }
        // insert the hour and the ten-minute slot into the base string
        String raw = "a0A0b1B1c2C2d3D3e4f5g6h7i8j9k0l1m2n3o4p5q6r7s8t9u0v1w2x3y4z5";
        // The hour's digits go in at index headStep, then the slot's digits go in at index
        // tailStep of the lengthened string; for 14:37, "14" lands at index 14 and "30" at index
        // 30.
        String key = raw.substring(0, headStep) + headStep + raw.substring(headStep);
        key = key.substring(0, tailStep) + tailStep + key.substring(tailStep);
        return key;
    }

    private static String md5(String key) throws NoSuchAlgorithmException {
        byte[] u = key.getBytes();
        MessageDigest md5 = MessageDigest.getInstance("md5");
        md5.reset();
        md5.update(u);
        byte[] hash = md5.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            String s = Integer.toHexString(0xFF & b);
            // toHexString drops a leading zero, so byte 0x0a gives "a" and is padded to "0a",
            // which keeps the digest at two characters per byte.
            if (s.length() == 1) {
                sb.append("0" + s);
            } else {
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
