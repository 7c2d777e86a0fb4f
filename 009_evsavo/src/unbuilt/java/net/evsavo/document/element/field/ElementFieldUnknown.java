package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.EmptyTextPropsD;
import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;

/**
 * A field that we don't recognize.
 */
public class ElementFieldUnknown extends ElementField {

    /**
     * Create a new field out of everything between the fieldStart and fieldEnd marks.
     * @param changed If true, this has changed.
     * @param instr The field command (like "TITLE \* Upper").
     * @param body ListBody containing all the elements between the field start and separator.
     */
    public ElementFieldUnknown(boolean changed, String instr, ListBody body) {
        // A field of unknown type is built without a field start character.
        super(changed, null, instr, body);
    }

    public ElementFieldUnknown(ElementField p, int copyReason) {
        super(p, copyReason);
    }

    /**
     * Copy this object.
     * @param copyReason Why this copy is being made.
     * @param containerReason How the object is contained. Must be 0.
     * @return The newly created copy.
     */
    public ElementFieldUnknown copy(int copyReason, int containerReason) {
        // Only containerReason 0 is accepted.
        AssertException._assert(containerReason == 0);
        return new ElementFieldUnknown(this, containerReason);
    }

    /**
     * Returns a String representation of the Element. For debugging use, actual format up to the implementer.
     * @return a String representation of the Element. For debugging use, actual format up to the implementer.
     */
    @Override
    public String toString() {
        return "field-unknown{" + super.toString() + "}";
    }

    /**
     * Return if two objects are equal, as decided by the base field.
     * @param obj The object to compare this with.
     * @return True if equal, false if not.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is decided entirely by ElementField; this class adds no state of its own.
        return super.equals(obj);
    }

    public ElementFieldUnknown(EmptyTextPropsD emptyTextPropsD) {
        super(emptyTextPropsD);
    }

    @Override
    public Element duplicate(int copyReason, int containerReason) {
        return copy(copyReason, containerReason);
    }
}
