/*
 * An attribute named face whose value is stored as given, unparsed.
 */
package net.evsavo.format.htm;

class FaceAttribute extends Attribute2 {
    public FaceAttribute(String value, HtmlTag tag) {
        super("face", value, tag);
    }
}
