/*
 * Converts between Locale objects and hyphenated names, and picks fonts for text. getScriptKey
 * names the theme script of a locale from its language and country. getFontIndex scans the
 * characters of a run to choose one of four font slots, with the run's hint, language and code
 * page settling the characters that both latin and east asian fonts cover. toName writes the form
 * that toLocale reads, but only the language and country survive the round trip.
 */
package net.evsavo.util;

import java.util.Locale;

/**
 * Conversions between locales and their names, and the script and font slot that text in a
 * locale uses.
 */
public class LocaleUtil {

    /** Font slots of a run: ascii, high ansi, east asian and complex script. */
    private static final int FONT_ASCII = 0;
    private static final int FONT_HANSI = 1;
    private static final int FONT_EAST_ASIA = 2;
    private static final int FONT_CS = 3;

    /** The hint value that gives shared characters to the east asian font. */
    private static final int HINT_EAST_ASIA = 1;

    /**
     * Builds a locale from a name such as "en-US", "de_DE" or "fr". Null or empty gives the
     * default locale.
     */
    public static Locale toLocale(String name) {
        if (name == null || name.trim().length() == 0)
            return Locale.getDefault();
        // Splits on both - and _, so "en-US" and "en_US" give the same locale.
        String[] parts = name.trim().split("[-_]");
        if (parts.length == 1)
            return new Locale(parts[0]);
        if (parts.length == 2)
            return new Locale(parts[0], parts[1]);
        // With three or more parts the third becomes the variant, e.g. "ja_JP_JP" gives variant
        // JP, and any further parts are dropped.
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * The name of a locale in the form "en-US" (or "en" with no country), as toLocale reads it.
     */
    public static String toName(Locale locale) {
        // The variant is never written, so toLocale(toName(l)) loses it; a locale with a country
        // but an empty language writes "-US".
        if (locale.getCountry().length() == 0)
            return locale.getLanguage();
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * Same result as toName.
     */
    public static String toLocaleName(Locale locale) {
        return toName(locale);
    }

    /**
     * The script code (as a theme keys its fonts, e.g. "Jpan" or "Arab") of the text of a
     * locale, or "" when the locale uses the latin fonts.
     */
    public static String getScriptKey(Locale locale) {
        if (locale == null)
            return "";
        // A script set on the locale wins over the language tables below.
        if (locale.getScript().length() > 0)
            return locale.getScript();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (lang.equals("ja"))
            return "Jpan";
        if (lang.equals("ko"))
            return "Hang";
        // Taiwan, Hong Kong and Macau give Hant; any other country, or none, gives Hans.
        if (lang.equals("zh"))
            return (country.equals("TW") || country.equals("HK") || country.equals("MO")) ? "Hant" : "Hans";
        if (lang.equals("ar") || lang.equals("fa") || lang.equals("ur"))
            return "Arab";
        // Both he and the older code iw are matched, since a Java locale may report either.
        if (lang.equals("he") || lang.equals("iw") || lang.equals("yi"))
            return "Hebr";
        if (lang.equals("th"))
            return "Thai";
        if (lang.equals("el"))
            return "Grek";
        if (lang.equals("ru") || lang.equals("uk") || lang.equals("bg") || lang.equals("be") || lang.equals("mk") || lang.equals("sr"))
            return "Cyrl";
        if (lang.equals("hi") || lang.equals("mr") || lang.equals("ne") || lang.equals("sa"))
            return "Deva";
        // Any other language, an empty one included, uses the latin fonts.
        return "";
    }

    /**
     * The font slot (0 ascii, 1 high ansi, 2 east asian, 3 complex script) for a run of text.
     * Right-to-left text and complex script characters use the complex script font, east asian
     * characters the east asian font, and the characters that both share (the hint decides)
     * follow the hint, or the language when the hint is not set.
     *
     * @param text the text of the run.
     * @param ltr true for left-to-right text.
     * @param hint the font hint of the run.
     * @param lang the language of the run, such as "EN-US".
     * @param codepage the code page of the run, such as "CP1252".
     */
    public static int getFontIndex(String text, boolean ltr, int hint, String lang, String codepage) {
        // A right-to-left run takes the complex script font before any character is looked at.
        if (!ltr)
            return FONT_CS;
        // A language counts as east asian by a case-insensitive JA, ZH or KO prefix.
        boolean eastAsianLang = lang != null && (lang.toUpperCase().startsWith("JA") || lang.toUpperCase().startsWith("ZH") || lang.toUpperCase().startsWith("KO"));
        // slot only rises: each shared character raises it to 2 when the hint is 1 or, for an east
        // asian language, at U+2000 and above, and otherwise to 1 if it is still 0; e.g. café in
        // EN-US with hint 0 gives 1.
        int slot = FONT_ASCII;
        for (int i = 0; text != null && i < text.length(); i++) {
            char ch = text.charAt(i);
            // ASCII characters never change the slot, so a null, empty or all-ASCII run gives 0.
            if (ch < 0x80)
                continue;
            // The first character that is complex script (Hebrew through Sinhala, Thai, the Hebrew
            // and Arabic presentation forms) or east asian (Jamo, CJK through Hangul syllables,
            // compatibility ideographs, fullwidth forms) ends the scan and decides the whole run.
            if ((ch >= 0x0590 && ch <= 0x0DFF) || (ch >= 0x0E00 && ch <= 0x0E7F) || (ch >= 0xFB1D && ch <= 0xFDFF) || (ch >= 0xFE70 && ch <= 0xFEFF))
                return FONT_CS;
            if ((ch >= 0x1100 && ch <= 0x11FF) || (ch >= 0x2E80 && ch <= 0xD7AF) || (ch >= 0xF900 && ch <= 0xFAFF) || (ch >= 0xFF00 && ch <= 0xFFEF))
                return FONT_EAST_ASIA;
            // shared characters (latin-1 and general punctuation) go by the hint
            if (hint == HINT_EAST_ASIA || (eastAsianLang && ch >= 0x2000))
                slot = FONT_EAST_ASIA;
            else if (slot == FONT_ASCII)
                slot = FONT_HANSI;
        }
        // A high ansi result moves to the east asian font for an east asian language whose code
        // page is not CP1252, e.g. café in JA-JP with CP932 gives 2; a null code page keeps 1.
        if (slot == FONT_HANSI && codepage != null && !codepage.equalsIgnoreCase("CP1252") && eastAsianLang)
            slot = FONT_EAST_ASIA;
        return slot;
    }

    /**
     * Same result as getFontIndex.
     */
    public static int regionFor(String text, boolean ltr, int hint, String lang, String codepage) {
        return getFontIndex(text, ltr, hint, lang, codepage);
    }
}
