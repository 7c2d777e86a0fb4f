/*
 * Base for tags with no content, such as br and img. It adds nothing to HtmlElement2 and has no
 * child list.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents an abstract empty tag.
 */
abstract class EmptyTag extends HtmlElement2 {

	/**
	 * Initializes a new instance of the <code>EmptyTag</code> class.
	 * @param name a <code>String</code> that specifies the tag name.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	protected EmptyTag(String name, String owner) {
		super(name, owner);
	}
}
