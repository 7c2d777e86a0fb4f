/*
 * Abstract base for TableCellProps and TableProps that shares a width layout and a property
 * parent.
 */
package net.evsavo.document.model;

import net.evsavo.document.IPropParent;
import net.evsavo.document.element.table.TableWidthProperty;

public abstract class CellHostProps {
    public TableWidthProperty cellLayout;
    public IPropParent cellParent;
}
