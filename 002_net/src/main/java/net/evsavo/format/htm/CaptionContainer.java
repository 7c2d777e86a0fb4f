package net.evsavo.format.htm;

class CaptionContainer extends ContainerTag {

	/** This essentially ignores the optional align attribute
	*/
	public CaptionContainer(String style) throws HtmlParseException {
		// Maps to the "caption" tag; the style text is passed on unchanged.
		super("caption", style);
	}
	
}
