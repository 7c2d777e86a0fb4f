/*
 * Container element for cite; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;cite&gt; element.
 */
class CiteElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>CiteElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public CiteElement(String owner) {
		super("cite", owner);
	}
}
