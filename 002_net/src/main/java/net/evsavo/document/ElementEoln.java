package net.evsavo.document;

/**
 * A line break element in a document.
 */
public class ElementEoln extends ElementLine {
    /**
     * required.
     */
    private static final long serialVersionUID = 1L;

    public static final int CLEAR_NONE = 0;  // clear type
    public static final int CLEAR_ALL = 1;  // clear type
    public static final int CLEAR_LEFT = 2;  // clear type
    public static final int CLEAR_RIGHT = 3;  // clear type

    public static final int HARD = 1;  // line break type
    public static final int SOFT = 2;  // line break type
    /**
     * A new break is SOFT with CLEAR_NONE until set otherwise.
     */
    private int breakType = SOFT;
    private int clear = CLEAR_NONE;

    /**
     * Create a <b>line</b> break item.
     *
     * @param breakType one of HARD and SOFT
     */
    public ElementEoln(int breakType) {
        this.breakType = breakType;
    }

    /**
     * Duplicate break element
     *
     * @param eoln the break element to copy into this one
     */
    public ElementEoln(ElementEoln eoln) {
        // The copy takes the base-class state, breakType and clear from assign.
        assign(eoln);
    }

    // assign the given EoLn to this one.
    public void assign(ElementEoln eoln) {
        // Copies breakType and clear.
        super.assign(eoln);
        this.breakType = eoln.breakType;
        this.clear = eoln.clear;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ElementEoln))
            return false;
        if (!super.equals(obj))
            return false;
        // Equality ignores clear.
        return (breakType == ((ElementEoln) obj).breakType);
    }

    public int hashCode() {
        // Uses breakType only, which equal objects always share.
        return breakType;
    }

    /**
     * Return a copy of this item.
     *
     * @param copyChildren ignored
     * @return a copy of this item
     */
    public Element copy(boolean copyChildren) {
        // As assign copies clear, the duplicate keeps the same clear.
        ElementEoln eoln = new ElementEoln(breakType);
        eoln.assign(this);
        return eoln;
    }


    /**
     * Gets what sort of element this is, in this case a line break.
     *
     * @return the line break element type
     * @see Element#getType
     */
    public int getTypeCode() {
        return 4;
    }

    /**
     * Format of break the start of the following text on the line:<br>
     * {@link #CLEAR_NONE CLEAR_NONE},<br>
     * {@link #CLEAR_ALL CLEAR_ALL},<br>
     * {@link #CLEAR_LEFT CLEAR_LEFT}, <br>
     * {@link #CLEAR_RIGHT CLEAR_RIGHT} <br>
     *
     * @return format of break.
     */
    public int getClear() {
        return clear;
    }


    /**
     * The clear of break :<br>
     * {@link #CLEAR_NONE CLEAR_NONE},<br>
     * {@link #CLEAR_ALL CLEAR_ALL},<br>
     * {@link #CLEAR_LEFT CLEAR_LEFT}, <br>
     * {@link #CLEAR_RIGHT CLEAR_RIGHT} <br>
     *
     * @param clear break clear.
     */
    public void setClear(int clear) {
        this.clear = clear;
    }

    /**
     * Gets the type of line break, {@link #HARD HARD} or {@link #SOFT SOFT}.
     *
     * @return the type of line break.
     */
    public int getBreak() {
        return breakType;
    }


    /**
     * Format element into something viewable (most classes will simply call super.toString, ElementContainer
     * will add all children text, and ElementText will return the text).
     *
     * @return string view of element.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("eoln ");
        // Any type other than SOFT prints as hard.
        buf.append((breakType == SOFT) ? "{soft} " : "{hard} ");
        buf.append(super.toString());
        return buf.toString();
    }

}
