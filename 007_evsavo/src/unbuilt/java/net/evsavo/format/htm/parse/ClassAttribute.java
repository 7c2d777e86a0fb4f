/*
 * Attribute named "class"; its value is kept as given, with no parsing.
 */
package net.evsavo.format.htm.parse;

class ClassAttribute extends Attribute {
    public ClassAttribute(String value, HtmlTag2 tag) {
        super("class", value, tag);
    }
}
