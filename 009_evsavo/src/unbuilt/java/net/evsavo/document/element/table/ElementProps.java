package net.evsavo.document.element.table;

import java.io.Serializable;

import net.evsavo.document.IPropParent;
import net.evsavo.document.model.CellHostProps;

/**
 * Base class for element properties.
 */
public abstract class ElementProps implements Serializable, IPropParent {

    /**
     * the dimensions: width of the cell and its unit type ('d' for twips).
     */
    public TableWidthProperty dimensions;

    /** the parent inheritedProps collection, if any. parent or element should be set but not both. */
    protected IPropParent parent;

    /**
     * the defaults for a TableWidthProperty, used when no dimensions are set.
     */
    private static TableWidthProperty defaults = new TableWidthProperty();

    /**
     * create an ElementProps.
     */
    protected ElementProps() {
        // Always allocated here, so the setters and equals can use dimensions directly.
        dimensions = new TableWidthProperty();
    }

    /**
     * create a new ElementProps as a copy of the provided one.
     *
     * @param toCopy the properties to duplicate.
     */
    public ElementProps(ElementProps toCopy) {
        // The copy gets its own dimensions object, so later changes do not reach toCopy.
        this.dimensions = new TableWidthProperty(toCopy.dimensions);
    }

    /**
     * copy the properties from the provided props onto this one.
     *
     * @param fromProps the props to copy from.
     */
    public void copyFrom(ElementProps fromProps) {
        // Copies into the existing object, so dimensions must be non-null on both sides.
        dimensions.copyFrom(fromProps.dimensions);
    }

    /**
     * the dimensions: width of the cell. If not fully specified, unset type defaults to 'd' and unset width to 0.
     *
     * @return the dimensions.
     */
    public TableWidthProperty getEffectiveDimensions() {
        if (dimensions == null)
            return defaults;

        // Missing parts are filled in on a new object each call. Example: type null and width 720
        // give ('d', 720, twips). Changing the result does not change this object.
        if (dimensions.isSpecified())
            return dimensions;
        else
            return new TableWidthProperty(dimensions.getType() == null ? 'd' : dimensions.getType(), dimensions.getWidth() == null ? 0
                    : dimensions.getWidth(), dimensions.getTwips());
    }

    /**
     * Set the width unit type and size.
     *
     * @param type the unit type, 'd' for twips, or null for don't change.
     * @param size the size. If null, not changed.
     */
    public void setWidthUnit(Character type, Integer size) {
        if (type != null)
            dimensions.setType(type);
        if (size != null) {
            // Twips are updated only when 'd' is passed in this same call. If the type was set
            // earlier and null is passed now, only the width changes.
            if (type != null && type == 'd')
                dimensions.setTwipsAndWidth(size);
            else
                dimensions.setWidth(size);
        }
    }

    /**
     * indicates if the unit type is set.
     *
     * @return true if so.
     */
    public boolean hasUnit() {
        return (dimensions.getType() != null);
    }

    /**
     * called when this object changed (some setting) to clear any cached values. Can be overridden to clear them.
     */
    public void onChanged() {
    }

    @Override
    public boolean equals(final Object o) {
        // Any ElementProps with equal dimensions is equal here; subclasses add their own fields.
        if (!(o instanceof ElementProps))
            return false;
        final ElementProps that = (ElementProps)o;
        return that.dimensions.equals(dimensions);
    }

    @Override
    public int hashCode() {
        return this.dimensions.hashCode();
    }

    @Override
    public String toString() {
        return dimensions.toString();
    }

    public ElementProps(CellHostProps base) {
        // Without a layout in base, dimensions starts empty, as in the default constructor. A layout
        // in base is copied, so later changes do not reach base.
        if (base.cellLayout != null)
            this.dimensions = new TableWidthProperty(base.cellLayout);
        else
            this.dimensions = new TableWidthProperty();
    }
}
