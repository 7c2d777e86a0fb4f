package net.evsavo.document;

import net.evsavo.document.element.Element;

/**
 * Elements that have nested elements use this interface.
 */
public interface ElementContainer {
	/**
	 * @return The element body.
	 */
	ElementList getElementBody();

	/**
	 * @return The element that marks the end of the element.
	 */
	Element createElementEnd();
}
