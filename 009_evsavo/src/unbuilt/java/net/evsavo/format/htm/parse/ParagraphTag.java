/*
 * Tag object for p, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;p&gt; tag.
 */
class ParagraphTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>ParagraphTag</code> class.
	 */
	public ParagraphTag() {
		super("p");
	}
}
