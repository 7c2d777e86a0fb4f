/*
 * Holds one font's descriptive settings: its names, charset, code page, pitch, family class,
 * font-table index and style flags. Setting a charset also sets the code page from a fixed table.
 * equals and hashCode use the same six fields: charset, pitch, family, code page, name and family
 * name. compareTo orders by name, then code page, then index. getResolvedName supplies a standard
 * font name when none is stored. Instances come from defaults, a copy, a single name, or a model
 * that overrides only the fields it carries.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.FontAttributesModel;

/**
 * <p> Font information from header section.
 *
 */
public class FontAttributes implements Serializable, Comparable {
    /**
     * Values for family. getFamilyClass turns each into a lowercase class name; FAMILY_UNKNOWN and
     * any unlisted value fall to "modern". getResolvedName uses FAMILY_SWISS, FAMILY_MODERN,
     * FAMILY_ROMAN and FAMILY_TECH to pick a fallback name.
     */
    public static final int FAMILY_BIDI = 1;
    public static final int FAMILY_DECOR = 2;
    public static final int FAMILY_MODERN = 3;
    public static final int FAMILY_SWISS = 4;
    public static final int FAMILY_SCRIPT = 5;
    public static final int FAMILY_ROMAN = 6;
    public static final int FAMILY_TECH = 7;
    public static final int FAMILY_UNKNOWN = 8;

    /**
     * Values for pitch. This class only stores, prints and compares them.
     */
    public static final int PITCH_DEFAULT = 0;
    public static final int PITCH_FIXED = 1;
    public static final int PITCH_VARIABLE = 2;

    /**
     * Font charset.
     *
     * @serial
     */
    private int charset;

    /**
     * Font pitch (one of PITCH_*).
     *
     * @serial
     */
    private int pitch;

    /**
     * Font family (one of FAMILY_*).
     *
     * @serial
     */
    private int family;

    /**
     * Alternate font name.
     *
     * @serial
     */
    private String altName;

    /**
     * Actual font name.
     *
     * @serial
     */
    private String name;

    /**
     * The font family name.
     *
     * @serial
     */
    private String familyName;

    /**
     * Index of the font.
     *
     * @serial
     */
    private int index;

    /**
     * Code page of the font.
     *
     * @serial
     */
    private int codePage;

    /**
     * Is the font italic.
     *
     * @serial
     */
    private boolean italic;

    /**
     * Is the font bold.
     *
     * @serial
     */
    private boolean bold;

    /**
     * Is the font underlined.
     *
     * @serial
     */
    private boolean underline;

    /**
     * Is the font struck through.
     *
     * @serial
     */
    private boolean strikethrough;

    /**
     * Names start as empty strings rather than null, so name-based methods work on a fresh
     * instance. An empty name with FAMILY_UNKNOWN makes getResolvedName fall to its default,
     * "Arial".
     */
    public FontAttributes() {
        index = 0;
        charset = 1;
        codePage = 1252;
        pitch = PITCH_DEFAULT;
        family = FAMILY_UNKNOWN;
        familyName = altName = name = "";
        strikethrough = underline = bold = italic = false;
    }

    /**
     * Copies every field, including index and the style flags that equals ignores, so the copy is
     * equal to its source and also formats identically.
     */
    public FontAttributes(FontAttributes copy) {
        index = copy.index;
        charset = copy.charset;
        codePage = copy.codePage;
        pitch = copy.pitch;
        family = copy.family;
        altName = copy.altName;
        name = copy.name;
        familyName = copy.familyName;
        italic = copy.italic;
        bold = copy.bold;
        underline = copy.underline;
        strikethrough = copy.strikethrough;
    }

    /**
     * The one argument becomes name, altName and familyName, untrimmed, unlike setName. Family is
     * FAMILY_SWISS, so a blank argument still resolves to "Arial".
     */
    public FontAttributes(String name) {
        index = 0;
        charset = 1;
        codePage = 1252;
        pitch = PITCH_DEFAULT;
        family = FAMILY_SWISS;
        familyName = this.name = altName = name;
        strikethrough = underline = bold = italic = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontAttributes that = (FontAttributes) o;

        // Index, altName and the four style flags are not compared, so fonts that differ only in
        // bold or table index are equal.
        if (charset != that.charset) return false;
        if (pitch != that.pitch) return false;
        if (family != that.family) return false;
        if (codePage != that.codePage) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (familyName != null ? !familyName.equals(that.familyName) : that.familyName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same six fields that equals compares, in a 31-multiplier chain, so equal
        // objects hash alike.
        int result = charset;
        result = 31 * result + pitch;
        result = 31 * result + family;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (familyName != null ? familyName.hashCode() : 0);
        result = 31 * result + codePage;
        return result;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Every call also sets codePage from the table below. For example, setCharset(161) stores 161
     * and code page 1253.
     */
    public void setCharset(int cs) {
        charset = cs;

        switch (charset) {
            case 0:
                setCodePage(1252);
                break;
            case 1:
                // keep the current code page
                break;
            case 2:
                setCodePage(2); // Symbol
                break;
            case 128:
                setCodePage(932);
                break;
            case 129:
                setCodePage(949);
                break;
            case 134:
                setCodePage(936);
                break;
            case 136:
                setCodePage(950);
                break;
            case 161:
                setCodePage(1253);
                break;
            case 162:
                setCodePage(1254);
                break;
            case 163:
                setCodePage(1258);
                break;
            case 177:
                setCodePage(1255);
                break;
            case 178:
                setCodePage(1256);
                break;
            case 186:
                setCodePage(1257);
                break;
            case 204:
                setCodePage(1251);
                break;
            case 222:
                setCodePage(874);
                break;
            case 238:
                setCodePage(1250);
                break;
            default:
                // Any charset not listed above sets code page 0.
                setCodePage(0);
                break;
        }
    }

    public int getCharset() {
        return charset;
    }

    public void setCodePage(int cs) {
        codePage = cs;
    }

    public int getCodePage() {
        return codePage;
    }

    public void setPitch(int p) {
        pitch = p;
    }

    public int getPitch() {
        return pitch;
    }

    public void setAltName(String n) {
        altName = n;
    }

    public String getAltName() {
        return altName;
    }

    public void setFamily(int fam) {
        family = fam;
    }

    /**
     *
     * @return      one of FAMILY_*
     */
    public int getFamily() {
        return family;
    }

    public String getFamilyClass() {
        switch (family) {
            case FAMILY_BIDI:
                return "bidi";
            case FAMILY_DECOR:
                return "decor";
            case FAMILY_MODERN:
                return "modern";
            case FAMILY_SWISS:
                return "swiss";
            case FAMILY_SCRIPT:
                return "script";
            case FAMILY_ROMAN:
                return "roman";
            case FAMILY_TECH:
                return "tech";
            default:
                return "modern";
        }
    }

    public void setName(String n) {
        // Trims surrounding whitespace before storing. A null argument throws NullPointerException
        // from trim().
        name = n.trim();
    }

    /**
     * Strip a charset suffix (like " (Arabic)") from the font name.
     *
     * @param name The font name to strip (and trim).
     * @return The stripped and trimmed font name.
     */
    static public String stripCharsetSuffix(String name) {
        // Suffix matching is case-insensitive on the trimmed name. Only the last space-separated
        // word is cut, and only once. For example, " Arial CE " trims to "Arial CE", matches "
        // ce", and becomes "Arial". "Times New Roman (Arabic)" becomes "Times New Roman". Names
        // without a listed suffix are returned only trimmed.
        name = name.trim();
        String lowercase = name.toLowerCase();
        if (lowercase.endsWith(" (hebrew)") || lowercase.endsWith(" (arabic)") || lowercase.endsWith(" (vietnamese)")
                || lowercase.endsWith(" (thai)") || lowercase.endsWith(" ce") || lowercase.endsWith(" baltic") || lowercase.endsWith(" tur")
                || lowercase.endsWith(" greek") || lowercase.endsWith(" cyr")
                ) {
            name = name.substring(0, name.lastIndexOf(' ')).trim();
        }
        return name;
    }

    public String getResolvedName() {
        // A stored non-empty name always wins. The family switch is reached only for a null or
        // empty name.
        if (name != null && name.length() > 0)
            return name;

        switch (family) {
            case FAMILY_SWISS:
                return "Arial";
            case FAMILY_MODERN:
                return "Courier New";
            case FAMILY_ROMAN:
                return "Times New Roman";
            case FAMILY_TECH:
                return "Symbol";
            default:
                return "Arial";
        }
    }

    public String getName() {
        return name;
    }

    public void setFamilyName(String name) {
        familyName = name;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setItalic(boolean it) {
        italic = it;
    }


    public boolean isItalic() {
        return italic;
    }

    public void setBold(boolean it) {
        bold = it;
    }


    public boolean isBold() {
        return bold;
    }

    public void setUnderline(boolean it) {
        underline = it;
    }


    public boolean isUnderline() {
        return underline;
    }

    public void setStrikethrough(boolean it) {
        strikethrough = it;
    }


    public boolean isStrikethrough() {
        return strikethrough;
    }

    @Override
    public String toString() {
        // Produces "index-name;charset-codePage;pitch(family):altName". For example, index 3, name
        // "Arial", charset 0, code page 1252, pitch 2, family 4 and altName "Arial" give
        // "3-Arial;0-1252;2(4):Arial".
        StringBuffer buf = new StringBuffer();
        buf.append(Integer.toString(index));
        buf.append('-');
        buf.append(name);
        buf.append(';');
        buf.append(charset);
        buf.append('-');
        buf.append(codePage);
        buf.append(';');
        buf.append(pitch);
        buf.append('(');
        buf.append(family);
        buf.append("):");
        buf.append(altName);
        return buf.toString();
    }

    /**
     * Merge attributes.
     * @param attr     Attibutes to merge in.
     */
    public void merge(FontAttributes attr) {
        // Can only turn flags on, never off, so repeated merges build up the union of
        // strikethrough, bold and underline. Italic and every non-flag field stay as they are.
        if (attr.strikethrough)
            strikethrough = true;
        if (attr.bold)
            bold = true;
        if (attr.underline)
            underline = true;
    }

    /**
     * This compares this FontAttributes with the given FontAttributes:
     * first compares by name, then by codePage, and finally by index.
     *
     * @param o the given FontAttributes
     */
    @Override
    public int compareTo(Object o) {
        // Any argument that is not a FontAttributes throws ClassCastException.
        FontAttributes f = (FontAttributes) o;

        // Case-sensitive String ordering, so "Arial" sorts before "arial".
        int comp = name.compareTo(f.name);
        if (comp != 0) return comp;

        // A subtraction of code pages. For example, 932 against 1252 gives -320, so the lower code
        // page sorts first when names match.
        comp = codePage - f.codePage;
        if (comp != 0) return comp;

        // Index breaks the final tie, so entries with the same name and code page sort by
        // font-table position.
        return index - f.index;
    }

    /**
     * Create a FontAttributes from a document model class.
     * @param model the document model object
     */
    public FontAttributes(FontAttributesModel model) {
        // Each model field overrides only when non-null. Fields the model leaves null keep Java's
        // defaults (0, null or false), not the values the no-argument constructor would set.
        // Unlike setCharset, a model charset does not change codePage.
        if (model.charset != null)
            charset = model.charset;
        if (model.pitch != null)
            pitch = model.pitch;
        if (model.family != null)
            family = model.family;
        if (model.altName != null)
            altName = model.altName;
        if (model.name != null)
            name = model.name;
        if (model.familyName != null)
            familyName = model.familyName;
        if (model.index != null)
            index = model.index;
        if (model.codePage != null)
            codePage = model.codePage;
        if (model.italic != null)
            italic = model.italic;
        if (model.bold != null)
            bold = model.bold;
        if (model.underline != null)
            underline = model.underline;
        if (model.strikethrough != null)
            strikethrough = model.strikethrough;
    }
}
