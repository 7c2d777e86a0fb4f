/*
 * Container element for li; it passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;li&gt; element.
 */
class ListItemElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>ListItemElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public ListItemElement(String owner) {
		super("li", owner);
	}
}
