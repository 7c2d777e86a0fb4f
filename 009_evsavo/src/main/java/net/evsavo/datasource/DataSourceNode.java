package net.evsavo.datasource;

import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.util.macro.IMacroState;

/**
 * A data node in the data source tree. The object containing the values themselves; has methods to get the value of
 * columns.
 */
public interface DataSourceNode {

    /**
     * Return true if this is a Select node, else false.
     *
     * @param nativeVariable The native variable.
     * @param nullMatch      Whether a null value matches.
     * @return True if this is a select node.
     */
    boolean isSelect(String nativeVariable, boolean nullMatch);

    /**
     * Process a query node.
     *
     * @param cur   The query tag.
     * @param state The current state of processing.
     * @return True if everything ok, false if this query passes back null (error). Should "end process".
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    boolean addQuery(QueryTag cur, DataSourceNode[] state) throws DataSourceException;


    /**
     * This accepts the table and column expressions from a "set" tag.
     *
     * @param set        The set tag.
     * @param cur        The current state of processing.
     * @param locale     The locale object.
     * @param macroState The current thread state.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    void addSet(SetTag set, DataSourceNode[] cur, Locale locale, IMacroState macroState) throws DataSourceException;

    /**
     * This converts the passed tag to a bitmap and returns the bitmap.
     *
     * @param out   The out tag.
     * @param nodes The passed "current" node.
     * @param state The current thread state.
     * @return The bitmap as a stream.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    InputStream getBitmap(OutTag out, DataSourceNode[] nodes, IMacroState state) throws DataSourceException;

    /**
     * Gets the import for the passed import tag.
     *
     * @param tag    The import tag.
     * @param nodes  The passed data containers.
     * @return The import.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    @Deprecated
    String getImport(ImportTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Gets the import for the passed import tag.
     *
     * @param tag    The import tag.
     * @param nodes  The passed data containers.
     * @param locale The current locale (used in converting variables to strings).
     * @param state  The current thread state.
     * @return The import.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    String getImport(ImportTag tag, DataSourceNode[] nodes, Locale locale, IMacroState state) throws DataSourceException;

    /**
     * @param tag    The baseTag to search in
     * @param nodes  The list of nodes to use as search starting points
     * @return the link, if any
     * @throws net.evsavo.env.DataSourceException
     *          On error
     */
    String getLink(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException;


    /**
     * This converts the passed tag to text if the cursor currently on a non-InputStream datasource.
     *
     * @param out The tag.
     * @return The result, which may be an InputStream.
     */
    Object getOut(OutTag out, DataSourceNode[] nodes, Locale locale, IMacroState state) throws DataSourceException;

    /**
     * This converts the passed tag to either text if the cursor currently on a non-InputStream datasource, or the raw
     * input stream if not.
     *
     * @param out   The out tag.
     * @param nodes The passed "current" node.
     * @param state The current thread state.
     * @return The result, which may be an InputStream, the container starting the stream, or null
     */
    InputDataContainer getOutStream(OutTag out, DataSourceNode[] nodes, IMacroState state) throws DataSourceException;

    /**
     * Look for the passed tag.
     *
     * @param cur   The tag to look for.
     * @param state The current state of processing.
     * @return True if found, false if not.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    boolean isExistingNode(BaseTag cur, DataSourceNode[] state) throws DataSourceException;

    /**
     * Evaluate the passed expression and return true or false.
     *
     * @param expression The expression to evaluate.
     * @param state      The current processing state.
     * @param macroState The current thread state.
     * @return true or false, the result of the evaluation.
     * @throws DataSourceException On a parsing error.
     */
    boolean evaluate(String expression, DataSourceNode[] state, IMacroState macroState) throws DataSourceException;

    /**
     * Evaluate the passed tag and see if execution should follow the "if" tag (as opposed to the corresponding "else"
     * tag).
     *
     * @param tag        The if tag to process.
     * @param state      The current processing state.
     * @param macroState The current thread state.
     * @return  true if we should follow the "if" tag, false if should follow "else"
     * @throws net.evsavo.env.DataSourceException On a parsing error.
     */
    boolean isIf(IfTag tag, DataSourceNode[] state, IMacroState macroState) throws DataSourceException;

    /**
     * This indicates if this is a switch node - only they accept the switch tag.
     *
     * @param cur     The switch tag.
     * @param cmdData The current state of processing.
     * @return True if it is a switch node.
     * @throws net.evsavo.env.DataSourceException
     *          On a data source error.
     */
    boolean addSwitch(SwitchTag cur, DataSourceNode[] cmdData) throws DataSourceException;

    /**
     * This handles the end switch tag, and cleans out the current node.
     *
     * @param cur   The end switch tag.
     * @param state The current state of processing.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    void endSwitch(EndSwitchTag cur, DataSourceNode[] state) throws DataSourceException;

    /**
     * Looks for a matching case node, if none, returns false. If it finds a match, returns true.
     *
     * @param cur     The case tag.
     * @param cmdData The current state of processing.
     * @param state   The current thread state.
     * @return True if we should process the tag, false if we should "skip to next case or end switch".
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    boolean isCase(CaseTag cur, DataSourceNode[] cmdData, IMacroState state) throws DataSourceException;

    /**
     * Prepares for iteration starting here.
     *
     * @param tag The foreach tag
     * @param cur Data state before the foreach tag.
     * @return The iterator object.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] cur) throws DataSourceException;

    /**
     * Get the iterator of this node.
     *
     * @return The iterator.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    DataSourceIterator getIterator() throws DataSourceException;


    /**
     * Closes any native data and resources owned by this node.
     *
     * @throws net.evsavo.env.DataSourceException
     *          On an error
     */

    void close() throws DataSourceException;


    /**
     * This converts the passed chart information to data appropriate for creating a chart in the native format.
     *
     * @param tag    The chart tag.
     * @param cur    The current node state.
     * @param locale The current locale (used in converting variables to strings).
     * @return The data points, x values, and formatting info to be able to create a chart in the native format.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    ChartDataSet getData(ChartTag tag, DataSourceNode[] cur, Locale locale) throws DataSourceException;

    /**
     * Return the pointer to current "row" from the query.
     *
     * @return The currently selected row.
     * @throws DataSourceException On an error.
     */
    Object getCursor() throws DataSourceException;

    /**
     * Returns the value of the given query/column pair, looking only in the specified query.
     *
     * @param query  The name of the query to lookup.
     * @param state  The current datasets.
     * @param locale The current locale.
     * @return result values.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    Object[] getVariableValue(String query, DataSourceNode[] state, Locale locale) throws DataSourceException;

    /**
     * Returns the equation data of the given query/column pair parameters, looking only in the specified query.
     *
     * @param query  The name of the query to lookup.
     * @param state  The current datasets
     * @param locale The current locale.
     * @return results, an object array of the equation data.
     * @throws net.evsavo.env.DataSourceException
     *          On an invalid data source
     */
    Object[] getEquationData(String query, DataSourceNode[] state, Locale locale) throws DataSourceException;

    /**
     * This has the same signature as DataSourceProvider.getQueryMode. The interface leaves the
     * meaning of the returned int to the implementation.
     */
    int getQueryMode(String queryName, BaseTag attrs) throws DataSourceException;

    /**
     * Debug: get the state of the actual DataSource.
     */
    DebugDatasourceState getDatasourceState(DataSourceNode[] cmdData);

    /**
     * Get the DataSourceProvider object.
     */
    DataSourceProvider getDataSourceProvider();

    /**
     * Get the value of a variable as this node's own data source names it. A null value means the
     * name was not found here, so the caller's search moves on to outer nodes; nodes without
     * native variables keep this default.
     */
    default Object getNativeVariable(DataSourceNode[] stack, String var) {
        return null;
    }
}
