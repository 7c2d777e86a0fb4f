package net.evsavo.format.chartml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.ChartXml;
import net.evsavo.util.ExcelNumberFormat;
import net.evsavo.util.LengthUnits;

import org.apache.log4j.Logger;

/**
 * Wrapper for the basic XML manipulation primitives used on chart.xml files.
 */
public class TinyChartML {

    private static Logger log = Logger.getLogger(TinyChartML.class);

    // namespace URIs of the chart and drawing elements
    private static final String NS_CHART_ = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    private static final String NS_MAIN_ = "http://schemas.openxmlformats.org/drawingml/2006/main";

    /**
     * Edited in place by every setter; nothing is copied until buildString.
     */
    XmlDocument document;

    private XmlElement2 ndChart;

    /**
     * Constructor to create the TinyChartML from a chart xml file.
     *
     * @param xml the xml of the chart.
     * @throws UnsupportedEncodingException If the XML cannot be read into a parsable string
     * @throws TinyException Initialization exception
     */
    public TinyChartML(String xml) throws UnsupportedEncodingException, TinyException {
        // The string is turned into UTF-8 bytes to give the parser a stream. "UTF8" is the JDK
        // name for that charset, and getBytes(String) is what throws UnsupportedEncodingException.
        InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF8"));
        document = XmlDocument.parse(stream);
        // Cached c:chart element that all chart-level lookups start from. It is null when the root
        // is not c:chartSpace holding c:chart.
        ndChart = (XmlElement2) document.selectNodeWithNamespaces("c", NS_CHART_, "/c:chartSpace/c:chart");
    }

    /**
     * Build the xml string of the chart.
     *
     * @return the xml of the chart.
     * @throws TinyException if the XML cannot be written.
     */
    public String buildString() throws TinyException {
        // Serializes the tree as it stands. It can be called between edits, and each call reflects
        // every change made so far.
        return document.toXmlString(false);
    }

    //-------------------------------------------------------------------
    // Chart Title
    //-------------------------------------------------------------------

    /**
     * Create the chart title.
     *
     * @param text     the text to make the title.
     * @param typeface the font face to use for the title. Null to leave unchanged.
     * @param size     the font size to use for the title, in points. Null to leave unchanged.
     */
    public void setChartTitle(String text, String typeface, Float size) {
        // find the title if it exists...
        XmlElement2 ndTitle = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:title");
        // c:title is the first child allowed in c:chart, hence index 0.
        if (ndTitle == null) // if we don't have a title yet...
            ndTitle = ndChart.insertChild(0, NS_CHART_, "title");

        // kill all the child elements and recreate. It seems simplest and most easy to prevent duplication of sub-elements.
        XmlNodeList lst = ndTitle.getChildren();
        for (Iterator it = lst.iterator(); it.hasNext(); ) {
            XmlNode nd = (XmlNode) it.next();
            nd.detach();
        }

        XmlElement2 ndTx = ndTitle.addChild(NS_CHART_, "tx");
        XmlElement2 ndRich = ndTx.addChild(NS_CHART_, "rich");
        XmlElement2 ndPr = ndRich.addChild(NS_MAIN_, "bodyPr");
        XmlElement2 ndP = ndRich.addChild(NS_MAIN_, "p");
        // ndPr is reused for each new element in turn. The paragraph gets a:pPr first and then the
        // run, the order a:p requires.
        ndPr = ndP.addChild(NS_MAIN_, "pPr");
        XmlElement2 ndDefRpr = ndPr.addChild(NS_MAIN_, "defRPr");
        // With a null typeface no a:latin is written, so the title takes the default font.
        if (typeface != null) {
            XmlElement2 ndLatin = ndDefRpr.addChild(NS_MAIN_, "latin");
            ndLatin.addAttribute2("typeface", typeface);
        }
        if (size != null) {
            // DrawingML sizes are hundredths of a point. The int cast truncates, so 10.5 becomes
            // "1050" and 12 becomes "1200".
            ndDefRpr.addAttribute2("sz", (new Integer((int) (size * 100f))).toString());
        }
        ndPr = ndP.addChild(NS_MAIN_, "r");
        ndPr = ndPr.addChild(NS_MAIN_, "t");
        ndPr.setText(text);
    }

    //-------------------------------------------------------------------
    // Chart Area
    //-------------------------------------------------------------------

    /**
     * Set the border thickness of the chart area.
     *
     * @param thickness the border width
     */
    public void setBorderThickness(int thickness) {
        XmlElement2 ndChartSpace = (XmlElement2) document.selectNodeWithNamespaces("c", NS_CHART_, "/c:chartSpace");
        XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr");
        if (ndSpPr == null) {   // need to add it
            // Starts at 1 for c:chart, which comes before c:spPr in c:chartSpace. Each optional
            // element found ahead of it adds one. Example: date1904, lang and roundedCorners
            // present puts spPr at index 4.
            int n = 1;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:date1904") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:lang") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:roundedCorners") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:style") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:clrMapOvr") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:pivotSource") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:protection") != null)
                ++n;
            ndSpPr = ndChartSpace.insertChild(n, NS_CHART_, "spPr");
        }

        XmlElement2 ndLn = (XmlElement2) ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:ln");
        if (ndLn == null) {
            int n = 0;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:xfrm") != null)
                ++n;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:custGeom") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:prstGeom") != null)
                ++n;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:noFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:gradFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:blipFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:pattFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:grpFill") != null)
                ++n;

            ndLn = ndSpPr.insertChild(n, NS_MAIN_, "ln");
        }
        // The old width is removed before the new one is written, so the line carries a single w.
        if (ndLn.hasAttribute("w"))
            ndLn.removeAttribute("w");
        // thickness is taken as twips and written in EMUs, the unit of a:ln/@w. At 635 EMUs per
        // twip, a 1-point border of 20 twips writes "12700".
        ndLn.addAttribute2("w", "" + LengthUnits.twipsToEmu(thickness));
    }

    /**
     * Set the border color of the chart area.
     *
     * @param color in hexadecimal format
     */
    public void setBorderColor(String color) {
        XmlElement2 ndChartSpace = (XmlElement2) document.selectNodeWithNamespaces("c", NS_CHART_, "/c:chartSpace");
        XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr");
        if (ndSpPr == null) {   // need to add it
            int n = 1;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:date1904") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:lang") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:roundedCorners") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:style") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:clrMapOvr") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:pivotSource") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:protection") != null)
                ++n;
            ndSpPr = ndChartSpace.insertChild(n, NS_CHART_, "spPr");
        }

        XmlElement2 ndLn = (XmlElement2) ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:ln");
        if (ndLn == null) {
            int n = 0;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:xfrm") != null)
                ++n;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:custGeom") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:prstGeom") != null)
                ++n;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:noFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:gradFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:blipFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:pattFill") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:grpFill") != null)
                ++n;

            ndLn = ndSpPr.insertChild(n, NS_MAIN_, "ln");
        }

        // Fill is the first thing inside a:ln, so a new solidFill goes at index 0.
        XmlElement2 ndSolid = (XmlElement2) ndLn.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill");
        if (ndSolid == null) {         // go ahead and create
            int n = 0;
            ndSolid = ndLn.insertChild(n, NS_MAIN_, "solidFill");
        }

        XmlElement2 ndColor = (XmlElement2) ndSolid.selectNodeWithNamespaces("a", NS_MAIN_, "a:srgbClr");
        if (ndColor == null) {         // go ahead and create
            int n = 0;
            // srgbClr is the first child of a:solidFill.
            ndColor = ndSolid.insertChild(n, NS_MAIN_, "srgbClr");
        }
        if (ndColor.hasAttribute("val"))
            ndColor.removeAttribute("val");
        ndColor.addAttribute2("val", color);
    }

    /**
     * Set the background of the chart area.
     *
     * @param color in hexadecimal format
     */
    public void setBackgroundColor(String color) {
        XmlElement2 ndChartSpace = (XmlElement2) document.selectNodeWithNamespaces("c", NS_CHART_, "/c:chartSpace");
        XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr");
        if (ndSpPr == null) {   // need to add it
            int n = 1;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:date1904") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:lang") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:roundedCorners") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:style") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:clrMapOvr") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:pivotSource") != null)
                ++n;
            if (ndChartSpace.selectNodeWithNamespaces("c", NS_CHART_, "c:protection") != null)
                ++n;
            ndSpPr = ndChartSpace.insertChild(n, NS_CHART_, "spPr");
        }

        XmlElement2 ndSolid = (XmlElement2) ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill");
        if (ndSolid == null) {
            int n = 0;
            // Inside c:spPr the fill follows a:xfrm and the geometry choice, so solidFill goes at
            // index 0, 1 or 2.
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:xfrm") != null)
                ++n;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:custGeom") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:prstGeom") != null)
                ++n;
            ndSolid = ndSpPr.insertChild(n, NS_MAIN_, "solidFill");
        }

        XmlElement2 ndColor = (XmlElement2) ndSolid.selectNodeWithNamespaces("a", NS_MAIN_, "a:srgbClr");
        if (ndColor == null) {         // go ahead and create
            int n = 0;
            ndColor = ndSolid.insertChild(n, NS_MAIN_, "srgbClr");
        }
        if (ndColor.hasAttribute("val"))
            ndColor.removeAttribute("val");
        ndColor.addAttribute2("val", color);
    }

    /**
     * Set the background of the plot area.
     *
     * @param color in hexadecimal format
     */
    public void setPlotBackgroundColor(String color) {
        XmlElement2 ndPlotArea = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:plotArea");
        XmlElement2 ndSpPr = (XmlElement2) ndPlotArea.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr");
        if (ndSpPr == null) {   // need to add it
            // c:plotArea holds optional layout, one or more chart groups, the axes, optional
            // dTable, then spPr. Example: layout, one barChart and two axes put spPr at index 4.
            int n = 0;
            if (ndPlotArea.selectNodeWithNamespaces("c", NS_CHART_, "c:layout") != null)
                ++n;
            // Chart groups and axes may both repeat, so their full counts are added.
            n += getNumCharts(ndPlotArea) + getNumAx(ndPlotArea);
            if (ndPlotArea.selectNodeWithNamespaces("c", NS_CHART_, "c:dTable") != null)
                ++n;
            ndSpPr = ndPlotArea.insertChild(n, NS_CHART_, "spPr");
        }

        XmlElement2 ndSolid = (XmlElement2) ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill");
        if (ndSolid == null) {
            int n = 0;
            // Same fill placement as the chart area: after xfrm and at most one geometry element.
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:xfrm") != null)
                ++n;
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:custGeom") != null)
                ++n;
            else if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:prstGeom") != null)
                ++n;
            ndSolid = ndSpPr.insertChild(n, NS_MAIN_, "solidFill");
        }

        XmlElement2 ndColor = (XmlElement2) ndSolid.selectNodeWithNamespaces("a", NS_MAIN_, "a:srgbClr");
        if (ndColor == null) {         // go ahead and create
            int n = 0;
            ndColor = ndSolid.insertChild(n, NS_MAIN_, "srgbClr");
        }
        if (ndColor.hasAttribute("val"))
            ndColor.removeAttribute("val");
        ndColor.addAttribute2("val", color);
    }

    //-------------------------------------------------------------------
    // Legend
    //-------------------------------------------------------------------

    /**
     * get the number of chart type elements (e.g. areaChart, barChart)
     *
     * @param ndPlotArea the plot area node
     * @return the number of chart type elements in the node
     */
    private int getNumCharts(XmlElement2 ndPlotArea) {
        // name() compares the qualified name as written in the file. So this count only sees
        // chart-type elements that carry the c: prefix, whatever prefix the query binds.
        // getNumChild matches by namespace URI instead.
        XmlNodeList lst = ndPlotArea.selectNodesWithNamespaces("c", NS_CHART_,
                "*[name() = 'c:areaChart' or name() = 'c:area3DChart' or name() = 'c:barChart' or name() = 'c:bar3DChart' or " +
                        "name() = 'c:bubbleChart' or name() = 'c:doughnutChart' or name() = 'c:lineChart' or name() = 'c:line3DChart' or " +
                        "name() = 'c:ofPieChart' or name() = 'c:pieChart' or name() = 'c:pie3DChart' or name() = 'c:radarChart' or " +
                        "name() = 'c:scatterChart' or name() = 'c:stockChart' or name() = 'c:surfaceChart' or name() = 'c:surface3DChart']");
        // An empty selection is reported as 0, not as an error.
        if (lst == null)
            return 0;
        return lst.size();
    }

    /**
     * get the number of axis elements (e.g. catAx, valAx)
     *
     * @param ndPlotArea the plot area node
     * @return the number of axis elements in the node
     */
    private int getNumAx(XmlElement2 ndPlotArea) {
        XmlNodeList lst = ndPlotArea.selectNodesWithNamespaces("c", NS_CHART_, "*[name() = 'c:catAx' or name() = 'c:dateAx' or " +
                "name() = 'c:serAx' or name() = 'c:valAx']");
        if (lst == null)
            return 0;
        return lst.size();
    }

    /**
     * Set the legend position.
     *
     * @param pos the position of the legend ('l', 'r', 't', 'b')
     */
    public void setLegendPos(String pos) {
        XmlElement2 ndLegend = getOrCreateLegend();
        XmlElement2 ndPos = (XmlElement2) ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:legendPos");
        // getOrCreateLegend does not add a c:legendPos, so one is created first when missing.
        if (ndPos == null)
            ndPos = ndLegend.insertChild(0, NS_CHART_, "legendPos");
        if (ndPos.hasAttribute("val"))
            ndPos.removeAttribute("val");      // remove old attr
        ndPos.addAttribute2("val", pos);    // and update with new one
    }

    /**
     * Get (or create) legend.
     */
    private XmlElement2 getOrCreateLegend() {
        XmlElement2 ndLegend = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:legend");
        if (ndLegend == null) {
            // Starts at 1 for c:plotArea, which the schema places before c:legend. The optional
            // elements ahead of it in c:chart each add one. Example: a chart with title and
            // autoTitleDeleted gets its legend at index 3.
            int n = 1;
            if (ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:title") != null)
                ++n;
            if (ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:autoTitleDeleted") != null)
                ++n;
            if (ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:pivotFmts") != null)
                ++n;
            if (ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:view3D") != null)
                ++n;
            if (ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:floor") != null)
                ++n;
            if (ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:sideWall") != null)
                ++n;
            if (ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:backWall") != null)
                ++n;
            //<c:legend>
            ndLegend = ndChart.insertChild(n, NS_CHART_, "legend");
        }
        return ndLegend;
    }

    /**
     * Set the chart to have no legend.
     */
    public void removeLegend() {
        XmlElement2 ndLegend = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:legend");
        if (ndLegend != null) {   // if we have one we need to remove it.
            // Detaching drops the legend's formatting as well. A later legend font setter creates
            // a fresh, empty legend through getOrCreateLegend.
            ndLegend.detach();
        }
    }

    /**
     * Set the legend font face.
     *
     * @param typeface the font
     */
    public void setLegendFontFace(String typeface) {
        XmlElement2 ndLegend = getOrCreateLegend();
        XmlElement2 ndTxPr = (XmlElement2) ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:txPr");
        if (ndTxPr == null) {
            int n = 0;          // after c:legendPos(0 or 1) and c:legendEntry (0 or more)
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:legendPos") != null)
                ++n;
            // c:legendEntry may repeat, so all of them are counted. c:layout, c:overlay and c:spPr
            // then add at most one each. Example: legendPos and two entries put txPr at index 3.
            n += getNumChild(ndLegend, NS_CHART_, "legendEntry");
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:layout") != null)
                ++n;
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:overlay") != null)
                ++n;
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr") != null)
                ++n;
            //<c:txPr>
            ndTxPr = ndLegend.insertChild(n, NS_CHART_, "txPr");
            //<a:bodyPr />
            // we need this!
            ndTxPr.addChild(NS_MAIN_, "bodyPr");
        }
        XmlElement2 ndP = (XmlElement2) ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:p");
        if (ndP == null) {
            int n = 1;          // bodyPr required first
            if (ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lstStyle") != null)   // must be 2nd
                ++n;

            // Index 1 or 2: after a:bodyPr and, when present, a:lstStyle.
            ndP = ndTxPr.insertChild(n, NS_MAIN_, "p");
        }

        XmlElement2 ndPr = (XmlElement2) ndP.selectNodeWithNamespaces("a", NS_MAIN_, "a:pPr");
        if (ndPr == null) {
            int n = 0;

            // a:pPr is the first child a:p allows.
            ndPr = ndP.insertChild(n, NS_MAIN_, "pPr");
        }

        XmlElement2 ndDef = (XmlElement2) ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:defRPr");
        if (ndDef == null) {
            int n = 0;          //lnSpc, spcBef, spcAft, bu.., buSz.., buFont.., bu.., tabLst

            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lnSpc") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcBef") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcAft") != null)
                ++n;
            // Each bullet group is a choice, so every else-if chain adds at most one. Example:
            // lnSpc and buChar present put defRPr at index 2.
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClrTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClr") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPct") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPts") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFontTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFont") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buNone") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buAutoNum") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buChar") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buBlip") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:tabLst") != null)
                ++n;

            ndDef = ndPr.insertChild(n, NS_MAIN_, "defRPr");
        }

        XmlElement2 ndLatin = (XmlElement2) ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:latin");
        if (ndLatin == null) {
            int n = 0;          //ln, fill, effect, highlight, uLn, uFill, latin, ea, cs

            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:ln") != null)
                ++n;
            // Fill, effect, underline line and underline fill are each a choice counted once. A
            // defRPr holding a:ln and a:solidFill gets a:latin at index 2.
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:noFill") != null)   // all fill types
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:gradFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:blipFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:pattFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:grpFill") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:effectLst") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:effectDag") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:highlight") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uLnTx") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uLn") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uFillTx") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uFill") != null)
                ++n;

            ndLatin = ndDef.insertChild(n, NS_MAIN_, "latin");
        }

        // add the attr....
        if (ndLatin.hasAttribute("typeface"))
            ndLatin.removeAttribute("typeface");
        // The typeface is replaced, so repeated calls leave a single value.
        ndLatin.addAttribute2("typeface", typeface);
    }

    /**
     * Set the legend font size.
     *
     * @param size the font size
     */
    public void setLegendFontSize(float size) {
        // add a font size to the legend
        XmlElement2 ndLegend = getOrCreateLegend();
        XmlElement2 ndTxPr = (XmlElement2) ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:txPr");
        if (ndTxPr == null) {
            int n = 0;          // after c:legendPos(0 or 1) and c:legendEntry (0 or more)
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:legendPos") != null)
                ++n;
            n += getNumChild(ndLegend, NS_CHART_, "legendEntry");
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:layout") != null)
                ++n;
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:overlay") != null)
                ++n;
            if (ndLegend.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr") != null)
                ++n;
            //<c:txPr>
            ndTxPr = ndLegend.insertChild(n, NS_CHART_, "txPr");
            //<a:bodyPr />
            // we need this!
            ndTxPr.addChild(NS_MAIN_, "bodyPr");
        }
        XmlElement2 ndP = (XmlElement2) ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:p");
        if (ndP == null) {
            int n = 1;          // bodyPr required first
            if (ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lstStyle") != null)   // must be 2nd
                ++n;

            ndP = ndTxPr.insertChild(n, NS_MAIN_, "p");
        }

        XmlElement2 ndPr = (XmlElement2) ndP.selectNodeWithNamespaces("a", NS_MAIN_, "a:pPr");
        if (ndPr == null) {
            int n = 0;

            ndPr = ndP.insertChild(n, NS_MAIN_, "pPr");
        }

        XmlElement2 ndDef = (XmlElement2) ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:defRPr");
        if (ndDef == null) {
            int n = 0;          //lnSpc, spcBef, spcAft, bu.., buSz.., buFont.., bu.., tabLst

            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lnSpc") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcBef") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcAft") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClrTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClr") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPct") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPts") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFontTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFont") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buNone") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buAutoNum") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buChar") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buBlip") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:tabLst") != null)
                ++n;

            ndDef = ndPr.insertChild(n, NS_MAIN_, "defRPr");
        }

        // add the attr....
        if (ndDef.hasAttribute("sz"))
            ndDef.removeAttribute("sz");
        // Same hundredths-of-a-point rule: a size of 9 writes "900", and any fraction below a
        // hundredth is truncated.
        ndDef.addAttribute2("sz", new Integer((int) (size * 100)).toString());
    }

    //-------------------------------------------------------------------
    // Axis Title, number formats, font settings
    //-------------------------------------------------------------------

    /**
     * Get the Axis XML element which matches the criteria given.
     *
     * @param axisPos the type of the axis ('t', 'l', 'r', 'b')
     * @return the XML element related to the axis with the criteria
     */
    private XmlElement2 getAxis(String axisPos) {
        // Only catAx, dateAx and valAx are searched, so a c:serAx is never returned. The first
        // axis with that c:axPos wins. Callers use the result directly, so axisPos must match some
        // axis.
        return (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_, "c:plotArea/*[" +
                "(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and " +
                "(./c:axPos/@val ='" + axisPos + "')]");
    }

    /**
     * Set the axis title.
     *
     * @param axisPos the type of the axis ('t', 'l', 'r', 'b')
     * @param text   the title to set
     */
    public void setAxisTitle(String axisPos, String text) {
        XmlElement2 ndAxis = getAxis(axisPos);
        XmlElement2 ndTitle = (XmlElement2) ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:title");
        if (ndTitle == null) {
            // Index 3 covers the required c:axId, c:scaling and c:axPos. Optional c:delete and the
            // two gridline elements each push the title one further down.
            int n = 3;          //  c:axId, c:scaling, c:axPos
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                ++n;

            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorGridlines") != null)
                ++n;
            ndTitle = ndAxis.insertChild(n, NS_CHART_, "title");
        }

        XmlElement2 ndTx = (XmlElement2) ndTitle.selectNodeWithNamespaces("c", NS_CHART_, "c:tx");
        if (ndTx == null) {        // new
            int n = 0;              // rich or strRef
            ndTx = ndTitle.insertChild(n, NS_CHART_, "tx");
        }

        // remove any existing text content
        XmlElement2 ndRich = (XmlElement2) ndTx.selectNodeWithNamespaces("c", NS_CHART_, "c:rich");
        // c:tx holds either c:rich or c:strRef. Both are removed so that the new c:rich is the
        // only choice left, and a cell reference no longer supplies the title text.
        if (ndRich != null)
            ndRich.detach();
        XmlNode ndStrRef = ndTx.selectNodeWithNamespaces("c", NS_CHART_, "c:strRef");
        if (ndStrRef != null)
            ndStrRef.detach();

        int n = 0;              // rich (will always have)
        ndRich = ndTx.insertChild(n, NS_CHART_, "rich");
        // The new c:rich gets only a:bodyPr and a single paragraph, so any font face or size set
        // on the old rich is lost. Call this before setAxisTitleFontFace or setAxisTitleFontSize,
        // not after.
        ndRich.addChild(NS_MAIN_, "bodyPr");
        XmlElement2 ndP = ndRich.addChild(NS_MAIN_, "p");
        XmlElement2 ndR = ndP.addChild(NS_MAIN_, "r");
        XmlElement2 ndT = ndR.addChild(NS_MAIN_, "t");
        ndT.setText(text);
    }

    /**
     * Set the font face of the axis title.
     *
     * @param axisPos  the type of the axis ('t', 'l', 'r', 'b')
     * @param typeface the title font face to use.
     */
    public void setAxisTitleFontFace(String axisPos, String typeface) {
        XmlElement2 ndAxis = getAxis(axisPos);
        XmlElement2 ndTitle = (XmlElement2) ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:title");
        if (ndTitle == null) {
            int n = 3;          //  c:axId, c:scaling, c:axPos
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                ++n;

            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorGridlines") != null)
                ++n;
            ndTitle = ndAxis.insertChild(n, NS_CHART_, "title");
        }

        XmlElement2 ndTx = (XmlElement2) ndTitle.selectNodeWithNamespaces("c", NS_CHART_, "c:tx");
        if (ndTx == null) {        // new
            int n = 0;              // rich or strRef
            ndTx = ndTitle.insertChild(n, NS_CHART_, "tx");
        }

        XmlElement2 ndRich = (XmlElement2) ndTx.selectNodeWithNamespaces("c", NS_CHART_, "c:rich");
        if (ndRich == null) {
            int n = 0;
            ndRich = ndTx.insertChild(n, NS_CHART_, "rich");
        }

        XmlElement2 ndP = (XmlElement2) ndRich.selectNodeWithNamespaces("a", NS_MAIN_, "a:p");
        if (ndP == null) {
            int n = 1;          // bodyPr required first
            if (ndRich.selectNodeWithNamespaces("a", NS_MAIN_, "a:lstStyle") != null)   // must be 2nd
                ++n;

            ndP = ndRich.insertChild(n, NS_MAIN_, "p");
        }

        XmlElement2 ndPr = (XmlElement2) ndP.selectNodeWithNamespaces("a", NS_MAIN_, "a:pPr");
        if (ndPr == null) {
            int n = 0;

            ndPr = ndP.insertChild(n, NS_MAIN_, "pPr");
        }

        XmlElement2 ndDef = (XmlElement2) ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:defRPr");
        if (ndDef == null) {
            int n = 0;          //lnSpc, spcBef, spcAft, bu.., buSz.., buFont.., bu.., tabLst

            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lnSpc") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcBef") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcAft") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClrTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClr") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPct") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPts") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFontTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFont") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buNone") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buAutoNum") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buChar") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buBlip") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:tabLst") != null)
                ++n;

            ndDef = ndPr.insertChild(n, NS_MAIN_, "defRPr");
        }

        XmlElement2 ndLatin = (XmlElement2) ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:latin");
        if (ndLatin == null) {
            int n = 0;          //ln, fill, effect, highlight, uLn, uFill, latin, ea, cs

            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:ln") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:noFill") != null)   // all fill types
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:gradFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:blipFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:pattFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:grpFill") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:effectLst") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:effectDag") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:highlight") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uLnTx") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uLn") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uFillTx") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uFill") != null)
                ++n;

            ndLatin = ndDef.insertChild(n, NS_MAIN_, "latin");
        }

        // add the attr....
        if (ndLatin.hasAttribute("typeface"))
            ndLatin.removeAttribute("typeface");
        ndLatin.addAttribute2("typeface", typeface);
    }

    /**
     * Set the title font size for the axis.
     *
     * @param axisPos the type of the axis ('t', 'l', 'r', 'b')
     * @param size   the font size to use.
     */
    public void setAxisTitleFontSize(String axisPos, float size) {
        XmlElement2 ndAxis = getAxis(axisPos);
        XmlElement2 ndTitle = (XmlElement2) ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:title");
        if (ndTitle == null) {
            int n = 3;          //  c:axId, c:scaling, c:axPos
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                ++n;

            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorGridlines") != null)
                ++n;
            ndTitle = ndAxis.insertChild(n, NS_CHART_, "title");
        }

        XmlElement2 ndTx = (XmlElement2) ndTitle.selectNodeWithNamespaces("c", NS_CHART_, "c:tx");
        if (ndTx == null) {        // new
            int n = 0;              // rich or strRef
            ndTx = ndTitle.insertChild(n, NS_CHART_, "tx");
        }

        XmlElement2 ndRich = (XmlElement2) ndTx.selectNodeWithNamespaces("c", NS_CHART_, "c:rich");
        if (ndRich == null) {
            int n = 0;
            ndRich = ndTx.insertChild(n, NS_CHART_, "rich");
        }

        XmlElement2 ndP = (XmlElement2) ndRich.selectNodeWithNamespaces("a", NS_MAIN_, "a:p");
        if (ndP == null) {
            int n = 1;          // bodyPr required first
            if (ndRich.selectNodeWithNamespaces("a", NS_MAIN_, "a:lstStyle") != null)   // must be 2nd
                ++n;

            ndP = ndRich.insertChild(n, NS_MAIN_, "p");
        }

        XmlElement2 ndPr = (XmlElement2) ndP.selectNodeWithNamespaces("a", NS_MAIN_, "a:pPr");
        if (ndPr == null) {
            int n = 0;

            ndPr = ndP.insertChild(n, NS_MAIN_, "pPr");
        }

        XmlElement2 ndDef = (XmlElement2) ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:defRPr");
        if (ndDef == null) {
            int n = 0;          //lnSpc, spcBef, spcAft, bu.., buSz.., buFont.., bu.., tabLst

            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lnSpc") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcBef") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcAft") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClrTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClr") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPct") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPts") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFontTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFont") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buNone") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buAutoNum") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buChar") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buBlip") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:tabLst") != null)
                ++n;

            ndDef = ndPr.insertChild(n, NS_MAIN_, "defRPr");
        }

        // add the attr....
        if (ndDef.hasAttribute("sz"))
            ndDef.removeAttribute("sz");
        // Written in hundredths of a point, truncated by the cast; 11.5 gives "1150".
        ndDef.addAttribute2("sz", new Integer((int) (size * 100)).toString());
    }

    /**
     * Set the axis format code (e.g. "#,##0" or "0.00%").
     *
     * @param axisPos    the type of the axis ('t', 'l', 'r', 'b')
     * @param formatCode the format code to use for the axis labels
     */
    public void setAxisFormatCode(String axisPos, String formatCode) {
        XmlElement2 ndAxis = getAxis(axisPos);
        // "./c:numFmt" selects the same direct child as "c:numFmt".
        XmlElement2 ndNumFormat = (XmlElement2) ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "./c:numFmt");
        if (ndNumFormat == null) {
            // c:numFmt follows axId, scaling, axPos, optional delete, gridlines and title.
            int n = 3;          //  c:axId, c:scaling, c:axPos
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:title") != null)
                ++n;

            ndNumFormat = ndAxis.insertChild(n, NS_CHART_, "numFmt");
        }

        if (ndNumFormat.hasAttribute("formatCode"))
            ndNumFormat.removeAttribute("formatCode");
        ndNumFormat.addAttribute2("formatCode", formatCode);
    }

    /**
     * Set the font face of the axis labels.
     *
     * @param axisPos  the type of the axis ('t', 'l', 'r', 'b')
     * @param typeface the font face to use.
     */
    public void setAxisFontFace(String axisPos, String typeface) {
        XmlElement2 ndAxis = getAxis(axisPos);
        XmlElement2 ndTxPr = (XmlElement2) ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:txPr");
        if (ndTxPr == null) {
            // c:txPr sits after numFmt, both tick marks, tickLblPos and spPr as well. Example: the
            // three required elements plus majorGridlines, numFmt and tickLblPos give index 6.
            int n = 3;          //  c:axId, c:scaling, c:axPos
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:title") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:numFmt") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorTickMark") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorTickMark") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:tickLblPos") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr") != null)
                ++n;
            ndTxPr = ndAxis.insertChild(n, NS_CHART_, "txPr");
            // A new c:txPr gets a:bodyPr at once; the a:p placement below counts on it being at
            // index 0.
            ndTxPr.addChild(NS_MAIN_, "bodyPr");
        }

        XmlElement2 ndP = (XmlElement2) ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:p");
        if (ndP == null) {
            int n = 1;          // bodyPr required first
            if (ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lstStyle") != null)   // must be 2nd
                ++n;

            ndP = ndTxPr.insertChild(n, NS_MAIN_, "p");
        }

        XmlElement2 ndPr = (XmlElement2) ndP.selectNodeWithNamespaces("a", NS_MAIN_, "a:pPr");
        if (ndPr == null) {
            int n = 0;

            ndPr = ndP.insertChild(n, NS_MAIN_, "pPr");
        }

        XmlElement2 ndDef = (XmlElement2) ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:defRPr");
        if (ndDef == null) {
            int n = 0;          //lnSpc, spcBef, spcAft, bu.., buSz.., buFont.., bu.., tabLst

            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lnSpc") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcBef") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcAft") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClrTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClr") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPct") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPts") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFontTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFont") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buNone") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buAutoNum") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buChar") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buBlip") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:tabLst") != null)
                ++n;

            ndDef = ndPr.insertChild(n, NS_MAIN_, "defRPr");
        }

        XmlElement2 ndLatin = (XmlElement2) ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:latin");
        if (ndLatin == null) {
            int n = 0;          //ln, fill, effect, highlight, uLn, uFill, latin, ea, cs

            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:ln") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:noFill") != null)   // all fill types
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:gradFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:blipFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:pattFill") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:grpFill") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:effectLst") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:effectDag") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:highlight") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uLnTx") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uLn") != null)
                ++n;
            if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uFillTx") != null)
                ++n;
            else if (ndDef.selectNodeWithNamespaces("a", NS_MAIN_, "a:uFill") != null)
                ++n;

            ndLatin = ndDef.insertChild(n, NS_MAIN_, "latin");
        }

        // add the attr....
        if (ndLatin.hasAttribute("typeface"))
            ndLatin.removeAttribute("typeface");
        ndLatin.addAttribute2("typeface", typeface);
    }     // setAxisFontFace

    /**
     * Set the font color of the axis labels. Currently does nothing.
     *
     * @param axisPos the type of the axis ('t', 'l', 'r', 'b')
     * @param color  the color to use
     */
    public void setAxisFontColor(String axisPos, String color) {
    }     // setAxisFontColor

    /**
     * Set the font size of the axis labels.
     *
     * @param axisPos the type of the axis ('t', 'l', 'r', 'b')
     * @param size   the size to use (in points)
     */
    public void setAxisFontSize(String axisPos, float size) {
        XmlElement2 ndAxis = getAxis(axisPos);
        XmlElement2 ndTxPr = (XmlElement2) ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:txPr");
        if (ndTxPr == null) {
            int n = 3;          //  c:axId, c:scaling, c:axPos
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorGridlines") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:title") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:numFmt") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorTickMark") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorTickMark") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:tickLblPos") != null)
                ++n;
            if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr") != null)
                ++n;
            ndTxPr = ndAxis.insertChild(n, NS_CHART_, "txPr");
            // A new c:txPr gets a:bodyPr at once, since the a:p index below assumes it comes
            // first.
            ndTxPr.addChild(NS_MAIN_, "bodyPr");
        }    // if ndTxPr==null

        XmlElement2 ndP = (XmlElement2) ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:p");
        if (ndP == null) {
            int n = 1;          // bodyPr required first
            if (ndTxPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lstStyle") != null)   // must be 2nd
                ++n;

            ndP = ndTxPr.insertChild(n, NS_MAIN_, "p");
        }

        XmlElement2 ndPr = (XmlElement2) ndP.selectNodeWithNamespaces("a", NS_MAIN_, "a:pPr");
        if (ndPr == null) {
            int n = 0;

            ndPr = ndP.insertChild(n, NS_MAIN_, "pPr");
        }

        XmlElement2 ndDef = (XmlElement2) ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:defRPr");
        if (ndDef == null) {
            int n = 0;          //lnSpc, spcBef, spcAft, bu.., buSz.., buFont.., bu.., tabLst

            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:lnSpc") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcBef") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:spcAft") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClrTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buClr") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPct") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buSzPts") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFontTx") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buFont") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buNone") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buAutoNum") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buChar") != null)
                ++n;
            else if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:buBlip") != null)
                ++n;
            if (ndPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:tabLst") != null)
                ++n;
            ndDef = ndPr.insertChild(n, NS_MAIN_, "defRPr");
        }

        // add the attr....
        if (ndDef.hasAttribute("sz"))
            ndDef.removeAttribute("sz");
        // Written in hundredths of a point, truncated by the cast; 8 gives "800".
        ndDef.addAttribute2("sz", new Integer((int) (size * 100)).toString());
    }     // setAxisFontSize

    //-------------------------------------------------------------------
    // Axis Scale
    //-------------------------------------------------------------------

    /**
     * Set the axis scale.
     *
     * @param axisPos  the type of the axis ('t', 'l', 'r', 'b')
     * @param settings the settings to use for the scaling of the chart
     */
    public void setAxisScale(String axisPos, ScaleSettings settings) {
        XmlElement2 ndAxis = getAxis(axisPos);

        // Every axis carries a c:scaling, so it is used without creating one.
        XmlElement2 ndScaling = (XmlElement2) ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:scaling");

        Double min = settings.getMinNum();
        // Written into c:scaling, reusing an existing c:min.
        if (min != null)
            setScaleBound(ndScaling, "min", min.toString());

        Double max = settings.getMaxNum();
        if (max != null)
            setScaleBound(ndScaling, "max", max.toString());

        Date mind = settings.getMinDate();
        if (mind != null)
            setScaleBound(ndScaling, "min", Double.toString(ExcelNumberFormat.toSerial(mind)));

        Date maxd = settings.getMaxDate();
        if (maxd != null)
            setScaleBound(ndScaling, "max", Double.toString(ExcelNumberFormat.toSerial(maxd)));

        Double majorInc = settings.getMajorInc();
        if (majorInc != null) {
            // Appended at the end of the axis element; an existing c:majorUnit is left in place.
            ndAxis.addChild(NS_CHART_, "majorUnit").addAttribute2("val", Double.toString(majorInc));
            String txt = settings.getMajorIncDateUnit();
            // A time unit is written only together with its increment. A unit set without majorInc
            // is ignored.
            if (txt != null) {
                ndAxis.addChild(NS_CHART_, "majorTimeUnit").addAttribute2("val", txt);
            }
        }

        Double minorInc = settings.getMinorInc();
        if (minorInc != null) {
            ndAxis.addChild(NS_CHART_, "minorUnit").addAttribute2("val", Double.toString(minorInc));
            String txt = settings.getMinorIncDateUnit();
            // As with the major unit, minorIncDateUnit is ignored unless minorInc is set.
            if (txt != null) {
                ndAxis.addChild(NS_CHART_, "minorTimeUnit").addAttribute2("val", txt);
            }
        }
    }

    /**
     * Set c:min or c:max of a c:scaling, creating it after logBase, orientation and (for min) max.
     */
    private void setScaleBound(XmlElement2 ndScaling, String bound, String val) {
        XmlElement2 nd = (XmlElement2) ndScaling.selectNodeWithNamespaces("c", NS_CHART_, "c:" + bound);
        if (nd == null) {
            int n = 0;
            if (ndScaling.selectNodeWithNamespaces("c", NS_CHART_, "c:logBase") != null)
                ++n;
            if (ndScaling.selectNodeWithNamespaces("c", NS_CHART_, "c:orientation") != null)
                ++n;
            if ("min".equals(bound) && ndScaling.selectNodeWithNamespaces("c", NS_CHART_, "c:max") != null)
                ++n;
            nd = ndScaling.insertChild(n, NS_CHART_, bound);
        }
        if (nd.hasAttribute("val"))
            nd.removeAttribute("val");
        nd.addAttribute2("val", val);
    }

    //-------------------------------------------------------------------
    // Grid Lines
    //-------------------------------------------------------------------

    /**
     * Turn the major and minor grid lines of an axis on or off.
     *
     * @param axisPos    the type of the axis ('t', 'l', 'r', 'b')
     * @param major show the major grid lines
     * @param minor show the minor grid lines
     */
    public void setGridLinesOnOff(String axisPos, boolean major, boolean minor) {
        XmlElement2 ndAxis = getAxis(axisPos);
        XmlNode ndMaj = ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:majorGridlines");
        if (major == true) {
            if (ndMaj == null) {
                // Gridlines follow axId, scaling, optional delete and axPos.
                int n = 3;  //  c:axId, c:scaling, c:axPos
                if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                    ++n;
                ndMaj = ndAxis.insertChild(n, NS_CHART_, "majorGridlines");
            }
        } else {
            // Detaching removes the gridlines element and any formatting it held.
            if (ndMaj != null)
                ndMaj.detach();
        }

        XmlNode ndMin = ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:minorGridlines");
        if (minor == true) {
            if (ndMin == null) {
                int n = 3;  //  c:axId, c:scaling, c:axPos
                if (ndAxis.selectNodeWithNamespaces("c", NS_CHART_, "c:delete") != null)
                    ++n;
                // c:majorGridlines sits before c:minorGridlines. When major is true, the block
                // above has just ensured it exists, so it adds one to the index.
                if (major == true)
                    ++n;
                ndAxis.insertChild(n, NS_CHART_, "minorGridlines");
            }
        } else {
            if (ndMin != null)
                ndMin.detach();
        }
    }

    //-------------------------------------------------------------------
    // Series lines, fills, data labels...
    //-------------------------------------------------------------------

    /**
     * Set the chart series line color.
     *
     * @param order the order index of the series in the chart
     * @param color the color to use for the line
     */
    public void setSeriesLineColor(int order, String color) {
        // The leading // makes this search the whole document, not just the part under ndChart.
        // The first c:ser in document order whose c:order/@val equals order is used. The int is
        // written into the query as decimal text, so order 3 matches val='3'.
        XmlElement2 ndSer = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_, "" +
                "//c:ser[c:order/@val='" + order + "']");

        XmlElement2 ndSpPr = (XmlElement2) ndSer.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr");
        if (ndSpPr == null) {
            int n = 0;              // insert right behind c:tx if exists
            if (ndSer.selectNodeWithNamespaces("c", NS_CHART_, "c:tx") != null)
                ++n;
            // c:idx and c:order open every series and c:tx follows them, so c:spPr goes at index
            // 2, or 3 when c:tx is present.
            n += 2;                 // behind c:idx and c:order
            ndSpPr = ndSer.insertChild(n, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        }

        XmlElement2 ndLn = (XmlElement2) ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:ln");
        if (ndLn == null) {
            // Example: an spPr holding xfrm, prstGeom and solidFill puts a:ln at index 3.
            int n = 0;              // ln comes after the transform, geometry and fill elements
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:xfrm") != null)                // xfrm
                ++n;

            // Geometry is a choice of custGeom or prstGeom. The loop stops at the first hit, so
            // the group adds at most one.
            String[] vals = new String[]{"custGeom", "prstGeom"};
            for (int i = 0; i < vals.length; i++) {
                if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:" + vals[i]) != null) {
                    ++n;
                    break;
                }
            }

            // these are all groups of options
            vals = new String[]{"noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill"};
            for (int i = 0; i < vals.length; i++) {
                if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:" + vals[i]) != null) {
                    ++n;
                    break;
                }
            }

            ndLn = ndSpPr.insertChild(n, NS_MAIN_, "ln");
        }

        // ok, we need a solid fill here too.
        XmlElement2 ndSolid = (XmlElement2) ndLn.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill");
        if (ndSolid == null) {
            int n = 0;              // first child
            // The fill comes first inside a:ln.
            ndSolid = ndLn.insertChild(n, NS_MAIN_, "a:solidFill");
        }

        // An existing colour element is reused and only its val is replaced.
        XmlElement2 ndColor = (XmlElement2) ndSolid.selectNodeWithNamespaces("a", NS_MAIN_, "a:srgbClr");
        if (ndColor == null) {
            int n = 0;              // first child
            ndColor = ndSolid.insertChild(n, NS_MAIN_, "a:srgbClr");
        }

        if (ndColor.hasAttribute("val"))
            ndColor.removeAttribute("val");
        ndColor.addAttribute2("val", color);
    }

    /**
     * Set the chart series fill color.
     *
     * @param order the order index of the series in the chart
     * @param color the color to use for the fill
     */
    public void setSeriesFillColor(int order, String color) {
        XmlElement2 ndSer = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_,
                "//c:ser[c:order/@val='" + order + "']");

        XmlElement2 ndSpPr = (XmlElement2) ndSer.selectNodeWithNamespaces("c", NS_CHART_, "c:spPr");
        if (ndSpPr == null) {
            int n = 0;              // insert right behind c:tx if exists
            if (ndSer.selectNodeWithNamespaces("c", NS_CHART_, "c:tx") != null)
                ++n;
            n += 2;                 // behind c:idx and c:order
            ndSpPr = ndSer.insertChild(n, NS_CHART_, "spPr");
        }

        // ok, we need a solid fill here too.
        XmlElement2 ndSolid = (XmlElement2) ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:solidFill");
        if (ndSolid == null) {
            int n = 0;              // first child, could be xfrm
            // Fill follows the transform and at most one geometry element. Example: xfrm plus
            // prstGeom puts solidFill at index 2.
            if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:xfrm") != null)                // xfrm
                ++n;

            String[] vals = new String[]{"custGeom", "prstGeom"};
            for (int i = 0; i < vals.length; i++) {
                if (ndSpPr.selectNodeWithNamespaces("a", NS_MAIN_, "a:" + vals[i]) != null) {
                    ++n;
                    break;
                }
            }
            ndSolid = ndSpPr.insertChild(n, NS_MAIN_, "solidFill");
        }

        // An existing colour element is reused and only its val is replaced.
        XmlElement2 ndColor = (XmlElement2) ndSolid.selectNodeWithNamespaces("a", NS_MAIN_, "a:srgbClr");
        if (ndColor == null) {
            int n = 0;              // first child
            ndColor = ndSolid.insertChild(n, NS_MAIN_, "a:srgbClr");
        }

        if (ndColor.hasAttribute("val"))
            ndColor.removeAttribute("val");
        ndColor.addAttribute2("val", color);
    }

    /**
     * Set the series data labels options (e.g. style, visibility, position).
     *
     * @param name    the name (string) of the chart type.
     * @param subtype the subtype (string) of the chart type.
     * @param axisPos the axis position for the labels.
     * @param options the data label settings options.
     */
    public void setDataLabels(String name, String subtype, String axisPos, DataLabelSettings options) {
        // we have to find the right chart, yes...
        // if bar graph, must also include the barDir "col" or "bar" element!

        // map the chart name to its element name
        String chart = ChartXml.chartTypeFromTag(name);

        XmlElement2 ndType = null;

        // chart is the element name returned by ChartXml.chartTypeFromTag. Groups are tried in
        // document order and the first one passing both checks wins.
        for (Iterator it = ndChart.selectNodesWithNamespaces("c", NS_CHART_, "c:plotArea/c:" + chart).iterator(); it.hasNext(); ) {
            XmlElement2 nd = (XmlElement2) it.next();
            boolean b = true;         // a pie chart has no axis to match
            // Pie and doughnut groups skip the axis check, because they carry no c:axId to
            // follow.
            if ("pie".equals(name) == false && "doughnutChart".equals(chart) == false) {
                // must have correct axis!
                String sAxId = ((XmlElement2) nd.selectNodeWithNamespaces("c", NS_CHART_, "c:axId[2]")).readAttribute("val");
                XmlElement2 ndAx = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_,
                        "c:plotArea/*[" +
                                "(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and " +
                                "(./c:axId/@val = '" + sAxId + "')]");
                String sAxisPos = ((XmlElement2) ndAx.selectNodeWithNamespaces("c", NS_CHART_, "c:axPos")).readAttribute("val");
                b = axisPos.equals(sAxisPos);
            }
            boolean bDir = true;
            if ("barChart".equals(chart)) {
                String barDir = ((XmlElement2) nd.selectNodeWithNamespaces("c", NS_CHART_, "c:barDir")).readAttribute("val");
                // "column" picks groups whose c:barDir is "col". Any other name picks groups whose
                // barDir is anything else, such as "bar".
                if ("column".equals(name)) {
                    bDir = "col".equals(barDir);
                } else {
                    bDir = !"col".equals(barDir);
                }
            }
            if (b && bDir) {
                ndType = nd;
                break;
            }
        }
        Diagnostics.throwIfDebugWhen(ndType == null);
        if (ndType == null) {
            // hmmm, we didn't find a chart to match... we failed. complain!
            log.fatal("Found no matching chart type, subtype, side to set data labels. " +
                    "Looking for " + name + ", " + subtype + ", " + axisPos + ".");
        }

        XmlElement2 ndDLbls = (XmlElement2) ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:dLbls");
        if (ndDLbls == null) {
            int n = 0;
            // Each branch counts the elements that come before c:dLbls in that chart type.
            // Example: a bar chart with barDir, grouping, varyColors and three series gives 1 + 1
            // + 1 + 3 = 6. Chart types not listed insert at index 0.
            if ("areaChart".equals(chart)) {
                // after c:grouping, c:varyColors, c:ser(0+)
                if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:grouping") != null)
                    ++n;
                if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:varyColors") != null)
                    ++n;
                n += getNumChild(ndType, NS_CHART_, "ser");
            } else if ("barChart".equals(chart)) {
                // after c:barDir, c:grouping, c:varyColors,
                n = 1;
                if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:grouping") != null)
                    ++n;
                if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:varyColors") != null)
                    ++n;
                n += getNumChild(ndType, NS_CHART_, "ser");
            } else if ("pieChart".equals(chart) || "doughnutChart".equals(chart)) {
                if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:varyColors") != null)
                    ++n;
                n += getNumChild(ndType, NS_CHART_, "ser");
            } else if ("lineChart".equals(chart) || "scatterChart".equals(chart)) {
                // after the first element, c:varyColors and c:ser(0+)
                n = 1;
                if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:varyColors") != null)
                    ++n;
                n += getNumChild(ndType, NS_CHART_, "ser");       // dLbls next
            }
            ndDLbls = ndType.insertChild(n, NS_CHART_, "dLbls");
        }

        XmlElement2 ndPos = (XmlElement2) ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:dLblPos");
        if (ndPos == null) {
            int n = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr"});
            ndPos = ndDLbls.insertChild(n, NS_CHART_, "dLblPos");
        }
        if (ndPos.hasAttribute("val"))
            ndPos.removeAttribute("val");
        ndPos.addAttribute2("val", options.getLabelPos());     // set position

        //<c:showVal val="1"/>
        XmlElement2 ndVal = (XmlElement2) ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showVal");
        if (ndVal == null) {
            int n = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos"});
            // Each flag goes after the elements that precede it, including c:showLegendKey when present.
            if (ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showLegendKey") != null)
                ++n;
            ndVal = ndDLbls.insertChild(n, NS_CHART_, "showVal");
        }
        if (ndVal.hasAttribute("val"))
            ndVal.removeAttribute("val");
        // Flags are written as "1" or "0", so each call states every flag explicitly.
        ndVal.addAttribute2("val", options.isShowVal() ? "1" : "0");

        //<c:showCatName val="?"/>
        XmlElement2 ndCat = (XmlElement2) ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showCatName");
        if (ndCat == null) {
            int n = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos", "showVal"});
            if (ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showLegendKey") != null)
                ++n;
            ndCat = ndDLbls.insertChild(n, NS_CHART_, "showCatName");
        }
        if (ndCat.hasAttribute("val"))
            ndCat.removeAttribute("val");
        ndCat.addAttribute2("val", options.isShowCategory() ? "1" : "0");

        //<c:showPercent val="?"/>
        XmlElement2 ndPer = (XmlElement2) ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showPercent");
        if (ndPer == null) {
            int n = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos", "showVal",
                    "showCatName", "showSerName"});
            if (ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showLegendKey") != null)
                ++n;
            ndPer = ndDLbls.insertChild(n, NS_CHART_, "showPercent");
        }
        if (ndPer.hasAttribute("val"))
            ndPer.removeAttribute("val");
        ndPer.addAttribute2("val", options.isShowPercent() ? "1" : "0");

        //<c:showSerName val="?"/>
        XmlElement2 ndSer = (XmlElement2) ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showSerName");
        if (ndSer == null) {
            int n = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos", "showVal",
                    "showCatName"});
            if (ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:showLegendKey") != null)
                ++n;
            ndSer = ndDLbls.insertChild(n, NS_CHART_, "showSerName");
        }
        if (ndSer.hasAttribute("val"))
            ndSer.removeAttribute("val");
        ndSer.addAttribute2("val", options.isShowSeries() ? "1" : "0");

        // <c:separator>
        XmlElement2 ndSep = (XmlElement2) ndDLbls.selectNodeWithNamespaces("c", NS_CHART_, "c:separator");
        if (ndSep == null) {
            ndSep = ndDLbls.addChild(NS_CHART_, "separator");
        }
        // When c:separator already exists, the text is added to it as CDATA without removing what
        // it held.
        ndSep.addCData(options.getSeparator());
    }

    /**
     * Turn off the series data labels. Currently does nothing.
     *
     * @param name    the name (string) of the chart type.
     * @param subtype the subtype (string) of the chart type.
     * @param axisPos the axis position for the labels.
     */
    public void turnOffDataLabels(String name, String subtype, String axisPos) {
    }    // turnOffDataLabels

    /**
     * Set the gap that each "bar" has between "bars".
     *
     * @param name    the name (string) of the chart type.
     * @param axisPos the axis position of the bar chart.
     * @param width   the width of the gaps
     */
    public void setBarGapWidth(String name, String axisPos, String width) {
        XmlElement2 ndType = null;

        for (Iterator it = ndChart.selectNodesWithNamespaces("c", NS_CHART_, "c:plotArea/c:barChart").iterator(); it.hasNext(); ) {
            XmlElement2 nd = (XmlElement2) it.next();
            // must have correct axis!
            String sAxId = ((XmlElement2) nd.selectNodeWithNamespaces("c", NS_CHART_, "c:axId[2]")).readAttribute("val");

            XmlElement2 ndAx = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_,
                    "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and " +
                                    "(./c:axId/@val = '" + sAxId + "')]");
            String sAxisPos = ((XmlElement2) ndAx.selectNodeWithNamespaces("c", NS_CHART_, "c:axPos")).readAttribute("val");
            // Same match as setDataLabels: the group's second c:axId must lead to an axis at
            // axisPos.
            boolean b = axisPos.equals(sAxisPos);

            String barDir = ((XmlElement2) nd.selectNodeWithNamespaces("c", NS_CHART_, "c:barDir")).readAttribute("val");
            boolean bDir;
            // "column" wants c:barDir "col"; any other name wants a horizontal bar group.
            if ("column".equals(name)) {
                bDir = "col".equals(barDir);
            } else {
                bDir = !"col".equals(barDir);
            }
            if (b && bDir) {
                ndType = nd;
                break;
            }
        }

        XmlElement2 ndGap = (XmlElement2) ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:gapWidth");
        if (ndGap == null) {
            // Starts at 1 for c:barDir, the first child of c:barChart, then counts grouping,
            // varyColors, series and dLbls. Example: barDir, grouping and two series give index 4.
            int n = 1;
            if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:grouping") != null)
                ++n;
            if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:varyColors") != null)
                ++n;
            n += getNumChild(ndType, NS_CHART_, "ser");       // after c:ser(0+) then c:dLbls
            if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:dLbls") != null)
                ++n;
            ndGap = ndType.insertChild(n, NS_CHART_, "gapWidth");
        }
        if (ndGap.hasAttribute("val"))
            ndGap.removeAttribute("val");
        // The width string is written verbatim with no range check.
        ndGap.addAttribute2("val", width);
    }    // setBarGapWidth

    /**
     * Set the overlap of the bars.
     *
     * @param name    the name (string) of the chart type.
     * @param axisPos the axis position of the bar chart.
     * @param overlap the overlap of the bars.
     */
    public void setBarOverlap(String name, String axisPos, String overlap) {
        XmlElement2 ndType = null;

        for (Iterator it = ndChart.selectNodesWithNamespaces("c", NS_CHART_, "c:plotArea/c:barChart").iterator(); it.hasNext(); ) {
            XmlElement2 nd = (XmlElement2) it.next();
            // must have correct axis!
            String sAxId = ((XmlElement2) nd.selectNodeWithNamespaces("c", NS_CHART_, "c:axId[2]")).readAttribute("val");

            XmlElement2 ndAx = (XmlElement2) ndChart.selectNodeWithNamespaces("c", NS_CHART_,
                    "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and " +
                                    "(./c:axId/@val = '" + sAxId + "')]");
            String sAxisPos = ((XmlElement2) ndAx.selectNodeWithNamespaces("c", NS_CHART_, "c:axPos")).readAttribute("val");
            boolean b = axisPos.equals(sAxisPos);

            String barDir = ((XmlElement2) nd.selectNodeWithNamespaces("c", NS_CHART_, "c:barDir")).readAttribute("val");
            boolean bDir;
            if ("column".equals(name)) {
                bDir = "col".equals(barDir);
            } else {
                bDir = !"col".equals(barDir);
            }
            if (b && bDir) {
                ndType = nd;
                break;
            }
        }

        XmlElement2 ndOverlap = (XmlElement2) ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:overlap");
        if (ndOverlap == null) {
            int n = 1;
            if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:grouping") != null)
                ++n;
            if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:varyColors") != null)
                ++n;
            n += getNumChild(ndType, NS_CHART_, "ser");       // after c:ser(0+) then c:dLbls
            if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:dLbls") != null)
                ++n;
            // c:overlap follows c:gapWidth, so an existing gap width adds one more.
            if (ndType.selectNodeWithNamespaces("c", NS_CHART_, "c:gapWidth") != null)
                ++n;
            ndOverlap = ndType.insertChild(n, NS_CHART_, "overlap");
        }
        if (ndOverlap.hasAttribute("val"))
            ndOverlap.removeAttribute("val");

        // The overlap string is written verbatim with no range check.
        ndOverlap.addAttribute2("val", overlap);
    }     // setBarOverlap

    /**
     * Get the number of children with a particular name.
     *
     * @param nd         the parent element
     * @param sUri       the namespace URI of the children
     * @param sChildName the local name of the children
     * @return the number of children with the name specified
     */
    private int getNumChild(XmlElement2 nd, String sUri, String sChildName) {
        // The query prefix "ns" is bound to sUri, so children match by namespace whatever prefix
        // the file uses. A null list counts as 0.
        XmlNodeList lst = nd.selectNodesWithNamespaces("ns", sUri, "ns:" + sChildName);
        if (lst == null)
            return 0;
        return lst.size();
    }     // getNumChild

    /**
     * Get the total number of chart-namespace children with any of the given local names.
     */
    private int getNumChildren(XmlElement2 nd, String[] names) {
        int n = 0;
        for (int i = 0; i < names.length; i++)
            n += getNumChild(nd, NS_CHART_, names[i]);
        return n;
    }     // getNumChildren

    //-------------------------------------------------------------
    // Scale Settings
    //-------------------------------------------------------------

    /**
     * Class to hold the settings for the axis scale within a chart.
     */
    static public class ScaleSettings {
        /**
         * A null field means "not set", and setAxisScale skips it. The setters take a primitive
         * double, so a value once set cannot be cleared back to null.
         */
        private Double majorInc;

        private Double minorInc;

        private Double minNum;

        private Double maxNum;

        /**
         * Date bounds are converted to serial numbers when written, and they share c:min/c:max
         * with the numeric bounds.
         */
        private Date minDate;

        private Date maxDate;

        /**
         * Read only when the matching increment is set.
         */
        private String majorIncDateUnit;

        private String minorIncDateUnit;

        /**
         * Get the major increment.
         *
         * @return the value to use between major axis scale labels
         */
        public Double getMajorInc() {
            return majorInc;
        }     // getMajorInc

        /**
         * Set the major increment.
         *
         * @param inc the value to use between major axis scale labels
         */
        public void setMajorInc(double inc) {
            this.majorInc = inc;
        }     // setMajorInc

        /**
         * Get the minor increment.
         *
         * @return the value to use between minor axis scale labels
         */
        public Double getMinorInc() {
            return minorInc;
        }     // getMinorInc

        /**
         * Set the minor increment.
         *
         * @param inc the value to use between minor axis scale labels
         */
        public void setMinorInc(double inc) {
            this.minorInc = inc;
        }     // setMinorInc

        /**
         * Get the minimum scale value.
         *
         * @return the minimum number value for the axis scale
         */
        public Double getMinNum() {
            return minNum;
        }     // getMinNum

        /**
         * Set the minimum scale value.
         *
         * @param minimum the value for the axis scale can be a number
         */
        public void setMinNum(double minimum) {
            this.minNum = minimum;
        }     // setMinNum

        /**
         * Get the maximum scale value.
         *
         * @return the maximum number value for the axis scale
         */
        public Double getMaxNum() {
            return maxNum;
        }     // getMaxNum

        /**
         * Set the maximum scale value.
         *
         * @param maximum the value for the axis scale can be a number
         */
        public void setMaxNum(double maximum) {
            this.maxNum = maximum;
        }     // setMaxNum

        /**
         * Get the minimum scale value.
         *
         * @return the minimum Date value for the axis scale
         */
        public Date getMinDate() {
            return minDate;
        }

        /**
         * Set the minimum scale value.
         *
         * @param minimum the value for the axis scale can be a Date
         */
        public void setMinDate(Date minimum) {
            this.minDate = minimum;
        }

        /**
         * Get the maximum scale value.
         *
         * @return the maximum Date value for the axis scale
         */
        public Date getMaxDate() {
            return maxDate;
        }

        /**
         * Set the maximum scale value.
         *
         * @param maximum the value for the axis scale can be a Date
         */
        public void setMaxDate(Date maximum) {
            this.maxDate = maximum;
        }

        /**
         * Get the major increment date value.
         *
         * @return the major increment unit when doing out axis scale calcs
         */
        public String getMajorIncDateUnit() {
            return majorIncDateUnit;
        }

        /**
         * Set the major increment units for dates.
         *
         * @param majorIncDateUnit the major increment units used with dates
         */
        public void setMajorIncDateUnit(String majorIncDateUnit) {
            this.majorIncDateUnit = majorIncDateUnit;
        }

        /**
         * Get the minor increment date value.
         *
         * @return the minor increment unit when doing out axis scale calcs
         */
        public String getMinorIncDateUnit() {
            return minorIncDateUnit;
        }

        /**
         * Set the minor increment units for dates.
         *
         * @param minorIncDateUnit the minor increment units used with dates
         */
        public void setMinorIncDateUnit(String minorIncDateUnit) {
            this.minorIncDateUnit = minorIncDateUnit;
        }

    }

    //-------------------------------------------------------------
    // Data Label Settings
    //-------------------------------------------------------------

    /**
     * Class to hold the settings for the data labels within a chart.
     */
    static public class DataLabelSettings {
        /**
         * labelPos and separator start as null and the flags start false. setDataLabels writes all
         * of them, so set each before use.
         */
        private String labelPos;

        private boolean showVal;

        private boolean showCategory;

        private boolean showPercent;

        private boolean showSeries;

        private String separator;

        /**
         * Get the label position.
         *
         * @return the position of the labels with respect to their related series
         */
        public String getLabelPos() {
            return labelPos;
        }     // getLabelPos

        /**
         * Set the label position.
         *
         * @param labelPos the position of the labels with respect to their related series
         */
        public void setLabelPos(String labelPos) {
            this.labelPos = labelPos;
        }     // setLabelPos

        /**
         * Get the show value setting for these labels.
         *
         * @return the value to show for these labels
         */
        public boolean isShowVal() {
            return showVal;
        }     // isShowVal

        /**
         * Set the show value setting for these labels.
         *
         * @param showVal show the value for these labels
         */
        public void setShowVal(boolean showVal) {
            this.showVal = showVal;
        }     // setShowVal

        /**
         * Get the show category setting for these labels.
         *
         * @return the category to show for these labels
         */
        public boolean isShowCategory() {
            return showCategory;
        }     // isShowCategory

        /**
         * Set the show category setting for these labels.
         *
         * @param showCategory show the category for these labels
         */
        public void setShowCategory(boolean showCategory) {
            this.showCategory = showCategory;
        }     // setShowCategory

        /**
         * Get the show percent setting for these labels.
         *
         * @return the value as a percent to show for these labels
         */
        public boolean isShowPercent() {
            return showPercent;
        }     // isShowPercent

        /**
         * Set the show percent setting for these labels.
         *
         * @param showPercent show the value for these labels as a percent
         */
        public void setShowPercent(boolean showPercent) {
            this.showPercent = showPercent;
        }     // setShowPercent

        public boolean isShowSeries() {
            return showSeries;
        }     // isShowSeries

        /**
         * Set the show series setting for these labels.
         *
         * @param showSeries show the series for these labels
         */
        public void setShowSeries(boolean showSeries) {
            this.showSeries = showSeries;
        }     // setShowSeries

        /**
         * Get the separator between data labels in the chart.
         *
         * @return the text to be used as the separator between data labels
         */
        public String getSeparator() {
            return separator;
        }     // getSeparator

        /**
         * Set The separator between data labels in the chart.
         *
         * @param separator the text to be used as the separator between data labels
         */
        public void setSeparator(String separator) {
            this.separator = separator;
        }     // setSeparator

    }    // class dataLabelSettings

    /**
     * Finds a child element, creating it if it is a known child.
     */
    private static class ChildLocator {

        /**
         * The only children findOrAddChild may create; anything else is looked up but never added.
         */
        private QualifiedName[] rules = new QualifiedName[]{
                new QualifiedName(NS_CHART_, "delete")
        };

        /**
         * Returns the existing child when there is one. Otherwise it inserts at index 0 only when
         * localName is listed in rules, comparing local names without namespace. It returns null
         * for unlisted names.
         */
        public XmlElement2 findOrAddChild(String sNamespace, String localName, XmlElement2 nd) {
            XmlElement2 ndChild = (XmlElement2) nd.selectNodeWithNamespaces("ns", sNamespace, "ns:" + localName);
            if (ndChild != null)
                return ndChild;

            int n = 0;
            for (int i = 0; i < rules.length; i++) {
                if (rules[i].getLocalName().equals(localName)) {
                    ndChild = nd.insertChild(n, sNamespace, localName);
                }
            }

            return ndChild;
        }     // findOrAddChild
    }

    /**
     * Qualified name of an XML element.
     */
    private static class QualifiedName {
        private String localName;

        private String namespace;

        /**
         * Plain pair of namespace URI and local name, with no validation.
         */
        public QualifiedName(String sNamespace, String sLocalName) {
            this.namespace = sNamespace;
            this.localName = sLocalName;
        }     // QualifiedName

        public String getNamespace() {
            return namespace;
        }     // getNamespace

        public String getLocalName() {
            return localName;
        }     // getLocalName

    }     // class QualifiedName

}
