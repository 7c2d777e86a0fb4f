package net.evsavo.format.excel;

//**********************************************************************
/**
 *  A headder or footer.
 */
public class HeaderFooter2
//**********************************************************************
{
	/**
	 * A null or empty section is left out of the output.
	 */
	private String left = null;
	private String center = null;
	private String right = null;

	//------------------------------------------------------------------
	/**
	 * Assigns the text for the left justified area of the header/footer.
	 * @param text the text for the left justified area of the header/footer.
	 */
	public void setLeft(String text)
	//------------------------------------------------------------------
	{
		left = text;
	}


	//------------------------------------------------------------------
	/**
	 * Assigns the text for the center justified area of the header/footer.
	 * @param text the text for the center justified area of the header/footer.
	 */
	public void setCenter(String text)
	//------------------------------------------------------------------
	{
		center = text;
	}


	//------------------------------------------------------------------
	/**
	 * Assigns the text for the right justified area of the header/footer.
	 * @param text the text for the right justified area of the header/footer.
	 */
	public void setRight(String text)
	//------------------------------------------------------------------
	{
		right = text;
	}


	//------------------------------------------------------------------
	/**
	 * Converts to Excel HTML format.
	 * @return the Excel HTML format.
	 */
	public String toString()
	//------------------------------------------------------------------
	{
		// Each non-empty section gets its Excel code, and its text is appended unchanged, e.g.
		// left "A" and right "B" give "&LA&RB". With every section empty the result is "", and
		// Worksheet then writes no Header or Footer element.
		StringBuffer str = new StringBuffer();
		if ((left != null) && (left.length() > 0))
			str.append("&L").append(left);
		if ((center != null) && (center.length() > 0))
			str.append("&C").append(center);
		if ((right != null) && (right.length() > 0))
			str.append("&R").append(right);
		return str.toString();
	}

}
