package net.evsavo.document.element;

/**
 * End of line - either hard or soft.</p>
 */
public class ElementEoln extends ElementLine {

    /** Clear none. */
    public static final int CLEAR_NONE = 0;
    /** Clear all. */
    public static final int CLEAR_ALL = 1;
    /** Clear left. */
    public static final int CLEAR_LEFT = 2;
    /** Clear right. */
    public static final int CLEAR_RIGHT = 3;

    /** Break type - hard. */
    public static final int HARD = 1;
    /** Break type - soft. */
    public static final int SOFT = 2;

    /**
     * The break type (HARD or SOFT).
     */
    private int breakType = SOFT;


    /**
     * Text clear.
     */
    private int clear = CLEAR_NONE;

    /**
     * Sets the break type only; the clear setting stays CLEAR_NONE.
     */
    public ElementEoln(int type) {
        breakType = type;
    }


    /**
     * copy constructor.
     **/
    public ElementEoln(ElementEoln eoln) {
        super(eoln);
        assign(eoln);
    }

    /**
     * Copies the base line data, the break type and the clear setting.
     */
    public void assign(ElementEoln eoln) {
        super.assign(eoln);
        breakType = eoln.breakType;
        clear = eoln.clear;
    }


    /**
     * Standard compare function.
     *
     * @param oe The object to compare this to.
     * @return true if and only if the two objects are equivilent (not necessarily same object).
     */
    public boolean equals(Object oe) {
        // Equal only for the same class, equal base data and the same break type. The clear
        // setting is not compared.
        if (!(oe instanceof ElementEoln)) return false;
        if (!super.equals(oe)) return false;
        return (breakType == ((ElementEoln) oe).breakType);
    }

    /**
       * Standard hashcode function.
       * @return A hashcode for this object.
       */
      public int hashCode() {
          // Equal objects always share a break type, so this stays consistent with equals.
          return breakType;
      }


    /**
     * Makes a duplicate of this node, with the start and end values set.
     *
     * @param start The starting character in the node we are building.
     * @param end   The after end character in the node.
     */
    public ElementEoln duplicate(int start, int end) {
        // Both arguments are ignored; a full copy is returned.
        return new ElementEoln(this);
    }

    /**
     * Returns the element type (ElementType.TEXT, ElementType.BITMAP, etc).
     *
     * @return The element's type.
     */
    public int getType() {
        return 4;
    }


    public int getClear() {
        return clear;
    }

    public void setClear(int clear) {
        this.clear = clear;
    }


    public int getBreak() {
        return breakType;
    }

    /**
     * Returns a printable version of this Element, for debugging.
     *
     * @return A string representing this node which is useful for debugging.
     */
    public String toString() {
        // Any value other than SOFT prints as {hard}.
        return "eoln " + ((breakType == SOFT) ? "{soft} " : "{hard} ") + super.toString();
    }
}
