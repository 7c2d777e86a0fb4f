package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

//**********************************************************************
/**
 *  Contains all the data for a single "Row" of Excel ML output (a single row in a worksheet).
 */
public class Row
//**********************************************************************
{
	private ArrayList   cells = new ArrayList();
	private int         height = 0;
	/**
	 * This is the row's 0-based position in the worksheet, taken from the row count when it was
	 * added.
	 */
	private int         index;


	Row(Worksheet parent, int index)
	{
		this.index = index;
	}

	//------------------------------------------------------------------
	/**
	 * Sets the height of the row.
	 * @param height the height of the row, in twips (1/20th of a pt).
	 */
	public void setHeight(int height)
	//------------------------------------------------------------------
	{
		// 0 (the default) means the row auto-fits its height.
		this.height = height;
	}


	//------------------------------------------------------------------
	/**
	 * Returns the specified cell in the row.
	 * @param index the 0 offset index of the cell to return.
	 * @return the specified cell.
	 */
	public Cell getCell(int index)
	//------------------------------------------------------------------
	{
		return (Cell) cells.get(index);
	}


	//------------------------------------------------------------------
	/**
	 * Adds a new cell to the end of the row.
	 * @return the new cell.
	 */
	public Cell addCell()
	//------------------------------------------------------------------
	{
		Cell cell = new Cell(this);
		cells.add(cell);
		return cell;
	}


	//------------------------------------------------------------------
	void writeTo(net.evsavo.util.xml.XmlElementWriter writer) throws net.evsavo.env.OutputLimitationException, TinyException
	//------------------------------------------------------------------
	{
		XmlElementWriter row = writer.addElement("Row");
		// Twips divided by 20 give points, e.g. 300 twips is 15 points.
		if (height != 0)
			row.addAttribute("ss:Height", ExcelXmlWriter.formatDecimal(height / 20d));
		else
			row.addAttribute("ss:AutoFitHeight", "1");

		// after an empty cell the next written cell needs an explicit index
		boolean empty = false;
		// 0-based column of the current cell, counting the MergeAcross columns of earlier cells
		int column = 0;
		// Empty cells write nothing. The next written cell gets its 1-based position, e.g. cells
		// [text, empty, number] write the number with ss:Index 3.
		for (int ii = 0; ii < cells.size(); ii++)
		{
			Cell cell = getCell(ii);
			if (cell.getValueType() == 0)
				empty = true;
			else
			{
				cell.writeTo(row, (empty) ? column + 1 : -1);
				empty = false;
			}
			column += 1 + cell.getMergeAcross();
		}
	}


	//------------------------------------------------------------------
	/**
	 * Returns how many columns are in the row (include the MergeAcross columns).
	 * @return how many columns are in the row.
	 */
	public int getColumnCount()
	//------------------------------------------------------------------
	{
		// Every cell, empty or not, counts as one column, plus its MergeAcross, e.g. 3 cells with
		// one merging 2 across give 5.
		int count = cells.size();
		for (int ii = 0; ii < cells.size(); ii++)
		{
			Cell cell = getCell(ii);
			count += cell.getMergeAcross();
		}
		return count;
	}


}
