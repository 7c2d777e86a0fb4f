/*
 * Top container of the tree, named "root", with a null owner.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the root element in a parsed HTML document.
 */
class RootElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>RootElement</code> class.
	 */
	public RootElement() {
		super("root", null);
	}
}
