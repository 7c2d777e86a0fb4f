/*
 * Tag object for div, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;div&gt; tag.
 */
class DivTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>DivTag</code> class.
	 */
	public DivTag() {
		super("div");
	}
}
