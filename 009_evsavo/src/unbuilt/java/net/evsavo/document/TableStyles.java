/*
 * Collects the conditional styles of one table style: a map from style type name to TableStyle,
 * plus one field for each table region, such as banded rows and columns, the first and last row or
 * column, the four corner cells and the whole table. putStyle is the way styles get in: it stores
 * every style in the map under the name it was given and, for recognised names, also in the
 * matching region field, accepting two spellings for each region. Band sizes, cell margins, a
 * paragraph style and a style id sit beside them. A second constructor fills the object from a
 * TableStylesData record, and equals and hashCode cover every field except the cell margins.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.model.TableStylesData;

public class TableStyles implements Serializable {

	/**
	 * Keyed by the exact type string passed to putStyle, so an alias pair such as "firstRow" and
	 * "headerRow" can leave two map entries while firstRowStyle holds only the one stored last.
	 */
	private Map<String, TableStyle> stylesByName;

	private ParaStyle paragraphStyle;

	private String styleId;

	/**
	 * The region fields are set only by putStyle, the data constructor and, for the whole table,
	 * setWholeTableStyle; each one is null until then.
	 */
	private TableStyle band1HorzStyle;
	private TableStyle band1VertStyle;
	private TableStyle band2HorzStyle;
	private TableStyle band2VertStyle;
	private TableStyle firstColumnStyle;
	private TableStyle firstRowStyle;
	private TableStyle lastColumnStyle;
	private TableStyle lastRowStyle;
	private TableStyle neCellStyle;
	private TableStyle nwCellStyle;
	private TableStyle seCellStyle;
	private TableStyle swCellStyle;
	private TableStyle wholeTableStyle;

	/**
	 * Band sizes default to 0 and change only through their setters or the data constructor.
	 */
	private int rowBandSize;
	private int columnBandSize;

	/**
	 * The cell margins are public and have no accessors; equals and hashCode ignore them.
	 */
	public int horizontalCellMargin;

	public int verticalCellMargin;


	public TableStyles() {
		stylesByName = new HashMap<String, TableStyle>();
	}


	/**
	 * Returns the live map, so putting into it directly skips the region fields that putStyle
	 * would also set.
	 */
	public Map<String, TableStyle> getStylesByName() {
		return stylesByName;
	}

	/**
	 * Names are matched case-sensitively, and each branch accepts two names for one region: for
	 * example, "band1Horz" and "firstRowStripe" both set band1HorzStyle. A later call for the same
	 * region replaces the earlier style. An unrecognised or null styleType sets no field but still
	 * goes into the map, and a null tableStyle is stored as it is and clears the matching field.
	 */
	public void putStyle(String styleType, TableStyle tableStyle) {
		if ("band1Horz".equals(styleType) || "firstRowStripe".equals(styleType))
			band1HorzStyle = tableStyle;
		else if ("band2Horz".equals(styleType) || "secondRowStripe".equals(styleType))
			band2HorzStyle = tableStyle;
		else if ("band1Vert".equals(styleType) || "firstColumnStripe".equals(styleType))
			band1VertStyle = tableStyle;
		else if ("band2Vert".equals(styleType) || "secondColumnStripe".equals(styleType))
			band2VertStyle = tableStyle;
		else if ("firstCol".equals(styleType) || "firstColumn".equals(styleType))
			firstColumnStyle = tableStyle;
		else if ("firstRow".equals(styleType) || "headerRow".equals(styleType))
			firstRowStyle = tableStyle;
		else if ("lastCol".equals(styleType) || "lastColumn".equals(styleType))
			lastColumnStyle = tableStyle;
		else if ("lastRow".equals(styleType) || "totalRow".equals(styleType))
			lastRowStyle = tableStyle;
		else if ("neCell".equals(styleType) || "lastHeaderCell".equals(styleType))
			neCellStyle = tableStyle;
		else if ("nwCell".equals(styleType) || "firstHeaderCell".equals(styleType))
			nwCellStyle = tableStyle;
		else if ("seCell".equals(styleType) || "lastTotalCell".equals(styleType))
			seCellStyle = tableStyle;
		else if ("swCell".equals(styleType) || "firstTotalCell".equals(styleType))
			swCellStyle = tableStyle;
		else if ("wholeTable".equals(styleType))
			wholeTableStyle = tableStyle;
		// Runs on every call, recognised or not, so getStyle can return any stored style by the
		// name it was put under.
		stylesByName.put(styleType, tableStyle);
	}

	/**
	 * Looks up by the exact stored name, so an alias that was never put returns null even when its
	 * region field is set.
	 */
	public TableStyle getStyle(String styleType) {
		return this.stylesByName.get(styleType);
	}

	public ParaStyle getParagraphStyle() {
		return paragraphStyle;
	}

	public void setParagraphStyle(ParaStyle paragraphStyle) {
		this.paragraphStyle = paragraphStyle;
	}

	public String getStyleId() {
		return styleId;
	}

	public void setStyleId(String styleId) {
		this.styleId = styleId;
	}

	public TableStyle getBand1HorzStyle() {
		return band1HorzStyle;
	}

	public TableStyle getBand1VertStyle() {
		return band1VertStyle;
	}

	public TableStyle getBand2HorzStyle() {
		return band2HorzStyle;
	}

	public TableStyle getBand2VertStyle() {
		return band2VertStyle;
	}

	public TableStyle getFirstColumnStyle() {
		return firstColumnStyle;
	}

	public TableStyle getFirstRowStyle() {
		return firstRowStyle;
	}

	public TableStyle getLastColumnStyle() {
		return lastColumnStyle;
	}

	public TableStyle getLastRowStyle() {
		return lastRowStyle;
	}

	public TableStyle getNeCellStyle() {
		return neCellStyle;
	}

	public TableStyle getNwCellStyle() {
		return nwCellStyle;
	}

	public TableStyle getSeCellStyle() {
		return seCellStyle;
	}

	public TableStyle getSwCellStyle() {
		return swCellStyle;
	}

	public TableStyle getWholeTableStyle() {
		return wholeTableStyle;
	}

	/**
	 * Sets only the field and not the map, so getStyle("wholeTable") can differ from
	 * getWholeTableStyle afterwards.
	 */
	public void setWholeTableStyle(TableStyle wholeTableStyle) {
		this.wholeTableStyle = wholeTableStyle;
	}

	public int getRowBandSize() {
		return rowBandSize;
	}

	public void setRowBandSize(int rowBandSize) {
		this.rowBandSize = rowBandSize;
	}

	public int getColumnBandSize() {
		return columnBandSize;
	}

	public void setColumnBandSize(int columnBandSize) {
		this.columnBandSize = columnBandSize;
	}

	/**
	 * Two instances are equal only when they have the same class and every field except the two
	 * cell margins matches; fields are compared with equals, and two nulls count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TableStyles that = (TableStyles) o;

		if (rowBandSize != that.rowBandSize) return false;
		if (columnBandSize != that.columnBandSize) return false;
		if (stylesByName != null ? !stylesByName.equals(that.stylesByName) : that.stylesByName != null) return false;
		if (paragraphStyle != null ? !paragraphStyle.equals(that.paragraphStyle) : that.paragraphStyle != null)
			return false;
		if (styleId != null ? !styleId.equals(that.styleId) : that.styleId != null) return false;
		if (band1HorzStyle != null ? !band1HorzStyle.equals(that.band1HorzStyle) : that.band1HorzStyle != null)
			return false;
		if (band1VertStyle != null ? !band1VertStyle.equals(that.band1VertStyle) : that.band1VertStyle != null)
			return false;
		if (band2HorzStyle != null ? !band2HorzStyle.equals(that.band2HorzStyle) : that.band2HorzStyle != null)
			return false;
		if (band2VertStyle != null ? !band2VertStyle.equals(that.band2VertStyle) : that.band2VertStyle != null)
			return false;
		if (firstColumnStyle != null ? !firstColumnStyle.equals(that.firstColumnStyle) : that.firstColumnStyle != null)
			return false;
		if (firstRowStyle != null ? !firstRowStyle.equals(that.firstRowStyle) : that.firstRowStyle != null)
			return false;
		if (lastColumnStyle != null ? !lastColumnStyle.equals(that.lastColumnStyle) : that.lastColumnStyle != null)
			return false;
		if (lastRowStyle != null ? !lastRowStyle.equals(that.lastRowStyle) : that.lastRowStyle != null) return false;
		if (neCellStyle != null ? !neCellStyle.equals(that.neCellStyle) : that.neCellStyle != null) return false;
		if (nwCellStyle != null ? !nwCellStyle.equals(that.nwCellStyle) : that.nwCellStyle != null) return false;
		if (seCellStyle != null ? !seCellStyle.equals(that.seCellStyle) : that.seCellStyle != null) return false;
		if (swCellStyle != null ? !swCellStyle.equals(that.swCellStyle) : that.swCellStyle != null) return false;
		if (wholeTableStyle != null ? !wholeTableStyle.equals(that.wholeTableStyle) : that.wholeTableStyle != null)
			return false;

		return true;
	}

	/**
	 * Folds the same fields as equals in a fixed order, multiplying by 31 at each step and adding
	 * the field's hash, or 0 for null. For example, a map hash of 5 followed by a null paragraph
	 * style gives 31 * 5 + 0 = 155 after the second step. Leaving the margins out keeps equal
	 * objects hashing equally.
	 */
	@Override
	public int hashCode() {
		int result = stylesByName != null ? stylesByName.hashCode() : 0;
		result = 31 * result + (paragraphStyle != null ? paragraphStyle.hashCode() : 0);
		result = 31 * result + (styleId != null ? styleId.hashCode() : 0);
		result = 31 * result + (band1HorzStyle != null ? band1HorzStyle.hashCode() : 0);
		result = 31 * result + (band1VertStyle != null ? band1VertStyle.hashCode() : 0);
		result = 31 * result + (band2HorzStyle != null ? band2HorzStyle.hashCode() : 0);
		result = 31 * result + (band2VertStyle != null ? band2VertStyle.hashCode() : 0);
		result = 31 * result + (firstColumnStyle != null ? firstColumnStyle.hashCode() : 0);
		result = 31 * result + (firstRowStyle != null ? firstRowStyle.hashCode() : 0);
		result = 31 * result + (lastColumnStyle != null ? lastColumnStyle.hashCode() : 0);
		result = 31 * result + (lastRowStyle != null ? lastRowStyle.hashCode() : 0);
		result = 31 * result + (neCellStyle != null ? neCellStyle.hashCode() : 0);
		result = 31 * result + (nwCellStyle != null ? nwCellStyle.hashCode() : 0);
		result = 31 * result + (seCellStyle != null ? seCellStyle.hashCode() : 0);
		result = 31 * result + (swCellStyle != null ? swCellStyle.hashCode() : 0);
		result = 31 * result + (wholeTableStyle != null ? wholeTableStyle.hashCode() : 0);
		result = 31 * result + rowBandSize;
		result = 31 * result + columnBandSize;
		return result;
	}

	/**
	 * Only non-null source values are applied. Without a source map stylesByName starts empty,
	 * and without their values the int fields stay 0.
	 */
	public TableStyles(TableStylesData source) {
        // The source's map is adopted by reference, not copied, so later putStyle calls also
        // change source.stylesByName.
        if (source.stylesByName != null) {
            this.stylesByName = source.stylesByName;
        } else {
            this.stylesByName = new HashMap<String, TableStyle>();
        }
        if (source.styleId != null) {
            this.styleId = source.styleId;
        }
        // Region styles taken from the source are not added to stylesByName here, and map entries
        // from the source do not set region fields, so the map and the fields can disagree.
        if (source.band1HorzStyle != null) {
            this.band1HorzStyle = source.band1HorzStyle;
        }
        if (source.band1VertStyle != null) {
            this.band1VertStyle = source.band1VertStyle;
        }
        if (source.band2HorzStyle != null) {
            this.band2HorzStyle = source.band2HorzStyle;
        }
        if (source.band2VertStyle != null) {
            this.band2VertStyle = source.band2VertStyle;
        }
        if (source.firstColumnStyle != null) {
            this.firstColumnStyle = source.firstColumnStyle;
        }
        if (source.firstRowStyle != null) {
            this.firstRowStyle = source.firstRowStyle;
        }
        if (source.lastColumnStyle != null) {
            this.lastColumnStyle = source.lastColumnStyle;
        }
        if (source.lastRowStyle != null) {
            this.lastRowStyle = source.lastRowStyle;
        }
        if (source.neCellStyle != null) {
            this.neCellStyle = source.neCellStyle;
        }
        if (source.nwCellStyle != null) {
            this.nwCellStyle = source.nwCellStyle;
        }
        if (source.seCellStyle != null) {
            this.seCellStyle = source.seCellStyle;
        }
        if (source.swCellStyle != null) {
            this.swCellStyle = source.swCellStyle;
        }
        if (source.wholeTableStyle != null) {
            this.wholeTableStyle = source.wholeTableStyle;
        }
        if (source.rowBandSize != null) {
            this.rowBandSize = source.rowBandSize;
        }
        if (source.columnBandSize != null) {
            this.columnBandSize = source.columnBandSize;
        }
        // The margins are read here, but as with the no-argument constructor they play no part in
        // equality or hashing.
        if (source.horizontalCellMargin != null) {
            this.horizontalCellMargin = source.horizontalCellMargin;
        }
        if (source.verticalCellMargin != null) {
            this.verticalCellMargin = source.verticalCellMargin;
        }
        if (source.paragraphStyle != null) {
            this.paragraphStyle = source.paragraphStyle;
        }
    }
}
