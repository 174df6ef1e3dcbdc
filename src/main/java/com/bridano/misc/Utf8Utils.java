/*
 * Converts between String and UTF-8 bytes, returning an empty array or empty string instead of
 * throwing, for example on null input.
 */
package com.bridano.misc;

import java.nio.charset.Charset;

public class Utf8Utils {

    static private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public static byte[] utf8FromStr(String Str) {
        byte[] res = {};
        try {
            res = Str.getBytes(UTF8_CHARSET);
        } catch (Throwable e) {
        }
        return res;
    }

    public static String strFromUtf8(byte[] utf8) {
        String res = "";
        try {
            res = new String(utf8, UTF8_CHARSET);
        } catch (Throwable e) {
        }
        return res;
    }
}
