package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.TableStyleData;
import net.evsavo.document.element.excel.Alignment;
import net.evsavo.document.element.excel.TextStyle;
import net.evsavo.document.element.excel.IdNamePair;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;

/**
 * A table style: a paragraph style with table, row and cell properties,
 * and settings used only for Excel.
 */
public class TableStyle extends ParaStyle implements Serializable, IBorderProps
{
    /**
     * Table, row and cell properties.
     */
    private ElementTableProps tableProps;
    private ElementRowProps rowProps;
    private ElementCellProps cellProps;

    /**  
     * Used only for Excel. The table styles for this table.
     */
    private TableStyles tableStyles;
    private boolean ignoreTableStyles;

    
    /** Used only for Excel. */
    private IdNamePair excelSettings;
    
    
    /**
     * Used only for Excel.
     */
    private TextStyle excelTableOptions;

    /**
     * Used only for Excel.
     */
    public Alignment excelFormat;

    /**
     * Creates an empty style attached to a specified document.
     * 
     * @param document
     * 		Document to which the styles are linked. 
     * @param name
     *      Name of the style, null for unnamed.
     */
    public TableStyle( Document document, String name )
    {
        // Every table style passes style type 3 to the paragraph style.
        super( document, name, 3 );

        // Create only table-specific initial information
        initProps();
    }

    /**
     * Creates an empty style attached to a header.
     * 
     * @param header
     *            header the style belongs to.
     */
    public TableStyle( DocHeader header )
    {
        super( header, 3 );

        // Create properties
        initProps();
    }


    /** 
     * Deep copy is needed because we can edit properties of
     * copied styles.
     */
    public TableStyle(DocHeader header, TableStyle original)
    {
	// Props are deep copies owned by this style, so edits do not reach the original; tableStyles
	// is shared, not copied.
	super(header, original);

	tableProps = new ElementTableProps(this, original.tableProps);
	rowProps = new ElementRowProps(this, original.rowProps);
        cellProps = new ElementCellProps(this, original.cellProps);
        
        // ignoreTableStyles is not copied, so the copy starts with it false.
        this.tableStyles = original.tableStyles;
        // Excel settings and options are copied only when present; otherwise they stay null.
        if (original.excelSettings != null)
            excelSettings = new IdNamePair(original.excelSettings);
        if (original.excelTableOptions != null)
            excelTableOptions = new TextStyle(original.excelTableOptions);
        excelFormat = new Alignment(original.excelFormat);
    }

    /** 
     * Attaches a table style built from a paragraph style to a header.
     */
    public TableStyle(DocHeader headerIn, ParaStyle g)
    {
        super(headerIn, g);
        // Set after super() so the result has type 3 whatever the source paragraph style had.
        type = 3;

        // Create properties
        initProps();
    }
    
    /**
     * Creates empty table, row and cell properties and Excel format.
     */
    private void initProps()
    {
        // Each props object is created with this style as its owner.
        tableProps = new ElementTableProps(this);
        rowProps = new ElementRowProps(this);
        cellProps = new ElementCellProps(this);
        
	excelFormat = new Alignment();
    }

    public ElementTableProps getTableProps()
    {
        return tableProps;
    }

    public ElementRowProps getRowProps()
    {
        return rowProps;
    }

    public ElementCellProps getCellProps()
    {
        return cellProps;
    }

    /** 
     * Sets whether getTableStyles() returns null.
     */
    public void setIgnoreTableStyles(boolean b)
    {
        ignoreTableStyles = b;
    }
    
    /**
     * Used only for Excel.
     * @return the table styles, or null if they are ignored.
     */
    public TableStyles getTableStyles()
    {
        // The stored value is kept, so clearing the flag returns it again.
        if (ignoreTableStyles)
            return null;
        
        return tableStyles;
    }

    /** 
     * Used in constructing the table style
     */
    public void setTableStyles(TableStyles tableStyles)
    {
        this.tableStyles = tableStyles;
    }

    /**
     * @return the cell properties' background.
     */
    @Override
    public Background getEffectiveBackground()
    {
        // Background and border come from the cell props only; table and row props are not
        // consulted.
        return cellProps.getEffectiveBackground();
    }

    /**
     * @return the cell properties' border.
     */
    @Override
    public BorderProperty getEffectiveBorder()
    {
        return cellProps.getEffectiveBorder();
    }

    /** Sets the border sides on the cell properties. */
    @Override
    public void setBorderSides(Border top, Border left, Border bottom,
                  Border right, Border clr, Border horiz, Border vert)
    {
        // Border sides are applied to the cell props only.
        cellProps.setBorderSides(top, left, bottom, right, clr, horiz, vert);
    }
    /**
     * Used only for Excel.
     * @param excelSettings
     */
    public void setExcelSettings(IdNamePair excelSettings)
    {
        this.excelSettings = excelSettings;
    }

    /**
     * Used only for Excel.
     * @return Returns the excelSettings.
     */
    public IdNamePair getExcelSettings()
    {
        return excelSettings;
    }

    /**
     * Used only for Excel.
     * @param excelTableOptions The excelTableOptions to set.
     */
    public void setExcelTableOptions(TextStyle excelTableOptions)
    {
        this.excelTableOptions = excelTableOptions;
    }

    /**
     * Used only for Excel.
     */
    public TextStyle getExcelTableOptions()
    {
        return excelTableOptions;
    }

     /**
	 * @return Returns the excelFormat.
	 */
	public Alignment getExcelFormat()
	{
		return excelFormat;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		// Exact class match, so a subclass instance never equals a TableStyle.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		final TableStyle that = (TableStyle)o;

		if (!tableProps.equals(that.tableProps)) return false;
		if (!rowProps.equals(that.rowProps)) return false;
		if (!cellProps.equals(that.cellProps)) return false;
		// Compares the field directly, so the ignore flag neither hides it here nor takes part in
		// equality.
		if (tableStyles != null ? !tableStyles.equals(that.tableStyles) : that.tableStyles != null) return false;
		if (excelSettings != null ? !excelSettings.equals(that.excelSettings) : that.excelSettings != null)
			return false;
		if (excelTableOptions != null ? !excelTableOptions.equals(that.excelTableOptions) : that.excelTableOptions != null)
			return false;
		if (excelFormat != null ? !excelFormat.equals(that.excelFormat) : that.excelFormat != null) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Uses the same fields as equals(), keeping equal styles at equal hashes.
		result = 31 * result + tableProps.hashCode();
		result = 31 * result + rowProps.hashCode();
		result = 31 * result + cellProps.hashCode();
		result = 31 * result + (tableStyles != null ? tableStyles.hashCode() : 0);
		result = 31 * result + (excelSettings != null ? excelSettings.hashCode() : 0);
		result = 31 * result + (excelTableOptions != null ? excelTableOptions.hashCode() : 0);
		result = 31 * result + (excelFormat != null ? excelFormat.hashCode() : 0);
		return result;
	}

	/** 
     * @param deserializeData
     *            data to use for reinitializing object's fields
     */
    public TableStyle(TableStyleData deserializeData)
    {
        super(deserializeData);
        // Missing Excel values stay null and ignoreTableStyles stays false.
        if (deserializeData.tableStyles != null)
            tableStyles = (TableStyles)deserializeData.tableStyles;
        if (deserializeData.ignoreTableStyles != null)
            ignoreTableStyles = (boolean)deserializeData.ignoreTableStyles;
        if (deserializeData.excelSettings != null)
            excelSettings = (IdNamePair)deserializeData.excelSettings;
        if (deserializeData.excelTableOptions != null)
            excelTableOptions = (TextStyle)deserializeData.excelTableOptions;
        if (deserializeData.excelFormat != null)
            excelFormat = (Alignment)deserializeData.excelFormat;
        // Props are always non-null: built from the data or left empty, and owned by this style.
        // They are built after the other fields.
        cellProps = deserializeData.cellProps != null
                  ? new ElementCellProps(this, deserializeData.cellProps)
                  : new ElementCellProps(this);
        tableProps = deserializeData.tableProps != null
                   ? new ElementTableProps(this, deserializeData.tableProps)
                   : new ElementTableProps(this);
        rowProps = deserializeData.rowProps != null
                 ? new ElementRowProps(this, deserializeData.rowProps)
                 : new ElementRowProps(this);
    }

}
