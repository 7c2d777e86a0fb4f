/*
 * Collects per-cell state around an ElementCell: its ListBody and ElementCellProps, bounding and
 * clip rectangles, span and wrap settings, text with an optional link, and the four adjacent
 * cells.
 */
package net.evsavo.document.model;

import net.evsavo.document.Hyperlink;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.util.CellRanges;
import net.evsavo.util.xml.Element2;

public class CellContentProps extends BaseElementProps {
    public ListBody list;
    public ElementCellProps cellProps;
    public RectangleInt bounds;
    public Integer columnSpan;
    public Short rowSpanKind;
    public ElementCell cell;
    public Boolean wrapped;
    public RectangleInt clipBounds;
    public Short vertSpan;
    public Integer columnIndex;
    public Boolean noWrap;
    public Boolean fitText;
    public Byte flags;
    public String text;
    public CellRanges.CellRange linkTarget;
    /**
     * Declared as Object, so readers must check and cast its runtime type.
     */
    public Object value;
    public Hyperlink hyperlink;
    public PointInt origin;
    public Element2 borderSet;
    public Element2 shadowSet;
    /**
     * Nothing here keeps the four neighbour fields in step with each other.
     */
    public ElementCell leftCell;
    public ElementCell rightCell;
    public ElementCell topCell;
    public ElementCell bottomCell;
}
