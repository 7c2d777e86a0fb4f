package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrace;

/**
 * A row in a table.
 */
public class ElementRow extends Element implements PageLinks {
  public static final int BREAK_NONE = 0;
  public static final int BREAK_HARD = 1;
  public static final int BREAK_SOFT = 2;

  private ElementRowProps props;
  private BoolProperty isHeader;    // true if the row is a header row
  private boolean duplicatedHeader;
  private boolean breakWithin;
  private int pageBreak;
  private ArrayList cellTable;      // the ElementCells in the table
  private RectangleInt rect;        // location of the row on the output
  private int rowBand; // the band (zero based) if the row should have a color applied based on the table tag
  private boolean hidden; // the row should not be put out (but should be considered in width calcs)
  private ElementRow previousPage;
  private ElementRow nextPage;

  /**
   * A raw list that makes the owning row the parent of each cell added through any add or addAll
   * method. Adding anything other than an ElementCell throws ClassCastException.
   */
  public static class CellList extends ArrayList {
    private ElementRow owner;

    CellList(ElementRow owner) {
      this.owner = owner;
    }

    CellList(int size, ElementRow owner) {
      super(size);
      this.owner = owner;
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
      // Overridden to make removeRange public; ArrayList declares it protected.
      super.removeRange(fromIndex, toIndex);
    }

    public boolean addCell(ElementCell cell) {
      boolean status = super.add(cell);
      cell.setParent(owner);
      return status;
    }

    public void addCell(int index, ElementCell cell) {
      super.add(index, cell);
      cell.setParent(owner);
    }

    @Override
    public boolean addAll(Collection c) {
      // Parents are set only after the elements have been added.
      boolean status = super.addAll(c);
      Iterator itr = c.iterator();
      for (; itr.hasNext();) {
        ElementCell cell = (ElementCell)itr.next();
        cell.setParent(owner);
      }
      return status;
    }

    @Override
    public boolean addAll(int index, Collection c) {
      boolean status = super.addAll(index, c);
      Iterator itr = c.iterator();
      for (; itr.hasNext();) {
        ElementCell cell = (ElementCell)itr.next();
        cell.setParent(owner);
      }
      return status;
    }

    @Override
    public void add(int index, Object c) {
      addCell(index, (ElementCell)c);
    }

    @Override
    public boolean add(Object c) {
      return addCell((ElementCell)c);
    }
  }

  // used by duplicate; shares props, copies the cell list and does not copy prev/next
  private ElementRow(ElementRow src) {
    super(src);

    props = src.props;

    isHeader = new BoolProperty(src.isHeader);
    duplicatedHeader = src.duplicatedHeader;
    breakWithin = src.breakWithin;
    pageBreak = src.pageBreak;

    cellTable = new ArrayList(src.cellTable);

    rect = new RectangleInt(src.rect);
    rowBand = src.rowBand;
    hidden = src.hidden;
  }

  /**
   * rowBand starts at -1; bands are zero based, so no band applies.
   */
  public ElementRow() {
    props = new ElementRowProps();
    isHeader = new BoolProperty(false);
    duplicatedHeader = false;
    breakWithin = false;
    pageBreak = BREAK_NONE;

    cellTable = new ArrayList();

    rect = new RectangleInt();
    rowBand = -1;
    hidden = false;
  }

  /**
   * Duplicates a Row and all child objects using the specified pointer mode.
   *
   * @param src       source Row
   * @param props     how the Props variable is duplicated
   * @param cellTable how the CellTable variable is duplicated
   */
  public ElementRow(ElementRow src, int props, int cellTable) {
    super(src);

    isHeader = new BoolProperty(src.isHeader);
    duplicatedHeader = src.duplicatedHeader;
    breakWithin = src.breakWithin;
    pageBreak = src.pageBreak;

    rect = new RectangleInt(src.rect);
    rowBand = src.rowBand;
    hidden = src.hidden;

    switch (props) {
      case 0:
        DebugTrace.trace();
        this.props = new ElementRowProps();
        break;

      case 1:
        DebugTrace.trace();
        this.props = src.props;
        break;

      case 3:
        this.props = new ElementRowProps(src.props);
        break;
    }

    switch (cellTable) {
      case 0:
        this.cellTable = new ArrayList();
        break;

      case 1:
        this.cellTable = new ArrayList(src.cellTable);
        break;

      case 3:
        this.cellTable = new ArrayList();
        for (Iterator iter = src.cellTable.iterator(); iter.hasNext(); ) {
          ElementCell cell = (ElementCell) iter.next();
          // Each cell goes through the ElementCell copy constructor rather than being added as is.
          this.cellTable.add(new ElementCell(cell, true, true));
        }
        break;
    }
  }

  /**
   * Duplicate the row.
   *
   * @param props  how the props variable is duplicated
   * @param styles how the cell table is duplicated
   * @return a new pointer to the duplicated row
   */
  @Override
  public ElementRow duplicate(int props, int styles) {
    // Starts from the private copy, which already shares props and copies the cell list, then
    // overwrites both per mode.
    ElementRow dst = new ElementRow(this);
    switch (props) {
      case 0:
        dst.props = new ElementRowProps();
        break;

      case 1:
        dst.props = this.props;
        break;

      case 3:
        dst.props = new ElementRowProps(this.props);
        break;
    }

    switch (styles) {
      case 0:
        dst.cellTable = new ArrayList();
        break;

      case 1:
        dst.cellTable = new ArrayList(this.cellTable);
        break;

      case 3:
        dst.cellTable = new ArrayList();
        for (Iterator iter = this.cellTable.iterator(); iter.hasNext(); ) {
          ElementCell cell = (ElementCell) iter.next();
          // Cells get the caller's props mode but always mode 3 for their own contents.
          ElementCell dup = cell.duplicate(props, 3);
          dst.cellTable.add(dup);
        }
        break;

      default:
        throw new IllegalArgumentException("illegal copy mode " + styles);
    }
    return dst;
  }

  public void dupProps() {
    // Gives this row its own props object, which ends sharing set up by mode 1 or by assign with
    // stuff false.
    props = new ElementRowProps(props);
  }

  @Override
  public void resetLayout() {
    super.resetLayout();
    rect.zero();
  }

  @Override
  public int getType() {
    return TYPE_ROW;
  }

  @Override
  public ElementRow getPreviousPage() {
    return previousPage;
  }

  @Override
  public void setPreviousPage(Element prev) {
    previousPage = (ElementRow) prev;
  }

  @Override
  public ElementRow getNextPage() {
    return nextPage;
  }

  @Override
  public void setNextPage(Element next) {
    nextPage = (ElementRow) next;
  }

  /**
   * Performs an in-place copy of the row.
   *
   * @param src    source row
   * @param cells  copy cell data if true, only pointer otherwise
   * @param stuff  copy stuff (props,content,etc) if true, only pointer and rect otherwise
   */
  public void assign(ElementRow src, boolean cells, boolean stuff) {
    // With stuff false the props object is shared with src, so a change through either row shows
    // in both.
    if (stuff) {
      props.assign(src.props, Property.MODE_ASSIGN);
    } else
      props = src.props;

    isHeader = new BoolProperty(src.isHeader);
    duplicatedHeader = src.duplicatedHeader;
    breakWithin = src.breakWithin;
    pageBreak = src.pageBreak;

    rowBand = src.rowBand;
    hidden = src.hidden;
    rect = new RectangleInt(src.rect);

    // Without cells the existing cell list is kept as it is, even if it no longer matches src.
    if (cells) {
      cellTable = new ArrayList();
      for (Iterator iter = src.cellTable.iterator(); iter.hasNext(); ) {
        ElementCell cell = (ElementCell) iter.next();
        cellTable.add(new ElementCell(cell, true, true));
      }
    }
  }

  public ElementRowProps getProps() {
    return props;
  }

  public BoolProperty getIsHeader() {
    return isHeader;
  }

  public boolean isDuplicatedHeader() {
    return duplicatedHeader;
  }

  public void setDuplicatedHeader(boolean header) {
    duplicatedHeader = header;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void addCell(ElementCell cell) {
    cellTable.add(cell);
  }

  public void addCell(int ind, ElementCell cell) {
    cellTable.add(ind, cell);
  }

  public void deleteCells(int ind, int count) {
    // Each removal shifts later cells left, so ind stays fixed. A range past the end throws
    // IndexOutOfBoundsException.
    while (count-- > 0)
      cellTable.remove(ind);
  }

  @Override
  public void stripSoftElements() {
    for (Iterator iter = cellTable.iterator(); iter.hasNext(); ) {
      ElementCell cell = (ElementCell) iter.next();
      cell.stripSoftElements();
    }
  }

  /**
   * Removes one true column from the row, shrinking a horizontally merged cell if needed.
   */
  public void removeCellWithShift(int col) {
    // getColIndex gives getNumCells() past the end, so out-of-range columns are ignored here. A
    // cell spanning several columns is narrowed by one instead, so the true column count still
    // drops by one.
    int ind = getColIndex(col);
    if (ind < 0 || getNumCells() <= ind)
      return;
    ElementCell cell = getCell(ind);
    if (cell.getNumHorzMerge() == 1) {
      DebugTrace.traceIf(cell.isVertMerged());
      deleteCells(ind, 1);
    } else {
      DebugTrace.trace();
      DebugTrace.traceIf(cell.isVertMerged());
      cell.setNumHorzMerge(cell.getNumHorzMerge() - 1);
    }
  }

  /**
   * Splits the row along partition lines. The cells in the specified range will be removed
   * from the row and inserted into a new row. If the range does not divide the cells cleanly
   * the method will split cells as necessary.
   *
   * @param begCol the first true column taken
   * @param numCol the number of columns taken
   * @param width  the width of each column
   * @param prev   the previous row split
   * @return the ElementRow taken
   */
  public ElementRow take(int begCol, int numCol, ArrayList width, ElementRow prev) {
    // The new row gets its own copy of props and no cells; cells are moved into it below.
    ElementRow row = new ElementRow(this, 3, 0);

    // Width before the split; both pieces' rect widths are scaled by their share of it at the end.
    float oldWidth = row.props.getWidth().getWidthTwips();
    int newPad = 0;
    // Sums the widths of the columns to the right of the taken range, used to trim the new row's
    // after-spacing.
    for (int col = begCol + numCol; col < width.size(); col++)
      newPad += ((ColumnAutoWidth) width.get(col)).getColumnWidth();

    // cannot have any cells before if we are taking columns
    DebugTrace.traceIf(getProps().getCellsBefore() != 0);

    int numCellTODO = 0;
    int offset = begCol;
    // Finds the cell holding column begCol; offset ends as how far into that cell it lies. E.g.
    // spans 2 and 3 with begCol 3 stop at index 1 with offset 1.
    for (; numCellTODO < getNumCells(); numCellTODO++) {
      int num = getCell(numCellTODO).getNumHorzMerge();
      if (num > offset)
        break;
      offset -= num;
    }

    // if we are starting in the middle of a cell then split the cell; a row that ends before
    // begCol (a short row beside one a loop widened) has no cell there and gives an empty row
    if ((offset > 0) && (numCellTODO < getNumCells())) {
      ElementCell cell = getCell(numCellTODO);
      // The original cell keeps the first offset columns and stays here; the copy gets the rest
      // and is inserted right after it.
      ElementCell cellOld = new ElementCell(cell, false, true);
      cellOld.setNumHorzMerge(cell.getNumHorzMerge() - offset);
      cell.setNumHorzMerge(offset);

      if (cellOld.isChildVertMerged()) {
        // we have a split child cell that has parent. set parent of other child to use as new parent
        if ((prev == null) || (prev.getNumCells() <= 0)) {
          // With no previous split the copy gets a copy of the merge parent; otherwise it joins
          // the previous split's first cell, or that cell's parent.
          DebugTrace.trace();
          cellOld.setVertMergeParent(new ElementCell(cellOld.getVertMergeParent(), false, true));
        } else {
          ElementCell prevCell = prev.getCell(0);
          if (prevCell.isChildVertMerged())
            prevCell = prevCell.getVertMergeParent();
          cellOld.setVertMergeParent(prevCell);
        }
      }

      // Widths come from the per-column list; columns past its end count as zero.
      int newW = 0;
      for (int col = begCol - offset; col < begCol - offset + cell.getNumHorzMerge(); col++) {
        if (width.size() > col)
          newW += ((ColumnAutoWidth) width.get(col)).getColumnWidth();
      }
      cell.getProps().getWidth().setWidthAndTwips(newW);

      int oldW = 0;
      for (int col = begCol - offset + cell.getNumHorzMerge(); col < begCol - offset + cell.getNumHorzMerge() + cellOld.getNumHorzMerge(); col++) {
        if (width.size() > col)
          oldW += ((ColumnAutoWidth) width.get(col)).getColumnWidth();
      }
      cellOld.getProps().getWidth().setWidthAndTwips(oldW);
      cellTable.add(numCellTODO + 1, cellOld);
      // Step past the kept left part so taking starts at the split-off remainder.
      numCellTODO++;
    }

    // now take remaining whole cells
    ElementCell taken;
    // Whole cells move until numCol columns are covered. A cell reaching past the range moves
    // whole and leaves numCol negative.
    for (; (numCol > 0) && (numCellTODO < getNumCells()); numCol -= taken.getNumHorzMerge()) {
      taken = getCell(numCellTODO);
      cellTable.remove(numCellTODO);
      row.addCell(taken);
    }

    // any cells before only go with the first row
    DebugTrace.traceIf(props.getTwipsBefore() != 0);
    // Leading space stays only with the first piece.
    row.props.setTwipsBefore(0);

    // any cells after only go with the last row
    if ((begCol + numCol) >= getTrueNumCells()) {
      // last table in row
      props.setTwipsAfter(0);
      // Clamped at zero so subtracting newPad cannot make the after-spacing negative.
      row.props.setTwipsAfter(Math.max(0, row.props.getTwipsAfter() - newPad));
    } else {
      // not last part of table
      row.props.setTwipsAfter(0);
    }

    // Both rows' widths are recomputed from their own cells and offsets after the move.
    props.getWidth().setWidthAndTwips(calcRowWidth());
    row.props.getWidth().setWidthAndTwips(row.calcRowWidth());

    // row.rect was copied from rect, so both start from the full width. E.g. old width 6000 and a
    // piece of 1500 keep a quarter of it.
    float pct = props.getWidth().getWidthTwips() / oldWidth;
    rect.width = (int) (pct * rect.width);
    pct = row.props.getWidth().getWidthTwips() / oldWidth;
    row.rect.width = (int) (pct * row.rect.width);

    return row;
  }

  public RectangleInt getRect() {
    return rect;
  }

  /**
   * Scans the children of the row to determine the position of the first and
   * last elements. The position information is used to set the rect.
   */
  public void calcRect(ElementTable table) {
    // first lets set all the rect of all the belows
    for (int i = 0; i < cellTable.size(); i++) {
      // Rows of nested tables are measured first, since their rects feed this row's bounds below.
      ElementCell cell = getCell(i);
      for (ListIterator iter = cell.getBody().listIterator(); iter.hasNext(); ) {
        Element elem = (Element) iter.next();
        if (elem.getType() == Element.TYPE_TABLE)
          for (int row = 0; row < ((ElementTable) elem).getNumRows(); row++)
            ((ElementTable) elem).getRow(row).calcRect((ElementTable) elem);
      }
    }

    // top starts very large so any content lowers it; if nothing is measured, bottom stays below
    // top and the empty-row branch runs.
    int top = 2147483646;
    int bottom = 0;

    for (int i = 0; i < cellTable.size(); i++) {
      ElementCell cell = getCell(i);
      // Of a vertical merge only the last child counts, and it measures its parent's body; padTop
      // keeps that content from setting the row's top.
      if (cell.isFirstVertMerged() || (cell.isChildVertMerged() && !cell.isLastVertMerged()))
        continue;
      boolean padTop = cell.isChildVertMerged();
      if (padTop)
        cell = cell.getVertMergeParent();
      boolean inner = true;
      // Scanning a cell stops once inner is cleared by certain break elements or by a nested row
      // that has a break after it.
      for (ListIterator iter = cell.getBody().listIterator(); iter.hasNext() && inner; ) {
        Element elem = (Element) iter.next();
        switch (elem.getType()) {
          case Element.TYPE_PARA: {
            ElementPara para = (ElementPara) elem;
            RectangleInt r = para.getRect();
            // A paragraph's bottom includes its after-spacing.
            bottom = Math.max(bottom, r.y + r.height + para.getProps().getSpacing().getCalculatedAfter(0, null));
            if (!padTop)
              top = Math.min(top, r.y);
          }
          break;

          case Element.TYPE_BREAK:
            if (((ElementBreak) elem).getBreak() != ElementBreak.SOFT_COLUMN)
              inner = false;
            break;

          case Element.TYPE_TABLE: {
            // set the overall row boundary based on the first and last row of nested table
            ElementTable table1 = (ElementTable) elem;
            for (int row = 0; row < table1.getNumRows(); row++) {
              ElementRow row1 = table1.getRow(row);
              RectangleInt r = row1.getRect();
              bottom = Math.max(bottom, r.y + r.height);
              if (!padTop)
                top = Math.min(top, r.y);
              if (row1.getBreakAfter() != BREAK_NONE)
                inner = false;  // we started a new page, so we are done with this cell, onward.
            }
          }
          break;
        }
      }
    }

    // The largest top and bottom padding of the table and of every cell is added to the height.
    int marginTop = table.getProps().getPadding().getTop();
    int marginBot = table.getProps().getPadding().getBottom();
    for (int i = 0; i < getNumCells(); i++) {
      ElementCellProps cellProps = getCell(i).getProps();
      marginTop = Math.max(marginTop, cellProps.getPadding().getTop());
      marginBot = Math.max(marginBot, cellProps.getPadding().getBottom());
    }

    // Nothing measured. Height 0 keeps the rect; positive adds what it exceeds bottom by (400 with
    // bottom 100 adds 300); negative is exact plus padding (-300 with padding 50 and 50 gives
    // 400).
    if (bottom < top) {
      // empty row - use height if it exists in props
      if (bottom > rect.y)
        rect.setBottom(bottom);
      if (props.getHeight().getValue() == 0)
        return;
      if (props.getHeight().getValue() > 0) {
        if (bottom < props.getHeight().getValue())
          getRect().height += props.getHeight().getValue() - bottom;
      } else {
        getRect().height = -props.getHeight().getValue();
        getRect().height += marginTop + marginBot;
      }
      return;
    }

    rect.y = top;
    rect.setBottom(bottom);
    // Grow the rect up by the widest top border and down by the widest bottom border.
    int topOff = getMaxTopBorderWidth();
    rect.y -= topOff;
    rect.height += topOff + getMaxBottomBorderWidth();

    rect.height += marginTop + marginBot;
  }

  public ListIterator listIterator() {
    return cellTable.listIterator();
  }

  public void removeCells() {
    cellTable.clear();
  }

  public Iterator getCellTable() {
    return cellTable.iterator();
  }

  public ElementCell getCell(int ind) {
    return (ElementCell) cellTable.get(ind);
  }

  /**
   * Returns the true column of a cell in the row. The true column is greater than the column
   * index if any part of the table has horizontal merged cells.
   *
   * @param ind the index of the cell
   * @return the true column
   */
  public int getTrueCol(int ind) {
    int col = getProps().getCellsBefore();
    for (int i = 0; i < ind; i++)
      col += getCell(i).getNumHorzMerge();
    return col;
  }

  /**
   * Returns the index in the cell table based on the true column.
   *
   * @param col the col
   * @return the index in the column table
   */
  public int getColIndex(int col) {
    int i = 0;
    // Subtracts spans until col is used up; an overshoot means col fell inside the last cell, so
    // the index steps back. Spans 2 and 3: col 2 and col 3 both give 1. A column inside
    // cellsBefore gives -1.
    for (col -= getProps().getCellsBefore(); col > 0; i++) {
      if (i >= getNumCells())
        return getNumCells();
      col -= getCell(i).getNumHorzMerge();
    }
    if (col < 0)
      i--;
    return i;
  }

  /**
   * Returns the cell at a given true column. This is a convenience method.
   *
   * @param col the true column
   * @return the cell at that column
   */
  public ElementCell getTrueCell(int col) {
    // Throws when col lies past the last cell or inside cellsBefore, as getColIndex then gives
    // getNumCells() or -1.
    return getCell(getColIndex(col));
  }

  public ElementCell getLastCell() {
    // Throws on a row with no cells.
    return (ElementCell) cellTable.get(cellTable.size() - 1);
  }

  public int getNumCells() {
    return cellTable.size();
  }

  public int getTrueNumCells() {
    int total = 0;
    for (int i = 0; i < cellTable.size(); i++) {
      total += getCell(i).getNumHorzMerge();
    }
    return total;
  }

  /**
   * Calculate the width of the row. This method does not return a validated width value.
   * The sum of cell widths and offsets is calculated and returned.
   *
   * @return the width of the row
   */
  public int calcRowWidth() {
    int sum = props.getTwipsBefore() + props.getTwipsAfter();
    for (int i = 0; i < cellTable.size(); i++) {
      ElementCell cell = getCell(i);
      sum += cell.getProps().getWidth().getWidthTwips();
    }
    return sum;
  }

  public int cellToInd(ElementCell cell) {
    for (int i = 0; i < getNumCells(); i++)
      if (getCell(i).getReferenceId() == cell.getReferenceId())
        return i;
    return -1;
  }

  public int _cellToCol(ElementCell cell) {
    // Returns the summed widths of the cells before the match, not a column count, or -1 if
    // absent; twipsBefore is not included.
    int col = 0;
    for (int i = 0; i < getNumCells(); i++) {
      ElementCell cell1 = getCell(i);
      if (cell1.getReferenceId() == cell.getReferenceId())
        return col;
      col += cell1.getProps().getWidth().getWidthTwips();
    }
    return -1;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares props, flags and rect only; cells and duplicatedHeader are left out (see
    // cellsAreEqual).
    if (!(obj instanceof ElementRow))
      return false;
    ElementRow load = (ElementRow) obj;
    if (!load.props.equals(props))
      return false;
    if (load.isHeader.getValue() != isHeader.getValue())
      return false;
    if (load.breakWithin != breakWithin)
      return false;
    if (load.pageBreak != pageBreak)
      return false;
    if (load.rowBand != rowBand)
      return false;
    if (load.hidden != hidden)
      return false;

    if (!load.rect.equals(rect))
      return false;

    return true;
  }

  public boolean cellsAreEqual(ElementRow load) {
    if (load.getNumCells() != getNumCells())
      return false;

    for (int i = 0; i < cellTable.size(); i++) {
      // Cells are compared by identity, so distinct but equal cell objects make the rows differ.
      if (getCell(i) != load.getCell(i))
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses only fields that equals compares, so equal rows hash alike.
    return props.hashCode() ^ rowBand ^ rect.hashCode();
  }

  /**
   * Makes a copy of the row with its own props. The cells are shared with this row
   * except the last one, which is replaced by its snapshot. The prev/next page pointers
   * are not copied.
   *
   * @return the new row
   */
  public ElementRow snapshot() {
    ElementRow dst = new ElementRow(this, 3, 1);

    // Mode 1 gave dst its own list, so swapping the last entry leaves this row's list untouched.
    if (dst.cellTable.size() > 0) {
      dst.cellTable.remove(dst.cellTable.size() - 1);
      dst.addCell(getLastCell().snapshot());
    }
    return dst;
  }

  /**
   * Returns the width of the widest border on the top of the row.
   *
   * @return the top width
   */
  public int getMaxTopBorderWidth() {
    int max = 0;
    for (Iterator iter = cellTable.iterator(); iter.hasNext(); ) {
      ElementCell cell = (ElementCell) iter.next();
      int width = cell.getProps().getBorder().getTop().getTrueWidth();
      max = Math.max(max, width);
    }
    return max;
  }

  /**
   * Returns the width of the thinnest border on the top of the row.
   *
   * @return the thinnest width
   */
  public int getMinTopBorderWidth() {
    // An empty row gives 0 rather than Integer.MAX_VALUE.
    if (cellTable.size() == 0)
      return 0;
    int min = Integer.MAX_VALUE;
    for (Iterator iter = cellTable.iterator(); iter.hasNext(); ) {
      ElementCell cell = (ElementCell) iter.next();
      Border bord = cell.getProps().getBorder().getTop();
      if ((bord.getType() == 0) || (bord.getType() == 12))
        return 0;      // always force non-transparent border to show
      min = Math.min(min, bord.getTrueWidth());
    }
    return min;
  }

  /**
   * Returns the width of the widest border on the bottom of the row.
   *
   * @return the bottom width
   */
  public int getMaxBottomBorderWidth() {
    int max = 0;
    for (Iterator iter = cellTable.iterator(); iter.hasNext(); ) {
      ElementCell cell = (ElementCell) iter.next();
      int width = cell.getProps().getBorder().getBottom().getTrueWidth();
      max = Math.max(max, width);
    }
    return max;
  }

  /**
   * Returns the width of the thinnest border on the bottom of the row.
   *
   * @return the thinnest width
   */
  public int getMinBottomBorderWidth() {
    if (cellTable.size() == 0)
      return 0;
    int min = Integer.MAX_VALUE;
    for (Iterator iter = cellTable.iterator(); iter.hasNext(); ) {
      ElementCell cell = (ElementCell) iter.next();
      Border bord = cell.getProps().getBorder().getBottom();
      if ((bord.getType() == 0) || (bord.getType() == 12))
        return 0;      // always force non-transparent border to show
      min = Math.min(min, bord.getTrueWidth());
    }
    return min;
  }

  public boolean isBreakWithin() {
    return breakWithin;
  }

  public void setBreakWithin(boolean breakWithin) {
    this.breakWithin = breakWithin;
  }

  public void setBreakAfter(int pageBreak) {
    this.pageBreak = pageBreak;
  }

  public int getBreakAfter() {
    return pageBreak;
  }

  public int getRowBand() {
    return rowBand;
  }

  public void setRowBand(int rowBand) {
    this.rowBand = rowBand;
  }

  @Override
  public String toString() {
    return toString(0);
  }

  public String toString(int indent) {
    // Base indent of 11 spaces plus 15 per level.
    StringBuffer sb = new StringBuffer("           ");
    for (int i = 0; i < indent; i++)
      sb.append("               ");
    sb.append("row:")
      .append(System.identityHashCode(this))
      .append("{")
      .append(props.toString())
      .append(breakWithin ? "ColBrk" : "")
      .append((pageBreak != BREAK_NONE) ? (",Brk:" + pageBreak) : "")
      .append(",Rect:")
      .append(rect)
      .append((isHeader.getValue()) ? ",HEADER" : "");

    sb.append(",Cells:")
      .append(cellTable.size());

    return sb.toString();
  }

  public String simpleHTML() {
    StringBuilder sb = new StringBuilder();
    sb.append("<tr>");
    for (Iterator iter = cellTable.iterator(); iter.hasNext(); ) {
      ElementCell cell = (ElementCell) iter.next();
      sb.append(cell.simpleHTML());
    }
    sb.append("</tr>");
    return sb.toString();
  }

  /**
   * Reverses the cells in the row without changing the properties.
   */
  public void reverseCells() {
    ArrayList old = cellTable;
    // A new list is built, so anyone holding the old list still sees the old order.
    cellTable = new ArrayList(old.size());
    for (int i = old.size() - 1; i >= 0; i--) {
      cellTable.add(old.get(i));
    }
  }
}
