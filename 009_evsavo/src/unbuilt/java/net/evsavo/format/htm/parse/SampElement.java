/*
 * Container element for samp; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;samp&gt; element.
 */
class SampElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>SampElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public SampElement(String owner) {
		super("samp", owner);
	}
}
