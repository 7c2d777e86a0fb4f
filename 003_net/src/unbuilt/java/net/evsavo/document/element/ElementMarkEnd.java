package net.evsavo.document.element;

/**
 * The end of a mark.
 */
public class ElementMarkEnd extends Element {
    /**
     * The start mark this end belongs to. Copies share the same ElementMark object.
     */
    private ElementMark mark;

    /**
     * Constructs a mark end element.
     */
    public ElementMarkEnd(ElementMark eMark) {
        mark = eMark;
    }

    /**
     * copy constructor.
     */
    public ElementMarkEnd(ElementMarkEnd eLink) {
        super(eLink);
        mark = eLink.mark;
    }

    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building (ignored for mark).
     * @param end   The after end character in the node.
     */
    public ElementMarkEnd duplicate(int start, int end) {
        return new ElementMarkEnd(this);
    }

    /**
     * Returns true if this mark end element matches the mark.
     *
     * @param mark The mark to look for a match.
     * @return True if this mark end node is for the given mark start node.
     */
    public boolean isMatch(ElementMark mark) {
        // Matches by name only, while equals also compares the text through ElementMark.equals.
        return (this.mark.getName().equals(mark.getName()));
    }

    /**
     * Return the mark this mark end applies to.
     *
     * @return the mark.
     */
    public ElementMark getMark() {
        return mark;
    }

    /**
     * Set the mark this mark end applies to.
     *
     * @param newMark the mark this markEnd applies to.
     */
    public void setMark(ElementMark newMark) {
        // Changing the mark changes equals and hashCode of this end.
        mark = newMark;
    }

    /**
     * Standard compare function.
     *
     * @param oe The object to compare this to.
     * @return true if and only if the two objects are equivilent (not necessarily same object).
     */
    public boolean equals(Object oe) {
        if (!(oe instanceof ElementMarkEnd)) return false;
        // Delegates to ElementMark.equals, so both name and text must match.
        return ((ElementMarkEnd) oe).mark.equals(mark);
    }

    /**
     * Standard hashcode function.
     *
     * @return A hashcode for this object.
     */
    public int hashCode() {
        // Uses the mark's hash, consistent with equals.
        return mark.hashCode();
    }


    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return 24;
    }

    /**
     * A description of this node in english.
     */
    public String toString() {
        return "{mark-end}";
    }

}
