/*
 * Container element for code; passes the name and owner to ContainerElement and adds no behavior.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the &lt;code&gt; element.
 */
class CodeElement extends ContainerElement {

	/**
	 * Initializes a new instance of the <code>CodeElement</code> class.
	 * @param owner a <code>String</code> that specifies the owner.
	 */
	public CodeElement(String owner) {
		super("code", owner);
	}
}
