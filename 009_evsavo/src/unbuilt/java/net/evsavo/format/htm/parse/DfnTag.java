/*
 * Tag object for dfn, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;dfn&gt; tag.
 */
class DfnTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>DfnTag</code> class.
	 */
	public DfnTag() {
		super("dfn");
	}
}
