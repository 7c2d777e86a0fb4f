package net.evsavo.format.htm;

/**
 * <code>UlElement</code> repsesents an HTML "unordered-list" element.
 */
class UlElement extends LeafTag {

	/**
	 * Always creates a leaf tag with the fixed element name "ul".
	 */
	public UlElement( final String content ) throws HtmlParseException {
		super("ul");
	}
}
