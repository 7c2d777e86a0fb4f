/*
 * Parsed cite element, built as a LeafTag from its tag name only.
 */
package net.evsavo.format.htm;

class CiteTag extends LeafTag {

    public CiteTag(String attrs) throws HtmlParseException {
        super("cite");
    }

}
