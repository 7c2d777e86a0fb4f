/*
 * Rewrites a chart's DrawingML XML so that its series read their data from a newly created data
 * worksheet instead of literal values. populateChartData drives the work. It names the sheet,
 * copies series orders from the XML into the data set, and flattens the data set into GraphData
 * through buildPointMatrix and collectGraphData. It then clones or removes c:ser elements until
 * their count matches the data, groups series by the horizontal axis they use, and strips literal
 * caches. Finally, for each axis group, writeAxisData writes an X column plus value and error-bar
 * columns and rewrites every c:f formula and cached point. Series elements are matched to data
 * series only by document position, so each step walks "//c:ser" in step with the graphs and their
 * series, and sheetIndex is the only state kept between calls.
 */
package net.evsavo.chart.chartml;

import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartDataSources.DataSource;
import net.evsavo.chart.chartml.ChartDataSources.ErrorBarSource;
import net.evsavo.chart.chartml.ChartDataSources.PointValueSource;
import net.evsavo.chart.chartml.ChartDataSources.XValueSource;
import net.evsavo.chart.chartml.ChartTypes.GraphData;
import net.evsavo.chart.chartml.ChartTypes.PointData;
import net.evsavo.chart.chartml.ChartTypes.SeriesData;
import net.evsavo.chart.chartml.ChartTypes.TypeInfo;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.TextBody;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.CellReferences;
import net.evsavo.util.Pair;
import net.evsavo.util.TextUtils;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtils;

/**
 * Writes the data of a chart to a data worksheet and points the series references in the chart XML at it.
 */
public class ChartDataSheetWriter
{
    /**
     * Incremented per call, so each chart populated by one writer gets its own sheet, such as
     * Evsavo_ChartData_1, then _2.
     */
    private int sheetIndex = 1;
    /**
     * XPath template in which each %1$s is replaced by an axis id. It selects a category, date,
     * series or value axis with that id whose position is bottom or top, which marks it as the
     * horizontal axis. The leading // makes it search the whole document even when it is evaluated
     * relative to a series node.
     */
    private static final String axisSelectPath = "//c:plotArea/c:catAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | //c:plotArea/c:dateAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | //c:plotArea/c:serAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | //c:plotArea/c:valAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')]";

    /**
     * Writes the chart data to a new data worksheet and updates the chart XML to reference it.
     * @param chart Chart to modify.
     * @throws IllegalArgumentException If the axis of a series can't be found in the chart XML.
     */
    public void populateChartData(ElementChart chart) throws IllegalArgumentException
    {
        // The cast requires the chart's tag to be a ChartTag; any other tag type throws
        // ClassCastException here.
        ChartTag tag = (ChartTag) chart.getTag();

        // Post-increment: the first call on a writer uses 1 and the next uses 2, so sheet names
        // within one writer never repeat.
        String sheetName = "Evsavo_ChartData_" + (sheetIndex++);
        chart.setDataSheetName(sheetName);

        // The XML is parsed once. Every later edit goes to this document, which is serialized back
        // into the chart only at the end.
        XmlDocument docChart = XmlDocument.parse(chart.getChartXml());
        // Must run before collectGraphData, which copies each series' getOrder into
        // SeriesData.order, the value sortGraphsByOrder later reads.
        setSeriesOrders(docChart, chart.getChartData());
        List<GraphData> graphData = collectGraphData(chart.getChartData());

        // Must run before buildChartInfo and writeAxisData. Both call next() on the c:ser list
        // once per data series, so the XML has to hold at least that many elements, or the
        // iterator would run out.
        adjustSeriesElements(docChart, graphData, tag);
        ChartInfo info = buildChartInfo(graphData, docChart);

        // Starts empty. Each writeAxisData call appends its own block of rows below the rows
        // already present.
        ElementTable dataWorksheet = new ElementTable();
        chart.setDataWorksheet(dataWorksheet);

        // Remove the literal cat/val data from all series.
        NodeList listSeriesElements = docChart.selectNodes(ChartTypes.chartNamespace, "//c:ser");
        Iterator it = listSeriesElements.iterator();
        while (it.hasNext())
        {
            // Only the reference elements (strRef, numRef, multiLvlStrRef) stay, and writeAxisData
            // rewrites those or creates new ones.
            TextBody serElement = (TextBody) it.next();
            serElement.removeNodes(ChartTypes.chartNamespace, "c:cat/c:strLit | c:cat/c:numLit | c:val/c:strLit | c:val/c:numLit");
        }

        // Each call starts its block at the table's current row count and walks every series
        // again. A later group therefore rewrites the references that an earlier group set on the
        // same c:ser.
        for (AxisGroup axisOn : info.axisGroups)
            writeAxisData(sheetName, docChart, graphData, axisOn, info.seriesTypes, dataWorksheet);

        // The cached rendering is invalidated because the XML is replaced; the serialized document
        // is stored and the chart is flagged modified.
        chart.getRenderCache().invalidate();
        chart.setChartXml(docChart.toXml(false));
        chart.setModified(true);
    }

    /**
     * Reads the "order" of each series in the chart XML and sets it on the matching series data.
     * @param chartXml The chart xml in an XmlDocument.
     * @param chartData The chart data whose series get the order.
     * @throws IllegalArgumentException If an order value is not a number.
     */
    private void setSeriesOrders(XmlDocument chartXml, IChartDataSet chartData) throws IllegalArgumentException
    {
        // List in data-set order; the n-th series is paired with the n-th c:ser in document order.
        List<IChartSeries> seriesArray = chartData.getAllSeriesData();
        int index = 1;

        for (IChartSeries serOn : seriesArray)
        {
            // XPath positions are 1-based, so index starts at 1. The parentheses make [n] select
            // the n-th c:ser in the whole document rather than the n-th child of each parent.
            TextBody orderNode = (TextBody)chartXml.selectSingleNode(ChartTypes.chartNamespace, "(//c:ser)[" + index + "]/c:order");
            // A series with no c:order, or with no c:ser at its position, keeps its current order.
            if (orderNode != null)
            {
                // A val that is not an integer throws NumberFormatException, which is an
                // IllegalArgumentException.
                int order = Integer.parseInt(orderNode.getAttribute("val"));
                serOn.setOrder(order);
            }
            ++index;
        }
    }

    /**
     * Helper struct to package info about the chart.
     */
    private static class ChartInfo
    {
        /**
         * One entry per distinct horizontal axis; a series' axis index from buildChartInfo is a
         * position in this list.
         */
        List<AxisGroup> axisGroups = new ArrayList<>();
        /**
         * One entry per data series in document order, holding the local name of the chart-type
         * element that contains the c:ser, such as barChart.
         */
        List<SeriesType> seriesTypes = new ArrayList<>();
    }

    /**
     * Modify the chart XML as necessary to reflect the number of series as specified in the "series-per-graph" tag
     * attribute.
     * @param docChart The chart XML, which is modified.
     * @param graphs The graph data describing the chart.
     * @param tag The ChartTag for the chart, where we grab the series-per-graph attribute value.
     */
    private void adjustSeriesElements(XmlDocument docChart, List<GraphData> graphs, ChartTag tag)
    {
        // Stays empty when the attribute is missing or not wrapped in brackets; every graph then
        // takes the default branch below.
        List<Integer> numSeriesPerGraph = new ArrayList<>();
        String str = tag.getAttribute("series-per-graph");

        // Expects a bracketed list such as "[2,3]", one count per graph in graph order.
        if (!TextUtils.isNullOrEmpty(str) && (str.charAt(0) == '[') && (str.charAt(str.length() - 1) == ']'))
        {
            // An empty token, as in "[2,,3]", is skipped. A token with spaces such as " 3" makes
            // parseInt throw NumberFormatException.
            String[] nums = str.substring(1, str.length() - 1).split(",");
            for (String numOn : nums)
                if (numOn.length() > 0)
                    numSeriesPerGraph.add(Integer.parseInt(numOn));
        }

        NodeList listSeriesElements = docChart.selectNodes(ChartTypes.chartNamespace, "//c:ser");
        // Running count of c:ser elements. It is updated on every removal and insertion because
        // the NodeList is not queried again.
        int numChartSeriesElements = listSeriesElements.getLength();
        // indexChartSeries is the 0-based position of the current graph's first c:ser; it assumes
        // that all earlier graphs' elements already match their series counts.
        int indexChartSeries = 0, numDataSeries = 0;
        boolean adjustSeriesIndexes = false;

        for (int indexGraph = 0; indexGraph < graphs.size(); ++indexGraph)
        {
            GraphData graphData = graphs.get(indexGraph);
            numDataSeries += graphData.series.size();
            int numAddSeriesElements, removeElementsOffset, addElementsOffset;

            if (numSeriesPerGraph.size() <= indexGraph)
            {
                // Default case: elements are only added, and only as many as the graph needs
                // beyond those remaining from its start. For example, with 5 elements, start 3 and
                // 4 series, 4-(5-3)=2 clones of the last c:ser are added after it.
                numAddSeriesElements = Math.max(0, graphData.series.size() - (numChartSeriesElements - indexChartSeries));
                removeElementsOffset = numChartSeriesElements;
                addElementsOffset = numChartSeriesElements;
                Assertions.trapIf(numAddSeriesElements < 0); // can't be negative here.
            }
            else
            {
                // With an explicit count the difference may be negative, meaning elements are
                // removed. For example, a template count of 3 with 5 data series gives 2 clones.
                numAddSeriesElements = graphData.series.size() - numSeriesPerGraph.get(indexGraph);
                // 1-based XPath position of this graph's last template element, clamped to the
                // number of elements present. With start 0 and count 3 it is position 3.
                addElementsOffset = Math.min(numChartSeriesElements, indexChartSeries + numSeriesPerGraph.get(indexGraph));
                // Removal starts right after this graph's data series. With start 0, 2 data series
                // and a template count of 4, numAdd is -2, and position 3 is removed twice.
                removeElementsOffset = Math.max(0, indexChartSeries + graphData.series.size());
            }

            // Advanced before the edits below; the offsets above were already computed from the
            // old start.
            indexChartSeries += graphData.series.size();

            if (numAddSeriesElements != 0)
            {
                // After clones or removals the idx and order values are no longer contiguous, so
                // they are renumbered at the end.
                adjustSeriesIndexes = true;

                if (numAddSeriesElements < 0)
                    while (numAddSeriesElements++ < 0)
                    {
                        // The 0-based offset plus 1 gives the XPath position. The same position is
                        // removed each time because later elements shift down into it.
                        XmlNode serNode = docChart.selectSingleNode(ChartTypes.chartNamespace, "(//c:ser)[" + (removeElementsOffset + 1) + "]");
                        serNode.remove();
                        --numChartSeriesElements;
                    }
                else
                    while (numAddSeriesElements-- > 0)
                    {
                        // The same source element is cloned on every pass. Each copy is inserted
                        // right after it, so all copies sit between the source and the following
                        // series.
                        TextBody srcElement = (TextBody) docChart.selectSingleNode(ChartTypes.chartNamespace, "(//c:ser)[" + addElementsOffset + "]");
                        TextBody copyElement = srcElement.cloneElement();
                        ((TextBody)srcElement.getParent()).insertAfter(srcElement, copyElement);
                        // Keeps the count in step with the document, because later positions and
                        // the orphan loop rely on it.
                        ++numChartSeriesElements;
                    }
            }
        }

        // original chart XML may have more series elements than we have data for series; remove the orphaned series.
        while (numChartSeriesElements > numDataSeries)
        {
            // Removes the last c:ser each time until the element count equals the total number of
            // data series.
            XmlNode serNode = docChart.selectSingleNode(ChartTypes.chartNamespace, "(//c:ser)[" + numChartSeriesElements + "]");
            serNode.remove();
            --numChartSeriesElements;
        }

        // Renumbering happens only when a graph needed clones or removals. Trimming trailing
        // orphans alone leaves the remaining idx and order values as they were.
        if (adjustSeriesIndexes)
        {
            int index = 0;
            // renumber idx and order of all series.
            listSeriesElements = docChart.selectNodes(ChartTypes.chartNamespace, "//c:ser");
            Iterator it = listSeriesElements.iterator();
            while (it.hasNext())
            {
                // Every c:ser must have c:idx and c:order children; the results are used without a
                // null check.
                TextBody element, serElement = (TextBody) it.next();
                element = (TextBody) serElement.selectSingleNode(ChartTypes.chartNamespace, "c:idx");
                // idx and order are set to the same value, counting from 0 in document order.
                String strIndex = Integer.toString(index);
                element.setAttribute("val", strIndex);
                element = (TextBody) serElement.selectSingleNode(ChartTypes.chartNamespace, "c:order");
                element.setAttribute("val", strIndex);
                ++index;
            }
        }
    }

    /**
     * Scan chart XML and chart data and build axes and series type information.
     * @param graphs The graph data describing the chart.
     * @param docChart The chart XML.
     * @return The chart info structure containing axes and series type info.
     */
    private ChartInfo buildChartInfo(List<GraphData> graphs, XmlDocument docChart)
    {
        ChartInfo info = new ChartInfo();
        // Maps an axis id to its index in info.axisGroups; the first series found on an axis fixes
        // that index.
        Map<String, Integer> axisIndexById = new HashMap<>();
        NodeList listSeriesElements = docChart.selectNodes(ChartTypes.chartNamespace, "//c:ser");
        // One iterator is shared across all graphs, so the n-th data series overall is paired with
        // the n-th c:ser.
        Iterator itSeriesElements = listSeriesElements.iterator();

        for (GraphData graph : graphs)
        {
            for (int indexSeries = 0; indexSeries < graph.series.size(); ++indexSeries)
            {
                TextBody serElement = (TextBody) itSeriesElements.next();
                // The local name of the parent chart-type element, such as lineChart, is the key
                // into ChartTypes.typeInfos and into seriesTypes.
                String seriesType = serElement.getParent().getLocalName();
                info.seriesTypes.add(new SeriesType(seriesType));

                // The name must be a key of typeInfos; nodeInfo is used without a null check.
                TypeInfo nodeInfo = ChartTypes.typeInfos.get(seriesType);
                int index;

                if (nodeInfo.usesAxis())
                {
                    String select, axisId = null;
                    // c:axId elements belong to the chart-type element, so all series in it share
                    // the same candidate axis ids.
                    Iterator it = serElement.getParent().selectNodes(ChartTypes.chartNamespace, "c:axId").iterator();
                    while (it.hasNext())
                    {
                        String id = ((TextBody) it.next()).getAttribute("val");
                        select = String.format(axisSelectPath, id);
                        // axisSelectPath matches only bottom or top axes, so the first id that
                        // resolves is taken as this series' horizontal axis.
                        XmlNode axisElement = serElement.selectSingleNode(ChartTypes.chartNamespace, select);
                        if (axisElement != null)
                        {
                            axisId = id;
                            break;
                        }
                    }
                    if (axisId == null)
                        throw new IllegalArgumentException("Cannot find axis for series in chart");

                    // A new axis id receives the next free index, which equals the current number
                    // of groups.
                    if (!axisIndexById.containsKey(axisId))
                        axisIndexById.put(axisId, info.axisGroups.size());

                    index = axisIndexById.get(axisId);
                }
                else
                    index = 0;

                // A group is created only when the index is past the end; it keeps the graph of
                // the series that first reached it. If group 0 already exists, a non-axis series
                // adds nothing.
                if (info.axisGroups.size() <= index)
                    info.axisGroups.add(new AxisGroup(graph));
            }
        }
        return info;
    }

    /**
     * Write the series axis data, in the form of values and references, to the chart XML and to the data worksheet.
     * @param sheetName Name of sheet containing our data to place in the chart;  placed on this sheet at most one
     *                  column beyond given or original data and written in rows directly below existing content.
     * @param docChart The chart xml in an XmlDocument.
     * @param graphs The GraphData objects for the chart, describing the data series to be repopulated.
     * @param axisOn The axis being populated.
     * @param seriesInfo The chart.xml-based name of all series data.
     * @param dataWorksheet The content for "sheetName" -- likely empty.
     */
    private void writeAxisData(String sheetName, XmlDocument docChart, List<GraphData> graphs, AxisGroup axisOn,
                               List<SeriesType> seriesInfo, ElementTable dataWorksheet)
    {
        // The block starts after any rows already written, so the blocks for successive axis
        // groups stack downward.
        int indexRowStart = dataWorksheet.getRowCount();
        // Header row: an empty top-left cell, with series titles appended to its right.
        dataWorksheet.addRow(new ElementRow());
        dataWorksheet.getLastRow().addCell(new ElementCell(null));
        int dataType = axisOn.graphData.xType();
        // The cast requires xValues to be an ArrayList, which collectGraphData provides.
        ArrayList realXVals = (ArrayList) axisOn.graphData.xValues;

        // date X values: sort them and turn off the automatic date axis.
        if (dataType == 3)
        {
            // Cloned so that the shared xValues list, which other graphs and XValueSource also
            // read, keeps its original order.
            ArrayList sortedXVals = (ArrayList)realXVals.clone();
            // Natural ordering, so every X value must be Comparable with the others.
            Collections.sort(sortedXVals);
            realXVals = sortedXVals;

            // Only the first c:auto found under a dateAx is changed.
            XmlNode autoAxis = docChart.selectSingleNode(ChartTypes.chartNamespace, "//c:chartSpace//c:chart//c:plotArea//c:dateAx//c:auto");
            if (autoAxis != null)
                if (autoAxis instanceof TextBody)
                    ((TextBody) autoAxis).setAttribute("val", "0");
        }

        // Duplicates are dropped and the first occurrence kept, so [1,2,2,3] becomes [1,2,3] with
        // one row each. Duplicates can come from xy graphs with markers, which buildPointMatrix
        // lets keep repeated X values.
        ArrayList uniqueXVals = new ArrayList<>();
        for (Object xValue : realXVals)
            if (!uniqueXVals.contains(xValue))
                uniqueXVals.add(xValue);
        realXVals = uniqueXVals;

        // Row indexRowStart+1+i holds the i-th distinct X value in column 0.
        for (Object xValue : realXVals)
        {
            ElementRow row = new ElementRow();
            dataWorksheet.addRow(row);
            row.addCell(new ElementCell(EvsavoWrapper.unbox(xValue)));
        }
        // The header row holds only its first cell here, so the result is 0 and series columns
        // begin at 1.
        int indexColumnMax = dataWorksheet.getRow(indexRowStart).getCellCount() - 1; // metric assumes we have a column in the first row.

        NodeList listSeriesElements = docChart.selectNodes(ChartTypes.chartNamespace, "//c:ser");
        Iterator itSeriesElements = listSeriesElements.iterator();
        // The sorted graphs' series are paired with c:ser elements in document order through
        // itSeriesElements.
        List<GraphData> sortedGraphData = sortGraphsByOrder(graphs);
        int indexSeries = 0;

        for (int indexGraphData = 0; indexGraphData < sortedGraphData.size(); ++indexGraphData)
        {
            GraphData graphData = sortedGraphData.get(indexGraphData);
            for (int indexSeriesData = 0; indexSeriesData < graphData.series.size(); ++indexSeriesData)
            {
                SeriesData seriesData = graphData.series.get(indexSeriesData);
                TextBody seriesElement = (TextBody) itSeriesElements.next();

                // Each series begins just past the widest column used so far. The title lands in
                // that same column because the padding loop below keeps the header row
                // indexColumnMax+1 cells wide.
                int indexColumnStart = indexColumnMax + 1;
                dataWorksheet.getRow(indexRowStart).addCell(new ElementCell(seriesData.title));

                // Write the series values to the data worksheet rows.
                for (int ptInd = 0; ptInd < seriesData.points.size(); ++ptInd)
                {
                    PointData plotPointData = seriesData.points.get(ptInd);
                    // A null entry means this series has no point at that X; its row stays short
                    // here and is padded below.
                    if (plotPointData != null && plotPointData.values != null && plotPointData.values.size() != 0)
                    {
                        // values[0] is the point's X. Its position in the deduplicated list picks
                        // the row, which relies on that X being present in realXVals.
                        int index = realXVals.indexOf(plotPointData.values.get(0));
                        ElementRow row = dataWorksheet.getRow(indexRowStart + index + 1);
                        // values 1 to n-1 go into consecutive columns; for example, [x, y, size]
                        // with start 1 puts y in column 1 and size in column 2.
                        for (int indexPoint = 1; indexPoint < plotPointData.values.size(); ++indexPoint)
                            addRowCell(row, indexColumnStart + indexPoint - 1, plotPointData.values.get(indexPoint));
                        // The last value column is start + (size - 1) - 1; for [x, y] at start 1
                        // that is column 1.
                        indexColumnMax = Math.max(indexColumnMax, indexColumnStart + plotPointData.values.size() - 2);

                        if (plotPointData.hasErrorBars())
                        {
                            // Error values go right after the value columns: the upper one at
                            // offset and the lower one at offset + 1.
                            int offset = indexColumnStart + plotPointData.values.size() - 1;
                            addRowCell(row, offset, plotPointData.errUp);
                            addRowCell(row, offset + 1, plotPointData.errDown);
                            indexColumnMax = Math.max(indexColumnMax, offset + 1);
                        }
                    }
                }

                ElementRow row; // make sure each row has a cell in every column of the range.
                // Covers the header row plus one row per distinct X, inclusive, so every row in
                // the block has the same width.
                for (int index = indexRowStart; index <= (indexRowStart+realXVals.size()); ++index)
                {
                    row = dataWorksheet.getRow(index);
                    while (row.getCellCount() <= indexColumnMax)
                        row.addCell(new ElementCell(null));
                }

                // Go and fix up all the references to the data worksheet.
                TextBody txFormulaElement = (TextBody) seriesElement.selectSingleNode(ChartTypes.chartNamespace, "c:tx");
                if (txFormulaElement != null)
                {
                    // set formula references to the given sheet
                    TextBody formulaElement = (TextBody) txFormulaElement.selectSingleNode(ChartTypes.chartNamespace, "*/c:f");
                    // The series name reference points at the header cell that holds this series'
                    // title.
                    if (formulaElement != null)
                        formulaElement.setText(CellReferences.cell(sheetName, indexRowStart, indexColumnStart));

                    // set values for references to the given sheet
                    if (!TextUtils.isNullOrEmpty(seriesData.title))
                    {
                        // Accepts either a cached value nested under the reference or a c:v
                        // directly under c:tx.
                        TextBody valueElement = (TextBody) txFormulaElement.selectSingleNode(ChartTypes.chartNamespace, "*/*/*/c:v | c:v");

                        if (valueElement == null)
                            valueElement = txFormulaElement.appendElement(ChartTypes.chartNamespace, "c:v");

                        valueElement.setText(seriesData.title);
                    }
                }
                else
                    Assertions.trap();

                final String xpathSearch = "c:cat/c:strRef | c:cat/c:numRef | c:cat/c:multiLvlStrRef | c:val/c:numRef | c:xVal/c:strRef | c:xVal/c:numRef | c:xVal/c:multiLvlStrRef | c:yVal/c:numRef | c:bubbleSize/c:numRef";
                NodeList list = seriesElement.selectNodes(ChartTypes.chartNamespace, xpathSearch);
                Iterator itRef = list.iterator();
                // X references start in column 0 at the first data row of this block.
                PointInt ptSheet = new PointInt(0, indexRowStart + 1);
                // Takes the first reference from itRef for the X data, using the type's first data
                // name when a new reference must be created. writeNulls is true, so missing X
                // values become empty strings. The returned map from X value to cache idx is
                // passed on to the Y and error-bar writes.
                Map<Object, Integer> xValsToIndex = writeReferenceData(sheetName, seriesElement, itRef, ptSheet,
                        new XValueSource(graphData.xValues),  ChartTypes.typeInfos.get(seriesInfo.get(indexSeries).chartType).dataNames()[0],
                        graphData.columnMetas[1].isNumberOrDate(), true, null);

                if (seriesData.hasErrorBars())
                {
                    TextBody elemErrBars = (TextBody) seriesElement.selectSingleNode(ChartTypes.chartNamespace, "c:errBars");

                    if (elemErrBars != null)
                    {
                        TextBody elem;
                        // The c:errBarType value comes from which directions exist: both, plus
                        // only, or minus only.
                        boolean plus = seriesData.hasPlusError(), minus = seriesData.hasMinusError();

                        elem = (TextBody) elemErrBars.selectSingleNode(ChartTypes.chartNamespace, "c:errBarType");
                        if (elem == null)
                        {
                            Assertions.trap();
                            elem = elemErrBars.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:errBarType");
                        }
                        Assertions.trapIf(!plus || !minus);
                        elem.setAttribute("val", (plus && minus) ? "both" : (plus ? "plus" : "minus"));

                        elem = (TextBody) elemErrBars.selectSingleNode(ChartTypes.chartNamespace, "c:errValType");
                        if (elem == null)
                        {
                            Assertions.trap();
                            elem = elemErrBars.insertElement(1, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:errValType");
                        }
                        // "cust" makes the error values come from the plus and minus references
                        // written below.
                        elem.setAttribute("val", "cust");

                        // Value columns span start to start+pointCount-2, so error columns begin
                        // at start+pointCount-1. This matches the worksheet writes above when
                        // values.size() equals pointCount.
                        int offset = indexColumnStart + seriesData.pointCount - 1;

                        // Add +/- elements to errBars element if necessary.
                        TextBody elemSpPr = (TextBody) elemErrBars.selectSingleNode(ChartTypes.chartNamespace, "c:spPr");
                        if (plus)
                        {
                            if (elemErrBars.selectSingleNode(ChartTypes.chartNamespace, "c:plus") == null)
                            {
                                if (elemSpPr == null)
                                {
                                    Assertions.trap();
                                    elemErrBars.appendElement(ChartTypes.chartNamespace, "c:plus");
                                }
                                else
                                    elemErrBars.insertElementBefore(elemSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plus");
                            }

                            // The old numRef is removed so that writeReferenceData, called with a
                            // null iterator, appends a fresh numRef under c:plus.
                            elemErrBars.removeNodes(ChartTypes.chartNamespace, "c:plus/c:numRef");
                            // writeNulls is false, so points without an error value get no c:pt;
                            // isNumOrDate is true, so a numRef is created.
                            writeReferenceData(sheetName, elemErrBars, null, new PointInt(offset, indexRowStart + 1),
                                    new ErrorBarSource(seriesData.points, -1), "plus", true, false, xValsToIndex);
                        }
                        if (minus)
                        {
                            if (elemErrBars.selectSingleNode(ChartTypes.chartNamespace, "c:minus") == null)
                            {
                                if (elemSpPr == null)
                                {
                                    Assertions.trap();
                                    elemErrBars.appendElement(ChartTypes.chartNamespace, "c:minus");
                                }
                                else
                                    elemErrBars.insertElementBefore(elemSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minus");
                            }

                            elemErrBars.removeNodes(ChartTypes.chartNamespace, "c:minus/c:numRef");
                            writeReferenceData(sheetName, elemErrBars, null, new PointInt(offset + 1, indexRowStart + 1),
                                    new ErrorBarSource(seriesData.points, -1), "minus", true, false, xValsToIndex);
                        }
                        else
                            Assertions.trap();
                    }
                }
                // Starts at 1 because value 0 is X. Each further value column gets the next
                // reference from itRef, in the order the XPath union returned them.
                for (int indexPlotPoints = 1; indexPlotPoints < seriesData.pointCount; ++indexPlotPoints)
                {
                    final int finalIndexPlotPoints = indexPlotPoints;
                    writeReferenceData(sheetName, seriesElement, itRef, new PointInt(indexColumnStart + indexPlotPoints - 1, indexRowStart + 1),
                            new PointValueSource(seriesData.points, finalIndexPlotPoints),
                            ChartTypes.typeInfos.get(seriesInfo.get(indexSeries).chartType).dataNames()[indexPlotPoints],
                            graphData.columnMetas[indexPlotPoints + 1].isNumberOrDate(), false, xValsToIndex);
                }
                // indexSeries indexes seriesInfo, which is in c:ser document order.
                ++indexSeries;
            }
        }
    }

    /**
     * Helper to sort the graphs by the smallest order of their series.
     * @param graphs Incoming unsorted graph data.
     * @return Sorted graph data.
     */
    private List<GraphData> sortGraphsByOrder(List<GraphData> graphs)
    {
        // The key is the graph's smallest series order. Two graphs with the same smallest order
        // share a key, so the later put replaces the earlier graph.
        Map<Integer, GraphData> sortedGraphDataMap = new LinkedHashMap<>();
        for (int indexGraphData = 0; indexGraphData < graphs.size(); ++indexGraphData)
        {
            GraphData graphData = graphs.get(indexGraphData);
            // A graph with no series keeps the key Integer.MAX_VALUE and sorts last.
            int smallestOrderIndex = Integer.MAX_VALUE;
            for (int indexSeriesData = 0; indexSeriesData < graphData.series.size(); ++indexSeriesData)
            {
                SeriesData seriesData = graphData.series.get(indexSeriesData);
                if (seriesData.order < smallestOrderIndex)
                    smallestOrderIndex = seriesData.order;
            }
            sortedGraphDataMap.put(smallestOrderIndex, graphData);
        }

        // Sorts ascending by key. For example, graphs with orders {3,4} and {0,1,2} get keys 3 and
        // 0, so the second graph comes first.
        sortedGraphDataMap = sortedGraphDataMap.entrySet().stream()
                .sorted(Map.Entry.<Integer, GraphData>comparingByKey())
                .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue(),
                        (oldValue, newValue) -> oldValue, LinkedHashMap::new));

        List<GraphData> sortedGraphData = new ArrayList<>();
        for(Integer key : sortedGraphDataMap.keySet())
            sortedGraphData.add(sortedGraphDataMap.get(key));
        return sortedGraphData;
    }

    /**
     * Puts a value at one column of a row, padding with empty cells when the row is shorter; an
     * existing cell at that column is overwritten. For example, a 2-cell row with indexCell 4 is
     * padded to 4 cells, and then the value is appended as cell 4.
     */
    private void addRowCell(ElementRow row, int indexCell, Object plotPoint)
    {
        // Pads until the cell count equals indexCell, so the append below lands exactly at
        // indexCell.
        while (indexCell > row.getCellCount())
        {
            Assertions.trap();
            row.addCell(new ElementCell(null));
        }

        // Unboxed before storing, matching how the X cells are written.
        Object val = EvsavoWrapper.unbox(plotPoint);
        if (indexCell >= row.getCellCount())
            row.addCell(new ElementCell(val));
        else
        {
            Assertions.trap(); // pointer content should assure appropriate slot is null or matches.
            row.getCell(indexCell).setValue(val);
        }
    }

    /**
     * Points a series reference at the data worksheet and rewrites its cached values.
     * @return The map of X values to their index in the cache.
     */
    private Map<Object, Integer> writeReferenceData(String sheetName, TextBody seriesElement, Iterator itRef, PointInt ptSheet,
                                         DataSource data, String axisDataName, boolean isNumOrDate, boolean writeNulls, Map<Object, Integer> xValToIndex)
    {
        // For X data the cache holds each distinct value once with sequential idx; for other data
        // each point's idx is looked up from its X in xValToIndex.
        boolean isXVals = "xVal".equals(axisDataName) || "cat".equals(axisDataName);
        TextBody refElement = null;
        // Uses the next existing reference from the series if there is one. Otherwise it creates a
        // numRef or strRef under the child named by axisDataName. If that child is missing as
        // well, nothing is written and the map is returned unchanged, possibly null.
        if ((itRef != null) && itRef.hasNext())
            refElement = (TextBody) itRef.next();
        else
        {
            TextBody catElement = (TextBody) seriesElement.selectSingleNode(ChartTypes.chartNamespace, "c:" + axisDataName);
            if (catElement != null)
            {
                String refName = isNumOrDate ? "c:numRef" : "c:strRef";
                refElement = catElement.appendElement(ChartTypes.chartNamespace, refName);
            }
        }

        if (refElement != null)
        {
            TextBody formulaElement = (TextBody) refElement.selectSingleNode(ChartTypes.chartNamespace, "c:f");
            if (formulaElement == null)
                formulaElement = refElement.appendElement(ChartTypes.chartNamespace, "c:f");

            // A single-column range from ptSheet down count rows; for example, x 0, y 1 and count
            // 3 covers rows 1 to 3 of column 0.
            formulaElement.setText(CellReferences.range(sheetName, ptSheet.getY(), ptSheet.getX(), ptSheet.getY() + data.count() - 1, ptSheet.getX()));

            TextBody cacheElement = (TextBody) refElement.selectSingleNode(ChartTypes.chartNamespace, "c:strCache | c:numCache");
            if (cacheElement == null)
                cacheElement = refElement.appendElement(ChartTypes.chartNamespace, refElement.getLocalName().equals("numRef") ? "c:numCache" : "c:strCache");

            TextBody countElement = (TextBody) cacheElement.selectSingleNode(ChartTypes.chartNamespace, "c:ptCount");
            if (countElement == null)
                countElement = cacheElement.appendElement(ChartTypes.chartNamespace, "c:ptCount");

            // ptCount is the full data count, including nulls and duplicates that are skipped
            // below and get no c:pt.
            countElement.setAttribute("val", Integer.toString(data.count()));

            cacheElement.removeNodes(ChartTypes.chartNamespace, "c:pt");

            // The X call creates the map; later calls for the same series receive it and only read
            // from it.
            if (xValToIndex == null)
                xValToIndex = new HashMap<>();

            // index walks every data entry, while idx counts only the c:pt elements actually
            // written.
            for (int idx = 0, index = 0; index < data.count(); ++index)
            {
                Object point = EvsavoWrapper.unbox(data.get(index));
                if (point == null)
                    if (writeNulls)
                        point = "";
                    else
                        continue;

                // Repeated X values are skipped so each X appears once; for example, X values
                // [5,7,5] map 5 to 0 and 7 to 1.
                if (isXVals)
                    if (xValToIndex.containsKey(point))
                        continue;
                    else
                        xValToIndex.put(point, idx);

                TextBody ptElement = cacheElement.appendElement(ChartTypes.chartNamespace, "c:pt");
                if (isXVals)
                    ptElement.setAttribute("idx", Integer.toString(idx));
                else
                {
                    // The point's X value is looked up in the map; if it is not found, the c:pt is
                    // written without an idx attribute.
                    Object xVal = EvsavoWrapper.unbox(((PointValueSource)data).xValue(index));
                    if (xValToIndex.containsKey(xVal))
                        ptElement.setAttribute("idx", Integer.toString(xValToIndex.get(xVal)));
                }

                TextBody valueElement = ptElement.appendElement(ChartTypes.chartNamespace, "c:v");
                // A date is written as short-style text in a strCache and as an Excel serial
                // number in a numCache.
                if (point instanceof DateTimeValue)
                {
                    if (cacheElement.getLocalName().equals("strCache"))
                        valueElement.setText(((DateTimeValue)point).format(FormatStyle.SHORT));
                    else
                        valueElement.setText(Double.toString(((DateTimeValue)point).toExcelDate(true)));
                }
                else if (point==null)
                    ;
                else
                    valueElement.setText(point.toString());
                ++idx;
            }
        }
        return xValToIndex;
    }

    /**
     * Turns an Excel chart type name into its TypeInfo through two maps. xlTypeKeys gives the
     * chart.xml type key, and typeInfos gives the info for that key. A missing entry in either map
     * throws IllegalArgumentException naming the value.
     */
    public static TypeInfo lookupChartType(String xlChartType)
    {
        if (!ChartTypes.xlTypeKeys.containsKey(xlChartType))
            throw new IllegalArgumentException("Unrecognized XlChartType " + xlChartType);

        String key = ChartTypes.xlTypeKeys.get(xlChartType);
        if (!ChartTypes.typeInfos.containsKey(key))
            throw new IllegalArgumentException("Unrecognized chart.xml type " + key);

        return ChartTypes.typeInfos.get(key);
    }

    /**
     * One per distinct horizontal axis; its graph's X values fill the rows of that axis's block.
     */
    private static final class AxisGroup
    {
        final GraphData graphData;

        /**
         * Constructor used when inferring graphs from chart data.
         */
        public AxisGroup(GraphData graphData)
        {
            this.graphData = graphData;
        }
    }

    /**
     * Local name of the chart-type element that contains one c:ser.
     */
    private static final class SeriesType
    {
        final String chartType;

        public SeriesType(String chartType)
        {
            this.chartType = chartType;
        }
    }

    /**
     * Collate the given graph structures for the purposes of populating the chart XML.
     * @param chartdata Content of the Excel chart graph.
     * @return The chart data as a list of information about the graphs in the chart.
     */
    public static List<GraphData> collectGraphData(IChartDataSet chartdata)
    {
        List<GraphData> allGraphs = new ArrayList<>();
        // Every graph on the same side shares this exact list instance as its xValues.
        List<Object> xValuesBottom = new ArrayList<>();
        List<Object> xValuesTop = new ArrayList<>();

        // first holds the top-axis X rows and second the bottom-axis rows; each row pairs an X
        // value with one point slot per series across all graphs.
        Pair<List<Pair<Object, List<IChartPlotPoint>>>, List<Pair<Object, List<IChartPlotPoint>>>> pMatrix = buildPointMatrix(chartdata);

        for (Pair<Object, List<IChartPlotPoint>> m : pMatrix.first)
            xValuesTop.add(m.first);

        for (Pair<Object, List<IChartPlotPoint>> m : pMatrix.second)
            xValuesBottom.add(m.first);

        // Must advance in the same graph and series order that buildPointMatrix used, so that
        // get(indexSeries) reads this series' slot.
        int indexSeries = 0; // index of the series across all graphs.
        for (IGraphDataSet graph : chartdata.graphs())
        {
            GraphData graphData = new GraphData();
            allGraphs.add(graphData);
            // Any side other than "top", including null, counts as bottom.
            boolean xBottom = !"top".equals(graph.getGraphXAxSide());
            graphData.xValues = xBottom ? xValuesBottom : xValuesTop;
            List<Pair<Object, List<IChartPlotPoint>>> xPoints = xBottom ? pMatrix.second : pMatrix.first;
            graphData.xAxisBottom = xBottom;
            graphData.yAxisLeft = !"right".equals(graph.getGraphYAxSide());
            graphData.fullType = graph.getGraphFullType();
            graphData.typeInfo = ChartTypes.lookupTypeInfo(graph.getGraphFullType());
            graphData.columnMetas = graph.getColumnMetaData();

            for (Iterator itSeries = graph.getSeries().iterator(); itSeries.hasNext(); )
            {
                IChartSeries series = (IChartSeries) itSeries.next();
                SeriesData seriesData = new SeriesData();
                seriesData.title = series.getTitle();
                seriesData.order = series.getOrder();
                graphData.addSeries(seriesData);

                // The point length comes from the first point; for points [x, y] it is 2. All
                // points of a series are taken to have this length.
                if (series.getPlotPoints().length > 0)
                    seriesData.pointCount = series.getPlotPoints()[0].getLength();
                else
                {
                    Assertions.trap();
                    seriesData.pointCount = 0;
                }
                // One slot per X on this graph's side, left null where the series has no point.
                seriesData.points = new ArrayList<>(Collections.nCopies(graphData.xValues.size(), null));

                for (int k = 0; k < graphData.xValues.size(); ++k)
                {
                    // Row k of the matrix, column indexSeries; buildPointMatrix padded every row
                    // so this index is in range.
                    IChartPlotPoint pt = xPoints.get(k).second.get(indexSeries);
                    if (pt != null)
                    {
                        List<Object> points = new ArrayList<>();
                        for (int i=0;i<pt.getLength();++i)
                        {
                            Object point = pt.getObject(i);
                            // Boxed the same way as the X keys in buildPointMatrix, so later
                            // equals and indexOf comparisons match.
                            points.add(EvsavoWrapper.box(point));
                        }
                        seriesData.points.set(k, new PointData(points, pt.getErrUp(), pt.getErrDown()));
                    }
                }
                ++indexSeries;
            }
        }
        return allGraphs;
    }

    /**
     * Given graphs data from a chart, generate a list of X values for the top and bottom X axes of the chart and a
     * sorted list of Y values for the same. This data will be used to populate the chart XML.
     * @param chartdata The original chart to read the graph data from.
     * @return A data structures containing the X and Y data for the two X axes.
     */
    private static Pair<List<Pair<Object, List<IChartPlotPoint>>>, List<Pair<Object, List<IChartPlotPoint>>>>
        buildPointMatrix(
            IChartDataSet chartdata)
    {
        List<Object> xValuesTop = new ArrayList<>();
        List<List<IChartPlotPoint>> yValuesTop = new ArrayList<>();
        List<Object> xValuesBottom = new ArrayList<>();
        List<List<IChartPlotPoint>> yValuesBottom = new ArrayList<>();
        boolean sortBottom = true, sortTop = true;
        int indexSeries = 0; // index of the series across all graphs.

        // Assemble the data structure containing all the X values in use in a chart with the corresponding Y values.
        for (IGraphDataSet graph : chartdata.graphs())
        {
            boolean xBottom = !"top".equals(graph.getGraphXAxSide());
            List<Object> xValues = xBottom ? xValuesBottom : xValuesTop;
            List<List<IChartPlotPoint>> yValues = xBottom ? yValuesBottom : yValuesTop;
            // Duplicate X values are kept only for xy graphs whose subtype contains "markers";
            // each such point gets its own row.
            boolean allowdups = "xy".equals(graph.getGraphBaseType()) && graph.getGraphSubtype().contains("markers");
            List<IChartPlotPoint> y = null;

            for (Iterator itSer = graph.getSeries().iterator(); itSer.hasNext(); )
            {
                IChartSeries ser = (IChartSeries) itSer.next();
                IChartPlotPoint[] points = ser.getPlotPoints();
                for (IChartPlotPoint point: points)
                {
                    // A point's first value is its X.
                    Object x = EvsavoWrapper.box(point.getObject(0));

                    // An existing X reuses its row. If one series repeats an X, its later point
                    // overwrites the earlier one in that slot.
                    if (!allowdups && xValues.contains(x))
                    {
                        y = yValues.get(xValues.indexOf(x));
                    }
                    else
                    {
                        xValues.add(x);
                        y = new ArrayList<>();
                        yValues.add(y);
                    }
                    // The row is padded up to this series' slot before it is set.
                    while (y.size() <= indexSeries)
                        y.add(null);
                    y.set(indexSeries, point);
                }
                // Counts series across all graphs, so the slot indexes are global.
                ++indexSeries;
            }

            // If any graph on a side has a type that does not sort by X, that whole side keeps its
            // first-seen order.
            TypeInfo nodeInfo = ChartTypes.typeInfos.get(ChartTypes.baseTypeKeys.get(graph.getGraphBaseType()));
            if (!nodeInfo.sortsByX())
                if (xBottom)
                    sortBottom = false;
                else
                    sortTop = false;
        }

        // Go through the values in the chart, making sure each list of Y values has an entry for every series.
        if (yValuesTop.size() > 0)
            for (List<IChartPlotPoint> y : yValuesTop)
                while (y.size() < indexSeries)
                    y.add(null);

        // Pads every row to the total series count, because collectGraphData reads slot
        // indexSeries for every row.
        if (yValuesBottom.size() > 0)
            for (List<IChartPlotPoint> y : yValuesBottom)
                while (y.size() < indexSeries)
                    y.add(null);

        // As a final step, package up the data into the desired structure.
        List<Pair<Object, List<IChartPlotPoint>>> valuesTop = new ArrayList<>();
        for (int i = 0; i < xValuesTop.size(); ++i)
            valuesTop.add(new Pair<>(xValuesTop.get(i), yValuesTop.get(i)));
        List<Pair<Object, List<IChartPlotPoint>>> valuesBottom = new ArrayList<>();
        for (int i = 0; i < xValuesBottom.size(); ++i)
            valuesBottom.add(new Pair<>(xValuesBottom.get(i), yValuesBottom.get(i)));

        // Sorting the pairs keeps each X together with its row of points.
        if (sortTop)
            valuesTop.sort(new XValueComparator());
        if (sortBottom)
            valuesBottom.sort(new XValueComparator());
        return new Pair<>(valuesTop, valuesBottom);
    }

    /**
     * Orders X values: numbers numerically, dates chronologically, and anything else by its string
     * text. A null pair or null X compares equal to everything.
     */
    private static class XValueComparator implements Comparator
    {
        public int compareXValues(Pair<Object, List<IChartPlotPoint>> p1, Pair<Object, List<IChartPlotPoint>> p2)
        {
            if (p1 == null || p2 == null)
                return 0;
            Object
                    o1 = p1.first,
                    o2 = p2.first;
            if (o1 == null || o2 == null)
                return 0;

            o1 = EvsavoWrapper.unbox(o1);
            o2 = EvsavoWrapper.unbox(o2);
            // Mixed kinds, such as a number against a string, fall through to the string
            // comparison.
            if (o1 instanceof Number && o2 instanceof Number)
                return NumberUtils.compareNumbers((Number)o1, (Number)o2, true);

            // java.util.Date values are wrapped so that they compare through DateTimeValue.
            if (o1 instanceof Date && o2 instanceof Date)
            {
                o1 = new DateTimeValue((Date) o1);
                o2 = new DateTimeValue((Date) o2);
            }

            if (o1 instanceof  DateTimeValue && o2 instanceof DateTimeValue)
                return ((DateTimeValue)o1).compareTo(o2);

            Assertions.trap();
            // Text comparison is lexical, so "10" sorts before "9".
            return o1.toString().compareTo(o2.toString());
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            // Raw Comparator: both arguments are cast to pairs, so the sorted lists must hold only
            // such pairs.
            return compareXValues((Pair<Object, List<IChartPlotPoint>>)o1, (Pair<Object, List<IChartPlotPoint>>)o2);
        }
    }
}
