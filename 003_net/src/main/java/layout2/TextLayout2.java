/*
 * Lays out runs of main-document text onto lines. layoutTextRun turns a run into a style list for
 * a LineBreaker and removes the run's elements from the enclosing body. It then asks the breaker
 * for one segment at a time that fits the remaining width, and adds the pieces back with x and y
 * positions, opening a new ElementEoln whenever text is left over. The width of a line shrinks
 * around absolutely positioned elements, and text after a centred, right or decimal tab is shifted
 * back through shiftElements. All progress lives in the shared TextLayoutState, so a tab set by
 * applyTab is sized by the next layoutTextRun call.
 */
package layout2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.AssertException;
import net.evsavo.util.TextUtil;
import net.evsavo.xmlreport.LineBreaker;
import net.evsavo.xmlreport.BoxStyle;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.ValueTypes;

/**
 * Functions to layout (position elements) on text from the main document.
 */
class TextLayout2 {
    /**
     * Source of the text metrics, the document header (fonts, list levels, hyphenation flag), the
     * process report and the refresh flag used throughout layout.
     */
    private ReportContext reportContext;

    public TextLayout2(ReportContext reportContext) {
        this.reportContext = reportContext;
    }

    /**
     * Lay out a run of text on the current line, wrapping it onto further lines as needed.
     *
     * @param docIter   Iterator over the document levels.
     * @param state     Current text layout state.
     * @param positions Absolute positioned elements the text wraps around.
     * @param elements  Portion of docIter this run is for.
     * @param ec        Character style at the start of the run.
     */
    void layoutTextRun(DocumentElementIterator docIter, TextLayoutState state, ArrayList positions,
                       LinkedList elements, ElementChar ec) throws IOException, OutputLimitationException {

        // nothing to lay out unless there is a display element
        boolean noprint = true;
        // Only ElementDisplay members count; a run made only of style elements returns below and
        // leaves body and state untouched.
        for (Element el : (LinkedList<Element>) elements) {
            if (el instanceof ElementDisplay) {
                noprint = false;
                break;
            }
        }
        if (noprint)
            return;


        Element el;

        ElementCursor body = null;
        Element elem;
        // find the level whose body holds the first element
        int bodyindex = -1;
        // The search starts at depth() - 1, because loop is decremented before levelAt, and moves
        // outward; loop keeps the level that was found and is reused later as the first level to
        // shift after a tab.
        int loop = docIter.depth();

        el = (Element) elements.get(0);
        while (loop >= 0 && bodyindex == -1) {
            loop--;
            body = docIter.levelAt(loop);
            int index = 0;
            for (Iterator iterator = body.getBodyList().iterator(); iterator.hasNext(); ) {
                elem = (Element) iterator.next();
                // Elements are matched by reference id rather than identity, here and in the
                // removal loop below.
                if (elem.getReferenceId() == el.getReferenceId()) {
                    bodyindex = index;
                    break;
                }
                index++;
            }
        }

        // find current wrap layout elements
        List wrapLayout = new ArrayList();
        // wrapLayout collects blocks whose wrap value is 105 from the stretch of the body that
        // holds the run's start; it is cleared at each line or break before that element, and
        // scanning stops at the first line or break after it.
        boolean found = false;
        for (Iterator iterator = body.getBodyList().iterator(); iterator.hasNext(); ) {
            elem = (Element) iterator.next();
            if (elem.getReferenceId() == el.getReferenceId())
                found = true;
            if (!(elem instanceof ElementLine) && !(elem instanceof ElementBreak)) {
                if (elem instanceof ElementBlock) {
                    ElementBlock e2 = (ElementBlock) elem;
                    if (e2.getWrap().getValue() == 105)
                        wrapLayout.add(e2);
                }
            } else {
                if (found)
                    break;
                wrapLayout.clear();
            }
        }


        // create wordbreak mini-styles and list of elements
        ArrayList stylesList = new ArrayList();
        // stylesList feeds the breaker, and elementList holds the matching ElementItem for each
        // entry; cnt is the running character offset, so "ab", a char element, then "cd" give
        // items (0,2), (2,0) and (2,2).
        ArrayList elementList = new ArrayList();
        int cnt = 0;
        for (Element element : (LinkedList<Element>) elements) {
            switch (element.getType()) {
                // Any element that is not a char element is cast to ElementDisplay, so the run
                // must hold only display and char elements.
                default:
                    ElementDisplay edis = (ElementDisplay) element;
                    String dtext = edis.getText();
                    if (element instanceof ElementSymbol) {
                        switch (((ElementSymbol) edis).getSymbol()) {
                            // Symbol code 1 is measured as a soft hyphen (U+00AD) and code 2 as a
                            // non-breaking hyphen (U+2011), so the breaker can break or keep them;
                            // other symbols keep their own text.
                            case 1:
                                dtext = "\u00AD";
                                break;
                            case 2:
                                dtext = "\u2011";
                                break;
                        }
                    }
                    stylesList.add(new ValueTypes.Text(dtext));
                    elementList.add(new ElementItem(edis, cnt, dtext.length()));
                    cnt += dtext.length();
                    break;

                // A style change adds a Format entry built from the adjusted font name, size and
                // family, and a zero-length item at the current offset.
                case Element.TYPE_CHAR:
                    ElementChar c = (ElementChar) element;
                    stylesList.add(new ValueTypes.Format(c.isBold(), c.isItalic(), c.getSmallCaps().getValue(),
                            c.getAllCaps().getValue(), c.getScale().getValue(), c.getSpacing().getValue(),
                            getAdjustedFontName(c), getAdjustedFontSize(c),
                            getFontFamily(c), c.getLocale().getValue()));
                    elementList.add(new ElementItem(c, cnt, 0));
                    break;
            }
        }

        // start state with current style at start of span
        if (!(elements.get(0) instanceof ElementChar)) {
            // When the run does not open with a style, the style in effect (ec) is prepended at
            // offset 0 and marked emitted so it is never added to the body a second time.
            stylesList.add(0, new ValueTypes.Format(ec.isBold(), ec.isItalic(), ec.getSmallCaps().getValue(),
                    ec.getAllCaps().getValue(), ec.getScale().getValue(), ec.getSpacing().getValue(),
                    getAdjustedFontName(ec), getAdjustedFontSize(ec),
                    getFontFamily(ec), ec.getLocale().getValue()));
            elementList.add(0, new ElementItem(ec, 0, 0));
            ((ElementItem) elementList.get(0)).emitted = true;
        }
        // From here on ec tracks the active style and is replaced each time a zero-length char
        // item is passed while placing text.
        ec = (ElementChar) ((ElementItem) elementList.get(0)).element;

        // Each run element is taken out of the body (the first match by id) so that it can be
        // re-added in laid-out order, possibly split into several pieces.
        for (Element element : (LinkedList<Element>) elements) {
            for (Iterator iter = body.getBodyList().iterator(); iter.hasNext(); ) {
                elem = (Element) iter.next();
                if (elem.getReferenceId() == element.getReferenceId()) {
                    iter.remove();
                    break;
                }
            }
        }
        // Puts the cursor at the run's original index before the elements are added back.
        body.seek(bodyindex);

        // break the text into lines
        LineBreaker mc = this.reportContext.getTextMetrics().getMetrics();
        mc.setItems(stylesList);

        // get results
        String text = mc.getName();

        if (!text.isEmpty())
            state.hasLine = true;

        // no wrapping when refreshing, for text output without soft eolns, or in a box that does not wrap
        boolean noWrap = this.reportContext.isRefreshing()
                || ((reportContext.getProcessReport() instanceof ProcessTxtAPI) && !((ProcessTxtAPI) reportContext.getProcessReport()).isUseSoftEoln());
        // A table cell whose wrapText is off also disables wrapping when the level two above the
        // innermost one belongs to a table.
        if (!noWrap && docIter.depth() >= 2) {
            ElementCursor parent = docIter.levelAt(docIter.depth() - 2);
            noWrap = parent.getTable() != null && !parent.getCurrentCell().getProps().getWrapText().getValue();
        }

        // Kept for hasRoomFor each time a new line is started.
        int startIndex = docIter.totalBottomSpacing();
        // pos is the offset of the next unplaced character; prevDescent carries the previous
        // line's descent plus leading into the line-spacing step.
        int pos = 0;
        int prevDescent = 0;
        // Each pass places one segment, or skips past a positioned element and retries; the loop
        // ends once the breaker's position reaches its end.
        while (mc.getPosition() < mc.getEnd()) {
            boolean hitRight = false;
            int width;
            if (noWrap)
                width = Integer.MAX_VALUE;
            else
                width = Math.max(state.marginRight - state.firstPara.getProps().getIndent().getRight().getValue() - state.xPos + state.tabPos, 0);
            boolean midLine = state.textState != TextLayoutState.TEXT_STATE.EMPTY_LINE;
            // The line height estimate is the larger of the scaled font size (24 gives 24 * 1440 /
            // 144 = 240) and the line's natural height.
            int lineHeight = Math.max(getAdjustedFontSize(ec) * 1440 / 144, state.line.getNaturalHeight());
            int rightEdge = state.marginRight;

            // move around absolute positioned elements on this line
            ElementAbsPosition hitPos = null;
            // Each box is widened by its padding, and it affects this line only if the box
            // overlaps the band from yPos to yPos + lineHeight.
            for (ElementAbsPosition absPos : (ArrayList<ElementAbsPosition>) positions) {
                if (docIter.containsPosition(absPos))
                    continue;
                int left = absPos.getXPos() - absPos.getPadding().getLeft();
                int top = absPos.getYPos() - absPos.getPadding().getTop();
                int posWidth = absPos.getWidth().getValue() + absPos.getPadding().getRight();
                int posHeight = absPos.getHeight().getValue() + absPos.getPadding().getBottom();
                if (state.yPos + lineHeight >= top && absPos.getYPos() + posHeight > state.yPos) {
                    // A box with wrap value 98 pushes the line below it and is not used for the
                    // horizontal checks.
                    if (absPos.getWrap().getValue() == 98) {
                        state.yPos = absPos.getYPos() + posHeight;
                        continue;
                    }
                    // When xPos lies inside the box, the line jumps to the box's right side and
                    // loses that much width.
                    if (left <= state.xPos && state.xPos < absPos.getXPos() + posWidth) {
                        width -= absPos.getXPos() + posWidth - state.xPos;
                        state.xPos = absPos.getXPos() + posWidth;
                        midLine = true;
                        hitPos = absPos;
                    }
                    // A box further right caps the width at the gap; for example, xPos 1000 and
                    // left 4000 give width 3000, and hitRight makes the rest of the text continue
                    // past the box on this same line.
                    if (state.xPos <= left) {
                        rightEdge = left;
                        int gap = left - state.xPos;
                        if (gap < width) {
                            width = gap;
                            hitRight = true;
                            midLine = true;
                            hitPos = absPos;
                        }
                    }
                }
            }
            // On an empty line with no room the width becomes 1, so the breaker is still called;
            // mid-line, a width of 0 or less skips the breaker (seg stays null).
            if (!midLine && width <= 0)
                width = 1;

            BoxStyle seg = width <= 0 ? null : mc.breakLine(width, midLine, reportContext.getHeader().getHyphenateAutomatic().getValue());
            int segWidth = 0;
            int segChars = 0;
            if (seg != null) {
                // Breaker metrics are floats scaled by 20 into the integer layout units; a segment
                // ending in an inserted hyphen uses its hyphenated width, while leading and
                // descent only ever grow.
                segWidth = (int) ((seg.isHyphenated() ? seg.getHyphenatedWidth() : seg.getWidth()) * 20.0F);
                state.line.setWidth(segWidth + state.line.getWidth());
                state.line.setLeading(Math.max(state.line.getLeading(), (int) (seg.getLeading() * 20.0F)));
                LineAscentAdjuster.adjustAscent(docIter, docIter.topLevel().previousIndex(), state.line, (int) (seg.getAscent() * 20.0F));
                state.line.setDescent(Math.max(state.line.getDescent(), (int) (seg.getDescent() * 20.0F)));
                segChars = seg.getCharCount();
                // width of the trailing spaces
                int end;
                // Scans back over trailing space characters; for "ab  " the space width is that of
                // the two spaces, and a segment made only of spaces adds to the existing space
                // width instead of replacing it.
                for (end = pos + segChars; end > pos && Character.isSpaceChar(text.charAt(end - 1)); end--) {
                }
                if (end > pos)
                    state.line.setSpaceWidth(mc.measureWidth(end, pos + segChars));
                else
                    state.line.setSpaceWidth(state.line.getSpaceWidth() + mc.measureWidth(end, pos + segChars));
            }
            // When a box was hit and nothing fitted, xPos is moved one unit past the box's x, so
            // the next pass takes the inside-box branch and jumps to the box's right side.
            if (hitPos != null && segWidth == 0 && state.xPos < hitPos.getXPos()) {
                state.xPos = hitPos.getXPos() + 1;
                continue;
            }

            // shift back the text laid out after a centered or decimal tab
            if (state.tabPos > 0) {
                DebugTrace.traceIf(state.justify == '#');
                int shift = state.justify == 'c' ? segWidth / 2 : segWidth;
                // processed is keyed by reference id, so an element reached through both a nested
                // body and an outer level is shifted only once.
                HashMap processed = new HashMap();
                for (int level = loop; level >= 0; level--) {
                    ElementContainer container = docIter.containerAt(level);
                    // The walk goes outward level by level and stops at a missing container, when
                    // shiftElements meets a line or tab, or at a floating level or a textbox.
                    if (container == null || shiftElements(container.getElementBody(), shift, processed))
                        break;
                    DebugTrace.traceIf(docIter.levelAt(level).isFloating());
                    DebugTrace.traceIf(docIter.containerAt(level) instanceof ElementTextbox);
                    if (docIter.levelAt(level).isFloating() || docIter.currentContainer() instanceof ElementTextbox)
                        break;
                }
                state.tabPos -= shift;
                state.xPos -= shift;
            }

            // A line with no natural height yet falls back to the estimated lineHeight.
            int textHeight = state.line.getNaturalHeight();
            if (textHeight < 1)
                textHeight = lineHeight;
            SpacingProperty spacing = state.firstPara.getProps().getSpacing();
            if (prevDescent > 0 && spacing.getLine().getValue() != 0 && spacing.getLineRule().getValue() != 0) {
                int abs;
                if (spacing.getLineRule().getValue() == -1)
                    abs = Math.abs(spacing.getLine().getValue());
                else
                    abs = Math.max(Math.abs(spacing.getLine().getValue()), prevDescent + state.line.getAscent());
                state.yPos += abs - prevDescent - state.line.getAscent();
            }
            prevDescent = state.line.getDescent() + state.line.getLeading();

            // set the width of a pending tab from the text after it
            if (state.tabs != null) {
                int tabDist = state.marginLeft + state.tabs.getPosition() - state.xPos;
                int tabWidth;
                switch (state.tabs.getTabStop()) {
                    case '#': {
                        int textWidth = segWidth;
                        // A decimal tab aligns on the last '.' in the segment; with no dot the
                        // whole segment width is used.
                        int dot = text.substring(pos, pos + segChars).lastIndexOf('.');
                        if (dot != -1)
                            textWidth = mc.measureWidth(pos, pos + dot);
                        tabWidth = tabDist - textWidth;
                        break;
                    }
                    case 'c':
                        tabWidth = tabDist - segWidth / 2;
                        break;
                    case 'r':
                        tabWidth = tabDist - segWidth;
                        break;
                    default:
                        tabWidth = 0;
                        break;
                }
                // A width of 0 or less leaves the tab as applyTab set it and does not move xPos; a
                // positive width sets tabPos, so later segments are shifted back.
                if (tabWidth > 0) {
                    state.tab.setWidth(tabWidth);
                    state.line.setWidth(tabWidth + state.line.getWidth());
                    state.xPos += tabWidth;
                    state.tabPos = tabWidth;
                    state.justify = state.tab.getAlignment();
                }
                // The pending tab is cleared, so only the first segment after it sizes it.
                state.tabs = null;
                state.tab = null;
            }

            // add text to the layout
            int end = pos + segChars;
            if (segChars > 0) {
                int idx;
                // Skips to the first item whose end reaches pos; zero-length items at pos are not
                // skipped, so style changes there are applied.
                for (idx = 0; ((ElementItem) elementList.get(idx)).start + ((ElementItem) elementList.get(idx)).length < pos; idx++) {
                }
                while (pos < end) {
                    ElementItem item = (ElementItem) elementList.get(idx++);
                    // A style item updates ec and enters the body only once, even if several
                    // segments pass over it.
                    if (item.length == 0) {
                        if (item.element instanceof ElementChar)
                            ec = (ElementChar) item.element;
                        if (!item.emitted) {
                            body.addElement(item.element);
                            item.emitted = true;
                        }
                        continue;
                    }
                    if (item.start + item.length <= pos)
                        continue;
                    int min = Math.min(item.start + item.length, end);
                    int verticalShift = ec.getVerticalShift(ec.getCharset());
                    boolean hyphenAdded = false;
                    ElementDisplay display;
                    if (!(item.element instanceof ElementText)) {
                        display = (ElementDisplay) item.element;
                        // A soft-hyphen symbol becomes visible only when it ends the segment, that
                        // is, where the line breaks.
                        if (min == end && display instanceof ElementSymbol) {
                            ElementSymbol symbol = (ElementSymbol) display;
                            if (symbol.getSymbol() == 1)
                                symbol.setDisplay(true);
                        }
                    } else {
                        String part = text.substring(pos, min);
                        // A hyphenated segment gets a soft hyphen appended to its last text piece.
                        if (seg.isHyphenated() && min == end) {
                            part = part + '\u00ad';
                            hyphenAdded = true;
                        }
                        // For raised or lowered text, the piece is measured at half the font size
                        // plus the shift, which can raise the line's ascent or descent.
                        if (verticalShift > 0) {
                            int ascent = (int) (reportContext.getTextMetrics().loadFont(part, getAdjustedFontName(ec), getAdjustedFontSize(ec) / 2.0F, 0).getAscent() * 20.0F + verticalShift);
                            LineAscentAdjuster.adjustAscent(docIter, body.previousIndex(), state.line, ascent);
                        } else if (verticalShift < 0) {
                            int descent = (int) (reportContext.getTextMetrics().loadFont(part, getAdjustedFontName(ec), getAdjustedFontSize(ec) / 2.0F, 0).getDescent() * 20.0F - verticalShift);
                            state.line.setDescent(Math.max(state.line.getDescent(), descent));
                        }
                        // A piece that ends its item reuses the original element, and other pieces
                        // become new ElementText; "hello world" broken after "hello " gives a new
                        // "hello " and the original set to "world".
                        if (min == item.start + item.length) {
                            display = (ElementDisplay) item.element;
                            if (!part.equals(display.getText()))
                                ((ElementText) display).setText(part);
                        } else
                            display = new ElementText(part);
                    }
                    int partWidth;
                    // A soft-hyphen symbol inside the segment takes no width; the appended hyphen
                    // adds the hyphenated width minus the plain width.
                    if (min != end && display instanceof ElementSymbol && ((ElementSymbol) display).getSymbol() == 1)
                        partWidth = 0;
                    else
                        partWidth = mc.measureWidth(pos, min);
                    if (hyphenAdded)
                        partWidth += (int) ((seg.getHyphenatedWidth() - seg.getWidth()) * 20.0F);
                    display.setWidth(partWidth);
                    display.setXPos(state.xPos);
                    // y is the baseline (line top plus ascent), moved up by the vertical shift.
                    display.setYPos(state.yPos + state.line.getAscent());
                    display.setRightEdge(rightEdge);
                    if (verticalShift != 0)
                        display.setYPos(display.getYPos() - verticalShift);
                    body.addElement(display);
                    state.xPos += partWidth;
                    pos = min;
                }
                state.lineBottom = state.yPos + textHeight;
            }

            // stopped by a positioned element, continue after it on the same line
            if (hitRight && pos < mc.getEnd()) {
                DebugTrace.traceIf(segChars == 0);
                if (segChars > 0)
                    state.setTextState(TextLayoutState.TEXT_STATE.CAN_BREAK);
                continue;
            }

            // Inline-wrapped blocks are placed so that their bottom rests on this line's baseline.
            for (ElementBlock block : (List<ElementBlock>) wrapLayout)
                block.setYPos(state.yPos + state.line.getAscent() - block.getHeight().getValue());

            // more text, start a new line
            if (pos < mc.getEnd()) {
                state.line = new ElementEoln(2);
                state.firstPara.setNumLines(state.firstPara.getNumLines() + 1);
                body.addElement(state.line);
                applyIndent(state);
                state.setTextState(TextLayoutState.TEXT_STATE.EMPTY_LINE);
                state.yPos += textHeight;
                state.reset(state.hasRoomFor(startIndex));
                SpacingProperty lineSpacing = state.firstPara.getProps().getSpacing();
                if (lineSpacing.getLineRule().getValue() == 0 && lineSpacing.getLine().getValue() != 0)
                    state.yPos += textHeight * Math.abs(state.firstPara.getProps().getSpacing().getLine().getValue()) / 240 - textHeight;
                // Blocks collected for the first line are not realigned on the lines that follow.
                wrapLayout.clear();
                continue;
            }
            // The run's last character decides whether a later run may break the line right before
            // it.
            state.setTextState(net.evsavo.util.StringUtils2.isBreakChar(text.charAt(text.length() - 1)) ? TextLayoutState.TEXT_STATE.CAN_BREAK : TextLayoutState.TEXT_STATE.NOT_BREAK);
        }

        // add the elements not yet placed
        for (ElementItem item : (ArrayList<ElementItem>) elementList) {
            if (item.start >= mc.getPosition() && !item.emitted)
                body.addElement(item.element);
        }
        // The cursor must have an element after the inserted run, and it steps over it.
        AssertException._assert(body.hasNext());
        body.next();
    }

    /**
     * With a process report the report picks the font name; otherwise the header's font entry
     * gives it, and an unknown font is traced and returned unchanged.
     */
    private String getAdjustedFontName(ElementChar ec) {
        String orgfont = ec.getFontName();
        if (this.reportContext.getProcessReport() != null)
            return this.reportContext.getProcessReport().adjustFontName(this.reportContext.getHeader(), orgfont);
        FontAttributes f = this.reportContext.getHeader().getFont(orgfont);
        if (f != null)
            return f.getName();
        DebugTrace.trace();
        return orgfont;
    }

    /**
     * Looks up the family by the adjusted name, then by the char's font for its charset, and falls
     * back to 4 if neither is in the header.
     */
    private int getFontFamily(ElementChar ec) {
        String orgfont = getAdjustedFontName(ec);
        FontAttributes f = this.reportContext.getHeader().getFont(orgfont);
        if (f != null)
            return f.getFamily();
        orgfont = ec.getFont().getFont(ec.getCharset()).getValue();
        f = this.reportContext.getHeader().getFont(orgfont);
        if (f != null)
            return f.getFamily();
        DebugTrace.trace();
        return 4;
    }

    /**
     * Starts from the displayed font size and lets the process report adjust it when one is set.
     */
    private int getAdjustedFontSize(ElementChar ec) {
        int fontsize = ec.getDisplayedFontSize();
        if (this.reportContext.getProcessReport() != null)
            return this.reportContext.getProcessReport().adjustFontSize(fontsize);
        return fontsize;
    }

    /**
     * Apply indentation to new line.
     *
     * @param state Current text layout state.
     */
    private void applyIndent(TextLayoutState state) {
        // With no first paragraph, a new line starts at the left margin.
        if (state.firstPara == null) {
            state.xPos = state.marginLeft;
            return;
        }
        // List index -1 or an explicit left indent uses the paragraph's own indent; otherwise the
        // list level's indent is taken from the header.
        if (state.firstPara.getListIndex().getValue() == -1)
            state.xPos = state.marginLeft + state.firstPara.getProps().getIndent().getLeft().getValue();
        else if (state.firstPara.getProps().getIndent().getLeft().isSet())
            state.xPos = state.marginLeft + state.firstPara.getProps().getIndent().getLeft().getValue();
        else {
            ParaSubList listitem = this.reportContext.getHeader().getSubListByIndex(state.firstPara.getListIndex().getValue(), state.firstPara.getListLevel().getValue());
            state.xPos = state.marginLeft + listitem.getIndent().getLeft().getValue();
        }
    }

    /**
     * Shift elements to the left by a set distance, back to the last line or tab.
     *
     * @param body
     *            Elements to shift, walked from the end.
     * @param length
     *            Distance to shift.
     * @param processedBodies
     *            Elements already processed, by reference id.
     * @return True if a line or tab was found.
     */
    private boolean shiftElements(ElementList body, int length, Map processedBodies) {
        // Walks backwards from the end of the body and returns true at the first line or tab, so
        // only elements after it on the current line move.
        ListIterator iterator = body.listIterator(body.size());
        while (iterator.hasPrevious()) {
            Element item = (Element) iterator.previous();
            Integer id = item.getReferenceId();
            // Already shifted ids are skipped, which keeps a shared element from moving twice.
            if (processedBodies.containsKey(id))
                continue;
            processedBodies.put(id, item);
            if (item instanceof ElementPosition) {
                ((ElementPosition) item).setXPos(((ElementPosition) item).getXPos() - length);
            } else if (item instanceof ElementContainer && shiftElements(((ElementContainer) item).getElementBody(), length, processedBodies)) {
                return true;
            } else if (item instanceof ElementLine) {
                return true;
            } else {
                // A tab shrinks by the shift, so it absorbs the movement of the text after it.
                if (item instanceof ElementTab) {
                    ((ElementTab) item).setWidth(((ElementTab) item).getWidth() - length);
                    return true;
                }
            }
        }
        // Reaching the start without a line or tab returns false, and the caller then continues at
        // the next outer level.
        return false;
    }

    /**
     * Move to next tab stop.
     */
    void applyTab(DocumentElementIterator docIter, LayoutContext context, ElementTab tab) throws IOException, OutputLimitationException {
        // A previous tab that is not left-aligned first pushes xPos at least to its stop.
        if (context.state.tab != null && context.state.tab.getAlignment() != 'l')
            context.state.xPos = Math.max(context.state.xPos, context.state.tab.getPosition() + context.state.marginLeft);
        context.state.tab = tab;
        if (!context.state.tab.isAbsolute()) {
            // For relative tabs the next stop in the paragraph's tab table is measured from the
            // left margin.
            context.state.tabs = context.state.currentPara.getProps().getTabs().getNextTabInTable(context.state.xPos - context.state.marginLeft);
            if (context.state.tabs == null || (context.state.xPos < context.state.marginLeft + context.state.currentPara.getProps().getIndent().getLeft().getValue()
                    && context.state.currentPara.getProps().getIndent().getLeft().getValue() < context.state.tabs.getPosition())) {
                // Before the left indent, the tab goes to the indent when no stop exists or the
                // stop lies past the indent; otherwise the next default stop is used.
                if ((context.state.xPos < context.state.marginLeft + context.state.currentPara.getProps().getIndent().getLeft().getValue())
                        && (context.state.tabs == null || context.state.firstPara.getProps().getIndent().getLeft().getValue() < context.state.tabs.getPosition())) {
                    // tab to the left indent
                    context.state.tabs = new TabAttributes(context.state.currentPara.getProps().getIndent().getLeft().getValue());
                } else {
                    DebugTrace.traceIf(context.state.tabs != null);
                    context.state.tabs = context.state.currentPara.getProps().getTabs().getNextTab(context.state.xPos - context.state.marginLeft);
                }
            }
            // copy position, alignment and leader from the tab stop
            context.state.tab.setPosition(context.state.tabs.getPosition());
            context.state.tab.setAlignment(context.state.tabs.getTabStop());
            context.state.tab.setLeader(context.state.tabs.getLeader());
        } else {
            DebugTrace.traceIf(context.state.tab.getRelativeTo() == 'i');
            // user is specifying an absolute setting
            boolean isPara = context.state.line instanceof ElementPara;
            // Relative to the margin ('m') the offset is 0; otherwise it is the paragraph's first
            // or left indent less the section margin.
            int offset = (context.state.tab.getRelativeTo() == 'm') ? 0 : (isPara ? context.state.firstPara.getActualFirstIndent() : context.state.firstPara.getActualLeftIndent()) - context.section.getMarginLeft().getValue();
            int rightAnchor = context.state.firstPara.getLineWidth(context.section, 0, null, null, null, isPara);

            switch (context.state.tab.getAlignment()) {
                case '#':
                    DebugTrace.trace();
                    context.state.tab.setPosition(offset);
                    break;
                case 'c':
                    // A centred stop is half of rightAnchor minus offset: 9000 and 1000 give 4000.
                    context.state.tab.setPosition((rightAnchor - offset) / 2);
                    break;
                case 'l':
                    DebugTrace.trace();
                    context.state.tab.setPosition(offset);
                    break;
                case 'r':
                    context.state.tab.setPosition(rightAnchor);
                    break;
            }
            context.state.tabs = new TabAttributes(context.state.tab.getPosition(), context.state.tab.getAlignment(), context.state.tab.getLeader());
        }
        // tabPos is reset, and layoutTextRun sets it again once the following text sizes the tab.
        context.state.tabPos = 0;
        context.state.justify = tab.getAlignment();
        // The width first spans from xPos to the stop: marginLeft 1440, stop 2000 and xPos 2440
        // give 1000.
        context.state.tab.setWidth(context.state.tab.getPosition() - context.state.xPos + context.state.marginLeft);
        // Only a left stop moves xPos at once; the other alignments wait for layoutTextRun to size
        // them.
        if (context.state.tabs.getTabStop() == 'l')
            context.state.xPos = context.state.tabs.getPosition() + context.state.marginLeft;
        context.state.setTextState(TextLayoutState.TEXT_STATE.CAN_BREAK);
    }

    /**
     * One entry per run element, giving where its text sits in the breaker's text.
     */
    private static class ElementItem {
        Element element;
        /**
         * Offset of the element's first character in the breaker's text.
         */
        int start;
        /**
         * Character count, which is 0 for style elements.
         */
        int length;
        /**
         * Set once the element is in the body, so it is not added again.
         */
        boolean emitted;

        private ElementItem(Element el, int start, int length) {
            this.element = el;
            this.start = start;
            this.length = length;
            emitted = false;
        }
    }

}
