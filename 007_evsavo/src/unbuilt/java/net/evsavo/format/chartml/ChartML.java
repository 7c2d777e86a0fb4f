/*
 * Reads one chart part's XML in the constructor and exposes what it found through getters for the
 * code that draws the chart. The constructor parses the XML. It then pulls out rounded corners,
 * legend, title, one node per chart inside the plot area, plot-area layout and shape properties,
 * chart-space border and background, 3D view settings and the fallback style id. Style and color
 * parts are read only when getChartStyle or getColorStyle is first called. Both search the
 * document's entries by name and cache what they parse. Building each chart node already calls
 * getChartStyle, so the style part is loaded during construction when one exists.
 */
package net.evsavo.format.chartml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.chart.chartdirector.ChartUnits;
import net.evsavo.document.DocHeader;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.ChartMLDocument;
import net.evsavo.format.ChartPart;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.format.chartml.charttypes.ChartNode;
import net.evsavo.format.chartml.charttypes.DonutChart;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.color.SolidFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.util.StringUtil;
import net.evsavo.util.Units;

import org.apache.log4j.Logger;

public class ChartML {

    public static Logger log = Logger.getLogger(ChartML.class);

    private ShapeProps plotAreaProperties;
    private ShapeProps chartProps;
    private View3DProperties view3DProperties = new View3DProperties();
    private DocHeader docHeader;
    private ChartMLDocument chartXmlData;
    private boolean _isRoundedCorners = false;
    private UserShapes userShapes;
    private Legend legend = null;
    private String caBkgdClr = null;
    private LayoutOverrides paLayoutOverrides = null;
    private ChartTitle chartTitle = null;
    /**
     * One ChartNode per plot-area child whose element name contains Chart, kept in document order.
     */
    private ArrayList chartNodes = new ArrayList();
    private DonutChart.DonutChartProps donutChartProps;
    private XYChartProps xyProps;
    private boolean isXYChart = false;
    /**
     * Created by the first no-axis or scatter chart node; later nodes of either kind are added to
     * this same set.
     */
    XYAxisSet xyAxisSet;

    private ShapeProps chartBorderProps;
    /**
     * Default border thickness, replaced only when the chart-space outline has an all-digit w
     * attribute.
     */
    private int borderThicknessTwips = 15;
    private boolean _isBorderNoLine;
    /**
     * Hex RGB string used as the border color unless the outline has an a:solidFill with an
     * a:srgbClr.
     */
    private String borderColor = "868686";
    private ColorStyle colorStyle;
    /**
     * Style id read from the mc:Fallback c:style element; getColorStyle uses it only when the
     * document has no colors part.
     */
    private int fallBackColorStyleId = 2;
    private ChartStyle chartStyle;

    public ChartML(ChartMLDocument chartXmlData, DocHeader docHeader) {
        this.chartXmlData = chartXmlData;
        this.docHeader = docHeader;

        XmlDocument docChartML = null;
        try {
            // The XML string is encoded as UTF-8 bytes for the parser. A parse or encoding failure
            // is logged as fatal and rethrown unchecked, so construction never completes on
            // unreadable XML.
            docChartML = XmlDocument.parse(new ByteArrayInputStream(chartXmlData.getXmlContent().getBytes("UTF8")));
        } catch (TinyException e) {
            Diagnostics.initialize();
            String errorMessage = "Could not load chart XML in chart provider.";
            log.fatal(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        } catch (UnsupportedEncodingException e) {
            Diagnostics.initialize();
            String errorMessage = "Could not load chart XML in chart provider.";
            log.fatal(errorMessage, e);
            throw new RuntimeException(errorMessage, e);
        }

        XmlElement2 ndRoundedCorners = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:roundedCorners");
        if (ndRoundedCorners != null && ndRoundedCorners.hasAttribute("val")) {
            // Only the exact value 1 turns rounded corners on; any other value, a missing val or a
            // missing element leaves them off.
            if ("1".equals(ndRoundedCorners.getAttribute("val")))
                _isRoundedCorners = true;
        }

        XmlElement2 ndUserShapes = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:userShapes");
        if (ndUserShapes != null) {
            Diagnostics.initialize();
        }

        XmlElement2 ndLegend = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:chart/c:legend");
        if (ndLegend != null) {
            legend = Legend.createFromXml(ndLegend.toXmlString(), Legend.class);
        }

        XmlElement2 ndTitle = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:chart/c:title");

        if (ndTitle != null) {
            chartTitle = new ChartTitle(ndTitle);
        }


        // The plot area is used below without a null check, so the chart XML must contain
        // c:chartSpace/c:chart/c:plotArea.
        XmlElement2 ndPlotArea = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:chart/c:plotArea");

        // Matches every direct child whose qualified name contains Chart, such as c:barChart or
        // c:doughnutChart, so each chart type in a combined chart gets its own node.
        XmlNodeList ndlsChart = ndPlotArea.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[contains(name(), 'Chart')]");
        for (Iterator it = ndlsChart.iterator(); it.hasNext(); ) {
            XmlElement2 ndChart = ((XmlElement2) it.next());
            // The chart style is passed in, so the first node triggers loading the style part
            // through getChartStyle.
            ChartNode chartNode = new ChartNode(ndChart, getChartStyle());
            chartNodes.add(chartNode);
            boolean isIndDep = ChartXmlBuilder.isNoAxisChart(ndChart);
            // The no-axis and scatter checks are independent. Whichever kind appears first decides
            // which XYAxisSet subclass is created, and every later match of either kind is added
            // to that set.
            if (isIndDep) {
                if (xyAxisSet == null) {
                    xyAxisSet = new XYAxisSet.IndDepAxProps(ndPlotArea, ndChart);
                } else {
                    xyAxisSet.addChart(ndPlotArea, ndChart);
                }
            }
            boolean isScat = ChartXmlBuilder.isScatterChart(ndChart);
            if (isScat) {
                if (xyAxisSet == null) {
                    xyAxisSet = new XYAxisSet.ScatterAxProps(ndPlotArea, ndChart);
                } else {
                    xyAxisSet.addChart(ndPlotArea, ndChart);
                }
            }
            // Any doughnut node creates fresh default donut properties; nothing from the XML is
            // copied into them here.
            if (ChartXmlBuilder.isDoughnutChart(ndChart)) {
                donutChartProps = new DonutChart.DonutChartProps();
            }
            // Reassigned for every node, so the flag reflects only the last chart node. xyProps is
            // rebuilt around the shared axis set each time an XY node is seen.
            isXYChart = isIndDep || isScat;
            if (isXYChart) {
                xyProps = new XYChartProps(xyAxisSet);
            }
        }

        XmlElement2 ndPALayout = (XmlElement2) ndPlotArea.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:layout/c:manualLayout");
        if (ndPALayout != null) {
            // Plot-area layout overrides are kept only when c:layout contains c:manualLayout.
            paLayoutOverrides = LayoutOverrides.createFromXml(ndPALayout.toXmlString(), LayoutOverrides.class);
        }

        XmlElement2 ndPASpPr = (XmlElement2) ndPlotArea.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:spPr");
        if (ndPASpPr != null) {
            plotAreaProperties = ShapeProps.createFromXml(ndPASpPr.toXmlString(), ShapeProps.class);
        }

        // The chart-space spPr is parsed here into chartBorderProps and again below into
        // chartProps, giving two separate results from the same element.
        XmlElement2 ndSpPr = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "/c:chartSpace/c:spPr");
        if (ndSpPr != null) {
            chartBorderProps = ShapeProps.createFromXml(ndSpPr.toXmlString(), ShapeProps.class);
        }

        if (ndSpPr != null) {
            // The background color comes only from a solid fill with an explicit srgbClr. A scheme
            // color or any other fill leaves caBkgdClr null.
            XmlElement2 ndCABkgdClr = (XmlElement2) ndSpPr.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main",
                    "a:solidFill/a:srgbClr");
            if (ndCABkgdClr != null) {
                caBkgdClr = ndCABkgdClr.getAttribute("val");
            }

            XmlElement2 ndLn = (XmlElement2) ndSpPr.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
            if (ndLn != null) {
                String ln = ndLn.getAttribute("w");
                // The w value is in EMUs and is converted to twips. It is used only when it is all
                // digits; otherwise the default thickness stays.
                if (StringUtil.isAllDigits(ln)) {
                    int lnEmus = Integer.parseInt(ln);
                    borderThicknessTwips = Units.emuToTwips((float) lnEmus);
                }
                XmlElement2 ndBorderNoLine = (XmlElement2) ndLn.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main",
                        "a:noFill");
                // An a:noFill outline marks the border as hidden, and its color is then not read.
                _isBorderNoLine = ndBorderNoLine != null;
                if (!_isBorderNoLine) {
                    XmlElement2 ndBorderColor = (XmlElement2) ndLn.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill/a:srgbClr");
                    if (ndBorderColor != null) {
                        borderColor = ndBorderColor.getAttribute("val");
                    }
                }
            }
        }

        final XmlElement2 globalSpPr = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:spPr");
        if (globalSpPr != null) {
            chartProps = ShapeProps.createFromXml(globalSpPr.toXmlString(), ShapeProps.class);
        }

        final XmlElement2 view3d = (XmlElement2) docChartML.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart/c:view3D");
        if (view3d != null) {
            view3DProperties = View3DProperties.createFromXml(view3d.toXmlString(), View3DProperties.class);
        }

        XmlElement2 alternateContentStyle = (XmlElement2) docChartML.selectNode(
                ChartXmlBuilder.namespaceUris,
                "/c:chartSpace/mc:AlternateContent/mc:Fallback/c:style");
        if (alternateContentStyle != null && alternateContentStyle.hasAttribute("val")) {
            // The val attribute must be an integer; a non-numeric value makes parseInt throw
            // NumberFormatException out of the constructor.
            fallBackColorStyleId = Integer.parseInt(alternateContentStyle.getAttribute("val"));
        }
    }



    public View3DProperties getView3DProperties() {
        return view3DProperties;
    }

    public boolean isRoundedCorners() {
        return _isRoundedCorners;
    }

    public boolean hasUserShapes() {
        return userShapes != null;
    }

    public UserShapes getUserShapes() {
        return userShapes;
    }

    public boolean hasLegend() {
        return legend != null;
    }

    public Legend getLegend() {
        return legend;
    }

    public boolean hasCABkgdClr() {
        return caBkgdClr != null;
    }

    public String getCABkgdClr() {
        return caBkgdClr;
    }

    public boolean hasPlotBgColor() {
        return plotAreaProperties != null && !plotAreaProperties.isFillSet();
    }

    public BaseFill getPlotBackgroundColor() {
        // Returns a new default SolidFill whenever hasPlotBgColor is false, and otherwise the fill
        // of the plot-area shape properties.
        if (!hasPlotBgColor())
            return new SolidFill();
        return plotAreaProperties.getFill();
    }

    public boolean hasPALayoutOverrides() {
        return paLayoutOverrides != null;
    }

    public LayoutOverrides getPALayoutOverrides() {
        return paLayoutOverrides;
    }

    public boolean hasChartTitle() {
        return chartTitle != null;
    }

    public ChartTitle getChartTitle() {
        return chartTitle;
    }

    public ArrayList getChartNodes() {
        return chartNodes;
    }

    public DonutChart.DonutChartProps getDonutChartProps() {
        return donutChartProps;
    }

    public XYChartProps getXYChartProps() {
        return xyProps;
    }

    public int getBorderThicknessTwips() {
        return this.borderThicknessTwips;
    }

    public int getBorderWidthPx() {
        // Passes the thickness in twips to ChartUnits.twipsToPixels with a second argument of 300,
        // and truncates the result to an int.
        int borderWidth = (int) ChartUnits.twipsToPixels(getBorderThicknessTwips(), 300);
        return borderWidth;
    }

    public boolean isBorderNoLine() {
        return this._isBorderNoLine;
    }

    public String getBorderColor() {
        return this.borderColor;
    }
    public ShapeProps getChartBorderProps() {
        return chartBorderProps;
    }

    public DocHeader getDocHeader() {
        return docHeader;
    }

    public ColorStyle getColorStyle() {
        // Loads lazily and caches the result. The first entry whose name contains colors is
        // parsed. When there is none, a built-in style is chosen by fallBackColorStyleId, which is
        // 2 unless the chart XML has a fallback style element. The warning is logged only once
        // because the fallback is cached too.
        if (colorStyle != null) {
            return colorStyle;
        }
        byte[] colorStyleXml = findReferencedFile("colors");
        if (colorStyleXml == null) {
            log.warn("Office 2010 chart style detected, please note we recommended you upgrade to Office 2013 charts since we are unable to completely support 2010 charts");
            colorStyle = FallbackColorStyles.getColorStyle(fallBackColorStyleId);
        } else {
            colorStyle = ColorStyle.createFromXml(new ByteArrayInputStream(colorStyleXml), ColorStyle.class);
        }
        return colorStyle;
    }

    public ChartStyle getChartStyle() {
        // Only a parsed style is cached. When no entry name contains style, each call searches the
        // entries again and returns a new empty ChartStyle whose title style is null.
        if (chartStyle != null) {
            return chartStyle;
        }
        byte[] chartXml = findReferencedFile("style");
        if (chartXml == null) {
            return new ChartStyle();
        }
        chartStyle = ChartStyle.createFromXml(new ByteArrayInputStream(chartXml), ChartStyle.class);
        return chartStyle;
    }

    /**
     * Matches by substring of each part name, not by exact name, and returns the data of the first
     * match in entry order. A null entry list or no match returns null.
     */
    private byte[] findReferencedFile(final String contains) {
        if (chartXmlData.getEntries() == null) {
            return null;
        }
        for (Object anEntry : chartXmlData.getEntries()) {
            ChartPart entryOn = (ChartPart) anEntry;
            if (entryOn.getName().contains(contains)) {
                return entryOn.getData();
            }
        }
        return null;
    }

    public ShapeProps getChartProps() {
        return chartProps;
    }

    public ShapeProps getPlotAreaProperties() {
        return plotAreaProperties;
    }

    /**
     * Built from a userShapes drawing element; holds only the text-box anchors found in it.
     */
    public static class UserShapes {
        private ArrayList textBoxes = new ArrayList();

        public UserShapes(XmlElement2 ndUserShapes) {
            XmlNodeList ndlsRelSizeAnchor = ndUserShapes.selectNodes("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing",
                    "cdr:relSizeAnchor");
            for (Iterator it = ndlsRelSizeAnchor.iterator(); it.hasNext(); ) {
                XmlElement2 ndRelSizeAnchor = (XmlElement2) it.next();
                // An anchor counts as a text box only when its shape's cNvSpPr has txBox equal to
                // 1; anchors holding other shapes are skipped.
                XmlElement2 tbAttr = (XmlElement2) ndRelSizeAnchor.selectNode("cdr", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing",
                        "cdr:sp/cdr:nvSpPr/cdr:cNvSpPr[@txBox = '1']");
                if (tbAttr == null)
                    continue;
                textBoxes.add(new TextBox(ndRelSizeAnchor));
            }
        }

        public boolean hasTextBoxes() {
            return textBoxes.size() > 0;
        }

        public ArrayList getTextBoxes() {
            return textBoxes;
        }
    }

    public RichTextBody createDefaultTitleBody(final String title) {
        // Without a style part, getChartStyle returns an empty style whose title style is null.
        // ChartTitle then falls back to its bold default text properties.
        final ChartStyle.StyleDefinition titleStyle = getChartStyle().getTitleStyle();
        return ChartTitle.createDefaultTitle(title, titleStyle);
    }


    /**
     * Keeps the formatCode attribute of a number-format element as given, with no parsing.
     */
    public static class NumberFormat {
        private String formatCode;

        public NumberFormat(final XmlElement2 ndNumFmt) {
            formatCode = ndNumFmt.getAttribute("formatCode");
        }

        public String getFormatCode() {
            return formatCode;
        }
    }

    public static class AxisGridlines {
        private boolean isNoFill = false;
        private ShapeProps shapeProps;
        private final boolean isMajor;

        /**
         * Without c:spPr, isNoFill stays false and shapeProps stays null, so getOutline and
         * getFill both return null.
         */
        public AxisGridlines(final XmlElement2 ndGridlines, final boolean isMajor) {
            final XmlElement2 ndSpPr = (XmlElement2) ndGridlines.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
            if (ndSpPr != null) {
                // isNoFill describes the gridline's outline: it is true only when a:ln contains
                // a:noFill.
                final XmlElement2 ndNoFill = (XmlElement2) ndSpPr.selectNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill");
                isNoFill = ndNoFill != null;
                shapeProps = ShapeProps.createFromXml(ndSpPr.toXmlString(), ShapeProps.class);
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
            if (shapeProps != null) {
                return shapeProps.getOutlineProps();
            }
            return null;
        }

        public BaseFill getFill() {
            // Returns the fill of the gridline's outline, not the fill of any area.
            if (shapeProps != null && shapeProps.getOutlineProps() != null) {
                return shapeProps.getOutlineProps().getFill();
            }
            return null;
        }

        public boolean isMajor() {
            return isMajor;
        }
    }

}
