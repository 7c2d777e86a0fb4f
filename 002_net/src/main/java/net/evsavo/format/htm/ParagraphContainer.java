package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "paragraph container". This is an internal class used by the reader.
 */
class ParagraphContainer extends ContainerTag {

	/** This essentially ignores the optional align attribute
	*/
	public ParagraphContainer(String parStyle) throws HtmlParseException {
		// Maps to the "p" tag; the paragraph style text is passed on unchanged.
		super("p", parStyle);
	}
	
}
