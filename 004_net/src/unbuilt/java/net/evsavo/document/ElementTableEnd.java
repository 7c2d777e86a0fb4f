package net.evsavo.document;

/** An ending location marker for a table. Used to note the end of a table.
 * <br>
 * No analogue in OpenXML. Only used for internal purposes.
 *
 */
public class ElementTableEnd extends Element {
	private static final long serialVersionUID = 1L;
	
	private ElementTable table;

	
	public ElementTableEnd(ElementTable tbl) {
		table = tbl;
	}
	
	public ElementTable getTable() {
		return table;
	}

	//------------------------------------------
	@Override
	public boolean equals(Object obj) {
		// Any two end markers are equal, whichever table they close. Use getTable to tell them
		// apart.
		if	(!(obj instanceof ElementTableEnd)) 
			return false;
		return true;
	}
	
	//------------------------------------------
	@Override
	public Element copy(boolean keepXmlObjs) {
		// The copy points at the same table instance.
		return new ElementTableEnd(table);
	}

	@Override
	public int getTypeCode() {
		return 17;
	}

	@Override
	public String toString() {
		// The identity hash names the table instance, not its content, so two ends of one table
		// print the same.
		return "ElementTableEnd:" + System.identityHashCode(table);
	}
}
