package net.evsavo.document;

/**
 * The table cell properties.
 */
public class ElementCellProps extends WidthSpec
//============================================
{
	private static final long serialVersionUID = 1L;

	protected CharProperty align;
	protected CharProperty vAlign;
	private IntProperty padLeft;
	private IntProperty padRight;
	private IntProperty padTop;
	private IntProperty padBottom;
	protected Border brdrLeft;
	protected Border brdrTop;
	protected Border brdrRight;
	protected Border brdrBottom;
	protected Shading background;
	protected TextRotation textDirection;
	protected BoolProperty wrapText;
	private IntProperty numFormat;
	private IntProperty cellStyle;

	/**
	 * The table cell props constructor w/ defaults.
	 */
	public ElementCellProps()
	//--------------------
	{
		// Defaults: align '*', vertical align 't', 108 padding on left and right, none on top and
		// bottom, wrapping on.
		align = new CharProperty('*');
		vAlign = new CharProperty('t');
		padLeft = new IntProperty(108);
		padRight = new IntProperty(108);
		padTop = new IntProperty(0);
		padBottom = new IntProperty(0);
		brdrLeft = new Border();
		brdrTop = new Border();
		brdrRight = new Border();
		brdrBottom = new Border();
		background = new Shading();
		textDirection = new TextRotation();
		wrapText = new BoolProperty(true);
		numFormat = new IntProperty();
		cellStyle = new IntProperty();
	}

	/**
	 * The table cell props copy constructor.
	 * 
	 * @param props
	 *            The current props to copy.
	 */
	public ElementCellProps(ElementCellProps props)
	//----------------------------------------------
	{
		// Every property is a new object. Later changes to either props object do not affect the
		// other.
		super.copyFrom(props);
		align = new CharProperty(props.align);
		vAlign = new CharProperty(props.vAlign);
		padLeft = new IntProperty(props.padLeft);
		padTop = new IntProperty(props.padTop);
		padRight = new IntProperty(props.padRight);
		padBottom = new IntProperty(props.padBottom);
		brdrLeft = new Border(props.brdrLeft);
		brdrTop = new Border(props.brdrTop);
		brdrRight = new Border(props.brdrRight);
		brdrBottom = new Border(props.brdrBottom);
		background = new Shading(props.background);
		textDirection = new TextRotation(props.textDirection);
		wrapText = new BoolProperty(props.wrapText);
		numFormat = new IntProperty(props.numFormat);
		cellStyle = new IntProperty(props.cellStyle);
	}

	/**
	 * Assigns the values of one object. Do NOT change this without changing equals, etc.
	 */
	public void assign(ElementCellProps props)
	//-----------------------------------------
	{
		// Values are copied into the existing property objects. References handed out by the
		// getters stay valid and see the new values.
		super.copyFrom(props);
		align.assign(props.align);
		vAlign.assign(props.vAlign);
		padLeft.assign(props.padLeft);
		padTop.assign(props.padTop);
		padRight.assign(props.padRight);
		padBottom.assign(props.padBottom);
		brdrLeft.assign(props.brdrLeft);
		brdrTop.assign(props.brdrTop);
		brdrRight.assign(props.brdrRight);
		brdrBottom.assign(props.brdrBottom);
		background.assign(props.background);
		textDirection.assign(props.textDirection);
		wrapText.assign(props.wrapText);
		numFormat.assign(props.numFormat);
		cellStyle.assign(props.cellStyle);
	}

	/**
	 * Assigns the values of one object where they are set. Do NOT change this without changing equals, etc.
	 */
	public void assignIfSet(ElementCellProps props)
	//---------------------------------------------
	{
		// Overlays only values that are set in props (isLegit for borders and shading). Everything
		// else keeps its current value.
		super.onCopy(props);
		if (props.align.isSet())
			align.assign(props.align);
		if (props.vAlign.isSet())
			vAlign.assign(props.vAlign);
		if (props.padLeft.isSet())
			padLeft.assign(props.padLeft);
		if (props.padTop.isSet())
			padTop.assign(props.padTop);
		if (props.padRight.isSet())
			padRight.assign(props.padRight);
		if (props.padBottom.isSet())
			padBottom.assign(props.padBottom);
		if (props.brdrLeft.isLegit())
			brdrLeft.assign(props.brdrLeft);
		if (props.brdrTop.isLegit())
			brdrTop.assign(props.brdrTop);
		if (props.brdrRight.isLegit())
			brdrRight.assign(props.brdrRight);
		if (props.brdrBottom.isLegit())
			brdrBottom.assign(props.brdrBottom);
		if (props.background.isLegit())
			background.assign(props.background);
		if (props.textDirection.isSet())
			textDirection.assign(props.textDirection);
		if (props.wrapText.isSet())
			wrapText.assign(props.wrapText);
		if (props.numFormat.isSet())
			numFormat.assign(props.numFormat);
		if (props.cellStyle.isSet())
			cellStyle.assign(props.cellStyle);
	}

	/**
	 * Alignment of the cell.
	 * 
	 * @return The value.
	 */
	public CharProperty getAlignment()
	//-------------------------------
	{
		// All getters return the live property objects. Changing one changes these props, and
		// every cell sharing them.
		return align;
	}

	/**
	 * The vertical alignment.
	 * 
	 * @return The alignment.
	 */
	public CharProperty getVerticalAlignment()
	//----------------------------------------
	{
		return vAlign;
	}

	/**
	 * The left padding.
	 * 
	 * @return The value.
	 */
	public IntProperty getPadLeft()
	//---------------------------
	{
		return padLeft;
	}

	/**
	 * The right padding.
	 * 
	 * @return The value.
	 */
	public IntProperty getPadRight()
	//----------------------------
	{
		return padRight;
	}

	/**
	 * The top padding.
	 * 
	 * @return The value.
	 */
	public IntProperty getPadTop()
	//---------------------------
	{
		return padTop;
	}

	/**
	 * The bottom padding.
	 * 
	 * @return The value.
	 */
	public IntProperty getPadBottom()
	//------------------------------
	{
		return padBottom;
	}

	/**
	 * The left border properties.
	 * 
	 * @return The left border properties.
	 */
	public Border getLeftBorder()
	//---------------------------
	{
		return brdrLeft;
	}

	/**
	 * The top border properties.
	 * 
	 * @return The top border properties.
	 */
	public Border getTopBorder()
	//---------------------------
	{
		return brdrTop;
	}

	/**
	 * The right border properties.
	 * 
	 * @return The right border properties.
	 */
	public Border getRightBorder()
	//----------------------------
	{
		return brdrRight;
	}

	/**
	 * The bottom border properties.
	 * 
	 * @return The bottom border properties.
	 */
	public Border getBottomBorder()
	//-----------------------------
	{
		return brdrBottom;
	}

	/**
	 * The value of the cell's background.
	 * 
	 * @return The cell's background.
	 */
	public Shading getBackground()
	//-----------------------------
	{
		return background;
	}

	/**
	 * The value of the cell's text direction.
	 * 
	 * @return The cell's text direction.
	 */
	public TextRotation getTextDirection()
	//-----------------------------------
	{
		return textDirection;
	}

	/**
	 * True if the text in this cell can wrap.
	 * 
	 * @return The wrap text property.
	 */
	public BoolProperty getWrapText()
	//-----------------
	{
		return wrapText;
	}

	/**
	 * Returns the numeric format property.
	 * 
	 * @return The numeric format.
	 */
	public IntProperty getNumFormat()
	//------------------------------
	{
		return numFormat;
	}

	/**
	 * The cell style property.
	 */
	public IntProperty getCellStyle()
	//-------------------------------
	{
		return cellStyle;
	}

	/**
	 * Compares with obj for equality.
	 * 
	 * @param obj
	 *            the object to test against.
	 */
	public boolean equals(Object obj)
	//-------------------------------
	{
		if (!(obj instanceof ElementCellProps))
			return false;
		if (!super.equals(obj))
			return false;
		ElementCellProps props = (ElementCellProps) obj;
		// Simple properties are compared by value. Borders, direction, wrap and shading are
		// compared with their own equals.
		if (props.align.getValue() != align.getValue())
			return false;
		if (props.vAlign.getValue() != vAlign.getValue())
			return false;
		if (props.padLeft.getValue() != padLeft.getValue())
			return false;
		if (props.padRight.getValue() != padRight.getValue())
			return false;
		if (props.padTop.getValue() != padTop.getValue())
			return false;
		if (props.padBottom.getValue() != padBottom.getValue())
			return false;
		if (props.numFormat.getValue() != numFormat.getValue())
			return false;
		if (props.cellStyle.getValue() != cellStyle.getValue())
			return false;
		if (!props.brdrLeft.equals(brdrLeft))
			return false;
		if (!props.brdrTop.equals(brdrTop))
			return false;
		if (!props.brdrRight.equals(brdrRight))
			return false;
		if (!props.brdrBottom.equals(brdrBottom))
			return false;
		if (!props.textDirection.equals(textDirection))
			return false;
		if (!props.wrapText.equals(wrapText))
			return false;
		return props.background.equals(background);
	}

	/**
	 * The hashcode (XOR of the various values).
	 * 
	 * @return The hash code.
	 */
	public int hashCode()
	//-------------------
	{
		// Omits numFormat, cellStyle, textDirection and wrapText. Equal props still hash equal.
		// With XOR, matching pairs cancel: padLeft and padRight both 108 contribute 108 ^ 108 = 0.
		return (super.hashCode() ^ align.getValue() ^ vAlign.getValue() ^ padLeft.getValue() ^ padRight.getValue()
				^ padTop.getValue() ^ padBottom.getValue() ^ brdrLeft.hashCode() ^ brdrTop.hashCode()
				^ brdrRight.hashCode() ^ brdrBottom.hashCode() ^ background.hashCode());
	}

	public String toString()
	//----------------------
	{
		return ("props{width:" + super.toString() + ",aln:" + align.getValue() + ",vln:" + vAlign.getValue()
				+ ",Pad[Lt:" + padLeft.getValue() + ",Top:" + padTop.getValue() + ",Rt:" + padRight.getValue() + ",Bt:"
				+ padBottom.getValue() + ",Lt:" + brdrLeft + ",Tp:" + brdrTop + ",Rt:" + brdrRight + ",Bt:"
				+ brdrBottom + "," + background + "}");
	}

}
