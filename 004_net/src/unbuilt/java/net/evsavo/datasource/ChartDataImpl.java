package net.evsavo.datasource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartColumn;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartGraph;
import net.evsavo.chart.ChartRowSet;
import net.evsavo.chart.ChartValueSet;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.xmlreport.LocaleUtil;

/**
 * This class creates an object implementing {@link ChartDataSet}.
 *
 * @see {@link ChartTag}
 * @see {@link ChartDataSet}
 * @see {@link DataSourceNode#getData}
 */
public class ChartDataImpl {
    // the main datasource node for the report.
    private DataSourceNode rootNode = null;

    /**
     * Chart tag whose indexed attributes (graph{n}-series-select, graph{n}-data{m}-type and so on)
     * define every graph, column, type and format read here.
     */
    private ChartTag tag = null;

    /**
     * Locale for formatting series titles and text columns; outValue uses LocaleUtil's locale
     * instead, since it is static.
     */
    private java.util.Locale locale = null;

    // if we're in a for-each, this is the tree of parent datasource nodes that put us in it.
    private DataSourceNode[] nodes = null;

    // names of the first three data columns.
    private static String[] axisNames = { "X", "Y", "Z" };


    /**
     * The constructor is passed the main datasource node that contains the report.
     *
     * @param node  The main datasource for the report.
     */
    public ChartDataImpl(DataSourceNode node, ChartTag tag, DataSourceNode[] nodes, Locale locale) {
        // The nodes array must be non-null, though it may be empty; its length sets the for-each
        // depth and the size of each graph's node array.
        this.rootNode = node;
        this.tag = tag;
        this.nodes = nodes;
        this.locale = locale;
    }


    /**
     * Returns the data for the chart.
     *
     * @return the data for the chart.
     * @throws DataSourceException
     */
    public ChartDataSet getData() throws DataSourceException {
        // Graphs are counted, not listed: graph0, graph1 and so on, stopping at the first index
        // with no series select.
        ChartDataSetImpl set = new ChartDataSetImpl();
        int graphCount = set.getGraphCount();
        for (int ii = 0; ii < graphCount; ii++) {
            Map<String, String> attr = new HashMap<String, String>();
            // Each graph iterates its own select, and each row it yields becomes one series named
            // by the "series" var.
            attr.put("select", tag.getAttribute(ChartTag.indexProperty("graph{0}-select", ii)));
            attr.put("var", "series");
            if (tag.getDatasource().length() > 0)
                attr.put("datasource", tag.getDatasource());
            ForEachTag fet;
            try {
                // The depth is one past the parent chain, since the series loop nests inside any
                // enclosing for-each.
                fet = new ForEachTag(attr, false, nodes.length + 1, false);
            } catch (TagException e) {
                throw new DataSourceException(e.getMessage(), e, DataSourceException.CHART_TAG_ERROR);
            }
            DataSourceIterator iter = rootNode.iterator(fet, nodes);
            // addGraph appends, so the graph just added is always at index ii here.
            set.addGraph(ii, iter);
            // Reads every row into memory while the iterator is still open; cache also closes it.
            set.graphs()[ii].cache();
            iter.close();
        }
        return set;
    }

    /**
     * Convenience method to get an object representing a select inside one of the rows (or at the graph level).
     * Basically identical to {@link #convertSelect}, using the datasource of the chart tag.
     *
     * @param node The current rootNode.
     * @param select    The select to convert.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @param type OUT type - NUMBER, DATE, null.
     * @return the output as the appropriate type.
     * @throws DataSourceException if there is a problem getting the input values.
     */
    private Object convertSelectValue(DataSourceNode node, String select, DataSourceNode[] nodes, String type) throws DataSourceException {
        // Uses the chart tag's datasource, so every select in a chart goes to the same datasource.
        return convertSelect(node, tag.getDatasource(), select, nodes, type);
    }

    /**
     * Convenience method that calls "node.getOut", so this is only called if the results
     * are going to be directly used.
     *
     * @param node The current rootNode.
     * @param datasource    The name of the data source the select applies to. If blank, that means the root datasource.
     * @param select    The select to convert.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @param type OUT type - NUMBER, DATE, null.
     * @return the output as the appropriate type.
     * @throws DataSourceException if there is a problem getting the input values.
     */
    public static Object convertSelect(DataSourceNode node, String datasource, String select, DataSourceNode[] nodes,
                                       String type)
            throws DataSourceException {
        // if it begins with @, it is a value, not a select.
        if (select.startsWith("@"))
            return outValue(node, datasource, select.substring(1), false, nodes, type);

        // if it begins with !, it is always a select.
        if (select.startsWith("!"))
            return outValue(node, datasource, select.substring(1), true, nodes, type);

        // let the node decide if it is a select.
        return outValue(node, datasource, select, node.isSelect(select), nodes, type);
    }


    /**
     * Convenience method that calls "node.getOut", so this is only called if the results
     * are going to be directly used.
     *
     * @param node The current rootNode.
     * @param datasource    The name of the data source the select applies to. If blank, that means the root datasource.
     * @param select    The select to use (no "!@" characters at start).
     * @param isSelect  true if this is a select, false if it is a value.
     * @param nodes A tree of parent nodes and the current node (the last one). If we are in a random request, there may be
     *                  no parents and only one node object - the object using the property bag.
     * @param type OUT type - NUMBER, DATE, null.
     * @return the output. This is an empty string if the select is empty.
     * @throws DataSourceException if there is a problem getting the input values.
     */
    private static Object outValue(DataSourceNode node, String datasource, String select, boolean isSelect,
                                   DataSourceNode[] nodes,
                                   String type) throws DataSourceException {
        // An empty select, including a bare "@" or "!", returns "" without asking the datasource.
        if (select.length() == 0)
            return "";

        Map<String, String> attr = new HashMap<String, String>();
        if (isSelect)
            attr.put("select", select);
        else
            attr.put("value", select);
        // A null or empty type is left out, so getOut receives no "type" attribute.
        if ((type != null) && (type.length() > 0))
            attr.put("type", type);
        // The datasource must be non-null; blank means the root datasource, so no attribute is
        // added.
        if (datasource.length() > 0)
            attr.put("datasource", datasource);
        try {
            return node.getOut(new OutTag(attr, true, false), nodes, LocaleUtil.getLocale());
        } catch (TagException e) {
            // The TagException is kept as the cause and given the chart tag-error code.
            throw new DataSourceException(e.getMessage(), e, DataSourceException.CHART_TAG_ERROR);
        }
    }


    // the temporary data values for all rows for one graph.
    private class GraphDataSetImpl implements ChartGraph {
        // cached rows (if any) for one graph.
        private ArrayList cachedRows = null;

        // iterator over the cached rows (if any) for one graph.
        private Iterator cursor = null;

        // the columns of data in the graph.
        private ChartColumn[] columns = null;

        // the index of this graph in the current report.
        private int graphIndex;

        // the data iterator that produces the data for this graph.
        private DataSourceIterator iterator;

        // the tree of parent nodes plus a slot for the current series node.
        private DataSourceNode[] nodes;


        /**
         * Create the graph data for one graph.
         *
         * @param iterator The data iterator that produces the data for this graph.
         * @param graphIndex   The number of this graph (0, 1, 2...)
         */
        public GraphDataSetImpl(DataSourceIterator iterator, int graphIndex) {
            this.graphIndex = graphIndex;
            this.iterator = iterator;

            // One slot longer than the parent chain; ChartIterator.next writes the current series
            // node into the last slot. The array is reused for every row, so it is only valid
            // during that call.
            nodes = new DataSourceNode[ChartDataImpl.this.nodes.length + 1];
            System.arraycopy(ChartDataImpl.this.nodes, 0, nodes, 0, ChartDataImpl.this.nodes.length);
        }


        /**
         * Cache the data for this graph.
         */
        public void cache() {
            // Caching runs at most once; later calls leave the cached rows and cursor alone.
            if (cachedRows != null)
                return;

            ArrayList rows = new ArrayList();
            // cachedRows is still null here, so this is a live ChartIterator; it must be assigned
            // only after the loop.
            Iterator cp = rowIterator();
            while (cp.hasNext())
                rows.add(cp.next());
            cachedRows = rows;
            closeIterator();
        }

        public void rewind() {
            // The next rowIterator call starts again at the first cached row. Until then, every
            // call returns the same cursor and continues from its position.
            cursor = null;
        }


        /**
         * Returns an iterator over the data sets. Each data set is a single row.
         *
         * @return an iterator over the data sets. Elements in the iteration are of type {@link ChartRowSet}.
         */
        public Iterator rowIterator() {
            if (cachedRows != null) {
                if (cursor == null)
                    cursor = cachedRows.iterator();
                return cursor;
            }
            return new ChartIterator();
        }

        public boolean hasMultipleRows()
        {
            // Forces the rows into memory so they can be counted.
            cache();
            return cachedRows.size() > 1;
        }
        /**
         * Get how many columns of data we have.
         *
         * @return how many columns of data we have. This includes the series column.
         */
        public int getColumnCount() {
            int ii = 0;
            // Counting stops at the first missing index, so a gap hides later columns. For
            // example, data0 and data1 present and data2 missing gives 3, including the series
            // column.
            while (tag.containsAttribute(ChartTag.indexProperty("graph{0}-data{1}-select", graphIndex, ii)))
                ii++;
            return ii + 1;
        }


        /**
         * Returns a list of all the columns of data we have.
         *
         * @return a list of all the columns of data we have. The first one is the series column.
         */
        public ChartColumn[] getColumns() {
            // Built once and reused, so attribute changes made after the first call are not seen.
            if (columns == null) {
                int ii = getColumnCount();
                columns = new ChartColumn[ii];
                // Column 0 is always the series, with type 2, the same code as any column that is
                // neither number nor date.
                columns[0] = new ChartColumn(2, "series");
                for (ii = 1; ii < columns.length; ii++) {
                    // Column ii describes data{ii-1}, because the series takes index 0.
                    String name = ChartTag.indexProperty("graph{0}-data{1}-type", graphIndex, ii - 1);
                    String dType = tag.getAttribute(name);

                    int type = 2;
                    if (dType.equals("number"))
                        type = 1;
                    else if (dType.equals("date"))
                        type = 3;
                    // Columns 1 to 3 are named X, Y and Z; from column 4 on the name is "data "
                    // plus the index, for example "data 4".
                    columns[ii] = new ChartColumn(type, ii < 4 ? axisNames[ii - 1] : "data " + ii);
                }
            }
            return columns;
        }

        public void closeIterator() {
            try {
                // Errors on close are dropped, so closing after cache has already closed the
                // iterator does not fail.
                iterator.close();
            } catch (DataSourceException e) {
                // errors on close are ignored.
            }
        }

        // one row - a title and the data.
        private class ChartRowSetImpl implements ChartRowSet {
            private String rowTitle;

            private ChartValueSet[] data;

            private String ohlcv;


            /**
             * Create the data for one row in a chart.
             *
             * @param rowTitle The title of this row in the chart (can be null).
             * @param data     The data for this row.
             * @param ohlcv    The part of the graph type after "stock:", empty if not a stock chart.
             */
            public ChartRowSetImpl(String rowTitle, ChartValueSet[] data, String ohlcv) {
                // Titles are trimmed, but null stays null.
                if (rowTitle == null)
                    this.rowTitle = null;
                else
                    this.rowTitle = rowTitle.trim();
                this.data = data;
                this.ohlcv = ohlcv;
            }

            /**
             * Get the title of this row of data in the chart.
             *
             * @return The title of this row of data in the chart.
             */
            public String getRowTitle() {
                return rowTitle;
            }

            /**
             * Get the data for this row. This may be multiple columns, one for each number or line in the output.
             *
             * @return The data for this row
             */
            public ChartValueSet[] getData() {
                return data;
            }

            /**
             * Get the OHLCV data for this row. "C" = close price, "V" = volume, "H" = high price, "L" = low price,
             * "O" = open price.
             *
             * @return The OHLCV data for this row, empty if not a stock chart.
             */
            public String getOHLCV() {
                return ohlcv;
            }
        }

        // the data for one row (column) inside one graph.
        private class ChartValueSetImpl implements ChartValueSet {
            private Object[] values;

            public ChartValueSetImpl(List list) {
                // The values are copied into an array, so later changes to the list do not affect
                // this set.
                values = list.toArray(new Object[list.size()]);
                trimValues();
            }

            // trim the strings so spaces don't matter
            private void trimValues() {
                for (int ii = 0; ii < values.length; ii++)
                    if (values[ii] instanceof String)
                        values[ii] = ((String) values[ii]).trim();
            }

            /**
             * Retrieves the contents of the specified column value as a Java Object.
             *
             * @param columnIndex The index of the column, starting from 0
             * @return the column value; null if the value is null or the index is past the end
             * @throws DataSourceException if a database error occurs
             */
            public Object getObject(int columnIndex) throws DataSourceException {
                // Past the end returns null rather than throwing.
                if (columnIndex >= values.length)
                    return null;
                return values[columnIndex];
            }

            /**
             * Determines if this column value is null.
             *
             * @param columnIndex The index of the column, starting from 0
             * @return true if this column is null, otherwise false
             */
            public boolean isNull(int columnIndex) {
                return (values[columnIndex] == null);
            }

            /**
             * Retrieves the contents of the specified column value as a java.lang.Number.
             *
             * @param columnIndex The index of the column, starting from 0
             * @return the column value; null if the value is null
             * @throws DataSourceException if a database error occurs
             */
            public Number getNumber(int columnIndex) throws DataSourceException {
                // The cast fails for a non-Number value; getDouble and getInteger also need a
                // non-null value, so callers check isNull first.
                return (Number) getObject(columnIndex);
            }

            /**
             * Retrieves the contents of the specified column value as a double.
             *
             * @param columnIndex The index of the column, starting from 0
             * @return the column value
             * @throws DataSourceException if a database error occurs
             */
            public double getDouble(int columnIndex) throws DataSourceException {
                return getNumber(columnIndex).doubleValue();
            }

            /**
             * Retrieves the contents of the specified column value as a int.
             *
             * @param columnIndex The index of the column, starting from 0
             * @return the column value
             * @throws DataSourceException if a database error occurs
             */
            public int getInteger(int columnIndex) throws DataSourceException {
                return getNumber(columnIndex).intValue();
            }

            /**
             * Retrieves the contents of the specified column value as a Date.
             *
             * @param columnIndex The index of the column, starting from 0
             * @return the column value; null if the value is null
             * @throws DataSourceException if a database error occurs
             */
            public Date getDate(int columnIndex) throws DataSourceException {
                return (Date) getObject(columnIndex);
            }

            /**
             * Get how many columns of data we have.
             *
             * @return how many columns of data we have.
             */
            public int getLength() {
                return values.length;
            }
        }


        // the data for all rows in a chart.
        private class ChartIterator implements Iterator {
            private int count = 0;

            /**
             * The optional remove () method is not supported here.
             *
             * @throws UnsupportedOperationException (always).
             */
            public void remove() {
                throw new UnsupportedOperationException("remove not supported");
            }

            public boolean hasNext() {
                return iterator.hasNext();
            }

            /**
             * Returns the next element in the chart. Throws NoSuchElementException if there are no more elements.
             *
             * @return the Object at the next position.
             * @throws NoSuchElementException if there are no more elements.
             */
            public Object next() {
                try {
                    String prop = ChartTag.indexProperty("graph{0}-series-select", graphIndex);
                    String prop2 = ChartTag.indexProperty("graph{0}-series-format", graphIndex);
                    String prop3 = ChartTag.indexProperty("graph{0}-rows-select", graphIndex);
                    // The "stock:" check ignores case and surrounding spaces; "Stock: OHLC" leaves
                    // "ohlc". For any other graph type it is "".
                    String ohlcv = tag.getAttribute(ChartTag.indexProperty("graph{0}-type", graphIndex)).trim().toLowerCase();
                    if (ohlcv.startsWith("stock:"))
                        ohlcv = ohlcv.substring(6).trim();
                    else
                        ohlcv = "";
                    // Throws NoSuchElementException when the datasource has no more rows.
                    DataSourceNode fNode = (DataSourceNode) iterator.next();

                    // we may reuse the node ref, so temporarily add us as the last node in the array.
                    nodes[nodes.length - 1] = fNode;
                    Object seriesObj = convertSelectValue(fNode, tag.getAttribute(prop), nodes, null);
                    String seriesTitle = (seriesObj == null ? null : seriesObj.toString());
                    if ((seriesTitle != null) && (tag.containsAttribute(prop2)))
                        seriesTitle = StringTagFormatter.rawToText(seriesTitle,tag.getAttribute(prop2), locale);

                    List valueLists = new ArrayList();
                    // Without a rows select, the series node itself supplies one value set. With
                    // one, each row of a nested for-each supplies one.
                    if (!tag.containsAttribute(prop3)) {
                        // we have one row.
                        addValueSet(valueLists, fNode, nodes);
                    } else {
                        // we have multiple rows.
                        Map<String, String> attr = new HashMap<String, String>();
                        attr.put("select", tag.getAttribute(prop3));
                        attr.put("var", "data");
                        if (tag.getDatasource().length() > 0)
                            attr.put("datasource", tag.getDatasource());
                        // The depth uses the enclosing chart's parent chain, not this graph's
                        // longer array.
                        ForEachTag fet = new ForEachTag(attr, false, ChartDataImpl.this.nodes.length + 1, false);
                        DataSourceIterator iter = fNode.iterator(fet, nodes);
                        try {
                            // Extends the series chain by one slot, which holds the current row
                            // node so selects can reach both.
                            DataSourceNode[] nodesN = new DataSourceNode[nodes.length + 1];
                            System.arraycopy(nodes, 0, nodesN, 0, nodes.length);

                            while (iter.hasNext()) {
                                DataSourceNode nNode = (DataSourceNode) iter.next();

                                // we may reuse the node ref, so temporarily add us as the last node in the array.
                                nodesN[nodesN.length - 1] = nNode;
                                addValueSet(valueLists, nNode, nodesN);
                            }
                        } finally {
                            // Closed even when reading a row fails, so the nested result set is
                            // released.
                            iter.close();
                        }
                    }

                    ChartValueSet[] dta = (ChartValueSet[])valueLists.toArray(new ChartValueSet[valueLists.size()]);
                    count++;
                    return new ChartRowSetImpl(seriesTitle, dta, ohlcv);
                } catch (TagException e) {
                    throw new NoSuchElementException(e.getMessage());
                } catch (DataSourceException e) {
                    throw new NoSuchElementException(e.getMessage());
                }
            }


            /**
             * Reads the data columns for one row and adds them as a value set.
             *
             * @param list List we are adding to.
             * @param fNode The datasource node we are getting the values from.
             * @param nodes Any parent nodes of fNode, with fNode as the last one.
             * @throws DataSourceException if there is a problem getting the values.
             */
            private void addValueSet(List list, DataSourceNode fNode, DataSourceNode[] nodes)
                    throws DataSourceException {
                List values = new ArrayList();

                // Excludes the series column; value index ii matches column ii+1 in getColumns.
                int num = getColumnCount() - 1;
                for (int ii = 0; ii < num; ii++) {
                    // first column is Series so it doesn't count...
                    String nameS = ChartTag.indexProperty("graph{0}-data{1}-select", graphIndex, ii);
                    String nameT = ChartTag.indexProperty("graph{0}-data{1}-type", graphIndex, ii);
                    String nameF = ChartTag.indexProperty("graph{0}-data{1}-format", graphIndex, ii);
                    // Numbers are requested as "NUMBER" and dates as "BOTH". Other types keep the
                    // raw value, formatted as text only when a format attribute exists.
                    if (tag.getAttribute(nameT).equals("number"))
                        values.add(convertSelectValue(fNode, tag.getAttribute(nameS), nodes, "NUMBER"));
                    else if (tag.getAttribute(nameT).equals("date"))
                        values.add(convertSelectValue(fNode, tag.getAttribute(nameS), nodes, "BOTH"));
                    else {
                        Object obj = convertSelectValue(fNode, tag.getAttribute(nameS), nodes, null);
                        if (tag.containsAttribute(nameF))
                            obj = StringTagFormatter.rawToText(obj, tag.getAttribute(nameF), locale);
                        values.add(obj);
                    }
                }
                list.add(new ChartValueSetImpl(values));
            }

        }

    }


    // the data for all graphs.
    private class ChartDataSetImpl implements ChartDataSet {
        /**
         * Starts empty and grows by one per addGraph, so the order always matches graph index.
         */
        private GraphDataSetImpl[] graphSets = new GraphDataSetImpl[0];

        private ChartDataSetImpl() {
        }

        /**
         * Get the number of graphs we have.
         *
         * @return The number of graphs we have.
         */
        public int getGraphCount() {
            int ii = 0;
            // Stops at the first missing series select, so graphs after a gap are ignored.
            while (tag.containsAttribute(ChartTag.indexProperty("graph{0}-series-select", ii)))
                ii++;

            return ii;
        }

        private void addGraph(int graphIndex, DataSourceIterator iterator) {
            // create the new variable-length array.
            GraphDataSetImpl[] dta = new GraphDataSetImpl[graphSets.length + 1];
            System.arraycopy(graphSets, 0, dta, 0, graphSets.length);
            dta[dta.length - 1] = new GraphDataSetImpl(iterator, graphIndex);
            graphSets = dta;
        }

        /**
         * Cache the data to memory. This also closes the data iterators of the graphs.
         *
         */
        public void cacheData() {
            for (int ii = 0; ii < graphSets.length; ii++)
                graphSets[ii].cache();
        }

        public void rewindCache() {
            for (int ii = 0; ii < graphSets.length; ii++)
                graphSets[ii].rewind();
        }

        public ChartGraph[] graphs() {
            // Returns the internal array, so callers see every graph added so far.
            return graphSets;
        }

        public void close() {
            // Close errors on each graph are ignored, so one failure does not stop the rest from
            // closing.
            for (int ii = 0; ii < graphSets.length; ii++)
                graphSets[ii].closeIterator();
        }

    }
}
