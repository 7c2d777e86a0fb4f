/*
 * Container element for em; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;em&gt; element.
 */
class EmElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>EmElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public EmElement(String owner) {
		super("em", owner);
	}
}
