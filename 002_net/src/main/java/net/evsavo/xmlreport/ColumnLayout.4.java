package net.evsavo.xmlreport;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.BodyHolder;
import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementDisplay;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementField;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPosition;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListIndexEntry;
import net.evsavo.document.ListLevel;
import net.evsavo.document.TextMeasure;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

// This file shows part of the column layout class: the routines that place paragraphs
// and text runs on the page, and that handle list numbering and bullets.
public class ColumnLayout implements ElementVisitor {
    /**
     * The current report we are in the process of generating.
     */
    private ProcessReport report;

    /**
     * Document structure.
     */
    private DocumentSettings document;

    /**
     * The stack of lists building the page.
     */
    private ElementStack stack;

    /**
     * True while the next paragraph starts at the top of a page.
     */
    private boolean atPageStart = true;

    /**
     * When set, the next paragraph adds no space before.
     */
    private boolean skipSpaceBefore = false;

    /**
     * When set, a paragraph's page break before applies even at the top of a page.
     */
    private boolean pageBreakPending = false;

    /**
     * -1 while laying out the page body itself.
     */
    private int containerLevel = -1;

    /**
     * Nesting depth; list numbers advance only at depth 0.
     */
    private int nestDepth = 0;

    /**
     * When set, text is laid out without limiting it to the line width.
     */
    private boolean forceWrap;

    /**
     * Field data handed to each paragraph as its result.
     */
    private ElementField.FieldData fieldData;

    /**
     * Measures text and fonts.
     */
    private TextMetricsProvider metrics = new TextMetricsProvider();

    /**
     * Error logging.
     */
    private static Logger log = Logger.getLogger(ColumnLayout.class);

    /**
     * Current working state.
     */
    private State state;

    /**
     * Per-object copy of defaultCellWidths.
     */
    private int cellWidths = defaultCellWidths;

    private DocIterator layoutParagraph(DocIterator cursor, ElementPara paragraph) throws IOException, DataSourceException,
    BeanProviderException, TagException {
        state.tabInfo = null;
        state.tab = null;
        state.indent = 0;
        state.alignment = 'l'; // normal\left
        // a pending keep ends at a paragraph that is not kept with the next one
        if (State.isKeepPending(state)
            && !paragraph.getProps().getKeepWithNext().getValue())
            State.setKeepPending(state, false);

        int widthTwips = paraWidth(state, paragraph);
        int xStart = paraLeft(state, paragraph);
        // List numbers advance only at the outermost nesting depth.
        advanceListNumber(document, paragraph, state.arrayMap, nestDepth == 0);
        ElementPara lastPara = (state.listPara != null) ? state.listPara : state.currentPara;
        if (lastPara != null) {
            // add the bottom border of the previous paragraph unless it continues into this one
            Border border = lastPara.getProps().getBottomBorder();
            // Because && binds tighter than ||, the previous bottom border is drawn when the
            // borders differ. It is also drawn when the previous paragraph's first rectangle has a
            // different x or width, so a shared border run stays joined only when aligned.
            if (border.getWidth() > 0
                && (!paragraph.matchingBorders(lastPara) || lastPara.getNumPages() > 0
                    && (lastPara.getRect(0).x != xStart || lastPara.getRect(0).width != widthTwips)))
                state.yPos += border.getWidth() + border.getSpacing();
        }

        // page break before
        if ((!atPageStart || pageBreakPending) && paragraph.getProps().getPageBreakBefore().getValue()
            && !stack.isCurrentFlagged() && containerLevel == -1) {
            closeBeforePageBreak();
            stack.currentList().add(new ElementBreak(2));
            // atPageStart is set after the break so the spacing and column-top code below take the
            // new-page path.
            state.resetForNewPage();
            atPageStart = true;
        }

        if (!atPageStart && state.currentPara != null && stack.currentList().size() != 0) {
            if (!skipSpaceBefore) {
                // if last item is table, always use current spaceBefore
                if (stack.currentList().size() > 0
                    && (stack.currentList().getLast() instanceof ElementTable)) {
                    state.yPos += paragraph.getProps().getSpaceBefore().getValue();
                } else {
                    // Spacing between paragraphs collapses to the larger of the previous space
                    // after and this space before. The previous paragraph's between-line space
                    // already added counts toward its space after. Example: after 240,
                    // between-line 60, before 120 gives max(180, 120) = 180.
                    int lastAfter = Math.abs(state.currentPara.getProps().getSpaceAfter().getValue());
                    // the previous paragraph's between-line space counts toward its space after
                    if (lastAfter < state.currentPara.getBetweenLineSpaceAfterPara())
                        lastAfter = 0;
                    else
                        lastAfter -= state.currentPara.getBetweenLineSpaceAfterPara();
                    state.yPos += Math.max(lastAfter, paragraph.getProps().getSpaceBefore().getValue());
                }
            }
        } else if (containerLevel == -1)
            state.yPos += paragraph.getProps().getSpaceBefore().getValue();
        skipSpaceBefore = false;

        prepareParagraph(cursor, paragraph);
        Rectangle rect = new Rectangle(xStart, state.yPos, widthTwips, 0);

        // start new line.
        state.hasBreak = false;
        state.rowOpen = state.cellOpen = state.hasBreak;
        // This is captured before atPageStart is cleared, so the top-border test below still sees
        // that the paragraph opened a page.
        boolean oldAtPageStart = atPageStart; // only used for border
        if (atPageStart) {
            if (containerLevel == -1) {
                state.yPos = columnTop(paragraph);
                rect.y = state.yPos;
                if (state.currentPara != null && state.columnSection.isColumns()) {
                    state.column = -1;
                    state.startParagraph(paragraph);
                }
            }
            atPageStart = false;
            pageBreakPending = false;
        }

        // The rectangle is added before the top border moves yPos, so its y lies above the border.
        paragraph.addRect(rect);

        // the top border moves the text down
        Border border = paragraph.getProps().getTopBorder();
        // A run of paragraphs with matching borders shares one top border. It is repeated only at
        // a page top, for the first paragraph, or when the borders change.
        if (border.getWidth() > 0 && (oldAtPageStart || state.currentPara == null || !paragraph.matchingBorders(state.currentPara)))
            state.yPos += border.getWidth() + border.getSpacing();

        paragraph.setResult(fieldData, state.currentChar);
        stack.addElement(paragraph);

        // The container starts as the paragraph. Line metrics accumulate on it until layoutText
        // replaces it with an end-of-line element.
        state.currentPara = state.listPara = paragraph;
        state.container = state.listPara;

        state.resetFlags();

        return (cursor);
    }

    /**
     * Update the index for a list (array of numbers).
     *
     * @param document the document holding the list definitions
     * @param para     the site where the list is used
     * @param map      mapping List Definition id to number array
     * @param advance  if true, add 1, else set it to the start
     */
    public static void advanceListNumber(DocumentSettings document, ElementPara para, Map map, boolean advance) {
        // -1 marks a paragraph outside any list, and its numbers are left untouched.
        if (para.getListIndex().getValue() == -1)
            return;

        ListIndexEntry instance = document.getListIndex(para.getListIndex().getValue());
        ListDefinition aList = document.getList(instance.getId());
        ListLevel subList = document.getListSublist(para.getListIndex().getValue(), para.getListLevel().getValue());

        Integer key = new Integer(aList.getId());
        int[] u = (int[]) map.get(key);
        // The array for a list holds one number per level, from 0 to the paragraph's level. It
        // grows when a deeper level first appears. New slots below maxBullet take the level's
        // defined start, and the others take 1. The numbers already kept are then copied over the
        // new slots, so only the paragraph's own level is fresh.
        if (u == null || u.length <= para.getListLevel().getValue()) {
            int maxBullet = instance.getMaxNumSublist(aList);
            int[] newU = new int[para.getListLevel().getValue() + 1];
            for (int i = 0; i < newU.length; i++) {
                // levels without a definition start at 1
                if (i < maxBullet)
                    newU[i] = instance.getSublistFrom(i, aList).getStart().getValue();
                else
                    newU[i] = 1;
            }
            if (u != null)
                System.arraycopy(u, 0, newU, 0, u.length);
            u = newU;
            map.put(key, u);
            // Setting start - 1 makes the increment at the end land exactly on the start value.
            // Without advance, a fresh level keeps the value it was given above.
            if (advance) {
                // one below the start, so the advance below gives the start value
                u[para.getListLevel().getValue()] = subList.getStart().getValue() - 1;
            }
        } else if (u.length > para.getListLevel().getValue() + 1) {
            // we have stepped out of the deeper levels - drop their numbers
            int[] newU = new int[para.getListLevel().getValue() + 1];
            System.arraycopy(u, 0, newU, 0, newU.length);
            u = newU;
            map.put(key, u);
        }
        // u is the array stored in the map, so this increment updates the map in place.
        if (advance)
            u[para.getListLevel().getValue()]++;
    }

    /**
     * Figure out where the left edge of the paragraph will appear.
     *
     * @param state state info
     * @param para  the paragraph we are doing now
     * @return      left x in twips
     */
    private static int paraLeft(State state, ElementPara para) {
        // For left-to-right text the smaller of the left and first-line indents is used, so a
        // hanging first line stays inside the paragraph rectangle. For right-to-left text the
        // first-line indent applies on the right instead.
        int lftIndent = (para.getLtr()
                                .getValue()) ? Math.min(para.getProps().getLeftIndent().getValue(),
                                                        para.getProps().getFirstIndent().getValue())
                                             : para.getProps().getLeftIndent().getValue();
        return state.leftX + lftIndent;
    }

    /**
     * Figure out how wide the paragraph is.
     *
     * @param state state info
     * @param para  the paragraph we are doing now
     * @return      width in twips
     */
    private static int paraWidth(State state, ElementPara para) {
        int lftIndent = (para.getLtr()
                                .getValue()) ? Math.min(para.getProps().getLeftIndent().getValue(),
                                                        para.getProps().getFirstIndent().getValue())
                                             : para.getProps().getLeftIndent().getValue();
        int rtIndent = (para.getLtr()
                                .getValue()) ? para.getProps().getRightIndent().getValue()
                                             : Math.min(para.getProps().getRightIndent().getValue(),
                                                        para.getProps().getFirstIndent().getValue());
        return state.rightX - state.leftX - rtIndent - lftIndent;
    }

    /**
     * Sets the bullet of a list paragraph and finds where its first line of text starts.
     *
     * @param cursor         the document position, used for the bullet's character format
     * @param para           the list paragraph
     * @param calcBulletText if true, build the bullet text from the current list numbers
     * @return               the start of the first line of text
     * @throws IOException
     */
    private int bulletLineStart(DocIterator cursor, ElementPara para, boolean calcBulletText) throws IOException {
        ListLevel listSub = document.getListSublist(para.getListIndex()
                                                   .getValue(),
                                               para.getListLevel()
                                                   .getValue());

        // character format of the bullet
        ElementChar textMarker;
        // The bullet takes the level's format resolved against the next character element, or
        // against the current format. Only with no element left does it use the level's own
        // format.
        if (cursor != null && cursor.hasNext()) {
            Element cursorEl = cursor.peekElement();
            textMarker = listSub.resolveChar((cursorEl instanceof ElementChar) ? (ElementChar) cursorEl : state.currentChar);
        } else
            textMarker = listSub.getChar();

        // The label for the bullet ("1." or "a)" etc.)
        String label;
        if (calcBulletText) {
            ListDefinition aList = document.getListForIndex(para.getListIndex()
                                                           .getValue());
            // This reads the number array that advanceListNumber keeps under the list's id.
            int numPara[] = (int[]) state.arrayMap.get(new Integer(aList.getId()));
            label = listSub.formatLabel(numPara, true);
            para.setBullet(label);
            para.setListNumber(numPara);
        } else
            label = para.getBullet();

        int rightPos;
        int leftPos;
        // Right-aligned labels add no offset. Centered labels use half the measured widths.
        if (listSub.getAlign() == 'r') {
            leftPos = rightPos = 0;
        } else {
            TextMeasure xp = document.findFontByName(textMarker.getFont(3)
                                                   .getValue());
            // The font size is in half points, so it is halved to points. Points times 20 give
            // twips.
            rightPos = (int) (metrics.measureWidth(xp.getDisplayName(), textMarker.getFontSize(0).getValue() / 2f,
                                                   xp.getFamily(), label) * 20.0);
            leftPos = (int) (metrics.measureWidth(xp.getDisplayName(), textMarker.getFontSize(0).getValue() / 2f,
                                                  xp.getFamily(), "_") * 20.0);
            if (listSub.getAlign() == 'c') {
                rightPos /= 2;
                leftPos /= 2;
            }
        }

        para.setBulletX(state.leftX + para.getActualFirstIndent());
        return para.getActualLineStart(rightPos, leftPos);
    }

    /**
     * Find the top place on the page to put text in.
     *
     * @return          the value for Y (in twips)
     */
    private int columnTop(ElementPara paragraph) {
        // A null paragraph adds no space before.
        int yPos = state.pageSection.getTrueTopMargin(state.pageSection.getNumPages()) + ((paragraph == null) ? 0 : paragraph.getProps().getSpaceBefore().getValue());
        // This is the top margin for the current page count. In empty state 1, the widest top
        // border of the current row also pushes the text down.
        if (stack.getEmptyState() == 1) {
            int maxW = stack.currentRow().getMaxTopBorderWidth();
            yPos += maxW;
        }
        return yPos;
    }

    /**
     * Lays out a text run in the current paragraph, breaking it into lines and flowing it around
     * floating blocks.
     *
     * @param text text to add to report as element
     * @throws IOException
     */
    private DocIterator layoutText(DocIterator cursor, ElementText text) throws IOException {
        String string = text.getText();
        int length = string.length();
        // An empty run returns before any state is changed.
        if (length == 0)
            return cursor;

        // replace curly quotes with plain ones
        ReportCanvas canvas;
        string = string.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201C', '"').replace('\u201D', '"');
        // Both all caps and small caps are measured as upper case.
        if (state.currentChar.getAllCaps().getValue() || state.currentChar.getSmallCaps().getValue())
            string = string.toUpperCase();

        state.rowOpen = state.cellOpen = true;

        canvas = metrics.getFont(string);
        if (state.currentChar.getBold(state.currentChar.getCharset3())
                             .getValue())
            canvas.moveTo(0, length);
        if (state.currentChar.getItalic(state.currentChar.getCharset3())
                             .getValue())
            canvas.lineTo(0, length);
        // NOTE: Font size here measured in half points!
        int fontSize = state.currentChar.getDisplayedFontSize(state.currentChar.getCharset3());

        String fontName = state.currentChar.getFont(state.currentChar.getCharset()
                                                      .getValue())
                                          .getValue();
        if (report != null) {
            fontName = report.adjustFontName(document, fontName);
            fontSize = report.adjustFontSize(fontSize);
        }
        // The font load is logged with its name, and the exception is passed on.
        try {
            canvas.drawText((report == null) ? document.findFontByName(fontName)
                                                 .getDisplayName() : report.adjustFontName(document, fontName),
                             (report == null) ? fontSize / 2f : report.adjustFontSize(fontSize) / 2f,
                             document.findFontByName(fontName)
                                .getFamily(),
                             0, length);
        }
        catch (RuntimeException e)
        {
            log.warn("Problem loading fontName: " + fontName,
                                 e);
            throw e;
        }
        if (report != null)
            canvas.setLocale(report.getLocale());

        // true when the text is not limited to the line width
        boolean contJustText = !(!forceWrap
            && (!stack.isCurrentFlagged() || stack.currentCell().getProps().getWrapText().getValue())
            && !(report instanceof ProcessTxtAPI && ((ProcessTxtAPI) report).isUseSoftEoln() == false));

        int pageStart = 0;
        int prevDesc = 0;
        while (canvas.getWidth2() < canvas.getHeight()) {
            int availWidthTwips;
            boolean wrap = false;
            if (contJustText)
                availWidthTwips = Integer.MAX_VALUE;
            else
                availWidthTwips = Math.max(state.rightX - state.currentPara.getProps().getRightIndent().getValue() - state.textX + state.indent,
                                            0);

            boolean wrapNextTxtBlock = state.hasBreak;

            int maxLeftBlockBotTwips = Integer.MIN_VALUE;
            if (state.items.size() > 0) {
                // Half points times 10 give twips. Example: 24 half-points is 12 pt, which is 240
                // twips.
                int lineHeight = Math.max(fontSize * 1440 / 144, state.container.getTextHeight());
                for (Iterator i = state.items.iterator(); i.hasNext();) {
                    ElementBlock block = (ElementBlock) i.next();
                    int leftText = block.getXPos() - block.getPadLeft();
                    int topText = block.getYPos() - block.getPadTop();
                    int rightText = block.getDisplayWidth() + block.getPadRight();
                    int bottomText = block.getDisplayHeight() + block.getPadBottom();
                    // the block crosses the current line
                    if (state.yPos + lineHeight >= topText && block.getYPos() + bottomText > state.yPos) {
                        // text may not run beside this block - move below it
                        if (block.getWrap() == 1)
                            state.yPos = block.getYPos() + bottomText + block.getPadBottom();
                        else {
                            // skip past a block we start inside of
                            if (leftText <= state.textX && state.textX < block.getXPos() + rightText) {
                                availWidthTwips -= (block.getXPos() + rightText) - state.textX;
                                state.textX = block.getXPos() + rightText;
                            }
                            if (state.textX <= leftText) {
                                // blk in our way - only write up to blk.left
                                int newAvailWidthTwips = leftText - state.textX;
                                if (newAvailWidthTwips < availWidthTwips) {
                                    availWidthTwips = newAvailWidthTwips;
                                    wrap = true;
                                    wrapNextTxtBlock = true;
                                }
                            }
                            // A block that leaves no room is remembered, so yPos is pushed below
                            // its bottom after the line.
                            if (availWidthTwips < 0)
                                maxLeftBlockBotTwips = Math.max(maxLeftBlockBotTwips, block.getYPos() + bottomText);
                        }
                    }
                }
            }

            // When no block stops the text, at least 1 twip is offered so the chunk is measured
            // and the loop makes progress.
            if (!wrapNextTxtBlock && availWidthTwips <= 0)
                availWidthTwips = 1;
            TextMetrics textMetrics = null;
            if (availWidthTwips > 0)
                textMetrics = canvas.getPage(availWidthTwips, wrapNextTxtBlock);
            int xDelta = 0;
            int numChars = 0;
            if (textMetrics != null) {
                // Text metrics come in points, and 20 twips make a point.
                xDelta = (int) (textMetrics.getWidth() * 20);
                state.container.setTextWidth(xDelta + state.container.getTextWidth());
                state.container.setLeading(Math.max(state.container.getLeading(),
                                                     (int) (textMetrics.getLeading() * 20)));
                updateAscent(state.container, (int) (textMetrics.getAscent() * 20));
                state.container.setDescent(Math.max(state.container.getDescent(),
                                                     (int) (textMetrics.getDescent() * 20)));
                numChars = textMetrics.getLineCount();
                // measure the spaces at the end of the line apart from the rest
                int pageEndClip = pageStart + numChars;
                while (pageEndClip > pageStart && Character.isSpaceChar(string.charAt(pageEndClip - 1)))
                    pageEndClip--;
                if (pageEndClip > pageStart)
                    state.container.setSpaceWidth(canvas.measure(pageEndClip,
                                                                  pageStart + numChars));
                else
                    state.container.setSpaceWidth(state.container.getSpaceWidth() + canvas.measure(pageEndClip,
                                                                                                    pageStart + numChars));
            }

            if (wrap && xDelta == 0) {
                // The step is 40 twips, which is 2 pt.
                state.textX += 40; // if wrap on first char, just make sure we don't just spin the wheels
                continue;
            }
            if (state.indent > 0) {
                // centered or right aligned tab: shift what is already on the line back
                int shift = (state.alignment == 'r') ? xDelta : xDelta / 2;
                int lowest = ((containerLevel == -1) ? 0 : 1);
                Map checked = new HashMap();
                for (int level = stack.depth() - 1; level >= lowest; level--) {
                    // The walk starts at the innermost list and moves outward. It stops at the
                    // first line or tab found, and never passes a flagged level or a textbox. The
                    // shared checked map makes each element move once even when it is reached
                    // through a nested body and through its own list.
                    if (shiftBack(stack.listAt(level), shift, checked))
                        break;
                    TraceException.traceIf(stack.isLevelFlagged(level));
                    TraceException.traceIf((stack.markerAt(level) instanceof ElementTextbox));
                    if (stack.isLevelFlagged(level) || (stack.markerAt(level) instanceof ElementTextbox))
                        break;
                }
                state.indent -= shift;
                state.textX -= shift;
            }

            int textHeight = state.container.getTextHeight();
            if (numChars < canvas.getHeight()
                && (prevDesc > 0) && state.currentPara.getProps().getSpaceBetween().getValue() != 0 && state.currentPara.getProps().getSpaceRule().getValue() != 0) {
                // need to deal with spacing between lines
                int newDiff;
                // Rule -1 gives exact spacing. Other rules give at-least spacing: the larger of
                // the setting and the natural descent plus ascent. Example: exact 360, descent 60,
                // ascent 200 adds 100. At-least 200 with the same metrics adds 0.
                if (state.currentPara.getProps().getSpaceRule().getValue() == -1)
                    newDiff = Math.abs(state.currentPara.getProps().getSpaceBetween().getValue());
                else
                    newDiff = Math.max(Math.abs(state.currentPara.getProps().getSpaceBetween().getValue()),
                                       prevDesc + state.container.getAscent());
                state.yPos += newDiff - prevDesc - state.container.getAscent();
            }
            prevDesc = state.container.getDescent() + state.container.getLeading();

            if (state.tabInfo != null) {
                // align the chunk to the pending tab stop
                int xTwipsCur = state.leftX + state.tabInfo.getPosition() - state.textX;
                int xAdjust = 0;
                switch (state.tabInfo.getAlignment()) {
                    case 'c': // center
                        xAdjust = xTwipsCur - xDelta / 2;
                        break;
                    case 'r': // right
                        xAdjust = xTwipsCur - xDelta;
                        break;
                    default:
                        xAdjust = 0;
                        break;
                }

                // Only a positive adjustment is applied. Setting indent makes later chunks on this
                // line pull the earlier text back through the shift above.
                if (xAdjust > 0) {
                    state.tab.setWidth(xAdjust);
                    state.container.setTextWidth(xAdjust + state.container.getTextWidth());
                    state.textX += xAdjust;
                    state.indent = xAdjust;
                    state.alignment = state.tab.getAlignment();
                }

                state.tabInfo = null;
                state.tab = null; // only first line is aligned
            }

            int startUse = pageStart;
            int endUse = pageStart + numChars;
            if (numChars > 0) {
                // super/subscript must not overlap the regular text
                if (state.currentChar.getSuperscript().getValue()) {
                    // Superscript raises the ascent by its offset, at 10 twips per half point.
                    // Example: 6 half-points adds 60.
                    int ySub = (int) (metrics.measureText(string.substring(startUse, endUse), fontName, fontSize / 2f,
                                                          0).getAscent() * 20
                                      + state.currentChar.getSuperHalfPoints().getValue() * 10);
                    state.container.setAscent(Math.max(state.container.getAscent(), ySub));
                }
                if (state.currentChar.getSubscript().getValue()) {
                    int ySub = (int) (metrics.measureText(string.substring(startUse, endUse), fontName, fontSize / 2f,
                                                          0).getDescent() * 20
                                      + state.currentChar.getSubHalfPoints().getValue() * 10);
                    TraceException.traceIf(ySub < state.container.getDescent());
                    state.container.setDescent(Math.max(state.container.getDescent(), ySub));
                }

                ElementDisplay xms = new ElementText(text.getText()
                                                         .substring(startUse,
                                                                    endUse));
                int xRect = 0;
                if (startUse < endUse)
                    xRect = canvas.measure(startUse, endUse);
                xms.setWidth(xRect);
                xms.setXPos(state.textX);
                // yPos plus ascent is the baseline. Superscript moves up from it and subscript
                // moves down.
                xms.setYPos(state.yPos + state.container.getAscent()); // just plain Ascent (no subscripted)
                if (state.currentChar.getSuperscript().getValue())
                    xms.setYPos(xms.getYPos() - (state.currentChar.getSuperHalfPoints().getValue() * 10));
                if (state.currentChar.getSubscript().getValue())
                    xms.setYPos(xms.getYPos() + (state.currentChar.getSubHalfPoints().getValue() * 10));

                stack.addElement(xms);
                state.textX += xRect;
                state.yCurrent = (state.yPos + textHeight);
                pageStart += numChars;
            }

            // stopped at a block - continue the text after it on the same line
            if (wrap && pageStart < canvas.getHeight()) {
                state.hasBreak = true;
                continue;
            }
            // set the Y position of inline blocks on this line
            for (ListIterator it = stack.currentList().listIterator(stack.currentList().size()); it.hasPrevious(); ) {
                Element item = (Element) it.previous();
                if ((item instanceof ElementLine) || (item instanceof ElementCell)
                    || (item instanceof ElementBreak))
                    break;
                if ((item instanceof ElementBlock) && ((ElementBlock) item).getWrap() == 0) {
                    ((ElementBlock) item).setYPos(state.yPos + state.container.getAscent()
                                                   - ((ElementBlock) item).getDisplayHeight());
                }
            }
            // more text left: start a new line
            if (pageStart < canvas.getHeight()) {
                // The new end-of-line becomes the container, so the next line's metrics collect on
                // it.
                state.container = new ElementEoln(2);
                state.currentPara.setNumLines(state.currentPara.getNumLines() + 1);
                stack.insertEoln((ElementEoln) state.container, 3);
                // A continuation line starts at the paragraph's left indent. For a list paragraph
                // without an explicit left indent it starts at the list level's indent instead.
                if (state.currentPara.getListIndex().getValue() == -1)
                    state.textX = state.leftX + state.currentPara.getProps().getLeftIndent().getValue();
                else if (state.currentPara.getProps().getLeftIndent().isSet())
                    state.textX = state.leftX + state.currentPara.getProps().getLeftIndent().getValue();
                else {
                    ListLevel listSub = document.getListSublist(state.currentPara.getListIndex()
                                                               .getValue(),
                                                           state.currentPara.getListLevel()
                                                               .getValue());
                    state.textX = state.leftX + listSub.getLeftIndent().getValue();
                }
                state.hasBreak = state.rowOpen = false;
                state.yPos += textHeight;
                state.advanceRow(state.hasRoomOnPage());
                // Rule 0 is a multiple in 240ths of a line. Example: spaceBetween 360 with a
                // 240-twip line adds 120, giving one and a half lines.
                if (state.currentPara.getProps().getSpaceRule().getValue() == 0
                    && state.currentPara.getProps().getSpaceBetween().getValue() != 0)
                    state.yPos += textHeight * Math.abs(state.currentPara.getProps().getSpaceBetween().getValue()) / 240
                        - textHeight;
            }
            else
                state.hasBreak = true;
            if (maxLeftBlockBotTwips != Integer.MIN_VALUE)
                state.yPos = Math.max(state.yPos, maxLeftBlockBotTwips);
        }

        return cursor;
    }

    /**
     * Moves the elements at the end of a list left by shift, back to the previous tab or line, going into
     * nested bodies. Elements already handled are recorded in checked and skipped.
     *
     * @param list    the list to walk backwards
     * @param shift   how far to move the elements left
     * @param checked elements already handled
     * @return true if we have hit a line or a tab
     */
    private boolean shiftBack(LinkedList list, int shift, Map checked) {
        for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); ) {
            Element element = (Element) it.previous();
            // Elements are keyed by identity hash, so equals plays no part in the check.
            Integer key = new Integer(System.identityHashCode(element));
            if (checked.containsKey(key))
                continue;
            checked.put(key, element);

            // Positioned elements are moved and the walk continues past them. An element that is
            // also a body holder is not descended into.
            if (element instanceof ElementPosition) {
                ((ElementPosition) element).setXPos(((ElementPosition) element).getXPos() - shift);
                continue;
            }
            if (element instanceof BodyHolder) {
                if (shiftBack(((BodyHolder) element).getElementBody(), shift, checked))
                    return true; // clear embedded stuff
            }
            if (element instanceof ElementLine)
                return true;
            // A tab absorbs the shift by narrowing, so content before it stays put.
            if (element instanceof ElementTab) {
                ElementTab prev = (ElementTab) element;
                prev.setWidth(prev.getWidth() - shift);
                return true;
            }
        }
        return false;
    }
}
