package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "strong". This is used internally by the reader - not
 * directly by an application. */
class StrongTag extends LeafTag {

	/**
	 * The style argument is not used; leaf tags are built with a null style.
	 */
	public StrongTag(String style) throws HtmlParseException {
		super("strong");
	}

}
