package net.evsavo.document;

/**An element in the document of unknown kind; its raw data is kept as text.
 */
public class ElementUnknown extends Element {
	/**
	 * Fixed serial version, so serialized unknown elements stay readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The string buffer that contains the data for this element.
	 */
	private StringBuffer buf;

	public ElementUnknown() {
		buf = new StringBuffer();
	}

	public int getTypeCode() {
		return 10;
	}

	public ElementUnknown(final String str) {
		buf = new StringBuffer();
	    buf.append(str);
	}

	/**Duplicate this element.
	 * @param deep	if true, this is a full duplicate (all sub-elements are duplicated).
	 * 				If false, it is a "shallow" duplicate which means sub-elements are
	 * 				not duplicated.
	 * @see Element#copy(boolean)
	 */
	public Element copy(final boolean deep) {
		// The text is copied into a new buffer, so the copy is independent of this element.
		return new ElementUnknown(buf.toString());
	}

	public void append(final String s) {
	    buf.append(s);
	}

	public void append(final char c) {
	    buf.append(c);
	}

	public StringBuffer getBuffer() {
	    return buf;
	}

	public String getText() {
	    return buf.toString();
	}

	public String toString() {
	    // The same display rule as ElementText.showText applies: under 80 characters is shown
	    // whole, otherwise the first 30 and the last 30.
	    if (buf.length() < 80)
		    return "unknown{" + buf.toString() + '}';
	    return "unknown{" + buf.substring(0, 30) + " ... " + buf.substring(buf.length() - 30, buf.length())+ '}';
	}
}
