/*
 * Tag object for dt, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;dt&gt; tag.
 */
class DtTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>DtTag</code> class.
	 */
	public DtTag() {
		super("dt");
	}
}
