package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Looks up the nodes of a parsed property tree by their tag name.
 */
public class ElementTagIndex implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Root of the property tree */
    ElementNode allProperties;

    /**
     * Constructor
     * @param     allProperties The parsed properties
     */
    public ElementTagIndex(ElementNode allProperties)
    {
        this.allProperties = allProperties;
    }

    /**
     * Returns the property tree as a string.
     * @return The property tree as a string.
     */
    public String toString()
    {
        return allProperties.toString();
    }

    /**
     * Return the attribute list at the root (ie, the attributes for the root tag).
     * @return the attribute list at the root (ie, the attributes for the root tag).
     */
    public AttributeList getAttributes()
    {
        return allProperties.getAttrList();
    }

    /**
     * Returns a list of all nodes with the given tag, in iteration order.
     * param tag The tag to search for.
     * return List of ElementNodes
     */
    public LinkedList findAllByTag(String tag)
    {
        // last only skips a node returned twice in a row; repeats that are not consecutive are
        // kept.
        ElementNode last = null;
        LinkedList ret = new LinkedList();
        int count = 0;
        Iterator iter = allProperties.createIterator();
        while (iter.hasNext()) {
            ElementNode node = (ElementNode) iter.next();

            // Null nodes are skipped. A node whose getTagName() throws
            // UnsupportedOperationException is treated as not matching.
            if (node != null) try {
                // A null tag throws NullPointerException once a non-null node is reached.
                if (tag.equals(node.getTagName()) && node != last) {
                    last = node;
                    ret.add(last);
                    count++;
                }
            }
            catch (UnsupportedOperationException ex) {
            }
        }
        return ret;
    }

    /**
     * This looks for a node by tag and returns it.
     *
     * @param     tag        The node's tag.
     * @return the last node in iteration order with that tag, null if none.
     */
    public ElementNode findFirstByTag(String tag)
    {
        // This keeps scanning to the end, so the last match in iteration order is returned, not
        // the first.
        ElementNode last = null;
        int count = 0;
        Iterator iter = allProperties.createIterator();
        while (iter.hasNext()) {
            ElementNode node = (ElementNode) iter.next();

            if (node != null) try {
                if (tag.equals(node.getTagName()) && node != last) {
                    last = node;
                    count++;
                }
            }
            catch (UnsupportedOperationException ex) {
            }
        }

        return last;
    }

    /**
     * Checks if a tag is in the property tree.
     * param     tag String containing desired tag.
     * return     true if the tag is in the Properties.
     */
    public boolean hasTag(String tag)
    {
        // This always walks the whole tree, because findFirstByTag does not stop at the first
        // match.
        ElementNode prop = findFirstByTag(tag);
        if (prop == null)
            return false;
        return true;
    }
}
