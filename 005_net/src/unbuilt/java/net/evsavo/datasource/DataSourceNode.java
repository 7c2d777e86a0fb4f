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
 * Class to handle documents.
 */
public interface DataSourceNode {
    /**
     * Every lookup method receives the stack of enclosing tags for this datasource and reports
     * failures as DataSourceException.
     */
    boolean isSelect(String select, boolean documentPath);

    /**
     * Get the data from the specified query. The return value must have a next() and a get() function.
     *
     * @param queryTag - the query in the template.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return true if there is any data.
     */
    boolean addQuery(QueryTag queryTag, DataSourceNode[] tagStack) throws DataSourceException;

    /**
     * Set the data from the specified "set" tag.
     *
     * @param setTag   - the set in the template.
     * @param tagStack - the stack of all the previous tags for this datasource.
     */
    void addSet(SetTag setTag, DataSourceNode[] tagStack, IMacroState macroState) throws DataSourceException;

    /**
     * Fill in the specified bitmap.
     *
     * @param outTag   - the out tag with varid="" that returns a bitmap.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return The bitmap.
     */
    InputStream getBitmap(OutTag outTag, DataSourceNode[] tagStack, IMacroState macroState) throws DataSourceException;

    /**
     * Get the bitmap of the specified import tag.
     *
     * @param link     - the tag.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return the associated file name within the zipped view for it (usually a random name) or null.
     */
    String getImport(ImportTag link, DataSourceNode[] tagStack) throws DataSourceException;

    /**
     * Get the link to the specified out or chart tag.
     *
     * @param link     - the link tag.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return the associated file name within the zipped view for it (usually a random name) or null.
     */
    String getLink(BaseTag link, DataSourceNode[] tagStack) throws DataSourceException;

    /**
     * Get the output value for the specified field name.
     *
     * @param outTag   - the out tag.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @param locale   - the locale for translation.
     * @return the output value cast to a string.
     */
    Object getOut(OutTag outTag, DataSourceNode[] tagStack, Locale locale, IMacroState macroState) throws DataSourceException;

    /**
     * Get the output stream for the specified field name.
     *
     * @param outTag   - the out tag.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return the output value cast to a string.
     */
    InputDataContainer getOutStream(OutTag outTag, DataSourceNode[] tagStack, IMacroState macroState) throws DataSourceException;

    /**
     * Return true if the specified field exists.
     *
     * @param baseTag  - the tag with a select. The property specified by the select is checked
     *                 for existence.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return the value specified by the select.
     */
    boolean isExistingNode(BaseTag baseTag, DataSourceNode[] tagStack) throws DataSourceException;

    /**
     * Get the calculated value for the specified equation.
     *
     * @param equation - the equation.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return the value specified by the select.
     */
    boolean evaluate(String equation, DataSourceNode[] tagStack, IMacroState macroState) throws DataSourceException;

    /**
     * See if the property specified by the if tag is true.
     *
     * @param ifTag    - the if tag we are check  is true/false.
     * @param tagStack - the stack of all the previous tags for this datasource.
     */
    boolean isIf(IfTag ifTag, DataSourceNode[] tagStack, IMacroState macroState) throws DataSourceException;

    /**
     * Start of a switch statement.
     *
     * @param switchTag - the switch tag in the template.
     * @param tagStack  - the stack of all the previous tags for this datasource.
     * @return the property specified by the switch tag.
     */
    boolean addSwitch(SwitchTag switchTag, DataSourceNode[] tagStack) throws DataSourceException;

    /**
     * Is this the case we are looking for?
     *
     * @param caseTag  - the case tag in the template.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return true if yes.
     */
    boolean isCase(CaseTag caseTag, DataSourceNode[] tagStack, IMacroState macroState) throws DataSourceException;

    /**
     * End of a switch statement.
     *
     * @param endSwitchTag - the switch tag in the template.
     * @param tagStack     - the stack of all the previous tags for this datasource.
     */
    void endSwitch(EndSwitchTag endSwitchTag, DataSourceNode[] tagStack) throws DataSourceException;

    /**
     * Get an iterator for this property.
     *
     * @param tag      - the for loop tag.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @return the iterator.
     */
    DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] tagStack) throws DataSourceException;

    /**
     * Get an iterator for this object itself.
     *
     * @return the iterator.
     */
    DataSourceIterator getIterator() throws DataSourceException;

    /**
     * Close and release all resources.
     */
    void close() throws DataSourceException;

    /**
     * Get the dataset specified by a chart tag. This method can build it from raw data or pass on a data set
     * it was given.
     *
     * @param tag      - the chart tag to be parsed for data.
     * @param tagStack - the stack of all the previous tags for this datasource.
     * @param locale   - used when displaying dates, numbers and money
     * @return the dataset to display.
     */
    ChartDataSet getData(ChartTag tag, DataSourceNode[] tagStack, Locale locale) throws DataSourceException;

    /**
     * Used to remember the current row/record of a particular loop.
     *
     * @return the current row info.
     */
    Object getCursor() throws DataSourceException;

    /**
     * The result is an array, so a variable may resolve to several values; the locale is supplied
     * for formatting them.
     */
    Object[] getVariableValue(String variableName, DataSourceNode[] tagStack, Locale locale) throws DataSourceException;

    /**
     * Used while evaluating column formulas only.
     */
    Object[] getEquationData(String parameterName, DataSourceNode[] tagStack, Locale locale) throws DataSourceException;

    /** Query mode is defined at the original in the case of C2H translation. Now we need to know this query has not
     * been modified and check the xml file to calculate the real query mode.
     */
    int getQueryMode(String strHQLQuery, BaseTag xmlQueryTag) throws DataSourceException;

    /**
     * Get the current state of this node. Note that it may have broken out of all loops, so tagStack may be exhausted.
     * In any event, it should be copied onto a different DebugDatasourceState (via getDatasourceState().copyOnto()).
     *
     * @param tagStack - the stack we are building debug info for.
     * @return the debug state info for this document.
     */
    DebugDatasourceState getDatasourceState(DataSourceNode[] tagStack);

    /**
     * get the DataSourceProvider for this.
     */
    DataSourceProvider getDataSourceProvider();
}
