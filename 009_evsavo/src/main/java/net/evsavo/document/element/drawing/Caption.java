package net.evsavo.document.element.drawing;

import java.io.Serializable;

/**
 * The Caption for the picture.
 */
public class Caption implements Serializable
{
	/** Text of caption. */
	private String text;

	public Caption(){}

	/**
	 * Copies the text, which may be null; source must not be null.
	 */
	Caption(Caption source)
	{
		text = source.text;
	}

	/** Get the text (or null) of the caption.
	 * @return the text (or null) of the caption.
	 */
	public String getText()
	{
		return text;
	}

	/** Set the text of the caption.
	 * @param text the text to set.
	 */
	public void setText(String text)
	{
		this.text = text;
	}
}
