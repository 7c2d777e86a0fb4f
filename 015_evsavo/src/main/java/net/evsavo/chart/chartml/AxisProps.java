package net.evsavo.chart.chartml;

import net.evsavo.chart.chartdirector.ChartUnits;
import net.evsavo.chart.chartdirector.GraphConfig.Gridlines;
import net.evsavo.chart.chartdirector.GraphConfig.NumberFormat;
import net.evsavo.chart.chartml.ChartTitles.TitleProps;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.text.RichTextBody;
import net.evsavo.format.drawingml.text.TextProperties;

/**
 * Class containing properties for axis
 * 
 */
public class AxisProps
{
	/** Node containing the c:txPr element (CT_TextBody type).  */
	private XmlNode txPrNode = null;
	private TextProperties textProps;
	private Gridlines majorGridlines = null;
	private Gridlines minorGridlines = null;
	private String majorTickMark = null;
	private String minorTickMark = null;
	private String tickLabelPosition = null;
	private boolean hasTickLabels = false;
	private Integer labelOffset = null;
	private ShapeProps shapeProps;
	private boolean hasNoLineFill = false;
	private String deleteVal = null;
	private boolean deleted = false;
	private TitleProps titleProps = null;
	private NumberFormat numberFormat;
	private Double minimum;
	private Double maximum;
	private Double majorUnit;
	private Double minorUnit;
	private String majorTimeUnit;
	private String minorTimeUnit;
	private Integer tickLabelSkip;
	private String crossBetween;
	private Double crossesAt;
	private boolean contiguousDates;
	private boolean axPosLeft = false;
	private boolean axPosRight = false;
	private boolean axPosBottom = false;
	private boolean axPosTop = false;
	private String axId;
	String baseTimeUnit;
	

	/** Reads the axis properties from the given axis element. Values missing on a value axis
	 * are looked up in the sibling c:valAx element. */
	public AxisProps(XmlNode ndAxis, boolean dateCanBeContiguous, TextProperties globalTxPr)
	{
		// Never null: an axis with no c:txPr and no global properties gets a default
		// TextProperties.
		textProps = globalTxPr != null ? globalTxPr : new TextProperties();
		
		// A c:valAx is always contiguous. A c:dateAx is contiguous only when the caller allows it,
		// and a c:catAx never is.
		if (dateCanBeContiguous)
			contiguousDates = ndAxis.getName().equals("dateAx") ||
				ndAxis.getName().equals("valAx");
		else
			contiguousDates = ndAxis.getName().equals("valAx");

		// A c:txPr on the axis replaces the global text properties entirely rather than merging
		// with them.
		txPrNode = ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:txPr");
		if (txPrNode != null)
			textProps = TextProperties.createFromXml(txPrNode.getXml(), TextProperties.class);

		XmlElement ndMajorGridlines = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorGridlines");
		if (ndMajorGridlines != null)
			majorGridlines = new Gridlines(ndMajorGridlines);

		XmlElement ndMinorGridlines = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorGridlines");
		if (ndMinorGridlines != null)
			minorGridlines = new Gridlines(ndMinorGridlines);
	
		XmlElement ndMajorTickMark = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTickMark");
		// A missing c:majorTickMark counts as "cross", so hasMajorTickMarks is true by default. A
		// missing c:minorTickMark stays null instead.
		if (ndMajorTickMark == null)
			majorTickMark = "cross";
		else
			majorTickMark = ndMajorTickMark.getAttribute("val");
		
		XmlElement ndMinorTickMark = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTickMark");
		if (ndMinorTickMark != null)
			minorTickMark = ndMinorTickMark.getAttribute("val");

		XmlElement ndTickLblPos = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblPos");
		if (ndTickLblPos != null)
			tickLabelPosition = ndTickLblPos.getAttribute("val");
		hasTickLabels = !"none".equals(tickLabelPosition);
		
		XmlElement ndTickLblOffset = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:lblOffset");
		if (ndTickLblOffset != null)
			labelOffset = new Integer(ndTickLblOffset.getAttribute("val"));

		XmlElement ndSpPr = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:spPr");
		if (ndSpPr != null) {
			shapeProps = ShapeProps.createFromXml(ndSpPr.getXml(), ShapeProps.class);
			// Only a line with a:noFill directly under a:ln sets the flag; a shape with no a:ln
			// leaves it false.
			XmlElement ndNoFill = (XmlElement) ndSpPr.selectNodeWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln/a:noFill");
			hasNoLineFill = ndNoFill != null;
		}

		XmlElement ndDelete = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:delete");
		if (ndDelete != null) {
			deleteVal = ndDelete.getAttribute("val");
			// Only "on", "1" and "true" mark the axis deleted; "off", "0", "false" or any other
			// value leave it shown, while deleteVal still keeps the raw string.
			deleted = "on".equals(deleteVal) || "1".equals(deleteVal) || "true".equals(deleteVal);
		}

		XmlElement ndAxId = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axId");
		if (ndAxId != null)
			axId = ndAxId.getAttribute("val");
		
		XmlElement ndTitle = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:title");
		if (ndTitle != null)
			titleProps = new TitleProps(ndTitle);

		XmlElement ndNumFmt = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:numFmt");
		if (ndNumFmt != null)
			numberFormat = new NumberFormat(ndNumFmt);

		// Only a c:valAx looks outside itself: for c:scaling/c:min, c:scaling/c:max, c:majorUnit
		// and c:minorUnit, an unset value falls back to the first c:valAx under the same parent,
		// which can be this axis itself. Time units, crossesAt and the other values never fall
		// back.
		String localName = ndAxis.getName();
		boolean isValAxis = "valAx".equals(localName);
		
		XmlElement ndMin = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:min");
		// Double.valueOf throws NumberFormatException when the val attribute is not a number, and
		// this aborts the whole constructor.
		if (ndMin != null)
			minimum = Double.valueOf(ndMin.getAttribute("val"));
		else if (isValAxis) {
			// On the parent, so a secondary value axis with no scaling of its own takes the
			// scaling of the first value axis in the plot area.
			ndMin = (XmlElement) ndAxis.getParent().selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:scaling/c:min");
			if (ndMin != null)
				minimum = Double.valueOf(ndMin.getAttribute("val"));
		}

		XmlElement ndMax = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:scaling/c:max");
		if (ndMax != null)
			maximum = Double.valueOf(ndMax.getAttribute("val"));
		else if (isValAxis) {
			ndMax = (XmlElement) ndAxis.getParent().selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:scaling/c:max");
			if (ndMax != null)
				maximum = Double.valueOf(ndMax.getAttribute("val"));
		}

		XmlElement ndMajorUnit = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorUnit");
		if (ndMajorUnit != null)
			majorUnit = Double.valueOf(ndMajorUnit.getAttribute("val"));
		else if (isValAxis) {
			ndMajorUnit = (XmlElement) ndAxis.getParent().selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:majorUnit");
			if (ndMajorUnit != null)
				majorUnit = Double.valueOf(ndMajorUnit.getAttribute("val"));
		}

		XmlElement ndMinorUnit = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorUnit");
		if (ndMinorUnit != null)
			minorUnit = Double.valueOf(ndMinorUnit.getAttribute("val"));
		else if (isValAxis) {
			ndMinorUnit = (XmlElement) ndAxis.getParent().selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:valAx/c:minorUnit");
			if (ndMinorUnit != null)
				minorUnit = Double.valueOf(ndMinorUnit.getAttribute("val"));
		}

		XmlElement ndMajorTimeUnit = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:majorTimeUnit");
		if (ndMajorTimeUnit != null)
			majorTimeUnit = ndMajorTimeUnit.getAttribute("val");

		XmlElement ndMinorTimeUnit = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:minorTimeUnit");
		if (ndMinorTimeUnit != null)
			minorTimeUnit = ndMinorTimeUnit.getAttribute("val");

		XmlElement ndBaseTimeUnit = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:baseTimeUnit");
		if (ndBaseTimeUnit != null)
			baseTimeUnit = ndBaseTimeUnit.getAttribute("val");

		XmlElement ndTickLblSkip = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:tickLblSkip");
		if (ndTickLblSkip != null)
			tickLabelSkip = new Integer(ndTickLblSkip.getAttribute("val"));

		XmlElement ndCrossBetween = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossBetween");
		if (ndCrossBetween != null)
			crossBetween = ndCrossBetween.getAttribute("val");

		XmlElement ndCrossesAt = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:crossesAt");
		// Stored boxed so that hasCrossesAt can tell an absent value from 0.
		if (ndCrossesAt != null)
			crossesAt = Double.parseDouble(ndCrossesAt.getAttribute("val"));

		XmlElement ndAxPos = (XmlElement) ndAxis.selectNodeWithNamespaces("c", "http://schemas.openxmlformats.org/drawingml/2006/chart", "c:axPos");
		// c:axPos is required as well. At most one of the four flags becomes true; any value other
		// than l, r, b or t leaves all four false.
		axPosLeft = "l".equals(ndAxPos.getAttribute("val"));
		axPosRight = "r".equals(ndAxPos.getAttribute("val"));
		axPosBottom = "b".equals(ndAxPos.getAttribute("val"));
		axPosTop = "t".equals(ndAxPos.getAttribute("val"));
	}

	/** Returns the c:txPr element or null if not present. */
	public XmlNode getTxPrNode()
	{
		return txPrNode;
	}

	/** Returns the text properties (defaults if not defined). */
	public TextProperties getTextProperties()
	{
		return textProps;
	}
	
	/** True if the axis has a c:majorGridlines element, false otherwise. */
	public boolean hasMajorGridlines()
	{
		return majorGridlines != null;
	}

	/** Returns the major Gridlines displayed for the axis. */
	public Gridlines getMajorGridlines()
	{
		return majorGridlines;
	}

	/** True if the axis has c:minorGridlines element, false otherwise. */
	public boolean hasMinorGridlines()
	{
		return minorGridlines != null;
	}

	/** Returns the minor Gridlines displayed for the axis. */
	public Gridlines getMinorGridlines()
	{
		return minorGridlines;
	}

	/** Returns the value for the c:majorTickMark child element of the axis. */
	public String getMajorTickMark()
	{
		return majorTickMark;
	}

	/** True if the axis has any major tick marks, false otherwise.  */
	public boolean hasMajorTickMarks()
	{
		return !"none".equals(getMajorTickMark());
	}
	
	/** Returns the value for the c:minorTickMark child element of the axis. */
	public String getMinorTickMark()
	{
		return minorTickMark;
	}

	/** True if the axis has any minor tick marks, false otherwise.  */
	public boolean hasMinorTickMarks()
	{
		// The null test is needed because, unlike the major tick mark, a missing minor tick mark
		// has no default.
		return getMinorTickMark() != null && !"none".equals(getMinorTickMark());
	}

	/**
	 * Returns the value for the c:tickLblPos child
	 * element of the axis that indicates the position of tick labels to this axis.
	 */
	public String getTickLabelPosition()
	{
		return tickLabelPosition;
	}

	/** Returns the value for the c:lblOffset child element of the axis. */
	public int getLabelOffset()
	{
		// Unboxes labelOffset, so this throws NullPointerException when the axis had no
		// c:lblOffset; there is no has-method to check first.
		return labelOffset;
	}

	/** True if the axis has tick labels enabled, false otherwise.  */
	public boolean hasTickLabelsEnabled()
	{
		return hasTickLabels;
	}

	/** True if the axis has shape properties with the a:ln/a:noFill element, false otherwise. */
	public boolean hasNoLineFillFlag()
	{
		return hasNoLineFill;
	}

	/** Returns the c:delete child element value of the value axis that indicates whether the
	 * axis is deleted.
	 */
	public String getDeleteVal()
	{
		return deleteVal;
	}

	/** True if the axis has the c:delete element set to on, 1 or true. */
	public boolean isDeleted()
	{
		return deleted;
	}
	
	public boolean isShowingTickLabels() {
        // A deleted axis shows no tick labels even when tickLblPos is not "none".
        return hasTickLabelsEnabled() && !isDeleted();
    }

	/** Returns true if the axis has a title, false otherwise.  */
	public boolean hasTitle()
	{
		return titleProps != null;
	}
	
	/** Returns the title's rich text body. */
	public RichTextBody getTitleBody()
	{
		// Requires hasTitle() to be true; otherwise titleProps is null and this throws
		// NullPointerException.
		return titleProps.getBody();
	}

	/** Returns true if the axis has number format. */
	public boolean hasNumberFormat()
	{
		return numberFormat != null;
	}

	/** Returns the number format */
	public NumberFormat getNumberFormat()
	{
		return numberFormat;
	}

	/** True if a minimum, maximum, major unit or major time unit is set. */
	public boolean hasScaling() {
	    // The minor unit and minor time unit do not count as scaling on their own.
	    return hasMinimum() || hasMaximum() || hasMajorUnit() || hasMajorTimeUnit();
	}
	
	/** True if the minimum is set. */
	public boolean hasMinimum()
	{
		return minimum != null;
	}

	/** Returns the min. */
	public Double getMinimum()
	{
		return minimum;
	}

	/** True if the maximum is set. */
	public boolean hasMaximum()
	{
		return maximum != null;
	}

	/** Returns the max. */
	public Double getMaximum()
	{
		return maximum;
	}

	/** True if the majorUnit is set. */
	public boolean hasMajorUnit()
	{
		return majorUnit != null;
	}

	/** Returns the majorUnit. */
	public Double getMajorUnit()
	{
		return majorUnit;
	}

	/** True if the minorUnit is set. */
	public boolean hasMinorUnit()
	{
		return minorUnit != null;
	}

	/** Returns the minorUnit. */
	public Double getMinorUnit()
	{
		return minorUnit;
	}

	/** True if the majorTimeUnit is set. */
	public boolean hasMajorTimeUnit()
	{
		return majorTimeUnit != null;
	}

	/** Returns the majorTimeUnit. */
	public String getMajorTimeUnit()
	{
		return majorTimeUnit;
	}
	
	/** Sets the majorTimeUnit. */
	public void setMajorTimeUnit(String mtu)
	{
		// Overrides the value read from c:majorTimeUnit; passing null makes hasMajorTimeUnit false
		// and can turn hasScaling false.
		majorTimeUnit = mtu;
	}

	/** True if the minorTimeUnit is set. */
	public boolean hasMinorTimeUnit()
	{
		return minorTimeUnit != null;
	}

	/** Returns the minorTimeUnit. */
	public String getMinorTimeUnit()
	{
		return minorTimeUnit;
	}

	/** True if the baseTimeUnit is set. */
	public boolean hasBaseTimeUnit()
	{
		return baseTimeUnit != null;
	}

	/** Returns the baseTimeUnit. */
	public String getBaseTimeUnit()
	{
		return baseTimeUnit;
	}

	/** Sets the baseTimeUnit. */
	public void setBaseTimeUnit(String value)
	{
		// Overrides the value read from c:baseTimeUnit; null clears it.
		baseTimeUnit = value;
	}

	/** True if the tickLabelSkip is set. */
	public boolean hasTickLabelSkip()
	{
		return tickLabelSkip != null;
	}

	/** Returns the tickLabelSkip. */
	public Integer getTickLabelSkip()
	{
		return tickLabelSkip;
	}

	/** Returns the crossBetween. */
	public String getCrossBetween()
	{
		return crossBetween;
	}

	/** True if the crossesAt value is set. */
	public boolean hasCrossesAt()
	{
		return crossesAt != null;
	}

	/** Returns the crossesAt. */
	public double getCrossesAt()
	{
		// Unboxes crossesAt; call hasCrossesAt first, since an absent value throws
		// NullPointerException.
		return crossesAt;
	}

	/** Returns true if the axis values are contiguous (a value axis, or a date axis when dates may be contiguous). */
	public boolean isContiguousDates()
	{
		return contiguousDates;
	}

	/** Returns true if the axis position is set to left, false otherwise.  */
	public boolean isLeftAxisPos()
	{
		return axPosLeft;
	}

	/** Returns true if the axis position is set to right, false otherwise.*/
	public boolean isRightAxisPos()
	{
		return axPosRight;
	}

	/** Returns true if the axis position is set to bottom, false otherwise. */
	public boolean isBottomAxisPos()
	{
		return axPosBottom;
	}

	/** Returns true if the axis position is set to top, false otherwise.  */
	public boolean isTopAxisPos()
	{
		return axPosTop;
	}

	/** Returns true if the axis position is set to right or left, false otherwise. */
	public boolean isVerticalAxisPos()
	{
		// An axis whose c:axPos had an unrecognized value is neither vertical nor horizontal.
		return isRightAxisPos() || isLeftAxisPos();
	}

	/** Returns the axId. */
	public String getAxId()
	{
		return axId;
	}

	/** Returns the shape props. */
	public ShapeProps getShapeProps()
	{
		return shapeProps;
	}

    /** Returns true if the text rotation of the axis is 0, 90, 180, -90, or -180. */
    public boolean isRightAngleRotation()
    {
    	// The comparisons below are exact double equality, so a converted rotation of 89.9 or 45
    	// counts as not right-angled, while 90 or -180 does.
    	double rotation = ChartUnits.toChartAngle(getTextProperties().getBodyProperties().getRotation(), false);
    	boolean isRightAngleRot = rotation == 0 ||
    	           rotation == -90 || rotation == 90 ||
    	           rotation == -180 || rotation == 180; 
    	return isRightAngleRot;
    }

}
