/*
 * Reads a dLbls node once, in the constructor, into nullable show flags, a delete flag, a number
 * format, a position, a separator, and text and shape properties. For each flag the dLbls child is
 * read first. A nested dLbl child can then set the flag only when the dLbls value is missing or
 * false. The is* accessors turn an unset flag into false, and the has* accessors report whether it
 * was present. getTextProperties supplies missing run properties from the chart style's data label
 * style.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;
import net.evsavo.util.StringUtil;

/**
 * Properties used by the dLbls element.
 */
public class DataLabelProps {
    /**
     * May be null; it is read only by getTextProperties.
     */
    private final ChartStyle chartStyle;
    private ShapeProps shapeProps;
    private String dlblPos;

    private ChartML.NumberFormat numFmt;
    /**
     * Boxed so that null, meaning the element was absent, can be told apart from an explicit
     * false.
     */
    private Boolean isShowVal;
    private Boolean isShowPercent;
    private Boolean isShowCatName;
    private Boolean isShowSerName;
    private String separator;
    private Boolean isDelete;
    private TextProperties defTxProps;

    public DataLabelProps(XmlNode ndDLbls, ChartStyle chartStyle) {
        this.chartStyle = chartStyle;
        // check for an overriding dLbl
        XmlNode ndDLblOverride = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbl");

        XmlNode ndShowValOverride = null;
        XmlNode ndShowPercentOverrrid = null;
        XmlNode ndShowCatNameOverride = null;
        XmlNode ndShowSerNameOverride = null;
        XmlNode ndDeleteOvveride = null;
        if (ndDLblOverride != null) {
            ndShowValOverride = (XmlNode) ndDLblOverride.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
            ndShowPercentOverrrid = (XmlNode) ndDLblOverride.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
            ndShowCatNameOverride = (XmlNode) ndDLblOverride.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
            ndShowSerNameOverride = (XmlNode) ndDLblOverride.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
            ndDeleteOvveride = (XmlNode) ndDLblOverride.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
        }

        XmlNode ndNumFmt = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
        if (ndNumFmt != null) {
            numFmt = new ChartML.NumberFormat(ndNumFmt);
        }

        XmlNode ndShowVal = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal");
        if (ndShowVal != null) {
            String dlblsShowVal = ndShowVal.getAttribute("val");
            // Only "1", "on" or "true" count as true; any other value, such as "0", gives false.
            isShowVal = dlblsShowVal.equals("1") || dlblsShowVal.equals("on") || dlblsShowVal.equals("true");
        }
        // The override can switch the flag on but never off. dLbls showVal 0 with dLbl showVal 1
        // gives true, while dLbls showVal 1 stays true whatever the override says.
        if ((isShowVal == null || !isShowVal) && ndShowValOverride != null) {
            String dlblsShowVal = ndShowValOverride.getAttribute("val");
            isShowVal = (dlblsShowVal.equals("1") || dlblsShowVal.equals("on") || dlblsShowVal.equals("true"));
        }

        XmlNode ndShowPercent = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent");
        if (ndShowPercent != null) {
            String dlblsShowPercent = ndShowPercent.getAttribute("val");
            isShowPercent = dlblsShowPercent.equals("1") || dlblsShowPercent.equals("on") || dlblsShowPercent.equals("true");
        }
        if ((isShowPercent == null || !isShowPercent) && ndShowPercentOverrrid != null) {
            String dlblsShowPercent = ndShowPercentOverrrid.getAttribute("val");
            isShowPercent = dlblsShowPercent.equals("1") || dlblsShowPercent.equals("on") || dlblsShowPercent.equals("true");
        }

        XmlNode ndShowCatName = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName");
        if (ndShowCatName != null) {
            String dlblsShowCatName = ndShowCatName.getAttribute("val");
            isShowCatName = dlblsShowCatName.equals("1") || dlblsShowCatName.equals("on") || dlblsShowCatName.equals("true");
        }
        if ((isShowCatName == null || !isShowCatName) && ndShowCatNameOverride != null) {
            String dlblsShowCatName = ndShowCatNameOverride.getAttribute("val");
            isShowCatName = dlblsShowCatName.equals("1") || dlblsShowCatName.equals("on") || dlblsShowCatName.equals("true");
        }

        XmlNode ndShowSerName = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName");
        if (ndShowSerName != null) {
            String dlblsShowSerName = ndShowSerName.getAttribute("val");
            isShowSerName = dlblsShowSerName.equals("1") || dlblsShowSerName.equals("on") || dlblsShowSerName.equals("true");
        }
        if ((isShowSerName == null || !isShowSerName) && ndShowSerNameOverride != null) {
            String dlblsShowSerName = ndShowSerNameOverride.getAttribute("val");
            isShowSerName = dlblsShowSerName.equals("1") || dlblsShowSerName.equals("on") || dlblsShowSerName.equals("true");
        }

        XmlNode ndDelete = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
        if (ndDelete != null) {
            String delete = ndDelete.getAttribute("val");
            isDelete = delete.equals("1") || delete.equals("on") || delete.equals("true");
        }
        // Unlike the show flags, the override can only set false, and only when its own value is
        // not truthy. With delete absent on dLbls, a dLbl delete of 0 gives false, while a dLbl
        // delete of 1 leaves the field null.
        if ((isDelete == null || !isDelete) && ndDeleteOvveride != null) {
            String delete = ndDeleteOvveride.getAttribute("val");
            if (!(delete.equals("1") || delete.equals("on") || delete.equals("true")))
                isDelete = false;
        }

        XmlNode ndTxPr = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (ndTxPr != null) {
            defTxProps = TextProperties.createFromXml(ndTxPr.getElement(), TextProperties.class);
        }

        XmlNode ndDlblPos = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLblPos");
        if (ndDlblPos != null) {
            dlblPos = ndDlblPos.getAttribute("val");
        }

        // Read after the show flags because the default separator depends on them; if the element
        // is absent, separator stays null.
        XmlNode ndSeparator = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:separator");
        if (ndSeparator != null) {
            separator = ndSeparator.getText();
            if (StringUtil.isEmpty(separator)) {
                // Category name with percent alone puts the two parts on separate lines; every
                // other combination joins them with a comma and space.
                if (isShowCatName() && isShowPercent() && !isShowSerName() && !isShowVal()) {
                    separator = "\n";
                } else {
                    separator = ", ";
                }
            }
        }

        XmlNode spPr = (XmlNode) ndDLbls.selectNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (spPr != null) {
            shapeProps = ShapeProps.createFromXml(spPr.getElement(), ShapeProps.class);
        }
    }

    /**
     * Only the four show flags count; the delete flag is not considered.
     */
    public boolean isShowSomething() {
        return isShowCatName() || isShowPercent() || isShowSerName() || isShowVal();
    }

    public boolean hasNumFmt() {
        return numFmt != null;
    }

    public ChartML.NumberFormat getNumFmt() {
        return numFmt;
    }

    public boolean hasShowVal() {
        return isShowVal != null;
    }

    public boolean isShowVal() {
        if (isShowVal == null) {
            return false;
        } else {
            return isShowVal;
        }
    }

    public boolean hasShowPercent() {
        return isShowPercent != null;
    }

    public boolean isShowPercent() {
        if (isShowPercent == null) {
            return false;
        } else {
            return isShowPercent;
        }
    }

    public boolean hasShowCatName() {
        return isShowCatName != null;
    }

    public boolean isShowCatName() {
        if (isShowCatName == null) {
            return false;
        } else {
            return isShowCatName;
        }
    }

    public boolean hasShowSerName() {
        return isShowSerName != null;
    }

    public boolean isShowSerName() {
        if (isShowSerName == null) {
            return false;
        } else {
            return isShowSerName;
        }
    }

    public boolean hasDelete() {
        return isDelete != null;
    }

    /**
     * Callers check hasDelete first, because unboxing a null field throws NullPointerException.
     */
    public boolean isDelete() {
        return isDelete;
    }

    /**
     * Goes through getTextProperties, so this check can also copy chart style run properties into
     * defTxProps.
     */
    public boolean hasDefTxProps() {
        return getTextProperties() != null;
    }

    /**
     * If txPr already carries run properties, they are used as they are. Otherwise, when a chart
     * style with a data label style is present, that style's text properties are written into
     * defTxProps itself. This changes the stored object, so later calls can take the first branch.
     * When no txPr was read, the result is null and the chart style is not used.
     */
    public TextProperties getTextProperties() {
        //if there are text proerties set use those
        if (defTxProps != null && defTxProps.getRunProperties() != null) {
            return defTxProps;
        }
        //if there's a chart style specified use the data labels style
        if (this.chartStyle != null && this.chartStyle.dataLabelStyle != null && defTxProps != null) {
            ChartStyle.StyleDefinition dataLabelStyle = chartStyle.dataLabelStyle;
            defTxProps.setRunProperties(dataLabelStyle.getTextProperties());
        }
        return defTxProps;
    }

    public ShapeProps getShapeProps() {
        return shapeProps;
    }

    /**
     * Matches only the exact, case-sensitive text "bestFit".
     */
    public boolean isLayoutBestfit() {
        return "bestFit".equals(dlblPos);
    }

    public String getDlblPos() {
        return dlblPos;
    }

    public String getSeparator() {
        return separator;
    }
}
