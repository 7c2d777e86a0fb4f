package net.evsavo.document.element.drawing;

/**
 * The title for a picture
 */
public class Title
{
	/** Text of the title */
	private String text;

	public Title(){}

	/** Get the text of the title.
	 * @return the text of the title.
	 */
	public String getText()
	{
		return text;
	}

	/** Set the text of the title.
	 * @param text the text of the title.
	 */
	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * Copies the text, which may be null; source must not be null.
	 */
	Title(Title source)
	{
		text = source.text;
	}
}
