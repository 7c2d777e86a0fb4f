/*
 * Parsed em element, built as a LeafTag from its tag name only.
 */
package net.evsavo.format.htm;

class EmTag extends LeafTag {

    public EmTag(String attrs) throws HtmlParseException {
        super("em");
    }

}
