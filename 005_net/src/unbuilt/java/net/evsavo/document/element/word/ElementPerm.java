package net.evsavo.document.element.word;

import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;

/**
 * A permission element. Defines permissions and corresponds to the perm element so may be moved relative to it, but <b>must not start or end
 * mid element</b>.
 */
abstract public class ElementPerm extends Element {
    /** The location tag for permission. Applies to the containing element and it's subelements (so always, for example, covers the ElementTable as a whole). */
    public static final int LOCATION_BODY = 0;
    /** See <code>LOCATION_BODY</code>. */
    public static final int LOCATION_PARA = 1;
    /** See <code>LOCATION_BODY</code>. */
    public static final int LOCATION_TABLE = 2;
    /** See <code>LOCATION_BODY</code>. */
    public static final int LOCATION_ROW = 3;
    /** See <code>LOCATION_BODY</code>. */
    public static final int LOCATION_CELL = 4;

    /** The location (see <code>LOCATION_...</code>). */
    private int location;

    /** The group name. */
    private StringProperty id;

    /**
     * Constructor.
     * @param location the location (see <code>LOCATION_...</code>).
     */
    protected ElementPerm(final int location) {
        // The location is stored as given, with no check that it is one of the LOCATION_ values 0
        // to 4.
        this.location = location;
        id = new StringProperty();
    }

    /**
     * Copy constructor.
     * @param start the one to copy.
     */
    public ElementPerm(final ElementPerm start) {
        super(start);
        this.location = start.location;
        // The group name goes into a new property, so the copy can change it without touching the
        // source.
        id = new StringProperty(start.id);
    }

     /**
     * Get the location (see <code>LOCATION_...</code>). 
     * @return The location (see <code>LOCATION_...</code>).
     */
    public int getLocation() {
        return location;
    }

    /**
     * Get the group name.
     * @return The group name.
     */
    public StringProperty getId() {
        // Returns the held property itself, not a copy, so changes through it apply to this
        // element.
        return id;
    }
}
