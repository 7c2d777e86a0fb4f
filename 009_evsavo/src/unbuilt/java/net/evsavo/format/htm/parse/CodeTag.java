/*
 * Tag object for code, built through ElementTag with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;code&gt; tag.
 */
class CodeTag extends ElementTag {

	/**
	 * Initializes a new instance of the <code>CodeTag</code> class.
	 */
	public CodeTag() {
		super("code");
	}
}
