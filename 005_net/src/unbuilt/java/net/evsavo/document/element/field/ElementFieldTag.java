package net.evsavo.document.element.field;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.util.StringUtil;

/**
 * This class defines a Word TAG field. The tag is the text that follows the
 * \t switch in the instruction text, up to and including the last '>'.
 * 
 * @see ElementField#ElementField(boolean, net.evsavo.document.element.ElementChar, String, ElementList)
 */
public class ElementFieldTag extends ElementField {

	private StringBuffer tag;

    /**
     * Create a Word TAG field.
     *
     * @param simple
     *            true if it is a simple field, false if it is a complex field.
     * @param instr
     *            What was in the instruction text for this field.
     * @param contents
     *            Any elements found inside the Word field.
     */
    public ElementFieldTag(boolean simple, String instr, ElementList contents) {
        super(simple, null, instr, contents);

		int quote;

		// The tag starts two characters after the \t switch, and it ends at the last '>' of the
		// whole instruction.
		int a = instr.indexOf("\\t");
		int b = instr.lastIndexOf('>'); // the last one, so we don't get any fields inside a TAG field.
		// Without a \t switch or a '>' the tag stays null, and getTag() then returns null.
		if ((a == -1) || (b == -1)) {
            tag = null;
            return;
        }

		// The end index is b + 1, so the last '>' is kept and anything after it is cut off. For
		// example, TAG \t "<b>" gives "<b> here, and <b> once the leading quote is dropped.
		tag = new StringBuffer(instr.substring(a + 2, b + 1).trim());
		// Only a leading quote needs removing; a closing quote after the last '>' is never inside
		// the substring.
		if ((tag.length() > 0) && (tag.charAt(0) == '\"'))
			tag.deleteCharAt(0);

		// drop the backslash of every escaped quote, then unescape what is left
		while ((quote = tag.toString().indexOf("\\\"")) >= 0)
			tag.deleteCharAt(quote);
		String s = StringUtil.replace(tag.toString(), "\\\\", "\\");
		s = StringUtil.replace(s, "\\\"", "\"");
		// The buffer is refilled in place rather than replaced. Copies share this same object.
		tag.delete(0, tag.length());
		tag.append(s);
	}

	/**
	 * create a dup of the ElementFieldTag in a new location. This constructor
	 * must copy the element, not change it.
	 * 
	 * @param field
	 *            original ElementField to duplicate.
	 * @param index
	 *            position within the field data.
	 */
	public ElementFieldTag(ElementFieldTag field, int index) {
		super(field, index);
		// The StringBuffer is shared, not copied. It is only changed inside the parsing
		// constructor, so the two fields stay equal.
		tag = field.tag;
	}

	/**
	 * create a dup of the Element in a new location.
	 * 
	 * @param dataOffset
	 *            offset of substring to keep
	 * @param length
	 *            maximum length of substring required
	 */
	@Override
	public ElementFieldTag duplicate(int dataOffset, int length) {
		// dataOffset is ignored, and length is passed on as the position within the field data.
		return new ElementFieldTag(this, length);
	}

    /**
     * Duplicate this object.
     *
     * @return a dup of this object.
     */
    @Override
    public Element dup(boolean keepID) {
        // The tag is rebuilt by parsing instrText again. The contents are not carried over and
        // keepID has no effect.
        return new ElementFieldTag(isSimple, instrText, null);
    }

    public String getTag() {
		return (tag == null) ? null : tag.toString();
	}

	/**
	 * Compare two ElementFieldTag for equality.
	 * 
	 * @param obj
	 *            The other ElementFieldTag this one is being compared to.
	 * @return true if they are the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementFieldTag))
			return false;
		if (!super.equals(obj))
			return false;
		// This compares the tag text. StringBuffer does not override equals, so comparing the
		// buffers directly would only match the same instance.
		String other = ((ElementFieldTag) obj).getTag();
		return (other == null) ? (tag == null) : other.equals(getTag());
	}

	/**
	 * The hash code for this ElementFieldTag.
	 * 
	 * @return the hash code.
	 */
	@Override
	public int hashCode() {
		// The hash is taken from the tag text so that it agrees with equals.
		return super.hashCode() ^ ((tag == null) ? 0 : tag.toString().hashCode());
	}

	@Override
	public String toString() {
		return "field-tag{" + "{" + getTag() + "}" + super.toString() + "}";
	}
}
