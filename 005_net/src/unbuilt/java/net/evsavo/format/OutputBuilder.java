package net.evsavo.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.ElementCursor;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementAlternateContentEnd;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementChoiceEnd;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.ElementFallbackEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteBlockEnd;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.Checks;
import net.evsavo.format.csv.CsvOutputBuilder;
import net.evsavo.format.excel.ExcelOutputBuilder;
import net.evsavo.format.htm.HtmlOutputBuilder;
import net.evsavo.format.htm.HtmlDocumentWriter;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.printer.PrinterOutputBuilder;
import net.evsavo.format.rtf.RtfOutputBuilder;
import net.evsavo.format.txt.TxtOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xls.XlsOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessCsvAPI;
import net.evsavo.xmlreport.ProcessExcelMLAPI;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessHtmlAPI;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessPrinterAPI;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.ProcessRtfAPI;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.ProcessXlsAPI;

/**
 * Visitor for the document that builds output.
 *
 */
public abstract class OutputBuilder
{
    /**
     * Cursor supplied from outside through setContext; this class only stores and returns it, so
     * it is null until set.
     */
    protected ElementCursor context;

    /**
     * Stack of TablePos entries, one per table open in the current nesting scope: entries are
     * appended when a table element arrives and removed from the end, so getLast is the innermost
     * table and index 0 the outermost.
     */
    private LinkedList tablePositions=new LinkedList();

    /**
     * List of positions in tables. May have a max 1 entry unless we have nested tables.
     */
    private static class TablePos {
        /**
         * Current table position.
         */
        ElementTable table;
        /**
         * Current row within the table.
         */
        ElementRow  row = null;
        /**
         * Increased on each type 18 marker for this table; unlike cellIndex it is never reset, so
         * it keeps counting across all rows of the table.
         */
        int rowIndex = 0;
        /**
         * Current cell within the row.
         */
        ElementCell cell = null;
        /**
         * Reset to 0 whenever a type 16 element records a new row, and increased on each type 19
         * marker; for example, a row followed by two such markers leaves it at 2.
         */
        int cellIndex = 0;
        /**
         * Currently active tag.
         */
        Object tag = null;
        /**
         * Only the table is known when the entry is made, so row and cell stay null and
         * currentRow/currentCell return null until the matching elements arrive.
         */
        TablePos(ElementTable table) {
            this.table=table;
        }
    }
    /**
     * Depth of open Choice elements, raised in visitChoice, lowered in visitChoiceEnd and read by
     * isAppending.
     */
    private int appendLevel=0;
    /**
     * Holds whole tablePositions lists set aside by pushTablePositions, with the most recently
     * pushed list at the end.
     */
    private LinkedList savedTablePositions=new LinkedList();
    /**
     * Push the current table position (in case of nest tables).
     */
    protected  void  pushTablePositions(){
        // The current list object itself is parked and a new empty one takes over. Until
        // popTablePositions restores the outer list, hasTablePositions returns false and the
        // current* accessors throw.
        savedTablePositions.add(tablePositions);
        tablePositions =new LinkedList();
    }

    /**
     * Pop the current table position (in case of nest tables).
     */
    protected void popTablePositions(){
        // Must pair with an earlier push; with nothing saved, removeLast throws
        // NoSuchElementException. Any entries added since the push are discarded along with the
        // inner list.
        tablePositions=(LinkedList)savedTablePositions.removeLast();
    }

    /** Create the appropriate visitor for the output type.
     *
     * @param document The document that the output builder is visiting.
     * @param ro   Report to process.
     * @param out  Stream to write output to.
     * @return Valid output builder for the output type.
     */
    public static OutputBuilder create(Document document, ProcessReportAPI ro, OutputStream out)
            throws IOException, IllegalArgumentException, OutputLimitationException {
        // Each branch casts ro to the API interface its builder takes, so a report object that
        // does not implement it fails with ClassCastException. Codes 7 and 8 share the WordML
        // builder, and code 11 builds the printer builder without the output stream.
        switch (ro.getReportType()) {
            case 1:
                return new RtfOutputBuilder(document, out, (ProcessRtfAPI) ro);
            case 2:
                return new PdfOutputBuilder(document, out, (ProcessPdfAPI) ro);
            case 3:
                ProcessHtmlAPI ph = (ProcessHtmlAPI) ro;
                // For type 3 the CSS type picks the writer: a value of 1 yields HtmlDocumentWriter
                // and any other value HtmlOutputBuilder, and both receive ro cast to ProcessHtml.
                return ph.getCssType() == 1 ? new HtmlDocumentWriter(document, out, (ProcessHtml) ro) : new HtmlOutputBuilder(document, out, (ProcessHtml) ro);
            case 4:
                return new TxtOutputBuilder(document, out, (ProcessTxtAPI) ro);
            case 5:
                return new XlsOutputBuilder(document, out, (ProcessXlsAPI) ro);
            case 6:
                return new ExcelOutputBuilder(document, out, (ProcessExcelMLAPI) ro);
            case 7:
            case 8:
                return new WordMLOutputBuilder(document, out, ro);
            case 9:
                return new XlsxOutputBuilder(document, out, ro);
            case 10:
                return new PptxOutputBuilder(document, out, ro);
            case 11:
                return new PrinterOutputBuilder(document,  (ProcessPrinterAPI) ro);
            case 12:
                return new CsvOutputBuilder(document, out,  (ProcessCsvAPI) ro);
            default:
                // Any code outside 1 to 12 ends here, with the unknown value in the message.
                throw new IllegalArgumentException("Unknown report type: " + ro.getReportType());
        }
    }

    /**
     * Returns true if inside a Wordprocessing2010 Choice element - output builder tells current document output will be ignored.
     */
     protected boolean isSuppressed() {
        // Default answer is false; unlike isAppending, it does not look at appendLevel.
        return false;
    }

    /**
     * Returns true if we are currently appending (currently only true for Wordprocessing2010 Choice element).
     */
    public boolean isAppending() {
        // For example, after one visitChoice the level is 1 and this returns true; the matching
        // visitChoiceEnd brings it back to 0 and false.
        return appendLevel>0;
    }

    /**
     * Returns true if current output context is inside a table (i.e. we have at least one previous table but no subsequent table end).
     */
    protected boolean hasTablePositions() {
        return tablePositions.size()>0;
    }

    /**
     * Returns the number of tables we are currently inside (starts at 0 if we are not in a table then increases with nesting).
     */
    protected int tablePositionCount() {
        return tablePositions.size();
    }

    /**
     * Innermost open table. Like the other current* accessors it uses getLast, so it throws
     * NoSuchElementException when no table is open.
     */
    protected ElementTable currentTable() {
        return ((TablePos)tablePositions.getLast()).table;
    }

    /**
     * Level counts from the outside: 0 is the outermost open table and tablePositionCount()-1 the
     * innermost, and any other value throws IndexOutOfBoundsException.
     */
    protected ElementTable tableAt(int level) {
        return ((TablePos)tablePositions.get(level)).table;
    }

    /**
     * Null until a row element has been recorded for the innermost table.
     */
    protected ElementRow currentRow() {
        return ((TablePos)tablePositions.getLast()).row;
    }

    protected ElementRow rowAt(int level) {
        return ((TablePos)tablePositions.get(level)).row;
    }

    /**
     * Returns the current row index (number of rows we are in, starts at 0).
     */
    protected int currentRowIndex() {
        return ((TablePos)tablePositions.getLast()).rowIndex;
    }


    /**
     * Last cell recorded for the innermost table. A new row does not clear it, so right after a
     * row starts it can still refer to a cell of the previous row.
     */
    protected ElementCell currentCell() {
        return ((TablePos)tablePositions.getLast()).cell;
    }

    /**
     * Returns the current column index (number cells we are in, starts at 0).
     */
    protected int currentCellIndex() {
        return ((TablePos)tablePositions.getLast()).cellIndex;
    }

    /**
     * This class writes the tag slot only through setCurrentTag, and each new table starts with
     * null.
     */
    protected Object currentTag() {
        return ((TablePos)tablePositions.getLast()).tag;
    }

    protected Object tagAt(int level) {
        return ((TablePos)tablePositions.get(level)).tag;
    }

    /**
     * Writes to the innermost table's entry only; outer tables keep their own tag, which tagAt can
     * read.
     */
    protected void setCurrentTag(Object obj) {
        ((TablePos)tablePositions.getLast()).tag = obj;
    }

    public ElementCursor getContext() {
        return context;
    }

    public void setContext(ElementCursor context) {
        this.context = context;
    }

    /**
     * Tracks table structure only: type 15 opens a new TablePos, type 16 records the row on the
     * innermost entry and resets its cellIndex, and type 2 records the cell; every other type is
     * ignored here. The 16 and 2 branches need a table already open and otherwise throw
     * NoSuchElementException.
     */
    public void handleElement(Element item) throws IOException, OutputLimitationException {
        switch (item.getType()) {
            case 15:
                tablePositions.add(new TablePos((ElementTable)item));
                break;
            case 16:
                TablePos tp = ((TablePos)tablePositions.getLast());
                tp.row = (ElementRow)item;
                tp.cellIndex = 0;
                break;
            case 2:
                ((TablePos)tablePositions.getLast()).cell = (ElementCell)item;
                break;
            default:
                break;
        }
    }

    /**
     * Counterpart that closes or advances positions: 17 drops the innermost table, 18 increases
     * its rowIndex and 19 its cellIndex. Each of these needs an open table; with an empty list
     * they throw NoSuchElementException.
     */
    public void handleTableMarker(Element item) {
        switch (item.getType()) {
            case 17:
                tablePositions.removeLast();
                break;
            case 18:
                ((TablePos)tablePositions.getLast()).rowIndex++;
                break;
            case 19:
                ((TablePos)tablePositions.getLast()).cellIndex++;
                break;
            default:
                break;
        }
    }

    public void visitSection(ElementSection eol) throws IOException, OutputLimitationException {
    }

    public void visitHeader(ElementHeader header) throws IOException, OutputLimitationException {
    }

    public void visitHeaderEnd(ElementHeaderEnd element) throws IOException, OutputLimitationException {
    }

    public void visitTable(ElementTable element) throws IOException, OutputLimitationException {
    }

    public void visitTableEnd(ElementTableEnd element) throws IOException, OutputLimitationException {
    }

    public void visitRow(ElementRow element) throws IOException, OutputLimitationException {
    }

    public void visitRowEnd(ElementRowEnd element) throws IOException, OutputLimitationException {
    }

    public void visitCell(ElementCell cell) throws IOException, OutputLimitationException {
    }

    public void visitCellEnd(ElementCellEnd element) throws IOException, OutputLimitationException {
    }

    public void visitBreak(ElementBreak item) throws IOException, OutputLimitationException {
    }

    public void visitChar(ElementChar item) throws IOException, OutputLimitationException {
    }

    public void visitEoln(ElementEoln item) throws IOException, OutputLimitationException {
    }

    public void visitField(ElementField item) throws IOException, OutputLimitationException {
    }

    public void visitFieldEnd(ElementFieldEnd item) throws IOException, OutputLimitationException {
    }

    public void visitMark(ElementMark item) throws IOException, OutputLimitationException {
    }

    public void visitMarkEnd(ElementMarkEnd item) throws IOException, OutputLimitationException {
    }

    public void visitPara(ElementPara para, ElementChar form) throws IOException, OutputLimitationException {
    }

    public void visitParaEnd(ElementParaEnd item) throws IOException, OutputLimitationException {
    }

    public void visitPict(ElementPict pict) throws IOException, OutputLimitationException {
    }

    public void visitTab(ElementTab item) throws IOException, OutputLimitationException {
    }

    /**
     * The only abstract visit, so every concrete builder must supply its own handling of display
     * elements.
     */
    public abstract void visitDisplay(ElementDisplay tag) throws IOException, OutputLimitationException;

    public void visitUnknown(ElementUnknown tag) throws IOException, OutputLimitationException {
    }

    public void visitLink(ElementLink tag) throws IOException, OutputLimitationException {
    }

    public void visitLinkEnd(ElementLinkEnd tag) throws IOException, OutputLimitationException {
    }

    public void visitPdf(ElementPdf tag) throws IOException, OutputLimitationException {
    }

    public void visitWorksheet(ElementWorksheet tag) throws IOException, OutputLimitationException {
    }

    public void visitTextbox(ElementTextbox txbx) throws IOException, OutputLimitationException {
    }

    public void visitTextboxEnd(ElementTextboxEnd item) throws IOException, OutputLimitationException {
    }

    /**
     * Turns the control's tag into plain text and passes it through handleElement, so the
     * subclass's element handling decides how it is written; a control without a tag adds nothing.
     * A TagException from toText is rethrown as OutputLimitationException with code 0 and the
     * element's string form.
     */
    public void visitContentControlTag(ElementContentControlTag item) throws IOException, OutputLimitationException {
        try {
            if (item.getTag() != null)
                handleElement(new ElementText(item.getTag().toText()));
        } catch (TagException ex) {
            throw new OutputLimitationException(0, "tag " + item.toString(), ex);
        }
    }

    public void visitContentControl(ElementContentControl tc) throws IOException, OutputLimitationException {
    }

    public void visitContentControlEnd(ElementContentControlEnd tc) throws IOException, OutputLimitationException {
    }

    /**
     * A chart with an image index of 0 or more goes to visitPict after Checks.trap. Otherwise its
     * tag, if present, becomes text in the same way as in visitContentControlTag. A negative index
     * with a null tag produces nothing.
     */
    public void visitChart(ElementChart item) throws IOException, OutputLimitationException {
        try {
            if (item.getImageIndex() >= 0) {
                Checks.trap();
                visitPict(item);
            }
            else if (item.getTag() != null)
                handleElement(new ElementText(item.getTag().toText()));
        } catch (TagException ex) {
            throw new OutputLimitationException(0, "tag " + item.toString(), ex);
        }
    }

    /**
     * Only the picture path exists here; a negative image index leaves no output and there is no
     * tag fallback.
     */
    public void visitChartNative(ElementChartNative item) throws IOException, OutputLimitationException {
        if (item.getImageIndex() >= 0) {
            Checks.trap();
            visitPict(item);
        }
    }

    /**
     * Alternate content, fallback and their end elements are ignored by default; of this group,
     * only Choice changes state.
     */
    public void visitAlternateContent(ElementAlternateContent mark) throws IOException, OutputLimitationException {}

    /**
     * Checks.trapIf receives whether a Choice is already open before the level is raised.
     */
    public void visitChoice(ElementChoice element) throws IOException, OutputLimitationException {
        Checks.trapIf(appendLevel > 0);
        appendLevel ++;
    }

    /**
     * Must pair with visitChoice; isAppending turns false once every open Choice has ended.
     */
    public void visitChoiceEnd(ElementChoiceEnd element) throws IOException, OutputLimitationException {
        appendLevel --;
    }

    public void visitFallback(ElementFallback element) throws IOException, OutputLimitationException {}

    public void visitFallbackEnd(ElementFallbackEnd element) throws IOException, OutputLimitationException {}


    public void visitAlternateContentEnd(ElementAlternateContentEnd el) throws IOException, OutputLimitationException {}

    // try and treat OLE objects as images.
    public void visitObject(ElementObject item) throws IOException, OutputLimitationException {
        visitPict(item);
    }

    public void visitDrawing(ElementDrawing item) throws IOException, OutputLimitationException {
    }

    /**
     * The reference element itself is wrapped in ElementText and sent through handleElement, so
     * that ElementText constructor decides its textual form.
     */
    public void visitFootnoteReference(ElementFootnoteReference item) throws IOException, OutputLimitationException {
        handleElement(new ElementText(item));
    }

    /**
     * Same routing as visitFootnoteReference.
     */
    public void visitFootnoteRef(ElementFootnoteRef item) throws IOException, OutputLimitationException {
        handleElement(new ElementText(item));
    }

    public void visitFootnote(ElementFootnote item) throws IOException, OutputLimitationException {
    }

    public void visitFootnoteEnd(ElementFootnoteEnd item) throws IOException, OutputLimitationException {
    }

    public void visitFootnotesDoc(ElementFootnotesDoc tag) throws IOException, OutputLimitationException {
    }

    public void visitFootnotesDocEnd(ElementFootnotesDocEnd tag) throws IOException, OutputLimitationException {
    }

    public void visitFootnoteBlock(ElementFootnoteBlock block) throws IOException, OutputLimitationException {
    }

    public void visitFootnoteBlockEnd(ElementFootnoteBlockEnd block) throws IOException, OutputLimitationException {
    }

    public void visitPermStart(ElementPermStart perm) throws IOException, OutputLimitationException {}

    public void visitPermEnd(ElementPermEnd perm) throws IOException, OutputLimitationException {}

    /**
     * Code 1 becomes a soft hyphen (U+00AD) and code 2 a non-breaking hyphen (U+2011), each sent
     * as text through handleElement; any other symbol code produces nothing.
     */
    public void visitSymbol(ElementSymbol symbol) throws IOException, OutputLimitationException {
        switch ( symbol.getSymbol() ) {
            case 1:
                handleElement(new ElementText("\u00ad"));
                break;
            case 2:
                handleElement(new ElementText("\u2011"));
                break;
            default:
                break;
        }
    }

    /**
     * Empty hook, like close; this class enforces no order between them.
     */
    public void finish() throws IOException, OutputLimitationException {
    }

    /**
     * Returns true if we should allow the element to be processed.
     */
    public boolean acceptElement(Element item)
            throws IOException, OutputLimitationException {
        // Default lets every element through.
        return true;
    }

    public void close() throws IOException, OutputLimitationException  {
    }
}
