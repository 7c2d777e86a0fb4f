package net.evsavo.format.txt;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.DocumentBody;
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
import net.evsavo.document.HeaderInfo;
import net.evsavo.env.EnvUtil;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.PageSplitter;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetUtil;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.TextMetricsService;

/**
 * A class that implements OutputBuilder to write out a flat(!) text file (no multiple charsets or colors or fonts or
 * other attributes).
 */
public class TxtOutputBuilder extends OutputBuilder
    {
    /** The stream to write all our output to. */
    private BufferedWriter                              _writer;
    /** The document being written. */
    private DocumentBody                                _document;
    /** The current paragraph. */
    private ElementPara                                 _para;
    /** The current line. */
    private ElementLine                                 _line;
    /** The current tab. */
    private ElementTab                                  _tab = null;
    /** The current character */
    private ElementChar                                 _char;
    /** The output options. */
    private ProcessTxtAPI                               _options;
    /** How deeply nested in tables we are. */
    private int                                         _tableDepth = 0;
    /** All current settings for the current section. */
    private ElementSection                              _section;
    /** Fields and current values during when we process headers. */
    private ElementField.FieldData                      _fdata;
    /** Are we writing (or in a header or footer). */
    private boolean                                     _writing = true;

    /** The width in twips that we use for each character. */
    private int                                         _charWidthTwips = 144;
    /** The height in twips that we use for each line. */
    private int                                         _lineHeightTwips = 313;
    /** The height in twips that we use for each line, including any leading. */
    private int                                         _lineHeightTwipsWithLeading = 313;

    /** The index of the page buffer that we are currently writing to. */
    private int                                         _lineIndex = 0;
    /** A buffer for each line on the page. */
    private LinkedList                                  _pageLines;
    /** The line on the page that text was last placed on. */
    private int                                         _onlineOffset;
    /** The hierarchy of para, line, tab, char, etc as set by the parent as we process headers and footers. */
    private LinkedList      	                        _spData = new LinkedList();

    /**
     * We are about to process a section that handles it own headers and footers so save the state of everything
     * so we can restore it when we are done.
     */
    protected void pushTableStack()
        {
        super.pushTableStack();
        // One State per push. The pop below removes the most recent one, so pushes and pops must
        // pair.
        _spData.add(new State());
        }
    /**
     *  Restore the state just before we pushed. The changed stuff should have already been popped.
     */
    protected void popTableStack()
        {
        super.popTableStack();
        State sp = (State)_spData.removeLast();
        sp.restore();
        }

    public TxtOutputBuilder(DocumentBody dbody, OutputStream os, ProcessTxtAPI options) throws IOException, FormatException
        {
        _section = dbody.getHeader().getSection();
        String charset;
        // Codes 1 and 3 take the document header's charset and 2 forces UTF-16. Any other code is
        // converted as a charset itself.
        switch (options.getCharset())
            {
            case 1:
            case 3:
                charset = CharsetUtil.toJavaCharset(dbody.getHeader().getCharset());
                break;
            case 2:
                charset = "utf-16";
                break;
            default:
                charset = CharsetUtil.toJavaCharset(options.getCharset());
            }
        _writer = new BufferedWriter(EnvUtil.createWriter(os, charset));
        _document = dbody;
        _debugMode = options.isDebugMode();
        _char = new ElementChar(new ElementPara(_document));
        _options = options;
        TextMetricsService tm = new TextMetricsService();
        // The font size is divided by 20 and never goes below 6. For example, 200 gives 10.0 and
        // 100 gives 6.0.
        float fontsize = Math.max(6.0f, options.getFontSize()/20.0f);
        TextMetrics tmt = tm.measureText("0123456789", options.getFont(), fontsize, 3);
        // Falls back to Courier New and then Courier when the requested font cannot be measured.
        if (tmt == null)
            {
            tmt = tm.measureText("0123456789", "Courier New", fontsize, 3);
            if (tmt == null)
                {
                tmt = tm.measureText("0123456789", "Courier", fontsize, 3);
                }
            }
        // Metrics are in points, so multiplying by 20 gives twips; the casts truncate. These must
        // be set before createLines below, which divides by the leading height.
        _lineHeightTwips = (int)((tmt.getAscent() + tmt.getDescent())*20.0);
        _lineHeightTwipsWithLeading = (int)((tmt.getAscent() + tmt.getDescent() + tmt.getLeading())*20.0);
        // The width of ten digits divided by ten gives one column. For example, 42 points gives
        // 840 twips, so 84 per character.
        _charWidthTwips = (int)((tmt.getWidth()*20.0) / 10.0);
        _pageLines = new LinkedList();
        _pageLines.add(createLines());
        _para = null;
        _line = null;
        _tab = null;
        _onlineOffset = 0;
        _fdata = new ElementField.FieldData(_document.getHeader());
        if (_options.isShowHeaders())
            printHeaders();
        }

    /**
     * Create the lines for a single page.
     *
     * @return the lines for the page.
     */
    private TextLine[] createLines()
        {
        // One line per line height, rounded up, plus one spare. For example, a paper height of
        // 15840 with 313 per line gives (15840+312)/313 + 1 = 52 lines.
        int lines = (_document.getHeader().getSection().getPaperHeight().getValue() + _lineHeightTwipsWithLeading - 1)/ _lineHeightTwipsWithLeading + 1;
        TextLine[] pl = new TextLine[lines];
        for (int i = 0; i < lines; i++)
            pl[i] = new TextLine();
        return pl;
        }
    /**
     *  Handle any processing necessary at the beginning of the section.
     *
     * @param section the section we are starting.
     */
    public void handleSection(ElementSection section) throws IOException, FormatException
        {
        _section = section;
        _fdata.enterSection(_section, -1);
        // A section with a non-zero page break writes out the current buffer first.
        if (section.getPageBreak() != 0)
            endLine();
        }
    /**
     * Do the actual work of printing the headers.
     */
    private void printHeaders() throws IOException, FormatException
        {
        //  now, print header
        int even = _section.getIndex(_fdata.getInstance(), true, _fdata.getTime2());
        int odd = _section.getIndex(_fdata.getInstance(), false, _fdata.getTime2());

        // extract just the section headers and footers into temporary variables
        pushTableStack();
        HeaderInfo hi = _section.getHeader(even);
        if (hi.hasElements())
            {
            // Each header starts with fresh character attributes rather than inheriting the
            // body's.
            _char = new ElementChar(new ElementPara(_document));
            PageSplitter pgsp = new PageSplitter(hi.getBody(), this, _section);
            pgsp.splitElements();
            }
        hi = _section.getHeader(odd);
        if (hi.hasElements())
            {
            _char = new ElementChar(new ElementPara(_document));
            PageSplitter pgsp = new PageSplitter(hi.getBody(), this, _section);
            pgsp.splitElements();
            }
        popTableStack();
        // Advances the field data once per printed page of headers.
        _fdata.advance();
        }

    /**
     * Handle any processing necessary at the beginning of the header.
     *
     * @param header The object representing the header.
     */
    public void handleHeader(ElementHeader header) throws IOException
        {
        // placeText checks this flag, so header text met in the body is not placed inline.
        _writing = false;
        }
    /**
     * Handle any processing necessary at the ending of the header.
     *
     * @param headerEnd The object representing the header.
     */
    public void handleHeaderEnd(ElementHeaderEnd headerEnd) throws IOException
        {
        _writing = true;
        }

    /**
     * If this element should go off to the output writer, return true.
     *
     * @param e the element in question.
     */
    public boolean acceptElement(Element e) throws IOException, FormatException
        {
        // Type code 22 is passed even while _writing is false. With isShowHeaders everything is
        // passed.
        if (_writing || (e.getTypeCode() == 22) || _options.isShowHeaders())
            return true;

        // don't bother showing anything inside a header or footer.
        return false;
        }

    /**
     * Handle any processing necessary at the beginning of a table.
     *
     * @param table the table we are starting.
     */
    public void handleTable(ElementTable table) throws IOException
        {
        _tableDepth++;
        }

    /**
     * Handle any processing necessary at the end of a table.
     *
     * @param table the table we are ending.
     */
    public void handleTableEnd(ElementTableEnd table) throws IOException
        {
        _tableDepth--;
        AssertException._assert(_tableDepth >= 0);
        }

    /**
     * Handle any processing necessary at the beginning of a row.
     *
     * @param row the row we are starting.
     */
    public void handleRow(ElementRow row) throws IOException
        {
        // The buffer index at row start is saved so every cell and the row end can return to it.
        // Each cell then starts on the same page buffer as the row.
        setCurrentValue(new Integer(_lineIndex));
        }

    /**
     * Handle any processing necessary at the end of a row.
     *
     * @param row the row we are ending.
     */
    public void handleRowEnd(ElementRowEnd row) throws IOException, FormatException
        {
        AssertException._assert(_tableDepth > 0);
        _lineIndex = ((Integer)getCurrentValue()).intValue();
        if (_tableDepth == 1)
            {
            // Only a top-level row writes out the overflow buffers built up by its cells, leaving
            // one buffer to keep filling.
            while (_pageLines.size() > 1)
                endLine();
            }
        if (!row.getRow().isBreakAfter())
            return;

        // row has break after, do it.
        if (_tableDepth > 1)
            {
            _lineIndex++;
            if (_pageLines.size() <= _lineIndex)
               _pageLines.add(createLines());
            }
        else
            endLine();
        }
    /**
     * Handle any processing necessary at the beginning of a cell.
     *
     * @param cell the cell we are starting.
     */
    public void handleCell(ElementCell cell) throws IOException
        {
        _lineIndex = ((Integer)getCurrentValue()).intValue();
        }
    /**
     * Handle any processing necessary at the end of a cell.
     *
     * @param cell the cell we are ending.
     */
    public void handleCellEnd(ElementCellEnd cell) throws IOException
        {
        _lineIndex = ((Integer)getCurrentValue()).intValue();
        }

    /**
     * Handle a break.
     *
     * @param brk the break that we are processing.
     */
    public void handleBreak(ElementBreak brk) throws IOException, FormatException
        {
        // Break 3 moves to the next page buffer without writing anything, creating it if needed.
        // Breaks 1 and 2 write the first buffer; other values are ignored.
        if (brk.getBreak() == 3)
            {
            _lineIndex++;
            if (_pageLines.size() <= _lineIndex)
                _pageLines.add(createLines());
            return;
            }

        if ((brk.getBreak() == 1) || (brk.getBreak() == 2))
            endLine();
        }
    /**
     * Output the current line (and any other lines above or below at the moment).
     */
    private void endLine() throws IOException, FormatException
        {
        // Always writes the first buffer, with no line cap. A fresh buffer is added when the list
        // empties, so index 0 stays valid.
        writeLines((TextLine[])(_pageLines.removeFirst()), -1, false);
        _lineIndex = Math.max(0, _lineIndex - 1);
        if (_pageLines.size() == 0)
            _pageLines.add(createLines());

        // Headers are reprinted for every page written.
        if (_options.isShowHeaders())
            printHeaders();
        }

    /**
     * Write out all the lines of lines.
     *
     * @param lines the lines to write out.
     * @param maxLines the maximum number of lines to write.
     * @param isLastPage true if this is the last page.
     */
    private void writeLines(TextLine[] lines, int maxLines, boolean isLastPage) throws IOException
        {
        int min = 0;
        int offset = 0;
        int max = lines.length;
        // When isUseMargins is false, lines in the top and bottom margins and columns in the left
        // margin are cut.
        if (!_options.isUseMargins())
            {
            // The top margin is rounded to the nearest line. For example, (1440+156)/313 = 5 lines
            // skipped.
            min = (_document.getHeader().getSection().getMarginTop().getValue() + _lineHeightTwipsWithLeading/2) / _lineHeightTwipsWithLeading;
            offset = toColumn(_document.getHeader().getSection().getMarginLeft().getValue());
            // The bottom cut is truncated. For example, (15840-1440)/313 = 46.
            int maxjs = (_document.getHeader().getSection().getPaperHeight().getValue() - _document.getHeader().getSection().getMarginBottom().getValue()) / _lineHeightTwipsWithLeading;
            max = Math.min(lines.length, maxjs);
            }
        if (maxLines != -1)
            max = Math.min(max, maxLines);
        // Pulls min back to the first non-empty line inside the top margin, so text placed there
        // is still written.
        for (int i = 0; i < min; i++)
            {
            if (lines[i].text.length() > 0)
                {
                min = i;
                break;
                }
            }
        // Extends max to the last non-empty line past the cut, so no placed text is dropped.
        for (int i = lines.length-1; i >= max; i--)
            {
            if (lines[i].text.length() > 0)
                {
                max = i+1;
                break;
                }
            }
        if (isLastPage || _options.isBreakPage())
            {
            // On the last page, or when pages are split, trailing empty lines are dropped. Line 0
            // is never dropped.
            for (int i = lines.length-1; (i > 0) && (lines[i].text.length() == 0); i--)
                max = i;
            }
        for (int i = min; i < max; i++)
            {
            String line = lines[i].text.toString();
            // The first offset columns are removed, and a line no longer than offset is written as
            // a blank line.
            if (offset < line.length())
                _writer.write(line.substring(offset));
            _writer.write("\r\n");
            }
        // A form feed separates pages but never follows the last one.
        if (!isLastPage && _options.isBreakPage())
            _writer.write("\f");
        }

    /**
     *  Handle any processing necessary at the beginning of a character run.
     *
     * @param c the character we are starting.
     */
    public void handleChar(ElementChar c) throws IOException
        {
        _char.assign(c);
        }
    /**
     * Handle any processing necessary at the beginning of a line.
     *
     * @param line the line we are starting.
     */
    public void handleEoln(ElementEoln line) throws IOException
        {
        _line = line;
        }
    /**
     * Handle any processing necessary at the beginning of a para.
     *
     * @param para the para we are starting.
     * @param c the paragraph character that controls the current paragraph.
     */
    public void handlePara(ElementPara para, ElementChar c) throws IOException
        {
        _para = para;
        _line = para;
        _tab = null;
        }
    /**
     * Handle any processing necessary at the beginning of a tab.
     *
     * @param tab the tab we are starting.
     */
    public void handleTab(ElementTab tab) throws IOException
        {
        _tab = tab;
        }
    /**
     * Handle any processing necessary at the beginning of a text string.
     *
     * @param text the text string we are starting.
     */
    public void handleText(ElementText text) throws IOException
        {
        placeText(text, text.getText());
        }

    /**
     * Handle a ElementText/ElementField.
     *
     * @param text the text string we are starting.
     * @param atext the text to place.
     */
    private void placeText(ElementDisplay text, String atext)
        {
        if (!_writing)
            return;

        if (_char.getHidden().getValue())
            return;

        // Rounds the element's top to the nearest line of the current page buffer. For example,
        // yPos 1000, ascent 200 and line height 313 give (800+156)/313 = 3.
        _onlineOffset = (text.getYPos() - _line.getAscent() + _lineHeightTwips/2)/ _lineHeightTwips;
        TextLine[] pl = (TextLine[])(_pageLines.get(_lineIndex));
        // Text below the last line of the buffer is clamped onto that last line.
        _onlineOffset = Math.min(_onlineOffset, pl.length-1);
        TextLine pl2 = pl[_onlineOffset];
        StringBuffer line = pl2.text;

        // pl2.offset carries the shifts left by earlier overruns on this line, so later text keeps
        // its alignment.
        int pos = toColumn(text.getXPos()) + pl2.offset;

        //  take the overrun of the ElementText and divide it in half, and place it on either side of the string - this is so
        //  that center and right alignments can work.
        int overrun = atext.length() - text.getText().length();
        if (overrun != 0)
            {                                           // tabs affect left aligned lines
            char alignment = (_para.getProps().getAlignment().getValue() == 'l' && _tab != null) ? _tab.getAlignment()
                : _para.getProps().getAlignment().getValue();
            int shift = 0;
            switch (alignment)
                {
                case 'c':
                    shift = overrun / 2;
                    pos -= shift;
                    pl2.offset += overrun - shift;
                    break;
                case 'j':                           // justified is drawn from the left
                case 'l':
                    pl2.offset += overrun;
                    break;
                case 'r':
                    shift = overrun;                // skip the left padding
                    pos -= overrun;
                    break;
                }

            // A positive shift deletes that many characters from the start of the whole line. A
            // negative shift inserts that many spaces there instead.
            if (shift > 0)
                {
                line.delete(0, shift);              // fix front
                }
            else
                {
                while (shift++ < 0)
                    line.insert(0, ' ');
                }
            }
        // Padding only moves forward. If pos is already inside the line, the text is appended at
        // its end rather than overwriting earlier text.
        int npad = pos - line.length();
        for (int i = 0; i < npad; i++)
            line.append(' ');
        // Text in a font whose charset is not 0 is appended unchanged. For charset 0, each
        // character is cut to its low byte below.
        if (_document.getHeader().getFont(_char.getFont(3).getValue()).getCharset() != 0)
            {
            line.append(atext);
            return;
            }

//  font charset 0: keep only the low byte of each character.
        for (int i = 0; i < atext.length(); i++)
            {
            char ch = atext.charAt(i);
            line.append((char) (ch &0xff));
            }
        }

    /**
     * Convert a position in twips to a character column.
     *
     * @param twips the location in twips.
     */
    private int toColumn(int twips)
        {
        // Rounds to the nearest column. For example, (1440+72)/144 = 10.
        return (twips + _charWidthTwips/2) / _charWidthTwips;
        }
    /**
     * Append an escape sequence to the current line.
     *
     * @param escape the escape we are processing.
     */
    public void handleEscape(ElementEscape escape) throws IOException
        {
        TextLine[] pl = (TextLine[])(_pageLines.get(_lineIndex));
        // The escape goes on the line that placeText last used, not on one computed from its own
        // position.
        TextLine pl2 = pl[_onlineOffset];
        pl2.text.append(escape.getEscape());
        }

    /**
     * Cleanup any final processing at the end of the file.
     */
    public void finish() throws IOException, FormatException
        {
        // Writes every remaining buffer. Only the last one has its trailing blank lines trimmed.
        // The writer is flushed but not closed.
        while (_pageLines.size() > 0)
            {
            TextLine[] pl = (TextLine[])(_pageLines.removeFirst());
            int qtyLines = pl.length;
            if (_pageLines.size() == 0)
                {           // last page, so skip any blanks at end
                while (qtyLines > 0)
                    {
                    if (pl[qtyLines-1].text.length() > 0)
                        break;
                    qtyLines--;
                    }
                }
            writeLines(pl, qtyLines, _pageLines.size() == 0);
            }
        _writer.flush();
        }

    /**
     * A class to keep track of the state of elements as a child writes out headers and footers.
     */
    private class State
        {
        /**
         * Only these six fields are saved. _onlineOffset and _writing are not restored.
         */
        private ElementLine savedLine;
        private ElementTab savedTab;
        private ElementChar savedChar;
        private ElementPara savedPara;
        private int savedLineIndex;
        private int savedTableDepth;
        State()
            {
            savedPara = _para;
            savedLine = _line;
            savedTab = _tab;
            savedChar = _char;
            savedLineIndex = _lineIndex;
            savedTableDepth = _tableDepth;
            }
        void restore()
            {
            _para = savedPara;
            _line = savedLine;
            _tab = savedTab;
            _char = savedChar;
            _lineIndex = savedLineIndex;
            _tableDepth = savedTableDepth;
            }
        }

    /**
     *  Class to contain a single line of text.
     */
    private static class TextLine
        {
        StringBuffer text = new StringBuffer();
        /**
         * A running column shift for this line, added to the position of each later placement.
         */
        int          offset = 0;                    // offset to apply - this affects any additional text (with alignment)
        }

    }
