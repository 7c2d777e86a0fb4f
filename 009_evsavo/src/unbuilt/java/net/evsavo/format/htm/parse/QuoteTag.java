/*
 * Tag object for q, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;q&gt; tag.
 */
class QuoteTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>QuoteTag</code> class.
	 */
	public QuoteTag() {
		super("q");
	}
}
