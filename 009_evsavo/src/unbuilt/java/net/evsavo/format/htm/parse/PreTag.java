/*
 * Tag object for pre, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;pre&gt; tag.
 */
class PreTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>PreTag</code> class.
	 */
	public PreTag() {
		super("pre");
	}
}
