/*
 * Converts a stream of document elements into a single-sheet Excel XML workbook. The caller drives
 * it through the handle* methods in document order and must call finish last, which commits any
 * pending text and writes the workbook to the output stream. Paragraphs outside tables each become
 * a row holding one cell merged across all known columns. Rows and cells of a top-level table map
 * one-to-one onto sheet rows and cells, while nested tables are flattened into the text of the
 * enclosing cell. Text is gathered in a RichText per cell and stored on cell end, paragraph start
 * or table start.
 */
package net.evsavo.format.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontInfo;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.RgbColor;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.xmlreport.ProcessExcelMLAPI;

public class ExcelOutputBuilder extends OutputBuilder {

    /**
     * Document header, used for page setup, code-page font lookup and number formats.
     */
    private DocumentModel document;
    /**
     * Paragraph most recently passed to handlePara; handleChar reads its alignment and background,
     * so a paragraph must precede any character run.
     */
    private ElementPara para;
    private ElementChar currentChar;
    private ElementCell currentCell;

    private WorkbookWriter workbook;
    private ExcelSheet sheet;
    private OutputStream out;

    /**
     * Set by the first top-level table; before that, columnCount stays 1 and body rows are not
     * merged.
     */
    private boolean columnsDefined = false;
    private int columnCount = 1;
    /**
     * Widest first-row cell count seen so far, so later tables only widen columns beyond it.
     */
    private int maxCells = 1;
    private int[] columnWidths = new int[0];

    /**
     * Sheet row being filled; replaced by each top-level table row or body paragraph.
     */
    private ExcelRow currentRow;
    private ExcelCell excelCell;
    /**
     * Number of sheet rows completed so far, used as the zero-based index of the last finished row
     * for page breaks and back-merging.
     */
    private int rowCount = 0;
    /**
     * Text collected for the current cell; null until text arrives, reset to null after each
     * commit.
     */
    private RichText richText = null;
    /**
     * False until the first character run of the current cell has registered that cell's style.
     */
    private boolean cellTextStarted = false;
    /**
     * True until the first paragraph of a table cell, so later paragraphs are separated by a
     * newline.
     */
    private boolean firstPara = true;
    private FontStyle fontStyle = null;

    /**
     * 0 outside tables, 1 inside a top-level table, higher inside nested tables that are flattened
     * into text.
     */
    private int tableDepth = 0;
    /**
     * False between header start and end, so text and line breaks there are dropped.
     */
    private boolean bodyText = true;
    /**
     * True while a body paragraph's cell is open and its text may still be uncommitted.
     */
    private boolean cellOpen = false;

    /**
     * Sets workbook metadata from the report, copies the four page margins, and makes column 0 as
     * wide as the page text width.
     */
    public ExcelOutputBuilder(DocumentBody in, OutputStream out, ProcessExcelMLAPI report) {
        this.document = in.getHeader();
        workbook = new WorkbookWriter();
        sheet = workbook.newSheet();
        sheet.setName(report.getTitle());
        workbook.addDefaultStyle();
        workbook.setTitle(report.getTitle());
        workbook.setSubject(report.getSubject());
        workbook.setKeywords(report.getKeywords());
        this.out = out;

        sheet.setLeftMargin(document.getPageSetup().getMarginLeft().getValue());
        sheet.setTopMargin(document.getPageSetup().getMarginTop().getValue());
        sheet.setRightMargin(document.getPageSetup().getMarginRight().getValue());
        sheet.setBottomMargin(document.getPageSetup().getMarginBottom().getValue());

        // match width of page
        sheet.setColumnWidth(0, document.getPageSetup().getTextWidth());

        writeHeaderFooter(document.getPageSetup().getHeader(0), sheet.getHeader());
        writeHeaderFooter(document.getPageSetup().getHeader(4), sheet.getFooter());
    }

    /**
     * Builds the left, center and right parts of a header or footer in Excel's ampersand code
     * syntax, switching part by paragraph or tab alignment.
     */
    private void writeHeaderFooter(HeaderInfo iHdr, HeaderFooter headerFooter) {
        int i;

        if (iHdr == null)
            return;

        boolean firstPara = true;
        StringBuffer left = new StringBuffer();
        StringBuffer center = new StringBuffer();
        StringBuffer right = new StringBuffer();
        StringBuffer buf = left;
        ElementChar lastC = null;
        ElementChar lastLeft = null;
        ElementChar lastCenter = null;
        ElementChar lastRight = null;
        // Defaults to left for any paragraph alignment other than 'r' or 'c'.
        char align = 'l';
        for (Iterator it = iHdr.getBodyIterator(); it.hasNext();) {
            Element ele = (Element) it.next();
            if (ele instanceof ElementPara) {
                if (firstPara == false) {
                    left.append("\n");
                    center.append("\n");
                    right.append("\n");
                }
                firstPara = false;
                align = (((ElementPara) ele).getProps().getAlignment().getValue() == 'r') ? 'r' : (
                      ((ElementPara) ele).getProps().getAlignment().getValue() == 'c') ? 'c' : 'l';
                buf = (align == 'r') ? right : (align == 'c') ? center : left;
                continue;
            }

            if (ele instanceof ElementChar) {
                // Formatting is compared with the previous run in the same part, so each part
                // tracks its own last run.
                lastC = (align == 'r') ? lastRight : (align == 'c') ? lastCenter : lastLeft;
                ElementChar el = (ElementChar) ele;   // current ElementChar we are processing

                // &B toggles bold: emitted when the first run is bold, then again at every change,
                // so bold, plain, bold gives &B, &B, &B.
                if ((lastC == null && el.getBold(0).getValue()) ||
                       (lastC != null && (el.getBold(0).getValue() != lastC.getBold(0).getValue())))
                    buf.append("&B");

                if ((lastC == null && el.getItalic(0).getValue()) ||
                       (lastC != null && (el.getItalic(0).getValue() != lastC.getItalic(0).getValue())))
                    buf.append("&I");

                if ((lastC == null && el.getUnderline().getValue() != 0) ||
                       (lastC != null && (el.getUnderline().getValue() != lastC.getUnderline().getValue())))
                    buf.append("&U");

                if (lastC == null || (lastC != null && (el.getFontSize(0).getValue() != lastC.getFontSize(0).getValue()))) {
                    // Size is divided by 2 and written as two digits: 20 gives &10, 18 gives &09,
                    // and a result over 99, such as 200 giving 100, is capped at &99.
                    String s = Integer.toString(el.getFontSize(0).getValue() / 2);
                    if (s.length() == 1)
                        buf.append("&0" + s);
                    else if (s.length() == 2)
                        buf.append("&" + s);
                    else if (s.length() > 2)
                        buf.append("&99");
                }

                if (lastC == null || (lastC != null && (el.getFont(3).getValue() != lastC.getFont(3).getValue())) ) {
                    // The font is emitted for the first run of a part and whenever the font number
                    // changes, quoted with its display name.
                    String fn = document.setCodepage(el.getFont(3).getValue()).getDisplayName();
                    buf.append("&\"" + fn + "\"");
                }

                switch (align) {
                case 'l':
                    lastLeft = el;
                    break;
                case 'r':
                    lastRight = el;
                    break;
                case 'c':
                    lastCenter = el;
                    break;
                }
                continue;
            }

            if (ele instanceof ElementTab) {
                ElementTab el = (ElementTab) ele;
                align = el.getAlignment();
                buf = (align == 'r') ? right : (align == 'c') ? center : left;
                continue;
            }

            if (ele instanceof ElementText) {
                ElementText el = (ElementText) ele;
                String text = el.getText();
                for (i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    // A literal ampersand is doubled so it is not read as a code.
                    if (ch == '&')
                        buf.append("&&");
                    else
                        buf.append(ch);
                }
                continue;
            }
        }

        // Each paragraph adds a newline to all three parts, so trailing newlines are trimmed; a
        // part left empty is never set.
        while (left.length() > 0 && left.charAt(left.length()-1) == '\n')
            left.delete(left.length()-1, left.length());

        while (center.length() > 0 && center.charAt(center.length()-1) == '\n')
            center.delete(center.length()-1, center.length());

        while (right.length() > 0 && right.charAt(right.length()-1) == '\n')
            right.delete(right.length()-1, right.length());

        if (left.length() > 0)
            headerFooter.setLeft(left.toString());
        if (center.length() > 0)
            headerFooter.setCenter(center.toString());
        if (right.length() > 0)
            headerFooter.setRight(right.toString());
    }


    public void handleHeader(ElementHeader ele) throws IOException {
        bodyText = false;
    }

    public void handleHeaderEnd(ElementHeaderEnd ele) throws IOException {
        bodyText = true;
    }

    public void handleTable(ElementTable table) throws IOException {
        // An empty table returns before tableDepth is raised; handleTableEnd checks the same
        // condition, so the depth stays balanced.
        if (table.getNumRows() == 0)    // weird should never be true
            return;

        // A top-level table closes the open body-paragraph row so its rows start on a new sheet
        // row.
        if (cellOpen && tableDepth == 0) {
            if (richText != null) {
                commitCellText();
                richText = null;
            }
            rowCount++;
        }

        tableDepth++;

        if (tableDepth == 1 && !columnsDefined)
            defineColumns(table);

        // A nested table starts on a new line inside the enclosing cell's text.
        if (tableDepth > 1) {
            appendText("\n");
        }

        if (columnsDefined) {
            ElementRow row = table.getRow(0);
            if (row == null)
                return;

            short cellCount = (short)row.getNumCells();
            // When a table's first row has more cells than any before, only the extra columns get
            // widths; for example, maxCells 3 and 5 cells sets columns 3 and 4.
            if (cellCount > maxCells) {
                for (int j=maxCells; j<cellCount; j++) {
                    ElementCell cell = row.getCell(j);
                    sheet.setColumnWidth(j, cell.getProps().getWidth());
                }
                maxCells = cellCount;
            }
        }
    }

    /**
     * Store result of the columns in the first table so we know how many columns
     * and how wide to make them.
     */
    private void defineColumns(ElementTable table) {
        // Column widths come from the first top-level table's cell widths.
        columnsDefined = true;
        columnWidths = table.getProps().getCellWidths();
        columnCount = columnWidths.length;
        maxCells = columnCount;

        // define column widths now (if later rows have wider columns we will find out then)
        for (int i=0; i<columnCount; i++)
            sheet.setColumnWidth(i, columnWidths[i]);

        // everything on the row before this should have merged into one cell
        for (int j=0; j<rowCount; j++)
            sheet.getRow(j).getCell(0).setMergeAcross(columnCount-1);
    }

    public void handleTableEnd(ElementTableEnd eo) throws IOException {
        if (eo.getTable().getNumRows() == 0)    // weird should never be true
            return;
        tableDepth--;
        cellOpen = false;               // no matter what, have to start new row now

        // Pending text is kept for the cell that encloses the finished table.
        if (richText != null)
            richText.trimTrailingNewlines('\n');    // anything cached will get output at the end of the last cell in the table
    }

    public void handleRow(ElementRow ele) throws IOException {
        // Rows without cells are skipped on both start and end, so rowCount is not advanced for
        // them.
        if (ele.getNumCells() == 0) {    // can be part of contents
            net.evsavo.env.DebugTrap.check();
            return;
        }

        if (tableDepth == 1) {
            currentRow = sheet.addRow();
            // Only a negative height is applied, as its absolute value.
            if (ele.getProps().getHeight().getValue() < 0)
                currentRow.setHeight(Math.abs(ele.getProps().getHeight().getValue()));

            // skip number of columns
            if (ele.getProps().getCellsBefore() > 0) {
                // Leading skipped cells become one placeholder cell without a value; for
                // cellsBefore 2 it merges across one extra column, and the row writer then gives
                // the next written cell an explicit index.
                excelCell = currentRow.addCell();
                excelCell.setMergeAcross(ele.getProps().getCellsBefore() - 1);
            }
        }
    }

    public void handleRowEnd(ElementRowEnd eo) throws IOException {
        if (eo.getRow().getNumCells() == 0) {    // can be part of contents
            net.evsavo.env.DebugTrap.check();
            return;
        }

        if (tableDepth == 1)
            rowCount++;
        else {
            if (richText != null)
                richText.trimTrailingNewlines('\t');    // anything cached will get output at the end of the last cell in the table
            appendText("\n");
        }
        cellOpen = false;               // no matter what, have to start new row now
    }

    public void handleCell(ElementCell ele) throws IOException {
        if (tableDepth == 1) {
            currentCell = ele;
            excelCell = currentRow.addCell();
            // Date (type 6) and number (type 1) values are stored directly, and commitCellText
            // later leaves them unchanged.
            if (ele.getValue() != null) {
                if (ele.getCellType() == 6)    // date
                    excelCell.setDateValue((Date)ele.getValue());
                else if (ele.getCellType() == 1)    // number
                    excelCell.setNumberValue(((Number)ele.getValue()).doubleValue());
            }

            // A cell covering n rows or columns merges n-1 more; for example, a horizontal merge
            // of 3 gives MergeAcross 2.
            if (ele.getNumVertMerged() > 0)
                excelCell.setMergeDown(ele.getNumVertMerged() - 1);
            if (ele.getNumHorzMerge() > 1)
                excelCell.setMergeAcross(ele.getNumHorzMerge() - 1);

            // Makes the next character run register this cell's style.
            cellTextStarted = false;
        }

        firstPara = true;
    }

    public void handleCellEnd(ElementCellEnd eo) throws IOException {
        // Top-level cells commit their text; nested cells are joined into the enclosing text with
        // a two-space spacer.
        if (tableDepth == 1) {
            if (richText != null) {
                commitCellText();
                richText = null;
            }
            currentCell = null;
        }
        else {
            // put in a spacer between cells
            appendText("  ");
        }

        cellOpen = false;
    }

    public void handleEoln(ElementEoln ele) throws IOException {
        if (ele.getBreak() == 1 && bodyText)    // line break
            appendText("\n");
    }

    public void handleLink(ElementLink ele) throws IOException {
        if (ele.getLinkType() == 0)    // start of link
            excelCell.setHyperlink(ele.getUrl());
    }

    public void handleChar(ElementChar ele) throws IOException {
        currentChar = ele;
        FontInfo fi = document.setCodepage(ele.getFont(3).getValue());

        Color2 fg = null;
        if (ele.getForeColor().isSet()) {
            RgbColor c = ele.getForeColor().getValue();
            fg = new Color2((byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue());
        }

        // Background priority: the run's own color, then the paragraph background, then the table
        // cell background.
        RgbColor bc = null;
        if (ele.getBackColor().isSet())
            bc = ele.getBackColor().getValue();

        else if (para.getProps().getBackground().getColor().isUseColor())
            bc = para.getProps().getBackground().getColor();

        else if (currentCell != null && currentCell.getProps().getBackground().getColor().isUseColor())
            bc = currentCell.getProps().getBackground().getColor();

        Color2 bg = null;
        if (bc != null)
            bg = new Color2((byte)bc.getRed(), (byte)bc.getGreen(), (byte)bc.getBlue());

        // underline: 0 = none, 1 = single
        fontStyle = new FontStyle(fi.getDisplayName(), fi.getFamilyName(),
                                  ele.getFontSize(0).getValue() / 2,
                                  fg, bg,
                                  ele.getBold(0).getValue(),
                                  ele.getItalic(0).getValue(),
                                  (ele.getUnderline().getValue() == 0) ? 0 : 1,
                                  ele.getSuperscript().getValue(),
                                  ele.getSubscript().getValue());

        // After the first run, later runs only switch the font inside RichText, which can make the
        // cell rich text.
        if (cellTextStarted) {
            if (richText == null)
                richText = new RichText(fontStyle);
            richText.applyFont(fontStyle);
        } else {
            // The first run fixes the cell style, with alignment codes left 1, right 2, justify 3,
            // center 4 and vertical codes bottom 6, center 4, top 5.
            cellTextStarted = true;

            int align = 1;    // left
            switch (para.getProps().getAlignment().getValue()) {
            case 'c':
                align = 4;
                break;
            case 'j':
                align = 3;
                break;
            case 'r':
                align = 2;
                break;
            }

            int valign = 6;    // bottom
            if (currentCell != null) {
                switch (currentCell.getProps().getVerticalAlignment().getValue()) {
                case 'c':
                    valign = 4;
                    break;
                case 't':
                    valign = 5;
                    break;
                }
            }

            String format = null;
            if (currentCell != null && currentCell.getProps().getNumFormat().isSet()) {
                format = document.getNumFormats().getFormat(currentCell.getProps().getNumFormat().getValue());
            }

            // registerStyle returns the index the cell writes as its StyleID "s" plus the index.
            int index = workbook.registerStyle(new CellStyle(
                 format, align, valign, fi.getDisplayName(), fi.getFamilyName(), ele.getFontSize(0).getValue() / 2,
                 fg, bg, ele.getBold(0).getValue(), ele.getItalic(0).getValue(),
                 (ele.getUnderline().getValue() == 0) ? 0 : 1));
            excelCell.setStyleId(index);
        }
    }

    public void handlePara(ElementPara ele, ElementChar firstChar) throws IOException {
        this.para = ele;

        // Inside a table a paragraph only adds a newline before every paragraph but the first in
        // the cell.
        if (tableDepth > 0) {
            if (!firstPara)
                appendText("\n");
            firstPara = false;
            return;
        }

        startRowIfHidden();   // force a new row if we are not starting one
        // The break goes after the last completed row, so with three finished rows it follows row
        // index 2.
        if (ele.getProps().getPageBreakBefore().getValue())
            sheet.addRowBreak(rowCount - 1);
        startCell();
    }

    /**
     * Commits the open body cell and counts its row, so the next row starts cleanly.
     */
    private void startRowIfHidden() {
        if (cellOpen) {
            if (richText != null) {
                commitCellText();
                richText = null;
            }
            rowCount++;
        }
    }

    private void startCell() {
        // new row with a single cell that spans all known columns
        currentRow = sheet.addRow();
        excelCell = currentRow.addCell();
        cellTextStarted = false;
        // Merges the single cell across every column defined by the first table.
        if (columnCount > 1)
            currentRow.getCell(0).setMergeAcross(columnCount - 1);
        cellOpen = true;
    }

    private void commitCellText() {
        if (richText == null)
            return;

        if (currentCell != null) {
            // date and number cells already hold their value
            if (currentCell.getCellType() == 6 || currentCell.getCellType() == 1)
                return;
        }

        // Text with mixed formatting is stored as HTML; otherwise it is stored as plain text.
        if (!richText.isSingleText()) {
            excelCell.setHtmlValue(richText);
            return;
        }

        String text = richText.getPlainText();
        if (text.length() == 0)     // if the cell contained no text, nothing to store
            return;

        boolean numeric = true;
        // Text made only of digits and dots is tried as a number: "12.5" becomes 12.5, "1.2.3"
        // fails parsing and stays a string, "-5" stays a string.
        for (int i=0; i<text.length(); i++) {
            if (Character.isDigit(text.charAt(i)))
                continue;
            if (text.charAt(i) == '.')
                continue;
            numeric = false;
            break;
        }
        if (numeric) {
            try {
                double value = Double.parseDouble(text);
                excelCell.setNumberValue(value);
                return;
            } catch (Exception ee) { // ignore
            }
        }

        excelCell.setStringValue(text);
    }

    public void handleBreak(ElementBreak eb) throws IOException {
        if (eb.getBreak() == 1)    // page break
            breakPage();
    }

    public void handleSection(ElementSection sectionEle) throws IOException {
        if (sectionEle.getPageBreak() != 0)
            breakPage();
    }

    private void breakPage() {
        // Page breaks inside tables are ignored, since table rows cannot be split here.
        if (tableDepth > 0)
            return;

        startRowIfHidden();   // force a new row if we are not starting one
        sheet.addRowBreak(rowCount - 1);
        startCell();
    }

    public void handleTab(ElementTab ele) throws IOException {
        // currentChar must already be set by a character run, and hidden runs add nothing.
        if (bodyText && !currentChar.getHidden().getValue()) {
            appendText("  ");
        }
    }

    public void handleText(ElementText ele) throws IOException {
        if (bodyText && !currentChar.getHidden().getValue()) {
            appendText(ele.getText());
        }
    }

    private void appendText(String text) {
        // The first text of a cell starts a RichText with the font of the latest run.
        if (richText == null)
            richText = new RichText(fontStyle);
        richText.appendText(text);
    }

    public void finish() throws IOException, FormatException {
        // Commits the last cell's text, writes the workbook and flushes without closing the
        // stream.
        if (richText != null)
            commitCellText();
        workbook.write(out);
        out.flush();
    }
}
