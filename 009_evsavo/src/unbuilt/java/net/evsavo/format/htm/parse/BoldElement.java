/*
 * Container element for b; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;b&gt; element.
 */
class BoldElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>BoldElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public BoldElement(String owner) {
		super("b", owner);
	}
}
