package net.evsavo.document;

/**
 * This is the collection of information on how borders in the table look.
 */
public interface BorderedTableStyle
{

	/**
	 * @return the leftBorder
	 * 
	 * 
	 */
	public Border getLeftBorder();

	/**
	 * @return the topBorder
	 * 
	 * 
	 */
	public Border getTopBorder();

	/**
	 * @return the rightBorder
	 * 
	 * 
	 */
	public Border getRightBorder();

	/**
	 * @return the bottomBorder
	 * 
	 * 
	 */
	public Border getBottomBorder();

	/**
	 * @return the horzBorder
	 * 
	 * 
	 */
	public Border getHorzBorder();

	/**
	 * @return the vertBorder
	 * 
	 * 
	 */
	public Border getVertBorder();

	/**
	 * Returns the border between rows used in this table.
	 * 
	 * @return the border between rows.
	 * 
	 * 
	 */
	public Border getBetweenBorder();

}
