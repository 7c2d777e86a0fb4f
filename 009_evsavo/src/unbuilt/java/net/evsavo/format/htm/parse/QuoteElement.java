/*
 * Container element for q; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;q&gt; element.
 */
class QuoteElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>QuoteElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public QuoteElement(String owner) {
		super("q", owner);
	}
}
