/*
 * Row-level data beside BaseElementProps: ElementRowProps, an index, headerRow, cantSplit, hidden
 * and repeated flags, a grid span, a cell list, bounds, and the row with its following row.
 */
package net.evsavo.document.model;

import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;

public class RowProps extends BaseElementProps {
    public ElementRowProps rowProps;
    public Integer rowIndex;
    public Boolean headerRow;
    public Boolean cantSplit;
    public Integer gridSpan;
    public ElementRow.CellList cellList;
    public RectangleInt bounds;
    public Boolean hidden;
    public ElementRow row;
    public ElementRow nextRow;
    public Boolean repeated;
}
