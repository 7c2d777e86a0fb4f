/*
 * Turns a stream of document element callbacks into CSV text. Text is gathered in cellText and
 * written as one quoted-as-needed field by flushCell. That happens when an outer cell ends, when a
 * paragraph ends outside any table, when a table starts after loose text, and at the end of the
 * document. Only the outermost table, at depth 1, produces rows and separators; text from nested
 * tables merges into the enclosing cell. Header content is filtered through acceptsElement, and
 * saveTableStack and restoreTableStack must be called in pairs to push and pop tableDepth.
 */
package net.evsavo.format.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;
import net.evsavo.env.EngineUtils;
import net.evsavo.env.TraceException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.util.CharsetUtils;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.ProcessCsvAPI;

public class CsvOutputBuilder extends OutputBuilder {
    private BufferedWriter writer;
    private ProcessCsvAPI options;

    private int tableDepth = 0;
    private ElementField.FieldData fieldData;
    private boolean firstPara;

    private boolean bodyActive = true;
    private boolean inCell;
    private int cellIndex;
    private StringBuffer cellText;
    /**
     * quote is the quote character on its own; escapedQuote is the same character doubled, and it
     * replaces quote inside a field.
     */
    String quote;
    String escapedQuote;

    /**
     * Saved State objects in last-in, first-out order, one for each saveTableStack call that has
     * not yet been restored.
     */
    private LinkedList stateStack = new LinkedList();

    private class State {
        private int savedTableDepth;

        State() {
            savedTableDepth = tableDepth;
        }

        void restore() {
            tableDepth = savedTableDepth;
        }
    }

    protected void saveTableStack() {
        super.saveTableStack();
        stateStack.add(new State());
    }

    /**
     * Pops the most recent State; calling this with no matching save makes LinkedList.removeLast
     * throw NoSuchElementException.
     */
    protected void restoreTableStack() {
        super.restoreTableStack();
        State s = (State) stateStack.removeLast();
        s.restore();
    }

    public CsvOutputBuilder(SubDocument sd, OutputStream os, ProcessCsvAPI options) throws IOException, OutputLimitationException {
        String charset = null;
        // Option values 1 and 3 take the charset from the document header, 2 forces UTF-16, and
        // any other value is itself converted to a Java charset name.
        switch (options.getCharset()) {
            case 1:
            case 3:
                charset = CharsetUtils.toJavaCharset(sd.getHeader().getDocumentCharset());
                break;
            case 2:
                charset = "utf-16";
                break;
            default:
                charset = CharsetUtils.toJavaCharset(options.getCharset());
                break;
        }
        writer = new BufferedWriter(EngineUtils.createWriter(os, charset));
        this.started = options.isDebugMode();
        this.options = options;
        fieldData = new ElementField.FieldData(sd.getHeader());
        // inCell starts true, so the first paragraph seen does not prefix the buffer with a line
        // break.
        inCell = true;
        firstPara = true;
        cellText = new StringBuffer();

        // With '"' as the quote character, quote becomes "\"" and escapedQuote becomes "\"\"".
        char[] quoteChars = new char[2];
        quoteChars[0] = quoteChars[1] = options.getQuoteChar();
        quote = new String(quoteChars, 0, 1);
        escapedQuote = new String(quoteChars);
    }

    public void writeSection(ElementSection es) throws IOException, OutputLimitationException {
        fieldData.enterSection(es, -1);
    }

    public void writeHeader(ElementHeader eh) throws IOException {
        bodyActive = false;
    }

    public void writeHeaderEnd(ElementHeaderEnd ehe) throws IOException {
        bodyActive = true;
    }

    public boolean acceptsElement(Element base) throws IOException, OutputLimitationException {
        if (bodyActive)
            return true;

        // outside the body only element type 22 is accepted
        return base.getType() == 22;
    }

    public void writeTable(ElementTable tableElement) throws IOException {
        // If we're not in a table, flush anything there is and get to a new line
        if (tableDepth == 0 && cellText.length() != 0) {
            flushCell();
            writer.write(options.getNewline());
        }
        ++tableDepth;
    }

    public void writeTableEnd(ElementTableEnd et) throws IOException {
        --tableDepth;
    }

    /**
     * cellIndex is reset only for outer rows, so cells of nested rows never affect separator
     * placement.
     */
    public void writeRow(ElementRow rowElement) throws IOException, OutputLimitationException {
        if (tableDepth == 1)
            cellIndex = 0;
    }

    public void writeRowEnd(ElementRowEnd re) throws IOException, OutputLimitationException {
        if (tableDepth != 1)
            return; // ignore row while processing inner tables

        if (tableDepth == 1)
            writer.write(options.getNewline());
    }

    public void writeCell(ElementCell cellElement) throws IOException, OutputLimitationException {
        if (tableDepth != 1)
            return; // ignore cell while processing inner tables

        // Writes a separator before every cell except the first, so a row becomes "a,b,c" with no
        // trailing separator.
        if (cellIndex != 0)
            writer.write(options.getCellSeparator());

        ++cellIndex;
        inCell = true;
    }

    public void writeCellEnd(ElementCellEnd ce) throws IOException {
        if (tableDepth != 1)
            return; // ignore cell while processing inner tables

        flushCell();
        inCell = false;
    }

    /**
     * If trimming is enabled, surrounding whitespace is removed; otherwise leading or trailing
     * whitespace forces the field into quotes. A quote character, the separator or the newline
     * string also forces quotes, and any quote characters are doubled first. With ',' and '"', the
     * text say "hi", ok is written as "say ""hi"", ok". The buffer is cleared afterwards.
     */
    private void flushCell() throws IOException {
        String text = cellText.toString();

        boolean endWhitespace = false;

        if (options.isTrimWhitespace())
            text = text.trim();
        else if (text.length() > 0) {
            if (Character.isWhitespace(text.charAt(0)) || Character.isWhitespace(text.charAt(text.length() - 1)))
                endWhitespace = true;
        }

        boolean escapeOuterQuotes = text.indexOf(options.getQuoteChar()) != -1;
        boolean escapeAllQuotes = endWhitespace || escapeOuterQuotes
                || text.indexOf(options.getCellSeparator()) != -1
                || text.indexOf(options.getNewline()) != -1;

        if (escapeOuterQuotes)
            text = TextUtils.replaceAll(text, quote, escapedQuote);

        if (escapeAllQuotes)
            text = options.getQuoteChar() + text + options.getQuoteChar();

        writer.write(text);
        cellText.delete(0, cellText.length());
    }

    public void writeEoln(ElementEoln eoln) throws IOException {
        // pass it in text stream (it may be in table and tagged cell)
        cellText.append("\r\n");
    }

    public void writePara(ElementPara para, ElementChar ec) throws IOException {
        // The first paragraph callback does nothing when no text is buffered yet. When text is
        // already buffered, a trace is recorded and handling continues normally.
        if (firstPara) {
            firstPara = false;
            if (cellText.length() == 0)
                return;
            TraceException.trace();
        }

        // Outside tables, each paragraph is written as a one-field line.
        if (tableDepth == 0) {
            flushCell();
            writer.write(options.getNewline());
            return;
        }

        // Inside a table, the first paragraph after writeCell adds nothing, and each later one
        // adds a line break. Nested tables, which never flush, join their text into the outer cell
        // this way.
        if (!inCell)
            cellText.append("\r\n"); // multiple paragraphs in one cell; join together with a line feed
        inCell = false;
    }

    public void writeText(ElementText text) throws IOException {
        cellText.append(text.getText());
    }

    /**
     * Writes any leftover text as a final line and flushes the writer; the underlying stream is
     * not closed here.
     */
    public void endDocument() throws IOException, OutputLimitationException {
        if (cellText.length() > 0) {
            flushCell();
            writer.write(options.getNewline());
        }
        writer.flush();
    }
}
