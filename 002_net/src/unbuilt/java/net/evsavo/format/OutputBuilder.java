/*
 * Base for every report output format: the static create factory picks a concrete builder from the
 * report type, and that builder receives a write call per document element. Only writeText is
 * abstract; the other write methods do nothing by default, except that content-control tags and
 * charts fall back to writeText or writePicture. beginElement and endElement keep a stack of
 * TablePos entries so subclasses can ask which table, row, row index and cell they are in and
 * attach their own per-table data, and saveTableStack and restoreTableStack swap whole stacks.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementContentControl;
import net.evsavo.document.ElementContentControlEnd;
import net.evsavo.document.ElementContentControlTag;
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
import net.evsavo.document.SubDocument;
import net.evsavo.env.TraceException;
import net.evsavo.format.csv.CsvOutputBuilder;
import net.evsavo.format.excel.ExcelOutputBuilder;
import net.evsavo.format.htm.HtmlWriter;
import net.evsavo.format.htm.HtmlWriter2;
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

public abstract class OutputBuilder {

    /**
     * Flag indicating that we're headed for direct output.
     *
     * @return Returns the directOutput.
     */
    protected boolean isDirectOutput() {
        // The base answers false; subclasses can override it to report direct output.
        return false;
    }

    /**
     * Starts false and nothing in this class changes it, so its meaning comes from subclasses.
     */
    protected boolean started = false;

    /**
     * Keeps track of what table we are on, what row, what cell.
     */
    private static class TablePos {
        ElementTable table;
        ElementRow row = null;
        /**
         * Set by searching the table when a row begins while this is 0, then advanced by
         * endElement for each element of type 18.
         */
        int rowIndex = 0;
        ElementCell cell = null;
        /**
         * Reset to 0 whenever a row begins and advanced by endElement for each element of type 19;
         * no getter in this class exposes it.
         */
        int cellIndex = 0;
        /**
         * Free slot for subclass data bound to this table level, read and written through
         * getUserData and setUserData.
         */
        Object userData = null;

        TablePos(ElementTable table) {
            this.table = table;
        }
    }

    /**
     * Stack of tables.
     */
    private LinkedList tableStack = new LinkedList();

    protected boolean hasTables() {
        return tableStack.size() > 0;
    }

    protected int getTableDepth() {
        return tableStack.size();
    }

    /**
     * These getters read the innermost table via getLast, which throws NoSuchElementException when
     * no table is open; check hasTables first.
     */
    protected ElementTable getTable() {
        return ((TablePos) tableStack.getLast()).table;
    }

    /**
     * Index 0 is the outermost open table and getTableDepth() - 1 the innermost.
     */
    protected ElementTable getTableAt(int tableNum) {
        return ((TablePos) tableStack.get(tableNum)).table;
    }

    protected ElementRow getRow() {
        return ((TablePos) tableStack.getLast()).row;
    }

    protected ElementRow getRowAt(int tableNum) {
        return ((TablePos) tableStack.get(tableNum)).row;
    }

    protected int getRowIndex() {
        return ((TablePos) tableStack.getLast()).rowIndex;
    }

    /**
     * Holds the last cell begun in the innermost table; it is not cleared when the cell or row
     * ends.
     */
    protected ElementCell getCell2() {
        return ((TablePos) tableStack.getLast()).cell;
    }

    protected Object getUserData() {
        return ((TablePos) tableStack.getLast()).userData;
    }

    protected Object getUserDataAt(int tableNum) {
        return ((TablePos) tableStack.get(tableNum)).userData;
    }

    /**
     * The value lives in the innermost TablePos and is discarded when endElement pops that table.
     */
    protected void setUserData(Object userData) {
        ((TablePos) tableStack.getLast()).userData = userData;
    }

    /**
     * Saved stacks from tables.
     */
    private LinkedList savedStacks = new LinkedList();

    /**
     * After this call getTableDepth returns 0 and the enclosing tables stay hidden until
     * restoreTableStack; each save needs a matching restore.
     */
    protected void saveTableStack() {
        savedStacks.add(tableStack);
        tableStack = new LinkedList();
    }

    protected void restoreTableStack() {
        // Replaces the current stack with the most recently saved one, discarding any tables still
        // open on it; with nothing saved LinkedList.removeLast throws NoSuchElementException.
        tableStack = (LinkedList) savedStacks.removeLast();
    }

    /**
     * Create an output builder for that report type.
     *
     * @param rtfinf  the report to produce.
     * @param strmOut stream to write to.
     */
    public static OutputBuilder create(SubDocument doc, ProcessReportAPI rtfinf, OutputStream strmOut)
            throws IOException, IllegalArgumentException, OutputLimitationException {
        // The report type code alone selects the class. Types 7 and 8 share WordMLOutputBuilder;
        // the WordML, xlsx and pptx builders take rtfinf uncast, while the others cast it to their
        // API type and so throw ClassCastException if rtfinf does not implement it.
        switch (rtfinf.getReportType()) {
            case 1:
                return new RtfOutputBuilder(doc, strmOut, (ProcessRtfAPI) rtfinf);
            case 2:
                return new PdfOutputBuilder(doc, strmOut, (ProcessPdfAPI) rtfinf);
            case 3:
                // HTML output is split again by CSS type: 1 selects HtmlWriter2, any other value
                // HtmlWriter.
                if (((ProcessHtmlAPI) rtfinf).getCssType() == 1)
                    return new HtmlWriter2(doc, strmOut, (ProcessHtml) rtfinf);
                else
                    return new HtmlWriter(doc, strmOut, (ProcessHtml) rtfinf);
            case 4:
                return new TxtOutputBuilder(doc, strmOut, (ProcessTxtAPI) rtfinf);
            case 5:
                return new XlsOutputBuilder(doc, strmOut, (ProcessXlsAPI) rtfinf);
            case 6:
                return new ExcelOutputBuilder(doc, strmOut, (ProcessExcelMLAPI) rtfinf);
            case 7:
            case 8:
                return new WordMLOutputBuilder(doc, strmOut, rtfinf);
            case 9:
                return new XlsxOutputBuilder(doc, strmOut, rtfinf);
            case 10:
                return new PptxOutputBuilder(doc, strmOut, rtfinf);
            case 12:
                return new CsvOutputBuilder(doc, strmOut, (ProcessCsvAPI) rtfinf);
            case 11:
                // The printer builder is the only one created without the output stream.
                return new PrinterOutputBuilder(doc, (ProcessPrinterAPI) rtfinf);
            default:
                // Any other code, e.g. 0, ends in an IllegalArgumentException naming the value.
                throw new IllegalArgumentException("Unknown report type: " + rtfinf.getReportType());
        }
    }

    /**
     * Called before we start a document.
     */
    public void beginDocument() throws IOException, OutputLimitationException {
    }

    /**
     * Called at the end of a document.
     */
    public void endDocument() throws IOException, OutputLimitationException {
    }

    /**
     * @return true when this element is acceptable.
     */
    public boolean acceptsElement(Element ei) throws IOException, OutputLimitationException {
        // The default accepts every element; subclasses may override it to filter.
        return true;
    }

    /**
     * This sets up the variable tableStack to keep track of which cells we are in, etc.  IF you override this,
     * make SURE you call this either at the beginning or end of your code.
     */
    public void beginElement(Element ei) throws IOException, OutputLimitationException {
        // Only three element types change the stack here: 15 pushes a TablePos for the
        // ElementTable, 16 records the row and restarts the cell count, and 2 records the cell;
        // all others leave it alone.
        TablePos tp;
        switch (ei.getType()) {
            case 15:
                tableStack.add(new TablePos((ElementTable) ei));
                break;

            case 16:
                tp = (TablePos) tableStack.getLast();
                tp.row = (ElementRow) ei;
                tp.cellIndex = 0;
                // The row's position is looked up only while rowIndex is 0; e.g. if the first row
                // begun is table row 3, rowIndex becomes 3 and later rows rely on endElement's
                // increments instead of a new search.
                if (tp.rowIndex == 0) {
                    for (int i = 0; i < tp.table.getNumRows(); i++) {
                        // Rows are matched by identity hash code, not equals, so the row element
                        // must be the same instance the table holds.
                        if (System.identityHashCode(tp.table.getRow(i)) == System.identityHashCode(tp.row)) {
                            tp.rowIndex = i;
                            break;
                        }
                    }
                }
                break;

            case 2:
                tp = (TablePos) tableStack.getLast();
                tp.cell = (ElementCell) ei;
                break;
        }
    }

    /**
     * Mirrors beginElement: 19 advances cellIndex, 18 advances rowIndex and 17 pops the innermost
     * TablePos; a subclass overriding this must still call it or the stack never shrinks.
     */
    public void endElement(Element ei) {
        TablePos tp;
        switch (ei.getType()) {
            case 19:
                tp = (TablePos) tableStack.getLast();
                tp.cellIndex++;
                break;

            case 18:
                tp = (TablePos) tableStack.getLast();
                tp.rowIndex++;
                break;

            case 17:
                tableStack.removeLast();
                break;
        }
    }

    /**
     * The write methods from here on do nothing by default, so a subclass need override only the
     * elements its format handles; writeText is the single abstract one.
     */
    public void writeSection(ElementSection esect) throws IOException, OutputLimitationException {
    }

    public void writeHeader(ElementHeader eheader) throws IOException, OutputLimitationException {
    }

    public void writeHeaderEnd(ElementHeaderEnd eheaderend) throws IOException, OutputLimitationException {
    }

    public void writeTable(ElementTable etbl) throws IOException, OutputLimitationException {
    }

    public void writeTableEnd(ElementTableEnd etblend) throws IOException, OutputLimitationException {
    }

    public void writeRow(ElementRow erow) throws IOException, OutputLimitationException {
    }

    public void writeRowEnd(ElementRowEnd erowend) throws IOException, OutputLimitationException {
    }

    public void writeCell(ElementCell ecell) throws IOException, OutputLimitationException {
    }

    public void writeCellEnd(ElementCellEnd ecellend) throws IOException, OutputLimitationException {
    }

    public void writePara(ElementPara epara, ElementChar echar) throws IOException, OutputLimitationException {
    }

    /**
     * writeContentControlTag and writeChart route tag text through this method.
     */
    public abstract void writeText(ElementText ctext) throws IOException, OutputLimitationException;

    public void writeChar(ElementChar echar) throws IOException, OutputLimitationException {
    }

    public void writeTab(ElementTab etab) throws IOException, OutputLimitationException {
    }

    public void writeEoln(ElementEoln eln) throws IOException, OutputLimitationException {
    }

    public void writeBreak(ElementBreak ebrk) throws IOException, OutputLimitationException {
    }

    public void writePicture(ElementPict epict) throws IOException, OutputLimitationException {
    }

    public void writeField(ElementField eld) throws IOException, OutputLimitationException {
    }

    public void writeFieldEnd(ElementFieldEnd feld) throws IOException, OutputLimitationException {
    }

    public void writeMark(ElementMark emrk) throws IOException, OutputLimitationException {
    }

    public void writeMarkEnd(ElementMarkEnd emrkend) throws IOException, OutputLimitationException {
    }

    public void writeUnknown(ElementUnknown eu) throws IOException, OutputLimitationException {
    }

    public void writeLink(ElementLink elnk) throws IOException, OutputLimitationException {
    }

    public void writeLinkEnd(ElementLinkEnd elnkend) throws IOException, OutputLimitationException {
    }

    public void writeEscape(ElementEscape eesc) throws IOException, OutputLimitationException {
    }

    public void writePdf(ElementPdf epdf) throws IOException, OutputLimitationException {
    }

    public void writeCustom(net.evsavo.document.CustomElement doc) throws IOException, OutputLimitationException {
    }

    public void writeTextbox(ElementTextbox etb) throws IOException, OutputLimitationException {
    }

    public void writeTextboxEnd(ElementTextboxEnd etbe) throws IOException, OutputLimitationException {
    }

    public void writeContentControl(ElementContentControl ecc) throws IOException, OutputLimitationException {
    }

    public void writeContentControlTag(ElementContentControlTag ecc) throws IOException, OutputLimitationException {
        try {
            // A content-control tag is output as its tag text via writeText; with no tag nothing
            // is written.
            if (ecc.getTag() != null)
                writeText(new ElementText(ecc.getTag().toText()));
        } catch (TagException e) {
            // The TagException is rethrown with code 0, so getMessage reads "Error code: 0,
            // details: tag " followed by the element's toString.
            throw new OutputLimitationException(0, "tag " + ecc.toString(), e);
        }
    }

    public void writeContentControlEnd(ElementContentControlEnd ecce) throws IOException, OutputLimitationException {
    }

    public void writeChart(ElementChart echrt) throws IOException, OutputLimitationException {
        try {
            // A chart with an image index of 0 or more is written by passing the chart itself to
            // writePicture; otherwise its tag text, if any, is written as text.
            if (echrt.getImageIndex() >= 0) {
                TraceException.trace();
                writePicture(echrt);
            } else if (echrt.getTag() != null)
                writeText(new ElementText(echrt.getTag().toText()));
        } catch (TagException e) {
            throw new OutputLimitationException(0, "tag " + echrt.toString(), e);
        }
    }

    /**
     * DocIterator lets OutputBuilders access more information about what context they are working in.
     */
    protected DocIterator context;

    /**
     * Returns whatever setContext last stored, null until then.
     */
    public DocIterator getContext() {
        return context;
    }

    public void setContext(DocIterator context) {
        this.context = context;
    }

}
