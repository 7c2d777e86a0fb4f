/*
 * Tag object for b, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;b&gt; tag.
 */
class BoldTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>BoldTag</code> class.
	 */
	public BoldTag() {
		super("b");
	}
}
