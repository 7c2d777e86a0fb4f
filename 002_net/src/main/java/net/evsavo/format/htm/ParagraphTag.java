/*
 * Represents the HTML paragraph element as a leaf tag named "p".
 */
package net.evsavo.format.htm;

/**
 * &lt;p&gt; tag.
 */
class ParagraphTag extends LeafTag {
    public ParagraphTag(String text) throws HtmlParseException {
        super("p");
    }
}
