/*
 * Integer attribute named "colspan"; IntegerAttribute raises values below 1 to 1.
 */
package net.evsavo.format.htm.parse;

class ColspanAttribute extends IntegerAttribute {
    public ColspanAttribute(String value, HtmlTag2 tag) {
        super("colspan", value, tag);
    }
}
