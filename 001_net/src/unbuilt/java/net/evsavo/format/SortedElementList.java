package net.evsavo.format;

import java.util.ListIterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementBlock;

/**
 * A list kept in sorted order (by the objects order using compareTo, which
 * must be implemented for that to work).
 */
public class SortedElementList
{
    private ElementList items;


    public SortedElementList()
    {
        items = new ElementList();
    }


    /**
     * Add an element to the list in the appropriate location.
     *
     * @param element
     */
    public void put(ElementBlock element, Object userData)
    {
        RenderItem item = new RenderItem(element, userData);

        // This is an insertion sort. The new item goes before the first item that compares
        // greater, so equal items keep insertion order. For example, adding 2 to 1,2,2,5 places it
        // after both 2s and before 5.
        for (ListIterator it = items.listIterator(); it.hasNext();)
        {
            RenderItem ri = (RenderItem) it.next();
            if (ri.compareTo(item) > 0)
            {
                // Stepping back one place makes add insert before ri instead of after it.
                it.previous();
                it.add(item);
                return;
            }
        }

        // Reached when the list is empty or no item compares greater, so the item goes last.
        items.add(item);
    }

    /**
     * Get an iterator for this list.
     */
    public ListIterator iterator()
    {
        return items.listIterator();
    }


    /**
     * Get the number of items in the list.
     */
    public int size()
    {
        return items.size();
    }

    /**
     * Remove all the items from the list.
     */
    public void clear()
    {
        items.clear();
    }
}
