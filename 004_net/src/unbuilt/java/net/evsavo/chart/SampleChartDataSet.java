/*
 * Supplies fixed sample data for previewing a chart style without a data source. The constructor
 * passes the style to buildDataSet. That method picks one of the static row and column sets by
 * chart type, or for stock builds five daily rows from the stock arrays. The single resulting
 * graph is stored in dataSets, which graphs() hands out directly. cacheData, rewindCache and close
 * only forward to the graph's empty methods, and the static value and row sets are shared by every
 * instance.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import net.evsavo.datasource.DataSourceException;
import net.evsavo.env.DebugTrap;

/**
 * Build a sample chart based on style (the chart type, optionally followed by ':' and options):
 * <li/>line, area, scatter, radar: two rows of X/Y values
 * <li/>bubble, surface: one row of X/Y/Z values
 * <li/>pie, doughnut: one row of items
 * <li/>stock:[ohlcv] (open high low close volume), default ohlc; the values are in the order given.
 * <li/>anything else: three rows of items.
 *
 */
public class SampleChartDataSet implements ChartDataSet
{
    /**
     * Each value set holds its columns in order: a label or X value first, then the Y value, and
     * the ohlcRow sets, used for bubble and surface, carry a third value for Z. getData and
     * getColumns return these static arrays themselves, so a caller that changes them changes the
     * sample for every later instance.
     */
    private static ChartValueSet oneValuesB = new FrameworkChartValueSet(new Object[]{"one", new Integer(74)});
    private static ChartValueSet twoValuesB = new FrameworkChartValueSet(new Object[]{"two", new Integer(44)});
    private static ChartValueSet oneValuesC = new FrameworkChartValueSet(new Object[]{"one", new Integer(42)});
    private static ChartValueSet twoValuesC = new FrameworkChartValueSet(new Object[]{"two", new Integer(74)});
    private static ChartValueSet oneValuesD = new FrameworkChartValueSet(new Object[]{"one", new Integer(34)});
    private static ChartValueSet twoValuesD = new FrameworkChartValueSet(new Object[]{"two", new Integer(34)});
    private static ChartValueSet hopValuesA = new FrameworkChartValueSet(new Object[]{new Integer(1), new Double(40)});
    private static ChartValueSet hopValuesB = new FrameworkChartValueSet(new Object[]{new Integer(2), new Double(26)});
    private static ChartValueSet hopValuesC = new FrameworkChartValueSet(new Object[]{new Integer(3), new Double(34)});
    private static ChartValueSet hopValuesD = new FrameworkChartValueSet(new Object[]{new Integer(4), new Double(42)});
    private static ChartValueSet skipValuesA = new FrameworkChartValueSet(new Object[]{new Integer(1), new Double(25)});
    private static ChartValueSet skipValuesB = new FrameworkChartValueSet(new Object[]{new Integer(2), new Double(41)});
    private static ChartValueSet skipValuesC = new FrameworkChartValueSet(new Object[]{new Integer(3), new Double(20)});
    private static ChartValueSet skipValuesD = new FrameworkChartValueSet(new Object[]{new Integer(4), new Double(28)});
    private static ChartValueSet oneValuesA = new FrameworkChartValueSet(new Object[]{"one", new Integer(60)});
    private static ChartValueSet twoValuesA = new FrameworkChartValueSet(new Object[]{"two", new Integer(23)});
    private static ChartValueSet threeValuesA = new FrameworkChartValueSet(new Object[]{"three", new Integer(10)});
    private static ChartValueSet fourValuesA = new FrameworkChartValueSet(new Object[]{"four", new Integer(7)});
    private static ChartValueSet ohlcRowA = new FrameworkChartValueSet(new Object[]{new Integer(1), new Double(14), new Double(13.1)});
    private static ChartValueSet ohlcRowB = new FrameworkChartValueSet(new Object[]{new Integer(4), new Double(40), new Double(4.9)});
    private static ChartValueSet ohlcRowC = new FrameworkChartValueSet(new Object[]{new Integer(2), new Double(25.5), new Double(9.5)});
    private static ChartValueSet ohlcRowD = new FrameworkChartValueSet(new Object[]{new Integer(3), new Double(32.1), new Double(8.9)});
    /**
     * Row titles are the series names; the null first argument means these rows carry no OHLCV
     * string.
     */
    private static ChartRowSet hopRowA = new FrameworkChartRowSet(null, "hop", new ChartValueSet[]{oneValuesB, twoValuesB});
    private static ChartRowSet skipRowA = new FrameworkChartRowSet(null, "skip", new ChartValueSet[]{oneValuesC, twoValuesC});
    private static ChartRowSet jumpRowA = new FrameworkChartRowSet(null, "jump", new ChartValueSet[]{oneValuesD, twoValuesD});
    private static ChartRowSet hopRowB = new FrameworkChartRowSet(null, "hop", new ChartValueSet[]{hopValuesA, hopValuesB, hopValuesC, hopValuesD});
    private static ChartRowSet skipRowB = new FrameworkChartRowSet(null, "skip", new ChartValueSet[]{skipValuesA, skipValuesB, skipValuesC, skipValuesD});
    private static ChartRowSet hopRowC = new FrameworkChartRowSet(null, "hop", new ChartValueSet[]{oneValuesA, twoValuesA, threeValuesA, fourValuesA});
    private static ChartRowSet hopRowD = new FrameworkChartRowSet(null, "hop", new ChartValueSet[]{ohlcRowA, ohlcRowB, ohlcRowC, ohlcRowD});
    private static ChartRowSet[] rowSetsA = {hopRowA, skipRowA, jumpRowA};
    private static ChartRowSet[] rowSetsB = {hopRowB, skipRowB};
    private static ChartRowSet[] rowSetsC = {hopRowC};
    private static ChartRowSet[] rowSetsD = {hopRowD};
    /**
     * The index numbers given here are passed through unchanged, and getColumnCount does not read
     * these arrays, so their lengths need not match it.
     */
    private static ChartColumn[] columnsA = {new ChartColumn(2, "X"), new ChartColumn(1, "Y")};
    private static ChartColumn[] columnsB = {new ChartColumn(1, "X"), new ChartColumn(1, "Y")};
    private static ChartColumn[] columnsC = {new ChartColumn(2, "Item"), new ChartColumn(1, "Item")};
    private static ChartColumn[] columnsD = {new ChartColumn(1, "X"), new ChartColumn(1, "Y"), new ChartColumn(1, "Z")};
    /**
     * Entry n of each array is day n of the stock sample; each day's close equals the next day's
     * open, for example day 0 closes at 21 and day 1 opens at 21.
     */
    private static int[] stockOpen = {36, 21, 29, 37, 27};
    private static int[] stockClose = {21, 29, 37, 27, 33};
    private static int[] stockHigh = {40, 42, 42, 42, 42};
    private static int[] stockLow = {12, 12, 13, 12, 21};
    private static int[] stockVolume = {33000, 34000, 42000, 38000, 42000};
    /**
     * Holds exactly one graph, set by the constructor; graphs() returns this array itself.
     */
    private FrameworkGraphDataSet[] dataSets = new FrameworkGraphDataSet[1];

    /**
     * Create a set of sample data.
     *
     * @param style The style of chart graph to show (see the class description).
     */
    public SampleChartDataSet(String style)
    {
        dataSets[0] = buildDataSet(style);
    }

    private static FrameworkGraphDataSet buildDataSet(String style)
    {
        FrameworkGraphDataSet data;
        // A null style throws NullPointerException here. Only the text before the first colon
        // picks the type, so "Stock : OHLCV " becomes type stock with options ohlcv.
        style = style.toLowerCase().trim();
        int i = style.indexOf(':');
        String chartType = i == -1 ? style : style.substring(0, i).trim();

        // Unrecognized types, including an empty style, fall to the final else and get the
        // three-row item sample.
        if (chartType.equals("line") || chartType.equals("area") || chartType.equals("scatter") || chartType.equals("radar"))
        {
            data = new FrameworkGraphDataSet(rowSetsB, columnsB);
        }
        else if (chartType.equals("bubble") || chartType.equals("surface"))
        {
            data = new FrameworkGraphDataSet(rowSetsD, columnsD);
        }
        else if (chartType.equals("pie") || chartType.equals("doughnut"))
        {
            data = new FrameworkGraphDataSet(rowSetsC, columnsC);
        }
        else if (chartType.equals("stock"))
        {
            // Without a colon the options default to ohlc; a style of "stock:" gives an empty
            // string, so each row then holds only its date.
            String ohlcv = i == -1 ? "ohlc" : style.substring(i + 1).toLowerCase().trim();
            ChartValueSet[] cols = new ChartValueSet[5];
            // The calendar starts at the current time and moves one day per row, so the dates
            // differ between instances.
            Calendar cal = new GregorianCalendar();
            for (int row = 0; row < 5; row++)
            {
                // Column 0 is the date, and column k+1 holds the value for the k-th option letter.
                Object[] hdr = new Object[ohlcv.length() + 1];
                hdr[0] = cal.getTime();
                cal.add(Calendar.DATE, 1);
                for (int col = 0; col < hdr.length - 1; col++)
                {
                    // Letters other than o, c, h, l and v leave their slot null, which isNull then
                    // reports. For stock:ohlcv, row 0 is the date followed by 36.0, 40.0, 12.0,
                    // 21.0 and 33000; volume is an Integer and the prices are Doubles.
                    if (ohlcv.charAt(col) == 'o')
                        hdr[col + 1] = new Double(stockOpen[row]);
                    else if (ohlcv.charAt(col) == 'c')
                        hdr[col + 1] = new Double(stockClose[row]);
                    else if (ohlcv.charAt(col) == 'h')
                        hdr[col + 1] = new Double(stockHigh[row]);
                    else if (ohlcv.charAt(col) == 'l')
                        hdr[col + 1] = new Double(stockLow[row]);
                    else if (ohlcv.charAt(col) == 'v')
                        hdr[col + 1] = new Integer(stockVolume[row]);
                }
                cols[row] = new FrameworkChartValueSet(hdr);
            }

            ChartRowSet[] rows = new ChartRowSet[1];
            // All five days go into one row titled all, which carries the option string as its
            // OHLCV value.
            rows[0] = new FrameworkChartRowSet(ohlcv, "all", cols);
            ChartColumn[] dataOhlcv = new ChartColumn[ohlcv.length() + 1];
            dataOhlcv[0] = new ChartColumn(3, "day");
            // Reuses i, whose colon position is no longer needed; each column after day is named
            // by its option letter.
            for (i = 1; i < dataOhlcv.length; i++)
            {
                dataOhlcv[i] = new ChartColumn(1, "" + ohlcv.charAt(i - 1));
            }

            data = new FrameworkGraphDataSet(rows, dataOhlcv);
        }
        else
            data = new FrameworkGraphDataSet(rowSetsA, columnsA);

        return data;
    }

    /**
     * Move the data into cache. The sample data is already in memory.
     */
    public void cacheData()
    {
        dataSets[0].cache();
    }


    /**
     * Rewind the cached data. The sample data has nothing to rewind.
     */
    public void rewindCache()
    {
        dataSets[0].rewind();
    }

    /**
     * Get all the graph data. There is only 1 graph.
     *
     * @return The graphs.
     */
    public ChartGraph[] graphs()
    {
        return dataSets;
    }

    /**
     * We no longer need the data source (and this object will never be called again).
     */
    public void close()
    {
        dataSets[0].close();
    }


    /**
     * Getters cast the stored object, so asking for the wrong type throws ClassCastException and
     * an out-of-range col throws ArrayIndexOutOfBoundsException; col 0 is the first stored value.
     */
    private static class FrameworkChartValueSet implements ChartValueSet
    {
        private Object[] values = null;

        public FrameworkChartValueSet(Object[] values)
        {
            this.values = values;
        }

        public int getLength()
        {
            return values.length;
        }

        public boolean isNull(int col)
        {
            return values[col] == null;
        }

        public Object getObject(int col) throws DataSourceException
        {
            return values[col];
        }

        public Number getNumber(int col) throws DataSourceException
        {
            return (Number) getObject(col);
        }

        public Date getDate(int col) throws DataSourceException
        {
            return (Date) getObject(col);
        }

        public double getDouble(int col) throws DataSourceException
        {
            return ((Number) getObject(col)).doubleValue();
        }

        public int getInteger(int col) throws DataSourceException
        {
            return ((Number) getObject(col)).intValue();
        }

    }


    private static class FrameworkChartRowSet implements ChartRowSet
    {
        private ChartValueSet[] values = null;
        private String ohlcv = null;
        private String rowTitle = null;

        public FrameworkChartRowSet(String ohlcv, String rowTitle, ChartValueSet[] values)
        {
            this.ohlcv = ohlcv;
            this.rowTitle = rowTitle;
            this.values = values;
        }

        public String getRowTitle()
        {
            return rowTitle;
        }

        public String getOHLCV()
        {
            return ohlcv;
        }

        public ChartValueSet[] getData()
        {
            return values;
        }
    }


    /**
     * A graph over fixed in-memory rows and columns.
     *
     */
    private static class FrameworkGraphDataSet implements ChartGraph
    {
        private ChartRowSet[] rowSets;
        private ChartColumn[] columns;

        public FrameworkGraphDataSet(ChartRowSet[] rowSets, ChartColumn[] columns)
        {
            this.rowSets = rowSets;
            this.columns = columns;
        }

        /**
         * There is nothing to load or rewind, because the rows are already in memory.
         */
        public void cache()
        {
        }

        public void rewind()
        {
        }

        public Iterator rowIterator()
        {
            // Copies into a new list so that removing through the iterator only changes the copy,
            // never the shared row array.
            ArrayList arr = new ArrayList(Arrays.asList(rowSets));
            return arr.iterator();
        }

        public boolean hasMultipleRows()
        {
            DebugTrap.checkIf(rowSets.length > 1);
            return rowSets.length > 1;
        }

        public int getColumnCount()
        {
            // Counts the values in the first row's first value set, plus one for the implied
            // column 0. For example, a line sample's first set has 2 values, giving 3, and
            // stock:ohlc gives 5 plus 1, which is 6. This needs at least one row whose data is
            // non-empty.
            return rowSets[0].getData()[0].getLength() + 1;
        }

        public ChartColumn[] getColumns()
        {
            return columns;
        }

        /**
         * Holds no resources, so closing does nothing.
         */
        public void close()
        {
        }
    }

}
