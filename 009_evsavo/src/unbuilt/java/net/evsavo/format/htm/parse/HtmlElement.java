/*
 * Container for html that ignores every TextNode passed to addChild, so text placed directly
 * inside html is dropped while other nodes are added normally.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;html&gt; element.
 */
class HtmlElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>HtmlElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public HtmlElement(String owner) {
		super("html", owner);
	}

	/**
	 * Adds a child node. Text nodes are ignored.
	 * @param node a <code>Node2</code> to add as a child.
	 */
	@Override
	public void addChild(Node2 node) {
		if (node instanceof TextNode) {
			return;
		}
		super.addChild(node);
	}
}
