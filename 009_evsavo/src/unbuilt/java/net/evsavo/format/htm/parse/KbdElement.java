/*
 * Container element for kbd; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;kbd&gt; element.
 */
class KbdElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>KbdElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public KbdElement(String owner) {
		super("kbd", owner);
	}
}
