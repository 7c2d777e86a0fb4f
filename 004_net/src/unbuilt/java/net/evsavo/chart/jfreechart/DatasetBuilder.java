package net.evsavo.chart.jfreechart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartGraph;
import net.evsavo.chart.ChartRowSet;
import net.evsavo.chart.ChartValueSet;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.ChartTag;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.contour.DefaultContourDataset;
import org.jfree.data.general.CombinedDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.DefaultHighLowDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.xy.XYZDataset;

/**
 * DatasetBuilder class builds JFreeCharts Datasets from chart data.
 * Access it via the public static createDatasets method.
 * <p/>
 * This class is not meant to be inherited from or instantiated.
 */

public class DatasetBuilder
{
    /**
     * Period classes are looked up by name the first time periodClass asks for them and are cached
     * here for later calls. A null field means that class has not been loaded yet.
     */
    static Class dayClass;
    static Class millisecondClass;
    static Class secondClass;
    static Class minuteClass;
    static Class hourClass;
    static Class weekClass;
    static Class monthClass;
    static Class quarterClass;
    static Class yearClass;

    /**
     * DatasetBuilder constructor - private, not meant to be inherited from or instantiated.
     */
    private DatasetBuilder()
    {
    }

    /**
     * Constructs a set of JFreeCharts datasets from the data. Multiple data sources can become the
     * same dataset if they are similar enough (same graph type and axis).
     *
     * @param dataSet The data to convert into JFreeCharts datasets.
     * @param tag     The chart element, when passed to a data source, but already evaluated. Used
     *                to get what data tags map to what dataset values (if there is not a 1 to 1 match on all - for example
     *                "graph1-data-name="Gross" and "graph1-data-date-name="FiscalYear").
     * @return A (allocated once) GraphSpec (graph specification) for each individual
     *         JFreeCharts graph in the data.
     * @throws DataSourceException   If an error occurs pulling data from the data source.
     */
    public static GraphSpec[] createDatasets(ChartDataSet dataSet, ChartTag tag) throws DataSourceException
    {
        // Works on a copy so that merged graphs can be set to null below without changing the
        // array held by dataSet.
        ChartGraph[] graphs = new ChartGraph[dataSet.graphs().length];
        int ii;
        for (ii = 0; ii < graphs.length; ii++)
            graphs[ii] = dataSet.graphs()[ii];

        // Holds one GraphSpec per group of merged graphs, in the order of each group's first
        // graph. Empty input gives an empty array.
        ArrayList finalList = new ArrayList();

        // combine similar graphs (types and axis match) into a single entry.
        for (ii = 0; ii < graphs.length; ii++)
        {
            // Null means this graph was already merged into an earlier spec.
            if (null == graphs[ii])
                continue;
            GraphSpec graph = new GraphSpec(tag, ii);
            // The pass starts at 0 and includes jj == ii, so graph ii joins its own spec and is
            // nulled here. Every earlier index is already null when ii is reached, since each
            // earlier spec took itself.
            for (int jj = 0; jj < graphs.length; jj++)
            {
                if (null == graphs[jj])
                    continue;
                GraphSpec graph2 = new GraphSpec(tag, jj);
                // Graphs merge only when both the type string and the primary axis match. Graphs
                // that differ only in axis give separate specs.
                if (graph.getType().equals(graph2.getType()) && graph.getPrimaryAxis() == graph2.getPrimaryAxis())
                {
                    graph.addData(graphs[jj]);
                    graphs[jj] = null;
                }
            }
            // data[0] is the first graph added above, and its column count alone picks the dataset
            // kind for the whole group.
            ChartGraph[] data = graph.getData();
            int cols = data[0].getColumnCount();
            // Branch order matters here. A stock type or more than 4 columns wins over every other
            // type, so a surface graph with 5 columns still gets a combined high/low dataset.
            if (graph.getType().equals("stock") || cols > 4)
            {
                graph.setDataset(DatasetBuilder.combinedDataset(data));
                finalList.add(graph);
            }
            else if (graph.getType().equals("surface"))
            {
                DebugTrap.check();
                graph.setDataset(DatasetBuilder.contourDataset(data, graph.getDataType().equals("date")));
                finalList.add(graph);
            }
            else if (graph.getType().equals("bubble") || cols == 4)
            {
                // Exactly 4 columns forces an XYZ dataset even for pie, number or date graphs,
                // because this test comes before theirs.
                graph.setDataset(DatasetBuilder.xyzDataset(data));
                finalList.add(graph);
            }
            else if (graph.getType().equals("pie") || graph.getType().equals("doughnut"))
            {
                Dataset set;
                // Only pies with several rows switch to a category dataset, keyed by column 0 per
                // row title. A doughnut always gets a pie dataset.
                if (data[0].hasMultipleRows() && // multiple rows use a category dataset (not for doughnuts)
                        !graph.getType().equals("doughnut"))
                {
                    set = categoryDataset(data, true);
                }
                else
                {
                    set = DatasetBuilder.pieDataset(data);
                }
                graph.setDataset(set);
                finalList.add(graph);
            }
            else if (graph.getDataType().equals("number"))
            {
                // A subtype containing "stacked" anywhere gets a table dataset, where all series
                // share one set of x values.
                if (graph.getSubtype().indexOf("stacked") == -1)
                {
                    graph.setDataset(DatasetBuilder.xyDataset(data));
                    finalList.add(graph);
                }
                else
                {
                    graph.setDataset(DatasetBuilder.tableXYDataset(data));
                    finalList.add(graph);
                }
            }
            else if (graph.getDataType().equals("date"))
            {
                // The period comes from the attribute of graph ii, data index 0, even when other
                // graphs were merged into this spec.
                String period = tag.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-date", ii, 0));
                if (graph.getSubtype().indexOf("stacked") == -1)
                {
                    graph.setDataset(DatasetBuilder.timeSeriesDataset(data, period));
                    finalList.add(graph);
                }
                else
                {
                    graph.setDataset(DatasetBuilder.timeTableDataset(data, period));
                    finalList.add(graph);
                }
            }
            else
            {
                // All remaining graphs use a category dataset with the row title as the series and
                // column 0 as the category.
                graph.setDataset(DatasetBuilder.categoryDataset(data, false));
                finalList.add(graph);
            }
        }

        GraphSpec[] finalGraphs = (GraphSpec[]) finalList.toArray(new GraphSpec[finalList.size()]);
        return finalGraphs;
    }

    /**
     * Creates a category dataset. Column 0 holds the category text and column 1 the value.
     *
     * @param data     The graphs to read.
     * @param firstCol true to use column 0 as the series key and the row title as the category,
     *                 false for the reverse.
     *
     * @return The dataset.
     */

    public static CategoryDataset categoryDataset(final ChartGraph[] data, final boolean firstCol) throws DataSourceException
    {
        // Adding a value for a row and column key pair that already exists replaces it. A repeated
        // category within one series therefore keeps the last value read.
        DefaultCategoryDataset ds = new DefaultCategoryDataset();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();
                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        ChartValueSet data2 = row.getData()[jj];
                        // A null category becomes the empty string key, so all null categories in
                        // a series share one category.
                        String txt = (null == data2.getObject(0) ? "" : data2.getObject(0).toString());
                        if (firstCol)
                            ds.addValue(data2.getNumber(1), txt, row.getRowTitle());
                        else
                            ds.addValue(data2.getNumber(1), row.getRowTitle(), txt);
                    }
                    catch (Exception e)
                    {
                        DebugTrap.check();

                        // The message lists every value of the failing entry so the bad input can
                        // be found. Code 22 is used for all read failures in this class.
                        String msg = "Error reading data[" + ii + "], row: " + row.getRowTitle() + ", column: " + jj;
                        for (int ii2 = 0; ii2 < row.getData()[jj].getLength(); ii2++)
                            msg += ", data[" + ii2 + "]: " + row.getData()[jj].getObject(ii2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * Creates an XY series collection with one series per row title. Column 0 holds the x
     * value and column 1 the y value.
     *
     * @param data    The graphs to read.
     *
     * @return The dataset.
     */

    public static XYDataset xyDataset(final ChartGraph[] data) throws DataSourceException
    {
        XYSeriesCollection ds = new XYSeriesCollection();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();

                XYSeries series = null;
                // Rows with the same title, even from different merged graphs, feed one series.
                for (Iterator sit = ds.getSeries().iterator(); sit.hasNext(); )
                {
                    XYSeries cand = (XYSeries) sit.next();
                    if (cand.getKey().equals(row.getRowTitle()))
                    {
                        series = cand;
                        break;
                    }
                }
                // A new series is added to the collection only after it is filled, and only once.
                boolean newSeries = (series == null);
                if (null == series)
                    series = new XYSeries(row.getRowTitle());

                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        series.addOrUpdate(row.getData()[jj].getNumber(0), row.getData()[jj].getNumber(1));
                    }
                    catch (Exception e)
                    {
                        String msg = "Error reading data[" + ii + "], row: " + row.getRowTitle() + ", column: " + jj;
                        for (int ii2 = 0; ii2 < row.getData()[jj].getLength(); ii2++)
                            msg += ", data[" + ii2 + "]: " + row.getData()[jj].getObject(ii2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }

                if (newSeries)
                    ds.addSeries(series);
            }
        }
        return ds;
    }

    /**
     * Creates a table XY dataset (used for stacked graphs) with one series per row title.
     * Column 0 holds the x value and column 1 the y value.
     *
     * @param data    The graphs to read.
     *
     * @return The dataset.
     */

    public static TableXYDataset tableXYDataset(final ChartGraph[] data) throws DataSourceException
    {
        DefaultTableXYDataset tmp = new DefaultTableXYDataset();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();

                XYSeries series = null;
                // Rows with the same title, even from different merged graphs, feed one series.
                for (int sit = 0; sit < tmp.getSeriesCount(); sit++)
                {
                    XYSeries cand = tmp.getSeries(sit);
                    if (cand.getKey().equals(row.getRowTitle()))
                    {
                        series = cand;
                        break;
                    }
                }
                boolean newSeries = (series == null);
                if (null == series)
                    series = new XYSeries(row.getRowTitle(), true, false);

                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        series.addOrUpdate(row.getData()[jj].getNumber(0), row.getData()[jj].getNumber(1));
                    }
                    catch (Exception e)
                    {
                        String msg = "Error reading data[" + ii + "], row: " + row.getRowTitle() + ", column: " + jj;
                        for (int ii2 = 0; ii2 < row.getData()[jj].getLength(); ii2++)
                            msg += ", data[" + ii2 + "]: " + row.getData()[jj].getObject(ii2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }

                if (newSeries)
                    tmp.addSeries(series);
            }
        }
        return tmp;
    }

    /**
     * Creates a time series collection with one series per row title. Column 0 holds the
     * date and column 1 the value.
     *
     * @param data    The graphs to read.
     * @param period  The name of the time period; null or empty means day.
     *
     * @return The dataset.
     */
    public static IntervalXYDataset timeSeriesDataset(final ChartGraph[] data, final String period) throws DataSourceException
    {
        // An unknown period name throws before any data is read.
        Class clazz = DatasetBuilder.periodClass(period);

        TimeSeriesCollection ds2 = new TimeSeriesCollection();
        // Dates are bucketed into periods using the JVM default time zone. The same data can
        // therefore fall into different days on machines set to different zones.
        TimeZone zn = TimeZone.getDefault();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();
                // getSeries returns null when no series has this key, which starts a new series
                // for the row title.
                TimeSeries series = ds2.getSeries(row.getRowTitle());
                boolean newSeries = (null == series);
                if (null == series)
                    series = new TimeSeries(row.getRowTitle(), clazz);

                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        Date date = row.getData()[jj].getDate(0);
                        // This exception is thrown inside the try, so the catch below wraps it
                        // into a code 22 exception with the row context.
                        if (date == null)
                            throw new DataSourceException("null date value - not allowed for a date axis",
                                    4);
                        // Each date maps to the period that contains it. With a day period, values
                        // at 10:00 and 15:00 on one date share a period, and the later row
                        // overwrites the earlier one.
                        series.addOrUpdate(RegularTimePeriod.createInstance(clazz, date, zn), row.getData()[jj].getNumber(1));
                    }
                    catch (Exception e)
                    {
                        DebugTrap.check();
                        String msg = "Error reading data[" + ii + "], row: " + row.getRowTitle() + ", column: " + jj;
                        for (int ii2 = 0; ii2 < row.getData()[jj].getLength(); ii2++)
                            msg += ", data[" + ii2 + "]: " + row.getData()[jj].getObject(ii2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }

                if (newSeries)
                    ds2.addSeries(series);
            }
        }
        return ds2;
    }

    /**
     * Creates a time table XY dataset (used for stacked graphs), keyed by row title. Column 0
     * holds the date and column 1 the value.
     *
     * @param data    The graphs to read.
     * @param period  The name of the time period; null or empty means day.
     *
     * @return The dataset.
     */
    public static TimeTableXYDataset timeTableDataset(final ChartGraph[] data, final String period) throws DataSourceException
    {
        Class clazz = DatasetBuilder.periodClass(period);

        TimeTableXYDataset ds2 = new TimeTableXYDataset();
        TimeZone zn = TimeZone.getDefault();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();
                // The row title is the series key, so rows with the same title from merged graphs
                // go into one series.
                String key = row.getRowTitle();

                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        Date date = row.getData()[jj].getDate(0);
                        if (date == null)
                            throw new DataSourceException("null date value - not allowed for a date axis",
                                    4);
                        // An existing period and key pair is overwritten by the later value.
                        ds2.add(RegularTimePeriod.createInstance(clazz, date, zn), row.getData()[jj].getDouble(1), key);
                    }
                    catch (Exception e)
                    {
                        DebugTrap.check();
                        String msg = "Error reading data[" + ii + "], row: " + key + ", column: " + jj;
                        for (int ii2 = 0; ii2 < row.getData()[jj].getLength(); ii2++)
                            msg += ", data[" + ii2 + "]: " + row.getData()[jj].getObject(ii2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
            }
        }
        return ds2;
    }

    /**
     * Returns the JFreeChart time period class for the period name (case insensitive).
     *
     * @param period2 The name of the period; null or empty means day.
     * @return The time period class.
     */
    public static Class periodClass(final String period2) throws DataSourceException
    {
        if (null != period2 && period2.length() != 0)
        {
            // Upper-casing makes the match case insensitive: "month", "Month" and "MONTH" all give
            // the same class.
            String period = period2.toUpperCase();

            if (period.equals("MILLISECOND"))
            { // One millisecond in length
                if (null == millisecondClass)
                    millisecondClass = DatasetBuilder.classForName("org.jfree.data.time.Millisecond");
                return millisecondClass;
            }
            if (period.equals("SECOND"))
            { // One second in length
                if (null == secondClass)
                    secondClass = DatasetBuilder.classForName("org.jfree.data.time.Second");
                return secondClass;
            }
            if (period.equals("MINUTE"))
            { // One minute in length
                if (null == minuteClass)
                    minuteClass = DatasetBuilder.classForName("org.jfree.data.time.Minute");
                return minuteClass;
            }
            if (period.equals("HOUR"))
            { // One hour in length
                if (null == hourClass)
                    hourClass = DatasetBuilder.classForName("org.jfree.data.time.Hour");
                return hourClass;
            }
            if (period.equals("DAY"))
            { // One day in length
                if (null == dayClass)
                    dayClass = DatasetBuilder.classForName("org.jfree.data.time.Day");
                return dayClass;
            }
            if (period.equals("WEEK"))
            { // One week in length
                if (null == weekClass)
                    weekClass = DatasetBuilder.classForName("org.jfree.data.time.Week");
                return weekClass;
            }
            if (period.equals("MONTH"))
            { // One month in length
                if (null == monthClass)
                    monthClass = DatasetBuilder.classForName("org.jfree.data.time.Month");
                return monthClass;
            }
            if (period.equals("QUARTER"))
            { // One quarter in length
                if (null == quarterClass)
                    quarterClass = DatasetBuilder.classForName("org.jfree.data.time.Quarter");
                return quarterClass;
            }
            if (period.equals("YEAR"))
            { // One year in length
                if (null == yearClass)
                    yearClass = DatasetBuilder.classForName("org.jfree.data.time.Year");
                return yearClass;
            }

            // Any other name is rejected with code 21. The message shows the upper-cased form.
            throw new DataSourceException("date='" + period + "' not supported", 21);
        }

        // default (if period null or empty) is Day.
        if (null == dayClass)
            dayClass = DatasetBuilder.classForName("org.jfree.data.time.Day");
        return dayClass;
    }

    /**
     * Creates a pie dataset. Column 0 holds the key and column 1 the value.
     *
     * @param data    The graphs to read.
     *
     * @return The dataset.
     */

    public static PieDataset pieDataset(final ChartGraph[] data) throws DataSourceException
    {
        DefaultPieDataset ds3 = new DefaultPieDataset();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();
                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        // A null key makes toString throw, which is reported as a read error.
                        // setValue on an existing key replaces its value, so a repeated key keeps
                        // the last value.
                        ds3.setValue(row.getData()[jj].getObject(0).toString(), row.getData()[jj].getNumber(1));
                    }
                    catch (Exception e)
                    {
                        String msg = "Error reading data[" + ii + "], row: " + row.getRowTitle() + ", column: " + jj;
                        // Only the first value is listed here. The length check guards against an
                        // empty value set.
                        if (row.getData()[jj].getLength() >= 1)
                            msg += ", data[0]: " + row.getData()[jj].getObject(0);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
            }
        }
        return ds3;
    }

    /**
     * Creates a combined dataset holding one high/low dataset per row. Column 0 holds the
     * date; the following columns hold the values named by the row's OHLCV letters
     * (open, high, low, close, volume - "hlc" if none are given).
     *
     * @param data    The graphs to read.
     *
     * @return The dataset.
     */
    public static CombinedDataset combinedDataset(final ChartGraph[] data) throws DataSourceException
    {
        CombinedDataset combined = new CombinedDataset();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();

                // The letters choose which columns are present but not their order. After the
                // date, columns are always read as open, high, low, close, volume.
                String ohlcv = row.getOHLCV().toLowerCase();
                    if (ohlcv.length() == 0)
                        ohlcv = "hlc";

                // All arrays are sized to the row, so index jj lines up across the date and every
                // value.
                Date[] date = new Date[row.getData().length];
                double[] open = new double[row.getData().length];
                double[] high = new double[row.getData().length];
                double[] low = new double[row.getData().length];
                double[] close = new double[row.getData().length];
                double[] volume = new double[row.getData().length];

                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        int col = 0;
                        ChartValueSet data2 = row.getData()[jj];
                        // With "hlc", column 0 is the date, high is column 1, low column 2 and
                        // close column 3, while open and volume stay 0. With "ohlcv", volume is
                        // read from column 5.
                        date[jj] = data2.getDate(col++);
                        open[jj] = (ohlcv.indexOf('o') == -1 ? 0 : data2.getDouble(col++));
                        high[jj] = (ohlcv.indexOf('h') == -1 ? 0 : data2.getDouble(col++));
                        low[jj] = (ohlcv.indexOf('l') == -1 ? 0 : data2.getDouble(col++));
                        close[jj] = (ohlcv.indexOf('c') == -1 ? 0 : data2.getDouble(col++));
                        // col is not advanced after volume because it is the last field read.
                        volume[jj] = (ohlcv.indexOf('v') == -1 ? 0 : data2.getDouble(col));

                    }
                    catch (Exception e)
                    {
                        String msg = "Error reading data[" + ii + "], row: " + row.getRowTitle() + ", column: " + jj;
                        for (int ii2 = 0; ii2 < row.getData()[jj].getLength(); ii2++)
                            msg += ", data[" + ii2 + "]: " + row.getData()[jj].getObject(ii2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }

                // The constructor takes high and low before open and close. One high/low dataset
                // is added per row, titled by that row.
                combined.add(new DefaultHighLowDataset(row.getRowTitle(), date, high, low, open, close, volume));
            }
        }
        return combined;
    }

    /**
     * Creates an XYZ dataset with one series per row. Columns 0, 1 and 2 hold the x, y and z
     * values.
     *
     * @param data    The graphs to read.
     *
     * @return The dataset.
     */

    public static XYZDataset xyzDataset(final ChartGraph[] data) throws DataSourceException
    {
        XYZSeriesDataset ds1 = new XYZSeriesDataset();

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            int jj = 0;
            while (rit.hasNext())
            {
                ChartRowSet row = (ChartRowSet) rit.next();
                // res[0], res[1] and res[2] hold x, y and z, each with one slot per value in the
                // row.
                double[][] res = new double[3][row.getData().length];

                for (jj = 0; jj < row.getData().length; jj++)
                {
                    try
                    {
                        ChartValueSet data2 = row.getData()[jj];
                        res[0][jj] = data2.getDouble(0);
                        res[1][jj] = data2.getDouble(1);
                        res[2][jj] = data2.getDouble(2);
                    }
                    catch (Exception e)
                    {
                        DebugTrap.check();
                        String msg = "Error reading data[" + ii + "], row: " + row.getRowTitle() + ", column: " + jj;
                        for (int ii2 = 0; ii2 < row.getData()[jj].getLength(); ii2++)
                            msg += ", data[" + ii2 + "]: " + row.getData()[jj].getObject(ii2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }

                // Every row becomes its own series. Unlike the XY builders, rows with the same
                // title are not merged.
                ds1.addSeries(row.getRowTitle(), res);
            }
        }
        return ds1;
    }


    /**
     * Creates a contour dataset from the first row found, optionally with the X being a date.
     * Columns 0, 1 and 2 hold the x, y and z values.
     *
     * @param data    The graphs to read.
     * @param isXDate true if the x values are dates.
     *
     * @return The dataset, or null if there is no row.
     */

    public static XYZDataset contourDataset(final ChartGraph[] data, final boolean isXDate) throws DataSourceException
    {
        DebugTrap.checkIf(isXDate);

        for (int ii = 0; ii < data.length; ii++)
        {
            Iterator rit = data[ii].rowIterator();
            // Graphs with no rows are skipped. The first row of the first non-empty graph is the
            // only data used, and everything else is ignored.
            if (!rit.hasNext())
                continue;

            ChartRowSet row = (ChartRowSet) rit.next();
            Double[] rrow = null;
            Date[] drow = null;
            // Only one of drow or rrow is allocated, depending on isXDate; the other stays null.
            if (isXDate)
                drow = new Date[row.getData().length];
            else
                rrow = new Double[row.getData().length];
            Double[] drow2 = new Double[row.getData().length];
            Double[] drow3 = new Double[row.getData().length];

            // Unlike the other builders, read errors here propagate without added row context.
            for (int jj = 0; jj < row.getData().length; jj++)
            {
                ChartValueSet data2 = row.getData()[jj];
                if (isXDate)
                    drow[jj] = data2.getDate(0);
                else
                    rrow[jj] = new Double(data2.getDouble(0));
                drow2[jj] = new Double(data2.getDouble(1));
                drow3[jj] = new Double(data2.getDouble(2));
            }

            if (isXDate)
                return new DefaultContourDataset(row.getRowTitle(), drow, drow2, drow3);
            return new DefaultContourDataset(row.getRowTitle(), rrow, drow2, drow3);
        }

        // If no graph has a row, the result is null.
        return null;

    }

    static Class classForName(final String cls)
    {
        try
        {
            // Turns the checked ClassNotFoundException into an Error that keeps the cause, so
            // periodClass need not declare it.
            return Class.forName(cls);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
