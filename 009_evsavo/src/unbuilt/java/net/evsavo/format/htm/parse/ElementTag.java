/*
 * Tag object linked to the ContainerElement it opens. It is built with a null owner, and element
 * stays null until setElement is called, so getElement may return null.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents a tag that is associated with an element.
 */
abstract class ElementTag extends HtmlElement2 {

	/**
	 * The element associated with the tag.
	 */
	private ContainerElement element;

	/**
	 * Initializes a new instance of the <code>ElementTag</code> class.
	 * @param name a <code>String</code> that specifies the tag name.
	 */
	protected ElementTag(String name) {
		super(name, null);
	}

	/**
	 * Gets the element that has the tag.
	 * @return a <code>ContainerElement</code> that has this tag.
	 */
	public ContainerElement getElement() {
		return this.element;
	}

	/**
	 * Sets the element that this tag represents.
	 * @param element the <code>ContainerElement</code> that has this tag.
	 */
	public void setElement(ContainerElement element) {
		this.element = element;
	}
}
