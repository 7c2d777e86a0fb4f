/*
 * Holds the font attributes of a cell: face name, family, size, text and back colors, and the
 * bold, italic, underline, superscript and subscript settings. This class sets the fields only in
 * its constructors and has getters for all but backColor. sameFontFace compares the face part
 * (size, name, family and both colors), and equals adds the five emphasis settings on top of it.
 */
package net.evsavo.format.excel;

/**
 * Font style for a cell.
 */
public class FontStyle {

    protected String name;
    protected String family;
    protected int size;
    protected ExcelColor color;
    protected ExcelColor backColor;
    protected boolean bold;
    protected boolean italic;
    /**
     * Any non-zero value counts as underlined when RichText writes its U tags.
     */
    protected int underline;
    protected boolean superscript;
    protected boolean subscript;

    public FontStyle(String name, String family, int size, ExcelColor color, ExcelColor backColor,
     boolean bold, boolean italic, int underline, boolean superscript, boolean subscript) {
        super();
        this.name = name;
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
     * Size 10 is the default, and RichText.toString leaves out the html:Size attribute for exactly
     * this value.
     */
    public FontStyle() {
        this.name = null;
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
     * Copies each field, but the ExcelColor references are shared rather than cloned; a null
     * argument throws NullPointerException on the first field read.
     */
    public FontStyle(FontStyle font) {
        this.name = font.name;
        this.family = font.family;
        this.size = font.size;
        this.color = font.color;
        this.backColor = font.backColor;
        this.bold = font.bold;
        this.italic = font.italic;
        this.underline = font.underline;
        this.superscript = font.superscript;
        this.subscript = font.subscript;
    }

    public String getName() {
        return name;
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
     * Each nullable pair matches only when both are null, or both are non-null and equal. So name
     * "Arial" against null gives false, while null against null moves on. Emphasis is ignored, so
     * a bold Arial 10 and a plain Arial 10 still match.
     */
    public boolean sameFontFace(FontStyle font) {
        if (size != font.size)
            return false;

        if (name != null) {
            if (font.name == null)
                return false;
            if (!name.equals(font.name))
                return false;
        } else if (font.name != null)
            return false;

        if (family != null) {
            if (font.family == null)
                return false;
            if (!family.equals(font.family))
                return false;
        } else if (font.family != null)
            return false;

        if (color != null) {
            if (font.color == null)
                return false;
            if (!color.equals(font.color))
                return false;
        } else if (font.color != null)
            return false;

        if (backColor != null) {
            if (font.backColor == null)
                return false;
            if (!backColor.equals(font.backColor))
                return false;
        } else if (font.backColor != null)
            return false;

        return true;
    }

    /**
     * A null or non-FontStyle argument fails the instanceof test and gives false; the flag checks
     * run before the face comparison.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof FontStyle))
            return false;

        FontStyle font = (FontStyle) o;
        if (bold != font.bold)
            return false;
        if (underline != font.underline)
            return false;
        if (italic != font.italic)
            return false;
        if (superscript != font.superscript)
            return false;
        if (subscript != font.subscript)
            return false;

        return sameFontFace(font);
    }

}
