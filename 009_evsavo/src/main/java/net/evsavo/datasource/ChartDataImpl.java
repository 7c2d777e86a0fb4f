/*
 * Turns a chart tag's select attributes into chart data by evaluating them against a data source
 * tree, then styles the result from chart XML. ChartDataImpl builds a ChartDataSetImpl at once.
 * That set evaluates the title and axis labels, then for each graph{n}-select iterates series rows
 * and either merges them into the first compatible GraphDataSetImpl or starts a new one. Each
 * graph set runs a GraphSelectProcessor, which turns every series row into a ChartSeriesImpl of
 * ChartPlotPointImpl rows, and merges series that share a name. All graph sets share one list of
 * unnamed series and one map of named series lists, which series creation fills and merging
 * prunes. applyChartML runs after construction and copies DrawingML series styling onto the series
 * with the same name.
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
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.DataSeries;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.ChartXml;
import net.evsavo.format.IChartPart;
import chart.ChartTypeConverter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.number.NumberUtil;
import net.evsavo.xmlreport.EvsavoReports;
import net.evsavo.xmlreport.LocaleUtil;

import org.apache.log4j.Logger;

public class ChartDataImpl
{
    public static Logger log = Logger.getLogger(ChartDataImpl.class);


    /**
     * Built in full by the constructor; getData hands out this same instance.
     */
    private ChartDataSetImpl chartData;

    /**
     * Evaluates everything eagerly: the whole chart data set, including all row iteration, is
     * built here, so data source errors surface from this constructor. The columns array is the
     * chain of enclosing rows and must be non-empty, since titles are evaluated against its last
     * entry.
     */
    public
    ChartDataImpl(DataSourceNode parent, ChartTag cht, DataSourceNode[] columns, Locale locale)
            throws DataSourceException
    {
        try
        {
            chartData = new ChartDataSetImpl(parent, cht, columns, locale);
        }
        catch (TagException e)
        {
            // A TagException from building the set is rewrapped with the dataset error code,
            // keeping the original as cause.
            throw new DataSourceException(e.getMessage(), e, DataSourceException.CHART_DATASET_ERROR);
        }
    }


    public ChartDataSet getData()
            throws DataSourceException
    {
        return chartData;
    }

    /**
     * Evaluates sel once as written; if that throws a DataSourceException, it evaluates again with
     * a single quote put in front, and a failure there propagates to the caller. For example a
     * select of Total that fails is retried as 'Total.
     */
    public static Object convertSelect(DataSourceNode parent, String tagName, String sel, DataSourceNode[] parents,
                                       String datatype, Locale locale)
            throws DataSourceException
    {
        try
        {
            return _convertSelect(parent, tagName, sel, parents, datatype, locale);
        }
        catch (DataSourceException d)
        {
            // on failure, retry with the select prefixed by a quote
            return _convertSelect(parent, tagName, "\'" + sel, parents, datatype, locale);
        }
    }

    /**
     * As the six-argument form, in the locale of the current report.
     */
    public static Object convertSelect(DataSourceNode parent, String tagName, String sel, DataSourceNode[] parents,
                                       String datatype)
            throws DataSourceException
    {
        return convertSelect(parent, tagName, sel, parents, datatype, LocaleUtil.getLocale());
    }

    /**
     * Returns an empty string for an empty select without touching the data source; otherwise
     * evaluates the select through an OutTag, unboxes the result and coerces it by datatype. A
     * null result, any result when datatype is null or empty, and any result for an unrecognized
     * datatype come back unconverted. The type attribute is added only for a non-empty datatype
     * and the datasource attribute only for a non-empty tagName.
     */
    private static Object _convertSelect(DataSourceNode parent, String tagName, String sel, DataSourceNode[] parents,
                                       String datatype, Locale locale)
            throws DataSourceException
    {
        if (sel.length() == 0)
            return "";

        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("select", sel);
        if ((datatype != null) && (datatype.length() > 0))
            attrs.put("type", datatype);
        if (tagName.length() > 0)
            attrs.put("datasource", tagName);
        // A null locale falls back to the reports' default locale, which the parsing below then
        // uses.
        if (locale == null)
            locale = EvsavoReports.getDefaultLocale();

        try
        {
            Object ret = EvsavoWrapper.unbox(parent.getOut(new OutTag(attrs, true, false), parents, locale, null));
            if ((ret == null) || (datatype == null) || (datatype.length() == 0))
                return ret;

            // Numeric types: a Number is returned untouched, anything else is parsed from its
            // string form in the given locale by dataToRaw with an empty format.
            if (datatype.equals("NUMBER") || datatype.equals("CURRENCY") || datatype.equals("PERCENT"))
            {
                if (ret instanceof Number)
                    return ret;

                return StringTagFormatter.dataToRaw(ret.toString(), datatype, "", locale);
            }

            // Date types: a Date is returned as is, a Calendar is reduced to its Date, and
            // anything else is parsed from its string form.
            if (datatype.equals("DATE") || datatype.equals("TIME") || datatype.equals("BOTH"))
            {
                if (ret instanceof Date)
                    return ret;

                if (ret instanceof Calendar)
                    return ((Calendar)ret).getTime();

                return StringTagFormatter.dataToRaw(ret.toString(), datatype, "", locale);
            }

            return ret;
        }
        catch (TagException e)
        {
            // Tag errors keep their own error code; every other exception from evaluation or
            // parsing is reported as a dataset error.
            throw new DataSourceException(e.getMessage(), e, DataSourceException.CHART_TAG_ERROR);
        }
        catch (Exception e)
        {
            throw new DataSourceException(e.getMessage(), e, DataSourceException.CHART_DATASET_ERROR);
        }
    }

/**
 * Parses a value's text as a number: null or empty gives 0L, text without a '.' goes through
 * Long.decode, and text with a '.' through Double.valueOf. Examples: "42" gives 42L, "0x1F" gives
 * 31L, "010" gives 8L since decode reads a leading zero as octal, "3.5" gives 3.5, and "1e3" has
 * no '.' so decode rejects it. Any parse failure becomes an IllegalArgumentException naming the
 * text.
 */
private static Number stringToNumber(String data)
{
    try
    {
        if ((data == null) || (data.length() == 0))
            return 0L;
        if (data.indexOf('.') == -1)
            return Long.decode(data);
        return Double.valueOf(data);
    }
    catch (Exception e)
    {
        throw new IllegalArgumentException("Could not convert " + data + " to a number", e);
    }
}

/**
 * One chart row: values holds one evaluated result per data select, in data index order, with
 * strings trimmed, and a color and an error range can ride along. The getFirstIndex, getMinimum
 * and getMaximum accessors return the color, the upper error and the lower error respectively.
 * Natural order compares the numeric values after the first one.
 */
private static class ChartPlotPointImpl implements java.lang.Comparable, DataSeries
{
    /**
     * Mutated in place: summing in addPlotPoints and combining in loadSeries overwrite entries
     * directly.
     */
    private Object[] values;
    /**
     * Integer parsed from a hex color; null unless applyPointColors sets it.
     */
    private Integer color;
    private Double errorUp;
    private Double errorDown;

    public ChartPlotPointImpl(List data, Double errUp, Double errDown)
    {
        // Copies the list into a new array, so later changes to the list do not reach the point;
        // trimming then rewrites that array.
        this.values = data.toArray(new Object[data.size()]);
        trimStrings();
        this.color = this.color;
        this.errorUp = errUp;
        this.errorDown = errDown;
    }

    @Override
    public int getTypeAt(int index)
    {
        return -1;
    }

    @Override
    public Object getValueAt(int index)
    {
        // Indexes past the end give null rather than throwing; negative indexes still throw.
        if (index >= values.length)
            return null;
        return values[index];
    }

    @Override
    public String getStringAt(int index)
    {
        // Needs an in-range index holding a non-null value; a null entry throws
        // NullPointerException.
        return values[index].toString();
    }

    @Override
    public boolean isNullAt(int index)
    {
        return values[index] == null;
    }

    @Override
    public Number getNumberAt(int index)
    {
        // Returns a Number unchanged and null as null; anything else is parsed from its text by
        // stringToNumber, so the string "12" becomes 12L and "abc" throws
        // IllegalArgumentException.
        Object data = getValueAt(index);
        if ((data != null) && !(data instanceof Number))
        {
            data = ChartDataImpl.stringToNumber(data.toString());
        }
        return (Number) data;
    }

    @Override
    public double getDoubleAt(int index)
    {
        // Unboxes getNumberAt, so a null or past-the-end value throws NullPointerException;
        // getLongAt behaves the same way.
        return getNumberAt(index).doubleValue();
    }

    @Override
    public long getLongAt(int index)
    {
        return getNumberAt(index).longValue();
    }

    @Override
    public Date getDateAt(int index)
    {
        // A plain cast: a value that is not a Date throws ClassCastException, and a null or
        // past-the-end value gives null.
        return (Date) getValueAt(index);
    }

    @Override
    public int getCount()
    {
        return values.length;
    }

    @Override
    public Integer getFirstIndex()
    {
        return color;
    }

    @Override
    public Double getMinimum()
    {
        return errorUp;
    }

    @Override
    public Double getMaximum()
    {
        return errorDown;
    }

    @Override
    public int compareTo(Object o)
    {
        // Anything that is not a point compares as equal.
        if (!(o instanceof ChartPlotPointImpl))
            return 0;

        ChartPlotPointImpl other = (ChartPlotPointImpl) o;
        // Compares values from index 1 up to the shorter row's length, so the first value, the one
        // summing groups on, never affects order; the first numeric difference decides. Example:
        // [Jan, 3, 5] against [Feb, 3, 7] ties at index 1 and returns -1 at index 2.
        int maxI = Math.min(values.length, other.values.length);
        for (int i = 1; i < maxI; i++)
        {
            // Ends the comparison as a tie when either value at this index is not a Number, such
            // as a string or null.
            if (!(values[i] instanceof Number) || !(other.values[i] instanceof Number))
            {
                Diagnostics.throwIfDebug();
                return 0;
            }
            double dif = ((Number) values[i]).doubleValue() - ((Number) other.values[i]).doubleValue();
            if (dif < 0)
                return -1;
            if (dif > 0)
                return 1;
        }
        return 0;
    }

    /**
     * Trims String entries in place, so that " Jan" and "Jan" compare equal when summing and
     * combining match rows on their values.
     */
    private void trimStrings()
    {
        for (int i = 0; i < values.length; ++i)
        {
            Object o = values[i];

            if (o instanceof String)
            {
                String str = (String)o;

                values[i] = str.trim();
            }
        }
    }
}

/**
 * One series of a graph: its axis side and name from the data, its points, and style settings that
 * applyChartML copies in later. getTitle returns the axis side and getSubtitle the series name,
 * which is the key for merging and styling; setTitle and setSubtitle write the note and format
 * fields.
 */
private static class
ChartSeriesImpl implements ChartSeriesSource
{
    private String axisSide;
    /**
     * Series name, or null for an unnamed series; compared by isSameSeries and matched against the
     * series text in applyChartML.
     */
    private String name;
    /**
     * Set by applyChartML to the series fill color value, or the marker fill color when the marker
     * has one.
     */
    private String note;
    /**
     * Set by applyChartML to the line fill color value.
     */
    private String format;
    /**
     * Set by applyChartML to the line's a:prstDash value.
     */
    private String locale;
    /**
     * Stays false until applyChartML runs, which sets it true unless the line has a noFill child.
     */
    private boolean visible;
    private String style;
    private String source;
    private boolean enabled;
    private byte[] imageData;
    /**
     * Replaced, not grown in place, when loadSeries adds rows; anyone holding the old array does
     * not see the new rows.
     */
    private DataSeries[] points;
    /**
     * Chart subtype for stock graphs, otherwise empty.
     */
    private String mimeType;

    public
    ChartSeriesImpl(String axisSide, String name, DataSeries[] plotPts, String mimeType)
    {
        this.axisSide = axisSide;
        this.name = name == null ? null : name;
        this.points = plotPts;
        this.mimeType = mimeType;

    }

    @Override
    public String getTitle()
    {
        return axisSide;
    }

    @Override
    public String getSubtitle()
    {
        return name;
    }

    @Override
    public void setTitle(String note)
    {
        this.note = note;
    }

    @Override
    public String getNote()
    {
        return note;
    }

    @Override
    public void setSubtitle(String format)
    {
        this.format = format;
    }

    @Override
    public String getFormat()
    {
        return this.format;
    }

    @Override
    public String getLocale()
    {
        return this.locale;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public String getStyle()
    {
        return this.style;
    }

    @Override
    public String getSource()
    {
        return this.source;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public byte[] getImageData()
    {
        return imageData;
    }

    /**
     * Each entry is {Integer point index, Integer color}; indexes at or past the point count are
     * skipped, and the point at the index must be a ChartPlotPointImpl. Example: with 3 points,
     * {1, 0xFF0000} colors the second point and {5, ...} is ignored.
     */
    public void applyPointColors(ArrayList pointColors)
    {
        for (Object pointColor : pointColors)
        {
            Object info[] = (Object[])pointColor;
            int pos = (Integer) info[0];
            Integer color = (Integer) info[1];

            if (points.length > pos)
            {
                ChartPlotPointImpl pt = (ChartPlotPointImpl) points[pos];
                pt.color = color;
            }
        }
    }

    @Override
    public String getFileName()
    {
        return null;
    }

    @Override
    public DataSeries[] getPlotPoints()
    {
        return points;
    }

    @Override
    public String getMimeType()
    {
        return mimeType;
    }

    @Override
    public void reset()
    {
        // Sorts points by ChartPlotPointImpl.compareTo, which orders by the data values after the
        // first.
        Arrays.sort(points);
    }

    @Override
    public int getPointCount(int id)
    {
        return -1;
    }

    /**
     * Adds another series' rows to this one. Without the flag, or when the last value of the first
     * incoming row is not a Number, the rows are appended as they are. Otherwise each incoming row
     * whose leading values all equal those of an existing row is folded into that row by adding
     * the last value, and only the rest are appended. Needs at least one incoming row.
     */
    @Override
    public void loadSeries(DataSeries[] rightSeries, boolean isDateSer)
    {
        boolean combine = isDateSer && (rightSeries[0].getValueAt(rightSeries[0].getCount() - 1) instanceof Number);
        if (!combine)
        {
            DataSeries[] newData = new DataSeries[points.length + rightSeries.length];
            System.arraycopy(points, 0, newData, 0, points.length);
            System.arraycopy(rightSeries, 0, newData, points.length, rightSeries.length);
            points = newData;
            return;
        }

        // Example: existing [Q1, 10] and incoming [Q1, 5], [Q2, 7]: compareCols is 1, Q1 matches
        // so the existing last value becomes the NumberUtil.add of 10 and 5 and that incoming slot
        // is nulled, Q2 finds no match, so one new row is appended.
        int numDupes = 0;
        try
        {
            // The number of leading key columns comes from the first incoming row and is applied
            // to every incoming row.
            int compareCols = rightSeries[0].getCount() - 1;
            for (int i = 0; i < rightSeries.length; ++i)
            {
                DataSeries plotPt = rightSeries[i];

                for (int j = 0; j < points.length; ++j)
                {
                    ChartPlotPointImpl checkpoint = (ChartPlotPointImpl) points[j];
                    boolean match = true;
                    for (int k = 0; k < compareCols; ++k)
                    {
                        // Each incoming row merges into the first matching existing row only; a
                        // null key value throws and ends the merge early.
                        if (!plotPt.getValueAt(k).equals(checkpoint.getValueAt(k)))
                        {
                            match = false;
                            break;
                        }
                    }
                    if (match)
                    {
                        checkpoint.values[compareCols] = NumberUtil.add(checkpoint.getNumberAt(compareCols),
                                plotPt.getNumberAt(compareCols));
                        ++numDupes;
                        // Nulling the slot marks the row as consumed and also changes the caller's
                        // array.
                        rightSeries[i] = null;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // On any failure the rows merged so far stay merged with their slots null, and every
            // other incoming row is appended below.
            Diagnostics.throwIfDebug();
        }

        // Counts only rows actually merged, so the new array has exactly one slot per non-null
        // incoming row.
        int newRows = rightSeries.length - numDupes;
        if (newRows == 0)
            return;

        DataSeries[] newData = new DataSeries[points.length + newRows];
        System.arraycopy(points, 0, newData, 0, points.length);
        int j = points.length;
        for (int i = 0; i < rightSeries.length; ++i)
        {
            if (rightSeries[i] != null)
                newData[j++] = rightSeries[i];
        }
        points = newData;
    }

    /**
     * Orders points by the Date in their first value; a null first date sorts before the other
     * point, the first argument being checked first. A non-Date first value throws
     * ClassCastException.
     */
    public void sortByDate()
    {
        class _1DateComparator implements Comparator
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                ChartPlotPointImpl p1 = (ChartPlotPointImpl) o1;
                ChartPlotPointImpl p2 = (ChartPlotPointImpl) o2;

                if (p1.getDateAt(0) == null)
                    return -1;
                if (p2.getDateAt(0) == null)
                    return 1;
                return p1.getDateAt(0).compareTo(p2.getDateAt(0));
            }
        }

        Arrays.sort(points, new _1DateComparator());
    }

}

/**
 * Turns each row from a series iterator into a ChartSeriesImpl for one graph index, registering
 * each in the shared unnamed list or by-name map as it is created. It consumes the iterator in the
 * constructor and leaves closing it to the caller.
 */
private static class GraphSelectProcessor
{
    /**
     * Series in row order, including ones processSelect later merges away.
     */
    ArrayList series = new ArrayList();

    public
    GraphSelectProcessor(DataSourceIterator iterator, int index, ChartTag cht, DataSourceNode[] parents, Locale locale,
                                DataSourceNode[] columns, ArrayList seriesMap, HashMap seriesByName, int numCols,
                                boolean sum)
            throws DataSourceException, TagException
    {
        while (iterator.hasNext())
            series.add(
                    createSeries((DataSourceNode)iterator.next(), index, cht, parents, locale, columns, seriesMap,
                            seriesByName, numCols, sum));
    }

    public Iterator iterator()
    {
        return series.iterator();
    }

    /**
     * Evaluates the series name against the current row, then builds the points from that row or
     * from its child rows. The row is written into the last slot of parents, so that slot must be
     * spare, and it is overwritten for every series row.
     */
    private ChartSeriesImpl createSeries(DataSourceNode parent, int index, ChartTag cht,
                                                DataSourceNode[] parents, Locale locale, DataSourceNode[] columns,
                                                ArrayList seriesMap, HashMap seriesByName, int numCols, boolean sum)
            throws DataSourceException, TagException
    {

        String tagName = ChartTag.indexProperty("graph{0}-series-select", index);
        String format = ChartTag.indexProperty("graph{0}-series-format", index);
        String rowSelProp = ChartTag.indexProperty("graph{0}-rows-select", index);

        String serName;

        parents[parents.length-1] = parent;

        Object ret = convertSelect(parent, cht.getDatasource(), cht.getAttribute(tagName), parents, null, locale);
        // An empty or null result makes the series unnamed; only a non-null name is passed through
        // the series format.
        serName = (ret == null) ? null : (ret.toString().equals("") ? null : ret.toString());
        if ((serName != null) && cht.containsAttribute(format))
            serName = StringTagFormatter.rawToText(serName, cht.getAttribute(format), locale);

        List points = new ArrayList();
        // Without a rows select, the series row itself yields at most one point.
        if (!cht.containsAttribute(rowSelProp))
            addPlotPoints(points, parent, parents, numCols, index, cht, locale, sum);
        else
        {
            Map<String, String> attrs = new HashMap<String, String>();
            // A leading '!' on the rows select is dropped and the rest of the text is used as the
            // select.
            if (cht.getAttribute(rowSelProp).startsWith("!"))
                attrs.put("select", cht.getAttribute(rowSelProp).substring(1));
            else
                attrs.put("select", cht.getAttribute(rowSelProp));
            attrs.put("var", "data");
            if (cht.getDatasource().length() > 0)
                attrs.put("datasource", cht.getDatasource());
            DataSourceIterator seriesIter = parent.iterator(new ForEachTag(attrs, false, columns.length+1, false),
                    parents);
            try
            {
                // A copy of the chain with one more slot; each child row goes in that slot, so
                // data selects can see both the series row and the child row.
                DataSourceNode[] newCol = new DataSourceNode[parents.length+1];
                System.arraycopy(parents, 0, newCol, 0, parents.length);
                // An empty child set still gives the series one point of numCols null values, so
                // such a series keeps a point.
                if (!seriesIter.hasNext())
                {
                    Object[] empty = new Object[numCols];
                    points.add(new ChartPlotPointImpl(Arrays.asList(empty), null, null));
                }
                while (seriesIter.hasNext())
                {
                    DataSourceNode child = (DataSourceNode) seriesIter.next();
                    newCol[newCol.length-1] = child;
                    addPlotPoints(points, child, newCol, numCols, index, cht, locale, sum);
                }
            }
            finally
            {
                // Closed in finally, so a failure while adding points still releases the child
                // iterator.
                seriesIter.close();
            }
        }

        String mimeType = "";
        // Stock graphs carry their chart subtype in the mime type slot; others get an empty
        // string.
        if (cht.isStock(index))
           mimeType = cht.chartSubtype(index);
                
        DataSeries[] arrPts = (DataSeries[]) points.toArray(new DataSeries[points.size()]);
        ChartSeriesImpl ser = new ChartSeriesImpl(cht.getAxisSide(index), serName, arrPts, mimeType);

        // Registers the new series: unnamed ones in the shared list, named ones in a per-name list
        // created on first use. processSelect removes entries again when it merges a series away.
        if (serName == null)
            seriesMap.add(ser);
        else if (seriesByName.containsKey(serName))
        {
            ArrayList list = (ArrayList) seriesByName.get(serName);
            list.add(ser);
        }
        else
        {
            ArrayList list = new ArrayList();
            list.add(ser);
            seriesByName.put(serName, list);
        }
        return ser;
    }

    /**
     * Evaluates one row into a point and adds it to pointList. There are numCols - 1 data selects,
     * graph{index}-data{d}-select for d from 0; type number evaluates as NUMBER, type date as
     * BOTH, and any other type raw and then through the data format if one is set.
     */
    private void addPlotPoints(List pointList, DataSourceNode parent, DataSourceNode[] columns, int numCols, int index,
                                     ChartTag cht, Locale locale, boolean sum)
            throws DataSourceException
    {
        List points = new ArrayList();
        int numData = numCols - 1;
        String[] dataType = new String[numData];
        for (int d = 0; d < numData; ++d)
        {
            String tagName = ChartTag.indexProperty("graph{0}-data{1}-select", index, d);
            String type = ChartTag.indexProperty("graph{0}-data{1}-type", index, d);
            String format = ChartTag.indexProperty("graph{0}-data{1}-format", index, d);
            Object ret;
            String val = cht.getAttribute(tagName);
            if (cht.getAttribute(type).equals("number"))
            {
                dataType[d] = "number";
                ret = convertSelect(parent, cht.getDatasource(), val, columns, "NUMBER", locale);
                points.add(ret);
            }
            else if (cht.getAttribute(type).equals("date"))
            {
                dataType[d] = "date";
                ret = convertSelect(parent, cht.getDatasource(), val, columns, "BOTH", locale);
                points.add(ret);
            }
            else
            {
                ret = convertSelect(parent, cht.getDatasource(), val, columns, null, locale);
                if (cht.containsAttribute(format))
                    ret = StringTagFormatter.rawToText(ret, cht.getAttribute(format), locale);
                points.add(ret);
            }
        }

        // Error bars need both the errup and errdown attributes, both named with data index 1;
        // each is evaluated as NUMBER and must not come back null.
        Double errUp = null, errDown = null;
        String errupProp = ChartTag.indexProperty("graph{0}-data{1}-errup", index, 1);
        String errdownProp = ChartTag.indexProperty("graph{0}-data{1}-errdown", index, 1);
        if (cht.containsAttribute(errupProp) && cht.containsAttribute(errdownProp))
        {
            errUp = ((Number)convertSelect(parent, cht.getDatasource(), cht.getAttribute(errupProp),
                    columns, "NUMBER", locale)).doubleValue();
            errDown = ((Number)convertSelect(parent, cht.getDatasource(), cht.getAttribute(errdownProp),
                    columns, "NUMBER", locale)).doubleValue();
        }

        // Rows with no values or a null first value add no point.
        if ((points.size() > 0) && (points.get(0) != null))
        {
            ChartPlotPointImpl chartPoint = new ChartPlotPointImpl(points, errUp, errDown);
            boolean added = false;
            // For category graphs the new point's second value is added into every earlier point
            // with the same first value, and the new point is dropped. Example: existing [Jan, 4]
            // and new [Jan, 3] leave the single point [Jan, 7.0], the sum stored as a Double.
            if (sum)
            {
                for (int i = 0; i < pointList.size(); ++i)
                {
                    ChartPlotPointImpl searchPt = (ChartPlotPointImpl) pointList.get(i);

                    if ((searchPt.getValueAt(0) != null) && searchPt.getValueAt(0).equals(chartPoint.getValueAt(0)))
                    {
                        added = true;
                        searchPt.values[1] = searchPt.getNumberAt(1).doubleValue() +
                            chartPoint.getNumberAt(1).doubleValue();
                    }
                }
            }
            if (!added)
                pointList.add(chartPoint);
        }
    }

}

/**
 * Holds the series of one or more graph indexes that ChartTag.isGraphCompatible treats as
 * compatible, with column metadata from the first index's data types. processSelect can run again
 * for later compatible graph indexes, merging their series into this set.
 */
private static class
GraphDataSetImpl implements GraphDataSet
{
    /**
     * Names for the first three data columns; later ones are called data 4, data 5 and so on.
     */
    private static String AXIS_NAMES[] = {"X", "Y", "Z"};

    private ChartTag tag;

    /**
     * Series kept after name merging; ChartDataSetImpl.applyChartML reads this list directly.
     */
    private ArrayList series = new ArrayList();
    private ColumnMeta[] columns;

    private String dateRange;
    private String baseType;
    private String subtype;
    private String yAxisSide;
    private String xAxisSide;


    /**
     * Column 0 is described as the series column and column i as data select i-1, typed 1 for
     * number, 3 for date and 2 otherwise. Example: with four data selects there are five columns,
     * named series, X, Y, Z and data 4.
     */
    public GraphDataSetImpl(ChartTag tag, DataSourceIterator iter, int index, DataSourceNode[] parents,
                                   ArrayList seriesMap, HashMap seriesByName, Locale locale)
            throws DataSourceException, TagException
    {
        this.tag = tag;

        String toks[] = tag.chartFullType(index);
        baseType = toks[0];
        subtype = toks[1];

        yAxisSide = tag.getAxisSide(index);
        xAxisSide = tag.getXAxisSide(index);

        columns = new ColumnMeta[countDataColumns(tag, index)];

        columns[0] = new ColumnMeta(2, "series");

        for (int i = 1; i < columns.length; ++i)
        {
            String type = tag.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-type", index, i-1));
            int typeInt;

            if (type.equals("number"))
                typeInt = 1;
            else if (type.equals("date"))
                typeInt = 3;
            else
                typeInt = 2;

            columns[i] = new ColumnMeta(typeInt, i < 4 ? AXIS_NAMES[i-1] : "data " + i);
        }

        // The date range comes from the first data select's date attribute,
        // graph{index}-data0-date, and stays null without it.
        String dateProp = BaseTag.indexProperty("graph{0}-data{1}-date", index, 0);
        if (tag.containsAttribute(dateProp))
            dateRange = tag.getAttribute(dateProp);

        processSelect(iter, index, parents, seriesMap, seriesByName, locale);
    }

    /**
     * Merges the series from one graph index's rows into this set: a series whose name matches an
     * existing one, both unnamed or equal names, has its points loaded into that series and is
     * removed from the shared registry; otherwise it is added. Category graphs use the summing
     * path both when points are built and in loadSeries.
     */
    public void processSelect(DataSourceIterator iter, int index, DataSourceNode[] parents, ArrayList seriesMap,
                                     HashMap seriesByName, Locale locale)
            throws DataSourceException, TagException
    {
        boolean sum = tag.isCategoryType(index);

        // Copies parents with one spare last slot for the series row. The copy goes in as the
        // chain GraphSelectProcessor writes into, and the original array as its columns argument.
        DataSourceNode[] columns = new DataSourceNode[parents.length + 1];
        System.arraycopy(parents, 0, columns, 0, parents.length);

        Iterator seriesIter = new GraphSelectProcessor(iter, index, tag, columns, locale, parents, seriesMap,
                seriesByName, this.columns.length, sum).iterator();
        while (seriesIter.hasNext())
        {
            ChartSeriesSource newSeries = (ChartSeriesSource) seriesIter.next();

            ChartSeriesSource origSeries = null;
            for (Object aSeries : series)
            {
                ChartSeriesSource checkSeries = (ChartSeriesSource) aSeries;
                if (isSameSeries(newSeries, checkSeries))
                {
                    origSeries = checkSeries;
                    break;
                }
            }
            if (origSeries == null)
                series.add(newSeries);
            else if ((newSeries.getPlotPoints().length > 0) && (newSeries.getPlotPoints().length > 0))
            {
                origSeries.loadSeries(newSeries.getPlotPoints(), sum);
                // Unnamed series are removed from the shared list and named ones from their name's
                // list, so a merged-away series no longer appears in the registry.
                if (newSeries.getSubtitle() == null)
                    seriesMap.remove(newSeries);
                else
                {
                    ArrayList list = (ArrayList) seriesByName.get(newSeries.getSubtitle());
                    list.remove(newSeries);
                }
            }
        }

        try
        {
            // The row iterator is closed once all rows are consumed; a failure to close is
            // ignored.
            iter.close();
        }
        catch (DataSourceException ignored)
        {
        }
    }

    /**
     * Each series must be a ChartSeriesImpl whose points have Date first values; see sortByDate.
     */
    public void sortDates()
    {
        for (Object aSeries : series)
        {
            ChartSeriesImpl ser = (ChartSeriesImpl) aSeries;

            ser.sortByDate();
        }
    }

    @Override
    public Iterator getSeries()
    {
        return series.iterator();
    }

    @Override
    public String getGraphFullType()
    {
        return baseType + ":" + subtype;
    }


    @Override
    public String getGraphBaseType()
    {
        return baseType;
    }

    @Override
    public String getGraphSubtype()
    {
        return subtype;
    }

    @Override
    public String getGraphYAxSide()
    {
        return yAxisSide;
    }

    @Override
    public String getGraphXAxSide()
    {
        return xAxisSide;
    }

    /**
     * Compares this set's base type, subtype and both axis sides with those of graph index in cht,
     * the same test applyChartML applies to chart XML.
     */
    public boolean  isGraphCompatible(ChartTag cht, int index)
    {
        String toks[] = cht.chartFullType(index);
        String cbaseType = toks[0];
        String csubtype = toks[1];

        String cyAxisSide = cht.getAxisSide(index);
        String cxAxisSide = cht.getXAxisSide(index);

        return ChartTag.isGraphCompatible(baseType, subtype, yAxisSide, xAxisSide, cbaseType, csubtype, cyAxisSide,
                cxAxisSide);
    }

    @Override
    public int getNumColumns()
    {
        return columns.length;
    }

    @Override
    public ColumnMeta[] getColumnMetaData()
    {
        return columns;
    }

    /**
     * Nothing to release here; row iterators are closed in processSelect.
     */
    @Override
    public void close()
    {
    }

    @Override
    public String getDateRange()
    {
        return dateRange;
    }

    /**
     * Counts consecutive data selects from data0 and adds one for the series column; a gap ends
     * the count. Example: data0 to data2 present and data3 absent gives 4.
     */
    private static int countDataColumns(ChartTag cht, int index)
    {
        int ret = 0;
        while (cht.containsAttribute(ChartTag.indexProperty("graph{0}-data{1}-select", index, ret)))
            ++ret;
        return ret + 1;
    }

    /**
     * Two series match when both are unnamed or both have equal names; argument order does not
     * matter.
     */
    private static boolean isSameSeries(ChartSeriesSource seriesB, ChartSeriesSource seriesA)
    {
        boolean dataMatch = (seriesA.getSubtitle() == null) && (seriesB.getSubtitle() == null);
        if (!dataMatch)
            dataMatch = (seriesA.getSubtitle() != null) && (seriesB.getSubtitle() != null) &&
                    seriesA.getSubtitle().equals(seriesB.getSubtitle());

        return dataMatch;
    }

}


/**
 * Chart and axis titles plus the array of graph sets, all built in the constructor. seriesList and
 * seriesByName are shared with every graph set, so the registry spans all graphs.
 */
private static class
ChartDataSetImpl implements ChartDataSet
{
    private GraphDataSetImpl[] graphSets = new GraphDataSetImpl[0];
    private String chartTitle;
    private String xAxisTitle;
    private String yAxisTitle;
    private String zAxisTitle;

    private ArrayList seriesList = new ArrayList();
    private HashMap seriesByName = new HashMap();


    /**
     * Titles are evaluated against the last entry of parents, while graph rows are iterated from
     * parent. Graph indexes are counted from graph0-select up to the first missing one, and each
     * graph's rows go to the first compatible set or to a new set. Example: if graph2 is
     * compatible with graph0's set and graph1 is not, graphs 0 and 2 share a set and graph 1 gets
     * its own, two sets in all.
     */
    public
    ChartDataSetImpl(DataSourceNode parent, ChartTag cht, DataSourceNode[] parents, Locale locale)
            throws DataSourceException, TagException
    {
        Object ret = convertSelect(parents[parents.length - 1], cht.getDatasource(), cht.getAttribute("chart-title"),
                parents, null, locale);

        // These locals shadow the fields; setTitles below is what stores them.
        String chartTitle = (ret == null) ? null : ret.toString();

        ret = convertSelect(parents[parents.length - 1], cht.getDatasource(),
                cht.getAttribute(BaseTag.indexProperty("label-axis{0}", 0)), parents, null, locale);
        String xAxisTitle = (ret == null) ? null : ret.toString();

        ret = convertSelect(parents[parents.length - 1], cht.getDatasource(),
                cht.getAttribute(BaseTag.indexProperty("label-axis{0}", 1)), parents, null, locale);
        String yAxisTitle = (ret == null) ? null : ret.toString();

        ret = convertSelect(parents[parents.length - 1], cht.getDatasource(),
                cht.getAttribute(BaseTag.indexProperty("label-axis{0}", 2)), parents, null, locale);
        String zAxisTitle = (ret == null) ? null : ret.toString();

        setTitles(chartTitle, xAxisTitle, yAxisTitle, zAxisTitle);



        int numGraphs = 0;
        while (cht.containsAttribute(ChartTag.indexProperty("graph{0}-select", numGraphs)))
            ++numGraphs;

        for (int i = 0; i < numGraphs; ++i)
        {
            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put("select", cht.getAttribute(ChartTag.indexProperty("graph{0}-select", i)));
            attrs.put("var", "series");
            if (cht.getDatasource().length() > 0)
                attrs.put("datasource", cht.getDatasource());
            ForEachTag seqTag;
            try
            {
                // Series rows are bound to the variable series; a TagException while building the
                // loop tag is reported as a tag error.
                seqTag = new ForEachTag(attrs, false, parents.length + 1, false);
            }
            catch (TagException e)
            {
                throw new DataSourceException(e.getMessage(), e, DataSourceException.CHART_TAG_ERROR);
            }
            DataSourceIterator iter = parent.iterator(seqTag, parents);
            boolean processed = false;
            for (int j = 0; j < graphSets.length; ++j)
            {
                if (graphSets[j].isGraphCompatible(cht, i))
                {
                    processed = true;
                    graphSets[j].processSelect(iter, i, parents, seriesList, seriesByName, locale);
                    break;
                }
            }
            if (!processed)
            {
                // Grows the array by one, keeping graph sets in the order their first graph index
                // appears.
                GraphDataSetImpl[] descrips = new GraphDataSetImpl[graphSets.length + 1];
                System.arraycopy(graphSets, 0, descrips, 0, graphSets.length);
                descrips[descrips.length - 1] = new GraphDataSetImpl(cht, iter, i, parents, seriesList,
                        seriesByName, locale);
                graphSets = descrips;
            }
        }

        // Date-based charts sort each graph set's series by the date in each point's first value.
        if (cht.isDateBased())
        {
            for (int i = 0; i < graphSets.length; ++i)
            {
                graphSets[i].sortDates();
            }
        }
    }

    @Override
    public String getChartTitle()
    {
        return this.chartTitle;
    }

    @Override
    public String getXAxisTitle()
    {
        return this.xAxisTitle;
    }

    @Override
    public String getYAxisTitle()
    {
        return this.yAxisTitle;
    }

    @Override
    public String getZAxisTitle()
    {
        return this.zAxisTitle;
    }

    @Override
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle)
    {
        this.chartTitle = chartTitle;
        this.xAxisTitle = xAxisTitle;
        this.yAxisTitle = yAxisTitle;
        this.zAxisTitle = zAxisTitle;
    }

    /**
     * Parses the chart XML held in chartObj.getName() and, for each chart element in the plot
     * area, picks a graph set and copies DrawingML series styling onto its series of the same
     * name. If the XML cannot be parsed, it logs a warning and returns with no series styled.
     */
    @Override
    public void applyChartML(IChartPart chartObj, DocHeader document)
    {
        XmlDocument chartXML = null;
        try
        {
            chartXML = XmlDocument.parse(
                    new ByteArrayInputStream(chartObj.getName().getBytes("UTF8")));
        }
        catch (TinyException e)
        {
            Diagnostics.throwIfDebug();
            log.warn("Could not load chart XML to set series colors in chart data set. (XML exception.)", e);
            return;
        }
        catch (UnsupportedEncodingException e)
        {
            Diagnostics.throwIfDebug();
            log.warn("Could not load chart XML to set series colors in chart data set. (Encoding exception.)", e);
            return;
        }

        XmlElement2 plotArea = (XmlElement2) chartXML.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea");
        // Walks each plot area child whose local name contains Chart, such as barChart or
        // lineChart.
        for (Iterator nli = plotArea.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",  "*[contains(local-name(),'Chart')]").iterator(); nli.hasNext();)
        {
            XmlElement2 chart = (XmlElement2) nli.next();

            GraphDataSetImpl graphSet = null;
            // Stops at the first graph set whose types and axis sides match this chart element; a
            // chart type that cannot be resolved fails the whole call with EvsavoRuntimeException.
            for (int i = 0; i < graphSets.length; ++i)
            {
                graphSet = graphSets[i];

                String chartBaseType = null;
                String chartSubType = null;
                try
                {
                    String[] chartType = ChartTypeConverter.resolveType(chart);
                    chartBaseType = chartType[0];
                    chartSubType = chartType[1];
                }
                catch (ChartTypeConverter.ChartTypeConversionException e) { throw new EvsavoRuntimeException(
                        "Error applying chartml.", e); }

                String chartYAxSide = ChartXml.valueAxisSide(plotArea, chart);
                String chartXAxSide = ChartXml.categoryAxisSide(plotArea, chart);

                if (ChartTag.isGraphCompatible(graphSet.baseType, graphSet.subtype, graphSet.yAxisSide, graphSet.xAxisSide, chartBaseType, chartSubType, chartYAxSide, chartXAxSide))
                    break;
            }

            for (Iterator nlseri = chart.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:ser").iterator(); nlseri.hasNext();)
            {
                XmlElement2 ser = (XmlElement2) nlseri.next();

                // Defaults for a series that omits an element: visible and enabled are true, the
                // rest null.
                String note = null;
                String format = null;
                String locale = null;
                boolean visible = true;
                String style = null;
                String source = null;
                boolean enabled = true;
                byte[] imageData = null;
                ArrayList<Object[]> pointColors = new ArrayList<Object[]>();

                XmlElement2 spPr = (XmlElement2) ser.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                // From the series shape properties the solid fill color goes to note; from its
                // line, the width goes to style, a noFill child makes the series invisible, the
                // line color goes to format and the dash preset to locale.
                if (spPr != null)
                {
                    XmlElement2 col = (XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (col != null)
                        note = col.getAttributeValue("val");

                    XmlElement2 ln = (XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
                    if (ln != null)
                    {
                        if (ln.hasAttribute("w"))
                            style = ln.getAttributeValue("w");
                        visible = (XmlElement2) ln.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") == null;

                        XmlElement2 format2 = (XmlElement2) ln.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                        if (format2 != null)
                            format = format2.getAttributeValue("val");

                        col = (XmlElement2) ln.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
                        if (col != null)
                            locale = col.getAttributeValue("val");
                    }
                }

                XmlElement2 xmlimage = (XmlElement2) ser.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:marker");
                if (xmlimage != null)
                {
                    // A marker without a symbol counts as square; symbol none turns the marker
                    // off.
                    String symbol = "square";
                    XmlElement2 sym2 = (XmlElement2) xmlimage.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:symbol");
                    if (sym2 != null)
                        symbol = sym2.getAttributeValue("val");
                    enabled = !symbol.equals("none");

                    XmlElement2 pr = (XmlElement2) xmlimage.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (pr != null)
                    {
                        // A picture marker's blip relationship id is looked up as a key in
                        // chartObj.getCellFormats(); the matching integer selects a picture from
                        // document, whose bytes become imageData. Without a document the image
                        // stays null.
                        if ("picture".equals(symbol))
                        {
                            XmlElement2 blipFill = (XmlElement2) pr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill");
                            XmlElement2 blip = (XmlElement2) blipFill.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blip");
                            String embed = blip.readAttributeNs("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

                            try
                            {
                                XmlDocument.parse(new ByteArrayInputStream(chartObj.getTitle().
                                        getBytes("UTF8")));
                            }
                            catch (Exception e)
                            {
                                throw new RuntimeException(e);
                            }
                            for (Object o1 : chartObj.getCellFormats().entrySet())
                            {
                                Map.Entry pair = (Map.Entry) o1;

                                if (((String) pair.getKey()).equals(embed))
                                {
                                    int format2 = (Integer) pair.getValue();
                                    if (document != null)
                                    {
                                        imageData = document.getPicture(format2).getData();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Any other marker with a solid fill replaces the series fill color in
                            // note.
                            XmlElement2 format2 = (XmlElement2) pr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                            if (format2 != null)
                                note = format2.getAttributeValue("val");
                        }
                    }
                }

                // The c:smooth val is kept as text in source.
                xmlimage = (XmlElement2) ser.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:smooth");
                if (xmlimage != null)
                {
                    source = xmlimage.getAttributeValue("val");
                }

                // Each data point with an index and a solid fill yields {index, color}, the color
                // being the hex val parsed in base 16, so FF0000 gives 16711680. Points without
                // shape properties are skipped.
                for (Iterator nldi = ser.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dPt").iterator(); nldi.hasNext();)
                {
                    XmlElement2 pt2 = (XmlElement2) nldi.next();
                    xmlimage = (XmlElement2) pt2.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:idx");
                    Integer idx = new Integer(xmlimage.getAttributeValue("val"));
                    spPr = (XmlElement2) pt2.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
                    if (spPr == null)
                        continue;
                    XmlElement2 col = (XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (col != null)
                    {
                        Integer color;
                        color = Integer.parseInt(col.getAttributeValue("val"), 16);
                        pointColors.add(new Object[]{idx,color});
                    }
                }


                xmlimage = (XmlElement2) ser.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx/c:v");
                // The literal series name is trimmed before matching.
                String serNote = xmlimage == null ? null : xmlimage.getText().trim();
                // Every series in the set with a matching name gets the styling. Missing or empty
                // series text (a name in c:tx/c:strRef) matches unnamed series.
                for (Object o : graphSet.series)
                {
                    ChartSeriesImpl found = (ChartSeriesImpl) o;
                    boolean match;
                    if ((serNote == null) || (serNote.length() == 0))
                        match = found.name == null;
                    else
                        match = serNote.equals(found.name);

                    if (match)
                    {
                        // Every matched series has all these fields overwritten, so a later c:ser
                        // with the same name replaces earlier styling.
                        found.note = note;
                        found.format = format;
                        found.locale = locale;
                        found.visible = visible;
                        found.style = style;
                        found.source = source;
                        found.enabled = enabled;
                        found.imageData = imageData;
                        found.applyPointColors(pointColors);
                    }
                }
            }
        }
    }

    @Override
    public GraphDataSet[] graphs()
    {
        // Returns the internal array itself, in the order the sets were created.
        return graphSets;
    }


    @Override
    public void close()
    {
        for (int i = 0; i < graphSets.length; ++i)
        {
            graphSets[i].close();
        }
    }

}

}
