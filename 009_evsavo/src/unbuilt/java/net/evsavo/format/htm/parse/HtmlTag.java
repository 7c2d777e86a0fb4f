/*
 * Tag object for html, linked to its element through ElementTag.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;html&gt; tag.
 */
class HtmlTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>HtmlTag</code> class.
	 */
	public HtmlTag() {
		super("html");
	}
}
