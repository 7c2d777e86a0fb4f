package net.evsavo.document;

/** 
 * Holds markup info to mark the end of a destination.
 * Not intended for developer use.
 */

public class ElementMarkEnd extends Element {
    private static final long serialVersionUID = 1L;
    private ElementMark mark;

    public ElementMarkEnd(ElementMark mark) {
        this.mark = mark;
    }

    /** Creates a copy of this element. */
    public Element copy(boolean clone) {
        // The copy refers to the same ElementMark object.
        return new ElementMarkEnd(mark);
    }

    /**
     * Matches on name alone, unlike equals, which also compares the mark's text.
     */
    public boolean isMatch(ElementMark mark) {
        return this.mark.getName().equals(mark.getName());
    }

    public ElementMark getMark() {
        return mark;
    }

    public void setMark(ElementMark mark) {
        this.mark = mark;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ElementMarkEnd))
            return false;
        // Equal when the referenced marks are equal by name and text.
        return ((ElementMarkEnd) obj).mark.equals(mark);
    }

    public int hashCode() {
        return mark.hashCode();
    }

    public int getTypeCode() {
        return 24;
    }


    public String toString() {
        return "{mark-end}";
    }
}
