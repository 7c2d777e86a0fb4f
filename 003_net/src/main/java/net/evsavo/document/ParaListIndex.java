package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of sub-lists (the actual list item)
 */
public class ParaListIndex extends ParaSubCollection implements Serializable, Comparable {
    /**
     * Each listIndex object has an id, used to reference it.
     */
    private int id = -1;

    /**
     * The number+1 of sublists (at least one).
     */
    private int count = 1;

    /**
     * The position of this list in the full list.
     */
    private int listIndex = 1;

    /**
     * If this listIndex was actually filled in (true) or it is a dummy object (false).
     */
    private boolean legit = false;

    /**
     * If this list is used.
     */
    private boolean used = false;

    /**
     * Per level, the startAt value that overrides the sublist's one; null entries (or levels beyond the end)
     * have no override.
     */
    private List startOverride = new ArrayList();

    /**
     * Constructs and calls the constructor in ParaSubCollection.
     *
     */
    public ParaListIndex() {
        super();
    }

    /**
     * Constructs and assigns the data from the source object.
     *
     * @param src Object to copy.
     */
    public ParaListIndex(ParaListIndex src) {
        // The superclass constructor gives the copy its own sublist list, and startOverride gets
        // its own list too.
        super(src);
        this.id = src.id;
        this.count = src.count;
        this.listIndex = src.listIndex;
        this.legit = src.legit;
        this.used = src.used;

            this.startOverride = new ArrayList(src.startOverride);
    }

    /**
     * Set the unique ID for this list.
     *
     * @param id the unique id.
     */
    public void setId(final int id) {
        this.id = id;
    }

    /**
     * Return the unique ID for this list.
     *
     * @return the unique id.
     */
    public int getId() {
        return this.id;
    }

    /**
     * Sets the count of sub-lists+1 (so both bullets (one list) and multi-level lists work;
     *
     * @param count the count+1 of lists.
     */
    public void setCount(final int count) {
        this.count = count;
    }

    /**
     * Returns the count of sub-lists+1 (so both bullets (one list) and multi-level lists work;
     *
     * @return the count+1 of lists.
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Set the position of this list in the full list.
     *
     * @param index the index of this list into the full list.
     */
    public void setIndex(final int index) {
        this.listIndex = index;
    }

    /**
     * Return the position of this list in the full list.
     *
     * @return the index of this list into the full list.
     */
    public int getIndex() {
        return this.listIndex;
    }

    /**
     * The larger of the number of sublists of this object and of p.
     */
    public int getMergedNumSublist(final ParaList p) {
        return Math.max(getNumSublist(), p.getNumSublist());
    }

    /**
     * The sublist at level of this object, or of p if this object has none there.
     */
    public ParaSubList getMergedSublist(final int level, final ParaList p) {
        // Falls back to p when the level is past this object's sublists or the entry there is
        // null.
        if (level >= getNumSublist() || getSublist(level) == null)
            return p.getSublist(level);

        return getSublist(level);
    }

    /**
     * Sets that this object is legit - ie not a dummy.
     */
    public void setLegit() {
        this.legit = true;
    }

    /**
     * If this object is legit - ie not a dummy.
     *
     * @return true if legit; false otherwise.
     */
    public boolean isLegit() {
        return this.legit;
    }

    /**
     * Is this list already used in the output?
     *
     * @param used already used (true) or not
     */
    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Is this list already used in the output?
     *
     * @return true if used; false otherwise.
     */
    public boolean isUsed() {
        return this.used;
    }

    /**
     * For the sublist at level, the startAt value that overrides the sublist's one.
     *
     * @param level the level within the sublist - total of getNumSublist()
     * @return the override value; only valid if hasStartOverride(level) is true.
     */
    public int getStartOverride(int level) {
        // Throws if level is past the end of the list, and fails when unboxing a null entry, so
        // check hasStartOverride(level) first.
        return (Integer)startOverride.get(level);
    }

    /**
     * For the sublist at level, if there is a startAt override.
     *
     * @param level the level within the sublist - total of getNumSublist()
     * @return true if startOverride has a value for the level.
     */
    public boolean hasStartOverride(int level) {
        // A level past the end counts as "no override" and is not an index error.
        if (startOverride.size() <= level)
            return false;

        return startOverride.get(level) != null;
    }

    /**
     * The startOverride entry should be set for that sublist.
     *
     * @param level which of the sublists
     * @param startOverride new value for startOverride.
     */
    public void setStartOverride(int level, int startOverride) {
        // fill the levels in between with no override
        while (this.startOverride.size() < level) {
            // Pads the skipped levels with null so that get(level) lines up. For example, setting
            // level 3 on an empty list adds nulls at 0 to 2 and then appends at 3. Setting an
            // existing level replaces its entry.
            this.startOverride.add(null);
        }

        if (this.startOverride.size() == level)
            this.startOverride.add(new Integer(startOverride));
        else
            this.startOverride.set(level, new Integer(startOverride));
    }

    /**
     * Return a human readable form of this object.
     *
     * @return  a string representation of this object.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("listIndex{");
        buf.append(id).append(',');
        buf.append(listIndex).append('}');
        return buf.toString();
    }

    /**
     * Compares its two objects for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
     *
     * @param o the other ParaListIndex.
     * @return a negative integer, zero, or a positive integer as this object
     *      is less than, equal to, or greater than the specified object.
     */
    public int compareTo(final Object o) {
        // Orders by position in the full list only. The id and sublists play no part, so 0 does
        // not mean the two are equal.
        return this.listIndex - ((ParaListIndex) o).listIndex;
    }

}
