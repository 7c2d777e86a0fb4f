package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.PageLinks;
import net.evsavo.env.Checks;

/**
 * 一个表的"行"的对象
 */
public class ElementRow extends Element implements PageLinks {

	/** No break between pages. */
	public static final int BREAK_NONE = 0;

	/** Forced page break. */
	public static final int BREAK_HARD = 1;

	/** Optional page break. */
	public static final int BREAK_SOFT = 2;

	/** Properties for this row. */
	private ElementRowProps props;

	/** Is this a header row? */
	private BoolProperty isHeader;

	/** This row is a duplicated header row of the primary header. */
	private boolean duplicatedHeader;

	/** Should the row be broken within on different pages? */
	private boolean breakWithin;

	/** The page break mode after this row. */
	private int pageBreak;

	/** An array of cells. */
	private ArrayList cellTable;

	/** The rect of this row after layout. */
	private RectangleInt rect;

	/** The band id of this row. */
	private int rowBand;

	/** If true, the row is hidden. */
	private boolean hidden;

	/** Create a copy of the passed row that shares its properties and its cells. */
	private ElementRow(ElementRow e) {
		// Shares the properties object with the source. The cell list is new but holds the same
		// cell objects, so adding or removing cells in either row leaves the other alone, while
		// edits to a cell show in both.
		super(e);
		this.props = e.props;
		this.isHeader = new BoolProperty(e.isHeader);
		this.duplicatedHeader = e.duplicatedHeader;
		this.breakWithin = e.breakWithin;
		this.pageBreak = e.pageBreak;
		this.cellTable = new ArrayList(e.cellTable);
		this.rect = new RectangleInt(e.rect);
		this.rowBand = e.rowBand;
		this.hidden = e.hidden;
	}

	/** Creates a <code>ElementRow</code> with default settings. */
	public ElementRow() {
		this.props = new ElementRowProps();
		this.isHeader = new BoolProperty(false);
		this.duplicatedHeader = false;
		this.breakWithin = false;
		this.pageBreak = BREAK_NONE;
		this.cellTable = new ArrayList();
		this.rect = new RectangleInt();
		this.rowBand = -1;
		this.hidden = false;
	}

	/** Creates a <code>ElementRow</code> as a copy of <code>er</code>.
	 * The properties are copied into a new properties object.
	 * @param er The row to copy.
	 * @param copy_cells If true all the cells are also copied.
	 */
	public ElementRow(ElementRow er, boolean copy_cells) {
		// Starts from a fresh properties object so that assign below copies into it instead of
		// writing into the source's properties.
		super(er);
		this.props = new ElementRowProps();
		assign(er, copy_cells, true);
		// assign only replaces the cell list when copying cells, and the field has no initializer,
		// so it would otherwise stay null.
		if (!copy_cells)
			cellTable = new ArrayList();
	}

	/** Create a copy ready to be the first page of this element. */
	public ElementRow duplicate(int copyProps, int copyCells) {
		ElementRow er = new ElementRow(this);
		// The private constructor already shares props, so any mode other than 0, 1 or 3 keeps the
		// shared reference.
		switch (copyProps) {
			case 0:		//new empty properties
				er.props = new ElementRowProps();
				break;
			case 1:		//copy reference
				er.props = props;
				break;
			case 3:		//new instance of duplicate
				er.props = new ElementRowProps(props);
				break;
			default:
				break;
		}
		// Unlike copyProps, an unknown cell mode throws instead of falling back to sharing.
		switch (copyCells) {
			case 0:		//no cells
				er.cellTable = new ArrayList();
				break;
			case 1:		//array pointing to original elements
				er.cellTable = new ArrayList(cellTable);
				break;
			case 3:		//new instance of each duplicate element
				er.cellTable = new ArrayList();
				for (Iterator iterator = cellTable.iterator(); iterator.hasNext(); ) {
					ElementCell cell = (ElementCell)iterator.next();
					// Each cell is duplicated with the same property mode as the row, and always
					// with its own duplicated content.
					ElementCell elem2 = cell.duplicate(copyProps, 3);
					er.cellTable.add(elem2);
				}
				break;
			default:
				throw new IllegalArgumentException("illegal copy mode " + copyCells);
		}
		return er;
	}

	/** Duplicate a single element returning it, independent of the original.
	 *
	 * @param deep Not used for a row.
	 * @return The newly allocated duplicate element.
	 */
	public Element dup(boolean deep) {
		// Always a row with its own copy of the properties and no cells, whatever deep is.
		return new ElementRow(this, false);
	}

	/** Alocate a new set of properties that is a duplicate of the originally assigned properties. This is used when we are going to
	 * alter these properties.
	 */
	public void dupProps() {
		props = new ElementRowProps(props);
	}

	/** Clear any calculated data from loads. */
	public void resetLayout() {
		super.resetLayout();
		rect.zero();
	}

	/** Get the specific type for this element.
	 * @return The row type.
	 */
	public int getType() {
		return 16;
	}

	private ElementRow previousPage;
	/** Connect to the previous page element. */
	public ElementRow getPreviousPage() {
		return previousPage;
	}
	public void setPreviousPage(Element elem) {
		// Throws ClassCastException for any element that is not a row; null clears the link.
		previousPage = (ElementRow)elem;
	}

	private ElementRow nextPage;
	/** Connect to the next page element. */
	public ElementRow getNextPage() {
		return nextPage;
	}
	public void setNextPage(Element elem) {
		nextPage = (ElementRow)elem;
	}


	/** Copies the passed row onto this row.
	 * @param source The row to copy properties from.
	 * @param copyCells If true, the cells are copied too.
	 * @param dupProps If true, the properties are copied, otherwise taken by reference.
	 */
	public void assign(ElementRow source, boolean copyCells, boolean dupProps) {
		// With dupProps the values are written into the current props object, so any other row
		// sharing that object sees them too.
		if (dupProps) {
			props.assign(source.props, 47);
		} else {
			props = source.props;
		}
		// The header flag is always a new object, so it is never shared with the source.
		isHeader = new BoolProperty(source.isHeader);
		duplicatedHeader = source.duplicatedHeader;
		breakWithin = source.breakWithin;
		pageBreak = source.pageBreak;
		rowBand = source.rowBand;
		hidden = source.hidden;
		rect = new RectangleInt(source.rect);

		// When copyCells is false the existing cell list is left as it was.
		if (copyCells) {
			cellTable = new ArrayList();
			for (Iterator ita = source.cellTable.iterator(); ita.hasNext(); ) {
				ElementCell orig = (ElementCell)ita.next();
				// Each copied cell gets its own properties and content.
				cellTable.add(new ElementCell(orig, true, true));
			}
		}
	}

	/** Get the properties for this row.
	 * @return Its properties.
	 */
	public ElementRowProps getProps() {
		return props;
	}

	/** Should this row appear at the top of all pages of this table?. */
	public BoolProperty getIsHeader() {
		return isHeader;
	}

	/** Is this row a duplicate copy of the primary header row?. */
	public boolean isDuplicatedHeader() {
		return duplicatedHeader;
	}
	public void setDuplicatedHeader(boolean duplicatedHeader) {
		this.duplicatedHeader = duplicatedHeader;
	}

	/** Are we to hide this row in the view. */
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Add a cell (at end). */
	public void addCell(ElementCell cell) {
		cellTable.add(cell);
	}

	/** Add a cell at the given index. */
	public void addCell(int loc, ElementCell cell) {
		cellTable.add(loc, cell);
	}

	/** Delete a set of cells.
	 * @param first_cell The index of the first cell to delete.
	 * @param num_cells The number of cells to delete.
	 */
	public void deleteCells(int first_cell, int num_cells) {
		// Removing at the same index repeatedly works because the later cells shift down each
		// time. Example: first_cell 1, num_cells 2 removes the original cells 1 and 2.
		while (num_cells-- > 0) {
			cellTable.remove(first_cell);
		}
	}

	/** Some elements within a cell/row are soft and fail if at the end of page. Strip these off.
	 */
	public void stripSoftElements() {
		for (Iterator cells = cellTable.iterator(); cells.hasNext(); ) {
			ElementCell cell = (ElementCell)cells.next();
			cell.stripSoftElements();
		}
	}

	/** Remove the cell specified by trueCol. If the cell is merged horizontally, its merge counter is reduced instead.
	 */
	public void removeCellWithShift(int trueCol) {
		// Maps the true column to a cell index. A cell spanning several columns stays and loses
		// one column, so the columns after it keep their cell.
		int col = getColIndex(trueCol);
		ElementCell cell = getCell(col);
		if (cell.getNumHorzMerge() == 1) {
			Checks.check(cell.isVertMerged());
			deleteCells(col, 1);
		} else {
			Checks.check();
			Checks.check(cell.isVertMerged());
			cell.setNumHorzMerge(cell.getNumHorzMerge() - 1);
		}
	}

	/** Takes cols/width col
	 * If col starts in the middle of a merged cell, it splits the cell.
	 *
	 * @param col The starting column.
	 * @param width The number of columns to take.
	 * @param widths The widths of these columns (say from the parent table).
	 * @param prevRow The previous row we are fitting this into, as we need to give the split cell a parent.
	 * @return A new row.
	 */
	public ElementRow take(int col, int width, ArrayList widths, ElementRow prevRow) {
		// The new row has a copy of this row's properties but no cells yet. Cells are moved into
		// it below, so this row loses them.
		ElementRow row = new ElementRow(this, false);
		// Width before the split. It is used at the end to scale both layout rectangles.
		float origWidth = row.props.getWidth().getWidthTwips();
		// Sums the widths of the columns after the taken range. Example: widths 100, 200, 300, 400
		// with col 1 and width 2 sums only index 3, giving 400.
		int newFromBefore = 0;
		for (int index = col + width; index < widths.size(); index++)
			newFromBefore += ((ColumnAutoWidth)widths.get(index)).getColumnWidth();

		Checks.check(getProps().getCellsBefore() != 0);

		//find the cell the column starts in and the offset of the column within that cell
		int cell = 0;
		// Walks the cells, subtracting each span. Counting starts at the first cell, not after the
		// skipped cells. Example: spans 2 and 3 with col 3 stops at cell 1 with colOffset 1.
		int colOffset = col;
		for (; cell < getNumCells(); cell++) {
			int cols2 = getCell(cell).getNumHorzMerge();
			if (cols2 > colOffset)
				break;
			colOffset -= cols2;
		}
		if (colOffset > 0) {
			//here we are in the middle of a cell, split it at the column
			ElementCell oldCell = getCell(cell);
			// The spans are split so their total stays the same. The old cell keeps the first
			// colOffset columns and the new cell gets the rest.
			ElementCell splitCell = new ElementCell(oldCell, false, true);
			splitCell.setNumHorzMerge(oldCell.getNumHorzMerge() - colOffset);
			oldCell.setNumHorzMerge(colOffset);
			// A split-off child of a vertical merge needs a parent. It takes the first cell of
			// prevRow, or that cell's own parent when that cell is itself a merge child.
			if (splitCell.isChildVertMerged()) {
				//the split cell needs a vertical merge parent
				ElementCell parent;
				if (prevRow != null && prevRow.getNumCells() > 0) {
					parent = prevRow.getCell(0);
					if (parent.isChildVertMerged())
						parent = parent.getVertMergeParent();
				} else {
					Checks.check();
					parent = new ElementCell(splitCell.getVertMergeParent(), false, true);
				}
				splitCell.setVertMergeParent(parent);
			}

			//set the width of the split cells
			int width2 = 0;
			// Entries past the end of widths add nothing to the cell width.
			for (int index = col - colOffset; index < col - colOffset + oldCell.getNumHorzMerge(); index++)
				if (widths.size() > index)
					width2 += ((ColumnAutoWidth)widths.get(index)).getColumnWidth();
			oldCell.getProps().getWidth().setWidthAndTwips(width2);

			width2 = 0;
			for (int index = col - colOffset + oldCell.getNumHorzMerge(); index < col - colOffset + oldCell.getNumHorzMerge() + splitCell.getNumHorzMerge(); index++)
				if (widths.size() > index)
					width2 += ((ColumnAutoWidth)widths.get(index)).getColumnWidth();
			splitCell.getProps().getWidth().setWidthAndTwips(width2);
			//insert
			cellTable.add(cell + 1, splitCell);
			// The old part stays in this row. Moving starts with the split-off part.
			cell++;	//it increments to go over the new cell.
		}

		//move the cells into the new row
		while (width > 0 && cell < getNumCells()) {
			ElementCell oldCell = getCell(cell);
			cellTable.remove(cell);
			row.addCell(oldCell);
			width -= oldCell.getNumHorzMerge();
		}

		Checks.check(props.getTwipsBefore() != 0);
		// The taken row starts at the left edge, so no twips are skipped before it.
		row.props.setTwipsBefore(0);
		// Uses the width remaining after the move. When the range reaches the last column, this
		// row loses its trailing skip and the new row's trailing skip shrinks by the columns after
		// the range, never below 0.
		if (col + width >= getTrueNumCells()) {
			props.setTwipsAfter(0);
			row.props.setTwipsAfter(Math.max(0, row.props.getTwipsAfter() - newFromBefore));
		} else {
			row.props.setTwipsAfter(0);
		}

		// Rectangle widths scale by the ratio of new to old twips width. Example: origWidth 4000
		// and a new width of 3000 turns a rect width of 800 into 600.
		props.getWidth().setWidthAndTwips(calcRowWidth());
		row.props.getWidth().setWidthAndTwips(row.calcRowWidth());
		float percOfOld = props.getWidth().getWidthTwips() / origWidth;
		rect.width = (int)(percOfOld * rect.width);
		percOfOld = row.props.getWidth().getWidthTwips() / origWidth;
		row.rect.width = (int)(percOfOld * row.rect.width);

		return row;
	}

	/** Get the rect of this row after layout. */
	public RectangleInt getRect() {
		return rect;
	}

	/** Calculate the bounds of this row based off of cell content.
	 */
	public void calcRect(ElementTable tb) {
		//first calculate the rows of tables within the cells
		for (int index = 0; index < cellTable.size(); index++) {
			ElementCell cell = getCell(index);
			ListIterator iterator = cell.getBody().listIterator();
			while (iterator.hasNext()) {
				Element elem = (Element)iterator.next();
				switch (elem.getType()) {
					case 15:
						for (int index2 = 0; index2 < ((ElementTable)elem).getNumRows(); index2++)
							((ElementTable)elem).getRow(index2).calcRect((ElementTable)elem);
				}
			}
		}

		// top starts at a very large value and bot at 0, so bot < top afterwards means no content
		// was found.
		int top = Integer.MAX_VALUE - 1;
		int bot = 0;
		for (int cell = 0; cell < cellTable.size(); cell++) {
			ElementCell cellO = getCell(cell);
			// In a vertical merge only the last cell counts. It measures the merge parent's
			// content, but that content does not set top because it starts in an earlier row.
			if (cellO.isFirstVertMerged() || (cellO.isChildVertMerged() && !cellO.isLastVertMerged()))
				continue;	//only the last cell of a vertical merge
			boolean vert = cellO.isChildVertMerged();
			if (vert)
				cellO = cellO.getVertMergeParent();
			boolean done = false;
			ListIterator iterator = cellO.getBody().listIterator();
			while (iterator.hasNext() && !done) {
				Element elem = (Element)iterator.next();
				switch (elem.getType()) {
					case 6: {
						ElementPara p = (ElementPara)elem;
						RectangleInt pR = p.getRect();
						// A paragraph's bottom includes its spacing after.
						bot = Math.max(bot, pR.y + pR.height + p.getProps().getSpacing().getAfter().getValue());
						if (!vert)
							top = Math.min(top, pR.y);
					}
					break;
					case 15: {
						ElementTable tb2 = (ElementTable)elem;
						for (int index = 0; index < tb2.getNumRows(); index++) {
							ElementRow row = tb2.getRow(index);
							RectangleInt rect = row.getRect();
							bot = Math.max(bot, rect.y + rect.height);
							if (!vert)
								top = Math.min(top, rect.y);

							// Content after a nested row with a page break does not count toward
							// this row.
							if (row.getBreakAfter() != ElementRow.BREAK_NONE)
								done = true;
						}
					}
					break;
					case 1: {
						ElementBreak e = (ElementBreak)elem;
						// Every break element except kind 5 ends the scan of this cell.
						if (e.getBreak() != 5) {
							done = true;
						}
					}
					break;
					default:
						;
				}
			}
		}
		// Padding is the largest of the table padding and every cell padding, taken separately for
		// top and bottom.
		int padTop = tb.getProps().getPadding().getTop().getValue();
		int padBot = tb.getProps().getPadding().getBottom().getValue();
		for (int index = 0; index < getNumCells(); index++) {
			ElementCellProps c = getCell(index).getProps();
			padTop = Math.max(padTop, c.getPadding().getTop().getValue());
			padBot = Math.max(padBot, c.getPadding().getBottom().getValue());
		}
		// A height value of 0 keeps the current rect. A positive value is a minimum that grows the
		// rect. A negative value is an exact height plus padding. Example: -300 with padding 50
		// and 50 gives 400.
		if (bot < top) {
			//no content
			if (bot > rect.y)
				rect.setBottom(bot);
			if (props.getHeight().getValue() == 0)
				return;
			if (props.getHeight().getValue() > 0) {
				//minimum height is set
				if (bot < props.getHeight().getValue())
					getRect().height += (props.getHeight().getValue() - bot);
				return;
			}
			getRect().height = -props.getHeight().getValue();
			getRect().height += padTop + padBot;
			return;
		}

		rect.y = top;
		rect.setBottom(bot);

		//take into account cell borders
		int u = getMaxTopBorderWidth();
		rect.y -= u;
		rect.height += u + getMaxBottomBorderWidth();
		rect.height += padTop + padBot;
	}


	//---------------------------------------------------------Tab table pointers
	/** Get a list iterator of the cells. .
	 * @return The iterator.
	 */
	public ListIterator listIterator() {
		return cellTable.listIterator();
	}

	/** Remove all the cells from this region. */
	public void removeCells() {
		cellTable.clear();
	}

	/** Get an enumeration of the cells in this region. */
	public Iterator getCellTable() {
		return cellTable.iterator();
	}

	/** Gets a pointer to a specific cell by its index.
	 * This does not take into account the horizontal merge.
	 * @param index	The index of teh cell to get.
	 * @return The cell.
	 */
	public ElementCell getCell(int index) {
		return (ElementCell)cellTable.get(index);
	}

	/** Given an index into the cells array, get the true "column", taking into account skip before and horizontal merge. */
	public int getTrueCol(int index) {
		// Example: cellsBefore 1 with spans 2 and 3 gives index 1 the true column 3.
		int col = getProps().getCellsBefore();
		for (int cell = 0; cell < index; cell++)
			col += getCell(cell).getNumHorzMerge();
		return col;
	}

	/** Get the index of the cell (adjusting for skip before and horizontal merge) that contains the passed true column.
	 *
	 * @param col The true column to look for.
	 * @return The cell index (the number of cells if past the end).
	 */
	public int getColIndex(int col) {
		int cell = 0;
		int remaining;
		// Example: cellsBefore 1 with spans 2 and 3 gives 1 for column 3 and 0 for column 2. A
		// column inside the skipped cells gives -1.
		for (remaining = col - getProps().getCellsBefore(); remaining > 0; remaining -= getCell(cell++).getNumHorzMerge()) {
			if (cell >= getNumCells())
				return getNumCells();
		}
		if (remaining < 0)
			return cell - 1;
		return cell;
	}

	/** Given an index into true columns, return the matching cell. , taking into account skip before and horizontal merge. */
	public ElementCell getTrueCell(int index) {
		return getCell(getColIndex(index));
	}

	/** Get a pointer to the last cell in the row.
	 * @return The cell.
	 */
	public ElementCell getLastCell() {
		// Throws when the row has no cells.
		return (ElementCell)cellTable.get(cellTable.size() - 1);
	}

	/** Get the number of cells defined in table (excluding skip before and merge).
	 * @return The cell count.
	 */
	public int getNumCells() {
		return cellTable.size();
	}

	/** Add the number of merged cells together to get the true count. */
	public int getTrueNumCells() {
		int countReal = 0;
		for (int index = 0; index < cellTable.size(); index++)
			countReal += getCell(index).getNumHorzMerge();
		return countReal;
	}

	/** Calculate the total row width from the skip before/after and the cell widths.
	 * @return The calculated row width.
	 */
	public int calcRowWidth() {
		int total = props.getTwipsBefore() + props.getTwipsAfter();
		for (int c = 0; c < cellTable.size(); c++) {
			int w = getCell(c).getProps().getWidth().getWidthTwips();
			total += w;
		}
		return total;
	}

	/** Get the index matching a cell.
	 * @param cell The cell to find.
	 * @return The index (-1 if not found).
	 */
	public int cellToInd(ElementCell cell) {
		for (int index = 0; index < getNumCells(); index++) {
			// Matches by reference id, not by object identity.
			if (getCell(index).getReferenceId() == cell.getReferenceId())
				return index;
		}
		return -1;
	}

	/** Get the starting position (in twips) matching a cell. */
	public int _cellToCol(ElementCell cell) {
		// Counts only cell widths, not twipsBefore.
		int col = 0;
		for (int index = 0; index < getNumCells(); index++) {
			ElementCell c = getCell(index);
			if (c.getReferenceId() == cell.getReferenceId())
				return col;
			col += c.getProps().getWidth().getWidthTwips();
		}
		return -1;
	}


	//---------------------------------------------------------Row handling
	/** Indicates whether some other object is "equal to" this one.
	 * @param source The object to compare.
	 * @return True if equal.
	 */
	public boolean equals(Object source) {
		// Cells and duplicatedHeader are not compared. hashCode only uses fields compared here.
		if (!(source instanceof ElementRow))
			return false;
		ElementRow e = (ElementRow)source;
		if (!e.props.equals(props))
			return false;
		if (e.isHeader.getValue() != isHeader.getValue())
			return false;
		if (e.breakWithin != breakWithin)
			return false;
		if (e.pageBreak != pageBreak)
			return false;
		if (e.rowBand != rowBand)
			return false;
		if (e.hidden != hidden)
			return false;
		if (!e.rect.equals(rect))
			return false;
		return true;
	}

	/** Are the cells of this row equal to the other passed? */
	public boolean cellsAreEqual(ElementRow row) {
		if (row.getNumCells() != getNumCells())
			return false;
		for (int ind = 0; ind < cellTable.size(); ind++) {
			// Compares cell objects by identity, not by value.
			if (getCell(ind) != row.getCell(ind))	//pointer
				return false;
		}
		return true;
	}

	/** Returns a hashcode for this object.
	 * @return The hash code.
	 */
	public int hashCode() {
		return props.hashCode() ^ rowBand ^ rect.hashCode();
	}

	/** Create a snapshot copy of the row. The last cell is replaced by a snapshot of it.
	 * @return The snapshot.
	 */
	public ElementRow snapshot() {
		// Shares every cell except the last, which is replaced by its snapshot. An empty row gives
		// an empty copy.
		ElementRow row = new ElementRow(this);
		if (row.cellTable.size() > 0) {
			row.cellTable.remove(row.cellTable.size() - 1);
			row.addCell(getLastCell().snapshot());
		}
		return row;
	}

	/** Gets the maximum width of all top borders. */
	public int getMaxTopBorderWidth() {
		int w = 0;
		for (Iterator cells = cellTable.iterator(); cells.hasNext(); ) {
			ElementCell cell = (ElementCell)cells.next();
			w = Math.max(w, cell.getProps().getBorder().getTop().getTrueWidth());
		}
		return w;
	}

	/** Gets the minimum width of all top borders, 0 if there are no cells or any top border has no line. */
	public int getMinTopBorderWidth() {
		if (cellTable.size() == 0)
			return 0;
		// Starts at the largest int so the first border always lowers it.
		int w = Integer.MAX_VALUE;
		for (Iterator cells = cellTable.iterator(); cells.hasNext(); ) {
			ElementCell cell = (ElementCell)cells.next();
			Border b = cell.getProps().getBorder().getTop();
			if (b.getType() == 0 || b.getType() == 12 )
				return 0;
			w = Math.min(w, b.getTrueWidth());
		}
		return w;
	}

	/** Gets the maximum width of all bottom borders. */
	public int getMaxBottomBorderWidth() {
		int w = 0;
		for (Iterator cells = cellTable.iterator(); cells.hasNext(); ) {
			ElementCell cell = (ElementCell)cells.next();
			w = Math.max(w, cell.getProps().getBorder().getBottom().getTrueWidth());
		}
		return w;
	}

	/** Gets the Minimum width of all bottom borders, 0 if there are no cells or any bottom border has no line. */
	public int getMinBottomBorderWidth() {
		if (cellTable.size() == 0)
			return 0;
		int w = Integer.MAX_VALUE;
		for (Iterator cells = cellTable.iterator(); cells.hasNext(); ) {
			ElementCell cell = (ElementCell)cells.next();
			Border b = cell.getProps().getBorder().getBottom();
			if (b.getType() == 0 || b.getType() == 12 )
				return 0;
			w = Math.min(w, b.getTrueWidth());
		}
		return w;
	}


	//---------------------------------------------------------Row handling
	/** Can this row be broken across pages?. */
	public boolean isBreakWithin() {
		return breakWithin;
	}

	public void setBreakWithin(boolean breakWithin) {
		this.breakWithin = breakWithin;
	}

	/** Set the page break mode after this row. */
	public void setBreakAfter(int breakAfter) {
		pageBreak = breakAfter;
	}

	/** The page break mode after this row.
	 * @return The page break mode.
	 */
	public int getBreakAfter() {
		return pageBreak;
	}

	/** The band id of this row. */
	public int getRowBand() {
		return rowBand;
	}
	public void setRowBand(int rowBand) {
		this.rowBand = rowBand;
	}

	/** Get a string description of this object. */
	public String toString() {
		return toString(0);
	}

	public String toString(int nest) {
		StringBuffer out = new StringBuffer("           ");
		for (int nestI = 0; nestI < nest; nestI++)
			out.append("               ");
		out.append("row:");
		out.append(System.identityHashCode(this));
		out.append("{");
		out.append(props.toString());
		out.append(breakWithin ? "ColBrk" : "");
		out.append(pageBreak != BREAK_NONE ? ",Brk:" + pageBreak : "");
		out.append(",Rect:");
		out.append(rect);
		out.append(isHeader.getValue() ? ",HEADER" : "");
		out.append(",Cells:");
		out.append(cellTable.size());
		return out.toString();
	}

	public void reverseCells() {
		// Builds a new list instead of reversing in place, so iterators taken earlier still see
		// the old order.
		ArrayList t = cellTable;
		cellTable = new ArrayList(t.size());
		for (int index = t.size() - 1; index >= 0; index--)
			cellTable.add(t.get(index));
	}
}
