package net.evsavo.format.htm;

/**
 * <code>KbdElement</code> represents an HTML "kbd" element.
 */
class KbdElement extends LeafTag {

	/**
	 * Always creates a leaf tag with the fixed element name "kbd".
	 */
	public KbdElement( final String content ) throws HtmlParseException {
		super("kbd");
	}
}
