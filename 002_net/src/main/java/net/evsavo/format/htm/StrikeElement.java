package net.evsavo.format.htm;

/**
 * A class that models a strikethrough element.
 */
class StrikeElement extends ContainerTag
{
    /**
     * itemText is passed to ContainerTag along with the "strike" tag name.
     */
    public StrikeElement(String itemText) throws HtmlParseException
    {
        super("strike", itemText);
    }
}
