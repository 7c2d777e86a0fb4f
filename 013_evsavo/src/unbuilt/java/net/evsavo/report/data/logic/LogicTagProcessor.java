package net.evsavo.report.data.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evsavo.document.IElementBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.Logger;
import net.evsavo.report.data.ReportContext;
import net.evsavo.report.data.ReportDataHandler;
import net.evsavo.report.data.TableNavigator;
import net.evsavo.report.data.TagPosition;
import net.evsavo.report.data.TagScope;
import net.evsavo.report.data.exception.LogicTagException;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.GroupType;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.tree.Tree;
import net.evsavo.util.tree.TreeNode;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Sets up/maintains the GroupTree and defines rules for element/tag access based on LogicBlock activation/completion
 */
public class LogicTagProcessor {

    private static final Logger LOG = Logger.getLogger(LogicTagProcessor.class);

    /**
     * START_END_TAG_TYPES and ALL_TAG_TYPES repeat the values of the start, mid and end lists, so
     * a type added to one list must be added to the combined lists as well.
     */
    public static int[] START_TAG_TYPES = new int[]{8, 21};
    public static int[] MID_TAG_TYPES = new int[]{1, 23};
    public static int[] END_TAG_TYPES = new int[]{3, 22};
    public static int[] START_END_TAG_TYPES = new int[]{8, 21, 3, 22};
    public static int[] ALL_TAG_TYPES = new int[]{8, 21, 1, 23, 3, 22};

    /**
     * Lets applyRowOffset write either a group's or a block's current bounds through a method
     * reference.
     */
    private interface BoundsSetter {
        void set(int r1, int c1, int r2, int c2);
    }

    /**
     * The root holds a placeholder group built with the no-argument constructor; every search
     * skips it through isRoot(). Real groups enter the tree only in linkRootGroups, so lookups
     * find nothing before applyExpansionTree has run.
     */
    private final Tree<LogicGroup> groupTree;

    private final ElementTable table;
    private final ReportContext documentData;
    private final TableNavigator reportContext;

    /**
     * Create the logic tag processor
     * @param table the element table
     * @param nodeHandler Access to report context
     */
    public LogicTagProcessor(final ElementTable table, ReportDataHandler nodeHandler) {
        this.table = table;
        documentData = nodeHandler.getContext();
        reportContext = nodeHandler.getTagContext();
        groupTree = new Tree<>(new LogicGroup());
    }

    /**
     * Used for create/populate group tree during table handling
     * @param table The element table
     */
    public LogicTagProcessor(final ElementTable table) {
        // Build-time constructor: documentData and reportContext stay null. The resolve and
        // process methods dereference them, so only the group-building methods, which test
        // documentData for null, may be used on this instance.
        this.table = table;
        documentData = null;
        reportContext = null;
        groupTree = new Tree<>(new LogicGroup());
    }

    /**
     * Map the logic tags encountered with the foreach tags encountered
     * @param expansionTree The fully-built expansion tree to check for nesting
     */
    public void applyExpansionTree(Tree<ForEachGroup> expansionTree)
            throws TagException {
        // Order matters: the groups must exist before they are linked into the tree, and
        // validateNesting relies on the parent links set while building.
        final List<LogicGroup> logicGroups = buildLogicGroups(expansionTree);
        linkRootGroups(logicGroups);
        validateNesting(logicGroups);
    }

    /**
     * Process the para element to determine whether its para start tag should be processed.
     * @param para The para element encountered
     * @return The determination whether to skip the para start tag element
     */
    public LogicAction resolveParaStart(final ElementPara para) {
        // Check if para is in active block
        final LogicBlock currentLogicBlock = getActiveBlock(para);
        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        // A para outside any cell gives null here; matchesParaBoundary tolerates a null cell.
        final ElementCell paraCell = (ElementCell) para.getParentOfType(2);

        // Boundary paras of a collapsible block group are kept whatever the condition result.
        if (matchesParaBoundary(currentLogicBlock, para, paraCell, true)) {
            return LogicAction.CONTINUE;
        }

        return currentLogicBlock.isConditionMet() ? LogicAction.CONTINUE
                : LogicAction.SKIP;
    }

    /**
     * Process the para element to determine whether the para end will be processed.
     * @param paraEnd The para end element encountered
     * @return The determination whether to skip the para end element
     */
    public LogicAction resolveParaEnd(final ElementParaEnd paraEnd) {
        // Check if para is in active block
        final LogicBlock currentLogicBlock = getActiveBlock(paraEnd);
        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        ElementPara para = paraEnd.getPara();
        final ElementCell paraCell = (ElementCell) para.getParentOfType(2);
        TagScope scope = documentData.getScope(currentLogicBlock.getGroup());

        // The last column index is the column count minus one, e.g. 4 columns make column 3 the
        // last.
        boolean lastCellInRow = paraCell != null && paraCell.getColumnIndex() == table.getColumnCount() - 1;
        // Row logic group on the block's end row, in the right-most cell
        if (documentData.isSkipping(scope)
                && currentLogicBlock.getType() == LogicType.ROW
                && paraCell.getRow().getRowIndex() == currentLogicBlock.getBounds().endRow
                && lastCellInRow) {
            return LogicAction.CONTINUE;
        }

        // A block marked delayed in processEndIfTag keeps para ends in the last cell of each row
        // until resolveRowEnd clears the delay.
        if (documentData.isDelayed(currentLogicBlock)
                && lastCellInRow) {
            return LogicAction.CONTINUE;
        }

        boolean lastParaInCell = para.getNext() == null;
        // For a block group, the last para of the cell in the block's end column on its start row
        // is always kept.
        if (currentLogicBlock.getType() == LogicType.BLOCK
                && paraCell.getColumnIndex() == currentLogicBlock.getBounds().endCol
                && paraCell.getRow().getRowIndex() == currentLogicBlock.getBounds().startRow
                && lastParaInCell) {
            return LogicAction.CONTINUE;
        }

        // A delayed content block keeps every para end, in any cell.
        if (currentLogicBlock.getType() == LogicType.CONTENT
                && documentData.isDelayed(currentLogicBlock)) {
            return LogicAction.CONTINUE;
        }

        if (matchesParaBoundary(currentLogicBlock, para, paraCell, false)) {
            return LogicAction.CONTINUE;
        }

        return currentLogicBlock.isConditionMet() ? LogicAction.CONTINUE
                : LogicAction.SKIP;
    }

    /**
     * Applies only to collapsible block groups. A para holding the block's end tag always matches.
     * Otherwise it matches the first para of a cell in the block's start column on any row but the
     * end row. For a para end, the block's own start cell is also excluded. E.g. for a block on
     * rows 2..5 starting in column 1, the first para of cell (3,1) matches but that of cell (5,1)
     * does not.
     */
    private boolean matchesParaBoundary(LogicBlock currentLogicBlock, ElementPara para, ElementCell paraCell, boolean isParaStart) {
        if (currentLogicBlock.getType() != LogicType.BLOCK
                || !currentLogicBlock.isCollapsible()) {
            return false;
        }

        if (para.containsTag(currentLogicBlock.getEndTag())) {
            return true;
        }

        boolean isFirstParaInCell = paraCell != null && paraCell.getFirstPara() == para;
        boolean isLastRowOfBlock = paraCell != null && paraCell.getRow().getRowIndex() ==
                currentLogicBlock.getBounds().endRow;
        boolean isStartCell = !isParaStart && paraCell != null &&
                paraCell.getColumnIndex() == currentLogicBlock.getBounds().startCol &&
                paraCell.getRow().getRowIndex() == currentLogicBlock.getBounds().startRow;

        // First para of a cell in the block's start column, between its first and last rows
        if (!isStartCell && !isLastRowOfBlock &&
                isFirstParaInCell &&
                paraCell.getColumnIndex() == currentLogicBlock.getBounds().startCol) {
            return true;
        }
        return false;
    }

    /**
     * Resolve the skip/continue decision for the cell element encountered
     * @param cell The cell element encountered
     * @return A SKIP or CONTINUE answer deciding whether the cell will be processed
     */
    public LogicAction resolveCell(final ElementCell cell) {
        final LogicBlock currentLogicBlock = getActiveBlock(cell);
        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }
        // Non-block groups, met conditions and non-collapsible blocks are decided by the condition
        // alone.
        if (currentLogicBlock.getType() != LogicType.BLOCK ||
                currentLogicBlock.isConditionMet() || !currentLogicBlock.isCollapsible()) {
            return currentLogicBlock.isConditionMet() ? LogicAction.CONTINUE
                    : LogicAction.SKIP;
        }
        // If beyond rows of block group, shouldn't skip
        if (cell.getRow().getRowIndex() != currentLogicBlock.getBounds().startRow &&
                cell.getRow().getRowIndex() != currentLogicBlock.getBounds().endRow &&
                cell.getColumnIndex() == currentLogicBlock.getBounds().startCol) {
            return LogicAction.CONTINUE;
        }
        // For row at end of block group, only continue if on block end cell
        if (cell.getRow().getRowIndex() != currentLogicBlock.getBounds().endRow ||
                cell.getColumnIndex() != currentLogicBlock.getBounds().endCol) {
            return currentLogicBlock.isConditionMet() ? LogicAction.CONTINUE : LogicAction.SKIP;
        }
        return LogicAction.CONTINUE;
    }

    /**
     * Resolve the skip/continue decision for the cell end element encountered
     * @param cellEnd The cell end element encountered
     * @return A SKIP or CONTINUE answer deciding whether the cell end will be processed
     */
    public LogicAction resolveCellEnd(final ElementCellEnd cellEnd) {
        LogicBlock currentLogicBlock = getActiveBlock(cellEnd);
        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        final TagScope scope = documentData.getScope(currentLogicBlock.getGroup());

        ElementCell cell = cellEnd.getCell();

        boolean lastCellInRow = cell.getColumnIndex() == table.getColumnCount() - 1;
        if (documentData.isSkipping(scope) &&
                currentLogicBlock.getType() == LogicType.ROW &&
                lastCellInRow) {
            return LogicAction.CONTINUE;
        }

        // If skipping all statements, skip cell
        if (documentData.isSkipping(scope)) {
            return LogicAction.SKIP;
        }

        // In a block group, the cell end of the block's end column on its start row is kept
        // regardless of the condition.
        if (currentLogicBlock.getType() == LogicType.BLOCK &&
                cell.getColumnIndex() == currentLogicBlock.getBounds().endCol &&
                cell.getRow().getRowIndex() == currentLogicBlock.getBounds().startRow) {
            return LogicAction.CONTINUE;
        }

        // Skip tentatively if the first block holds a finished column for-each loop
        if (currentLogicBlock.isLastBlock() && !currentLogicBlock.isConditionMet()) {
            final LogicBlock firstBlock = currentLogicBlock.getGroup().getFirstBlock();
            if (firstBlock.getForEachGroups().stream()
                    .anyMatch(group -> group.getType() == GroupType.COLUMN && group.isFinished())) {
                return LogicAction.SKIP_TENTATIVE;
            }
        }

        if (currentLogicBlock.getType() == LogicType.BLOCK &&
                !currentLogicBlock.isConditionMet() && currentLogicBlock.isCollapsible()) {
            // If beyond rows of block group, shouldn't skip
            if (cell.getRow().getRowIndex() != currentLogicBlock.getBounds().startRow &&
                    cell.getRow().getRowIndex() != currentLogicBlock.getBounds().endRow &&
                    cell.getColumnIndex() == currentLogicBlock.getBounds().startCol) {
                return LogicAction.CONTINUE;
            }
        }

        return currentLogicBlock.isConditionMet() ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * Resolve the skip/continue decision for the row element encountered
     * @param row The row element encountered
     * @return A SKIP or CONTINUE answer deciding whether the row will be processed
     */
    public LogicAction resolveRow(final ElementRow row) {
        LogicBlock currentLogicBlock = getActiveBlock(row);
        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        // If block group ends before the last column, prevent row from skipping elements
        if (currentLogicBlock.getType() == LogicType.BLOCK &&
                currentLogicBlock.getBounds().endCol < table.getMaxColumnCount() - 1) {
            return LogicAction.CONTINUE;
        }

        if (currentLogicBlock.getType() == LogicType.BLOCK &&
                currentLogicBlock.isCollapsible()) {
            return LogicAction.CONTINUE;
        }

        return currentLogicBlock.isConditionMet() ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * Resolve the skip/continue decision for the row end element encountered
     * @param rowEnd The row end element encountered
     * @return A SKIP or CONTINUE answer deciding whether the row end will be processed
     */
    public LogicAction resolveRowEnd(final ElementRowEnd rowEnd) {
        LogicBlock currentLogicBlock = getActiveBlock(rowEnd);
        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        final TagScope scope = documentData.getScope(currentLogicBlock.getGroup());

        // Delayed row logic block: deactivate it (and its group if it is the last block) and reset the delay
        boolean blockWasDelayed = false;
        // Runs before the skipping check, so a delayed row block is always deactivated and its
        // delay and pending-row flags cleared, even when the row end itself is skipped next.
        if (currentLogicBlock.getType() == LogicType.ROW &&
                documentData.isDelayed(currentLogicBlock)) {

            documentData.getLogicProcessor().deactivateBlock(currentLogicBlock);

            // The whole group is closed only when the delayed block is its last block; otherwise a
            // later block of the same group may still follow.
            if (currentLogicBlock.isLastBlock()) {
                documentData.getLogicProcessor().deactivateGroup(currentLogicBlock.getGroup());
            }
            documentData.setDelayed(currentLogicBlock, false);
            documentData.setPendingRow(false);
            blockWasDelayed = true;
        }

        // If skipping all statements, skip row
        if (documentData.isSkipping(scope)) {
            return LogicAction.SKIP;
        }
        // The table's last row end is kept whenever the scope is not skipping.
        if (rowEnd.getRow().getRowIndex() == table.getRowCount() - 1) {
            return LogicAction.CONTINUE;
        }

        if (currentLogicBlock.getType() == LogicType.BLOCK &&
                currentLogicBlock.isCollapsible()) {
            return LogicAction.CONTINUE;
        }

        if (blockWasDelayed) {
            // After a delayed block ends, empty entries left on top of the scope stack are
            // discarded until a real entry or an empty stack is reached.
            while(documentData.getScopeStack().hasEntries() && documentData.getScopeStack().peek() == null) {
                documentData.getScopeStack().pop();
            }
        }

        if (blockWasDelayed || currentLogicBlock.isConditionMet()) {
            return LogicAction.CONTINUE;
        } else {
            // For Excel output, a blank row in a skipped row group is also marked on the report
            // context.
            if (documentData.getReportSettings().isReportTypeExcel() &&
                    currentLogicBlock.getType() == LogicType.ROW &&
                    reportContext.getRow().isBlank(true)) {
                documentData.markRow(reportContext.getRow());
            }
            return LogicAction.SKIP;
        }
    }

    /**
     * Activates the LogicGroup and LogicBlock set up for the IfTag.
     * @param tag The tag that has been encountered by the LogicTagHandler
     * @param evalResult Whether the if condition passes or not
     */
    public void processIfTag(final IfTag tag, final LogicGroup group, boolean evalResult) {
        final LogicBlock block;

        // A content group marks the output table as holding logic; a false condition also marks
        // the current output row incomplete.
        if (group.getType() == LogicType.CONTENT) {
            reportContext.getTable().setHasLogic(true);
            if (!evalResult) {
                reportContext.getRow().setIncomplete(true);
            }
        }
        block = findBlockForStart(tag);
        // Runs on every if, whatever evalResult, and before the group is activated.
        adjustParentColumn(group, block);

        // Cell based block grouping, adjust the nested start row/cell positions
        LogicBlock adjustmentBlock = !group.getFirstBlock().isConditionMet() ? group.getFirstBlock() :
                group.getLastBlock();
        if (!adjustmentBlock.isConditionMet() && adjustmentBlock.getType() == LogicType.BLOCK) {
            shiftExpansionGroups(adjustmentBlock);
        }

        activateGroup(group);
        activateBlock(block, evalResult);
        if (!evalResult) {
            // For-each groups inside a block that will not render are finished at once, so they do
            // not expand.
            for (ForEachGroup forEachGroup : block.getForEachGroups()) {
                forEachGroup.setFinished(true);
            }
        }
    }

    private void adjustParentColumn(LogicGroup group, LogicBlock block) {
        if (group.getType() == LogicType.BLOCK
                && group.getParentForEach() != null) {
            ForEachGroup parentGroup = group.getParentForEach();
            if (parentGroup.getType() == GroupType.COLUMN) {
                // Example: a block spanning columns 2..4 has width 2 when collapsible and 3
                // otherwise, so a parent column for-each ending at column 7 is cut back to column
                // 5 or 4.
                int additionalAdjustment = block.isCollapsible() ? 0 : 1;
                int blockWidth = block.getBounds().endCol - block.getBounds().startCol +
                        additionalAdjustment;
                parentGroup.setEndPositions(parentGroup.getCurrentRange().endRow,
                        parentGroup.getCurrentRange().endCol - blockWidth);
            }
        }
    }

    /**
     * Switches from the block ending at the else tag to the block starting at it
     * @param tag The tag that has been encountered by the LogicTagHandler.
     */
    public void processElseTag(final ElseTag tag) {
        final LogicBlock blockEnd = findBlockForEnd(tag);
        // An else whose preceding block was never activated is ignored entirely.
        if (!blockEnd.isActive()) {
            return;
        }
        // Block-type blocks stay active across the else; other types end here.
        if (blockEnd.getType() != LogicType.BLOCK) {
            deactivateBlock(blockEnd);
        }

        // The else branch is taken exactly when the block just ended was not.
        boolean evalResult = !blockEnd.isConditionMet();
        final LogicBlock blockStart = findBlockForStart(tag);
        activateBlock(blockStart, evalResult);

        // Must follow activateBlock, since it shifts only when the else branch is taken.
        shiftChildBounds(evalResult, blockEnd, blockStart);

        if (!evalResult) {
            adjustElseCell(tag, blockStart);
        }
    }

    /**
     * Ends the previous case block and activates the block starting at the CaseTag
     * @param tag The current CaseTag encountered.
     */
    public LogicBlock processCaseTag(final CaseTag tag, boolean evalResult) {
        // Case tag has same functionality as an else tag
        final LogicBlock blockEnd = findBlockForEnd(tag);
        final LogicGroup group = blockEnd.getGroup();
        deactivateBlock(blockEnd);
        // A matched group feeds isInActiveBlock, which then returns true for every later block of
        // that group regardless of its own condition.
        if (blockEnd.wasExecuted()) {
            group.setMatched(true);
        }
        final LogicBlock blockStart = findBlockForStart(tag);
        activateBlock(blockStart, evalResult);
        return blockStart;
    }

    /**
     * Only a taken block-type branch with for-each groups is shifted. Example: a previous block
     * starting at column 1 and this block at column 4 give a width of 3, so a child for-each on
     * columns 5..6 moves to columns 2..3 and records an adjustment of 3.
     */
    private void shiftChildBounds(final boolean evalResult, final LogicBlock prevBlock,
                                  final LogicBlock currentBlock) {
        if (!evalResult || currentBlock.getForEachGroups().isEmpty() ||
                currentBlock.getType() != LogicType.BLOCK) {
            return;
        }
        int prevBlockColumnWidth = currentBlock.getBounds().startCol -
                prevBlock.getBounds().startCol;
        for (ForEachGroup childGroup : currentBlock.getForEachGroups()) {
            CellRange bounds = childGroup.getCellRange();
            childGroup.setAdjustment(prevBlockColumnWidth);
            childGroup.initRanges(bounds.startRow,
                    bounds.startCol - prevBlockColumnWidth,
                    bounds.endRow,
                    bounds.endCol -
                            prevBlockColumnWidth);
        }
    }

    /**
     * Only multi-row else blocks are adjusted, and only when the else tag sits in a merged cell
     * and the current output cell is active; the output column then moves by one.
     */
    private void adjustElseCell(final ElseTag tag, final LogicBlock elseBlock) {
        // If in the same row, no adjustments
        if (elseBlock.getBounds().startRow == elseBlock.getBounds().endRow) {
            return;
        }
        final ElementCell cell = (ElementCell) tag.getParentOfType(2);
        if (cell == null) {
            return;
        }
        if (!reportContext.getCell().isActive(true)) {
            return;
        }
        if (cell.isMerged()) {
            reportContext.getCell().addColumnOffset(1);
        }
    }

    /**
     * Handles the end of a LogicGroup at its EndIfTag.
     * @param tag The EndTag that has been encountered by the LogicTagHandler.
     * @return the group ended by the tag, or null if it is not active
     */
    public LogicGroup processEndIfTag(EndIfTag tag) {

        // Returns null when no group ends at the tag or the group is no longer active.
        final LogicGroup group = findGroupForEnd(tag);
        final LogicBlock block = findBlockForEnd(tag);

        if (group != null && group.isActive()) {

            // Cell based block grouping, adjust the nested start row/cell positions
            LogicBlock adjustmentBlock = !group.getFirstBlock().isConditionMet() ? group.getFirstBlock() :
                    group.getLastBlock();
            // Same choice of adjustment block as in processIfTag, but here only row and content
            // blocks are shifted.
            if (!adjustmentBlock.isConditionMet() && (adjustmentBlock.getType() == LogicType
                    .ROW || adjustmentBlock.getType() == LogicType.CONTENT)) {
                shiftExpansionGroups(adjustmentBlock);
            }

            // An unmet row block, or a content block spanning whole rows, flags the current output
            // row and is marked delayed.
            if (block.isActive() && (block.getType() == LogicType.ROW || isRowSpanningBlock
                    (block)) && !block.isConditionMet()) {
                flagCurrentRow();
                documentData.setDelayed(block, true);
                // A row group stays active here; resolveRowEnd deactivates it when the row ends. A
                // row-spanning content block falls through and is closed now.
                if (block.getType() == LogicType.ROW) {
                    return group;
                }
            }
            deactivateGroup(group);
            return group;
        }
        return null;
    }

    /**
     * Checks to see if LogicBlock spans a content based block that spans rows instead of columns
     * @param block The LogicBlock which needs checked
     * @return boolean flag determining result
     */
    private boolean isRowSpanningBlock(LogicBlock block) {
        // Only applies to content based blocks
        if (block.getType() != LogicType.CONTENT) {
            return false;
        }
        // A block ending after the table is never treated as row spanning.
        if (block.getBounds().endRow == LogicConstants.OUTSIDE_TABLE) {
            return false;
        }
        ElementRow row = (ElementRow) block.getEndTag().getParentOfType(16);
        int rowInd = row.getRowIndex();
        // Since && binds before ||, the start side holds when the block covers several rows, or
        // when it starts in column 0 with nothing before its start tag. The end side holds when
        // the end tag's row is above the block's end row, or when the block ends in the row's last
        // column with nothing after. E.g. a single-row block on columns 0..3 of a row whose last
        // column is 3, with no content around its tags, spans the row.
        boolean startCheck = !block.getBounds().isSingleRow() || block.getBounds().startCol ==
                0 && !block.hasContentBefore();
        boolean endCheck = rowInd < block.getBounds().endRow ||
                block.getBounds().endCol == row.getLastColumn() && !block.hasContentAfter();
        return startCheck && endCheck;
    }

    /**
     * Deactivates the LogicGroup ended by the EndSwitchTag.
     * @param tag The EndTag that has been encountered by the LogicTagHandler.
     */
    public LogicGroup processEndSwitchTag(EndSwitchTag tag) {
        // Unlike processEndIfTag, this does not check whether the group is active.
        final LogicGroup group = findGroupForEnd(tag);
        deactivateGroup(group);
        return group;
    }

    /*
     * Iterates the ForEachGroups and LogicGroups of the table and shifts their
     * fields if necessary.
     * @param logicBlock The LogicBlock which enclosed all logic that needs to be shifted.
     */
    private void shiftExpansionGroups(final LogicBlock logicBlock) {
        // Without a for-each processor, neither for-each groups nor logic groups are shifted.
        if (documentData.getForEachProcessor() == null) {
            return;
        }
        shiftExpansionNode(documentData.getForEachProcessor().getExpansionTree().getRoot(), logicBlock);
        shiftGroupNode(documentData.getLogicProcessor().getExpansionTree().getRoot(), logicBlock);
    }

    /*
     * Iterates a node of the ExpansionTree and shifts its fields recursively if necessary. Only
     * applies to groups that have a cell range.
     * @param node The node which needs to be checked.
     * @param logicBlock The LogicBlock which enclosed all logic that needs to be shifted.
     */
    private void shiftExpansionNode(TreeNode<ForEachGroup> node, LogicBlock logicBlock) {
        if (node == null) {
            return;
        }
        final ForEachGroup forEachGroup = node.getData();
        if (forEachGroup == null) {
            return;
        }

        // Only groups with a cell range move. Block-type logic shifts columns, while row and
        // content logic shift rows.
        if (forEachGroup.getCellRange() != null) {
            final LogicType type = logicBlock.getType();
            switch (type) {
                case BLOCK:
                    moveExpansionColumns(forEachGroup, logicBlock);
                    break;
                case ROW:
                case CONTENT:
                    dispatchExpansionMove(forEachGroup, logicBlock);
                    break;
                default:
                    break;
            }
        }

        // Children are visited even when their parent was not moved.
        for (TreeNode<ForEachGroup> child : node.getChildren()) {
            shiftExpansionNode(child, logicBlock);
        }
    }

    /*
     * Determines if ForEachGroup needs to be shifted, and passes along the triggering LogicBlock
     * @param forEachGroup The group to be checked.
     * @param logicBlock The LogicBlock which enclosed all logic that needs to be shifted.
     */
    private void dispatchExpansionMove(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        // Groups starting above the block, and groups belonging to the block's own group, are left
        // alone. A group starting on the same row moves by rows; one starting lower has its ranges
        // moved.
        if (forEachGroup.getInitialRange().startRow < logicBlock.getBounds().startRow ||
                logicBlock.getGroup().getForEachGroups().contains(forEachGroup)) {
            return;
        }
        if (forEachGroup.getInitialRange().startRow == logicBlock.getBounds().startRow) {
            moveExpansionRows(forEachGroup, logicBlock);
        } else {
            moveExpansionBounds(forEachGroup, logicBlock);
        }
    }

    /*
     * Shifts the rows of those ForEachGroups who start on the same
     * row as the LogicBlock
     * @param forEachGroup The ForEachGroup to be moved.
     * @param logicBlock The RowBlock spurring the movement.
     */
    private void moveExpansionRows(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        // Same guard as dispatchExpansionMove; it always passes when reached from there.
        if (forEachGroup.getInitialRange().startRow < logicBlock.getBounds().startRow ||
                logicBlock.getGroup().getForEachGroups().contains(forEachGroup)) {
            return;
        }

        // The difference is end row minus start row of the current bounds, e.g. current rows 4..6
        // give 2.
        int rowDiff = logicBlock.getCurrentBounds().endRow -
                logicBlock.getCurrentBounds().startRow;
        forEachGroup.shiftRows(rowDiff);
    }

    /*
     * Offsets the cell and current ranges of a ForEachGroup by the amount which a RowBlock
     * logic grouping was moved up
     * @param forEachGroup The ForEachGroup that needs to be moved up.
     * @param logicBlock The RowBlock spurring the offset.
     */
    private void moveExpansionBounds(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getInitialRange().startRow < logicBlock.getBounds().startRow ||
                logicBlock.getGroup().getForEachGroups().contains(forEachGroup)) {
            return;
        }
        int rowDiff = logicBlock.getCurrentBounds().endRow -
                logicBlock.getCurrentBounds().startRow;
        // Both the cell range and the current range move up by the same amount while their columns
        // stay put, e.g. cell rows 8..9 with a difference of 2 become 6..7.
        int updatedStartRow = forEachGroup.getCellRange().startRow - rowDiff;
        int updatedEndRow = forEachGroup.getCellRange().endRow - rowDiff;
        int currStartCol = forEachGroup.getCellRange().startCol;
        int currEndCol = forEachGroup.getCellRange().endCol;
        forEachGroup.setCellRange(updatedStartRow, currStartCol, updatedEndRow, currEndCol);
        updatedStartRow = forEachGroup.getCurrentRange().startRow - rowDiff;
        updatedEndRow = forEachGroup.getCurrentRange().endRow - rowDiff;
        currStartCol = forEachGroup.getCurrentRange().startCol;
        currEndCol = forEachGroup.getCurrentRange().endCol;
        forEachGroup.setCurrentRange(updatedStartRow, currStartCol, updatedEndRow, currEndCol);
    }

    /*
     * Shifts the cell and current ranges (for columns) of those ForEachGroups who start at or after
     * the start column of a BlockBlock
     * @param forEachGroup The ForEachGroup to be moved.
     * @param logicBlock The BlockBlock spurring the movement.
     */
    private void moveExpansionColumns(ForEachGroup forEachGroup, LogicBlock logicBlock) {
        // Groups starting left of the block's start column, or owned by the block's group, are not
        // moved.
        if (forEachGroup.getInitialRange().startCol < logicBlock.getBounds().startCol ||
                logicBlock.getGroup().getForEachGroups().contains(forEachGroup)) {
            return;
        }
        // Example: current columns 2..4 give 2, or 3 for a non-collapsible block, so a cell range
        // on columns 5..6 moves to 3..4 or to 2..3 respectively.
        int colDiff = logicBlock.getCurrentBounds().endCol -
                logicBlock.getCurrentBounds().startCol;

        // This is for adjusting nested column expansion groups if the parent
        // column expansion group has been already updated (dT -> endCell -> dF)
        if (!logicBlock.isCollapsible()) {
            colDiff++;
        }
        forEachGroup.setAdjustment(colDiff);
        int updatedStartCol = forEachGroup.getCellRange().startCol - colDiff;
        int updatedEndCol = forEachGroup.getCellRange().endCol - colDiff;
        int currStartRow = forEachGroup.getCellRange().startRow;
        int currEndRow = forEachGroup.getCellRange().endRow;
        forEachGroup.setCellRange(currStartRow, updatedStartCol, currEndRow, updatedEndCol);

        updatedStartCol = forEachGroup.getCurrentRange().startCol - colDiff;
        updatedEndCol = forEachGroup.getCurrentRange().endCol - colDiff;
        currStartRow = forEachGroup.getCurrentRange().startRow;
        currEndRow = forEachGroup.getCurrentRange().endRow;
        forEachGroup.setCurrentRange(currStartRow, updatedStartCol, currEndRow, updatedEndCol);
    }

    /*
     * Iterates a node of the GroupTree and shifts its fields recursively if necessary.
     * @param node The node which needs to be checked.
     * @param logicGroup The LogicBlock which enclosed all logic that needs to be shifted.
     */
    private void shiftGroupNode(final TreeNode<LogicGroup> node,
                                final LogicBlock logicGroup) {
        if (node == null) {
            return;
        }
        final LogicGroup group = node.getData();
        if (group == null) {
            return;
        }

        // A group whose type is null is not moved, but its children are still visited.
        final LogicType type = group.getType();
        if (type != null) {
            switch (type) {
                case BLOCK:
                    moveGroupColumns(group, logicGroup);
                    break;
                case ROW:
                case CONTENT:
                    moveGroupRows(group, logicGroup);
                    break;
                default:
                    break;
            }
        }

        for (final TreeNode<LogicGroup> child : node.getChildren()) {
            shiftGroupNode(child, logicGroup);
        }
    }

    /*
     * Shifts the bounds and current bounds (for rows) of those LogicGroups who start at or after
     * the start row of the LogicBlock
     * @param targetGroup The LogicGroup to be moved.
     * @param logicGroup The RowBlock spurring the movement.
     */
    private void moveGroupRows(LogicGroup targetGroup, LogicBlock logicGroup) {
        // Groups starting above the block's start row keep their place.
        if (targetGroup.getBounds().startRow < logicGroup.getBounds().startRow) {
            return;
        }
        final int rowDiff = logicGroup.getCurrentBounds().endRow -
                logicGroup.getCurrentBounds().startRow;
        // The sentinel is tested on the stored bounds but applied to both the current and the
        // stored end rows, so an end after the table stays at OUTSIDE_TABLE. E.g. rows
        // 5..OUTSIDE_TABLE with a difference of 2 become 3..OUTSIDE_TABLE.
        boolean endBoundsOutsideTable = targetGroup.getBounds().endRow ==
                CellRange.OUTSIDE_TABLE;
        int updatedStartRow = targetGroup.getCurrentBounds().startRow -
                rowDiff;
        int updatedEndRow = !endBoundsOutsideTable ? targetGroup.getCurrentBounds().endRow
                - rowDiff : CellRange.OUTSIDE_TABLE;
        int currStartCol = targetGroup.getCurrentBounds().startCol;
        int currEndCol = targetGroup.getCurrentBounds().endCol;
        targetGroup.setCurrentBounds(updatedStartRow, currStartCol,
                updatedEndRow, currEndCol);
        updatedStartRow = targetGroup.getBounds().startRow -
                rowDiff;
        updatedEndRow = !endBoundsOutsideTable ? targetGroup.getBounds().endRow -
                rowDiff : CellRange.OUTSIDE_TABLE;
        currStartCol = targetGroup.getBounds().startCol;
        currEndCol = targetGroup.getBounds().endCol;
        targetGroup.setBounds(updatedStartRow, currStartCol,
                updatedEndRow, currEndCol);
    }

    /*
     * Shifts the bounds and current bounds (for columns) of those LogicGroups who start at or after
     * the start column of a BlockBlock
     * @param targetGroup The LogicGroup to be moved.
     * @param logicBlock The BlockBlock spurring the movement.
     */
    private void moveGroupColumns(LogicGroup targetGroup, LogicBlock logicBlock) {
        // The group that owns the block is excluded, so only other groups at or right of its start
        // column move.
        if (targetGroup.getBounds().startCol < logicBlock.getBounds().startCol ||
                targetGroup.getBlocks().contains(logicBlock)) {
            return;
        }

        int colDiff = logicBlock.getCurrentBounds().endCol -
                logicBlock.getCurrentBounds().startCol;

        // This is for adjusting nested column expansion groups if the parent
        // column expansion group has been already updated (dT -> endCell -> dF)
        if (!logicBlock.isCollapsible()) {
            colDiff++;
        }
        int updatedStartCol = targetGroup.getCurrentBounds().startCol - colDiff;
        int updatedEndCol = targetGroup.getCurrentBounds().endCol - colDiff;
        int currStartRow = targetGroup.getCurrentBounds().startRow;
        int currEndRow = targetGroup.getCurrentBounds().endRow;
        targetGroup.setCurrentBounds(currStartRow, updatedStartCol, currEndRow, updatedEndCol);
        updatedStartCol = targetGroup.getBounds().startCol - colDiff;
        updatedEndCol = targetGroup.getBounds().endCol - colDiff;
        currStartRow = targetGroup.getBounds().startRow;
        currEndRow = targetGroup.getBounds().endRow;
        targetGroup.setBounds(currStartRow, updatedStartCol, currEndRow, updatedEndCol);
    }

    /**
     * Checks if the current Element encountered resides within an active LogicBlock based on the LogicGroup's
     * structure attributes.
     * @param element The element that has been encountered by the ElementHandler
     * @return if the element is in an active part of the LogicGroup
     */
    public boolean isInActiveBlock(final Element element) {
        // Element types that resolve their own block handling always report false here.
        if (isIgnoredElement(element)) {
            return false;
        }
        LogicBlock activeBlock = getActiveBlock(element);
        if (activeBlock == null) {
            return false;
        }
        // The end of the table this processor belongs to never counts as inside a block.
        if (element instanceof ElementTableEnd &&
                documentData.getLogicProcessor().getTable() == ((ElementTableEnd) element).getTable()) {
            return false;
        }
        // True when the block's condition failed or when its group already matched a case.
        return !activeBlock.isConditionMet() || activeBlock.getGroup().isMatched();
    }

    // Some elements like paragraph or table handle their block detection
    private boolean isIgnoredElement(final Element element) {
        switch (element.getType()) {
            case 2:
            case 6:
            case 16:
            case 18:
            case 19:
            case 35:
                return true;
            default:
                return false;
        }
    }

    /**
     * Finds the group to which the given start tag belongs
     * @param startTag the tag to compare with
     * @return the group to which the tag belongs
     */
    public LogicGroup findGroupForStart(BaseTag startTag) {
        return findGroup(startTag, true);
    }

    /**
     * Finds the group to which the given end tag belongs
     * @param endTag the tag to compare with
     * @return the group to which the tag belongs
     */
    public LogicGroup findGroupForEnd(BaseTag endTag) {
        return findGroup(endTag, false);
    }

    /**
     * Finds the block to which the given start tag belongs
     * @param startTag the tag to compare with
     * @return the block to which the tag belongs
     */
    public LogicBlock findBlockForStart(BaseTag startTag) {
        return findBlock(startTag,true);
    }

    /**
     * Finds the block to which the given end tag belongs
     * @param endTag the tag to compare with
     * @return the block to which the tag belongs
     */
    public LogicBlock findBlockForEnd(BaseTag endTag) {
        return findBlock(endTag,false);
    }

    private LogicGroup findGroup(final BaseTag tag, final boolean isStartTag) {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return searchGroupTree(root,tag,isStartTag);
    }

    private LogicGroup searchGroupTree(TreeNode<LogicGroup> node, final BaseTag tag,
                                       final boolean isStartTag) {
        // Depth-first search; the first group whose tag is equal wins and the placeholder root is
        // skipped.
        if (!node.getData().isRoot()) {
            final LogicGroup group = node.getData();
            if (isStartTag && group.getStartTag().equals(tag)) {
                return group;
            } else if (!isStartTag && group.getEndTag().equals(tag)) {
                return group;
            }
        }
        for (final TreeNode<LogicGroup> child : node.getChildren()) {
            final LogicGroup group = searchGroupTree(child, tag, isStartTag);
            if (group != null) {
                return group;
            }
        }
        return null;
    }

    private LogicBlock findBlock(final BaseTag tag, final boolean isStartTag) {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return searchBlockTree(root,tag,isStartTag);
    }

    private LogicBlock searchBlockTree(TreeNode<LogicGroup> node, final BaseTag tag, final boolean isStartTag) {
        if (!node.getData().isRoot()) {
            if (node == null) {
                return null;
            }
            final LogicGroup group = node.getData();
            for (LogicBlock block : group.getBlocks()) {
                if (isStartTag && block.getStartTag().equals(tag)) {
                    return block;
                } else if (!isStartTag && block.getEndTag().equals(tag)) {
                    return block;
                }

            }
        }
        for (final TreeNode<LogicGroup> child : node.getChildren()) {
            final LogicBlock block = searchBlockTree(child, tag, isStartTag);
            if (block != null) {
                return block;
            }
        }
        return null;
    }

    /**
     * Returns the single innermost active LogicBlock that the encountered element falls within.
     * The semantics of this method are tricky as its behavior may differ greatly
     * depending on the type of element being checked for activity.
     * @param element The element
     * @return the active LogicBlock
     */
    public LogicBlock getActiveBlock(Element element) {
        // Collected afresh on every call from the tree's active flags.
        final List<LogicBlock> activeLogicBlocks = getActiveBlocks();
        if (activeLogicBlocks.isEmpty()) {
            return null;
        } else {
            // Ordered list by inner most
            activeLogicBlocks.sort(Comparator.comparingInt(LogicBlock::getDepth).reversed());
            // Elements in or of a table are matched by position; any other element gets the
            // innermost active block regardless of position.
            if (isLogicElement(element)) {
                // A pseudo end is located at the position of its start element.
                element = unwrapPseudoEnd(element);

                final int rowInd = getRowIndex(element);
                final int cellInd = getCellIndex(element);

                // Search for first parent that has matching row/cell ranges
                for (LogicBlock block : activeLogicBlocks) {
                    if (block.contains(rowInd, cellInd)) {
                        return block;
                    } else if ((isNestedTableCell(element))) {
                        ElementTable nestedTable = getNestedTable(element);
                        if (nestedTable != null) {
                            ElementCell cell = (ElementCell) nestedTable
                                    .getParentOfType(2);
                            int parentRowInd = cell.getRow().getRowIndex();
                            int parentCellInd = cell.getColumnIndex();

                            if (block.contains(parentRowInd,
                                    parentCellInd)) {
                                return block;
                            }
                        }
                    }
                }
                // Active blocks exist, yet none covers this position, so the element is outside
                // every logic block.
                return null;
            }

            return activeLogicBlocks.get(0);
        }
    }

    private boolean isNestedTableCell(Element element) {
        if (element instanceof ElementTable) {
            return element.getParentOfType(15)
                    != null;
        }
        ElementTable table = (ElementTable) element.getParentOfType(15);
        return table != null && table.getParentOfType(15) != null;
    }

    private ElementTable getNestedTable(Element element) {
        if (element instanceof ElementTable) {
            return (ElementTable) element;
        }
        return (ElementTable) element.getParentOfType(15);
    }

    public List<LogicBlock> getActiveBlocks() {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return collectActiveBlocks(root, new ArrayList<>());
    }

    private List<LogicBlock> collectActiveBlocks(TreeNode<LogicGroup> node, final List<LogicBlock> activeBlocks) {
        // Pre-order walk; the order does not matter to getActiveBlock, which sorts the result.
        for (final TreeNode<LogicGroup> child : node.getChildren()) {
            final LogicGroup group = child.getData();
            for (final LogicBlock block : group.getBlocks()) {
                if (block.isActive()) {
                    activeBlocks.add(block);
                }
            }
            collectActiveBlocks(child, activeBlocks);
        }
        return activeBlocks;
    }

    /**
     * Activate the given group when a IfTag encounters a start tag
     * @param group the group to activate
     */
    public void activateGroup(LogicGroup group) {
        group.setActive(true);
    }

    /**
     * Activate a block corresponding to a start tag and store the result of the evaluation
     * of the start tag for this block
     * @param block the block to activate
     * @param evalResult the result of the evaluation of the start tag for this block
     */
    public void activateBlock(LogicBlock block, boolean evalResult) {
        block.setActive(true);
        // The condition result is stored on the block; resolve methods read it as isConditionMet.
        block.setConditionMet(evalResult);
    }

    /**
     * Deactivate the block and all of its child groups.
     */
    public void deactivateBlock(LogicBlock block) {
        // Deactivation cascades through child groups and their blocks. Depth is bounded by the
        // logic nesting.
        block.setActive(false);
        for (LogicGroup child : block.getChildGroups()) {
            deactivateGroup(child);
        }
    }

    /**
     * Set a group to be inactive and finished, as well as the blocks that are part of this group
     * @param group the group to deactivate
     */
    public void deactivateGroup(LogicGroup group) {
        group.setActive(false);
        // Marks the group finished; only offsetRowsAfter clears the flag again.
        group.setFinished(true);
        for (LogicBlock childBlock : group.getBlocks()) {
            deactivateBlock(childBlock);
        }
    }

    /**
     * Iterates through every Element in the source table and sets each LogicGroup associated with that table.
     * This involves finding the appropriate start and end tag for each LogicGroup, checking the previous containing
     * visited Elements, and any other semantic validation necessary.
     * @param expansionTree The fully-built expansion tree to check for nesting
     * @return The List of set up logic groups
     */
    public List<LogicGroup> buildLogicGroups(final Tree<ForEachGroup>
                                                     expansionTree) throws TagException {

        // Set to contain end tags that we have already assigned to a start tag
        final Set<BaseTag> takenEndLogicTags = new HashSet<>();

        // Map that contains the start logic tags that are currently being constructed
        // along with whether a new block has been created or not
        final Map<BaseTag, Boolean> currentStartLogicTags = new HashMap<>();

        final List<LogicGroup> logicGroups = new ArrayList<>();
        // Indexed by row and column; cells claimed by a group's end-tag scan are marked here, so
        // the outer loop does not start groups from them again.
        final boolean[][] visited = new boolean[table.getRowCount()][table.getColumnCount()];

        for (int i = 0; i < table.getRowCount(); i++) {
            final ElementRow row = table.getRow(i);
            int cellsBefore = row.getCellsBefore().getCount();
            for (int j = 0; j < table.getColumnCount(); j++) {
                // Row has fewer cells than the table has columns
                if (j >= row.getCellCount()) {
                    row.setIncomplete(true);
                    break;
                }
                if (!visited[i][j]) {
                    // Cell lookup is offset by the row's count of cells before, while the visited
                    // map uses the table column index.
                    final ElementCell cell = row.getCell(j + cellsBefore);

                    // Get nested table tags if document has been passed in
                    if (this.documentData != null) {
                        List<BaseTag> tagsInCell = cell.getAllTags();
                        for (BaseTag tag : tagsInCell) {
                            this.documentData.getTagCollector().add(tag);
                        }
                    }

                    // Start tags are handled first, so end tags they claim are already in the
                    // taken set for the check below.
                    if (cell.hasTags(START_TAG_TYPES)) {
                        processCellStartTags(cell, START_TAG_TYPES,
                                logicGroups, i, j, visited, takenEndLogicTags,
                                currentStartLogicTags, expansionTree);
                    }
                    // Check for invalid logic block setup (having an end tag without a start tag).
                    if (cell.hasTags(LogicBlock.CLOSING_TAG_TYPES)) {
                        List<BaseTag> endTagsInCell = cell.getTags(LogicBlock.CLOSING_TAG_TYPES);
                        for (BaseTag endTag : endTagsInCell) {
                            // An end tag still unclaimed after this cell's start tags were
                            // processed means it precedes its start tag. The container check
                            // exempts some cells from this rule.
                            if (!takenEndLogicTags.contains(endTag) &&
                                    !cell.getContainer().isInside(15)) {
                                throw new LogicTagException("End tag placed" +
                                        " before a start tag. " +
                                        "End tags must come after start " +
                                        "tags.", 100, endTag);
                            }
                        }
                    }

                    // Set after processing; the scan in findEndPosition also marks the cells it
                    // consumes.
                    visited[i][j] = true;

                    // Mark horizontally merged cells as visited (we can skip them later)
                    if (cell.isMerged()) {
                        for (int k = j + 1; k <= j + cell.getMergeCount() - 1; k++) {
                            visited[i][k] = true;
                        }
                    }
                }
            }
        }
        return logicGroups;
    }

    /**
     * Process all of the start tags within a cell
     * @param cell The cell to process the start tags within
     * @param tagTypes The possible logic start tag types (If, Switch, etc.)
     * @param logicGroups The set up logic groups
     * @param i The row index
     * @param j The column index
     * @param visited The table mapping visits
     * @param takenEndLogicTags The set of end logic tags which have been used to make a complete LogicGroup
     * @param currentStartLogicTags The set of start logic tags which have been found while iterating through the table
     * @param expansionTree the tree of expansions built
     */
    public void processCellStartTags(ElementCell cell, int[] tagTypes,
                                     List<LogicGroup> logicGroups, int i, int j,
                                     boolean[][] visited, Set<BaseTag> takenEndLogicTags,
                                     Map<BaseTag, Boolean> currentStartLogicTags,
                                     Tree<ForEachGroup> expansionTree) throws TagException {
        // Only the cell's first start tag opens a group here; the others are met when the group's
        // scan passes this cell.
        int sizeBefore = logicGroups.size();
        LogicGroup newGroup = createLogicGroup(cell.getFirstTag(tagTypes), i, j, null, null,
                visited, takenEndLogicTags, currentStartLogicTags, logicGroups);
        // Null means the tag already belongs to a group built earlier.
        if (newGroup == null) {
            return;
        }
        if (expansionTree != null) {
            // Expansion nesting is checked before the group is listed.
            checkExpansionNesting(newGroup, expansionTree);
        }
        logicGroups.add(newGroup);
        int sizeAfter = logicGroups.size();
        // Nested groups found while scanning for this group's end were appended before it, so the
        // new entries run innermost first. Reversing only this slice puts the outer group ahead of
        // its nested groups. E.g. with 2 groups already listed, a call that adds inner A, inner B
        // and then outer O turns indexes 2..4 into O, B, A.
        Collections.reverse(logicGroups.subList(sizeBefore, sizeAfter));
    }

    /**
     * Creates a new LogicGroup starting from the current Element
     * @param startTag The starting tag in the cell
     * @param startRow The row the group starts in
     * @param startCol The col the group starts in
     * @param parentGroup The parent group
     * @param parentBlock The parent block
     * @param visited The table mapping visits
     * @param takenEndLogicTags The set of end logic tags which have been used to make a complete LogicGroup
     * @param currentStartLogicTags The set of start logic tags which have been found while iterating through the table
     * @return The new LogicGroup
     * @throws TagException Each start/end tag must be properly assigned
     */
    private LogicGroup createLogicGroup(BaseTag startTag, int startRow, int
            startCol, LogicGroup parentGroup, LogicBlock parentBlock,
                                        boolean[][] visited, Set<BaseTag>
                                                takenEndLogicTags, Map<BaseTag, Boolean>
                                                currentStartLogicTags,
                                        List<LogicGroup> logicGroups)
            throws TagException {

        // Throws IllegalArgumentException for a tag that is neither an if nor a switch.
        LogicType type = getLogicGroupType(startTag);
        // If this logic group has already been created, return null
        if (logicGroups.stream().anyMatch(group -> group.getStartTag().equals
                (startTag))) {
            return null;
        }

        // Row tag must be the first tag in the row
        if (type == LogicType.ROW && startCol != 0) {
            throw new LogicTagException("Row logic tag must start in the first column",
                    100, startTag);
        }

        final LogicGroup group = new LogicGroup(startTag, type);
        // The start tag is registered as having no block yet; findEndPosition flips it to true
        // once a block is created.
        currentStartLogicTags.put(startTag, false);

        if (parentGroup != null) {
            CellRange parentBounds = parentGroup.getBounds();
            // Child starting in the parent's start row but in another cell of a block
            // parent belongs to the parent's parent group instead
            if (startRow == parentBounds.startRow &&
                    startCol != parentBounds.startCol &&
                    parentGroup.getType() == LogicType.BLOCK) {
                LogicGroup trueParent = parentGroup.getParent();
                if (trueParent != null) {
                    group.setParent(trueParent);
                    trueParent.addChild(group);
                }
            } else {
                group.setParent(parentGroup);
                parentGroup.addChild(group);
                parentBlock.addChildGroup(group);
            }
        }

        // Initially set the ranges to the start tag cell
        group.setBounds(startRow, startCol, -1, -1);

        TagPosition endTagPos = findEndPosition(group, startTag, type,
                startRow, startCol, visited, takenEndLogicTags,
                currentStartLogicTags, logicGroups);

        group.setEndTag(endTagPos.endTag);
        group.setBounds(startRow, startCol, endTagPos.row, endTagPos.col);

        // Range expansion is needed for cell-based groups
        if (group.getType() == LogicType.BLOCK) {
            for (LogicBlock block : group.getBlocks()) {
                block.setBounds(block.getBounds().startRow, block.getBounds().startCol, endTagPos.row, block.getBounds().endCol);
            }
            linkChildGroups(group);
        }
        return group;
    }

    /**
     * Starting from the current tag, this iterates through the source table looking for the appropriate end tag.
     * It sets up and establishes the LogicBlocks in this LogicGroup along the way.
     * @param currentGroup The current logic group to find the end position for
     * @param startTag The starting tag in the cell
     * @param type The type of LogicType of this group
     * @param rowInd Starting row of logic tag
     * @param colInd Starting col of logic tag
     * @param visited The table's visited elements
     * @param takenEndLogicTags The set of end logic tags which have been used to make a complete LogicBlock
     * @param currentStartLogicTags The set of start logic tags which have been found while iterating through the table
     * @param logicGroups The logic groups already built
     * @return The tag position of the end tag found
     * @throws TagException Each set up block must be followed up with the correct mid/end tag
     */
    private TagPosition findEndPosition(LogicGroup currentGroup, BaseTag startTag,
                                        LogicType type, int rowInd, int
                                                colInd, boolean[][] visited,
                                        Set<BaseTag> takenEndLogicTags,
                                        Map<BaseTag, Boolean>
                                                currentStartLogicTags, List<LogicGroup>
                                                logicGroups) throws TagException {

        // Initialize search ranges based on tag's position
        int rowStart = rowInd;
        // The scan runs from the start cell to the table's last row.
        int rowEnd = table.getRowCount();
        int colStart = colInd;
        int colEnd = table.getColumnCount();

        LogicBlock prevLogicBlock = null;
        LogicBlock currentLogicBlock = new LogicBlock(startTag,
                currentGroup, rowInd, colInd);
        currentLogicBlock.setContentBefore(isContentBeforeTag(startTag));

        TagPosition endTagPosition = null;
        for (int r = rowStart; r < rowEnd; r++) {
            // Non-block groups scan whole rows after the first; block groups keep starting at the
            // group's column, e.g. a group starting at (2,3) scans only columns 3 onward in later
            // rows.
            if (type != LogicType.BLOCK && r > rowStart) {
                colStart = 0;
                colEnd = table.getColumnCount();
            }

            // Mark end column based on row scope. E.g. we don't want to process cell 1 for row 2 if row 2 only has 1 cell
            final int endColForRow = table.getRow(r).getCellCount();

            for (int c = colStart; c < colEnd; c++) {
                // The start cell itself is not yet visited, since buildLogicGroups marks it only
                // after this scan.
                if (visited[r][c] || c >= endColForRow) {
                    continue;
                }

                final ElementCell cell = table.getRow(r).getCell(c);
                final List<BaseTag> tagsInCell = cell.getTags(ALL_TAG_TYPES);
                // The nesting level is per cell; it restarts at zero for every cell scanned.
                int nestingLevel = 0;
                for (BaseTag tag : tagsInCell) {
                    // Tags already started or already claimed as end tags are passed over.
                    if (currentStartLogicTags.containsKey(tag) || takenEndLogicTags.contains(tag)) {
                        continue;
                    }

                    if (ArrayUtils.contains(START_TAG_TYPES, tag.getXmlType())) {
                        // The level is raised before the call, so a start tag normally becomes a
                        // group nested in currentGroup. Only after this cell's matching end tag
                        // has dropped the level to -1 does a following start tag bring it back to
                        // 0 and form a separate top-level group. E.g. a cell holding end-if then
                        // if yields a sibling group, not a child.
                        nestingLevel++;
                        nestingLevel = handleNestedStartTag(cell, tag, currentGroup,
                                currentLogicBlock, r, c, rowInd, colInd, takenEndLogicTags,
                                currentStartLogicTags, visited, logicGroups, nestingLevel);
                    }

                    if (ArrayUtils.contains(MID_TAG_TYPES, tag.getXmlType()) ||
                            ArrayUtils.contains(END_TAG_TYPES, tag.getXmlType())) {
                        // After this group's end is found, a further mid or end tag in the same
                        // cell is an error for a top-level group once the level is negative.
                        if (endTagPosition == null) {
                            EndTagResult endTagRet = matchEndTag(cell, startTag, tag, currentGroup,
                                    currentLogicBlock, prevLogicBlock, r, c, rowInd, colInd, takenEndLogicTags);
                            if (endTagRet.getEndPosition() != null) {
                                if (endTagRet.hasCreatedBlock()) {
                                    // Mark the start tag as having created its block
                                    currentStartLogicTags.replace(currentGroup.getStartTag(), true);
                                }
                                endTagPosition = endTagRet.getEndPosition();
                                nestingLevel--;
                                // Counts the registered start tags that have not yet produced a
                                // block. If one is still open and this tag is a true end tag, the
                                // method returns at once. The rest of the cell is then not scanned
                                // and the cell is not marked visited, so an enclosing scan reaches
                                // those tags again.
                                int numActiveStartTags = (int) currentStartLogicTags.entrySet().stream()
                                        .filter(entry -> !entry.getValue()).count();
                                if (ArrayUtils.contains(END_TAG_TYPES, endTagPosition.endTag.getXmlType()) && numActiveStartTags > 0) {
                                    return endTagPosition;
                                }
                            } else if (endTagRet.hasCreatedBlock()) {
                                // A mid tag closes the current block and opens the next one at the
                                // mid tag's cell; the closed block is kept for the transition
                                // check and the start bounds.
                                prevLogicBlock = currentLogicBlock;
                                currentLogicBlock = new LogicBlock(tag,
                                        currentGroup, r, c);
                                currentLogicBlock.setContentBefore(isContentBeforeTag(tag));
                            }
                        } else if (nestingLevel < 0 && currentGroup.getParent() == null) {
                            // If an end tag was already found but another one exists
                            throw new LogicTagException("End tag placed after " +
                                    "an end tag with no " +
                                    "correlating start tag.",
                                    100, tag);
                        }
                    }
                }
                visited[r][c] = true;
                if (endTagPosition != null) {
                    return endTagPosition;
                }

                // Mark horizontally merged cells as visited (we can skip them later)
                if (cell.isMerged()) {
                    // Columns are counted from the cell's own column index, e.g. a cell at column
                    // 2 merged over 3 marks columns 2, 3 and 4.
                    int numHorzMerge = cell.getMergeCount();
                    for (int i = 0; i < numHorzMerge; i++) {
                        int index = cell.getColumnIndex() + i;
                        visited[r][index] = true;
                    }
                }
            }
        }

        // Only content logic groups may end outside the table
        if (type != LogicType.CONTENT) {
            throw new LogicTagException("End tag must be inside the table for logic group type: " +
                    type, 100, startTag);
        }

        return resolveEndTagChain(startTag, currentGroup, currentLogicBlock,
                prevLogicBlock, rowInd, colInd, takenEndLogicTags);
    }

    /**
     * Checks if the found nested start tag is a new logic group or child tag to the current logic block
     * @param cell The cell currently being processed
     * @param startTag The start tag found in the cell
     * @param currentGroup The group currently being built
     * @param currentLogicBlock The current logic block being processed in the group
     * @param r The current row index for tag
     * @param c The col index for tag
     * @param rowInd The start row index to start the table scan
     * @param colInd The start col index to start the table scan
     * @param takenEndLogicTags The end logic tags which have already been assigned to a block. Updated/returned
     * @param currentStartLogicTags The set of start logic tags which have been found while iterating through the table
     * @param visited The 2D array which tracks whether a table cell has been visited
     * @param nestingLevel The number of start tags found that have not been matched with an end tag yet. When this is
     *                     not 0, a nested group is created for the cell instead of a new top level group
     * @return The updated nesting level
     * @throws TagException The nested start tag created an invalid group
     */
    private int handleNestedStartTag(ElementCell cell, BaseTag startTag, LogicGroup currentGroup,
                                     LogicBlock currentLogicBlock, int r, int c, int rowInd,
                                     int colInd, Set<BaseTag> takenEndLogicTags,
                                     Map<BaseTag, Boolean> currentStartLogicTags,
                                     boolean[][] visited, List<LogicGroup> logicGroups, int nestingLevel)
            throws TagException {
        // Verify that we aren't processing the same logic tag again
        if (startTag == currentGroup.getStartTag() ||
                logicGroups.stream().anyMatch(group -> group.getStartTag().equals(startTag))) {
            return nestingLevel;
        }

        if (nestingLevel != 0) {
            LogicGroup nestedGroup = createStartGroupInCell(cell, currentGroup, currentLogicBlock,
                    r, c, rowInd, colInd, takenEndLogicTags, currentStartLogicTags,
                    visited, logicGroups);
            if (nestedGroup != null) {
                logicGroups.add(nestedGroup);
                // The level drops only when a nested group was created; a top-level group always
                // drops it.
                nestingLevel--;
            }
        } else {
            LogicGroup logicGroup = createLogicGroup(startTag, r, c, null,
                    null, visited, takenEndLogicTags, currentStartLogicTags,
                    logicGroups);

            nestingLevel--;
            if (logicGroup != null) {
                logicGroups.add(logicGroup);
            }
        }
        return nestingLevel;
    }

    /**
     * The end position is set only when the group closed on a true end tag; blockCreated is true
     * whenever a mid or end tag was accepted.
     */
    class EndTagResult {
        private TagPosition endPosition;
        private boolean blockCreated;

        EndTagResult(TagPosition endTagPos, boolean createdBlock) {
            endPosition = endTagPos;
            blockCreated = createdBlock;
        }

        public TagPosition getEndPosition() {
            return endPosition;
        }

        public boolean hasCreatedBlock() {
            return blockCreated;
        }
    }

    /**
     * Checks if passed in end tag matches the current logic block/group being built
     * @param cell The current cell being processed
     * @param startTag The start logic tag of the current logic block being built
     * @param endTag The end logic tag found in the cell currently being processed
     * @param currentGroup The logic group currently being built
     * @param currentLogicBlock The logic block currently being built
     * @param prevLogicBlock The logic block prior to the current logic block
     * @param r The table row index
     * @param c The table column index
     * @param rowInd The row index at which the logic block starts
     * @param colInd The col index at which the logic block starts
     * @param takenEndLogicTags The end logic tags which have already been assigned. Updated/returned
     * @return An end result that stores the end position if the group ends at the tag, and whether
     * a block was set up
     * @throws LogicTagException Invalid logic block encountered
     */
    private EndTagResult matchEndTag(ElementCell cell, BaseTag startTag, BaseTag endTag, LogicGroup currentGroup,
                                     LogicBlock currentLogicBlock, LogicBlock prevLogicBlock, int r, int c,
                                     int rowInd, int colInd, Set<BaseTag> takenEndLogicTags)
            throws LogicTagException {
        TagPosition endTagPosition = matchEndTagPosition(cell, endTag, startTag, r, c,
                rowInd, colInd, takenEndLogicTags);
        if (endTagPosition == null) {
            return new EndTagResult(null, false);
        }

        if (prevLogicBlock != null) {
            // The previous block ended at a mid tag, so its end type is the type that opened the
            // current block; VALID_TRANSITIONS must list the current tag's type for it.
            int prevEndTagType = prevLogicBlock.getEndTag().getXmlType();
            int currentEndTagType = endTag.getXmlType();
            if (!ArrayUtils.contains(LogicBlock.VALID_TRANSITIONS.get(prevEndTagType), currentEndTagType)) {
                throw new LogicTagException("Invalid logic block setup." +
                        " End tag type: " + currentEndTagType +
                        " is not valid after start tag type: " +
                        prevEndTagType, 100,
                        endTag);
            }
        }

        // The start passed here is the block's own; linkLogicBlock replaces it with the previous
        // block's end when one exists.
        linkLogicBlock(currentGroup, currentLogicBlock, prevLogicBlock,
                currentLogicBlock.getBounds().startRow, currentLogicBlock.getBounds().startCol, r, c, endTag);

        // If ends with end tag, return end tag block
        if (ArrayUtils.contains(END_TAG_TYPES, endTag.getXmlType())) {
            return new EndTagResult(endTagPosition, true);
        }
        return new EndTagResult(null, true);
    }

    /**
     * Checks whether the cell at hand only contains a sole start tag with no other logic tags present
     * @param cell The cell to check
     * @param startTag The current start tag
     * @return Whether the start tag in the cell is a sole start tag or not
     */
    private boolean isSoleStartTag(ElementCell cell, BaseTag startTag) {
        List<BaseTag> startTags = cell.getTags(START_TAG_TYPES);
        if (startTags.size() == 1) {
            if (startTags.get(0).equals(startTag)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Continually searches for end tags after the current end tag to set up the logic blocks for a logic tag
     * that ends outside the table.
     * @param startTag The logic tag
     * @param currentGroup The current logic group
     * @param currentLogicBlock The current logic block to be set up
     * @param prevLogicBlock The previous logic block set up
     * @param rowInd The current row index
     * @param colInd The current col index
     * @param takenEndLogicTags The already found end tags
     * @return The end position of the last logic block
     * @throws TagException No endTag found
     */
    private TagPosition resolveEndTagChain(BaseTag startTag,
                                           LogicGroup currentGroup,
                                           LogicBlock currentLogicBlock,
                                           LogicBlock prevLogicBlock, int rowInd, int colInd,
                                           Set<BaseTag> takenEndLogicTags)
            throws TagException {
        BaseTag currentStartTag = startTag;
        BaseTag endTag;
        do {
            // Each pass rescans from the element after the table. Taken tags are skipped, so each
            // pass reaches the next unclaimed else or end-if.
            endTag = findEndTagAfter(table.getNext(), currentStartTag,
                    takenEndLogicTags);
            linkLogicBlock(currentGroup, currentLogicBlock, prevLogicBlock,
                    rowInd, colInd, CellRange.OUTSIDE_TABLE, CellRange.OUTSIDE_TABLE, endTag);
            TagPosition endTagPosition = new TagPosition(endTag, CellRange.OUTSIDE_TABLE, CellRange.OUTSIDE_TABLE);
            if (ArrayUtils.contains(END_TAG_TYPES, endTag.getXmlType())) {
                takenEndLogicTags.add(endTag);
                return endTagPosition;
            }
            // A mid tag is added to the taken set only on the next pass, as currentStartTag. Until
            // then, findEndTagAfter's equality check against the current start tag keeps it from
            // matching itself. On the first pass this line adds the group's own start tag.
            takenEndLogicTags.add(currentStartTag);
            prevLogicBlock = currentLogicBlock;
            currentStartTag = endTagPosition.endTag;
            currentLogicBlock = new LogicBlock(currentStartTag,
                    currentGroup, CellRange.OUTSIDE_TABLE, CellRange.OUTSIDE_TABLE);
            currentLogicBlock.setContentBefore(isContentBeforeTag(startTag));
            currentLogicBlock.setEndRow(CellRange.OUTSIDE_TABLE);

        } while (endTag != null);
        throw new LogicTagException("End tag not found for start tag: " +
                startTag, 101, startTag);
    }

    /**
     * Links the block with its set up group, and sets its end positions
     * @param currentLogicGroup The current logic group
     * @param currentLogicBlock The current logic block
     * @param prevLogicBlock The previous logic block
     * @param startRow The row index to start the search
     * @param startCol The col index to start the search
     * @param endRow The row index to end the search
     * @param endCol The col index that marks the search end
     * @param endTag The current end tag
     */
    private void linkLogicBlock(LogicGroup currentLogicGroup, LogicBlock currentLogicBlock, LogicBlock prevLogicBlock,
                                int startRow, int startCol, int endRow, int endCol, BaseTag endTag) {
        if (prevLogicBlock != null) {
            currentLogicBlock.linkBlock(prevLogicBlock);
        }

        // A block ended by a mid tag ends in the column before the mid tag
        if (currentLogicGroup.getType() == LogicType.BLOCK
                && ArrayUtils.contains(MID_TAG_TYPES, endTag.getXmlType())) {
            // Example: an else in column 4 ends its block in column 3.
            endCol--;
        }

        // A following block starts at the previous block's end cell; a block group adds one
        // column, e.g. a previous end in column 3 starts the next block in column 4.
        if (prevLogicBlock != null) {
            startRow = prevLogicBlock.getBounds().endRow;
            startCol = prevLogicBlock.getBounds().endCol;
            // E.g. A block ends at column 0 but next block straddles column 0 and 1
            if (currentLogicGroup
                    .getType() == LogicType.BLOCK) {
                startCol++;
            }
        }
        currentLogicBlock.setBounds(startRow, startCol, endRow, endCol);
        currentLogicBlock.setGroup(currentLogicGroup);
        currentLogicBlock.setEndTag(endTag);

        boolean endTagIsMidLogicTag = ArrayUtils.contains(MID_TAG_TYPES, endTag.getXmlType());
        // Whether content follows the end tag in the cell it ends in
        if (endTagIsMidLogicTag) {
            // A block ending at a mid tag never has content after its end tag.
            currentLogicBlock.setContentAfter(false);
        } else {
            currentLogicBlock.setContentAfter(hasContentAfterTag(endTag));
        }
        currentLogicGroup.addBlock(currentLogicBlock);
    }

    /**
     * Compares the currently iterated tag with the logic group being built in order to determine if either the mid or
     * end tag set in the group has been visited. It is essential the method updates the visited Set to maintain
     * consistency in the algorithm iterating through the table.
     * @param cell The cell currently being iterated
     * @param targetEndTag The intended end tag to match with the start tag
     * @param startTag The start tag of the current group & block being constructed
     * @param currentRow The table row currently being iterated
     * @param currentColumn The table column currently being iterated
     * @param startRowInd The row index at which the group/block start
     * @param startColInd The col index at which the group/block start
     * @param takenEndLogicTags The set of current end tags that have be found
     * @return The tag position of the end tag if the passed in end tag was not counted already and is a valid end tag
     * @throws LogicTagException Invalid logic block detected
     */
    private TagPosition matchEndTagPosition(ElementCell cell, BaseTag targetEndTag, BaseTag startTag,
                                            int currentRow, int currentColumn, int startRowInd, int startColInd,
                                            Set<BaseTag> takenEndLogicTags)
            throws LogicTagException {

        // Initialize to true as we always check the end tag if it is in a different cell
        boolean startLogicTagBeforeEndLogicTag = true;

        // In the start cell, the end tag only counts if it comes after the start tag
        if (currentRow == startRowInd &&
                currentColumn == startColInd) {
            // In the start cell, the tags' positions in the cell decide whether the candidate
            // comes after the start tag.
            int startTagIndex = cell.indexOf(startTag);
            int endTagIndex = cell.indexOf(targetEndTag);
            startLogicTagBeforeEndLogicTag = startTagIndex < endTagIndex;
        }

        if (startLogicTagBeforeEndLogicTag &&
                !takenEndLogicTags.contains(targetEndTag)) {

            LogicType type = getLogicGroupType(startTag);

            // Row tag must be the first tag in the row
            if (type == LogicType.ROW && currentColumn != 0) {
                throw new LogicTagException("Row logic tag must start/end in the first column",
                        100, targetEndTag);
            }

            if (type == LogicType.BLOCK &&
                    ArrayUtils.contains(END_TAG_TYPES, targetEndTag.getXmlType()) &&
                    currentColumn < startColInd) {
                throw new LogicTagException("Block logic tag must end after the start tag column",
                        100, targetEndTag);
            }

            // Block mid tags must be in the same row as their matching start/mid tag
            if (type == LogicType.BLOCK &&
                    ArrayUtils.contains(MID_TAG_TYPES, targetEndTag.getXmlType()) &&
                    currentRow != startRowInd) {
                throw new LogicTagException("Block logic tag must end in the same row as the start tag",
                        100, targetEndTag);
            }

            // Add to taken logic tags
            takenEndLogicTags.add(targetEndTag);
            return new TagPosition(targetEndTag, currentRow, currentColumn);
        }
        return null;
    }

    /**
     * Checks a cell for a start tag, in order to create a nested logic group
     * @param cell The cell currently being iterated
     * @param currentGroup The group currently being build
     * @param currentBlock The block currently being build
     * @param currentRow The table row currently being iterated
     * @param currentColumn The table column currently being iterated
     * @param startRowInd The row index at which the group/block start
     * @param startColInd The col index at which the group/block start
     * @param takenEndLogicTags The set of current end tags that have be found
     * @param currentStartLogicTags The set of start logic tags which have been found while iterating through the table
     * @param visited The 2D array which tracks whether a table cell has been visited
     * @param logicGroups A list of already built logic groups
     * @throws TagException Invalid logic group encountered
     */
    private LogicGroup createStartGroupInCell(ElementCell cell, LogicGroup currentGroup, LogicBlock currentBlock,
                                              int currentRow, int currentColumn,
                                              int startRowInd, int startColInd,
                                              Set<BaseTag> takenEndLogicTags,
                                              Map<BaseTag, Boolean> currentStartLogicTags,
                                              boolean[][] visited,
                                              List<LogicGroup> logicGroups)
            throws TagException {
        // The first start tag in the cell that yields a new group is returned; tags already
        // registered in the group's own start cell are skipped.
        List<BaseTag> startLogicTags = cell.getTags(START_TAG_TYPES);
        for (BaseTag tag : startLogicTags) {
            // Verify that we aren't already visited same start tag
            if (currentRow == startRowInd &&
                    currentColumn == startColInd &&
                    currentStartLogicTags
                            .containsKey(tag)) {
                continue;
            } else {
                LogicGroup newGroup = createLogicGroup(tag, currentRow, currentColumn, currentGroup,
                        currentBlock, visited, takenEndLogicTags, currentStartLogicTags,
                        logicGroups);
                if (newGroup != null) {
                    return newGroup;
                }
            }
        }
        return null;
    }

    /**
     * This method scans the XML tree until it finds the next untaken EndIf or Else tag.
     * @param startingElement The current element in the source tree to scan from
     * @param startTag The current start tag of the logic block
     * @param takenEndLogicTags The set of used up end logic tags that have already been found
     * @throws TagException No end tag found
     */
    private BaseTag findEndTagAfter(Element startingElement,
                                    BaseTag startTag,
                                    Set<BaseTag> takenEndLogicTags)
            throws TagException {
        // Depth-first walk of the elements: it enters each body and, when a body runs out, climbs
        // out to the next element after the innermost enclosing body that has one. At body depth 0
        // the walk stops at the last sibling and throws.
        Element nextElem = startingElement;
        int bodyDepth = 0;
        while (nextElem != null) {
            // Get nested table tags if document has been passed in
            if (nextElem instanceof BaseTag &&
                    this.documentData != null) {
                // Every tag passed on the way is added to the tag collector when a report context
                // exists.
                this.documentData.getTagCollector().add((BaseTag) nextElem);
            }

            if ((nextElem instanceof EndIfTag || nextElem instanceof ElseTag) &&
                    !takenEndLogicTags.contains(nextElem) &&
                    !nextElem.equals(startTag)) {
                return (BaseTag) nextElem;
            } else if (nextElem instanceof IElementBody) {
                nextElem = ((IElementBody) nextElem).getBody().getFirst();
                bodyDepth++;
            } else if (bodyDepth > 0 && nextElem.getNext() == null) {
                while (bodyDepth > 0 && nextElem.getNext() == null) {
                    bodyDepth--;
                    nextElem = nextElem.getParent();
                }
                nextElem = nextElem.getNext();
            } else {
                nextElem = nextElem.getNext();
            }
        }
        throw new LogicTagException("End tag not found for tag id: " +
                startTag.getAttribute("id") +
                ". Ensure End Tag is not in a different table",
                101, startTag);
    }

    /**
     * Scans within tag body to check if the child tag is nested within the scope of its parent body
     * @param baseElem The current element
     * @param childTag The potential child tag that is being iterated to
     * @param parentTag The parent tag defining the body
     * @return Whether the body of the parent contains the child tag
     */
    private boolean isTagInBody(final Element baseElem,
                                final BaseTag childTag,
                                final BaseTag parentTag) {
        if (baseElem instanceof ElementPara) {
            Element childElem = ((ElementPara) baseElem).getBody().getFirst();
            while (childElem != null) {
                if (childElem == childTag) {
                    return true;
                } else if (childElem instanceof IElementBody) {
                    return isTagInBody(childElem, childTag, parentTag);
                }
                // If parent tag encountered, no reason to scan further
                if (childElem == parentTag) {
                    return false;
                }
                childElem = childElem.getNext();
            }
        }
        return false;
    }

    /**
     * Loops through logic blocks and adds child group to each block
     * @param group The group containing the logic block (based on IF tag)
     */
    private void linkChildGroups(LogicGroup group) {
        // Place child groups within blocks based on location
        for (LogicGroup childGroup : group.getChildren()) {
            // Each child is registered with every block: as a child of a block containing its
            // start cell, and as an external group of every other block. E.g. with blocks on
            // columns 0..2 and 3..5, a child starting at (1,4) belongs to the second block and is
            // external to the first.
            CellRange bounds = childGroup.getBounds();
            for (LogicBlock groupBlock : group.getBlocks()) {
                if (groupBlock.contains(bounds.startRow, bounds.startCol)) {
                    groupBlock.addChildGroup(childGroup);
                } else {
                    groupBlock.addExternalGroup(childGroup);
                }
            }
        }
    }

    /**
     * Checks if the tree consists of inactive groups
     * @return Whether the tree contains only inactive groups
     */
    public boolean allGroupsInactive() {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return isTreeInactive(root);
    }

    /**
     * Walk through the groups enclosed by the breaking group, reset them and offset their row positions.
     * @param breakingGroup The ForEach group associated with a page break
     * @param rowOffset how much to offset by
     */
    public void offsetRowsAfter(ForEachGroup breakingGroup, int rowOffset) {
        offsetGroupRows(groupTree.getRoot(), rowOffset, breakingGroup);
    }

    private void offsetGroupRows(TreeNode<LogicGroup> node, final int rowOffset,
                                 final ForEachGroup breakingGroup) {
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicGroup group = child.getData();
            // A group is reset only when the breaking for-each appears in its parent for-each
            // chain. It becomes inactive, unfinished and unmatched, and its blocks become inactive
            // and unmet.
            if (isEnclosedBy(group.getParentForEach(), breakingGroup)) {
                group.setActive(false);
                group.setFinished(false);
                group.setMatched(false);

                // Current bounds are always rebuilt from the stored bounds plus the offset, never
                // from the current bounds. A later call with a new offset therefore replaces the
                // shift rather than adding to it. E.g. bounds rows 2..4 with offset 10 give
                // current rows 12..14 on every call.
                applyRowOffset(group.getBounds(), rowOffset, group::setCurrentBounds);
                for (LogicBlock block : group.getBlocks()) {
                    block.setActive(false);
                    block.setConditionMet(false);
                    applyRowOffset(block.getBounds(), rowOffset, block::setCurrentBounds);
                }
            }
            // Descends into every child, including children of groups that were not reset, so
            // enclosed groups deeper in the tree are still found.
            offsetGroupRows(child, rowOffset, breakingGroup);
        }
    }

    private boolean isEnclosedBy(ForEachGroup enclosingForeach, ForEachGroup breakingGroup) {
        // The chain includes the starting group itself; a null start returns false.
        while(enclosingForeach != null) {
            if (enclosingForeach == breakingGroup) {
                return true;
            }
            enclosingForeach = enclosingForeach.getParent();
        }
        return false;
    }

    private void applyRowOffset(CellRange initial, int rowOffset, BoundsSetter setter) {
        if (initial == null) {
            return;
        }
        setter.set(offsetRow(initial.startRow, rowOffset), initial.startCol, offsetRow(initial.endRow, rowOffset),
                initial.endCol);
    }

    private static int offsetRow(int row, int offset) {
        // The sentinel for an end after the table is never offset.
        return row == CellRange.OUTSIDE_TABLE ? row : row + offset;
    }

    private boolean isTreeInactive(TreeNode<LogicGroup> node) {
        if (!node.getData().isRoot()) {
            if (node == null) {
                return true;
            }
            final LogicGroup group = node.getData();
            if (group.isActive()) {
                return false;
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            boolean result = isTreeInactive(child);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether all logic groups in the tree are finished
     * @return whether all groups are finished or not
     */
    public boolean allGroupsFinished() {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return isTreeFinished(root);
    }

    private boolean isTreeFinished(TreeNode<LogicGroup> node) {
        if (node == null) {
            return true;
        }
        // The placeholder root's own finished flag is not consulted.
        if (!node.getData().isRoot()) {
            final LogicGroup group = node.getData();
            if (!group.isFinished()) {
                return false;
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            boolean result = isTreeFinished(child);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    private void linkRootGroups(List<LogicGroup> logicGroups) {
        TreeNode<LogicGroup> rootNode = groupTree.getRoot();
        for (LogicGroup group : logicGroups) {
            // Only depth-0 groups are attached directly; nested groups enter the tree through
            // their parent's children in addGroupNode.
            if (group.getDepth() == 0) {
                addGroupNode(rootNode, group);
            }
        }
    }

    private void addGroupNode(TreeNode<LogicGroup> rootNode, LogicGroup group) {
        TreeNode<LogicGroup> node = new TreeNode<>(group);
        rootNode.addChild(node);

        for (LogicGroup childGroup : group.getChildren()) {
            addGroupNode(node, childGroup);
        }
    }

    /**
     * For each logic group/block, determine whether it contains a valid nesting (e.g. can't split a row between blocks)
     * @param logicGroups The logic groups to check
     * @throws LogicTagException An invalid logic group was set up
     */
    private void validateNesting(final List<LogicGroup> logicGroups)
            throws LogicTagException {
        // Every ordered pair is checked, so each overlap test runs in both directions.
        for(LogicGroup parentGroup : logicGroups) {
            for(LogicGroup otherGroup : logicGroups) {
                if (parentGroup != otherGroup &&
                        parentGroup.getType() == LogicType.BLOCK
                        && otherGroup.getParent() == parentGroup) {
                    validateNestedGroup(parentGroup, otherGroup);
                } else if (parentGroup != otherGroup) {
                    validateOverlap(parentGroup, otherGroup);
                }
            }
        }
    }

    private void validateNestedGroup(LogicGroup parentGroup, LogicGroup otherGroup) throws
            LogicTagException {
        if (parentGroup.getType() == LogicType.BLOCK) {
            List<LogicBlock> parentBlocks = parentGroup.getBlocks();
            CellRange childBounds = otherGroup.getBounds();
            boolean isContained = false;
            for (LogicBlock parentBlock : parentBlocks) {
                // A row child must end above the block's end row. A content child is checked cell
                // by cell, and a block child must fit the block's rectangle. One containing block
                // is enough.
                if (otherGroup.getType() == LogicType.ROW) {
                    if (isChildWithinParent(parentBlock.getCurrentBounds(), childBounds)) {
                        isContained = true;
                    }
                } else if (otherGroup.getType() == LogicType.CONTENT) {
                    if (isChildInsideCells(parentBlock.getCurrentBounds(), childBounds)) {
                        isContained = true;
                    }
                } else if (otherGroup.getType() == LogicType.BLOCK){
                    if (isChildInsideBlock(parentBlock.getCurrentBounds(),
                            childBounds, parentBlock.getType() == LogicType.CONTENT)) {
                        isContained = true;
                    }
                }
            }
            if (!isContained) {
                // The error points at the parent's start tag, not the child's.
                throw new LogicTagException("Invalid logic group nesting." +
                        " Logic group cannot be nested within a block group",
                        102,
                        parentGroup.getStartTag());
            }
        }
    }

    private void validateOverlap(LogicGroup groupA, LogicGroup groupB) throws LogicTagException {
        if (groupA.getType() == LogicType.BLOCK && groupB.getType() == LogicType.BLOCK) {
            if (groupA.getChildren().contains(groupB) || groupB.getChildren().contains(groupA)) {
                return;
            }

            CellRange groupABounds = groupA.getBounds();
            CellRange groupBBounds = groupB.getBounds();

            // Block groups whose row ranges overlap must share both start and end rows, e.g. rows
            // 1..3 beside rows 1..3 pass, rows 1..3 and 2..5 throw, and rows 1..3 and 4..6 do not
            // overlap.
            if (groupABounds.startRow <= groupBBounds.endRow &&
                    groupABounds.endRow >= groupBBounds.startRow) {
                if (groupABounds.startRow == groupBBounds.startRow &&
                        groupABounds.endRow == groupBBounds.endRow) {
                    return;
                }
                throw new LogicTagException("Invalid logic group placement. " +
                        "Block-Type Logic groups cannot overlap. Adjacent " +
                        "groups must start/end on same rows",
                        102,
                        groupA.getStartTag());
            }
        }
    }

    private boolean matchesExpansion(final ForEachGroup expansionGroup,
                                     final LogicBlock logicBlock) {
        if (expansionGroup.getType() == GroupType.ROW) {
            return matchesRowExpansion(expansionGroup, logicBlock);
        } else if (expansionGroup.getType() == GroupType.LEGACY) {
            return matchesLegacyExpansion(expansionGroup, logicBlock);
        }
        else if (expansionGroup.getType() == GroupType.COLUMN) {
            return matchesColumnExpansion(expansionGroup, logicBlock);
        }
        else if (expansionGroup.getType() == GroupType.ROW_BLOCK) {
            return matchesRowBlockExpansion(expansionGroup, logicBlock);
        }
        // Any other for-each type is reported as a mismatch, which makes checkNodeExpansion throw.
        return false;
    }

    /**
     * Check if expansion is valid based on the current Logic Group
     * @param expansionGroup current group being matched
     * @param logicBlock current Logic Group being matched
     * @return boolean determining if expansion group matches
     */
    private boolean matchesRowExpansion(ForEachGroup expansionGroup,
                                        LogicBlock logicBlock) {
        final CellRange expansionBounds = expansionGroup.getInitialRange();
        final CellRange logicBounds = logicBlock.getBounds();

        // False means the two ranges are disjoint, so they are accepted without any link.
        if (!isExpansionOrdered(expansionGroup, logicBlock)) {
            return true;
        }

        boolean isBlockTypeLogicBlock = logicBlock.getGroup() != null &&
                logicBlock.getGroup().getType() == LogicType.BLOCK;

        if (isChildInRowRange(expansionBounds, logicBounds,
                isBlockTypeLogicBlock)) {
            // Logic nested in the expansion is recorded on the logic group; an expansion nested in
            // the logic is recorded on the block.
            logicBlock.getGroup().setParentForEach(expansionGroup);
            return true;
        } else if (isChildWithinParent(logicBounds, expansionBounds)) {
            logicBlock.addForEachGroup(expansionGroup);
            return true;
        }
        else if (matchesStartCell(expansionBounds, logicBounds, expansionGroup, logicBlock)) {
            return true;
        }
        else if (matchesEndCell(expansionBounds, logicBounds, expansionGroup, logicBlock)) {
            return true;
        }
        else return false;
    }
    /**
     * Takes the expansion group and logic group whose start cell is the same, determines best fit
     * @param expansionBounds The cellRange of expansion group.
     * @param logicBounds The cellrange of logic block
     * @param expansionGroup The expansionGroup being matched
     * @param logicBlock the logic block being matched
     * @return boolean determining if they match and if so where should the expansion group nest
     */
    private boolean matchesStartCell(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.startRow == expansionBounds.startRow &&
                logicBounds.startCol == expansionBounds.startCol) {
            final ElementCell startCell = table.getRow(expansionBounds.startRow)
                    .getCell((expansionBounds.startCol));
            int expansionStartIndex = startCell.indexOf(expansionGroup
                    .getStartTag());
            int logicStartIndex = startCell.indexOf(logicBlock.getStartTag());

            // In a shared start cell, the tag that comes first is the outer one. The link is
            // stored before the end order is checked.
            if (expansionStartIndex < logicStartIndex) {
                logicBlock.getGroup().setParentForEach(expansionGroup);
                return checkEndCellOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
            } else {
                logicBlock.addForEachGroup(expansionGroup);
                return checkStartCellOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
            }
        }
        return false;
    }
    /**
     * Takes the expansion group and logic group whose end cell is the same, determines best fit
     * @param expansionBounds cellRange of expansion group
     * @param logicBounds cellRange of current logic block
     * @param expansionGroup expansion group being matched
     * @param logicBlock logic block being matched
     * @return boolean determining is there is a match
     */
    private boolean matchesEndCell(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.endRow == expansionBounds.endRow &&
                logicBounds.endCol == expansionBounds.endCol) {
            final ElementCell endCell = table
                    .getRow(expansionBounds.endRow)
                    .getCell((expansionBounds.endCol));
            int expansionEndIndex = endCell.indexOf(expansionGroup.getEndTag());
            int logicEndIndex = endCell.indexOf(logicBlock.getEndTag());
            if (expansionEndIndex > logicEndIndex) {
                logicBlock.getGroup().setParentForEach(expansionGroup);
                return checkEndCellOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
            } else {
                logicBlock.addForEachGroup(expansionGroup);
                return checkStartCellOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
            }
        }
        return false;
    }

    /**
     *
     * @param expansionBounds cellRange of expansion group
     * @param logicBounds cellRange of logic block
     * @param expansionGroup expansion group being matched
     * @param logicBlock logic block being matched
     * @return boolean for checking the order of tags
     */
    private boolean checkEndCellOrder(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        final ElementCell endCell = table
                .getRow(expansionBounds.endRow)
                .getCell((expansionBounds.endCol));
        int expansionEndIndex = endCell.indexOf(expansionGroup.getEndTag());
        int logicEndIndex = endCell.indexOf(logicBlock.getEndTag());

        // Logic group ends in a later row than the expansion group
        if (logicBounds.endRow > expansionBounds.endRow)
            return false;

        else if (logicBounds.endRow >= expansionBounds.endRow && logicBounds.endCol >= expansionBounds.endCol) {
            // Same end cell: the logic end tag must come first
            if (logicBounds.endRow == expansionBounds.endRow && logicBounds.endCol == expansionBounds.endCol && logicEndIndex < expansionEndIndex)
                return true;
            return false;
        }

        return true;
    }

    /**
     *
     * @param expansionBounds cellrange of expansion group
     * @param logicBounds cellrange of logicblock
     * @param expansionGroup expansion group being matched
     * @param logicBlock logic block being matched
     * @return boolean for checking the order of tags
     */
    private boolean checkStartCellOrder(CellRange expansionBounds, CellRange logicBounds, ForEachGroup expansionGroup, LogicBlock logicBlock) {
        final ElementCell endCell = table
                .getRow(logicBounds.endRow)
                .getCell((logicBounds.endCol));
        int expansionEndIndex = endCell.indexOf(expansionGroup.getEndTag());
        int logicEndIndex = endCell.indexOf(logicBlock.getEndTag());

        // Expansion group ends in a later row than the logic group
        if (expansionBounds.endRow > logicBounds.endRow)
            return false;

        else if (expansionBounds.endRow >= logicBounds.endRow && expansionBounds.endCol >= logicBounds.endCol) {
            // Same end cell: the expansion end tag must come first
            if (expansionBounds.endRow == logicBounds.endRow && expansionBounds.endCol == logicBounds.endCol && expansionEndIndex < logicEndIndex) {
                // The expansion is recorded on the block only when the order check succeeds.
                logicBlock.addForEachGroup(expansionGroup);
                return true;
            }
            return false;
        }

        logicBlock.addForEachGroup(expansionGroup);
        return true;
    }

    /**
     * method for checking a legacy expansion cell
     * @param expansionGroup current expansion group
     * @param logicBlock current logic group
     * @return boolean for determining if match and positioning of expansion
     */
    private boolean matchesLegacyExpansion(final ForEachGroup expansionGroup,
                                           final LogicBlock logicBlock) {
        final CellRange expansionBounds = expansionGroup.getInitialRange();
        final CellRange logicBounds = logicBlock.getBounds();
        // Disjoint ranges are accepted without a link. Partial overlaps that fit neither way are
        // also accepted.
        if (!(expansionBounds.overlaps(logicBounds) || logicBounds.overlaps(expansionBounds))) {
            return true;
        }
        if (isChildInsideCells(expansionBounds, logicBounds) &&
                (checkParentChildOrder(expansionBounds, logicBounds, table,
                        expansionGroup, logicBlock))) {
            logicBlock.getGroup().setParentForEach(expansionGroup);
            return true;
        } else if (isChildInsideCells(logicBounds, expansionBounds)) {
            if (checkParentChildOrder(
                    logicBounds,expansionBounds,table, expansionGroup, logicBlock)) {
                logicBlock.addForEachGroup(expansionGroup);
                return true;
            }
            return false;
        }
        return true;
    }
    private boolean matchesColumnExpansion(
            ForEachGroup expansionGroup,
            LogicBlock logicBlock) {
        final CellRange expansionBounds = expansionGroup.getInitialRange();
        final CellRange logicBounds = logicBlock.getBounds();

        // Row ranges that do not meet at all need no nesting check.
        boolean expandIsBeforeLogicGroup = expansionBounds.startRow < logicBounds.startRow && expansionBounds.endRow < logicBounds.startRow;

        boolean expandIsAfterLogicGroup = expansionBounds.startRow > logicBounds.endRow && expansionBounds.endRow > logicBounds.endRow;

        boolean logicIsBeforeExpandGroup = logicBounds.startRow < expansionBounds.startRow && logicBounds.endRow < expansionBounds.startRow;

        boolean logicIsAfterExpandGroup = logicBounds.startRow > expansionBounds.endRow && logicBounds.endRow > expansionBounds.endRow;


        // Completely separate rows. Bypass.
        if (expandIsBeforeLogicGroup || expandIsAfterLogicGroup || logicIsBeforeExpandGroup || logicIsAfterExpandGroup) {
            return true;
        }

        if (logicBlock.getType() == LogicType.CONTENT) {
            return matchesSpanExpansion(logicBounds, expansionBounds, logicBlock, expansionGroup);
        } else if (logicBlock.getType() == LogicType.ROW) {
            return checkLogicOuter(logicBounds, expansionBounds, logicBlock, expansionGroup);
        } else if (logicBlock.getType() == LogicType.BLOCK) {
            return checkAdjacentBounds(logicBounds, expansionBounds, logicBlock, expansionGroup);
        }

        return false;
    }

    /**
     * Handles the nesting of a content LogicBlock and a ForEachGroup
     * @param logicBounds The cellrange of the block
     * @param expansionBounds The cellrange of the expansion group
     * @param logicBlock The LogicBlock
     * @param expansionGroup The Foreach group
     * @return A boolean of whether the forEach and IfTag match
     */
    private boolean matchesSpanExpansion(CellRange logicBounds, CellRange expansionBounds,
                                         LogicBlock logicBlock, ForEachGroup expansionGroup) {
        // Only rows are compared. When both ranges cover each other the rows are identical; when
        // neither covers the other the overlap is accepted without a link.
        boolean logicGroupIsParent = logicBounds.startRow <= expansionBounds.startRow ;
        logicGroupIsParent = logicGroupIsParent && logicBounds.endRow >= expansionBounds.endRow;

        boolean expansionGroupIsParent = expansionBounds.startRow <= logicBounds.startRow ;
        expansionGroupIsParent = expansionGroupIsParent && expansionBounds.endRow >= logicBounds.endRow;

        // Both span the same rows
        if (logicGroupIsParent && expansionGroupIsParent) {
            return checkLogicStartsOuter(logicBounds, expansionBounds, expansionGroup, logicBlock);
        } else if (expansionGroupIsParent) {
            // Only ForEachGroup spans the rows of the other
            return checkSameCell(logicBounds, expansionBounds, expansionGroup, logicBlock);
        } else if (logicGroupIsParent) {
            // LogicGroup is parent, & ForEach Group nests in it
            expansionGroup.setLogicBlock(logicBlock);
        }
        return true;
    }

    /**
     * Handles selection of LogicBlock when its boundaries are outside the ForEachGroup
     * boundaries
     * @param logicBounds The bounds of the LogicBlock
     * @param expansionBounds The bounds of the Foreach Group
     * @param expansionGroup The ForEachGroup
     * @param logicBlock The LogicBlock
     * @return A boolean of whether the ranges match or not
     */
    private boolean checkLogicStartsOuter(CellRange logicBounds, CellRange expansionBounds,
                                          ForEachGroup expansionGroup, LogicBlock logicBlock) {
        // With identical rows, the logic is outer only when it starts at or left of the
        // expansion's column.
        boolean logicStartsOuter = logicBounds.startRow < expansionBounds.startRow ||
                logicBounds.startCol <= expansionBounds.startCol;
        if (logicStartsOuter) {
            // Both share same start column
            if (logicBounds.startCol == expansionBounds.startCol) {
                return checkCellEndMatch(logicBounds, expansionBounds, expansionGroup, logicBlock);
            }
            // ForEach nests in LogicBlock
            else if (logicBounds.startCol < expansionBounds.startCol) {
                return checkLogicEndOrder(logicBounds, expansionBounds, expansionGroup, logicBlock);
            }
        }
        return false;
    }

    /**
     * Determines if the ForEachGroup will nest in the LogicGroup, depending
     * on which one ends last
     * @param logicBounds The bounds of the LogicBlock
     * @param expansionBounds The bounds of the ForEachGroup
     * @param expansionGroup The ForEachGroup being checked
     * @param logicBlock The LogicBlock being matched
     * @return Whether the ForEachGroup best fit is nested in the LogicBLock
     */
    private boolean checkLogicEndOrder(CellRange logicBounds, CellRange expansionBounds,
                                       ForEachGroup expansionGroup, LogicBlock logicBlock) {
        // Logic Group starts outer, earlier cell & ends after
        if (logicBounds.endCol > expansionBounds.endCol) {
            expansionGroup.setLogicBlock(logicBlock);
            return true;

        }
        // Check if they bounds end within same cell
        else if (logicBounds.endCol == expansionBounds.endCol) {
            return checkCellEndMatch(logicBounds, expansionBounds, expansionGroup, logicBlock);
        }

        return false;
    }

    /**
     * Determines if the ForEachGroup is nested within the LogicBlock, depending on the order of the tags
     * @param logicBounds The bounds of the LogicBlock
     * @param expansionBounds The bounds of the ForEachGroup
     * @param expansionGroup The Foreach group
     * @param logicBlock The LogicBlock
     * @return A boolean of whether the LogicBlock and ForEachGroup match or not
     */
    private boolean checkCellEndMatch(CellRange logicBounds, CellRange expansionBounds,
                                      ForEachGroup expansionGroup, LogicBlock logicBlock) {
        if (!checkParentChildOrder(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
            return false;
        }
        expansionGroup.setLogicBlock(logicBlock);
        return true;
    }

    /**
     * Determines whether the ForEachGroup and LogicBlock match or not, depending on the order of the ranges
     * @param logicBounds The bounds of the LogicGroup
     * @param expansionBounds The Foreach bounds
     * @param expansionGroup The ForEachGroup
     * @param logicBlock The LogicBlock
     * @return A boolean of whether they match or not
     */
    private boolean checkSameCell(CellRange logicBounds, CellRange expansionBounds,
                                  ForEachGroup expansionGroup, LogicBlock logicBlock) {
        // A single-cell logic block nests in the expansion. A single-row block must lie within the
        // expansion's columns, and a multi-row block fails.
        boolean isSameCell = logicBounds.startRow == logicBounds.endRow &&
                logicBounds.startCol == logicBounds.endCol;
        // Same cell so logic group nests in ForEach Group
        if (isSameCell) {
            logicBlock.getGroup().setParentForEach(expansionGroup);
            return true;
        }
        // Same row but different cell
        else if (logicBounds.startRow == logicBounds.endRow ) {
            if (logicBounds.startCol >= expansionBounds.startCol &&
                    logicBounds.endCol <= expansionBounds.endCol) {
                if (!checkParentChildOrder(expansionBounds, logicBounds, table, expansionGroup, logicBlock)) {
                    return false;
                }
                logicBlock.getGroup().setParentForEach(expansionGroup);
                return true;
            }
        }

        return false;
    }

    /**
     * Method for finding the order of group
     * @param logicBounds cellRange of the logic group
     * @param expansionBounds cellrange of the expansion group
     * @param logicBlock the current logic block being evaluted
     * @param expansionGroup the current expansionGroup being evaluated
     * @return boolean for checking the order of tags
     */
    private boolean checkLogicOuter(CellRange logicBounds, CellRange expansionBounds,
                                    LogicBlock logicBlock, ForEachGroup expansionGroup) {
        // Example with expansion rows 3..5: logic on 2..6 nests it, 4..4 fails, 3..6 falls to tag
        // order, 3..5 fails, and 4..7 is accepted without a link.
        boolean logicIsOuter = logicBounds.startRow < expansionBounds.startRow ;
        logicIsOuter = logicIsOuter && logicBounds.endRow > expansionBounds.endRow;
        if (logicIsOuter) {
            expansionGroup.setLogicBlock(logicBlock);
            return true;
        }
        boolean expansionIsOuter = expansionBounds.startRow < logicBounds.startRow ;
        expansionIsOuter = expansionIsOuter && expansionBounds.endRow > logicBounds.endRow;
        // Expansion outer not a valid expansion
        if (expansionIsOuter) {
            return false;
        }
        boolean startsBefore = logicBounds.startRow <=expansionBounds.startRow;
        if (startsBefore) {
            // Check if it doesn't end below.
            if (logicBounds.endRow <= expansionBounds.endRow) {
                return false;
            }
            else {
                if (!checkParentChildOrder(logicBounds,expansionBounds,
                        table, expansionGroup, logicBlock)) {
                    return false;
                }
                expansionGroup.setLogicBlock(logicBlock);
                return true;
            }
        }
        return true;
    }

    /**
     * Method for resolving the order of groups in the same rows
     * @param logicBounds cellrange of logicBlock
     * @param expansionBounds cellrange of expansion group
     * @param logicBlock current logic block being evaluted
     * @param expansionGroup current expansionGroup begin evaluted
     * @return whether the groups match
     */
    private boolean checkAdjacentBounds(CellRange logicBounds, CellRange expansionBounds, LogicBlock logicBlock, ForEachGroup expansionGroup) {
        // Only identical row ranges can pass. Side-by-side columns are accepted, one column range
        // inside the other nests after a tag order check, and a partial column overlap fails.
        if (expansionBounds.startRow ==logicBounds.startRow
                && expansionBounds.endRow ==logicBounds.endRow) {
            // Could be expansion group before or after logicgroup
            boolean validAdjacent = expansionBounds.endCol < logicBounds
                    .startCol || expansionBounds.startCol >
                    logicBounds.endCol;
            if (validAdjacent)
                return true;
            // LogicBlock spans the expansion group, so the expansion group is nested
            else if (expansionBounds.startCol >= logicBounds.startCol &&
                    expansionBounds.endCol <= logicBounds.endCol) {
                if (!checkParentChildOrder(logicBounds,
                        expansionBounds, table, expansionGroup, logicBlock)) {
                    return false;
                }
                logicBlock.addForEachGroup(expansionGroup);
                return true;
            }
            else if (logicBounds.startCol >= expansionBounds.startCol &&
                    logicBounds.endCol<= expansionBounds.endCol) {
                if (!checkParentChildOrder(expansionBounds,
                        logicBounds, table, expansionGroup, logicBlock)) {
                    return false;
                }
                logicBlock.getGroup().setParentForEach(expansionGroup);
                return true;
            }
        }
        return false;
    }

    /**
     * Method for checking the proper expansionGroup for the RowBlock
     * @param expansionGroup The current expansionGroup being processed
     * @param logicBlock The current LogicBlock being evaluted
     * @return boolean to determine if the expansion group and logic group match
     */
    private boolean matchesRowBlockExpansion(ForEachGroup expansionGroup, LogicBlock logicBlock) {
        final CellRange expansionBounds = expansionGroup.getInitialRange();
        final CellRange logicBounds = logicBlock.getBounds();
        // When the expansion contains the logic, only a single-cell content block is accepted.
        boolean expansionIsParent = isChildInsideBlock(expansionBounds, logicBounds, false);
        if (expansionIsParent) {
            if (logicBlock.getType() != LogicType.CONTENT) {
                return false;
            }
            // Expansion is parent to a same cell CONTENT based tag
            if (logicBounds.startRow == logicBounds.endRow && logicBounds.startCol == logicBounds.endCol) {
                logicBlock.getGroup().setParentForEach(expansionGroup);
                return true;
            }
            return false;
        }

        boolean logicIsParent = isChildInsideBlock(logicBounds, expansionBounds, logicBlock
                .getType() == LogicType.CONTENT);
        if (logicIsParent) {
            if (!checkParentChildOrder(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                return false;
            }
            logicBlock.addForEachGroup(expansionGroup);
            return true;
        }
        else if (logicBlock.getType() == LogicType.CONTENT) {
            // A block that neither contains nor is contained is accepted for block type; content
            // and row types go through the overlap checks.
            return checkContentOverlap(logicBounds, expansionBounds);
        } else if (logicBlock.getType() == LogicType.ROW) {
            return checkRowOverlap(logicBounds, expansionBounds);
        }

        return true;
    }

    /**
     * A method for handling valid CONTENT overlaps
     * @param logicBounds cellRange of logic block
     * @param expansionBounds cellRange of foreach block
     * @return boolean to determine if it is valid
     */
    private boolean checkContentOverlap(CellRange logicBounds, CellRange expansionBounds) {
        if (logicBounds.endRow >= expansionBounds.startRow && logicBounds.startRow <= expansionBounds.endRow) {
            // Single cell content logic
            if (logicBounds.startRow == logicBounds.endRow && logicBounds.startCol == logicBounds.endCol) {
                return true;
            }
            // Logic must not end before the expansion's start column
            else if (logicBounds.endCol < expansionBounds.startCol) {
                return false;
            }
        }
        return true;
    }

    /**
     * A method for performing validating overlaps with logic groups
     * @param logicBounds logic block cellrange
     * @param expansionBounds expansion foreach cellrange
     * @return boolean to determine if it is valid
     */
    private boolean checkRowOverlap(CellRange logicBounds, CellRange expansionBounds) {
        // A row block may not share any row with a row-block expansion.
        if (logicBounds.endRow >= expansionBounds.startRow && logicBounds.startRow <= expansionBounds.endRow) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the nesting and tag structure are valid (e.g. for cell-based expansion groups)
     * @param parentBounds The bounds that may have an invalid parent/child relationship
     * @param childBounds The bounds that may have an invalid parent/child relationship
     * @param srcTable The source table
     * @param expansionGroup The expansion group being checked
     * @param logicBlock The logic block being checked
     * @return True if relationship is valid, false otherwise
     */
    private boolean checkParentChildOrder(CellRange parentBounds,
                                          CellRange childBounds,
                                          ElementTable srcTable,
                                          ForEachGroup expansionGroup,
                                          LogicBlock logicBlock) {
        // The expansion side is recognised by reference identity with
        // expansionGroup.getInitialRange(), so callers must pass that very CellRange object. Any
        // other range, even an equal copy, is treated as the logic block's bounds, and the parent
        // and child tags are chosen the other way round.
        boolean parentIsExpansion = parentBounds ==
                expansionGroup.getInitialRange();
        BaseTag childStartTag = parentIsExpansion ? logicBlock.getStartTag() :
                expansionGroup.getStartTag();
        BaseTag childEndTag = parentIsExpansion ? logicBlock.getEndTag() :
                expansionGroup.getEndTag();

        BaseTag parentStartTag = parentIsExpansion ? expansionGroup
                .getStartTag() : logicBlock.getStartTag();
        BaseTag parentEndTag = parentIsExpansion ? expansionGroup.getEndTag()
                : logicBlock.getEndTag();

        // With the same start and end cell, a parent that ends before the child starts is taken as
        // a valid sequence.
        if (CellRange.isSameStartCell(parentBounds, childBounds)
                && CellRange.isSameEndCell(parentBounds, childBounds)) {
            final ElementCell targetCell =
                    srcTable.getRow(parentBounds.startRow).getCell(parentBounds.startCol);
            int childStartTagIndex = targetCell.indexOf(childStartTag);
            int parentEndTagIndex = targetCell.indexOf(parentEndTag);
            // The parent end tag comes before the child start tag in the same cell
            if (parentEndTagIndex < childStartTagIndex) return true;
        }

        // Same start cell: parent start tag must come first
        if (CellRange.isSameStartCell(parentBounds, childBounds)) {
            final ElementCell targetCell =
                    srcTable.getRow(parentBounds.startRow).getCell(parentBounds.startCol);

            int parentStartTagIndex = targetCell.indexOf(parentStartTag);
            int childStartTagIndex = targetCell.indexOf(childStartTag);
            if (parentStartTagIndex > childStartTagIndex) {
                return false;
            }
        }

        // Check if end cell order is valid
        if (CellRange.isSameEndCell(parentBounds, childBounds)) {
            // Block logic that is not the last block is always valid here
            if (!parentIsExpansion &&
                    logicBlock.getType() == LogicType.BLOCK &&
                    !logicBlock.isLastBlock()) {
                return true;
            }

            final ElementCell targetCell =
                    srcTable.getRow(parentBounds.endRow).getCell(parentBounds.endCol);
            int parentEndTagIndex = targetCell.indexOf(parentEndTag);
            int childEndTagIndex = targetCell.indexOf(childEndTag);

            // Child end tag has to come before the parent end tag
            if (parentEndTagIndex < childEndTagIndex) return false;
        }

        // When the ranges share a cell, the siblings after the table are scanned up to either end
        // tag. The order is valid only if a body there holds the child end tag before the parent
        // end tag.
        if (CellRange.sharesCell(parentBounds, childBounds)) {
            Element nextElem = srcTable.getNext();
            while (nextElem != null && nextElem != expansionGroup
                    .getEndTag() && nextElem != logicBlock.getEndTag()) {
                if (nextElem instanceof IElementBody && isTagInBody
                        (nextElem, childEndTag, parentEndTag)) {
                    return true;
                }
                nextElem = nextElem.getNext();
            }
            return false;
        }
        return true;
    }

    /**
     * Once group has been set up, this method checks the nesting of each of its logic blocks
     * against the expansion groups.
     * @param logicGroup The LogicGroup to compare against the expansion tree nodes
     * @param expansionTree The expansion tree to compare with the logic groups
     * @throws LogicTagException An invalid expansion group was found
     */
    private void checkExpansionNesting(final LogicGroup logicGroup,
                                       final Tree<ForEachGroup> expansionTree)
            throws LogicTagException {
        // Shared across the group's blocks. The loop stops at the first block for which a
        // top-level expansion group already has a logic block recorded.
        final Set<ForEachGroup> expansionGroupsAlreadySet = new HashSet<>();
        for (LogicBlock logicBlock : logicGroup.getBlocks()) {
            boolean expansionAlreadyContained = checkBlockExpansion(logicBlock,
                    expansionTree, expansionGroupsAlreadySet);
            if (expansionAlreadyContained) {
                break;
            }
        }
    }

    /**
     * Checks the expansion tree against the logic block
     * @param logicBlock the current logic block being compared
     * @param expansionTree the current expansion tree being compared
     * @param expansionGroupsAlreaySet the expansion groups that already have a logic block
     * @return whether a top level expansion group already has a logic block
     * @throws LogicTagException An invalid logic group and expansion nesting found
     */
    private boolean checkBlockExpansion(final LogicBlock logicBlock,
                                        final Tree<ForEachGroup> expansionTree,
                                        final Set<ForEachGroup> expansionGroupsAlreaySet)
            throws LogicTagException {
        TreeNode<ForEachGroup> rootNode = expansionTree.getRoot();
        for (TreeNode<ForEachGroup> node : rootNode.getChildren()) {
            // The check for this block ends as soon as a top-level group already holding a logic
            // block is reached; the remaining top-level groups are left unchecked.
            if (expansionGroupsAlreaySet.contains(node.getData())) {
                return true;
            }
            checkNodeExpansion(node, logicBlock, expansionGroupsAlreaySet);
        }
        return false;
    }

    private void checkNodeExpansion(TreeNode<ForEachGroup> parentNode,
                                    LogicBlock logicBlock,
                                    Set<ForEachGroup> expansionGroupsAlreaySet)
            throws LogicTagException {
        final ForEachGroup expansionGroup = parentNode.getData();
        if (!matchesExpansion(expansionGroup, logicBlock)) {
            throw new LogicTagException("Logic Group contains invalid nesting with Expansion Group. Logic group's start tag id: "
                    + logicBlock.getStartTag().getAttribute("id"),
                    102, logicBlock.getStartTag());
        }
        // Records the expansion groups that now hold a logic block.
        if (expansionGroup.getLogicBlock() != null) {
            expansionGroupsAlreaySet.add(expansionGroup);
        }
        for (TreeNode<ForEachGroup> childNode : parentNode.getChildren()) {
            checkNodeExpansion(childNode, logicBlock, expansionGroupsAlreaySet);
        }
    }

    private void flagCurrentRow() {
        // Flags the row currently being output and registers it with the report context.
        ElementRow currentRow = reportContext.getRow();
        currentRow.setFlagged(true);
        documentData.markRow(currentRow);
    }

    private boolean isExpansionOrdered(final ForEachGroup expansionGroup,
                                       final LogicBlock logicBlock) {
        final CellRange expansionBounds = expansionGroup.getInitialRange();
        final CellRange logicBounds = logicBlock.getBounds();

        // In the row where one range ends and the other starts, tag order in the cell at the
        // expansion's start column decides. E.g. an expansion end tag before the logic start tag
        // means the two are disjoint.
        if (expansionBounds.endRow == logicBounds.startRow) {
            final ElementCell cell = table.getRow(expansionBounds.endRow).getCell(expansionBounds.startCol);
            int expansionEndTag = cell.indexOf(expansionGroup.getEndTag());
            int logicStartTag = cell.indexOf(logicBlock.getStartTag());

            final boolean isExpansionBeforeLogicGroup = expansionEndTag < logicStartTag;
            return !isExpansionBeforeLogicGroup;
        } else if (logicBounds.endRow == expansionBounds.startRow) {
            final ElementCell cell = table.getRow(logicBounds.endRow).getCell(logicBounds.startCol);
            int logicEndTag = cell.indexOf(logicBlock.getEndTag());
            int expansionStartTag = cell.indexOf(expansionGroup.getStartTag());

            final boolean isLogicGroupBeforeExpansionGroup = logicEndTag < expansionStartTag;
            return !isLogicGroupBeforeExpansionGroup;
        }

        // Disjoint rows return false; a range ending after the table is never treated as ending
        // above the other.
        if ((expansionBounds.endRow < logicBounds.startRow
                && expansionBounds.endRow != CellRange.OUTSIDE_TABLE) ||
                (logicBounds.endRow < expansionBounds.startRow
                        && logicBounds.endRow != CellRange.OUTSIDE_TABLE)) {
            return false;
        }

        return true;
    }

    /*
     * Checks whether the child rows fall within the parent's rows range.
     * A child ending in the parent's end row is only accepted when allowSameRow is set.
     */
    private boolean isChildInRowRange(CellRange parentBounds,
                                      CellRange childBounds,
                                      boolean allowSameRow) {
        // Example with parent rows 2..5: a child on 3..4 passes, 3..5 passes only with
        // allowSameRow, and 1..4 fails. A parent ending after the table accepts any later child
        // end.
        if (childBounds.startRow < parentBounds.startRow) {
            return false;
        }
        else if (childBounds.endRow > parentBounds.endRow
                && parentBounds.endRow != CellRange.OUTSIDE_TABLE) {
            return false;
        }
        else if (childBounds.endRow == parentBounds.endRow) {
            return allowSameRow;
        }
        return true;
    }

    private boolean isChildWithinParent(CellRange parentBounds,
                                        CellRange childBounds) {
        return isChildInRowRange(parentBounds, childBounds, false);
    }

    /**
     * Columns matter only on the shared boundary rows. E.g. with a parent from (2,3) to (5,1), a
     * child on rows 3..4 passes whatever its columns, and a child starting at (2,2) fails.
     */
    private boolean isChildInsideCells(CellRange parentBounds, CellRange childBounds) {
        if (childBounds.startRow < parentBounds.startRow) {
            return false;
        }
        else if (childBounds.endRow > parentBounds.endRow
                && parentBounds.endRow != CellRange.OUTSIDE_TABLE) {
            return false;
        }
        else if (childBounds.startRow == parentBounds.startRow && childBounds.startCol < parentBounds.startCol) {
            return false;
        }
        else if (childBounds.endRow == parentBounds.endRow && childBounds.endCol > parentBounds.endCol) {
            return false;
        }
        return true;
    }


    private boolean acceptsChild(CellRange parentBounds, CellRange childBounds) {
        return true;
    }

    /**
     * Determines if the current logic bounds child is actually a child based on cell offsets. For a content
     * parent the child may end in a later column as long as it ends in an earlier row.
     *
     * @param parentBounds The parent bounds
     * @param childBounds The child bounds
     * @return Whether the column offsets insinuate a containing relationship
     */
    private boolean isChildInsideBlock(final CellRange parentBounds,
                                       final CellRange childBounds,
                                       final boolean parentIsContentLogicGroup) {
        // A plain rectangle test with no sentinel handling. A content parent lets the child end in
        // a wider column as long as the child ends in an earlier row.
        if (childBounds.startRow < parentBounds.startRow) {
            return false;
        }
        else if (childBounds.endRow > parentBounds.endRow) {
            return false;
        }
        else if (childBounds.startCol < parentBounds.startCol) {
            return false;
        }
        else if (childBounds.endCol > parentBounds.endCol
                && (!parentIsContentLogicGroup || childBounds.endRow == parentBounds.endRow)) {
            return false;
        }
        return true;
    }

    private LogicType getLogicGroupType(final BaseTag tag) {
        if (!(tag instanceof IfTag) && !(tag instanceof SwitchTag)) {
            throw new IllegalArgumentException("Tag must be an IfTag or " +
                    "SwitchTag");
        }
        // The row flag is tested first, so an if marked as both row and block is a row group.
        // Switch tags are always content groups.
        if (tag instanceof IfTag) {
            if (((IfTag) tag).isOrderRow()) {
                return LogicType.ROW;
            } else if (((IfTag) tag).isOrderBlock()) {
                return LogicType.BLOCK;
            }
            return LogicType.CONTENT;
        }
        return LogicType.CONTENT;
    }

    private boolean isLogicElement(Element element) {
        // Handle psuedo end for if
        element = unwrapPseudoEnd(element);
        return element instanceof ElementCell ||
                element instanceof ElementRow ||
                element instanceof ElementTable ||
                element.getParentOfType(15)
                != null;
    }

    private Element unwrapPseudoEnd(Element elem) {
        if (elem instanceof ElementPsuedoEnd) {
            return ((ElementPsuedoEnd) elem).getStart();
        }
        return elem;
    }

    private int getRowIndex(Element elem) {
        if (elem instanceof ElementCell) {
            return ((ElementCell)elem).getRow().getRowIndex();
        } else if (elem instanceof ElementRow) {
            return ((ElementRow)elem).getRowIndex();
        } else if (elem instanceof ElementTable) {
            // A table is located at row 0, and a table or row at column 0, for the containment
            // tests.
            return 0; // We'll assume we start at the 1st row
        }
        return ((ElementRow) elem.getParentOfType(16)).getRowIndex();
    }

    private int getCellIndex(Element elem) {
        if (elem instanceof ElementTable || elem instanceof ElementRow) {
            return 0; // We'll assume we start at the 1st cell
        } else if (elem instanceof ElementCell) {
            return((ElementCell) elem).getColumnIndex();
        }
        return ((ElementCell)elem.getParentOfType(2)).getColumnIndex();
    }

    /**
     * Get the tree of logic groups set up
     * @return The group tree of logic groups
     */
    public Tree<LogicGroup> getExpansionTree() {
        // Returns the live tree held by this processor.
        return groupTree;
    }

    public LogicBlock findBlockForCell(ElementCell srcCell) {
        return searchBlockForCell(groupTree.getRoot(), srcCell);
    }

    private LogicBlock searchBlockForCell(TreeNode<LogicGroup> node, ElementCell srcCell) {
        List<LogicBlock> blocks = node.getData().getBlocks();
        for (LogicBlock block : blocks) {
            if (block.containsCell(srcCell)) {
                return block;
            }
        }
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicBlock block = searchBlockForCell(child, srcCell);
            if (block != null) {
                return block;
            }
        }
        return null;
    }

    private boolean hasContentAfterTag(BaseTag tag) {
        return hasContentAhead(tag);
    }

    private boolean hasContentAhead(Element elem) {
        // The scan starts at the tag itself, so the tag's own canTagProduceContent result counts.
        // It stops at the cell end and looks into nested bodies.
        while(elem != null && !(elem instanceof ElementCellEnd)) {
            if (elem instanceof ElementText) {
                return true;
            } else if (elem instanceof BaseTag &&
                    ((BaseTag) elem).canTagProduceContent()) {
                return true;
            } else if (elem instanceof IElementBody) {
                boolean res = hasContentAhead(((IElementBody)elem).getBody().getFirst());
                if (res) {
                    return true;
                }
            }
            elem = elem.getNext();
        }
        return false;
    }

    private boolean isContentBeforeTag(BaseTag tag) {
        // The tag must sit inside a cell, since the result is dereferenced at once.
        ElementCell elem = (ElementCell) tag.getParentOfType(2);
        return scanContentBefore(elem.getFirstElement(), tag);
    }

    private boolean scanContentBefore(Element elem, BaseTag tag) {
        while(elem != null && elem != tag && !(elem instanceof ElementCellEnd)) {
            if (elem instanceof ElementText) {
                return true;
            } else if (elem instanceof BaseTag &&
                    ((BaseTag) elem).canTagProduceContent()) {
                return true;
            } else if (elem instanceof IElementBody) {
                boolean res = scanContentBefore(((IElementBody)elem).getBody()
                        .getFirst(), tag);
                if (res) {
                    return true;
                }
            }
            elem = elem.getNext();
        }
        return false;
    }

    public ElementTable getTable() {
        return this.table;
    }
}
