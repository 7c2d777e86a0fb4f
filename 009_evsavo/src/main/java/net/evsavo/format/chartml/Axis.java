/*
 * Reads one chart axis element once, in the constructor, and keeps its settings for later lookups.
 * The constructor queries each child of the axis node in the chart namespace, stores what it
 * finds, and leaves a field null when its element is absent. The has and is methods test those
 * nulls or the flags derived during parsing, and the get methods return the stored values. Nothing
 * is read again after construction, so later changes to the node are not reflected.
 */
package net.evsavo.format.chartml;

import net.evsavo.chart.chartdirector.ChartUtil;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * The properties for one axis.
 *
 */

public class Axis {

    /**
     * Raw c:txPr node, kept alongside the parsed copy in defTxProps so callers can reach the XML
     * itself; null when the axis has none.
     */
    private XmlElement2 ndTxPr = null;
    /**
     * Starts as an empty TextProperties, so getTextProperties has an object to return when c:txPr
     * is absent; it is replaced only when that element exists.
     */
    private TextProperties defTxProps;
    private ShapeProps shapeProps;
    private ChartML.AxisGridlines majorGridlines = null;
    private ChartML.AxisGridlines minorGridlines = null;
    /**
     * Holds the c:majorTickMark val, or "cross" when the element is missing, so it is never null
     * after construction unlike minorTickMark.
     */
    private String majorTickMark = null;
    private String minorTickMark = null;
    private String tickLblPos = null;
    /**
     * True whenever tickLblPos differs from "none", which includes the case where c:tickLblPos is
     * missing and tickLblPos stays null.
     */
    private boolean isTickLblPosNone = false;
    private boolean isNoFill = false;
    private String delete = null;
    private boolean isDelete = false;
    private XYAxisSet.AxisTitle title = null;
    private ChartML.NumberFormat numFmt;
    private Double minValue;
    private Double maxValue;
    private Double majorUnit;
    private Double minorUnit;
    private String majorTimeUnit;
    private String minorTimeUnit;
    private Integer labelInterval;
    private String crossBetween;
    private Double crossesAt;
    private boolean isContinuous;
    private boolean isLeft = false;
    private boolean isRight = false;
    private boolean isBottom = false;
    private boolean isTop = false;
    private String axId;

    public Axis(XmlElement2 axisNode) {
        defTxProps = new TextProperties();
        // Only dateAx and valAx elements count as continuous; any other axis element name, such as
        // a category axis, gives false.
        isContinuous = axisNode.getName().equals("dateAx") || axisNode.getName().equals("valAx");

        // Each lookup below is relative to axisNode, with the prefix "c" bound to the chart
        // namespace for the XPath.
        ndTxPr = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
        if (ndTxPr != null) {
            // The text properties are rebuilt by serializing the node to XML and parsing it again.
            defTxProps = TextProperties.createFromXml(ndTxPr.toXml(), TextProperties.class);
        }
        XmlElement2 ndMajorGridLines = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
        if (ndMajorGridLines != null)
            majorGridlines = new ChartML.AxisGridlines(ndMajorGridLines, true);
        XmlElement2 ndMinorGridLines = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
        if (ndMinorGridLines != null)
            minorGridlines = new ChartML.AxisGridlines(ndMinorGridLines, false);
        XmlElement2 ndMajorTickMark = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark");
        // A missing major tick mark is treated as "cross", while a missing minor tick mark stays
        // null.
        if (ndMajorTickMark == null)
            majorTickMark = "cross";
        else
            majorTickMark = ndMajorTickMark.readAttribute("val");
        XmlElement2 ndMinorTickMark = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark");
        if (ndMinorTickMark != null)
            minorTickMark = ndMinorTickMark.readAttribute("val");
        XmlElement2 ndTickLblPos = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos");
        if (ndTickLblPos != null)
            tickLblPos = ndTickLblPos.readAttribute("val");
        // Examples: val "nextTo" gives true, val "none" gives false, and a missing element gives
        // true.
        isTickLblPosNone = !"none".equals(tickLblPos);


        XmlElement2 spPr = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
        if (spPr != null) {
            shapeProps = ShapeProps.createFromXml(spPr.toXml(), ShapeProps.class);
            // isNoFill looks only at the outline (a:ln/a:noFill), not the shape fill; without
            // c:spPr both it and shapeProps keep their defaults.
            isNoFill = (XmlElement2) spPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill") != null;
        }
        XmlElement2 ndDelete = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
        if (ndDelete != null) {
            delete = ndDelete.readAttribute("val");
            // Only "on", "1" or "true" mark the axis deleted; "0", "false" or any other text leave
            // isDelete false while delete still holds the raw text.
            isDelete = "on".equals(delete) || "1".equals(delete) || "true".equals(delete);
        }
        XmlElement2 ndAxID = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId");
        if (ndAxID != null) {
            axId = ndAxID.readAttribute("val");
        }
        XmlElement2 ndTitle = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
        if (ndTitle != null)
            title = new XYAxisSet.AxisTitle(ndTitle);
        XmlElement2 ndNumFmt = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
        if (ndNumFmt != null)
            numFmt = new ChartML.NumberFormat(ndNumFmt);

        // The scaling and unit values are parsed as doubles; a val that is not numeric throws
        // NumberFormatException and aborts construction.
        XmlElement2 ndMinValue = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:min");
        if (ndMinValue != null)
            minValue = new Double(ndMinValue.readAttribute("val"));

        XmlElement2 ndMaxValue = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:max");
        if (ndMaxValue != null)
            maxValue = new Double(ndMaxValue.readAttribute("val"));

        XmlElement2 ndMajorUnit = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorUnit");
        if (ndMajorUnit != null)
            majorUnit = new Double(ndMajorUnit.readAttribute("val"));

        XmlElement2 ndMinorUnit = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorUnit");
        if (ndMinorUnit != null)
            minorUnit = new Double(ndMinorUnit.readAttribute("val"));

        XmlElement2 ndMajorTimeUnit = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTimeUnit");
        if (ndMajorTimeUnit != null)
            majorTimeUnit = ndMajorTimeUnit.readAttribute("val");

        XmlElement2 ndMinorTimeUnit = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTimeUnit");
        if (ndMinorTimeUnit != null)
            minorTimeUnit = ndMinorTimeUnit.readAttribute("val");

        XmlElement2 ndLabelInterval = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblSkip");
        // The c:tickLblSkip value is stored as labelInterval; a non-integer val such as "2.5"
        // throws NumberFormatException.
        if (ndLabelInterval != null)
            labelInterval = new Integer(ndLabelInterval.readAttribute("val"));

        XmlElement2 ndCrossBetween = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossBetween");
        if (ndCrossBetween != null)
            crossBetween = ndCrossBetween.readAttribute("val");

        XmlElement2 ndCrossesAt = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossesAt");
        if (ndCrossesAt != null) {
            // crossesAt stays null when the element is absent, which is what hasCrossesAt tests.
            crossesAt = Double.parseDouble(ndCrossesAt.readAttribute("val"));
        }

        XmlElement2 ndPosition = (XmlElement2) axisNode.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
        // c:axPos is used without a null check, so the axis node must contain it. At most one of
        // the four flags becomes true, and a val outside l, r, b and t leaves all four false.
        isLeft = "l".equals(ndPosition.readAttribute("val"));
        isRight = "r".equals(ndPosition.readAttribute("val"));
        isBottom = "b".equals(ndPosition.readAttribute("val"));
        isTop = "t".equals(ndPosition.readAttribute("val"));
    }

    /**
     * Returns the text body node for the axis.
     *
     * @return the text body node, or null if the axis does not have one
     */
    public XmlElement2 getTextBody() {
        return ndTxPr;
    }

    public TextProperties getTextProperties() {
        return defTxProps;
    }

    public boolean hasMajorGridlines() {
        return majorGridlines != null;
    }

    public ChartML.AxisGridlines getMajorGridlines() {
        return majorGridlines;
    }

    public boolean hasMinorGridlines() {
        return minorGridlines != null;
    }

    public ChartML.AxisGridlines getMinorGridlines() {
        return minorGridlines;
    }

    public String getMajorTickMark() {
        return majorTickMark;
    }

    public boolean hasMajorTickMarks() {
        // Because majorTickMark defaults to "cross", a missing element counts as having major tick
        // marks.
        return !"none".equals(getMajorTickMark());
    }


    public String getMinorTickMark() {
        return minorTickMark;
    }

    public boolean hasMinorTickMarks() {
        // A null minor tick mark, meaning the element was absent, counts the same as "none".
        return getMinorTickMark() != null && !"none".equals(getMinorTickMark());
    }

    public String getLabelPos() {
        return tickLblPos;
    }

    public boolean isTickLblPosNone() {
        return isTickLblPosNone;
    }

    public boolean isNoFill() {
        return isNoFill;
    }

    public String getDelete() {
        return delete;
    }

    public boolean isDelete() {
        return isDelete;
    }

    /**
     * Returns true if the axis should have tick mark labels, false if not.
     *
     * @return true if the axis should have tick mark labels, false if not
     */
    public boolean hasAxisLabels() {
        // Labels need both flags: for example, tickLblPos "nextTo" with c:delete val "1" gives
        // false, and a missing tickLblPos with no c:delete gives true.
        return isTickLblPosNone() && !isDelete();
    }

    public boolean hasTitle() {
        return title != null;
    }

    public RichTextBody getTitle() {
        // title is null when c:title was absent, so hasTitle must be checked first or this throws
        // NullPointerException.
        return title.getTextBody();
    }

    public boolean hasNumFmt() {
        return numFmt != null;
    }

    public ChartML.NumberFormat getNumFmt() {
        return numFmt;
    }

    public boolean hasScaleOverrides() {
        // Only the four numeric scaling values count here; time units, tickLblSkip and crossesAt
        // do not make this true.
        return hasMinValue() || hasMaxValue() || hasMajorUnit() || hasMinorUnit();
    }

    public boolean hasMinValue() {
        return minValue != null;
    }

    public Double getMinValue() {
        return minValue;
    }

    public boolean hasMaxValue() {
        return maxValue != null;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public boolean hasMajorUnit() {
        return majorUnit != null;
    }

    public Double getMajorUnit() {
        return majorUnit;
    }

    public boolean hasMinorUnit() {
        return minorUnit != null;
    }

    public Double getMinorUnit() {
        return minorUnit;
    }

    public boolean hasMajorTimeUnit() {
        return majorTimeUnit != null;
    }

    public String getMajorTimeUnit() {
        return majorTimeUnit;
    }

    public boolean hasMinorTimeUnit() {
        return minorTimeUnit != null;
    }

    public String getMinorTimeUnit() {
        return minorTimeUnit;
    }

    public boolean hasLabelInterval() {
        return labelInterval != null;
    }

    public Integer getLabelInterval() {
        return labelInterval;
    }

    public String getCrossBetween() {
        return crossBetween;
    }

    public boolean hasCrossesAt() {
        return crossesAt != null;
    }

    public double getCrossesAt() {
        // Unboxing the Double throws NullPointerException when c:crossesAt was absent, so callers
        // check hasCrossesAt first.
        return crossesAt;
    }

    public boolean isContinuous() {
        return isContinuous;
    }

    public boolean isLeft() {
        return isLeft;
    }

    public boolean isRight() {
        return isRight;
    }

    public boolean isBottom() {
        return isBottom;
    }

    public boolean isTop() {
        return isTop;
    }


    public boolean isVertical() {
        // Only left and right positions count as vertical; top, bottom, or an unrecognized axPos
        // give false.
        return isRight() || isLeft();
    }

    public String getAxId() {
        return axId;
    }

    public ShapeProps getShapeProperties() {
        return shapeProps;
    }

    /**
     * Determines whether line breaking is allowed for the labels of this axis, based on their rotation.
     *
     * @return true if line wrapping is allowed
     */
    public boolean canWrapAxisLabels() {
        // only allow wrapping of text if rotation is a multiple of 90 degrees
        double rot = ChartUtil.parseTimeZoneOffset(getTextProperties().getBodyProperties().getRotation(), false);
        // The rotation from the body properties is converted by ChartUtil.parseTimeZoneOffset with
        // false, and only exact matches of 0, ±90 or ±180 allow wrapping; a converted value of 45,
        // for example, returns false.
        return rot == 0 || rot == -90 || rot == 90 || rot == -180 || rot == 180;
    }

}
