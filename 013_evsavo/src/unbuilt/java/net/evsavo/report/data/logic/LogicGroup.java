package net.evsavo.report.data.logic;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.report.data.foreach.CellRange;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.tags.BaseTag;

/**
 * One if or switch tag of a table, from its start tag to its end tag, with one LogicBlock per
 * branch (if/else, each case). Groups nest: a group inside a block of another group is its child.
 * The group built with the no-argument constructor is the placeholder root of the group tree.
 */
public class LogicGroup {

    private final boolean root;
    private final BaseTag startTag;
    private final LogicType type;
    private BaseTag endTag;

    /** The cells from the start tag to the end tag; an end row of CellRange.UNSET ends after the table. */
    private CellRange bounds;
    /** The bounds moved by the rows and columns that were removed or added while the table was output. */
    private CellRange currentBounds;

    private final List<LogicBlock> blocks = new ArrayList<>();
    private LogicGroup parent;
    private final List<LogicGroup> children = new ArrayList<>();
    private ForEachGroup parentForEach;

    private boolean active;
    private boolean finished;
    private boolean matched;

    /**
     * Create the placeholder root of a group tree.
     */
    public LogicGroup() {
        root = true;
        startTag = null;
        type = null;
    }

    /**
     * @param startTag the if or switch tag that starts the group
     * @param type how the group is laid out in the table
     */
    public LogicGroup(BaseTag startTag, LogicType type) {
        root = false;
        this.startTag = startTag;
        this.type = type;
    }

    public boolean isRoot() {
        return root;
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

    public LogicType getType() {
        return type;
    }

    public CellRange getBounds() {
        return bounds;
    }

    public void setBounds(int startRow, int startCol, int endRow, int endCol) {
        bounds = new CellRange(startRow, startCol, endRow, endCol);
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

    /**
     * An inline group starts and ends in the same cell.
     */
    public boolean isInline() {
        return bounds != null && bounds.startRow == bounds.endRow && bounds.startCol == bounds.endCol;
    }

    public List<LogicBlock> getBlocks() {
        return blocks;
    }

    public void addBlock(LogicBlock block) {
        blocks.add(block);
    }

    public LogicBlock getFirstBlock() {
        return blocks.isEmpty() ? null : blocks.get(0);
    }

    public LogicBlock getLastBlock() {
        return blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
    }

    /**
     * @return the last block that was activated and is still active, else the last block that was
     * activated, else the first block
     */
    public LogicBlock getCurrentBlock() {
        LogicBlock current = null;
        for (LogicBlock block : blocks) {
            if (block.isActive()) {
                current = block;
            }
        }
        if (current == null) {
            for (LogicBlock block : blocks) {
                if (block.wasActivated()) {
                    current = block;
                }
            }
        }
        return current != null ? current : getFirstBlock();
    }

    /**
     * @return whether the tag ends one of the blocks of this group
     */
    public boolean containsEndTag(BaseTag tag) {
        for (LogicBlock block : blocks) {
            if (block.getEndTag() == tag) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the forEach groups inside the blocks of this group
     */
    public List<ForEachGroup> getForEachGroups() {
        List<ForEachGroup> groups = new ArrayList<>();
        for (LogicBlock block : blocks) {
            groups.addAll(block.getForEachGroups());
        }
        return groups;
    }

    public ForEachGroup getParentForEach() {
        return parentForEach;
    }

    public void setParentForEach(ForEachGroup parentForEach) {
        this.parentForEach = parentForEach;
    }

    public LogicGroup getParent() {
        return parent;
    }

    public void setParent(LogicGroup parent) {
        this.parent = parent;
    }

    public List<LogicGroup> getChildren() {
        return children;
    }

    public void addChild(LogicGroup child) {
        children.add(child);
    }

    /**
     * @return 0 for a group that is in no other group, else its parent's depth plus one
     */
    public int getDepth() {
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * @return whether a block of this switch group has been executed, so later cases are skipped
     */
    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }
}
