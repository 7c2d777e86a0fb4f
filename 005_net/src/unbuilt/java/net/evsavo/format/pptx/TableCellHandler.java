package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.AssertException;

class TableCellHandler extends OfficeMLHandler
{

	/**
	 * Table cell.
	 */
	@Override
	public void onStartTag(PptxImporter p, String tag, OfficeMLAttributes a)
	{
		// If this is part of a horizontal merge, forget about it. Just note it so that
		// we don't finish the cell when the end element is passed.

		String hmerge = a.getValue("hMerge");
		String vmerge = a.getValue("vMerge");
		// Reset for every cell so that a previously merged cell does not suppress this cell's end
		// tag handling.
		p.hMerged = false;

		// Only the exact value "1" counts. A covered cell creates no ElementCell and leaves the
		// state unchanged.
		if ("1".equals(hmerge))
		{
			p.hMerged = true;
			return;
		}

		p.setState(PptxImporter.TABLE_CELL);

		ElementCell currentCell = new ElementCell();
		String gridSpan = a.getValue("gridSpan");
		// gridSpan must be an integer when present; a non-numeric value throws
		// NumberFormatException.
		if (gridSpan != null && gridSpan.length() > 0)
			currentCell.setNumHorzMerge(Integer.parseInt(gridSpan));
		// vMerge="1" continues the cell above: marked -1, so onEndTag clears its content.
		if ("1".equals(vmerge))
			currentCell.setNumVertMerged(-1);

		// Add this cell to the table.
		p.currentContext().table.addCell(currentCell);
		// Change the context so the cell gets the proper content.
		p.enterContext(p.currentContext());
		// Set after enterContext, so cell, cellBody and nextState belong to the context entered
		// for this cell. The cell was added to the table before that.
		p.currentContext().cell = currentCell;
		p.currentContext().cellBody = currentCell.getBody();
		p.currentContext().nextState = 5;
		return;
	}

	/**
	 * End a table cell
	 */
	@Override
	void onEndTag(PptxImporter p, String tag)
	{
		// If this was horizontally merged, it was ignored and we don't need to do anything.
		if (p.hMerged) return;

		// If this was vertically merged, we need to remove the content from the cell body.
		if (p.currentContext().cell.getNumVertMerged() == -1)
		{
			// A vertically continued cell (numVertMerged == -1) is expected to hold at most two
			// body items, and these are discarded.
			AssertException._assert(p.currentContext().cellBody.size() <= 2);
			p.currentContext().cellBody.clear();
		}

		p.finishCell();
	}
}
