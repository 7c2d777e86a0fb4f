/*
 * Container element for caption; it passes the name and owner to ContainerElement and adds no
 * behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;caption&gt; element in a parsed HTML document.
 */
class CaptionElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>CaptionElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public CaptionElement(String owner) {
		super("caption", owner);
	}
}
