/*
 * Marks the end of a row in an element sequence and keeps a reference to that row; any two end
 * markers compare equal, and copies share the row.
 */
package net.evsavo.document;

public class ElementRowEnd extends Element {
    private static final long serialVersionUID = 1L;

	public ElementRowEnd(ElementRow row) {this.row = row;}
	public ElementRow getRow() {return row;}

	public boolean equals(Object o) {return o instanceof ElementRowEnd;}

	public Element copy(boolean bDeepCells) {return new ElementRowEnd(row); }

	public int getTypeCode() {return 18;}

	public String toString() {return "ElementRowEnd:" + System.identityHashCode(row);}

	private ElementRow row;
}
