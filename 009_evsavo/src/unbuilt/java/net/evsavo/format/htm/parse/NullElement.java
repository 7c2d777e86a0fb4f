/*
 * Placeholder container that accepts nothing. addChild and removeChild do nothing, and a node
 * passed to addChild keeps whatever parent it had. It always reports zero children, returns null
 * for any index rather than throwing as ContainerElement does, and hasAttribute is always false.
 * Because findAncestor checks hasAttribute, a NullElement never matches and the search moves on to
 * its parent.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents a placeholder element.
 */
class NullElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>NullElement</code> class.
	 * @param name a <code>String</code> that specifies the element name.
	 */
	public NullElement(String name) {
		super(name, "");
	}

	/**
	 * Adds a child node.
	 * @param node a <code>Node2</code> to add as a child.
	 */
	@Override
	public void addChild(Node2 node) {
		// Do nothing.
	}

	/**
	 * Removes a child element.
	 * @param index the index of the element to remove.
	 */
	@Override
	public void removeChild(int index) {
		// Do nothing.
	}

	/**
	 * Gets the number of children.
	 * @return an <code>int</code> that indicates the number of children.
	 */
	@Override
	public int getChildCount() {
		return 0;
	}

	/**
	 * Gets the child at a specified index.
	 * @param index the index of the child to get.
	 * @return always <code>null</code>.
	 */
	@Override
	public Node2 getChild(int index) {
		return null;
	}

	/**
	 * Returns a value indicating whether the tag has the named attribute.
	 * @param name a <code>String</code> to test for the presence of.
	 * @return <code>true</code> if the tag has the named attribute; otherwise
	 *  <code>false</code>. This method always returns <code>false</code>.
	 */
	@Override
	public boolean hasAttribute(String name) {
		return false;
	}
}
