package net.evsavo.format.htm.parse;

/**
 * Represents an attribute created from a name alone.
 */
class PlainAttribute extends HtmlElement2 {
    public PlainAttribute(String name) {
        // The value is null; the attribute is its name alone.
        super(name, null);
    }
}
