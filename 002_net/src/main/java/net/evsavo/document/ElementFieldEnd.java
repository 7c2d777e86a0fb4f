package net.evsavo.document;

/**
 * A field end in the current document.
 * 
 * @see ElementField
 */
public class ElementFieldEnd extends Element {
	/**
	 * required.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Holds whichever body holder this end closes.
	 */
	private BodyHolder field;

	/**
	 * Create a field end item.
	 * 
	 * @param field main field object
	 */
	public ElementFieldEnd(BodyHolder field) {
		this.field = field;
	}

	public boolean equals(Object obj) {
		// Any two field ends are equal whatever field they close.
		if (!(obj instanceof ElementFieldEnd))
			return false;
		return true;
	}

	/**
	 * Gets the main object this is the end for.
	 * 
	 * @return object this is the end for.
	 */
	public BodyHolder getField() {
		return field;
	}

	/**
	 * Return a copy of this field end
	 *  
	 * @param copyChildren 
	 * @return a copy of this field end
	 */
	public Element copy(boolean copyChildren) {
		// The copy refers to the same field object, not to a copy of it.
		return new ElementFieldEnd(field);
	}

	/**
	 * Gets what sort of element this is, in this case a field end.
	 * 
	 * @return the field end element type
	 * @see Element#getType
	 */
	public int getTypeCode() {
		return 25;
	}

	/**
	 * Format element into something viewable (most classes will simply call super.toString, ElementContainer 
	 * will add all children text, and ElementText will return the text).
	 * 
	 * @return string view of element.
	 */
	public String toString() {
		return "ElementFieldEnd";
	}
}
