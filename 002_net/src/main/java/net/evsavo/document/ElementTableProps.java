package net.evsavo.document;

import java.util.ArrayList;

/**The properties of a table.
 */
public class ElementTableProps extends ElementCellProps {
	/**
	 * Fixed serial version, so serialized properties stay readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Border brdrHorz;
	private Border brdrVert;
	private IntProperty leftMargin;
	private BoolProperty autoFit;
	private IntProperty cellSpacing;
	private StringProperty style;
	private ArrayList styles;
	private TableStyleProps tblStyleProps;
	private ArrayList tblstylePropsList;

	private BoolProperty ltr;
    private int[] columns;
	private int[] columnBreaks;

	public ElementTableProps() {
		// Every field must be created before assign runs, because assign calls assign on each
		// existing property.
		init();
	}

	public ElementTableProps(final ElementTableProps props, final int changeTypes) {
		init();
		assign(props, changeTypes);
	}

	private void init() {
		// The vertical alignment inherited from ElementCellProps is replaced with a '*' default.
		vAlign = new CharProperty('*');
		brdrHorz = new Border();
		brdrVert = new Border();
		leftMargin = new IntProperty(0);
		autoFit = new BoolProperty(false);
		cellSpacing = new IntProperty(0);
		style = new StringProperty();
		tblStyleProps = new TableStyleProps();
		ltr = new BoolProperty(true);
		// The arrays start empty, not null, so assign and equals can read their lengths.
		columns = new int[0];
		columnBreaks = new int[0];
		styles = new ArrayList();
		tblstylePropsList = new ArrayList();
	}

	/**Assign all values from one element to this one.
	 * @param	changeTypes	indicates which properties we want to assign.
	 */
	public void assign(final ElementTableProps props, final int changeTypes) {
		// The super call runs first so the cell-level properties are set before the table ones.
		super.assign(props, changeTypes);
		brdrHorz.assign(props.brdrHorz, changeTypes);
		brdrVert.assign(props.brdrVert, changeTypes);
		leftMargin.assign(props.leftMargin, changeTypes);
		autoFit.assign(props.autoFit, changeTypes);
		cellSpacing.assign(props.cellSpacing, changeTypes);
		style.assign(props.style, changeTypes);
		ltr.assign(props.ltr, changeTypes);
		// These three are shared by reference with props, so adding to one list changes both
		// objects.
		styles=props.styles;
		tblstylePropsList=props.tblstylePropsList;
		tblStyleProps=props.tblStyleProps;
		// The column arrays are copied, so later edits to props' arrays do not reach this object.
		columns = new int[props.columns.length];
		System.arraycopy(props.columns, 0, columns, 0, columns.length);
		columnBreaks = new int[props.columnBreaks.length];
		System.arraycopy(props.columnBreaks, 0, columnBreaks, 0, columnBreaks.length);
	}

	/** Return the horizontal border for this element.
	 * @return the horizontal border for this element
	 */
	public Border getHorzBorder() {
		return brdrHorz;
	}

	/** Return the vertical border for this element.
	 * @return the vertical border for this element
	 */
	public Border getVertBorder() {
		return brdrVert;
	}

	/** Not supported for tables.
	 * @throws UnsupportedOperationException always
	 */
	public Border getBetweenBorder() {
		// Table properties have no between border, so this call always fails.
		throw new UnsupportedOperationException("not supported");
	}

	/** Return the autofit setting for this element.
	 * @return the autofit setting for this element
	 */
	public BoolProperty getIsAutoFit() {
		return autoFit;
	}

	/** Return the cell spacing for this element.
	 * @return the cell spacing for this element
	 */
	public IntProperty getCellSpacing() {
		return cellSpacing;
	}

	/** Return the left margin for this element.
	 * @return the left margin for this element
	 */
	public IntProperty getLeftMargin() {
		return leftMargin;
	}

	/** Return the style for this element.
	 * @return the style for this element
	 */
	public StringProperty getStyle() {
		return style;
	}

	/** Return the ltr for this element.
	 * @return the ltr for this element
	 */
	public BoolProperty getLtr() {
		return ltr;
	}

	/** Return the widths of the cells.
	 * @return the widths of the cells.
	 */
	public int[] getCellWidths() {
		// This returns the internal array, and writes to it change these properties.
		return columns;
	}

	/** Set the widths of the cells.
	 * @param list widths of the cells, as Integers.
	 */
	public void setCellWidths(final ArrayList list) {
		// Every list entry must be an Integer. Any other type throws ClassCastException, and a
		// null entry throws NullPointerException.
		columns = new int[list.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = ((Integer)list.get(i)).intValue();
	}

	/** Return the column breaks.
	 * @return the column breaks
	 */
	public int[] getCellBreaks() {
		return columnBreaks;
	}

	/** Set the column breaks.
	 * @param list the column breaks, as Integers.
	 */
	public void setCellBreaks(final ArrayList list) {
		// The list must hold only Integers, the same rule as setCellWidths.
		columnBreaks = new int[list.size()];
		for (int i = 0; i < columnBreaks.length; i++)
			columnBreaks[i] = ((Integer)list.get(i)).intValue();
	}

	public TableStyleProps getTblStyleProps() {
		return tblStyleProps;
	}

	public void setTblStyleProps(final TableStyleProps tblStyleProps) {
		this.tblStyleProps = tblStyleProps;
	}

	public void addToTblStylesList(final StringProperty str)
	{
		styles.add(str);
	}

	public StringProperty getFromTblStylesList(final int index) {
		// An index at or past the end returns null. A negative index still reaches ArrayList.get,
		// which throws.
		if(index<styles.size())
			return (StringProperty)styles.get(index);
		else
			return null;
	}

	public void addToTblStylesPropsList(final TableStyleProps tableStyleProps)
	{
		tblstylePropsList.add(tableStyleProps);
	}

	public TableStyleProps getFromTblStylesPropsList(final int index) {
		// The same bounds rule applies: too high returns null, and negative throws.
		if(index<tblstylePropsList.size())
			return (TableStyleProps)tblstylePropsList.get(index);
		else
			return null;
	}

	/**Compare all values of two elements for equality.
    * @param o  the element we are comparing to
    * @return   true if they are equal.
    */
    public boolean equals (final Object o) {
	    if (!(o instanceof ElementTableProps))
			return false;
		// The cell-level properties must match before the table ones are compared.
		if (!super.equals(o))
			return false;

	    ElementTableProps props = (ElementTableProps)o;
		// The style lists and tblStyleProps are not part of equality.
		if (props.autoFit.getValue() != autoFit.getValue())
			return false;
		if (props.cellSpacing.getValue() != cellSpacing.getValue())
			return false;
		if (props.leftMargin.getValue() != leftMargin.getValue())
			return false;
		if (props.ltr.getValue() != ltr.getValue())
			return false;
		if (!props.style.equals(style))
			return false;

		if (!props.brdrHorz.equals(brdrHorz))
			return false;
		if (!props.brdrVert.equals(brdrVert))
			return false;

		// Lengths are checked first so the loops below never index past props' arrays.
		if (props.columns.length != columns.length)
			return false;
		if (props.columnBreaks.length != columnBreaks.length)
			return false;
		for (int i = 0; i < columns.length; i++) {
			if (props.columns[i] != columns[i])
				return false;
		}
		for (int i = 0; i < columnBreaks.length; i++) {
			if (props.columnBreaks[i] != columnBreaks[i])
				return false;
		}

	    return true;
    }


	/**Compute a hash value for this object.
	 * @return  a hash value for this object.
	 */
	public int hashCode() {
		// The two super.hashCode() terms cancel under XOR, so the result is leftMargin's value
		// alone. That value is one that equals compares.
		return super.hashCode() ^ leftMargin.getValue() ^ super.hashCode();
	}

	/**Return the Element as a readable string - for debugging.
    * @return a description of this element.
    */
    public String toString() {
		return toString(0);
    }

    /**Return the Element as a readable string - for debugging.
     * @param depth the indent level for this element
     * @return a description of this element.
     */
     public String toString(final int depth) {
	    StringBuffer buffer = new StringBuffer();
		// Each depth level is indented by 21 spaces.
		for (int j = 0; j < depth; j++)
			buffer.append("                     ");
		buffer.append("props{style:").append(style.getValue()).append(",wid:").append(super.toString()).append(",lm:").append(leftMargin);
	    buffer.append(autoFit.getValue() ? ",AutoFit" : ",NotAutoFit");
			buffer.append("],Brdrs[H:").append(brdrHorz).append(",V:").append(brdrVert).append("]");
	    buffer.append(ltr.getValue() ? ",LTR" : ",RTL");
	    if (columns == null)
		    buffer.append(",cols:null");
	    else if (columns.length == 0)
		    buffer.append(",cols:[]");
	        else {
				buffer.append("\n");
				for (int j = 0; j < depth+1; j++)
					buffer.append("                     ");
		        buffer.append("cols:[");
	            for (int j = 0; j < columns.length; j++)
		            buffer.append(columns[j]).append(",");
		        // This drops the trailing comma after the last width. The branch guarantees at
		        // least one column was appended.
		        buffer.deleteCharAt(buffer.length()-1);
		        buffer.append("]");
		    }
	    buffer.append("}");
	    return buffer.toString();
    }
}
