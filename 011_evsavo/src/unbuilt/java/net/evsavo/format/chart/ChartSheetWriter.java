package net.evsavo.format.chart;

import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.PlotPoint;
import net.evsavo.chart.SeriesDataSet;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.CellReference;
import net.evsavo.util.TextUtil;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Writes data to the sheet associated with a chart element.
 */
public class ChartSheetWriter {
    /** Incrementing chart index for generating data sheet names. */
    private int sheetIndex = 1;

    /** Matches axis definition element. */
    private final static String AXIS_QUERY_FORMAT =
            "//c:plotArea/c:catAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
            "//c:plotArea/c:dateAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
            "//c:plotArea/c:serAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')] | " +
            "//c:plotArea/c:valAx[c:axId/@val = %1$s and (c:axPos/@val='b' or c:axPos/@val='t')]";

    /**
     * Write data for a chart element.
     *
     * @param chart
     *      chart to update
     * @throws IllegalArgumentException
     *      if chart XML is formatted in a way we don't expect or can't handle
     */
    public void writeChart(ElementChart chart) throws IllegalArgumentException {
        ChartTag tag = (ChartTag) chart.getTag();

        // Post-increment, so the first chart written by this instance gets suffix 1, the next 2,
        // and so on. Each chart on the same writer gets a distinct data sheet name.
        String sheetname = ChartPartImporter.chartDataPrefix + (sheetIndex++);
        chart.setSheetName(sheetname);

        // copy the chart XML, so we can change it
        XmlDocument docChart =
                XmlDocument.load(chart.getChartXml());

        // Rearrange series to match data element
        applySeriesOrder(docChart, chart.getChartData());

        // Build graph objects for data
        List<ChartXml.GraphData> graphData = buildGraphData(chart.getChartData(), false);

        // Must run before buildChartInfo and writeDataTable. Both walk //c:ser in document order,
        // taking one element per data series, so the count and order of c:ser must already match
        // graphData here.
        syncSeriesElements(docChart, graphData, tag);

        ChartInfo info = buildChartInfo(graphData, docChart);

        ElementTable dataWorksheet = new ElementTable();
        chart.setDataWorksheet(dataWorksheet);

        // clear out series literals
        XmlNodeList listSeriesElements = docChart.selectNodes(ChartXml.namespaces, "//c:ser");
        for (Iterator it = listSeriesElements.iterator(); it.hasNext(); ) {
            XmlElement serElement = (XmlElement) it.next();
            XmlNodeList list = serElement.findNodes(ChartXml.namespaces, "c:cat/c:strLit | c:cat/c:numLit | c:val/c:strLit | c:val/c:numLit");
            for (Iterator itLiteral = list.iterator(); itLiteral.hasNext(); ) {
                XmlNode node = (XmlNode) itLiteral.next();
                node.remove();
            }
        }

        for (AxisGroup axisOn : info.axisGroups) {
            writeDataTable(sheetname, docChart, graphData, axisOn, info.seriesTypes, dataWorksheet);
        }

        chart.getChartPart().clear();
        chart.setChartXml(docChart.toXml(false));
        chart.setModified(true);
    }

    /**
     * Adjust the order fields on series of the chart XML, to match the order in which they appear in
     * the chart data, to make sure Excel uses the correct data even if the order element is in error
     *
     * @param chartXml
     *      the chart XML to adjust
     * @param chartData
     *      the data to sort the series by
     * @throws IllegalArgumentException
     *      if a series has a title with both single and double quotes, which cannot be handled
     */
    private void applySeriesOrder(XmlDocument chartXml, ChartDataSet chartData) throws IllegalArgumentException {
        List<SeriesDataSet> seriesArray = chartData.getAllSeriesData();
        for (SeriesDataSet serOn : seriesArray) {
            String title = serOn.getTitle();
            String query = "";
            if (title == null) {
                // XPath 1.0 string literals have no escape. A title containing a single quote is
                // therefore wrapped in double quotes, and a title with both kinds cannot be
                // expressed.
                query = String.format("//c:ser[c:tx/c:strRef/c:strCache/c:pt/c:v = '%s']/c:order", title);
            } else if (title.contains("'")) {
                if (title.contains("\"")) {
                    throw new IllegalArgumentException("Series title cannot contain both single and double quotes.");
                } else {
                    query = String.format("//c:ser[c:tx/c:strRef/c:strCache/c:pt/c:v = \"%s\"]/c:order", title);
                }
            } else {
                query = String.format("//c:ser[c:tx/c:strRef/c:strCache/c:pt/c:v = '%s']/c:order", title);
            }
            // The same title always yields the same query, so series that share a title all
            // receive the order of the same c:order element.
            XmlElement orderNode = (XmlElement) chartXml.selectNode(ChartXml.namespaces, query);
            // series without a matching order element are skipped
            if (orderNode == null) {
                continue;
            }
            // A val that is not an integer makes parseInt throw NumberFormatException.
            int order = Integer.parseInt(orderNode.getAttribute("val"));
            serOn.setOrder(order);
        }
    }

    /**
     * Adjusts the series elements of the chart XML to match the data
     *
     * @param docChart
     *      XML for the chart
     * @param listGraphData
     *      objects representing the chart data grouped and split by type and axis
     * @param tag
     *      element containing chart tags
     */
    private void syncSeriesElements(XmlDocument docChart, List<ChartXml.GraphData> listGraphData, ChartTag tag) {
        List<Integer> numSeriesPerGraph = new ArrayList<>();
        // The attribute is a bracketed comma list such as "[2,3]", giving the template series
        // count of each graph in order. Empty entries, as in "[]" or "[2,]", are skipped. An entry
        // with spaces or non-digits makes parseInt throw NumberFormatException.
        String str = tag.getAttribute("series-per-graph");
        if (!TextUtil.isNullOrEmpty(str)
                && str.charAt(0) == '[' && str.charAt(str.length() - 1) == ']') {
            String[] nums = str.substring(1, str.length() - 1).split(",");
            for (String numOn : nums) {
                if (numOn.length() > 0) {
                    numSeriesPerGraph.add(Integer.parseInt(numOn));
                }
            }
        }

        XmlNodeList listSeriesElements = docChart.selectNodes(ChartXml.namespaces, "//c:ser");
        // Tracks the live c:ser count as elements are added and removed, so XPath positions can be
        // computed without re-querying.
        int numChartSeriesElements = listSeriesElements.getLength();
        int indexChartSeries = 0;
        int numDataSeries = 0;
        boolean adjustSeriesIndexes = false;

        for (int indexGraph = 0; indexGraph < listGraphData.size(); indexGraph++) {
            ChartXml.GraphData graphData = listGraphData.get(indexGraph);

            int addElementsOffset;
            int removeElementsOffset;
            int numAddSeriesElements;

            numDataSeries += graphData.series.size();

            // Example: with 5 c:ser in the template and a graph of 7 series, 2 copies of the 5th
            // (last) c:ser are inserted after it. A template with no c:ser at all leaves nothing
            // to copy.
            if (numSeriesPerGraph.size() <= indexGraph) {
                DebugTrap.trapIf(indexChartSeries > 0);
                // No series count given for this graph - assign additional series after the last one
                numAddSeriesElements = Math.max(0, graphData.series.size() - (numChartSeriesElements - indexChartSeries));
                removeElementsOffset = addElementsOffset = numChartSeriesElements;
                DebugTrap.trapIf(numAddSeriesElements < 0);   // don't support removing series in this circumstance
            } else {
                // Example: this graph starts at indexChartSeries 2, has 3 template series and 5
                // data series. addElementsOffset is 5, the 1-based XPath position of its last
                // template c:ser, and 2 copies go after it. With 4 template and 2 data series
                // starting at 0, position 3 is removed twice, dropping the original 3rd and 4th.
                numAddSeriesElements = graphData.series.size() - numSeriesPerGraph.get(indexGraph);
                // If we are removing series, apply it on the last series in the split group
                // (i.e. the last series of the graph group).
                addElementsOffset = Math.min(numChartSeriesElements, indexChartSeries + numSeriesPerGraph.get(indexGraph));
                removeElementsOffset = Math.max(0, indexChartSeries + graphData.series.size());
            }
            // Advances by the data count, not the template count. After adding or removing, this
            // graph occupies exactly that many c:ser positions, so the next graph's template
            // series start right after them.
            indexChartSeries += graphData.series.size();

            if (numAddSeriesElements != 0) {
                adjustSeriesIndexes = true;
                if (numAddSeriesElements < 0) {
                    // Runs once per series to remove. Each removal is at the same position,
                    // because the following c:ser shift up into it.
                    while (numAddSeriesElements++ < 0) {
                        XmlNode serNode = docChart.selectNode(ChartXml.namespaces, "(//c:ser)[" + (removeElementsOffset + 1) + "]");
                        serNode.remove();
                        numChartSeriesElements--;
                    }
                } else {
                    // Each copy is taken from the same source element and inserted directly after
                    // it.
                    while (numAddSeriesElements-- > 0) {
                        XmlElement srcElement = (XmlElement) docChart.selectNode(ChartXml.namespaces, "(//c:ser)[" + addElementsOffset + "]");
                        XmlElement copyElement = srcElement.cloneElement();
                        ((XmlElement) srcElement.getParent()).insertAfter(srcElement, copyElement);
                        numChartSeriesElements++;
                    }
                }
            }
        }

        // Remove surplus series elements so they match the data.
        while (numChartSeriesElements > numDataSeries) {
            XmlNode serNode = docChart.selectNode(ChartXml.namespaces, "(//c:ser)[" + numChartSeriesElements + "]");
            serNode.remove();
            numChartSeriesElements--;
        }

        // Renumbers c:idx and c:order as 0..n-1 in document order, so copies do not share their
        // source's index. This is done only when a graph added or removed series, since trimming
        // the end alone leaves earlier indexes in sequence. Every c:ser is expected to have both
        // children.
        if (adjustSeriesIndexes) {
            int index = 0;
            listSeriesElements = docChart.selectNodes(ChartXml.namespaces, "//c:ser");
            for (Iterator it = listSeriesElements.iterator(); it.hasNext(); ) {
                XmlElement serElement = (XmlElement) it.next();

                XmlElement element = (XmlElement) serElement.findNode(ChartXml.namespaces, "c:idx");
                String strIndex = Integer.toString(index);
                element.setAttribute("val", strIndex);

                element = (XmlElement) serElement.findNode(ChartXml.namespaces, "c:order");
                element.setAttribute("val", strIndex);
                index++;
            }
        }
    }

    /**
     * Container for relevant chart information
     */
    private static class ChartInfo {
        /** Data for all charts of every axis type */
        List<AxisGroup> axisGroups = new ArrayList<>();
        /** Type information for each individual number series */
        List<SeriesType> seriesTypes = new ArrayList<>();
    }

    /**
     * Build information on the chart series and axis types
     *
     * @param listGraphData
     *      data for the number series
     * @param docChart
     *      XML for the chart
     * @return
     *      the built chart information
     */
    private ChartInfo buildChartInfo(List<ChartXml.GraphData> listGraphData, XmlDocument docChart) {
        ChartInfo info = new ChartInfo();

        Map<String, Integer> mapAxisIdToSeriesSet = new HashMap<>();

        // Consumes one c:ser per data series, in the same order as syncSeriesElements left them.
        // Fewer c:ser than data series exhausts the iterator.
        XmlNodeList listSeriesElements = docChart.selectNodes(ChartXml.namespaces, "//c:ser");
        Iterator itSeriesElements = listSeriesElements.iterator();
        for (ChartXml.GraphData graph : listGraphData) {
            for (int indexSeries = 0; indexSeries < graph.series.size(); indexSeries++) {
                XmlElement serElement = (XmlElement) itSeriesElements.next();
                // The series type is the local name of the chart-type element that contains the
                // c:ser.
                String seriesType = serElement.getParent().getLocalName();
                info.seriesTypes.add(new SeriesType(seriesType));

                ChartXml.NodeInfo nodeInfo = ChartXml.nodeInfoMap.get(seriesType);

                int index = 0;
                if (nodeInfo.hasAxes()) {
                    // find the axis used for X so series are grouped by axis
                    String axisId = null;

                    // Tries each c:axId of the chart-type element and takes the first that names a
                    // horizontal axis (axPos b or t). The query starts with //, so it searches the
                    // whole document, not just the series. The id is inserted unquoted and
                    // compared as in XPath.
                    for (Iterator it = serElement.getParent().findNodes(ChartXml.namespaces, "c:axId").iterator(); it.hasNext(); ) {
                        String id = ((XmlElement) it.next()).getAttribute("val");
                        String select = String.format(AXIS_QUERY_FORMAT, id);
                        XmlNode axisElement = serElement.findNode(ChartXml.namespaces, select);
                        if (axisElement != null) {
                            axisId = id;
                            break;
                        }
                    }
                    if (axisId == null) {
                        throw new IllegalArgumentException("Cannot find axis for series in chart");
                    }

                    // Axis ids get group numbers in the order they are first seen.
                    if (!mapAxisIdToSeriesSet.containsKey(axisId)) {
                        mapAxisIdToSeriesSet.put(axisId, info.axisGroups.size());
                    }
                    index = mapAxisIdToSeriesSet.get(axisId);
                    DebugTrap.trapIf(index > 0);
                }

                // A group is created from the graph of the first series seen on its axis. Later
                // graphs on the same axis add nothing. Series without axes stay at index 0 and
                // share the first group.
                if (info.axisGroups.size() <= index) {
                    info.axisGroups.add(new AxisGroup(graph));
                }
            }
        }

        return info;
    }

    /**
     * Update the values data table of the worksheet linked to a chart with new data
     *
     * @param sheetname
     *      name of the chart worksheet to update
     * @param docChart
     *      XML for the chart
     * @param listGraphData
     *      objects representing the chart data grouped and split by type and axis
     * @param axisOn
     *      axis group for the current data
     * @param seriesInfo
     *      chart type information for each number series
     * @param dataWorksheet
     *      worksheet to update
     */
    private void writeDataTable(String sheetname, XmlDocument docChart, List<ChartXml.GraphData> listGraphData, AxisGroup axisOn, List<SeriesType> seriesInfo, ElementTable dataWorksheet) {
        // Sheet layout: the first row is a header with an empty corner cell followed by one title
        // per series. Each following row holds one x value in column 0, then each series' values,
        // then its error plus and minus columns.
        int indexRowStart = dataWorksheet.getRowCount();
        // First row should be header row with no real data
        DebugTrap.trapIf(indexRowStart > 0);

        dataWorksheet.addRow(new ElementRow());
        dataWorksheet.getLastRow().addCell(new ElementCell(null));

        int dataType = axisOn.graphData.getDataType();
        ArrayList realXVals = (ArrayList) axisOn.graphData.xValues;
        if (dataType == 3) {
            // Date axes need to be sorted always
            ArrayList sortedXVals = (ArrayList) realXVals.clone();
            Collections.sort(sortedXVals);
            realXVals = sortedXVals;

            XmlNode autoAxis = docChart.selectNode(ChartXml.namespaces, "//c:chartSpace//c:chart//c:plotArea//c:dateAx//c:auto");
            if (autoAxis != null && autoAxis instanceof XmlElement) {
                // Disable Word/Excel auto category sorting
                ((XmlElement) autoAxis).setAttribute("val", "0");
            }
        }
        // Row indexRowStart + i + 1 belongs to the i-th x value, which is how points find their
        // row below.
        for (Object xValue : realXVals) {
            ElementRow row = new ElementRow();
            dataWorksheet.addRow(row);
            row.addCell(new ElementCell(EvsavoWrapper.unbox(xValue)));
        }

        // The last used column index; only the empty corner cell exists at this point, so it
        // starts at 0.
        int indexColumnMax = dataWorksheet.getRow(indexRowStart).getCellCount() - 1;

        XmlNodeList listSeriesElements = docChart.selectNodes(ChartXml.namespaces, "//c:ser");
        Iterator itSeriesElements = listSeriesElements.iterator();

        // Counts series across all graphs, in step with seriesInfo, which buildChartInfo filled in
        // the same order.
        int indexSeries = 0;
        for (int indexGraphData = 0; indexGraphData < listGraphData.size(); indexGraphData++) {
            ChartXml.GraphData graphData;
            graphData = listGraphData.get(indexGraphData);

            for (int indexSeriesData = 0; indexSeriesData < graphData.series.size(); indexSeriesData++) {
                ChartXml.SeriesData seriesData = graphData.series.get(indexSeriesData);

                XmlElement seriesElement = (XmlElement) itSeriesElements.next();

                // Each series starts in the first column after the widest one used so far, so
                // series never overlap.
                int indexColumnStart = indexColumnMax + 1;

                dataWorksheet.getRow(indexRowStart).addCell(new ElementCell(seriesData.title));
                for (int ptInd = 0; ptInd < seriesData.points.size(); ptInd++) {
                    ChartXml.PlotPointData plotPointData = seriesData.points.get(ptInd);
                    // Null entries are x values this series has no point for. Their cells are
                    // filled with nulls below.
                    if (plotPointData == null || plotPointData.values == null || plotPointData.values.size() == 0)
                        continue;

                    // indexOf matches by equals, so an x value must be the same type and value as
                    // the one stored. For example, Integer 1 does not match Double 1.0.
                    int index = realXVals.indexOf(plotPointData.values.get(0));
                    ElementRow row = dataWorksheet.getRow(indexRowStart + index + 1);
                    // Value 0 is the x value, already in column 0. Example: values [x, y, size]
                    // write y to indexColumnStart and size to indexColumnStart + 1.
                    for (int indexPoint = 1; indexPoint < plotPointData.values.size(); indexPoint++) {
                        writeCell(row, indexColumnStart + indexPoint - 1, plotPointData.values.get(indexPoint));
                    }
                    // Example: 3 values starting at column 4 use columns 4 and 5, so the maximum
                    // becomes 4 + 3 - 2 = 5.
                    indexColumnMax = Math.max(indexColumnMax, indexColumnStart + plotPointData.values.size() - 2);

                    if (plotPointData.hasErrors()) {
                        // Error columns follow the value columns. Example: 2 values starting at
                        // column 4 put plus in 5 and minus in 6.
                        int offset = indexColumnStart + plotPointData.values.size() - 1;
                        writeCell(row, offset, plotPointData.errorPlus);
                        writeCell(row, offset + 1, plotPointData.errorMinus);
                        indexColumnMax = Math.max(indexColumnMax, offset + 1);
                    }
                }

                // write null values to all cells not filled

                for (int index = indexRowStart; index <= indexRowStart + realXVals.size(); index++) {
                    // Padding every row to indexColumnMax keeps each row's next free cell at
                    // indexColumnMax + 1. That lets writeCell append, not overwrite, for the next
                    // series.
                    ElementRow row = dataWorksheet.getRow(index);
                    while (row.getCellCount() <= indexColumnMax) {
                        row.addCell(new ElementCell(null));
                    }
                }

                // "fix" the series name - it should point to the column we just inserted.

                XmlElement txFormulaElement = (XmlElement) seriesElement.findNode(ChartXml.namespaces, "c:tx");
                if (txFormulaElement != null) {
                    XmlElement formulaElement = (XmlElement) txFormulaElement.findNode(ChartXml.namespaces, "*/c:f");
                    if (formulaElement != null) {
                        // write column where series data was written--header row
                        formulaElement.setText(CellReference.cellReference(sheetname, indexRowStart, indexColumnStart));
                    }

                    if (!TextUtil.isNullOrEmpty(seriesData.title)) {
                        // also update the cached series name to match, so it is not stale.
                        XmlElement valueElement = (XmlElement) txFormulaElement.findNode(ChartXml.namespaces, "*/*/*/c:v | c:v");
                        if (valueElement == null) {
                            // Bubble series may put their name directly as a value within c:tx, with no level nestings
                            valueElement = txFormulaElement.appendElement(ChartXml.namespaces, "c:v");
                        }
                        valueElement.setText(seriesData.title);
                    }
                } else {
                    // a series is expected to have a c:tx element
                    DebugTrap.trap();
                }

                // write the error data.
                if (seriesData.hasErrorBars()) {
                    // Error references are written only when the template already has c:errBars;
                    // none is created here.
                    XmlElement elemErrBars = (XmlElement) seriesElement.findNode(ChartXml.namespaces, "c:errBars");
                    if (elemErrBars != null) {
                        boolean plus = seriesData.hasErrorPlus();
                        boolean minus = seriesData.hasErrorMinus();

                        XmlElement elem = (XmlElement) elemErrBars.findNode(ChartXml.namespaces, "c:errBarType");
                        if (elem == null) {
                            DebugTrap.trap();
                            elem = elemErrBars.insertElementAt(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:errBarType");
                        }
                        DebugTrap.trapIf(!plus || !minus);
                        elem.setAttribute("val", (plus && minus) ? "both" : plus ? "plus" : "minus");

                        elem = (XmlElement) elemErrBars.findNode(ChartXml.namespaces, "c:errValType");
                        if (elem == null) {
                            DebugTrap.trap();
                            elem = elemErrBars.insertElementAt(1, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:errValType");
                        }
                        elem.setAttribute("val", "cust");

                        // Matches the error columns used above when every point has valuesPerPoint
                        // values.
                        int offset = indexColumnStart + seriesData.valuesPerPoint - 1;

                        XmlElement elemSpPr = (XmlElement) elemErrBars.findNode(ChartXml.namespaces, "c:spPr");
                        if (plus) {
                            if (elemErrBars.findNode(ChartXml.namespaces, "c:plus") == null) {
                                // c:plus goes before c:spPr when there is one
                                if (elemSpPr == null) {
                                    DebugTrap.trap();
                                    elemErrBars.appendElement(ChartXml.namespaces, "c:plus");
                                } else
                                    elemErrBars.insertElementBefore(elemSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plus");
                            }
                            // With no iterator, the reference is found or created under c:plus as
                            // a numRef. Points missing for an x value are left out of the cache.
                            writeSeriesRef(sheetname, elemErrBars, null,
                                    new PointInt(offset, indexRowStart + 1),
                                    new PointSource() {
                                        @Override
                                        public int count() {
                                            return seriesData.points.size();
                                        }

                                        @Override
                                        public Object valueAt(int index) {
                                            ChartXml.PlotPointData plotPoint = seriesData.points.get(index);
                                            if (plotPoint == null) {
                                                return null;
                                            } else {
                                                // A point without an error value is written as 0,
                                                // not left empty.
                                                return plotPoint.errorPlus != null ? plotPoint.errorPlus.doubleValue() : 0;
                                            }
                                        }
                                    }, "plus", true, false);
                        }
                        if (minus) {
                            if (elemErrBars.findNode(ChartXml.namespaces, "c:minus") == null) {
                                // c:minus goes before c:spPr when there is one
                                if (elemSpPr == null) {
                                    DebugTrap.trap();
                                    elemErrBars.appendElement(ChartXml.namespaces, "c:minus");
                                } else
                                    elemErrBars.insertElementBefore(elemSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minus");
                            }
                            writeSeriesRef(sheetname, elemErrBars, null,
                                    new PointInt(offset + 1, indexRowStart + 1),
                                    new PointSource() {
                                        @Override
                                        public int count() {
                                            return seriesData.points.size();
                                        }

                                        @Override
                                        public Object valueAt(int index) {
                                            ChartXml.PlotPointData plotPoint = seriesData.points.get(index);
                                            if (plotPoint == null) {
                                                return null;
                                            } else {
                                                return plotPoint.errorMinus != null ? plotPoint.errorMinus.doubleValue() : 0;
                                            }
                                        }
                                    }, "minus", true, false);
                        } else
                            DebugTrap.trap();
                    }
                }

                // The union returns references in document order, so the first is the category or
                // x reference and the rest follow in value order.
                XmlNodeList list = seriesElement.findNodes(ChartXml.namespaces, "c:cat/c:strRef | c:cat/c:numRef | c:cat/c:multiLvlStrRef | c:val/c:numRef | c:xVal/c:strRef | c:xVal/c:numRef | c:xVal/c:multiLvlStrRef | c:yVal/c:numRef | c:bubbleSize/c:numRef");
                Iterator itRef = list.iterator();
                // Categories are column 0 from the first data row, and null points are written as
                // empty values.
                writeSeriesRef(sheetname, seriesElement, itRef, new PointInt(0, indexRowStart + 1),
                        new PointSource() {
                            @Override
                            public int count() {
                                return graphData.xValues.size();
                            }

                            @Override
                            public Object valueAt(int index) {
                                return graphData.xValues.get(index);
                            }
                        }, ChartXml.nodeInfoMap.get(seriesInfo.get(indexSeries).chartType).getAxisDataNames()[0], graphData.columnMetaData[1].isNumOrDate(), true);

                for (int indexPlotPoints = 1; indexPlotPoints < seriesData.valuesPerPoint; indexPlotPoints++) {
                    // A final copy is needed for the anonymous PointSource to capture the loop
                    // index.
                    final int finalIndexPlotPoints = indexPlotPoints;
                    writeSeriesRef(sheetname, seriesElement, itRef, new PointInt(indexColumnStart + indexPlotPoints - 1, indexRowStart + 1),
                            new PointSource() {
                                @Override
                                public int count() {
                                    return seriesData.points.size();
                                }

                                @Override
                                public Object valueAt(int index) {
                                    ChartXml.PlotPointData plotPoint = seriesData.points.get(index);
                                    if (plotPoint == null) {
                                        return null;
                                    } else {
                                        return plotPoint.values.get(finalIndexPlotPoints);
                                    }
                                }
                            }, ChartXml.nodeInfoMap.get(seriesInfo.get(indexSeries).chartType).getAxisDataNames()[indexPlotPoints],
                            graphData.columnMetaData[indexPlotPoints + 1].isNumOrDate(),
                            false);
                }
                indexSeries++;
            }
        }
    }

    /**
     * Write a cell within a row object
     *
     * @param row
     *      container for writing data
     * @param indexCell
     *      index of cell to write
     * @param plotPoint
     *      data to write
     */
    private void writeCell(ElementRow row, int indexCell, Object plotPoint) {
        // Pads with null cells when indexCell lies past the end of the row. An index equal to the
        // cell count appends, and a smaller one overwrites the existing cell.
        while (indexCell > row.getCellCount()) {
            DebugTrap.trap();
            row.addCell(new ElementCell(null));
        }
        plotPoint = EvsavoWrapper.unbox(plotPoint);
        if (indexCell >= row.getCellCount()) {
            row.addCell(new ElementCell(plotPoint));
        } else {
            DebugTrap.trap();
            // to not be in row, we need a merged cell.
            row.getCell(indexCell).setValue(plotPoint);
        }
    }

    /**
     * Adjust the reference data of a series to match the actual chart data
     *
     * @param sheetname
     *      name of the worksheet linked to the chart
     * @param seriesElement
     *      XML for the series to update
     * @param itRef
     *      iterator used for keeping track of existing reference elements
     * @param ptSheet
     *      location in the worksheet of the data
     * @param data
     *      source of the data
     * @param axisDataName
     *      name of the series axis, to determine XML format to add
     * @param isNumOrDate
     *      whether the axis is numeric/date or not (alphabetical)
     * @param writeNulls
     *      whether to write null points to the reference data
     */
    private void writeSeriesRef(String sheetname, XmlElement seriesElement, Iterator itRef, PointInt ptSheet, PointSource data, String axisDataName, boolean isNumOrDate, boolean writeNulls) {
        XmlElement refElement = null;
        // Reuses the next existing reference when one remains. Otherwise it creates a numRef or
        // strRef under c:<axisDataName>, and writes nothing if that element is absent.
        if (itRef != null && itRef.hasNext())
            refElement = (XmlElement) itRef.next();
        else {
            XmlElement catElement = (XmlElement) seriesElement.findNode(ChartXml.namespaces, "c:" + axisDataName);
            if (catElement != null) {
                String refName = isNumOrDate ? "c:numRef" : "c:strRef";
                refElement = catElement.appendElement(ChartXml.namespaces, refName);
            }
        }

        if (refElement != null) {
            XmlElement formulaElement = (XmlElement) refElement.findNode(ChartXml.namespaces, "c:f");
            if (formulaElement == null) {
                // If reference was not present in Word but we are adding data (such as "Equations"
                // series with Math Type), we must create it.
                formulaElement = refElement.appendElement(ChartXml.namespaces, "c:f");
            }
            // The range is one column, from row y to row y + count - 1. Example: point (0, 1) with
            // 4 values covers rows 1 to 4 of column 0.
            formulaElement.setText(CellReference.rangeReference(sheetname, ptSheet.getY(), ptSheet.getX(), ptSheet.getY() + data.count() - 1, ptSheet.getX()));

            XmlElement cacheElement = (XmlElement) refElement.findNode(ChartXml.namespaces, "c:strCache | c:numCache");
            if (cacheElement == null) {
                // A new cache matches the reference type: numCache under numRef, strCache
                // otherwise.
                cacheElement = refElement.appendElement(ChartXml.namespaces, refElement.getLocalName().equals("numRef") ? "c:numCache" : "c:strCache");
            }
            XmlElement countElement = (XmlElement) cacheElement.findNode(ChartXml.namespaces, "c:ptCount");
            if (countElement == null) {
                countElement = cacheElement.appendElement(ChartXml.namespaces, "c:ptCount");
            }
            // ptCount is the full count even when null points are skipped, so pt idx values can
            // have gaps.
            countElement.setAttribute("val", Integer.toString(data.count()));

            XmlNodeList list = cacheElement.findNodes(ChartXml.namespaces, "c:pt");
            // Old cached points are dropped so none survive from the template data.
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                XmlNode node = (XmlNode) it.next();
                node.remove();
            }

            for (int index = 0; index < data.count(); index++) {
                Object point = EvsavoWrapper.unbox(data.valueAt(index));
                if (point == null) {
                    if (!writeNulls)
                        continue;
                    // With writeNulls, a missing point is cached as an empty value so its idx is
                    // still present.
                    point = "";
                }

                XmlElement ptElement = cacheElement.appendElement(ChartXml.namespaces, "c:pt");
                ptElement.setAttribute("idx", Integer.toString(index));

                XmlElement valueElement = ptElement.appendElement(ChartXml.namespaces, "c:v");
                // Dates are short formatted text in a string cache and a serial date number in a
                // numeric cache.
                if (point instanceof DateTimeValue) {
                    if (cacheElement.getLocalName().equals("strCache")) {
                        valueElement.setText(((DateTimeValue) point).format(FormatStyle.SHORT));
                    } else {
                        valueElement.setText(Double.toString(((DateTimeValue) point).toSerialDate(true)));
                    }
                } else if (point != null) {
                    valueElement.setText(point.toString());
                }
            }
        }
    }

    /**
     * Comparator class for comparing series values
     */
    private static class ValueComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            // A null compares equal to anything, so nulls keep no fixed position when sorting.
            if (o1 == null || o2 == null)
                return 0;

            DebugTrap.trapIf(!(o1 instanceof Number) && !(o1 instanceof String));

            o1 = EvsavoWrapper.unbox(o1);
            o2 = EvsavoWrapper.unbox(o2);

            if (o1 instanceof Number && o2 instanceof Number) {
                // Compares by the sign of the difference. A NaN difference counts as equal.
                double d1 = ((Number) o1).doubleValue() - ((Number) o2).doubleValue();
                return d1 < 0 ? -1 : (d1 > 0 ? 1 : 0);
            } else if (o1 instanceof Date && o2 instanceof Date) {
                long l = ((Date) o1).getTime() - ((Date) o2).getTime();
                return l < 0 ? -1 : (l > 0 ? 1 : 0);
            } else {
                DebugTrap.trap();
                // Mixed or other types fall back to comparing their text.
                return o1.toString().compareTo(o2.toString());
            }
        }
    }

    /**
     * Lookup type information for a number series
     *
     * @param xlChartType
     *      name of the chart type
     * @return
     *      type information for the series
     * @throws IllegalArgumentException
     *      if chart type is not accepted
     */
    public static ChartXml.NodeInfo lookupNodeInfo(String xlChartType) {
        // Two-step lookup: the XlChartType name maps to a chart.xml element name, which maps to
        // the node info. An unknown name at either step throws with the failing name.
        if (!ChartXml.xlChartTypeMap.containsKey(xlChartType)) {
            throw new IllegalArgumentException("Unrecognized XlChartType " + xlChartType);
        }
        String key = ChartXml.xlChartTypeMap.get(xlChartType);
        if (!ChartXml.nodeInfoMap.containsKey(key)) {
            throw new IllegalArgumentException("Unrecognized chart.xml type " + key);
        }
        return ChartXml.nodeInfoMap.get(key);
    }

    /**
     * Container holding data relevant to groups of charts by axis type
     */
    private final static class AxisGroup {
        /** Data associated with the chart*/
        final ChartXml.GraphData graphData;

        public AxisGroup(ChartXml.GraphData graphData) {
            this.graphData = graphData;
        }
    }

    /**
     * Information about the type of a series
     */
    private final static class SeriesType {
        /** Name of the series from among
         * {@link ChartXml#baseTypeMap}
         */
        final String chartType;

        public SeriesType(String chartType) {
            this.chartType = chartType;
        }
    }

    /**
     * Builds graph data structures from the chart data for writing to a OOXML chart format
     *
     * @param chartdata
     *      data to write to the chart
     * @param boxForNet
     *      whether to box values for .NET support, using the
     *      {@link EvsavoWrapper#box(Object)} utility
     * @return
     *      the built graphs
     */
    public static List<ChartXml.GraphData> buildGraphData(ChartDataSet chartdata, boolean boxForNet) {
        List<ChartXml.GraphData> allGraphs = new ArrayList<>();

        // All graphs whose x axis is not at the top share one x value list, and top graphs share
        // another. Graphs on the same side therefore share the same rows.
        List<Object> xValuesBottom = new ArrayList<>();
        List<Object> xValuesTop = new ArrayList<>();
        boolean sortBottom = true, sortTop = true;

        for (GraphDataSet graph : chartdata.graphs()) {
            ChartXml.GraphData graphData = new ChartXml.GraphData();
            allGraphs.add(graphData);

            // A null or any side other than "top" counts as bottom.
            boolean xBottom = !"top".equals(graph.getGraphXAxSide());
            List<Object> xValues = graphData.xValues = xBottom ? xValuesBottom : xValuesTop;
            graphData.xAxisBottom = xBottom;
            graphData.yAxisLeft = !"right".equals(graph.getGraphYAxSide());

            graphData.fullType = graph.getGraphFullType();
            graphData.graphType = ChartXml.parseGraphType(graph.getGraphFullType());

            graphData.columnMetaData = graph.getColumnMetaData();

            Iterator itSeries = graph.getSeries();
            while (itSeries.hasNext()) {
                SeriesDataSet series = (SeriesDataSet) itSeries.next();
                ChartXml.SeriesData seriesData = new ChartXml.SeriesData();
                seriesData.title = series.getTitle();
                seriesData.properties = series.getProperties();

                graphData.addSeries(seriesData);

                // Checked once per series, before its points. In the first series on a side, a
                // repeated x value is added again.
                boolean checkContains = (xValues.size() > 0);
                for (int ptInd = 0; ptInd < series.getPoints().length; ptInd++) {
                    // valuesPerPoint comes from the first point only.
                    if (ptInd == 0)
                        seriesData.valuesPerPoint = series.getPoints()[0].getValueCount();
                    Object x = series.getPoints()[ptInd].getValue(0);
                    // Boxing happens before the contains check so the stored form matches the
                    // indexOf lookup below.
                    x = boxForNet ? EvsavoWrapper.box(x) : x;
                    if (!checkContains || !xValues.contains(x))
                        xValues.add(x);
                }
            }

            ChartXml.NodeInfo nodeInfo = ChartXml.nodeInfoMap.get(ChartXml.baseTypeMap.get(graph.getGraphBaseType()));
            // One graph that is not sortable turns off sorting for every graph on the same side.
            if (!nodeInfo.isSortable()) {
                if (xBottom)
                    sortBottom = false;
                else
                    sortTop = false;
            }
        }

        if (sortBottom)
            Collections.sort(xValuesBottom, new ValueComparator());
        if (sortTop) {
            DebugTrap.trapIf(xValuesTop.size() > 0);
            Collections.sort(xValuesTop, new ValueComparator());
        }

        GraphDataSet[] graphs = chartdata.graphs();
        for (int indexGraph = 0; indexGraph < graphs.length; indexGraph++) {
            GraphDataSet graph = graphs[indexGraph];
            ChartXml.GraphData graphData = allGraphs.get(indexGraph);

            int indexSeries = 0;
            for (Iterator itSeriesData = graph.getSeries(); itSeriesData.hasNext(); indexSeries++) {
                SeriesDataSet series = (SeriesDataSet) itSeriesData.next();
                // Series are placed at the position seriesOrder gives for their iteration index,
                // not in iteration order.
                ChartXml.SeriesData seriesData = graphData.series.get(graphData.seriesOrder.get(indexSeries));
                // The points list is sized to the x values with nulls, so point i belongs to x
                // value i. Any x value this series lacks stays null.
                seriesData.points = new ArrayList<>(Collections.nCopies(graphData.xValues.size(), null));

                for (int ptInd = 0; ptInd < series.getPoints().length; ptInd++) {
                    PlotPoint plotPointOn = series.getPoints()[ptInd];

                    List<Object> points = new ArrayList<>();
                    for (int indexPlotPoint = 0; indexPlotPoint < plotPointOn.getValueCount(); indexPlotPoint++) {
                        Object point = plotPointOn.getValue(indexPlotPoint);
                        points.add(boxForNet ? EvsavoWrapper.box(point) : point);
                    }

                    int index = graphData.xValues.indexOf(points.get(0));
                    // If one series repeats an x value, the later point replaces the earlier one.
                    seriesData.points.set(index, new ChartXml.PlotPointData(points, plotPointOn.getErrorPlus(), plotPointOn.getErrorMinus()));
                }
            }
        }

        return allGraphs;
    }

    /**
     * Provides point data relevant to a series
     */
    private interface PointSource {
        /**
         * Number of data points in the source
         * @return
         *      size of the source
         */
        int count();

        /**
         * Value at a given index of the point data
         * @param index
         *      index at which to access the value
         * @return
         *      point at the index
         */
        Object valueAt(int index);
    }

}
