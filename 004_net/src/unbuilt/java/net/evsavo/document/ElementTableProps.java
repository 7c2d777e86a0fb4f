package net.evsavo.document;

import java.util.ArrayList;

/**
 * An object that contains all the column widths on a table. Several fields are for table drawing, not
 * part of the OpenXML format.
 *
 */
public class ElementTableProps extends ElementCellProps {
	private static final long serialVersionUID = 1L;

    private Border brdrHorz;
    private Border brdrVert;
    private IntProperty leftMargin;
    private BoolProperty autoFit;
    private IntProperty cellSpacing;
    private String style;
    // if the table is LTR or RTL.
    private boolean     ltr;
    
    // column widths (in twips) - this is the upper right corner of the column
    private int[] columns;
    // column break positions - this only holds the upper right corner of merged cells
    private int[] columnBreaks;

    // number of rows in the table - not part of OpenXML.
    private int rowCount;
    // number of columns in the table - not part of OpenXML.
    private int columnCount;
    
    // height of most rows in the table - not part of OpenXML.
    private int defaultRowHeight;

	
	/**
	 * Constructor. Creates a table properties element.
	 */
	public ElementTableProps() {
		// The column arrays start empty rather than null, so equals and toString can read their
		// lengths without a null check.
		brdrLeft = new Border();
		brdrTop = new Border();
		brdrRight = new Border();
		brdrBottom = new Border();
		brdrHorz = new Border();
		brdrVert = new Border();
		leftMargin = new IntProperty(0);
		autoFit = new BoolProperty(false);
		cellSpacing = new IntProperty(0);
		style = null;
		ltr = true;
	    background = new Shading();
	    columns = new int[0];
	    columnBreaks = new int[0];
	    rowCount = 0;
	    columnCount = 0;
	    defaultRowHeight = 0;
	}

	/**
	 * Creates a table properties element as a copy of the source one. 
	 * @param source the table properties element to copy.
	 */
	public ElementTableProps(ElementTableProps source) {
		// Everything is taken from assign, so source must not be null.
		assign(source);	
	}
	
	/**
	 * Copies the contents of the source object. 
	 * @param source the object to copy.
	 */
	public void assign(ElementTableProps source) {
		// The inherited parts are copied first, then this class's own fields. background is
		// replaced again below with a fresh Shading copy.
		super.assign(source);
		brdrHorz = new Border(source.brdrHorz);
		brdrVert = new Border(source.brdrVert);
		leftMargin = new IntProperty(source.leftMargin);
		autoFit = new BoolProperty(source.autoFit);
		cellSpacing = new IntProperty(source.cellSpacing);
		style = source.style;
		ltr = source.ltr;
	    background = new Shading(source.background);
	    // The arrays are copied element by element, so later changes to the source's arrays do not
	    // reach this copy. style is shared, which is fine because Strings are immutable.
	    columns = new int[source.columns.length];
	    System.arraycopy(source.columns, 0, columns, 0, columns.length);
	    columnBreaks = new int[source.columnBreaks.length];
	    System.arraycopy(source.columnBreaks, 0, columnBreaks, 0, columnBreaks.length);
	    rowCount = source.rowCount;
	    columnCount = source.columnCount;
	    defaultRowHeight = source.defaultRowHeight;
	}
	
    public Border getLeftBorder() {
        return brdrLeft;
    }

    public Border getTopBorder() {
        return brdrTop;
    }

    public Border getRightBorder() {
        return brdrRight;
    }

    public Border getBottomBorder() {
        return brdrBottom;
    }

    public Border getHorzBorder() {
        return brdrHorz;
    }

    public Border getVertBorder() {
        return brdrVert;
    }

    public BoolProperty getIsAutoFit() {
		return autoFit;
	}
	public IntProperty getCellSpacing() {
		return cellSpacing;
	}
	public IntProperty getLeftMargin() {
        return leftMargin;
    }
	public String getStyle() {
		return style;
	}
	public void setStyle(String val) {
		style = val;
	}
	
    public Shading getBackground() {
        return background;
    }

    public boolean getLtr() {
		return ltr;
	}
	
    public void setLtr(boolean ltr) {
		this.ltr = ltr;
	}
	
    /**
     * Returns the upper right corner of each column. Not part of OpenXML.
     * @return The width (in twips) of all the columns in the table (not including spacing).
     */
	public int[] getCellWidths() {
		// This returns the internal array, so writing into it changes these properties directly.
		return columns;
	}

	/**
	 * Every entry must be an Integer. Any other type throws ClassCastException, and a null entry
	 * throws on unboxing. For example, the list [1440, 2880] becomes {1440, 2880}.
	 */
	public void setCellWidths(ArrayList widths) {
		columns = new int[widths.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = (Integer) widths.get(i);
	}

    /**
     * Returns the upper right corner of each column split. Not part of OpenXML.
     * @return The width (in twips) of all the columns in the table (not including spacing).
     */
	public int[] getCellBreaks() {
		return columnBreaks;
	}

	/**
	 * The same rules as setCellWidths apply: Integer entries only, and no nulls.
	 */
	public void setCellBreaks(ArrayList breaks) {
		columnBreaks = new int[breaks.size()];
		for (int i = 0; i < columnBreaks.length; i++)
			columnBreaks[i] = (Integer) breaks.get(i);
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount){
		this.rowCount = rowCount;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount){
		this.columnCount = columnCount;
	}


	public int getDefaultRowHeight() {
		return defaultRowHeight;
	}

	public void setDefaultRowHeight(int height){
		this.defaultRowHeight = height;
	}


	//------------------------------------------
	@Override
	public boolean equals(Object obj) {
		if	(!(obj instanceof ElementTableProps)) 
			return false;
		if (!super.equals(obj))
			return false;
		ElementTableProps t = (ElementTableProps) obj;
		// The property values are compared, not the property objects, so separately built
		// properties with the same value match.
		if (t.autoFit.getValue() != autoFit.getValue())
			return false;
		if (t.cellSpacing.getValue() != cellSpacing.getValue())
			return false;
		if (t.leftMargin.getValue() != leftMargin.getValue())
			return false;
		if (t.ltr != ltr)
			return false;
		// Styles match only when both are null or both are non-null and equal. This check guards
		// the equals call on the next test.
		if (t.style == null && style != null || t.style != null && style == null)
			return false;
		if (style != null && !t.style.equals(style))
			return false;
		if (!t.background.equals(background))
			return false;
		if (!t.brdrLeft.equals(brdrLeft))
			return false;
		if (!t.brdrTop.equals(brdrTop))
			return false;
		if (!t.brdrRight.equals(brdrRight))
			return false;
		if (!t.brdrBottom.equals(brdrBottom))
			return false;
		if (!t.brdrHorz.equals(brdrHorz))
			return false;
		if (!t.brdrVert.equals(brdrVert))
			return false;
		// The lengths are checked first, so the loops below never index past the end of t's
		// arrays.
		if (t.columns.length != columns.length)
			return false;
		if (t.columnBreaks.length != columnBreaks.length)
			return false;
		if (t.rowCount != rowCount)
			return false;
		if (t.columnCount != columnCount)
			return false;
		if (t.defaultRowHeight != defaultRowHeight)
			return false;

		for (int i = 0; i < columns.length; i++) {
			if (t.columns[i] != columns[i])
				return false;
		}
		for (int i = 0; i < columnBreaks.length; i++) {
			if (t.columnBreaks[i] != columnBreaks[i])
				return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ leftMargin.getValue() ^ super.hashCode();
	}





	/** Return a string representing this table properties.
	 * @see net.evsavo.document.ElementCellProps#toString()
	 * @return String containing info about this table properties.
	 */
	public String toString() {
		return toString(0);
	}
	
	/** Return a string representing this table properties with a specific indent level.
	 * @param level - The indent level of this table properties.
	 * @return String containing info about this table properties.
	 */
	public String toString(int level) {
		StringBuffer buf = new StringBuffer();
		
		// Each indent level adds 21 spaces.
		for (int j = 0; j < level; j++)
			buf.append("                     ");
		buf.append("props{style:").append(style).append(",wid:").append(super.toString()).append(",lm:").append(leftMargin);
		buf.append(autoFit.getValue() ? ",AutoFit" : ",NotAutoFit").append("],bkgnd:").append(background.toString()) ;
		buf.append(",Brdrs[Lt:").append(brdrLeft).append(",Top:").append(brdrTop).append(",Rt:").append(brdrRight);
		buf.append(",Bt:").append(brdrBottom).append(",H:").append(brdrHorz).append(ltr ? ",LTR" : ",RTL");
		buf.append(",V:").append(brdrVert).append("]");
		if (columns == null)
			buf.append(",cols:null");  // should never happen
		else if (columns.length == 0)
			buf.append(",cols:[]");
		else {
			buf.append("\n");
			for (int j = 0; j < level+1; j++)
				buf.append("                     ");
			buf.append("cols:[");
			for (int j = 0; j < columns.length; j++) 
				buf.append(columns[j]).append(",");
			// This drops the trailing comma. It is only reached with at least one column, so there
			// is always a comma to remove. For example, {1440, 2880} prints as "cols:[1440,2880]".
			buf.deleteCharAt(buf.length() - 1);
			buf.append("]");
		}
		buf.append("}");
		return buf.toString();
	}

}
