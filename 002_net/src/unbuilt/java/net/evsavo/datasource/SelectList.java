package net.evsavo.datasource;

import java.util.List;

/**
 * <P>A Select List - a list of values for instance list of values' for prompted variables/parameters.</p>
 */
public class SelectList extends SelectBase {

    private List items;

    /**
     * Creates a new instance of SelectList
     * <p/>
     * - SELECT
     *
     * @param sort    One of the SORT values.
     * @param varName Design variable name if known, otherwise empty.
     * @param items   The list of items.
     */
    public SelectList(int sort, String varName, List items) {
        super(sort, varName);
        // The list is stored by reference, so the caller's later changes show through getItems.
        this.items = items;
    }

    /**
     * Return the list of items.
     * <p/>
     * - SELECT
     *
     * @return The list of items.
     */
    public List getItems() {
        return items;
    }


}
