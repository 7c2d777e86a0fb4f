/*
 * Mutable holder for an optional label text; the package-private constructor copies another
 * label's text.
 */
package net.evsavo.document.element.drawing;

import java.io.Serializable;

public class Label implements Serializable {
	private String text;

	public Label() { }

	Label(Label other) {
		text = other.text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
