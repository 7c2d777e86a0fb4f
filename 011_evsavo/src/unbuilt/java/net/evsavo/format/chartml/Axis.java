/*
 * Reads one chart axis element from a DrawingML chart part into plain fields and exposes them
 * through getters. All parsing happens in the constructor, which looks up each child of the axis
 * in the chart namespace with selectSingleNode. It keeps the raw val attribute or a parsed number,
 * and leaves the field null (or false) when the child is absent; the has... methods report that
 * absence. Only setMajorTimeUnit changes an axis after construction. Derived flags such as
 * hasAxisLabels, isVertical and canWrapAxisLabels combine these fields without reading the XML
 * again.
 */
package net.evsavo.format.chartml;

import net.evsavo.chart.chartdirector.ChartDirectorUtils;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;

public class Axis {


	/**
	 * The raw c:txPr element, kept so getTextBody can hand it out; null when the axis has none.
	 */
	private XmlElement ndTxPr = null;
	private TextProperties defTxProps;
	private ChartML.AxisGridlines majorGridlines = null;
	private ChartML.AxisGridlines minorGridlines = null;
	private String majorTickMark = null;
	private String minorTickMark = null;
	private String tickLblPos = null;
	/**
	 * True unless c:tickLblPos is "none", so it is also true when that element is absent.
	 */
	private boolean isTickLblPosNone = false;
	private boolean isNoFill = false;
	private String delete = null;
	private boolean isDelete = false;
	private ShapeProps shapeProps;
	private XYAxisSet.AxisTitle title = null;
	private ChartML.NumberFormat numFmt;
	/**
	 * Each stays null when its element is missing, and the matching has... method tests exactly
	 * that null.
	 */
	private Double minValue, maxValue, majorUnit,minorUnit;
	private String majorTimeUnit, minorTimeUnit;
	String baseTimeUnit;
	private Integer labelInterval;
	private String crossBetween;
	private Double crossesAt;
	private boolean isContinuous;


	private boolean isLeft = false;
	private boolean isRight = false;
	private boolean isBottom = false;
	private boolean isTop = false;

	private String axId;

	/**
	 * dateCanBeContiguous decides whether a dateAx counts as continuous; a valAx always does, and
	 * any other axis kind, such as a catAx, never does.
	 */
	public Axis(XmlElement ndAxis, boolean dateCanBeContiguous) {

		// Starts from a fresh TextProperties, so an axis without c:txPr still has one to return.
		defTxProps = new TextProperties();
		if (dateCanBeContiguous) {
			isContinuous = ndAxis.getLocalName().equals("dateAx") 
					|| ndAxis.getLocalName().equals("valAx");
		}
		else {
			isContinuous = ndAxis.getLocalName().equals("valAx");
		}

		ndTxPr = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
		if (ndTxPr != null) {
			defTxProps = TextProperties.createFromXml(ndTxPr.getNode(), TextProperties.class);
		}

		XmlElement ndMajorGridlines = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
		if (ndMajorGridlines != null)
			majorGridlines = new ChartML.AxisGridlines(ndMajorGridlines, true);

		XmlElement ndMinorGridlines = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
		if (ndMinorGridlines != null)
			minorGridlines = new ChartML.AxisGridlines(ndMinorGridlines, false);

		XmlElement ndMajorTickMark = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark");
		// A missing c:majorTickMark is read as "cross", so hasMajorTickMarks is true for it, while
		// a missing c:minorTickMark stays null and hasMinorTickMarks is false.
		if (ndMajorTickMark == null)
			majorTickMark = "cross";
		else
			majorTickMark = ndMajorTickMark.getAttribute("val");

		XmlElement ndMinorTickMark = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark");
		if (ndMinorTickMark != null)
			minorTickMark = ndMinorTickMark.getAttribute("val");

		XmlElement ndTickLblPos = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos");
		if (ndTickLblPos != null)
			tickLblPos = ndTickLblPos.getAttribute("val");
		isTickLblPosNone = !"none".equals(tickLblPos);

		XmlElement ndSpPr = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr != null) {
			shapeProps = ShapeProps.createFromXml(ndSpPr.getNode(), ShapeProps.class);
			// The path is relative to c:spPr: only a no-fill line (a:ln/a:noFill) sets isNoFill,
			// and a no-fill directly under c:spPr does not.
			XmlElement ndNoFill = (XmlElement) ndSpPr.selectSingleNode("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill");
			isNoFill = (ndNoFill != null);
		}

		XmlElement ndDelete = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
		if (ndDelete != null) {
			delete = ndDelete.getAttribute("val");
			// Only "on", "1" or "true" mark the axis deleted; "0", "false", any other text or a
			// missing c:delete leave isDelete false.
			isDelete = ("on".equals(delete) || "1".equals(delete) || "true".equals(delete));
		}

		XmlElement ndAxId = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId");
		if (ndAxId != null)
			axId = ndAxId.getAttribute("val");

		XmlElement ndTitle = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
		if (ndTitle != null) {
			title = new XYAxisSet.AxisTitle(ndTitle);
		}

		XmlElement ndNumFmt = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
		if (ndNumFmt != null) {
			numFmt = new ChartML.NumberFormat(ndNumFmt);
		}

		XmlElement ndMin = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:min");
		if (ndMin != null) {
			// new Double parses the val text, so a val that is not a number throws
			// NumberFormatException and the constructor fails; the same holds for the other
			// numeric children below.
			minValue = new Double(ndMin.getAttribute("val"));
		}

		XmlElement ndMax = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:max");
		if (ndMax != null) {
			maxValue = new Double(ndMax.getAttribute("val"));
		}

		XmlElement ndMajorUnit = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorUnit");
		if (ndMajorUnit != null) {
			majorUnit = new Double(ndMajorUnit.getAttribute("val"));
		}

		XmlElement ndMinorUnit = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorUnit");
		if (ndMinorUnit != null) {
			minorUnit = new Double(ndMinorUnit.getAttribute("val"));
		}

		XmlElement ndMajorTimeUnit = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTimeUnit");
		if (ndMajorTimeUnit != null) {
			majorTimeUnit = ndMajorTimeUnit.getAttribute("val");
		}

		XmlElement ndMinorTimeUnit = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTimeUnit");
		if (ndMinorTimeUnit != null) {
			minorTimeUnit = ndMinorTimeUnit.getAttribute("val");
		}

		XmlElement ndBaseTimeUnit = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:baseTimeUnit");
		if (ndBaseTimeUnit != null) {
			baseTimeUnit = ndBaseTimeUnit.getAttribute("val");
		}

		XmlElement ndTickLblSkip = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblSkip");
		if (ndTickLblSkip != null) {
			labelInterval = new Integer(ndTickLblSkip.getAttribute("val"));
		}

		XmlElement ndCrossBetween = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossBetween");
		if (ndCrossBetween != null) {
			crossBetween = ndCrossBetween.getAttribute("val");
		}
		
		XmlElement ndCrossesAt = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossesAt");
		if (ndCrossesAt != null) {
			// crossesAt is kept boxed so that its absence stays visible as null; getCrossesAt
			// unboxes it.
			crossesAt = Double.parseDouble(ndCrossesAt.getAttribute("val"));
		}

		XmlElement ndAxPos = (XmlElement) ndAxis.selectSingleNode("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
		// At most one of the four side flags is set: val "l" sets isLeft only, and any value other
		// than l, r, b or t leaves all four false.
		isLeft = "l".equals(ndAxPos.getAttribute("val"));
		isRight = "r".equals(ndAxPos.getAttribute("val"));
		isBottom = "b".equals(ndAxPos.getAttribute("val"));
		isTop = "t".equals(ndAxPos.getAttribute("val"));
	}

	public XmlElement getTextBody() {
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
		return !"none".equals(getMajorTickMark());
	}
	public String getMinorTickMark() {
		return minorTickMark;
	}

	public boolean hasMinorTickMarks() {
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
	 * Labels are shown only when tickLblPos is not "none" and the axis is not deleted; for
	 * example, a deleted axis with tickLblPos "nextTo" has no labels.
	 */
	public boolean hasAxisLabels() {
		return (isTickLblPosNone() && !isDelete());
	}	

	public boolean hasTitle() {
		return title != null;
	}

	/**
	 * Call only after hasTitle() returns true, since title is null otherwise.
	 */
	public RichTextBody getTitle() {
		return title.getTextBody();
	}

	public boolean hasNumFmt() {
		return numFmt != null;
	}

	public ChartML.NumberFormat getNumFmt() {
		return numFmt;
	}

	public boolean hasScaleOverrides() {
		// Only the minimum, maximum, major unit and major time unit count; a minorUnit or
		// minorTimeUnit alone does not make this true.
		return (hasMinValue() || hasMaxValue() || hasMajorUnit() || hasMajorTimeUnit());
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
	
	/**
	 * The only setter; setting null makes hasMajorTimeUnit false and can turn hasScaleOverrides
	 * false as well.
	 */
	public void setMajorTimeUnit(String mtu) {
		majorTimeUnit = mtu;
	}

	public boolean hasMinorTimeUnit() {
		return minorTimeUnit != null;
	}
	
	public String getMinorTimeUnit() {
		return minorTimeUnit;
	}

	public boolean hasBaseTimeUnit() {
		return baseTimeUnit != null;
	}
	
	public String getBaseTimeUnit() {
		return baseTimeUnit;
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
		return (crossesAt != null);
	}
	
	/**
	 * Unboxes crossesAt, so call only when hasCrossesAt() is true.
	 */
	public double getCrossesAt() {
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

	/**
	 * Top, bottom and an unrecognised c:axPos all count as not vertical.
	 */
	public boolean isVertical() {
		return (isRight() || isLeft());
	}

	public String getAxId() {
		return axId;
	}

	public ShapeProps getShapeProperties() {
		return shapeProps;
	}

	public boolean canWrapAxisLabels() {
		// axis labels can only wrap when the text rotation is a right angle.
		double rotation = ChartDirectorUtils.convertRotation(getTextProperties().getBodyProperties().getRotation(), false);
		// The test is exact equality on the converted value, so 90 allows wrapping while 89.9 or
		// 45 does not.
		boolean isRightAngleRot = rotation == 0d || rotation == -90d || rotation == 90d
				|| rotation == -180d || rotation == 180d;
		return isRightAngleRot;
	}	
}
