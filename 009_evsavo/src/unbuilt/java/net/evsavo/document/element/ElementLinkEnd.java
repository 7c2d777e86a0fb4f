package net.evsavo.document.element;

import net.evsavo.document.model.LinkEndProps;

/**
 * Record indicating the end of a link.
 */
public class ElementLinkEnd extends Element
    {
    public ElementLinkEnd()
        {
        }

    public ElementLinkEnd(Element src)
        {
        super(src);
        }

    public ElementLinkEnd copyAt(int options, int goodContent)
        {
        // options and goodContent are ignored.
        return new ElementLinkEnd(this);
        }

    /***
     * Test whether this Element has the same contents as the object.
     * Does not test for same element, but for same appearance.
     * @param o object to test against
     * @return true if this Element has the same contents as the object */
    public boolean equals(Object o)
        {
        // Every link end has the same appearance, so any two ElementLinkEnd instances are equal.
        if (!(o instanceof ElementLinkEnd))
             return false;

        return true;
        }

    /***
     * Compute a hashcode from Element's contents.
     * @return Hash code for content */
    public int hashCode()
        {
        // The hash is a constant because equals treats all instances as equal.
        return 101;
        }

    public int getType()
        {
        return 13;
        }

    /***
     * Convert element to string.
     */
    public String toString()
        {
        return "{link-end}";
        }

    /**
     * create a ElementLinkEnd based on LinkEndProps.
     */
    public ElementLinkEnd(LinkEndProps src)
        {
        super(src);
        }

    /**
     * Create a copy of this object.
     *
     * @return a copy.
     */
    public Element duplicate(int options, int goodContent)
        {
        return copyAt(options, goodContent);
        }

    }
