package net.evsavo.document.element;

/**
 * Stores any element that we don't know about. It stores as a string buffer
 * the entire contents of the unknown group.
 */
public class ElementUnknown extends Element {
	private int templateType = 0;
	// the actual unknown text group we found.
	private StringBuffer buf;


	/**
	 * Get the element type. It's up to each derivative class to return a constant unique to them.
	 *
	 * @return the element type.
	 */
	@Override
	public int getType() {
		// Fixed type code for unknown elements; it must stay distinct from the codes of other
		// Element subclasses.
		return 10;
	}

	/**
	 * Get the template's type.
	 *
	 * @return the template's type.
	 */
	public int getTemplateType() {
		return templateType;
	}

	/**
	 * Our (empty) constructor.
	 */
	public ElementUnknown(int templateType) {
		this.templateType = templateType;
		buf = new StringBuffer();
	}

	/**
	 * Our constructor with initial data.
	 */
	public ElementUnknown(int templateType, String data) {
		this.templateType = templateType;
		buf = new StringBuffer();
		buf.append(data);
	}

	/**
	 * Copy constructor.
	 *
	 * @param src the source element.
	 */
	public ElementUnknown(ElementUnknown src) {
		super(src);
		templateType = src.templateType;
		// Gives the copy its own buffer, so later appends to either element do not affect the
		// other.
		buf = new StringBuffer(src.buf);
	}

	/**
	 * Duplicate ourselves. The arguments are not used.
	 *
	 * @param copyFmtStart not used.
	 * @param flags        not used.
	 * @return the duplicate.
	 */
	@Override
	public ElementUnknown duplicate(int copyFmtStart, int flags) {
		// Builds through the data constructor rather than the copy constructor, so super(src) is
		// not called here.
		return new ElementUnknown(templateType, buf.toString());
	}

	/**
	 * Append text to the element buffer.
	 *
	 * @param data the new data.
	 */
	public void append(String data) {
		buf.append(data);
	}

	/**
	 * Append current character to the element buffer.
	 *
	 * @param ch the new data.
	 */
	public void append(char ch) {
		buf.append(ch);
	}

	/**
	 * Get the text buffer for this Element. The text buffer is the entire unknown group (exactly).
	 *
	 * @return the text buffer.
	 */
	public StringBuffer getBuffer() {
		// Returns the live buffer; edits made through it change this element's text.
		return buf;
	}

	/**
	 * Get the text for this element.
	 *
	 * @return the text.
	 */
	public String getText() {
		return buf.toString();
	}

	/**
	 * Return the object as a string.
	 */
	@Override
	public String toString() {
		// Buffers under 80 chars print whole. Longer ones show only the first and last 30, e.g.
		// 100 chars prints chars 0-29 and 70-99.
		if (buf.length() < 80)
			return "unknown{" + buf.toString() + '}';

		return "unknown{" + buf.substring(0, 30) + " ... " + buf.substring(buf.length() - 30, buf.length()) + '}';
	}
}
