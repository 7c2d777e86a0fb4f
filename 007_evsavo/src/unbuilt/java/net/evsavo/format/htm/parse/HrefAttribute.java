/*
 * Attribute named "href"; its value is kept as the given string.
 */
package net.evsavo.format.htm.parse;

class HrefAttribute extends Attribute {
    public HrefAttribute(String value, HtmlTag2 tag) {
        super("href", value, tag);
    }
}
