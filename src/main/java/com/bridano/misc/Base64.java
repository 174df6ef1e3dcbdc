/*
 * Converts bytes to Base64 text and back; encode returns ASCII bytes rather than a String, and
 * decode takes a String.
 */
package com.bridano.misc;

/**
 * Standard Base64 (RFC 4648) without line breaks.
 */
public class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static byte[] encode(byte[] data) {
        // Four characters per started group of three bytes, e.g. 4 bytes give (4 + 2) / 3 * 4 = 8.
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to three bytes into 24 bits; the 0xff mask stops negative bytes from
            // sign-extending, and missing bytes stay zero.
            int b = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) b |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) b |= (data[i + 2] & 0xff);
            out[o++] = (byte) ALPHABET.charAt((b >> 18) & 63);
            out[o++] = (byte) ALPHABET.charAt((b >> 12) & 63);
            // A final group of one byte ends in "==", of two bytes in "=", e.g. the single byte
            // 0x4D encodes to "TQ==".
            out[o++] = (byte) ((i + 1 < data.length) ? ALPHABET.charAt((b >> 6) & 63) : '=');
            out[o++] = (byte) ((i + 2 < data.length) ? ALPHABET.charAt(b & 63) : '=');
        }
        return out;
    }

    // whitespace is skipped, decoding stops at '='; bad input gives an empty array, never null
    public static byte[] decode(String b64) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int b = 0;
        int n = 0;
        for (int i = 0; i < b64.length(); i++) {
            char c = b64.charAt(i);
            if (c == '=') {
                break;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            int v = ALPHABET.indexOf(c);
            if (v < 0) {
                return new byte[0];
            }
            // Each character adds 6 bits; after four, b holds 24 bits, written as three bytes, and
            // write keeps only each value's low 8 bits.
            b = (b << 6) | v;
            if (++n == 4) {
                out.write(b >> 16);
                out.write(b >> 8);
                out.write(b);
                b = 0;
                n = 0;
            }
        }
        // Two leftover characters carry 12 bits, of which the top 8 form one byte; three carry 18
        // bits, giving two bytes.
        if (n == 2) {
            out.write(b >> 4);
        } else if (n == 3) {
            out.write(b >> 10);
            out.write(b >> 2);
        } else if (n == 1) {
            return new byte[0];
        }
        return out.toByteArray();
    }
}
