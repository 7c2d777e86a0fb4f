package net.evsavo.format.htm.parse;

/**
 * An HTML attribute representing "align".
 *
 */
class AlignAttribute extends HtmlAttribute
{
    public AlignAttribute(String quantity, HtmlElement2 parent)
    {
        // The attribute name is fixed; quantity is the value text as given.
        super("align", quantity, parent);
    }
}
