package net.evsavo.format;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HSLColor;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.util.Units;
import net.evsavo.util.ValueFormatter;

/**
 * Builds XML for charts in chart generation and processing system.
 */
public class ChartXmlBuilder {
    public static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    public static final String CHART_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/chartDrawing";
    public static final String WORDPROCESSING_DRAWING_NS = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";

    public static final String centerLabelPos = "ctr";

    private static Map displayUnitValues;
    private static SimpleDateFormat dateFormat;

    private static class ChartInfo {
        private XmlElement2 chartElement;
        private List<SeriesInfo> series;
        private int count;

        private ChartInfo(XmlElement2 chartElement) {
            this.chartElement = chartElement;
            series = new ArrayList<SeriesInfo>();
        }
    }

    private abstract static class AxisSetFactory {
        private static HashMap factories;

        static {
            // Area, bar and line charts share one category factory instance, and scatter and
            // bubble share another. The keys are chart element local names.
            factories = new HashMap();
            CategoryAxisSetFactory xyCatAxisSetFactory = new CategoryAxisSetFactory();
            factories.put("areaChart", xyCatAxisSetFactory);
            factories.put("barChart", xyCatAxisSetFactory);
            factories.put("lineChart", xyCatAxisSetFactory);
            ScatterAxisSetFactory scatterAxisSetFactory = new ScatterAxisSetFactory();
            factories.put("scatterChart", scatterAxisSetFactory);
            factories.put("bubbleChart", scatterAxisSetFactory);
        }

        public static AxisSet forGraphType(String graphMainType) {
            if (!factories.containsKey(graphMainType))
                return null;
            // Returns null for any graph type without a registered factory. Otherwise it returns
            // whatever the factory's isEnabled produces.
            return ((AxisSetFactory) factories.get(graphMainType)).isEnabled();
        }

        protected abstract AxisSet isEnabled();
    }

    private abstract static class AxisSet {
        private boolean enabled;

        public void setEnabled(boolean enabledValue) {
            enabled = enabledValue;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public abstract void applySeries(XmlElement2 parent, XmlElement2 elem, List series);

        public abstract void applyBranch(AxisSet branch, List series);

        public abstract void appendAxes(XmlElement2 first, XmlElement2 second);
    }

    /**
     * Reads one catAx, dateAx or valAx element and writes indexed attributes into the tag. The
     * axis index replaces "{0}" in each attribute name. Layout options are collected as
     * "key:value;" pairs.
     */
    private static void applyAxisFormat(DocHeader hdr, ChartTag tag, XmlElement2 axisElement, int axis) {
        XmlElement2 element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:numFmt");
        // "General" is not copied, so an axis with default number formatting gets no number
        // attribute.
        if (element != null && element.hasAttribute("formatCode") && !element.getAttribute("formatCode").equals("General")) {
            String format = element.getAttribute("formatCode");
            // ';' and ':' are separators in the attribute value
            format = format.replace(';', '~');
            format = format.replace(':', '^');
            // A format code such as "#,##0;-#,##0" is stored as "format:#,##0~-#,##0;".
            tag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-number", axis), "format:" + format + ';');
        }

        String axisFormat = "";
        if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:txPr")) != null) {
            axisFormat = textFormat(hdr, element);
            if (axisFormat == null)
                axisFormat = "";
        }
        // Shape properties are appended after the text properties. The combined string is only
        // stored when it is non-empty.
        if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:spPr")) != null) {
            String lineFormat = shapeFormat(hdr, element);
            if (lineFormat != null && lineFormat.length() > 0)
                axisFormat += lineFormat;
        }

        if (axisFormat != null && axisFormat.length() > 0)
            tag.getAttributes().put(BaseTag.indexProperty("format-axis{0}", axis), axisFormat);

        String labelKey = BaseTag.indexProperty("label-axis{0}", axis);
        // If the title has text, that text is the label. An empty text is not stored. A title with
        // no c:tx gets the placeholder "Axis Title".
        if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title/c:tx")) != null) {
            String s = extractText(element);
            if (s.length() > 0)
                tag.getAttributes().put(labelKey, s);
            else
                Diagnostics.trap();
        } else if (axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title") != null)
            tag.getAttributes().put(labelKey, "Axis Title");
        // Label formatting is only read when a label was set. It comes from the rich text inside
        // the title.
        if (tag.containsAttribute(labelKey)) {
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title/c:tx/c:rich")) != null) {
                String labelFormat = textFormat(hdr, element);
                if (labelFormat != null && labelFormat.length() > 0)
                    tag.getAttributes().put(BaseTag.indexProperty("format-axis{0}-label", axis), labelFormat);
            }
        }

        // layout
        StringBuffer buf = new StringBuffer();
        boolean major = axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorGridlines") != null;
        boolean minor = axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorGridlines") != null;
        // Both gridline elements present gives "grid:both;".
        buf.append("grid:").append(major && minor ? "both" : major ? "major" : minor ? "minor" : "none").append(';');

        if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:title")) == null)
            buf.append("title:none;");
        else if ((element = (XmlElement2) element.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ".//a:bodyPr")) == null)
            buf.append("title:default;");
        else {
            String rot = element.getAttribute("rot");
            String vert = element.getAttribute("vert");
            if (rot != null && vert != null) {
                // A rot of -5400000 is -90 degrees in 60000ths of a degree.
                if (rot.equals("-5400000") && vert.equals("horz"))
                    buf.append("title:rotated;");
                else if (rot.equals("0") && vert.equals("wordArtVert")) {
                    Diagnostics.trap();
                    buf.append("title:vertical;");
                } else if (rot.equals("0") && vert.equals("horz")) {
                    Diagnostics.trap();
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

        // Only the first matching branch is written. A deleted axis wins over a hidden tick label
        // position, which wins over a reversed orientation.
        if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:delete")) != null && parseBoolean(element.getAttribute("val"), true))
            buf.append("axis:none;");
        else if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tickLblPos")) != null && element.getAttribute("val").equals("none"))
            buf.append("axis:none;");
        else if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttribute("val").equals("maxMin")) {
            Diagnostics.trap();
            buf.append("axis:right-to-left;");
        } else
            buf.append("axis:default;");

        if (axisElement.getLocalName().equals("catAx")) {
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tickMarkSkip")) != null && parseBoolean(element.getAttribute("val"), true))
                buf.append("tickInt:").append(element.getAttribute("val")).append(';');
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:tickLblSkip")) != null && element.hasAttribute("val"))
                buf.append("labelInt:").append(element.getAttribute("val")).append(';');
            // With maxMin orientation on an axis that is neither deleted nor hidden, both
            // "axis:right-to-left;" and "reverse:true;" end up in the options string. The same
            // holds for date and value axes below.
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttribute("val").equals("maxMin")) {
                Diagnostics.trap();
                buf.append("reverse:true;");
            }
        }

        if (axisElement.getLocalName().equals("dateAx")) {
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:min")) != null && parseBoolean(element.getAttribute("val"), true)) {
                Diagnostics.trap();
                // A date axis bound is a serial number. It is turned into a Date and formatted
                // with the shared dateFormat.
                Float f = Float.valueOf(element.getAttribute("val"));
                Date d = ValueFormatter.toDate(f);
                String s = dateFormat.format(d);
                buf.append("min:").append(s).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:max")) != null && parseBoolean(element.getAttribute("val"), true)) {
                Diagnostics.trap();
                Float f = Float.valueOf(element.getAttribute("val"));
                Date d = ValueFormatter.toDate(f);
                String s = dateFormat.format(d);
                buf.append("max:").append(s).append(';');
            }
            XmlElement2 elemUnits;
            // The unit and the time unit are joined with no separator, so val "1" with
            // majorTimeUnit "months" gives "major:1months;". Nothing is written unless both
            // elements are present.
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorUnit")) != null && parseBoolean(element.getAttribute("val"), true) &&
                    (elemUnits = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorTimeUnit")) != null && elemUnits.hasAttribute("val"))
                buf.append("major:").append(element.getAttribute("val")).append(elemUnits.getAttribute("val")).append(';');
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorUnit")) != null && parseBoolean(element.getAttribute("val"), true) &&
                    (elemUnits = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorTimeUnit")) != null && elemUnits.hasAttribute("val")) {
                Diagnostics.trap();
                buf.append("minor:").append(element.getAttribute("val")).append(elemUnits.getAttribute("val")).append(';');
            }

            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttribute("val").equals("maxMin")) {
                Diagnostics.trap();
                buf.append("reverse:true;");
            }
        }

        if (axisElement.getLocalName().equals("valAx")) {
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:min")) != null && element.getAttribute("val") != null && element.getAttribute("val").length() > 0) {
                // Float.parseFloat re-prints the value, so "0" is written as "0.0". A non-numeric
                // value throws NumberFormatException out of this method.
                float f = Float.parseFloat(element.getAttribute("val"));
                buf.append("min:").append(f).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:max")) != null && element.getAttribute("val") != null && element.getAttribute("val").length() > 0) {
                float f = Float.parseFloat(element.getAttribute("val"));
                buf.append("max:").append(f).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:majorUnit")) != null && parseBoolean(element.getAttribute("val"), true)) {
                float f = Float.parseFloat(element.getAttribute("val"));
                buf.append("major:").append(f).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:minorUnit")) != null && parseBoolean(element.getAttribute("val"), true)) {
                float f = Float.parseFloat(element.getAttribute("val"));
                buf.append("minor:").append(f).append(';');
            }

            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:orientation")) != null && element.getAttribute("val").equals("maxMin")) {
                Diagnostics.trap();
                buf.append("reverse:true;");
            }

            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:scaling/c:logBase")) != null)
                buf.append("log:").append(element.getAttribute("val")).append(';');

            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:dispUnits/c:builtInUnit")) != null && parseBoolean(element.getAttribute("val"), true)) {
                // The built-in unit name is looked up in displayUnitValues, and an unmapped name
                // is signalled through Diagnostics.
                String s = (String) displayUnitValues.get(element.getAttribute("val"));
                Diagnostics.trapIf(s == null);
                buf.append("display:").append(s).append(';');
            }
            if ((element = (XmlElement2) axisElement.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "./c:dispUnits/c:dispUnitsLbl")) != null) {
                Diagnostics.trap();
                buf.append("showUnits:true;");
            } else
                buf.append("showUnits:false;");
        }
        // The options string is always written, and always holds at least the grid, title and axis
        // entries.
        tag.getAttributes().put(BaseTag.indexProperty("layout-axis{0}-options", axis), buf.toString());
    }

    /**
     * Pull the text that is embedded in an element.
     *
     * @param element where to find the text.
     * @return the concatenated text.
     */
    public static String extractText(XmlElement2 element) {
        StringBuffer buf = new StringBuffer();
        // Text from every a:r descendant is joined in document order with no separator. Runs
        // without a:t are skipped, and no runs give an empty string.
        XmlNodeList list = element.selectNodes("a", "http://schemas.openxmlformats.org/drawingml/2006/main", ".//a:r");
        for (Iterator it = list.iterator(); it.hasNext();) {
            element = (XmlElement2) it.next();
            if ((element = (XmlElement2) element.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:t")) != null)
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

        StringBuffer buf = new StringBuffer();
        // When both a solid and a gradient fill are present, the gradient entries are appended
        // after the solid ones, so graph-color-start appears twice.
        if ((element = (XmlElement2) parent.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:solidFill")) != null) {
            String clr;
            if ((clr = colorValue(hdr, element)) != null && clr.length() > 0) {
                buf.append("graph-color-start").append(":0x").append(clr).append(';');
                buf.append("graph-gradient:solid;");
            }
        }

        if ((element = (XmlElement2) parent.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:gradFill")) != null) {
            String startColor = null;
            String endColor = null;
            XmlNodeList list = element.selectNodes("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:gsLst/a:gs");
            if (list.getLength() > 0) {
                Iterator it = list.iterator();
                // Only the first and last gradient stops are used, and any stops between them are
                // ignored. With a single stop, both ends get that stop's color.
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
                if ((element = (XmlElement2) element.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:lin")) != null)
                    try {
                        // DrawingML angles are in 60000ths of a degree, so an "ang" of 5400000
                        // gives 90. Integer division drops any fraction of a degree.
                        angle = Integer.parseInt(element.getAttribute("ang")) / 60000;
                    } catch (NumberFormatException ignore) {
                        Diagnostics.trap();
                    }
                // The gradient angle is snapped to the nearest quarter turn. A value of 45 goes to
                // 90, 315 and above wraps to 0, and a negative angle falls under 45 and becomes 0.
                // An unreadable "ang" leaves the angle at 0.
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
                String gradient = (angle == 0 || angle == 180) ? "horizontal" : "vertical";
                // Start and end colors are swapped for angles 0 and 90, so at those angles the
                // last gradient stop becomes graph-color-start.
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

        if ((element = (XmlElement2) parent.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:ln")) != null) {
            // Line width is only read when the line has a solid fill. If the width fails to parse,
            // any line-color already appended is kept.
            XmlElement2 elemColor = (XmlElement2) element.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:solidFill");
            if (elemColor != null)
                try {
                    String clr;
                    if ((clr = colorValue(hdr, elemColor)) != null && clr.length() > 0)
                        buf.append("line-color").append(":0x").append(clr).append(';');
                    // Width is in EMUs and is converted to twips.
                    if (element.hasAttribute("w"))  // line width in EMUs
                        buf.append("line-width:").append(Units.emuToTwips((float) Integer.parseInt(element.getAttribute("w")))).append(';');
                } catch (NumberFormatException ignore) {
                    Diagnostics.trap();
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
        ColorAttributes clr = null;
        XmlElement2 elemColor = (XmlElement2) parent.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:srgbClr");
        // An explicit srgbClr takes precedence over a schemeClr. Scheme colors are only resolved
        // when a header is given.
        if (elemColor != null) {
            try {
                String str = elemColor.getAttribute("val");
                clr = new ColorAttributes(str);
            } catch (NumberFormatException ignore) {
                Diagnostics.trap();
                return null;
            }
        } else if (hdr != null) {
            elemColor = (XmlElement2) parent.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:schemeClr");
            if (elemColor != null) {
                String clrName = elemColor.getAttribute("val");
                clr = hdr.getTheme().getSchemeColor(clrName);
            }
        }
        if (clr == null)
            return null;
        // elemColor is never null here: clr is only set when an srgbClr or schemeClr element was
        // found and stored in elemColor.
        XmlElement2 elemAdjust = (XmlElement2) elemColor.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:tint");
        // The modifiers are applied in a fixed order: tint, lumMod, lumOff, satMod, satOff. Each
        // one works on the result of the one before it, so reordering them changes the output
        // color.
        if (elemAdjust != null)
            clr.applyTint(elemAdjust.getAttribute("val"));
        elemAdjust = (XmlElement2) elemColor.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:lumMod");
        if (elemAdjust != null) {
            HSLColor hslCol = new HSLColor(clr);
            // A non-numeric modifier value throws NumberFormatException out of this method. Only a
            // failure while reading the srgbClr is caught.
            hslCol.applyLumMod(Integer.parseInt(elemAdjust.getAttribute("val")));
            clr = hslCol.toColorAttributes();
        }
        elemAdjust = (XmlElement2) elemColor.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:lumOff");
        if (elemAdjust != null) {
            HSLColor hslCol = new HSLColor(clr);
            hslCol.applyLumOff(Integer.parseInt(elemAdjust.getAttribute("val")));
            clr = hslCol.toColorAttributes();
        }
        elemAdjust = (XmlElement2) elemColor.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:satMod");
        if (elemAdjust != null) {
            Diagnostics.trap();
            HSLColor hslCol = new HSLColor(clr);
            hslCol.applySatMod(Integer.parseInt(elemAdjust.getAttribute("val")));
            clr = hslCol.toColorAttributes();
        }
        elemAdjust = (XmlElement2) elemColor.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:satOff");
        if (elemAdjust != null) {
            Diagnostics.trap();
            HSLColor hslCol = new HSLColor(clr);
            hslCol.applySatOff(Integer.parseInt(elemAdjust.getAttribute("val")));
            clr = hslCol.toColorAttributes();
        }
        return clr.toHexString();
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
        XmlElement2 paraElement = (XmlElement2) parent.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:p");
        // The parent must contain an a:p element, or this line throws. Default run properties are
        // merged first and the first run's a:rPr second, so per-run settings override the
        // defaults. Later runs are not read.
        element = (XmlElement2) paraElement.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:pPr/a:defRPr");
        Diagnostics.trapIf(element == null);
        if (element != null)
            applyTextProps(hdr, element, buf);
        if ((element = (XmlElement2) paraElement.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:r/a:rPr")) != null)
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
        // Existing "key:value;" entries are loaded so that new values replace old keys rather than
        // repeat them. Tokens without a ':' are dropped.
        for (StringTokenizer tok = new StringTokenizer(format.toString(), ";", false); tok.hasMoreTokens(); ) {
            String str = tok.nextToken();
            int pos = str.indexOf(':');
            if (pos != -1)
                items.put(str.substring(0, pos).trim(), str.substring(pos + 1).trim());
        }

        if (propElement.hasAttribute("sz"))  // 1/100 point
            items.put("font-size", Float.toString(Integer.parseInt(propElement.getAttribute("sz")) / 100.0f));

        // Bold and italic are written as "on" or "off", never true or false.
        if (propElement.hasAttribute("b"))
            items.put("bold", parseBoolean(propElement.getAttribute("b"), false) ? "on" : "off");
        if (propElement.hasAttribute("i"))
            items.put("italic", parseBoolean(propElement.getAttribute("i"), false) ? "on" : "off");

        XmlElement2 element;
        if ((element = (XmlElement2) propElement.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:latin")) != null && element.hasAttribute("typeface"))
            items.put("font", element.getAttribute("typeface"));
        String clr;
        // Colors are hex strings prefixed with "0x", as in the shape formats.
        if ((element = (XmlElement2) propElement.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "./a:solidFill")) != null && (clr = colorValue(hdr, element)) != null && clr.length() > 0)
            items.put("font-color", "0x" + clr);

        // The rebuilt string follows HashMap iteration order, not the order in which the
        // properties were added.
        format.delete(0, format.length());
        for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            format.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
    }
}
