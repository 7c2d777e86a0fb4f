/*
 * Builds a spreadsheet workbook from a document visit and writes it to the output stream when the
 * document ends. The constructor creates the workbook and its first sheet, copies title, subject
 * and keywords, and turns the section's header and footer into Excel's three-area header text.
 * Each paragraph outside a table becomes a row of its own, with one cell merged across the
 * measured column count. Each row of an outermost table becomes a sheet row with one Excel cell
 * per table cell, while nested tables are flattened into the enclosing cell's text. Character runs
 * collect in richText, which is written to the current Excel cell when that cell ends, when a
 * paragraph row closes, and at the end of the document.
 */
package net.evsavo.format.excel;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.xmlreport.ProcessExcelMLAPI;

import org.apache.poi.ss.usermodel.BuiltinFormats;

/**
 * Writes a document out as an Excel workbook.
 */
public class ExcelOutputBuilder extends OutputBuilder
{

    /**
     * Source of the section margins, the header and footer, the font table and the workbook's
     * number formats.
     */
    private DocHeader docHeader;

    private Workbook workbook;
    private Worksheet sheet;
    private OutputStream output;
    /**
     * Set by the first outermost table of a sheet; visitWorksheet clears it so each sheet is
     * measured again.
     */
    private boolean columnsMeasured = false;
    /**
     * Number of columns that standalone paragraph rows merge across; it never grows after
     * measuring, unlike measuredColumns.
     */
    private int columnCount = 1;
    /**
     * Number of columns that have been given a width; later tables with wider first rows raise it.
     */
    private int measuredColumns = 1;
    private Row currentRow;
    private Cell excelCell;
    /**
     * Counts finished rows: outer table rows add one at their end, and paragraph rows add one in
     * closePendingRow.
     */
    private int rowIndex = 0; // row index of "currentRow"

    private RichText richText = null; // Excel cell rich text. only write to Excel if on more than one style.
    /**
     * False until the cell's first character run sets the Excel cell style; later runs in the same
     * cell go to richText as font changes.
     */
    private boolean cellHasRuns = false;
    /**
     * Reset at every cell start, so the second and later paragraphs of a cell are preceded by a
     * newline.
     */
    private boolean noParaYet = true;

    /**
     * Style of the latest character run; appendText uses it when a new richText has to be started.
     */
    private FontStyle baseStyle = null; // base style for richtext so we can just append to richtext.

    private int tableDepth = 0;
    private int worksheetCount = 0;
    
    private boolean paraRowPending = false; // True if a new Excel row is waiting to receive para text

    public ExcelOutputBuilder(Document doc, OutputStream out, ProcessExcelMLAPI model)
    {
        this.docHeader = doc.getHeader();
        this.workbook = new Workbook();
        // addSheet reads the section settings from docHeader, so docHeader has to be assigned
        // before this call.
        addSheet();
        this.sheet.setName(model.getTitle());
        workbook.addDefaultStyle();
        workbook.setTitle(model.getTitle());
        workbook.setSubject(model.getSubject());
        workbook.setKeywords(model.getKeywords());
        this.output = out;

        // Header index 0 fills the sheet header and index 4 fills the footer; visitWorksheet uses
        // the same pairing.
        writeHeaderText(docHeader.getSection().getHeader(0), sheet.getHeader());
        writeHeaderText(docHeader.getSection().getHeader(4), sheet.getFooter());
    }

    /** A new sheet with the section's margins, its column 0 as wide as the text. */
    private void addSheet()
    {
        sheet = workbook.addSheet();
        sheet.setLeftMargin(docHeader.getSection().getMarginLeft().getValue());
        sheet.setTopMargin(docHeader.getSection().getMarginTop().getValue());
        sheet.setRightMargin(docHeader.getSection().getMarginRight().getValue());
        sheet.setBottomMargin(docHeader.getSection().getMarginBottom().getValue());

        // Width of the section's text area, so a paragraph row shows its full line before any
        // table sets column widths.
        sheet.setColumnWidth(0, docHeader.getSection().getTextWidth());
    }

    /**
     * Write the content of the page header and footer. This supports <strong>only</strong> bold, italic, underline,
     * font size and font name.
     * 
     * @param header Contains the tree of paragraph, char, tab and text elements. An Excel header or footer is a text
     *                blob that is the left, center and right sides with a char to indicate what text is on each area.
     * @param target The destination for the content of the header.
     */
    private void writeHeaderText(PageHeader header, HeaderFooter2 target)
    {
        if (header == null)
            return;

        // This is tricky because text is inline, but Excel needs the 3 area text blobs in separate areas.
        boolean notYetAdded = true;
        StringBuffer left = new StringBuffer(); // left section text
        StringBuffer center = new StringBuffer(); // center section text
        StringBuffer right = new StringBuffer(); // right section text
        // Text always goes to the buffer of the current alignment; each paragraph and each tab can
        // change that buffer.
        StringBuffer target2 = left; // which string buffer we're writing to
        ElementChar leftProps = null; // The first ElementChar on this line.
        ElementChar centerProps = null;
        ElementChar rightProps = null;
        // The last run's properties are tracked separately per area, so a style code is only
        // written when the style changes within that area.
        char charAlignment = 'l'; // the current alignment of the next text
        // The paragraphs hold their runs and text: each paragraph is followed by its body.
        List elements = new ArrayList();
        // Each paragraph is placed in the list followed by the elements of its body, which gives a
        // single flat sequence to walk.
        for (Iterator paras = header.bodyListIterator(); paras.hasNext();) {
            Element ele = (Element) paras.next();
            elements.add(ele);
            if (ele instanceof ElementPara)
                elements.addAll(((ElementPara) ele).getElementBody());
        }
        for (Iterator hdrIterator = elements.iterator(); hdrIterator.hasNext();) {
            Element ele = (Element) hdrIterator.next();
            if (ele instanceof ElementPara) {
                // Every paragraph after the first adds a newline to all three areas, so the areas
                // stay line-aligned even when a line has no text in some of them.
                if (!notYetAdded) {
                    left.append("\n");
                    center.append("\n");
                    right.append("\n");
                }
                notYetAdded = false;
                // Any paragraph alignment other than 'r' or 'c' is treated as left.
                charAlignment = ((ElementPara) ele).getProps().getAlignment().getValue() == 'r' ? 'r' : ((ElementPara) ele)
                                .getProps().getAlignment().getValue() == 'c' ? 'c' : 'l';
                target2 = charAlignment == 'r' ? right : charAlignment == 'c' ? center : left;
            } else if (ele instanceof ElementChar) {
                ElementChar prevProps = charAlignment == 'r' ? rightProps : charAlignment == 'c' ? centerProps
                                : leftProps;
                ElementChar curProps = (ElementChar) ele;
                // The first run in an area emits the code only when the style is on; later runs
                // emit it only when the style differs from the area's previous run, which toggles
                // the style.
                if ((prevProps == null && curProps.getBoldByRegion(0).getValue())
                                || (prevProps != null && curProps.getBoldByRegion(0).getValue() != prevProps
                                                .getBoldByRegion(0).getValue()))
                    target2.append("&B");
                if ((prevProps == null && curProps.getItalicByRegion(0).getValue())
                                || (prevProps != null && curProps.getItalicByRegion(0).getValue() != prevProps
                                                .getItalicByRegion(0).getValue()))
                    target2.append("&I");
                if ((prevProps == null && curProps.getUnderline().getType().getValue() != 0)
                                || (prevProps != null && curProps.getUnderline().getType().getValue() != prevProps
                                                .getUnderline().getType().getValue()))
                    target2.append("&U");
                // The size value is halved and written as two digits. For example, 24 gives "&12",
                // 18 gives "&09", and 200 gives 100, which has three digits and is capped to
                // "&99".
                if ((prevProps == null)
                                || (prevProps != null && curProps.getFontSizeByRegion(0).getValue() != prevProps
                                                .getFontSizeByRegion(0).getValue())) {
                    String num = Integer.toString(curProps.getFontSizeByRegion(0).getValue() / 2);
                    if (num.length() == 1)
                        target2.append("&0" + num);
                    else if (num.length() == 2)
                        target2.append("&" + num);
                    else if (num.length() > 2)
                        target2.append("&99");
                }
                // The font name is written in quotes, and only for the first run of an area or
                // when the ASCII font changes.
                if ((prevProps == null)
                                || (prevProps != null && !curProps.getFont().getAscii().getValue()
                                                .equals(prevProps.getFont().getAscii().getValue())))
                    target2.append("&\"" + docHeader.getFont(curProps.getFont().getAscii().getValue()).getName()
                                    + "\"");
                // For 'd' and 'j' no properties are recorded, so the next run in the left area is
                // compared against older properties.
                switch (charAlignment) {
                    case 'c':
                        centerProps = curProps;
                        break;
                    case 'd':
                    case 'j':
                        DebugTrace.trace();
                        break;
                    case 'r':
                        rightProps = curProps;
                        break;
                    default:
                        leftProps = curProps;
                        break;
                }
            } else if (ele instanceof ElementTab) {
                // A tab switches the target area; tab alignments other than 'r' and 'c' write to
                // the left area.
                charAlignment = ((ElementTab) ele).getAlignment();
                target2 = charAlignment == 'r' ? right : charAlignment == 'c' ? center
                                : left;
            } else if (ele instanceof ElementText) {
                String content = ((ElementText) ele).getText();
                for (int ii = 0; ii < content.length(); ii++) {
                    char ch = content.charAt(ii);

                    // A single ampersand would start a format code, so a literal '&' is written as
                    // "&&".
                    if (ch == '&')
                        target2.append("&&");
                    else
                        target2.append(ch);
                }
            }
        }
        // strip any extra new lines.
        while (left.length() > 0 && left.charAt(left.length() - 1) == '\n')
            left.delete(left.length() - 1, left.length());
        while (center.length() > 0 && center.charAt(center.length() - 1) == '\n')
            center.delete(center.length() - 1, center.length());
        while (right.length() > 0 && right.charAt(right.length() - 1) == '\n')
            right.delete(right.length() - 1, right.length());

        // Empty areas are left unset on the target.
        if (left.length() > 0)
            target.setLeft(left.toString());
        if (center.length() > 0)
            target.setCenter(center.toString());
        if (right.length() > 0)
            target.setRight(right.toString());

    }

    /** Only elements of the body (state 0: outside headers and footnotes) are visited. */
    @Override
    public boolean acceptsElement(Element element) throws IOException, OutputLimitationException
    {
        return getContext().getState() == 0;
    }

    /**
     * The worksheet's name, header (index 0), footer (index 4) and orientation go to the sheet;
     * each worksheet after the first begins a sheet of its own, its rows and columns counted anew.
     */
    @Override
    public void visitWorksheet(ElementWorksheet worksheet) throws IOException
    {
        // The first worksheet reuses the sheet made by the constructor. Each later worksheet first
        // completes any pending paragraph row, then starts a new sheet with fresh row and column
        // counters.
        if (worksheetCount++ > 0) {
            closePendingRow();
            addSheet();
            rowIndex = 0;
            paraRowPending = columnsMeasured = false;
            columnCount = measuredColumns = 1;
        }
        sheet.setName(worksheet.getName());
        sheet.setLandscape(worksheet.getLandscape().getValue());
        writeHeaderText(worksheet.getHeader(0), sheet.getHeader());
        writeHeaderText(worksheet.getHeader(4), sheet.getFooter());
    }

    @Override
    public void visitTable(ElementTable table) throws IOException
    {
        // Tables without rows are skipped here and in visitTableEnd, so tableDepth stays balanced.
        if (table.getNumRows() == 0) {
            return;
        }

        // A pending paragraph row in front of an outermost table is flushed and counted, so the
        // table's rows come after it.
        if (paraRowPending && tableDepth == 0) {
            if (richText != null) {
                flushRichText();
                richText = null;
            }
            ++rowIndex;
        }
        ++tableDepth;

        if (tableDepth == 1 && !columnsMeasured)
            measureColumns(table);
        // A nested table starts on a new line inside the enclosing cell's text.
        if (tableDepth > 1)
            appendText("\n");

        // If row one of this table has MORE columns than the auto-measure found find them.
        if (columnsMeasured) {
            ElementRow row = table.getRow(0);
            if (row != null) {
                short numCells = (short)row.getNumCells();
                if (numCells > measuredColumns) {
                    for (int colNum = measuredColumns; colNum < numCells; colNum++) {
                        ElementCell cell = row.getCell(colNum);
                        sheet.setColumnWidth(colNum, cell.getProps().getWidth().getWidthTwips());
                    }
                    measuredColumns = numCells;
                }
            }
        }
    }

    private void measureColumns(ElementTable table)
    {
        columnsMeasured = true;
        // Column count and widths come from the table's auto-width data.
        columnCount = measuredColumns = table.getNumColumns();
        for (int ii = 0; ii < columnCount; ii++)
            sheet.setColumnWidth(ii, table.getColumnAutoWidth(ii).getColumnWidth());
        // Paragraph rows written before this first table were created with the old column count of
        // 1, so their first cell is now merged across the measured width.
        for (int ii = 0; ii < rowIndex; ii++)
            sheet.getRow(ii).getCell(0).setMergeAcross(columnCount - 1);
    }

    @Override
    public void visitTableEnd(ElementTableEnd end) throws IOException
    {
        if (end.getTable().getNumRows() == 0) {
            return;
        }

        --tableDepth;
        // Whatever follows the table starts fresh instead of continuing a paragraph row.
        paraRowPending = false;

        // Removes trailing newlines that nested rows and tables appended to the enclosing cell's
        // text.
        if (richText != null)
            richText.trim('\n');
    }

    @Override
    public void visitRow(ElementRow row) throws IOException
    {
        // Rows without cells are skipped both here and in visitRowEnd.
        if (row.getNumCells() == 0) {
            DebugTrace.trace();
            return;
        }
        if (tableDepth == 1) {
            currentRow = sheet.addRow();
            // Only a negative height is applied, as its absolute value: -300 gives 300. Zero or
            // positive heights keep the default.
            if (row.getProps().getHeight().getValue() < 0)
                currentRow.setHeight(Math.abs(row.getProps().getHeight().getValue()));
            // Leading skipped cells become one placeholder cell. For example, 2 cells before gives
            // mergeAcross 1.
            if (row.getProps().getCellsBefore() > 0) {
                excelCell = currentRow.addCell();
                excelCell.setMergeAcross(row.getProps().getCellsBefore() - 1);
            }
        }
    }

    @Override
    public void visitRowEnd(ElementRowEnd end) throws IOException
    {
        if (end.getRow().getNumCells() == 0) {
            DebugTrace.trace();
            return;
        }
        // At an outermost row end the row is counted. Inside a nested table the trailing tab
        // characters are trimmed and the nested row ends with a newline.
        if (tableDepth == 1)
            ++rowIndex;
        else {
            if (richText != null)
                richText.trim('\t');
            appendText("\n");
        }
        paraRowPending = false;
    }

    private ElementCell currentCell;

    @Override
    public void visitCell(ElementCell cell) throws IOException
    {
        if (tableDepth == 1) {
            currentCell = cell;
            excelCell = currentRow.addCell();
            if (cell.getValue() != null) {
                // Date and number cells store their typed value; flushRichText later leaves the
                // text of these cells unwritten.
                if (cell.getCellType() == 6/*Date*/)
                    excelCell.setDateValue((java.util.Date) cell.getValue());
                else if (cell.getCellType() == 1/*number*/)
                    excelCell.setNumber(((Number) cell.getValue()).doubleValue());
            }
            // Merge counts include the cell itself. For example, 3 vertically merged cells give
            // mergeDown 2, and a horizontal merge of 2 gives mergeAcross 1.
            if (cell.getNumVertMerged() > 0)
                excelCell.setMergeDown(cell.getNumVertMerged() - 1);
            if (cell.getNumHorzMerge() > 1)
                excelCell.setMergeAcross(cell.getNumHorzMerge() - 1);

            cellHasRuns = false;
        }
        noParaYet = true;
    }

    @Override
    public void visitCellEnd(ElementCellEnd end) throws IOException
    {
        // An outermost cell flushes its text into its own Excel cell. A nested cell only adds two
        // spaces as a separator in the enclosing text.
        if (tableDepth == 1) {
            if (richText != null) {
                flushRichText();
                richText = null;

            }
            // Clearing the cell keeps later runs outside tables from taking this cell's
            // background, number format or vertical alignment.
            currentCell = null;
        } else {
            appendText("  ");
        }
        paraRowPending = false;
    }

    @Override
    public void visitEoln(ElementEoln eoln) throws IOException
    {
        if (eoln.getBreak() == ElementEoln.HARD && getContext().getState() == 0)
            appendText("\n");
    }

    @Override
    public void visitLink(ElementLink link) throws IOException
    {
        // Links of type 1 are not set; any other link goes to the current Excel cell.
        if (link.getLinkType() != 1)
            excelCell.setLink(link.getUrl());
    }

    private ElementChar currentChar;
    private ElementPara currentPara;

    @Override
    public void visitChar(ElementChar ec) throws IOException
    {
        currentChar = ec;
        FontAttributes actual = docHeader.getFont(ec.getFont().getAscii().getValue());
        ExcelColor foreRgb = null;
        if (ec.getForeColor().isSet()) {
            ColorProperty foreGround = ec.getForeColor();
            foreRgb = new ExcelColor(foreGround.getRed(), foreGround.getGreen(), foreGround.getBlue());
        }
        ColorProperty bgColor = null;
        // The background comes from the character first, then the paragraph, then the enclosing
        // outermost cell.
        if (ec.getBackColor().isSet()) // character background
            bgColor = ec.getBackColor();
        else if (currentPara.getProps().getBackground().getColorBackground().isSet()) // paragraph
            // background
            bgColor = currentPara.getProps().getBackground().getColorBackground();
        else if (currentCell != null && currentCell.getProps().getBackground().getColorBackground().isSet()) // cell
            // background
            bgColor = currentCell.getProps().getBackground().getColorBackground();

        ExcelColor backRgb = null;
        if (bgColor != null)
            backRgb = new ExcelColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue());

        // Font sizes are halved here as in the header codes; for example, 22 gives 11.
        baseStyle = new FontStyle(actual.getName(), actual.getRtfFamily(), ec.getFontSizeByRegion(0).getValue() / 2,
                        foreRgb, backRgb, ec.getBoldByRegion(0).getValue(), ec.getItalicByRegion(0).getValue(), ec
                        .getUnderline().getType().getValue() == 0 ? 0 : 1, ec.getVertAlign().getValue() == 1,
                        ec.getVertAlign().getValue() == 2);

        // A second or later run in the same cell adds a font change to the rich text and does not
        // alter the cell style.
        if (cellHasRuns) {
            if (richText == null)
                richText = new RichText(baseStyle);
            richText.appendFont(baseStyle);
            return;
        }

        cellHasRuns = true;
        int alignment = 1;
        // Paragraph alignment 'r' maps to 2, 'c' to 4, and 'j' or 'd' to 3; anything else maps to
        // 1.
        switch (currentPara.getProps().getAlignment().getValue()) {
            case 'r':
                alignment = 2;
                break;
            case 'c':
                alignment = 4;
                break;
            case 'j':
            case 'd':
                alignment = 3;
                break;
            default:
                alignment = 1;
                break;
        }

        // Vertical alignment 'c' maps to 4 and 't' maps to 5; anything else, and any text outside
        // a cell, maps to 6.
        int vertAlignment = 6;
        if (currentCell != null)
            switch (currentCell.getProps().getVerticalAlignment().getValue()) {
                case 'c':
                    vertAlignment = 4;
                    break;
                case 't':
                    vertAlignment = 5;
                    break;
                default:
                    vertAlignment = 6;
                    break;
            }

        String numberFormat = null;
        if (currentCell != null && currentCell.getProps().getNumFormat().isSet()) {
            // The number format id is looked up in the document's workbook first. Excel's built-in
            // table is used only when that lookup returns an empty string.
            numberFormat = docHeader.getWorkbook().findNumberFormat(currentCell.getProps().getNumFormat().getValue());
            // a built-in format that the workbook doesn't hold takes Excel's own code (General and
            // the reserved ids none)
            String builtIn = BuiltinFormats.getBuiltinFormat(currentCell.getProps().getNumFormat().getValue());
            if (numberFormat.length() == 0 && builtIn != null && !builtIn.equals("General") && !builtIn.startsWith("reserved"))
                numberFormat = builtIn;
        }
        // The cell style is built from the first run of the cell, combined with the paragraph
        // alignment and the cell's vertical alignment and number format.
        int styleIndex = workbook.addStyle(new CellStyle(numberFormat, alignment, vertAlignment, actual.getName(),
                        actual.getRtfFamily(), ec.getFontSizeByRegion(0).getValue() / 2, foreRgb, backRgb, ec
                        .getBoldByRegion(0).getValue(), ec.getItalicByRegion(0).getValue(), ec.getUnderline()
                        .getType().getValue() == 0 ? 0 : 1));
        excelCell.setStyleId(styleIndex);

    }

    @Override
    public void visitParaChar(ElementPara para, ElementChar ec) throws IOException
    {
        // currentPara is set before the early return, because visitChar reads its alignment and
        // background.
        currentPara = para;
        if (tableDepth > 0) {
            // Inside a table, paragraphs are joined into the cell text with newlines instead of
            // getting rows of their own.
            if (!noParaYet)
                appendText("\n");
            noParaYet = false;
            return;
        }

        closePendingRow();
        if (para.getProps().getPageBreakBefore().getValue())
            sheet.addRowBreak(rowIndex - 1);
        
        beginParaRow();
    }
    
    /**
     * Complete any pending new row from visitParaChar (non-table paragraph) or from a row break.
     */
    private void closePendingRow()
    {
        // Only a row opened by beginParaRow is pending; it is flushed and counted here exactly
        // once.
        if (paraRowPending) {
            if (richText != null) {
                flushRichText();
                richText = null;
            }

            ++rowIndex;
        }
    }

    /**
     * Add new Excel row and initialize for stand alone (non-table) paragraph.
     */
    private void beginParaRow()
    {
        currentRow = sheet.addRow();
        excelCell = currentRow.addCell();
        cellHasRuns = false;
        // only span if we have more than one column
        if (columnCount > 1)
            currentRow.getCell(0).setMergeAcross(columnCount - 1);            
        paraRowPending = true;
    }

    /**
     * Write the content of the richText field to the current Excel cell. richText may have to trim trailing characters
     * before this is called: ie. newlines
     */
    private void flushRichText()
    {
        if (richText == null)
            return;

        // Typed date and number cells keep the value set in visitCell, and their text is dropped.
        if (currentCell != null && (currentCell.getCellType() == 6
                        || currentCell.getCellType() == 1))
            return;

        // Text with more than one style is stored as rich text. Text with a single style is
        // written as a plain number or plain string below.
        if (!richText.isSingleText()) {
            // It is a real rich text (more than one style)
            excelCell.setRichText(richText);
            return;
        }

        String contents = richText.toPlainText();
        if (contents.length() == 0)
            return;

        // Only digits and dots count as a number. For example, "12.5" becomes the number 12.5, and
        // "1.2.3" fails to parse and falls through to text. A sign or a comma keeps the content as
        // text.
        boolean isNumber = true;
        for (int ii = 0; ii < contents.length(); ++ii) {
            if (!Character.isDigit(contents.charAt(ii)) && contents.charAt(ii) != '.') {
                isNumber = false;
                break;
            }
        }
        if (isNumber) {
            try {
                double data = Double.parseDouble(contents);
                excelCell.setNumber(data);
                return;
            } catch (Exception e) {
            }
        }

        excelCell.setText(contents);
    }

    @Override
    public void visitBreak(ElementBreak eb) throws IOException
    {
        if (eb.getBreak() == ElementBreak.HARD_PAGE)
            insertRowBreak();
    }

    @Override
    public void visitSection(ElementSection section) throws IOException
    {
        if (section.getPageBreak() != 0)
            insertRowBreak();
    }

    private void insertRowBreak()
    {
        // Page breaks inside tables are ignored.
        if (tableDepth > 0)
            return;
        
        closePendingRow();
        sheet.addRowBreak(rowIndex - 1);
        
        beginParaRow();
    }

    @Override
    public void visitTab(ElementTab tab) throws IOException
    {
        // A visible tab becomes two spaces. This needs a preceding character run, because
        // currentChar is read here.
        if (getContext().getState() == 0 && !currentChar.getHidden().getValue())
            appendText("  ");
    }

    @Override
    public void visitDisplay(ElementDisplay content) throws IOException
    {
        if (getContext().getState() == 0 && !currentChar.getHidden().getValue())
            appendText(content.getText());
    }

    private void appendText(String text)
    {
        // A new rich text starts with the style of the most recent run.
        if (richText == null)
            richText = new RichText(baseStyle);
        richText.appendText(text);
    }

    @Override
    public void endDocument() throws IOException, OutputLimitationException, TinyException
    {
        // The last pending text is flushed here, since the final paragraph row is never closed by
        // closePendingRow.
        if (richText != null)
            flushRichText();

        workbook.write(output);
        output.flush();
    }

}
