/*
 * Container element for pre; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;pre&gt; element.
 */
class PreElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>PreElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public PreElement(String owner) {
		super("pre", owner);
	}
}
