package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "strong container". This is an internal class used by the
 * reader. */
class StrongContainer extends ContainerTag {

	/** This essentially ignores the optional align attribute
	*/
	public StrongContainer(String style) throws HtmlParseException {
		// Maps to the "strong" tag; the style text is passed on unchanged.
		super("strong", style);
	}
	
}
