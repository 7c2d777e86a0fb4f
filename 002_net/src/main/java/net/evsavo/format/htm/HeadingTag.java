package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "Heading x) (x is a dropped attribute). This is used
 * internally by the reader - not directly by an application. */
class HeadingTag extends LeafTag {

	public HeadingTag(String style) throws HtmlParseException {
	    // Every heading maps to "h1"; the level and the style are not kept.
	    super("h1");
	}
	
}
