/*
 * Tag object for caption, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;caption&gt; tag.
 */
class CaptionTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>CaptionTag</code> class.
	 */
	public CaptionTag() {
		super("caption");
	}
}
