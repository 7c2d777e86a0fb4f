package net.evsavo.datasource;

import java.io.InputStream;
import java.util.Locale;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;

/**
 * A node in a data source tree that answers each kind of template tag. Most methods take the tag
 * plus table, which holds the current table nodes and the ones above them. A select or variable
 * can then be resolved against every table already open, so pass the whole chain, not just this
 * node. A switch keeps state across calls. addSwitch loads the switch data into this node, isCase
 * is then asked once per case tag, and endSwitch ends it, so the calls for one switch must come in
 * that order. iterator builds an iterator from a ForEachTag, while getIterator takes no tag and
 * returns the iterator of this node. getCursor returns the live current row, which can be null and
 * must not be changed because it is not a copy. getOut and getData take a Locale that governs how
 * the returned values are formatted. getVariableValue and getEquationData return one array element
 * per item in the field. close releases the node's resources.
 */
public interface DataSourceNode
{
/**
 * Return true if there is a node (table, row, etc) that matches select.
 * @param select Select.
 * @return true if a node matches the select, false if not.
 */
    public boolean isSelect(String select, boolean sizeMatters);

/**
 * Add a query value to the data source (lookup variable based off query).
 * @param tag Tag (with QueryTag tid).
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return true=process node, false-do not process (do does not match).
 * @throws DataSourceException
 */
    public boolean addQuery(QueryTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Add a variable to the data source (lookup value later).
 * @param tag Tag (with SetTag tid).
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @throws DataSourceException
 */
    public void addSet(SetTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Get the bitmap for this out node.
 * @param tag Out tag.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Stream with the bitmap data.
 * @throws DataSourceException
 */
    public InputStream getBitmap(OutTag tag, DataSourceNode[] table) throws DataSourceException;

    /**
     * Get the text for this escape node. table follows the same rule as the other tag methods: the
     * current table(s) and those above them. The EscapeTag attribute set in DataSourceTags lists a
     * select and a type of ALL, HTM, RTF or TXT.
     */
    public String getEscape(EscapeTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Get the data for this function node.
 * @param tag Function tag.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return The function data.
 * @throws DataSourceException
 */
    public Object[] getFunction(FunctionTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Get the data for this import node.
 * @param tag Import tag.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Text to connect to.
 * @throws DataSourceException
 */
    public String getImport(ImportTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Get the data for this link node.
 * @param tag Link tag.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Text to connect to.
 * @throws DataSourceException
 */
    public String getLink(BaseTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Get the data for this out node.
 * @param tag Out tag.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @param locale The locale to use to format this output.
 * @return The data for this node.
 * @throws DataSourceException
 */
    public Object getOut(OutTag tag, DataSourceNode[] table, Locale locale)
            throws DataSourceException;

/**
 * Get the data for this out node as a stream.
 * @param tag Out tag.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Container with the data.
 * @throws DataSourceException
 */
    public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Return true if there is a node "under" this table that matches the tag.
 * @param tag The tag to evaluate.
 * @param table An array containing the current table(s) (and ones above it).
 * @return true if this node exists, false if not.
 * @throws DataSourceException
 */
    public boolean isExistingNode( BaseTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Return true if there is data that matches this select on the nodes as given.
 * @param select The select to evaluate to a boolean.
 * @param table An array containing the current table(s) (and ones above it).
 * @return true if there is a value, false if not.
 * @throws DataSourceException
 */
    public boolean evaluate( String select, DataSourceNode[] table) throws DataSourceException;

/**
 * Return true if there is data that matches this select on the nodes as given.
 * @param tag If tag.
 * @param table An array containing the current table(s) (and ones above it).
 * @return true (should process node) if there is a value, false if not.
 * @throws DataSourceException
 */
    public boolean isIf( IfTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Starts a switch. After this call the class will contain the data for the switch.
 * @param tag The switch tag.
 * @param table An array containing the current table(s) (and ones above it).
 * @return true (should process node) if there is a value, false if not.
 * @throws DataSourceException
 */
    public boolean addSwitch( SwitchTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Return true if this case should be true in the switch.
 * @param tag The case tag.
 * @param table An  array containing the current table(s) (and ones above it).
 * @return true (should process node) if there is a value, false if not.
 * @throws DataSourceException
 */
    public boolean isCase( CaseTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Ends the switch.
 * @param tag The end switch tag.
 * @param table An array containing the current table(s) (and ones above it).
 * @throws DataSourceException
 */
    public void endSwitch( EndSwitchTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Return an iterator used to iterate through this node.
 * @param tag Tag (with ForEachTag tid).
 * @param table existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Iterator for the node.
 * @throws DataSourceException
 */
    public DataSourceIterator iterator( ForEachTag tag, DataSourceNode[] table) throws DataSourceException;

/**
 * Get the iterator for this node.
 * @return Iterator for this node.
 * @throws DataSourceException
 */
    public DataSourceIterator getIterator() throws DataSourceException;

/**
 * Get the data for this chart node.
 * @param tag Chart tag.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Data for this chart, in the standard ChartDataSet container for all data.
 * @throws DataSourceException
 */
    public ChartDataSet getData(ChartTag tag, DataSourceNode[] table, Locale locale)
            throws DataSourceException;

    /**
 * Close the node. This allows reclaiming of resources.
 * @throws DataSourceException
 */
    public void close() throws DataSourceException;

    /**
 * Return the data cursor (current row). This is implemented by the particular file type. Can be null. Not a clone, so DO NOT CHANGE!
 * @return Data cursor
 * @throws DataSourceException
 */
    public Object getCursor() throws DataSourceException;

/**
 * Get the data for this variable.
 * @param tag The variable.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Each item in array is another item in the field.
 * @throws DataSourceException
 */
    public Object[] getVariableValue(String tag, DataSourceNode[] table, Locale locale)
            throws DataSourceException;

/**
 * Get the data for this equation.
 * @param tag The equation.
 * @param table Existing tables added to the data source (so if they make a variable targeting it we know what the query contains).
 * @return Each item in array is another item in the field.
 * @throws DataSourceException
 */
    public Object[] getEquationData(String tag, DataSourceNode[] table, Locale locale)
            throws DataSourceException;

/**
 * Get the query mode for this select.
 * @param select The select.
 * @param tag The tag.
 * @return The query mode.
 * @throws DataSourceException
 */
    public int getQueryMode(String select, BaseTag tag) throws DataSourceException;
}
