package net.evsavo.report.data.foreach;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.report.data.CellMergeCoordinator;
import net.evsavo.report.data.ReportContext;
import net.evsavo.report.data.ReportDataHandler;
import net.evsavo.report.data.TableNavigator;
import net.evsavo.report.data.TagPosition;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.tree.Tree;
import net.evsavo.util.tree.TreeNode;
import net.evsavo.xmlreport.stylemerge.NodeStack;

/**
 * This class manages all the ForEach groups in the table, including parsing
 * the table for foreach groups and analyzing various factors to determine
 * the action during template iteration.
 */

public class ForEachGroupManager {

    private static final Logger logger = Logger.getLogger(ForEachGroupManager.class);

    /**
     * The tree containing all the groups, below an empty root group
     */
    private final Tree<ForEachGroup> groupTree;

    /**
     * The table that this class is managing
     */
    private final ElementTable table;

    /**
     * Context of the handler that is calling this class. Used to access other parts of the process
     */
    private final ReportContext reportHandler;

    /**
     * The handler for navigating the destination table
     */
    private final TableNavigator destCursor;

    /**
     * Passed to every group created by this class
     */
    private final ExpansionHandler groupFactory;

    /**
     * Determines whether a ForEachGroup must start in the first column of the table
     * or whether it must just start in the same column of the group it's enclosed within
     */
    private RowExpansionMode rowExpansionMode;

    /**
     * FULLY_EMPTY when both the start tag's cell and the cell after the end tags are empty,
     * EMPTY_WITH_CONTENT otherwise.
     */
    enum EmptyState {
        FULLY_EMPTY,
        EMPTY_WITH_CONTENT;
        /**
         * values() already returns a fresh array each call.
         */
        public static EmptyState[] valuesCopy() {
            return values().clone();
        }

        public static EmptyState fromName(String name) {
            return Enum.valueOf(EmptyState.class, name);
        }
    }

    /**
     * Creates the manager for the given table using the handler's context.
     */
    public ForEachGroupManager(ElementTable table, ReportDataHandler nodeHandler) {
        // This constructor supplies the context, cursor and expansion handler that the iteration
        // methods dereference.
        this.table = table;
        this.reportHandler = nodeHandler.getContext();
        this.destCursor = nodeHandler.getTagContext();
        this.groupFactory = nodeHandler.getExpansionHandler();
        this.groupTree = new Tree<>(new ForEachGroup());
        // The row expansion mode comes from the report settings.
        this.rowExpansionMode = reportHandler.getSettings().isAnyColumnRowExpansion() ? RowExpansionMode.ANY_COLUMN : RowExpansionMode.FIRST_COLUMN;
    }

    /**
     * Creates a manager without a report context, expanding from the first column.
     */
    public ForEachGroupManager(ElementTable table) {
        // Without a report context only parsing and validation work, and tag tracking is skipped.
        // The iteration methods dereference the null context or cursor and throw
        // NullPointerException.
        this.table = table;
        this.reportHandler = null;
        this.destCursor = null;
        this.groupFactory = null;
        this.groupTree = new Tree<>(new ForEachGroup());
        this.rowExpansionMode = RowExpansionMode.FIRST_COLUMN;
    }

    /**
     * Creates a manager without a report context, using the given row expansion mode.
     */
    public ForEachGroupManager(ElementTable table, RowExpansionMode rowExpansionMode) {
        // Same as the context-free constructor, but with the caller's row expansion mode.
        this.table = table;
        this.reportHandler = null;
        this.destCursor = null;
        this.groupFactory = null;
        this.groupTree = new Tree<>(new ForEachGroup());
        this.rowExpansionMode = rowExpansionMode;
    }

    /**
     * Builds the groups and validates nesting
     */
    public void processAll() throws TagException {
        // Validation reads the group tree, so it must follow building.
        buildGroups();
        validateGroups();
    }

    /**
     * Builds the groups and attaches them to the root group
     */
    public List<ForEachGroup> buildGroups() throws TagException {
        // Attaching relies on the parent and child links set while parsing.
        List<ForEachGroup> forEachGroups = parseForEachGroups();
        attachRootGroups(forEachGroups);
        return forEachGroups;
    }

    /**
     * Validates the groups
     */
    public void validateGroups() throws ForeachTagException {
        validateNesting();
        validateBlockOverlap();
        validateVerticalMerges();
    }

    /**
     * Process the foreach tag, advancing the foreach group and handling
     * any resulting empty groups and columns
     * @param tag ForEachTag to process
     * @param currentIt iterator to the ForEachTag
     * @param nodeStack stack of previous iterators
     * @return boolean indicating if data was found
     */
    public boolean processForEachTag(ForEachTag tag,  DocIterator currentIt, NodeStack nodeStack) throws ForeachTagException, DataSourceException {

        // Find group based on tag
        ForEachGroup group = findGroupForStartTag(tag);

        // Flag the destination table for column or row block expansion
        getGroupType(group);

        // Tree searches treat a group without break pending as not yet started. The mark must
        // therefore come before the iteration advances and before any empty-group handling that
        // searches the tree.
        group.markBreakPending();

        // Advance group and re-calculate ranges
        boolean containsData = group.advanceIteration(currentIt, nodeStack);

        // If there is no more data in this group, then we want to skip over it
        if (!containsData) {
            handleEmptyGroup(group, currentIt, tag);
        }

        // Return whether there's more data
        return containsData;
    }

    private ForEachGroup findGroupForStartTag(ForEachTag tag) throws ForeachTagException {
        ForEachGroup group = findGroupByStartTag(tag);
        if (group == null) {
            // Tags without an id are reported as UNKNOWN_ID.
            String id = tag.getAttribute("id") != null ? tag.getAttribute("id") : "UNKNOWN_ID";
            throw new ForeachTagException("ForEachGroup not found for tag id: " + id, 102, tag);
        }
        return group;
    }

    private void getGroupType(ForEachGroup group) {
        // This needs the destination cursor, which only the ReportDataHandler constructor sets.
        if (group.getType() == GroupType.COLUMN) {
            destCursor.getTable().setHasColumnGroups(true);
        }
        if (group.getType() == GroupType.ROW_BLOCK) {
            destCursor.getTable().setHasRowBlockGroups(true);
        }
    }

    private void handleEmptyGroup(ForEachGroup group, DocIterator currentIt, ForEachTag tag) throws ForeachTagException {
        if (group.getType() == GroupType.COLUMN) {
            processEmptyColumn(group, currentIt, tag);
        } else {
            // Non-column empty groups collapse, and the iterator jumps to the end tag.
            group.setEmptyGroup(true);
            group.collapseToStart();
            group.skipToEndTag(currentIt);
        }
    }

    public boolean skipEndTags(DocIterator endIt) {
        // Skip over end tags.
        boolean isEndDestEmpty = false;
        // The first element consumed is the end tag the iterator stands on. Further end tags and
        // the first paragraph end follow it. The result is true only when that paragraph end is
        // directly followed by the cell end.
        endIt.nextElement();
        while (endIt.peekNext() instanceof EndForEachTag || endIt.peekNext() instanceof ElementParaEnd) {
            // After the paragraph end, check whether the cell ends
            if (endIt.peekNext() instanceof ElementParaEnd) {
                endIt.nextElement();
                isEndDestEmpty = (endIt.peekNext() instanceof ElementCellEnd);
                break;
            } else {
                endIt.nextElement();
            }
        }

        return isEndDestEmpty;
    }

    /**
     * Processes an empty column expand group, removing cells as necessary and shifting remaining cells over
     * to the left
     * @param group ForEachGroup to process
     * @param currentIt iterator to the ForEachTag
     * @param tag the ForEachTag
     */
    public void processEmptyColumn(ForEachGroup group, DocIterator currentIt, ForEachTag tag) throws ForeachTagException {
        CellRange initialBounds = group.getInitialRange();
        CellRange currentBounds = group.getCellRange();

        // Whether the destination cell is empty
        boolean isDestEmpty = destCursor.getCell().isEmpty(true);

        // Navigate to the end of the group's content (start of the end tag)
        DocIterator endIt = currentIt.snapshot();
        group.skipToEndTag(endIt);

        // This snapshot is taken before skipEndTags moves endIt past the end tags, so the group
        // can later resume at the end tag.
        DocIterator endForEachContentIterator = endIt.snapshot();

        // If the tag is the last element in the cell
        boolean isEndDestEmpty = skipEndTags(endIt);

        EmptyState emptyState = getEmptyState(isDestEmpty, isEndDestEmpty);

        // Make the group operate as a row expand
        group.collapseToFirstColumn();
        group.setFinished(false);
        destCursor.advanceToEnd();
        // The group resumes from the end tag position saved before the end tags were skipped.
        group.setStartIterator(endForEachContentIterator);

        // The change is zero or negative. Initial columns 2..4 give -2, so columns after the group
        // move left. A fully empty group drops all three columns (-3); otherwise one column stays
        // (-2).
        int colWidthChange = initialBounds.startCol - initialBounds.endCol;
        if (emptyState == EmptyState.FULLY_EMPTY) {
            removeEmptyRow(group, currentIt, tag, initialBounds, currentBounds.endRow);
            colWidthChange--;
        } else {
            finishNonEmptyGroup(group);
        }

        // If the empty group overlaps other groups, shift these groups
        int currentColInd = destCursor.getColumnIndex();
        // The shift starts one past the current destination column and moves the following block
        // groups by the negative change.
        propagateEmptyColumnShift(group, currentColInd + 1, colWidthChange);
    }

    EmptyState getEmptyState(boolean isStartCellEmpty, boolean isEndCellEmpty) {
        // FULLY_EMPTY needs both the start tag's destination cell and the cell after the end tags
        // to be empty.
        return (isStartCellEmpty && isEndCellEmpty) ? EmptyState.FULLY_EMPTY : EmptyState.EMPTY_WITH_CONTENT;
    }

    private void finishNonEmptyGroup(ForEachGroup group) {
        // A skipped group counts as finished in isSubtreeFinished. Column content is skipped, and
        // the destination cell is kept as the format cell.
        group.setSkipped(true);
        reportHandler.setFormatCell(destCursor.getCell());
        reportHandler.setSkipColumnContent(true);
    }

    private void removeEmptyRow(ForEachGroup group, DocIterator currentIt, ForEachTag tag, CellRange initialBounds, int currentBoundsEndRow) {
        group.setEmptyGroup(true);

        // If the group ends in the last column of its row and the destination row is empty, the rows of the
        // group are removed. Otherwise only the current destination row is cleared
        ElementRow currDestRow = destCursor.getRow();
        // The test uses the grid width of the group's first source row. In a 5-column row, a group
        // in columns 2..4 qualifies and one in columns 1..3 does not. The destination row must
        // also be empty.
        boolean isWholeRowEmpty = initialBounds.endCol == table.getRow(initialBounds.startRow).getGridWidth() - 1 && currDestRow.isEmpty(true);
        if (isWholeRowEmpty) {
            reportHandler.setRowRemoved(true);

            // Rows from the current destination row to the group's current end row are removed,
            // capped at the table's row count. Each removed index is recorded, and getRowAction
            // then adds those rows again instead of skipping them.
            for (int i = currDestRow.getIndex(); i <= currentBoundsEndRow && i < destCursor.getTable().getNumRows(); i++) {
                ElementRow toBeRemoved = destCursor.getTable().getRow(i);
                reportHandler.removeRow(toBeRemoved);
                reportHandler.addRemovedRow(i);
            }

            // Advance the iterator to the end of the column
            skipToRowEnd(currentIt, initialBounds, currentBoundsEndRow);
        } else {
            // Otherwise only this destination row is emptied, and the body is repositioned at its
            // index.
            destCursor.getRow().clearContent();
            reportHandler.getBody().resetPosition(destCursor.getRowIndex(), -1);
        }

        // Re-assign the cell that holds the start tag
        reportHandler.setFormatCell((ElementCell) tag.getParentOfType(2));
    }

    private void skipToRowEnd(DocIterator currentIt, CellRange initialBounds, int currentBoundsEndRow) {
        // The loop stops before the paragraph end that is the last body element of the group's
        // last source row, provided that paragraph lies in the current end row and the group's end
        // column. The paragraph end itself is not consumed.
        while (currentIt.hasNext()) {

            Element next = currentIt.peekNext();
            if (next instanceof ElementParaEnd) {
                ElementPara para = ((ElementParaEnd) next).getPara();
                ElementCell cellOfPara = (ElementCell) para.getParentOfType(2);
                ElementRow rowOfPara = (ElementRow) para.getParentOfType(16);

                Element lastBodyElemOfRow = table.getRow(initialBounds.endRow).getLastCell().getLastBodyElement();

                // If the paragraph is the last element of the last cell, then it's over
                if (rowOfPara.getIndex() != currentBoundsEndRow ||
                        cellOfPara.getColumnIndex() != initialBounds.endCol ||
                        !lastBodyElemOfRow.equals(para)) {

                } else {
                    return;
                }
            }

            // It's invalid to reach the end of the table before we reach the end of the column
            if (next instanceof ElementTableEnd) {
                assert false : "Table end reached before end of column expansion";
            }

            // Move iterator along
            currentIt.nextElement();
        }
    }


    /**
     * Process the EndForEachTag, advancing the group and expanding the rows or columns of the group
     * when it has more data.
     * @param tag EndForEachTag to process
     * @param currentIt iterator to the EndForEachTag
     * @param nodeStack stack of previous iterators
     * @return boolean indicating if data was found
     */
    public boolean processEndForEachTag(EndForEachTag tag, DocIterator currentIt, NodeStack nodeStack) throws ForeachTagException, DataSourceException {
        ForEachGroup group = findGroupForEndTag(tag);

        boolean moreData = group.advanceNode(destCursor, currentIt, nodeStack);

        // No more data, the group is finished
        if (!moreData) {
            // finishEmptyGroup always returns false.
            return finishEmptyGroup(group);
        }

        // Sheet break groups that were already iterated are not expanded
        if (isSheetBreak(group)) {
            return true;
        }

        // Legacy groups that end after the table carry UNSET end coordinates. A group reporting an
        // unset bound is not expanded here.
        if (!group.hasUnsetBound()) {

            // Handle the output expanding (inserting new rows or columns)
            expandGroupRows(group);
        }

        return true;
    }

    private ForEachGroup findGroupForEndTag(EndForEachTag tag) throws ForeachTagException {
        ForEachGroup group = findGroupByEndTag(tag);
        if (group == null) {
            String id = tag.getAttribute("id") != null ? tag.getAttribute("id") : "UNKNOWN_ID";
            throw new ForeachTagException("ForEachGroup not found for tag id: " + id, 102, tag);
        }
        return group;
    }

    private boolean finishEmptyGroup(ForEachGroup group) {
        // If the group is a block, and all the groups are finished, the current row is complete
        if ((group.getType() == GroupType.ROW_BLOCK || group.getType() == GroupType.COLUMN) && allGroupsFinished()) {
            // Row block and column groups complete the destination row only when every group is
            // finished or skipped.
            reportHandler.setRowComplete(true, destCursor.getRowIndex());
        }
        return false;
    }

    /**
     * Checks if the group breaks on sheets and has already been iterated.
     * @param group the group to check
     * @return whether the group's break is sheet-specific and it's already been iterated
     */
    boolean isSheetBreak(ForEachGroup group) {
        // "sheet" is compared case-insensitively, so the first iteration always expands.
        return group.getStartTag().getAttribute("break").equalsIgnoreCase("sheet") && group.getIterationCount() > 0;
    }

    /**
     * Recalculates and sets the cell bounds of the initial group and all other
     * groups in the table that are affected by the expansion of this group.
     * @param group the group being expanded
     */
    private void expandGroupRows(ForEachGroup group) throws DataSourceException {
        int currentRowInd = destCursor.getRowIndex();
        int currentColInd = destCursor.getColumnIndex();

        CellRange initialBounds = group.getInitialRange();
        // Height and width are one less than the row or column count. A group in rows 3..4 has
        // rowHeight 1.
        int rowHeight = initialBounds.endRow - initialBounds.startRow;
        int colWidth = initialBounds.endCol - initialBounds.startCol;

        switch (group.getType()) {
            case LEGACY:
            case ROW:
                propagateRowShift(group, currentRowInd, rowHeight, true);
                break;

            case ROW_BLOCK:
                // A row block group stretches enclosing groups only when every unfinished row
                // block group to its right is break pending and on its last data item.
                boolean allFinished = isAdjacentFinished(currentRowInd, currentColInd);
                propagateRowShift(group, currentRowInd,rowHeight, allFinished);
                break;

            case COLUMN:
                // Following column groups start one past the current destination column.
                propagateColumnShift(group, currentColInd + 1, colWidth);
                appendColumnBody(group);
                break;

            default:
                break;
        }
    }

    private void appendColumnBody(ForEachGroup forEachGroup) {
        // The body moves to the group's current start row before the copy is appended.
        int startRowIndex = forEachGroup.getCurrentRange().startRow;
        destCursor.advanceToEnd();
        DocBody body = reportHandler.getBody();
        body.moveTo(startRowIndex,-1);
        copyGroupRow(forEachGroup, body);
    }

    private void copyGroupRow(ForEachGroup forEachGroup, DocBody body) {
        // The destination row's cell count serves both as the column index of the appended cell
        // and as the width the rows above are padded to.
        int numCells = destCursor.getRow().getNumColumns();

        // Pad out any missing cells in the rows above for handling horizontal merge
        int currentDestRowIndex = destCursor.getRowIndex();
        padRowsWithMerges(currentDestRowIndex, numCells);

        // If a vertical merge is in the row above, the merge parent must be registered
        if (currentDestRowIndex > 0) {
            ElementRow rowAbove = destCursor.getTable().getRow(currentDestRowIndex - 1 );
            if (rowAbove.getNumColumns() > numCells) {
                ElementCell cellAbove = destCursor.getTable().getRow(currentDestRowIndex - 1 ).getCell(numCells);
                // When the row above is wider, the cell at the new column may belong to a vertical
                // merge. Its merge start is registered against the source table before the copy is
                // appended.
                if (cellAbove != null && cellAbove.isVertMerged()) {
                    ElementTable srcTable = (ElementTable) forEachGroup.getStartTag().getParentOfType(15);
                    ElementCell mergeParent = cellAbove.isVertMergeStart() ? cellAbove : cellAbove.getVertMergeParent();
                    CellMergeCoordinator handler = reportHandler.getMergeCoordinator();
                    handler.registerParentCell(mergeParent, srcTable);
                }
            }
        }

        // Duplicate and add the formatting cell
        ElementCell cell = (ElementCell) forEachGroup.getStartTag().getParentOfType(2);
        // The duplicated cell, the start tag's paragraph and the preceding character are appended
        // in that order.
        ElementCell dupCell = (ElementCell) Element.dup(cell);
        dupCell.setColumnIndex(numCells);
        body.append(dupCell);

        // Duplicate the paragraph of the start tag
        ElementPara para = (ElementPara) forEachGroup.getStartTag().getParentOfType(6);
        body.append(Element.dup(para));

        // Duplicate a char (carrying over pPr if any)
        ElementChar chr = destCursor.findPrecedingChar(forEachGroup.getStartTag());
        body.append(Element.dup(chr));
    }

    public void setEndOfColumn(boolean endCol) {
        reportHandler.setEndOfColumn(endCol);
    }

    private boolean hasMoreColumns(ForEachGroup group) {
        return  group.getInitialRange().endCol < table.getGridWidth() - 1;
    }

    private boolean isAdjacentFinished(int rowInd, int colInd) throws DataSourceException {
        List<ForEachGroup> adjacentGroups = getRowBlockGroupsRight(rowInd, colInd, true);
        for (ForEachGroup adjacentGroup : adjacentGroups) {
            // With no unfinished row block groups to the right, the result is true.
            if (!adjacentGroup.isBreakPending() || !adjacentGroup.getDataIterator().isLast()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Determines the desired action for the given row
     * @param rowInd row index of the source being added
     */
    public ExpansionAction getRowAction(int rowInd) {
        // Only the group covering column 0 of the row decides.
        ForEachGroup currentGroup = findActiveGroupAt(rowInd, 0);

        // Finished groups in the current row are skipped unless the row was removed
        if (currentGroup != null && currentGroup.isFinished() && !reportHandler.getRemovedRows().contains(rowInd)) {
            return ExpansionAction.SKIP;
        } else {
            return ExpansionAction.ADD_ALL;
        }
    }


    /**
     * Advances the bounds of the active groups in the current row and snapshots the body iterator of the
     * current group.
     * @return iterator for peeking into upcoming cells
     */
    public DocIterator snapshotIterator() {
        int rowIndex = destCursor.getRowIndex();
        // This is the index of the last existing cell in the destination row.
        int cellIndex = destCursor.getRow().getNumColumns() - 1;

        List<ForEachGroup> groupsToUpdate = getActiveGroups(rowIndex, cellIndex);
        ExpansionSearch groupSearch = new ExpansionSearch.Builder()
                .setRowIndex(rowIndex)
                .setColIndex(cellIndex)
                .setDestCell(null)
                .setIncludeNonStartedGroups(false)
                .setIncludeFinishedGroups(true)
                .build();
        ForEachGroup currentGroup = findGroup(groupSearch);
        // The group at that cell, which may be finished, goes first, so it becomes the snapshot
        // group when no active row group is set. Either an active row group or at least one group
        // is needed here; get(0) on an empty list throws IndexOutOfBoundsException.
        if (currentGroup != null && !groupsToUpdate.contains(currentGroup)){
            groupsToUpdate.add(0, currentGroup);
        }

        ForEachGroup currentActiveRowGroup = reportHandler.getActiveRowGroup();
        ForEachGroup snapshotGroup = currentActiveRowGroup != null ? currentActiveRowGroup : groupsToUpdate.get(0);

        advanceBounds(groupsToUpdate);

        if (reportHandler.isRowRemoved()) {
            reportHandler.setRowRemoved(false);
        }

        return snapshotGroup.getBodyIterator().snapshot();
    }

    private void advanceBounds(List<ForEachGroup> groupsToUpdate) {
        for (ForEachGroup group : groupsToUpdate) {
            CellRange currentBounds = group.getCellRange();
            // Every listed group moves down one row. Column groups move their full range as well;
            // other groups keep their full start and only extend its end.
            group.setCellRange(currentBounds.startRow + 1, currentBounds.startCol, currentBounds.endRow + 1, currentBounds.endCol);

            // Set the end range of the full ForEachGroup bounds (containing all it's children).
            if (group.getType() == GroupType.COLUMN) {
                final CellRange fullExpansionBounds = group.getCurrentRange();
                group.setCurrentRange(fullExpansionBounds.startRow + 1, fullExpansionBounds.startCol, fullExpansionBounds.endRow + 1, fullExpansionBounds.endCol);
            } else {
                group.setCurrentEnd(currentBounds.endRow + 1, currentBounds.endCol);
            }

            adjustChildBounds(group);
        }
    }

    private void adjustChildBounds(ForEachGroup group) {
        for (ForEachGroup childGroup : group.getChildren()) {
            CellRange childCurrentBounds = childGroup.getCellRange();
            // Children left above the parent's new start move down by the gap. With the parent
            // starting at 6, a child at 4..5 becomes 6..7 in both ranges.
            if (childCurrentBounds.startRow < group.getCellRange().startRow) {
                int diff = group.getCellRange().startRow - childCurrentBounds.startRow;
                childGroup.setCellRange(childCurrentBounds.startRow + diff, childCurrentBounds.startCol, childCurrentBounds.endRow + diff, childCurrentBounds.endCol);
                childGroup.setCurrentRange(childGroup.getCurrentRange().startRow + diff, childGroup.getCurrentRange().startCol, childGroup.getCurrentRange().endRow + diff, childGroup.getCurrentRange().endCol);
            }
        }
    }

    /**
     * Determines the desired action for the given cell
     * @param rowInd row index of the source being added
     * @param columnInd column index of the source being added
     * @param currentGroup the current ForEachGroup in context
     */
    public ExpansionAction getCellAction(int rowInd, int columnInd, ForEachGroup currentGroup, ElementCell srcCell, ElementCell destCell) {
        // Finished groups are included when the handler's search state asks for them, or when the
        // current row or legacy group has row block or column children.
        boolean findFinishedGroups = reportHandler.getGroupSearchState().second || hasRowBlockChildren(currentGroup);
        List<ForEachGroup> adjacentRelevantGroups = getRowBlockGroupsAdjacent(rowInd, columnInd, !findFinishedGroups);

        if (rowExpansionMode == RowExpansionMode.ANY_COLUMN) {
            // In ANY_COLUMN mode, row groups to the right also steer the action. getRowGroupsRight
            // asserts this mode.
            adjacentRelevantGroups.addAll(getRowGroupsRight(rowInd, columnInd, !findFinishedGroups));
        }


        // If we find a current group, perform logic on base action
        if (currentGroup != null) {
            ExpansionAction action = getGroupAction(currentGroup, rowInd, columnInd, srcCell, adjacentRelevantGroups);
            if (action != null) {
                return action;
            }
        } else if (!adjacentRelevantGroups.isEmpty()) {
            return getExpansionAction(rowInd, columnInd, adjacentRelevantGroups, srcCell);
        }

        // Horizontally merged cells in a column expansion may have to be skipped
        if (reportHandler.findColumnExpansion(rowInd, columnInd, destCell) != null && srcCell.isHorzMerged() && currentGroup != null &&
                (currentGroup.getIterationCount() > 0 || srcCell.getColumnIndex() < currentGroup.getInitialRange().startCol)) {
            // This is the inclusive column count of the current iteration; columns 2..4 give 3.
            int iterationWidth = currentGroup.getCellRange().endCol - currentGroup.getCellRange().startCol + 1;

            if (currentGroup.getIterationCount() == 0) {

                // Skip the cell when a column group precedes it
                List<ForEachGroup> previousGroups = reportHandler.getGroupManager().getColumnGroupsLeft(destCell.getRow().getIndex(), currentGroup.getCellRange().startCol, false);
                ForEachGroup previousGroup = previousGroups.stream().max(Comparator.comparingInt(ForEachGroup::endColumnOf)).orElse(null);

                if (previousGroup != null && destCell != null ) {
                    reportHandler.setFormatCell(srcCell);
                    return ExpansionAction.SKIP;
                }
            } else {
                boolean skipCell = skipMergedContinuation(currentGroup, srcCell, iterationWidth);
                if (skipCell) {
                    reportHandler.setFormatCell(srcCell);
                    return ExpansionAction.SKIP;
                }
            }
        }

        // If the current group is at this cell and shares the cell with its parent,
        // then skip the source cell until the foreach tag
        if (currentGroup != null && currentGroup.isAtCell(rowInd, columnInd) && currentGroup.hasParentInSameCell()){
            return ExpansionAction.SKIP_TILL_FOREACH;
        }

        // We've checked to skip merged cells, otherwise add as normal
        return ExpansionAction.ADD_ALL;
    }


        /**
         * Attempt to tell what a group should be doing based on its state
         * Returns NULL if there's no "strong opinion" that can be applied to what the action for the cell should be.
         */
    private ExpansionAction getGroupAction(
            ForEachGroup currentGroup,
            int rowInd,
            int columnInd,
            ElementCell srcCell,
            List<ForEachGroup> adjacentRelevantGroups) {

        // The group gives an opinion only in the cases below. A null result leaves the decision to
        // the merge and same-cell checks in getCellAction.
        if (!currentGroup.isFinished() && !currentGroup.isEmptyGroup()) {
            if (currentGroup.isAtCell(rowInd, columnInd) && currentGroup.getType() == GroupType.ROW_BLOCK
                    && currentGroup.getIterationCount() > 0) {
                return ExpansionAction.SKIP_TILL_FOREACH;
            }

            // Groups empty from the start add the cell without its body
            if (currentGroup.isEmptyFromStart()) {
                return ExpansionAction.ADD_NO_BODY;
            }
        }
        // Check for finished or empty groups the current cell is in
        else {

            // isCellOutsideColumns is true for every non-column group, so any empty non-column
            // group adds the cell here.
            if (currentGroup.isEmptyGroup() && isCellOutsideColumns(srcCell, currentGroup)) {
                return ExpansionAction.ADD_ALL;
            } else if (currentGroup.isFinished() || currentGroup.getType() == GroupType.COLUMN) {
                reportHandler.setFormatCell(srcCell);
                return ExpansionAction.SKIP;
            }
        }

        // Row block groups with an adjustment skip cells before their start column after the first iteration
        if (currentGroup.getType() == GroupType.ROW_BLOCK &&
                currentGroup.getAdjustment() > 0 &&
                currentGroup.getIterationCount() > 0 &&
                srcCell.getColumnIndex() < currentGroup.getInitialRange().startCol) {
            reportHandler.setFormatCell(srcCell);
            return ExpansionAction.SKIP;
        }

        // If an adjacent row expanding group is a child of the current group, the adjacent groups decide the action
        for (ForEachGroup group : adjacentRelevantGroups) {
            // ROW groups count as strictly row expanding only in ANY_COLUMN mode.
            final boolean isStrictRowExpandGroup = group.getType() == GroupType.ROW_BLOCK ||
                    (group.getType() == GroupType.ROW && rowExpansionMode == RowExpansionMode.ANY_COLUMN);
            if (group.getParent() == currentGroup && isStrictRowExpandGroup) {
                return  getExpansionAction(rowInd, columnInd, adjacentRelevantGroups, srcCell);
            }
        }

        return null;
    }

    private boolean isCellOutsideColumns(ElementCell srcCell, ForEachGroup emptyGroup) {
        if (emptyGroup.getType() != GroupType.COLUMN) return true;

        // For column groups the cell must lie outside the initial column bounds
        int srcCellColumnIndex = srcCell.getColumnIndex();
        int startCol = emptyGroup.getInitialRange().startCol;
        int endCol = emptyGroup.getInitialRange().endCol;

        // For a group in columns 2..4, columns 1 and 5 are outside.
        return  (srcCellColumnIndex < startCol) || (srcCellColumnIndex > endCol);
    }

    /**
     * Determines if the current row or legacy group has any row block or column children
     */
    private boolean hasRowBlockChildren(ForEachGroup currentGroup) {
        // Despite the name, column children count as well.
        return currentGroup != null &&
                (currentGroup.getType() == GroupType.ROW || currentGroup.getType() == GroupType.LEGACY) &&
                currentGroup.getChildren()
                        .stream()
                        .anyMatch(g -> g.getType() == GroupType.ROW_BLOCK || g.getType() == GroupType.COLUMN);
    }

    private ExpansionAction getExpansionAction(
            int rowInd,
            int cellInd,
            List<ForEachGroup> adjacentRelevantGroups,
            ElementCell srcCell) {

        // The list must not be empty; both callers pass a non-empty one. Finished block groups are
        // looked up by the first group's initial start row.
        List<ForEachGroup> finishedAdjacentGroups = getGroupsStartingAt(adjacentRelevantGroups.get(0).getInitialRange().startRow);

        boolean isFirstIteration = false;
        boolean isLastRow = false;
        boolean hasMoreData = false;
        boolean isToTheRight = false;
        boolean isToTheLeft = false;
        boolean alreadyIncrementedLastRow = false;
        boolean isHorzMergeStartBeforeAndEndAfter = false;

        for (ForEachGroup activeGroups : adjacentRelevantGroups) {
            isFirstIteration |= activeGroups.getIterationCount() == 0;
            isLastRow |= rowInd == activeGroups.getCurrentRange().endRow;
            hasMoreData |= activeGroups.getDataIterator() != null && activeGroups.getDataIterator().hasNext();
            // Unlike the other flags, this one is assigned rather than or-ed, so only the last
            // group in the list decides it.
            alreadyIncrementedLastRow = !activeGroups.isFinished() &&
                    activeGroups.getIterationCount() > 1 &&
                    activeGroups.getCellRange().startRow == rowInd;
            isToTheRight |= cellInd > activeGroups.getCurrentRange().endCol;
            isToTheLeft |= cellInd < activeGroups.getCurrentRange().startCol;

            boolean isHorzMergeCell = srcCell.isHorzMerged();
            boolean isHorzMergeStartBefore = cellInd < activeGroups.getCurrentRange().startCol;
            // The source cell's last covered column is used. A cell at column 1 spanning 3 reaches
            // column 3, so it reaches a group starting at 3.
            boolean isHorzMergeEndsAfter = (cellInd + (srcCell.getGridSpan() - 1) >= activeGroups.getCurrentRange().startCol);
            isHorzMergeStartBeforeAndEndAfter |= isHorzMergeCell && isHorzMergeStartBefore && isHorzMergeEndsAfter;
        }

        // This branch adds the full cell unless a finished block group starting in the same row
        // covers it, or a row block adjustment skips it. All other cells fall to the else branch.
        if (((isFirstIteration && !isLastRow) ||
                (!hasMoreData &&
                        (!isToTheRight || (isLastRow && !alreadyIncrementedLastRow)) &&
                        (!isToTheLeft || isLastRow)))) {
            boolean allGroupsFinished = adjacentRelevantGroups.stream().allMatch(ForEachGroup::isFinished);
            boolean groupsContainColumnExpand = finishedAdjacentGroups.stream().anyMatch(g -> g.getType() == GroupType.COLUMN);

            if (allGroupsFinished && groupsContainColumnExpand) {
                int srcRow = destCursor.getCell().getPosition().getY();
                // The test uses the column right of the destination cell: at x 3 it checks column
                // 4.
                int srcCol = destCursor.getCell().getPosition().getX() + 1;
                for (ForEachGroup finishedGroup : finishedAdjacentGroups) {
                    if (finishedGroup.getInitialRange().containsPoint(finishedGroup, srcRow, srcCol, rowExpansionMode)) {
                        return ExpansionAction.ADD_NO_BODY;
                    }
                }
            } else {
                for (ForEachGroup finishedGroup : finishedAdjacentGroups) {
                    if (cellInd >= finishedGroup.getCurrentRange().startCol && cellInd <= finishedGroup.getCurrentRange().endCol) {
                        return ExpansionAction.ADD_NO_BODY;
                    }
                }
            }

            ForEachGroup currentGroup = adjacentRelevantGroups.get(0);
            // Row block groups with an adjustment skip cells at least that many columns left of
            // their start. With start column 5 and adjustment 2, columns 0..3 are skipped and
            // column 4 is added.
            if (currentGroup.getType() == GroupType.ROW_BLOCK &&
                    currentGroup.getAdjustment() > 0 &&
                    currentGroup.getIterationCount() > 0 &&
                    currentGroup.getInitialRange().startCol - srcCell.getColumnIndex() >= currentGroup.getAdjustment()) {
                reportHandler.setFormatCell(srcCell);
                return ExpansionAction.SKIP;
            }
        } else {
            // A horizontal merge that starts before the group and reaches into it is added whole
            if (rowExpansionMode == RowExpansionMode.ANY_COLUMN && isHorzMergeStartBeforeAndEndAfter) {
                return ExpansionAction.ADD_ALL;
            } else {
                return ExpansionAction.ADD_NO_BODY;
            }
        }

        return ExpansionAction.ADD_ALL;
    }

    /**
     * Determines if a horizontally merged cell should be skipped, widening the previous merged cell
     * of the destination row by the iteration width where needed.
     *
     * @param currentGroup bordering group for this row
     * @return whether the cell should be skipped
     */
    private boolean skipMergedContinuation(ForEachGroup currentGroup, ElementCell srcCell, int itWidth) {

        // The source cell can be folded in only when the last destination cell is a horizontal
        // merge.
        ElementCell prevMergedCell = destCursor.getRow().getLastCell();
        if (!prevMergedCell.isHorzMerged()) {
            return false;
        }

        boolean horzMergeAcrossIterations = currentGroup.getStartTag().isColumnOrder() &&
                currentGroup.getStartTag().getAttribute("horizontal-merge-across-iterations").equals("true");

        // The previous merge grows by one iteration width; span 3 plus width 3 gives 6.
        if (horzMergeAcrossIterations && isSpanningExactly(currentGroup, srcCell)) {
            prevMergedCell.setGridSpan(prevMergedCell.getGridSpan() + itWidth);
            return true;
        }

        // A merge within the group's columns is copied normally. Any other merged cell is absorbed
        // into the previous merge.
        if (isCellInsideGroup(currentGroup, srcCell)) {
            return false;
        }

        if (itWidth > 0) {
            prevMergedCell.setGridSpan(prevMergedCell.getGridSpan() + itWidth);
        }

        return true;
    }

    private boolean isCellInsideGroup(ForEachGroup currentGroup, ElementCell srcCell) {
        // The cell must start within the group's columns, and its last covered column must not
        // pass the group's end.
        return srcCell.getColumnIndex() >= currentGroup.getInitialRange().startCol &&
                srcCell.getColumnIndex() <= currentGroup.getInitialRange().endCol &&
                srcCell.getColumnIndex() + srcCell.getGridSpan() - 1 <= currentGroup.getInitialRange().endCol;
    }

    // The merge starts and ends exactly at the initial column bounds of the group
    private boolean isSpanningExactly(ForEachGroup currentGroup, ElementCell srcCell) {
        // For a group in columns 2..4, a cell at 2 spanning 3 matches.
        return srcCell.getColumnIndex() == currentGroup.getInitialRange().startCol &&
                srcCell.getColumnIndex() + srcCell.getGridSpan() - 1 == currentGroup.getInitialRange().endCol;
    }

    private void padRowsWithMerges(int rowInd, int colInd) {
        ElementTable destTable = destCursor.getTable();

        Map<Integer, ElementCell> paddingMergeMap = new HashMap<>();

        // Only rows above rowInd are padded, and jagged rows are left as they are.
        for (int i = 0; i < rowInd; i++) {
            ElementRow destRow = destTable.getRow(i);
            if (!destRow.isJagged()) {
                // Widen a horizontal merge at the end of the row, or add cells continuing vertical merges
                ElementCell destCell = destRow.getLastCell();
                int trueCells = destRow.getNumColumns();
                // Each pass adds one column: a horizontally merged last cell is widened by one;
                // otherwise a copy of it is added.
                while (trueCells < colInd) {
                    if (!destCell.isHorzMerged()) {
                        ElementCell cell = destCell.copy(3, 0);
                        destRow.addCell(cell);
                        if (cell.isVertMergeStart()) {
                            cell.setVertSpan(1);
                            // The map is keyed by column and shared across all padded rows. The
                            // first padded cell that starts or continues a vertical merge in a
                            // column becomes the merge start with span 1, and later rows join it.
                            // Padding column 5 in rows 0..2 with continuing copies leaves one
                            // start with vertical span 3.
                            paddingMergeMap.put(trueCells, cell);
                        } else if (cell.isVertMergeContinue()) {
                            ElementCell parent = paddingMergeMap.get(trueCells);
                            if (parent == null) {
                                // No parent padded yet, so this cell starts the merge
                                cell.startVertMerge();
                                cell.setVertSpan(1);
                                paddingMergeMap.put(trueCells, cell);
                            } else {
                                cell.setVertMergeParent(parent);
                                parent.setVertSpan(parent.getVertSpan() + 1);
                            }
                        }
                    } else {
                        destCell.setGridSpan(destCell.getGridSpan() + 1);
                    }
                    trueCells = destRow.getNumColumns();
                }
            }
        }


    }

    /**
     * Finds the column group at the current destination cell and returns the source iterator to continue from.
     *
     * @param si the current source iterator
     * @param columnCheckAdjustment offset added to the destination column index
     * @return the source iterator to continue from
     */
    public DocIterator getIteratorForColumn(DocIterator si, int columnCheckAdjustment) {
        final ElementCell destCell = destCursor.getCell();
        final int currentDestRowIndex = destCursor.getRowIndex();
        final int currentDestColumnIndex = destCursor.getColumnIndex() + columnCheckAdjustment;
        final ExpansionSearch.Builder searchBase = new ExpansionSearch.Builder()
                .setRowIndex(currentDestRowIndex)
                .setColIndex(currentDestColumnIndex)
                .setDestCell(destCell)
                .setCheckCurrentCell(false);
        // Non-started groups are found only at the end of a column. Finished groups are found only
        // while no sheet break is set.
        ExpansionSearch groupSearch = searchBase
                .setIncludeNonStartedGroups(reportHandler.isEndOfColumn())
                .setIncludeFinishedGroups(reportHandler.getSheetBreak() == null)
                .setIncludeFinishedSameCellGroups(false)
                .build();
        ForEachGroup currentGroup = findGroup(groupSearch);

        // The wider search result is kept only if that group is empty or empty from the start.
        if (currentGroup == null ||  reportHandler.isCheckingEmptyGroups()) {

            // Look for an empty group, including non-started and finished groups
            ExpansionSearch emptyCheckCriteria = searchBase
                    .setIncludeNonStartedGroups(true)
                    .setIncludeFinishedGroups(true)
                    .build();
            currentGroup = findGroup(emptyCheckCriteria);
            if (currentGroup != null && !currentGroup.isEmptyFromStart() && !currentGroup.isEmptyGroup()) {
                currentGroup = null;
            }
        }

        // Otherwise use the nearest column group to the left
        if (currentGroup == null || currentGroup.getType() != GroupType.COLUMN) {
            ForEachGroup newGroup = null;
            final List<ForEachGroup> leftAdjacentGroups = getColumnGroupsLeft(currentDestRowIndex, currentDestColumnIndex, false);
            if (!leftAdjacentGroups.isEmpty()) {
                // The collection is post-order, with children before their parent, and the last
                // entry is taken.
                newGroup = leftAdjacentGroups.get(leftAdjacentGroups.size() - 1);
            }

            // The left column group replaces the found group unless the found group is the active
            // row group.
            if (newGroup != null && (currentGroup == null || reportHandler.getActiveRowGroup() != currentGroup)) {
                currentGroup = newGroup;
            }
        }

        // At the end of a column, the source jumps past the group's columns and the flag is
        // cleared.
        if (currentGroup != null && reportHandler.isEndOfColumn()) {
            si = advanceJaggedColumn(currentGroup, si);
            reportHandler.setEndOfColumn(false);
            return si;
        }

        // Column iteration does not run in a row that has just been removed.
        if (currentGroup != null && currentGroup.getType() == GroupType.COLUMN && !reportHandler.isRowRemoved()) {
            return iterateColumnGroup(currentGroup, si, destCell, columnCheckAdjustment);
        }

        return si;
    }

    private DocIterator iterateColumnGroup(ForEachGroup currentGroup, DocIterator si, ElementCell destCell, int columnAdjustment) {
        if (isAtColumnEnd(currentGroup, destCell) && !currentGroup.isFinished()) {

            // After the first iteration, or when a next destination row exists, the source skips
            // past the group.
            if (currentGroup.getIterationCount() >= 1 ||
                    destCursor.isValidRow(destCursor.getRowIndex() + 1)) {
                if (destCell != null) {

                    if (shouldStopColumn(currentGroup, si)) {
                        return si;
                    }

                    // Otherwise skip past the group
                    destCursor.skipPastGroup(si, currentGroup, destCell);
                } else {
                    destCursor.skipPastGroup(si, currentGroup);
                }
                return si;
            }

            if (destCursor.getRowIndex() == currentGroup.getCellRange().endRow && currentGroup.isEmpty()) {

                // A group empty from the start gets its end tag paragraph re-created, and any
                // horizontal merge shrinks by the group's width. Otherwise the cursor simply moves
                // to the end. Either way, processing restarts at the group's start iterator.
                if (currentGroup.isEmptyFromStart()) {
                    reportHandler.setFormatCell((ElementCell) null);

                    fixEndTagParagraph(currentGroup);
                    trimMergedWidth(destCell, currentGroup);
                    reportHandler.setSkipColumnContent(false);
                } else {
                    destCursor.advanceToEnd();
                }

                return currentGroup.getStartIterator();
            }

            if (currentGroup.isEmptyFromStart() && destCell.isHorzMerged()) {
                trimMergedWidth(destCell, currentGroup);
            }

            if (shouldStopColumn(currentGroup, si)) {
                return si;
            }

            destCursor.skipToRowEnd(si);

            return si;
        } else {

            ForEachGroup currentColumnExpansion = reportHandler.findColumnExpansion(
                    destCursor.getRowIndex(),
                    destCursor.getColumnIndex(),
                    destCell);

            // An unfinished column expansion at this cell continues as is
            if (currentColumnExpansion != null && !currentColumnExpansion.isFinished()) {
                return si;
            }

            return skipToColumnEnd(si, columnAdjustment);
        }
    }

    private boolean shouldStopColumn(ForEachGroup currentGroup, DocIterator si) {
        int initialWidth = currentGroup.getInitialRange().endCol - currentGroup.getInitialRange().startCol;
        int currentWidth = currentGroup.getCellRange().endCol - currentGroup.getCellRange().startCol;
        // A group collapsed below its initial width stops on its end row. Initial columns 2..4
        // (width 2) reduced to 2..2 (width 0) skips to the end.
        if (currentWidth < initialWidth && currentGroup.getCellRange().endRow == destCursor.getRowIndex()) {
            destCursor.skipToEndIf(si);
            return true;
        }
        return false;
    }

    private void trimMergedWidth(ElementCell destCell, ForEachGroup currentGroup) {
        if (destCell.isHorzMerged()) {
            int groupWidth = currentGroup.getInitialRange().endCol - currentGroup.getInitialRange().startCol;
            // The width is one less than the column count; span 5 over group columns 2..4 becomes
            // 3.
            destCell.setGridSpan(destCell.getGridSpan() - groupWidth);
        }
    }

    /**
     * Checks if the destination cell is at the end of the column group or not.
     * @param currentGroup the column group
     * @param destCell the destination cell, may be null
     * @return whether the cell is at the end of the group
     */
    private boolean isAtColumnEnd(ForEachGroup currentGroup, ElementCell destCell) {

        if (destCell == null) {
            // No destination cell counts as the end of the column.
            return true;
        }

        int numForceDeleteCells = destCursor.getRow().getForceDeletedCount();

        // If there are force deleted cells
        int colIndex = destCell.getColumnIndex() - numForceDeleteCells;
        // Force-deleted cells are subtracted so the index matches group ranges. Cell index 6 with
        // 2 deleted compares as 4.
        if (colIndex == currentGroup.getCellRange().endCol) {
            return true;
        }

        // If the current cell being checked overlaps the right side of the group
        if (destCell.isHorzMerged() && overlapsGroupEnd(currentGroup, destCell, colIndex)) {
            return true;
        }

        if (currentGroup.isEmptyGroup()) {
            // Column 3 spanning 2 gives 5, which matches an empty group ending at 5.
            int endColInd = destCell.getGridSpan() + colIndex;
            if (endColInd == currentGroup.getCellRange().endCol) {
                return true;
            }
        } else if (currentGroup.getAdjustment() > 0 && colIndex == currentGroup.getCellRange().endCol + currentGroup.getAdjustment()) {
            // With an adjustment the end moves right by that amount: end 4 with adjustment 2 ends
            // at 6.
            return true;
        }

        return false;
    }

    private boolean overlapsGroupEnd(ForEachGroup currentGroup, ElementCell destCell, int colIndex) {
        // Column 3 spanning 2 covers up to 4, so any group end at 4 or earlier overlaps.
        int diff = (colIndex + destCell.getGridSpan() - 1) - currentGroup.getCellRange().endCol;
        if (diff >= 0) {
            return true;
        }
        return false;
    }

    /**
     * At the end of a row, if an unfinished column group lies to the left and does not end in this row,
     * moves the source iterator into the next row past the group's columns.
     */
    private DocIterator skipToColumnEnd(DocIterator si, int columnAdjustment) {
        List<ForEachGroup> previousGroups = getColumnGroupsLeft(destCursor.getRowIndex(), destCursor.getColumnIndex() + columnAdjustment, false);
        ForEachGroup previousGroup = previousGroups.stream().max(Comparator.comparingInt(ForEachGroup::endColumnOf)).orElse(null);

        // This acts only at a row end, when the nearest column group to the left (greatest end
        // column) does not end in this row.
        if (si.peekNext() instanceof ElementRowEnd && previousGroup != null && previousGroup.getType() == GroupType.COLUMN && destCursor.getRowIndex() != previousGroup.getCurrentRange().endRow) {

            // Nothing to do on the last row
            if (destCursor.getRowIndex() == destCursor.getTable().getNumRows() - 1) {
                return si;
            }

            // Set the row source to the next row
            reportHandler.getBody().setPosition(destCursor.getRowIndex() + 1, -1);


            // Now forward to the right column
            int numAdditionalHorzMerge = 0;
            int numAdditionalRowsPassed = 0;
            CellRange initBounds = previousGroup.getInitialRange();
            // Elements are skipped until a cell right of the group's end plus adjustment. Each row
            // end met after a step counts one row passed, and the body is repositioned by that
            // count.
            while (si.hasNext() &&
                    (!(si.peekNext() instanceof ElementCell) || ((ElementCell) si.peekNext()).getColumnIndex() <= initBounds.endCol + previousGroup.getAdjustment())) {
                si.nextElement();
                if (si.hasNext() && si.peekNext() instanceof ElementRowEnd) {
                    numAdditionalRowsPassed++;
                }
            }

            reportHandler.getBody().setPosition(destCursor.getRowIndex() + numAdditionalRowsPassed, -1);
        }

        return si;
    }

    private DocIterator advanceJaggedColumn(ForEachGroup group, DocIterator si) {

        // A column group without a body iterator leaves the source unchanged.
        if (group.getType() == GroupType.COLUMN && group.getBodyIterator() == null) {
            return si;
        }

        // This acts only when columns remain to the right. With grid width 6, a group ending at
        // column 5 leaves the source unchanged.
        if (group.getType() == GroupType.COLUMN && hasMoreColumns(group)) {
            si = group.getBodyIterator();
            CellRange initialBounds = group.getInitialRange();

            // Skip past the group's columns, counting the jagged rows passed
            int jaggedRowsPassed = 0;
            while (si.hasNext() &&
                    (!(si.peekNext() instanceof ElementCell) || ((ElementCell) si.peekNext()).getColumnIndex() <= initialBounds.endCol)) {
                // Only row ends of jagged rows are counted, and the body is placed that many rows
                // below the group's start.
                if (si.peekNext() instanceof ElementRowEnd && ((ElementRowEnd) si.peekNext()).getRow().isJagged()) {
                    jaggedRowsPassed++;
                }
                si.nextElement();
            }
            destCursor.advanceToEnd();
            reportHandler.getBody().setPosition(group.getCellRange().startRow + jaggedRowsPassed, -1);
        }

        return si;
    }

    public ForEachGroup findGroupForCell(ElementCell srcCell) {
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        List<ForEachGroup> emptyColumnExpands = collectEmptyColumnExpands(rootNode);

        PointInt srcCellPoint = srcCell.getPosition();

        // Candidates are visited pre-order, and the first one whose initial range holds the cell
        // wins.
        for (ForEachGroup group : emptyColumnExpands) {
            if (group.getInitialRange().containsPoint(group, srcCellPoint.getY(), srcCellPoint.getX(), rowExpansionMode)) {
                return group;
            }
        }
        return null;
    }

    public List<ForEachGroup> collectEmptyColumnExpands(TreeNode<ForEachGroup> currentNode) {
        ForEachGroup forEachGroup = currentNode.getData();

        List<ForEachGroup> emptyColumnExpands = new ArrayList<>();
        // Every non-root group reporting isEmpty is collected, whatever its type.
        if (!forEachGroup.isRootGroup() && forEachGroup.isEmpty()) {
            emptyColumnExpands.add(forEachGroup);
        }

        for (TreeNode<ForEachGroup> child : currentNode.getChildren()) {
            emptyColumnExpands.addAll(collectEmptyColumnExpands(child));
        }

        return emptyColumnExpands;
    }

    /**
     * Find the deepest group affected by the given row/column index
     *
     * @param rowIndex            row index of a given dest cell
     * @param colIndex            column index of a given dest cell
     * @param includeFinishedRows whether the search includes non-started groups
     * @return the deepest group affected of the destination cell
     */
    public ForEachGroup findGroupAt(int rowIndex, int colIndex, boolean includeFinishedRows) {
        // The includeFinishedRows flag controls non-started groups. Finished groups are always
        // included, and initial bounds are used.
        ExpansionSearch searchCriteria = new ExpansionSearch.Builder()
                .setRowIndex(rowIndex)
                .setColIndex(colIndex)
                .setIncludeNonStartedGroups(includeFinishedRows)
                .setIncludeFinishedGroups(true)
                .setUseInitialBounds(true)
                .setCheckCurrentCell(true)
                .build();

        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        return searchGroupTree(rootNode, searchCriteria);
    }

    /**
     * Finds the group that contains the given cell, traversing to the deepest child group.
     *
     * @param rowIndex row index of a given dest cell
     * @param colIndex column index of a given dest cell
     */
    public ForEachGroup findActiveGroupAt(int rowIndex, int colIndex) {
        ExpansionSearch searchCriteria = new ExpansionSearch.Builder()
                .setRowIndex(rowIndex)
                .setColIndex(colIndex)
                .setIncludeFinishedGroups(true)
                .setCheckCurrentCell(true)
                .build();
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        return searchGroupTree(rootNode, searchCriteria);
    }

    public ForEachGroup findGroup(ExpansionSearch searchCriteria) {
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        return searchGroupTree(rootNode, searchCriteria);
    }

    private ForEachGroup searchGroupTree(TreeNode<ForEachGroup> node, ExpansionSearch searchCriteria) {
        ForEachGroup forEachGroup = node.getData();

        if (!forEachGroup.isRootGroup()) {

            boolean isWithinBounds;
            // The search uses either the initial bounds or the current bounds of the group
            if (searchCriteria.isUseInitialBounds()) {
                isWithinBounds = forEachGroup.getInitialRange().containsPointWithDest(forEachGroup, searchCriteria.getRowIndex(), searchCriteria.getColIndex(), searchCriteria.getDestCell(), rowExpansionMode);
            } else {
                if (forEachGroup.isEmptyGroup()) {
                    // For empty groups, the tested column moves past the destination cell unless
                    // the current cell is checked. Column 3 with a destination cell spanning 2
                    // tests column 5; without a destination cell it tests column 4.
                    int endColInd = searchCriteria.getColIndex();
                    if (!searchCriteria.isCheckCurrentCell()) {
                        if (searchCriteria.getDestCell() != null) {
                            endColInd += searchCriteria.getDestCell().getGridSpan();
                        } else {
                            endColInd++;
                        }
                    }

                    isWithinBounds = forEachGroup.getCellRange().containsPointWithDest(forEachGroup, searchCriteria.getRowIndex(), endColInd, null, rowExpansionMode);
                } else {
                    isWithinBounds = forEachGroup.getCellRange().containsPointWithDest(forEachGroup, searchCriteria.getRowIndex(), searchCriteria.getColIndex(), searchCriteria.getDestCell(), rowExpansionMode);
                }
            }

            if (isWithinBounds) {
                // A non-root group counts as started only once break pending is set. Empty groups
                // pass both this filter and the finished filter.
                if (!searchCriteria.isIncludeNonStartedGroups() && !forEachGroup.isBreakPending() && !forEachGroup.isEmptyGroup()) {
                    return null;
                }

                if (!searchCriteria.isIncludeFinishedGroups() && forEachGroup.isFinished() &&  !forEachGroup.isEmptyGroup()) {
                    return null;
                }

                if (!searchCriteria.isIncludeFinishedSameCellGroups() && forEachGroup.isFinished() && forEachGroup.getInitialRange().isEmpty()) {
                    return null;
                }
            } else {
                // A non-root group that does not contain the point ends the search on this branch,
                // and its children are not visited.
                return null;
            }
        }

        ForEachGroup recentChildGroup = null;
        for (TreeNode<ForEachGroup> children : node.getChildren()) {
            ForEachGroup childGroup = searchGroupTree(children, searchCriteria);
            if (childGroup != null) {

                // An empty child group is only returned when no other child group matches
                if (childGroup.isEmptyGroup()) {
                    // If several children are empty, the last one visited is kept.
                    recentChildGroup = childGroup;
                } else {
                    return childGroup;
                }
            }
        }

        if (recentChildGroup != null) return recentChildGroup;

        // The deepest matching group wins. The root itself is never returned.
        return !forEachGroup.isRootGroup() ? forEachGroup : null;
    }

    /**
     * Collects the finished row block and column groups whose initial bounds start at the given row.
     *
     * @param startRowIndex the row index to search for groups
     */
    public List<ForEachGroup> getGroupsStartingAt(int startRowIndex) {
        List<ForEachGroup> groups = new ArrayList<>();
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        collectGroupsStartingAt(rootNode, startRowIndex, groups);

        return groups;
    }

    private void collectGroupsStartingAt(TreeNode<ForEachGroup> node, int startRowIndex, List<ForEachGroup> groups) {
        ForEachGroup forEachGroup = node.getData();

        // Only finished row block and column groups are collected.
        if ((forEachGroup.getType() == GroupType.ROW_BLOCK || forEachGroup.getType() == GroupType.COLUMN) &&
                forEachGroup.isFinished()) {

            CellRange bounds = forEachGroup.getInitialRange();
            if (bounds.startRow == startRowIndex) {
                groups.add(forEachGroup);
            }
        }

        for (TreeNode<ForEachGroup> children : node.getChildren()) {
            collectGroupsStartingAt(children, startRowIndex, groups);
        }
    }

    public List<ForEachGroup> getRowBlockGroupsRight(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        // Sorted by start column ascending, so the nearest group comes first.
        return findGroups(GroupType.ROW_BLOCK, Direction.RIGHT, rowIndex, colIndex, nonFinishedOnly, false).stream()
                .sorted(Comparator.comparingInt(ForEachGroup::startColumnOf)).collect(Collectors.toList());
    }

    public List<ForEachGroup> getRowBlockGroupsLeft(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        // Sorted by end column descending, so the nearest group comes first.
        return findGroups(GroupType.ROW_BLOCK, Direction.LEFT, rowIndex, colIndex, nonFinishedOnly, false).stream()
                .sorted(Comparator.comparingInt(ForEachGroup::endColumnOf).reversed()).collect(Collectors.toList());
    }

    public List<ForEachGroup> getRowBlockGroupsAdjacent(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        // Left groups come before right groups, and neither is sorted.
        List<ForEachGroup> groups = findGroups(GroupType.ROW_BLOCK, Direction.LEFT, rowIndex, colIndex, nonFinishedOnly, false);
        groups.addAll(findGroups(GroupType.ROW_BLOCK, Direction.RIGHT, rowIndex, colIndex, nonFinishedOnly, false));
        return groups;
    }

    public List<ForEachGroup> getColumnGroupsLeft(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        return findGroups(GroupType.COLUMN, Direction.LEFT, rowIndex, colIndex, nonFinishedOnly, false);
    }

    public List<ForEachGroup> getRowGroupsRight(int rowIndex, int colIndex, boolean nonFinishedOnly) {
        assert rowExpansionMode == RowExpansionMode.ANY_COLUMN;
        return findGroups(GroupType.ROW, Direction.RIGHT, rowIndex, colIndex, nonFinishedOnly, false);
    }

    private List<ForEachGroup> findGroups(GroupType type, Direction direction, int rowIndex, int colIndex, boolean nonFinishedOnly, boolean nonStartOnly) {
        return findGroupsOfTypes(Collections.singletonList(type), direction, rowIndex, colIndex, nonFinishedOnly, nonStartOnly);
    }

    private List<ForEachGroup> findGroupsOfTypes(List<GroupType> types, Direction direction, int rowIndex, int colIndex, boolean nonFinishedOnly, boolean nonStartOnly) {
        List<ForEachGroup> currentGroups = new ArrayList<>();
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        collectMatchingGroups(rootNode, types, direction, rowIndex, colIndex, nonFinishedOnly, nonStartOnly, currentGroups);
        return currentGroups;
    }

    private void collectMatchingGroups(TreeNode<ForEachGroup> node, List<GroupType> types, Direction direction, int rowIndex, int colIndex, boolean nonFinishedOnly, boolean nonStartedOnly, List<ForEachGroup> currentGroups) {
        ForEachGroup forEachGroup = node.getData();
        boolean isGroupValid = false;
        if (!forEachGroup.isRootGroup() && (types == null || types.contains(forEachGroup.getType()))) {
            // Row containment uses the current cell range, not the initial range.
            boolean isGroupInRowBounds = (forEachGroup.getCellRange().startRow <= rowIndex && forEachGroup.getCellRange().endRow >= rowIndex);
            boolean isGroupColumnBoundsDesired;
            if (direction == Direction.LEFT) {

                // Empty groups may also end at the column itself
                if (!forEachGroup.isEmptyGroup()) {
                    isGroupColumnBoundsDesired = ((forEachGroup.getCellRange().endCol < colIndex));
                } else {
                    isGroupColumnBoundsDesired = ((forEachGroup.getCellRange().endCol <= colIndex));
                }
            } else {
                // Right means starting strictly after the column.
                isGroupColumnBoundsDesired = (forEachGroup.getCellRange().startCol > colIndex);
            }
            isGroupValid = isGroupInRowBounds && isGroupColumnBoundsDesired;
        }

        // Children are visited even when their parent does not match, and they are added before
        // it.
        for (TreeNode<ForEachGroup> child : node.getChildren()) {
            collectMatchingGroups(child, types, direction, rowIndex, colIndex, nonFinishedOnly, nonStartedOnly, currentGroups);
        }

        if (!isGroupValid) {
            return;
        }

        // nonStartedOnly drops groups already marked break pending.
        if (nonStartedOnly && forEachGroup.isBreakPending()) {
            return;
        }

        if (nonFinishedOnly && forEachGroup.isFinished()) {
            return;
        }

        currentGroups.add(forEachGroup);
    }

    public List<ForEachGroup> getActiveGroups(int rowIndex, int colIndex) {
        // These are unfinished row, row block and column groups ending left of the column.
        return findGroupsOfTypes(Arrays.asList(GroupType.ROW, GroupType.ROW_BLOCK, GroupType.COLUMN), Direction.LEFT, rowIndex, colIndex, true, false);
    }

    public boolean allGroupsFinished() {
        TreeNode<ForEachGroup> root = groupTree.getRoot();
        return isSubtreeFinished(root);
    }

    public void breakGroup(ForEachGroup breakingGroup, int newStartRow) {
        if (breakingGroup == null) {
            return;
        }

        // Initial start 3 and new start 10 give an offset of 7. UNSET rows stay UNSET.
        int rowOffset = newStartRow - breakingGroup.getInitialRange().startRow;
        shiftBounds(breakingGroup, rowOffset);

        // The breaking group only gets new bounds. Its descendants are also reset and lose their
        // adjustment and body iterator.
        for (ForEachGroup child : breakingGroup.getChildren()) {
            shiftGroup(child, rowOffset);
        }
    }

    private void shiftGroup(ForEachGroup group, int rowOffset) {
        group.reset();
        group.setAdjustment(0);
        group.setBodyIterator(null);

        shiftBounds(group, rowOffset);

        for (ForEachGroup child : group.getChildren()) {
            shiftGroup(child, rowOffset);
        }
    }

    private void shiftBounds(ForEachGroup group, int rowOffset) {
        CellRange initial = group.getInitialRange();
        int startRow = offsetRow(initial.startRow, rowOffset);
        int endRow = offsetRow(initial.endRow, rowOffset);
        group.setCellRange(startRow, initial.startCol, endRow, initial.endCol);
        group.setCurrentRange(startRow, initial.startCol, endRow, initial.endCol);
    }

    private static int offsetRow(int row, int offset) {
        return row == CellRange.UNSET ? row : row + offset;
    }

    public ForEachGroup findGroupByStartTag(ForEachTag tag) {
        TreeNode<ForEachGroup> root = groupTree.getRoot();
        return findGroupByTag(tag, root);
    }

    public ForEachGroup findGroupByEndTag(EndForEachTag tag) {
        TreeNode<ForEachGroup> root = groupTree.getRoot();
        return findGroupByTag(tag, root);
    }

    public boolean isTracked(ForEachGroup group) {
        return groupTree.findNode(group) != null;
    }

    public List<ForEachGroup> getColumnGroups() {
        List<ForEachGroup> columnGroups = new ArrayList<>();
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        collectColumnGroups(rootNode, columnGroups);
        return columnGroups;
    }

    private void collectColumnGroups(TreeNode<ForEachGroup> node, List<ForEachGroup> columnGroups) {
        ForEachGroup group = node.getData();
        if (group.getType() == GroupType.COLUMN) {
            columnGroups.add(group);
        }
        for (TreeNode<ForEachGroup> child : node.getChildren()) {
            collectColumnGroups(child, columnGroups);
        }
    }

    /**
     * Parses the table for foreach groups and their content.
     * @throws TagException if foreach tags are not formatted correctly in the table
     */
    private List<ForEachGroup> parseForEachGroups() throws TagException {
        Set<EndForEachTag> untrackedEndFetTags = new HashSet<>();
        Map<EndForEachTag, ForEachTag> takenEndFetTags = new HashMap<>();
        List<ForEachGroup> foreachGroups = new ArrayList<>();

        // Track which cells have been visited by already processed ForEachTags to know which parts of table to skip
        boolean[][] visited = new boolean[table.getNumRows()][table.getNumColumns()];

        // Iterate over all the cells in the table to find ForEach tags
        for (int i = 0; i < table.getNumRows(); i++) { // Rows
            ElementRow row = table.getRow(i);
            row.getRowProperties().getGridBefore();
            int rowColStart = row.getRowProperties().getGridBefore();
            int rowColEnd = rowColStart + row.getNumColumns();
            for (int j = 0; j < table.getNumColumns(); j++) { // Cells
                // A row with fewer cells than the table's column count is flagged jagged, and its
                // remaining columns stay unvisited.
                if (j >= row.getNumColumns()) {
                    row.setJagged(true);
                    break; // Continue to next row
                }
                if (!visited[i][j]) {
                    // Ignore cells not in row bounds
                    if (j < rowColStart || j >= rowColEnd) {
                        // Grid positions before gridBefore or past the row's cells are marked
                        // visited without a cell lookup.
                        visited[i][j] = true;
                        continue;
                    }

                    ElementCell cell = row.getCell(j);

                    if (reportHandler != null) {
                        List<BaseTag> tagsInCell = cell.getAllTags();
                        for (BaseTag tag : tagsInCell) {
                            reportHandler.getTagTracker().track(tag);
                        }
                    }

                    // End tags not taken yet are tracked until a group claims them
                    if (cell.containsTags(EndForEachTag.END_FOREACH_TAG_TYPES)) { // Contains end foreach tag
                        List<BaseTag> endFetTagsInCell = cell.getTagsOfTypes(EndForEachTag.END_FOREACH_TAG_TYPES);

                        for (BaseTag tag : endFetTagsInCell) {

                            // End tags not yet claimed are collected. Those owned by the final
                            // groups are removed afterwards, and any leftover raises a
                            // TagException.
                            if (!takenEndFetTags.containsKey((EndForEachTag) tag)) {
                                untrackedEndFetTags.add((EndForEachTag) tag);
                            }
                        }
                    }

                    // hasUntrackedGroup keeps a cell whose foreach tags were all built already
                    // from being parsed again.
                    if (cell.containsTags(ForEachTag.FOREACH_TAG_TYPES) && hasUntrackedGroup(cell, foreachGroups)) { // Contains foreach tag

                        parseForEachCell(cell, ForEachTag.FOREACH_TAG_TYPES, foreachGroups, i, j, visited, takenEndFetTags);
                    }
                    visited[i][j] = true;
                }
            }
        }

        for (ForEachGroup foreachGroup : foreachGroups) {
            untrackedEndFetTags.remove(foreachGroup.getEndTag());
        }

        // Check for end tags without a ForEach tag
        if (!untrackedEndFetTags.isEmpty()) {
            // Only one leftover end tag is reported.
            BaseTag tag = untrackedEndFetTags.iterator().next();
            throw new TagException(22, "End ForEach Tags may not exist in a table without their associated ForEach Tag. Tag ID: " + tag.getAttribute("id"), tag);
        }

        return foreachGroups;
    }

    /**
     * Checks if the cell contains any untracked foreach tags
     * @param cell The cell to check
     * @param groups The list of groups to check against
     * @return True if the cell contains any untracked foreach tags, false otherwise
     */
    private boolean hasUntrackedGroup(ElementCell cell, List<ForEachGroup> groups) {
        List<BaseTag> tags = cell.getTagsOfTypes(ForEachTag.FOREACH_TAG_TYPES);
        for (BaseTag tag : tags) {
            boolean tagInGroup = groups.stream().anyMatch(group -> group.getStartTag().equals(tag));
            if (!tagInGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new foreach group from the first foreach tag in the cell.
     */
    public void parseForEachCell(ElementCell cell, int[] tagType, List<ForEachGroup> foreachGroups, int row, int col, boolean[][] visited, Map<EndForEachTag, ForEachTag> takenEndFetTags) throws TagException {
        int sizeBefore = foreachGroups.size();
        ForEachGroup newGroup = buildGroup((ForEachTag) cell.getFirstTagOfTypes(tagType), row, col, null, visited, takenEndFetTags, foreachGroups);
        if (newGroup != null) {
            foreachGroups.add(newGroup);

            // Reverse the order of the groups added while building this group
            int sizeAfter = foreachGroups.size();
            // Nested groups are appended while their parent is still being built, so the parent
            // lands last. An outer O with a nested A that holds B leaves [B, A, O]; the reversal
            // gives [O, A, B], with outer groups ahead of the groups inside them.
            // findEnclosingGroup and isEndTagOwned read this list in that order.
            Collections.reverse(foreachGroups.subList(sizeBefore, sizeAfter));
        }
    }

    /**
     * Builds and returns a group from the startTag specified. Marks the cells of the group as visited.
     * @param startTag start tag of the group
     * @param startRow row index of the start tag
     * @param startCol column index of the start tag
     * @param parentGroup the parent of this group. It may NOT be immediate parent.
     * @param visited table of visited cells
     * @param takenEndFetTags map of taken endFeTags
     * @return the group
     */
    private ForEachGroup buildGroup(ForEachTag startTag, int startRow, int startCol, ForEachGroup parentGroup,
                                    boolean[][] visited, Map<EndForEachTag, ForEachTag> takenEndFetTags,
                                    List<ForEachGroup> foreachGroups) throws TagException {
        GroupType type = typeOf(startTag);

        // Row tags without block="true" must start in a valid column
        if (type == GroupType.ROW && !startTag.isBlock() &&
                !isValidStartColumn(startRow, startCol, parentGroup, startTag.getLevel(), foreachGroups)) {
            if (rowExpansionMode == RowExpansionMode.ANY_COLUMN && parentGroup != null) {
                throw new ForeachTagException("Row Foreach tag must be in the same start column as the parent group's foreach tag when block=false", 100, startTag);
            }
            throw new ForeachTagException("Foreach tag must be in first column for row tags that have block=false", 100, startTag);
        }

        // Using block=true with colOrder is invalid.
        if (type == GroupType.COLUMN && startTag.isBlock()) {
            throw new ForeachTagException("Using block=true with a column order foreach tag is not supported.", 101, startTag);
        }

        // Create a new group based on tag type
        ForEachGroup group = new ForEachGroup(startTag, type, groupFactory);
        if (parentGroup != null) {

            // A group starting in the first row of a column or row block parent, but in another column,
            // is attached to the parent's parent
            CellRange parentBounds = parentGroup.getInitialRange();
            // A group that starts in the parent's first row but in another column sits beside a
            // column or row block parent rather than inside it, so it is attached to the parent's
            // parent. If there is no grandparent, it gets no parent at all.
            if (startRow == parentBounds.startRow && startCol != parentBounds.startCol &&
                    (parentGroup.getType() == GroupType.COLUMN || parentGroup.getType() == GroupType.ROW_BLOCK)) {

                ForEachGroup trueParent = parentGroup.getParent();
                if (trueParent != null) {
                    group.setParent(trueParent);
                    trueParent.addChild(group);
                }
            } else {
                group.setParent(parentGroup);
                parentGroup.addChild(group);
            }
        }

        // Set initial cell ranges.
        group.initRanges(startRow, startCol, -1, -1);

        // Find the matching end tag and update the bounds
        TagPosition endTagPos = findEndTagPosition(group, startTag, type, startRow, startCol, visited, takenEndFetTags, foreachGroups);
        group.setEndTag((EndForEachTag) endTagPos.endTag);
        // This second call replaces the provisional end set before the search. Until then, nested
        // groups built during the search can rely only on this group's start row and column.
        group.initRanges(startRow, startCol, endTagPos.row, endTagPos.col);

        // Ensure legacy foreach group is valid
        if (group.getType() == GroupType.LEGACY && !group.isSingleCell() &&
                !isValidStartColumn(startRow, startCol, parentGroup, startTag.getLevel(), foreachGroups)) {
            if (rowExpansionMode == RowExpansionMode.ANY_COLUMN) {
                throw new ForeachTagException("Legacy Foreach tag must be in the same start column as the parent group's foreach tag", 100, startTag);
            } else if (rowExpansionMode == RowExpansionMode.FIRST_COLUMN) {
                throw new ForeachTagException("Legacy ForEach tags must either start in the first column, or have the start and end tags in the same cell.", 100, startTag);
            }
        }

        return group;
    }

    private boolean isValidStartColumn(int startRow, int startCol, ForEachGroup parentGroup, int tagLevel, List<ForEachGroup> foreachGroups) {
        // In FIRST_COLUMN mode only column 0 is valid. In ANY_COLUMN mode the start column must
        // match the parent's. A tag without a parent but with a level above 1 checks against the
        // nearest enclosing group, and with neither, any column passes.
        if (rowExpansionMode == RowExpansionMode.FIRST_COLUMN) {
            return startCol == 0;
        }

        ForEachGroup validationParent = parentGroup;

        if (validationParent == null && tagLevel > 1) {
            validationParent = findEnclosingGroup(startRow, foreachGroups);
        }

        return validationParent == null || startCol == validationParent.getInitialRange().startCol;
    }

    private ForEachGroup findEnclosingGroup(int startRow, List<ForEachGroup> foreachGroups) {
        for (int i = foreachGroups.size() - 1; i >= 0; i--) {
            ForEachGroup group = foreachGroups.get(i);
            CellRange bounds = group.getInitialRange();
            // Newest groups are checked first. The start row must lie below the group's first row
            // and no further down than its last.
            if (startRow > bounds.startRow && startRow <= bounds.endRow) {
                return group;
            }
        }
        return null;
    }

    /**
     * Find end tag position using the start tag position given.
     * Sets contained cells other than start and end to visited.
     */
    private TagPosition findEndTagPosition(ForEachGroup currentGroup, ForEachTag startTag, GroupType type,
                                             int rowInd, int colInd, boolean[][] visited, Map<EndForEachTag, ForEachTag> takenEndFetTags,
                                             List<ForEachGroup> forEachGroups) throws TagException {

        int rowStart = rowInd;
        int rowEnd = table.getNumRows();
        int colStart = colInd;
        int colEnd = table.getNumColumns();

        int startTagBodyIndex = table.getRow(rowInd).getCell(colInd).indexOf(startTag);

        // Find the next end tag position
        for (int r = rowStart; r < rowEnd; r++) {
            // Jagged rows have fewer columns
            int endColForRow = table.getRow(r).getNumColumns();

            for (int c = colStart; c < colEnd; c++) {
                // In every row, only columns from the start column rightwards are scanned, so an
                // end tag left of the start column is never found. Cells past a jagged row's last
                // cell are skipped.
                if (!visited[r][c] && c < endColForRow) { // Haven't been here yet
                    ElementCell cell = table.getRow(r).getCell(c);

                    // Check cell for nested foreach tags
                    if (cell.containsTags(ForEachTag.FOREACH_TAG_TYPES)) { // Contains foreach tag
                        ForEachGroup nestedGroup = findNestedGroup(cell, currentGroup, startTagBodyIndex, r, c, rowInd, colInd, takenEndFetTags, visited, forEachGroups);
                        if (nestedGroup != null) {
                            forEachGroups.add(nestedGroup);
                        }
                    }

                    if (cell.containsTags(EndForEachTag.END_FOREACH_TAG_TYPES)) {
                        TagPosition endTagPosition = matchEndTag(cell, currentGroup, startTag, r, c, rowInd, colInd, takenEndFetTags);
                        // The cell holding the matching end tag returns before being marked
                        // visited, so it is left for the outer scan.
                        if (endTagPosition != null) {
                            return endTagPosition;
                        }
                    }

                    // Set cell to visited, including the columns of a horizontal merge
                    visited[r][c] = true;
                    if (cell.isHorzMerged()) {
                        int numHorzMerge = cell.getGridSpan();
                        for (int i = 0; i < numHorzMerge; i++) {
                            int index = cell.getColumnIndex() + i; // Next cell starting with first horizontal merged cell
                            visited[r][index] = true;
                        }
                    }
                }
            }
        }

        // Only legacy groups may search past the table. Their end row and column stay UNSET.
        if (type != GroupType.LEGACY) {
            throw new ForeachTagException("EndForEachTag not found for tag id: " + startTag.getAttribute("id") +
                    ". Make sure the End ForEach Tag is in a column greater or equal to the Foreach Tag", 100, startTag);
        } else {
            // Legacy groups may end after the table
            return new TagPosition(findEndFrom(table.getNext(), startTag, forEachGroups), CellRange.UNSET, CellRange.UNSET);
        }
    }

    /**
     * Find the next nested group within a cell's inner body.
     */
    private ForEachGroup findNestedGroup(ElementCell cell, ForEachGroup currentGroup,
                                         int startTagBodyIndex,
                                         int currentRow, int currentColumn,
                                         int startRowInd, int startColInd,
                                         Map<EndForEachTag, ForEachTag> takenEndFetTags, boolean[][] visited,
                                         List<ForEachGroup> foreachGroups) throws TagException {

        List<BaseTag> fetTags = cell.getTagsOfTypes(ForEachTag.FOREACH_TAG_TYPES);
        List<BaseTag> endFetTags = cell.getTagsOfTypes(EndForEachTag.END_FOREACH_TAG_TYPES);

        // FE tags must not follow an untaken end tag, and in the start cell must follow the parent's start tag
        for (BaseTag tag: fetTags) {
            ForEachTag fetTag = (ForEachTag)tag;
            int fetTagBodyIndex = cell.indexOf(fetTag);

            boolean endFetBeforeFet = false;
            for (BaseTag endTag: endFetTags) {
                int endFetTagBodyIndex = cell.indexOf(endTag);
                if (endFetTagBodyIndex < fetTagBodyIndex &&
                        !takenEndFetTags.containsKey((EndForEachTag) endTag)) {
                    endFetBeforeFet = true;
                    break;
                }
            }

            // A start tag that follows an untaken end tag in the same cell is passed over. In the
            // parent's own start cell, only tags after the parent's start tag qualify. At most one
            // nested group is built per call, from the first qualifying tag.
            if (!endFetBeforeFet &&
                    (currentRow != startRowInd ||
                     currentColumn != startColInd ||
                     startTagBodyIndex < fetTagBodyIndex)) {
                return buildGroup(fetTag, currentRow, currentColumn, currentGroup, visited, takenEndFetTags, foreachGroups);
            }
        }

        return null;
    }

    /**
     * Matches an end tag in the cell to the start tag of the current group.
     *
     */
    private TagPosition matchEndTag(ElementCell cell, ForEachGroup currentGroup, ForEachTag startTag, int currentRow, int currentColumn, int startRowInd, int startColInd, Map<EndForEachTag, ForEachTag> takenEndFetTags) throws ForeachTagException {

        List<BaseTag> endFetTags = cell.getTagsOfTypes(EndForEachTag.END_FOREACH_TAG_TYPES);

        int endTagAdjust = currentGroup.getDepth();
        EndForEachTag endTag;

        // Select an end tag based on the group's depth, moving on while the end tag is taken
        boolean isLegacyLevelMatching;
        do {
            // The index counts back from the last end tag in the cell by the group's depth, and
            // moves one tag to the right on each retry. With three end tags, a depth-1 group tries
            // index 1 and then index 2, while a depth-0 group only tries index 2. Deeper groups
            // therefore claim end tags further left, and the index never drops below 0.
            int targetEndFetIndex = Math.max(endFetTags.size() - 1 - endTagAdjust, 0);
            endTag = (EndForEachTag) endFetTags.get(targetEndFetIndex);
            endTagAdjust--;

            // Only the tag picked on the last pass of the loop is level-checked. Non-legacy groups
            // accept an end tag of any level.
            isLegacyLevelMatching = currentGroup.getType() != GroupType.LEGACY || startTag.getLevel() == endTag.getLevel();
        } while (takenEndFetTags.containsKey(endTag) && endTagAdjust >= 0);

        // In the start cell, the start tag must come before the end tag
        boolean startFetBeforeEndFet = true;
        if (currentRow == startRowInd && currentColumn == startColInd) {
            int fetIndex = cell.indexOf(startTag);
            int endFetIndex = cell.indexOf(endTag);
            startFetBeforeEndFet = fetIndex < endFetIndex;
        }

        // An end tag is claimed only once. The map records its owner, and any later group reaching
        // the same cell passes over it.
        if (startFetBeforeEndFet && isLegacyLevelMatching && !takenEndFetTags.containsKey(endTag)) {

            // Check the bounds of block and column tags
            validateBlockBounds(startTag, startRowInd, startColInd, currentRow, currentColumn);

            // Record the end tag as taken by this start tag
            takenEndFetTags.put(endTag, startTag);

            return new TagPosition(endTag, currentRow, currentColumn);
        } else if (!isLegacyLevelMatching) {

            // A taken end tag at the legacy start tag's level means invalid nesting
            EndForEachTag takenEndTag = findTakenEndTag(startTag.getLevel(), startRowInd, startColInd, takenEndFetTags);
            if (takenEndTag != null) {
                ForEachTag takenStartTag = takenEndFetTags.get(takenEndTag);
                throw new ForeachTagException("ForEachGroup invalid nesting. Cannot group child foreach tag id: " + takenStartTag.getAttribute("id") +
                        " type: " + takenStartTag.getType() + " inside parent foreach tag [id: " + startTag.getAttribute("id") +
                        ", type: " + startTag.getType() + "]. This is unsupported behavior.", 104, takenStartTag);
            }
        }

        return null;
    }

    private EndForEachTag findTakenEndTag(int level, int startRow, int startCol, Map<EndForEachTag, ForEachTag> takenEndFetTags) {
        for (EndForEachTag tag : takenEndFetTags.keySet()) {
            int tagRow = tag.getParentOfType(16) == null ? CellRange.UNSET : ((ElementRow) tag.getParentOfType(16)).getIndex();
            int tagCol = tag.getParentOfType(2) == null ? CellRange.UNSET : ((ElementCell) tag.getParentOfType(2)).getColumnIndex();

            boolean isAfterStart = tagRow == CellRange.UNSET || tagRow > startRow || (tagRow == startRow && tagCol >= startCol);
            if (tag.getLevel() == level && isAfterStart) {
                return tag;
            }
        }

        return null;
    }

    /**
     * Checks whether block bounds are valid from start point to end point
     * @param tag tag used in the exception
     * @param startRow start row point
     * @param startCol start column point
     * @param endRow end row point to check
     * @param endCol end column point to check
     * @throws ForeachTagException if the bounds are invalid
     */
    private void validateBlockBounds(ForEachTag tag, int startRow, int startCol, int endRow, int endCol) throws ForeachTagException {
        // Only column-order and block tags are bound-checked.
        if (!(tag.isColumnOrder() || tag.isBlock())) {
            return; // No checking needed
        }

        if (endCol < startCol) {
            throw new ForeachTagException("The End ForEach tag must be in a column greater or equal to the Foreach Tag for tag: " + tag.getAttribute("id"), 100, tag);
        }

        // Check for jagged rows
        for (int i = startRow; i <= endRow; i++) {
            ElementRow row = table.getRow(i);
            // An end column of 4 needs at least 5 cells in every row of the range.
            if (row.getNumColumns() - 1 < endCol) { // row doesn't contain this many columns
                throw new ForeachTagException("Creating a foreach with type block in a jagged row that doesn't contain enough cells for the bounds is not supported", 100, tag);
            }
        }
    }

    private boolean isSubtreeFinished(TreeNode<ForEachGroup> node) {
        if (node == null) {
            return true;
        }

        if (!node.getData().isRootGroup()) {
            ForEachGroup group = node.getData();

            // Skipped groups count as finished. The root only passes the check down to its
            // children.
            if (!group.isFinished() && !group.isSkipped()) {
                return false;
            }
        }

        for (TreeNode<ForEachGroup> child : node.getChildren()) {
            boolean result = isSubtreeFinished(child);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    private ForEachGroup findGroupByTag(BaseTag tag, TreeNode<ForEachGroup> node) {

        if (!node.getData().isRootGroup()) {
            if (node == null) {
                return null;
            }

            ForEachGroup group = node.getData();
            // Either tag of a group matches, and the first group in pre-order wins.
            if (group.getStartTag().equals(tag) || group.getEndTag().equals(tag)) {
                return group;
            }
        }

        for (TreeNode<ForEachGroup> child : node.getChildren()) {
            ForEachGroup result = findGroupByTag(tag, child);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Searches the document from a starting point of the node, returns the nearest
     * EndForEachTag not owned by a group.
     */
    private EndForEachTag findEndFrom(Element startingElement, ForEachTag startTag, List<ForEachGroup> forEachGroups) throws TagException {
        Element nextElem = startingElement;

        // Depth of the element bodies entered
        int bodyDepth = 0;

        // Walk the document until the next table
        while (nextElem != null && !(nextElem instanceof ElementTable)) {

            if (nextElem instanceof BaseTag && reportHandler != null) {
                reportHandler.getTagTracker().track((BaseTag) nextElem);
            }

            if (nextElem instanceof EndForEachTag && !isEndTagOwned((EndForEachTag) nextElem, forEachGroups)) {
                // We've found our endTag
                return (EndForEachTag) nextElem;
            } else if (nextElem instanceof IElementBody) {
                // Entering a body raises the depth. At the last element of a body, the walk climbs
                // out to the next sibling of the innermost enclosing body that has one. The walk
                // stops at the next table, so an end tag inside another table is never found.
                nextElem = ((IElementBody) nextElem).getBody().getFirst();
                bodyDepth++;
            } else if (bodyDepth > 0 && nextElem.getNext() == null) {
                // Leave the bodies that have run out and continue after them
                while (bodyDepth > 0 && nextElem.getNext() == null) {
                    bodyDepth--;
                    nextElem = nextElem.getParent();
                }
                nextElem = nextElem.getNext();
            } else {
                nextElem = nextElem.getNext();
            }
        }

        throw new ForeachTagException("End ForEachTag not found for tag id: " +
                startTag.getAttribute("id") +
                ". Ensure End ForEachTag is not in a different table", 103, startTag);
    }

    private boolean isEndTagOwned(EndForEachTag tag, List<ForEachGroup> forEachGroups) {
        for (ForEachGroup group : forEachGroups) {
            if (group.getEndTag().equals(tag)) {
                return true;
            }
        }

        return false;
    }

    private void attachRootGroups(List<ForEachGroup> foreachGroups) {
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();

        for (ForEachGroup group : foreachGroups) {
            // Only top-level groups hang from the root; nested groups follow through the children
            // recursion.
            if (group.getDepth() == 0) {
                addGroupNode(rootNode, group);
            }
        }
    }

    private void validateNesting() throws ForeachTagException {
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        for (TreeNode<ForEachGroup> node : rootNode.getChildren()) {
            validateChildNesting(node);
        }
    }

    private void validateChildNesting(TreeNode<ForEachGroup> parentNode) throws ForeachTagException {
        ForEachGroup parentGroup = parentNode.getData();
        CellRange parentBounds = parentGroup.getCurrentRange();

        for (TreeNode<ForEachGroup> childNode : parentNode.getChildren()) {
            ForEachGroup childGroup = childNode.getData();
            CellRange childBounds = childGroup.getCurrentRange();

            // Check nesting location and type
            if(!CellRange.isValidNesting(parentGroup.getType(), childGroup.getType(), parentBounds, childBounds)) {
                throw new ForeachTagException("ForEachGroup invalid nesting. Cannot group child group foreach tag id: " + childGroup.getStartTag().getAttribute("id") +
                        " type: " + childGroup.getType() + " inside parent group foreach tag [id: " + parentGroup.getStartTag().getAttribute("id") +
                        ", type: " + parentGroup.getType() + "]. This is unsupported behavior.", 106, childGroup.getStartTag());
            }

            // Child is fully nested within parent
            if (!CellRange.isFullyNested(childGroup.getType(), parentBounds, childBounds)) {
                throw new ForeachTagException("ForEachGroup not fully nested within parent group. Child group's foreach tag id: " + childGroup.getStartTag().getAttribute("id"), 104, childGroup.getStartTag());
            }

            // Recursively call until leaf reached
            validateChildNesting(childNode);
        }
    }

    /**
     * Detects incompatible overlapping between two block groups.
     */
    private void validateBlockOverlap() throws ForeachTagException {
        List<ForEachGroup> blockGroups = findAllOfTypes(Arrays.asList(GroupType.ROW_BLOCK, GroupType.COLUMN));
        Set<ForEachGroup> validGroups = new HashSet<>();

        for (ForEachGroup group : blockGroups) {
            for (ForEachGroup checkGroup : blockGroups) {
                // Don't check with itself or with groups already checked
                if (group != checkGroup && !validGroups.contains(checkGroup)) {
                    // Each pair is checked once, with the earlier group in the list as group.
                    checkBlockOverlap(group, checkGroup);
                }
            }
            validGroups.add(group);
        }
    }

    /**
     * Checks validity of block (row block and column) ForEach groups. Groups starting on the same row must
     * end on the same row, and a group cannot start in the middle of another group.
     * @param group First group to check against
     * @param checkGroup Second group to check against
     * @throws ForeachTagException if the groups overlap invalidly
     */
    private void checkBlockOverlap(ForEachGroup group, ForEachGroup checkGroup) throws ForeachTagException {
        // Rows 2..4 against 2..4 pass, against 2..5 fail, against 3..6 fail, and against 5..6
        // pass.
        CellRange bounds = group.getInitialRange();
        CellRange checkBounds = checkGroup.getInitialRange();

        // CheckGroup is after bounds of group
        if (checkBounds.startRow > bounds.endRow) return;

        // Both group bounds are on the same starting row
        if (checkBounds.startRow == bounds.startRow) {

            // The ending rows must match
            if (checkBounds.endRow == bounds.endRow) {
                return;
            } else {
                throw new ForeachTagException("Row block / Column foreach group cannot end on a different row than an adjacent Row block / Column foreach group", 100, checkGroup.getStartTag());
            }

        // CheckGroup starts in the middle of group's block
        } else if (checkBounds.startRow > bounds.startRow && checkBounds.startRow <= bounds.endRow) {
            throw new ForeachTagException("Row block / Column foreach group cannot start in the middle of another row block foreach group", 100, checkGroup.getStartTag());

        // Group starts in the middle of checkGroup's block
        } else if (bounds.startRow > checkBounds.startRow && bounds.startRow <= checkBounds.endRow) {
            throw new ForeachTagException("Row block / Column foreach group cannot start in the middle of another row block foreach group", 100, checkGroup.getStartTag());
        }
    }

    /**
     * Checks validity of merged cells against the groups. Vertically merged cells cannot cross only one bound
     * of a row or legacy group, or of a row block group in its columns, and must be fully contained within a
     * column group. Horizontally merged cells are checked against the block groups.
     */
    private void validateVerticalMerges() throws ForeachTagException {
        List<ForEachGroup> rowTypeGroups = findAllOfTypes(Arrays.asList(GroupType.ROW, GroupType.LEGACY));
        List<ForEachGroup> rowBlockGroups = findAllOfTypes(Collections.singletonList(GroupType.ROW_BLOCK));
        List<ForEachGroup> columnGroups = findAllOfTypes(Collections.singletonList(GroupType.COLUMN));
        List<ForEachGroup> blockTypeGroups = Stream.of(rowBlockGroups, columnGroups).flatMap(Collection::stream).collect(Collectors.toList());

        ListIterator<ElementRow> rowIt = table.rowIterator();
        while (rowIt.hasNext()) {
            ElementRow row = rowIt.next();
            ListIterator<ElementCell> cellIt = row.cellIterator();
            while (cellIt.hasNext()) {
                ElementCell cell = cellIt.next();

                // Horizontal merges are checked only when block groups exist.
                if (!blockTypeGroups.isEmpty() && cell.isHorzMerged()) {
                    checkHorizontalMerge(cell, blockTypeGroups);
                }

                if (!cell.isVertMerged()) continue;

                checkVerticalMerge(cell, rowTypeGroups, rowBlockGroups, columnGroups);
            }
        }
    }

    private void checkVerticalMerge(ElementCell cell, List<ForEachGroup> rowTypeGroups, List<ForEachGroup> rowBlockGroups, List<ForEachGroup> columnGroups) throws ForeachTagException {
        int cellStartRow = cell.getRow().getIndex();
        // Row 3 with vertical span 3 ends at row 5.
        int cellEndRow = (cell.getRow().getIndex() + cell.getVertSpan()) - 1;
        int cellColumn = cell.getColumnIndex();

        for (ForEachGroup rowGroup : rowTypeGroups) {
            checkRowVerticalMerge(rowGroup, cellStartRow, cellEndRow);
        }

        for (ForEachGroup rowBlockGroup : rowBlockGroups) {
            checkRowBlockVerticalMerge(rowBlockGroup, cellStartRow, cellEndRow, cellColumn);
        }

        for (ForEachGroup columnGroup : columnGroups) {
            checkColumnVerticalMerge(columnGroup, cellStartRow, cellEndRow, cellColumn);
        }
    }

    private void checkRowVerticalMerge(ForEachGroup rowGroup, int cellStartRow, int cellEndRow) throws ForeachTagException {
        // For group rows 3..5, merges 2..4 and 4..7 are rejected, while 2..7 and 3..7 pass.
        CellRange bounds = rowGroup.getInitialRange();

        // Cell starting before a row group but ending before the end of the group
        if (cellStartRow < bounds.startRow && cellEndRow >= bounds.startRow && cellEndRow < bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts before the Row/Legacy Foreach group and ends before the end of the group", 108, rowGroup.getStartTag());

        // Cell starting in a row group but ending after the end of the group
        } else if (cellStartRow > bounds.startRow && cellStartRow <= bounds.endRow && cellEndRow > bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts in the Row/Legacy Foreach group and ends after the end of the group", 108, rowGroup.getStartTag());
        }
    }

    private void checkRowBlockVerticalMerge(ForEachGroup rowBlockGroup, int cellStartRow, int cellEndRow, int cellColumn) throws ForeachTagException {
        CellRange bounds = rowBlockGroup.getInitialRange();

        // Cell is not within the group's column bounds so it does not matter
        if (cellColumn < bounds.startCol || cellColumn > bounds.endCol) return;

        // Cell starting before a row block group but ending before the end of the group
        if (cellStartRow < bounds.startRow && cellEndRow >= bounds.startRow && cellEndRow < bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts before the Row-Block Foreach group and ends before the end of the group", 108, rowBlockGroup.getStartTag());

        // Cell starting in a row block group but ending after the end of the group
        } else if (cellStartRow > bounds.startRow && cellStartRow <= bounds.endRow && cellEndRow > bounds.endRow) {
            throw new ForeachTagException("Vertically merged cell that starts in the Row-Block Foreach group and ends after the end of the group", 108, rowBlockGroup.getStartTag());
        }
    }

    private void checkColumnVerticalMerge(ForEachGroup columnGroup, int cellStartRow, int cellEndRow, int cellColumn) throws ForeachTagException {
        CellRange bounds = columnGroup.getInitialRange();
        // Crossing means strictly spanning a boundary row. For group rows 3..5, merges 2..4 and
        // 4..6 cross; 3..5 does not.
        boolean overRowBounds = (cellStartRow < bounds.startRow && cellEndRow > bounds.startRow) || (cellEndRow > bounds.endRow && cellStartRow < bounds.endRow);
        boolean withinColumnBounds = cellColumn >= bounds.startCol && cellColumn < bounds.endCol;

        if (overRowBounds && withinColumnBounds) {
            throw new ForeachTagException("Vertically merged cell that is not fully contained within the Column Foreach group", 108, columnGroup.getStartTag());
        }
        // Cells in the last column of the group are not checked
    }

    private void checkHorizontalMerge(ElementCell cell, List<ForEachGroup> blockGroups) throws ForeachTagException {

        boolean isValidHorizMerge = isValidHorizontalSpan(cell, blockGroups);

        if (isValidHorizMerge) {
            return;
        }

        throw new ForeachTagException("Horizontally merged cell that spans into multiple Column Foreach groups must start at the same index of the first group and end at the same index of the second group.", 107, cell.getFirstTagOfTypes(ForEachTag.FOREACH_TAG_TYPES));
    }

    /**
     * Checks that a horizontally merged cell does not start or end in the middle of the block groups
     * in its row.
     *
     * @return if all checks pass
     */
    private boolean isValidHorizontalSpan(ElementCell cell, List<ForEachGroup> blockGroups) {
        int cellStartCol = cell.getColumnIndex();
        int numGroups = blockGroups.size();
        ForEachGroup startInMiddleOfGroup = null;

        for (int i = 0; i < numGroups; i++) {
            CellRange bounds = blockGroups.get(i).getInitialRange();
            // A cell at 3 spanning 3 ends at 5.
            int horizSpanColInd = (cellStartCol + cell.getGridSpan()) - 1;

            // Ignore different rows
            if (cell.getRow().getIndex() < bounds.startRow || cell.getRow().getIndex() > bounds.endRow) {
                continue;
            }

            // The merge starts in the middle of the group and ends after it
            if (cell.getColumnIndex() < bounds.endCol &&
                    cell.getColumnIndex() > bounds.startCol &&
                    horizSpanColInd > bounds.endCol) {
                // For a group in columns 2..4, a cell at 3 spanning 3 fails here. The outcome
                // depends on list order: row block groups come first, then column groups.
                return false;
            }

            // A previous group was left from its middle and the merge reaches into this group
            else if (startInMiddleOfGroup != null && horizSpanColInd >= bounds.startCol) {
                return false;
            }

            // Remember a group that the merge leaves from its middle
            else if (cell.getColumnIndex() > bounds.startCol && cell.getColumnIndex() <= bounds.endCol && horizSpanColInd > bounds.endCol) {
                startInMiddleOfGroup = blockGroups.get(i);
            }

            // The merge starts before the group and ends in its middle
            else if (cell.getColumnIndex() < bounds.startCol && horizSpanColInd >= bounds.startCol && horizSpanColInd < bounds.endCol) {
                // For a group in columns 2..4, a cell at 1 spanning 3 ends at 3 and fails;
                // spanning 4 it ends at 4 and passes.
                return false;
            }
        }

        return true;
    }

    private void addGroupNode(TreeNode<ForEachGroup> rootNode, ForEachGroup group) {
        TreeNode<ForEachGroup> node = new TreeNode<>(group);
        rootNode.addChild(node);
        for (ForEachGroup childGroup : group.getChildren()) {
            addGroupNode(node, childGroup);
        }
    }

    private void propagateRowShift(ForEachGroup group, int currentRowInd, int rowDiff, boolean allAdjacentBlockGroupsWillFinishThisIteration) {
        Tree<ForEachGroup> root = getGroupTree();
        propagateRowShiftTo(root.getRoot(), group, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
    }

    private void propagateRowShiftTo(TreeNode<ForEachGroup> node, ForEachGroup targetGroup, int currentRowInd, int rowDiff, boolean allAdjacentBlockGroupsWillFinishThisIteration) {
        List<TreeNode<ForEachGroup>> children = node.getChildren();
        CellRange targetGroupInitialBounds = targetGroup.getInitialRange();

        for (TreeNode<ForEachGroup> childGroupNode : children) {
            ForEachGroup childGroup = childGroupNode.getData();
            CellRange childGroupCurrentBounds = childGroup.getCellRange();
            CellRange childGroupInitialBounds = childGroup.getInitialRange();

            if (childGroup == targetGroup) {
                // The target takes rows from the current row down by its height. Current row 7
                // with height 1 gives rows 7..8.
                childGroup.setCellRange(currentRowInd, childGroupCurrentBounds.startCol, currentRowInd + rowDiff, childGroupCurrentBounds.endCol);
                childGroup.setCurrentEnd(currentRowInd + rowDiff, childGroupCurrentBounds.endCol);

                propagateRowShiftTo(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);

            } else if (childGroup.getAncestors().contains(targetGroup)) {
                // Recreate the bounds of groups nested in the target group relative to its new start row
                int childGroupInitHeight = childGroupInitialBounds.endRow - childGroupInitialBounds.startRow;
                int childGroupInitOffset = childGroupInitialBounds.startRow - targetGroupInitialBounds.startRow;

                int rowOffset = childGroup.hasParentInSameCell() ? 0 : 1;
                // Descendants are rebuilt relative to the target's new start: their offset from
                // the target's initial start, plus 1 unless they share a cell with their parent.
                // With the target moved from row 2 to row 7, a child first at row 3 in its own
                // cell starts at row 9.
                int childGroupStartRow = targetGroup.getCellRange().startRow + childGroupInitOffset + rowOffset;
                int childGroupEndRow = childGroupStartRow + childGroupInitHeight;

                childGroup.setCellRange(childGroupStartRow, childGroupInitialBounds.startCol, childGroupEndRow, childGroupInitialBounds.endCol);
                childGroup.setCurrentRange(childGroupStartRow, childGroupInitialBounds.startCol, childGroupEndRow, childGroupInitialBounds.endCol);
                // Rebuilt descendants are reset along with their new bounds.
                childGroup.reset();

                propagateRowShiftTo(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
            } else {
                // For a row block target, only its ancestors reach the extension branch. Every
                // other group is at most shifted down.
                boolean groupOnSameRowIsChildGroup = (targetGroup.getType() == GroupType.ROW_BLOCK && !targetGroup.getAncestors().contains(childGroup));
                boolean groupStartsAfterTarget = (childGroupInitialBounds.startRow > targetGroupInitialBounds.startRow);
                boolean groupContainsTarget = (childGroupInitialBounds.endRow >= targetGroupInitialBounds.startRow);
                boolean groupIsChildOfTarget = (childGroup.getAncestors().contains(targetGroup));

                if (groupOnSameRowIsChildGroup || groupStartsAfterTarget || !groupContainsTarget || groupIsChildOfTarget) {
                    if (groupStartsAfterTarget) {

                        // Groups below the target are shifted down
                        CellRange childFullBounds = childGroup.getCurrentRange();

                        // Groups below the target move by the height plus one when the target
                        // spans several rows; a height of 2 moves them 3 rows. A single-row target
                        // moves them by nothing.
                        int rowOffset = rowDiff > 0 ? 1 : 0;

                        childGroup.setCellRange(
                                childGroupCurrentBounds.startRow + rowDiff + rowOffset,
                                childGroupCurrentBounds.startCol,
                                childGroupCurrentBounds.endRow + rowDiff + rowOffset,
                                childGroupCurrentBounds.endCol);

                        childGroup.setCurrentRange(
                                childFullBounds.startRow + rowDiff + rowOffset,
                                childFullBounds.startCol,
                                childFullBounds.endRow + rowDiff + rowOffset,
                                childFullBounds.endCol);

                        propagateRowShiftTo(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
                    }
                } else {
                    // Groups containing the target are extended, unless the target is a row block group whose
                    // adjacent block groups do not all finish this iteration
                    if (targetGroup.getType() != GroupType.ROW_BLOCK || allAdjacentBlockGroupsWillFinishThisIteration) {
                        // Enclosing groups grow to cover the new copy. An end at 5, current row 7
                        // and height 1 give an end of 8.
                        int endRowBounds = Math.max(childGroupCurrentBounds.endRow + rowDiff, currentRowInd + rowDiff);

                        childGroup.setCellRange(childGroupCurrentBounds.startRow, childGroupCurrentBounds.startCol,
                                endRowBounds, childGroupCurrentBounds.endCol);
                        childGroup.setCurrentEnd(endRowBounds, childGroupCurrentBounds.endCol);
                    }

                    propagateRowShiftTo(childGroupNode, targetGroup, currentRowInd, rowDiff, allAdjacentBlockGroupsWillFinishThisIteration);
                }

            }
        }
    }

    private void propagateColumnShift(ForEachGroup group, int currentCellInd, int colDiff) {
        Tree<ForEachGroup> root = getGroupTree();
        propagateColumnShiftTo(root.getRoot(), group, currentCellInd, colDiff);
    }

    private void propagateColumnShiftTo(TreeNode<ForEachGroup> node, ForEachGroup targetGroup, int currentCellInd, int colDiff) {
        List<TreeNode<ForEachGroup>> children = node.getChildren();
        CellRange targetGroupInitialBounds = targetGroup.getInitialRange();

        for (TreeNode<ForEachGroup> childGroupNode : children) {
            ForEachGroup childGroup = childGroupNode.getData();

            boolean isBlock = (childGroup.getType() == GroupType.ROW_BLOCK || childGroup.getType() == GroupType.COLUMN);

            CellRange childGroupCurrentBounds = childGroup.getCellRange();
            CellRange childGroupInitialBounds = childGroup.getInitialRange();

            if (childGroup == targetGroup) {

                // Empty target groups are not shifted
                if (targetGroup.isEmpty()) {
                    continue;
                } else {
                    // The target spans from the given column by its width. With destination column
                    // 4 (passed as 5) and width 2, it covers columns 5..7.
                    childGroup.setCellRange(childGroupCurrentBounds.startRow, currentCellInd, childGroupCurrentBounds.endRow, currentCellInd + colDiff);
                    childGroup.setCurrentEnd(childGroupCurrentBounds.endRow, currentCellInd + colDiff);
                }

                if (childGroup.getLogicBlock() != null) {
                    LogicBlock parentBlock = childGroup.getLogicBlock();
                    CellRange blockBounds = parentBlock.getBounds();
                    // The logic block's tracked end moves right by width plus one, the column
                    // count of one iteration.
                    childGroup.getLogicBlock().getTracker().updateEnd(blockBounds.endRow, blockBounds.endCol + colDiff + 1, parentBlock);
                }

            } else if (isBlock &&
                        childGroupInitialBounds.startRow == targetGroupInitialBounds.startRow &&
                        childGroupInitialBounds.endRow == targetGroupInitialBounds.endRow &&
                        childGroupInitialBounds.startCol >= targetGroupInitialBounds.startCol) {
                // Block type groups in the same rows that start after the target group are shifted
                CellRange childFullBounds = childGroup.getCurrentRange();

                // Following block groups in the same rows move by one iteration's column count:
                // width 2 moves them 3 columns. After an empty target they move only by the width.
                int additionalCol = targetGroup.isEmpty() ? 0 : 1;
                int columnAdjust = colDiff + additionalCol;

                childGroup.setCellRange(
                        childGroupCurrentBounds.startRow,
                        childGroupCurrentBounds.startCol + columnAdjust,
                        childGroupCurrentBounds.endRow,
                        childGroupCurrentBounds.endCol + columnAdjust);

                childGroup.setCurrentRange(
                        childFullBounds.startRow,
                        childFullBounds.startCol + columnAdjust,
                        childFullBounds.endRow,
                        childFullBounds.endCol + columnAdjust);

                if (childGroup.getLogicBlock() != null) {
                    LogicBlock parentBlock = childGroup.getLogicBlock();
                    CellRange blockBounds = parentBlock.getBounds();
                    childGroup.getLogicBlock().getTracker().updateBounds(blockBounds.startRow, blockBounds.startCol + columnAdjust, blockBounds.endRow, blockBounds.endCol + columnAdjust, parentBlock);
                }

            } else if (childGroupInitialBounds.startRow <= targetGroupInitialBounds.startRow &&
                        childGroupInitialBounds.endRow >= targetGroupInitialBounds.startRow) {
                // Recursively call if the child group may overlap the target group
                propagateColumnShiftTo(childGroupNode, targetGroup, currentCellInd, colDiff);
            }
        }
    }

    private void propagateEmptyColumnShift(ForEachGroup emptyGroup, int currentCellInd, int colDiff) {
        Tree<ForEachGroup> root = getGroupTree();
        propagateEmptyColumnShiftTo(root.getRoot(), emptyGroup, currentCellInd, colDiff);
    }

    /**
     * Shifts the block groups that follow an empty column group by the given number of columns.
     * @param node the current node in the GroupTree being parsed
     * @param targetGroup the empty column group
     * @param currentCellInd the current column index being parsed
     * @param colDiff the number of columns which require shifting
     * @see ForEachGroupManager#propagateColumnShiftTo
     */
    private void propagateEmptyColumnShiftTo(TreeNode<ForEachGroup> node, ForEachGroup targetGroup, int currentCellInd, int colDiff) {
        List<TreeNode<ForEachGroup>> children = node.getChildren();
        CellRange targetGroupInitialBounds = targetGroup.getInitialRange();

        for (TreeNode<ForEachGroup> childGroupNode : children) {
            ForEachGroup childGroup = childGroupNode.getData();
            CellRange childGroupCurrentBounds = childGroup.getCellRange();
            CellRange childGroupInitialBounds = childGroup.getInitialRange();

            boolean isBlockTypeGroup = (childGroup.getType() == GroupType.ROW_BLOCK || childGroup.getType() == GroupType.COLUMN);
            // Here colDiff is negative, so following block groups in the same rows move left.
            if (isBlockTypeGroup && childGroup != targetGroup &&
                    childGroupInitialBounds.startRow == targetGroupInitialBounds.startRow &&
                    childGroupInitialBounds.endRow == targetGroupInitialBounds.endRow &&
                    childGroupInitialBounds.startCol >= targetGroupInitialBounds.startCol) {

                // Block type child groups should be shifted if they start after the target group
                CellRange childFullBounds = childGroup.getCurrentRange();

                childGroup.setCellRange(
                        childGroupCurrentBounds.startRow,
                        childGroupCurrentBounds.startCol + colDiff,
                        childGroupCurrentBounds.endRow,
                        childGroupCurrentBounds.endCol + colDiff);

                childGroup.setCurrentRange(
                        childFullBounds.startRow,
                        childFullBounds.startCol + colDiff,
                        childFullBounds.endRow,
                        childFullBounds.endCol + colDiff);

            // Continue with the column shift if the child group may overlap the target group
            }else if (childGroupInitialBounds.startRow <= targetGroupInitialBounds.startRow &&
                    childGroupInitialBounds.endRow > targetGroupInitialBounds.startRow) {

                // Deeper levels go through propagateColumnShiftTo with the same negative change.
                propagateColumnShiftTo(childGroupNode, targetGroup, currentCellInd, colDiff);
            }
        }
    }

    private List<ForEachGroup> findAllOfTypes(List<GroupType> types) {
        List<ForEachGroup> groups = new ArrayList<>();
        TreeNode<ForEachGroup> rootNode = groupTree.getRoot();
        collectOfTypes(types, rootNode, groups);
        return groups;
    }

    private void collectOfTypes(List<GroupType> types, TreeNode<ForEachGroup> node, List<ForEachGroup> groups) {
        ForEachGroup group = node.getData();
        if (types.contains(group.getType())) {
            groups.add(group);
        }
        for (TreeNode<ForEachGroup> child : node.getChildren()) {
            collectOfTypes(types, child, groups);
        }
    }

    /**
     * Determines the type of group expansion for the tag.
     */
    private GroupType typeOf(ForEachTag tag) {
        // The checks run in priority order. A legacy tag is LEGACY whatever else it sets, and a
        // column-order tag with block set becomes COLUMN, which buildGroup then rejects.
        if (tag.isLegacy()) {
            return GroupType.LEGACY;
        } else if (tag.isColumnOrder()) {
            return GroupType.COLUMN;
        } else if (tag.isBlock()) {
            return GroupType.ROW_BLOCK;
        } else {
            return GroupType.ROW;
        }
    }

    public ElementTable getTable() {
        return table;
    }

    public TableNavigator getDestCursor() {
        return destCursor;
    }

    public RowExpansionMode getRowExpansionMode() {
        return rowExpansionMode;
    }


    /**
     * Returns the group tree.
     *
     * @return group tree
     */
    public Tree<ForEachGroup> getGroupTree() {
        return groupTree;
    }

    public void printTree() {
        // This is debug output written to standard output.
        System.out.println("TREE START");
        TreeNode<ForEachGroup> root = groupTree.getRoot();
        printNode(root);
        System.out.println("TREE END");
    }

    public void printNode(TreeNode<ForEachGroup> node) {
        ForEachGroup group = node.getData();

        if (!group.isRootGroup()) {
            System.out.println("GROUP : " + group.getStartTag().getReferenceId());
            System.out.println("startRow: " + group.getCellRange().startRow);
            System.out.println("endRow: " + group.getCellRange().endRow);
            System.out.println("startCol: " + group.getCellRange().startCol);
            System.out.println("endCol: " + group.getCellRange().endCol);
            System.out.println();
        }

        for (TreeNode<ForEachGroup> childNode : node.getChildren()) {
            printNode(childNode);
        }
    }

    public ForEachGroup findColumnGroup(ForEachGroup currGroup) {

        // Walks up from the given group to the nearest column group that is not break pending or
        // is empty.
        if (currGroup.getType() == GroupType.COLUMN &&
                (!currGroup.isBreakPending() || currGroup.isEmptyGroup())) {
            return currGroup;
        }
        if (currGroup.getParent() != null) {
            return findColumnGroup(currGroup.getParent());
        }
        return null;
    }

    private void fixEndTagParagraph(ForEachGroup group) {

        DocIterator endFeContentIt = group.getStartIterator().snapshot();

        endFeContentIt.nextElement();

        EndForEachTag tag = group.getEndTag();
        ElementPara para = (ElementPara) tag.getParentOfType(6);

        // Append copies of the end tag's paragraph and preceding char to the destination body
        reportHandler.getBody().append(para.copy(3,0));

        ElementChar paraChar = destCursor.findPrecedingChar(tag);

        reportHandler.getBody().append(paraChar.copy(3,0));
    }


    /**
     * Marks the legacy group started by the given tag as break pending.
     *
     * @param tag the ForEachTag of the group.
     */
    public void markLegacyGroup(ForEachTag tag) {
        ForEachGroup group = findGroupByStartTag(tag);
        // Unknown or non-legacy tags are ignored.
        if (group != null && group.getType().equals(GroupType.LEGACY)) {
            group.setBreakPending(true);
        }
    }



}
