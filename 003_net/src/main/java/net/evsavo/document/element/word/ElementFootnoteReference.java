/*
 * Display element for a footnote reference that shows its id as text and carries a
 * customMarkFollow flag. The id can change after construction through setId. equals and hashCode
 * use only the flag's value and the id.
 */
package net.evsavo.document.element.word;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.Property;

/**
 * Footnote reference with a custom mark flag.
 * <p/>
 * <p>Hierarchy:
 * Element.
 */
public class ElementFootnoteReference extends ElementDisplay {
    private BoolProperty customMarkFollow;
    private int id;

    public ElementFootnoteReference(int id) {
        this.id = id;
        customMarkFollow = new BoolProperty();
    }

    public ElementFootnoteReference(ElementFootnoteReference orig, int iid) {
        super(orig);
        // The copy gets its own BoolProperty, filled from the original's through assign with
        // MODE_ASSIGN, rather than sharing the original's object.
        customMarkFollow = new BoolProperty();
        customMarkFollow.assign(orig.customMarkFollow, Property.MODE_ASSIGN);
        id = orig.id;
    }

    @Override
    public ElementFootnoteReference duplicate(int blockId, int iid) {
        return new ElementFootnoteReference(this, iid);
    }

    @Override
    public String getText() {
        return Integer.toString(id);
    }

    public BoolProperty getCustomMarkFollow() {
        return customMarkFollow;
    }

    public int getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so don't change it while the object sits in a
     * hash-based collection.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getType() {
        return TYPE_FOOTNOTE_REFERENCE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps a subclass instance from equalling
        // one of this class.
        if (o == null || getClass() != o.getClass()) return false;

        ElementFootnoteReference that = (ElementFootnoteReference) o;

        if (customMarkFollow.getValue() != that.customMarkFollow.getValue()) return false;
        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Example: flag true and id 5 give 31 * 1 + 5 = 36; flag false and id 5 give 5.
        int result = (customMarkFollow.getValue() ? 1 : 0);
        result = 31 * result + id;
        return result;
    }
}
