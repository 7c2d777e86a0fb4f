/*
 * Base for every output-format builder: enterElement and exitElement bracket each element, and one
 * visit method per element kind lets a subclass override only what its format needs. The base
 * keeps a stack of table positions, one TablePos per open table, changed only by enterElement and
 * exitElement, so subclasses read the current table, row, cell and their indexes instead of
 * tracking them. pushTablePositions and popTablePositions set that stack aside and restore it, so
 * a nested flow can start with no open tables. A few default visits turn charts, objects, footnote
 * references, symbols and content-control tags into pictures or text through visitPict and
 * visitChar, and create picks the concrete builder from the report type.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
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
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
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
import net.evsavo.env.Trap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.csv.CsvOutputBuilder;
import net.evsavo.format.htm.CssOutputBuilder;
import net.evsavo.format.htm.HtmOutputBuilder;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.printer.PrinterOutputBuilder;
import net.evsavo.format.rtf.RtfOutputBuilder;
import net.evsavo.format.svg.SvgOutputBuilder;
import net.evsavo.format.txt.TxtOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessCsvAPI;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessHtmlAPI;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessPrinterAPI;
import net.evsavo.xmlreport.ProcessReportAPI;
import net.evsavo.xmlreport.ProcessRtfAPI;
import net.evsavo.xmlreport.ProcessSvgAPI;
import net.evsavo.xmlreport.ProcessTxtAPI;

import org.apache.log4j.Logger;

/**
 * Top level class for the various output formats.
 */
public abstract class OutputBuilder {

    // our logger
    private static Logger logger = Logger.getLogger(OutputBuilder.class);

    /**
     * Position inside one open table: the table itself, the last row and cell entered (null until
     * the first), row and cell counts that only exitElement advances, and a cellData slot for
     * subclass data read and written through getCellData and setCellData.
     */
    private static class TablePos {
        ElementTable table;
        ElementRow row = null;
        int rowIndex = 0;
        ElementCell cell = null;
        int cellIndex = 0;
        Object cellData = null;

        TablePos(ElementTable ptable) {
            table = ptable;
        }
    }
    /**
     * The innermost open table is the last entry and index 0 is the outermost, which is what the
     * depth-taking getters count from.
     */
    private LinkedList<TablePos> tablePositions = new LinkedList<TablePos>();
    
    // non-zero for elements inside a Choice.
    private int choiceDepth = 0;

    /**
     * Stack of whole table-position lists that were set aside; each pushTablePositions adds one
     * and each popTablePositions removes the last, so calls must pair up.
     */
    private LinkedList<LinkedList<TablePos>> savedTablePositions = new LinkedList<LinkedList<TablePos>>();
    protected void pushTablePositions() {
        // The current list itself is saved, not copied, and a fresh empty list takes its place, so
        // hasOpenTable reports false until a table is entered in the new flow.
        savedTablePositions.add(tablePositions);
        tablePositions = new LinkedList<TablePos>();
    }
    protected void popTablePositions() {
        // Restores exactly the list saved by the matching push, discarding any positions opened
        // since; with nothing saved, removeLast throws NoSuchElementException.
        tablePositions = savedTablePositions.removeLast();
    }

    /**
     * Creates the appropriate builder for the report type.
     *
     * @param doc The template.
     * @param processAPI The process report API user api.
     * @param out Stream (stream) to build to.
     * @return an OutputBuilder for the specified report type.
     * @throws IOException If I/O error reading file.
     */
    public static OutputBuilder create(Document doc, ProcessReportAPI processAPI, OutputStream out)
            throws IOException, IllegalArgumentException, OutputLimitationException {
        try {
            // The report type code selects the builder; for most codes processAPI is cast to the
            // matching API subtype, so an object of another subtype throws ClassCastException.
            switch (processAPI.getReportType()) {
                case 2:
                    return new PdfOutputBuilder(doc, out, (ProcessPdfAPI)processAPI);

                case 3:
                    // Code 3 chooses between two HTML builders by CSS type: 1 gives
                    // HtmOutputBuilder and any other value CssOutputBuilder, both receiving the
                    // API cast to ProcessHtml.
                    if (((ProcessHtmlAPI)processAPI).getCssType() == 1)
                        return new HtmOutputBuilder(doc, out, (ProcessHtml)processAPI);
                    else
                        return new CssOutputBuilder(doc, out, (ProcessHtml)processAPI);

                case 8:
                    // Codes 8, 9 and 10 pass processAPI uncast, so any ProcessReportAPI is
                    // accepted for these three builders.
                    return new WordMLOutputBuilder(doc, out, processAPI);

                case 1:
                    return new RtfOutputBuilder(doc, out, (ProcessRtfAPI)processAPI);

                case 11:
                    // Code 11 is the only builder created without the output stream.
                    return new PrinterOutputBuilder(doc, (ProcessPrinterAPI)processAPI);

                case 9:
                    return new XlsxOutputBuilder(doc, out, processAPI);

                case 4:
                    return new TxtOutputBuilder(doc, out, (ProcessTxtAPI)processAPI);

                case 12:
                    CsvOutputBuilder ret = new CsvOutputBuilder(doc, out, (ProcessCsvAPI)processAPI);
                    return ret;

                case 13:
                    return new SvgOutputBuilder(doc, out, (ProcessSvgAPI)processAPI);

                case 10:
                    return new PptxOutputBuilder(doc, out, processAPI);

                default:
                    // Any code not listed, such as 0, ends here with an IllegalArgumentException
                    // naming the code.
                    throw new IllegalArgumentException("Unknown report type: " + processAPI.getReportType());
            }
        } catch (TinyException tex) {
            // A TinyException from any builder constructor is rewrapped as an IOException that
            // keeps the original message and cause.
            throw new IOException(tex.getMessage(), tex);
        }
    }


    /**
     * Is the layout "fixed"?
     * By default this is false.
     * @return false by default.
     */
    protected boolean isLayoutFixed() {
        return false;
    }

    /**
     * true if inside a Choice element.
     * @return false if not inside a Choice element.
     */
    public boolean isInChoice() {
        // choiceDepth counts nested Choice elements, raised by visitChoice and lowered by
        // visitChoiceEnd, so a subclass that overrides either must call the base version to keep
        // this answer right.
        return choiceDepth > 0;
    }

    public void visitListBody(ListBody list) {
    }
    
    /**
     * Are we in a table?
     * @return If there is a table in progress.
     */
    protected boolean hasOpenTable() {
        return tablePositions.size() > 0;
    }

    /**
     * Get the number of open tables this is in.
     * @return The depth of open tables (0 or more).
     */
    protected int getTableDepth() {
        return tablePositions.size();
    }

    /**
     *
     * @return the innermost open table. Requires an open table (i.e. hasOpenTable true).
     */
    protected ElementTable getCurrentTable() {
        // With no open table, getLast throws NoSuchElementException.
        return tablePositions.getLast().table;
    }

    protected ElementTable getTable(int depth) {
        // depth counts from 0 at the outermost table, so with two open tables getTable(1) is the
        // same as getCurrentTable(); a depth at or past getTableDepth throws
        // IndexOutOfBoundsException.
        return (ElementTable)tablePositions.get(depth).table;
    }

    /**
     *
     * @return null if no row has been entered in the current table.
     */
    protected ElementRow getCurrentRow() {
        // The row stays set after the row is left and is replaced only when the next row is
        // entered, so between rows this still returns the previous row.
        return tablePositions.getLast().row;
    }

    protected ElementRow getRow(int depth) {
        return tablePositions.get(depth).row;
    }

    /**
     * @return current row #, counted by the row ends passed.
     */
    protected int getCurrentRowIndex() {
        // Example: a new table starts at 0; after exitElement sees type 18 twice, this returns 2,
        // the 0-based index of the third row.
        return tablePositions.getLast().rowIndex;
    }

    protected ElementCell getCurrentCell() {
        // Like the row, the cell reference stays set after the cell is left and is replaced only
        // on the next cell entered; entering a new row does not clear it.
        return tablePositions.getLast().cell;
    }

    /**
     * @return current cell in the row, counted by the cell ends passed.
     */
    protected int getCurrentCellIndex() {
        // Reset to 0 each time a type 16 element is entered and raised by each type 19 exit, so in
        // a row's second cell it reads 1.
        return tablePositions.getLast().cellIndex;
    }

    /**
     * Get any data the builder wants stored in the cell.
     * @return null if not set.
     */
    protected Object getCellData() {
        // The value belongs to the table's position entry and changes only through setCellData, so
        // it persists across later rows and cells until replaced.
        return tablePositions.getLast().cellData;
    }

    /**
     * Get any data the builder wants stored in the cell.
     * @param depth 0 for outermost nested table.
     * @return null if not set.
     */
    protected Object getCellData(int depth) {
        return tablePositions.get(depth).cellData;
    }

    protected void setCellData(Object data) {
        tablePositions.getLast().cellData = data;
    }

    protected void setCellData(int depth, Object data) {
        // depth 0 is the outermost open table, letting a subclass attach data to an enclosing
        // table while inside a nested one.
        tablePositions.get(depth).cellData = data;
    }

    /**
     * the iterator set up for this object.
     */
    protected DocIterator docIterator;

    /**
     * @return the docIterator
     */
    public DocIterator getDocIterator() {
        return docIterator;
    }

    /**
     * @param iterator the docIterator to set
     */
    public void setDocIterator(DocIterator iterator) {
        this.docIterator = iterator;
    }

    /**
     * Called when we enter this element in the parse. Tracks the table, row and cell positions.
     * @param element element we are entering.
     */
    public void enterElement(Element element) throws IOException, OutputLimitationException, TinyException {
        // Only three type codes change state: 15 opens a new position for the table, 16 records
        // the row and restarts the cell count, and 2 records the cell; all others pass through
        // untouched.
        switch (element.getType()) {
            case 15:
                tablePositions.add(new TablePos((ElementTable)element));
                break;

            case 16:
                // Rows and cells update the innermost table only, so a table must be entered
                // before its rows and cells or getLast throws NoSuchElementException.
                tablePositions.getLast().row = (ElementRow)element;
                // rowIndex is not reset here; it grows only on exits, while cellIndex restarts for
                // every row.
                tablePositions.getLast().cellIndex = 0;
                break;

            case 2:
                tablePositions.getLast().cell = (ElementCell)element;
                break;
        }
    }

    /**
     * Called when we exit this element in the parse. Tracks the table, row and cell positions.
     * @param element element we are exiting.
     */
    public void exitElement(Element element) {
        // Exits mirror enterElement: type 17 drops the innermost table position, while 18 and 19
        // advance the row and cell counters of the innermost table.
        switch (element.getType()) {
            case 17:
                // Removing the last entry discards its counters and cellData, and the enclosing
                // table resumes with its own row and cell exactly as they stood.
                tablePositions.removeLast();
                break;

            case 18:
                tablePositions.getLast().rowIndex++;
                break;
            case 19:
                tablePositions.getLast().cellIndex++;
                break;
        }
    }

    /**
     * Called when we enter a new section.
     * @param sect current section.
     */
    public void visitSection(ElementSection sect) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * @param header The Header we are starting.
     */
    public void visitHeader(ElementHeader header) throws IOException, OutputLimitationException {
    }

    public void visitHeaderEnd(ElementHeaderEnd headerEnd) throws IOException, OutputLimitationException {
    }

    /**
     * @param table The table we are starting.
     */
    public void visitTable(ElementTable table) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTableEnd(ElementTableEnd tableEnd) throws IOException, OutputLimitationException {
    }

    public void visitRow(ElementRow row) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitRowEnd(ElementRowEnd rowEnd) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitCell(ElementCell cell) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitCellEnd(ElementCellEnd cellEnd) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitBreak(ElementBreak elementBreak) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * Empty by default, so the text that visitContentControlTag, visitChart, the footnote visits
     * and visitSymbol produce is dropped unless a subclass overrides visitChar.
     */
    public void visitChar(ElementChar ec) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitEoln(ElementEoln due) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitField(ElementField field) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFieldEnd(ElementFieldEnd field) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitMark(ElementMark mark) throws IOException, OutputLimitationException {
    }

    public void visitMarkEnd(ElementMarkEnd markEnd) throws IOException, OutputLimitationException {
    }

    /**
     * @param paraIn The paragraph we are entering.
     * @param lineIn The character element passed with it.
     */
    public void visitPara(ElementPara paraIn, ElementChar lineIn) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitParaEnd(ElementParaEnd paraEnd) throws IOException, OutputLimitationException {
    }

    /**
     * Also empty by default; visitChart, visitChartNative and visitObject route here, so a builder
     * that renders pictures covers those elements too.
     */
    public void visitPict(ElementPict pict) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitShape(ElementShape shape) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitShapeEnd(ElementShapeEnd shape) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitGroupShape(ElementGroupShape grp) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitGroupShapeEnd(ElementGroupShapeEnd grp) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTab(ElementTab tab) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * The only abstract visit, so every concrete builder must handle display elements itself;
     * every other visit defaults to doing nothing or to one of the conversions below.
     */
    public abstract void visitDisplay(ElementDisplay disp) throws IOException, OutputLimitationException;

    public void visitLink(ElementLink link) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitLinkEnd(ElementLinkEnd linkEnd) throws IOException, OutputLimitationException {
    }

    public void visitPdf(ElementPdf pdf) throws IOException, OutputLimitationException {
    }

    public void visitWorksheet(ElementWorksheet work) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTextbox(ElementTextbox elementTextbox) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTextboxEnd(ElementTextboxEnd elementTextboxEnd) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitContentControlTag(ElementContentControlTag elementContentControlTag) throws IOException, OutputLimitationException, TinyException {
        try {
            // With a tag attached, its text form is passed on as ordinary text through visitChar;
            // without one nothing is written.
            if (elementContentControlTag.getTag() != null)
                visitChar(new ElementText(elementContentControlTag.getTag().toText()));
        } catch (TagException tex) {
            // A TagException while rendering the tag text is rethrown as OutputLimitationException
            // with 0 as its first argument and the element's string form in the message.
            throw new OutputLimitationException(0, "tag " + elementContentControlTag.toString(), tex);
        }

    }

    public void visitContentControl(ElementContentControl elementContentControl) throws IOException, OutputLimitationException {
    }

    public void visitContentControlEnd(ElementContentControlEnd elementContentControlEnd) throws IOException, OutputLimitationException {
    }

    public void visitChart(ElementChart chart) throws IOException, OutputLimitationException, TinyException {
        try {
            // A cache value of 0 or more sends the chart through visitPict as a picture; only a
            // negative cache falls back to the chart's tag text, and with no tag either nothing is
            // output.
            if (chart.getCache() >= 0) {
                Trap.trap();
                visitPict(chart);
            } else if (chart.getTag() != null)
                visitChar(new ElementText(chart.getTag().toText()));
        } catch (TagException tex) {
            // Same wrapping as for content-control tags: the TagException becomes an
            // OutputLimitationException naming this chart.
            throw new OutputLimitationException(0, "tag " + chart.toString(), tex);
        }
    }

    public void visitChartNative(ElementChartNative chart) throws IOException, OutputLimitationException, TinyException {
        // Unlike visitChart there is no tag fallback, so a negative cache leaves the native chart
        // unwritten.
        if (chart.getCache() >= 0) {
            Trap.trap();
            visitPict(chart);
        }
    }

    public void visitAlternateContent(ElementAlternateContent elementAlternateContent) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitChoice(ElementChoice elementChoice) throws IOException, OutputLimitationException, TinyException {
        Trap.trap(choiceDepth > 0);
        // Each Choice raises the depth and its ChoiceEnd lowers it, so nested Choices leave
        // isInChoice true until the outermost one closes.
        choiceDepth++;
    }

    public void visitChoiceEnd(ElementChoiceEnd elementChoiceEnd) throws IOException, OutputLimitationException {
        // Must pair with visitChoice; the count is not clamped, so an extra end leaves it below
        // zero and isInChoice false.
        choiceDepth--;
    }

    public void visitFallback(ElementFallback elementFallback) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFallbackEnd(ElementFallbackEnd elementFallbackEnd) throws IOException, OutputLimitationException {
    }

    public void visitAlternateContentEnd(ElementAlternateContentEnd elementAlternateContent) throws IOException, OutputLimitationException {
    }

    public void visitObject(ElementObject elementObject) throws IOException, OutputLimitationException, TinyException {
        // Embedded objects get no separate handling by default and are drawn as pictures.
        visitPict(elementObject);
    }

    public void visitDrawing(ElementDrawing elementDrawing) throws IOException, OutputLimitationException {
    }

    public void visitFootnoteReference(ElementFootnoteReference ref) throws IOException, OutputLimitationException, TinyException {
        // The reference is wrapped as a text element and passed on as ordinary text, so builders
        // without footnote handling still receive it through visitChar.
        visitChar(new ElementText(ref));
    }

    public void visitFootnoteRef(ElementFootnoteRef ref) throws IOException, OutputLimitationException, TinyException {
        // Same treatment as a footnote reference: passed to visitChar as a text element.
        visitChar(new ElementText(ref));
    }

    public void visitFootnote(ElementFootnote elementFootnote) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFootnoteEnd(ElementFootnoteEnd elementFootnoteEnd) throws IOException, OutputLimitationException {
    }

    public void visitFootnotesDoc(ElementFootnotesDoc elementFootnotesDoc) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFootnotesDocEnd(ElementFootnotesDocEnd elementFootnotesDocEnd) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFootnoteBlock(ElementFootnoteBlock elementFootnoteBlock) throws IOException, OutputLimitationException {
    }

    public void visitFootnoteBlockEnd(ElementFootnoteBlockEnd elementFootnoteBlockEnd) throws IOException, OutputLimitationException {
    }

    public void visitPermStart(ElementPermStart elementPermStart) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitPermEnd(ElementPermEnd elementPermEnd) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitSymbol(ElementSymbol elementSymbol) throws IOException, OutputLimitationException, TinyException {
        // Only kinds 1 and 2 produce output, each as a one-character text element; any other kind,
        // such as 0, is dropped without output.
        switch (elementSymbol.getKind()) {
            case 1:
                // optional (soft) hyphen.
                visitChar(new ElementText("\u00AD"));
                break;
            case 2:
                // non-breaking hyphen.
                visitChar(new ElementText("\u2011"));
                break;
            default:
                break;
        }
    }

    public void endDocument() throws IOException, OutputLimitationException, TinyException {
    }

     /**
     * Indicates if we should visit this node. By default we visit all nodes.
     * @param element element on top of doc iterator stack.
     * @return if we should process this element.
     */
    public boolean acceptElement(Element element) throws IOException, OutputLimitationException, TinyException {
        return true;
    }

    public void flushOutput() throws IOException, OutputLimitationException, TinyException {
    }
}
