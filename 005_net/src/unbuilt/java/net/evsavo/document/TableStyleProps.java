/*
 * Holds the style options chosen for one table: a set of boolean flags, a right-to-left flag, a
 * style id and a start and an end PointInt. A new object has every flag false except wholeTable,
 * an empty id and fresh points, and the copy constructor takes every field from the source.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * The table style options applied to a table.
 */
public class TableStyleProps implements Serializable {
    public boolean band1Horz;
    public boolean band1Vert;
    public boolean band2Horz;
    public boolean band2Vert;
    public boolean firstCol;
    public boolean firstRow;
    public boolean lastCol;
    public boolean lastRow;
    public boolean neCell;
    public boolean nwCell;
    public boolean seCell;
    public boolean swCell;
    public boolean wholeTable;
    public boolean rtl;
    public String tblStyleId;
    public PointInt startp;
    public PointInt endp;

    public TableStyleProps() {
        band1Horz = false;
        band1Vert = false;
        band2Horz = false;
        band2Vert = false;
        firstCol = false;
        firstRow = false;
        lastCol = false;
        lastRow = false;
        neCell = false;
        nwCell = false;
        seCell = false;
        swCell = false;
        // wholeTable is the only flag that starts true.
        wholeTable = true;
        rtl = false;
        // The id starts as an empty string rather than null.
        tblStyleId = "";
        startp = new PointInt();
        endp = new PointInt();
    }

    public TableStyleProps(TableStyleProps copy) {
        band1Horz = copy.band1Horz;
        band1Vert = copy.band1Vert;
        band2Horz = copy.band2Horz;
        band2Vert = copy.band2Vert;
        firstCol = copy.firstCol;
        firstRow = copy.firstRow;
        lastCol = copy.lastCol;
        lastRow = copy.lastRow;
        neCell = copy.neCell;
        nwCell = copy.nwCell;
        seCell = copy.seCell;
        swCell = copy.swCell;
        wholeTable = copy.wholeTable;
        rtl = copy.rtl;
        tblStyleId = copy.tblStyleId;
        // New PointInt objects are built from the source's points, so the copy and the source do
        // not hold the same point instances.
        startp = new PointInt(copy.startp);
        endp = new PointInt(copy.endp);
    }

}
