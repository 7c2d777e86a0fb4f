package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.FontPropertyData;

/**
 * A property that represents the font on a piece of content.
 */
public final class FontProperty implements Serializable {

    /**
     * Fonts for four slots, with indices 0=ascii, 1=hAnsi, 2=cs and 3=eastAsia in getFont,
     * getTheme and withIndex. Each slot has a matching theme field. All fields are final, so every
     * change produces a new FontProperty.
     */
    private final String  ascii;
    private final String  hAnsi;
    private final String  cs;
    private final String  eastAsia;
    private final String  asciiTheme;
    private final String  hAnsiTheme;
    private final String  csTheme;
    private final String  eastAsiaTheme;
    private final Integer hint;

    /**
     * Construct a FontProperty of all settings null.
     */
    public FontProperty() {
        // Every field is null, so isEmpty() is true and merge() takes all its values from the
        // arguments.
        ascii = hAnsi = cs = eastAsia = null;
        asciiTheme = hAnsiTheme = csTheme = eastAsiaTheme = null;
        hint = null;
    }

    /**
     * Construct a FontProperty for a specific font.
     *
     * @param font The font.
     */
    public FontProperty(String font) {
        // One font fills all four slots and leaves the themes and the hint null.
        ascii = hAnsi = cs = eastAsia = font;
        asciiTheme = hAnsiTheme = csTheme = eastAsiaTheme = null;
        hint = null;
    }

    /**
     * Copy constructor.
     *
     * @param other Another FontProperty.
     */
    public FontProperty(FontProperty other) {
        ascii = other.ascii;
        hAnsi = other.hAnsi;
        cs = other.cs;
        eastAsia = other.eastAsia;
        asciiTheme = other.asciiTheme;
        hAnsiTheme = other.hAnsiTheme;
        csTheme = other.csTheme;
        eastAsiaTheme = other.eastAsiaTheme;
        hint = other.hint;
    }

    /**
     * Construct a FontProperty with specific values.
     */
    public FontProperty(String ascii, String hAnsi, String cs, String eastAsia,
                        String asciiTheme, String hAnsiTheme, String csTheme, String eastAsiaTheme, Integer hint) {
        this.ascii = ascii;
        this.hAnsi = hAnsi;
        this.cs = cs;
        this.eastAsia = eastAsia;
        this.asciiTheme = asciiTheme;
        this.hAnsiTheme = hAnsiTheme;
        this.csTheme = csTheme;
        this.eastAsiaTheme = eastAsiaTheme;
        this.hint = hint;
    }

    /**
     * Returns a copy with the given non-null values replacing the current ones. If a font is replaced and no
     * theme is given for it, its theme is cleared.
     *
     * @return the merged FontProperty.
     */
    public FontProperty merge(String ascii, String hAnsi, String cs, String eastAsia,
                              String asciiTheme, String hAnsiTheme, String csTheme, String eastAsiaTheme, Integer hint) {
        // A null argument keeps the current value, so merge can never clear a font or the hint. A
        // theme is cleared only when its font is replaced and no theme is given for it. Example:
        // current ascii "A" with asciiTheme "T". merge("B", nulls...) gives ascii "B" and
        // asciiTheme null. merge with ascii null keeps "T". An explicit theme always wins.
        return new FontProperty(
                ascii != null ? ascii : this.ascii,
                hAnsi != null ? hAnsi : this.hAnsi,
                cs != null ? cs : this.cs,
                eastAsia != null ? eastAsia : this.eastAsia,
                asciiTheme != null ? asciiTheme : ascii == null ? this.asciiTheme : null,
                hAnsiTheme != null ? hAnsiTheme : hAnsi == null ? this.hAnsiTheme : null,
                csTheme != null ? csTheme : cs == null ? this.csTheme : null,
                eastAsiaTheme != null ? eastAsiaTheme : eastAsia == null ? this.eastAsiaTheme : null,
                hint != null ? hint : this.hint);
    }

    /**
     * Return a copy with the font at the listed index changed.
     *
     * @param index   Index (0=ASCII, 1=hAnsi, 2=cs, 3=eastAsia)
     * @param newFont new font to set
     * @return the changed FontProperty, or this one for an unknown index.
     */
    public FontProperty withIndex(int index, String newFont) {
        // A null newFont changes nothing and returns an equal copy. An unknown index returns this
        // instance rather than throwing, unlike getFont and getTheme.
        switch (index) {
            case 0:
                return merge(newFont, null, null, null, null, null, null, null, null);
            case 1:
                return merge(null, newFont, null, null, null, null, null, null, null);
            case 2:
                return merge(null, null, newFont, null, null, null, null, null, null);
            case 3:
                return merge(null, null, null, newFont, null, null, null, null, null);
            default:
                return this;
        }
    }

    /**
     * Gets the default font
     *
     * @return Calibri font
     */
    public static FontProperty defaultFont() {
        // The hint is 0 here, not null, so this does not equal new FontProperty("Calibri"), whose
        // hint is null.
        return new FontProperty("Calibri", "Calibri", "Calibri", "Calibri", null, null, null, null, 0);
    }

    public boolean isEmpty() {
        // The hint is ignored, so a property holding only a hint still counts as empty, even
        // though equals() compares the hint.
        return (ascii == null && hAnsi == null && cs == null && eastAsia == null
                && asciiTheme == null && hAnsiTheme == null && csTheme == null && eastAsiaTheme == null);
    }

    /**
     * Returns the font of a given index.
     *
     * @param index The index for the font.
     * @return The font.
     */
    public String getFont(int index) {
        // Only indices 0 to 3 are valid. Any other index throws rather than returning null.
        switch (index) {
            case 0:
                return ascii;
            case 1:
                return hAnsi;
            case 2:
                return cs;
            case 3:
                return eastAsia;
            default:
                throw new IndexOutOfBoundsException("Unknown index " + index);
        }
    }

    /**
     * Returns the font theme of a given index.
     *
     * @param index The index for the font.
     * @return The font theme.
     */
    public String getTheme(int index) {
        switch (index) {
            case 0:
                return asciiTheme;
            case 1:
                return hAnsiTheme;
            case 2:
                return csTheme;
            case 3:
                return eastAsiaTheme;
            default:
                throw new IndexOutOfBoundsException("Unknown index " + index);
        }
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param o the reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FontProperty that = (FontProperty) o;

        // All nine fields take part in equals, with null equal only to null. hashCode must cover
        // the same fields.
        if (ascii != null ? !ascii.equals(that.ascii) : that.ascii != null) return false;
        if (hAnsi != null ? !hAnsi.equals(that.hAnsi) : that.hAnsi != null) return false;
        if (cs != null ? !cs.equals(that.cs) : that.cs != null) return false;
        if (eastAsia != null ? !eastAsia.equals(that.eastAsia) : that.eastAsia != null) return false;
        if (asciiTheme != null ? !asciiTheme.equals(that.asciiTheme) : that.asciiTheme != null) return false;
        if (hAnsiTheme != null ? !hAnsiTheme.equals(that.hAnsiTheme) : that.hAnsiTheme != null) return false;
        if (csTheme != null ? !csTheme.equals(that.csTheme) : that.csTheme != null) return false;
        if (eastAsiaTheme != null ? !eastAsiaTheme.equals(that.eastAsiaTheme) : that.eastAsiaTheme != null)
            return false;
        return !(hint != null ? !hint.equals(that.hint) : that.hint != null);
    }

    /**
     * Returns a hash code value for the object. This method is supported for the benefit of hash tables.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        // This uses the same nine fields, in the same order, as equals.
        int result = ascii != null ? ascii.hashCode() : 0;
        result = 31 * result + (hAnsi != null ? hAnsi.hashCode() : 0);
        result = 31 * result + (cs != null ? cs.hashCode() : 0);
        result = 31 * result + (eastAsia != null ? eastAsia.hashCode() : 0);
        result = 31 * result + (asciiTheme != null ? asciiTheme.hashCode() : 0);
        result = 31 * result + (hAnsiTheme != null ? hAnsiTheme.hashCode() : 0);
        result = 31 * result + (csTheme != null ? csTheme.hashCode() : 0);
        result = 31 * result + (eastAsiaTheme != null ? eastAsiaTheme.hashCode() : 0);
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        return result;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public String toString() {
        return "FontProperty{" +
                "ascii='" + ascii + '\'' +
                ", hAnsi='" + hAnsi + '\'' +
                ", cs='" + cs + '\'' +
                ", eastAsia='" + eastAsia + '\'' +
                ", asciiTheme='" + asciiTheme + '\'' +
                ", hAnsiTheme='" + hAnsiTheme + '\'' +
                ", csTheme='" + csTheme + '\'' +
                ", eastAsiaTheme='" + eastAsiaTheme + '\'' +
                ", hint=" + hint +
                '}';
    }

    /**
     * Returns the ascii font.
     *
     * @return the ascii
     */
    public String getAscii() {
        return ascii;
    }

    /**
     * Returns the hAnsi font.
     *
     * @return the hAnsi
     */
    public String getHAnsi() {
        return hAnsi;
    }

    /**
     * Returns the cs font.
     *
     * @return the cs
     */
    public String getCs() {
        return cs;
    }

    /**
     * Returns the eastAsia font.
     *
     * @return the eastAsia
     */
    public String getEastAsia() {
        return eastAsia;
    }

    /**
     * Returns the asciiTheme font.
     *
     * @return the asciiTheme
     */
    public String getAsciiTheme() {
        return asciiTheme;
    }

    /**
     * Returns the hAnsiTheme font.
     *
     * @return the hAnsiTheme
     */
    public String getHAnsiTheme() {
        return hAnsiTheme;
    }

    /**
     * Returns the csTheme font.
     *
     * @return the csTheme
     */
    public String getCsTheme() {
        return csTheme;
    }

    /**
     * Returns the eastAsiaTheme font.
     *
     * @return the eastAsiaTheme
     */
    public String getEastAsiaTheme() {
        return eastAsiaTheme;
    }

    /**
     * Returns the hint.
     *
     * @return the hint
     */
    public Integer getHint() {
        return hint;
    }

	/**
	 * data must not be null. Each field is copied as is, so a null in data stays null here.
	 */
	public FontProperty( FontPropertyData data)
	{
		if( data.ascii != null) ascii= data.ascii;
		else ascii=  null;
		if( data.hAnsi != null) hAnsi= data.hAnsi;
		else hAnsi=  null;
		if( data.cs != null) cs= data.cs;
		else cs=  null;
		if( data.eastAsia != null) eastAsia= data.eastAsia;
		else eastAsia=  null;
		if( data.asciiTheme != null) asciiTheme= data.asciiTheme;
		else asciiTheme=  null;
		if( data.hAnsiTheme != null) hAnsiTheme= data.hAnsiTheme;
		else hAnsiTheme=  null;
		if( data.csTheme != null) csTheme= data.csTheme;
		else csTheme=  null;
		if( data.eastAsiaTheme != null) eastAsiaTheme= data.eastAsiaTheme;
		else eastAsiaTheme=  null;
		if( data.hint != null) hint= data.hint;
		else hint=  null;
	}


}
