/*
 * Snapshot holder whose constructor stores the given references directly; all fields are public,
 * so the iterators and counters can be advanced in place.
 */
package net.evsavo.xmlreport.xsnv.grid;

import net.evsavo.document.DocIterator;

/**
 * Keeps the place of an iteration: the grid iterator, the document iterator
 * and two counters.
 */
public class TagIteratorState {
    public GridIterator iterator;
    public DocIterator docIterator;
    public int index;
    public int limit;

    public TagIteratorState(GridIterator iterator, DocIterator docIterator, int index, int limit) {
        this.iterator = iterator;
        this.docIterator = docIterator;
        this.index = index;
        this.limit = limit;
    }
}
