package net.evsavo.document.element;

/**
 * Unknown in the document. This is a catch-all for tags or properties we don't understand.
 */
public class ElementUnknown extends Element {

	/**
	 * Type id of this object.
	 *
	 * @return Type id of this object.
	 */
	@Override
	public int getType() {
		return 10;
	}

	private int templateType = 0;
	private StringBuffer buf;

	/**
	 * Get the template type for this element.
	 *
	 * @return the template type for this element.
	 */
	public int getTemplateType() {
		return templateType;
	}

	/**
	 * Create Unknown document object.
	 *
	 * @param type Template type we belong to.
	 */
	public ElementUnknown(int type) {
		super();
		this.templateType = type;
		// Never null; append() and toString() rely on it.
		buf = new StringBuffer();
	}

	/**
	 * Create Unknown document object.
	 *
	 * @param type    Template type we belong to.
	 * @param unknown Characters to start the buffer with.
	 */
	public ElementUnknown(int type, String unknown) {
		super();
		this.templateType = type;
		buf = new StringBuffer();
		buf.append(unknown);
	}

	/**
	 * Duplicate an existing object.
	 *
	 * @param elm object to duplicate.
	 */
	public ElementUnknown(ElementUnknown elm) {
		super(elm);

		this.templateType = elm.templateType;
		// Its own buffer, so the two elements' text can change independently.
		this.buf = new StringBuffer(elm.buf);
	}

	/**
	 * Duplicate an element.
	 *
	 * @param numFields  not used here.
	 * @param dupHeaders not used here.
	 * @return the new object.
	 */
	@Override
	public ElementUnknown duplicate(int numFields, int dupHeaders) {
		// Only the template type and text are carried over; the base element state of the copy
		// constructor is not.
		return new ElementUnknown(templateType, buf.toString());
	}

	/**
	 * Duplicate the current element. ALL properties must be copied.
	 *
	 * @return the new element.
	 */
	@Override
	public Element dup(boolean deep) {
		// Same as duplicate(): deep has no effect.
		return new ElementUnknown(templateType, buf.toString());
	}

	/**
	 * Append new text.
	 *
	 * @param str Additional text to append.
	 */
	public void append(String str) {
		buf.append(str);
	}

	/**
	 * Append new text.
	 *
	 * @param c Additional character to append.
	 */
	public void append(char c) {
		buf.append(c);
	}

	/**
	 * Get the internal text buffer.
	 *
	 * @return the internal text buffer.
	 */
	public StringBuffer getBuffer() {
		return buf;
	}

	/**
	 * Get the unknown data.
	 *
	 * @return unknown data.
	 */
	public String getText() {
		return buf.toString();
	}

	/**
	 * String representation.
	 *
	 * @return String representation.
	 */
	@Override
	public String toString() {
		if (buf.length() < 80)
			return "unknown{" + buf.toString() + '}';
		// Same truncation as ElementText.showText. A 100-character buffer shows characters 0-29
		// and 70-99.
		return "unknown{" + buf.substring(0, 30) + " ... " + buf.substring(buf.length() - 30, buf.length()) + '}';
	}

}
