/*
 * Empty br tag with no children; it passes "br" and the owner to EmptyTag.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;br&gt; tag.
 */
class BreakTag extends EmptyTag {

	/**
	 * Initializes a new instance of the <code>BreakTag</code> class.
	 * @param owner a <code>String</code> that represents the owner.
	 */
	public BreakTag(String owner) {
		super("br", owner);
	}
}
