/*
 * Holds a row's layout properties on top of the inherited width spec: keep flags, a header flag,
 * height, alignment, cell and twip offsets before and after, and a row style. assign builds a new
 * object for every property, so a copy shares no property objects with its source. Header rows
 * report both keep flags as true whatever value is stored. Equality compares every field, but
 * compares rowStyle's value only when both sides are set.
 */
package net.evsavo.document;

public class ElementRowProps extends WidthSpec {
    private static final long serialVersionUID = 1L;

	public ElementRowProps() {
		widthUnits = 0;
		keepTogether = new BoolProperty();
		keepWithNext = new BoolProperty();
		isHeader = new BoolProperty(false);
		// A height of 0 makes ElementRow.calcRect leave the last page's height as laid out.
		height = new IntProperty(0);
		align = new CharProperty('*');
		cellsAfter = cellsBefore = twipsAfter = twipsBefore = 0;
		rowStyle = new IntProperty();
	}

    /**
     * Fills every field through assign.
     */
    public ElementRowProps(ElementRowProps props) {assign(props);}

	public void assign(ElementRowProps props) {
		// super.copyFrom copies the width spec, and each property is created anew from the
		// source's, so later changes to one props object do not show in the other.
		super.copyFrom(props);
		keepTogether = new BoolProperty(props.keepTogether);
		keepWithNext = new BoolProperty(props.keepWithNext);
		isHeader = new BoolProperty(props.isHeader);
		height = new IntProperty(props.height);
		align = new CharProperty(props.align);
		cellsBefore = props.cellsBefore;
		twipsBefore = props.twipsBefore;
		cellsAfter = props.cellsAfter;
		twipsAfter = props.twipsAfter;
		rowStyle = new IntProperty(props.rowStyle);
	}

	// header rows are always kept together and with the next row
	public BoolProperty getKeepTogether() {
		// A new wrapper is built on each call around the stored property; the stored value itself
		// is left as it is.
		if (isHeader.getValue())
			return new BoolTrueProperty(keepTogether);

		return keepTogether;
	}
	public BoolProperty getKeepWithNext() {
		if (isHeader.getValue())
			return new BoolTrueProperty(keepWithNext);

		return keepWithNext;
	}
	public BoolProperty getIsHeader() {return isHeader;}
	public IntProperty getHeight() {return height;}
	public CharProperty getAlignment() {return align;}
	public int getTwipsBefore() {return twipsBefore;}
	public void setTwipsBefore(int twips) {twipsBefore = twips;}
	public int getTwipsAfter() {return twipsAfter;}
	public void setTwipsAfter(int twips) {twipsAfter = twips;}
	public int getCellsBefore() {return cellsBefore;}
	public void setCellsBefore(int cells) {cellsBefore = cells;}
	public int getCellsAfter() {return cellsAfter;}
	public void setCellsAfter(int cells) {cellsAfter = cells;}
	public IntProperty getRowStyle() {return rowStyle;}

	/**
	 * rowStyle values count only when set; two unset styles compare equal whatever values they
	 * hold.
	 */
	public boolean equals(Object o) {
		ElementRowProps props = (ElementRowProps)o;
		if (!super.equals(o))
			return false;
		if (props.keepTogether.getValue() != keepTogether.getValue())
			return false;
		if (props.keepWithNext.getValue() != keepWithNext.getValue())
			return false;
		if (props.isHeader.getValue() != isHeader.getValue())
			return false;
		if (props.height.getValue() != height.getValue())
			return false;
		if (props.align.getValue() != align.getValue())
			return false;
		if (props.cellsBefore != cellsBefore)
			return false;
		if (props.twipsBefore != twipsBefore)
			return false;
		if (props.cellsAfter != cellsAfter)
			return false;
		if (props.rowStyle.isSet() != rowStyle.isSet())
			return false;
		if (rowStyle.isSet() && props.rowStyle.getValue() != rowStyle.getValue())
			return false;
		if (props.twipsAfter != twipsAfter)
			return false;
		return true;
	}
	/**
	 * The keep flags, header flag and rowStyle are left out, so props differing only in those
	 * share a hash.
	 */
	public int hashCode() {
		return super.hashCode() ^
				    cellsBefore ^ twipsBefore ^cellsAfter ^ twipsAfter ^ height.getValue() ^ align.getValue();
	}
	/**
	 * Height is printed through IntProperty's toString, and the before and after cell counts
	 * appear twice.
	 */
	public String toString() {
		return "props{width:" + super.toString() + ",before:" + cellsBefore + "/" + twipsBefore + 
					",after:" + cellsAfter + "/" + twipsAfter + (keepTogether.getValue() ? ",TOGETHER" : "") +
					(keepWithNext.getValue() ? ",WITHNEXT" : "") + (isHeader.getValue() ? ",HEADER" : "") +	",ht:" + height + 
					",skip:" + cellsBefore + "/" + cellsAfter + "}";
	}

	private BoolProperty keepTogether;
	private BoolProperty keepWithNext;
	private BoolProperty isHeader;
	/**
	 * Can be 0, positive or negative. ElementRow.calcRect treats a positive value as a minimum
	 * total height and a negative value as an exact height on a single page.
	 */
	private IntProperty height;
	private CharProperty align;
	private int cellsBefore;
	/**
	 * twipsBefore and twipsAfter are added to the row width by ElementRow.calcRowWidth.
	 */
	private int twipsBefore;
	private int cellsAfter;
	private int twipsAfter;
	private IntProperty rowStyle;
}
