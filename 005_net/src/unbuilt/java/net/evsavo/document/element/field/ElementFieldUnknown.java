package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.util.AssertException;

/**
 * This class defines a Word field that has no more specific class. isSimple is true or
 * false.
 * 
 * @see ElementField#ElementField(boolean, net.evsavo.document.element.ElementChar, String, ElementList)
 */
public class ElementFieldUnknown extends ElementField {
	/**
	 * Create a Word field.
	 * 
	 * @param simple
	 *            true if it is a simple field, false if it is a complex field.
	 * @param instr
	 *            What was in the instruction text for this field.
     * @param contents
     *            Any elements found inside the Word field.
	 */
	public ElementFieldUnknown(boolean simple, String instr, ElementList contents) {
        // No ElementChar is passed for an unknown field.
        super(simple, null, instr, contents);
	}

	/**
	 * create a dup of the ElementFieldUnknown in a new location. This constructor
	 * must copy the element, not change it.
	 * 
	 * @param field
	 *            original ElementField to duplicate.
	 * @param index
	 *            position within the field data.
	 */
	public ElementFieldUnknown(ElementField field, int index) {
		// Accepts any ElementField, so a field of any kind can be copied as an unknown one.
		super(field, index);
	}

	/**
	 * create a dup of the Element in a new location.
	 * 
	 * @param dataOffset
	 *            offset of substring to keep
	 * @param length
	 *            maximum length of substring required
	 */
	@Override
	public ElementFieldUnknown duplicate(int dataOffset, int length) {
		// Only zero-length duplicates are accepted.
		AssertException._assert(length == 0);
		return new ElementFieldUnknown(this, length);
	}

	/**
	 * Duplicate this object.
	 * 
	 * @return a dup of this object.
	 */
	@Override
	public Element dup(boolean keepID) {
        // Rebuilt from isSimple and instrText alone; the contents are dropped and keepID has no
        // effect.
        return new ElementFieldUnknown(isSimple, instrText, null);
	}

	@Override
	public String toString() {
		return "field-unknown{" + super.toString() + "}";
	}

	/**
	 * Compare two objects.
	 * 
	 * @param obj
	 *            The other object this one is being compared to.
	 * @return true if they are the same.
	 */
	@Override
	public boolean equals(Object obj) {
		// This class adds no state, so equality rests entirely on ElementField, and the inherited
		// hashCode stays consistent with it.
		return super.equals(obj);
	}
}
