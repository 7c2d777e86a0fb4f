/*
 * Records a source string as an attribute named "src", tied to the tag that owns it.
 */
package net.evsavo.format.htm.parse;

/**
 * Represents a src attribute.
 */
class SrcAttribute extends HtmlAttribute {

    public SrcAttribute(String source, HtmlElement2 owner) {
        super("src", source, owner);
    }
}
