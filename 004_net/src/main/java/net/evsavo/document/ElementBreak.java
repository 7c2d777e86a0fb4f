package net.evsavo.document;

/**
 * Specifies a break to insert.
 */
public class ElementBreak extends Element
{
    private static final long serialVersionUID = 1L;

    /** Insert a HARD page break at this location. */
    public static final int HARD_PAGE = 1;
    /** Insert a soft (page) break at this location. */
    public static final int SOFT_PAGE = 2;
    /** Insert a soft (cell) break at this location. */
    public static final int SOFT_CELL = 3;
    /** Insert a soft (table) break at this location. */
    public static final int SOFT_TABLE = 4;
    /** Insert a soft (column) break at this location. */
    public static final int SOFT_COLUMN = 5;
    /** Insert a HARD column break at this location. */
    public static final int HARD_COLUMN = 6;
    
    /** The break type. */
    private int breakType;

    /**
     * Constructor.
     * @param breakType The break type: HARD_PAGE, SOFT_PAGE, SOFT_CELL, SOFT_TABLE, HARD_COLUMN, SOFT_COLUMN.
     */
    public ElementBreak(int breakType)
    {
        // The break type is not validated; any int is stored.
        this.breakType = breakType;
    }

    /**
     * Compare two for equality.
     * @param o The object to compare with this
     * @return  true if equal, false if not.
     */
    public boolean equals(Object o)
    {
        // Only breakType is compared, so any ElementBreak instances with the same type are equal.
        if (!(o instanceof ElementBreak))
            return false;
        ElementBreak that = (ElementBreak)o;
        return that.breakType == this.breakType;
    }

    /**
     * Return the hash code for this Element
     * @return the hash code for this Element
     */
    public int hashCode() {
        // The break type itself serves as the hash, which is consistent with equals().
        return breakType;
    }
    
    /**
     * Clones this element, and returns a copy of it.
     *
     * @param deep ignored 
     * @return an identical copy of this element.
     */
    public Element copy(boolean deep)
    {
        // deep has no effect, because the only state is an int.
        return new ElementBreak(breakType);
    }

    /**
     * Returns the type code of this element.
     *
     * @return the type code, 1 for a break.
     */
    public int getTypeCode() {
        // ElementStack.addElement has no case for type code 1, so a break is inserted into the
        // current list.
        return 1;
    }

    /**
     * Gets the break code.
     * @return the break code, one of HARD_PAGE, SOFT_PAGE, SOFT_CELL, SOFT_TABLE, SOFT_COLUMN, HARD_COLUMN
     */
    public int getBreak()
    {
        return breakType;
    }
    
    /**
     * ToString override.
     * @return ElementBreak as a non-standard string
     */
    public String toString()
    {
        switch (breakType) {
            case HARD_PAGE:
                return "{hardPage}";
            case SOFT_PAGE:
                return "{softPage}";
            case SOFT_CELL:
                return "{softCell}";
            case SOFT_TABLE:
                return "{softTable}";
            case SOFT_COLUMN:
                return "{softColumn}";
            case HARD_COLUMN:
                return "{hardColumn}";
        }
        // Any type outside the six constants ends up here.
        return "ElementBreak";
    }
}
