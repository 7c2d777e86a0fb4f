/*
 * Base for tags that contain other elements. Children are kept in insertion order and read back by
 * index, and adding a child also points the child's parent back at this tag.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;

abstract class HtmlOpenTag
    extends HtmlTag
{
    private ArrayList ht_childElements = new ArrayList();

    protected HtmlOpenTag(String name, String attributes)
    {
        super(name, attributes);
    }

    public void addElement(HtmlElement element)
    {
        this.ht_childElements.add(element);
        // Setting the parent here keeps the child list and the child's parent link in step.
        element.setParentTag(this);
    }

    public void removeElement(int index)
    {
        this.ht_childElements.remove(index);
    }

    public int getNumChildren()
    {
        return this.ht_childElements.size();
    }

    public HtmlElement getChild(int index)
    {
        return (HtmlElement)this.ht_childElements.get(index);
    }
}
