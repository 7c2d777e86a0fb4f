/*
 * Walks a document's elements as a visitor and writes them into a binary workbook through the
 * wrapper classes, creating one sheet for each worksheet element. Top-level tables become sheet
 * rows and cells. Each paragraph outside a table gets a row of its own, merged across the cell
 * count of the first top-level row. Text from nested tables is flattened into the enclosing cell.
 * Characters collect in pendingText, with run start offsets kept in runs, until a cell ends, a
 * paragraph row closes or the document ends; flushPendingText then turns the text into an empty,
 * numeric, plain or rich-text value. Fonts, palette colours and cell styles go through an
 * XlsStyleCache, so equal formats share one style, and endDocument writes the finished workbook to
 * the stream.
 */
package net.evsavo.format.xls;

import app.poi.style.RegionWrapper;

import app.poi.wrap.CellStyleWrapper;
import app.poi.wrap.CellWrapper;
import app.poi.wrap.DataFormatWrapper;
import app.poi.wrap.FontWrapper;
import app.poi.wrap.FooterWrapper;
import app.poi.wrap.HeaderWrapper;
import app.poi.wrap.PrintSetupWrapper;
import app.poi.wrap.RichTextWrapper;
import app.poi.wrap.RowWrapper;
import app.poi.wrap.SheetWrapper;
import app.poi.wrap.WorkbookWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SheetHelper;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.xlsx.XlsxReader;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessXlsAPI;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Convert the document to XLS format.
 */

public class XlsOutputBuilder extends OutputBuilder
{
    /**
     * Source of the section margins, text width and template format, and of the workbook's cell
     * formats, fills, fonts and number formats.
     */
    private DocHeader docHeader;

    /**
     * Worksheet element being written; alignRowWidths checks whether it declared its own columns.
     */
    private ElementWorksheet worksheet;
    private ElementPara currentPara;
    private ElementCell cell;

    /**
     * One cache per builder, so palette slots and cached styles carry over across every sheet of
     * the workbook.
     */
    private XlsStyleCache styleCache;

    private WorkbookWrapper workbook; // Workbook object
    /**
     * Format table of the workbook, used to turn a number-format string into an index.
     */
    private DataFormatWrapper dataFormats;
    private SheetWrapper sheet;
    /**
     * Stream that endDocument writes the workbook to and then flushes.
     */
    private OutputStream output;
    /**
     * Set by the first top-level row end and never cleared, so alignRowWidths runs at most once
     * per builder; later tables only widen columns beyond columnCount.
     */
    private boolean inAlignmentPass=false;

    /**
     * Both stay 1 until the first top-level row ends. rowCellCount is how far paragraph rows are
     * merged, and columnCount is how many columns already have a width.
     */
    private short rowCellCount=1, columnCount=1;

    private RowWrapper rowWrapper;
    /**
     * Sheet row that the next top-level row or paragraph row writes to; visitWorksheet resets it
     * to 0.
     */
    private int rowIndex=0;
    /**
     * Top-level cell receiving the flushed text; inside nested tables it still refers to that
     * cell, so nested text lands there.
     */
    private CellWrapper cellWrapper;
    /**
     * Column of the next top-level cell; each cell end advances it by the cell's horizontal merge
     * count.
     */
    private short cellColumn=0;

    /**
     * Text gathered for the current cell or paragraph row, including the flattened text of nested
     * tables.
     */
    private StringBuffer pendingText = new StringBuffer();
    /** The runs of pendingText: Object[] {start in pendingText, ElementChar} */
    private ArrayList runs = new ArrayList();
    /**
     * True until a cell's first paragraph is seen, so newlines go only between paragraphs and not
     * before the first.
     */
    private boolean startOfCell=true;
    /**
     * Table depth: level 1 is written as sheet rows and cells, and deeper levels are written as
     * text into the enclosing cell.
     */
    private int nestingLevel=0;
    /**
     * Set while a paragraph row outside tables is open; the next paragraph or table flushes it and
     * moves to a new row, and table, row and cell ends clear it.
     */
    private boolean inCellFormat=false;

    /**
     * Create the builder for the given document.
     *
     * @param file the document to write
     * @param output the stream the workbook is written to
     * @param api
     */
    public XlsOutputBuilder(final Document file, OutputStream output, final ProcessXlsAPI api) {
        styleCache = new XlsStyleCache();

        docHeader = file.getHeader();
        workbook = new WorkbookWrapper();
        dataFormats = workbook.createDataFormat2();
        this.output = output;

        //Look for the first sheet to use
        ListIterator iter = file.getBody().listIterator();
        // Skips ElementUnknown entries and stops at the first other element. If that element is
        // not a worksheet, a default worksheet built from the header's section is inserted in
        // front of it, so a sheet exists before any content is written.
        while (iter.hasNext()) {
            Element inElement = (Element)iter.next();
            if (inElement instanceof ElementUnknown)
                continue;
            if (!(inElement instanceof ElementWorksheet)) {
                // template not setup right - we do not yet have a sheet to add stuff to
                iter.previous(); // back up so we do not loose this element
                iter.add(new ElementWorksheet(file.getHeader().getSection(), "Sheet 1"));
            }
            break;
        }//while

    }

    /**
     * Splits the header or footer text at its &L, &C and &R markers and sets each non-empty part
     * as the left, centre or right section. Any object that is not a HeaderWrapper is cast to
     * FooterWrapper.
     */
    private void applyHeaderFooter(PageHeader pageHeader,Object objectToHandle)
    {
        if (pageHeader == null)
            return;
        String s = XlsxOutputBuilder.getHeaderFooterText(pageHeader);
        int leftPos = s.indexOf("&L");
        DebugTrace.traceIf(leftPos == -1);
        // Each marker is searched for after the previous one; when &L is missing, leftPos + 1 is
        // 0, so the search starts at the beginning.
        int centerPos = s.indexOf("&C", leftPos + 1);
        int rightPos = s.indexOf("&R", centerPos + 1);
        // With no &C marker and neither &L nor &R at index 0, centerPos becomes 0, so the centre
        // part is read from index 2, up to &R if one is present.
        if ((centerPos == -1) && (leftPos != 0) && (rightPos != 0))
            centerPos = 0;
        // For "&LPage&CTitle&RDate" the markers sit at 0, 6 and 13, giving the parts "Page",
        // "Title" and "Date".
        String headerLeft = (leftPos == -1) ? "" :
                            (centerPos != -1) ? s.substring(leftPos+2, centerPos) :
                            (rightPos != -1) ? s.substring(leftPos+2, rightPos) : s.substring(leftPos+2);
        String headerCenter = (centerPos == -1) ? "" :
                            (rightPos != -1) ? s.substring(centerPos+2, rightPos) :  s.substring(centerPos+2);
        String headerRight = (rightPos == -1) ? "" : s.substring(rightPos+2);

        // Empty parts are not passed on, so those sections of the sheet header or footer keep
        // their existing content.
        if (headerLeft.length() > 0)
            if (objectToHandle instanceof HeaderWrapper)
                ((HeaderWrapper)objectToHandle).setLeftHeader(headerLeft);
            else
                ((FooterWrapper)objectToHandle).setLeftHeader(headerLeft);
        if (headerCenter.length() > 0)
            if (objectToHandle instanceof HeaderWrapper)
                ((HeaderWrapper)objectToHandle).setCenterHeader(headerCenter);
            else
                ((FooterWrapper)objectToHandle).setCenterHeader(headerCenter);
        if (headerRight.length() > 0)
            if (objectToHandle instanceof HeaderWrapper)
                ((HeaderWrapper)objectToHandle).setRightHeader(headerRight);
            else
                ((FooterWrapper)objectToHandle).setRightHeader(headerRight);
    }

    /**
     * Checks if the given element is acceptable in the current context.
     *
     * @param e element to check
     * @return true if given element is acceptable in the given current position
     * @throws java.io.IOException
     * @throws OutputLimitationException
     */
    @Override
    public boolean acceptsElement(Element e) throws IOException, OutputLimitationException {
        // Every element is accepted while the context state is 0, and none otherwise; the element
        // itself is not examined.
        return getContext().getState() == 0;
    }

    /**
     * Handle table worksheet start.
     *
     * @param element
     * @throws java.io.IOException
     */
    @Override
    public void visitWorksheet(final ElementWorksheet element) throws IOException
    {
        // Row and column positions restart for each sheet; nestingLevel and pendingText are not
        // reset here.
        worksheet = element;
        cellColumn = 0;
        rowIndex = 0;

        sheet = workbook.createSheet2();
        // The sheet is named after it is created, with the updated sheet count passed as its
        // position.
        SheetHelper.setSheetName(workbook, workbook.getNumberOfSheets2(), element.getName());

        // Section margins are in twips, and dividing by 1440 gives inches, so a 1440-twip margin
        // becomes 1.0. The first argument selects the side: 2 top, 0 left, 1 right, 3 bottom.
        sheet.setMargin2((short) 2, (float) docHeader.getSection().getMarginTop().getValue() / 1440.0);
        sheet.setMargin2((short) 0, (float) docHeader.getSection().getMarginLeft().getValue() / 1440.0);
        sheet.setMargin2((short) 1, (float) docHeader.getSection().getMarginRight().getValue() / 1440.0);
        sheet.setMargin2((short) 3, (float) docHeader.getSection().getMarginBottom().getValue() / 1440.0);

        PrintSetupWrapper printSetup = sheet.getPrintSetup2();
        if (element.getLandscape().isSet())
            printSetup.setLandscape2(element.getLandscape().getValue());
        // The paper size code is the standard size nearest to the worksheet's paper width and
        // height, as chosen by XlsxReader.closestPaperSize.
        printSetup.setPaperSize2((short) XlsxReader.closestPaperSize(element.getPaperWidth().getValue(), element.getPaperHeight().getValue()));
        // Fit-to-page turns on automatic breaks, and only then are the fit width and fit height
        // counts applied.
        if (element.getFitToPage().isSet()) {
            sheet.setAutobreaks2(true);
            sheet.setFitToPage2(true);
            if (element.getFitToWidth().isSet())
                printSetup.setFitWidth2((short)(element.getFitToWidth().getValue()));
            if (element.getFitToHeight().isSet())
                printSetup.setFitHeight2((short)element.getFitToHeight().getValue());
        }
        if (element.getScale().isSet())
            printSetup.setScale2((short)(element.getScale().getValue()));

        if (element.getHeight().isSet())
            sheet.setDefaultRowHeight2((short)(element.getHeight().getValue()));

        // Widths go from twips to sheet units as twips * 12 * 256 / 1440, so a 1440-twip column
        // gives 3072. With no declared columns, only column 0 is sized, to the section's text
        // width.
        if (element.getNumCols() == 0)
            sheet.setColumnWidth2((short)0, (short)(docHeader.getSection().getTextWidth() * 12 * 256 / 1440));
        else {
            for (int ii = 0; ii < element.getNumCols(); ii++)
                sheet.setColumnWidth2((short)ii, (short)(element.getCol(ii).getWidth() * 12 * 256
                        / 1440));
        }

        // Header slot 0 feeds the sheet header and slot 4 the footer.
        applyHeaderFooter(element.getHeader(0),sheet.getHeader2());
        applyHeaderFooter(element.getHeader(4),sheet.getFooter2());
    }

    /**
     * Handle table start.
     *
     * @param element
     * @throws IOException
     */
    @Override
    public void visitTable(final ElementTable element) throws IOException, OutputLimitationException {
        // A paragraph row outside tables is still open: its text is flushed so the table starts on
        // the next row.
        if (inCellFormat && (nestingLevel == 0)) {
            // we are starting a new row
            if (pendingText.length() > 0) {
                flushPendingText(); //have tabs etc to write if not in cell
                pendingText.delete(0, pendingText.length());
            }
            rowIndex++;
        }

        nestingLevel++;

        //If in desired column-width pass, check if this is a row with more cells. If so, update the maximum column count.
        if (inAlignmentPass && (element.getNumRows() > 0)) {
            ElementRow row = element.getRow(0);
            if (row != null) {
                short rcc = (short)row.getNumCells();
                if (rcc > columnCount) {
                    // This widening runs at any nesting depth once the alignment pass is set. For
                    // example, with columnCount 3 and a 5-cell first row, columns 3 and 4 get the
                    // widths of those cells and columnCount becomes 5.
                    for (int ii=columnCount; ii<rcc; ii++) {
                        ElementCell cell=row.getCell(ii);
                        sheet.setColumnWidth2((short)ii, (short)(cell.getProps().getWidth().getWidthTwips() * 3072 / 1440));
                    }
                    columnCount = rcc;
                }
            }
        }//if

    }

    /**
     * Handle table end.
     *
     *   @param element Table end token
     */
    @Override
    public void visitTableEnd(final ElementTableEnd element) throws IOException {
        // inCellFormat is cleared at every depth.
        nestingLevel--;
        inCellFormat = false;
        if (nestingLevel > 0)
        {
            // The newlines that nested row ends appended are trimmed, so the enclosing cell's text
            // does not end in blank lines.
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\n'))
                pendingText.deleteCharAt(pendingText.length() -  1);
        }
    }

    /**
     * Start new row.
     *
     * @param element row start object
     * @throws java.io.IOException
     */
    @Override
    public void visitRow(final ElementRow element) throws IOException {
        // Only top-level rows get a sheet row; nested rows become lines of the enclosing cell's
        // text.
        if (nestingLevel == 1) {
            rowWrapper = sheet.createRow2(rowIndex);
            // The height comes from XlsxOutputBuilder.getRowHeight, given the sheet default and
            // whether the template is XLSX; a result of 0 or less leaves the row at its default
            // height.
            int rowHeight = XlsxOutputBuilder.getRowHeight(element, sheet.getDefaultRowHeight2(), docHeader.getTemplateFormat() == ProcessReport.TEMPLATE_TYPE_XLSX);
            if (rowHeight > 0)
                rowWrapper.setRowHeight((short)rowHeight);
            // Leading empty cells shift the first cell right; for example, 2 cells before puts it
            // in column 2.
            cellColumn = (short) element.getProps().getCellsBefore();
        }
    }

    /**
     * Finish the current row. The first top level row also sets the column widths.
     * @param element
     * @throws java.io.IOException
     */
    @Override
    public void visitRowEnd(final ElementRowEnd element) throws IOException {
        // Only the first top-level row end reaches alignRowWidths. It runs before rowIndex
        // advances, so the rows it merges are the ones above this row.
        if ((nestingLevel == 1) && !inAlignmentPass)
            alignRowWidths(element);

        if (nestingLevel == 1) {
            rowIndex++;
            cellColumn = 0;
        }
        else {
            //cleanup any tabs at the end of this line - we probably added a tab at the end.
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\t'))
                pendingText.deleteCharAt(pendingText.length() -  1);
            pendingText.append("\n"); // add new EOL to seperate entries.
        }
        inCellFormat = false;
    }

    /**
     * Alignment pass - set the column widths from the given row and merge the rows written so far across its cells.
     *
     * @param element
     */
    private void alignRowWidths(final ElementRowEnd element) {
        // Column widths come from the table's auto widths when it has any. Otherwise they come
        // from this row's cell widths, and only when the worksheet declared no columns of its own.
        // Both use twips * 3072 / 1440.
        inAlignmentPass = true;
        rowCellCount = columnCount = (short)element.getRow().getNumCells();

        if (currentTable().getNumColumns() > 0) {
            for (int ii=0; ii<currentTable().getNumColumns(); ii++)
                sheet.setColumnWidth2((short) ii, (short)(currentTable().getColumnAutoWidth(ii).getColumnWidth() * 3072 / 1440));
        }
        else if (worksheet.getNumCols() == 0) {
            for (int ii=0; ii<rowCellCount; ii++) {
                ElementCell cell=element.getRow().getCell(ii);
                sheet.setColumnWidth2((short)ii, (short)(cell.getProps().getWidth().getWidthTwips() * 3072 / 1440));
            }
        }

        // Rows 0 to rowIndex - 1 above the first table row are merged across columns 0 to
        // rowCellCount - 1; for example, with 4 cells and rowIndex 2, rows 0 and 1 each span
        // columns 0 to 3.
        for (int ii = 0; ii< rowIndex; ii++)
            sheet.addMergedRegion2(new RegionWrapper(ii, (short) 0, ii, (short)(rowCellCount - 1)));
    }

    /**
     * Generate table cell.
     *
     * @param element table cell start object
     * @exception IOException
     */
    @Override
    public void visitCell(final ElementCell element) throws IOException, OutputLimitationException
    {
        // if it is a child vert merge, covered by parent
        if (element.isChildVertMerged())
            return;

        cell = element;
        // Nested cells only reset startOfCell below; their text goes into the enclosing top-level
        // cell.
        if (nestingLevel == 1) {
            cellWrapper = rowWrapper.newCell((int)cellColumn);
            // Runs restart with the new cell because their offsets refer to this cell's pending
            // text.
            runs.clear();
            if (element.getFormula() != null) {
                String formulaStr = element.getFormula();
                // A formula such as "[Data]!B2" is cut after "]!" and written as the text "=B2" in
                // a type 1 cell instead of as a formula.
                if (formulaStr.trim().startsWith("[")) {
                    int pos = formulaStr.indexOf("]!");
                    if (pos != -1) {
                        // must be a reference to another sheet
                        formulaStr = formulaStr.substring(pos +  2);
                        cellWrapper.setCellType2(1);
                        // pendingText is left holding this text, so body text is appended to it
                        // and the whole is written when the cell ends.
                        pendingText.delete(0, pendingText.length());
                        pendingText.append('=').append(formulaStr);
                        SheetHelper.addCellText(cellWrapper, pendingText.toString());
                        formulaStr = null;
                    }
                }

                if (formulaStr != null) {
                    // Type 2 marks the cell as a formula, and flushPendingText and visitParaChar
                    // then leave its text alone. A formula the library rejects becomes
                    // OutputLimitationException code 2, carrying the formula text.
                    try {
                        cellWrapper.setCellType2(2);
                        cellWrapper.setCellFormula2(formulaStr);
                    }
                    catch (Exception ex) {
                        throw new OutputLimitationException(2, formulaStr, ex);
                    }
                }
            }
            else if (element.getValue() == null) {
                // With no value, the cell is type 3 when its body holds only paragraphs,
                // characters, breaks and absolute positions, and type 1 otherwise;
                // flushPendingText sets the final value from the text.
                boolean bInline = true;
                for (Iterator iter1 = element.getBody().iterator(); iter1.hasNext();) {
                    Element e = (Element)iter1.next();
                    if ((!(e instanceof ElementPara)) && (!(e instanceof ElementChar)) && (!(e instanceof ElementBreak)) && (!(e instanceof ElementAbsPosition))) {
                        bInline = false;
                        break;
                    }
                }

                if (bInline)
                    cellWrapper.setCellType2(3);
                else
                    cellWrapper.setCellType2(1);
            }
            else if (element.getValue() instanceof Date) {
                // Dates and numbers set type 0 with the value directly, so their pending text is
                // not written. Values of any other class set no type here.
                cellWrapper.setCellType2(0);
                cellWrapper.setCellValue2((Date)element.getValue());
            }
            else if (element.getValue() instanceof Number) {
                cellWrapper.setCellType2(0);
                cellWrapper.setNumericValue(((Number)element.getValue()).doubleValue());
            }

            CellStyleWrapper style;
            style = buildCellStyle(element);

            cellWrapper.setCellStyle2(style);

            // A vertical merge parent spans numVertMerged rows and numHorzMerge columns; at row 4,
            // column 2, with 3 rows and 2 columns, it merges rows 4 to 6 and columns 2 to 3.
            // Otherwise a cell spanning more than one column merges within its own row only.
            if (element.isFirstVertMerged())
                sheet.addMergedRegion2(new RegionWrapper(rowIndex, cellColumn, rowIndex + element.getNumVertMerged() - 1, (short)(cellColumn + element.getNumHorzMerge() - 1)));
            else if (element.getNumHorzMerge() > 1)
                sheet.addMergedRegion2(new RegionWrapper(rowIndex, cellColumn, rowIndex, (short)(cellColumn + element.getNumHorzMerge() - 1)));
        }

        // Reset for nested cells too, so each cell's first paragraph adds no leading newline.
        startOfCell = true;
    }

    /**
     * Collects alignment, fill colours and font from the workbook cell format named by the cell
     * style, number format, background pattern and the four borders. It then asks the style cache
     * for a matching shared style.
     */
    private CellStyleWrapper buildCellStyle(final ElementCell element) {
        short horzAlign;
        // The alignment letters l, r, c and j map to sheet alignment codes; any other letter gives
        // 0.
        switch (element.getProps().getAlignment().getValue()) {
            case 'l':
                horzAlign = 1;
                break;
            case 'r':
                horzAlign = 3;
                break;
            case 'c':
                horzAlign = 2;
                break;
            case 'j':
                horzAlign = 5;
                break;
            default:
                horzAlign = 0; break;
        }

        short vertAlign;
        // The letters t, c and j map to vertical codes; any other letter gives 2.
        switch (element.getProps().getVerticalAlignment().getValue()) {
            case 't':
                vertAlign = 0;
                break;
            case 'c':
                vertAlign = 1;
                break;
            case 'j':
                vertAlign = 3;
                break;
            default:
                vertAlign = 2;
        }

        // -1 means no colour requested; the style cache then neither sets a colour nor requires a
        // specific one.
        short backFormCol = -1;
        short foreFormCol = -1;
        FontWrapper font = null;
        // A null format leaves fill colours and font unset.
        XlsCellFormat format = docHeader.getWorkbook().getCellFormat(element.getProps().getCellStyle().getValue());
        if (format != null) {
            if (format.getFill().isSet()) {
                ColorProperty backColor = docHeader.getWorkbook().getFill(format.getFill().getValue()).getColorBackground();
                // Unset and auto colours are skipped. The fill's background colour becomes the
                // style background, and its pattern colour becomes the style foreground.
                if (backColor.isSet() && !backColor.getRgbProperty().isAuto())
                    backFormCol = styleCache.getColorIndex(workbook, (byte)backColor.getRed(), (byte)backColor.getGreen(), (byte)backColor.getBlue());

                ColorProperty foreColor = docHeader.getWorkbook().getFill(format.getFill().getValue()).getColorPattern();
                if (foreColor.isSet() && !foreColor.getRgbProperty().isAuto())
                    foreFormCol = styleCache.getColorIndex(workbook, (byte)foreColor.getRed(), (byte)foreColor.getGreen(), (byte)foreColor.getBlue());
            }

            if (format.getFont().isSet()) {
                // The point size is passed times 10, so 11 becomes 110; strikeout is off and the
                // type offset is 0. The font colour stays 0 when the font has none.
                XlsFont fontProps = docHeader.getWorkbook().getFont(format.getFont().getValue());
                short fontColor = 0;
                if (fontProps.getColor().isSet()) {
                    RgbColor rgb = fontProps.getColor().getRgbColor();
                    fontColor = styleCache.getColorIndex(workbook, (byte)rgb.getRed(), (byte)rgb.getGreen(), (byte)rgb.getBlue());
                }
                // 700 is bold, 400 normal weight
                font = XlsStyleCache.findOrCreateFont(workbook, fontProps.getBold().getValue() ? (short) 700 : (short) 400, fontColor, (short)(fontProps.getSize().getValue() * 10), fontProps.getFont().getName(),
                        fontProps.getItalic().getValue(), false, (short) 0, fontProps.getUnderline().getValue() ? (byte) 1 : (byte) 0);
            }
        }

        short dataFormatCode=-1;
        // Text cells (type 1) get no number format, and -1 leaves the format open when the cache
        // looks for a match.
        if (element.getProps().getNumFormat().isSet() && (cellWrapper.getCellTypeCode() != 1)) {
            String excelFormat = docHeader.getWorkbook().findNumberFormat(element.getProps().getNumFormat().getValue());
            // A built-in id whose code the workbook doesn't hold stays as it is.
            dataFormatCode = excelFormat.length() == 0 ? (short) element.getProps().getNumFormat().getValue() : dataFormats.getFormatIndex(excelFormat);
            // Ids are folded into 0 to 49: 55 to 58 become 5 to 8, 91 to 94 become 4 to 7, 164
            // becomes 14, and any other id above 49 becomes 0. For example, 57 gives 7, 92 gives 5
            // and 120 gives 0.
            if ((55 <= dataFormatCode) && (dataFormatCode <= 58))
                dataFormatCode -= 50;
            if ((91 <= dataFormatCode) && (dataFormatCode <= 94))
                dataFormatCode -= 87;
            if (dataFormatCode == 164)
                dataFormatCode = 14;
            if (dataFormatCode > 49)
                dataFormatCode = 0;
        }


        // map the background pattern to a sheet fill pattern
        int fillPatternType;
        // Patterns 1 to 14 map to fill pattern codes, several with a debug trace. With no pattern
        // the code is 0 only if the background got palette index 0, and 1 otherwise, including
        // when there is no fill (-1). The cache applies a pattern only together with a foreground
        // colour.
        switch (element.getProps().getBackground().getBackPattern())
        {
            case 1:
                fillPatternType = 11;
                break;
            case 2:
                fillPatternType = 12;
                break;
            case 3:
                DebugTrace.trace();
                fillPatternType = 14;
                break;
            case 4:
                fillPatternType = 13;
                break;
            case 5:
            case 6:
                fillPatternType = 15;
                break;
            case 7:
                fillPatternType = 5;
                break;
            case 8:
                DebugTrace.trace();
                fillPatternType = 12;
                break;
            case 9:
                DebugTrace.trace();
                fillPatternType = 8;
                break;
            case 10:
                DebugTrace.trace();
                fillPatternType = 7;
                break;
            case 11:
            case 12:
                DebugTrace.trace();
                fillPatternType = 15;
                break;
            case 13:
                DebugTrace.trace();
                fillPatternType = 9;
                break;
            case 14:
                DebugTrace.trace();
                fillPatternType = 9;
                break;
            default:
                fillPatternType = (backFormCol == 0) ? 0 : 1;
        }



        return styleCache.findOrCreateFormat(
                workbook, // this workbook
                horzAlign, // horiz align
                borderStyle(element.getProps().getBorder().getLeft()),
                borderStyle(element.getProps().getBorder().getTop()),
                borderStyle(element.getProps().getBorder().getRight()),
                borderStyle(element.getProps().getBorder().getBottom()),
                borderColorIndex(element.getProps().getBorder().getLeft()),
                borderColorIndex(element.getProps().getBorder().getTop()),
                borderColorIndex(element.getProps().getBorder().getRight()),
                borderColorIndex(element.getProps().getBorder().getBottom()),
                foreFormCol, // fillforeground
                backFormCol, // fillbackground
                (short) fillPatternType, // fillpattern
                font, // font
                false, // indention
                (short) 0, // indention int
                false, // shrink to fit
                (short) 0, // rotation degress
                vertAlign, // vertical align (top, center, bottom, justify)
                true, // textwrapped
                dataFormatCode); // dataformat
    }

    /**
     * Returns the palette index of a border colour, or -1 when none is set; the cache leaves -1
     * colours off new styles.
     */
    private short borderColorIndex(final Border borderElement) {
        ColorProperty color = borderElement.getColor();
        if (!color.isSet())
             return -1; // no border set
        else
            return styleCache.getColorIndex(workbook, (byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue());
    }

    // border style code of the sheet from the border type and width
    private short borderStyle(final Border borderElement) {
        // Types 0 and 12 give no border. Otherwise the width picks the code: up to 20 gives 1, 80
        // or more gives 5, and anything between gives 2, so width 40 gives 2.
        if (borderElement.getType() == 0 || borderElement.getType() == 12)
            return 0;
        else if (borderElement.getWidth() <= 20)
            return 1;
        else if (borderElement.getWidth() >= 80)
            return 5;
        else
            return 2;
    }

    /**
     * Handle table cell end: write the pending text and style the merged cells.
     *
     * @param element
     * @throws IOException
     */
    @Override
    public void visitCellEnd(final ElementCellEnd element) throws IOException, OutputLimitationException
    {
        // Only top-level cells are written; within a nested table, two spaces separate cell texts.
        if (nestingLevel == 1)
        {
            if (pendingText.length() > 0)
            {
                flushPendingText(); //have tabs etc to write if not in cell
                // Clearing here also drops text gathered in formula and value cells, which
                // flushPendingText leaves in place.
                pendingText.delete(0, pendingText.length());
            }

            // now handle merged cell entries
            AssertException._assert(element.getCell().getNumHorzMerge() > 0);
            ElementCell cell = element.getCell();
            // visitCell skipped this vertical merge child, so a cell is created for each column it
            // spans. These cells are styled from the child's own properties when the parent has a
            // cell style.
            if (cell.isChildVertMerged())
            {
                if (cell.getVertMergeParent().getProps().getCellStyle().isSet())
                {
                    for (short ii=cellColumn;ii < cellColumn + cell.getNumHorzMerge();ii++)
                    {
                        cellWrapper = rowWrapper.newCell(ii);
                        CellStyleWrapper style;
                        style = buildCellStyle(cell);
                        cellWrapper.setCellStyle2(style);
                    }
                }
            }
            else if (cell.getNumHorzMerge() > 1)
            {
                if (cell.getProps().getCellStyle().isSet())
                {
                    for (short ii=(short)(cellColumn + 1); ii < (cellColumn +
                            cell.getNumHorzMerge()); ii++)
                    {
                        cellWrapper = rowWrapper.newCell(ii);
                        CellStyleWrapper style;
                        style = buildCellStyle(cell);
                        cellWrapper.setCellStyle2(style);
                    }

                }
            }

            // Advancing by the span, including for vertical merge children, keeps later cells in
            // their columns.
            cellColumn += element.getCell().getNumHorzMerge();
        }
        else
            pendingText.append("  ");

        inCellFormat = false;
    }

    /**
     * Handle end-of-line token, adding a line break if type was
     * an actual line break.
     *
     * @param element
     */
    @Override
    public void visitEoln(final ElementEoln element) throws IOException
    {
        // Only hard line breaks add a newline.
        if (element.getBreak() == ElementEoln.HARD)
            pendingText.append("\n");
    }

    /**
     * Copy all characters within paragraph if not in a table cell.
     */
    @Override
    public void visitParaChar(final ElementPara para, final ElementChar element) throws IOException, OutputLimitationException {
        currentPara = para;

        // Inside a table, a paragraph only adds a newline between paragraphs, and only in cells of
        // a type other than 2 or 0.
        if (nestingLevel > 0) {
            // if we are in a cell having formula, don't write pendingText
            if ((cellWrapper.getCellTypeCode() != 2) && (cellWrapper.getCellTypeCode() != 0)) {
                if (!startOfCell)
                    pendingText.append("\n");
                startOfCell = false;
            }
            return;
        }

        // Outside tables, each call opens a new sheet row; any open paragraph row is flushed first
        // and rowIndex moves past it.
        if (inCellFormat) {
            if (pendingText.length() > 0) {
                flushPendingText(); //have tabs etc to write if not in cell
                pendingText = new StringBuffer();
            }
            rowIndex++;
        }
        // The row has a single cell in column 0, and runs restart with it.
        rowWrapper = sheet.createRow2(rowIndex);
        cellWrapper = rowWrapper.newCell(0);
        runs.clear();
        cellColumn = 0;

        // now handle merged cell entries.
        if (rowCellCount > 1)
            sheet.addMergedRegion2(new RegionWrapper(rowIndex, (short)0, rowIndex, (short)(rowCellCount - 1)));

        // Marks the row open so the next paragraph or table flushes into it before moving on.
        inCellFormat = true;
    }

    /**
     * Writes pendingText into cellWrapper and empties the buffer, unless the cell is type 2 or 0,
     * whose content is already set; callers clear the buffer afterwards either way.
     */
    private void flushPendingText() throws OutputLimitationException {
        if ((cellWrapper.getCellTypeCode() != 2) && (cellWrapper.getCellTypeCode() != 0)) {
            String value = pendingText.toString();
            if (pendingText.length() > 0)
                pendingText.delete(0, pendingText.length());

            // Empty text makes the cell type 3.
            if (value.length() == 0) {
                cellWrapper.setCellType2(3);
                return;
            }

            // Text that parseNumber accepts, such as "12.5", becomes a type 0 numeric value, and
            // no runs are applied.
            Double dv = parseNumber(value);
            if (dv != null) {
                cellWrapper.setNumericValue(dv.doubleValue());
                cellWrapper.setCellType2(0);
                return;
            }
            
            // Other text is written plainly first; when XlsxOutputBuilder.textRuns returns null,
            // that plain text stays.
            SheetHelper.addCellText(cellWrapper, value);
            // a text of more than one font gets each run's font, as the XLSX writer writes them
            List textRuns = XlsxOutputBuilder.textRuns(docHeader, runs, value);
            if (textRuns == null)
                return;
            RichTextWrapper rich = new RichTextWrapper(value);
            for (Iterator it = textRuns.iterator(); it.hasNext();) {
                // Each run is {start, end, font}, and font holds bold, underline, size, name,
                // colour and italic at indices 0 to 5, as read here.
                Object[] run = (Object[]) it.next();
                Object[] font = (Object[]) run[2];
                // The colour string is read as hex from its third character, so "FF336699" gives
                // 0x336699, which is red 0x33, green 0x66 and blue 0x99. A null colour uses
                // palette index 0.
                int rgb = (font[4] == null) ? -1 : Integer.parseInt(((String) font[4]).substring(2), 16);
                short color = (rgb < 0) ? 0 : styleCache.getColorIndex(workbook, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
                rich.applyFont(((Integer) run[0]).intValue(), ((Integer) run[1]).intValue(), XlsStyleCache.findOrCreateFont(workbook,
                        ((Boolean) font[0]).booleanValue() ? (short) 700 : (short) 400, color, (short) (((Integer) font[2]).intValue() * 10),
                        (String) font[3], ((Boolean) font[5]).booleanValue(), false, (short) 0, ((Boolean) font[1]).booleanValue() ? (byte) 1 : (byte) 0));
            }
            cellWrapper.setRichTextValue(rich);
        }
    }

    /** A run begins where the pending text stands. */
    @Override
    public void visitChar(final ElementChar element) {
        // The pair is {offset, element}. runs is passed with the text to
        // XlsxOutputBuilder.textRuns and cleared whenever a new top-level cell or paragraph row
        // starts.
        runs.add(new Object[] {Integer.valueOf(pendingText.length()), element});
    }

    /**
     * Returns null for any character other than a digit, '.' or '-', so "1,000" stays text.
     * Strings that pass but fail to parse, such as "-" or "1.2.3", also give null.
     */
    private static Double parseNumber(String value)
    {
        for (int idx = 0;idx < value.length();idx++)
        {
            if (!(Character.isDigit(value.charAt(idx)) || (value.charAt(idx) == '.') || value.charAt(idx) == '-'))
                return null;
        }
        try
        {
            return new Double(value);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Handle break character, adding a row break to the sheet.
     *
     * @param element
     */
    @Override
    public void visitBreak(final ElementBreak element) throws IOException
    {
        // A hard page break sets a row break at rowIndex + 1.
        if (element.getBreak() == ElementBreak.HARD_PAGE)
            sheet.setRowBreak2(rowIndex +  1);
    }

    /**
     * Handle tab, adding spaces to the pending text.
     *
     * @param element
     */
    @Override
    public void visitTab(final ElementTab element) throws IOException
    {
        // Tabs become two spaces, and only in context state 0.
        if (getContext().getState() == 0)
            pendingText.append("  ");
    }

    @Override
    public void visitDisplay(ElementDisplay element) throws IOException {
        // Display text is appended unchanged, and only in context state 0.
        if (getContext().getState() == 0)
            pendingText.append(element.getText());
    }

    /**
     * Write the workbook to the output and flush it.
     *
     * @throws java.io.IOException
     */
    @Override
    public void endDocument() throws IOException, OutputLimitationException
    {
        // Text of a paragraph row still open at the end is written into its cell before the
        // workbook is saved.
        if (pendingText.length() > 0)
            flushPendingText();

        // The whole workbook is serialized to the stream, which is then flushed.
        workbook.write2(output);
        output.flush();
    }
}
