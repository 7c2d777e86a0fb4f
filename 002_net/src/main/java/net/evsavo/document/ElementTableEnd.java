package net.evsavo.document;

/** Marks the end of a table.
 */
public class ElementTableEnd extends Element {
	/**
	 * Fixed serial version, so serialized markers stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**Pointer to table we are ending. */
	private ElementTable table;

	/** Create the table-end element. */
	public ElementTableEnd(final ElementTable table) {
		this.table = table;
	}

	/**Return a pointer to the table we are ending.
	 * @return	the table we are ending.
	 */
	public ElementTable getTable() {
		return table;
	}

	/**Compare two objects for equality.
	 * @param o the element to compare to
	 * @return	true if elements are the same; else false
	 */
	public boolean equals(final Object o) {
		// Equality ignores the table, so any two table-end markers compare equal.
		return o instanceof ElementTableEnd;
	}

	/**Duplicate this element.
	 * @param deep	if true, this is a full duplicate (all subelements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @see Element#copy(boolean)
	 */
	public Element copy(final boolean deep) {
		// The copy points at the same table object. The table is not duplicated, even when deep is
		// true.
		return new ElementTableEnd(table);
	}

	/** Return the element type of a table-end marker.
	 * @return	the element type of a table-end marker
	 */
	public int getTypeCode() {
		return 17;
	}

	/**Return the Element as a readable string - for debugging.
	 * @return the Element as a readable string.
	 */
	public String toString() {
		// The identity hash ties this marker's output to one table instance without printing the
		// whole table.
		return "ElementTableEnd:" + System.identityHashCode(table);
	}
}
