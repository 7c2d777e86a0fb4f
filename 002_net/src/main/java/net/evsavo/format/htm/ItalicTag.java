package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "italics". This is used internally by the reader - not
 * directly by an application. */
class ItalicTag extends LeafTag {

	public ItalicTag(String style) throws HtmlParseException {
		// The style argument is not used; leaf tags are built with a null style.
		super("i");
	}

}
