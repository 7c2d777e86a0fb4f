/*
 * Keeps a cell's alignment codes, number format, optional style name and index on top of the font
 * fields inherited from FontStyle, and writes them out as a spreadsheet XML Style element. A
 * caller builds the style, assigns an index with setStyleIndex, then calls writeStyle, which forms
 * the id "s" plus the index and hands off to writeStyleWithId. Equality and hashing ignore the
 * index, so two styles built alike compare equal before or after indexing.
 */
package net.evsavo.format.excel;

import net.evsavo.env.xml.TinyWriteElement;

/**
 *  cell style holder.  Holds all data needed about a cell style for its processing.
 */
public class CellStyle extends FontStyle {
    private String styleName;
    private int styleIndex;
    /**
     * Never null: the full constructor turns null into "" and the blank constructor sets "", so
     * writeStyleWithId and equals call its methods without null checks.
     */
    private String numberFormat; 
    /**
     * Codes read by writeStyleWithId: 1 Left, 2 Right, 3 Justify, 4 Center; any other value writes
     * no Horizontal attribute.
     */
    private int horizontalAlign; 
    /**
     * Codes read by writeStyleWithId: 4 Center, 5 Top, 6 Bottom; any other value writes no
     * Vertical attribute.
     */
    private int verticalAlign; 

    /**
     *  creates a cell holder for given attributes.
     */
    public CellStyle(String numberFormat_in, int horizontalAlign_in, int verticalAlign_in, 
                              String name_in, String family_in, int size_in, Color2 color_in, Color2 backColor_in, 
                              boolean bold_in, boolean italic_in, int superscript_in) {

        super(name_in, family_in, size_in, color_in, backColor_in, bold_in, italic_in, superscript_in, false, false);
        numberFormat = (numberFormat_in == null ? "" : numberFormat_in);
        // -1 marks a style not yet indexed; calling writeStyle before setStyleIndex would give the
        // id "s-1".
        styleIndex = -1;
        styleName = null;
        horizontalAlign = horizontalAlign_in;
        verticalAlign = verticalAlign_in;
    }

    /**
     *  creates a blank cell.
     */
    public CellStyle() {
        numberFormat = "";
        styleIndex = -1;
        styleName = null;
        // left
        horizontalAlign = 1;
        // bottom
        verticalAlign = 6;
    }

    /**
     *  sets the style index assigned to this style.
     */
    public void setStyleIndex(int idx) {
        styleIndex = idx;
    }

    /**
     *  gets the style index assigned to this style.
     */
    public int getStyleIndex() {
        return styleIndex;
    }

    public void setStyleName(String name) {
        styleName = name;
    }

    /**
     *  write the style element. The style index should be already set for this
      *  style.
     */
    void writeStyle(TinyWriteElement elem) {
        // Index 3, for example, gives the id "s3".
        writeStyleWithId("s" + styleIndex, elem);
    }

    /**
     *  write the style element with the given id.
     */
    void writeStyleWithId(String styleId, TinyWriteElement elem) {
        TinyWriteElement style = elem.addElement("Style");
        style.addAttribute("ss:ID", styleId);
        if (styleName != null)
            style.addAttribute("ss:Name", styleName);

        TinyWriteElement align = style.addElement("Alignment");
        // Every written style turns on text wrapping, whatever its alignment.
        align.addAttribute("ss:WrapText", "1");

        switch (horizontalAlign) {
            case 1:
                align.addAttribute("ss:Horizontal", "Left");
                break;
            case 2:
                align.addAttribute("ss:Horizontal", "Right");
                break;
            case 4:
                align.addAttribute("ss:Horizontal", "Center");
                break;
            case 3:
                align.addAttribute("ss:Horizontal", "Justify");
                break;
        }

        switch (verticalAlign) {
            case 5:
                align.addAttribute("ss:Vertical", "Top");
                break;
            case 4:
                align.addAttribute("ss:Vertical", "Center");
                break;
            case 6:
                align.addAttribute("ss:Vertical", "Bottom");
                break;
        }

        // The Font child is left out only when every checked font field holds its default: no
        // name, family or color, size 10, not bold, underline off and superscript 0. A style
        // differing only by size 12 gets a Font with just ss:Size="12".
        if (!(name == null && family == null && size == 10 && color == null && !bold && !underline && superscript == 0)) {
            TinyWriteElement font = style.addElement("Font");
            if (name != null)
                font.addAttribute("ss:FontName", name);
            if (family != null)
                font.addAttribute("ss:Family", family);
            if (size != 10)
                font.addAttribute("ss:Size", Integer.toString(size));
            if (color != null)
                font.addAttribute("ss:Color", color.toString());
            if (bold)
                font.addAttribute("ss:Bold", "1");
            if (underline)
                font.addAttribute("ss:Italic", "1");
            if (superscript == 0)
                ;
            else if (superscript == 1)
                font.addAttribute("ss:Underline", "Single");
            else if (superscript == 2)
                font.addAttribute("ss:Underline", "Double");
        }

        // A background color fills the cell solidly; WHITE, for example, is written as "#ffffff".
        if (backColor != null) {
            TinyWriteElement interior = style.addElement("Interior");
            interior.addAttribute("ss:Color", backColor.toString());
            interior.addAttribute("ss:Pattern", "Solid");
        }

        // An empty format writes no NumberFormat element.
        if (numberFormat.length() > 0) {
            TinyWriteElement nf = style.addElement("NumberFormat");
            nf.addAttribute("ss:Format", numberFormat);
        }
    }

    /**
     *  tests if the given style is the same as this style (ignoring the style index).
     */
    public boolean equals(Object in) {
        if (this == in)
            return true;
        if (!(in instanceof CellStyle))
            return false;
        CellStyle in2 = (CellStyle)in;

        if (horizontalAlign != in2.horizontalAlign)
            return false;
        if (verticalAlign != in2.verticalAlign)
            return false;
        // Null-safe name match: the names must be both null or equal strings.
        if (styleName != null) {
            if (in2.styleName == null)
                return false;
            if (!styleName.equals(in2.styleName))
                return false;
        } else {
            if (in2.styleName != null)
                return false;
        }
        if (!numberFormat.equals(in2.numberFormat))
            return false;

        // The inherited font fields are compared by the parent class.
        return super.equals(in2);
    }

    public int hashCode() {
        // Combines only some fields by XOR, so equal values cancel; for example, horizontal and
        // vertical codes both 4 contribute 0.
        return horizontalAlign ^ verticalAlign ^ (name == null ? 0 : name.hashCode()) ^ (family == null ? 0 : family.hashCode()) ^ size ^ (bold ? 1 : 0) ^ (underline ? 1 : 0) ^ superscript ;
    }
}
