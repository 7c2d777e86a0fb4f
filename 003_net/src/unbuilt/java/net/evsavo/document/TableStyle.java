package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.excel.XlsNumberFormat;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTableProps;

// used for table styles

public class TableStyle  implements Serializable, Bordered {
    /** The name. */
    private String name;

    /**
     * These five property sets are created in the constructor and never replaced, so the getters
     * never return null.
     */
    private ElementTableProps tableProps;
    private ElementRowProps rowProps;
    private ElementCellProps cellProps;
    private ElementParaProps paraProps;
    private ElementChar runProps;

    /**
     * numberFormat and font stay null until set. Null means the style does not set them.
     * alignment, by contrast, is always created.
     */
    private XlsNumberFormat numberFormat;
    private XlsFont font;
    private CellAlignmentProperty alignment;

    /**
     * Instantiates a new table style.
     *
     * @param name the style name
     */
    public TableStyle(String name) {
        this.name = name;
        tableProps = new ElementTableProps();
        rowProps = new ElementRowProps();
        cellProps = new ElementCellProps(true);
        // The cast selects the DocHeader overload, so the paragraph properties are built with no
        // header.
        paraProps = new ElementParaProps((DocHeader)null);
        runProps = new ElementChar();
        alignment = new CellAlignmentProperty();
    }


    /**
     * Gets the name.
     *
     * @return String
     */
    public String getName() {
        return name;
    }


    /**
     * Gets the table props.
     *
     * @return the table props
     */
    public ElementTableProps getTableProps() {
        return tableProps;
    }

    /**
     * Gets the row props.
     *
     * @return the row props
     */
    public ElementRowProps getRowProps() {
        return rowProps;
    }

    /**
     * Gets the cell props.
     *
     * @return the cell props
     */
    public ElementCellProps getCellProps() {
        return cellProps;
    }

    /**
     * Gets the para props.
     *
     * @return the para props
     */
    public ElementParaProps getParaProps() {
        return paraProps;
    }

    /**
     * Gets the run props.
     *
     * @return the run props
     */
    public ElementChar getRunProps() {
        return runProps;
    }


    /**
     * Background and border are the cell properties' own objects, so changes made through this
     * style alter cellProps.
     */
    public Background getBackground()
        {
        return cellProps.getBackground();
    }

    @Override
    public BorderProperty getBorder() {
        return cellProps.getBorder();
    }

    /**
     * Sets the number format. Null if not set in this style.
     *
     * @param value the new number format
     */
    public void setNumberFormat(XlsNumberFormat value) {
        numberFormat = value;
    }

    /**
     * Gets the number format.
     *
     * @return the number format
     */
    public XlsNumberFormat getNumberFormat() {
        return numberFormat;
    }

    /**
     * Sets the font.
     *
     * @param value the new font
     */
    public void setFont(XlsFont value) {
        font = value;
    }

    /**
     * Gets the font.
     *
     * @return the font
     */
    public XlsFont getFont() {
        return font;
    }

    /**
     * Gets the alignment.
     *
     * @return the alignment
     */
    public CellAlignmentProperty getAlignment() {
        return alignment;
    }
}
