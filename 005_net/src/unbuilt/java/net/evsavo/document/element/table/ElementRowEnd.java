package net.evsavo.document.element.table;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/** Represents the end of a table row. */
public class ElementRowEnd extends ElementPsuedoEnd {

	/**
	 * Links the marker back to the row that starts it.
	 */
	private ElementRow row;

	/** Create a new table row marker. */
	public ElementRowEnd(ElementRow row) {
		this.row = row;
	}

	/** Create a ElementRowEnd that is a copy of the passed one. */
	public ElementRowEnd(ElementRowEnd src) {
		super(src);
		row = src.row;
	}

	/** Create a copy ready to be the first page of this element. */
	public ElementRowEnd duplicate(int copyProps, int copyChildren) {
		// Both arguments are ignored. The copy marks the same row object.
		return new ElementRowEnd(this);
	}


	public ElementRow getRow() {
		return row;
	}

	/** Retrieve the object that marks the start of this element.
	 *
	 * @return The start object.
	 */
	public Element getStartElement() {
		return row;
	}

	/** Any row end marker is equal to another. */
	public boolean equals(Object o) {
		// The row is not compared, so markers of different rows are equal.
		if (!(o instanceof ElementRowEnd))
			return false;
		else
			return true;
	}

	/** Duplicate a single element returning it, independent of the original.
	 *
	 * @param deep Not used for a row end.
	 * @return The newly allocated duplicate element.
	 */
	public Element dup(boolean deep) {
		// Shares the row object and does not copy the inherited state the copy constructor does.
		return new ElementRowEnd(row);
	}

	/** Get the specific type for this element.
	 * @return The row end type.
	 */
	public int getType() {
		return 18;
	}

	/** Get a string description of this object. */
	public String toString() {
		return "ElementRowEnd:" + System.identityHashCode(row);
	}
}
