/*
 * Collects the rows, column widths, page layout and row breaks of one sheet and writes them as a
 * Worksheet element of an XML spreadsheet. The setters only record values. Write then emits the
 * Table with its column and row children in order, then WorksheetOptions with the page setup, then
 * PageBreaks if any breaks were added. A margin left at -1, an empty header or footer, and an
 * empty break list each produce no element.
 */
package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

public class Worksheet {

    private String name = null;

    private HeaderFooter2 header = new HeaderFooter2();
    private HeaderFooter2 footer = new HeaderFooter2();

    private int leftMargin = -1, topMargin = -1, rightMargin = -1, bottomMargin = -1;
    private boolean landscape = false;

    private ArrayList rowBreaks = new ArrayList();
    private ArrayList rows = new ArrayList();
    /**
     * Indexed by column from 0; a null entry is a column whose width was never set.
     */
    private ArrayList columnWidths = new ArrayList();

    public Worksheet(Workbook parent) {
    }

    public void setName(String n) {
        name = n;

    }

    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
    }

    public HeaderFooter2 getHeader() {
        return (header);
    }

    public HeaderFooter2 getFooter() {
        return (footer);
    }

    public void setLeftMargin(int val) {
        leftMargin = val;
    }

    public void setTopMargin(int val) {
        topMargin = val;
    }

    public void setRightMargin(int val) {
        rightMargin = val;
    }

    public void setBottomMargin(int val) {
        bottomMargin = val;
    }

    public void setColumnWidth(int col, int val) {
        // Pads with nulls up to the column, so setting column 3 on an empty list yields four
        // entries, the first three null. Setting the same column again replaces its width.
        while (col >= columnWidths.size())
            columnWidths.add(null);
        columnWidths.set(col, new Integer(val));
    }

    public Row getRow(int num) {
        return ((Row) rows.get(num));
    }

    public Row addRow() {
        // Each new row's number is its position in the list, so rows are numbered from 0 in the
        // order they are added.
        Row r = new Row(this, rows.size());
        rows.add(r);
        return (r);
    }

    public void addRowBreak(int row) {
        rowBreaks.add(new Integer(row));
    }

    /**
     * Format and write the sheet and all its child tags to the parent element.
     *
     * @param parent the workbook element we are part of.
     * @param sheetCount the index of this sheet, used for the default name.
     */
    void write(XmlElementWriter parent, int sheetCount) throws OutputLimitationException, TinyException {
        XmlElementWriter sheet = parent.addChild("Worksheet");
        // The name is changed in place. An empty name becomes "Sheet" plus the one-based index, so
        // sheetCount 0 gives "Sheet 1"; names longer than 31 characters are cut to 31.
        if ((name == null) || (name.length() == 0))
            name = "Sheet " + Integer.toString(sheetCount + 1);
        else if (name.length() > 31)
            name = name.substring(0, 31);
        sheet.setAttribute("ss:Name", name);

        XmlElementWriter table = sheet.addChild("Table");
        // The column count is the largest of 1, the number of width entries, and each row's column
        // count. The row count is simply the number of rows.
        int maxcol = Math.max(1, columnWidths.size());
        for(int i=0; i < rows.size(); i++)
            maxcol = Math.max(maxcol, ((Row) rows.get(i)).getColumnCount());
        table.setAttribute("ss:ExpandedColumnCount", Integer.toString(maxcol));
        table.setAttribute("ss:ExpandedRowCount", Integer.toString(rows.size()));
        table.setAttribute("x:FullColumns", "1");
        table.setAttribute("x:FullRows", "1");

        int skip = 0;
        for (int i = 0; i < columnWidths.size(); i++) {
            Object w = columnWidths.get(i);
            if (w == null) {
                skip++;
                continue;
            }
            XmlElementWriter column = table.addChild("Column");
            // After skipped null entries a column needs an explicit one-based index. With widths
            // set only at columns 0 and 3, column 0 is written without an index and column 3 gets
            // index 4.
            if (skip > 0)
                column.setAttribute("ss:Index", Integer.toString(i + 1));
            column.setAttribute("ss:AutoFitWidth", "0");
            // The stored width is divided by 20 before formatting, so 1500 becomes 75.
            column.setAttribute("ss:Width", Workbook.formatNumber(((Integer) w).intValue() / 20.));
            skip = 0;
        }
        for (int i = 0; i < rows.size(); i++) {
            Row r = (Row) rows.get(i);
            r.write(table);
        }

        XmlElementWriter foptions = sheet.addChildWithValue("WorksheetOptions", "urn:schemas-microsoft-com:office:excel");
        XmlElementWriter pageSetup = foptions.addChild("PageSetup");

        if (landscape)
            pageSetup.addChild("Layout").setAttribute("x:Orientation", "Landscape");
        String hf = this.header.toString();
        if (hf.length() > 0)
            pageSetup.addChild("Header").setAttribute("x:Data", hf);
        hf = this.footer.toString();
        if (hf.length() > 0)
            pageSetup.addChild("Footer").setAttribute("x:Data", hf);
        // PageMargins is written once any one margin is set, holding only the set margins.
        if ((leftMargin >= 0) || (topMargin >= 0) || (rightMargin >= 0) || (bottomMargin >= 0)) {
            XmlElementWriter margins = pageSetup.addChild("PageMargins");
            if (leftMargin >= 0)
                margins.setAttribute("x:Left", Workbook.formatNumber(leftMargin / 1440.));
            if (topMargin >= 0)
                margins.setAttribute("x:Top", Workbook.formatNumber(topMargin / 1440.));
            if (rightMargin >= 0)
                margins.setAttribute("x:Right", Workbook.formatNumber(rightMargin / 1440.));
            if (bottomMargin >= 0)
                margins.setAttribute("x:Bottom", Workbook.formatNumber(bottomMargin / 1440.));
        }
        if (rowBreaks.size() > 0) {
            XmlElementWriter pageBreaks = sheet.addChildWithValue("PageBreaks", "urn:schemas-microsoft-com:office:excel");
            XmlElementWriter rowbrks = pageBreaks.addChild("RowBreaks");
            for (int i = 0; i < rowBreaks.size(); i++) {
                int val = ((Integer) rowBreaks.get(i)).intValue();
                // The zero-based row is written plus one, so a break added for row 9 appears as
                // 10. Every added value is written, duplicates included.
                rowbrks.addChild("RowBreak").addChild("Row").setText2(Integer.toString(val + 1));
            }
        }
    }

}
