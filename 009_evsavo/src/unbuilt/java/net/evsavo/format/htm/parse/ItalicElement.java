/*
 * Container element for i; it passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;i&gt; HTML element.
 */
class ItalicElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>ItalicElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public ItalicElement(String owner) {
		super("i", owner);
	}
}
