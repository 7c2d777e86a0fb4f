package net.evsavo.document.element;

/**
 * A break in a document, such as a page or column break (see constants).
 */
public class ElementBreak extends Element implements ParagraphLinks {
    /**
     * A hard page break.
     */
    public static final int HARD_PAGE = 1;
    /**
     * A soft page break.
     */
    public static final int SOFT_PAGE = 2;
    /**
     * A soft cell break.
     */
    public static final int SOFT_CELL = 3;
    /**
     * A soft table break.
     */
    public static final int SOFT_TABLE = 4;
    /**
     * A soft column break is like a soft page break except that it does column breaks.
     */
    public static final int SOFT_COLUMN = 5;
    /**
     * A hard column break is like a hard page break except that it does column breaks.
     */
    public static final int HARD_COLUMN = 6;
    /**
     * A soft block break.
     */
    public static final int SOFT_BLOCK = 7;
    /**
     * A horizontal soft page break
     */
    public static final int SOFT_HORZ_PAGE = 8;

    /**
     * The constructor and setBreak accept any int. Only the constants above are recognized by the
     * predicates and toString.
     */
    private int breakType;
    private boolean inPrevPara;

    private boolean inNextPara;

    /**
     * Creates a break of the type specified (see constants).
     *
     * @param a_type the type of break
     */
    public ElementBreak(int a_type) {
        breakType = a_type;
    }

    public ElementBreak(ElementBreak a_eb) {
        super(a_eb);
        breakType = a_eb.breakType;
        inPrevPara = a_eb.inPrevPara;
        inNextPara = a_eb.inNextPara;
    }

    public void assign(ElementBreak a_eb) {
        copyStatusFrom(a_eb);
        breakType = a_eb.breakType;
        inPrevPara = a_eb.inPrevPara;
        inNextPara = a_eb.inNextPara;
    }

    /**
     * Equality check ignoring reference ID and status.
     *
     * @param o other element to compare
     * @return equality state
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // super.equals is not called, so status and referenceId never affect equality, matching
        // the hash below.
        if ((o == null) || (getClass() != o.getClass())) return false;

        ElementBreak that = (ElementBreak) o;

        if (breakType != that.breakType) return false;
        if (inNextPara != that.inNextPara) return false;
        if (inPrevPara != that.inPrevPara) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = breakType;
        result = 31 * result + (inPrevPara ? 1 : 0);
        result = 31 * result + (inNextPara ? 1 : 0);
        return result;
    }

    @Override
    public ElementBreak duplicate(int a_scope, int a_mode) {
        // Scope and mode are ignored. Every call returns a full copy, which takes a new
        // referenceId.
        return new ElementBreak(this);
    }

    @Override
    public int getType() {
        return Element.TYPE_BREAK;
    }


    /**
     * Returns the type of break desired (see constants).
     *
     * @return the type of break
     */
    public int getBreak() {
        return breakType;
    }

    /**
     * Sets the type of break desired (see constants).
     *
     * @param a_type the type of break
     */
    public void setBreak(int a_type) {
        breakType = a_type;
    }

    public boolean isInPrevPara() {
        return inPrevPara;
    }

    @Override
    public void setInPrevPara(boolean inPrevPara) {
        this.inPrevPara = inPrevPara;
    }

    public boolean isInNextPara() {
        return inNextPara;
    }

    @Override
    public void setInNextPara(boolean inNextPara) {
        this.inNextPara = inNextPara;
    }

    public boolean isPageBreak() {
        return (breakType == HARD_PAGE) || (breakType == SOFT_PAGE) || (breakType == SOFT_HORZ_PAGE);
    }

    public boolean isSoftBreak() {
        // Six of the eight types count as soft, but Element.recurseResetLayout removes only soft
        // cell, column and page breaks.
        return	( breakType == SOFT_BLOCK )
            || ( breakType == SOFT_CELL )
            || ( breakType == SOFT_COLUMN )
            || ( breakType == SOFT_PAGE )
            || ( breakType == SOFT_TABLE )
            || ( breakType == SOFT_HORZ_PAGE );
    }

    public boolean isColumnBreak() {
        return ( breakType == HARD_COLUMN ) || ( breakType == SOFT_COLUMN );
    }

    /**
     * Available only for debug purposes.
     */
    @Override
    public String toString() {
        // SOFT_HORZ_PAGE and unknown values fall through to "ElementBreak".
        switch(breakType) {
            case HARD_PAGE:   return "{hardPage}";
            case HARD_COLUMN: return "{hardColumn}";
            case SOFT_BLOCK:  return "{softBlock}";
            case SOFT_CELL:   return "{softCell}";
            case SOFT_COLUMN: return "{softColumn}";
            case SOFT_PAGE:   return "{softPage}";
            case SOFT_TABLE:  return "{softTable}";
        }
        return "ElementBreak";
    }
}
