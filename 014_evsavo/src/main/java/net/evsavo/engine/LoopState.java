/*
 * Holds the state of one loop during merging: the tag, the data and document iterators, the merge
 * mode, the index bounds, the current value and flags, plus a private counter. Callers set the
 * package-level fields directly, and the index fields begin at UNSET.
 */
package net.evsavo.engine;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.document.DocIterator;
import net.evsavo.tags.BaseTag;

class LoopState {
    public static final int UNSET = -1;

    BaseTag tag;
    DataSourceIterator dataIterator;
    DocIterator docIterator;
    MergeMode mode;
    int startIndex;
    int endIndex;
    int stepIndex;
    int limitIndex;
    Object value;
    boolean exhausted;
    int level;
    boolean started;

    private int count;

    LoopState() {
        mode = MergeMode.NONE;
        limitIndex = UNSET;
        stepIndex = UNSET;
        endIndex = UNSET;
        startIndex = UNSET;
        level = 0;
        started = false;
    }

    /**
     * Copies every field except count, so the copy's counter starts at zero.
     */
    LoopState(LoopState src) {
        tag = src.tag;
        dataIterator = src.dataIterator;
        docIterator = src.docIterator;
        mode = src.mode;
        startIndex = src.startIndex;
        endIndex = src.endIndex;
        stepIndex = src.stepIndex;
        limitIndex = src.limitIndex;
        value = src.value;
        exhausted = src.exhausted;
        level = src.level;
        started = src.started;
    }

    /**
     * True only while a tag exists, that tag has an ancestor of type 15, and the data iterator
     * still has an item.
     */
    boolean isActive() {
        return tag != null && tag.getParentOfType(15) != null &&
            dataIterator != null && dataIterator.hasNext();
    }

    public void increment() {
        ++count;
    }

    public int getCount() {
        return count;
    }

}
