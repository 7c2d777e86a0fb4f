package net.evsavo.format.chartml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.evsavo.chart.chartdirector.ChartUtil;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.ChartXml;
import net.evsavo.format.IChartPart;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.chartml.chartprops.PieChartProps;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.StringUtils2;

import org.apache.log4j.Logger;

/**
 * The properties of a chart, read from its chart XML.
 */

public class ChartML {

    public static Logger log = Logger.getLogger(ChartML.class);

    private ShapeProps plotAreaProperties;
    private ShapeProps chartProps;
    private View3DProperties view3DProperties = new View3DProperties();
    private DocHeader docHeader;
    private IChartPart chartXmlData;
    private boolean _isRoundedCorners = false;
    private UserShapes userShapes;
    private Legend legend = null;
    private String caBkgdClr = null;
    private LayoutOverrides paLayoutOverrides = null;
    private ChartTitle chartTitle = null;

    private ArrayList chartNodes = new ArrayList();

    private PieChartProps.PieChartExtras donutChartProps;

    private XYChartProps xyProps;

    private boolean isXYChart = false;

    XYAxisSet axisSet;

    private ShapeProps chartBorderProps;

    private int borderThicknessTwips = 15;
    private boolean _isBorderNoLine;
    private String borderColor = "868686";


    private ColorStyle colorStyle;
    private int fallBackColorStyleId = FallbackColorStyles.DEFAULT_FALLBACK_COLORSTYLE_ID;
    private ChartStyle chartStyle;

    /**
     * Construct the info for a chart.
     */
    public ChartML(IChartPart chartXmlData, DocHeader _docHeader) {
        XmlElement2 chartNd = null;
        this.chartXmlData = chartXmlData;
        docHeader = _docHeader;
        XmlDocument xml = null;

        try {
            // The chart XML string is encoded as UTF-8 before parsing. Parse and encoding failures
            // are both reported, logged and rethrown unchecked, so no ChartML is built from
            // unreadable XML.
            xml = XmlDocument.parse(new ByteArrayInputStream(chartXmlData.getXml().getBytes("UTF8")));
        } catch (TinyException
                e) {
            Diagnostics.throwIfDebug();
            String error = "Could not load chart XML in chart provider.";
            log.fatal(error, e);
            throw new RuntimeException(error, e);
        } catch (UnsupportedEncodingException e) {
            Diagnostics.throwIfDebug();
            String error = "Could not load chart XML in chart provider.";
            log.fatal(error, e);
            throw new RuntimeException(error, e);
        }

        chartNd = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:roundedCorners");
        // Only val="1" turns rounded corners on; a missing element or any other value leaves them
        // off.
        if (chartNd != null && chartNd.hasAttribute("val") && "1".equals(chartNd.readAttribute("val")))
            _isRoundedCorners = true;
        //c:userShapes (User Shapes)
        chartNd = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:userShapes");
        if (chartNd != null) {
            // The user-shape drawing is taken from the header's binary files, looked up by the
            // chart part's series count, not from the chart XML. Any parse error is rethrown
            // unchecked.
            DocHeader.BlindCopyFile binaryFile = docHeader.getChartDrawing(chartXmlData.getSeriesCount());
            XmlDocument binaryXML = null;
            try {
                binaryXML = XmlDocument.parse(new ByteArrayInputStream(binaryFile.data));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            userShapes = new UserShapes(binaryXML.getRoot());
        }


        XmlElement2 nd = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:legend");
        if (nd != null)
            legend = Legend.createFromXml(nd.toXml(), Legend.class);

        nd = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:title");
        if (nd != null)
            chartTitle = new ChartTitle(nd);


        XmlElement2 plotAreaNd = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:plotArea");

        // Every plot-area child whose name contains "Chart", e.g. c:barChart or c:lineChart, is
        // one chart, taken in document order. Axis elements do not match.
        Iterator n = plotAreaNd.selectNodesWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[contains(name(), 'Chart')]").iterator();
        while (n.hasNext()) {
            XmlElement2 chartElement = (XmlElement2) n.next();

            //convert and store the chart
            chartNodes.add(new ChartProps(chartElement, getChartStyle()));


            //handle axis props
            boolean isLineType = ChartXml.isLineType(chartElement);
            // The first line or XY chart picks the axis set class: IndDepAxProps for line,
            // ScatterAxProps for XY. Later charts of either kind are added to that same set.
            if (isLineType) {
                if (axisSet == null)
                    axisSet = new XYAxisSet.IndDepAxProps(plotAreaNd, chartElement);
                else axisSet.addChart(plotAreaNd, chartElement);
            }
            boolean isXYType = ChartXml.isXyType(chartElement);
            if (isXYType) {
                if (axisSet == null)
                    axisSet = new XYAxisSet.ScatterAxProps(plotAreaNd, chartElement);
                else axisSet.addChart(plotAreaNd, chartElement);
            }

            // A later doughnut chart replaces the extras created for an earlier one.
            if (ChartXml.isDoughnut(chartElement))
                donutChartProps = new PieChartProps.PieChartExtras();


            // xyProps is rebuilt for each line or XY chart and always wraps the shared axis set.
            isXYChart = isLineType || isXYType;
            if (isXYChart)
                xyProps = new XYChartProps(axisSet);

        }


        //check if user has specified layout for plot area
        nd = (XmlElement2) plotAreaNd.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout/c:manualLayout");
        if (nd != null)
            paLayoutOverrides = LayoutOverrides.createFromXml(nd.toXml(), LayoutOverrides.class);

        nd = (XmlElement2) plotAreaNd.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (nd != null)
            plotAreaProperties = ShapeProps.createFromXml(nd.toXml(), ShapeProps.class);


        //read chartSpace->spPr (if it exists)
        nd = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:spPr");
        if (nd != null)
            chartBorderProps = ShapeProps.createFromXml(nd.toXml(), ShapeProps.class);

        //parse the xml to see if the chart area uses a background color.
        if (nd != null) {
            //set the default background color.
            XmlElement2 fillClr = (XmlElement2) nd.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
            // Only an sRGB solid fill sets the background; other color forms leave it null, so the
            // default is used.
            if (fillClr != null)
                caBkgdClr = fillClr.readAttribute("val");

            nd = (XmlElement2) nd.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
            if (nd != null) {
                //read the border width
                String lineWidth = nd.readAttribute("w");
                // A missing or non-digit width keeps the 15-twip default. For example w="12700"
                // EMU is 1 pt, which is 20 twips.
                if (StringUtils2.isAllDigits(lineWidth))
                    borderThicknessTwips = LengthUnits.emuToTwips(Integer.parseInt(lineWidth));

                _isBorderNoLine = (XmlElement2) nd.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null;

                //find border color.
                if (!_isBorderNoLine) {
                    fillClr = (XmlElement2) nd.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (fillClr != null)
                        borderColor = fillClr.readAttribute("val");
                }
            }


        }

        // nd was reassigned to the a:ln node above, so the chartSpace spPr is selected again.
        // chartProps and chartBorderProps are parsed from the same element.
        XmlElement2 spPrNodeChart = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:spPr");
        if (spPrNodeChart != null)
            chartProps = ShapeProps.createFromXml(spPrNodeChart.toXml(), ShapeProps.class);

        //c:view3D (3-D View)
        nd = (XmlElement2) xml.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:view3D");
        if (nd != null)
            view3DProperties = View3DProperties.createFromXml(nd.toXml(), View3DProperties.class);

        //grab the color style using the style id
        nd = (XmlElement2) xml.selectNodeWithContext(ChartXml.NAMESPACE_PREFIXES, "/c:chartSpace/mc:AlternateContent/mc:Fallback/c:style");
        // The fallback style id defaults to 2 and is only used by getColorStyle when the chart has
        // no colors part. A non-integer val throws NumberFormatException.
        if (nd != null && nd.hasAttribute("val")) {
            fallBackColorStyleId = Integer.parseInt(nd.readAttribute("val"));
        }


    }

    /**
     * Return the 3-D view settings.
     *
     * @return see description.
     */
    public View3DProperties getView3DProperties() {
        return view3DProperties;
    }

    /**
     * Output if chart has rounded corners or not.
     *
     * @return yes or no.
     */
    public boolean isRoundedCorners() {
        return _isRoundedCorners;
    }

    /**
     * Check if chat contains user shapes.
     *
     * @return yes or no.
     */
    public boolean hasUserShapes() {
        return userShapes != null;
    }

    /**
     * Return the user shapes.
     *
     * @return see description, or null if none.
     */
    public UserShapes getUserShapes() {
        return userShapes;
    }

    /**
     * Check if chart has a legend.
     *
     * @return yes or no.
     */
    public boolean hasLegend() {
        return legend != null;
    }

    /**
     * Return the chart's legend.
     *
     * @return see description.
     */
    public Legend getLegend() {
        return legend;
    }


    /**
     * Returns whether the chart element has a specific background color or not, or if the default
     * instead should be used.
     *
     * @return true if the chart element has a specific background color, otherwise false.
     */
    public boolean hasCABkgdClr() {
        return caBkgdClr != null;
    }

    /**
     * Get the color of the chart background,
     * or null if no background color is set.
     *
     * @return the color as hex value
     */
    public String getCABkgdClr() {
        return caBkgdClr;
    }


    /**
     * Checks whether the plot area has properties without an explicit fill.
     *
     * @return true if the plot area has properties and its fill is not set, otherwise false.
     */
    public boolean hasPlotBgColor() {

        // True only when the plot area has c:spPr and that spPr sets no fill; no c:spPr gives
        // false.
        return plotAreaProperties == null ? false : !plotAreaProperties.isFillSet();
    }

    /**
     * For non-piecharts (i.e. XY, bar, etc), get the
     * fill of the plot
     * background.
     *
     * @return the fill of the plot area, or an empty solid fill
     */
    public BaseFill getPlotBackgroundColor() {
        // Returns a new, empty SolidFill on each call when hasPlotBgColor is false.
        if (!hasPlotBgColor())
            return new SolidFill();
        return plotAreaProperties.getFill();
    }


    /**
     * If the plot area has layout overrides or not.
     *
     * @return true if the user has moved the plot area of the chart
     */
    public boolean hasPALayoutOverrides() {
        return paLayoutOverrides != null;
    }

    /**
     * Get the layout overrides for the plot area.
     *
     * @return see decription.
     */
    public LayoutOverrides getPALayoutOverrides() {
        return paLayoutOverrides;
    }

    /**
     * Check if chart has a title.
     *
     * @return yes or no.
     */
    public boolean hasChartTitle() {
        return chartTitle != null;
    }

    /**
     * Get chart title information.
     *
     * @return the chart title information
     */
    public ChartTitle getChartTitle() {
        return chartTitle;
    }

    /**
     * Return a list of all the different charts being draw
     *
     * @return ArrayList of ChartProps
     */
    public ArrayList getChartNodes() {
        return chartNodes;
    }

    /**
     * Return a class of all the donut chart props (like the size and such)
     *
     * @return PieChartProps.PieChartExtras
     */
    public PieChartProps.PieChartExtras getDonutChartProps() {
        return donutChartProps;
    }

    /**
     * Return the properties specific to XY scatter and line charts.
     *
     * @return the properties specific to XY scatter and line charts, or null if this chart not
     *         a line or XY charts.
     */
    public XYChartProps getXYChartProps() {
        return xyProps;
    }

    /**
     * Returns the thickness of the border around the chart object
     *
     * @return the thickness in twips
     */
    public int getBorderThicknessTwips() {
        return borderThicknessTwips;
    }


    /**
     * Returns the thickness of the border around the chart
     *
     * @return the thickness in pixels
     */
    public int getBorderWidthPx() {
        return (int) ChartUtil.minutesToDayFraction(getBorderThicknessTwips(), 300);
    }

    /**
     * Determines wether chart border is specified with <a:noFill> or not.
     *
     * @return true if chart border is not set.
     */
    public boolean isBorderNoLine() {
        return _isBorderNoLine;
    }

    /**
     * The default color of the border around the chart object, if any
     *
     * @return the color in hex format, with no leading #
     */
    public String getBorderColor() {
        return borderColor;
    }

    /**
     * Get the actual border properties to be applied to the chart, if set.
     *
     * @return see above.
     */
    public ShapeProps getChartBorderProps() {
        return chartBorderProps;
    }

    /**
     * Get the document header object.
     *
     * @return see description.
     */
    public DocHeader getDocHeader() {
        return docHeader;
    }

    /**
     * Returns the color style xml or fallback xml if no xml is found.
     *
     * @return the color style
     */
    public ColorStyle getColorStyle() {
        // Loaded once and cached; later calls return the same object.
        if (colorStyle != null)
            return colorStyle;

        byte[] colorXml = findReferencedFile("colors");
        if (colorXml == null) {
            log.warn("Office 2010 chart style detected, please note we recommended you upgrade to Office 2013 charts since we are unable to completley support 2010 charts");
            colorStyle = FallbackColorStyles.getColorStyle(fallBackColorStyleId);
        } else {
            colorStyle = ColorStyle.createFromXml(new ByteArrayInputStream(colorXml), ColorStyle.class);
        }
        return colorStyle;
    }

    /**
     * Returns the style xml. If no xml is found an empty ChartStyle object is returned
     *
     * @return the chart style
     */
    public ChartStyle getChartStyle() {
        if (chartStyle != null)
            return chartStyle;

        byte[] chartStyleXml = findReferencedFile("style");
        // Not cached when the style part is absent, so each call builds a new empty ChartStyle and
        // looks the part up again.
        if (chartStyleXml == null) {
            return new ChartStyle();
        }
        chartStyle = ChartStyle.createFromXml(new ByteArrayInputStream(chartStyleXml), ChartStyle.class);
        return chartStyle;
    }


    /**
     * Find the referenced file from inside the chartXmlData collection
     *
     * @param part text that the name of the referenced file contains
     * @return null or byte[] if referenced file is found
     */
    private byte[] findReferencedFile(String part) {
        // Matching is by substring of the key, and the first hit in the map's iteration order
        // wins. If two keys contain the same text, either may be returned.
        if (chartXmlData.getCellValues() == null) return null;

        for (Map.Entry dataFile : (Set<Map.Entry>) chartXmlData.getCellValues().entrySet()) {
            if (((String) dataFile.getKey()).contains(part))
                return (byte[]) dataFile.getValue();
        }

        return null;
    }

    public ShapeProps getChartProps() {
        return chartProps;
    }

    public ShapeProps getPlotAreaProperties() {
        return plotAreaProperties;
    }


    public RichTextBody createDefaultTitleBody(String title) {
        return ChartTitle.createDefaultTitle(title, getChartStyle().getTitleStyle());
    }


    /**
     * Properties associated with user defined drawings that are overlaid on the chart element.
     */
    public static class UserShapes {
        private ArrayList textBoxes = new ArrayList();

        public UserShapes(XmlElement2 chartNode) {
            Iterator n = chartNode.selectNodesWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:relSizeAnchor").iterator();
            while (n.hasNext()) {
                XmlElement2 anchor = (XmlElement2) n.next();
                // Only relative-size anchors whose shape is marked as a text box (txBox = '1') are
                // kept; other shapes are skipped.
                XmlElement2 cNvSpPr = (XmlElement2) anchor.selectNodeWithNamespaces("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "cdr:sp/cdr:nvSpPr/cdr:cNvSpPr[@txBox = '1']");
                if (cNvSpPr == null)
                    continue;

                textBoxes.add(new TextBox(anchor));
            }
        }

        public boolean hasTextBoxes() {
            return textBoxes.size() > 0;
        }

        /**
         * Return the text boxes.
         *
         * @return the text boxes as an ArrayList of type generated TextBox
         */
        public ArrayList getTextBoxes() {
            return textBoxes;
        }
    }

    /**
     * The number format for some text elements in the chart.
     */
    public static class NumberFormat {
        private String formatCode;

        public NumberFormat(XmlElement2 nd) {
            formatCode = nd.readAttribute("formatCode");
        }

        public String getFormatCode() {
            return formatCode;
        }
    }

    /**
     * Gridlines for an axis.
     */
    public static class AxisGridlines {
        private final boolean isMajor;
        private ShapeProps shapeProps;
        private boolean isNoFill = false;

        public AxisGridlines(XmlElement2 nd, boolean isMajor) {
            XmlElement2 spPr = (XmlElement2) nd.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (spPr != null) {
                isNoFill = (XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill") != null;
                shapeProps = ShapeProps.createFromXml(spPr.toXml(), ShapeProps.class);
            }
            this.isMajor = isMajor;
        }

        public boolean isNoFill() {
            return isNoFill;
        }

        public ShapeProps getShapeProps() {
            return shapeProps;
        }

        public OutlineProps getOutline() {
            if (shapeProps != null)
                return shapeProps.getOutlineProps();
            else return null;
        }

        public BaseFill getFill() {
            // Gridlines are lines, so the fill is the outline's fill. It is null when there is no
            // spPr or no outline.
            if (shapeProps != null)
                return shapeProps.getOutlineProps() == null ? null : shapeProps.getOutlineProps().getFill();
            else return null;
        }

        public boolean isMajor() {
            return isMajor;
        }
    }
}
