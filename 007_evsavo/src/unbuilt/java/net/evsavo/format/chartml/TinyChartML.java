/*
 * Edits an OOXML chart part in memory. The constructor parses a chartSpace XML string into an
 * XmlDocument and caches its c:chart element. The setters then find or create the elements they
 * need and write one attribute or text value, and buildString turns the edited tree back into XML.
 * The chart schema fixes the order of child elements, so most creation steps work out an insert
 * index by counting which earlier optional siblings are present, instead of appending. Chart-space
 * settings select the root again on each call, while title, legend, plot-area, axis and data-label
 * settings start from the cached chart element; axes are picked by their c:axPos side and series
 * by their c:order value.
 */
package net.evsavo.format.chartml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.util.Units;
import net.evsavo.util.ValueFormatter;

import org.apache.log4j.Logger;

/**
 * Provides some methods to easily manipulate an OOXML Chart.
 *
 */
public class TinyChartML {

    /**
     * Logger shared by the class; in the code shown it is written to only when setDataLabels finds
     * no chart group matching the requested type, subtype and side.
     */
    private static Logger log = Logger.getLogger(TinyChartML.class);

	/**
	 * The parsed chartSpace tree that every method edits in place. buildString serialises this
	 * same object, so edits build up across calls until the string is produced.
	 */
	XmlDocument document;

	/**
	 * The c:chart element under the c:chartSpace root, selected once in the constructor. Title,
	 * legend, plot-area, axis and data-label methods search from here, so it must be present for
	 * them to work; no method replaces the chart element itself, so the cached reference stays
	 * current.
	 */
	private XmlElement2 ndChart;

    /**
     * Pairs a namespace URI with a local element name, so an ordering rule can identify a child
     * element whatever prefix the document uses. Both fields are set once in the constructor and
     * only read afterwards.
     */
    private static class NsName {
        private String name;
        private String uri;
        public NsName (String uri, String name) { this.uri = uri; this.name = name; }
        public String getUri() { return uri; }
        public String getName() { return name; }
    }

    /**
     * Find-or-insert helper driven by a list of known child names. Its rules array holds a single
     * entry, the chart namespace's delete element, so that is the only name it can create; for any
     * other missing name the lookup returns null.
     */
    private static class NodeLocator {

        /** List of rules for child node order. */
        private NsName[] rules = {new NsName("http://schemas.openxmlformats.org/drawingml/2006/chart", "delete")};

        /**
         * Returns the existing child with the given namespace and local name, found by binding the
         * prefix ns to the uri argument so the query works whatever prefix the document uses. When
         * the child is missing, it walks the rules and inserts a new element only if the name
         * appears among them.
         */
        public XmlElement2 findOrInsertChild (String uri, String name, XmlElement2 ndCatAx) {
            XmlElement2 nd = (XmlElement2) ndCatAx.selectSingleNode("ns", uri, "ns:" + name);
            if (nd != null)
                return nd;

            // walk through nodes that we know about, if the one we are (re)placing is not there then insert at the point its supposed to be
            int insertInd = 0;
            // insertInd starts at 0 and is not changed inside this loop, so a created child is
            // inserted as the first child of the parent element.
            for (int index = 0; index < rules.length; index++) {
                if (rules[index].getName().equals(name))
                    nd = ndCatAx.insertElement(insertInd, uri, name);
            }

            // nd is still null here when the child was absent and its name matched no rule, so
            // callers must handle a null result for names outside the rules.
            return nd;
        }
    }

	/**
	 * Builds the editable tree from a complete chartSpace XML string. Parsing and the chart lookup
	 * happen only here, and the chart-level methods all start from ndChart, so the string must
	 * contain a c:chartSpace/c:chart path for them to work.
	 */
	public TinyChartML(String sChartSpace) throws UnsupportedEncodingException, TinyException {
		// The text is encoded as UTF-8 bytes before parsing; getBytes throws
		// UnsupportedEncodingException when the runtime does not know that charset name, which is
		// why the constructor declares it.
		document = XmlDocument.parse(new ByteArrayInputStream(sChartSpace.getBytes("UTF8")));
		// An absolute path from the document root, so the result is the chart element directly
		// under the root chartSpace; the prefix c is bound to the chart namespace for this query
		// only.
		ndChart = (XmlElement2) document.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace/c:chart");
	}

	/**
	 * Serialises document as it stands, including every edit made since construction. It can be
	 * called again between edits and reflects the tree at each call.
	 */
	public String buildString() throws TinyException {

        return document.toXml(false);
    }

    /**
     * Replaces the chart title with one plain run of text. Any existing title content, including
     * layout or overlay children, is discarded and rebuilt as tx/rich holding bodyPr and a single
     * paragraph whose pPr/defRPr carries the optional font face and size. Passing null for
     * fontFace or fontPts leaves that setting out rather than keeping an earlier one, because the
     * old children are gone.
     */
    public void setChartTitle(String chartTitle, String fontFace, Float fontPts) {

        XmlElement2 ndChartTitle = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
        // c:title is the first element the schema allows inside c:chart, so a missing title is
        // inserted at index 0 without counting siblings.
        if (ndChartTitle == null) {
            ndChartTitle = ndChart.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
        }

        // Every existing child of the title is removed before the rebuild, so calling this method
        // twice leaves one tx element, not two.
        XmlNodeList ndlsTitleChildren = ndChartTitle.getChildNodes();
        Iterator itChildren = ndlsTitleChildren.iterator();
        while (itChildren.hasNext()) {
            XmlNode nd = (XmlNode) itChildren.next();
            nd.remove();
        }

        // The new structure is appended in schema order (tx, then rich, then bodyPr before the
        // paragraph), which is why plain appends are enough here while the other setters compute
        // indices.
        XmlElement2 ndRich = ndChartTitle.appendElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "tx").appendElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
        ndRich.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");

        XmlElement2 ndP = ndRich.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        XmlElement2 ndDefRPr = ndP.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "pPr").appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        if (fontFace != null) {
            ndDefRPr.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "latin").setAttribute("typeface", fontFace);
        }
        // DrawingML sizes are in hundredths of a point, so the float is multiplied by 100 and
        // truncated by the int cast: 10.5 pt becomes 1050 and 11.256 pt becomes 1125.
        if (fontPts != null) {
            ndDefRPr.setAttribute("sz", new Integer((int)(fontPts * 100)).toString());
        }

        // The run follows pPr inside the paragraph, so appending it after pPr keeps the schema
        // order; setText receives chartTitle as given.
        ndP.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "r").appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "t").setText(chartTitle);
    }

    /**
     * Sets the outline width of the whole chart area through chartSpace/spPr/ln. Missing spPr and
     * ln elements are created at their schema positions; an existing ln keeps its fill and other
     * children, and only its w attribute is replaced.
     */
    public void setBorderThickness(int twips) {
        // Unlike the chart-level setters, this selects the chartSpace root again on every call
        // instead of caching it.
        XmlElement2 ndChartSpace = (XmlElement2) document.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace");

        XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (ndSpPr == null) {
            // spPr comes after c:chart in chartSpace, and the optional children that may precede
            // it are date1904, lang, roundedCorners, style, clrMapOvr, pivotSource and protection.
            // The count starts at 1 for the chart element. With lang and style present, indSpPr is
            // 1 + 2 = 3, which places spPr after lang, style and chart.
            int indSpPr = 1;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:date1904") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lang") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:roundedCorners") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:style") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:clrMapOvr") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotSource") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:protection") != null)
                indSpPr++;
            ndSpPr = ndChartSpace.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        }

        XmlElement2 ndLn = (XmlElement2) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
        if (ndLn == null) {
            // In shape properties, ln follows xfrm, one geometry element and one fill element.
            // Each group adds at most one, so the index runs from 0 to 3; an spPr holding prstGeom
            // and solidFill gives indLn = 2, putting ln after both.
            int indLn = 0;
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null)
                indLn++;
            // custGeom and prstGeom are alternatives, so the else-if counts a single position for
            // the geometry.
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null)
                indLn++;

            // Only one fill element can come before ln, so this chain stops at the first fill kind
            // found and adds a single position.
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null)
                indLn++;

            ndLn = ndSpPr.insertElement(indLn, "http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
        }

        // w is cleared before it is set, so the new width replaces any old one; the value is the
        // result of Units.twipsToEmu written as a decimal string.
        if (ndLn.hasAttribute("w"))
            ndLn.removeAttribute("w");
        ndLn.setAttribute("w", "" + Units.twipsToEmu(twips));
    }

    /**
     * Sets the chart-area outline to a solid RGB colour at chartSpace/spPr/ln/solidFill/srgbClr,
     * creating each missing level. spPr and ln are placed by the same counting as in
     * setBorderThickness, so either method can run first and both reach the same ln element.
     */
    public void setBorderColor(String color) {

        XmlElement2 ndChartSpace = (XmlElement2) document.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace");

        XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (ndSpPr == null) {
            // Same slot rule as setBorderThickness: 1 for c:chart plus one for each optional
            // predecessor present, so the two methods agree on where spPr goes.
            int indSpPr = 1;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:date1904") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lang") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:roundedCorners") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:style") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:clrMapOvr") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotSource") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:protection") != null)
                indSpPr++;
            ndSpPr = ndChartSpace.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        }

        XmlElement2 ndLn = (XmlElement2) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
        if (ndLn == null) {
            // The ln index repeats the xfrm, geometry and fill count used by setBorderThickness.
            int indLn = 0;
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null)
                indLn++;
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null)
                indLn++;

            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null)
                indLn++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null)
                indLn++;

            ndLn = ndSpPr.insertElement(indLn, "http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
        }

        // The fill element is the first content of ln, so a missing solidFill is inserted at index
        // 0. Fill elements of other kinds already inside ln are not removed by this method.
        XmlElement2 ndSolidFill = (XmlElement2) ndLn.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
        if (ndSolidFill == null) {
            ndSolidFill = ndLn.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
        }

        // srgbClr is inserted as the first child of solidFill; a colour element of another kind
        // already there, such as schemeClr, is not removed.
        XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
        if (ndSrgbClr == null) {
            ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr");
        }

        if (ndSrgbClr.hasAttribute("val"))
            ndSrgbClr.removeAttribute("val");
        // color is written unchanged as the val attribute, so callers pass the hex RGB text the
        // schema expects, such as six hex digits.
        ndSrgbClr.setAttribute("val", color);
    }

    /**
     * Fills the whole chart area with a solid RGB colour at chartSpace/spPr/solidFill/srgbClr. It
     * shares spPr with the border setters, so the solidFill it creates must sit before any ln they
     * added; counting only xfrm and the geometry gives exactly that position.
     */
    public void setBackgroundColor(String color) {

        XmlElement2 ndChartSpace = (XmlElement2) document.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "/c:chartSpace");

        XmlElement2 ndSpPr = (XmlElement2) ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (ndSpPr == null) {
            // spPr is placed after c:chart exactly as in the border setters, so the three
            // chart-space setters share one spPr.
            int indSpPr = 1;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:date1904") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lang") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:roundedCorners") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:style") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:clrMapOvr") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotSource") != null)
                indSpPr++;
            if (ndChartSpace.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:protection") != null)
                indSpPr++;
            ndSpPr = ndChartSpace.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        }

        XmlElement2 ndSolidFill = (XmlElement2) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
        if (ndSolidFill == null) {
            // The fill comes after xfrm and the geometry in shape properties, so the index runs
            // from 0 to 2. With only prstGeom present the fill goes in at 1, ahead of any existing
            // ln.
            int indSolidFill = 0;
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
                indSolidFill++;
            }

            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null)
                indSolidFill++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null)
                indSolidFill++;

            ndSolidFill = ndSpPr.insertElement(indSolidFill, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
        }

        XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
        if (ndSrgbClr == null) {
            ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr");
        }
        if (ndSrgbClr.hasAttribute("val"))
            ndSrgbClr.removeAttribute("val");
        ndSrgbClr.setAttribute("val", color);
    }

    /**
     * Sets a solid background colour for the plot area at plotArea/spPr/solidFill/srgbClr.
     * c:plotArea must exist under the cached chart element, because the lookup result is used
     * without a null check.
     */
    public void setPlotBackgroundColor(String color) {
        XmlElement2 ndPlotArea = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea");

        XmlElement2 ndSpPr = (XmlElement2) ndPlotArea.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (ndSpPr == null) {
            // In c:plotArea, spPr follows an optional layout, the chart groups, any axes and an
            // optional dTable. For example, layout, one barChart, a catAx and a valAx give indSpPr
            // = 1 + 1 + 2 = 4, which puts spPr after the last axis.
            int indSpPr = 0;
            if (ndPlotArea.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout") != null)
                indSpPr++;
            indSpPr += getNumCharts(ndPlotArea);
            indSpPr += getNumAx(ndPlotArea);
            if (ndPlotArea.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dTable") != null)
                indSpPr++;

            ndSpPr = ndPlotArea.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        }

        XmlElement2 ndSolidFill = (XmlElement2) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
        if (ndSolidFill == null) {
            int indSolidFill = 0;
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null) {
                indSolidFill++;
            }

            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null)
                indSolidFill++;
            else if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null)
                indSolidFill++;

            ndSolidFill = ndSpPr.insertElement(indSolidFill, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
        }

        XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
        if (ndSrgbClr == null) {
            ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "srgbClr");
        }
        if (ndSrgbClr.hasAttribute("val"))
            ndSrgbClr.removeAttribute("val");
        ndSrgbClr.setAttribute("val", color);
    }

    /**
     * Counts the chart-group children of the plot area, such as barChart or pie3DChart, to place
     * spPr in setPlotBackgroundColor. The XPath compares qualified names with name(), so it relies
     * on the document writing these elements with the prefix c.
     */
    private int getNumCharts(XmlElement2 ndPlotArea) {
        XmlNodeList ndlsChart = ndPlotArea.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[name() = 'c:areaChart' or name() = 'c:area3DChart' or name() = 'c:barChart' or name() = 'c:bar3DChart' or name() = 'c:bubbleChart' or name() = 'c:doughnutChart' or name() = 'c:lineChart' or name() = 'c:line3DChart' or name() = 'c:ofPieChart' or name() = 'c:pieChart' or name() = 'c:pie3DChart' or name() = 'c:radarChart' or name() = 'c:scatterChart' or name() = 'c:stockChart' or name() = 'c:surfaceChart' or name() = 'c:surface3DChart']");
        // A null node list counts as no matches, so the method returns 0 instead of failing.
        if (ndlsChart == null)
            return 0;
        return ndlsChart.getLength();
    }

    /**
     * Counts the catAx, dateAx, serAx and valAx children of the plot area, relying on the c:
     * prefix in the same way as getNumCharts.
     */
    private int getNumAx(XmlElement2 ndPlotArea) {
        XmlNodeList ndlsAx = ndPlotArea.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "*[name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:serAx' or name() = 'c:valAx']");
        if (ndlsAx == null)
            return 0;
        return ndlsAx.getLength();
    }

    /**
     * Sets where the legend sits, creating the legend if needed; pos goes unchanged into the val
     * attribute of c:legendPos.
     */
    public void setLegendPos(String pos) {

        XmlElement2 ndLegend = getOrCreateLegend();

        XmlElement2 ndLegendPos = (XmlElement2) ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos");
        // legendPos is the first child allowed in c:legend, so a missing one is inserted at index
        // 0.
        if (ndLegendPos == null)
            ndLegendPos = ndLegend.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "legendPos");
        if (ndLegendPos.hasAttribute("val"))
            ndLegendPos.removeAttribute("val");
        ndLegendPos.setAttribute("val", pos);
    }

    /**
     * Returns the chart's c:legend, creating an empty one at its schema position when it is
     * absent. setLegendPos and the legend font setters all use it, so they work on the same
     * element.
     */
    private XmlElement2 getOrCreateLegend() {
        XmlElement2 ndLegend = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legend");
        if (ndLegend == null) {
            // legend follows plotArea in c:chart, which the base of 1 covers, plus the optional
            // title, autoTitleDeleted, pivotFmts, view3D, floor, sideWall and backWall before it.
            // With a title and view3D present, the index is 1 + 2 = 3, after title, view3D and
            // plotArea.
            int indLegend = 1;
            if (ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null)
                indLegend++;
            if (ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:autoTitleDeleted") != null)
                indLegend++;
            if (ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:pivotFmts") != null)
                indLegend++;
            if (ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:view3D") != null)
                indLegend++;
            if (ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:floor") != null)
                indLegend++;
            if (ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:sideWall") != null)
                indLegend++;
            if (ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:backWall") != null)
                indLegend++;

            ndLegend = ndChart.insertElement(indLegend, "http://schemas.openxmlformats.org/drawingml/2006/chart", "legend");
        }
        return ndLegend;
    }

    /**
     * Detaches the chart's legend if there is one; with no legend the call does nothing. A later
     * legend setter creates an empty legend again through getOrCreateLegend.
     */
    public void removeLegend() {
        XmlElement2 ndLegend = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legend");
        if (ndLegend != null) {
            ndLegend.detach();
        }
    }

    /**
     * Sets the legend's Latin font through legend/txPr/p/pPr/defRPr/latin, creating each missing
     * level at its schema position and then replacing the typeface attribute. Other text settings
     * already on these elements are kept.
     */
    public void setLegendFontFace(String fontFace) {
        XmlElement2 ndLegend = getOrCreateLegend();

        XmlElement2 ndTxPr = (XmlElement2) ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (ndTxPr == null) {
            // txPr is the last of these legend children: it comes after legendPos, any number of
            // legendEntry elements, layout, overlay and spPr. For example, legendPos, two
            // legendEntry elements and overlay give indTxPr = 1 + 2 + 1 = 4.
            int indTxPr = 0;
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos") != null)
                indTxPr++;
            indTxPr += getNumChild(ndLegend, "http://schemas.openxmlformats.org/drawingml/2006/chart", "legendEntry");
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout") != null)
                indTxPr++;
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay") != null)
                indTxPr++;
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null)
                indTxPr++;

            ndTxPr = ndLegend.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
            // A new txPr gets bodyPr as its first child at once, because the paragraph index below
            // is counted from after bodyPr.
            ndTxPr.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
        }

        XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
        if (ndP == null) {
            // p comes after the required bodyPr and an optional lstStyle, so the index is 1, or 2
            // when lstStyle is present.
            int indP = 1;
            if (ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null)
                indP++;
            ndP = ndTxPr.insertElement(indP,"http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        }

        XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
        if (ndPPr == null) {
            // pPr must be the first child of a text paragraph, ahead of any runs, hence index 0.
            ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");

        }

        XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
        if (ndDefRPr == null) {
            // defRPr is the last child of pPr. Each test below adds one for an element that may
            // come before it. The bullet settings form groups (colour, size, font, kind) in which
            // only one member can appear, so each else-if chain adds at most one. For example,
            // spcBef, buFont and buNone give indDefRPr = 3.
            int indDefRPr = 0;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null)
                indDefRPr++;

            ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        }

        // we know for sure the font typeface element goes near the end, so find out out far end to put it in
        XmlElement2 ndLatin = (XmlElement2) ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
        if (ndLatin == null) {
            // latin follows ln, one fill, one effect element, highlight, one underline-line
            // element and one underline-fill element in character properties. For example,
            // solidFill and effectLst present give indLatin = 2, so latin goes after them and
            // before any later children.
            int indLatin = 0;
            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectLst") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectDag") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:highlight") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLnTx") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLn") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFillTx") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFill") != null)
                indLatin++;

            ndLatin = ndDefRPr.insertElement(indLatin, "http://schemas.openxmlformats.org/drawingml/2006/main", "latin");
        }
        // typeface is cleared and then written again, so the new font name replaces the old one.
        if (ndLatin.hasAttribute("typeface"))
            ndLatin.removeAttribute("typeface");
        ndLatin.setAttribute("typeface", fontFace);
    }

    /**
     * Sets the legend text size through the sz attribute of legend/txPr/p/pPr/defRPr. It builds
     * the same chain with the same index rules as setLegendFontFace, so the two setters can run in
     * either order and end on one defRPr element.
     */
    public void setLegendFontSize(float pts) {
        XmlElement2 ndLegend = getOrCreateLegend();

        XmlElement2 ndTxPr = (XmlElement2) ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (ndTxPr == null) {
            // Same txPr position as in setLegendFontFace, so both setters find and share this
            // element.
            int indTxPr = 0;
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:legendPos") != null)
                indTxPr++;
            indTxPr += getNumChild(ndLegend, "http://schemas.openxmlformats.org/drawingml/2006/chart", "legendEntry");
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:layout") != null)
                indTxPr++;
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlay") != null)
                indTxPr++;
            if (ndLegend.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null)
                indTxPr++;

            ndTxPr = ndLegend.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
            ndTxPr.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
        }

        XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
        if (ndP == null) {
            int indP = 1;
            if (ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null)
                indP++;
            ndP = ndTxPr.insertElement(indP,"http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        }

        XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
        if (ndPPr == null) {
            ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");

        }

        XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
        if (ndDefRPr == null) {
            int indDefRPr = 0;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null)
                indDefRPr++;

            ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        }

        if (ndDefRPr.hasAttribute("sz"))
            ndDefRPr.removeAttribute("sz");
        // The size is in hundredths of a point, truncated: 9 pt gives 900 and 8.75 pt gives 875.
        ndDefRPr.setAttribute("sz", new Integer((int)(pts * 100)).toString());
    }

    /**
     * Returns the first category, date or value axis in the plot area whose c:axPos val equals
     * axisSide; series axes are never returned. axisSide is joined into the XPath literal, so it
     * should be one of the plain side letters. Callers use the result without a null check, so the
     * requested side must exist.
     */
    private XmlElement2 getAxis(/*@"l", "r", "t", "b"*/ String axisSide) {
        return (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axPos/@val ='"
                    + axisSide + "')]");
    }

    /**
     * Replaces an axis title's text with a single run. It keeps a title element that already
     * exists but discards its earlier rich text or cell reference. The new rich holds bodyPr and
     * one paragraph with a run and no pPr, so font settings made earlier on the title's rich text
     * are lost; call this before the axis title font setters.
     */
    public void setAxisTitle(String/*@"l", "r", "t", "b"*/ axisSide, String axisTitle) {

        XmlElement2 ndAxis = getAxis(axisSide);

        XmlElement2 ndTitle = (XmlElement2) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
        if (ndTitle == null) {
            // title follows axId, scaling and axPos (all required, hence 3) plus the optional
            // delete, majorGridlines and minorGridlines. For example, delete and majorGridlines
            // present give 3 + 2 = 5.
            int indNdTitle = 3;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null)
                indNdTitle++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null)
                indNdTitle++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null)
                indNdTitle++;
            ndTitle = ndAxis.insertElement(indNdTitle, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
        }

        XmlElement2 ndTx = (XmlElement2) ndTitle.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx");
        if (ndTx == null) {
            // tx is the first child of c:title, so it goes in at index 0.
            ndTx = ndTitle.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
        }

        XmlElement2 ndRich = (XmlElement2) ndTx.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:rich");
        // rich and strRef are alternatives inside tx; both are removed so that the new rich
        // becomes the only text source.
        if (ndRich != null) {
            ndRich.detach();
        }

        XmlNode ndStrRef = ndTx.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:strRef");
        if (ndStrRef != null) {
            ndStrRef.remove();
        }

        // Inserted at 0 because tx has no text source left at this point; its children are
        // appended in schema order.
        ndRich = ndTx.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
        ndRich.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
        XmlElement2 ndT = ndRich.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "p").appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "r").appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "t");
        ndT.setText(axisTitle);
    }

    /**
     * Sets the axis title's Latin font, creating title, tx, rich and the paragraph chain when
     * missing. Unlike setAxisTitle it keeps any existing rich text, so calling it after
     * setAxisTitle styles the title set there.
     */
    public void setAxisTitleFontFace(String axisSide, String fontFace) {
        XmlElement2 ndAxis = getAxis(axisSide);

        XmlElement2 ndTitle = (XmlElement2) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
        if (ndTitle == null) {
            int indNdTitle = 3;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null)
                indNdTitle++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null)
                indNdTitle++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null)
                indNdTitle++;
            ndTitle = ndAxis.insertElement(indNdTitle, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
        }

        XmlElement2 ndTx = (XmlElement2) ndTitle.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx");
        if (ndTx == null) {
            ndTx = ndTitle.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
        }

        XmlElement2 ndRich = (XmlElement2) ndTx.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:rich");
        // An existing rich is reused with its runs; a missing one is created at index 0 of tx.
        if (ndRich == null) {
            ndRich = ndTx.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
        }

        XmlElement2 ndP = (XmlElement2) ndRich.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
        if (ndP == null) {
            // The paragraph goes after bodyPr and an optional lstStyle, the same rule as for
            // legend text.
            int indP = 1;
            if (ndRich.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null)
                indP++;
            ndP = ndRich.insertElement(indP,"http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        }

        XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
        if (ndPPr == null) {
            ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
        }

        XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
        if (ndDefRPr == null) {
            int indDefRPr = 0;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null)
                indDefRPr++;

            ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        }

        // we know for sure the font typeface element goes near the end, so find out out far end to put it in
        XmlElement2 ndLatin = (XmlElement2) ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
        if (ndLatin == null) {
            int indLatin = 0;
            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectLst") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectDag") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:highlight") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLnTx") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLn") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFillTx") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFill") != null)
                indLatin++;

            ndLatin = ndDefRPr.insertElement(indLatin, "http://schemas.openxmlformats.org/drawingml/2006/main", "latin");
        }
        if (ndLatin.hasAttribute("typeface"))
            ndLatin.removeAttribute("typeface");
        ndLatin.setAttribute("typeface", fontFace);
    }

    /**
     * Builds the same chain as setAxisTitleFontFace and ends with the sz attribute of defRPr, so
     * the title's face and size land on one defRPr when both are set.
     */
    public void setAxisTitleFontSize(String axisSide, float fontPts) {
        XmlElement2 ndAxis = getAxis(axisSide);

        XmlElement2 ndTitle = (XmlElement2) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
        if (ndTitle == null) {
            int indNdTitle = 3;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null)
                indNdTitle++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null)
                indNdTitle++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null)
                indNdTitle++;
            ndTitle = ndAxis.insertElement(indNdTitle, "http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
        }

        XmlElement2 ndTx = (XmlElement2) ndTitle.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx");
        if (ndTx == null) {
            ndTx = ndTitle.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
        }

        XmlElement2 ndRich = (XmlElement2) ndTx.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:rich");
        if (ndRich == null) {
            ndRich = ndTx.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
        }

        XmlElement2 ndP = (XmlElement2) ndRich.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
        if (ndP == null) {
            int indP = 1;
            if (ndRich.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null)
                indP++;
            ndP = ndRich.insertElement(indP,"http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        }

        XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
        if (ndPPr == null) {
            ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
        }

        XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
        if (ndDefRPr == null) {
            int indDefRPr = 0;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null)
                indDefRPr++;

            ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        }

        if (ndDefRPr.hasAttribute("sz"))
            ndDefRPr.removeAttribute("sz");
        // 14 pt becomes 1400; anything finer than a hundredth of a point is truncated.
        ndDefRPr.setAttribute("sz", new Integer((int)(fontPts * 100)).toString());
    }

    /**
     * Sets the number format shown on an axis by writing formatCode on c:numFmt, creating the
     * element at its schema position when missing. Other attributes of an existing numFmt are left
     * as they are.
     */
    public void setAxisFormatCode(String axisSide, String formatCode) {
        XmlElement2 ndAxis = getAxis(axisSide);

        // The ./ prefix makes this a direct-child lookup on the axis, the same as the bare names
        // used elsewhere.
        XmlElement2 ndNumFmt = (XmlElement2) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numFmt");
        if (ndNumFmt == null) {
            // numFmt follows the three required axis children and the optional delete,
            // majorGridlines, minorGridlines and title. For example, delete and title present give
            // 3 + 2 = 5.
            int indNumFmt = 3;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null)
                indNumFmt++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null)
                indNumFmt++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null)
                indNumFmt++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null)
                indNumFmt++;

            ndNumFmt = ndAxis.insertElement(indNumFmt, "http://schemas.openxmlformats.org/drawingml/2006/chart", "numFmt");
        }
        if (ndNumFmt.hasAttribute("formatCode"))
            ndNumFmt.removeAttribute("formatCode");
        ndNumFmt.setAttribute("formatCode", formatCode);
    }

    /**
     * Sets the font face of the axis tick labels through axis/txPr/p/pPr/defRPr/latin. These are
     * the axis's own text properties, separate from the axis title that setAxisTitleFontFace
     * styles.
     */
    public void setAxisFontFace(String axisSide, String fontFace) {
        XmlElement2 ndAxis = getAxis(axisSide);

        XmlElement2 ndTxPr = (XmlElement2) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (ndTxPr == null) {
            // txPr follows the three required children and up to nine optional ones tested here,
            // from delete through spPr. For example, majorGridlines, numFmt, majorTickMark and
            // tickLblPos present give 3 + 4 = 7.
            int indTxPr = 3;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null)
                indTxPr++;

            ndTxPr = ndAxis.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
            // bodyPr is added first so that the paragraph index, which starts at 1, lands after
            // it.
            ndTxPr.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
        }

        XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
        if (ndP == null) {
            int indP = 1;
            if (ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null)
                indP++;
            ndP = ndTxPr.insertElement(indP,"http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        }

        XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
        if (ndPPr == null) {
            ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");

        }

        XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
        if (ndDefRPr == null) {
            int indDefRPr = 0;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null)
                indDefRPr++;

            ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        }

        // we know for sure the font typeface element goes near the end, so find out out far end to put it in
        XmlElement2 ndLatin = (XmlElement2) ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:latin");
        if (ndLatin == null) {
            int indLatin = 0;
            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:noFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:gradFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:blipFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pattFill") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:grpFill") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectLst") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:effectDag") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:highlight") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLnTx") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uLn") != null)
                indLatin++;

            if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFillTx") != null)
                indLatin++;
            else if (ndDefRPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:uFill") != null)
                indLatin++;

            ndLatin = ndDefRPr.insertElement(indLatin, "http://schemas.openxmlformats.org/drawingml/2006/main", "latin");
        }
        if (ndLatin.hasAttribute("typeface"))
            ndLatin.removeAttribute("typeface");
        ndLatin.setAttribute("typeface", fontFace);
    }

    public void setAxisFontColor(String axisSide, String color) {

    }

    /**
     * Sets the tick-label text size on the axis's txPr with the same element chain and positions
     * as setAxisFontFace, finishing with the sz attribute in hundredths of a point.
     */
    public void setAxisFontSize(String axisSide, float pts) {
        XmlElement2 ndAxis = getAxis(axisSide);

        XmlElement2 ndTxPr = (XmlElement2) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (ndTxPr == null) {
            int indTxPr = 3;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos") != null)
                indTxPr++;
            if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr") != null)
                indTxPr++;

            ndTxPr = ndAxis.insertElement(indTxPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "txPr");
            ndTxPr.appendElement("http://schemas.openxmlformats.org/drawingml/2006/main", "bodyPr");
        }

        XmlElement2 ndP = (XmlElement2) ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:p");
        if (ndP == null) {
            int indP = 1;
            if (ndTxPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lstStyle") != null)
                indP++;
            ndP = ndTxPr.insertElement(indP,"http://schemas.openxmlformats.org/drawingml/2006/main", "p");
        }

        XmlElement2 ndPPr = (XmlElement2) ndP.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:pPr");
        if (ndPPr == null) {
            ndPPr = ndP.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "pPr");
        }

        XmlElement2 ndDefRPr = (XmlElement2) ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:defRPr");
        if (ndDefRPr == null) {
            int indDefRPr = 0;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:lnSpc") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcBef") != null)
                indDefRPr++;
            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:spcAft") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClrTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buClr") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPct") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buSzPts") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFontTx") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buFont") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buNone") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buAutoNum") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buChar") != null)
                indDefRPr++;
            else if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:buBlip") != null)
                indDefRPr++;

            if (ndPPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:tabLst") != null)
                indDefRPr++;

            ndDefRPr = ndPPr.insertElement(indDefRPr, "http://schemas.openxmlformats.org/drawingml/2006/main", "defRPr");
        }

        if (ndDefRPr.hasAttribute("sz"))
            ndDefRPr.removeAttribute("sz");
        // For example, 7.5 pt is written as 750.
        ndDefRPr.setAttribute("sz", new Integer((int)(pts * 100)).toString());
    }


    /**
     * Option holder for setAxisScale. Fields stay null until their setter runs, and setAxisScale
     * writes only the non-null ones, so an unset field leaves that part of the axis untouched.
     */
    public static class ScaleSettings {
        private Double majorInc;
        private Double minorInc;
        private Double minNum;
        private Double maxNum;
        private Date minDate;
        private Date maxDate;
        private String majorIncDateUnit;
        private String minorIncDateUnit;

        public Double getMajorInc() {
            return majorInc;
        }

        /**
         * The primitive argument is autoboxed into the Double field; once set, no setter here
         * turns a value back to null.
         */
        public void setMajorInc(double majorInc) {
            this.majorInc = majorInc;
        }

        public Double getMinorInc() {
            return minorInc;
        }

        public void setMinorInc(double minorInc) {
            this.minorInc = minorInc;
        }

        public Double getMinNum() {
            return minNum;
        }

        public void setMinNum(double minNum) {
            this.minNum = minNum;
        }

        public Double getMaxNum() {
            return maxNum;
        }

        public void setMaxNum(double maxNum) {
            this.maxNum = maxNum;
        }

        public Date getMinDate() {
            return minDate;
        }

        /**
         * The Date reference is stored as passed; setAxisScale turns it into a serial number when
         * it writes the bound.
         */
        public void setMinDate(Date minDate) {
            this.minDate = minDate;
        }

        public Date getMaxDate() {
            return maxDate;
        }

        public void setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
        }

        /**
         * The unit strings are written as given into the majorTimeUnit and minorTimeUnit val
         * attributes, and are used only when the matching increment is also set.
         */
        public String getMajorIncDateUnit() {
            return majorIncDateUnit;
        }

        public void setMajorIncDateUnit(String majorIncDateUnit) {
            this.majorIncDateUnit = majorIncDateUnit;
        }

        public String getMinorIncDateUnit() {
            return minorIncDateUnit;
        }

        public void setMinorIncDateUnit(String minorIncDateUnit) {
            this.minorIncDateUnit = minorIncDateUnit;
        }
    }

    /**
     * Each non-null setting writes one element; min and max reuse an existing one. minNum and minDate
     * both write the min element, and maxNum and maxDate the max element. The axis must already have
     * scaling.
     */
    public void setAxisScale(String axisSide, ScaleSettings scale) {
        // The side must match an existing category, date or value axis, because getAxis returns
        // its result unchecked.
        XmlElement2 ndAxis = getAxis(axisSide);

        XmlElement2 ndScaling = (XmlElement2) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling");

        // Numeric bounds are written first and date bounds after them. getOrCreateScaleBound
        // clears val each time, so a minDate set together with minNum wins: with minNum 0 and a
        // minDate both set, c:min ends up holding only the date's serial number.
        if (scale.getMinNum() != null) {
            XmlElement2 ndMin = getOrCreateScaleBound(ndScaling, "min");
            // Double's toString form is written, so a bound of 5 appears as 5.0.
            ndMin.setAttribute("val", scale.getMinNum().toString());
        }

        if (scale.getMaxNum() != null) {
            XmlElement2 ndMax = getOrCreateScaleBound(ndScaling, "max");
            ndMax.setAttribute("val", scale.getMaxNum().toString());
        }

        if (scale.getMinDate() != null) {
            XmlElement2 ndMin = getOrCreateScaleBound(ndScaling, "min");
            // The date becomes the serial number returned by ValueFormatter.toSerialNumber,
            // printed with Double.toString.
            ndMin.setAttribute("val", Double.toString(ValueFormatter.toSerialNumber(scale.getMinDate())));
        }

        if (scale.getMaxDate() != null) {
            XmlElement2 ndMax = getOrCreateScaleBound(ndScaling, "max");
            ndMax.setAttribute("val", Double.toString(ValueFormatter.toSerialNumber(scale.getMaxDate())));
        }

        // majorUnit is appended after the axis's last child rather than inserted at a counted
        // position, and each call with majorInc set appends a new element.
        if (scale.getMajorInc() != null) {
            XmlElement2 ndMajorUnit = ndAxis.appendElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorUnit");
            ndMajorUnit.setAttribute("val", Double.toString(scale.getMajorInc()));

            // The time unit is written only together with majorInc, and it is appended straight
            // after the new majorUnit.
            if (scale.getMajorIncDateUnit() != null) {
                XmlElement2 ndMajorTimeUnit = ndAxis.appendElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorTimeUnit");
                ndMajorTimeUnit.setAttribute("val", scale.getMajorIncDateUnit());
            }
        }

        if (scale.getMinorInc() != null) {
            XmlElement2 ndMinorUnit = ndAxis.appendElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "minorUnit");
            ndMinorUnit.setAttribute("val", Double.toString(scale.getMinorInc()));

            if (scale.getMinorIncDateUnit() != null) {
                XmlElement2 ndMinorTimeUnit = ndAxis.appendElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "minorTimeUnit");
                ndMinorTimeUnit.setAttribute("val", scale.getMinorIncDateUnit());
            }
        }
    }

    /**
     * Change the gridlines shown for an axis.
     * @param axisSide "l", "r", "t", "b"
     * @param isMajorGridlineOn true to show the major gridlines
     * @param isMinorGridlineOn true to show the minor gridlines
     */
    public void setGridLinesOnOff(String axisSide, boolean isMajorGridlineOn, boolean isMinorGridlineOn) {
        // Looks up the axis for axisSide, then handles major and minor gridlines separately: each
        // is created at its schema position when requested and missing, or removed when not
        // requested. A gridline element that is requested and already present is kept as it is,
        // including its spPr.
        XmlElement2 ndAxis = getAxis(axisSide);

        XmlNode ndMajorGridlines = ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
        if (isMajorGridlineOn) {
            if (ndMajorGridlines == null) {
                // majorGridlines follows axId, scaling, the optional delete and axPos, so it goes
                // in at 3, or at 4 when delete is present.
                int indMajorGridlines = ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") == null ? 3 : 4;
                ndAxis.insertElement(indMajorGridlines, "http://schemas.openxmlformats.org/drawingml/2006/chart", "majorGridlines");
            }
        } else {
            // When gridlines are turned off, only an existing element needs removing; a missing
            // one needs nothing.
            if (ndMajorGridlines != null)
                ndMajorGridlines.remove();
        }

        XmlNode ndMinorGridlines = ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
        if (isMinorGridlineOn) {
            if (ndMinorGridlines == null) {
                int indMinorGridlines = 3;
                if (ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete") != null)
                    indMinorGridlines++;
                // By this point the major gridlines exist exactly when isMajorGridlineOn is true,
                // so the flag can stand in for a lookup. For example, delete present and major
                // gridlines on give 3 + 1 + 1 = 5.
                if (isMajorGridlineOn)
                    indMinorGridlines++;

                ndAxis.insertElement(indMinorGridlines, "http://schemas.openxmlformats.org/drawingml/2006/chart", "minorGridlines");
            }
        } else {
            if (ndMinorGridlines != null)
                ndMinorGridlines.remove();
        }
    }

    /**
     * Change a series' line color.
     * @param serNum the series order number
     * @param lineColor the RGB color value
     */
    public void setSeriesLineColor(int serNum, String lineColor) {
        // Finds the series by its c:order value anywhere in the document, because the // path
        // starts at the root rather than at ndChart. The first match is used, and one must exist.
        // serNum is the order value, not the position in the list.
        XmlElement2 ndSer = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:ser[c:order/@val='" + serNum + "']");

        XmlElement2 ndSpPr = (XmlElement2) ndSer.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (ndSpPr == null) {
            // spPr follows idx, order and an optional tx in a series, so it goes in at 2, or at 3
            // when tx exists.
            int indSpPr = ndSer.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx") == null ? 2 : 3;
            ndSpPr = ndSer.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        }

        XmlElement2 ndLn = (XmlElement2) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
        if (ndLn == null) {
            int indNdLn = 0;
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null)
                indNdLn++;

            // The two geometry kinds are alternatives, so either one adds a single position.
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null
                    || ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null)
                indNdLn++;

            // These are the alternative fill elements. The loop stops at the first one found, so
            // it adds at most one position. For example, with no xfrm but prstGeom and noFill
            // present, indNdLn is 2.
            String[] EG_FillProperties = {"noFill", "solidFill", "gradFill", "blipFill", "pattFill", "grpFill"};
            for (int fillPri = 0; fillPri < EG_FillProperties.length; fillPri++) {
                if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:" + EG_FillProperties[fillPri]) != null) {
                    indNdLn++;
                    break;
                }
            }

            ndLn = ndSpPr.insertElement(indNdLn, "http://schemas.openxmlformats.org/drawingml/2006/main", "ln");
        }

        // Inside ln the fill comes first, so solidFill is inserted at index 0.
        XmlElement2 ndSolidFill = (XmlElement2) ndLn.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
        if (ndSolidFill == null) {
            ndSolidFill = ndLn.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
        }

        XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
        if (ndSrgbClr == null) {
            ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
        }
        if (ndSrgbClr.hasAttribute("val"))
            ndSrgbClr.removeAttribute("val");
        ndSrgbClr.setAttribute("val", lineColor);
    }

    /** Sets a series fill color. */
    public void setSeriesFillColor(int serNum, String fillColor) {
        // Sets the fill colour of the series whose c:order val equals serNum, at
        // ser/spPr/solidFill/srgbClr. The series lookup and the spPr placement are the same as in
        // setSeriesLineColor.
        XmlElement2 ndSer = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "//c:ser[c:order/@val='" + serNum + "']");

        XmlElement2 ndSpPr = (XmlElement2) ndSer.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (ndSpPr == null) {
            int indSpPr = ndSer.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tx") == null ? 2 : 3;
            ndSpPr = ndSer.insertElement(indSpPr, "http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
        }

        XmlElement2 ndSolidFill = (XmlElement2) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing", "a:solidFill");
        if (ndSolidFill == null) {
            int indNdSolidFill = 0;
            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm") != null)
                indNdSolidFill++;

            if (ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:custGeom") != null
                    || ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom") != null)
                indNdSolidFill++;

            // solidFill goes after xfrm and one geometry element and before any ln: with prstGeom
            // and an ln present, it is inserted at 1 and ln moves to 2.
            ndSolidFill = ndSpPr.insertElement(indNdSolidFill, "http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
        }

        XmlElement2 ndSrgbClr = (XmlElement2) ndSolidFill.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
        if (ndSrgbClr == null) {
            ndSrgbClr = ndSolidFill.insertElement(0, "http://schemas.openxmlformats.org/drawingml/2006/main", "a:srgbClr");
        }
        if (ndSrgbClr.hasAttribute("val"))
            ndSrgbClr.removeAttribute("val");
        ndSrgbClr.setAttribute("val", fillColor);
    }

    /**
     * Sets up the data labels of one chart group. It picks the first group of the element named
     * for chartBaseType whose second axis lies on axSide (pie and doughnut skip that test) and
     * whose bar direction fits column or bar. It then creates or updates c:dLbls with position,
     * shown fields and separator. chartSubtype is used only in the log message.
     */
    public void setDataLabels(String chartBaseType, String chartSubtype, String axSide, DataLabelSettings labelSettings) {
        // ChartXmlBuilder.chartElementName supplies the local element name searched for under the
        // plot area.
        String chartNodeName = ChartXmlBuilder.chartElementName(chartBaseType);

        XmlElement2 ndGraph = null;
        // Every plot-area group with that element name is a candidate, taken in document order.
        XmlNodeList ndlsCharts = ndChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/c:" + chartNodeName);
        Iterator it = ndlsCharts.iterator();
        while (it.hasNext()) {
            XmlElement2 ndGraphOn = (XmlElement2) it.next();

            boolean axSideMatches;
            // Pie and doughnut groups have no axes, so any such group matches whatever axSide is given.
            if ("pie".equals(chartBaseType) || "doughnutChart".equals(chartNodeName)) {
                axSideMatches = true;
            } else {
                // The second c:axId of the group names the axis whose position is compared with
                // axSide.
                XmlElement2 ndAxId = (XmlElement2) ndGraphOn.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
                String axId = ndAxId.getAttribute("val");

                // The referenced axis is found by matching its own c:axId val among the catAx,
                // dateAx and valAx children.
                XmlElement2 ndAx = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                        "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val = '" + axId + "')]");
                XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");

                // axSide is compared with the axPos val of that axis, for example l or b.
                axSideMatches = axSide.equals(ndAxPos.getAttribute("val"));
            }

            boolean subtypeMatches = true;
            // Only bar groups check direction: a column request needs barDir col, and any other
            // base type matches a bar group whose barDir is not col.
            if ("barChart".equals(chartNodeName)) {
                XmlElement2 ndBarDir = (XmlElement2) ndGraphOn.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
                String barDir = ndBarDir.getAttribute("val");
                if ("column".equals(chartBaseType)) {
                    subtypeMatches = "col".equals(barDir);
                } else {
                    subtypeMatches = !"col".equals(barDir);
                }
            }

            // The loop stops at the first group that passes both checks, so later matching groups
            // are left unchanged.
            if (axSideMatches && subtypeMatches) {
                ndGraph = ndGraphOn;
                break;
            }
        }
        Diagnostics.trap(ndGraph == null);
        // The message gives the type, subtype and side for which no group was found.
        if (ndGraph == null)
            log.fatal("Found no matching chart type, subtype, side to set data labels. " +
            "Looking for " + chartBaseType + ", " + chartSubtype + ", " + axSide + ".");

        XmlElement2 ndDLbls = (XmlElement2) ndGraph.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls");
        if (ndDLbls == null) {
            // dLbls comes after the group's leading settings and all its ser elements, which
            // differ by group kind; other kinds keep index 0. For example, a barChart with
            // grouping, varyColors and three series gives 1 + 1 + 1 + 3 = 6.
            int indDlbls = 0;
            if ("areaChart".equals(chartNodeName)) {
                if (ndGraph.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null)
                    indDlbls++;
                if (ndGraph.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null)
                    indDlbls++;
                indDlbls += getNumChild(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
            } else if ("barChart".equals(chartNodeName)) {
                indDlbls = 1;  // barDir
                if (ndGraph.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null)
                    indDlbls++;
                if (ndGraph.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null)
                    indDlbls++;
                indDlbls += getNumChild(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
            } else if ("pieChart".equals(chartNodeName) || "doughnutChart".equals(chartNodeName)) {
                if (ndGraph.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null)
                    indDlbls++;
                indDlbls += getNumChild(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
            } else if ("lineChart".equals(chartNodeName) || "scatterChart".equals(chartNodeName)) {
                indDlbls = 1; // grouping or scatterStyle
                if (ndGraph.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null)
                    indDlbls++;
                indDlbls += getNumChild(ndGraph, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
            }

            ndDLbls = ndGraph.insertElement(indDlbls, "http://schemas.openxmlformats.org/drawingml/2006/chart", "dLbls");
        }

        XmlElement2 ndDLblPos = (XmlElement2) ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLblPos");
        if (ndDLblPos == null) {
            // dLblPos follows any dLbl entries and the numFmt, spPr and txPr children, so their
            // count is its index. For example, one dLbl and a numFmt put it at 2.
            ndDLblPos = ndDLbls.insertElement(getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr"}), "http://schemas.openxmlformats.org/drawingml/2006/chart", "dLblPos");
        }
        if (ndDLblPos.hasAttribute("val"))
            ndDLblPos.removeAttribute("val");
        ndDLblPos.setAttribute("val", labelSettings.getLabelPos());

        XmlElement2 ndShowVal = (XmlElement2) ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
        if (ndShowVal == null) {
            // showVal also follows dLblPos and an optional showLegendKey. For example, numFmt, the
            // dLblPos just written and showLegendKey give 2 + 1 = 3.
            int indShowVal = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos"});
            if (ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null)
                indShowVal++;

            ndShowVal = ndDLbls.insertElement(indShowVal, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showVal");
        }
        if (ndShowVal.hasAttribute("val"))
            ndShowVal.removeAttribute("val");
        // The boolean is written as 1 or 0.
        ndShowVal.setAttribute("val", labelSettings.isShowVal() ? "1" : "0");

        XmlElement2 ndShowCatName = (XmlElement2) ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
        if (ndShowCatName == null) {
            int indShowCatName = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos", "showVal"});
            if (ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null)
                indShowCatName++;

            ndShowCatName = ndDLbls.insertElement(indShowCatName, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showCatName");
        }
        if (ndShowCatName.hasAttribute("val"))
            ndShowCatName.removeAttribute("val");
        ndShowCatName.setAttribute("val", labelSettings.isShowCategory() ? "1" : "0");

        XmlElement2 ndShowPercent = (XmlElement2) ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
        if (ndShowPercent == null) {
            // showPercent comes after showSerName in the schema, so showSerName is part of this
            // count. On a fresh dLbls, dLblPos, showVal and showCatName put showPercent at 3;
            // showSerName is then also inserted at 3, ahead of it, which gives the schema order.
            int indShowPercent = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos", "showVal", "showCatName", "showSerName"});
            if (ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null)
                indShowPercent++;

            ndShowPercent = ndDLbls.insertElement(indShowPercent, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showPercent");
        }
        if (ndShowPercent.hasAttribute("val"))
            ndShowPercent.removeAttribute("val");
        ndShowPercent.setAttribute("val", labelSettings.isShowPercent() ? "1" : "0");

        XmlElement2 ndShowSerName = (XmlElement2) ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
        if (ndShowSerName == null) {
            int indShowSerName = getNumChildren(ndDLbls, new String[]{"dLbl", "numFmt", "spPr", "txPr", "dLblPos", "showVal", "showCatName"});
            if (ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showLegendKey") != null)
                indShowSerName++;

            ndShowSerName = ndDLbls.insertElement(indShowSerName, "http://schemas.openxmlformats.org/drawingml/2006/chart", "showSerName");
        }
        if (ndShowSerName.hasAttribute("val"))
            ndShowSerName.removeAttribute("val");
        ndShowSerName.setAttribute("val", labelSettings.isShowSeries() ? "1" : "0");

        XmlElement2 ndSeparator = (XmlElement2) ndDLbls.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:separator");
        if (ndSeparator == null) {
            // A missing separator is appended as the last child; setContent then writes the
            // separator string from the settings as its content.
            ndSeparator = ndDLbls.appendElement("http://schemas.openxmlformats.org/drawingml/2006/chart", "separator");
        }
        ndSeparator.setContent(labelSettings.getSeparator());
    }

    /**
     * Sets the gap between bars in the first barChart group whose second axis sits on axSide and
     * whose direction matches chartBaseType, where column means barDir col. gapWidthPercentage is
     * written as given into the val attribute.
     */
    public void setBarGapWidth(String chartBaseType, String axSide, String gapWidthPercentage) {

        XmlElement2 ndBarChart = null;
        XmlNodeList ndlsCharts = ndChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/c:barChart");
        Iterator it = ndlsCharts.iterator();
        while (it.hasNext()) {
            XmlElement2 ndGraphOn = (XmlElement2) it.next();

            // Each barChart candidate is expected to reference two axes; the axPos of the second
            // one decides the side.
            XmlElement2 ndAxId = (XmlElement2) ndGraphOn.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String axId = ndAxId.getAttribute("val");

            XmlElement2 ndAx = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                            "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val = '" + axId + "')]");
            XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");

            boolean axSideMatches = axSide.equals(ndAxPos.getAttribute("val"));

            boolean subtypeMatches = true;
            XmlElement2 ndBarDir = (XmlElement2) ndGraphOn.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
            String barDir = ndBarDir.getAttribute("val");
            if ("column".equals(chartBaseType)) {
                subtypeMatches = "col".equals(barDir);
            } else {
                subtypeMatches = !"col".equals(barDir);
            }

            if (axSideMatches && subtypeMatches) {
                ndBarChart = ndGraphOn;
                break;
            }
        }

        // A matching group is required, because ndBarChart is used here directly and stays null
        // when the loop finds none.
        XmlElement2 ndGapWidth = (XmlElement2) ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth");
        // gapWidth follows barDir (the base of 1), the optional grouping and varyColors, every ser
        // and an optional dLbls. For example, grouping, two series and dLbls give 1 + 1 + 2 + 1 =
        // 5.
        if (ndGapWidth == null) {
            int indGapWidth = 1;  // barDir
            if (ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null)
                indGapWidth++;
            if (ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null)
                indGapWidth++;
            indGapWidth += getNumChild(ndBarChart, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
            if (ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls") != null)
                indGapWidth++;

            ndGapWidth = ndBarChart.insertElement(indGapWidth, "http://schemas.openxmlformats.org/drawingml/2006/chart", "gapWidth");
        }
        if (ndGapWidth.hasAttribute("val"))
            ndGapWidth.removeAttribute("val");
        ndGapWidth.setAttribute("val", gapWidthPercentage);
    }

    /**
     * Sets bar overlap on the matching barChart group, using the same group search as
     * setBarGapWidth; overlap is written unchanged into val.
     */
    public void setBarOverlap(String chartBaseType, String axSide, String overlap) {

        XmlElement2 ndBarChart = null;
        XmlNodeList ndlsCharts = ndChart.selectNodes("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:plotArea/c:barChart");
        Iterator it = ndlsCharts.iterator();
        while (it.hasNext()) {
            XmlElement2 ndGraphOn = (XmlElement2) it.next();

            XmlElement2 ndAxId = (XmlElement2) ndGraphOn.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId[2]");
            String axId = ndAxId.getAttribute("val");

            XmlElement2 ndAx = (XmlElement2) ndChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart",
                    "c:plotArea/*[(name() = 'c:catAx' or name() = 'c:dateAx' or name() = 'c:valAx') and (./c:axId/@val = '" + axId + "')]");
            XmlElement2 ndAxPos = (XmlElement2) ndAx.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");

            boolean axSideMatches = axSide.equals(ndAxPos.getAttribute("val"));

            boolean subtypeMatches = true;
            XmlElement2 ndBarDir = (XmlElement2) ndGraphOn.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:barDir");
            String barDir = ndBarDir.getAttribute("val");
            if ("column".equals(chartBaseType)) {
                subtypeMatches = "col".equals(barDir);
            } else {
                subtypeMatches = !"col".equals(barDir);
            }

            if (axSideMatches && subtypeMatches) {
                ndBarChart = ndGraphOn;
                break;
            }
        }

        XmlElement2 ndOverlap = (XmlElement2) ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:overlap");
        // overlap sits one slot after gapWidth, so the count adds one when gapWidth is present.
        // For example, grouping, varyColors, three series and gapWidth give 1 + 1 + 1 + 3 + 1 = 7.
        if (ndOverlap == null) {
            int indOverlap = 1;  // barDir
            if (ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:grouping") != null)
                indOverlap++;
            if (ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:varyColors") != null)
                indOverlap++;
            indOverlap += getNumChild(ndBarChart, "http://schemas.openxmlformats.org/drawingml/2006/chart", "ser");
            if (ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbls") != null)
                indOverlap++;
            if (ndBarChart.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:gapWidth") != null)
                indOverlap++;

            ndOverlap = ndBarChart.insertElement(indOverlap, "http://schemas.openxmlformats.org/drawingml/2006/chart", "overlap");
        }
        if (ndOverlap.hasAttribute("val"))
            ndOverlap.removeAttribute("val");
        ndOverlap.setAttribute("val", overlap);
    }

    /**
     * Counts direct children with the given namespace and local name by binding the prefix ns to
     * childUri for the query; a null node list counts as 0. It is used for repeating elements such
     * as ser and legendEntry, whose number shifts the later positions.
     */
    private int getNumChild(XmlElement2 ndParent, String childUri, String childName) {
        XmlNodeList ndlsSer = ndParent.selectNodes("ns", childUri, "ns:"+childName);
        if (ndlsSer == null)
            return 0;
        return ndlsSer.getLength();
    }

    /**
     * Adds up getNumChild over several local names, always in the chart namespace, to give the
     * insert index after a run of optional siblings. For example, the names dLbl, numFmt and spPr
     * against a dLbls holding two dLbl and one spPr give 3.
     */
    private int getNumChildren(XmlElement2 ndParent, String[] childNames) {
        int num = 0;
        for (int i = 0; i < childNames.length; i++)
            num += getNumChild(ndParent, "http://schemas.openxmlformats.org/drawingml/2006/chart", childNames[i]);
        return num;
    }

    /**
     * The c:min or c:max of a scaling, created after logBase, orientation and (for min) max when
     * missing, with its old value removed.
     */
    private XmlElement2 getOrCreateScaleBound(XmlElement2 ndScaling, String bound) {
        XmlElement2 ndBound = (XmlElement2) ndScaling.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:" + bound);
        if (ndBound == null) {
            // scaling orders its children logBase, orientation, max, min, so min counts all three
            // and max counts the first two. For example, with orientation and max present, a new
            // min goes in at 2.
            int indBound = getNumChildren(ndScaling, "min".equals(bound) ? new String[]{"logBase", "orientation", "max"} : new String[]{"logBase", "orientation"});
            ndBound = ndScaling.insertElement(indBound, "http://schemas.openxmlformats.org/drawingml/2006/chart", bound);
        }
        // The old val is removed here, so the caller's setAttribute writes a fresh value.
        if (ndBound.hasAttribute("val"))
            ndBound.removeAttribute("val");
        return ndBound;
    }

    public void turnOffDataLabels(String chartBaseType, String chartSubtype, String axSide) {

    }

    /**
     * Option holder for setDataLabels. Each field maps onto one dLbls child: labelPos to dLblPos,
     * showCategory to showCatName, showSeries to showSerName, and the rest to elements of the same
     * name. The booleans default to false, so flags that are never set are written as 0.
     */
    public static class DataLabelSettings {

        /**
         * Written unchanged as the val of c:dLblPos.
         */
        private String labelPos;
        private boolean showVal;
        private boolean showCategory;
        private boolean showPercent;
        private boolean showSeries;
        /**
         * Text that setDataLabels places as the content of c:separator.
         */
        private String separator;

        public String getLabelPos() {
            return labelPos;
        }

        public void setLabelPos(String labelPos) {
            this.labelPos = labelPos;
        }

        public boolean isShowVal() {
            return showVal;
        }

        public void setShowVal(boolean showVal) {
            this.showVal = showVal;
        }

        public boolean isShowCategory() {
            return showCategory;
        }

        public void setShowCategory(boolean showCategory) {
            this.showCategory = showCategory;
        }

        public boolean isShowPercent() {
            return showPercent;
        }

        public void setShowPercent(boolean showPercent) {
            this.showPercent = showPercent;
        }

        public boolean isShowSeries() {
            return showSeries;
        }

        public void setShowSeries(boolean showSeries) {
            this.showSeries = showSeries;
        }

        public String getSeparator() {
            return separator;
        }

        public void setSeparator(String separator) {
            this.separator = separator;
        }
    }
}
