package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "listitem container". This is an internal class used by the reader.
 */
class ListItemContainer extends ContainerTag{
			
	/**
	 * Maps to the "li" tag; the given text is passed on as its style.
	 */
	public ListItemContainer(String s) throws HtmlParseException{
		super("li", s);
	}

}
