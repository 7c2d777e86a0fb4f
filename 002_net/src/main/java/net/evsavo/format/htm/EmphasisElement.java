package net.evsavo.format.htm;

/**
 * A class that models emphasis elements.
 */
class EmphasisElement extends ContainerTag
{
    public EmphasisElement(String itemText) throws HtmlParseException
    {
        // Maps to the "em" tag; itemText goes to ContainerTag.
        super("em", itemText);
    }
}
