/*
 * Reads a c:dLbls element once, in the constructor, into nullable fields and exposes them through
 * paired accessors. Each has*() method reports whether a setting was found, and the matching is*()
 * method or getter returns its value, with false given for an absent flag. The four show flags and
 * the delete flag can also be taken from the first c:dLbl child when c:dLbls leaves them unset or
 * false. Text properties are completed from the chart style inside getTextProperties(), which
 * hasDefTxProps() also calls.
 */
package net.evsavo.format.chartml;

import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * This holds the properties of data labels.
 */
public class DataLabelProps {
    /**
     * Used only to fill missing run properties in getTextProperties(); when it is null, nothing is
     * filled.
     */
    private final ChartStyle chartStyle;

    private ShapeProps shapeProps;
    private String dlblPos;       // where position of label is
    private ChartML.NumberFormat numFmt;
    /**
     * These flags are Boolean rather than boolean so that null can mean the element was absent at
     * both levels; the has*() methods test for that null.
     */
    private Boolean isShowVal;
    private Boolean isShowPercent;
    private Boolean isShowCatName;
    private Boolean isShowSerName;
    /**
     * Inner text of c:separator, kept as is; null when the element is absent.
     */
    private String separator;
    private Boolean isDelete;
    /**
     * Parsed from c:txPr. getTextProperties() may later set its run properties from the chart
     * style.
     */
    private TextProperties defTxProps;

    /**
     * Constructor.
     *
     * @param ndDLbls a c:dLbls element.
     */
    public DataLabelProps(XmlElement2 ndDLbls, ChartStyle chartStyle) {
        this.chartStyle = chartStyle;

        // selectSingleNode returns only the first c:dLbl. When several points carry their own
        // label, only that first one can supply overrides.
        XmlElement2 ndDLblOverride = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLbl"});
        XmlElement2 ndShowValOverride = null;
        XmlElement2 ndShowPercentOverrrid = null;
        XmlElement2 ndShowCatNameOverride = null;
        XmlElement2 ndShowSerNameOverride = null;
        XmlElement2 ndDeleteOvveride = null;
        // Override lookups run only inside an existing c:dLbl; otherwise they stay null and every
        // override branch below is skipped.
        if (ndDLblOverride != null) {
            ndShowValOverride = (XmlElement2)ndDLblOverride.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal"});
            ndShowPercentOverrrid = (XmlElement2)ndDLblOverride.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent"});
            ndShowCatNameOverride = (XmlElement2)ndDLblOverride.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName"});
            ndShowSerNameOverride = (XmlElement2)ndDLblOverride.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName"});
            ndDeleteOvveride = (XmlElement2)ndDLblOverride.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete"});
        }

        XmlElement2 ndNumFmt = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt"});
        // numFmt stays null when c:numFmt is absent, which hasNumFmt() reports.
        if (ndNumFmt != null)
            numFmt = new ChartML.NumberFormat(ndNumFmt);

        XmlElement2 ndShowVal = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showVal"});
        if (ndShowVal != null) {
            // Only "1", "on" and "true" count as true. Any other text, such as "0" or "false",
            // gives false rather than leaving the flag null.
            String dlblsShowVal = ndShowVal.getAttribute("val");
            isShowVal = (dlblsShowVal.equals("1") || dlblsShowVal.equals("on") ||  dlblsShowVal.equals("true"));
        }
        // A true value on c:dLbls is final, and the c:dLbl value is used only when the series
        // level left the flag null or false. Example: showVal val="0" on c:dLbls with val="1" on
        // c:dLbl gives true; the reverse also gives true, because the c:dLbl value is never read.
        if ((isShowVal == null || !isShowVal) && ndShowValOverride != null) {
            String dlblsShowVal = ndShowValOverride.getAttribute("val");
            isShowVal = (dlblsShowVal.equals("1") || dlblsShowVal.equals("on") ||  dlblsShowVal.equals("true"));
        }

        XmlElement2 ndShowPercent = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showPercent"});
        if (ndShowPercent != null) {
            String dlblsShowPercent = ndShowPercent.getAttribute("val");
            isShowPercent = (dlblsShowPercent.equals("1") || dlblsShowPercent.equals("on") ||  dlblsShowPercent.equals("true"));
        }
        // Same precedence as for showVal: the first c:dLbl can only replace a percent flag that is
        // absent or false.
        if ((isShowPercent == null || !isShowPercent) && ndShowPercentOverrrid != null) {
            String dlblsShowPercent = ndShowPercentOverrrid.getAttribute("val");
            isShowPercent = (dlblsShowPercent.equals("1") || dlblsShowPercent.equals("on") ||  dlblsShowPercent.equals("true"));
        }

        XmlElement2 ndShowCatName = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showCatName"});
        if (ndShowCatName != null) {
            String dlblsShowCatName = ndShowCatName.getAttribute("val");
            isShowCatName = (dlblsShowCatName.equals("1") || dlblsShowCatName.equals("on") ||  dlblsShowCatName.equals("true"));
        }
        if ((isShowCatName == null || !isShowCatName) && ndShowCatNameOverride != null) {
            String dlblsShowCatName = ndShowCatNameOverride.getAttribute("val");
            isShowCatName = (dlblsShowCatName.equals("1") || dlblsShowCatName.equals("on") ||  dlblsShowCatName.equals("true"));
        }

        XmlElement2 ndShowSerName = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:showSerName"});
        if (ndShowSerName != null) {
            String dlblsShowSerName = ndShowSerName.getAttribute("val");
            isShowSerName = (dlblsShowSerName.equals("1") || dlblsShowSerName.equals("on") ||  dlblsShowSerName.equals("true"));
        }
        if ((isShowSerName == null || !isShowSerName) && ndShowSerNameOverride != null) {
            String dlblsShowSerName = ndShowSerNameOverride.getAttribute("val");
            isShowSerName = (dlblsShowSerName.equals("1") || dlblsShowSerName.equals("on") ||  dlblsShowSerName.equals("true"));
        }

        XmlElement2 ndDelete = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete"});
        if (ndDelete != null) {
            String delete = ndDelete.getAttribute("val");
            isDelete = (delete.equals("1") || delete.equals("on") ||  delete.equals("true"));
        }
        // A c:dLbl delete covers only its own point, so it never sets deletion for the series and
        // cannot clear one set on c:dLbls.
        if ((isDelete == null || !isDelete) && ndDeleteOvveride != null) {
            String delete = ndDeleteOvveride.getAttribute("val");
            // Example: with no c:delete on c:dLbls and c:delete val="0" on the c:dLbl, the flag
            // becomes false and hasDelete() turns true. With val="1" on the c:dLbl, the flag stays
            // null.
            if (!(delete.equals("1") || delete.equals("on") ||  delete.equals("true")))
                isDelete = false;
        }

        // Only a direct c:txPr child of c:dLbls is read here.
        XmlElement2 ndTxPr = (XmlElement2)ndDLbls.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr"});
        if (ndTxPr != null) {
            defTxProps = TextProperties.createFromXml(ndTxPr.getXml(), TextProperties.class);
        }

        XmlElement2 ndDlblPos = (XmlElement2)ndDLbls.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:dLblPos"});
        // Kept as the raw val text; isLayoutBestfit() compares it with "bestFit".
        if (ndDlblPos != null)
            dlblPos = ndDlblPos.getAttribute("val");

        XmlElement2 ndSeparator = (XmlElement2)ndDLbls.selectSingleNode(new String[]{"c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:separator"});
        if (ndSeparator != null)
            separator = ndSeparator.getInnerText();

        XmlElement2 spPr = (XmlElement2)ndDLbls.selectSingleNode(new String[]{ "c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr"});
        // Shape properties for the labels; null when c:spPr is absent.
        if (spPr != null)
            shapeProps = ShapeProps.createFromXml(spPr.getXml(), ShapeProps.class);
    }


    /**
     * An absent flag counts as false, so this is true only when at least one of the four show
     * flags resolved to true.
     */
    public boolean isShowSomething() {
        return (isShowCatName() || isShowPercent() || isShowSerName() || isShowVal());
    }

    public boolean hasNumFmt() {
        return (numFmt != null);
    }

    public ChartML.NumberFormat getNumFmt() {
        return numFmt;
    }

    /**
     * The has*() methods separate "not specified" (null) from an explicit false, which the is*()
     * methods both report as false.
     */
    public boolean hasShowVal() {
        return (isShowVal != null);
    }

    public boolean isShowVal() {
        if (isShowVal == null)
            return false;
        return isShowVal;
    }

    public boolean hasShowPercent() {
        return (isShowPercent != null);
    }

    public boolean isShowPercent() {
        if (isShowPercent == null)
            return false;
        return isShowPercent;
    }

    public boolean hasShowCatName() {
        return (isShowCatName != null);
    }

    public boolean isShowCatName() {
        if (isShowCatName == null)
            return false;
        return isShowCatName;
    }

    public boolean hasShowSerName() {
        return (isShowSerName != null);
    }

    public boolean isShowSerName() {
        if (isShowSerName == null)
            return false;
        return isShowSerName;
    }

    public boolean hasDelete() {
        return (isDelete != null);
    }

    public boolean isDelete() {
        if (isDelete == null)
            return false;
        return isDelete;
    }

    public boolean hasDefTxProps() {
        // This goes through getTextProperties(), so calling it may fill run properties from the
        // chart style. It is false when no c:txPr was read.
        return (getTextProperties() != null);
    }

    public TextProperties getTextProperties() {
        // If the label has no run properties, take them from the chart style's data label style.
        if (defTxProps == null || defTxProps.getRunProperties() == null) {
            if (chartStyle != null) {
                ChartStyle.StyleDefinition dataLabelStyle = chartStyle.dataLabelStyle;
                // Nothing is created when c:txPr was absent: a null defTxProps is returned as
                // null. The style's properties are set on defTxProps itself, so later callers see
                // the same filled object.
                if (dataLabelStyle != null && defTxProps != null)
                    defTxProps.setRunProperties(dataLabelStyle.getTextProperties());
            }
        }
        return defTxProps;
    }

    public ShapeProps getShapeProps() {
        return shapeProps;
    }

    public boolean isLayoutBestfit() {
        // The literal comes first so that a missing c:dLblPos (null) gives false instead of an
        // exception.
        return ("bestFit".equals(dlblPos));
    }

    public String getDlblPos() {
        return dlblPos;
    }

    public String getSeparator() {
        return separator;
    }
}
