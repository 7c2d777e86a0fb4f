/*
 * Holds a style attribute and parses its value into the owning tag's styles.
 */
package net.evsavo.format.htm;

class StyleAttribute extends Attribute2 {
    public StyleAttribute(String value, HtmlTag tag) throws HtmlParseException {
        super("style", value, tag);
        StyleParser parser = new StyleParser(value);
        tag.setStyle(parser.getStyles());
    }
}
