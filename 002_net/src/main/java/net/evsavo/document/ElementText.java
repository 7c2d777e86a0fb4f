package net.evsavo.document;

/**A block of text.
 */
public class ElementText extends ElementDisplay {
	/**
	 * Fixed serial version, so serialized text stays readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The buffer containing the text for this element. */
	private StringBuffer buf;

	public ElementText() {
		buf = new StringBuffer();
	}

	public ElementText(final String str) {
		// A null str throws here, because StringBuffer rejects a null initial string.
		buf = new StringBuffer(str);
	}

	/** Duplicate a ElementText element.
	 * @param text	the ElementText we are duplicating
	 */
	public ElementText(final ElementText text) {
		super(text);
		// The text is copied into a new buffer, so the copy and the original can be edited
		// separately.
		buf = new StringBuffer(text.buf.toString());
	}

	/**Compare two objects for equality.
	 * @param o the element to compare to
	 * @return	true if elements are the same; else false
	 */
	public boolean equals(final Object o) {
		if (!(o instanceof ElementText))
			return false;
		// Display properties must match as well as the text.
		if (!super.equals(o))
			return false;

		// Buffers are compared by content because StringBuffer uses identity equality.
		return ((ElementText)o).buf.toString().equals(buf.toString());
	}

	/**Compute a hash value for this object.
	 * @return  a hash value for this object.
	 */
	public int hashCode() {
		return super.hashCode() ^ buf.toString().hashCode();
	}

	/** Duplicate this element.
	 * @param deep	if true, this is a full duplicate (all sub-elements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @see Element#copy(boolean)
	 */
	public Element copy(final boolean deep) {
		// Text has no sub-elements, so deep and shallow copies are the same.
		return new ElementText(this);
	}

	/** Return the element type of a block of text.
	 * @return the element type of a block of text
	 */
	public int getTypeCode() {
		return 9;
	}

	/** Append to the text of this element.
	 * @param s	the additional text for this element
	 */
	public void append(final String s) {
	    buf.append(s);
	}

	/** Get the buffer containing the text for this element.
	 * @return	the buffer containing the text for this element
	 */
	public StringBuffer getBuffer() {
	    // This returns the live buffer, and edits to it change this element.
	    return buf;
	}

	/** Get the text for this element as a string.
	 * @return	the text for this element as a string
	 */
	public String getText() {
	    return buf.toString();
	}

	/** Set the text for this element as a string.
	 * @param str	the text for this element as a string
	 */
	public void setText(final String str) {
		// The buffer is reused rather than replaced, so anyone holding getBuffer() sees the new
		// text.
		if (buf.length() > 0)
			buf.delete(0, buf.length());
	    buf.append(str);
	}

	/**Return the Element as a readable string.
	 * @return the Element as a readable string.
	 */
	public String toString() {
	    StringBuffer buffer = new StringBuffer("text{").append(super.toString()).append(":");
		buffer.append(showText(buf.toString()));
	    buffer.append('}');
	    return buffer.toString();
	}

	/** Shorten long text to its first and last 30 characters for display. */
	public static String showText(final String txt) {
		StringBuffer buffer = new StringBuffer();
		// Text under 80 characters is shown whole. At 100 characters the output is chars 0-29,
		// then " ... ", then chars 70-99.
		if (txt.length() < 80)
			buffer.append(append(txt, 0, txt.length()));
		else
			buffer.append(append(txt, 0, 30)).append(" ... ").append(append(txt, txt.length()-30, 30));
		return buffer.toString();
	}

	private static String append(final String txt, final int start, final int len) {
		// This takes len characters from start, not an end index.
		return txt.substring(start, start + len);
	}
}
