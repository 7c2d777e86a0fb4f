/*
 * A stateless element that closes a link; any two instances are equal and share hash 101, so
 * copies are interchangeable.
 */
package net.evsavo.document;

public class ElementLinkEnd extends Element {

	private static final long serialVersionUID = 1L;

	public Element copy(boolean keepRefId) {
		return new ElementLinkEnd();
	}
	public boolean equals(Object o) {
		if (! (o instanceof ElementLinkEnd))
			return false;
		return true;
	}
	public int hashCode() {
		return 101;
	}
	public int getTypeCode() {
		return 13;
	}

	public String toString() {
		return "{link-end}";
	}
}
