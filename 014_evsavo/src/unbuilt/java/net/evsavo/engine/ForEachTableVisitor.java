/*
 * Copies template elements into the output body while a for-each loop is expanded, with special
 * handling for table structure. A table opens a level on the context's merge tracker and, at its
 * end, may finish and flush that level. A cell is either appended and recorded as a merge of its
 * source cell or, in COLUMN mode, moves the body's cursor across existing cells. In column mode,
 * rows likewise move the cursor instead of being copied whenever the innermost scope's start and
 * end positions call for it. Most handlers do nothing while the context is skipping.
 */
package net.evsavo.engine;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;

class ForEachTableVisitor extends BaseVisitor {
    private static final Logger LOG = Logger.getLogger(ForEachTableVisitor.class);

    ForEachTableVisitor(ProcessContext ctx) {
        super(ctx);
    }

    private DocIterator visitChar(ElementChar chr, DocIterator si) {
        // Each kept character first removes the run of character elements at the body's end, so
        // the body ends in at most one character. For example, [para, c1, c2] followed by c3
        // becomes [para, c3]. Suppressed characters leave the body as it is.
        if (context.isSkipping()) return si;

        if (!chr.isSuppressed()) {
            removeTrailingChars(context.getBody());
            context.getBody().append(Element.dup(chr));
        }
        return si;
    }

    private DocIterator visitRow(ElementRow elem, DocIterator si)
            throws DataSourceException {
        if (context.isSkipping()) return si;

        // Outside column mode, a row is copied as it is.
        if (context.isInColumn())
            return processRow(elem, si);
        else
            return copyElement(elem, si);
    }

    private DocIterator visitRowEnd(ElementRowEnd elem, DocIterator si) {
        return copyElement(elem, si);
    }

    private DocIterator visitCell(ElementCell srcCell, DocIterator si)
            throws DataSourceException {
        if (context.isSkipping()) return si;

        // Only the innermost scope's mode is consulted.
        if (context.peekScope().mode == MergeMode.COLUMN) {
            return processCell(srcCell, si);
        } else {
            return mergeCell(srcCell, si);
        }
    }

    private DocIterator mergeCell(ElementCell srcCell, DocIterator si) {
        // The duplicate takes the next free column of the output row, so a row holding 3 cells
        // gives index 3. The source and duplicate are recorded in the tracker before appending.
        // This method does not check skipping; its callers do.
        ElementCell dstCell = (ElementCell)Element.dup(srcCell);
        dstCell.setColumnIndex(context.getBody().getCurrentRow().getCellCount());

        MergeTracker cellMerger = context.getMergeTracker();
        cellMerger.trackMerge(srcCell, dstCell);
        context.getBody().append(dstCell);
        return si;
    }

    private DocIterator visitCellEnd(ElementCellEnd elem, DocIterator si) {
        ElementCell skipCell = context.getCurrentCell();
        // The current cell is cleared even while skipping, so a cell chosen by processCell never
        // outlives its cell end.
        if (skipCell != null) {
            context.setCurrentCell(null);
        }

        if (context.isSkipping()) return si;
        return copyElement(elem, si);
    }

    private DocIterator visitTable(ElementTable elem, DocIterator si) {
        if (context.isSkipping()) {
            // The source table is marked skipped, and no merge level is opened for it.
            elem.skipped = true;
            return si;
        }

        MergeTracker cellMerger = context.getMergeTracker();
        cellMerger.pushLevel();

        return copyElement(elem, si);
    }

    private DocIterator visitTableEnd(ElementTableEnd elem, DocIterator si) {
        if (context.isSkipping()) {
            return si;
        }

        // The level opened in visitTable is finished and popped only when the innermost scope is
        // not active. A table with no type-15 ancestor (type 15 is what visit handles as a table)
        // also flushes every pending merge.
        if (!context.peekScope().isActive()) {
            MergeTracker cellMerger = context.getMergeTracker();
            cellMerger.finishLevel();
            cellMerger.popLevel();

            if (elem.getTable().getParentOfType(15) == null) {
                cellMerger.flushAll();
            }
        }

        // Ragged rows are padded for every report type except Excel.
        if (!context.getReport().isReportTypeExcel() && context.getBody().getCurrentTable().hasRaggedRows()) {
            padShortRows(context.getBody().getCurrentTable());
        }

        return copyElement(elem, si);
    }

    /** Gives every row of the table as many columns as the table has, by widening or adding cells. */
    private void padShortRows(ElementTable table) {
        int numColumns = table.getColumnCount(true);
        for (int i = 0; i < table.getRowCount(); i++) {
            ElementRow row = table.getRow(i);
            int numCellsInRow = row.getColumnCount();
            // The shortfall is computed once from the starting count, so cells added inside the
            // loop do not change how many are added. Extra columns go round-robin over all cells
            // but the last. With 5 columns and a row of 3, j = 0 and 1 pick cells 0 and 1, while a
            // row of one cell always uses cell 0. A spanning cell is widened by one; any other has
            // a merge cell made from it added to the row.
            for (int j = 0; j < numColumns - numCellsInRow; j++) {
                int cellIndex = numCellsInRow > 1 ? j % (numCellsInRow - 1) : 0;
                if (row.getCell(cellIndex).getColumnSpan() > 1) {
                    row.getCell(cellIndex).setColumnSpan(row.getCell(cellIndex).getColumnSpan() + 1);
                } else {
                    ElementCell cellToAdd = row.getCell(cellIndex).createMergeCell(3, 0);
                    row.addCell(cellToAdd);
                }
            }
        }
    }

    private DocIterator visitWorksheet(ElementWorksheet elem, DocIterator si) {
        if (context.isSkipping()) return si;
        // A worksheet itself becomes the current section.
        context.setCurrentSection(elem);
        return copyElement(elem, si);
    }

    private DocIterator visitSection(ElementSection elem, DocIterator si) {
        if (context.isSkipping()) return si;
        si = copyElement(elem, si);
        // The copied section is not made current. A new document section takes its place, so later
        // header values go to that one.
        ElementSection freshSection = (ElementSection)context.getDocument().createSection();
        context.setCurrentSection(freshSection);
        return si;
    }

    private DocIterator visitSectionEnd(ElementSectionEnd elem, DocIterator si) {
        // Section ends are never copied to the output.
        return si;
    }

    /**
     * In column mode, decides where the cursor goes instead of copying the row. When the loop
     * spans columns and its end row is known, that row is padded and the cursor placed on it. On
     * the last data item of a loop spanning at most one row, the cursor goes to the end row.
     * Before the source table's last row, the cursor skips the rows the loop spans: startRow 2,
     * endRow 5, row 3 and cell 4 give moveTo(5, 3). Only otherwise is the row copied.
     */
    private DocIterator processRow(ElementRow elem, DocIterator si) throws DataSourceException {
        DocBody body = context.getBody();
        int rowIndex = body.getRowIndex();
        int cellIndex = body.getCellIndex();

        int rowDiff = context.peekScope().endRow - context.peekScope().startRow;
        int cellDiff = context.peekScope().endCell - context.peekScope().startCell;
        if (cellDiff != 0 && context.peekScope().endRow > -1) {
            ElementRow endForeachRow = context.getBody().getCurrentTable().getRow(context.peekScope().endRow);
            // These are the cells right of the loop's rightmost cell in the source row: 6 cells
            // with startCell 1 and endCell 3 give 6 - 1 - 3 = 2.
            int paddedCellsAfter = elem.getCellCount()-1-Math.max(context.peekScope().startCell, context.peekScope().endCell);
            padRow(endForeachRow, cellIndex, paddedCellsAfter);
            body.moveTo(context.peekScope().endRow, -1);
        } else if (context.peekScope().dataIterator.isLast() && context.peekScope().endRow > -1
                && rowDiff <= 1) {
            body.moveTo(context.peekScope().endRow, -1);
        } else if (rowIndex < body.getSourceTable().getLastRow().getRowIndex()) {
            int additionalRowIndex = Math.max(context.peekScope().endRow - context.peekScope().startRow - 1, 0);
            body.moveTo(rowIndex + additionalRowIndex, cellIndex - 1);
        } else {
            return copyElement(elem, si);
        }
        return si;
    }

    private void padRow(ElementRow endForeachRow, int cellIndex, int paddedCellsAfter) {
        int numCellsInRow = endForeachRow.getCellCount();
        // Example: an end row of 4 cells, cellIndex 7 and 2 cells after gives 1 new empty cell. A
        // count of zero or less adds none, and so does a cellIndex below the row's cell count.
        int numCellsToAdd = cellIndex - numCellsInRow - paddedCellsAfter;
        if (cellIndex >= numCellsInRow) {
            for (int i = 0; i < numCellsToAdd; i++) {
                endForeachRow.addCell(new ElementCell());
            }
        }
    }

    private DocIterator processCell(ElementCell elem, DocIterator si) throws DataSourceException {
        DocBody body = context.getBody();
        int cellIndex = body.getCellIndex();
        int nCells = body.getCurrentRow().getCellCount();
        LoopState fetScope = context.peekScope();

        // On the last data item of a loop running rightwards, a cell carrying tag 2 (cast here to
        // EndForEachTag) is appended as a merge unless that tag deletes the row.
        if (context.peekScope().dataIterator.isLast() && fetScope.endCell > fetScope.startCell
                && elem.hasTag(2)) {
            BaseTag tag = elem.getTag(2);
            if ((tag != null) && !((EndForEachTag)tag).isDeleteRow())
                return mergeCell(elem, si);
        }

        if (context.peekScope().endRow - context.peekScope().startRow <= 1
                && elem.getRow().getRowIndex() == fetScope.endRow) {
            // In a loop of at most one row, a cell on the end row only becomes the current cell,
            // and only when it lies left of both the start and end cells; nothing is written.
            if (elem.getColumnIndex() < fetScope.startCell && elem.getColumnIndex() < fetScope.endCell) {
                context.setCurrentCell(elem);
            }
        }
        else if (cellIndex < context.peekScope().endCell && cellIndex < nCells-1) {
            // Left of the end cell and not on the row's last cell, the cursor steps one cell right
            // and that output cell becomes current. For example, endCell 4, cellIndex 2 and 6
            // cells move to cell 3. In any other case the source cell is appended as a merge.
            body.moveTo(body.getRowIndex(), cellIndex + 1);
            context.setCurrentCell(body.getCurrentCell());
        } else {
            return mergeCell(elem, si);
        }
        return si;
    }

    private DocIterator visitParaEnd(ElementParaEnd elem, DocIterator si) {
        if (context.getCurrentMark() != null) {
            // An open mark is closed before the paragraph end. The mark is cleared even when
            // skipping drops the mark end.
            copyElement(new ElementMarkEnd(context.getCurrentMark()), si);
            context.setCurrentMark(null);
        }
        ElementPara para = elem.getPara();
        // This runs before the copy so that, when a block loop's paragraph lifts the skip flag,
        // this paragraph end is itself written.
        endForEachBlock(para);
        return copyElement(elem, si);
    }

    private void endForEachBlock(ElementPara para) {
        // Tag 6 of the paragraph is cast to ForEachTag. The flag is lifted only for a block loop
        // whose scope has started.
        ForEachTag fet = (ForEachTag)para.getTag(6);
        if (fet != null && fet.isBlock()) {
            LoopState scope = context.findScopeFor(fet);
            if (scope != null && scope.started) {
                context.setSkipFlag(false);
            }
        }
    }

    private DocIterator visitHeader(ElementHeader elem, DocIterator si) {
        if (context.isSkipping()) return si;

        ((ExpandContext)context).getStats().beginHeader(false);
        // Just before this, the stats were told a header began, through a cast that requires the
        // context to be an ExpandContext. The value is stored on the current section, which
        // visitSection or visitWorksheet set.
        context.getCurrentSection().getHeader(elem.getHeaderType()).setValue(elem.getValue());
        return copyElement(elem, si);
    }

    /**
     * Closes the header stats begun in visitHeader, and only when not skipping.
     */
    private DocIterator visitHeaderEnd(ElementHeaderEnd elem, DocIterator si)
        throws TagException {
        if (context.isSkipping()) return si;

        ((ExpandContext)context).getStats().endHeader();
        return copyElement(elem, si);
    }

    private void removeTrailingChars(DocBody body) {
        Element elem = body.getLast();
        // Elements are removed from the end while they are characters; removal stops at the first
        // element that is not one.
        while (elem instanceof ElementChar) {
            body.removeLast();
            elem = body.getLast();
        }
    }

    @Override
    DocIterator visit(Element elem, DocIterator si)
        throws TagException, DataSourceException {
        // Only non-tag elements are expected, and this is checked only when assertions are
        // enabled.
        assert !(elem instanceof BaseTag);

        switch (elem.getType()) {
        case 2:
            si = visitCell((ElementCell)elem, si);
            break;
        case 19:
            si = visitCellEnd((ElementCellEnd)elem, si);
            break;
        case 3:
            si = visitChar((ElementChar)elem, si);
            break;
        case 21:
            si = visitHeader((ElementHeader)elem, si);
            break;
        case 22:
            si = visitHeaderEnd((ElementHeaderEnd)elem, si);
            break;
        case 35:
            si = visitParaEnd((ElementParaEnd)elem, si);
            break;
        case 16:
            si = visitRow((ElementRow)elem, si);
            break;
        case 18:
            si = visitRowEnd((ElementRowEnd)elem, si);
            break;
        case 20:
            si = visitSection((ElementSection)elem, si);
            break;
        case 63:
            si = visitSectionEnd((ElementSectionEnd)elem, si);
            break;
        case 15:
            si = visitTable((ElementTable)elem, si);
            break;
        case 17:
            si = visitTableEnd((ElementTableEnd)elem, si);
            break;
        case 28:
            si = visitWorksheet((ElementWorksheet)elem, si);
            break;
        default:
            si = copyElement(elem, si);
            break;
        }

        return si;
    }
}
