/*
 * Tag object for i, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;i&gt; tag.
 */
class ItalicTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>ItalicTag</code> class.
	 */
	public ItalicTag() {
		super("i");
	}
}
