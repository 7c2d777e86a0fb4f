package net.evsavo.document.element;

import net.evsavo.document.model.MarkHolder;

/***
 * Record indicating end of mark (for marks that span multiple Elements).
 */
public class ElementMarkEnd extends Element
    {
    /** Mark that this is the end of. */
    private ElementMark mark;

    public ElementMarkEnd(ElementMark _mark)
        {
        // Keeps a reference to the mark, not a copy.
        mark = _mark;
        }

    /***
     *  Create a copy.
     */
    public ElementMarkEnd(ElementMarkEnd src)
        {
        super(src);
        // The copy shares the same ElementMark instance.
        mark = src.mark;
        }

    public ElementMarkEnd copyAt(int options, int goodContent)
        {
        return new ElementMarkEnd(this);
        }

    /** Determine if this ElementMarkEnd is the end of the given mark. */
    public boolean matchesMark(ElementMark other)
        {
        // compare by name, not by instance
        if (mark == null)
            return false;
        if (mark.getName().equals(other.getName()))
            return true;

        return false;
        }

    /**
     * Return the ElementMark that this element completes.
     */
    public ElementMark getMark()
        {
        return mark;
        }

    /**
	 * Set the ElementMark that this element completes.
	 */
	public void setMark(ElementMark mark) {
		this.mark = mark;
	}

	/***
     * Test whether this Element has the same contents as the object.
     * Does not test for same element, but for same appearance.
     * @param o object to test against
     * @return true if this Element has the same contents as the object */
    public boolean equals(Object o)
        {
        if (!(o instanceof ElementMarkEnd))
             return false;

        // Unlike matchesMark, this goes through ElementMark.equals, so both name and value must
        // match. Two null marks are equal.
        ElementMark otherMark = ((ElementMarkEnd) o).mark;
        return otherMark == null ? mark == null : otherMark.equals(mark);
        }

    /***
     * Compute a hashcode from Element's contents.
     * @return Hash code for content */
    public int hashCode()
        {
        // Delegates to the mark so the hash stays consistent with equals.
        return mark == null ? 0 : mark.hashCode();
        }

    /***
     * Return type for element.
     */
    public int getType()
        {
        return 24;
        }

    /***
     * Convert element to string.
     */
    public String toString()
        {
        return "{mark-end}";
        }

    /**
     * create a ElementMarkEnd based on MarkHolder.
     */
    public ElementMarkEnd(MarkHolder src)
        {
        super(src);
        // A null source mark leaves mark null.
        if (src.mark != null) mark = src.mark;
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
