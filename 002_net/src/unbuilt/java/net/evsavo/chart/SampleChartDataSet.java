package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

/**
 * Sample data used to build a chart. The data returned depends on the chart type passed in.
 *
 */
public class SampleChartDataSet implements ChartDataSet
{
    // Values for the series rows.
    private static ChartValueSet seriesOneA = new FrameworkChartValueSet(new Object[]{"category 1", new Integer(74)});
    private static ChartValueSet seriesOneB = new FrameworkChartValueSet(new Object[]{"category 2", new Integer(44)});
    private static ChartValueSet seriesTwoA = new FrameworkChartValueSet(new Object[]{"category 1", new Integer(42)});
    private static ChartValueSet seriesTwoB = new FrameworkChartValueSet(new Object[]{"category 2", new Integer(74)});
    private static ChartValueSet seriesThreeA = new FrameworkChartValueSet(new Object[]{"category 1", new Integer(34)});
    private static ChartValueSet seriesThreeB = new FrameworkChartValueSet(new Object[]{"category 2", new Integer(32)});

    // Values for the multi series rows.
    private static ChartValueSet multiSeriesOneA = new FrameworkChartValueSet(new Object[]{new Integer(1), new Double(40)});
    private static ChartValueSet multiSeriesOneB = new FrameworkChartValueSet(new Object[]{new Integer(2), new Double(26)});
    private static ChartValueSet multiSeriesOneC = new FrameworkChartValueSet(new Object[]{new Integer(3), new Double(34)});
    private static ChartValueSet multiSeriesOneD = new FrameworkChartValueSet(new Object[]{new Integer(4), new Double(42)});
    private static ChartValueSet multiSeriesTwoA = new FrameworkChartValueSet(new Object[]{new Integer(1), new Double(25)});
    private static ChartValueSet multiSeriesTwoB = new FrameworkChartValueSet(new Object[]{new Integer(2), new Double(41)});
    private static ChartValueSet multiSeriesTwoC = new FrameworkChartValueSet(new Object[]{new Integer(3), new Double(20)});
    private static ChartValueSet multiSeriesTwoD = new FrameworkChartValueSet(new Object[]{new Integer(4), new Double(28)});

    // Values for the pie row.
    private static ChartValueSet pieValueA = new FrameworkChartValueSet(new Object[]{"category 1", new Integer(60)});
    private static ChartValueSet pieValueB = new FrameworkChartValueSet(new Object[]{"category 2", new Integer(23)});
    private static ChartValueSet pieValueC = new FrameworkChartValueSet(new Object[]{"category 3", new Integer(10)});
    private static ChartValueSet pieValueD = new FrameworkChartValueSet(new Object[]{"category 4", new Integer(7)});

    // Values for the bubble row.
    private static ChartValueSet bubbleValueA = new FrameworkChartValueSet(new Object[]{new Integer(1), new Double(14), new Double(13.1)});
    private static ChartValueSet bubbleValueB = new FrameworkChartValueSet(new Object[]{new Integer(4), new Double(40), new Double(4.9)});
    private static ChartValueSet bubbleValueC = new FrameworkChartValueSet(new Object[]{new Integer(2), new Double(25.5), new Double(9.5)});
    private static ChartValueSet bubbleValueD = new FrameworkChartValueSet(new Object[]{new Integer(3), new Double(32.1), new Double(8.9)});

    // Values for each series row.
    private static ChartRowSet seriesRowOne = new FrameworkChartRowSet(null, "Series 1", new ChartValueSet[]{seriesOneA, seriesOneB});
    private static ChartRowSet seriesRowTwo = new FrameworkChartRowSet(null, "Series 2", new ChartValueSet[]{seriesTwoA, seriesTwoB});
    private static ChartRowSet seriesRowThree = new FrameworkChartRowSet(null, "Series 3", new ChartValueSet[]{seriesThreeA, seriesThreeB});

    // Values for each multi series row.
    private static ChartRowSet multiRowOne = new FrameworkChartRowSet(null, "Series 1", new ChartValueSet[]{multiSeriesOneA,
                                                                                multiSeriesOneB, multiSeriesOneC, multiSeriesOneD});
    private static ChartRowSet multiRowTwo = new FrameworkChartRowSet(null, "Series 2",new ChartValueSet[]{multiSeriesTwoA,
                                                                                multiSeriesTwoB, multiSeriesTwoC, multiSeriesTwoD});

    // The pie row.
    private static ChartRowSet pieRow = new FrameworkChartRowSet(null, "Series 1", new ChartValueSet[]{pieValueA, pieValueB, pieValueC, pieValueD});

    // The bubble row.
    private static ChartRowSet bubbleRow = new FrameworkChartRowSet(null, "Series 1", new ChartValueSet[]{bubbleValueA, bubbleValueB, bubbleValueC, bubbleValueD});

    // Rows used for any chart type not handled separately.
    private static ChartRowSet[] lineRows = new ChartRowSet[]{seriesRowOne, seriesRowTwo, seriesRowThree};

    // Rows used for line, area, xy and radar charts.
    private static ChartRowSet[] multiRows = new ChartRowSet[]{multiRowOne, multiRowTwo};

    private static ChartRowSet[] pieRows = new ChartRowSet[]{pieRow};

    private static ChartRowSet[] bubbleRows = new ChartRowSet[]{bubbleRow};

    // Column definitions: (column type, title).
    private static ChartColumn[] lineColumns = new ChartColumn[]{new ChartColumn(2, "series"), new ChartColumn(2, "X"),
                                                                 new ChartColumn(1, "Y")};
    private static ChartColumn[] multiColumns = new ChartColumn[]{new ChartColumn(2, "series"), new ChartColumn(1, "X"),
            new ChartColumn(1, "Y")};

    private static ChartColumn[] pieColumns = new ChartColumn[]{new ChartColumn(2, "series"), new ChartColumn(2, "Item"),
                                                                new ChartColumn(1, "Value")};
    private static ChartColumn[] bubbleColumns = new ChartColumn[]{new ChartColumn(2, "series"), new ChartColumn(1, "X"),
                                                                   new ChartColumn(1, "Y"), new ChartColumn(1, "Z")};

    // Some sample stock data.
    private static int[] openPrices = {36, 21, 29, 37, 27};
    /**
     * Index j is day j. Each close equals the next day's open, and every high and low bounds that
     * day's open and close.
     */
    private static int[] closePrices = {21, 29, 37, 27, 33};
    private static int[] highPrices = {40, 42, 42, 42, 42};
    private static int[] lowPrices = {12, 12, 13, 12, 21};
    private static int[] volumes = {33000, 34000, 42000, 38000, 42000};

    private FrameworkGraphDataSet[] dataSets;


    /**
     * Each instance holds a single data set, built once here from the chart type.
     */
    public SampleChartDataSet(String type)
    {
        super();

        // graphs() returns this array, so it always has exactly one entry.
        dataSets = new FrameworkGraphDataSet[1];
        dataSets[0] = createDataSet(type);
    }


    /**
     * Picks the sample rows and columns by the chart kind before any ':'. All kinds except stock
     * reuse the shared static rows, so every instance sees the same row objects.
     */
    private static FrameworkGraphDataSet createDataSet(String type)
    {
        int ix;
        String but;
        FrameworkGraphDataSet ret;

        // A null type throws NullPointerException here. Matching ignores case and surrounding
        // blanks.
        type = type.toLowerCase().trim();
        ix = type.indexOf(':');
        // For example, "Stock: OHLCV" gives "stock" here, and the text after the colon becomes
        // "ohlcv" below.
        but = (ix == -1 ? type : type.substring(0, ix).trim());

        // These kinds get numeric X values (1 to 4) with Double Y values, two series of four
        // points each.
        if (but.equals("line") || but.equals("area") || but.equals("xy") || but.equals("radar"))
            ret = new FrameworkGraphDataSet(multiRows, multiColumns);
        else if (but.equals("bubble") || but.equals("surface"))
            ret = new FrameworkGraphDataSet(bubbleRows, bubbleColumns);
        else if (but.equals("pie") || but.equals("doughnut"))
            ret = new FrameworkGraphDataSet(pieRows, pieColumns);
        else if (but.equals("stock"))
        {
            // With no colon the order defaults to "ohlc". An empty suffix ("stock:") gives rows
            // holding only the date.
            String ohlcv = (ix == -1 ? "ohlc" : type.substring(ix + 1).toLowerCase().trim());
            // Five rows, one per entry in the five-element price arrays. A larger count would
            // index past those arrays.
            ChartValueSet[] vals = new ChartValueSet[5];
            Object[] os;
            // Dates start from the current time, so the sample dates differ on every run.
            Calendar cal = new GregorianCalendar();
            for (int j = 0; j < vals.length; j++)
            {
                // Slot 0 holds the date, and each letter of the order string gets the next slot.
                os = new Object[ohlcv.length() + 1];
                // The time is read before the calendar advances, so the first row is today and
                // each later row is one day on.
                os[0] = cal.getTime();
                cal.add(Calendar.DATE, 1);
                for (int i = 0; i < os.length - 1; i++)
                {
                    // Letters other than o, c, h, l and v leave their slot null. For "ohlcv" the
                    // first row is [date, 36.0, 40.0, 12.0, 21.0, 33000].
                    if (ohlcv.charAt(i) == 'o')
                        os[i + 1] = new Double(openPrices[j]);
                    else if (ohlcv.charAt(i) == 'c')
                        os[i + 1] = new Double(closePrices[j]);
                    else if (ohlcv.charAt(i) == 'h')
                        os[i + 1] = new Double(highPrices[j]);
                    else if (ohlcv.charAt(i) == 'l')
                        os[i + 1] = new Double(lowPrices[j]);
                    else if (ohlcv.charAt(i) == 'v')
                        os[i + 1] = new Integer(volumes[j]);
                }
                vals[j] = new FrameworkChartValueSet(os);
            }
            ChartRowSet[] rowSets = new ChartRowSet[1];
            // The order string is passed to the row so getOHLCV() tells readers which slot holds
            // which price.
            rowSets[0] = new FrameworkChartRowSet(ohlcv, "all", vals);

            // A series column, then one column per slot. Type 3 marks the date column and 1 each
            // numeric column, as the other column sets here use 2 for text and 1 for numbers.
            ChartColumn[] cols = new ChartColumn[ohlcv.length() + 2];
            cols[0] = new ChartColumn(2, "series");
            cols[1] = new ChartColumn(3, "day");
            for (int j = 2; j < cols.length; j++)
                cols[j] = new ChartColumn(1, "" + ohlcv.charAt(j - 2));
            ret = new FrameworkGraphDataSet(rowSets, cols);
        }
        else
            // Default chart data.
            ret = new FrameworkGraphDataSet(lineRows, lineColumns);

        return ret;
    }


    public void cacheData(boolean cacheOn)
    {
        // This only forwards to setVisible, which does nothing for the sample data.
        dataSets[0].setVisible(cacheOn);
    }

    /**
     * Go back to the start of the cached data.
     */
    public void rewindCache()
    {
        dataSets[0].rewind();
     }


    /**
     * Get the set of actual data to be graphed.
     *
     * @return The actual set of data to be graphed.
     */
    public ChartSeries[] graphs()
    {
        // The internal array is returned as is, so a change by the caller changes this data set.
        return dataSets;
    }


    /**
     * get the title for the graph.
     * @return Always null.
     */
    public String getChartTitle()
    {
        return null;
    }

    /**
     * get the title for the X (bottom) axis.
     * @return Always null.
     */
    public String getXAxisTitle()
    {
        return null;
    }

    /**
     * get the title for the (first) Y (Left side) axis.
     * @return Always null.
     */
    public String getYAxisTitle()
    {
        return null;
    }

    /**
     * get the title for the (second) Y (right side) axis.
     * @return Always null.
     */
    public String getZAxisTitle()
    {
        return null;
    }

    /**
     * Set the graphs titles. The titles are ignored by this data set.
     */
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle)
    {
    }


    /**
     * Get rid of all resources associated with this item.
     */
    public void close()
    {
        dataSets[0].release();
    }

    /**
     * Holds a set of data values for a row.
     *
     */

    private static class FrameworkChartValueSet implements ChartValueSet
    {
        private Object[] values;


        /**
         * Create the value set.
         */
        public FrameworkChartValueSet(Object[] values)
        {
            // The array is kept, not copied, and the static sample arrays are shared by every
            // instance.
            this.values = values;
        }


        /**
         * Get the length (number of values) that this holds.
         */
        public int getLength()
        {
            return values.length;
        }

        /**
         * Returns true if the data item is null.
         *
         * @param item The requested data item (0 based).
         * @return true if the data item is null.
         */
        public boolean isNull(int item)
        {
            // Stock rows hold nulls for unrecognised order letters.
            return values[item] == null;
        }

        /**
         * Get the data item result as an object.
         *
         * @param item The requested data item (0 based).
         * @return The requested data item.
         */
        public Object getObject(int item)
        {
            return values[item];
        }


        /**
         * Get the data item as a string.
         *
         * @param item The requested data item (0 based).
         * @return The requested data item as a string.
         */
        public String getString(int item)
        {
            // A null slot throws NullPointerException here, so check isNull first.
            return values[item].toString();
        }

        /**
         * Get the data item as a number.
         *
         * @param item The requested data item (0 based).
         * @return The requested data item as a Number.
         */
        public Number getNumber(int item)
        {
            // Text slots such as "category 1" throw ClassCastException here.
            return (Number) getObject(item);
        }

        /**
         * Get the data item as a date.
         *
         * @param item The requested data item (0 based).
         * @return The requested data item as a Date.
         */
        public Date getDate(int item)
        {
            // Only slot 0 of stock rows holds a Date. Other slots throw ClassCastException.
            return (Date) getObject(item);
        }


        /**
         * Get the data item as a double.
         *
         * @param item The requested data item (0 based).
         * @return The requested data item as a double.
         */
        public double getDouble(int item)
        {
            return getNumber(item).doubleValue();
        }


        /**
         * Get the data item as a long.
         *
         * @param item The requested data item (0 based).
         * @return The requested data item as a long.
         */
        public long getLong(int item)
        {
            return getNumber(item).longValue();
        }
    }


    /**
     * One named series of value sets. The OHLCV order is null except for stock data.
     */
    static private class FrameworkChartRowSet implements ChartRowSet
    {
        private String ohlc;
        private String rowTitle;
        private ChartValueSet[] valueSets;


        public FrameworkChartRowSet(String ohlc, String rowTitle, ChartValueSet[] valueSets)
        {
            this.ohlc = ohlc;
            this.rowTitle = rowTitle;
            this.valueSets = valueSets; 
        }


        /**
         * Get the series name for this set. This can be null.
         */
        public String getRowTitle()
        {
            return rowTitle;
        }


        /**
         * Get the order in which the open, hi, low, close and volume values are held.
         *
         * @return null if something other than a stock chart or a string consisting of any of the letters:
         * o/open, h/high, l/low, c/close, v/volume.
         */
        public String getOHLCV()
        {
            return ohlc;
        }

        /**
         * Get an array of all the value sets in this set.
         */
        public ChartValueSet[] getData()
        {
            return valueSets;
        }

        /**
         * Does nothing; the sample data is fixed.
         */
        public void addData(ChartValueSet[] values, boolean overlapSeries)
        {
        }


        /**
         * Does nothing; the sample data is fixed.
         */
        public void sortData()
        {
        }
    }


    /**
     * Pairs the rows with their column definitions.
     */
    static private class FrameworkGraphDataSet implements ChartSeries
    {
        private ChartRowSet[] rowSets;
        private ChartColumn[] columns;

        public FrameworkGraphDataSet(ChartRowSet[] rowSets, ChartColumn[] columns)
        {
            this.rowSets = rowSets;
            this.columns = columns;
        }

        /**
         * Does nothing for the sample data.
         *
         * @param visible The new visible status.
         */
        public void setVisible(boolean visible)
        {
        }

       /**
        * Does nothing for the sample data.
        */
        public void rewind()
        {
        }


        /**
         * Get a iterator for all the rows in the graph.
         * @return An iterator of the row sets.
         */
        public Iterator getRows()
        {
            // The rows are copied into a new list, so the iterator's remove() works and leaves the
            // row array untouched.
            return new ArrayList(Arrays.asList(rowSets)).iterator();
        }

        /**
         * Get the number of values in the first value set of the first row, plus one.
         */
        public int getCount()
        {
            // For example, a line row value set ("category 1", 74) gives 2 + 1 = 3, and a bubble
            // value set gives 3 + 1 = 4. An empty row array throws here.
            return rowSets[0].getData()[0].getLength() + 1;
        }

        /**
         * Get the titles for each of the columns.
         * @return The list of columns (one for each column).
         */
        public ChartColumn[] getTitles()
        {
            return columns;
        }


        /**
         * Nothing to release for the sample data.
         */
        public void release()
        {
        }
    }
}
