package net.evsavo.format.xls;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.Element;
import net.evsavo.document.ElementAbsPosition;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Worksheet;
import net.evsavo.document.XlsCellFormat;
import net.evsavo.document.XlsFont;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.PoiHelper;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessXlsAPI;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;

/**
 * Builds an .xls workbook from the document elements.
 */
public class XlsOutputBuilder extends OutputBuilder {
    private DocumentModel document;
    private Worksheet currentWorksheet;
    private ElementPara currentPara;
    private ElementCell currentCell;

    private XlsStyleRegistry styleRegistry;

    /**
     * Workbook we are building (i.e. our output!).
     */
    private HSSFWorkbook workbook;

    /**
     * DataFormat that is used to create cell styles
     */
    private HSSFDataFormat dataFormat;

    /**
     * The current sheet we are building.
     */
    private HSSFSheet sheet;

    private OutputStream output;

    /**
     * True if we are done processing the first row of a table (to determine # of columns).
     */
    private boolean columnsLocked = false;

    /**
     * Number of columns in the current layout.
     */
    private short columnCount = 1;

    /**
     * The number of cells in the row with the most cells.
     */
    private short maxCells = 1;

    /**
     * The current POI row we are processing.
     */
    private HSSFRow currentRow;

    /**
     * The current row index in the POI worksheet.
     */
    private int rowIndex = 0;

    /**
     * The current POI cell we are processing.
     */
    private HSSFCell poiCell;

    /**
     * The current column index in the POI row.
     */
    private short colIndex = 0;

    /**
     * The characters waiting to be written.
     */
    private StringBuffer pendingText = new StringBuffer();

    /**
     * true if this is the first paragraph since the start of the cell. In a POI .xls output, there is only one
     * paragraph in each cell, so we need to just join them with line breaks.
     */
    private boolean firstParagraph = true;

    /**
     * Depth of tables we are in (i.e. 1 for table, 2 for a table embedded in the table, etc).
     */
    private int tableDepth = 0;

    /**
     * Set to false to disable ElementText and ElementTab from doing anything. This is done in a header.
     */
    private boolean textEnabled = true;

    /**
     * True after a paragraph outside a table has started a row that has not been finished yet.
     */
    private boolean pendingParagraph = false;

    /**
     * Creates the builder.
     *
     * @param doc the current document being created.
     * @param os results will be written to this stream.
     * @param api the API.
     */
    public XlsOutputBuilder(DocumentBody doc, OutputStream os, ProcessXlsAPI api) {
        styleRegistry = new XlsStyleRegistry();
        document = doc.getHeader();

        // create our POI workbook
        workbook = new HSSFWorkbook();
        dataFormat = workbook.createDataFormat();
        output = os;

        // if the document starts with something other than a worksheet, add a worksheet at the front.
        ListIterator iterator = doc.getBody().listIterator();
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            if (element instanceof ElementUnknown)
                continue;
            // The first element that is neither ElementUnknown nor a Worksheet gets a worksheet
            // inserted before it. Leading unknown elements stay ahead of the new worksheet. An
            // empty body, or one holding only unknown elements, gets nothing added.
            if (!(element instanceof Worksheet)) {
                // Stepping back puts the cursor before this element, so the add() on the next
                // lines inserts the worksheet in front of it rather than after it.
                iterator.previous();
                Worksheet current = new Worksheet(doc.getHeader().getSection(), "Sheet 1");
                iterator.add(current);
            }
            break;
        }
    }

    /**
     * Set the header/footer for the POI sheet of the passed header/footer from the section.
     *
     * @param headerFooter the header or footer from the section.
     * @param dest         the POI header/footer of the sheet.
     */
    private void applyHeaderFooter(HeaderInfo headerFooter, Object dest) {
        if (headerFooter == null)
            return;
        String hdr = XlsxOutputBuilder.getHeaderFooterText(headerFooter);
        int l = hdr.indexOf("&L");
        DebugTrap.checkIf(l == -1);
        int c = hdr.indexOf("&C", l + 1);
        int r = hdr.indexOf("&R", c + 1);
        if ((c == -1) && (l != 0) && (r != 0))
            c = 0;

        // With hdr "&Lleft&Ccenter&Rright" the markers are at l=0, c=6 and r=14, giving left
        // "left", center "center" and right "right". Each part runs from two past its marker to
        // the next marker that was found, or to the end of the string.
        String left = l == -1 ? "" : (c != -1 ? hdr.substring(l + 2, c) : (r != -1 ? hdr.substring(l + 2, r) : hdr.substring(l + 2)));
        String center = c == -1 ? "" : (r != -1 ? hdr.substring(c + 2, r) : hdr.substring(c + 2));
        String right = r == -1 ? "" : hdr.substring(r + 2);

        if (left.length() > 0)
            if (dest instanceof HSSFHeader)
                ((HSSFHeader) dest).setLeft(left);
            else
                ((HSSFFooter) dest).setLeft(left);
        if (center.length() > 0)
            if (dest instanceof HSSFHeader)
                ((HSSFHeader) dest).setCenter(center);
            else
                ((HSSFFooter) dest).setCenter(center);
        if (right.length() > 0)
            if (dest instanceof HSSFHeader)
                ((HSSFHeader) dest).setRight(right);
            else
                ((HSSFFooter) dest).setRight(right);
    }

    /**
     * This is called when we reach the beginning of the header record.
     *
     * @param elementHeader the element.
     */
    public void handleHeader(ElementHeader elementHeader) throws IOException {
        // we do not want the text from the section header to end up in the top left of the spreadsheet!
        textEnabled = false;
    }

    /**
     * This is called when we reach the end of the header record.
     *
     * @param elementHeaderEnd the element.
     */
    public void handleHeaderEnd(ElementHeaderEnd elementHeaderEnd) throws IOException {
        // re-enable text after the section header (see handleHeader())
        textEnabled = true;
    }

    /**
     * This is called when we reach the beginning of a Worksheet. The constructor makes sure a worksheet
     * is the first thing in the document. We have to pre-process things like the page dimensions so
     * they get written to the started sheet.
     *
     * @param worksheet the worksheet element.
     */
    public void handleDocument(Worksheet worksheet)
            throws IOException {
        currentWorksheet = worksheet;

        // reset the cursor for the start of the worksheet.
        colIndex = 0;
        // The cursor restarts at the top left for every worksheet.
        rowIndex = 0;

        // create our POI sheet!!
        sheet = workbook.createSheet();
        // and give it a name
        worksheet.getName().length();
        PoiHelper.setSheetName(workbook, workbook.getNumberOfSheets(), worksheet.getName());

        // now set its attribs (margins are in twips).
        sheet.setMargin((short) 2, (float) document.getSection().getMarginTop().getValue() / 1440.0);
        // POI margin indices are 0 left, 1 right, 2 top and 3 bottom, in inches; 1440 twips gives
        // a 1.0 inch margin.
        sheet.setMargin((short) 0, (float) document.getSection().getMarginLeft().getValue() / 1440.0);
        sheet.setMargin((short) 1, (float) document.getSection().getMarginRight().getValue() / 1440.0);
        sheet.setMargin((short) 3, (float) document.getSection().getMarginBottom().getValue() / 1440.0);

        HSSFPrintSetup psSetup = sheet.getPrintSetup();
        if (worksheet.getLandscape().isSet())
            psSetup.setLandscape(worksheet.getLandscape().getValue());
        psSetup.setPaperSize((short) XlsxParser.getPaperSize(worksheet.getPaperWidth().getValue(), worksheet.getPaperHeight().getValue()));
        // Fit width and fit height are applied only when fit-to-page is set.
        if (worksheet.getFitToPage().isSet()) {
            sheet.setAutobreaks(true);
            sheet.setFitToPage(true);
            if (worksheet.getFitToWidth().isSet())
                psSetup.setFitWidth((short) worksheet.getFitToWidth().getValue());
            if (worksheet.getFitToHeight().isSet())
                psSetup.setFitHeight((short) worksheet.getFitToHeight().getValue());
        }
        if (worksheet.getScale().isSet())
            psSetup.setScale((short) worksheet.getScale().getValue());
        if (worksheet.getHeight().isSet())
            sheet.setDefaultRowHeight((short) worksheet.getHeight().getValue());

        if (worksheet.getColCount() == 0)
            sheet.setColumnWidth((short) 0, (short) (12 * 256 * document.getSection().getTextWidth() / 1440));
        else
            for (int ii = 0; ii < worksheet.getColCount(); ii++) {
                // POI column widths are in 1/256 of a character. 12 * 256 / 1440 maps one inch
                // (1440 twips) to 3072 units, which is 12 characters. The short cast holds at most
                // 32767 units, about 10.6 inches.
                sheet.setColumnWidth((short) ii, (short) (12 * 256 * worksheet.getColWidth(ii).getWidth() / 1440));
            }

        applyHeaderFooter(worksheet.getHeader(0), sheet.getHeader());
        applyHeaderFooter(worksheet.getHeader(4), sheet.getFooter());
    }

    /**
     * This is called when we reach the beginning of a table.
     *
     * @param table the table element.
     */
    public void handleTable(ElementTable table) throws IOException, FormatException {
        // if we have pending text, write it out.
        if (pendingParagraph && (tableDepth == 0)) {
            // A paragraph outside a table is still open, so its text is written and the row is
            // advanced, which makes the table start on a fresh row. The buffer is cleared even if
            // the flush skipped a formula or numeric cell.
            if (pendingText.length() > 0) {
                flushPendingText();
                pendingText.delete(0, pendingText.length());
            }
            rowIndex++;
        }

        tableDepth++;
        // Only tables after the first locked row can add columns. Existing columns keep their
        // widths, and columns from maxCells upward get their width from this table's first row.
        if ((columnsLocked) && (table.getNumRows() > 0)) {
            ElementRow row = table.getRow(0);
            if (row != null) {
                short cellsInRow = (short) row.getNumCells();

                // are we adding columns?
                if (cellsInRow > maxCells) {
                    // set the widths of the new columns
                    for (int ii = maxCells; ii < cellsInRow; ii++) {
                        ElementCell cell = row.getCell(ii);
                        // 3072 is the same 12 * 256 scale used for column widths in
                        // handleDocument().
                        sheet.setColumnWidth((short) ii, (short) (3072 * cell.getProps().getCellWidth() / 1440));
                    }
                    maxCells = cellsInRow;
                }
            }
        }
    }

    /**
     * This is called when we reach the end of a table.
     *
     * @param tableend the tableend element.
     */
    public void handleTableEnd(ElementTableEnd tableend) throws IOException {
        // done with table!
        tableDepth--;
        // The table's last row end already advanced rowIndex, so the next outside paragraph must
        // not advance it again.
        pendingParagraph = false;
        if (tableDepth > 0) {
            // Get rid of the lf at the end to keep consistent with other inner tables. This way, if
            // the table is in a cell, you don't get a blank line at the bottom of each cell.
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\n'))
                pendingText.deleteCharAt(pendingText.length() - 1);
        }
    }

    /**
     * This is called when we reach the beginning of a row.
     *
     * @param row the row.
     */
    public void handleRow(ElementRow row) throws IOException {
        // Only rows of a top-level table become sheet rows. Nested table rows are flattened into
        // the enclosing cell's text.
        if (tableDepth == 1) {
            // create a new row
            currentRow = sheet.createRow(rowIndex);
            int rh = XlsxOutputBuilder.getRowHeight(row, sheet.getDefaultRowHeight(), document.getTemplateVersion() == 9);
            if (rh > 0)
                currentRow.setHeight((short) rh);

            // Leading skipped cells shift the first cell right, so it lands in the correct column.
            colIndex = (short) row.getProps().getCellsBefore();
        }
    }

    /**
     * This is called when we reach the end of a row.
     *
     * @param rowend the row.
     */
    public void handleRowEnd(ElementRowEnd rowend) throws IOException {
        if (tableDepth == 1) {
            if (!columnsLocked)         // this is the first row in the layout.
                initRowLayout(rowend);
        }

        if (tableDepth == 1) {
            // next row line.
            rowIndex++;
            colIndex = 0;
        } else {
            // get rid of any tabs at the end (at the right end of the row).
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\t'))
                pendingText.deleteCharAt(pendingText.length() - 1);

            // embedded, so flatten text and we need a line between each row.
            pendingText.append("\n");
        }

        pendingParagraph = false;
    }

    /**
     * Called for the end of the first row, it initilizes things for a table.
     *
     * @param rowend the first row for the table.
     */
    private void initRowLayout(ElementRowEnd rowend) {
        // Only the first top-level row ever runs this method. After it, columnCount stays fixed,
        // and later tables can only widen the layout through maxCells in handleTable().
        columnsLocked = true;
        columnCount = (short) rowend.getRow().getNumCells();
        maxCells = (short) rowend.getRow().getNumCells();

        int[] cellBorders = getCurrentTable().getProps().getCellWidths();
        // Table-level cell widths take precedence. Per-cell widths are used only when the
        // worksheet defined no column widths of its own; otherwise the widths set in
        // handleDocument() are kept.
        if ((cellBorders != null) && (cellBorders.length > 0)) {
            for (int ii = 0; ii < cellBorders.length; ii++)
                sheet.setColumnWidth((short) ii, (short) (3072 * cellBorders[ii] / 1440));
        } else if (currentWorksheet.getColCount() == 0) {

            for (int ii = 0; ii < columnCount; ii++) {
                ElementCell cell = rowend.getRow().getCell(ii);
                sheet.setColumnWidth((short) ii, (short) (3072 * cell.getProps().getCellWidth() / 1440));
            }
        }

        // register the previous paragraphs as being in a common merge, since they will be on separate
        // rows that each span all the columns.
        for (int ii = 0; ii < rowIndex; ii++)
            sheet.addMergedRegion(new Region(ii, (short) 0, ii, (short) (columnCount - 1)));
    }

    /**
     * This is called when we reach the beginning of a cell.
     *
     * @param cell the cell.
     */
    public void handleCell(ElementCell cell) throws IOException, FormatException {
        if (cell.isChildVertMerged())
            return;         // ignore vertically merged cells
        currentCell = cell;

        if (tableDepth == 1) {
            // now build the XLS cell.
            poiCell = currentRow.createCell(colIndex);
            if (cell.getFormula() != null) {
                String formula = cell.getFormula();
                // A formula such as "[0]!Total" is written as the string "=Total", the part after
                // "]!". A bracketed formula with no "]!" still goes through setCellFormula.
                if (formula.trim().startsWith("[")) {
                    // a reference POI won't know about, so we write the formula as just text.
                    int slash = formula.indexOf("]!");
                    if (slash != -1) {
                        String name = formula.substring(slash + 2);
                        poiCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                        // pendingText is reused here as the buffer for the formula text.
                        pendingText.delete(0, pendingText.length());
                        pendingText.append('=').append(name);
                        PoiHelper.setCellText(poiCell, pendingText.toString());
                        formula = null;
                    }
                }
                if (formula != null) {
                    poiCell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
                    poiCell.setCellFormula(formula);
                }
            } else if (cell.getValue() == null) {
                boolean blank = true;
                // The cell counts as blank when its body holds only paragraph, character, break
                // and absolute-position elements. Any other element makes it a string cell.
                for (Iterator iter = (Iterator) ((LinkedList) cell.getBody()).iterator(); iter.hasNext();) {
                    Element elem = (Element) iter.next();
                    if ((elem instanceof ElementPara) || (elem instanceof ElementChar) || (elem instanceof ElementBreak) || (elem instanceof ElementAbsPosition))
                        continue;

                    blank = false;
                    break;
                }
                if (blank)
                    poiCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                else
                    poiCell.setCellType(HSSFCell.CELL_TYPE_STRING);
            } else if (cell.getValue() instanceof Date) {
                // The cell type is set before buildCellStyle() runs because that method reads
                // poiCell's type and applies a number format only to non-string cells.
                poiCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                poiCell.setCellValue((Date) cell.getValue());
            } else if (cell.getValue() instanceof Number) {
                poiCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                poiCell.setCellValue(((Number) cell.getValue()).doubleValue());
            }

            HSSFCellStyle style = buildCellStyle(cell);
            poiCell.setCellStyle(style);

            if (cell.isFirstVertMerged()) {
                // first cell of a vertical merge - merge the whole block.
                sheet.addMergedRegion(new Region(rowIndex, colIndex, rowIndex + cell.getNumVertMerged() - 1, (short) (colIndex + cell.getNumHorzMerge() - 1)));
            } else if (cell.getNumHorzMerge() > 1)
                sheet.addMergedRegion(new Region(rowIndex, colIndex, rowIndex, (short) (colIndex + cell.getNumHorzMerge() - 1)));
        }
        firstParagraph = true;
    }

    /**
     * Builds the HSSF style for the passed cell.
     *
     * @param cell the cell we are creating the style for.
     * @return the HSSF style (which may be a pre-existing style in the workbook that matches).
     */
    private HSSFCellStyle buildCellStyle(ElementCell cell) {
        // get alignment
        int poiAlign;
        switch (cell.getProps().getAlignment().getValue()) {
            case 'c':
                poiAlign = HSSFCellStyle.ALIGN_CENTER;
                break;

            case 'l':
                poiAlign = HSSFCellStyle.ALIGN_LEFT;
                break;

            case 'r':
                poiAlign = HSSFCellStyle.ALIGN_RIGHT;
                break;

            default:
                poiAlign = HSSFCellStyle.ALIGN_GENERAL;
                break;

            case 'j':
                poiAlign = HSSFCellStyle.ALIGN_JUSTIFY;
                break;
        }
        int poiVertAlign;
        switch (cell.getProps().getVerticalAlignment().getValue()) {
            case 'c':
                poiVertAlign = HSSFCellStyle.VERTICAL_CENTER;
                break;

            default:
                poiVertAlign = HSSFCellStyle.VERTICAL_BOTTOM;
                break;

            case 't':
                poiVertAlign = HSSFCellStyle.VERTICAL_TOP;
                break;

            case 'j':
                poiVertAlign = HSSFCellStyle.VERTICAL_JUSTIFY;
                break;
        }

        // By default, the two colors are 'auto' (-1).
        short backColor = -1;
        short foreColor = -1;

        // get fill colors and font
        HSSFFont font = null;
        XlsCellFormat format = document.getWorkbook().getCellFormat(cell.getProps().getCellStyle().getValue());
        if (format != null) {
            if (format.getFill().isSet()) {
                RgbColor foreground = document.getWorkbook().getFill(format.getFill().getValue()).getForegroundColor();
                if (foreground.isUseColor() && !foreground.isAuto())
                    foreColor = styleRegistry.findOrAddColor(workbook, (byte) foreground.getRed(), (byte) foreground.getGreen(), (byte) foreground.getBlue());

                RgbColor background = document.getWorkbook().getFill(format.getFill().getValue()).getBackgroundColor();
                if (background.isUseColor() && !background.isAuto())
                    backColor = styleRegistry.findOrAddColor(workbook, (byte) background.getRed(), (byte) background.getGreen(), (byte) background.getBlue());
            }

            if (format.getFont().isSet()) {
                XlsFont subFont = document.getWorkbook().getFont(format.getFont().getValue());
                short fontColor = 0;  // default to black
                if (subFont.getColor().isSet()) {
                    RgbColor foreground = subFont.getColor().getValue();
                    fontColor = styleRegistry.findOrAddColor(workbook, (byte) foreground.getRed(), (byte) foreground.getGreen(), (byte) foreground.getBlue());
                }

                font = XlsStyleRegistry.getOrCreateFont(workbook, subFont.getBold().getValue() ? HSSFFont.BOLDWEIGHT_BOLD : HSSFFont.BOLDWEIGHT_NORMAL, fontColor, (short) (subFont.getSize().getValue() * 10),
                        subFont.getFont().getName(), false, false, HSSFFont.SS_NONE, subFont.getUnderline().getValue() ? HSSFFont.U_SINGLE : HSSFFont.U_NONE);
            }
        }

        // dataFormatIndex stays -1 for string cells and for cells without a number format.
        short dataFormatIndex = -1;  // -1 = no value
        if (cell.getProps().getNumFormat().isSet() && (poiCell.getCellType() != HSSFCell.CELL_TYPE_STRING)) {
            String format2 = document.getWorkbook().getNumberFormat(cell.getProps().getNumFormat().getValue());
            // POI returns some of the built-in (0-49) formats with wrong indexes (55-58 and 91-94).
            dataFormatIndex = dataFormat.getFormat(format2);

            // this is a first aid hack around this, by maping them to the old values
            if ((55 <= dataFormatIndex) && (dataFormatIndex <= 58))
                dataFormatIndex = (short) (dataFormatIndex - 50);
            if ((91 <= dataFormatIndex) && (dataFormatIndex <= 94))
                dataFormatIndex = (short) (dataFormatIndex - 87);
            if (dataFormatIndex == 164)
                dataFormatIndex = 14;
            // now map any user defined number formats (anything above 49) to the default
            if (dataFormatIndex > 49)
                dataFormatIndex = 0;        // General
        }

        int poiBackInt;     // this gets translated to one of the POI fill patterns.
        switch (cell.getProps().getBackground().getPattern()) {
            case 1:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.THIN_HORZ_BANDS;
                break;

            case 2:
                poiBackInt = HSSFCellStyle.THIN_VERT_BANDS;
                break;

            case 3:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.THIN_FORWARD_DIAG;
                break;

            case 4:
                poiBackInt = HSSFCellStyle.THIN_BACKWARD_DIAG;
                break;

            case 5:
            case 6:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.SQUARES;
                break;

            case 7:
                poiBackInt = HSSFCellStyle.THICK_HORZ_BANDS;
                break;

            case 8:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.THIN_VERT_BANDS;
                break;

            case 9:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.THICK_FORWARD_DIAG;
                break;

            case 10:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.THICK_BACKWARD_DIAG;
                break;

            case 11:
            case 12:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.SQUARES;
                break;

            case 13:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.BIG_SPOTS;
                break;

            case 14:
                DebugTrap.check();
                poiBackInt = HSSFCellStyle.BIG_SPOTS;
                break;

            default:
                // none
                poiBackInt = foreColor == -1 && backColor == -1 ? HSSFCellStyle.NO_FILL : HSSFCellStyle.SOLID_FOREGROUND;
                break;
        }

        // finally get the style we want, which would be from the registry if already there, else built.
        return styleRegistry.getOrCreateCellStyle(workbook, (short) poiAlign,
                getBorderStyle(cell.getProps().getLeftBorder()), getBorderStyle(cell.getProps().getTopBorder()),
                getBorderStyle(cell.getProps().getRightBorder()), getBorderStyle(cell.getProps().getBottomBorder()),
                getBorderColor(cell.getProps().getLeftBorder()), getBorderColor(cell.getProps().getTopBorder()),
                getBorderColor(cell.getProps().getRightBorder()), getBorderColor(cell.getProps().getBottomBorder()),
                backColor, foreColor, (short) poiBackInt, font, false, (short) 0, false, (short) 0, (short) poiVertAlign, true, dataFormatIndex);
    }

    private short getBorderColor(Border border) {
        // default to -1, which is no change
        RgbColor color = border.getColor();
        // Borders whose color is not in use return -1, so the border keeps its default color.
        if (!color.isUseColor())
            return -1;
        return styleRegistry.findOrAddColor(workbook, (byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue());
    }

    private short getBorderStyle(Border border) {
        // Type 0 means no border, whatever its width.
        if (border.getType() == 0)
            return HSSFCellStyle.BORDER_NONE;
        // linewidth = 1/1440 of inch. 20 = 0.0139", 80 = 0.0556"
        else if (border.getWidth() <= 20)
            return HSSFCellStyle.BORDER_THIN;
        else if (border.getWidth() >= 80)
            return HSSFCellStyle.BORDER_THICK;
        else
            return HSSFCellStyle.BORDER_MEDIUM;
    }

    /**
     * This is called when we reach the end of a cell.
     *
     * @param cellend the cell.
     */
    public void handleCellEnd(ElementCellEnd cellend) throws IOException, FormatException {
        HSSFCellStyle style;

        if (tableDepth == 1) {
            if (pendingText.length() > 0) {
                flushPendingText();
                pendingText.delete(0, pendingText.length());
            }

            // Just to make sure it adjusts colIndex.
            AssertException._assert(cellend.getCell().getNumHorzMerge() > 0);

            ElementCell cell = cellend.getCell();
            // if its part of a merged set, then make all the other cells match this one.
            if (cell.isChildVertMerged()) {
                // its a cell in a veritcal merge. Fill all cells to this one with the style of the 1st.
                if (cell.getVertMergeParent().getProps().getCellStyle().isSet())
                    for (short ii = colIndex; ii < colIndex + cell.getNumHorzMerge(); ii++) {
                        poiCell = currentRow.createCell(ii);
                        style = buildCellStyle(cell);
                        poiCell.setCellStyle(style);
                    }
            } else if (cell.getNumHorzMerge() > 1 && cell.getProps().getCellStyle().isSet()) {
                // The covered columns after the first get the same style, so the fill and borders
                // reach across the whole merged region. These loops leave poiCell pointing at the
                // last covered cell.
                for (short ii = (short) (colIndex + 1); ii < colIndex + cell.getNumHorzMerge(); ii++) {
                    poiCell = currentRow.createCell(ii);
                    style = buildCellStyle(cell);
                    poiCell.setCellStyle(style);
                }
            }
            // The next cell in the row starts just past this cell's horizontal span.
            colIndex += cellend.getCell().getNumHorzMerge();
        } else {
            // embedded, so flatten text
            pendingText.append("  ");
        }

        pendingParagraph = false;
    }

    /**
     * This is called when we reach the end of a line.
     *
     * @param eoln the end of line.
     */
    public void handleEoln(ElementEoln eoln) throws IOException {
        // Only break type 1 adds a line break to the pending text.
        if (eoln.getBreak() == 1)
            pendingText.append("\n");
    }

    /**
     * This is called when we reach the beginning of a paragraph.
     *
     * @param para the paragraph.
     */
    public void handlePara(ElementPara para, ElementChar ec) throws IOException, FormatException {
        // for table paragraphs, we merge within a cell.
        currentPara = para;
        if (tableDepth > 0) {
            // if not first paragraph in the cell - in a POI .xls output, there is only one paragraph in each cell,
            // so we need to just join them with line breaks.
            if (!(poiCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA || poiCell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)) {
                if (!firstParagraph)
                    pendingText.append("\n");
                firstParagraph = false;
            }
        } else {
            // Outside a table each paragraph takes its own row in column 0. A still-open previous
            // paragraph is written first, and the row is advanced.
            if (pendingParagraph) {
                if (pendingText.length() > 0) {
                    flushPendingText();
                    pendingText = new StringBuffer();
                }
                rowIndex++;
            }

            // create a new row
            currentRow = sheet.createRow(rowIndex);
            poiCell = currentRow.createCell((short) 0);
            colIndex = 0;

            // register the "row" as being in a common merge
            if (columnCount > 1)
                sheet.addMergedRegion(new Region(rowIndex, (short) 0, rowIndex, (short) (columnCount - 1)));

            pendingParagraph = true;
        }
    }

    /**
     * Writes the pending text to the current cell.
     *
     * @throws FormatException if the text cannot be written to the cell.
     */
    private void flushPendingText() throws FormatException {
        // Formula and numeric cells already hold their value, so the text gathered for them is
        // never written. pendingText is also left as is in that case, which is why callers clear
        // it after flushing.
        if (poiCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA || poiCell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)
            return;

        String text = pendingText.toString();
        if (pendingText.length() > 0)
            pendingText.delete(0, pendingText.length());

        if (text.length() == 0) {
            poiCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
        } else {
            // if we have a number, write it as a numeric cell
            Double number = parseNumber(text);
            if (number != null) {
                poiCell.setCellValue(number);
                poiCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
            } else
                PoiHelper.setCellText(poiCell, text);
        }
    }

    /**
     * Returns a Double if the string is just a number, else null.
     *
     * @param str string to test if a number.
     * @return A Double if the string is just a number, else null.
     */
    private static Double parseNumber(String str) {
        for (int ii = 0; ii < str.length(); ii++) {
            // Strings such as "-", "1.2.3" or "--1" pass this character filter, but Double.valueOf
            // rejects them and null is returned. Letters are refused here, so "NaN" and "Infinity"
            // never reach valueOf.
            if (!Character.isDigit(str.charAt(ii)) && (str.charAt(ii) != '.') && (str.charAt(ii) != '-'))
                return null;
        }
        try {
            return Double.valueOf(str);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * This is called when we reach a break.
     *
     * @param eb the eb.
     */
    public void handleBreak(ElementBreak eb) throws IOException {
        // A type 1 break sets a row break at rowIndex + 1 on the current sheet.
        if (eb.getBreak() == 1)
            sheet.setRowBreak(rowIndex + 1);
    }

    /**
     * This is called when we reach a tab.
     *
     * @param tab the tab.
     */
    public void handleTab(ElementTab tab) throws IOException {
        if (textEnabled)
            pendingText.append("  ");
    }

    /**
     * This is called when we reach a text.
     *
     * @param text the text.
     */
    public void handleText(ElementText text) throws IOException {
        if (textEnabled)
            pendingText.append(text.getText());
    }

    /**
     * Called when the document has fully parsed, so we can now write the data.
     *
     * @throws IOException  if an error writing results.
     * @throws FormatException if the pending text cannot be written.
     */
    public void finish() throws IOException, FormatException {
        // write out any pending text.
        if (pendingText.length() > 0)
            flushPendingText();

        workbook.write(output);
        // The stream is flushed but not closed here.
        output.flush();
    }
}
