package net.evsavo.format.excel;

import java.util.ArrayList;

import net.evsavo.env.xml.TinyWriteElement;
import net.evsavo.format.FormatException;

/**
 * Represents a Worksheet in an Excel spreadsheet workbook.
 */

public class ExcelSheet {
    /** Name of the sheet (limited to 31 chars). */
    private String name = null;

    /** Information on header. Will always be non-null. */
    private HeaderFooter header = new HeaderFooter();

    /** Information on footer. Will always be non-null. */
    private HeaderFooter footer = new HeaderFooter();

    /** How much space between left of paper and left of page, in twips. */
    private int leftMargin = -1;

    /** How much space between top of paper and top of page, in twips. */
    private int topMargin = -1;

    /** How much space between right of paper and right of page, in twips. */
    private int rightMargin = -1;

    /** How much space between bottom of paper and bottom of page, in twips. */
    private int bottomMargin = -1;

    /** If true, print in landscape. */
    private boolean landscape = false;

    /** List of row breaks. */
    private ArrayList rowBreaks = new ArrayList();

    /** Excel rows making up the sheet. */
    private ArrayList rows = new ArrayList();

    /** Column widths, in twips. Will be null for no column defined. */
    private ArrayList columnWidths = new ArrayList();

    /**
     * Create an Excel sheet.
     */
    public ExcelSheet(WorkbookWriter workbook) {
    }

    /**
     * Set the name of the sheet. Limited to 31 chars.
     */
    public void setName(String text) {
        name = text;
    }

    /**
     * @return Information on header. Will always be non-null.
     */
    public HeaderFooter getHeader() {
        return header;
    }

    /**
     * @return Information on footer. Will always be non-null.
     */
    public HeaderFooter getFooter() {
        return footer;
    }

    /**
     * Set how much space between left of paper and left of page, in twips.
     */
    public void setLeftMargin(int margin) {
        leftMargin = margin;
    }

    /**
     * Set how much space between top of paper and top of page, in twips.
     */
    public void setTopMargin(int margin) {
        topMargin = margin;
    }

    /**
     * Set how much space between right of paper and right of page, in twips.
     */
    public void setRightMargin(int margin) {
        rightMargin = margin;
    }

    /**
     * Set how much space between bottom of paper and bottom of page, in twips.
     */
    public void setBottomMargin(int margin) {
        bottomMargin = margin;
    }

    /**
     * Set column width in twips.
     */
    public void setColumnWidth(int index, int width) {
        // Gaps before index are filled with null. Null columns are skipped when the sheet is
        // written.
        while (index >= columnWidths.size()) {
            columnWidths.add(null);
        }

        columnWidths.set(index, new Integer(width));
    }

    /**
     * Return Row indicated.
     */
    public ExcelRow getRow(int line) {
        return (ExcelRow) rows.get(line);
    }

    /**
     * Add a row to this sheet.
     *
     * @return The row just added.
     */
    public ExcelRow addRow() {
        ExcelRow row = new ExcelRow(this, rows.size());
        rows.add(row);
        return row;
    }

    /**
     * Add a break following the row number passed (zero based - 0 == 1st row on sheet).
     */
    public void addRowBreak(int row) {
        // Stored zero-based and written one-based, so a break after index 4 is written as 5.
        rowBreaks.add(new Integer(row));
    }

    void writeXml(TinyWriteElement root, int sheetNum) throws FormatException {
        ExcelRow row;

        TinyWriteElement ws = root.addElement("Worksheet");
        // This changes the stored name. Sheet number 0 gives "Sheet 1", and longer names are cut
        // to 31 characters.
        if (name == null || name.length() == 0)
            name = "Sheet " + Integer.toString(sheetNum + 1);
        else if (name.length() > 31)
            name = name.substring(0, 31);
        ws.addAttribute("ss:Name", name);

        TinyWriteElement table = ws.addElement("Table");

        // At least 1, and at least the number of width slots and the widest row counted with its
        // merges.
        int cnt = Math.max(1, columnWidths.size());
        for (int j = 0; j < rows.size(); j++) {
            row = (ExcelRow) rows.get(j);
            cnt = Math.max(cnt, row.countColumns());
        }

        table.addAttribute("ss:ExpandedColumnCount", Integer.toString(cnt));
        table.addAttribute("ss:ExpandedRowCount", Integer.toString(rows.size()));
        table.addAttribute("x:FullColumns", "1");
        table.addAttribute("x:FullRows", "1");

        int ignoreCol = 0;
        for (int j = 0; j < columnWidths.size(); j++) {
            Object obj = columnWidths.get(j);

            // A null slot writes nothing. The next width written then needs an explicit 1-based
            // ss:Index.
            if (obj == null) {
                ignoreCol++;
                continue;
            }
            int width = ((Integer) obj).intValue();

            TinyWriteElement tColumn = table.addElement("Column");
            if (ignoreCol > 0)
                tColumn.addAttribute("ss:Index", Integer.toString(j + 1));
            tColumn.addAttribute("ss:AutoFitWidth", "0");
            // Twips divided by 20 gives points, so 1440 is written as 72.
            tColumn.addAttribute("ss:Width", WorkbookWriter.formatNumber(((double) width) / 20.0));

            ignoreCol = 0;
        }


        for (int j = 0; j < rows.size(); j++) {
            row = (ExcelRow) rows.get(j);
            row.writeXml(table);
        }

        TinyWriteElement tOptions = ws.addElement("WorksheetOptions", "urn:schemas-microsoft-com:office:excel");
        TinyWriteElement tPageSetup = tOptions.addElement("PageSetup");
        if (landscape)
            tPageSetup.addElement("Layout").addAttribute("x:Orientation", "Landscape");

        // An empty header or footer writes no element.
        String text = header.toString();
        if (text.length() > 0)
            tPageSetup.addElement("Header").addAttribute("x:Data", text);
        text = footer.toString();
        if (text.length() > 0)
            tPageSetup.addElement("Footer").addAttribute("x:Data", text);

        // Margins are in twips and written in inches, so 1080 is written as 0.75.
        if (leftMargin >= 0 || topMargin >= 0 || rightMargin >= 0 || bottomMargin >= 0) {
            TinyWriteElement tMargins = tPageSetup.addElement("PageMargins");
            if (leftMargin >= 0)
                tMargins.addAttribute("x:Left", WorkbookWriter.formatNumber(((double) leftMargin) / 1440.0));
            if (topMargin >= 0)
                tMargins.addAttribute("x:Top", WorkbookWriter.formatNumber(((double) topMargin) / 1440.0));
            if (rightMargin >= 0)
                tMargins.addAttribute("x:Right", WorkbookWriter.formatNumber(((double) rightMargin) / 1440.0));
            if (bottomMargin >= 0)
                tMargins.addAttribute("x:Bottom", WorkbookWriter.formatNumber(((double) bottomMargin) / 1440.0));
        }

        if (rowBreaks.size() > 0) {
            TinyWriteElement pageBreaks = ws.addElement("PageBreaks", "urn:schemas-microsoft-com:office:excel");
            TinyWriteElement rowBreak = pageBreaks.addElement("RowBreaks");
            for (int j = 0; j < rowBreaks.size(); j++) {
                Integer val = (Integer) rowBreaks.get(j);
                TinyWriteElement tRowBreak = rowBreak.addElement("RowBreak");
                tRowBreak.addElement("Row").setText(Integer.toString(val.intValue() + 1));
            }
        }
    }

}
