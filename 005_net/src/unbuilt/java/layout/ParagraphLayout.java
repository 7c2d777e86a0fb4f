package layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.evsavo.document.Border;
import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;
import net.evsavo.xmlreport.TextMetrics;

/**
 * Lays out paragraphs and their contents (lines, fields and content controls).
 * Elements are measured, and aligned as appropriate.
 */
class ParagraphLayout
{
    /**
     * The context for this Report run.
     */
    private ReportContext context;

    public ParagraphLayout(ReportContext report)
    {
        this.context = report;
    }

    /**
     * Layout a paragraph.
     *
     * @param document the document we are laying out.
     * @param fl   the current layout information.
     * @param para the paragraph we are laying out.
     */
    void layoutParagraph(ElementCursor document, LayoutContext fl, ElementPara para) throws IOException, DataSourceException, TagException, OutputLimitationException
    {

        // The smaller of the left and first-line indents sets the rectangle's left, so a hanging
        // or a first-line indent both fall inside it. Left 720 and first 360 put it 360 in from
        // leftEdge and shrink the width by 360 plus the right indent.
        int indent = Math.min(para.getProps().getIndent().getLeft().getValue(), para.getProps().getIndent().getFirst().getValue());
        int targetWidth = fl.flow.rightLimit - fl.flow.leftEdge - para.getProps().getIndent().getRight().getValue() - indent;
        int targetOffset = fl.flow.leftEdge + indent;

        // Must run before updateBullet below, which formats the bullet text from these counters.
        advanceListNumber(context.getHeader(), para, context.getCache());

        // If the previous paragraph has a bottom border that does not continue into this one,
        // leave room for it.
        ElementPara bpara = fl.flow.currentPara != null ? fl.flow.currentPara : fl.flow.previousPara;
        if (bpara != null)
        {
            Border br = bpara.getProps().getBorder().getBottom();
            // The previous bottom border's width and space are added only when it does not run on
            // into this paragraph, that is when the borders differ or the rectangles do not line
            // up. targetOffset and targetWidth are compared because this paragraph's rectangle is
            // set only further down.
            if (br.getTrueWidth() > 0 && (!para.matchingBorders(bpara) || bpara.getRect().x != targetOffset || bpara.getRect().width != targetWidth))
                fl.flow.cursorY += br.getTrueWidth() + br.getSpace();
        }

        boolean pageBreak = false;

        // A page break before is honoured only when the flow is not already at a new page, so a
        // fresh page is not broken again.
        if (!fl.flow.newPage && !context.isActive() && para.getProps().getPageBreakBefore().getValue() && context.getPageIndex() == -1)
        {
            pageBreak = document.allDone();
            if (!pageBreak && document.countTables() == 1 && document.columnAt(document.tableIndex(0)) == 0)
                pageBreak = true;
        }

        // page break before this paragraph
        if (pageBreak)
        {
            // start a new page.
            fl.flow.startPage();
            para.setStatus((byte) 1);
        } else
            para.setStatus((byte) 0);

        if (fl.flow.newPage || fl.flow.previousPara == null || document.atSecondLevelStart())
        {
            // At a page top, for the first paragraph or at a second-level start, only this
            // paragraph's space before applies.
            if (context.getPageIndex() == -1)
                fl.flow.cursorY += para.getProps().getSpacing().getBefore().getValue();
        } else if (fl.flow.suppressSpacing)
            ;
        else
        {
            if (para.getPrev() instanceof ElementTable && !((ElementTable) para.getPrev()).isAbsPositioned())
            {
                Checks.check();
                // After a table that is not absolutely positioned, only this paragraph's space
                // before counts. The previous paragraph's space after is not applied across the
                // table.
                fl.flow.cursorY += para.getProps().getSpacing().getBefore().getValue();
            } else
            {
                // spacing values may be negative; use their magnitude.
                int space = Math.abs(fl.flow.previousPara.getProps().getSpacing().getAfter().getValue());
                int space2 = Math.abs(para.getProps().getSpacing().getBefore().getValue());

                if (fl.flow.previousPara.getProps().getStyle().getValue() != null && fl.flow.previousPara.getProps().getStyle().getValue().length() > 0 &&
                        fl.flow.previousPara.getProps().getStyle().getValue().equals(para.getProps().getStyle().getValue()))
                {
                    // When both paragraphs share a non-empty style, each one with contextual
                    // spacing drops its own side. If both set it, no space is added.
                    if (fl.flow.previousPara.getProps().getContextualSpacing().getValue())
                        space = 0;
                    if (para.getProps().getContextualSpacing().getValue())
                        space2 = 0;
                }

                // Space between paragraphs collapses to the larger of the two instead of their
                // sum, so 240 after and 120 before give 240.
                fl.flow.cursorY += Math.max(space, space2);
            }
        }

        //  If this paragraph is part of a list,
        //  set its bullet text and position.
        if (para.isList())
        {
            // The bullet is set only on a paragraph's first fragment; a continuation from a
            // previous page keeps it.
            if (para.getPreviousPage() == null)
            {
                updateBullet(para);
                para.setBulletX(computeBulletX(fl.flow, para));
            }
        }

        fl.flow.addParagraph(document, para);

        // Height starts at 0 and layoutParagraphEnd sets the bottom. The top is taken before the
        // top border space is added, so the border lies inside the rectangle.
        para.getRect().set(targetOffset, fl.flow.cursorY, targetWidth, 0);

        // start on an empty line
        fl.flow.setState(FlowState.TEXT_STATE.EMPTY_LINE);

        fl.flow.notStarted = false;

        // Leave room for the top border unless it continues the previous paragraph's borders.
        Border br = para.getProps().getBorder().getTop();
        // Mirror of the bottom border check. previousPara still refers to the preceding paragraph
        // here, as it is reassigned only below.
        if (br.getTrueWidth() > 0 && (fl.flow.previousPara == null || !para.matchingBorders(fl.flow.previousPara)))
            fl.flow.cursorY += br.getTrueWidth() + br.getSpace();


        para.setResult(context.getFieldData(), fl.flow.runProps);

        // From here endLine and layoutParagraphEnd work on this paragraph through currentPara and
        // lastElement.
        fl.flow.previousPara = fl.flow.currentPara = fl.flow.lastElement = para;

        fl.flow.nextLine();
        // A pending keep stays pending only while each following paragraph also keeps with next.
        if (fl.flow.keepPending && !para.getProps().getKeepWithNext().getValue())
            fl.flow.keepPending = false;
    }

    /**
     * Advances the listNumber counter for the current paragraph.
     *
     * @param header the document header holding the lists.
     * @param para the paragraph we are currently laying out.
     * @param cache the list level counters, by list id.
     */
    static void advanceListNumber(DocHeader header, ElementPara para, HashMap cache)
    {
        // Non-list paragraphs (index -1) and continuations from a previous page are skipped, so a
        // paragraph split across pages is counted only once.
        if (para.getListIndex().getValue() == -1 || para.getPreviousPage() != null)
            return;

        ParaListIndex listIndex = header.getListIndex(para.getListIndex().getValue());
        ParaList list = header.getList(listIndex.getId());

        // Prepare for list levels
        Integer id = list.getId();
        int[] levels = (int[]) cache.get(id);
        if (levels == null || levels.length <= para.getListLevel().getValue())
        {
            // Not there yet, so add it
            int[] newLevels = new int[para.getListLevel().getValue() + 1];
            for (int i = 0; i < newLevels.length; i++)
            {
                // start value for each level
                if (listIndex.hasStartOverride(i))
                    newLevels[i] = listIndex.getStartOverride(i);
                else if (i < listIndex.getMergedNumSublist(list))
                    newLevels[i] = listIndex.getMergedSublist(i, list).getStartAt().getValue();
                else
                    newLevels[i] = 1;
            }
            // Counters of levels that already existed are kept; only the newly added levels take
            // start values.
            if (levels != null)
                System.arraycopy(levels, 0, newLevels, 0, levels.length);
            levels = newLevels;
            cache.put(id, levels);
            // The new slot for the current level holds its start value. Stepping it back one lets
            // the increment below land exactly on that value, so a level starting at 1 is stored
            // as 0 and then counted to 1.
            levels[para.getListLevel().getValue()]--;
        } else if (levels.length > para.getListLevel().getValue() + 1)
        {
            // End children of sublists of current list
            int[] newLevels = new int[para.getListLevel().getValue() + 1];
            // Returning to a shallower level drops the deeper counters. With levels [3, 2] and a
            // level-0 paragraph the array becomes [3] and then [4], and the next level-1 paragraph
            // starts again from its start value.
            System.arraycopy(levels, 0, newLevels, 0, newLevels.length);
            levels = newLevels;
            cache.put(id, levels);
        }

        // Advance counter
        levels[para.getListLevel().getValue()]++;
    }

    /**
     * Layout a paragraph end: aligns the paragraph's lines, applies line spacing and,
     * when needed, decides how the paragraph is split across pages.
     *
     * @param document the document we are laying out.
     * @param fl   the current layout information.
     * @param prop the paragraph end we are laying out.
     */
    void layoutParagraphEnd(ElementCursor document, LayoutContext fl, ElementParaEnd prop) throws IOException, DataSourceException, TagException, OutputLimitationException
    {
        ElementPara para = prop.getPara();
        // Negative leading is clamped to 0 before the lines are aligned and measured.
        para.setLeading(Math.max(0, para.getLeading()));
        if (para.getProps().getBidi().getValue())
            mirrorLines(fl.flow, para);
        else
            justifyLines(document, fl.flow, para);
        if (!fl.flow.notStarted && !para.isCollapsed())
        {
            // Final check on line size, using the metrics of a space.
            try
            {
                // pick the character properties to measure with
                ElementChar cp;
                // Run properties of the flow come first, then the paragraph's own run properties,
                // then the header defaults.
                if (fl.flow.runProps != null)
                    cp = fl.flow.runProps;
                else if (para.getProps().getrPr() != null)
                    cp = para.getProps().getrPr();
                else
                    // make default
                    cp = context.getHeader().getCharProps();
                // Measures a single space at half the stored font size. The paragraph's metrics
                // are raised to at least these values, scaled by 20, so even an empty paragraph
                // gets height.
                TextMetrics tm = context.getWi().measure(" ", context.getHeader().getFont(cp.getFont().getAscii().getValue()).getName(), (float) ((context.getReport() == null ? (float) cp.getFontSize().getValue() : context.getReport().adjustFontSize(cp.getFontSize().getValue())) / 2.), context.getHeader().getFont(cp.getFont().getAscii().getValue()).getFamily());

                para.setAscent(Math.max(para.getAscent(), (int) (tm.getDescent() * 20)));
                para.setDescent(Math.max(para.getDescent(), (int) (tm.getLeading() * 20)));
                Checks.check(para.isCollapsed());
                para.setLeading(Math.max(para.getLeading(), (int) (tm.getWidth() * 20)));
                fl.flow.lineBottom = fl.flow.cursorY + fl.flow.lastElement.getAscent() + fl.flow.lastElement.getDescent() + fl.flow.lastElement.getLeading();
            } catch (NullPointerException npd) {}
        }

        // Move height down to next line
        int totalHeight = fl.flow.lastElement.getTextHeight();
        fl.flow.cursorY += totalHeight;

        //  Adjust for line spacing rules based upon last line
        if (para != null && para.getProps().getSpacing().getLine().getValue() != 0)
        {
            int adjust = 0;
            switch (para.getProps().getSpacing().getLineRule().getValue())
            {
                case -1:  // treat as Exact.
                case 1:
                    // The magnitude of the value replaces the line height, so 400 for a 300 high
                    // line adds 100.
                    adjust = Math.abs(para.getProps().getSpacing().getLine().getValue()) - totalHeight;
                    break;

                case 0:
                    // The height scales by value/240. A value of 480 with a 300 high line gives
                    // 600 - 300 = 300 extra, and 240 gives none.
                    adjust = totalHeight * Math.abs(para.getProps().getSpacing().getLine().getValue()) / 240 - totalHeight;
                    break;
            }

            // never shrink the line
            adjust = Math.max(0, adjust);
            // A value below the line height, such as 200 for a 300 high line, adds nothing because
            // adjust is clamped to 0.
            para.setBetweenLineSpaceAfterPara(adjust);
            fl.flow.cursorY += adjust;
        }

        // Set after the line spacing adjustment so the paragraph rectangle includes the extra
        // space.
        para.getRect().setBottom(fl.flow.cursorY);

        fl.flow.markEnd(fl.flow.fits(document.totalBottomSpacing()));
        if (context.getPageIndex() == -1)
            finishParagraph(fl, prop);
        // Cleared here so a later endLine returns early instead of using this paragraph's
        // properties.
        fl.flow.currentPara = null;
    }

    /**
     * Sets element alignment for right-to-left (bidi) paragraphs.
     *
     * @param lc FlowState
     * @param para ElementPara
     */
    private void mirrorLines(FlowState lc, ElementPara para) throws IOException, OutputLimitationException
    {
        IndentProperty indent = para.getProps().getIndent();
        RectangleInt extent = para.getRect();

        // get target to right side
        int left = extent.x;
        // The bullet's offset from the rectangle's left is kept, then mirrored from the right edge
        // less the bullet's width.
        int bulletOffset = para.getBulletX() - extent.x;
        // Moves the paragraph rectangle itself right by the right indent less the smaller of the
        // first and left indents. Right 720 with left 360 and first 0 moves it 720.
        int indentLength = indent.getRight().getValue() - Math.min(indent.getFirst().getValue(), indent.getLeft().getValue());
        extent.x += indentLength;
        if (para.isList() && para.getPreviousPage() == null)
            para.setBulletX(extent.getRight() - bulletOffset - bulletWidth(para));
        boolean first = para.getPreviousPage() == null;
        List lineElements = new LinkedList();
        int right = Integer.MIN_VALUE;
        int lineLeft = Integer.MAX_VALUE;

        // Gather for each line
        ElementCursor it = new ElementCursor(para.getElementBody());
        while (it.hasNext())
        {
            Element e = it.next();
            if (e instanceof ElementDisplay)
            {
                ElementDisplay xt = (ElementDisplay) e;
                right = Math.max(right, xt.getXPos() + xt.getWidth());
                lineLeft = Math.min(lineLeft, xt.getXPos());
                lineElements.add(e);
            } else if (e instanceof ElementTab)
                lineElements.add(e);
            else if (e instanceof ElementBlock)
            {
                Checks.check();
                ElementBlock image = (ElementBlock) e;
                right = Math.max(right, image.getXPos() + image.getWidth().getValue());
                lineElements.add(e);
            } else if (e instanceof ElementEoln)
            {
                // Line end - start aligning
                alignLine(lc, para, indent, extent, first, lineElements, right, lineLeft, lineLeft - left);
                lineElements.clear();
                right = Integer.MIN_VALUE;
                lineLeft = Integer.MAX_VALUE;
                first = false;
            }
        }

        // Last line
        alignLine(lc, para, indent, extent, first, lineElements, right, lineLeft, lineLeft - left);
    }

    /**
     * Align elements on a line
     * @param lc FlowState
     * @param para ElementPara
     * @param indent the paragraph indent
     * @param lineLength the paragraph rectangle
     * @param first true for the paragraph's first line
     * @param lineElements the elements on the line
     * @param right the rightmost position on the line
     * @param lineLeft the leftmost position on the line
     * @param indentAdjust the first line's offset from the paragraph's left
     */
    private void alignLine(FlowState lc, ElementPara para, IndentProperty indent, RectangleInt lineLength, boolean first, List lineElements, int right, int lineLeft, int indentAdjust) throws IOException, OutputLimitationException
    {
        // Check the amount of white space needed to fill line
        int lineRight;
        int filled = right - lineLeft;
        // Only the first line is offset by indentAdjust; later lines lose any hanging indent (left
        // minus first) from their right edge.
        if (first)
            right = lineLength.getRight() - indentAdjust;
        else
        {
            right = lineLength.getRight();
            // Hanging indent
            if (indent.getLeft().getValue() > indent.getFirst().getValue())
                right -= indent.getLeft().getValue() - indent.getFirst().getValue();
        }
        // right becomes the edge the line ends at. It stays flush right by default, and moves left
        // by half the free space for 'o' and 'c' or by all of it for 'l'. A 5000 wide rectangle
        // with 3000 filled moves it 1000 or 2000.
        switch (para.getProps().getAlignment().getValue())
        {
            case 'o':
            case 'c':
                // Split whitespace on either side
                right -= (lineLength.width - filled) / 2;
                break;

            case 'l':
                // Place on the left side
                right -= lineLength.width - filled;
                break;

            default: // no shift
                break;
        }

        // Now Adjust the result for each element to the formatted left
        Iterator it = lineElements.iterator();
        while (it.hasNext())
        {
            Object o = it.next();
            if (o instanceof ElementDisplay)
            {
                ElementDisplay t = (ElementDisplay) o;
                lineRight = t.getXPos() + t.getWidth();
                // Each text element is placed leftward from right, keeping its gap to the previous
                // one. With right 1000, lineLeft 100 and an element at 100 with width 200, it
                // lands at 800. right then becomes 800 and lineLeft the element's old right end.
                t.setXPos(right - t.getWidth() - (t.getXPos() - lineLeft));
                right = t.getXPos();
                lineLeft = lineRight;
            } else if (o instanceof ElementTab)
            {
                Checks.check();
                // A tab's position is mirrored against the current right without advancing right
                // or lineLeft.
                ElementTab t = (ElementTab) o;

                // Tab attributes translate back to x position
                t.setPosition(right - (t.getPosition() - lineLeft));
            } else if (o instanceof ElementBlock)
            {
                Checks.check();
                ElementBlock image = (ElementBlock) o;
            }
        }
    }

    /**
     * Closes the current line: resets the per-line state and advances cursorY. A negative line
     * spacing is an exact height, so -300 always advances 300. A positive one is a minimum, so 240
     * with a 300 high line advances 300. Returns when there is no current paragraph, as after
     * layoutParagraphEnd.
     */
    void endLine(FlowState lc, ElementEoln newLine)
    {
        // line end causes newline. if last line was empty it must pay tribute to the paragraph!
        if (lc.currentPara == null || lc.lastElement == null)
            return;
        // An empty line has no text metrics of its own, so it takes the paragraph's ascent,
        // descent and leading and still gets height.
        if (lc.lineState == FlowState.TEXT_STATE.EMPTY_LINE)
        {
            lc.lastElement.setAscent(Math.max(lc.lastElement.getAscent(), lc.currentPara.getAscent()));
            lc.lastElement.setDescent(Math.max(lc.lastElement.getDescent(), lc.currentPara.getDescent()));
            lc.lastElement.setLeading(Math.max(lc.lastElement.getLeading(), lc.currentPara.getLeading()));
        }
        // advance current line
        lc.lineHead = null;
        lc.lastRun = null;
        lc.lineCount = 0;
        lc.lineAlign = 'l';
        // Lines after the first start at the left indent, not the first-line indent.
        lc.cursorX = lc.leftEdge + lc.currentPara.getProps().getIndent().getLeft().getValue();

        // Adjust for line spacing
        if (lc.currentPara.getProps().getSpacing().getLine().getValue() < 0)
            lc.cursorY += -lc.currentPara.getProps().getSpacing().getLine().getValue();
        else
            lc.cursorY += Math.max(lc.currentPara.getProps().getSpacing().getLine().getValue(), lc.lastElement.getTextHeight());
        lc.setState(FlowState.TEXT_STATE.EMPTY_LINE);
        // Replaced only after the line height above has been read from the previous lastElement.
        lc.lastElement = newLine;
        lc.setLineEnd(lc.fits(0));
    }


    /**
     * Paragraph End is where the decisions should be made on how to break a paragraph.
     *
     * @param fl         current flow state.
     * @param prop       paragraph end property (for currentPara and may be used for position)
     */
    private static void finishParagraph(LayoutContext fl, ElementParaEnd prop) throws IOException, OutputLimitationException
    {
        ElementPara para = prop.getPara();
        if (!fl.flow.notStarted && para.isCollapsed())
        {
            // A collapsed paragraph is not split: 3 when the flow fits, otherwise 1.
            para.setStatus(fl.flow.fits(0) ? (byte) 3 : (byte) 1);
            return;
        }
        // Check for keeping paragraphs with each other - must not be pending
        if (!fl.flow.keepPending && fl.flow.currentPara.getProps().getKeepWithNext().getValue())
        {
            // hold the paragraph if all its lines fit, otherwise move it
            if (fl.flow.linesFit == fl.flow.linesTotal)
            {
                // The end element and the paragraph are both held with 4 until a later paragraph
                // settles them through the walk back below. If not all lines fit, the whole
                // paragraph is marked 1.
                prop.setStatus((byte) 4);
                para.setStatus((byte) 4);
            } else
                para.setStatus((byte) 1);
            return;
        }
        int lines = linesOnPage(fl);
        if (lines == 0)
        {
            // All moved to the next page
            para.setStatus((byte) 1);
            return;
        }
        // Cleared only once some lines stay; the early returns above leave newPage and
        // suppressSpacing set for the next paragraph.
        fl.flow.newPage = false;
        fl.flow.suppressSpacing = false;

        // preceding elements held with status 4 get status 3
        Element it = para.getPrev();
        // Walks back through earlier elements held with status 4 and marks them 3, now that this
        // paragraph keeps lines on the page. The walk stops at the first element with another
        // status.
        while (it != null && it.getStatus() == 4)
        {
            it.setStatus((byte) 3);
            it = it.getPrev();
        }
        // Check for have everything fit
        if (lines == fl.flow.linesTotal)
            para.setStatus((byte) 3);
        else
        {
            // Mark all elements, depending upon the line
            Iterator it2 = para.getElementBody().iterator();
            while (it2.hasNext())
            {
                Element e = (Element) it2.next();
                if (e instanceof ElementEoln)
                    lines--;
                // Each end-of-line counts one line down. With lines = 2 the contents of the first
                // two lines are marked 3. The end-of-line closing the second line and everything
                // after it are marked 1.
                e.setStatus(lines > 0 ? (byte) 3 : (byte) 1);
            }
            para.setStatus((byte) 2);
        }
    }

    /**
     * Figure out how many lines of the paragraph stay on the current page,
     * applying keep-with-next, keep-together and widow control.
     * @param fl current flow state.
     * @return how many lines are on the current page.
     */
    private static int linesOnPage(LayoutContext fl)
    {
        // If this is new page, assume that we can keep together due to page breaks.
        if (fl.flow.newPage)
        {
            // At the top of a page moving the paragraph gains no room, so at least one line stays
            // even when none fit. Only a paragraph with no lines returns 0.
            if (fl.flow.linesFit > 0)
                return fl.flow.linesFit;
            return Math.min(1, fl.flow.linesTotal);
        }

        // All lines fit
        if (fl.flow.linesFit == fl.flow.linesTotal && (!fl.flow.currentPara.getProps().getKeepWithNext().getValue() || fl.flow.keepPending))
            return fl.flow.linesFit;

        // keep together / keep with next: move the whole paragraph
        if (!fl.flow.keepPending && (fl.flow.currentPara.getProps().getKeepTogether().getValue() || fl.flow.currentPara.getProps().getKeepWithNext().getValue()))
            return 0;

        // check for widows and orphans
        if (fl.flow.currentPara.getProps().getWidows().getValue())
        {
            // don't split very short paragraphs
            if (fl.flow.linesTotal <= 3 || fl.flow.linesFit == 1)
                return 0;
            // Widow control keeps at least two lines for the next page: with 10 lines and 9
            // fitting, 8 stay and 2 move. Paragraphs of three lines or less, or with only one line
            // fitting, move whole.
            return Math.min(fl.flow.linesFit, fl.flow.linesTotal - 2);
        }
        return fl.flow.linesFit;
    }

    /**
     * Justifies the lines in the currentPara.
     *
     * @param document the document we are laying out.
     * @param flow     the current layout information.
     * @param para     the paragraph we are laying out.
     */
    private void justifyLines(ElementCursor document, FlowState flow, ElementPara para) throws IOException, OutputLimitationException
    {
        // An unbounded right limit leaves no width to align against.
        if (flow.rightLimit == Integer.MAX_VALUE)
        {
            Checks.check();
            return;
        }

        // if no align - no alignment
        if (flow.currentPara.getProps().getAlignment().getValue() == '*' || flow.currentPara.getProps().getAlignment().getValue() == 'l' || flow.currentPara.getProps().getAlignment().isAlignmentJustified())
            return;

        // break into lines and fire.
        ArrayList elems = new ArrayList();
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        boolean first = true;

        // For each display element in one formatted line
        ElementCursor elemCur = new ElementCursor(para.getElementBody());
        while (elemCur.hasNext())
        {
            Element se = elemCur.next();
            if (se instanceof ElementDisplay)
            {
                // If line element get horizontal place
                elems.add(se);
                ElementDisplay sr = (ElementDisplay) se;
                minPos = Math.min(minPos, sr.getXPos());
                maxPos = Math.max(maxPos, sr.getXPos() + sr.getWidth());
            } else if (se instanceof ElementTab || se instanceof ElementContainer)
                // Again, just to move to elements
                elems.add(se);
            else if (se instanceof ElementBlock)
            {
                ElementBlock img = (ElementBlock) se;
                // Only inline images take part; other images are neither collected nor moved.
                if (img.getWrap().getValue() == 'i')
                {
                    // inline image
                    elems.add(se);
                    minPos = Math.min(minPos, img.getXPos());
                    maxPos = Math.max(maxPos, img.getXPos() + img.getWidth().getValue());
                }
            } else if (se instanceof ElementEoln)
            {
                // End of the line, align its elements
                shiftLine(para, first, flow.rightLimit - para.getProps().getIndent().getRight().getValue() - minPos, elems, minPos, maxPos);
                first = false; // last line aligned
                elems.clear(); // Clear elements each new line
                minPos = Integer.MAX_VALUE;
                maxPos = Integer.MIN_VALUE;
            }
        }

        // Finish up with the last line
        shiftLine(para, first, flow.rightLimit - para.getProps().getIndent().getRight().getValue() - minPos, elems, minPos, maxPos);
    }

    /**
     * For the provided line elements, adjust the horizontal position to fit the desired width
     *
     * @param para     the paragraph being justified
     * @param count    true for the paragraph's first line
     * @param width    desired width
     * @param elements the line elements
     * @param minPos   line horizontal minimum
     * @param maxPos   line horizontal maximum
     */
    private void shiftLine(ElementPara para, boolean count, int width, ArrayList elements, int minPos, int maxPos)
    {
        // free space on the line; centered lines take half of it
        int adjust = width - (maxPos - minPos);
        // With rightLimit 6000, no right indent and a line from 1000 to 4000, adjust is 2000, or
        // 1000 when centered. An overfull line is never moved left.
        if (para.getProps().getAlignment().getValue() == 'c')
            adjust = adjust / 2;

        // nothing to shift
        if (adjust <= 0)
            return;

        // The bullet moves with the first line only.
        if (count)
            para.setBulletX(para.getBulletX() + adjust);

        // Now Adjust the result for each element found by one line
        for (Iterator it = elements.iterator(); it.hasNext(); )
        {
            Object se = it.next();
            if (se instanceof ElementDisplay)
            {
                ElementDisplay sr = (ElementDisplay) se;
                sr.setXPos(sr.getXPos() + adjust);
            } else if (se instanceof ElementBlock)
            {
                ElementBlock image = (ElementBlock) se;
                image.setXPos(image.getXPos() + adjust);
            } else if (se instanceof ElementTab)
            {
                ElementTab t = (ElementTab) se;
                t.setPosition(t.getPosition() + adjust);
            }
        }
    }

    //**********************************************************************************

    /**
     * Handle laying out Word Content Controls.
     *
     * @param flow layout flow status.
     * @param sc   the SdtControl we are laying out.
     */
    public void layoutContentControl(FlowState flow, ElementContentControl sc)
    {
        if (!(sc instanceof NamedElement))
            return;

        RectangleInt rc = sc.getExtent(flow.lastElement);
        // A control whose extent would cross rightLimit leaves cursorX just beyond the limit.
        if (rc != null && (flow.cursorX) + rc.width > flow.rightLimit)
            flow.cursorX = flow.rightLimit + 1;
    }

    /**
     * Handle the end of laying out Word Content Controls.
     *
     * @param flow layout flow status.
     * @param sc   the SdtControl we are laying out.
     */
    public void layoutContentControlEnd(ElementCursor document, FlowState flow, ElementContentControlEnd sc)
    {
        ElementContentControl ec = sc.getControl();
        if (ec instanceof NamedElement)
        {
            RectangleInt rc = ec.getExtent(flow.lastElement);
            if (rc != null)
                flow.cursorX = Math.max(flow.cursorX, rc.getRight());
        }
        updateContainerStatus(document, flow, ec);
    }

    /**
     * Lay out a field in the document.
     * @param flow            layout flow status.
     * @param ef  the MSWordField we are laying out.
     */
    public void layoutField(FlowState flow, ElementField ef)
    {
        // assign result and all trappings needed to it.
        ef.setResult(context.getFieldData(), flow.runProps);
        // The result is set for every field, before the check that only NamedElement fields are
        // measured.
        if (!(ef instanceof NamedElement))
            return;

        Checks.check();
        RectangleInt rc = ((NamedElement) ef).getExtent(flow.lastElement);
        if (flow.cursorX + rc.width > flow.rightLimit)
        {
            Checks.check();
            flow.cursorX = flow.rightLimit + 1;
        }
    }

    /**
     * Handle the end of laying out a MSWordField.
     *
     * @param flow            layout flow status.
     * @param ef  the MSWordField we are laying out.
     */
    public void layoutFieldEnd(ElementCursor document, FlowState flow, ElementFieldEnd ef)
    {
        ElementField field = ef.getField();
        if (field instanceof NamedElement)
        {
            Checks.check();
            RectangleInt rc = ((NamedElement) field).getExtent(flow.lastElement);
            // cursorX never moves back.
            flow.cursorX = Math.max(flow.cursorX, rc.getRight());
        }
        updateContainerStatus(document, flow, field);
    }

    /**
     * Recalculate the ElementContainer's status based upon the contents.
     *
     * @param flow layout flow status.
     * @param ec   ElementContainer.
     */
    private void updateContainerStatus(ElementCursor document, FlowState flow, ElementContainer ec)
    {
        // no children
        if (ec.getElementBody().size() == 0)
        {
            // An empty container takes 3 or 1 from the fit alone.
            int status = flow.fits(document.totalBottomSpacing()) ? 3 : 1;
            ((Element) ec).setStatus((byte) status);
            return;
        }

        // Children still at 0 are marked 4 when the flow fits and 1 otherwise; children already
        // marked keep their status.
        int status = flow.fits(document.totalBottomSpacing()) ? 4 : 1;
        // Mark all elements not yet handled
        Iterator it = ec.getElementBody().iterator();
        while (it.hasNext())
        {
            Element e = (Element) it.next();
            if (e.getStatus() == 0)
                e.setStatus((byte) status);
        }

        // Assign the combined status based on all items
        int re = 4;
        // The combined value starts at 4. It is 1 when all children are at 1; otherwise any child at
        // 1 or 2 turns it into 2, and children at 3 or 4 never change it. It then becomes 2 when the container itself
        // does not fit. A fitting content control whose children are all 4 becomes 3 at depth
        // under 3.
        for (it = ec.getElementBody().iterator(); it.hasNext();)
        {
            Element e = (Element) it.next();
            switch (e.getStatus())
            {
                case 1:
                    switch (re)
                    {
                        case 3:
                            re = 2;
                            break;
                        case 4:
                            re = (e == ec.getElementBody().getFirstElement()) ? 1 : 2;
                            break;
                    }
                    break;

                case 2:
                    Checks.check();
                    re = 2;
                    break;

                case 3:
                    switch (re)
                    {
                        case 1:
                            Checks.check();
                            re = 2;
                            break;
                    }
                    break;

                case 4:
                    switch (re)
                    {
                        case 1:
                            Checks.check();
                            re = 2;
                            break;
                        case 3:
                            Checks.check();
                            re = 3;
                            break;
                        default:
                            Checks.check(re != 4);
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

        // Adjust the combined status for the container's own fit
        if (re != 1 && status == 1)
            re = 2;
        else if (status == 4 && re == 4 && ec instanceof ElementContentControl && document.depth() < 3)
            re = 3;
        ((Element) ec).setStatus((byte) re);
    }


    /**
     * Returns the bullet's x: leftEdge plus the actual first indent, less the full bullet width
     * for 'r' or half of it for 'c'; 'l' is not measured. A measured width of 12 becomes 240, so a
     * right-justified bullet with first indent 360 sits at leftEdge + 120.
     */
    int computeBulletX(FlowState flow, ElementPara para) throws IOException, OutputLimitationException
    {
        // Map the bullet
        int bulletWidth = 0;
        ParaSubList sl = context.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
        if (sl.getJustify().getValue() != 'l')
        {
            ElementChar bullet = new ElementChar(sl.getChar());                        // No.-String
            bullet.assign(para.getProps().getrPr(), 70);
            bullet.getLtr().setValue(!para.getProps().getBidi().getValue());        // Bidi='LTR'
            String s = para.getBullet();
            int style = 0;
            if (bullet.getBold().getValue())
                style |= 1 /*Font.BOLD*/;
            if (bullet.getItalic().getValue())
                style |= 2 /*Font.ITALIC*/;
            FontAttributes xfont = context.getHeader().getFont(bullet.getFont().getAscii().getValue());
            // Measures at half the stored font size; the width is scaled by 20 before use.
            float xWidth = context.getWi().measure(xfont.getName(), bullet.getFontSizeByRegion(0).getValue() / 2.f, xfont.getFamily(), style, s, true);

            // right and centered bullets are shifted left by their width
            if (sl.getJustify().getValue() == 'r')
                bulletWidth = (int) (xWidth * 20);
            else if (sl.getJustify().getValue() == 'c')
                bulletWidth = (int) ((xWidth / 2.f) * 20);
        }
        return flow.leftEdge + para.getActualFirstIndent() - bulletWidth;
    }

    /**
     * Unlike computeBulletX, measures the bullet whatever its justification; mirrorLines uses it
     * to place the bullet from the right edge.
     */
    int bulletWidth(ElementPara para) throws IOException, OutputLimitationException
    {
        // Map the bullet
        ParaSubList sl = context.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
        ElementChar bullet = new ElementChar(sl.getChar());                        // No.-String
        bullet.assign(para.getProps().getrPr(), 70);
        bullet.getLtr().setValue(!para.getProps().getBidi().getValue());        // Bidi='LTR'
        String s = para.getBullet();
        int style = 0;
        if (bullet.getBold().getValue())
            style |= 1 /*Font.BOLD*/;
        if (bullet.getItalic().getValue())
            style |= 2 /*Font.ITALIC*/;
        FontAttributes xfont = context.getHeader().getFont(bullet.getFont().getAscii().getValue());
        return (int) (context.getWi().measure(xfont.getName(), bullet.getFontSizeByRegion(0).getValue() / 2.f, xfont.getFamily(), style, s, true) * 20);
    }

    void updateBullet(ElementPara para) throws IOException, OutputLimitationException
    {
        ParaSubList sl = context.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
        ElementChar bullet = new ElementChar(sl.getChar());                        // No.-String
        bullet.assign(para.getProps().getrPr(), 70);
        bullet.getLtr().setValue(!para.getProps().getBidi().getValue());        // Bidi='LTR'

        ParaList list1;
        list1 = context.getHeader().getListByIndex(para.getListIndex().getValue());
        // Reads the counters that advanceListNumber stored under this list id, so the bullet
        // reflects the count already advanced for this paragraph.
        para.setBullet(sl.getBullet((int[]) context.getCache().get(new Integer(list1.getId())), true, para.getProps().getBidi().getValue()));
    }
}
