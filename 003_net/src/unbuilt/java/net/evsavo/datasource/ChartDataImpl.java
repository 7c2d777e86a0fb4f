/*
 * Builds the data a report chart tag needs by evaluating the tag's select attributes against data
 * source nodes. ChartDataSetImpl reads the chart title and axis labels. For each graph{n}-select
 * it iterates the matching nodes, and GraphSelectProcessor turns each node into a ChartSeriesImpl
 * holding ChartPlotPointImpl points. GraphDataSetImpl groups graphs whose types are compatible and
 * merges series that share a name. Every series is also registered in a shared list of unnamed
 * series or a map keyed by name. applyChartML later uses that registry to copy fill, line, marker
 * and picture settings from the chart's DrawingML XML onto the matching series.
 */
package net.evsavo.datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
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
import net.evsavo.chart.ChartPlotPoint;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.DataColumn;
import net.evsavo.chart.DataSetItem;
import net.evsavo.document.DocHeader;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.X;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Holds a ChartDataSetImpl that is fully built in the constructor; getData only hands it back.
 */
public class ChartDataImpl {
    /**
     * log4j logger for errors, warnings and debug output.
     */
    public static Logger log = Logger.getLogger(ChartDataImpl.class);
    /**
     * Built once in the constructor and never reassigned.
     */
    private ChartDataSetImpl dataSet;

    /**
     * All selects are evaluated here, so data source failures surface from construction rather
     * than from getData.
     */
    public ChartDataImpl(DataSourceNode parentNode, ChartTag tag, DataSourceNode[] parentNodes, Locale locale) throws DataSourceException {
        try {
            dataSet = new ChartDataSetImpl(parentNode, tag, parentNodes, locale);
        } catch (TagException e) {
            throw new DataSourceException(e.getMessage(), e, 22);
        }
    }

    /**
     * Returns the same instance on every call; nothing is evaluated lazily.
     */
    public ChartDataSet getData() throws DataSourceException {
        return dataSet;
    }

    /**
     * Get the value pointed to by a 'select', converted to its raw form for the given column type.
     *
     * @param parentNode the node the select is evaluated on.
     * @param ds the datasource name. May be "".
     * @param select the 'select' that gets us to our final value. Cannot be null.
     * @param parentNodes all nodes we need to go through to get to a base data set. Cannot be null.
     * @param columnType "NUMBER", "CURRENCY", "PERCENT", "DATE", "TIME" or "BOTH". May be null if unknown.
     * @param locale the default locale for any formatting of numbers, money and dates. May be null.
     * @return the value.
     * @throws DataSourceException if the select could not be evaluated.
     */
    public static Object convertSelect(DataSourceNode parentNode, String ds, String select, DataSourceNode[] parentNodes, String columnType, Locale locale) throws DataSourceException {
        // The first failure is discarded, but the quoted retry is unguarded, so its
        // DataSourceException reaches the caller.
        try {
            return selectValue(parentNode, ds, select, parentNodes, columnType, locale);
        } catch (DataSourceException e) {
            // retry with a leading quote on the select.
            return selectValue(parentNode, ds, "'" + select, parentNodes, columnType, locale);
        }
    }

    private static Object selectValue(DataSourceNode parentNode, String ds, String select, DataSourceNode[] parentNodes, String columnType, Locale locale) throws DataSourceException {
        // An empty select returns "" without touching the data source, so callers such as the
        // title and axis label reads get "" rather than null in that case.
        if (select.length() == 0)
            return "";
        // The map mirrors an out tag's attributes: select always, type only for a non-empty column
        // type, datasource only when ds is non-empty. ds must not be null because its length is
        // read.
        Map attribs = new HashMap();
        attribs.put("select", select);
        if ((columnType != null) && (columnType.length() > 0))
            attribs.put("type", columnType);
        if (ds.length() > 0)
            attribs.put("datasource", ds);

        // A null locale falls back to the report default before any parsing or formatting.
        if (locale == null)
            locale = EvsavoReports.getDefaultLocale();
        try {
            // The result is passed through EvsavoWrapper.unbox before any of the type checks
            // below.
            Object ret = EvsavoWrapper.unbox(parentNode.getOut(new OutTag(attribs, true, false), parentNodes, locale, null));
            // Without a column type the result is returned whatever its class, and a null result
            // is returned unchanged even when a type was requested.
            if ((ret == null) || (columnType == null) || (columnType.length() == 0))
                return ret;
            // else they want it in an actual column, not a string.
            if (columnType.equals("NUMBER") || columnType.equals("CURRENCY") || columnType.equals("PERCENT")) {
                // For numeric types a Number passes through unchanged; any other value is parsed
                // from its toString form by StringTagFormatter.dataToRaw with an empty format and
                // the locale.
                if (ret instanceof Number)
                    return ret;
                // got back a string. Try to convert it to a number.
                return StringTagFormatter.dataToRaw(ret.toString(), columnType, "", locale);
            } else if (columnType.equals("DATE") || columnType.equals("TIME") || columnType.equals("BOTH")) {
                // For date types a Calendar is reduced to its Date via getTime. Any other column
                // type string, such as "TEXT", skips both branches and returns the raw result.
                if (ret instanceof Date)
                    return ret;
                else if (ret instanceof Calendar)
                    return ((Calendar)ret).getTime();
                // got back a string. Try to convert it to a date.
                return StringTagFormatter.dataToRaw(ret.toString(), columnType, "", locale);
            } else
                return ret;
        } catch (TagException e) {
            // Tag errors map to code 21, and every other exception, including parse failures in
            // dataToRaw, maps to code 22. In both cases convertSelect retries once with the quoted
            // select.
            throw new DataSourceException(e.getMessage(), e, 21);
        } catch (Exception e) {
            throw new DataSourceException(e.getMessage(), e, 22);
        }
    }

    /**
     * Convert a string to a Number (Long or Double).
     */
    private static Number dataToRaw(String number) {
        // A null or empty string yields Long 0. Without a period the string goes through
        // Long.decode, so "42" gives Long 42, "-7" gives -7, "0x1F" gives 31, and a leading zero
        // is read as octal, so "010" gives 8. With a period it is parsed as a Double, so "3.5"
        // gives 3.5.
        try {
            if ((number == null) || (number.length() == 0))
                return new Long(0);

            // if there is no period, it must be integer. Otherwise has to be a float.
            if (number.indexOf('.') == -1)
                return Long.decode(number);
            else
                return Double.valueOf(number);
        } catch (Exception e) {
            // Parse failures become an unchecked IllegalArgumentException, which propagates out of
            // getNumber and getDouble.
            throw new IllegalArgumentException("Could not convert " + number + " to a number", e);
        }
    }

    /**
     * One individual time point (aka column).
     */
    private static class ChartPlotPointImpl implements ChartPlotPoint, Comparable {
        /**
         * One entry per data select of the graph, in select order. Index 0 is the first data
         * column, which holds the X or category value. The series name column is not stored here.
         */
        private Object values[];
        /**
         * Written only through setPointOrders, from applyChartML's data point entries; it stays
         * null for points the chart XML does not mention.
         */
        private Integer order;
        /**
         * Both bounds stay null unless the graph defines both error selects.
         */
        private Double errorMin;
        private Double errorMax;

        /**
         * The list is copied into an array, so later changes to the caller's list do not reach the
         * point.
         */
        public ChartPlotPointImpl(List values, Double errorMin, Double errorMax)
        {
            this.values = values.toArray(new Object[values.size()]);
            // Trimming happens before any comparison, so category matching in add and mergePoints
            // treats " A " and "A" as the same value.
            trimStrings();
            this.order = order;
            this.errorMin = errorMin;
            this.errorMax = errorMax;
        }

        @Override
        public int getIndex(int index) {
            // Returns -1 for every argument.
            return -1;
        }

        @Override
        public Object getValue(int index) {
            // An index at or beyond the length yields null instead of throwing; a negative index
            // still throws ArrayIndexOutOfBoundsException.
            if (index >= this.values.length)
                return null;
            return values[index];
        }

        @Override
        public String getString(int index) {
            // Callers must pass an index below size() whose value is non-null, since there is no
            // bounds or null check here.
            return this.values[index].toString();
        }

        @Override
        public Number getNumber(int index) {
            // A Number is returned as is. Any other non-null value is parsed from its string form
            // by dataToRaw, so "12" becomes Long 12. A missing or null value yields null.
            Object date = getValue(index);
            if ((date != null) && !(date instanceof Number))
                return dataToRaw(date.toString());
            return (Number)date;
        }

        @Override
        public double getDouble(int index) {
            // Requires a value at the index; a null from getNumber makes doubleValue throw
            // NullPointerException.
            return getNumber(index).doubleValue();
        }

        @Override
        public Date getDate(int index) {
            // The value must be a Date or null. Columns of type date are requested as BOTH in add,
            // so a Date or Calendar from the source arrives here as a Date.
            return (Date)getValue(index);
        }

        @Override
        public int size() {
            return values.length;
        }

        @Override
        public Integer getOrder() {
            return order;
        }

        @Override
        public Double getErrorMin() {
            return errorMin;
        }

        @Override
        public Double getErrorMax() {
            return errorMax;
        }

        @Override
        public int compareTo(Object o) {
            // Objects that are not points compare as equal.
            if(!(o instanceof ChartPlotPointImpl))
                return 0;
            ChartPlotPointImpl that = (ChartPlotPointImpl)o;

            // Columns are compared from index 1, skipping the X or category value, up to the
            // shorter length, and the first difference decides. For example, {x, 2, 5} against {x,
            // 2, 7} gives -1 at index 2. Points with fewer than two values always compare equal. A
            // non-Number in any compared column stops the comparison and reports equal after a
            // debug trace.
            int a = Math.min(this.values.length, that.values.length);
            for(int i = 1; i < a; i++) {
                if(!(this.values[i] instanceof Number) || !(that.values[i] instanceof Number)) {
                    DebugTrace.trace();
                    return 0;
                }
                // A NaN difference is neither below nor above zero, so comparison moves on to the
                // next column.
                double comp = ((Number)(this.values[i])).doubleValue() - ((Number)(that.values[i])).doubleValue();
                if(comp < 0)
                    return -1;
                else if(comp > 0)
                    return 1;
            }

            return 0;
        }

        // trim all strings.
        private void trimStrings()
        {
            // Only String entries are replaced; numbers, dates and nulls are left as they are.
            for(int i = 0; i < this.values.length; i++)
            {

                if(this.values[i] instanceof String)
                    this.values[i] = ((String) this.values[i]).trim() ;
            }

        }
    }

    /**
     * One individual line/series on a graph.
     *
     */
    private static class ChartSeriesImpl implements ChartSeries {
        /**
         * The axis side and subtype come from the tag when the series is created and are not
         * changed later.
         */
        private String axisSide;
        private String name;
        /**
         * These styling fields, down to picture, stay null (markerVisible stays false) until
         * applyChartML writes them directly for series it matches.
         */
        private String fillColor;
        private String lineColor;
        private String dashStyle;
        private String lineWidth;
        private boolean markerVisible;
        private byte[] picture;
        /**
         * mergePoints replaces this array with a larger one, and sortByDate reorders it in place.
         */
        private ChartPlotPoint points[];
        private String subtype;

        public ChartSeriesImpl(String axisSide, String name, ChartPlotPoint[] points, String subtype) {
            this.axisSide = axisSide;
            // A null name stays null, and that marks the series as unnamed for sameSeries and the
            // registry.
            this.name = (name == null) ? null : name.trim();
            this.points = points;
            this.subtype = subtype;
        }

        /**
         * @return the name for this series. May be null.
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * The fill color is the exact color we should use to fill in a data series.
         *
         * @param fillColor the color. May be null.
         */
        @Override
        public void setFillColor(String fillColor) {
            this.fillColor = fillColor;
        }

        /**
         * The fill color is the exact color we should use to fill in a data series.
         *
         * @return the color. May be null.
         */
        @Override
        public String getFillColor() {
            return fillColor;
        }

        /**
         * The line color is the exact color we should use to color line-based series.
         *
         * @param lineColor the color. May be null.
         */
        @Override
        public void setLineColor(String lineColor) {
            this.lineColor = lineColor;
        }

        /**
         * The line color is the exact color we should use to color line-based series.
         *
         * @return the color. May be null.
         */
        @Override
        public String getLineColor() {
            return lineColor;
        }

        @Override
        public String getDashStyle() {
            return dashStyle;
        }

        @Override
        public String getLineWidth() {
            return lineWidth;
        }

        @Override
        public boolean isMarkerVisible() {
            return markerVisible;
        }

        @Override
        public byte[] getPicture() {
            return picture;
        }

        /**
         * Each entry is an Object[] of {Integer point index, Integer value}, and the value becomes
         * that point's order. applyChartML builds these from c:dPt elements, with the value parsed
         * from the fill's hex RGB, so index 2 with "FF0000" sets point 2's order to 16711680.
         */
        public void setPointOrders(ArrayList pOrders) {
            for(Object o : pOrders) {
                Object[] order = (Object[]) o;
                int index = (Integer) order[0];
                Integer i = (Integer) order[1];
                // Indexes past the end of the point array are skipped. Every point must be a
                // ChartPlotPointImpl for the cast to succeed.
                if (points.length > index)
                    ((ChartPlotPointImpl)points[index]).order = i;
            }
        }

        /**
         * Get all points for this series.
         *
         * @return the points in this series.
         */
        @Override
        public ChartPlotPoint[] getPoints() {
            return points;
        }

        /**
         * Get the subtype. Empty unless the graph is a stock chart.
         *
         * @return the subtype.
         */
        @Override
        public String getSubtype() {
            return subtype;
        }

        /**
         * Merge the points from another series in with this series. Note that this doesn't check if both or even either series
         * have points, so the caller must make that check.
         *
         * @param newPoints the points from the series to merge.
         */
        /* this works if series on a category chart (or time based). The points are:
        x          y1         y2
        'hello'    3           2
        'there'    9           1
        'you'      8           2
        'hello'    1           8
        etc. Here all y1 values with the same x (hello) need to
        be combined.

        If instead we have:
        x          y1          y2
        100        500         4
        200        1234       437
        150        15         100
        300        88         56
        etc. Here we want to treat this as points (x, y1) and (x, y2),
        so we would have more points.
         */
        @Override
        public void mergePoints(ChartPlotPoint[] newPoints, boolean chartIsCategory) {
            // only category charts with a numeric value get combined; everything else is appended
            if ((!chartIsCategory) || !(newPoints[0].getValue(newPoints[0].size() - 1) instanceof Number)) {
                // Example: 3 existing and 2 new points become 5, with the old points first. Only
                // newPoints[0] is inspected to choose this path, so newPoints must be non-empty.
                ChartPlotPoint[] newSeries = new ChartPlotPoint[this.points.length + newPoints.length];
                System.arraycopy(this.points, 0, newSeries, 0, this.points.length);
                System.arraycopy(newPoints, 0, newSeries, this.points.length, newPoints.length);
                this.points = newSeries;
                return;
            }

            // Counts new points folded into existing ones; it sizes the array built afterwards.
            int foundCount = 0;
            try {
                // ok, it is a category graph. Look for any points that match the category and combine the value.
                int index = newPoints[0].size() - 1;
                // The columns before index form the match key, and the column at index holds the
                // value that gets summed. With two columns, the key is the category and the value
                // is column 1.
                int i, i2, i3;
                for (i2 = 0; i2 < newPoints.length; i2++) {
                    ChartPlotPoint newPoint = newPoints[i2];
                    for (i3 = 0; i3 < this.points.length; i3++) {
                        ChartPlotPointImpl oldPoint = (ChartPlotPointImpl)this.points[i3];
                        boolean match = true;
                        // Columns are compared with equals on the new point's value, so a null
                        // there throws. Any exception ends the whole merge loop; points already
                        // merged stay merged, and the rest are appended below.
                        for (i = 0; i < index; i++) {
                            if (!newPoint.getValue(i).equals(oldPoint.getValue(i))) {
                                match = false;
                                break;
                            }
                        }
                        if (match) {
                            // Example: an existing ('hello', 3) and a new ('hello', 1) leave the
                            // single point ('hello', 4), using NumberArithmetic.sum over values
                            // read through getNumber. Only the first matching old point receives
                            // the value.
                            oldPoint.values[index] = net.evsavo.util.NumberArithmetic.sum(oldPoint.getNumber(index), newPoint.getNumber(index));
                            foundCount++;
                            // merged, so don't add it again
                            newPoints[i2] = null;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // DebugTrace if nulls etc. Lets not mess up the chart because of our errors.
                DebugTrace.trace();
            }

            // Example: 4 new points with 3 merged leave newSize 1, so one point is appended. If
            // all were merged, the array is left as it was.
            int newSize = newPoints.length - foundCount;
            if (newSize == 0)
                return;
            ChartPlotPoint[] newSeries = new ChartPlotPoint[this.points.length + newSize];
            System.arraycopy(this.points, 0, newSeries, 0, this.points.length);
            int spot = this.points.length;
            // Points that were merged were set to null and are skipped; the remaining ones keep
            // their relative order.
            for (int i = 0; i < newPoints.length; i++) {
                // if we deleted a point (nulled it), don't add it
                if (newPoints[i] != null)
                    newSeries[spot++] = newPoints[i];
            }
            this.points = newSeries;
        }

        public void sortByDate() {
            // Sorts on the first value as a Date. A point whose first value is null sorts before
            // one with a date. A non-Date first value throws ClassCastException, so this is only
            // meaningful when column 0 holds dates.
            class DateComparator implements Comparator {
                @Override
                public int compare(Object a, Object b) {
                    ChartPlotPointImpl ca = (ChartPlotPointImpl)a;
                    ChartPlotPointImpl cb = (ChartPlotPointImpl)b;
                    if (ca.getDate(0) == null)
                        return -1;
                    if (cb.getDate(0) == null)
                        return 1;
                    return ca.getDate(0).compareTo(cb.getDate(0));
                }
            }

            // Arrays.sort on objects is stable, so points with equal dates keep their existing
            // order.
            Arrays.sort(points, new DateComparator());
        }
    }

    /**
     * Extract one series for each node of the given iterator. All created series are also added to seriesList (unnamed)
     * or seriesByName (named).
     */
    private static class GraphSelectProcessor {
        /**
         * One series per node of the graph's iterator, in iteration order.
         */
        ArrayList items = new ArrayList();

        /**
         * The constructor drains the iterator and leaves it open; processSelect closes it
         * afterwards.
         */
        public GraphSelectProcessor(DataSourceIterator selfIterator, int graphIndex, ChartTag tag, DataSourceNode[] baseNodes, Locale locale, DataSourceNode[] parentNodes, ArrayList seriesList, HashMap seriesByName, int numColumns, boolean categoryType) throws DataSourceException, TagException {
            while (selfIterator.hasNext()) {
                DataSourceNode item = (DataSourceNode)selfIterator.next();
                this.items.add(createSeries(item, graphIndex, tag, baseNodes, locale, parentNodes, seriesList, seriesByName, numColumns, categoryType));
            }
        }

        public Iterator iterator() {
            return items.iterator();
        }

        /**
         * Create (and return) a series object for the node, reading its points either from the node itself or from each
         * row of the 'rows' select.
         */
        private ChartSeriesImpl createSeries(DataSourceNode item, int graphIndex, ChartTag tag, DataSourceNode[] baseNodes, Locale locale, DataSourceNode[] parentNodes, ArrayList out, HashMap seriesMap, int numColumns, boolean isCategoryType) throws DataSourceException, TagException {
            String nameAtt = ChartTag.indexProperty("graph{0}-series-select", graphIndex);
            String nameFormatAtt = ChartTag.indexProperty("graph{0}-series-format", graphIndex);
            String rowsAtt = ChartTag.indexProperty("graph{0}-rows-select", graphIndex);
            // The last slot of baseNodes is reserved for the current series node. The same array
            // is shared across all nodes, so each call overwrites it.
            baseNodes[baseNodes.length - 1] = item;

            // The series name is read with no column type and turned into text with toString. A
            // null result leaves the series unnamed, while an empty select yields "" and so a
            // series named by the empty string.
            Object val = ChartDataImpl.convertSelect(item, tag.getDatasource(), tag.getAttribute(nameAtt), baseNodes, null, locale);
            String name = (val == null) ? null : val.toString();
            // The format is applied only when a name was found.
            if ((name != null) && (tag.containsAttribute(nameFormatAtt)))
                name = StringTagFormatter.rawToText(name, tag.getAttribute(nameFormatAtt), locale);
            List points = new ArrayList();
            // Without a rows-select the series node itself supplies at most one point; otherwise
            // each row of the rows select adds one.
            if (!tag.containsAttribute(rowsAtt))
                add(points, item, baseNodes, numColumns, graphIndex, tag, locale, isCategoryType);
            else {
                // need to go through each row in overview rows= select.
                Map attet = new HashMap();
                // A leading "!" is stripped before use, so "!items" and "items" select the same
                // rows.
                if (tag.getAttribute(rowsAtt).startsWith("!"))
                    attet.put("select", tag.getAttribute(rowsAtt).substring(1));
                else
                    attet.put("select", tag.getAttribute(rowsAtt));
                attet.put("var", "data");
                if (tag.getDatasource().length() > 0)
                    attet.put("datasource", tag.getDatasource());

                DataSourceIterator iterator = item.iterator(new ForEachTag(attet, false, parentNodes.length + 1, false), baseNodes);
                try {
                    // Each row gets a node chain one longer than baseNodes: the parents, the
                    // series node, then the row in the last slot, which is overwritten for each
                    // row.
                    DataSourceNode[] nodes = new DataSourceNode[baseNodes.length + 1];
                    System.arraycopy(baseNodes, 0, nodes, 0, baseNodes.length);

                    while (iterator.hasNext()) {
                        DataSourceNode rowItem = (DataSourceNode)iterator.next();
                        nodes[nodes.length - 1] = rowItem;
                        add(points, rowItem, nodes, numColumns, graphIndex, tag, locale, isCategoryType);
                    }
                } finally {
                    // The row iterator is closed even when a select inside the loop throws.
                    iterator.close();
                }
            }

            // The subtype stays empty unless the graph is a stock chart.
            String subtype = "";
            if (tag.isStock(graphIndex)) {
                subtype = tag.chartSubtype(graphIndex);
            }

            ChartPlotPoint[] ps = (ChartPlotPoint[])points.toArray(new ChartPlotPoint[points.size()]);
            ChartSeriesImpl series = new ChartSeriesImpl(tag.getAxisSide(graphIndex), name, ps, subtype);
            // Unnamed series go into the shared list, and named ones go into a per-name list in
            // the map, so several series may share a name. applyChartML styles series through this
            // registry, and processSelect removes merged series from it.
            if (name == null) {
                out.add(series);
            } else {
                if (seriesMap.containsKey(name))
                    ((ArrayList)seriesMap.get(name)).add(series);
                else {
                    ArrayList alse = new ArrayList();
                    alse.add(series);
                    seriesMap.put(name, alse);
                }
            }
            return series;
        }

        private void add(List list, DataSourceNode item, DataSourceNode[] parentNodes, int columnCount, int graphIndex, ChartTag tag, Locale locale, boolean isCategoryType) throws DataSourceException {
            // make our data point
            List pts = new ArrayList();
            int col;
            // columnCount includes the leading series name column, so colCt is the number of data
            // selects; 3 columns give 2 values per point.
            int colCt = columnCount - 1;
            String datTyp[] = new String[colCt];
            for (col = 0; col < colCt; col++) {
                String dataSelectAtt = ChartTag.indexProperty("graph{0}-data{1}-select", graphIndex, col);
                String dataTypeAtt = ChartTag.indexProperty("graph{0}-data{1}-type", graphIndex, col);
                String dataFormatAtt = ChartTag.indexProperty("graph{0}-data{1}-format", graphIndex, col);
                String columnSelect = tag.getAttribute(dataSelectAtt);

                // The type attribute is matched exactly and must not be null. "number" is read as
                // NUMBER and "date" as BOTH. Any other type is read raw, with the optional format
                // applied to the value.
                if (tag.getAttribute(dataTypeAtt).equals("number")) {
                    datTyp[col] = "number";
                    pts.add(ChartDataImpl.convertSelect(item, tag.getDatasource(), columnSelect, parentNodes, "NUMBER", locale));
                } else if (tag.getAttribute(dataTypeAtt).equals("date")) {
                    datTyp[col] = "date";
                    pts.add(ChartDataImpl.convertSelect(item, tag.getDatasource(), columnSelect, parentNodes, "BOTH", locale));
                } else {
                    Object val = ChartDataImpl.convertSelect(item, tag.getDatasource(), columnSelect, parentNodes, null, locale);
                    if (tag.containsAttribute(dataFormatAtt)) {
                        val = StringTagFormatter.rawToText(val, tag.getAttribute(dataFormatAtt), locale);
                    }
                    pts.add(val);
                }
            }

            Double errorMin = null;
            Double errorMax = null;
            // The error selects are looked up under data index 1 for this graph, so one pair
            // applies to each point. Both attributes must exist; otherwise both bounds stay null.
            String dataErrorUpAtt = ChartTag.indexProperty("graph{0}-data{1}-errup", graphIndex, 1);
            String dataErrorDownAtt = ChartTag.indexProperty("graph{0}-data{1}-errdown", graphIndex, 1);

            if ((tag.containsAttribute(dataErrorUpAtt)) && (tag.containsAttribute(dataErrorDownAtt))) {
                // Each error select must yield a Number; a null or non-numeric result throws from
                // the cast or doubleValue.
                errorMin = new Double(((Number)ChartDataImpl.convertSelect(item, tag.getDatasource(), tag.getAttribute(dataErrorUpAtt), parentNodes, "NUMBER", locale)).doubleValue());
                errorMax = new Double(((Number)ChartDataImpl.convertSelect(item, tag.getDatasource(), tag.getAttribute(dataErrorDownAtt), parentNodes, "NUMBER", locale)).doubleValue());
            }


            // pts is empty only when the graph has no data selects, and then no point is added.
            if (pts.size() > 0) {
                ChartPlotPointImpl pt = new ChartPlotPointImpl(pts, errorMin, errorMax);
                boolean found = false;
                /* if a category type (single string category as data),
                 * then if we have found it, then add its value to the same
                 * point. */
                if (isCategoryType) {
                    // For category graphs, a point whose first value equals that of an earlier
                    // point in this series adds its second value into that point instead of being
                    // added. For example, ('A', 2) then ('A', 5) leave one point ('A', 7.0) stored
                    // as a Double. The loop does not stop at the first match, so every earlier
                    // point with that category is updated. Both points need a second value
                    // readable by getNumber.
                    for (int a = 0; a < list.size(); a++) {
                        ChartPlotPointImpl oldone = (ChartPlotPointImpl)list.get(a);
                        if ((oldone.getValue(0) != null) && (oldone.getValue(0).equals(pt.getValue(0)))) {
                            found = true;
                            oldone.values[1] = new Double(oldone.getNumber(1).doubleValue() + pt.getNumber(1).doubleValue());
                        }
                    }
                }
                if (!found)
                    list.add(pt);
            }
        }
    }

    private static class GraphDataSetImpl implements DataSetItem {
        /**
         * Names for data columns 1 to 3; from column 4 on, the name is "data " plus the column
         * number, so column 4 is "data 4".
         */
        private static String AXIS_NAMES[] = new String[]{"X", "Y", "Z"};

        private ChartTag tag;
        private ArrayList series = new ArrayList();
        private DataColumn[] columns;
        private String dateColumn;
        private String chartType;
        private String chartSubtype;
        private String axisSide;
        private String xAxisSide;

        public GraphDataSetImpl(ChartTag tag, DataSourceIterator selfIterator, int graphIndex, DataSourceNode[] parentNodes, ArrayList seriesList, HashMap seriesByName, Locale locale) throws DataSourceException, TagException {
            this.tag = tag;

            // Type, subtype and axis sides come from the graph that created this set; graphs added
            // later through processSelect do not change them.
            String[] types = tag.chartFullType(graphIndex);
            chartType = types[0];
            chartSubtype = types[1];
            axisSide = tag.getAxisSide(graphIndex);
            xAxisSide = tag.getXAxisSide(graphIndex);

            // The column count is one more than the number of data selects; for example, data0 to
            // data2 give 4 columns.
            this.columns = new DataColumn[countColumns(tag, graphIndex)];
            // first column is the series name
            this.columns[0] = new DataColumn(2, "series");

            for (int i = 1; i < columns.length; i++) {
                String type = tag.getAttribute(ChartTag.indexProperty("graph{0}-data{1}-type", graphIndex, i - 1));
                // "number" maps to 1, "date" maps to 3, and every other type maps to 2, the same
                // code used for the series column.
                int dataType = (type.equals("number")) ? 1 : ((type.equals("date")) ? 3 : 2);
                this.columns[i] = new DataColumn(dataType, (i < 4) ? AXIS_NAMES[i - 1] : "data " + i);
            }

            // The date column comes from this graph's data0 date attribute; it stays null when
            // that attribute is absent.
            String fords = BaseTag.indexProperty("graph{0}-data{1}-date", graphIndex, 0);
            if (tag.containsAttribute(fords)) {
                dateColumn = tag.getAttribute(fords);
            }

            // The creating graph's nodes go through the same processSelect path used for later
            // compatible graphs.
            processSelect(selfIterator, graphIndex, parentNodes, seriesList, seriesByName, locale);
        }

        /**
         * Extra data for an existing graph (with the same type).
         */
        public void processSelect(DataSourceIterator selfIterator, int graphIndex, DataSourceNode[] parentNodes, ArrayList seriesList, HashMap seriesByName, Locale locale) throws DataSourceException, TagException {
            // Points are built with this set's fixed column count, so a later compatible graph
            // with a different number of data selects is still read with this count.
            boolean isCategoryType = tag.isCategoryType(graphIndex);
            // One slot longer than parentNodes; createSeries fills the last slot for each series
            // node.
            DataSourceNode[] basenodes = new DataSourceNode[parentNodes.length + 1];
            System.arraycopy(parentNodes, 0, basenodes, 0, parentNodes.length);
            GraphSelectProcessor selProc = new GraphSelectProcessor(selfIterator, graphIndex, tag, basenodes, locale, parentNodes, seriesList, seriesByName, this.columns.length, isCategoryType);
            for (Iterator it = selProc.iterator(); it.hasNext();) {
                ChartSeries newSeries = (ChartSeries)it.next();

                // Merge the new series with an existing if possible, otherwise add new series
                ChartSeries existingSeries = null;
                // The first series in this set with the same name matches. All unnamed series are
                // treated as the same, so every unnamed series in a set merges into the first one.
                for(Object s : series) {
                    ChartSeries series = (ChartSeries) s;
                    if(sameSeries(newSeries, series)) {
                        existingSeries = series;
                        break;
                    }
                }

                // A matched new series that has points is merged and dropped from the registry, so
                // applyChartML styles only the surviving series. A matched series with no points
                // is neither merged nor kept in this set.
                if(existingSeries == null)
                    series.add(newSeries);
                else if((newSeries.getPoints().length > 0) && (newSeries.getPoints().length > 0)) {
                    existingSeries.mergePoints(newSeries.getPoints(), isCategoryType);
                    if(newSeries.getName() == null)
                        seriesList.remove(newSeries);
                    else
                        ((ArrayList)seriesByName.get(newSeries.getName())).remove(newSeries);
                }
            }

            // Any failure while closing the iterator is ignored.
            try {
                selfIterator.close();
            } catch (DataSourceException e) {
            }
        }

        public void sortDates() {
            // Every series in the set is sorted by the date in its first column.
            for(Object o : series) {
                ChartSeriesImpl s = (ChartSeriesImpl) o;
                s.sortByDate();
            }
        }

        @Override
        public Iterator seriesIterator() {
            return series.iterator();
        }

        /**
         * Get a key that defines the compatibility of a data set and a graph in an X object.
         */
        @Override
        public String getKey() {
            // Type and subtype are joined with a colon; a null subtype appears as "null" after it.
            return chartType + ":" + chartSubtype;
        }

        @Override
        public String getChartType()
        {
            return chartType;
        }
        @Override
        public String getChartSubtype()
        {
            return chartSubtype;
        }
        @Override
        public String getAxisSide()
        {
            return axisSide;
        }
        @Override
        public String getXAxisSide()
        {
            return xAxisSide;
        }
        public boolean isGraphCompatible(ChartTag tag, int graphIndex)
        {
            String[] types = tag.chartFullType(graphIndex);
            String chartType = types[0];
            String chartSubtype = types[1];
            String axisSide = tag.getAxisSide(graphIndex);
            String xSide = tag.getXAxisSide(graphIndex);
            // Compatibility compares this set's type, subtype, axis side and X axis side with
            // those of the graph at graphIndex, using ChartTag.isGraphCompatible.
            return ChartTag.isGraphCompatible(this.chartType, this.chartSubtype, this.axisSide, this.xAxisSide, chartType, chartSubtype, axisSide, xSide);
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public DataColumn[] getColumns() {
            return columns;
        }

        /**
         * Has no body; close calls it for each data set.
         */
        public void finish() {
        }

        @Override
        public String getDateColumn()
        {
            return dateColumn;
        }

        /**
         * Counts consecutive data{i} selects from 0 and stops at the first gap, so data0, data1
         * and data3 count 2 and the method returns 3.
         */
        private static int countColumns(ChartTag tag, int graphIndex) {
            int i = 0;
            while (tag.containsAttribute(ChartTag.indexProperty("graph{0}-data{1}-select", graphIndex, i)))
                i++;
            return i + 1;
        }

        /**
         * Two series match when both names are null or when both are non-null and equal.
         */
        private static boolean sameSeries(ChartSeries a, ChartSeries b) {
            boolean areBothNull = ((b.getName() == null) && (a.getName() == null));
            boolean areBothEqual = ((b.getName() != null) && (a.getName() != null) && (b.getName().equals(a.getName())));
            return (areBothNull || areBothEqual);
        }
    }

    private static class ChartDataSetImpl implements ChartDataSet {
        /**
         * Starts empty and grows by one each time a graph is incompatible with every existing set.
         */
        private GraphDataSetImpl graphDataSets[] = new GraphDataSetImpl[0];
        private String title;
        private String axisX;
        private String axisY;
        private String axisZ;
        /**
         * This registry is shared by all data sets and later read by applyChartML: unnamed series
         * in the list, named ones as per-name lists in the map.
         */
        private ArrayList seriesList = new ArrayList();
        private HashMap seriesByName = new HashMap();

        public ChartDataSetImpl(DataSourceNode parentNode, ChartTag tag, DataSourceNode[] parentNodes, Locale locale) throws DataSourceException, TagException {
            // The title and axis labels are evaluated against the last parent node rather than
            // parentNode. An empty select gives "".
            Object t = ChartDataImpl.convertSelect(parentNodes[parentNodes.length - 1], tag.getDatasource(), tag.getAttribute("chart-title"), parentNodes, null, locale);
            Object ax = ChartDataImpl.convertSelect(parentNodes[parentNodes.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 0)), parentNodes, null, locale);
            Object ay = ChartDataImpl.convertSelect(parentNodes[parentNodes.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 1)), parentNodes, null, locale);
            Object az = ChartDataImpl.convertSelect(parentNodes[parentNodes.length - 1], tag.getDatasource(), tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 2)), parentNodes, null, locale);

            setTitles((t == null) ? null : t.toString(), (ax == null) ? null : ax.toString(), (ay == null) ? null : ay.toString(), (az == null) ? null : az.toString());

            // Check each graph to see if it matches an existing data set, and add it if so. Otherwise
            // add it as a new data set.
            int graphIndex = 0;
            // Counts consecutive graph{n}-select attributes from 0; the first missing index ends
            // the count.
            while (tag.containsAttribute(ChartTag.indexProperty("graph{0}-select", graphIndex)))
                graphIndex++;

            for (int i = 0; i < graphIndex; i++) {
                Map graphAtts = new HashMap();
                graphAtts.put("select", tag.getAttribute(ChartTag.indexProperty("graph{0}-select", i)));
                // Each graph's nodes are iterated under the variable name "series".
                graphAtts.put("var", "series");
                if (tag.getDatasource().length() > 0)
                    graphAtts.put("datasource", tag.getDatasource());
                ForEachTag forTag;
                try {
                    forTag = new ForEachTag(graphAtts, false, parentNodes.length + 1, false);
                } catch (TagException e) {
                    throw new DataSourceException(e.getMessage(), e, 21);
                }
                DataSourceIterator selfIterator = parentNode.iterator(forTag, parentNodes);
                boolean found = false;
                // The first compatible set receives the graph, so the order in which sets were
                // created decides where a graph goes.
                for (int j = 0; j < graphDataSets.length; j++) {
                    if (graphDataSets[j].isGraphCompatible(tag, i)) {
                        found = true;
                        graphDataSets[j].processSelect(selfIterator, i, parentNodes, seriesList, seriesByName, locale);
                        break;
                    }
                }
                // The array is grown by copying into a new one with one more slot.
                if (!found) {
                    GraphDataSetImpl newXy[] = new GraphDataSetImpl[graphDataSets.length + 1];
                    System.arraycopy(graphDataSets, 0, newXy, 0, graphDataSets.length);
                    newXy[newXy.length - 1] = new GraphDataSetImpl(tag, selfIterator, i, parentNodes, seriesList, seriesByName, locale);
                    graphDataSets = newXy;
                }
            }
            // Sorting runs after every graph has been processed, so points added by merges are
            // sorted too.
            if (tag.isDateBased())
                for (int d = 0; d < graphDataSets.length; d++) {
                    graphDataSets[d].sortDates();
                }
        }

        @Override
        public String getChartTitle() {
            return title;
        }

        @Override
        public String getXAxisTitle() {
            return axisX;
        }

        @Override
        public String getYAxisTitle() {
            return axisY;
        }

        @Override
        public String getZAxisTitle() {
            return axisZ;
        }

        @Override
        public void setTitles(String title, String axisX, String axisY, String axisZ) {
            this.title = title;
            this.axisX = axisX;
            this.axisY = axisY;
            this.axisZ = axisZ;
        }

        @Override
        public void applyChartML(X xObj, DocHeader docHeader) {
            XmlDocument xDoc=null;

            // Use ChartMl document to set series colors
            try
            {
                // The chart XML is encoded as UTF-8 and parsed. On a parse or encoding failure a
                // warning is logged and no series is styled.
                InputStream secondReader = new ByteArrayInputStream(xObj.getChartXmlString().getBytes("UTF8"));
                xDoc = XmlDocument.parse(secondReader);
            }
            catch (TinyException e)
            {
                DebugTrace.trace();
                log.warn("Could not load chart XML to set series colors in chart data set. (XML exception.)", e);
            }
            catch (UnsupportedEncodingException e)
            {
                DebugTrace.trace();
                log.warn("Could not load chart XML to set series colors in chart data set. (Encoding exception.)", e);
            }
            // Without a parsed document there is nothing to apply.
            if (xDoc == null)
                return;

            final String  cschart = "http://schemas.openxmlformats.org/drawingml/2006/chart";
            final String  ascsolidFillXPath = "a:solidFill/a:srgbClr";

            // Selects every c:ser element under any plot type in the plot area, in document order.
            List chrtElems = xDoc.selectNodesNs("c", cschart, "/c:chartSpace/c:chart/c:plotArea/*/c:ser");
            for(Iterator iElem = chrtElems.iterator(); iElem.hasNext();) {
                XmlElement2 chrt = (XmlElement2) iElem.next();
                String fColor = null;
                String lColor = null;
                String dashStyle = null;
                String sWidth = null;
                // Each c:ser starts from these defaults: no colors, dash or width, marker visible,
                // no picture and no point orders.
                boolean markerVis = true;
                byte[] picture = null;
                ArrayList pOrder = new ArrayList();

                // There will be a spPr element if the user has explicity overridden the series color
                XmlElement2 spPr = (XmlElement2 ) chrt.selectNodeNs("c", cschart, "c:spPr");
                // A shape properties element can set the fill color, the line width (the w
                // attribute of a:ln), the line color and the dash preset.
                if (spPr != null)
                {
                    XmlElement2 c = (XmlElement2 )spPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ascsolidFillXPath);
                    if (c != null)
                    {
                        fColor = c.readAttribute("val");
                    }

                    XmlElement2 ln = (XmlElement2 ) spPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
                    if (ln != null)
                    {
                        if (ln.hasAttribute("w"))
                            sWidth = ln.readAttribute("w");
                        c = (XmlElement2 ) ln.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ascsolidFillXPath);
                        if (c != null)
                        {
                            lColor = c.readAttribute("val");
                        }
                        c = (XmlElement2 ) ln.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstDash");
                        if (c != null)
                        {
                            dashStyle = c.readAttribute("val");
                        }
                    }
                }

                // With no c:symbol the marker symbol defaults to "square", and the symbol "none"
                // hides the marker.
                XmlElement2 marker = (XmlElement2)chrt.selectNodeNs("c", cschart, "c:marker");
                if (marker != null)
                {
                    String symbol = "square";
                    XmlElement2 mSym = (XmlElement2)marker.selectNodeNs("c", cschart, "c:symbol");
                    if(mSym!=null)
                    {
                        symbol = mSym.readAttribute("val");
                    }
                    markerVis = (!symbol.equals("none"));

                    XmlElement2 mSpPr = (XmlElement2)marker.selectNodeNs("c", cschart, "c:spPr");
                    if (mSpPr != null)
                    {
                        // A picture marker must contain a:blipFill and a:blip; if either is
                        // missing, a NullPointerException is thrown.
                        if("picture".equals(symbol)) {
                            XmlElement2 fill = (XmlElement2) mSpPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill");
                            XmlElement2 blip = (XmlElement2) fill.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blip");
                            // The embed relationship id is matched against the keys of
                            // getReferencedPics, and the matching integer value selects a picture
                            // from docHeader.
                            String ridPic = blip.readAttributeNs("embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                            try {
                                // Any exception reading the relationships part is rethrown as an
                                // unchecked RuntimeException, which ends applyChartML.
                                XmlDocument.parse(new ByteArrayInputStream(xObj.getChartRelsPart().getBytes("UTF8")));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                            // Every entry is checked, so if several keys match, the last one
                            // supplies the picture.
                            for(Iterator iPicEnt = xObj.getReferencedPics().entrySet().iterator(); iPicEnt.hasNext();)
                            {
                                Map.Entry picEnt = (Map.Entry) iPicEnt.next();
                                if (((String)picEnt.getKey()).equals(ridPic))
                                {
                                    picture = docHeader.getPicture(((Integer)picEnt.getValue()).intValue()).getData();
                                }
                            }
                        } else {
                            // For other marker symbols, a solid marker fill replaces any fill
                            // color taken from the series shape properties above.
                            XmlElement2 c = (XmlElement2 ) mSpPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ascsolidFillXPath);
                            if(c!=null)
                            {
                                fColor = c.readAttribute("val");
                            }
                        }
                    }
                }

                // Each c:dPt with a solid fill adds a pair of {idx, color} to pOrder. Every c:dPt
                // must have a c:idx whose val is an integer.
                for(Iterator iPElem = chrt.selectNodesNs("c", cschart, "c:dPt").iterator(); iPElem.hasNext();) {
                    XmlElement2 dpt = (XmlElement2) iPElem.next();
                    XmlElement2 idx = (XmlElement2) dpt.selectNodeNs("c", cschart, "c:idx");
                    Integer pI = new Integer(idx.readAttribute("val"));
                    spPr = (XmlElement2 ) dpt.selectNodeNs("c", cschart, "c:spPr");
                    if (spPr != null)
                    {
                        XmlElement2 c = (XmlElement2 ) spPr.selectNodeNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ascsolidFillXPath);
                        if (c != null)
                        {
                            // The color is parsed as hexadecimal, so "00FF00" becomes 65280.
                            Integer col = new Integer(Integer.parseInt(c.readAttribute("val"), 16));
                            pOrder.add(new Object[] {pI, col});
                        }
                    }
                }

                // We don't know whether series has a <c:tx><c:v>SeriesName</c:v></c:tx> element or
                // not so cope either way
                String name = null;
                Iterator iter = null;
                // A named c:ser styles only the series registered under that trimmed name, and
                // nothing if no such name exists. A c:ser without a name styles every unnamed
                // series.
                XmlElement2 tx = (XmlElement2 ) chrt.selectNodeNs("c", cschart, "c:tx/c:v");
                if (tx != null)
                {
                    name = tx.getText().trim();
                    if (seriesByName.containsKey(name))
                        iter = ((ArrayList)seriesByName.get(name)).iterator();
                }
                else
                {
                    iter = seriesList.iterator();
                }
                if(iter != null) {
                    // Each assignment overwrites the previous style, so when several c:ser
                    // elements target the same series, the last one wins.
                    for(; iter.hasNext();) {
                        ChartSeriesImpl ser = (ChartSeriesImpl) iter.next();
                        ser.fillColor = fColor ;
                        ser.lineColor = lColor ;
                        ser.dashStyle = dashStyle;
                        ser.lineWidth = sWidth;
                        ser.markerVisible = markerVis;
                        ser.picture = picture;
                        ser.setPointOrders(pOrder);
                    }
                }
            }
        }

        @Override
        public DataSetItem[] graphs() {
            // Returns the internal array itself, in creation order.
            return graphDataSets;
        }

        @Override
        public void close() {
            // Calls finish on each data set in order.
            for (int i = 0; i < graphDataSets.length; i++) {
                graphDataSets[i].finish();
            }
        }
    }
}
