/*
 * Turns a ChartTag and its ChartDataSet into OOXML chart XML, and reads chart XML back into
 * ChartTag attributes. buildChartXml parses a template chart and copies every data point into
 * DataGraph, DataSeries and DataRow holders as strings. It aligns text and date categories across
 * series, then reuses or creates one plotArea chart group for each distinct type-and-axis key. It
 * then relinks and prunes the axes, sets titles and writes each series as literal caches.
 * extractChartTag walks the XML the other way, filling a duplicated tag with style, title, layout,
 * fill, axis, label and graph-type attributes. Lookup maps built once in the static initializer
 * translate values in both directions.
 */
package net.evsavo.format;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.SampleChartDataSet;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.HslColor;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.NumberFormatter;

/**
 * This class builds the xml to display a chart using the graph data in the chart tag,
 * and reads the chart tag attributes back from chart xml.
 */
public class ChartXmlConverter
{
    /** the chart namespace */
    private static String chartNamespace = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    /** the wordprocessing drawing namepsace */
    private static String wordprocessingDrawingNamespace = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";

    /** the drawingml namespace */
    private static String drawingMlNamespace = "http://schemas.openxmlformats.org/drawingml/2006/main";

    /** the markup compatibility namepsace */
    private static String markupCompatibilityNamespace = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    
    /** holds information about chart types */
    private static Map chartTypes;

    /** map OOXML values to the values used in the chart tag */
    private static Map dataLabelPositions;
    /**
     * Further OOXML-to-tag translation tables, read only on the extraction side: legend position
     * codes, built-in display units as multiplier strings, grouping names, 3D bar shapes, radar
     * styles and scatter styles.
     */
    private static Map legendPositions;
    private static Map displayUnits;
    private static Map groupings;
    private static Map shapes;
    private static Map radarStyles;
    private static Map scatterStyles;

    /** the default location to put data labels if none are explicitly specified */
    private static Map defaultLabelPositions;
    /** information about what options go with which elements */
    private static Map elementsByType;

    /** date format for labeling axis */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * the axis that each axis crosses, by axis index
     *
     * 0 - horiz, bottom
     * 1 - horiz, bottom
     * 2 - vertical, left
     * 3 - vertical, right
     * 4 - series axis
     */
    private static final int crossAxisIndex[] = { 2, 3, 0, 1, 0 };

    /** element name for each axis index */
    private static String axisElementNames[] = { "catAx", "catAx", "valAx", "valAx", "serAx" };
    /** position for each axis index */
    private static String axisPositions[] = { "b", "b", "l", "r", "b" };

    /** order to put the axis for a column chart */
    private static final int columnAxisOrder[] = { 0, 2, 3, 1, 4 };
    /** order to put the axis for a bar chart */
    private static final int barAxisOrder[] = { 2, 0, 3, 1, 4 };


    /** the following are the data generated for all the different kinds of graphs */
    private static ChartType area3DType = new ChartType(new String[]{"grouping", "varyColors"}, "c:area3DChart", new String[]{"c:cat", "c:val"});
    /**
     * Each ChartType gives three things: the option elements that may sit before the first c:ser,
     * the prefixed group element name, and the element written for each data column in order.
     * buildChartXml indexes childNames by data column, so a graph may have no more data columns
     * than its type lists: two for most types, three for bubble charts.
     */
    private static ChartType areaType = new ChartType(new String[]{"grouping", "varyColors"}, "c:areaChart", new String[]{"c:cat", "c:val"});
    private static ChartType bar3DType = new ChartType(new String[]{"barDir", "grouping"}, "c:bar3DChart", new String[]{"c:cat", "c:val"});
    private static ChartType barType = new ChartType(new String[]{"barDir", "grouping", "varyColors"}, "c:barChart", new String[]{"c:cat", "c:val"});
    private static ChartType bubbleType = new ChartType(new String[]{"varyColors"}, "c:bubbleChart", new String[]{"c:xVal", "c:yVal", "c:bubbleSize"});
    private static ChartType doughnutType = new ChartType(new String[]{"varyColors"}, "c:doughnutChart", new String[]{"c:cat", "c:val"});
    private static ChartType line3DType = new ChartType(new String[]{"barDir", "grouping", "varyColors"}, "c:line3DChart", new String[]{"c:cat", "c:val"});
    private static ChartType lineType = new ChartType(new String[]{"grouping", "varyColors"}, "c:lineChart", new String[]{"c:cat", "c:val"});
    private static ChartType pie3DType = new ChartType(new String[]{"varyColors"}, "c:pie3DChart", new String[]{"c:cat", "c:val"});
    private static ChartType pieType = new ChartType(new String[]{"varyColors"}, "c:pieChart", new String[]{"c:cat", "c:val"});
    private static ChartType radarType = new ChartType(new String[]{"radarStyle", "varyColors"}, "c:radarChart", new String[]{"c:cat", "c:val"});
    private static ChartType scatterType = new ChartType(new String[]{"scatterStyle", "varyColors"}, "c:scatterChart", new String[]{"c:xVal", "c:yVal"});
    private static ChartType stockType = new ChartType(new String[]{}, "c:stockChart", new String[]{"c:cat", "c:val"});
    private static ChartType surface3DType = new ChartType(new String[]{"wireframe"}, "c:surface3DChart", new String[]{"c:cat", "c:val"});
    private static ChartType surfaceType = new ChartType(new String[]{"wireframe"}, "c:surfaceChart", new String[]{"c:cat", "c:val"});
    /**
     * Used in place of the elementsByType entry when a pie graph's subtype is bar or pie-pie,
     * because the plain pie key there maps to pieChart.
     */
    private static ChartElements ofPieElements;


    /**
     * Builds every lookup table once when the class loads; after this block the tables are only
     * read, never changed.
     */
    static
    {
        // Keys are unprefixed element names as returned by getName, so a plotArea child c:barChart
        // is found under barChart. Children not listed here, such as axes and layout, count as
        // non-chart elements while building.
        chartTypes = new HashMap();
        chartTypes.put("area3DChart", area3DType);
        chartTypes.put("areaChart", areaType);
        chartTypes.put("bar3DChart", bar3DType);
        chartTypes.put("barChart", barType);
        chartTypes.put("bubbleChart", bubbleType);
        chartTypes.put("doughnutChart", doughnutType);
        chartTypes.put("line3DChart", line3DType);
        chartTypes.put("lineChart", lineType);
        chartTypes.put("pie3DChart", pie3DType);
        chartTypes.put("pieChart", pieType);
        chartTypes.put("radarChart", radarType);
        chartTypes.put("scatterChart", scatterType);
        chartTypes.put("stockChart", stockType);
        chartTypes.put("surface3DChart", surface3DType);
        chartTypes.put("surfaceChart", surfaceType);

        // Maps c:dLblPos codes to tag label positions. dataLabelPosition throws a RuntimeException
        // for any code missing here, which ends extraction.
        dataLabelPositions = new HashMap();
        dataLabelPositions.put("b", "below");
        dataLabelPositions.put("bestFit", "best-fit");
        dataLabelPositions.put("ctr", "centered");
        dataLabelPositions.put("inBase", "inside-base");
        dataLabelPositions.put("inEnd", "inside-end");
        dataLabelPositions.put("l", "left");
        dataLabelPositions.put("outEnd", "outside-end");
        dataLabelPositions.put("r", "right");
        dataLabelPositions.put("t", "above");

        legendPositions = new HashMap();
        legendPositions.put("b", "bottom");
        legendPositions.put("l", "left");
        legendPositions.put("r", "right");
        legendPositions.put("t", "top");
        legendPositions.put("tr", "top-right");

        displayUnits = new HashMap();
        // Each value is the multiplier written into the axis display option, e.g. thousands
        // becomes display:1000;.
        displayUnits.put("billions", "1000000000");
        displayUnits.put("hundredMillions", "100000000");
        displayUnits.put("hundreds", "100");
        displayUnits.put("hundredThousands", "100000");
        displayUnits.put("millions", "1000000");
        displayUnits.put("tenMillions", "10000000");
        displayUnits.put("tenThousands", "10000");
        displayUnits.put("thousands", "1000");
        displayUnits.put("trillions", "1000000000000");

        groupings = new HashMap();
        // percentStacked is the only name that changes here. readGrouping falls back to standard
        // for any grouping missing from this table.
        groupings.put("percentStacked", "100-stacked");
        groupings.put("stacked", "stacked");
        groupings.put("clustered", "clustered");
        groupings.put("standard", "standard");

        shapes = new HashMap();
        // The ToMax variants fold into their base shape, so cone and coneToMax both read back as
        // cone, and the difference is not kept.
        shapes.put("cone", "cone");
        shapes.put("coneToMax", "cone");
        shapes.put("cylinder", "cylinder");
        shapes.put("pyramid", "pyramid");
        shapes.put("pyramidToMax", "pyramid");

        // The radar marker style reads back as markers. extractChartTag uses standard when the
        // style is missing or not in this table.
        radarStyles = new HashMap();
        radarStyles.put("filled", "filled");
        radarStyles.put("marker", "markers");
        radarStyles.put("standard", "standard");

        // Scatter styles map to xy subtypes. extractChartTag uses markers when the style is
        // missing or unknown.
        scatterStyles = new HashMap();
        scatterStyles.put("line", "straight");
        scatterStyles.put("lineMarker", "markers-straight");
        scatterStyles.put("marker", "markers");
        scatterStyles.put("none", "markers"); // treat markers only and none the same
        scatterStyles.put("smooth", "smooth");
        scatterStyles.put("smoothMarker", "markers-smooth");

        // Position used when data labels are shown but no c:dLblPos is set anywhere, keyed by the
        // unprefixed chart group name.
        defaultLabelPositions = new HashMap();
        defaultLabelPositions.put("area3DChart", "centered");
        defaultLabelPositions.put("areaChart", "centered");
        defaultLabelPositions.put("bar3DChart", "outside-end");
        defaultLabelPositions.put("barChart", "outside-end");
        defaultLabelPositions.put("bubbleChart", "right");
        defaultLabelPositions.put("doughnutChart", "best-fit");
        defaultLabelPositions.put("line3DChart", "right");
        defaultLabelPositions.put("lineChart", "right");
        defaultLabelPositions.put("pie3DChart", "best-fit");
        defaultLabelPositions.put("pieChart", "best-fit");
        defaultLabelPositions.put("radarChart", "centered");
        defaultLabelPositions.put("scatterChart", "right");
        defaultLabelPositions.put("stockChart", "centered");
        defaultLabelPositions.put("surface3DChart", "centered");
        defaultLabelPositions.put("surfaceChart", "centered");

        Map empty = new HashMap();
        // Keys are the part of a graph type before its subtype, such as column or bar:3d. Each
        // value names three things: the chart group element, the option element that carries the
        // subtype (or null), and the map from tag subtype text to that option's value.
        elementsByType = new HashMap();

        // This one map object is shared by the area, bar, column and line entries. The line-only
        // marker keys added below are therefore also present in the map that the area, bar and
        // column entries hold.
        Map grouping = new HashMap();
        grouping.put("100-stacked", "percentStacked");
        grouping.put("stacked", "stacked");
        grouping.put("clustered", "clustered");
        grouping.put("standard", "standard");
        elementsByType.put("area", new ChartElements("areaChart", "grouping", grouping));
        elementsByType.put("area:3d", new ChartElements("area3DChart", "grouping", grouping));

        elementsByType.put("bar", new ChartElements("barChart", "grouping", grouping));
        elementsByType.put("bar:3d", new ChartElements("bar3DChart", "grouping", grouping));
        // Column and bar both become barChart. setBarDirection later writes barDir col or bar,
        // depending on whether the type starts with bar.
        elementsByType.put("column", new ChartElements("barChart", "grouping", grouping));
        elementsByType.put("column:3d", new ChartElements("bar3DChart", "grouping", grouping));

        grouping.put("line-markers", "standard");
        grouping.put("stacked-markers", "stacked");
        grouping.put("100-stacked-markers", "percentStacked");
        elementsByType.put("line", new ChartElements("lineChart", "grouping", grouping));
        elementsByType.put("line:3d", new ChartElements("line3DChart", "grouping", grouping));

        // A null option element means no subtype element is written for a new group, so the value
        // map is never consulted.
        elementsByType.put("bubble", new ChartElements("bubbleChart", null, empty));

        Map bubble3d = new HashMap();
        bubble3d.put("standard", "1");
        elementsByType.put("bubble:3d", new ChartElements("bubbleChart", "bubble3D", bubble3d));

        Map exploded = new HashMap();
        exploded.put("standard", "1");
        // This map is not read while building, because these entries have no option element.
        // Explosion is written per series from the type text instead.
        elementsByType.put("doughnut", new ChartElements("doughnutChart", null, exploded));
        elementsByType.put("pie", new ChartElements("pieChart", null, exploded));
        elementsByType.put("pie:3d", new ChartElements("pie3DChart", null, exploded));
        // Written into c:ofPieType: pie:bar gives bar and pie:pie-pie gives pie.
        Map ofPie = new HashMap();
        ofPie.put("bar", "bar");
        ofPie.put("pie-pie", "pie");
        ofPieElements = new ChartElements("ofPieChart", "ofPieType", ofPie);

        // Shared by radar, stock and surface. Only radar names an option element, so for stock and
        // surface the map goes unused while building.
        Map filled = new HashMap();
        filled.put("filled", "filled");
        filled.put("markers", "marker");
        filled.put("standard", "standard");
        elementsByType.put("radar", new ChartElements("radarChart", "radarStyle", filled));
        elementsByType.put("stock", new ChartElements("stockChart", null, filled));
        elementsByType.put("surface", new ChartElements("surfaceChart", null, filled));

        // xy subtypes go into c:scatterStyle, e.g. xy:markers-smooth writes smoothMarker and
        // xy:straight writes line.
        Map markers = new HashMap();
        markers.put("straight", "line");
        markers.put("markers-straight", "lineMarker");
        markers.put("markers", "marker");
        markers.put("smooth", "smooth");
        markers.put("markers-smooth", "smoothMarker");
        elementsByType.put("xy", new ChartElements("scatterChart", "scatterStyle", markers));
    }

    /** Return the updated XML.  */
    public static String buildChartXml(String xml, ChartTag tag, ChartDataSet dataStore)
        throws TinyException, IOException, DataSourceException, IllegalOperationException
    {
        // read in the xml
        XmlDocument xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
        // if the 1904 flag is set, we remove 4 years worth of days
        XmlElement attr = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:date1904");
        // Set to 1 when a c:date1904 element exists and its val is true, on or 1. A missing or
        // empty val also counts as set, because parseBoolean defaults to true here.
        int date1904 = 0;
        if ((attr != null) && parseBoolean(attr.getAttributeValue("val"), true))
            date1904 = 1;

        // read in the data
        dataStore.rewindCache();
        // One DataGraph per graph in the data set, in the same order. Graph index g therefore
        // lines up with the tag's graph{g} attributes used later.
        DataGraph[] graphs = new DataGraph[dataStore.graphs().length];
        for (int g = 0; g < dataStore.graphs().length; g++)
        {
            GraphDataSet csvSeries = dataStore.graphs()[g];
            // numCols is the number of columns, including the title column
            int numCols = csvSeries.getNumColumns();
            // Column metadata index 0 is the title column. Data column c reads its metadata from
            // index c + 1, while its value is read at index c.
            DataGraph graphData = new DataGraph(numCols - 1);
            graphs[g] = graphData;

            Iterator iter = csvSeries.getSeries();
            while (iter.hasNext())
            {
                ChartSeriesSource rowSet = (ChartSeriesSource)iter.next();
                // The series name comes from the source subtitle and is later written as the c:tx
                // literal of its c:ser.
                DataSeries series = new DataSeries(rowSet.getSubtitle(), rowSet.getMimeType());
                graphData.addSeries(series);

                for (int i2 = 0; i2 < rowSet.getPlotPoints().length; i2++)
                {
                    net.evsavo.chart.DataSeries valueSet = rowSet.getPlotPoints()[i2];
                    // Every plot point becomes one row with a string slot per data column. A null
                    // slot means no point, and the cache writer skips it.
                    DataRow dataRow = new DataRow(numCols - 1);
                    series.addRow(dataRow);

                    Object data;
                    for (int column = 0; column < numCols - 1; column++)
                    {
                        ColumnMeta fieldInfo = csvSeries.getColumnMetaData()[column + 1];
                        // Column types are fixed by the first row of the first series that has
                        // rows. Later series are read with the types already recorded.
                        if ((i2 == 0) && (graphData.dataTypes[column] == null))
                        {
                            graphData.dataTypes[column] = fieldInfo;
                        }
                        // Types 0 and 2 are kept as text, type 1 as a number string and type 3 as
                        // a serial date. Any other type stops the build with a RuntimeException.
                        switch (fieldInfo.getType())
                        {
                            case 0:
                            case 2:
                                TraceException.traceIf(fieldInfo.getType() == 0);
                                data = valueSet.getValueAt(column);
                                dataRow.setValue(column, (data == null ? null : data.toString()));
                                break;
                            case 1:
                                data = valueSet.getNumberAt(column);
                                dataRow.setValue(column, (data == null ? null : data.toString()));
                                break;
                            case 3:
                                data = valueSet.getDateAt(column);
                                if (data == null)
                                {
                                    dataRow.setValue(column, null);
                                } else
                                {
                                    // Dates are stored as serial day numbers. In a 1904-based
                                    // chart the serial is 1462 days smaller, so 45000.0 is written
                                    // as 43538.0.
                                    double dbl = NumberFormatter.convertToExcelDate((Date)data);
                                    if (date1904 != 0)
                                        dbl -= 1462d;
                                    dataRow.setValue(column, Double.toString(dbl));
                                }

                                break;
                            default:
                                throw new RuntimeException("unknown data type " + fieldInfo.getType());
                        }
                    }
                }
            }
        }

        // for category types 2 and 3 every series in the graph needs the same category values
        // in the same order. we force this by combining all values and adding missing ones.
        List extraTitles = new ArrayList();
        // Only the first graph's category column type decides whether categories are merged. It
        // stays 0 when that graph has no metadata for its first column.
        int categoryType = 0;
        for (int i2 = 0; i2 < graphs.length; i2++)
        {
            DataGraph graphData = graphs[i2];
            // the category type is taken from the first graph
            if ((i2 == 0) && (graphData.dataTypes[0] != null))
                categoryType = graphData.dataTypes[0].getType();

            // Each series' categories are merged into extraTitles, keeping their relative order,
            // and each new value goes right after the last one matched. Series A [x, y] builds [x,
            // y]. Series B [x, z, y] then matches x at 0, inserts z at 1 and matches y, ending
            // with [x, z, y].
            if ((categoryType == 2) || (categoryType == 3))
            {
                for (int series = 0; series < graphData.getSeriesCount(); series++)
                {
                    DataSeries cTitle = graphData.getSeries(series);
                    int posWhenMatched = 0;
                    for (int row = 0; row < cTitle.getRowCount(); row++)
                    {
                        String value = cTitle.getRow(row).getValue(0);
                        int pos = extraTitles.indexOf(value);
                        if (pos == -1)
                            extraTitles.add(posWhenMatched++, value);
                        else
                            posWhenMatched = pos + 1;
                    }
                }
            }
        }
        // Date categories, already stored as number strings, are put into ascending String order
        // with Collections.sort.
        if (categoryType == 3)
            Collections.sort(extraTitles);

        // Each series gets a placeholder row for every merged value it lacks, inserted just after
        // the last value it shares. With [x, z, y] merged, series A [x, y] becomes [x, z, y], and
        // z carries nulls in its value columns.
        for (int i2 = 0; i2 < graphs.length; i2++)
        {
            DataGraph graphData = graphs[i2];
            if ((graphData.dataTypes[0] != null) && ((graphData.dataTypes[0].getType() == 2) ||
                                                     (graphData.dataTypes[0].getType() == 3)))
            {
                for (int series = 0; series < graphData.getSeriesCount(); series++)
                {
                    DataSeries cTitle = graphData.getSeries(series);
                    int posWhenMatched = 0;
                    for (int e = 0; e < extraTitles.size(); e++)
                    {
                        String value = (String)extraTitles.get(e);
                        int pos = cTitle.indexOfRow(value);
                        if (pos == -1)
                            cTitle.insertRow(posWhenMatched++, value);
                        else
                            posWhenMatched = pos + 1;
                    }
                }
            }
        }

        // The template must have a c:plotArea. Every later insertion and removal of chart groups
        // and axes happens under it.
        XmlElement plotArea = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea");

        // Get information about all the tags in the xml
        XmlNodeList nlY = plotArea.selectNodesWithNamespaces("c", chartNamespace, "./*");
        int chartGroupIndex = 0;
        ArrayList chartData = new ArrayList();
        // Every plotArea child advances chartGroupIndex, so a ChartNode records a chart group's
        // position among all plotArea element children, layout and axes included.
        for (Iterator iter = nlY.iterator(); iter.hasNext(); )
        {
            XmlElement currElem = (XmlElement)iter.next();
            ChartType cType = (ChartType)chartTypes.get(currElem.getName());
            if (cType != null)
                chartData.add(new ChartNode(chartGroupIndex, currElem.getName(), currElem));
            chartGroupIndex++;
        }

        // record what axis the chart has and whether they are used
        // 0: horizontal, bottom
        // 1: horizontal, bottom
        // 2: vertical, left
        // 3: vertical, right
        // 4: series axis (3d)
        String axisId[] = new String[5];
        // Bottom axes fill slots in document order: a c:serAx goes to slot 4, the first other
        // bottom axis to slot 0 and the next to slot 1. Any further bottom axes are ignored.
        nlY = plotArea.selectNodesWithNamespaces("c", chartNamespace, "./*[c:axPos/@val='b']");
        for (Iterator iter = nlY.iterator(); iter.hasNext(); )
        {
            XmlElement axisElem = (XmlElement)iter.next();
            XmlElement idElem = (XmlElement)axisElem.selectNodeWithNamespaces("c", chartNamespace, "./c:axId");
            String idVal = idElem.getAttribute("val");
            if (axisElem.getName().equals("serAx"))
                axisId[4] = idVal;
            else if (axisId[0] == null)
                axisId[0] = idVal;
            else if (axisId[1] == null)
                axisId[1] = idVal;
        }
        // Only the first left axis and the first right axis are recorded, in slots 2 and 3.
        XmlElement axisElem = (XmlElement)plotArea.selectNodeWithNamespaces("c", chartNamespace, "./*[c:axPos/@val='l']");
        if (axisElem != null)
            axisId[2] = ((XmlElement)axisElem.selectNodeWithNamespaces("c", chartNamespace, "./c:axId")).getAttribute("val");
        axisElem = (XmlElement)plotArea.selectNodeWithNamespaces("c", chartNamespace, "./*[c:axPos/@val='r']");
        if (axisElem != null)
            axisId[3] = ((XmlElement)axisElem.selectNodeWithNamespaces("c", chartNamespace, "./c:axId")).getAttribute("val");

        // record which axis already exist; the missing ones get a new id
        boolean[] axisUsed = new boolean[5];
        // axisUsed remembers which slots already had an axis in the template, so only the other
        // slots get new axis elements later. Their ids are random non-negative ints drawn now, so
        // linkAxes can reference them before the axes exist.
        for (int a = 0; a < axisId.length; a++)
        {
            if (axisId[a] != null)
                axisUsed[a] = true;
            else
                axisId[a] = Integer.toString((int)(Math.random() * Integer.MAX_VALUE));
        }

        // the axis used by all the chart groups we generate
        boolean[] gAxisUsed = new boolean[5];

        // Maps graphAxisKey to the ChartInfo of the group element built for that key. Graphs with
        // equal keys write their series into the same group.
        Map map = new HashMap();
        XmlElement currElem;
        XmlElement elem;
        XmlElement elem3;

        // New groups are inserted at lastIndex. It starts at the first existing chart group's
        // position and moves on by one for each group reused or added.
        int lastIndex;
        if (chartData.size() == 0)
            lastIndex = -1;
        else
            lastIndex = ((ChartNode)chartData.get(0)).getIndex();
        // The value left after the loop is the last graph's lower-cased type. It later picks the
        // axis order for axes that have to be created.
        String type_text = "column:standard"; // remember last type
        for (int g = 0; g < graphs.length; g++)
        {
            type_text = tag.getAttribute(BaseTag.indexProperty("graph{0}-type", g));
            if ((type_text == null) || (type_text.length() == 0))
                type_text = "column:standard";
            type_text = type_text.toLowerCase();

            // Splits the type at its first colon, or just after :3d when a 3D subtype follows.
            // column:3d-standard gives type column:3d and subtype standard, while line:stacked
            // gives line and stacked. A type text with no colon makes substring throw.
            int pos = type_text.indexOf(":3d-");
            if (pos != -1)
                pos += 3; // ":3d"
            else
                pos = type_text.indexOf(':');
            String graphType = type_text.substring(pos + 1);
            String type = type_text.substring(0, pos).trim();

            TraceException.traceIf((type.equals("pie")) && ((graphType.equals("bar")) || (graphType.equals("pie-pie"))));
            // Pie with subtype bar or pie-pie is the only case that uses ofPieElements. Every
            // other type is looked up by the text before its subtype.
            ChartElements ceType = ((type.equals("pie")) && ((graphType.equals("bar")) || (graphType.equals("pie-pie"))) ? ofPieElements : (ChartElements)elementsByType.get(type));

            // the axis used by this graph
            boolean[] graphAxisUsed = new boolean[5];
            // Pie and doughnut graphs use no axes. Other graphs use the primary pair (slots 0 and
            // 2), or the secondary pair (slots 1 and 3) when graph{g}-axis is right. 3D types also
            // use the series axis in slot 4.
            if ((type.indexOf("pie") == -1) && (type.indexOf("doughnut") == -1))
            {
                // 3d charts also use the series axis
                if (type.indexOf(":3d") != -1)
                    graphAxisUsed[4] = true;
                String axis = tag.getAttribute(BaseTag.indexProperty("graph{0}-axis", g));
                if ((axis != null) && (axis.equals("right")))
                {
                    graphAxisUsed[1] = true;
                    graphAxisUsed[3] = true;
                } else
                {
                    graphAxisUsed[0] = true;
                    graphAxisUsed[2] = true;
                }
            }

            // Only the first graph with a given key creates or reuses a group element. Later
            // graphs with the same key skip this whole block and share that element.
            String key = graphAxisKey(tag, g);
            if (map.get(key) == null)
            {
                if (chartData.size() > 0)
                {
                    // Prefers the first template chart group when its element name matches.
                    // Otherwise it searches the rest and moves each match to lastIndex. The search
                    // does not stop at a match, so with several matches the last one is kept.
                    ChartNode chartNode = (ChartNode)chartData.get(0);
                    int found = -1;
                    if (chartNode.getName().equals(ceType.getElementName()))
                    {
                        setBarDirection(chartNode.getElement(), type.startsWith("bar"));
                        found = 0;
                    }
                    if (found == -1)
                    {
                        for (int p = 1; p < chartData.size(); p++)
                        {
                            TraceException.trace();
                            ChartNode other = (ChartNode)chartData.get(p);
                            if (other.getName().equals(ceType.getElementName()))
                            {
                                TraceException.trace();
                                setBarDirection(other.getElement(), type.startsWith("bar"));
                                other.getElement().detach();
                                plotArea.insertExistingChild(lastIndex, other.getElement());
                                chartNode = other;
                                found = p;
                            }
                        }
                    }
                    if (found != -1)
                    {
                        // Removing the reused node keeps it out of the cleanup that later detaches
                        // leftover template groups.
                        chartData.remove(found);

                        // we reuse the element, new chart groups go after it
                        lastIndex++;

                        currElem = chartNode.getElement();
                        ChartInfo chart = new ChartInfo(currElem);
                        map.put(key, chart);

                        // remove all series, but save what we can about them
                        // (and then put back in the same order)
                        XmlNodeList nl = currElem.selectNodesWithNamespaces("c", chartNamespace, "./c:ser");
                        // The old series' formatting is kept in document order, so the new series
                        // at the same position inherits it later. The old c:ser elements
                        // themselves are dropped.
                        for (Iterator i = nl.iterator(); i.hasNext(); )
                        {
                            XmlElement ser = (XmlElement)i.next();
                            SeriesInfo series = new SeriesInfo();
                            series.spPr = ((XmlElement)ser.selectNodeWithNamespaces("c", chartNamespace, "./c:spPr"));
                            series.marker = ((XmlElement)ser.selectNodeWithNamespaces("c", chartNamespace, "./c:marker"));
                            series.invertIfNegative = ((XmlElement)ser.selectNodeWithNamespaces("c", chartNamespace, "./c:invertIfNegative"));
                            series.dataPoints = ser.selectNodesWithNamespaces("c", chartNamespace, "./c:dPt");
                            series.dataLabels = ((XmlElement)ser.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls"));
                            series.smooth = ((XmlElement)ser.selectNodeWithNamespaces("c", chartNamespace, "./c:smooth"));
                            chart.seriesInfos.add(series);
                            ser.detach();
                        }

                        // remove axis as they are all going to be re-added
                        nl = currElem.selectNodesWithNamespaces("c", chartNamespace, "./c:axId");
                        for (Iterator i = nl.iterator(); i.hasNext(); )
                        {
                            XmlElement axElement = (XmlElement)i.next();
                            axElement.detach();
                        }

                        // The columnChart flag is false whenever the type text contains bar, which
                        // selects the bar axis order for the axId children.
                        linkAxes(axisId, gAxisUsed, graphAxisUsed, currElem, (type_text.indexOf("bar") == -1));
                        continue;
                    }
                }

                TraceException.traceIf(type.equals("bubble:3d"));

                TraceException.traceIf(ceType.getElementName().equals("area3DChart"));
                TraceException.traceIf(ceType.getElementName().equals("stockChart"));
                TraceException.traceIf(ceType.getElementName().equals("surface3DChart"));
                TraceException.traceIf(ceType.getElementName().equals("surfaceChart"));

                // A new group element goes in at lastIndex. setBarDirection only acts when the new
                // element is a bar group.
                currElem = plotArea.insertChild(lastIndex, chartNamespace, "c:" + ceType.getElementName());
                setBarDirection(currElem, type.startsWith("bar"));

                if (ceType.getGrouping() != null)
                {
                    // The subtype selects the option value: line:stacked-markers writes c:grouping
                    // stacked, and bar:100-stacked writes percentStacked. An unmapped subtype
                    // writes no option element.
                    String groupType = (String)ceType.getValueMap().get(graphType);
                    TraceException.traceIf(groupType == null);

                    if (groupType != null)
                    {
                        elem = currElem.addChild(chartNamespace, "c:" + ceType.getGrouping());
                        elem.setAttribute("val", groupType);
                    }
                }

                // A new group has no saved series formatting, so its series get only the generated
                // elements.
                map.put(key, new ChartInfo(currElem));

                // Pie-family and doughnut groups vary colours by point, and doughnut also gets a
                // hole size of 50.
                if ((ceType.getElementName().indexOf("pie") != -1) || (ceType.getElementName().indexOf("doughnut") != -1))
                {
                    elem = currElem.addChild(chartNamespace, "c:varyColors");
                    elem.setAttribute("val", "1");
                    if (ceType.getElementName().indexOf("doughnut") != -1)
                    {
                        elem = currElem.addChild(chartNamespace, "c:holeSize");
                        elem.setAttribute("val", "50");
                    }
                }
                // Only the line element names pass this check. The marker and smooth flags follow
                // the subtype text: line:stacked-markers sets marker 1 and smooth 0.
                if ((ceType.getElementName().indexOf("line") != -1) || (ceType.getElementName().indexOf("xy") != -1))
                {
                    TraceException.traceIf((ceType.getElementName().indexOf("xy") != -1) && (graphType.indexOf("markers") == -1));
                    TraceException.traceIf((ceType.getElementName().indexOf("xy") != -1) && (graphType.indexOf("markers") != -1));
                    TraceException.traceIf((ceType.getElementName().indexOf("line") != -1) && (graphType.indexOf("smooth") != -1));
                    TraceException.traceIf((ceType.getElementName().indexOf("xy") != -1) && (graphType.indexOf("smooth") == -1));
                    TraceException.traceIf((ceType.getElementName().indexOf("xy") != -1) && (graphType.indexOf("smooth") != -1));

                    elem = currElem.addChild(chartNamespace, "c:marker");
                    elem.setAttribute("val", (graphType.indexOf("markers") != -1 ? "1" : "0"));
                    elem = currElem.addChild(chartNamespace, "c:smooth");
                    elem.setAttribute("val", (graphType.indexOf("smooth") != -1 ? "1" : "0"));
                }

                TraceException.traceIf(type_text.indexOf("bar") != -1);

                linkAxes(axisId, gAxisUsed, graphAxisUsed, currElem, (type_text.indexOf("bar") == -1));
                // Advancing keeps the next new group after this one, so groups keep the graph
                // order.
                lastIndex++;
            }
        }

        // remove the chart groups that were not reused
        for (int p = 0; p < chartData.size(); p++)
        {
            ChartNode chartNode = (ChartNode)chartData.get(p);
            chartNode.getElement().detach();
        }
        chartData.clear();

        // remove the axis that are not used, and any duplicates
        nlY = plotArea.selectNodesWithNamespaces("c", chartNamespace, "./*[c:axPos]");
        boolean serAxis = false;
        boolean leftAxis = false;
        boolean rightAxis = false;
        // bottomAxis counts how many bottom axes to keep: 2 when both bottom slots are used, 1
        // when either is, 0 when neither. Each bottom axis met decrements it and is removed once
        // the count is no longer positive. With only slot 0 used, the first bottom axis stays and
        // a second one goes.
        int bottomAxis = (gAxisUsed[0] && gAxisUsed[1] ? 2 : (gAxisUsed[0] ? 1 : (gAxisUsed[1] ? 1 : 0)));

        for (Iterator iter = nlY.iterator(); iter.hasNext(); )
        {
            axisElem = (XmlElement)iter.next();
            // The first serAx stays only if some graph uses the series axis. Any later serAx is
            // removed as a duplicate.
            if (axisElem.getName().equals("serAx"))
            {
                if (serAxis || (!gAxisUsed[4]))
                    axisElem.detach();
                serAxis = true;
                continue;
            }
            XmlElement posElem = (XmlElement)axisElem.selectNodeWithNamespaces("c", chartNamespace, "./c:axPos");
            String axisPos = posElem.getAttributeValue("val");
            if (axisPos.equals("b"))
            {
                TraceException.traceIf(bottomAxis < 0);

                if (bottomAxis <= 0)
                    axisElem.detach();
                bottomAxis--;
            } else if (axisPos.equals("l"))
            {
                // Left and right axes follow the same rule: the first is kept only when its slot
                // is used, and duplicates are dropped.
                if (leftAxis || (!gAxisUsed[2]))
                    axisElem.detach();
                leftAxis = true;
            } else if (axisPos.equals("r"))
            {
                TraceException.traceIf(rightAxis);

                if (rightAxis || (!gAxisUsed[3]))
                    axisElem.detach();
                rightAxis = true;
            } else
            {
                // Axes at any other position, such as top, are always removed.
                axisElem.detach();
            }
        }

        // create the axis that are used but don't exist yet
        int[] axisOrder = (type_text.indexOf("bar") == -1 ? columnAxisOrder : barAxisOrder);
        for (int p = 0; p < 5; p++)
        {
            int posAxis = axisOrder[p];
            if ((!gAxisUsed[posAxis]) || (axisUsed[posAxis]))
                continue;

            TraceException.traceIf(posAxis == 0);

            TraceException.traceIf((type_text.indexOf("bar") != -1));

            axisId[posAxis] = createAxis(plotArea, posAxis, axisId[posAxis], axisId[crossAxisIndex[posAxis]], posAxis == 1, posAxis == 3);
        }

        // Set chart title
        if ((dataStore.getChartTitle() != null) && (dataStore.getChartTitle().length() > 0))
        {
            // The title text replaces only the first a:t under a:p/a:r of an existing rich title.
            // A template without a title still has none afterwards.
            elem = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:title/c:tx/c:rich");
            if (elem != null)
            {
                elem = (XmlElement)elem.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:p/a:r/a:t");
                if (elem != null)
                    elem.setText(dataStore.getChartTitle());
            }
        }

        // Set the axis titles
        setAxisTitle(xmlDoc, dataStore.getXAxisTitle(), 'b');
        setAxisTitle(xmlDoc, dataStore.getYAxisTitle(), 'l');
        setAxisTitle(xmlDoc, dataStore.getZAxisTitle(), 'r');

        // add the series data
        int chartGroup = 0;
        for (int g = 0; g < graphs.length; g++)
        {
            // Looks the group up by the same key used while building, so graphs sharing a key
            // append their series to one element.
            ChartInfo chart = (ChartInfo)map.get(graphAxisKey(tag, g));
            currElem = chart.element;
            // Group elements whose name is not in chartTypes get no series written.
            ChartType cType = (ChartType)chartTypes.get(currElem.getName());
            if (cType == null)
                continue;

            TraceException.traceIf(currElem.getName().equals("area3DChart"));
            TraceException.traceIf(currElem.getName().equals("stockChart"));
            TraceException.traceIf(currElem.getName().equals("surface3DChart"));
            TraceException.traceIf(currElem.getName().equals("surfaceChart"));

            // the series go after the leading option elements and any series already added
            int insertAt = 0;
            for (Iterator iter = currElem.selectNodesWithNamespaces("c", chartNamespace, "./*").iterator(); iter.hasNext(); )
            {
                XmlElement gData = (XmlElement)iter.next();
                if (!gData.getName().equals("ser"))
                {
                    boolean found = false;
                    for (int i2 = 0; i2 < cType.optionNames.length; i2++)
                    {
                        if (cType.optionNames[i2].equals(gData.getName()))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        break;
                }

                insertAt++;
            }

            // Uses the raw type text. Explosion needs a pie: prefix plus the word exploded, as in
            // pie:exploded or pie:3d-exploded.
            String chartType = tag.getAttribute(BaseTag.indexProperty("graph{0}-type", g));
            if ((chartType == null) || (chartType.length() == 0))
                chartType = "column:standard";
            boolean bPieExplosion = chartType.startsWith("pie:") && (chartType.indexOf("exploded") != -1);
            DataGraph graphData = graphs[g];

            for (Iterator i = graphData.seriesList.iterator(); i.hasNext(); )
            {
                DataSeries series = (DataSeries)i.next();

                // Each new series goes in at insertAt, which then advances, so series keep graph
                // and data order inside the group.
                XmlElement ser = currElem.insertChild(insertAt, chartNamespace, "c:ser");

                elem = ser.addChild(chartNamespace, "c:idx");
                elem.setAttribute("val", Integer.toString(chartGroup));
                elem = ser.addChild(chartNamespace, "c:order");
                elem.setAttribute("val", Integer.toString(chartGroup));

                elem = ser.addChild(chartNamespace, "c:tx");
                elem = elem.addChild(chartNamespace, "c:v");
                // The name is written as a literal string, empty when the source series had none.
                elem.setText((series.name == null ? "" : series.name));

                if (bPieExplosion)
                {
                    elem = ser.addChild(chartNamespace, "c:explosion");
                    elem.setAttribute("val", "25");
                }

                // The series at this position in a reused group donates its saved shape, marker,
                // invert, point and label elements, which move into the new series.
                if (chart.seriesIndex < chart.seriesInfos.size())
                {
                    SeriesInfo seriesInfo = (SeriesInfo)chart.seriesInfos.get(chart.seriesIndex);
                    if (seriesInfo.spPr != null)
                        ser.adoptChild(seriesInfo.spPr);
                    if (seriesInfo.marker != null)
                        ser.adoptChild(seriesInfo.marker);
                    if (seriesInfo.invertIfNegative != null)
                        ser.adoptChild(seriesInfo.invertIfNegative);
                    if (seriesInfo.dataPoints != null)
                    {
                        for (Iterator j = seriesInfo.dataPoints.iterator(); j.hasNext(); )
                        {
                            XmlElement currElemEl = (XmlElement)j.next();
                            ser.adoptChild(currElemEl);
                        }
                    }
                    if (seriesInfo.dataLabels != null)
                        ser.adoptChild(seriesInfo.dataLabels);
                }

                // Each data column becomes the childNames element for its index. Text columns are
                // written as c:strLit; number and date columns as c:numLit with General format.
                for (int j = 0; j < graphData.columnCount; j++)
                {
                    ColumnMeta fieldInfo = graphData.dataTypes[j];
                    elem = ser.addChild(chartNamespace, cType.childNames[j]);

                    XmlElement elem2 = null;
                    switch (fieldInfo.getType())
                    {
                        case 0:
                        case 2:
                            TraceException.traceIf(fieldInfo.getType() == 0);
                            elem2 = elem.addChild(chartNamespace, "c:strLit");
                            break;
                        case 1:
                        case 3:
                            elem2 = elem.addChild(chartNamespace, "c:numLit");
                            elem3 = elem2.addChild(chartNamespace, "c:formatCode");
                            elem3.setText("General");
                            break;
                        default:
                            throw new RuntimeException("unknown data type " + fieldInfo.getType());
                    }
                    // ptCount counts only non-null values, while each c:pt keeps its row index, so
                    // gaps stay in place. Values [5, null, 7] give ptCount 2 with points at idx 0
                    // and 2.
                    elem2.addChild(chartNamespace, "c:ptCount").setAttribute("val", Integer.toString(series.countValues(j)));

                    for (int r = 0; r < series.getSize(); r++)
                    {
                        String rowVal = series.getRow(r).values[j];

                        if (rowVal == null)
                            continue;

                        elem3 = elem2.addChild(chartNamespace, "c:pt");
                        elem3.setAttribute("idx", Integer.toString(r));
                        elem3 = elem3.addChild(chartNamespace, "c:v");
                        elem3.setText(rowVal);
                    }
                }

                // c:smooth goes after the data elements. The saved one is reused if present;
                // otherwise line and xy series get smooth 0.
                if (chart.seriesIndex < chart.seriesInfos.size())
                {
                    SeriesInfo seriesInfo = (SeriesInfo)chart.seriesInfos.get(chart.seriesIndex);
                    if (seriesInfo.smooth != null)
                        ser.adoptChild(seriesInfo.smooth);
                    else if ((chartType.startsWith("line")) || (chartType.startsWith("xy")))
                    {
                        elem = ser.addChild(chartNamespace, "c:smooth");
                        elem.setAttribute("val", "0");
                    }

                }
                insertAt++;
                chartGroup++;
                // Moves to the next saved SeriesInfo for the next series written into this group.
                chart.seriesIndex++;
            }
        }

        // return the new xml
        return xmlDoc.toXmlString(false);
    }

    /** set the axis title */
    private static void setAxisTitle(XmlDocument xmlDoc, String title, char axis)
    {
        if ((title == null) || (title.length() == 0))
            // if no new title, just leave the original
            return;

        // Selects the rich title of the first plotArea child whose c:axPos val equals the axis
        // letter, then replaces the text of its first run. An axis with no rich title keeps its
        // template state.
        XmlElement axisElem = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea/*[./c:axPos[@val='" + axis + "']]/c:title/c:tx/c:rich");
        if (axisElem == null)
            return;

        XmlElement elem = (XmlElement)axisElem.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:p/a:r/a:t");
        if (elem != null)
            elem.setText(title);
    }

    /** read a data label setting, the series setting wins over the chart setting */
    private static String readDataLabelFlag(XmlElement elChart, String labels, String defValue)
    {
        // A chart-level flag overrides the default, and the first series' flag overrides both.
        // Chart showVal 0 with series showVal 1 returns 1.
        XmlElement elem = (XmlElement)elChart.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/" + labels);
        if (elem != null)
            defValue = elem.getAttributeValue("val");
        XmlElement elemSer = (XmlElement)elChart.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/" + labels);
        return (elemSer != null ? elemSer.getAttributeValue("val") : defValue);

    }

    /** record what axis are used by this chart so we know what axis to create. */
    private static void linkAxes(String id[], boolean usedBefore[], boolean used[], XmlElement currElem, boolean columnChart)
    {
        // Dependencies between slots: a primary bottom or series axis needs the left axis, a left
        // axis needs the primary bottom, and a right axis needs the secondary bottom.
        if ((used[0]) || (used[4]))
            used[2] = true;
        if (used[2])
        {
            TraceException.traceIf(!used[0]);
            used[0] = true;
        }
        if (used[3])
        {
            TraceException.traceIf(!used[1]);
            used[1] = true;
        }

        // axId children are appended in the chosen order. A right-axis column graph therefore gets
        // the id of slot 3 and then the id of slot 1.
        int[] order = (columnChart ? columnAxisOrder : barAxisOrder);
        for (int p = 0; p < 5; p++)
        {
            int i3 = order[p];
            if (used[i3])
                currElem.addChild(chartNamespace, "c:axId").setAttribute("val", id[i3]);
        }

        // Folds this graph's slots into the set shared by all graphs. That set later decides which
        // template axes are kept and which are created.
        for (int i3 = 0; i3 < 5; i3++)
            usedBefore[i3] |= used[i3];
    }

    /** key for a graph: its type and the axis it uses (zero based graph index) */
    private static String graphAxisKey(ChartTag tag, int g)
    {
        // line:stacked with graph{g}-axis right gives line:stacked:right; any other axis value, or
        // none, gives the :left suffix.
        String type_text = tag.getAttribute(BaseTag.indexProperty("graph{0}-type", g));
        if ((type_text == null) || (type_text.length() == 0))
            type_text = "column:standard";
        type_text = type_text.trim();

        String axis = tag.getAttribute(BaseTag.indexProperty("graph{0}-axis", g));
        if ((axis != null) && (axis.equals("right")))
            type_text += ":right";
        else
            type_text += ":left";
        return type_text;
    }

    /** create a new axis, and return the new axis' id */
    private static String createAxis(XmlElement elemData, int type, String axId, String crossAxId, boolean hide, boolean linked)
    {
        // The axis is appended as the last plotArea child. It holds axId, minMax scaling, an
        // optional delete, the position, nextTo tick labels, crossAx and, for a linked axis,
        // crosses at max. The given id is returned unchanged.
        XmlElement elem = elemData.addChild(chartNamespace, "c:" + axisElementNames[type]);

        elem.addChild(chartNamespace, "c:axId").setAttribute("val", axId);

        elem.addChild(chartNamespace, "c:scaling").addChild(chartNamespace, "c:orientation").setAttribute("val", "minMax");

        if (hide)
            elem.addChild(chartNamespace, "c:delete").setAttribute("val", "1");
        elem.addChild(chartNamespace, "c:axPos").setAttribute("val", axisPositions[type]);

        elem.addChild(chartNamespace, "c:tickLblPos").setAttribute("val", "nextTo");

        elem.addChild(chartNamespace, "c:crossAx").setAttribute("val", crossAxId);

        if (linked)
            elem.addChild(chartNamespace, "c:crosses").setAttribute("val", "max");
        return axId;
    }

    /** add/set the bar direction */
    private static void setBarDirection(XmlElement currElem, boolean bar)
    {
        // Only bar groups carry barDir. When it is absent it is inserted as the first child, and
        // any old val is replaced by bar or col.
        if ((!currElem.getName().equals("barChart")) && (!currElem.getName().equals("bar3DChart")))
            return;
        XmlElement elem = (XmlElement)currElem.selectNodeWithNamespaces("c", chartNamespace, "./c:barDir");
        if (elem == null)
            elem = currElem.insertChild(0, chartNamespace, "c:barDir");
        if (elem.hasAttribute("val"))
            elem.removeAttribute("val");
        elem.setAttribute("val", (bar ? "bar" : "col"));
    }


    /**
     * Reads the chart XML and returns a copy of the tag with the attributes that
     * describe the chart.
     *
     * @param settings document settings
     * @param tag tag which we are interested in extracting from
     * @param xml XML from which to extract.
     * @return Tag with extracted data
     */
    public static ChartTag extractChartTag(DocumentSettings settings, ChartTag tag, String xml)
        throws TinyException, UnsupportedEncodingException 
    {
        // Every extracted attribute is written to this duplicate, which is what the method
        // returns.
        ChartTag newTag = (ChartTag)tag.duplicate(0, 0);

        // read in the xml
        XmlDocument xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));

        // handle style tag
        XmlElement elem = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:style");
        // The style comes from c:style, or from the markup-compatibility fallback when the direct
        // element is missing or has no val.
        if ((elem != null) && (elem.hasAttribute("val")))
        {
            newTag.getAttributes().put("style", elem.getAttributeValue("val"));
        } else
        {
            elem = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace");
            elem = (XmlElement)elem.selectNodeWithNamespaces("mc", markupCompatibilityNamespace, "./mc:AlternateContent/mc:Fallback");
            if (elem != null)
            {
                elem = (XmlElement)elem.selectNodeWithNamespaces("c", chartNamespace, "./c:style");
                if ((elem != null) && (elem.hasAttribute("val")))
                    newTag.getAttributes().put("style", elem.getAttributeValue("val"));
            }
        }

        // handle chart-title tag
        XmlElement title = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:title/c:tx");
        if (title != null)
        {
            // Run texts are joined in order. An empty result leaves chart-title unset, though
            // format-title can still be read.
            String titleVal = readTitleText(title);
            if (titleVal.length() > 0)
                newTag.getAttributes().put("chart-title", titleVal);
            elem = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:rich");
            if (elem != null)
            {
                titleVal = readTextProperties(settings, elem);
                if ((titleVal != null) && (titleVal.length() > 0))
                    newTag.getAttributes().put("format-title", titleVal);
            }
        } else if (xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:title") != null)
        {
            // there is a title without text, so we try to guess it
            XmlNodeList nl = xmlDoc.selectNodesWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea/*/c:ser/c:tx/c:v");
            // A title without text gets a guessed value: Chart Title when no series name exists,
            // that name when exactly one is found, and nothing when there are several.
            if (nl.size() == 0)
                // no hints
                newTag.getAttributes().put("chart-title", "Chart Title");
            else
            {
                // a single series: use its name
                if (nl.size() == 1)
                {
                    elem = (XmlElement)nl.iterator().next();
                    newTag.getAttributes().put("chart-title", elem.getText());
                }
            }
        }

        // handle layout tags for the chart
        StringBuffer str = new StringBuffer();
        // layout-chart collects the title, legend and hide tokens into one string, such as
        // title:above;legend:right;plot-area:hide;.
        title = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:title");
        if (title == null)
            str.append("title:none;");
        else
        {
            boolean titleVal = false;
            elem = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:overlay");
            // An overlay element with no val counts as true and gives title:centered; no overlay
            // element gives title:above.
            if (elem != null)
                titleVal = parseBoolean(elem.getAttributeValue("val"), true);
            if (titleVal)
                str.append("title:centered;");
            else
                str.append("title:above;");
        }
        elem = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:legend/c:legendPos");
        if ((elem == null) || (!elem.hasAttribute("val")))
            str.append("legend:none;");
        else
        {
            String legendVal = elem.getAttributeValue("val");
            // A legend position missing from legendPositions adds no legend token at all, not even
            // legend:none.
            if (legendPositions.containsKey(legendVal))
                str.append("legend:").append(legendPositions.get(legendVal)).append(';');
            // the legend text properties
            elem = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:legend/c:txPr");
            if (elem != null)
            {
                legendVal = readTextProperties(settings, elem);
                if ((legendVal != null) && (legendVal.length() > 0))
                    newTag.getAttributes().put("format-legend", legendVal);
            }
        }

        // handle other chart tags like the background color, plot area, and walls
        XmlElement elemSp = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:spPr");
        if (elemSp != null)
        {
            // format-background holds the readFill string for the whole chart space.
            String fill = readFill(settings, elemSp);
            if ((fill != null) && (fill.length() > 0))
                newTag.getAttributes().put("format-background", fill);
        }

        elemSp = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea/c:spPr");
        if (elemSp != null)
        {
            // A plot area with noFill still has its fill read, so format-plot can be set alongside
            // plot-area:hide.
            elem = (XmlElement)elemSp.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:noFill");
            if (elem != null)
                str.append("plot-area:hide;");

            String fill = readFill(settings, elemSp);
            if ((fill != null) && (fill.length() > 0))
                newTag.getAttributes().put("format-plot", fill);
        }

        elemSp = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:floor/c:spPr");
        if (elemSp != null)
        {
            // The floor and back wall each record either a hide token or a fill, never both.
            elem = (XmlElement)elemSp.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:noFill");
            if (elem != null)
                str.append("chart-floor:hide;");
            else
            {
                String fill = readFill(settings, elemSp);
                if ((fill != null) && (fill.length() > 0))
                    newTag.getAttributes().put("format-floor", fill);
            }
        }
        TraceException.traceIf(str.toString().indexOf("chart-floor") != -1);

        elemSp = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:backWall/c:spPr");
        if (elemSp != null)
        {
            elem = (XmlElement)elemSp.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:noFill");
            if (elem != null)
                str.append("chart-wall:hide;");
            else
            {
                String fill = readFill(settings, elemSp);
                if ((fill != null) && (fill.length() > 0))
                    newTag.getAttributes().put("format-wall", fill);
            }
        }
        TraceException.traceIf(str.toString().indexOf("chart-wall") != -1);

        if (str.length() > 0)
            newTag.getAttributes().put("layout-chart", str.toString());

        // handle axis tags for the chart
        elemSp = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea/" +
                        "*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]");
        // Only the first category, date or value axis at each position is read. Bottom, left and
        // right become axis numbers 0, 1 and 2; series axes are not read.
        if (elemSp != null)
            addAxis(settings, newTag, elemSp, 0);
        elemSp = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea/" +
                        "*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]");
        if (elemSp != null)
            addAxis(settings, newTag, elemSp, 1);
        elemSp = (XmlElement)xmlDoc.selectNodeWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea/" +
                        "*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]");
        if (elemSp != null)
            addAxis(settings, newTag, elemSp, 2);

        // handle the graph and data-label tags
        XmlNodeList nl = xmlDoc.selectNodesWithNamespaces("c", chartNamespace, "/c:chartSpace/c:chart/c:plotArea/*");
        // g is the graph index used in graph{g} attributes. It advances only for chart group
        // elements and skips graphs already filled by the copy step below.
        int g = 0;
        Map labelFormats = new HashMap();
        for (Iterator iter = nl.iterator(); iter.hasNext(); )
        {
            elemSp = (XmlElement)iter.next();
            title = elemSp;
            // if no series data, then this isn't a data set
            elem = (XmlElement)elemSp.selectNodeWithNamespaces("c", chartNamespace, "./c:ser");
            // elem is the group's first series. Label options come from it where it shows labels,
            // and otherwise from the group as a whole.
            if (elem != null)
            {
                String chartName = title.getName();
                String globalLabelFormat = (String)defaultLabelPositions.get(chartName);
                // keyGlobal is the group's position option. A barChart showing values without any
                // c:dLblPos gives label:outside-end;, and a group showing nothing gives
                // label:none;.
                String keyGlobal = dataLabelPosition(title, globalLabelFormat);
                String labelFormat = getLabelNumberFormat(title);

                // look at the labels set for the first series to see if they match the global label option
                if (!hasDataLabels(elem))
                {
                    // no labels, so we use just what the chart showed.
                    if (keyGlobal.length() != 0)
                        newTag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", g), keyGlobal);
                } else
                {
                    // labels, so we use the label of the first series, or the global one if it has none
                    String valGraph = dataLabelPosition(elem, globalLabelFormat);
                    if (valGraph.length() != 0)
                        newTag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", g), valGraph);
                    else if (keyGlobal.length() != 0)
                        newTag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", g), keyGlobal);
                }

                // getLabelNumberFormat is called with the series element, so its ./c:dLbls paths
                // resolve to that series' own labels. The group-level result read earlier is the
                // fallback.
                keyGlobal = labelFormat;
                labelFormat = getLabelNumberFormat(elem);
                if (labelFormat.length() != 0)
                    newTag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", g), labelFormat);
                else if ((keyGlobal != null) && (keyGlobal.length() > 0))
                    newTag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", g), keyGlobal);

                // Label text properties come from the first series' labels, or from the group's
                // labels when the series has none.
                XmlElement elem3 = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:txPr");
                if (elem3 != null)
                {
                    String titleVal = readTextProperties(settings, elem3);
                    if ((titleVal != null) && (titleVal.length() > 0))
                        newTag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", g), titleVal);
                } else
                {
                    elem3 = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:txPr");
                    if (elem3 != null)
                    {
                        TraceException.trace();
                        String titleVal = readTextProperties(settings, elem3);
                        if ((titleVal != null) && (titleVal.length() > 0))
                            newTag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", g), titleVal);
                    }
                }
            }

            // get colors of series/columns from series elements
            XmlNodeList sers = title.selectNodesWithNamespaces("c", chartNamespace, "./c:ser");
            // format-column numbering restarts at 0 for each chart group. dp moves once after each
            // series. A series with no spPr of its own uses the spPr of its data points, and the
            // last one recorded wins.
            int dp = 0;
            // Because format-column numbering restarts for each group, a later group overwrites
            // the keys of an earlier one at the same series positions.
            for (Iterator ser = sers.iterator(); ser.hasNext(); )
            {
                XmlElement ser_data = (XmlElement)ser.next();
                XmlNodeList sp = ser_data.selectNodesWithNamespaces("c", chartNamespace, "./c:spPr");
                if ((sp == null) || (sp.size() == 0))
                    sp = ser_data.selectNodesWithNamespaces("c", chartNamespace, "./c:dPt/c:spPr");
                if ((sp != null) && (sp.size() > 0))
                {
                    for (Iterator sps = sp.iterator(); sps.hasNext(); )
                    {
                        elemSp = (XmlElement)sps.next();
                        String fill = readFill(settings, elemSp);
                        if ((fill != null) && (fill.length() > 0))
                            newTag.getAttributes().put(ChartTag.indexProperty("format-column{0}", dp), fill);
                    }
                }
                dp++;
            }

            // get width/space formatting of series/columns from attributes of graph element
            XmlElement gData;
            str = new StringBuffer();
            // gap-width comes from c:gapWidth. series-overlap comes from c:overlap, or from the
            // gapWidth value when there is no overlap, so gapWidth 150 alone gives
            // gap-width:150;series-overlap:150;.
            gData = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:gapWidth");
            if ((gData != null) && (gData.hasAttribute("val")))
                str.append("gap-width:").append(gData.getAttributeValue("val")).append(';');
            gData = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:overlap");
            if ((gData != null) && (gData.hasAttribute("val")))
                str.append("series-overlap:").append(gData.getAttributeValue("val")).append(';');
            else
            {
                gData = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:gapWidth");
                if ((gData != null) && (gData.hasAttribute("val")))
                    str.append("series-overlap:").append(gData.getAttributeValue("val")).append(';');
            }
            if (str.length() > 0)
                newTag.getAttributes().put(ChartTag.indexProperty("format-graph{0}", g), str.toString());

            // determine graph type
            String type = null;
            // The type text is rebuilt as type:subtype from the group element name and its
            // options.
            if (title.getName().equals("areaChart"))
                type = "area:" + readGrouping(title);
            else if (title.getName().equals("area3DChart"))
                type = "area:3d-" + readGrouping(title);
            else if (title.getName().equals("barChart"))
                type = (isColumnBar(title) ? "column" : "bar") + ':' + readGrouping(title);
            else if (title.getName().equals("bar3DChart"))
            {
                String shape = readShape(title);
                // A bar3DChart with barDir col, shape coneToMax and clustered grouping gives
                // column:cone-clustered. A missing or unknown shape gives column:3D-clustered
                // instead.
                type = (isColumnBar(title) ? "column" : "bar") + ':' + (shape == null ? "3D" : shape) + '-' + readGrouping(title);
            } else if (title.getName().equals("bubbleChart"))
            {
                String bubble3D = readAttribute(title, "./c:bubble3D", "val");
                TraceException.traceIf(bubble3D != null);
                // Only a bubble3D val of exactly 1 reads as the 3D bubble type; any other value
                // reads as plain bubble.
                type = (bubble3D != null && bubble3D.equals("1") ? "bubble:3d-standard" : "bubble:standard");
            } else if (title.getName().equals("doughnutChart"))
            {
                if (readAttribute(title, "./c:ser/c:explosion", "val") != null)
                {
                    type = "doughnut:exploded";
                } else
                {
                    type = "doughnut:standard";
                }
            }
            else if (title.getName().equals("lineChart"))
            {
                type = "line:" + readGrouping(title);
                // check for needing markers
                XmlElement marker = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:marker[@val = '1']");
                // Markers count only when the group marker flag is 1 and the first series symbol
                // is not none. Then line:standard becomes line:line-markers, and line:stacked
                // becomes line:stacked-markers.
                if (marker != null)
                {
                    boolean addMarkers = true;
                    elem = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:marker/c:symbol");
                    if (elem != null)
                    {
                        String symbol = elem.getAttributeValue("val");
                        if ((symbol != null) && (symbol.equals("none")))
                            addMarkers = false;
                    }
                    if (addMarkers)
                    {
                        if (type.equals("line:standard"))
                            type = "line:line";
                        type += "-markers";
                    }
                }
            } else if (title.getName().equals("line3DChart"))
                type = "line:3d-" + readGrouping(title);
            else if (title.getName().equals("ofPieChart"))
            {
                // Any ofPieType other than bar, including a missing one, reads as pie:pie-pie.
                String pie = readAttribute(title, "./c:ofPieType", "val");
                if ((pie != null) && (pie.equals("bar")))
                    type = "pie:bar";
                else
                    type = "pie:pie-pie";
            }
            else if (title.getName().equals("pieChart"))
            {
                // An explosion element on any series marks the pie as exploded, whatever its
                // value.
                if (readAttribute(title, "./c:ser/c:explosion", "val") != null)
                {
                    type = "pie:exploded";
                } else
                    type = "pie:standard";
            }
            else if (title.getName().equals("pie3DChart"))
            {
                if (readAttribute(title, "./c:ser/c:explosion", "val") != null)
                {
                    type = "pie:3d-exploded";
                } else
                    type = "pie:3d-standard";
            }
            else if (title.getName().equals("radarChart"))
            {
                String radar = readAttribute(title, "./c:radarStyle", "val");
                String radar1 = (String)radarStyles.get(radar);
                type = "radar:" + (radar1 == null ? "standard" : radar1);
            }
            else if (title.getName().equals("scatterChart"))
            {
                type = null;
                // A first series whose line has noFill reads as markers only. Otherwise the
                // scatterStyle decides, defaulting to markers.
                XmlElement spPr = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:spPr");
                if (spPr != null)
                {
                    XmlElement ln = (XmlElement)spPr.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:ln/a:noFill");
                    if (ln != null)
                        type = "xy:markers";
                }
                if (type == null)
                {
                    String scatter = readAttribute(title, "./c:scatterStyle", "val");
                    String scatter1 = (String)scatterStyles.get(scatter);
                    type = "xy:" + (scatter1 == null ? "markers" : scatter1);
                }
            }
            else if (title.getName().equals("stockChart"))
            {
                TraceException.trace();
                // upDownBars present reads as hlc, and absent reads as ohlc.
                if (title.selectNode("./c:upDownBars") != null)
                {
                    type = "stock:hlc";
                } else
                    type = "stock:ohlc";
            }
            else if (title.getName().equals("surfaceChart"))
            {
                // A wireframe element with any non-empty val reads as a wireframe variant,
                // whatever the val says.
                if (readAttribute(title, "./c:wireframe", "val") != null)
                {
                    type = "surface:wireframe-contour";
                } else if (title.selectNode("./c:bandFmts") != null)
                {
                    type = "surface:contour";
                } else
                {
                    TraceException.trace();
                    type = "surface:contour";
                }
            }
            else if (title.getName().equals("surface3DChart"))
            {
                if (readAttribute(title, "./c:wireframe", "val") != null)
                {
                    type = "surface:wireframe-standard";
                } else if (title.selectNode("./c:bandFmts") != null)
                {
                    type = "surface:standard";
                } else
                {
                    TraceException.trace();
                    type = "surface:standard";
                }
            } else
            {
                // not a chart group
                TraceException.traceIf(title.getName().toLowerCase().indexOf("chart") != -1);
                // Children that are not chart groups, such as axes and layout, skip the type step
                // and leave g unchanged.
                continue;
            }
            if (type != null)
            {
                // The input tag's type and axis for graph g are kept before being overwritten. The
                // following graphs with the same type and axis were written into this same group
                // by buildChartXml, so they receive the same type and label options.
                String valMinAxisType = graphTypeWithAxis(newTag, g);
                newTag.getAttributes().put(BaseTag.indexProperty("graph{0}-type", g), type);
                labelFormats.put(new Integer(g), type);

                // the following graphs with the same type and axis are in this chart group too
                for (int i = g + 1; ((valMinAxisType != null) && (valMinAxisType.equals(graphTypeWithAxis(newTag, i)))); i++)
                {
                    newTag.getAttributes().put(BaseTag.indexProperty("graph{0}-type", i), type);
                    labelFormats.put(new Integer(i), type);

                    copyGraphAttribute(newTag, g, i, "graph{0}-data-label-option");
                    copyGraphAttribute(newTag, g, i, "graph{0}-data-label-number");
                }
            } else
                TraceException.trace();
            // g skips indices already filled by the copy. If graphs 0 and 1 were both
            // column:standard on the left, one barChart sets both, and the next group becomes
            // graph 2.
            g++;

            // move g forward past the graphs set above
            while (labelFormats.containsKey(new Integer(g)))
                g++;
        }
        return newTag;
    }

    /** parse a boolean value, returning the default if there is none. */
    private static boolean parseBoolean(String text, boolean deflt)
    {
        // Only true, on and 1 count as true; any other text, such as false, 0 or yes, is false. A
        // null or empty value yields the default.
        if ((text == null) || (text.length() == 0))
            return deflt;
        return ((text.equals("true")) || (text.equals("on")) || (text.equals("1")) ? true : false);
    }

    /** copy a graph attribute from one graph to another, removing it if the source has none. */
    private static void copyGraphAttribute(ChartTag newTag, int valMin, int valMax, String attrName)
    {
        // The target key is removed when the source value is null or empty, so a copied graph
        // never keeps an old option.
        String val1 = newTag.getAttribute(BaseTag.indexProperty(attrName, valMin));
        String key = BaseTag.indexProperty(attrName, valMax);
        if ((val1 != null) && (val1.length() > 0))
            newTag.getAttributes().put(key, val1);
        else if (newTag.containsAttribute(key))
            newTag.getAttributes().remove(key);
    }

    /** the graph type with its axis appended, or null if the graph has no type. */
    private static String graphTypeWithAxis(ChartTag newTag, int g)
    {
        // Returns null for a graph without a type, which ends the copy loop in extractChartTag.
        String type_text = newTag.getAttribute(BaseTag.indexProperty("graph{0}-type", g));
        if ((type_text == null) || (type_text.length() == 0))
            return null;

        String axis = newTag.getAttribute(BaseTag.indexProperty("graph{0}-axis", g));
        if ((axis != null) && (axis.equals("right")))
            type_text += ":right";
        else
            type_text += ":left";
        return type_text;
    }

    /**
     * Reads the formatting of an axis and adds any necessary tags.
     *
     * @param settings document settings
     * @param chartTag tag being extracted into
     * @param parent_elem the catAx, dateAx or valAx element of the axis.
     * @param number the axis index (0 bottom, 1 left, 2 right).
     */
    private static void addAxis(DocumentSettings settings, ChartTag chartTag, XmlElement parent_elem, int number)
    {
        XmlElement elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:numFmt");
        // In the format code, ; is replaced by ~ and : by ^ before conversion. The result then
        // holds none of the separators of the key:value; attribute syntax.
        if ((elem != null) && (elem.hasAttribute("formatCode")) && (!elem.getAttributeValue("formatCode").equals("General")))
        {
            // if General, then no value because that is default.
            String format_code = NumberFormatter.convertFromNativeOffice(elem.getAttributeValue("formatCode").replace(';', '~').replace(':', '^'));
            chartTag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-number", number), "format:" + format_code + ';');
        }

        // text properties and fill of the axis
        String key = "";
        // format-axis joins the text properties and the readFill string into one attribute;
        // neither part alone needs to be present.
        XmlElement txPr = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:txPr");
        if (txPr != null)
        {
            key = readTextProperties(settings, txPr);
            if (key == null)
                key = "";
        }
        XmlElement spPr = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:spPr");
        if (spPr != null)
        {
            String fill = readFill(settings, spPr);
            if ((fill != null) && (fill.length() > 0))
                key += fill;
        }
        if ((key != null) && (key.length() > 0))
        {
            chartTag.getAttributes().put(BaseTag.indexProperty("format-axis{0}", number), key);
        }

        key = BaseTag.indexProperty("label-axis{0}", number);
        XmlElement title = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:title/c:tx");
        // label-axis gets the title text, or the placeholder Axis Title when a title has no text.
        // format-axis-label is read only when a label was set.
        if (title != null)
        {
            String desc = readTitleText(title);
            if (desc.length() > 0)
                chartTag.getAttributes().put(key, desc);
            else
                TraceException.trace();
        } else if (parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:title") != null)
            // there is a title, but without text
            chartTag.getAttributes().put(key, "Axis Title");
        if (chartTag.containsAttribute(key))
        {
            XmlElement titleRich = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:title/c:tx/c:rich");
            if (titleRich != null)
            {
                key = readTextProperties(settings, titleRich);
                if ((key != null) && (key.length() > 0))
                    chartTag.getAttributes().put(BaseTag.indexProperty("format-axis{0}-label", number), key);
            }
        }

        StringBuffer layout = new StringBuffer();

        // layout options (all axis): major-grid, minor-grid
        boolean major = (parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:majorGridlines") != null);
        boolean minor = (parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:minorGridlines") != null);
        // Major gridlines alone give grid:major;, both kinds give grid:both; and neither gives
        // grid:none;.
        layout.append("grid:").append((major && minor ? "both" : (major ? "major" : (minor ? "minor" : "none")))).append(';');

        // the title position, from the rotation of the title text
        title = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:title");
        if (title == null)
            layout.append("title:none;");
        else
        {
            elem = (XmlElement)title.selectNodeWithNamespaces("a", drawingMlNamespace, ".//a:bodyPr");
            if (elem == null)
                layout.append("title:default;");
            else
            {
                String rotation = elem.getAttributeValue("rot");
                String vertical = elem.getAttributeValue("vert");
                // layout options (x, y): vertical, horizontal, rotated, default
                if ((rotation != null) && (vertical != null))
                {
                    // Rotation is in 60000ths of a degree, so -5400000 with horz is a quarter turn
                    // and reads as rotated. The left axis (number 1) without rotation reads as
                    // below.
                    if ((rotation.equals("-5400000")) && (vertical.equals("horz")))
                        layout.append("title:rotated;");
                    else if ((rotation.equals("0")) && (vertical.equals("wordArtVert")))
                    {
                        TraceException.trace();
                        layout.append("title:vertical;");
                    } else if ((rotation.equals("0")) && (vertical.equals("horz")))
                    {
                        TraceException.trace();
                        layout.append("title:horizontal;");
                    } else if ((rotation.length() == 0) && (vertical.length() == 0) && (number == 1))
                        layout.append("title:below;");
                    else
                        layout.append("title:default;");
                } else if (number == 1)
                    layout.append("title:below;");
                else
                    layout.append("title:default;");
            }
        }

        elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:delete");
        // The axis reads as none when deleted or when its tick labels are hidden. Otherwise maxMin
        // orientation gives right-to-left.
        if ((elem != null) && (parseBoolean(elem.getAttributeValue("val"), true)))
            layout.append("axis:none;");
        else
        {
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:tickLblPos");
            if ((elem != null) && (elem.getAttributeValue("val").equals("none")))
                layout.append("axis:none;");
            else
            {
                elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:orientation");
                if ((elem != null) && (elem.getAttributeValue("val").equals("maxMin")))
                {
                    TraceException.trace();
                    layout.append("axis:right-to-left;");
                } else
                    layout.append("axis:default;");
            }
        }

        // c:cat
        // layout options (x axis): tick interval, label interval, reverse order
        if (parent_elem.getName().equals("catAx"))
        {
            // Category axes add tick and label intervals from the skip elements, and reverse for
            // maxMin orientation.
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:tickMarkSkip");
            if ((elem != null) && (elem.hasAttribute("val")))
                layout.append("tickInt:").append(elem.getAttributeValue("val")).append(';');
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:tickLblSkip");
            if ((elem != null) && (elem.hasAttribute("val")))
                layout.append("labelInt:").append(elem.getAttributeValue("val")).append(';');
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:orientation");
            if ((elem != null) && (elem.getAttributeValue("val").equals("maxMin")))
            {
                TraceException.trace();
                layout.append("reverse:true;");
            }
        }
        // c:date
        // layout options (x axis): min-date, max-date, primary-time-units, secondary-time-units, reverse-order
        if (parent_elem.getName().equals("dateAx"))
        {
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:min");
            if ((elem != null) && (elem.hasAttribute("val")))
            {
                TraceException.trace();
                // Date bounds are serial day numbers, converted to dates and written as yyyy-MM-dd
                // through the shared dateFormat.
                Date dt = NumberFormatter.convertFromExcelDate(Float.valueOf(elem.getAttributeValue("val")));
                String minimum = dateFormat.format(dt);
                layout.append("min:").append(minimum).append(';');
            }
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:max");
            if ((elem != null) && (elem.hasAttribute("val")))
            {
                TraceException.trace();
                Date dt = NumberFormatter.convertFromExcelDate(Float.valueOf(elem.getAttributeValue("val")));
                String maximum = dateFormat.format(dt);
                layout.append("max:").append(maximum).append(';');
            }

            XmlElement elem1 = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:majorUnit");
            XmlElement elem2 = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:majorTimeUnit");
            if ((elem1 != null) && (elem1.hasAttribute("val")) && (elem2 != null) && (elem2.hasAttribute("val")))
            {
                TraceException.trace();
                // Units join the count and the time unit, so majorUnit 1 with majorTimeUnit months
                // gives major:1months;.
                layout.append("major:").append(elem1.getAttributeValue("val")).append(elem2.getAttributeValue("val")).append(';');
            }
            elem1 = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:minorUnit");
            elem2 = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:minorTimeUnit");
            if ((elem1 != null) && (elem1.hasAttribute("val")) && (elem2 != null) && (elem2.hasAttribute("val")))
            {
                TraceException.trace();
                layout.append("minor:").append(elem1.getAttributeValue("val")).append(elem2.getAttributeValue("val")).append(';');
            }
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:orientation");
            if ((elem != null) && (elem.getAttributeValue("val").equals("maxMin")))
            {
                TraceException.trace();
                layout.append("reverse:true;");
            }
        }
        // c:val
        // layout options (y axis): minimum, maximum, major-scale-increment, minor-scale-increment, reverse-order,
        // log base, display units
        if (parent_elem.getName().equals("valAx"))
        {
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:min");
            if ((elem != null) && (elem.hasAttribute("val")))
            {
                TraceException.trace();
                // Values pass through float, so val 0 is written as min:0.0;.
                float iVal = Float.parseFloat(elem.getAttributeValue("val"));
                layout.append("min:").append(iVal).append(';');
            }
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:max");
            if ((elem != null) && (elem.hasAttribute("val")))
            {
                TraceException.trace();
                float iVal = Float.parseFloat(elem.getAttributeValue("val"));
                layout.append("max:").append(iVal).append(';');
            }
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:majorUnit");
            if ((elem != null) && (elem.hasAttribute("val")))
            {
                TraceException.trace();
                float iVal = Float.parseFloat(elem.getAttributeValue("val"));
                layout.append("major:").append(iVal).append(';');
            }
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:minorUnit");
            if ((elem != null) && (elem.hasAttribute("val")))
            {
                TraceException.trace();
                float iVal = Float.parseFloat(elem.getAttributeValue("val"));
                layout.append("minor:").append(iVal).append(';');
            }
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:orientation");
            if ((elem != null) && (elem.getAttributeValue("val").equals("maxMin")))
            {
                TraceException.trace();
                layout.append("reverse:true;");
            }
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:scaling/c:logBase");
            if (elem != null)
                layout.append("log:").append(elem.getAttributeValue("val")).append(';');
            elem = (XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dispUnits/c:builtInUnit");
            if ((elem != null) && (elem.hasAttribute("val")))
            {
                // The built-in unit is written as its multiplier, so millions gives
                // display:1000000;.
                key = (String)displayUnits.get(elem.getAttributeValue("val"));
                TraceException.traceIf(key == null);
                layout.append("display:").append(key).append(';');
            }
            if ((XmlElement)parent_elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dispUnits/c:dispUnitsLbl") != null)
            {
                TraceException.trace();
                layout.append("showUnits:true;");
            } else
                layout.append("showUnits:false;");
        }

        // The options attribute is always written, because grid, title and axis tokens are always
        // appended.
        chartTag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-options", number), layout.toString());
    }

    /** read the title text */
    private static String readTitleText(XmlElement elemTitle)
    {
        StringBuffer str = new StringBuffer();
        // Joins every run's text in document order, and returns an empty string, never null, when
        // there are no runs.
        XmlNodeList nl = elemTitle.selectNodesWithNamespaces("a", drawingMlNamespace, ".//a:r");
        for (Iterator iter = nl.iterator(); iter.hasNext(); )
        {
            XmlElement elem = (XmlElement)iter.next();
            XmlElement elem2 = (XmlElement)elem.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:t");
            if (elem2 != null)
                str.append(elem2.getText());
        }
        return str.toString();
    }

    /** read the fill (graph-color-start/end, graph-gradient) and the line color and width */
    private static String readFill(DocumentSettings settings, XmlElement spPr)
    {
        StringBuffer strc = new StringBuffer();
        // A solid fill writes the start colour and a solid gradient. A gradient fill appends its
        // own entries after these, so both can appear.
        XmlElement data = (XmlElement)spPr.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:solidFill");
        if (data != null)
        {
            String val1 = readColor(settings, data);
            if ((val1 != null) && (val1.length() > 0))
            {
                strc.append("graph-color-start").append(":0x").append(val1).append(';');
                strc.append("graph-gradient:solid;");
            }
        }
        data = (XmlElement)spPr.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:gradFill");
        if (data != null)
        {
            String color1 = null;
            String color2 = null;
            XmlNodeList nlY;
            XmlElement gsinfo;
            nlY = data.selectNodesWithNamespaces("a", drawingMlNamespace, "./a:gsLst/a:gs");
            // Only the first and last gradient stops are used; the loop just walks to the last
            // one.
            if (nlY.size() > 0)
            {
                Iterator iter = nlY.iterator();
                gsinfo = (XmlElement)iter.next();
                color1 = readColor(settings, gsinfo);
                while (iter.hasNext())
                {
                    gsinfo = (XmlElement)iter.next();
                }
                color2 = readColor(settings, gsinfo);
            }
            if ((color1 != null) && (color2 != null))
            {
                gsinfo = (XmlElement)data.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:lin");
                String direction;
                int iVal1 = 0;
                if (gsinfo != null)
                {
                    try
                    {
                        // ang is in 60000ths of a degree and is snapped to the nearest of 0, 90,
                        // 180 and 270. A missing lin or an unparsable ang counts as 0.
                        iVal1 = Integer.parseInt(gsinfo.getAttributeValue("ang")) / 60000;
                    } catch (NumberFormatException ex)
                    {
                        TraceException.trace();
                    }
                }
                if (iVal1 < 45)
                    iVal1 = 0;
                else if (iVal1 < 135)
                    iVal1 = 90;
                else if (iVal1 < 225)
                    iVal1 = 180;
                else if (iVal1 < 315)
                    iVal1 = 270;
                else
                    iVal1 = 0;
                // 0 and 180 read as horizontal, 90 and 270 as vertical, and at 0 and 90 the
                // colours swap. ang 5400000 gives vertical, with start set to the last stop and
                // end to the first.
                if (iVal1 == 0 || iVal1 == 180)
                    direction = "horizontal";
                else
                    direction = "vertical";
                if (iVal1 == 0 || iVal1 == 90)
                {
                    String tmp = color1;
                    color1 = color2;
                    color2 = tmp;
                }

                strc.append("graph-color-start").append(":0x").append(color1).append(';');
                strc.append("graph-color-end").append(":0x").append(color2).append(';');

                strc.append("graph-gradient:").append(direction).append(';');
            }
        }

        XmlElement ln = (XmlElement)spPr.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:ln");
        if (ln != null)
        {
            data = (XmlElement)ln.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:solidFill");
            if (data != null)
            {
                try
                {
                    String val1 = readColor(settings, data);
                    if ((val1 != null) && (val1.length() > 0))
                        strc.append("line-color").append(":0x").append(val1).append(';');

                    // w goes through OfficeXmlUtil.emuToTwips. A non-numeric w drops the width but
                    // keeps any line-color already added.
                    if (ln.hasAttribute("w"))
                        strc.append("line-width:").append(OfficeXmlUtil.emuToTwips(Integer.parseInt(ln.getAttributeValue("w")))).append(';');
                } catch (NumberFormatException ex)
                {
                    TraceException.trace();
                }
            }
        }

        return strc.toString();
    }

    /** read a color (srgbClr or schemeClr with its modifiers) as a hex string, or null */
    private static String readColor(DocumentSettings settings, XmlElement colorNode)
    {
        ThemeColor c = null;
        // An srgbClr hex value wins. A schemeClr is looked up in the theme colour map only when
        // settings are given, and without a usable colour the result is null.
        XmlElement srgb = (XmlElement)colorNode.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:srgbClr");
        if (srgb != null)
        {
            try
            {
                String val1 = srgb.getAttributeValue("val");
                c = new ThemeColor(val1);
            } catch (NumberFormatException ex1)
            {
                TraceException.trace();
                return null;
            }
        } else if (settings != null)
        {
            srgb = (XmlElement)colorNode.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:schemeClr");
            if (srgb != null)
            {
                String val1 = srgb.getAttributeValue("val");
                c = settings.getThemeFile().getColorFromClrMap("a:" + val1);
            }
        }
        if (c == null)
            return null;
        // Modifiers are read from whichever colour element was found and applied in the order
        // tint, lumMod, lumOff, satMod, satOff. Each HSL step converts back to RGB before the
        // next.
        XmlElement subnode = (XmlElement)srgb.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:tint");
        if (subnode != null)
            c.setTintRaw(subnode.getAttributeValue("val"));
        subnode = (XmlElement)srgb.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:lumMod");
        if (subnode != null)
        {
            HslColor hslc = new HslColor(c);
            hslc.scaleLightness(Integer.parseInt(subnode.getAttributeValue("val")));
            c = hslc.toRgb();
        }
        subnode = (XmlElement)srgb.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:lumOff");
        if (subnode != null)
        {
            HslColor hslc = new HslColor(c);
            hslc.offsetLightness(Integer.parseInt(subnode.getAttributeValue("val")));
            c = hslc.toRgb();
        }
        subnode = (XmlElement)srgb.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:satMod");
        if (subnode != null)
        {
            TraceException.trace();
            HslColor hslc = new HslColor(c);
            hslc.scaleSaturation(Integer.parseInt(subnode.getAttributeValue("val")));
            c = hslc.toRgb();
        }
        subnode = (XmlElement)srgb.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:satOff");
        if (subnode != null)
        {
            TraceException.trace();
            HslColor hslc = new HslColor(c);
            hslc.offsetSaturation(Integer.parseInt(subnode.getAttributeValue("val")));
            c = hslc.toRgb();
        }
        return c.toHexString();
    }

    /** read the text properties to record (empty if nothing to record) */
    private static String readTextProperties(DocumentSettings settings, XmlElement txPr)
    {
        XmlElement elem;
        StringBuffer strb = new StringBuffer();
        // The txPr must contain an a:p. Default run properties are read first, and the first run's
        // properties then override them.
        XmlElement paragraph = (XmlElement)txPr.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:p");
        elem = (XmlElement)paragraph.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:pPr/a:defRPr");
        TraceException.traceIf(elem == null);
        if (elem != null)
            appendTextProperties(settings, elem, strb);
        elem = (XmlElement)paragraph.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:r/a:rPr");
        if (elem != null)
            appendTextProperties(settings, elem, strb);
        return strb.toString();
    }

    /** merge the run properties into the properties already in strb */
    private static void appendTextProperties(DocumentSettings settings, XmlElement rprNode, StringBuffer strb)
    {
        Map values = new HashMap();
        // Existing key:value; pairs are parsed into a map so the node's values replace same-named
        // keys. sz is in hundredths of a point, so sz 1400 gives font-size:14.0, and b and i
        // become on or off.
        StringTokenizer st = new StringTokenizer(strb.toString(), ";", false);
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            int pos = token.indexOf(':');
            if (pos != -1)
                values.put(token.substring(0, pos).trim(), token.substring(pos + 1).trim());
        }

        //<a:rPr lang="en-US" b="1" sz="1400">
        if (rprNode.hasAttribute("sz"))
            values.put("font-size", Float.toString(Integer.parseInt(rprNode.getAttributeValue("sz")) / 100.0f));
        if (rprNode.hasAttribute("b"))
            values.put("bold", (parseBoolean(rprNode.getAttributeValue("b"), false) ? "on" : "off"));
        if (rprNode.hasAttribute("i"))
            values.put("italic", (parseBoolean(rprNode.getAttributeValue("i"), false) ? "on" : "off"));

        //    <a:solidFill>
        //      <a:srgbClr val="595959"/>
        //    </a:solidFill>
        XmlElement color = (XmlElement)rprNode.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:solidFill");
        
        //  <a:latin typeface="Calibri" pitchFamily="34" charset="0"/>
        XmlElement elem = (XmlElement)rprNode.selectNodeWithNamespaces("a", drawingMlNamespace, "./a:latin");
        // The latin typeface sets font, and a solid fill colour sets font-color as 0x followed by
        // the hex value.
        if ((elem != null) && (elem.hasAttribute("typeface")))
            values.put("font", elem.getAttributeValue("typeface"));

        if (color != null)
        {
            String val1 = readColor(settings, color);
            if ((val1 != null) && (val1.length() > 0))
                values.put("font-color", "0x" + val1);
        }
        // The buffer is rewritten from a HashMap, so the order of the entries is not fixed.
        strb.delete(0, strb.length());
        for (Iterator i = values.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            strb.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
    }
    /** return true if the node is for a column chart */
    private static boolean isColumnBar(XmlElement title)
    {
        String val1 = readAttribute(title, "./c:barDir", "val");
        // A missing barDir, or any value other than col, means a horizontal bar chart.
        return ((val1 != null) && (val1.equals("col")) ? true : false);
    }

    /** read the grouping (the bars, segments or areas on the graph) */
    private static String readGrouping(XmlElement title)
    {
        // A missing grouping, or one not in the groupings table, reads as standard.
        String bars = readAttribute(title, "./c:grouping", "val");
        if (bars == null)
            return "standard";
        String val1 = (String)groupings.get(bars);
        if ((val1 == null) || (val1.length() < 0))
        {
            TraceException.trace();
            return "standard";
        }
        return val1;
    }

    /** read the shape (cone, pyramid, cylinder, no shape 3D) */
    private static String readShape(XmlElement title)
    {
        String val1 = readAttribute(title, "./c:shape", "val");
        if (val1 == null)
            return null;
        val1 = (String)shapes.get(val1);
        if ((val1 == null) || (val1.length() < 0))
            return null;
        return val1;
    }

    /** read an attribute of the element at path, null if missing or empty */
    private static String readAttribute(XmlElement title, String path, String attr)
    {
        // Returns null when the element or the attribute is missing or the value is empty, so
        // callers need only one null check.
        XmlElement elem = (XmlElement)title.selectNodeWithNamespaces("c", chartNamespace, path);
        if ((elem == null) || (!elem.hasAttribute(attr)))
            return null;
        String result = elem.getAttributeValue(attr);
        if ((result == null) || (result.length() == 0))
            return null;
        return result;
    }

    /** read the number format and text of the data labels */
    private static String getLabelNumberFormat(XmlElement elemSp)
    {
        StringBuffer str = new StringBuffer();
        // The first series' number format wins over the group's.
        String format = readAttribute(elemSp, "./c:ser/c:dLbls/c:numFmt", "formatCode");
        if ((format == null) || (format.length() == 0))
            format = readAttribute(elemSp, "./c:dLbls/c:numFmt", "formatCode");
        if (format != null)
        {
            format = NumberFormatter.convertFromNativeOffice(format.replace(';', '~').replace(':', '^'));
            str.append("format:").append(format).append(';');
        }

        XmlNode n = elemSp.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:separator");
        String separator = (n != null ? n.getText() : null);
        if ((separator == null) || (separator.length() == 0))
        {
            n = elemSp.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:separator");
            separator = (n != null ? n.getText() : null);
        }
        // When neither the series nor the group gives a separator, a newline is used.
        if ((separator == null) || (separator.length() == 0))
            separator = "\n";

        StringBuffer strb = new StringBuffer();
        // Flags are appended in the order S, L, C, V, %, B, l, each followed by the separator, and
        // the last separator is then cut. Category and value with separator ", " give text:{C},
        // {V};.
        String prop = readDataLabelFlag(elemSp, "c:showSerName", null);
        if ((prop != null) && (parseBoolean(prop, true)))
            strb.append("{S}").append(separator);
        prop = readDataLabelFlag(elemSp, "c:showLegendKey", null);
        if ((prop != null) && (parseBoolean(prop, true)))
            strb.append("{L}").append(separator);
        prop = readDataLabelFlag(elemSp, "c:showCatName", null);
        if ((prop != null) && (parseBoolean(prop, true)))
            strb.append("{C}").append(separator);
        prop = readDataLabelFlag(elemSp, "c:showVal", null);
        if ((prop != null) && (parseBoolean(prop, true)))
            strb.append("{V}").append(separator);
        prop = readDataLabelFlag(elemSp, "c:showPercent", null);
        if ((prop != null) && (parseBoolean(prop, true)))
            strb.append("{%}").append(separator);
        prop = readDataLabelFlag(elemSp, "c:showBubbleSize", null);
        if ((prop != null) && (parseBoolean(prop, true)))
            strb.append("{B}").append(separator);
        prop = readDataLabelFlag(elemSp, "c:showLeaderLines", null);
        if ((prop != null) && (parseBoolean(prop, true)))
            strb.append("{l}").append(separator);
        if (strb.length() > 0)
        {
            strb.delete(strb.length() - separator.length(), strb.length());
            str.append("text:").append(strb).append(';');
        }

        return str.toString();
    }

    /** read the data label position option, using the default position if none is set */
    private static String dataLabelPosition(XmlElement elem, String defaultPosition)
    {
        // Returns label:none; when no labels are shown, label:<default>; when no position is set,
        // or the mapped position otherwise. An unknown position throws.
        if (!hasDataLabels(elem))
            return "label:none;";
        String position = readDataLabelFlag(elem, "c:dLblPos", null);
        if (position == null)
            return "label:" + defaultPosition + ';';
        if (dataLabelPositions.containsKey(position))
            return "label:" + dataLabelPositions.get(position) + ';';
        throw new RuntimeException("unknown c:dLblPos val=" + position);
    }

    /** return true if any data label content is shown */
    private static boolean hasDataLabels(XmlElement elem)
    {
        // Only flags whose val is numerically 1 count, at group level or in a series. Any single
        // such flag means labels are shown.
        if ((elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:showSerName[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:showLegendKey[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:showCatName[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:showVal[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:showPercent[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:dLbls/c:showBubbleSize[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:showSerName[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:showLegendKey[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:showCatName[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:showVal[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:showPercent[@val=1]") == null)
                && (elem.selectNodeWithNamespaces("c", chartNamespace, "./c:ser/c:dLbls/c:showBubbleSize[@val=1]") == null))
            return false;
        return true;
    }

    /** test routine: convert an XML file using sample chart data. */
    public static void main(String[] args)
        throws Exception
    {
        TraceException.enabled = true;

        // Expects an input path and an output path. The input is converted with a
        // SampleChartDataSet as data and written as UTF-8.
        if (args.length != 2)
        {
            System.out.println("usage: xml_in xml_out");
            return;
        }

        BufferedReader file = new BufferedReader(new FileReader(args[0]));
        StringBuffer buffer = new StringBuffer();
        String line;
        String newline = System.getProperty("line.separator");

        while ((line = file.readLine()) != null)
        {
            buffer.append(new String(line.getBytes(), "UTF-8"));
            buffer.append(newline);
        }

        String xml = buildChartXml(buffer.toString(), null, new SampleChartDataSet("column:standard"));

        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1]), "UTF8"));
        out.write(xml);
        out.close();
    }


    /** used to save graph element and its index in the chart XML */
    private static class ChartNode
    {
        /**
         * index is the element's position among plotArea children when scanned, and name is its
         * unprefixed element name.
         */
        private int index;
        private String name;
        private XmlElement element;

        private ChartNode(int index, String name, XmlElement element)
        {
            this.index = index;
            this.name = name;
            this.element = element;
        }

        public int getIndex()
        {
            return index;
        }

        public String getName()
        {
            return name;
        }

        public XmlElement getElement()
        {
            return element;
        }
    }

    /**
     * Describes one chart group element: which options may precede its series, and what each data
     * column is called.
     */
    private static class ChartType
    {
        /** names of the option elements that come before the series */
        String[] optionNames;
        /** the chart group element name */
        String elementName;
        /** the element name for each data column of a series */
        String[] childNames;

        ChartType(String[] optionNames, String elementName, String[] childNames)
        {
            this.optionNames = optionNames;
            this.elementName = elementName;
            this.childNames = childNames;
        }
    }

    /** holds the data graphs that will be placed in the chart */
    private static class DataGraph
    {
        /**
         * columnCount excludes the title column. dataTypes holds each data column's metadata, set
         * from the first row read.
         */
        private int columnCount;
        ColumnMeta[] dataTypes;
        private List seriesList;

        private DataGraph(int columns)
        {
            columnCount = columns;
            dataTypes = new ColumnMeta[columns];
            seriesList = new ArrayList();
        }

        public void addSeries(DataSeries series)
        {
            seriesList.add(series);
        }

        public int getSeriesCount()
        {
            return seriesList.size();
        }

        public DataSeries getSeries(int index)
        {
            return (DataSeries)seriesList.get(index);
        }
    }

    /** holds the data series that will be placed in the chart */
    private static class DataSeries
    {
        private String name;
        private String category;
        private List rows;

        private DataSeries(String name, String category)
        {
            this.name = name;
            this.category = category;
            rows = new ArrayList();
        }

        public void addRow(DataRow row)
        {
            rows.add(row);
        }

        public int getRowCount()
        {
            return rows.size();
        }

        public DataRow getRow(int index)
        {
            return (DataRow)rows.get(index);
        }

        /**
         * The row width is copied from row 0, so the series must already have a row. The new row
         * has the category in column 0 and nulls elsewhere.
         */
        public void insertRow(int index, String titleValue)
        {
            int size = getRow(0).getValueCount();
            DataRow row = new DataRow(size);
            row.setValue(0, titleValue);
            for (int c = 1; c < size; c++)
                row.setValue(c, null);
            rows.add(index, row);
        }

        /**
         * Linear search on column 0: the first equal category wins, and -1 means absent.
         */
        public int indexOfRow(String titleValue)
        {
            for (int r = 0; r < rows.size(); r++)
            {
                if (getRow(r).getValue(0).equals(titleValue))
                    return r;
            }
            return -1;
        }

        public int getSize()
        {
            return rows.size();
        }

        /**
         * Counts rows with a non-null value in the column; this is the figure written as
         * c:ptCount.
         */
        public int countValues(int valIndex)
        {
            int ptCount = 0;
            for (int r = 0; r < rows.size(); r++)
            {
                if (getRow(r).getValue(valIndex) != null)
                    ptCount++;
            }
            return ptCount;
        }
    }

    /** holds that data rows that will be placed in the chart */
    private static class DataRow
    {
        /**
         * One string per data column; null means no value at that point.
         */
        private String[] values;

        private DataRow(int columns)
        {
            values = new String[columns];
        }

        public void setValue(int column, String value)
        {
            values[column] = value;
        }

        public String getValue(int column)
        {
            return values[column];
        }

        public int getValueCount()
        {
            return values.length;
        }
    }

    private static class ChartInfo
    {
        /**
         * element is the group being filled. seriesInfos holds formatting saved from a reused
         * group, and seriesIndex is the position of the next series to receive it.
         */
        private XmlElement element;
        private ArrayList seriesInfos;
        private int seriesIndex;

        private ChartInfo(XmlElement node)
        {
            element = node;
            seriesInfos = new ArrayList();
        }
    }

    /**
     * Stores formatting information about a series.
     */
    private static class SeriesInfo
    {
        /**
         * Each field holds an element detached from an old series, or null when that series had
         * none. smooth is re-added after the data elements, the rest before them.
         */
        public XmlElement spPr;
        public XmlElement marker;
        public XmlElement invertIfNegative;
        public XmlNodeList dataPoints = null;
        public XmlElement dataLabels;
        public XmlElement smooth = null;

        private SeriesInfo()
        {
            dataLabels = null;
            invertIfNegative = null;
            marker = null;
            spPr = null;
        }


    }

    private static class ChartElements
    {
        /**
         * elementName is unprefixed. grouping names the option element written for the subtype, or
         * null, and valueMap maps tag subtype text to that option's value.
         */
        private String elementName;
        private String grouping;
        private Map valueMap;

        private ChartElements(String elementName, String grouping, Map valueMap)
        {
            this.elementName = elementName;
            this.grouping = grouping;
            this.valueMap = valueMap;
        }

        public String getElementName()
        {
            return elementName;
        }

        public String getGrouping()
        {
            return grouping;
        }

        public Map getValueMap()
        {
            return valueMap;
        }
    }

    /** set the image description (docPr descr) to the tag text; returns the xml unchanged on error */
    public static String updateImageDescription(String xml, BaseTag tag)
    {
        // read in the xml
        try
        {
            // Removes any existing descr from the first wp:docPr found anywhere and, when a tag is
            // given, sets descr to the tag's text; with a null tag the description is just
            // removed. Any exception returns the input text unchanged.
            XmlDocument xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
            XmlElement attr = (XmlElement)xmlDoc.selectNodeWithNamespaces("wp", wordprocessingDrawingNamespace, "//wp:docPr");
            if (attr != null)
            {
                String currAttr = attr.getAttributeValue("descr");
                if ((currAttr != null) && (currAttr.length() > 0))
                    attr.removeAttribute("descr");
                if (tag != null)
                {
                    TraceException.trace();
                    attr.setAttribute("descr", tag.toText());
                }
            }
            return xmlDoc.toXmlString(false);
        } catch (Exception ex)
        {
            return xml;
        }
    }
}
