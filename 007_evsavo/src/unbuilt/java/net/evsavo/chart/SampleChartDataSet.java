/*
 * Builds fixed sample chart data from chart-type commands, one graph per command. buildGraph
 * splits each command with ChartTag.effectiveType, then chooses a shared static series list and
 * its column metadata by base type. Stock graphs are the exception: their points are built fresh,
 * with dates and values picked by the subtype's letters. Every other graph reuses the same static
 * series and point objects across all instances. The static point fields must stay above the
 * series that use them, because static initializers run in textual order.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.format.ChartMLDocument;
import net.evsavo.tags.ChartTag;

/**
 * Sample ChartDataSet that returns fixed sample data for each graph type.
 */
public class SampleChartDataSet implements ChartDataSet {
    /**
     * One graph per command, in the same order as the commands given to the constructor.
     */
    private SampleGraphDataSet[] graphs;

    /**
     * Category points are {label, Integer value}, two categories per row; the catch-all branch of
     * buildGraph uses them.
     */
    private static ChartPlotPoint categoryOneRow1 = new SamplePlotPoint(new Object[]{"category 1", 74});
    private static ChartPlotPoint categoryTwoRow1 = new SamplePlotPoint(new Object[]{"category 2", 44});

    private static ChartPlotPoint categoryOneRow2 = new SamplePlotPoint(new Object[]{"category 1", 42});
    private static ChartPlotPoint categoryTwoRow2 = new SamplePlotPoint(new Object[]{"category 2", 74});

    private static ChartPlotPoint categoryOneRow3 = new SamplePlotPoint(new Object[]{"category 1", 34});
    private static ChartPlotPoint categoryTwoRow3 = new SamplePlotPoint(new Object[]{"category 2", 32});


    /**
     * Numeric points are {Integer x, Double y}, with x running from 1 to 4 in each row.
     */
    private static ChartPlotPoint numericRow1A = new SamplePlotPoint(new Object[]{1, 40.0});
    private static ChartPlotPoint numericRow1B = new SamplePlotPoint(new Object[]{2, 26.0});
    private static ChartPlotPoint numericRow1C = new SamplePlotPoint(new Object[]{3, 34.0});
    private static ChartPlotPoint numericRow1D = new SamplePlotPoint(new Object[]{4, 42.0});

    private static ChartPlotPoint numericRow2A = new SamplePlotPoint(new Object[]{1, 25.0});
    private static ChartPlotPoint numericRow2B = new SamplePlotPoint(new Object[]{2, 41.0});
    private static ChartPlotPoint numericRow2C = new SamplePlotPoint(new Object[]{3, 20.0});
    private static ChartPlotPoint numericRow2D = new SamplePlotPoint(new Object[]{4, 28.0});

    /**
     * Pie values add up to 100 (60 + 23 + 10 + 7), so each value reads directly as a percentage.
     */
    private static ChartPlotPoint categoryOneSales = new SamplePlotPoint(new Object[]{"category 1", 60});
    private static ChartPlotPoint categoryTwoSales = new SamplePlotPoint(new Object[]{"category 2", 23});
    private static ChartPlotPoint categoryThreeSales = new SamplePlotPoint(new Object[]{"category 3", 10});
    private static ChartPlotPoint categoryFourSales = new SamplePlotPoint(new Object[]{"category 4", 7});


    /**
     * Bubble points are {Integer x, Double y, Double z}, listed with x in the order 1, 4, 2, 3;
     * sortPlotPoints does nothing, so that order reaches callers unchanged.
     */
    private static ChartPlotPoint bubbleRow1 = new SamplePlotPoint(new Object[]{1, 14.0, 13.1});
    private static ChartPlotPoint bubbleRow2 = new SamplePlotPoint(new Object[]{4, 40.0, 4.9});
    private static ChartPlotPoint bubbleRow3 = new SamplePlotPoint(new Object[]{2, 25.5, 9.5});
    private static ChartPlotPoint bubbleRow4 = new SamplePlotPoint(new Object[]{3, 32.1, 8.9});


    /**
     * Each series passes null as its OHLVC type, so getOhlvcType returns null for every non-stock
     * series.
     */
    private static ChartSeries sampleSeries1 = new SampleSeries(null, "Series 1", new ChartPlotPoint[]{categoryOneRow1, categoryTwoRow1});
    private static ChartSeries sampleSeries2 = new SampleSeries(null, "Series 2", new ChartPlotPoint[]{categoryOneRow2, categoryTwoRow2});
    private static ChartSeries sampleSeries3 = new SampleSeries(null, "Series 3", new ChartPlotPoint[]{categoryOneRow3, categoryTwoRow3});

    private static ChartSeries lineSeries1 = new SampleSeries(null, "Series 1", new ChartPlotPoint[]{numericRow1A, numericRow1B, numericRow1C, numericRow1D});
    private static ChartSeries lineSeries2 = new SampleSeries(null, "Series 2", new ChartPlotPoint[]{numericRow2A, numericRow2B, numericRow2C, numericRow2D});

    private static ChartSeries pieSeries = new SampleSeries(null, "Series 1",
            new ChartPlotPoint[]{categoryOneSales, categoryTwoSales, categoryThreeSales, categoryFourSales});

    private static ChartSeries bubbleSeries = new SampleSeries(null, "Series 1", new ChartPlotPoint[]{bubbleRow1, bubbleRow2, bubbleRow3, bubbleRow4});

    /**
     * These arrays are shared by every matching graph in every instance, and getPlotPoints returns
     * them without copying, so a change made through one graph shows up in all of them.
     */
    private static ChartSeries[] sampleSeriesList = new ChartSeries[]{sampleSeries1, sampleSeries2, sampleSeries3};
    private static ChartSeries[] lineSeriesList = new ChartSeries[]{lineSeries1, lineSeries2};
    private static ChartSeries[] pieSeriesList = new ChartSeries[]{pieSeries};
    private static ChartSeries[] bubbleSeriesList = new ChartSeries[]{bubbleSeries};

    /**
     * Entry 0 describes the series column; each later entry matches one value slot of the points.
     * That gives three entries for two-value points, which agrees with getNumColumns (2 + 1).
     */
    private static ColumnMetaData[] defaultColumnMeta = new ColumnMetaData[]{
        new ColumnMetaData(2, "series"),
        new ColumnMetaData(2, "X"),
        new ColumnMetaData(1, "Y")
    };


    private static ColumnMetaData[] lineColumnMeta = new ColumnMetaData[]{
        new ColumnMetaData(2, "series"),
        new ColumnMetaData(1, "X"),
        new ColumnMetaData(1, "Y")
    };

    private static ColumnMetaData[] pieColumnMeta = new ColumnMetaData[]{
        new ColumnMetaData(2, "series"),
        new ColumnMetaData(2, "Item"),
        new ColumnMetaData(1, "Value")
    };

    private static ColumnMetaData[] bubbleColumnMeta = new ColumnMetaData[]{
        new ColumnMetaData(2, "series"),
        new ColumnMetaData(1, "X"),
        new ColumnMetaData(1, "Y"),
        new ColumnMetaData(1, "Z")
    };

    /**
     * Stock values for five consecutive days; the stock loop reads index 0 to 4, so each array
     * needs at least five entries.
     */
    private static int[] stockOpen = new int[]{36, 21, 29, 37, 27};
    private static int[] stockClose = new int[]{21, 29, 37, 27, 33};
    private static int[] stockHigh = new int[]{40, 42, 42, 42, 42};
    private static int[] stockLow = new int[]{12, 12, 13, 12, 21};
    private static int[] stockVolume = new int[]{33000, 34000, 42000, 38000, 42000};


    /**
     * Wraps a single command as a one-graph chart.
     */
    public SampleChartDataSet(String command) {
        graphs = new SampleGraphDataSet[1];
        graphs[0] = buildGraph(command);
    }

    /**
     * An empty array gives a chart with no graphs; a null array throws NullPointerException on
     * cmds.length.
     */
    public SampleChartDataSet(String[] cmds) {
        graphs = new SampleGraphDataSet[cmds.length];
        for (int ind = 0; ind < cmds.length; ind++)
            graphs[ind] = buildGraph(cmds[ind]);
    }

    /**
     * Base types are matched with case-sensitive equals, and any type not listed falls through to
     * the category sample data. For example, "pie" gets pieSeriesList with pieColumnMeta, and an
     * unlisted type such as "column" gets sampleSeriesList with defaultColumnMeta.
     */
    private static SampleGraphDataSet buildGraph(String command) {
        String[] effectiveType = ChartTag.effectiveType(command);
        String baseType = effectiveType[0];
        String subtype = effectiveType[1];

        SampleGraphDataSet graph;
        if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy") || baseType.equals("radar"))
            graph = new SampleGraphDataSet(baseType, subtype, lineSeriesList, lineColumnMeta);

        else if (baseType.equals("bubble") || baseType.equals("surface"))
            graph = new SampleGraphDataSet(baseType, subtype, bubbleSeriesList, bubbleColumnMeta);

        else if (baseType.equals("pie") || baseType.equals("doughnut"))
            graph = new SampleGraphDataSet(baseType, subtype, pieSeriesList, pieColumnMeta);

        else if (baseType.equals("stock")) {
            // Five points, one per day, starting from the current date and time.
            ChartPlotPoint[] plotPoints = new ChartPlotPoint[5];
            Calendar cal = new GregorianCalendar();
            for (int ind = 0; ind < 5; ind++) {
                // Slot 0 holds the date, then one slot per subtype letter. For "ohlc", day 0
                // becomes {date, 36.0, 40.0, 12.0, 21.0}. A letter other than o, c, h, l or v
                // leaves its slot null, which isNull reports as true.
                Object[] nums = new Object[subtype.length() + 1];
                // The time is read before the calendar is advanced, so the first point carries the
                // current day and the last carries four days later.
                nums[0] = cal.getTime();
                cal.add(Calendar.DATE, 1);
                for (int cmd = 0; cmd < nums.length - 1; cmd++) {
                    if (subtype.charAt(cmd) == 'o')
                        nums[cmd + 1] = (double) stockOpen[ind];
                    else if (subtype.charAt(cmd) == 'c')
                        nums[cmd + 1] = (double) stockClose[ind];
                    else if (subtype.charAt(cmd) == 'h')
                        nums[cmd + 1] = (double) stockHigh[ind];
                    else if (subtype.charAt(cmd) == 'l')
                        nums[cmd + 1] = (double) stockLow[ind];
                    else if (subtype.charAt(cmd) == 'v')
                        nums[cmd + 1] = stockVolume[ind];
                }
                // Volume is stored as an Integer, unlike the Double prices; getDouble and getLong
                // still work because both go through Number.
                plotPoints[ind] = new SamplePlotPoint(nums);
            }

            ChartSeries[] seriesList = new ChartSeries[1];
            // The subtype becomes the series' OHLVC type, so callers can map value slots back to
            // letters, for example slot 1 to 'o' for "ohlc".
            seriesList[0] = new SampleSeries(subtype, "all", plotPoints);

            // Column 0 is the series, column 1 the date, followed by one column per subtype letter,
            // named by that letter. For example, "ohlc" gives series, day, o, h, l, c.
            ColumnMetaData[] metas = new ColumnMetaData[subtype.length() + 2];
            metas[0] = new ColumnMetaData(2, "series");
            metas[1] = new ColumnMetaData(3, "day");
            for (int ind = 2; ind < metas.length; ind++)
                metas[ind] = new ColumnMetaData(1, "" + subtype.charAt(ind - 2));

            graph = new SampleGraphDataSet(baseType, subtype, seriesList, metas);
        } else
            graph = new SampleGraphDataSet(baseType, subtype, sampleSeriesList, defaultColumnMeta);

        return graph;
    }

    /**
     * Returns every graph in this chart, in the order added.
     *
     * @return every graph in this chart, in the order added.
     */
    @Override
    public GraphDataSet[] graphs() {
        // Returns the internal array itself, so replacing an entry changes this chart's graphs.
        return graphs;
    }

    /**
     * The sample chart has no title.
     *
     * @return always null.
     */
    @Override
    public String getChartTitle() {
        return null;
    }

    /**
     * The sample chart has no x-axis title.
     *
     * @return always null.
     */
    @Override
    public String getXAxisTitle() {
        return null;
    }

    /**
     * The sample chart has no Y-axis title.
     *
     * @return always null.
     */
    @Override
    public String getYAxisTitle() {
        return null;
    }

    /**
     * The sample chart has no Z-axis title.
     *
     * @return always null.
     */
    @Override
    public String getZAxisTitle() {
        return null;
    }


    /**
     * Ignored for the sample chart.
     *
     * @param chartTitle the chart title (may be null).
     * @param xAxisTitle the x-axis title (may be null).
     * @param yAxisTitle the Y-axis title (may be null).
     * @param zAxisTitle the Z axis title (may be null).
     */
    @Override
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
    }




    /**
     * Ignored for the sample chart.
     *
     * @param chartml the chart markup.
     * @param docHdr  the document header.
     */
    @Override
    public void applyChartML(ChartMLDocument chartml, DocHeader docHdr) {
    }


    /**
     * Release any resources associated with this.
     */
    @Override
    public void close() {
        // Every graph is closed, in order.
        for (SampleGraphDataSet graph : graphs)
            graph.close();
    }



    /**
     * Read-only series over a fixed point array. Setters are ignored, and every styling getter
     * returns a fixed value, so getFillColor stays null even after setFillColor.
     */
    private static class SampleSeries implements ChartSeries {
        private ChartPlotPoint[] plotPoints;
        private String seriesName;
        private String ohlvc;

        public SampleSeries(String ohlvc, String seriesName, ChartPlotPoint[] plotPoints) {
            this.ohlvc = ohlvc;
            this.seriesName = seriesName;
            this.plotPoints = plotPoints;
        }

        @Override
        public String getAxisSide() {
            return "left";
        }

        @Override
        public String getTitle() {
            return seriesName;
        }

        @Override
        public void setFillColor(String fillColor) {
        }

        @Override
        public String getFillColor() {
            return null;
        }

        @Override
        public void setBorderColor(String borderColor) {
        }

        @Override
        public String getBorderColor() {
            return null;
        }

        @Override
        public String getDash() {
            return null;
        }

        @Override
        public boolean isLineOn() {
            return false;
        }

        @Override
        public String getLineWeight() {
            return null;
        }

        @Override
        public String getSmoothProp() {
            return null;
        }

        @Override
        public boolean isLineMarkerOn() {
            return false;
        }

        @Override
        public byte[] getSymbol() {
            return null;
        }

        @Override
        public String getUid() {
            return null;
        }


        /**
         * Returns the subtype letters for stock series and null for all other sample series.
         */
        @Override
        public String getOhlvcType() {
            return ohlvc;
        }

        @Override
        public ChartPlotPoint[] getPlotPoints() {
            return plotPoints;
        }

        /**
         * Ignores its arguments; getPlotPoints keeps returning the array given to the constructor.
         */
        @Override
        public void setPlotPoints(ChartPlotPoint[] plotPoints, boolean shouldSumRows) {
        }

        @Override
        public void sortPlotPoints() {
        }

        /**
         * -1 for every column, the same value StandardChartSeries.getColumnType returns when it
         * finds no type.
         */
        @Override
        public int getColumnType(int col) {
            return -1;
        }
    }


    /**
     * Wraps a raw value array; the typed getters only cast. A wrong type throws
     * ClassCastException, and an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    private static class SamplePlotPoint implements ChartPlotPoint {
        private Object[] values;

        public SamplePlotPoint(Object[] data) {
            values = data;
        }

        @Override
        public int getColumnCount() {
            return values.length;
        }

        @Override
        public boolean isNull(int ind) {
            return values[ind] == null;
        }

        @Override
        public int getColumnType(int ind) {
            return -1;
        }

        @Override
        public Object getValue(int ind) {
            return values[ind];
        }

        @Override
        public String getString(int ind) {
            // A null slot, such as one left by an unknown stock letter, makes this throw
            // NullPointerException.
            return values[ind].toString();
        }

        @Override
        public Number getNumber(int ind) {
            // For the point {"category 1", 74}, getNumber(1) returns Integer 74, and getNumber(0)
            // throws ClassCastException.
            return (Number)getValue(ind);
        }

        @Override
        public Date getDate(int ind) {
            // Only slot 0 of stock points holds a Date; every other sample slot fails the cast.
            return (Date)getValue(ind);
        }

        @Override
        public double getDouble(int ind) {
            // Widens any Number. For example, the stock volume Integer 33000 gives 33000.0.
            return ((Number)getValue(ind)).doubleValue();
        }

        @Override
        public long getLong(int ind) {
            return ((Number)getValue(ind)).longValue();
        }

        @Override
        public Integer getIntegerValue() {
            return null;
        }

        @Override
        public Double getMinimumValue() {
            return null;
        }

        @Override
        public Double getMaximumValue() {
            return null;
        }
    }

    /**
     * Fixed graph description: type strings, the series array and the column metadata, all set by
     * buildGraph and never changed afterwards.
     */
    private static class SampleGraphDataSet implements GraphDataSet {
        private ChartSeries[] seriesList;
        private ColumnMetaData[] columnMeta;
        private String baseType;
        private String subtype;

        public SampleGraphDataSet(String graphBaseType, String graphSubtype, ChartSeries[] seriesList, ColumnMetaData[] meta) {
            this.baseType = graphBaseType;
            this.subtype = graphSubtype;
            this.seriesList = seriesList;
            this.columnMeta = meta;
        }

        /**
         * These are not interface overrides. They return empty strings, whereas the outer chart's
         * title getters return null.
         */
        public String getChartTitle2() {
            return "";
        }

        public String getXAxisTitle2() {
            return "";
        }

        public String getYAxisTitle2() {
            return "";
        }

        @Override
        public Iterator getSeries() {
            // Copies into an ArrayList, so removing through the iterator changes only the copy,
            // never seriesList.
            return new ArrayList<ChartSeries>(Arrays.asList(seriesList)).iterator();
        }

        @Override
        public int getNumSeries() {
            return seriesList.length;
        }

        @Override
        public String getGraphFullType() {
            // For example, a stock command with subtype "ohlc" gives "stock:ohlc".
            return baseType + ":" + subtype;
        }

        @Override
        public String getGraphBaseType() {
            return baseType;
        }

        @Override
        public String getGraphSubtype() {
            return subtype;
        }

        @Override
        public String getGraphYAxSide() {
            return "left";
        }

        @Override
        public String getGraphXAxSide() {
            return "bottom";
        }

        @Override
        public int getNumColumns() {
            // Counts the first point's values plus one for the series column. A bubble graph gives
            // 3 + 1 = 4, and stock "ohlc" gives 5 + 1 = 6, matching their metadata lengths. The
            // method needs at least one series with at least one point; every list buildGraph
            // supplies has both.
            return seriesList[0].getPlotPoints()[0].getColumnCount() + 1;
        }

        @Override
        public ColumnMetaData[] getColumnMetaData() {
            // Returns the stored metadata array rather than deriving it from the points, so it
            // stays in line with getNumColumns only because buildGraph pairs them.
            return columnMeta;
        }

        /**
         * Holds no resources, so the outer close only loops over the graphs.
         */
        @Override
        public void close() {
        }

        @Override
        public String getDateRange() {
            // Returns null even for stock graphs, whose points do carry dates.
            return null;
        }
    }
}
