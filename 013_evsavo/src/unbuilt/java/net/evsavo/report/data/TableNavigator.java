package net.evsavo.report.data;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.TagException;

/**
 * Exposes and encapsulates details of what's happening and where up within a foreach loop
 */
public class TableNavigator {
    private ReportContext context;

    public TableNavigator(ReportContext context) {
        this.context = context;
    }

    /**
     * Get second from last element of destination document.
     *
     * @return Trailing Element
     */
    public Element getTrailingElement() {
        DocBody br = context.getDestBody();
        // The depth index is two below the current depth, e.g. depth 4 reads the element at depth
        // 2; a depth under 2 gives a negative index.
        return br.getElementAtDepth(br.getDepth() - 2);
    }

    /**
     * Get current row index of place in document being written.
     *
     * @return Row index
     */
    public int getRowIndex() {
        // The write position is turned into a table position before the row index is read from it.
        return context.getDestBody().getRowIndex(context.getDestBody().getTablePosition(context.getDestBody().getPosition()));
    }

    public int getCellIndex() {
        return context.getDestBody().getCellIndex(context.getDestBody().getTablePosition(context.getDestBody().getPosition()));
    }

    /**
     * Get current column index of place in document being written.
     *
     * @return Column index
     */
    public int getColumnIndex() {
        // Returns -1 on the same conditions under which getCell returns null; getRow needs a
        // current table.
        if (getCellIndex() < 0 || getRow().getCellCount() <= 0) {
            return -1;
        } else {
            return getCell().getColumnIndex();
        }
    }

    /**
     * Are we in a table on the destination
     *
     * @return Is in a table
     */
    public boolean isInTable() {
        return context.getDestBody().isInTable();
    }

    /**
     * The table we are in if any
     *
     * @return The table, or null if not in a table
     */
    public ElementTable getTable() {
        return context.getDestBody().getTable();
    }

    /**
     * Get the current row element we are in, if in a table
     *
     * @return the row
     */
    public ElementRow getRow() {
        // Only valid inside a table, since getTable returns null otherwise.
        return getTable().getRow(getRowIndex());
    }

    /**
     * Get the current cell element we are in, if in a table
     *
     * @return the cell, or null if not in a row
     */
    public ElementCell getCell() {
        int destCellIndex = getCellIndex();
        ElementRow destRow = getTable().getRow(getRowIndex());
        if (destCellIndex < 0 || destRow.getCellCount() <= 0) {
            return null;
        }
        return destRow.getCell(destCellIndex);
    }

    /**
     * Skip the destination iterator to the end of the overall document
     */
    public void advanceToEnd() {
        DocBody body = context.getDestBody();
        while (!body.isAtEnd()) {
            body.endElement();
        }
    }

    /**
     * Clone a segment of the source document, from the iterator position being supplied to the source
     * document iterator position at the time of the call.
     * Iterates over each ancestor of the start and source elements in parallel to write out into the destination
     * content into the current use iterator position.
     *
     * @param startIterator Iterator for the start position of the chain we are cloning
     * @throws TemplateParseException
     * @throws IOException
     * @throws InvalidImportException
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     */
    public void cloneSegment(DocIterator startIterator, boolean currentlyInPara) throws OutputLimitationException,
            TemplateParseException, InvalidImportException, DataSourceException, TagException, IOException,
            TableForEachExpansionHandlerException {

        DocBody destBody = context.getDestBody();
        Element startElem = startIterator.peekNext();

        // A pseudo-end is replaced by the last child of its parent, so the ancestor chain starts
        // from a real element.
        if (startElem instanceof ElementPsuedoEnd) {
            startElem = startIterator.getCurrentParent().getChildren().getLast();
        }
        // Captured before the loop below closes destination elements.
        Element endElem = destBody.getCurrentElement();

        // Both chains are root-first and exclude the element itself.
        Deque<Element> startChain = buildAncestorChain(startElem);
        Deque<Element> endChain = buildAncestorChain(endElem);

        ForEachGroup columnGroup = null;
        if (isInTable() && context.getGroupTracker() != null) {
            int rowIndex = getRowIndex();
            // A column index of -1 (no cell) is clamped so the first column is searched.
            int colIndex = Math.max(getColumnIndex(), 0);
            columnGroup = context.findGroup(rowIndex, colIndex, null);
        }

        boolean midColumnExpansion = isInTable() && columnGroup != null;
        // For an empty group, source rows are skipped further down instead of copied.
        boolean isCompletelyEmptyColumnGroup = midColumnExpansion && columnGroup.isEmptyGroup();
        int cellInd = -1;
        int rowInd = -1;

        //get the destination doc to where we are previously iterated but not ending
        while (destBody.getDepth() > 1 && !destBody.isInImport()) {
            // The last row and cell seen while closing are kept so enterCell can reopen that cell;
            // both stay -1 if no cell was current.
            if (midColumnExpansion) {
                if (destBody.getCurrentCell() != null) {
                    cellInd = destBody.getCurrentCellIndex();
                    rowInd = destBody.getCurrentRowIndex();
                }
            }
            // Unwinds to depth 1, or stops at an import; the chain walk below reopens the path.
            destBody.endElement();
        }
        boolean isInImport = destBody.isInImport();

        //ensure end chains make sense
        int adjustForHeaderImport = 0;
        if (!(endChain.isEmpty() || startChain.isEmpty())) {
            // When only the source side is rooted at a Document, that root is dropped and the
            // destination chain is trimmed until both heads share a type.
            if (!(endChain.peek() instanceof Document) && (startChain.peek() instanceof Document)) {
                startChain.pop();
                while (!(endChain.isEmpty() || startChain.isEmpty()) && endChain.peek().getType() != startChain.peek().getType()) {
                    endChain.pop();
                }
                // Inside an import the destination keeps one extra level, which the final depth
                // assert subtracts.
                adjustForHeaderImport = isInImport ? 1 : 0;
            }
        }

        // element type codes: 15 table, 6 paragraph
        while (startChain.size() > 0 || endChain.size() > 0) {
            // A chain that runs out keeps its last popped element, which is then compared with the
            // rest of the longer chain.
            if (startChain.size() > 0) {
                startElem = startChain.pop();
            }
            if (endChain.size() > 0) {
                endElem = endChain.pop();
            }
            if (endElem == null) {
                if (!isOfType(0, startElem)) {
                    endElem = Element.dup(startElem);
                    destBody.addElement(endElem);
                }
                // The char found before the source position follows a duplicated paragraph; the
                // assert only runs with assertions enabled.
                if (isOfType(6, endElem)) {
                    ElementChar chr = findPrecedingChar(startIterator.peekNext());
                    assert chr != null;
                    destBody.addElement(chr);
                }
            } else if (startElem.getType() != endElem.getType()) {

                Element prevElem = endElem.getPrev();

                // A source table meeting an empty destination paragraph that directly follows a
                // table: if every earlier sibling back to the start table is a table, the
                // paragraph is dropped and the prior table re-entered, so no new table starts.
                if (isOfType(15, startElem) && isOfType(6, endElem)
                        && ((ElementPara) endElem).isEmpty() && isOfType(15, prevElem) && !((ElementTable) startElem).preventJoin) {
                    boolean allTables = true;
                    while (allTables && !prevElem.equals(startElem)) {
                        prevElem = prevElem.getPrev();
                        allTables = isOfType(15, prevElem);
                    }
                    if (allTables) {
                        endElem = endElem.getPrev();
                        destBody.removeLastElement();
                        destBody.enterElement(endElem);
                        //don't actually add a new table
                        continue;
                    }
                }

                // Cleared here, so preventJoin blocks a join only for the first mismatch that
                // reads it.
                if (startElem instanceof ElementTable) {
                    ((ElementTable) startElem).preventJoin = false;
                }

                // An empty column group copies no rows.
                if (startElem instanceof ElementRow && isCompletelyEmptyColumnGroup) {
                    continue;
                }

                endElem = Element.dup(startElem);
                if (endElem instanceof ElementTable) {
                    ((ElementTable) endElem).setCopied(true);
                }

                if (!currentlyInPara) {
                    // This is the same object as startIterator, so the caller's iterator moves;
                    // with no hasNext check a cell end must follow.
                    DocIterator handlePostIter = startIterator;
                    while (!(handlePostIter.peekNext() instanceof ElementCellEnd)) {
                        handlePostIter.nextElement();
                    }
                } else {
                    context.addElement(endElem, startIterator);
                }

                // A mismatch with the source chain used up ends the walk.
                if (startChain.size() == 0) {
                    break;
                }
            } else if (isOfType(15, endElem)) {
                destBody.enterTable((ElementTable) endElem);
                if (midColumnExpansion) {
                    // Reopens the cell recorded during unwinding.
                    destBody.enterCell(rowInd, cellInd);
                }
            } else if (!isOfType(0, endElem)) {
                destBody.enterElement(endElem);
            }
        }

        int startDepthAdjustment = currentlyInPara ? 0 : 1;

        // E.g. outside a paragraph, source depth 5 must match destination depth 4 when not in an
        // import.
        assert startIterator.getDepth() - startDepthAdjustment == destBody.getDepth() - adjustForHeaderImport;
    }

    private Deque<Element> buildAncestorChain(Element elem) {
        Deque<Element> chain = new ArrayDeque<>();
        if (elem == null) {
            // Null or parentless elements give an empty chain.
            return chain;
        }
        elem = elem.getParent();
        while (elem != null) {
            chain.push(elem);
            elem = elem.getParent();
        }
        return chain;
    }

    public ElementChar findPrecedingChar(Element elem) {
        // 35 = paragraph end, 33 = content control end, 3 = char
        if (elem.getType() == 35) {
            ElementPara para = ((ElementParaEnd) elem).getPara();
            elem = para.getChildren().getLast();
            if (elem instanceof ElementChar) {
                // The last child of a paragraph is returned as-is when it is already a char.
                return (ElementChar) elem;
            }
        } else if (elem.getType() == 33) {
            elem = ((ElementContentControlEnd) elem).getContentControl().getChildren().getLast();
        }
        // The search starts at the element before elem, so elem itself is never returned; null
        // when no earlier char exists.
        elem = findPreviousOfType(3, elem);
        return elem != null ? (ElementChar) elem : null;
    }

    private Element findPreviousOfType(int type, Element elem) {
        elem = elem.getPrev();
        while (elem != null && !isOfType(type, elem)) {
            elem = elem.getPrev();
        }
        return elem;
    }

    private boolean isOfType(int type, Element elem) {
        return elem != null && elem.getType() == type;
    }

    /**
     * Skip the source document forward to the end of the current row
     *
     * @param si The source body iterator
     */
    public void skipToRowEnd(DocIterator si) {
        // Stops before the row end, leaving it as the next element.
        while (si.hasNext() && !(si.peekNext() instanceof ElementRowEnd)) {
            si.nextElement();
        }
    }

    /**
     * Skip the source document forward to the end of the current paragraph
     *
     * @param si The source body iterator
     */
    public void skipToParaEnd(DocIterator si) {
        // Only the end of the last paragraph in its parent stops the walk; ends of earlier sibling
        // paragraphs are passed.
        while (si.hasNext() && (!(si.peekNext() instanceof ElementParaEnd) || ((ElementParaEnd) si.peekNext()).getPara().getNext() != null)) {
            si.nextElement();
        }
    }

    /**
     * Skip the source document forward to the end of the current W:if tag, while accomodating for nested W:if tags.
     *
     * @param si The source body iterator
     */
    public void skipToEndIf(DocIterator si) {
        int depth = 0; // keep track of depth of nested W:if tags;
        // Nested ifs raise depth and their end tags lower it; e.g. If, EndIf, EndIf passes the
        // first pair and stops before the second EndIf.
        while (si.hasNext() && (!(si.peekNext() instanceof EndIfTag) || depth > 0)) {
            if (si.peekNext() instanceof IfTag) {
                depth++;
            }
            if (si.peekNext() instanceof EndIfTag) {
                depth--;
            }
            si.nextElement();
        }
    }

    /**
     * Skip the source iterator beyond of the specified group
     *
     * @param si    The iterator
     * @param group The group
     */
    public void skipPastGroup(DocIterator si, ForEachGroup group) {
        while (si.hasNext()) {
            Element element = si.peekNext();
            if (element instanceof ElementCell) {
                ElementCell cell = (ElementCell) element;
                // 2 = cell
                if (group.getEndTag().getParentOfType(2) == cell) {
                    break;
                }
            }
            si.nextElement();
        }
        // Column -1 is passed together with the group's end row.
        context.getDestBody().moveTo(group.getCurrentRange().endRow, -1);
    }

    public void skipToNextGroupRow(DocIterator si, ForEachGroup group, ElementCell destCell) {
        ElementCell startCell = (ElementCell) group.getStartTag().getParentOfType(2);
        int startCellIndex = startCell.getColumnIndex();
        ElementTable table = destCell.getRow().getTable();
        // Of the other groups at the current start column, the one with the largest isSingleCell
        // value is taken.
        ForEachGroup previousGroup = (ForEachGroup) context.getGroupTracker()
                .findGroups(table, group.getCurrentRange().startColumn, false).stream()
                .filter((g) -> !group.equals(g))
                .max(Comparator.comparingInt(ForEachGroup::isSingleCell)).orElse(null);
        boolean onNextRow = false;
        while (si.hasNext()) {
            if (si.peekNext() instanceof ElementCell) {
                ElementCell cell = (ElementCell) si.peekNext();
                // Last column the cell covers, e.g. column 2 with span 3 gives 4.
                int cellSpan = cell.getColumnIndex() + cell.getColumnSpan() - 1;
                // && binds tighter than ||, so every exit needs onNextRow; the extra exits also
                // need previousGroup.
                if (onNextRow && cellSpan >= startCellIndex
                        || onNextRow && previousGroup != null && (group.getIterationCount() == 0 && cell.getColumnIndex() > previousGroup.getInitialRange().endColumn && cell.getColumnIndex() < group.getInitialRange().startColumn
                        || group.getIterationCount() > 0 && cell.getColumnIndex() >= group.getInitialRange().startColumn
                        || cell.getColumnIndex() < group.getInitialRange().startColumn && cell.getLastColumnIndex() >= group.getInitialRange().startColumn)) {
                    //iterated out of group
                    break;
                }
            }
            if (si.peekNext() instanceof ElementRow && !onNextRow) {
                onNextRow = true;
            } else if (si.peekNext() instanceof ElementRow && onNextRow) {
                // A second row start is only printed; the walk continues.
                System.out.println("ERROR");
            }
            si.nextElement();
        }
        // The destination always moves one row down, wherever the source stopped.
        context.getDestBody().moveTo(context.getDestBody().getCurrentRowIndex() + 1, -1);
    }

    public boolean isValidRow(int rowIndex) {
        // The upper bound is exclusive; a current table is required.
        return rowIndex >= 0 && rowIndex < getTable().getRowCount();
    }

}
