package net.evsavo.document.element.drawing;

/**
 * Something that holds a body.
 *
 */
public interface BodyHolder
{
	/** @return true if the element has a body.
	 */
	boolean hasBody();

	/** Get the body for the element, or null if none.
	 * @return the body for the element, or null if none.
	 */
	ChartHolder getBody();

	/** Set the body for the element.
	 * @param body the body element to use.
	 */
	void setBody(ChartHolder body);
}
