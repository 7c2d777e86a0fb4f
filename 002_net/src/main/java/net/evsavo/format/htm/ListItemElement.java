package net.evsavo.format.htm;

/**
 * A class that models a list item, treated as a leaf element.
 */
class ListItemElement extends LeafTag
{
    /**
     * Only the "li" tag name reaches LeafTag; itemText is not used here.
     */
    public ListItemElement(String itemText) throws HtmlParseException
    {
        super("li");
    }
}
