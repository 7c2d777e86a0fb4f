package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Base class for all shapes that can contain text (that aren't tables).
 */
public abstract class ShapeNonTable extends ShapeBase {
    /**
     * The current list index this shape is set to.
     * Default means no list format.
     */
    private int listIndex = -1;

    /**
     * Query any descendant XML element node for any information needed to completely
     * describe the formatting of this context's shape.
     *
     * @param name Element name to search for to describe the formatting
     * @param parent    Subelement of wrk that directly contains this description.
     * @return XML element for stated formatting.
     */
    public XmlElement getFormattingElement(String name, String parent, boolean inherit) {
        // With inherit set, the search is scoped in two steps: find parent first, then look for
        // name only inside it. Without it, name is the first match anywhere under the shape.
        if (inherit) {
            XmlElement ndParent = getFirstDescendent(parent);
            if (ndParent == null)
                return null;

            XmlElement nd = ndParent.getFirstDescendent(name);
            if (nd == null)
                return null;
            return nd;
        }

        XmlElement nd = getFirstDescendent(name);
        if (nd == null)
            return null;
        return nd;
    }

    /**
     * Query any descendant XML element node for any information needed to
     * completely describe the formatting of this context's shape as indicated by
     * its name. Searches descendent elements until it finds one.
     *
     * @param name Element name to search for to describe the formatting.
     * @return String value of requested attribute at given element
     */
    public XmlAttribute getFormattingAttribute(String name, String attr, String parent, boolean inherit) {
        if (inherit) {
            XmlElement ndParent = getFirstDescendent(parent);
            if (ndParent == null)
                return null;

            XmlElement nd = ndParent.getFirstDescendent(name);
            // Null covers both a missing element and an element without the attribute, so callers
            // cannot tell these cases apart.
            if (nd == null || !nd.containsAttribute(attr))
                return null;
            return nd.getAttribute(attr);
        }

        XmlElement nd = getFirstDescendent(name);
        if (nd == null || !nd.containsAttribute(attr))
            return null;
        return nd.getAttribute(attr);
    }

    /**
     * Query any descendant XML element node for any information needed to completely
     * describe the formatting of this context's shape.
     *
     * @param name Element name to search for to describe the formatting
     * @return XML element for stated formatting.
     */
    public abstract XmlElement getFirstDescendent(String name);

    public void setListIndex(int ilfo) {
        listIndex = ilfo;
    }

    public int getListIndex() {
        return listIndex;
    }

    /**
     * -1 is the "no list" marker the field starts with. Any other value, including 0, counts as a
     * list.
     */
    public boolean hasList() {
        return (listIndex != -1);
    }

}
