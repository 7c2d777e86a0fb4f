package net.evsavo.document;

/**
 * Is the cell end and includes a pointer to the cell.
 */
public class ElementCellEnd extends Element
//=========================================
{

	private static final long serialVersionUID = 1L;

	/**
	 * The cell this end closes. Copies of this end point at the same cell.
	 */
	private ElementCell cell;

	/** A cell end constructor. Each cell has one end. */
	public ElementCellEnd(ElementCell row)
	//-----------------------------------------
	{
		this.cell = row;
	}

	public ElementCell getCell() {
		return cell;
	}

	/** @return true iff they are equivalent. */
	public boolean equals(Object obj)
	//-------------------------------
	{
		// Any two cell ends are equal, whichever cell they refer to.
		if (!(obj instanceof ElementCellEnd))
			return false;
		return true;
	}

	/**
	 * Returns a new cell end for the same cell.
	 * 
	 * @return a copy of the element.
	 */
	public Element copy(boolean copyPos)
	//----------------------------------
	{
		// The new end refers to the same ElementCell object, not a copy.
		return new ElementCellEnd(cell);
	}

	/** @return the type code of a cell end. */
	public int getTypeCode()
	//------------------------
	{
		return 19;
	}

	public String toString()
	//----------------------
	{
		return "ElementCellEnd:" + System.identityHashCode(cell);
	}

}
