/*
 * Holds the styles that one table applies to its regions. setTableStyle routes each TableStyle to
 * one of thirteen region fields by name, and it also records every call, matched or not, in a
 * name-keyed map.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** collection of styles associated with a table.
 *
 */
public class TableStyles implements Serializable {
    public int x;
    public int y;
    public int horzBandSize;
    public int vertBandSize;
    public ParaStyle style;
    public String styleId;

    public TableStyle neCell;
    public TableStyle nwCell;
    public TableStyle seCell;
    public TableStyle swCell;
    public TableStyle band1Horz;
    public TableStyle band2Horz;
    public TableStyle band1Vert;
    public TableStyle band2Vert;
    public TableStyle firstRow;
    public TableStyle lastRow;
    public TableStyle firstCol;
    public TableStyle lastCol;
    public TableStyle wholeTable;
    /**
     * Raw map from the style name as passed to setTableStyle to its TableStyle; getStyleElements
     * returns this live map itself.
     */
    private Map styleElements;

    public TableStyles() {
        styleElements = new HashMap();
    }
    public Map getStyleElements() {
        return styleElements;
    }

    public void setTableStyle(String styleName, TableStyle style) {
        // Most regions accept two spellings, e.g. "headerRow" sets firstRow just as "firstRow"
        // does; "wholeTable" has only one. A name that matches no branch leaves every field as it
        // was.
        if ("band1Horz".equals(styleName) || "firstRowStripe".equals(styleName))
            band1Horz = style;
        else if ("band2Horz".equals(styleName) || "secondRowStripe".equals(styleName))
            band2Horz = style;
        else if ("band1Vert".equals(styleName) || "firstColumnStripe".equals(styleName))
            band1Vert = style;
        else if ("band2Vert".equals(styleName) || "secondColumnStripe".equals(styleName))
            band2Vert = style;
        else if ("firstCol".equals(styleName) || "firstColumn".equals(styleName))
            firstCol = style;
        else if ("firstRow".equals(styleName) || "headerRow".equals(styleName))
            firstRow = style;
        else if ("lastCol".equals(styleName) || "lastColumn".equals(styleName))
            lastCol = style;
        else if ("lastRow".equals(styleName) || "totalRow".equals(styleName))
            lastRow = style;
        else if ("neCell".equals(styleName) || "lastHeaderCell".equals(styleName))
            neCell = style;
        else if ("nwCell".equals(styleName) || "firstHeaderCell".equals(styleName))
            nwCell = style;
        else if ("seCell".equals(styleName) || "lastTotalCell".equals(styleName))
            seCell = style;
        else if ("swCell".equals(styleName) || "firstTotalCell".equals(styleName))
            swCell = style;
        else if ("wholeTable".equals(styleName))
            wholeTable = style;
        // Keyed by the name as given, so "firstRow" and "headerRow" become separate entries though
        // both set firstRow. A repeated name replaces its earlier entry.
        styleElements.put(styleName, style);
    }
}
