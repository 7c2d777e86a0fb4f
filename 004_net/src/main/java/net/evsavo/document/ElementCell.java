package net.evsavo.document;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.util.AssertException;

/**
 * Is a table cell. Holds a body of elements.
 * 
 * @see ElementCellProps
 */
public class ElementCell extends Element
//============================================
{
	private static final long serialVersionUID = 1L;

	public static final int CELL_TYPE_BODY = 0;
	public static final int CELL_TYPE_NUMBER = 1;
	public static final int CELL_TYPE_FORMULA = 2;
	public static final int CELL_TYPE_BOOLEAN = 3;
	public static final int CELL_TYPE_ERROR = 4;
	public static final int CELL_TYPE_EMPTY = 5;
	public static final int CELL_TYPE_DATETIME = 6;

	ElementCellProps props;
	private LinkedList body; // Element
	private int numVertMerge;
	private ElementCell firstVertMerge;
	private boolean lastVertMerged;
	private int numHorzMerge;
	private boolean firstCell; // first cell on the page?
	private boolean lastCell; // last cell on the page?
	private int vertAdjust;

	/** If not null, it is a list of java.awt.Rectangle, one per page. */
	private ArrayList rects;

	private int cellType; // CELL_TYPE_xxx
	private String formula;
	private Object value; // Number, Date, Boolean or String

	private String hyperlink;
	/** If this is a copy of another cell, this is the location of that cell (null normally). */
	private Point sourceCell;

	public void setTxBody(Property txBody) {
		this.txBody = txBody;
	}

	public Property getTxBody() {
		return txBody;
	}

	public void setTcPr(Property tcPr) {
		this.tcPr = tcPr;
	}

	public Property getTcPr() {
		return tcPr;
	}

	private Property txBody;
	private Property tcPr;

	/** Creates an empty cell. */
	public ElementCell()
	//-----------------
	{
		rects = null;
		props = new ElementCellProps();
		body = new LinkedList();
		numVertMerge = 0;
		firstVertMerge = null;
		lastVertMerged = false;
		numHorzMerge = 1;
		lastCell = false;
		firstCell = false;
		vertAdjust = 0;
		breakLoc = null;
		cellType = CELL_TYPE_BODY;
		formula = null;
		value = null;
		tcPr = null;
		txBody = null;
		hyperlink = null;
		sourceCell = null;
	}

	/** Copy constructor. The body is only copied if body is true, else it is empty. */
	public ElementCell(ElementCell cell, boolean body, boolean copyPos)
	//---------------------------------------------------------------
	{
		// At this point props and body are still null. With copyPos true, assign therefore builds
		// a new ElementCellProps rather than assigning into one.
		assign(cell, body, copyPos);
		// With body false, assign leaves this.body untouched. Here that means null, so an empty
		// list is supplied.
		if (!body)
			this.body = new LinkedList();
	}

	/**
	 * Returns a copy of this cell without its body.
	 * 
	 * @return a copy of the element.
	 */
	public Element copy(boolean copyPos)
	//----------------------------------
	{
		// The props are copied if copyPos is true, else the copy shares this cell's
		// ElementCellProps instance. The body starts empty.
		return new ElementCell(this, false, copyPos);
	}

	/**
	 * Returns a copy of this cell without its body.
	 * 
	 * @return a snapshot of this element.
	 */
	public ElementCell snapshot()
	//---------------------------
	{
		// Same as copy: props are shared and the body is empty.
		return new ElementCell(this, false, false);
	}

	/** @return the type code of a cell. */
	public int getTypeCode()
	//------------------------
	{
		// 2 is this class's own code. addBody rejects it, so a cell cannot be placed directly in
		// another cell's body.
		return 2;
	}

	/**
	 * Assigns the values of the given cell. The properties are copied if copyPos is true, else shared. The body is
	 * copied if body is true.
	 */
	public void assign(ElementCell cell, boolean body, boolean copyPos)
	//-----------------------------------------------------------------
	{
		// With copyPos the props are copied, into the existing object if there is one. Otherwise
		// both cells point at the same ElementCellProps.
		if (copyPos) {
			if (props == null)
				props = new ElementCellProps(cell.props);
			else
				props.assign(cell.props, Property.MODE_ASSIGN);
		} else
			props = cell.props;
		numVertMerge = cell.numVertMerge;
		// A reference to the group's first cell, not a copy. The copy joins the same vertical
		// merge group.
		firstVertMerge = cell.firstVertMerge;
		numHorzMerge = cell.numHorzMerge;
		lastVertMerged = cell.lastVertMerged;
		firstCell = cell.firstCell;
		lastCell = cell.lastCell;
		vertAdjust = cell.vertAdjust;
		// breakLoc, formula, value, tcPr, txBody and hyperlink are shared by reference, not
		// cloned.
		breakLoc = cell.breakLoc;

		// The list is new, but addAll copies references. Both cells hold the same Rectangle
		// objects, so changing one through getRect also changes the other.
		if (cell.rects == null)
			rects = null;
		else {
			rects = new ArrayList();
			rects.addAll(cell.rects);
		}
		cellType = cell.cellType;
		formula = cell.formula;
		value = cell.value;
		tcPr = cell.tcPr;
		txBody = cell.txBody;
		hyperlink = cell.hyperlink;
		// An existing Point is reused and moved. Any caller still holding it from getSourceCell
		// sees the new location.
		if (cell.sourceCell == null)
			sourceCell = null;
		else if (sourceCell == null)
			sourceCell = new Point(cell.sourceCell);
		else
			sourceCell.setLocation(cell.sourceCell);

		// With body false the current body list is kept as is. The constructor handles the null
		// case.
		if (body)
			this.body = SubDocument.copyElements(cell.body);
	}

	/**
	 * The cell properties.
	 * 
	 * @return The properties.
	 */
	public ElementCellProps getProps()
	//--------------------------
	{
		return props;
	}

	/**
	 * @param numVertMerge
	 *            The numVertMerged to set.
	 */
	public void setNumVertMerged(int numVertMerge)
	//-------------------------------------
	{
		this.numVertMerge = numVertMerge;
	}

	/** @return the number of cells vertically merged, 0 if not the first of a vertical merge group. */
	public int getNumVertMerged()
	//---------------------------
	{
		return numVertMerge;
	}

	/** Sets the first cell of the vertical merge group (null if this is the first or not merged). */
	public void setVertMergeParent(ElementCell vMerge)
	//------------------------------------------------
	{
		this.firstVertMerge = vMerge;
	}

	/** @return the first cell of the vertical merge group (null if this is the first or not merged). */
	public ElementCell getVertMergeParent()
	//-------------------------------------
	{
		return firstVertMerge;
	}

	/**
	 * Sets if this the last cell in the vertical merge group.
	 * 
	 * @param lastVertMerged
	 *            The lastVertMerged to set.
	 */
	public void setLastVertMerged(boolean lastVertMerged)
	//---------------------------------------------------
	{
		this.lastVertMerged = lastVertMerged;
	}

	/**
	 * True if this is the first cell in a vertical merge group.
	 * 
	 * @return True/false.
	 */
	public boolean isFirstVertMerged()
	//-------------------------
	{
		// Only the first cell of a group carries the count. The following cells carry a reference
		// to it instead (see isChildVertMerged).
		return (numVertMerge > 0);
	}

	/**
	 * True if this is a vertical merge cell but not the first.
	 * 
	 * @return True/false.
	 */
	public boolean isChildVertMerged()
	//---------------------------------
	{
		return (firstVertMerge != null);
	}

	/**
	 * True if this is part of a vertical merge group.
	 * 
	 * @return True/false.
	 */
	public boolean isVertMerged()
	//---------------------------------
	{
		return (numVertMerge > 0 || firstVertMerge != null);
	}

	/**
	 * True if this is the last vertical merge in the group.
	 * 
	 * @return The lastVertMerged.
	 */
	public boolean isLastVertMerged()
	//-------------------
	{
		return lastVertMerged;
	}

	/**
	 * True if this is the first cell in the table on the page section.
	 */
	public boolean isFirstCell()
	//---------------------------
	{
		return firstCell;
	}

	/**
	 * True if this is the first cell in the table on the page section.
	 */
	public void setFirstCell(boolean flag)
	//-----------------------------------
	{
		firstCell = flag;
	}

	/**
	 * True if this is the last cell in the table on the page section.
	 */
	public boolean isLastCell()
	//---------------------------
	{
		return lastCell;
	}

	/**
	 * True if this is the last cell in the table on the page section.
	 */
	public void setLastCell(boolean flag)
	//-----------------------------------
	{
		lastCell = flag;
	}

	/**
	 * @return The numHorzMerge.
	 */
	public int getNumHorzMerge()
	//-------------------
	{
		return numHorzMerge;
	}

	/**
	 * @param numHorzMerge
	 *            The numHorzMerge to set.
	 */
	public void setNumHorzMerge(int numHorzMerge)
	//-----------------------------------------
	{
		this.numHorzMerge = numHorzMerge;
	}

	/**
	 * The vertical adjustment of the cell.
	 */
	public int getVertAdjust()
	//---------------------------
	{
		return vertAdjust;
	}

	/**
	 * The vertical adjustment of the cell.
	 */
	public void setVertAdjust(int vertAdjust)
	//---------------------------
	{
		this.vertAdjust = vertAdjust;
	}

	/** The cell break location. */
	private Object breakLoc;

	public Object getBreakLoc() {
		return breakLoc;
	}

	public void setBreakLoc(Object breakLoc) {
		this.breakLoc = breakLoc;
	}

	/** Clears all the rectangles. */
	public void clearRects()
	//----------------------
	{
		rects = null;
	}

	/** @return The number of pages this cell is broken into (1 if no rectangles are set). */
	public int getNumPages()
	//----------------------
	{
		// A cell with no rectangles still occupies one page. Compare getNumRects, which returns 0
		// in that case.
		if (rects == null)
			return 1;
		return rects.size();
	}

	/** @return The number of rectangles currently set. */
	public int getNumRects()
	//----------------------
	{
		if (rects == null)
			return 0;
		return rects.size();
	}

	/** Adds a rectangle where this cell should repeat. */
	public void addRect(Rectangle r)
	//----------------------------
	{
		if (rects == null)
			rects = new ArrayList();
		// The rectangle is copied, so the caller may reuse or change r afterwards.
		rects.add(new Rectangle(r));
	}

	/**
	 * @return The rectangle at the given index.
	 */
	public Rectangle getRect(int i)
	//-----------------------------
	{
		// Requires 0 <= i < getNumRects(). When no rectangle was ever added, rects is null and
		// this throws NullPointerException.
		return (Rectangle) rects.get(i);
	}

	/**
	 * @return An iterator over the body of the cell.
	 */
	public ListIterator iterator()
	//----------------------------
	{
		return body.listIterator();
	}

	/**
	 * @return The body of the cell as a collection.
	 */
	public LinkedList getBody()
	//-----------------------
	{
		// Returns the live list. Changes to it change the cell, and the addBody type check is
		// bypassed.
		return body;
	}

	/** @return The last element added to the body, or null if none. */
	public Element getBodyLast()
	//--------------------------
	{
		if (body.size() == 0)
			return null;
		return (Element) body.get(body.size() - 1);
	}

	/**
	 * Removes and returns the last element from the body.
	 */
	public Element removeBodyLast()
	//----------------------------
	{
		// The body must not be empty. On an empty body LinkedList throws IndexOutOfBoundsException
		// for index -1.
		return (Element) body.remove(body.size() - 1);
	}

	/** Adds the given Element to the body. Elements of type 16 and cells are not allowed. */
	public void addBody(Element el)
	//-----------------------------
	{
		// Unlike addAllBody, this checks the type code of each added element.
		AssertException._assert(el.getTypeCode() != 16 && el.getTypeCode() != 2);
		body.add(el);
	}

	/**
	 * Adds the given Elements to this cells body.
	 * 
	 * @param col
	 *            A Collection object containing Elements.
	 */
	public void addAllBody(Collection col)
	//------------------------------------
	{
		// No type check is done here, unlike addBody.
		body.addAll(col);
	}

	/**
	 * Resets the body of the cell. All current elements are gone, new elements can be added via addBody.
	 */
	public void resetBody()
	//--------------------
	{
		// A new list replaces the old one. Lists or iterators obtained earlier no longer belong to
		// this cell.
		body = new LinkedList();
	}

	/**
	 * This determines how to set or get the cell's value.
	 * 
	 * @return The cell type, one of CELL_TYPE_xxx.
	 */
	public int getCellType()
	//----------------------
	{
		return cellType;
	}

	/**
	 * This determines how to set or get the cell's value.
	 * 
	 * @param cellType
	 *            Value to set.
	 */
	public void setCellType(int cellType)
	//-----------------------------------
	{
		this.cellType = cellType;
	}

	/**
	 * Gets the cell's formula. If it has no formula, null is returned.
	 * 
	 * @return The cell's formula.
	 */
	public String getFormula()
	//----------------------
	{
		return formula;
	}

	/**
	 * Sets the cell's formula.
	 * 
	 * @param formula
	 *            Value to set.
	 */
	public void setFormula(String formula)
	//-------------------------------------
	{
		this.formula = formula;
	}

	/** This gets the cell's value. */
	public Object getValue()
	//----------------------
	{
		return value;
	}

	/**
	 * Up to 15 fractional digits, trailing zeros dropped, no grouping. For example 2.50 gives
	 * "2.5", 3.0 gives "3" and 0.5 gives ".5".
	 */
	private static DecimalFormat numberFormat = new DecimalFormat("#.###############");

	/**
	 * Date only, default style and locale, so the time of day is not shown.
	 */
	private static DateFormat dateFormat = DateFormat.getDateInstance();

	/**
	 * This gets the cell's value as a formatted string, or null if it has no value.
	 */
	public String getValueAsString()
	//------------------------------
	{
		if (value == null)
			return null;
		if (value instanceof Number) {
			// because we do not know the format, we use 15 decimal places
			String val = numberFormat.format(((Number) value).doubleValue());
			// Guarantees a number never formats to an empty string.
			if (val.length() == 0)
				val = "0";
			return val;
		}
		if (value instanceof Date)
			return dateFormat.format((Date) value);
		// Any other value type, such as Boolean, also reaches here and is rendered with
		// toString().
		net.evsavo.env.DebugTrap.checkIf(!(value instanceof String));
		return value.toString();
	}

	/**
	 * This sets the cell's value.
	 * 
	 * @param value
	 *            Value to set.
	 */
	public void setValue(Object value)
	//---------------------------------
	{
		this.value = value;
	}

	/**
	 * This gets the cell's hyperlink.
	 */
	public String getHyperlink()
	//--------------------------
	{
		return hyperlink;
	}

	/**
	 * This sets the cell's hyperlink. If set to null, the current hyperlink is removed.
	 * 
	 * @param hyperlink
	 *            Value to set.
	 */
	public void setHyperlink(String hyperlink)
	//----------------------------------------
	{
		this.hyperlink = hyperlink;
	}

	public Point getSourceCell()
	//--------------------------
	{
		return sourceCell;
	}

	public void setSourceCell(Point cell)
	//-----------------------------------
	{
		// The given Point is copied, so later changes by the caller do not move this cell's
		// source.
		if (cell == null)
			sourceCell = null;
		else
			sourceCell = new Point(cell);
	}

	/** @return true iff they are equivalent. */
	public boolean equals(Object obj)
	//-------------------------------
	{
		if (!(obj instanceof ElementCell))
			return false;
		if (!((ElementCell) obj).props.equals(props))
			return false;
		if (((ElementCell) obj).numHorzMerge != numHorzMerge)
			return false;
		if (((ElementCell) obj).numVertMerge != numVertMerge)
			return false;
		if (((ElementCell) obj).lastVertMerged != lastVertMerged)
			return false;
		if (((ElementCell) obj).firstCell != firstCell)
			return false;
		if (((ElementCell) obj).lastCell != lastCell)
			return false;
		// Only the presence of a merge parent is compared, not which cell it is. Two child cells
		// of different groups can compare equal.
		if (((ElementCell) obj).firstVertMerge == null && firstVertMerge != null)
			return false;
		if (((ElementCell) obj).firstVertMerge != null && firstVertMerge == null)
			return false;
		if (((ElementCell) obj).cellType != cellType)
			return false;
		if (!stringsEqual(((ElementCell) obj).formula, formula))
			return false;
		if (((ElementCell) obj).value != null && value == null)
			return false;
		if (((ElementCell) obj).value == null && value != null)
			return false;
		if (((ElementCell) obj).value != null && value != null)
			if (!((ElementCell) obj).value.equals(value))
				return false;
		if (!stringsEqual(((ElementCell) obj).hyperlink, hyperlink))
			return false;
		// The body, vertAdjust, rects, breakLoc, sourceCell, tcPr and txBody take no part in
		// equality.
		return true;
	}

	/** @return true if both are null or both are equal strings. */
	private boolean stringsEqual(String formA, String formB)
	//--------------------------------------------
	{
		if (formA == null && formB != null)
			return false;
		if (formA != null && formB == null)
			return false;
		if (formA == null)
			return true;
		return formA.equals(formB);
	}

	public int hashCode()
	//-------------------
	{
		// Uses only fields that equals also compares, so equal cells always hash equal.
		return props.hashCode() ^ numVertMerge ^ (lastVertMerged ? 1 : 0);
	}

	public String toString()
	//----------------------
	{
		return toString(0);
	}

	/** @return The debug string (indented once). Sub table's should call with n+1 indent. */
	public String toString(int nDent)
	//-------------------------------
	{
		// Base indent is 16 spaces, plus 15 per nesting level. Body lines get 5 more.
		StringBuffer s = new StringBuffer("                ");
		for (int i = 0; i < nDent; i++)
			s.append("               ");
		// The identity hash here matches the one printed by ElementCellEnd.toString, so an end can
		// be paired with its cell.
		s.append("cell:").append(System.identityHashCode(this)).append("{").append(props.toString())
				.append(numHorzMerge > 1 ? ",hMrg:" + numHorzMerge : "")
				.append(numVertMerge > 0 ? ",VMRG_START:" + numVertMerge : "")
				.append(firstVertMerge != null && !lastVertMerged ? ",VMRG_MID" : "")
				.append(lastVertMerged ? ",VMRG_LAST" : "").append(",body:").append(body.size()).append("[");
		for (Iterator iter = body.iterator(); iter.hasNext();) {
			Element el = (Element) iter.next();
			// Elements with code 15 are printed as nested tables, one indent level deeper.
			if (el.getTypeCode() == 15)
				s.append("\n").append(((ElementTable) el).toString(nDent + 1));
			else {
				s.append("\n                     ");
				for (int i = 0; i < nDent; i++)
					s.append("               ");
				s.append(el.toString());
			}
		}
		s.append("]}");
		return s.toString();
	}

}
