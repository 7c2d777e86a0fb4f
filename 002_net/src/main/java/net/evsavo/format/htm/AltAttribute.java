/*
 * An attribute named alt whose value is stored as given, unparsed.
 */
package net.evsavo.format.htm;

class AltAttribute extends Attribute2 {
    public AltAttribute(String text, HtmlTag tag) {
        super("alt", text, tag);
    }
}
