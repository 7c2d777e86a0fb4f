/*
 * Table-wide settings on CellHostProps: auto-fit and bidi flags, row and column counts, alignment,
 * ElementTableProps, indent, cell spacing, left and right padding, width and a first ElementRow.
 */
package net.evsavo.document.model;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTableProps;

public class TableProps extends CellHostProps {
    public Boolean autoFit;
    public Boolean bidi;
    public Integer columnCount;
    public HorzAlignProperty horzAlign;
    public Integer rowCount;
    public ElementTableProps tableProps;
    public Integer indent;
    public Integer cellSpacing;
    public Integer leftPad;
    public Integer rightPad;
    public Integer width;
    public ElementRow firstRow;
}
