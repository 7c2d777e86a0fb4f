/*
 * Groups the TableStyle used for each region of a table: banded rows and columns, first and last
 * row and column, the four corner cells and the whole table. It also carries band sizes and a
 * position. setTableStyle places a style in one field by region name, and a region never assigned
 * stays null.
 */
package net.evsavo.document;

import java.io.Serializable;

/**
 * This is the collection of settings which are unique to each style of the table.
 */
public class TableStyles implements Serializable
{
	/**
	 * Style to use for whole-table formatting.
	 */
	public Style				style;

	PptxAttrProperty    rootNode;
	
	public String styleId;
	
	ElementTableProps   tblPr;
	
	public TableStyle   band1Horz;
	public TableStyle   band1Vert;
	public TableStyle   band2Horz;
	public TableStyle   band2Vert;
	public TableStyle   firstCol;
	public TableStyle   firstRow;
	public TableStyle   lastCol;
	public TableStyle   lastRow;
	public TableStyle   neCell;
	public TableStyle   nwCell;
	public TableStyle   seCell;
	public TableStyle   swCell;
	public TableStyle   wholeTable;
	/**
	 * These ints start at 0, and setTableStyle never changes them.
	 */
	public int          horzBandSize;
	public int 			vertBandSize;
	public int          x;
	public int          y;
	
	/**
	 * Each region accepts two names; for example, "headerRow" and "firstRow" both set firstRow.
	 * wholeTable has only its one name. An unknown or null name changes nothing, and a repeated
	 * name replaces the earlier style.
	 */
	public void setTableStyle(String name, TableStyle ts) {
		if ("band1Horz".equals(name) || "firstRowStripe".equals(name)) {
			band1Horz = ts;
		}
		else if ("band2Horz".equals(name) || "secondRowStripe".equals(name)) {
			band2Horz = ts;
		}
		else if ("band1Vert".equals(name) || "firstColumnStripe".equals(name)) {
			band1Vert = ts;
		}
		else if ( "band2Vert".equals(name) || "secondColumnStripe".equals(name)) {
			 band2Vert = ts;
		}
		else if ("firstCol".equals(name) || "firstColumn".equals(name)) {
			 firstCol = ts;
		}
		else if ("firstRow".equals(name) || "headerRow".equals(name)) {
			 firstRow = ts;
		}
		else if ("lastCol".equals(name) || "lastColumn".equals(name)) {
			 lastCol = ts;
		}
		else if ("lastRow".equals(name) || "totalRow".equals(name)) {
			 lastRow = ts;
		}
		else if ("neCell".equals(name) || "lastHeaderCell".equals(name)) {
			 neCell = ts;
		}
		else if ("nwCell".equals(name) || "firstHeaderCell".equals(name)) {
			 nwCell = ts;
		}
		else if ("seCell".equals(name) || "lastTotalCell".equals(name)) {
			 seCell = ts;
		}
		else if ("swCell".equals(name) || "firstTotalCell".equals(name)) {
			 swCell = ts;
		}
		else if ("wholeTable".equals(name)) {
			 wholeTable = ts;
		}
		
	}
	
}
