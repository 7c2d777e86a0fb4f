package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "superscript". This is used internally by the reader - not
 * directly by an application. */
class SupTag extends LeafTag {

	public SupTag(String style) throws HtmlParseException {
		// The style argument is not used; leaf tags are built with a null style.
		super("sup");
	}

}
