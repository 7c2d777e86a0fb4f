package net.evsavo.document;

import java.util.LinkedList;

/**
 * Processes fields we do not recognize. Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public class ElementFieldUnknown extends ElementField {
	private static final long serialVersionUID = 1L;

	/**
	 * Create the field from its instruction and body.
	 *
	 * @param cmd The field instruction.
   * @param body The elements of the field body.
	 */
	public ElementFieldUnknown(String cmd, LinkedList body) {
		// No options are parsed. Only the instruction and body are kept.
		super(cmd, body);
	}

	/**
	 * Create a copy of this field from its instruction; the body is not copied.
	 *
	 * @param deep Not used.
	 * @return This object duplicated to a new object.
	 */
	public Element copy(boolean deep) {
		// The copy keeps the instruction but has a null body.
		return new ElementFieldUnknown(cmd, null);
	} // copy

	public String toString() {
		return "field-unknown" + "{" + super.toString() + "}";
	}
}
