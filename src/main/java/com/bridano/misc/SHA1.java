/*
 * Computes a SHA-1 digest of the bytes and renders it as 40 lowercase hex digits, or "" on any
 * failure.
 */
package com.bridano.misc;

import java.security.MessageDigest;

/**
 * SHA-1 digest as a lowercase hex string.
 */
public class SHA1 {
    public static String encode(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < d.length; i++) {
                // OR-ing with 0x100 forces three hex digits and substring(1) drops the leading 1,
                // so byte 0x0a becomes "0a" rather than "a".
                buf.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            }
            return buf.toString();
        } catch (Throwable e) {
            return "";
        }
    }
}
