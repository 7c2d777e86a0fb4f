package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.model.TableHolder;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Marks the ending of a table.
 */
public class ElementTableEnd extends ElementPsuedoEnd {

    /**
     * Set only by the constructors. Copies point at the same table.
     */
    private ElementTable table; // the table this ends

    /**
     * Create the end marker for the given table.
     *
     * @param ebody the table this ends
     */
    public ElementTableEnd(ElementTable ebody) {
        this.table = ebody;
    }

    /**
     * Constructor taking another version and making copy.
     */
    public ElementTableEnd(ElementTableEnd original) {
        super(original);
        this.table = original.table;
    }

    /**
     * Create a copy of this table end. The offsets are not used.
     *
     * @param startOffset first char to copy
     * @param endOffset   last char + 1 to copy
     * @return a copy of this element
     */
    public ElementTableEnd copy(int startOffset, int endOffset) {
        // The offsets are ignored because the marker holds no text of its own.
        return new ElementTableEnd(this);
    }

    /**
     * Get the table we are a part of.
     *
     * @return the table we are a part of
     */
    public ElementTable getTable() {
        return table;
    }

    @Override
    public Element getEndElement() {
        return table;
    }

    /**
     * Returns true if this equals the supplied element. We just check the types match.
     *
     * @param o element to see if it matches this
     * @return true if the same
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses, and the table is not compared.
        return (o instanceof ElementTableEnd);
    }


    /**
     * Get the element type.
     *
     * @return the element type
     */
    @Override
    public int getType() {
        return 17;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("table", table).toString();
    }


    ///////////////////////////////////////////////////////////////////////
    // everything below is to support the Serialization of these objects
    ///////////////////////////////////////////////////////////////////////


    /**
     * Constructor from model equivalent.
     */
    public ElementTableEnd(TableHolder holder) {
        super(holder);
        // When the model has no table, table stays null.
        if (holder.table != null)
            this.table = holder.table;
    }

    /**
     * Make a copy of this element.
     *
     * @param startOffset first char to copy
     * @param endOffset   last char + 1 to copy
     * @return a copy of this element
     */
    @Override
    public Element duplicate(int startOffset, int endOffset) {
        // Delegates to copy, which ignores the offsets.
        return copy(startOffset, endOffset);
    }

}
