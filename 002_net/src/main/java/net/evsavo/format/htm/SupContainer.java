package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "sup container". This is an internal class used by the
 * reader. */
class SupContainer extends ContainerTag {

	/** This essentially ignores the optional align attribute
	*/
	public SupContainer(String style) throws HtmlParseException {
		// Maps to the "sup" tag; the style text is passed on unchanged.
		super("sup", style);
	}
}
