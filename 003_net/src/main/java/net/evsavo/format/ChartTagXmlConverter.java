/*
 * Converts chart descriptions in both directions between a chart tag and DrawingML chart XML.
 * buildChartXml parses a chart part and turns a ChartDataSet into DataGraph, DataSeries and
 * DataRow objects. It then matches each graph to a chart element of the plot area, reusing that
 * element's series formatting and axes through the AxisSet classes and creating whatever is
 * absent, and writes literal c:ser data into it. extractChartTag goes the other way: it reads
 * title, legend, shape and text formats, axis layouts and data label settings from chart XML into
 * tag attributes, and throws a TagException when a graph type named by the tag has no chart
 * element. createChartFromTag feeds a fixed bar chart template through buildChartXml and then
 * applies the tag's layout and format attributes through a TinyChartML editor; the static maps,
 * filled by static initializers when the class loads, translate chartml values to tag options and
 * back and are only read by the methods.
 */
package net.evsavo.format;

import chart.ChartTypeConverter;
import net.evsavo.format.chartml.TinyChartML;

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
import java.util.StringTokenizer;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartPlotPoint;
import net.evsavo.chart.DataSetItem;
import net.evsavo.chart.SampleChartDataSet;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HslColor;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.ExcelNumberFormat;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ArrayUtils2;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.TextUtil;

/**
 * Every member is static and the lookup tables are filled in static blocks, so the methods keep no
 * state between calls apart from the shared static formatter and maps.
 */
public class ChartTagXmlConverter
{
    /**
     * Local element names, without the c: prefix, because the checks compare against
     * XmlElement2.getName, which the code elsewhere compares with unprefixed names such as "ser"
     * and "barChart". The 3-D variants are included, so isAreaBarLineChart is true for both the
     * flat and the 3-D forms.
     */
    private static ArrayList areaBarLineTypes = new ArrayList ();
    static {
        areaBarLineTypes.add ("areaChart");
        areaBarLineTypes.add ("area3DChart");
        areaBarLineTypes.add ("barChart");
        areaBarLineTypes.add ("bar3DChart");
        areaBarLineTypes.add ("lineChart");
        areaBarLineTypes.add ("line3DChart");
    }
    /**
     * Element names for which isScatterOrBubbleChart is true; AxisSetFactory also gives both of
     * these a ScatterAxisSet, whose two axes are both value axes.
     */
    private static ArrayList scatterOrBubbleTypes = new ArrayList ();
    static {
        scatterOrBubbleTypes.add ("scatterChart");
        scatterOrBubbleTypes.add ("bubbleChart");
    }
    /**
     * Namespace of mc:AlternateContent; extractChartTag looks for c:style inside its mc:Fallback
     * branch when the chart space has no direct c:style child.
     */
    private static String markupCompatibilityNs = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    /**
     * The c prefix in every XPath below is bound to this namespace, and the prefixed names passed
     * to addChild and insertChild are created in it.
     */
    private static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    /**
     * Bound to the a prefix for the text runs, fills and lines found inside chart elements.
     */
    private static final String DRAWING_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";

    /**
     * Map the chart ML element name to its chart type definition.
     */
    private static Map chartTypeByElement;
    /**
     * Map chartml labelpos value (r, l etc.) to chart tag option (right, left etc.)
     */
    private static Map dataLabelPosToOption;
    /**
     * Map chart tag data label options (right, left etc.) to chartml labelpos value (r, l etc.)
     */
    private static Map dataLabelOptionToPos;
    /**
     * Map chartml legendpos value (r, l etc.) to chart tag option (right, left etc.)
     */
    private static Map legendPosToOption;
    /**
     * Map chart tag legend options (right, left etc.) to chartml legendpos value (r, l etc.)
     */
    private static Map legendOptionToPos;
    /**
     * Map chartml dispUnits builtInUnit options (millions, thousands etc.) to chart tag display units
     * values (1000000, 1000 etc.)
     */
    private static Map displayUnitsByOption;

    /**
     * Map chartml grouping values (percentStacked etc.) to chart tag grouping options (100-stacked etc.)
     */
    private static Map groupingByOption;
    /**
     * Map chartml shape values (cylinder etc.) to chart tag options (cylinder etc.)
     */
    private static Map shapeByOption;
    /**
     * Map chartml radarStyle values (filled etc.) to chart tag radar style options (filled etc.)
     */
    private static Map radarStyleByOption;
    /**
     * Map chartml scatterStyle values (smoothMarker etc.) to chart tag xy style options (markers-smooth etc.)
     */
    private static Map scatterStyleByOption;
    /**
     * Map chart element name to default label pos.
     */
    private static Map defaultLabelPosByElement;

    /**
     * Map chart tag type (area, bar:3d, xy etc.) to the chartml type mapping info.
     */
    private static Map chartFullTypeMappings;
    /**
     * Shared formatter that writeAxisLayout uses to turn date axis min and max serial numbers into
     * yyyy-MM-dd option text, the plain form that parseAxisDate accepts on its second attempt.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd");

    /**
     * Produces the id of an axis that writeAxes has to create. Math.random is in [0, 1), so the
     * result is the decimal string of an int from 0 up to, but not including, Integer.MAX_VALUE;
     * for example a random value of 0.5 gives "1073741823".
     */
    private static String generateRandomId ()
    {
        return Integer.toString ((int)(Math.random () * Integer.MAX_VALUE));
    }

    /**
     * One plot point of a series. labels hold the text written into c:v for each data column,
     * values hold the source objects used for comparisons, and the two error values feed the error
     * bars. Column 0 is the category or x column; buildDataGraphs fills columns from source column
     * 1 on, so the first source column never reaches a row.
     */
    private static class DataRow
    {
        private String [] labels;
        private Object [] values;
        private Double plusError;
        private Double minusError;

        /**
         * The size is fixed here and getSize reports labels.length, so every row built for one
         * graph has one slot per data column of that graph.
         */
        private DataRow (int size)
        {
            labels = new String [size];
            values = new Object [size];
        }
        /**
         * No bounds check beyond the array's own; index must be below the size given to the
         * constructor.
         */
        public void setLabelAndValue (int index, String label, Object value)
        {
            labels [index] = label;
            values [index] = value;
        }
        /**
         * Either value may be null; DataSeries.hasErrorBars looks at the plus value of the first
         * row only to decide whether error bars are written for the whole series.
         */
        public void setErrors (Double plus, Double minus)
        {
            plusError = plus;
            minusError = minus;
        }
        public String getLabel (int index)
        {
            return labels [index];
        }
        public Object getValue (int index)
        {
            return values [index];
        }
        public int getSize ()
        {
            return labels.length;
        }
        public Double getPlusError ()
        {
            return plusError;
        }
        public Double getMinusError ()
        {
            return minusError;
        }
    }

    /**
     * A chart element found by findChartElements together with its child position in the plot area
     * at scan time. The index counts every child of the plot area, axes and layout included, and
     * is not updated when elements are later moved or detached; mapChartElements reads only the
     * index of the first entry.
     */
    public static class ChartMLElementAndIndex
    {
        private int index;
        private String elementName;
        private net.evsavo.env.xml.XmlElement2 element;

        /**
         * Private, so only findChartElements creates these; other code reads them through the
         * getters.
         */
        private ChartMLElementAndIndex (int index, String elementName, XmlElement2 element)
        {
            this.index = index;
            this.elementName = elementName;
            this.element = element;
        }

        public int getIndex ()
        {
            return index;
        }

        public String getElementName ()
        {
            return elementName;
        }

        public XmlElement2 getElement ()
        {
            return element;
        }
    }

    /**
     * Formatting children lifted from one existing c:ser before collectSeriesInfo detaches it.
     * buildChartXml appends them to the new series at the same position, so the n-th new series
     * inherits the n-th old series' fill, marker, point and label formats. Each single-element
     * field is null when the old series had no such child.
     */
    private static class SeriesInfo
    {
        public XmlElement2 shapeProperties;
        public XmlElement2 marker;
        public XmlElement2 invertIfNegative;
        /**
         * Set by collectSeriesInfo to the list of every c:dPt of the old series; buildChartXml
         * appends each of them in list order.
         */
        public XmlNodeList dataPoints = null;
        public XmlElement2 dataLabels = null;
        public XmlElement2 smooth = null;
    }

    /**
     * Pairs the chart element chosen for one DataGraph with the series formats saved from it.
     * seriesIndex counts the series buildChartXml has already written into this element and so
     * selects the next SeriesInfo; once it reaches seriesInfos.size() the remaining series get
     * default formatting.
     */
    private static class ChartInfo
    {
        private XmlElement2 element;
        private ArrayList seriesInfos;
        /**
         * Starts at 0 from the int default and is advanced once per written series.
         */
        private int seriesIndex;

        private ChartInfo (XmlElement2 element)
        {
            this.element = element;
            seriesInfos = new ArrayList ();
        }
    }

    /**
     * Per-element layout facts used when series are written. attributeNames lists the unprefixed
     * child names that may come before the c:ser children, and buildChartXml counts past them to
     * find where new series go. elementNames gives the prefixed data element for each data column
     * in order, so data column 0 goes into elementNames[0].
     */
    private static class ChartType
    {
        String [] attributeNames;
        String elementName;
        String [] elementNames;
        String [] optionalChildNames;

        ChartType (String [] attributeNames, String elementName, String [] elementNames, String [] optionalChildNames)
        {
            this.attributeNames = attributeNames;
            this.elementName = elementName;
            this.elementNames = elementNames;
            this.optionalChildNames = optionalChildNames;
        }
    }

    /**
     * The area, bar, line, pie and similar types put category text in c:cat and values in c:val,
     * one element per data column, so a graph of these types may have at most two data columns.
     */
    private static ChartType area3DType = new ChartType (
            new String [] { "grouping", "varyColors" },
            "c:area3DChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType areaType = new ChartType (
            new String [] { "grouping", "varyColors" },
            "c:areaChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType bar3DType = new ChartType (
            new String [] { "barDir", "grouping" },
            "c:bar3DChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    /**
     * A bar chart may start with barDir, grouping and varyColors before its series; any other
     * leading child, such as dLbls or gapWidth, stops the scan in buildChartXml, so new series go
     * in front of it.
     */
    private static ChartType barType = new ChartType (
            new String [] { "barDir", "grouping", "varyColors" },
            "c:barChart",
            new String [] { "c:cat", "c:val" },
            new String [] { "dLbls", "gapWidth", "overlap" }
    );
    /**
     * Bubble series take three data columns: x values, y values and bubble sizes, in that order.
     */
    private static ChartType bubbleType = new ChartType (
            new String [] { "varyColors" },
            "c:bubbleChart",
            new String [] { "c:xVal", "c:yVal", "c:bubbleSize" },
            new String [] { }
    );
    private static ChartType doughnutType = new ChartType (
            new String [] { "varyColors" },
            "c:doughnutChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType line3DType = new ChartType (
            new String [] { "barDir", "grouping", "varyColors" },
            "c:line3DChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType lineType = new ChartType (
            new String [] { "grouping", "varyColors" },
            "c:lineChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType pie3DType = new ChartType (
            new String [] { "varyColors" },
            "c:pie3DChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType pieType = new ChartType (
            new String [] { "varyColors" },
            "c:pieChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType radarType = new ChartType (
            new String [] { "radarStyle", "varyColors" },
            "c:radarChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    /**
     * Scatter series write data column 0 as c:xVal and column 1 as c:yVal instead of c:cat and
     * c:val.
     */
    private static ChartType scatterType = new ChartType (
            new String [] { "scatterStyle", "varyColors" },
            "c:scatterChart",
            new String [] { "c:xVal", "c:yVal" },
            new String [] { }
    );
    /**
     * No leading names, so new series are inserted before the first child that is not a c:ser.
     */
    private static ChartType stockType = new ChartType (
            new String [] { },
            "c:stockChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType surface3DType = new ChartType (
            new String [] { "wireframe" },
            "c:surface3DChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );
    private static ChartType surfaceType = new ChartType (
            new String [] { "wireframe" },
            "c:surfaceChart",
            new String [] { "c:cat", "c:val" },
            new String [] { }
    );

    static {
        // Keyed by unprefixed element name. A plot-area child whose name is not a key here, such
        // as c:ofPieChart, c:layout or an axis, is not treated as a chart: findChartElements skips
        // it and buildChartXml writes no series into it.
        chartTypeByElement = new HashMap ();

        chartTypeByElement.put ("area3DChart", area3DType);
        chartTypeByElement.put ("areaChart", areaType);
        chartTypeByElement.put ("bar3DChart", bar3DType);
        chartTypeByElement.put ("barChart", barType);
        chartTypeByElement.put ("bubbleChart", bubbleType);
        chartTypeByElement.put ("doughnutChart", doughnutType);
        chartTypeByElement.put ("line3DChart", line3DType);
        chartTypeByElement.put ("lineChart", lineType);
        chartTypeByElement.put ("pie3DChart", pie3DType);
        chartTypeByElement.put ("pieChart", pieType);
        chartTypeByElement.put ("radarChart", radarType);
        chartTypeByElement.put ("scatterChart", scatterType);
        chartTypeByElement.put ("stockChart", stockType);
        chartTypeByElement.put ("surface3DChart", surface3DType);
        chartTypeByElement.put ("surfaceChart", surfaceType);
    }

    /**
     * Return whether the specified chart element is a doughnut chart.
     */
    public static boolean isDoughnutChart (XmlElement2 chartObject)
    {
        // Compares the unprefixed element name only, so the chart's namespace is not checked.
        return "doughnutChart".equals (chartObject.getName ());
    }

    /**
     * Return whether the specified chart element is a pie chart.
     */
    public static boolean isPieChart (XmlElement2 chartObject)
    {
        // Covers the flat and the 3-D pie; c:ofPieChart is not counted as a pie here.
        return "pieChart".equals (chartObject.getName ()) || "pie3DChart".equals (chartObject.getName ());
    }

    public static boolean isAreaBarLineChart (XmlElement2 chartObject)
    {
        return areaBarLineTypes.contains (chartObject.getName ());
    }

    public static boolean isScatterOrBubbleChart (XmlElement2 chartObject)
    {
        return scatterOrBubbleTypes.contains (chartObject.getName ());
    }

    /**
     * Reports on which side the value axis of a chart element is drawn, or null for pie and
     * doughnut charts. The second c:axId of the chart is taken as its value axis id.
     */
    public static String getValueAxisSide (XmlElement2 plotArea, XmlElement2 chartObject)
    {
        if (isPieChart (chartObject) || isDoughnutChart (chartObject))
            return null;

        String valueAxisId = ((XmlElement2) chartObject.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "c:axId[2]")).readAttribute ("val");
        // Selects the plot-area child that carries this axis id and an axPos, which excludes the
        // chart elements themselves, since they hold axId children but no axPos.
        XmlElement2 valueAxis = (XmlElement2) plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./*[c:axId/@val='" + valueAxisId + "' and c:axPos]");
        String valueAxisPos =
                ((XmlElement2) valueAxis.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "c:axPos")
                ).readAttribute ("val");
        // "t" counts as right to match the DataGraph constructor, which writes a bar chart's
        // right-side value axis as t; for example axPos "t" returns "right" and axPos "b" returns
        // "left".
        if ("r".equals(valueAxisPos) || "t".equals(valueAxisPos))
            return "right";
        else
            return "left";
    }

    /**
     * Reports "bottom" when the chart shares its category axis with the first chart element of the
     * plot area and "top" otherwise, or null for pie and doughnut charts. The category axis's own
     * axPos is not read, so for the first chart element the result is always "bottom".
     */
    public static String getCategoryAxisSide (XmlElement2 plotArea, XmlElement2 chartObject)
    {
        if (isPieChart (chartObject) || isDoughnutChart (chartObject))
            return null;

        // The XPath takes the first plot-area child whose qualified name contains "Chart", which
        // is the first chart element in document order.
        XmlElement2 firstChart = (XmlElement2) plotArea.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "./*[contains(name(),'Chart')]");
        String firstChartCatAxId = ((XmlElement2) firstChart.selectNodeWithNamespaces (
            "c", CHART_NAMESPACE, "c:axId[1]")
        ).readAttribute ("val");
        String axisId = ((XmlElement2) chartObject.selectNodeWithNamespaces (
            "c", CHART_NAMESPACE, "c:axId[1]")
        ).readAttribute ("val");
        // The first c:axId of each chart is its category axis id; equal ids mean the two charts
        // share a category axis.
        if (axisId.equals (firstChartCatAxId))
            return "bottom";
        else
            return "top";
    }

    /**
     * The converter's model of one GraphDataSet: chart type and subtype, axis sides, the types of
     * its data columns and its series. columnTypes is left empty here and filled by
     * buildDataGraphs from the first plot point, and the same array is handed to the axis set,
     * which therefore sees those types later.
     */
    private static class DataGraph
    {
        private int columnCount;
        private String type;
        private String subType;
        private String valueAxisSide;
        private String categoryAxisPosition;
        private String extra;
        net.evsavo.chart.ColumnMeta [] columnTypes;
        private AxisSet axisSet;
        private List series;

        private DataGraph (net.evsavo.chart.GraphDataSet set)
        {
            // One less than the source column count, because source column 0 is not plotted; three
            // source columns give two data columns, category and value.
            columnCount = set.getNumColumns () - 1;
            type = set.getGraphBaseType ();
            subType = set.getGraphSubtype ();
            valueAxisSide = set.getGraphYAxSide ();
            categoryAxisPosition = set.getGraphXAxSide ();
            extra = set.getDateRange ();
            columnTypes = new net.evsavo.chart.ColumnMeta [columnCount];
            // Null for chart types without axis handling, since forChartType knows only areaChart,
            // barChart, lineChart, scatterChart and bubbleChart. Column graphs also get an
            // XYCatAxisSet because toChartmlType maps column to barChart; toChartmlType throws
            // IllegalArgumentException for an unknown type.
            axisSet = AxisSetFactory.forChartType (toChartmlType (type));

            // configure stores the columnTypes array itself, still all null at this point, so the
            // axis set reads the column types that buildDataGraphs writes into it afterwards.
            if (axisSet instanceof XYCatAxisSet) {
                // For vertical charts the value axis goes on l or r and the category axis on b or
                // t; for example valueAxisSide "right" and categoryAxisPosition "bottom" give
                // value "r" and category "b".
                if (!"bar".equals (type)) {
                    String valueAxisPos = "left".equals (valueAxisSide) ? "l" : "r";
                    String categoryAxisPos = "bottom".equals(categoryAxisPosition) ? "b" : "t";
                    ((XYCatAxisSet) axisSet).configure (columnTypes, categoryAxisPos, valueAxisPos);
                } else {
                    // A bar chart is horizontal, so its axes swap edges: the value axis runs along
                    // b or t and the category axis along l or r. With valueAxisSide "right" and
                    // categoryAxisPosition "bottom" the value axis gets "t" and the category axis
                    // "l".
                    String valueAxisPos = "left".equals (valueAxisSide) ? "b" : "t";
                    String categoryAxisPos = "bottom".equals(categoryAxisPosition) ? "l" : "r";
                    ((XYCatAxisSet) axisSet).configure (columnTypes, categoryAxisPos, valueAxisPos);
                }
            } else if (axisSet instanceof ScatterAxisSet) {
                // A scatter chart's first axis is always placed at the bottom; only the second
                // axis follows valueAxisSide.
                String valueAxisPos = "left".equals (valueAxisSide) ? "l" : "r";
                ((ScatterAxisSet) axisSet).configure (columnTypes, "b", valueAxisPos);
            }
            // Filled by buildDataGraphs in the order the source yields its series, which is the
            // order buildChartXml writes them.
            series = new ArrayList ();
        }

        public void addSeries (DataSeries ser)
        {
            series.add (ser);
        }

        public int getSeriesCount ()
        {
            return series.size ();
        }

        public DataSeries getSeries (int index)
        {
            return (DataSeries)series.get (index);
        }

        /**
         * Type and subtype joined by a colon, such as "line:standard" or "xy:markers", the form
         * buildChartXml compares against; a null subtype gives "line:null".
         */
        public String getFullType ()
        {
            return type + ":" + subType;
        }

        public String getType ()
        {
            return type;
        }

        public String getSubType ()
        {
            return subType;
        }

        public String getCategoryAxisPosition ()
        {
            return categoryAxisPosition;
        }
    }

    /**
     * One series of a DataGraph: name becomes the series text in c:tx/c:v and rows are its plot
     * points in output order.
     */
    private static class DataSeries
    {
        private String name;
        private String label;
        private List rows;

        private DataSeries (String name, String label)
        {
            this.name = name;
            this.label = label;
            rows = new ArrayList ();
        }

        public void addRow (DataRow row)
        {
            rows.add (row);
        }

        public int getRowCount ()
        {
            return rows.size ();
        }

        public DataRow getRow (int index)
        {
            return (DataRow) rows.get (index);
        }

        /**
         * Adds a category that other series on the same axis have but this one lacks. The new row
         * copies its size from row 0, so the series must already hold at least one row, and it
         * carries only the category cell; its null value labels are skipped by buildChartXml,
         * leaving a gap at that point.
         */
        public void insertRow (int index, String label, Object value)
        {
            int size = getRow (0).getSize ();
            DataRow newRow = new DataRow (size);

            // Only the category column gets a value; the other columns stay empty.
            newRow.setLabelAndValue (0, label, value);
            // Starts at 1 because column 0 was just set.
            for (int i = 1; i < size; i++)
                newRow.setLabelAndValue (i, null, null);
            rows.add (index, newRow);
        }

        /**
         * Finds the first row whose category text equals label, comparing text labels rather than
         * source values; returns -1 when none matches.
         */
        public int indexOfLabel (String label)
        {
            for (int i = 0; i < rows.size (); i++) {
                if (getRow (i).getLabel (0).equals (label))
                    return i;
            }
            return -1;
        }

        public int getPointCount ()
        {
            return rows.size ();
        }

        /**
         * Orders the rows by their category value, which must unbox to java.util.Date for every
         * row; Collections.sort is stable, so rows with equal dates keep their order.
         */
        public void sortByDate ()
        {
            class DataRowComparator implements Comparator {
                @Override
                public int compare(Object o1, Object o2) {
                    DataRow dataRow1 = (DataRow)o1;
                    DataRow dataRow2 = (DataRow)o2;
                    // The stored value is what getValueAt returned, so it is passed through
                    // EvsavoWrapper.unbox before the cast to Date.
                    Date date1 = (Date)EvsavoWrapper.unbox(dataRow1.getValue (0));
                    Date date2 = (Date)EvsavoWrapper.unbox(dataRow2.getValue (0));
                    return date1.compareTo (date2);
                }
            }
            Collections.sort (rows, new DataRowComparator ());
        }

        /**
         * Only the first row is consulted: if its plus error is set, the whole series is treated
         * as having error bars.
         */
        public boolean hasErrorBars ()
        {
            return rows.size () > 0 && ((DataRow) rows.get (0)).getPlusError () != null;
        }

        /**
         * One entry per row, in row order; each Double is unboxed, so every row must carry a
         * non-null plus error when this is called.
         */
        public double[] getPlusValues ()
        {
            double [] values = new double [rows.size ()];
            for (int i = 0; i < rows.size (); i++) {
                values [i] = ((DataRow)rows.get (i)).getPlusError ();
            }
            return values;
        }

        /**
         * Same as getPlusValues for the minus side, with the same need for a non-null value in
         * each row.
         */
        public double[] getMinusValues ()
        {
            double [] values = new double [rows.size ()];
            for (int i = 0; i < rows.size (); i++) {
                values [i] = ((DataRow)rows.get (i)).getMinusError ();
            }
            return values;
        }
    }
    
    /**
     * Fills the chart XML with the data set and returns the serialized document. The order of
     * steps matters: the date1904 setting is settled before isDate1904 reads it, missing
     * categories are added before date sorting so inserted rows are sorted too, and chart elements
     * are mapped before series are written, because mapping moves, creates and strips elements.
     */
    public static String buildChartXml (String xml, ChartTag tag, net.evsavo.chart.ChartDataSet set,
                                        int officeVersion)
            throws net.evsavo.env.xml.TinyException, IOException, DataSourceException
    {
        // The string is encoded as UTF-8 bytes for the parser.
        XmlDocument doc = XmlDocument.parse (new ByteArrayInputStream (xml.getBytes ("UTF8")));

        // For officeVersion below 14 this forces c:date1904 to 0, and isDate1904 then reports
        // false, so date serial numbers are written without the 1904 offset.
        ensureDate1904Setting (doc, officeVersion);

        // One DataGraph per graph of the data set, in data set order; the i-th graph later goes
        // into the i-th ChartInfo returned by mapChartElements.
        DataGraph [] dataSets = buildDataGraphs (set, isDate1904 (doc, officeVersion));
        addMissingCategories (dataSets);
        // Date sorting runs only for date-based tags, and it needs every series' category values
        // to be dates.
        if (tag.isDateBased ())
            sortDateSeries (dataSets);

        // Moves, creates and removes plot-area children and axes; the returned list is parallel to
        // dataSets.
        List charts = mapChartElements (doc, dataSets);

        // Set the title on the chart.
        if (set.getChartTitle () != null && set.getChartTitle ().length () > 0) {
            // Only an existing rich-text title is changed; a chart without c:title/c:tx/c:rich
            // keeps whatever title it has.
            XmlElement2 xe = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "/c:chartSpace/c:chart/c:title/c:tx/c:rich");
            if (xe != null) {
                // All runs of the title, in every paragraph; the loop keeps the first and detaches
                // the rest so the new title is a single run. For runs "Net" and " total" only
                // "Net" remains, and its text is then replaced.
                XmlNodeList nodeList = xe.selectNodesWithNamespaces ("a", DRAWING_NAMESPACE, ".//a:r");
                boolean first = true;
                for (Iterator rit = nodeList.iterator (); rit.hasNext (); ) {
                    if (first) {
                        first = false;
                        rit.next ();
                        continue;
                    }
                    XmlElement2 tr = (XmlElement2) rit.next ();
                    tr.detach ();
                }

                // The first run of the first paragraph, normally the run kept above.
                xe = (XmlElement2) xe.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:p/a:r/a:t");
                if (xe != null)
                    xe.setText (set.getChartTitle ());
            }
        }

        // The X title goes to the axis at b, the Y title to the axis at l and the Z title to the
        // axis at r; each call does nothing for an empty title or when no axis at that position
        // has a rich-text title.
        setAxisTitleByPos (doc, set.getXAxisTitle (), 'b');
        setAxisTitleByPos (doc, set.getYAxisTitle (), 'l');
        setAxisTitleByPos (doc, set.getZAxisTitle (), 'r');

        XmlElement2 xe;
        // Counts series across all graphs, so c:idx and c:order are unique within the plot area:
        // with two graphs of three and two series, the values run from 0 to 4.
        int index = 0;
        for (int graphIndex = 0; graphIndex < dataSets.length; graphIndex++) {
            DataGraph dataSet = dataSets [graphIndex];
            ChartInfo chartInfo = (ChartInfo)charts.get (graphIndex);
            XmlElement2 chart = chartInfo.element;
            // Null for chart elements not listed in chartTypeByElement, which then receive no
            // series.
            ChartType chartType = (ChartType)chartTypeByElement.get (chart.getName ());

            if (chartType != null) {
                DebugTrace.traceIf (chart.getName ().equals ("area3DChart"));
                DebugTrace.traceIf (chart.getName ().equals ("stockChart"));
                DebugTrace.traceIf (chart.getName ().equals ("surface3DChart"));
                DebugTrace.traceIf (chart.getName ().equals ("surfaceChart"));
                // Finds the insertion point for new series by walking the children from the start
                // and stopping at the first one that is neither a c:ser nor one of the type's
                // leading children. For a barChart holding barDir, grouping, varyColors, gapWidth,
                // axId the scan stops at gapWidth with insertIndex 3.
                int insertIndex = 0;
                for (Iterator childIt = chart.selectNodesWithNamespaces ("c", CHART_NAMESPACE, "./*").iterator (); childIt.hasNext ();) {
                    xe = (XmlElement2) childIt.next ();
                    if (!xe.getName ().equals ("ser")) {
                        boolean found = false;
                        for (int i = 0; i < chartType.attributeNames.length; i++)
                            if (chartType.attributeNames [i].equals (xe.getName ())) {
                                found = true;
                                break;
                            }
                        // Leaving the loop here stops insertIndex at the first child that has to
                        // stay after the series.
                        if (!found)
                            break;
                    }
                    insertIndex++;
                }

                // Each series is inserted at insertIndex, which then moves up by one, so the
                // series appear in data order.
                for (Iterator seriesIt = dataSet.series.iterator (); seriesIt.hasNext (); ) {
                    DataSeries series = (DataSeries) seriesIt.next ();

                    // <c:ser>
                    XmlElement2 ser = chart.insertChild (insertIndex, CHART_NAMESPACE, "c:ser");
                    //    <c:idx val="0" />
                    xe = ser.addChild (CHART_NAMESPACE, "c:idx");
                    // c:idx and c:order both take the running index across graphs.
                    xe.addAttribute2 ("val", Integer.toString (index));
                    //    <c:order val="0" />
                    xe = ser.addChild (CHART_NAMESPACE, "c:order");
                    xe.addAttribute2 ("val", Integer.toString (index));
                    //    <c:tx>
                    //          <c:v>Series 1</c:v>
                    //    </c:tx>
                    xe = ser.addChild (CHART_NAMESPACE, "c:tx");
                    xe = xe.addChild (CHART_NAMESPACE, "c:v");
                    // A series without a name gets an empty c:v rather than no text.
                    xe.setText (series.name == null ? "" : series.name);

                    // Handle explode request.
                    if (ChartTag.isExploded (dataSet.getFullType ()))
                    {
                        // Explosion 25 is written for every series of a graph whose full type
                        // ChartTag.isExploded accepts.
                        ser.addChild (CHART_NAMESPACE, "c:explosion").addAttribute2 ("val", "25");
                    }

                    // Retrieve series specific properties from source data
                    if (chartInfo.seriesIndex < chartInfo.seriesInfos.size ()) {
                        // Formatting comes from the old series at the same position; the order of
                        // appends puts c:spPr, c:marker, c:invertIfNegative, the c:dPt points and
                        // c:dLbls ahead of the data elements written further down.
                        SeriesInfo seriesInfo = (SeriesInfo) chartInfo.seriesInfos.get (chartInfo.seriesIndex);
                        if (seriesInfo.shapeProperties != null)
                            ser.appendChild (seriesInfo.shapeProperties);
                        if (seriesInfo.marker != null)
                            ser.appendChild (seriesInfo.marker);
                        if (seriesInfo.invertIfNegative != null)
                            ser.appendChild (seriesInfo.invertIfNegative);
                        if (seriesInfo.dataPoints != null) {
                            for (Iterator dataPointsIterator = seriesInfo.dataPoints.iterator ();
                                 dataPointsIterator.hasNext ();)
                            {
                                XmlElement2 xe1 = (XmlElement2) dataPointsIterator.next ();
                                ser.appendChild (xe1);
                            }
                        }
                        if (seriesInfo.dataLabels != null)
                            ser.appendChild (seriesInfo.dataLabels);
                    }
                    else {
                        // A new series without old formatting in a "line:standard" graph gets a
                        // marker with symbol none, so the line is drawn without markers.
                        if ("line:standard".equals (dataSet.getFullType ()))
                            ser.addChild (CHART_NAMESPACE, "c:marker").
                                addChild (CHART_NAMESPACE, "c:symbol").addAttribute2 ("val", "none");
                    }

                    // Forces a no-fill outline on each "xy:markers" series so only markers show,
                    // creating c:spPr and a:ln as needed; mapChartElements uses the same
                    // a:ln/a:noFill to recognise an existing marker-only scatter chart.
                    if ("xy:markers".equals (dataSet.getFullType ())) {
                        XmlElement2 spPr = (XmlElement2) ser.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:spPr");
                        if (spPr == null)
                            spPr = ser.addChild (CHART_NAMESPACE, "c:spPr");
                        XmlElement2 ln = (XmlElement2) spPr.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "a:ln");
                        if (ln == null)
                            ln = spPr.addChild (DRAWING_NAMESPACE, "a:ln");
                        XmlElement2 noFill = (XmlElement2) ln.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "a:noFill");
                        if (noFill == null)
                            ln.addChild (DRAWING_NAMESPACE, "a:noFill");
                    }

                    // For types that ChartTag.isMarkersOffType reports, a series lacking its own
                    // marker gets symbol none, but only when the chart element has a c:marker
                    // child with val 0.
                    if (ChartTag.isMarkersOffType (dataSet.getType (), dataSet.getSubType ()) &&
                            (XmlElement2)ser.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:marker") == null) {
                        XmlElement2 marker = (XmlElement2) chart.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:marker");
                        if (marker != null && marker.readAttribute ("val").equals ("0"))
                            ser.addChild (CHART_NAMESPACE, "c:marker").
                                addChild (CHART_NAMESPACE, "c:symbol").addAttribute2 ("val", "none");
                    }

                    // Error bars are written for both directions with custom values, each side as
                    // a literal number list with one point per row; a series of three rows gets
                    // ptCount 3 and points idx 0, 1 and 2 on each side.
                    if (series.hasErrorBars ()) {
                        XmlElement2 errBars = ser.addChild (CHART_NAMESPACE, "c:errBars");
                        errBars.addChild (CHART_NAMESPACE, "c:errBarType").addAttribute2 ("val", "both");
                        errBars.addChild (CHART_NAMESPACE, "c:errValType").addAttribute2 ("val", "cust");
                        errBars.addChild (CHART_NAMESPACE, "c:noEndCap").addAttribute2 ("val", "0");

                        XmlElement2 plus = errBars.addChild (CHART_NAMESPACE, "c:plus").
                                addChild (CHART_NAMESPACE, "c:numLit");
                        plus.addChild (CHART_NAMESPACE, "c:formatCode").setText ("General");
                        double [] plusValues = series.getPlusValues ();
                        plus.addChild (CHART_NAMESPACE, "c:ptCount").addAttribute2 ("val", "" + plusValues.length);
                        for (int i = 0; i < plusValues.length; i++) {
                            XmlElement2 pt = plus.addChild (CHART_NAMESPACE, "c:pt");
                            pt.addAttribute2 ("idx", "" + i);
                            // Values are written with Java's double text form, so an error of 1
                            // becomes "1.0".
                            pt.addChild (CHART_NAMESPACE, "c:v").setText ("" + plusValues [i]);
                        }


                        XmlElement2 minus = errBars.addChild (CHART_NAMESPACE, "c:minus").
                                addChild (CHART_NAMESPACE, "c:numLit");
                        minus.addChild (CHART_NAMESPACE, "c:formatCode").setText ("General");
                        double [] minusValues = series.getMinusValues ();
                        minus.addChild (CHART_NAMESPACE, "c:ptCount").addAttribute2 ("val", "" + minusValues.length);
                        for (int i = 0; i < minusValues.length; i++) {
                            XmlElement2 pt = minus.addChild (CHART_NAMESPACE, "c:pt");
                            pt.addAttribute2 ("idx", "" + i);
                            pt.addChild (CHART_NAMESPACE, "c:v").setText ("" + minusValues [i]);
                        }
                    }

                    //    <c:cat>
                    //          <c:strLit>
                    //                <c:ptCount val="1" />
                    //                <c:pt idx="0">
                    //                          <c:v>Large</c:v>
                    //                </c:pt>
                    //          </c:strLit>
                    //    </c:cat>
                    //    <c:val>
                    //          <c:numLit>
                    //                <c:formatCode>General</c:formatCode>
                    //                <c:ptCount val="1" />
                    //                <c:pt idx="0">
                    //                          <c:v>1</c:v>
                    //                </c:pt>
                    //          </c:numLit>
                    //    </c:val>
                    for (int columnIndex = 0; columnIndex < dataSet.columnCount; columnIndex++)
                    {
                        // columnTypes was filled from the first plot point in buildDataGraphs; it
                        // decides how each column is written for every series of the graph.
                        net.evsavo.chart.ColumnMeta srcColumn = dataSet.columnTypes [columnIndex];
                        // The data element is picked by column position, so column 0 becomes c:cat
                        // or c:xVal, column 1 c:val or c:yVal and column 2 c:bubbleSize; the graph
                        // may not have more data columns than the type has element names.
                        XmlElement2 xm = ser.addChild (CHART_NAMESPACE, chartType.elementNames [columnIndex]);
                        XmlElement2 lit;
                        // Numbers and dates become a c:numLit with a format code, strings and
                        // unknown values a c:strLit without one; any other type code throws, after
                        // the data element has already been added.
                        switch (srcColumn.getType())
                        {
                            case 1: // number
                                lit = xm.addChild (CHART_NAMESPACE, "c:numLit");
                                xe = lit.addChild (CHART_NAMESPACE, "c:formatCode");
                                xe.setText ("General");
                                break;
                            // Dates are written as the serial numbers computed in buildDataGraphs,
                            // with "m/d/yyyy" as their display format.
                            case 3: // date
                                lit = xm.addChild (CHART_NAMESPACE, "c:numLit");
                                xe = lit.addChild (CHART_NAMESPACE, "c:formatCode");
                                xe.setText ("m/d/yyyy");
                                break;
                            case 2: // string
                            case 0: // unknown
                                DebugTrace.traceIf (srcColumn.getType() == 0);
                                lit = xm.addChild (CHART_NAMESPACE, "c:strLit");
                                break;
                            default:
                                throw new RuntimeException ("unknown data type " + srcColumn.getType());
                        }

                        // ptCount is the row count even when some points are left out: labels "4",
                        // null and "6" give ptCount 3 with points only at idx 0 and 2, so the
                        // middle point stays empty.
                        int numPoints = series.getPointCount ();
                        xe = lit.addChild (CHART_NAMESPACE, "c:ptCount");
                        xe.addAttribute2 ("val", Integer.toString (numPoints));

                        for (int rowIndex = 0; rowIndex < series.getPointCount (); rowIndex++) {
                            String labelString = series.getRow (rowIndex).labels [columnIndex];
                            // Null labels come from null source values and from the categories
                            // added by addMissingCategories.
                            if (labelString == null)
                                continue;
                            xe = lit.addChild (CHART_NAMESPACE, "c:pt");
                            xe.addAttribute2 ("idx", Integer.toString (rowIndex));

                            xe = xe.addChild (CHART_NAMESPACE, "c:v");
                            xe.setText (labelString);
                        }
                    }

                    // The old series' c:smooth is appended after the data, the place it takes in a
                    // series; without one, line and xy series get smooth 0.
                    if (chartInfo.seriesIndex < chartInfo.seriesInfos.size ())
                    {
                        SeriesInfo seriesInfo = (SeriesInfo)chartInfo.seriesInfos.get (chartInfo.seriesIndex);
                        if (seriesInfo.smooth != null)
                            ser.appendChild (seriesInfo.smooth);
                        else {
                            String chartElementName = dataSet.getType ();
                            if ("line".equals (chartElementName) || "xy".equals (chartElementName))
                                ser.addChild (CHART_NAMESPACE, "c:smooth").addAttribute2 ("val", "0");
                        }
                    }
                    // Applies when the series still has no c:smooth, as happens when there was no
                    // old series at this position: a line or xy series then gets smooth 0 if the
                    // chart element itself has a c:smooth child with val 0.
                    String chartElementName = dataSet.getType ();
                    if (("line".equals (chartElementName) || "xy".equals (chartElementName)) &&
                        (XmlElement2)ser.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:smooth") == null)
                    {
                        XmlElement2 smooth = (XmlElement2) chart.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:smooth");
                        if (smooth != null && smooth.readAttribute ("val").equals("0"))
                            ser.addChild (CHART_NAMESPACE, "c:smooth").addAttribute2 ("val", "0");
                    }

                    // Scatter series always get an explicit smooth value.
                    if ("xy".equals (chartElementName))
                    {
                        // For xy series the smooth value is always rewritten from the tag type,
                        // overriding anything copied above: ChartTag.isSmoothScatter decides
                        // between 1 and 0.
                        XmlElement2 smooth = (XmlElement2) ser.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:smooth");
                        if (smooth == null)
                            smooth = ser.addChild (CHART_NAMESPACE, "c:smooth");
                        if (smooth.hasAttribute ("val"))
                            smooth.removeAttribute ("val");

                        if(ChartTag.isSmoothScatter(dataSet.getType(), dataSet.getSubType())){
                            smooth.addAttribute2 ("val", "1");
                        }else{
                            smooth.addAttribute2 ("val", "0");
                        }
                    }

                    // The series position within this chart element, the running index across
                    // graphs and the SeriesInfo index all advance together.
                    insertIndex++;
                    index++;
                    chartInfo.seriesIndex++;
                }
            }
        }

        // Serializes the whole modified document, including the plot-area changes made by
        // mapChartElements.
        return doc.toXmlString(false);
    }

    /**
     * Sorts each series separately by its category dates; categories are not merged across series
     * here.
     */
    private static void sortDateSeries (DataGraph[] groups)
    {
        for (int g = 0; g < groups.length; g++)
        {
            DataGraph group = groups [g];
            for (int i = 0; i < group.getSeriesCount (); i++)
                group.getSeries(i).sortByDate();
        }
    }

    /**
     * Below officeVersion 14, c:date1904 is set to 0, replacing an existing value or inserting the
     * element as the first child of c:chartSpace. From 14 on the document is left as it is and
     * isDate1904 reads its setting.
     */
    private static void ensureDate1904Setting(XmlDocument doc, int officeVersion) {
        if (officeVersion < 14)
        {
            XmlElement2 date1904Element = (XmlElement2)doc.selectNodeWithNamespaces(
                 "c", CHART_NAMESPACE, "/c:chartSpace/c:date1904");
            if (date1904Element != null)
            {
                // Removing and then adding is how this file replaces an attribute value
                // throughout.
                date1904Element.removeAttribute("val");
                date1904Element.addAttribute2("val", "0");
            }
            else
            {
                XmlElement2 chartSpace = (XmlElement2)doc.selectNodeWithNamespaces(
                    "c", CHART_NAMESPACE, "/c:chartSpace");
                XmlElement2 newElement = chartSpace.insertChild(0, CHART_NAMESPACE, "c:date1904");
                newElement.addAttribute2("val", "0");
            }
        }
    }

    private static boolean isDate1904(XmlDocument doc, int officeVersion) {
        // Consistent with ensureDate1904Setting, which has just set the element to 0 for these
        // versions.
        if (officeVersion < 14)
                return false;

        XmlElement2 date1904Element =
                (XmlElement2) doc.selectNodeWithNamespaces("c", CHART_NAMESPACE,
                        "/c:chartSpace/c:date1904");

        // An element without val, or with an empty val, counts as true because isTrue gets true as
        // its default; val "0" or "false" counts as false.
        return date1904Element != null && isTrue(date1904Element.readAttribute ("val"), true);
    }

    /**
     * Builds one DataGraph per GraphDataSet, one DataSeries per source series and one DataRow per
     * plot point. Each row gets a text label and a source value for every data column; source
     * column 0 is skipped, so data column i reads its metadata at index i+1 but its value at index
     * i of the point.
     */
    private static DataGraph [] buildDataGraphs (net.evsavo.chart.ChartDataSet set, boolean is1904 )
    {
        DataGraph [] groups = new DataGraph [set.graphs().length];
        for (int setIndex = 0; setIndex < set.graphs().length; setIndex++)
        {
            net.evsavo.chart.GraphDataSet s = set.graphs()[setIndex];
            int numColumns = s.getNumColumns ();

            groups[setIndex] = new DataGraph (s);

            for (Iterator seriesIterator = s.getSeries (); seriesIterator.hasNext ();) {
                net.evsavo.chart.ChartSeriesSource currentSeries = (net.evsavo.chart.ChartSeriesSource) seriesIterator.next ();
                DataSeries series = new DataSeries (currentSeries.getSubtitle(), currentSeries.getTitle ());
                groups[setIndex].addSeries (series);

                for (int rowIndex = 0; rowIndex < currentSeries.getPlotPoints ().length; rowIndex++)
                {
                    net.evsavo.chart.DataSeries point = currentSeries.getPlotPoints () [rowIndex];
                    // numColumns - 1 slots, matching DataGraph.columnCount.
                    DataRow row = new DataRow (numColumns - 1);
                    series.addRow (row);
                    row.setErrors (point.getMinimum (), point.getMaximum ());
                    for (int columnIndex = 0; columnIndex < numColumns - 1; columnIndex++) {
                        net.evsavo.chart.ColumnMeta srcColumn = s.getColumnMetaData () [columnIndex + 1];
                        // The column types are taken from the first point of the first series that
                        // has points; later series of the same graph use the same metadata.
                        if (rowIndex == 0 && groups[setIndex].columnTypes [columnIndex] == null)
                            groups[setIndex].columnTypes [columnIndex] = srcColumn;
                        String label = null;

                        switch (srcColumn.getType())
                        {
                            case 1: // number
                            {
                                try {
                                    // A Number is written through its toString, so Double 2.5
                                    // becomes "2.5" and Integer 3 becomes "3"; a null number
                                    // leaves the label null and the point is later skipped.
                                    Number number = point.getNumberAt (columnIndex);
                                    label = number == null ? null : number.toString ();
                                }
                                catch (IllegalOperationException ioex)
                                {
                                    throw new RuntimeException ("Unexpected non-number value. {0442716D-5314-4787-BE76-0D740E207CB1}", ioex);
                                }
                                break;
                            }

                            case 3: // date
                            {
                                try {
                                    Date date = point.getDateAt (columnIndex);
                                    if (date == null) {
                                        label = null;
                                    }
                                    else {
                                        // Dates become ExcelNumberFormat serial numbers; with the
                                        // 1904 setting 1462 is subtracted, so a serial of 45000.0
                                        // is written as "43538.0".
                                        double value = ExcelNumberFormat.toSerialNumber(date);
                                        if(is1904) value -= 1462;
                                        label = Double.toString(value);
                                    }
                                }
                                catch (IllegalOperationException ioex)
                                {
                                    throw new RuntimeException ("Unexpected non-date value. {C71990F3-EDC5-4718-A996-4087E0796B05}", ioex);
                                }
                                break;
                            }

                            case 2: // string
                            case 0: // unknown
                                DebugTrace.traceIf (srcColumn.getType() == 0);
                                // Strings and values of unknown type use the value's toString; a
                                // null value leaves the label null.
                                Object value = point.getValueAt (columnIndex);
                                label = value == null ? null : value.toString ();
                                break;
                            default:
                                throw new RuntimeException ("unknown data type " + srcColumn.getType());
                        }
                        // The stored value is the raw getValueAt object, not the converted label,
                        // so date sorting and category de-duplication work on source objects.
                        row.setLabelAndValue (columnIndex, label, point.getValueAt (columnIndex));
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Makes every series on one category axis carry the same string or date categories. For each
     * axis position, bottom then top, the distinct category rows of all graphs on that position
     * are collected, and any category a series lacks is inserted at the matching place. A series
     * with [B, D] against collected [A, B, C, D] inserts A at 0, finds B at 1, inserts C at 2 and
     * finds D at 3, ending as [A, B, C, D].
     */
    private static void addMissingCategories (DataGraph [] graphs)
    {
        String [] positions = { "bottom", "top" };

        for (int j = 0; j < positions.length; j++) {
            // Collected before any insertion for this position, so rows inserted for it do not
            // feed back into the list.
            DataRow [] rows = collectRowsForAxis (graphs, positions [j]);

            for (int i = 0; i < graphs.length; i++) {
                DataGraph graph = graphs [i];
                // Skips graphs without data columns, graphs whose column types were never set
                // because no series had points, and graphs on the other axis position.
                if (
                        graph.columnTypes.length == 0 ||
                        graph.columnTypes [0] == null ||
                        !positions [j].equals (graph.getCategoryAxisPosition ()))
                {
                    continue;
                }

                // only string (2) and date (3) categories
                if (
                        graph.columnTypes [0].getType() != 2 &&
                        graph.columnTypes [0].getType() != 3)
                {
                    // Numeric categories are left alone; only string (2) and date (3) categories
                    // are aligned.
                    continue;
                }
                for (int s = 0; s < graph.getSeriesCount (); s++) {
                    DataSeries series = graph.getSeries (s);
                    int insertIndex = 0;
                    for (int r = 0; r < rows.length; r++) {
                        DataRow row = rows [r];
                        String labelText = row.getLabel (0);
                        // Matching uses the category text, whereas collectRowsForAxis
                        // de-duplicates by source value.
                        int inCategoriesSeriesIndex = series.indexOfLabel (labelText);
                        if (inCategoriesSeriesIndex == -1) {
                            // The inserted row gets the collected row's category text and value;
                            // insertIndex then points past it.
                            series.insertRow (insertIndex++, labelText, row.getValue (0));
                        } else {
                            // A found category moves the insertion point just after it, so the
                            // next missing category lands after the last matched one.
                            insertIndex = inCategoriesSeriesIndex + 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches each data graph to an existing chart element in the plot area, or creates a new one.
     */
    private static List mapChartElements (net.evsavo.env.xml.XmlDocument doc, DataGraph [] groups)
    {
        // Every later lookup in this method starts from this element.
        XmlElement2 plotArea = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "/c:chartSpace/c:chart/c:plotArea");

        // Starts as the ids of every axis in the plot area; each axis set removes the ids it
        // claims, and whatever is left is deleted at the end of this method.
        List axisIds = collectAxisIds (plotArea);

        List chartInfos = new ArrayList ();
        ArrayList axisSets = new ArrayList ();
        // Also builds one linked AxisSet per existing chart element that has axis handling, so a
        // newly created chart can reuse those axes.
        ArrayList existingCharts = findChartElements (plotArea, axisSets);

        // The plot-area position of the first existing chart, or -1 when there is none; graphs
        // take consecutive positions from there, insertIndex rising by one per graph.
        int insertIndex = existingCharts.size () == 0 ? -1 : ((ChartMLElementAndIndex) existingCharts.get (0)).getIndex ();
        for (int g = 0; g < groups.length; g++)
        {
            String chartBaseType = groups[g].getType();
            String chartSubtype = groups[g].getSubType();

            ChartTagToChartmlTypeMappingInfo mappingInfo;
            // The subtype as the mapping's value map knows it: "3d-clustered" is "clustered" of "column:3d".
            String mappedSubtype = chartSubtype;
            // Of-pie graphs use ofPieMapping, and a "3d-" subtype uses the base type's ":3d"
            // mapping when one exists. For base "column" and subtype "3d-clustered" the mapping is
            // "column:3d", which names bar3DChart, and mappedSubtype becomes "clustered".
            if (ChartTag.isOfPie(chartBaseType, chartSubtype))
                mappingInfo = ofPieMapping;
            else if (chartSubtype != null && chartSubtype.startsWith ("3d-") && chartFullTypeMappings.containsKey (chartBaseType + ":3d"))
            {
                mappingInfo = (ChartTagToChartmlTypeMappingInfo)chartFullTypeMappings.get (chartBaseType + ":3d");
                mappedSubtype = chartSubtype.substring (3);
            }
            else
                mappingInfo = (ChartTagToChartmlTypeMappingInfo)chartFullTypeMappings.get (chartBaseType);

            ChartMLElementAndIndex chartElementAndIndex = null;
            int chartElementMatchIndex = -1;
            // Looks for the first remaining chart element with the mapped element name whose
            // grouping-like setting agrees with the subtype. Mappings without a grouping attribute
            // match on name alone, grouping compares c:grouping, and scatterStyle matches only the
            // "markers" subtype. For radarStyle, bubble3D and ofPieType no branch sets
            // matchesValueInChart, so such graphs always get a new element.
            for (int i = 0; i < existingCharts.size (); i++) {
                ChartMLElementAndIndex currentChart = (ChartMLElementAndIndex) existingCharts.get (i);
                boolean match = currentChart.getElementName().equals(mappingInfo.getChartmlType());
                boolean matchesValueInChart = false;
                if (mappingInfo.getGroupingAttribute() == null) {
                    matchesValueInChart = true;
                }
                else if ("grouping".equals(mappingInfo.getGroupingAttribute()))
                {
                    XmlElement2 groupingElement = (XmlElement2)currentChart.getElement ().
                        selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:grouping");
                    // A chart element without a c:grouping val never matches a grouping mapping.
                    if (groupingElement != null && groupingElement.hasAttribute("val")) {
                        if (chartSubtype == null)
                            DebugTrace.trace();
                        // The subtype is translated through the value map before comparing, so
                        // "100-stacked" matches only c:grouping val "percentStacked".
                        matchesValueInChart = mappingInfo.getValueMap().get(mappedSubtype).equals(groupingElement.readAttribute("val"));
                    }
                    else {
                        DebugTrace.trace();
                    }
                }
                else if ("scatterStyle".equals(mappingInfo.getGroupingAttribute()))
                {
                    XmlElement2 scatterStyleElement = (XmlElement2)currentChart.getElement ().
                        selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:scatterStyle");
                    if (scatterStyleElement != null && scatterStyleElement.hasAttribute("val")) {
                        // Other xy subtypes leave matchesValueInChart false and so always get a
                        // new scatter element.
                        if ("markers".equals(chartSubtype))
                        {
                            XmlElement2 serSpPrElement = (XmlElement2)currentChart.getElement ().
                                    selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:ser/c:spPr");
                            // The first c:spPr found among the element's series is examined; an
                            // a:ln/a:noFill there marks the element as marker-only, the form
                            // buildChartXml writes for "xy:markers".
                            if (serSpPrElement != null) {
                                matchesValueInChart = serSpPrElement.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "a:ln/a:noFill") != null;
                            }
                        }
                    }
                    else {
                        DebugTrace.trace();
                    }
                }
                if (match && matchesValueInChart)
                {
                    chartElementAndIndex = currentChart;
                    chartElementMatchIndex = i;
                    // The first match wins; it is removed from existingCharts below, so two graphs
                    // of the same type take two different elements in order.
                    break;
                }
            }

            // A matched element supplies its own axes to the graph's axis set. An unmatched graph
            // instead merges from the axis sets of all existing charts and of graphs already
            // processed, which are added to axisSets below, so it can share their axes by
            // position.
            if (groups [g].axisSet != null) {
                if (chartElementAndIndex != null)
                    groups [g].axisSet.linkAxes (plotArea, chartElementAndIndex.getElement (), axisIds);
                else {
                    for (Iterator axisSet = axisSets.iterator (); axisSet.hasNext (); )
                        groups [g].axisSet.mergeFrom ((AxisSet) axisSet.next (), axisIds);
                }
            }

            // element stays null unless a match is taken; a null element means a new chart element
            // is created below.
            ChartInfo chartInfo = new ChartInfo (null);
            if (chartElementMatchIndex != -1)
            {
                // A matching chart element is moved to the current insert position.
                if (chartElementMatchIndex != 0) {
                    // Only a match that is not the first remaining candidate is detached and
                    // reinserted at insertIndex; the first candidate stays where it is, so graphs
                    // keep data order in the plot area.
                    DebugTrace.trace();
                    ChartMLElementAndIndex element = (ChartMLElementAndIndex) existingCharts.get (chartElementMatchIndex);
                    element.getElement ().detach ();
                    plotArea.insertElement (insertIndex, element.getElement ());
                }

                chartInfo.element = ((ChartMLElementAndIndex) existingCharts.get (chartElementMatchIndex)).getElement();
                // Removed from the candidates so it cannot be matched again and is not detached
                // with the leftovers.
                existingCharts.remove (chartElementMatchIndex);
                // Saves and detaches the old series; their formatting is reapplied to the new
                // series in buildChartXml.
                collectSeriesInfo (chartInfo);
                // The old axis ids are dropped because writeAxes appends fresh c:axId children
                // after the series.
                removeAxisIds (chartInfo);
            }

            if (chartInfo.element == null) {
                // ChartTypeConverter builds the element for the tag type, and it is inserted at
                // the graph's position.
                XmlElement2 newChartElement = ChartTypeConverter.createChart (chartBaseType, chartSubtype);
                chartInfo.element = plotArea.insertElementAt (insertIndex, newChartElement);
            }
            else
                setBarDirection (chartInfo.element, "bar".equals (chartBaseType));

            // writeAxes creates any missing axis and appends the chart's two axId children; the
            // set then joins axisSets so later graphs can merge from it.
            if (groups [g].axisSet != null) {
                groups [g].axisSet.writeAxes (plotArea, chartInfo.element);
                axisSets.add (groups [g].axisSet);
            }

            // Area charts get crossBetween midCat on their value axis. Other charts with axes get
            // "between", but only when their first axis id refers to a c:catAx, so charts whose
            // first axis is a date or value axis are left unchanged.
            if ("area".equals (chartBaseType)) {
                setCrossBetween (plotArea, chartInfo, "midCat");
            }
            else if (groups [g].axisSet != null) {
                // The first c:axId, the one linked to the category side, is the id looked up among
                // the c:catAx children.
                String valueAxisId = ((XmlElement2)chartInfo.element.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "c:axId[1]")).readAttribute ("val");
                XmlElement2 primaryAxis = (XmlElement2)plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "c:catAx[c:axId/@val='" + valueAxisId + "']");
                if (primaryAxis != null)
                    setCrossBetween (plotArea, chartInfo, "between");
            }

            chartInfos.add(chartInfo);
            // Each graph, matched or new, takes the next plot-area position.
            insertIndex++;
        }

        // Chart elements that no graph matched are removed from the plot area.
        for (int i = 0; i < existingCharts.size (); i++) {
            ((ChartMLElementAndIndex) existingCharts.get (i)).getElement ().detach ();
        }

        existingCharts.clear ();

        // Axes left unclaimed are removed; each remaining id came from an axis with an axPos, so
        // the lookup finds that axis.
        for (Iterator it = axisIds.iterator (); it.hasNext (); ) {
            String id = (String)it.next ();
            XmlElement2 axis = (XmlElement2) plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./*[c:axId/@val='" + id +"' and c:axPos]");
            axis.detach ();
        }

        return chartInfos;
    }

    /**
     * Sets c:crossBetween on the value axis named by the chart's second axis id, creating the
     * element if absent; nothing happens when that id does not name a c:valAx.
     */
    private static void setCrossBetween (XmlElement2 plotArea, ChartInfo chartInfo, String value)
    {
        String valueAxisId = ((XmlElement2)chartInfo.element.selectNodeWithNamespaces (
            "c", CHART_NAMESPACE, "c:axId[2]")).readAttribute ("val");
        XmlElement2 valAx = (XmlElement2) plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
            "c:valAx[c:axId/@val='" + valueAxisId + "']");
        if (valAx != null)
        {
            XmlElement2 crossBetweenElement = (XmlElement2)valAx.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "c:crossBetween");
            if (crossBetweenElement == null)
            {
                int i = 0;
                int crossAxIndex = 0;
                int crossesIndex = -1;
                int crossesAtIndex = -1;
                // Records where c:crossAx sits and stops at the first c:crosses or c:crossesAt,
                // since c:crossBetween has to follow those.
                for (Iterator it = valAx.getChildren ().iterator (); it.hasNext (); ) {
                    XmlNode child = (XmlNode) it.next ();
                    String name = child.getName ();
                    if ("crossAx".equals (name))
                        crossAxIndex = i;
                    else if ("crosses".equals (name)) {
                        crossesIndex = i;
                        break;
                    }
                    else if ("crossesAt".equals (name)) {
                        crossesAtIndex = i;
                        break;
                    }
                    i++;
                }

                // For children axId, scaling, delete, axPos, tickLblPos, crossAx, crosses the
                // indexes are 5 and 6, so the element goes in at 7, just after crosses; with no
                // crosses it goes right after crossAx, and with no crossAx at all at position 1.
                i = crossAxIndex + 1;
                if (crossesIndex != -1 || crossesAtIndex != -1)
                    i++;
                crossBetweenElement = valAx.insertChild (i, CHART_NAMESPACE, "c:crossBetween");
            }
            // Replacing the attribute keeps a single val whether the element was found or just
            // created.
            if (crossBetweenElement.hasAttribute ("val"))
                crossBetweenElement.removeAttribute ("val");
            crossBetweenElement.addAttribute2 ("val", value);
        }
    }

    /**
     * Returns the distinct category rows of all graphs on the given axis position, in first-seen
     * order by graph, series and row. The rows themselves are the series' row objects, not copies.
     */
    private static DataRow [] collectRowsForAxis (DataGraph [] groups, String position)
    {
        ArrayList rows = new ArrayList ();
        int columnType = 0;
        for (int i = 0; i < groups.length; i++) {
            DataGraph group = groups [i];
            if (!position.equals(group.getCategoryAxisPosition()))
                continue;
            // The category type is read only from the first graph of the array; when that graph is
            // on the other position, columnType stays 0 and no graph contributes rows for this
            // position.
            if (i == 0 && group.columnTypes.length > 0 && group.columnTypes [0] != null)
                columnType = group.columnTypes [0].getType();
            // only string (2) and date (3) categories
            if (columnType != 2 && columnType != 3)
            {
                // Numeric categories are never collected.
                continue;
            }
            for (int j = 0; j < group.getSeriesCount (); j++) {
                DataSeries series = group.getSeries (j);
                for (int k = 0; k < series.getRowCount (); k++) {
                    DataRow currentRow = series.getRow(k);
                    boolean add = true;
                    for (int m = 0; m < rows.size (); m++) {
                        DataRow row = (DataRow)rows.get (m);
                        // Distinctness is by source value equality, so a category value present in
                        // two series is collected once, from the first series that has it.
                        if (row.getValue (0).equals (currentRow.getValue (0))) {
                            add = false;
                            break;
                        }
                    }
                    if (add)
                        rows.add (currentRow);
                }
            }
        }

        return (DataRow []) rows.toArray (new DataRow [rows.size ()]);
    }

    /**
     * One id per plot-area child that has a c:axPos, taken from its first c:axId, in document
     * order.
     */
    private static List collectAxisIds (net.evsavo.env.xml.XmlElement2 plotArea)
    {
        List axisIds = new ArrayList ();
        for (Iterator axPosElementsIterator = plotArea.selectNodesWithNamespaces (
                "c", CHART_NAMESPACE, "./*[c:axPos]").iterator ();
             axPosElementsIterator.hasNext ();)
        {
            net.evsavo.env.xml.XmlElement2 axPosElement = (net.evsavo.env.xml.XmlElement2) axPosElementsIterator.next ();
            axisIds.add (((net.evsavo.env.xml.XmlElement2)axPosElement.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:axId")).readAttribute ("val"));
        }
        return axisIds;
    }

    /**
     * Lists the plot-area children that chartTypeByElement recognises, each with its position
     * among all children. When axisSets is given, each one with axis handling also gets an AxisSet
     * linked to its current axes.
     */
    public static ArrayList findChartElements (net.evsavo.env.xml.XmlElement2 parentElement, ArrayList axisSets)
    {
        net.evsavo.env.xml.XmlNodeList chartElementsIterator = parentElement.selectNodesWithNamespaces (
            "c", CHART_NAMESPACE, "./*");

        // Counts every child, so the stored index is a position in the plot area, not a position
        // among charts.
        int index = 0;
        ArrayList existingCharts = new ArrayList ();
        for (Iterator e1 = chartElementsIterator.iterator (); e1.hasNext (); ) {
            net.evsavo.env.xml.XmlElement2 currentPlotChart = (net.evsavo.env.xml.XmlElement2) e1.next ();
            ChartType chartType = (ChartType)chartTypeByElement.get (currentPlotChart.getName ());
            if (chartType != null) {
                existingCharts.add (new ChartMLElementAndIndex (index, currentPlotChart.getName (), currentPlotChart));
                if (axisSets != null) {
                    AxisSet axisSet = AxisSetFactory.forChartType (currentPlotChart.getName ());
                    if (axisSet != null) {
                        // Linking with a null id list only records the existing axes; nothing is
                        // claimed from the pool of unclaimed ids at this point.
                        axisSet.linkAxes (parentElement, currentPlotChart, null);
                        axisSets.add (axisSet);
                    }
                }
            }
            index++;
        }
        return existingCharts;
    }

    /**
     * Saves one SeriesInfo per existing c:ser, in document order, and then detaches that series;
     * buildChartXml later appends the saved parts to the new series.
     */
    private static void collectSeriesInfo (ChartInfo chartInfo)
    {
        for (Iterator existingSeries = chartInfo.element.selectNodesWithNamespaces (
                "c", CHART_NAMESPACE, "./c:ser").iterator ();
                existingSeries.hasNext ();) {
            XmlElement2 existingSeriesElement = (XmlElement2) existingSeries.next ();
            SeriesInfo seriesInfo = new SeriesInfo ();
            seriesInfo.shapeProperties = (XmlElement2) existingSeriesElement.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:spPr");
            seriesInfo.marker = (XmlElement2) existingSeriesElement.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:marker");
            seriesInfo.invertIfNegative = (XmlElement2) existingSeriesElement.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:invertIfNegative");
            seriesInfo.dataPoints = existingSeriesElement.selectNodesWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:dPt");
            seriesInfo.dataLabels = (XmlElement2) existingSeriesElement.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:dLbls");
            seriesInfo.smooth = (XmlElement2) existingSeriesElement.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "./c:smooth");
            chartInfo.seriesInfos.add (seriesInfo);
            // Detached only after its parts are selected; the saved elements stay reachable
            // through the SeriesInfo.
            existingSeriesElement.detach ();
        }
    }

    /**
     * Detaches every c:axId of the chart element; writeAxes adds new ones afterwards.
     */
    private static void removeAxisIds (ChartInfo chartInfo)
    {
        for (Iterator axisIdIterator = chartInfo.element.selectNodesWithNamespaces (
                "c", CHART_NAMESPACE, "./c:axId").iterator ();
             axisIdIterator.hasNext ();)
        {
            XmlElement2 axisIdElement = (XmlElement2) axisIdIterator.next ();
            axisIdElement.detach ();
        }
    }

    /**
     * Sets barDir on barChart and bar3DChart elements only, "bar" for horizontal and "col"
     * otherwise, creating c:barDir as the first child if absent; other elements are left alone.
     */
    private static void setBarDirection (XmlElement2 element, boolean horizontal)
    {
        if (!element.getName ().equals ("barChart") && !element.getName ().equals ("bar3DChart"))
            return;
        XmlElement2 barDirElement = (XmlElement2)element.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:barDir");
        if (barDirElement == null)
            barDirElement = element.insertChild (0, CHART_NAMESPACE, "c:barDir");

        if (barDirElement.hasAttribute ("val"))
            barDirElement.removeAttribute ("val");
        barDirElement.addAttribute2 ("val", horizontal ? "bar" : "col");
    }

    /**
     * Inserts a new axis element into the plot area, in front of the plot area's c:spPr child.
     */
    private static net.evsavo.env.xml.XmlElement2 createAxis (XmlElement2 plotArea, String axisType,
        String axisId, String valueAxisId, String pos, boolean axisDelete, boolean crossesMax)
    {
        // i ends at the index of the first c:spPr child, or at the child count when there is none,
        // so the new axis lands just before the plot area's shape properties.
        int i = 0;
        for (Iterator childIt = plotArea.getChildren ().iterator (); childIt.hasNext (); )
            if ("spPr".equals (((net.evsavo.env.xml.XmlElement2)childIt.next ()).getName ()))
                break;
            else
                i++;

        // Children are added in the order axId, scaling, delete, axPos, tickLblPos, crossAx and an
        // optional crosses.
        net.evsavo.env.xml.XmlElement2 axis = plotArea.insertChild (i, CHART_NAMESPACE, "c:" + axisType);
        axis.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", axisId);
        net.evsavo.env.xml.XmlElement2 scaling = axis.addChild (CHART_NAMESPACE, "c:scaling");
        scaling.addChild (CHART_NAMESPACE, "c:orientation").addAttribute2 ("val", "minMax");
        axis.addChild (CHART_NAMESPACE, "c:delete").addAttribute2 ("val", axisDelete ? "1" : "0");
        axis.addChild (CHART_NAMESPACE, "c:axPos").addAttribute2 ("val", pos);
        axis.addChild (CHART_NAMESPACE, "c:tickLblPos").addAttribute2 ("val", "nextTo");
        axis.addChild (CHART_NAMESPACE, "c:crossAx").addAttribute2 ("val", valueAxisId);
        // crosses max is written for the axes that the writeAxes callers place at t or r.
        if (crossesMax)
            axis.addChild (CHART_NAMESPACE, "c:crosses").addAttribute2 ("val", "max");

        return axis;
    }

    private static void setAxisTitleByPos (net.evsavo.env.xml.XmlDocument doc, String title, char axisPos)
    {
        // Empty and null titles leave the axis untouched.
        if (title == null || title.length () == 0)
            return;

        // Only an axis at the given axPos that already has a rich-text title is changed. Nothing
        // is created when the title is missing.
        net.evsavo.env.xml.XmlElement2 xm = (net.evsavo.env.xml.XmlElement2) doc.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:plotArea/*[./c:axPos[@val='" + axisPos + "']]/c:title/c:tx/c:rich");
        // With no such axis, or no rich-text title on it, nothing changes.
        if (xm == null)
            return;

        xm = (net.evsavo.env.xml.XmlElement2) xm.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:p/a:r/a:t");
        if (xm != null)
            xm.setText (title);
    }

    /**
     * Reads a data label flag, first from the chart element's own c:dLbls and then from the first
     * series c:dLbls that has the flag, the series value winning when both exist. Chart showVal 0
     * and series showVal 1 give "1"; defaultValue comes back when neither has the flag.
     */
    private static String readDataLabelFlag (net.evsavo.env.xml.XmlElement2 chartElememnt, String key, String defaultValue)
    {
        XmlElement2 flag = (XmlElement2) chartElememnt.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
             "./c:dLbls/" + key);
        if (flag != null)
            defaultValue = flag.readAttribute ("val");

        flag = (XmlElement2) chartElememnt.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./c:ser/c:dLbls/" + key);
        if (flag != null)
            defaultValue = flag.readAttribute ("val");

        return defaultValue;
    }

    /**
     * Axis set for scatter and bubble charts, where both axes are c:valAx. Index 0 is the first
     * axis, placed at b unless configured, and index 1 the second; ids and positions start null
     * and are filled by linking, merging or writing.
     */
    private static class ScatterAxisSet extends AxisSet
    {
        protected String [] axisIds = new String [2];
        protected net.evsavo.chart.ColumnMeta [] columns;
        protected String [] axisPositions = new String [2];

        public ScatterAxisSet ()
        {
        }

        /**
         * The DataGraph constructor passes "b" as categoryPos and "l" or "r" as valuePos.
         */
        public void configure (net.evsavo.chart.ColumnMeta [] columns, String categoryPos, String valuePos)
        {
            this.columns = columns;
            axisPositions [0] = categoryPos;
            axisPositions [1] = valuePos;
        }

        /**
         * Claims the existing axes a chart element refers to. The element must hold at least two
         * c:axId children, the first taken for index 0 and the second for index 1. A claimed id is
         * removed from axisIds, when that list is given, so it is not deleted at the end of
         * mapChartElements.
         */
        @Override
        public void linkAxes (XmlElement2 plotArea, XmlElement2 chartElement, List axisIds)
        {
            Iterator axIdIterator = chartElement.selectNodesWithNamespaces (
                "c", CHART_NAMESPACE, "./c:axId").iterator ();
            String catAxId = ((XmlElement2) axIdIterator.next ()).readAttribute ("val");
            XmlElement2 axisElement = (XmlElement2) plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./*[c:axId/@val='" + catAxId + "' and c:axPos]");
            if (matchesAxis (0, axisElement, ArrayUtils2.isTooShort (columns, 1) ? null : columns [0], axisPositions))
            {
                this.axisIds [0] = catAxId;
                // An unset position is adopted from the claimed axis, so later merges and writes
                // use it.
                if (axisPositions [0] == null) {
                    XmlElement2 pos = (XmlElement2)axisElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");
                    axisPositions [0] = pos.readAttribute ("val");
                }
                if (axisIds != null && axisIds.contains (this.axisIds [0]))
                    axisIds.remove (this.axisIds [0]);
            }

            String serAxId = ((XmlElement2) axIdIterator.next ()).readAttribute ("val");
            axisElement = (XmlElement2) plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./*[c:axId/@val='" + serAxId + "' and c:axPos]");
            if (matchesAxis (1, axisElement, ArrayUtils2.isTooShort (columns, 2) ? null : columns [1], axisPositions))
            {
                this.axisIds [1] = serAxId;
                if (axisPositions [1] == null) {
                    XmlElement2 pos = (XmlElement2)axisElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");
                    axisPositions [1] = pos.readAttribute ("val");
                }
                if (axisIds != null && axisIds.contains (this.axisIds [1]))
                    axisIds.remove (this.axisIds [1]);
            }
        }

        /**
         * Merges only from another ScatterAxisSet; a category-axis set is ignored.
         */
        @Override
        public void mergeFrom (AxisSet axisSet, List axisIds)
        {
            if (!(axisSet instanceof ScatterAxisSet))
                return;

            ScatterAxisSet other = (ScatterAxisSet) axisSet;

            mergeAxisIds (other, axisIds, 2);
        }

        /**
         * For each index, takes the other set's id when the positions agree, a null position on
         * either side counting as agreement, and removes this set's id for that index from the
         * pool. When several sets are merged in turn, the last agreeing one supplies the id.
         */
        protected void mergeAxisIds (ScatterAxisSet other, List axisIds, int maxAxes)
        {
            for (int i = 0; i < maxAxes; i++) {
                if (samePosition (i, other))
                    this.axisIds [i] = other.axisIds [i];
                if (axisIds.contains (this.axisIds [i]))
                    axisIds.remove (this.axisIds [i]);
            }
        }

        /**
         * Creates each axis this set has no id for, with a new random id and default position b or
         * l, and appends both ids to the chart element. An axis at t (first) or r (second) is
         * written with crosses max, and each new axis's crossAx names the other axis.
         */
        @Override
        public void writeAxes (XmlElement2 plotArea, XmlElement2 chartElement)
        {
            boolean axis0Exists = axisIds [0] != null;
            boolean axis1Exists = axisIds [1] != null;

            String id0 = axis0Exists ? axisIds [0] : generateRandomId ();
            String id1 = axis1Exists ? axisIds [1] : generateRandomId ();

            String pos0 = axisPositions [0] == null ? "b" : axisPositions [0];
            String pos1 = axisPositions [1] == null ? "l" : axisPositions [1];

            boolean crossesAtMax0 = "t".equals (pos0);
            boolean crossesAtMax1 = "r".equals (pos1);

            if (!axis0Exists) {
                createAxis (plotArea, "valAx", id0, id1, pos0, false, crossesAtMax0);
                axisIds [0] = id0;
            }

            if (!axis1Exists) {
                createAxis (plotArea, "valAx", id1, id0, pos1, false, crossesAtMax1);
                axisIds [1] = id1;
            }

            chartElement.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", id0);
            chartElement.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", id1);
        }

        /**
         * An axis matches when it is a c:valAx and its position agrees with the configured
         * position for that index; a missing configured position or a missing axPos counts as
         * agreement. Configured positions b and r reject a c:valAx at l for index 1.
         */
        protected static boolean matchesAxis (int index, XmlElement2 axisElement, net.evsavo.chart.ColumnMeta column, String [] axisPositions)
        {
            String axType = axisElement.getName ();
            String pos = null;

            XmlElement2 xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:axPos");
            if (xm != null)
                pos = xm.readAttribute ("val");

            boolean posMatch0 = (axisPositions [0] == null || pos == null || axisPositions [0].equals (pos));
            boolean posMatch1 = (axisPositions [1] == null || pos == null || axisPositions [1].equals (pos));

            return ("valAx".equals (axType) && (
                    ((index == 0) && posMatch0) ||
                    ((index == 1) && posMatch1)));
        }

        /**
         * Null on either side counts as the same position.
         */
        protected boolean samePosition (int index, ScatterAxisSet other)
        {
            return axisPositions [index] == null || other.axisPositions [index] == null ||
                 axisPositions [index].equals (other.axisPositions [index]);
        }
    }

    /**
     * Axis set for area, bar, column and line charts: index 0 is the category axis, c:catAx or
     * c:dateAx, and index 1 the c:valAx. Besides ids and positions it keeps the axis elements
     * themselves so it can rewrite their crossAx and axPos.
     */
    private static class XYCatAxisSet extends AxisSet
    {
        private String [] axisIds = new String [2];
        private XmlElement2 [] axisElements = new XmlElement2 [2];
        private String [] axisPositions = new String [2];
        private net.evsavo.chart.ColumnMeta [] columns;

        public XYCatAxisSet ()
        {
        }

        public void configure (net.evsavo.chart.ColumnMeta [] columns, String categoryPos, String valuePos)
        {
            this.columns = columns;
            axisPositions [0] = categoryPos;
            axisPositions [1] = valuePos;
        }

        /**
         * Claims the chart's existing axes like ScatterAxisSet.linkAxes, also recording the
         * elements, and then makes the two axes cross each other.
         */
        @Override
        public void linkAxes (XmlElement2 plotArea, XmlElement2 chartElement, List axisIds)
        {
            Iterator axIdIterator = chartElement.selectNodesWithNamespaces (
                "c", CHART_NAMESPACE, "./c:axId").iterator ();
            String catAxId = ((XmlElement2) axIdIterator.next ()).readAttribute ("val");
            XmlElement2 axisElement = (XmlElement2) plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./*[c:axId/@val='" + catAxId + "' and c:axPos]");
            if (matchesAxisElement (axisElement, 0, ArrayUtils2.isTooShort (columns, 1) ? null : columns [0], axisPositions))
            {
                this.axisIds [0] = catAxId;
                this.axisElements [0] = axisElement;
                if (axisPositions [0] == null) {
                    XmlElement2 pos = (XmlElement2)axisElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");
                    axisPositions [0] = pos.readAttribute ("val");
                }
                if (axisIds != null && axisIds.contains (this.axisIds [0]))
                    axisIds.remove (this.axisIds [0]);
            }

            String serAxId = ((XmlElement2) axIdIterator.next ()).readAttribute ("val");
            axisElement = (XmlElement2) plotArea.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./*[c:axId/@val='" + serAxId + "' and c:axPos]");
            if (matchesAxisElement (axisElement, 1, ArrayUtils2.isTooShort (columns, 2) ? null : columns [1], axisPositions))
            {
                this.axisIds [1] = serAxId;
                this.axisElements [1] = axisElement;
                if (axisPositions [1] == null) {
                    XmlElement2 pos = (XmlElement2)axisElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:axPos");
                    axisPositions [1] = pos.readAttribute ("val");
                }
                if (axisIds != null && axisIds.contains (this.axisIds [1]))
                    axisIds.remove (this.axisIds [1]);
            }

            updateCrossAxes ();
        }

        /**
         * Takes from another XYCatAxisSet each axis whose element passes matchesAxisElement for
         * this set's index, column and positions, removing its id from the pool; when several sets
         * are merged, the last matching one wins.
         */
        @Override
        public void mergeFrom (AxisSet axisSet, List axisIds)
        {
            if (!(axisSet instanceof XYCatAxisSet))
                return;

            XYCatAxisSet other = (XYCatAxisSet) axisSet;

            for (int i = 0; i < 2; i++) {
                if (matchesAxisElement (other.axisElements [i], i, ArrayUtils2.isTooShort (columns, 2) ? null : columns [i], axisPositions)) {
                    this.axisIds [i] = other.axisIds [i];
                    axisElements [i] = other.axisElements [i];
                    if (axisIds.contains (this.axisIds [i]))
                        axisIds.remove (this.axisIds [i]);
                }
            }

            updateCrossAxes ();
        }

        /**
         * Creates the axes this set lacks and appends the two axis ids to the chart element.
         * Default positions depend on bar direction: a horizontal bar chart gets category l and
         * value b, other charts category b and value l. An axis at r or t is written with crosses
         * max.
         */
        @Override
        public void writeAxes (XmlElement2 plotArea, XmlElement2 chartElement)
        {
            boolean axis0Exists = axisIds [0] != null;
            boolean axis1Exists = axisIds [1] != null;

            String id0 = axis0Exists ? axisIds [0] : generateRandomId ();
            String id1 = axis1Exists ? axisIds [1] : generateRandomId ();

            // Read from the chart's c:barDir; mapChartElements calls setBarDirection on a matched
            // element before writeAxes runs.
            boolean isBar = isBarDirection (chartElement);

            String pos0 = axisPositions [0] == null ? (isBar ? "l" : "b") : axisPositions [0];
            String pos1 = axisPositions [1] == null ? (isBar ? "b" : "l") : axisPositions [1];

            boolean crossesAtMax0 = ("r".equals (pos0) || "t".equals (pos0));
            boolean crossesAtMax1 = ("r".equals (pos1) || "t".equals (pos1));

            if (!axis0Exists) {
                String axisName = "catAx";
                // date column (3) gets a date axis
                if (!ArrayUtils2.isTooShort (columns, 1) && columns [0].getType () == 3)
                    axisName = "dateAx";
                // A date first column gets a c:dateAx, any other column type a c:catAx.
                axisElements [0] = createAxis (plotArea, axisName, id0, id1, pos0, false, crossesAtMax0);
                axisIds [0] = id0;
            }
            else if (isBar && axisElements [0] != null) {
                // On a horizontal bar chart an existing category axis is moved to l and an
                // existing value axis (below) to b, whatever position they had before.
                XmlElement2 pos = (XmlElement2)axisElements [0].selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:axPos");
                if (pos.hasAttribute ("val"))
                    pos.removeAttribute ("val");
                pos.addAttribute2 ("val", "l");
            }

            if (!axis1Exists) {
                axisElements [1] = createAxis (plotArea, "valAx", id1, id0, pos1, false, crossesAtMax1);
                axisIds [1] = id1;
            }
            else if (isBar && axisElements [1] != null) {
                XmlElement2 pos = (XmlElement2)axisElements [1].selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:axPos");
                if (pos.hasAttribute ("val"))
                    pos.removeAttribute ("val");
                pos.addAttribute2 ("val", "b");
            }

            // When both axes were created or linked, both elements exist here, so their crossAx
            // values can be made to name each other.
            updateCrossAxes ();

            // A newly created category axis is hidden when the value axis sits on the far side: b
            // with r for vertical charts, l with t for bar charts. A secondary graph drawn against
            // the right axis thus gets a hidden category axis of its own.
            if (axisElements [0] != null && axisElements [1] != null &&
                !axis0Exists && (("b".equals (pos0) && "r".equals (pos1)) || ("l".equals (pos0) && "t".equals (pos1))))
            {
                XmlElement2 deleteElement = (XmlElement2)axisElements [0].selectNodeWithNamespaces("c", CHART_NAMESPACE, "c:delete");
                deleteElement.removeAttribute ("val");
                deleteElement.addAttribute2 ("val", "1");
            }

            chartElement.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", id0);
            chartElement.addChild (CHART_NAMESPACE, "c:axId").addAttribute2 ("val", id1);
        }

        private void updateCrossAxes ()
        {
            // First axis always refers to category axis and cross axis Id always refers to value axis.
            if (axisElements [0] != null && axisElements [1] != null) {
                // Each axis must have a c:crossAx child; both are rewritten so the category axis
                // crosses the value axis and the value axis crosses the category axis.
                XmlElement2 crossAxId0 = (XmlElement2)axisElements [0].selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:crossAx");
                XmlElement2 crossAxId1 = (XmlElement2)axisElements [1].selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:crossAx");
                crossAxId0.removeAttribute ("val");
                crossAxId0.addAttribute2 ("val", axisIds [1]);
                crossAxId1.removeAttribute ("val");
                crossAxId1.addAttribute2 ("val",  axisIds [0]);
            }
        }

        /**
         * Decides whether an axis element can serve as index 0 or 1. For index 1 it must be a
         * c:valAx at a compatible position. For index 0 the position must agree and, when a column
         * is known, the element must be a c:dateAx for a date column or a c:catAx for any other
         * type; with no column any element name passes.
         */
        private static boolean matchesAxisElement (XmlElement2 axisElement, int index, net.evsavo.chart.ColumnMeta column, String [] axisPositions)
        {
            String axType = axisElement.getName ();
            String pos = null;

            XmlElement2 xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "c:axPos");
            if (xm != null)
                pos = xm.readAttribute ("val");

            boolean posMatch0 = (axisPositions [0] == null || pos == null || axisPositions [0].equals (pos));
            boolean posMatch1 = (axisPositions [1] == null || pos == null || axisPositions [1].equals (pos));

            if (index == 0) {
                if (!posMatch0)
                    return false;
                if (column == null)
                    return true;
                if ("dateAx".equals (axType) && column.getType () == 3)
                    return true;
                if ("catAx".equals (axType) && column.getType () != 3)
                    return true;
            } else
                return posMatch1 && "valAx".equals (axType);

            return false;
        }
    }

    /**
     * Contract used by mapChartElements: linkAxes or mergeFrom fills ids from existing axes,
     * removing them from the shared list of unclaimed ids, and writeAxes then creates what is
     * still absent and appends the chart's axId children.
     */
    private abstract static class AxisSet
    {
        public abstract void linkAxes (XmlElement2 plotArea, XmlElement2 chartObject, List axisIds);
        public abstract void mergeFrom (AxisSet axisSet, List axisIds);
        public abstract void writeAxes (XmlElement2 plotArea, XmlElement2 chartObject);
    }

    /**
     * Maps an unprefixed chart element name to a fresh AxisSet. Only flat area, bar and line
     * charts get an XYCatAxisSet and scatter and bubble charts a ScatterAxisSet; every other name,
     * 3-D ones included, gives null and no axis handling.
     */
    private abstract static class AxisSetFactory
    {
        private static HashMap factories = new HashMap ();
        static {
            AxisSetFactory factory = new XYCatAxisSetFactory ();
            factories.put ("areaChart", factory);
            factories.put ("barChart", factory);
            factories.put ("lineChart", factory);
            factory = new ScatterAxisSetFactory ();
            factories.put ("scatterChart", factory);
            factories.put ("bubbleChart", factory);
        }

        /**
         * A new instance per call, so graphs never share an axis set object.
         */
        public static AxisSet forChartType (String chartElementName)
        {
            if (!factories.containsKey (chartElementName))
                return null;

            AxisSetFactory factory = (AxisSetFactory) factories.get (chartElementName);
            return factory.createAxisSet ();
        }

        protected abstract AxisSet createAxisSet ();
    }

    private static class XYCatAxisSetFactory extends AxisSetFactory
    {
        @Override
        protected AxisSet createAxisSet ()
        {
            return new XYCatAxisSet ();
        }
    }

    private static class ScatterAxisSetFactory extends AxisSetFactory
    {
        @Override
        protected AxisSet createAxisSet ()
        {
            return new ScatterAxisSet ();
        }
    }

    /**
     * Null or empty gives the default; "true", "on" and "1" give true, and every other text, such
     * as "0", "false" or "yes", gives false.
     */
    private static boolean isTrue (String boolValue, boolean isDefault)
    {
        if (boolValue == null || boolValue.length () == 0)
            return isDefault;
        if (boolValue.equals ("true") || boolValue.equals ("on") || boolValue.equals ("1"))
            return true;
        return false;
    }

    /**
     * Tries a date-time pattern first and falls back to year-month-day; a ParseException from the
     * second attempt reaches the caller, which wraps it in a RuntimeException.
     */
    private static Date parseAxisDate (String val) throws ParseException
    {
        // Date-time options are read first. Plain year-month-day options, as written by
        // extractChartTag, are accepted too.
        try {
            return new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss").parse (val);
        }
        catch (ParseException e) {
            return new SimpleDateFormat ("yyyy-MM-dd").parse (val);
        }
    }

    /**
     * Kept outside chartFullTypeMappings because of-pie graphs are recognised by ChartTag.isOfPie
     * before any lookup by type name.
     */
    private static ChartTagToChartmlTypeMappingInfo ofPieMapping;

    /**
     * How a tag type maps to chartml: the element name, the child whose val distinguishes subtypes
     * (null when the name alone decides), and the map from tag subtype to that val.
     */
    private static class ChartTagToChartmlTypeMappingInfo
    {
        private String chartmlType;
        private String groupingAttribute;
        private Map valueMap;

        private ChartTagToChartmlTypeMappingInfo (String chartmlType, String groupingAttribute, Map valueMap)
        {
            this.chartmlType = chartmlType;
            this.groupingAttribute = groupingAttribute;
            this.valueMap = valueMap;
        }

        public String getChartmlType ()
        {
            return chartmlType;
        }

        public String getGroupingAttribute () {
            return groupingAttribute;
        }

        public Map getValueMap () {
            return valueMap;
        }
    }

    static {
        // The area, bar and column mappings share one map object, and the line entries below are
        // added to that same object, so all these mappings hold the marker keys too. Doughnut and
        // pie share the bubble:3d map and stock and surface the radar map; with a null grouping
        // attribute their maps are never consulted.
        Map tempMap = null;
        chartFullTypeMappings = new HashMap ();

        tempMap = new HashMap ();
        tempMap.put ("100-stacked", "percentStacked");
        tempMap.put ("stacked", "stacked");
        tempMap.put ("clustered", "clustered");
        tempMap.put ("standard", "standard");
        chartFullTypeMappings.put ("area", new ChartTagToChartmlTypeMappingInfo ("areaChart", "grouping", tempMap));
        chartFullTypeMappings.put ("area:3d", new ChartTagToChartmlTypeMappingInfo ("area3DChart", "grouping", tempMap));
        chartFullTypeMappings.put ("bar", new ChartTagToChartmlTypeMappingInfo ("barChart", "grouping", tempMap));
        chartFullTypeMappings.put ("bar:3d", new ChartTagToChartmlTypeMappingInfo ("bar3DChart", "grouping", tempMap));
        chartFullTypeMappings.put ("column", new ChartTagToChartmlTypeMappingInfo ("barChart", "grouping", tempMap));
        chartFullTypeMappings.put ("column:3d", new ChartTagToChartmlTypeMappingInfo ("bar3DChart", "grouping", tempMap));

        // Puts into the map already shared with the area, bar and column mappings.
        tempMap.put ("line-markers", "standard");
        tempMap.put ("stacked-markers", "stacked");
        tempMap.put ("100-stacked-markers", "percentStacked");
        chartFullTypeMappings.put ("line", new ChartTagToChartmlTypeMappingInfo ("lineChart", "grouping", tempMap));
        chartFullTypeMappings.put ("line:3d", new ChartTagToChartmlTypeMappingInfo ("line3DChart", "grouping", tempMap));


        // Handle Bubble charts.
        chartFullTypeMappings.put ("bubble", new ChartTagToChartmlTypeMappingInfo ("bubbleChart", null, new HashMap ()));
        tempMap = new HashMap ();
        tempMap.put ("standard", "1");
        chartFullTypeMappings.put ("bubble:3d", new ChartTagToChartmlTypeMappingInfo ("bubbleChart", "bubble3D", tempMap));

        // Handle Doughnut charts.
        chartFullTypeMappings.put ("doughnut", new ChartTagToChartmlTypeMappingInfo ("doughnutChart", null, tempMap));

        // Handle Pie charts.
        chartFullTypeMappings.put ("pie", new ChartTagToChartmlTypeMappingInfo ("pieChart", null, tempMap));
        chartFullTypeMappings.put ("pie:3d", new ChartTagToChartmlTypeMappingInfo ("pie3DChart", null, tempMap));

        tempMap = new HashMap ();
        tempMap.put ("bar", "bar");
        tempMap.put ("pie-pie", "pie");
        ofPieMapping = new ChartTagToChartmlTypeMappingInfo ("ofPieChart", "ofPieType", tempMap);

        // Handle Radar charts.
        tempMap = new HashMap ();
        tempMap.put ("filled", "filled");
        tempMap.put ("markers", "marker");
        tempMap.put ("standard", "standard");
        chartFullTypeMappings.put ("radar", new ChartTagToChartmlTypeMappingInfo ("radarChart", "radarStyle", tempMap));

        // Handle Stock and Surface charts.
        chartFullTypeMappings.put ("stock", new ChartTagToChartmlTypeMappingInfo ("stockChart", null, tempMap));
        chartFullTypeMappings.put ("surface", new ChartTagToChartmlTypeMappingInfo ("surfaceChart", null, tempMap));

        // Handle scatter charts.
        tempMap = new HashMap ();
        tempMap.put ("straight", "line");
        tempMap.put ("markers-straight", "lineMarker");
        tempMap.put ("markers", "marker");
        tempMap.put ("smooth", "smooth");
        tempMap.put ("markers-smooth", "smoothMarker");
        chartFullTypeMappings.put ("xy", new ChartTagToChartmlTypeMappingInfo ("scatterChart", "scatterStyle", tempMap));
    }

    static {
        // Chartml-to-tag and tag-to-chartml maps for data label and legend positions, display
        // units, grouping, bar shapes, radar styles and scatter styles, plus the default label
        // position per chart element. Each pair such as dataLabelPosToOption and
        // dataLabelOptionToPos has to stay inverse for values to survive a round trip through
        // extractChartTag and createChartFromTag.
        dataLabelPosToOption = new HashMap ();
        dataLabelPosToOption.put ("b", "below");
        dataLabelPosToOption.put ("bestFit", "best-fit");
        dataLabelPosToOption.put ("ctr", "centered");
        dataLabelPosToOption.put ("inBase", "inside-base");
        dataLabelPosToOption.put ("inEnd", "inside-end");
        dataLabelPosToOption.put ("l", "left");
        dataLabelPosToOption.put ("outEnd", "outside-end");
        dataLabelPosToOption.put ("r", "right");
        dataLabelPosToOption.put ("t", "above");

        dataLabelOptionToPos = new HashMap ();
        dataLabelOptionToPos.put ("below", "b");
        dataLabelOptionToPos.put ("best-fit", "bestFit");
        dataLabelOptionToPos.put ("centered", "ctr");
        dataLabelOptionToPos.put ("inside-base", "inBase");
        dataLabelOptionToPos.put ("inside-end", "inEnd");
        dataLabelOptionToPos.put ("left", "l");
        dataLabelOptionToPos.put ("outside-end", "outEnd");
        dataLabelOptionToPos.put ("right", "r");
        dataLabelOptionToPos.put ("above", "t");

        legendPosToOption = new HashMap ();
        legendPosToOption.put ("b", "bottom");
        legendPosToOption.put ("l", "left");
        legendPosToOption.put ("r", "right");
        legendPosToOption.put ("t", "top");
        legendPosToOption.put ("tr", "top-right");
        legendOptionToPos = new HashMap ();
        legendOptionToPos.put ("bottom", "b");
        legendOptionToPos.put ("left", "l");
        legendOptionToPos.put ("right", "r");
        legendOptionToPos.put ("top", "t");
        legendOptionToPos.put ("top-right", "tr");

        // Used by writeAxisLayout: builtInUnit "millions" becomes "display:1000000;".
        displayUnitsByOption = new HashMap ();
        displayUnitsByOption.put ("billions", "1000000000");
        displayUnitsByOption.put ("hundredMillions", "100000000");
        displayUnitsByOption.put ("hundreds", "100");
        displayUnitsByOption.put ("hundredThousands", "100000");
        displayUnitsByOption.put ("millions", "1000000");
        displayUnitsByOption.put ("tenMillions", "10000000");
        displayUnitsByOption.put ("tenThousands", "10000");
        displayUnitsByOption.put ("thousands", "1000");
        displayUnitsByOption.put ("trillions", "1000000000000");

        groupingByOption = new HashMap ();
        groupingByOption.put ("percentStacked", "100-stacked");
        groupingByOption.put ("stacked", "stacked");
        groupingByOption.put ("clustered", "clustered");
        groupingByOption.put ("standard", "standard");

        // Cone and pyramid variants that run to the maximum collapse to their plain shape name, so
        // a bar3DChart with shape coneToMax is named like one with cone.
        shapeByOption = new HashMap ();
        shapeByOption.put ("cone", "cone");
        shapeByOption.put ("coneToMax", "cone");
        shapeByOption.put ("cylinder", "cylinder");
        shapeByOption.put ("pyramid", "pyramid");
        shapeByOption.put ("pyramidToMax", "pyramid");

        radarStyleByOption = new HashMap ();
        radarStyleByOption.put ("filled", "filled");
        radarStyleByOption.put ("marker", "markers");
        radarStyleByOption.put ("standard", "standard");

        scatterStyleByOption = new HashMap ();
        scatterStyleByOption.put ("line", "straight");
        scatterStyleByOption.put ("lineMarker", "markers-straight");
        scatterStyleByOption.put ("marker", "markers");
        scatterStyleByOption.put ("none", "markers");
        scatterStyleByOption.put ("smooth", "smooth");
        scatterStyleByOption.put ("smoothMarker", "markers-smooth");

        // The tag position reported when a chart has data labels but no c:dLblPos; for example a
        // barChart with values shown reports "label:outside-end;".
        defaultLabelPosByElement = new HashMap ();
        defaultLabelPosByElement.put ("area3DChart", "centered");
        defaultLabelPosByElement.put ("areaChart", "centered");
        defaultLabelPosByElement.put ("bar3DChart", "outside-end");
        defaultLabelPosByElement.put ("barChart", "outside-end");
        defaultLabelPosByElement.put ("bubbleChart", "right");
        defaultLabelPosByElement.put ("doughnutChart", "best-fit");
        defaultLabelPosByElement.put ("line3DChart", "right");
        defaultLabelPosByElement.put ("lineChart", "right");
        defaultLabelPosByElement.put ("pie3DChart", "best-fit");
        defaultLabelPosByElement.put ("pieChart", "best-fit");
        defaultLabelPosByElement.put ("radarChart", "centered");
        defaultLabelPosByElement.put ("scatterChart", "right");
        defaultLabelPosByElement.put ("stockChart", "centered");
        defaultLabelPosByElement.put ("surface3DChart", "centered");
        defaultLabelPosByElement.put ("surfaceChart", "centered");
    }

    /**
     * Returns the chartml type to use based on the specified type.
     *
     * @return The name of the chartml chart type element.
     */
    public static String toChartmlType(String type)
    {
        // Only the base type counts: column and bar both give barChart, their direction being set
        // by setBarDirection, and 3-D names are never returned. For example base "xy" gives
        // "scatterChart".
        String baseType = ChartTag.effectiveType(type)[0];

        if ("area".equals(baseType))
            return "areaChart";
        else if ("bar".equals(baseType) )
            return "barChart";
        else if ("bubble".equals(baseType))
            return "bubbleChart";
        else if ("column".equals(baseType))
            return "barChart";
        else if ("doughnut".equals(baseType))
            return "doughnutChart";
        else if ("line".equals(baseType))
            return "lineChart";
        else if ("pie".equals(baseType))
            return "pieChart";
        else if ("radar".equals(baseType))
            return "radarChart";
        else if ("stock".equals(baseType))
            return "stockChart";
        else if ("surface".equals(baseType))
            return "surfaceChart";
        else if ("xy".equals(baseType))
            return "scatterChart";

        throw new IllegalArgumentException("Invalid chart tag type.");
    }

    /**
     * Set the DocPr description attribute to the specified tag.
     *
     * @param partXml The drawing xml.
     * @param tag The tag to describe.
     */
    public static String setDocPrDescription (String partXml, BaseTag tag)
    {
        // Any failure, from parsing to serializing, returns partXml unchanged. An existing
        // non-empty descr on the first wp:docPr anywhere in the part is removed, and the tag's
        // text is written when a tag is given, so a null tag just clears the description.
        try {
            // Now add the tag attribute to the shape.
            XmlDocument doc = XmlDocument.parse (new ByteArrayInputStream (partXml.getBytes("UTF8")));
            XmlElement2 docPr = (XmlElement2) doc.selectNodeWithNamespaces (
                    "wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "//wp:docPr");
            if (docPr != null) {
                String existing = docPr.readAttribute ("descr");
                if (existing != null && existing.length() > 0)
                    docPr.removeAttribute ("descr");
                if (tag != null)
                {
                    DebugTrace.trace();
                    docPr.addAttribute2 ("descr", tag.toText ());
                }
            }
            return doc.toXmlString(false);
        }
        catch (Exception ex) {
            return partXml;
        }
    }

    /**
     * Null when the child is absent, lacks the attribute or has an empty value; the path is
     * evaluated with the c prefix bound.
     */
    public static String getChildAttribute (XmlElement2 element, String st, String attributeName)
    {
        XmlElement2 xe = (XmlElement2)element.selectNodeWithNamespaces ("c", CHART_NAMESPACE, st);
        if (xe != null && xe.hasAttribute (attributeName)) {
            String value = xe.readAttribute (attributeName);
            if (value != null && value.length () != 0)
                return value;
        }
        return null;
    }

    /**
     * Test all the graphs in the tag, and throws a TagException if any are not found.
     *
     * @param xml xml file describing the chart.
     * @param tag The tag that is being tested.
     * @throws TagException If the chart (described in xml) has one or more different sets of data than the tag
     *          (ie, number of different Types of slices(pie) graphs).
     */
    public static ChartTag extractChartTag (net.evsavo.document.DocHeader header, net.evsavo.tags.ChartTag tag,
                                            String xml)
            throws TinyException, UnsupportedEncodingException, TagException
    {
        // The returned tag is a duplicate of the given one, and all attributes read below are put
        // on the duplicate.
        ChartTag newTag = tag.duplicate (1, 0);
        XmlDocument doc =
                XmlDocument.parse (new ByteArrayInputStream (xml.getBytes ("UTF8")));
        XmlElement2 styleElement = (XmlElement2) doc.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "/c:chartSpace/c:style");
        XmlElement2 xm;
        // The chart style comes from c:style or, when that is absent, from the c:style inside
        // mc:AlternateContent/mc:Fallback.
        if (styleElement != null && styleElement.hasAttribute ("val"))
            newTag.getAttributes().put ("style", styleElement.readAttribute ("val"));
        else
        {
            xm = (XmlElement2) ((XmlElement2) doc.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "/c:chartSpace")).selectNodeWithNamespaces (
                "mc", markupCompatibilityNs, "./mc:AlternateContent/mc:Fallback");
            if (xm != null) {
                xm = (XmlElement2)xm.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:style");
                if (xm != null && xm.hasAttribute("val"))
                    newTag.getAttributes().put("style", xm.readAttribute("val"));
            }
        }

        // A title with text is read as the concatenated run text, and its rich-text format becomes
        // format-title.
        xm = (XmlElement2)doc.selectNodeWithNamespaces(
            "c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title/c:tx");
        if (xm != null) {
            String chartTitle = getTitleText (xm);
            if (chartTitle.length () > 0)
                newTag.getAttributes ().put ("chart-title", chartTitle);

            xm = (XmlElement2)xm.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:rich");
            if (xm != null) {
                chartTitle = convertTextFormat(header, xm);
                if (chartTitle != null && chartTitle.length () > 0)
                    newTag.getAttributes ().put ("format-title", chartTitle);
            }
        }
        else if (doc.selectNodeWithNamespaces("c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title") != null) {
            // A title without c:tx is an automatic one: no series names give "Chart Title",
            // exactly one series name gives that name, and two or more leave chart-title unset.
            XmlNodeList titleNodes = doc.selectNodesWithNamespaces ("c", CHART_NAMESPACE,
                                                              "/c:chartSpace/c:chart/c:plotArea/*/c:ser/c:tx/c:v");
            if (titleNodes.size () == 0)
                newTag.getAttributes ().put ("chart-title", "Chart Title");
            else if (titleNodes.size() == 1) {
                xm = (XmlElement2)titleNodes.iterator ().next();
                newTag.getAttributes ().put ("chart-title", xm.getText ());
            }
        }

        // Collects the layout-chart options as "key:value;" pairs, which createChartFromTag reads
        // back for the legend and title keys. A chart with an overlaid title and a right legend
        // yields a value beginning "title:centered;legend:right;".
        StringBuffer option = new StringBuffer ();
        XmlElement2 chartElement = (XmlElement2)doc.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "/c:chartSpace/c:chart/c:title");
        if (chartElement == null)
            option.append ("title:none;");
        else {
            xm = (XmlElement2)chartElement.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:overlay");

            boolean overlay = false;
            // A c:overlay without val counts as overlaid.
            if (xm != null)
                overlay = isTrue (xm.readAttribute ("val"), true);

            if (overlay)
                option.append ("title:centered;");
            else
                option.append ("title:above;");
        }

        xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "/c:chartSpace/c:chart/c:legend/c:legendPos");

        // A recognised legendPos adds the legend option; an unknown value adds none, yet the
        // legend text format is still read. No legendPos at all, including a legend element
        // without one, gives legend:none.
        if (xm != null && xm.hasAttribute ("val")) {
            String val = xm.readAttribute ("val");
            if (legendPosToOption.containsKey (val))
                option.append("legend:").append (legendPosToOption.get (val)).append (';');
            xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "/c:chartSpace/c:chart/c:legend/c:txPr");
            if (xm != null) {
                String format = convertTextFormat(header, xm);
                if (format != null && format.length () > 0)
                    newTag.getAttributes ().put ("format-legend", format);
            }
        }
        else
            option.append ("legend:none;");

        xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
            "/c:chartSpace/c:spPr");
        // Without chart space shape properties the background is reported as a black line of width
        // 15.
        if (xm != null) {
            String format = convertShapeProperties(header, xm);
            if (format != null && format.length () > 0)
                newTag.getAttributes ().put ("format-background", format);
        }
        else
            newTag.getAttributes ().put ("format-background", "line-color:0x000000;line-width:15;");

        // A plot area filled with a:noFill also reports plot-area:hide, and its other shape
        // properties are still converted.
        xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
            "/c:chartSpace/c:chart/c:plotArea/c:spPr");
        if (xm != null) {
            if (xm.selectNodeWithNamespaces("a", DRAWING_NAMESPACE, "./a:noFill") != null)
                option.append ("plot-area:hide;");
            String format = convertShapeProperties(header, xm);
            if (format != null && format.length () > 0)
                newTag.getAttributes ().put ("format-plot", format);
        }

        // Floor and back wall report either hide, for a:noFill, or their shape format, never both.
        xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
            "/c:chartSpace/c:chart/c:floor/c:spPr");
        if (xm != null) {
            if (xm.selectNodeWithNamespaces("a", DRAWING_NAMESPACE, "./a:noFill") != null)
                option.append("chart-floor:hide;");
            else {
                String format = convertShapeProperties(header, xm);
                if (format != null && format.length() > 0)
                    newTag.getAttributes ().put ("format-floor", format);
            }
        }

        DebugTrace.traceIf (option.toString ().indexOf ("chart-floor") != -1);
        xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "/c:chartSpace/c:chart/c:backWall/c:spPr");
        if (xm != null) {
            if (xm.selectNodeWithNamespaces("a", DRAWING_NAMESPACE, "./a:noFill") != null)
                option.append("chart-wall:hide;");
            else {
                String format = convertShapeProperties(header, xm);
                if (format != null && format.length() > 0)
                    newTag.getAttributes ().put ("format-wall", format);
            }
        }
        DebugTrace.traceIf (option.toString ().indexOf ("chart-wall") != -1);

        if (option.length () > 0)
            newTag.getAttributes ().put ("layout-chart", option.toString ());

        // Axes are read by position: the first axis at b becomes layout axis 0, the first at l
        // axis 1 and the first at r axis 2. An axis at t is not read.
        XmlElement2 axis = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
            "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='b')]");
        if (axis != null)
            writeAxisLayout(header, newTag, axis, 0);
        axis = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
            "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='l')]");
        if (axis != null)
            writeAxisLayout(header, newTag, axis, 1);
        axis = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
            "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='r')]");
        if (axis != null)
            writeAxisLayout(header, newTag, axis, 2);


        // One entry per distinct full type name of the tag's graphs; each must be matched by some
        // chart element below or a TagException is thrown.
        class TypeCheckItem
        {
            TypeCheckItem (String val)
            {
                typeName = val;
            }

            String typeName;
            boolean matched = false;
        }
        ArrayList toBeMatchedList = new ArrayList ();
        for (int chartIndex = 0; chartIndex < newTag.getNumGraphs (); chartIndex++)
        {
            String typeName = newTag.chartFullTypeStr (chartIndex);
            boolean found = false;
            for (Iterator typeIterator = toBeMatchedList.iterator (); typeIterator.hasNext ();)
            {
                TypeCheckItem currentItem = (TypeCheckItem) typeIterator.next ();
                if (typeName.equals (currentItem.typeName)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                toBeMatchedList.add (new TypeCheckItem (typeName));
        }

        // Every plot-area child whose name contains "Chart", in document order.
        XmlNodeList chartList = doc.selectNodesWithNamespaces ("c", CHART_NAMESPACE,
                    "/c:chartSpace/c:chart/c:plotArea/*[contains(name(), 'Chart')]");
        // index counts only the chart elements whose type name is recognised, since the loop skips
        // its increment when it continues early, while seriesIndex counts every series of every
        // chart element.
        int index = 0;
        int seriesIndex = 0;
        for (Iterator chartIterator = chartList.iterator (); chartIterator.hasNext ();)
        {
            XmlElement2 chart = (XmlElement2)chartIterator.next ();
            XmlElement2 seriesElement = (XmlElement2)chart.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:ser");
            // Data labels are read only for charts with at least one series; seriesElement is the
            // first series.
            if (seriesElement != null) {
                String defaultLabelPos = (String) defaultLabelPosByElement.get (chart.getName());
                String chartDataLabelOption = getDataLabelPosition (chart, defaultLabelPos);
                String chartDataLabelNumberFormat = getDataLabelNumberFormat (chart);

                // Without labels on the first series the chart-level position is used; with them
                // the series position is preferred. getDataLabelPosition reports "label:none;"
                // rather than an empty string when there are no labels.
                if (!hasDataLabels(seriesElement)) {
                    if (chartDataLabelOption.length() != 0)
                        newTag.getAttributes ().put (BaseTag.indexProperty ("graph{0}-data-label-option", index),
                                             chartDataLabelOption);
                }
                else {
                    String dataLabelOption = getDataLabelPosition (seriesElement, defaultLabelPos);
                    if (dataLabelOption.length() != 0)
                        newTag.getAttributes ().put (BaseTag.indexProperty ("graph{0}-data-label-option", index),
                                             dataLabelOption);
                    else if (chartDataLabelOption.length() != 0)
                        newTag.getAttributes ().put (BaseTag.indexProperty ("graph{0}-data-label-option", index),
                                chartDataLabelOption);
                }
                // The series-level format and text come first; the chart-level value is the
                // fallback.
                String dataLabelNumber = getDataLabelNumberFormat (seriesElement);
                if (dataLabelNumber.length() != 0)
                    newTag.getAttributes ().put (BaseTag.indexProperty ("graph{0}-data-label-number", index),
                            dataLabelNumber);
                else if (chartDataLabelNumberFormat != null && chartDataLabelNumberFormat.length () > 0)
                    newTag.getAttributes ().put (BaseTag.indexProperty ("graph{0}-data-label-number", index),
                            chartDataLabelNumberFormat);

                // Label text format is taken from a series' c:dLbls, or else from the chart's own
                // c:dLbls.
                xm = (XmlElement2) chart.selectNodeWithNamespaces (
                        "c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:txPr");
                if (xm != null)
                {
                    String format = convertTextFormat(header, xm);
                    if (format != null && format.length () > 0)
                        newTag.getAttributes ().put (
                                BaseTag.indexProperty ("format-graph{0}-data-label", index), format);
                }
                else {
                    xm = (XmlElement2) chart.selectNodeWithNamespaces (
                            "c", CHART_NAMESPACE, "./c:dLbls/c:txPr");
                    if (xm != null) {
                        DebugTrace.trace();
                        String format = convertTextFormat(header, xm);
                        if (format != null && format.length() > 0)
                            newTag.getAttributes().put(
                                    BaseTag.indexProperty("format-graph{0}-data-label", index), format);
                    }
                }
            }


            // Series shape formats become format-column keys numbered from the running series
            // index. A series without c:spPr uses its data points' formats instead, one key per
            // point, so a series at index 2 with three formatted points fills keys 2, 3 and 4.
            XmlNodeList seriesList = chart.selectNodesWithNamespaces ("c", CHART_NAMESPACE, "./c:ser");
            for (Iterator seriesIterator = seriesList.iterator (); seriesIterator.hasNext (); seriesIndex++)
            {
                XmlElement2 series = (XmlElement2)seriesIterator.next ();

                XmlNodeList spPrElements = series.selectNodesWithNamespaces ("c", CHART_NAMESPACE, "./c:spPr");
                if (spPrElements == null || spPrElements.size () == 0)
                    spPrElements = series.selectNodesWithNamespaces ("c", CHART_NAMESPACE, "./c:dPt/c:spPr");
                if (spPrElements != null && spPrElements.size () > 0)
                {
                    int columnIndex = seriesIndex;
                    for (Iterator spPrIterator = spPrElements.iterator (); spPrIterator.hasNext ();) {
                        xm = (XmlElement2) spPrIterator.next ();
                        String format = convertShapeProperties(header, xm);
                        if (format != null && format.length () > 0)
                            newTag.getAttributes ().put (
                                ChartTag.indexProperty ("format-column{0}", columnIndex++), format);
                    }
                }
            }

            // Gap width and overlap become format-graph{index} options such as
            // "gap-width:150;series-overlap:100;".
            StringBuffer graphOption = new StringBuffer();
            xm = (XmlElement2)chart.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:gapWidth");
            if (xm != null && xm.hasAttribute ("val")) {
                graphOption.append ("gap-width:").append (xm.readAttribute ("val")).append (';');
            }
            xm = (XmlElement2)chart.selectNodeWithNamespaces("c", CHART_NAMESPACE, "./c:overlap");
            if (xm != null && xm.hasAttribute ("val")) {
                graphOption.append ("series-overlap:").append (xm.readAttribute ("val")).append (';');
            }
            if (graphOption.length () > 0)
                newTag.getAttributes ().put (ChartTag.indexProperty ("format-graph{0}", index), graphOption.toString ());

            if (!chart.getName().equals ("catAx") && !chart.getName().equals ("dateAx") && !chart.getName().equals ("valAx")) {
                // Finds which side the graph's axes are on: an axis id naming an axis at l clears
                // graph{index}-axis, one at r sets it to "right", and the first id that resolves
                // either way ends the search. The id is compared unquoted, as a number.
                XmlNodeList axIdList = chart.selectNodesWithNamespaces ("c", CHART_NAMESPACE, "./c:axId");
                for (Iterator axIdIterator = axIdList.iterator (); axIdIterator.hasNext (); )
                {
                    xm = (XmlElement2) axIdIterator.next ();
                    String axId = xm.readAttribute ("val");
                    xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                        "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + axId + ") and (./c:axPos/@val ='l')]");
                    String axisKey = BaseTag.indexProperty ("graph{0}-axis", index);
                    if (xm != null) {
                        if (newTag.containsAttribute (axisKey))
                            newTag.getAttributes ().remove (axisKey);
                        break;
                    }
                    xm = (XmlElement2) doc.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                        "/c:chartSpace/c:chart/c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val =" + axId + ") and (./c:axPos/@val ='r')]");
                    if (xm != null) {
                        newTag.getAttributes ().put (axisKey, "right");
                        break;
                    }
                }
            }

            // Builds the tag type name of the chart element so it can be checked against the tag's
            // graph types; flat types are named by ChartTypeConverter, 3-D and the other types
            // here.
            String typeName = null;
            if (chart.getName().equals ("areaChart") || chart.getName().equals ("barChart") || chart.getName().equals ("doughnutChart") ||
                chart.getName().equals ("lineChart") || chart.getName().equals ("pieChart") || chart.getName().equals ("scatterChart")) {
                try {
                    typeName = ChartTypeConverter.getTypeName (chart);
                } catch (ChartTypeConverter.ChartTypeConversionException e) {
                    DebugTrace.trace();
                    throw new RuntimeException("Unexpected chart type conversion exception.", e);
                }
            }
            else if (chart.getName().equals ("area3DChart"))
                typeName = "area:3d-" + getGroupingName(chart);
            else if (chart.getName().equals ("bar3DChart")) {
                // A bar3DChart with barDir col, shape cylinder and grouping clustered gives
                // "column:cylinder-clustered"; without a shape it gives "column:3d-clustered", and
                // any barDir other than col counts as bar.
                String shapeName = getShapeName(chart);
                typeName = (isColumnDirection (chart) ? "column" : "bar") + ':' +
                                (shapeName == null ? "3d" : shapeName) + '-' + getGroupingName (chart);
            }
            else if (chart.getName().equals ("bubbleChart")) {
                // bubble3D val "1" gives "bubble:3d-standard"; any other value, or none, gives
                // "bubble:standard".
                String bubble3dChild = getChildAttribute (chart, "./c:bubble3D", "val");
                DebugTrace.traceIf(bubble3dChild != null);
                typeName = "bubble:" + (bubble3dChild != null && bubble3dChild.equals ("1") ? "3d-standard" : "standard");
            }
            else if (chart.getName().equals ("line3DChart"))
                typeName = "line:3d-" + getGroupingName (chart);
            else if (chart.getName().equals ("ofPieChart"))
            {
                // Only ofPieType "bar" gives "pie:bar"; any other value, or none, gives
                // "pie:pie-pie".
                String ofPieType = getChildAttribute (chart, "./c:ofPieType", "val");
                if (ofPieType != null && ofPieType.equals ("bar"))
                    typeName = "pie:bar";
                else
                    typeName = "pie:pie-pie";
            }
            else if (chart.getName().equals ("pie3DChart")) {
                // An explosion with a val in any series marks the whole chart as exploded.
                if (getChildAttribute (chart, "./c:ser/c:explosion", "val") != null)
                    typeName = "pie:3d-exploded";
                else
                    typeName = "pie:3d-standard";
            }
            else if (chart.getName().equals ("radarChart")) {
                // An unknown or absent radarStyle falls back to "standard"; "marker" becomes
                // "markers".
                String radarStyle = getChildAttribute (chart, "./c:radarStyle", "val");
                String newStyle = (String)radarStyleByOption.get (radarStyle);
                typeName = "radar:" + (newStyle == null ? "standard" : newStyle);
            }
            else if (chart.getName().equals ("stockChart")) {
                if (chart.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:upDownBars") == null)
                    typeName = "stock:hlc";
                else
                    typeName = "stock:ohlc";
            }
            else if (chart.getName().equals ("surfaceChart")) {
                // Any non-empty wireframe val selects the wireframe form, the value itself not
                // being compared; without wireframe the result is the contour form either way.
                if (getChildAttribute (chart, "./c:wireframe", "val") != null)
                     typeName = "surface:wireframe-contour";
                else if (chart.selectNode ("./c:bandFmts") != null)
                    typeName = "surface:contour";
                else
                {
                    DebugTrace.trace();
                    typeName = "surface:contour";
                }
            }
            else if (chart.getName().equals ("surface3DChart")) {
                if (getChildAttribute (chart, "./c:wireframe", "val") != null)
                    typeName = "surface:wireframe-standard";
                else if (chart.selectNode ("./c:bandFmts") != null)
                    typeName = "surface:standard";
                else
                {
                    DebugTrace.trace();
                    typeName = "surface:standard";
                }
            }

            // Unrecognised chart elements match nothing and do not advance index.
            if (typeName == null)
            {
                DebugTrace.trace ();
                continue;
            }

            for (Iterator typeIterator = toBeMatchedList.iterator (); typeIterator.hasNext ();)
            {
                TypeCheckItem currentItem = (TypeCheckItem) typeIterator.next ();
                if (currentItem.typeName.equals (typeName)) {
                    currentItem.matched = true;
                    break;
                }
            }
            index++;
        }
        // Any tag graph type without a matching chart element fails the whole extraction.
        for (Iterator typeIterator = toBeMatchedList.iterator (); typeIterator.hasNext ();)
        {
            TypeCheckItem currentItem = (TypeCheckItem) typeIterator.next ();
            if (!currentItem.matched)
                throw new TagException (28, newTag);
        }

        return newTag;
    }

    /**
     * Writes the tag attributes for one axis, indexed 0 for bottom, 1 for left and 2 for right:
     * number format, text and shape format, title and its format, and an options string covering
     * grid lines, title orientation, visibility and scaling. The options attribute is always
     * written, even when the axis has no extra settings.
     */
    private static void writeAxisLayout (net.evsavo.document.DocHeader header, ChartTag tag, net.evsavo.env.xml.XmlElement2 axisElement, int axisIndex)
    {
        XmlElement2 xm = (XmlElement2)axisElement.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "./c:numFmt");
        if (xm != null && xm.hasAttribute ("formatCode") && !xm.readAttribute ("formatCode").equals ("General")) {
            // ';' and ':' separate tag options, so inside the format code they are escaped as '~'
            // and '^'; createChartFromTag turns them back.
            String format = NumberFormatter.convertFromNativeOffice(xm.readAttribute ("formatCode").replace(';', '~').replace (':', '^'));
            tag.getAttributes ().put (BaseTag.indexProperty ("layout-axis{0}-number", axisIndex), "format:" + format + ';');
        }

        // Text format and shape format are concatenated into one format-axis value.
        String axisFormat = "";
        xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:txPr");
        if (xm != null) {
            axisFormat = convertTextFormat(header, xm);
            if (axisFormat == null)
                axisFormat = "";
        }

        xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:spPr");
        if (xm != null) {
            String format = convertShapeProperties(header, xm);
            if (format != null && format.length () > 0)
                axisFormat += format;
        }

        if (axisFormat != null && axisFormat.length () > 0)
            tag.getAttributes ().put (BaseTag.indexProperty ("format-axis{0}", axisIndex), axisFormat);

        // A title with text is stored as label-axis; a title without c:tx gets "Axis Title"; a
        // title with c:tx but no run text sets nothing.
        String axisTitle;
        String axisLabelKey = BaseTag.indexProperty ("label-axis{0}", axisIndex);
        xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:title/c:tx");
        if (xm != null)
        {
            axisTitle = getTitleText (xm);
            if (axisTitle.length () > 0)
                tag.getAttributes ().put (axisLabelKey, axisTitle);
            else {
                DebugTrace.trace();
            }
        }
        else if (axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:title") != null)
            tag.getAttributes ().put (axisLabelKey, "Axis Title");

        // The label's text format is stored only when a label was set above.
        if (tag.containsAttribute (axisLabelKey)) {
            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:title/c:tx/c:rich");
            if (xm != null) {
                axisTitle = convertTextFormat(header, xm);
                if (axisTitle != null && axisTitle.length () > 0)
                    tag.getAttributes ().put (BaseTag.indexProperty ("format-axis{0}-label", axisIndex), axisTitle);
            }
        }

        StringBuffer option = new StringBuffer();

        // Grid option: both, major, minor or none, from the presence of the gridline elements.
        boolean majorGrid = (axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:majorGridlines") != null);
        boolean minorGrid = (axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:minorGridlines") != null);
        option.append ("grid:").append (majorGrid && minorGrid ? "both" : (
                majorGrid ? "major" : (minorGrid ? "minor" : "none"))).append (';');

        // Title orientation: rot -5400000 with vert horz is a title rotated a quarter turn, and
        // rot 0 gives vertical with wordArtVert and horizontal with horz. Empty rot and vert, or
        // either one absent, on the left axis give "below"; everything else gives "default".
        XmlElement2 titleElement = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./c:title");
        if (titleElement == null)
            option.append ("title:none;");
        else {
            XmlElement2 bodyPrElement = (XmlElement2) titleElement.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE,
                    ".//a:bodyPr");
            if (bodyPrElement == null)
                option.append ("title:default;");
            else {
                String rotationVal = bodyPrElement.readAttribute ("rot");
                String vertVal = bodyPrElement.readAttribute ("vert");
                if (rotationVal != null && vertVal != null) {
                    if (rotationVal.equals ("-5400000") && vertVal.equals ("horz"))
                        option.append ("title:rotated;");
                    else if (rotationVal.equals ("0") && vertVal.equals ("wordArtVert")) {
                        DebugTrace.trace();
                        option.append ("title:vertical;");
                    }
                    else if (rotationVal.equals ("0") && vertVal.equals ("horz")) {
                        DebugTrace.trace();
                        option.append ("title:horizontal;");
                    }
                    else if (rotationVal.length () == 0 && vertVal.length () == 0 && axisIndex == 1) {
                        option.append ("title:below;");
                    }
                    else {
                        option.append ("title:default;");
                    }
                }
                else {
                    if (axisIndex == 1) {
                        option.append ("title:below;");
                    }
                    else
                        option.append("title:default;");
                }
            }
        }


        // A c:delete that is true, or has no val, hides the axis, and so does tickLblPos none;
        // otherwise maxMin orientation reports right-to-left.
        xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./c:delete");

        if (xm != null && isTrue (xm.readAttribute ("val"), true)) {
            option.append ("axis:none;");
        }
        else
        {
            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:tickLblPos");

            if (xm != null && xm.readAttribute ("val").equals ("none")) {
                option.append ("axis:none;");
            }
            else
            {
                xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                        "./c:scaling/c:orientation");
                if (xm != null && xm.readAttribute ("val").equals("maxMin")) {
                    DebugTrace.trace ();
                    option.append ("axis:right-to-left;");
                }
                else
                    option.append ("axis:default;");
            }
        }

        // Category axes add tick mark and label intervals and, for maxMin orientation,
        // reverse:true.
        if (axisElement.getName ().equals ("catAx"))
        {
            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:tickMarkSkip");

            if (xm != null && xm.hasAttribute ("val"))
                option.append("tickInt:").append(xm.readAttribute ("val")).append (';');

            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:tickLblSkip");

            if (xm != null && xm.hasAttribute ("val"))
            {
                option.append("labelInt:").append(xm.readAttribute ("val")).append (';');
            }

            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:scaling/c:orientation");
            if (xm != null && xm.readAttribute ("val").equals("maxMin")) {
                DebugTrace.trace ();
                option.append ("reverse:true;");
            }

        }

        // Date axis bounds are serial numbers, converted to dates and written as yyyy-MM-dd. Major
        // and minor units join the number and the time unit without a separator, as
        // "major:2months;", which createChartFromTag splits again with its number-prefix pattern.
        if (axisElement.getName ().equals ("dateAx"))
        {
            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:scaling/c:min");

            if (xm != null && xm.hasAttribute ("val")) {
                DebugTrace.trace();
                // The serial number is parsed as a float before conversion.
                Date d = ExcelNumberFormat.toDate(Float.valueOf(xm.readAttribute ("val")));
                String asDate = dateFormat.format(d);
                option.append("min:").append(asDate).append(';');
            }

            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:scaling/c:max");

            if (xm != null && xm.hasAttribute ("val")) {
                DebugTrace.trace();
                Date d = ExcelNumberFormat.toDate(Float.valueOf(xm.readAttribute ("val")));
                String asDate = dateFormat.format(d);
                option.append("max:").append(asDate).append(';');
            }

            // This pair reads c:majorUnit and c:majorTimeUnit for the "major:" option; both
            // elements need a val or nothing is written.
            XmlElement2 minorUnit = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:majorUnit");
            XmlElement2 minorUnitType = (XmlElement2)axisElement.selectNodeWithNamespaces("c", CHART_NAMESPACE,
                "./c:majorTimeUnit");

            if (minorUnit != null && minorUnit.hasAttribute ("val") &&
                minorUnitType != null && minorUnitType.hasAttribute("val"))
            {
                option.append("major:").append(minorUnit.readAttribute ("val")).append(minorUnitType.readAttribute ("val")).append(';');
            }

            // This pair reads c:minorUnit and c:minorTimeUnit for the "minor:" option.
            XmlElement2 majorUnit = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:minorUnit");
            XmlElement2 majorUnitType = (XmlElement2)axisElement.selectNodeWithNamespaces("c", CHART_NAMESPACE,
                "./c:minorTimeUnit");

            if (majorUnit != null && majorUnit.hasAttribute ("val") &&
                majorUnitType != null && majorUnitType.hasAttribute("val"))
            {
                DebugTrace.trace();
                option.append("minor:").append(majorUnit.readAttribute ("val")).append(majorUnitType.readAttribute ("val")).append(';');
            }

            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:scaling/c:orientation");
            if (xm != null && xm.readAttribute ("val").equals("maxMin")) {
                DebugTrace.trace ();
                option.append ("reverse:true;");
            }

        }

        // Value axis numbers pass through float and are written in Java's float text form, so val
        // "0" becomes "min:0.0;" and "1000" becomes "max:1000.0;".
        if (axisElement.getName ().equals ("valAx"))
        {
            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:scaling/c:min");

            if (xm != null && xm.readAttribute ("val") != null && xm.readAttribute ("val").length () > 0) {
                float min = Float.parseFloat (xm.readAttribute ("val"));
                option.append("min:").append(min).append(';');
            }

            xm = (XmlElement2) axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:scaling/c:max");

            if (xm != null && xm.readAttribute ("val") != null && xm.readAttribute ("val").length () > 0) {
                float max = Float.parseFloat (xm.readAttribute ("val"));
                option.append("max:").append(max).append(';');
            }

            xm = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:majorUnit");

            if (xm != null && xm.hasAttribute ("val"))
            {
                float value = Float.parseFloat (xm.readAttribute ("val"));
                option.append("major:").append(value).append(';');
            }

            xm = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:minorUnit");

            if (xm != null && xm.hasAttribute ("val"))
            {
                float minor = Float.parseFloat (xm.readAttribute ("val"));
                option.append("minor:").append(minor).append(';');
            }

            xm = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:scaling/c:orientation");
            if (xm != null && xm.readAttribute ("val").equals("maxMin")) {
                DebugTrace.trace ();
                option.append ("reverse:true;");
            }

            // The log base is copied as text.
            xm = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                "./c:scaling/c:logBase");
            if (xm != null)
                option.append("log:").append(xm.readAttribute ("val")).append(';');

            // The built-in unit is translated to its multiplier, so "thousands" gives
            // "display:1000;".
            xm = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:dispUnits/c:builtInUnit");
            if (xm != null && xm.hasAttribute ("val")) {
                String displayUnit = (String) displayUnitsByOption.get (xm.readAttribute ("val"));
                DebugTrace.traceIf (displayUnit == null);
                option.append ("display:").append (displayUnit).append (';');
            }

            // showUnits reports whether the display units label is present.
            xm = (XmlElement2)axisElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE,
                    "./c:dispUnits/c:dispUnitsLbl");

            if (xm != null) {
                DebugTrace.trace ();
                option.append("showUnits:true;");
            }
            else
                option.append("showUnits:false;");
        }

        tag.getAttributes ().put (BaseTag.indexProperty ("layout-axis{0}-options", axisIndex), option.toString ());
    }

    /**
     * Concatenates the text of every a:r/a:t below the element in document order; runs "Net" and "
     * sales" give "Net sales", and no runs give an empty string.
     */
    public static String getTitleText (XmlElement2 titleTextElement)
    {
        StringBuffer sb = new StringBuffer ();
        XmlNodeList list = titleTextElement.selectNodesWithNamespaces ("a", DRAWING_NAMESPACE, ".//a:r");
        for (Iterator it = list.iterator (); it.hasNext ();)
        {
            XmlElement2 xm = (XmlElement2) it.next ();
            xm = (XmlElement2)xm.selectNodeWithNamespaces("a", DRAWING_NAMESPACE, "./a:t");
            if (xm != null)
                sb.append (xm.getText ());
        }
        return sb.toString ();
    }

    /**
     * Returns any formatting attributes for the specified chart or series.
     * @param header The source document header.
     * @param spPrElement The spPr element for the current chart or series.
     * @return Any formatting attributes for the specified chart or series.
     */
    private static String convertShapeProperties (net.evsavo.document.DocHeader header, XmlElement2 spPrElement)
    {
        // <c:spPr>
        //  <a:solidFill>
        //   <a:schemeClr val="accent1" />
        //  </a:solidFill>
        //  <a:ln w="11430">
        //   <a:solidFill>
        //    <a:srgbClr val="FFFFFF" />
        //   </a:solidFill>
        //   <a:miter lim="800000" />
        //  </a:ln>
        //  <a:effectLst />
        // </c:spPr>

        StringBuffer returnVal = new StringBuffer ();
        // Builds "key:value;" tag format text from a c:spPr: a solid fill, a two-stop view of a
        // gradient fill, and a solid line colour with its width.
        String color;
        // A solid fill gives graph-color-start with a 0x prefix and graph-gradient:solid.
        XmlElement2 element = (XmlElement2) spPrElement.selectNodeWithNamespaces (
                "a", DRAWING_NAMESPACE, "./a:solidFill");
        if (element != null) {
            color = convertColor(header, element);
            if (color != null && color.length () > 0) {
                returnVal.append ("graph-color-start").append (":0x").append (color).append(';');
                returnVal.append ("graph-gradient:solid;");
            }
        }

        // <c:spPr>
        // <a:gradFill flip="none" rotWithShape="1">
        //  <a:gsLst>
        //   <a:gs pos="0">
        //    <a:srgbClr val="FB9EA1" />
        //   </a:gs>
        //   <a:gs pos="100000">
        //    <a:srgbClr val="F02728" />
        //   </a:gs>
        //  </a:gsLst>
        //  <a:lin ang="2700000" scaled="1" />
        // </a:gradFill>
        // </c:spPr>
        element = (XmlElement2) spPrElement.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:gradFill");
        // A gradient is reduced to its first and last stops; the loop passes over any stops in
        // between.
        if (element != null) {
            String color0 = null;
            String color1 = null;
            XmlElement2 gsElement;
            XmlNodeList list = element.selectNodesWithNamespaces ("a", DRAWING_NAMESPACE, "./a:gsLst/a:gs");
            if (list.size () > 0) {
                Iterator it = list.iterator ();
                gsElement = (XmlElement2) it.next();
                color0 = convertColor(header, gsElement);
                while (it.hasNext()) {
                    gsElement = (XmlElement2) it.next();
                }
                color1 = convertColor(header, gsElement);
            }

            if (color0 != null && color1 != null) {
                // ang is in 60000ths of a degree, so 5400000 gives 90; an absent or non-numeric
                // ang leaves 0, since parseInt throws NumberFormatException for null and for
                // non-numbers alike.
                int degrees = 0;
                gsElement = (XmlElement2) element.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:lin");
                if (gsElement != null) {
                    try {
                        degrees = Integer.parseInt (gsElement.readAttribute("ang")) / 60000;
                    }
                    catch (NumberFormatException nfex) {
                        DebugTrace.trace ();
                    }
                }

                // Angles are snapped to a quarter: below 45 and from 315 on give 0, 45 to 134 give
                // 90, 135 to 224 give 180 and 225 to 314 give 270.
                int quardrantNumber;
                if (degrees < 45)
                    quardrantNumber = 0;
                else if (degrees < 135)
                    quardrantNumber = 90;
                else if (degrees < 225)
                    quardrantNumber = 180;
                else if (degrees < 315)
                    quardrantNumber = 270;
                else
                    quardrantNumber = 0;

                // 0 and 180 are reported as horizontal, 90 and 270 as vertical.
                String gradient = (quardrantNumber == 0 || quardrantNumber == 180) ? "horizontal" : "vertical";

                String temp;
                // For 0 and 90 the stops are swapped so the start colour is the last stop; ang
                // 5400000 thus gives a vertical gradient starting with the last stop's colour.
                if (quardrantNumber == 0 || quardrantNumber == 90) {
                    temp = color0;
                    color0 = color1;
                    color1 = temp;
                }

                returnVal.append ("graph-color-start").append (":0x").append (color0).append(';');
                returnVal.append ("graph-color-end").append (":0x").append (color1).append(';');
                returnVal.append ("graph-gradient:").append (gradient).append(';');
            }
        }

        // Line colour and width are read only when a:ln has a solid fill; w is in EMU and is
        // converted to twips.
        element = (XmlElement2) spPrElement.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:ln");
        if (element != null) {
            XmlElement2 lineElement = (XmlElement2)element.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:solidFill");
            if (lineElement != null) {
                try {
                    color = convertColor(header, lineElement);
                    if (color != null && color.length () > 0)
                        returnVal.append ("line-color").append (":0x").append (color).append(';');
                    // A non-numeric w is caught below, after any line colour has already been
                    // appended.
                    if (element.hasAttribute ("w"))
                        returnVal.append ("line-width:").append (net.evsavo.util.Units.emuToTwips ((float) Integer.parseInt (element.readAttribute ("w")))).append (';');
                }
                catch (NumberFormatException nfex) {
                    DebugTrace.trace ();
                }
            }
        }

        return returnVal.toString ();
    }

    /**
     * Converts the srgbClr or schemeClr child of the specified container, including its tint, luminance
     * and saturation modifiers, to a color string.
     *
     * @param header The relevant document header.
     * @param container The node which contains the srgbClr or schemeClr sub-node. Sample structures are as follows:
     * <pre>
     *      &lt;c:spPr&gt;
     *          &lt;a:solidFill&gt;
     *              &lt;a:srgbClr val="414141"&gt;
     *                  &lt;a:lumMod val="20000"&gt;
     *                  &lt;a:lumOff val="80000"&gt;
     *              &lt;/a:srgbClr&gt;
     *          &lt;/a:solidFill&gt;
     *          &lt;a:ln&gt;
     *              &lt;a:solidFill&gt;
     *                  &lt;a:schemeClr val="accent2"&gt;
     *                      &lt;a:tint val="56000"&gt;
     *                      &lt;a:satMod val="231000"&gt;
     *                  &lt;/a:schemeClr&gt;
     *               &lt;/a:solidFill&gt;
     *          &lt;/a:ln&gt;
     *      &lt;/c:spPr&gt;
     * </pre>
     *
     * @return The converted color, or null if no color was found.
     */
    private static String convertColor(net.evsavo.document.DocHeader header, XmlElement2 container)
    {
        ColorAttributes colorAttributes = null;
        // An srgbClr is taken as written; a schemeClr is resolved through the document theme's
        // colour map and is ignored when header is null. When both exist, srgbClr wins.
        XmlElement2 input = (XmlElement2) container.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:srgbClr");
        if (input != null) {
            String value;
            try {
                value = input.readAttribute("val");
                colorAttributes = new ColorAttributes(value);
            } catch (NumberFormatException nfex) {
                DebugTrace.trace();
                return null;
            }
        }
        else if (header != null) {
            input = (XmlElement2) container.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:schemeClr");
            if (input != null) {
                String schemeColorName = input.readAttribute("val");
                colorAttributes = header.getTheme().getColorFromClrMap(schemeColorName);
            }
        }

        // Null when no colour could be read; modifiers are then not applied.
        if (colorAttributes == null)
            return null;

        // Modifiers are read from the colour element itself and applied in a fixed order: tint,
        // lumMod, lumOff, satMod, satOff. DrawingML gives their values in thousandths of a
        // percent, so lumMod 65000 with lumOff 35000 asks for lightness scaled to 65% and then
        // raised by 35%, scaling first as here.
        XmlElement2 modifier = (XmlElement2)input.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:tint");
        if (modifier != null)
            colorAttributes.setTintPercentage(modifier.readAttribute("val"));

        modifier = (XmlElement2)input.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:lumMod");
        if (modifier != null) {
            HslColor hslColor = new HslColor (colorAttributes);
            hslColor.scaleLightness (Integer.parseInt (modifier.readAttribute("val")));
            colorAttributes = hslColor.toColorAttributes ();
        }

        modifier = (XmlElement2)input.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:lumOff");
        if (modifier != null) {
            HslColor hslColor = new HslColor (colorAttributes);
            hslColor.addLightness (Integer.parseInt (modifier.readAttribute("val")));
            colorAttributes = hslColor.toColorAttributes ();
        }

        modifier = (XmlElement2)input.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:satMod");
        if (modifier != null) {
            DebugTrace.trace();
            HslColor hslColor = new HslColor(colorAttributes);
            hslColor.scaleSaturation(Integer.parseInt(modifier.readAttribute("val")));
            colorAttributes = hslColor.toColorAttributes();
        }

        modifier = (XmlElement2)input.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE, "./a:satOff");
        if (modifier != null) {
            DebugTrace.trace();
            HslColor hslColor = new HslColor(colorAttributes);
            hslColor.addSaturation(Integer.parseInt(modifier.readAttribute("val")));
            colorAttributes = hslColor.toColorAttributes();
        }

        return colorAttributes.fullString();
    }

    /**
     * \c:title\c:txPr:
     * \c:txPr\a:p\a:pPr\a:defRPr\a:latin\@typeface,
     * \c:txPr\a:p\a:pPr\a:defRPr\@sz,
     * \c:txPr\a:p\a:pPr\a:defRPr\@b,
     * \c:txPr\a:p\a:pPr\a:defRPr\@i,
     * \c:txPr\a:p\a:pPr\a:defRPr\a:solidFill,
     * \c:txPr\a:p\a:r\a:rPr\a:latin\@typeface,
     * \c:txPr\a:p\a:r\a:rPr\@sz,
     * \c:txPr\a:p\a:r\a:rPr\@b,
     * \c:txPr\a:p\a:r\a:rPr\@i.
     * \c:txPr\a:p\a:r\a:rPr\a:solidFill\a:srgbClr\val
     */
    private static String convertTextFormat(net.evsavo.document.DocHeader header, XmlElement2 txPrElement)
    {
        // <c:txPr>
        //      <a:bodyPr rot="0" spcFirstLastPara="1" vertOverflow="ellipsis" vert="horz" wrap="square" anchor="ctr" anchorCtr="1"/>
        //      <a:lstStyle/>
        //      <a:p>
        //          <a:pPr>
        //              <a:defRPr sz="1800" b="0" i="0" u="none" strike="noStrike" kern="1200" baseline="0">
        //                   <a:solidFill>
        //                       <a:schemeClr val="tx1">
        //                           <a:lumMod val="65000"/>
        //                           <a:lumOff val="35000"/>
        //                       </a:schemeClr>
        //                   </a:solidFill>
        //                   <a:latin typeface="+mn-lt"/>
        //                   <a:ea typeface="+mn-ea"/>
        //                   <a:cs typeface="+mn-cs"/>
        //              </a:defRPr>
        //          </a:pPr>
        //          <a:endParaRPr lang="en-US"/>
        //      </a:p>
        //
        // or
        //
        //  <c:title>
        //      <c:tx>
        //          <c:rich>
        //              <a:bodyPr rot="0" spcFirstLastPara="1" vertOverflow="ellipsis" vert="horz" wrap="square" anchor="ctr" anchorCtr="1"/>
        //              <a:lstStyle/>
        //              <a:p>
        //                  <a:pPr>
        //                      <a:defRPr sz="1800" b="0" i="0" u="none" strike="noStrike" kern="1200" baseline="0">
        //                          <a:solidFill><a:schemeClr val="tx1"> <a:lumMod val="65000"/> <a:lumOff val="35000"/>
        //                              </a:schemeClr>
        //                          </a:solidFill>
        //                          <a:latin typeface="+mn-lt"/>
        //                          <a:ea typeface="+mn-ea"/>
        //                          <a:cs typeface="+mn-cs"/>
        //                      </a:defRPr>
        //                  </a:pPr>
        //                  <a:r>
        //                      <a:rPr lang="en-US"/>
        //                      <a:t>Chart Title</a:t>
        //                  </a:r>
        //              </a:p>
        //          </c:rich>
        //      </c:tx>
        //      <c:overlay val="0"/>
        //  </c:title>

        StringBuffer attributes = new StringBuffer ();
        // The txPr must have an a:p child. The paragraph's default run properties are merged first
        // and the first run's properties second, so a run value such as sz overrides the default.
        XmlElement2 pElement = (XmlElement2) txPrElement.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE,
                "./a:p");

        XmlElement2 rprElement = (XmlElement2) pElement.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE,
                "./a:pPr/a:defRPr");
        DebugTrace.traceIf (rprElement == null);
        if (rprElement != null)
            mergeTextFormat(header, rprElement, attributes);

        rprElement = (XmlElement2) pElement.selectNodeWithNamespaces ("a", DRAWING_NAMESPACE,
                "./a:r/a:rPr");
        if (rprElement != null)
            mergeTextFormat (header, rprElement, attributes);

        return attributes.toString();
    }

    /**
     * Adds ChartTag attributes to abstract text font format attributes, from the specified XML element.
     *
     * @param header The source document header.
     * @param element An XmlElement containing text formatting attributes.
     * @param buffer A StringBuffer containing the current ChartTag text formatting attributes.
     *                   It acts as both an input and an output variable, using the current attributes for fields not contained in the XML.
     */
    private static void mergeTextFormat(DocHeader header, XmlElement2 element, StringBuffer buffer) {

        // The existing buffer text is parsed into a map so that values from this element replace
        // earlier ones key by key.
        Map attributes = new HashMap();

        StringTokenizer st = new StringTokenizer(buffer.toString(), ";", false);
        while (st.hasMoreTokens()) {
            String input = st.nextToken();
            int index = input.indexOf(':');
            if (index != -1) {
                String k = input.substring(0, index).trim();
                String v = input.substring(index + 1).trim();
                attributes.put (k, v);
            }
        }

        // sz is in hundredths of a point, so 1800 gives "font-size:18.0".
        if (element.hasAttribute ("sz"))
            attributes.put ("font-size", Float.toString(Integer.parseInt(element.readAttribute ("sz")) / 100.0f));
        // b and i become on or off; an empty value counts as off.
        if (element.hasAttribute ("b"))
            attributes.put ("bold", isTrue(element.readAttribute ("b"), false) ? "on" : "off");
        if (element.hasAttribute("i"))
            attributes.put("italic", isTrue(element.readAttribute ("i"), false) ? "on" : "off");

        XmlElement2 xe = (XmlElement2) element.selectNodeWithNamespaces (
                "a", DRAWING_NAMESPACE, "./a:latin");
        if (xe != null && xe.hasAttribute ("typeface"))
            attributes.put("font", xe.readAttribute ("typeface"));

        xe = (XmlElement2) element.selectNodeWithNamespaces (
                "a", DRAWING_NAMESPACE, "./a:solidFill");
        if (xe != null)
        {
            String fontColor = convertColor(header, xe);
            if (fontColor != null && fontColor.length () > 0)
                attributes.put("font-color", "0x" + fontColor);
        }

        // The buffer is rebuilt from the HashMap, so the order of the pairs is not fixed.
        buffer.delete(0, buffer.length ());
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            buffer.append(entry.getKey()).append(':').append(entry.getValue()).append (';');
        }
    }

    /**
     * True only for an explicit barDir val "col"; a missing barDir gives false.
     */
    public static boolean isColumnDirection (XmlElement2 element)
    {
        String barDir = getChildAttribute (element, "./c:barDir", "val");
        if (barDir != null && barDir.equals ("col"))
            return true;
        return false;
    }

    /**
     * True only for an explicit barDir val "bar"; a missing barDir gives false.
     */
    public static boolean isBarDirection (XmlElement2 barChartElement)
    {
        String barDir = getChildAttribute (barChartElement, "./c:barDir", "val");
        if (barDir != null && barDir.equals ("bar"))
            return true;
        return false;
    }

    /**
     * A missing or unknown grouping gives "standard"; "percentStacked" gives "100-stacked".
     */
    public static String getGroupingName (XmlElement2 element) {

        String val = getChildAttribute (element, "./c:grouping", "val");
        if (val == null)
            return "standard";

        String value = (String)groupingByOption.get (val);
        if (value == null || value.length () < 0) {
            DebugTrace.trace();
            return "standard";
        }
        return value;
    }

    /**
     * Null when there is no shape or it is not in shapeByOption.
     */
    public static String getShapeName (XmlElement2 element)
    {
        String val = getChildAttribute (element, "./c:shape", "val");
        if (val == null)
            return null;

        String value = (String)shapeByOption.get (val);
        if (value != null && value.length () >= 0)
            return value;
        return null;
    }

    /**
     * Builds the data label number text: a format taken from a series' labels or else the chart's
     * labels, and a text template of field tokens joined by the separator. Tokens follow a fixed
     * order {S}, {L}, {C}, {V}, {%}, {B}, {l}, each flag resolved by readDataLabelFlag, and the
     * trailing separator is removed. Category and value shown with separator ", " give "text:{C},
     * {V};".
     */
    private static String getDataLabelNumberFormat (XmlElement2 rootElement)
    {
        StringBuffer sb = new StringBuffer ();
        String formatCode = getChildAttribute (rootElement, "./c:ser/c:dLbls/c:numFmt", "formatCode");
        if (formatCode == null || formatCode.length () == 0)
            formatCode = getChildAttribute (rootElement, "./c:dLbls/c:numFmt", "formatCode");
        if (formatCode != null)
            sb.append ("format:").append (NumberFormatter.convertFromNativeOffice(formatCode.replace(';', '~').replace (':', '^'))).append(';');

        XmlNode xm = rootElement.selectNodeWithNamespaces (
                "c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:separator");
        String separator = null;
        if (xm != null)
            separator = xm.getText ();

        // The series separator wins; a chart-level one is the fallback and a newline the default.
        if (separator == null || separator.length () == 0) {
            xm = rootElement.selectNodeWithNamespaces (
                    "c", CHART_NAMESPACE, "./c:dLbls/c:separator");
            separator = xm != null ? xm.getText () : null;
        }
        if (separator == null || separator.length () == 0)
            separator = "\n";

        StringBuffer textBuffer = new StringBuffer ();

        String value = readDataLabelFlag(rootElement, "c:showSerName", null);
        if (value != null && isTrue (value, true))
            textBuffer.append ("{S}").append (separator);

        value = readDataLabelFlag(rootElement, "c:showLegendKey", null);
        if (value != null && isTrue (value, true))
            textBuffer.append ("{L}").append (separator);

        value = readDataLabelFlag(rootElement, "c:showCatName", null);
        if (value != null && isTrue (value, true))
            textBuffer.append ("{C}").append (separator);

        value = readDataLabelFlag(rootElement, "c:showVal", null);
        if (value != null && isTrue (value, true))
            textBuffer.append ("{V}").append (separator);

        value = readDataLabelFlag(rootElement, "c:showPercent", null);
        if (value != null && isTrue (value, true))
            textBuffer.append ("{%}").append (separator);

        value = readDataLabelFlag(rootElement, "c:showBubbleSize", null);
        if (value != null && isTrue (value, true))
            textBuffer.append ("{B}").append (separator);

        value = readDataLabelFlag(rootElement, "c:showLeaderLines", null);
        if (value != null && isTrue (value, true))
            textBuffer.append ("{l}").append (separator);

        // Removes the separator appended after the last token.
        if (textBuffer.length () > 0) {
            textBuffer.delete (textBuffer.length () - separator.length (), textBuffer.length ());
            sb.append ("text:").append (textBuffer).append (';');
        }
        return sb.toString ();
    }

    /**
     * No labels give "label:none;", labels without c:dLblPos give the default position, a known
     * position is translated, for example "outEnd" to "label:outside-end;", and an unknown one
     * throws.
     */
    private static String getDataLabelPosition (XmlElement2 rootElement, String defaultPosition)
    {
        if (!hasDataLabels(rootElement))
            return "label:none;";

        String posVal = readDataLabelFlag(rootElement, "c:dLblPos", null);


        if (posVal == null)
            return "label:" + defaultPosition + ';';

        if (dataLabelPosToOption.containsKey (posVal))
            return "label:" + dataLabelPosToOption.get (posVal) + ';';
        throw new RuntimeException ("unknown c:dLblPos val=" + posVal);
    }

    /**
     * True when any of the six show flags has val 1 on the element's own c:dLbls or on a series'
     * c:dLbls; showLeaderLines does not count.
     */
    private static boolean hasDataLabels (XmlElement2 rootElement)
    {
        return (
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:dLbls/c:showSerName[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:dLbls/c:showLegendKey[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:dLbls/c:showCatName[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:dLbls/c:showVal[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:dLbls/c:showPercent[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:dLbls/c:showBubbleSize[@val=1]") != null ||

            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showSerName[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showLegendKey[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showCatName[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showVal[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showPercent[@val=1]") != null ||
            rootElement.selectNodeWithNamespaces ("c", CHART_NAMESPACE, "./c:ser/c:dLbls/c:showBubbleSize[@val=1]")  != null
        );
    }

    /**
     * Builds the chart xml for the specified tag and data.
     *
     * @param tag The tag which describes the chart.
     * @param data The data to put in the chart.
     * @param officeVersion The target Office version.
     * @return A ChartMLDocument holding the new chart xml.
     * @throws DataSourceException
     * @throws IOException
     * @throws TinyException
     */
    public static ChartMLDocument createChartFromTag (ChartTag tag, ChartDataSet data, int officeVersion) throws DataSourceException, IOException, TinyException {

        // A fixed clustered column chart with three sample series, a category axis at b and a
        // value axis at l; buildChartXml replaces its series with the tag's data. Its date1904 of
        // 1 stays for officeVersion 14 and later, so dates then get the 1904 offset, and is reset
        // to 0 below 14.
        String xml = "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\">" +
                "<c:date1904 val=\"1\" />" +
                "<c:lang val=\"en-US\" />" +
                "<c:chart>" +
                "<c:plotArea>" +
                "<c:layout />" +
                "<c:barChart><c:barDir val=\"col\" /><c:grouping val=\"clustered\" /><c:ser><c:idx val=\"0\" /><c:order val=\"0\" /><c:tx><c:v>Series 1</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>74</c:v></c:pt><c:pt idx=\"1\"><c:v>44</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"1\" /><c:order val=\"1\" /><c:tx><c:v>Series 2</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>42</c:v></c:pt><c:pt idx=\"1\"><c:v>74</c:v></c:pt></c:numLit></c:val></c:ser><c:ser><c:idx val=\"2\" /><c:order val=\"2\" /><c:tx><c:v>Series 3</c:v></c:tx><c:cat><c:strLit><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>category 1</c:v></c:pt><c:pt idx=\"1\"><c:v>category 2</c:v></c:pt></c:strLit></c:cat><c:val><c:numLit><c:formatCode>General</c:formatCode><c:ptCount val=\"2\" /><c:pt idx=\"0\"><c:v>34</c:v></c:pt><c:pt idx=\"1\"><c:v>32</c:v></c:pt></c:numLit></c:val></c:ser><c:axId val=\"299214720\" /><c:axId val=\"316227968\" /></c:barChart><c:catAx><c:axId val=\"299214720\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"b\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"316227968\" /><c:crosses val=\"autoZero\" /><c:auto val=\"1\" /><c:lblAlgn val=\"ctr\" /><c:lblOffset val=\"100\" /></c:catAx><c:valAx><c:axId val=\"316227968\" /><c:scaling><c:orientation val=\"minMax\" /></c:scaling><c:delete val=\"0\" /><c:axPos val=\"l\" /><c:majorGridlines /><c:numFmt formatCode=\"General\" sourceLinked=\"1\" /><c:tickLblPos val=\"nextTo\" /><c:crossAx val=\"299214720\" /><c:crosses val=\"autoZero\" /><c:crossBetween val=\"between\" /></c:valAx>" +
                "</c:plotArea>" +
                "<c:legend><c:legendPos val=\"r\" /><c:overlay val=\"0\" /></c:legend><c:plotVisOnly val=\"1\" /></c:chart></c:chartSpace>";

        // The template's barChart is matched or replaced by mapChartElements like any other chart
        // part.
        xml = buildChartXml(xml, tag, data, officeVersion);
        // The picture is drawn by a renderer that knows bar, line and area charts flat only (and
        // the 3-D pie as a pie), so their 3-D elements are drawn as the flat ones.
        xml = xml.replaceAll ("c:(bar|line|area)3DChart\\b", "c:$1Chart");

        // Every setting below is applied through this editor and read back with buildString at the
        // end, so all of it works on the XML built above.
        TinyChartML editor = new TinyChartML (xml);

        // Each option is a "key:value" token; tokens without a colon or with nothing after it are
        // skipped, the same parsing every option attribute below uses. title:none turns off the
        // chart title and its format further down.
        boolean showAxisTitles = true;
        if (tag.containsAttribute ("layout-chart")) {
            String line = tag.getAttribute ("layout-chart");
            StringTokenizer tokenizer = new StringTokenizer (line, ";");
            while (tokenizer.hasMoreTokens ()) {
                String value = tokenizer.nextToken ();
                int index = value.indexOf (':');
                if (index == -1 || value.length () - 1 == index) {
                    DebugTrace.trace();
                    continue;
                }

                String key = value.substring (0, index);
                String val = value.substring (index + 1);
                if ("legend".equals (key))
                {
                    if ("none".equals (val))
                        editor.removeLegend ();
                    else
                    {
                        // The tag option, such as "top-right", is translated back to the chartml
                        // position, here "tr".
                        String position = (String) legendOptionToPos.get (val);
                        editor.setLegendPos (position);
                    }
                }
                else if ("title".equals (key))
                    showAxisTitles = !"none".equals (val);
            }
        }

        // Only the font face and size of the legend are applied.
        if (tag.containsAttribute ("format-legend")) {
            String line = tag.getAttribute ("format-legend");
            StringTokenizer tokenizer = new StringTokenizer (line, ";");
            while (tokenizer.hasMoreTokens ()) {
                String value = tokenizer.nextToken ();
                int index = value.indexOf (':');
                if (index == -1 || value.length () - 1 == index) {
                    DebugTrace.trace();
                    continue;
                }

                String key = value.substring (0, index);
                String val = value.substring (index + 1);
                if ("font".equals (key))
                    editor.setLegendFontFace (val);
                else if ("font-size".equals (key))
                    editor.setLegendFontSize (Float.parseFloat (val));
            }
        }

        String titleFontFace = null;
        Float titleFontSize = null;
        // Font face and size are collected first because setChartTitle takes them together with
        // the title text.
        if (showAxisTitles && tag.containsAttribute ("format-title"))
        {
            String line = tag.getAttribute ("format-title");
            StringTokenizer tokenizer = new StringTokenizer (line, ";");
            while (tokenizer.hasMoreTokens ()) {
                String value = tokenizer.nextToken ();
                int index = value.indexOf (':');
                if (index == -1 || value.length () - 1 == index) {
                    DebugTrace.trace();
                    continue;
                }

                String key = value.substring (0, index);
                String val = value.substring (index + 1);
                if ("font".equals (key))
                    titleFontFace = val;
                else if ("font-size".equals (key))
                    titleFontSize = new Float (val);
            }
        }
        if (showAxisTitles && tag.containsAttribute ("chart-title")) {
            editor.setChartTitle (tag.getAttribute ("chart-title"), titleFontFace, titleFontSize);
        }

        // Colour values carry the 0x prefix that extractChartTag adds, which substring(2) removes:
        // "line-color:0x000000" sets the border colour "000000".
        if (tag.containsAttribute ("format-background")) {
            String line = tag.getAttribute ("format-background");
            StringTokenizer tokenizer = new StringTokenizer (line, ";");
            while (tokenizer.hasMoreTokens ()) {
                String value = tokenizer.nextToken ();
                int index = value.indexOf (':');
                if (index == -1 || value.length () - 1 == index) {
                    DebugTrace.trace();
                    continue;
                }

                String key = value.substring (0, index);
                String val = value.substring (index + 1);
                if ("line-width".equals (key))
                    editor.setBorderThickness (Integer.parseInt (val));
                else if ("line-color".equals (key))
                    editor.setBorderColor (val.substring (2));
                else if ("graph-color-start".equals (key))
                    editor.setBackgroundColor (val.substring (2));
            }
        }

        // Only the plot area fill colour is applied.
        if (tag.containsAttribute ("format-plot")) {
            String line = tag.getAttribute ("format-plot");
            StringTokenizer tokenizer = new StringTokenizer (line, ";");
            while (tokenizer.hasMoreTokens ()) {
                String value = tokenizer.nextToken ();
                int index = value.indexOf (':');
                if (index == -1 || value.length () - 1 == index) {
                    DebugTrace.trace();
                    continue;
                }

                String key = value.substring (0, index);
                String val = value.substring (index + 1);
                if ("graph-color-start".equals (key))
                    editor.setPlotBackgroundColor (val.substring (2));
            }
        }

        // Axes are configured only when the first graph is not a pie or doughnut. For vertical
        // charts axis slots 0, 1 and 2 map to sides b, l and r, for horizontal bar charts to l, b
        // and t; in both cases valueIndex equals the loop index and only the side differs.
        if (!tag.isPie (0) && !tag.isDoughnut (0)) {
            boolean isBar = tag.isBar (0);
            String axisNames [] = { "X", "left", "right" };
            for (int index = 0; index < axisNames.length; index++)
            {
                String side;
                int valueIndex;
                if (!isBar) {

                    if ("left".equals (axisNames [index]))
                        side = "l";
                    else if ("right".equals (axisNames [index]))
                        side = "r";
                    else
                        side = "b";
                    valueIndex = "b".equals (side) ? 0 : ("l".equals (side) ? 1 : 2);
                }
                else
                {
                    if ("left".equals (axisNames [index]))
                        side = "b";
                    else if ("right".equals (axisNames [index]))
                        side = "t";
                    else
                        side = "l";
                    valueIndex = "l".equals (side) ? 0 : ("b".equals (side) ? 1 : 2);
                }

                String key = BaseTag.indexProperty ("layout-axis{0}-number", valueIndex);
                if (tag.containsAttribute (key)) {
                    String format = NumberFormatter.convertToNativeOffice(tag.getAttribute (key));
                    String numFormat = "General";
                    // After convertToNativeOffice, the text between "format:" and the next ';' is
                    // taken and unescaped, '~' back to ';' and '^' back to ':'; without a format
                    // entry the axis gets "General".
                    int formatIndex = format.indexOf ("format:");
                    if (formatIndex != -1)
                        numFormat = format.substring (formatIndex + 7, format.indexOf (';', formatIndex)).replace ('~', ';').replace ('^', ':');
                    editor.setAxisFormatCode (side, numFormat);
                }

                boolean showTitle = true;
                // Scale settings are created only when a scale key appears, and are applied once
                // after all tokens are read.
                key = BaseTag.indexProperty ("layout-axis{0}-options", valueIndex);
                if (tag.containsAttribute (key))
                {
                    TinyChartML.ScaleSettings settings = null;
                    String line = tag.getAttribute (key);
                    StringTokenizer tokenizer = new StringTokenizer (line, ";");
                    while (tokenizer.hasMoreTokens ()) {
                        String value = tokenizer.nextToken ();
                        int index1 = value.indexOf (':');
                        if (index1 == -1 || value.length () - 1 == index1) {
                            DebugTrace.trace();
                            continue;
                        }

                        String key1 = value.substring (0, index1);
                        String val = value.substring (index1 + 1);
                        if ("grid".equals (key1))
                        {
                            editor.setGridLinesOnOff (side, "both".equals(val) || "major".equals(val),
                                    "both".equals(val) || "minor".equals(val));
                        }
                        else if ("title".equals (key1))
                            showTitle = !"none".equals (val);
                        else if ("min".equals (key1))
                        {
                            if (settings == null)
                                settings = new TinyChartML.ScaleSettings ();
                            // Bounds are parsed by the data type of the matching tag column: dates
                            // through parseAxisDate, numbers as doubles; any other type leaves the
                            // bound unset.
                            String dataType = tag.getDataType (valueIndex);
                            if ("date".equals (dataType))
                                try {
                                    settings.setMinDate (parseAxisDate (val));
                                }
                                catch (ParseException e) {
                                    throw new RuntimeException (e);
                                }
                            else if ("number".equals (dataType))
                                settings.setMinNum (Double.parseDouble (val));
                        }
                        else if ("max".equals (key1))
                        {
                            if (settings == null)
                                settings = new TinyChartML.ScaleSettings ();
                            String dataType = tag.getDataType (valueIndex);
                            if ("date".equals (dataType))
                                try {
                                    settings.setMaxDate (parseAxisDate (val));
                                }
                                catch (ParseException e) {
                                    throw new RuntimeException (e);
                                }
                            else if ("number".equals (dataType))
                                settings.setMaxNum (Double.parseDouble (val));
                        }
                        else if ("major".equals (key1))
                        {
                            if (settings == null)
                                settings = new TinyChartML.ScaleSettings ();
                            // A date axis's increment carries its time unit, as "2months".
                            String unit = val.replaceFirst ("^[-+.0-9E]*", "");
                            // The pattern strips the leading number, leaving the time unit:
                            // "2months" gives unit "months" and increment 2, while "5.0" gives an
                            // empty unit and increment 5.0 with no date unit set.
                            settings.setMajorInc (Double.parseDouble (val.substring (0, val.length () - unit.length ())));
                            if (unit.length () > 0)
                                settings.setMajorIncDateUnit (unit);
                        }
                        else if ("minor".equals (key1))
                        {
                            if (settings == null)
                                settings = new TinyChartML.ScaleSettings ();
                            // A date axis's increment carries its time unit, as "2months".
                            String unit = val.replaceFirst ("^[-+.0-9E]*", "");
                            settings.setMinorInc (Double.parseDouble (val.substring (0, val.length () - unit.length ())));
                            if (unit.length () > 0)
                                settings.setMinorIncDateUnit (unit);
                        }
                        else if ("majorUnits".equals (key1))
                        {
                            // These keys set the date unit alone, leaving any increment as it was.
                            if (settings == null)
                                settings = new TinyChartML.ScaleSettings ();
                            settings.setMajorIncDateUnit (val);
                        }
                        else if ("minorUnits".equals (key1))
                        {
                            if (settings == null)
                                settings = new TinyChartML.ScaleSettings ();
                            settings.setMinorIncDateUnit (val);
                        }
                    }
                    if (settings != null)
                        editor.setAxisScale (side, settings);
                }

                // Axis text format: font face, colour without its 0x prefix, and size.
                key = BaseTag.indexProperty ("format-axis{0}", valueIndex);
                if (key != null) {
                    String line = tag.getAttribute (key);
                    StringTokenizer tokenizer = new StringTokenizer (line, ";");
                    while (tokenizer.hasMoreTokens ()) {
                        String value = tokenizer.nextToken ();
                        int index1 = value.indexOf (':');
                        if (index1 == -1 || value.length () - 1 == index1) {
                            DebugTrace.trace();
                            continue;
                        }

                        String key1 = value.substring (0, index1);
                        String val = value.substring (index1 + 1);
                        if ("font".equals (key1))
                            editor.setAxisFontFace (side, val);
                        else if ("font-color".equals (key1))
                            editor.setAxisFontColor (side, val.substring (2));
                        else if ("font-size".equals (key1))
                            editor.setAxisFontSize (side, Float.parseFloat (val));
                    }
                }

                // The axis title is written unless this axis's options said title:none.
                key = BaseTag.indexProperty ("label-axis{0}", valueIndex);
                if (showTitle && tag.containsAttribute (key)) {
                    editor.setAxisTitle (side, tag.getAttribute (key));
                }

                key = BaseTag.indexProperty ("format-axis{0}-label", valueIndex);
                if (key != null) {
                    String line = tag.getAttribute (key);
                    StringTokenizer tokenizer = new StringTokenizer (line, ";");
                    while (tokenizer.hasMoreTokens ()) {
                        String value = tokenizer.nextToken ();
                        int index1 = value.indexOf (':');
                        if (index1 == -1 || value.length () - 1 == index1) {
                            DebugTrace.trace();
                            continue;
                        }

                        String key1 = value.substring (0, index1);
                        String val = value.substring (index1 + 1);
                        if ("font".equals (key1))
                            editor.setAxisTitleFontFace (side, val);
                        else if ("font-size".equals (key1))
                            editor.setAxisTitleFontSize (side, Float.parseFloat (val));
                    }
                }
            }
        }

        // Data label settings are built per graph; the text flags parsed from data-label-number
        // take effect only when that graph's data-label-option names a position other than none,
        // since only that path calls setDataLabels.
        int graphCount = tag.getNumGraphs ();
        for (int index = 0; index < graphCount; index++) {
            TinyChartML.DataLabelSettings settings = new TinyChartML.DataLabelSettings ();

            String key = BaseTag.indexProperty ("graph{0}-data-label-number", index);
            if (tag.containsAttribute (key)) {
                String line = tag.getAttribute (key);
                StringTokenizer tokenizer = new StringTokenizer (line, ";");
                while (tokenizer.hasMoreTokens ()) {
                    String value = tokenizer.nextToken ();
                    int colonIndex = value.indexOf (':');
                    if (colonIndex == -1 || value.length () - 1 == colonIndex) {
                        DebugTrace.trace();
                        continue;
                    }

                    String key1 = value.substring (0, colonIndex);
                    String val = value.substring (colonIndex + 1);
                    // The ~ and ^ escapes are undone first. Only {V}, {C}, {%} and {S} are
                    // applied; {L}, {B} and {l} have no setting here.
                    if ("text".equals (key1))
                    {
                        String labelContent = val.replace ('~', ';').replace ('^', ':');
                        int optionCount = 0;
                        if (TextUtil.containsSubstring (labelContent, "{V}")) {
                            settings.setShowVal (true);
                            optionCount++;
                        }
                        if (TextUtil.containsSubstring (labelContent, "{C}")) {
                            settings.setShowCategory (true);
                            optionCount++;
                        }
                        if (TextUtil.containsSubstring (labelContent, "{%}")) {
                            settings.setShowPercent (true);
                            optionCount++;
                        }
                        if (TextUtil.containsSubstring (labelContent, "{S}")) {
                            settings.setShowSeries (true);
                            optionCount++;
                        }
                        // With two or more fields the separator is the text between the first '}'
                        // and the next '{', so "{C}, {V}" gives ", ".
                        if (optionCount > 1) {
                            int firstBracketIndex = labelContent.indexOf ('}');
                            int openingBracketIndex = labelContent.indexOf ('{', firstBracketIndex);
                            settings.setSeparator (labelContent.substring (firstBracketIndex + 1, openingBracketIndex));
                        }
                    }
                }
            }

            key = BaseTag.indexProperty ("graph{0}-data-label-option", index);
            if (tag.containsAttribute (key))
            {
                String line = tag.getAttribute (key);
                StringTokenizer tokenizer = new StringTokenizer (line, ";");
                while (tokenizer.hasMoreTokens ()) {
                    String value = tokenizer.nextToken ();
                    int colonIndex = value.indexOf (':');
                    if (colonIndex == -1 || value.length () - 1 == colonIndex) {
                        DebugTrace.trace();
                        continue;
                    }

                    String key1 = value.substring (0, colonIndex);
                    String val = value.substring (colonIndex + 1);
                    if ("label".equals (key1))
                    {
                        // none turns labels off for the graph's type and side; otherwise an
                        // unknown position falls back to bestFit.
                        if ("none".equals (val))
                            editor.turnOffDataLabels (tag.chartBaseType (index), tag.chartSubtype (index), tag.getAxisSide (index));
                        else {
                            if (dataLabelOptionToPos.containsKey (val))
                                settings.setLabelPos ((String) dataLabelOptionToPos.get (val));
                            else
                                settings.setLabelPos ("bestFit");

                            // The side letter follows the DataGraph constructor's value axis
                            // placement: bar charts use b or t and other charts l or r, chosen by
                            // the graph's axis side.
                            String baseType = tag.chartBaseType (index);
                            String axisSide = tag.getAxisSide (index);
                            String pos;
                            if ("bar".equals (baseType))
                                pos = "left".equals (axisSide) ? "b" : "t";
                            else
                                pos = "left".equals (axisSide) ? "l" : "r";

                            editor.setDataLabels (baseType, tag.chartSubtype (index), pos, settings);
                        }
                    }
                }
            }

            // Overlap and gap width apply only to bar and column graphs, at the same side letter
            // as the data labels.
            key = BaseTag.indexProperty ("format-graph{0}", index);
            if (tag.containsAttribute (key)) {
                String line = tag.getAttribute (key);
                StringTokenizer tokenizer = new StringTokenizer (line, ";");
                while (tokenizer.hasMoreTokens ()) {
                    String value = tokenizer.nextToken ();
                    int colonIndex = value.indexOf (':');
                    if (colonIndex == -1 || value.length () - 1 == colonIndex) {
                        DebugTrace.trace();
                        continue;
                    }

                    String key1 = value.substring (0, colonIndex);
                    String val = value.substring (colonIndex + 1);
                    if ("series-overlap".equals (key1))
                    {
                        if (tag.isBar (index) || tag.isColumn (index)) {
                            String baseType = tag.chartBaseType (index);
                            String axisSide = tag.getAxisSide (index);
                            String pos;
                            if ("bar".equals (baseType))
                                pos = "left".equals (axisSide) ? "b" : "t";
                            else
                                pos = "left".equals (axisSide) ? "l" : "r";
                            editor.setBarOverlap (baseType, pos, val);
                        }
                    }
                    else if ("gap-width".equals (key1))
                    {
                        if (tag.isBar (index) || tag.isColumn (index)) {
                            String baseType = tag.chartBaseType (index);
                            String axisSide = tag.getAxisSide (index);
                            String pos;
                            if ("bar".equals (baseType))
                                pos = "left".equals (axisSide) ? "b" : "t";
                            else
                                pos = "left".equals (axisSide) ? "l" : "r";
                            editor.setBarGapWidth (baseType, pos, val);
                        }
                    }
                }
            }
        }

        // Series formats are keyed by a running series index across all graphs, the numbering
        // extractChartTag uses for format-column keys; line-color is applied to the series, taking
        // the text after "0x".
        int seriesIndex = 0;
        for (int setIndex = 0; setIndex < data.graphs ().length; setIndex++) {
            for (Iterator seriesIterator = data.graphs ()[setIndex].getSeries (); seriesIterator.hasNext ();) {
                seriesIterator.next ();

                String key = BaseTag.indexProperty ("format-column{0}", seriesIndex);
                if (tag.containsAttribute (key)) {
                    String line = tag.getAttribute (key);
                    StringTokenizer tokenizer = new StringTokenizer (line, ";");
                    while (tokenizer.hasMoreTokens ()) {
                        String value = tokenizer.nextToken ();
                        int colonIndex = value.indexOf (':');
                        if (colonIndex == -1 || value.length () - 1 == colonIndex) {
                            DebugTrace.trace();
                            continue;
                        }

                        String key1 = value.substring (0, colonIndex);
                        String val = value.substring (colonIndex + 1);
                        if ("line-color".equals (key1))
                        {
                            String lineStartColorCode = val.substring (val.indexOf ("0x") + 2);
                            editor.setSeriesLineColor (seriesIndex, lineStartColorCode);
                        }
                        else if ("graph-color-start".equals (key1))
                        {
                            String fillColorCode = val.substring (val.indexOf ("0x") + 2);
                        }
                    }
                }

                seriesIndex++;
            }
        }

        // Serializes the edited chart and wraps it in the returned document object.
        String xmlOut = editor.buildString ();

        ChartTagDocument sm = new ChartTagDocument();
        sm.setChartXmlString(xmlOut);
        return sm;
    }


    /**
     * Command-line entry that reads a chart XML file, fills it with a sample clustered column data
     * set for officeVersion 14 and writes the result as UTF-8; exactly two arguments, the input
     * and the output path, are expected.
     */
    public static void main(String [] args) throws Exception {
        DebugTrace.setDebugEnabled(true);
        
        if (args.length != 2) {
            System.out.println("usage: xml_in xml_out");
            return;
        }
        BufferedReader br = new BufferedReader (new FileReader (args [0]));
        StringBuffer inSb = new StringBuffer ();
        String separator = System.getProperty("line.separator");
        String nextLine;
        while ((nextLine = br.readLine ()) != null) {
            inSb.append (new String (nextLine.getBytes (), "UTF-8")).append (separator);
        }
        String content = buildChartXml(inSb.toString(), null, new SampleChartDataSet("column:clustered"), 14);
        Writer out = new BufferedWriter (new OutputStreamWriter (new FileOutputStream (args [1]), "UTF8"));
        out.write (content);
        out.close ();
    }
}
