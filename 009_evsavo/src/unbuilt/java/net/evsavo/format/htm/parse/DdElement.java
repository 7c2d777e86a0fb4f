/*
 * Container element for dd; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;dd&gt; element.
 */
class DdElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>DdElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public DdElement(String owner) {
		super("dd", owner);
	}
}
