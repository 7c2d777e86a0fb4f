/*
 * Gives each merge its own tracker level. mergeCells opens a level and records the source and
 * destination pair, and finishMerge finishes and closes the innermost level. Each mergeCells call
 * must therefore be paired with a later finishMerge.
 */
package net.evsavo.engine;

import net.evsavo.document.element.table.ElementCell;

/**
 * Starts and finishes merge levels on the context's merge tracker.
 */
class CellMergeHelper {
    private final ProcessContext context;

    CellMergeHelper(ProcessContext context) {
        this.context = context;
    }

    void mergeCells(ElementCell srcCell, ElementCell dstCell) {
        MergeTracker cellMerger = context.getMergeTracker();
        cellMerger.pushLevel();
        cellMerger.trackMerge(srcCell, dstCell);
    }

    void finishMerge() {
        MergeTracker cellMerger = context.getMergeTracker();
        cellMerger.finishLevel();
        cellMerger.popLevel();
    }
}
