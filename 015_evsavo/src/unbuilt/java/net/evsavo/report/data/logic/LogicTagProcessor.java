/*
 * Turns the conditional tags of one table into LogicGroup objects and uses them to decide which
 * paragraphs, cells and rows are kept while the table is rendered. Each group is split into
 * LogicBlock sections with row and column bounds. applyExpansionTree scans the cell grid and pairs
 * start, mid and end tags into groups. It then checks each group against the expansion groups of
 * an ExpansionGroup tree, hangs the groups under a placeholder root in groupTree, and validates
 * how they nest. During rendering, the onXxx callbacks find the open block that covers the current
 * element and return a LogicAction. The tag callbacks switch blocks on and off, mark rows pending
 * or delayed in the shared DataContext, and move later expansion and logic groups past a block
 * that is left out. applyExpansionTree must run before any callback, and the callbacks that read
 * dataContext or tableContext need the NodeHandler constructor.
 */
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
import net.evsavo.env.LogFactory;
import net.evsavo.report.data.DataScope;
import net.evsavo.report.data.DataContext;
import net.evsavo.report.data.NodeHandler;
import net.evsavo.report.data.TableContext;
import net.evsavo.report.data.TagPosition;
import net.evsavo.report.data.expansion.Bounds;
import net.evsavo.report.data.expansion.ExpansionGroup;
import net.evsavo.report.data.expansion.ExpansionType;
import net.evsavo.report.data.exception.LogicTagException;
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

public class LogicTagProcessor {

    private static final LogFactory LOG = LogFactory.getLog(LogicTagProcessor.class);

    /**
     * Tag type codes that are compared with BaseTag.getXmlType. A cell tag carrying one of these
     * codes opens a logic group, and getTagGroupType then requires that tag to be an IfTag or a
     * SwitchTag.
     */
    public static int[] START_TAG_TYPES = new int[] {8, 21};
    /**
     * Codes of tags that close the current block of a group and open its next block. When such a
     * tag ends a BLOCK block, configureBlock leaves the tag's own column to the next block.
     */
    public static int[] MID_TAG_TYPES = new int[] {1, 23};
    /**
     * Codes of tags that close a whole group. Once one of them is taken, findGroupEnd stops
     * searching and returns its position.
     */
    public static int[] END_TAG_TYPES = new int[] {3, 22};
    public static int[] START_AND_END_TAG_TYPES = new int[] {8, 21, 3, 22};
    /**
     * Union of the three sets above. findGroupEnd uses it to fetch every logic tag of a cell, so
     * it meets both nested start tags and this group's ends.
     */
    public static int[] ALL_TAG_TYPES = new int[] {8, 21, 1, 23, 3, 22};

    /**
     * Groups found for this table, under a placeholder LogicGroup made by the constructor.
     * linkGroupsToTree hangs the top-level groups beneath that placeholder, and every lookup and
     * active-block collection walks from this root.
     */
    private final Tree<LogicGroup> groupTree;
    private final ElementTable table;
    private final DataContext dataContext;
    private final TableContext tableContext;

    /**
     * Takes the data and table contexts from the handler, so the rendering callbacks can consult
     * scopes, the pending and delayed state, and the current row.
     */
    public LogicTagProcessor(ElementTable table, NodeHandler nodeHandler) {
        this.table = table;
        this.dataContext = nodeHandler.getDataContext();
        this.tableContext = nodeHandler.getTableContext();
        groupTree = new Tree<LogicGroup>(new LogicGroup());
    }

    /**
     * Without a data context, collectLogicGroups and findNextEndTag skip tag tracking. The
     * rendering callbacks such as onParaEnd, onRowEnd and onIfTag read both contexts directly, so
     * they need the other constructor.
     */
    public LogicTagProcessor(ElementTable table) {
        this.table = table;
        this.dataContext = null;
        this.tableContext = null;
        groupTree = new Tree<LogicGroup>(new LogicGroup());
    }

    /**
     * The order of the three steps matters. Collection builds the groups with their blocks and
     * parent links, linking needs those links to place children under their parents, and
     * validation reads the finished bounds. A null expansion tree only skips attaching expansion
     * groups, and any TagException from a misplaced tag reaches the caller.
     */
    public void applyExpansionTree(Tree<ExpansionGroup> expansionTree) throws TagException {
        List<LogicGroup> logicGroups = collectLogicGroups(expansionTree);
        linkGroupsToTree(logicGroups);
        validateGroupNesting(logicGroups);
    }

    /**
     * The paragraph is kept when no open block covers it, or when isParaInBlock keeps it as an
     * edge of an inclusive block. Otherwise the block's active flag chooses between CONTINUE and
     * SKIP.
     */
    public LogicAction onParaStart(ElementPara para) {
        LogicBlock currentLogicBlock = findActiveBlock(para);

        if (null == currentLogicBlock) {
            return LogicAction.CONTINUE;
        }

        // The cell is null for a paragraph outside any cell; isParaInBlock tests for that before
        // using it.
        ElementCell paraCell = (ElementCell)para.getParentOfType(2);

        if (isParaInBlock(currentLogicBlock, para, paraCell, true)) {
            return LogicAction.CONTINUE;
        }

        return currentLogicBlock.isActive() ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * Runs a chain of keep rules before falling back to the block's active flag. Every rule
     * returns CONTINUE, so their order changes which rule fires but not the result. Reading the
     * data scope needs dataContext.
     */
    public LogicAction onParaEnd(ElementParaEnd paraEnd) {
        LogicBlock currentLogicBlock = findActiveBlock(paraEnd);

        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        ElementPara para = paraEnd.getPara();

        ElementCell paraCell = (ElementCell)para.getParentOfType(2);

        DataScope scope = dataContext.getScope(currentLogicBlock.getGroup());

        // The last grid column is columnCount - 1. With four columns only a cell whose column
        // index is 3 counts, and a paragraph outside any cell never counts.
        boolean lastCellInRow = paraCell != null && paraCell.getColumnIndex() == table.getColumnCount() - 1;

        // Once the data scope of a ROW block has ended, the paragraph end in the last cell of the
        // block's end row is still kept, so that row closes.
        if (dataContext.isScopeEnded(scope)
                && currentLogicBlock.getType() == LogicType.ROW
                && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().endRow
                && lastCellInRow)
        {
            return LogicAction.CONTINUE;
        }

        // A block left pending by onEndIfTag keeps the paragraph ends in the last column of a row,
        // until onRowEnd moves the block to the delayed stack.
        if (dataContext.isPending(currentLogicBlock) && lastCellInRow) {
                return LogicAction.CONTINUE;
        }

        boolean lastParaInCell = para.getNext() == null;

        // For a BLOCK block, the final paragraph end of the cell in its end column on its start
        // row is kept. Example: a block on row 2 spanning columns 1 to 3 keeps the last paragraph
        // end of cell (2,3).
        if (currentLogicBlock.getType() == LogicType.BLOCK
                && paraCell.getColumnIndex() == currentLogicBlock.getBounds().endCol
                && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().startRow
                && lastParaInCell) {
            return LogicAction.CONTINUE;
        }

        // A pending CONTENT block keeps every paragraph end it covers, not only those in the last
        // column.
        if (currentLogicBlock.getType() == LogicType.CONTENT
                && dataContext.isPending(currentLogicBlock)) {
            return LogicAction.CONTINUE;
        }

        if (isParaInBlock(currentLogicBlock, para, paraCell, false)) {
            return LogicAction.CONTINUE;
        }

        return currentLogicBlock.isActive() ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * Applies only to inclusive BLOCK blocks. The paragraph holding the block's end tag is kept.
     * So is the first paragraph of a start-column cell in any row before the end row, except the
     * block's own start cell at a paragraph end. Example, block (2,1)-(5,3): cell (3,1) keeps its
     * first paragraph at start and end, cell (2,1) keeps it only at start, and row 5 gets nothing
     * from this rule.
     */
    private boolean isParaInBlock(LogicBlock currentLogicBlock, ElementPara para, ElementCell paraCell, boolean isParaStart) {
        if (currentLogicBlock.getType() == LogicType.BLOCK && currentLogicBlock.isInclusive()) {
            if (para.containsTag(currentLogicBlock.getEndTag())) {
                return true;
            }

            boolean isFirstParaInCell = paraCell != null && paraCell.getFirstPara() == para;

            boolean isLastRowOfBlock = paraCell != null
                    && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().endRow;

            // This is set only for paragraph ends, so at a paragraph start the start cell is
            // treated like any other start-column cell.
            boolean isStartCell = !isParaStart
                && paraCell != null
                && paraCell.getColumnIndex() == currentLogicBlock.getBounds().startCol
                && paraCell.getRow().getIndex() == currentLogicBlock.getBounds().startRow;

            // paraCell is non-null here because isFirstParaInCell already required it.
            if (!isStartCell && !isLastRowOfBlock && isFirstParaInCell) {
                if (paraCell.getColumnIndex() == currentLogicBlock.getBounds().startCol) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An inactive inclusive BLOCK block still keeps two kinds of cells: start-column cells on rows
     * strictly between its start and end rows, and the cell at its end row and end column.
     * Example, block (2,1)-(5,3): cells (3,1), (4,1) and (5,3) continue, while (2,1) and (5,1)
     * follow the active flag.
     */
    public LogicAction onCellStart(ElementCell cell) {
        LogicBlock currentLogicBlock = findActiveBlock(cell);

        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        if (currentLogicBlock.getType() == LogicType.BLOCK
                && !currentLogicBlock.isActive()
                && currentLogicBlock.isInclusive()) {
            if (cell.getRow().getIndex() != currentLogicBlock.getBounds().startRow
                    && cell.getRow().getIndex() != currentLogicBlock.getBounds().endRow
                    && cell.getColumnIndex() == currentLogicBlock.getBounds().startCol) {
                return LogicAction.CONTINUE;
            } else if (cell.getRow().getIndex() == currentLogicBlock.getBounds().endRow
                    && cell.getColumnIndex() == currentLogicBlock.getBounds().endCol) {
                return LogicAction.CONTINUE;
            }
        }

        return currentLogicBlock.isActive() ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * Needs dataContext. The ended-scope checks come first and settle the result before any
     * bounds-based rule is tried. After them, the first matching rule decides, and the active flag
     * is the fallback.
     */
    public LogicAction onCellEnd(ElementCellEnd cellEnd) {
        LogicBlock currentLogicBlock = findActiveBlock(cellEnd);

        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        DataScope scope = dataContext.getScope(currentLogicBlock.getGroup());

        ElementCell cell = cellEnd.getCell();

        boolean lastCellInRow = cell.getColumnIndex() == table.getColumnCount() - 1;

        if (dataContext.isScopeEnded(scope)
                && currentLogicBlock.getType() == LogicType.ROW
                && lastCellInRow) {
            return LogicAction.CONTINUE;
        }

        // An ended scope skips every other cell end before the rules below apply.
        if (dataContext.isScopeEnded(scope)) {
            return LogicAction.SKIP;
        }

        // A BLOCK block keeps the cell end of its end column on its start row, matching the
        // paragraph rule in onParaEnd.
        if (currentLogicBlock.getType() == LogicType.BLOCK
                && cell.getColumnIndex() == currentLogicBlock.getBounds().endCol
                && cell.getRow().getIndex() == currentLogicBlock.getBounds().startRow
                ) {
            return LogicAction.CONTINUE;
        }

        // For an inactive loop block, a finished COLUMN expansion group owned by the group's start
        // block turns the skip into SKIP_TENTATIVE. The group's start block is checked even when
        // the current block is a later one.
        if (currentLogicBlock.isLoop() && !currentLogicBlock.isActive()) {
            LogicBlock firstBlock = currentLogicBlock.getGroup().getStartBlock();

            boolean hasFinishedColumnForEach = firstBlock.getExpansionGroups()
                    .stream()
                    .anyMatch(group ->
                            group.getType() == ExpansionType.COLUMN
                                    && group.isFinished()
                    );

            if (hasFinishedColumnForEach) {
                return LogicAction.SKIP_TENTATIVE;
            }
        }

        // Same middle-row, start-column rule as in onCellStart, so an inactive inclusive block
        // keeps both the start and the end of those cells.
        if (currentLogicBlock.getType() == LogicType.BLOCK
                && !currentLogicBlock.isActive()
                && currentLogicBlock.isInclusive()
                && cell.getRow().getIndex() != currentLogicBlock.getBounds().startRow
                && cell.getRow().getIndex() != currentLogicBlock.getBounds().endRow
                && cell.getColumnIndex() == currentLogicBlock.getBounds().startCol) {
            return LogicAction.CONTINUE;
        }

        return currentLogicBlock.isActive() ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * A BLOCK block whose end column stops before the last grid column leaves other cells in each
     * row, so the row itself is kept. Example: with 5 grid columns, a block ending at column 2
     * gives 2 < 4 and CONTINUE. Inclusive BLOCK blocks also keep the row; otherwise the active
     * flag decides.
     */
    public LogicAction onRowStart(ElementRow row) {
        LogicBlock currentLogicBlock = findActiveBlock(row);

        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        if (currentLogicBlock.getType() == LogicType.BLOCK && currentLogicBlock.getBounds().endCol < table.getGridColumnCount() - 1)  {
            return LogicAction.CONTINUE;
        }

        if (currentLogicBlock.getType() == LogicType.BLOCK && currentLogicBlock.isInclusive()) {
            return LogicAction.CONTINUE;
        }

        return currentLogicBlock.isActive() ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * The row end is where a pending ROW block is handed over. The block goes onto the delayed
     * stack (its group too when it loops), and its pending flag and the row-delayed flag are
     * cleared so the next row starts clean. The hand-over comes before the ended-scope check, so
     * it happens even when this row end is then skipped.
     */
    public LogicAction onRowEnd(ElementRowEnd rowEnd) {
        LogicBlock currentLogicBlock = findActiveBlock(rowEnd);

        if (currentLogicBlock == null) {
            return LogicAction.CONTINUE;
        }

        DataScope scope = dataContext.getScope(currentLogicBlock.getGroup());

        boolean blockWasDelayed = false;

        if (currentLogicBlock.getType() == LogicType.ROW
                && dataContext.isPending(currentLogicBlock)) {

            dataContext.getDelayedStack().push(currentLogicBlock);

            if (currentLogicBlock.isLoop()) {
                dataContext.getDelayedStack().pushGroup(currentLogicBlock.getGroup());
            }

            dataContext.setPending(currentLogicBlock, false);
            dataContext.setRowDelayed(false);
            blockWasDelayed = true;
        }

        if (dataContext.isScopeEnded(scope)) {
            return LogicAction.SKIP;
        }

        // While the scope is still open, the end of the table's final row is kept.
        if (rowEnd.getRow().getIndex() == table.getRowCount() - 1) {
            return LogicAction.CONTINUE;
        }

        if (currentLogicBlock.getType() == LogicType.BLOCK && currentLogicBlock.isInclusive()) {
            return LogicAction.CONTINUE;
        }

        if (blockWasDelayed) {
            // After a hand-over, null entries at the top of the pending stack are dropped,
            // stopping at the first non-null entry or when the stack is empty.
            while (dataContext.getPendingStack().hasPending() && dataContext.getPendingStack().peekPending() == null) {
                dataContext.getPendingStack().popPending();
            }
        }

        // A row whose block was just delayed is kept even though the block itself may be inactive.
        return (blockWasDelayed || currentLogicBlock.isActive()) ? LogicAction.CONTINUE : LogicAction.SKIP;
    }

    /**
     * The order matters: the bounds adjustments read isActive before activateGroup and
     * activateBlock change it. CONTENT groups raise the table's eval flag and mark the current row
     * modified when the condition is false. A false result also hides every expansion group the
     * block owns.
     */
    public void onIfTag(IfTag tag, LogicGroup group, boolean evalResult) {
        if (group.getType() == LogicType.CONTENT) {
            tableContext.getEvalStatus().setFlag(true);

            if (!evalResult) {
                tableContext.getCurrentRow().setModified(true);
            }
        }

        LogicBlock block = findStartBlock(tag);
        adjustColumnWidth(group, block);

        // Picks the start block while it is still inactive, else the end block. An inactive BLOCK
        // block then has the expansion groups and delayed logic groups to its right moved left
        // past it.
        LogicBlock adjustmentBlock = !group.getStartBlock().isActive() ? group.getStartBlock() : group.getEndBlock();

        if (!adjustmentBlock.isActive() && adjustmentBlock.getType() == LogicType.BLOCK) {
            adjustExpansionGroups(adjustmentBlock);
        }

        activateGroup(group);
        activateBlock(block, evalResult);

        if (!evalResult) {

            for (ExpansionGroup forEachGroup : block.getExpansionGroups()) {
                forEachGroup.setHidden(true);
            }
        }
    }

    /**
     * Applies only to BLOCK groups inside a COLUMN expansion group. The expansion group's end
     * column is pulled left by the block width, with one extra column when the block is not
     * inclusive. Example, block columns 2 to 4 and expansion end column 9: inclusive gives width 2
     * and end column 7, non-inclusive gives width 3 and end column 6.
     */
    private void adjustColumnWidth(LogicGroup group, LogicBlock block) {
        if (group.getType() != LogicType.BLOCK || group.getExpansionGroup() == null) {
            return;
        }

        ExpansionGroup parentGroup = group.getExpansionGroup();

        if (parentGroup.getType() == ExpansionType.COLUMN) {
            int additionalAdjustment = block.isInclusive() ? 0 : 1;
            int blockWidth = block.getBounds().endCol - block.getBounds().startCol + additionalAdjustment;
            parentGroup.setEndPosition(
                parentGroup.getEndBounds().endRow,
                parentGroup.getEndBounds().endCol - blockWidth);
        }
    }

    /**
     * Does nothing once the block ending at this tag is no longer open. A non-BLOCK ending block
     * is deactivated first, which also ends its child groups. The next block is then activated
     * with the inverse of what the ending block's isActive reports at this point.
     */
    public void onElseTag(ElseTag tag) {
        LogicBlock blockEnd = findEndBlock(tag);

        if (!blockEnd.isOpen()) {
            return;
        }

        if (blockEnd.getType() != LogicType.BLOCK) {
            deactivateBlock(blockEnd);
        }

        boolean evalResult = !blockEnd.isActive();
        LogicBlock blockStart = findStartBlock(tag);

        activateBlock(blockStart, evalResult);
        shiftGroupColumns(evalResult, blockEnd, blockStart);

        // Only a false else block is checked against the span counter.
        if (!evalResult) {
            checkElseCell(tag, blockStart);
        }
    }

    /**
     * Deactivates the previous case block with its child groups, and marks the whole group closed
     * when that block falls through. It then activates the next block with the case result and
     * returns it to the caller.
     */
    public LogicBlock onCaseTag(CaseTag tag, boolean evalResult) {
        LogicBlock blockEnd = findEndBlock(tag);
        LogicGroup group = blockEnd.getGroup();

        deactivateBlock(blockEnd);

        if (blockEnd.isFallthrough()) {
            group.setClosed(true);
        }

        LogicBlock blockStart = findStartBlock(tag);

        activateBlock(blockStart, evalResult);

        return blockStart;
    }

    /**
     * Runs only for a true BLOCK block that owns expansion groups. Each group moves left by the
     * distance between this block's start column and the previous block's, through shiftColumns
     * and by resetting its bounds from its start bounds. Example: previous block at column 1, this
     * block at column 4, group start bounds columns 5 to 6 become 2 to 3.
     */
    private void shiftGroupColumns(boolean evalResult, LogicBlock prevBlock, LogicBlock currentBlock) {
        if (!evalResult || currentBlock.getExpansionGroups().isEmpty() || currentBlock.getType() != LogicType.BLOCK) {
            return;
        }

        int prevBlockColumnWidth = currentBlock.getBounds().startCol - prevBlock.getBounds().startCol;

        for (ExpansionGroup childGroup : currentBlock.getExpansionGroups()) {
            Bounds bounds = childGroup.getStartBounds();
            childGroup.shiftColumns(prevBlockColumnWidth);
            childGroup.setBounds(
                bounds.startRow,
                bounds.startCol - prevBlockColumnWidth,
                bounds.endRow,
                bounds.endCol - prevBlockColumnWidth);
        }
    }

    /**
     * Acts only for an else block spanning several rows whose tag sits in a cell. If tryAcquire on
     * the table's span counter succeeds and the cell is horizontally merged, the counter is
     * adjusted by one.
     */
    private void checkElseCell(ElseTag tag, LogicBlock elseBlock) {
        if (elseBlock.getBounds().startRow == elseBlock.getBounds().endRow) {
            return;
        }

        ElementCell cell = (ElementCell)tag.getParentOfType(2);

        if (cell == null) {
            return;
        }

        if (!tableContext.getSpanCounter().tryAcquire(true)) {
            return;
        }

        if (cell.isHorizontallyMerged()) {
            tableContext.getSpanCounter().adjust(1);
        }
    }

    /**
     * Returns null with no change while the group does not report closed. Otherwise an inactive
     * ROW or CONTENT block moves later groups up. An open, inactive ROW block, or a CONTENT block
     * that passes shouldExpandContent, marks the current row delayed and becomes pending. A ROW
     * group returns here without deactivating the group, so onRowEnd can move it to the delayed
     * stack; every other path deactivates the group.
     */
    public LogicGroup onEndIfTag(EndIfTag tag) {
        LogicGroup group = findEndGroup(tag);
        LogicBlock block = findEndBlock(tag);

        if (!group.isClosed()) {
            return null;
        }

        LogicBlock adjustmentBlock = !group.getStartBlock().isActive() ? group.getStartBlock() : group.getEndBlock();

        if (!adjustmentBlock.isActive()
                && (adjustmentBlock.getType() == LogicType.ROW
                || adjustmentBlock.getType() == LogicType.CONTENT)) {
            adjustExpansionGroups(adjustmentBlock);
        }

        if (block.isOpen()
                && (block.getType() == LogicType.ROW || shouldExpandContent(block))
                && !block.isActive()) {
            markCurrentRowDelayed();

            dataContext.setPending(block, true);

            if (block.getType() == LogicType.ROW) {
                return group;
            }
        }

        deactivateGroup(group);
        return group;
    }

    /**
     * A CONTENT block with a set end row expands only when both of its edges line up with cells.
     * At the start, isStartAligned is false, or the block starts at column 0 with nothing before
     * its tag. At the end, the end tag's row comes before the block's end row, or the block ends
     * at the row's last cell with nothing after. Example: a block starting at column 0 with no
     * leading content and ending in the last cell with no trailing content gives true; text before
     * the start tag gives false.
     */
    private boolean shouldExpandContent(LogicBlock block) {
        if (block.getType() != LogicType.CONTENT) {
            return false;
        }

        if (block.getBounds().endRow == LogicBounds.UNSET_ROW) {
            return false;
        }

        // The row holding the end tag, found with getParentOfType(16) and cast to a row.
        ElementRow row = (ElementRow)block.getEndTag().getParentOfType(16);
        int rowInd = row.getIndex();

        boolean startCheck = !block.getBounds().isStartAligned() ||
                (block.getBounds().startCol == 0 && !block.hasLeadingContent());

        boolean endCheck = rowInd < block.getBounds().endRow
                || (block.getBounds().endCol == row.getLastCellIndex() && !block.hasTrailingContent());

        return startCheck && endCheck;
    }

    /**
     * Ends the switch group and its whole subtree, with no pending or delay step as in onEndIfTag.
     */
    public LogicGroup onEndSwitchTag(EndSwitchTag tag) {
        LogicGroup group = findEndGroup(tag);
        deactivateGroup(group);
        return group;
    }

    /**
     * Without an expansion context nothing is moved. Otherwise every expansion group in the
     * context's tree and every group in the delayed stack's group tree is compared with the
     * inactive block and moved up or left past it.
     */
    private void adjustExpansionGroups(LogicBlock logicBlock) {
        if (dataContext.getExpansionContext() == null) {
            return;
        }

        shiftExpansionNode(dataContext.getExpansionContext().getTree().getRoot(), logicBlock);
        shiftLogicNode(dataContext.getDelayedStack().getGroupTree().getRoot(), logicBlock);
    }

    /**
     * Pre-order walk. A node with no value stops its whole branch, while a group without start
     * bounds is not moved but its children still are. The block's type chooses column moves for
     * BLOCK and row moves for ROW and CONTENT.
     */
    private void shiftExpansionNode(TreeNode<ExpansionGroup> node, LogicBlock logicBlock) {
        if (node == null) {
            return;
        }

        ExpansionGroup forEachGroup = node.getValue();

        if (forEachGroup == null) {
            return;
        }

        if (forEachGroup.getStartBounds() != null) {
            LogicType type = logicBlock.getType();

            switch (type) {
                case BLOCK:
                    shiftExpansionGroupColumns(forEachGroup, logicBlock);
                    break;
                case ROW:
                case CONTENT:
                    shiftExpansionGroupForRows(forEachGroup, logicBlock);
                    break;
            }
        }

        for (TreeNode<ExpansionGroup> child : node.getChildren()) {
            shiftExpansionNode(child, logicBlock);
        }
    }

    /**
     * Groups starting above the block, or owned by the block's own group, stay put. A group
     * starting on the block's start row is shifted with shiftRows. A group starting lower has its
     * recorded start and end bounds rewritten.
     */
    private void shiftExpansionGroupForRows(ExpansionGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBounds().startRow < logicBlock.getBounds().startRow
                || logicBlock.getGroup().getExpansionGroups().contains(forEachGroup)) {
            return;
        }

        if (forEachGroup.getBounds().startRow == logicBlock.getBounds().startRow) {
            shiftExpansionGroupRows(forEachGroup, logicBlock);
        } else {
            shiftExpansionGroupRowBounds(forEachGroup, logicBlock);
        }
    }

    private void shiftExpansionGroupRows(ExpansionGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBounds().startRow < logicBlock.getBounds().startRow
                || logicBlock.getGroup().getExpansionGroups().contains(forEachGroup)) {
            return;
        }

        // Row span taken from the block's delta. Example: delta rows 3 to 5 give 2.
        int rowDiff = logicBlock.getDelta().endRow - logicBlock.getDelta().startRow;
        forEachGroup.shiftRows(rowDiff);
    }

    /**
     * Moves both recorded bounds up by the delta row span and leaves the columns alone. Example: a
     * span of 2 turns start bounds rows 8 to 9 into 6 to 7.
     */
    private void shiftExpansionGroupRowBounds(ExpansionGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBounds().startRow < logicBlock.getBounds().startRow
                || logicBlock.getGroup().getExpansionGroups().contains(forEachGroup)) {
            return;
        }

        int rowDiff = logicBlock.getDelta().endRow - logicBlock.getDelta().startRow;

        int updatedStartRow = forEachGroup.getStartBounds().startRow - rowDiff;
        int updatedEndRow = forEachGroup.getStartBounds().endRow - rowDiff;
        int currStartCol = forEachGroup.getStartBounds().startCol;
        int currEndCol = forEachGroup.getStartBounds().endCol;

        forEachGroup.setStartBounds(
            updatedStartRow,
            currStartCol,
            updatedEndRow,
            currEndCol
        );

        updatedStartRow = forEachGroup.getEndBounds().startRow - rowDiff;
        updatedEndRow = forEachGroup.getEndBounds().endRow - rowDiff;
        currStartCol = forEachGroup.getEndBounds().startCol;
        currEndCol = forEachGroup.getEndBounds().endCol;

        forEachGroup.setEndBounds(
            updatedStartRow,
            currStartCol,
            updatedEndRow,
            currEndCol
        );
    }

    /**
     * Groups to the left of the block, or owned by its group, stay put. The others move left by
     * the delta column span, plus one for a non-inclusive block, both through shiftColumns and in
     * their start and end bounds. Example: delta columns 2 to 4, not inclusive, gives 3, so start
     * bounds columns 6 to 7 become 3 to 4.
     */
    private void shiftExpansionGroupColumns(ExpansionGroup forEachGroup, LogicBlock logicBlock) {
        if (forEachGroup.getBounds().startCol < logicBlock.getBounds().startCol
                || logicBlock.getGroup().getExpansionGroups().contains(forEachGroup)) {
            return;
        }

        int colDiff = logicBlock.getDelta().endCol - logicBlock.getDelta().startCol;

        if (!logicBlock.isInclusive()) {
            colDiff++;
        }

        forEachGroup.shiftColumns(colDiff);

        int updatedStartCol = forEachGroup.getStartBounds().startCol - colDiff;
        int updatedEndCol = forEachGroup.getStartBounds().endCol - colDiff;
        int currStartRow = forEachGroup.getStartBounds().startRow;
        int currEndRow = forEachGroup.getStartBounds().endRow;

        forEachGroup.setStartBounds(
            currStartRow,
            updatedStartCol,
            currEndRow,
            updatedEndCol
        );

        updatedStartCol = forEachGroup.getEndBounds().startCol - colDiff;
        updatedEndCol = forEachGroup.getEndBounds().endCol - colDiff;
        currStartRow = forEachGroup.getEndBounds().startRow;
        currEndRow = forEachGroup.getEndBounds().endRow;

        forEachGroup.setEndBounds(
            currStartRow,
            updatedStartCol,
            currEndRow,
            updatedEndCol
        );
    }

    /**
     * Same walk as shiftExpansionNode, over logic groups; the parameter named logicGroup is the
     * inactive block. A node with no value ends its branch, and a group with no type is not moved.
     */
    private void shiftLogicNode(TreeNode<LogicGroup> node, LogicBlock logicGroup) {
        if (node == null) {
            return;
        }

        LogicGroup group = node.getValue();

        if (group == null) {
            return;
        }

        LogicType type = group.getType();

        if (type != null) {
            switch (type) {
                case BLOCK:
                    shiftLogicGroupColumns(group, logicGroup);
                    break;
                case ROW:
                case CONTENT:
                    shiftLogicGroupRows(group, logicGroup);
                    break;
            }
        }

        for (TreeNode<LogicGroup> child : node.getChildren()) {
            shiftLogicNode(child, logicGroup);
        }
    }

    /**
     * Groups starting at or below the block's start row have their inner and outer bounds moved up
     * by the delta row span. Example: span 2 turns outer rows 7 to 9 into 5 to 7.
     */
    private void shiftLogicGroupRows(LogicGroup targetGroup, LogicBlock logicGroup) {
        if (targetGroup.getOuterBounds().startRow < logicGroup.getBounds().startRow) {
            return;
        }

        int rowDiff = logicGroup.getDelta().endRow - logicGroup.getDelta().startRow;

        int updatedStartRow = targetGroup.getInnerBounds().startRow - rowDiff;
        int updatedEndRow = targetGroup.getInnerBounds().endRow - rowDiff;
        int currStartCol = targetGroup.getInnerBounds().startCol;
        int currEndCol = targetGroup.getInnerBounds().endCol;

        targetGroup.setInnerBounds(
                updatedStartRow,
                currStartCol,
                updatedEndRow,
                currEndCol
        );

        updatedStartRow = targetGroup.getOuterBounds().startRow - rowDiff;
        updatedEndRow = targetGroup.getOuterBounds().endRow - rowDiff;
        currStartCol = targetGroup.getOuterBounds().startCol;
        currEndCol = targetGroup.getOuterBounds().endCol;

        targetGroup.setOuterBounds(
                updatedStartRow,
                currStartCol,
                updatedEndRow,
                currEndCol
        );
    }

    /**
     * Groups left of the block, or containing the block, stay put. The others have their inner and
     * outer column bounds moved left by the delta column span, plus one for a non-inclusive block.
     * Example: span 2 and non-inclusive gives 3, so outer columns 7 to 9 become 4 to 6.
     */
    private void shiftLogicGroupColumns(LogicGroup targetGroup, LogicBlock logicBlock) {
        if (targetGroup.getOuterBounds().startCol < logicBlock.getBounds().startCol
                || targetGroup.getBlocks().contains(logicBlock)) {
            return;
        }

        int colDiff = logicBlock.getDelta().endCol - logicBlock.getDelta().startCol;

        if (!logicBlock.isInclusive()) {
            colDiff++;
        }

        int updatedStartCol = targetGroup.getInnerBounds().startCol - colDiff;
        int updatedEndCol = targetGroup.getInnerBounds().endCol - colDiff;
        int currStartRow = targetGroup.getInnerBounds().startRow;
        int currEndRow = targetGroup.getInnerBounds().endRow;

        targetGroup.setInnerBounds(
                currStartRow,
                updatedStartCol,
                currEndRow,
                updatedEndCol
        );

        updatedStartCol = targetGroup.getOuterBounds().startCol - colDiff;
        updatedEndCol = targetGroup.getOuterBounds().endCol - colDiff;
        currStartRow = targetGroup.getOuterBounds().startRow;
        currEndRow = targetGroup.getOuterBounds().endRow;

        targetGroup.setOuterBounds(
                currStartRow,
                updatedStartCol,
                currEndRow,
                updatedEndCol
        );
    }

    /**
     * Returns false for the element types listed in elementHasNoTagType, for elements no open
     * block covers, and for the end of the table on top of the delayed stack. Otherwise it returns
     * true when the covering block is inactive or that block's group has ended.
     */
    public boolean shouldProcessElement(Element element) {
        if (elementHasNoTagType(element)) {
            return false;
        }

        LogicBlock activeBlock = findActiveBlock(element);

        if (activeBlock == null) {
            return false;
        }

        if (element instanceof ElementTableEnd && dataContext.getDelayedStack().getTopTable() == ((ElementTableEnd) element).getTable()) {
            return false;
        }

        return !activeBlock.isActive() || activeBlock.getGroup().isEnded();
    }

    private boolean elementHasNoTagType(Element element) {
        int type = element.getType();

        switch (type) {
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

    public LogicGroup findStartGroup(BaseTag startTag) {
        return findGroup(startTag, true);
    }

    public LogicGroup findEndGroup(BaseTag endTag) {
        return findGroup(endTag, false);
    }

    public LogicBlock findStartBlock(BaseTag startTag) {
        return findBlock(startTag, true);
    }

    public LogicBlock findEndBlock(BaseTag endTag) {
        return findBlock(endTag, false);
    }

    /**
     * Tags are compared with equals, and the first match in a pre-order walk wins. A detached
     * group is passed over, but its subtree is still searched.
     */
    private LogicGroup findGroup(BaseTag tag, boolean isStartTag) {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return findGroupInTree(root, tag, isStartTag);
    }

    private LogicGroup findGroupInTree(TreeNode<LogicGroup> node, BaseTag tag, boolean isStartTag) {
        // Skip node if it's detached
        if (!node.getValue().isDetached()) {
            LogicGroup group = node.getValue();
            if (isStartTag && group.getStartTag().equals(tag)) {
                return group;
            }

            if (!isStartTag && group.getEndTag().equals(tag)) {
                return group;
            }
        }
        // Check children
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicGroup group = findGroupInTree(child, tag, isStartTag);
            if (group != null) {
                return group;
            }
        }

        return null;
    }

    private LogicBlock findBlock(BaseTag tag, boolean isStartTag) {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return findBlockInTree(root, tag, isStartTag);
    }

    /**
     * Same walk as findGroupInTree, over each group's blocks, matching either a block's start tag
     * or its end tag.
     */
    private LogicBlock findBlockInTree(TreeNode<LogicGroup> node, BaseTag tag, boolean isStartTag) {
        // Skip node if it's detached
        if (!node.getValue().isDetached()) {
            if (node == null) {
                return null;
            }

            LogicGroup group = node.getValue();
            for (LogicBlock block : group.getBlocks()) {
                if (isStartTag && block.getStartTag().equals(tag)) {
                    return block;
                }
                if (!isStartTag && block.getEndTag().equals(tag)) {
                    return block;
                }
            }
        }
        // Check children
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicBlock block = findBlockInTree(child, tag, isStartTag);
            if (block != null) {
                return block;
            }
        }

        return null;
    }

    /**
     * Open blocks are ordered by priority, highest first. The list sort is stable, so blocks of
     * equal priority keep their tree pre-order. Elements in a cell, row or table resolve to the
     * first block containing their position, with a row at column 0 and a table at (0,0). Other
     * elements take the top block outright. Example: blocks of priority 1 and 3 that both contain
     * (2,1) yield the priority 3 block.
     */
    public LogicBlock findActiveBlock(Element element) {
        List<LogicBlock> activeLogicBlocks = getActiveBlocks();
        if (activeLogicBlocks.isEmpty()) {
            return null;
        }

        // Highest priority first
        activeLogicBlocks.sort(Comparator.comparingInt(LogicBlock::getPriority).reversed());

        if (shouldCheckCell(element)) {
            // A pseudo end marker is placed by the element it closes.
            Element checkElement = unwrapPseudoEnd(element);
            int rowInd = getRowIndex(checkElement);
            int cellInd = getCellIndex(checkElement);

            for (LogicBlock block : activeLogicBlocks) {
                if (block.containsCell(rowInd, cellInd)) {
                    return block;
                }
            }

            return null;
        }

        return activeLogicBlocks.get(0);
    }

    /**
     * Builds a fresh list on each call, so sorting it in findActiveBlock leaves the tree
     * untouched.
     */
    public List<LogicBlock> getActiveBlocks() {
        return collectActiveBlocks(groupTree.getRoot(), new ArrayList<>());
    }

    /**
     * Gathers blocks that report isOpen, not isActive, from every group below the given node in
     * pre-order. The root's placeholder group is never included.
     */
    private List<LogicBlock> collectActiveBlocks(TreeNode<LogicGroup> node, List<LogicBlock> activeBlocks) {
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicGroup group = child.getValue();
            for (LogicBlock block : group.getBlocks()) {
                if (block.isOpen()) {
                    activeBlocks.add(block);
                }
            }
            collectActiveBlocks(child, activeBlocks);
        }
        return activeBlocks;
    }

    public void activateGroup(LogicGroup group) {
        group.setActive(true);
    }

    /**
     * The condition result is stored separately from the active flag, so a block can be active
     * with a false result.
     */
    public void activateBlock(LogicBlock block, boolean evalResult) {
        block.setActive(true);
        block.setEvalResult(evalResult);
    }

    /**
     * Deactivation recurses: a block ends each of its child groups, and deactivateGroup in turn
     * deactivates all of that group's blocks, so the whole subtree below is switched off.
     */
    public void deactivateBlock(LogicBlock block) {
        block.setActive(false);

        for (LogicGroup child : block.getChildGroups()) {
            deactivateGroup(child);
        }
    }

    /**
     * Also marks the group ended, which shouldProcessElement checks.
     */
    public void deactivateGroup(LogicGroup group) {
        group.setActive(false);
        group.setEnded(true);

        for (LogicBlock childBlock : group.getBlocks()) {
            deactivateBlock(childBlock);
        }
    }

    /**
     * Scans the grid row by row, left to right, and builds the group of each unvisited cell that
     * holds a start tag. Group searches mark the cells they finish as visited, so this loop does
     * not scan those cells again. With a data context, every tag of each scanned cell is tracked.
     * In the returned list, each outer group comes before the groups appended while it was built.
     */
    public List<LogicGroup> collectLogicGroups(Tree<ExpansionGroup> expansionTree) throws TagException {
        Set<BaseTag> takenEndLogicTags = new HashSet<>();
        Map<BaseTag, Boolean> currentStartLogicTags = new HashMap<>(); // Boolean => HasFoundEndTag
        List<LogicGroup> logicGroups = new ArrayList<>();

        // Indexed by grid row and grid column; a merged cell marks every column it covers.
        boolean[][] visited = new boolean[table.getRowCount()][table.getColumnCount()];

        for (int i = 0; i < table.getRowCount(); i++) {
            ElementRow row = table.getRow(i);
            // Grid column j reads cell j + cellsBefore, so with one cell before the grid, column 0
            // reads cell 1.
            int cellsBefore = row.getCellsBefore().getCount();

            for (int j = 0; j < table.getColumnCount(); j++) {
                // A row with fewer cells than grid columns is marked modified, and the rest of
                // that row is not scanned.
                if (j >= row.getCellCount()) {
                    row.setModified(true);
                    break;
                }

                if (visited[i][j]) {
                    continue;
                }

                ElementCell cell = row.getCell(j + cellsBefore);

                if (dataContext != null) {
                    List<BaseTag> tagsInCell = cell.getTags();

                    for (BaseTag tag : tagsInCell) {
                        dataContext.getTagTracker().track(tag);
                    }
                }

                if (cell.hasTagOfType(START_TAG_TYPES)) {
                    processCellTags(cell, START_TAG_TYPES, logicGroups, i, j, visited, takenEndLogicTags, currentStartLogicTags, expansionTree);
                }

                // Mid tags not taken by a start tag above came before their start tag
                if (cell.hasTagOfType(LogicBlock.MID_TAG_TYPES)) {
                    List<BaseTag> endTagsInCell = cell.getTagsOfType(LogicBlock.MID_TAG_TYPES);
                    for (BaseTag endTag : endTagsInCell) {
                        // Cells whose properties carry flag 15 are exempt from this check.
                        if (!takenEndLogicTags.contains(endTag) && !cell.getProperties().hasFlag(15)) {
                            throw new LogicTagException("End tag placed before a start tag. End tags must come after start tags.", 100, endTag);
                        }
                    }
                }

                visited[i][j] = true;

                // Mark the cells covered by a horizontal merge as visited
                if (cell.isHorizontallyMerged()) {
                    // Example: a cell at column 2 merged across 3 columns marks columns 3 and 4 of
                    // this row.
                    for (int k = j + 1; k < j + cell.getHorizontalMergeCount(); k++) {
                        visited[i][k] = true;
                    }
                }
            }
        }

        return logicGroups;
    }

    /**
     * Builds the group for the first start tag in the cell. buildLogicGroup may append nested
     * groups while it runs; then the outer group is appended and the newly appended slice is
     * reversed. Example: with two groups already present, nested A then B appended, then outer O,
     * the list ends [..., O, B, A]. A start tag that already has a group returns null and appends
     * nothing.
     */
    public void processCellTags(ElementCell cell, int[] startTagTypes, List<LogicGroup> logicGroups,
                                int i, int j, boolean[][] visited,
                                Set<BaseTag> takenEndLogicTags, Map<BaseTag, Boolean> currentStartLogicTags, Tree<ExpansionGroup> expansionTree) throws TagException {
        int sizeBefore = logicGroups.size();

        LogicGroup newGroup = buildLogicGroup(cell.getFirstTagOfType(startTagTypes),
            i, j, null, null, visited, takenEndLogicTags,
            currentStartLogicTags, logicGroups);

        if (newGroup == null) {
            return;
        }

        // Expansion groups are attached to the outer group's blocks before that group is appended,
        // so a nesting error throws first.
        if (expansionTree != null) {
            attachExpansionTree(newGroup, expansionTree);
        }

        logicGroups.add(newGroup);

        int sizeAfter = logicGroups.size();

        Collections.reverse(logicGroups.subList(sizeBefore, sizeAfter));
    }

    /**
     * Returns null for a start tag that already has a group. Otherwise it registers the tag as
     * unmet, links the new group to its parent, searches for its end, and stores the end tag and
     * the full outer bounds. The start tag alone decides the LogicType.
     */
    private LogicGroup buildLogicGroup(BaseTag startTag, int startRow, int startCol,
                                       LogicGroup parentGroup, LogicBlock parentBlock,
                                       boolean[][] visited, Set<BaseTag> takenEndLogicTags,
                                       Map<BaseTag, Boolean> currentStartLogicTags,
                                      List<LogicGroup> logicGroups) throws TagException {
        LogicType type = getTagGroupType(startTag);

        // A start tag that already has a group, for example one built as a nested group in an
        // earlier search, yields null, so the caller skips it.
        if (logicGroups.stream().anyMatch(group -> group.getStartTag().equals(startTag))) {
            return null;
        }

        // ROW groups must begin in grid column 0.
        if (type == LogicType.ROW && startCol != 0) {
            throw new LogicTagException("Row logic tag must start in the first column", 100, startTag);
        }

        LogicGroup group = new LogicGroup(startTag, type);
        // false records that this start tag's end has not been found yet; findGroupEnd counts such
        // entries.
        currentStartLogicTags.put(startTag, false);

        if (parentGroup != null) {
            // A group starting in a block group's start row but in another column
            // is added to the block group's own parent instead
            Bounds parentBounds = parentGroup.getOuterBounds();

            // A child starting on a BLOCK parent's first row but in another column is linked to
            // the grandparent and to no block. Without a grandparent it stays unlinked. Example:
            // with the parent starting at (2,1), a child at (2,3) goes to the grandparent.
            if (startRow == parentBounds.startRow
                    && startCol != parentBounds.startCol
                    && parentGroup.getType() == LogicType.BLOCK) {
                    LogicGroup trueParent = parentGroup.getParent();

                    if (trueParent != null) {
                        group.setParent(trueParent);
                        trueParent.addChild(group);
                    }
            } else { // add as normal
                group.setParent(parentGroup);
                parentGroup.addChild(group);
                parentBlock.addChildGroup(group);
            }
        }

        // Provisional outer bounds, with an end of -1 until the end tag is found.
        group.setOuterBounds(startRow, startCol, -1, -1);

        TagPosition endTagPos = findGroupEnd(group, startTag, type, startRow, startCol, visited,
                takenEndLogicTags, currentStartLogicTags, logicGroups);

        group.setEndTag(endTagPos.tag);
        group.setOuterBounds(startRow, startCol, endTagPos.row, endTagPos.col);

        if (group.getType() == LogicType.BLOCK) {
            for (LogicBlock block : group.getBlocks()) {
                // Every block of a BLOCK group is stretched down to the group's end row. Example:
                // block (2,1)-(2,3) in a group ending on row 5 becomes (2,1)-(5,3). Child groups
                // are then sorted into the blocks holding their start cells.
                block.setBounds(block.getBounds().startRow, block.getBounds().startCol, endTagPos.row, block.getBounds().endCol);
            }

            assignChildGroups(group);
        }

        return group;
    }

    /**
     * Searches from the start cell for this group's end, splitting the group into blocks at each
     * mid tag and building nested groups for the start tags it meets. Visited cells are skipped,
     * and cells are marked visited once finished. If the table ends without an end tag, only a
     * CONTENT group may carry the search into the document after the table.
     */
    private TagPosition findGroupEnd(LogicGroup currentGroup, BaseTag startTag, LogicType type, int rowInd, int colInd, boolean[][] visited,
                                     Set<BaseTag> takenEndLogicTags, Map<BaseTag, Boolean> currentStartLogicTags, List<LogicGroup> logicGroups
                                     ) throws TagException {
        int rowStart = rowInd;
        int rowEnd = table.getRowCount();
        int colStart = colInd;
        int colEnd = table.getColumnCount();
        LogicBlock prevLogicBlock = null;
        LogicBlock currentLogicBlock = new LogicBlock(startTag, currentGroup, rowInd, colInd);
        currentLogicBlock.setStartsWithContent(isStartOfContent(startTag));
        TagPosition endTagPosition = null;

        // Look at subsequent rows/columns to find ends
        for (int r = rowStart; r < rowEnd; r++) {
            // BLOCK groups scan the same column window on every row; other groups wrap to column
            // 0. Example: a group starting at (1,3) scans row 1 from column 3. A ROW or CONTENT
            // group then scans each later row from column 0, while a BLOCK group keeps to column 3
            // onwards.
            if (type != LogicType.BLOCK && r > rowStart) {
                colStart = 0;
                colEnd = table.getColumnCount();
            }

            // Grid columns beyond the row's own cell count are skipped.
            int endColForRow = table.getRow(r).getCellCount();

            for (int c = colStart; c < colEnd; c++) {
                if (visited[r][c] || c >= endColForRow) {
                    continue;
                }

                ElementCell cell = table.getRow(r).getCell(c);
                List<BaseTag> tagsInCell = cell.getTagsOfType(ALL_TAG_TYPES);
                int nestingLevel = 0;

                for (BaseTag tag : tagsInCell) {
                    // Tags already registered as starts or taken as ends are passed over. This
                    // includes this group's own start tag and the end tags of earlier groups.
                    if (currentStartLogicTags.containsKey(tag) || takenEndLogicTags.contains(tag)) {
                        continue;
                    }

                    // Start tag?
                    if (ArrayUtils.contains(START_TAG_TYPES, tag.getXmlType())) {
                        // nestingLevel is counted per cell. It rises for each start tag, and
                        // processNestedTag lowers it when it builds a group. Taking this group's
                        // end tag lowers it too, so a start tag after that end in the same cell
                        // brings it back to 0 and is built as a separate top-level group.
                        nestingLevel++;
                        nestingLevel = processNestedTag(cell, tag, currentGroup, currentLogicBlock, r, c, rowInd, colInd,
                                takenEndLogicTags, currentStartLogicTags, visited, logicGroups, nestingLevel);
                    }

                    boolean isLogicEndTag = ArrayUtils.contains(MID_TAG_TYPES, tag.getXmlType())
                            || ArrayUtils.contains(END_TAG_TYPES, tag.getXmlType());


                    if (isLogicEndTag) {
                        if (endTagPosition == null) {
                            // While the group is still open, each end or mid tag is offered to
                            // matchEndTag.
                            EndTagResult endTagRet = matchEndTag(cell, startTag, tag, currentGroup, currentLogicBlock,
                                prevLogicBlock, r, c, rowInd, colInd, takenEndLogicTags);

                            if (endTagRet.getEndTagPos() != null) {
                                if (endTagRet.isCreatedBlock()) {
                                    // The group's start tag is marked as met once a block closes
                                    // with the group's final end tag.
                                    currentStartLogicTags.replace(currentGroup.getStartTag(), true); // The start tag has been met
                                }
                                endTagPosition = endTagRet.getEndTagPos();
                                nestingLevel--;

                                // Counts start tags whose end is still unmet. If any remain, the
                                // search returns at once and leaves the rest of this cell's tags
                                // to those outer searches; otherwise it carries on through the
                                // cell.
                                int numActiveStartTags = (int) currentStartLogicTags.entrySet()
                                        .stream()
                                        .filter(entry -> !entry.getValue())
                                        .count();

                                if (ArrayUtils.contains(END_TAG_TYPES, endTagPosition.tag.getXmlType())) {
                                    if (numActiveStartTags > 0) {
                                        return endTagPosition;
                                    }
                                }
                                continue;
                            }

                            // A mid tag closed the current block, so a new block begins at the mid
                            // tag's cell.
                            if (endTagRet.isCreatedBlock()) {
                                prevLogicBlock = currentLogicBlock;
                                currentLogicBlock = new LogicBlock(tag, currentGroup, r, c);
                                currentLogicBlock.setStartsWithContent(isStartOfContent(tag));
                            }
                            continue;
                        }

                        // Reached only after this group has closed. Another end tag in the same
                        // cell with nothing left to pair is an error for a top-level group.
                        if (nestingLevel < 0 && currentGroup.getParent() == null) {
                            throw new LogicTagException("End tag placed after an end tag with no correlating start tag.", 100, tag);
                        }
                    }
                }

                // A cell is marked visited only after all its tags are handled, and an end
                // position found in it returns at once.
                visited[r][c] = true;

                if (endTagPosition != null){
                    return endTagPosition;
                }

                // Mark the cells covered by a horizontal merge as visited
                if (cell.isHorizontallyMerged()) {
                    // Merged columns are marked from the cell's own column index. Example: a cell
                    // at column 2 merged across 3 columns marks 2, 3 and 4.
                    int numHorzMerge = cell.getHorizontalMergeCount();
                    for (int i = 0; i < numHorzMerge; i++) {
                        int index = cell.getColumnIndex() + i;
                        visited[r][index] = true;
                    }
                }
            }
        }

        // ROW and BLOCK groups must close inside the table.
        if (type != LogicType.CONTENT) {
            throw new LogicTagException("End tag must be inside the table for logic group type: " + type, 100, startTag);
        }

        // Content groups look for their end tags after the table
        return resolveEndTag(startTag, currentGroup, currentLogicBlock, prevLogicBlock,
            rowInd, colInd, takenEndLogicTags);
    }

    /**
     * Start tags that belong to this group or are already grouped leave the level unchanged. A
     * nonzero level builds a nested group under the current group and block, from the cell's start
     * tags. A zero level, which follows this group's end tag in the same cell, builds an
     * unparented group for this tag. Each group built is appended to logicGroups.
     */
    private int processNestedTag(ElementCell cell, BaseTag startTag, LogicGroup currentGroup,
                                 LogicBlock currentLogicBlock, int r, int c, int rowInd, int colInd,
                                 Set<BaseTag> takenEndLogicTags, Map<BaseTag, Boolean> currentStartLogicTags,
                                 boolean[][] visited, List<LogicGroup> logicGroups, int nestingLevel) throws TagException {

        if (startTag == currentGroup.getStartTag() || logicGroups.stream().anyMatch(group -> group.getStartTag().equals(startTag))) {
            return nestingLevel;
        }

        if (nestingLevel != 0) {
            LogicGroup nestedGroup = startNestedGroupInCell(cell, currentGroup, currentLogicBlock, r, c,
                    rowInd, colInd, takenEndLogicTags, currentStartLogicTags, visited, logicGroups);

            if (nestedGroup != null) {
                logicGroups.add(nestedGroup);
                nestingLevel--;
            }
        } else {
            LogicGroup logicGroup =
                buildLogicGroup(startTag, r, c, null, null, visited, takenEndLogicTags, currentStartLogicTags, logicGroups);
            nestingLevel--;

            if (logicGroup != null) {
                logicGroups.add(logicGroup);
            }
        }

        return nestingLevel;
    }

    /**
     * Result of offering a tag to the open group. The position is set only when the group's final
     * end tag was taken. createdBlock tells whether a block was closed, which is also true for a
     * mid tag.
     */
    class EndTagResult {
        private TagPosition endTagPos;
        private boolean createdBlock;

        EndTagResult(TagPosition endTagPos, boolean createdBlock) {
            this.endTagPos = endTagPos;
            this.createdBlock = createdBlock;
        }

        public TagPosition getEndTagPos() {
            return endTagPos;
        }

        public boolean isCreatedBlock() {
            return createdBlock;
        }
    }

    /**
     * Takes the tag if allowed, checks that it may follow the previous block's end tag, and closes
     * the current block at this cell. A tag that cannot be taken yields a null position and false.
     */
    private EndTagResult matchEndTag(ElementCell cell, BaseTag startTag, BaseTag endTag, LogicGroup currentGroup, LogicBlock currentLogicBlock,
                                     LogicBlock prevLogicBlock, int r, int c, int rowInd, int colInd, Set<BaseTag> takenEndLogicTags) throws LogicTagException {
        TagPosition endTagPosition = tryTakeEndTag(cell, endTag, startTag, r, c, rowInd, colInd, takenEndLogicTags);

        if (endTagPosition == null) {
            return new EndTagResult(null, false);
        }

        if (prevLogicBlock != null) {
            int prevEndTagType = prevLogicBlock.getEndTag().getXmlType();
            int currentEndTagType = endTag.getXmlType();

            // LogicBlock.VALID_NEXT_END_TAGS is keyed by the previous block's end tag type and
            // lists the types allowed to close the following block.
            if (!ArrayUtils.contains(LogicBlock.VALID_NEXT_END_TAGS.get(prevEndTagType), currentEndTagType)) {
                throw new LogicTagException("Invalid logic block setup. End tag type: "
                    + currentEndTagType + " is not valid after start tag type: " + prevEndTagType,
                    100, endTag);
            }
        }

        configureBlock(currentGroup, currentLogicBlock, prevLogicBlock,
                currentLogicBlock.getBounds().startRow, currentLogicBlock.getBounds().startCol, r, c, endTag);

        // Only a group-closing end tag reports its position. A mid tag reports a created block
        // with no position, so the search goes on.
        if (ArrayUtils.contains(END_TAG_TYPES, endTag.getXmlType())) {
            return new EndTagResult(endTagPosition, true);
        }

        return new EndTagResult(null, true);
    }

    private boolean hasSingleStartTag(ElementCell cell, BaseTag startTag) {
        List<BaseTag> startTags = cell.getTagsOfType(START_TAG_TYPES);
        if (startTags.size() == 1) {
            if (startTags.get(0).equals(startTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serves CONTENT groups whose end lies after the table. Each pass walks the document from the
     * element after the table to the next free EndIfTag or ElseTag and closes the current block
     * with unset bounds; an end tag returns. A mid tag starts a new block, and the previous start
     * is marked taken. Example, start S, else E, end X: the first pass finds E, and the second
     * skips E as its start and returns X.
     */
    private TagPosition resolveEndTag(BaseTag startTag, LogicGroup currentGroup, LogicBlock currentLogicBlock, LogicBlock prevLogicBlock,
                                      int rowInd, int colInd, Set<BaseTag> takenEndLogicTags) throws TagException {
        BaseTag currentStartTag = startTag;
        BaseTag endTag;

        do {
            endTag = findNextEndTag(table.getNext(), currentStartTag, takenEndLogicTags);

            configureBlock(currentGroup, currentLogicBlock, prevLogicBlock, rowInd, colInd,
                    Bounds.UNSET, Bounds.UNSET, endTag);

            TagPosition endTagPosition = new TagPosition(endTag, Bounds.UNSET, Bounds.UNSET);

            // Check if we have found the closing end tag
            if (ArrayUtils.contains(END_TAG_TYPES, endTag.getXmlType())) {
                takenEndLogicTags.add(endTag);
                return endTagPosition;
            }

            // Otherwise it's a mid tag and there is more content after it

            takenEndLogicTags.add(currentStartTag); // After 1st loop this is the same as the mid logic tag

            prevLogicBlock = currentLogicBlock;
            currentStartTag = endTagPosition.tag;
            currentLogicBlock = new LogicBlock(currentStartTag, currentGroup, Bounds.UNSET, Bounds.UNSET);
            currentLogicBlock.setStartsWithContent(isStartOfContent(startTag));
            currentLogicBlock.setEndRow(Bounds.UNSET);
        } while (endTag != null);

        throw new LogicTagException("End tag not found for start tag: " + startTag, 101, startTag);
    }

    /**
     * Closes a block at the given end. A BLOCK block ended by a mid tag gives up the mid tag's
     * column, and a block following another starts where that one ended, one column further in
     * BLOCK groups. Example: start at column 1, mid tag at column 4, end at column 6 give blocks 1
     * to 3 and 4 to 6. Content after is false for a mid-tag end; otherwise it is whether anything
     * after the end tag in its cell produces content.
     */
    private void configureBlock(LogicGroup currentLogicGroup, LogicBlock currentLogicBlock, LogicBlock prevLogicBlock,
                                int startRow, int startCol, int endRow, int endCol, BaseTag endTag) {
        currentLogicBlock.linkBlock(currentLogicBlock);

        if (currentLogicGroup.getType() == LogicType.BLOCK && ArrayUtils.contains(MID_TAG_TYPES, endTag.getXmlType())) {
            endCol--;
        }

        if (prevLogicBlock != null) {
            startRow = prevLogicBlock.getBounds().endRow;
            startCol = prevLogicBlock.getBounds().endCol;

            if (currentLogicGroup.getType() == LogicType.BLOCK) {
                startCol++;
            }
        }

        currentLogicBlock.setBounds(startRow, startCol, endRow, endCol);
        currentLogicBlock.setGroup(currentLogicGroup);
        currentLogicBlock.setEndTag(endTag);

        boolean endTagIsMidLogicTag = ArrayUtils.contains(MID_TAG_TYPES, endTag.getXmlType());

        if (endTagIsMidLogicTag) {
            currentLogicBlock.setContentAfter(false);
        } else {
            currentLogicBlock.setContentAfter(tagProducesContentAfter(endTag));
        }



        currentLogicGroup.addBlock(currentLogicBlock);
    }

    /**
     * In the start cell, an end tag is taken only if its tag index comes after the start tag's.
     * Taking it also checks placement: a ROW end in column 0, a BLOCK end tag not left of the
     * start column, and a BLOCK mid tag on the start row. Returns null when the tag comes first or
     * is already taken.
     */
    private TagPosition tryTakeEndTag(ElementCell cell, BaseTag targetEndTag, BaseTag startTag, int currentRow,
                                      int currentColumn, int startRowInd, int startColInd, Set<BaseTag> takenEndLogicTags) throws LogicTagException {
        boolean startLogicTagBeforeEndLogicTag = true;

        if (currentRow == startRowInd && currentColumn == startColInd) {
            int startTagIndex = cell.getTagIndex(startTag);
            int endTagIndex = cell.getTagIndex(targetEndTag);

            startLogicTagBeforeEndLogicTag = startTagIndex < endTagIndex;
        }

        if (startLogicTagBeforeEndLogicTag && !takenEndLogicTags.contains(targetEndTag)) {
            LogicType type = getTagGroupType(startTag);

            if (type == LogicType.ROW && currentColumn != 0) {
                throw new LogicTagException(
                        "Row logic tag must start/end in the first column", 100,
                        targetEndTag);
            }

            if (type == LogicType.BLOCK) {
                if (ArrayUtils.contains(END_TAG_TYPES, targetEndTag.getXmlType()) && currentColumn < startColInd) {
                    throw new LogicTagException(
                            "Block logic tag must end after the start tag column", 100, targetEndTag
                    );
                }

                if (ArrayUtils.contains(MID_TAG_TYPES, targetEndTag.getXmlType()) && currentRow != startRowInd) {
                    throw new LogicTagException(
                            "Block logic tag must end in the same row as the start tag", 100, targetEndTag
                    );
                }
            }

            takenEndLogicTags.add(targetEndTag);
            return new TagPosition(targetEndTag, currentRow, currentColumn);
        }

        return null;
    }

    /**
     * Tries the cell's start tags in turn and returns the first group built. In the outer group's
     * own start cell, start tags already registered are passed over, since their ends must come
     * after them.
     */
    private LogicGroup startNestedGroupInCell(ElementCell cell, LogicGroup currentGroup, LogicBlock currentBlock,
                                              int currentRow, int currentColumn, int startRowInd, int startColInd,
                                              Set<BaseTag> takenEndLogicTags, Map<BaseTag, Boolean> currentStartLogicTags,
                                              boolean[][] visited, List<LogicGroup> logicGroups) throws TagException {
        List<BaseTag> startLogicTags = cell.getTagsOfType(START_TAG_TYPES);

        for (BaseTag tag : startLogicTags) {
            if (currentRow == startRowInd && currentColumn == startColInd && currentStartLogicTags.containsKey(tag)) {
                // We have already hit this start tag. The end tag must come after it.
                continue;
            }

            LogicGroup newGroup = buildLogicGroup(tag, currentRow, currentColumn, currentGroup, currentBlock,
                    visited, takenEndLogicTags, currentStartLogicTags, logicGroups);

            if (newGroup != null) {
                return newGroup;
            }
        }

        return null;
    }

    /**
     * Depth-first walk from the given element: bodies are entered, and when a body runs out the
     * walk climbs back through the parents. bodyDepth keeps the walk from rising above its
     * starting level. With a data context every tag seen is tracked. Throws if the document ends
     * first.
     */
    private BaseTag findNextEndTag(Element startingElement, BaseTag startTag, Set<BaseTag> takenEndLogicTags) throws TagException {
        Element nextElem = startingElement;
        int bodyDepth = 0;

        while (nextElem != null) {
            if (nextElem instanceof BaseTag && dataContext != null) {
                dataContext.getTagTracker().track((BaseTag)nextElem);
            }

            if ((nextElem instanceof EndIfTag || nextElem instanceof ElseTag)
                    && !takenEndLogicTags.contains(nextElem)
                    && !nextElem.equals(startTag)) {
                return (BaseTag) nextElem;
            } else if (nextElem instanceof IElementBody) {
                nextElem = ((IElementBody) nextElem).getBody().getFirst();
                bodyDepth++;
            } else if (bodyDepth > 0 && nextElem.getNext() == null) {
                // Climbs one parent per exhausted level. Example: an element that is last in its
                // body at depth 2 climbs to its parent, then to the grandparent if the parent is
                // last too, and steps to the next sibling from there.
                while (bodyDepth > 0 && nextElem.getNext() == null) {
                    bodyDepth--;
                    nextElem = nextElem.getParent();
                }
                nextElem = nextElem.getNext();
            } else {
                nextElem = nextElem.getNext();
            }
        }

        throw new LogicTagException("End tag not found for tag id: "
                + startTag.getAttribute("id") + ". Ensure End Tag is not in a different table", 101, startTag);
    }

    /**
     * Reports whether childTag appears in a paragraph's body before parentTag. The first nested
     * body reached decides the result.
     */
    private boolean findEndTagInPara(Element baseElem, BaseTag childTag, BaseTag parentTag) {
        if (baseElem instanceof ElementPara) {
            Element childElem = ((ElementPara)baseElem).getBody().getFirst();

            while (childElem != null) {
                if (childElem == childTag) {
                    return true;
                } else {
                    if (childElem instanceof IElementBody) {
                        return findEndTagInPara(childElem, childTag, parentTag);
                    } else if (childElem == parentTag) {
                        break;
                    }
                }

                childElem = childElem.getNext();
            }
        }

        return false;
    }

    /**
     * Each child group becomes a child of every block containing its start cell and a sibling of
     * every other block.
     */
    private void assignChildGroups(LogicGroup group) {
        for (LogicGroup childGroup : group.getChildGroups()) {
            Bounds bounds = childGroup.getOuterBounds();
            for (LogicBlock groupBlock : group.getBlocks()) {
                if (groupBlock.containsCell(bounds.startRow, bounds.startCol)) {
                    groupBlock.addChildGroup(childGroup);
                } else {
                    groupBlock.addSiblingGroup(childGroup);
                }
            }
        }
    }

    public boolean allGroupsEnded() {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return allNodesEnded(root);
    }

    /**
     * Reports false as soon as a non-detached group reports isClosed. The subtrees of detached
     * groups are still checked, and a tree with no such group gives true.
     */
    private boolean allNodesEnded(TreeNode<LogicGroup> node) {
        // Skip node if it's detached
        if (!node.getValue().isDetached()) {
            if (node == null) {
                return true;
            }

            LogicGroup group = node.getValue();
            if (group.isClosed()) {
                return false;
            }
        }
        // Check children
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            boolean result = allNodesEnded(child);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    public boolean allGroupsValid() {
        TreeNode<LogicGroup> root = groupTree.getRoot();
        return allNodesValid(root);
    }

    /**
     * Pre-order check that every non-detached group, the root placeholder included, reports
     * isComplete.
     */
    private boolean allNodesValid(TreeNode<LogicGroup> node) {
        if (node == null) {
            return true;
        }

        // Skip node if it's detached
        if (!node.getValue().isDetached()) {
            LogicGroup group = node.getValue();
            if (!group.isComplete()) {
                return false;
            }
        }
        // Check children
        for (TreeNode<LogicGroup> child : node.getChildren()) {
            boolean result = allNodesValid(child);
            if (!result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only level 0 groups go directly under the root; nested groups are added beneath their
     * parents through their child lists.
     */
    private void linkGroupsToTree(List<LogicGroup> logicGroups) {
        TreeNode<LogicGroup> rootNode = groupTree.getRoot();

        for(LogicGroup group : logicGroups) {
            if (group.getLevel() == 0) {
                addGroupNode(rootNode, group);
            }
        }
    }

    private void addGroupNode(TreeNode<LogicGroup> rootNode, LogicGroup group) {
        TreeNode<LogicGroup> node = new TreeNode<>(group);
        rootNode.addChild(node);

        for (LogicGroup childGroup : group.getChildGroups()) {
            addGroupNode(node, childGroup);
        }
    }

    /**
     * Checks every ordered pair, so each pair is seen twice. A BLOCK group with the other as its
     * direct child checks containment; any other pair checks overlap, which acts only on two BLOCK
     * groups.
     */
    private void validateGroupNesting(List<LogicGroup> logicGroups) throws LogicTagException {
        for (LogicGroup parentGroup : logicGroups) {
            for (LogicGroup otherGroup : logicGroups) {
                if (parentGroup != otherGroup
                        && parentGroup.getType() == LogicType.BLOCK
                        && otherGroup.getParent() == parentGroup) {

                    validateParentNesting(parentGroup, otherGroup);
                } else if (parentGroup != otherGroup) {
                    validateGroupOverlap(parentGroup, otherGroup);
                }
            }
        }
    }

    /**
     * The child must fit inside at least one parent block's delta, under a rule chosen by the
     * child's type. ROW children are tested by rows only and must end before the block's last row.
     * CONTENT children are tested by rows, with columns on the edge rows. BLOCK children are
     * tested as rectangles, loosened when the block is CONTENT. Otherwise the error names the
     * parent's start tag.
     */
    private void validateParentNesting(LogicGroup parentGroup, LogicGroup otherGroup) throws LogicTagException {
        if (parentGroup.getType() != LogicType.BLOCK) {
            return; // Only block groups are checked
        }

        List<LogicBlock> parentBlocks = parentGroup.getBlocks();
        Bounds childBounds = otherGroup.getOuterBounds();
        boolean isContained = false;

        for (LogicBlock parentBlock : parentBlocks) {
            if (otherGroup.getType() == LogicType.ROW
                    && isChildInsideParent(parentBlock.getDelta(), childBounds)) {
                isContained = true;
            } else if (otherGroup.getType() == LogicType.CONTENT
                    && isChildInsideParentStrict(parentBlock.getDelta(), childBounds)) {
                isContained = true;
            } else if (otherGroup.getType() == LogicType.BLOCK
                    && isChildWithinParent(parentBlock.getDelta(), childBounds, parentBlock.getType() == LogicType.CONTENT)) {
                isContained = true;
            }
        }

        if (!isContained) {
            throw new LogicTagException("Invalid logic group nesting. Logic group cannot be nested within a block group",
                    102, parentGroup.getStartTag());
        }
    }

    /**
     * Two BLOCK groups that are not parent and child may share rows only if they start and end on
     * the same rows. Example: rows 2 to 4 beside rows 2 to 4 pass, rows 2 to 4 against rows 3 to 5
     * throw, and rows 2 to 4 against 5 to 6 do not overlap.
     */
    private void validateGroupOverlap(LogicGroup currentGroup, LogicGroup groupToCheck) throws LogicTagException {
        // Only pairs of block groups are checked
        if (currentGroup.getType() != LogicType.BLOCK || groupToCheck.getType() != LogicType.BLOCK) {
            return;
        }

        if (currentGroup.getChildGroups().contains(groupToCheck)
                || groupToCheck.getChildGroups().contains(currentGroup)) {
            return;
        }

        Bounds groupABounds = currentGroup.getOuterBounds();
        Bounds groupBBounds = groupToCheck.getOuterBounds();

        boolean valid = groupABounds.startRow <= groupBBounds.endRow && groupABounds.endRow >= groupBBounds.startRow;

        if (!valid) {
            return;
        }

        if (groupABounds.startRow != groupBBounds.startRow || groupABounds.endRow != groupBBounds.endRow) {
            throw new LogicTagException("Invalid logic group placement. Block-Type Logic groups cannot overlap. Adjacent groups must start/end on same rows",
                    102, currentGroup.getStartTag());
        }
    }

    /**
     * A true result accepts the pairing. The check methods also record ownership: in the block's
     * expansion groups when the expansion lies inside the block, in the logic group's when the
     * expansion wraps the group, or through attachBlock on the expansion group. Any other
     * expansion type is rejected.
     */
    private boolean checkExpansionNesting(ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        if (expansionGroup.getType() == ExpansionType.ROW) {
            return checkRowExpansion(expansionGroup, logicBlock);
        } else if (expansionGroup.getType() == ExpansionType.LEGACY) {
            return checkLegacyExpansion(expansionGroup, logicBlock);
        } else if (expansionGroup.getType() == ExpansionType.COLUMN){
            return checkColumnExpansion(expansionGroup, logicBlock);
        } else if (expansionGroup.getType() == ExpansionType.ROW_BLOCK) {
            return checkRowBlockExpansion(expansionGroup, logicBlock);
        }

        return false;
    }

    /**
     * Pairs that do not overlap pass. Logic rows strictly inside the expansion's rows go to the
     * group, and expansion rows strictly inside the logic's rows go to the block. Otherwise a
     * shared start cell or a shared end cell settles the nesting by tag order, and anything else
     * fails.
     */
    private boolean checkRowExpansion(ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        Bounds expansionBounds = expansionGroup.getBounds();
        Bounds logicBounds = logicBlock.getBounds();

        if (!expansionOverlapsLogic(expansionGroup, logicBlock)) {
            return true;
        } else if (isChildInsideParent(expansionBounds, logicBounds)) {
            logicBlock.getGroup().addExpansionGroup(expansionGroup);
            return true;
        } else if (isChildInsideParent(logicBounds, expansionBounds)) {
            logicBlock.addExpansionGroup(expansionGroup);
            return true;
        }

        if (checkStartTagOrder(expansionBounds, logicBounds, expansionGroup, logicBlock)) return true;

        return checkEndTagOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
    }

    /**
     * In a shared start cell the earlier start tag is the outer one. If the expansion starts first
     * it wraps the group and must end no later than the logic. If the logic starts first the block
     * owns the expansion, which must close inside it. Returns false when the start cells differ.
     */
    private boolean checkStartTagOrder(Bounds expansionBounds, Bounds logicBounds,
                                       ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.startRow == expansionBounds.startRow
                && logicBounds.startCol == expansionBounds.startCol) {

            ElementCell startCell = table.getRow(expansionBounds.startRow)
                    .getCell(expansionBounds.startCol);

            int expansionStartIndex = startCell.getTagIndex(expansionGroup.getStartTag());
            int logicStartIndex = startCell.getTagIndex(logicBlock.getStartTag());

            if (expansionStartIndex < logicStartIndex) {
                logicBlock.getGroup().addExpansionGroup(expansionGroup);
                return checkAdjacentBlocks(expansionBounds, logicBounds, expansionGroup, logicBlock);
            }

            logicBlock.addExpansionGroup(expansionGroup);
            return checkExpansionEndOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
        }

        return false;
    }

    /**
     * In a shared end cell the later end tag is the outer one, followed by the same checks as for
     * a shared start cell.
     */
    private boolean checkEndTagOrder(Bounds expansionBounds,
                                     Bounds logicBounds, ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.endRow == expansionBounds.endRow && logicBounds.endCol == expansionBounds.endCol) {
            ElementCell endCell = table.getRow(expansionBounds.endRow).getCell(expansionBounds.endCol);

            int expansionEndIndex = endCell.getTagIndex(expansionGroup.getEndTag());
            int logicEndIndex = endCell.getTagIndex(logicBlock.getEndTag());

            if (expansionEndIndex > logicEndIndex) {
                logicBlock.getGroup().addExpansionGroup(expansionGroup);
                return checkAdjacentBlocks(expansionBounds, logicBounds, expansionGroup, logicBlock);
            }

            logicBlock.addExpansionGroup(expansionGroup);
            return checkExpansionEndOrder(expansionBounds, logicBounds, expansionGroup, logicBlock);
        }

        return false;
    }

    /**
     * When the expansion wraps the logic, the logic must end no later. A later row fails, and a
     * later or equal column on the same row fails unless it is the same cell with the logic end
     * tag first. Example: both ending in (4,2) pass only if the logic end tag precedes the
     * expansion's.
     */
    private boolean checkAdjacentBlocks(Bounds expansionBounds, Bounds logicBounds,
                                        ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        ElementCell endCell = table.getRow(expansionBounds.endRow).getCell(expansionBounds.endCol);

        int expansionEndIndex = endCell.getTagIndex(expansionGroup.getEndTag());
        int logicEndIndex = endCell.getTagIndex(logicBlock.getEndTag());

        if (logicBounds.endRow > expansionBounds.endRow) {
            return false;
        } else if (logicBounds.endRow >= expansionBounds.endRow && logicBounds.endCol >= expansionBounds.endCol) {
            if (logicBounds.endRow != expansionBounds.endRow
                    || logicBounds.endCol != expansionBounds.endCol
                    || logicEndIndex >= expansionEndIndex) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mirror of checkAdjacentBlocks with the block outer. The expansion must end before the logic,
     * earlier in the cell if they share the end cell, and is then added to the block.
     */
    private boolean checkExpansionEndOrder(Bounds expansionBounds,
                                              Bounds logicBounds, ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        ElementCell endCell = table.getRow(logicBounds.endRow).getCell(logicBounds.endCol);

        int expansionEndIndex = endCell.getTagIndex(expansionGroup.getEndTag());
        int logicEndIndex = endCell.getTagIndex(logicBlock.getEndTag());

        if (expansionBounds.endRow > logicBounds.endRow) {
            return false;
        } else if (expansionBounds.endRow >= logicBounds.endRow && expansionBounds.endCol >= logicBounds.endCol) {
            if (expansionBounds.endRow != logicBounds.endRow
                    || expansionBounds.endCol != logicBounds.endCol
                    || expansionEndIndex >= logicEndIndex) {
                return false;
            }

            logicBlock.addExpansionGroup(expansionGroup);
        } else {
            logicBlock.addExpansionGroup(expansionGroup);
        }

        return true;
    }

    /**
     * Pairs that do not overlap, or overlap only partly, pass. Strict containment either way must
     * also agree on tag order, and is recorded on the group or on the block.
     */
    private boolean checkLegacyExpansion(ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        Bounds expansionBounds = expansionGroup.getBounds();
        Bounds logicBounds = logicBlock.getBounds();

        if (!expansionBounds.overlaps(logicBounds)
                && !logicBounds.overlaps(expansionBounds)) {
            return true;
        } else if (isChildInsideParentStrict(expansionBounds, logicBounds)
                && checkBoundsTagOrder(expansionBounds, logicBounds, table, expansionGroup, logicBlock)) {
            logicBlock.getGroup().addExpansionGroup(expansionGroup);
            return true;
        } else if (isChildInsideParentStrict(logicBounds, expansionBounds)) {
            if (!checkBoundsTagOrder(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                return false;
            }

            logicBlock.addExpansionGroup(expansionGroup);

            return true;
        } else {
            return true;
        }
    }

    /**
     * Pairs whose row ranges are disjoint pass; otherwise the logic block's type chooses the rule.
     */
    private boolean checkColumnExpansion(ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        Bounds expansionBounds = expansionGroup.getBounds();
        Bounds logicBounds = logicBlock.getBounds();

        // This checks if the block is before/after the column group
        boolean expandIsBeforeLogicGroup = expansionBounds.startRow < logicBounds.startRow && expansionBounds.endRow < logicBounds.startRow;
        boolean expandIsAfterLogicGroup = expansionBounds.startRow > logicBounds.endRow && expansionBounds.endRow > logicBounds.endRow;

        boolean logicIsBeforeExpandGroup = logicBounds.startRow < expansionBounds.startRow && logicBounds.endRow < expansionBounds.startRow;
        boolean logicIsAfterExpandGroup = logicBounds.startRow > expansionBounds.endRow && logicBounds.endRow > expansionBounds.endRow;

        if (expandIsBeforeLogicGroup || expandIsAfterLogicGroup || logicIsBeforeExpandGroup || logicIsAfterExpandGroup) {
            return true;
        } else {
            if (logicBlock.getType() == LogicType.CONTENT) {
                return checkRowContent(logicBounds, expansionBounds, logicBlock, expansionGroup);
            } else if (logicBlock.getType() == LogicType.ROW) {
                return checkRowOverlap(logicBounds, expansionBounds, logicBlock, expansionGroup);
            } else if (logicBlock.getType() == LogicType.BLOCK) {
                return checkBlockOverlap(logicBounds, expansionBounds, logicBlock, expansionGroup);
            } else {
                return false;
            }
        }
    }

    /**
     * Equal row spans go on to a column comparison. If the expansion covers the logic's rows, the
     * logic must be a single cell or a single row. If the logic covers the expansion's rows, the
     * block is attached to the expansion. Any other row overlap passes.
     */
    private boolean checkRowContent(Bounds logicBounds, Bounds expansionBounds, LogicBlock logicBlock, ExpansionGroup expansionGroup) {
        boolean logicGroupIsParent = logicBounds.startRow <= expansionBounds.startRow
                && logicBounds.endRow >= expansionBounds.endRow;

        boolean expansionGroupIsParent = expansionBounds.startRow <= logicBounds.startRow
                && expansionBounds.endRow >= logicBounds.endRow;

        if (logicGroupIsParent && expansionGroupIsParent) {
            return checkContentOverlap(logicBounds, expansionBounds, expansionGroup, logicBlock);
        } else if (expansionGroupIsParent) {
            return checkBlockSameCell(logicBounds, expansionBounds, expansionGroup, logicBlock);
        } else if (logicGroupIsParent) {
            expansionGroup.attachBlock(logicBlock);
            return true;
        } else {
            return true;
        }
    }

    /**
     * With equal rows, logic starting at or left of the expansion's start column wraps it. The
     * same start column is then settled by tag order and an earlier one by the right edge;
     * anything else fails.
     */
    private boolean checkContentOverlap(Bounds logicBounds, Bounds expansionBounds,
                                           ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        boolean logicStartsOuter = logicBounds.startRow < expansionBounds.startRow
                || logicBounds.startCol <= expansionBounds.startCol;

        if (logicStartsOuter) {
            if (logicBounds.startCol == expansionBounds.startCol) {
                return checkContentSameEnd(logicBounds, expansionBounds, expansionGroup, logicBlock);
            } else if (logicBounds.startCol < expansionBounds.startCol) {
                return checkContentRightEdge(logicBounds, expansionBounds, expansionGroup, logicBlock);
            }
        }

        return false;
    }

    /**
     * Logic reaching further right wraps the expansion and is attached. The same end column falls
     * back to tag order, and ending short fails.
     */
    private boolean checkContentRightEdge(Bounds logicBounds, Bounds expansionBounds,
                                             ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        if (logicBounds.endCol > expansionBounds.endCol) {
            expansionGroup.attachBlock(logicBlock);
            return true;
        } else if (logicBounds.endCol == expansionBounds.endCol) {
            return checkContentSameEnd(logicBounds, expansionBounds, expansionGroup, logicBlock);
        } else {
            return false;
        }
    }

    private boolean checkContentSameEnd(Bounds logicBounds, Bounds expansionBounds,
                                           ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        if (!checkBoundsTagOrder(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
            return false;
        }

        expansionGroup.attachBlock(logicBlock);
        return true;
    }

    /**
     * Single-cell logic goes to the group, and multi-row logic fails. Single-row logic within the
     * expansion's columns goes to the group if the tag order agrees.
     */
    private boolean checkBlockSameCell(Bounds logicBounds, Bounds expansionBounds,
                                           ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        boolean isSameCell = logicBounds.startRow == logicBounds.endRow
                && logicBounds.startCol == logicBounds.endCol;

        if (isSameCell) {
            logicBlock.getGroup().addExpansionGroup(expansionGroup);
            return true;
        } else if (logicBounds.startRow != logicBounds.endRow) {
            return false;
        }

        if (logicBounds.startCol >= expansionBounds.startCol && logicBounds.endCol <= expansionBounds.endCol) {
            if (!checkBoundsTagOrder(expansionBounds, logicBounds, table, expansionGroup, logicBlock)) {
                return false;
            }
            logicBlock.getGroup().addExpansionGroup(expansionGroup);
            return true;
        }

        return false;

    }

    /**
     * Logic strictly around the expansion's rows is attached; an expansion strictly around the
     * logic fails. Logic starting at or above the expansion must end below it and pass tag order
     * to be attached, and logic starting below passes. Example: logic rows 2 to 5 with expansion
     * rows 2 to 4 are attached after the tag order check, while logic rows 2 to 3 fail.
     */
    private boolean checkRowOverlap(Bounds logicBounds, Bounds expansionBounds,
                                       LogicBlock logicBlock, ExpansionGroup expansionGroup) {
        boolean logicIsOuter = logicBounds.startRow < expansionBounds.startRow &&
                logicBounds.endRow > expansionBounds.endRow;

        if (logicIsOuter) {
            expansionGroup.attachBlock(logicBlock);
            return true;
        }

        boolean expansionIsOuter = expansionBounds.startRow < logicBounds.startRow
                && expansionBounds.endRow > logicBounds.endRow;

        if (expansionIsOuter) {
            return false;
        }

        boolean startsBefore = logicBounds.startRow <= expansionBounds.startRow;

        if (startsBefore) {
            if (logicBounds.endRow <= expansionBounds.endRow) {
                return false;
            }

            if (!checkBoundsTagOrder(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                return false;
            }

            expansionGroup.attachBlock(logicBlock);

            return true;
        }

        return true;
    }

    /**
     * BLOCK logic and a column expansion must span the same rows. Side-by-side columns pass, an
     * expansion inside the block's columns goes to the block, a block inside the expansion's
     * columns goes to the group, and partial column overlap fails. Example: with the same rows,
     * block columns 2 to 5 and expansion columns 3 to 4, the expansion goes to the block.
     */
    private boolean checkBlockOverlap(Bounds logicBounds, Bounds expansionBounds,
                                         LogicBlock logicBlock, ExpansionGroup expansionGroup) {
        if (expansionBounds.startRow != logicBounds.startRow
                || expansionBounds.endRow != logicBounds.endRow) {
            return false;
        }

        boolean validAdjacent = expansionBounds.endCol < logicBounds.startCol
                || expansionBounds.startCol > logicBounds.endCol;

        if (validAdjacent) {
            return true;
        }

        if (expansionBounds.startCol >= logicBounds.startCol
                && expansionBounds.endCol <= logicBounds.endCol) {

            if (!checkBoundsTagOrder(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                return false;
            }

            logicBlock.addExpansionGroup(expansionGroup);
            return true;
        }

        if (logicBounds.startCol >= expansionBounds.startCol
                && logicBounds.endCol <= expansionBounds.endCol) {
            if (!checkBoundsTagOrder(expansionBounds, logicBounds, table, expansionGroup, logicBlock)) {
                return false;
            }
            logicBlock.getGroup().addExpansionGroup(expansionGroup);
            return true;
        }

        return false;
    }

    /**
     * Logic inside the expansion is allowed only for single-cell CONTENT logic, which the group
     * keeps. An expansion inside the logic goes to the block after the tag order check. Otherwise
     * CONTENT and ROW logic get their overlap rules, and BLOCK logic passes.
     */
    private boolean checkRowBlockExpansion(ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        Bounds expansionBounds = expansionGroup.getBounds();
        Bounds logicBounds = logicBlock.getBounds();

        if (isChildWithinParent(expansionBounds, logicBounds, false)) {
            if (logicBlock.getType() != LogicType.CONTENT) {
                return false;
            }

            if (logicBounds.startRow == logicBounds.endRow && logicBounds.startCol == logicBounds.endCol) {
                logicBlock.getGroup().addExpansionGroup(expansionGroup);
                return true;
            } else {
                return false;
            }
        } else if (isChildWithinParent(logicBounds, expansionBounds, logicBlock.getType() == LogicType.CONTENT)) {
            if (!checkBoundsTagOrder(logicBounds, expansionBounds, table, expansionGroup, logicBlock)) {
                return false;
            }

            logicBlock.addExpansionGroup(expansionGroup);

            return true;
        } else if (logicBlock.getType() == LogicType.CONTENT) {
            return rowsOverlapCheck(logicBounds, expansionBounds);
        } else if (logicBlock.getType() == LogicType.ROW) {
            return rowsOverlap(logicBounds, expansionBounds);
        }
        return true;
    }

    /**
     * When rows are shared, single-cell logic passes and multi-cell logic ending left of the
     * expansion's first column fails; everything else passes.
     */
    private boolean rowsOverlapCheck(Bounds logicBounds, Bounds expansionBounds) {
        if (logicBounds.endRow >= expansionBounds.startRow && logicBounds.startRow <= expansionBounds.endRow) {
            if (logicBounds.startRow == logicBounds.endRow && logicBounds.startCol == logicBounds.endCol) {
                return true; // Single cell
            }

            else if (logicBounds.endCol < expansionBounds.startCol) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: logic rows 2 to 3 against expansion rows 4 to 6 pass, while logic rows 2 to 4 fail.
     */
    private boolean rowsOverlap(Bounds logicBounds, Bounds expansionBounds) {
        // If the logic group overlaps any of the expansion group's rows
        if (logicBounds.endRow >= expansionBounds.startRow && logicBounds.startRow <= expansionBounds.endRow) {
            return false;
        }
        return true;
    }
    /**
     * The parent side is found by comparing parentBounds with expansionGroup.getBounds() by
     * reference, so any other Bounds object counts as the logic block's. Each test below checks
     * one tag-order rule between parent and child in a shared cell. Crossing bounds pass only if a
     * paragraph after the table shows the child end before the parent end.
     */
    private boolean checkBoundsTagOrder(Bounds parentBounds, Bounds childBounds, ElementTable srcTable,
                                           ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        boolean parentIsExpansion = parentBounds == expansionGroup.getBounds();

        BaseTag childStartTag = parentIsExpansion ? logicBlock.getStartTag() : expansionGroup.getStartTag();
        BaseTag childEndTag = parentIsExpansion ? logicBlock.getEndTag() : expansionGroup.getEndTag();
        BaseTag parentStartTag = parentIsExpansion ? expansionGroup.getStartTag() : logicBlock.getStartTag();
        BaseTag parentEndTag = parentIsExpansion ? expansionGroup.getEndTag() : logicBlock.getEndTag();

        // A pair inside one cell is sequential, and passes, when the parent closes before the
        // child starts.
        if (Bounds.startsInSameCell(parentBounds, childBounds)
                && Bounds.endsInSameCell(parentBounds, childBounds)) {
            ElementCell targetCell = srcTable.getRow(parentBounds.startRow).getCell(parentBounds.startCol);

            int childStartTagIndex = targetCell.getTagIndex(childStartTag);
            int parentEndTagIndex = targetCell.getTagIndex(parentEndTag);

            if (parentEndTagIndex < childStartTagIndex) {
                return true;
            }
        }

        // With a shared start cell, the parent's start tag must come first.
        if (Bounds.startsInSameCell(parentBounds, childBounds)) {
            ElementCell targetCell = srcTable.getRow(parentBounds.startRow).getCell(parentBounds.startCol);

            int parentStartTagIndex = targetCell.getTagIndex(parentStartTag);
            int childStartTagIndex = targetCell.getTagIndex(childStartTag);

            if (parentStartTagIndex > childStartTagIndex) {
                return false;
            }
        }

        // With a shared end cell, the parent's end tag must come last, except when the parent is a
        // non-loop BLOCK logic block.
        if (Bounds.endsInSameCell(parentBounds, childBounds)) {
            if (!parentIsExpansion && logicBlock.getType() == LogicType.BLOCK && !logicBlock.isLoop()) {
                return true;
            }

            ElementCell targetCell = srcTable.getRow(parentBounds.endRow).getCell(parentBounds.endCol);

            int parentEndTagIndex = targetCell.getTagIndex(parentEndTag);
            int childEndTagIndex = targetCell.getTagIndex(childEndTag);

            if (parentEndTagIndex < childEndTagIndex) {
                return false;
            }
        }

        if (Bounds.isCrossing(parentBounds, childBounds)) {
            // The walk stops at either end tag or at the end of the sibling chain. Reaching either
            // end tag directly, with no paragraph having shown the order, fails the pair.
            for (Element nextElem = srcTable.getNext();
                 nextElem != null && nextElem != expansionGroup.getEndTag() && nextElem != logicBlock.getEndTag();
                 nextElem = nextElem.getNext()) {
                if (nextElem instanceof IElementBody && findEndTagInPara(nextElem, childEndTag, parentEndTag)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Checks each block of the group against the expansion tree in turn. Expansion groups with a
     * marker are recorded as handled, and the first block that meets a handled top-level group
     * stops the loop.
     */
    private void attachExpansionTree(LogicGroup logicGroup, Tree<ExpansionGroup> expansionTree) throws LogicTagException {
        Set<ExpansionGroup> expansionGroupsAlreadySet = new HashSet<>();

        for (LogicBlock logicBlock : logicGroup.getBlocks()) {
            boolean expansionAlreadyContained = attachBlockExpansion(logicBlock, expansionTree, expansionGroupsAlreadySet);

            if (expansionAlreadyContained) {
                break;
            }
        }
    }

    /**
     * Returns true on meeting a top-level group already recorded, before checking it for this
     * block. Example: if the first top-level group has a marker, the first block records it and
     * the second block stops at once.
     */
    private boolean attachBlockExpansion(LogicBlock logicBlock, Tree<ExpansionGroup> expansionTree,
                                            Set<ExpansionGroup> expansionGroupsAlreaySet) throws LogicTagException {
        TreeNode<ExpansionGroup> rootNode = expansionTree.getRoot();

        for(TreeNode<ExpansionGroup> node : rootNode.getChildren()) {
            if (expansionGroupsAlreaySet.contains(node.getValue())) {
                return true;
            }

            attachNodeExpansion(node, logicBlock, expansionGroupsAlreaySet);
        }

        return false;
    }

    /**
     * Validates this node and its descendants in pre-order. The first rejected pairing throws with
     * the block's start tag id.
     */
    private void attachNodeExpansion(TreeNode<ExpansionGroup> parentNode, LogicBlock logicBlock,
                                        Set<ExpansionGroup> expansionGroupsAlreaySet) throws LogicTagException {

        ExpansionGroup expansionGroup = parentNode.getValue();

        if (!checkExpansionNesting(expansionGroup, logicBlock)) {
            throw new LogicTagException("Logic Group contains invalid nesting with Expansion Group. Logic group's start tag id: "
                + logicBlock.getStartTag().getAttribute("id"), 102, logicBlock.getStartTag());
        }

        if (expansionGroup.getExpansionMarker() != null) {
            expansionGroupsAlreaySet.add(expansionGroup);
        }

        for (TreeNode<ExpansionGroup> childNode : parentNode.getChildren()) {
            attachNodeExpansion(childNode, logicBlock, expansionGroupsAlreaySet);
        }
    }

    /**
     * Flags the table's current row as delayed and registers it with dataContext.
     */
    private void markCurrentRowDelayed() {
        ElementRow currentRow = tableContext.getCurrentRow();
        currentRow.setDelayed(true);

        dataContext.addRow(currentRow);
    }

    /**
     * Rows that touch at one boundary are settled by tag order in a single cell, read at the
     * earlier group's end row and start column. They overlap unless the earlier group's end tag
     * comes first. Otherwise, disjoint rows with a set end row do not overlap, and anything else
     * does. Example: an expansion ending on the row where the logic starts, with its end tag
     * before the logic start tag, gives no overlap.
     */
    private boolean expansionOverlapsLogic(ExpansionGroup expansionGroup, LogicBlock logicBlock) {
        Bounds expansionBounds = expansionGroup.getBounds();
        Bounds logicBounds = logicBlock.getBounds();

        if (expansionBounds.endRow == logicBounds.startRow) {
            ElementCell cell = table.getRow(expansionBounds.endRow).getCell(expansionBounds.startCol);

            int expansionEndTag = cell.getTagIndex(expansionGroup.getEndTag());
            int logicStartTag = cell.getTagIndex(logicBlock.getStartTag());

            boolean isExpansionBeforeLogicGroup = expansionEndTag < logicStartTag;

            return !isExpansionBeforeLogicGroup;
        } else if (logicBounds.endRow == expansionBounds.startRow) {
            ElementCell cell = table.getRow(logicBounds.endRow).getCell(logicBounds.startCol);

            int logicEndTag = cell.getTagIndex(logicBlock.getEndTag());
            int expansionStartTag = cell.getTagIndex(expansionGroup.getStartTag());

            boolean isLogicGroupBeforeExpansionGroup = logicEndTag < expansionStartTag;

            return !isLogicGroupBeforeExpansionGroup;
        } else if ((expansionBounds.endRow < logicBounds.startRow && expansionBounds.endRow != Bounds.UNSET)
                || (logicBounds.endRow < expansionBounds.startRow && logicBounds.endRow != Bounds.UNSET)) {
            return false;
        }

        return true;
    }

    /**
     * Compares rows only, and the child must end strictly before the parent's last row. Example
     * with parent rows 2 to 6: child 3 to 5 is inside, child 3 to 6 or 1 to 4 is not. An unset
     * parent end row removes the lower limit.
     */
    private boolean isChildInsideParent(Bounds parentBounds, Bounds childBounds) {
        if (childBounds.startRow < parentBounds.startRow) {
            // Child starts above parent (invalid)
            return false;
        } else if (childBounds.endRow > parentBounds.endRow && parentBounds.endRow != Bounds.UNSET) {
            // Child ends below parent (invalid)
            return false;
        } else if (childBounds.endRow == parentBounds.endRow) {
            // Child ends in the parent's last row
            return false;
        }

        // If we get to this point then the child's row range is within the parent's range
        return true;
    }

    /**
     * Rows must lie within the parent's, and columns are tested only where the rows meet. On the
     * parent's first row the child may not start further left, and on its last row it may not end
     * further right. Example with parent (2,3)-(5,1): child (3,0)-(4,9) is inside, child
     * (2,1)-(4,0) is not.
     */
    private boolean isChildInsideParentStrict(Bounds parentBounds, Bounds childBounds) {
        if (childBounds.startRow < parentBounds.startRow) {
            // Child starts above parent (invalid)
            return false;
        } else if (childBounds.endRow > parentBounds.endRow && parentBounds.endRow != Bounds.UNSET) {
            // Child ends below parent (invalid)
            return false;
        } else if (childBounds.startRow == parentBounds.startRow && childBounds.startCol < parentBounds.startCol) {
            // Same start row but starts to left of parent
            return false;
        } else if (childBounds.endRow == parentBounds.endRow && childBounds.endCol > parentBounds.endCol) {
            // Child ends in last row of parent but ends to the right (also violates parent bounds)
            return false;
        }

        // If we get to this point then the child's range is within the parent's range
        return true;
    }

    private boolean acceptAnyBounds(Bounds parentBounds, Bounds childBounds) {
        return true;
    }

    /**
     * Rectangle containment. Example: parent (2,1)-(4,3) holds child (3,1)-(4,2). Child
     * (2,1)-(3,5) fits only when the parent is CONTENT, since it ends before the parent's last
     * row.
     */
    private boolean isChildWithinParent(Bounds parentBounds, Bounds childBounds, boolean parentIsContentLogicGroup) {
        if (childBounds.startRow < parentBounds.startRow) {
            return false; // Child starts above parent
        } else if (childBounds.endRow > parentBounds.endRow) {
            return false; // Child ends below parent
        } else if (childBounds.startCol < parentBounds.startCol) {
            return false; // Child starts left of parent
        } else if (childBounds.endCol > parentBounds.endCol &&
                (!parentIsContentLogicGroup || childBounds.endRow == parentBounds.endRow)) {
            // Child ends right of parent; a content parent only limits the end column on its final row
            return false;
        } else {
            return true;
        }
    }

    /**
     * An IfTag gives ROW when isOrderRow, else BLOCK when isOrderBlock, else CONTENT; the row flag
     * is checked first. A SwitchTag gives CONTENT, and any other tag class throws.
     */
    private LogicType getTagGroupType(BaseTag tag) {
        if (tag instanceof IfTag || tag instanceof SwitchTag) {
            if (tag instanceof IfTag) {
                if (((IfTag) tag).isOrderRow()) {
                    return LogicType.ROW;
                } else if (((IfTag) tag).isOrderBlock()) {
                    return LogicType.BLOCK;
                }
                return LogicType.CONTENT;
            } else { // SwitchTag
                return LogicType.CONTENT;
            }
        } else {
            throw new IllegalArgumentException("Tag must be an IfTag or SwitchTag");
        }
    }

    private boolean shouldCheckCell(Element element) {
        // Pseudo ends are unwrapped to the element they stand for
        element = unwrapPseudoEnd(element);
        // Elements inside an ancestor found with getParentOfType(15) are also placed by position.
        return element instanceof ElementCell
                || element instanceof ElementRow
                || element instanceof ElementTable
                || element.getParentOfType(15) != null;
    }

    private Element unwrapPseudoEnd(Element elem) {
        if (elem instanceof ElementPsuedoEnd) {
            return((ElementPsuedoEnd)elem).getStartElement();
        }
        return elem;
    }

    /**
     * A table maps to row 0; elements other than cells and rows use the row found with
     * getParentOfType(16).
     */
    private int getRowIndex(Element elem) {
        if (elem instanceof ElementCell) {
            return ((ElementCell)elem).getRow().getIndex();
        } else if (elem instanceof ElementRow) {
            return ((ElementRow)elem).getIndex();
        } else if (elem instanceof ElementTable) {
            return 0;
        } else {
            return ((ElementRow)elem.getParentOfType(16)).getIndex();
        }
    }


    private int getCellIndex(Element elem) {
        if (elem instanceof ElementTable || elem instanceof ElementRow) {
            return 0;
        } else if (elem instanceof ElementCell) {
            return ((ElementCell)elem).getColumnIndex();
        } else {
            return ((ElementCell)elem.getParentOfType(2)).getColumnIndex();
        }
    }

    public Tree<LogicGroup> getGroupTree() {
        return this.groupTree;
    }

    /**
     * Searches the blocks of every group in the tree, in pre-order.
     */
    public LogicBlock findBlockForCell(ElementCell srcCell) {
        return findBlockForCellInTree(groupTree.getRoot(), srcCell);
    }

    /**
     * Searches the root placeholder and detached groups too, matching by containsSourceCell; the
     * first match wins.
     */
    private LogicBlock findBlockForCellInTree(TreeNode<LogicGroup> node, ElementCell srcCell) {
        for (LogicBlock block : node.getValue().getBlocks()) {
            if (block.containsSourceCell(srcCell)) {
                return block;
            }
        }

        for (TreeNode<LogicGroup> child : node.getChildren()) {
            LogicBlock block = findBlockForCellInTree(child, srcCell);
            if (block != null) {
                return block;
            }
        }

        return null;
    }

    /**
     * Scans from the end tag itself to the end of its cell, so an end tag that can produce content
     * counts as content after.
     */
    private boolean tagProducesContentAfter(BaseTag tag) {
        return elementHasContent(tag);
    }

    /**
     * Text or a content-producing tag at this level or inside any nested body counts. Each level
     * stops at a cell end marker.
     */
    private boolean elementHasContent(Element elem) {
        while (elem != null && !(elem instanceof ElementCellEnd)) {
            if (elem instanceof ElementText) {
                return true;
            }

            if (elem instanceof BaseTag && ((BaseTag) elem).canTagProduceContent()) {
                return true;
            }

            if (elem instanceof IElementBody) {
                boolean res = elementHasContent(((IElementBody) elem).getBody().getFirst());

                if (res) {
                    return true;
                }
            }

            elem = elem.getNext();
        }

        return false;
    }

    /**
     * True when text or a content-producing tag comes before the tag in its cell; the cell is read
     * through getParentOfType(2).
     */
    private boolean isStartOfContent(BaseTag tag) {
        ElementCell elem = (ElementCell) tag.getParentOfType(2);
        return hasContentBefore(elem.getFirstChild(), tag);
    }

    /**
     * Same scan as elementHasContent, except that each level also stops at the tag itself.
     */
    private boolean hasContentBefore(Element elem, BaseTag tag) {
        while (elem != null && elem != tag && !(elem instanceof ElementCellEnd)) {
            if (elem instanceof ElementText) {
                return true;
            }

            if (elem instanceof BaseTag && ((BaseTag) elem).canTagProduceContent()) {
                return true;
            }

            if (elem instanceof IElementBody) {
                boolean res = hasContentBefore(((IElementBody) elem).getBody().getFirst(), tag);

                if (res) {
                    return true;
                }
            }

            elem = elem.getNext();
        }

        return false;
    }

    public ElementTable getTable() {
        return table;
    }
}
