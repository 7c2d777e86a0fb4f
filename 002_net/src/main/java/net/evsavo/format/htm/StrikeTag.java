/*
 * Parsed strike element, built as a LeafTag from its tag name only.
 */
package net.evsavo.format.htm;

class StrikeTag extends LeafTag {

    public StrikeTag(String attrs) throws HtmlParseException {
        super("strike");
    }

}
