package net.evsavo.document;

/** Marks the end of a textbox.
 */
public class ElementTextboxEnd extends Element {
	/**
	 * Fixed serial version, so serialized markers stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private ElementTextbox textbox;

	/**Create the textbox-end element.
	 * @param textbox	the textbox we are ending
	 */
	public ElementTextboxEnd(final ElementTextbox textbox) {
		this.textbox = textbox;
	}

	/**Compare two objects for equality.
	 * @param o the element to compare to
	 * @return	true if elements are the same; else false
	 */
	public boolean equals(final Object o) {
		// Equality ignores the textbox, so any two textbox-end markers compare equal.
		return o instanceof ElementTextboxEnd;
	}

	public ElementTextbox getTextbox() {
		return textbox;
	}

	/**Duplicate this element.
	 * @param deep	if true, this is a full duplicate (all subelements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @see Element#copy(boolean)
	 */
	public Element copy(final boolean deep) {
		// The copy points at the same textbox object. The textbox is not duplicated.
		return new ElementTextboxEnd(textbox);
	}

	/** Get the type of element this is.
	 * @return	the element type of a textbox-end marker
	 */
	public int getTypeCode() {
		return 30;
	}

	/** Get the element as a readable string.
	 * @return	the Element as a readable string
	 */
	public String toString() {
		return "textBoxEnd";
	}
}
