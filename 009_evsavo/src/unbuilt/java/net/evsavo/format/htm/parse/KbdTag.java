/*
 * Tag object for kbd, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;kbd&gt; tag.
 */
class KbdTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>KbdTag</code> class.
	 */
	public KbdTag() {
		super("kbd");
	}
}
