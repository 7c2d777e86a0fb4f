/*
 * Attribute named src, bound to its tag and holding the given value.
 */
package net.evsavo.format.htm.parse;

class SrcAttribute extends Attribute {

    public SrcAttribute(String value, HtmlTag2 tag) {
        super("src", value, tag);
    }
}
