package data.source;

/**
 * This is what a developer implements to support a new data source type.
 * This is used for processing data against a single Query.
 */
public interface DataSource {
    /** Runs the passed query and returns its results. */
    public QueryResults getQueryResults(String connection_info)
        throws net.evsavo.env.DataSourceException;

    /**
     * This is used to create a query string based on the data source's internals,
     * filling in the passed variables.
     *
     * @param query_variable_names an array of Strings that hold the query variable names in the order they will be fed to the query.
     * @param query_variable_value an array of what the query variables will be set to (in the order of queryVariableNames).
     * @return query string with passed-in values substituted in.
     */
    public abstract String substituteVariables(String[] query_variable_names,
                                               Object[] query_variable_value);
}
