/*
 * Turns the series of a ChartDataSet into JFreeChart datasets. buildGraphs groups series that
 * share a graph type and an axis side into one GraphSpec. It then picks a builder from the type,
 * the value count per point and the data type. Each builder walks every row set of every series in
 * the group and reads values by position. Read errors in every builder except the contour one are
 * rethrown as a DataSourceException with code 22, whose message lists the series index, row title,
 * column and all values of the failing point. The date builders map a date unit name to a
 * JFreeChart period class, which is cached in static fields.
 */
package net.evsavo.chart.jfreechart;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRowSet;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ChartValueSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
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

public class DatasetBuilder {

    /**
     * Private constructor to prevent instantiation.
     */
    private DatasetBuilder()
    {
    }

    /**
     * Groups the graphs of the data set by type and axis and builds a dataset for each group.
     */
    public static GraphSpec[] buildGraphs(ChartDataSet data, ChartTag colTag)
            throws DataSourceException
    {
        int i, j;

        // Works on a copy of the graphs array so that grouped entries can be set to null without
        // touching the data set. A null entry marks a series already placed in an earlier group.
        net.evsavo.chart.ChartSeries[] items = new net.evsavo.chart.ChartSeries[data.graphs().length];
        for (i = 0; i < items.length; i++)
            items[i] = data.graphs()[i];

        ArrayList al = new ArrayList();
        for (i = 0; i < items.length; i++) {
            if (items[i] == null)
                continue;

            // This GraphSpec is first used only to compare type and axis. Every earlier entry is
            // null by now, so the first series added to it is series i itself, reached when j ==
            // i.
            GraphSpec gs = new GraphSpec(colTag, i);

            // all items of same type (and left/right axis) together
            for (j = 0; j < items.length; j++) {
                if (items[j] == null)
                    continue;
                GraphSpec gs2 = new GraphSpec(colTag, j);
                // A series joins the group only when both its type string and its left/right axis
                // choice match. For example, two line graphs on the left axis share one dataset,
                // while a line graph on the right axis starts its own group.
                if (!gs.getType().equals(gs2.getType()) || gs.isLeftAxis() != gs2.isLeftAxis())
                    continue;
                gs.addItem(items[j]);
                // Clearing the entry stops it from being grouped again or starting its own group
                // in a later outer pass.
                items[j] = null;
            }

            ChartSeries[] items2 = gs.getItems();
            // The value count of the group's first series picks the builder for the whole group.
            // The tests below run in a fixed order, so more than four values always gives a
            // high/low dataset, and surface is checked before the four-value rule. For example, a
            // line graph with four values per point lands in the x/y/z builder.
            int itemCount = items2[0].getCount();
            // stock charts, or more than 4 values per point
            if (gs.getType().equals("stock") || itemCount > 4) {
                gs.setDataset(createHighLowDataset(items2));
                al.add(gs);
            }
            else if (gs.getType().equals("surface")) {
                TraceException.trace();
                // The x values of a surface are read as dates only when the group's data type is
                // "date".
                gs.setDataset(createContourDataset(items2, gs.getDataType().equals("date")));
                al.add(gs);
            }
            else if (gs.getType().equals("bubble") || (itemCount == 4)) {
                gs.setDataset(createXYZDataset(items2));
                al.add(gs);
            }
            else if (gs.getType().equals("pie") || gs.getType().equals("doughnut")) {
                gs.setDataset(createPieDataset(items2));
                al.add(gs);
            }
            else if (gs.getDataType().equals("number")) {
                // Without a "stacked" option, number data go to an XYSeriesCollection. With it,
                // they go to a TableXYDataset, whose series share their x values.
                if (gs.getOptions().indexOf("stacked") == -1) {    // normal type
                    XYDataset dd = addOrUpdate(items2);
                    gs.setDataset(dd);
                    al.add(gs);
                }
                else {                  // stacked
                    TableXYDataset dd = addSeries(items2);
                    gs.setDataset(dd);
                    al.add(gs);
                }
            }
            else if (gs.getDataType().equals("date")) {
                // The period unit is read from the attribute built from index i and 0, so the
                // group's first series sets the unit for every series in the group.
                String dateType = colTag.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-date", i, 0));
                if (gs.getOptions().indexOf("stacked") == -1) {    // normal type
                    IntervalXYDataset dd = addValue(items2, dateType);
                    gs.setDataset(dd);
                    al.add(gs);
                }
                else { // stacked
                    TimeTableXYDataset dd = append(items2, dateType);
                    gs.setDataset(dd);
                    al.add(gs);
                }
            }
            else {
                // Reached by any remaining type with at most three values per point whose data
                // type is neither number nor date. Row titles become the row keys.
                gs.setDataset(add(items2, false));
                al.add(gs);
            }
        }
        // Holds one GraphSpec per group, in the order in which each group's first series appears.
        return (GraphSpec[]) al.toArray(new GraphSpec[al.size()]);
    }

    /**
     * Adds the rows of the given series to a category dataset.
     */
    static public CategoryDataset add(ChartSeries[] items, boolean seriesFirst)
            throws DataSourceException
    {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        ChartValueSet values;
        String key;

        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();
                for (int j = 0; j < data.getData().length; j++) {
                    try {
                        values = data.getData()[j];
                        // A null first value becomes the empty key so that addValue gets a
                        // non-null key. The second value is the plotted number.
                        key = values.getObject(0) == null ? "" : values.getObject(0).toString();
                        // seriesFirst swaps the keys. True makes the first value the row key and
                        // the row title the column key, while false does the reverse and turns a
                        // null title into "". For example, row "Sales" with point ("Q1", 5) gives
                        // row "Q1" and column "Sales" when true.
                        if (seriesFirst)
                            dataset.addValue(values.getNumber(1), key, data.getRowTitle());
                        else
                            dataset.addValue(values.getNumber(1), data.getRowTitle() == null ? "" : data.getRowTitle(), key);
                    }
                    catch (Exception e) {
                        // Any failure in reading the point, including a DataSourceException from
                        // getNumber, is wrapped here with the original exception kept as the
                        // cause.
                        String msg = "Error reading data[" + i + "], row: " + data.getRowTitle() + ", column: " + j;
                        for (int j2 = 0; j2 < data.getData()[j].getLength(); j2++)
                            msg += ", data[" + j2 + "]: " + data.getData()[j].getObject(j2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
            }
        }
        return dataset;
    }

    /**
     * Builds an x/y dataset from the first two values of each point. Rows that share a title are
     * merged into one series, so the same title appearing in two series of the group yields a
     * single line.
     */
    static public XYDataset addOrUpdate(ChartSeries[] items)
            throws DataSourceException
    {
        XYSeriesCollection dataset = new XYSeriesCollection();

        XYSeries series;
        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();

                // do we already have this series
                boolean add;
                series = null;
                // Linear search over the collection's series, matching on key against the row
                // title.
                for (Iterator it2 = dataset.getSeries().iterator(); it2.hasNext();) {
                    XYSeries series2 = (XYSeries) it2.next();
                    if (series2.getKey().equals(data.getRowTitle())) {
                        series = series2;
                        break;
                    }
                }
                // A new series is added to the collection only after all its points are in. A
                // series that was found is already in the collection and is filled in place.
                add = series == null;
                if (series == null)
                    series = new XYSeries(data.getRowTitle() == null ? "" : data.getRowTitle());

                for (int j = 0; j < data.getData().length; j++) {
                    try {
                        // addOrUpdate replaces the y value of an x that is already present, so a
                        // repeated x keeps the last value. For example, points (1,5) then (1,7)
                        // leave (1,7).
                        series.addOrUpdate(data.getData()[j].getNumber(0), data.getData()[j].getNumber(1));
                    }
                    catch (Exception e) {
                        String msg = "Error reading data[" + i + "], row: " + data.getRowTitle() + ", column: " + j;
                        for (int j2 = 0; j2 < data.getData()[j].getLength(); j2++)
                            msg += ", data[" + j2 + "]: " + data.getData()[j].getObject(j2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
                if (add)
                    dataset.addSeries(series);
            }
        }
        return dataset;
    }

    /**
     * Works the same way as addOrUpdate but fills a DefaultTableXYDataset, which is used for
     * stacked number graphs.
     */
    static public TableXYDataset addSeries(ChartSeries[] items)
            throws DataSourceException
    {
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();

        XYSeries series;
        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();

                // do we already have this series
                boolean add;
                series = null;
                for (int i2 = 0; i2 < dataset.getSeriesCount(); i2++) {
                    XYSeries series2 = dataset.getSeries(i2);
                    if (series2.getKey().equals(data.getRowTitle())) {
                        series = series2;
                        break;
                    }
                }
                add = series == null;
                if (series == null)
                    series = new XYSeries(data.getRowTitle() == null ? "" : data.getRowTitle(), true, false);

                for (int j = 0; j < data.getData().length; j++) {
                    try {
                        series.addOrUpdate(data.getData()[j].getNumber(0), data.getData()[j].getNumber(1));
                    }
                    catch (Exception e) {
                        String msg = "Error reading data[" + i + "], row: " + data.getRowTitle() + ", column: " + j;
                        for (int j2 = 0; j2 < data.getData()[j].getLength(); j2++)
                            msg += ", data[" + j2 + "]: " + data.getData()[j].getObject(j2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
                if (add)
                    dataset.addSeries(series);
            }
        }
        return dataset;
    }

    /**
     * Builds a time series dataset. The first value of each point is a date mapped to a period of
     * the given unit, and the second is the value. Rows with the same title share one series.
     */
    static public IntervalXYDataset addValue(ChartSeries[] items, String dateType)
            throws DataSourceException
    {
        Class dateClass = getPeriodClass(dateType);

        TimeSeriesCollection dataset = new TimeSeriesCollection();
        // Periods are computed in the JVM default time zone, so the same date can fall into a
        // different day or hour under another zone setting.
        TimeZone tz = TimeZone.getDefault();

        TimeSeries series;
        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();

                // do we already have this series
                boolean add;
                // Lookup by key returns null for a title that has no series yet.
                series = dataset.getSeries(data.getRowTitle());
                add = series == null;
                if (series == null)
                    series = new TimeSeries(data.getRowTitle() == null ? "" : data.getRowTitle());

                for (int j = 0; j < data.getData().length; j++) {
                    try {
                        Date date = data.getData()[j].getDate(0);
                        // The null date is thrown inside the try, so it reaches the caller wrapped
                        // as code 22, with this code-4 exception as its cause.
                        if (date == null)
                            throw new DataSourceException("null date value - not allowed for a date axis", 4);
                        // Dates that fall into the same period overwrite each other. For example,
                        // with unit "MONTH", values on the 3rd and the 20th of one month leave
                        // only the later one.
                        series.addOrUpdate(RegularTimePeriod.createInstance(dateClass, date, tz), data.getData()[j].getNumber(1));
                    }
                    catch (Exception e) {
                        TraceException.trace();
                        String msg = "Error reading data[" + i + "], row: " + data.getRowTitle() + ", column: " + j;
                        for (int j2 = 0; j2 < data.getData()[j].getLength(); j2++)
                            msg += ", data[" + j2 + "]: " + data.getData()[j].getObject(j2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
                if (add)
                    dataset.addSeries(series);
            }
        }
        return dataset;
    }

    /**
     * Stacked time variant that writes every point straight into a TimeTableXYDataset under its
     * row title. No series lookup is needed, because rows with the same title land under the same
     * series name.
     */
    static public TimeTableXYDataset append(ChartSeries[] items, String dateType)
            throws DataSourceException
    {
        Class dateClass = getPeriodClass(dateType);

        TimeTableXYDataset dataset = new TimeTableXYDataset();
        TimeZone tz = TimeZone.getDefault();

        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();

                String seriesName = data.getRowTitle() == null ? "" : data.getRowTitle();
                for (int j = 0; j < data.getData().length; j++) {
                    try {
                        Date date = data.getData()[j].getDate(0);
                        if (date == null)
                            throw new DataSourceException("null date value - not allowed for a date axis", 4);
                        // Unlike addValue, this reads the value with getDouble, because the table
                        // dataset takes a primitive y value.
                        dataset.add(RegularTimePeriod.createInstance(dateClass, date, tz),
                                data.getData()[j].getDouble(1), seriesName);
                    }
                    catch (Exception e) {
                        TraceException.trace();
                        String msg = "Error reading data[" + i + "], row: " + seriesName + ", column: " + j;
                        for (int j2 = 0; j2 < data.getData()[j].getLength(); j2++)
                            msg += ", data[" + j2 + "]: " + data.getData()[j].getObject(j2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
            }
        }
        return dataset;
    }

    /**
     * Period classes cached after their first lookup. A null field means the class has not been
     * loaded yet.
     */
    static Class dayClass, millisecondClass, secondClass, minuteClass, hourClass, weekClass, monthClass, quarterClass, yearClass;

    /**
     * Maps a date unit name, in any letter case, to a RegularTimePeriod subclass. A null or empty
     * name gives Day, and an unknown name throws code 21. For example, "week" becomes "WEEK" and
     * returns Week.
     */
    static public Class getPeriodClass(String dateType)
            throws DataSourceException
    {
        if ((dateType == null) || (dateType.length() == 0))
            return dayClass == null ? (dayClass = loadClass("org.jfree.data.time.Day")) : dayClass;

        // Upper-casing makes the match case-insensitive, and the error message below shows this
        // upper-cased form.
        String str = dateType.toUpperCase();
        if (str.equals("MILLISECOND"))
            return millisecondClass == null ? (millisecondClass = loadClass("org.jfree.data.time.Millisecond")) : millisecondClass;
        if (str.equals("SECOND"))
            return secondClass == null ? (secondClass = loadClass("org.jfree.data.time.Second")) : secondClass;
        if (str.equals("MINUTE"))
            return minuteClass == null ? (minuteClass = loadClass("org.jfree.data.time.Minute")) : minuteClass;
        if (str.equals("HOUR"))
            return hourClass == null ? (hourClass = loadClass("org.jfree.data.time.Hour")) : hourClass;
        if (str.equals("DAY"))
            return dayClass == null ? (dayClass = loadClass("org.jfree.data.time.Day")) : dayClass;
        if (str.equals("WEEK"))
            return weekClass == null ? (weekClass = loadClass("org.jfree.data.time.Week")) : weekClass;
        if (str.equals("MONTH"))
            return monthClass == null ? (monthClass = loadClass("org.jfree.data.time.Month")) : monthClass;
        if (str.equals("QUARTER"))
            return quarterClass == null ? (quarterClass = loadClass("org.jfree.data.time.Quarter")) : quarterClass;
        if (str.equals("YEAR"))
            return yearClass == null ? (yearClass = loadClass("org.jfree.data.time.Year")) : yearClass;
        throw new DataSourceException ("date='" + str + "' not supported", 21);
    }

    /**
     * Makes one pie slice per point, with the first value's text as the key and the second value
     * as the size. Setting a key again replaces the earlier slice, even across rows and series.
     */
    static public PieDataset createPieDataset(ChartSeries[] items)
            throws DataSourceException
    {
        DefaultPieDataset dataset = new DefaultPieDataset();
        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();
                // j is declared outside the try so that the catch can report the failing column. A
                // null first value fails in toString and is reported there.
                int j = 0;
                try {
                    for (j = 0; j < data.getData().length; j++)
                        dataset.setValue(data.getData()[j].getObject(0).toString(), data.getData()[j].getNumber(1));
                }
                catch (Exception e) {
                    String msg = "Error reading data[" + i + "], row: " + data.getRowTitle() + ", column: " + j;
                    // Only the first value is added to the message, and only if the point has one.
                    if (data.getData()[j].getLength() >= 1)
                        msg += ", data[0]: " + data.getData()[j].getObject(0);
                    throw new DataSourceException(msg, e, 22);
                }
            }
        }
        return dataset;
    }

    /**
     * Each row becomes its own DefaultHighLowDataset, keyed by row title, and all of them are
     * collected into one CombinedDataset.
     */
    static public CombinedDataset createHighLowDataset(ChartSeries[] items)
            throws DataSourceException
    {
        CombinedDataset combinedSet = new CombinedDataset();

        DefaultHighLowDataset dataset;
        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();
                // The OHLCV letters name the fields present in each point, and any field not named
                // is set to 0. An empty string means high, low and close.
                String ohlcv = data.getOHLCV().toLowerCase();
                if (ohlcv.length() == 0)
                    ohlcv = "hlc";
                Date[] date = new Date[data.getData().length];
                double[] high = new double[data.getData().length];
                double[] low = new double[data.getData().length];
                double[] open = new double[data.getData().length];
                double[] close = new double[data.getData().length];
                double[] volume = new double[data.getData().length];

                for (int j = 0; j < data.getData().length; j++) {
                    try {
                        int idx = 0;
                        ChartValueSet arr = data.getData()[j];
                        // Values are consumed in the fixed order date, open, high, low, close,
                        // volume, skipping absent fields, whatever the letter order in the string.
                        // For example, "hlc" reads the date at 0, high at 1, low at 2 and close at
                        // 3, and leaves open and volume at 0.
                        date[j] = arr.getDate(idx++);
                        open[j] = (ohlcv.indexOf('o') == -1) ? 0 : arr.getDouble(idx++);
                        high[j] = (ohlcv.indexOf('h') == -1) ? 0 : arr.getDouble(idx++);
                        low[j] = (ohlcv.indexOf('l') == -1) ? 0 : arr.getDouble(idx++);
                        close[j] = (ohlcv.indexOf('c') == -1) ? 0 : arr.getDouble(idx++);
                        volume[j] = (ohlcv.indexOf('v') == -1) ? 0 : arr.getDouble(idx);
                    }
                    catch (Exception e) {
                        String msg = "Error reading data[" + i + "], row: " + data.getRowTitle() + ", column: " + j;
                        for (int j2 = 0; j2 < data.getData()[j].getLength(); j2++)
                            msg += ", data[" + j2 + "]: " + data.getData()[j].getObject(j2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
                // The arrays are passed in the constructor's order of high, low, open, close,
                // volume, which differs from the order in which they are read.
                dataset = new DefaultHighLowDataset(data.getRowTitle(), date, high, low, open, close, volume);
                combinedSet.add(dataset);
            }
        }
        return combinedSet;
    }

    /**
     * Builds an x/y/z dataset with one series per row.
     *
     * @return The x/y/z dataset.
     */
    public static XYZDataset createXYZDataset(ChartSeries[] items)
            throws DataSourceException
    {

        XYZDataSeries series = new XYZDataSeries();
        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();
                // Each row is passed to addSeries with its title and a 3 × n array: row 0 holds x,
                // row 1 holds y, row 2 holds z, and column j is point j. For example, points
                // (1,2,3) and (4,5,6) give {{1,4},{2,5},{3,6}}.
                double[][] raw = new double[3][data.getData().length];

                for (int j = 0; j < data.getData().length; j++) {
                    try {
                        ChartValueSet arr = data.getData()[j];
                        raw[0][j] = arr.getDouble(0);        // x
                        raw[1][j] = arr.getDouble(1);        // y
                        raw[2][j] = arr.getDouble(2);        // z
                    }
                    catch (Exception e) {
                        TraceException.trace();
                        String msg = "Error reading data[" + i + "], row: " + data.getRowTitle() + ", column: " + j;
                        for (int j2 = 0; j2 < data.getData()[j].getLength(); j2++)
                            msg += ", data[" + j2 + "]: " + data.getData()[j].getObject(j2);
                        throw new DataSourceException(msg, e, 22);
                    }
                }
                series.addSeries(data.getRowTitle(), raw);
            }
        }

        return series;
    }


    /**
     * Builds a contour dataset from the first row found.
     *
     * @return The contour dataset, or null if there are no rows.
     */
    public static XYZDataset createContourDataset(ChartSeries[] items,
                                                  boolean isDate)
            throws DataSourceException
    {
        TraceException.traceIf(isDate);
        for (int i = 0; i < items.length; i++) {
            for (Iterator it = items[i].getRows(); it.hasNext();) {
                ChartRowSet data = (ChartRowSet) it.next();

                // Only one x array is allocated, Date or Double, chosen by isDate. The other stays
                // null and is not read.
                Date[] xDate = null;
                Double[] x = null;
                if (isDate)
                    xDate = new Date[data.getData().length];
                else
                    x = new Double[data.getData().length];
                Double[] y = new Double[data.getData().length];
                Double[] z = new Double[data.getData().length];

                // There is no try here, so a bad value escapes as whatever getDate or getDouble
                // throws, without the position message the other builders add.
                for (int j = 0; j < data.getData().length; j++) {
                    ChartValueSet arr = data.getData()[j];
                    if (isDate)
                        xDate[j] = arr.getDate(0);        // x
                    else
                        x[j] = new Double(arr.getDouble(0));        // x
                    y[j] = new Double(arr.getDouble(1));        // y
                    z[j] = new Double(arr.getDouble(2));        // z
                }
                // Returns from inside the loops, so only the first row of the first series that
                // has rows is used, and all later rows and series are ignored.
                return isDate ? new DefaultContourDataset(data.getRowTitle(), xDate, y, z) :
                        new DefaultContourDataset(data.getRowTitle(), x, y, z);
            }
        }

        return null;
    }

    /**
     * Loads a class by name and turns a missing class into an unchecked NoClassDefFoundError with
     * the original exception as its cause. initCause returns Throwable, hence the cast.
     */
    static Class loadClass(final String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
