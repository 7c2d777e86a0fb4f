/*
 * Turns the chart's graph data into JFreeChart datasets. createDatasets groups graphs that share a
 * type and index, then picks one builder from the graph type, the first graph's column count, the
 * axis type and a stacked option. Each builder walks every series of every graph in the group and
 * every point in that series. Most builders stop at the first point that cannot be read and throw
 * a DataSourceException with code 22 that names the graph position, the series and the point and
 * keeps the cause. The two time builders share periodClass, which keeps the loaded JFreeChart
 * period classes in static fields after first use.
 */
package net.evsavo.chart.jfreechart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartPoint;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.Check;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ChartTag;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.contour.DefaultContourDataset;
import org.jfree.data.general.CombinedDataset;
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
 * Holds only static builders; the static Class fields below are filled lazily by periodClass.
 */
public class JFreeChartDatasets {
    /**
     * Cache of period classes. Each stays null until periodClass first needs it and is then set by
     * loadClass; all callers share the cache.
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
     * Not meant to be instantiated; every member is static.
     */
    private JFreeChartDatasets() {
    }


    /**
     * Build the JFreeChart datasets from the chart data and the chart tag.
     *
     * @param graph     the data of all graphs in the chart.
     * @param graphData the chart tag holding the graph settings.
     * @return one entry per dataset; graphs of the same type and index share one.
     * @throws DataSourceException if the data can not be read.
     */
    public static ChartGraphData[] createDatasets(ChartDataSet graph, ChartTag graphData) throws DataSourceException {
        // Works on a local copy of the array, so nulling merged graphs below changes only this
        // copy and not the array returned by graph.graphs().
        GraphDataSet[] graphs = new GraphDataSet[graph.graphs().length];
        for (int i = 0; i < graphs.length; i++)
            graphs[i] = graph.graphs()[i];

        // Collects one ChartGraphData per group, in the order each group's first graph appears.
        java.util.ArrayList dataSets = new java.util.ArrayList();
        for (int i = 0; i < graphs.length; i++) {
            // A null entry is a graph already merged into an earlier group, or one that was
            // absent, and is skipped.
            if (graphs[i] == null)
                continue;
            ChartGraphData type = new ChartGraphData(graphData, i);
            // The scan starts at 0, so graph i matches itself, joins its own group and is nulled.
            // Earlier entries are already null, because each earlier pass nulled its own graph.
            for (int ii = 0; ii < graphs.length; ii++) {
                if (graphs[ii] == null)
                    continue;
                ChartGraphData type2 = new ChartGraphData(graphData, ii);
                // Graphs merge only if both the type string and the index match. For example, two
                // graphs of type "pie" with index 0 share one dataset, while a third "pie" graph
                // with index 1 gets its own.
                if (type.getType().equals(type2.getType()) && (type.getIndex() == type2.getIndex())) {
                    // two of the same type, one dataset
                    type.addGraph(graphs[ii]);
                    graphs[ii] = null;
                }
            }

            GraphDataSet[] parts = type.getGraphs();
            // Only the first graph's column count steers the choice below; parts is never empty
            // because graph i always joins its own group.
            int columnCount = parts[0].columnCount();
            // The branch order matters. A stock type or more than four columns wins over
            // everything else, so a pie graph with five columns still gets a high-low dataset.
            // Four columns gives an XYZ dataset unless the type is surface.
            if (type.getType().equals("stock") || columnCount > 4) {
                type.setDataset(highLowDataset(parts));
                dataSets.add(type);
            }
            else if (type.getType().equals("surface")) {
                Check.check();
                // A date axis type makes the contour use dates for x.
                type.setDataset(contourDataset(parts, type.getAxisType().equals("date")));
                dataSets.add(type);
            }
            else if (type.getType().equals("bubble") || columnCount == 4) {
                type.setDataset(xyzDataset(parts));
                dataSets.add(type);
            }
            else if (type.getType().equals("pie") || type.getType().equals("doughnut")) {
                type.setDataset(pieDataset(parts));
                dataSets.add(type);
            }
            else if (type.getAxisType().equals("number")) {
                // Any options string that contains "stacked" selects the table variant, whose
                // series share one set of x values.
                if (type.getOptions().indexOf("stacked") == -1) {
                    type.setDataset(xySeriesDataset(parts));
                    dataSets.add(type);
                }
                else {
                    type.setDataset(tableXYDataset(parts));
                    dataSets.add(type);
                }
            }
            else if (type.getAxisType().equals("date")) {
                // The period name is the date attribute built from the pattern with i and 0, and
                // it is used for every graph in the group. Null or empty gives days (see
                // periodClass).
                String dateFmt = graphData.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-date", i, 0));
                if (type.getOptions().indexOf("stacked") == -1) {
                    type.setDataset(timeSeriesDataset(parts, dateFmt));
                    dataSets.add(type);
                }
                else {
                    type.setDataset(timeTableDataset(parts, dateFmt));
                    dataSets.add(type);
                }
            }
            else {
                // Category data is always built here with the series name as the row key, never
                // the dateAxis variant.
                type.setDataset(categoryDataset(parts, false));
                dataSets.add(type);
            }
        }

        return (ChartGraphData[]) dataSets.toArray(new ChartGraphData[dataSets.size()]);
    }

    /**
     * Create a JFreeChart dataset using CategoryDataset.addValue().
     *
     * @param graphSamples the graphs to read the series from.
     * @param dateAxis     true to use the category as the row key and the series name as the column key.
     * @return DefaultCategoryDataset
     */
    public static CategoryDataset categoryDataset(GraphDataSet[] graphSamples, boolean dateAxis) throws DataSourceException {
        DefaultCategoryDataset ds = new DefaultCategoryDataset();
        for (int ii = 0; ii < graphSamples.length; ii++) {
            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        ChartPoint pt = series.getPoints()[iiPoint];
                        // A null first column becomes the empty category "" rather than failing;
                        // the second column is the value.
                        String category = (pt.getValue(0) == null) ? "" : pt.getValue(0).toString();
                        Number val = pt.getNumber(1);
                        // Example of the swapped keys: a point ("Q1", 5) in series "Sales" sets
                        // the value 5 at row "Sales", column "Q1". A repeated row and column pair
                        // overwrites the earlier value.
                        if (dateAxis)
                            ds.addValue(val, category, series.getName());
                        else
                            // jfreechart puts the master key (row) as the category and the series name as the series.
                            // thus, we switch category and series name.
                            ds.addValue(val, (series.getName() == null) ? "" : series.getName(), category);
                    }
                    catch (Exception ex) {
                        // Any failure on one point stops the whole build. The message lists every
                        // column of the failing point, and the cause is kept with code 22.
                        String msg = "Error reading data[" + ii + "], series: " + series.getName() + ", point: " + iiPoint;
                        for (int jj = 0; jj < series.getPoints()[iiPoint].size(); jj++)
                            msg += ", data[" + jj + "]: " + series.getPoints()[iiPoint].getValue(jj);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * Create a JFreeChart dataset using XYSeries.addOrUpdate().
     *
     * @param graphSamples the graphs to read the series from.
     * @return XYSeriesCollection
     * @throws DataSourceException if a point can not be read.
     */
    public static XYDataset xySeriesDataset(GraphDataSet[] graphSamples) throws DataSourceException {
        XYSeriesCollection ds = new XYSeriesCollection();
        for (int ii = 0; ii < graphSamples.length; ii++) {
            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                boolean addToDS = true;
                XYSeries dataSeries = null;
                // Series with the same name in different graphs of the group are merged into one
                // XYSeries. A null name never equals an existing key, so each null-named series
                // gets its own new series keyed "".
                for (Iterator iiSeriesItr = ds.getSeries().iterator(); iiSeriesItr.hasNext();) {
                    XYSeries tsTmp = (XYSeries) iiSeriesItr.next();
                    if (tsTmp.getKey().equals(series.getName())) {
                        dataSeries = tsTmp;
                        addToDS = false;
                        break;
                    }
                }
                if (dataSeries == null) {
                    String sName = series.getName();
                    dataSeries = new XYSeries(sName == null ? "" : sName);
                }

                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        // Column 0 is x and column 1 is y.
                        dataSeries.addOrUpdate(series.getPoints()[iiPoint].getNumber(0), series.getPoints()[iiPoint].getNumber(1));
                    }
                    catch (Exception ex) {
                        String msg = "Error reading data[" + ii + "], series: " + series.getName() + ", point: " + iiPoint;
                        for (int jj = 0; jj < series.getPoints()[iiPoint].size(); jj++)
                            msg += ", data[" + jj + "]: " + series.getPoints()[iiPoint].getValue(jj);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }

                // A reused series is already in the collection and must not be added twice.
                if (addToDS)
                    ds.addSeries(dataSeries);
            }
        }
        // A group without any series yields an empty collection, not null.
        return ds;
    }

    /**
     * Create a JFreeChart dataset using DefaultTableXYDataset.addSeries().
     *
     * @param graphSamples the graphs to read the series from.
     * @return DefaultTableXYDataset
     * @throws DataSourceException if a point can not be read.
     */
    public static TableXYDataset tableXYDataset(GraphDataSet[] graphSamples) throws DataSourceException {
        DefaultTableXYDataset ds = new DefaultTableXYDataset();
        for (int ii = 0; ii < graphSamples.length; ii++) {
            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                boolean addToDS = true;
                XYSeries dataSeries = null;
                // Same merging by name as in xySeriesDataset, using index access on the table
                // dataset.
                for (int ss = 0; ss < ds.getSeriesCount(); ss++) {
                    XYSeries tsTmp = ds.getSeries(ss);
                    if (tsTmp.getKey().equals(series.getName())) {
                        dataSeries = tsTmp;
                        addToDS = false;
                        break;
                    }
                }
                // The new series is sorted and allows no duplicate x values, because
                // DefaultTableXYDataset rejects series that allow duplicates. With duplicates off,
                // addOrUpdate replaces the y of an x that is already present.
                if (dataSeries == null)
                    dataSeries = new XYSeries((series.getName() == null ? "" : series.getName()), true, false);

                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        dataSeries.addOrUpdate(series.getPoints()[iiPoint].getNumber(0), series.getPoints()[iiPoint].getNumber(1));
                    }
                    catch (Exception ex) {
                        String msg = "Error reading data[" + ii + "], series: " + series.getName() + ", point: " + iiPoint;
                        for (int jj = 0; jj < series.getPoints()[iiPoint].size(); jj++)
                            msg += ", data[" + jj + "]: " + series.getPoints()[iiPoint].getValue(jj);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }

                if (addToDS)
                    ds.addSeries(dataSeries);
            }
        }
        return ds;
    }

    /**
     * Create a JFreeChart dataset using TimeSeries.addOrUpdate().
     *
     * @param graphSamples the graphs to read the series from.
     * @param period       one of the following: MILLISECOND SECOND MINUTE HOUR DAY WEEK MONTH QUARTER YEAR
     * @return TimeSeriesCollection
     * @throws DataSourceException if a point can not be read.
     */
    public static IntervalXYDataset timeSeriesDataset(GraphDataSet[] graphSamples, String period) throws DataSourceException {
        // The period is resolved before any point is read, so a bad period name fails with code 21
        // even when there is no data.
        Class periodClass = periodClass(period);

        TimeSeriesCollection ds = new TimeSeriesCollection();
        // Periods are built in the JVM default time zone, so the same date may fall into a
        // different day or hour on a machine with another zone.
        TimeZone zone = TimeZone.getDefault();
        for (int ii = 0; ii < graphSamples.length; ii++) {

            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                boolean addToDS = true;
                // The lookup by series name joins same-named series across the graphs of the
                // group.
                TimeSeries tsFinal = ds.getSeries(series.getName());
                if (tsFinal != null)
                    addToDS = false;
                else {
                    String sName = series.getName();
                    tsFinal = new TimeSeries(sName == null ? "" : sName);
                }

                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        Date dt = series.getPoints()[iiPoint].getDate(0);
                        // This exception is thrown inside the try, so the catch below wraps it
                        // again as code 22, with it as the cause.
                        if (dt == null) {
                            throw new DataSourceException("null date value - not allowed for a date axis", 4);
                        }
                        // Each date is widened to the period that contains it. With MONTH, points
                        // on the 3rd and the 20th of one month map to the same Month, and
                        // addOrUpdate keeps the later value.
                        tsFinal.addOrUpdate(RegularTimePeriod.createInstance(periodClass, dt, zone), series.getPoints()[iiPoint].getNumber(1));
                    }
                    catch (Exception ex) {
                        Check.check();
                        String msg = "Error reading data[" + ii + "], series: " + series.getName() + ", point: " + iiPoint;
                        for (int jj = 0; jj < series.getPoints()[iiPoint].size(); jj++)
                            msg += ", data[" + jj + "]: " + series.getPoints()[iiPoint].getValue(jj);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }

                if (addToDS)
                    ds.addSeries(tsFinal);
            }
        }
        return ds;
    }

    /**
     * Create a JFreeChart dataset using TimeTableXYDataset.add().
     *
     * @param graphSamples the graphs to read the series from.
     * @param period       one of the following: MILLISECOND SECOND MINUTE HOUR DAY WEEK MONTH QUARTER YEAR
     * @return TimeTableXYDataset
     * @throws DataSourceException if a point can not be read.
     */
    public static TimeTableXYDataset timeTableDataset(GraphDataSet[] graphSamples, String period) throws DataSourceException {
        Class periodClass = periodClass(period);

        TimeTableXYDataset ds = new TimeTableXYDataset();
        TimeZone zone = TimeZone.getDefault();
        for (int ii = 0; ii < graphSamples.length; ii++) {

            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                // No lookup is needed here: the series name is passed with each value, so
                // same-named series from different graphs share one series in the table.
                String sName = series.getName();

                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        Date dt = series.getPoints()[iiPoint].getDate(0);
                        if (dt == null) {
                            throw new DataSourceException("null date value - not allowed for a date axis", 4);
                        }
                        // The y value is read as a double here, not as a Number. A value already
                        // stored for this period and series is replaced.
                        ds.add(RegularTimePeriod.createInstance(periodClass, dt, zone), series.getPoints()[iiPoint].getDouble(1), sName);
                    }
                    catch (Exception ex) {
                        Check.check();
                        String msg = "Error reading data[" + ii + "], series: " + sName + ", point: " + iiPoint;
                        for (int jj = 0; jj < series.getPoints()[iiPoint].size(); jj++)
                            msg += ", data[" + jj + "]: " + series.getPoints()[iiPoint].getValue(jj);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * returns the period class of the type given.
     *
     * @param period the period type.  - one of the following: MILLISECOND SECOND MINUTE HOUR DAY WEEK MONTH QUARTER YEAR;
     *               null or empty gives DAY.
     * @return the class of the period
     * @throws DataSourceException if the period string is not valid
     */
    public static Class periodClass(String period) throws DataSourceException {
        Class periodClass;
        // Null or empty defaults to Day.
        if (period == null || period.length() == 0)
            periodClass = dayClass == null ? (dayClass = loadClass("org.jfree.data.time.Day")) : dayClass;
        else {
            // Matching ignores case, so "week" and "Week" both give Week.
            period = period.toUpperCase();
            // Each class is loaded by name on first use and kept in its static field, so later
            // calls skip Class.forName. Any other name, such as "DAYS", throws with code 21.
            if (period.equals("MILLISECOND"))
                periodClass = millisecondClass == null ? (millisecondClass = loadClass("org.jfree.data.time.Millisecond")) : millisecondClass;
            else if (period.equals("SECOND"))
                periodClass = secondClass == null ? (secondClass = loadClass("org.jfree.data.time.Second")) : secondClass;
            else if (period.equals("MINUTE"))
                periodClass = minuteClass == null ? (minuteClass = loadClass("org.jfree.data.time.Minute")) : minuteClass;
            else if (period.equals("HOUR"))
                periodClass = hourClass == null ? (hourClass = loadClass("org.jfree.data.time.Hour")) : hourClass;
            else if (period.equals("DAY"))
                periodClass = dayClass == null ? (dayClass = loadClass("org.jfree.data.time.Day")) : dayClass;
            else if (period.equals("WEEK"))
                periodClass = weekClass == null ? (weekClass = loadClass("org.jfree.data.time.Week")) : weekClass;
            else if (period.equals("MONTH"))
                periodClass = monthClass == null ? (monthClass = loadClass("org.jfree.data.time.Month")) : monthClass;
            else if (period.equals("QUARTER"))
                periodClass = quarterClass == null ? (quarterClass = loadClass("org.jfree.data.time.Quarter")) : quarterClass;
            else if (period.equals("YEAR"))
                periodClass = yearClass == null ? (yearClass = loadClass("org.jfree.data.time.Year")) : yearClass;
            else
                throw new DataSourceException("date='" + period + "' not supported", 21);
        }
        return periodClass;
    }

    /**
     * Create a JFreeChart dataset using the PieDataset interface.
     *
     * @param graphSamples the graphs to read the series from.
     * @return DefaultPieDataset
     * @throws DataSourceException if a point can not be read.
     */
    public static PieDataset pieDataset(GraphDataSet[] graphSamples) throws DataSourceException {
        DefaultPieDataset ds = new DefaultPieDataset();
        for (int ii = 0; ii < graphSamples.length; ii++) {
            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        // Column 0 as text is the slice key and column 1 is its value. setValue
                        // replaces an existing key, so a key repeated across points, series or
                        // graphs keeps only its last value. A null first column fails here and is
                        // reported.
                        ds.setValue(series.getPoints()[iiPoint].getValue(0).toString(), series.getPoints()[iiPoint].getNumber(1));
                    }
                    catch (Exception ex) {
                        String msg = "Error reading data[" + ii + "], series: " + series.getName() + ", point: " + iiPoint;
                        // Only the first column goes into the message, and only when the point has
                        // at least one column.
                        if (series.getPoints()[iiPoint].size() >= 1)
                            msg += ", data[0]: " + series.getPoints()[iiPoint].getValue(0);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }
            }
        }
        return ds;
    }

    /**
     * Create a JFreeChart dataset using the HighLowDataset interface.
     * The series type lists the columns after the date (o, h, l, c, v); empty means "hlc".
     *
     * @param graphSamples the graphs to read the series from.
     * @return a CombinedDataset with one DefaultHighLowDataset per series.
     * @throws DataSourceException if a point can not be read.
     */
    public static CombinedDataset highLowDataset(GraphDataSet[] graphSamples) throws DataSourceException {
        // CombinedDataset joins the per-series high-low datasets into one result.
        CombinedDataset ds = new CombinedDataset();
        for (int ii = 0; ii < graphSamples.length; ii++) {
            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                // The series type selects which columns follow the date; an empty type means
                // "hlc".
                String type = series.getType().toLowerCase();
                if (type.length() == 0)
                    type = "hlc";
                // All six arrays have one slot per point and are passed side by side to the
                // dataset.
                Date[] dts = new Date[series.getPoints().length];
                double[] high = new double[series.getPoints().length];
                double[] low = new double[series.getPoints().length];
                double[] open = new double[series.getPoints().length];
                double[] close = new double[series.getPoints().length];
                double[] volume = new double[series.getPoints().length];
                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        // index walks the columns. The date is column 0, and each letter present
                        // in the type takes the next column in the fixed order o, h, l, c, v,
                        // whatever the order of the letters in the string. For "hlc", high, low
                        // and close come from columns 1 to 3, and open and volume stay 0.0. For
                        // "ohlcv", the five values come from columns 1 to 5.
                        int index = 0;
                        ChartPoint pt = series.getPoints()[iiPoint];
                        dts[iiPoint] = pt.getDate(index++);
                        open[iiPoint] = (type.indexOf('o') != -1) ? pt.getDouble(index++) : 0.0;
                        high[iiPoint] = (type.indexOf('h') != -1) ? pt.getDouble(index++) : 0.0;
                        low[iiPoint] = (type.indexOf('l') != -1) ? pt.getDouble(index++) : 0.0;
                        close[iiPoint] = (type.indexOf('c') != -1) ? pt.getDouble(index++) : 0.0;
                        // Volume is the last column, so index is not advanced after it.
                        volume[iiPoint] = (type.indexOf('v') != -1) ? pt.getDouble(index) : 0.0;
                    }
                    catch (Exception ex) {
                        String msg = "Error reading data[" + ii + "], series: " + series.getName() + ", point: " + iiPoint;
                        for (int jj = 0; jj < series.getPoints()[iiPoint].size(); jj++)
                            msg += ", data[" + jj + "]: " + series.getPoints()[iiPoint].getValue(jj);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }
                // Each series becomes its own DefaultHighLowDataset, named by the series name,
                // inside the combined dataset.
                ds.add(new DefaultHighLowDataset(series.getName(), dts, high, low, open, close, volume));
            }
        }

        return ds;
    }

    /**
     * Create a JFreeChart dataset (XYZ) using the XYZDataset interface.
     *
     * @param graphSamples the graphs to read the series from.
     * @return the XYZ dataset with one series per chart series.
     * @throws DataSourceException if a point can not be read.
     */
    public static XYZDataset xyzDataset(GraphDataSet[] graphSamples) throws DataSourceException {
        // XYZDatasetBuilder collects the named series arrays and is itself returned as the
        // XYZDataset.
        XYZDatasetBuilder ds = new XYZDatasetBuilder();
        for (int ii = 0; ii < graphSamples.length; ii++) {
            for (Iterator iiSeries = graphSamples[ii].seriesIterator(); iiSeries.hasNext();) {
                ChartSeries series = (ChartSeries) iiSeries.next();
                // data[0] holds the x values, data[1] the y values and data[2] the z values, each
                // indexed by point and read from point columns 0, 1 and 2.
                double[][] data = new double[3][series.getPoints().length];
                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    try {
                        ChartPoint pt = series.getPoints()[iiPoint];
                        data[0][iiPoint] = pt.getDouble(0);
                        data[1][iiPoint] = pt.getDouble(1);
                        data[2][iiPoint] = pt.getDouble(2);
                    }
                    catch (Exception ex) {
                        Check.check();
                        String msg = "Error reading data[" + ii + "], series: " + series.getName() + ", point: " + iiPoint;
                        for (int jj = 0; jj < series.getPoints()[iiPoint].size(); jj++)
                            msg += ", data[" + jj + "]: " + series.getPoints()[iiPoint].getValue(jj);
                        throw new DataSourceException(msg, ex, 22);
                    }
                }
                // Each chart series is added under its own name.
                ds.add(series.getName(), data);
            }
        }

        return ds;
    }

    /**
     * Create a JFreeChart contour dataset (XYZ) from the first series found.
     *
     * @param graphSamples the graphs to read the series from.
     * @param dateAxis     true if the x axis is a date axis.
     * @return the contour dataset, or null if there is no series.
     * @throws DataSourceException if the data can not be read.
     */
    public static XYZDataset contourDataset(GraphDataSet[] graphSamples, boolean dateAxis) throws DataSourceException {
        Check.check(dateAxis);
        // Only the first series of the first graph that has any series is used. The method returns
        // inside the loop, so all other series and graphs are ignored.
        for (int ii = 0; ii < graphSamples.length; ii++) {
            for (Iterator s = graphSamples[ii].seriesIterator(); s.hasNext();) {
                ChartSeries series = (ChartSeries) s.next();
                Date[] dts = null;
                Double[] xseries = null;
                // Exactly one of dts and xseries is filled, chosen by dateAxis, and the matching
                // constructor is used below.
                if (dateAxis)
                    dts = new Date[series.getPoints().length];
                else
                    xseries = new Double[series.getPoints().length];
                Double[] yseries = new Double[series.getPoints().length];
                Double[] zdata = new Double[series.getPoints().length];
                // There is no try block here, so a read failure propagates as thrown, without the
                // point details the other builders add.
                for (int iiPoint = 0; iiPoint < series.getPoints().length; iiPoint++) {
                    ChartPoint pt = series.getPoints()[iiPoint];
                    if (dateAxis)
                        dts[iiPoint] = pt.getDate(0);
                    else
                        xseries[iiPoint] = new Double(pt.getDouble(0));
                    yseries[iiPoint] = new Double(pt.getDouble(1));
                    zdata[iiPoint] = new Double(pt.getDouble(2));
                }
                if (dateAxis)
                    return new DefaultContourDataset(series.getName(), dts, yseries, zdata);
                else
                    return new DefaultContourDataset(series.getName(), xseries, yseries, zdata);
            }
        }

        // Reached only when no graph has a series.
        return null;
    }

    static Class loadClass(String className) {
        try {
            // Class.forName loads the class with the class loader of this class.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing JFreeChart class becomes an unchecked NoClassDefFoundError that carries
            // the original exception as its cause, so periodClass need not declare it.
            NoClassDefFoundError t = new NoClassDefFoundError();
            throw (NoClassDefFoundError) t.initCause(e);
        }
    }
}
