/*
 * Tag object for samp, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;samp&gt; tag.
 */
class SampTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>SampTag</code> class.
	 */
	public SampTag() {
		super("samp");
	}
}
