/*
 * Hashes the UTF-8 bytes of a string with MD5 and writes the digest as 32 lower-case hex
 * characters.
 */
package com.talroro.raysdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s.
     */
    public static String getMD5String(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return bufferToHex(digest.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes each byte as two characters, high nibble first. The 0x0f mask drops the sign bits
     * that shifting a negative byte carries, so byte -1 (0xff) gives "ff".
     */
    public static String bufferToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
