/*
 * Mutable holder for an optional note text; the package-private constructor copies another note's
 * text.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

public class Note implements Serializable
{
	private String text;

	public Note() {}

	Note(Note obj) {
		text = obj.text;
	}

	public String getText() { return this.text; }

	public void setText(String text) { this.text = text; }
}
