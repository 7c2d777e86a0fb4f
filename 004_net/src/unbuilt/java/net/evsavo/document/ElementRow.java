/*
 * Models a table row as a list of cells plus one layout rectangle per page the row occupies, along
 * with row properties, two break flags and a band number. calcRect is the layout core. It first
 * lays out tables nested in the cells, then builds one rectangle per page from the top and bottom
 * of the cell contents, adds borders and padding, and stops at the first page that has no content.
 * The rectangle list must already hold an entry at index 0 before calcRect runs, because each
 * page's rectangle starts as a copy of it. The column helpers convert between cell positions,
 * merged column counts and horizontal offsets measured in effective cell widths.
 */
package net.evsavo.document;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.util.AssertException;

public class ElementRow extends Element {
    private static final long serialVersionUID = 1L;

	/**
	 * Used only by snapshot. The props object and the rects list are shared with the source row.
	 * The cell list is a new list holding the same cell objects, so adding or removing cells does
	 * not touch the source.
	 */
	private ElementRow(ElementRow row) {
		props = row.props;
		breakWithin = row.breakWithin;
		pageBreak = row.pageBreak;

		cellTable = new ArrayList(row.cellTable);
		rects = row.rects;
		rowBand = row.rowBand;
	}

	public ElementRow() {
		props = new ElementRowProps();

		breakWithin = false;
		pageBreak = false;

		cellTable = new ArrayList();
        rects = new ArrayList();
        // -1 marks a row with no band assigned.
        rowBand = -1;
	}
	/**
	 * Props are always shared here, because assign is called with bDeepProps false, and rectangles
	 * are always copied. Cells are deep-copied only when bDeepCells is true; otherwise the row
	 * starts empty, since assign leaves cellTable alone in that case.
	 */
	public ElementRow(ElementRow row, boolean bDeepCells) {
        assign(row, bDeepCells, false);
        if (!bDeepCells) {
            cellTable = new ArrayList();
        }
    }
	public Element copy(boolean bDeepCells) {return new ElementRow(this, bDeepCells); }

	public void resetFormatting() {
		super.resetFormatting();
        // Clearing rects drops the per-page layout, so getNumPages becomes 0 and calcRect needs a
        // first rectangle added again before it can run.
        rects.clear();
	}

	public int getTypeCode() {return 16;}

	/**
	 * With bDeepProps false the props object is shared, so later edits to either row's props show
	 * in both. Rectangles are always copied one by one. Cells are replaced only when bDeep is
	 * true, each through ElementCell's copying constructor.
	 */
	public void assign(ElementRow row, boolean bDeep, boolean bDeepProps) {
        if (bDeepProps)
            props.assign(row.props);
        else
            props = row.props;
		breakWithin = row.breakWithin;
		pageBreak = row.pageBreak;
        rowBand = row.rowBand;

		rects = new ArrayList();
		for (Iterator iter = row.rects.iterator();iter.hasNext();) {
			Rectangle rect = (Rectangle)iter.next();
			rects.add(new Rectangle(rect));
		}

		if (bDeep) {
			cellTable = new ArrayList();

			for (Iterator iter = row.cellTable.iterator();iter.hasNext();) {
				ElementCell cell = (ElementCell)iter.next();
				cellTable.add(new ElementCell(cell, true, true));
			}
		}
	}

	/**
	 * Appends the other row's cell objects themselves, so both rows then hold the same cells.
	 */
	public void copyCells(ElementRow row) {
		for (Iterator iter = row.cellTable.iterator();iter.hasNext();) {
			ElementCell cell = (ElementCell)iter.next();
			cellTable.add(cell);
		}
	}

	public ElementRowProps getProps() {return props;}

	public void addCell(ElementCell cell) {cellTable.add(cell);}

	public void addCell(int index, ElementCell cell) {cellTable.add(index, cell);}

	/**
	 * Each remove shifts the later cells down, so repeating remove(pos) deletes num consecutive
	 * cells starting at pos; for example, pos 1 and num 2 on A,B,C,D leaves A,D.
	 */
	public void deleteCells(int pos, int num) {
		while (num-- > 0)
			cellTable.remove(pos);
	}

	public void addRect(Rectangle rect) {rects.add(new Rectangle(rect));}
	/**
	 * The index is the page number within the row, with 0 for the first page the row occupies.
	 */
	public Rectangle getRect(int page) {return (Rectangle)rects.get(page);}
	public Rectangle getLastRect() {return (Rectangle)rects.get(rects.size() - 1);}

	public void deleteRect(int pos, int num) {
		while (num-- > 0)
			rects.remove(pos);
	}

	/**
	 * Nested tables go first because the page loop below reads the rectangles of their rows.
	 */
	public void calcRect(ElementTable tab, int pagewid) {
		// lay out nested tables first
		for (int col = 0;col < cellTable.size();col++) {
			ElementCell cell = (ElementCell)getCell(col);
            for (ListIterator iter = cell.getBody().listIterator();iter.hasNext();) {
                Element elm = (Element) iter.next();

				if (elm.getTypeCode() == 15) {
					for (int i = 0;i < ((ElementTable)elm).getNumRows();i++)
						((ElementTable)elm).getRow(i).calcRect((ElementTable)elm, pagewid);
				}
			}
		}

		// one rectangle per page until a page has no content
		int page = 0;
		int numCellsAtLastPage = 0;
		int lastPageFailures = 3;
		while (true) {
			// Each page's rectangle takes x and width from the first page's rectangle. y starts
			// near Integer.MAX_VALUE and height at 0, so the first Math.min and Math.max pick up
			// the content's top and bottom.
			Rectangle rect2 = new Rectangle((Rectangle) rects.get(0));
			rect2.y = 0x7ffffffe;
			rect2.height = 0;
			int numCells = 0;

			for (int col = 0;col < cellTable.size();col++) {
				ElementCell cell = (ElementCell)getCell(col);
				// A vertically merged group is measured once, from its last child; the first cell
				// and the middle children are skipped.
				if (cell.isFirstVertMerged() || (cell.isChildVertMerged() && !cell.isLastVertMerged()))
					continue;

                // oppageoff is the shift between this row's pages and the page numbers of the
                // content being read: content page = page - oppageoff.
                int oppageoff = 0;
				boolean bChild = cell.isChildVertMerged();
				// For the last child of a merge, the walk over earlier rows subtracts the extra
				// pages, plus one for a break after, of the parent's row and of each later row
				// holding a child of the same parent. It then measures the parent's body. Example:
				// the parent's row spans 2 pages and a middle row spans 1, so oppageoff is -1 and
				// this row's page 0 reads the parent's content page 1.
				if (bChild) {
					boolean foundParent = false;
					for (int cellNum = 0;cellNum < tab.getNumRows();cellNum++) {
						ElementRow row = tab.getRow(cellNum);
						if (row == this)
							break;
						if (!foundParent) {
							for (int i = 0;i < row.getNumCells();i++)
								if (row.getCell(i) == cell.getVertMergeParent()) {
									foundParent = true;
									oppageoff -= row.getNumPages() - 1;
                                    if (row.isBreakAfter())
                                        oppageoff--;
									break;
								}
						} else {
							for (int i = 0;i < row.getNumCells();i++)
								if (row.getCell(i).getVertMergeParent() == cell.getVertMergeParent()) {
									oppageoff -= row.getNumPages() - 1;
                                    if (row.isBreakAfter())
                                        oppageoff--;
									break;
								}
						}
					}
					cell = cell.getVertMergeParent();
				}

				for (ListIterator iter = cell.getBody().listIterator();iter.hasNext();) {
					Element elm = (Element) iter.next();

					// Content that starts on a later page than the one being built ends the scan
					// of this cell.
					if (oppageoff > page)
						break;
					numCells++;

					switch (elm.getTypeCode()) {
                    case 6:
                        int ipgTemp = page - oppageoff;
                        ElementPara pgraph = (ElementPara)elm;
                        // A paragraph with no rectangle on this content page adds nothing.
                        if ((ipgTemp < 0) || (pgraph.getNumPages() <= ipgTemp))
                            break;

                        Rectangle rect = pgraph.getRect(ipgTemp);
                        int templ = rect.y + rect.height;
                        // A paragraph's space after counts only on its last page.
                        if (ipgTemp == pgraph.getNumPages()-1)
                            templ += pgraph.getProps().getSpaceAfter().getValue();

                        rect2.height = Math.max(rect2.height, templ);
						// On the row's first page a merged child's content lies in earlier rows,
						// so it extends the bottom but not the top.
						if (!bChild || (page > 0)) {
                            rect2.y = Math.min(rect2.y, rect.y);
                            AssertException._assert(rect2.y >= 0);
                        }

                        break;

                    case 1:
                        // A break whose code is not 5 moves all following content of the cell one
                        // page later.
                        if (((ElementBreak)elm).getBreak() != 5)
                            oppageoff++;
                        break;

                    case 15:
						ElementTable tabTemp = (ElementTable)elm;
                        // On pages after the first, the top of the first nested row found on the
                        // page is raised by getTrueHeaderHeight for that row, so the space above
                        // it is included.
                        boolean skippedHdr = page > 0;
						for (int rownum = 0;(page >= oppageoff) && (rownum < tabTemp.getNumRows());rownum++) {
							ElementRow row = tabTemp.getRow(rownum);
							numCells++;
							int oppage2 = page - oppageoff;

                            if ((0 <= oppage2) && (oppage2 < row.getNumPages())) {
                                rect = row.getRect(oppage2);
                                rect2.height = Math.max(rect2.height, rect.y + rect.height);
								if (!bChild || (page > 0)) {
                                    int tempRowTop = (skippedHdr ? rect.y - tabTemp.getTrueHeaderHeight(rownum) : rect.y);
                                    skippedHdr = false;

                                    rect2.y = Math.min(rect2.y, tempRowTop);
									AssertException._assert(rect2.y >= 0);
								}
							}
							// Each nested row shifts the rows after it by its extra pages, plus
							// one when it breaks after.
							oppageoff += (row.getNumPages() - 1);
                            if (row.isBreakAfter())
                                oppageoff++;
						}
						break;
					}
				}
			}

			// Padding is the largest top and bottom padding of the table and of every cell.
			int padt = tab.getProps().getPadTop().getValue();
			int padb = tab.getProps().getPadBottom().getValue();
			for (int i = 0;i < this.getNumCells();i++) {
				ElementCellProps cprops = ((ElementCell)getCell(i)).getProps();
				padt = Math.max(padt, cprops.getPadTop().getValue());
				padb = Math.max(padb, cprops.getPadBottom().getValue());
			}
			// If nothing brought the bottom past the top, y is still at its start value and this
			// page has no content, so layout ends. A nonzero height property first adjusts the
			// last page's height.
			if (rect2.height < (int)rect2.y) {
				if (this.props.getHeight().getValue() == 0)
					return;

				int	rowhitot = 0;
				for (int pgn = 0;pgn < this.getNumPages();pgn++) {
					Rectangle rect = this.getRect(pgn);
					rowhitot += rect.height;
				}

				// A positive height is a minimum: height 400 with page heights totalling 300 grows
				// the last rectangle by 100.
				if (this.props.getHeight().getValue() > 0) {
					if (rowhitot < this.props.getHeight().getValue())
						this.getLastRect().height += (this.props.getHeight().getValue() - rowhitot);
				} else {
					// A negative height is exact on one page: -500 sets the last rectangle to 500.
					// Across pages, the last rectangle is grown or cut against the total. Padding
					// is added only in this negative case.
					if (this.getNumPages() == 1)
						this.getLastRect().height = -this.props.getHeight().getValue();
					else {
						int leftoverHt = (rowhitot + this.props.getHeight().getValue());
						if (leftoverHt < 0)
					 		this.getLastRect().height -= leftoverHt;
						else if (leftoverHt < this.getLastRect().height)
							this.getLastRect().height -= leftoverHt;
						else {
							this.getLastRect().height = Math.min(this.getLastRect().height, -this.props.getHeight().getValue());
						}
					}
					this.getLastRect().height += padt + padb;
				}
				return;
			}

			// Until now rect2.height held the bottom edge, and subtracting y turns it into a
			// height. The top then moves up by the widest top border, and the height grows by both
			// borders and the padding.
			rect2.height -= rect2.y;
			AssertException._assert(rect2.y >= 0);
			rect2.y -= this.getMaxTopBorderWidth();
			AssertException._assert(rect2.y >= 0);
			rect2.height += this.getMaxTopBorderWidth();
			rect2.height += this.getMaxBottomBorderWidth();
			rect2.height += padt + padb;

			// Pages past the current count are appended; a rerun overwrites the existing entries.
			if (rects.size() <= page)
				rects.add(rect2);
			else
				rects.set(page, rect2);

            if (numCells <= numCellsAtLastPage) {
                if (--lastPageFailures < 0) {
                    AssertException._assert(false);
                    return;
                }
                lastPageFailures = 3;
            }
            numCellsAtLastPage = numCells;

            page++;
		}
	}

	public int getNumPages() {return rects.size();}

	public ListIterator listIterator() {return cellTable.listIterator();}

	public void removeCells() {cellTable.clear();}

	public ElementCell getCell(int pos) {return (ElementCell)cellTable.get(pos);}

	/**
	 * Counts the columns spanned by the cells before pos; spans 1,2,1 give getTrueCol(2) = 3.
	 */
	public int getTrueCol(int pos) {
		int col = 0;
		for (int i = 0;i < pos;i++)
			col += getCell(i).getNumHorzMerge();

		return col;
	}

	/**
	 * Inverse of getTrueCol, subtracting each cell's span. With spans 1,2,1 and col 2, col is 1
	 * after cell 0 and -1 after cell 1, so index 1 is returned: the cell spanning columns 1 and 2.
	 */
	public int getColIndex(int col) {
		int pos = 0;
        for (;col > 0; pos++)
            col -= getCell(pos).getNumHorzMerge();

		// column falls inside a horizontally merged cell
		 if (col < 0)
	        return pos - 1;

		return pos;
	}

	public ElementCell getTrueCell(int col) {
		return getCell(getColIndex(col));
	}
	public ElementCell getLastCell() {return (ElementCell)cellTable.get(cellTable.size() - 1);}
	public int getNumCells() {return cellTable.size();}
	/**
	 * The sum of the spans, which is the number of grid columns the row covers.
	 */
	public int getTrueNumCells() {
		int numCells = 0;
		for (int i = 0;i < cellTable.size();i++)
			numCells += getCell(i).getNumHorzMerge();

		return numCells;
	}

	/**
	 * Adds the row's leading and trailing twips to every cell's effective width.
	 */
	public int calcRowWidth() {
		int tot = props.getTwipsBefore() + props.getTwipsAfter();
		for (int i = 0;i < cellTable.size();i++)
			tot += getCell(i).getProps().getEffectiveWidth();

		return tot;
	}

	/**
	 * Works from the last page's rectangle, and -1 selects the last cell. x moves right by the
	 * widths of the earlier cells, and width becomes this cell's width.
	 */
	public Rectangle getCellRect(int cellnum) {
		if (cellnum == -1)
			cellnum = cellTable.size() - 1;

		Rectangle rect = getLastRect();
		rect = new Rectangle(rect);
		for (int i = 0;i < cellnum;i++)
			rect.x += getCell(i).getProps().getEffectiveWidth();
		rect.width = getCell(cellnum).getProps().getEffectiveWidth();
		return rect;
	}

	/**
	 * Matches by identity, not equals; returns -1 when the cell is not in this row.
	 */
	public int cellToInd(ElementCell cell) {
		for (int ind = 0;ind < getNumCells();ind++)
			if (getCell(ind) == cell)
				return ind;

		return -1;
	}

	/**
	 * Returns a horizontal offset, the sum of the earlier cells' effective widths, not a span
	 * count; -1 if the cell is absent.
	 */
	public int cellToCol(ElementCell cell) {
		int col = 0;
		for (int pos = 0;pos < getNumCells();pos++) {
			ElementCell cellT = getCell(pos);
			if (cellT == cell)
				return col;

			col += cellT.getProps().getEffectiveWidth();
		}
		return -1;
	}

	/**
	 * Finds the cell whose width range covers offset col: widths 100 and 200 put offset 150 in
	 * cell 1. Offsets past the total width give the last cell.
	 */
	public ElementCell colToCell(int col) {
		int pos = 0;
		for (int ind = 0;ind < getNumCells();ind++) {
			ElementCell cell = getCell(ind);

			pos += cell.getProps().getEffectiveWidth();
			if (pos > col)
				return cell;
		}
		return getLastCell();
	}

	/**
	 * Cells are not compared; rectangles are compared by value, page by page.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ElementRow))
			return false;
		ElementRow row = (ElementRow)o;
		if (!row.props.equals(props))
			return false;
		if (row.breakWithin != breakWithin)
			return false;
		if (row.pageBreak != pageBreak)
			return false;
        if (row.rowBand != rowBand)
            return false;
        if (row.rects.size() != rects.size())
            return false;
        for (int i = 0; i < rects.size(); i++) {
            Rectangle rect1 = row.getRect(i);
            Rectangle rect2 = getRect(i);
            if ((rect1.x != rect2.x) || (rect1.y != rect2.y) ||
                    (rect1.width != rect2.width) || (rect1.height != rect2.height))
                return false;
        }
        return true;
	}
	/**
	 * Uses only fields that equals also compares, so equal rows hash alike whenever their equal
	 * props hash alike.
	 */
	public int hashCode() {return props.hashCode() ^ rowBand ^ rects.size();}

	/**
	 * The snapshot keeps this row's props and rects list, but its last cell is replaced by that
	 * cell's own snapshot; the other cells are shared.
	 */
	public ElementRow snapshot() {
        ElementRow snap = new ElementRow(this);
        if (snap.cellTable.size() > 0) {
            snap.cellTable.remove(snap.cellTable.size()-1);
            snap.addCell(getLastCell().snapshot());
        }

		return snap;
	}

	/**
	 * Borders of type 0 do not count; if none counts, the result is 0.
	 */
	public int getMaxTopBorderWidth() {
		int width = 0;

        for (Iterator iter = cellTable.iterator();iter.hasNext();) {
            ElementCell cell = (ElementCell)iter.next();
            Border border = cell.getProps().getTopBorder();
            if (border.getType() != 0)
				width = Math.max(width, border.getEffectiveWidth());
		}

		return width;
	}

	/**
	 * An empty row, or any cell whose top border is of type 0, gives 0.
	 */
	public int getMinTopBorderWidth() {
		if (cellTable.size() == 0)
			return 0;

		int width = Integer.MAX_VALUE;
        for (Iterator iter = cellTable.iterator();iter.hasNext();) {
            ElementCell cell = (ElementCell)iter.next();
            Border border = cell.getProps().getTopBorder();
            if (border.getType() == 0)
				return 0;
			width = Math.min(width, border.getEffectiveWidth());
		}

		return width;
	}

	public int getMaxBottomBorderWidth() {
		int width = 0;

        for (Iterator iter = cellTable.iterator();iter.hasNext();) {
            ElementCell cell = (ElementCell)iter.next();
            Border border = cell.getProps().getBottomBorder();
            if (border.getType() != 0)
				width = Math.max(width, border.getEffectiveWidth());
		}

		return width;
	}

	public int getMinBottomBorderWidth() {
		if (cellTable.size() == 0)
			return 0;

		int width = Integer.MAX_VALUE;
        for (Iterator iter = cellTable.iterator();iter.hasNext();) {
            ElementCell cell = (ElementCell)iter.next();
            Border border = cell.getProps().getBottomBorder();
            if (border.getType() == 0)
				return 0;
			width = Math.min(width, border.getEffectiveWidth());
		}

		return width;
	}

	public boolean isBreakWithin() {return breakWithin;}

	public void setBreakWithin(boolean val) {breakWithin = val;}

	public void setBreakAfter(boolean val) {pageBreak = val;}

	public boolean isBreakAfter() {return pageBreak;}

    public int getRowBand() {return rowBand;}
    public void setRowBand(int val) {rowBand = val;}

    public String toString() {return toString(0);}

	/**
	 * Indents 11 spaces plus 15 per depth level. breakWithin prints as ColBrk and pageBreak as
	 * PgBrk, and each cell goes on its own line at the same depth.
	 */
	public String toString(int depth) {
		final String SPACE = "                                              ";
		StringBuffer str = new StringBuffer(SPACE.substring(0, 11));
		for (int i = 0;i < depth;i++)
			str.append(SPACE.substring(0, 15));
		str.append("row:").append(System.identityHashCode(this));
		str.append("{").append(props.toString()).append(breakWithin ? "ColBrk" : "").append(pageBreak ? "PgBrk" : "");
		str.append(",Rects:").append(rects.size()).append('[');
		for (ListIterator iter = rects.listIterator();iter.hasNext();) {
			Rectangle rect = (Rectangle)iter.next();
            str.append(rect.toString()).append(";");
		}
		str.append("],Cells:").append(cellTable.size()).append('[');
		for (Iterator iter = cellTable.iterator();iter.hasNext();) {
			ElementCell cell = (ElementCell)iter.next();
			str.append("\n").append(cell.toString(depth));
		}
		str.append("]}");
		return str.toString();
	}

	/**
	 * Builds a fresh list, so a list or iterator obtained before the call keeps the old order.
	 */
	public void reverseCells() {
		ArrayList list = cellTable;
		cellTable = new ArrayList(list.size());
		for (int i = list.size()-1; i >= 0; i--)
			cellTable.add(list.get(i));
	}

	private ElementRowProps props;

	private boolean breakWithin;

	/**
	 * Read back through isBreakAfter; calcRect uses it to push later content one page on.
	 */
	private boolean pageBreak;

	/**
	 * ElementCell objects in row order; after copyCells or a shallow copy, other rows may hold the
	 * same cells.
	 */
	private ArrayList cellTable;

	/**
	 * One Rectangle per page the row occupies, indexed by page; getNumPages is its size.
	 */
	private ArrayList rects;

    private int rowBand;
}
