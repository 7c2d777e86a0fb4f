/*
 * An attribute named href whose value is stored as given, unparsed.
 */
package net.evsavo.format.htm;

class HrefAttribute extends Attribute2 {
    public HrefAttribute(String value, HtmlTag tag) {
        super("href", value, tag);
    }
}
