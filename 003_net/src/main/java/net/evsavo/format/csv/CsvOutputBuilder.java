package net.evsavo.format.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.DequeList;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.FileHelper;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.util.CharsetUtil;
import net.evsavo.util.TextUtil;
import net.evsavo.xmlreport.ProcessCsvAPI;

/**
 * Fairly dumb output processor for CSV.
 */
public class CsvOutputBuilder extends OutputBuilder
{
    private BufferedWriter writer;

    private ProcessCsvAPI options;

    /**
     * The Type Table depth - outer table counts as 1
     */
    private int                tableDepth     = 0;

    private ElementField.FieldData fieldData;

    private boolean            startOfDocument;


    /**
     * True if the current text is part of a table cell (regardless of the depth of any pending inner tables).
     */
    private boolean            inCell;

    /**
     * The index of the next cell to write.
     */
    private int                cellIndex;

    /**
     * Buffered text for the current cell
     */
    private StringBuffer       cellText;

    /**
     * Cell contents containing quotes chars must be escaped with two quotes.
     */
    String                     quote, doubledQuote;

    /**
     * Per-table state for pushed table stack.
     */
    private DequeList          stateStack     = new DequeList();

    /**
     * Saves tableDepth for each nested table so popTableStack can put it back. stateStack must
     * stay paired with the superclass stack.
     */
    @Override
    protected void pushTableStack()
    {
        super.pushTableStack();
        stateStack.add(new State());
    }

    @Override
    protected void popTableStack()
    {
        super.popTableStack();
        State state = (State) stateStack.pop();
        state.restore();
    }

    /**
     * Charset values 1 and 3 take the encoding from the document's codepage, and 2 writes UTF-16.
     * Any other value is itself looked up as a codepage through CharsetUtil.
     */
    public CsvOutputBuilder(Document doc, OutputStream out, ProcessCsvAPI model) throws IOException,
                    OutputLimitationException
    {
        String encodingName;
        switch (model.getCharset()) {
            case 1:
            case 3:
                encodingName = CharsetUtil.toCharsetName(doc.getHeader().getCodepage());
                break;

            case 2:
                encodingName = "utf-16";
                break;

            default:
                encodingName = CharsetUtil.toCharsetName(model.getCharset());
        }

        writer = new BufferedWriter(FileHelper.createWriter(out, encodingName));

        this.options = model;
        this.fieldData = new ElementField.FieldData(doc.getHeader());
        // Starts true so the first paragraph mark inside a cell adds no line break. Only later
        // paragraphs of the same cell are separated by CRLF.
        this.inCell = true;

        this.startOfDocument = true;
        this.cellText = new StringBuffer();

        // Both strings come from the one configured quote char; with a double quote, quote is one
        // quote and doubledQuote is two.
        char[] twice = new char[2];
        twice[0] = twice[1] = options.getQuoteChar();
        quote = new String(twice, 0, 1);
        doubledQuote = new String(twice);
    }

    @Override
    public void visitSection(ElementSection section) throws IOException, OutputLimitationException
    {
        fieldData.enterSection(section, -1);
    }

    @Override
    public boolean acceptsElement(Element element) throws IOException, OutputLimitationException
    {
        // Only elements of the body (state 0: outside headers and footnotes) are visited.
        return getContext().getState() == 0;
    }

    @Override
    public void visitTable(ElementTable table) throws IOException
    {
        // Terminate pending text before an outer table starts.
        if (tableDepth == 0 && cellText.length() != 0) {
            // Pending paragraph text becomes its own line so the table's first row starts on a
            // fresh line.
            append();
            writer.write(options.getNewline());

        }

        ++tableDepth;
    }

    @Override
    public void visitTableEnd(ElementTableEnd end) throws IOException
    {
        --tableDepth;
    }

    @Override
    public void visitRow(ElementRow row) throws IOException, OutputLimitationException
    {
        // Reset so the first cell of each outer row is written without a leading separator.
        if (tableDepth == 1)
            cellIndex = 0;
    }

    @Override
    public void visitRowEnd(ElementRowEnd end) throws IOException, OutputLimitationException
    {
        // Only outermost rows end a CSV line. Rows of nested tables stay inside the enclosing
        // cell's text.
        if (tableDepth == 1)
            writer.write(options.getNewline());
    }

    @Override
    public void visitCell(ElementCell cell) throws IOException, OutputLimitationException
    {
        // Cells of nested tables write no separator and keep buffering into the outer cell's text.
        if (tableDepth != 1)
            return;

        if (cellIndex != 0)
            writer.write(options.getCellSeparator());
        ++cellIndex;

        inCell = true;
    }

    @Override
    public void visitCellEnd(ElementCellEnd end) throws IOException
    {
        if (tableDepth != 1)
            return;

        append();

        inCell = false;
    }

    /**
     * Writes cellText as one field and empties the buffer. Leading or trailing whitespace (when
     * not trimming), the quote char, the separator or the newline string force quoting, and quotes
     * are doubled. For example, with '"' and ',', a,"b" is written as "a,""b""". Empty text writes
     * nothing.
     */
    private void append() throws IOException
    {
        String content = cellText.toString();
        boolean quotedContent = false;
        // Trimming happens first, so trimmed text is never quoted just for whitespace.
        if (options.isTrimWhitespace())
            content = content.trim();
        else if (content.length() > 0 &&
                        (Character.isWhitespace(content.charAt(0)) || Character.isWhitespace(content
                                        .charAt(content.length() - 1))))
            quotedContent = true;

        boolean containsQuote = content.indexOf(options.getQuoteChar()) != -1;
        if (containsQuote || quotedContent || content.indexOf(options.getCellSeparator()) != -1
                        || content.indexOf(options.getNewline()) != -1)
            quotedContent = true;

        if (containsQuote)
            // Double any quote characters in the content.
            content = TextUtil.replaceAllLiteral(content, quote, doubledQuote);

        if (quotedContent)
            content = options.getQuoteChar() + content + options.getQuoteChar();

        writer.write(content);
        cellText.delete(0, cellText.length());
    }

    @Override
    public void visitEoln(ElementEoln eoln) throws IOException
    {
        cellText.append("\r\n");
    }

    @Override
    public void visitParaChar(ElementPara para, ElementChar ec) throws IOException
    {
        // Only the first paragraph mark of the document is checked. If nothing is buffered yet,
        // that mark is dropped entirely.
        if (startOfDocument) {
            startOfDocument = false;
            // Skip an empty leading paragraph to avoid a blank first row.
            if (cellText.length() == 0)
                return;

            DebugTrace.trace();
        }

        // Outside tables every paragraph is one line holding a single field.
        if (tableDepth == 0) {
            append();
            writer.write(options.getNewline());
        } else {
            if (!inCell)
                cellText.append("\r\n");
            inCell = false;
        }
    }

    @Override
    public void visitDisplay(ElementDisplay content) throws IOException
    {
        cellText.append(content.getText());
    }

    @Override
    public void endDocument() throws IOException, OutputLimitationException
    {
        // Text after the last paragraph mark is still written as a final line. The writer is
        // flushed, not closed, so the caller keeps the stream.
        if (cellText.length() > 0) {
            append();
            writer.write(options.getNewline());
        }
        writer.flush();
    }

    /**
     * Contains all state values that need to be saved on the push stack and restored on pop when processing nested
     * tables.
     */
    private class State
    {

        private int savedTableDepth;

        State()
        {
            savedTableDepth = tableDepth;
        }

        void restore()
        {
            tableDepth = savedTableDepth;
        }
    }

}
