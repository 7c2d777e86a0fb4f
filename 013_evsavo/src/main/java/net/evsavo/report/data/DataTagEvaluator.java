package net.evsavo.report.data;

import java.io.InputStream;

import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;

/**
 * Gives data binding handlers an abstracted way to let the real data source deal with the particulars
 * of what goes into resolving tag values.
 */
interface DataTagEvaluator {

    /**
     * Fetches a stream for a given tag.
     *
     * @param tag the stream output tag initializing the request
     * @throws DataSourceException
     */
    InputStream getOutStream(OutTag tag) throws DataSourceException, TagException;

    /**
     * Returns the value of an out tag as the data source resolves it.
     */
    Object getOut(OutTag tag) throws DataSourceException, TagException;

    /**
     * Returns an out tag's value as an InputDataContainer.
     */
    InputDataContainer getOutContainer(OutTag tag) throws DataSourceException, TagException;

    /**
     * Returns an iterator for the ForEach Tag.
     *
     * @param tag the input tag which defines the iterator parameters
     * @throws DataSourceException
     * @throws TagException
     */
    DataSourceIterator getForEachIterator(ForEachTag tag) throws DataSourceException, TagException;

    /**
     * Returns whether the if tag's condition holds for the data source.
     */
    boolean evaluateIf(IfTag tag) throws DataSourceException, TagException;

    /**
     * Evaluates the value of a switch tag.
     */
    Object evaluateSwitch(SwitchTag tag) throws DataSourceException, TagException;

    /**
     * Evaluates the value of a case tag.
     */
    Object evaluateCase(CaseTag tag) throws DataSourceException, TagException;

    /**
     * Evaluates a set tag against the data source.
     */
    Object evaluateSet(SetTag tag) throws DataSourceException, TagException;

    /**
     * Evaluates a query tag against the data source.
     */
    Object evaluateQuery(QueryTag tag) throws DataSourceException, TagException;

    /**
     * Resolves an import tag to a string.
     */
    String evaluateImport(ImportTag tag) throws DataSourceException, TagException;

    /**
     * Resolves any tag to its text.
     */
    String evaluateText(BaseTag tag) throws DataSourceException, TagException;

    /**
     * Builds the data set that a chart tag plots.
     */
    IChartDataSet getChartDataSet(ChartTag chart) throws DataSourceException, TagException;
}
