package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "bold". This is used internally by the reader - not
 * directly by an application. */
class BoldTag extends LeafTag {

	public BoldTag(String style) throws HtmlParseException {
		// The style argument is not used; leaf tags are built with a null style.
		super("b");
	}

}
