/*
 * rowspan as an IntAttribute: a value that is not a number, or is below one, becomes 1, so "0" and
 * "abc" both give a span of 1.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents the rowspan attribute.
 */
class RowspanAttribute extends IntAttribute {

	/**
	 * Initializes a new instance of the <code>RowspanAttribute</code> class.
	 * @param value a <code>String</code> that specifies the attribute value.
	 * @param owner an <code>HtmlElement2</code> that owns this attribute.
	 */
	public RowspanAttribute(String value, HtmlElement2 owner) {
		super("rowspan", value, owner);
	}
}
