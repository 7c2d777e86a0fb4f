package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.format.FormatException;

/**
 * Represents a Row in an Excel spreadsheet.
 */
public class ExcelRow {
    /** Excel cells making up this row */
    private ArrayList cells = new ArrayList();

    /** Height */
    private int height = 0;

    /** Row index within the sheet */
    private int rowIndex;

    /**
     * Create a Excel row.
     */
    ExcelRow(ExcelSheet sheet, int rowIndex) {
        // The row index and sheet are not used when writing; rows are written in list order.
        this.rowIndex = rowIndex;
    }

    /**
     * Set the row height (twentieths of a point).
     */
    public void setHeight(int h) {
        height = h;
    }

    /**
     * @return Cell at indicated index.
     */
    public ExcelCell getCell(int index) {
        return (ExcelCell) cells.get(index);
    }

    /**
     * Add a cell to this row.
     */
    public ExcelCell addCell() {
        ExcelCell cell = new ExcelCell(this);
        cells.add(cell);
        return cell;
    }

    /**
     * Write this row as XML into the XML document.
     */
    void writeXml(TinyWriteElement root) throws FormatException {
        // Height is in twentieths of a point, so 240 is written as 12. A height of 0 lets Excel
        // fit the row.
        TinyWriteElement worksheet = root.addElement("Row");
        if (height != 0)
            worksheet.addAttribute("ss:Height", WorkbookWriter.formatNumber(height / 20.0));
        else
            worksheet.addAttribute("ss:AutoFitHeight", "1");

        boolean ignore = false;
        int col = 1;
        for (int i = 0; i < cells.size(); i++) {
            ExcelCell cell = (ExcelCell) getCell(i);
            int index = col;
            col += 1 + cell.getMergeAcross();

            // a cell without a value is not written; the next written cell then gets an explicit index
            if (cell.getType() == 0) {
                ignore = true;
                continue;
            }

            cell.writeXml(worksheet, ignore ? index : -1);
            ignore = false;
        }

    }

    /**
     * Count the number of columns this row goes across based on the cells it has.
     */
    public int countColumns() {
        // # columns based on each cell plus each cell's horizontal span
        int cols = cells.size();
        // Each cell counts 1 plus its span. Two cells, one with MergeAcross 3, give 5.
        for (int j = 0; j < cells.size(); j++) {
            cols += getCell(j).getMergeAcross();
        }
        return cols;
    }
}
