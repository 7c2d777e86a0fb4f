package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * Represents the font information of the text.
 */
public final class XlsFont implements Serializable {
    /**
     * Values stored in vertAlign. When vertAlign is unset, getVertAlign reports VERT_BASELINE.
     */
    public static final int VERT_BASELINE = 0;
    public static final int VERT_SUPERSCRIPT = 1;
    public static final int VERT_SUBSCRIPT = 2;

    /**
     * All fields are public and final. The font and color objects they point to can be shared
     * between instances, since withOverrides passes them on unchanged.
     */
    public final net.evsavo.document.FontAttributes font;
    /**
     * One of the VERT_* constants in this class
     */
    public final Integer vertAlign;

    /**
     * The font size.
     */
    public final Integer size;
    public final net.evsavo.document.ColorProperty color;
    public final Boolean bold;
    public final Boolean italic;
    public final Boolean strikeout;
    public final Boolean underline;
    public final String scheme;

    /**
     * Constructs an XlsFont instance with default font attributes and all other attributes set to null.
     */
    public XlsFont() {
        // Only font gets a value. Null elsewhere means "not set", and the getters map it to false,
        // 20 or 0.
        this.font = new net.evsavo.document.FontAttributes();
        this.vertAlign = null;
        this.size = null;
        this.color = null;
        this.bold = null;
        this.italic = null;
        this.strikeout = null;
        this.underline = null;
        this.scheme = null;
    }

    /**
     * Constructs a font instance with the provide attributes.
     *
     * @param font       the font attributes
     * @param size       the font size
     * @param color      the text color
     * @param bold       true to indicate bold text, false otherwise
     * @param italic     true to indicate italic text, false otherwise
     * @param strike     true to indicate strikeout text, false otherwise
     * @param underlined true to indicate underlined text, false otherwise
     */
    public XlsFont(net.evsavo.document.FontAttributes font, Integer size, net.evsavo.document.ColorProperty color, Boolean bold, Boolean italic, Boolean strike, Boolean underlined) {
        // This form leaves vertAlign and scheme null.
        this.font = font;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.strikeout = strike;
        this.underline = underlined;
        this.color = color;
        this.vertAlign = null;
        this.scheme = null;
    }

    /**
     * Constructs a font instance will all explicit attributes.
     *
     * @param font       the font attributes
     * @param vertalign  the vertical alignment of the text, one of the VERT_* constants in this class
     * @param size       the font size
     * @param color      the text color
     * @param bold       true to indicate bold text, false otherwise
     * @param italic     true to indicate italic text, false otherwise
     * @param strike     true to indicate strikeout text, false otherwise
     * @param underlined true to indicate underlined text, false otherwise
     * @param scheme     the font scheme
     */
    public XlsFont(net.evsavo.document.FontAttributes font, Integer vertalign, Integer size, net.evsavo.document.ColorProperty color, Boolean bold, Boolean italic, Boolean strike, Boolean underlined, String scheme) {
        super();
        this.font = font;
        this.vertAlign = vertalign;
        this.size = size;
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.strikeout = strike;
        this.underline = underlined;
        this.scheme = scheme;
    }

    /**
     * Create a deep copy of the specified font.
     *
     * @param src the XlsFont instance to copy
     */
    public XlsFont(XlsFont src) {
        // Font and color are rebuilt through their own copy constructors. Integer, Boolean and
        // String values are immutable, so sharing them is enough.
        this.font = new net.evsavo.document.FontAttributes(src.font);
        this.size = src.size;
        this.bold = src.bold;
        this.italic = src.italic;
        this.strikeout = src.strikeout;
        this.underline = src.underline;
        this.color = new net.evsavo.document.ColorProperty(src.color);
        this.scheme = src.scheme;
        this.vertAlign = src.vertAlign;
    }

    /**
     * Returns a copy of this XlsFont instance, with any non-null parameters replacing
     * the existing values in the new instance.
     *
     * @param font   the font attributes, or null to use the value of the current instance
     * @param size   the font size, or null to use the value of the current instance
     * @param color  the text color, or null to use the value of the current instance
     * @param bold   true to indicate bold text, false to indicate non-bold text, or null to use
     *               the value of the current instance
     * @param italic true to indicate italic text, false to indicate non-italic text, or null to use
     *               the value of the current instance
     * @param strike true to indicate strikeout text, false to indicate non-strikeout text, or null to use
     *               the value of the current instance
     * @param underlined true to indicate underlined text, false to indicate non-underlined text, or null to use
     *               the value of the current instance
     * @param scheme the font scheme, or null to use the value of the current instance
     * @return a new XlsFont instance, with any non-null parameters replacing the existing values in the new instance
     */
    public XlsFont withOverrides(net.evsavo.document.FontAttributes font, Integer size, net.evsavo.document.ColorProperty color, Boolean bold, Boolean italic, Boolean strike, Boolean underlined, String scheme) {
        // vertAlign always comes from this instance and cannot be overridden. A null argument
        // keeps the current value, so this method cannot reset a field to null. Font and color
        // that are not overridden are the same objects as in this instance.
        return new XlsFont(font != null ? font : this.font, this.vertAlign, size != null ? size : this.size, color != null ? color : this.color, bold != null ? bold : this.bold, italic != null ? italic : this.italic, strike != null ? strike : this.strikeout, underlined != null ? underlined : this.underline, scheme != null ? scheme : this.scheme);
    }

    /**
     * Returns the font size.
     *
     * @return the font size, or 20 if no size is set
     */
    public int getSize() {
        return size == null ? 20 : size.intValue();
    }

    /**
     * Returns true if the font is bold, false otherwise.
     *
     * @return true if the font is bold, false otherwise
     */
    public boolean isBold() {
        // A null Boolean counts as false. The null test runs before unboxing, which would
        // otherwise throw.
        if (bold != null && bold)
            return true;
        return false;
    }

    /**
     * Return true if the font is italic, false otherwise.
     *
     * @return true if the font is italic, false otherwise
     */
    public boolean isItalic() {
        if (italic != null && italic)
            return true;
        return false;
    }

    /**
     * Returns true if the font is strikeout, false otherwise.
     *
     * @return true if the font is strikeout, false otherwise
     */
    public boolean isStrikeout() {
        if (strikeout != null && strikeout)
            return true;
        return false;
    }

    /**
     * Returns true if the font is underlined, false otherwise.
     *
     * @return true if the font is underlined, false otherwise
     */
    public boolean isUnderline() {
        if (underline != null && underline)
            return true;
        return false;
    }

    /**
     * Returns the vertical alignment of the text.
     *
     * @return one of the VERT_* constants in this class
     */
    public Integer getVertAlign() {
        // Never returns null; an unset value yields 0.
        return vertAlign == null ? 0 : vertAlign.intValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XlsFont xlsFont = (XlsFont) o;

        // scheme is not compared, so two fonts differing only in scheme are equal. hashCode leaves
        // scheme out as well, keeping the two consistent.
        if (font != null ? !font.equals(xlsFont.font) : xlsFont.font != null) return false;
        if (size != null ? !size.equals(xlsFont.size) : xlsFont.size != null) return false;
        if (color != null ? !color.equals(xlsFont.color) : xlsFont.color != null) return false;
        if (bold != null ? !bold.equals(xlsFont.bold) : xlsFont.bold != null) return false;
        if (italic != null ? !italic.equals(xlsFont.italic) : xlsFont.italic != null) return false;
        if (strikeout != null ? !strikeout.equals(xlsFont.strikeout) : xlsFont.strikeout != null) return false;
        if (underline != null ? !underline.equals(xlsFont.underline) : xlsFont.underline != null) return false;
        if (vertAlign != null ? !vertAlign.equals(xlsFont.vertAlign) : xlsFont.vertAlign != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, and each step multiplies by 31. For example, a null font and
        // size 11 give 31*0+11 = 11 after the second step. Overflow wraps silently.
        int result = font != null ? font.hashCode() : 0;
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (bold != null ? bold.hashCode() : 0);
        result = 31 * result + (italic != null ? italic.hashCode() : 0);
        result = 31 * result + (strikeout != null ? strikeout.hashCode() : 0);
        result = 31 * result + (underline != null ? underline.hashCode() : 0);
        result = 31 * result + (vertAlign != null ? vertAlign.hashCode() : 0);
        return result;
    }

    /**
     * Create an XlsFont from an XlsFontFields.  NOTE: This method does not copy
     * the source values, which can be a problem if the source object is used for
     * something else too.  Care must be taken in using this method.
     * @param fields the source fields data to copy from.
     */
    public XlsFont(net.evsavo.document.fields.XlsFontFields fields) {
        // Null source fields stay null, font included, unlike the no-argument constructor.
        // vertAlign is always null here.
        if (fields.font != null)
            this.font = fields.font;
        else
            this.font = null;
        if (fields.size != null)
            this.size = fields.size;
        else
            this.size = null;
        if (fields.color != null)
            this.color = fields.color;
        else
            this.color = null;
        if (fields.bold != null)
            this.bold = fields.bold;
        else
            this.bold = null;
        if (fields.italic != null)
            this.italic = fields.italic;
        else
            this.italic = null;
        if (fields.strikeout != null)
            this.strikeout = fields.strikeout;
        else
            this.strikeout = null;
        if (fields.underline != null)
            this.underline = fields.underline;
        else
            this.underline = null;
        if (fields.scheme != null)
            this.scheme = fields.scheme;
        else
            this.scheme = null;
        this.vertAlign = null;
    }
}
