/*
 * Holds CssProperty items in insertion order, with lookup by index or by name.
 */
package net.evsavo.format.htm;

import java.util.ArrayList;

class AttributeList
{
    private ArrayList items;

    public AttributeList()
    {
        init();
    }

    public int size()
    {
        return items.size();
    }

    public CssProperty get(int index)
    {
        return (CssProperty)items.get(index);
    }

    public CssProperty getByName(String name)
    {
        for (int i = 0; i < size(); i++)
        {
            // This is a case-insensitive linear scan. When names repeat, the first match wins, and
            // null is returned if nothing matches.
            if (get(i).getName().equalsIgnoreCase(name))
                return get(i);
        }

        return null;
    }

    private void init()
    {
        items = new ArrayList();
    }

    public void addItem(CssProperty newItem)
    {
        // Null items are dropped silently.
        if (newItem != null)
            items.add(newItem);
    }
}
