package net.evsavo.document.element.word;

import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;

/**
 * A permission start element. Defines permissions and corresponds to the permStart element so may be moved relative to it, but <b>must not start or end
 * mid element</b>.
 */
public class ElementPermStart extends ElementPerm {
    /** The first column this permission is for. */
    private IntProperty colFirst;

    /** The last column this permission is for. */
    private IntProperty colLast;

    /** Edit group for all users. */
    private StringProperty ed;

    /** User-defined group. */
    private StringProperty edGrp;

    /**
     * Constructor.
     * @param location the location (see <code>ElementPerm.LOCATION_...</code>).
     */
    public ElementPermStart(final int location) {
        // All four fields get fresh, separate property objects, so none of them is null after
        // construction.
        super(location);
        colFirst = new IntProperty();
        colLast = new IntProperty();
        ed = new StringProperty();
        edGrp = new StringProperty();
    }

    /**
     * Copy constructor.
     * @param start the one to copy.
     */
    public ElementPermStart(final ElementPermStart start) {
        super(start);
        // Each property is copied into a new object. Editing a copy's columns or groups therefore
        // leaves the source unchanged.
        this.colFirst = new IntProperty(start.colFirst);
        this.colLast = new IntProperty(start.colLast);
        this.ed = new StringProperty(start.ed);
        this.edGrp = new StringProperty(start.edGrp);
    }
    /** {@inheritDoc} */
    @Override
    public ElementPermStart duplicate(int pos, int len) {
        // Position and length are ignored.
        return new ElementPermStart(this);
    }

    /**
     * Returns a duplicate (copy) of this element (and usually it's subdocuments).
     * @param copySubDocFlag true to copy subdocuments, false not to.
     * @return Element The copy.
     */
    @Override
    public Element dup(boolean copySubDocFlag) {
        // copySubDocFlag has no effect, so the result is the same as duplicate.
        return new ElementPermStart(this);
    }

    /**
     * Get the subclass type code. This is the unique int for each subclass  (such as Element.PARAGRAPH) stored in the subclass.
     * @return The subclass type code.
     */
    @Override
    public int getType() {
        return 53;
    }

    /**
     * Get the first column this permission is for.
     * @return The first column this permission is for.
     */
    public IntProperty getColFirst() {
        // Returns the held property, not a copy. The other getters below do the same, so callers
        // edit this element directly.
        return colFirst;
    }

    /**
     * Get the last column this permission is for.
     * @return The last column this permission is for.
     */
    public IntProperty getColLast() {
        return colLast;
    }

    /**
     * Get the edit group for all users.
     * @return The edit group for all users.
     */
    public StringProperty getEd() {
        return ed;
    }

    /**
     * Get the user-defined group.
     * @return The user-defined group.
     */
    public StringProperty getEdGrp() {
        return edGrp;
    }
}
