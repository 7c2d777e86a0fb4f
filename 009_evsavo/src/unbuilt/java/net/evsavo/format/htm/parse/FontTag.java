/*
 * Tag object for font, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;font&gt; tag.
 */
class FontTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>FontTag</code> class.
	 */
	public FontTag() {
		super("font");
	}
}
