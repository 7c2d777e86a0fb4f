package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.excel.NumberFormat2;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;

/** information on how to format tables.
 */
public class TableStyle implements Serializable, BorderProvider, BorderedTableStyle {
	// name of style
	private String					name;
		
	// Table level properties.
	private ElementTableProps		tableProps;

	// Row level properties.
	private ElementRowProps			rowProps;

	// Cell level properties.
	private ElementCellProps		cellProps;

	// Paragraph level properties.
	private ElementParaProps		paraProps;

	// Character level properties.
	private ElementChar				runProps;

	// number format of cells using this style.
	private NumberFormat2 		numberFormat;
	// font information
	private XlsFont					font;
	// alignment information
	private CellAlignmentProperty	alignment;

	/**
	 * Every part except numberFormat and font is created here. Those two stay null until their
	 * setters are called.
	 */
	public TableStyle(String name) {
		this.name = name;
		tableProps = new ElementTableProps();
		rowProps = new ElementRowProps();
		cellProps = new ElementCellProps(true);
		// The cast picks the DocHeader constructor. These paragraph properties have no header.
		paraProps = new ElementParaProps((DocHeader)null);	// no header
		runProps = new ElementChar();
		alignment = new CellAlignmentProperty();
	}
	
	/** The name of this style. */
	public String getName() {
		return name;
	}

	/** Properties at the table level. */
	public ElementTableProps getTableProps() {
		return tableProps;
	}

	/** Properties at the row level. */
	public ElementRowProps getRowProps() {
		return rowProps;
	}

	/** Properties at the cell level. */
	public ElementCellProps getCellProps() {
		return cellProps;
	}

	/** Properties at the paragraph level. */
	public ElementParaProps getParaProps() {
		return paraProps;
	}

	/** Properties at the character/run level. */
	public ElementChar getRunProps() {
		return runProps;
	}

	public Background getBackground() {
		// Background and border belong to the cell properties, so they are the same objects as
		// those reached through getCellProps().
		return cellProps.getBackground();
	}

	@Override
	public BorderProperty getBorder()  {
		return cellProps.getBorder();
	}

	// The table's borders are the sides of the cell properties' border (getBorder()).
	public Border getLeftBorder() {
		return cellProps.getBorder().getLeft();
	}

	public Border getTopBorder() {
		return cellProps.getBorder().getTop();
	}

	public Border getRightBorder() {
		return cellProps.getBorder().getRight();
	}

	public Border getBottomBorder() {
		return cellProps.getBorder().getBottom();
	}

	// inside horizontal border
	public Border getHorzBorder() {
		return cellProps.getBorder().getHorizontal();
	}

	// inside vertical border
	public Border getVertBorder() {
		return cellProps.getBorder().getVertical();
	}

	public Border getBetweenBorder() {
		return cellProps.getBorder().getBetween();
	}

	public void setNumberFormat(NumberFormat2 numberFormat) {
		this.numberFormat = numberFormat;
	}

	public NumberFormat2 getNumberFormat() {
		return numberFormat;
	}

	public void setFont(XlsFont font) {
		this.font = font;
	}

	public XlsFont getFont() {
		return font;
	}
	
	public CellAlignmentProperty getAlignment() {
		return alignment;
	}
}
