package net.evsavo.document;

import java.awt.Point;
import java.io.Serializable;

/**
 * This stores information we discover about the style for a particular table/cell/etc as we calulate them.

 * Structure to hold the properties for the table.
 * 
 */
public class TableStyleProps implements Serializable
{
	/// Band 1 horizontal
	public boolean	band1Horz;

	/// Band 1 vertical
	public boolean	band1Vert;

	/// Band 2 horizontal
	public boolean	band2Horz;

	/// Band 2 vertical
	public boolean	band2Vert;

	/// First column style - shades etc. apply to this column.
	public boolean	firstCol;

	/// First row style - shades etc. apply to this row.
	public boolean	firstRow;

	/// Last column style - shades etc. apply to this column.
	public boolean	lastCol;

	/// Last row style - shades etc. apply to this row.
	public boolean	lastRow;

	/// Top right cell style - shades etc. apply to this cell.
	public boolean	neCell;

	/// Top left cell style - shades etc. apply to this cell.
	public boolean	nwCell;

	/// Bottom right cell style - shades etc. apply to this cell.
	public boolean	seCell;

	/// Bottom left cell style - shades etc. apply to this cell.
	public boolean	swCell;
	
	///Indicates that the whole table should use the specified properties as it's style.
	public boolean wholeTable;
	
	/**
	 * Defaults to false. The copy ctor does not carry it over.
	 */
	public boolean rtl;

	/// The style Id.
	public String     tblStyleId;

	/**
	 * startp and endp are never null after either ctor.
	 */
	public Point startp;
	public Point endp;


	/**
	 * Basic constructor.
	 */
	public TableStyleProps ()
	{

		band1Horz = false;
		band1Vert = false;
		band2Horz = false;
		band2Vert = false;
		firstCol = false;
		firstRow = false;
		lastCol = false;
		lastRow = false;
		neCell = false;
		nwCell = false;
		seCell = false;
		swCell = false;
		// wholeTable alone starts true; every region flag starts false.
		wholeTable = true;
		rtl = false;
		tblStyleId = "";
		startp = new Point();
		endp = new Point();
	}

	/**
	 * Copy constructor.
	 * @param tblstyleprops Object to clone.
	 */
	public TableStyleProps (TableStyleProps tblstyleprops)
	{
		band1Horz = tblstyleprops.band1Horz;
		band1Vert = tblstyleprops.band1Vert;
		band2Horz = tblstyleprops.band2Horz;
		band2Vert = tblstyleprops.band2Vert;
		firstCol = tblstyleprops.firstCol;
		firstRow = tblstyleprops.firstRow;
		lastCol = tblstyleprops.lastCol;
		lastRow = tblstyleprops.lastRow;
		neCell = tblstyleprops.neCell;
		nwCell = tblstyleprops.nwCell;
		seCell = tblstyleprops.seCell;
		swCell = tblstyleprops.swCell;
		wholeTable = tblstyleprops.wholeTable;
		rtl = tblstyleprops.rtl;
		tblStyleId = tblstyleprops.tblStyleId;
		// New Points, so the copy and the source do not share coordinates.
		startp = new Point(tblstyleprops.startp);
		endp = new Point(tblstyleprops.endp);
	}
}
