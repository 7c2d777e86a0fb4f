package net.evsavo.document;

import java.io.Serializable;

/**
 * This is the collection of settings which are unique to each style of the table.
 */
public class TableStyle implements Serializable, BorderedTableStyle
{
	/**
	 * The name of the table style.
	 */
	public String			name;
	/**
	 * Background for this style.
	 */
	private Background		bkgrnd;
	/**
	 * Border for the top of the table.
	 */
	private Border			top;
	/**
	 * Border for the bottom of the table.
	 */
	private Border			bottom;
	/**
	 * Border for the right of the table.
	 */
	private Border			right;
	/**
	 * Border for the left of the table.
	 */
	private Border			left;
	/**
	 * Border for the inside horizontal of the table.
	 */
	private Border			insideH;
	/**
	 * Border for the inside vertical of the table.
	 */
	private Border			insideV;
	/**
	 * Border between rows of cells in this table.
	 */
	private Border			between;
	/**
	 * The settings for this style.
	 */
	public ElementChar		rPr;


	/**
	 * Basic constructor. Fonts info not in here; it is works as 'the' font for the document and the table cells.
	 * 
	 * @param name
	 *            Name of style.
	 */
	public TableStyle(String name)
	{
		// Every border, the background and rPr are created here, so the getters never return null.
		this.name = name;

		bkgrnd = new Background();
		top = new Border();
		bottom = new Border();
		right = new Border();
		left = new Border();
		insideH = new Border();
		insideV = new Border();
		between = new Border();
		rPr = new ElementChar();
	}


	/**
	 * Returns the borde to use on the left of teh table.
	 * 
	 * @return the leftBorder
	 * 
	 * 
	 */
	public Border getLeftBorder()
	{
		// Returns the stored Border itself, so changes made by the caller change this style.
		return left;
	}


	/**
	 * Returns the borde to use on the top of teh table.
	 * 
	 * @return the topBorder
	 * 
	 * 
	 */
	public Border getTopBorder()
	{
		return top;
	}


	/**
	 * Returns the borde to use on the rigt of teh table.
	 * 
	 * @return the rightBorder
	 * 
	 * 
	 */
	public Border getRightBorder()
	{
		return right;
	}


	/**
	 * Returns the borde to use on the bottom of teh table.
	 * 
	 * @return the bottomBorder
	 * 
	 * 
	 */
	public Border getBottomBorder()
	{
		return bottom;
	}


	/**
	 * @return the background
	 * 
	 * 
	 */
	public Background getBackground()
	{
		return bkgrnd;
	}


	/**
	 * @return the horzBorder
	 * 
	 * 
	 */
	public Border getHorzBorder()
	{
		// insideH is exposed through BorderedTableStyle as the horizontal border.
		return insideH;
	}


	/**
	 * @return the vertBorder
	 * 
	 * 
	 */
	public Border getVertBorder()
	{
		// insideV is exposed through BorderedTableStyle as the vertical border.
		return insideV;
	}


	/**
	 * Returns the border between rows used in this table.
	 * 
	 * @return the border between rows.
	 * 
	 * 
	 */
	public Border getBetweenBorder()
	{
		return between;
	}
}
