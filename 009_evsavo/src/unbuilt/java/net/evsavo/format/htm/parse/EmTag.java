/*
 * Tag object for em, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;em&gt; tag.
 */
class EmTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>EmTag</code> class.
	 */
	public EmTag() {
		super("em");
	}
}
