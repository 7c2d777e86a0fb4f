/*
 * Closes a mark by referring to its ElementMark, and takes equality and hash from that mark, so
 * two ends match when their marks have the same name.
 */
package net.evsavo.document;

public class ElementMarkEnd extends Element {

	private static final long serialVersionUID = 1L;

	private ElementMark mark;

	public ElementMarkEnd(ElementMark mark) {
		this.mark = mark;
	}

	public Element copy(boolean keepRefId) {
		// The copy refers to the same ElementMark object, so a later rename of the mark also shows
		// through the copy.
		return new ElementMarkEnd(mark);
	}

	/**
	 * @return the mark
	 */
	public ElementMark getMark() {
		return mark;
	}

	/**
	 * @param mark the mark to set
	 */
	public void setMark(ElementMark mark) {
		this.mark = mark;
	}

	public boolean equals(Object o) {
		if (! (o instanceof ElementMarkEnd))
			return false;
		return ((ElementMarkEnd) o).mark.equals(mark);
	}
	public int hashCode() {
		return mark.hashCode();
	}

	public int getTypeCode() {
		return 24;
	}

	public String toString() {
		return "{mark-end}";
	}
}
