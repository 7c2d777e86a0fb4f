package net.evsavo.report.data.foreach;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.report.data.TableNavigator;
import net.evsavo.report.data.exception.ForeachTagException;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.xmlreport.stylemerge.NodeStack;

/**
 * Represents one foreach block in the template.
 *
 */
public class ForEachGroup {

    private static final net.evsavo.env.Log LOG = net.evsavo.env.Log.getLog(ForEachGroup.class);

    // Core identity
    private ForEachTag startTag;
    private EndForEachTag endTag;
    private GroupType type;

    // Cell range covered by this group (for expansion tracking in the streaming body)
    private CellRange initialRange;
    /**
     * initialRange is replaced only by initRanges. currentRange and cellRange are also replaced by
     * resetRanges, the collapse methods and their setters, and their end corners move through
     * setEndPositions and shiftRows. setCurrentEnd moves currentRange alone.
     */
    private CellRange currentRange;
    private CellRange cellRange;

    // DocIterator snapshot for re-navigating to this group's body
    private DocIterator bodyIterator;

    // Iterator position at the foreach start tag
    private DocIterator startIterator;

    // Data iterator
    private DataSourceIterator dataIterator;
    private DataSourceNode currentNode;
    /**
     * This is raised only by incrementIterationCount and cleared by reset. advanceIteration reads
     * it to skip the break on the first pass but never raises it.
     */
    private int iterationCount;

    // Set by markBreakPending(); cleared when the group finishes or is reset.
    private boolean breakPending;

    // Group markers
    private boolean finished;
    private boolean skipped;
    // Datasource resolved to zero rows at group start (&lt;none&gt; case).
    private boolean emptyGroup;

    // Cleared by {@link #reset()}.
    private boolean emptyFromStart;

    // Hierarchy (for nested foreach)
    private List<ForEachGroup> children;
    private ForEachGroup parent;
    private LogicBlock logicBlock;  
    private int depth;

    // Break handler — manages section breaks (page/sheet) for this group
    private ForEachBreakHandler breakHandler;

    // Row adjustment of this group
    private int adjustment;

    /**
     * With no start tag this group counts as a root group. All three ranges are null until
     * initRanges or the range setters run, so range queries need one of those first.
     */
    public ForEachGroup(){
        startTag = null;
        type = null;
        breakHandler = null;
        bodyIterator = null;
        dataIterator = null;
        currentNode = null;
        iterationCount = 0;
        breakPending = false;
        finished = false;
        emptyGroup = false;
        skipped = false;
        depth = 0;
        parent = null;
        logicBlock = null;
        adjustment = 0;
        children = new ArrayList<ForEachGroup>();
    }

    // Convenience constructor
    public ForEachGroup(ForEachTag startTag, GroupType type, ForEachBreakHandler breakHandler) {
        this.startTag = startTag;
        this.type = type;
        this.breakHandler = breakHandler;
        this.bodyIterator = null;
        this.dataIterator = null;
        this.currentNode = null;
        this.iterationCount = 0;
        this.breakPending = false;
        this.finished = false;
        this.emptyGroup = false;
        this.skipped = false;
        this.depth = 0;
        this.parent = null;
        this.logicBlock = null;
        this.adjustment = 0;
        this.children = new ArrayList<ForEachGroup>();
    }

    /**
     * Sets the break-pending flag.
     */
    public void markBreakPending() {
        breakPending = true;
    }

    /**
     * Marks this group finished and clears the break-pending and skipped flags.
     */
    public void markFinished() {
        // emptyGroup and emptyFromStart are left as they are. Only reset clears them.
        finished = true;
        breakPending = false;
        skipped = false;
    }

    /**
     * Resets this group's iteration state so it can be processed again in a new sibling context.
     */
    public void reset() {
        // Tags, ranges, iterators, current node, parent and children are kept. Only the flags and
        // the count are cleared.
        this.finished      = false;
        this.breakPending  = false;
        this.skipped       = false;
        this.emptyGroup    = false;
        this.emptyFromStart = false;
        this.iterationCount = 0;
    }

    // -------------------------------------------------------------------------
    // Iteration advance
    // -------------------------------------------------------------------------

    /**
     * Attempts to advance this group to the next iteration.
     * Steps:
     * <ol>
     *   <li>Re-locate the end tag if not yet cached.</li>
     *   <li>Clear the finished flag.</li>
     *   <li>If the group's data iterator has a next item: advance the node, process the
     *       break command if this is not the first iteration, and return {@code true}.</li>
     *   <li>If data exhausted: mark the group finished, close the iterator, and return
     *       {@code false}.</li>
     * </ol>
     *
     * @param currentIt  the iterator positioned at the current foreach start tag
     * @param nodeStack  the manager's active node stack
     * @return {@code true} if a new iteration was started; {@code false} if the group is
     *         exhausted.
     * @throws DataSourceException if any datasource operation fails.
     */
    public boolean advanceIteration(DocIterator currentIt, NodeStack nodeStack) throws DataSourceException, ForeachTagException {
        // The search runs on a snapshot, so currentIt does not move. If no end tag is found it
        // stays null and is searched again on the next call.
        if (endTag == null)
            endTag = findEndTag(currentIt);

        // clear the finished flag
        finished = false;
        DataSourceIterator dsi = getDataIterator();

        // A null iterator counts as exhausted, the same as one with no next item.
        if (getDataIterator() == null || !dsi.hasNext()) {
            // No data — mark exhausted
            markFinished();
            closeDataIterator();
            return false;
        }

        try {
            // Advance the datasource node
            advanceNode(dsi, startTag, nodeStack);

            // Every iteration after the first processes the break command
            if (iterationCount > 0)
                breakHandler.processBreak(startTag, currentIt);
            return true;
        } catch (Exception e) {
            LOG.warn("Failed to process foreach iteration or break", e);

            // A DataSourceException passes through unchanged. Any other failure, including those
            // from the break handler, is wrapped with code 105 and the start tag.
            if (e instanceof DataSourceException)
                throw ((DataSourceException) e);
            throw new ForeachTagException("Failed to process foreach break", 105, startTag);
        }

    }

    /**
     * Unlike advanceIteration, this raises the count itself and always processes the break. The
     * order is: pop the old node, run the break, then push the next node. popNode takes the top of
     * the stack, so this group's node must be on top.
     */
    public boolean advanceAfterBreak(TableNavigator bodyStateHandler, DocIterator currentIt, NodeStack nodeStack) throws DataSourceException, ForeachTagException {
        DataSourceIterator dsi = getDataIterator();
        if (dsi == null || !dsi.hasNext()) {
            // No data — mark exhausted
            if (isBreakPending())
                releaseNode(nodeStack);
            markFinished();
            closeDataIterator();
            return false;
        }
        // The count is raised before the try, so it stays raised even if the break or the advance
        // below fails.
        incrementIterationCount();

        try {
            // Release the old node before processing the break
            popNode(nodeStack);

            breakHandler.processBreak(startTag, currentIt);
            advanceNode(dsi, startTag, nodeStack);

            // Only LEGACY groups clone their body segment after a break.
            if(type == GroupType.LEGACY)
                bodyStateHandler.cloneSegment(bodyIterator, true);

            return true;
        } catch (Exception e) {
            LOG.warn("Failed to process foreach break or adjustment", e);

            if (e instanceof DataSourceException)
                throw ((DataSourceException) e);
            throw new ForeachTagException("Failed to process foreach break or adjustment", 105, endTag);
        }
    }

    // -------------------------------------------------------------------------
    // Row / cell range queries
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} if this group covers a single cell (no expansion across rows or columns).
     */
    public boolean isSingleCell() {
        // This uses initialRange, so later expansion of the current ranges does not change the
        // answer.
        return initialRange.startRow == initialRange.endRow
            && initialRange.startCol == initialRange.endCol;
    }

    // -------------------------------------------------------------------------
    // State mutators
    // -------------------------------------------------------------------------

    public void incrementIterationCount() {
        this.iterationCount++;
    }

    /**
     * Update this group's current end row and column.
     */
    public void setCurrentEnd(int endRow, int endCol) {
        this.currentRange.endRow = endRow;
        this.currentRange.endCol = endCol;
    }

    public void setEndPositions(int endRow, int endCol) {
        this.currentRange.endRow = endRow;
        this.currentRange.endCol = endCol;
        this.cellRange.endRow = endRow;
        this.cellRange.endCol = endCol;
    }

    /**
     * Shifts the end row of the current and cell ranges.
     * 
     * @param diff position shift
     */
    public void shiftRows(int diff) {
        // Only end rows move. diff 3 on rows 2..4 gives rows 2..7, and initialRange is untouched.
        this.currentRange.endRow += diff;
        this.cellRange.endRow += diff;
    }

    public void setCurrentRange(int startRow, int startCol, int endRow, int endCol) {
        this.currentRange = new CellRange(startRow, startCol, endRow, endCol);
    }

    public void setCellRange(int startRow, int startCol, int endRow, int endCol) {
        this.cellRange = new CellRange(startRow, startCol, endRow, endCol);
    }

    /** Initialize all three ranges to the given start/end. */
    public void initRanges(int startRow, int startCol, int endRow, int endCol) {
        this.initialRange = new CellRange(startRow, startCol, endRow, endCol);
        this.cellRange = new CellRange(startRow, startCol, endRow, endCol);
        this.currentRange = new CellRange(startRow, startCol, endRow, endCol);
    }

    /**
     * Resets the expansion cell ranges on break situations
     * @param bounds Start and end positions
     */
    public void resetRanges(int bounds) {
        // All four corners get the same value, so resetRanges(0) makes the single cell 0,0.
        // initialRange is kept.
        this.cellRange = new CellRange(bounds, bounds, bounds, bounds);
        this.currentRange = new CellRange(bounds, bounds, bounds, bounds);
    }

    /** Close the data iterator and release the underlying datasource resources. */
    public void closeDataIterator() throws DataSourceException {
        // Calling this again does nothing, because the field is nulled. If close throws, the field
        // keeps the iterator.
        if (dataIterator != null)
            dataIterator.close();
        dataIterator = null;
    }

    public void collapseToStart() {
        // A range of 3,1..6,4 becomes 3,1..3,1 in both cellRange and currentRange.
        this.cellRange = new CellRange(currentRange.startRow, currentRange.startCol, currentRange.startRow, currentRange.startCol);
        this.currentRange = new CellRange(currentRange.startRow, currentRange.startCol, currentRange.startRow, currentRange.startCol);
   }

    public void collapseToFirstColumn() {
        // A range of 3,1..6,4 becomes 3,1..6,1 in both ranges.
        this.cellRange = new CellRange(currentRange.startRow, currentRange.startCol, currentRange.endRow, currentRange.startCol);
        this.currentRange = new CellRange(currentRange.startRow, currentRange.startCol, currentRange.endRow, currentRange.startCol);
    }

    /**
     * Only rows are checked, so UNSET columns alone still return false.
     */
    public boolean hasUnsetBound() {
        return currentRange.startRow == CellRange.UNSET
            || currentRange.endRow == CellRange.UNSET;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    // setting next datasource node
    private void advanceNode(DataSourceIterator dsi, BaseTag tag, NodeStack nodeStack) {
        DataSourceNode node = (DataSourceNode)dsi.next();
        currentNode = node;
        // The node is kept both as currentNode and on the stack under the tag's datasource name,
        // so releaseNode can find it by identity.
        nodeStack.push(node, tag.getDataSourceName());
    }

    // release datasource node
    private void releaseNode(NodeStack nodeStack) throws DataSourceException {
        DataSourceNode node;
        // If the current node is no longer on the stack by identity, the node pushed for this
        // start tag is removed instead.
        if (nodeStack.contains(currentNode)) {
            node = nodeStack.remove(currentNode);
        } else {
            node = nodeStack.removeByTag(startTag);
        }

        currentNode = null;
        node.close();
    }

    // pop datasource node
    private void popNode(NodeStack nodeStack) throws DataSourceException {
        // currentNode is not cleared here. In advanceAfterBreak, advanceNode overwrites it right
        // after.
        DataSourceNode node = nodeStack.pop();
        node.close();
    }

    // seek to foreach group end tag
    public void skipToEndTag(DocIterator currentIt) throws ForeachTagException {
        // This stops with the end tag as the next element, without consuming it. If the iterator
        // runs out first, it throws with code 103.
        while(currentIt.hasNext()){
            Element next = currentIt.peekNext();
            if (next.equals(endTag))
                return;
            currentIt.nextElement();
        }

        throw new ForeachTagException("Failed to iterate to end foreach tag on empty group", 103, endTag);
    }

    // find group's end tag
    private EndForEachTag findEndTag(DocIterator currentIt) {
        DocIterator snapshot = currentIt.snapshot();
        // This local shadows the depth field, which is left untouched. Nested start tags raise it
        // and end tags lower it.
        int depth = 0;

        while(snapshot.hasNext()){
            Element next = snapshot.peekNext();
            if (next instanceof ForEachTag)
                depth++;

            if (next instanceof EndForEachTag){
                // For the sequence foreach B, end, end: B raises depth to 1, the first end lowers
                // it to 0, and the second end is returned.
                if(depth == 0)
                    return (EndForEachTag)next;
                else
                    depth--;
            }
            snapshot.nextElement();
        }

        LOG.error("Failed to find endforeach tag");
        return null;
    }

    // -------------------------------------------------------------------------
    // Getters / setters
    // -------------------------------------------------------------------------

    public ForEachTag getStartTag() {
        return startTag;
    }

    public EndForEachTag getEndTag() {
        return endTag;
    }

    public void setEndTag(EndForEachTag endForEachTag) {
        endTag = endForEachTag;
    }

    public GroupType getType() {
        return type;
    }

    public CellRange getInitialRange() {
        return initialRange;
    }

    public CellRange getCurrentRange() {
        return currentRange;
    }

    public CellRange getCellRange() {
        return cellRange;
    }

    public DocIterator getBodyIterator() {
        return bodyIterator;
    }

    public void setBodyIterator(DocIterator di) {
        this.bodyIterator = di;
    }

    public DataSourceIterator getDataIterator() {
        return dataIterator;
    }

    public DataSourceNode getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(DataSourceNode node) {
        this.currentNode = node;
    }

    public void setDataIterator(DataSourceIterator dsi) {
        this.dataIterator = dsi;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public boolean isBreakPending() {
        return breakPending;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * True if either {@link #isEmptyGroup()} or {@link #isEmptyFromStart()} is set.
     */
    public boolean isEmpty() {
        return emptyGroup || emptyFromStart;
    }

    public boolean isEmptyGroup() {
        return emptyGroup;
    }

    public void setEmptyGroup(boolean empty) {
        this.emptyGroup = empty;
    }

    /**
     * True if the empty-from-start flag is set; cleared by {@link #reset()}.
     */
    public boolean isEmptyFromStart() {
        return emptyFromStart;
    }

    public void setEmptyFromStart(boolean empty) {
        this.emptyFromStart = empty;
    }

    public int getDepth() {
        return depth;
    }

    public int getAdjustment() {
        return adjustment;
    }

    public void setAdjustment(int adjustment) {
        this.adjustment = adjustment;
    }

    public List<ForEachGroup> getChildren() {
        return children;
    }

    public List<ForEachGroup> getAllDescendants() {
        // This is depth-first: each child is followed by all its descendants. A group without
        // children gives an empty list.
        List<ForEachGroup> allChildrenGroups = new ArrayList<ForEachGroup>();
        for (ForEachGroup child : children) {
            allChildrenGroups.add(child);
            allChildrenGroups.addAll(child.getAllDescendants());
        }
        return allChildrenGroups;
    }

    public void addChild(ForEachGroup childGroup) {
        children.add(childGroup);
    }

    public ForEachGroup getParent() {
        return parent;
    }

    /**
     * Returns all ancestors: {@code [this.Parent, Parent.Parent, ...]}.
     */
    public List<ForEachGroup> getAncestors() {
        // The nearest ancestor comes first. A group without a parent gives an empty list.
        List<ForEachGroup> parentGroups = new ArrayList<ForEachGroup>();

        ForEachGroup p = parent;
        while (p != null) {
            parentGroups.add(p);
            p = p.getParent();
        }
        return parentGroups;
    }

    public void setParent(ForEachGroup parentForeachGroup) {
        // parent must not be null. depth becomes the parent's plus one. The parent's children list
        // is not updated here, which addChild does.
        parent = parentForeachGroup;
        depth = parent.getDepth() + 1;
    }

    public LogicBlock getLogicBlock() {
        return logicBlock;
    }

    public void setLogicBlock(LogicBlock parentLogicBlock) {
        logicBlock = parentLogicBlock;
    }

    public boolean isRootGroup() {
        return startTag == null;
    }

    /**
     * This is the same test as matchesCell: only the start corner of cellRange is compared.
     */
    public boolean isAtCell(int rowInd, int colInd) {
        return cellRange.startRow == rowInd
            && cellRange.startCol == colInd;
    }

    public boolean matchesCell(int rowInd, int colInd) {
        return cellRange.startRow == rowInd
            && cellRange.startCol == colInd;
    }

    public boolean hasParentInSameCell() {
        if (this.parent == null)
            return false;

        return isInSameCell(this.parent);
    }

    /**
     * Only unfinished children whose initial start cell equals this group's count.
     */
    public boolean hasOpenChildInSameCell() {
        if (this.children.isEmpty())
            return false;

        for (ForEachGroup child : this.children) {
            if (isInSameCell(child)) {
                if(!child.isFinished()) 
                    return true;
            }
        }

        return false;
    }

    /**
     * Only the initial start cells are compared, so end corners and later expansion are ignored.
     */
    private boolean isInSameCell(ForEachGroup groupToCheck) {
        return groupToCheck.getInitialRange().startRow == this.initialRange.startRow
            && groupToCheck.getInitialRange().startCol == this.initialRange.startCol;
    }

    public void setStartIterator(DocIterator it) {
        this.startIterator = it;
    }

    public DocIterator getStartIterator() {
        return startIterator;
    }

    public static int getInitialStartColumn(ForEachGroup group) {
        return group.getInitialRange().startCol;
    }

    public static int getInitialEndColumn(ForEachGroup group) {
        return group.getInitialRange().endCol;
    }
}
