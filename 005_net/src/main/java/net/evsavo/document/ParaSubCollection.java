package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.evsavo.env.Checks;

/**
 * Collection of sub-list for a paragraph.
 */
public class ParaSubCollection implements Serializable {

    /**
     * Nine sub-levels of list. In a DocxFileHandler, this is the concrete/literal formatting. In a
     * DocFileHandler, this is the abstract information.
     */
    protected ArrayList sublist;

    /**
     * Create a sub list collection.
     */
    public ParaSubCollection() {
        sublist = new ArrayList();
    }

    /**
     * Create a sub list collection from a style - the copy has its own list of the same levels.
     *
     * @param ps the ParaSubCollection
     */
    public ParaSubCollection(ParaSubCollection ps) {
        // The new collection gets its own list holding the same levels, so adding a level through
        // either one leaves the other unchanged.
        sublist = new ArrayList(ps.sublist);
    }

    /**
     * Add a new list to the end (level one more than before).
     *
     * @param l the new sublist
     */
    public void addSublist(ParaSubList l) {
        // Nine levels is the ceiling. Checks.trap is passed true when a tenth level is added.
        Checks.trap(sublist.size() >= 9);
        sublist.add(l);
    }

    /**
     * Get the given sub list.
     *
     * @param level the level (0 is the first) of sub list
     * @return the sub list (if it doesn't exist, returns NULL).
     */
    public ParaSubList getSublist(int level) {
        // An out-of-range level, whether negative or at least the size, gives null rather than an
        // exception. E.g. with three levels, level 3 returns null.
        if ((level < 0) || (sublist.size() <= level))
            return null;
        return (ParaSubList) sublist.get(level);
    }

    /**
     * Get how many levels exist for this list.
     *
     * @return the number of levels.
     */
    public int getNumSublist() {
        return sublist.size();
    }

    /**
     * Get the collection of sublists.
     *
     * @return the collection of sublists.
     */
    public Collection sublistValues() {
        // This is the live list, not a copy.
        return sublist;
    }

    /**
     * Returns the string of this object.
     *
     * @return the string
     */
    public String toString() {
        StringBuffer ans = new StringBuffer("sub:[");
        for (Iterator it = sublist.iterator(); it.hasNext();)
            ans.append("\r\n          ").append(((ParaSubList) it.next()).toString());
        ans.append("]}");
        return ans.toString();
    }

    /**
     * Returns true if any list is numbered, false if all are bulleted.
     *
     * @return true if any list is numbered, false if all are bulleted.
     */
    public boolean isNumbered() {
        for (Iterator it = sublist.iterator(); it.hasNext();) {
            if (((ParaSubList) it.next()).isNumbers())
                return true;
        }
        // An empty collection counts as bulleted.
        return false;
    }

    /**
     * If we do *not* have our own ParaSubList, assign it from the style.
     *
     * @param ps the ParaSubList to assign.
     */
    public void assignFromStyle(ParaSubCollection ps) {
        // Appends copies after any levels already held and does not clear first, so the nine-level
        // check counts both.
        for (int i = 0; i < ps.sublist.size(); i++) {
            // first make copy
            ParaSubList psl = new ParaSubList((ParaSubList) ps.sublist.get(i));
            // then add it
            Checks.trap(sublist.size() >= 9);
            sublist.add(psl);
        }
    }

    /**
     * Returns true if the given object is "equal".
     *
     * @param o the object (assumed to be ParaSubCollection).
     * @return true if "equal".
     */
    public boolean equals(Object o) {
        // o must be a non-null ParaSubCollection. Levels are compared pairwise in order.
        ParaSubCollection p = (ParaSubCollection) o;
        if (sublist.size() != p.sublist.size())
            return false;
        for (int i = 0; i < sublist.size(); i++) {
            if (!sublist.get(i).equals(p.sublist.get(i)))
                return false;
        }
        return true;
    }
}
