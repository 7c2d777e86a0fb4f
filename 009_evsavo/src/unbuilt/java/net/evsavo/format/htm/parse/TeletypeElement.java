package net.evsavo.format.htm.parse;

/**
 *   Represents a TT tag, which causes the containing text to be displayed in mono-spaced type.
 */
class TeletypeElement extends ContainerElement
{

    public TeletypeElement(String text)
    {
        // Only the TT name is supplied; the text goes to ContainerElement.
        super(HtmlTagNames.TT, text);
    }
}
