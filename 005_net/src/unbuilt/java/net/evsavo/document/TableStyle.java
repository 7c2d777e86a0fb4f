package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.excel.CellAlignmentProperty;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.excel.XlsNumberFormat;

/**
 * A table style: character properties, background, border, number format, font and alignment.
 */
public class TableStyle implements Serializable, BorderProvider {
    public String name;

    /**
     * character properties
     */
    public ElementChar rPr;
    
    /**
     * background of the cell.
     */
    private Background background;

    /**
     * the defined border
     */
    private BorderProperty border;
    
    private XlsNumberFormat numberFormat;
    
    private XlsFont font;
    
    private CellAlignmentProperty alignment;

    /**
     * numberFormat and font stay null until their setters run. background, border and alignment
     * are created here and are never null.
     */
    public TableStyle(String name) {
        this.name = name;
        rPr = new ElementChar();
        background = new Background();
        border = new BorderProperty(true, true);
        alignment = new CellAlignmentProperty();
    }


    /**
     * The default background for the table's cells.
     */
    public Background getBackground() {
        // This returns the held instance, so callers change the style's background in place.
        return background;
    }


    /**
     * The defined borders.
     */
    public BorderProperty getBorder() {
        // This returns the held instance, so callers change the style's border in place.
        return border;
    }


    /**
     * The default number format for the table's cells.
     */
    public void setNumberFormat(XlsNumberFormat val) {
        numberFormat = val;
    }


    /**
     * The default number format for the table's cells.
     */
    public XlsNumberFormat getNumberFormat() {
        return numberFormat;
    }


    /**
     * The default xlsFont for the table's cells.
     */
    public void setFont(XlsFont val) {
        font = val;
    }


    /**
     * The default xlsFont for the table's cells.
     */
    public XlsFont getFont() {
        return font;
    }


    /**
     * The default alignment for the table's cells.
     */
    public CellAlignmentProperty getAlignment() {
        return alignment;
    }
}
