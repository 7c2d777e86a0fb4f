/*
 * Marks where a table cell closes in the element sequence and keeps a reference to the cell it
 * closes, which getEndElement, getCell and toString return or show. Every copy path shares that
 * same cell object rather than copying it.
 */
package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.CellHolder;

public class ElementCellEnd extends ElementPsuedoEnd {
    private ElementCell cell;

    public ElementCellEnd(ElementCell cell) {
        this.cell = cell;
    }

    public ElementCellEnd(ElementCellEnd toCopy) {
        super(toCopy);
        cell = toCopy.cell;
    }

    public ElementCellEnd copy(int docStart, int tableStart) {
        return new ElementCellEnd(this);
    }

    public ElementCell getCell() {
        return cell;
    }

    /**
     * for ElementCellEnd, returns associated cell.
     *
     * @return the element that this is an end for.
     */
    @Override
    public Element getEndElement() {
        return cell;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ElementCellEnd))
            return false;
        return true;
    }


    /**
     * get the Element type.
     *
     * @return the Element type
     */
    @Override
    public int getType() {
        return 19;
    }

    @Override
    public String toString() {
        // The identity hash tells distinct cells apart in debug output without relying on the
        // cell's own toString.
        return "ElementCellEnd:" + System.identityHashCode(cell);
    }

	public ElementCellEnd(CellHolder ch) {
		super(ch);
		// When the holder carries no cell, the field stays null.
		if (ch.cell != null)
			cell = ch.cell;
	}

	@Override
	public Element duplicate(int docStart, int tableStart) {
		// The offsets are ignored, since copy only clones this end marker.
		return copy(docStart, tableStart);
	}

}
