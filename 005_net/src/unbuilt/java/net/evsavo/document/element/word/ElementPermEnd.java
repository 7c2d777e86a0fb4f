package net.evsavo.document.element.word;

import net.evsavo.document.element.Element;

/**
 * Ends off a permission element.
 */
public class ElementPermEnd extends ElementPerm {
    /**
     * Constructor.
     * @param location the location (see <code>ElementPerm.LOCATION_...</code>).
     */
    public ElementPermEnd(final int location) {
        // An end stores only the location and group name it inherits. It keeps no reference to an
        // ElementPermStart.
        super(location);
    }

    /**
     * Copy constructor.
     * @param elementEnd the one to copy.
     */
    public ElementPermEnd(final ElementPermEnd elementEnd) {
        super(elementEnd);
    }
    /** {@inheritDoc} */
    @Override
    public ElementPermEnd duplicate(int pos, int len) {
        // Position and length are ignored.
        return new ElementPermEnd(this);
    }

    /**
     * Returns a duplicate (copy) of this element (and usually it's subdocuments).
     * @param copySubDocFlag true to copy subdocuments, false not to.
     * @return Element The copy.
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // copySubDocFlag has no effect, so the result is the same as duplicate.
        return new ElementPermEnd(this);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 54;
    }
}
