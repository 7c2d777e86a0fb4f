/*
 * Parsed sub element, built as a LeafTag from its tag name only.
 */
package net.evsavo.format.htm;

class SubTag extends LeafTag {

    public SubTag(String attrs) throws HtmlParseException {
        super("sub");
    }

}
