/*
 * Container element for dt; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;dt&gt; element.
 */
class DtElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>DtElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public DtElement(String owner) {
		super("dt", owner);
	}
}
