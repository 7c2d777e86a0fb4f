/*
 * Empty img tag with no children; it passes "img" and the owner to EmptyTag.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;img&gt; tag.
 */
class ImgTag extends EmptyTag {

	/**
	 * Initializes a new instance of the <code>ImgTag</code> class.
	 * @param owner a <code>String</code> that represents the owner.
	 */
	public ImgTag(String owner) {
		super("img", owner);
	}
}
