package net.evsavo.format.txt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import net.evsavo.document.Document;
import net.evsavo.document.DequeList;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.Property;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.FileHelper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ElementWriter;
import net.evsavo.format.OutputBuilder;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetUtil;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.BoxStyle;

/**
 * An OutputBuilder that writes the document as plain text.
 */
public class TxtOutputBuilder extends OutputBuilder {

    private BufferedWriter writer;
    /**
     * The document that is being written.
     */
    private Document document;
    /**
     * The paragraph we are in
     */
    private ElementPara currentPara;
    /**
     * The line we are in
     */
    private ElementLine currentLine;
    /**
     * the currently active tab
     */
    private ElementTab currentTab = null;
    /**
     * the currently active character
     */
    private ElementChar currentChar;
    /**
     * the template options.
     */
    private ProcessTxtAPI api;
    /**
     * The depth of tables we are in to determine if text is in the top level table.
     */
    private int tableDepth = 0;
    /**
     * The section we are currently in.
     */
    private ElementSection currentSection;
    /**
     * Manages working out which header/footer to use
     */
    private ElementField.FieldData fieldData;
    /**
     * The width of a fixed width character.
     */
    private int charWidth = 144;
    /**
     * The height of a fixed height character.
     */
    private int lineHeight = 313;
    /**
     * The height from line to line.
     */
    private int lineHeightAfter = 313;
    /**
     * which column to put next line of text. 0-based.
     */
    private int currentColumn = 0;
    /**
     * The pages of lines of text.
     */
    private DequeList pages; // TextLine[], ...
    /**
     * The line to put next text. 0 based.
     */
    private int lineIndex;

    /**
     * State objects on table structure.
     */
    private DequeList stateStack = new DequeList();

    @Override
    protected void pushTableStack() {
        super.pushTableStack();
        // Every push saves the builder's position, and the matching pop restores it. Pushes and
        // pops must stay paired.
        stateStack.add(new State());
    }

    @Override
    protected void popTableStack() {
        super.popTableStack();
        ((State) stateStack.removeLast()).restore();
    }

    /**
     * The charset the report is written in, which a reader of its bytes needs too. Charset 1 or 3
     * uses the document's own codepage and 2 forces UTF-16. Any other value is treated as a
     * codepage number.
     */
    public static String encoding(Document document, ProcessTxtAPI api) {
        String encodingTxt;
        switch (api.getCharset()) {
            case 1:
            case 3:
                encodingTxt = CharsetUtil.toCharsetName(document.getHeader().getCodepage());
                break;

            case 2:
                encodingTxt = "utf-16";
                break;

            default:
                encodingTxt = CharsetUtil.toCharsetName(api.getCharset());
                break;
        }
        return encodingTxt;
    }

    /**
     * Writes or saves the output from this body.
     *
     * @param document The document that is being written.
     * @param stream   The stream we write to.
     * @param api      The template options.
     */
    public TxtOutputBuilder(Document document, OutputStream stream, ProcessTxtAPI api) throws IOException, OutputLimitationException, TinyException {
        super();
        this.currentSection = document.getHeader().getSection();
        String encodingTxt = encoding(document, api);

        writer = new BufferedWriter(FileHelper.createWriter(stream, encodingTxt));
        this.document = document;
        // A placeholder character so that visitChar has something to assign into and placeText's
        // hidden check works before the first character element.
        currentChar = new ElementChar(new ElementPara(this.document));
        this.api = api;

        //  determine size of a fixed width character and line for this font
        TextMetrics tm = new TextMetrics(0);
        // getFontSize() is divided by 20 to get points, with a 6-point floor. For example, 200
        // gives 10.
        float fsz = api.getFontSize() / 20f;
        fsz = Math.max(6, fsz);
        BoxStyle bs = tm.loadFont("0123456789", api.getFont(), fsz, 3);
        if (bs == null) {
            bs = tm.loadFont("0123456789", "Courier New", fsz, 3);
            if (bs == null)
                bs = tm.loadFont("0123456789", "Courier", fsz, 3);
        }
        // Multiplying by 20 puts the metrics in the same units as getFontSize() and the paper and
        // margin values. These widths then drive toColumn and the line index.
        lineHeight = (int) ((bs.getLeftMargin() + bs.getTopMargin()) * 20d);
        lineHeightAfter = (int) ((bs.getLeftMargin() + bs.getTopMargin() + bs.getRightMargin()) * 20d);
        charWidth = (int) ((bs.getOpacity() * 20d) / 10d);

        //  create the initial page of lines of text
        pages = new DequeList();
        pages.add(createLines());
        currentPara = null;
        currentLine = null;
        currentTab = null;
        lineIndex = 0;

        this.fieldData = new ElementField.FieldData(this.document.getHeader());
        if (this.api.isShowHeaders())
            writeHeaders();
        tm.reset();
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    /**
     * @return A blank page for the top level table.
     */
    private TextLine[] createLines() {
        // Rounds the paper height up to whole lines and adds one spare line. For example, 15840
        // with 313 per line gives (15840 + 312) / 313 = 51, then 52.
        int lineCount = (this.document.getHeader().getSection().getPaperHeight().getValue() + lineHeightAfter - 1) / lineHeightAfter;
        lineCount++;
        TextLine[] lines = new TextLine[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = new TextLine();
        }
        return (lines);
    }

    /**
     * Handles a section element.
     *
     * @param section The Section element being begun.
     */
    @Override
    public void visitSection(ElementSection section) throws IOException, OutputLimitationException, TinyException {
        this.currentSection = section;
        fieldData.enterSection(section, -1);
        if (section.getPageBreak() != 0) {
            flushLines();
        }
    }

    /**
     * Writes the current header or footer.
     */
    private void writeHeaders() throws IOException, OutputLimitationException, TinyException {
        // Both indices are read before fieldData.advance, which moves on to the next header/footer
        // instance.
        int head = currentSection.getIndex(fieldData.getInstanceCount(), true, fieldData.isWithinSection());
        int foot = currentSection.getIndex(fieldData.getInstanceCount(), false, fieldData.isWithinSection());

        pushTableStack();
        PageHeader header = currentSection.getHeader(head);
        if (header.exists()) {
            // A new currentChar is made so header formatting does not carry over. The saved State
            // still holds the body's object and puts it back on pop.
            currentChar = new ElementChar(new ElementPara(this.document));
            ElementWriter head_writer = new ElementWriter(header.getBody(), this, currentSection);
            head_writer.writeBody(true);
        }
        PageHeader footer = currentSection.getHeader(foot);
        if (footer.exists()) {
            currentChar = new ElementChar(new ElementPara(this.document));
            ElementWriter foot_writer = new ElementWriter(footer.getBody(), this, currentSection);
            foot_writer.writeBody(true);
        }
        popTableStack();

        fieldData.advance(false);

    }
    /**
     * @return true if this filter accepts this element
     */
    @Override
    public boolean acceptsElement(Element el) throws IOException, OutputLimitationException {
        // Mode 2 content is always rejected. Other non-zero modes pass only when headers are
        // shown.
        if (this.getContext().getState() == 2) {
            return (false);
        }
        if (this.getContext().getState() != 0 && !this.api.isShowHeaders()) {
            return (false);
        }
        return (true);
    }


    /**
     * Handles a table start element.
     *
     * @param table The Table element being begun.
     */
    @Override
    public void visitTable(ElementTable table) throws IOException {
        this.tableDepth++;
    }

    /**
     * After a table, we should be at the top level.
     *
     * @param table Ignored.
     */
    @Override
    public void visitTableEnd(ElementTableEnd table) throws IOException {
        this.tableDepth--;
        // Each table end must match an earlier table start.
        AssertException._assert(tableDepth >= 0);
    }

    /**
     * Create a row of cells.
     *
     * @param row The Row element being begun.
     */
    @Override
    public void visitRow(ElementRow row) throws IOException {
        // The row's starting column is stored so cells, cell ends and the row end can return to
        // it.
        this.setUserObject(new Integer(this.currentColumn));
    }

    /**
     * Writes a row ending out to the file.
     *
     * @param row The Row end element.
     */
    @Override
    public void visitRowEnd(ElementRowEnd row) throws IOException, OutputLimitationException, TinyException {
        AssertException._assert(this.tableDepth > 0);
        this.currentColumn = ((Integer) this.currentUserObject()).intValue();
        if (this.tableDepth == 1) {
            // we are at the top level
            while (this.pages.size() > 1)
                flushLines();
        }
        if (row.getRow().getBreakAfter() == 0)
            return;

        // A break after a nested row continues in the next column page, adding one if needed. A
        // top-level row starts a new page instead.
        if (this.tableDepth > 1) {
            this.currentColumn++;
            if (this.pages.size() <= this.currentColumn)
                this.pages.add(createLines());
        } else {
            flushLines();
        }
    }

    /**
     * Handles a cell start element.
     *
     * @param cell The Cell element being begun.
     */
    @Override
    public void visitCell(ElementCell cell) throws IOException {
        this.currentColumn = ((Integer) this.currentUserObject()).intValue();
    }

    /**
     * After a cell, back to where we were in the table and the column we started in.
     *
     * @param cell Ignored.
     */
    @Override
    public void visitCellEnd(ElementCellEnd cell) throws IOException {
        this.currentColumn = ((Integer) this.currentUserObject()).intValue();
    }


    /**
     * Write a page to the output stream.
     *
     * @param brk The break element.
     */
    @Override
    public void visitBreak(ElementBreak brk) throws IOException, OutputLimitationException, TinyException {
        // Break 3 moves to the next column page. Breaks 1 and 2 write out the current page.
        if (brk.getBreak() == ElementBreak.SOFT_CELL) {
            this.currentColumn++;
            if (this.pages.size() <= this.currentColumn)
                this.pages.add(createLines());
        } else if (brk.getBreak() == ElementBreak.HARD_PAGE || brk.getBreak() == ElementBreak.SOFT_PAGE) {
            flushLines();
        }
    }

    /**
     * Writes the first page of lines to the file and starts the next one.
     */
    private void flushLines() throws IOException, OutputLimitationException, TinyException {
        // The first page is written whole (no line limit) and is not treated as the last page.
        writeLines((TextLine[]) this.pages.removeFirst(), -1, false);
        this.currentColumn = Math.max(0, this.currentColumn - 1);
        // At least one page must remain, because placeText reads pages.get(currentColumn).
        if (this.pages.size() == 0)
            this.pages.add(createLines());
        if (this.api.isShowHeaders())
            writeHeaders();
    }

    /**
     * Writes lines of text to the output stream.
     */
    private void writeLines(TextLine[] lines, int maxLines, boolean last) throws IOException {
        int start = 0;
        int indent = 0;
        int end = lines.length;
        if (!this.api.isUseMargins()) {
            // base on margin switch
            start = (document.getHeader().getSection().getMarginTop().getValue() + lineHeightAfter / 2) / lineHeightAfter;
            // a slide's text is placed from the slide's edge: its section has no margins
            indent = toColumn((document.getHeader().isPowerPointTemplate() ? currentSection : document.getHeader().getSection()).getMarginLeft().getValue());
            end = (document.getHeader().getSection().getPaperHeight().getValue() - document.getHeader().getSection().getMarginBottom().getValue()) / lineHeightAfter;
            end = Math.min(lines.length, end);
        }
        if (maxLines != -1)
            end = Math.min(end, maxLines);

        //  trim top and bottom of blank lines
        for (int i = 0; i < start; i++) {
            if (lines[i].text.length() > 0) {
                start = i;
                break;
            }
        }

        // Extends end to cover any text found beyond the bottom limit.
        for (int i = lines.length - 1; i >= end; i--) {
            if (lines[i].text.length() > 0) {
                end = i + 1;
                break;
            }
        }

        // For the last page or when page breaks are on, end becomes the start of the trailing
        // blank run. It is never lowered below 1.
        if (last || api.isBreakPage()) {
            for (int i = lines.length - 1; i > 0 && lines[i].text.length() == 0; i--)
                end = i;
        }

        for (int i = start; i < end; i++) {
            String outLine = lines[i].text.toString();
            // Drops the left-margin columns. A line no longer than the indent is written as an
            // empty line.
            if (indent < outLine.length())
                this.writer.write(outLine.substring(indent));
            this.writer.write("\r\n");
        }
        // Form feeds go between pages only, never after the last one.
        if (!last && this.api.isBreakPage())
            this.writer.write("\f");
    }


    /**
     * Sets the current character.
     *
     * @param elChar The Char element being begun/ended.
     */
    @Override
    public void visitChar(ElementChar elChar) throws IOException {
        // Values are copied into the builder's own currentChar instead of keeping the element, so
        // header writing can swap it and restore it.
        this.currentChar.assign(elChar, Property.MODE_ASSIGN);
    }

    /**
     * Sets the current line.
     *
     * @param eoln The Eoln element.
     */
    @Override
    public void visitEoln(ElementEoln eoln) throws IOException {
        this.currentLine = eoln;
    }

    /**
     * Sets the current line.
     *
     * @param para The Paragraph element being begun.
     */
    @Override
    public void visitParaChar(ElementPara para, ElementChar ec) throws IOException {
        this.currentPara = para;
        this.currentLine = para;
        // The tab is cleared at each paragraph start so a tab's alignment does not leak into the
        // next paragraph.
        this.currentTab = null;
    }

    /**
     * Handles a tab.
     *
     * @param tab The Tab element being begun/ended.
     */
    @Override
    public void visitTab(ElementTab tab) throws IOException {
        this.currentTab = tab;
    }


    /**
     * Writes the text of a display element.
     *
     * @param disp The Display element being begun/ended.
     */
    @Override
    public void visitDisplay(ElementDisplay disp) throws IOException {
        this.placeText(disp, disp.getText());
    }

    /**
     * Places text in the current page of lines.
     *
     * @param disp    The Display element.
     * @param outText The text to place.
     */
    private void placeText(ElementDisplay disp, String outText) {
        if (this.getContext().getState() != 0)
            return;
        if (this.currentChar.getHidden().getValue())
            return;
        // Rounds the element's top (y minus line ascent) to the nearest line of lineHeightAfter. For
        // example, y 1000, ascent 200 and lineHeightAfter 313 give (800 + 156) / 313 = 3. Pages
        // are sized with the same lineHeightAfter.
        this.lineIndex = (disp.getYPos() - this.currentLine.getAscent() + lineHeightAfter / 2) / lineHeightAfter;
        TextLine[] lines = (TextLine[]) this.pages.get(this.currentColumn);
        // Text below the last line is clamped onto the last line, so the index never overruns the
        // page.
        this.lineIndex = Math.min(this.lineIndex, lines.length - 1);
        TextLine line = lines[lineIndex];
        StringBuffer textLine = line.text;
        // line.offset carries the shifts of earlier text placed on this same line.
        int xPos = toColumn(disp.getXPos()) + line.offset;

        int lenDiff = outText.length() - disp.getText().length();
        if (lenDiff != 0) {
            //    we have resized a control - adjust for that and indents. Can only change length of line,
            //    not starting point
            int delCount = 0;
            char alignment = currentPara.getProps().getAlignment().getValue();
            if (alignment == 'l' && this.currentTab != null)
                alignment = this.currentTab.getAlignment(); // handle left tabs
            switch (alignment) {
                case 'c':
                    delCount = lenDiff / 2;
                    xPos -= delCount;
                    line.offset += lenDiff - delCount;
                    break;
                case 'j':
                case 'l':
                    line.offset += lenDiff;
                    break;
                case 'r':
                    delCount = lenDiff;
                    xPos -= lenDiff;
                    break;
            }
            //    lop to the correct size
            if (delCount > 0)
                textLine.delete(0, delCount);
            else
                for (; delCount++ < 0;)
                    textLine.insert(0, ' ');
        }

        // Pads with spaces up to the column. If the line is already longer, the text is appended
        // at the end with no overlap.
        int extra = xPos - textLine.length();
        for (int i = 0; i < extra; i++)
            textLine.append(' ');

        if (this.document.getHeader().getFont(this.currentChar.getFont().getAscii().getValue()).getCodepage() != 0) {
            textLine.append(outText);
        } else {
            for (int j = 0; j < outText.length(); j++) {
                // keep only the low byte of each character
                textLine.append((char) (((int) outText.charAt(j)) & 0xff));
            }
        }
    }

    /**
     * @return the array position for this character position
     */
    private int toColumn(int xPos) {
        // Rounds to the nearest column. For example, xPos 1440 with charWidth 144 gives (1440 +
        // 72) / 144 = 10.
        return ((xPos + charWidth / 2) / charWidth);
    }

    /**
     * Writes the remaining pages and flushes the output stream.
     */
    @Override
    public void endDocument() throws IOException, OutputLimitationException {
        // write out the remaining pages
        while (this.pages.size() > 0) {
            TextLine[] lines = (TextLine[]) this.pages.removeFirst();
            int newEnd = lines.length;
            // Only the final page has its trailing blank lines dropped. It is also the only page
            // written with last set, so no form feed follows it.
            if (this.pages.size() == 0) {
                while (newEnd > 0 && lines[newEnd - 1].text.length() == 0) // dump the blank end lines
                    newEnd--;
            }
            writeLines(lines, newEnd, this.pages.size() == 0);
        }
        // The writer is only flushed here and is not closed.
        this.writer.flush();
    }

    /**
     * Saved state of the builder while headers and footers are written.
     */
    private class State {
        /**
         * Captured in the constructor. restore() writes all six values back, including tableDepth,
         * so header tables cannot change the body's depth.
         */
        private ElementPara savedPara;
        private ElementLine savedLine;
        private ElementTab savedTab;
        private ElementChar savedChar;
        private int savedColumn;
        private int savedTableDepth;

        /**
         * Save the current state.
         */
        State() {
            super();
            this.savedPara = TxtOutputBuilder.this.currentPara;
            this.savedLine = TxtOutputBuilder.this.currentLine;
            this.savedTab = TxtOutputBuilder.this.currentTab;
            this.savedChar = TxtOutputBuilder.this.currentChar;
            this.savedColumn = TxtOutputBuilder.this.currentColumn;
            this.savedTableDepth = TxtOutputBuilder.this.tableDepth;
        }

        /**
         * Restore the state.
         */
        void restore() {
            TxtOutputBuilder.this.currentPara = this.savedPara;
            TxtOutputBuilder.this.currentLine = this.savedLine;
            TxtOutputBuilder.this.currentTab = this.savedTab;
            TxtOutputBuilder.this.currentChar = this.savedChar;
            TxtOutputBuilder.this.currentColumn = this.savedColumn;
            TxtOutputBuilder.this.tableDepth = this.savedTableDepth;
        }
    }

    /**
     * The elements to put each line of text in. Used for tables.
     */
    private static class TextLine {
        /**
         * A line of text
         */
        StringBuffer text;
        /**
         * The offset to start the text in this line. Used for indent and for justification.
         */
        int offset;

        /**
         * offset starts at 0, so text is first placed at its own column.
         */
        public TextLine() {
            super();
            text = new StringBuffer();
            offset = 0;
        }
    }
}
