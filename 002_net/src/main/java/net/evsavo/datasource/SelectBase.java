package net.evsavo.datasource;

/**
 * <P>The common base for an entry in a pod dataset 'select' section.</p>
 */
public class SelectBase {

    /*- Variable SORT_NO_OVERRIDE = no application time sorting.
     */
    public final static int SORT_NO_OVERRIDE = 0;

    /**
     * Variable SORT_ASCENDING = ascending application time sorting
     */
    public final static int SORT_ASCENDING = 1;

    /**
     * Variable SORT_DESCENDING = descending application time sorting
     */
    public final static int SORT_DESCENDING = 2;

    /**
     * Expected to be one of the SORT values, but it is not validated. setSort makes this field
     * mutable after construction.
     */
    protected int sort;
    /**
     * Stays null when the single-argument constructor is used.
     */
    protected String varName;
    /** true if this variable applies to every select of the data source, not only its own. */
    protected boolean applyGlobally;
    /** "table.column" of the metadata item a global variable applies to; null if none. */
    protected String globalMetaIdentifier;

    /**
     * Creates a new instance of SelectBase
     * <p/>
     * - SELECT
     */
    public SelectBase(int sort) {
        // Leaves varName null, which getVarName reports as not based on a variable.
        this.sort = sort;
    }

    /**
     * Creates a new instance of SelectBase
     * <p/>
     * - SELECT
     */
    public SelectBase(int sort, String varName) {
        this.sort = sort;
        this.varName = varName;
    }

    /**
     * Variable sort - One of the sort values.
     * <p/>
     * - SELECT
     *
     * @return sort One of the sort values.
     */
    public int getSort() {
        return sort;
    }

    /**
     * Variable sort - One of the sort values.
     * <p/>
     * - SELECT
     *
     * @param sort One of the SORT values.
     */
    public void setSort(int sort) {
        this.sort = sort;
    }

    /**
     * Return the design variable this is based on.
     *
     * @return The design variable this is based on. null if not based on a variable.
     */
    public String getVarName() {
        return varName;
    }

    public boolean isApplyGlobally() {
        return applyGlobally;
    }

    public String getGlobalMetaIdentifier() {
        return globalMetaIdentifier;
    }
}
