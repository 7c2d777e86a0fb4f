package net.evsavo.xmlreport;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.BodyHolder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPosition;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

public class ColumnLayout implements ElementVisitor {

	private ProcessReport report;
	private DocumentSettings settings;
    // the stack of elements being processed.
	private ElementStack stack;
    private boolean firstInCell = true;
    private int verticalDepth = 0;
    private boolean insertFirst = false;
    private ElementField.FieldData fieldData;
    private TextMetricsProvider metrics = new TextMetricsProvider();
    private boolean fontNameAdjust = true;
    private static Logger log = Logger.getLogger(ColumnLayout.class);
    private Map extras;
    private State state;
    private ArrayList calcRects;
    private static int defaultWidth = 100000;
    private int widthTwips = defaultWidth;

    private static class BreakInfo {
        public State state;
        public int startIndex;
        public int lineCount;
        public State breakState;
        public int endIndex;
        public Rectangle bounds;
        public boolean finished;

        private BreakInfo() {}
    } /* end class BreakInfo */

    /**
     * This is stored on a merged cell and holds its break location, its lowest y and the stack
     * index of its row.
     */
    private static class CellBreakLoc implements Serializable {
        private BreakLoc breakLoc;
        private int yMax;
        private int rowInd;

        public CellBreakLoc(BreakLoc breakLoc, int yMax, int rowInd) {
            this.breakLoc = breakLoc;
            this.yMax = yMax;
            this.rowInd = rowInd;
        }

        public BreakLoc getBreakLoc() {
            return breakLoc;
        }

        public int getYMax() {
            return yMax;
        }

        public int getRowInd() {
            return rowInd;
        }
    } /* end class CellBreakLoc */

    // finishes the current row: header height, crops of unwrapped cells, rotated cells and vertical alignment.
    private void layoutRow() throws DataSourceException, IOException, TagException, BeanProviderException {
        ElementTable table = stack.currentTable();
        ElementRow row = stack.currentRow();
        // Cell spacing is added to the row height before the header height and the next yPos are
        // taken from it.
        row.getLastRect().height += table.getProps().getCellSpacing().getValue();
        if (row.getIsHeader().getValue()) {
            // check if all rows are header
            boolean allHeader = true;
            // The header height is recorded only while every row laid out so far is a header row.
            // It is also dropped when it would take half the page text height or more.
            for (int ii = 0; ii < stack.currentTable().getNumRows(); ii++) {
                if (!stack.currentTable().getRow(ii).getIsHeader().getValue()) {
                    allHeader = false;
                    break;
                }
            }
            if (allHeader) {
                Rectangle head = table.getRow(0).getLastRect();
                Rectangle me = row.getLastRect();
                // This spans from the top of row 0 to the bottom of this row. For example, head.y
                // 1000, me.y 1600 and me.height 400 give 1000.
                int headerHeight = me.y - head.y + me.height;
                if (headerHeight < state.pageSection.getTextHeight() / 2)
                    table.setHeaderHeight(headerHeight);
            }
        }
        Rectangle rowRect = row.getLastRect();
        state.yPos = rowRect.y + rowRect.height;

        ElementCell wrap = null;
        Rectangle wrapRect = null;
        for (int ii = 0; ii < row.getNumCells(); ii++) {
            ElementCell cell = row.getCell(ii);
            if (cell.isLastVertMerged()) {
                // the merge ends in this row, so rebuild the rects of the merge parent.
                collectCellRects(table, cell.getVertMergeParent());
            } else {
                if (!cell.getProps().getWrapText().getValue() && cell.getProps().getTextDirection().getAngle() == 0) {
                    Rectangle rect = cell.getBodyRect();
                    Rectangle cellRect = row.getCellRect(ii);
                    if (rect.width == 0) {
                        if (wrapRect != null)
                            wrapRect.width += cellRect.width;
                    } else {
                        if (wrap != null) {
                            wrap.setCrop(wrapRect);
                            wrap = null;
                            wrapRect = null;
                        }
                        // A cell that does not wrap and whose body reaches its right edge spills
                        // into the following empty cells (body width 0). wrapRect grows by each of
                        // their widths, and the crop is applied when the next non-empty cell is
                        // met.
                        if (rect.x + rect.width >= cellRect.x + cellRect.width) {
                            TraceException.traceIf(cell.getCrop() != null);
                            wrap = cell;
                            wrapRect = new Rectangle((cell.getCrop() != null ? cell.getCrop() : row.getLastRect()));
                            wrapRect.x = cellRect.x;
                            wrapRect.width = cellRect.width;
                        }
                    }
                }
            }
        }

        // verticalDepth is non-zero while cells are re-laid out. setParaIndent uses it to tell
        // listIndent it is not at top level.
        verticalDepth++;
        state.lastRow = true;

        // setTopLeft moves the stack position for each rotated cell, so the original position is
        // saved here and restored after the loop.
        int basePage = stack.currentIndex();
        int oldCol = stack.currentColumn();
        for (int ii = 0; ii < row.getNumCells(); ii++) {
            ElementCell cell = row.getCell(ii);
            // if we are a cell vertically merged (up or down), then process content on the parent
            if (!cell.isVertMerged() || cell.isLastVertMerged()) {
                ElementCell parent = (!cell.isVertMerged() ? cell : cell.getVertMergeParent());
                if (parent != null && parent.getProps().getTextDirection().getAngle() != 0
                        && parent.getProps().getTextDirection().isVertical()) {
                    int oldPage;
                    int oldCell;

                    // A merge parent lives in an earlier row, so its row and index are looked up.
                    // A plain cell is in the row being finished, which is the table's last row.
                    if (parent.isVertMerged()) {
                        oldPage = table.getRowContainingCell(parent);
                        oldCell = table.getRow(oldPage).cellToInd(parent);
                    } else {
                        oldPage = table.getNumRows() - 1;
                        oldCell = ii;
                    }

                    // The body is detached and re-laid out through this visitor into a fresh body,
                    // now that the full cell height is known.
                    LinkedList body = parent.getBody();
                    parent.resetBody();
                    stack.setTopLeft(oldPage, oldCell);
                    ElementRow parentRow = stack.currentRow();

                    pushState(true, false);
                    state.yPos = state.yCurrent = parentRow.getRect(0).y + parentRow.getMaxTopBorderWidth() + parent.getProps().getPadTop().getValue() + cellPadding(table);
                    Rectangle startRect;
                    // The first rect of a merge parent spans every merged row, because
                    // collectCellRects ran on it in the loop above.
                    if (parent.isFirstVertMerged())
                        startRect = parent.getRect(0);
                    else
                        startRect = row.getCellRect(row.cellToInd(parent));
                    state.setCellBounds(table, stack.currentRow(), ii, parent, startRect.height);

                    DocIterator giter = new DocIterator(body);
                    while (giter.hasNext()) {
                        Element elem = (Element)giter.next();
                        elem.resetFormatting();
                        giter = elem.accept(this, giter, 0);
                    }
                    alignBody(giter, true, true);

                    // rotate the cell contents.
                    applyCellTransform(row, parent);

                    commitState(false, false, true);
                }
            }
        }
        stack.setTopLeft(basePage, oldCol);
        state.lastRow = false;
        verticalDepth--;

        // Vertical alignment is applied only when the row sits on a single page.
        if (row.getNumPages() == 1) {
            int cellHeight = rowRect.height - row.getMaxTopBorderWidth() - row.getMaxBottomBorderWidth()
                    - cellPadding(table) - table.getProps().getCellSpacing().getValue();
            // now adjust rows in any cell aligned to bottom or center.
            for (int ii = 0; ii < row.getNumCells(); ii++) {
                ElementCell cell = row.getCell(ii);
                if (cell.isVertMerged() && !cell.isLastVertMerged())
                    continue;
                boolean merged = cell.isLastVertMerged();
                if (merged)
                    cell = cell.getVertMergeParent();
                // cannot vertically align with rotated text
                if (cell.getProps().getVerticalAlignment().getValue() == 't' || cell.getProps().getTextDirection().getAngle() != 0)
                    continue;
                int ch = cellHeight;
                if (merged) {
                    ch = 0;
                    // get total height of merged cells. Sum up heights for all rows containing merged cells.
                    int startRow = Math.max(0, table.getNumRows() - cell.getNumVertMerged());
                    for (int jj = startRow; jj < table.getNumRows(); jj++) {
                        ElementRow inRow = table.getRow(jj);
                        // A page break after or inside any row of the span makes the total height
                        // meaningless. -1 marks this, and the cell is skipped without alignment.
                        if (inRow.getBreakAfter() != 0 || inRow.isBreakWithin()) {
                            ch = -1;
                            break;
                        }
                        ch += inRow.getRect(0).height;
                        if (jj == startRow)
                            ch -= row.getMaxTopBorderWidth();
                        if (jj == table.getNumRows() - 1)
                            ch -= row.getMaxBottomBorderWidth();
                    }
                    if (ch == -1)
                        continue;
                }
                // Free space in the cell is its height less the body height and the top and bottom
                // padding. For example, ch 1000, body 600 and pads of 50 each give 300; a centered
                // cell halves that to 150. Only a positive result moves the body.
                int cellByBreak = ch - (getBodyHeight(cell.getBody(), 0) + cell.getProps().getPadTop().getValue() + cell.getProps().getPadBottom().getValue());
                // if first element is ElementPara, ignore spaceBefore
                if (cell.getBody().size() > 0 && cell.getBody().getFirst() instanceof ElementPara)
                    cellByBreak -= ((ElementPara)cell.getBody().getFirst()).getProps().getSpaceBefore().getValue();
                if (cellByBreak != 0) {
                    if (cell.getProps().getVerticalAlignment().getValue() == 'c')
                        cellByBreak /= 2;
                    if (cell.isVertMerged() && cellByBreak < 0)
                        cellByBreak = 0;
                    if (cellByBreak > 0)
                        shiftBody(cell.getBody(), 0, -cellByBreak, false);
                }
            }
        }
    }

    private int cellPadding(ElementTable table) {
        int pad = table.getProps().getCellSpacing().getValue();
        // A one-row table counts the cell spacing twice, above and below. With spacing 20, that is
        // 40 for one row and 20 otherwise.
        return (table.getNumRows() == 1 ? pad*2 : pad);
    }

    private void collectCellRects(ElementTable table, ElementCell parent) {
        parent.clearRects();
        int rowStart = table.getRowContainingCell(parent);
        ElementRow startRow = table.getRow(rowStart);
        Rectangle parentRect = new Rectangle(startRow.getCellRect(startRow.cellToInd(parent)));
        Rectangle rect = null;
        // The merged cell gets one rect per page piece, all at the parent cell's x and width. A
        // rect grows down to each following row's bottom. A new one starts on each extra page of a
        // row, and one is closed after a row with a break after it.
        for (int ii = rowStart; ii < table.getNumRows(); ii++) {
            ElementRow row = table.getRow(ii);
            if (rect == null) {
                rect = new Rectangle(row.getRect(0));
                rect.x = parentRect.x;
                rect.width = parentRect.width;
            } else {
                rect.height = row.getRect(0).y + row.getRect(0).height - rect.y;
            }
            for (int jj = 1; jj < row.getNumPages(); jj++) {
                parent.addRect(rect);
                rect = new Rectangle(row.getRect(jj));
                rect.x = parentRect.x;
                rect.width = parentRect.width;
            }
            if (row.getBreakAfter() != 0) {
                parent.addRect(rect);
                rect = null;
            }
        }
        if (rect != null)
            parent.addRect(rect);
    }

    // starts a cell: pushes a new state and sets the cell bounds.
    private DocIterator layoutCellContent(DocIterator giter, ElementCell cell) throws IOException {
        // The pushed state is committed in endCell. Cell bounds therefore never leak into the
        // enclosing state.
        pushState(true, false);
        state.applyCellBottomLimit(giter);
        computeCellRect(giter.currentRow(), stack.currentRow().getLastRect(), -1, cell);
        stack.addElement(cell);
        return giter;
    }

    private void computeCellRect(ElementRow mainRow, Rectangle rect, int col, ElementCell cell) {
        ElementTable table = stack.currentTable();
        state.yPos = state.yCurrent = rect.y + mainRow.getMaxTopBorderWidth() + cell.getProps().getPadTop().getValue() + cellPadding(table);
        ElementRow row = stack.currentRow();
		// col -1 (from layoutCellContent) and 0 are used unchanged. A higher column is mapped
		// through the main row's true column.
		if (col > 0)
			col = row.getColIndex(mainRow.getTrueCol(col));
        state.setCellBounds(table, row, col, cell, Integer.MAX_VALUE);
        // The passed rectangle is changed in place. Its width is stretched from rect.x to the
        // cell's right text edge, plus the right border, right padding and the spacing, with the
        // spacing added once more for the last cell.
        rect.width = state.rightX - rect.x;
        if (cell.getProps().getRightBorder().isNotNull())
            rect.width += cell.getProps().getRightBorder().getWidth();
        rect.width += cell.getProps().getPadRight().getValue();
        int pad = table.getProps().getCellSpacing().getValue();
        rect.width += pad;
        if (cell.isLastCell())
            rect.width += pad;
    }

    // ends a cell: updates the row height and the merge and break info, then restores the enclosing state.
    private DocIterator endCell(DocIterator giter, ElementCellEnd end) throws IOException, DataSourceException, BeanProviderException, TagException {
        ElementCell currentCell = end.getCell();
        LinkedList cellElems = stack.currentCell().getBody();
		// A cell ending with a table, paragraph and char (a nested table as its last content)
		// leaves the row open.
		if (cellElems.size() >= 3 && cellElems.getLast() instanceof ElementChar && cellElems.get(cellElems.size()-2) instanceof ElementPara
				&& cellElems.get(cellElems.size()-3) instanceof ElementTable) {
			state.rowOpen = true;
			}

        // check if we keep cell content together or plan to break up cell content
        if (state.currentPara != null && state.currentPara.getProps().getKeepWithNext().getValue()
                    && state.breakLoc.getType() != 3 && state.breakLoc.getType() != 2) {
            boolean oldIgnore = state.ignoreBreak;
            state.ignoreBreak = true;
            int breakInCell = findParaBreak(state.currentPara, state.paraBreakCount, state.rowCount);
            state.ignoreBreak = oldIgnore;
            if (breakInCell > 0) {
                if (breakInCell == state.rowCount)
                    state.breakLoc.setParaBreak(cellElems.size());
                else {
                    TraceException.trace();
                    BreakInfo info = findBreakInfo(stack, breakInCell);
                    state.breakLoc.setParaBreak(info.endIndex);
                }
            }
        }

        if (!currentCell.isChildVertMerged()) {
            if (!firstInCell && state.currentPara != null)
                state.yPos += state.currentPara.getProps().getSpaceAfter().getValue();
            if (!firstInCell)
                state.yPos += currentCell.getProps().getPadBottom().getValue();
            state.yCurrent = Math.max(state.yCurrent, state.yPos);
        }
        state.listPara = null;
        ElementCell cell = stack.currentCell();
        ElementTable table = stack.currentTable();
        ElementRow row = stack.currentRow();
        // if vertically merged, then set merge parent from bottom row
        if (currentCell.getVertMergeParent() != null) {
            int colInd = table.getRow(table.getNumRows()-1).cellToCol(cell);
            ElementCell mergeCell = table.getRow(table.getNumRows()-2).colToCell(colInd);
            if (mergeCell.getVertMergeParent() != null)
                cell.setVertMergeParent(mergeCell.getVertMergeParent());
            else
                cell.setVertMergeParent(mergeCell);
        }
        // if more contents allow past fixed limit, then crop contents.
        if (currentCell.getProps().getTextDirection().getAngle() != 0 || row.getProps().getHeight().getValue() < 0) {
            if (state.yCurrent >= row.getLastRect().y + row.getLastRect().height) {
                Rectangle rect = row.getCellRect(stack.currentColumn());
                rect.y = row.getLastRect().y;
                rect.height = row.getLastRect().height;
                cell.setCrop(rect);
            }
        } else {
            if (!currentCell.isVertMerged()) {
                Rectangle rect = row.getLastRect();
                rect.height = Math.max(rect.height, state.yPos - rect.y + giter.currentRow().getMaxBottomBorderWidth());
            } else if (currentCell.isLastVertMerged()) {
                // The last cell of a vertical merge grows the row to the lowest y that the merge
                // parent recorded, not to this cell's own yPos.
                CellBreakLoc cellBreak = (CellBreakLoc)stack.currentCell().getVertMergeParent().getBreakLoc();
				if (cellBreak != null) {
                    int height = cellBreak.getYMax();
                    Rectangle rect = row.getLastRect();
                    rect.height = Math.max(rect.height, height - rect.y + giter.currentRow().getMaxBottomBorderWidth());
					}
            }
        }
        // The first merged cell stores its break and lowest y on the cell. Later cells of the
        // merge reuse that break location.
        if (currentCell.isFirstVertMerged())
            cell.setBreakLoc(new CellBreakLoc(state.breakLoc, state.yCurrent, stack.currentIndex()));
        else if (currentCell.isChildVertMerged()) {
            if (cell.getVertMergeParent().getBreakLoc() != null)
                state.breakLoc = ((CellBreakLoc)cell.getVertMergeParent().getBreakLoc()).getBreakLoc();
        }

        // lastState is needed because commitState below replaces state with the enclosing one.
        State lastState = state;
        boolean goodBreak = (state.breakLoc.getIndBreakInPara() < stack.currentList().size() || !state.hasRoomOnPage());
        // flag if allow false break.
        if (goodBreak && (!canBreakRow( row ) || row.getIsHeader().getValue())) {
            goodBreak = false;
            lastState.breakLoc.setParaBreak(0);
        }

        // flag if we allow a false break with continue
        boolean contOnly = (lastState.breakLoc.getIndBreakInPara() >= stack.currentList().size() && !state.hasRoomOnPage());
        if (contOnly && !canContinueRow( table, row ))
            contOnly = false;

        // An empty cell, or a merged cell that is not the last of its merge, can continue on the
        // next page.
        boolean mergeContinue = (cellElems.size() == 0 || currentCell.isVertMerged() & !currentCell.isLastVertMerged());

        stack.addElement(end);

        // a cell with rotated, not vertical, text: transform its contents and do not break in it.
        ElementCell parent = (!currentCell.isVertMerged() ? cell : (currentCell.isLastVertMerged() ? cell.getVertMergeParent() : null));
        if (parent != null && parent.getProps().getTextDirection().getAngle() != 0 && !parent.getProps().getTextDirection().isVertical()) {
			TraceException.trace();
            applyCellTransform(stack.currentRow(), parent);
            // A rotated, non-vertical cell keeps its whole body. Its height is taken as the
            // absolute row height.
            lastState.breakLoc.setParaBreak(parent.getBody().size());
            lastState.yPos = lastState.yCurrent = stack.currentRow().getLastRect().y + Math.abs(stack.currentRow().getProps().getHeight().getValue());
            goodBreak = false;
        }

        commitState(false, false, true);
        // Taking the maximum ensures a shallower cell never moves the enclosing position up.
        state.yPos = Math.max(state.yPos, lastState.yPos);
        state.yCurrent = Math.max(state.yCurrent, lastState.yCurrent);

        // record the break options of this cell in the row markers.
        state.rowMarkers.mark(lastState, goodBreak && !contOnly, contOnly, mergeContinue);

        return giter;
    }

    /**
     * Transform the text contents of a rotated cell.
     * @param row The row this cell is in.
     * @param cell The rotated cell.
     */
    private static void applyCellTransform(ElementRow row, ElementCell cell) {
        Rectangle rect = (cell.isFirstVertMerged() ? cell.getRect(0) : row.getCellRect(row.cellToInd(cell)));
        // rotation in the upper part, translation in the last row
        float ctm[][] = new float[3][3];
        ctm[0][2] = ctm[1][2] = 0;
        ctm[2][2] = 1;
        int xpos = rect.x + cell.getProps().getPadLeft().getValue();
        if (cell.getProps().getLeftBorder().isNotNull())
            xpos += cell.getProps().getLeftBorder().getWidth();
        int ypos = rect.y + cell.getProps().getPadTop().getValue();
        if (cell.getProps().getTopBorder().isNotNull())
            ypos += cell.getProps().getTopBorder().getWidth();
        // The rows of ctm map a point (x, y) to (cos·x − sin·y + e, sin·x + cos·y + f). At 90°,
        // this is (−y + e, x + f). The two direction cases choose e and f so the rotated text
        // lands inside the padded and bordered box.
        double theta = Math.toRadians(cell.getProps().getTextDirection().getAngle());
        ctm[0][0] = (float)Math.cos(theta);
        ctm[0][1] = (float)Math.sin(theta);
        ctm[1][0] = -ctm[0][1];
        ctm[1][1] = ctm[0][0];
        if (cell.getProps().getTextDirection().getWordMLDirection() == 1) {
            ctm[2][0] = -ypos + xpos;
            ctm[2][1] = xpos + ypos - cell.getProps().getPadLeft().getValue();
            ctm[2][1] += (float)(rect.height - cell.getProps().getPadTop().getValue() - cell.getProps().getPadBottom().getValue());
            if (cell.getProps().getTopBorder().isNotNull())
                ctm[2][1] -= cell.getProps().getTopBorder().getWidth();
            if (cell.getProps().getBottomBorder().isNotNull())
                ctm[2][1] -= cell.getProps().getBottomBorder().getWidth();

        } else {
            ctm[2][0] = ypos + xpos;
            ctm[2][0] += (float)(cell.getProps().getWidthTwips() - cell.getProps().getPadLeft().getValue() - cell.getProps().getPadRight().getValue());
            if (cell.getProps().getLeftBorder().isNotNull())
                ctm[2][0] -= cell.getProps().getLeftBorder().getWidth();
            if (cell.getProps().getRightBorder().isNotNull())
                ctm[2][0] -= cell.getProps().getRightBorder().getWidth();
            ctm[2][1] = -xpos + ypos + cell.getProps().getPadLeft().getValue();
        }
        transformElements(ctm, cell.getBody());
    }

    // applies the matrix to the positions and paragraph rects in the list, recursing into nested bodies.
    private static void transformElements(float ctm[][], LinkedList cellElems) {
        ListIterator it = cellElems.listIterator();
        while (it.hasNext()) {
            Element element = (Element)it.next();
            if (element instanceof BodyHolder) {
				TraceException.trace();
                transformElements(ctm, ((BodyHolder)element).getElementBody());
            } else if (element instanceof ElementPosition) {
                ElementPosition pos = (ElementPosition)element;
                int x = pos.getXPos();
                int y = pos.getYPos();
                // Math.round absorbs float error such as cos(90°) not being exactly 0.
                pos.setXPos(Math.round(ctm[0][0] * x + ctm[1][0] * y + ctm[2][0]));
                pos.setYPos(Math.round(ctm[0][1] * x + ctm[1][1] * y + ctm[2][1]));
            } else if (element instanceof ElementPara) {
                // Only the far corner of the paragraph rect is transformed, while x and y stay
                // put. width and height can therefore become negative after rotation.
                Rectangle r = ((ElementPara)element).getLastRect();
                int x = r.x+r.width;
                int y = r.y+r.height;
                r.width = Math.round(ctm[0][0] * x + ctm[1][0] * y + ctm[2][0]) - r.x;
                r.height = Math.round(ctm[0][1] * x + ctm[1][1] * y + ctm[2][1]) - r.y;
            }
        }
    }

    // start a new line with given ElementEoln
    private DocIterator startNewLine(DocIterator giter, ElementEoln c) {
        // This only acts inside a list paragraph with an open line container. Otherwise c is not
        // added to the stack.
        if (state.listPara != null && state.container != null) {
            // Line metrics are merged into the container only when no cell is open on the line.
            if (!state.cellOpen) {
                state.container.setAscent(Math.max(state.container.getAscent(), state.listPara.getAscent()));
                state.container.setDescent(Math.max(state.container.getDescent(), state.listPara.getDescent()));
                state.container.setLeading(Math.max(state.container.getLeading(), state.listPara.getLeading()));
            }
            state.tabInfo = null;
            state.tab = null;
            state.indent = 0;
            state.alignment = 'l';
            state.textX = state.leftX + state.listPara.getProps().getLeftIndent().getValue();
            // A negative spaceBetween is an exact advance (−240 moves 240). A positive one is a
            // minimum, so 200 with a text height of 276 moves 276.
            if (state.listPara.getProps().getSpaceBetween().getValue() < 0)
                state.yPos += -state.listPara.getProps().getSpaceBetween().getValue();
            else
                state.yPos += Math.max(state.listPara.getProps().getSpaceBetween().getValue(), state.container.getTextHeight());

            state.hasBreak = true;
            state.container = c;
            stack.addElement(c);
            state.cellOpen = false;
            state.advanceRow(state.hasRoomOnPage());
        }
        return giter;
    }

    private void setParaIndent(DocIterator giter, ElementPara para) throws IOException {

        // Right-to-left paragraphs take precedence. A list index of −1 means a plain paragraph
        // indented by its first-line indent.
        if (!para.getLtr().getValue())
            state.textX = rtlTextX(state, para);
        else if (para.getListIndex().getValue() == -1)
            state.textX = state.leftX + para.getProps().getFirstIndent().getValue();
        else {
            int ind = listIndent(giter, para, verticalDepth == 0);
            state.textX = state.leftX + ind;
        }
    }
}
