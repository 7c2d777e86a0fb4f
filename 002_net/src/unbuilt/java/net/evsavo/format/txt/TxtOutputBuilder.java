package net.evsavo.format.txt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementDisplay;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementEscape;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;
import net.evsavo.document.HeaderFooter;
import net.evsavo.env.EngineUtils;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputDirector;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetUtils;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.TextMetricsProvider;

/**
 * TxtOutputBuilder turns tags into TEXT.
 */
public class TxtOutputBuilder extends OutputBuilder {
    // the total output
    private BufferedWriter writer;

    // document we are loading
    private SubDocument document;
    // current paragraph and formatting for (added) text
    private ElementPara currentPara;
    private ElementLine currentLine;
    private ElementTab currentTab = null;
    private ElementChar currentChar;

    // output options
    private ProcessTxtAPI options;

    // depth of being inside one or more tables
    private int tableDepth = 0;

    private ElementSection currentSection;
    private ElementField.FieldData fieldData;

    // when the tag cursor is within the headers/footers, text does NOT get written.
    private boolean bodyActive = true;

    // conversion numbers for text output. Set based on font size input.
    private int charWidth = 144;
    private int lineHeight = 313;
    private int lineSpacing = 313;

    private int rowIndex = 0;
    private LinkedList pageLines;
    private int lineIndex;

    private LinkedList savedStates = new LinkedList();

    /**
     * This captures only the cursor fields. The section, field data, bodyActive, lineIndex and
     * line buffers are shared.
     */
    private class State
    {
        private ElementPara savedPara;
        private ElementLine savedLine;
        private ElementTab savedTab;
        private ElementChar savedChar;
        private int savedRow;
        private int savedTableDepth;

        // capture the current state.
        State()
        {
            savedPara = currentPara;
            savedLine = currentLine;
            savedTab = currentTab;
            savedChar = currentChar;
            savedRow = rowIndex;
            savedTableDepth = tableDepth;
        }

        void restore()
        {
            currentPara = savedPara;
            currentLine = savedLine;
            currentTab = savedTab;
            currentChar = savedChar;
            rowIndex = savedRow;
            tableDepth = savedTableDepth;
        }
    }

    /**
     * Save the current state of processing such that we can run another engine processing without affecting the
     * active results. Must be followed by a restoreTableStack() before anything else is contributed to the doc.
     */
    protected void saveTableStack()
    {
        super.saveTableStack();
        // Saves nest as a stack, and each one must be matched by exactly one restoreTableStack.
        savedStates.add(new State());
    }

    /**
     * Restore the active state of processing such that we can run another engine processing without affecting the
     * active results. Must be preceded by a saveTableStack().
     */
    protected void restoreTableStack()
    {
        super.restoreTableStack();
        // removeLast throws NoSuchElementException if no save is pending.
        State state = (State) savedStates.removeLast();
        state.restore();
    }

    public TxtOutputBuilder(final SubDocument document, final OutputStream stream, final ProcessTxtAPI options) throws IOException, OutputLimitationException {

        currentSection = document.getHeader().getSection();

        // pick the output character set
        String charSets;
        // Cases 1 and 3 use the document header's charset and case 2 is fixed to UTF-16. Any other
        // value is looked up as a charset code.
        switch (options.getCharset())
        {
            case 1:
            case 3:
            {
                charSets = CharsetUtils.getCharsetName((document.getHeader()).getCharset());
                break;
            }
            case 2:
            {
                charSets = "utf-16";
                break;
            }
            default:
                charSets = CharsetUtils.getCharsetName(options.getCharset());
                break;
        }

        writer = new BufferedWriter(EngineUtils.createWriter(stream, charSets));

        this.document = document;
        started = options.isDebugMode();
        // This default format lets placeText test hidden text before any writeChar.
        currentChar = new ElementChar(new ElementPara(this.document));

        this.options = options;

        TextMetricsProvider metrics = new TextMetricsProvider();
        float size = Math.max(6, options.getFontSize() / 20f);
        TextMetrics tm = metrics.measureText("0123456789", options.getFont(), size, 3);
        if (tm == null)
        {
            tm = metrics.measureText("0123456789", "Courier New", size, 3);
            if (tm == null)
                tm = metrics.measureText("0123456789", "Courier", size, 3);
        }

        // Metrics are scaled by 20 into document units. Ascent 10 and descent 3 give lineHeight
        // 260; adding leading 2 gives lineSpacing 300.
        lineHeight = (int) ((tm.getAscent() + tm.getDescent()) * 20.0);
        lineSpacing = (int) ((tm.getAscent() + tm.getDescent() + tm.getLeading()) * 20.0);
        // The width was measured over ten digits, so this is one character: a 72-point width gives
        // 72 * 20 / 10 = 144.
        charWidth = (int) (tm.getWidth() * 20.0 / 10.0);

        pageLines = new LinkedList();
        // Output starts with one page-sized line buffer.
        pageLines.add(createLines());
        currentPara = null;
        currentLine = null;
        currentTab = null;
        lineIndex = 0;

        fieldData = new ElementField.FieldData(this.document.getHeader());

        if (this.options.isShowHeaders())
            writeHeaders();
    }

    private static class TextLine
    {
        // text on this line (including indent)
        StringBuffer chars = new StringBuffer();
        // offset added to the start column; used for alignment
        int column = 0;
    }

    // lines for one page, plus one spare
    private TextLine[] createLines()
    {
        // This is the paper height divided by line spacing, rounded up, plus one spare. Height
        // 15840 with spacing 313 gives 51 + 1 = 52 lines.
        int lc = (document.getHeader().getSection().getPaperHeight().getValue() + lineSpacing - 1) / lineSpacing + 1;

        TextLine[] tls = new TextLine[lc];
        for (int ii = 0; ii < lc; ii++)
            tls[ii] = new TextLine();

        return tls;
    }

    public void writeSection(final ElementSection section) throws IOException, OutputLimitationException {
        this.currentSection = section;
        fieldData.enterSection(section, -1);

        // A section with a page break writes out the current buffer first.
        if (section.getPageBreak() != 0) {
            flushLine();
        }
    }

    private void writeHeaders() throws IOException, OutputLimitationException {
        int head = currentSection.getIndex(fieldData.getInstance(), true, fieldData.getTime2());
        int foot = currentSection.getIndex(fieldData.getInstance(), false, fieldData.getTime2());

        // The save and restore keep header and footer processing from changing the body's
        // paragraph, line, tab, format, row and table depth.
        saveTableStack();

        HeaderFooter hf = currentSection.getHeader(head);
        if (hf.hasContent()) {
            // Each header or footer starts from a default character format.
            currentChar = new ElementChar(new ElementPara(document));
            new OutputDirector(hf.getContent(), this, currentSection).processElements();
        }

        hf = currentSection.getHeader(foot);
        if (hf.hasContent()) {
            currentChar = new ElementChar(new ElementPara(document));
            new OutputDirector(hf.getContent(), this, currentSection).processElements();
        }
        restoreTableStack();

        fieldData.nextInstance(false);

    }

    public void writeHeader(ElementHeader elem) throws IOException {
        bodyActive = false;
    }

    public void writeHeaderEnd(ElementHeaderEnd elem) throws IOException {
        bodyActive = true;
    }

    public boolean acceptsElement(Element elem) throws IOException, OutputLimitationException {
        // accepted if in the body, if it is type 22, or if headers are shown.
        if (bodyActive || (elem.getType() == 22) || options.isShowHeaders())
            return true;
        return false;
    }

    /**
     * start the table.
     *
     * @param elem    The table.
     * @throws IOException If an I/O error occurs.
     */
    public void writeTable(final ElementTable elem) throws IOException {
        tableDepth++;
    }

    public void writeTableEnd(final ElementTableEnd elem) throws IOException {
        tableDepth--;
        AssertException._assert(tableDepth >= 0);
    }

    public void writeRow(final ElementRow row) throws IOException {
        setUserData(new Integer(rowIndex));
    }

    public void writeRowEnd(final ElementRowEnd elem) throws IOException, OutputLimitationException {
        AssertException._assert(tableDepth > 0);

        // Each cell and row end go back to the row's starting buffer, so all cells of a row fill
        // the same lines.
        rowIndex = ((Integer) getUserData()).intValue();

        // Ending a row of the outermost table writes every buffer but the last.
        if (tableDepth == 1) {
            while (pageLines.size() > 1)
                flushLine();
        }

        if (elem.getRow().getBreakAfter() == 0) {
            return;
        }

        // in nested tables a row break moves on to the next set of lines
        if (tableDepth > 1) {
            // A nested row break continues in the next line buffer instead of writing a page, and
            // a buffer is added when needed.
            rowIndex++;
            if (pageLines.size() <= rowIndex)
                pageLines.add(createLines());
            return;
        }

        flushLine();
    }

    public void writeCell(ElementCell cell) throws IOException {
        rowIndex = ((Integer) getUserData()).intValue();
    }

    /**
     * ending a cell restores the row index saved for the row.
     *
     * @param elem The cell.
     * @throws IOException              If an I/O error occurs.
     */
    public void writeCellEnd(ElementCellEnd elem) throws IOException {
        rowIndex = ((Integer) getUserData()).intValue();
    }

    public void writeBreak(ElementBreak br) throws IOException, OutputLimitationException {
        // Break type 3 advances the buffer just like a nested row break, while types 1 and 2 write
        // a page.
        if (br.getBreak() == 3) {
            rowIndex++;
            if (pageLines.size() <= rowIndex)
                pageLines.add(createLines());
            return;
        }
        if (br.getBreak() == 1 || br.getBreak() == 2)
            flushLine();
    }

    private void flushLine() throws IOException, OutputLimitationException {
        // Writes the oldest buffer with no row limit and not as the last page.
        writeLines((TextLine[]) pageLines.removeFirst(), -1, false);

        rowIndex = Math.max(0, rowIndex - 1);
        // At least one buffer must remain, because placeText and writeEscape index into pageLines.
        if (pageLines.size() == 0)
            pageLines.add(createLines());

        // With headers shown, headers and footers are rendered again after every written page.
        if (options.isShowHeaders())
            writeHeaders();
    }

    private void writeLines(TextLine tls[], int pc, boolean allOfThem) throws IOException {
        int sr = 0;
        int sc = 0;
        int ec = tls.length;

        if (!options.isUseMargins()) {
            // When isUseMargins() is false, rows and columns inside the page margins are dropped.
            // The top margin is rounded to the nearest row.
            sr = (document.getHeader().getSection().getMarginTop().getValue() + lineSpacing / 2) / lineSpacing;
            sc = toColumn(document.getHeader().getSection().getMarginLeft().getValue());
            // top and bottom margins
            int er = (document.getHeader().getSection().getPaperHeight().getValue() - document.getHeader().getSection().getMarginBottom().getValue()) / lineSpacing;
            ec = Math.min(tls.length, er);
        }
        if (pc != -1)
            ec = Math.min(ec, pc);


        // keep lines with text that fall inside the top and bottom margins
        for (int ii = 0; ii < sr; ii++) {
            // Text sitting inside the top or bottom margin still moves the limit so that it is
            // written.
            if (tls[ii].chars.length() > 0) {
                sr = ii;
                break;
            }
        }
        for (int ii = tls.length - 1; ii >= ec; ii--) {
            if (tls[ii].chars.length() > 0) {
                ec = ii + 1;
                break;
            }
        }
        // on the last page or with page breaks, remove blank lines at bottom
        if (allOfThem || options.isBreakPage()) {
            // The loop stops at 1, so this trim never reduces ec below 1.
            for (int ii = tls.length - 1; ii > 0; ii--) {
                if (tls[ii].chars.length() > 0)
                    break;
                ec = ii;
            }
        }

        // write the chars
        // drop the left margin columns
        for (int ii = sr; ii < ec; ii++) {
            String value = tls[ii].chars.toString();
            // A line no longer than the left margin is written as an empty line.
            if (sc < value.length())
                writer.write(value.substring(sc));
            writer.write("\r\n");
        }
        // Every page except the last ends with a form feed when page breaks are on.
        if (!allOfThem && options.isBreakPage())
            writer.write("\f");
    }

    public void writeChar(ElementChar elem) throws IOException {
        currentChar.assign(elem, 47);
    }

    public void writeEoln(ElementEoln elem) throws IOException {
        currentLine = elem;
    }

    public void writePara(ElementPara assigned, ElementChar format) throws IOException {
        currentPara = assigned;
        // Until an end-of-line arrives, the paragraph itself supplies the ascent for placing text.
        currentLine = currentPara;
        // Tab alignment applies only within the paragraph where the tab was seen.
        currentTab = null;
    }

    public void writeTab(ElementTab elem) throws IOException {
        currentTab = elem;
    }

    /**
     * Writes text into the text output.
     *
     * @param text      The text.
     * @throws IOException If an I/O error occurs.
     */
    public void writeText(ElementText text) throws IOException {
        placeText(text, text.getText());
    }

    private void placeText(final ElementDisplay elem, String text) {
        if (!bodyActive)
            return;   // if in header or footer, we don't write it
        if (currentChar.getHidden().getValue())
            return;
        // put in the proper lineIndex (row)

        lineIndex = (elem.getYPos() - currentLine.getAscent() + lineHeight / 2) / lineHeight;
        TextLine tll[] = (TextLine[]) pageLines.get(rowIndex);
        // Text below the page goes on the spare last line rather than past the array.
        lineIndex = Math.min(lineIndex, tll.length - 1);
        TextLine tl = tll[lineIndex];
        StringBuffer line = tl.chars;

        // put in proper start column
        int xPos = toColumn(elem.getXPos()) + tl.column;
        char align;
        // dx is how much longer the placed text is than the element's own text, and it may be
        // negative.
        int dx = text.length() - elem.getText().length();   // padding to drop or add (diff of calc vs original)
        if (dx != 0) {
            align = currentPara.getProps().getAlignment().getValue();
            // if left align (and tabs), use the tab's alignment
            if ((align == 'l') && (currentTab != null))
                align = currentTab.getAlignment();
            int trim = 0;
            // With dx 5 and centering, trim is 2 and the text starts 2 columns earlier, while
            // column grows by 3 so later text on this line shifts right. Integer division
            // truncates, so dx -5 gives trim -2.
            switch (align) {
                case 'c':
                    // trim off start/end chars equally
                    trim = dx / 2;
                    xPos -= trim;
                    tl.column += dx - trim;
                    break;
                case 'j':
                case 'l':
                    tl.column += dx;       // moving start column over
                    break;
                case 'r':
                    // drop from start
                    trim = dx;
                    xPos -= dx;
                    break;
                default:
                    break;
            }

            // now move text for right/center
            if (trim > 0)
                line.delete(0, trim);        // delete all or part of start chars
            else
                while (trim++ < 0)
                    line.insert(0, ' ');
        }

        // make sure line is long enough for text (or pad spaces to insure overwriting any old text)
        int pen = xPos - line.length();
        for (int ii = 0; ii < pen; ii++)
            line.append(' ');
        // With charset 0, each char is masked to 0-255, so U+0141 becomes 0x41.
        if (document.getHeader().getFontInfo(currentChar.getFont(3).getValue()).getCharset() != 0) {
            line.append(text);
        } else {
            // keep only the low byte of each character
            for (int ii = 0; ii < text.length(); ii++)
                line.append((char) (text.charAt(ii) & 0xff));
        }
    }

    private int toColumn(int x) {
        // Rounds to the nearest column: x 1440 with charWidth 144 gives (1440 + 72) / 144 = 10.
        return (x + charWidth / 2) / charWidth;
    }

    public void writeEscape(ElementEscape elem) throws IOException {
        TextLine tll[] = (TextLine[]) pageLines.get(rowIndex);
        // The escape is appended, unpositioned, to the line last used by placeText.
        tll[lineIndex].chars.append(elem.getEscape());
    }

    public void endDocument() throws IOException, OutputLimitationException {
      while (pageLines.size() > 0) {
          TextLine[] lines = (TextLine[]) pageLines.removeFirst();

          // Only the final buffer has trailing blank lines dropped. An all-blank final page gives
          // pc 0 and writes no lines.
          int pc = lines.length;
          // don't write all blank lines on short page
          if (pageLines.size() == 0) {
              for (; pc > 0; pc--) {
                  if (lines[pc - 1].chars.length() > 0)
                      break;
              }
          }
          writeLines(lines, pc, pageLines.size() == 0);
      }
      // The writer is flushed but not closed.
      writer.flush();
    }
}
