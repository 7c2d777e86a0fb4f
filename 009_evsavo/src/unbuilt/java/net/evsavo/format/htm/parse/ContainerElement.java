/*
 * Base for elements that hold ordered child nodes. addChild both appends the node and points its
 * parent back to this element, and findAncestor relies on that link to walk upward. Subclasses
 * override addChild to filter or drop children.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;

/**
 * Represents an abstract element that has a beginning and ending tag.
 */
abstract class ContainerElement extends HtmlElement2 {

	/**
	 * The child nodes.
	 */
	private ArrayList<Node2> children;

	/**
	 * Initializes a new instance of the <code>ContainerElement</code> class.
	 * @param name a <code>String</code> that specifies the element name.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	protected ContainerElement(String name, String owner) {
		super(name, owner);
		this.children = new ArrayList<Node2>();
	}

	/**
	 * Adds a child node.
	 * @param node a <code>Node2</code> to add as a child.
	 */
	public void addChild(Node2 node) {
		this.children.add(node);
		// Set after the add. A node added to two containers keeps only the later one as its
		// parent.
		node.setParent(this);
	}

	/**
	 * Removes a child element.
	 * @param index the index of the element to remove.
	 */
	@SuppressWarnings("boxing")
	public void removeChild(int index) {
		// Works by index; an index out of range throws IndexOutOfBoundsException from ArrayList.
		this.children.remove(index);
	}

	/**
	 * Gets the number of children.
	 * @return an <code>int</code> that indicates the number of children.
	 */
	public int getChildCount() {
		return this.children.size();
	}

	/**
	 * Gets the child at a specified index.
	 * @param index the index of the child to get.
	 * @return a <code>Node2</code> that represents the child at the specified 
	 *  position in this list.
	 */
	@SuppressWarnings("boxing")
	public Node2 getChild(int index) {
		return this.children.get(index);
	}

	/**
	 * Finds an ancestor.
	 * @param nameList a <code>ArrayList</code> containing <code>String</code>
	 *  values that specify the tag name to find.
	 * @param attribute a <code>String</code> that specifies the attribute name.
	 * @return a <code>ContainerElement</code> that represents the ancestor; 
	 *  <code>null</code> if the ancestor is not found.
	 */
	public ContainerElement findAncestor(ArrayList<String> nameList, String attribute) {
		// The search starts at this element itself, not at its parent, and both the name match and
		// the attribute must hold. For example, a td without the attribute is skipped and its
		// parent is tested next.
		if (nameList.contains(this.getTagName()) && this.hasAttribute(attribute)) {
			return this;
		}
		// A node whose parent was never set, such as the root, ends the search with null.
		if (this.getParent() == null) {
			return null;
		}
		return this.getParent().findAncestor(nameList, attribute);
	}
}
