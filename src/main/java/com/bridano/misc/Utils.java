/*
 * Stateless helpers for jids of the form user@domain/resource, addr:port lines, literal find,
 * replace and split, character-class input checks, image-type sniffing and URL encoding.
 */
package com.bridano.misc;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * String and JID helpers.
 */
public class Utils {

    public static String xmlEscape(String s) {
        // Delegates to FastXml so both classes escape text the same way.
        return FastXml.xmlEscape(s);
    }

    // part after the first '@' without the resource, "" when there is no '@'
    public static String getDomain(String jid) {
        int i = jid.indexOf('@');
        if (i < 0) {
            return "";
        }
        String domain = jid.substring(i + 1);
        int j = domain.indexOf('/');
        return (j < 0) ? domain : domain.substring(0, j);
    }

    // part before the first '@', the whole string when there is no '@'
    public static String getUsername(String jid) {
        int i = jid.indexOf('@');
        // The resource isn't stripped when there is no '@', so host/res comes back whole.
        return (i < 0) ? jid : jid.substring(0, i);
    }

    public static String getResource(String fjid) {
        // The first '/' splits, and later slashes stay in the resource: room@conf/a/b gives a/b.
        int i = fjid.indexOf('/');
        return (i < 0) ? "" : fjid.substring(i + 1);
    }

    // room@host/nick -> nick
    public static String getNick(String fjid) {
        return getResource(fjid);
    }

    // text between the first begin and the next end after it, "" if either is missing
    public static String strFind(String src, String begin, String end) {
        // end is searched only after begin: strFind("<a>x</a>", "<a>", "</") gives x.
        int i = src.indexOf(begin);
        if (i < 0) {
            return "";
        }
        i += begin.length();
        int j = src.indexOf(end, i);
        if (j < 0) {
            return "";
        }
        return src.substring(i, j);
    }

    public static String strReplace(String src, String what, String with) {
        // An empty pattern would match at every position, so src is returned unchanged.
        if (what.length() == 0) {
            return src;
        }
        StringBuffer buf = new StringBuffer();
        int pos = 0;
        int i;
        // Matches are taken left to right without overlap: strReplace("aaa", "aa", "b") gives
        // "ba".
        while ((i = src.indexOf(what, pos)) >= 0) {
            buf.append(src, pos, i).append(with);
            pos = i + what.length();
        }
        buf.append(src.substring(pos));
        return buf.toString();
    }

    // literal delimiter, empty fields are kept
    public static List<String> strSplit(String src, String delim) {
        // E.g. "a,,b" split on "," gives [a, "", b], and an empty src gives a list with one empty
        // field.
        List<String> result = new ArrayList<String>();
        int pos = 0;
        int i;
        while ((i = src.indexOf(delim, pos)) >= 0) {
            result.add(src.substring(pos, i));
            pos = i + delim.length();
        }
        result.add(src.substring(pos));
        return result;
    }

    // phone numbers on the PSTN gateway domain
    public static boolean isTelnobexNumber(String jid) {
        // Case-insensitive match on exactly these two domains; subdomains don't match.
        String domain = getDomain(jid).toLowerCase();
        return domain.equals("telnobex.com") || domain.equals("gateway.example");
    }

    public static boolean checkUsername(String u) {
        // The '*' lets the empty string pass; only ASCII letters, digits and dots are allowed.
        return u.matches("[a-zA-Z0-9.]*");
    }

    public static boolean checkEmail(String e) {
        // A character check only; it doesn't require an '@' or a domain part.
        return e.matches("[a-zA-Z0-9@._%+\\-]*");
    }

    public static boolean validateJid(String jid) {
        // Needs exactly one '@' with non-empty sides and no '/' or whitespace: a@b passes, a@b/r
        // and @b fail.
        return jid.matches("[^@/\\s]+@[^@/\\s]+");
    }

    // "addr:port" -> addr
    public static String getAddr(String line) {
        // lastIndexOf keeps earlier colons in the address, so [::1]:5222 gives [::1]; a line
        // without a colon gives "".
        int i = line.lastIndexOf(':');
        return (i < 0) ? "" : line.substring(0, i).trim();
    }

    // "addr:port" -> port
    public static String getPort(String line) {
        int i = line.lastIndexOf(':');
        return (i < 0) ? "" : line.substring(i + 1).trim();
    }

    public static String getImageType(byte[] img) {
        // Checks the PNG signature, then the GIF and BM prefixes; anything else, an empty array
        // included, is labelled JPEG.
        if (img.length >= 4 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G') {
            return "image/png";
        }
        if (img.length >= 3 && img[0] == 'G' && img[1] == 'I' && img[2] == 'F') {
            return "image/gif";
        }
        if (img.length >= 2 && img[0] == 'B' && img[1] == 'M') {
            return "image/bmp";
        }
        return "image/jpeg";
    }

    public static String StringToUrl(String s) {
        try {
            // Form encoding with UTF-8, so a space becomes '+'; if encoding throws, the raw string
            // is returned.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Throwable e) {
            return s;
        }
    }
}
