/*
 * Container element for font; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;font&gt; element.
 */
class FontElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>FontElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public FontElement(String owner) {
		super("font", owner);
	}
}
