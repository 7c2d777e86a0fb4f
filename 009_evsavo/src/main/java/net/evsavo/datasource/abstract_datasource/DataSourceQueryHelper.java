package net.evsavo.datasource.abstract_datasource;

import java.util.List;

import net.evsavo.env.DataSourceException;

/**
 * Helper class for the DataSource prop.
 */
public interface DataSourceQueryHelper

{
    /**
     * Returns a resultset.
     *
     * @param queryText The query to execute.
     *
     * @return the resultset.
     */
    public DataSourceResultSet getQueryResults(String queryText)
        throws DataSourceException;

    /**
     * Builds the query text from the query snippets and the values that go between them.
     *
     * @param querySnippets     a list of query snippet tags.
     * @param replacementValues the values to replace the query snippet tags.
     * @param sqlScriptFileName allows error messages to include the filename.
     *
     * @return the query string.
     */
    public String substituteVariables(String[] querySnippets, Object[] replacementValues, String sqlScriptFileName)
        throws DataSourceException;

    /**
     * Return the  value (string or number or date) as formated so it can be inserted into the query text.
     *
     * @param value The value to convert to string.
     *
     * @return the value as a string.
     */
    public String valueToString(Object value)
        throws DataSourceException;

    /**
     * Return self and all children XPATH nodes.
     *
     * @param submitNode The node to check.
     *
     * @return The node itself and all its children.
     */
    public List selectNodes(DataSourceResultSet submitNode);

    /**
     * Check if the object is actually a valid set.
     *
     * @param selected The object to check against.
     *
     * @return <code>true</code> if it is a set.
     */
    public boolean isValidSet(Object selected);

    /**
     * Return the value from a path key.
     *
     * @param key The path key.
     *
     * @return The value determined from the key.
     */
    public String getValueFromKey(Object key);

    /**
     * Valid the that query is ok to run.
     *
     * @param queryText The query to check.
     *
     * @return <code>true</code> if the query is valid.
     */
    public boolean isValidQuery(String queryText);

    /**
     * If appropriate, fix the SQL query (e.g. convert a select * into a select specified fields.)
     *
     * @param query The query to fix.
     * @param row The current row.
     *
     * @return The fixed query.
     */
    public String fixQuery(String query, DataSourceResultRow row);

    /**
     * Return the string representation of this object (e.g. copy of XML).
     *
     * @param querySnippet The object to turn into string.
     *
     * @return The string representation.
     */
    public Object resultSetToString(String querySnippet);
}
