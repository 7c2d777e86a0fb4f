/*
 * Container for ol that drops text children and records an optional start number.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;ol&gt; element.
 */
class OlElement extends ContainerElement {

	/**
	 * The starting value for the list.
	 */
	private int start = -1;

	/**
	 * Initializes a new instance of the <code>OlElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public OlElement(String owner) {
		super("ol", owner);
	}

	/**
	 * Adds a child element. Text nodes are ignored.
	 * @param node a <code>Node2</code> to add as a child.
	 */
	@Override
	public void addChild(Node2 node) {
		// Any TextNode is dropped, so the list's children are only non-text nodes.
		if (node instanceof TextNode) {
			return;
		}
		super.addChild(node);
	}

	/**
	 * Sets the starting value for the list.
	 * @param start an <code>int</code> that indicates the starting value.
	 */
	public void setStart(int start) {
		// No range check: any int is stored, and -1 reads back the same as unset.
		this.start = start;
	}

	/**
	 * Gets the starting value for the list, if any.
	 * @return an <code>int</code> that indicates the starting value; 
	 *  -1 if not set.
	 */
	public int getStart() {
		return this.start;
	}
}
