/*
 * Stands for the end of an ElementCell: getCell and getStartElement both return the cell given at
 * construction.
 */
package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

public class ElementCellEnd extends ElementPsuedoEnd {
    private ElementCell cell;

    public ElementCellEnd(ElementCell cell) {
        this.cell = cell;
    }

    public ElementCellEnd(ElementCellEnd src) {
        super(src);
        cell = src.cell;
    }

    /**
     * Both modes are ignored, and the copy refers to the same cell object rather than a duplicate
     * of it.
     */
    public ElementCellEnd duplicate(int propsMode, int bodyMode) {
        return new ElementCellEnd(this);
    }

    public ElementCell getCell() {
        return cell;
    }

    public Element getStartElement() {
        return cell;
    }

    /**
     * Any two cell ends compare equal, whichever cell each one closes.
     */
    public boolean equals(Object obj) {
        return obj instanceof ElementCellEnd;
    }

    public int getType() {
        return TYPE_CELL_END;
    }

    public String toString() {
        return "ElementCellEnd:" + System.identityHashCode(cell);
    }
}
