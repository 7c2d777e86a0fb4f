/*
 * Describes a cell style (alignment, font, background fill and number format) and writes it as a
 * Style element, emitting each part only when it differs from its default. The font and color
 * fields come from FontStyle. The style's ID is "s" plus the numeric id, and equality ignores that
 * id but includes the name.
 */
package net.evsavo.format.excel;

import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

public class CellStyle extends FontStyle {
    private String name;
    private int id;
    /**
     * Horizontal codes are 1 Left, 2 Right, 3 Justify and 4 Center; vertical codes are 4 Center, 5
     * Top and 6 Bottom. Any other value writes no attribute for that direction.
     */
    private int horizontal, vertical;

    private String numberFormat;

    public CellStyle(String formatting, int horizontal, int vertical, String fontName, String family, int size, ExcelColor clrFore, ExcelColor clrBack, boolean bold, boolean italics, int strikethru) {
        super(fontName, family, size, clrFore, clrBack, bold, italics, strikethru, false, false);
        // A null format is stored as an empty string, so writeStyle and equals can call methods on
        // it without a null check.
        numberFormat = (formatting == null) ? "" : formatting;

        // The id stays -1 until setId is called. Because write uses the current value, a style
        // written without setId gets the ID s-1.
        id = -1;
        name = null;

        this.horizontal = horizontal;
        this.vertical = vertical;

    }

    public CellStyle() {
        numberFormat = "";
        id = -1;
        name = null;

        // left, bottom
        horizontal = 1;
        vertical = 6;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return (id);
    }

    public void setName(String name) {
        this.name = name;
    }

    void write(XmlElementWriter parent) throws TinyException {
        writeStyle("s" + id, parent);
    }


    void writeStyle(String id, XmlElementWriter parent) throws TinyException {

        XmlElementWriter xml = parent.addChild("Style");
        xml.setAttribute("ss:ID", id);
        if (name != null)
            xml.setAttribute("ss:Name", name);

        XmlElementWriter align = xml.addChild("Alignment");
        // Wrap text is set on every style, whatever its alignment.
        align.setAttribute("ss:WrapText", "1");
        switch (horizontal) {
            case 1:
                align.setAttribute("ss:Horizontal", "Left");
                break;

            case 2:
                align.setAttribute("ss:Horizontal", "Right");
                break;

            case 3:
                align.setAttribute("ss:Horizontal", "Justify");
                break;

            case 4:
                align.setAttribute("ss:Horizontal", "Center");
                break;
        }
        switch (vertical) {
            case 4:
                align.setAttribute("ss:Vertical", "Center");
                break;

            case 5:
                align.setAttribute("ss:Vertical", "Top");
                break;

            case 6:
                align.setAttribute("ss:Vertical", "Bottom");
                break;
        }

        // A Font element is written only if a font field differs from its default: no face or
        // family, size 10, no color, and neither bold, italic nor underlined. An underline value
        // other than 0, 1 or 2 still causes the Font element but adds no underline attribute.
        if ((face != null) || (family != null) || (size != 10) || (color != null) || bold || italic || (underline != 0)) {
            XmlElementWriter font = xml.addChild("Font");
            if (face != null)
                font.setAttribute("ss:FontName", face);
            if (family != null)
                font.setAttribute("ss:Family", family);
            if (size != 10)
                font.setAttribute("ss:Size", Integer.toString(size));
            if (color != null)
                font.setAttribute("ss:Color", color.toString());
            if (bold)
                font.setAttribute("ss:Bold", "1");
            if (italic)
                font.setAttribute("ss:Italic", "1");
            if (underline == 1)
                font.setAttribute("ss:Underline", "Single");
            else if (underline == 2)
                font.setAttribute("ss:Underline", "Double");
        }

        // A background color gives a solid fill; with no background color, no Interior element is
        // written.
        if (backColor != null) {
            XmlElementWriter interior = xml.addChild("Interior");
            interior.setAttribute("ss:Color", backColor.toString());
            interior.setAttribute("ss:Pattern", "Solid");
        }

        // An empty format string, which includes a null format passed to the constructor, writes
        // no NumberFormat element.
        if (numberFormat.length() > 0)
            xml.addChild("NumberFormat").setAttribute("ss:Format", numberFormat);
    }

    /**
     * Return true if the styles are the same. The id is not included in the comparison,
     * the name is.
     *
     * @param obj Style to compare to.
     * @return true if they are the same, false otherwise.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CellStyle)) {
            return false;
        }
        CellStyle other = (CellStyle) obj;

        // Alignment, name and number format are compared here before the call to FontStyle.equals.
        if (horizontal != other.horizontal)
            return false;
        if (vertical != other.vertical)
            return false;
        if (name != null) {
            if (other.name == null)
                return false;
            if (!name.equals(other.name))
                return false;
        } else if (other.name != null)
            return false;
        if (!numberFormat.equals(other.numberFormat))
            return false;

        // The remaining font and color fields are compared by FontStyle.equals.
        return (super.equals(obj));

    }

    /**
     * Returns a hash code value for the object.
     *
     * @return a hash code value for this object based on the style.
     */
    public int hashCode() {
        // The hash XORs only the alignment and font fields; the name, number format and colors are
        // left out. Bold and italic each add 1, so a bold-only and an italic-only style hash
        // alike, and a style with both cancels to 0. The default alignment of 1 and 6 contributes
        // 7.
        return horizontal ^ vertical ^ (face == null ? 0 : face.hashCode()) ^ (family == null ? 0 : family.hashCode()) ^ size ^ (bold ? 1 : 0) ^ (italic ? 1 : 0) ^ underline;
    }

}
