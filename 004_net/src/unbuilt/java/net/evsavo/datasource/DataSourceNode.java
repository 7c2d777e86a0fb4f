package net.evsavo.datasource;

import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.HtmlTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;

/**
 * This defines an interface for accessing data for a report. It is used to implement access to all the database/xml/etc
 * datasource types. This is typically a single node within a database, such as an XML node or group of database tables. If the
 * database has columns defined, name-value pairs would be expected for each column, whereas in an XML file you would have a single
 * name-value pair (the element name defining the column name). Nested datasources (built by nested for loops) are then passed
 * to each request.
 */
public interface DataSourceNode {

    /**
     * Get all the MetaData for this tag.
     *
     * @param tag   The tag we are getting metadata for. This may be null (for datasource-level metadata).
     * @param type  The type of data to return.
     * @param nodes if we are inside a loop, this is the datasource node that put us in the loop.
     * @return all the MetaData for this tag.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public MetaDataElement[] getMetaData(BaseTag tag, int type, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Selects items from databases/etc.
     *
     * @param tag   The tag defining the for-each we are going through. This can be used to get at all the properties defined for
     *              this for-each.
     * @param nodes Data source objects - if we are inside nested for-each loops, this is them. It is generally just this objects
     *              parent, but if for-each nodes are re-used, could be more.
     * @return The result of the for-each.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public Object getForEach(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Adjusts the select to match the datasource. Different datasources may use different selects,
     * this is called with the select the user put into the report and converts it into the select for this specific data source.
     *
     * @param select The select as listed in the report.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return The adjusted select tuned to this data source.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public String adjustSelect(String select, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns the output from a query.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return The result of the query.
     * @throws DataSourceException if there is trouble with the datasource.
     * @see QueryTag
     */
    public Object getQuery(QueryTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns true if the datasource is valid for this select.
     *
     * @param select The select as listed in the report, without the $ at the start.
     * @return true if the select is valid for this datasource, else false.
     */
    public boolean isSelect(String select);

    /**
     * Creates a new query from the passed tag.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public void addQuery(QueryTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Adds a set from the passed tag.
     *
     * @param tag   The set tag.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public void addSet(SetTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Processes a second tier set. One that lets us change/set variables (typically used when the database has no
     * matching set tag)
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return the result of the set.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public String getSet(SetTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Gets the input from the client database. 
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @param locale The locale to use.
     * @return The output from the database.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public Object getOut(OutTag tag, DataSourceNode[] nodes, java.util.Locale locale) throws DataSourceException;

    /**
     * Returns the bitmap for a given select from the datasource.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return the InputStream we are getting from the datasource.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public InputStream getBitmap(OutTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns the output from an escape.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return the output from the database/webserver.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public String getEscape(EscapeTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns the output from a function call.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return the output from the database/datasource.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public Object[] getFunction(FunctionTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns the output from an html tag.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return the output as text (most likely html).
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public String getHtml(HtmlTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns the output from an import tag as text.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return the output as text.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public String getImport(ImportTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns the output from a link tag. Typically this will be a URL or email address.
     *
     * @param tag   A freeform tag - the attributes completely depend on the datasource. It is used to allow databases to add
     *              additional data types outside the framework of the Report specification.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return the output from the database/datasource.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public String getLink(LinkTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Returns the output from the datasource as a stream.
     *
     * @param attrib The out tag with the attributes for the stream.
     * @param nodes  A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *               no parents and only one node object - the object using the property bag.
     * @return the stream with the contents.
     */
    public NamedStream getOutStream(OutTag attrib, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Called to see if the specified "var" element exists in the data source.
     *
     * @param tag   the path to check for existence.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return true if the node exists.
     * @throws DataSourceException if there was a bad error.
     */
    public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Checks for a condition. Returns true if the condition is met, false if not.
     *
     * @param condition The condition to test for.
     * @param nodes     A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return true if the condition is met, false if not.
     * @throws DataSourceException if there was a bad error.
     */
    public boolean evaluate(String condition, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Evaluate the conditional for an if tag.
     *
     * @param tag   The tag we are evaluating the condition of.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @return true if the condition is met, false if not.
     * @throws DataSourceException if there was a bad error.
     */
    public boolean isIf(IfTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Get an iterator for this object, based on the tag properties of the passed for-each.
     *
     * @param tag   The tag defining the for-each we are going through. This can be used to get at all the properties defined for
     *              this for-each.
     * @param nodes Data source objects - if we are inside nested for-each loops, this is them. It is generally just this objects
     *              parent, but if for-each nodes are re-used, could be more.
     * @return The datasource iterator we are wrapping.
     * @throws DataSourceException if there is trouble with the datasource.
     */
    public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException;

    /**
     * Get a datasource iterator for this node.
     *
     * @return a datasource iterator for the requested database.
     */
     public DataSourceIterator getIterator() throws DataSourceException;

    /**
     * Closes access to the datasource.
     */
    public void close() throws DataSourceException;

    /**
     * Create the data for a chart.
     *
     * @param tag   the "chart" tag with data in attributes.
     * @param nodes Data source objects - if we are inside nested for-each loops, this is them. It is generally just this objects
     *              parent, but if for-each nodes are re-used, could be more.
     * @param locale The locale to use.
     * @return the ChartDataSet for this chart.
     * @throws DataSourceException if there is a chart error.
     */
    public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException;

	/**
	 * Get the cursor (internal position) for all iterators in the datasource.
	 * @return An object tree of the position.
	 * @throws DataSourceException on any error.
	 */
	public Object getCursor() throws DataSourceException;

}
