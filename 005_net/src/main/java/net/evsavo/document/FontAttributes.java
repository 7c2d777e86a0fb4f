package net.evsavo.document;

import java.io.Serializable;

/**
 * Class to hold a font attributes.
 */
public class FontAttributes  implements Serializable, Comparable {

    public static final int FAMILY_BIDI = 1;
    public static final int FAMILY_DECORATIVE = 2;
    public static final int FAMILY_MONOSPACE = 3;
    public static final int FAMILY_SWISS_SANSERIF = 4;
    public static final int FAMILY_SCRIPT = 5;
    public static final int FAMILY_ROMAN_SERIF = 6;
    public static final int FAMILY_SYMBOL = 7;
    public static final int FAMILY_AUTO = 8;

    public static final int PITCH_DEFAULT = 0;
    public static final int PITCH_FIXED = 1;
    public static final int PITCH_VARIABLE = 2;

    private int num; // RTF: index of font from fonttbl.
    private int charset; // RTF: index from fcharset.
    private int codepage; // code page (1252, 932, etc).
    private int pitch; // PITCH_...
    private int family; // FAMILY_...
    private String name; // font name.
    private String altName; // alternate name of the font.
    private String panose;

    private boolean used; // true if used.

    private boolean boldUsed; // true if used as bold.
    private boolean italicUsed; // true if used as italic.
    private boolean bothUsed; // true if used as bold and italic.

    /**
     * Equality covers charset, codepage, pitch, family, name and altName. num, panose and the used
     * flags are ignored, so the same font at two table indices compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof FontAttributes)) return false;
        FontAttributes f2 = (FontAttributes) o;

        if(charset != f2.charset) return false;
        if(codepage != f2.codepage) return false;
        if(pitch != f2.pitch) return false;
        if(family != f2.family) return false;
        if(!name.equals(f2.name)) return false;
        // Rejects a pair where exactly one altName is null, so the next line only compares two
        // non-null names or two nulls.
        if(altName == null && f2.altName != null || altName != null && f2.altName == null) return false;
        if(altName != null && !altName.equals(f2.altName)) return false;
        return true;
    }

    /**
     * Uses a subset of the fields equals compares, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        return charset ^ codepage ^ pitch ^ family ^ name.hashCode();
    }

    /**
     * An empty name with FAMILY_AUTO makes getName return "Arial" until a name is set.
     */
    public FontAttributes() {
        num = 0;
        charset = 1;
        codepage = 1252;
        pitch = PITCH_DEFAULT;
        family = FAMILY_AUTO;
        altName = "";
        name = "";
        panose = "";
        bothUsed = false;
        italicUsed = false;
        boldUsed = false;
        used = false;
    }

    public FontAttributes(FontAttributes fa) {
        num = fa.num;
        charset = fa.charset;
        codepage = fa.codepage;
        pitch = fa.pitch;
        family = fa.family;
        panose = fa.panose;
        name = fa.name;
        altName = fa.altName;
        used = fa.used;
        boldUsed = fa.boldUsed;
        italicUsed = fa.italicUsed;
        bothUsed = fa.bothUsed;
    }

    /**
     * The same string fills name, altName and panose. Family is swiss rather than auto.
     */
    public FontAttributes(String name) {
        num = 0;
        charset = 1;
        codepage = 1252;
        pitch = PITCH_DEFAULT;
        family = FAMILY_SWISS_SANSERIF; // not sure what is best?
        altName = name;
        this.name = name;
        panose = name;  // makes it easy
        bothUsed = false;
        italicUsed = false;
        boldUsed = false;
        used = false;
    }

    public void setNum(int value) {
        num = value;
    }

    /**
     * Return this objects RTF index.
     * @return The RTF index of this font or 0.
     */
    public int getNum() {
        return num;
    }

    /**
     * Set the RTF charset - will set the codepage. Should only be called with actual rtf charset numbers (as used in rtf and doc).
     * @param charSet The RTF charset.
     */
    public void setCharset(int charSet) {
        // The charset is stored as given. Charset 1 keeps the current codepage, and any value not
        // listed sets codepage 0. Example: setCharset(128) stores 128 and sets codepage 932.
        charset = charSet;
        switch(charSet) {
            case 0: setCodepage(1252); break;
            case 1: break;
            case 2: setCodepage(2); break;
            case 128: setCodepage(932); break;
            case 129: setCodepage(949); break;
            case 134: setCodepage(936); break;
            case 136: setCodepage(950); break;
            case 161: setCodepage(1253); break;
            case 162: setCodepage(1254); break;
            case 163: setCodepage(1258); break;
            case 177: setCodepage(1255); break;
            case 178: setCodepage(1256); break;
            case 186: setCodepage(1257); break;
            case 204: setCodepage(1251); break;
            case 222: setCodepage(874); break;
            case 238: setCodepage(1250); break;
            default: setCodepage(0); break;
        }
    }

    /**
     * Return this objects charset - this is the true RFT charset, not a codepage.
     * @return The RTF charset.
     */
    public int getCharset() {
        return charset;
    }

    /**
     * Set the codepage to be used for this font.
     * @param codepage_p The code page to be used (1252, 932, etc).
     */
    public void setCodepage(int codepage_p) {
        codepage = codepage_p;
    }

    /**
     * Return this objects codepage.
     * @return The code page assigned to this font.
     */
    public int getCodepage() {
        return codepage;
    }

    public void setPitch(int pitch_p) {
        pitch = pitch_p;
    }

    public int getPitch() {
        return pitch;
    }

    /**
     * @param panose The panose.
     */
    public void setPanose(String panose) {
        this.panose = panose;
    }

    public String getPanose() {
        return panose;
    }

    /**
     * Set the font family - controls name when no name specified.
     * @param family_p Once of FAMILY_...
     */
    public void setFamily(int family_p) {
        family = family_p;
    }

    /**
     * @return  FAMILY_...
     */
    public int getFamily() {
        return family;
    }

    /**
    * Family - one of "bidi", "decor", "modern", "roman", "script", "swiss" or "tech".
    */
    public String getRtfFamily() {
        // FAMILY_AUTO and any unknown value fall to "modern", the same as FAMILY_MONOSPACE.
        switch(family) {
            case FAMILY_BIDI: return "bidi";
            case FAMILY_DECORATIVE: return "decor";
            case FAMILY_MONOSPACE: return "modern";
            case FAMILY_ROMAN_SERIF: return "roman";
            case FAMILY_SCRIPT: return "script";
            case FAMILY_SWISS_SANSERIF: return "swiss";
            case FAMILY_SYMBOL: return "tech";
            default: return "modern";
        }
    }

    /**
     * Set the font name, trimmed.
     *
     * @param name_p Font name.
     */
    public void setName(String name_p) {
        // Trims the argument, so a null name throws NullPointerException.
        name = name_p.trim();
    }

    public static String getBaseName(String name) {
        // Trimming first lets a suffix match even with trailing spaces. The match is
        // case-insensitive, but the cut is made on the original string.
        name = name.trim();
        String tmp = name.toLowerCase();
        // At most one trailing token is stripped. lastIndexOf finds the right cut because each
        // suffix contains only its leading space. Example: "Arial CE" gives "Arial", and "Times
        // New Roman Cyr" gives "Times New Roman".
        if(tmp.endsWith(" (hebrew)") || tmp.endsWith(" (arabic)") || tmp.endsWith(" (vietnamese)") || tmp.endsWith(" (thai)") ||
                tmp.endsWith(" ce") || tmp.endsWith(" baltic") || tmp.endsWith(" tur") || tmp.endsWith(" greek") ||
                tmp.endsWith(" cyr"))
            name = name.substring(0, name.lastIndexOf(' ')).trim();
        return name;
    }

    /**
     * Return the set name for this font, or a default based on family if the name is null or blank.
     * @return The font name.
     */
    public String getName() {
        // A null or empty name falls back by family. Families without a case here, such as script,
        // get "Arial".
        if (name != null && name.length() > 0)
            return name;
        switch(family) {
            case FAMILY_AUTO: return "Arial";
            case FAMILY_SWISS_SANSERIF: return "Arial";
            case FAMILY_MONOSPACE: return "Courier New";
            case FAMILY_ROMAN_SERIF: return "Times New Roman";
            case FAMILY_SYMBOL: return "Symbol";
            default: return "Arial";
        }
    }

    /**
     * Return the font name as set by setName ignoring defaults.
     * @return The font name.
     */
    public String getRealName() {
        // May be empty. Unlike getName, it never substitutes a family default.
        return name;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    public String getAltName() {
        return altName;
    }

    /**
     * Set if this font is used at all.
     * @param used True to force this font to be used.
     */
    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Return true if this font is used at all.
     * @return True if this font is used.
     */
    public boolean isUsed() {
        return used;
    }

    /**
     *
     * Set if bold is used.
     * @param bold True if bold used.
     */
    public void setBoldUsed(boolean bold) {
        boldUsed = bold;
    }

    /**
     * Return true if bold is used.
     * @return True if bold used.
     */
    public boolean isBoldUsed() {
        return boldUsed;
    }

    /**
     * Set if italic is used.
     * @param italic True if to be set italic.
     */
    public void setItalicUsed(boolean italic) {
        italicUsed = italic;
    }

    /**
     * Return true if italic is used.
     * @return True if italic is used.
     */
    public boolean isItalicUsed() {
        return italicUsed;
    }

    /**
     * Set both bold and italic used.
     * @param bothUsed True if both bold and italic is used.
     */
    public void setBothUsed(boolean bothUsed) {
        this.bothUsed = bothUsed;
    }

    /**
     * Return true if both bold and italic is used.
     * @return True if used.
     */
    public boolean isBothUsed() {
        return bothUsed;
    }

    @Override
    public String toString() {
        // Example: num 3, name Arial, charset 0, codepage 1252, pitch 0, family 4 and an empty
        // panose give "3-Arial;0-1252;0(4):".
        return Integer.toString(num) + '-' + name + ";" + charset + '-' + codepage + ";" + pitch + '(' + family + "):" + panose;
    }

    /**
     * Add the used attributes of a font to a font with the same name.
     * @param fa The font to merge.
     */
    public void mergeUsed(FontAttributes fa) {
        // Flags are only ever turned on, never cleared. used itself is not merged.
        if(fa.bothUsed) bothUsed = true;
        if(fa.boldUsed) boldUsed = true;
        if(fa.italicUsed) italicUsed = true;
        // Bold from one font and italic from another together count as both. Example: this font
        // bold and fa italic gives bothUsed true.
        if(boldUsed && italicUsed) bothUsed = true;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a FontAttributes. Orders by name,
        // then codepage, then num, and num takes no part in equals.
        FontAttributes f2 = (FontAttributes) o;
        int rc = name.compareTo(f2.name);
        if(rc != 0) return rc;
        rc = codepage - f2.codepage;
        if(rc != 0) return rc;
        return num - f2.num;
    }

}
