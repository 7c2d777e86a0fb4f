/*
 * Container for body content. addChild goes through ContainerElement unchanged, so, unlike the
 * html and ol elements, body keeps its text nodes.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;body&gt; element in a parsed HTML document.
 */
class BodyElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>BodyElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public BodyElement(String owner) {
		super("body", owner);
	}

	/**
	 * Adds a child node.
	 * @param node a <code>Node2</code> to add as a child.
	 */
	@Override
	public void addChild(Node2 node) {
		super.addChild(node);
	}
}
