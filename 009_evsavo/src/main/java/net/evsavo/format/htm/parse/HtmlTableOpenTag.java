/*
 * Opening table tag that drops text children without error, so it keeps only tag children.
 */
package net.evsavo.format.htm.parse;

class HtmlTableOpenTag
    extends HtmlOpenTag
{
    public HtmlTableOpenTag(String attributes)
    {
        super("table", attributes);
    }

    public void addElement(HtmlElement element)
    {
        if (element instanceof HtmlTextElement)
            return;

        super.addElement(element);
    }
}
