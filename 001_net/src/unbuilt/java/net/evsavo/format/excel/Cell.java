package net.evsavo.format.excel;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

//**********************************************************************
/**
 *  Contains all the data for a single "Cell" of Excel ML output (a single cell in a row).
 */
public class Cell
//**********************************************************************
{
	// 0 = empty, 1 = text, 2 = rich text, 3 = number, 4 = date
	private int         valueType = 0;
	/**
	 * Only the field that matches valueType is written out. Setting a value of one kind leaves the
	 * fields of the other kinds as they were.
	 */
	private String      text;
	private double      number;
	private java.util.Date  dateValue;
	private RichText    richText;
	private String      link = null;
	private int         mergeAcross = 0;
	private int         mergeDown = 0;
	/**
	 * 0 (the default) means no style; writeTo adds ss:StyleID only for ids above 0.
	 */
	private int         styleId;

	// one formatter shared by all the cells.
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");


	//------------------------------------------------------------------
	/**
	 * Creates a cell, within a row.
	 * @param parent the row this cell belongs to.
	 */
	public Cell(Row parent)
 //------------------------------------------------------------------
	{
 	}

	//------------------------------------------------------------------
	/**
	 * Returns the value type of the contents of the cell (0 = empty, 1 = text, 2 = rich text, 3 = number, 4 = date).
	 * @return the value type.
	 */
	public int getValueType()
	//------------------------------------------------------------------
	{
		// Row.writeTo skips type 0 cells entirely and gives the next written cell an explicit
		// index.
		return valueType;
	}


	//------------------------------------------------------------------
	/**
	 * Returns the number of columns to merge across (the "ss:MergeAcross" attribute).
	 * @return the number of columns to merge across.
	 */
	public int getMergeAcross()
	//------------------------------------------------------------------
	{
		return mergeAcross;
	}


	//------------------------------------------------------------------
	/**
	 * Set the number of columns to merge across (the "ss:MergeAcross" attribute).
	 * @param cols number of columns to merge with.
	 */
	public void setMergeAcross(int cols)
	//------------------------------------------------------------------
	{
		// This count is added into Row.getColumnCount, so it widens the worksheet's
		// ExpandedColumnCount.
		mergeAcross = cols;
	}


	//------------------------------------------------------------------
	/**
	 * Set the number of rows to merge down (the "ss:MergeDown" attribute).
	 * @param rows number of rows to merge with.
	 */
	public void setMergeDown(int rows)
	//------------------------------------------------------------------
	{
		mergeDown = rows;
	}


	//------------------------------------------------------------------
	/**
	 * Assigns an (previously defined) Excel style to the cell.
	 * @param id the excel style id (in the "ss:StyleID" attribute).
	 */
	public void setStyleId(int id)
	//------------------------------------------------------------------
	{
		styleId = id;
	}


	//------------------------------------------------------------------
	/**
	 * Returns the link of the cell (a URL under the "ss:HRef" attribute), or null if none.
	 * @return the link (or null).
	 */
	public String getLink()
	//------------------------------------------------------------------
	{
		return link;
	}


	//------------------------------------------------------------------
	/**
	 * Assigns the link for the cell (a URL under the "ss:HRef" attribute).
	 * @param href the target link (a URL under the "ss:HRef" attribute).
	 */
	public void setLink(String href)
	//------------------------------------------------------------------
	{
		link = href;
	}


	//------------------------------------------------------------------
	/**
	 * Set the text for the cell to a string.
	 * @param text the text for the cell.
	 */
	public void setText2(String text)
	//------------------------------------------------------------------
	{
		// The text must not be null by the time writeTo runs, because escapeXml reads its length.
		valueType = 1;
		this.text = text;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the contents of the cell to a number.
	 * @param number the contents of the cell.
	 */
	public void setNumber(double number)
	//------------------------------------------------------------------
	{
		valueType = 3;
		this.number = number;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the contents of the cell to a date.
	 * @param date the contents of the cell.
	 */
	public void setDateValue(java.util.Date date)
	//------------------------------------------------------------------
	{
		valueType = 4;
		this.dateValue = date;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the contents of the cell to richText.
	 * @param richText the contents of the cell.
	 */
	public void setRichText(RichText richText)
	//------------------------------------------------------------------
	{
		valueType = 2;
		this.richText = richText;
	}


	//------------------------------------------------------------------
	void writeTo(net.evsavo.util.xml.XmlElementWriter writer, int index)
		throws net.evsavo.env.OutputLimitationException, TinyException
	//------------------------------------------------------------------
	{
		String val;
		XmlElementWriter cell = writer.addElement("Cell");
		// The index is 1-based. Row passes -1 when this cell directly follows the last written
		// one, so no attribute is needed.
		if (index > 0)
			cell.addAttribute("ss:Index", Integer.toString(index));
		// For example, styleId 5 is written as "s5", the same form Style.writeTo uses for ss:ID.
		if (styleId > 0)
			cell.addAttribute("ss:StyleID", "s" + Integer.toString(styleId));
		// A null or empty link adds no attribute.
		if ((link != null) && (link.length() > 0))
			cell.addAttribute("ss:HRef", link);

		if (mergeAcross > 0)
			cell.addAttribute("ss:MergeAcross", Integer.toString(mergeAcross));
		if (mergeDown > 0)
			cell.addAttribute("ss:MergeDown", Integer.toString(mergeDown));

		// Type 0 matches no case, so the Cell element gets its attributes but no Data child.
		switch (valueType)
		{
		case 1: 
			// The limit applies to the escaped length, so each "&" counts as 5 characters
			// ("&amp;"). At 32767 or more an OutputLimitationException with code 1 is thrown
			// instead of writing.
			val = RichText.escapeXml(text);
			if (val.length() >= 32767)
				throw new OutputLimitationException(1, "cell text length = " + val.length());
			// The text was escaped above, so it is handed over with setRawText.
			cell.addElement("ss:Data").addAttribute("ss:Type", "String").setRawText(val);
			break;
		
		// richText must be non-null for type 2. Its Font/B/I tags rely on the HTML namespace
		// declared here. Unlike plain text, no length limit is checked.
		case 2: 
			XmlElementWriter data = cell.addElement("ss:Data");
			data.addNamespace("", "http://www.w3.org/TR/REC-html40");
			data.addAttribute("ss:Type", "String");
			data.setRawText(richText.toString());
			break;

		case 3: 
			// Double.toString always writes a decimal point and uses exponent form for large or
			// small values, e.g. 3 gives "3.0" and 1e10 gives "1.0E10".
			cell.addElement("ss:Data").addAttribute("ss:Type", "Number").setText(Double.toString(number));
			break;

		case 4: 
			// dateValue must be non-null for type 4. It is written with the shared pattern
			// "yyyy-MM-dd'T'HH:mm:ss.SSS".
			cell.addElement("ss:Data").addAttribute("ss:Type", "DateTime").setText(dateFormat.format(dateValue));
			break;

		}
	}
}
