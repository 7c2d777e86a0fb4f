package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.util.xml.XmlElement;

/**
 * A table style composed of multiple table/cell styles.
 */
public class TableStyles implements Serializable {
    /** The default style for the table, or null if none. */
    public ParaStyle style;
    XmlElement rootNode;
    public String styleId;
    /** Table properties, or null if none. */
    ElementTableProps tblPr;

    /**
     * The corner-cell fields are set by setTableStyle from either naming, for example "nwCell" or
     * "firstHeaderCell".
     */
    public TableStyle nwCell;
    public TableStyle neCell;
    public TableStyle swCell;
    public TableStyle seCell;
    public TableStyle wholeTable;

    public TableStyle band1Vert;
    public TableStyle band2Vert;
    public TableStyle band1Horz;
    public TableStyle band2Horz;

    public TableStyle firstCol;
    public TableStyle lastCol;
    public TableStyle firstRow;
    public TableStyle lastRow;

    public int x, y;
    public int horzBandSize, vertBandSize;


    /**
     * Set one of the sub-style for a field.
     *
     * @param id    The ID of the part of the table this is for.
     * @param style The table style we are setting.
     */
    public void setTableStyle(String id, TableStyle style) {
        // Each part accepts either of two ids, such as "band1Horz" or "firstRowStripe", and both
        // set the same field. An id that matches nothing, including null, leaves every field
        // unchanged.
        if ("band1Horz".equals(id) || "firstRowStripe".equals(id))
            band1Horz = style;
        else if ("band2Horz".equals(id) || "secondRowStripe".equals(id))
            band2Horz = style;
        else if ("band1Vert".equals(id) || "firstColumnStripe".equals(id))
            band1Vert = style;
        else if ("band2Vert".equals(id) || "secondColumnStripe".equals(id))
            band2Vert = style;
        else if ("firstCol".equals(id) || "firstColumn".equals(id))
            firstCol = style;
        else if ("firstRow".equals(id) || "headerRow".equals(id))
            firstRow = style;
        else if ("lastCol".equals(id) || "lastColumn".equals(id))
            lastCol = style;
        else if ("lastRow".equals(id) || "totalRow".equals(id))
            lastRow = style;
        else if ("neCell".equals(id) || "lastHeaderCell".equals(id))
            neCell = style;
        else if ("nwCell".equals(id) || "firstHeaderCell".equals(id))
            nwCell = style;
        else if ("seCell".equals(id) || "lastTotalCell".equals(id))
            seCell = style;
        else if ("swCell".equals(id) || "firstTotalCell".equals(id))
            swCell = style;
        else if ("wholeTable".equals(id))
            wholeTable = style;
    }


}
