package net.evsavo.document;

import java.util.LinkedList;

/**
 * Processes fields showing the number of pages in the section. Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public class ElementFieldSectionNumPages extends ElementFieldNumber {
	private static final long serialVersionUID = 1L;

	/**
	 * Create the field from its instruction and body.
	 *
	 * @param cmd The field instruction.
	 * @param body The elements of the field body.
	 */
	public ElementFieldSectionNumPages(String cmd, LinkedList body) {
		super(cmd, body);
	}

	/**
	 * Create a copy of this field from its instruction; the body is not copied.
	 *
	 * @param deep Not used.
	 * @return This object duplicated to a new object.
	 */
	public Element copy(boolean deep) {
		// The copy re-parses cmd and so keeps the \* format. Its body is null.
		return new ElementFieldSectionNumPages(cmd, null);
	} // copy

	public void setResult(FieldData fd, ElementChar rc) {
		// Shows the page count of the current section, formatted by this field's \* switch.
		setResultText(formatNumber(fd.getSection().getNumPages()));
	}

	public String toString() {
		return "field-numpages" + "{" + super.toString() + "}";
	}
}
