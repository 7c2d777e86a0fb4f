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
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import java.util.Iterator;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.ArrayUtils2;
import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Checks;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import chart.ChartTypeConverter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import java.util.StringTokenizer;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.HSLColor;
import net.evsavo.util.Units;
import net.evsavo.util.ValueFormatter;
import net.evsavo.env.xml.XmlNode;
import java.io.IOException;
import java.text.ParseException;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.chartdirector.ChartDriver;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.chartml.TinyChartML;
import net.evsavo.util.StringUtil;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import net.evsavo.chart.SampleChartDataSet;

// Builds and edits ChartML. Holds the chart-type and label-position tables, their static setup,
// and the helper classes used to describe axis sets, series and rows of chart data.
public class ChartXmlBuilder
{
    /**
     * Single shared generator behind randomId, so every axis id that any builder creates in
     * appendAxes draws from the same sequence.
     */
    private static final Random RANDOM = new Random();
    public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    public static final String CHART_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";
    public static final String drawingMainNamespace = "http://schemas.openxmlformats.org/drawingml/2006/main";
    public static final String WORDPROCESSING_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    public static final String MARKUP_COMPATIBILITY_NS = "http://schemas.openxmlformats.org/markup-compatibility/2006";
    public static final String chart14Namespace = "http://schemas.microsoft.com/office/drawing/2007/8/2/chart";
    public static final String FORMULA_XPATH = "//c:f";
    /**
     * Prefix-to-namespace table that the first static block fills for the mc, c and c14 prefixes.
     */
    public static final HashMap<String, String> namespaceUris = new HashMap<String, String>();

    /**
     * Axis element names without prefix, compared against getName results in appendAxes,
     * isCompatibleAxis and applyAxisFormat; the XPath name() tests in convertChart instead spell
     * them with the literal 'c:' prefix.
     */
    public static final String CAT_AX = "catAx";
    public static final String dateAxisTag = "dateAx";
    public static final String serAxisTag = "serAx";
    public static final String valAxisTag = "valAx";

    /**
     * Its value "l" serves twice: as the {l} leader-lines token that buildDataLabelSpec writes
     * into data-label text, and as the axPos value that appendAxes forces onto an adopted
     * independent axis of a horizontal bar chart.
     */
    public static final String LEADER_LINES_TOKEN = "l";

    /**
     * Axis side codes. RIGHT_SIDE and TOP_SIDE are the sides at which appendAxes creates an axis
     * with c:crosses set to max, and getDepAxisSide reports either of them as "right";
     * bottomLabelPos and bottomTickPos both hold "b".
     */
    public static final String RIGHT_SIDE = "r";
    public static final String bottomLabelPos = "b";
    public static final String TOP_SIDE = "t";
    public static final String bottomTickPos = "b";

    /**
     * Data-label position codes as they appear in c:dLblPos; they are the keys of
     * DATA_LABEL_POSITIONS and the values of labelPositionCodes.
     */
    public static final String bestFitLabelPos = "bestFit";
    public static final String centerLabelPos = "ctr";
    public static final String insideBaseLabelPos = "inBase";
    public static final String insideEndLabelPos = "inEnd";
    public static final String leftDataLabelPos = "l";
    public static final String outsideEndLabelPos = "outEnd";
    public static final String rightDataLabelPos = "r";
    public static final String topDataLabelPos = "t";

    /**
     * Chart-group element names without prefix; the category, axis-set and scatter lists,
     * AxisSetFactory and chartElementName all key on these strings.
     */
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
        namespaceUris.put("mc", MARKUP_COMPATIBILITY_NS);
        namespaceUris.put("c", CHART_NAMESPACE);
        namespaceUris.put("c14", chart14Namespace);
    }

    /**
     * Describes the child layout of one chart-group element: names allowed before the series, the
     * prefixed chart element name (held in seriesName), the data elements inside each c:ser, and
     * names allowed after the series. Instances exist only as values of CHART_TYPES_BY_NAME.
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

    /**
     * Filled by collectSeries from one c:ser: plotArea gets the series' c:spPr, catAxis its
     * c:marker, dLblsElement its c:invertIfNegative, dataLabels every c:dPt, chartElement its
     * c:dLbls and serAxis its c:smooth. A child the series lacks leaves its field null.
     */
    private static class SeriesInfo
    {
		public XmlElement2 plotArea = null;
		public XmlElement2 catAxis = null;
		public XmlElement2 dLblsElement = null;
        public XmlNodeList dataLabels = null;
		// the c:dLbls element of the series
		public XmlElement2 chartElement = null;
        public XmlElement2 serAxis = null;

        private SeriesInfo()
        {
            this.chartElement = null;
            this.dLblsElement = null;
            this.catAxis = null;
            this.plotArea = null;
        }
    }

    /**
     * Pairs a chart-group element with the SeriesInfo records that collectSeries appends in
     * document order; removeAxisIds works on the same element, so one ChartInfo carries a group
     * through both steps.
     */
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
     * Names of the area, bar and line chart groups in 2D and 3D; isNoAxisChart answers true
     * exactly for these six names.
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

    /**
     * Only barChart and bar3DChart; isAxisSetChart tests membership in this list.
     */
    private static ArrayList<String> axisSetChartTypes;

    static
    {
        axisSetChartTypes = new ArrayList<String>();
        axisSetChartTypes.add(barChartTag);
        axisSetChartTypes.add(bar3DChartTag);
    }

    /**
     * scatterChart and bubbleChart, the two groups whose series carry c:xVal and c:yVal rather
     * than c:cat and c:val; isScatterChart tests membership.
     */
    private static ArrayList scatterChartTypes;

    static
    {
        scatterChartTypes = new ArrayList<String>();
        scatterChartTypes.add(scatterChartTag);
        scatterChartTypes.add(bubbleChartTag);
    }

    /**
     * c:grouping values; GROUPING_SUBTYPES maps them to tag subtype names and the grouping map in
     * the static block maps tag names back to them.
     */
    public static final String standardGrouping = "standard";
    public static final String clusteredGrouping = "clustered";
    public static final String stackedGrouping = "stacked";
    public static final String percentStackedGrouping = "percentStacked";

    /**
     * Namespace bound to the mc prefix when convertChart looks for the chart style inside
     * mc:AlternateContent/mc:Fallback.
     */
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
    /**
     * The ofPieChart mapping is built in the static block but kept out of chartTagMappings, so no
     * tag key reaches it through that table.
     */
    private static ChartTypeMapping ofPieType;
    /**
     * Default chartSpace: a clustered column group with three literal series over two string
     * categories, plus a catAx at the bottom and a valAx at the left whose axId and crossAx values
     * point at each other and match the group's two c:axId references.
     */
    private static final String defaultChartTemplate = "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:date1904 val=\"1\" /><c:lang val=\"en-US\" /><c:chart><c:plotArea><c:layout /><c:barChart><c:barDir val=\"col\" /><c:grouping val=\"clustered\" /><c:ser><c:idx val=\"0\" /><c:order val=\"0\" /><c:tx><c:v>Series 1</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>74</c:v></c:pt><c:pt idx=\"1\"><c:v>44</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"1\" /><c:order val=\"1\" /><c:tx><c:v>Series 2</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>42</c:v></c:pt><c:pt idx=\"1\"><c:v>74</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"2\" /><c:order val=\"2\" /><c:tx><c:v>Series 3</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>34</c:v></c:pt><c:pt idx=\"1\"><c:v>32</c:v></c:pt></c:numLit></c:val></c:ser><c:axId val=\"299214720\" /><c:axId val=\"316227968\" /></c:barChart><c:catAx><c:axId val=\"299214720\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"b\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"316227968\" /><c:crosses val=\"autoZero\" /><c:auto val=\"1\" /><c:lblAlgn val=\"ctr\" /><c:lblOffset val=\"100\" /></c:catAx><c:valAx><c:axId val=\"316227968\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"l\" /><c:majorGridlines /><c:numFmt formatCode=\"General\" sourceLinked=\"1\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"299214720\" /><c:crosses val=\"autoZero\" /><c:crossBetween val=\"between\" /></c:valAx></c:plotArea><c:legend><c:legendPos val=\"r\" /><c:overlay val=\"0\" /></c:legend><c:plotVisOnly val=\"1\" /></c:chart></c:chartSpace>";

    static
    {
        // Pattern applyAxisFormat uses to write date-axis minimum and maximum as yyyy-MM-dd text.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Each entry lists the children before the series, the prefixed chart element, the
        // per-series data elements (c:cat and c:val for category groups, c:xVal and c:yVal for
        // scatter, plus c:bubbleSize for bubble) and the children after the series; only barChart
        // lists trailing ones.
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
        // Keyed by unprefixed element name. findExistingCharts uses it only to test whether a
        // plot-area child is a chart group, so ofPieChart, which has no entry, is never reported
        // as an existing chart.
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

        // c:dLblPos code to the position name written into a tag's label option; getLabelPosition
        // uses it and throws for a code missing here.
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

        // Inverse of DATA_LABEL_POSITIONS, used by buildChartDocument to turn a label option name
        // back into a c:dLblPos code.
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

        // c:legendPos code to layout name for convertChart; a code missing here adds no legend
        // entry to the layout.
        legendPosNames = new HashMap();
        legendPosNames.put("b", "bottom");
        legendPosNames.put("l", "left");
        legendPosNames.put("r", "right");
        legendPosNames.put("t", "top");
        legendPosNames.put("tr", "top-right");

        // Inverse of legendPosNames, consulted by buildChartDocument for the legend key of
        // layout-chart.
        legendPosCodes = new HashMap();
        legendPosCodes.put("bottom", "b");
        legendPosCodes.put("left", "l");
        legendPosCodes.put("right", "r");
        legendPosCodes.put("top", "t");
        legendPosCodes.put("top-right", "tr");

        // c:builtInUnit names to the factor applyAxisFormat writes after display:, for example
        // thousands gives display:1000;.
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

        // c:grouping value to tag subtype name for getGroupingSubtype; only percentStacked is
        // renamed, to 100-stacked.
        GROUPING_SUBTYPES = new HashMap();
        GROUPING_SUBTYPES.put("percentStacked", "100-stacked");
        GROUPING_SUBTYPES.put("stacked", "stacked");
        GROUPING_SUBTYPES.put("clustered", "clustered");
        GROUPING_SUBTYPES.put("standard", "standard");
        // c:shape value to subtype name for getShapeSubtype; the ToMax variants collapse onto cone
        // and pyramid, and a value with no entry, such as box, yields null so the type falls back
        // to 3d.
        SHAPE_SUBTYPES = new HashMap();
        SHAPE_SUBTYPES.put("cone", "cone");
        SHAPE_SUBTYPES.put("coneToMax", "cone");
        SHAPE_SUBTYPES.put("cylinder", "cylinder");
        SHAPE_SUBTYPES.put("pyramid", "pyramid");
        SHAPE_SUBTYPES.put("pyramidToMax", "pyramid");
        // c:radarStyle to subtype name; only marker is renamed, to markers.
        radarStyleNames = new HashMap();
        radarStyleNames.put("filled", "filled");
        radarStyleNames.put("marker", "markers");
        radarStyleNames.put("standard", "standard");
        // c:scatterStyle to subtype name; both marker and none map to markers, so the reverse
        // table for xy cannot restore none.
        scatterStyleNames = new HashMap();
        scatterStyleNames.put("line", "straight");
        scatterStyleNames.put("lineMarker", "markers-straight");
        scatterStyleNames.put("marker", "markers");
        scatterStyleNames.put("none", "markers");
        scatterStyleNames.put("smooth", "smooth");
        scatterStyleNames.put("smoothMarker", "markers-smooth");
        // Position name used when a chart group shows data labels but has no c:dLblPos;
        // convertChart looks it up by the group's element name.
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
        // styles is reassigned several times below and each ChartTypeMapping keeps the map object
        // it was given, so entries put into one instance never reach mappings built with a later
        // one.
        Map styles = new HashMap();
        chartTagMappings = new HashMap();
        // One grouping map serves the area, bar, column and line mappings; because every
        // ChartTypeMapping holds this same object, the marker keys put further down are present
        // for the area, bar and column mappings too.
        Map grouping = new HashMap();
        grouping.put("100-stacked", "percentStacked");
        grouping.put("stacked", "stacked");
        grouping.put("clustered", "clustered");
        grouping.put("standard", "standard");
        chartTagMappings.put("area", new ChartTypeMapping("areaChart", "grouping", grouping));
        chartTagMappings.put("area:3d", new ChartTypeMapping("area3DChart", "grouping", grouping));
        chartTagMappings.put("bar", new ChartTypeMapping("barChart", "grouping", grouping));
        chartTagMappings.put("bar:3d", new ChartTypeMapping("bar3DChart", "grouping", grouping));
        chartTagMappings.put("column", new ChartTypeMapping("barChart", "grouping", grouping));
        chartTagMappings.put("column:3d", new ChartTypeMapping("bar3DChart", "grouping", grouping));
        // Line subtypes with markers reduce to their plain grouping here; addChartType derives the
        // marker flag separately from the word markers in the subtype.
        grouping.put("line-markers", "standard");
        grouping.put("stacked-markers", "stacked");
        grouping.put("100-stacked-markers", "percentStacked");
        chartTagMappings.put("line", new ChartTypeMapping("lineChart", "grouping", grouping));
        chartTagMappings.put("line:3d", new ChartTypeMapping("line3DChart", "grouping", grouping));
        // bubble gets the still-empty styles map and no subtype element, so addChartType writes no
        // subtype child for it.
        chartTagMappings.put("bubble", new ChartTypeMapping("bubbleChart", null, styles));
        styles = new HashMap();
        styles.put("standard", "1");
        // bubble:3d writes c:bubble3D val=1 for the subtype standard. doughnut and the pie entries
        // reuse this map but have a null subtype element, so addChartType never consults it for
        // them.
        chartTagMappings.put("bubble:3d", new ChartTypeMapping("bubbleChart", "bubble3D", styles));
        chartTagMappings.put("doughnut", new ChartTypeMapping("doughnutChart", null, styles));
        chartTagMappings.put("pie", new ChartTypeMapping("pieChart", null, styles));
        chartTagMappings.put("pie:3d", new ChartTypeMapping("pie3DChart", null, styles));
        styles = new HashMap();
        styles.put("bar", "bar");
        styles.put("pie-pie", "pie");
        // ofPieType writes c:ofPieType, with the bar and pie-pie subtypes becoming bar and pie.
        ofPieType = new ChartTypeMapping("ofPieChart", "ofPieType", styles);
        styles = new HashMap();
        styles.put("filled", "filled");
        styles.put("markers", "marker");
        styles.put("standard", "standard");
        // radar writes c:radarStyle; stock and surface share this map but have no subtype element,
        // so addChartType adds no style child for them.
        chartTagMappings.put("radar", new ChartTypeMapping("radarChart", "radarStyle", styles));
        chartTagMappings.put("stock", new ChartTypeMapping("stockChart", null, styles));
        chartTagMappings.put("surface", new ChartTypeMapping("surfaceChart", null, styles));
        styles = new HashMap();
        styles.put("straight", "line");
        styles.put("markers-straight", "lineMarker");
        styles.put("markers", "marker");
        styles.put("smooth", "smooth");
        styles.put("markers-smooth", "smoothMarker");
        // xy maps to scatterChart with c:scatterStyle; for markers-smooth the style is
        // smoothMarker, and addChartType also sets marker and smooth to 1.
        chartTagMappings.put("xy", new ChartTypeMapping("scatterChart", "scatterStyle", styles));
    }

    /**
     * For one tag type key such as bar:3d, holds the chart element to create, the subtype child
     * element to write (null when there is none) and the map from tag subtype to that child's val.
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
     * One row of a series: display text and typed value per column, kept in two parallel arrays of
     * the same length, plus optional upper and lower error amounts.
     */
    public static class DataRow
    {
        private String[] stringValues;
        private Object[] values;
        private Double errorUp;
        private Double errorDown;

        /**
         * Every cell starts null in both arrays until setCell fills it; the column count is fixed
         * here and never grows.
         */
        private DataRow(int numCols)
        {
            this.stringValues = new String[numCols];
            this.values = new Object[numCols];
        }

        /**
         * index must lie in 0 to getColumnCount() minus one, otherwise the array store throws
         * ArrayIndexOutOfBoundsException.
         */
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
     * Ordered list of DataRow objects under a title, with ohlcValue holding the second constructor
     * argument; insertRow and indexOfLabel treat column 0 as the row label.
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

        /**
         * Builds a row as wide as the existing first row with only the label cell set, so the
         * series must already hold a row: getRow(0) on an empty list throws
         * IndexOutOfBoundsException. indexInsert may equal getRowCount() to append. Example: rows
         * of width 3 and insertRow(1, "B", v) put B, null, null at position 1.
         */
        public void insertRow(int indexInsert, String label, Object actualVal)
        {
            int numCols = this.getRow(0).getColumnCount();
            ChartXmlBuilder.DataRow row = new ChartXmlBuilder.DataRow(numCols);
            row.setCell(0, label, actualVal);
            for (int ind = 1; ind < numCols; ++ind)
                row.setCell(ind, null, null);
            this.rows.add(indexInsert, row);
        }

        /**
         * Same as insertRow, but the caller supplies the width, so it also works on an empty
         * series; numCols must be at least 1 to hold the label cell.
         */
        public void insertRowWithColumns(int indexInsert, String label, Object actualVal, int numCols)
        {
            ChartXmlBuilder.DataRow row = new ChartXmlBuilder.DataRow(numCols);
            row.setCell(0, label, actualVal);
            for (int ind = 1; ind < numCols; ++ind)
                row.setCell(ind, null, null);
            this.rows.add(indexInsert, row);
        }

        /**
         * Linear search over the label strings in column 0, returning the first match; rows whose
         * label is null are skipped, and a null label argument never matches.
         */
        public int indexOfLabel(String label)
        {
            for (int index = 0; index < this.rows.size(); ++index)
            {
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

        /**
         * Sorts in place by the value in column 0, which after EvsavoWrapper.unbox must be a Date
         * or the cast throws ClassCastException. Collections.sort is stable, so rows with equal
         * dates keep their relative order.
         */
        public void sortByDate()
        {
            class DateRowComparator implements Comparator
            {
                public int compare(Object obj0, Object obj1)
                {
                    // A null row compares equal to any other row.
                    if ((obj0 == null) || (obj1 == null))
                        return 0;
                    else
                    {
                        ChartXmlBuilder.DataRow row0 = (ChartXmlBuilder.DataRow) obj0;
                        ChartXmlBuilder.DataRow row1 = (ChartXmlBuilder.DataRow) obj1;
                        return ((Date) EvsavoWrapper.unbox(row0.getValue(0)))
                            .compareTo((Date) EvsavoWrapper.unbox(row1.getValue(0)));
                    }
                }
            }
            Collections.sort(this.rows, new DateRowComparator());
        }

        /**
         * Judged by the first row alone; later rows are not checked.
         */
        public boolean hasErrorBars()
        {
            return ((this.rows.size() > 0) && (((DataRow) this.rows.get(0)).getErrorUp() != null));
        }

        /**
         * Unboxes each row's upper error into the array; a row whose errorUp is null throws
         * NullPointerException, so every row needs non-null values from setErrorBars before this
         * is called.
         */
        public double[] getErrorUps()
        {
            double[] errUps = new double[this.rows.size()];
            for (int i = 0; i < this.rows.size(); ++i)
                errUps[i] = ((DataRow) this.rows.get(i)).getErrorUp();
            return errUps;
        }

        /**
         * Same precondition as getErrorUps, for the lower errors.
         */
        public double[] getErrorDowns()
        {
            double[] errDowns = new double[this.rows.size()];
            for (int i = 0; i < this.rows.size(); ++i)
                errDowns[i] = ((DataRow) this.rows.get(i)).getErrorDown();
            return errDowns;
        }
    }

    /**
     * Chart-level data taken from a GraphDataSet, plus the axis builder chosen for its base type;
     * series are added afterwards through addSeries.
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
        ColumnMeta[] axes;
        private AxisSet plotBuilder;

        private GraphData(GraphDataSet gds)
        {
            // One less than the data set's column count; the axes array gets that many slots.
            this.columnCount = (gds.getNumColumns() - 1);
            this.graphBaseType = gds.getGraphBaseType();
            this.graphSubtype = gds.getGraphSubtype();
            this.yAxSide = gds.getGraphYAxSide();
            this.xAxSide = gds.getGraphXAxSide();
            this.dateRange = gds.getDateRange();
            // Slots start null, and setAxisConfig receives this same array object, so ColumnMeta
            // entries stored into it later are visible to the builder.
            this.axes = new ColumnMeta[this.columnCount];

            // chartElementName maps the base type to a chart element name and throws
            // IllegalArgumentException for unknown types; the factory then returns a fresh builder
            // for area, bar, column, line, xy and bubble and null for the rest, in which case no
            // axis sides are set.
            this.plotBuilder = ChartXmlBuilder.AxisSetFactory.forGraphType(ChartXmlBuilder.chartElementName(graphBaseType));
            if (plotBuilder != null)
                this.plotBuilder.setEnabled(true);

            if (plotBuilder instanceof ChartXmlBuilder.CategoryPlotBuilder)
            {
                // Every base type other than the literal "bar" takes this branch, column included,
                // even though chartElementName maps both to barChart. Example: yAxSide right and
                // xAxSide bottom give independent side b and dependent side r; any value other
                // than left or bottom counts as the opposite side.
                if (!"bar".equals(graphBaseType))
                {
                    String yAxSideChartml = "left".equals(yAxSide) ? "l" : "r";
                    String xAxSideChartml = "bottom".equals(xAxSide) ? "b" : "t";
                    ((ChartXmlBuilder.CategoryPlotBuilder) plotBuilder).setAxisConfig(axes, xAxSideChartml,
                        yAxSideChartml);
                } else
                {
                    // horizontal bars swap the axes, so the sides map to the other edges
                    String yAxSideChartml = "left".equals(yAxSide) ? "b" : "t";
                    // For bar, yAxSide left becomes b and xAxSide bottom becomes l, so the usual
                    // left and bottom pair yields independent side l and dependent side b.
                    String xAxSideChartml = "bottom".equals(xAxSide) ? "l" : "r";
                    ((ChartXmlBuilder.CategoryPlotBuilder) plotBuilder).setAxisConfig(axes, xAxSideChartml,
                        yAxSideChartml);
                }
            } else if (plotBuilder instanceof ChartXmlBuilder.ScatterPlotBuilder)
            {
                // Scatter and bubble always put the x axis at the bottom; only the y side follows
                // yAxSide, left giving l and anything else r.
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

        /**
         * Joins base type and subtype with a colon, for example column and clustered give
         * column:clustered.
         */
        public String getTypeKey()
        {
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
     * The resulting document together with the counts of series and points removed.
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
     * Pair of axes for one chart group. applySeries adopts the axes an existing chart group
     * references, applyBranch adopts them from another builder, and appendAxes then creates
     * whatever is still missing and writes the group's two c:axId references; enabled stays false
     * until GraphData sets it.
     */
    private abstract static class AxisSet
    {
        private boolean enabled;

        public abstract void applySeries(XmlElement2 plotElement, XmlElement2 axsElement, List seriesList);

        public abstract void applyBranch(AxisSet axSet, List seriesList);

        public abstract void appendAxes(XmlElement2 plotElement, XmlElement2 chartElement);

        /**
         * Only GraphData calls this, always with true; builders made by findExistingCharts stay
         * disabled, which linkAxesUpTo reads to decide whether copied scatter ids are fixed.
         */
        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        public boolean isEnabled()
        {
            return this.enabled;
        }
    }

    /**
     * Registry from unprefixed chart element name to factory: area, bar and line share one
     * category factory, scatter and bubble one scatter factory, and 3D, pie, doughnut, radar,
     * stock and surface groups have none.
     */
    private abstract static class AxisSetFactory
    {
        private static HashMap factories;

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
         * Returns a new builder on every call, so builders are never shared between chart groups;
         * null means the type has no axis handling here.
         */
        public static AxisSet forGraphType(String graphMainType)
        {
            if (!factories.containsKey(graphMainType))
                return null;
            return ((AxisSetFactory) factories.get(graphMainType)).createAxisSet();
        }

        protected abstract ChartXmlBuilder.AxisSet createAxisSet();
    }


    /**
     * Lists the chart groups in a plot area and, when axisSets is non-null, appends for each group
     * with a registered builder one that has adopted that group's axes. These builders get no
     * column metadata or sides before applySeries, so adoption depends only on the axes
     * themselves.
     */
    public static ArrayList findExistingCharts(XmlElement2 elemPlot, ArrayList axisSets) {
        // Selects every element child of the plot area, layout and axes included, so nodeIndex
        // counts positions among all children rather than chart groups.
        XmlNodeList chartList = elemPlot.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./*");
        int nodeIndex = 0;
        ArrayList existingCharts = new ArrayList();
        Iterator chartIter = chartList.iterator();
        while (chartIter.hasNext()) {
            XmlElement2 chartElement = (XmlElement2) chartIter.next();
            // Membership test only; the ChartSpec itself is used for nothing beyond the null
            // check.
            ChartSpec chartType = (ChartSpec) CHART_TYPES_BY_NAME.get(chartElement.getName());
            if (chartType != null) {
                existingCharts.add(new ExistingChart(nodeIndex, chartElement.getName(), chartElement));
                if (axisSets != null) {
                    AxisSet axisSet = AxisSetFactory.forGraphType(chartElement.getName());
                    if (axisSet != null) {
                        // A null unused-id list makes applySeries skip its removals.
                        axisSet.applySeries(elemPlot, chartElement, null);
                        if (axisSet instanceof ScatterPlotBuilder) {
                            // applySeries marks adopted scatter ids as fixed; clearing the flags
                            // means an appendAxes on this builder would draw new ids, while
                            // linkAxesUpTo in another builder still treats ids copied from it as
                            // fixed because this builder is never enabled.
                            for (int axi = 0; axi < ((ScatterPlotBuilder) axisSet).axisFixed.length; axi++)
                                ((ScatterPlotBuilder) axisSet).axisFixed[axi] = false;
                        }
                        axisSets.add(axisSet);
                    }
                }
            }
            // Advanced for every child, matched or not, so ExistingChart.getIndex is the element's
            // position among the plot area's children.
            nodeIndex++;
        }
        return existingCharts;
    }

	private static ChartSpec chartSpec;
	/**
	 * A chart group found by findExistingCharts: its element, unprefixed name and position among
	 * the plot area's element children.
	 */
	public static class ExistingChart {
		private int index;
		private String name;
		private XmlElement2 element;

		private ExistingChart(int index, String name, XmlElement2 element)
		{
			this.index = index;
			this.name = name;
			this.element = element;
		}

		public int getIndex() {
			return index;
		}

		public String getName() {
			return name;
		}

		public XmlElement2 getElement() {
			return element;
		}
	}
	/**
	 * Creates CategoryPlotBuilder instances; createAxisSet leaves them without metadata or sides,
	 * while newCategoryAxisSet configures both at construction.
	 */
	private static class CategoryAxisSetFactory extends AxisSetFactory
	{
		private CategoryAxisSetFactory() {
			super();
		}

		@Override
		protected AxisSet createAxisSet()
		{
			return new CategoryPlotBuilder();
		}

		protected AxisSet newCategoryAxisSet(ColumnMeta[] colMetadata, String axIndSide, String axDepSide ) {
			return new CategoryPlotBuilder(colMetadata, axIndSide, axDepSide);
		}
	}
	/**
	 * Scatter counterpart of CategoryAxisSetFactory, with the same split between an unconfigured
	 * and a configured builder.
	 */
	private static class ScatterAxisSetFactory extends AxisSetFactory
	{

		private ScatterAxisSetFactory() {
			super();
		}

		@Override
		protected AxisSet createAxisSet()
		{
			return new ScatterPlotBuilder();
		}

		protected AxisSet newScatterAxisSet( ColumnMeta[] colMetadata, String axSideX, String axSideY ) {
			return new ScatterPlotBuilder( colMetadata, axSideX, axSideY );
		}
	}
	/**
	 * Axis pair for category charts: slot 0 is the independent axis (catAx, or dateAx for date
	 * columns) and slot 1 the dependent valAx. For each slot it keeps the id, the axis element and
	 * the side code, all null until adopted or created.
	 */
	private static class CategoryPlotBuilder extends AxisSet {
		private static final int AXIS_COUNT = 2;
		private static final int IND_AXIS_INDEX = 0;
		private static final int DEP_AXIS_INDEX = 1;

		private ColumnMeta[] columnMetadata;

		private String[] axisIds = new String[AXIS_COUNT];
		private XmlElement2[] axisElements = new XmlElement2[AXIS_COUNT];
		private String[] axisSides = new String[AXIS_COUNT];

		public CategoryPlotBuilder() {
			super();
		}

		public CategoryPlotBuilder( ColumnMeta[] colMetadata, String axIndSide, String axDepSide ) {
			this();

			setAxisConfig( colMetadata, axIndSide, axDepSide );
		}

		/**
		 * Side codes are l, r, b or t, or null to take the side from an adopted axis or from the
		 * defaults in appendAxes; colMetadata entries 0 and 1 describe the independent and
		 * dependent columns.
		 */
		public void setAxisConfig( ColumnMeta[] colMetadata, String axIndSide, String axDepSide ) {
			this.columnMetadata = colMetadata;

			axisSides[IND_AXIS_INDEX] = axIndSide;
			axisSides[DEP_AXIS_INDEX] = axDepSide;
		}

		/**
		 * Adopts the first two axes an existing chart group references when they pass
		 * isCompatibleAxis, recording id, element and, when none was configured, the side read
		 * from c:axPos. The group must reference at least two axes, since next throws
		 * NoSuchElementException otherwise, and each referenced axis must exist in the plot area,
		 * since isCompatibleAxis reads its name.
		 */
		@Override
		public void applySeries(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs)
		{
			XmlNodeList ndlsAxId = ndChart.selectNodesWithNamespaces ("c", CHART_NAMESPACE, "./c:axId");

			Iterator itAxId = ndlsAxId.iterator ();

			// get first axis spec and validate it
			XmlElement2 ndAxId0 = (XmlElement2) itAxId.next();
			String axId0 = ndAxId0.getAttributeValue ("val");
			// The predicate demands a c:axPos child because chart-group elements also carry c:axId
			// children with the same value; only axis elements have c:axPos, so the chart group
			// itself is never matched. The id is placed between single quotes in the XPath.
			XmlElement2 ndAx0 = (XmlElement2) ndPlotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId0 + "' and c:axPos]");

			// Column 0 metadata is passed only when ArrayUtils2.isTooShort says the array has an
			// entry; otherwise null, which isCompatibleAxis accepts for any axis name once the
			// side fits.
			if (isCompatibleAxis( ndAx0, IND_AXIS_INDEX, ArrayUtils2.isTooShort( columnMetadata, 1 ) ? null : columnMetadata[0], axisSides )) {

				// match, so reuse this axis
				axisIds[IND_AXIS_INDEX] = axId0;
				axisElements[IND_AXIS_INDEX] = ndAx0;
				// A configured side wins; only an unset side is copied from the adopted axis, and
				// the copied side then constrains later applyBranch comparisons.
				if (axisSides[IND_AXIS_INDEX] == null ) {
					XmlElement2 ndAxPos0 = (XmlElement2) ndAx0.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");
					axisSides[IND_AXIS_INDEX] = ndAxPos0.getAttributeValue ("val");
				}

				// Removing the adopted id from unusedAxisIDs tells the caller this axis is still
				// referenced; a null list, as findExistingCharts passes, skips the step.
				if (unusedAxisIDs != null && unusedAxisIDs.contains (axisIds[IND_AXIS_INDEX]))
					unusedAxisIDs.remove (axisIds[IND_AXIS_INDEX]);
			}

			// The second reference is checked for the dependent slot whether or not the first one
			// was adopted.
			XmlElement2 ndAxId1 = (XmlElement2) itAxId.next();
			String axId1 = ndAxId1.getAttributeValue ("val");
			XmlElement2 ndAx1 = (XmlElement2) ndPlotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId1 + "' and c:axPos]");

			if (isCompatibleAxis( ndAx1, DEP_AXIS_INDEX, ArrayUtils2.isTooShort( columnMetadata, 2 ) ? null : columnMetadata[1], axisSides ) ) {

				// match, so reuse this axis
				axisIds[DEP_AXIS_INDEX] = axId1;
				axisElements[DEP_AXIS_INDEX] = ndAx1;
				if (axisSides[DEP_AXIS_INDEX] == null ) {
					XmlElement2 ndAxPos1 = (XmlElement2) ndAx1.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");
					axisSides[DEP_AXIS_INDEX] = ndAxPos1.getAttributeValue ("val");
				}

				if (unusedAxisIDs != null && unusedAxisIDs.contains (axisIds[DEP_AXIS_INDEX]))
					unusedAxisIDs.remove (axisIds[DEP_AXIS_INDEX]);
			}

			// Rewrites the c:crossAx of both axes to point at each other, but only when both slots
			// now hold an element.
			linkCrossAxes();
		}

		/**
		 * Adopts, slot by slot, the axes another category builder holds when they fit this
		 * builder's sides and metadata, overwriting any id already set; builders of another kind
		 * are ignored. unusedAxisIDs must be non-null whenever a slot matches, and the other
		 * builder needs an element in each slot, since isCompatibleAxis reads its name.
		 */
		@Override
		public void applyBranch (AxisSet as, List unusedAxisIDs) {
			if (! (as instanceof CategoryPlotBuilder)) return;

			CategoryPlotBuilder axisSet = (CategoryPlotBuilder) as;

			for (int i1 = 0; i1 < AXIS_COUNT; i1++) {
				// Unlike applySeries, both slots use the two-entry length test before indexing
				// columnMetadata.
				if (isCompatibleAxis( axisSet.axisElements[i1], i1, ArrayUtils2.isTooShort( columnMetadata, 2 ) ? null : columnMetadata[i1], axisSides )) {
					axisIds[i1] = axisSet.axisIds[i1];
					axisElements[i1] = axisSet.axisElements[i1];

					if (unusedAxisIDs.contains(axisIds[i1]))
						unusedAxisIDs.remove(axisIds[i1]);
				}
			}

			linkCrossAxes();
		}

		/**
		 * Creates the axes still missing, moves adopted axes of a horizontal bar chart to fixed
		 * positions, hides a newly created secondary independent axis, links the crossAx values
		 * and appends the two c:axId references. It only adds references, so ndChart should no
		 * longer hold older c:axId children; removeAxisIds strips them.
		 */
		@Override
		public void appendAxes( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
			boolean haveInd = (axisIds[IND_AXIS_INDEX] != null);
			boolean haveDep = (axisIds[DEP_AXIS_INDEX] != null);
			// New ids come from randomId; adopted ids are reused, so both chart groups point at
			// the same axis elements.
			String indId = (haveInd ? axisIds[IND_AXIS_INDEX] : randomId ());
			String depId = (haveDep ? axisIds[DEP_AXIS_INDEX] : randomId ());

			// if axis side not set, pick axis based on graph type
			boolean isBarChart = isHorizontalBar (ndChart);
			// Unset sides default by bar direction: a group whose c:barDir is bar gets independent
			// l and dependent b, any other group independent b and dependent l.
			String indAxSide = (axisSides[IND_AXIS_INDEX] == null ? (isBarChart ? "l" : "b") : axisSides[IND_AXIS_INDEX]),
					depAxSide = (axisSides[DEP_AXIS_INDEX] == null ? (isBarChart ? "b" : "l") : axisSides[DEP_AXIS_INDEX]);


			// An axis on the right or top side is created with c:crosses max so it sits at the far
			// end of the crossing axis; for example dependent side r sets isDepCrossesMax.
			boolean isIndCrossesMax = RIGHT_SIDE.equals( indAxSide ) || TOP_SIDE.equals( indAxSide);
			boolean isDepCrossesMax = RIGHT_SIDE.equals( depAxSide ) || TOP_SIDE.equals( depAxSide);

			if (! haveInd) {
				// do not have independent axis, so create one
				String axNodeName = CAT_AX;

				// Type code 3 in the first column's metadata selects dateAx instead of catAx, the
				// same test isCompatibleAxis applies to adopted axes.
				if (! ArrayUtils2.isTooShort( columnMetadata, 1)
						&& columnMetadata[IND_AXIS_INDEX].getType() == 3) {

					axNodeName = "dateAx";
				}

				// depId is written as crossAx before the dependent axis exists; linkCrossAxes
				// below rewrites both crossAx values once both elements are present.
				axisElements[IND_AXIS_INDEX] = createAxis (ndPlotArea, axNodeName, indId, depId, indAxSide, false, isIndCrossesMax);
				axisIds[IND_AXIS_INDEX] = indId;
			}
			else if( isBarChart && axisElements[IND_AXIS_INDEX] != null) {

				// hack to force horizontal bar
				XmlElement2 ndAxPos = (XmlElement2) axisElements[IND_AXIS_INDEX].selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");

				// An adopted independent axis of a horizontal bar chart is moved to position l,
				// the value of LEADER_LINES_TOKEN, whatever its configured side; the old val is
				// removed and then re-added.
				if (ndAxPos.hasAttribute ("val")) {
					ndAxPos.removeAttribute ("val");
				}

				ndAxPos.addAttribute2 ("val", LEADER_LINES_TOKEN);
			}

			if (! haveDep) {
				axisElements[DEP_AXIS_INDEX] = createAxis (ndPlotArea, "valAx", depId, indId, depAxSide, false, isDepCrossesMax);
				axisIds[DEP_AXIS_INDEX] = depId;
			}
			else if( isBarChart && axisElements[DEP_AXIS_INDEX] != null) {
				// hack to force horizontal bar
				XmlElement2 ndAxPos = (XmlElement2) axisElements[DEP_AXIS_INDEX].selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");

				// Likewise an adopted dependent axis of a horizontal bar chart is moved to the
				// bottom.
				if (ndAxPos.hasAttribute ("val")) {
					ndAxPos.removeAttribute ("val");
				}

				ndAxPos.addAttribute2 ("val", "b");
			}

			linkCrossAxes();

			// Only a newly created independent axis can be hidden: when the pair is bottom with
			// right, or left with top, its c:delete becomes 1. Example: a column group given
			// dependent side r creates a catAx at b and a valAx at r, and the catAx is hidden.
			if (axisElements[IND_AXIS_INDEX] != null && axisElements[DEP_AXIS_INDEX] != null) {
				if (!haveInd) {
					boolean isSecondaryIndAxis = ( "b".equals( indAxSide ) && "r".equals( depAxSide ) )
							|| ( "l".equals( indAxSide ) && "t".equals( depAxSide ) );

					// hide the newly created independent axis when it is a secondary one
					if( isSecondaryIndAxis ) {
						XmlElement2 ndDelete = (XmlElement2) axisElements[IND_AXIS_INDEX].selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:delete");

						ndDelete.removeAttribute("val");
						ndDelete.addAttribute2("val", "1");
					}
				}
			}

			// References go at the end of ndChart, independent id first, the order applySeries,
			// getIndAxisSide and getDepAxisSide read them back in.
			ndChart.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", indId);
			ndChart.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", depId);
		}

		/**
		 * Each axis needs a c:crossAx child; axes from createAxis always have one, and adopted
		 * axes must.
		 */
		private void linkCrossAxes() {
			if ( axisElements[IND_AXIS_INDEX] != null && axisElements[DEP_AXIS_INDEX] != null) {
				XmlElement2 ndCrossAxInd = (XmlElement2) axisElements[IND_AXIS_INDEX].selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:crossAx");
				XmlElement2 ndCrossAxDep = (XmlElement2) axisElements[DEP_AXIS_INDEX].selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:crossAx");

				ndCrossAxInd.removeAttribute("val");
				ndCrossAxInd.addAttribute2("val", axisIds[DEP_AXIS_INDEX]);

				ndCrossAxDep.removeAttribute("val");
				ndCrossAxDep.addAttribute2("val", axisIds[IND_AXIS_INDEX]);
			}
		}

		/**
		 * Checks one candidate axis against a slot. The side fits when the slot's configured side
		 * is null, the axis has no c:axPos, or both are equal; the independent slot then needs
		 * catAx for non-date metadata or dateAx for type 3 and takes any name when metadata is
		 * null, while the dependent slot needs valAx. Example: configured independent side b and
		 * an axis at l fails.
		 */
		private static boolean isCompatibleAxis( XmlElement2 ndAx, int ind, ColumnMeta meta, String[] axisSides ) {
			final String axName = ndAx.getName ();
			String axSide = null;
			XmlElement2 ndAxPos = (XmlElement2) ndAx.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");

			if (ndAxPos != null) {
				axSide = ndAxPos.getAttributeValue ("val");
			}

			// Each flag compares the axis position only with its own slot's side, so only the flag
			// for ind matters below.
			boolean isCompatIndAxSide = ((axisSides[IND_AXIS_INDEX] == null) || (axSide == null) || axisSides[IND_AXIS_INDEX].equals (axSide)),
					isCompatDepAxSide = ((axisSides[DEP_AXIS_INDEX] == null) || (axSide == null) || axisSides[DEP_AXIS_INDEX].equals (axSide));

			if ( ind == IND_AXIS_INDEX ) {
				if( ! isCompatIndAxSide ) return false;

				if (meta == null) return true;

				if (CAT_AX.equals (axName)
						&& (meta.getType () != 3)) {

					// column type is not date so accept catAx
					return true;
				}
				else if ("dateAx".equals (axName) && (meta.getType () == 3)) {
					// for date columns accept dateAx only
					return true;
				}

				return false;
			}

			if( ! isCompatDepAxSide ) return false;

			return "valAx".equals (axName);
		}
	}
	/**
	 * Axis pair for scatter and bubble groups, where both axes are valAx elements: slot 0 is x and
	 * slot 1 is y. axisFixed marks ids that appendAxes must reuse rather than replace with a
	 * random one.
	 */
	private static class ScatterPlotBuilder extends AxisSet {
		private static final int AXIS_COUNT = 2;
		protected static final int X_AXIS_INDEX = 0;
		protected static final int Y_AXIS_INDEX = 1;

		protected ColumnMeta[] columnMetadata;

		protected String[] axisIds = new String[AXIS_COUNT];
		protected String[] axisSides = new String[AXIS_COUNT];
		/**
		 * True for an id adopted by applySeries, or copied by linkAxesUpTo from a builder that is
		 * not enabled.
		 */
		protected boolean[] axisFixed = new boolean[AXIS_COUNT];

		public ScatterPlotBuilder() {
			super();
		}

		public ScatterPlotBuilder( ColumnMeta[] colMetadata, String axSideX, String axSideY ) {
			this();

			setAxisConfig( colMetadata, axSideX, axSideY );
		}

		public void setAxisConfig( ColumnMeta[] colMetadata, String axSideX, String axSideY ) {
			this.columnMetadata = colMetadata;

			axisSides[X_AXIS_INDEX] = axSideX;
			axisSides[Y_AXIS_INDEX] = axSideY;
		}

		/**
		 * Like the category version, but only ids are kept: metadata is passed to isCompatibleAxis
		 * and ignored there, adopted ids are marked fixed, and no crossAx linking happens because
		 * no elements are stored. The same preconditions hold: two c:axId references, each naming
		 * an existing axis.
		 */
		@Override
		public void applySeries(XmlElement2 ndPlotArea, XmlElement2 ndChart, List unusedAxisIDs )
		{
			XmlNodeList ndlsAxId = ndChart.selectNodesWithNamespaces ("c", CHART_NAMESPACE, "./c:axId");

			Iterator itAxId = ndlsAxId.iterator ();

			// get first axis spec and validate it
			XmlElement2 ndAxId0 = (XmlElement2) itAxId.next ();
			String axId0 = ndAxId0.getAttributeValue ("val");
			XmlElement2 ndAx0 = (XmlElement2) ndPlotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId0 + "' and c:axPos]");

			if (isCompatibleAxis( X_AXIS_INDEX, ndAx0, ArrayUtils2.isTooShort( columnMetadata, 1 ) ? null : columnMetadata[0], axisSides )) {

				// match, so reuse this axis
				axisIds[X_AXIS_INDEX] = axId0;
				axisFixed[X_AXIS_INDEX] = true;

				if (axisSides[X_AXIS_INDEX] == null) {
					XmlElement2 ndAxPos0 = (XmlElement2) ndAx0.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");

					axisSides[X_AXIS_INDEX] = ndAxPos0.getAttributeValue( "val" );
				}

				if (unusedAxisIDs != null && unusedAxisIDs.contains (axisIds[X_AXIS_INDEX])) {
					unusedAxisIDs.remove (axisIds[X_AXIS_INDEX]);
				}
			}

			XmlElement2 ndAxId1 = (XmlElement2) itAxId.next ();
			String axId1 = ndAxId1.getAttributeValue ("val");
			XmlElement2 ndAx1 = (XmlElement2) ndPlotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./*[c:axId/@val='" + axId1 + "' and c:axPos]");

			if (isCompatibleAxis( Y_AXIS_INDEX, ndAx1, ArrayUtils2.isTooShort( columnMetadata, 2 ) ? null : columnMetadata[1], axisSides )) {

				// match, so reuse this axis
				axisIds[Y_AXIS_INDEX] = axId1;
				axisFixed[Y_AXIS_INDEX] = true;

				if (axisSides[Y_AXIS_INDEX] == null ) {
					XmlElement2 ndAxPos1 = (XmlElement2) ndAx1.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");

					axisSides[Y_AXIS_INDEX] = ndAxPos1.getAttributeValue( "val" );
				}

				if (unusedAxisIDs != null && unusedAxisIDs.contains( axisIds[Y_AXIS_INDEX] )) {
					unusedAxisIDs.remove( axisIds[Y_AXIS_INDEX] );
				}
			}
		}

		/**
		 * Ignores builders of another kind and otherwise copies both slots through linkAxesUpTo.
		 */
		@Override
		public void applyBranch( AxisSet as, List unusedAxisIDs ) {
			if (! (as instanceof ScatterPlotBuilder)) return;

			ScatterPlotBuilder axisSet = (ScatterPlotBuilder) as;

			linkAxesUpTo( axisSet, unusedAxisIDs, AXIS_COUNT);
		}

		/**
		 * Fills only slots that are still empty, and only when isCompatibleSide agrees. A copied
		 * id is fixed when the source builder is disabled, as those from findExistingCharts are;
		 * an id copied from an enabled builder stays unfixed, so appendAxes replaces it. Only
		 * fixed ids are removed from unusedAxisIDs, which must then be non-null.
		 */
		protected void linkAxesUpTo( ScatterPlotBuilder axisSet, List unusedAxisIDs, int numAx ) {
			for (int i1 = 0; i1 < numAx; i1++) {
				if (axisIds[i1] == null
						&& isCompatibleSide( i1, axisSet )) {

					axisIds[i1] = axisSet.axisIds[i1];
					axisFixed[i1] = ! axisSet.isEnabled();

					if (axisFixed[i1]
							&& unusedAxisIDs.contains( axisIds[i1] )) {

						unusedAxisIDs.remove( axisIds[i1] );
					}
				}
			}
		}

		/**
		 * Writes the axes for a scatter group. Fixed ids are reused; every unfixed slot gets a new
		 * random id and a new valAx, even when axisIds already held a copied id.
		 */
		@Override
		public void appendAxes( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
			boolean haveXID = (axisIds[X_AXIS_INDEX] != null), haveYID = (axisIds[Y_AXIS_INDEX] != null);
			// Secondary means some id was adopted or copied; then the y axis is created first, and
			// a created axis whose slot already had an id is hidden.
			boolean isSecondary = (haveXID || haveYID);
			String xId = (axisFixed[X_AXIS_INDEX] ? axisIds[X_AXIS_INDEX] : randomId ()),
					yId = (axisFixed[Y_AXIS_INDEX] ? axisIds[Y_AXIS_INDEX] : randomId ());

			// if axis side not set, choose sensible default axis sides
			final String xAxSide = (axisSides[X_AXIS_INDEX] == null ? "b" : axisSides[X_AXIS_INDEX]),
					yAxSide = (axisSides[Y_AXIS_INDEX] == null ? "l" : axisSides[Y_AXIS_INDEX]);

			// x crosses at max only on top and y only on the right, with unset sides defaulting to
			// b and l; for example y side r gives a y valAx with c:crosses max.
			final boolean xAxCrossesMax = TOP_SIDE.equals( xAxSide ),
					yAxCrossesMax = RIGHT_SIDE.equals( yAxSide );

			// Both createAxis calls insert before c:spPr, each finding the position afresh, so the
			// axis created second lands after the first: y then x here, x then y in the primary
			// branch.
			if (isSecondary) {
				if( ! axisFixed[Y_AXIS_INDEX]) {
					createAxis (ndPlotArea, "valAx", yId, xId, yAxSide, haveYID, yAxCrossesMax);
					axisIds[Y_AXIS_INDEX] = yId;
				}

				if( ! axisFixed[X_AXIS_INDEX]) {
					createAxis (ndPlotArea, "valAx", xId, yId, xAxSide, haveXID, xAxCrossesMax);
					axisIds[X_AXIS_INDEX] = xId;
				}
			}
			else {
				if( ! axisFixed[X_AXIS_INDEX] ) {
					createAxis (ndPlotArea, "valAx", xId, yId, xAxSide, false, xAxCrossesMax);
					axisIds[X_AXIS_INDEX] = xId;
				}

				if( ! axisFixed[Y_AXIS_INDEX] ) {
					createAxis (ndPlotArea, "valAx", yId, xId, yAxSide, false, yAxCrossesMax);
					axisIds[Y_AXIS_INDEX] = yId;
				}
            }

			// x id first and y id second, the order applySeries reads them back in; an unfixed
			// slot's new id is written here even when a copied id was stored.
			ndChart.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", xId);
			ndChart.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", yId);
		}

		/**
		 * Accepts only valAx elements whose c:axPos fits the slot's configured side; meta plays no
		 * part.
		 */
		protected static boolean isCompatibleAxis( int ind, XmlElement2 ndAx, ColumnMeta meta, String[] axisSides ) {
			String axName = ndAx.getName ();
			String axSide = null;
			XmlElement2 ndAxPos = (XmlElement2) ndAx.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");

			if (ndAxPos != null) {
				axSide = ndAxPos.getAttributeValue ("val");
			}

			boolean isCompatXaxSide = ((axisSides[X_AXIS_INDEX] == null) || (axSide == null) || axisSides[X_AXIS_INDEX].equals (axSide)),
					isCompatYaxSide = ((axisSides[Y_AXIS_INDEX] == null) || (axSide == null) || axisSides[Y_AXIS_INDEX].equals (axSide));

			// in xy charts both axes ared implemented as <c:valAx> elements
			return "valAx".equals (ndAx.getName ()) && ((ind == X_AXIS_INDEX && isCompatXaxSide) || (ind == Y_AXIS_INDEX && isCompatYaxSide));
		}

		/**
		 * Sides are compatible when either builder leaves the slot's side unset or both name the
		 * same code.
		 */
		protected boolean isCompatibleSide( int ind, ScatterPlotBuilder axisSet ) {
			boolean isCompatAxSide = (axisSides[ind] == null) || (axisSet.axisSides[ind] == null) || axisSides[ind].equals (axisSet.axisSides[ind]);

			return isCompatAxSide;
		}

	}
	/**
	 * The result lies in 0 to Integer.MAX_VALUE minus one, since nextInt excludes its bound.
	 */
	private static String randomId () {
		// Ids are non-negative decimal ints, for example "1534".
		return Integer.toString (RANDOM.nextInt (Integer.MAX_VALUE));
	}
	/**
	 * Maps a tag chart type to a 2D chart element name, using only the first element
	 * ChartTag.effectiveType returns; bar and column both become barChart, so the bar direction
	 * must be set separately, as setBarDirection does. Unknown base types throw
	 * IllegalArgumentException.
	 */
	public static String chartElementName(String type)
	{
		String tagBaseType = ChartTag.effectiveType( type )[0];

		if ("area".equals (tagBaseType))
			return "areaChart";

		if ("bar".equals (tagBaseType))
			return "barChart";

		if( "bubble".equals( tagBaseType))
			return "bubbleChart";

		if ("column".equals (tagBaseType))
			return "barChart";

		if ("doughnut".equals (tagBaseType)) {
			return "doughnutChart";
		}

		if ("line".equals (tagBaseType))
			return "lineChart";

		if ("pie".equals (tagBaseType))
			return "pieChart";

		if ("radar".equals (tagBaseType))
			return "radarChart";

		if ("stock".equals (tagBaseType))
			return "stockChart";

		if ("surface".equals (tagBaseType))
			return "surfaceChart";

		if ("xy".equals (tagBaseType)) {
			return "scatterChart";
		}

		throw new IllegalArgumentException ("Invalid chart tag type.");
	}
	public static boolean isDoughnutChart( XmlElement2 ndChart ) {
		return "doughnutChart".equals( ndChart.getName() );
	}
	/**
	 * pie3DChart counts as a pie here; ofPieChart does not.
	 */
	public static boolean isPieChart( XmlElement2 ndChart ) {
		return "pieChart".equals( ndChart.getName() ) || "pie3DChart".equals( ndChart.getName() );
	}
	/**
	 * True for the area, bar and line groups in 2D and 3D, the six names of categoryChartTypes.
	 */
	public static boolean isNoAxisChart(XmlElement2 ndChart ) {
		return categoryChartTypes.contains( ndChart.getName() );
	}
	public static boolean isAxisSetChart( XmlElement2 ndChart) {
		return axisSetChartTypes.contains( ndChart.getName() );
	}
	public static boolean isScatterChart( XmlElement2 ndChart) {
		return scatterChartTypes.contains( ndChart.getName() );
	}
	/**
	 * Looks up the group's second c:axId, finds the axis element with that id and a c:axPos, and
	 * reports r or t as "right" and anything else as "left"; pie, pie3D and doughnut groups give
	 * null. The second reference and its axis must exist, as each lookup is dereferenced. Example:
	 * a bar group whose valAx sits at b yields "left".
	 */
	public static String getDepAxisSide( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
		if (isPieChart( ndChart ) || isDoughnutChart( ndChart )) return null;

		XmlElement2 ndDepAxId = (XmlElement2) ndChart.selectNodeWithNamespaces( "c", CHART_NAMESPACE, "c:axId[2]" );
		String idDepAx = ndDepAxId.getAttributeValue("val");

		XmlElement2 ndDepAx = (XmlElement2) ndPlotArea.selectNodeWithNamespaces( "c", CHART_NAMESPACE, "./*[c:axId/@val='" + idDepAx + "' and c:axPos]" );

		XmlElement2 ndAxPos = (XmlElement2) ndDepAx.selectNodeWithNamespaces( "c", CHART_NAMESPACE, "c:axPos" );
		String axPos = ndAxPos.getAttributeValue("val");

		return ( RIGHT_SIDE.equals( axPos ) || TOP_SIDE.equals( axPos ) ) ? "right" : "left";
	}
	/**
	 * Compares this group's first c:axId with that of the first chart group in the plot area: a
	 * shared independent axis gives "bottom", a different one "top". Example: the first group
	 * references 101 and 102 and this one 301 and 302, giving "top"; the first group itself always
	 * gives "bottom".
	 */
	public static String getIndAxisSide( XmlElement2 ndPlotArea, XmlElement2 ndChart ) {
		if (isPieChart( ndChart ) || isDoughnutChart( ndChart )) return null;

		// name() yields the prefixed name such as c:barChart, so contains 'Chart' picks chart
		// groups and skips axes, layout and spPr.
		XmlElement2 ndChartFirst = (XmlElement2) ndPlotArea.selectNodeWithNamespaces( "c", CHART_NAMESPACE, "./*[contains(name(),'Chart')]");
		XmlElement2 ndFirstIndAxId = (XmlElement2) ndChartFirst.selectNodeWithNamespaces( "c", CHART_NAMESPACE, "c:axId[1]" );
		String idFirstIndAx = ndFirstIndAxId.getAttributeValue("val");

		XmlElement2 ndIndAxId = (XmlElement2) ndChart.selectNodeWithNamespaces( "c", CHART_NAMESPACE, "c:axId[1]" );
		String idIndAx = ndIndAxId.getAttributeValue("val");

		return idIndAx.equals(idFirstIndAx) ? "bottom" : "top";
	}

	/**
	 * Collect information from existing series nodes in the given chart and remove
	 * those nodes from the chart.
	 * @param chartInfo Chart information to store results in.
	 */
	private static void collectSeries(ChartInfo chartInfo) {
		// Selects the direct c:ser children; each is read and then detached, so afterwards the
		// chart element holds no series while ChartInfo.series keeps their parts in document
		// order.
		XmlNodeList serList = chartInfo.chartElement.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./c:ser");
		Iterator serIter = serList.iterator();
		while (serIter.hasNext()) {
			XmlElement2 seriesElem = (XmlElement2)serIter.next();
			SeriesInfo series = new SeriesInfo();
			series.plotArea = (XmlElement2)seriesElem.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:spPr");
			series.catAxis = (XmlElement2)seriesElem.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:marker");
			series.dLblsElement = (XmlElement2)seriesElem.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:invertIfNegative");
			series.dataLabels = seriesElem.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./c:dPt");
			series.chartElement = (XmlElement2)seriesElem.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls");
			series.serAxis = (XmlElement2)seriesElem.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:smooth");
			chartInfo.series.add(series);
			// The captured child elements stay reachable through the SeriesInfo after the series
			// is detached.
			seriesElem.detach();
		}
	}
	/**
	 * Remove the c:axId nodes from a chart.
	 * @param chartInfo Chart information holding the chart element.
	 */
	private static void removeAxisIds(ChartInfo chartInfo) {
		// Detaches every direct c:axId child, so a following appendAxes can write exactly two new
		// references.
		XmlNodeList axisRefList = chartInfo.chartElement.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./c:axId");
		Iterator axisRefIter = axisRefList.iterator();
		while (axisRefIter.hasNext()) {
			XmlElement2 axisRefElem = (XmlElement2)axisRefIter.next();
			axisRefElem.detach();
		}
	}
	/**
	 * Add a new chart type to the given plot area.
	 * @param plotElem a c:plotArea element in which the new chart node will be placed.
	 * @param targetNodeIndex the position at which the new chart node is inserted.
	 * @param chartSubtypeCmd The subtype of the chart, like "stacked" or "bubble" or
	 *     the empty string.
	 * @param typeMapping The information for which chart to insert and how to process
	 *     the subtype value.
	 */ 
	private static XmlElement2 addChartType(XmlElement2 plotElem, int targetNodeIndex, String chartSubtypeCmd, ChartTypeMapping typeMapping) {
		net.evsavo.env.Checks.trap(typeMapping.getChartElement().equals("area3DChart"));
		net.evsavo.env.Checks.trap(typeMapping.getChartElement().equals("stockChart"));
		net.evsavo.env.Checks.trap(typeMapping.getChartElement().equals("surface3DChart"));
		net.evsavo.env.Checks.trap(typeMapping.getChartElement().equals("surfaceChart"));
		// The new group is inserted at targetNodeIndex among plotElem's children, so the caller
		// decides where it lands relative to axes and other groups.
		XmlElement2 newChartElem = plotElem.insertChild(targetNodeIndex, CHART_NAMESPACE, "c:" + typeMapping.getChartElement());
		if (typeMapping.getSubtypeElement() != null) {
			// chartSubtypeCmd selects the child's val through the mapping, and a subtype absent
			// from the map writes no child. Example: the bar mapping with subtype 100-stacked
			// writes c:grouping val=percentStacked.
			String styleVal = (String)typeMapping.getSubtypeMap().get(chartSubtypeCmd);
			net.evsavo.env.Checks.trap(styleVal == null);
			if (styleVal != null)
				newChartElem.addChild(CHART_NAMESPACE, "c:" + typeMapping.getSubtypeElement()).addAttribute2("val",styleVal);
		}
		// Matched by substring, so pieChart, pie3DChart, ofPieChart and doughnutChart all get
		// c:varyColors 1; doughnut alone also gets c:holeSize 50.
		if (typeMapping.getChartElement().indexOf("pie") != -1 || typeMapping.getChartElement().indexOf("doughnut") != -1) {
			newChartElem.addChild(CHART_NAMESPACE, "c:varyColors").addAttribute2("val", "1");
			if (typeMapping.getChartElement().indexOf("doughnut") != -1)
				newChartElem.addChild(CHART_NAMESPACE, "c:holeSize").addAttribute2("val", "50");
		}
		// Substring tests catch lineChart, line3DChart and scatterChart. Example: subtype
		// markers-smooth gives marker 1 and smooth 1; a null or plain subtype writes both as 0.
		if (typeMapping.getChartElement().indexOf("line") != -1
				|| typeMapping.getChartElement().indexOf("scatter") != -1) {
			// add line specific attributes
			String markerVal = "0", smoothVal = "0";
			if (chartSubtypeCmd != null) {
				if (chartSubtypeCmd.indexOf("markers") != -1)
					markerVal = "1";
				if (chartSubtypeCmd.indexOf("smooth") != -1)
					smoothVal = "1";
			}
			newChartElem.addChild(CHART_NAMESPACE, "c:marker").addAttribute2("val", markerVal);
			newChartElem.addChild(CHART_NAMESPACE, "c:smooth").addAttribute2("val", smoothVal);
		}
		return newChartElem;
	}
	/**
	 * Determines if the chart in general (or a specific series) is to be a bar chart
	 * (horizontal) or a column chart (vertical).
	 * @param elemBarChart Xml elem of a c:barChart or c:bar3DChart element in an existing chart.
	 * @param isBar true if the chart in general is or series is to force as a bar
	 * 	 chart (horizontal).
	 */
	private static void setBarDirection(XmlElement2 elemBarChart, boolean isBar) {
		// Accepts only barChart and bar3DChart; any other element is left untouched.
		if (!elemBarChart.getName().equals("barChart") && !elemBarChart.getName().equals("bar3DChart"))
			return;

		XmlElement2 elem = (XmlElement2)elemBarChart.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:barDir");
		// A missing c:barDir is created as the first child, where the chart schema places it.
		if (elem == null)
			elem = elemBarChart.insertChild(0, CHART_NAMESPACE, "c:barDir");
		// The old val is removed before the new one is added; isBar true writes bar and false
		// writes col.
		if (elem.hasAttribute("val"))
			elem.removeAttribute("val");
		elem.addAttribute2("val", (isBar ? "bar" : "col"));
	}
	/**
	 * Add a new x or y axis to a set of axes.
	 * @param elemPlot the c:plotArea element in which to place the new axis.
	 * @param axisNodeName "catAx" for the x-axis; "valAx" for the y-axis.
	 * @param id The two axes of a chart are tied together by their id values. This is the
	 *     id for this axis.
	 * @param crossAx the axisId of the axis to which this axis crosses; if this axis is
	 *     horizontal, this will be a vertical axis; if this is vertical, this will be a
	 *     horizontal.
	 * @param side "l", "r", "b" and "t" for left, right, bottom or top respectively.
	 * @param hidden true to hide this axis (same as not having one).
	 * @param crossesMax for a horizontal axis: false indicates this axis would cross
	 *     at the very left of the chart to the bar/column; true indicates this axis would
	 *     cross at the very right of the chart beyond the bar/columns.
	 */
	private static XmlElement2 createAxis(XmlElement2 elemPlot, String axisNodeName, String id,
										  String crossAx, String side, boolean hidden, boolean crossesMax) {
		// we need to put the new axis immediately before the c:spPr element.
		int ind = 0;
		// Counts children up to the first c:spPr; when there is none, ind ends as the child count,
		// so the axis goes after the last child.
		for (Iterator it = elemPlot.getChildren().iterator(); it.hasNext(); ) {
			XmlElement2 nd = (XmlElement2)it.next();
			if ("spPr".equals(nd.getName()))
				break;
			ind++;
		}

		XmlElement2 axis = elemPlot.insertChild(ind, CHART_NAMESPACE, "c:" + axisNodeName);
		// Children are added in the schema's sequence: axId, scaling with orientation minMax,
		// delete, axPos, tickLblPos nextTo, crossAx, and c:crosses max only when crossesMax;
		// otherwise no c:crosses is written at all.
		axis.addChild(CHART_NAMESPACE, "c:axId").addAttribute2("val", id);
		axis.addChild(CHART_NAMESPACE, "c:scaling").addChild(CHART_NAMESPACE, "c:orientation").addAttribute2("val", "minMax");
		axis.addChild(CHART_NAMESPACE, "c:delete").addAttribute2("val", (hidden ? "1" : "0"));
		axis.addChild(CHART_NAMESPACE, "c:axPos").addAttribute2("val", side);
		axis.addChild(CHART_NAMESPACE, "c:tickLblPos").addAttribute2("val", "nextTo");
		axis.addChild(CHART_NAMESPACE, "c:crossAx").addAttribute2("val", crossAx);
		if (crossesMax)
			axis.addChild(CHART_NAMESPACE, "c:crosses").addAttribute2("val", "max");
		
		return axis;
	}
	/**
	 * Set the text of an existing category axis title.
	 * @param doc Document to update
	 * @param title Axis title
	 * @param side "l", "r", "b" and "t" for left, right, bottom or top respectively.
	 */
	private static void setAxisTitle(XmlDocument doc, String title, char side) {
		// A null or empty title leaves the document unchanged.
		if (title == null || title.length() == 0)
			return;
		
		net.evsavo.env.Checks.trap();
		// Only a category axis at the given side that already has a rich-text title is edited; no
		// title is created. The side char is spliced into the XPath as the axPos value.
		XmlElement2 elemTitle = (XmlElement2)doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/c:catAx[./c:axPos[@val='" + side + "']]/c:title/c:tx/c:rich");
		if (elemTitle == null)
			return;
		// Only the first run's a:t text is replaced; other runs keep their text.
		elemTitle = (XmlElement2)elemTitle.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:p/a:r/a:t");
		if (elemTitle != null)
			elemTitle.setText(title);
	}
	/**
	 * Reads a data-label flag or value: a group-level c:dLbls child sets it and the first series'
	 * c:dLbls child overrides it. Called on a c:ser element, only the first path can match, so the
	 * same helper reads series-level values. Example: group showVal 0 and series showVal 1 give
	 * "1"; neither present returns defaultValue.
	 */
	private static String getDataLabelValue(XmlElement2 chartElement, String nodeName, String defaultValue) {
		// The value to be used is defined globally at the chartxxxxx level
		XmlElement2 elemProp = (XmlElement2)chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/" + nodeName);
		if (elemProp != null)
			defaultValue = elemProp.getAttributeValue("val");
		// It may or may not be overridden locally at the c:ser level
		elemProp = (XmlElement2)chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/" + nodeName);
		if (elemProp != null)
			defaultValue = elemProp.getAttributeValue("val");
		return defaultValue;
	}

    public static final String POS_LEFT = "l";
    private static final String A_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";
    /**
    * convert xml for a chart into a chart tag.
    */
    public static ChartTag convertChart(DocHeader hdr, ChartTag tag, String xmlChart) throws TinyException, UnsupportedEncodingException, TagException {
        // Every attribute below is written into the tag that duplicate returns, and that tag is
        // the result.
        tag = tag.duplicate(1, 0);

        // The XML string is encoded as UTF-8 bytes and parsed; parse errors propagate to the
        // caller.
        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(xmlChart.getBytes("UTF8")));

        // The style number comes from c:style directly under chartSpace, or else from the copy
        // inside mc:AlternateContent/mc:Fallback; with neither, no style attribute is set.
        XmlElement2 element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:style");
        if ((element != null) && element.hasAttribute("val")) {
            // template chart tag for a short description of the different ECMA-376 style attributes.
            tag.getAttributes().put("style", element.getAttributeValue("val"));
	    }
        else {
            element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace");
            element = (XmlElement2) element.selectNodeWithNamespaces("mc", currentMarkupNamespace, "./mc:AlternateContent/mc:Fallback");
            if (element != null) {
                element = (XmlElement2) element.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:style");
                if ((element != null) && element.hasAttribute("val")) {
                    // template chart tag for a short description of the different ECMA-376 style attributes.
                    tag.getAttributes().put("style", element.getAttributeValue("val"));
                }
            }
        }

        // A title with c:tx yields chart-title from its run text, skipped when empty, and
        // format-title from its rich-text properties.
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title/c:tx");
        if (element != null) {
            String title = extractText(element);
            if (title.length() > 0)
                tag.getAttributes().put("chart-title", title);

            element = (XmlElement2) element.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:rich");
            if (element != null) {
                String titleFormat = textFormat(hdr, element);
                if ((titleFormat != null) && (titleFormat.length() > 0))
                    tag.getAttributes().put("format-title", titleFormat);
            }
        }
        else if (doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title") != null){

            // the title has no text of its own: use a default, or the name of the only series.
            XmlNodeList list = doc.selectNodesWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*/c:ser/c:tx/c:v");
            // With two or more named series no chart-title is set; only zero series names or
            // exactly one produce a fallback.
            if (list.size() == 0) {
                tag.getAttributes().put("chart-title", "Chart Title");
            }
            else if (list.size() == 1) {
                element = (XmlElement2) list.iterator().next();
                tag.getAttributes().put("chart-title", element.getText());
            }
        }

        // layout-chart collects title, legend, plot-area, floor and wall entries as key:value;
        // pairs.
        StringBuffer layout = new StringBuffer();

        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title");
        if (element == null) {
            layout.append("title:none;");
        }
        else {
            // template chart tag to indicate the position of the title.
            XmlElement2 elemOverlay = (XmlElement2) element.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:overlay");
            boolean isOverlay = false;
            // An overlay element with a missing or empty val counts as overlay, since parseBoolean
            // gets true as default; overlay gives title:centered, otherwise title:above.
            if (elemOverlay != null)
                isOverlay = parseBoolean(elemOverlay.getAttributeValue("val"), true);
            if (isOverlay)
                layout.append("title:centered;");
            else
                layout.append("title:above;");
        }

        // Legend layout needs c:legendPos with a val; a legend without one is reported as
        // legend:none, as is a missing legend.
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:legend/c:legendPos");
        if (element != null && element.hasAttribute("val")) {
            String val = element.getAttributeValue("val");
            // A code outside legendPosNames adds nothing, so the legend key is left out of the
            // layout.
            if (legendPosNames.containsKey(val))
                layout.append("legend:").append(legendPosNames.get(val)).append(';');

            element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:legend/c:txPr");
            if (element != null) {
                // template chart tag to manually configure the text position and color of the chart's legend.
                String legendFormat = textFormat(hdr, element);
                if ((legendFormat != null) && (legendFormat.length() > 0))
                    tag.getAttributes().put("format-legend", legendFormat);
            }
        }
        else {
            // template chart tag to control the visibility of the chart's legend.
            layout.append("legend:none;");
        }

        // Chart background formats come from chartSpace's c:spPr; without one a fixed black border
        // of width 15 is recorded.
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:spPr");
        if (element != null) {
            // template chart format tag to manually configure the type and color of the chart's background.
            String backgroundFormat = shapeFormat(hdr, element);
            if ((backgroundFormat != null) && (backgroundFormat.length() > 0))
                tag.getAttributes().put("format-background", backgroundFormat);
        }
        else {
            // hard coded default.
            tag.getAttributes().put("format-background", "line-color:0x000000;line-width:15;");
        }

        // A plot area with a:noFill gets plot-area:hide, and its shape format is still recorded in
        // format-plot.
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/c:spPr");
        if (element != null) {
            if (element.selectNodeWithNamespaces("a", A_NAMESPACE, "./a:noFill") != null) {

                // template chart tag to set the visibility of the plot area.
                // Used in conjunction with 'format-plot' attribute
                layout.append("plot-area:hide;");
            }

            // template chart tag to manually configure thw type and color of the chart's plot area.
            String plotFormat = shapeFormat(hdr, element);
            if ((plotFormat != null) && (plotFormat.length() > 0)) {
                tag.getAttributes().put("format-plot", plotFormat);
            }
        }

        // Floor and back wall follow one rule: a:noFill adds a hide entry to the layout, any other
        // c:spPr produces a format attribute.
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:floor/c:spPr");
        if (element != null) {
            if (element.selectNodeWithNamespaces("a", A_NAMESPACE, "./a:noFill") != null) {
                // template chart tag to set the visibility of the floor of a 3d chart
                // Used in conjunction with 'format-floor' attribute.
                layout.append("chart-floor:hide;");
            }
            else {
                // template chart tag to manually configure the floor of a 3d chart
                // Used in conjunction with 'chart-floor' attribute.
                String fmt = shapeFormat(hdr, element);
                if ((fmt != null) && (fmt.length() > 0))
                    tag.getAttributes().put("format-floor", fmt);
            }
        }
        Checks.check(layout.toString().indexOf("chart-floor") != -1);

        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:backWall/c:spPr");
        if (element != null) {
            if (element.selectNodeWithNamespaces("a", A_NAMESPACE, "./a:noFill") != null) {

                // template chart tag to set the visibility of the wall of a 3d chart
                // Used in conjunction with 'format-wall' attribute
                layout.append("chart-wall:hide;");
            }
            else {
                // template chart tag to manually configure the wall of a 3d chart.
                // Used in conjunction with 'chart-wall' attribute.
                String fmt = shapeFormat(hdr, element);
                if ((fmt != null) && (fmt.length() > 0))
                    tag.getAttributes().put("format-wall", fmt);
            }
        }
        Checks.check(layout.toString().indexOf("chart-wall") != -1);

        // The title step always appends an entry, so layout-chart is always set.
        if (layout.length() > 0)
            tag.getAttributes().put("layout-chart", layout.toString());

        // axis formats: 0 = bottom, 1 = left, 2 = right
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]");
        if (element != null)
            applyAxisFormat(hdr, tag, element, 0);
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]");
        if (element != null)
            applyAxisFormat(hdr, tag, element, 1);
        element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]");
        if (element != null)
            applyAxisFormat(hdr, tag, element, 2);

        // Chart groups are numbered by indexGraph in document order; every match advances it,
        // including groups whose type stays null.
        XmlNodeList chartList = doc.selectNodesWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[contains(name(), 'Chart')]");
        int indexGraph = 0;
        for (Iterator chartIter = chartList.iterator(); chartIter.hasNext(); ) {
            XmlElement2 chartElement = (XmlElement2) chartIter.next();

            // Only the first series is examined for data-label flags and formats.
            element = (XmlElement2) chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser");
            if (element != null) {
                String defPosition = (String) defaultLabelPositions.get(chartElement.getName());
                // Group-level values: getLabelPosition gives label:none; when no show flag is on
                // anywhere in the group, otherwise the group's c:dLblPos name or the element's
                // default. When the first series has flags of its own, the value read from that
                // series through the same helpers replaces the group value.
                String dataLabelPos = getLabelPosition(chartElement, defPosition);
                String dataLabelFormat = buildDataLabelSpec(chartElement);

                // does the series have the flag enabled?
                if (!hasDataLabelFlags(element)) {
                    // no, get from the group
                    if (dataLabelPos.length() != 0)
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", indexGraph), dataLabelPos);
                }
                else {
                    // yes, get from the series
                    String str = getLabelPosition(element, defPosition);
                    if (str.length() != 0) {
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", indexGraph), str);
                    }
                    else if (dataLabelPos.length() != 0) {
                        // bug where no ser flag is included. So use the group.
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", indexGraph), dataLabelPos);
                    }
                }

                // The first series' own number format and text win; the group spec is the fallback
                // when the series yields an empty string.
                String str = buildDataLabelSpec(element);
                if (str.length() != 0)
                    tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", indexGraph), str);
                else if ((dataLabelFormat != null) && (dataLabelFormat.length() > 0))
                    tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", indexGraph), dataLabelFormat);
                // template chart tag to manually configure the text position and color of the series data labels.
                element = (XmlElement2) chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:txPr");
                // Label text formatting comes from the first series' c:dLbls/c:txPr when present,
                // otherwise from the group's c:dLbls/c:txPr.
                if (element != null) {
                    String legendFormat = textFormat(hdr, element);
                    if ((legendFormat != null) && (legendFormat.length() > 0))
                        tag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", indexGraph), legendFormat);
                }
                else {
                    element = (XmlElement2) chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:txPr");
                    // template chart tag to manually configure the text position and color of the chart's series data labels.
                    if (element != null) {
                        Checks.trap();
                        String legendFormat = textFormat(hdr, element);
                        if ((legendFormat != null) && (legendFormat.length() > 0))
                            tag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", indexGraph), legendFormat);
                    }
                }
            }

            // Per-series formats go to format-column{0}. When a series has no c:spPr of its own,
            // the per-data-point c:dPt/c:spPr entries are used instead, and the last one stored wins.
            XmlNodeList list = chartElement.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./c:ser");
            // Series are numbered from zero again in each chart group, so format-column keys
            // follow series order within the group.
            int seriesIndex = 0;
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                XmlElement2 seriesElement = (XmlElement2) it.next();

                // template chart tag to specify the color and font for the series.
                XmlNodeList listProps = seriesElement.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./c:spPr");
                // A series without its own c:spPr falls back to the c:spPr of its data points.
                if ((listProps == null) || (listProps.size() == 0))
                    // try partial based color (used by graphs like scatter)
                    listProps = seriesElement.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./c:dPt/c:spPr");
                if ((listProps != null) && (listProps.size() > 0)) {
                    for (Iterator itProps = listProps.iterator(); itProps.hasNext(); ) {
                        element = (XmlElement2) itProps.next();
                        String seriesFormat = shapeFormat(hdr, element);
                        if ((seriesFormat != null) && (seriesFormat.length() > 0)) {
                            tag.getAttributes().put(ChartTag.indexProperty("format-column{0}", seriesIndex), seriesFormat);
                        }
                    }
                }
                seriesIndex++;
            }

            // gap-width and series-overlap go into format-graph with the group index; a group with
            // neither gets no attribute.
            StringBuffer format = new StringBuffer();

            // template chart tag to specify the space between different sets of category in the chart.
            element = (XmlElement2) chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:gapWidth");
            if ((element != null) && element.hasAttribute("val"))
                format.append("gap-width:").append(element.getAttributeValue("val")).append(';');

            // template chart tag specify row of overlapping the columns for the different series of
            // each category in the chart.
            element = (XmlElement2) chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:overlap");
            if ((element != null) && element.hasAttribute("val"))
                format.append("series-overlap:").append(element.getAttributeValue("val")).append(';');

            if (format.length() > 0)
                tag.getAttributes().put(ChartTag.indexProperty("format-graph{0}", indexGraph), format.toString());

            // specify what axis (left or right) the current chart group should be plotted on. left is default.
            if (!chartElement.getName().equals(CAT_AX)  &&  !chartElement.getName().equals("dateAx")  &&  !chartElement.getName().equals("valAx")) {
                // Walks the group's axis references in order: the first naming an axis at l
                // removes graph-axis, leaving the left default, and the first naming an axis at r
                // sets it to right; references to axes at b or t are passed over. Example: a
                // column group with its catAx at b and valAx at r sets right on the second
                // reference.
                list = chartElement.selectNodesWithNamespaces("c", CHART_NAMESPACE, "./c:axId");
                for (Iterator it = list.iterator(); it.hasNext(); ) {
                    String id = ((XmlElement2) it.next()).getAttributeValue("val");
                    // The id is inserted unquoted, so the XPath compares it as a number with the
                    // axis's c:axId val.
                    element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + id + ") and (./c:axPos/@val ='l')]");
                    String key = BaseTag.indexProperty("graph{0}-axis", indexGraph);
                    if (element != null) {
                        if (tag.containsAttribute(key))
                            tag.getAttributes().remove(key);
                        break;
                    }
                    element = (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + id + ") and (./c:axPos/@val ='r')]");
                    if (element != null) {
                        tag.getAttributes().put(key, "right");
                        break;
                    }
                    seriesIndex++;
                }
            }

            String type = null;
            // Six common 2D groups are named by ChartTypeConverter; the other types are assembled
            // below from their subtype children.
            if (chartElement.getName().equals("areaChart") || chartElement.getName().equals("barChart") || chartElement.getName().equals("doughnutChart") ||
                    chartElement.getName().equals("lineChart") || chartElement.getName().equals("pieChart") || chartElement.getName().equals("scatterChart")) {

                try {
                    type = ChartTypeConverter.getTypeName(chartElement);
                }
                catch (ChartTypeConverter.ChartTypeConversionException ex) {
                    Checks.trap();
                    // A conversion failure for these six names aborts the whole conversion with an
                    // unchecked exception.
                    throw new RuntimeException("Unexpected chart type conversion exception.", ex);
                }
            }
            else if (chartElement.getName().equals("area3DChart"))
                // template chart tag to specify the type of area chart.
                // The last part of the tag is the stacked or percentage part of the value
                type = "area:3d-" + getGroupingSubtype(chartElement); //stacked or percentage

            else if (chartElement.getName().equals("bar3DChart")) {
                // template chart tag to specify the type of bar chart.
                // The last part of the tag is the stacked or percentage part of the value
                String shape = getShapeSubtype(chartElement);
                // Example: barDir col, shape pyramidToMax and grouping stacked give
                // column:pyramid-stacked; barDir bar with no shape and grouping clustered gives
                // bar:3d-clustered.
                type = (isColumnChart(chartElement) ? "column" : "bar") + ':' + (shape == null ? "3d" : shape) + '-' + getGroupingSubtype(chartElement);
            }
            else if (chartElement.getName().equals("bubbleChart")) {
                // template chart tag to specify the type of bubble chart.
                String is3D = getChartAttribute(chartElement, "./c:bubble3D", "val");
                Checks.check(is3D != null);
                // Only bubble3D val 1 selects the 3D variant; a missing or other value gives
                // bubble:standard.
                type = "bubble:" + ((is3D != null) && is3D.equals("1") ? "3d-standard" : "standard");
            }
            else if (chartElement.getName().equals("line3DChart")) {
                // template chart tag define the line graph variation, which represents only a single data point variation graph.
                type = "line:3d-" + getGroupingSubtype(chartElement);
            }
            else if (chartElement.getName().equals("ofPieChart")) {
                // template chart tag to handle "of pie" graphs.
                String pieType = getChartAttribute(chartElement, "./c:ofPieType", "val");
                // ofPieType bar gives pie:bar; any other or missing value gives pie:pie-pie.
                if ((pieType != null) && pieType.equals("bar"))
                    type = "pie:bar";
                else
                    type = "pie:pie-pie";
            }
            else if (chartElement.getName().equals("pie3DChart")) {
                // template chart tag to identify 3d pie graphs.
                if (getChartAttribute(chartElement, "./c:ser/c:explosion", "val") != null)
                    type = "pie:3d-exploded";
                else
                    type = "pie:3d-standard";
            }
            else if (chartElement.getName().equals("radarChart")) {
                // marker becomes markers through radarStyleNames, and an unmapped or missing
                // radarStyle falls back to standard.
                String radarStyle = getChartAttribute(chartElement, "./c:radarStyle", "val");
                radarStyle = (String) radarStyleNames.get(radarStyle);
                type = "radar:" + (radarStyle == null ? "standard" : radarStyle);
            }
            else if (chartElement.getName().equals("stockChart")) {
                // The presence of c:upDownBars is what separates the ohlc type from hlc.
                if (chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:upDownBars") == null)
                    type = "stock:hlc";
                else
                    type = "stock:ohlc";
            }
            else if (chartElement.getName().equals("surfaceChart")) {
                // Any non-empty wireframe val, 0 included, selects the wireframe variant, since
                // getChartAttribute only checks that a value exists; otherwise the contour type is
                // used whether or not c:bandFmts is present.
                if (getChartAttribute(chartElement, "./c:wireframe", "val") != null)
                    type = "surface:wireframe-contour";
                else if (chartElement.selectNode("./c:bandFmts") != null)
                     type = "surface:contour";
                else {
                    Checks.trap();
                    type = "surface:contour";
                }
            }
            else if (chartElement.getName().equals("surface3DChart")) {
                // Same rule as for surfaceChart, with standard in place of contour.
                if (getChartAttribute(chartElement, "./c:wireframe", "val") != null)
                    type = "surface:wireframe-standard";
                else if (chartElement.selectNode("./c:bandFmts") != null)
                     type = "surface:standard";
                else {
                    Checks.trap();
                    type = "surface:standard";
                }
            }

            // A group that matched 'Chart' but none of the branches gets no graph-type attribute,
            // yet still consumes an index.
            if (type == null) {
                // unsupported graph type
                Checks.trap();
            }
            else
                tag.getAttributes().put(ChartTag.indexProperty("graph{0}-type", indexGraph), type);

            indexGraph++;
        }

        return tag;
    }
    /**
     * Only the exact strings true, on and 1 are true; any other non-empty value, TRUE or yes
     * included, is false, and null or empty returns defValue.
     */
    private static boolean parseBoolean(String value, boolean defValue) {
        if ((value == null) ||  (value.length() == 0))
            return defValue;
        if (value.equals("true") || value.equals("on") || value.equals("1"))
            return true;
        return false;
    }

    /**
     * Writes the tag attributes for one axis, where axis is the slot 0, 1 or 2 convertChart chose
     * from the axis position: an optional number format, a format-axis string built from text and
     * line formats, an optional title with its text format, and an options string that is always
     * written.
     */
    private static void applyAxisFormat(DocHeader hdr, ChartTag tag, XmlElement2 axisElement, int axis) {
        XmlElement2 element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numFmt");
        // A General or missing format code adds nothing. Otherwise ';' becomes '~' and ':' becomes
        // '^' so the code survives the attribute syntax; h:mm;@ becomes format:h^mm~@;.
        if (element != null && element.hasAttribute("formatCode") && !element.getAttributeValue("formatCode").equals("General")) {
            String format = element.getAttributeValue("formatCode");
            // ';' and ':' are separators in the attribute value
            format = format.replace(';', '~');
            format = format.replace(':', '^');
            tag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-number", axis), "format:" + format + ';');
        }

        // Text properties come first and the line format is appended to the same string, so one
        // attribute carries both.
        String axisFormat = "";
        if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:txPr")) != null) {
            axisFormat = textFormat(hdr, element);
            if (axisFormat == null)
                axisFormat = "";
        }
        if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:spPr")) != null) {
            String lineFormat = shapeFormat(hdr, element);
            if (lineFormat != null && lineFormat.length() > 0)
                axisFormat += lineFormat;
        }

        if (axisFormat != null && axisFormat.length() > 0)
            tag.getAttributes().put(BaseTag.indexProperty("format-axis{0}", axis), axisFormat);

        // Title text goes to label-axis; a title without c:tx gets the placeholder Axis Title.
        String labelKey = BaseTag.indexProperty("label-axis{0}", axis);
        if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title/c:tx")) != null) {
            String s = extractText(element);
            if (s.length() > 0)
                tag.getAttributes().put(labelKey, s);
            else
                Checks.trap();
        } else if (axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title") != null)
            tag.getAttributes().put(labelKey, "Axis Title");
        // The label format is recorded only when a label was set.
        if (tag.containsAttribute(labelKey)) {
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title/c:tx/c:rich")) != null) {
                String labelFormat = textFormat(hdr, element);
                if (labelFormat != null && labelFormat.length() > 0)
                    tag.getAttributes().put(BaseTag.indexProperty("format-axis{0}-label", axis), labelFormat);
            }
        }

        // layout
        StringBuffer buf = new StringBuffer();
        // Both gridline kinds give both, one gives its own name, neither gives none.
        boolean major = axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorGridlines") != null;
        boolean minor = axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorGridlines") != null;
        buf.append("grid:").append(major && minor ? "both" : major ? "major" : minor ? "minor" : "none").append(';');

        // Title layout: no c:title gives none and a title without a:bodyPr gives default;
        // otherwise rot and vert decide, and the left slot with empty or missing rot and vert
        // gives below.
        if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title")) == null)
            buf.append("title:none;");
        else if ((element = (XmlElement2) element.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ".//a:bodyPr")) == null)
            buf.append("title:default;");
        else {
            String rot = element.getAttributeValue("rot");
            String vert = element.getAttributeValue("vert");
            if (rot != null && vert != null) {
                if (rot.equals("-5400000") && vert.equals("horz"))
                    buf.append("title:rotated;");
                else if (rot.equals("0") && vert.equals("wordArtVert")) {
                    Checks.trap();
                    buf.append("title:vertical;");
                } else if (rot.equals("0") && vert.equals("horz")) {
                    Checks.trap();
                    buf.append("title:horizontal;");
                } else if (rot.length() == 0 && vert.length() == 0 && axis == 1)
                    buf.append("title:below;");
                else
                    buf.append("title:default;");
            } else if (axis == 1)
                buf.append("title:below;");
            else
                buf.append("title:default;");
        }

        // Axis visibility: c:delete whose val is true, or empty given the true default, hides the
        // axis, as does tickLblPos none; a maxMin orientation gives right-to-left, anything else
        // default.
        if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:delete")) != null && parseBoolean(element.getAttributeValue("val"), true))
            buf.append("axis:none;");
        else if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tickLblPos")) != null && element.getAttributeValue("val").equals("none"))
            buf.append("axis:none;");
        else if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttributeValue("val").equals("maxMin")) {
            Checks.trap();
            buf.append("axis:right-to-left;");
        } else
            buf.append("axis:default;");

        // Category axes add tick and label intervals from c:tickMarkSkip and c:tickLblSkip, plus
        // reverse when the orientation is maxMin.
        if (axisElement.getName().equals("catAx")) {
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tickMarkSkip")) != null && element.hasAttribute("val"))
                buf.append("tickInt:").append(element.getAttributeValue("val")).append(';');
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tickLblSkip")) != null && element.hasAttribute("val"))
                buf.append("labelInt:").append(element.getAttributeValue("val")).append(';');
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttributeValue("val").equals("maxMin")) {
                Checks.trap();
                buf.append("reverse:true;");
            }
        }

        // Date axes turn numeric scaling bounds into dates through ValueFormatter.toDate and
        // dateFormat.
        if (axisElement.getName().equals("dateAx")) {
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:min")) != null && element.getAttributeValue("val") != null && element.getAttributeValue("val").length() > 0) {
                Checks.trap();
                Float f = Float.valueOf(element.getAttributeValue("val"));
                Date d = ValueFormatter.toDate(f);
                String s = dateFormat.format(d);
                buf.append("min:").append(s).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:max")) != null && element.getAttributeValue("val") != null && element.getAttributeValue("val").length() > 0) {
                Checks.trap();
                Float f = Float.valueOf(element.getAttributeValue("val"));
                Date d = ValueFormatter.toDate(f);
                String s = dateFormat.format(d);
                buf.append("max:").append(s).append(';');
            }
            XmlElement2 elemUnits;
            // The major unit is written only together with its time unit, number and unit run
            // together; majorUnit 1 with majorTimeUnit months gives major:1months;.
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorUnit")) != null && element.hasAttribute("val") &&
                    (elemUnits = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorTimeUnit")) != null && elemUnits.hasAttribute("val"))
                buf.append("major:").append(element.getAttributeValue("val")).append(elemUnits.getAttributeValue("val")).append(';');
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorUnit")) != null && element.hasAttribute("val") &&
                    (elemUnits = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorTimeUnit")) != null && elemUnits.hasAttribute("val")) {
                Checks.trap();
                buf.append("minor:").append(element.getAttributeValue("val")).append(elemUnits.getAttributeValue("val")).append(';');
            }

            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttributeValue("val").equals("maxMin")) {
                Checks.trap();
                buf.append("reverse:true;");
            }
        }

        // Value axes write bounds and units as float text, so a val of 10 becomes min:10.0;.
        if (axisElement.getName().equals("valAx")) {
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:min")) != null && element.getAttributeValue("val") != null && element.getAttributeValue("val").length() > 0) {
                float f = Float.parseFloat(element.getAttributeValue("val"));
                buf.append("min:").append(f).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:max")) != null && element.getAttributeValue("val") != null && element.getAttributeValue("val").length() > 0) {
                float f = Float.parseFloat(element.getAttributeValue("val"));
                buf.append("max:").append(f).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorUnit")) != null && element.hasAttribute("val")) {
                float f = Float.parseFloat(element.getAttributeValue("val"));
                buf.append("major:").append(f).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorUnit")) != null && element.hasAttribute("val")) {
                float f = Float.parseFloat(element.getAttributeValue("val"));
                buf.append("minor:").append(f).append(';');
            }

            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttributeValue("val").equals("maxMin")) {
                Checks.trap();
                buf.append("reverse:true;");
            }

            // The log base is copied as written; the element's presence alone adds the entry.
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:logBase")) != null)
                buf.append("log:").append(element.getAttributeValue("val")).append(';');

            // A built-in unit is written as its factor from displayUnitValues.
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:dispUnits/c:builtInUnit")) != null && element.hasAttribute("val")) {
                String s = (String) displayUnitValues.get(element.getAttributeValue("val"));
                Checks.trapIf(s == null);
                buf.append("display:").append(s).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:dispUnits/c:dispUnitsLbl")) != null) {
                Checks.trap();
                buf.append("showUnits:true;");
            } else
                buf.append("showUnits:false;");
        }
        // The options string always holds at least grid, title and axis entries, so this attribute
        // is written for every axis passed in.
        tag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-options", axis), buf.toString());
    }
    /**
     * Pull the text that is embedded in an element.
     *
     * @param element where to find the text.
     * @return the concatenated text.
     */
    public static String extractText(XmlElement2 element) {
        // Concatenates the a:t text of every a:r under element with no separator, so runs Q1 and
        // Sales give Q1Sales; with no runs the result is an empty string, never null.
        StringBuffer buf = new StringBuffer();
        XmlNodeList list = element.selectNodesWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ".//a:r");
        for (Iterator it = list.iterator(); it.hasNext();) {
            element = (XmlElement2) it.next();
            if ((element = (XmlElement2) element.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:t")) != null)
                buf.append(element.getText());
        }
        return buf.toString();
    }
    /**
     * Process shape formatting from a c:spPr element.
     *
     * @param hdr    document header for theme. If null, theme not used for color lookups.
     * @param parent c:spPr element to read from.
     * @return the format tag attributes found.
     */
    private static String shapeFormat(DocHeader hdr, XmlElement2 parent) {
        XmlElement2 element;

        // Builds key:value; entries from solid fill, gradient fill and line settings in that
        // order; when more than one is present all their keys appear, later ones after earlier
        // ones.
        StringBuffer buf = new StringBuffer();
        // A solid fill gives a start color and gradient solid; a fill whose color cannot be
        // resolved adds nothing.
        if ((element = (XmlElement2) parent.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:solidFill")) != null) {
            String clr;
            if ((clr = colorValue(hdr, element)) != null && clr.length() > 0) {
                buf.append("graph-color-start").append(":0x").append(clr).append(';');
                buf.append("graph-gradient:solid;");
            }
        }

        // A gradient uses only its first and last stops, and both must resolve to a color or the
        // gradient is dropped.
        if ((element = (XmlElement2) parent.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:gradFill")) != null) {
            String startColor = null;
            String endColor = null;
            XmlNodeList list = element.selectNodesWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:gsLst/a:gs");
            if (list.size() > 0) {
                Iterator it = list.iterator();
                // The loop advances elem to the last stop; with a single stop, start and end are
                // the same color.
                XmlElement2 elem = (XmlElement2) it.next();
                startColor = colorValue(hdr, elem);
                while (it.hasNext())
                    elem = (XmlElement2) it.next();
                endColor = colorValue(hdr, elem);
            }
            if (startColor == null || endColor == null)
                ;
            else {
                int angle = 0;
                if ((element = (XmlElement2) element.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:lin")) != null)
                    try {
                        // The a:lin angle is in 60000ths of a degree, so ang 5400000 gives 90; a
                        // missing a:lin, a missing ang or a non-numeric ang leaves 0.
                        angle = Integer.parseInt(element.getAttributeValue("ang")) / 60000;
                    } catch (NumberFormatException ignore) {
                        Checks.trap();
                    }
                // Buckets to the nearest quarter turn: below 45 and from 315 give 0, then 90, 180
                // and 270; negative angles fall into 0.
                if (angle < 45)
                    angle = 0;
                else if (angle < 135)
                    angle = 90;
                else if (angle < 225)
                    angle = 180;
                else if (angle < 315)
                    angle = 270;
                else
                    angle = 0;
                // 0 and 180 give a horizontal gradient, 90 and 270 vertical, and for 0 and 90
                // start and end are swapped. Example: ang 5400000 gives 90, vertical, colors
                // swapped; 10800000 gives 180, horizontal, order kept.
                String gradient = (angle == 0 || angle == 180) ? "horizontal" : "vertical";
                if (angle == 0 || angle == 90) {
                    String tmp = startColor;
                    startColor = endColor;
                    endColor = tmp;
                }
                buf.append("graph-color-start").append(":0x").append(startColor).append(';');
                buf.append("graph-color-end").append(":0x").append(endColor).append(';');
                buf.append("graph-gradient:").append(gradient).append(';');
            }
        }

        // Line color and width are read only when a:ln has an a:solidFill; the width w goes
        // through Units.emuToTwips, and a non-numeric width stops after the color has been added.
        if ((element = (XmlElement2) parent.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:ln")) != null) {
            XmlElement2 elemColor = (XmlElement2) element.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:solidFill");
            if (elemColor != null)
                try {
                    String clr;
                    if ((clr = colorValue(hdr, elemColor)) != null && clr.length() > 0)
                        buf.append("line-color").append(":0x").append(clr).append(';');
                    if (element.hasAttribute("w"))  // line width in EMUs
                        buf.append("line-width:").append(Units.emuToTwips((float) Integer.parseInt(element.getAttributeValue("w")))).append(';');
                } catch (NumberFormatException ignore) {
                    Checks.trap();
                }
        }
        return buf.toString();
    }
    /**
     * Read a color value from this parent element.
     *
     * @param hdr    document header for theme. If null, theme not used for color lookups.
     * @param parent a:solidFill element to read color from.
     * @return the color value found, or null if none.
     */
    private static String colorValue(DocHeader hdr, XmlElement2 parent) {
        // Starts from an explicit a:srgbClr or, when hdr is given, from the theme color named by
        // a:schemeClr, then applies tint, lumMod, lumOff, satMod and satOff in that fixed order
        // from children of the color element. Returns toHex of the result, or null when no base
        // color is found.
        ColorAttributes clr = null;
        XmlElement2 elemColor = (XmlElement2) parent.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:srgbClr");
        if (elemColor != null) {
            try {
                String str = elemColor.getAttributeValue("val");
                clr = new ColorAttributes(str);
            } catch (NumberFormatException ignore) {
                Checks.trap();
                return null;
            }
        } else if (hdr != null) {
            elemColor = (XmlElement2) parent.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:schemeClr");
            if (elemColor != null) {
                String clrName = elemColor.getAttributeValue("val");
                net.evsavo.document.RgbColor rgb = hdr.getTheme().getThemeColor(clrName);
                clr = (rgb == null ? null : new ColorAttributes(rgb));
            }
        }
        // This return also covers a null elemColor, which occurs when there is no a:srgbClr and
        // either hdr is null or there is no a:schemeClr, so the adjustments below never see it.
        if (clr == null)
            return null;
        // Each lightness or saturation step converts to HSLColor and back, so later steps work on
        // the already adjusted color.
        XmlElement2 elemAdjust = (XmlElement2) elemColor.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:tint");
        if (elemAdjust != null)
            clr.setTintPercentage(elemAdjust.getAttributeValue("val"));
        elemAdjust = (XmlElement2) elemColor.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:lumMod");
        if (elemAdjust != null) {
            HSLColor hslCol = new HSLColor(clr);
            hslCol.scaleLightness(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toColorAttributes();
        }
        elemAdjust = (XmlElement2) elemColor.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:lumOff");
        if (elemAdjust != null) {
            HSLColor hslCol = new HSLColor(clr);
            hslCol.offsetLightness(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toColorAttributes();
        }
        elemAdjust = (XmlElement2) elemColor.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:satMod");
        if (elemAdjust != null) {
            Checks.trap();
            HSLColor hslCol = new HSLColor(clr);
            hslCol.scaleSaturation(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toColorAttributes();
        }
        elemAdjust = (XmlElement2) elemColor.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:satOff");
        if (elemAdjust != null) {
            Checks.trap();
            HSLColor hslCol = new HSLColor(clr);
            hslCol.offsetSaturation(Integer.parseInt(elemAdjust.getAttributeValue("val")));
            clr = hslCol.toColorAttributes();
        }
        return clr.toHex();
    }
    /**
     * Builds a string of property values from any c:txPr portion of the XML as well as a:rPr elements.
     *
     * @param hdr    document header for theme. If null, theme not used for color lookups.
     * @param parent txPr element to use.
     * @return string of properties and their values.
     */
    private static String textFormat(DocHeader hdr, XmlElement2 parent) {
        XmlElement2 element;

        StringBuffer buf = new StringBuffer();
        // Reads the first a:p, which must exist, since its children are queried without a null
        // check.
        XmlElement2 paraElement = (XmlElement2) parent.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:p");
        // Paragraph defaults from a:defRPr come first and the first run's a:rPr is merged over
        // them, so run values win for the same key.
        element = (XmlElement2) paraElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:pPr/a:defRPr");
        Checks.trapIf(element == null);
        if (element != null)
            applyTextProps(hdr, element, buf);
        if ((element = (XmlElement2) paraElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:r/a:rPr")) != null)
            applyTextProps(hdr, element, buf);
        return buf.toString();
    }
    /**
     * Collects and applies specific properties found in an element. This does a merge rather than just replace.
     *
     * @param hdr         document header for theme. If null, theme not used for color lookups.
     * @param propElement element to pull settings from.
     * @param format      the string buffer to add the properties to.
     */
    private static void applyTextProps(DocHeader hdr, XmlElement2 propElement, StringBuffer format) {
        // we need to make sure we overwrite what is there so if we use a hash and then convert it again
        Map items = new HashMap();
        // Splits the current buffer into pairs at each token's first colon; tokens without a colon
        // are dropped.
        for (StringTokenizer tok = new StringTokenizer(format.toString(), ";", false); tok.hasMoreTokens(); ) {
            String str = tok.nextToken();
            int pos = str.indexOf(':');
            if (pos != -1)
                items.put(str.substring(0, pos).trim(), str.substring(pos + 1).trim());
        }

        // sz is in hundredths of a point; 1800 gives font-size 18.0.
        if (propElement.hasAttribute("sz"))  // 1/100 point
            items.put("font-size", Float.toString(Integer.parseInt(propElement.getAttributeValue("sz")) / 100.0f));

        // b and i count true, on or 1 as on; any other value, such as 0, gives off.
        if (propElement.hasAttribute("b"))
            items.put("bold", parseBoolean(propElement.getAttributeValue("b"), false) ? "on" : "off");
        if (propElement.hasAttribute("i"))
            items.put("italic", parseBoolean(propElement.getAttributeValue("i"), false) ? "on" : "off");

        XmlElement2 element;
        if ((element = (XmlElement2) propElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:latin")) != null && element.hasAttribute("typeface"))
            items.put("font", element.getAttributeValue("typeface"));
        String clr;
        if ((element = (XmlElement2) propElement.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:solidFill")) != null && (clr = colorValue(hdr, element)) != null && clr.length() > 0)
            items.put("font-color", "0x" + clr);

        // The buffer is rewritten from a HashMap, whose iteration order is unspecified, so the
        // order of pairs in the result is not fixed; only the set of pairs is.
        format.delete(0, format.length());
        for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            format.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
    }

    /**
     * barDir col gives true; a missing barDir gives false for both isColumnChart and
     * isHorizontalBar.
     */
    public static boolean isColumnChart(XmlElement2 chartElement) {
        String dir = getChartAttribute(chartElement, "./c:barDir", "val");
        if (dir != null && dir.equals("col"))
            return true;
        return false;
    }
    public static boolean isHorizontalBar(XmlElement2 chartElement) {
        String dir = getChartAttribute(chartElement, "./c:barDir", "val");
        if (dir != null && dir.equals("bar"))
            return true;
        return false;
    }
    /**
     * A missing grouping gives standard, percentStacked becomes 100-stacked, and an unmapped value
     * also falls back to standard.
     */
    public static String getGroupingSubtype(XmlElement2 chartElement) {
        String grouping = getChartAttribute(chartElement, "./c:grouping", "val");
        if (grouping == null)
            return "standard";

        String subType = (String) GROUPING_SUBTYPES.get(grouping);
        if (subType == null || subType.length() < 0) {
            Checks.trace();
            return "standard";
        }

        return subType;
    }
    /**
     * Returns the collapsed shape name, or null when c:shape is missing or has no entry in
     * SHAPE_SUBTYPES.
     */
    public static String getShapeSubtype(XmlElement2 chartElement) {
        String shape = getChartAttribute(chartElement, "./c:shape", "val");
        if (shape == null)
            return null;

        shape = (String) SHAPE_SUBTYPES.get(shape);
        if (shape == null || shape.length() < 0)
            return null;

        return shape;
    }
    /**
     * Reads attr from the first match of xpath in the chart namespace; a missing node, a missing
     * attribute and an empty value all give null, so callers see a single not-found value.
     */
    public static String getChartAttribute(XmlElement2 element, String xpath, String attr) {
        XmlElement2 element2 = (XmlElement2) element.selectNodeWithNamespaces("c", CHART_NAMESPACE, xpath);
        if (element2 == null || !element2.hasAttribute(attr)) { return null; }
        String val = element2.getAttributeValue(attr);
        if (val == null || val.length() == 0) { return null; }
        return val;
    }
    /**
     * Builds the data-label number spec: an escaped format and a text pattern of {X} tokens joined
     * by the label separator. Given a chart group it reads group values overridden by the first
     * series; given a c:ser element only that series' own c:dLbls paths match.
     */
    private static String buildDataLabelSpec(XmlElement2 chartElement) {
        StringBuffer buf = new StringBuffer();

        // The series-level format is tried first and the group-level one only when it is missing.
        String format = getChartAttribute(chartElement, "./c:ser/c:dLbls/c:numFmt", "formatCode");
        if (format == null || format.length() == 0)
            format = getChartAttribute(chartElement, "./c:dLbls/c:numFmt", "formatCode");
        if (format != null) {
            format = format.replace(';', '~');
            format = format.replace(':', '^');
            buf.append("format:").append(format).append(';');
        }

        // Separator: series level, then group level, then a newline; an empty separator text
        // counts as missing.
        XmlNode el = chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:separator");
        String separator = (el != null ? el.getText() : null);
        // no separator on the series labels, try the chart-level labels
        if (separator == null || separator.length() == 0) {
            el = chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:separator");
            separator = (el != null ? el.getText() : null);
        }
        // no separator anywhere, use the default
        if (separator == null || separator.length() == 0)
            separator = "\n";

        // Tokens are appended in a fixed order, S, L, C, V, %, B, then the leader-lines token,
        // each followed by the separator, whatever order the flags have in the markup.
        StringBuffer text = new StringBuffer();
        String str = getDataLabelValue(chartElement, "c:showSerName", null);
        if (str != null && parseBoolean(str, true))
            text.append("{S}").append(separator);
        str = getDataLabelValue(chartElement, "c:showLegendKey", null);
        if (str != null && parseBoolean(str, true))
            text.append("{L}").append(separator);
        str = getDataLabelValue(chartElement, "c:showCatName", null);
        if (str != null && parseBoolean(str, true))
            text.append("{C}").append(separator);
        str = getDataLabelValue(chartElement, "c:showVal", null);
        if (str != null && parseBoolean(str, true))
            text.append("{V}").append(separator);
        str = getDataLabelValue(chartElement, "c:showPercent", null);
        if (str != null && parseBoolean(str, true))
            text.append("{%}").append(separator);
        str = getDataLabelValue(chartElement, "c:showBubbleSize", null);
        if (str != null && parseBoolean(str, true))
            text.append("{B}").append(separator);
        str = getDataLabelValue(chartElement, "c:showLeaderLines", null);
        if (str != null && parseBoolean(str, true))
            text.append("{").append(LEADER_LINES_TOKEN).append("}").append(separator);

        // The trailing separator is cut off. Example: showCatName 1 and showVal 1 with separator
        // ", " give text:{C}, {V};.
        if (text.length() > 0) {
            text.delete(text.length() - separator.length(), text.length());
            buf.append("text:").append(text).append(';');
        }

        return buf.toString();
    }
    /**
     * Returns label:none; when no show flag is on, label: plus the default name when c:dLblPos is
     * missing, or the mapped name, so outEnd gives label:outside-end;. An unknown code throws
     * RuntimeException.
     */
    private static String getLabelPosition(XmlElement2 parentElement, String defPos) {
        if (!hasDataLabelFlags(parentElement))
            return "label:none;";

        String val = getDataLabelValue(parentElement, "c:dLblPos", null);
        if (val == null)
            return "label:" + defPos + ';';

        if (DATA_LABEL_POSITIONS.containsKey(val))
            return "label:" + DATA_LABEL_POSITIONS.get(val) + ';';

        throw new RuntimeException("unknown c:dLblPos val=" + val);
    }
    // any "show" elements cause labels to be displayed
    private static boolean hasDataLabelFlags(XmlElement2 parentElement) {
            // The [@val=1] tests compare numerically, so val 1 matches but val true does not,
            // although parseBoolean accepts true elsewhere; showLeaderLines is not among the flags
            // checked.
            XmlNode el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:showSerName[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:showLegendKey[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:showCatName[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:showVal[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:showPercent[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:dLbls/c:showBubbleSize[@val=1]");
        // Group-level flags are checked first, and the first series' c:dLbls is consulted only
        // when none is on; on a c:ser element these ./c:ser paths never match.
        if (el == null) {
            el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showSerName[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showLegendKey[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showCatName[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showVal[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showPercent[@val=1]");
            if (el == null)
                el = parentElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showBubbleSize[@val=1]");
        }
        if (el == null)
            return false;

        return true;
    }
    /**
     * Replaces the descr attribute of the first wp:docPr in a drawing fragment with the tag's text
     * form. Any exception, a parse failure included, returns the input unchanged; with a null tag
     * an existing non-empty descr is removed and nothing is added.
     */
    public static String replaceDrawingDescription(String drawingElementXml, BaseTag tag) {
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(drawingElementXml.getBytes("UTF8")));
            XmlElement2 element = (XmlElement2) doc.selectNodeWithNamespaces("wp", WORDPROCESSING_DRAWING_NS, "//wp:docPr");
            if (element != null) {

                String attr = element.getAttributeValue("descr");
                if (attr != null && attr.length() > 0)
                    element.removeAttribute("descr");

                if (tag != null) {
                    Checks.trace();

                    element.addAttribute2("descr", tag.toText());
                }
            }
            return doc.toXmlString(false);
        } catch (Exception e) {}
        return drawingElementXml;
    }

    /**
     * Build the XML for a Chart in a Word or Excel document. This code takes the base template for the chart and
     * massages it by applying any formatting specified in chart tag.
     *
     * @param tag             the chart tag we are rendering.
     * @param chartData       a ChartDataSet object filled in with the chart data.
     * @param templateOfficeVersion  version of the source Microsoft product.
     * @return the document holding the updated chart XML.
     * @throws TinyException
     * @throws IOException
     * @throws DataSourceException
     */
    public static ChartDocument buildChartDocument(ChartTag tag, ChartDataSet chartData, int templateOfficeVersion)
            throws DataSourceException, IOException, TinyException {
        // ChartTagXmlConverter.buildChartXml renders the inline clustered three-series column
        // template with the tag and the data set; everything after this edits that result through
        // TinyChartML.
        String sChartSpace = ChartTagXmlConverter.buildChartXml("<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:date1904 val=\"1\" /><c:lang val=\"en-US\" /><c:chart><c:plotArea><c:layout /><c:barChart><c:barDir val=\"col\" /><c:grouping val=\"clustered\" /><c:ser><c:idx val=\"0\" /><c:order val=\"0\" /><c:tx><c:v>Series 1</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>74</c:v></c:pt><c:pt idx=\"1\"><c:v>44</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"1\" /><c:order val=\"1\" /><c:tx><c:v>Series 2</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>42</c:v></c:pt><c:pt idx=\"1\"><c:v>74</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"2\" /><c:order val=\"2\" /><c:tx><c:v>Series 3</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>34</c:v></c:pt><c:pt idx=\"1\"><c:v>32</c:v></c:pt></c:numLit></c:val></c:ser><c:axId val=\"299214720\" /><c:axId val=\"316227968\" /></c:barChart><c:catAx><c:axId val=\"299214720\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"b\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"316227968\" /><c:crosses val=\"autoZero\" /><c:auto val=\"1\" /><c:lblAlgn val=\"ctr\" /><c:lblOffset val=\"100\" /></c:catAx><c:valAx><c:axId val=\"316227968\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"l\" /><c:majorGridlines /><c:numFmt formatCode=\"General\" sourceLinked=\"1\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"299214720\" /><c:crosses val=\"autoZero\" /><c:crossBetween val=\"between\" /></c:valAx></c:plotArea><c:legend><c:legendPos val=\"r\" /><c:overlay val=\"0\" /></c:legend><c:plotVisOnly val=\"1\" /></c:chart></c:chartSpace>",
                tag, chartData, templateOfficeVersion);

        TinyChartML tinyChartML = new TinyChartML(sChartSpace);

        boolean isTitleOn = true; // we need to know this *before* setting the title font info
        // layout-chart may remove or move the legend and decides whether the chart title is shown.
        if (tag.containsAttribute("layout-chart")) {
            String layoutOverride = tag.getAttribute("layout-chart");
            StringTokenizer tok = new StringTokenizer(layoutOverride, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                // Tokens without a colon, or ending in one, are skipped, so grid and legend: are
                // both dropped; a value keeps any later colons. The same rule applies to every
                // key:value attribute parsed below.
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Checks.note();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                // legend:none removes the legend; any other value is looked up in legendPosCodes,
                // so top-right gives tr.
                if ("legend".equals(key)) {
                    if ("none".equals(val))
                        tinyChartML.removeLegend();
                    else
                        tinyChartML.setLegendPos((String) legendPosCodes.get(val));
                } else if ("title".equals(key))
                    isTitleOn = !"none".equals(val);
            }
        }

        // Only font and font-size from format-legend are applied; other keys are ignored.
        if (tag.containsAttribute("format-legend")) {
            String formatLegend = tag.getAttribute("format-legend");
            StringTokenizer tok = new StringTokenizer(formatLegend, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Checks.note();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("font".equals(key))
                    tinyChartML.setLegendFontFace(val);
                else if ("font-size".equals(key))
                    tinyChartML.setLegendFontSize(Float.parseFloat(val));
            }
        }

        String titleFace = null;
        Float titlePts = null;
        // Title font face and size are collected first and handed to setChartTitle together.
        if (isTitleOn && tag.containsAttribute("format-title")) {
            String formatTitle = tag.getAttribute("format-title");
            StringTokenizer tok = new StringTokenizer(formatTitle, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Checks.note();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("font".equals(key))
                    titleFace = val;
                else if ("font-size".equals(key))
                    titlePts = new Float(val);
            }
        }
        // A title needs both an enabled title and a chart-title attribute; format-title alone sets
        // nothing.
        if (isTitleOn && tag.containsAttribute("chart-title"))
            tinyChartML.setChartTitle(tag.getAttribute("chart-title"), titleFace, titlePts);

        // Colors are written as 0x followed by hex digits and substring(2) drops that prefix, so
        // line-color:0x000000 sets border color 000000; line-width must parse as an integer.
        if (tag.containsAttribute("format-background")) {
            String formatBackground = tag.getAttribute("format-background");
            StringTokenizer tok = new StringTokenizer(formatBackground, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Checks.note();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("line-width".equals(key))
                    tinyChartML.setBorderThickness(Integer.parseInt(val));
                else if ("line-color".equals(key))
                    tinyChartML.setBorderColor(val.substring(2)); // skip 0x
                else if ("graph-color-start".equals(key))
                    tinyChartML.setBackgroundColor(val.substring(2)); // skip 0x
            }
        }

        // Only the start color of format-plot is applied.
        if (tag.containsAttribute("format-plot")) {
            String formatPlot = tag.getAttribute("format-plot");
            StringTokenizer tok = new StringTokenizer(formatPlot, ";"); // key:value pairs
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                int indCol = token.indexOf(':');
                if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                    Checks.note();
                    continue;
                }
                String key = token.substring(0, indCol);
                String val = token.substring(indCol + 1);
                if ("graph-color-start".equals(key))
                    tinyChartML.setPlotBackgroundColor(val.substring(2)); // skip 0x
            }
        }

        // Whether axes are processed depends on graph 0 alone: a pie or doughnut first graph skips
        // every axis attribute.
        if (tag.isPie(0) || tag.isDoughnut(0))
            ;// pie and doughnut charts have no axes
        else {
            boolean isBar = tag.isBar(0);
            String SIDE_XAX = "X";
            // Three passes, one per axis slot, each mapping the slot name to a side code and an
            // attribute index.
            String[] sides = new String[] {SIDE_XAX, "left", "right"};
            for (int sidei = 0; sidei < sides.length; sidei++) {
                String side;
                int axInd;
                // Column and other non-bar charts: X is b at index 0, left is l at 1, right is r
                // at 2.
                if (!isBar) {
                    if ("left".equals(sides[sidei]))
                        side = "l";
                    else if ("right".equals(sides[sidei]))
                        side = "r";
                    else
                        side = "b";
                    axInd = "b".equals(side) ? 0 : "l".equals(side) ? 1 : 2;
                } else {
                    // Horizontal bar charts turn the axes: X is l at index 0, left is b at 1,
                    // right is t at 2.
                    if ("left".equals(sides[sidei]))
                        side = "b";
                    else if ("right".equals(sides[sidei]))
                        side = "t";
                    else
                        side = "l";
                    axInd = "l".equals(side) ? 0 : "b".equals(side) ? 1 : 2;
                }
                String propLayoutAxisNumber = BaseTag.indexProperty("layout-axis{0}-number", axInd);
                if (tag.containsAttribute(propLayoutAxisNumber)) {
                    String layoutAxisNumber = tag.getAttribute(propLayoutAxisNumber);
                    String formatCode = "General";
                    int formatCodeInd = layoutAxisNumber.indexOf("format:");
                    if (formatCodeInd != -1) {
                        int indNextSemi = layoutAxisNumber.indexOf(';', formatCodeInd);
                        // 7 is the length of format:. The code runs to the next ';', which must be
                        // present, as applyAxisFormat writes it, or substring throws; then '~' and
                        // '^' are turned back into ';' and ':', so format:0.0~[Red]-0.0; gives
                        // 0.0;[Red]-0.0.
                        formatCode = layoutAxisNumber.substring(formatCodeInd + 7, indNextSemi);
                        // have to unfake the : and ; chars.
                        formatCode = formatCode.replace('~', ';');
                        formatCode = formatCode.replace('^', ':');
                    }
                    tinyChartML.setAxisFormatCode(side, formatCode);
                }

                // Reset for each side, so title:none hides only this axis's title.
                boolean isAxTitleOn = true;
                String propLayoutAxisOption = BaseTag.indexProperty("layout-axis{0}-options", axInd);
                if (tag.containsAttribute(propLayoutAxisOption)) {
                    TinyChartML.ScaleSettings scale = null;
                    String layoutAxisOption = tag.getAttribute(propLayoutAxisOption);
                    StringTokenizer tok = new StringTokenizer(layoutAxisOption, ";"); // key:value pairs
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Checks.note();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        // Every value is passed to ChartDriver.parseTimeSpan; number bounds and
                        // increments use that result and are skipped when it is null.
                        Double seconds = ChartDriver.parseTimeSpan(val);

                        if ("grid".equals(key)) {
                            boolean isMajorGridlineOn = ("both".equals(val) || "major".equals(val));
                            boolean isMinorGridlineOn = ("both".equals(val) || "minor".equals(val));
                            tinyChartML.setGridLinesOnOff(side, isMajorGridlineOn, isMinorGridlineOn);
                        } else if ("title".equals(key))
                            isAxTitleOn = !"none".equals(val);

                        else if ("min".equals(key)) {
                            // ScaleSettings is created on first use, so an axis with no scale keys
                            // leaves its scale untouched.
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            // The slot's data type decides how min is read: date values are parsed
                            // as dates, number values use the parsed span, and any other type sets
                            // nothing.
                            String dataType = tag.getDataType(axInd);
                            if ("date".equals(dataType)) {
                                // ISO 8601 format
                                try {
                                    // The value is yyyy-MM-dd, as the reader writes it, or
                                    // yyyy-MM-dd'T'HH:mm:ss with no zone suffix. It is read in the JVM
                                    // default time zone. A parse failure aborts the whole build
                                    // through an unchecked exception.
                                    scale.setMinDate(new SimpleDateFormat(val.indexOf('T') < 0 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss").parse(val));
                                } catch (ParseException parseException) {
                                    throw new RuntimeException(parseException);
                                }
                            } else if ("number".equals(dataType)) {
                                // todo: do something if not parsed???
                                if (seconds != null)
                                    scale.setMinNum(seconds);
                            }
                        } else if ("max".equals(key)) {
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            String dataType = tag.getDataType(axInd);
                            if ("date".equals(dataType)) {
                                // ISO 8601 format
                                try {
                                    scale.setMaxDate(new SimpleDateFormat(val.indexOf('T') < 0 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss").parse(val));
                                } catch (ParseException parseException) {
                                    throw new RuntimeException(parseException);
                                }
                            } else if ("number".equals(dataType)) {
                                // todo: do something if not parsed???
                                if (seconds != null)
                                    scale.setMaxNum(seconds);
                            }
                        } else if ("major".equals(key)) {
                            // Major and minor increments need a parsed value; otherwise the key is
                            // ignored without creating a scale.
                            if (seconds != null) {
                                if (scale == null)
                                    scale = new TinyChartML.ScaleSettings();
                                scale.setMajorInc(seconds);
                            }
                        } else if ("minor".equals(key)) {
                            if (seconds != null) {
                                if (scale == null)
                                    scale = new TinyChartML.ScaleSettings();
                                scale.setMinorInc(seconds);
                            }
                        } else if ("majorUnits".equals(key)) {
                            // majorUnits and minorUnits pass the date unit name through unchanged.
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            scale.setMajorIncDateUnit(val);
                        } else if ("minorUnits".equals(key)) {
                            if (scale == null)
                                scale = new TinyChartML.ScaleSettings();
                            scale.setMinorIncDateUnit(val);
                        }
                    }
                    // The scale is applied once, after all tokens are read.
                    if (scale != null)
                        tinyChartML.setAxisScale(side, scale);
                }

                String propFormatAxis = BaseTag.indexProperty("format-axis{0}", axInd);
                // Axis text font, color and size; the color drops its 0x prefix.
                if (tag.containsAttribute(propFormatAxis)) {
                    String formatAxis = tag.getAttribute(propFormatAxis);
                    StringTokenizer tok = new StringTokenizer(formatAxis, ";"); // key:value pairs
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Checks.note();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        if ("font".equals(key))
                            tinyChartML.setAxisFontFace(side, val);
                        else if ("font-color".equals(key))
                            tinyChartML.setAxisFontColor(side, val.substring(2));  // skip 0x
                        else if ("font-size".equals(key))
                            tinyChartML.setAxisFontSize(side, Float.parseFloat(val));
                    }
                }

                String propAxisLabel = BaseTag.indexProperty("label-axis{0}", axInd);
                // The axis title is set only when this side's options did not say title:none.
                if (isAxTitleOn && tag.containsAttribute(propAxisLabel)) {
                    String axTitle = tag.getAttribute(propAxisLabel);
                    tinyChartML.setAxisTitle(side, axTitle);
                }

                String propFormatAxisLabel = BaseTag.indexProperty("format-axis{0}-label", axInd);
                // Title font face and size for this axis.
                if (tag.containsAttribute(propFormatAxisLabel)) {
                    String formatAxisLabel = tag.getAttribute(propFormatAxisLabel);
                    StringTokenizer tok = new StringTokenizer(formatAxisLabel, ";"); // key:value pairs
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Checks.note();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        if ("font".equals(key))
                            tinyChartML.setAxisTitleFontFace(side, val);
                        else if ("font-size".equals(key))
                            tinyChartML.setAxisTitleFontSize(side, Float.parseFloat(val));
                    }
                }
            }
        }

        // Per chart group: data-label spec, label option and bar spacing, each read from
        // attributes carrying the graph index.
        int numGraphSel = tag.getNumGraphs();
        for (int graphSel = 0; graphSel < numGraphSel; graphSel++) {

            // labelSettings is filled from graph-data-label-number first and consumed by
            // setDataLabels while the option is read, so number settings only take effect when the
            // option attribute exists and is not none.
            TinyChartML.DataLabelSettings labelSettings = new TinyChartML.DataLabelSettings();

            String propDataLabelNumber = BaseTag.indexProperty("graph{0}-data-label-number", graphSel);
            if (tag.containsAttribute(propDataLabelNumber)) {
                String dataLabelNumber = tag.getAttribute(propDataLabelNumber);
                StringTokenizer tok = new StringTokenizer(dataLabelNumber, ";");
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    int indCol = token.indexOf(':');
                    if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                        Checks.note();
                        continue;
                    }
                    String key = token.substring(0, indCol);
                    String val = token.substring(indCol + 1);
                    // After unescaping, {V}, {C}, {%} and {S} switch those parts on; {L}, {B} and
                    // the leader-lines token are not applied.
                    if ("text".equals(key)) {
                        // have to unfake the : and ; chars.
                        val = val.replace('~', ';');
                        val = val.replace('^', ':');
                        int numShown = 0;
                        if (StringUtil.containsText(val, "{V}")) {
                            labelSettings.setShowVal(true);
                            numShown++;
                        }
                        if (StringUtil.containsText(val, "{C}")) {
                            labelSettings.setShowCategory(true);
                            numShown++;
                        }
                        if (StringUtil.containsText(val, "{%}")) {
                            labelSettings.setShowPercent(true);
                            numShown++;
                        }
                        if (StringUtil.containsText(val, "{S}")) {
                            labelSettings.setShowSeries(true);
                            numShown++;
                        }
                        // With two or more parts shown, the separator is the text between the
                        // first } and the following {; {C}, {V} gives ", ".
                        if (numShown > 1) {
                            // format is "{xxx}separator{xxx}separator..."
                            int indRCB1 = val.indexOf('}');
                            int indLCB2 = val.indexOf('{', indRCB1);
                            String sep = val.substring(indRCB1 + 1, indLCB2);
                            labelSettings.setSeparator(sep);
                        }
                    }
                }
            }

            String propDataLabelOption = BaseTag.indexProperty("graph{0}-data-label-option", graphSel);
            if (tag.containsAttribute(propDataLabelOption)) {
                String dataLabelOption = tag.getAttribute(propDataLabelOption);
                StringTokenizer tok = new StringTokenizer(dataLabelOption, ";");
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    int indCol = token.indexOf(':');
                    if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                        Checks.note();
                        continue;
                    }
                    String key = token.substring(0, indCol);
                    String val = token.substring(indCol + 1);
                    if ("label".equals(key)) {
                        if ("none".equals(val))
                            tinyChartML.turnOffDataLabels(tag.chartBaseType(graphSel), tag.chartSubtype(graphSel), tag.getAxisSide(graphSel));
                        else {
                            // Unknown position names fall back to bestFit.
                            if (labelPositionCodes.containsKey(val))
                                labelSettings.setLabelPos((String) labelPositionCodes.get(val));
                            else
                                labelSettings.setLabelPos("bestFit");
                            // Same side mapping as for the axes: bar charts use b for a left axis
                            // and t otherwise, all others l and r.
                            String chartBaseType = tag.chartBaseType(graphSel);
                            String axSide = tag.getAxisSide(graphSel);
                            if ("bar".equals(chartBaseType))
                                axSide = "left".equals(axSide) ? "b" : "t";
                            else
                                axSide = "left".equals(axSide) ? "l" : "r";

                            tinyChartML.setDataLabels(chartBaseType, tag.chartSubtype(graphSel), axSide, labelSettings);
                        }
                    }
                }
            }

            String propFormatGraph = BaseTag.indexProperty("format-graph{0}", graphSel);
            // Overlap and gap width apply only to bar and column groups and use the same side
            // mapping.
            if (tag.containsAttribute(propFormatGraph)) {
                String formatGraph = tag.getAttribute(propFormatGraph);
                StringTokenizer tok = new StringTokenizer(formatGraph, ";");
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    int indCol = token.indexOf(':');
                    if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                        Checks.note();
                        continue;
                    }
                    String key = token.substring(0, indCol);
                    String val = token.substring(indCol + 1);
                    if ("series-overlap".equals(key)) {
                        if (!tag.isBar(graphSel) && !tag.isColumn(graphSel)) // only applies to bar charts
                            continue;
                        String chartBaseType = tag.chartBaseType(graphSel);
                        String axSide = tag.getAxisSide(graphSel);
                        if ("bar".equals(chartBaseType))
                            axSide = "left".equals(axSide) ? "b" : "t";
                        else
                            axSide = "left".equals(axSide) ? "l" : "r";

                        tinyChartML.setBarOverlap(chartBaseType, axSide, val);
                    } else if ("gap-width".equals(key)) {
                        if (!tag.isBar(graphSel) && !tag.isColumn(graphSel))
                            continue;
                        String chartBaseType = tag.chartBaseType(graphSel);
                        String axSide = tag.getAxisSide(graphSel);
                        if ("bar".equals(chartBaseType))
                            axSide = "left".equals(axSide) ? "b" : "t";
                        else
                            axSide = "left".equals(axSide) ? "l" : "r";

                        tinyChartML.setBarGapWidth(chartBaseType, axSide, val);
                    }
                }
            }
        }

        // Series are numbered across all graph data sets in order, so format-column indices run
        // over every series of the chart.
        int seri = 0;
        for (int gdsi = 0; gdsi < chartData.graphs().length; gdsi++) {
            GraphDataSet gds = chartData.graphs()[gdsi];
            for (Iterator serIt = gds.getSeries(); serIt.hasNext();) {
                ChartSeriesSource chartSeries = (ChartSeriesSource) serIt.next();
                String propFormatSeries = BaseTag.indexProperty("format-column{0}", seri);
                if (tag.containsAttribute(propFormatSeries)) {
                    String formatSeries = tag.getAttribute(propFormatSeries);
                    StringTokenizer tok = new StringTokenizer(formatSeries, ";");
                    while (tok.hasMoreTokens()) {
                        String token = tok.nextToken();
                        int indCol = token.indexOf(':');
                        if ((indCol == -1) || ((token.length() - 1) == indCol)) {
                            Checks.note();
                            continue;
                        }
                        String key = token.substring(0, indCol);
                        String val = token.substring(indCol + 1);
                        if ("line-color".equals(key)) {
                            // The color is read after the first 0x; the line color also goes to
                            // the series source through setSubtitle, and the fill color through
                            // setTitle.
                            String lnClr = val.substring(val.indexOf("0x") + 2);   // skip 0x
                            chartSeries.setSubtitle(lnClr);
                            tinyChartML.setSeriesLineColor(seri, lnClr);
                        } else if ("graph-color-start".equals(key)) {
                            String fillClr = val.substring(val.indexOf("0x") + 2);   // skip 0x
                            chartSeries.setTitle(fillClr);
                            tinyChartML.setSeriesFillColor(seri, fillClr);
                        }
                    }
                }
                seri++;
            }
        }

        // TinyChartML serializes the edited chart, and the result becomes the chart XML of a new
        // ChartDocument, passed with an empty first argument.
        sChartSpace = tinyChartML.buildString();

        ChartDocument chartml = new ChartDocument(); // chart object (the basics)
        chartml.setChartXml("", sChartSpace);
        return chartml;
    }

	/**
	 * Command-line check: reads chart XML from the first path, renders it with a sample
	 * column:clustered data set, no tag and template version 14, and writes the result as UTF-8 to
	 * the second path.
	 */
	public static void main(String[] args) throws Exception {
		Diagnostics.setDebug(true);

		if (args.length != 2) {
			System.out.println ("usage: xml_in xml_out");
			return;
			}

		BufferedReader xmlIn = new BufferedReader(new FileReader(args[0]));
		// read it all in to one string
		StringBuffer buf = new StringBuffer();
		// Lines are rejoined with the platform line separator.
		String line, ls = System.getProperty("line.separator");
		while ((line = xmlIn.readLine()) != null) {
			// Each line is encoded with the platform charset and decoded as UTF-8, which leaves it
			// unchanged only when the platform charset is UTF-8.
			buf.append(new String(line.getBytes(),"UTF-8"));
			buf.append(ls);
		}
		String xmlString = buf.toString();
		ChartDataSet chartData = new SampleChartDataSet("column:clustered");
		String xmlOut = ChartTagXmlConverter.buildChartXml(xmlString, null, chartData, 14);

		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1]), "UTF8"));
		out.write(xmlOut);
		out.close();
	}
}
