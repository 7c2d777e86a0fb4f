package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.format.DrawingReferences;
import net.evsavo.tags.ChartTag;

/**
 * Title: SampleChartDataSet<br>
 * Description: A ChartDataSet for a single graph; it always returns default/generic data.<br>
 */

public class SampleChartDataSet implements ChartDataSet {

    //Create some sample data series to match type of series supported.
    private static ChartValue lineSeriesOnePoint1 = new FrameworkChartPlotPoint(
            new Object[]{"category 1", new Integer(74)});
    private static ChartValue lineSeriesOnePoint2 = new FrameworkChartPlotPoint(
            new Object[]{"category 2", new Integer(44)});
    private static ChartValue lineSeriesTwoPoint1 = new FrameworkChartPlotPoint(
            new Object[]{"category 1", new Integer(42)});
    private static ChartValue lineSeriesTwoPoint2 = new FrameworkChartPlotPoint(
            new Object[]{"category 2", new Integer(74)});
    private static ChartValue lineSeriesThreePoint1 = new FrameworkChartPlotPoint(
            new Object[]{"category 1", new Integer(34)});
    private static ChartValue lineSeriesThreePoint2 = new FrameworkChartPlotPoint(
            new Object[]{"category 2", new Integer(32)});

    private static ChartValue barSeriesOnePoint1 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(1), new Double(40)});
    private static ChartValue barSeriesOnePoint2 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(2), new Double(26)});
    private static ChartValue barSeriesOnePoint3 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(3), new Double(34)});
    private static ChartValue barSeriesOnePoint4 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(4), new Double(42)});
    private static ChartValue barSeriesTwoPoint1 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(1), new Double(25)});
    private static ChartValue barSeriesTwoPoint2 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(2), new Double(41)});
    private static ChartValue barSeriesTwoPoint3 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(3), new Double(20)});
    private static ChartValue barSeriesTwoPoint4 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(4), new Double(28)});

    private static ChartValue pieSeriesPoint1 = new FrameworkChartPlotPoint(
            new Object[]{"category 1", new Integer(60)});
    private static ChartValue pieSeriesPoint2 = new FrameworkChartPlotPoint(
            new Object[]{"category 2", new Integer(23)});
    private static ChartValue pieSeriesPoint3 = new FrameworkChartPlotPoint(
            new Object[]{"category 3", new Integer(10)});
    private static ChartValue pieSeriesPoint4 = new FrameworkChartPlotPoint(
            new Object[]{"category 4", new Integer(7)});

    /**
     * Each point has three values, matching the X, Y, Z columns of surfaceColumns after the series
     * column.
     */
    private static ChartValue ohlcPoint1 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(1), new Double(14.0), new Double(13.1)});
    private static ChartValue ohlcPoint4 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(4), new Double(40.0), new Double(4.9)});
    private static ChartValue ohlcPoint2 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(2), new Double(25.5), new Double(9.5)});
    private static ChartValue ohlcPoint3 = new FrameworkChartPlotPoint(
            new Object[]{new Integer(3), new Double(32.1), new Double(8.9)});

    private static ChartSeries lineSeriesOne = new FrameworkChartSeries(null, "Series 1",
            new ChartValue[]{
                    lineSeriesOnePoint1, lineSeriesOnePoint2
            });
    private static ChartSeries lineSeriesTwo = new FrameworkChartSeries(null, "Series 2",
            new ChartValue[]{
                    lineSeriesTwoPoint1, lineSeriesTwoPoint2
            });
    private static ChartSeries lineSeriesThree = new FrameworkChartSeries(null, "Series 3",
            new ChartValue[]{
                    lineSeriesThreePoint1, lineSeriesThreePoint2
            });

    private static ChartSeries barSeriesOne = new FrameworkChartSeries(null, "Series 1",
            new ChartValue[]{
                    barSeriesOnePoint1, barSeriesOnePoint2, barSeriesOnePoint3, barSeriesOnePoint4
            });
    private static ChartSeries barSeriesTwo = new FrameworkChartSeries(null, "Series 2",
            new ChartValue[]{
                    barSeriesTwoPoint1, barSeriesTwoPoint2, barSeriesTwoPoint3,
                    barSeriesTwoPoint4
            });

    private static ChartSeries pieSeries = new FrameworkChartSeries(null, "Series 1",
            new ChartValue[]{
                    pieSeriesPoint1, pieSeriesPoint2, pieSeriesPoint3, pieSeriesPoint4
            });
    /**
     * The points are listed as 1, 4, 2, 3. The series keeps this order, because its sortPlotPoints
     * does nothing.
     */
    private static ChartSeries ohlcSeries = new FrameworkChartSeries(null, "Series 1",
            new ChartValue[]{
                    ohlcPoint1, ohlcPoint4, ohlcPoint2, ohlcPoint3
            });

    /**
     * These arrays are static and handed to every graph built from them, so all instances share
     * the same series and point objects.
     */
    private static ChartSeries[] categorySeriesSet = new ChartSeries[]{
            lineSeriesOne, lineSeriesTwo, lineSeriesThree

    };
    private static ChartSeries[] xySeriesSet = new ChartSeries[]{
            barSeriesOne, barSeriesTwo
    };
    private static ChartSeries[] pieSeriesSet = new ChartSeries[]{
            pieSeries
    };
    private static ChartSeries[] surfaceSeriesSet = new ChartSeries[]{
            ohlcSeries
    };

    /**
     * Each table starts with the series column and has one more entry than the point length of the
     * series used with it. For example, 2-value category points go with 3 columns and 3-value
     * surface points go with 4.
     */
    private static ColumnMetaData[] categoryColumns = new ColumnMetaData[]{
            new ColumnMetaData(2, "series"),
            new ColumnMetaData(2, "X"),
            new ColumnMetaData(1, "Y")
    };
    private static ColumnMetaData[] xyColumns = new ColumnMetaData[]{
            new ColumnMetaData(2, "series"),
            new ColumnMetaData(1, "X"),
            new ColumnMetaData(1, "Y")
    };
    private static ColumnMetaData[] pieColumns = new ColumnMetaData[]{
            new ColumnMetaData(2, "series"),
            new ColumnMetaData(2, "Item"),
            new ColumnMetaData(1, "Value")
    };
    private static ColumnMetaData[] surfaceColumns = new ColumnMetaData[]{
            new ColumnMetaData(2, "series"),
            new ColumnMetaData(1, "X"),
            new ColumnMetaData(1, "Y"),
            new ColumnMetaData(1, "Z")
    };

    /**
     * One entry per stock point. The builder reads indexes 0 to 4, so each of these arrays needs
     * at least five entries.
     */
    private static int[] openValues = new int[]{36, 21, 29, 37, 27};
    private static int[] closeValues = new int[]{21, 29, 37, 27, 33};
    private static int[] highValues = new int[]{40, 42, 42, 42, 42};
    private static int[] lowValues = new int[]{12, 12, 13, 12, 21};
    /**
     * Volume is stored as Integer, while the other stock values are stored as Double.
     */
    private static int[] volumeValues = new int[]{33000, 34000, 42000, 38000, 42000};

    private FrameworkGraphDataSet[] graphSets;


    /**
     * Always builds exactly one graph, so graphs() returns an array of length one.
     */
    public SampleChartDataSet(String name) {
        graphSets = new FrameworkGraphDataSet[1];
        graphSets[0] = add(name);
    }

    /**
     * Builds the sample data set for a graph.
     *
     * @param name a string (with optional modifier) of the graph type (bar, stock, etc.).
     * @return the data set for the graph.
     */
    private static FrameworkGraphDataSet add(String name) {
        FrameworkGraphDataSet ds;
        // Only the first two entries of the result are used.
        String[] ss = ChartTag.effectiveType(name);
        String baseType = ss[0];
        String subtype = ss[1];
        // Matching is exact and case-sensitive. Any type not listed here falls through to the
        // category table. line, area, xy and radar get the two-series numeric set, not the line
        // points.
        if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy") || baseType.equals("radar"))
            ds = new FrameworkGraphDataSet(baseType, subtype, xySeriesSet, xyColumns);
        else if (baseType.equals("bubble") || baseType.equals("surface"))
            ds = new FrameworkGraphDataSet(baseType, subtype, surfaceSeriesSet, surfaceColumns);
        else if (baseType.equals("pie") || baseType.equals("doughnut"))
            ds = new FrameworkGraphDataSet(baseType, subtype, pieSeriesSet, pieColumns);
        else if (baseType.equals("stock")) {
            // one point per day; the subtype letters (o, c, h, l, v) pick the value columns
            ChartValue[] p = new ChartValue[5];
            // Starts at the current time, so the dates differ on every call. Each following point
            // is one day later, so five points span four days after the first.
            Calendar cal = new GregorianCalendar();
            for (int j = 0; j < 5; j++) {
                // One slot for the date plus one per subtype letter. For example, "ohlc" gives
                // five slots: date, open, high, low, close.
                Object[] os = new Object[subtype.length() + 1];
                os[0] = cal.getTime();
                cal.add(Calendar.DAY_OF_MONTH, 1);
                for (int k = 0; k < (os.length - 1); k++) {
                    // Letters other than o, c, h, l and v leave their slot null, and isNull
                    // reports it. An empty subtype gives points that hold only the date.
                    if (subtype.charAt(k) == 'o')
                        os[k + 1] = new Double(openValues[j]);
                    else if (subtype.charAt(k) == 'c')
                        os[k + 1] = new Double(closeValues[j]);
                    else if (subtype.charAt(k) == 'h')
                        os[k + 1] = new Double(highValues[j]);
                    else if (subtype.charAt(k) == 'l')
                        os[k + 1] = new Double(lowValues[j]);
                    else if (subtype.charAt(k) == 'v')
                        os[k + 1] = new Integer(volumeValues[j]);
                }
                p[j] = new FrameworkChartPlotPoint(os);
            }

            ChartSeries[] set = new ChartSeries[1];
            // The subtype is passed as the letter string, so getOHLCV lists the value columns in
            // the same order as the points.
            set[0] = new FrameworkChartSeries(subtype, "all", p);
            // Column 0 is the series, column 1 is the day, followed by one column named after each
            // subtype letter in order. For example, "oc" gives series, day, o, c.
            ColumnMetaData[] cols = new ColumnMetaData[subtype.length() + 2];
            cols[0] = new ColumnMetaData(2, "series");
            cols[1] = new ColumnMetaData(3, "day");
            for (int j = 2; j < cols.length; j++) {
                cols[j] = new ColumnMetaData(1, subtype.charAt(j - 2) + "");
            }
            ds = new FrameworkGraphDataSet(baseType, subtype, set, cols);
        } else
            //OK, fall back on the default category table.
            ds = new FrameworkGraphDataSet(baseType, subtype, categorySeriesSet, categoryColumns);
        return ds;
    }

    /**
     * Returns an array of GraphDataSet.
     *
     * @return an array of GraphDataSet.
     */
    public GraphDataSet[] graphs() {
        // Returns the internal array itself.
        return graphSets;
    }

    /**
     * Returns the title in the chart element (not of any of the graphs and NOT that of displays graph types
     * other then the main one).
     *
     * @return null means no title was defined; "" means title was effectively overridden.
     */
    public String getChartTitle() {
        return null;
    }

    /**
     * Returns the X axis title in the chart element (not of any of the graphs). If the graph type is set to
     * a composite type, this should be the X title for the main ('line') type.
     *
     * @return null means no title was defined; "" means title was effectively overridden.
     */
    public String getXAxisTitle() {
        return null;
    }

    /**
     * Returns the Y axis title in the chart element (not of any of the graphs). If the graph type is set to
     * a composite type, this should be the Y title for the main ('line') type.
     *
     * @return null means no title was defined; "" means title was effectively overridden.
     */
    public String getYAxisTitle() {
        return null;
    }

    /**
     * Returns the Z axis title in the chart element (not of any of the graphs).
     *
     * @return null means no title was defined; "" means title was effectively overridden.
     */
    public String getZAxisTitle() {
        return null;
    }

    /**
     * Set the titles into this report (same as the titles in the ChartML tags). If any of the values are "",
     * that means they were told to replace the title with a null/empty string; null means no title was
     * defined (but there may be a value in the ChartML tags). Be sure to test for both!. If the graph type
     * is set to a composite type, these titles should be for the main ('line') type.
     *
     * @param chartTitle the title that appears on the whole chart.
     * @param xAxisTitle the title that appears on X axis.
     * @param yAxisTitle the title that appears on Y axis.
     * @param zAxisTitle the title that appears on Z axis.
     */
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
        // The titles are not stored, and the title getters always return null.
        ;
    }

    /**
     * Treat this like a font and colors; call ChartML items to set style tags on the dataset.
     *
     * @param docref The reference to the main chart.xml file (with helpers)
     * @param baseStyle the root style for the spreadsheet.
     */
    public void applyChartML(DrawingReferences docref,
                             DocHeader baseStyle) {
    }

    /**
     * Closes the dataset; call to dump caches and temp files; attempts to use other methods after calling
     * close are undefined.
     */
    public void close() {
        // Closes the single graph, whose close does nothing.
        graphSets[0].close();
    }

    /**
     * Provides a single value in a plot point (ex: date or category); the index is the nth number in the
     * value list (0 is the first item).
     */
    private static class FrameworkChartPlotPoint implements ChartValue {

        private Object[] values;

        /**
         * Keeps the given array without copying it. The static sample points share theirs across
         * all instances.
         */
        public FrameworkChartPlotPoint(Object[] values) {
            this.values = values;
        }

        /**
         * Number of items in the plot point.
         */
        public int getLength() {
            // Counts every value, including the leading category, number or date.
            return values.length;
        }

        /**
         * Returns true if this column is empty.
         *
         * @param idx the 0-indexed item in this set.
         * @return true if null.
         */
        public boolean isNull(int idx) {
            // An index outside the array throws ArrayIndexOutOfBoundsException.
            return (values[idx] == null);
        }

        /**
         * Gets the actual type (double, string, date) of the item.
         *
         * @param idx the 0-indexed item in this set.
         * @return always -1; the type is not tracked.
         */
        public int getType(int idx) {
            return -1;
        }

        /**
         * Returns the object value.
         *
         * @param idx the 0-indexed item in this set.
         * @return the value of the column; null if the item is empty.
         */
        public Object getObject(int idx) {
            return values[idx];
        }

        /**
         * Returns the string value.
         *
         * @param idx the 0-indexed item in this set.
         * @return the value of the column as a string.
         */
        public String getString(int idx) {
            // A null slot throws NullPointerException here rather than returning null.
            return values[idx].toString();
        }

        /**
         * Returns the number value.
         *
         * @param idx the 0-indexed item in this set.
         * @return the value of the column; null if the column is empty
         */
        public Number getNumber(int idx) {
            // A null slot returns null. A String or Date slot throws ClassCastException.
            return (Number) getObject(idx);
        }

        /**
         * Returns the date-time value.
         *
         * @param idx the 0-indexed item in this set.
         * @return the value of the column; null if the column is empty
         */
        public Date getDate(int idx) {
            // A null slot returns null. A slot holding anything other than a Date throws
            // ClassCastException.
            return (Date) getObject(idx);
        }

        /**
         * Returns the primitive double value.
         *
         * @param idx the 0-indexed item in this set.
         * @return the value of the column.
         */
        public double getDouble(int idx) {
            // Integer values widen, so 74 gives 74.0. A null slot throws NullPointerException.
            return ((Number) getObject(idx)).doubleValue();
        }

        /**
         * Returns the primitive long value.
         *
         * @param idx the 0-indexed item in this set.
         * @return the value of the column.
         */
        public long getLong(int idx) {
            // Double values are truncated, so 13.1 gives 13 and 9.5 gives 9.
            return ((Number) getObject(idx)).longValue();
        }

        /**
         * The color of this point. Null means not defined.
         */
        public Integer getColor() {
            return null;
        }

        /**
         * The high error rate for this plot point. Null means not defined.
         */
        public Double getErrUp() {
            return null;
        }

        /**
         * The low error rate for this plot point. Null means not defined.
         */
        public Double getErrDown() {
            return null;
        }

    }

    /**
     * Class for data series in a chart (bar, line, pie, etc.)
     */
    private static class FrameworkChartSeries implements ChartSeries {

        private ChartValue[] plotPoints;
        private String ohlcv;
        private String title;

        /**
         * Only the stock series receives a letter string; every static series passes null.
         */
        public FrameworkChartSeries(String ohlcv, String title, ChartValue[] plotPoints) {
            this.ohlcv = ohlcv;
            this.title = title;
            this.plotPoints = plotPoints;
        }

        public String getAxisSide() {
            return "left";
        }

        public String getTitle() {
            return title;
        }

        public void setFillColor(String color) {
        }

        public String getFillColor() {
            return null;
        }

        public void setBorderColor(String color) {
        }

        public String getBorderColor() {
            return null;
        }

        public String getDash() {
            return null;
        }

        public String getLineWeight() {
            return null;
        }

        public String getSmoothProp() {
            return null;
        }

        public byte[] getSymbol() {
            return null;
        }

        public String getUID() {
            return null;
        }

        public String getOHLCV() {
            return ohlcv;
        }

        /**
         * Returns the internal array, which for the static series is shared by all instances.
         */
        public ChartValue[] getPlotPoints() {
            return plotPoints;
        }

        /**
         * Adds a plot point to the series; the sample data is fixed, so this does nothing.
         *
         * @param plotPoint the plot point being added
         * @param isSorted  true if the data is already sorted
         */
        public void addPlotPoint(ChartValue[] plotPoint, boolean isSorted) {
        }

        /**
         * Resorts the plot points; the sample data is fixed, so this does nothing.
         */
        public void sortPlotPoints() {
        }

        /**
         * Return the column type.
         *
         * @param col the 0-based index.
         * @return always -1; the type is not tracked.
         */
        public int getColType(int col) {
            return -1;
        }

        public boolean isLineMarkerOn() {
            return false;
        }

        public boolean isLineOn() {
            return false;
        }
    }

    /**
     * Provides all the series and related information for a single graph.
     */
    private static class FrameworkGraphDataSet implements GraphDataSet {

        private ChartSeries[] series;
        private ColumnMetaData[] columns;
        private String baseType;
        private String subtype;

        public FrameworkGraphDataSet(String baseType, String subtype, ChartSeries[] series, ColumnMetaData[] columns) {
            this.baseType = baseType;
            this.subtype = subtype;
            this.series = series;
            this.columns = columns;
        }

        /**
         * Returns an iterator over the elements in the series.
         *
         * @return an Iterator.
         */
        public Iterator getSeries() {
            // Copies into a fresh ArrayList on each call, so removing through the iterator leaves
            // the series array unchanged. The order is the array order.
            return new ArrayList(Arrays.asList(series)).iterator();
        }

        /**
         * Number of columns in the dataset including the series identifier column (hopefully; otherwise
         * the caller cannot distinguish multiple series).
         *
         * @return the number of columns.
         */
        public int getNumColumns() {
            // Needs at least one series with at least one point, or this throws
            // ArrayIndexOutOfBoundsException. For example, pie points of length 2 give 3, matching
            // pieColumns.
            return series[0].getPlotPoints()[0].getLength() + 1;
        }

        /**
         * The meta-data for all the columns. This will have the names and types for all columns. The first
         * will always be the text dataItem.
         *
         * @return an array of ColumnMetaData sizeof(getNumColumns()).
         */
        public ColumnMetaData[] getColumnMetaData() {
            // For every type but stock, this is one of the shared static tables.
            return columns;
        }

        /**
         * Closes the dataset; call to dump caches and temp files; attempts to use other methods after
         * calling close are undefined.
         */
        public void close() {
        }

        /**
         * Returns the graph type, based on the base type and subtype (including the colon).
         *
         * @return the graph type/subtype as a string.
         */
        public String getGraphFullType() {
            return baseType + ":" + subtype;
        }

        /**
         * Returns the graph type.
         *
         * @return the graph type as a string.
         */
        public String getGraphBaseType() {
            return baseType;
        }

        /**
         * Returns the graph subtype.
         *
         * @return the graph subtype as a string.
         */
        public String getGraphSubtype() {
            return subtype;
        }

        /**
         * Returns which side the Y axis is on; "left" or "right".
         *
         * @return the side as a string.
         */
        public String getGraphYAxSide() {
            return "left";
        }

        /**
         * Returns which side the X axis is on; "bottom" or "top".
         *
         * @return the side as a string.
         */
        public String getGraphXAxSide() {
            return "bottom";
        }

        /**
         * Return the range of dates for the data relative to it's X axis (or the x category axis). Format
         * is YYYYMMdd-YYYYMMdd. If time is included, you can append VHHmmss or AHHmmss (V=24 hour clock,
         * A=am/pm). Holes in the data (weekends, evening, night, etc.) are ignored.
         *
         * @return null; no date range is identified.
         */
        public String getDateRange() {
            return null;
        }

    }

}
