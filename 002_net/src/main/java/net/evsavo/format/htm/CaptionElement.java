package net.evsavo.format.htm;

/**
 * Represents a caption for a table, treated as a leaf element.
 */
class CaptionElement extends LeafTag
{
    public CaptionElement(String itemText) throws HtmlParseException
    {
        // Only the "caption" tag name reaches LeafTag; itemText is not used here.
        super("caption");
    }
}
