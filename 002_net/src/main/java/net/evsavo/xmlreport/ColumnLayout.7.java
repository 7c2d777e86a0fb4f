package net.evsavo.xmlreport;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.BodyHolder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementParaProps;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementPosition;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementTextboxEnd;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.SubDocument;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * Lays out elements into columns and pages and finds where they have to break.
 */

public class ColumnLayout implements ElementVisitor {

    /**
     * the state variable that is saved in between iterations.
     */
    private State current;

    /**
     * the saved states.
     */
    private ArrayList states;
    /**
     * the settings common to the whole document.
     */
    private DocumentSettings settings;
    /**
     * the container holding the data for the body iterator.
     */
    private ElementStack stack;
    /**
     * -1 means no break index is set; checkParaBreak does nothing otherwise.
     */
    private int breakIndex = -1;
    private int keepFlag = 0;
    /**
     * the subdocument currently being laid out.
     */
    private SubDocument subDocument;
    /**
     * the field data being used for this sub-document.
     */
    private ElementField.FieldData fieldData;

    private int widthSetting = ColumnLayout.defaultWidthSetting;

    /**
     * Sets the break for the current list paragraph.
     *
     * @param second if true, a collapsed paragraph without keep settings gets a break after it.
     * @return true if the break is set inside the paragraph.
     */
    private boolean checkParaBreak(boolean second) throws IOException {

        // A break already recorded in breakIndex takes precedence; nothing more is set.
        if (breakIndex != -1)
            return false;

        if (current.listPara == null) {
            TraceException.trace();
            return false;
        }
        // Outside a row a collapsed paragraph is never split. A break after its end is set only
        // when second is true and neither keep-together nor keep-with-next is on.
        if (!current.rowOpen && (current.listPara.isCollapsed())) {
            if (second && (!current.listPara.getProps().getKeepTogether().getValue()) &&
                    (!current.listPara.getProps().getKeepWithNext().getValue()))
                current.breakLoc.setParaBreak(stack.currentList().size());
            return false;
        }

        boolean canSplit = true;

        // In a flagged stack level the split also depends on whether the table's last row allows
        // it.
        if (stack.isCurrentFlagged())
            canSplit = allowsRowSplit(stack.currentTable().getLastRow());

        if (canSplit) {
            // All lines fitting puts the break after the whole list. Some fitting puts it where
            // measureToLine stops. None fitting sets nothing here.
            int fitLines = countFittingLines(current.listPara, current.paraBreakCount, current.rowCount);
            if (fitLines == current.rowCount) {
                current.breakLoc.setParaBreak(stack.currentList().size());
                current.hasBreak = false;
            }
            else if (fitLines > 0) {
                current.hasBreak = false;
                BreakInfo breakInfo = measureToLine(stack, fitLines);
                current.breakLoc.setParaBreak(breakInfo.endIndex);

            }
        }

        // A break at the very end of the list is not a break inside the paragraph.
        if (current.breakLoc.getIndBreakInPara() == stack.currentList().size()) {
            current.hasBreak = false;
            return false;
        }

        return true;
    }


    /**
     * @return true to recalc para.
     */
    private boolean setContinuedParaBreak() {
        if (!current.rowMarkers.isContinueInPara())
            return false;

        // break both this state and the one before it at the end of the outer list
        current.breakLoc.setParaBreak(stack.listAt(stack.depth() - 2).size());
        // Needs at least two saved states and a stack depth of at least two.
        stateAt(states.size() - 2).breakLoc.setParaBreak(stack.listAt(stack.depth() - 2).size());
        return true;
    }


    /**
     * We have reached the vertical break point of the last row, see if it has to break there.
     *
     * @return true to recalc row.
     */
    private boolean checkRowBreak() {
        ElementTable table = stack.currentTable();
        ElementRow lastRow = table.getLastRow();
        int i = stack.insertIndex();
        // The row fits only with no break inside it and room left on the page.
        boolean rowFits = !lastRow.isBreakWithin() && current.hasRoomOnPage() ? true : false;

        if (!rowFits) {
            // Cell breaks were already added for this row, so the caller recalculates instead.
            if (current.rowMarkers.isAdded())
                return true;
            LinkedList list = stack.listAt(stack.depth() - 2);
            while ((i > 0) && (!(list.get(i) instanceof ElementTable))) {
                AssertException._assert(false);
                i--;
            }
            // With cleared markers the saved cell breaks are applied at the table's last row.
            if (current.rowMarkers.isCleared()) {
                current.breakLoc.setCellBreak(i, table.getNumRows() - 1, current.rowMarkers.cellBreaks);
                return true;
            }
        }

        // Build one BreakLoc per cell of the last row. A cell ending a vertical merge inherits its
        // merge parent's break when that break's type is neither 0 nor a type 1 lying at or past
        // the end of the cell's body. Every other cell breaks after its last paragraph.
        boolean canBreak = allowsRowBreak(table, lastRow);
        if (canBreak) {
            ArrayList list = new ArrayList();
            // Stays true unless some merged cell inherits a break. In that case no cell break is
            // recorded and the plain row break below is used.
            boolean zeroRow = true;
            for (int i1 = 0; i1 < lastRow.getNumCells(); i1++) {
                ElementCell cell = lastRow.getCell(i1);
                BreakLoc loc = null;
                if (cell.isLastVertMerged()) {
                    CellBreakLoc breakLoc = (CellBreakLoc) cell.getVertMergeParent().getBreakLoc();
                    if ((breakLoc != null) && (breakLoc.getBreakLoc().getType() != 0) &&
                            (breakLoc.getBreakLoc().getType() != 1 || breakLoc.breakLoc.getIndBreakInPara() < cell.getBody().size())) {
                        zeroRow = false;
                        loc = new BreakLoc(breakLoc.getBreakLoc());
                    }
                }
                if (loc != null)
                    list.add(loc);
                else {                                                        //no cell break, break after the last para
                    BreakLoc loc1 = new BreakLoc();
                    loc1.setParaBreak(cell.getBody().size());
                    list.add(loc1);
                }
            }
            // The list is kept in rowMarkers so a later pass with cleared markers reuses it at the
            // table's last row instead of rebuilding it.
            if (!zeroRow) {
                current.breakLoc.setCellBreak(i, table.getNumRows() - 1, list);
                current.rowMarkers.added = true;
                current.rowMarkers.cellBreaks = list;
                return true;
            }
        }

        TraceException.traceIf(current.hasBreak && (canBreak));
        TraceException.traceIf(current.hasBreak && !canBreak);
        // Breaks after the last row when a break is pending or the row allows one.
        if (current.hasBreak || canBreak) {
            current.breakLoc.setRowBreak(i, table.getNumRows() - 1);
            current.rowMarkers.reset();             //after set break
            if (canBreak) {
                current.hasBreak = false;
                // keepPending is cleared only when the row has no keep-with-next, keep-together or
                // header flag, so a chain of kept rows stays pending.
                if (!lastRow.getProps().getKeepWithNext().getValue() && !lastRow.getProps().getKeepTogether().getValue() &&
                        !lastRow.getIsHeader().getValue())
                    current.keepPending = false;
            }
        }

        return false;
    }

    /**
     * @param row
     * @return true if the row may be wrapped across pages.
     */
    private boolean allowsRowSplit(ElementRow row) {
        // A pending break or keep overrides the row's own keep settings.
        if (current.hasBreak || current.keepPending) {
            return true;
        }
        // Keep-together rows and header rows are never split.
        if (row.getProps().getKeepTogether().getValue() || row.getIsHeader().getValue())
            return false;
        ElementParaProps body = getFirstParaProps(row);
        // Otherwise the first paragraph of the first cell decides; rows without one may split.
        return body != null ? !body.getKeepWithNext().getValue() : true;
    }

    /**
     * @return true if the table may break after the row.
     */
    private boolean allowsRowBreak(ElementTable table, ElementRow row) {
        if (current.hasBreak || current.keepPending)
            return true;

        // No break after an absolutely positioned table when the document breaks wrapped tables.
        boolean b = row.getProps().getKeepWithNext().getValue() || row.getIsHeader().getValue() ||
                    (settings.isBreakWrappedTables() && table.isAbsPositioned());
        if (b)
            return false;
        ElementParaProps body = getFirstParaProps(row);       //first para
        return body != null ? !body.getKeepWithNext().getValue() : true;
    }


    /**
     * Null when the row has no cells, its first cell is empty, or that cell does not start with a
     * paragraph.
     */
    private ElementParaProps getFirstParaProps(ElementRow row) {
        if (row.getNumCells() <= 0 || row.getCell(0).getBody().size() <= 0 ||
                !(row.getCell(0).getBody().getFirst() instanceof ElementPara))
            return null;

        return ((ElementPara) row.getCell(0).getBody().getFirst()).getProps();
    }


    /**
     * Retrieves how much room the ending paragraph (in the iterator's body) takes up.
     *
     * @param s the current (column) container.
     * @param i the number of lines to measure.
     */
    private BreakInfo measureToLine(ElementStack s, int i) throws IOException {
        ListIterator it = s.currentList().listIterator(s.currentList().size());
        int breakCount = 0;
        while (it.hasPrevious()) {          //count breaks since last para
            Element e = (Element) it.previous();
            if (e instanceof ElementPara) {
                // Step forward over the paragraph so the forward pass starts at the element just
                // after it.
                it.next();
                break;
            }
            else if (e instanceof ElementBreak)
                breakCount++;
        }
        while (it.hasNext()) {
            Element e = (Element) it.next();
            // Breaks were counted on the way back, so this pass meets exactly that many. Lines
            // before the last break are skipped, and reaching it adds one to i. With two breaks
            // and i = 3, the method returns at the fourth line after the second break.
            if (e instanceof ElementBreak) {
                breakCount--;
                if (breakCount == 0)
                    i++;
                continue;
            }
            if (breakCount > 0)
                continue;

            if (!(e instanceof ElementLine))
                continue;

            i--;
            if (i == 0)
                return measureBody(s, it.previousIndex());
        }
        // Fewer counted lines than requested measures the whole list.
        return measureBody(s, s.currentList().size());
    }


    /**
     * Measures a range of the body list.
     *
     * @param s the current (column) container.
     * @param i one past the last element to measure.
     */
    private BreakInfo measureBody(ElementStack s, int i) throws IOException {
        AssertException._assert(i <= s.currentList().size());
        BreakInfo info = new BreakInfo();
        info.blank = true;
        // Measures on a copy so the current state does not move.
        info.state = new State(current, current.pageSection, current.columnSection);

        //find the paragraph the range starts in
        ListIterator iterMin = s.currentList().listIterator(Math.min(i, s.currentList().size() - 1) + 1);
        // The backward scan starts with element i, or with the last element when i equals the
        // size; an empty list is not scanned.
        while (iterMin.hasPrevious()) {
            Element e = (Element) iterMin.previous();
            // A table found before any paragraph ends the measurement. The rect is the first row's
            // first rect with zero height, and breakState is the same object as state.
            if (e instanceof ElementTable) {
                info.breakState = info.state;
                info.startIndex = iterMin.nextIndex();
                info.endIndex = i;
                info.rect = new Rectangle(((ElementTable) e).getRow(0).getRect(0));
                info.rect.height = 0;
                return info;
            }
            if (!(e instanceof ElementPara))
                continue;
            if (s.getEmptyState() == 1)
                info.state.yPos += s.currentRow().getMaxTopBorderWidth();

            info.state.listPara = info.state.currentPara = info.state.container = (ElementPara) e;
            info.startIndex = info.endIndex = iterMin.nextIndex();
            break;
        }
        // With no paragraph before i, a new paragraph built from currentPara is used. It gets an
        // empty rectangle if it has no pages, so getLastRect has something to copy.
        if (info.state.listPara == null) {
            info.state.listPara = info.state.currentPara = info.state.container = new ElementPara(current.currentPara, true);
            if (info.state.listPara.getNumPages() == 0)
                info.state.listPara.addRect(new Rectangle());
        }

        info.rect = new Rectangle(info.state.listPara.getLastRect());
        info.rect.height = 0;
        // A separate copy, so updateState below changes only breakState.
        info.breakState = new State(info.state);

        while (iterMin.nextIndex() < i) {
            Element e = (Element) iterMin.next();
            if (e instanceof ElementLine) {
                info.lineCount++;
                info.blank = false;
                int textHeight = ((ElementLine) e).getTextHeight();
                info.rect.height += textHeight;
                // With spaceBetween 360 and a text height of 200, the line counts as 200 * 360 /
                // 240 = 300, adding 100.
                if ((info.state.listPara.getProps().getSpaceRule().getValue() == 0) &&
                        (info.state.listPara.getProps().getSpaceBetween().getValue() != 0))
                    info.rect.height += (textHeight * Math.abs(info.state.listPara.getProps().getSpaceBetween().getValue()) / 240) - textHeight;
            }
            else if (e instanceof ElementText) {
                ElementText text = (ElementText) e;
                // Keeps the tallest extent, from the text's y plus the container's descent and
                // leading, measured from rect.y.
                info.rect.height = Math.max(info.rect.height, text.getYPos() + info.state.container.getDescent() +
                        info.state.container.getLeading() - info.rect.y);
            }
            else if (e instanceof ElementPosition)
                info.rect.height = Math.max(info.rect.height, ((ElementPosition) e).getYPos() - info.rect.y);
            else if (e instanceof ElementBreak)
                info.rect.height = 0;
            // Tracks the last line, char and tab reached so breakState describes the break point.
            updateState(e, info.breakState);
        }
        info.endIndex = iterMin.nextIndex();
        return info;
    }


    /**
     * Updates the state with the line, char or tab element.
     */
    private void updateState(Element state, State state1) {
        // A new line clears any tab kept from the previous line.
        if (state instanceof ElementLine) {
            state1.tab = null;
            state1.container = (ElementLine) state;
        }
        else if (state instanceof ElementChar)
            state1.currentChar = (ElementChar) state;
        else if (state instanceof ElementTab)
            state1.tab = (ElementTab) state;
    }


    /**
     * Starts a new page.
     */
    private void startNewPage() {
        // Both document and section page counts grow, and the field data moves to its next
        // instance.
        settings.setNumPages(settings.getNumPages() + 1);
        current.pageSection.setNumPages(current.pageSection.getNumPages() + 1);
        fieldData.nextInstance(false);
        current.pageSection = current.columnSection;

        // Horizontal bounds reset only when the current stack level is not flagged. With columns
        // the right edge is the left margin plus the first column's width.
        if (!stack.isCurrentFlagged()) {
            current.leftX = current.columnSection.getMarginLeft().getValue();
            if (current.columnSection.isColumns())
                current.rightX = current.leftX + current.columnSection.getColumns()[0].getWidth();
            else
                current.rightX = current.pageSection.getPaperWidth().getValue() - current.columnSection.getMarginRight().getValue();
        }

        // Walks back over trailing breaks and chars to the nearest paragraph to give it the new
        // page's field result; any other element ends the search.
        ListIterator li = stack.currentList().listIterator(stack.currentList().size());
        while (li.hasPrevious()) {
            Element e = (Element) li.previous();
            if (e instanceof ElementPara) {
                ((ElementPara) e).setResult(fieldData, current.currentChar);
                break;
            }
            if (!(e instanceof ElementBreak) && !(e instanceof ElementChar))
                break;
        }
    }


    /**
     * Shifts all elements from the given index to the end of the list up by deltaY.
     *
     * @param i1                 the start element in the list to modify.
     * @param positionedElements if true, wrapped pictures and textboxes and absolutely positioned tables are shifted
     *                           too.
     */
    public static void shiftYPositions(LinkedList l, int i1, int deltaY, boolean positionedElements) {
        // Subtracts deltaY, so positive deltas move elements up: with deltaY 100, a paragraph at y
        // 500 ends at 400.
        ListIterator iter1 = l.listIterator(i1);
        while (iter1.hasNext()) {
            Element e = (Element) iter1.next();
            switch (e.getType()) {
                default:
                    break;
                case 2:
                case 16:
                case 17:
                case 18:
                case 19:
                    // These element types must not appear at this level.
                    AssertException._assert(false);
                    break;
                case 5:
                    shiftYPositions(((BodyHolder) e).getElementBody(), 0, deltaY, positionedElements);
                    break;
                case 15:
                    ElementTable table = (ElementTable) e;
                    // Absolutely positioned tables move only when positionedElements is set. A
                    // moved table shifts each row's last rect and every cell body.
                    if (positionedElements || (!table.isAbsPositioned())) {
                        table.setYPos(table.getYPos() - deltaY);
                        for (int i = 0; i < table.getNumRows(); i++) {
                            ElementRow row = table.getRow(i);
                            row.getLastRect().y -= deltaY;
                            for (int i4 = 0; i4 < row.getNumCells(); i4++)
                                shiftYPositions(row.getCell(i4).getBody(), 0, deltaY, positionedElements);
                        }
                    }
                    break;
                case 6:
                    ((ElementPara) e).getLastRect().y -= deltaY;
                    break;
                case 7:
                    // Pictures with a wrap other than 0 move only when positionedElements is set.
                    if (positionedElements || (((ElementPict) e).getWrap() == 0))
                        ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() - deltaY);
                    break;
                case 9:
                    ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() - deltaY);
                    break;
                case 29:
                    // A moved textbox carries its body along.
                    if (positionedElements || (((ElementTextbox) e).getWrap() == 0)) {
                        ((ElementTextbox) e).setYPos(((ElementTextbox) e).getYPos() - deltaY);
                        shiftYPositions(((ElementTextbox) e).getElementBody(), 0, deltaY, positionedElements);
                    }
                    break;
            }
        }
    }

    /**
     * @return the height of the paragraphs and tables in the list from index i on, 0 if there are none.
     */
    static int getListHeight(LinkedList l, int i) {
        int[] ints = getVerticalBounds(l, i);
        // Bounds still at MAX_VALUE mean no paragraph or non-empty table was found; this is traced
        // only when the list was not empty.
        if (ints[0] == Integer.MAX_VALUE) {
            TraceException.traceIf(l.size() > 0);
            return 0;
        }
        return ints[1] - ints[0];
    }


    /**
     * Finds the vertical bounds of the paragraphs and tables in the list.
     *
     * @param l the list to search.
     * @param i index to start at.
     * @return the minimum and maximum y.
     */
    private static int[] getVerticalBounds(LinkedList l, int i) {
        int[] ints = new int[2];
        ints[0] = Integer.MAX_VALUE;
        ints[1] = Integer.MIN_VALUE;
        // A null list returns the MAX/MIN pair, which callers treat as empty.
        if (l == null)
            return ints;

        ListIterator iterMin = l.listIterator(i);
        while (iterMin.hasNext()) {
            Element e = (Element) iterMin.next();
            // Body holders are searched from their first element regardless of i.
            if (e instanceof BodyHolder) {
                int[] tabMin = getVerticalBounds(((BodyHolder) e).getElementBody(), 0);
                if (tabMin[0] != Integer.MAX_VALUE) {
                    ints[0] = Math.min(ints[0], tabMin[0]);
                    ints[1] = Math.max(ints[1], tabMin[1]);
                }
            }
            else
                switch (e.getType()) {
                    case 6:
                        Rectangle rect = ((ElementPara) e).getRect(0);
                        ints[0] = Math.min(ints[0], rect.y);
                        // Uses the paragraph's first rect, and its bottom includes the space
                        // after.
                        ints[1] = Math.max(ints[1], rect.y + rect.height + ((ElementPara) e).getProps().getSpaceAfter().getValue());
                        break;
                    case 15:
                        ElementTable table = (ElementTable) e;
                        // Tables without rows add nothing.
                        if (table.getNumRows() == 0)
                            break;
                        ints[0] = Math.min(ints[0], table.getRow(0).getRect(0).y);
                        rect = table.getRow(table.getNumRows() - 1).getRect(0);
                        ints[1] = Math.max(ints[1], rect.y + rect.height);
                        break;
                }
        }
        return ints;
    }

    /**
     * Raises the ascent of the line and moves the positioned elements after it down by the difference.
     *
     * @param line          the line to raise.
     * @param maxCharAscent the new ascent if it is greater than the line's.
     */
    private void growLineAscent(ElementLine line, int maxCharAscent) {
        // The ascent only grows. Going from 120 to 150 moves the trailing positioned elements down
        // by 30.
        if (maxCharAscent <= line.getAscent())
            return;
        int shift = maxCharAscent - line.getAscent();
        line.setAscent(line.getAscent() + shift);
        // Stops when the current list ends in a line or paragraph. Otherwise the parent list is
        // tried, but only when that level is not a table.
        if (shiftTrailingLinks(stack.currentList(), shift, false))
            return;
        if (stack.depth() > 1 && (stack.tableAt(stack.depth() - 2) == null))
            shiftTrailingLinks(stack.listAt(stack.depth() - 2), shift, true);
    }

    /**
     * Moves the positioned elements at the end of the list down by shift, up to the last line or paragraph.
     *
     * @return true if a line or paragraph was reached.
     */
    private boolean shiftTrailingLinks(LinkedList list, int shift, boolean parent) {
        ListIterator iter1 = list.listIterator(list.size());
        while (iter1.hasPrevious()) {
            Element e = (Element) iter1.previous();
            switch (e.getType()) {
                case 4:
                case 6:
                    return true;
                case 5:
                    // In the parent list, body holders are not entered.
                    if (parent)
                        break;
                    if (shiftTrailingLinks(((BodyHolder) e).getElementBody(), shift, false))
                        return true;
                    break;
                case 9:
                    ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() + shift);
                    break;
            }
        }
        return false;
    }


    /**
     * Lays out the pending list paragraph, if there is one.
     */
    private void finishListPara() throws IOException, DataSourceException, BeanProviderException, TagException {
        if (current.listPara != null) {
            // listPara is cleared after layout, so a second call does nothing.
            layoutPara(null, true, true);
            endPara(false);
            current.listPara = null;
        }
    }

    /**
     * Finishes the layout.
     *
     * @throws DataSourceException   if there is a problem with a data source.
     * @throws BeanProviderException if there is a problem with a bean provider.
     */
    public void finish() throws IOException, DataSourceException, TagException, BeanProviderException {
        finishListPara();
    }


    /**
     * Measures the header/footer and moves its contents to their place on the page.
     */
    private void positionHeader(int y) {
        // Offsets are taken from minus the top margin. With a top margin of 1440 and a header
        // margin of 720, headers move by -720. A 500-high footer on paper 15840 with a footer
        // margin of 720 moves by -1440 + 15840 - 500 - 720 = 13180.
        int originY = -current.columnSection.getMarginTop().getValue();

        HeaderFooter header = current.columnSection.getHeader(y);

        int yMin = Integer.MAX_VALUE;
        int yMax = Integer.MIN_VALUE;

        // The first pass finds the vertical extent of paragraphs and rows; the second moves
        // everything by deltaY.
        DocIterator iter = new DocIterator(header.getBody());
        Element e;
        while (iter.hasNext()) {
            e = (Element) iter.next();
            if (e.getType() == 6) {
                Rectangle rect = ((ElementPara) e).getLastRect();
                yMin = Math.min(yMin, rect.y);
                yMax = Math.max(yMax, rect.y + rect.height);
            }
            if (e instanceof ElementRow) {
                Rectangle rect = ((ElementRow) e).getLastRect();
                yMin = Math.min(yMin, rect.y);
                yMax = Math.max(yMax, rect.y + rect.height);
            }
        }

        int h = yMax - yMin;
        header.setHeight(h);
        int deltaY;
        switch (y) {
            // footers sit at the bottom of the page
            case 4:
            case 5:
            case 6:
            case 7:
                deltaY = originY + ((current.columnSection.getPaperHeight().getValue() - h) - current.columnSection.getMarginFooter().getValue());
                break;
            default:
                deltaY = originY + current.columnSection.getMarginHeader().getValue();
                break;
        }

        iter = new DocIterator(header.getBody());
        while (iter.hasNext()) {
            e = (Element) iter.next();
            switch (e.getType()) {
                case 6:
                    // Every page rect of a header paragraph moves, not only the last one.
                    for (int i = 0; i < ((ElementPara) e).getNumPages(); i++)
                        ((ElementPara) e).getRect(i).y += deltaY;
                    break;
                case 15:
                    ElementTable table = (ElementTable) e;
                    // Absolutely positioned tables are skipped with all their contents. tdepth
                    // counts nested tables so the scan stops at this table's own end.
                    if (table.isPosYAbsolute()) {              //scan past this (nested) table
                        int tdepth = 0;
                        while (iter.hasNext()) {
                            Element element = (Element) iter.next();
                            if (element instanceof ElementTable)
                                tdepth++;
                            if (element instanceof ElementTableEnd) {
                                if (--tdepth < 0)
                                    break;
                            }
                        }
                    }
                    else
                        ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() + deltaY);
                    break;
                case 16:
                    for (int i = 0; i < ((ElementRow) e).getNumPages(); i++)
                        ((ElementRow) e).getRect(i).y += deltaY;
                    break;
                case 9:
                    ((ElementPosition) e).setYPos(((ElementPosition) e).getYPos() + deltaY);
                    break;
                case 7:
                    ElementBlock picture = (ElementBlock) e;
                    if (!picture.isPosYAbsolute())
                        picture.setYPos(picture.getYPos() + deltaY);
                    break;
                case 29:
                    ElementBlock block = (ElementBlock) e;
                    // Absolutely positioned textboxes are skipped up to the next textbox end.
                    if (block.isPosYAbsolute()) {
                        while (iter.hasNext()) {
                            Element element = (Element) iter.next();
                            if (element instanceof ElementTextboxEnd)
                                break;                        //scan past this textbox
                        }
                    }
                    else
                        block.setYPos(block.getYPos() + deltaY);
                    break;
            }
        }
    }

    /** Holds the result of measureBody(). */
    private static class BreakInfo {
        /**
         * state is where measuring starts; breakState is advanced to the end of the measured
         * range.
         */
        public State state;
        public int lineCount;
        public int endIndex;
        public int startIndex;
        public Rectangle rect;
        public boolean blank;
        public State breakState;
    }

    /**
     * The break location of a cell, with its maximum y and row index.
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
    }
}
