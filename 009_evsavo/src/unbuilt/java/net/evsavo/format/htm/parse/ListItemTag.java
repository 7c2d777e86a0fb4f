/*
 * Tag object for li, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;li&gt; tag.
 */
class ListItemTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>ListItemTag</code> class.
	 */
	public ListItemTag() {
		super("li");
	}
}
