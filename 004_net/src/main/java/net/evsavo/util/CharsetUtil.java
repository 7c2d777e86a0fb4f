/*
 * Turns a Windows code page number into a charset name: a fixed switch covers the Unicode and East
 * Asian pages, other pages get a built name that is kept only if the running JVM supports it, and
 * "utf-8" is the answer whenever nothing fits.
 */
package net.evsavo.util;

import java.nio.charset.Charset;

/**
 * Names of the character sets that match Windows code pages, in the form that HTML output writes
 * and that Java writers accept.
 */
public class CharsetUtil {

    /**
     * The charset name of a Windows code page: 1252 gives "windows-1252", 932 "shift_jis", 65001
     * "utf-8". A code page that Java does not know gives "utf-8".
     */
    public static String toCharsetName(int codePage) {
        switch (codePage) {
            case 65001: return "utf-8";
            case 1200: return "utf-16le";
            case 1201: return "utf-16be";
            case 20127: return "us-ascii";
            case 28591: return "iso-8859-1";
            case 932: return "shift_jis";
            case 936: return "gbk";
            case 949: return "euc-kr";
            case 950: return "big5";
            case 51932: return "euc-jp";
        }
        // Pages 874 and 1250 to 1258 take the "windows-" prefix and all others "cp", so 1251
        // builds "windows-1251" and 850 builds "cp850".
        String name = (codePage == 874 || (codePage >= 1250 && codePage <= 1258)) ? "windows-" + codePage : "cp" + codePage;
        try {
            if (Charset.isSupported(name))
                return name;
        } catch (IllegalArgumentException e) {
            // not a legal charset name
        }
        // Reached when the built name is unsupported, or when Charset.isSupported rejects it as an
        // illegal name.
        return "utf-8";
    }
}
