/*
 * Container element for p; it passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;p&gt; element.
 */
class ParagraphElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>ParagraphElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public ParagraphElement(String owner) {
		super("p", owner);
	}
}
