/*
 * Keeps a paragraph list's levels in insertion order, index 0 first, in one ArrayList that every
 * method reads or grows. Levels are appended by addSublist or, as fresh copies, by
 * assignFromStyle, and nothing here removes them. getSublist, isNumbered, equals and toString all
 * walk that same list in order.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import net.evsavo.env.TraceException;

/**
 * Holds the list levels of a paragraph's list information.
 */

public class ListLevelCollection implements Serializable{
    protected ArrayList sublist;

    public ListLevelCollection() {
        this.sublist = new ArrayList();
    }

    /**
     * Copies the source's list, so a level added to either does not show in the other.
     */
    public ListLevelCollection(final ListLevelCollection extra) {
        // Only the list is new. The ListLevel objects in it are the source's own, so editing a
        // level through one collection changes it in the other.
        this.sublist = new ArrayList(extra.sublist);
    }

    public void addSublist(final ListLevel sublist) {
        // Levels are still added past nine; traceIf only records when the list already holds nine
        // or more.
        TraceException.traceIf(this.sublist.size() >= 9);
        this.sublist.add(sublist);
    }

    /**
     * An index out of range gives null rather than an exception.
     */
    public ListLevel getSublist(final int pos) {
        if (pos < 0 || this.sublist.size() <= pos) {
            return null;
        }
        return (ListLevel) this.sublist.get(pos);
    }

    public int getNumSublist() {
        return this.sublist.size();
    }

    public Collection sublistValues() {
        // Hands out the backing list itself, not a copy, so anything a caller adds goes straight
        // into this collection without the nine-level trace.
        return this.sublist;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(6000);
        sb.append("sub:[");
        for (final ListLevel o : (ArrayList<ListLevel>) this.sublist) {
            sb.append("\r\n          ").append(o.toString());
        }
        sb.append("]}");
        return sb.toString();
    }

    public boolean isNumbered() {
        // Returns true at the first level that has a numbering position. An empty list, or one
        // where no level has it, falls through to false after a trace.
        for (final ListLevel l : (ArrayList<ListLevel>) this.sublist) {
            if (((ListLevel) l).hasNumPos()) {
                return true;
            }
        }
        TraceException.trace();
        return false;
    }

    /**
     * Appends a copy of each of the style's levels after any levels already held.
     */
    public void assignFromStyle(final ListLevelCollection style) {
        for (int i = 0; i < style.sublist.size(); ++i) {
            final ListLevel lvl = new ListLevel((ListLevel) style.sublist.get(i));
            TraceException.traceIf(this.sublist.size() >= 9);
            this.sublist.add(lvl);
        }
    }

    public boolean equals(final Object o) {
        final ListLevelCollection p = (ListLevelCollection) o;
        if (this.sublist.size() != p.sublist.size()) {
            return false;
        }
        // Lists of equal size match only if every pair at the same index is equal, so order
        // counts.
        for (int i = 0; i < this.sublist.size(); ++i) {
            if (!this.sublist.get(i).equals(p.sublist.get(i))) {
                return false;
            }
        }
        return true;
    }
}
