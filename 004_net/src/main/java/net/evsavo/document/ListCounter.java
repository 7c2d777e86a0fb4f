package net.evsavo.document;

import java.io.Serializable;

/**
 * A list counter: an id, count and list index, with optional levels that override those of a list definition.
 *
 */
public class ListCounter extends ListLevelCollection implements Serializable, Comparable {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * the id for this counter.
     */
    private int id;

    /**
     * The count. Default is 1.
     */
    private int count;

    /**
     * The list index. Default is 1.
     */
    private int listIndex;

    /**
     * True if we have any real items.
     */
    private boolean legit;

    /**
     * True if has been used.
     */
    private boolean used;

    /**
     * Create a new set of formatting data.
     */
    public ListCounter() {
        // id -1 marks the default counter; count and list index both start at 1.
        id = -1;
        count = 1;
        listIndex = 1;
        legit = false;
        used = false;
    }

    /**
     * Create a new copy of the formatting data.
     *
     * @param other Counter to copy values from.
     */
    public ListCounter(final ListCounter other) {
        super(other);
        id = other.id;
        count = other.count;
        listIndex = other.listIndex;
        legit = other.legit;
        // Unlike the ListDefinition copy, used is copied as well.
        used = other.used;
    }

    /**
     * @param id The id to set.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * the id for this counter, -1 if default.
     *
     * @return Returns the id.
     */
    public int getId() {
        return id;
    }

    /**
     * @param count The count to set.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * @param listIndex The list index to set.
     */
    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    /**
     * @return the list index
     */
    public int getIndex() {
        return listIndex;
    }

    /**
     * The larger of our sublist count and that of the list definition.
     *
     * @param reference List definition to compare with.
     * @return Number of sublists.
     */
    public int maxSublistCount(ListDefinition reference) {
        // A counter with 2 sublists against a definition with 5 gives 5.
        return Math.max(getNumSublist(), reference.getNumSublist());
    }

    /**
     * Our sublist at the index if we have it, else the list definition's.
     *
     * @param index Sublist index.
     * @param reference List definition to fall back on.
     * @return The sublist.
     */
    public ListLevel getSublistOrDefault(int index, ListDefinition reference) {
        // An index beyond our own sublists always goes to the definition, even if it is past the
        // definition's range too.
        if (index < getNumSublist())
            return getSublist(index);
        else
            return reference.getSublist(index);
    }

    /**
     * Mark that this counter holds real data.
     */
    public void markLegit() {
        legit = true;
    }

    /**
     * @return True if we have any real items.
     */
    public boolean isLegit() {
        return legit;
    }

    /**
     * @param used the used to set
     */
    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * @return the used
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * Generate a string for this object (used in testing/debugging).
     *
     * @return The string to print for this object.
     */
    public String toString() {
        // Only id and list index are shown; count and sublists are left out.
        return ("listIndex{" + id) + "," + listIndex + "}";
    }

    /*
    * Default comparator. Sorts by index value.
    *
    * @param o Object to compare to.
    *
    * @return Proper sort for passed in comparitor.
    * @see java.lang.Comparable#compareTo(java.lang.Object)
    */
    public int compareTo(final Object o) {
        // Sorts by list index in ascending order, not by id; o must be a ListCounter or the cast
        // throws.
        return listIndex - ((ListCounter) o).listIndex;
    }
}
