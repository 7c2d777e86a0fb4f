package net.evsavo.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartColumn;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRowSet;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ChartValueSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.NumberUtils;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.xmlreport.ReportLocale;

/**
 * <p>Builds the chart data for a chart tag.</P>
 */

public class ChartDataImpl {

    private DataSourceNode node;
    private ChartTag tag;
    private Locale locale;
    private DataSourceNode[] nodes;

    /**
     * Approved names for v1, v2 and v3 if no title present.
     */
    private static String[] columnNames = new String[]{"X", "Y", "Z"};

    /**
     * Stores the input parms.
     *
     * @param tag       chart tag to be processed.
     * @param node      current node.
     * @param nodes     the node and all parents up to the root.
     */
    public ChartDataImpl(DataSourceNode node, ChartTag tag, DataSourceNode[] nodes, Locale locale) {
        this.node = node;
        this.tag = tag;
        this.nodes = nodes;
        this.locale = locale;
    }

    public ChartDataSet getData(boolean cacheData) throws DataSourceException {
        ChartDataSetImpl cds = new ChartDataSetImpl();
        // Titles are all selected against the last entry of nodes. A null result stays null rather
        // than becoming a string.
        Object chartTitle = selectValue(nodes[nodes.length - 1], tag.getAttribute("chart-title"), nodes, null);
        Object xAxisTitle = selectValue(nodes[nodes.length - 1], tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 0)), nodes, null);
        Object yAxisTitle = selectValue(nodes[nodes.length - 1], tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 1)), nodes, null);
        Object zAxisTitle = selectValue(nodes[nodes.length - 1], tag.getAttribute(BaseTag.indexProperty("label-axis{0}", 2)), nodes, null);
        cds.setTitles(chartTitle == null ? null : chartTitle.toString()
                , xAxisTitle == null ? null : xAxisTitle.toString()
                , yAxisTitle == null ? null : yAxisTitle.toString()
                , zAxisTitle == null ? null : zAxisTitle.toString());

        // Counts consecutive graph series-select attributes from 0, so a missing index hides every
        // graph after it.
        int ngraph = cds.getNumGraphs();
        for (int graph = 0; graph < ngraph; graph++) {
            Map map = new HashMap();
            map.put("select", tag.getAttribute(ChartTag.indexProperty("graph{0}-select", graph)));
            map.put("var", "series");
            if (tag.getDatasource().length() > 0)
                map.put("datasource", tag.getDatasource());
            ForEachTag fet;
            try {
                // Nesting depth is one past the current nodes array.
                fet = new ForEachTag(map, false, nodes.length + 1, false);
            } catch (TagException e) {
                throw new DataSourceException(e.getMessage(), e, 21);
            }

            DataSourceIterator iterator = node.iterator(fet, nodes);
            cds.addGraph(graph, iterator);
            // Indexing by graph works because addGraph appends in loop order, so array position
            // equals the graph index. setVisible reads every row into the cache before the close
            // below.
            cds.graphs()[graph].setVisible(cacheData);
            iterator.close();
        }

        return cds;
    }

    /**
     * Returns is this a pie-style graph (one category with series data and title) or a multi-series graph.
     *
     * @param graph the graph id, 0-n.
     * @return true if a pie-style graph, else false.
     */
    private boolean isPieGraph(int graph) {
        String type = tag.getAttribute(BaseTag.indexProperty("graph{0}-type", graph));
        if (type == null)
            return false;
        type = type.toLowerCase().trim();
        // The match is case-insensitive and a substring match, so any type containing "pie" or
        // "doughnut" counts. A missing attribute gives false.
        return (type.indexOf("pie") != -1 || type.indexOf("doughnut") != -1);
    }

    private Object selectValue(DataSourceNode node, String select, DataSourceNode[] nodes, String type) throws DataSourceException {
        return convertSelect(node, tag.getDatasource(), select, nodes, type);
    }

    /**
     * Given a raw select string as in the select variable of an &lt;x:out&gt; tag, return the value.
     *
     * @param node // current node
     * @param select    the select string.
     * @param nodes other selected nodes.
     * @return the data from that or the next node as appropriate (as per "/" or "../" in the select).
     */
    public static Object convertSelect(DataSourceNode node, String datasource, String select, DataSourceNode[] nodes, String type) throws DataSourceException {
        // If the first evaluation throws, the select is retried with a leading single quote. If
        // the retry also fails, its exception propagates.
        node.isSelect(select, true); // validate the select as prep for reading "out".
        try {
            return getOutValue(node, datasource, select, nodes, type);
        } catch (DataSourceException e) {
            return getOutValue(node, datasource, "'" + select, nodes, type);
        }
    }

    /**
     * Do the select for out and return the raw output. Throws an error if it was invalid.
     *
     * @param node // current node
     * @param select    the select string.
     * @param type      if null then no format is applied, and it returns the most "native" form (Date, String or Number).
     * @param nodes     other selected nodes.
     * @return the data from that or the next node as appropriate (as per "/" or "../" in the select).
     */
    private static Object getOutValue(DataSourceNode node, String datasource, String select, DataSourceNode[] nodes, String type) throws DataSourceException {
        // An empty select returns "" without consulting the data source. datasource must be
        // non-null, because its length() is read.
        if (select.length() == 0)
            return "";
        Map map = new HashMap();
        map.put("select", select);
        if (type != null && type.length() > 0)
            map.put("type", type);
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            // Uses ReportLocale's locale, not the instance locale, because this method is static.
            return node.getOut(new OutTag(map, true, false), nodes, ReportLocale.getLocale());
        } catch (TagException e) {
            throw new DataSourceException(e.getMessage(), e, 21);
        }
    }

    private static Number toNumber(String val) {
        try {
            // null or "" gives 0L. Without a '.', Long.decode accepts hex and octal: "0x10" gives
            // 16 and "010" gives 8. "1e3" has no '.', so it goes to Long.decode and fails. Any
            // failure becomes an IllegalArgumentException.
            if (val == null || val.length() == 0)
                return new Long(0);
            if (val.indexOf('.') == -1)
                return Long.decode(val);
            return Double.valueOf(val);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not convert " + val + " to a number", e);
        }
    }

    /**
     * The outer layer for a single graph. It iterates through the data-source contained in this graph and all the
     * ChartRowSetImpl that it returns.
     */
    private class GraphDataSetImpl implements ChartSeries {

        /**
         * The iterator through the nodes which define one row of data.
         */
        private DataSourceIterator iterator;
        private DataSourceNode[] nodes;
        /**
         * the rows that make up this chart. The rows are combined so that no rows share the same title. If that same row title
         * appears twice, then it is added to the same ChartRowSetImpl and the values combined.
         */
        private ArrayList rows = null;
        /**
         * the iterator through the data.
         */
        private Iterator rowIterator = null;
        private ChartColumn[] titles = null;
        /**
         * GraphDataSetImpl index, 0-n.
         */
        private int graph;
        /**
         * Is this a pie-style GraphDataSetImpl (all one row title with multiple values).
         */
        private boolean pieGraph;

        /**
         * Stores the input parms.
         *
         * @param iterator the iterator through this GraphDataSetImpl.
         * @param graph    GraphDataSetImpl index, 0-n.
         */
        public GraphDataSetImpl(DataSourceIterator iterator, int graph) {
            this.graph = graph;
            this.iterator = iterator;
            // build an array of the node and all parents up to the root. This is used for various selects and such.
            nodes = new DataSourceNode[ChartDataImpl.this.nodes.length + 1];
            System.arraycopy(ChartDataImpl.this.nodes, 0, nodes, 0, ChartDataImpl.this.nodes.length); // copy to ours
            this.pieGraph = isPieGraph(graph);
        }

        /**
         * Set the GraphDataSetImpl as visible or not. Prepares the data accrodingly.
         *
         * @param visible if true then 1 row per series (pie). If false then multiple rows per series.
         */
        public void setVisible(boolean visible) {
            // The first call fixes the cached form. Later calls return at once, even with a
            // different visible flag, so getNumRows or isMultipleRows running first locks in the
            // merged form.
            if (rows != null)
                return; // we already have the data in rows/

            ArrayList nrows = new ArrayList();
            for (Iterator it = getRows(); it.hasNext(); ) {
                nrows.add(it.next());
            }
            if (!visible) {
                // generating hidden - means different rows for different series.
                TraceException.trace();
                rows = nrows;  // just copy the raw rows.
            } else {
                // generating visible so we need to add values where same graph.
                rows = new ArrayList();
                for (Iterator it = nrows.iterator(); it.hasNext();) {
                    // look for the GraphDataSetImpl row that this lives in.
                    ChartRowSet curRow = (ChartRowSet) it.next();
                    ChartRowSet foundRow = null;
                    for (Iterator rit = rows.iterator(); rit.hasNext();) {
                        ChartRowSet row = (ChartRowSet) rit.next();
                        // A null title only matches another null title. Any other title matches by
                        // equals on the trimmed title stored by ChartRowSetImpl, and the first row
                        // seen keeps its position.
                        if (row.getRowTitle() == null && curRow.getRowTitle() == null) {
                            foundRow = row;
                            break;
                        }
                        if (row.getRowTitle() != null && curRow.getRowTitle() != null && row.getRowTitle().equals(curRow.getRowTitle())) {
                            foundRow = row;
                            break;
                        }
                    }
                    if (foundRow == null)
                        rows.add(curRow);
                    else
                        foundRow.addData(curRow.getData(), pieGraph);
                }

                if (ChartDataImpl.this.isPieGraph(graph)) {
                    // We have a pie-style so order the data.
                    for (Iterator rit = rows.iterator(); rit.hasNext();) {
                        ChartRowSet row = (ChartRowSet) rit.next();
                        // Order comes from ChartValueSetImpl.compareTo, which compares numeric
                        // columns after the first.
                        row.sortData();
                    }
                }
            }

            // all rows are read, so release the source iterator.
            closeIterator();
        }

        public void rewind() {
            rowIterator = null;
        }

        /**
         * Go through the data for this series, returning all the rows.
         *
         * @return an iterator through chart rows. Always starts from beginning.
         */
        public Iterator getRows() {
            // if we have cached rows then return an iteration through those.
            if (rows != null) {
                // The same cached iterator is returned on every call until rewind() clears it, so
                // an iteration that is partly consumed continues where it stopped instead of
                // restarting.
                if (rowIterator == null)
                    rowIterator = rows.iterator();
                return rowIterator;
            }

            // we aren't cached so do a special iterator that does that.
            return new ChartIterator();
        }

        public int getNumRows() {
            setVisible(true);
            return rows.size();
        }

        public boolean isMultipleRows() {
            setVisible(true);
            return rows.size() > 1;
        }

        /**
         * Returns the number of columns: the series column plus one per data select.
         */
        public int getCount() {
            int i;
            // Counts consecutive data selects starting at 0, and a gap ends the count. Example:
            // data0 and data1 present with data2 missing gives 2 + 1 = 3, the extra one being the
            // series column.
            for (i = 0; tag.containsAttribute(ChartTag.indexProperty("graph{0}-data{1}-select", graph, i)); i++) {
            }
            return i + 1;
        }

        public ChartColumn[] getTitles() {
            if (titles == null) {
                int count = getCount();
                titles = new ChartColumn[count];
                titles[0] = new ChartColumn(2, "series");
                for (int col = 1; col < count; col++) {
                    String typeData = ChartTag.indexProperty("graph{0}-data{1}-type", graph, col - 1);
                    String type = tag.getAttribute(typeData);
                    // 1 = number, 3 = date, 2 = anything else.
                    int colType = type.equals("number") ? 1 : type.equals("date") ? 3 : 2;
                    titles[col] = new ChartColumn(colType,
                            col < 4 ? columnNames[col - 1] : "data " + col);
                }
            }
            return titles;
        }

        public void closeIterator() {
            // Close failures are swallowed so that callers such as setVisible and close() are not
            // interrupted.
            try {
                iterator.close();
            } catch (DataSourceException e) {
            }
        }

        /**
         * This is an iterator through the chart rows. Each row is the name of the row and then an object which iterates
         * through the data in that row.
         */
        private class ChartIterator implements Iterator {

            public void remove() {
                throw new UnsupportedOperationException("remove not supported");
            }

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Object next() {
                try {
                    String selectSeries = ChartTag.indexProperty("graph{0}-series-select", graph);
                    String formatSeries = ChartTag.indexProperty("graph{0}-series-format", graph);
                    String selectRows = ChartTag.indexProperty("graph{0}-rows-select", graph);
                    String graphType = tag.getAttribute(ChartTag.indexProperty("graph{0}-type", graph)).trim().toLowerCase();
                    String ohlcv;
                    // Example: "stock: ohlc" gives ohlcv "ohlc"; any other type gives "". The
                    // graph-type attribute must be present, because trim() is called on it.
                    if (graphType.startsWith("stock:")) {
                        ohlcv = graphType.substring(6).trim();
                    } else {
                        ohlcv = "";
                    }

                    DataSourceNode subNode = (DataSourceNode) iterator.next();
                    // The copied nodes array is shared, so each row overwrites the last slot with
                    // its own node before any select runs against it.
                    nodes[nodes.length - 1] = subNode;

                    // get the title of this series.
                    Object o = selectValue(subNode, tag.getAttribute(selectSeries), nodes, null);
                    String title = o == null ? null : o.toString();
                    if (title != null && tag.containsAttribute(formatSeries))
                        title = StringTagFormatter.rawToText(title, tag.getAttribute(formatSeries), locale);

                    List data = new ArrayList();
                    if (!tag.containsAttribute(selectRows)) {
                        // single row of values
                        addValues(data, subNode, nodes);
                    } else {
                        // multiple rows of values, nested in a foreach.
                        Map map = new HashMap();
                        // A leading "!" is stripped before the select is passed to the nested
                        // foreach.
                        if (tag.getAttribute(selectRows).startsWith("!"))
                            map.put("select", tag.getAttribute(selectRows).substring(1));
                        else
                            map.put("select", tag.getAttribute(selectRows));
                        map.put("var", "data");
                        if (tag.getDatasource().length() > 0)
                            map.put("datasource", tag.getDatasource());
                        // The nested node is appended in the extra slot of snodes, and the
                        // iterator is closed in finally even when a select throws.
                        DataSourceIterator it = subNode.iterator(new ForEachTag(map, false, ChartDataImpl.this.nodes.length + 1, false), nodes);
                        try {
                            DataSourceNode[] snodes = new DataSourceNode[nodes.length + 1];
                            System.arraycopy(nodes, 0, snodes, 0, nodes.length); // copy to ours
                            while (it.hasNext()) {
                                DataSourceNode node = (DataSourceNode) it.next();
                                snodes[snodes.length - 1] = node;
                                addValues(data, node, snodes);
                            }
                        } finally {
                            it.close();
                        }
                    }

                    ChartValueSet[] vals = (ChartValueSet[]) data.toArray(new ChartValueSet[data.size()]);
                    return new ChartRowSetImpl(title, vals, ohlcv);

                } catch (TagException e) {
                    throw new NoSuchElementException(e.getMessage());
                } catch (DataSourceException e) {
                    throw new NoSuchElementException(e.getMessage());
                }
            }

            private void addValues(List data, DataSourceNode node, DataSourceNode[] nodes) throws DataSourceException {
                List values = new ArrayList();
                // Holds one value per data column. The series title is not included, so index 0 of
                // the value set is the first data select.
                int skip = getCount() - 1;
                for (int i = 0; i < skip; i++) {
                    String selectData = ChartTag.indexProperty("graph{0}-data{1}-select", graph, i);
                    String formatData = ChartTag.indexProperty("graph{0}-data{1}-type", graph, i);
                    String formatData2 = ChartTag.indexProperty("graph{0}-data{1}-format", graph, i);
                    String select = tag.getAttribute(selectData);
                    // The data type attribute must exist for every counted column, because
                    // equals() is called on it directly.
                    if (tag.getAttribute(formatData).equals("number")) {
                        Object o = selectValue(node, select, nodes, "NUMBER");
                        values.add(o);
                    } else if (tag.getAttribute(formatData).equals("date")) {
                        Object o = selectValue(node, select, nodes, "BOTH");
                        values.add(o);
                    } else {
                        Object o = selectValue(node, select, nodes, null);
                        if (tag.containsAttribute(formatData2))
                            o = StringTagFormatter.rawToText(o, tag.getAttribute(formatData2), locale);
                        values.add(o);
                    }
                }
                data.add(new ChartValueSetImpl(values));
            }
        }

        /**
         * One row of chart data: the name of the row and the values in that row.
         */
        private class ChartRowSetImpl implements ChartRowSet {
            /** the name of this row of data (often the name of a company or product). */
            private String rowTitle;
            /**
             * all the data for this row. each ChartValueSet represents a rowTitle and one value per column.
             */
            private ChartValueSet[] data;
            /**
             * the stock graph information, if it is a stock graph.
             */
            private String ohlcv;

            public ChartRowSetImpl(String rowTitle, ChartValueSet[] data, String ohlcv) {
                // The title is trimmed so that rows differing only in surrounding spaces merge in
                // setVisible.
                this.rowTitle = rowTitle == null ? null : rowTitle.trim();
                this.data = data;
                this.ohlcv = ohlcv;
            }

            public String getRowTitle() {
                return rowTitle;
            }

            public ChartValueSet[] getData() {
                return data;
            }

            /**
             * When showing a visible series, then multiple rows with the same title will be combined. If the last column
             * contains numerical data, rows are grouped by their non-last column values and the values for the last
             * column are aggregated. Otherwise the rows are appended.
             *
             * @param rows     the data to add.
             * @param pieStyle not used.
             */
            public void addData(ChartValueSet[] rows, boolean pieStyle) {
                // Rows are summed only when the first new row's last value is a Number; otherwise
                // all new rows are appended. rows must hold at least one entry, because rows[0] is
                // read before any check.
                if (!(rows[0].getObject(rows[0].getLength() - 1) instanceof Number)) {
                    // last column does not contain numerical data, so just dump it all together.
                    ChartValueSet[] ndata = new ChartValueSet[data.length + rows.length];
                    System.arraycopy(data, 0, ndata, 0, data.length);
                    System.arraycopy(rows, 0, ndata, data.length, rows.length);
                    data = ndata;
                    return;
                }

                // last column of values is numerical.
                int added = 0;
                try {
                    int lastcol = rows[0].getLength() - 1;
                    // for each of our new rows
                    for (int j = 0; j < rows.length; j++) {
                        ChartValueSet newrow = rows[j];
                        // find a row we match.
                        for (int i = 0; i < data.length; i++) {
                            ChartValueSetImpl row = (ChartValueSetImpl) data[i];
                            boolean matched = true;
                            for (int col = 0; col < lastcol; col++) {
                                if (!newrow.getObject(col).equals(row.getObject(col))) {
                                    matched = false;
                                    break;
                                }
                            }
                            if (matched) {
                                // yes, add this value to our existing one.
                                row.values[lastcol] = NumberUtils.add(row.getNumber(lastcol), newrow.getNumber(lastcol));
                                added++;
                                // The caller's array is changed in place: merged entries become
                                // null so that the copy loop below skips them.
                                rows[j] = null; // don't add this one as we have aggregated it.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    TraceException.trace();
                    // ignore, probably a mismatched number of columns in a row of data.
                }
                int unAdded = rows.length - added;
                if (unAdded == 0)
                    return;

                // we have new rows to copy.
                ChartValueSet[] ndata = new ChartValueSet[data.length + unAdded];
                System.arraycopy(data, 0, ndata, 0, data.length);
                int pos = data.length;
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i] != null)
                        ndata[pos++] = rows[i];
                }
                data = ndata;
            }

            public String getOHLCV() {
                return ohlcv;
            }

            public void sortData() {
                Arrays.sort(data);
            }
        }

        /**
         * Represents one row of data. Allows for iterating through the columns.
         */
        private class ChartValueSetImpl implements ChartValueSet, Comparable {
            private Object[] values;

            public ChartValueSetImpl(List values) {
                this.values = values.toArray(new Object[values.size()]);
                trimStrings();
            }

            public ChartValueSetImpl(Object value) {
                this.values = new Object[1];
                this.values[0] = value;
                trimStrings();
            }

            /**
             * Cleans all leading and trailing spaces.
             */
            private void trimStrings() {
                for (int i = 0; i < values.length; i++) {
                    if (values[i] instanceof String) {
                        values[i] = ((String) values[i]).trim();
                    }
                }
            }

            public Object getObject(int col) {
                // Only getObject tolerates an index past the end, returning null. getString and
                // isNull index the array directly and throw.
                if (col >= values.length)
                    return null;
                return values[col];
            }

            public String getString(int col) {
                return values[col].toString();
            }

            public boolean isNull(int col) {
                return values[col] == null;
            }

            public Number getNumber(int col) {
                Object o = getObject(col);
                if (o == null || o instanceof Number)
                    return (Number) o;
                // Non-numeric values are parsed from their toString() form through toNumber, so a
                // bad string throws IllegalArgumentException.
                return ChartDataImpl.toNumber(o.toString());
            }

            public double getDouble(int col) {
                return getNumber(col).doubleValue();
            }

            public long getLong(int col) {
                return getNumber(col).longValue();
            }

            public Date getDate(int col) {
                return (Date) getObject(col);
            }

            public int getLength() {
                return values.length;
            }

            public int compareTo(Object o) {
                // Anything that is not a ChartValueSetImpl compares as equal.
                if (!(o instanceof ChartValueSetImpl))
                    return 0;
                ChartValueSetImpl other = (ChartValueSetImpl) o;
                // always ignore first column.
                for (int i = 1, numVals = Math.min(values.length, other.values.length); i < numVals; i++) {
                    if (!(this.values[i] instanceof Number) || !(other.values[i] instanceof Number)) {
                        // problem - those are incomparable values so stop now.
                        TraceException.trace();
                        break;
                    }
                    double dif = ((Number) this.values[i]).doubleValue() - ((Number) other.values[i]).doubleValue();
                    if (dif < 0)
                        return -1;
                    else if (dif > 0)
                        return 1;
                }
                return 0;
            }
        }
    }

    /**
     * Return all the dataset of the chart.
     */
    private class ChartDataSetImpl implements ChartDataSet {
        private GraphDataSetImpl[] graphs;
        String chartTitle, xAxisTitle, yAxisTitle, zAxisTitle;

        private ChartDataSetImpl() {
            graphs = new GraphDataSetImpl[0];
        }

        public String getChartTitle() {
            return chartTitle;
        }

        public String getXAxisTitle() {
            return xAxisTitle;
        }

        public String getYAxisTitle() {
            return yAxisTitle;
        }

        public String getZAxisTitle() {
            return zAxisTitle;
        }

        /**
         * Sets the titles.
         *
         * @param chartTitle - title of the chart.
         * @param xAxisTitle - title of the x-axis
         * @param yAxisTitle - title of the primary y-axis
         * @param zAxisTitle - title of the secondary (right) y-axis
         */
        public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
            this.chartTitle = chartTitle;
            this.xAxisTitle = xAxisTitle;
            this.yAxisTitle = yAxisTitle;
            this.zAxisTitle = zAxisTitle;
        }

        public int getNumGraphs() {
            int i = 0;
            for (; tag.containsAttribute(ChartTag.indexProperty("graph{0}-series-select", i)); i++) {
            }
            return i;
        }

        private void addGraph(int graph, DataSourceIterator iterator) {
            // Grows by one copy per graph. The graph index is stored in the new entry, and its
            // position equals the order of the calls.
            GraphDataSetImpl[] ngraphs = new GraphDataSetImpl[graphs.length + 1];
            System.arraycopy(graphs, 0, ngraphs, 0, graphs.length);
            ngraphs[ngraphs.length - 1] = new GraphDataSetImpl(iterator, graph);
            graphs = ngraphs;
        }

        public void cacheData(boolean visible) {
            for (int i = 0; i < graphs.length; i++) {
                graphs[i].setVisible(visible);
            }
        }

        public void rewindCache() {
            for (int i = 0; i < graphs.length; i++) {
                graphs[i].rewind();
            }
        }

        public ChartSeries[] graphs() {
            return graphs;
        }

        public void close() {
            for (int i = 0; i < graphs.length; i++) {
                graphs[i].closeIterator();
            }
        }
    }

}
