package net.evsavo.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the name and items in a select list.
 */
public class SelectList extends SelectBase
{
    private List items;

    /**
     * create a list with the specified id, display label, and items.
     */
    public SelectList(int localId, String label, List items)
    {
        super(localId, label);

        // Copied so later changes to the caller's list do not show here; getItems returns this
        // copy itself.
        this.items = new ArrayList(items);
    }

    /**
     * Return the items for this list.
     */
    public List getItems()
    {
        return items;
    }
}
