package net.evsavo.format.htm.parse;

/**
 * Represents a TT tag, which causes the containing text to be displayed in mono-spaced type.
 */
class TeletypeTag extends ElementTag
{

    public TeletypeTag()
    {
        // Only the TT name is supplied; everything else comes from ElementTag.
        super(HtmlTagNames.TT);
    }
}
