/*
 * Base of the parsed tree: each node stores its parent container and a hidden flag.
 * ContainerElement.addChild sets the parent. hidden defaults to false and changes only through
 * setHidden.
 */
package net.evsavo.format.htm.parse;

import java.io.Serializable;

/**
 * Represents a node in a parsed HTML tree.
 */
abstract class Node2 implements Serializable {

	/**
	 * The element that is the parent.
	 */
	private ContainerElement parent;

	/**
	 * Indicates if the element is hidden
	 */
	private boolean hidden = false;

	/**
	 * Gets the parent element.
	 * @return a <code>ContainerElement</code> that represents the parent.
	 */
	public ContainerElement getParent() {
		return this.parent;
	}

	/**
	 * Sets the parent of this element.
	 * @param parent the <code>ContainerElement</code> to set as the parent.
	 */
	public void setParent(ContainerElement parent) {
		this.parent = parent;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
}
