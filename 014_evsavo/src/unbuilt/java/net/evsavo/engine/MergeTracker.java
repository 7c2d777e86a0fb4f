package net.evsavo.engine;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.element.table.ElementCell;

/**
 * Tracks merged cells so that their copies are linked to the copy of their merge parent.
 * Merges can be nested, so one map of merge parents is kept per level.
 */
class MergeTracker {
    /**
     * The head of the deque is the innermost level; each map links a source cell's reference id to
     * its destination copy.
     */
    private final Deque<Map<Integer, ElementCell>> levelStack;
    /**
     * Keyed by the destination parent's reference id and kept across levels until flushAll.
     */
    private final Map<Integer, Deque<ElementCell>> listsByParent;

    MergeTracker() {
        this.levelStack = new LinkedList<>();
        this.listsByParent = new HashMap<>();
    }

    void pushLevel() {
        levelStack.push(new HashMap<>());
    }

    void popLevel() {
        levelStack.pop();
    }

    /**
     * Requires a level from pushLevel; with none, peek returns null and this throws
     * NullPointerException.
     */
    void trackMerge(ElementCell src, ElementCell dst) {
        // Source cell already registered as a merge parent on this level.
        ElementCell mergeParent = levelStack.peek().get(src.getReferenceId());
        if (mergeParent != null) {
            attachToParent(dst, mergeParent);
            return;
        }

        // Merge parents are registered first, merged cells are then attached to them.
        if (src.isMergeParent()) {
            // Merge parent registration.
            dst.setMergeCount(1);
            levelStack.peek().put(src.getReferenceId(), dst);

        } else if (src.isMerged()) {
            // One of merged cells, link up with the parent.
            mergeParent = levelStack.peek().get(src.getMergeParent().getReferenceId());
            if (mergeParent == null) {
                // Falls back to outer levels, searched from innermost to outermost.
                mergeParent = findMergeParent(src.getMergeParent().getReferenceId());
            }
            assert mergeParent != null;
            attachToParent(dst, mergeParent);
        }
    }

    /** Closes the merges registered on all levels and clears all tracking state. */
    void flushAll() {
        for (Map<Integer, ElementCell> mergeLevel : levelStack) {
            closeLevel(mergeLevel);
        }
        levelStack.clear();
        listsByParent.clear();
    }

    private void closeLevel(Map<Integer, ElementCell> mergeLevel) {
        for (ElementCell cell : mergeLevel.values()) {
            // A count of 1 means no merged cell was attached, so the copy is unmerged.
            if (cell.getMergeCount() == 1) {
                cell.unmerge();
            }
        }
    }

    /**
     * Closes the merges registered on the top level.
     */
    void finishLevel() {
        // Does not pop the level; popLevel must still be called.
        closeLevel(levelStack.peek());
    }

    private ElementCell findMergeParent(int referenceId) {
        for (Map<Integer, ElementCell> mergeMap : levelStack) {
            if (mergeMap.containsKey(referenceId)) {
                return mergeMap.get(referenceId);
            }
        }
        return null;
    }

    private void attachToParent(ElementCell dstCell, ElementCell dstParent) {
        // Attach up and count up the sharing count.
        dstCell.setMergeParent(dstParent);
        dstParent.setMergeCount(dstParent.getMergeCount() + 1);

        // Attach to parent-linked list.
        registerChild(dstCell, dstParent.getReferenceId());
    }

    private void registerChild(ElementCell dstCell, int parentRef) {
        // Only the most recently attached cell of a merge parent keeps the flag set.
        dstCell.setLastInMerge(true);

        if (listsByParent.containsKey(parentRef)) {
            //noinspection ConstantConditions
            ElementCell last = listsByParent.get(parentRef).peek();
            // The previous last cell loses the flag, so exactly one cell per parent keeps it.
            last.setLastInMerge(false);
            listsByParent.get(parentRef).push(dstCell);
        } else {
            LinkedList<ElementCell> mergeList = new LinkedList<>();
            mergeList.push(dstCell);
            listsByParent.put(parentRef, mergeList);
        }
    }
}
