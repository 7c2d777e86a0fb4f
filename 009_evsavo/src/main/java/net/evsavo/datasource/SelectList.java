/*
 * Holds a fixed list of display strings under a query id and name taken from the base class, for
 * example the values of a field or a filter.
 */
package net.evsavo.datasource;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the values (possibly a subset) of a field.
 */
public class SelectList extends SelectBase
{
    /**
     * The list of strings making up the select list.
     */
    private List items;

    /**
     * Create a SelectList object from a pre-defined set of values.
     *
     * @param queryId The reference number of info.
     * @param queryName The name of the info.
     * @param list     a list (Strings) of the information in a SELECT data list (ie, a field, list or filter in the datasource).
     */
    public SelectList(final int queryId, final String queryName, final List list)
    {
        super(queryId, queryName);
        // Copies the given list so that later changes to the caller's list do not show here; a
        // null list throws NullPointerException.
        items = new ArrayList(list);
    }

    /**
     * Get the list of the strings making up the select list.
     *
     * @return the list of strings.
     */
    public List getItems()
    {
        return items;
    }
}
