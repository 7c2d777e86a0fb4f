package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.evsavo.env.DebugTrace;

/**
 * A list of sublists.
 */
public class ParaSubCollection implements Serializable {

    /**
     * Collection of sublists of the items.
     */
    protected ArrayList sublist;

    /**
     * Constructor.
     *
     */
    public ParaSubCollection() {
        sublist = new ArrayList();
    }

    /**
     * Constructor. Copies the list of sublists of src.
     *
     */
    public ParaSubCollection(ParaSubCollection src) {
        // The copy gets its own list holding the same sublists, so later additions through either
        // collection do not show in the other.
        sublist = new ArrayList(src.sublist);
    }

    /**
     * Add a new sublist element.
     *
     * @param psList the list being added.
     */
    public void addSublist(ParaSubList psList) {
        // Traces once nine levels (index 0 to 8) are present, but still adds, so the count is not
        // capped.
        DebugTrace.traceIf(sublist.size() >= 9);
        sublist.add(psList);
    }

    /**
     * Get one of the sublists (by index). Returns null if out of range.
     *
     * @param index index of  the set item (should be from 0-8).
     *
     * @return the sublist item at the index.
     */
    public ParaSubList getSublist(int index) {
        // A negative or too-large index returns null instead of throwing, so callers must handle
        // null.
        if (index < 0 || sublist.size() <= index)
            return null;
        return (ParaSubList)sublist.get(index);
    }

    /**
     * Get the number of sublists.
     *
     * @return number of sublist
     */
    public int getNumSublist() {
        return sublist.size();
    }

    /**
     * Returns the underlying ArrayList of values (pseudo-iterator).
     *
     * @return The underlying ArrayList of values.
     */
    public Collection sublistValues() {
        // This is the live list; changing it changes this collection.
        return sublist;
    }

    /**
     * Return a human readable form of this object.
     *
     * @return  a string representation of this object, one per level.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("sub:");

        str.append('[');
        for (Iterator it = sublist.iterator(); it.hasNext();) {
            ParaSubList list = (ParaSubList) it.next();
            str.append("\r\n          ").append(list.toString());
        }
        str.append("]}");

        return str.toString();
    }

    /**
     * Checks if any sublist has numbers in it (so comes from a numbered list).
     *
     * @return true if any sublist has numbers in it; false otherwise.
     */
    public boolean isNumbered() {
        for (Iterator it = sublist.iterator(); it.hasNext();) {
            ParaSubList list = (ParaSubList) it.next();
            if (list.isNumbers())
                return true;
        }
        return false;
    }

    /**
     * Adds copies of the sublists of the passed ParaSubCollection to this one.
     *
     * @param srcSublist The list to assign.
     */
    public void assignFromStyle(ParaSubCollection srcSublist) {
        // Appends a copy of each source sublist after any existing ones. Nothing is cleared first,
        // so calling it twice doubles the levels.
        for (int i = 0; i < srcSublist.sublist.size(); i++) {
            ParaSubList src = (ParaSubList) srcSublist.sublist.get(i);
            ParaSubList dest = new ParaSubList(src);
            DebugTrace.traceIf(sublist.size() >= 9);
            sublist.add(dest);
        }
    }

    /**
     * Tests if another collection has equal sublists.
     *
     * @param o Object to check if it is the same.
     * @return true if they are the same; false otherwise.
     */
    public boolean equals(Object o) {
        // The argument must be a ParaSubCollection: any other type throws ClassCastException, and
        // null fails on access. Sublists are compared pairwise in order.
        ParaSubCollection src = (ParaSubCollection) o;

        if (this.sublist.size() != src.sublist.size())
            return false;

        for (int i = 0; i < this.sublist.size(); i++) {
            ParaSubList ours = (ParaSubList) this.sublist.get(i);
            ParaSubList theirs = (ParaSubList) src.sublist.get(i);
            if (!ours.equals(theirs))
                return false;
        }
        return true;
    }

}
