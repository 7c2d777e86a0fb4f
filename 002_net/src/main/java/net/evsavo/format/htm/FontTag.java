/*
 * Parsed font element, built as a LeafTag from its tag name only.
 */
package net.evsavo.format.htm;

class FontTag extends LeafTag {

    public FontTag(String attrs) throws HtmlParseException {
        super("font");
    }

}
