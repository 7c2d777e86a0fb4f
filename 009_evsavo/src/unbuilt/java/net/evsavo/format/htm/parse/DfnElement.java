/*
 * Container element for dfn; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;dfn&gt; element.
 */
class DfnElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>DfnElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public DfnElement(String owner) {
		super("dfn", owner);
	}
}
