package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.format.ChartMLSource;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.TextUtil;
import net.evsavo.util.date.DateValue;

/**
 * This is a ChartDataSet used for creating sample charts.
 *
 */
public class SampleChartDataSet implements ChartDataSet {
    /** Points making up the category series (2 points in each series). */
    private static final PlotPoint category1Row1 = new SamplePlotPoint(new Object[]{"category 1", 74});
    /**
     * Each category point holds {label, Integer value}. Every series uses the same two labels,
     * "category 1" and "category 2", so the six series share one X axis. These points are static
     * and shared by every SampleChartDataSet instance.
     */
    private static final PlotPoint category2Row1 = new SamplePlotPoint(new Object[]{"category 2", 44});
    private static final PlotPoint category1Row2 = new SamplePlotPoint(new Object[]{"category 1", 42});
    private static final PlotPoint category2Row2 = new SamplePlotPoint(new Object[]{"category 2", 74});
    private static final PlotPoint category1Row3 = new SamplePlotPoint(new Object[]{"category 1", 34});
    private static final PlotPoint category2Row3 = new SamplePlotPoint(new Object[]{"category 2", 32});
    private static final PlotPoint category1Row4 = new SamplePlotPoint(new Object[]{"category 1", 75});
    private static final PlotPoint category2Row4 = new SamplePlotPoint(new Object[]{"category 2", 45});
    private static final PlotPoint category1Row5 = new SamplePlotPoint(new Object[]{"category 1", 43});
    private static final PlotPoint category2Row5 = new SamplePlotPoint(new Object[]{"category 2", 75});
    private static final PlotPoint category1Row6 = new SamplePlotPoint(new Object[]{"category 1", 35});
    private static final PlotPoint category2Row6 = new SamplePlotPoint(new Object[]{"category 2", 33});

    /** Points making up the date series (2 points in each series). */
    private static final PlotPoint date1Row1 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 1), 74});
    /**
     * Date points reuse the Y values of the category points, with the same two DateValue X values
     * in every series. Only these points return a DateValue from getDate at index 0.
     */
    private static final PlotPoint date2Row1 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 2), 44});
    private static final PlotPoint date1Row2 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 1), 42});
    private static final PlotPoint date2Row2 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 2), 74});
    private static final PlotPoint date1Row3 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 1), 34});
    private static final PlotPoint date2Row3 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 2), 32});
    private static final PlotPoint date1Row4 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 1), 75});
    private static final PlotPoint date2Row4 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 2), 45});
    private static final PlotPoint date1Row5 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 1), 43});
    private static final PlotPoint date2Row5 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 2), 75});
    private static final PlotPoint date1Row6 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 1), 35});
    private static final PlotPoint date2Row6 = new SamplePlotPoint(new Object[]{new DateValue(1970, 1, 2), 33});

    /** Points making up numericSeries1 (4 points in series). */
    private static final PlotPoint numericSeries1Point1 = new SamplePlotPoint(new Object[]{1, 40.0});
    /**
     * Numeric points hold an Integer X from 1 to 4 and a Double Y. Both numeric series use the
     * same X values.
     */
    private static final PlotPoint numericSeries1Point2 = new SamplePlotPoint(new Object[]{2, 26.0});
    private static final PlotPoint numericSeries1Point3 = new SamplePlotPoint(new Object[]{3, 34.0});
    private static final PlotPoint numericSeries1Point4 = new SamplePlotPoint(new Object[]{4, 42.0});

    /** Points making up numericSeries2 (4 points in series). */
    private static final PlotPoint numericSeries2Point1 = new SamplePlotPoint(new Object[]{1, 25.0});
    private static final PlotPoint numericSeries2Point2 = new SamplePlotPoint(new Object[]{2, 41.0});
    private static final PlotPoint numericSeries2Point3 = new SamplePlotPoint(new Object[]{3, 20.0});
    private static final PlotPoint numericSeries2Point4 = new SamplePlotPoint(new Object[]{4, 28.0});

    /** All the Points making up pieSeries. */
    private static final PlotPoint pieRow1 = new SamplePlotPoint(new Object[]{"category 1", 60});
    /**
     * The pie values add up to 100 (60 + 23 + 10 + 7), so each value is also its percentage of the
     * whole.
     */
    private static final PlotPoint pieRow2 = new SamplePlotPoint(new Object[]{"category 2", 23});
    private static final PlotPoint pieRow3 = new SamplePlotPoint(new Object[]{"category 3", 10});
    private static final PlotPoint pieRow4 = new SamplePlotPoint(new Object[]{"category 4", 7});

    /** All the Points making up bubbleSeries. */
    private static final PlotPoint bubbleRow1 = new SamplePlotPoint(new Object[]{1, 14.0, 13.1});
    /**
     * Bubble points hold three values: an Integer X, a Double Y and a Double third value. They are
     * not sorted by X, so consumers see X in the order 1, 4, 2, 3.
     */
    private static final PlotPoint bubbleRow2 = new SamplePlotPoint(new Object[]{4, 40.0, 4.9});
    private static final PlotPoint bubbleRow3 = new SamplePlotPoint(new Object[]{2, 25.5, 9.5});
    private static final PlotPoint bubbleRow4 = new SamplePlotPoint(new Object[]{3, 32.1, 8.9});

    /** These are the 6 series in the category graph. */
    private static final ChartSeries categorySeries1 = new SampleSeries(null, "Series 1", new PlotPoint[]{category1Row1, category2Row1});
    /**
     * These series are built with a null seriesType, so getSeriesType returns null for them. Only
     * the stock series built in the helpers carries a type.
     */
    private static final ChartSeries categorySeries2 = new SampleSeries(null, "Series 2", new PlotPoint[]{category1Row2, category2Row2});
    private static final ChartSeries categorySeries3 = new SampleSeries(null, "Series 3", new PlotPoint[]{category1Row3, category2Row3});
    private static final ChartSeries categorySeries4 = new SampleSeries(null, "Series 4", new PlotPoint[]{category1Row4, category2Row4});
    private static final ChartSeries categorySeries5 = new SampleSeries(null, "Series 5", new PlotPoint[]{category1Row5, category2Row5});
    private static final ChartSeries categorySeries6 = new SampleSeries(null, "Series 6", new PlotPoint[]{category1Row6, category2Row6});

    /** These are the 2 series in the numeric graph. */
    private static final ChartSeries numericSeries1 = new SampleSeries(null, "Series 1", new PlotPoint[]{numericSeries1Point1, numericSeries1Point2, numericSeries1Point3, numericSeries1Point4});
    private static final ChartSeries numericSeries2 = new SampleSeries(null, "Series 2", new PlotPoint[]{numericSeries2Point1, numericSeries2Point2, numericSeries2Point3, numericSeries2Point4});

    /** This is the 1 series in the pie graph. */
    private static final ChartSeries pieSeries = new SampleSeries(null, "Series 1", new PlotPoint[]{pieRow1, pieRow2, pieRow3, pieRow4});
    /** This is the 1 series in the bubble graph. */
    private static final ChartSeries bubbleSeries = new SampleSeries(null, "Series 1", new PlotPoint[]{bubbleRow1, bubbleRow2, bubbleRow3, bubbleRow4});
    /** These are the 6 series in the date graph. */
    private static final ChartSeries dateSeries1 = new SampleSeries(null, "Series 1", new PlotPoint[]{date1Row1, date2Row1});
    private static final ChartSeries dateSeries2 = new SampleSeries(null, "Series 2", new PlotPoint[]{date1Row2, date2Row2});
    private static final ChartSeries dateSeries3 = new SampleSeries(null, "Series 3", new PlotPoint[]{date1Row3, date2Row3});
    private static final ChartSeries dateSeries4 = new SampleSeries(null, "Series 4", new PlotPoint[]{date1Row4, date2Row4});
    private static final ChartSeries dateSeries5 = new SampleSeries(null, "Series 5", new PlotPoint[]{date1Row5, date2Row5});
    private static final ChartSeries dateSeries6 = new SampleSeries(null, "Series 6", new PlotPoint[]{date1Row6, date2Row6});

    /** This is the 6 series in the category graph. */
    private static final ChartSeries[] categorySeriesList = new ChartSeries[]{categorySeries1, categorySeries2, categorySeries3, categorySeries4, categorySeries5, categorySeries6};
    /** This is the 6 series in the date graph. */
    private static final ChartSeries[] dateSeriesList = new ChartSeries[]{dateSeries1, dateSeries2, dateSeries3, dateSeries4, dateSeries5, dateSeries6};
    /** This is the 2 series in the numeric graph. */
    private static final ChartSeries[] numericSeriesList = new ChartSeries[]{numericSeries1, numericSeries2};
    /** This is the 1 series in the pie graph. */
    private static final ChartSeries[] pieSeriesList = new ChartSeries[]{pieSeries};
    /** This is the 1 series in the bubble graph. */
    private static final ChartSeries[] bubbleSeriesList = new ChartSeries[]{bubbleSeries};

    /** And the column headers for the generic graphs. */
    private static final ColumnMeta[] categoryMetas = new ColumnMeta[]{new ColumnMeta(2, "series"), new ColumnMeta(2, "X"), new ColumnMeta(1, "Y")};
    /**
     * Each meta array has one more entry than the values in its points. For example, categoryMetas
     * has 3 entries for 2 values per point, and bubbleMetas has 4 entries for 3 values. This
     * matches getNumColumns for these graphs.
     */
    private static final ColumnMeta[] numericMetas = new ColumnMeta[]{new ColumnMeta(2, "series"), new ColumnMeta(1, "X"), new ColumnMeta(1, "Y")};
    private static final ColumnMeta[] pieMetas = new ColumnMeta[]{new ColumnMeta(2, "series"), new ColumnMeta(2, "Item"), new ColumnMeta(1, "Value")};
    private static final ColumnMeta[] bubbleMetas = new ColumnMeta[]{new ColumnMeta(2, "series"), new ColumnMeta(1, "X"), new ColumnMeta(1, "Y"), new ColumnMeta(1, "Z")};
    private static final ColumnMeta[] dateMetas = new ColumnMeta[]{new ColumnMeta(2, "series"), new ColumnMeta(3, "X"), new ColumnMeta(1, "Y")};

    /**
     * These are the arrays used to build the stock datasets.
     */
    private static final int[] stockOpens = new int[]{36, 21, 29, 37, 27};
    /**
     * All five stock arrays need at least 5 entries, because the stock loop indexes days 0 to 4.
     * Each day's close equals the next day's open (21, 29, 37, 27). Each day's low is at or below
     * its open and close, and its high is at or above them.
     */
    private static final int[] stockCloses = new int[]{21, 29, 37, 27, 33};
    private static final int[] stockHighs = new int[]{40, 42, 42, 42, 42};
    private static final int[] stockLows = new int[]{12, 12, 13, 12, 21};
    private static final int[] stockVolumes = new int[]{33000, 34000, 42000, 38000, 42000};


    /**
     * And the actual graphs we support.
     */
    private SampleGraph[] graphs;

    /**
     * Constructor - Initializes object. This class is simply returned as a list of chart series.
     *
     * @param command The chart type and options - "bar:stacked:3d".
     */
    public SampleChartDataSet(String command) {
        // A single command always yields exactly one graph.
        graphs = new SampleGraph[1];
        graphs[0] = buildGraph(command);
    }

    /**
     * Constructor - Initializes object. This class is simply returned as a list of chart series.
     *
     * @param command The chart type and options - "bar:stacked:3d".
     * @param dataType The type of data expected - "category", "number", "date"
     */
    public SampleChartDataSet(String command, String dataType) {
        graphs = new SampleGraph[1];
        // A null or empty dataType goes through buildGraph. There, line, area, xy and radar charts
        // get numeric data rather than category data.
        if (TextUtil.isNullOrEmpty(dataType))
            graphs[0] = buildGraph(command);
        else
            graphs[0] = buildGraphForType(command, dataType);
    }

    /**
     * Constructor - Initializes object. This class is simply returned as a list of chart series.
     *
     * @param cmds An array of chart type and options for each graph - "bar:stacked:3d".
     */
    public SampleChartDataSet(String[] cmds) {
        // This builds one graph per command, in the same order as cmds. A null array throws at
        // cmds.length.
        graphs = new SampleGraph[cmds.length];
        for (int ind = 0; ind < cmds.length; ind++)
            graphs[ind] = buildGraph(cmds[ind]);
    }

    /**
     * Private helper for constructors.
     *
     * @param command The chart type and options - "bar:stacked:3d".
     * @param dataType The type of data expected - "category", "number", "date"
     */
    private static SampleGraph buildGraphForType(String command, String dataType) {
        String baseType;        // Type of Graph (bar, line, pie, etc)
        String subtype;         // The options string (ex - "ohlc").

        // Parse the command to get the base type and subtype
        String[] rc = ChartTag.effectiveType(command);
        baseType = rc[0];
        subtype = rc[1];

        SampleGraph graph;
        // dataType must be non-null here. The constructor only calls this method after its
        // null-or-empty check. Any value other than "date" or "number" selects the category data.
        if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy") || baseType.equals("radar")) {
            if (dataType.equals("date"))
                graph = new SampleGraph(baseType, subtype, dateSeriesList, dateMetas);
            else if (dataType.equals("number"))
                graph = new SampleGraph(baseType, subtype, numericSeriesList, numericMetas);
            else
                graph = new SampleGraph(baseType, subtype, categorySeriesList, categoryMetas);
        } else if (baseType.equals("bubble") || baseType.equals("surface"))
            graph = new SampleGraph(baseType, subtype, bubbleSeriesList, bubbleMetas);
        else if (baseType.equals("pie") || baseType.equals("doughnut"))
            graph = new SampleGraph(baseType, subtype, pieSeriesList, pieMetas);
        else if (baseType.equals("stock")) {
            // For stock graphs generate 5 days, with one value per subtype character each day.
            PlotPoint[] plotPoints = new PlotPoint[5];
            Object[] nums;
            // The calendar starts at the current time, so stock dates differ between
            // constructions. They are not fixed like the other sample data.
            Calendar cal = new GregorianCalendar();
            for (int ind = 0; ind < 5; ind++) {
                // Slot 0 holds the day, and slots 1 to n follow the subtype characters in order.
                // With "ohlc", day 0 becomes {date, 36.0, 40.0, 12.0, 21.0}.
                nums = new Object[subtype.length() + 1];
                // The date is read before the calendar advances, so the first point is today and
                // each later point is one day after the previous one.
                nums[0] = cal.getTime();
                cal.add(Calendar.DATE, 1);
                for (int cmd = 0; cmd < nums.length - 1; cmd++) {
                    // A character other than o, c, h, l or v leaves its slot null. Prices are
                    // stored as Double and volume as Integer.
                    if (subtype.charAt(cmd) == 'o')
                        nums[cmd + 1] = (double) stockOpens[ind];
                    else if (subtype.charAt(cmd) == 'c')
                        nums[cmd + 1] = (double) stockCloses[ind];
                    else if (subtype.charAt(cmd) == 'h')
                        nums[cmd + 1] = (double) stockHighs[ind];
                    else if (subtype.charAt(cmd) == 'l')
                        nums[cmd + 1] = (double) stockLows[ind];
                    else if (subtype.charAt(cmd) == 'v')
                        nums[cmd + 1] = stockVolumes[ind];
                }
                plotPoints[ind] = new SamplePlotPoint(nums);
            }
            // make the series.
            ChartSeries[] series = new ChartSeries[1];
            // Unlike the static series, the stock series carries the subtype as its series type.
            series[0] = new SampleSeries(subtype, "all", plotPoints);
            // make the datagrid column headings.
            int colnum = subtype.length() + 1;
            // Headings line up with the point values after the series column. Column 1 is "day",
            // using the same meta code as the X column in dateMetas. Each later column is named by
            // its single subtype character, so "ohlc" gives series, day, o, h, l, c.
            ColumnMeta[] metas = new ColumnMeta[colnum + 1];
            metas[0] = new ColumnMeta(2, "series");
            metas[1] = new ColumnMeta(3, "day");
            for (int ind = 2; ind < metas.length; ind++)
                metas[ind] = new ColumnMeta(1, "" + subtype.charAt(ind - 2));

            graph = new SampleGraph(baseType, subtype, series, metas);
        } else {
            // generic & category & other types
            if (dataType.equals("date"))
                graph = new SampleGraph(baseType, subtype, dateSeriesList, dateMetas);
            else if (dataType.equals("number"))
                graph = new SampleGraph(baseType, subtype, numericSeriesList, numericMetas);
            else
                graph = new SampleGraph(baseType, subtype, categorySeriesList, categoryMetas);
        }
        return graph;
    }


    /**
     * Private helper for constructors.
     *
     * @param command The chart type and options - "bar:stacked:3d".
     */
    private static SampleGraph buildGraph(String command) {
        String baseType;        // Type of Graph (bar, line, pie, etc)
        String subtype;         // The options string (ex - "ohlc").

        // Parse the command to get the base type and subtype
        String[] rc = ChartTag.effectiveType(command);
        baseType = rc[0];
        subtype = rc[1];

        SampleGraph graph;
        // Without a dataType, line, area, xy and radar always get numeric data. Everything outside
        // the named types gets category data. This differs from buildGraphForType, where these
        // types follow dataType.
        if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy") || baseType.equals("radar"))
            graph = new SampleGraph(baseType, subtype, numericSeriesList, numericMetas);
        else if (baseType.equals("bubble") || baseType.equals("surface"))
            graph = new SampleGraph(baseType, subtype, bubbleSeriesList, bubbleMetas);
        else if (baseType.equals("pie") || baseType.equals("doughnut"))
            graph = new SampleGraph(baseType, subtype, pieSeriesList, pieMetas);
        else if (baseType.equals("stock")) {
            // For stock graphs generate 5 days, with one value per subtype character each day.
            PlotPoint[] plotPoints = new PlotPoint[5];
            Object[] nums;
            // The calendar starts at the current time, so the five stock days begin with today.
            Calendar cal = new GregorianCalendar();
            for (int ind = 0; ind < 5; ind++) {
                // Slot 0 is the day. Slots 1 to n follow the subtype characters, and an
                // unrecognised character leaves its slot null.
                nums = new Object[subtype.length() + 1];
                nums[0] = cal.getTime();
                cal.add(Calendar.DATE, 1);
                for (int cmd = 0; cmd < nums.length - 1; cmd++) {
                    if (subtype.charAt(cmd) == 'o')
                        nums[cmd + 1] = (double) stockOpens[ind];
                    else if (subtype.charAt(cmd) == 'c')
                        nums[cmd + 1] = (double) stockCloses[ind];
                    else if (subtype.charAt(cmd) == 'h')
                        nums[cmd + 1] = (double) stockHighs[ind];
                    else if (subtype.charAt(cmd) == 'l')
                        nums[cmd + 1] = (double) stockLows[ind];
                    else if (subtype.charAt(cmd) == 'v')
                        nums[cmd + 1] = stockVolumes[ind];
                }
                plotPoints[ind] = new SamplePlotPoint(nums);
            }
            // make the series.
            ChartSeries[] series = new ChartSeries[1];
            // Only the stock series gets a series type, which is the subtype string.
            series[0] = new SampleSeries(subtype, "all", plotPoints);
            // make the datagrid column headings.
            int colnum = subtype.length() + 1;
            // There is one heading per point value after the series heading. "day" comes first, then
            // one single-character heading per subtype character.
            ColumnMeta[] metas = new ColumnMeta[colnum + 1];
            metas[0] = new ColumnMeta(2, "series");
            metas[1] = new ColumnMeta(3, "day");
            for (int ind = 2; ind < metas.length; ind++)
                metas[ind] = new ColumnMeta(1, "" + subtype.charAt(ind - 2));

            graph = new SampleGraph(baseType, subtype, series, metas);
        } else
            graph = new SampleGraph(baseType, subtype, categorySeriesList, categoryMetas);
        return graph;
    }

    /**
     * Return a list of the graphs for this chart.
     */
    @Override
    public GraphDataSet[] graphs() {
        // This returns the internal array itself, not a copy.
        return graphs;
    }

    /**
     * This is the Title for the chart as a whole.
     */
    @Override
    public String getChartTitle() {
        return null;
    }

    /**
     * This is the title for the X axis.
     */
    @Override
    public String getXAxisTitle() {
        return null;
    }

    /**
     * This is the title for the Y axis.
     */
    @Override
    public String getYAxisTitle() {
        return null;
    }

    /**
     * This is the title for the Z axis.
     */
    @Override
    public String getZAxisTitle() {
        return null;
    }

    /**
     * Sets the titles of all axes. Ignored for sample data.
     * @param chartTitle  The title for the chart.
     * @param xAxisTitle  The title of the horizontal axis.
     * @param yAxisTitle  The title of the vertical axis.
     * @param zAxisTitle  The title of the third axis (if present).
     */
    @Override
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle)
    {

    }

    /**
     * Apply the ChartML properties to the current chart. Ignored for sample data.
     * @param chartml  The ChartML properties (value).
     * @param docHdr   The document header.
     */
    @Override
    public void applyChartML(ChartMLSource chartml, DocHeader docHdr)
    {

    }

    /**
     * Returns all of the text from the series labels in this chart and the number of those labels.
     * @return  Object[] contains String for all of the text in the legends and Integer with the number of labels.
     */
    @Override
    public Object[] getLegendText()
    {
        StringBuilder legendText = new StringBuilder();
        Integer numTitles = 0;

        for (int gInd = 0; gInd < graphs.length; gInd++)
        {
            GraphDataSet graphDataSet = graphs[gInd];
            ColumnMeta[] metaData = graphDataSet.getColumnMetaData();
            // Only graphs with exactly three column headings add legend text. Bubble graphs (four
            // headings) are skipped. A stock graph is included only when its subtype has two
            // characters.
            if (metaData.length == 3)
            {
                Iterator serIt = graphDataSet.getSeries();
                while(serIt.hasNext())
                {
                    ChartSeries chartSeries = (ChartSeries) serIt.next();
                    if (graphDataSet.getGraphSubtype() == "")
                    {
                        // In this branch each series adds its name with no separator. The six
                        // category series add six names and raise the count to 6.
                        legendText.append(chartSeries.getSeriesName());
                        numTitles++;
                        continue;
                    }

                    // With a subtype, the first value of each point is used as its label.
                    PlotPoint[] plotPointArray = chartSeries.getPlotPoints();
                    for(int ptInd = 0; ptInd < plotPointArray.length; ptInd++) {
                        PlotPoint plotPoint = plotPointArray[ptInd];
                        try {
                            legendText.append(plotPoint.getString(0));
                            numTitles++;
                        }
                        catch(IllegalOperationException ex) {
                            throw new RuntimeException("Unexpected non-string value.", ex);
                        }
                    }
                }
            }
        }

        // Callers read the result by position. Index 0 is the concatenated String and index 1 is
        // the Integer count.
        return new Object[] {legendText.toString(), numTitles};
    }

    /**
     * Returns a list of all of the series in this chart.
     * @return List list of all series in all graphs in this chart.
     */
    @Override
    public List<ChartSeries> getAllSeriesData()
    {
        List<ChartSeries> ret = new ArrayList<ChartSeries>();
        // Series are collected graph by graph, keeping each graph's series order.
        GraphDataSet[] graph = graphs();
        for (int i = 0; i < graph.length; i++)
        {
            Iterator serieses = graph[i].getSeries();
            while (serieses.hasNext())
                ret.add((ChartSeries)serieses.next());
        }
        return ret;
    }

    @Override
    public void close()
    {
        for (SampleGraph graph : graphs)
            graph.close();
    }

    /**
     * This the sample data for a single graph.
     */
    private static class SampleGraph implements GraphDataSet {
        /** The list of series in this graph. */
        private ChartSeries[] seriesList;
        /** The metadata for the column headings. */
        private ColumnMeta[] columnMetas;
        /** The Chart Base Type. */
        private String graphBaseType;
        /** The chart options (subtype). */
        private String graphSubtype;

        /**
         * Constructor - init object.
         * @param graphBaseType the base chart type.
         * @param graphSubtype the chart options.
         * @param seriesList list of series in this graph.
         * @param meta the metadata for the column headings.
         */
        public SampleGraph(String graphBaseType, String graphSubtype, ChartSeries[] seriesList, ColumnMeta[] meta) {
            this.graphBaseType = graphBaseType;
            this.graphSubtype = graphSubtype;
            this.seriesList = seriesList;
            this.columnMetas = meta;
        }

        public String getDefaultTitle() {
            return "";
        }

        public String getDefaultSubtitle() {
            return "";
        }

        public String getDefaultLabel() {
            return "";
        }

        /**
         * Returns an Iterator over a set of ChartSeries instances (all series in this graph).
         */
        @Override
        public Iterator getSeries() {
            // The array is copied into a new list, so removing through the iterator does not
            // change seriesList.
            List<ChartSeries> moo = new ArrayList<ChartSeries>(Arrays.asList(seriesList));
            return moo.iterator();
        }

        /**
         * This is the number of series to be displayed for this graph.
         */
        @Override
        public int getNumSeries() {
            return seriesList.length;
        }

        /**
         * The chart type (with options) for this graph.
         */
        @Override
        public String getGraphFullType() {
            // An empty subtype still gets the separator. For example, "bar" with no options gives
            // "bar:".
            return graphBaseType + ":" + graphSubtype;
        }

        /**
         * The chart type for this graph.
         */
        @Override
        public String getGraphBaseType() {
            return graphBaseType;
        }

        /**
         * The chart options for this graph.
         */
        @Override
        public String getGraphSubtype() {
            return graphSubtype;
        }

        /**
         * The side the Y data axis is on for this graph.
         */
        @Override
        public String getGraphYAxSide() {
            return "left";
        }

        /**
         * The side the X category axis is on for this graph.
         */
        @Override
        public String getGraphXAxSide() {
            return "bottom";
        }

        /**
         * This is the number of columns in the data table (used to display it).
         */
        @Override
        public int getNumColumns() {
            // This needs at least one series with at least one point. Every graph built here has
            // both. For category data the result is 2 values + 1 = 3.
            return seriesList[0].getPlotPoints()[0].getNumValues() + 1;
        }

        /**
         * This returns the metadata for each column for the column headings.
         */
        @Override
        public ColumnMeta[] getColumnMetaData() {
            return columnMetas;
        }

        /**
         * Return the range of Dates/X values as a String.
         * @return null for sample data.
         */
        @Override
        public String getDateRange()
        {
            return null;
        }


        @Override
        public void close() {
        }
   }

    /**
     * This is a single series of data.
     */
    private static class SampleSeries implements ChartSeries {
        /** The type of chart of just this series. Null if the same as the graph type. */
        private String seriesType;

        /** Name of this series ("Series 1"). */
        private String seriesName;

        /** The stuff to plot for this series. */
        private PlotPoint[] plotPoints;

        /**
         * Constructor - init object.
         * @param seriesType the options of this series or null if the graph type.
         * @param seriesName The name of this series.
         * @param plotPoints The values to plot for the series.
         */
        public SampleSeries(String seriesType, String seriesName, PlotPoint[] plotPoints) {
            this.seriesType = seriesType;
            this.seriesName = seriesName;
            this.plotPoints = plotPoints;
        }

        /**
         * The side the series Y value axis is on (for a dual Y value axis chart).
         * @return always "left".
         */
        @Override
        public String getYAxisSide()
        {
            return "left";
        }

        @Override
        public String getSeriesName()
        {
            return seriesName;
        }

        @Override
        public void setLabel(String label)
        {

        }

        @Override
        public String getSeriesDescription()
        {
            return null;
        }

        @Override
        public void setSeriesDescription(String description)
        {

        }

        @Override
        public String getFormatCode()
        {
            return null;
        }

        @Override
        public String getSeriesColor()
        {
            return null;
        }

        /**
         * Fill color for series.
         * @return null for sample data.
         */
        @Override
        public String getFillColor()
        {
            return null;
        }

        @Override
        public String getLineStyle()
        {
            return null;
        }

        /**
         * The URL to link to for the series.
         * @return null for sample data.
         */
        @Override
        public String getSeriesUrl()
        {
            return null;
        }

        @Override
        public String getSeriesType()
        {
            return seriesType;
        }

        /**
         * The PlotPoints (rows) making up the actual series.
         */
        @Override
        public PlotPoint[] getPlotPoints()
        {
            return plotPoints;
        }

        /**
         * Ignored for sample data.
         * @param plotPoints The plot point whose values should be applied.
         * @param shouldSumRows If true then this series would sum the plotPoint values.
         */
        @Override
        public void applyPlotPoints(PlotPoint[] plotPoints, boolean shouldSumRows)
        {

        }

        /**
         * Nothing to reset for sample data.
         */
        @Override
        public void reset()
        {

        }

        /**
         * This is an index of the column that the value goes into in the DataTable.
         * @return  always -1 for sample data.
         */
        @Override
        public int getColumnIndex(int col)
        {
            return -1;
        }

        /**
         * This is the index in the DataTable - the 0-based column index. Ignored for sample data.
         * @param index  The table column index.
         */
        @Override
        public void setColumnIndex(int index)
        {

        }

        /**
         * This is the index in the DataTable - the 0-based row index.
         * @return  always -1 for sample data.
         */
        @Override
        public int getRowIndex()
        {
            return -1;
        }

        @Override
        public boolean isSmoothed()
        {
            return false;
        }

        @Override
        public boolean isMarkerVisible()
        {
            return false;
        }

        /**
         * @return null, sample data has no image.
         */
        @Override
        public byte[] getImageData()
        {
            return null;
        }
    }

    /**
     * This is a single row of sample values to be plotted for a graph.
     */
    private static class SamplePlotPoint implements PlotPoint {
        private Object[] values;

        /**
         * Constructor - init object.
         * @param values The values in this row.
         */
        public SamplePlotPoint(Object[] values)
        {
            // The array is kept as given, not copied. For the static points it is shared by every
            // data set.
            this.values = values;
        }

        /**
         * This is the number of values.
         */
        @Override
        public int getNumValues()
        {
            return values.length;
        }

        /**
         * This returns true if the column has no value.
         *
         * @param ind column index (0 based)
         */
        @Override
        public boolean isNull(int ind)
        {
            // Only stock points can hold null values, in slots whose subtype character is not
            // recognised.
            return values[ind] == null;
        }

        /**
         * Always -1 for sample data.
         *
         * @param ind column index (0 based)
         */
        @Override
        public int getIntValue(int ind)
        {
            return -1;
        }


        /**
         * Get the value as is.
         *
         * @param ind column index (0 based)
         */
        @Override
        public Object getValue(int ind)
        {
            return values[ind];
        }

        /**
         * Get the value as a string.
         *
         * @param ind column index (0 based)
         */
        @Override
        public String getString(int ind)
        {
            // A null value throws NullPointerException here, not an IllegalOperationException.
            return values[ind].toString();
        }

        /**
         * Get the value as a Number.
         *
         * @param ind column index (0 based)
         */
        @Override
        public Number getNumber(int ind)
        {
            // The cast throws ClassCastException when the slot is not a Number, such as a category
            // label or a date.
            return (Number)getValue(ind);
        }

        /**
         * Get the value as a date.
         *
         * @param ind column index (0 based)
         */
        @Override
        public DateValue getDate(int ind)
        {
            // Stock day values are java.util.Date, not DateValue, so this cast only succeeds for
            // the date-series X values.
            return (DateValue)getValue(ind);
        }

        /**
         * Get the value as a double.
         *
         * @param ind column index (0 based)
         */
        @Override
        public double getDouble(int ind)
        {
            // Integer values widen, so 74 gives 74.0.
            return ((Number) getValue(ind)).doubleValue();
        }

        /**
         * Get the value as a long.
         *
         * @param ind column index (0 based)
         */
        @Override
        public long getLong(int ind)
        {
            // Double values truncate toward zero, so 13.1 gives 13.
            return ((Number) getValue(ind)).longValue();
        }

        /**
         * @return null for sample data.
         */
        @Override
        public Integer getDefaultInteger()
        {
            return null;
        }

        /**
         * @return null for sample data.
         */
        @Override
        public Double getDefaultDouble()
        {
           return null;
        }

        /**
         * @return null for sample data.
         */
        @Override
        public Double getDefaultDoubleAlt()
        {
            return null;
        }
    }
}
