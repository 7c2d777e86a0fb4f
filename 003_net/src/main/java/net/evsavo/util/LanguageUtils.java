/*
 * Picks the ANSI code page for a Windows language id by splitting the id into primary language and
 * sublanguage and switching on the primary language; the sublanguage chooses between two pages
 * only for Chinese, the Croatian and Serbian group and Azeri, and every primary language not
 * listed falls back to 1252.
 */
package net.evsavo.util;

/**
 * The Windows ANSI code page that text of a language is written in, from the language id (LCID)
 * that RTF gives with \lang, such as 1041 (Japanese) giving 932. The RTF reader reads the bytes of
 * the following text in that code page.
 */
public class LanguageUtils {

    /**
     * @param lcid the Windows language id.
     * @return the ANSI code page of the language, or 0 when the id names no language.
     */
    public static int getFontCollection(int lcid) {
        // The low ten bits are the primary language and the next six the sublanguage; both masks
        // drop anything above bit 15, so 0x10411 reads exactly like 0x0411.
        int primary = lcid & 0x3FF;
        int sub = (lcid >> 10) & 0x3F;
        switch (primary) {
            // Any id whose primary language is zero gives 0, whatever its sublanguage, so 0x0400
            // gives 0 just as 0 does.
            case 0x00:
                return 0;
            case 0x11: // Japanese
                return 932;
            case 0x04: // Chinese: Taiwan, Hong Kong and Macau write traditional characters
                // 0x0404 has sublanguage 1 and gives 950; 0x0804 has sublanguage 2 and gives 936,
                // as does every sublanguage not listed.
                return (sub == 0x01 || sub == 0x03 || sub == 0x05) ? 950 : 936;
            case 0x12: // Korean
                return 949;
            case 0x1E: // Thai
                return 874;
            case 0x2A: // Vietnamese
                return 1258;
            case 0x1A: // Croatian, Serbian and Bosnian: the Cyrillic forms use 1251
                return (sub == 0x03 || sub == 0x07) ? 1251 : 1250;
            case 0x05: case 0x0E: case 0x15: case 0x18: case 0x1B: case 0x1C: case 0x24:
                // Czech, Hungarian, Polish, Romanian, Slovak, Albanian, Slovenian
                return 1250;
            case 0x02: case 0x19: case 0x22: case 0x23: case 0x2F: case 0x3F: case 0x40:
            case 0x44: case 0x50:
                // Bulgarian, Russian, Ukrainian, Belarusian, Macedonian, Kazakh, Kyrgyz, Tatar,
                // Mongolian
                return 1251;
            case 0x08: // Greek
                return 1253;
            case 0x1F: // Turkish
                return 1254;
            case 0x2C: // Azeri: Latin 1254, Cyrillic 1251
                return (sub == 0x02) ? 1251 : 1254;
            case 0x0D: // Hebrew
                return 1255;
            case 0x01: case 0x20: case 0x29: // Arabic, Urdu, Farsi
                return 1256;
            case 0x25: case 0x26: case 0x27: // Estonian, Latvian, Lithuanian
                return 1257;
            // English lands here, e.g. 0x0409 has primary 0x09 and gets 1252.
            default:
                return 1252;
        }
    }
}
