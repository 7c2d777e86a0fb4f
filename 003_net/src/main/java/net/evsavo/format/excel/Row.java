package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

/**
 * A row's cells are kept by position; each takes one column plus the ones it merges across.
 */
public class Row {
    private ArrayList cells = new ArrayList();
    private int height = 0;

    private int rowNumber;

    Row(Worksheet worksheet, int rowNum) {
        rowNumber = rowNum;
    }

    public void setHeight(int h) {
        height = h;
    }

    public Cell getCell(int num) {
        return ((Cell) cells.get(num));
    }

    public Cell addCell() {
        Cell c = new Cell(this);
        cells.add(c);
        return (c);
    }

    /**
     * Format and write the row and all its cells to the parent element.
     *
     * @param parent the table element of the sheet we are part of.
     */
    void write(XmlElementWriter parent) throws OutputLimitationException, TinyException {
        XmlElementWriter xml = parent.addChild("Row");
        // Height 0 means auto-fit; otherwise it is divided by 20, so 300 is written as "15.0".
        if (height != 0)
            xml.setAttribute("ss:Height", Workbook.formatNumber(height / 20.));
        else
            xml.setAttribute("ss:AutoFitHeight", "1");
        boolean lastWasBlank = false;
        int col = 0;
        for (int i = 0; i < cells.size(); i++) {
            Cell c = getCell(i);
            // empty cells are skipped, so the next written cell needs an explicit index
            if (c.getKind() == 0) {
                lastWasBlank = true;
                col += 1 + c.getMergeAcross();
                continue;
            }
            // Indexes are 1-based and count merged columns: after a cell with MergeAcross 1 and a
            // skipped one, the next cell gets ss:Index 4.
            int pos = (lastWasBlank) ? col + 1 : -1;
            c.write(xml, pos);
            lastWasBlank = false;
            col += 1 + c.getMergeAcross();
        }
    }

    /**
     * Empty cells count too, and merges add their extra columns: three cells, one merging 2
     * across, give 5.
     */
    public int getColumnCount() {
        int cnt = cells.size();
        for (int i = 0; i < cells.size(); i++) {
            Cell c = getCell(i);
            cnt += c.getMergeAcross();
        }
        return (cnt);
    }
}
