package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

//**********************************************************************
/**
 *  Contains all the data for a single "WorkSheet" of Excel ML output (a single work sheet in a workbook).
 */
public class Worksheet
//**********************************************************************
{
	/**
	 * null or empty gets "Sheet N" when written.
	 */
	private String       name = null;
	private HeaderFooter2 header = new HeaderFooter2();
	private HeaderFooter2 footer = new HeaderFooter2();
	/**
	 * -1 means not set.
	 */
	private int          leftMargin = -1;
	private int          topMargin = -1;
	private int          rightMargin = -1;
	private int          bottomMargin = -1;
	private boolean      landscape = false;
	/**
	 * Holds 0-based row numbers. They are written 1-based.
	 */
	private ArrayList    pageBreaks = new ArrayList(); 	// Integer - the page breaks - row.
	private ArrayList    rows = new ArrayList(); 			// Row
	/**
	 * Entries are null for columns whose width was never set.
	 */
	private ArrayList    columnWidths = new ArrayList(); 	// Integer (index = column) - width of columns, in twips.

	public Worksheet(ExcelXmlWriter parent)
	{
	}


	//------------------------------------------------------------------
	/**
	 * Sets the name of the worksheet.
	 * @param name the name of the worksheet.
	 */
	public void setName(String name)
	//------------------------------------------------------------------
	{
		this.name = name;
	}


	//------------------------------------------------------------------
	/**
	 * Returns a reference to the header, so it can be written to.
	 * @return the header for this WorkSheet.
	 */
	public HeaderFooter2 getHeader()
	//------------------------------------------------------------------
	{
		return header;
	}


	//------------------------------------------------------------------
	/**
	 * Returns a reference to the footer, so it can be written to.
	 * @return the footer for this WorkSheet.
	 */
	public HeaderFooter2 getFooter()
	//------------------------------------------------------------------
	{
		return footer;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the left margin for the worksheet, in twips (1/20th of a point).
	 * @param margin the left margin, in twips.
	 */
	public void setLeftMargin(int margin)
	//------------------------------------------------------------------
	{
		leftMargin = margin;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the top margin for the worksheet, in twips (1/20th of a point).
	 * @param margin the top margin, in twips.
	 */
	public void setTopMargin(int margin)
	//------------------------------------------------------------------
	{
		topMargin = margin;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the right margin for the worksheet, in twips (1/20th of a point).
	 * @param margin the right margin, in twips.
	 */
	public void setRightMargin(int margin)
	//------------------------------------------------------------------
	{
		rightMargin = margin;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the bottom margin for the worksheet, in twips (1/20th of a point).
	 * @param margin the bottom margin, in twips.
	 */
	public void setBottomMargin(int margin)
	//------------------------------------------------------------------
	{
		bottomMargin = margin;
	}


	//------------------------------------------------------------------
	/**
	 * Sets the width of a column in the worksheet.
	 * @param column the 0 offset value column to set.
	 * @param width the width of the column, in twips.
	 */
	public void setColumnWidth(int column, int width)
	//------------------------------------------------------------------
	{
		// Pads with nulls up to the column, e.g. setColumnWidth(3, 1440) on an empty list gives
		// [null, null, null, 1440].
		while (column >= columnWidths.size())
			columnWidths.add(null);
		columnWidths.set(column, new Integer(width));
	}


	//------------------------------------------------------------------
	/**
	 * Returns the specified row.
	 * @param index the 0 offset index of the row to return.
	 * @return the specified row.
	 */
	public Row getRow(int index)
	//------------------------------------------------------------------
	{
		return (Row) rows.get(index);
	}


	//------------------------------------------------------------------
	/**
	 * Adds a new row to the end of the worksheet.
	 * @return the new row.
	 */
	public Row addRow()
	//------------------------------------------------------------------
	{
		// The new row's index is its position in the list.
		Row row = new Row(this, rows.size());
		rows.add(row);
		return row;
	}


	//------------------------------------------------------------------
	/**
	 * Adds a page break to the worksheet, after the last row output (before adding your next row)..
	 * @param row the 0 offset value that should start a page.
	 */
	public void addPageBreak(int row)
	//------------------------------------------------------------------
	{
		pageBreaks.add(new Integer(row));
	}


	//------------------------------------------------------------------
	void writeTo(net.evsavo.util.xml.XmlElementWriter writer, int sheetIndex) throws net.evsavo.env.OutputLimitationException, TinyException
	//------------------------------------------------------------------
	{
		int ii;

		XmlElementWriter worksheet = writer.addElement("Worksheet");
		// The name field itself is overwritten, so the default or truncated name persists after
		// writing. sheetIndex is 0-based, so index 0 gives "Sheet 1". Names longer than 31
		// characters are cut to 31.
		if ((name == null) || (name.length() == 0))
			name = "Sheet " + Integer.toString(sheetIndex + 1);
		else if (name.length() > 31)
			name = name.substring(0, 31);
		worksheet.addAttribute("ss:Name", name);
		XmlElementWriter table = worksheet.addElement("Table");

		// At least 1, and wide enough for both the set column widths and the widest row including
		// merges.
		int maxCells = Math.max(1, columnWidths.size());
		for (ii = 0; ii < rows.size(); ii++)
			maxCells = Math.max(maxCells, ((Row) rows.get(ii)).getColumnCount());
		table.addAttribute("ss:ExpandedColumnCount", Integer.toString(maxCells));
		table.addAttribute("ss:ExpandedRowCount", Integer.toString(rows.size()));
		table.addAttribute("x:FullColumns", "1");
		table.addAttribute("x:FullRows", "1");

		// skip counts unset columns. The first Column after a gap needs an explicit 1-based
		// ss:Index, e.g. [null, 2880] writes Index "2" with width 144 points.
		int skip = 0;
		for (ii = 0; ii < columnWidths.size(); ii++)
		{
			Object o = columnWidths.get(ii);
			if (o == null)
				skip++;
			else
			{
				int width = ((Integer) o).intValue();
				XmlElementWriter col = table.addElement("Column");
				if (skip > 0)
					col.addAttribute("ss:Index", Integer.toString(ii + 1));
				// The stored width is written with auto-fit off.
				col.addAttribute("ss:AutoFitWidth", "0");
				col.addAttribute("ss:Width", ExcelXmlWriter.formatDecimal(width / 20.0));
				skip = 0;
			}
		}

		for (ii = 0; ii < rows.size(); ii++)
		{
			Row row = (Row) rows.get(ii);
			row.writeTo(table);
		}

		// WorksheetOptions and PageBreaks are added after the Table and its rows, in that order.
		XmlElementWriter wopts = worksheet.addElement("WorksheetOptions", "urn:schemas-microsoft-com:office:excel");
		XmlElementWriter pageSetup = wopts.addElement("PageSetup");

		if (landscape)
			pageSetup.addElement("Layout").addAttribute("x:Orientation", "Landscape");

		String val = header.toString();
		if (val.length() > 0)
			pageSetup.addElement("Header").addAttribute("x:Data", val);

		val = footer.toString();
		if (val.length() > 0)
			pageSetup.addElement("Footer").addAttribute("x:Data", val);

		// PageMargins is written once any one margin is set, holding only the set margins. Twips
		// divided by 1440 give inches, e.g. 720 gives 0.5.
		if ((leftMargin >= 0) || (topMargin >= 0) || (rightMargin >= 0) || (bottomMargin >= 0))
		{
			XmlElementWriter margins = pageSetup.addElement("PageMargins");
			if (leftMargin >= 0)
				margins.addAttribute("x:Left", ExcelXmlWriter.formatDecimal(leftMargin / 1440.0));
			if (topMargin >= 0)
				margins.addAttribute("x:Top", ExcelXmlWriter.formatDecimal(topMargin / 1440.0));
			if (rightMargin >= 0)
				margins.addAttribute("x:Right", ExcelXmlWriter.formatDecimal(rightMargin / 1440.0));
			if (bottomMargin >= 0)
				margins.addAttribute("x:Bottom", ExcelXmlWriter.formatDecimal(bottomMargin / 1440.0));
		}

		if (pageBreaks.size() > 0)
		{
			XmlElementWriter breaks = worksheet.addElement("PageBreaks", "urn:schemas-microsoft-com:office:excel");
			XmlElementWriter rowBreaks = breaks.addElement("RowBreaks");
			for (ii = 0; ii < pageBreaks.size(); ii++)
			{
				int row = ((Integer) pageBreaks.get(ii)).intValue();
				XmlElementWriter pb = rowBreaks.addElement("RowBreak");
				// The stored 0-based row becomes a 1-based row number here.
				pb.addElement("Row").setText(Integer.toString(row + 1));
			}
		}

	}

}
