package net.evsavo.document;

/**
 * Marks the end of a row.
 */
public class ElementRowEnd extends Element {
	private static final long serialVersionUID = 1L;

	private ElementRow row;

	/**
	 * Create a new ElementRowEnd. This method cannot be over-ridden.
	 * @param row ElementRow to set pointer to.
	 */
	public ElementRowEnd(ElementRow row) {
		this.row = row;
	}

	/**
	 * @return The row this element ends.
	 */
	public ElementRow getRow() {
		return row;
	}

	/**
	 * Any two row ends compare equal; the rows they point at are not compared.
	 */
	public boolean equals(Object obj) {
		return (obj instanceof ElementRowEnd);
	}

	/**
	 * Dup the element. The new element references the same row as the original element.
	 * @param withCells not used.
	 * @return the newly created element.
	 */
	public Element copy(boolean withCells) {
		// The copy points at the same row object.
		return new ElementRowEnd(row);
	}

	public int getTypeCode() {
		return 18;
	}

	public String toString() {
		return "ElementRowEnd:" + System.identityHashCode(row);
	}
}
