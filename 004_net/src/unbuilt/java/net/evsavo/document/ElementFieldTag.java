package net.evsavo.document;

import java.util.LinkedList;
import java.util.Objects;

/**
 * Processes fields that carry a tag after a \t switch. Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public class ElementFieldTag extends ElementField {
	private static final long serialVersionUID = 1L;

	private StringBuffer tag;

	/**
	 * Create the field from its instruction and body.
	 *
	 * @param cmd The field instruction.
	 * @param body The elements of the field body.
	 */
	public ElementFieldTag(String cmd, LinkedList body) {
		super(cmd, body);

		// The tag runs from after the first "\t" through the last '>'. If either is missing, tag
		// stays null.
		int pos = cmd.indexOf("\\t");
		int end = cmd.lastIndexOf('>');

		if (pos == -1 || end == -1) {
			tag = null;
			return;
		}

		// For example, \t "<a b=\"1\">" gives <a b="1">. The leading quote is dropped, and any
		// closing quote after '>' is outside end + 1.
		tag = new StringBuffer(cmd.substring(pos + 2, end + 1).trim());
		if (tag.length() > 0 && tag.charAt(0) == '"')
			tag.deleteCharAt(0);
		// remove the backslash of each escaped quote
		while ((pos = tag.toString().indexOf("\\\"")) >= 0)
			tag.deleteCharAt(pos);
	}

	/**
	 * Create a copy of this field from its instruction; the body is not copied.
	 *
	 * @param deep Not used.
	 * @return This object duplicated to a new object.
	 */
	public Element copy(boolean deep) {
		return new ElementFieldTag(cmd, null);
	} // copy

	public String getTag() {
		return tag == null ? null : tag.toString();
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 *
	 * @param o the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ElementFieldTag))
			return false;
		if (!super.equals(o))
			return false;

		return Objects.equals(((ElementFieldTag) o).getTag(), getTag());
	}

	/**
	 * Get a hashCode for this object.
	 *
	 * @return a hashCode for this object.
	 */
	public int hashCode() {
		// Hashes the tag text, matching equals, which compares strings rather than StringBuffer
		// instances.
		return super.hashCode() ^ (tag == null ? 0 : tag.toString().hashCode());
	}

	public String toString() {
		return "field-tag" + "{" + "{" + tag + "}" + super.toString() + "}";
	}
}
