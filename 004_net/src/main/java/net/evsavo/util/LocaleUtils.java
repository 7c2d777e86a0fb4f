/*
 * Converts between Windows LCIDs and Java locales using two maps filled once in the static block
 * and only read afterwards: full ids to language-region tags, and primary language ids to
 * two-letter codes derived from the first table. Lookups from an id try the full id, then its
 * primary language, then fall back to the default locale. The reverse direction scans the same
 * maps, first by tag and then by language, and ends at 0x0400.
 */
package net.evsavo.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Locales from the Windows language ids (LCIDs) that RTF and the Office formats write, such as
 * \lang1033 for English (United States).
 */
public class LocaleUtils {

    /** LCID to language tag, for the ids that name a language and region. */
    private static final Map<Integer, String> LCID_TAGS = new HashMap<Integer, String>();

    /** Primary language id (the low ten bits of an LCID) to language code. */
    private static final Map<Integer, String> PRIMARY_LANGUAGES = new HashMap<Integer, String>();

    static {
        Object[][] lcids = {
            {0x0401, "ar-SA"}, {0x0402, "bg-BG"}, {0x0403, "ca-ES"}, {0x0404, "zh-TW"}, {0x0405, "cs-CZ"},
            {0x0406, "da-DK"}, {0x0407, "de-DE"}, {0x0408, "el-GR"}, {0x0409, "en-US"}, {0x040A, "es-ES"},
            {0x040B, "fi-FI"}, {0x040C, "fr-FR"}, {0x040D, "he-IL"}, {0x040E, "hu-HU"}, {0x040F, "is-IS"},
            {0x0410, "it-IT"}, {0x0411, "ja-JP"}, {0x0412, "ko-KR"}, {0x0413, "nl-NL"}, {0x0414, "nb-NO"},
            {0x0415, "pl-PL"}, {0x0416, "pt-BR"}, {0x0418, "ro-RO"}, {0x0419, "ru-RU"}, {0x041A, "hr-HR"},
            {0x041B, "sk-SK"}, {0x041C, "sq-AL"}, {0x041D, "sv-SE"}, {0x041E, "th-TH"}, {0x041F, "tr-TR"},
            {0x0420, "ur-PK"}, {0x0421, "id-ID"}, {0x0422, "uk-UA"}, {0x0423, "be-BY"}, {0x0424, "sl-SI"},
            {0x0425, "et-EE"}, {0x0426, "lv-LV"}, {0x0427, "lt-LT"}, {0x0429, "fa-IR"}, {0x042A, "vi-VN"},
            {0x042B, "hy-AM"}, {0x042D, "eu-ES"}, {0x042F, "mk-MK"}, {0x0436, "af-ZA"}, {0x0437, "ka-GE"},
            {0x0439, "hi-IN"}, {0x043E, "ms-MY"}, {0x0441, "sw-KE"}, {0x0445, "bn-IN"}, {0x0449, "ta-IN"},
            {0x0456, "gl-ES"}, {0x0804, "zh-CN"}, {0x0807, "de-CH"}, {0x0809, "en-GB"}, {0x080A, "es-MX"},
            {0x080C, "fr-BE"}, {0x0810, "it-CH"}, {0x0813, "nl-BE"}, {0x0814, "nn-NO"}, {0x0816, "pt-PT"},
            {0x081D, "sv-FI"}, {0x0C04, "zh-HK"}, {0x0C07, "de-AT"}, {0x0C09, "en-AU"}, {0x0C0A, "es-ES"},
            {0x0C0C, "fr-CA"}, {0x1004, "zh-SG"}, {0x1007, "de-LU"}, {0x1009, "en-CA"}, {0x100C, "fr-CH"},
            {0x1409, "en-NZ"}, {0x1809, "en-IE"}, {0x1C09, "en-ZA"}, {0x2C0A, "es-AR"}, {0x4009, "en-IN"},
        };
        for (Object[] entry : lcids) {
            LCID_TAGS.put((Integer) entry[0], (String) entry[1]);
            // the first id listed for a primary language gives that language's code
            int primary = ((Integer) entry[0]).intValue() & 0x3FF;
            // Because 0x0809 & 0x3FF is 0x009, the same as 0x0409, en-GB adds nothing here and
            // "en" comes from en-US; the code is the tag's first two letters.
            if (!PRIMARY_LANGUAGES.containsKey(primary))
                PRIMARY_LANGUAGES.put(primary, ((String) entry[1]).substring(0, 2));
        }
    }

    /**
     * The locale of an LCID. An id that names no known region gives the locale of its primary
     * language; an unknown language gives the default locale.
     */
    public static Locale fromLcid(int lcid) {
        // The mask keeps the low 16 bits, so 0x10407 is looked up as 0x0407 and gives de-DE.
        String tag = LCID_TAGS.get(lcid & 0xFFFF);
        if (tag != null)
            return Locale.forLanguageTag(tag);
        // An unlisted id still reaches its language: 0x1407 masks to primary 0x007, which maps to
        // "de", so the result is a locale with language "de" and no country.
        String language = PRIMARY_LANGUAGES.get(lcid & 0x3FF);
        if (language != null)
            return new Locale(language);
        return Locale.getDefault();
    }

    /**
     * The LCID of a locale, the inverse of fromLcid: the id of its language and region, else the
     * first id of its language. A null or unknown locale gives 1024 (no language).
     */
    public static int toLcid(Locale locale) {
        if (locale == null)
            return 0x0400;
        // Locale("en", "GB") builds "en-GB" and returns 0x0809 from the first loop; a locale with
        // no country builds "en-", which matches no tag and falls through to the language search.
        String tag = locale.getLanguage() + "-" + locale.getCountry();
        Integer primaryMatch = null;
        for (Map.Entry<Integer, String> entry : LCID_TAGS.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(tag))
                return entry.getKey().intValue();
        }
        // Finds the primary id of the language and prefers that id plus 0x0400 when the table
        // lists it: "de" gives 0x007, 0x0407 is listed, so 1031 is returned.
        for (Map.Entry<Integer, String> entry : PRIMARY_LANGUAGES.entrySet()) {
            if (entry.getValue().equals(locale.getLanguage()))
                primaryMatch = LCID_TAGS.containsKey(entry.getKey() | 0x0400) ? entry.getKey() | 0x0400 : entry.getKey();
        }
        return (primaryMatch != null) ? primaryMatch.intValue() : 0x0400;
    }

    /** The language code ("en", "de", ...) of an LCID. */
    public static String getLanguage(int lcid) {
        // Goes through fromLcid, so an unknown id gives the default locale's language.
        return fromLcid(lcid).getLanguage();
    }

    /** The locale of a language and a country code; an empty or null country gives the language alone. */
    public static Locale getLocale(String language, String country) {
        if (country == null || country.length() == 0)
            return new Locale(language);
        return new Locale(language, country);
    }
}
