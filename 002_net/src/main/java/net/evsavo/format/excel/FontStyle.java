/*
 * Holds the font attributes of one run of cell text and compares two such runs. Three constructors
 * set every field: one from explicit values, one with defaults, and one as a copy of another
 * style. sameAs compares only the attributes that belong on a Font element: size, face, family,
 * color and background color. equals also checks the bold, italic, underline, superscript and
 * subscript flags, so two styles can pass sameAs but fail equals.
 */
package net.evsavo.format.excel;

public class FontStyle {
    protected String face;
    protected String family;
    protected int size;
    protected ExcelColor color;
    protected ExcelColor backColor;
    protected boolean bold;
    protected boolean italic;
    protected int underline;
    protected boolean superscript;
    protected boolean subscript;

    public FontStyle(String font, String family, int size, ExcelColor color, ExcelColor backColor, boolean bold, boolean italic, int underline, boolean superscript, boolean subscript) {
        this.face = font;
        this.family = family;
        this.size = size;
        this.color = color;
        this.backColor = backColor;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.superscript = superscript;
        this.subscript = subscript;
    }

    /**
     * Defaults to size 10, which RichText treats as the default size and so leaves out of the Size
     * attribute; every other field is null, false or 0.
     */
    public FontStyle() {
        this.face = null;
        this.family = null;
        this.size = 10;
        this.color = null;
        this.backColor = null;
        this.bold = false;
        this.italic = false;
        this.underline = 0;
        this.superscript = false;
        this.subscript = false;
    }

    /**
     * Copies field by field, so the two ExcelColor references are shared with the source style
     * rather than duplicated.
     */
    public FontStyle(FontStyle style) {
        this.face = style.face;
        this.family = style.family;
        this.size = style.size;
        this.color = style.color;
        this.backColor = style.backColor;
        this.bold = style.bold;
        this.italic = style.italic;
        this.underline = style.underline;
        this.superscript = style.superscript;
        this.subscript = style.subscript;
    }

    public String getFace() {
        return face;
    }

    public String getFamily() {
        return family;
    }

    public int getSize() {
        return size;
    }

    public ExcelColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public int getUnderline() {
        return underline;
    }

    public boolean isSuperscript() {
        return superscript;
    }

    public boolean isSubscript() {
        return subscript;
    }

    /**
     * Ignores the style flags, so a bold and a plain style of the same font match. For each
     * nullable field, two nulls count as equal, one null counts as different, and otherwise equals
     * decides. The argument must not be null, because its size is read first.
     */
    public boolean sameAs(FontStyle style) {
        if (size != style.size)
            return false;
        if (face != null) {
            if (style.face == null)
                return false;
            if (!face.equals(style.face))
                return false;
        }
        else if (style.face != null)
            return false;

        if (family != null) {
            if (style.family == null)
                return false;
            if (!family.equals(style.family))
                return false;
        }
        else if (style.family != null)
            return false;

        if (color != null) {
            if (style.color == null)
                return false;
            if (!color.equals(style.color))
                return false;
        }
        else if (style.color != null)
            return false;

        if (backColor != null) {
            if (style.backColor == null)
                return false;
            if (!backColor.equals(style.backColor))
                return false;
        }
        else if (style.backColor != null)
            return false;

        return true;
    }

    /**
     * Compares the five flags first and then hands the font attributes to sameAs.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FontStyle)) return false;

        final FontStyle that = (FontStyle) o;

        if (bold != that.bold) return false;
        if (underline != that.underline) return false;
        if (italic != that.italic) return false;
        if (superscript != that.superscript) return false;
        if (subscript != that.subscript) return false;

        return sameAs(that);
    }

}
