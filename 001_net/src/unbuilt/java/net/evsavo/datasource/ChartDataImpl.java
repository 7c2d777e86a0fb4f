/*
 * Builds the in-memory data for one chart by evaluating a chart tag's select expressions against a
 * data source. The constructor hands all the work to ChartDataSetImpl, which reads the chart and
 * axis titles and then, for each graphN-select attribute, iterates the matching nodes.
 * GraphSelectProcessor turns each match into a ChartSeriesImpl whose rows become
 * ChartPlotPointImpl values, and graphs whose type and sides are compatible are merged into one
 * GraphDataSetImpl. Every series is also registered in a shared untitled list or a title-keyed
 * map, which applyChartML later uses to copy fill, line, marker and per-point colors from the
 * chart XML onto matching series. All value lookups and type conversions go through convertSelect
 * and selectValue.
 */
package net.evsavo.datasource;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ChartValue;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DrawingReferences;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.NumberMath;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Builds the chart data for a chart tag.
 */

public class ChartDataImpl
{
    /**
     * Shared log4j logger; applyChartML uses it to warn when the chart XML cannot be parsed,
     * instead of failing the whole chart.
     */
    public static Logger log = Logger.getLogger(ChartDataImpl.class);  // our logger (log4j)

    /**
     * The actual chart data.
     */
    private ChartDataSetImpl dataSet;

    /**
     * Given a chart tag, create a chart object based on the selects and format specified in that tag.
     *
     * @param parent    the node the selects are evaluated against.
     * @param finalTag  the chart tag.
     * @param tagStack  the current node stack, so we can evaluate properties.
     * @param localeNew the locale to format any raw data elements with.
     * @throws DataSourceException if unable to process something.
     */
    public ChartDataImpl(DataSourceNode parent, ChartTag finalTag, DataSourceNode[] tagStack, Locale localeNew) throws DataSourceException
    {
        // The whole chart is built eagerly here, so any data source error surfaces at construction
        // time rather than when the data is read.
        try
        {
            // ChartDataSetImpl and the tag helpers it calls may throw TagException. Wrapping it
            // keeps DataSourceException as the only checked exception that callers of this class
            // handle.
            dataSet = new ChartDataSetImpl(parent, finalTag, tagStack, localeNew);
        }

        catch (TagException e)
        {
            throw new DataSourceException(e.getMessage(), e, 22);
        }
    }

    /**
     * Returns the chart data built in the constructor.
     */
    public ChartDataSet getData() throws DataSourceException
    {
        // Returns the instance built in the constructor; nothing is re-evaluated on later calls.
        return dataSet;
    }

    /**
     * Evaluates a select once as given. If that throws DataSourceException, it tries a second time
     * with a single quote prepended, for example "Sales Q1" becomes "'Sales Q1". If the second
     * attempt also fails, its exception propagates to the caller. Every title, series label and
     * data column in this file is read through this method.
     */
    public static Object convertSelect(DataSourceNode parent, String defaultSource, String select, DataSourceNode[] currentNode, String format, Locale locale) throws DataSourceException
    {
        try
        {
            return selectValue(parent, defaultSource, select, currentNode, format, locale);
        }

        catch (DataSourceException e)
        {
            // try again with the select prefixed by a single quote
            return selectValue(parent, defaultSource, "'" + select, currentNode, format, locale);
        }
    }

    /**
     * Select a value and convert to proper type (date, number etc) based on format provided. An empty select returns
     * an empty string.
     *
     * @param format the type to convert to ("NUMBER", "CURRENCY", "PERCENT", "DATE", "TIME", "BOTH") or null.
     */
    private static Object selectValue(DataSourceNode parent, String defaultSource, String select, DataSourceNode[] tagStack, String format, Locale locale) throws DataSourceException
    {
        // An empty select returns "" before any data source call is made. The select and
        // defaultSource must be non-null, because length() is called on both.
        if (select.length() == 0)
            return "";

        // The attribute map mimics an out tag: select is always present, while type and datasource
        // are added only when non-empty, so the tag falls back to its own defaults otherwise.
        Map attribs = new HashMap();
        attribs.put("select", select);
        if ((format != null) && (format.length() > 0))
            attribs.put("type", format);
        if (defaultSource.length() > 0)
            attribs.put("datasource", defaultSource);
        // A null locale falls back to the report-wide default, so the dataToRaw calls below always
        // receive a locale.
        if (locale == null)
            locale = EvsavoReports.getDefaultLocale();

        try
        {
            // getOut may hand back a wrapped value; unbox turns it into the plain object that the
            // instanceof checks below test.
            Object obj = EvsavoWrapper.unbox(parent.getOut(new OutTag(attribs, true, false), tagStack, locale, null));
            // A null result, or a call with no format requested, is returned untouched without any
            // conversion.
            if ((obj == null) || (format == null) || (format.length() == 0))
                return obj;
            // Numeric formats pass a Number through unchanged. Any other object is converted to
            // its string and handed to dataToRaw with the same format name and locale.
            if (format.equals("NUMBER") || format.equals("CURRENCY") || format.equals("PERCENT"))
            {
                if (obj instanceof Number)
                    return obj;
                else
                    return StringTagFormatter.dataToRaw(obj.toString(), format, "", locale);
            }
            // Date formats accept a Date as is and unwrap a Calendar to its Date. Anything else is
            // converted to its string and parsed by dataToRaw.
            if (format.equals("DATE") || format.equals("TIME") || format.equals("BOTH"))
            {
                if (obj instanceof Date)
                    return obj;
                else if (obj instanceof Calendar)
                    return ((Calendar)obj).getTime();
                else
                    return StringTagFormatter.dataToRaw(obj.toString(), format, "", locale);
            }
            // A format name outside the six handled above returns the object unconverted.
            return obj;
        }

        catch (TagException e)
        {
            // A TagException from building the OutTag or evaluating it is wrapped with code 21.
            // Any other exception falls through to the generic handler below, which uses code 22.
            throw new DataSourceException(e.getMessage(), e, 21);
        }

        catch (Exception e)
        {
            throw new DataSourceException(e.getMessage(), e, 22);
        }
    }

    /**
     * Parses a column value for getNumber. Null or "" gives Long 0. Text without a dot goes to
     * Long.decode, so "42" gives 42, "0x1F" gives 31 and "010" is read as octal 8. Text with a dot
     * gives a Double, so "2.5" gives 2.5. "1e5" has no dot, fails in Long.decode, and ends up as
     * an IllegalArgumentException.
     */
    private static Number toNumber(String field)
    {
        try
        {
            if ((field == null) || (field.length() == 0))
                return new Long(0);
            if (field.indexOf('.') == -1)
                return Long.decode(field);
            return Double.valueOf(field);
        }

        catch (Exception ex)
        {
            throw new IllegalArgumentException("Could not convert " + field + " to a number", ex);
        }
    }

    /**
     * One plot point: an array of column values, where column 0 is the key used for matching and
     * sorting and the later columns hold the values. It may also carry a per-point color and an
     * up/down error range. Series in this file cast their points to this class to reach values and
     * color directly.
     */
    private static class ChartPlotPointImpl implements ChartValue, Comparable
    {
        /**
         * The plot point values.
         */
        private Object[] values;
        /**
         * Left null by the constructor and set afterwards only by ChartSeriesImpl.setPointColors
         * when the chart XML has a dPt entry for this point.
         */
        private Integer color;
        private Double errUp;
        private Double errDown;

        public ChartPlotPointImpl(List parsedElems, Double errUp, Double errDown)
        {
            // The parsed list is copied into a fresh array, so later merges that write into values
            // do not touch the caller's list. Strings are then trimmed in place.
            this.values = parsedElems.toArray(new Object[parsedElems.size()]);
            trimStrings();
            this.color = color;
            this.errUp = errUp;
            this.errDown = errDown;
        }

        @Override
        public int getType(int col)
        {
            // No per-column type is tracked for individual points, so every column reports -1.
            return -1;
        }

        @Override
        public Object getObject(int col)
        {
            // An index past the end returns null instead of throwing. addPlotPoint and getNumber
            // rely on this when comparing points of different widths.
            if (col >= values.length)
                return null;
            return values[col];
        }

        @Override
        public String getString(int col)
        {
            // Unlike getObject, this indexes directly, so a null value throws NullPointerException
            // and an out-of-range column throws ArrayIndexOutOfBoundsException.
            return values[col].toString();
        }

        @Override
        public boolean isNull(int col)
        {
            return (values[col] == null);
        }

        @Override
        public Number getNumber(int col)
        {
            // A Number is returned as is and null stays null. Any other value goes through
            // toNumber on its string, so "7" gives Long 7.
            Object obj = getObject(col);
            if ((obj == null) || (obj instanceof Number))
                return (Number)obj;
            return toNumber(obj.toString());
        }

        @Override
        public double getDouble(int col)
        {
            // Because getNumber can return null, calling this on a null or missing column throws
            // NullPointerException.
            return getNumber(col).doubleValue();
        }

        @Override
        public long getLong(int col)
        {
            return getNumber(col).longValue();
        }

        @Override
        public Date getDate(int col)
        {
            // This is a plain cast, so a column that holds a String or a Number throws
            // ClassCastException. sortByDate depends on this.
            return (Date)getObject(col);
        }

        @Override
        public int getLength()
        {
            return values.length;
        }

        /**
         * If this point has a different color than others in its series, this
         * contains that color. If null, use color for the series..
         */
        @Override
        public Integer getColor()
        {
            return color;
        }

        /**
         * The error range (up).
         */
        @Override
        public Double getErrUp()
        {
            return errUp;
        }

        /**
         * The error range (down).
         */
        @Override
        public Double getErrDown()
        {
            return errDown;
        }

        /**
         * Orders points by their numeric values, starting with the second column.
         */
        @Override
        public int compareTo(Object o)
        {
            // Comparing against anything that is not a plot point reports equality rather than
            // throwing.
            if (!(o instanceof ChartPlotPointImpl))
                return 0;
            ChartPlotPointImpl point = (ChartPlotPointImpl)o;
            int len = Math.min(values.length, point.values.length);
            double diff;
            // Column 0, the label, is skipped. Numeric columns are compared left to right and the
            // first difference decides. For example, {"a",3,5} against {"b",3,7} ties on column 1,
            // then 5-7 < 0 gives -1. If one point is shorter, only the shared columns count.
            for (int i = 1; i < len; i++)
            {
                // A non-numeric value in either point stops the comparison and reports the points
                // as equal, so Arrays.sort leaves such pairs in their existing order.
                if ((!(values[i] instanceof Number)) || (!(point.values[i] instanceof Number)))
                {
                    Checks.check();
                    return 0;
                }
                diff = ((Number)values[i]).doubleValue() - ((Number)point.values[i]).doubleValue();
                if (diff < 0)
                    return -1;
                if (diff > 0)
                    return 1;
            }
            return 0;
        }

        /**
         * Trim all the strings (affects data area, category labels, value labels etc).
         */
        private void trimStrings()
        {
            // Trimming in place means that " Jan " and "Jan" compare equal when series are merged
            // or rows are combined later.
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] instanceof String)
                    values[i] = ((String)values[i]).trim();
            }
        }
    }

    /**
     * One series: its legend title, axis side, plot points and OHLCV order. The formatting fields
     * stay null or false until applyChartML fills them, partly through setters and partly by
     * writing fields directly. Its points must be ChartPlotPointImpl instances, because
     * setPointColors and addPlotPoint cast to that type.
     */
    private static class ChartSeriesImpl implements ChartSeries
    {
        /**
         * The axis (left or right) the series is on.
         */
        private String axisSide;
        /**
         * This is displayed in the legend for the series. Can be null.
         */
        private String title;
        /**
         * RGB hex string taken from the series or marker solid fill in the chart XML. It stays
         * null when applyChartML finds no fill or is never called.
         */
        private String fillColor;
        private String borderColor;
        private String dash;
        private boolean lineOn;
        private String lineWeight;
        private String smoothProp;
        private boolean lineMarkerOn;
        /**
         * Raw image bytes for a picture marker, looked up through DocHeader. It is null for every
         * other marker type.
         */
        private byte[] symbol;

        /**
         * The plot points for the series.
         */
        private ChartValue[] plotPoints;
        /**
         * The chart subtype string for stock graphs, and "" for every other graph type.
         */
        private String ohlcv;

        public ChartSeriesImpl(String axisSide, String title, ChartValue[] plotPoints, String ohlcv)
        {
            this.axisSide = axisSide;
            this.title = ((title == null) ? null : title);
            this.plotPoints = plotPoints;
            this.ohlcv = ohlcv;
        }

        /**
         * Returns the axis (left, right) this series is plotted under.
         */
        @Override
        public String getAxisSide()
        {
            return axisSide;
        }

        /**
         * The title (name) of the series for a legend. Return will be null if not needed.
         */
        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public void setFillColor(String fillColor)
        {
            this.fillColor = fillColor;
        }

        @Override
        public String getFillColor()
        {
            return fillColor;
        }

        @Override
        public void setBorderColor(String borderColor)
        {
            this.borderColor = borderColor;
        }

        @Override
        public String getBorderColor()
        {
            return borderColor;
        }

        @Override
        public String getDash()
        {
            return dash;
        }

        @Override
        public boolean isLineOn()
        {
            return lineOn;
        }

        @Override
        public String getLineWeight()
        {
            return lineWeight;
        }

        @Override
        public String getSmoothProp()
        {
            return smoothProp;
        }

        @Override
        public boolean isLineMarkerOn()
        {
            return lineMarkerOn;
        }

        @Override
        public byte[] getSymbol()
        {
            return symbol;
        }

        /**
         * Each entry is an Object[] holding {Integer point index, Integer RGB value}. An index at
         * or beyond the number of points is skipped silently, so a chart XML with more dPt entries
         * than rows does no harm. A negative index would throw.
         */
        public void setPointColors(ArrayList pointClr)
        {
            Integer colorInt;
            for (Object aPointClr : pointClr) {
                Object[] info = (Object[])aPointClr;
                int index = (Integer)info[0];
                colorInt = (Integer)info[1];
                if (plotPoints.length > index)
                    ((ChartPlotPointImpl)plotPoints[index]).color = colorInt;
            }
        }

        @Override
        public String getUID()
        {
            // Series in this file carry no identifier, so the value is always null.
            return null;
        }

        /**
         * Returns the plot points of this series.
         */
        @Override
        public ChartValue[] getPlotPoints()
        {
            return plotPoints;
        }

        @Override
        public String getOHLCV()
        {
            return ohlcv;
        }

        /**
         * Sorts the plot points by their values.
         */
        @Override
        public void sortPlotPoints()
        {
            // Uses ChartPlotPointImpl.compareTo, which orders points by their numeric columns
            // starting at column 1.
            Arrays.sort(plotPoints);
        }

        @Override
        public int getColType(int col)
        {
            // Column types are not tracked per series, so this always returns -1.
            return -1;
        }

        /**
         * Adds the set of plot points to this series. If tryAdd is true,
         * try to combine the new plotpoints with the existing data points.
         *
         * @param tryAdd if true, then try to add the points to existing
         *               points with the same label else add them;
         */
        @Override
        public void addPlotPoint(ChartValue[] plotPoints2, boolean tryAdd)
        {
            ChartValue[] ary2;
            // Merging is attempted only when tryAdd is set and the first new point's last column
            // is a Number. Only that one point is checked, and the caller must pass a non-empty
            // array. In every other case the new points are simply appended.
            boolean hasVal = tryAdd && ((plotPoints2[0].getObject(plotPoints2[0].getLength() - 1) instanceof Number)); // while adding, user can have entries of string with no value at the end

            if (!hasVal)
            {
                // Appending preserves order: the existing points come first, then the new ones.
                ary2 = new ChartValue[plotPoints.length + plotPoints2.length];
                System.arraycopy(plotPoints, 0, ary2, 0, plotPoints.length);
                System.arraycopy(plotPoints2, 0, ary2, plotPoints.length, plotPoints2.length);
                plotPoints = ary2;
                return;
            }

            int count = 0;
            int i2, pos;
            int columns;
            boolean ok;
            ChartPlotPointImpl point1 = null;
            ChartValue point2;

            // add the value of each new point to an existing point with the same leading columns
            try
            {
                // Every column before the last one forms the match key, and the last column holds
                // the value that gets summed. For example, with 3 columns the key is columns 0 and
                // 1.
                columns = plotPoints2[0].getLength() - 1;
                for (i2 = 0; i2 < plotPoints2.length; i2++)
                {
                    point2 = plotPoints2[i2];
                    // This is a linear search over the existing points for each new point, so the
                    // cost is existing times new. pos ending at plotPoints.length means no match
                    // was found.
                    for (pos = 0; pos < plotPoints.length; pos++)
                    {
                        point1 = (ChartPlotPointImpl)plotPoints[pos];
                        ok = true;
                        for (int i = 0; i < columns; i++)
                        {
                            // A null key column in the new point throws NullPointerException here,
                            // which is caught below.
                            if (!point2.getObject(i).equals(point1.getObject(i)))
                            {
                                ok = false;
                                break;
                            }
                        }
                        if (ok)
                            break;
                    }

                    // On a match, the value is summed into the existing point. For example,
                    // {"Jan", 5} plus {"Jan", 3} becomes {"Jan", 8}. The consumed new point is
                    // nulled so it is not appended later, and count tracks how many were consumed.
                    if (pos < plotPoints.length)
                    {
                        point1.values[columns] = NumberMath.add2(point1.getNumber(columns), point2.getNumber(columns));
                        count++;
                        plotPoints2[i2] = null;
                    }
                }
            }

            catch (Exception e)
            {
                // Any failure stops the merging part way. Points already summed stay summed, and
                // every remaining new point is appended by the code below.
                Checks.check();
            }

            // total is the number of new points that found no match. If it is 0, every new point
            // was folded in and the array stays the same.
            int total = plotPoints2.length - count;
            if (total == 0)
                return;
            ary2 = new ChartValue[plotPoints.length + total];

            System.arraycopy(plotPoints, 0, ary2, 0, plotPoints.length);
            count = plotPoints.length;
            // Only the unmatched new points, the non-null slots, are appended, and they keep their
            // original order.
            for (i2 = 0; i2 < plotPoints2.length; i2++)
            {
                if (plotPoints2[i2] != null)
                    ary2[count++] = plotPoints2[i2];
            }
            plotPoints = ary2;
        }

        /**
         * Orders points by the Date in column 0. When a point's date is null, it is placed before
         * the point it is compared with.
         */
        class DateComparator implements Comparator
        {
            @Override
            public int compare(Object o, Object o1)
            {
                ChartPlotPointImpl c = (ChartPlotPointImpl)o;
                ChartPlotPointImpl c1 = (ChartPlotPointImpl)o1;
                if (c.getDate(0) == null)
                    return -1;
                if (c1.getDate(0) == null)
                    return 1;
                return c.getDate(0).compareTo(c1.getDate(0));
            }
        }
        /**
         * Sorts the plot points by the date in their first column.
         */

        public void sortByDate()
        {
            // Every point's column 0 must be a Date or null, otherwise getDate throws
            // ClassCastException during the sort.
            Arrays.sort(plotPoints, new DateComparator());
        }
    }

    /**
     * This processes a foreach tag -- different foreach tags get into the
     * same series (having the same graph type.)
     */
    private static class GraphSelectProcessor
    {
        /**
         * One ChartSeriesImpl per node returned by the for-each iterator, kept in iteration order.
         */
        ArrayList seriesList = new ArrayList();

        /**
         * The constructor reads the iterator to its end but never closes it.
         * GraphDataSetImpl.processSelect closes it after the series have been merged.
         */
        public GraphSelectProcessor(DataSourceIterator dtags, int index, ChartTag tag, DataSourceNode[] tagStack, Locale locale, DataSourceNode[] currentNode, ArrayList aryNull, HashMap seriesByName, int elements, boolean isDateBased) throws DataSourceException, TagException
        {
            DataSourceNode dtag;
            while (dtags.hasNext())
            {
                dtag = (DataSourceNode)dtags.next();
                // Each matched node yields exactly one series. createSeries overwrites the last
                // slot of the shared tagStack for each node, so the stack always reflects the
                // current match.
                seriesList.add(createSeries(dtag, index, tag, tagStack, locale, currentNode, aryNull, seriesByName, elements, isDateBased));
            }
        }

        public Iterator iterator()
        {
            return seriesList.iterator();
        }

        private ChartSeriesImpl createSeries(DataSourceNode dtag, int index, ChartTag tag, DataSourceNode[] tagStack, Locale locale, DataSourceNode[] currentNode, ArrayList aryNull, HashMap seriesByName, int elements, boolean isDateBased) throws DataSourceException, TagException
        {
            // The property names are built from the graph index so that each graph in the chart
            // has its own set of series and rows attributes.
            String attrSeriesSelect = ChartTag.indexProperty("graph{0}-series-select", index);
            String attrSeriesFormat = ChartTag.indexProperty("graph{0}-series-format", index);
            String attrRowsSelect = ChartTag.indexProperty("graph{0}-rows-select", index);

            // get the series title and other properties
            tagStack[tagStack.length - 1] = dtag;
            // The last slot of tagStack has just been set to this series node, so the title select
            // can refer to it. The title is read raw, with no type conversion, and then formatted
            // only if the tag supplies a format.
            Object obj = convertSelect(dtag, tag.getDatasource(), tag.getAttribute(attrSeriesSelect), tagStack, null, locale);
            String title = ((obj == null) ? null : obj.toString());
            if ((title != null) && (tag.containsAttribute(attrSeriesFormat)))
                title = StringTagFormatter.rawToText(title, tag.getAttribute(attrSeriesFormat), locale);

            // load the rows for this series
            ArrayList aryRows = new ArrayList();
            DataSourceNode dTag;
            // Without a rows select, the series node itself is the single row, so this series gets
            // at most one plot point.
            if (!tag.containsAttribute(attrRowsSelect))
                add(aryRows, dtag, tagStack, elements, index, tag, locale, isDateBased);
            else
            {
                // setup a for each loop to execute for each match
                Map attribs = new HashMap();
                // A leading "!" is removed before the expression is used as the for-each select.
                if (tag.getAttribute(attrRowsSelect).startsWith("!"))
                    attribs.put("select", tag.getAttribute(attrRowsSelect).substring(1));
                else
                    attribs.put("select", tag.getAttribute(attrRowsSelect));
                attribs.put("var", "data");
                if (tag.getDatasource().length() > 0)
                    attribs.put("datasource", tag.getDatasource());
                // The for-each depth is one more than the caller's stack, matching the extra slot
                // in tagStack2 below.
                DataSourceIterator dTags = dtag.iterator(new ForEachTag(attribs, false, currentNode.length + 1, false), tagStack);
                try
                {
                    // A copy one slot deeper is made so that each row node can sit in the last
                    // position while the series node stays below it for selects that need it.
                    DataSourceNode[] tagStack2 = new DataSourceNode[tagStack.length + 1];
                    System.arraycopy(tagStack, 0, tagStack2, 0, tagStack.length);
                    while (dTags.hasNext())
                    {
                        dTag = (DataSourceNode)dTags.next();
                        tagStack2[tagStack2.length - 1] = dTag;

                        add(aryRows, dTag, tagStack2, elements, index, tag, locale, isDateBased);
                    }
                }

                finally
                {
                    // The row iterator is closed even when a row throws, because a failure escapes
                    // this method.
                    dTags.close();
                }
            }

            // stock charts use the chart subtype as the OHLCV order
            String ohlcv = "";
            // For stock graphs, the chart subtype string is stored as the series OHLCV order.
            if (tag.isStock(index))
                ohlcv = tag.chartSubtype(index);

            ChartValue[] plotPoints = (ChartValue[])aryRows.toArray(new ChartValue[aryRows.size()]);
            ChartSeriesImpl series = new ChartSeriesImpl(tag.getAxisSide(index), title, plotPoints, ohlcv);

            // The series is registered in the registries shared across all graphs. An untitled
            // series goes into aryNull, and a titled one is appended to the list under its title.
            // applyChartML uses these registries later, and processSelect removes series that get
            // merged away.
            if (title == null)
                aryNull.add(series);
            else if (seriesByName.containsKey(title))
                ((ArrayList)seriesByName.get(title)).add(series);
            else
            {
                ArrayList arry = new ArrayList();
                arry.add(series);
                seriesByName.put(title, arry);
            }
            return series;
        }

        /**
         * Add one data point to the plot points for this series (ie. one entry in the graph
         * that is drawn).
         */
        private void add(List rows, DataSourceNode dtag, DataSourceNode[] tagStack, int elements, int index, ChartTag tag, Locale locale, boolean isDateBased) throws DataSourceException
        {
            // loop through each column and save the load the data values
            List parsedElems = new ArrayList();
            // elements counts the series column as well, so for example 3 means two data selects,
            // data0 and data1.
            int dataElements = elements - 1;
            String[] dataType = new String[dataElements];

            String attrSelect, attrType, attrFormat;
            for (int i = 0; i < dataElements; i++)
            {
                attrSelect = ChartTag.indexProperty("graph{0}-data{1}-select", index, i);
                attrType = ChartTag.indexProperty("graph{0}-data{1}-type", index, i);
                attrFormat = ChartTag.indexProperty("graph{0}-data{1}-format", index, i);
                String select = tag.getAttribute(attrSelect);
                Object obj;

                // The type attribute selects the conversion: "number" converts with NUMBER, "date"
                // converts with BOTH (date and time), and anything else is read raw and passed
                // through rawToText only when a format attribute exists.
                if (tag.getAttribute(attrType).equals("number"))
                {
                    dataType[i] = "number";
                    obj = convertSelect(dtag, tag.getDatasource(), select, tagStack, "NUMBER", locale);
                }
                else if (tag.getAttribute(attrType).equals("date"))
                {
                    dataType[i] = "date";
                    obj = convertSelect(dtag, tag.getDatasource(), select, tagStack, "BOTH", locale);
                }
                else
                {
                    obj = convertSelect(dtag, tag.getDatasource(), select, tagStack, null, locale);
                    if (tag.containsAttribute(attrFormat))
                        obj = StringTagFormatter.rawToText(obj, tag.getAttribute(attrFormat), locale);
                }
                parsedElems.add(obj);
            }


            Double errUp = null;
            Double errDown = null;
            // The error range is always read from the data1 attributes of this graph, whichever
            // column carries the value. Both errup and errdown must be present, otherwise both
            // stay null.
            String attrErrUp = ChartTag.indexProperty("graph{0}-data{1}-errup", index, 1);
            String attrErrDown = ChartTag.indexProperty("graph{0}-data{1}-errdown", index, 1);
            if (tag.containsAttribute(attrErrUp) && tag.containsAttribute(attrErrDown))
            {
                errUp = new Double(((Number)convertSelect(dtag, tag.getDatasource(), tag.getAttribute(attrErrUp), tagStack, "NUMBER", locale)).doubleValue());
                errDown = new Double(((Number)convertSelect(dtag, tag.getDatasource(), tag.getAttribute(attrErrDown), tagStack, "NUMBER", locale)).doubleValue());
            }

            // A graph with no data selects produces no plot points at all.
            if (parsedElems.size() <= 0)
                return;

            ChartPlotPointImpl p = new ChartPlotPointImpl(parsedElems, errUp, errDown);

            boolean added = false;
            ChartPlotPointImpl p2;

            // For category graphs, a row whose column 0 equals an existing row's column 0 is
            // summed into column 1 of that row instead of being added. For example, {"Mon", 2.0}
            // plus {"Mon", 4} becomes {"Mon", 6.0}. The loop does not stop after a match, so every
            // matching row receives the value.
            if (isDateBased)
            {
                for (int i = 0; i < rows.size(); i++)
                {
                    p2 = (ChartPlotPointImpl)rows.get(i);
                    if ((p2.getObject(0) != null) && (p2.getObject(0).equals(p.getObject(0))))
                    {
                        added = true;
                        p2.values[1] = new Double(p2.getNumber(1).doubleValue() + p.getNumber(1).doubleValue());
                    }
                }
            }

            if (!added)
                rows.add(p);
        }
    }

    /**
     * This implements a single GraphDataSet (ie. a group of series that are all the same type
     * and on the same axis -- a single chart can have several graphs).<p>
     * <p/>
     * The series in this chart may come from many foreach loops
     */
    private static class GraphDataSetImpl implements GraphDataSet
    {
        /**
         * Display names for data columns 1 to 3. Later columns are named "data " followed by their
         * index.
         */
        private static String[] AXIS_NAMES = {"X", "Y", "Z"};
        private ChartTag tag;
        /**
         * The series for this graph. They area ChartSeries.
         */
        private ArrayList series = new ArrayList();
        /**
         * Column 0 describes the series. The remaining entries describe data0, data1 and so on, in
         * order.
         */
        private ColumnMetaData[] columns;

        /**
         * Raw text of the graph's data0-date attribute; it stays null when the tag does not set
         * it.
         */
        private String dateRange;

        /**
         * The main chart/full type for this graph.
         */
        private String baseType;
        private String subtype;
        private String yAxisSide;
        private String xAxisSide;


        /**
         * Captures the type and sides of the first graph select that creates this graph.
         * isGraphCompatible compares later selects against these values.
         */
        public GraphDataSetImpl(ChartTag tag, DataSourceIterator dtags, int index, DataSourceNode[] tagStack, ArrayList aryNull, HashMap seriesByName, Locale locale) throws DataSourceException, TagException
        {
            this.tag = tag;
            String[] type = tag.chartFullType(index);
            baseType = type[0];
            subtype = type[1];
            yAxisSide = tag.getAxisSide(index);
            xAxisSide = tag.getXAxisSide(index);

            // get Column Meta Data
            columns = new ColumnMetaData[countDataColumns(tag, index)];
            // Column 0 is the series column with type code 2. Each data column takes code 1 for
            // "number", 3 for "date" and 2 otherwise. For example, data0 of type number becomes
            // (1, "X"), and data3 becomes (code, "data 4").
            columns[0] = new ColumnMetaData(2, "series");
            String attrType;
            int type2;
            for (int i = 1; i < columns.length; i++)
            {
                attrType = tag.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-type", index, i - 1));
                type2 = attrType.equals("number") ? 1 : (attrType.equals("date") ? 3 : 2);
                columns[i] = new ColumnMetaData(type2, ((i < 4) ? AXIS_NAMES[i - 1] : "data " + i));
            }

            // get date range
            String attrDateRange = BaseTag.indexProperty("graph{0}-data{1}-date", index, 0);
            // Only the data0 date attribute is consulted for the whole graph.
            if (tag.containsAttribute(attrDateRange))
                dateRange = tag.getAttribute(attrDateRange);

            // The select that created the graph is processed right away. ChartDataSetImpl feeds
            // later compatible selects through processSelect.
            processSelect(dtags, index, tagStack, aryNull, seriesByName, locale);
        }

        /**
         * May run several times on one graph, once for each compatible graph select. Series from
         * each call are merged into the existing ones by title.
         */
        public void processSelect(DataSourceIterator dtags, int index, DataSourceNode[] tagStack, ArrayList aryNull, HashMap seriesByName, Locale locale) throws DataSourceException, TagException
        {
            boolean isDateBased = tag.isCategoryType(index);
            // createSeries writes into the last slot of this copy, so the caller's stack is never
            // changed. The original stack is passed separately to size the nested for-each.
            DataSourceNode[] tagStack2 = new DataSourceNode[tagStack.length + 1];
            System.arraycopy(tagStack, 0, tagStack2, 0, tagStack.length);
            GraphSelectProcessor processor = new GraphSelectProcessor(dtags, index, tag, tagStack2, locale, tagStack, aryNull, seriesByName, columns.length, isDateBased);

            ChartSeries newSeries, series2;
            // A new series whose title matches an existing one, or which is untitled when an
            // existing one is untitled, is folded into that series. Otherwise it is added as a
            // separate series.
            for (Iterator it3 = processor.iterator(); it3.hasNext();)
            {
                newSeries = (ChartSeries)it3.next();
                series2 = null;
                for (Object aSeries : series)
                {
                    if (isSameSeries(newSeries, (ChartSeries)aSeries))
                    {
                        series2 = (ChartSeries)aSeries;
                        break;
                    }
                }
                if (series2 == null)
                    series.add(newSeries);
                else
                {
                    // combine the series (if the new has any data)
                    if ((newSeries.getPlotPoints().length > 0) && (newSeries.getPlotPoints().length > 0))
                    {
                        // Category graphs pass true, which lets addPlotPoint sum values for
                        // matching labels rather than appending duplicates.
                        series2.addPlotPoint(newSeries.getPlotPoints(), isDateBased);

                        // The absorbed series is dropped from the shared registries so
                        // applyChartML styles only the series that remains in this graph.
                        if (newSeries.getTitle() == null)
                            aryNull.remove(newSeries);
                        else
                            ((ArrayList)seriesByName.get(newSeries.getTitle())).remove(newSeries);
                    }
                }
            }

            try
            {
                // A failure to close the iterator is ignored, because the series have already been
                // fully built by this point.
                dtags.close();
            }

            catch (DataSourceException ce)
            {}
        }

        /**
         * Each series must be a ChartSeriesImpl whose points have a Date or null in column 0.
         */
        public void sortDates()
        {
            for (Object aSeries : series) {
                ChartSeriesImpl s = (ChartSeriesImpl)aSeries;
                s.sortByDate();
            }
        }

        @Override
        public Iterator getSeries()
        {
            return series.iterator();
        }

        /**
         * The full chart type and subtype for this graph [ie. "BAR:STACKED" or "PIE".].
         */
        @Override
        public String getGraphFullType()
        {
            // Joins the type and subtype with a colon, for example "BAR" and "STACKED" give
            // "BAR:STACKED".
            return baseType + ":" + subtype;
        }

        /**
         * The base chart type for this graph [ie. "LINE" or "BAR".].
         */
        @Override
        public String getGraphBaseType()
        {
            return baseType;
        }

        /**
         * The chart subtype for this graph [ie. "STACKED".].
         */
        @Override
        public String getGraphSubtype()
        {
            return subtype;
        }

        /**
         * The axis this chart is on [ie "left".].
         */
        @Override
        public String getGraphYAxSide()
        {
            return yAxisSide;
        }

        /**
         * The chart main category labels axis (the horizontal axis on horizontal charts) [ie "bottom".].
         */
        @Override
        public String getGraphXAxSide()
        {
            return xAxisSide;
        }

        /**
         * True if the specified graph can be combined with this graph -- ie. the type, subtype and side are all right.
         */
        public boolean isGraphCompatible(ChartTag tag, int graphNumber)
        {
            String[] type = tag.chartFullType(graphNumber);
            String type2 = type[0];
            String subtype2 = type[1];
            String side2 = tag.getAxisSide(graphNumber);
            String xSide2 = tag.getXAxisSide(graphNumber);
            // The decision is made by ChartTag from both graphs' type, subtype, Y side and X side.
            return ChartTag.isGraphCompatible(baseType, subtype, yAxisSide, xAxisSide, type2, subtype2, side2, xSide2);
        }

        /**
         * The number of columns in the actual data source (not any added synthetic columns).
         */
        @Override
        public int getNumColumns()
        {
            // Counts the series column plus every data select, as set up in the constructor.
            return columns.length;
        }

        /**
         * Gets the meta data for each column in the data source (ie. the real columns -- not any added synthetic ones.)
         */
        @Override
        public ColumnMetaData[] getColumnMetaData()
        {
            return columns;
        }

        /**
         * Does nothing.
         */
        @Override
        public void close()
        {

        }

        /**
         * Returns the date range attribute of this graph, or null if none was set.
         *
         * @return the date range.
         */
        @Override
        public String getDateRange()
        {
            return dateRange;
        }

        /**
         * Counts consecutive data selects starting at data0 and adds one for the series column.
         * For example, data0 and data1 present with data2 missing gives 3. A gap ends the count,
         * so data3 after a missing data2 is never read.
         */
        private static int countDataColumns(ChartTag tag, int index)
        {
            String attrSelect;
            for (int i = 0; ; i++)
            {
                attrSelect = ChartTag.indexProperty("graph{0}-data{1}-select", index, i);
                if (!tag.containsAttribute(attrSelect))
                    return i + 1;
            }
        }

        /**
         * Two series match when both titles are null or when both are non-null and equal.
         */
        private static boolean isSameSeries(ChartSeries series1, ChartSeries series2)
        {
            boolean sameNull = ((series1.getTitle() == null) && (series2.getTitle() == null));
            boolean same = ((series1.getTitle() != null) && (series2.getTitle() != null) && (series1.getTitle().equals(series2.getTitle())));
            return sameNull || same;
        }
    }

    /**
     * This implements ChartDataSet. This represents the data for the entire chart.
     */
    private static class ChartDataSetImpl implements ChartDataSet
    {
        /**
         * The graphs for the chart, one for each group of compatible graph selects.
         */
        private GraphDataSetImpl[] graphs = new GraphDataSetImpl[0];
        /**
         * Chart and axis titles, set in the constructor through setTitles. Each one is null when
         * its select returns null.
         */
        private String chartTitle;
        private String xAxisTitle;
        private String yAxisTitle;
        private String zAxisTitle;

        /**
         * Untitled series from every graph; applyChartML styles them when a ser element has no
         * text title.
         */
        private ArrayList seriesList = new ArrayList();
        /**
         * Maps each series title to an ArrayList of every series with that title across all
         * graphs.
         */
        private HashMap seriesByTitle = new HashMap();


        public ChartDataSetImpl(DataSourceNode parent, ChartTag tag, DataSourceNode[] tagStack, Locale locale) throws DataSourceException, TagException
        {
            // The titles are evaluated against the top of tagStack, not against parent. Each one
            // goes through convertSelect and is kept as its string form.
            Object obj = convertSelect(tagStack[tagStack.length - 1], tag.getDatasource(), tag.getAttribute("chart-title"), tagStack, null, locale);
            String titleChart = ((obj == null) ? null : obj.toString());
            obj = convertSelect(tagStack[tagStack.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 0)), tagStack, null, locale);
            String titleX = ((obj == null) ? null : obj.toString());
            obj = convertSelect(tagStack[tagStack.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 1)), tagStack, null, locale);
            String titleY = ((obj == null) ? null : obj.toString());
            obj = convertSelect(tagStack[tagStack.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 2)), tagStack, null, locale);
            String titleZ = ((obj == null) ? null : obj.toString());
            setTitles(titleChart, titleX, titleY, titleZ);

            // Counts the consecutive graphN-select attributes starting from graph0, so a missing
            // graph1 hides graph2 and every graph after it.
            int graphCount = 0;
            while (tag.containsAttribute(ChartTag.indexProperty("graph{0}-select", graphCount)))
                graphCount++;

            for (int i = 0; i < graphCount; i++)
            {
                // setup a for each loop to execute for each match
                Map attribs = new HashMap();
                attribs.put("select", tag.getAttribute(ChartTag.indexProperty("graph{0}-select", i)));
                attribs.put("var", "series");
                if (tag.getDatasource().length() > 0)
                    attribs.put("datasource", tag.getDatasource());

                ForEachTag forEach;
                try
                {
                    // The for-each runs one level deeper than the current stack; GraphDataSetImpl
                    // adds a matching slot.
                    forEach = new ForEachTag(attribs, false, tagStack.length + 1, false);
                }

                catch (TagException e)
                {
                    throw new DataSourceException(e.getMessage(), e, 21);
                }

                DataSourceIterator dtags = parent.iterator(forEach, tagStack);
                boolean processed = false;

                // A select joins the first existing graph it is compatible with. Otherwise a new
                // graph is appended. As a result, graphs keeps the order in which each combination
                // of type and side first appears.
                for (int j = 0; j < graphs.length; j++)
                {
                    if (graphs[j].isGraphCompatible(tag, i))
                    {
                        processed = true;
                        graphs[j].processSelect(dtags, i, tagStack, seriesList, seriesByTitle, locale);
                        break;
                    }
                }

                if (!processed)
                {
                    GraphDataSetImpl[] newGraphs = new GraphDataSetImpl[graphs.length + 1];
                    System.arraycopy(graphs, 0, newGraphs, 0, graphs.length);
                    newGraphs[newGraphs.length - 1] = new GraphDataSetImpl(tag, dtags, i, tagStack, seriesList, seriesByTitle, locale);
                    graphs = newGraphs;
                }
            }

            // Date sorting runs only after every graph select has been merged, so rows combined
            // across selects end up in date order.
            if (tag.isDateBased())
            {
                for (int i = 0; i < graphs.length; i++)
                    graphs[i].sortDates();
            }
        }


        /**
         * The chart title at top of chart page or null if none.
         */
        @Override
        public String getChartTitle()
        {
            return chartTitle;
        }

        /**
         * The title for the X axis of the chart, or null if none.
         */
        @Override
        public String getXAxisTitle()
        {
            return xAxisTitle;
        }

        /**
         * The title for the Y axis of the chart, or null if none.
         */
        @Override
        public String getYAxisTitle()
        {
            return yAxisTitle;
        }

        /**
         * The title for the Z axis of the chart, or null if none.
         */
        @Override
        public String getZAxisTitle()
        {
            return zAxisTitle;
        }

        @Override
        public void setTitles(String titleChart, String titleX, String titleY, String titleZ)
        {
            this.chartTitle = titleChart;
            this.xAxisTitle = titleX;
            this.yAxisTitle = titleY;
            this.zAxisTitle = titleZ;
        }

        /**
         * Applies the series formatting (colors, lines, markers) from the chart XML.
         */

        @Override
        public void applyChartML(DrawingReferences drawRefs, DocHeader docH)
        {
            // The chart XML string is parsed as UTF-8. If parsing fails, a warning is logged and
            // no series is changed.
            DomDocument docChart = null;
            try
            {
                docChart = DomDocument.parse(new ByteArrayInputStream(drawRefs.getChartXmlString().getBytes("UTF8")));
            }

            catch (TinyException e)
            {
                Checks.check();
                log.warn("Could not load chart XML to set series colors in chart data set. (XML exception.)", e);
            }

            catch (UnsupportedEncodingException e)
            {
                Checks.check();
                log.warn("Could not load chart XML to set series colors in chart data set. (Encoding exception.)", e);
            }

            if (docChart == null)
                return;

            DomElement serXml;
            // Walks every ser element under every chart type in the plot area, found through the
            // DrawingML chart namespace.
            for (Iterator it2 = docChart.selectNodeListNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea/*/c:ser").iterator(); it2.hasNext();)
            {
                serXml = (DomElement)it2.next();
                String fillColor = null;
                String borderColor = null;
                String dash = null;
                // The defaults turn the line and the marker on, and leave them on unless the XML
                // turns them off.
                boolean lineOn = true;
                String lineWeight = null;
                String smoothProp = null;
                boolean lineMarkerOn = true;
                byte[] symbol = null;
                ArrayList pointsClr = new ArrayList();

                // The series shape properties give the fill color, line width, line visibility
                // (noFill turns it off), line color and dash style.
                DomElement spPrXml = (DomElement)serXml.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                if (spPrXml != null)
                {
                    DomElement xmlTemp = (DomElement)spPrXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (xmlTemp != null)
                        fillColor = xmlTemp.getAttributeValueOf("val");
                    DomElement lnXml = (DomElement)spPrXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
                    if (lnXml != null)
                    {
                        if (lnXml.hasAttribute("w"))
                            lineWeight = (lnXml.getAttributeValueOf("w"));
                        xmlTemp = (DomElement)lnXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill");
                        if (xmlTemp != null)
                            lineOn = false;
                        xmlTemp = (DomElement)lnXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        if (xmlTemp != null)
                            borderColor = xmlTemp.getAttributeValueOf("val");
                        xmlTemp = (DomElement)lnXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
                        if (xmlTemp != null)
                            dash = xmlTemp.getAttributeValueOf("val");
                    }
                }
                // A marker element with no symbol counts as "square". A symbol of "none" turns the
                // marker off.
                DomElement marker2 = (DomElement)serXml.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
                if (marker2 != null)
                {
                    String marker = "square";
                    DomElement symbolElem = (DomElement)marker2.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
                    if (symbolElem != null)
                        marker = symbolElem.getAttributeValueOf("val");
                    lineMarkerOn = !marker.equals("none");

                    spPrXml = (DomElement)marker2.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (spPrXml != null)
                    {
                        // For a picture marker, the blip embed id is looked up among the drawing's
                        // referenced pictures, and that picture's bytes become the symbol. The
                        // blipFill and blip elements must exist, otherwise a NullPointerException
                        // is thrown.
                        if ("picture".equals(marker))
                        {
                            spPrXml = (DomElement)spPrXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill");
                            spPrXml = (DomElement)spPrXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blip");
                            String drawingId = spPrXml.getAttributeValueOf("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

                            try
                            {
                                // If the relationships part cannot be parsed, applyChartML stops
                                // with a RuntimeException.
                                DomDocument.parse(new ByteArrayInputStream(drawRefs.getChartRelsPart().getBytes("UTF8")));
                            }
                            catch (Exception e)
                            {
                                throw new RuntimeException(e);
                            }

                            for (Object o : drawRefs.getReferencedPics().entrySet()) {
                                Map.Entry entry = (Map.Entry)o;
                                String drawId = (String)entry.getKey();
                                if (drawId.equals(drawingId))
                                {
                                    Integer sym = (Integer)entry.getValue();
                                    symbol = docH.getPicture(sym.intValue()).getData();
                                }
                            }
                        }
                        else
                        {
                            // A solid fill on a non-picture marker replaces the series fill color
                            // read earlier.
                            spPrXml = (DomElement)spPrXml.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                            if (spPrXml != null)
                                fillColor = spPrXml.getAttributeValueOf("val");
                        }
                    }
                }

                DomElement smooth = (DomElement)serXml.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:smooth");
                if (smooth != null)
                    smoothProp = smooth.getAttributeValueOf("val");

                // Each dPt contributes an {idx, color} pair. The hex color is parsed in base 16,
                // so "FF0000" gives 16711680. A dPt without a solid fill is skipped.
                for (Iterator it = serXml.selectNodeListNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dPt").iterator(); it.hasNext();)
                {
                    DomElement dptXml = (DomElement)it.next();

                    DomElement xmlTemp = (DomElement)dptXml.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
                    Integer idx = new Integer(xmlTemp.getAttributeValueOf("val"));
                    xmlTemp = (DomElement)dptXml.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (xmlTemp != null)
                    {
                        xmlTemp = (DomElement)xmlTemp.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        if (xmlTemp != null)
                        {
                            String strClr = xmlTemp.getAttributeValueOf("val");
                            Integer colorInt = new Integer(Integer.parseInt(strClr, 16));
                            pointsClr.add(new Object[]{idx, colorInt});
                        }
                    }
                }

                // A ser with a tx/v text styles every series whose title equals the trimmed text,
                // and a title that no series has changes nothing. A ser without one styles every
                // untitled series.
                Iterator it = null;
                serXml = (DomElement)serXml.selectNodeNs("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:v");
                if (serXml != null)
                {
                    String textLabel = serXml.getText().trim();
                    if (seriesByTitle.containsKey(textLabel))
                        it = ((ArrayList)seriesByTitle.get(textLabel)).iterator();
                }
                else
                    it = seriesList.iterator();

                if (it != null)
                {
                    // Every field is overwritten, so when several ser elements target the same
                    // series, the last one wins.
                    while (it.hasNext())
                    {
                        ChartSeriesImpl series = (ChartSeriesImpl)it.next();
                        series.setFillColor(fillColor);
                        series.setBorderColor(borderColor);
                        series.dash = dash;
                        series.lineOn = lineOn;
                        series.lineWeight = lineWeight;
                        series.smoothProp = smoothProp;
                        series.lineMarkerOn = lineMarkerOn;
                        series.symbol = symbol;
                        series.setPointColors(pointsClr);
                    }
                }
            }
        }

        /**
         * Gets the graphs that make up this chart. For combined charts
         * (line, bar), there are several graphs, one for each different chart type and side.
         *
         * @return the graphs.
         */
        @Override
        public GraphDataSet[] graphs()
        {
            // Returns the internal array itself, so changes made by a caller affect this data set.
            return graphs;
        }

        /**
         * Close all graphs in this chart.
         */
        @Override
        public void close()
        {
            // Closes each graph in turn.
            for (int i = 0; i < graphs.length; i++)
                graphs[i].close();
        }
    }
}
