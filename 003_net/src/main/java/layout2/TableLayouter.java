/*
 * Lays out a report's tables as the document iterator reaches table, row and cell start and end
 * elements. It writes positions, sizes, crops and status bytes into those elements, and it moves
 * the shared cursor in context.state (xPos, yPos, marginLeft, marginRight, startY and the page and
 * line start flags). layoutTable places the table. layoutRow opens a row rectangle below the
 * previous row, and layoutCell sets the cursor and bounds for one cell. layoutCellEnd grows the
 * row and derives the cell status, layoutRowEnd finishes merged, rotated and aligned cells and
 * merges cell statuses into a row status, and layoutTableEnd sums the widths and parks the cursor
 * below the table. The calls must come in document order, because each step reads rectangles that
 * an earlier step filled in.
 */
package layout2;

import java.io.IOException;
import java.util.Iterator;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;

/**
 * Lays out the tables, rows and cells of a report and gives them their positions within the page.
 */

class TableLayouter {
	/**
	 * Supplies the page number checked in layoutTable and the header flag passed to canBreakRow.
	 */
	private ReportContext settings;
	public TableLayouter(final ReportContext settings) {
		this.settings = settings;
	}    

 	/**
 	 * Sets the table's x and y either from its absolute-position properties or from the current
 	 * cursor and horizontal alignment. It may also move marginLeft so that layoutRow starts the
 	 * rows at the table's left edge.
 	 */
 	void layoutTable(DocumentElementIterator iter, LayoutContext context,
	   ElementTable table) throws IOException, DataSourceException, TagException, OutputLimitationException
	{
		// Right-to-left tables have their cells reversed only once; the isRowsReversed guard stops
		// layoutTableEnd, which repeats this check, from reversing them back.
		if (!table.getProps().getLtr().getValue() && !table.isRowsReversed())
			table.reverseCells();

		// The kind one step below the top of the iterator stack decides the starting bounds: with
		// kind 1 they come from the row and cell stored for table level
		// tableLevelIndex(countTables() - 1); otherwise the whole state is reset.
		context.state.hasLine = false;
		// if we are in a cell, use its bounds; otherwise reset the state
		if (iter.kindAt(iter.depth() - 2) == 1) {
		    final int i = iter.tableLevelIndex(iter.countTables() - 1);
			context.state.setCellBounds(iter.tableAt(i), iter.rowIndexAt(i), iter.rowAt(i), iter.cellAt(i), iter.cellIndexAt(i));
		} else {
			context.resetState(false);
		}

		if (table.isAbsPositioned()) {
			// calculate (x,y) using current insertion point so current text will remain in place
			switch (table.getPositionHorizontalRelative().getValue()) {
			// Relative values 0 and 11 keep the current xPos and add the table's left margin; 1
			// and 10 measure getLeft from marginLeft; any other value uses getLeft as an absolute
			// x, with a trace unless the value is 2.
			case 0:
			case 11:
				context.state.xPos += table.getProps().getLeftMargin().getWidthTwips();
				break;

			case 1:
				context.state.xPos = context.state.marginLeft + table.getLeft().getValue();
				break;

			case 10:
				context.state.xPos = context.state.marginLeft + table.getLeft().getValue();
				break;

			default:
				DebugTrace.traceIf(table.getPositionHorizontalRelative().getValue() != 2);
				// just put it here
				context.state.xPos = table.getLeft().getValue();
				break;
			}

			// Values 0, 11, 21 and 20 move down from the current yPos by getTop; 1 measures getTop
			// from the section's top margin; any other value uses getTop as an absolute y.
			switch (table.getPositionVerticalRelative().getValue()) {
			case 0:
			case 11:
			case 21:
                DebugTrace.trace();
				context.state.yPos += table.getTop().getValue();
				break;

			case 1:
			    DebugTrace.trace();
				context.state.yPos = context.section.getMarginTop().getValue() + table.getTop().getValue();
				break;

			case 20:
				context.state.yPos += table.getTop().getValue();
				break;

			default:
				DebugTrace.traceIf(table.getPositionVerticalRelative().getValue() != 2);
				// just put it here
				context.state.yPos = table.getTop().getValue();
				break;
			}

			final int left = context.state.marginLeft;
			final int right = context.state.marginRight;

			// w is the free width between the margins once the table is placed. For example,
			// margins 1440 and 10080 with a table width of 6000 give w = 2640. 'r' then sets x to
			// 4080 and 'c' sets it to 1440 + 1320 = 2760. The alignment overrides the x chosen by
			// the relative switch above.
			final int w = right - left - table.getProps().getWidth().getWidthTwips();

			switch (table.getPositionHorizontal().getValue()) {
			case 'l':
			    DebugTrace.trace();
				context.state.xPos = context.state.marginLeft;
				break;

			case 'r':
				// marginLeft moves together with xPos so that later rows line up with the shifted
				// table; Math.max keeps it at or above 0 when w is negative.
				context.state.xPos = context.state.marginLeft = Math.max(context.state.marginLeft + w, 0);
				break;

			case 'c':
				context.state.xPos = context.state.marginLeft = Math.max(context.state.marginLeft + w / 2, 0);
				break;
			}

			table.setXPos(context.state.xPos);
			table.setYPos(context.state.yPos);

			// Once the table is placed absolutely, the cursor no longer counts as being at the
			// start of a line or page.
			context.state.lineStart = context.state.pageStart = false;
		} else {
			if (context.state.pageStart) {
				// at the start of the page, position below the top margin
				if (settings.getPageNum() == -1 && iter.countTables() <= 1) {
					DebugTrace.traceIf(context.state.firstPara != null && (context.state.firstPara.getProps().getSpacing().getBefore().getValue()) != 0);
					context.state.yPos = context.baseSection.getTrueTopMargin(context.baseSection.getNumPages()) +
					        (context.state.firstPara == null ? 0 : context.state.firstPara.getProps().getSpacing().getBefore().getValue());
				}
			} else if (!context.state.pageStart && context.state.firstPara != null)
				context.state.yPos += context.state.firstPara.getProps().getSpacing().getCalculatedAfter(0, null);

			final int left = context.state.marginLeft;
			final int right = context.state.marginRight;
			// Flowing tables use the same free width, halved in advance for centring, so the later
			// branches add w directly for both 'r' and 'c'.
			int w = right - left - table.getProps().getWidth().getWidthTwips();
			if (table.getPositionHorizontal().getValue() == 'c')
				w /= 2;
			// Left-to-right tables aligned 'l' or '*' sit at marginLeft plus the table's left
			// margin without changing marginLeft; every other alignment shifts marginLeft by w.
			if (table.getProps().getLtr().getValue()) {
				if (table.getPositionHorizontal().getValue() == 'l' || table.getPositionHorizontal().getValue() == '*')
					table.setXPos(context.state.marginLeft + table.getProps().getLeftMargin().getWidthTwips());
				else {
					context.state.marginLeft = Math.max(context.state.marginLeft + w, 0);
					table.setXPos(context.state.marginLeft);
				}
			} else {
				// Right-to-left 'r' or '*' tables are right-aligned. With marginRight 10080, width
				// 6000 and left margin 108, marginLeft becomes 3972.
				if (table.getPositionHorizontal().getValue() == 'r' || table.getPositionHorizontal().getValue() == '*')
					context.state.marginLeft = context.state.marginRight - table.getProps().getWidth().getWidthTwips() -
					        table.getProps().getLeftMargin().getWidthTwips();
				else {
				    DebugTrace.trace();
					if (table.getPositionHorizontal().getValue() == 'c')
						context.state.marginLeft = Math.max(context.state.marginLeft + w, 0);
					else
						context.state.marginLeft += table.getProps().getLeftMargin().getWidthTwips();
				}
				table.setXPos(context.state.marginLeft);
			}
			// The cursor follows marginLeft. In the left-to-right 'l' branch this is the margin,
			// not the table x that includes the left margin.
			context.state.xPos = context.state.marginLeft;
			table.setYPos(context.state.yPos);
		}

		// Clearing firstPara and lastLine for flowing tables means the null checks in later
		// spacing code find no paragraph from before the table.
		if (!table.isAbsPositioned())
			context.state.lastLine = context.state.firstPara = null;
		if (!context.state.pageStart)
			context.state.firstInStory = false;
	}

	/**
	 * Finishes a table after its last row: it adds the closing spacing, sets each row's width and
	 * the table status, restores the column margins and moves the cursor below the last row.
	 */
	public void layoutTableEnd(DocumentElementIterator iter, LayoutContext context,
	                           ElementTableEnd te) throws IOException, OutputLimitationException {
		final ElementTable table = te.getTable();

		if (!table.getProps().getLtr().getValue() && !table.isRowsReversed())
			table.reverseCells();

		// With cell spacing, the last row and the cursor grow by the spacing plus the table's
		// bottom border width; spacing 20 and a border of 15 add 35.
		final int cellSpacing = table.getProps().getCellSpacing().getWidthTwips();
		if (cellSpacing != 0) {
			final int h = cellSpacing + table.getProps().getBorder().getBottom().getTrueWidth();
			table.getLastRow().getRect().height += h;
			context.state.yPos += h;
		}

		// set each row's width to the sum of its cell widths
		int w2 = 0;
		// Each row's width becomes the sum of its cells' widths; cells of 2000 and 3000 give 5000.
		for (int i = 0; i < table.getNumRows(); i++) {
			final ElementRow row = table.getRow(i);
			int w = 0;
			for (int j = 0; j < row.getNumCells(); j++) {
				final ElementCell cell = row.getCell(j);
				w += cell.getProps().getWidth().getWidthTwips();
			}
			row.getProps().getWidth().setWidthTwips(w);
			w2 = Math.max(w2, w);
		}

		// A last row with status 3 or 4 gives the table status 3. Otherwise a first row with
		// status 2, 3 or 4 gives 2, and anything else gives 1. A table with no rows keeps its
		// status.
		if (table.getNumRows() > 0) {
			final ElementRow lastRow = table.getLastRow();
			if (lastRow.getStatus() == 3 || lastRow.getStatus() == 4)
				table.setStatus((byte) 3);
			else {
				final ElementRow firstRow = table.getRow(0);
				if (firstRow.getStatus() == 3 || firstRow.getStatus() == 4 ||
				        firstRow.getStatus() == 2)
					table.setStatus((byte) 2);
				else
					table.setStatus((byte) 1);
			}
		}

		// Restores the margins for the content that follows the table; this must run before xPos
		// is reset to marginLeft below.
		layoutColumns(iter, context, table);

		// indent the cursor position
		context.state.xPos = context.state.marginLeft;

		// set the cursor below the last row
		if (table.getNumRows() > 0) {
			// The cursor goes to the bottom of the last row's rectangle, which already includes
			// the spacing added above.
			final RectangleInt rect = table.getLastRow().getRect();
			context.state.yPos = rect.y + rect.height;
		}

		if (!context.state.pageStart)
			context.state.firstInStory = false;
	}

	/**
	 * Chooses the bounds after a table. An iterator sitting on kind 1 with rows uses that cell's
	 * bounds, passing -1 as the cell index. A section without columns resets the state. Otherwise
	 * the bounds are those of the current column.
	 */
	private void layoutColumns(DocumentElementIterator iter, LayoutContext context, ElementTable table)
	        throws IOException, OutputLimitationException {
		// now determine the current column based on the active cell
		if (iter.currentKind() == 1 && table.hasRows())
			context.state.setCellBounds(table, iter.currentRowIndex(), iter.currentRow(), iter.currentCell(), -1);
		else if (!context.section.getColumns().isColumns())
			context.resetState(false);
		else {
			DebugTrace.trace();
			context.state.marginLeft = context.section.getMarginLeft().getValue();
			// The column index is clamped to the last column. With columns 4000 wide and 720
			// apart, index 1 gives marginLeft = section left + 4720 and marginRight = marginLeft +
			// 4000.
			final int lastI = Math.min(context.state.columnIndex, context.section.getColumns().getNumColumns() - 1);
			for (int i = 0; i < lastI; i++)
				context.state.marginLeft += context.section.getColumns().getColumn(i).getWidth() + context.section.getColumns().getColumn(i)
				        .getSpace();
			context.state.marginRight = context.state.marginLeft + context.section.getColumns().getColumn(lastI).getWidth();
		}
	}

	/**
	 * Opens a row: it sets the row rectangle's origin and starting height and moves the cursor
	 * down to where the cell text begins.
	 */
	void layoutRow(DocumentElementIterator iter, LayoutContext context,
	   ElementRow row) throws IOException, DataSourceException, TagException, OutputLimitationException {
		final ElementTable table = iter.topTable();
		int cellSpacing = table.getProps().getCellSpacing().getWidthTwips();

		int topSpace = 0;
		// The first row reserves its tallest top border; any later row starts at the bottom of the
		// previous row's rectangle.
		if (iter.currentRowIndex() <= 0)
			topSpace = iter.currentRow().getMaxTopBorderWidth();
		else {
			// this row starts after the last one.  If overlay rows, then back up as needed.
			final ElementRow lastRow = table.getRow(iter.currentRowIndex() - 1);
			context.state.yPos = lastRow.getRect().y + lastRow.getRect().height;
			// Without cell spacing, adjacent rows share a border. The previous row's extra bottom
			// border beyond the table's value is cut back, so a 30 maximum against a table value
			// of 15 removes 15 from that row and from the cursor.
			if (cellSpacing == 0) {
				final int remBot = lastRow.getMaxBottomBorderWidth() - table.getRowBottomBorderWidth(iter.currentRowIndex() - 1);
				topSpace = table.getRowTopBorderWidth(iter.currentRowIndex());
				lastRow.getRect().height -= remBot;
				context.state.yPos -= remBot;
			}
		}

		// Starts from the table's padding and takes the largest top and bottom padding of any
		// cell, so the row is tall enough for its most padded cell.
		int maxTopPad = iter.topTable().getProps().getPadding().getTop();
		int maxBotPad = iter.topTable().getProps().getPadding().getBottom();

		// make room for any padding
		for (int i = 0; i < iter.currentRow().getNumCells(); i++) {
			final ElementCellProps cProps = iter.currentRow().getCell(i).getProps();
			maxTopPad = Math.max(maxTopPad, cProps.getPadding().getTop());
			maxBotPad = Math.max(maxBotPad, cProps.getPadding().getBottom());
		}
		// On the first row the spacing counts twice, plus the table's top border; spacing 20 with
		// a 15 border gives 55.
		if (cellSpacing != 0 && iter.currentRowIndex() == 0)
			cellSpacing = 2 * cellSpacing + table.getProps().getBorder().getTop().getTrueWidth();

		// move over any horizontal gap, plus space for any border lines
		final int twips = table.getXPos() + row.getProps().getTwipsBefore();
		context.state.xPos = context.state.marginLeft = twips;
		// The starting height uses the magnitude of the row height. A negative height is treated
		// as fixed in layoutCellEnd, where cells grow a row only when its height is non-negative.
		row.getRect().set(context.state.marginLeft, context.state.yPos, 0, Math.abs(row.getProps().getHeight().getValue()) +
		                  maxTopPad + maxBotPad + cellSpacing);
		// The cursor moves past the top border, padding and spacing to the first line of cell
		// text.
		context.state.yPos += topSpace + maxTopPad + cellSpacing;
		if (context.state.hasRoomFor(iter.totalBottomSpacing()))
			row.setStatus((byte) 4);

		// The final row status here is 2 at a page start and 1 otherwise.
		row.setStatus(context.state.pageStart ? (byte) 2 : (byte) 1);
	}

	/**
	 * Closes a row. It fixes the rectangles of vertically merged parents, crops overflowing and
	 * rotated text, applies vertical alignment, and then combines the cell statuses with the keep
	 * and break rules into the row status.
	 */
	void layoutRowEnd(final Paginator paginator, DocumentElementIterator iter, LayoutContext context,
	   ElementRowEnd re) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
		final ElementTable table = iter.topTable();
		final ElementRow row = re.getRow();
		final RectangleInt rect = row.getRect();
		// The row grows by the cell spacing, and startY keeps the lowest bottom seen so far.
		rect.height += table.getProps().getCellSpacing().getWidthTwips();
		context.state.yPos = rect.y + rect.height;
		context.state.startY = Math.max(context.state.startY, context.state.yPos);
		// it's possible the row is less tall than an actual merged cell
		ElementCell cellHasExtra = null;
		RectangleInt extraRect = null;
		for (int i = 0; i < row.getNumCells(); i++) {
			final ElementCell cell = row.getCell(i);
			if (cell.isLastVertMerged()) {
				final ElementCell parent = cell.getVertMergeParent();
				final int r = table.getRowContainingCell(parent);
				final int j = table.getRow(r).cellToInd(parent);
				final RectangleInt r2 = iter.topTable().getCellRect(r, j, ElementTable.RECT_AREA.TEXT);
				r2.setBottom(table.getRowRect(iter.currentRowIndex(), ElementTable.RECT_AREA.TEXT).getBottom());
				parent.setRect(r2);
				if (parent.getCrop() != null)
					parent.setCrop(parent.getCrop().union(parent.getRect()));
			} else if (!cell.getProps().getWrapText().getValue() && cell.getProps().getTextDirection().getAngle() == 0) {
				final RectangleInt r = cell.getBodyRect();
				final RectangleInt r2 = iter.topTable().getCellRect(iter.currentRowIndex(), i, ElementTable.RECT_AREA.TEXT);
				// A cell with a zero-width body counts as empty, so an overflowing neighbour's
				// crop widens by this cell's text width and the cell itself is skipped.
				if (r.width == 0) {
					// add in if we have an active cellHasExtra
					if (extraRect != null)
						extraRect.width += r2.width;
					continue;
				}
				// A non-empty cell ends the previous overflow run, which then receives its
				// accumulated crop.
				if (cellHasExtra != null) {
					cellHasExtra.setCrop(extraRect);
					cellHasExtra = null;
					extraRect = null;
				}
				// The text overflows when the body's right edge passes the cell's text edge. The
				// crop starts from the cell's own crop or the row rectangle, narrowed to this
				// cell's x and width.
				if (r.x + r.width > r2.x + r2.width) {
					cellHasExtra = cell;
					extraRect = new RectangleInt(cell.getCrop() != null ? cell.getCrop() : row.getRect());
					extraRect.x = r2.x;
					extraRect.width = r2.width;
				}
			}
		}

		// if the cell is text-direction'ed, then lay it out and adjust the text
		for (int i = 0; i < row.getNumCells(); i++) {
			final ElementCell cell = row.getCell(i);
			if (cell.isVertMerged() && !cell.isLastVertMerged())
				continue;
			ElementCell cellThatHasText = !cell.isVertMerged() ? cell : cell.getVertMergeParent();
			if (cellThatHasText == null || cellThatHasText.getProps().getTextDirection().getAngle() == 0 ||
			        !cellThatHasText.getProps().getTextDirection().isVertical())
				continue;

			RectangleInt r2 = null;
			if (cellThatHasText != cell) {
				final int r = table.getRowContainingCell(cellThatHasText);
				final ElementRow r3 = table.getRow(r);
				final int ind = r3.cellToInd(cellThatHasText);
				r2 = table.getCellRect(r, ind, ElementTable.RECT_AREA.TEXT);
				// move spot to top and set to same height
				final int y = r3.getRect().y;
				r2.height += r2.y - y;
				r2.y = y;
			} else
				r2 = table.getCellRect(iter.currentRowIndex(), row.cellToInd(cellThatHasText), ElementTable.RECT_AREA.TEXT);
			// layout cell body onto RectangleInt flipped
			final RectangleInt r = new RectangleInt(r2);
			// Width and height are swapped so the body wraps along the cell's height, and the
			// unbounded height keeps the layout from stopping early before the text is rotated.
			r.width = r.height;
			r.height = Integer.MAX_VALUE;
			paginator.layoutElements(cellThatHasText.getBody(), r);
			applyTextDirection(cellThatHasText, cellThatHasText.isFirstVertMerged() ? cellThatHasText.getRect() : table.getCellRect(iter.currentRowIndex(), i, ElementTable.RECT_AREA.TEXT));

			// see if we need to set a crop
			int right = 0;
			final DocumentElementIterator citer = new DocumentElementIterator(cellThatHasText.getBody());
			while (citer.hasNext()) {
				final Element elem = citer.next();
				if (elem instanceof ElementPara)
					right = Math.max(right, ((ElementPara) elem).getRect().getRight());
				else if (elem instanceof ElementBlock) {
				    DebugTrace.trace();
					final ElementBlock block = (ElementBlock) elem;
					right = Math.max(right, block.getXPos() + block.getWidth().getValue());
				}
			}
			if (right > r2.getRight())
				cellThatHasText.setCrop(r2);
		}

		// tHeight is the text height available to each cell: the row height, or the part above
		// bottomY if the row runs past it, minus the borders and spacing. A 600 row with borders
		// of 15 and 15 and no spacing leaves 570.
		int tHeight = (rect.getBottom() <= context.state.bottomY ? rect.height : (context.state.bottomY - rect.y))
		        - row.getMaxTopBorderWidth() - row.getMaxBottomBorderWidth() - table.topCellSpacing(iter.currentRowIndex() == 0) -
		        table.getProps().getCellSpacing().getWidthTwips();
		// Vertical alignment applies to unrotated cells that are not top-aligned; the last merged
		// cell uses its parent's full rectangle height instead of tHeight.
		for (int i = 0; i < row.getNumCells(); i++) {
			final ElementCell cell = row.getCell(i);
			if (cell.isVertMerged() && !cell.isLastVertMerged())
				continue;
			boolean lastVertMerged = cell.isLastVertMerged();
			final ElementCell cellThatHasText = lastVertMerged ? cell.getVertMergeParent() : cell;
			// only cells that are not aligned to the top and not rotated are adjusted here
			if (cellThatHasText.getProps().getVerticalAlignment().getValue() == 't' || cellThatHasText.getProps().getTextDirection().getAngle() != 0)
				continue;
			int h = !lastVertMerged ? tHeight : cellThatHasText.getRect().height;
			// The free space is the height minus the body bounds and the padding, less the first
			// paragraph's space before. For 570 - (300 + 50 + 50) = 170, 'c' shifts by 85. Bodies
			// taller than the space are not moved.
			int hExtra = h - (cellThatHasText.getBody().computeBounds(null, 0, false).height +
			        cellThatHasText.getProps().getPadding().getTop() +
			        cellThatHasText.getProps().getPadding().getBottom());
			// if the first thing is a paragraph, then take off its space before
			if (cellThatHasText.getBody().size() > 0 && cellThatHasText.getBody().getFirstElement() instanceof ElementPara)
				hExtra -= ((ElementPara) cellThatHasText.getBody().getFirstElement()).getProps().getSpacing().getCalculatedBefore(null);
			if (hExtra != 0) {
				if (cellThatHasText.getProps().getVerticalAlignment().getValue() == 'c')
					hExtra /= 2;
				if (hExtra > 0)
					cellThatHasText.getBody().shiftY(-hExtra, false);
			}
		}

		// The row starts as status 3. A cell with status 1 makes it 1, and a cell with status 2
		// makes it 2 when canKeepRow allows and 1 otherwise.
		row.setStatus((byte) 3);

		boolean noBreak = canKeepRow(context,row);
		final Iterator tableIter = row.getCellTable();
		while (tableIter.hasNext()) {
			final ElementCell cell = (ElementCell) tableIter.next();
			if (cell.getStatus() == 1) {
				row.setStatus((byte) 1);
				break;
			}
			if (cell.getStatus() != 2)
				continue;
			if (!noBreak) {
				row.setStatus((byte) 1);
				break;
			}
			row.setStatus((byte) 2);
		}
		// When no cell changed it, a breakable row returns earlier rows with status 4 to 3, and a
		// row that cannot break is marked 4.
		if (row.getStatus() == 3) {
			boolean noSpan = canBreakRow(context,settings.getHeader().isBreakWrappedTables(),table,row);

			if (noSpan) {
				// reset any previous rows marked 4 back to 3
				for (int i2 = iter.currentRowIndex() - 1; i2 >= 0; i2--) {
					final ElementRow prevRow = table.getRow(i2);
					if (prevRow.getStatus() == 4)
						prevRow.setStatus((byte) 3);
				}
			} else
				row.setStatus((byte) 4);
		}

		// if there is no room left for the bottom spacing then mark the next row
		if ((row.getStatus() == 3 || row.getStatus() == 4) &&
		    !context.state.hasRoomFor(iter.totalBottomSpacing()) && iter.currentRowIndex() + 1 < table.getNumRows())
			table.getRow(iter.currentRowIndex() + 1).setStatus((byte) 1);

		context.state.lineStart = context.state.pageStart = false;
		// The story's first element stays flagged while rows are kept with the next row, are
		// headers, or have a status other than 3.
		if (context.state.firstInStory && row.getStatus() == 3 &&
		        !row.getProps().getKeepWithNext().getValue() && !row.getIsHeader().getValue())
			context.state.firstInStory = false;
	}

	/**
	 * Rotates a cell body by its text direction angle using a 3x3 matrix in row-vector form: x' =
	 * m00*x + m10*y + m20 and y' = m01*x + m11*y + m21. The translation anchors the rotated text
	 * inside r2, and the vertical alignment adjusts it along x by the body height h measured
	 * before rotation.
	 */
	private static void applyTextDirection(ElementCell cellThatHasText, RectangleInt r2) {
		final float transform[][] = new float[3][3];
		transform[0][2] = transform[1][2] = 0;
		transform[2][2] = 1;
		final int x = r2.x, y = r2.y;
		final double a = Math.toRadians(cellThatHasText.getProps().getTextDirection().getAngle());
		transform[0][0] = (float) Math.cos(a);
		transform[0][1] = (float) Math.sin(a);
		transform[1][0] = -transform[0][1];
		transform[1][1] = transform[0][0];
		final int h = cellThatHasText.getBody().computeBounds(null, 0, true).height;
		if (cellThatHasText.getProps().getTextDirection().getWordMLDirection() == 1) {
			// For example, with an angle of 270 (cos 0, sin -1) this branch maps the rectangle's
			// top-left corner (x, y) to (x, y + height) when the alignment is top.
			transform[2][0] = -y + x;
			switch (cellThatHasText.getProps().getVerticalAlignment().getValue()) {
			case 'b':
				transform[2][0] += r2.width - h;
				break;
			case 'c':
				transform[2][0] += (r2.width / 2 - h / 2);
				break;
			}
			transform[2][1] = x + y + r2.height;
		} else {
			transform[2][0] = y + x;
			switch (cellThatHasText.getProps().getVerticalAlignment().getValue()) {
			case 'b':
				transform[2][0] += h;
				break;
			case 'c':
				transform[2][0] += (r2.width / 2 + h / 2);
				break;
			case 't':
				transform[2][0] += r2.width;
				break;
			}
			transform[2][1] = -x + y;
		}
		transformElements(transform, cellThatHasText.getBody());
	}

	/**
	 * Maps every positioned element's point through the matrix and recurses into containers. A
	 * paragraph keeps its origin; only its far corner is mapped, and the difference is stored as
	 * the new width and height, which may be negative.
	 */
	private static void transformElements(float[][] transform, ElementList body) {
		for (Element element: (Iterable<Element>) body) {
			if (element instanceof ElementPosition) {
				final ElementPosition elem = (ElementPosition) element;
				int x = elem.getXPos(), y = elem.getYPos();
				elem.setXPos(Math.round(transform[0][0] * x + transform[1][0] * y + transform[2][0]));
				elem.setYPos(Math.round(transform[0][1] * x + transform[1][1] * y + transform[2][1]));
			} else if (element instanceof ElementPara) {
				final ElementPara elem = (ElementPara) element;
				final RectangleInt r2 = elem.getRect();
				int x = r2.x + r2.width, y = r2.y + r2.height;
				r2.width = (Math.round(transform[0][0] * x + transform[1][0] * y + transform[2][0]) - r2.x);
				r2.height = (Math.round(transform[0][1] * x + transform[1][1] * y + transform[2][1]) - r2.y);
			}
			if (element instanceof ElementContainer)
				transformElements(transform, ((ElementContainer) element).getElementBody());
		}
	}

	/**
	 * Opens a cell: it sets the cursor to the text top, sets the cell bounds and stretches the row
	 * rectangle's width to this cell's right edge.
	 */
	void layoutCell(DocumentElementIterator iter, LayoutContext context,
	                ElementCell cell) throws IOException, OutputLimitationException {
		context.updateMargins();
		final ElementRow row = iter.currentRow();
		final RectangleInt rect = row.getRect();
		final ElementTable table = iter.topTable();
		final int topSpace = table.getRowTopBorderWidth(iter.currentRowIndex());
		// The text top is the row top plus the cell's top padding and the row's top border; startY
		// starts at the same value.
		context.state.yPos = context.state.startY = rect.y + cell.getProps().getPadding().getTop() + topSpace;
		final int cellSpacing = table.getProps().getCellSpacing().getWidthTwips();
		// On the first row the cell spacing doubles and adds the table's top border, matching the
		// first-row case in layoutRow.
		if (cellSpacing != 0) {
			int h = cellSpacing;
			if (iter.currentRowIndex() == 0)
				h = 2 * h + table.getProps().getBorder().getTop().getTrueWidth();
			context.state.yPos += h;
		}

		context.state.setCellBounds(table, iter.currentRowIndex(), row, iter.currentCell(), iter.currentCellIndex());

		// Each cell overwrites the row width from its own bounds, so the most recently laid-out
		// cell sets it. Its right border, padding and spacing are included, and the last cell adds
		// double spacing plus the table's right border.
		rect.width = context.state.marginRight - rect.x;
		if (!cell.getProps().getBorder().getRight().isNil())
			rect.width += cell.getProps().getBorder().getRight().getTrueWidth();
		rect.width += cell.getProps().getPadding().getRight();
		int cellRightSpacing = table.getProps().getCellSpacing().getWidthTwips();
		if (cellRightSpacing != 0) {
			if (cell.isLastCell())
				cellRightSpacing = 2 * cellRightSpacing + table.getProps().getBorder().getRight().getTrueWidth();
			rect.width += cellRightSpacing;
		}

		// The cell starts as status 4 at a page or line start or when the bottom spacing still
		// fits, and as status 1 otherwise.
		cell.setStatus(context.state.pageStart || context.state.lineStart || context.state.hasRoomFor(iter.totalBottomSpacing()) ?
		        (byte) 4 : (byte) 1);
	}

	/**
	 * Closes a cell. It applies trailing spacing and rotation, adds the padding and border, grows
	 * or crops the row, and derives the cell status from the statuses of its body elements.
	 */
	void layoutCellEnd(DocumentElementIterator iter, LayoutContext context, ElementCellEnd ce)
	        throws IOException, DataSourceException, TagException, OutputLimitationException {
		ElementCell cell = ce.getCell();
		final ElementRow row = iter.currentRow();

		// space according to last line
		if (!cell.isChildVertMerged() && !context.state.pageStart && context.state.firstPara != null && !context.state.firstPara.isCollapsed())
			context.state.yPos += context.state.firstPara.getProps().getSpacing().getCalculatedAfter(context.state.lastLine.getNaturalHeight(), null);
		context.state.currentPara = null;

		// if the cell's text is rotated, then adjust the text
		ElementCell cellThatHasText = !cell.isVertMerged() ? cell : cell.isLastVertMerged() ? cell.getVertMergeParent() : null;
		if (cellThatHasText != null && cellThatHasText.getProps().getTextDirection().getAngle() != 0 &&
				!cellThatHasText.getProps().getTextDirection().isVertical()) {
			DebugTrace.traceIf(cellThatHasText.isFirstVertMerged());
			RectangleInt r2 = cellThatHasText.isFirstVertMerged() ? cellThatHasText.getRect() :
				iter.topTable().getCellRect(iter.currentRowIndex(), iter.currentCellIndex(), ElementTable.RECT_AREA.TEXT);
			DebugTrace.traceIf(!cellThatHasText.isFirstVertMerged());
			applyTextDirection(cellThatHasText, r2);
			final int h = row.getRect().y + Math.abs(row.getProps().getHeight().getValue());
			context.state.yPos = Math.max(context.state.yPos, h);
			context.state.startY = Math.max(context.state.startY, h);
		}

		// if we're the last vert-merged cell then the bottom of the merge parent counts too
		if (cell.isLastVertMerged())
			context.state.yPos = Math.max(context.state.yPos, cell.getVertMergeParent().getyMaxLineOn());

		// cell bottom is our last line
		if (!cell.isVertMerged() || cell.isLastVertMerged()) {
			context.state.yPos += cell.getProps().getPadding().getBottom();
			context.state.yPos += iter.currentRow().getMaxBottomBorderWidth();
		}

		// Unrotated cells grow a non-negative-height row to cover their text. A negative height is
		// fixed, so when the text runs past its magnitude the cell is cropped instead.
		if (cell.getProps().getTextDirection().getAngle() == 0 && row.getProps().getHeight().getValue() >= 0) {
			if (!cell.isVertMerged() || cell.isLastVertMerged()) {
				final RectangleInt rect = row.getRect();
				rect.height = Math.max(rect.height, context.state.yPos - rect.y);
			}
		} else if (row.getProps().getHeight().getValue() < 0 && context.state.startY - row.getRect().y >
		           Math.abs(row.getProps().getHeight().getValue())) {
			// if the row is fixed height and too small, set a crop
			cell
			.setCrop(iter.topTable().getCellRect(iter.currentRowIndex(), iter.currentCellIndex(),
				ElementTable.RECT_AREA.TEXT));
		}

		context.state.startY = Math.max(context.state.startY, context.state.yPos);
		// Stored so that the last cell of a vertical merge can later extend down to the lowest
		// line of its parent.
		cell.setyMaxLineOn(context.state.startY);

		int reqd = iter.totalBottomSpacing();

		boolean doesNotSpan = false;
		boolean doesNotFit = false;

		final ElementList body = cell.isLastVertMerged() ? cell.getVertMergeParent().getBody() : cell.getBody();
		// An empty body leaves the status set in layoutCell.
		if (body.isEmpty()) {
			return;
		}

		// Scans the body statuses and stops early once both flags are set. Collapsed paragraphs
		// never count as content that does not fit.
		for (Iterator it = body.iterator(); it.hasNext() && (!doesNotSpan || !doesNotFit); ) {
			Element elem = (Element) it.next();
			boolean hasBody = !(elem instanceof ElementPara) || !((ElementPara) elem).isCollapsed();

			switch (elem.getStatus()) {
			case 2:
				doesNotSpan = true;
				if (hasBody)
					doesNotFit = true;
				break;

			case 1:
				doesNotSpan = true;
				break;
			case 3:
				if (hasBody)
					doesNotFit = true;
				break;
			case 4:
				// A status 4 element becomes 3 when the required bottom spacing still fits, and
				// becomes 1 otherwise.
				if (context.state.hasRoomFor(reqd)) {
					elem.setStatus((byte) 3);
					if (hasBody)
						doesNotFit = true;
					break;
				}

				elem.setStatus((byte) 1);
				doesNotSpan = true;
				break;
			}
		}

		// The status changes only when some element did not span. A non-last merged cell gets 4 or
		// 1, and any other cell gets 2 or 1, depending on doesNotFit.
		if (doesNotSpan) {
			if (cell.isVertMerged() && !cell.isLastVertMerged())
				cell.setStatus(doesNotFit ? (byte) 4 : (byte) 1);
			else
				cell.setStatus(doesNotFit ? (byte) 2 : (byte) 1);
		}
	}

	/**
	 * Checks to see if the row can be kept: at the top of the page, or when it is neither kept together nor a header and its first
	 * paragraph does not keep with next.
	 */
	private static boolean canKeepRow(LayoutContext context, ElementRow row) {
	    // if at the top, then keep
        if (context.state.pageStart || context.state.firstInStory)
            return true;

        // rows kept together and header rows can't be kept
        if (row.getProps().getKeepTogether().getValue() || row.getIsHeader().getValue())
            return false;

        // Returns true when the row has no leading paragraph.
        final ElementParaProps props = firstParaProps(row);
        if (props != null)
            return !props.getKeepWithNext().getValue();
        return true;
	}

    /**
     * Returns true at the top of a page or story. Otherwise the row may not keep with next or be a
     * header, an absolute table may not be involved when breakWrapped is set, and the first
     * paragraph may not keep with next.
     */
    private static boolean canBreakRow(LayoutContext context, boolean breakWrapped, ElementTable table, ElementRow row) {
        // if at the top, then break
        if (context.state.pageStart || context.state.firstInStory)
            return true;

        // the row must not keep with next, must not be a header, and must not be an absolute positioned table we may break
        return !(row.getProps().getKeepWithNext().getValue() || row.getIsHeader().getValue() || (breakWrapped  && table.isAbsPositioned()))
            && canBreakAt(row);
    }

	/**
	 * Checks to see if at the start of row we can break, i.e. the first paragraph of the row does not keep with next.
	 */
	private static boolean canBreakAt(ElementRow row) {
		// Returns true when firstParaProps finds no paragraph.
		final ElementParaProps props = firstParaProps(row);
		if (props != null)
			return !props.getKeepWithNext().getValue();
		return true;
	}

	/**
	 * The first ElementParaProps in the row.
	 */
	private static ElementParaProps firstParaProps(ElementRow row) {
		// Only the first element of the first cell is checked. The result is null when there are
		// no cells, the body is empty or that element is not a paragraph, and callers then treat
		// the row as free.
		if (row.getNumCells() > 0 && row.getCell(0).getBody().size() > 0 && row.getCell(0).getBody().getFirstElement() instanceof ElementPara)
			return ((ElementPara) row.getCell(0).getBody().getFirstElement()).getProps();
		return null;
	}

}
