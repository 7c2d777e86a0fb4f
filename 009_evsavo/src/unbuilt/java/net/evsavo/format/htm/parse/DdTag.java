/*
 * Tag object for dd, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;dd&gt; tag.
 */
class DdTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>DdTag</code> class.
	 */
	public DdTag() {
		super("dd");
	}
}
