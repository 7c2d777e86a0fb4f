package net.evsavo.format;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.chart.chartml.ChartBuilder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartBase;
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
import net.evsavo.document.element.ElementSectionEnd;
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
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.csv.CsvOutputBuilder;
import net.evsavo.format.htm.CssOutputBuilder;
import net.evsavo.format.htm.HtmOutputBuilder;
import net.evsavo.format.image.ImageOutputBuilder;
import net.evsavo.format.pdf.PdfOutputBuilder;
import net.evsavo.format.postscript.PostScriptOutputBuilder;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.printer.PrinterOutputBuilder;
import net.evsavo.format.rtf.RtfOutputBuilder;
import net.evsavo.format.txt.TxtOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.ProcessCsv;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessHtmlAPI;
import net.evsavo.xmlreport.ProcessImage;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPostScript;
import net.evsavo.xmlreport.ProcessPptx;
import net.evsavo.xmlreport.ProcessPrinter;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessRtf;
import net.evsavo.xmlreport.ProcessTxt;
import net.evsavo.xmlreport.ProcessXlsx;

/**
 * Base class for every output format. startElement and endElement keep a stack of the tables that
 * enclose the current element, so subclasses can ask which table, row and cell they are in. The
 * visit methods are hooks that subclasses override, and most do nothing here.
 */
public abstract class OutputBuilder {
    /**
     * Position inside one open table: the current row and cell, how many rows have ended, and how
     * many cells have ended in the current row. tableStack holds one of these for each open table.
     */
    private static class TablePos {
        TablePos(ElementTable table) {
            this.table = table;
        }

        ElementTable table;
        /**
         * Null until the first row of this table starts. Nothing clears it afterwards; only the
         * next row replaces it.
         */
        ElementRow row = null;
        /**
         * Never reset while the table is open, so it is the zero-based index of the current row.
         * Example: after two rows have ended and the third has started, rowCount is 2.
         */
        int rowCount = 0;
        ElementCell cell = null;
        /**
         * Reset to 0 each time a new row starts, so it is the zero-based index of the current cell
         * within that row.
         */
        int cellCount = 0;
        /**
         * Free slot for subclasses. It is dropped along with this entry when the table is popped.
         */
        Object data = null;           // data associated with this table
    }

    /**
     * Sets the current table stack aside and starts an empty one. Until popTableStack is called,
     * hasTables is false and getTableDepth is 0, whatever tables enclose the content. Calls must
     * nest with popTableStack.
     */
    protected void pushTableStack() {
        savedTableStacks.add(tableStack);
        tableStack = new LinkedList<>();
    }

    protected void popTableStack() {
        // Restores the stack saved by the matching push and discards whatever was on the inner
        // stack. With no saved stack, LinkedList.removeLast throws NoSuchElementException.
        tableStack = savedTableStacks.removeLast();
    }

    /**
     * Returns an output builder for the specified report type.
     *
     * @param doc     The document we are outputting.
     * @param options The options for the output builder.  Will be type specific.
     * @param out     The stream to output to.
     * @return The output builder for the specified report type.
     * @throws IOException                    on document write error
     * @throws IllegalArgumentException       if the type of report not a recognized value.
     * @throws OutputLimitationException      for options not supported in a given output format. Note an exception
     *                                        will only be thrown for something completely thrown out - in most cases, what is not
     *                                        supported is just dropped without error.
     */
    public static OutputBuilder create(Document doc, ProcessReport options, OutputStream out) throws IOException, IllegalArgumentException, OutputLimitationException {
        // Picks a builder from the numeric report type. Each branch casts options to the
        // ProcessReport subclass for that format. Options whose class does not match the type code
        // fail with ClassCastException, not IllegalArgumentException.
        try {
            switch (options.getReportType()) {
                case 8:
                    return new WordMLOutputBuilder(doc, out, (ProcessDocx) options);
                case 9:
                    return new XlsxOutputBuilder(doc, out, (ProcessXlsx) options);
                case 1:
                    return new RtfOutputBuilder(doc, out, (ProcessRtf) options);
                case 2:
                    return new PdfOutputBuilder(doc, out, (ProcessPdf) options);
                case 3:
                    // HTML options must implement both ProcessHtmlAPI and ProcessHtml. A CSS type
                    // of 0 selects HtmOutputBuilder; any other value selects CssOutputBuilder.
                    if (((ProcessHtmlAPI) options).getCssType() == 0)
                        return new HtmOutputBuilder(doc, out, (ProcessHtml) options);
                    return new CssOutputBuilder(doc, out, (ProcessHtml) options);
                case 4:
                    return new TxtOutputBuilder(doc, out, (ProcessTxt) options);
                case 11:
                    // The printer builder is not given the output stream.
                    return new PrinterOutputBuilder(doc, (ProcessPrinter) options);
                case 12:
                    return new CsvOutputBuilder(doc, out, (ProcessCsv) options);
                case 13: {
                    ProcessImage procImage = (ProcessImage) options;
                    // The image builder also gets no stream; the image format and DPI are taken
                    // from the options.
                    return new ImageOutputBuilder(doc, procImage, procImage.getImageFormat(), procImage.getDpi());
                }
                case 14: {
                    PostScriptOutputBuilder builder = new PostScriptOutputBuilder(doc, out, (ProcessPostScript) options);
                    return builder;
                }
                case 10:
                    return new PptxOutputBuilder(doc, out, (ProcessPptx) options);
            }
        } catch (TinyException | TemplateParseException te) {
            // Structure and template parse errors thrown while constructing a builder are rethrown
            // as IOException, with the original as cause.
            throw new IOException(te.getMessage(), te);
        }
        // Reached only when no case matched, including codes that belong to no builder.
        throw new IllegalArgumentException("Unknown report type: " + options.getReportType());
    }

    /**
     * Each output builder gets its own chart builder, made from the same options and document;
     * visitChartBase uses it.
     */
    protected OutputBuilder(ProcessReport proc, Document doc) {
        report = proc;
        document = doc;
        chartBuilder = new ChartBuilder(proc, doc);
    }

    /**
     * The base answer is false; a subclass overrides this to report a fixed layout.
     */
    protected boolean isFixedLayout() {
        return false;
    }

    //
    //      ************  Data **************
    //
    protected ProcessReport report;
    private Document document;
    protected ChartBuilder chartBuilder;
    /**
     * The table hierarchy. This holds information for the all tables enclosing the current table (one outside the other).
     */
    private LinkedList<OutputBuilder.TablePos> tableStack = new LinkedList<>();
    /**
     * Stacks set aside by pushTableStack, with the most recent at the end.
     */
    private LinkedList<LinkedList<OutputBuilder.TablePos>> savedTableStacks = new LinkedList<>();
    /**
     * Raised by visitChoice and lowered by visitChoiceEnd; isInChoice reports whether it is above
     * zero.
     */
    private int choiceDepth = 0;
    /**
     * Null until setIterator is called; this class only stores it.
     */
    protected DocIterator iterator;
    //
    //      ************  Routines **************
    //

    public boolean isInChoice() {
        // True between a visitChoice and its matching visitChoiceEnd.
        return choiceDepth > 0;
    }

    /**
     * Returns true if there are any tables (ie, we are within a table).
     *
     * @return true if there are any tables (ie, we are within a table).
     */
    protected boolean hasTables() {
        return tableStack.size() > 0;
    }

    protected int getTableDepth() {
        return tableStack.size();
    }

    /**
     * Return the last table (the table we are currently in).
     *
     * @return the last table.
     */
    protected ElementTable getTable() {
        // The innermost table is the last entry. With no open table, getLast throws
        // NoSuchElementException. The same holds for getRow, getRowCount, getCell, getCellCount,
        // getData and setData, so check hasTables first.
        return tableStack.getLast().table;
    }

    protected ElementTable getTableAt(int level) {
        // Level 0 is the outermost table and getTableDepth()-1 the innermost, because startElement
        // appends new tables at the end. An out-of-range level throws IndexOutOfBoundsException.
        return tableStack.get(level).table;
    }

    /**
     * Return the current row we are in (within the current table). null if not in a row yet.
     *
     * @return the current row we are in (within the current table).
     */
    protected ElementRow getRow() {
        return tableStack.getLast().row;
    }

    /**
     * Return the current row of the table at the given level. null if not in a row yet.
     *
     * @param level Table level. Last table would be getTableDepth()-1.
     * @return the current row of the table at the given level.
     */
    protected ElementRow getRowAt(int level) {
        return tableStack.get(level).row;
    }

    /**
     * Return the count of rows we are within the current table. Would be zero if in first row.
     *
     * @return the count of rows we are within the current table. Would be zero if in first row.
     */
    protected int getRowCount() {
        return tableStack.getLast().rowCount;
    }

    /**
     * Return the current cell we are in (within the current row). null if not in a cell yet.
     *
     * @return the current cell we are in (within the current row).
     */
    protected ElementCell getCell() {
        // Only the start of a new cell replaces this value. Ending a cell or starting a row does
        // not clear it.
        return tableStack.getLast().cell;
    }

    /**
     * Return the count of cells we are within the current row. Would be zero if in first cell.
     *
     * @return the count of cells we are within the current row. Would be zero if in first cell.
     */
    protected int getCellCount() {
        return tableStack.getLast().cellCount;
    }

    protected Object getData() {
        return tableStack.getLast().data;
    }

    /**
     * Return data associated with a given table.
     *
     * @param level Table level. Last table would be getTableDepth()-1.
     * @return data associated with table.
     */
    protected Object getDataAt(int level) {
        return tableStack.get(level).data;
    }

    /**
     * Set data associated with the current table.
     *
     * @param data associated with the current table.
     */
    protected void setData(Object data) {
        // The data belongs to this table's entry and is lost when endElement pops the table.
        tableStack.getLast().data = data;
    }

    /**
     * Set data associated with a given table.
     *
     * @param level Table level. Last table would be getTableDepth()-1.
     * @param data  associated with table.
     */
    protected void setDataAt(int level, Object data) {
        tableStack.get(level).data = data;
    }

    /**
     * Returns the doc iterator.
     *
     * @return the doc iterator.
     */
    public DocIterator getIterator() {
        return iterator;
    }

    /**
     * Sets the doc iterator.
     *
     * @param newIterator doc iterator to set.
     */
    public void setIterator(DocIterator newIterator) {
        iterator = newIterator;
    }

    /**
     * Called at the start of an element. Keeps track of the table, row and cell we are in.
     *
     * @param elem The element being started.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void startElement(Element elem) throws IOException, OutputLimitationException, TinyException {
        // Only three element types change state here; all others are ignored. Type 15 is cast to
        // ElementTable and pushes a new entry. Types 16 and 2 update the innermost entry, so they
        // need an open table or getLast throws NoSuchElementException.
        switch (elem.getType()) {
            case 2:
                tableStack.getLast().cell = (ElementCell) elem;
                break;
            case 16: {
                OutputBuilder.TablePos pos = tableStack.getLast();
                pos.row = (ElementRow) elem;
                // A new row restarts the cell index at 0. rowCount is left alone so it keeps
                // counting across rows.
                pos.cellCount = 0;
                break;
            }
            case 15:
                tableStack.add(new OutputBuilder.TablePos((ElementTable) elem));
                break;
        }
    }

    /**
     * Called for an element. return true to continue, false to abort the process.
     *
     * @param elem The element being dealt with.
     * @return true if processing continues, false to abort the process.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public boolean accepts(Element elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        // The base builder never aborts; a subclass returns false to stop processing.
        return true;
    }

    /**
     * Called at the end of an element. Updates the row and cell counts and leaves a finished table.
     *
     * @param elem The element being dealt with.
     */
    public void endElement(Element elem) {
        // Type 19 raises the innermost cellCount, type 18 raises its rowCount, and type 17 pops
        // the innermost table. Each needs an open table, or NoSuchElementException is thrown.
        switch (elem.getType()) {
            case 19:
                tableStack.getLast().cellCount++;
                break;
            case 18:
                tableStack.getLast().rowCount++;
                break;
            case 17:
                // Must pair with the push for type 15 in startElement. If it does not, later
                // getTable and getData calls see the wrong table.
                tableStack.removeLast();
                break;
        }
    }

    /**
     * Flush any output (finalize) - this will be called at the end of the entire document.
     *
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void flush() throws IOException, OutputLimitationException, TinyException {
    }

    /*----------------------------------------------------------------------------------------------
    *  Document Structure. These routines are called with the parsed document objects. Subclasses
	 * override the ones they need.
	 *----------------------------------------------------------------------------------------------*/

    public void visitSection(ElementSection elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
    }

    public void visitSectionEnd(ElementSectionEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitHeader(ElementHeader elem) throws IOException, OutputLimitationException {
    }

    public void visitHeaderEnd(ElementHeaderEnd elem) throws IOException, OutputLimitationException {
    }

    /**
     * Is called before a table is processed.
     *
     * @param table Table about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void visitTable(ElementTable table) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTableEnd(ElementTableEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitRow(ElementRow element) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitRowEnd(ElementRowEnd element) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
    }

    /**
     * Is called before a cell is processed.
     *
     * @param element Cell about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void visitCell(ElementCell element) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitCellEnd(ElementCellEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitBreak(ElementBreak elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
    }

    public void visitChar(ElementChar element) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitEoln(ElementEoln element) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitField(ElementField elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFieldEnd(ElementFieldEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitContentControlTag(ElementContentControlTag contentControlTag) throws IOException, OutputLimitationException, TinyException {
        // A null tag writes nothing. Otherwise the tag's text is written through visitChar, so
        // subclasses see it as an ordinary text run.
        try {
            if (contentControlTag.getTag() != null)
                visitChar(new ElementText(contentControlTag.getTag().toText()));
        } catch (TagException te) {
            // A tag that cannot be turned into text becomes an OutputLimitationException, with the
            // TagException kept as cause.
            throw new OutputLimitationException(0, "tag " + contentControlTag.toString(), te);
        }
    }

    public void visitContentControl(ElementContentControl obj) throws IOException, OutputLimitationException {
    }

    public void visitContentControlEnd(ElementContentControlEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitMark(ElementMark elem) throws IOException, OutputLimitationException {
    }

    public void visitMarkEnd(ElementMarkEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitPara(ElementPara element, ElementChar nextChar) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitParaEnd(ElementParaEnd elem) throws IOException, OutputLimitationException {
    }

    /**
     * Is called before a pdf object is processed.
     *
     * @param elem pdf object about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     */
    public void visitPdf(ElementPdf elem) throws IOException, OutputLimitationException {
    }

    /**
     * Is called before a picture is processed.
     *
     * @param elem object about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void visitPict(ElementPict elem) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * Is called before a shape is processed.
     *
     * @param shape shape about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void visitShape(ElementShape shape) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitShapeEnd(ElementShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * Is called before a group shape is processed.
     *
     * @param group group shape about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void visitGroupShape(ElementGroupShape group) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitGroupShapeEnd(ElementGroupShapeEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTab(ElementTab elem) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * Every concrete builder must implement this, because there is no default.
     */
    public abstract void visitDisplay(ElementDisplay elem) throws IOException, OutputLimitationException;

    public void visitLink(ElementLink elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitLinkEnd(ElementLinkEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitWorksheet(ElementWorksheet elem) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
    }

    public void visitTextbox(ElementTextbox elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitTextboxEnd(final ElementTextboxEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    /**
     * Is called before a chart is processed.
     *
     * @param chart chart about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void visitChart(ElementChart chart) throws IOException, OutputLimitationException, TinyException {
        // Both chart kinds go through visitChartBase and come out as a picture. Override to emit
        // charts in another form.
        visitChartBase(chart);
    }

    /**
     * Is called before a native chart is processed.
     *
     * @param chart chart about to be processed.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void visitChartNative(ElementChartNative chart) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        visitChartBase(chart);
    }

    /**
     * Renders the chart as a picture and outputs that picture.
     *
     * @param chart chart to output.
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException if the chart cannot be output.
     * @throws TinyException             on document structure error.
     */
    private void visitChartBase(ElementChartBase chart) throws OutputLimitationException, IOException, TinyException {
        try {
            // Because the chart becomes an ElementPict, any builder that handles pictures also
            // outputs charts without chart code of its own.
            ElementPict pict = chartBuilder.createPict(chart, 0, 0);
            visitPict(pict);
        } catch (DataSourceException | TemplateParseException dse) {
            // Data source and template errors raised while building the chart are reported as an
            // output limitation, with the original as cause.
            throw new OutputLimitationException(8, dse.getMessage(), dse);
        }
    }

    public void visitAlternateContent(ElementAlternateContent elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitAlternateContentEnd(ElementAlternateContentEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitChoice(ElementChoice elem) throws IOException, OutputLimitationException, TinyException {
        Assertions.check(choiceDepth > 0);
        choiceDepth++;
    }

    public void visitChoiceEnd(ElementChoiceEnd elem) throws IOException, OutputLimitationException {
        // Must match each visitChoice call, or isInChoice gives the wrong answer for the rest of
        // the document.
        choiceDepth--;
    }

    public void visitFallback(ElementFallback elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFallbackEnd(ElementFallbackEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitObject(ElementObject elem) throws IOException, OutputLimitationException, TinyException {
        // The cast needs elem to be an ElementPict at runtime; any other object throws
        // ClassCastException.
        visitPict((ElementPict) elem);      // by default, just output as a picture
    }

    public void visitDrawing(ElementDrawing elem) throws IOException, OutputLimitationException {
    }

    public void visitFootnoteReference(ElementFootnoteReference ref) throws IOException, OutputLimitationException, TinyException {
        // The reference is written as a text run through visitChar. Override to give it footnote
        // markup.
        visitChar(new ElementText(ref));
    }

    public void visitFootnoteRef(ElementFootnoteRef ref) throws IOException, OutputLimitationException, TinyException {
        visitChar(new ElementText(ref));
    }

    public void visitFootnote(ElementFootnote footnote) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFootnoteEnd(ElementFootnoteEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitFootnotesDoc(ElementFootnotesDoc footnotesDoc) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFootnotesDocEnd(ElementFootnotesDocEnd ref) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitFootnoteBlock(ElementFootnoteBlock elem) throws IOException, OutputLimitationException {
    }

    public void visitFootnoteBlockEnd(ElementFootnoteBlockEnd elem) throws IOException, OutputLimitationException {
    }

    public void visitPermStart(final ElementPermStart elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitPermEnd(final ElementPermEnd elem) throws IOException, OutputLimitationException, TinyException {
    }

    public void visitSymbol(ElementSymbol elem) throws IOException, OutputLimitationException, TinyException {
        // Symbol type 1 is written as U+00AD (soft hyphen) and type 2 as U+2011 (non-breaking
        // hyphen), both through visitChar. Any other symbol type writes nothing.
        switch (elem.getSymbolType()) {
            case 1:
                visitChar(new ElementText("\u00AD"));
                break;
            case 2:
                visitChar(new ElementText("\u2011"));
                break;
        }
    }

    /**
     * Prepare to print the document.
     *
     * @throws IOException               on error writing to output stream
     * @throws OutputLimitationException for options not supported in a given output format. Note an exception
     *                                   will only be thrown for something completely thrown out - in most cases, what is not
     *                                   supported is just dropped without error.
     * @throws TinyException             on document structure error.
     */
    public void prepare() throws IOException, OutputLimitationException, TinyException, TemplateParseException {
    }

}
