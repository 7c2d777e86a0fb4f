package net.evsavo.format.htm;

/** Used by the reader to represent the HTML tag "Span". This is used internally by the reader - not
 * directly by an application. */
class SpanTag extends LeafTag {

	public SpanTag(String style) throws HtmlParseException {
		// The style argument is not used; leaf tags are built with a null style.
		super("span");
	}

}
