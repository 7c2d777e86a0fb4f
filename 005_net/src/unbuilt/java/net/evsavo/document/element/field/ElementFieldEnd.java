package net.evsavo.document.element.field;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPsuedoEnd;

/**
 * Represents the end (end mark), as a class.
 *
 */
public class ElementFieldEnd extends ElementPsuedoEnd {

	private ElementField field;

	/** Create a ElementFieldEnd for the given field. */
	public ElementFieldEnd(ElementField field) {
		this.field = field;
	}

	/** Create a ElementFieldEnd from the given source. */
	public ElementFieldEnd(ElementFieldEnd src) {
		super(src);
		this.field = src.field;
	}

	/** Create a duplicate element for this end tag. */
	@Override
	public ElementFieldEnd duplicate(int startIndex, int endIndex) {
		// Both indices are ignored.
		return new ElementFieldEnd(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Any two end marks are equal, whatever field they close.
		return obj instanceof ElementFieldEnd;
	}

	public ElementField getField() {
		return field;
	}

	@Override
	public Element getStartElement() {
		return field;
	}

	/**
	 * Create a duplicate of this object (cast as an element).
	 * @param preserveElements Set to true to preserve the underlying elements.
	 * @return The resulting duplicate.
	 */
	@Override
	public Element dup(boolean preserveElements) {
		// preserveElements has no effect here, and the duplicate closes the same field instance.
		return new ElementFieldEnd(field);
	}

	/** Return the type of this element. */
	@Override
	public int getType() {
		return 25;
	}

	@Override
	public String toString() {
		return "ElementFieldEnd";
	}

}
