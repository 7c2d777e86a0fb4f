/*
 * Opening ol tag that keeps only tag children and stores a list index, which is -1 until it is
 * set.
 */
package net.evsavo.format.htm.parse;

class HtmlOrderedListOpenTag
    extends HtmlOpenTag
{
    private int listIndex = -1;

    public HtmlOrderedListOpenTag(String attributes)
    {
        super("ol", attributes);
    }

    public void addElement(HtmlElement element)
    {
        // Text children are dropped without error, so stray text inside the list never becomes a
        // child.
        if (element instanceof HtmlTextElement)
            return;

        super.addElement(element);
    }

    public void setListIndex(int listIndex)
    {
        this.listIndex = listIndex;
    }

    public int getListIndex()
    {
        return this.listIndex;
    }
}
