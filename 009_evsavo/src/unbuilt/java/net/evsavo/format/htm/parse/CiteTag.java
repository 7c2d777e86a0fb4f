/*
 * Tag object for cite, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;cite&gt; tag.
 */
class CiteTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>CiteTag</code> class.
	 */
	public CiteTag() {
		super("cite");
	}
}
