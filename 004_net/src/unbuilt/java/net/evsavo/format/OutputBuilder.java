package net.evsavo.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementEscape;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ElementTextboxEnd;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.Worksheet;
import net.evsavo.format.excel.ExcelOutputBuilder;
import net.evsavo.format.htm.HtmlDocWriter;
import net.evsavo.format.htm.HtmlWriter;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.printer.PrinterOutputBuilder;
import net.evsavo.format.rtf.RtfOutputBuilder;
import net.evsavo.format.txt.TxtOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xls.XlsOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.xmlreport.ProcessExcelMLAPI;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessHtmlAPI;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.ProcessReportInfo;
import net.evsavo.xmlreport.ProcessRtfAPI;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.ProcessXlsAPI;

/**
 * A base class for building output documents, whether RTF, Excel, PDF or Text.
 */
public abstract class OutputBuilder {
    /**
     * Create a document output builder for the report type of the API (RTF,
     * Text, etc).
     *
     * @param doc     This tells us where to get the elements from.
     * @param api     Our association to the calling API where we get our options from.
     * @param os      Where to write our generated file to.
     * @return the newly created document writer.
     * @exception java.io.IOException If an I/O error occurs while creating us.
     * @exception IllegalArgumentException If the report type is unknown.
     * @exception FormatException If any of the data in the file is invalid.
     */
    public static OutputBuilder create(DocumentBody doc, ProcessReportAPI api, OutputStream os) throws IOException,
     IllegalArgumentException, FormatException {
        // The type code picks one builder. For most codes the api must implement the matching
        // interface, or the cast throws ClassCastException. A code with no case throws
        // IllegalArgumentException.
        switch (api.getReportType()) {
            case 1:
                return new RtfOutputBuilder(doc, os, (ProcessRtfAPI) api);

            case 2:
                return new PdfOutputBuilder(doc, os, (ProcessPdfAPI) api);

            case 3:
                // For this code the api must be both a ProcessHtmlAPI and a ProcessHtml, since it
                // is cast to each. A getCssType() of 1 selects HtmlWriter; any other value selects
                // HtmlDocWriter.
                if (((ProcessHtmlAPI) api).getCssType() == 1)
                    return new HtmlWriter(doc, os, (ProcessHtml) api);
                return new HtmlDocWriter(doc, os, (ProcessHtml) api);

            case 4:
                return new TxtOutputBuilder(doc, os, (ProcessTxtAPI) api);

            case 5:
                return new XlsOutputBuilder(doc, os, (ProcessXlsAPI) api);

            case 6:
                return new ExcelOutputBuilder(doc, os, (ProcessExcelMLAPI) api);

            case 7:
            // Codes 7 and 8 build the same WordML builder, and the api is passed uncast, so no
            // interface is checked here.
            case 8:
                return new WordMLOutputBuilder(doc, os, api);

            case 9:
                return new XlsxOutputBuilder(doc, os, api);

            case 10:
                return new PptxOutputBuilder(doc, os, api);

            case 11:
                // The printer builder never receives os; the stream argument is ignored for this
                // code.
                return new PrinterOutputBuilder(doc, null, (ProcessReportInfo) api);

            default:
                throw new IllegalArgumentException("Unknown report type: " + api.getReportType());
        }
    }

    /*
	 * Because tables can be nested, we keep a list of positions, one per level of table nesting.
	 * pushTableStack saves the current list and starts a new, empty one; popTableStack restores
	 * the saved list.
	 *
	 */
    private LinkedList tablePositions = new LinkedList(); // of tablePos
    /**
     * Whole lists are saved here. The getters read only tablePositions, so tables saved by a push
     * stay invisible until the matching pop.
     */
    private LinkedList savedPositions = new LinkedList(); // of LinkedList of tablePos

    /**
     * Right after a push the depth reads 0 and hasTable is false, even when an outer table is
     * open.
     */
    protected void pushTableStack() {
        savedPositions.add(tablePositions);
        tablePositions = new LinkedList();
    }

    protected void popTableStack() {
        // Must follow a matching pushTableStack, or removeLast throws NoSuchElementException. Any
        // tables still open in the list being replaced are dropped.
        tablePositions = (LinkedList) savedPositions.removeLast();
    }

    /**
     * Override to indicate if nested tables are allowed (false is the default).
     *
     * @return true to allow table nesting; false otherwise.
     */
    protected boolean isNestedTableAllowed() {
        return false;
    }

    /**
     * @return true if we are inside a table.
     */
    protected boolean hasTable() {
        return tablePositions.size() > 0;
    }

    /**
     * @return the current depth of the table stack. 1 means inside a table but at the first
     *    level; 2 means inside a table but 1 level in. 0 means out of a table (not inside
     *    a table).
     */
    protected int getTableDepth() {
        return tablePositions.size();
    }

    /**
     * @return the current table we are walking. This returns the innermost table.
     */
    protected ElementTable getCurrentTable() {
        // Like every current-level getter, this throws NoSuchElementException when no table is
        // open, so check hasTable first.
        return ((TablePos) tablePositions.getLast()).table;
    }

    /**
     * @return the table at the specified depth of the table stack (0 is the outermost).
     */
    protected ElementTable getTable(int offset) {
        // Offset 0 is the outermost table and getTableDepth() - 1 the innermost. Any other offset
        // throws IndexOutOfBoundsException.
        return ((TablePos) tablePositions.get(offset)).table;
    }

    /**
     * @return the current row we are walking.
     */
    protected ElementRow getCurrentRow() {
        // Null until the first row of the innermost table has been handled.
        return ((TablePos) tablePositions.getLast()).row;
    }

    /**
     * @return the current row of the table at the specified depth of the table stack (0 is the outermost).
     */
    protected ElementRow getRow(int offset) {
        return ((TablePos) tablePositions.get(offset)).row;
    }

    /**
     * @return the current row index we are writing. This will be 0 for the first row,
     *      1 for the second, etc.
     */
    protected int getRowIndex() {
        return ((TablePos) tablePositions.getLast()).rowIndex;
    }

    /**
     * @return the current cell we are writing.
     */
    protected ElementCell getCurrentCell() {
        // Null until the first cell arrives. A new row does not clear it, so until its first cell
        // this still returns the previous row's last cell.
        return ((TablePos) tablePositions.getLast()).cell;
    }

    /**
     * @return the current cell index we are writing. This will be 0 for the first cell,
     *      1 for the second, etc.
     */
    protected int getCellIndex() {
        // Each row resets this to 0 and each cell end adds one. After two finished cells in a row
        // it reads 2.
        return ((TablePos) tablePositions.getLast()).cellIndex;
    }

    /**
     * @return whatever we stored in setCurrentValue for this table. Null otherwise.
     */
    protected Object getCurrentValue() {
        // The value belongs to the innermost table and is lost when that table's entry is removed.
        return ((TablePos) tablePositions.getLast()).value;
    }

    /**
     * @return whatever we stored for the table at the specified depth of the table stack.
     * Null if nothing was stored.
     */
    protected Object getValue2(int offset) {
        return ((TablePos) tablePositions.get(offset)).value;
    }

    /**
     * Put a value in the current table. This could be useful in case you need
     * to know some value between elements (such as formulas between rows in a table).
     */
    protected void setCurrentValue(Object value) {
        ((TablePos) tablePositions.getLast()).value = value;
    }

    /**
     * One entry per open table, appended when the table starts and removed when it ends. Row and
     * cell stay null until first seen.
     */
    private static class TablePos {
        ElementTable table;
        ElementRow row = null;
        int rowIndex = 0;
        ElementCell cell = null;
        int cellIndex = 0;
        Object value = null;

        TablePos(ElementTable table) {
            this.table = table;
        }
    }

    protected boolean skipElements = false;

    /**
     * Handle any element. This keeps track of the table, row and cell we are in.
     * @param element what element is being handled.
     */
    public void handleElement(Element element) throws IOException, FormatException {
        // Only these three codes change the table state; every other element is ignored here. A
        // subclass that overrides this must still let it run, or every table, row and cell getter
        // goes stale.
        switch (element.getTypeCode()) {
            case 15:
                // add another set of table info to the stack
                tablePositions.add(new TablePos((ElementTable) element));
                break;

            case 16:
                // record the row on the current table
                TablePos pos = (TablePos) tablePositions.getLast();

                pos.row = (ElementRow) element;
                // The cell index restarts with every row, but the previous cell reference is kept.
                pos.cellIndex = 0;

                // A rowIndex of 0 means either the first row or that no row has been counted yet,
                // so the row is looked up among the table's rows by identity hash. If there is no
                // match, the index stays 0. Once a row end has raised it above 0, later rows are
                // counted only by those increments. For example, if the first row handled is row 3
                // of the table, the search sets 3 and the next row end makes it 4.
                if (pos.rowIndex == 0)
                    // the first time we get info on a row index, go rebuild the current row index
                    for (int i = 0; i < pos.table.getNumRows(); i++)
                        if (System.identityHashCode(pos.table.getRow(i)) == System.identityHashCode(pos.row)) {
                            pos.rowIndex = i;
                            break;
                        }
                break;

            case 2:
                // record the cell on the current table
                ((TablePos) tablePositions.getLast()).cell = (ElementCell) element;
                break;
        }
    }

    /**
     * Indicate the end of the specified element. This keeps track of the table, row and
     * cell we are in.
     */
    public void endElement(Element element) {
        switch (element.getTypeCode()) {
            case 17:
                // remove our set of table info from the stack
                tablePositions.removeLast();
                break;

            case 18:
                // bump the index on the row we just finished
                ((TablePos) tablePositions.getLast()).rowIndex++;
                break;

            case 19:
                // bump the index on the cell we just finished
                ((TablePos) tablePositions.getLast()).cellIndex++;
                break;
        }
    }

    /**
     * Handle the section element.
     */
    public void handleSection(ElementSection element) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of a header element.
     */
    public void handleHeader(ElementHeader header) throws IOException, FormatException {
    }

    /**
     * Handle the end of a header element.
     */
    public void handleHeaderEnd(ElementHeaderEnd headerEnd) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of a table element.
     */
    public void handleTable(ElementTable table) throws IOException, FormatException {
    }

    /**
     * Handle the end of a table element.
     */
    public void handleTableEnd(ElementTableEnd element) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of a table row.
     */
    public void handleRow(ElementRow element) throws IOException, FormatException {
    }

    /**
     * Handle the end of a table row.
     */
    public void handleRowEnd(ElementRowEnd element) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of a table cell.
     */
    public void handleCell(ElementCell element) throws IOException, FormatException {
    }

    /**
     * Handle the end of a table cell.
     */
    public void handleCellEnd(ElementCellEnd element) throws IOException, FormatException {
    }

    /**
     * Handle a break element.
     */
    public void handleBreak(ElementBreak element) throws IOException, FormatException {
    }

    /**
     * Handle a character element.
     */
    public void handleChar(ElementChar element) throws IOException, FormatException {
    }

    /**
     * Handle an end-of-line element.
     */
    public void handleEoln(ElementEoln element) throws IOException, FormatException {
    }

    /**
     * Handle a field element. This is the beginning place-holder for a non-data value
     * in the document (such as a page number).
     */
    public void handleField(ElementField element) throws IOException, FormatException {
    }

    /**
     * Handle an end-of-field element. This is the end place-holder for a non-data value
     * in the document (such as a page number).
     */
    public void handleFieldEnd(ElementFieldEnd element) throws IOException, FormatException {
    }

    /**
     * Handle a mark element. This is the beginning place-holder for a location
     * in the document (for use in cross references).
     */
    public void handleMark(ElementMark element) throws IOException, FormatException {
    }

    /**
     * Handle an end-of-mark element. This is the end place-holder for a location
     * in the document.
     */
    public void handleMarkEnd(ElementMarkEnd element) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of a paragraph element.
     */
    public void handlePara(ElementPara para, ElementChar lastChar) throws IOException, FormatException {
    }

    /**
     * Handle a picture element.
     */
    public void handlePict(ElementPict element) throws IOException, FormatException {
    }

    /**
     * Handle a tab element.
     */
    public void handleTab(ElementTab element) throws IOException, FormatException {
    }

    /**
     * Handle a string of characters element.
     */
    public abstract void handleText(ElementText element) throws IOException, FormatException;

    /**
     * Handle an unknown element. This handles source types we don't recognize!
     */
    public void handleUnknown(ElementUnknown element) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of an hyper link element.
     */
    public void handleLink(ElementLink element) throws IOException, FormatException {
    }

    /**
     * Handle the end of an hyper link element.
     */
    public void handleLinkEnd(ElementLinkEnd element) throws IOException, FormatException {
    }

    /**
     * Handle an escape element.
     */
    public void handleEscape(ElementEscape element) throws IOException, FormatException {
    }

    /**
     * Handle an PDF element.
     */
    public void handlePdf(ElementPdf element) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of a document/worksheet element.
     */
    public void handleDocument(Worksheet element) throws IOException, FormatException {
    }

    /**
     * Handle the beginning of a textbox.
     *
     * @param elementTextbox the textbox element that provides us different aspects about the textbox.
     */
    public void handleTextbox(ElementTextbox elementTextbox) throws IOException, FormatException {
    }

    /**
     * Handle the end of a textbox.
     *
     * @param elementTextboxEnd the end-of-textbox element that provides us different aspects about the textbox.
     */
    public void handleTextboxEnd(ElementTextboxEnd elementTextboxEnd) throws IOException, FormatException {
    }

    /**
     * Called at the end of our input stream so we can finish up the rest
     * of our document.
     */
    public void finish() throws IOException, FormatException {
    }

    /**
     * @return true if we want to get called for this element. Accepts every element by default.
     */
    public boolean acceptElement(Element element) throws IOException, FormatException {
        // Every element is accepted unless a subclass narrows this.
        return true;
    }

    /**
     * Close this. Does nothing by default.
     */
    public void close2() throws IOException, FormatException {
    }
}
