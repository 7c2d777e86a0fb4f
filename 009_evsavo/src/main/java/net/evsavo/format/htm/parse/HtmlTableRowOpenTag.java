/*
 * Opening tr tag that drops text children without error, so it keeps only tag children.
 */
package net.evsavo.format.htm.parse;

class HtmlTableRowOpenTag
    extends HtmlOpenTag
{
    public HtmlTableRowOpenTag(String attributes)
    {
        super("tr", attributes);
    }

    public void addElement(HtmlElement element)
    {
        if (element instanceof HtmlTextElement)
            return;

        super.addElement(element);
    }
}
