/*
 * Converts between chart tags and chart XML in both directions. ChartBuilder parses a template
 * chart space and turns a ChartDataSet into GraphData, SeriesData and PointData. It aligns shared
 * categories, then planCharts reuses or creates one chart-type element per graph, with the
 * AxisLayout classes handling axes. run then writes the c:ser literals and may trim points.
 * readChartTag reads titles, legend, fills, axes and data labels back into semicolon-separated tag
 * attributes, and buildChart feeds those same attributes into TinyChartML over a built-in
 * template. Every path shares the lookup maps that the static initializer fills.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.DataSeries;
import net.evsavo.chart.GraphDataSet;
import net.evsavo.chart.SampleChartDataSet;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import chart.ChartTypeConverter;
import net.evsavo.format.chartml.TinyChartML;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ArrayUtils2;
import net.evsavo.util.ExcelNumberFormat;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.number.NumberUtil;
import net.evsavo.util.StringUtils2;

/**
 * Builds Office Open XML chart markup for chart tags and reads chart tag settings back from chart markup.
 */
public class ChartXml {
    /**
     * One generator shared by every randomId call, so all new axis ids of all charts come from the
     * same sequence.
     */
    private static final Random RANDOM = new Random();

    /** XML namespace for chart elements */
    public static final String NS_CHART = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    /** XML namespace for chart drawings */
    public static final String NS_CHART_DRAWING = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";

    /** DrawingML main namespace */
    public static final String NS_DRAWINGML_MAIN = "http://schemas.openxmlformats.org/drawingml/2006/main";

    /** XML namespace for word drawing */
    public static final String NS_WORD_DRAWING = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";

    /** XML namespace for markup compatibility. */
    public static final String NS_MARKUP_COMPAT = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    /** XML namespace for Microsoft chart extensions */
    public static final String NS_CHART_2007 = "http://schemas.microsoft.com/office/drawing/2007/8/2/chart";

    /** Prefixes to use for common namespaces */
    public static final HashMap<String, String> NAMESPACE_PREFIXES = new HashMap<>();

    /**
     * Axis element names as getName() returns them, used to tell catAx, dateAx and valAx children
     * of the plot area apart. The AXIS_* values are the one-letter c:axPos codes that addAxis
     * writes and the layouts compare against.
     */
    public static final String CAT_AX = "catAx";
    public static final String DATE_AX = "dateAx";
    public static final String SER_AX = "serAx";
    public static final String VAL_AX = "valAx";
    public static final String AXIS_LEFT = "l";
    public static final String AXIS_RIGHT = "r";
    public static final String AXIS_BOTTOM = "b";
    public static final String AXIS_TOP = "t";

    // data label positions
    public static final String LABEL_BELOW = "b";
    /**
     * Besides being a c:dLblPos code, buildChart uses this as the fallback position when a label
     * option name has no entry in LABEL_POS_CODES.
     */
    public static final String LABEL_BEST_FIT = "bestFit";
    public static final String LABEL_CENTERED = "ctr";
    public static final String LABEL_INSIDE_BASE = "inBase";
    public static final String LABEL_INSIDE_END = "inEnd";
    public static final String LABEL_LEFT = "l";
    public static final String LABEL_OUTSIDE_END = "outEnd";
    public static final String LABEL_RIGHT = "r";
    public static final String LABEL_ABOVE = "t";

    /**
     * Chart-type element names without the c: prefix. They key CHART_TYPE_SPECS, DEFAULT_LABEL_POS
     * and the layout factory map, and are compared with getName() of plot-area children.
     */
    public static final String AREA_CHART = "areaChart";
    public static final String AREA_3D_CHART = "area3DChart";
    public static final String BAR_CHART = "barChart";
    public static final String BAR_3D_CHART = "bar3DChart";
    public static final String BUBBLE_CHART = "bubbleChart";
    public static final String DOUGHNUT_CHART = "doughnutChart";
    public static final String LINE_CHART = "lineChart";
    public static final String LINE_3D_CHART = "line3DChart";
    public static final String PIE_CHART = "pieChart";
    public static final String PIE_3D_CHART = "pie3DChart";
    public static final String OF_PIE_CHART = "ofPieChart";
    public static final String RADAR_CHART = "radarChart";
    public static final String SCATTER_CHART = "scatterChart";
    public static final String STOCK_CHART = "stockChart";
    public static final String SURFACE_CHART = "surfaceChart";
    public static final String SURFACE_3D_CHART = "surface3DChart";

    /**
     * Element names that isLineType accepts; besides the line types it also holds the area and bar
     * types, 2D and 3D.
     */
    private static ArrayList LINE_LIKE_TYPES;
    /**
     * Element names that isXyType accepts: scatter and bubble charts, whose two axes are both
     * value axes.
     */
    private static ArrayList XY_TYPES;

    /**
     * c:grouping values; groupingName falls back to GROUPING_STANDARD when the element is missing
     * or its value is not in GROUPING_NAMES.
     */
    public static final String GROUPING_STANDARD = "standard";
    public static final String GROUPING_CLUSTERED = "clustered";
    public static final String GROUPING_STACKED = "stacked";
    public static final String GROUPING_PERCENT_STACKED = "percentStacked";

    /**
     * Same URI as NS_MARKUP_COMPAT; readChartTag binds the mc prefix to it to find a style inside
     * mc:AlternateContent/mc:Fallback.
     */
    private static String MC_NAMESPACE;
    /**
     * Keyed by chart element name. A plot-area child counts as a chart element in
     * collectChartElements only when its name is a key here, and run skips plans whose element has
     * no spec.
     */
    private static Map CHART_TYPE_SPECS;
    /**
     * LABEL_POS_NAMES turns a c:dLblPos code into the tag's label name and LABEL_POS_CODES goes
     * back the other way, so the two maps must stay exact inverses for a read-then-build round
     * trip to keep the position.
     */
    private static Map LABEL_POS_NAMES;
    private static Map LABEL_POS_CODES;
    /**
     * Same inverse pairing for c:legendPos: readChartTag uses the NAMES map, buildChart the CODES
     * map.
     */
    private static Map LEGEND_POS_NAMES;
    private static Map LEGEND_POS_CODES;
    /**
     * Maps c:builtInUnit values to the multiplier written as "display:" in the axis options.
     */
    private static Map DISPLAY_UNIT_VALUES;
    private static Map GROUPING_NAMES;
    private static Map SHAPE_NAMES;
    private static Map RADAR_STYLE_NAMES;
    private static Map SCATTER_STYLE_NAMES;
    /**
     * Tag label position used for a chart element whose labels are on but carry no c:dLblPos.
     */
    private static Map DEFAULT_LABEL_POS;
    /**
     * Keyed by the graph's base type, for example "area" or "line:3d"; planCharts reads the
     * TypeMapping to recognise a matching element already in the template.
     */
    private static Map CHART_TYPE_MAPPINGS;
    /**
     * Shared formatter for dateAx min and max values that readChartTag writes as yyyy-MM-dd.
     */
    private static SimpleDateFormat DATE_FORMAT;
    private static ChartTypeSpec AREA_3D_SPEC;
    private static ChartTypeSpec AREA_SPEC;
    private static ChartTypeSpec BAR_3D_SPEC;
    private static ChartTypeSpec BAR_SPEC;
    private static ChartTypeSpec BUBBLE_SPEC;
    private static ChartTypeSpec DOUGHNUT_SPEC;
    private static ChartTypeSpec LINE_3D_SPEC;
    private static ChartTypeSpec LINE_SPEC;
    private static ChartTypeSpec PIE_3D_SPEC;
    private static ChartTypeSpec PIE_SPEC;
    private static ChartTypeSpec RADAR_SPEC;
    private static ChartTypeSpec SCATTER_SPEC;
    private static ChartTypeSpec STOCK_SPEC;
    private static ChartTypeSpec SURFACE_3D_SPEC;
    private static ChartTypeSpec SURFACE_SPEC;
    /**
     * Kept outside CHART_TYPE_MAPPINGS because planCharts selects it through ChartTag.isOfPie
     * instead of a base-type lookup.
     */
    private static TypeMapping OF_PIE_MAPPING;
    /**
     * Template for buildChart: a chart space holding one clustered column barChart with three
     * literal series over two categories, a catAx at the bottom and a valAx on the left. The two
     * axes cross-reference each other through matching axId and crossAx values, and planCharts
     * reuses or replaces this plot area.
     */
    private static final String CHART_TEMPLATE_XML = "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\"><c:date1904 val=\"1\" /><c:lang val=\"en-US\" /><c:chart><c:plotArea><c:layout /><c:barChart><c:barDir val=\"col\" /><c:grouping val=\"clustered\" /><c:ser><c:idx val=\"0\" /><c:order val=\"0\" /><c:tx><c:v>Series 1</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>74</c:v></c:pt><c:pt idx=\"1\"><c:v>44</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"1\" /><c:order val=\"1\" /><c:tx><c:v>Series 2</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>42</c:v></c:pt><c:pt idx=\"1\"><c:v>74</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"2\" /><c:order val=\"2\" /><c:tx><c:v>Series 3</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>34</c:v></c:pt><c:pt idx=\"1\"><c:v>32</c:v></c:pt></c:numLit></c:val></c:ser><c:axId val=\"299214720\" /><c:axId val=\"316227968\" /></c:barChart><c:catAx><c:axId val=\"299214720\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"b\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"316227968\" /><c:crosses val=\"autoZero\" /><c:auto val=\"1\" /><c:lblAlgn val=\"ctr\" /><c:lblOffset val=\"100\" /></c:catAx><c:valAx><c:axId val=\"316227968\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"l\" /><c:majorGridlines /><c:numFmt formatCode=\"General\" sourceLinked=\"1\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"299214720\" /><c:crosses val=\"autoZero\" /><c:crossBetween val=\"between\" /></c:valAx></c:plotArea><c:legend><c:legendPos val=\"r\" /><c:overlay val=\"0\" /></c:legend><c:plotVisOnly val=\"1\" /></c:chart></c:chartSpace>";

    static {
        // Prefixes that pair with the namespaces above; the chart code itself binds c, a, mc and
        // wp per query rather than reading this map.
        NAMESPACE_PREFIXES.put("mc", NS_MARKUP_COMPAT);
        NAMESPACE_PREFIXES.put("c", NS_CHART);
        NAMESPACE_PREFIXES.put("c14", NS_CHART_2007);

        // Area and bar types are listed here as well as the line types, so isLineType is true for
        // all six.
        LINE_LIKE_TYPES = new ArrayList();
        LINE_LIKE_TYPES.add(AREA_CHART);
        LINE_LIKE_TYPES.add(AREA_3D_CHART);
        LINE_LIKE_TYPES.add(BAR_CHART);
        LINE_LIKE_TYPES.add(BAR_3D_CHART);
        LINE_LIKE_TYPES.add(LINE_CHART);
        LINE_LIKE_TYPES.add(LINE_3D_CHART);

        XY_TYPES = new ArrayList();
        XY_TYPES.add(SCATTER_CHART);
        XY_TYPES.add(BUBBLE_CHART);

        // Assigned here rather than inline; the value equals NS_MARKUP_COMPAT.
        MC_NAMESPACE = "http://schemas.openxmlformats.org/markup-compatibility/2006";
        // yyyy-MM-dd matches the date text readChartTag writes and the first pattern buildChart
        // tries when it parses min and max for date axes.
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

        // Each spec gives the leading settings children that may precede c:ser, the element name,
        // and the data children written per value column. run counts leading children found in the
        // first array to find where series go, and maps column index col to requiredChildren[col].
        // For example, bar column 0 becomes c:cat and column 1 becomes c:val.
        AREA_3D_SPEC = new ChartTypeSpec(new String[]{"grouping", "varyColors"}, "c:area3DChart", new String[]{"c:cat", "c:val"}, new String[0]);
        AREA_SPEC = new ChartTypeSpec(new String[]{"grouping", "varyColors"}, "c:areaChart", new String[]{"c:cat", "c:val"}, new String[0]);
        BAR_3D_SPEC = new ChartTypeSpec(new String[]{"barDir", "grouping"}, "c:bar3DChart", new String[]{"c:cat", "c:val"}, new String[0]);
        BAR_SPEC = new ChartTypeSpec(new String[]{"barDir", "grouping", "varyColors"}, "c:barChart", new String[]{"c:cat", "c:val"}, new String[]{"dLbls", "gapWidth", "overlap"});
        // Bubble series take three data children, so a bubble graph may carry up to three value
        // columns; the other specs stop at two and run would index past their arrays with a third.
        BUBBLE_SPEC = new ChartTypeSpec(new String[]{"varyColors"}, "c:bubbleChart", new String[]{"c:xVal", "c:yVal", "c:bubbleSize"}, new String[0]);
        DOUGHNUT_SPEC = new ChartTypeSpec(new String[]{"varyColors"}, "c:doughnutChart", new String[]{"c:cat", "c:val"}, new String[0]);
        LINE_3D_SPEC = new ChartTypeSpec(new String[]{"barDir", "grouping", "varyColors"}, "c:line3DChart", new String[]{"c:cat", "c:val"}, new String[0]);
        LINE_SPEC = new ChartTypeSpec(new String[]{"grouping", "varyColors"}, "c:lineChart", new String[]{"c:cat", "c:val"}, new String[0]);
        PIE_3D_SPEC = new ChartTypeSpec(new String[]{"varyColors"}, "c:pie3DChart", new String[]{"c:cat", "c:val"}, new String[0]);
        PIE_SPEC = new ChartTypeSpec(new String[]{"varyColors"}, "c:pieChart", new String[]{"c:cat", "c:val"}, new String[0]);
        RADAR_SPEC = new ChartTypeSpec(new String[]{"radarStyle", "varyColors"}, "c:radarChart", new String[]{"c:cat", "c:val"}, new String[0]);
        SCATTER_SPEC = new ChartTypeSpec(new String[]{"scatterStyle", "varyColors"}, "c:scatterChart", new String[]{"c:xVal", "c:yVal"}, new String[0]);
        STOCK_SPEC = new ChartTypeSpec(new String[0], "c:stockChart", new String[]{"c:cat", "c:val"}, new String[0]);
        SURFACE_3D_SPEC = new ChartTypeSpec(new String[]{"wireframe"}, "c:surface3DChart", new String[]{"c:cat", "c:val"}, new String[0]);
        SURFACE_SPEC = new ChartTypeSpec(new String[]{"wireframe"}, "c:surfaceChart", new String[]{"c:cat", "c:val"}, new String[0]);

        // Every chart element name except ofPieChart gets a spec, so ofPieChart elements are not
        // collected as chart elements by collectChartElements.
        CHART_TYPE_SPECS = new HashMap();
        CHART_TYPE_SPECS.put(AREA_3D_CHART, AREA_3D_SPEC);
        CHART_TYPE_SPECS.put(AREA_CHART, AREA_SPEC);
        CHART_TYPE_SPECS.put(BAR_3D_CHART, BAR_3D_SPEC);
        CHART_TYPE_SPECS.put(BAR_CHART, BAR_SPEC);
        CHART_TYPE_SPECS.put(BUBBLE_CHART, BUBBLE_SPEC);
        CHART_TYPE_SPECS.put(DOUGHNUT_CHART, DOUGHNUT_SPEC);
        CHART_TYPE_SPECS.put(LINE_3D_CHART, LINE_3D_SPEC);
        CHART_TYPE_SPECS.put(LINE_CHART, LINE_SPEC);
        CHART_TYPE_SPECS.put(PIE_3D_CHART, PIE_3D_SPEC);
        CHART_TYPE_SPECS.put(PIE_CHART, PIE_SPEC);
        CHART_TYPE_SPECS.put(RADAR_CHART, RADAR_SPEC);
        CHART_TYPE_SPECS.put(SCATTER_CHART, SCATTER_SPEC);
        CHART_TYPE_SPECS.put(STOCK_CHART, STOCK_SPEC);
        CHART_TYPE_SPECS.put(SURFACE_3D_CHART, SURFACE_3D_SPEC);
        CHART_TYPE_SPECS.put(SURFACE_CHART, SURFACE_SPEC);

        // Nine codes from the c:dLblPos value set; dataLabelOption throws for a code missing here.
        LABEL_POS_NAMES = new HashMap();
        LABEL_POS_NAMES.put("b", "below");
        LABEL_POS_NAMES.put("bestFit", "best-fit");
        LABEL_POS_NAMES.put("ctr", "centered");
        LABEL_POS_NAMES.put("inBase", "inside-base");
        LABEL_POS_NAMES.put("inEnd", "inside-end");
        LABEL_POS_NAMES.put("l", "left");
        LABEL_POS_NAMES.put("outEnd", "outside-end");
        LABEL_POS_NAMES.put("r", "right");
        LABEL_POS_NAMES.put("t", "above");

        LABEL_POS_CODES = new HashMap();
        LABEL_POS_CODES.put("below", "b");
        LABEL_POS_CODES.put("best-fit", "bestFit");
        LABEL_POS_CODES.put("centered", "ctr");
        LABEL_POS_CODES.put("inside-base", "inBase");
        LABEL_POS_CODES.put("inside-end", "inEnd");
        LABEL_POS_CODES.put("left", "l");
        LABEL_POS_CODES.put("outside-end", "outEnd");
        LABEL_POS_CODES.put("right", "r");
        LABEL_POS_CODES.put("above", "t");

        // "tr" is the only two-letter legend code; the mapping gives it the name "top-right".
        LEGEND_POS_NAMES = new HashMap();
        LEGEND_POS_NAMES.put("b", "bottom");
        LEGEND_POS_NAMES.put("l", "left");
        LEGEND_POS_NAMES.put("r", "right");
        LEGEND_POS_NAMES.put("t", "top");
        LEGEND_POS_NAMES.put("tr", "top-right");

        LEGEND_POS_CODES = new HashMap();
        LEGEND_POS_CODES.put("bottom", "b");
        LEGEND_POS_CODES.put("left", "l");
        LEGEND_POS_CODES.put("right", "r");
        LEGEND_POS_CODES.put("top", "t");
        LEGEND_POS_CODES.put("top-right", "tr");

        // Multipliers kept as text so they can be appended directly; for example "millions"
        // becomes "display:1000000;".
        DISPLAY_UNIT_VALUES = new HashMap();
        DISPLAY_UNIT_VALUES.put("billions", "1000000000");
        DISPLAY_UNIT_VALUES.put("hundredMillions", "100000000");
        DISPLAY_UNIT_VALUES.put("hundreds", "100");
        DISPLAY_UNIT_VALUES.put("hundredThousands", "100000");
        DISPLAY_UNIT_VALUES.put("millions", "1000000");
        DISPLAY_UNIT_VALUES.put("tenMillions", "10000000");
        DISPLAY_UNIT_VALUES.put("tenThousands", "10000");
        DISPLAY_UNIT_VALUES.put("thousands", "1000");
        DISPLAY_UNIT_VALUES.put("trillions", "1000000000000");

        // percentStacked reads back as the tag name "100-stacked"; the other three keep their
        // names.
        GROUPING_NAMES = new HashMap();
        GROUPING_NAMES.put("percentStacked", "100-stacked");
        GROUPING_NAMES.put("stacked", "stacked");
        GROUPING_NAMES.put("clustered", "clustered");
        GROUPING_NAMES.put("standard", "standard");

        // The ToMax variants collapse onto cone and pyramid, so reading a chart loses that
        // distinction; "box" has no entry and shapeName returns null for it.
        SHAPE_NAMES = new HashMap();
        SHAPE_NAMES.put("cone", "cone");
        SHAPE_NAMES.put("coneToMax", "cone");
        SHAPE_NAMES.put("cylinder", "cylinder");
        SHAPE_NAMES.put("pyramid", "pyramid");
        SHAPE_NAMES.put("pyramidToMax", "pyramid");

        // Radar style values to tag subtype names; "marker" becomes "markers".
        RADAR_STYLE_NAMES = new HashMap();
        RADAR_STYLE_NAMES.put("filled", "filled");
        RADAR_STYLE_NAMES.put("marker", "markers");
        RADAR_STYLE_NAMES.put("standard", "standard");

        // Both "marker" and "none" map to "markers", so the two scatter styles read back the same.
        SCATTER_STYLE_NAMES = new HashMap();
        SCATTER_STYLE_NAMES.put("line", "straight");
        SCATTER_STYLE_NAMES.put("lineMarker", "markers-straight");
        SCATTER_STYLE_NAMES.put("marker", "markers");
        SCATTER_STYLE_NAMES.put("none", "markers");
        SCATTER_STYLE_NAMES.put("smooth", "smooth");
        SCATTER_STYLE_NAMES.put("smoothMarker", "markers-smooth");

        // Bar types default to outside-end, pies and doughnut to best-fit, line, scatter and
        // bubble to right, the rest to centered.
        DEFAULT_LABEL_POS = new HashMap();
        DEFAULT_LABEL_POS.put(AREA_3D_CHART, "centered");
        DEFAULT_LABEL_POS.put(AREA_CHART, "centered");
        DEFAULT_LABEL_POS.put(BAR_3D_CHART, "outside-end");
        DEFAULT_LABEL_POS.put(BAR_CHART, "outside-end");
        DEFAULT_LABEL_POS.put(BUBBLE_CHART, "right");
        DEFAULT_LABEL_POS.put(DOUGHNUT_CHART, "best-fit");
        DEFAULT_LABEL_POS.put(LINE_3D_CHART, "right");
        DEFAULT_LABEL_POS.put(LINE_CHART, "right");
        DEFAULT_LABEL_POS.put(PIE_3D_CHART, "best-fit");
        DEFAULT_LABEL_POS.put(PIE_CHART, "best-fit");
        DEFAULT_LABEL_POS.put(RADAR_CHART, "centered");
        DEFAULT_LABEL_POS.put(SCATTER_CHART, "right");
        DEFAULT_LABEL_POS.put(STOCK_CHART, "centered");
        DEFAULT_LABEL_POS.put(SURFACE_3D_CHART, "centered");
        DEFAULT_LABEL_POS.put(SURFACE_CHART, "centered");

        // Empty value map for plain bubble charts, whose mapping has no grouping attribute to
        // translate.
        HashMap noValues = new HashMap();
        CHART_TYPE_MAPPINGS = new HashMap();
        // Tag subtype name to c:grouping value; planCharts looks up the graph's subtype here and
        // compares the result with the element's c:grouping val.
        Map groupingValues = new HashMap();
        groupingValues.put("100-stacked", "percentStacked");
        groupingValues.put("stacked", "stacked");
        groupingValues.put("clustered", "clustered");
        groupingValues.put("standard", "standard");
        CHART_TYPE_MAPPINGS.put("area", new TypeMapping(AREA_CHART, "grouping", groupingValues));
        CHART_TYPE_MAPPINGS.put("area:3d", new TypeMapping(AREA_3D_CHART, "grouping", groupingValues));
        CHART_TYPE_MAPPINGS.put("bar", new TypeMapping(BAR_CHART, "grouping", groupingValues));
        CHART_TYPE_MAPPINGS.put("bar:3d", new TypeMapping(BAR_3D_CHART, "grouping", groupingValues));
        CHART_TYPE_MAPPINGS.put("column", new TypeMapping(BAR_CHART, "grouping", groupingValues));
        CHART_TYPE_MAPPINGS.put("column:3d", new TypeMapping(BAR_3D_CHART, "grouping", groupingValues));
        // These three entries go into the same map object the area, bar and column mappings
        // already hold, so those mappings see the marker subtypes too. The line mappings map each
        // marker subtype onto its grouping, for example "stacked-markers" to "stacked".
        groupingValues.put("line-markers", "standard");
        groupingValues.put("stacked-markers", "stacked");
        groupingValues.put("100-stacked-markers", "percentStacked");
        CHART_TYPE_MAPPINGS.put("line", new TypeMapping(LINE_CHART, "grouping", groupingValues));
        CHART_TYPE_MAPPINGS.put("line:3d", new TypeMapping(LINE_3D_CHART, "grouping", groupingValues));
        // A null grouping attribute makes planCharts match a bubbleChart by element name alone.
        CHART_TYPE_MAPPINGS.put("bubble", new TypeMapping(BUBBLE_CHART, null, noValues));
        // Single "standard" entry shared by the 3D bubble, doughnut and pie mappings.
        Map standardValues = new HashMap();
        standardValues.put("standard", "1");
        CHART_TYPE_MAPPINGS.put("bubble:3d", new TypeMapping(BUBBLE_CHART, "bubble3D", standardValues));
        CHART_TYPE_MAPPINGS.put("doughnut", new TypeMapping(DOUGHNUT_CHART, null, standardValues));
        CHART_TYPE_MAPPINGS.put("pie", new TypeMapping(PIE_CHART, null, standardValues));
        CHART_TYPE_MAPPINGS.put("pie:3d", new TypeMapping(PIE_3D_CHART, null, standardValues));
        // Maps the tag subtype to the c:ofPieType value: "bar" stays "bar" and "pie-pie" becomes
        // "pie".
        Map ofPieValues = new HashMap();
        ofPieValues.put("bar", "bar");
        ofPieValues.put("pie-pie", "pie");
        OF_PIE_MAPPING = new TypeMapping(OF_PIE_CHART, "ofPieType", ofPieValues);
        // Tag subtype to c:radarStyle value. Stock and surface reuse the map with a null
        // attribute, so for them planCharts compares element names only.
        Map radarValues = new HashMap();
        radarValues.put("filled", "filled");
        radarValues.put("markers", "marker");
        radarValues.put("standard", "standard");
        CHART_TYPE_MAPPINGS.put("radar", new TypeMapping(RADAR_CHART, "radarStyle", radarValues));
        CHART_TYPE_MAPPINGS.put("stock", new TypeMapping(STOCK_CHART, null, radarValues));
        CHART_TYPE_MAPPINGS.put("surface", new TypeMapping(SURFACE_CHART, null, radarValues));
        // Tag subtype to c:scatterStyle value. planCharts does not read this map when matching;
        // for scatter it instead checks whether the first series line has a:noFill.
        Map scatterValues = new HashMap();
        scatterValues.put("straight", "line");
        scatterValues.put("markers-straight", "lineMarker");
        scatterValues.put("markers", "marker");
        scatterValues.put("smooth", "smooth");
        scatterValues.put("markers-smooth", "smoothMarker");
        CHART_TYPE_MAPPINGS.put("xy", new TypeMapping(SCATTER_CHART, "scatterStyle", scatterValues));
    }

    /**
     * Axis ids are random non-negative ints in text form. They are not checked against ids
     * already in the plot area.
     */
    private static String randomId() {
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so an id is at most ten digits.
        return Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE));
    }

    /**
     * Converts a tag type to a chart element name using the first part of ChartTag.effectiveType.
     * Both "bar" and "column" give barChart; direction is set separately by setBarDirection. An
     * unknown base type throws IllegalArgumentException, and the GraphData constructor calls this,
     * so such a type fails while graphs are built.
     */
    public static String chartTypeFromTag(String type) {
        String base = ChartTag.effectiveType(type)[0];
        if ("area".equals(base)) {
            return AREA_CHART;
        }
        if ("bar".equals(base)) {
            return BAR_CHART;
        }
        if ("bubble".equals(base)) {
            return BUBBLE_CHART;
        }
        if ("column".equals(base)) {
            return BAR_CHART;
        }
        if ("doughnut".equals(base)) {
            return DOUGHNUT_CHART;
        }
        if ("line".equals(base)) {
            return LINE_CHART;
        }
        if ("pie".equals(base)) {
            return PIE_CHART;
        }
        if ("radar".equals(base)) {
            return RADAR_CHART;
        }
        if ("stock".equals(base)) {
            return STOCK_CHART;
        }
        if ("surface".equals(base)) {
            return SURFACE_CHART;
        }
        if ("xy".equals(base)) {
            return SCATTER_CHART;
        }
        throw new IllegalArgumentException("Invalid chart tag type.");
    }

    /**
     * Tests the element name; only the 2D doughnutChart counts.
     */
    public static boolean isDoughnut(XmlElement2 chartElement) {
        return DOUGHNUT_CHART.equals(chartElement.getName());
    }

    /**
     * Tests for pieChart or pie3DChart; ofPieChart is not included.
     */
    public static boolean isPie(XmlElement2 chartElement) {
        return PIE_CHART.equals(chartElement.getName()) || PIE_3D_CHART.equals(chartElement.getName());
    }

    /**
     * Membership in LINE_LIKE_TYPES, so area and bar elements also count.
     */
    public static boolean isLineType(XmlElement2 chartElement) {
        return LINE_LIKE_TYPES.contains(chartElement.getName());
    }

    /**
     * True for scatterChart and bubbleChart elements.
     */
    public static boolean isXyType(XmlElement2 chartElement) {
        return XY_TYPES.contains(chartElement.getName());
    }

    /**
     * Returns null for pie and doughnut elements. Otherwise it takes plotChart's second c:axId,
     * finds the axis in chartRoot with that id and a c:axPos, and answers "right" for axPos r or
     * t, else "left". For the template's barChart, id 316227968 leads to the valAx with axPos "l",
     * giving "left". plotChart must carry two axId children and the axis must exist.
     */
    public static String valueAxisSide(XmlElement2 chartRoot, XmlElement2 plotChart) {
        if(isPie(plotChart) || isDoughnut(plotChart))
            return null;

        XmlElement2 elem;
        elem = (XmlElement2)plotChart.selectNodeWithNamespaces("c", NS_CHART, "c:axId[2]");
        String id = elem.readAttribute("val");

        elem = (XmlElement2)chartRoot.selectNodeWithNamespaces("c", NS_CHART, "./*[c:axId/@val='" + id + "' and c:axPos]");
        elem = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "c:axPos");
        String axPos = elem.readAttribute("val");

        if(AXIS_RIGHT.equals(axPos) || AXIS_TOP.equals(axPos))
            return "right";
        else
            return "left";
    }

    /**
     * Returns null for pie and doughnut elements. Otherwise it compares plotChart's first c:axId
     * with that of the first child whose name contains "Chart". Sharing that element's category
     * axis yields "bottom" and any other axis yields "top", so the answer reflects axis sharing,
     * not the axis' own c:axPos.
     */
    public static String categoryAxisSide(XmlElement2 chartRoot, XmlElement2 plotChart) {
        if(isPie(plotChart) || isDoughnut(plotChart))
            return null;

        XmlElement2 elem;
        // name() includes the prefix, for example "c:lineChart", and contains(..., 'Chart') picks
        // the first chart-type child in document order.
        elem = (XmlElement2)chartRoot.selectNodeWithNamespaces("c", NS_CHART, "./*[contains(name(),'Chart')]");
        elem = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "c:axId[1]");

        String id1 = elem.readAttribute("val");

        elem = (XmlElement2)plotChart.selectNodeWithNamespaces("c", NS_CHART, "c:axId[1]");

        String id2 = elem.readAttribute("val");

        if(id2.equals(id1))
            return "bottom";
        else
            return "top";
    }

    /**
     * Builds chart XML from a template chart, the chart tag and the chart data.
     *
     * @param template XML representing the chart (from an existing chart)
     * @param tag the tagged chart
     * @param dataSet chart data
     * @param version the document version
     */
    public static String buildChartXml(String template, ChartTag tag, ChartDataSet dataSet, int version) throws TinyException, IOException, DataSourceException {
        // maxPoints is never set here, so it stays 0 and run skips trimming; the removed-series
        // and removed-point counts of the result are dropped and only the serialized document is
        // returned.
        ChartBuilder builder = new ChartBuilder();
        builder = builder.setXml(template);
        builder = builder.setTag(tag);
        builder = builder.setDataSet(dataSet);
        builder = builder.setVersion(version);
        BuildResult result = builder.build();

        return result.document.toXmlString(false);
    }

    /**
     * Sorts the points of every series by the Date held in their first column. run calls this only
     * for date-based tags and after alignSeriesCategories, so inserted category points are sorted
     * too.
     */
    private static void sortAllSeries(GraphData[] graphs){
        for (int g = 0; g < graphs.length; g++){
            GraphData gd = graphs[g];
            for(int s = 0; s < gd.seriesCount();s++){
                SeriesData sd = gd.getSeries(s);
                sd.sortByDate();
            }
        }
    }

    /**
     * For version numbers below 14 it forces c:date1904 val to "0", creating the element when
     * missing; from 14 up the template's value is left as it is. isDate1904 then reads the result.
     */
    private static void setDate1904(int version, XmlDocument doc){
        if(version < 14){
            XmlElement2 elem = ((XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:date1904"));
            if(elem != null){
                // The old value is removed before the new one is added, so the element ends with a
                // single val attribute.
                elem.removeAttribute("val");
                elem.addAttribute2("val","0");
            }else{
                elem = ((XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace"));
                // Inserted as the first child because date1904 comes first in the chart space's
                // schema order.
                elem = elem.insertChild(0, NS_CHART,"c:date1904");
                elem.addAttribute2("val", "0");
            }
        }
    }

    /**
     * Returns false for version numbers below 14, matching the "0" setDate1904 writes there.
     * Otherwise it is true when c:date1904 exists and its val is empty, "true", "on" or "1". The
     * template's val "1" with version 14 therefore gives true, and buildGraphs shifts dates by
     * 1462.
     */
    private static boolean isDate1904(XmlDocument doc, int version){
        if(version < 14){
            return false;
        }
        XmlElement2 date1904 = ((XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:date1904"));
        return date1904 != null && parseBool(date1904.readAttribute("val"), true);
    }

    /**
     * Builds one GraphData per data-set graph and one SeriesData per series source. Each
     * DataSeries row becomes a PointData whose cells hold output text plus the raw value. Column 0
     * of the data set gets no cell: cell cv reads metadata column cv+1. Text depends on the column
     * type: toString for types 0 and 2, number text for 1, a day serial for 3.
     */
    public static GraphData[] buildGraphs(ChartDataSet dataSet, boolean isDates){
        int gCount = dataSet.graphs().length;
        GraphData[] graphs = new GraphData[gCount];
        for (int g = 0; g < gCount; g++){
            GraphDataSet graphDataSet = dataSet.graphs()[g];
            int cCount = graphDataSet.getNumColumns();
            graphs[g] = new GraphData(graphDataSet);

            Iterator i = graphDataSet.getSeries();
            while(i.hasNext()){
                ChartSeriesSource s = (ChartSeriesSource)i.next();
                SeriesData sd = new SeriesData(s.getSubtitle(), s.getMimeType());
                graphs[g].addSeries(sd);
                for (int r = 0; r < s.getPlotPoints().length; r++){
                    DataSeries ds = s.getPlotPoints()[r];

                    // A graph with cCount 3 gives points of two cells, filled from metadata
                    // columns 1 and 2 and from ds values at index 0 and 1.
                    PointData pd = new PointData(cCount-1);
                    sd.addPoint(pd);
                    // Error values come from the row's minimum and maximum; run writes error bars
                    // only when the first point of a series has a plus error.
                    pd.setErrors(ds.getMinimum(), ds.getMaximum());
                    for(int cv = 0; cv < cCount - 1; cv++){
                        ColumnMeta columnMeta = graphDataSet.getColumnMetaData()[cv + 1];
                        // Column metadata is recorded from the first row only and never
                        // overwritten, so later rows must share that column typing.
                        if (r == 0 && graphs[g].columnMeta[cv] == null){
                            graphs[g].columnMeta[cv] = columnMeta;
                        }
                        String val;
                        switch(columnMeta.getType()){
                            // Types 0 and 2 become text through toString, with null kept as null;
                            // run later writes such columns as c:strLit.
                            case 0:
                            case 2:
                                Diagnostics.throwIfDebugWhen(columnMeta.getType() == 0);

                                Object ob = ds.getValueAt(cv);
                                val = ob == null ? null : ob.toString();

                                break;
                            // Type 1: a null, infinite or NaN number becomes a null cell, which
                            // run writes as "#N/A". For example Double.NaN gives null and so
                            // "#N/A".
                            case 1:
                                try{
                                    Number num = ds.getNumberAt(cv);
                                    if(num == null || NumberUtil.isInfinite(num) || NumberUtil.isNaN(num)){
                                        val = null;
                                    }else{
                                        val = num.toString();
                                    }
                                }catch(IllegalOperationException ioe){
                                    // A type-1 column holding a non-number turns the
                                    // IllegalOperationException into an unchecked exception,
                                    // aborting the whole build.
                                    throw new RuntimeException("Unexpected non-number value. {0442716D-5314-4787-BE76-0D740E207CB1}", ioe);
                                }
                                break;
                            // Type 3: the date becomes a day serial through
                            // ExcelNumberFormat.toSerial; with the 1904 system 1462 is subtracted.
                            // For example serial 45000.0 becomes 43538.0.
                            case 3:
                                try{
                                    Date date = ds.getDateAt(cv);
                                    if(date == null){
                                        val = null;
                                    }else{
                                        double serial = ExcelNumberFormat.toSerial(date);
                                        if(isDates){
                                            // 1904 date system offset
                                            serial -= 1462.0;
                                        }
                                        val = Double.toString(serial);
                                    }
                                }catch(IllegalOperationException ioe){
                                    throw new RuntimeException("Unexpected non-date value. {C71990F3-EDC5-4718-A996-4087E0796B05}", ioe);
                                }
                                break;
                            default:
                                throw new RuntimeException("unknown data type " + columnMeta.getType());
                        }
                        // The text cell is what run writes; the raw value is what
                        // collectCategories compares and sortByDate orders.
                        pd.setCell(cv,val, ds.getValueAt(cv));
                    }
                }
            }
        }
        return graphs;
    }

    /**
     * For each side, bottom then top, it collects the distinct first-column points of the graphs
     * on that side. Every graph there whose first column is type 2 or 3 then has each series
     * rebuilt in that shared order. Existing points are reused and missing categories get a point
     * with only column 0 filled, so all series on a side line up category by category.
     */
    public static void alignSeriesCategories(GraphData[] graphs){
        String[] sides = {"bottom", "top"};
        for(int b = 0; b < sides.length;b++){
            PointData[] pts = collectCategories(graphs, sides[b]);
            for(int g = 0; g < graphs.length;g++){
                GraphData gd = graphs[g];
                if(gd.columnMeta.length != 0 && gd.columnMeta[0] != null && sides[b].equals(gd.getXAxisSide()) && (gd.columnMeta[0].getType() == 2 || gd.columnMeta[0].getType() == 3)){
                    for(int s = 0; s < gd.seriesCount();s++){
                        SeriesData sd = gd.getSeries(s);
                        SeriesData sd2 = new SeriesData(sd.subtitle, sd.mimeType);
                        // With a shared order [A, B, C] and a series holding [B, C], A is missing,
                        // so a blank A point is added and the rebuilt series is [A, B, C].
                        for(int m = 0; m < pts.length;m++){
                            PointData pd = pts[m];
                            String pdc = pd.getCategory(0);
                            int num = sd.indexOfCategory(pdc);
                            if(num == -1){
                                // The blank point goes into the old series too, so later lookups
                                // there keep working. Both inserts take their width from the
                                // series' first point, so a series must already hold at least one
                                // point.
                                sd.insertPoint(m, pdc, pd.getValue(0));
                                sd2.insertSizedPoint(m, pdc, pd.getValue(0), sd.getPoint(0).columnCount());
                            }else{
                                sd2.addPoint(sd.getPoint(num));
                            }
                        }
                        // The rebuilt series replaces the old one in place in the graph's list.
                        gd.series.set(s, sd2);
                    }
                }
            }
        }
    }

    /**
     * Returns one ChartPlan per graph, in graph order, which run relies on through plans.get(g).
     * For each graph it picks the first remaining chart element in the plot area with the right
     * name and grouping or style. A match is reused, with its series formats kept and its axIds
     * removed; otherwise a new element is created. Axes come from the graph's layout. Unmatched
     * chart elements and axes no layout claimed are removed at the end.
     */
    private static List planCharts(XmlDocument doc, GraphData[] graphData){
        XmlElement2 plotElem = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:chart/c:plotArea");
        // Starts with every axis id in the plot area; layouts remove the ids they claim, and
        // whatever is left is deleted after the loop.
        List axisIds = axisIds(plotElem);
        ArrayList plans = new ArrayList();
        ArrayList axisLayouts = new ArrayList();
        // axisLayouts gets one layout for each existing area, bar, line, scatter or bubble
        // element; a graph with no matching element merges axes from these.
        ArrayList seriesInfo = collectChartElements(plotElem, axisLayouts);
        int insertPoint;

        // Child index of the first chart element, or -1 when the plot area has none; reused and
        // new elements are placed from here onward.
        if(seriesInfo.size() == 0)
            insertPoint = -1;
        else
            insertPoint = ((SeriesInfo)seriesInfo.get(0)).index();

        for( int i = 0; i < graphData.length; ++i ){
            String typeStr = graphData[i].getBaseType();
            String subtypeStr = graphData[i].getSubtype();
            TypeMapping mapping;

            // Of-pie graphs are chosen through ChartTag.isOfPie; every other base type must be a
            // key of CHART_TYPE_MAPPINGS, since mapping is used without a null check.
            if( ChartTag.isOfPie(typeStr, subtypeStr) ){
                mapping = OF_PIE_MAPPING;
            }else{
                mapping = (TypeMapping)CHART_TYPE_MAPPINGS.get(typeStr);
            }

            int matchIndex = -1;
            SeriesInfo matchSeriesInfo = null;
            ChartPlan plan;

            // find a chart element in the plot area that matches this graph's type
            for( int j = 0; j < seriesInfo.size(); ++j ){
                SeriesInfo si = (SeriesInfo) seriesInfo.get(j);
                // The element name must equal the mapping's chart type; the grouping or style test
                // below must also pass.
                boolean nameMatch = si.typeName().equals(mapping.chartType());
                boolean groupingMatch = false;
                // A null grouping attribute matches on element name alone, as for bubble,
                // doughnut, pie, stock and surface.
                if( mapping.groupingAttr() == null ){
                    groupingMatch = true;
                }else if( "grouping".equals(mapping.groupingAttr()) ){

                    XmlElement2 groupingElem = (XmlElement2)si.element().selectNodeWithNamespaces("c", NS_CHART, "c:grouping");
                    if(groupingElem != null && groupingElem.hasAttribute("val")){
                        if( subtypeStr == null )
                            Diagnostics.throwIfDebug();

                        // The graph's subtype is translated through the value map and compared
                        // with c:grouping val. For example "100-stacked" becomes "percentStacked".
                        // The subtype must be a key of that map.
                        groupingMatch = mapping.valueMap().get(subtypeStr).equals(groupingElem.readAttribute("val"));
                    }else{
                        Diagnostics.throwIfDebug();
                    }
                }else if( "scatterStyle".equals(mapping.groupingAttr()) ){
                    XmlElement2 scatterElem = (XmlElement2)si.element().selectNodeWithNamespaces("c", NS_CHART, "c:scatterStyle");
                    if(scatterElem != null && scatterElem.hasAttribute("val")){
                        if("markers".equals(subtypeStr)){
                            XmlElement2 spPr = (XmlElement2)si.element().selectNodeWithNamespaces("c", NS_CHART, "c:ser/c:spPr");
                            if(spPr != null)
                                groupingMatch = spPr.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "a:ln/a:noFill") != null;
                        }else{
                            XmlElement2 spPr = (XmlElement2)si.element().selectNodeWithNamespaces("c", NS_CHART, "c:ser/c:spPr");
                            if(spPr != null)
                                groupingMatch = spPr.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "a:ln/a:noFill") == null;
                        }
                    }else{
                        Diagnostics.throwIfDebug();
                    }
                }
                // The first matching element in plot-area order wins.
                if( nameMatch && groupingMatch ){
                    matchSeriesInfo = si;
                    matchIndex = j;
                    break;
                }
            }

            // A matched element lends its own axes to the layout. Without a match the layout
            // merges from every known layout, including those of graphs already placed in this
            // loop.
            if( graphData[i].layout != null ){
                if( matchSeriesInfo != null ){
                    graphData[i].layout.readAxes(plotElem, matchSeriesInfo.element(), axisIds);
                }else{
                    // take over the axes of the other chart elements
                    for( Iterator j = axisLayouts.iterator(); j.hasNext(); ){
                        AxisLayout layout = (AxisLayout)j.next();
                        graphData[i].layout.mergeFrom(layout, axisIds);
                    }
                }
            }

            plan = new ChartPlan(null);
            if( matchIndex != -1 ){
                // A match that is not the first remaining element is moved to the insert point so
                // graphs keep their order in the plot area.
                if( matchIndex != 0 ){
                    Diagnostics.throwIfDebug();
                    // move the matching chart element to the insert point
                    SeriesInfo moved = (SeriesInfo) seriesInfo.get(matchIndex);
                    moved.element().detach();
                    plotElem.insertElementAt(insertPoint, moved.element());
                }
                // Removing the match from seriesInfo stops a later graph from claiming the same
                // element.
                plan.chartElement = ((SeriesInfo) seriesInfo.get(matchIndex)).element();
                seriesInfo.remove(matchIndex);
                // Old series are detached but their formatting is kept in the plan. Old axIds are
                // dropped so the layout can append the ids it settles on.
                extractSeries(plan);
                removeAxisIds(plan);
            }
            if( plan.chartElement == null ){
                // No reusable element: ChartTypeConverter builds a fresh one for the type and
                // subtype at the insert point.
                plan.chartElement = plotElem.insertElementAt(insertPoint, ChartTypeConverter.createChart(typeStr, subtypeStr));
            }else{
                // A reused bar element gets its direction from the tag: base type "bar" gives
                // horizontal "bar", anything else "col".
                setBarDirection(plan.chartElement, "bar".equals(typeStr));
            }
            // applyTo adds any missing axes and appends the element's two axIds. The layout then
            // joins axisLayouts so later unmatched graphs can share its axes.
            if( graphData[i].layout != null ){
                graphData[i].layout.applyTo(plotElem, plan.chartElement);
                axisLayouts.add(graphData[i].layout);
            }
            // Area graphs set crossBetween to midCat on their value axis. Other graphs with a
            // layout get "between" only when their first axis is a catAx.
            if("area".equals(typeStr))
                setCrossBetween(plotElem, plan, "midCat");
            else if(graphData[i].layout != null){
                String axId = ((XmlElement2)plan.chartElement.selectNodeWithNamespaces("c", NS_CHART, "c:axId[1]")).readAttribute("val");
                XmlElement2 xAx = (XmlElement2)plotElem.selectNodeWithNamespaces("c", NS_CHART, "c:catAx[c:axId/@val='" + axId + "']");
                if(xAx != null){
                    setCrossBetween(plotElem, plan, "between");
                }
            }
            plans.add(plan);
            // The next graph's element goes right after this one.
            ++insertPoint;
        }

        // Remove all remaining chart elements
        for( int j = 0; j < seriesInfo.size(); ++j ){
            SeriesInfo si = (SeriesInfo) seriesInfo.get(j);
            si.element().detach();
        }
        seriesInfo.clear();

        // Axes whose ids were not claimed are removed; newly added axes carry random ids that were
        // never in this list, so they stay.
        for(Iterator i = axisIds.iterator();i.hasNext();){
            String itm = (String) i.next();
            XmlElement2 axisElem = (XmlElement2)plotElem.selectNodeWithNamespaces("c", NS_CHART, "./*[c:axId/@val='" + itm + "' and c:axPos]");
            axisElem.detach();
        }

        return plans;
    }

    /**
     * Sets c:crossBetween on the valAx named by the chart element's second axId, doing nothing
     * when there is none. A missing crossBetween is inserted after crossAx, or after crosses or
     * crossesAt when one follows. The scan stops at crosses or crossesAt. For children [axId,
     * scaling, delete, axPos, tickLblPos, crossAx, crosses], crossAx is at 5 and crosses follows,
     * so it goes at 7. Without crossAx the index stays 0 and it goes at 1.
     */
    private static void setCrossBetween(XmlElement2 plotElem, ChartPlan plan, String crossBetweenVal){
        String axId2 = ((XmlElement2)plan.chartElement.selectNodeWithNamespaces("c", NS_CHART, "c:axId[2]")).readAttribute("val");
        XmlElement2 yAx = (XmlElement2)plotElem.selectNodeWithNamespaces("c", NS_CHART, "c:valAx[c:axId/@val='"+axId2+"']");
        if(yAx != null){
            XmlElement2 crBet = (XmlElement2)yAx.selectNodeWithNamespaces("c", NS_CHART, "c:crossBetween");
            if(crBet == null){
                int idx = 0;
                int crossAxIdx = 0;
                int crossesIdx = -1;
                int crossesAtIdx = -1;
                for(Iterator itr = yAx.getChildren().iterator();itr.hasNext();){
                    XmlNode node = (XmlNode)itr.next();
                    String elName = node.getName();
                    if("crossAx".equals(elName))
                        crossAxIdx = idx;
                    else if("crosses".equals(elName)){
                        crossesIdx = idx;
                        break;
                    }else if("crossesAt".equals(elName)){
                        crossesAtIdx = idx;
                        break;
                    }
                    ++idx;
                }
                int crossBetweenIdx = crossAxIdx + 1;
                if(crossesIdx != -1 || crossesAtIdx != -1)
                    ++crossBetweenIdx;
                crBet = yAx.insertChild(crossBetweenIdx, NS_CHART, "c:crossBetween");
            }
            // Any old value is removed first so the element keeps one val attribute.
            if(crBet.hasAttribute("val"))
                crBet.removeAttribute("val");
            crBet.addAttribute2("val", crossBetweenVal);
        }
    }

    /**
     * Gathers the first-column points of the graphs on one axis side, without repeats and in
     * first-seen order. For series [Jan, Feb] and [Feb, Mar] the result is [Jan, Feb, Mar]. The
     * column type comes only from graph 0 and only when graph 0 is on this side; otherwise it
     * stays 0 and nothing is collected. Only types 2 and 3 are gathered.
     */
    private static PointData[] collectCategories(GraphData[] graphData, String position){
        ArrayList arr = new ArrayList();
        int type = 0;
        for( int i = 0; i < graphData.length; ++i ){
            GraphData gd = graphData[i];
            if(position.equals(gd.getXAxisSide())){
                if(i == 0 && gd.columnMeta.length > 0 && gd.columnMeta[0] != null)
                    type = gd.columnMeta[0].getType();
                if(type == 2 || type == 3){

                    for(int s = 0; s < gd.seriesCount();s++){
                        SeriesData sd = gd.getSeries(s);
                        for(int p = 0;p < sd.pointCount();p++){
                            PointData pd = sd.getPoint(p);
                            boolean isFound = false;
                            for(int x = 0; x < arr.size();x++){
                                PointData pdx = (PointData)arr.get(x);
                                Object val1 = pdx.getValue(0);
                                Object val2 = pd.getValue(0);
                                // Repeats are found by equals on the raw value; a point with a
                                // null raw value never counts as found.
                                if(val1 != null && val1.equals(val2)){
                                    isFound = true;
                                    break;
                                }
                            }
                            if(!isFound){
                                arr.add(pd);
                            }
                        }
                    }
                }
            }
        }

        return (PointData[]) arr.toArray(new PointData[arr.size()]);
    }

    /**
     * Every plot-area child with a c:axPos is treated as an axis; its first c:axId value is
     * collected, in document order.
     */
    private static List axisIds(XmlElement2 plotElem){
        List arr = new ArrayList();
        for(Iterator i = plotElem.selectNodesWithNamespaces("c", NS_CHART, "./*[c:axPos]").iterator();i.hasNext();){
            XmlElement2 itm = (XmlElement2)i.next();
            itm = (XmlElement2)itm.selectNodeWithNamespaces("c", NS_CHART, "./c:axId");
            arr.add(itm.readAttribute("val"));
        }
        return arr;
    }

    /**
     * Returns a SeriesInfo for each plot-area child named in CHART_TYPE_SPECS. Its index is the
     * child's position among all children, not among chart elements only. When axisLayouts is
     * given, a layout is read for each element whose type has a factory, with no id list, so
     * nothing is claimed yet. Its XY existing flags are then cleared, and the layout is stored for
     * merging later.
     */
    public static ArrayList collectChartElements(XmlElement2 plotElem, ArrayList axisLayouts) {
        XmlNodeList elements = plotElem.selectNodesWithNamespaces("c", NS_CHART, "./*");
        int index = 0;
        ArrayList seriesInfoList = new ArrayList();
        for(Iterator i = elements.iterator();i.hasNext();){
            XmlElement2 elem = (XmlElement2)i.next();
            ChartTypeSpec spec = (ChartTypeSpec) CHART_TYPE_SPECS.get(elem.getName());
            if(spec != null){
                seriesInfoList.add(new SeriesInfo(index, elem.getName(), elem));
                if(axisLayouts != null){
                    AxisLayout axisLayout = AxisLayoutFactory.forChartType(elem.getName());
                    if( axisLayout != null ){
                        axisLayout.readAxes(plotElem, elem, null);
                        if(axisLayout instanceof XyAxisLayout){
                            for(int b = 0; b < ((XyAxisLayout)axisLayout).existingAxis.length;b++)
                                ((XyAxisLayout)axisLayout).existingAxis[b] = false;
                        }
                        axisLayouts.add(axisLayout);
                    }
                }
            }
            ++index;
        }
        return seriesInfoList;
    }

    /**
     * For each old c:ser the shape, marker, invertIfNegative, data point, data label and smooth
     * children are kept, then the series is detached. Formats stay in document order, so run gives
     * format n to the plan's n-th new series; new series past the old count get no saved format.
     */
    private static void extractSeries(ChartPlan plan){
        for(Iterator i = plan.chartElement.selectNodesWithNamespaces("c", NS_CHART, "./c:ser").iterator();i.hasNext();){
            XmlElement2 elem = (XmlElement2)i.next();
            SeriesFormat format = new SeriesFormat();
            format.shapeProps = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:spPr");
            format.marker = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:marker");
            format.invertIfNegative = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:invertIfNegative");
            format.dataPoints = elem.selectNodesWithNamespaces("c", NS_CHART, "./c:dPt");
            format.dataLabels = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls");
            format.smooth = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:smooth");
            plan.seriesFormats.add(format);
            elem.detach();
        }
    }

    /**
     * Removes all c:axId children of the reused element so the layout's applyTo can append exactly
     * two new ones.
     */
    private static void removeAxisIds(ChartPlan plan){
        for(Iterator i = plan.chartElement.selectNodesWithNamespaces("c", NS_CHART, "./c:axId").iterator();i.hasNext();){
            XmlElement2 elem = (XmlElement2)i.next();
            elem.detach();
        }
    }

    /**
     * Inserts a new c:<chartType> element at position. When the mapping has a grouping attribute,
     * it adds that child with the value mapped from type. Pie-family and doughnut elements get
     * varyColors 1, and doughnut also holeSize 50. Line and scatter elements get marker and smooth
     * flags from substrings of type. For example type "markers-smooth" on scatterChart gives
     * marker 1 and smooth 1.
     */
    private static XmlElement2 addChartElement(XmlElement2 chartSpaceOrEquivalent, int position, String type, TypeMapping mapping) {
        Diagnostics.throwIfDebugWhen(mapping.chartType().equals( AREA_3D_CHART ));
        Diagnostics.throwIfDebugWhen(mapping.chartType().equals( STOCK_CHART ));
        Diagnostics.throwIfDebugWhen(mapping.chartType().equals( SURFACE_3D_CHART ));
        Diagnostics.throwIfDebugWhen(mapping.chartType().equals( SURFACE_CHART ));

        XmlElement2 chartElement = chartSpaceOrEquivalent.insertChild(position, NS_CHART, "c:" + mapping.chartType());
        if (mapping.groupingAttr() != null) {
            String grouping = (String) mapping.valueMap().get(type);
            Diagnostics.throwIfDebugWhen(grouping == null);
            if (grouping != null) {
                XmlElement2 groupingElement = chartElement.addChild(NS_CHART, "c:" + mapping.groupingAttr());
                groupingElement.addAttribute2("val", grouping);
            }
        }

        // indexOf("pie") matches pieChart, pie3DChart and ofPieChart alike.
        if( -1 != mapping.chartType().indexOf("pie") || -1 != mapping.chartType().indexOf("doughnut") ){
            XmlElement2 varyColorsElement = chartElement.addChild(NS_CHART, "c:varyColors");
            varyColorsElement.addAttribute2("val", "1");

            if( -1 != mapping.chartType().indexOf("doughnut") ){
                XmlElement2 holeSizeElement = chartElement.addChild(NS_CHART, "c:holeSize");
                holeSizeElement.addAttribute2("val", "50");
            }
        }
        if( -1 != mapping.chartType().indexOf("line") || -1 != mapping.chartType().indexOf("scatter")){
            String markerVal = "0";
            String smoothVal = "0";

            if(type != null){
                if(type.indexOf("markers") != -1){
                    markerVal = "1";
                }
                if(type.indexOf("smooth") != -1){
                    smoothVal = "1";
                }
            }
            XmlElement2 markElement = chartElement.addChild(NS_CHART, "c:marker");
            markElement.addAttribute2("val", markerVal);

            XmlElement2 smoothElement = chartElement.addChild(NS_CHART, "c:smooth");
            smoothElement.addAttribute2("val", smoothVal);
        }
        return chartElement;
    }

    /**
     * Only barChart and bar3DChart are changed; their c:barDir is created as first child when
     * missing, matching the schema order, and its value replaced.
     */
    private static void setBarDirection(XmlElement2 chartElement, boolean isHoriz) {
        if (!chartElement.getName().equals("barChart") && !chartElement.getName().equals("bar3DChart")) {
            //not a bar chart, do nothing
            return;
        } else {
            XmlElement2 barDir = (XmlElement2)chartElement.selectNodeWithNamespaces("c", NS_CHART, "./c:barDir");
            if(barDir == null)
                barDir = chartElement.insertChild(0, NS_CHART, "c:barDir");
            if(barDir.hasAttribute("val"))
                barDir.removeAttribute("val");
            barDir.addAttribute2("val", (isHoriz ? "bar" : "col"));
        }
    }


    /**
     * Adds an axis element before the plot area's first c:spPr child, or at the end when there is
     * none. Children follow schema order: axId, scaling with minMax orientation, delete, axPos,
     * tickLblPos nextTo, crossAx. crosses "max" is added only when crossMax is true. crossId must
     * be the partner axis' id, since the two axes reference each other.
     */
    private static XmlElement2 addAxis(XmlElement2 plotArea, String tagName, String axisId, String crossId, String position, boolean deleted, boolean crossMax) {
        int insertIndex = 0;
        for(Iterator i = plotArea.getChildren().iterator();i.hasNext();){
            XmlElement2 itm = (XmlElement2)i.next();
            if("spPr".equals(itm.getName()))
                break;
            insertIndex++;
        }
        XmlElement2 axis = plotArea.insertChild(insertIndex, NS_CHART, "c:" + tagName);

        //append axId
        axis.addChild(NS_CHART, "c:axId").addAttribute2("val", axisId);

        //append scaling
        axis.addChild(NS_CHART, "c:scaling").addChild(NS_CHART, "c:orientation").addAttribute2("val", "minMax");

        //delete
        axis.addChild(NS_CHART, "c:delete").addAttribute2("val", (deleted ? "1" : "0"));

        //axPos
        axis.addChild(NS_CHART, "c:axPos").addAttribute2("val", position);

        //tickLblPos
        axis.addChild(NS_CHART, "c:tickLblPos").addAttribute2("val", "nextTo");

        //crossAx
        axis.addChild(NS_CHART, "c:crossAx").addAttribute2("val", crossId);

        //crosses
        if(crossMax){
            axis.addChild(NS_CHART, "c:crosses").addAttribute2("val", "max");
        }

        return axis;
    }

    /**
     * Replaces the text of an existing title on the catAx whose axPos equals axPosVal; a null or
     * empty title, a missing title or a non-catAx axis leave the document as it is. Only the first
     * a:t of the first paragraph run is rewritten.
     */
    private static void setAxisTitle(XmlDocument doc, String title, char axPosVal){
        if(title == null || title.length() == 0)
            return;

        XmlElement2 rich = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:chart/c:plotArea/c:catAx[./c:axPos[@val='" + axPosVal + "']]/c:title/c:tx/c:rich");
        if(rich == null)
            return;

        XmlElement2 textElem = (XmlElement2)rich.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:p/a:r/a:t");
        if(textElem != null)
            textElem.setText(title);
    }

    /**
     * Returns the named label flag, checking chart-level c:dLbls first and then the first series'
     * c:dLbls, which wins. For example chart showVal 0 with series showVal 1 gives "1". settingVal
     * is returned when neither level has the element.
     */
    private static String dataLabelSetting(XmlElement2 chartElement, String xmlName, String settingVal) {
        XmlElement2 tmp = (XmlElement2)chartElement.selectNodeWithNamespaces("c",NS_CHART,"./c:dLbls/" + xmlName);

        if(tmp != null)
            settingVal = tmp.readAttribute("val"); //checking the chart level dlbls first

        tmp = (XmlElement2)chartElement.selectNodeWithNamespaces("c",NS_CHART,"./c:ser/c:dLbls/" + xmlName);

        if(tmp != null)
            return tmp.readAttribute("val"); //the series level dlbls win

        return settingVal;
    }

    /**
     * Reads the settings of a chart XML part into a copy of the chart tag. A style in the
     * markup-compatibility fallback is used when the chart space has no style of its own.
     */
    public static ChartTag readChartTag(DocHeader docHeader, ChartTag originalTag, String chartXml) throws TinyException, UnsupportedEncodingException, TagException {
        // All attributes below are written into this duplicate, which is what the method returns.
        ChartTag tag = originalTag.duplicate(1, 0);
        // Parsed from the UTF-8 bytes of the string; readChartTag's XPath tests compare name()
        // with c:-prefixed names, so they rely on the markup using the c prefix.
        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(chartXml.getBytes("UTF8")));

        XmlElement2 tmp = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:style");
        XmlElement2 tmpRoot;

        // A style on the chart space is used first; the markup-compatibility fallback is read only
        // when that is missing or has no val.
        if(tmp != null && tmp.hasAttribute("val"))
            tag.getAttributes().put("style", tmp.readAttribute("val"));
        else{
            tmpRoot = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace");
            tmp = (XmlElement2)tmpRoot.selectNodeWithNamespaces("mc", MC_NAMESPACE, "./mc:AlternateContent/mc:Fallback");
            if(tmp != null){
                tmpRoot = (XmlElement2)tmp.selectNodeWithNamespaces("c", NS_CHART, "./c:style");
                if(tmpRoot != null && tmpRoot.hasAttribute("val"))
                    tag.getAttributes().put("style", tmpRoot.readAttribute("val"));
            }
        }

        // extractText joins the title runs; chart-title is set only for non-empty text, and
        // format-title comes from the rich text properties.
        tmp = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:chart/c:title/c:tx");

        if(tmp != null){
            String title = extractText(tmp);
            if(title.length() > 0)
                tag.getAttributes().put("chart-title", title );

            tmpRoot = (XmlElement2)tmp.selectNodeWithNamespaces("c", NS_CHART, "./c:rich");

            if(tmpRoot != null){
                String format = textFormat(docHeader, tmpRoot);
                if(format != null && format.length() > 0)
                    tag.getAttributes().put("format-title", format );
            }

        } else if(null != doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:chart/c:title")){
            // A title element with no text: with no series names the tag gets "Chart Title", with
            // exactly one series name it gets that name, and with more it gets no chart-title.
            XmlNodeList chartList = doc.selectNodesWithNamespaces("c", NS_CHART, "/c:chartSpace/c:chart/c:plotArea/*/c:ser/c:tx/c:v");

            if(chartList.size() == 0)
                tag.getAttributes().put("chart-title","Chart Title");
            else if(chartList.size() == 1){
                XmlElement2 el = (XmlElement2)chartList.iterator().next();
                tag.getAttributes().put("chart-title", el.getText());
            }
        }

        // Collects "key:value;" pairs for layout-chart, for example
        // "title:above;legend:right;plot-area:hide;".
        StringBuffer layout = new StringBuffer();
        XmlElement2 root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:chart/c:title");
        if(root == null){
            layout.append("title:none;");
        }else{
            tmp = (XmlElement2)root.selectNodeWithNamespaces("c", NS_CHART, "./c:overlay");
            boolean titleOverlays = false;
            // parseBool defaults to true, so an overlay element with an empty val counts as
            // overlaying and gives "title:centered".
            if(tmp != null)
                titleOverlays = parseBool(tmp.readAttribute("val"), true);
            if(titleOverlays)
                layout.append("title:centered;");
            else
                layout.append("title:above;");
        }

        root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:legend/c:legendPos");
        // A legend position outside LEGEND_POS_NAMES adds no legend entry, but legend text
        // formatting is still read.
        if(root != null && root.hasAttribute("val")){
            String pos = root.readAttribute("val");
            if(LEGEND_POS_NAMES.containsKey(pos))
                layout.append("legend:").append(LEGEND_POS_NAMES.get(pos)).append(';');

            root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:legend/c:txPr");
            if(root != null){
                String format = textFormat(docHeader, root);
                if(format != null && format.length() > 0)
                    tag.getAttributes().put("format-legend", format );
            }
        }else{
            layout.append("legend:none;");
        }

        // A chart space without c:spPr still gets format-background: a black 15-wide border.
        XmlElement2 shapeProps = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:spPr");

        if(shapeProps != null){
            String format = shapeFormat(docHeader, shapeProps);
            if(format != null && format.length() > 0)
                tag.getAttributes().put("format-background", format );
        }else{
            // default border when the chart space has no shape properties
            tag.getAttributes().put("format-background", "line-color:0x000000;line-width:15;" );
        }

        // For the plot area a noFill adds "plot-area:hide" and its shape format is still read;
        // floor and back wall below read a format only when not hidden.
        root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:plotArea/c:spPr");
        if(root != null)
        {
            if(root.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:noFill") != null){
                layout.append("plot-area:hide;");
            }
            String clrs = shapeFormat(docHeader, root);
            if(clrs != null && clrs.length() > 0)
                tag.getAttributes().put("format-plot", clrs );
        }

        root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:floor/c:spPr");
        if(root != null){
            if(root.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:noFill") != null)
                layout.append("chart-floor:hide;");
            else{
                String clrs = shapeFormat(docHeader, root);
                if(clrs != null && clrs.length() > 0)
                    tag.getAttributes().put("format-floor", clrs );
            }
        }
        Diagnostics.throwIfDebugWhen(layout.toString().indexOf("chart-floor") != -1);

        root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:backWall/c:spPr");
        if(root != null){
            if(root.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:noFill") != null)
                layout.append("chart-wall:hide;");
            else{
                String clrs = shapeFormat(docHeader, root);
                if(clrs != null && clrs.length() > 0)
                    tag.getAttributes().put("format-wall", clrs );
            }
        }
        Diagnostics.throwIfDebugWhen(layout.toString().indexOf("chart-wall") != -1);

        if(layout.length() > 0)
            tag.getAttributes().put("layout-chart", layout.toString());

        // Axes are read by c:axPos: bottom into index 0, left 1, right 2, taking the first match
        // of each; a top axis is not read.
        XmlElement2 root1 = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]");
        if(root1 != null)
            applyAxisAttributes(docHeader, tag, root1, 0);

        root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]");
        if(root != null)
            applyAxisAttributes(docHeader, tag, root, 1);

        root = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]");
        if(root != null)
            applyAxisAttributes(docHeader, tag, root, 2);

        // Records one distinct full type of the tag and whether some chart element in the XML
        // produced the same series key.
        class GraphTypeUse {
            GraphTypeUse(String type) {
                chartType = type;
            }

            String chartType;
            boolean found = false;
        }

        ArrayList graphTypes = new ArrayList();
        // Each distinct full type of the tag's graphs is listed once.
        for( int j = 0; j < tag.getNumGraphs(); ++j ) {
            String fullType = tag.chartFullTypeStr(j);
            boolean rep = false;
            for (Iterator i1 = graphTypes.iterator(); i1.hasNext();) {
                GraphTypeUse u = (GraphTypeUse) i1.next();
                if (fullType.equals(u.chartType)) {
                    rep = true;
                    break;
                }
            }
            if(!rep)
               graphTypes.add(new GraphTypeUse(fullType));
        }

        // Chart-type elements in document order; idx is the tag graph index they map to and
        // advances only for elements that produce a series key.
        XmlNodeList roots = doc.selectNodesWithNamespaces("c", NS_CHART,"/c:chartSpace/c:chart/c:plotArea/*[contains(name(), 'Chart')]");
        int idx = 0;
        for (Iterator i = roots.iterator(); i.hasNext();) {
            XmlElement2 elem = (XmlElement2) i.next();

            // Data label settings are read from the first series of the element.
            tmpRoot = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser");

            if(tmpRoot != null){
                String label = (String)DEFAULT_LABEL_POS.get(elem.getName());
                String option = dataLabelOption(elem, label);
                String format1 = dataLabelNumberFormat(elem);

                // When the first series has no labels of its own, the option from the element as a
                // whole is used; otherwise the series option wins when non-empty.
                if(!hasDataLabels(tmpRoot)){
                    if(option.length() != 0)
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", idx),option);
                }
                else{
                    String labelsConfig = dataLabelOption(tmpRoot, label);
                    if(labelsConfig.length() != 0)
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", idx),labelsConfig);
                    else if(option.length() != 0)
                        tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-option", idx), option);
                }
                // The series-level number format wins; the element-level one is used only when the
                // series gives nothing.
                String labelsFormat = dataLabelNumberFormat(tmpRoot);
                if(labelsFormat.length() != 0)
                    tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", idx), labelsFormat);
                else if(format1 != null && format1.length() > 0)
                    tag.getAttributes().put(BaseTag.indexProperty("graph{0}-data-label-number", idx), format1);

                // Label text formatting comes from the first series' labels, else from the
                // element's chart-level labels.
                tmpRoot = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:txPr");
                if(tmpRoot != null){
                    String format2 = textFormat(docHeader, tmpRoot);
                    if(format2 != null && format2.length() > 0)
                        tag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", idx), format2);
                }else{
                    tmpRoot = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:txPr");
                    if(tmpRoot != null){
                        Diagnostics.throwIfDebug();
                        String format2 = textFormat(docHeader, tmpRoot);
                        if(format2 != null && format2.length() > 0)
                            tag.getAttributes().put(BaseTag.indexProperty("format-graph{0}-data-label", idx), format2);
                    }
                }
            }

            // Series fills go to format-column{n}, where n restarts at 0 for each chart element,
            // so a later element's series overwrite earlier ones with the same n.
            XmlNodeList seriesList = elem.selectNodesWithNamespaces("c", NS_CHART, "./c:ser");
            int idx2 = 0;

            for (Iterator i2 = seriesList.iterator(); i2.hasNext();) {
                XmlElement2 series = (XmlElement2) i2.next();

                XmlNodeList shapeList = series.selectNodesWithNamespaces("c", NS_CHART, "./c:spPr");
                // Without a series-level shape, the data-point shapes are read instead; each
                // writes the same key, so the last point's format remains.
                if(shapeList == null || shapeList.size() == 0)
                    shapeList = series.selectNodesWithNamespaces("c", NS_CHART, "./c:dPt/c:spPr");

                if(shapeList != null && shapeList.size() > 0){
                    for (Iterator i3 = shapeList.iterator(); i3.hasNext();) {
                        String clrs = shapeFormat(docHeader, (XmlElement2) i3.next());
                        if(clrs != null && clrs.length() > 0)
                            tag.getAttributes().put(ChartTag.indexProperty("format-column{0}", idx2), clrs);
                    }
                }
                idx2++;
            }
            // Bar spacing goes into format-graph{idx}, for example
            // "gap-width:150;series-overlap:0;".
            StringBuffer plot = new StringBuffer();
            XmlElement2 prop = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:gapWidth");
            if(prop != null && prop.hasAttribute("val"))
                plot.append("gap-width:").append(prop.readAttribute("val")).append(';');
            prop = (XmlElement2)elem.selectNodeWithNamespaces("c", NS_CHART, "./c:overlap");
            if(prop != null && prop.hasAttribute("val"))
                plot.append("series-overlap:").append(prop.readAttribute("val")).append(';');
            if (plot.length() > 0)
                tag.getAttributes().put(ChartTag.indexProperty("format-graph{0}", idx), plot.toString() );
            if(!elem.getName().equals(CAT_AX) && !elem.getName().equals(DATE_AX) && !elem.getName().equals(VAL_AX)){
                // Each axId is checked in turn. An axis with that id on the left removes
                // graph{idx}-axis and stops, one on the right sets it to "right" and stops, and
                // any other id moves on to the next.
                Iterator e2 = elem.selectNodesWithNamespaces("c", NS_CHART, "./c:axId").iterator();
                while (e2.hasNext()) {
                    XmlElement2 ev = ((XmlElement2) e2.next());
                    String vid = ev.readAttribute("val");
                    XmlElement2 xpe = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,
                            "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + vid + ") and (./c:axPos/@val ='l')]");

                    String aIdx = BaseTag.indexProperty("graph{0}-axis", idx);
                    if (xpe != null){
                        if(tag.containsAttribute(aIdx))
                            tag.getAttributes().remove(aIdx);
                        break;
                    }
                    xpe = (XmlElement2)doc.selectNodeWithNamespaces("c", NS_CHART,
                            "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + vid + ") and (./c:axPos/@val ='r')]");

                    if (xpe != null) {
                        tag.getAttributes().put(aIdx, "right");
                        break;
                    }
                    idx2++;
                }
            }

            // seriesKey has the tag's "base:subtype" form and is matched against the tag's full
            // types.
            String seriesKey = null;
            if (elem.getName().equals(AREA_CHART) ||
                    elem.getName().equals(BAR_CHART) ||
                    elem.getName().equals(DOUGHNUT_CHART) ||
                    elem.getName().equals(LINE_CHART) ||
                    elem.getName().equals(PIE_CHART) ||
                    elem.getName().equals(SCATTER_CHART))
            {
                try{
                    // 2D area, bar, doughnut, line, pie and scatter keys come from
                    // ChartTypeConverter; a conversion error becomes an unchecked exception.
                    seriesKey = ChartTypeConverter.getTypeName(elem);
                }catch(ChartTypeConverter.ChartTypeConversionException ex){
                    Diagnostics.throwIfDebug();
                    throw new RuntimeException("Unexpected chart type conversion exception.",ex);
                }
            }
            else if (elem.getName().equals(AREA_3D_CHART)){
                seriesKey = "area:3d-" + groupingName(elem);
            }else if (elem.getName().equals(BAR_3D_CHART)){
                String shape = shapeName(elem);
                // For example barDir "col", shape "cylinder" and grouping "clustered" give
                // "column:cylinder-clustered"; with no known shape it is "column:3d-clustered".
                seriesKey = (isColumnBar(elem) ? "column" : "bar") + ':' +(shape == null ? "3d" : shape) + '-' + groupingName(elem);
            }else if (elem.getName().equals(BUBBLE_CHART)){
                String val = attributeValue(elem, "./c:bubble3D", "val");
                Diagnostics.throwIfDebugWhen(val != null);
                // Only bubble3D val "1" gives "bubble:3d-standard"; any other case gives
                // "bubble:standard".
                seriesKey = "bubble:" + (val != null && val.equals("1")?"3d-standard":"standard");
            }else if (elem.getName().equals(LINE_3D_CHART)){
                seriesKey = "line:3d-" + groupingName(elem);
            } else if (elem.getName().equals(OF_PIE_CHART)){
                // ofPieType "bar" gives "pie:bar"; anything else, including a missing value, gives
                // "pie:pie-pie".
                String val = attributeValue(elem, "./c:ofPieType", "val");
                if( val != null && val.equals("bar") ){
                    seriesKey = "pie:bar";
                }else{
                    seriesKey = "pie:pie-pie";
                }
            }else if (elem.getName().equals(PIE_3D_CHART)){
                // An explosion on any series makes the whole element "pie:3d-exploded".
                String val = attributeValue(elem, "./c:ser/c:explosion", "val");
                if( val != null ){
                    seriesKey = "pie:3d-exploded";
                }else{
                    seriesKey = "pie:3d-standard";
                }
            }else if (elem.getName().equals(RADAR_CHART)){
                // A radar style missing or unknown in RADAR_STYLE_NAMES reads as "standard".
                String style = (String)RADAR_STYLE_NAMES.get(attributeValue(elem, "./c:radarStyle", "val"));
                seriesKey = "radar:" + (style == null ? "standard" : style);
            }else if (elem.getName().equals(STOCK_CHART)){
                // upDownBars present means four-value "stock:ohlc", otherwise "stock:hlc".
                if(elem.selectNodeWithNamespaces("c", NS_CHART, "./c:upDownBars") == null)
                    seriesKey = "stock:hlc";
                else
                    seriesKey = "stock:ohlc";
            }else if (elem.getName().equals(SURFACE_CHART)){
                // Any non-empty wireframe val, including "0", counts as wireframe; without one
                // both branches end at the same contour or standard key.
                if(null != attributeValue(elem, "./c:wireframe", "val"))
                    seriesKey = "surface:wireframe-contour";
                else{
                    if(null != elem.selectNodes("./c:bandFmts"))
                        seriesKey = "surface:contour";
                    else{
                        Diagnostics.throwIfDebug();
                        seriesKey = "surface:contour";
                    }
                }
            }else if (elem.getName().equals(SURFACE_3D_CHART)){
                if(null != attributeValue(elem, "./c:wireframe", "val"))
                    seriesKey = "surface:wireframe-standard";
                else{
                    if(null != elem.selectNodes("./c:bandFmts"))
                        seriesKey = "surface:standard";
                    else{
                        Diagnostics.throwIfDebug();
                        seriesKey = "surface:standard";
                    }
                }
            }

            // An element with no key is skipped before idx advances, so the next element writes
            // its attributes under the same graph index.
            if(seriesKey == null){
                Diagnostics.throwIfDebug();
                continue;
            }
            for (Iterator i3 = graphTypes.iterator(); i3.hasNext();) {
                GraphTypeUse u = (GraphTypeUse) i3.next();
                if(u.chartType.equals(seriesKey)){
                    u.found = true;
                    break;
                }
            }
            idx++;
        }

        // Every distinct tag type must have been matched by some chart element, otherwise
        // TagException 28 is thrown.
        for (Iterator i3 = graphTypes.iterator(); i3.hasNext();) {
            GraphTypeUse u = (GraphTypeUse) i3.next();
            if(!u.found)
                throw new TagException(28, tag);
        }

        return tag;
    }

    /**
     * Null or empty returns def; exactly "true", "on" or "1" return true; any other text, such as
     * "0" or "false", returns false.
     */
    private static boolean parseBool(String b, boolean def) {
        if (b == null || b.length() == 0) {
            return def;
        } else if (b.equals("true") || b.equals("on") || b.equals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads one axis into the tag under position index 0, 1 or 2: number format, text and line
     * formatting, title and its formatting, and an options string. The options cover grid, title
     * placement, axis visibility and the type-specific scale settings.
     */
    private static void applyAxisAttributes(DocHeader docHeader, ChartTag tag, XmlElement2 ax, int position) {
        XmlElement2 numFmt, txPr, root;
        numFmt = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART,  "./c:numFmt");
        if (numFmt != null && numFmt.hasAttribute("formatCode") && !numFmt.readAttribute("formatCode").equals("General")) {
            // ';' becomes '~' and ':' becomes '^' so the code fits inside the attribute's own
            // separators; buildChart reverses this. For example "#,##0;-#,##0" is stored as
            // "format:#,##0~-#,##0;".
            String format = numFmt.readAttribute("formatCode").replace(';', '~').replace(':', '^');
            tag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-number", position), "format:" + format + ';');
        }

        // Text formatting and shape formatting are concatenated into one format-axis{n} string.
        String fmt = "";
        txPr = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART,"./c:txPr");
        if(txPr != null){
            fmt = textFormat(docHeader, txPr);
            if(fmt == null)
                fmt = "";
        }
        root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART,"./c:spPr");

        if(root != null){
            String clrs = shapeFormat(docHeader, root);
            if(clrs != null && clrs.length() > 0)
                fmt += clrs;
        }
        if(fmt != null && fmt.length() > 0)
            tag.getAttributes().put(BaseTag.indexProperty("format-axis{0}",position),fmt);

        String ttlIndx = BaseTag.indexProperty("label-axis{0}", position);

        txPr = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:title/c:tx");

        if(txPr != null){
            String axTitle = extractText(txPr);
            if(axTitle.length() > 0)
                tag.getAttributes().put(ttlIndx, axTitle );
            else
                Diagnostics.throwIfDebug();
        }else if(null != ax.selectNodeWithNamespaces("c", NS_CHART,"./c:title")){
            // A title with no text element still gets the placeholder "Axis Title".
            tag.getAttributes().put(ttlIndx,"Axis Title");
        }

        // Title formatting is read only when a title was recorded above.
        if(tag.containsAttribute(ttlIndx)){
            txPr = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART,"./c:title/c:tx/c:rich");
            if(txPr != null){
                String fmt2 = textFormat(docHeader, txPr);
                if( fmt2 != null && fmt2.length() > 0)
                    tag.getAttributes().put(BaseTag.indexProperty("format-axis{0}-label",position), fmt2);
            }
        }


        StringBuffer layout = new StringBuffer();
        boolean major = ax.selectNodeWithNamespaces("c", NS_CHART, "./c:majorGridlines") != null;
        boolean minor = ax.selectNodeWithNamespaces("c", NS_CHART, "./c:minorGridlines") != null;
        // Major and minor present give "grid:both", only major "grid:major", only minor
        // "grid:minor", neither "grid:none".
        layout.append("grid:").append((major && minor ? "both" : (major ? "major" : (minor ? "minor" : "none")))).append(';');
        root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:title");
        if(root == null)
            layout.append("title:none;");
        else{
            // The first a:bodyPr at any depth under the title decides placement; rot -5400000 with
            // horz reads as rotated.
            root = (XmlElement2)root.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, ".//a:bodyPr");
            if(root == null)
                layout.append("title:default;");
            else{
                String rotAtt = root.readAttribute("rot");
                String vertAtt = root.readAttribute("vert");
                // When both attributes are present but empty, or when either is missing, the left
                // axis (position 1) reads as "title:below" and the others as "title:default".
                if(rotAtt != null && vertAtt != null){
                    if(rotAtt.equals("-5400000") && vertAtt.equals("horz"))
                        layout.append("title:rotated;");
                    else if(rotAtt.equals("0") && vertAtt.equals("wordArtVert")){
                        Diagnostics.throwIfDebug();
                        layout.append("title:vertical;");
                    }
                    else if(rotAtt.equals("0") && vertAtt.equals("horz")){
                        Diagnostics.throwIfDebug();
                        layout.append("title:horizontal;");
                    }else if(rotAtt.length() == 0 && vertAtt.length() == 0 && position == 1)
                        layout.append("title:below;");
                    else
                        layout.append("title:default;");
                }else if(position == 1)
                    layout.append("title:below;");
                else
                    layout.append("title:default;");
            }
        }

        root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:delete");
        // A delete element whose val is empty or true hides the axis; so does tickLblPos "none".
        // maxMin orientation reads as right-to-left.
        if(root != null && parseBool(root.readAttribute("val"), true)){
            layout.append("axis:none;");
        }else{
            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:tickLblPos");
            if(root == null || !root.readAttribute("val").equals("none")){
                root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:orientation");
                if(root == null || !root.readAttribute("val").equals("maxMin"))
                    layout.append("axis:default;");
                else{
                    Diagnostics.throwIfDebug();
                    layout.append("axis:right-to-left;");
                }
            }else
                layout.append("axis:none;");
        }

        // Category axes add tick mark and label skip intervals and reverse order.
        if(ax.getName().equals(CAT_AX)){
            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:tickMarkSkip");
            if(root != null && root.hasAttribute("val"))
                layout.append("tickInt:").append(root.readAttribute("val")).append(';');

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:tickLblSkip");
            if(root != null && root.hasAttribute("val"))
                layout.append("labelInt:").append(root.readAttribute("val")).append(';');

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:orientation");
            if(root != null && root.readAttribute("val").equals("maxMin")){
                Diagnostics.throwIfDebug();
                layout.append("reverse:true;");
            }
        }
        if(ax.getName().equals(DATE_AX)){
            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:min");
            if(root != null && root.hasAttribute("val")){
                Diagnostics.throwIfDebug();
                // min and max are day serials turned into Dates and written as yyyy-MM-dd through
                // the shared DATE_FORMAT.
                Date date = ExcelNumberFormat.fromSerial(Float.valueOf(root.readAttribute("val")));
                String dateStr = DATE_FORMAT.format(date);
                layout.append("min:").append(dateStr).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:max");
            if(root != null && root.hasAttribute("val")){
                Diagnostics.throwIfDebug();
                Date date = ExcelNumberFormat.fromSerial(Float.valueOf(root.readAttribute("val")));
                String dateStr = DATE_FORMAT.format(date);
                layout.append("max:").append(dateStr).append(';');
            }

            XmlElement2 majorUnitElem = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:majorUnit");
            XmlElement2 majorTimeUnitElem = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:majorTimeUnit");
            // Unit and time unit are joined without a separator, for example majorUnit 1 with
            // majorTimeUnit "months" gives "major:1months;".
            if(majorUnitElem != null && majorUnitElem.hasAttribute("val") && majorTimeUnitElem != null && majorTimeUnitElem.hasAttribute("val"))
                layout.append("major:").append(majorUnitElem.readAttribute("val")).append(majorTimeUnitElem.readAttribute("val")).append(';');

            XmlElement2 minorUnitElem = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:minorUnit");
            XmlElement2 minorTimeUnitElem = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:minorTimeUnit");
            if(minorUnitElem != null && minorUnitElem.hasAttribute("val") && minorTimeUnitElem != null && minorTimeUnitElem.hasAttribute("val")){
                Diagnostics.throwIfDebug();
                layout.append("minor:").append(minorUnitElem.readAttribute("val")).append(minorTimeUnitElem.readAttribute("val")).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:orientation");
            if(root != null && root.readAttribute("val").equals("maxMin")){
                Diagnostics.throwIfDebug();
                layout.append("reverse:true;");
            }
        }
        if(ax.getName().equals(VAL_AX)){
            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:min");
            if(root != null && root.readAttribute("val") != null && root.readAttribute("val").length() > 0){
                // Values go through float and are appended as float text, so "0" becomes
                // "min:0.0;".
                float min = Float.parseFloat(root.readAttribute("val"));
                layout.append("min:").append(min).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:max");
            if(root != null && root.readAttribute("val") != null && root.readAttribute("val").length() > 0){
                float max = Float.parseFloat(root.readAttribute("val"));
                layout.append("max:").append(max).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:majorUnit");
            if(root != null && root.hasAttribute("val")){
                float val = Float.parseFloat(root.readAttribute("val"));
                layout.append("major:").append(val).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:minorUnit");
            if(root != null && root.hasAttribute("val")){
                float val = Float.parseFloat(root.readAttribute("val"));
                layout.append("minor:").append(val).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:orientation");
            if(root != null && root.readAttribute("val").equals("maxMin")){
                Diagnostics.throwIfDebug();
                layout.append("reverse:true;");
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:scaling/c:logBase");
            if(root != null){
                // log is appended from logBase's val as given.
                layout.append("log:").append(root.readAttribute("val")).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:dispUnits/c:builtInUnit");
            if(root != null && root.hasAttribute("val")){
                String val = (String)DISPLAY_UNIT_VALUES.get(root.readAttribute("val"));
                Diagnostics.throwIfDebugWhen(val == null);
                // For example builtInUnit "thousands" gives "display:1000;".
                layout.append("display:").append(val).append(';');
            }

            root = (XmlElement2)ax.selectNodeWithNamespaces("c", NS_CHART, "./c:dispUnits/c:dispUnitsLbl");
            if(root != null){
                Diagnostics.throwIfDebug();
                layout.append("showUnits:true;");
            }else
                layout.append("showUnits:false;");
        }
        // Written for every axis read, even when it holds only defaults such as
        // "grid:none;title:none;axis:default;".
        tag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-options", position), layout.toString());
    }

    /**
     * Joins the a:t text of every a:r below elem in document order, with no separator; runs "Q1"
     * and " Sales" give "Q1 Sales", and no runs give an empty string.
     */
    static public String extractText(XmlElement2 elem) {
        StringBuffer sb = new StringBuffer();
        for(Iterator i = elem.selectNodesWithNamespaces("a", NS_DRAWINGML_MAIN,".//a:r").iterator();i.hasNext();){
            XmlElement2 itm = (XmlElement2)i.next();
            itm = (XmlElement2)itm.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:t");
            if(itm != null)
                sb.append(itm.getText());
        }
        return sb.toString();
    }

    /**
     * Returns semicolon pairs for a shape: a solid fill gives start color and "solid". A gradient
     * gives start and end colors and a horizontal or vertical direction. A solid line gives line
     * color and its width in twips.
     */
    private static String shapeFormat(DocHeader docHeader, XmlElement2 frame) {
        StringBuffer sb = new StringBuffer();
        XmlElement2 solidFillElement, gradFillElement, linElement, lnElement;
        solidFillElement = ((XmlElement2)frame.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:solidFill"));
        if(solidFillElement != null){
            String clr = colorValue(docHeader, solidFillElement);
            if(clr != null && clr.length() > 0){
                sb.append("graph-color-start").append(":0x").append(clr).append(';');
                sb.append("graph-gradient:solid;");
            }
        }

        gradFillElement = ((XmlElement2)frame.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:gradFill"));
        if(gradFillElement != null){
            String clr1 = null;
            String clr2 = null;
            XmlNodeList gradNodes = gradFillElement.selectNodesWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:gsLst/a:gs");
            if (gradNodes.size() > 0) {
                Iterator ge = gradNodes.iterator();
                XmlElement2 elem = (XmlElement2)ge.next();
                clr1 = colorValue(docHeader, elem);

                // The loop walks to the last gradient stop; with a single stop both colors are
                // that stop.
                while(ge.hasNext()){
                    elem = (XmlElement2) ge.next();
                }
                clr2 = colorValue(docHeader, elem);
            }
            if (clr1 != null && clr2 != null) {
                int ang = 0; //default to 0deg
                int abs;
                linElement = ((XmlElement2)gradFillElement.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:lin"));
                if (linElement != null) {
                    try {
                        // a:lin ang is in 60000ths of a degree, divided as integers; 2700000 gives
                        // 45. A missing or bad ang leaves 0.
                        ang = Integer.parseInt(linElement.readAttribute("ang")) / 60000; //Numeric representation is in 60000ths of a degree
                    } catch (NumberFormatException ne) {
                        Diagnostics.throwIfDebug();
                    }
                }

                // map the angle to one of four directions
                if (ang < 45) {
                    abs = 0;
                } else if (ang < 135) {
                    abs = 90;
                } else if (ang < 225) {
                    abs = 180;
                } else if (ang < 315) {
                    abs = 270;
                } else {
                    abs = 0;
                }
                // 90 and 270 give "vertical", 0 and 180 "horizontal"; at 0 and 90 the colors are
                // swapped, so for 90 the start color is the last stop.
                String grad = abs != 0 && abs != 180 ? "vertical" : "horizontal";
                // swap start and end colours for 0 and 90 degrees
                if (abs == 0 || abs == 90) {
                    String temp = clr1;
                    clr1 = clr2;
                    clr2 = temp;
                }
                sb.append("graph-color-start").append(":0x").append(clr1).append(';');
                sb.append("graph-color-end").append(":0x").append(clr2).append(';');
                sb.append("graph-gradient:").append(grad).append(';');
            }
        }

        lnElement = ((XmlElement2)frame.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:ln"));

        if(lnElement != null){
            solidFillElement = ((XmlElement2)lnElement.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN,"./a:solidFill"));
            if(solidFillElement != null){
                try{
                    String val = colorValue(docHeader, solidFillElement);
                    if(val != null && val.length() > 0)
                        sb.append("line-color").append(":0x").append(val).append(';');
                    if(lnElement.hasAttribute("w")){
                        String emu = lnElement.readAttribute("w");
                        // The w attribute is an EMU integer turned into twips by LengthUnits; a
                        // non-integer width is caught by the NumberFormatException handler.
                        sb.append("line-width:").append(LengthUnits.emuToTwips((float)Integer.parseInt(emu))).append(';');
                    }
                }catch (NumberFormatException e) {
                    Diagnostics.throwIfDebug();
                }
            }
        }
        return sb.toString();
    }

    /**
     * An srgbClr is read directly, otherwise a schemeClr is resolved through the document theme
     * when docHeader is given. Then the tint, lumMod, lumOff, satMod and satOff children of that
     * color element are applied in that order, the last four through HSLColor, and the result is
     * returned as hex. It returns null when no color resolves.
     */
    private static String colorValue(DocHeader docHeader, XmlElement2 colorContainer) {
        ColorAttributes color = null;
        XmlElement2 elem;

        elem = ((XmlElement2)colorContainer.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:srgbClr"));
        if(elem != null)
            try{
                String clrstr = elem.readAttribute("val");
                color = new ColorAttributes(clrstr);
            }catch(NumberFormatException e){
                Diagnostics.throwIfDebug();
                // A malformed hex value yields null instead of an exception.
                return null;
            }
        else if (docHeader != null) {
            elem = ((XmlElement2)colorContainer.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:schemeClr"));
            if(elem != null){
                String schemeName = elem.readAttribute("val");
                color = docHeader.getTheme().getColorFromClrMap(schemeName);
            }
        }
        if(color == null)
            return null;
        XmlElement2 tint = ((XmlElement2)elem.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:tint"));
        if(tint != null)
            color.setTintPercentage(tint.readAttribute("val"));
        XmlElement2 lumMod = ((XmlElement2)elem.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:lumMod"));
        if(lumMod != null){
            HSLColor hsl = new HSLColor(color);
            hsl.scaleLightness(Integer.parseInt(lumMod.readAttribute("val")));
            color = hsl.toColorAttributes();
        }
        XmlElement2 lumOff = ((XmlElement2)elem.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:lumOff"));
        if(lumOff != null){
            HSLColor hsl = new HSLColor(color);
            hsl.offsetLightness(Integer.parseInt(lumOff.readAttribute("val")));
            color = hsl.toColorAttributes();
        }
        XmlElement2 satMod = ((XmlElement2)elem.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:satMod"));
        if(satMod != null){
            Diagnostics.throwIfDebug();
            HSLColor hsl = new HSLColor(color);
            hsl.scaleSaturation(Integer.parseInt(satMod.readAttribute("val")));
            color = hsl.toColorAttributes();
        }
        XmlElement2 satOff = ((XmlElement2)elem.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:satOff"));
        if(satOff != null){
            Diagnostics.throwIfDebug();
            HSLColor hsl = new HSLColor(color);
            hsl.offsetSaturation(Integer.parseInt(satOff.readAttribute("val")));
            color = hsl.toColorAttributes();
        }
        return color.toHex();
    }

    /**
     * Merges the first paragraph's default run properties and then its first run's properties, so
     * run values override defaults. textbox must contain an a:p.
     */
    private static String textFormat(DocHeader docHeader, XmlElement2 textbox) {
        StringBuffer sb = new StringBuffer();
        XmlElement2 pNode = (XmlElement2)textbox.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:p");
        XmlElement2 pDefPr = (XmlElement2)pNode.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:pPr/a:defRPr");
        Diagnostics.throwIfDebugWhen(pDefPr == null);
        if(pDefPr != null)
            mergeTextFormat(docHeader, pDefPr, sb);
        XmlElement2 pPr = (XmlElement2)pNode.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:r/a:rPr");
        if(pPr != null)
            mergeTextFormat(docHeader, pPr, sb);
        return sb.toString();
    }

    /**
     * Parses the pairs already in sb, overlays size, bold, italic, font and color from attHolder,
     * and rewrites sb with the merged set. sz is hundredths of a point, so "1800" gives
     * "font-size:18.0". Output follows HashMap order, not input order.
     */
    private static void mergeTextFormat(DocHeader docHeader, XmlElement2 attHolder, StringBuffer sb) {
        XmlElement2 elem;
        HashMap format = new HashMap();
        StringTokenizer tkn = new StringTokenizer(sb.toString(), ";", false);
        while(tkn.hasMoreTokens()){
            String itm = tkn.nextToken();
            int idx = itm.indexOf(':');
            if(idx != -1)
                format.put(itm.substring(0,idx).trim(), itm.substring(idx+1).trim());
        }
        if(attHolder.hasAttribute("sz"))
            format.put("font-size",Float.toString(Integer.parseInt(attHolder.readAttribute("sz")) / 100f));
        if(attHolder.hasAttribute("b"))
            format.put("bold", parseBool(attHolder.readAttribute("b"), false)? "on" : "off");
        if(attHolder.hasAttribute("i"))
            format.put("italic", parseBool(attHolder.readAttribute("i"), false)? "on" : "off");

        elem = (XmlElement2)attHolder.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:latin");
        if(elem != null && elem.hasAttribute("typeface"))
            format.put("font",elem.readAttribute("typeface"));

        elem = (XmlElement2)attHolder.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:solidFill");

        if(elem != null){
            String val = colorValue(docHeader, elem);
            if(val != null && val.length() > 0)
                format.put("font-color", "0x" + val);
        }
        sb.delete(0, sb.length());
        for (Iterator i = format.entrySet().iterator(); i.hasNext();) {
            Map.Entry element = (Map.Entry) i.next();
            sb.append(element.getKey()).append(':').append(element.getValue()).append(';');
        }
    }

    /**
     * True only for barDir "col"; a missing barDir returns false here and in isHorizontalBar.
     */
    public static boolean isColumnBar(XmlElement2 chartElement) {
        String barDirectionVal = attributeValue(chartElement, "./c:barDir", "val");
        if (barDirectionVal != null && barDirectionVal.equals("col"))
            return true;
        else
            return false;
    }

    /**
     * True only for barDir "bar".
     */
    public static boolean isHorizontalBar(XmlElement2 chartElement) {
        String barDirectionVal = attributeValue(chartElement, "./c:barDir", "val");
        if (barDirectionVal != null && barDirectionVal.equals("bar"))
            return true;
        else
            return false;
    }

    /**
     * Translates c:grouping to a tag name, for example percentStacked to "100-stacked"; a missing
     * or unknown value gives "standard".
     */
    public static String groupingName(XmlElement2 chartElement) {
        String groupingVal = attributeValue(chartElement, "./c:grouping", "val");
        if(groupingVal == null)
            return GROUPING_STANDARD;
        String groupingName = (String) GROUPING_NAMES.get(groupingVal);
        if (groupingName == null || groupingName.length() < 0) {
            Diagnostics.throwIfDebug();
            return GROUPING_STANDARD;
        } else {
            return groupingName;
        }
    }

    /**
     * Returns the tag shape name, or null when c:shape is missing or not in SHAPE_NAMES, as for
     * "box".
     */
    public static String shapeName(XmlElement2 chartElement) {
        String shapeVal = attributeValue(chartElement, "./c:shape", "val");
        if(shapeVal == null)
            return null;
        String shapeName = (String) SHAPE_NAMES.get(shapeVal);
        if (shapeName == null || shapeName.length() < 0) {
            return null;
        } else {
            return shapeName;
        }
    }

    /**
     * Looks up a c:-prefixed path under the element and returns the attribute value, with an empty
     * string treated like a missing attribute and returned as null.
     */
    public static String attributeValue(XmlElement2 chartElement, String elementName, String attributeName) {
        XmlElement2 elem = ((XmlElement2)chartElement.selectNodeWithNamespaces("c", NS_CHART,elementName));
        if(elem != null && elem.hasAttribute(attributeName)){
            String attributeValue = elem.readAttribute(attributeName);
            return attributeValue != null && attributeValue.length() != 0 ? attributeValue : null;
        } else{
            return null;
        }
    }

    /**
     * Builds "format:...;text:...;" for data labels. The text part lists the shown fields as {S},
     * {L}, {C}, {V}, {%}, {B} and {l}, in that order, between separators, and the trailing
     * separator is removed. For example showCatName and showVal on with separator ", " give
     * "text:{C}, {V};". A missing separator becomes a newline.
     */
    private static String dataLabelNumberFormat(XmlElement2 chartElement){
        StringBuffer sb = new StringBuffer();
        String format = attributeValue(chartElement, "./c:ser/c:dLbls/c:numFmt", "formatCode");
        if(format == null || format.length() == 0)
            format = attributeValue(chartElement, "./c:dLbls/c:numFmt", "formatCode");

        if(format != null){
            // The same '~' and '^' escaping as axis number formats; buildChart undoes it before
            // reading the text.
            format = format.replace(';', '~').replace(':', '^');
            sb.append("format:").append(format).append(';');
        }
        XmlNode n = chartElement.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:separator");
        String separator = n != null ? n.getText() : null;
        if(separator == null || separator.length() == 0){
            n = chartElement.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:separator");
            separator = n != null ? n.getText() : null;
        }

        if(separator == null || separator.length() == 0)
            separator = "\n";

        StringBuffer labelStr = new StringBuffer();
        String val = dataLabelSetting(chartElement, "c:showSerName", null);
        if(val != null && parseBool(val, true)){
            labelStr.append("{S}").append(separator);
        }
        val = dataLabelSetting(chartElement, "c:showLegendKey", null);
        if(val != null && parseBool(val, true)){
            labelStr.append("{L}").append(separator);
        }
        val = dataLabelSetting(chartElement, "c:showCatName", null);
        if(val != null && parseBool(val, true)){
            labelStr.append("{C}").append(separator);
        }
        val = dataLabelSetting(chartElement, "c:showVal", null);
        if(val != null && parseBool(val, true)){
            labelStr.append("{V}").append(separator);
        }
        val = dataLabelSetting(chartElement, "c:showPercent", null);
        if(val != null && parseBool(val, true)){
            labelStr.append("{%}").append(separator);
        }
        val = dataLabelSetting(chartElement, "c:showBubbleSize", null);
        if(val != null && parseBool(val, true)){
            labelStr.append("{B}").append(separator);
        }
        val = dataLabelSetting(chartElement, "c:showLeaderLines", null);
        if(val != null && parseBool(val, true)){
            labelStr.append("{l}").append(separator);
        }

        if(labelStr.length() > 0){
            labelStr.delete(labelStr.length() - separator.length(), labelStr.length());
            sb.append("text:").append(labelStr).append(';');
        }
        return sb.toString();
    }

    /**
     * Returns "label:none;" when no flag is on. Otherwise the c:dLblPos name is used, or
     * defaultLabel when there is none; an unknown position code throws.
     */
    private static String dataLabelOption(XmlElement2 root, String defaultLabel){
        if(!hasDataLabels(root))
            return "label:none;";
        String val = dataLabelSetting(root, "c:dLblPos", null);
        if(val == null)
            return "label:" + defaultLabel + ';';
        else if(LABEL_POS_NAMES.containsKey(val))
            return "label:" + LABEL_POS_NAMES.get(val) + ';';
        else
            throw new RuntimeException("unknown c:dLblPos val=" + val );
    }

    private static boolean hasDataLabels(XmlElement2 elem){
        return elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:showSerName[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:showLegendKey[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:showCatName[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:showVal[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:showPercent[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:dLbls/c:showBubbleSize[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:showSerName[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:showLegendKey[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:showCatName[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:showVal[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:showPercent[@val=1]") != null ||
            elem.selectNodeWithNamespaces("c", NS_CHART, "./c:ser/c:dLbls/c:showBubbleSize[@val=1]") != null;
    }

    /**
     * Parses the XML, removes the descr attribute of the first wp:docPr and writes tag.toText()
     * there when tag is non-null. The XML is reserialized even without a docPr, and any failure
     * returns the input string unchanged.
     */
    public static String withAltText(String xml, BaseTag tag) {
        try {
            XmlDocument chartDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
            XmlElement2 docPr = (XmlElement2)chartDoc.selectNodeWithNamespaces("wp", NS_WORD_DRAWING, "//wp:docPr");
            if (docPr != null) {

                // Remove existing 'descr' attribute.
                String roundtripText = docPr.readAttribute("descr");
                if ((roundtripText != null) && roundtripText.length() > 0) {
                    docPr.removeAttribute("descr");
                }

                // Write the 'tag' as an alternate text string.
                if (tag != null) {
                    Diagnostics.throwIfDebug();
                    docPr.addAttribute2("descr", tag.toText());
                }
            }
            return chartDoc.toXmlString(false);
        } catch (Exception ex) {
            // leave the xml unchanged on any failure
            return xml;
        }
    }

    /**
     * Builds the chart part for a chart tag from the built-in chart template.
     *
     * @param tag     the chart-item tag
     * @param data    the data for this chart
     * @param version the document version
     * @return the chart part we have prepared
     * @throws DataSourceException the data was not accessed correctly
     * @throws TinyException       some error in the building of the chart
     * @throws IOException         the chart xml could not be read
     */
    public static IChartPart buildChart(ChartTag tag, ChartDataSet data, int version) throws DataSourceException, IOException, TinyException {
        // The XML built from the template and data is handed to TinyChartML, which applies the tag
        // attributes below; the returned part carries the final XML as its name.
        String newChartXml = buildChartXml(CHART_TEMPLATE_XML, tag, data, version);

        TinyChartML cTiny = new TinyChartML(newChartXml);

        String val;
        // Despite its name, true means the chart title is kept; "title:none" in layout-chart sets
        // it to false.
        boolean delete = true; // false when the title is turned off
        if (tag.containsAttribute("layout-chart")) {
            val = tag.getAttribute("layout-chart");
            StringTokenizer st = new StringTokenizer(val, ";");
            while(st.hasMoreTokens()){
                String itm = st.nextToken();
                int idx = itm.indexOf(':');
                // Tokens without ':' or ending in ':' are skipped; the remaining parsers below use
                // the same key:value rule.
                if(idx == -1 || itm.length() - 1 == idx){
                    Diagnostics.throwIfDebug();
                    continue;
                }
                String key = itm.substring(0,idx);
                val = itm.substring(idx+1);
                if("legend".equals(key)){
                    if("none".equals(val))
                        cTiny.removeLegend();
                    else{
                        // Legend names turn back into codes; an unknown name reaches setLegendPos
                        // as null.
                        val = (String)LEGEND_POS_CODES.get(val);
                        cTiny.setLegendPos(val);
                    }
                }else if("title".equals(key))
                    delete = !"none".equals(val);
            }
        }

        if (tag.containsAttribute("format-legend")){
            val = tag.getAttribute("format-legend");
            StringTokenizer st = new StringTokenizer(val, ";");
            while(st.hasMoreTokens()){
                String itm = st.nextToken();
                int idx = itm.indexOf(':');
                if(idx == -1 || itm.length() - 1 == idx){
                    Diagnostics.throwIfDebug();
                    continue;
                }
                String key = itm.substring(0,idx);
                val = itm.substring(idx+1);
                if("font".equals(key))
                   cTiny.setLegendFontFace(val);
                else if("font-size".equals(key))
                   cTiny.setLegendFontSize(Float.parseFloat(val));
            }
        }

        String fontName = null;
        Float fontSize = null;
        // Title font and size are applied only together with chart-title and only when the title
        // is kept.
        if(delete && tag.containsAttribute("format-title")){
            val = tag.getAttribute("format-title");
            StringTokenizer st = new StringTokenizer(val, ";");
            while(st.hasMoreTokens()){
                String itm = st.nextToken();
                int idx = itm.indexOf(':');
                if(idx == -1 || itm.length() - 1 == idx){
                    Diagnostics.throwIfDebug();
                    continue;
                }
                String key = itm.substring(0,idx);
                val = itm.substring(idx+1);
                if("font".equals(key))
                   fontName = val;
                else if("font-size".equals(key))
                   fontSize = new Float(val);
            }
        }
        if (delete && tag.containsAttribute("chart-title"))
            cTiny.setChartTitle(tag.getAttribute("chart-title"), fontName, fontSize);

        // Colors are stored as "0x" plus hex; substring(2) strips the prefix, so
        // "line-color:0x000000" gives "000000". line-width must be an integer.
        if(tag.containsAttribute("format-background")){
            val = tag.getAttribute("format-background");
            StringTokenizer st = new StringTokenizer(val, ";");
            while(st.hasMoreTokens()){
                String itm = st.nextToken();
                int idx = itm.indexOf(':');
                if(idx == -1 || itm.length() - 1 == idx){
                    Diagnostics.throwIfDebug();
                    continue;
                }
                String key = itm.substring(0,idx);
                val = itm.substring(idx+1);
                if("line-width".equals(key))
                    cTiny.setBorderThickness(Integer.parseInt(val));
                else if("line-color".equals(key))
                    cTiny.setBorderColor(val.substring(2));
                else if("graph-color-start".equals(key))
                    cTiny.setBackgroundColor(val.substring(2));
            }
        }

        if(tag.containsAttribute("format-plot")){
            val = tag.getAttribute("format-plot");
            StringTokenizer st = new StringTokenizer(val, ";");
            while(st.hasMoreTokens()){
                String itm = st.nextToken();
                int idx = itm.indexOf(':');
                if(idx == -1 || itm.length() - 1 == idx){
                    Diagnostics.throwIfDebug();
                    continue;
                }
                String key = itm.substring(0,idx);
                val = itm.substring(idx+1);
                if("graph-color-start".equals(key))
                    cTiny.setPlotBackgroundColor(val.substring(2));
            }
        }

        // Pie and doughnut graphs have no axes. The three logical axes map to attribute index 0,
        // 1, 2 in both orientations. Non-bar charts use axPos b, l and r; horizontal bars put X on
        // l, left on b and right on t. For example a bar chart's "right" axis uses axPos t and
        // index 2.
        if (!tag.isPie(0) && !tag.isDoughnut(0)) {
            boolean isBar = tag.isBar(0);
            String[] axes = new String[]{"X", "left", "right"};
            for (int i = 0; i < axes.length; ++i) {
                String axPos;
                int index;
                if (!isBar){
                    if("left".equals(axes[i]))
                        axPos = AXIS_LEFT;
                    else if("right".equals(axes[i]))
                        axPos = AXIS_RIGHT;
                    else
                        axPos = AXIS_BOTTOM;
                    index = AXIS_BOTTOM.equals(axPos) ? 0 : (AXIS_LEFT.equals(axPos) ? 1 : 2);
                }
                else{
                    if("left".equals(axes[i]))
                        axPos = AXIS_BOTTOM;
                    else if("right".equals(axes[i]))
                        axPos = AXIS_TOP;
                    else
                        axPos = AXIS_LEFT;
                    index = AXIS_LEFT.equals(axPos) ? 0 : (AXIS_BOTTOM.equals(axPos) ? 1 : 2);
                }
                String key = BaseTag.indexProperty("layout-axis{0}-number", index);
                if(tag.containsAttribute(key)){
                    val = tag.getAttribute(key);
                    String format = "General";
                    int formatPos = val.indexOf("format:");
                    if(formatPos != -1){
                        // Undoes the escaping from reading: "#,##0~-#,##0" becomes "#,##0;-#,##0".
                        // Without a format entry the axis gets "General".
                        format = val.substring(formatPos + 7, val.indexOf(';', formatPos));
                        format = format.replace('~', ';');
                        format = format.replace('^', ':');
                    }
                    cTiny.setAxisFormatCode(axPos, format);
                }
                // As with the chart title, true means the axis title is kept; "title:none" sets it
                // false.
                boolean deleteTitle = true;
                key = BaseTag.indexProperty("layout-axis{0}-options", index);
                if(tag.containsAttribute(key)){
                    TinyChartML.ScaleSettings ss = null;
                    val = tag.getAttribute(key);
                    StringTokenizer st = new StringTokenizer(val, ";");
                    while(st.hasMoreTokens()){
                        String itm = st.nextToken();
                        int idx = itm.indexOf(':');
                        if(idx == -1 || itm.length() - 1 == idx){
                            Diagnostics.throwIfDebug();
                            continue;
                        }
                        String keyS = itm.substring(0,idx);
                        val = itm.substring(idx+1);
                        if("grid".equals(keyS))
                            cTiny.setGridLinesOnOff(axPos, "both".equals(val) || "major".equals(val), "both".equals(val) || "minor".equals(val));
                        else if("title".equals(keyS))
                            deleteTitle = !"none".equals(val);
                        else if("min".equals(keyS)){
                            if(ss == null)
                                ss = new TinyChartML.ScaleSettings();
                            // min and max are read per the tag's data type: dates as yyyy-MM-dd,
                            // or with a T time part; numbers as doubles. For other types the scale
                            // settings are still created but no bound is set.
                            String dataType = tag.getDataType(index);
                            if("date".equals(dataType)){
                                try{
                                    ss.setMinDate(new SimpleDateFormat(val.indexOf('T') < 0 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss").parse(val));
                                }catch(ParseException ex){
                                    throw new RuntimeException(ex);
                                }
                            }else if("number".equals(dataType)){
                                ss.setMinNum(Double.parseDouble(val));
                            }
                        }else if("max".equals(keyS)){
                            if(ss == null)
                                ss = new TinyChartML.ScaleSettings();
                            String dataType = tag.getDataType(index);
                            if("date".equals(dataType)){
                                try{
                                    ss.setMaxDate(new SimpleDateFormat(val.indexOf('T') < 0 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss").parse(val));
                                }catch(ParseException ex){
                                    throw new RuntimeException(ex);
                                }
                            }else if("number".equals(dataType)){
                                ss.setMaxNum(Double.parseDouble(val));
                            }
                        }else if("major".equals(keyS)){
                            if(ss == null)
                                ss = new TinyChartML.ScaleSettings();
                            ss.setMajorInc(Double.parseDouble(val));
                        }else if("minor".equals(keyS)){
                            if(ss == null)
                                ss = new TinyChartML.ScaleSettings();
                            ss.setMinorInc(Double.parseDouble(val));
                        }else if("majorUnits".equals(keyS)){
                            if(ss == null)
                                ss = new TinyChartML.ScaleSettings();
                            ss.setMajorIncDateUnit(val);
                        }else if("minorUnits".equals(keyS)){
                            if(ss == null)
                                ss = new TinyChartML.ScaleSettings();
                            ss.setMinorIncDateUnit(val);
                        }
                    }
                    // The axis scale is written only when at least one scale key was present.
                    if(ss != null)
                        cTiny.setAxisScale(axPos, ss);
                }


                key = BaseTag.indexProperty("format-axis{0}", index);
                if(tag.containsAttribute(key)){
                    val = tag.getAttribute(key);
                    StringTokenizer st = new StringTokenizer(val, ";");
                    while(st.hasMoreTokens()){
                        String itm = st.nextToken();
                        int idx = itm.indexOf(':');
                        if(idx == -1 || itm.length() - 1 == idx){
                            Diagnostics.throwIfDebug();
                            continue;
                        }
                        String keyS = itm.substring(0,idx);
                        val = itm.substring(idx+1);
                        if("font".equals(keyS))
                            cTiny.setAxisFontFace(axPos, val);
                        else if("font-color".equals(keyS))
                            cTiny.setAxisFontColor(axPos, val.substring(2));
                        else if("font-size".equals(keyS))
                            cTiny.setAxisFontSize(axPos, Float.parseFloat(val));
                    }
                }

                key = BaseTag.indexProperty("label-axis{0}", index);
                if (deleteTitle && tag.containsAttribute(key)){
                    cTiny.setAxisTitle(axPos, tag.getAttribute(key));
                }
                key = BaseTag.indexProperty("format-axis{0}-label", index);
                if(tag.containsAttribute(key)){
                    val = tag.getAttribute(key);
                    StringTokenizer st = new StringTokenizer(val, ";");
                    while(st.hasMoreTokens()){
                        String itm = st.nextToken();
                        int idx = itm.indexOf(':');
                        if(idx == -1 || itm.length() - 1 == idx){
                            Diagnostics.throwIfDebug();
                            continue;
                        }
                        String keyS = itm.substring(0,idx);
                        val = itm.substring(idx+1);
                        if("font".equals(keyS))
                            cTiny.setAxisTitleFontFace(axPos, val);
                        else if("font-size".equals(keyS))
                            cTiny.setAxisTitleFontSize(axPos, Float.parseFloat(val));
                    }
                }
            }
        }
        // A fresh label setting is built for each graph. The number attribute sets which fields
        // show, and the option attribute then applies them; without an option attribute they are
        // never applied.
        int c = tag.getNumGraphs();
        for (int i = 0; i < c; ++i) {
            TinyChartML.DataLabelSettings dls = new TinyChartML.DataLabelSettings();
            String key = BaseTag.indexProperty("graph{0}-data-label-number", i);
            if(tag.containsAttribute(key)){
                val = tag.getAttribute(key);
                StringTokenizer st = new StringTokenizer(val, ";");
                while(st.hasMoreTokens()){
                    String itm = st.nextToken();
                    int idx = itm.indexOf(':');
                    if(idx == -1 || itm.length() - 1 == idx){
                        Diagnostics.throwIfDebug();
                        continue;
                    }
                    String keyS = itm.substring(0,idx);
                    val = itm.substring(idx+1);
                    if("text".equals(keyS)){
                        // Only {V}, {C}, {%} and {S} set flags. With more than one, the separator
                        // is the text between the first '}' and the next '{', so "{C}, {V}" gives
                        // ", ".
                        val = val.replace('~', ';');
                        val = val.replace('^', ':');
                        int shownCount = 0;
                        if(StringUtils2.containsSubstring(val, "{V}")){
                            dls.setShowVal(true);
                            shownCount++;
                        }
                        if(StringUtils2.containsSubstring(val, "{C}")){
                            dls.setShowCategory(true);
                            shownCount++;
                        }
                        if(StringUtils2.containsSubstring(val, "{%}")){
                            dls.setShowPercent(true);
                            shownCount++;
                        }
                        if(StringUtils2.containsSubstring(val, "{S}")){
                            dls.setShowSeries(true);
                            shownCount++;
                        }
                        if(shownCount > 1){
                            int nextStart = val.indexOf('}');
                            dls.setSeparator(val.substring(nextStart + 1, val.indexOf('{', nextStart)));
                        }
                    }
                }
            }
            key = BaseTag.indexProperty("graph{0}-data-label-option", i);
            if(tag.containsAttribute(key)){
                val = tag.getAttribute(key);
                StringTokenizer st = new StringTokenizer(val, ";");
                while(st.hasMoreTokens()){
                    String itm = st.nextToken();
                    int idx = itm.indexOf(':');
                    if(idx == -1 || itm.length() - 1 == idx){
                        Diagnostics.throwIfDebug();
                        continue;
                    }
                    String keyS = itm.substring(0,idx);
                    val = itm.substring(idx+1);
                    if("label".equals(keyS)){
                        // "label:none" turns labels off for the graph and skips the rest of that
                        // token.
                        if("none".equals(val)){
                            cTiny.turnOffDataLabels(tag.chartBaseType(i), tag.chartSubtype(i), tag.getAxisSide(i));
                            continue;
                        }
                        if(LABEL_POS_CODES.containsKey(val))
                            dls.setLabelPos((String)LABEL_POS_CODES.get(val));
                        else
                            dls.setLabelPos(LABEL_BEST_FIT);
                        String t = tag.chartBaseType(i);
                        String axesSide = tag.getAxisSide(i);
                        String aLabelSide;
                        // The axis code passed with the labels follows the orientation rule above:
                        // bars use b or t, other types l or r, by the graph's axis side.
                        if ("bar".equals(t))
                            aLabelSide = "left".equals(axesSide) ? AXIS_BOTTOM : AXIS_TOP;
                        else
                            aLabelSide = "left".equals(axesSide) ? AXIS_LEFT : AXIS_RIGHT;

                        cTiny.setDataLabels(t, tag.chartSubtype(i), aLabelSide, dls);
                    }
                }
            }
            key = BaseTag.indexProperty("format-graph{0}", i);
            if(tag.containsAttribute(key)){
                val = tag.getAttribute(key);
                StringTokenizer st = new StringTokenizer(val, ";");
                while(st.hasMoreTokens()){
                    String itm = st.nextToken();
                    int idx = itm.indexOf(':');
                    if(idx == -1 || itm.length() - 1 == idx){
                        Diagnostics.throwIfDebug();
                        continue;
                    }
                    String keyS = itm.substring(0,idx);
                    val = itm.substring(idx+1);
                    // Overlap and gap width apply to bar and column graphs only; other graphs
                    // ignore them.
                    if("series-overlap".equals(keyS)){
                        if(!tag.isBar(i) && !tag.isColumn(i))
                            continue;
                        String t = tag.chartBaseType(i);
                        String axesSide = tag.getAxisSide(i);
                        String aLabelSide;
                        if ("bar".equals(t))
                            aLabelSide = "left".equals(axesSide) ? AXIS_BOTTOM : AXIS_TOP;
                        else
                            aLabelSide = "left".equals(axesSide) ? AXIS_LEFT : AXIS_RIGHT;
                        cTiny.setBarOverlap(t, aLabelSide, val);
                    }else if("gap-width".equals(keyS)){
                        if(tag.isBar(i) || tag.isColumn(i)){
                            String t = tag.chartBaseType(i);
                            String axesSide = tag.getAxisSide(i);
                            String aLabelSide;
                            if ("bar".equals(t))
                                aLabelSide = "left".equals(axesSide) ? AXIS_BOTTOM : AXIS_TOP;
                            else
                                aLabelSide = "left".equals(axesSide) ? AXIS_LEFT : AXIS_RIGHT;
                            cTiny.setBarGapWidth(t, aLabelSide, val);
                        }
                    }
                }
            }
        }

        // si counts series across all graphs, matching the format-column{n} numbering. Besides
        // coloring, the hex after "0x" is also stored on the series source, line color as subtitle
        // and fill color as title.
        int si = 0;
        for (int i = 0; i < data.graphs().length; ++i) {
            for (Iterator j = data.graphs()[i].getSeries(); j.hasNext();) {
                ChartSeriesSource newdata = (ChartSeriesSource) j.next();
                String key = BaseTag.indexProperty("format-column{0}", si);
                if(tag.containsAttribute(key)){
                    val = tag.getAttribute(key);
                    StringTokenizer st = new StringTokenizer(val, ";");
                    while(st.hasMoreTokens()){
                        String itm = st.nextToken();
                        int idx = itm.indexOf(':');
                        if(idx == -1 || itm.length() - 1 == idx){
                            Diagnostics.throwIfDebug();
                            continue;
                        }
                        String keyS = itm.substring(0,idx);
                        val = itm.substring(idx+1);

                        if("line-color".equals(keyS)){
                            val = val.substring(val.indexOf("0x") + 2);
                            newdata.setSubtitle(val);
                            cTiny.setSeriesLineColor(si, val);
                        } else if("graph-color-start".equals(keyS)){
                            val = val.substring(val.indexOf("0x") + 2);
                            newdata.setTitle(val);
                            cTiny.setSeriesFillColor(si, val);
                        }
                    }
                }
                si++;
            }
        }

        String str = cTiny.buildString();
        ChartPart part = new ChartPart();
        part.setName(str);

        return part;
    }

    /**
     * @param args command line arguments: input chart xml file and output file
     * @throws Exception on any error
     */
    public static void main(String[] args) throws Exception {
        // Runs the build with debug diagnostics on.
        Diagnostics.setDebug(true);

        if (args.length != 2) {
            System.out.println("usage: xml_in xml_out");
            return;
        }

        //template
        BufferedReader in = new BufferedReader(new FileReader(args[0]));
        StringBuffer sb = new StringBuffer();
        String str;
        String newline = System.getProperty("line.separator");
        while ((str = in.readLine()) != null) {
            sb.append(new String(str.getBytes(), "UTF-8"));
            sb.append(newline);
        }

        Map attrs = new HashMap();
        attrs.put("graph0-type", "column:clustered");
        // Builds a one-graph clustered column chart from sample data at version 14 over the given
        // template and writes it as UTF-8.
        String result = buildChartXml(sb.toString(), new ChartTag(attrs, true, false), new SampleChartDataSet("column:clustered"), 14);

        Writer fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1]), "UTF8"));
        fw.write(result);
        fw.close();
    }

    /**
     * Position, type name and element of one chart element found in the plot area; index is its
     * child position at collection time, used by planCharts as the insert point.
     */
    public static class SeriesInfo {
        private int index;
        private String typeName;
        private XmlElement2 element;

        private SeriesInfo(int index, String typeName, XmlElement2 element) {
            this.index = index;
            this.typeName = typeName;
            this.element = element;
        }

        public int index() {
            return index;
        }

        public String typeName() {
            return typeName;
        }

        public XmlElement2 element() {
            return element;
        }
    }

    /**
     * attributes lists settings children that may come before c:ser, requiredChildren the data
     * children written per column, in column order.
     */
    private static class ChartTypeSpec {
        String[] attributes;
        String elementName;
        String[] requiredChildren;
        String[] optionalChildren;

        ChartTypeSpec(String[] attributes, String elementName, String[] requiredChildren, String[] optionalChildren) {
            this.attributes = attributes;
            this.elementName = elementName;
            this.requiredChildren = requiredChildren;
            this.optionalChildren = optionalChildren;
        }
    }

    /**
     * Fluent builder: setters return this, build checks inputs and runs once. The removed-series
     * and removed-point counters are not reset between builds, so a fresh builder gives exact
     * counts.
     */
    public static class ChartBuilder {

        private String xml;
        private ChartTag tag;
        private ChartDataSet dataSet;
        private int version;
        private XmlDocument document;
        /**
         * 0, the default, turns trimming off.
         */
        private int maxPoints;
        private int removedPoints;
        private int removedSeries;

        public ChartBuilder setXml(String xml) {
            this.xml = xml;
            return this;
        }

        public ChartBuilder setTag(ChartTag tag) {
            this.tag = tag;
            return this;
        }

        public ChartBuilder setDataSet(ChartDataSet dataSet) {
            this.dataSet = dataSet;
            return this;
        }

        public ChartBuilder setVersion(int version) {
            this.version = version;
            return this;
        }

        public ChartBuilder setMaxPoints(int maxPoints) {
            this.maxPoints = maxPoints;
            return this;
        }

        public BuildResult build() throws TinyException, IOException, DataSourceException {
            // Template XML, tag and data set are required; a negative point limit is rejected.
            if (xml == null || xml.length() == 0) {
                throw new IllegalArgumentException("Chart xml input is required");
            }
            if (tag == null) {
                throw new NullPointerException("ChartTag is required");
            }
            if (dataSet == null) {
                throw new NullPointerException("ChartData is required");
            }
            if (maxPoints < 0) {
                throw new NullPointerException("MaxPoint limit must be non-zero");
            }

            return run();
        }

        private BuildResult run() throws TinyException, IOException, DataSourceException {
            // setDate1904 runs before isDate1904 reads the flag, and alignment runs before sorting
            // so inserted points are sorted too. planCharts needs the finished graphs, since
            // layouts read column metadata filled by buildGraphs.
            document = parseTemplate();
            setDate1904(version, document);

            GraphData[] dataList = buildGraphs(dataSet, isDate1904(document, version));
            alignSeriesCategories(dataList);
            if (tag.isDateBased()) {
                sortAllSeries(dataList);
            }
            List plans = planCharts(document, dataList);

            // A data-set title replaces the template title: runs after the first are detached and
            // the first run's text is set.
            if (dataSet.getChartTitle() != null && dataSet.getChartTitle().length() > 0) {
                XmlElement2 rich = (XmlElement2) document.selectNodeWithNamespaces("c", NS_CHART, "/c:chartSpace/c:chart/c:title/c:tx/c:rich");
                if (rich != null) {
                    XmlNodeList runs = rich.selectNodesWithNamespaces("a", NS_DRAWINGML_MAIN, ".//a:r");
                    // keep only the first run of the title
                    boolean first = true;
                    for (Iterator i = runs.iterator(); i.hasNext(); ) {
                        if (first) {
                            first = false;
                            i.next();
                            continue;
                        }
                        ((XmlElement2) i.next()).detach();
                    }
                    XmlElement2 text = (XmlElement2) rich.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "./a:p/a:r/a:t");
                    if (text != null) {
                        text.setText(dataSet.getChartTitle());
                    }
                }
            }
            // Axis titles are applied to catAx titles on bottom, left and right, when the template
            // has them.
            setAxisTitle(document, dataSet.getXAxisTitle(), 'b');
            setAxisTitle(document, dataSet.getYAxisTitle(), 'l');
            setAxisTitle(document, dataSet.getZAxisTitle(), 'r');

            // seriesIndex numbers c:idx and c:order across the whole chart; each plan's own
            // seriesIndex picks the saved format.
            int seriesIndex = 0;
            for (int g = 0; g < dataList.length; g++) {
                GraphData gd = dataList[g];
                ChartPlan plan = (ChartPlan) plans.get(g);
                XmlElement2 chartElement = plan.chartElement;
                ChartTypeSpec spec = (ChartTypeSpec) CHART_TYPE_SPECS.get(chartElement.getName());
                if (spec == null) {
                    continue;
                }
                Diagnostics.throwIfDebugWhen(chartElement.getName().equals(AREA_3D_CHART));
                Diagnostics.throwIfDebugWhen(chartElement.getName().equals(STOCK_CHART));
                Diagnostics.throwIfDebugWhen(chartElement.getName().equals(SURFACE_3D_CHART));
                Diagnostics.throwIfDebugWhen(chartElement.getName().equals(SURFACE_CHART));

                // series go after the leading settings elements of the chart element
                int insertAt = 0;
                // Counts leading children until one is neither a c:ser nor listed in
                // spec.attributes. For a barChart holding barDir, grouping, varyColors, gapWidth
                // and two axId, insertAt is 3, so series go before gapWidth.
                for (Iterator i = chartElement.selectNodesWithNamespaces("c", NS_CHART, "./*").iterator(); i.hasNext(); ) {
                    XmlElement2 child = (XmlElement2) i.next();
                    if (!child.getName().equals("ser")) {
                        boolean known = false;
                        for (int a = 0; a < spec.attributes.length; a++) {
                            if (spec.attributes[a].equals(child.getName())) {
                                known = true;
                                break;
                            }
                        }
                        if (!known) {
                            break;
                        }
                    }
                    insertAt++;
                }

                for (SeriesData sd : gd.series) {
                    XmlElement2 ser = chartElement.insertChild(insertAt, NS_CHART, "c:ser");
                    ser.addChild(NS_CHART, "c:idx").addAttribute2("val", Integer.toString(seriesIndex));
                    ser.addChild(NS_CHART, "c:order").addAttribute2("val", Integer.toString(seriesIndex));
                    // The series name is written as a literal; a null subtitle becomes an empty
                    // string.
                    ser.addChild(NS_CHART, "c:tx").addChild(NS_CHART, "c:v").setText(sd.subtitle == null ? "" : sd.subtitle);
                    if (ChartTag.isExploded(gd.getTypeKey())) {
                        ser.addChild(NS_CHART, "c:explosion").addAttribute2("val", "25");
                    }
                    // The format from the old series at the same position is reattached; without
                    // one, "line:standard" graphs get marker symbol none.
                    if (plan.seriesIndex < plan.seriesFormats.size()) {
                        SeriesFormat format = (SeriesFormat) plan.seriesFormats.get(plan.seriesIndex);
                        if (format.shapeProps != null) {
                            ser.appendChild(format.shapeProps);
                        }
                        if (format.marker != null) {
                            ser.appendChild(format.marker);
                        }
                        if (format.invertIfNegative != null) {
                            ser.appendChild(format.invertIfNegative);
                        }
                        if (format.dataPoints != null) {
                            for (Iterator i = format.dataPoints.iterator(); i.hasNext(); ) {
                                ser.appendChild((XmlElement2) i.next());
                            }
                        }
                        if (format.dataLabels != null) {
                            ser.appendChild(format.dataLabels);
                        }
                    } else if ("line:standard".equals(gd.getTypeKey())) {
                        ser.addChild(NS_CHART, "c:marker").addChild(NS_CHART, "c:symbol").addAttribute2("val", "none");
                    }
                    // Markers-only scatter series get a:ln/a:noFill, the same mark planCharts
                    // looks for to match such an element next time.
                    if ("xy:markers".equals(gd.getTypeKey())) {
                        XmlElement2 spPr = (XmlElement2) ser.selectNodeWithNamespaces("c", NS_CHART, "c:spPr");
                        if (spPr == null) {
                            spPr = ser.addChild(NS_CHART, "c:spPr");
                        }
                        XmlElement2 ln = (XmlElement2) spPr.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "a:ln");
                        if (ln == null) {
                            ln = spPr.addChild(NS_DRAWINGML_MAIN, "a:ln");
                        }
                        if (ln.selectNodeWithNamespaces("a", NS_DRAWINGML_MAIN, "a:noFill") == null) {
                            ln.addChild(NS_DRAWINGML_MAIN, "a:noFill");
                        }
                    }
                    // For marker-off types, a series without its own marker gets symbol none when
                    // the chart element's marker val is "0".
                    if (ChartTag.isMarkersOffType(gd.getBaseType(), gd.getSubtype()) && ser.selectNodeWithNamespaces("c", NS_CHART, "c:marker") == null) {
                        XmlElement2 chartMarker = (XmlElement2) chartElement.selectNodeWithNamespaces("c", NS_CHART, "c:marker");
                        if (chartMarker != null && chartMarker.readAttribute("val").equals("0")) {
                            ser.addChild(NS_CHART, "c:marker").addChild(NS_CHART, "c:symbol").addAttribute2("val", "none");
                        }
                    }
                    // Plus and minus errors are written as custom literals with one c:pt per
                    // point; every point then needs both errors, since they are unboxed into
                    // double arrays.
                    if (sd.hasErrorBars()) {
                        XmlElement2 errBars = ser.addChild(NS_CHART, "c:errBars");
                        errBars.addChild(NS_CHART, "c:errBarType").addAttribute2("val", "both");
                        errBars.addChild(NS_CHART, "c:errValType").addAttribute2("val", "cust");
                        errBars.addChild(NS_CHART, "c:noEndCap").addAttribute2("val", "0");
                        XmlElement2 plus = errBars.addChild(NS_CHART, "c:plus").addChild(NS_CHART, "c:numLit");
                        plus.addChild(NS_CHART, "c:formatCode").setText("General");
                        double[] plusErrors = sd.getPlusErrors();
                        plus.addChild(NS_CHART, "c:ptCount").addAttribute2("val", "" + plusErrors.length);
                        for (int p = 0; p < plusErrors.length; p++) {
                            XmlElement2 pt = plus.addChild(NS_CHART, "c:pt");
                            pt.addAttribute2("idx", "" + p);
                            pt.addChild(NS_CHART, "c:v").setText("" + plusErrors[p]);
                        }
                        XmlElement2 minus = errBars.addChild(NS_CHART, "c:minus").addChild(NS_CHART, "c:numLit");
                        minus.addChild(NS_CHART, "c:formatCode").setText("General");
                        double[] minusErrors = sd.getMinusErrors();
                        minus.addChild(NS_CHART, "c:ptCount").addAttribute2("val", "" + minusErrors.length);
                        for (int p = 0; p < minusErrors.length; p++) {
                            XmlElement2 pt = minus.addChild(NS_CHART, "c:pt");
                            pt.addAttribute2("idx", "" + p);
                            pt.addChild(NS_CHART, "c:v").setText("" + minusErrors[p]);
                        }
                    }
                    // Column col becomes spec.requiredChildren[col], so col must stay below that
                    // array's length. Columns with null metadata are skipped.
                    for (int col = 0; col < gd.columnCount; col++) {
                        ColumnMeta meta = gd.columnMeta[col];
                        if (meta != null) {
                            XmlElement2 dataElem = ser.addChild(NS_CHART, spec.requiredChildren[col]);
                            XmlElement2 lit;
                            switch (meta.getType()) {
                                case 0:
                                case 2:
                                    Diagnostics.throwIfDebugWhen(meta.getType() == 0);
                                    lit = dataElem.addChild(NS_CHART, "c:strLit");
                                    break;
                                case 1:
                                    lit = dataElem.addChild(NS_CHART, "c:numLit");
                                    lit.addChild(NS_CHART, "c:formatCode").setText("General");
                                    break;
                                case 3:
                                    lit = dataElem.addChild(NS_CHART, "c:numLit");
                                    lit.addChild(NS_CHART, "c:formatCode").setText("m/d/yyyy");
                                    break;
                                default:
                                    throw new RuntimeException("unknown data type " + meta.getType());
                            }
                            // ptCount equals the series' point count, and a null cell is written
                            // as "#N/A" instead of being left out.
                            int count = sd.size();
                            lit.addChild(NS_CHART, "c:ptCount").addAttribute2("val", Integer.toString(count));
                            for (int p = 0; p < sd.size(); p++) {
                                String cat = sd.getPoint(p).categories[col];
                                if (cat != null) {
                                    lit.addChild(NS_CHART, "c:pt").addAttribute2("idx", Integer.toString(p))
                                            .addChild(NS_CHART, "c:v").setText(cat);
                                } else {
                                    lit.addChild(NS_CHART, "c:pt").addAttribute2("idx", Integer.toString(p))
                                            .addChild(NS_CHART, "c:v").setText("#N/A");
                                }
                            }
                        }
                    }
                    // A saved smooth element is reattached; without one, line and scatter series
                    // get smooth 0.
                    if (plan.seriesIndex < plan.seriesFormats.size()) {
                        SeriesFormat format = (SeriesFormat) plan.seriesFormats.get(plan.seriesIndex);
                        if (format.smooth != null) {
                            ser.appendChild(format.smooth);
                        } else {
                            String baseType = gd.getBaseType();
                            if ("line".equals(baseType) || "xy".equals(baseType)) {
                                ser.addChild(NS_CHART, "c:smooth").addAttribute2("val", "0");
                            }
                        }
                    }
                    // Line and scatter series still lacking smooth copy a chart-level smooth of 0.
                    if (("line".equals(gd.getBaseType()) || "xy".equals(gd.getBaseType())) && ser.selectNodeWithNamespaces("c", NS_CHART, "c:smooth") == null) {
                        XmlElement2 chartSmooth = (XmlElement2) chartElement.selectNodeWithNamespaces("c", NS_CHART, "c:smooth");
                        if (chartSmooth != null && chartSmooth.readAttribute("val").equals("0")) {
                            ser.addChild(NS_CHART, "c:smooth").addAttribute2("val", "0");
                        }
                    }
                    // Scatter series end with smooth set from ChartTag.isSmoothScatter, overriding
                    // anything placed above.
                    if ("xy".equals(gd.getBaseType())) {
                        XmlElement2 smooth = (XmlElement2) ser.selectNodeWithNamespaces("c", NS_CHART, "c:smooth");
                        if (smooth == null) {
                            smooth = ser.addChild(NS_CHART, "c:smooth");
                        }
                        if (smooth.hasAttribute("val")) {
                            smooth.removeAttribute("val");
                        }
                        if (ChartTag.isSmoothScatter(gd.getBaseType(), gd.getSubtype())) {
                            smooth.addAttribute2("val", "1");
                        } else {
                            smooth.addAttribute2("val", "0");
                        }
                    }
                    // Advancing insertAt keeps series in data order.
                    insertAt++;
                    seriesIndex++;
                    plan.seriesIndex++;
                }
            }
            if (maxPoints > 0) {
                trimToMaxPoints();
            }
            return new BuildResult(document, removedSeries, removedPoints);
        }

        /**
         * Walks the document depth-first with a stack and counts every c:pt against the last c:ser
         * popped; pt nodes themselves are not descended into. When the total exceeds maxPoints,
         * whole series are detached in HashMap key order until the excess is gone. For example
         * three series of 40 points with limit 100: 20 over, one series removed, removedPoints 40.
         */
        private void trimToMaxPoints() throws TinyException {
            Stack stack = new Stack();
            Map points = new HashMap();
            int pointCount = 0;

            stack.add(document.getRoot());
            XmlNode pointParent = null;
            while (!stack.isEmpty()) {
                XmlNode node = (XmlNode) stack.pop();
                if (node.getName().equals("ser")) {
                    pointParent = node;
                }
                for (Iterator i = node.getChildren().iterator(); i.hasNext(); ) {
                    XmlNode child = (XmlNode) i.next();
                    if (child.getName().equals("pt")) {
                        List list = (List)points.get(pointParent);
                        if (list == null) {
                            list = new ArrayList();
                            points.put(pointParent, list);
                        }
                        list.add((XmlElement2) pointParent);
                        ++pointCount;
                        continue;
                    }
                    stack.add(child);
                }
            }
            int pointsOverLimit = pointCount - maxPoints;
            if (pointsOverLimit <= 0) {
                return;
            }
            List pointParents = new ArrayList(points.keySet());
            for (int i = 0; i < pointParents.size(); ++i) {
                XmlNode node = (XmlNode) pointParents.get(i);
                List pt = (List)points.get(node);
                node.detach();
                pointsOverLimit -= pt.size();
                ++removedSeries;
                removedPoints += pt.size();
                if (pointsOverLimit <= 0) {
                    break;
                }
            }
        }

        /**
         * The template is parsed from its UTF-8 bytes.
         */
        private XmlDocument parseTemplate() throws TinyException, IOException {
            return XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
        }
    }

    /**
     * The built document plus the series and point counts removed by trimming.
     */
    public static class BuildResult {
        public final XmlDocument document;
        public final int removedSeries;
        public final int removedPoints;

        public BuildResult(XmlDocument document, int removedSeries, int removedPoints) {
            this.document = document;
            this.removedSeries = removedSeries;
            this.removedPoints = removedPoints;
        }
    }

    /**
     * Axis layout for scatter and bubble: slot 0 is the X value axis, slot 1 the Y value axis. It
     * keeps their ids, c:axPos codes and whether each id names an axis already present.
     */
    private static class XyAxisLayout extends AxisLayout {
        private static final int AXIS_COUNT = 2;
        protected static final int FIRST_AXIS = 0;
        protected static final int SECOND_AXIS = 1;
        protected String[] axisIds = new String[AXIS_COUNT];
        protected ColumnMeta[] columnMeta;
        protected String[] axisPositions = new String[AXIS_COUNT];
        protected boolean[] existingAxis = new boolean[AXIS_COUNT];

        public XyAxisLayout() {
            super();
        }

        public XyAxisLayout(ColumnMeta[] columnMeta, String p1, String p2) {
            super();
            configure(columnMeta, p1, p2);
        }

        /**
         * columnMeta is the GraphData array itself, which buildGraphs fills later, so layouts see
         * the metadata by planCharts time.
         */
        public void configure(ColumnMeta[] columnMeta, String p1, String p2) {
            this.columnMeta = columnMeta;
            this.axisPositions[FIRST_AXIS] = p1;
            this.axisPositions[SECOND_AXIS] = p2;
        }

        @Override
        public void readAxes(XmlElement2 plotElem, XmlElement2 chartElem, List unclaimedAxisIds) {
            // The first c:axId is X and the second Y; the element must have two. A compatible axis
            // is claimed: its id is kept as existing and removed from unclaimedAxisIds, so planCharts
            // keeps it. A position left null is filled from the axis' own axPos.
            Iterator i = chartElem.selectNodesWithNamespaces("c", NS_CHART, "./c:axId").iterator();
            // The element must carry two c:axId children, X first; a compatible existing axis is
            // claimed and its id taken out of unclaimedAxisIds so planCharts keeps it.
            String valId1 = ((XmlElement2) i.next()).readAttribute("val");
            XmlElement2 valEl1 = (XmlElement2)plotElem.selectNodeWithNamespaces("c", NS_CHART, "./*[c:axId/@val='" + valId1 + "' and c:axPos]");
            if (isAxisCompatible(FIRST_AXIS, valEl1, ArrayUtils2.isTooShort(columnMeta, 1) ? null : columnMeta[0], axisPositions)) {
                axisIds[FIRST_AXIS] = valId1;
                this.existingAxis[FIRST_AXIS] = true;
                if (this.axisPositions[FIRST_AXIS] == null) {
                    String axPos = ((XmlElement2)valEl1.selectNodeWithNamespaces("c", NS_CHART, "c:axPos")).readAttribute("val");
                    this.axisPositions[FIRST_AXIS] = axPos;
                }
                if(unclaimedAxisIds != null && unclaimedAxisIds.contains(axisIds[FIRST_AXIS]))
                    unclaimedAxisIds.remove(axisIds[FIRST_AXIS]);
            }
            String valId2 = ((XmlElement2) i.next()).readAttribute("val");
            XmlElement2 valEl2 = (XmlElement2)plotElem.selectNodeWithNamespaces("c", NS_CHART, "./*[c:axId/@val='" + valId2 + "' and c:axPos]");
            if (isAxisCompatible(SECOND_AXIS, valEl2, ArrayUtils2.isTooShort(columnMeta, 2) ? null : columnMeta[1], axisPositions)) {
                axisIds[SECOND_AXIS] = valId2;
                this.existingAxis[SECOND_AXIS] = true;
                if (this.axisPositions[SECOND_AXIS] == null) {
                    String axPos = ((XmlElement2)valEl2.selectNodeWithNamespaces("c", NS_CHART, "c:axPos")).readAttribute("val");
                    this.axisPositions[SECOND_AXIS] = axPos;
                }
                if(unclaimedAxisIds != null && unclaimedAxisIds.contains(axisIds[SECOND_AXIS]))
                    unclaimedAxisIds.remove(axisIds[SECOND_AXIS]);
            }
        }

        @Override
        public void mergeFrom(AxisLayout source, List unclaimedAxisIds) {
            // Only XY layouts are merged; any other source is ignored.
            if (!(source instanceof XyAxisLayout))
                return;
            mergeAxis((XyAxisLayout) source, unclaimedAxisIds, AXIS_COUNT);
        }

        /**
         * Fills only empty slots whose positions agree. A source owned by another graph (used)
         * lends its id without counting as existing, so applyTo adds a new axis. A source read
         * from the template is reused and claimed.
         */
        protected void mergeAxis(XyAxisLayout source, List unclaimedAxisIds, int count) {
            for (int i = 0; i < count; ++i) {
                if (axisIds[i] == null && axisMatches(i, source)) {
                    axisIds[i] = source.axisIds[i];
                    this.existingAxis[i] = !source.isUsed();
                    if(this.existingAxis[i] && unclaimedAxisIds.contains(axisIds[i]))
                        unclaimedAxisIds.remove(axisIds[i]);
                }
            }
        }

        /**
         * Reuses existing ids and makes random ones otherwise, defaulting X to bottom and Y to
         * left. A top X or right Y axis crosses at max. When either slot already held an id, new
         * axes for such slots are added with delete 1, present but hidden. The element then gets
         * both axIds, X first.
         */
        @Override
        public void applyTo( XmlElement2 plotArea, XmlElement2 plotChart) {
            boolean primaryAxisRequired = this.axisIds[FIRST_AXIS] != null;
            boolean secondaryAxisRequired = this.axisIds[SECOND_AXIS] != null;
            boolean axisRequired = primaryAxisRequired || secondaryAxisRequired;
            String id1 = this.existingAxis[FIRST_AXIS] ? this.axisIds[FIRST_AXIS] : ChartXml.randomId();
            String id2 = this.existingAxis[SECOND_AXIS] ? this.axisIds[SECOND_AXIS] : ChartXml.randomId();
            String pos1 = axisPositions[FIRST_AXIS] == null ? AXIS_BOTTOM : axisPositions[FIRST_AXIS];
            String pos2 = axisPositions[SECOND_AXIS] == null ? AXIS_LEFT : axisPositions[SECOND_AXIS];
            boolean crossesMax1 = AXIS_TOP.equals(pos1);
            boolean crossesMax2 = AXIS_RIGHT.equals(pos2);
            if (axisRequired) {
                if (!this.existingAxis[SECOND_AXIS]) {
                    ChartXml.addAxis( plotArea, VAL_AX, id2, id1, pos2, secondaryAxisRequired, crossesMax2);
                    this.axisIds[SECOND_AXIS] = id2;
                }
                if (!this.existingAxis[FIRST_AXIS]) {
                    ChartXml.addAxis( plotArea, VAL_AX, id1, id2, pos1, primaryAxisRequired, crossesMax1);
                    this.axisIds[FIRST_AXIS] = id1;
                }
            } else {
                if (!this.existingAxis[FIRST_AXIS]) {
                    ChartXml.addAxis( plotArea, VAL_AX, id1, id2, pos1, false, crossesMax1);
                    this.axisIds[FIRST_AXIS] = id1;
                }
                if (!this.existingAxis[SECOND_AXIS]) {
                    ChartXml.addAxis( plotArea, VAL_AX, id2, id1, pos2, false, crossesMax2);
                    this.axisIds[SECOND_AXIS] = id2;
                }
            }
            plotChart.addChild(NS_CHART, "c:axId").addAttribute2("val", id1);
            plotChart.addChild(NS_CHART, "c:axId").addAttribute2("val", id2);
        }

        /**
         * Only a valAx qualifies; its axPos must equal the slot's position, with a null on either
         * side counting as a match.
         */
        protected static boolean isAxisCompatible(int index, XmlElement2 axisElement, ColumnMeta columnMeta, String[] axisPositions) {
            String valTag = axisElement.getName();
            String pos = null;
            XmlElement2 tmp = (XmlElement2)axisElement.selectNodeWithNamespaces("c", NS_CHART,"c:axPos");
            if(tmp != null)
                pos = tmp.readAttribute("val");

            boolean posMatches1 = axisPositions[FIRST_AXIS] == null || pos == null || axisPositions[FIRST_AXIS].equals(pos);
            boolean posMatches2 = axisPositions[SECOND_AXIS] == null || pos == null || axisPositions[SECOND_AXIS].equals(pos);
            return VAL_AX.equals(valTag) && ((index == FIRST_AXIS && posMatches1) || (index == SECOND_AXIS && posMatches2));
        }

        /**
         * Positions match when equal or when either is unset.
         */
        protected boolean axisMatches(int index, XyAxisLayout source) {
            return axisPositions[index] == null || source.axisPositions[index] == null || axisPositions[index].equals(source.axisPositions[index]);
        }
    }

    /**
     * Axis layout for area, bar and line: slot 0 is the category axis (catAx or dateAx), slot 1
     * the value axis. Elements are kept so axPos and crossAx can be edited.
     */
    private static class CategoryAxisLayout extends AxisLayout {
        private static final int AXIS_COUNT = 2;
        private static final int FIRST_AXIS = 0;
        private static final int SECOND_AXIS = 1;
        private String[] axisIds = new String[AXIS_COUNT];
        private XmlElement2[] axisElements = new XmlElement2[AXIS_COUNT];
        private String[] axisPositions = new String[AXIS_COUNT];
        private ColumnMeta[] columnMeta;

        public CategoryAxisLayout() {
            super();
        }

        public CategoryAxisLayout(ColumnMeta[] columnMeta, String axisPosition1, String axisPosition2) {
            super();
            configure(columnMeta, axisPosition1, axisPosition2);
        }

        public void configure(ColumnMeta[] columnMeta, String axisPosition1, String axisPosition2) {
            this.columnMeta = columnMeta;
            axisPositions[FIRST_AXIS] = axisPosition1;
            axisPositions[SECOND_AXIS] = axisPosition2;
        }

        @Override
        public void readAxes(XmlElement2 plotArea, XmlElement2 chart, List unclaimedAxisIds) {
            // The first c:axId names the category axis and the second the value axis. Usable axes
            // are claimed and removed from unclaimedAxisIds, then each axis' crossAx is pointed at the
            // other.
            Iterator i = chart.selectNodesWithNamespaces("c", NS_CHART, "./c:axId").iterator();
            // First axId is the category axis, second the value axis; each usable one is claimed,
            // takes its position from axPos when none was set, and leaves unclaimedAxisIds.
            String catId = ((XmlElement2) i.next()).readAttribute("val");
            XmlElement2 catEl = (XmlElement2)plotArea.selectNodeWithNamespaces("c", NS_CHART, "./*[c:axId/@val='" + catId + "' and c:axPos]");
            if (isAxisUsable(catEl, FIRST_AXIS, ArrayUtils2.isTooShort(columnMeta, 1) ? null : columnMeta[0], axisPositions)) {
                axisIds[FIRST_AXIS] = catId;
                axisElements[FIRST_AXIS] = catEl;

                if (axisPositions[FIRST_AXIS] == null) {
                    XmlElement2 pos = (XmlElement2)catEl.selectNodeWithNamespaces("c", NS_CHART, "c:axPos");
                    axisPositions[FIRST_AXIS] = pos.readAttribute("val");
                }
                if(unclaimedAxisIds != null && unclaimedAxisIds.contains(axisIds[FIRST_AXIS]))
                    unclaimedAxisIds.remove(axisIds[FIRST_AXIS]);
            }
            String valId = ((XmlElement2) i.next()).readAttribute("val");
            XmlElement2 valEl = (XmlElement2)plotArea.selectNodeWithNamespaces("c", NS_CHART, "./*[c:axId/@val='" + valId + "' and c:axPos]");
            if (isAxisUsable(valEl, SECOND_AXIS, ArrayUtils2.isTooShort(columnMeta, 2) ? null : columnMeta[1], axisPositions)) {
                axisIds[SECOND_AXIS] = valId;
                axisElements[SECOND_AXIS] = valEl;
                if (axisPositions[SECOND_AXIS] == null) {
                    XmlElement2 pos = (XmlElement2)valEl.selectNodeWithNamespaces("c", NS_CHART, "c:axPos");
                    axisPositions[SECOND_AXIS] = pos.readAttribute("val");
                }
                if(unclaimedAxisIds != null && unclaimedAxisIds.contains(axisIds[SECOND_AXIS]))
                    unclaimedAxisIds.remove(axisIds[SECOND_AXIS]);
            }
            linkCrossAxes();
        }

        @Override
        public void mergeFrom(AxisLayout layout, List unclaimedAxisIds) {
            // Only category layouts are merged. A usable axis from the source overwrites the slot
            // even if set, so with several sources the last usable one wins.
            if (!(layout instanceof CategoryAxisLayout))
                return;
            CategoryAxisLayout likeLayout = (CategoryAxisLayout) layout;
            for (int i = 0; i < AXIS_COUNT; ++i) {
                if (isAxisUsable(likeLayout.axisElements[i], i, ArrayUtils2.isTooShort(columnMeta, AXIS_COUNT) ? null : columnMeta[i], this.axisPositions)) {
                    this.axisIds[i] = likeLayout.axisIds[i];
                    this.axisElements[i] = likeLayout.axisElements[i];
                    if(unclaimedAxisIds.contains(axisIds[i]))
                        unclaimedAxisIds.remove(axisIds[i]);
                }
            }
            linkCrossAxes();
        }

        /**
         * Reuses set slots and creates the rest with random ids. Horizontal bars default category
         * to left and value to bottom and rewrite reused axes' axPos to l and b; others default to
         * bottom and left. A new category axis is a dateAx for type-3 first columns, and is hidden
         * when it sits bottom with value right, or left with value top.
         */
        @Override
        public void applyTo( XmlElement2 plotArea, XmlElement2 plotChart) {
            boolean primaryAxisRequired = axisIds[FIRST_AXIS] != null;
            boolean secondaryAxisRequired = axisIds[SECOND_AXIS] != null;
            String id1 = primaryAxisRequired ? axisIds[FIRST_AXIS] : ChartXml.randomId();
            String id2 = secondaryAxisRequired ? axisIds[SECOND_AXIS] : ChartXml.randomId();
            boolean isBarChart = ChartXml.isHorizontalBar(plotChart);
            String pos1 = axisPositions[FIRST_AXIS] == null ? (isBarChart ? AXIS_LEFT : AXIS_BOTTOM) : axisPositions[FIRST_AXIS];
            String pos2 = axisPositions[SECOND_AXIS] == null ? (isBarChart ? AXIS_BOTTOM : AXIS_LEFT) : axisPositions[SECOND_AXIS];
            boolean crossesMax1 = AXIS_RIGHT.equals(pos1) || AXIS_TOP.equals(pos1);
            boolean crossesMax2 = AXIS_RIGHT.equals(pos2) || AXIS_TOP.equals(pos2);
            if (!primaryAxisRequired) {
                String catTag = CAT_AX;
                if (!ArrayUtils2.isTooShort(columnMeta, 1) && columnMeta[FIRST_AXIS].getType() == 3)
                    catTag = DATE_AX;
                axisElements[FIRST_AXIS] = ChartXml.addAxis( plotArea, catTag, id1, id2, pos1, false, crossesMax1);
                axisIds[FIRST_AXIS] = id1;
            } else if (isBarChart && axisElements[FIRST_AXIS] != null) {
                XmlElement2 axPos = (XmlElement2)axisElements[FIRST_AXIS].selectNodeWithNamespaces("c", NS_CHART, "c:axPos");
                if(axPos.hasAttribute("val"))
                    axPos.removeAttribute("val");
                axPos.addAttribute2("val", AXIS_LEFT);
            }
            if (!secondaryAxisRequired) {
                axisElements[SECOND_AXIS] = ChartXml.addAxis( plotArea, VAL_AX, id2, id1, pos2, false, crossesMax2);
                axisIds[SECOND_AXIS] = id2;
            } else if (isBarChart && axisElements[SECOND_AXIS] != null) {
                XmlElement2 axPos = (XmlElement2)axisElements[SECOND_AXIS].selectNodeWithNamespaces("c", NS_CHART, "c:axPos");
                if(axPos.hasAttribute("val"))
                    axPos.removeAttribute("val");
                axPos.addAttribute2("val", AXIS_BOTTOM);
            }
            linkCrossAxes();
            if (axisElements[FIRST_AXIS] != null && axisElements[SECOND_AXIS] != null && !primaryAxisRequired) {
                boolean hideCategoryAxis = AXIS_BOTTOM.equals(pos1) && AXIS_RIGHT.equals(pos2) || AXIS_LEFT.equals(pos1) && AXIS_TOP.equals(pos2);
                if (hideCategoryAxis) {
                    XmlElement2 delete = (XmlElement2)axisElements[FIRST_AXIS].selectNodeWithNamespaces("c", NS_CHART, "c:delete");
                    delete.removeAttribute("val");
                    delete.addAttribute2("val", "1");
                }
            }
            plotChart.addChild(NS_CHART, "c:axId").addAttribute2("val", id1);
            plotChart.addChild(NS_CHART, "c:axId").addAttribute2("val", id2);
        }

        /**
         * Points each axis' crossAx at the other's id; both axes need a crossAx child, which
         * addAxis always writes.
         */
        private void linkCrossAxes() {
            if (axisElements[FIRST_AXIS] != null && axisElements[SECOND_AXIS] != null) {
                XmlElement2 crossAx1 = (XmlElement2)axisElements[FIRST_AXIS].selectNodeWithNamespaces("c", NS_CHART, "c:crossAx");
                XmlElement2 crossAx2 = (XmlElement2)axisElements[SECOND_AXIS].selectNodeWithNamespaces("c", NS_CHART, "c:crossAx");
                crossAx1.removeAttribute("val");
                crossAx1.addAttribute2("val", axisIds[SECOND_AXIS]);
                crossAx2.removeAttribute("val");
                crossAx2.addAttribute2("val", axisIds[FIRST_AXIS]);
            }
        }

        /**
         * The value slot needs a valAx. The category slot accepts any axis when metadata is null,
         * otherwise a dateAx for type 3 or a catAx for other types. Both must agree with the
         * configured position, and null positions count as matching.
         */
        private static boolean isAxisUsable(XmlElement2 axis, int index, ColumnMeta columnMeta, String[] axisPositions) {
            String axisTag = axis.getName();
            String axPos = null;
            XmlElement2 tmp = ((XmlElement2)axis.selectNodeWithNamespaces("c", NS_CHART,"c:axPos"));

            if(tmp != null)
                axPos = tmp.readAttribute("val");

            boolean posMatches1 = axisPositions[FIRST_AXIS] == null || axPos == null || axisPositions[FIRST_AXIS].equals(axPos);
            boolean posMatches2 = axisPositions[SECOND_AXIS] == null || axPos == null || axisPositions[SECOND_AXIS].equals(axPos);
            if (index == FIRST_AXIS) {
                if (!posMatches1)
                    return false;
                if (columnMeta == null)
                    return true;
                if ("dateAx".equals(axisTag) && columnMeta.getType() == 3)
                    return true;
                if ("catAx".equals(axisTag) && columnMeta.getType() != 3)
                    return true;
                return false;
            } else { // index == SECOND_AXIS
                if (!posMatches2)
                    return false;
                return VAL_AX.equals(axisTag);
            }
        }
    }

    /**
     * Base for the two layouts; used is set by GraphData for graph-owned layouts, while layouts
     * read from the template stay unused.
     */
    private static abstract class AxisLayout {
        private boolean used;

        public abstract void readAxes(XmlElement2 plotArea, XmlElement2 chartElement, List unclaimedAxisIds);
        public abstract void mergeFrom(AxisLayout source, List unclaimedAxisIds);
        public abstract void applyTo( XmlElement2 plotArea, XmlElement2 plotChart);

        public void setUsed(boolean setval){
            used = setval;
        }

        public boolean isUsed(){
            return used;
        }
    }

    /**
     * Creates XY layouts, bare or with metadata and X and Y positions.
     */
    private static class XyLayoutFactory extends AxisLayoutFactory {
        private XyLayoutFactory() {
            super();
        }

        @Override
        protected AxisLayout createLayout() {
            return new XyAxisLayout();
        }

        protected AxisLayout createConfiguredLayout(ColumnMeta[] xyMeta, String xAxisPosition, String yAxisPosition) {
            return new XyAxisLayout(xyMeta, xAxisPosition, yAxisPosition);
        }
    }

    /**
     * Creates category layouts, bare or configured.
     */
    private static class CategoryLayoutFactory extends AxisLayoutFactory {
        private CategoryLayoutFactory() {
            super();
        }

        @Override
        protected AxisLayout createLayout() {
            return new CategoryAxisLayout();
        }

        protected AxisLayout createConfiguredLayout(ColumnMeta[] categoryMeta, String axisPosition, String orientation) {
            return new CategoryAxisLayout(categoryMeta, axisPosition, orientation);
        }
    }

    /**
     * Maps chart element names to factories: area, bar and line get category layouts, scatter and
     * bubble XY layouts; other types, including 3D and pie, get none and so no axis handling.
     */
    private static abstract class AxisLayoutFactory {
        private static HashMap LAYOUT_FACTORIES = new HashMap();

        static {
            CategoryLayoutFactory cat = new CategoryLayoutFactory();
            LAYOUT_FACTORIES.put(AREA_CHART, cat);
            LAYOUT_FACTORIES.put(BAR_CHART, cat);
            LAYOUT_FACTORIES.put(LINE_CHART, cat);
            XyLayoutFactory xy = new XyLayoutFactory();
            LAYOUT_FACTORIES.put(SCATTER_CHART, xy);
            LAYOUT_FACTORIES.put(BUBBLE_CHART, xy);
        }

        /**
         * Returns a new layout per call, or null for types without a factory.
         */
        public static AxisLayout forChartType(String type) {
            if( !LAYOUT_FACTORIES.containsKey(type) ){
                return null;
            }
            return ((AxisLayoutFactory) LAYOUT_FACTORIES.get(type)).createLayout();
        }

        protected abstract AxisLayout createLayout();
    }

    /**
     * One graph of the build: types, axis sides, column metadata, the axis layout and its series.
     * columnCount excludes the first data-set column.
     */
    public static class GraphData{
        private int columnCount;
        private String baseType;
        private String subtype;
        private String yAxisSide;
        private String xAxisSide;
        private String dateRange;
        ColumnMeta[] columnMeta;
        private AxisLayout layout;
        private List<SeriesData> series;

        /**
         * A non-bar category graph puts category b or t by xAxisSide and value l or r by
         * yAxisSide; a bar graph uses l or r and b or t instead. XY graphs fix X at bottom.
         */
        private GraphData(GraphDataSet graphSet){
            columnCount = graphSet.getNumColumns() - 1;
            baseType = graphSet.getGraphBaseType();
            subtype = graphSet.getGraphSubtype();
            yAxisSide = graphSet.getGraphYAxSide();
            xAxisSide = graphSet.getGraphXAxSide();
            dateRange = graphSet.getDateRange();
            columnMeta = new ColumnMeta[columnCount];
            // chartTypeFromTag throws for unknown base types, so construction fails there.
            layout = AxisLayoutFactory.forChartType(chartTypeFromTag(baseType));
            if(layout != null)
                layout.setUsed(true);

            if (layout instanceof CategoryAxisLayout) {
                String valAxPos;
                String catAxPos;
                if (!"bar".equals(baseType)) {
                    valAxPos = "left".equals(yAxisSide) ? AXIS_LEFT : AXIS_RIGHT; // value axis position
                    catAxPos = "bottom".equals(xAxisSide) ? AXIS_BOTTOM : AXIS_TOP;
                    ((CategoryAxisLayout)layout).configure(columnMeta, catAxPos, valAxPos);
                } else {
                    valAxPos = "left".equals(yAxisSide) ? AXIS_BOTTOM : AXIS_TOP; // value axis position
                    catAxPos = "bottom".equals(xAxisSide) ? AXIS_LEFT : AXIS_RIGHT;
                    ((CategoryAxisLayout)layout).configure(columnMeta, catAxPos, valAxPos);
                }
            } else if (layout instanceof XyAxisLayout) {
                String valAxPos = "left".equals(yAxisSide) ? AXIS_LEFT : AXIS_RIGHT; // value axis position
                ((XyAxisLayout)layout).configure(columnMeta, AXIS_BOTTOM, valAxPos);
            }
            series = new ArrayList<>();
        }

        public void addSeries(SeriesData series){
            this.series.add(series);
        }

        public int seriesCount(){
            return series.size();
        }

        public SeriesData getSeries(int index){
            return series.get(index);
        }

        /**
         * Joins base type and subtype with ':', for example "xy:markers"; a null subtype gives
         * "xy:null".
         */
        public String getTypeKey(){
            return baseType + ":" + subtype;
        }

        public String getBaseType() {
            return baseType;
        }

        public String getSubtype(){
            return subtype;
        }

        public String getYAxisSide(){
            return yAxisSide;
        }

        public String getXAxisSide(){
            return xAxisSide;
        }

        public String getDateRange(){
            return dateRange;
        }
    }

    /**
     * One series: name, mime type and points in output order.
     */
    public static class SeriesData{
        private String subtitle;
        private String mimeType;
        private List points;

        private SeriesData(String subTitle, String mimeType){
            this.subtitle = subTitle;
            this.mimeType = mimeType;
            points = new ArrayList();
        }

        public void addPoint(PointData point){
            points.add(point);
        }

        public int pointCount(){
            return points.size();
        }

        public PointData getPoint(int index){
            return (PointData)points.get(index);
        }

        /**
         * Width comes from the first point, so the series must hold at least one; cells past 0 are
         * null and later written as "#N/A".
         */
        public void insertPoint(int index, String category, Object val){
            int cc = getPoint(0).columnCount();
            PointData pt = new PointData(cc);
            pt.setCell(0, category, val);
            for(int i = 1; i < cc;i++){
                pt.setCell(i, null, null);
            }
            points.add(index, pt);
        }

        /**
         * Like insertPoint but with the width given, so it works on an empty series.
         */
        public void insertSizedPoint(int index,String category, Object val, int size){
            PointData pt = new PointData(size);
            pt.setCell(0, category, val);
            for(int i = 1; i < size;i++){
                pt.setCell(i, null, null);
            }
            points.add(index,pt);
        }

        /**
         * Returns the first point whose column-0 text equals category, or -1; null text never
         * matches.
         */
        public int indexOfCategory(String category){
            for(int i = 0; i < points.size();i++){
                String ptCat = getPoint(i).getCategory(0);
                if(ptCat != null && ptCat.equals(category))
                    return i;
            }
            return -1;
        }

        public int size(){
            return points.size();
        }

        /**
         * Orders points by the Date unboxed from their first raw value; values that do not unbox
         * to Date make the cast fail. Collections.sort keeps equal dates in order.
         */
        public void sortByDate(){
            class sortSeries implements Comparator{
                @Override
                public int compare(Object o1, Object o2){
                    if(o1 == null || o2 == null){
                        return 0;
                    }
                    PointData p1 = (PointData)o1;
                    PointData p2 = (PointData)o2;
                    return ((Date)EvsavoWrapper.unbox(p1.getValue(0))).compareTo((Date)EvsavoWrapper.unbox(p2.getValue(0)));
                }
            }

            Collections.sort(points, new sortSeries());
        }

        /**
         * Decided by the first point's plus error alone.
         */
        public boolean hasErrorBars(){
            return points.size() > 0 && ((PointData)points.get(0)).getPlusError() != null;
        }

        public double[] getPlusErrors(){
            double[] d = new double[points.size()];
            for(int i = 0; i < points.size();i++){
                d[i] = ((PointData)points.get(i)).getPlusError();
            }
            return d;
        }

        public double[] getMinusErrors(){
            double[] d = new double[points.size()];
            for(int i = 0; i < points.size();i++){
                d[i] = ((PointData)points.get(i)).getMinusError();
            }
            return d;
        }
    }

    /**
     * One data row: text per column for output, raw values for matching and sorting, and the
     * optional errors.
     */
    public static class PointData{
        private String[] categories;
        private Object[] values;
        private Double plusError;
        private Double minusError;

        private PointData(int count){
            categories = new String[count];
            values = new Object[count];
        }

        public void setCell(int index, String category, Object val){
            categories[index] = category;
            values[index] = val;
        }

        public void setErrors(Double plusError, Double minusError){
            this.plusError = plusError;
            this.minusError = minusError;
        }

        public String getCategory(int index){
            return categories[index];
        }

        public Object getValue(int index){
            return values[index];
        }

        public int columnCount(){
            return categories.length;
        }

        public Double getPlusError(){
            return plusError;
        }

        public Double getMinusError(){
            return minusError;
        }
    }

    /**
     * The chart element chosen for a graph, its old series formats in document order, and a cursor
     * run advances per new series.
     */
    private static class ChartPlan {
        private XmlElement2 chartElement;
        private ArrayList seriesFormats;
        private int seriesIndex;

        private ChartPlan(XmlElement2 chartElement) {
            this.chartElement = chartElement;
            this.seriesFormats = new ArrayList();
        }
    }

    /**
     * Formatting children detached from one old series; null means the old series lacked that
     * element.
     */
    private static class SeriesFormat {
        public XmlElement2 shapeProps;
        public XmlElement2 marker;
        public XmlElement2 invertIfNegative;
        public XmlNodeList dataPoints = null;
        public XmlElement2 dataLabels;
        public XmlElement2 smooth = null;

        private SeriesFormat() {
            shapeProps = invertIfNegative = marker = dataLabels = null;
        }
    }

    /**
     * Target element name, the child whose value tells subtypes apart (null when the name alone
     * decides), and a map from tag subtype to that child's value.
     */
    private static class TypeMapping {
        private String chartType;
        private String groupingAttr;
        private Map valueMap;

        private TypeMapping(String chartType, String groupingAttr, Map valueMap) {
            this.chartType = chartType;
            this.groupingAttr = groupingAttr;
            this.valueMap = valueMap;
        }

        public String chartType() {
            return chartType;
        }

        public String groupingAttr() {
            return groupingAttr;
        }

        public Map valueMap() {
            return valueMap;
        }
    }
}
