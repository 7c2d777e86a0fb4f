/*
 * Mutable holder for an optional description text; the package-private constructor copies another
 * instance's text.
 */
package net.evsavo.document.element.drawing;

public class Description
{
	private String text;

	public Description() {}

	Description(Description source) {
		text = source.text;
	}

	public String getText() { return this.text; }

	public void setText(String text) { this.text = text; }

}
