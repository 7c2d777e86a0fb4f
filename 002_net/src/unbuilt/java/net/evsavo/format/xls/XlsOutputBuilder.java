/*
 * Converts a Document into an Excel .xls workbook with Apache POI HSSF, through the write
 * callbacks of OutputBuilder. Each section opens a new sheet. Each top-level paragraph gets its
 * own row, merged across the table column count. A top-level table maps its rows and cells onto
 * sheet rows and cells, while the contents of nested tables become plain text inside the enclosing
 * cell. Text collects in pendingText, and flushText writes it into poiCell when a cell ends, a new
 * paragraph row starts, a table begins or the document ends. rowIndex, colIndex, poiRow, poiCell,
 * tableDepth and afterPara are a shared cursor, so writeCustom must run before any row is made and
 * writeRow before that row's cells.
 */
package net.evsavo.format.xls;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentColor;
import net.evsavo.document.DocumentHeader;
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
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.XlsCellFormat;
import net.evsavo.document.XlsFont;
import net.evsavo.env.SpreadsheetHelper;
import net.evsavo.env.TraceException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.format.xlsx.XlsPaperPrinter;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.util.AssertException;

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
 * Xls implementation of outputBuilder.
 */
public class XlsOutputBuilder extends OutputBuilder {
    /**
     * Document header that contains print settings & styles.
     */
    private DocumentHeader settings;

    /**
     * Current section we are outputing.
     */
    private ElementSection currentSection;

    /**
     * Current paragraph we are outputing.
     */
    private ElementPara currentPara;

    /**
     * Current cell we are processing.
     */
    private ElementCell currentCell;

    /**
     * Supplies the color indices, fonts and cell styles that createCellStyle and borderColor ask
     * for; the workbook is passed on every call.
     */
    private XlsStyles styles;

    /**
     * The single workbook that every section's sheet is added to; endDocument writes it to output.
     */
    private HSSFWorkbook workbook;

    /**
     * Format table of the workbook, used by createCellStyle to turn a number-format string into a
     * format index.
     */
    private HSSFDataFormat dataFormat;

    /**
     * Current sheet.
     */
    private HSSFSheet sheet;

    /**
     * Where to send the character output.
     */
    private OutputStream output;

    /**
     * Set once, when the first top-level table row ends and initRowWidths has sized the columns.
     * It is never reset, so later sections keep that sizing.
     */
    private boolean rowWidthsSet = false;

    /**
     * Number of cells in the first top-level table row; paragraph rows are merged across this many
     * columns. It stays 1 until initRowWidths runs, so paragraphs before the first table get no
     * merge from writePara.
     */
    private short columnCount = 1;

    /**
     * Count of leading columns whose widths were taken from table data; writeTable only sizes
     * columns at or beyond this count.
     */
    private short columnsSized = 1;

    /**
     * POI row being filled: either a paragraph row made by writePara or a top-level table row made
     * by writeRow.
     */
    private HSSFRow poiRow;

    /**
     * Zero-based sheet row that the next paragraph or top-level table row writes to; writeCustom
     * resets it for each sheet.
     */
    private int rowIndex = 0;

    /**
     * Cell that flushText writes into. Inside nested tables it keeps pointing at the enclosing
     * top-level cell, so inner text lands there.
     */
    private HSSFCell poiCell;

    /**
     * Column of the next top-level table cell; writeCellEnd advances it by each cell's horizontal
     * merge width.
     */
    private short colIndex = 0;

    /**
     * Text gathered by the text, tab, line-break, paragraph and nested-table callbacks until
     * flushText writes it to poiCell.
     */
    private StringBuffer pendingText = new StringBuffer();

    /**
     * True until the current cell's first paragraph is seen, so writePara adds no leading line
     * break; writeCell sets it again for each cell.
     */
    private boolean startOfPara = true;

    /**
     * If <>0, we are inside tables. If >1 we are in nested tables.
     */
    private int tableDepth = 0;

    /**
     * False between writeHeader and writeHeaderEnd, which makes writeText and writeTab drop the
     * header's text.
     */
    private boolean textEnabled = true;

    /**
     * True while the current sheet row holds a top-level paragraph not yet moved past; the next
     * paragraph or top-level table first flushes it and advances rowIndex. Row, cell and table
     * ends clear it.
     */
    private boolean afterPara = false;

    /**
     * Constructor
     *
     * @param doc Document object to "output".
     */
    public XlsOutputBuilder(Document doc, OutputStream os, net.evsavo.xmlreport.ProcessXlsAPI settings) {
        // The styles helper, the workbook and its format table are made once here and shared by
        // all sheets; nothing reaches the stream until endDocument.
        styles = new net.evsavo.format.xls.XlsStyles();
        this.settings = doc.getHeader();
 
        workbook = new HSSFWorkbook();
        dataFormat = workbook.createDataFormat();

        output = os;

        // if there are some elements *before* the first section, default to a single section.
        ListIterator iterator = doc.getBody().listIterator();
        while (iterator.hasNext()) {
            Element el = (Element)iterator.next();
            // Unknown elements are passed over so they don't count as the first real element.
            if (el instanceof ElementUnknown)
                continue;
            if (!(el instanceof ElementSection)) {
                // Stepping back makes add() insert before this element, so a body [unknown,
                // paragraph, ...] becomes [unknown, new section, paragraph, ...]. The new section
                // is built from the header's section and named "Sheet 1".
                iterator.previous();
                iterator.add(new ElementSection(doc.getHeader().getSection(), "Sheet 1"));
            }
            // Only the first non-unknown element is examined; a body that already starts with a
            // section, or an empty body, is left unchanged.
            break;
        }

    }

    // splits the &L / &C / &R parts of the text into the header's or footer's left, center and right text.
    private void setHeaderFooter(HeaderFooter hf, Object dest)
    {
        // A null header or footer leaves the sheet's one untouched.
        if (hf == null)
            return;

        // Traced example: "&Lfoo&Cbar&Rbaz" gives idxLeft 0, idxCenter 5 and idxRight 10, so left
        // is "foo", center "bar" and right "baz".
        String orginal = XlsxOutputBuilder.getHeaderFooterText(hf);
        int idxLeft = orginal.indexOf("&L");
        TraceException.traceIf(idxLeft == -1);
        // Each search starts just after the previous marker's position, so the parts are looked
        // for in the order L, C, R.
        int idxCenter = orginal.indexOf("&C", idxLeft + 1);
        int idxRight = orginal.indexOf("&R", idxCenter + 1);
        if ((idxCenter == -1) && (idxLeft != 0) && (idxRight != 0))
            idxCenter = 0;

        // Each part runs from just past its two-character marker up to the next marker found, or
        // to the end of the text; a marker that is not found gives an empty part.
        String left = (idxLeft == -1 ? "" : (idxCenter != -1 ? orginal.substring(idxLeft + 2, idxCenter) : (idxRight != -1 ? orginal.substring(idxLeft + 2, idxRight) : orginal.substring(idxLeft + 2))));
        String center = (idxCenter == -1 ? "" : (idxRight != -1 ? orginal.substring(idxCenter + 2, idxRight) : orginal.substring(idxCenter + 2)));
        String right = (idxRight == -1 ? "" : orginal.substring(idxRight + 2));
        // Empty parts are not set, keeping whatever the sheet already has. dest is cast to
        // HSSFFooter whenever it is not an HSSFHeader.
        if (left.length() > 0)
            if (dest instanceof HSSFHeader)
                ((HSSFHeader)dest).setLeft(left);
            else
                ((HSSFFooter)dest).setLeft(left);

        if (center.length() > 0)
            if (dest instanceof HSSFHeader)
                ((HSSFHeader)dest).setCenter(center);
            else
                ((HSSFFooter)dest).setCenter(center);

        if (right.length() > 0)
            if (dest instanceof HSSFHeader)
                ((HSSFHeader)dest).setRight(right);
            else
                ((HSSFFooter)dest).setRight(right);

    }

    /**
     * Header content is dropped by switching textEnabled off. Only writeText and writeTab check
     * the flag, so writeEoln still appends line breaks.
     */
    public void writeHeader(ElementHeader header) throws IOException {
        textEnabled = false;
    }

    public void writeHeaderEnd(ElementHeaderEnd headerEnd) throws IOException {
        textEnabled = true;
    }

    /**
     * Each section starts a new sheet, so rowIndex and colIndex restart at 0, while rowWidthsSet,
     * columnCount and columnsSized carry over from earlier sheets.
     */
    public void writeCustom(ElementSection section) throws IOException {
		this.currentSection = section;

        // Starting a new sheet, we need these cell pointers set properly.
        colIndex = 0;
        rowIndex = 0;

        sheet = workbook.createSheet();
        // The sheet count is read after createSheet, so it includes the new sheet.
        SpreadsheetHelper.setSheetName(workbook, workbook.getNumberOfSheets(), section.getName());
        // in inches
        sheet.setMargin(HSSFSheet.TopMargin, (float)settings.getSection().getMarginTop().getValue() / 1440.0);
        // Margins come from the document header's section, not from this section. Twips divided by
        // 1440 give inches, e.g. 720 twips gives 0.5.
        sheet.setMargin(HSSFSheet.LeftMargin, (float)settings.getSection().getMarginLeft().getValue() / 1440.0);
        sheet.setMargin(HSSFSheet.RightMargin, (float)settings.getSection().getMarginRight().getValue() / 1440.0);
        sheet.setMargin(HSSFSheet.BottomMargin, (float)settings.getSection().getMarginBottom().getValue() / 1440.0);

        HSSFPrintSetup pr = sheet.getPrintSetup();
        // Landscape, fit and scale are applied only when the section marks them as set. Paper size
        // is always chosen from the section's paper width and height.
        if (section.getLandscape().isSet())
            pr.setLandscape(section.getLandscape().getValue());
        pr.setPaperSize((short)XlsPaperPrinter.getPaperSize(section.getPaperWidth().getValue(), section.getPaperHeight().getValue()));
        if (section.getFitToPage().isSet()) {
            // Fit-to-page turns on autobreaks and the sheet's fit flag; the page counts for width
            // and height are set only when given.
            sheet.setAutobreaks(true);
            sheet.setFitToPage(true);
            if (section.getFitToWidth().isSet())
                pr.setFitWidth((short)section.getFitToWidth().getValue());
            if (section.getFitToHeight().isSet())
                pr.setFitHeight((short)section.getFitToHeight().getValue());
        }
        if (section.getScale().isSet())
            pr.setScale((short)section.getScale().getValue());

        if (section.getHeight().isSet())
            sheet.setDefaultRowHeight((short)section.getHeight().getValue());

        // Twips become POI width units (1/256 of a character) at 12 characters per inch, so 1440
        // twips gives 1440*12*256/1440 = 3072. With no section columns, only column 0 is sized,
        // from the header's text width.
        if (section.getColCount() == 0)
            sheet.setColumnWidth((short)0, (short)((settings.getSection().getTextWidth() * 12 * 256) / 1440));
        else
            for (int i = 0; i < section.getColCount(); i++)
                sheet.setColumnWidth((short)i, (short)((section.getColWidth(i).getWidth() * 12 * 256) / 1440));

        // Header index 0 feeds the sheet header and index 4 the sheet footer.
        setHeaderFooter(section.getHeader(0), sheet.getHeader());
        setHeaderFooter(section.getHeader(4), sheet.getFooter());
    }

    // delete the Excel '\n' inserted for nested tables due to retaining Word paragraph breaks - for the table itself. Each nested table is a dump
    // of properties, not the insides of a table.
    public void writeTable(ElementTable tableElement) throws IOException, OutputLimitationException {
        // A paragraph row still open above a top-level table has its text flushed and rowIndex
        // advanced, so the table's first row lands below it. The delete is needed because
        // flushText leaves the buffer alone for formula and numeric cells.
        if (afterPara && (tableDepth == 0)) {   // be sure row break after last section text
            if (pendingText.length() > 0) {
                flushText();
                pendingText.delete(0, pendingText.length());
            }
            rowIndex++;
        }
        tableDepth++;
        // Once initRowWidths has run, later tables can only add columns. For example, with
        // columnsSized 3 and a first row of 5 cells, columns 3 and 4 take those cells' widths
        // (twips*3072/1440) and columnsSized becomes 5.
        if (rowWidthsSet && (tableElement.getNumRows() > 0)) {
            ElementRow row = tableElement.getRow(0);
            if (row != null) {
                short cc = (short)row.getNumCells();
                if (cc > columnsSized) {
                    for (int iCol = columnsSized; iCol < cc; iCol++) {
                        ElementCell cell = row.getCell(iCol);
                        sheet.setColumnWidth((short)iCol, (short)(cell.getProps().getWidthTwips() * 3072 / 1440));
                    }
                    columnsSized = cc;
                }
            }
        }
    }

    public void writeTableEnd(ElementTableEnd tableEndElement) throws IOException {
        // afterPara is cleared because the last writeRowEnd already advanced rowIndex, so the next
        // paragraph writes at rowIndex directly.
        tableDepth--;
        afterPara = false;
        // When an inner table ends inside an outer one, the trailing newlines its rows added are
        // stripped so the cell text doesn't end in blank lines.
        if (tableDepth > 0)
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\n'))
                pendingText.deleteCharAt(pendingText.length() - 1);
    }

    public void writeRow(ElementRow rowElement) throws IOException {
        // only do formatting for depth 1 - inner tables are text
        if (tableDepth == 1) {
            // Only top-level rows create a POI row. The height comes from getRowHeight, given the
            // sheet's default and whether the template version is 9; a result of 0 or less keeps
            // the default.
            poiRow = sheet.createRow(rowIndex);
            int height = XlsxOutputBuilder.getRowHeight(rowElement, sheet.getDefaultRowHeight(), settings.getTemplateVersion() == 9);
            if (height > 0) {
                poiRow.setHeight((short)height);
            }

            // colIndex starts at the row's cellsBefore count, leaving that many leading columns
            // empty.
            colIndex = (short)rowElement.getProps().getCellsBefore();
        }
    }

    public void writeRowEnd(ElementRowEnd rowEndElement) throws IOException {
        // The first top-level row to end triggers initRowWidths, before rowIndex advances, so the
        // rows above it can be merged.
        if (tableDepth == 1) {
            if (!rowWidthsSet)
                initRowWidths(rowEndElement);
            rowIndex += 1;
            colIndex = 0;
        }
        else {
            // A nested row becomes one text line: trailing tab characters are removed and a
            // newline ends it.
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\t'))
                pendingText.deleteCharAt(pendingText.length() - 1);
            pendingText.append("\n");
        }
        afterPara = false;
    }

    // called at the end of the first top level table row to set up all the column widths and merge info.
    private void initRowWidths(ElementRowEnd rowEndElement) {
        // rowIndex still points at this first table row here, so the closing loop merges rows 0 to
        // rowIndex-1 (the paragraph rows written earlier on this sheet) across all columnCount
        // columns. writePara could not merge them while columnCount was 1.
        rowWidthsSet = true;
        columnsSized = columnCount = (short)rowEndElement.getRow().getNumCells();

        // Widths come from the table's cell-width array when it has entries. Otherwise, if the
        // section defines no columns, they come from each cell of this row; otherwise
        // writeCustom's section widths stay.
        int widths[] = getTable().getProps().getCellWidths();
        if ((widths != null) && (widths.length > 0)) {
            for (int i = 0; i < widths.length; i++)
                sheet.setColumnWidth((short)i, (short)(widths[i] * 3072 / 1440));   // convert from twips (1440 = 1in)
        }
        else if (currentSection.getColCount() == 0) {
            for (int i = 0; i < columnCount; i++) {
                ElementCell cell = rowEndElement.getRow().getCell(i);
                sheet.setColumnWidth((short)i, (short)(cell.getProps().getWidthTwips() * 3072 / 1440));   // convert from twips (1440 = 1in)
            }
        }

        // set merged columns
        for (int i = 0; i < rowIndex; i++)
            sheet.addMergedRegion(new Region(i, (short)0, i, (short)(columnCount - 1)));
    }

    public void writeCell(ElementCell cellElement) throws IOException, OutputLimitationException {
        // skip vertically merged child cells
        if (cellElement.isChildVertMerged())
            return;
        // Child cells of a vertical merge return before this point, so no POI cell is made for
        // them here; writeCellEnd styles their positions instead.
        currentCell = cellElement;
        // only do formatting for depth 1 - inner tables are text
        if (tableDepth == 1) {
            // Only top-level cells get a POI cell. Nested cells only set startOfPara, and their
            // text joins the outer cell's buffer.
            poiCell = poiRow.createCell(colIndex);
				
            if (cellElement.getFormula() != null)
            {
                String formula = cellElement.getFormula();
                int idx;
                // A prefixed formula is stored as text. For example, "[x]!A1+B1" becomes the
                // string "=A1+B1". pendingText is replaced with that string, so writeCellEnd
                // flushes the same text, since parseNumber rejects '='.
                if ((formula.trim().startsWith("[")) && ((idx = formula.indexOf("]!")) != -1))   // remove the [..]! prefix
                {
                    formula = formula.substring(idx + 2);
                    poiCell.setCellType(HSSFCell.CELL_TYPE_STRING);
                    pendingText.delete(0, pendingText.length());   // wipe out any prior \n so we do not break rows
                    pendingText.append('=').append(formula);
                    SpreadsheetHelper.setCellText(poiCell, pendingText.toString());
                    formula = null;    // do not treat as a forumla
                }
				
                // Any other formula goes to POI as given. A failure to set it is rethrown as
                // OutputLimitationException carrying code 2 and the formula.
                if (formula != null)
                    try
                    {
                        poiCell.setCellType(HSSFCell.CELL_TYPE_FORMULA);
                        poiCell.setCellFormula(formula);
                    }
                    catch (Exception ex)
                    {
                        throw new net.evsavo.format.OutputLimitationException(2, formula, ex);
                    }
            }
            else if (cellElement.getValue() == null)
            {
                // With no formula and no value, the cell is blank when its body holds only
                // paragraph, char, break and absolute-position elements; any other element makes
                // it a string cell.
                boolean blankCell = true;
                for (Element e : (LinkedList<Element>) cellElement.getBody())
                    if (!(e instanceof ElementPara) && !(e instanceof ElementChar) && !(e instanceof ElementBreak) && !(e instanceof ElementAbsPosition))
                    {
                        blankCell = false;
                        break;
                    }
				
                if (blankCell)
                    poiCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
                else
                    poiCell.setCellType(HSSFCell.CELL_TYPE_STRING);
            }
            else if (cellElement.getValue() instanceof Date)
            {
                // Date and Number values are stored as numbers here. flushText and writePara then
                // skip numeric cells, so later text cannot overwrite them.
                poiCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                poiCell.setCellValue((Date)cellElement.getValue());
            }
            else if (cellElement.getValue() instanceof Number)
            {
                poiCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
                poiCell.setCellValue(((Number)cellElement.getValue()).doubleValue());
            }

            // The style is made after the cell type is set, because createCellStyle applies a
            // number format only to non-string cells.
            HSSFCellStyle poiCellStyle = createCellStyle(cellElement);
            poiCell.setCellStyle(poiCellStyle);
            // The first cell of a vertical merge covers rows and columns. For example, rowIndex 4,
            // colIndex 2, 3 rows and 2 columns merge rows 4–6 and columns 2–3. Otherwise a
            // horizontal width above 1 merges within this row only.
            if (cellElement.isFirstVertMerged())
                sheet.addMergedRegion(new Region(rowIndex, colIndex, rowIndex + cellElement.getNumVertMerged() - 1, (short)(colIndex + cellElement.getNumHorzMerge() - 1)));
            else if (cellElement.getNumHorzMerge() > 1)
                sheet.addMergedRegion(new Region(rowIndex, colIndex, rowIndex, (short)(colIndex + cellElement.getNumHorzMerge() - 1)));
        }
        // Reset for every cell, nested ones included, so the cell's first paragraph adds no
        // leading newline.
        startOfPara = true;
    }
    /**
     * Builds a POI style from the cell's properties and the workbook's cell format. It reads
     * poiCell's type, so poiCell must be the cell being styled. In this class -1 means "no color"
     * for fill and border colors.
     */
    private HSSFCellStyle createCellStyle(ElementCell cellElement)
    {
        // Alignment codes 'c', 'j', 'l' and 'r' are mapped; any other code keeps general
        // alignment. The vertical codes below default to bottom in the same way.
        int alignment = HSSFCellStyle.ALIGN_GENERAL;
        switch (cellElement.getProps().getAlignment().getValue())
        {
            case 'c':
                alignment = HSSFCellStyle.ALIGN_CENTER;
                break;
            case 'j':
                alignment = HSSFCellStyle.ALIGN_JUSTIFY;
                break;
            case 'l':
                alignment = HSSFCellStyle.ALIGN_LEFT;
                break;
            case 'r':
                alignment = HSSFCellStyle.ALIGN_RIGHT;
                break;
        }

        int verticalAlignment = HSSFCellStyle.VERTICAL_BOTTOM;
        switch (cellElement.getProps().getVerticalAlignment().getValue())
        {
            case 'c':
                verticalAlignment = HSSFCellStyle.VERTICAL_CENTER;
                break;
            case 'j':
                verticalAlignment = HSSFCellStyle.VERTICAL_JUSTIFY;
                break;
            case 't':
                verticalAlignment = HSSFCellStyle.VERTICAL_TOP;
                break;
        }

        short foregroundColor = -1;
        short backgroundColor = -1;
        HSSFFont font = null;
        // When no cell format is found, the fill colors stay -1 and font stays null.
        XlsCellFormat cf = settings.getWorkbook().getCellFormat(cellElement.getProps().getCellStyle().getValue());
        if (cf != null)
        {
            if (cf.getFill().isSet())
            {
                // The fill's back color feeds backgroundColor and its fill color feeds
                // foregroundColor, each only when the color is in use and not automatic.
                DocumentColor bColor = settings.getWorkbook().getFill(cf.getFill().getValue()).getBackColor();
                if (bColor.isUseColor() && (!bColor.isAuto()))
                    backgroundColor = styles.getColorIndex(workbook, (byte) bColor.getRed(), (byte) bColor.getGreen(), (byte) bColor.getBlue());

                DocumentColor dm = settings.getWorkbook().getFill(cf.getFill().getValue()).getFillColor();
                if (dm.isUseColor() && (!dm.isAuto()))
                    foregroundColor = styles.getColorIndex(workbook, (byte) dm.getRed(), (byte) dm.getGreen(), (byte) dm.getBlue());
            }
            if (cf.getFont().isSet())
            {
                XlsFont f = settings.getWorkbook().getFont(cf.getFont().getValue());
                // The font color index stays 0 when the font has no color. Bold and underline pick
                // POI's weight and single or no underline, and the size is multiplied by 10.
                short color = 0;
                if (f.getColor().isSet())
                {
                    DocumentColor c = f.getColor().getValue();
                    color = styles.getColorIndex(workbook, (byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue());
                }
                font = XlsStyles.getFont(workbook, (f.getBold().getValue() ? HSSFFont.BOLDWEIGHT_BOLD : HSSFFont.BOLDWEIGHT_NORMAL), color, (short)(f.getSize().getValue() * 10),
                                  f.getFont().getName(), false, false, HSSFFont.SS_NONE, (f.getUnderline().getValue() ? HSSFFont.U_SINGLE : HSSFFont.U_NONE));
            }
        }

        short dataFormat = -1;
        // A number format applies only to non-string cells; string cells keep -1.
        if (cellElement.getProps().getNumFormat().isSet() && (poiCell.getCellType() != HSSFCell.CELL_TYPE_STRING))
        {
            String format = settings.getWorkbook().getNumFormat(cellElement.getProps().getNumFormat().getValue());

            dataFormat = this.dataFormat.getFormat(format);
            // Worked remapping: 55–58 become 5–8, 91–94 become 4–7, and 164 becomes 14. The 164
            // check must come before the clamp below, which would otherwise turn it into 0. Any
            // other index above 49, e.g. 100, becomes 0.
            if ((55 <= dataFormat) && (dataFormat <= 58))	        // fix up some special dates bounds
                dataFormat -= 50;
            if ((91 <= dataFormat) && (dataFormat <= 94))	        // fix up some special dates bounds
                dataFormat -= 87;
            if (dataFormat == 164)	                                // use the built in date format instead
                dataFormat = 14;

            if (dataFormat > 49)
                dataFormat = 0;                   // built in is at most 49
        }

        // Background patterns 1–14 map to POI fills; several also call TraceException.trace() but
        // still choose a fill.
        int fillPattern;
        switch (cellElement.getProps().getBackground().getBackPattern())
        {
            case 1:
                fillPattern = HSSFCellStyle.THIN_HORZ_BANDS;
                break;
            case 2:
                fillPattern = HSSFCellStyle.THIN_VERT_BANDS;
                break;
            case 3:
                TraceException.trace();
                fillPattern = HSSFCellStyle.THIN_FORWARD_DIAG;
                break;
            case 4:
                fillPattern = HSSFCellStyle.THIN_BACKWARD_DIAG;
                break;
            case 5:
            case 6:
                fillPattern = HSSFCellStyle.SQUARES;
                break;
            case 7:
                fillPattern = HSSFCellStyle.THICK_HORZ_BANDS;
                break;
            case 8:
                TraceException.trace();
                fillPattern = HSSFCellStyle.THIN_VERT_BANDS;
                break;
            case 9:
                TraceException.trace();
                fillPattern = HSSFCellStyle.THICK_FORWARD_DIAG;
                break;
            case 10:
                TraceException.trace();
                fillPattern = HSSFCellStyle.THICK_BACKWARD_DIAG;
                break;
            case 11:
            case 12:
                TraceException.trace();
                fillPattern = HSSFCellStyle.SQUARES;
                break;
            case 13:
                TraceException.trace();
                fillPattern = HSSFCellStyle.BIG_SPOTS;
                break;
            case 14:
                TraceException.trace();
                fillPattern = HSSFCellStyle.BIG_SPOTS;
                break;
            default:
                // Pattern 0 and unlisted values get no fill, unless a fill color was found, in
                // which case the fill is solid foreground.
                fillPattern = (backgroundColor == -1 && foregroundColor == -1 ? HSSFCellStyle.NO_FILL : HSSFCellStyle.SOLID_FOREGROUND);
                break; // 0 - normaly store as auto (black), but if bgcolor set, fill with that color
        }

        // Each side's border style and color come from borderStyle and borderColor; the remaining
        // arguments are fixed values.
        return styles.getCellStyle(workbook, (short)alignment, borderStyle(cellElement.getProps().getLeftBorder()), borderStyle(cellElement.getProps().getTopBorder()), borderStyle(cellElement.getProps().getRightBorder()),
                borderStyle(cellElement.getProps().getBottomBorder()), borderColor(cellElement.getProps().getLeftBorder()), borderColor(cellElement.getProps().getTopBorder()),
                borderColor(cellElement.getProps().getRightBorder()), borderColor(cellElement.getProps().getBottomBorder()), foregroundColor, backgroundColor, (short)fillPattern, font, false,
                (short)0, false, (short)0, (short)verticalAlignment, true, dataFormat);
    }
    private short borderColor(Border border)
    {
        DocumentColor c = border.getColor();
        // A border that doesn't use a color returns -1.
        if (!c.isUseColor())
            return -1;
        return styles.getColorIndex(workbook, (byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue());
    }

    private short borderStyle(Border border)
    {
        // Type 0 means no border. Otherwise the width picks the style: 20 or less is thin, 80 or
        // more is thick, and anything between (e.g. 40) is medium.
        if (border.getType() == 0)
            return 0;

        if (border.getRtfWidth() <= 20)
            return HSSFCellStyle.BORDER_THIN;
        if (border.getRtfWidth() >= 80)
            return HSSFCellStyle.BORDER_THICK;
        return HSSFCellStyle.BORDER_MEDIUM;
    }

    public void writeCellEnd(ElementCellEnd cellEndElement) throws IOException, OutputLimitationException {
        // only do formatting for depth 1 - inner tables are text
        if (tableDepth == 1) {
            // The delete follows flushText because flushText leaves the buffer for formula and
            // numeric cells; without it, that text would spill into the next cell.
            if (pendingText.length() > 0) {   // only when cell has real content do we set a cell
                flushText();
                pendingText.delete(0, pendingText.length());
            }

            // Every cell must span at least one column, otherwise colIndex would not advance.
            AssertException._assert(cellEndElement.getCell().getNumHorzMerge() > 0);
            ElementCell cell = cellEndElement.getCell();
            // writeCell made no cell for a vertical-merge child. When the merge parent has a cell
            // style, each covered column in this row gets a cell styled from this child's
            // properties, so borders and fill show across the merged area.
            if (cell.isChildVertMerged()) {
                if (cell.getVertMergeParent().getProps().getCellStyle().isSet()) {
                    for (short iMerged = colIndex; iMerged < colIndex + cell.getNumHorzMerge(); iMerged++) {
                        poiCell = poiRow.createCell(iMerged);
                        HSSFCellStyle poiCellStyle = createCellStyle(cell);
                        poiCell.setCellStyle(poiCellStyle);
                    }
                }
            }
            else if (cell.getNumHorzMerge() > 1) {
                if (cell.getProps().getCellStyle().isSet()) {
                    // writeCell already made the first column's cell, so only the covered columns
                    // after it are created. For example, colIndex 2 with span 3 styles columns 3
                    // and 4.
                    for (short iMerged = (short)(colIndex + 1); iMerged < colIndex + cell.getNumHorzMerge(); iMerged++) {
                        poiCell = poiRow.createCell(iMerged);
                        HSSFCellStyle poiCellStyle = createCellStyle(cell);
                        poiCell.setCellStyle(poiCellStyle);
                    }
                }
            }
            // Advances past the merged span, e.g. from 2 to 5 for a span of 3.
            colIndex += cellEndElement.getCell().getNumHorzMerge();
        }
        else
            pendingText.append("  ");
        // In nested tables each cell ends with two spaces, separating cell texts on the row's
        // line. afterPara is cleared in both cases.
        afterPara = false;
    }

    public void writeEoln(ElementEoln eoln) throws IOException {
        // Only break type 1 adds a newline; other values are ignored. This check does not look at
        // textEnabled.
        if (eoln.getBreak() == 1) {
            pendingText.append("\n");
        }
    }

    public void writePara(ElementPara paragraph, ElementChar chr) throws IOException, OutputLimitationException {
        currentPara = paragraph;

        // Inside a table, a paragraph only adds "\n" before the cell's second and later
        // paragraphs.
        if (tableDepth > 0) {     // cell paragraphs are separated by \n
			// poiCell is the top-level cell here; formula and numeric cells take no paragraph
			// breaks.
			int cellType = poiCell.getCellType();
			if ((cellType == HSSFCell.CELL_TYPE_FORMULA) || (cellType == HSSFCell.CELL_TYPE_NUMERIC))
				return;
			if (!startOfPara)		// no line break before the first paragraph of a cell
            	pendingText.append("\n");
            startOfPara = false;
        }
        else {
            // At top level each paragraph gets its own row, and an open paragraph row is flushed
            // first. For example, two opening paragraphs land on rows 0 and 1. A paragraph right
            // after a table uses rowIndex as writeRowEnd left it.
            if (afterPara) {
                if (pendingText.length() > 0) {
                    flushText();
                    // A fresh buffer drops any text flushText kept for a formula or numeric cell.
                    pendingText = new StringBuffer();
                }
                rowIndex += 1;
            }
            poiRow = sheet.createRow(rowIndex);
            poiCell = poiRow.createCell((short)0);
            colIndex = 0;
            // Once columnCount is known, the paragraph row is merged across it, e.g. columns 0–3
            // for 4 columns.
            if (columnCount > 1)
                sheet.addMergedRegion(new Region(rowIndex, (short)0, rowIndex, (short)(columnCount - 1)));
            afterPara = true;
        }
    }

    /**
     * Writes pendingText into poiCell and clears the buffer. Formula and numeric cells are left
     * untouched, and so is the buffer.
     */
    private void flushText() throws OutputLimitationException
    {
		int cellType = poiCell.getCellType();
		if ((cellType == HSSFCell.CELL_TYPE_FORMULA) || (cellType == HSSFCell.CELL_TYPE_NUMERIC))
			return;

        String text = pendingText.toString();
        if (pendingText.length() > 0)
            pendingText.delete(0, pendingText.length());
        // Empty text makes the cell blank. Text that parses as a number is stored as a numeric
        // value; anything else becomes cell text through SpreadsheetHelper.
        if (text.length() == 0)
            poiCell.setCellType(HSSFCell.CELL_TYPE_BLANK);
         else
        {
            Double num = parseNumber(text);
            if (num != null)
            {
                poiCell.setCellValue(num);
                poiCell.setCellType(HSSFCell.CELL_TYPE_NUMERIC);
            }
            else
                SpreadsheetHelper.setCellText(poiCell, text);
        }
    }

    /**
     * Accepts only strings made of digits, '.' and '-' that Double.valueOf can also parse. "12.5"
     * gives 12.5 and "-3" gives -3.0, while "1-2" passes the character check but fails parsing and
     * gives null. Commas, spaces, '+' or exponents keep the text as a string.
     */
    private static Double parseNumber(String text) {
        for (int i = 0; i < text.length(); i++)
          if (!Character.isDigit(text.charAt(i)) && (text.charAt(i) != '.') && (text.charAt(i) != '-'))
            return null;
        try {
          return Double.valueOf(text);
        }
        catch (Exception ex) {
          return null;
        }
    }

    public void writeBreak(ElementBreak brk) throws IOException {
        // Only break type 1 adds a page break, placed at rowIndex + 1.
        if (brk.getBreak() == 1)
            sheet.setRowBreak(rowIndex + 1);
    }

    /**
     * A tab becomes two spaces.
     */
    public void writeTab(ElementTab tab) throws IOException {
        if (textEnabled)
            pendingText.append("  ");
    }

    public void writeText(ElementText text) throws IOException {
        if (textEnabled)
            pendingText.append(text.getText());
    }

    /**
     * Leftover text, such as the last paragraph row's, is written first. The workbook is then
     * written to the stream and flushed; the stream is not closed here.
     */
    public void endDocument() throws IOException, OutputLimitationException {
        if (pendingText.length() > 0) {
            flushText();
        }

        workbook.write(output);
        output.flush();
    }
}
