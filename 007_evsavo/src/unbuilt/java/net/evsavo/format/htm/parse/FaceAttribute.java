/*
 * The face attribute of a tag, kept as a named string value.
 */
package net.evsavo.format.htm.parse;

class FaceAttribute extends Attribute {
    public FaceAttribute(String value, HtmlTag2 tag) {
        super("face", value, tag);
    }
}
