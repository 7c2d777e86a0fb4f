package net.evsavo.document.element;

import net.evsavo.document.RectangleInt;

/**
 * This interface defines a cross-platform interface for getting and setting values of specific elements.
 *
 */
public interface NamedElement {
	/**
	 * Returns true if the element is enabled (eg. for checkboxes, will be greyed out
	 * if it's grey). Setting values of a disabled element is normally invalid (eg. error to set as checked).
	 *
	 * @return true if the element is enabled, false if it is disabled.
	 */
	public boolean isEnabled();

	/**
	 * Return the unique ID associated with this field (the bookmark in Word, the name in Open Office). This can
	 * be used to set/get the value associated with it.
	 *
	 * @return the unique ID associated with this field.
	 */
	public String getName();

	/**
	 * Set the unique ID associated with this field (the bookmark in Word, the name in Open Office). This can
	 * be used to set/get the value associated with it.
	 *
	 * @param name the unique ID associated with this field.
	 */
	public void setName(String name);

	/**
	 * Return the location and size of the element in the document.
	 *
	 * @param line the line the element is in.
	 * @return the location and size of the element in the document.
	 */
	public RectangleInt getExtent(ElementLine line);
}
