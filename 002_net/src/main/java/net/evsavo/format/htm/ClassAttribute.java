package net.evsavo.format.htm;

/** Used by the reader to represent the HTML "class" attribute.
 */
class ClassAttribute extends Attribute2 {
	
	public ClassAttribute(String value, HtmlTag owner) {
		// The attribute name is always "class"; owner is the tag holding it.
		super("class", value, owner);
	}

}
