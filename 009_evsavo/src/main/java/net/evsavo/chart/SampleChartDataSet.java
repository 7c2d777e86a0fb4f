/*
 * Supplies fixed sample data for chart previews through the ChartDataSet interfaces. Each
 * requested type string is split by ChartTag.effectiveType into a base type and a subtype.
 * createGraph then picks one of four static series sets by base type, or builds stock rows on the
 * fly. The rows, series and column headers are static and shared by every instance; only the
 * GraphData wrappers and the stock rows are new for each graph. Callers read graphs(), then each
 * graph's getSeries(), each series' getPlotPoints(), and each row's values by index, with the
 * header from getColumnMetaData().
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.format.IChartPart;
import net.evsavo.tags.ChartTag;

/**
 * A sample chart data set.
 *
 */
public class SampleChartDataSet implements ChartDataSet {
    /**
     * Holds one table row as an array, kept by reference with no copy. Index 0 is the row's key (a
     * category string, an integer X or, for stock, a Date) and later indexes hold the plotted
     * values. The typed getters only work on indexes whose element has that type: getNumberAt(0)
     * on a category row throws ClassCastException, and getStringAt on a null slot throws
     * NullPointerException.
     */
    private static class RowData implements DataSeries {
        private Object[] values;

        public RowData(Object[] values) {
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public boolean isNullAt(int index) {
            return values[index] == null;
        }

        @Override
        public int getTypeAt(int index) {
            // Reports -1 for every index, since no type is kept for each cell.
            return -1;
        }

        @Override
        public Object getValueAt(int index) {
            return values[index];
        }

        @Override
        public String getStringAt(int index) {
            return values[index].toString();
        }

        @Override
        public Number getNumberAt(int index) {
            return (Number)getValueAt(index);
        }

        @Override
        public Date getDateAt(int index) {
            return (Date)getValueAt(index);
        }

        @Override
        public double getDoubleAt(int index) {
            return ((Number)getValueAt(index)).doubleValue();
        }

        @Override
        public long getLongAt(int index) {
            return ((Number)getValueAt(index)).longValue();
        }

        /**
         * No first index, minimum or maximum is precomputed, so these three return null.
         */
        @Override
        public Integer getFirstIndex() {
            return null;
        }

        @Override
        public Double getMinimum() {
            return null;
        }

        @Override
        public Double getMaximum() {
            return null;
        }
    }

    /**
     * Wraps a fixed set of rows as one series. The constructor's name comes back from getSubtitle
     * and its label from getMimeType. The setters, loadSeries and reset do nothing, so these
     * values never change after construction.
     */
    private static class SeriesData implements ChartSeriesSource {
        private String label;
        private String name;
        private DataSeries[] rows;

        public SeriesData(String label, String name, DataSeries[] rows) {
            this.label = label;
            this.name = name;
            this.rows = rows;
        }

        @Override
        public String getTitle() {
            return "left";
        }

        @Override
        public String getSubtitle() {
            return name;
        }

        @Override
        public void setTitle(String title) {
        }

        @Override
        public String getNote() {
            return null;
        }

        @Override
        public void setSubtitle(String subtitle) {
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public String getLocale() {
            return null;
        }

        @Override
        public String getStyle() {
            return null;
        }

        @Override
        public String getSource() {
            return null;
        }

        @Override
        public byte[] getImageData() {
            return null;
        }

        @Override
        public String getFileName() {
            return null;
        }

        /**
         * Returns the label given to the constructor: the subtype letters for the stock series,
         * and null for every static series.
         */
        @Override
        public String getMimeType() {
            return label;
        }

        @Override
        public DataSeries[] getPlotPoints() {
            return rows;
        }

        @Override
        public void loadSeries(DataSeries[] series, boolean imagesOnly) {
        }

        @Override
        public void reset() {
        }

        /**
         * Gives -1 for any holeNo, and isEnabled and isVisible below both give false.
         */
        @Override
        public int getPointCount(int holeNo) {
            return -1;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isVisible() {
            return false;
        }
    }

    /**
     * Groups a chart's series with its column header. The header must have one more entry than the
     * first row has values, because getNumColumns is derived from the data and not from
     * columnMeta.
     */
    private static class GraphData implements GraphDataSet {
        private ChartSeriesSource[] series;
        private ColumnMeta[] columnMeta;
        private String baseType;
        private String subtype;

        public GraphData(String baseType, String subtype, ChartSeriesSource[] series, ColumnMeta[] columnMeta) {
            this.baseType = baseType;
            this.subtype = subtype;
            this.series = series;
            this.columnMeta = columnMeta;
        }

        public String getTitle() {
            return "";
        }

        public String getLegend() {
            return "";
        }

        public String getNote() {
            return "";
        }

        @Override
        public Iterator getSeries() {
            // Iterates over a fresh ArrayList copy, so a caller's Iterator.remove changes only the
            // copy and never the shared static series array.
            return new ArrayList(Arrays.asList(series)).iterator();
        }

        @Override
        public String getGraphFullType() {
            // For example, base "stock" and subtype "ohlc" give "stock:ohlc".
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
            // Counts the values in the first row of the first series, plus one for the series
            // column. A bar row {"category 1", 74} gives 3, matching the three defaultColumns, and
            // a bubble row {1, 14.0, 13.1} gives 4. An empty series array or a first series with
            // no rows throws ArrayIndexOutOfBoundsException here.
            return series[0].getPlotPoints()[0].getCount() + 1;
        }

        @Override
        public ColumnMeta[] getColumnMetaData() {
            return columnMeta;
        }

        @Override
        public void close() {
        }

        @Override
        public String getDateRange() {
            return null;
        }
    }

    /**
     * Rows for three bar series over two categories; each row is {category, value}.
     */
    private static DataSeries rowCat1A = new RowData(new Object[]{"category 1", 74});
    private static DataSeries rowCat2A = new RowData(new Object[]{"category 2", 44});
    private static DataSeries rowCat1B = new RowData(new Object[]{"category 1", 42});
    private static DataSeries rowCat2B = new RowData(new Object[]{"category 2", 74});
    private static DataSeries rowCat1C = new RowData(new Object[]{"category 1", 34});
    private static DataSeries rowCat2C = new RowData(new Object[]{"category 2", 32});
    /**
     * Rows for two line series; each row is {integer X, double Y}.
     */
    private static DataSeries rowNum1A = new RowData(new Object[]{1, 40.0});
    private static DataSeries rowNum2A = new RowData(new Object[]{2, 26.0});
    private static DataSeries rowNum3A = new RowData(new Object[]{3, 34.0});
    private static DataSeries rowNum4A = new RowData(new Object[]{4, 42.0});
    private static DataSeries rowNum1B = new RowData(new Object[]{1, 25.0});
    private static DataSeries rowNum2B = new RowData(new Object[]{2, 41.0});
    private static DataSeries rowNum3B = new RowData(new Object[]{3, 20.0});
    private static DataSeries rowNum4B = new RowData(new Object[]{4, 28.0});
    /**
     * Four category rows for the single pie series.
     */
    private static DataSeries rowCat1D = new RowData(new Object[]{"category 1", 60});
    private static DataSeries rowCat2D = new RowData(new Object[]{"category 2", 23});
    private static DataSeries rowCat3D = new RowData(new Object[]{"category 3", 10});
    private static DataSeries rowCat4D = new RowData(new Object[]{"category 4", 7});
    /**
     * Bubble rows {X, Y, Z}; X runs 1, 4, 2, 3, so the rows are not in X order.
     */
    private static DataSeries rowXyz1 = new RowData(new Object[]{1, 14.0, 13.1});
    private static DataSeries rowXyz2 = new RowData(new Object[]{4, 40.0, 4.9});
    private static DataSeries rowXyz3 = new RowData(new Object[]{2, 25.5, 9.5});
    private static DataSeries rowXyz4 = new RowData(new Object[]{3, 32.1, 8.9});
    private static ChartSeriesSource series1A = new SeriesData(null, "Series 1", new DataSeries[]{rowCat1A, rowCat2A});
    private static ChartSeriesSource series2A = new SeriesData(null, "Series 2", new DataSeries[]{rowCat1B, rowCat2B});
    private static ChartSeriesSource series3A = new SeriesData(null, "Series 3", new DataSeries[]{rowCat1C, rowCat2C});
    private static ChartSeriesSource seriesNum1 = new SeriesData(null, "Series 1", new DataSeries[]{rowNum1A, rowNum2A, rowNum3A, rowNum4A});
    private static ChartSeriesSource seriesNum2 = new SeriesData(null, "Series 2", new DataSeries[]{rowNum1B, rowNum2B, rowNum3B, rowNum4B});
    private static ChartSeriesSource seriesCat = new SeriesData(null, "Series 1", new DataSeries[]{rowCat1D, rowCat2D, rowCat3D, rowCat4D});
    private static ChartSeriesSource seriesBubble = new SeriesData(null, "Series 1", new DataSeries[]{rowXyz1, rowXyz2, rowXyz3, rowXyz4});
    /**
     * Series sets chosen by createGraph. Every graph built from one of these shares the same
     * objects, so changing them would affect all instances.
     */
    private static ChartSeriesSource[] barSeries = new ChartSeriesSource[]{series1A, series2A, series3A};
    private static ChartSeriesSource[] lineSeries = new ChartSeriesSource[]{seriesNum1, seriesNum2};
    private static ChartSeriesSource[] pieSeries = new ChartSeriesSource[]{seriesCat};
    private static ChartSeriesSource[] bubbleSeries = new ChartSeriesSource[]{seriesBubble};
    /**
     * Each header starts with the series column, then has one entry per row value, matching the
     * row widths above.
     */
    private static ColumnMeta[] defaultColumns = new ColumnMeta[]{new ColumnMeta(2, "series"),
            new ColumnMeta(2, "X"), new ColumnMeta(1, "Y")};
    private static ColumnMeta[] lineColumns = new ColumnMeta[]{new ColumnMeta(2, "series"),
            new ColumnMeta(1, "X"), new ColumnMeta(1, "Y")};
    private static ColumnMeta[] pieColumns = new ColumnMeta[]{new ColumnMeta(2, "series"),
            new ColumnMeta(2, "Item"), new ColumnMeta(1, "Value")};
    private static ColumnMeta[] bubbleColumns = new ColumnMeta[]{new ColumnMeta(2, "series"),
            new ColumnMeta(1, "X"), new ColumnMeta(1, "Y"),
            new ColumnMeta(1, "Z")};
    /**
     * Stock values for each day, indexed by row i in createGraph; all five arrays need at least
     * five entries for its loop.
     */
    private static int[] stockOpen = new int[]{36, 21, 29, 37, 27};
    private static int[] stockClose = new int[]{21, 29, 37, 27, 33};
    private static int[] stockHigh = new int[]{40, 42, 42, 42, 42};
    private static int[] stockLow = new int[]{12, 12, 13, 12, 21};
    private static int[] stockVolume = new int[]{33000, 34000, 42000, 38000, 42000};
    /**
     * One graph per requested type, in request order. The constructor builds it and graphs()
     * returns it as is.
     */
    private GraphData[] graphList;

    public SampleChartDataSet(String category) {
        graphList = new GraphData[1];
        graphList[0] = createGraph(category);
    }

    /**
     * An empty array gives a data set with no graphs; a null array throws NullPointerException on
     * types.length.
     */
    public SampleChartDataSet(String[] types) {
        graphList = new GraphData[types.length];
        for (int i = 0; i < types.length; i++) {
            graphList[i] = createGraph(types[i]);
        }
    }

    private static GraphData createGraph(String type) {
        GraphData graph;
        // effectiveType must return at least two elements. The base type picks the data set, and
        // the subtype is passed through, except for stock, where its letters choose the value
        // columns.
        String[] parts = ChartTag.effectiveType(type);
        String baseType = parts[0];
        String subtype = parts[1];

        // Any base type not named in these branches gets the bar data and defaultColumns.
        if (baseType.equals("line") || baseType.equals("area") || baseType.equals("xy") || baseType.equals("radar"))
            graph = new GraphData(baseType, subtype, lineSeries, lineColumns);
        else if (baseType.equals("bubble") || baseType.equals("surface"))
            graph = new GraphData(baseType, subtype, bubbleSeries, bubbleColumns);
        else if (baseType.equals("pie") || baseType.equals("doughnut"))
            graph = new GraphData(baseType, subtype, pieSeries, pieColumns);
        else if (baseType.equals("stock")) {
            // Five rows, one per day, because the stock arrays hold five days.
            DataSeries[] rows = new DataSeries[5];
            // The first row is dated at the current time and each later row one day after the
            // last, so the dates differ between runs.
            Calendar calendar = new GregorianCalendar();
            for (int i = 0; i < 5; i++) {
                // One slot for the date plus one for each subtype letter. For example, subtype
                // "hlc" gives row 0 = {now, 40.0, 12.0, 21.0}, taken from stockHigh, stockLow and
                // stockClose.
                Object[] values = new Object[subtype.length() + 1];
                values[0] = calendar.getTime();
                calendar.add(Calendar.DATE, 1);
                for (int j = 0; j < (values.length - 1); j++) {
                    // Prices are stored as Double, but volume stays an Integer; a letter other
                    // than o, c, h, l or v leaves its slot null.
                    if (subtype.charAt(j) == 'o')
                        values[j + 1] = (double)stockOpen[i];
                    else if (subtype.charAt(j) == 'c')
                        values[j + 1] = (double)stockClose[i];
                    else if (subtype.charAt(j) == 'h')
                        values[j + 1] = (double)stockHigh[i];
                    else if (subtype.charAt(j) == 'l')
                        values[j + 1] = (double)stockLow[i];
                    else if (subtype.charAt(j) == 'v')
                        values[j + 1] = stockVolume[i];
                }
                rows[i] = new RowData(values);
            }
            ChartSeriesSource[] series = new ChartSeriesSource[1];
            // The subtype is passed as the label, so consumers can read the letter order back
            // through getMimeType.
            series[0] = new SeriesData(subtype, "all", rows);

            // The header mirrors the value rows after the series column: "day" for the date, then
            // one column named by each subtype letter.
            ColumnMeta[] columns = new ColumnMeta[subtype.length() + 2];
            columns[0] = new ColumnMeta(2, "series");
            columns[1] = new ColumnMeta(3, "day");
            for (int i = 2; i < columns.length; i++)
                columns[i] = new ColumnMeta(1, "" + subtype.charAt(i - 2));

            graph = new GraphData(baseType, subtype, series, columns);
        } else
            graph = new GraphData(baseType, subtype, barSeries, defaultColumns);

        return graph;
    }

    @Override
    public GraphDataSet[] graphs() {
        // Returns the internal array itself, so changes made by the caller show up in this object.
        return graphList;
    }

    @Override
    public String getChartTitle() {
        // No titles are stored: the title getters return null, and setTitles and applyChartML do
        // nothing.
        return null;
    }

    @Override
    public String getXAxisTitle() {
        return null;
    }

    @Override
    public String getYAxisTitle() {
        return null;
    }

    @Override
    public String getZAxisTitle() {
        return null;
    }

    @Override
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
    }

    @Override
    public void applyChartML(IChartPart chart, DocHeader header) {
    }

    @Override
    public void close() {
        // Each GraphData.close does nothing, so this only walks the list.
        for (GraphData graph : graphList)
            graph.close();
    }
}
