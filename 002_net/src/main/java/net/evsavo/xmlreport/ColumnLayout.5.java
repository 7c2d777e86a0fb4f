package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.DocumentSettings;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * <p>ColumnLayout. Distributes the text into columns and sets the place to break for a page.</p>
 */

public class ColumnLayout implements ElementVisitor
{

    /**
     * The layout state for the current position. clearRects replaces it through pushState and
     * setState, so a reference taken before such a call may no longer be the current state.
     */
    private State current;

    /** the document's settings */
    private DocumentSettings settings;

    /** the element stack */
    private net.evsavo.document.ElementStack stack;

    /** the processing report we are doing */
    private ProcessReport report;

    /** set before each trial layout when balancing columns */
    private boolean relayoutNeeded = true;

    /** if not -1 lock on page breaks */
    private int breakLock = -1;

    /** if >0, we are repeatedly checking for breaks */
    private int repeatDepth = 0;

    /** if >0, we are inside clearRects */
    private int rectDepth = 0;

    /**
     * balance the text of the current section across its columns by trying several y limits.
     */
    private void clearRects() throws IOException, DataSourceException, BeanProviderException, TagException
    {
        // A single column has nothing to balance.
        if (current.columnSection.getNumColumns() == 1)
            return;
        try
        {
            // While rectDepth is above zero, advanceBreak returns false before any page break, so
            // trial layouts here never end a page. The finally block undoes the increment on every
            // exit.
            rectDepth++;
            // Record how far this column reached before the state is pushed, so the bounds below
            // include it.
            current.columnOffsets[current.column] = current.yCurrent;
            State state = current;
            pushState(true, false);

            // Trial edits to breakLoc go to a new State built from the saved nextState, not to
            // that object itself.
            current.nextState = new State(state.nextState);
            // for columns put it at top of next column
            if (stack.depth() == 1 && (current.nextState.breakLoc.getType() == 1
                    || current.nextState.breakLoc.getType() == 0))
            {
                // At the top level, skip unknown elements so the next column starts on real
                // content. The size check stops the loop at the end of the list.
                while (current.nextState.breakLoc.getIndBreakInPara() < stack.currentList().size()
                        && stack.currentList().get(current.nextState.breakLoc.getIndBreakInPara()) instanceof net.evsavo.document.ElementUnknown)
                {
                    current.nextState.breakLoc.setParaBreak(current.nextState.breakLoc.getIndBreakInPara() + 1);
                }
            }
            // Clamp to the list size; listIterator throws IndexOutOfBoundsException for an index
            // past the end.
            if (stack.currentList().size() < current.nextState.breakLoc.getIndBreakInPara())
                current.nextState.breakLoc.setParaBreak(stack.currentList().size());

            // shortest line in rest of column
            int lineHeight = Integer.MAX_VALUE;
            // Only lines taller than 50 count, and the shortest of them sets the step used to
            // judge balance.
            for (ListIterator<?> wal = stack.currentList().listIterator(current.nextState.breakLoc.getIndBreakInPara()); wal.hasNext(); )
            {
                Object uk = wal.next();
                if (uk instanceof net.evsavo.document.ElementLine && ((net.evsavo.document.ElementLine) uk).getTextHeight() > 50)
                    lineHeight = Math.min(lineHeight, ((net.evsavo.document.ElementLine) uk).getTextHeight());
            }
            // if no text, assume one line high
            if (lineHeight > 1000)
                lineHeight = 271;

            // total width of the columns
            int xw = 0;
            for (int ii = 0; ii < current.columnSection.getNumColumns(); ii++)
            {
                xw += current.columnSection.getColumns()[ii].getWidth();
            }

            // the y limit to try, weighted by column width
            int yHeight = 0;
            // lower and upper bounds for the y limit
            int yLow = current.yLimit;
            int yHigh = 0;
            for (int ii = 0; ii <= current.column; ii++)
            {
                yLow = Math.min(yLow, current.columnOffsets[ii]);
                yHigh = Math.max(yHigh, current.columnOffsets[ii]);
                // The target is the column-width-weighted average of the offsets, truncated term
                // by term. For widths 100 and 300 with offsets 800 and 400, it is 800*100/400 +
                // 400*300/400 = 500.
                yHeight += current.columnOffsets[ii] * current.columnSection.getColumns()[ii].getWidth() / xw;
            }
            // apply width for those columns we have not yet done
            for (int ii = current.column + 1; ii < current.columnSection.getNumColumns(); ii++)
            {
                // Columns not reached yet count at the next state's y position. Each one also
                // halves the lower bound.
                yHeight += current.nextState.yPos * current.columnSection.getColumns()[ii].getWidth() / xw;
                yLow /= 2;
            }
            // If columns remain, the limit must leave at least one line below the start. In the
            // last column, one line is added to the target instead.
            if (current.column < current.columnSection.getNumColumns() - 1)
                yLow = Math.max(yLow, current.nextState.yPos + lineHeight);
            else
                yHeight += lineHeight;

            // Every trial lays out the rest of the section starting from column 0.
            State trial = new State(current.nextState);
            trial.column = 0;
            State.resetState(trial, true);

            // set once the bounds are closer than a line
            boolean locked = false;

            // At most five trials. Once locked, one more layout runs at yHigh and the loop stops.
            for (int ii = 0; ii < 5; ii++)
            {
                setState(new State(trial));
                relayoutNeeded = true;

                current.yLimit = yHeight;

                tryBreak(current.breakLoc, false, true);
                current.columnOffsets[current.column] = current.yCurrent;

                // Clear the offsets of columns the trial did not reach, so values left from an
                // earlier trial do not enter the sum below.
                for (int jj = current.column + 1; jj < current.columnSection.getNumColumns(); jj++)
                    current.columnOffsets[jj] = 0;
                if (locked)
                    break;

                // j is the average amount by which later columns are shorter than the first; a
                // column not reached counts as empty. With three columns at 600 and 500 and the
                // third unreached, j = (100 + 600) / 3 = 233.
                int j = 0;
                for (int ji = 1; ji < current.columnSection.getNumColumns(); ji++)
                    if (ji <= current.column)
                        j += current.columnOffsets[0] - current.columnOffsets[ji];
                    else
                        j += current.columnOffsets[0];

                j = j / current.columnSection.getNumColumns();
                // Balanced when the first column is longer than the others by less than one line
                // on average.
                if (j >= 0 && j < lineHeight)
                    // this is our break point, exit out
                    break;

                TraceException.traceIf(ii > 3);

                // Later columns are longer than the first, so raise the limit. The tried value
                // becomes the lower bound, and yHigh caps the step.
                if (j < 0)
                {
                    yLow = Math.max(yLow, yHeight);
                    yHeight = Math.min(yHigh, yHeight + Math.min(-j, yLow + (yHigh - yLow) / 2));
                } else
                {
                    // The first column is too long, so lower the limit. The tried value becomes
                    // the upper bound, and yLow is the floor.
                    yHigh = Math.min(yHigh, yHeight);
                    yHeight = Math.max(yLow, yHeight - Math.min(j, yLow + (yHigh - yLow) / 2));
                }
                // Once the bounds are within a line of each other, settle on the upper bound.
                if (Math.abs(yHigh - yLow) < lineHeight)
                {
                    yHeight = yHigh;
                    locked = true;
                }
            }
            // Keep the y positions reached by the last trial across relayout.
            State saveState = current;
            relayout(false, false, true);
            current.yPos = saveState.yPos;
            current.yCurrent = saveState.yCurrent;
        } finally
        {
            rectDepth--;
        }
    }

    /**
     * move the positions on each line by the space left over for centered or right-aligned text.
     * @param iterator the current cursor, returned just past the last eoln.
     * @param para paragraph we are on
     * @param rv table (or null)
     * @param row row (or null)
     * @param cell cell (or null)
     */
    private void colToCell(ListIterator<?> iterator, net.evsavo.document.ElementPara para, net.evsavo.document.ElementTable rv, net.evsavo.document.ElementRow row, net.evsavo.document.ElementCell cell) throws IOException
    {
        // Each line's measured width is held on the element that starts it: the paragraph for the
        // first line, then the eoln that ended the line before.
        net.evsavo.document.ElementLine eoln = para;
        // the eoln that ends the line just read
        net.evsavo.document.ElementLine nextEoln = null;
        ArrayList<net.evsavo.document.Element> list = new ArrayList<>();
        while (iterator.hasNext())
        {
            int startLeft = 0; // width of the left tabs on this line
            list.clear();

            while (iterator.hasNext())
            {
                net.evsavo.document.Element tk = (net.evsavo.document.Element) iterator.next();

                if (tk instanceof net.evsavo.document.ElementTab)
                {
                    // A non-left tab drops what was collected and skips to the end of the line. tk
                    // is left on the eoln, so the check below ends the line.
                    if (((net.evsavo.document.ElementTab) tk).getAlignment() != 'l')
                    {
                        TraceException.traceIf(list.size() > 0);
                        list.clear();
                        while (iterator.hasNext())
                        {
                            tk = (net.evsavo.document.Element) iterator.next();
                            if (tk instanceof net.evsavo.document.ElementEoln)
                                break;
                        }
                    } else
                    {
                        startLeft += ((net.evsavo.document.ElementTab) tk).getWidth();
                        list.add(tk);
                    }
                }
                if (tk instanceof net.evsavo.document.ElementPosition || tk instanceof net.evsavo.document.BodyHolder)
                {
                    // Left-aligned absolute positions are not shifted.
                    if (tk instanceof net.evsavo.document.ElementAbsPosition
                            && ((net.evsavo.document.ElementAbsPosition) tk).getAlignHorizontal() == 'l')
                        continue;
                    list.add(tk);
                } else if (tk instanceof net.evsavo.document.ElementEoln)
                {
                    nextEoln = (net.evsavo.document.ElementLine) tk;
                    break;
                }
            }
            if (list.size() == 0)
            {
                eoln = nextEoln;
                continue;
            }
            // Justified lines are left in place, except the last line and a line ended by an eoln
            // whose break is 1.
            if (para.getProps().getAlignment().getValue() == 'j'
                    && (!(nextEoln instanceof net.evsavo.document.ElementEoln)
                    || ((net.evsavo.document.ElementEoln) nextEoln).getBreak() != 1)
                    && iterator.hasNext())
            {
                eoln = nextEoln;
                continue;
            }

            // how far over to move it
            int oo;
            // True only for the first line, where eoln is still the paragraph.
            boolean inCell = eoln instanceof net.evsavo.document.ElementPara;
            // An out-of-range column index falls back to column 0.
            int column = current.column < current.columnSection.getNumColumns() ? current.column : 0;
            int width;
            if (current.textbox != null)
                width = current.textbox.getDisplayWidth()
                        - current.textbox.getInsetLeft().getValue() - current.textbox.getInsetRight().getValue();
            else if (rv != null || !current.columnSection.isColumns())
                width = para.getLineWidth(current.columnSection, column, rv, row, cell, inCell);
            else
                width = current.columnSection.getColumns()[column].getWidth();
            // Left-to-right text does not count its trailing space width.
            if (para.getLtr().getValue())
                oo = width - (eoln.getTextWidth() + startLeft - eoln.getSpaceWidth());
            else
                oo = width - (eoln.getTextWidth() + startLeft);
            // list items: allow for the list number
            if (para.getListIndex().isSet())
            {
                if (!settings.isRightToLeft())
                    oo -= checkTimeout(null, para, false);
                else if (inCell)
                    oo += para.getProps().getFirstIndent().getValue() - checkTimeout(null, para, false);
            }
            // num keeps the full leftover width for absolute positions. For width 5000 and text
            // 4000, num is 1000, and oo is 500 when centered.
            int num = oo;
            if (para.getProps().getAlignment().getValue() == 'c')
                oo /= 2;

            // The bullet moves with the first line.
            if (inCell)
                para.setBulletX(para.getBulletX() + oo);

            for (net.evsavo.document.Element element : list)
            {
                if (element instanceof net.evsavo.document.ElementPosition)
                {
                    if (element instanceof net.evsavo.document.ElementAbsPosition)
                    {
                        net.evsavo.document.ElementAbsPosition absPos = (net.evsavo.document.ElementAbsPosition) element;
                        if (absPos.getWrap() == 3)
                            continue;
                        int reln = absPos.getPosFromX();
                        if (reln == 2 || reln == 0 || reln == 1)
                            continue;
                        if (absPos.getAlignHorizontal() == 'c')
                        {
                            TraceException.trace();
                            absPos.setXPos(absPos.getXPos() + num / 2);
                            continue;
                        }
                        if (absPos.getAlignHorizontal() == 'r')
                        {
                            TraceException.trace();
                            absPos.setXPos(absPos.getXPos() + num);
                            continue;
                        }
                    }
                    ((net.evsavo.document.ElementPosition) element).setXPos(((net.evsavo.document.ElementPosition) element).getXPos() + oo);
                } else if (element instanceof net.evsavo.document.ElementTab)
                {
                    ((net.evsavo.document.ElementTab) element).setPosition(((net.evsavo.document.ElementTab) element).getPosition() + oo);
                } else if (element instanceof net.evsavo.document.BodyHolder)
                {
                    // Nested bodies get the same shift, with the same paragraph and table
                    // arguments.
                    java.util.LinkedList elementBody = ((net.evsavo.document.BodyHolder) element).getElementBody();
                    if (elementBody != null)
                        colToCell(elementBody.listIterator(), para, rv, row, cell);
                }
            }
            eoln = nextEoln;
        }
    }

    /**
     * reposition the text of the last paragraph for right-to-left text and for its alignment.
     * @throws java.io.IOException
     */
    private void alignParagraph(net.evsavo.document.ElementPara para) throws IOException
    {
        // first move rtl words in rtl paragraph
        if (settings.isRightToLeft() && !para.getLtr().getValue())
        {
            ListIterator<?> wal = lastParaIterator();
            boolean ltr = para.getLtr().getValue();
            boolean hidden = false;
            while (wal.hasNext())
            {
                ArrayList<net.evsavo.document.Element> list = new ArrayList<>();
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;
                int pos = 0;
                for (net.evsavo.document.Element element; wal.hasNext(); )
                {
                    element = (net.evsavo.document.Element) wal.next();
                    if (element instanceof net.evsavo.document.ElementChar)
                    {
                        ltr = ((net.evsavo.document.ElementChar) element).getLtr().getValue();
                        hidden = ((net.evsavo.document.ElementChar) element).getHidden().getValue();
                    } else if (element instanceof net.evsavo.document.ElementTab)
                    {
                        // Right-to-left items are appended. Left-to-right items are inserted at
                        // pos, so a run is stored in reverse and placed right to left; this keeps
                        // the run reading left to right on the page.
                        if (!ltr)
                        {
                            list.add(element);
                            pos = list.size();
                        } else
                        {
                            list.add(pos, element);
                        }
                    } else if (element instanceof net.evsavo.document.ElementDisplay)
                    {
                        // Hidden characters do not widen the span but are still placed.
                        if (!hidden)
                        {
                            net.evsavo.document.ElementDisplay el = (net.evsavo.document.ElementDisplay) element;
                            min = Math.min(min, el.getXPos());
                            max = Math.max(max, el.getXPos() + el.getWidth());
                        }
                        if (!ltr)
                        {
                            list.add(element);
                            pos = list.size();
                        } else
                        {
                            list.add(pos, element);
                        }
                    } else if (element instanceof net.evsavo.document.ElementEoln)
                    {
                        break;
                    }
                }
                if (list.size() > 0)
                {
                    // This is the right edge of the span shifted to start at leftX. With min 1200,
                    // max 4200 and leftX 1000, posx is 4000, plus the left indent.
                    int posx = max - (min - current.leftX);
                    posx += para.getProps().getLeftIndent().getValue();
                    for (net.evsavo.document.Element element : list)
                    {
                        if (element instanceof net.evsavo.document.ElementDisplay)
                        {
                            // Items are placed right to left. Tabs take up room but their
                            // positions are not changed.
                            posx -= ((net.evsavo.document.ElementDisplay) element).getWidth();
                            ((net.evsavo.document.ElementDisplay) element).setXPos(posx);
                        } else if (element instanceof net.evsavo.document.ElementTab)
                        {
                            posx -= ((net.evsavo.document.ElementTab) element).getWidth();
                        }
                    }
                }
            }
        }

        // Left, '*' and left-to-right justified paragraphs need no shift.
        if (para.getProps().getAlignment().getValue() == '*' || para.getProps().getAlignment().getValue() == 'l'
                || para.getLtr().getValue() && para.getProps().getAlignment().getValue() == 'j')
            return;
        ListIterator<?> wal = lastParaIterator();
        if (wal == null)
            return;
        // Table, row and cell are passed only when the stack's empty state is 1.
        colToCell(wal, para, stack.getEmptyState() == 1 ? stack.currentTable() : null
                , stack.getEmptyState() == 1 ? stack.currentRow() : null
                , stack.getEmptyState() == 1 ? stack.currentCell() : null);
    }

    /**
     * @return an iterator positioned at the last paragraph or break in the current list, or null if there is none.
     */
    private ListIterator<?> lastParaIterator()
    {
        LinkedList<?> uk = stack.currentList();
        for (ListIterator<?> wal = uk.listIterator(uk.size()); wal.hasPrevious(); )
        {
            // previous() has stepped back over the match, so the returned iterator's next() yields
            // that paragraph or break again.
            Object geg = wal.previous();
            if (geg instanceof net.evsavo.document.ElementPara || geg instanceof net.evsavo.document.ElementBreak)
                return wal;
        }
        return null;
    }

    /**
     * see if can auto break, if so do it
     * @param backHalfBlock passed on to canBreak
     */
    private boolean repeatBreaks(boolean backHalfBlock) throws IOException, DataSourceException, TagException, BeanProviderException
    {
        boolean retval = false;
        // This guard means nested calls do no break work and return false.
        if (repeatDepth == 0)
        {
            repeatDepth++;
            int ii = 100;
            while (canBreak(backHalfBlock) && ii > 0)
            {
                retval = true;
                ii--;
                // When five tries remain, the break is forced to the last row of the table or the
                // last element of the list.
                if (ii == 5)
                {
                    TraceException.trace();
                    if (stack.isCurrentFlagged())
                        current.breakLoc.setRowBreak(current.breakLoc.getIndBreakInPara(), stack.currentTable().getNumRows() - 1);
                    else
                        current.breakLoc.setParaBreak(stack.currentList().size() - 1);
                }
            }
            repeatDepth--;
        }
        return retval;
    }

    /**
     * See if can end the current page.
     * @return true if can.
     * @param backHalfBlock if true, may break even when the break location is at the end of the current list
     * @throws java.io.IOException
     */
    private boolean canBreak(boolean backHalfBlock) throws IOException, DataSourceException, TagException, BeanProviderException
    {
        if (breakLock != -1)
            return false;
        if (State.isFinished(current))
            return false;

        net.evsavo.document.ElementTable table = stack.currentTable();
        if (table != null)
        {
            // Page breaks are allowed only in top-level tables.
            if (table.getLevel() != 1)
                // no page breaks in nested tables
                return false;
        } else
        {
            if (current.hasRoomOnPage())
                // do not use advance break unless near or past end of page
                return false;
            // Outside a table, a break at the end of the list is taken only when backHalfBlock is
            // set.
            if (backHalfBlock || current.breakLoc.getIndBreakInPara() < stack.currentList().size())
                return advanceBreak();
            return false;
        }
        if (!current.rowMarkers.isAdded() && !current.rowMarkers.isCleared())
            return false;
        if (current.breakLoc.getType() == 0)
            return false;
        if (current.columnSection.isColumns())
        {
            // only break from the first column of a free block
            if (!isRectFree())
                return false;
            TraceException.traceIf(current.column != 0);
            if (current.column != 0)
                return false;
            TraceException.trace();
        }
        return advanceBreak();
    }

    /** return true if our block rect is free for use */
    private boolean isRectFree()
    {
        // Scans backwards from the element before the last one. Content found before any break or
        // section means the block rect is in use.
        for(ListIterator<?> iter = stack.listAt(0).listIterator(stack.listAt(0).size() - 1); iter.hasPrevious(); )
        {
            Object prev = iter.previous();
            if (prev instanceof net.evsavo.document.ElementTable || prev instanceof net.evsavo.document.ElementPara
                    || prev instanceof net.evsavo.document.ElementText || prev instanceof net.evsavo.document.ElementPict)
                return false;
            if (prev instanceof net.evsavo.document.ElementBreak || prev instanceof net.evsavo.document.ElementSection)
                return true;
        }
        // Reaching the start of the list counts as free.
        TraceException.trace();
        return true;
    }

    /**
     * set a new place to break and break there.
     */
    private boolean advanceBreak() throws IOException, DataSourceException, BeanProviderException, TagException
    {
        if (breakLock != -1)
        {
            AssertException._assert(false);
            return false;
        }
        BreakLoc newBreakLoc = new BreakLoc(current.breakLoc);
        // In a column section with columns left, advance to the next column instead of ending the
        // page.
        if (!stack.hasAnyMarker() && current.columnSection.isColumns() && current.column < current.columnSection.getNumColumns() - 1)
        {
            boolean jumpDown = true;
            // For a break that is not of type 1, a free rect falls through to a page break.
            // Otherwise the break becomes a paragraph break at the same index.
            if (newBreakLoc.getType() != 1)
            {
                if (isRectFree())
                {
                    jumpDown = false;
                } else
                    newBreakLoc.setParaBreak(newBreakLoc.getIndBreakInPara());
            }
            if (jumpDown)
            {
                boolean retval = enterParagraph(newBreakLoc);
                // Entering the last column restores the y limit to the page bottom, replacing any
                // trial limit set by clearRects.
                if (current.column == current.columnSection.getNumColumns() - 1)
                    // time to reset y limit
                    current.yLimit = current.pageSection.getPaperHeight().getValue() - current.pageSection.getTrueBottomMargin(current.pageSection.getNumPages());
                return retval;
            }
        }
        // Inside clearRects, only column moves are made, never page breaks.
        if (rectDepth > 0)
            return false;
        if (current.columnSection.isColumns() && current.column != 0)
            newBreakLoc.setParaBreak(newBreakLoc.getIndBreakInPara());
        getBottomBorder();
        current.reset2();
        return tryBreak(newBreakLoc, false, false);
    }

    /**
     * enter new paragraph - helper for column advanceBreak.
     * @param loc our new breakpoint
     * @return the result of tryBreak.
     * @throws java.io.IOException
     */
    private boolean enterParagraph(BreakLoc loc) throws IOException, DataSourceException, BeanProviderException, TagException
    {
        // tk is null when the break lies past the end of the list.
        net.evsavo.document.Element tk = loc.getIndBreakInPara() < stack.currentList().size() ? (net.evsavo.document.Element) stack.currentList().get(loc.getIndBreakInPara()) : null;
        current.columnOffsets[current.column] = current.yCurrent;
        current.startParagraph(tk instanceof net.evsavo.document.ElementPara ? (net.evsavo.document.ElementPara) tk : null);
        return tryBreak(loc, true, false);
    }

    /**
     * break at the given location, according to its type.
     */
    private boolean tryBreak(BreakLoc newBreakLoc, boolean canSkipBefore, boolean initialBox) throws IOException, DataSourceException, TagException, BeanProviderException
    {
        // Outside a flagged list, every break is a paragraph break. Otherwise type 1 is a
        // paragraph, 2 a table and 3 a row.
        if (!stack.isCurrentFlagged())
            return breakInParagraph(newBreakLoc, canSkipBefore, initialBox, 0);
        switch (newBreakLoc.getType())
        {
            case 1:
                return breakInParagraph(newBreakLoc, canSkipBefore, initialBox, 0);
            case 2:
                return breakInTable(newBreakLoc, 0);
            case 3:
                return breakInRow(newBreakLoc, canSkipBefore, 0);
            default:
                AssertException._assert(false);
                return false;
        }
    }

}
