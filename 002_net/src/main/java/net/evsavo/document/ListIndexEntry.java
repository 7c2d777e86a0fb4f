/*
 * Holds one list index entry: an id, a count, an index position and legit and used flags, on top
 * of the sublist levels inherited from ListLevelCollection. The sublist lookups fall back to a
 * ListDefinition when this entry has fewer levels than asked for, and entries are ordered by
 * listIndex alone.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * A list index entry.
 * @see ListLevelCollection
 */
public class ListIndexEntry extends ListLevelCollection implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private int     id;     // index id (-1 by default)
    private int     count;
    private int     listIndex;
    private boolean legit;
    private boolean used;

    public ListIndexEntry(){
	    // A new entry has id -1, count 1, listIndex 1 and both flags false.
	    this.id = -1; this.count = 1; this.listIndex = 1; this.legit = false; this.used = false;
	}

    public ListIndexEntry(ListIndexEntry rhs){
	    super (rhs);
	    this.id = rhs.id; this.count = rhs.count; this.listIndex = rhs.listIndex; this.legit = rhs.legit; this.used = rhs.used;
	}

    public void setId(int id) {this.id = id;}
    public int getId() {return this.id;}
    public void setCount(int count) {this.count = count;}
    public int getCount() {return this.count;}
    public void setListIndex(int listIndex) {this.listIndex = listIndex;}
    public int getIndex() {return this.listIndex;}

	// The larger of this entry's and the list definition's sublist count.
	public int getMaxNumSublist(ListDefinition lo) {return Math.max(getNumSublist(), lo.getNumSublist());}

	// This entry's sublist where it has one, else the list definition's.
	public ListLevel getSublist(int level, ListDefinition lo) {
		// Levels 0 to getNumSublist()-1 come from this entry; with two own levels, level 2 is
		// taken from lo instead.
		return (level < getNumSublist()) ? getSublist(level) : (lo.getSublist(level));
	}

	public void setLegit (){legit = true;}
	public boolean isLegit() {return legit;}
	public void setUsed (boolean used) {this.used = used;}
	public boolean isUsed() {return used;}

    /**
     * Prints only id and listIndex, so a new entry prints listIndex{-1,1}.
     */
    public String toString() {
	    String t = "listIndex{";
	    
	    t = t+this.id;
	    
	    t = t+",";
	    
	    t = t+this.listIndex;
	    t = t+"}";
	    
	    return t;
	}
    
    public int compareTo(Object rhsx){
	    
	    ListIndexEntry rhs = (ListIndexEntry) rhsx;
		
	    // Ordering is the difference of the two indexes, so 3 against 5 gives -2, and entries with
	    // the same index compare as 0 whatever their ids; a non-entry argument throws
	    // ClassCastException.
	    return this.listIndex - rhs.listIndex;
	    
	}
}
