/*
 * Serves as the common base of the output builders: create turns a report type code into a
 * concrete builder, and the visit methods, mostly empty here, are the per-element hooks a subclass
 * overrides. Table nesting is tracked in a stack of positions. handleElement grows that stack on
 * table, row and cell starts, and updateTablePos advances or shrinks it on their ends, so
 * subclasses can ask for the current table, row, cell and their indices at any depth.
 * pushTableStack and popTableStack save and restore that whole stack. A counter raised by
 * visitChoice and lowered by visitChoiceEnd drives isAppending. A few default visits turn charts,
 * objects, tags, footnote references and symbols into pictures or text through visitPict or
 * handleElement.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ListBody;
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
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.csv.CsvOutputBuilder;
import net.evsavo.format.excel.ExcelOutputBuilder;
import net.evsavo.format.htm.HtmlStyledWriter;
import net.evsavo.format.htm.HtmlWriter;
import net.evsavo.format.image.ImageOutputBuilder;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.printer.PrinterOutputBuilder;
import net.evsavo.format.rtf.RtfWriter;
import net.evsavo.format.svg.SvgOutputBuilder;
import net.evsavo.format.txt.TxtOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xls.XlsOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessCsvAPI;
import net.evsavo.xmlreport.ProcessExcelMLAPI;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessHtmlAPI;
import net.evsavo.xmlreport.ProcessImage;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessPrinterAPI;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.ProcessRtfAPI;
import net.evsavo.xmlreport.ProcessSvgAPI;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.ProcessXlsAPI;

public abstract class OutputBuilder {

    /** the stack used to keep track of where we are in tables, used by derived classes. */
    private LinkedList tableStack = new LinkedList();
    /** >0 while we are inside an ElementChoice. */
    private int appendDepth = 0;

    /**
     * Position within one open table: the table itself, the latest row and cell entered, how many
     * rows and cells have ended, and a free slot for subclass data. Each nesting level has one
     * instance in tableStack, with the innermost last.
     */
    private static class TablePos {
        ElementTable table;
        ElementRow row = null;
        /**
         * Counts rows finished in this table: 0 during the first row, raised by updateTablePos on
         * each ROW_END and never reset while the table is open.
         */
        int rowIndex = 0;
        ElementCell cell = null;
        /**
         * Counts cells finished in the current row; handleElement sets it back to 0 when a new row
         * starts.
         */
        int cellIndex = 0;
        /**
         * Slot for subclass data about this table; it starts null and is discarded with the
         * position when the table ends.
         */
        Object userObject = null;

        TablePos(ElementTable table) {
            this.table = table;
        }
    }

    /** A list of stacks of table position data. */
    private LinkedList savedStacks = new LinkedList();

    /** Push (save) our current table stack and start a new one. */
    protected void pushTableStack() {
        // The old stack is kept as it is in savedStacks, so the table positions open there are
        // untouched until popTableStack brings them back; meanwhile the new empty stack makes
        // hasTable false.
        savedStacks.add(tableStack);
        tableStack = new LinkedList();
    }

    /** Pop (restore) our previously saved table stack. */
    protected void popTableStack() {
        // Restores the most recently saved stack and drops the current one along with any
        // positions it still holds. Each call must match an earlier pushTableStack, since
        // removeLast on an empty LinkedList throws NoSuchElementException.
        tableStack = (LinkedList)savedStacks.removeLast();
    }

    /**
     * Get our correct OutputBuilder from the requested output type.
     * @param doc a copy of the report document parsed from the template
     * @param process the processing options
     * @param out to stream to write the output to
     */

    public static OutputBuilder create(Document doc, ProcessReportAPI process, OutputStream out) throws IOException, IllegalArgumentException, OutputLimitationException {
        try {
            // Each code picks one builder and casts the process to the matching API interface. A
            // process of another class fails with ClassCastException, which is not caught here and
            // so reaches the caller unwrapped.
            switch (process.getReportType()) {
                case 1:
                    return new RtfWriter(doc, out, (ProcessRtfAPI)process);
                case 2:
                    return new PdfOutputBuilder(doc, out, (ProcessPdfAPI)process);
                case 3:
                    // With code 3, a CSS type of 1 selects HtmlWriter and any other value selects
                    // HtmlStyledWriter; both receive the process cast to ProcessHtml.
                    if (((ProcessHtmlAPI)process).getCssType() == 1)
                        return new HtmlWriter(doc, out, (ProcessHtml)process);
                    return new HtmlStyledWriter(doc, out, (ProcessHtml)process);
                case 4:
                    return new TxtOutputBuilder(doc, out, (ProcessTxtAPI)process);
                case 5:
                    return new XlsOutputBuilder(doc, out, (ProcessXlsAPI)process);
                case 6:
                    return new ExcelOutputBuilder(doc, out, (ProcessExcelMLAPI)process);
                case 7:
                // Codes 7 and 8 share one builder, which takes the process without a cast.
                case 8:
                    return new WordMLOutputBuilder(doc, out, process);
                case 9:
                    return new XlsxOutputBuilder(doc, out, process);
                case 10:
                    return new PptxOutputBuilder(doc, out, process);
                case 11:
                    // Like the image builder below, the printer builder is given no output stream,
                    // so out goes unused for code 11.
                    return new PrinterOutputBuilder(doc, (ProcessPrinterAPI)process);
                case 12:
                    return new CsvOutputBuilder(doc, out, (ProcessCsvAPI)process);
                case 13:
                    // ProcessImage and ProcessSvg both give 13: the image builder gets no stream,
                    // and the image format and dpi come from the process.
                    if (process instanceof ProcessImage) {
                        ProcessImage procImage = (ProcessImage)process;
                        return new ImageOutputBuilder(doc, procImage, procImage.getImageFormat(), procImage.getDpi());
                    }
                    return new SvgOutputBuilder(doc, out, (ProcessSvgAPI)process);
            }
        } catch (TinyException | TemplateParseException e) {
            // A TinyException or TemplateParseException from a constructor is rewrapped so callers
            // only handle IOException, with the original kept as the cause.
            throw new IOException(e.getMessage(), e);
        }
        // This is reached only for a code outside 1 to 13.
        throw new IllegalArgumentException("Unknown report type: "+process.getReportType());
    }

    /**
     * Returns false in this class; a subclass can override it.
     */
    protected boolean isEnabled() {
        return false;
    }

    /** are we currently appending? */
    public boolean isAppending() {
        // True from a visitChoice until its matching visitChoiceEnd; with nested choices it stays
        // true until the outermost one ends.
        return appendDepth > 0;
    }

    /** Do we have a table? */
    protected boolean hasTable() {
        // This and tableDepth read only the size of the current stack, so after pushTableStack
        // they report 0 even while an outer table is open in the saved stack.
        return tableStack.size() > 0;
    }

    /** Return the current table depth. A depth of 1 means 1 table, more means tables within tables. */
    protected int tableDepth() {
        return tableStack.size();
    }

    /** The "current" table. */
    protected ElementTable currentTable() {
        // Gives the innermost open table, because positions are appended at the end. Like the
        // other current accessors it needs an open table, since getLast on an empty stack throws
        // NoSuchElementException.
        return ((TablePos)tableStack.getLast()).table;
    }

    /** A table. */
    protected ElementTable tableAt(int depth) {
        // Depth counts from the outermost table at 0. For a table nested in a cell of another,
        // tableAt(0) is the outer table and tableAt(1) equals currentTable(). The same indexing
        // holds for rowAt, userObjectAt and setUserObject with a depth.
        return ((TablePos)tableStack.get(depth)).table;
    }

    /** The "current" row. */
    protected ElementRow currentRow() {
        // Null until the first row of the innermost table has been handled; afterwards it keeps
        // the last row entered, even after that row has ended.
        return ((TablePos)tableStack.getLast()).row;
    }

    /** A row. */
    protected ElementRow rowAt(int depth) {
        return ((TablePos)tableStack.get(depth)).row;
    }

    /** The "current" rowindex. */
    protected int currentRowIndex() {
        return ((TablePos)tableStack.getLast()).rowIndex;
    }

    /** The "current" cell. */
    protected ElementCell currentCell() {
        // Null before the first cell of the table. It is cleared neither at CELL_END nor when a
        // new row begins, so between rows it still holds the previous row's last cell.
        return ((TablePos)tableStack.getLast()).cell;
    }

    /** The "current" cellindex. */
    protected int currentCellIndex() {
        // Example: during the third cell of a row this is 2, since two CELL_END elements have
        // raised it from 0.
        return ((TablePos)tableStack.getLast()).cellIndex;
    }

    /** The "current" user object. */
    protected Object currentUserObject() {
        return ((TablePos)tableStack.getLast()).userObject;
    }

    /** The user object. */
    protected Object userObjectAt(int depth) {
        return ((TablePos) tableStack.get(depth)).userObject;
    }

    /** Set the "current" user object. */
    protected void setUserObject(Object user) {
        ((TablePos)tableStack.getLast()).userObject = user;
    }

    /** Set the user object of the table at depth (0 for the outermost nested table). */
    protected void setUserObject(int depth, Object user) {
        ((TablePos) tableStack.get(depth)).userObject = user;
    }

    /**
     * Is the layout "fixed"?
     * By default this is false.
     * @return false by default.
     */
    protected boolean isLayoutFixed() {
        return false;
    }

    public void visitListBody(ListBody list) {
    }

    /** the current place we are in the Definition. */
    protected DocumentElementIterator context;

    public DocumentElementIterator getContext() {
        return context;
    }

    /** The Definition we are at. */
    public void setContext(DocumentElementIterator context1) {
        context = context1;
    }

    /**
     * Handle an element, tracking the current table, row and cell.
     * @param e the element to handle
     */
    public void handleElement(Element e) throws IOException, OutputLimitationException, TinyException {
        // Updates table tracking for start elements only; every other type passes through without
        // effect. The stack relies on elements arriving in document order: a ROW or CELL needs its
        // TABLE handled first, or getLast throws NoSuchElementException. Other visit methods here
        // feed synthetic ElementText objects back through this method, so an override sees them
        // like any other element.
        switch (e.getType()) {
            case Element.TYPE_TABLE:
                // Each table start pushes a fresh position, so a nested table gets its own row and
                // cell counters while the outer table's counters wait below it.
                tableStack.add(new TablePos((ElementTable)e));
                break;
            case Element.TYPE_ROW:
                // A new row restarts cell counting but keeps rowIndex, which only updateTablePos
                // advances.
                TablePos tp = (TablePos)tableStack.getLast();
                tp.row = (ElementRow)e;
                tp.cellIndex = 0;
                break;
            case Element.TYPE_CELL:
                ((TablePos)tableStack.getLast()).cell = (ElementCell)e;
                break;
        }
    }

    /**
     * Counterpart of handleElement for end elements: ROW_END and CELL_END raise the innermost
     * counters, and TABLE_END pops the position to expose the enclosing table again. It expects a
     * table to be open, for the same getLast and removeLast reason.
     */
    public void updateTablePos(Element element) {
        switch (element.getType()) {
            case Element.TYPE_ROW_END:
                ((TablePos)tableStack.getLast()).rowIndex++;
                break;
            case Element.TYPE_TABLE_END:
                // The popped position takes its user object with it, and the enclosing table's
                // counters resume where they were.
                tableStack.removeLast();
                break;
            case Element.TYPE_CELL_END:
                ((TablePos)tableStack.getLast()).cellIndex++;
                break;
        }
    }

    /**
     * The visit methods with empty bodies are no-ops in this class. A builder overrides only the
     * element kinds it renders, and the rest produce no output by default.
     */
    public void visitSection(ElementSection e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitHeader(ElementHeader e2) throws IOException, OutputLimitationException {
    }

    public void visitHeaderEnd(ElementHeaderEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitTable(ElementTable e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTableEnd(ElementTableEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitRow(ElementRow e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitRowEnd(ElementRowEnd e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitCell(ElementCell e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitCellEnd(ElementCellEnd e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitBreak(ElementBreak e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitChar(ElementChar e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitEoln(ElementEoln e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitField(ElementField e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFieldEnd(ElementFieldEnd e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitMark(ElementMark e2) throws IOException, OutputLimitationException {
    }

    public void visitMarkEnd(ElementMarkEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitParaChar(ElementPara e3, ElementChar e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitParaEnd(ElementParaEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitPict(ElementPict e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTab(ElementTab e2) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * This is the only abstract visit method, so each concrete builder has to supply display
     * handling.
     */
    public abstract void visitDisplay(ElementDisplay e2) throws IOException, OutputLimitationException;

    public void visitUnknown(ElementUnknown e2) throws IOException, OutputLimitationException {
    }

    public void visitLink(ElementLink e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitLinkEnd(ElementLinkEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitPdf(ElementPdf e2) throws IOException, OutputLimitationException {

    }

    public void visitWorksheet(ElementWorksheet e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTextbox(ElementTextbox e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTextboxEnd(ElementTextboxEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitContentControlTag(ElementContentControlTag e2) throws IOException, OutputLimitationException, TinyException {
        // A tag's text is emitted as an ElementText through handleElement; with no tag nothing is
        // written. A TagException from toText is rethrown as an OutputLimitationException with
        // code 0, keeping the element description and the cause.
        try {
            if (e2.getTag() != null)
                handleElement(new ElementText(e2.getTag().toText()));
        } catch (TagException e) {throw new OutputLimitationException(0, "tag " + e2.toString(), e);}
    }

    public void visitContentControl(ElementContentControl e2) throws IOException, OutputLimitationException {
    }

    public void visitContentControlEnd(ElementContentControlEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitChart (ElementChart e2) throws IOException, OutputLimitationException, TinyException {
        try {
            // A chart with an image index of 0 or more is drawn as a picture through visitPict.
            // Otherwise its tag, if any, is written as text, and a chart with neither produces
            // nothing. TagException is wrapped as in visitContentControlTag.
            if (e2.getImageIndex() >= 0) {
                DebugTrace.trace();
                visitPict(e2);
            }
            else if (e2.getTag() != null)
                handleElement(new ElementText(e2.getTag().toText()));
        } catch (TagException e) {throw new OutputLimitationException(0, "tag " + e2.toString(), e);}
    }

    public void visitChartNative (ElementChartNative e2) throws IOException, OutputLimitationException, TinyException {
        // Unlike visitChart there is no text fallback, so a negative image index leaves the native
        // chart without output.
        if (e2.getImageIndex() >= 0) {
            DebugTrace.trace();
            visitPict(e2);
        }
    }

    public void visitAlternateContent(ElementAlternateContent e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitChoice(ElementChoice e2) throws IOException, OutputLimitationException, TinyException {
        // traceIf is given true only when a choice opens while another is still open; the
        // increment then makes isAppending true.
        DebugTrace.traceIf(appendDepth > 0);
        appendDepth++;
    }

    public void visitChoiceEnd(ElementChoiceEnd e2) throws IOException, OutputLimitationException {
        // Must pair with visitChoice so the depth returns to its value before the choice.
        appendDepth--;
    }

    public void visitFallback(ElementFallback e2) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFallbackEnd(ElementFallbackEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitAlternateContentEnd(ElementAlternateContentEnd e2) throws IOException, OutputLimitationException {
    }

    public void visitObject(ElementObject e2) throws IOException, OutputLimitationException, TinyException {
        // Embedded objects get the picture handling by default, so a builder that overrides
        // visitPict also covers objects, and charts and native charts that have images.
        visitPict(e2);
    }

    public void visitDrawing(ElementDrawing e2) throws IOException, OutputLimitationException {

    }

    public void visitFootnoteReference(ElementFootnoteReference e2) throws IOException, OutputLimitationException, TinyException {
        // The reference element is wrapped in an ElementText and sent through handleElement, so it
        // is rendered like ordinary text; visitFootnoteRef does the same.
        handleElement(new ElementText(e2));
    }

    public void visitFootnoteRef(ElementFootnoteRef e2) throws IOException, OutputLimitationException, TinyException {
        handleElement(new ElementText(e2));
    }

    public void visitFootnote(ElementFootnote e2) throws IOException, OutputLimitationException, TinyException {

    }

    public void visitFootnoteEnd(ElementFootnoteEnd e2) throws IOException, OutputLimitationException {

    }

    public void visitFootnotesDoc(ElementFootnotesDoc e2) throws IOException, OutputLimitationException, TinyException {

    }

    public void visitFootnotesDocEnd(ElementFootnotesDocEnd e2) throws IOException, OutputLimitationException, TinyException {

    }

    public void visitFootnoteBlock(ElementFootnoteBlock e2) throws IOException, OutputLimitationException {

    }

    public void visitFootnoteBlockEnd(ElementFootnoteBlockEnd e2) throws IOException, OutputLimitationException {

    }

    public void visitPermStart(ElementPermStart e2) throws IOException, OutputLimitationException, TinyException {

    }

    public void visitPermEnd(ElementPermEnd e2) throws IOException, OutputLimitationException, TinyException {

    }

    public void visitSymbol(ElementSymbol e2) throws IOException, OutputLimitationException, TinyException {
        // Symbol code 1 becomes a soft hyphen (U+00AD) and code 2 a non-breaking hyphen (U+2011),
        // each emitted as text through handleElement; any other code produces nothing.
        switch (e2.getSymbol()) {
            case 1:
                handleElement(new ElementText("\u00AD"));
                break;
            case 2:
                handleElement(new ElementText("\u2011"));
                break;
        }
    }

    /**
     * Empty in this class; a subclass can override it.
     */
    public void endDocument() throws IOException, OutputLimitationException, TinyException {
    }

    /** Whether this builder accepts the given element; by default every element is accepted. */
    public boolean acceptsElement(Element e2) throws IOException, OutputLimitationException, TinyException {
        return true;
    }

    /** Done with output - do any final writing. */
    public void finishOutput() throws IOException, OutputLimitationException, TinyException {
    }
}
