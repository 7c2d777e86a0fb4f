package net.evsavo.report.data.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.BaseTag;

/**
 * One branch of a LogicGroup: the cells from its start tag (if, else, switch or case) to the tag
 * that ends it (the next else or case, or the end tag).
 */
public class LogicBlock {

    /**
     * The tag types that close a block: else, case, end-if and end-switch.
     */
    public static final int[] CLOSING_TAG_TYPES = new int[]{1, 23, 3, 22};

    /**
     * For the type of the tag that ended the previous block (else or case), the types of tag
     * that may end the block it started: an else is followed by the end-if, a case by another case
     * or the end-switch.
     */
    public static final Map<Integer, int[]> VALID_TRANSITIONS = new HashMap<>();

    static {
        VALID_TRANSITIONS.put(1, new int[]{3});
        VALID_TRANSITIONS.put(23, new int[]{23, 22});
    }

    private final BaseTag startTag;
    private BaseTag endTag;
    private LogicGroup group;

    /** The cells of the block; an end row of CellRange.UNSET ends after the table. */
    private CellRange bounds;
    /** The bounds moved by the rows and columns that were removed or added while the table was output. */
    private CellRange currentBounds;

    private boolean contentBefore;
    private boolean contentAfter;

    private boolean active;
    private boolean activated;
    private boolean conditionMet;

    private final List<ForEachGroup> forEachGroups = new ArrayList<>();
    private final List<LogicGroup> childGroups = new ArrayList<>();
    private final List<LogicGroup> externalGroups = new ArrayList<>();
    private final Tracker tracker = new Tracker();

    /**
     * Keeps the current bounds of the linked blocks up to date when the groups in them move.
     */
    public class Tracker {

        private final List<LogicBlock> linked = new ArrayList<>();

        /**
         * Move the end of the current bounds of the given block and of the blocks linked to this one.
         */
        public void updateEnd(int endRow, int endCol, LogicBlock block) {
            CellRange current = block.getCurrentBounds();
            updateBounds(current.startRow, current.startCol, endRow, endCol, block);
        }

        /**
         * Set the current bounds of the given block and of the blocks linked to this one.
         */
        public void updateBounds(int startRow, int startCol, int endRow, int endCol, LogicBlock block) {
            block.setCurrentBounds(startRow, startCol, endRow, endCol);
            for (LogicBlock other : linked) {
                if (other != block) {
                    other.setCurrentBounds(startRow, startCol, endRow, endCol);
                }
            }
        }
    }

    /**
     * @param startTag the tag that starts the block
     * @param group the group of the block
     * @param row the row of the start tag
     * @param col the column of the start tag
     */
    public LogicBlock(BaseTag startTag, LogicGroup group, int row, int col) {
        this.startTag = startTag;
        this.group = group;
        bounds = new CellRange(row, col, CellRange.UNSET, CellRange.UNSET);
    }

    public BaseTag getStartTag() {
        return startTag;
    }

    public BaseTag getEndTag() {
        return endTag;
    }

    public void setEndTag(BaseTag endTag) {
        this.endTag = endTag;
    }

    public LogicGroup getGroup() {
        return group;
    }

    public void setGroup(LogicGroup group) {
        this.group = group;
    }

    /**
     * @return the type of the block's group
     */
    public LogicType getType() {
        return group.getType();
    }

    /**
     * @return the depth of the block's group, the innermost block having the highest
     */
    public int getDepth() {
        return group.getDepth();
    }

    public CellRange getBounds() {
        return bounds;
    }

    public void setBounds(int startRow, int startCol, int endRow, int endCol) {
        bounds = new CellRange(startRow, startCol, endRow, endCol);
    }

    public void setEndRow(int endRow) {
        bounds.endRow = endRow;
    }

    /**
     * @return the bounds as moved while the table is output; the stored bounds until they are moved
     */
    public CellRange getCurrentBounds() {
        return currentBounds != null ? currentBounds : bounds;
    }

    public void setCurrentBounds(int startRow, int startCol, int endRow, int endCol) {
        currentBounds = new CellRange(startRow, startCol, endRow, endCol);
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Link a block to this one, so that the tracker moves it with this block.
     */
    public void linkBlock(LogicBlock block) {
        if (!tracker.linked.contains(block)) {
            tracker.linked.add(block);
        }
    }

    /**
     * Whether the cell at the given row and column (of the source table) is in the block: a block
     * group covers the rectangle of its bounds, a row group its rows, and a content group the cells
     * from its start cell to its end cell in reading order. An end after the table covers the
     * rest of the table.
     */
    public boolean contains(int row, int col) {
        boolean toEnd = bounds.endRow == CellRange.UNSET;
        switch (getType()) {
            case BLOCK:
                return row >= bounds.startRow && (toEnd || row <= bounds.endRow)
                        && col >= bounds.startCol && (toEnd || col <= bounds.endCol);
            case ROW:
                return row >= bounds.startRow && (toEnd || row <= bounds.endRow);
            default:
                boolean afterStart = row > bounds.startRow || (row == bounds.startRow && col >= bounds.startCol);
                boolean beforeEnd = toEnd || row < bounds.endRow || (row == bounds.endRow && col <= bounds.endCol);
                return afterStart && beforeEnd;
        }
    }

    public boolean containsCell(ElementCell cell) {
        return contains(cell.getRow().getRowIndex(), cell.getColumnIndex());
    }

    /**
     * A collapsible block spans several rows: when its condition is not met, the cells of its
     * start column on the rows between its first and last row and its end cell are kept.
     */
    public boolean isCollapsible() {
        return bounds.endRow != CellRange.UNSET && bounds.startRow != bounds.endRow;
    }

    public boolean isLastBlock() {
        return group.getLastBlock() == this;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            activated = true;
        }
    }

    /**
     * @return whether the block was activated since it was built
     */
    boolean wasActivated() {
        return activated;
    }

    public boolean isConditionMet() {
        return conditionMet;
    }

    public void setConditionMet(boolean conditionMet) {
        this.conditionMet = conditionMet;
    }

    /**
     * @return whether the block was activated with its condition met
     */
    public boolean wasExecuted() {
        return activated && conditionMet;
    }

    public boolean hasContentBefore() {
        return contentBefore;
    }

    public void setContentBefore(boolean contentBefore) {
        this.contentBefore = contentBefore;
    }

    public boolean hasContentAfter() {
        return contentAfter;
    }

    public void setContentAfter(boolean contentAfter) {
        this.contentAfter = contentAfter;
    }

    public boolean hasContentBeforeOrAfter() {
        return contentBefore || contentAfter;
    }

    public List<ForEachGroup> getForEachGroups() {
        return forEachGroups;
    }

    public void addForEachGroup(ForEachGroup forEachGroup) {
        if (!forEachGroups.contains(forEachGroup)) {
            forEachGroups.add(forEachGroup);
        }
    }

    public List<LogicGroup> getChildGroups() {
        return childGroups;
    }

    public void addChildGroup(LogicGroup childGroup) {
        childGroups.add(childGroup);
    }

    /**
     * Record a child group of the block's group that lies in another block of the group.
     */
    public void addExternalGroup(LogicGroup externalGroup) {
        externalGroups.add(externalGroup);
    }
}
