/*
 * A named mark element whose equality and hash depend only on the name, so two marks with the same
 * name count as equal.
 */
package net.evsavo.document;

public class ElementMark extends Element {

	private static final long serialVersionUID = 1L;

	private String name;

	public ElementMark(String name) {
		this.name = name;
	}

	public boolean equals(Object o) {
		if (! (o instanceof ElementMark))
			return false;
		return ((ElementMark) o).name.equals(name);
	}
	public int hashCode() {
		return name.hashCode();
	}

	public Element copy(boolean keepRefId) {
		return new ElementMark(name);
	}
	public int getTypeCode() {
		return 23;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		// Renaming changes hashCode, so a mark stored in a hash-based collection must be removed
		// before renaming and added back afterwards.
		this.name = name;
	}

	public String toString() {
		return "{mark:"+name+"}";
	}
}
