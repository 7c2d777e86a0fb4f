/*
 * Tag object for ol, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;ol&gt; tag.
 */
class OlTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>OlTag</code> class.
	 */
	public OlTag() {
		super("ol");
	}
}
