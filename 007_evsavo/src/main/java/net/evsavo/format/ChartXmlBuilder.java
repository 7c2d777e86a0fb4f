package net.evsavo.format;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.evsavo.chart.ColumnMetaData;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

// Builds and edits ChartML. Holds the chart-type and label-position tables, their static setup,
// and the helper classes used to describe axis sets, series and rows of chart data.
public class ChartXmlBuilder
{
    private static final Random RANDOM = new Random();
    public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    public static final String CHART_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";
    public static final String drawingMainNamespace = "http://schemas.openxmlformats.org/drawingml/2006/main";
    public static final String WORDPROCESSING_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    public static final String MARKUP_COMPATIBILITY_NS = "http://schemas.openxmlformats.org/markup-compatibility/2006";
    public static final String chart14Namespace = "http://schemas.microsoft.com/office/drawing/2007/8/2/chart";
    public static final String FORMULA_XPATH = "//c:f";
    public static final HashMap<String, String> namespaceUris = new HashMap<String, String>();

    public static final String CAT_AX = "catAx";
    public static final String dateAxisTag = "dateAx";
    public static final String serAxisTag = "serAx";
    public static final String valAxisTag = "valAx";

    /**
     * This has the same value as leftDataLabelPos, so a bare "l" cannot tell leader lines from a
     * left label.
     */
    public static final String LEADER_LINES_TOKEN = "l";

    public static final String RIGHT_SIDE = "r";
    /**
     * bottomLabelPos and bottomTickPos share the value "b" and can only be told apart by context.
     */
    public static final String bottomLabelPos = "b";
    public static final String TOP_SIDE = "t";
    public static final String bottomTickPos = "b";

    public static final String bestFitLabelPos = "bestFit";
    public static final String centerLabelPos = "ctr";
    public static final String insideBaseLabelPos = "inBase";
    public static final String insideEndLabelPos = "inEnd";
    public static final String leftDataLabelPos = "l";
    public static final String outsideEndLabelPos = "outEnd";
    public static final String rightDataLabelPos = "r";
    public static final String topDataLabelPos = "t";

    public static final String areaChartTag = "areaChart";
    public static final String area3DChartTag = "area3DChart";
    public static final String barChartTag = "barChart";
    public static final String bar3DChartTag = "bar3DChart";
    public static final String bubbleChartTag = "bubbleChart";
    public static final String doughnutChartTag = "doughnutChart";
    public static final String lineChartTag = "lineChart";
    public static final String line3DChartTag = "line3DChart";
    public static final String pieChartTag = "pieChart";
    public static final String pie3DChartTag = "pie3DChart";
    public static final String ofPieChartTag = "ofPieChart";
    public static final String radarChartTag = "radarChart";
    public static final String scatterChartTag = "scatterChart";
    public static final String stockChartTag = "stockChart";
    public static final String surfaceChartTag = "surfaceChart";
    public static final String surface3DChartTag = "surface3DChart";

    static
    {
        // Maps prefixes to URIs for namespace-aware lookups. The "c" prefix in FORMULA_XPATH only
        // resolves through the "c" entry here.
        namespaceUris.put("mc", MARKUP_COMPATIBILITY_NS);
        namespaceUris.put("c", CHART_NAMESPACE);
        namespaceUris.put("c14", chart14Namespace);
    }

    /**
     * The element names expected before the series (without prefix), the prefixed series element,
     * the data elements inside each series, and the element names expected after the series.
     */
    private static class ChartSpec
    {
        String[] prevElements;
        String seriesName;
        String[] axisData;
        String[] postElements;

        ChartSpec(String[] prevDataElements, String series, String[] axisData, String[] postDataElements)
        {
            this.prevElements = prevDataElements;
            this.seriesName = series;
            this.axisData = axisData;
            this.postElements = postDataElements;
        }
    }

    private static class SeriesInfo
    {
        public XmlElement2 plotArea;
        public XmlElement2 catAxis;
        public XmlElement2 dLblsElement;
        public XmlNodeList dataLabels = null;
        public XmlElement2 chartElement;
        public XmlElement2 serAxis = null;

        private SeriesInfo()
        {
            this.chartElement = null;
            this.dLblsElement = null;
            this.catAxis = null;
            this.plotArea = null;
        }
    }

    private static class ChartInfo
    {
        private XmlElement2 chartElement;
        private List<SeriesInfo> series;
        private int count;

        private ChartInfo(XmlElement2 elementChart)
        {
            this.chartElement = elementChart;
            this.series = new ArrayList<SeriesInfo>();
        }
    }

    /**
     * These are chart tags whose series take a category axis. Only the 2D and 3D forms of area,
     * bar and line are included.
     */
    private static ArrayList categoryChartTypes;

    static
    {
        categoryChartTypes = new ArrayList<String>();
        categoryChartTypes.add(areaChartTag);
        categoryChartTypes.add(area3DChartTag);
        categoryChartTypes.add(barChartTag);
        categoryChartTypes.add(bar3DChartTag);
        categoryChartTypes.add(lineChartTag);
        categoryChartTypes.add(line3DChartTag);
    }

    private static ArrayList<String> axisSetChartTypes;

    static
    {
        axisSetChartTypes = new ArrayList<String>();
        axisSetChartTypes.add(barChartTag);
        axisSetChartTypes.add(bar3DChartTag);
    }

    /**
     * These are chart types whose series use xVal and yVal instead of cat and val.
     */
    private static ArrayList scatterChartTypes;

    static
    {
        scatterChartTypes = new ArrayList<String>();
        scatterChartTypes.add(scatterChartTag);
        scatterChartTypes.add(bubbleChartTag);
    }

    public static final String standardGrouping = "standard";
    public static final String clusteredGrouping = "clustered";
    public static final String stackedGrouping = "stacked";
    public static final String percentStackedGrouping = "percentStacked";

    private static String currentMarkupNamespace = MARKUP_COMPATIBILITY_NS;
    private static Map CHART_TYPES_BY_NAME;
    private static Map DATA_LABEL_POSITIONS;
    private static Map labelPositionCodes;
    private static Map legendPosNames;
    private static Map legendPosCodes;
    private static Map displayUnitValues;
    private static Map GROUPING_SUBTYPES;
    private static Map SHAPE_SUBTYPES;
    private static Map radarStyleNames;
    private static Map scatterStyleNames;
    private static Map defaultLabelPositions;
    private static Map chartTagMappings;
    private static SimpleDateFormat dateFormat;
    private static ChartSpec area3DType;
    private static ChartSpec areaType;
    private static ChartSpec bar3DType;
    private static ChartSpec barType;
    private static ChartSpec bubbleType;
    private static ChartSpec doughnutType;
    private static ChartSpec line3DType;
    private static ChartSpec lineType;
    private static ChartSpec pie3DType;
    private static ChartSpec pieType;
    private static ChartSpec radarType;
    private static ChartSpec scatterType;
    private static ChartSpec stockType;
    private static ChartSpec surface3DType;
    private static ChartSpec surfaceType;
    private static ChartTypeMapping ofPieType;
    /**
     * A three-series, two-category clustered column chart. The two axId values in barChart must
     * match the catAx and valAx ids, and each axis names the other in crossAx.
     */
    private static final String defaultChartTemplate = "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:date1904 val=\"1\" /><c:lang val=\"en-US\" /><c:chart><c:plotArea><c:layout /><c:barChart><c:barDir val=\"col\" /><c:grouping val=\"clustered\" /><c:ser><c:idx val=\"0\" /><c:order val=\"0\" /><c:tx><c:v>Series 1</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>74</c:v></c:pt><c:pt idx=\"1\"><c:v>44</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"1\" /><c:order val=\"1\" /><c:tx><c:v>Series 2</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>42</c:v></c:pt><c:pt idx=\"1\"><c:v>74</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"2\" /><c:order val=\"2\" /><c:tx><c:v>Series 3</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>34</c:v></c:pt><c:pt idx=\"1\"><c:v>32</c:v></c:pt></c:numLit></c:val></c:ser><c:axId val=\"299214720\" /><c:axId val=\"316227968\" /></c:barChart><c:catAx><c:axId val=\"299214720\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"b\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"316227968\" /><c:crosses val=\"autoZero\" /><c:auto val=\"1\" /><c:lblAlgn val=\"ctr\" /><c:lblOffset val=\"100\" /></c:catAx><c:valAx><c:axId val=\"316227968\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"l\" /><c:majorGridlines /><c:numFmt formatCode=\"General\" sourceLinked=\"1\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"299214720\" /><c:crosses val=\"autoZero\" /><c:crossBetween val=\"between\" /></c:valAx></c:plotArea><c:legend><c:legendPos val=\"r\" /><c:overlay val=\"0\" /></c:legend><c:plotVisOnly val=\"1\" /></c:chart></c:chartSpace>";

    static
    {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        area3DType = new ChartSpec(new String[]{"grouping", "varyColors" }, "c:area3DChart",
            new String[]{"c:cat", "c:val" }, new String[] {});
        areaType = new ChartSpec(new String[]{"grouping", "varyColors" }, "c:areaChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        bar3DType = new ChartSpec(new String[]{"barDir", "grouping" }, "c:bar3DChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        barType = new ChartSpec(new String[]{"barDir", "grouping", "varyColors" }, "c:barChart", new String[] {
            "c:cat", "c:val" }, new String[] {"dLbls", "gapWidth", "overlap" });
        bubbleType = new ChartSpec(new String[] {"varyColors" }, "c:bubbleChart", new String[] {"c:xVal",
            "c:yVal", "c:bubbleSize" }, new String[] {});
        doughnutType = new ChartSpec(new String[] {"varyColors" }, "c:doughnutChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        line3DType = new ChartSpec(new String[]{"barDir", "grouping", "varyColors" }, "c:line3DChart",
            new String[] {"c:cat", "c:val" }, new String[] {});
        lineType = new ChartSpec(new String[]{"grouping", "varyColors" }, "c:lineChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        pie3DType = new ChartSpec(new String[] {"varyColors" }, "c:pie3DChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        pieType = new ChartSpec(new String[] {"varyColors" }, "c:pieChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        radarType = new ChartSpec(new String[]{"radarStyle", "varyColors" }, "c:radarChart", new String[] {
            "c:cat", "c:val" }, new String[] {});
        scatterType = new ChartSpec(new String[]{"scatterStyle", "varyColors" }, "c:scatterChart", new String[] {
            "c:xVal", "c:yVal" }, new String[] {});
        stockType = new ChartSpec(new String[] {}, "c:stockChart", new String[] {"c:cat", "c:val" }, new String[] {});
        surface3DType = new ChartSpec(new String[] {"wireframe" }, "c:surface3DChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        surfaceType = new ChartSpec(new String[] {"wireframe" }, "c:surfaceChart", new String[] {"c:cat",
            "c:val" }, new String[] {});
        CHART_TYPES_BY_NAME = new HashMap();
        CHART_TYPES_BY_NAME.put("area3DChart", area3DType);
        CHART_TYPES_BY_NAME.put("areaChart", areaType);
        CHART_TYPES_BY_NAME.put("bar3DChart", bar3DType);
        CHART_TYPES_BY_NAME.put("barChart", barType);
        CHART_TYPES_BY_NAME.put("bubbleChart", bubbleType);
        CHART_TYPES_BY_NAME.put("doughnutChart", doughnutType);
        CHART_TYPES_BY_NAME.put("line3DChart", line3DType);
        CHART_TYPES_BY_NAME.put("lineChart", lineType);
        CHART_TYPES_BY_NAME.put("pie3DChart", pie3DType);
        CHART_TYPES_BY_NAME.put("pieChart", pieType);
        CHART_TYPES_BY_NAME.put("radarChart", radarType);
        CHART_TYPES_BY_NAME.put("scatterChart", scatterType);
        CHART_TYPES_BY_NAME.put("stockChart", stockType);
        CHART_TYPES_BY_NAME.put("surface3DChart", surface3DType);
        CHART_TYPES_BY_NAME.put("surfaceChart", surfaceType);

        // Reads ChartML position codes as names, and labelPositionCodes reverses it. Both maps
        // must keep the same nine pairs.
        DATA_LABEL_POSITIONS = new HashMap();
        DATA_LABEL_POSITIONS.put("b", "below");
        DATA_LABEL_POSITIONS.put("bestFit", "best-fit");
        DATA_LABEL_POSITIONS.put("ctr", "centered");
        DATA_LABEL_POSITIONS.put("inBase", "inside-base");
        DATA_LABEL_POSITIONS.put("inEnd", "inside-end");
        DATA_LABEL_POSITIONS.put("l", "left");
        DATA_LABEL_POSITIONS.put("outEnd", "outside-end");
        DATA_LABEL_POSITIONS.put("r", "right");
        DATA_LABEL_POSITIONS.put("t", "above");

        labelPositionCodes = new HashMap();
        labelPositionCodes.put("below", "b");
        labelPositionCodes.put("best-fit", "bestFit");
        labelPositionCodes.put("centered", "ctr");
        labelPositionCodes.put("inside-base", "inBase");
        labelPositionCodes.put("inside-end", "inEnd");
        labelPositionCodes.put("left", "l");
        labelPositionCodes.put("outside-end", "outEnd");
        labelPositionCodes.put("right", "r");
        labelPositionCodes.put("above", "t");

        // legendPosCodes reverses this map, so add any new position to both.
        legendPosNames = new HashMap();
        legendPosNames.put("b", "bottom");
        legendPosNames.put("l", "left");
        legendPosNames.put("r", "right");
        legendPosNames.put("t", "top");
        legendPosNames.put("tr", "top-right");

        legendPosCodes = new HashMap();
        legendPosCodes.put("bottom", "b");
        legendPosCodes.put("left", "l");
        legendPosCodes.put("right", "r");
        legendPosCodes.put("top", "t");
        legendPosCodes.put("top-right", "tr");

        // The values are decimal strings. "trillions" (10^12) is beyond the int range, so it must
        // be parsed as a long or a double.
        displayUnitValues = new HashMap();
        displayUnitValues.put("billions", "1000000000");
        displayUnitValues.put("hundredMillions", "100000000");
        displayUnitValues.put("hundreds", "100");
        displayUnitValues.put("hundredThousands", "100000");
        displayUnitValues.put("millions", "1000000");
        displayUnitValues.put("tenMillions", "10000000");
        displayUnitValues.put("tenThousands", "10000");
        displayUnitValues.put("thousands", "1000");
        displayUnitValues.put("trillions", "1000000000000");

        GROUPING_SUBTYPES = new HashMap();
        GROUPING_SUBTYPES.put("percentStacked", "100-stacked");
        GROUPING_SUBTYPES.put("stacked", "stacked");
        GROUPING_SUBTYPES.put("clustered", "clustered");
        GROUPING_SUBTYPES.put("standard", "standard");
        // Both "ToMax" shapes collapse onto their base shape, so reading one in and writing it
        // back cannot tell cone from coneToMax.
        SHAPE_SUBTYPES = new HashMap();
        SHAPE_SUBTYPES.put("cone", "cone");
        SHAPE_SUBTYPES.put("coneToMax", "cone");
        SHAPE_SUBTYPES.put("cylinder", "cylinder");
        SHAPE_SUBTYPES.put("pyramid", "pyramid");
        SHAPE_SUBTYPES.put("pyramidToMax", "pyramid");
        radarStyleNames = new HashMap();
        radarStyleNames.put("filled", "filled");
        radarStyleNames.put("marker", "markers");
        radarStyleNames.put("standard", "standard");
        // Both "marker" and "none" read as "markers".
        scatterStyleNames = new HashMap();
        scatterStyleNames.put("line", "straight");
        scatterStyleNames.put("lineMarker", "markers-straight");
        scatterStyleNames.put("marker", "markers");
        scatterStyleNames.put("none", "markers");
        scatterStyleNames.put("smooth", "smooth");
        scatterStyleNames.put("smoothMarker", "markers-smooth");
        // The keys are ChartML chart tags and the values are the names used in
        // DATA_LABEL_POSITIONS, not ChartML codes.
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
        Map styles = new HashMap();
        chartTagMappings = new HashMap();
        Map grouping = new HashMap();
        grouping.put("100-stacked", "percentStacked");
        grouping.put("stacked", "stacked");
        grouping.put("clustered", "clustered");
        grouping.put("standard", "standard");
        // The area, bar and column mappings all share the one grouping map, which reverses
        // GROUPING_SUBTYPES, so "100-stacked" becomes "percentStacked" again.
        chartTagMappings.put("area", new ChartTypeMapping("areaChart", "grouping", grouping));
        chartTagMappings.put("area:3d", new ChartTypeMapping("area3DChart", "grouping", grouping));
        chartTagMappings.put("bar", new ChartTypeMapping("barChart", "grouping", grouping));
        chartTagMappings.put("bar:3d", new ChartTypeMapping("bar3DChart", "grouping", grouping));
        chartTagMappings.put("column", new ChartTypeMapping("barChart", "grouping", grouping));
        chartTagMappings.put("column:3d", new ChartTypeMapping("bar3DChart", "grouping", grouping));
        // This map object is also held by the area, bar and column mappings above, so the three
        // marker keys added here show up through those mappings as well, not only through the line
        // mappings.
        grouping.put("line-markers", "standard");
        grouping.put("stacked-markers", "stacked");
        grouping.put("100-stacked-markers", "percentStacked");
        chartTagMappings.put("line", new ChartTypeMapping("lineChart", "grouping", grouping));
        chartTagMappings.put("line:3d", new ChartTypeMapping("line3DChart", "grouping", grouping));
        chartTagMappings.put("bubble", new ChartTypeMapping("bubbleChart", null, styles));
        // A fresh map is needed before each new style set, because every mapping keeps the map it
        // was given. The empty map given to plain bubble stays empty, while bubble:3d, doughnut
        // and both pies share the one with "standard" mapped to "1".
        styles = new HashMap();
        styles.put("standard", "1");
        chartTagMappings.put("bubble:3d", new ChartTypeMapping("bubbleChart", "bubble3D", styles));
        chartTagMappings.put("doughnut", new ChartTypeMapping("doughnutChart", null, styles));
        chartTagMappings.put("pie", new ChartTypeMapping("pieChart", null, styles));
        chartTagMappings.put("pie:3d", new ChartTypeMapping("pie3DChart", null, styles));
        styles = new HashMap();
        styles.put("bar", "bar");
        styles.put("pie-pie", "pie");
        // ofPieType is kept apart and is never placed in chartTagMappings, so no "of-pie" key can
        // be looked up there.
        ofPieType = new ChartTypeMapping("ofPieChart", "ofPieType", styles);
        // Radar, stock and surface all share this map, so stock and surface also accept the radar
        // style names even though they pass no subtype element.
        styles = new HashMap();
        styles.put("filled", "filled");
        styles.put("markers", "marker");
        styles.put("standard", "standard");
        chartTagMappings.put("radar", new ChartTypeMapping("radarChart", "radarStyle", styles));
        chartTagMappings.put("stock", new ChartTypeMapping("stockChart", null, styles));
        chartTagMappings.put("surface", new ChartTypeMapping("surfaceChart", null, styles));
        // This reverses scatterStyleNames, but not exactly. Both "marker" and "none" read as
        // "markers", and "markers" always writes back as "marker", so "none" is never written.
        styles = new HashMap();
        styles.put("straight", "line");
        styles.put("markers-straight", "lineMarker");
        styles.put("markers", "marker");
        styles.put("smooth", "smooth");
        styles.put("markers-smooth", "smoothMarker");
        chartTagMappings.put("xy", new ChartTypeMapping("scatterChart", "scatterStyle", styles));
    }

    /**
     * Pairs a ChartML chart element with the child element that holds its subtype, plus a map from
     * the input subtype name to that element's value. A null subtypeElement means no subtype is
     * written.
     */
    private static class ChartTypeMapping
    {
        private String chartElement;
        private String subtypeElement;
        private Map subtypeMap;

        private ChartTypeMapping(String chartmlElement, String chartmlSubtypeElement, Map chartTagToChartmlSubtypeMap)
        {
            this.chartElement = chartmlElement;
            this.subtypeElement = chartmlSubtypeElement;
            this.subtypeMap = chartTagToChartmlSubtypeMap;
        }

        public String getChartElement()
        {
            return this.chartElement;
        }

        public String getSubtypeElement()
        {
            return this.subtypeElement;
        }

        public Map getSubtypeMap()
        {
            return this.subtypeMap;
        }
    }

    /**
     * One category or point of a series: cell 0 holds the label, the other cells hold values, and
     * error bars are optional.
     */
    public static class DataRow
    {
        private String[] stringValues;
        private Object[] values;
        private Double errorUp;
        private Double errorDown;

        /**
         * stringValues and values are parallel arrays, and their length is fixed here. setCell and
         * the getters need an index from 0 to numCols - 1.
         */
        private DataRow(int numCols)
        {
            this.stringValues = new String[numCols];
            this.values = new Object[numCols];
        }

        public void setCell(int index, String stringVal, Object actualVal)
        {
            this.stringValues[index] = stringVal;
            this.values[index] = actualVal;
        }

        public void setErrorBars(Double errUp, Double errDown)
        {
            this.errorUp = errUp;
            this.errorDown = errDown;
        }

        public String getStringValue(int index)
        {
            return this.stringValues[index];
        }

        public Object getValue(int index)
        {
            return this.values[index];
        }

        public int getColumnCount()
        {
            return this.stringValues.length;
        }

        public Double getErrorUp()
        {
            return this.errorUp;
        }

        public Double getErrorDown()
        {
            return this.errorDown;
        }
    }

    /**
     * An ordered list of DataRow objects with a title. Every row is expected to have the same
     * column count.
     */
    public static class DataSeries
    {
        private String title;
        private String ohlcValue;
        private List rows;

        private DataSeries(String title, String ohlvc)
        {
            this.title = title;
            this.ohlcValue = ohlvc;
            this.rows = new ArrayList();
        }

        public void addRow(ChartXmlBuilder.DataRow row)
        {
            this.rows.add(row);
        }

        public int getRowCount()
        {
            return this.rows.size();
        }

        public ChartXmlBuilder.DataRow getRow(int index)
        {
            return (ChartXmlBuilder.DataRow) this.rows.get(index);
        }

        public void insertRow(int indexInsert, String label, Object actualVal)
        {
            // The column count is taken from row 0, so the series must already have at least one
            // row. On an empty series, getRow(0) throws.
            int numCols = this.getRow(0).getColumnCount();
            ChartXmlBuilder.DataRow row = new ChartXmlBuilder.DataRow(numCols);
            row.setCell(0, label, actualVal);
            for (int ind = 1; ind < numCols; ++ind)
                row.setCell(ind, null, null);
            this.rows.add(indexInsert, row);
        }

        /**
         * Use this form when the series may be empty, because the caller supplies the column
         * count.
         */
        public void insertRowWithColumns(int indexInsert, String label, Object actualVal, int numCols)
        {
            ChartXmlBuilder.DataRow row = new ChartXmlBuilder.DataRow(numCols);
            row.setCell(0, label, actualVal);
            for (int ind = 1; ind < numCols; ++ind)
                row.setCell(ind, null, null);
            this.rows.add(indexInsert, row);
        }

        public int indexOfLabel(String label)
        {
            for (int index = 0; index < this.rows.size(); ++index)
            {
                // Only the display string in column 0 is compared, never the actual value. The
                // first match wins, and -1 is returned when no row matches.
                Object temp = this.getRow(index).getStringValue(0);
                if ((temp != null) && (temp.equals(label)))
                    return index;
            }
            return -1;
        }

        public int getSize()
        {
            return this.rows.size();
        }

        public void sortByDate()
        {
            class DateRowComparator implements Comparator
            {
                public int compare(Object obj0, Object obj1)
                {
                    // A null row compares equal to every other row. Collections.sort is stable, so
                    // such rows do not move relative to their neighbours.
                    if ((obj0 == null) || (obj1 == null))
                        return 0;
                    else
                    {
                        ChartXmlBuilder.DataRow row0 = (ChartXmlBuilder.DataRow) obj0;
                        ChartXmlBuilder.DataRow row1 = (ChartXmlBuilder.DataRow) obj1;
                        // Column 0 of every row must unwrap to a non-null Date. Any other type
                        // throws ClassCastException, and a null value throws NullPointerException.
                        return ((Date) EvsavoWrapper.unbox(row0.getValue(0)))
                            .compareTo((Date) EvsavoWrapper.unbox(row1.getValue(0)));
                    }
                }
            }
            Collections.sort(this.rows, new DateRowComparator());
        }

        public boolean hasErrorBars()
        {
            // Only row 0 is checked. The other rows are assumed to have error bars as well, or to
            // have none.
            return ((this.rows.size() > 0) && (((DataRow) this.rows.get(0)).getErrorUp() != null));
        }

        public double[] getErrorUps()
        {
            double[] errUps = new double[this.rows.size()];
            for (int i = 0; i < this.rows.size(); ++i)
                errUps[i] = ((DataRow) this.rows.get(i)).getErrorUp();
            return errUps;
        }

        public double[] getErrorDowns()
        {
            double[] errDowns = new double[this.rows.size()];
            for (int i = 0; i < this.rows.size(); ++i)
                errDowns[i] = ((DataRow) this.rows.get(i)).getErrorDown();
            return errDowns;
        }
    }

    /**
     * Reads the chart settings from a GraphDataSet and picks the matching axis builder. The series
     * are added afterwards through addSeries.
     */
    public static class GraphData
    {
        private List<DataSeries> series;
        private int columnCount;
        private String graphBaseType;
        private String graphSubtype;
        private String yAxSide;
        private String xAxSide;
        private String dateRange;
        ColumnMetaData[] axes;
        private AxisSet plotBuilder;

        private GraphData(GraphDataSet gds)
        {
            // The first column of the data set is left out, which matches DataRow column 0 holding
            // the category label. For example, 4 columns in the data set give 3 entries in axes.
            this.columnCount = (gds.getNumColumns() - 1);
            this.graphBaseType = gds.getGraphBaseType();
            this.graphSubtype = gds.getGraphSubtype();
            this.yAxSide = gds.getGraphYAxSide();
            this.xAxSide = gds.getGraphXAxSide();
            this.dateRange = gds.getDateRange();
            // The entries of axes are all still null when the array is passed to setAxisConfig
            // below.
            this.axes = new ColumnMetaData[this.columnCount];

            // forGraphType returns null for any tag not registered in AxisSetFactory, which
            // includes every 3D type, pie, doughnut, radar, stock and surface. For those types
            // neither branch below runs, and the builder stays disabled.
            this.plotBuilder = ChartXmlBuilder.AxisSetFactory.forGraphType(ChartXmlBuilder.chartElementName(graphBaseType));
            if (plotBuilder != null)
                this.plotBuilder.setEnabled(true);

            if (plotBuilder instanceof ChartXmlBuilder.CategoryPlotBuilder)
            {
                if (!"bar".equals(graphBaseType))
                {
                    // Any value other than "left", including null, gives the right side "r". In
                    // the same way, any x side other than "bottom" gives the top "t".
                    String yAxSideChartml = "left".equals(yAxSide) ? "l" : "r";
                    String xAxSideChartml = "bottom".equals(xAxSide) ? "b" : "t";
                    ((ChartXmlBuilder.CategoryPlotBuilder) plotBuilder).setAxisConfig(axes, xAxSideChartml,
                        yAxSideChartml);
                } else
                {
                    // horizontal bars swap the axes, so the sides map to the other edges
                    String yAxSideChartml = "left".equals(yAxSide) ? "b" : "t";
                    // A bar chart's x axis (categories) runs vertically, so "bottom" picks the
                    // left edge and anything else picks the right.
                    String xAxSideChartml = "bottom".equals(xAxSide) ? "l" : "r";
                    ((ChartXmlBuilder.CategoryPlotBuilder) plotBuilder).setAxisConfig(axes, xAxSideChartml,
                        yAxSideChartml);
                }
            } else if (plotBuilder instanceof ChartXmlBuilder.ScatterPlotBuilder)
            {
                // For scatter and bubble the x axis is always placed at the bottom, and the x side
                // setting is ignored.
                String axSideChartml = "left".equals(yAxSide) ? "l" : "r";
                ((ChartXmlBuilder.ScatterPlotBuilder) plotBuilder).setAxisConfig(axes, "b", axSideChartml);
            }

            this.series = new ArrayList();
        }

        public void addSeries(ChartXmlBuilder.DataSeries seriesAdd)
        {
            this.series.add(seriesAdd);
        }

        public int getSeriesCount()
        {
            return this.series.size();
        }

        public ChartXmlBuilder.DataSeries getSeries(int index)
        {
            return this.series.get(index);
        }

        public String getTypeKey()
        {
            // The result is meant to match the keys of chartTagMappings. For example, "bar" and
            // "3d" give "bar:3d", while a null subtype gives "bar:null".
            return graphBaseType + ":" + graphSubtype;
        }

        public String getGraphBaseType()
        {
            return this.graphBaseType;
        }

        public String getGraphSubtype()
        {
            return this.graphSubtype;
        }

        public String getYAxSide()
        {
            return this.yAxSide;
        }

        public String getXAxSide()
        {
            return this.xAxSide;
        }

        public String getDateRange()
        {
            return this.dateRange;
        }
    }

    /**
     * An immutable result: the edited document plus how many series and points were removed.
     */
    public static class RemovalResult
    {
        public final XmlDocument document;
        public final int seriesRemoved;
        public final int pointsRemoved;

        public RemovalResult(XmlDocument document, int totalSeriesRemoved, int totalPointsRemoved)
        {
            this.document = document;
            this.seriesRemoved = totalSeriesRemoved;
            this.pointsRemoved = totalPointsRemoved;
        }
    }

    /**
     * Writes the series and axes of one axis group into a plot area. The enabled flag starts false
     * and is set by GraphData once the builder has been created.
     */
    private abstract static class AxisSet
    {
        private boolean enabled;

        public abstract void applySeries(XmlElement2 plotElement, XmlElement2 axsElement, List seriesList);

        public abstract void applyBranch(AxisSet axSet, List seriesList);

        public abstract void appendAxes(XmlElement2 plotElement, XmlElement2 chartElement);

        public void setEnabled(boolean b1)
        {
            this.enabled = b1;
        }

        public boolean isEnabled()
        {
            return this.enabled;
        }
    }

    private abstract static class AxisSetFactory
    {
        private static HashMap factories;

        /**
         * Only the 2D category types (area, bar and line) and the scatter and bubble types are
         * registered. Bar and column both resolve to barChart, so they share a factory.
         */
        static
        {
            AxisSetFactory.factories = new HashMap();
            CategoryAxisSetFactory xyCatAxisSetFactory = new CategoryAxisSetFactory();
            AxisSetFactory.factories.put(ChartXmlBuilder.areaChartTag, xyCatAxisSetFactory);
            AxisSetFactory.factories.put(ChartXmlBuilder.barChartTag, xyCatAxisSetFactory);
            AxisSetFactory.factories.put(ChartXmlBuilder.lineChartTag, xyCatAxisSetFactory);
            ScatterAxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
            AxisSetFactory.factories.put(ChartXmlBuilder.scatterChartTag, scatterAxisSetFactory);
            AxisSetFactory.factories.put(ChartXmlBuilder.bubbleChartTag, scatterAxisSetFactory);
        }

        /**
         * Each call makes a new AxisSet. The factory object, however, is shared by every tag it is
         * registered under.
         */
        public static AxisSet forGraphType(String graphMainType)
        {
            if (!factories.containsKey(graphMainType))
                return null;
            return ((AxisSetFactory) factories.get(graphMainType)).createAxisSet();
        }

        protected abstract ChartXmlBuilder.AxisSet createAxisSet();
    }

}
