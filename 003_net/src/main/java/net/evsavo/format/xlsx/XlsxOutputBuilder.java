/*
 * Turns a document element tree into an XLSX package held in memory until the end. The base class
 * calls the visit methods in document order. They fill XlsxSheet, XlsxRow and XlsxCell objects and
 * add every cell format to one shared XlsxStyles. Between calls they share a cursor: sheet, row,
 * xlsxCell, rowIndex, cellColumn and nestingLevel, plus the text gathered in pendingText and runs.
 * HeaderFooterText turns page headers into Excel's code string on its own. endDocument must come
 * last: it flushes any text still pending, then writes content types, relationships, workbook,
 * styles, each sheet with its drawing, the chart parts and the media into one ZipWriter.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.Hyperlink;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.excel.XlsCellFormat;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldNumPages;
import net.evsavo.document.element.field.ElementFieldPage;
import net.evsavo.document.element.field.ElementFieldPrintDate;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.ZipWriter;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.OpenXmlOutputBuilder;
import net.evsavo.format.OverrideContentType;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;
import net.evsavo.xmlreport.ProcessOpenXmlAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessReportAPI;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Convert the document to XLSX format. The document is walked as XlsOutputBuilder walks it: one
 * sheet per worksheet, one sheet row per top-level table row or stand-alone paragraph, nested
 * tables folded into the text of the enclosing cell. The sheets are kept in memory and
 * endDocument writes the package: workbook, styles and one part per worksheet, with the cell
 * strings inline.
 */
public class XlsxOutputBuilder extends OpenXmlOutputBuilder
{
    /**
     * Namespace URIs for the workbook, sheet and styles parts, for relationship attributes and for
     * relationship parts. CT_MAIN is only a content type prefix that writeContentTypes completes
     * with the part kind, for example "sheet.main+xml" or "worksheet+xml".
     */
    private static final String NS_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String NS_PACKAGE_RELS = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String CT_MAIN = "application/vnd.openxmlformats-officedocument.spreadsheetml.";
    /**
     * DrawingML namespaces used only in the drawing part of a sheet that holds pictures or charts,
     * and in its chart graphic frames.
     */
    private static final String NS_XDR = "http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing";
    private static final String NS_A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String NS_C = "http://schemas.openxmlformats.org/drawingml/2006/chart";

    /** Row height of a sheet whose worksheet sets none, in twips: 15 points, the default font's. */
    private static final short DEFAULT_ROW_HEIGHT = 300;

    /** Fill pattern codes (as XlsOutputBuilder maps them) to their SpreadsheetML names. */
    private static final String[] PATTERN_NAMES = {"none", "solid", "mediumGray", "darkGray", "lightGray",
            "darkHorizontal", "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal",
            "lightVertical", "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};
    /**
     * Indexed by the horzAlign code that buildCellStyle picks (1 left, 2 center, 3 right, 5
     * justify, 0 general); XlsxStyles.write looks the name up and leaves out the attribute for 0.
     */
    private static final String[] HORZ_NAMES = {"general", "left", "center", "right", "fill", "justify"};
    /**
     * Indexed by the vertAlign code of buildCellStyle: 0 top, 1 center, 2 bottom (the default for
     * any unmapped value), 3 justify.
     */
    private static final String[] VERT_NAMES = {"top", "center", "bottom", "justify"};
    /** Border style codes 1, 2 and 5 as borderStyle gives them. */
    private static final String[] BORDER_NAMES = {null, "thin", "medium", "dashed", "dotted", "thick"};

    /**
     * Kept so writeWorkbook can ask an OpenXML process whether a full recalculation on open is
     * requested.
     */
    private ProcessReportAPI process;
    /**
     * Numbers the media parts image1, image2 and so on across the whole document, not per sheet,
     * so names never collide between sheets.
     */
    private int imageCount = 0;

    /**
     * The worksheet being written; alignRowWidths checks its column count to decide whether the
     * first row's cell widths may replace the worksheet's own widths.
     */
    private ElementWorksheet worksheet;

    /** Every sheet of the document, in order; endDocument writes them out. */
    private ArrayList sheets = new ArrayList();
    /**
     * Shared by every sheet and written once as xl/styles.xml; cell style indexes stored in
     * XlsxCell.style point into its cellXfs list.
     */
    private XlsxStyles styles = new XlsxStyles();
    /**
     * The sheet now being filled. The constructor makes sure a worksheet element comes first, so
     * visitWorksheet sets this before any row or paragraph needs it.
     */
    private XlsxSheet sheet;
    /**
     * Handed to the ZipWriter in endDocument; it is flushed there but never closed.
     */
    private OutputStream output;
    /**
     * Set by the first top-level row end and never cleared, not even by visitWorksheet.
     */
    private boolean inAlignmentPass = false;

    /**
     * Both start at 1 until the first top-level row ends. rowCellCount sets how wide paragraph
     * rows are merged, and columnCount tracks the widest row whose column widths are set.
     */
    private int rowCellCount = 1, columnCount = 1;

    /**
     * The sheet row that the current top-level table row or stand-alone paragraph writes into.
     */
    private XlsxRow row;
    /**
     * 0-based index of the sheet row being written; reset to 0 for each sheet and advanced at each
     * top-level row end and before each new paragraph row.
     */
    private int rowIndex = 0;
    /**
     * The cell that pendingText is flushed into; nested table cells keep writing into the
     * enclosing top-level cell.
     */
    private XlsxCell xlsxCell;
    /**
     * 0-based column of the current top-level cell; visitRow starts it at the skipped leading
     * cells and visitCellEnd advances it by the cell's merge width.
     */
    private int cellColumn = 0;

    /**
     * Holds text of the current cell or paragraph row until it is flushed into xlsxCell.
     */
    private StringBuffer pendingText = new StringBuffer();
    /** The runs of pendingText: Object[] {start in pendingText, ElementChar} */
    private ArrayList runs = new ArrayList();
    /**
     * Cleared by the first paragraph of a cell, so only the second and later paragraphs add a
     * newline to the cell text.
     */
    private boolean startOfCell = true;
    /**
     * Table depth: 0 outside tables, 1 in a top-level table, higher in nested tables whose text
     * folds into the top-level cell.
     */
    private int nestingLevel = 0;
    /**
     * True while a paragraph row outside tables is open; the next paragraph, table or worksheet
     * must then flush its text (and for paragraphs and tables advance rowIndex) before starting
     * its own row.
     */
    private boolean inCellFormat = false;

    /**
     * Create the builder for the given document.
     *
     * @param file the document to write
     * @param output the stream the package is written to
     * @param process the processing options
     */
    public XlsxOutputBuilder(final Document file, OutputStream output, final ProcessReportAPI process) {
        // The process must be a ProcessReport, since the cast throws a ClassCastException for any
        // other ProcessReportAPI.
        super((ProcessReport) process, file, "xl", "xl/charts");
        // As in XlsOutputBuilder, a body that does not start with a worksheet gets a default one
        // in front, so later elements have a sheet to go into.
        docHeader = file.getHeader();
        this.output = output;
        this.process = process;

        // Unknown elements in front are skipped and only the first other element is checked.
        // previous() steps back over it so add() inserts the default worksheet right before it: a
        // body of [Unknown, Para] becomes [Unknown, Worksheet, Para].
        ListIterator iter = file.getBody().listIterator();
        while (iter.hasNext()) {
            Element inElement = (Element)iter.next();
            if (inElement instanceof ElementUnknown)
                continue;
            if (!(inElement instanceof ElementWorksheet)) {
                iter.previous();
                iter.add(new ElementWorksheet(file.getHeader().getSection(), "Sheet 1"));
            }
            break;
        }
    }

    /**
     * The height a sheet row gets for a table row, in twips, or 0 to leave the sheet's default.
     * Row heights are stored in twips, negative for an exact height. A row of an XLSX template
     * keeps the height it had in the template unless that is the default; a row of any other
     * template is only an "at least" height, so it counts only when it is above the default.
     *
     * @param row the table row
     * @param defaultRowHeight the sheet's default row height, in twips
     * @param xlsxTemplate true when the template was an XLSX workbook
     * @return the height in twips, or 0 for the default height
     */
    public static int getRowHeight(ElementRow row, int defaultRowHeight, boolean xlsxTemplate) {
        // A negative stored height is exact and always used: -400 gives 400. With a 300 default,
        // an XLSX template row of 300 gives 0 and one of 360 gives 360; a row from any other
        // template gives 0 at 250 and 450 at 450.
        int height = row.getProps().getHeight().getValue();
        if (height < 0)
            return -height;
        if (xlsxTemplate)
            return (height == defaultRowHeight) ? 0 : height;
        return (height > defaultRowHeight) ? height : 0;
    }

    /**
     * The text of a header or footer in the form Excel stores it: "&L" and the left part, then
     * "&C" and the centre part and "&R" and the right part when they hold anything. Paragraph
     * alignment and tabs pick the part, character runs give the font codes (&"font,style", &B,
     * &I, &U, &S, &X, &Y, size as &nn), page fields give &P and &N, date and time fields &D and
     * &T, and a literal & is doubled. This is the reverse of what XlsxReader reads.
     *
     * @param pageHeader the header or footer
     * @return the header text
     */
    public static String getHeaderFooterText(PageHeader pageHeader) {
        HeaderFooterText text = new HeaderFooterText();
        text.add(pageHeader.getBody());
        return text.toString();
    }

    /**
     * Builds the three parts of a header or footer text.
     */
    private static class HeaderFooterText {
        /**
         * Left, centre and right parts, chosen by partOf; toString joins them with the &L, &C and
         * &R codes.
         */
        private StringBuffer[] parts = {new StringBuffer(), new StringBuffer(), new StringBuffer()};
        /** The run that the next text takes its format from, per part. */
        private ElementChar[] pending = new ElementChar[3];
        /** The run whose codes were last written, per part. */
        private ElementChar[] written = new ElementChar[3];
        /**
         * Index of the part that text now goes to; set by each paragraph's alignment and moved by
         * tabs.
         */
        private int part = 0;
        /**
         * The latest character run seen, kept across part changes so that a tab carries the
         * current format into its new part.
         */
        private ElementChar run = null;
        /**
         * False after the first paragraph, so the first one adds no leading newline.
         */
        private boolean firstPara = true;

        /**
         * Walks the list in order and recurses into paragraph and generic field bodies. A run
         * element only records the format: its codes are written lazily by append when the first
         * text or field under it arrives.
         */
        void add(ElementList list) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                Element ele = (Element) it.next();
                if (ele instanceof ElementPara) {
                    // Each paragraph after the first starts a new line in all three parts.
                    if (!firstPara)
                        for (int ii = 0; ii < 3; ii++)
                            parts[ii].append('\n');
                    firstPara = false;
                    // The paragraph's alignment picks the part until a tab moves it, so a
                    // right-aligned paragraph fills the &R part.
                    part = partOf(((ElementPara) ele).getProps().getAlignment().getValue());
                    add(((ElementPara) ele).getElementBody());
                } else if (ele instanceof ElementChar) {
                    run = (ElementChar) ele;
                    pending[part] = run;
                } else if (ele instanceof ElementTab) {
                    // The tab's own alignment picks the new part, and the current run is made that
                    // part's pending format so the first text there gets the same codes.
                    part = partOf(((ElementTab) ele).getAlignment());
                    pending[part] = run;
                } else if (ele instanceof ElementFieldPage)
                    append("&P", false);
                else if (ele instanceof ElementFieldNumPages)
                    append("&N", false);
                else if (ele instanceof ElementFieldPrintDate) {
                    // An instruction containing "h:" is taken as a time and gives &T; any other
                    // instruction, or none, gives the date code &D.
                    String instr = ((ElementField) ele).getInstrText();
                    append((instr != null) && (instr.indexOf("h:") != -1) ? "&T" : "&D", false);
                } else if (ele instanceof ElementField)
                    add(((ElementField) ele).getElementBody());
                else if (ele instanceof ElementText)
                    append(((ElementText) ele).getText(), true);
            }
        }

        /**
         * 'c' gives 1 (centre), 'r' gives 2 (right), anything else, including 'l' and 'j', gives 0
         * (left).
         */
        private static int partOf(char alignment) {
            return (alignment == 'c') ? 1 : (alignment == 'r') ? 2 : 0;
        }

        /** Append text to the current part, after the codes of its run if they changed. */
        private void append(String text, boolean literal) {
            // Empty or null text writes nothing, so a run followed by no text leaves no codes
            // behind.
            if (text == null || text.length() == 0)
                return;
            StringBuffer target = parts[part];
            ElementChar cur = pending[part];
            ElementChar prev = written[part];
            // Runs are compared by identity to decide whether to check codes at all; the codes
            // written are then only the differences from the run last written in this part.
            if (cur != null && cur != prev) {
                String font = cur.getFont().getAscii().getValue();
                boolean bold = cur.getBoldByRegion(0).getValue();
                boolean italic = cur.getItalicByRegion(0).getValue();
                boolean fontChanged = (font != null) && (font.length() > 0)
                        && (prev == null || !font.equals(prev.getFont().getAscii().getValue()));
                if (fontChanged) {
                    // The style of the font code sets bold and italic at once.
                    target.append("&\"").append(font).append(',')
                            .append(bold ? (italic ? "Bold Italic" : "Bold") : (italic ? "Italic" : "Regular")).append('"');
                } else {
                    if (bold != (prev != null && prev.getBoldByRegion(0).getValue()))
                        target.append("&B");
                    if (italic != (prev != null && prev.getItalicByRegion(0).getValue()))
                        target.append("&I");
                }
                // Written whenever underline switches between on and off; the code follows the
                // current type, 2 giving &E and any other value &U.
                if ((cur.getUnderline().getType().getValue() != 0) != (prev != null && prev.getUnderline().getType().getValue() != 0))
                    target.append(cur.getUnderline().getType().getValue() == 2 ? "&E" : "&U");
                if ((cur.getStrikeThrough().getValue() != 0) != (prev != null && prev.getStrikeThrough().getValue() != 0))
                    target.append("&S");
                int vert = cur.getVertAlign().getValue();
                int prevVert = (prev == null) ? 0 : prev.getVertAlign().getValue();
                if (vert != prevVert) {
                    // &X and &Y toggle, so the old position is turned off first.
                    if (prevVert == 1)
                        target.append("&X");
                    else if (prevVert == 2)
                        target.append("&Y");
                    if (vert == 1)
                        target.append("&X");
                    else if (vert == 2)
                        target.append("&Y");
                }
                // Run sizes are in half-points: 21 gives 10 and "&10", 16 gives 8 and "&08"; sizes
                // over 99 are written as 99, and a zero size writes no code.
                int size = cur.getFontSizeByRegion(0).getValue() / 2;
                if (size > 0 && (prev == null || size != prev.getFontSizeByRegion(0).getValue() / 2))
                    target.append('&').append(size < 10 ? "0" + size : Integer.toString(Math.min(size, 99)));
                written[part] = cur;
            }
            // Field codes such as &P go in unchanged, while literal text has each '&' doubled so
            // it is not read as a code: "A&B" becomes "A&&B".
            if (!literal) {
                target.append(text);
                return;
            }
            for (int ii = 0; ii < text.length(); ii++) {
                char ch = text.charAt(ii);
                if (ch == '&')
                    target.append("&&");
                else
                    target.append(ch);
            }
        }

        @Override
        public String toString() {
            // Trailing newlines, left by empty last paragraphs or by paragraphs whose text went to
            // another part, are removed from every part before joining.
            for (int ii = 0; ii < 3; ii++)
                while (parts[ii].length() > 0 && parts[ii].charAt(parts[ii].length() - 1) == '\n')
                    parts[ii].deleteCharAt(parts[ii].length() - 1);
            // The result always starts with "&L", even when the left part is empty, so a header
            // with no text at all is exactly "&L"; XlsxSheet.write treats that as no header.
            StringBuffer result = new StringBuffer("&L").append(parts[0]);
            if (parts[1].length() > 0)
                result.append("&C").append(parts[1]);
            if (parts[2].length() > 0)
                result.append("&R").append(parts[2]);
            return result.toString();
        }
    }

    /**
     * Only elements at location 0 are accepted.
     */
    @Override
    public boolean acceptsElement(Element e) throws IOException, OutputLimitationException {
        return getContext().getState() == 0;
    }

    /**
     * Handle worksheet start: a new sheet with the page setup, column widths and header and
     * footer of the worksheet.
     */
    @Override
    public void visitWorksheet(final ElementWorksheet element) throws IOException
    {
        // Kept for alignRowWidths, which reads the worksheet's column count.
        worksheet = element;
        // A paragraph row still open on the previous sheet is written there before the new
        // sheet starts.
        if (inCellFormat && (pendingText.length() > 0)) {
            try {
                flushPendingText();
            } catch (OutputLimitationException e) {
                // visitWorksheet may only throw IOException, so a text length limit hit here is
                // wrapped in one.
                throw new IOException(e);
            }
        }
        // The new sheet starts at row 0 and column 0 with no paragraph row open. rowCellCount and
        // columnCount keep the values the first table set on an earlier sheet.
        inCellFormat = false;
        cellColumn = 0;
        rowIndex = 0;

        sheet = new XlsxSheet();
        sheets.add(sheet);
        // A missing name becomes "Sheet n", where n counts this sheet too (the third sheet gets
        // "Sheet 3"). Longer names are cut to 31 characters, Excel's sheet name limit. Duplicate
        // names are not changed.
        String name = element.getName();
        if ((name == null) || (name.length() == 0))
            name = "Sheet " + sheets.size();
        else if (name.length() > 31)
            name = name.substring(0, 31);
        sheet.name = name;

        // Margins come from the document header's section, not the worksheet, converted from twips
        // to inches: 1080 twips gives 0.75.
        ElementSection section = docHeader.getSection();
        sheet.margins = new double[] {section.getMarginLeft().getValue() / 1440.0, section.getMarginRight().getValue() / 1440.0,
                section.getMarginTop().getValue() / 1440.0, section.getMarginBottom().getValue() / 1440.0,
                section.getMarginHeader().getValue() / 1440.0, section.getMarginFooter().getValue() / 1440.0};

        // Properties that are not set leave the XlsxSheet defaults (null, 0, false or -1), so
        // XlsxSheet.write leaves out the matching attributes.
        if (element.getLandscape().isSet())
            sheet.landscape = Boolean.valueOf(element.getLandscape().getValue());
        // The paper size code comes from XlsxReader.closestPaperSize; XlsxSheet.write emits it
        // only when it is above 0.
        sheet.paperSize = XlsxReader.closestPaperSize(element.getPaperWidth().getValue(), element.getPaperHeight().getValue());
        // Fit width and height are only read when fit-to-page is set, so they never appear without
        // it.
        if (element.getFitToPage().isSet()) {
            sheet.fitToPage = element.getFitToPage().getValue();
            if (element.getFitToWidth().isSet())
                sheet.fitWidth = element.getFitToWidth().getValue();
            if (element.getFitToHeight().isSet())
                sheet.fitHeight = element.getFitToHeight().getValue();
        }
        if (element.getScale().isSet())
            sheet.scale = element.getScale().getValue();

        // The worksheet height is cast to short and kept in twips; customDefaultHeight makes
        // XlsxSheet.write mark it as a custom height.
        if (element.getHeight().isSet()) {
            sheet.defaultRowHeight = (short) element.getHeight().getValue();
            sheet.customDefaultHeight = true;
        }

        // Column widths are kept in 1/256 of a character, the unit of XlsOutputBuilder: 1440
        // twips give 3072.
        if (element.getNumCols() == 0)
            sheet.cols.put(Integer.valueOf(0), Integer.valueOf(docHeader.getSection().getTextWidth() * 12 * 256 / 1440));
        else {
            // With no worksheet columns, only column 0 got the section text width above. Otherwise
            // each column's twips become 1/256 characters through width*12*256/1440, so 720 twips
            // give 1536, written as width 6. Hidden columns are recorded by index for
            // XlsxSheet.write.
            for (int ii = 0; ii < element.getNumCols(); ii++) {
                sheet.cols.put(Integer.valueOf(ii), Integer.valueOf(element.getCol(ii).getWidth() * 12 * 256 / 1440));
                if ((element.getCol(ii).getType() & ElementWorksheet.COL_PROP_HIDDEN) != 0)
                    sheet.hiddenCols.add(Integer.valueOf(ii));
            }
        }

        // Header slot 0 feeds the sheet header and slot 4 the sheet footer.
        if (element.getHeader(0) != null)
            sheet.header = getHeaderFooterText(element.getHeader(0));
        if (element.getHeader(4) != null)
            sheet.footer = getHeaderFooterText(element.getHeader(4));
    }

    /**
     * Handle table start.
     */
    @Override
    public void visitTable(final ElementTable element) throws IOException, OutputLimitationException {
        // A paragraph row still open at top level is written and the row advanced, so the table
        // starts on a fresh row.
        if (inCellFormat && (nestingLevel == 0)) {
            // flushPendingText already empties the buffer for text cells; the extra delete also
            // drops text kept for a number or formula cell.
            if (pendingText.length() > 0) {
                flushPendingText();
                pendingText.delete(0, pendingText.length());
            }
            // The paragraph's row was created when it opened, so rowIndex moves past it even when
            // it had no text.
            rowIndex++;
        }

        nestingLevel++;

        // In the column-width pass, a table whose first row has more cells sets the widths of the
        // added columns.
        if (inAlignmentPass && (element.getNumRows() > 0)) {
            // Only columns beyond columnCount are set, and earlier widths stay. A first row of 5
            // cells after a width of 3 sets columns 3 and 4 to width*3072/1440 and raises
            // columnCount to 5. The check does not look at nestingLevel, so nested tables count
            // too.
            ElementRow first = element.getRow(0);
            if (first != null) {
                int rcc = first.getNumCells();
                if (rcc > columnCount) {
                    for (int ii = columnCount; ii < rcc; ii++) {
                        ElementCell c = first.getCell(ii);
                        sheet.cols.put(Integer.valueOf(ii), Integer.valueOf(c.getProps().getWidth().getWidthTwips() * 3072 / 1440));
                    }
                    columnCount = rcc;
                }
            }
        }
    }

    /**
     * Handle table end. Leaving a nested table drops its trailing newlines.
     */
    @Override
    public void visitTableEnd(final ElementTableEnd element) throws IOException {
        // Clearing inCellFormat means a paragraph after the table opens its row at the current
        // rowIndex, which the last row end already moved past the table.
        nestingLevel--;
        inCellFormat = false;
        // Each nested row end appended a newline; dropping them at the nested table's end keeps
        // the cell text from ending in blank lines: "x  y  \n" becomes "x  y  ".
        if (nestingLevel > 0) {
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\n'))
                pendingText.deleteCharAt(pendingText.length() - 1);
        }
    }

    /**
     * Start new row. Only top-level rows create sheet rows.
     */
    @Override
    public void visitRow(final ElementRow element) throws IOException {
        if (nestingLevel == 1) {
            // createRow replaces any row already stored at this index.
            row = sheet.createRow(rowIndex);
            // Only a document built from an XLSX template keeps heights equal to the sheet
            // default; see getRowHeight.
            int rowHeight = getRowHeight(element, sheet.defaultRowHeight, docHeader.getTemplateFormat() == ProcessReport.TEMPLATE_TYPE_XLSX);
            if (rowHeight > 0)
                row.height = rowHeight;
            // Skipped leading cells leave their columns empty.
            cellColumn = element.getProps().getCellsBefore();
        }
    }

    /**
     * Finish the current row. The first top level row also sets the column widths.
     */
    @Override
    public void visitRowEnd(final ElementRowEnd element) throws IOException {
        // Only the first top-level row end of the whole document runs alignRowWidths, because
        // inAlignmentPass is never reset.
        if ((nestingLevel == 1) && !inAlignmentPass)
            alignRowWidths(element);

        if (nestingLevel == 1) {
            // The next top-level row goes to the next sheet row, starting again at column 0
            // (visitRow then applies skipped cells).
            rowIndex++;
            cellColumn = 0;
        }
        else {
            // Nested rows lose their trailing tabs and are kept apart by one newline each.
            while ((pendingText.length() > 0) && (pendingText.charAt(pendingText.length() - 1) == '\t'))
                pendingText.deleteCharAt(pendingText.length() - 1);
            // The newline separates nested rows inside the top-level cell's text; visitTableEnd
            // later removes the last one.
            pendingText.append("\n");
        }
        // Ends any open paragraph row, so the next paragraph opens a new row without flushing
        // again.
        inCellFormat = false;
    }

    /**
     * Alignment pass - set the column widths from the given row and merge the rows written so far
     * across its cells.
     */
    private void alignRowWidths(final ElementRowEnd element) {
        inAlignmentPass = true;
        // Both counts become the width of this row: later paragraph rows merge across rowCellCount
        // columns, and visitTable compares wider tables against columnCount.
        rowCellCount = columnCount = element.getRow().getNumCells();

        // Column widths come from the table's auto widths when it has columns. Otherwise they come
        // from this row's cells, but only when the worksheet defines no columns; in any other case
        // the worksheet widths set in visitWorksheet stay.
        if (currentTable().getNumColumns() > 0) {
            for (int ii = 0; ii < currentTable().getNumColumns(); ii++)
                sheet.cols.put(Integer.valueOf(ii), Integer.valueOf(currentTable().getColumnAutoWidth(ii).getColumnWidth() * 3072 / 1440));
        }
        else if (worksheet.getNumCols() == 0) {
            for (int ii = 0; ii < rowCellCount; ii++) {
                ElementCell c = element.getRow().getCell(ii);
                sheet.cols.put(Integer.valueOf(ii), Integer.valueOf(c.getProps().getWidth().getWidthTwips() * 3072 / 1440));
            }
        }

        // rowIndex is still this row's index here, so only the paragraph rows above it are merged.
        // With rowIndex 2 and 4 cells this adds A1:D1 and A2:D2; a single-cell row adds nothing.
        for (int ii = 0; ii < rowIndex; ii++)
            sheet.addMergedRegion(ii, 0, ii, rowCellCount - 1);
    }

    /**
     * Generate table cell: its value or formula, its style and its merged region.
     */
    @Override
    public void visitCell(final ElementCell element) throws IOException, OutputLimitationException
    {
        // if it is a child vert merge, covered by parent
        if (element.isChildVertMerged())
            return;

        // Only top-level cells create sheet cells; nested cells just reset startOfCell below, and
        // their text joins the enclosing cell.
        if (nestingLevel == 1) {
            xlsxCell = row.newCell(cellColumn);
            // Run offsets recorded by visitChar then count from the start of this cell's text.
            runs.clear();
            if (element.getFormula() != null) {
                String formulaStr = element.getFormula();
                // A formula of the form "[x]!A1" refers to another workbook; it becomes the text
                // "=A1" instead of a formula. pendingText is left holding that text.
                if (formulaStr.trim().startsWith("[")) {
                    // Requires "]!" together: "[1]!A1" becomes the text "=A1" and no formula is
                    // kept. At cell end flushPendingText writes the buffer again, along with any
                    // text the cell body added; the leading '=' keeps it from being parsed as a
                    // number.
                    int pos = formulaStr.indexOf("]!");
                    if (pos != -1) {
                        formulaStr = formulaStr.substring(pos + 2);
                        xlsxCell.type = 1;
                        pendingText.delete(0, pendingText.length());
                        pendingText.append('=').append(formulaStr);
                        xlsxCell.setText(pendingText.toString());
                        formulaStr = null;
                    }
                }

                // A leading '=' is removed because the SpreadsheetML f element holds the formula
                // without it: "=SUM(A1:A3)" is stored as "SUM(A1:A3)".
                if (formulaStr != null) {
                    xlsxCell.type = 2;
                    xlsxCell.formula = formulaStr.startsWith("=") ? formulaStr.substring(1) : formulaStr;
                }
            }
            else if (element.getValue() == null) {
                // A body of only paragraphs, characters, breaks and absolute positions leaves the
                // cell blank until its text comes; anything else makes it a text cell.
                boolean bInline = true;
                // The resulting type mainly matters to buildCellStyle: a cell with a nested table
                // or other non-inline content is type 1 (text), so its number format is not
                // applied. flushPendingText later decides the final type from the text.
                for (Iterator iter1 = element.getBody().iterator(); iter1.hasNext();) {
                    Element e = (Element)iter1.next();
                    if ((!(e instanceof ElementPara)) && (!(e instanceof ElementChar)) && (!(e instanceof ElementBreak)) && (!(e instanceof ElementAbsPosition))) {
                        bInline = false;
                        break;
                    }
                }
                xlsxCell.type = bInline ? 3 : 1;
            }
            else if (element.getValue() instanceof Date) {
                // Dates are stored as Excel serial numbers through POI's DateUtil; the date flag
                // lets buildCellStyle pick the built-in date format 14 when the cell sets none.
                xlsxCell.type = 0;
                xlsxCell.number = DateUtil.getExcelDate((Date)element.getValue());
                xlsxCell.date = true;
            }
            else if (element.getValue() instanceof Number) {
                xlsxCell.type = 0;
                xlsxCell.number = ((Number)element.getValue()).doubleValue();
            }

            // After the cell type is set, because the number format depends on it.
            xlsxCell.style = buildCellStyle(element);

            // A vertical merge spans getNumVertMerged rows and getNumHorzMerge columns: a cell at
            // row 2, column 1 merging 3 rows and 2 columns adds B3:C5.
            if (element.isFirstVertMerged())
                sheet.addMergedRegion(rowIndex, cellColumn, rowIndex + element.getNumVertMerged() - 1, cellColumn + element.getNumHorzMerge() - 1);
            else if (element.getNumHorzMerge() > 1)
                sheet.addMergedRegion(rowIndex, cellColumn, rowIndex, cellColumn + element.getNumHorzMerge() - 1);
            // Links are stored as (A1 name, Hyperlink). Their position in the list fixes the
            // relationship id rId(position + 2), because rId1 is kept for the drawing.
            if (element.getHyperlink() != null)
                sheet.links.add(new Object[] {cellRef(rowIndex, cellColumn), element.getHyperlink()});
        }

        // The first paragraph of the cell then adds no leading newline.
        startOfCell = true;
    }

    /**
     * The style index of a cell: alignment, borders and number format of the cell, fill and
     * font of the workbook cell format it names. xlsxCell must be the cell being styled.
     */
    private int buildCellStyle(final ElementCell element) {
        // Alignment characters map onto HORZ_NAMES: 'l' 1, 'c' 2, 'r' 3, 'j' 5, and any other
        // value 0 (general).
        int horzAlign;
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
                horzAlign = 0;
        }

        // 't' 0, 'c' 1, 'j' 3; anything else, including bottom, maps to 2 (bottom).
        int vertAlign;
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

        // Colours are ARGB strings; null means not set or automatic, so no colour element is
        // written.
        String backColor = null;
        String foreColor = null;
        int font = 0;
        // Fill and font come from the workbook cell format named by the cell. Without one there
        // is no fill and the default font.
        XlsCellFormat format = element.getProps().getCellStyle().isSet()
                ? docHeader.getWorkbook().getCellFormat(element.getProps().getCellStyle().getValue()) : null;
        if (format != null) {
            if (format.getFill().isSet()) {
                // The fill's background colour and its pattern colour are read separately; an
                // automatic colour is treated as unset.
                ColorProperty back = docHeader.getWorkbook().getFill(format.getFill().getValue()).getColorBackground();
                if (back.isSet() && !back.getRgbProperty().isAuto())
                    backColor = argb(back.getRed(), back.getGreen(), back.getBlue());
                ColorProperty fore = docHeader.getWorkbook().getFill(format.getFill().getValue()).getColorPattern();
                if (fore.isSet() && !fore.getRgbProperty().isAuto())
                    foreColor = argb(fore.getRed(), fore.getGreen(), fore.getBlue());
            }

            // The font colour is used only when set. A font with no typeface passes a null name,
            // which XlsxStyles.font turns into Calibri; equal fonts share one index.
            if (format.getFont().isSet()) {
                XlsFont fontProps = docHeader.getWorkbook().getFont(format.getFont().getValue());
                String fontColor = null;
                if (fontProps.getColor().isSet()) {
                    RgbColor rgb = fontProps.getColor().getRgbColor();
                    fontColor = argb(rgb.getRed(), rgb.getGreen(), rgb.getBlue());
                }
                String name = fontProps.getFont() == null ? null : fontProps.getFont().getName();
                font = styles.font(fontProps.getBold().getValue(), fontProps.getItalic().getValue(), fontProps.getUnderline().getValue(),
                        fontProps.getSize().getValue(), name, fontColor);
            }
        }

        // The number format applies only when the cell is not text. A date without one shows as
        // a date.
        int numFmtId = 0;
        // A set number format goes through styles.numFmt: a workbook code gets a custom id from
        // 164 up, and a built-in id without a code is kept below 164. A date cell with no format
        // gets 14, a built-in date format id.
        if (element.getProps().getNumFormat().isSet() && (xlsxCell.type != 1))
            numFmtId = styles.numFmt(element.getProps().getNumFormat().getValue(),
                    docHeader.getWorkbook().findNumberFormat(element.getProps().getNumFormat().getValue()));
        else if (xlsxCell.date)
            numFmtId = 14;

        // map the background pattern to a fill pattern
        int fillPatternType;
        // Background pattern codes map onto PATTERN_NAMES indexes: for example 1 becomes 11
        // (lightHorizontal) and 7 becomes 5 (darkHorizontal). Any unlisted code, including 0,
        // becomes 1 (solid).
        switch (element.getProps().getBackground().getBackPattern())
        {
            case 1:
                fillPatternType = 11;
                break;
            case 2:
            case 8:
                fillPatternType = 12;
                break;
            case 3:
                fillPatternType = 14;
                break;
            case 4:
                fillPatternType = 13;
                break;
            case 5:
            case 6:
            case 11:
            case 12:
                fillPatternType = 15;
                break;
            case 7:
                fillPatternType = 5;
                break;
            case 9:
                fillPatternType = 8;
                break;
            case 10:
                fillPatternType = 7;
                break;
            case 13:
            case 14:
                fillPatternType = 9;
                break;
            default:
                fillPatternType = 1;
        }
        // The fill only applies when a pattern (foreground) colour is set.
        int fill = (foreColor == null) ? 0 : styles.fill(fillPatternType, foreColor, backColor);

        // Sides are in left, right, top, bottom order, the order in which XlsxStyles.write names
        // them.
        int[] borderStyles = {borderStyle(element.getProps().getBorder().getLeft()), borderStyle(element.getProps().getBorder().getRight()),
                borderStyle(element.getProps().getBorder().getTop()), borderStyle(element.getProps().getBorder().getBottom())};
        String[] borderColors = {borderColor(element.getProps().getBorder().getLeft()), borderColor(element.getProps().getBorder().getRight()),
                borderColor(element.getProps().getBorder().getTop()), borderColor(element.getProps().getBorder().getBottom())};

        // Identical combinations of format, font, fill, border and alignment share one cellXfs
        // index, because the styles are looked up by key.
        return styles.cellXf(numFmtId, font, fill, styles.border(borderStyles, borderColors), horzAlign, vertAlign);
    }

    /** null means no colour was set, so the border keeps the default colour. */
    private static String borderColor(final Border borderElement) {
        // Only the RGB parts are used; the alpha byte is always written opaque by argb.
        ColorProperty color = borderElement.getColor();
        if (!color.isSet())
            return null;
        return argb(color.getRed(), color.getGreen(), color.getBlue());
    }

    /** Border style code from the border type and width, as XlsOutputBuilder sets it. */
    private static int borderStyle(final Border borderElement) {
        // Type 0 or 12 means no border. Widths up to 20 are thin, 80 and above thick, and medium
        // in between.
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
     * Opaque ARGB hex: (255, 128, 0) gives "FFFF8000".
     */
    private static String argb(int red, int green, int blue) {
        return "FF" + hex2(red) + hex2(green) + hex2(blue);
    }

    private static String hex2(int value) {
        // Only the low byte is used and it is padded to two upper-case digits: 10 gives "0A", 300
        // gives "2C".
        String s = Integer.toHexString(value & 0xFF).toUpperCase();
        return (s.length() == 1) ? "0" + s : s;
    }

    /**
     * Handle table cell end: write the pending text and style the merged cells.
     */
    @Override
    public void visitCellEnd(final ElementCellEnd element) throws IOException, OutputLimitationException
    {
        // Text is written only at the end of a top-level cell. Nested cells are separated by two
        // spaces instead.
        if (nestingLevel == 1)
        {
            // flushPendingText clears text cells itself; the delete also drops text gathered in a
            // number or formula cell, which flush leaves alone.
            if (pendingText.length() > 0)
            {
                flushPendingText();
                pendingText.delete(0, pendingText.length());
            }

            // The merge width must be at least 1, because cellColumn is advanced by it below.
            AssertException._assert(element.getCell().getNumHorzMerge() > 0);
            ElementCell endCell = element.getCell();
            // Cells covered by a merge also get a style, so borders and fills carry across the
            // region. A vertically covered cell styles all of its columns, a horizontal merge
            // all but the first, which visitCell styled.
            if (endCell.isChildVertMerged())
            {
                // Runs only when the merge parent names a cell style. Each covered column then
                // gets a new cell styled from this cell's own properties; new cells are blank
                // (type 3), so no number format applies.
                if (endCell.getVertMergeParent().getProps().getCellStyle().isSet())
                {
                    for (int ii = cellColumn; ii < cellColumn + endCell.getNumHorzMerge(); ii++)
                    {
                        xlsxCell = row.newCell(ii);
                        xlsxCell.style = buildCellStyle(endCell);
                    }
                }
            }
            else if (endCell.getNumHorzMerge() > 1)
            {
                if (endCell.getProps().getCellStyle().isSet())
                {
                    // Starts one column after cellColumn because visitCell styled the first cell:
                    // a merge of 3 at column 2 styles columns 3 and 4.
                    for (int ii = cellColumn + 1; ii < cellColumn + endCell.getNumHorzMerge(); ii++)
                    {
                        xlsxCell = row.newCell(ii);
                        xlsxCell.style = buildCellStyle(endCell);
                    }
                }
            }

            // Moves to the column after the merge: column 2 with a merge of 3 moves to 5.
            cellColumn += element.getCell().getNumHorzMerge();
        }
        else
            pendingText.append("  ");

        // A top-level paragraph row cannot still be open once a cell ends.
        inCellFormat = false;
    }

    /**
     * Handle end-of-line token, adding a line break if type was an actual line break.
     */
    @Override
    public void visitEoln(final ElementEoln element) throws IOException
    {
        // Soft line ends add nothing, so wrapped lines stay in one line of cell text.
        if (element.getBreak() == ElementEoln.HARD)
            pendingText.append("\n");
    }

    /**
     * Paragraphs inside a table are joined with newlines; outside tables each paragraph gets a
     * row of its own, merged across the table width.
     */
    @Override
    public void visitParaChar(final ElementPara para, final ElementChar element) throws IOException, OutputLimitationException {
        // Inside any table, paragraphs only add separators to the top-level cell's text: nothing
        // for the first paragraph of a cell and a newline for later ones. Number and formula cells
        // get no separators, since their text is not written.
        if (nestingLevel > 0) {
            // if we are in a cell having formula or number, its text is not written
            if ((xlsxCell.type != 2) && (xlsxCell.type != 0)) {
                if (!startOfCell)
                    pendingText.append("\n");
                startOfCell = false;
            }
            return;
        }

        // An open paragraph row is flushed into its cell, and rowIndex advances so this paragraph
        // takes the next row.
        if (inCellFormat) {
            if (pendingText.length() > 0) {
                flushPendingText();
                pendingText = new StringBuffer();
            }
            rowIndex++;
        }
        // After a table, rowIndex already points past its last row, so the paragraph goes straight
        // below it.
        row = sheet.createRow(rowIndex);
        xlsxCell = row.newCell(0);
        runs.clear();
        cellColumn = 0;

        // Before the first table row ends rowCellCount is 1, so there is no merge yet;
        // alignRowWidths merges those early rows later.
        if (rowCellCount > 1)
            sheet.addMergedRegion(rowIndex, 0, rowIndex, rowCellCount - 1);

        // Left open until the next paragraph, table, worksheet or endDocument flushes it.
        inCellFormat = true;
    }

    private void flushPendingText() throws OutputLimitationException {
        // Formula and number cells keep the value set in visitCell; their text is not written
        // and not cleared.
        if ((xlsxCell.type != 2) && (xlsxCell.type != 0)) {
            // The text is copied before the buffer is cleared, so the cell keeps it.
            String value = pendingText.toString();
            if (pendingText.length() > 0)
                pendingText.delete(0, pendingText.length());

            // No text leaves the cell blank, so only its reference and style are written.
            if (value.length() == 0) {
                xlsxCell.type = 3;
                return;
            }

            // Text that parses as a number becomes a number cell and its runs are dropped: "42.5"
            // gives 42.5, "007" gives 7.
            Double dv = parseNumber(value);
            if (dv != null) {
                xlsxCell.number = dv.doubleValue();
                xlsxCell.type = 0;
                return;
            }

            // setText throws OutputLimitationException for text that is too long, before the runs
            // are set.
            xlsxCell.setText(value);
            // runs holds the offsets visitChar recorded since this cell or paragraph row began.
            xlsxCell.runs = textRuns(docHeader, runs, value);
        }
    }

    /** A run begins where the pending text stands. */
    @Override
    public void visitChar(final ElementChar element) {
        // The offset is the text length at the moment the run starts; textRuns turns consecutive
        // offsets into ranges.
        runs.add(new Object[] {Integer.valueOf(pendingText.length()), element});
    }

    /**
     * The runs of a cell's text, each Object[] {start, end, font as XlsxStyles keeps it}, from
     * the cell's ElementChar runs (Object[] {start in the text, ElementChar}); null when the text
     * has one font throughout. Font size and colour are the run's, as the SpreadsheetML writer
     * takes them.
     */
    public static List textRuns(DocHeader header, List chars, String text) {
        ArrayList result = new ArrayList();
        for (int ii = 0; ii < chars.size(); ii++) {
            // The first run always starts at 0, so text before the first run takes its format.
            // Each run ends where the next one starts and the last at the text end: runs at 0
            // (bold) and 5 (plain) over 9 characters give [0,5) bold and [5,9) plain.
            int start = (ii == 0) ? 0 : ((Integer) ((Object[]) chars.get(ii))[0]).intValue();
            int end = (ii + 1 < chars.size()) ? ((Integer) ((Object[]) chars.get(ii + 1))[0]).intValue() : text.length();
            ElementChar ec = (ElementChar) ((Object[]) chars.get(ii))[1];
            ColorProperty fore = ec.getForeColor();
            // Two runs at the same offset leave an empty range, which is skipped. The font array
            // follows the XlsxStyles.font layout (bold, underline, half-points, name, colour,
            // italic), so fontChildren can write it.
            if (start < end)
                result.add(new Object[] {Integer.valueOf(start), Integer.valueOf(end), new Object[] {Boolean.valueOf(ec.getBoldByRegion(0).getValue()),
                        Boolean.valueOf(ec.getUnderline().getType().getValue() != 0), Integer.valueOf(ec.getFontSizeByRegion(0).getValue()),
                        header.getFont(ec.getFont().getAscii().getValue()).getName(), fore.isSet() ? argb(fore.getRed(), fore.getGreen(), fore.getBlue()) : null,
                        Boolean.valueOf(ec.getItalicByRegion(0).getValue())}});
        }
        // Each run is compared with the first; any difference keeps the list. Equal fonts, or no
        // runs at all, give null, and the cell is then written as one plain t element.
        for (int ii = 1; ii < result.size(); ii++)
            if (!Arrays.equals((Object[]) ((Object[]) result.get(ii))[2], (Object[]) ((Object[]) result.get(0))[2]))
                return result;
        return null;
    }

    /**
     * Only digits, '.' and '-' are accepted, so "1,000", "1e5", "+3" and " 5" stay text.
     */
    private static Double parseNumber(String value)
    {
        // The scan rejects any other character. Strings that pass it but are not numbers, such as
        // "1-2", "-" or "..", fail in Double.valueOf and give null as well.
        for (int idx = 0; idx < value.length(); idx++)
        {
            if (!(Character.isDigit(value.charAt(idx)) || (value.charAt(idx) == '.') || value.charAt(idx) == '-'))
                return null;
        }
        try
        {
            return Double.valueOf(value);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Handle break character, adding a row break after the current row.
     */
    @Override
    public void visitBreak(final ElementBreak element) throws IOException
    {
        // Other break kinds are ignored. A break during row 4 (0-based) stores 5, which
        // XlsxSheet.write puts in the brk id.
        if (element.getBreak() == ElementBreak.HARD_PAGE)
            sheet.rowBreaks.add(Integer.valueOf(rowIndex + 1));
    }

    /**
     * Tabs at location 0 become two spaces.
     */
    @Override
    public void visitTab(final ElementTab element) throws IOException
    {
        // Tabs in any other location add nothing.
        if (getContext().getState() == 0)
            pendingText.append("  ");
    }

    /**
     * A picture goes in the sheet's drawing, anchored at the cell being written (the row of a
     * paragraph outside tables), at its own size.
     */
    @Override
    public void visitPict(ElementPict pict) throws IOException {
        // A picture that cannot be converted (null) is skipped and gets no media part.
        FullImage image = convertPicture(pict);
        if (image == null)
            return;
        // Width and height are in twips; multiplying by 635 gives EMU (914400 per inch divided by
        // 1440), so 1440 twips give 914400.
        int width = pict.getWidth().getValue();
        int height = pict.getHeight().getValue();
        String ext = mediaExtension(image);
        // The media name gets the next document-wide number and the extension of the converted
        // image.
        String media = "image" + (++imageCount) + "." + ext;
        addMedia(media, image);
        // twips to EMU
        sheet.pictures.add(new Object[]{"../media/" + media, Integer.valueOf(rowIndex), Integer.valueOf(cellColumn),
                Long.valueOf(width * 635L), Long.valueOf(height * 635L)});
    }

    /**
     * A chart filled as a chart (its part rebuilt from the data) goes in the sheet's drawing as
     * one, anchored as a picture is; any other chart is drawn as a picture.
     */
    @Override
    public void visitChart(ElementChart chart) throws IOException, OutputLimitationException, TinyException {
        // A chart without part XML is left entirely to the base class.
        if (chart.getPartXml() == null) {
            super.visitChart(chart);
            return;
        }
        // The chart's part number is chartIndex plus its position in charts. Its drawing entry has
        // a sixth element, the chart itself, which is how writeDrawing tells charts from pictures.
        charts.add(chart);
        sheet.pictures.add(new Object[]{"../charts/chart" + (chartIndex + charts.size() - 1) + ".xml", Integer.valueOf(rowIndex),
                Integer.valueOf(cellColumn), Long.valueOf(chart.getWidth().getValue() * 635L), Long.valueOf(chart.getHeight().getValue() * 635L), chart});
        // The relationship id is the entry's 1-based position in the sheet's drawing list,
        // matching the rId(ii + 1) that writeDrawing gives it: the third entry is rId3.
        chart.setChartRelId("rId" + sheet.pictures.size());
    }

    /**
     * A native chart of the template goes in the sheet's drawing as a chart filled as a chart does:
     * its part (with the ranges that the cells' calculation moved) as a chart part of the package.
     */
    @Override
    public void visitChartNative(ElementChartNative chart) throws IOException, OutputLimitationException, TinyException {
        // The native chart is wrapped as an ElementChart with its template chart XML as the part,
        // so visitChart takes the part path and not the picture path.
        ElementChart part = ElementChart.fromPict(chart);
        part.setPartXml(chart.getChartXmlString());
        visitChart(part);
    }

    @Override
    public void visitDisplay(ElementDisplay element) throws IOException {
        // Display text joins the pending text only at location 0, like tabs.
        if (getContext().getState() == 0)
            pendingText.append(element.getText());
    }

    /**
     * Write the package to the output and flush it; the output is not closed.
     */
    @Override
    public void endDocument() throws IOException, OutputLimitationException, TinyException
    {
        // Text of a final paragraph row has no later element to flush it.
        if (pendingText.length() > 0)
            flushPendingText();

        // A workbook needs one sheet at least.
        if (sheets.isEmpty()) {
            // A document with no worksheet still yields one empty sheet; it has no margins, so
            // write leaves out pageMargins.
            XlsxSheet empty = new XlsxSheet();
            empty.name = "Sheet 1";
            sheets.add(empty);
        }

        // Stored in packageWriter as well, so the base class's chart, content type, relationship
        // and media writers write into the same ZIP.
        ZipWriter zip = packageWriter = new ZipWriter(output);
        prepareCharts();
        writeChartData();
        writeContentTypes();
        // The package relationships point at the workbook part that writeWorkbook writes next.
        writePackageRels("xl/workbook.xml");
        writeWorkbook(zip);
        writeWorkbookRels(zip);
        // All cell styles were gathered during the visits, so the styles part is complete even
        // though it is written before the sheets.
        zip.startEntry("xl/styles.xml");
        XmlDocumentWriter doc = XmlWriterFactory.createWriter(zip, false);
        styles.write(doc);
        doc.close();
        zip.endEntry();
        // Sheet n is written as sheetn.xml, matching the workbook relationship rIdn and its
        // content type override.
        for (int ii = 0; ii < sheets.size(); ii++) {
            zip.startEntry("xl/worksheets/sheet" + (ii + 1) + ".xml");
            doc = XmlWriterFactory.createWriter(zip, false);
            ((XlsxSheet) sheets.get(ii)).write(doc);
            doc.close();
            zip.endEntry();
            writeDrawing(zip, (XlsxSheet) sheets.get(ii), ii + 1);
        }
        writeChartParts();
        writeChartRelations();
        writeMedia();
        // finish completes the ZIP but leaves the stream open for the caller; flush pushes out
        // buffered bytes.
        zip.finish();
        output.flush();
    }

    private void writeContentTypes() throws IOException, TinyException {
        contentTypes.add(new OverrideContentType("/xl/workbook.xml", CT_MAIN + "sheet.main+xml"));
        contentTypes.add(new OverrideContentType("/xl/styles.xml", CT_MAIN + "styles+xml"));
        for (int ii = 0; ii < sheets.size(); ii++) {
            contentTypes.add(new OverrideContentType("/xl/worksheets/sheet" + (ii + 1) + ".xml", CT_MAIN + "worksheet+xml"));
            // The drawing override is only added for sheets with pictures, the only sheets
            // writeDrawing gives a drawing part.
            if (!((XlsxSheet) sheets.get(ii)).pictures.isEmpty())
                contentTypes.add(new OverrideContentType("/xl/drawings/drawing" + (ii + 1) + ".xml",
                        "application/vnd.openxmlformats-officedocument.drawing+xml"));
        }
        // The base class writes the content types part with these overrides and any it added
        // itself.
        writeContentTypesPart();
    }

    /**
     * The sheet's relationships to its drawing (rId1) and to the targets of its external links,
     * and the drawing of a sheet that holds pictures, with its relationships to the pictures and
     * charts: each anchored at its cell with its size.
     */
    private void writeDrawing(ZipWriter zip, XlsxSheet xs, int num) throws IOException, TinyException {
        // A sheet with neither pictures nor links gets no relationships part at all.
        if (xs.pictures.isEmpty() && xs.links.isEmpty())
            return;
        zip.startEntry("xl/worksheets/_rels/sheet" + num + ".xml.rels");
        XmlDocumentWriter doc = XmlWriterFactory.createWriter(zip, false);
        XmlElementWriter sheetRels = doc.addChildWithValue("Relationships", NS_PACKAGE_RELS);
        // The drawing is always rId1. External links use rId(position + 2), and location links get
        // no relationship, which leaves gaps: links [location, url] make the url rId3, as
        // XlsxSheet.write expects.
        if (!xs.pictures.isEmpty())
            sheetRels.addChild("Relationship").setAttribute("Id", "rId1")
                    .setAttribute("Type", NS_R + "/drawing").setAttribute("Target", "../drawings/drawing" + num + ".xml");
        for (int ii = 0; ii < xs.links.size(); ii++) {
            Hyperlink link = (Hyperlink) ((Object[]) xs.links.get(ii))[1];
            if (!XlsxSheet.isLocation(link))
                sheetRels.addChild("Relationship").setAttribute("Id", "rId" + (ii + 2)).setAttribute("Type", NS_R + "/hyperlink")
                        .setAttribute("Target", link.getUrl()).setAttribute("TargetMode", "External");
        }
        doc.close();
        zip.endEntry();
        // A sheet with links but no pictures stops after its relationships.
        if (xs.pictures.isEmpty())
            return;

        zip.startEntry("xl/drawings/_rels/drawing" + num + ".xml.rels");
        doc = XmlWriterFactory.createWriter(zip, false);
        XmlElementWriter rels = doc.addChildWithValue("Relationships", NS_PACKAGE_RELS);
        // The drawing's relationship ids follow the list position, rId(ii + 1); six-element
        // entries point at chart parts, the others at media.
        for (int ii = 0; ii < xs.pictures.size(); ii++)
            rels.addChild("Relationship").setAttribute("Id", "rId" + (ii + 1))
                    .setAttribute("Type", NS_R + (((Object[]) xs.pictures.get(ii)).length > 5 ? "/chart" : "/image"))
                    .setAttribute("Target", (String) ((Object[]) xs.pictures.get(ii))[0]);
        doc.close();
        zip.endEntry();

        zip.startEntry("xl/drawings/drawing" + num + ".xml");
        doc = XmlWriterFactory.createWriter(zip, false);
        XmlElementWriter root = doc.addChild("xdr:wsDr");
        root.addNamedChild("xdr", NS_XDR);
        root.addNamedChild("a", NS_A);
        root.addNamedChild("r", NS_R);
        for (int ii = 0; ii < xs.pictures.size(); ii++) {
            Object[] pic = (Object[]) xs.pictures.get(ii);
            // Each item is anchored by its top-left corner at the 0-based column and row where it
            // occurred, with no offset, and takes its own size in EMU from ext.
            XmlElementWriter anchor = root.addChild("xdr:oneCellAnchor");
            XmlElementWriter from = anchor.addChild("xdr:from");
            from.addChild("xdr:col").setText2(pic[2].toString());
            from.addChild("xdr:colOff").setText2("0");
            from.addChild("xdr:row").setText2(pic[1].toString());
            from.addChild("xdr:rowOff").setText2("0");
            anchor.addChild("xdr:ext").setAttribute("cx", pic[3].toString()).setAttribute("cy", pic[4].toString());
            // A chart becomes a graphic frame whose c:chart refers to its relationship; the
            // frame's xfrm is left at zero because the anchor's ext gives the size. continue skips
            // the picture markup.
            if (pic.length > 5) {
                XmlElementWriter frame = anchor.addChild("xdr:graphicFrame").setAttribute("macro", "");
                XmlElementWriter nv = frame.addChild("xdr:nvGraphicFramePr");
                nv.addChild("xdr:cNvPr").setAttribute("id", Integer.toString(ii + 2)).setAttribute("name", "Chart " + (ii + 1));
                nv.addChild("xdr:cNvGraphicFramePr");
                XmlElementWriter xfrm = frame.addChild("xdr:xfrm");
                xfrm.addChild("a:off").setAttribute("x", "0").setAttribute("y", "0");
                xfrm.addChild("a:ext").setAttribute("cx", "0").setAttribute("cy", "0");
                XmlElementWriter ref = frame.addChild("a:graphic").addChild("a:graphicData").setAttribute("uri", NS_C).addChild("c:chart");
                ref.addNamedChild("c", NS_C);
                ref.setAttribute("r:id", "rId" + (ii + 1));
                anchor.addChild("xdr:clientData");
                continue;
            }
            // A picture embeds its media through its relationship id and is stretched to fill its
            // extent; cNvPr ids start at 2.
            XmlElementWriter xpic = anchor.addChild("xdr:pic");
            XmlElementWriter nv = xpic.addChild("xdr:nvPicPr");
            nv.addChild("xdr:cNvPr").setAttribute("id", Integer.toString(ii + 2)).setAttribute("name", "Picture " + (ii + 1));
            nv.addChild("xdr:cNvPicPr");
            XmlElementWriter fill = xpic.addChild("xdr:blipFill");
            fill.addChild("a:blip").setAttribute("r:embed", "rId" + (ii + 1));
            fill.addChild("a:stretch").addChild("a:fillRect");
            XmlElementWriter spPr = xpic.addChild("xdr:spPr");
            XmlElementWriter xfrm = spPr.addChild("a:xfrm");
            xfrm.addChild("a:off").setAttribute("x", "0").setAttribute("y", "0");
            xfrm.addChild("a:ext").setAttribute("cx", pic[3].toString()).setAttribute("cy", pic[4].toString());
            spPr.addChild("a:prstGeom").setAttribute("prst", "rect").addChild("a:avLst");
            anchor.addChild("xdr:clientData");
        }
        doc.close();
        zip.endEntry();
    }

    private void writeWorkbook(ZipWriter zip) throws IOException, TinyException {
        zip.startEntry("xl/workbook.xml");
        XmlDocumentWriter doc = XmlWriterFactory.createWriter(zip, false);
        XmlElementWriter book = doc.addChildWithValue("workbook", NS_MAIN);
        book.addNamedChild("r", NS_R);
        XmlElementWriter sheetList = book.addChild("sheets");
        // sheetId and r:id both come from the 1-based position, matching writeWorkbookRels and the
        // sheet part names.
        for (int ii = 0; ii < sheets.size(); ii++)
            sheetList.addChild("sheet").setAttribute("name", ((XlsxSheet) sheets.get(ii)).name)
                    .setAttribute("sheetId", Integer.toString(ii + 1)).addChildWithAttribute("r:id", NS_R, "rId" + (ii + 1));
        // The XLSX process asks for recalculation on open, so formulas are computed by Excel.
        if ((process instanceof ProcessOpenXmlAPI) && ((ProcessOpenXmlAPI) process).isRecalculateOnOpen())
            book.addChild("calcPr").setAttribute("fullCalcOnLoad", "1");
        // Without the recalculation setting, formula cells carry no cached value until the
        // spreadsheet program calculates them.
        doc.close();
        zip.endEntry();
    }

    private void writeWorkbookRels(ZipWriter zip) throws IOException, TinyException {
        zip.startEntry("xl/_rels/workbook.xml.rels");
        XmlDocumentWriter doc = XmlWriterFactory.createWriter(zip, false);
        XmlElementWriter rels = doc.addChildWithValue("Relationships", NS_PACKAGE_RELS);
        for (int ii = 0; ii < sheets.size(); ii++)
            rels.addChild("Relationship").setAttribute("Id", "rId" + (ii + 1)).setAttribute("Type", NS_R + "/worksheet")
                    .setAttribute("Target", "worksheets/sheet" + (ii + 1) + ".xml");
        // The styles relationship takes the id after the last sheet: with 3 sheets it is rId4.
        rels.addChild("Relationship").setAttribute("Id", "rId" + (sheets.size() + 1)).setAttribute("Type", NS_R + "/styles")
                .setAttribute("Target", "styles.xml");
        doc.close();
        zip.endEntry();
    }

    /**
     * Text as XML 1.0 can hold it: control characters other than tab, newline and carriage
     * return are dropped.
     */
    private static String xmlText(String text) {
        StringBuffer buf = null;
        for (int ii = 0; ii < text.length(); ii++) {
            char ch = text.charAt(ii);
            boolean bad = (ch < 0x20 && ch != '\t' && ch != '\n' && ch != '\r') || ch == 0xFFFE || ch == 0xFFFF;
            if (bad && buf == null)
                buf = new StringBuffer(text.substring(0, ii));
            else if (!bad && buf != null)
                buf.append(ch);
        }
        return (buf == null) ? text : buf.toString();
    }

    /** The A1 name of a cell, from 0-based row and column. */
    private static String cellRef(int rowNum, int col) {
        // Columns are numbered in bijective base 26: column 0 gives A, 25 Z, 26 AA, 27 AB. Row 0
        // becomes 1, so (0, 27) gives "AB1".
        StringBuffer name = new StringBuffer();
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            name.insert(0, (char) ('A' + (c - 1) % 26));
        return name.append(rowNum + 1).toString();
    }

    /** Numbers as Excel stores them: integers without a decimal point. */
    private static String numberText(double value) {
        // 15.0 gives "15" and 0.75 gives "0.75". Non-integers and magnitudes from 1e15 up fall
        // back to Double.toString, which may use exponent form such as "1.0E15".
        if (value == Math.rint(value) && Math.abs(value) < 1e15)
            return Long.toString((long) value);
        return Double.toString(value);
    }

    /**
     * A cell: its type (0 number, 1 text, 2 formula, 3 blank), value and style index.
     */
    private static class XlsxCell {
        /**
         * Starts blank (3), so a cell whose text never arrives is written with its reference and
         * style only.
         */
        int type = 3;
        /**
         * The value of a number cell (type 0), including the serial number of a date.
         */
        double number;
        /**
         * Set only for date values; buildCellStyle uses it to pick format 14.
         */
        boolean date = false;
        String text;
        String formula;
        /** the runs of a text of more than one font (textRuns), or null */
        List runs;
        /**
         * 0 is the default cellXf and is not written as an s attribute.
         */
        int style = 0;

        /**
         * Text of 32767 characters or more is refused; the length is reported in the exception.
         */
        void setText(String value) throws OutputLimitationException {
            // The limit of a cell's text.
            if (value.length() >= 32767)
                throw new OutputLimitationException(1, "cell text length = " + value.length());
            text = value;
            type = 1;
        }
    }

    /** A row: its height in twips (0 for the default) and its cells by column. */
    private static class XlsxRow {
        int height = 0;
        /**
         * Keyed by 0-based column; a TreeMap writes cells in ascending column order, which
         * SpreadsheetML requires, whatever order they were created in.
         */
        TreeMap cells = new TreeMap();

        XlsxCell newCell(int col) {
            XlsxCell c = new XlsxCell();
            cells.put(Integer.valueOf(col), c);
            return c;
        }
    }

    /** A sheet and its page setup. */
    private static class XlsxSheet {
        String name;
        /**
         * Keyed by 0-based row index, so rows are written in ascending order even though merges
         * and styles may fill them out of order.
         */
        TreeMap rows = new TreeMap();
        /** column widths in 1/256 of a character, by column */
        TreeMap cols = new TreeMap();
        /** the hidden columns */
        HashSet hiddenCols = new HashSet();
        /**
         * Ranges as A1-style strings such as "A1:D1", written in the order added.
         */
        ArrayList merges = new ArrayList();
        /** rows above which a page break goes */
        ArrayList rowBreaks = new ArrayList();
        /** Object[] {target, row, column, width and height in EMU} of each picture, and the chart of a chart */
        ArrayList pictures = new ArrayList();
        /** Object[] {cell name, Hyperlink} of each linked cell */
        ArrayList links = new ArrayList();
        /**
         * In twips; write divides by 20 for points, so 300 gives 15.
         */
        short defaultRowHeight = DEFAULT_ROW_HEIGHT;
        boolean customDefaultHeight = false;
        /** left, right, top, bottom, header, footer, in inches */
        double[] margins;
        /**
         * null leaves the orientation attribute out.
         */
        Boolean landscape = null;
        /**
         * 0 leaves paperSize out; likewise -1 leaves fitToWidth, fitToHeight and scale out.
         */
        int paperSize = 0;
        boolean fitToPage = false;
        int fitWidth = -1, fitHeight = -1, scale = -1;
        String header, footer;

        /**
         * A second call for the same index replaces the earlier row and its cells.
         */
        XlsxRow createRow(int index) {
            XlsxRow r = new XlsxRow();
            rows.put(Integer.valueOf(index), r);
            return r;
        }

        void addMergedRegion(int row1, int col1, int row2, int col2) {
            // A region of one cell is no merge.
            if (row1 != row2 || col1 != col2)
                merges.add(cellRef(row1, col1) + ":" + cellRef(row2, col2));
        }

        /** A link without a scheme (http:, mailto:, file:) is a place in the workbook. */
        static boolean isLocation(Hyperlink link) {
            return !link.getUrl().matches("[A-Za-z][A-Za-z0-9+.-]*:.*");
        }

        void write(XmlDocumentWriter doc) throws TinyException {
            XmlElementWriter root = doc.addChildWithValue("worksheet", NS_MAIN);
            root.addNamedChild("r", NS_R);
            // Children are added in the order the SpreadsheetML worksheet schema requires:
            // sheetPr, sheetFormatPr, cols, sheetData, mergeCells, hyperlinks, pageMargins,
            // pageSetup, headerFooter, rowBreaks, drawing.
            if (fitToPage)
                root.addChild("sheetPr").addChild("pageSetUpPr").setAttribute("fitToPage", "1");
            // Twips to points: 300 gives "15", 260 gives "13".
            XmlElementWriter format = root.addChild("sheetFormatPr").setAttribute("defaultRowHeight", numberText(defaultRowHeight / 20.0));
            if (customDefaultHeight)
                format.setAttribute("customHeight", "1");

            // Each column gets its own col element with min and max both set to its 1-based
            // number; 3072 units give width 12.
            if (!cols.isEmpty()) {
                XmlElementWriter colsElement = root.addChild("cols");
                for (Iterator it = cols.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String col = Integer.toString(((Integer) entry.getKey()).intValue() + 1);
                    XmlElementWriter colElement = colsElement.addChild("col").setAttribute("min", col).setAttribute("max", col)
                            .setAttribute("width", numberText(((Integer) entry.getValue()).intValue() / 256.0)).setAttribute("customWidth", "1");
                    if (hiddenCols.contains(entry.getKey()))
                        colElement.setAttribute("hidden", "1");
                }
            }

            XmlElementWriter data = root.addChild("sheetData");
            for (Iterator it = rows.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                int rowNum = ((Integer) entry.getKey()).intValue();
                XlsxRow r = (XlsxRow) entry.getValue();
                // Row numbers are 1-based; a custom height is in points, so 400 twips give "20".
                XmlElementWriter rowElement = data.addChild("row").setAttribute("r", Integer.toString(rowNum + 1));
                if (r.height > 0)
                    rowElement.setAttribute("ht", numberText(r.height / 20.0)).setAttribute("customHeight", "1");
                for (Iterator ci = r.cells.entrySet().iterator(); ci.hasNext();) {
                    Map.Entry ce = (Map.Entry) ci.next();
                    XlsxCell c = (XlsxCell) ce.getValue();
                    XmlElementWriter cellElement = rowElement.addChild("c").setAttribute("r", cellRef(rowNum, ((Integer) ce.getKey()).intValue()));
                    if (c.style != 0)
                        cellElement.setAttribute("s", Integer.toString(c.style));
                    // Blank cells (type 3) write only their reference and style.
                    switch (c.type) {
                        case 0:
                            cellElement.addChild("v").setText2(numberText(c.number));
                            break;
                        case 1:
                            // Strings are written inline in the cell, so the package has no shared
                            // string table.
                            cellElement.setAttribute("t", "inlineStr");
                            XmlElementWriter is = cellElement.addChild("is");
                            // Single-font text is one t element; preserve keeps its leading and
                            // trailing spaces.
                            if (c.runs == null)
                                is.addChild("t").setAttribute("xml:space", "preserve").setText2(xmlText(c.text == null ? "" : c.text));
                            // Text with several fonts becomes rich runs, each slicing the text by
                            // its [start, end) offsets with its own run properties.
                            for (int ii = 0; c.runs != null && ii < c.runs.size(); ii++) {
                                Object[] run = (Object[]) c.runs.get(ii);
                                XmlElementWriter runElement = is.addChild("r");
                                fontChildren(runElement.addChild("rPr"), (Object[]) run[2], "rFont");
                                runElement.addChild("t").setAttribute("xml:space", "preserve")
                                        .setText2(xmlText(c.text.substring(((Integer) run[0]).intValue(), ((Integer) run[1]).intValue())));
                            }
                            break;
                        case 2:
                            // Only the formula is written, with no cached value.
                            cellElement.addChild("f").setText2(xmlText(c.formula));
                            break;
                    }
                }
            }

            if (!merges.isEmpty()) {
                // The count attribute matches the number of ranges written.
                XmlElementWriter mergeElement = root.addChild("mergeCells").setAttribute("count", Integer.toString(merges.size()));
                for (Iterator it = merges.iterator(); it.hasNext();)
                    mergeElement.addChild("mergeCell").setAttribute("ref", (String) it.next());
            }

            // A link within the workbook (Sheet2!A1) is a location; any other is the sheet's
            // relationship rId2 on, by its place in links.
            if (!links.isEmpty()) {
                XmlElementWriter linksElement = root.addChild("hyperlinks");
                for (int ii = 0; ii < links.size(); ii++) {
                    Hyperlink link = (Hyperlink) ((Object[]) links.get(ii))[1];
                    XmlElementWriter linkElement = linksElement.addChild("hyperlink").setAttribute("ref", (String) ((Object[]) links.get(ii))[0]);
                    if (isLocation(link))
                        linkElement.setAttribute("location", link.getUrl());
                    else
                        linkElement.setAttribute("r:id", "rId" + (ii + 2));
                    if (link.getDisplay() != null)
                        linkElement.setAttribute("display", link.getDisplay());
                    if (link.getTooltip() != null)
                        linkElement.setAttribute("tooltip", link.getTooltip());
                }
            }

            // Margins are null only for the default sheet created in endDocument.
            if (margins != null)
                root.addChild("pageMargins").setAttribute("left", numberText(margins[0])).setAttribute("right", numberText(margins[1]))
                        .setAttribute("top", numberText(margins[2])).setAttribute("bottom", numberText(margins[3]))
                        .setAttribute("header", numberText(margins[4])).setAttribute("footer", numberText(margins[5]));

            // pageSetup is always written, even with no attributes.
            XmlElementWriter setup = root.addChild("pageSetup");
            if (paperSize > 0)
                setup.setAttribute("paperSize", Integer.toString(paperSize));
            if (scale >= 0)
                setup.setAttribute("scale", Integer.toString(scale));
            if (fitWidth >= 0)
                setup.setAttribute("fitToWidth", Integer.toString(fitWidth));
            if (fitHeight >= 0)
                setup.setAttribute("fitToHeight", Integer.toString(fitHeight));
            if (landscape != null)
                setup.setAttribute("orientation", landscape.booleanValue() ? "landscape" : "portrait");

            // "&L" alone means all three parts were empty, so it counts as no header or footer.
            boolean hasHeader = (header != null) && !header.equals("&L");
            boolean hasFooter = (footer != null) && !footer.equals("&L");
            if (hasHeader || hasFooter) {
                XmlElementWriter hf = root.addChild("headerFooter");
                if (hasHeader)
                    hf.addChild("oddHeader").setText2(xmlText(header));
                if (hasFooter)
                    hf.addChild("oddFooter").setText2(xmlText(footer));
            }

            if (!rowBreaks.isEmpty()) {
                XmlElementWriter breaks = root.addChild("rowBreaks").setAttribute("count", Integer.toString(rowBreaks.size()))
                        .setAttribute("manualBreakCount", Integer.toString(rowBreaks.size()));
                // The brk id is the value visitBreak stored; max 16383 is the last column index,
                // so each break spans all columns.
                for (Iterator it = rowBreaks.iterator(); it.hasNext();)
                    breaks.addChild("brk").setAttribute("id", it.next().toString()).setAttribute("max", "16383").setAttribute("man", "1");
            }

            // The drawing always uses rId1, the id writeDrawing gives it in the sheet's
            // relationships.
            if (!pictures.isEmpty())
                root.addChild("drawing").setAttribute("r:id", "rId1");
        }
    }

    /** A font's parts (as XlsxStyles.font keeps them) as children of a font or a run's rPr, its name under nameTag. */
    private static void fontChildren(XmlElementWriter font, Object[] parts, String nameTag) throws TinyException {
        // parts holds [bold, underline, half-points, name, colour, italic]. Children go out in the
        // order b, i, u, sz, color, name, with half-points halved: 22 gives sz 11. The name tag is
        // "name" for style fonts and "rFont" for run properties.
        if (((Boolean) parts[0]).booleanValue())
            font.addChild("b");
        if (((Boolean) parts[5]).booleanValue())
            font.addChild("i");
        if (((Boolean) parts[1]).booleanValue())
            font.addChild("u");
        font.addChild("sz").setAttribute("val", numberText(((Integer) parts[2]).intValue() / 2.0));
        if (parts[4] != null)
            font.addChild("color").setAttribute("rgb", (String) parts[4]);
        font.addChild(nameTag).setAttribute("val", (String) parts[3]);
    }

    /**
     * The styles of the workbook. Fonts, fills, borders, number formats and cell formats are
     * each kept once, in the order first asked for; index 0 of each is the default.
     */
    private static class XlsxStyles {
        /** The first number format id free for the workbook's own formats. */
        private static final int FIRST_CUSTOM_NUM_FORMAT = 164;

        /**
         * LinkedHashMaps keep insertion order, so each key's stored index is also its position in
         * the written list.
         */
        private Map numFmts = new LinkedHashMap();
        private Map fonts = new LinkedHashMap();
        private Map fills = new LinkedHashMap();
        private Map borders = new LinkedHashMap();
        private Map cellXfs = new LinkedHashMap();
        /**
         * Parts for each key, used only when writing; a HashMap is enough because the order comes
         * from the LinkedHashMaps.
         */
        private Map fontParts = new HashMap();
        private Map fillParts = new HashMap();
        private Map borderParts = new HashMap();

        /**
         * Index 0 of each list must exist before any cell asks for a style: font 0 is 11-point
         * Calibri, and fills 0 and 1 are none and gray125, the two fills Excel reserves.
         */
        XlsxStyles() {
            font(false, false, false, 22, "Calibri", null);
            fill(0, null, null);
            fill(17, null, null);
            // Border 0 has no sides (all codes 0, colours null).
            border(new int[4], new String[4]);
            // The default cell format has no alignment of its own.
            cellXf(0, 0, 0, 0, -1, -1);
        }

        /**
         * A new key gets the next index, equal to the map size; a repeated key returns its first
         * index, so equal styles are stored once.
         */
        private static int indexOf(Map map, String key) {
            Integer index = (Integer) map.get(key);
            if (index == null) {
                index = Integer.valueOf(map.size());
                map.put(key, index);
            }
            return index.intValue();
        }

        /** A font from bold, italic, underline, size in half-points, name and ARGB colour (or null). */
        int font(boolean bold, boolean italic, boolean underline, int halfPoints, String name, String color) {
            // Missing names and sizes fall back to the defaults, so a font asked for with no name
            // and 0 half-points is the same as font 0.
            if (name == null || name.length() == 0)
                name = "Calibri";
            if (halfPoints <= 0)
                halfPoints = 22;
            // The key joins every part, with "null" standing for no colour, so fonts differing
            // only in colour get separate indexes.
            String key = bold + "|" + italic + "|" + underline + "|" + halfPoints + "|" + name + "|" + color;
            // Stored on every call; a repeated key stores equal parts again.
            fontParts.put(key, new Object[] {Boolean.valueOf(bold), Boolean.valueOf(underline), Integer.valueOf(halfPoints), name, color, Boolean.valueOf(italic)});
            return indexOf(fonts, key);
        }

        /** A pattern fill from its pattern code, pattern (foreground) and background colours. */
        int fill(int pattern, String fore, String back) {
            // A code outside PATTERN_NAMES becomes 1 (solid), so write can always index the names.
            if (pattern < 0 || pattern >= PATTERN_NAMES.length)
                pattern = 1;
            String key = pattern + "|" + fore + "|" + back;
            fillParts.put(key, new Object[] {Integer.valueOf(pattern), fore, back});
            return indexOf(fills, key);
        }

        /** A border from the style codes and colours of its left, right, top and bottom sides. */
        int border(int[] sides, String[] colors) {
            // The key is built as code, colour pairs: four thin sides with no colours give
            // "1|null|1|null|1|null|1|null|".
            StringBuffer key = new StringBuffer();
            for (int ii = 0; ii < 4; ii++)
                key.append(sides[ii]).append('|').append(colors[ii]).append('|');
            // The arrays themselves are stored, and write reads them at the end.
            borderParts.put(key.toString(), new Object[] {sides, colors});
            return indexOf(borders, key.toString());
        }

        /**
         * The id of a number format: a workbook format code gets an id of the workbook's own; a
         * built-in id with no code stays as it is.
         */
        int numFmt(int id, String code) {
            // numFmt(3, null) gives 3 and numFmt(170, null) gives 0. The first distinct workbook
            // code gets 164, the next 165, and a repeated code its first id.
            if (code == null || code.length() == 0)
                return (id < FIRST_CUSTOM_NUM_FORMAT) ? id : 0;
            if (code.equals("General"))
                return 0;
            return FIRST_CUSTOM_NUM_FORMAT + indexOf(numFmts, code);
        }

        int cellXf(int numFmtId, int font, int fill, int border, int horzAlign, int vertAlign) {
            // The key keeps all six values as text; write splits it back into them. The default xf
            // passes -1 alignment.
            return indexOf(cellXfs, numFmtId + "|" + font + "|" + fill + "|" + border + "|" + horzAlign + "|" + vertAlign);
        }

        void write(XmlDocumentWriter doc) throws TinyException {
            XmlElementWriter root = doc.addChildWithValue("styleSheet", NS_MAIN);
            // Custom formats are written with id 164 plus their index, matching what numFmt
            // returned.
            if (!numFmts.isEmpty()) {
                XmlElementWriter list = root.addChild("numFmts").setAttribute("count", Integer.toString(numFmts.size()));
                for (Iterator it = numFmts.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    list.addChild("numFmt").setAttribute("numFmtId", Integer.toString(FIRST_CUSTOM_NUM_FORMAT + ((Integer) entry.getValue()).intValue()))
                            .setAttribute("formatCode", (String) entry.getKey());
                }
            }

            XmlElementWriter list = root.addChild("fonts").setAttribute("count", Integer.toString(fonts.size()));
            // Written in index order, so fontId values in cellXfs point at the right entries.
            for (Iterator it = fonts.keySet().iterator(); it.hasNext();) {
                fontChildren(list.addChild("font"), (Object[]) fontParts.get(it.next()), "name");
            }

            list = root.addChild("fills").setAttribute("count", Integer.toString(fills.size()));
            for (Iterator it = fills.keySet().iterator(); it.hasNext();) {
                Object[] parts = (Object[]) fillParts.get(it.next());
                // fgColor is the pattern colour and bgColor the background, each only when set.
                XmlElementWriter pattern = list.addChild("fill").addChild("patternFill")
                        .setAttribute("patternType", PATTERN_NAMES[((Integer) parts[0]).intValue()]);
                if (parts[1] != null)
                    pattern.addChild("fgColor").setAttribute("rgb", (String) parts[1]);
                if (parts[2] != null)
                    pattern.addChild("bgColor").setAttribute("rgb", (String) parts[2]);
            }

            list = root.addChild("borders").setAttribute("count", Integer.toString(borders.size()));
            String[] sideNames = {"left", "right", "top", "bottom"};
            for (Iterator it = borders.keySet().iterator(); it.hasNext();) {
                Object[] parts = (Object[]) borderParts.get(it.next());
                int[] sides = (int[]) parts[0];
                String[] colors = (String[]) parts[1];
                XmlElementWriter border = list.addChild("border");
                for (int ii = 0; ii < 4; ii++) {
                    XmlElementWriter side = border.addChild(sideNames[ii]);
                    // A side with code 0 is written as an empty element, with no style or colour.
                    if (sides[ii] > 0) {
                        side.setAttribute("style", BORDER_NAMES[sides[ii]]);
                        if (colors[ii] != null)
                            side.addChild("color").setAttribute("rgb", colors[ii]);
                    }
                }
                // An empty diagonal is written in every border after the four sides.
                border.addChild("diagonal");
            }

            // One master format; every cellXfs entry refers to it through xfId 0.
            root.addChild("cellStyleXfs").setAttribute("count", "1").addChild("xf").setAttribute("numFmtId", "0")
                    .setAttribute("fontId", "0").setAttribute("fillId", "0").setAttribute("borderId", "0");

            list = root.addChild("cellXfs").setAttribute("count", Integer.toString(cellXfs.size()));
            for (Iterator it = cellXfs.keySet().iterator(); it.hasNext();) {
                // Fields in order: number format, font, fill, border, horizontal and vertical
                // alignment.
                String[] parts = ((String) it.next()).split("\\|");
                XmlElementWriter xf = list.addChild("xf").setAttribute("numFmtId", parts[0]).setAttribute("fontId", parts[1])
                        .setAttribute("fillId", parts[2]).setAttribute("borderId", parts[3]).setAttribute("xfId", "0");
                // Each apply flag is set only for a non-default index.
                if (!parts[0].equals("0"))
                    xf.setAttribute("applyNumberFormat", "1");
                if (!parts[1].equals("0"))
                    xf.setAttribute("applyFont", "1");
                if (!parts[2].equals("0"))
                    xf.setAttribute("applyFill", "1");
                if (!parts[3].equals("0"))
                    xf.setAttribute("applyBorder", "1");
                int horz = Integer.parseInt(parts[4]);
                // Only the default xf uses -1, so it gets no alignment element.
                if (horz < 0)
                    continue;
                xf.setAttribute("applyAlignment", "1");
                XmlElementWriter alignment = xf.addChild("alignment");
                // General (0) leaves out the horizontal attribute. The vertical attribute is
                // always written, and wrapText is always on, so the newlines in cell text show as
                // line breaks.
                if (horz != 0)
                    alignment.setAttribute("horizontal", HORZ_NAMES[horz]);
                alignment.setAttribute("vertical", VERT_NAMES[Integer.parseInt(parts[5])]);
                alignment.setAttribute("wrapText", "1");
            }

            // The single Normal style is tied to master format 0.
            root.addChild("cellStyles").setAttribute("count", "1").addChild("cellStyle").setAttribute("name", "Normal")
                    .setAttribute("xfId", "0").setAttribute("builtinId", "0");
        }
    }
}
