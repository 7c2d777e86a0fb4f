/*
 * Builds a chart data set holding one fixed sample graph, chosen by the chart type that
 * ChartTag.effectiveType extracts from the tag text. The constructor calls createGraphDataSet once
 * and stores the result as the only element of graphSets, which graphs() returns. Static plot
 * points, series and column arrays supply the data for every type except stock, so all instances
 * of those types reference the same arrays. Stock data is rebuilt on each call from five-day price
 * tables and dated from the current day. The title getters return null, and setTitles and
 * applyChartML ignore their input.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.format.X;
import net.evsavo.tags.ChartTag;

/**
 * A ChartDataSet that supplies fixed sample data for the chart type named by a tag.
 */
public class SampleChartDataSet implements ChartDataSet
{
    /**
     * The single DataSetItem for this class.
     */
    private FrameworkGraphDataSet[] graphSets;

    /**
     * Create a sample DataSetItem that allows one to quickly add charting to a document.
     * @param tag the chart tag text; its effective type selects the sample data.
     */
    public SampleChartDataSet(String tag)
    {
        // One-element array because graphs() must return an array of items; close() reads index 0,
        // so this slot has to be filled before close is called.
        graphSets = new FrameworkGraphDataSet[1];
        graphSets[0] = createGraphDataSet(tag);
    }

    /**
     * Category points pair a text label with an integer value: three series of two categories
     * each. Only the final else branch in createGraphDataSet uses them, through lineSeriesGroup.
     */
    private static ChartPlotPoint lineOneItemOne = new FrameworkChartPlotPoint(new Object[]{"category 1", new Integer(74)});
    private static ChartPlotPoint lineOneItemTwo = new FrameworkChartPlotPoint(new Object[]{"category 2", new Integer(44)});
    private static ChartPlotPoint lineTwoItemOne = new FrameworkChartPlotPoint(new Object[]{"category 1", new Integer(42)});
    private static ChartPlotPoint lineTwoItemTwo = new FrameworkChartPlotPoint(new Object[]{"category 2", new Integer(74)});
    private static ChartPlotPoint lineThreeItemOne = new FrameworkChartPlotPoint(new Object[]{"category 1", new Integer(34)});
    private static ChartPlotPoint lineThreeItemTwo = new FrameworkChartPlotPoint(new Object[]{"category 2", new Integer(32)});

    /**
     * X/Y points hold an Integer X and a Double Y. Two series of four points each serve the line,
     * area, xy and radar types.
     */
    private static ChartPlotPoint xyPointOne = new FrameworkChartPlotPoint(new Object[]{new Integer(1), new Double(40)});
    private static ChartPlotPoint xyPointTwo = new FrameworkChartPlotPoint(new Object[]{new Integer(2), new Double(26)});
    private static ChartPlotPoint xyPointThree = new FrameworkChartPlotPoint(new Object[]{new Integer(3), new Double(34)});
    private static ChartPlotPoint xyPointFour = new FrameworkChartPlotPoint(new Object[]{new Integer(4), new Double(42)});
    private static ChartPlotPoint altXyPointOne = new FrameworkChartPlotPoint(new Object[]{new Integer(1), new Double(25)});
    private static ChartPlotPoint altXyPointTwo = new FrameworkChartPlotPoint(new Object[]{new Integer(2), new Double(41)});
    private static ChartPlotPoint altXyPointThree = new FrameworkChartPlotPoint(new Object[]{new Integer(3), new Double(20)});
    private static ChartPlotPoint altXyPointFour = new FrameworkChartPlotPoint(new Object[]{new Integer(4), new Double(28)});

    /**
     * Pie slices pair a label with an integer share; 60 + 23 + 10 + 7 sum to 100.
     */
    private static ChartPlotPoint pieSliceOne = new FrameworkChartPlotPoint(new Object[]{"category 1", new Integer(60)});
    private static ChartPlotPoint pieSliceTwo = new FrameworkChartPlotPoint(new Object[]{"category 2", new Integer(23)});
    private static ChartPlotPoint pieSliceThree = new FrameworkChartPlotPoint(new Object[]{"category 3", new Integer(10)});
    private static ChartPlotPoint pieSliceFour = new FrameworkChartPlotPoint(new Object[]{"category 4", new Integer(7)});

    /**
     * Bubble points carry three values each (X, Y and a third Double), matching the four
     * bubbleColumns. They are stored in X order 1, 4, 2, 3, not sorted.
     */
    private static ChartPlotPoint bubblePointOne = new FrameworkChartPlotPoint(new Object[]{new Integer(1), new Double(14), new Double(13.1)});
    private static ChartPlotPoint bubblePointTwo = new FrameworkChartPlotPoint(new Object[]{new Integer(4), new Double(40), new Double(4.9)});
    private static ChartPlotPoint bubblePointThree = new FrameworkChartPlotPoint(new Object[]{new Integer(2), new Double(25.5), new Double(9.5)});
    private static ChartPlotPoint bubblePointFour = new FrameworkChartPlotPoint(new Object[]{new Integer(3), new Double(32.1), new Double(8.9)});

    /**
     * Each static series has a null group and owns its point array. getPoints hands out that same
     * array, so every data set using a series sees the same points.
     */
    private static ChartSeries lineSeriesOne = new FrameworkChartSeries(null, "Series 1", new ChartPlotPoint[]{lineOneItemOne, lineOneItemTwo});
    private static ChartSeries lineSeriesTwo = new FrameworkChartSeries(null, "Series 2", new ChartPlotPoint[]{lineTwoItemOne, lineTwoItemTwo});
    private static ChartSeries lineSeriesThree = new FrameworkChartSeries(null, "Series 3", new ChartPlotPoint[]{lineThreeItemOne, lineThreeItemTwo});
    private static ChartSeries xySeriesOne = new FrameworkChartSeries(null, "Series 1", new ChartPlotPoint[]{xyPointOne, xyPointTwo, xyPointThree, xyPointFour});
    private static ChartSeries xySeriesTwo = new FrameworkChartSeries(null, "Series 2", new ChartPlotPoint[]{altXyPointOne, altXyPointTwo, altXyPointThree, altXyPointFour});
    private static ChartSeries pieSeriesGroup = new FrameworkChartSeries(null, "Series 1", new ChartPlotPoint[]{pieSliceOne, pieSliceTwo, pieSliceThree, pieSliceFour});
    private static ChartSeries bubbleSeries = new FrameworkChartSeries(null, "Series 1", new ChartPlotPoint[]{bubblePointOne, bubblePointTwo, bubblePointThree, bubblePointFour});

    /**
     * Each group becomes the series array of a FrameworkGraphDataSet; the array lengths (3, 2, 1,
     * 1) are the series counts per chart type.
     */
    private static ChartSeries[] lineSeriesGroup = {lineSeriesOne, lineSeriesTwo, lineSeriesThree};
    private static ChartSeries[] xySeriesGroup = {xySeriesOne, xySeriesTwo};
    private static ChartSeries[] pieSeriesGroup2 = {pieSeriesGroup};
    private static ChartSeries[] bubbleSeriesGroup = {bubbleSeries};

    /**
     * The two X/Y column sets differ only in the X column's first argument. xyColumnsWithX gives X
     * the same code (2) as the text columns, matching the string labels in lineSeriesGroup.
     * xyColumns gives X the numeric code (1), matching the Integer X of xySeriesGroup.
     */
    private static DataColumn[] xyColumnsWithX = {new DataColumn(2, "series"), new DataColumn(2, "X"), new DataColumn(1, "Y")};
    private static DataColumn[] xyColumns = {new DataColumn(2, "series"), new DataColumn(1, "X"), new DataColumn(1, "Y")};
    private static DataColumn[] pieColumns = {new DataColumn(2, "series"), new DataColumn(2, "Item"), new DataColumn(1, "Value")};
    private static DataColumn[] bubbleColumns = {new DataColumn(2, "series"), new DataColumn(1, "X"), new DataColumn(1, "Y"), new DataColumn(1, "Z")};

    /**
     * Five entries each, indexed by day 0 to 4 in the stock loop. Each close equals the next day's
     * open: close[0] = 21 = open[1].
     */
    private static int[] stockOpen = {36, 21, 29, 37, 27};
    private static int[] stockClose = {21, 29, 37, 27, 33};
    private static int[] stockHigh = {40, 42, 42, 42, 42};
    private static int[] stockLow = {12, 12, 13, 12, 21};
    private static int[] stockVolume = {33000, 34000, 42000, 38000, 42000};

    private static FrameworkGraphDataSet createGraphDataSet(String tag)
    {
        FrameworkGraphDataSet chartDataSet;
        // effectiveType yields a pair: index 0 is the chart type used for branching, and index 1
        // is the rest of the tag. That rest becomes the graph's name, and for stock it is also
        // read letter by letter.
        String[] mainTokens = ChartTag.effectiveType(tag);
        String chartType = mainTokens[0];
        String remainingTag = mainTokens[1];

        // Matching is exact and case-sensitive. Any type not named in these branches, including an
        // unknown one, falls through to the last else and gets the category line data.
        if (chartType.equals("line") || chartType.equals("area") || chartType.equals("xy") || chartType.equals("radar"))
            chartDataSet = new FrameworkGraphDataSet(chartType, remainingTag, xySeriesGroup, xyColumns);
        else if (chartType.equals("bubble") || chartType.equals("surface"))
            chartDataSet = new FrameworkGraphDataSet(chartType, remainingTag, bubbleSeriesGroup, bubbleColumns);
        else if (chartType.equals("pie") || chartType.equals("doughnut"))
            chartDataSet = new FrameworkGraphDataSet(chartType, remainingTag, pieSeriesGroup2, pieColumns);
        else if (chartType.equals("stock"))
        {
            // five days of sample quotes; each letter of the tag (o, c, h, l, v) adds one value per point
            ChartPlotPoint[] points = new ChartPlotPoint[5];
            // Starts at the current date and time. Each point takes the date first and then
            // advances it by one day, so the five points cover five consecutive days beginning
            // today.
            GregorianCalendar testDate = new GregorianCalendar();
            for (int i = 0; i < 5; i++)
            {
                // One slot for the date plus one per tag letter. For example, "ohlc" gives five
                // slots; for day 0 they hold date, 36.0, 40.0, 12.0, 21.0.
                Object[] cat = new Object[remainingTag.length() + 1];
                cat[0] = testDate.getTime();
                testDate.add(Calendar.DATE, 1);
                for (int k = 0; k < cat.length - 1; k++)
                {
                    // Open, close, high and low are stored as Double, and volume as Integer. A
                    // letter outside o, c, h, l, v leaves its slot null.
                    if (remainingTag.charAt(k) == 'o')
                        cat[k + 1] = new Double(stockOpen[i]);
                    else if (remainingTag.charAt(k) == 'c')
                        cat[k + 1] = new Double(stockClose[i]);
                    else if (remainingTag.charAt(k) == 'h')
                        cat[k + 1] = new Double(stockHigh[i]);
                    else if (remainingTag.charAt(k) == 'l')
                        cat[k + 1] = new Double(stockLow[i]);
                    else if (remainingTag.charAt(k) == 'v')
                        cat[k + 1] = new Integer(stockVolume[i]);
                }
                // Each point gets its own freshly built array, unlike the shared static points.
                points[i] = new FrameworkChartPlotPoint(cat);
            }
            ChartSeries[] series = new ChartSeries[1];
            // A single series grouped under the remaining tag text and named "all", holding all
            // five days.
            series[0] = new FrameworkChartSeries(remainingTag, "all", points);
            // Columns mirror the point layout: a "day" column with code 3, then one numeric column
            // per tag letter, named by that letter. For example, "ohlc" gives day, o, h, l, c.
            DataColumn[] cols = new DataColumn[remainingTag.length() + 1];
            cols[0] = new DataColumn(3, "day");
            for (int k = 1; k < cols.length; k++)
                cols[k] = new DataColumn(1, "" + remainingTag.charAt(k - 1));

            chartDataSet = new FrameworkGraphDataSet(chartType, remainingTag, series, cols);
        }
        else
            chartDataSet = new FrameworkGraphDataSet(chartType, remainingTag, lineSeriesGroup, xyColumnsWithX);

        return chartDataSet;
    }

    /**
     * Returns an array of the components (DataSetItem) of the ChartDataSet.
     *
     * @return an array of the components (DataSetItem) of the ChartDataSet.
     */
    @Override
    public DataSetItem[] graphs()
    {
        // Returns the field itself, so a caller working with the array works on this instance's
        // single graph.
        return graphSets;
    }

    /**
     * Does nothing for this data set.
     * @param xml the ChartML xml elements.
     * @param header the document header.
     */
    @Override
    public void applyChartML(X xml, DocHeader header)
    {
    }

    /**
     * Releases the single graph data set.
     */
    @Override
    public void close()
    {
        // Delegates to the graph set's release, whose body is empty.
        graphSets[0].release();
    }

    /**
     * Returns no main title.
     */
    @Override
    public String getChartTitle()
    {
        return null;
    }

    /**
     * Returns no X Axis title.
     */
    @Override
    public String getXAxisTitle()
    {
        return null;
    }

    /**
     * Returns no Y Axis title.
     */
    @Override
    public String getYAxisTitle()
    {
        return null;
    }

    /**
     * Returns no Z Axis title.
     */
    @Override
    public String getZAxisTitle()
    {
        return null;
    }

    /**
     * Ignores the titles; this data set has none.
     * @param chartTitle the new Main title.
     * @param xAxisTitle the new X Axis title.
     * @param yAxisTitle the new Y Axis title.
     * @param zAxisTitle the new Z Axis title.
     */
    @Override
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle)
    {
    }

    /**
     * Wraps a positional array of values. The typed getters cast the element at the index, so
     * asking for the wrong type throws ClassCastException; for example, getDate(0) on a category
     * point fails because index 0 holds a String.
     */
    private static class FrameworkChartPlotPoint implements ChartPlotPoint
    {
        private Object[] values;

        public FrameworkChartPlotPoint(Object[] values)
        {
            this.values = values;
        }

        @Override
        public int getCount()
        {
            return values.length;
        }

        @Override
        public int getSeriesIndex(int index)
        {
            // No value maps to a series, so -1 is returned for every index.
            return -1;
        }

        @Override
        public Object getValue(int index)
        {
            return values[index];
        }

        @Override
        public String getText(int index)
        {
            // A null slot, such as one left by an unrecognized stock letter, throws
            // NullPointerException here.
            return values[index].toString();
        }

        @Override
        public Number getNumber(int index)
        {
            return (Number)getValue(index);
        }

        @Override
        public Date getDate(int index)
        {
            return (Date)getValue(index);
        }

        @Override
        public double getDouble(int index)
        {
            // Works for both Integer and Double values because both are Numbers, so stock volumes
            // read as doubles too.
            return ((Number)getValue(index)).doubleValue();
        }

        @Override
        public Integer getIntValue()
        {
            // The integer, minimum and maximum values are not tracked, so each of these three
            // getters returns null.
            return null;
        }

        @Override
        public Double getMinValue()
        {
            return null;
        }

        @Override
        public Double getMaxValue()
        {
            return null;
        }
    }

    /**
     * Holds a group, a name and a point array given at construction. The setters ignore their
     * input, so a series keeps its construction-time state, and isVisible reports false.
     */
    private static class FrameworkChartSeries implements ChartSeries
    {
        private String group;
        private String name;
        private ChartPlotPoint points[];

        public FrameworkChartSeries(String group, String name, ChartPlotPoint[] points)
        {
            this.group = group;
            this.name = name;
            this.points = points;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public void setGroup(String group)
        {
        }

        @Override
        public String getSubtitle()
        {
            return null;
        }

        @Override
        public void setSubtitle(String subtitle)
        {
        }

        @Override
        public String getUnits()
        {
            return null;
        }

        @Override
        public String getDescription()
        {
            return null;
        }

        @Override
        public String getFormat()
        {
            return null;
        }

        @Override
        public byte[] getIcon()
        {
            return null;
        }

        @Override
        public String getGroup()
        {
            return group;
        }

        @Override
        public ChartPlotPoint[] getPoints()
        {
            return this.points;
        }

        @Override
        public void setPoints(ChartPlotPoint[] points, boolean replace)
        {
        }

        @Override
        public boolean isVisible()
        {
            return false;
        }
    }

    /**
     * A single graph: its type, its name (the remaining tag text), its series and its column
     * descriptions, all fixed at construction.
     */
    private static class FrameworkGraphDataSet implements DataSetItem
    {
        private String type;
        private String name;
        private ChartSeries[] series;
        private DataColumn[] columns;

        public FrameworkGraphDataSet(String chartType, String tag, ChartSeries[] series, DataColumn[] columns)
        {
            this.type = chartType;
            this.name = tag;
            this.series = series;
            this.columns = columns;
        }

        @Override
        public Iterator getIterator()
        {
            // Iterates over a fresh ArrayList copy of the series, so removing through the iterator
            // leaves the series array untouched.
            return new ArrayList(Arrays.asList(series)).iterator();
        }

        @Override
        public String getLabel()
        {
            // For example, a pie tag with remaining text "x" gives the label "pie:x".
            return type + ":" + name;
        }

        @Override
        public String getType()
        {
            return this.type;
        }

        @Override
        public String getName()
        {
            return this.name;
        }

        @Override
        public String getYAxisSide()
        {
            // Axis sides are fixed: the Y axis on the left and the X axis at the bottom.
            return "left";
        }

        @Override
        public String getXAxisSide()
        {
            return "bottom";
        }

        @Override
        public int getCategoryCount()
        {
            // One more than the value count of the first point in the first series. X/Y points
            // give 2 + 1 = 3, matching xyColumns; bubble points give 3 + 1 = 4, matching
            // bubbleColumns. Every branch supplies at least one series with at least one point, so
            // the index 0 reads succeed.
            return series[0].getPoints()[0].getCount() + 1;
        }

        @Override
        public DataColumn[] getColumns()
        {
            return columns;
        }

        /**
         * Has nothing to free; SampleChartDataSet.close calls it.
         */
        public void release()
        {
        }

        @Override
        public String getFooter()
        {
            // No footer text is provided.
            return null;
        }

    }


}
