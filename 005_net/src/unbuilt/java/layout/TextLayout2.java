package layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.BodyIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaSubList;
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
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.ParaFormatter;
import net.evsavo.xmlreport.ProcessTxtAPI;
import net.evsavo.xmlreport.TextMetrics;
import net.evsavo.xmlreport.TextRuns;

/**
 * Lays out one line of elements into the body, wrapping around floating positions and placing
 * aligned tab runs. All positions and widths are in twips.
 */
class TextLayout2
{

    //constructor
    //******************************************************************************

    /***************************************************************************************************
    * Class constructor.
    */

    public TextLayout2 ( ReportContext reportContext )
    {
        this.engine = reportContext;
    }



    //Variables and ritual methods
    //******************************************************************************

    ///<summary> Engine handling this process. </summary>
    private ReportContext      engine;



    //Methods
    //******************************************************************************

    /***************************************************************************************************
     * Lays out a single line (which can be a LineBreak) into the body iterator at the cursor, wrapping
     * the text around the floating positions.
     *
     * Content can be ANY Element.
     */

    void layoutLine ( ElementCursor cursor, FlowState state, ArrayList floatingPositions, LinkedList lineElements, ElementChar paraChar )
            throws IOException, OutputLimitationException
    {
        // A line with no display element has no text to measure, so it is left in the body
        // unchanged.
        boolean fHasDisplay=false;
        for (Iterator iter = lineElements.iterator(); iter.hasNext(); )
        {
            Element element = (Element) iter.next();
            if (element instanceof ElementDisplay)
                fHasDisplay = true;
        }
        if (!fHasDisplay)
            return;

        BodyIterator  iterator = null;
        int             index = -1;
        int             iDepth = cursor.depth();
        Element         firstElement = (Element)lineElements.get(0);
        // Searches outward from the cursor for the frame that holds the line's first element,
        // matching by reference id. iDepth is decremented before use, so the cursor's own depth is
        // never searched. index ends as that element's position in the frame.
        while (iDepth >= 0 && index == -1)
        {
            iDepth--;
            iterator = cursor.frame(iDepth);
            index = 0;
            for (Iterator iter = iterator.getContent().iterator(); iter.hasNext(); index++)
            {
                Element element = (Element)iter.next();
                if (element.getReferenceId() == firstElement.getReferenceId())
                    break;
            }
            if (index == iterator.getContent().size())
                index = -1;
        }
        //find all block elements coming up
        List listBlocks = new ArrayList();
        // Collects the blocks with wrap value 105 that lie in this line's span. The list is reset
        // at every line or break before the first element and the scan stops at the first one
        // after it, so only this line's blocks remain.
        boolean fSkipped = false;   //skipped first (current) line?
        for (Iterator iter = iterator.getContent().iterator(); iter.hasNext();)
        {
            Element element = (Element)iter.next();
            if (element.getReferenceId() == firstElement.getReferenceId())
                fSkipped = true;
            if (element instanceof ElementLine || element instanceof ElementBreak)
            {
                if (fSkipped)
                    break;
                listBlocks.clear(); //a line ended before ours, reset the blocks
            }
            else if (element instanceof ElementBlock)
            {
                ElementBlock elem = (ElementBlock)element;
                if (elem.getWrap().getValue() == 105)
                    listBlocks.add(elem);
            }
        }

        // listRuns and listElements are built in step. Each ElementItem records where its
        // element's text falls in the joined run text; formats have length 0 and do not advance
        // iStart. Example: a format, then text "Hi", then symbol 1 gives items (0,0), (0,2), (2,1)
        // over a 3-character text.
        ArrayList listRuns = new ArrayList();       //the formats and texts handed to the formatter
        ArrayList listElements = new ArrayList();   //the elements that make up the line (with text position information)
        int iStart = 0;
        //1st pass lays out what the user provided (in order). we then add what we need to handle
        //before emitting them to the body iterator/cursor.
        for (Iterator iter = lineElements.iterator(); iter.hasNext();)
        {
            Element element = (Element)iter.next();
            switch (element.getType())
            {
            // Type 3 elements are cast to ElementChar. Every other element is cast to
            // ElementDisplay, so a non-display element of any other type would fail here.
            case 3:
                ElementChar ec = (ElementChar)element;
                listRuns.add(new TextRuns.Format(ec.isBold(), ec.isItalic(), ec.getSmallCaps().getValue(), ec.getScale().getValue(), ec.getSpacing().getValue(),
                        resolveFontName(ec), resolveFontSize(ec), resolveFontFamily(ec), ec.getLocale().getValue()));
                listElements.add(new ElementItem(ec, iStart, 0));
                break;
            default:
                ElementDisplay ed = (ElementDisplay)element;
                String text1 = ed.getText();
                if (element instanceof ElementSymbol)
                {
                    // Symbol 1 becomes a soft hyphen and symbol 2 a non-breaking hyphen, so the
                    // formatter treats them as hyphenation or non-break points.
                    switch (((ElementSymbol)ed).getSymbol())
                    {
                    case 1:
                        text1 = "\u00ad";
                        break;
                    case 2:
                        text1 = "\u2011";
                        break;
                    }
                }
                listRuns.add(new TextRuns.Text(text1));
                listElements.add(new ElementItem(ed, iStart, text1.length()));
                iStart += text1.length();
                break;
            }
        }
        // When the line does not open with a format, the paragraph's character format is put first
        // so the formatter always starts with a font. It is marked emitted so it is never inserted
        // into the body.
        if (!(lineElements.get(0) instanceof ElementChar))
        {
            listRuns.add(0, new TextRuns.Format(paraChar.isBold(), paraChar.isItalic(), paraChar.getSmallCaps().getValue(), paraChar.getScale().getValue(), paraChar.getSpacing().getValue(),
                    resolveFontName(paraChar), resolveFontSize(paraChar), resolveFontFamily(paraChar), paraChar.getLocale().getValue()));
            listElements.add(0, new ElementItem(paraChar, 0, 0));
            ((ElementItem)listElements.get(0)).emitted = true;
        }
        // After the prepend, item 0 always holds an ElementChar. ec tracks the format in effect
        // while the text is split into elements.
        ElementChar ec = (ElementChar)((ElementItem)listElements.get(0)).element;

        //now that we have the elements loaded up, we can remove the original entries (from the iterator/cursor)
        for (Iterator iterLine = lineElements.iterator(); iterLine.hasNext();)
        {
            //match by reference id rather than by equality
            Element delElement = (Element)iterLine.next();
            for (Iterator iter = iterator.getContent().iterator(); iter.hasNext(); )
            {
                Element element = (Element)iter.next();
                if (element.getReferenceId() == delElement.getReferenceId())
                {
                    iter.remove();
                    break;
                }
            }
        }
        //now move the position back to the first element
        iterator.seekTo(index);


        // The formatter from the engine is reused. setRuns replaces its content, and each fitLine
        // call advances getPosition, so the loop below ends when all text is consumed.
        ParaFormatter container = this.engine.getWi().getHeader();
        container.setRuns(listRuns);
        String textFull = container.getText();
        if (!textFull.isEmpty())
            state.hasText = true;
        // When breakWord is set, the available width is unbounded, so the whole text goes out in
        // one pass with no width wrapping.
        boolean breakWord = this.engine.isModified() || (this.engine.getReport() instanceof ProcessTxtAPI && !((ProcessTxtAPI)this.engine.getReport()).isUseSoftEoln());
        if (!breakWord && cursor.depth() >= 2)
        {
            // The frame two levels above the cursor is checked: inside a table cell with text wrap
            // turned off, width wrapping is also turned off.
            BodyIterator table = cursor.frame(cursor.depth() - 2);
            breakWord |= table.isInTable() && !table.getCurrentCell().getProps().getWrapText().getValue();
        }
        int bottomSpacing = cursor.totalBottomSpacing();
        int xStartText = 0;
        int maxHeightBelow = 0;
        while (container.getPosition() < container.getLength())
        {
            //set when a floating element on the right limits the width of the line
            boolean fRightLimited = false;
            // The width left on the line, clamped to 0. tabShift is added back because text after
            // an aligned tab is shifted left by that amount later.
            int rightHi = Integer.MAX_VALUE;
            if (breakWord)
                rightHi = Integer.MAX_VALUE;
            else
                rightHi = Math.max(state.rightEdge - state.para.getProps().getIndent().getRight().getValue() - state.xPos + state.tabShift, 0);

            //for now, background hi is set to edge of width (unless we move it back a bit)
            int rightBg = state.rightEdge;

            //handle floating locations
            boolean canWrap = state.textState != FlowState.TEXT_STATE.EMPTY_LINE;
            //check each block element in the para for sizing (or moving)
            //be sure to skip the current element, so the text on the line doesn't bump down extra lines
            ElementAbsPosition elemPosition = null;
            // The taller of the scaled font size and the current line height. It is used only to
            // test vertical overlap with the floating positions.
            int height = Math.max(resolveFontSize(ec) * 1440 / 144, state.lineElement.getTextHeight());
            for (Iterator iter = floatingPositions.iterator(); iter.hasNext();)
            {
                ElementAbsPosition na = (ElementAbsPosition)iter.next();
                // A position that contains the cursor is skipped, so text inside a float does not
                // wrap around itself.
                if (cursor.containsPosition(na))
                    continue;
                // xStart and yStart are absolute padded starts. xEnd and yEnd are extents measured
                // from the element's own x and y, so the padded right edge is getXPos() + xEnd.
                // Example: x 1000, width 500, right padding 50 gives 1550.
                int xStart = na.getXPos() - na.getPadding().getLeft().getValue();
                int yStart = na.getYPos() - na.getPadding().getTop().getValue();
                int xEnd = na.getWidth().getValue() + na.getPadding().getRight().getValue();
                int yEnd = na.getHeight().getValue() + na.getPadding().getBottom().getValue();

                if (state.yPos + height >= yStart && na.getYPos() + yEnd > state.yPos)		//vertical overlap?
                {
                    if (na.getWrap().getValue() == 98)	//top/bottom?
                    {
                        // With wrap value 98 the line drops below the element. continue skips only
                        // this element's side checks; later floats are tested against the new
                        // yPos.
                        state.yPos = na.getYPos() + yEnd;
                        continue;   //skip the rest of the calculations - we've moved, so there's no point in doing the rest
                    }
                    else if (xStart <= state.xPos && state.xPos < na.getXPos() + xEnd)	//left side collision? (around)
                    {
                        // The float covers the start of the line, so the text start jumps past its
                        // right edge. rightHi shrinks by the same amount, which keeps the right
                        // limit where it was.
                        rightHi -= na.getXPos() + xEnd - state.xPos;
                        state.xPos = na.getXPos() + xEnd;
                        canWrap = true;
                        elemPosition = na;
                    }
                    if (state.xPos <= xStart)	//right side collision? (around)
                    {
                        // The float lies to the right. The background stops at its left edge, and
                        // the width is cut to the gap only if that gap is tighter than the current
                        // limit.
                        rightBg = xStart;		//keep it to the edge of the image
                        if (xStart - state.xPos < rightHi)	//right edge is before the current limit? use new value
                        {
                            rightHi = xStart - state.xPos;
                            fRightLimited = true;
                            canWrap = true;
                            elemPosition = na;
                        }
                    }
                }
            }
            // With no wrap point and no room, the width is forced to 1 so that fitLine still runs.
            if (!canWrap && rightHi <= 0)    //for now, if we can't fit do the minimum we can (we might need to extend the bounding box)
                rightHi = 1;

            //shortcut: can't fit on a line? indent the area
            TextMetrics info = rightHi <= 0 ? null : container.fitLine(rightHi, canWrap, this.engine.getLayoutMode());
            //we need to get the width and get everything to update
            int pixelsWidth = 0;
            int charsWidth = 0;
            if (info != null)
            {
                // isBold marks a break inside a word, where a hyphen is added below. The run width
                // is then getHeight, which includes the hyphen; otherwise it is getAscent. Metrics
                // are scaled by 20 into the units the line element stores.
                pixelsWidth = (int)((info.isBold() ? info.getHeight() : info.getAscent()) * 20);
                state.lineElement.setTextWidth(pixelsWidth + state.lineElement.getTextWidth());
                state.lineElement.setLeading(Math.max(state.lineElement.getLeading(), (int)(info.getWidth() * 20)));
                LineAscents.adjustAscent(iterator.getContent(), iterator.previousIndex(), state.lineElement, (int)(info.getDescent() * 20));
                state.lineElement.setDescent(Math.max(state.lineElement.getDescent(), (int)(info.getLeading() * 20)));
                // getAlignment gives the number of characters consumed in this pass.
                charsWidth = info.getAlignment();
                // Trailing spaces are measured into spaceWidth. Example: "ab  " with xStartText 0
                // gives realLen 2 and spaceWidth = measureRange(2, 4). A segment of only spaces
                // adds to the earlier spaceWidth instead of replacing it.
                int realLen = xStartText + charsWidth;
                //if we need to, remove any extra spaces
                while (realLen > xStartText && Character.isSpaceChar(textFull.charAt(realLen-1)))
                    realLen--;
                if (realLen > xStartText)
                    state.lineElement.setSpaceWidth(container.measureRange(realLen, xStartText + charsWidth));
                else
                    state.lineElement.setSpaceWidth(state.lineElement.getSpaceWidth() + container.measureRange(realLen, xStartText + charsWidth));
            }
            // Nothing fit beside a float. The start moves one past the float's x and the pass is
            // retried without consuming text.
            if (elemPosition != null && pixelsWidth == 0 && state.xPos < elemPosition.getXPos())
            {
                //if we were not able to position the text (meaning it couldn't fit), move past the element and try again
                state.xPos = elemPosition.getXPos() + 1;
                continue;
            }
            // text reordering
            if (state.tabShift > 0)
            {
                Checks.noteIf(state.tabAlignment == '#');
                int shift = state.tabAlignment == 'c' ? pixelsWidth / 2 : pixelsWidth;
                Map shifted = new HashMap();    //Map<Integer, Element ref>
                for (int nIndex = iDepth; nIndex >= 0; nIndex--)
                {
                    ElementContainer container2 = (ElementContainer)cursor.frameObjectAt(nIndex);
                    if (container2 == null || shiftPositions(container2.getElementBody(), shift, shifted))
                        break;
                    Checks.noteIf(cursor.existsAt(nIndex));
                    Checks.noteIf(cursor.frameObjectAt(nIndex) instanceof ElementTextbox);
                    // The walk stops at a table cell or textbox so the shift never reaches outside
                    // it.
                    if (cursor.existsAt(nIndex) || cursor.topFrameObject() instanceof ElementTextbox)
                        break;  //exit against for table cell (or textbox)
                }
                state.tabShift -= shift;
                state.xPos -= shift;
            }
            //note that lineHeight and maxHeight are in twips
            int lineHeight = state.lineElement.getTextHeight();
            if (lineHeight < 1)
                lineHeight = height;	//just in case we didn't get any valid elements on the line
            // Line spacing is applied only from the second pass on, since maxHeightBelow is 0 on
            // the first. Rule -1 sets the exact height; any other non-zero rule sets a minimum.
            // Example (minimum): line 300, previous below 60, ascent 180 gives max(300, 240) =
            // 300, so yPos += 60.
            if (charsWidth < container.getLength() && maxHeightBelow > 0 && state.para.getProps().getSpacing().getLine().getValue() != 0 && state.para.getProps().getSpacing().getLineRule().getValue() != 0)
            {
                int actualAbove = 0;
                if (state.para.getProps().getSpacing().getLineRule().getValue() == -1)
                    actualAbove = Math.abs(state.para.getProps().getSpacing().getLine().getValue()); //just set it.
                else
                    actualAbove = Math.max(Math.abs(state.para.getProps().getSpacing().getLine().getValue()), maxHeightBelow + state.lineElement.getAscent());    //for single line, set to the max of the spacing
                state.yPos += actualAbove - maxHeightBelow - state.lineElement.getAscent();
            }
            // Kept so the next pass can space its line from the bottom of this one.
            maxHeightBelow = state.lineElement.getDescent() + state.lineElement.getLeading();

            //check for a tab stop (if we hit a tab, go back and determine the alignment properly)
            //don't worry about tabs in a justified line
            if (state.tabStop != null && !state.formatPara.getProps().getAlignment().isAlignmentJustified())
            {
                //change the start spot based on the alignment used
                int newWidth = state.xOrigin + state.tabStop.getPosition() - state.xPos;
                int pixelsAdj = 0;
                switch (state.tabStop.getTabStop())
                {
                case 'c':
                    pixelsAdj = newWidth - pixelsWidth / 2;
                    break;
                case 'r':
                    pixelsAdj = newWidth - pixelsWidth;
                    break;
                case '#':
                    //get the decimal string and see how wide it is
                    int pixels = pixelsWidth;
                    // Decimal tab: aligns on the last '.' in this pass's segment. Without one, the
                    // whole run aligns as for a right tab.
                    String substr = textFull.substring(xStartText, xStartText + charsWidth);
                    int i2 = substr.lastIndexOf('.');
                    if (i2 != -1)
                        pixels = container.measureRange(xStartText, xStartText + i2);
                    pixelsAdj = newWidth - pixels;
                    break;
                default:
                    break;
                }
                if (pixelsAdj > 0)
                {
                    state.tab.setWidth(pixelsAdj);
                    state.lineElement.setTextWidth(pixelsAdj + state.lineElement.getTextWidth());
                    state.xPos += pixelsAdj;
                    //set up diff so other elements bump a little
                    state.tabShift = pixelsAdj;
                    //set up the vars to handle the adjustment
                    state.tabAlignment = state.tab.getAlignment();
                }
                state.tabStop = null;
                state.tab = null;
            }

            // Splits the fitted span [prevStartText, xStartText) back into body elements, in text
            // order.
            int prevStartText = xStartText;
            //we need to split up the current content into elements
            xStartText += charsWidth;
            if (charsWidth > 0)
            {
                //first we get past the elements already handled
                int i = 0;
                // Skips items that end before the span. An item ending exactly at prevStartText is
                // not skipped here; the check inside the loop below passes over it.
                while (((ElementItem)listElements.get(i)).start + ((ElementItem)listElements.get(i)).length < prevStartText)
                    i++;
                while (prevStartText < xStartText)
                {
                    //if we are a format element, add it and move on
                    ElementItem item = (ElementItem)listElements.get(i++);
                    if (item.length == 0)
                    {
                        //if a format, track it
                        if (item.element instanceof ElementChar)
                            ec = (ElementChar)item.element;
                        // Formats are inserted at most once, at the point where their text begins.
                        if (!item.emitted)
                        {
                            iterator.insert(item.element);
                            item.emitted = true;
                        }
                        continue;
                    }
                    //if this has been fully added, ignore it
                    if (item.start + item.length <= prevStartText)
                        continue;   //already emitted
                    //we need to figure out how much of the string to get, and do it
                    int curEndIndex = Math.min(item.start + item.length, xStartText);
                    int superSub = ec.getVerticalShift(ec.getCharset());
                    ElementDisplay elem = null;
                    boolean fBoldHyphen = false;
                    if (!(item.element instanceof ElementText))
                    {
                        elem = (ElementDisplay)item.element;
                        // A soft hyphen is shown only when it ends the line; elsewhere its width
                        // is set to 0 below.
                        if (curEndIndex == xStartText)
                        {
                            if (elem instanceof ElementSymbol)
                            {
                                ElementSymbol es = (ElementSymbol)elem;
                                if (es.getSymbol() == 1)
                                    es.setDisplay(true);
                            }
                        }
                    }
                    else
                    {
                        String tempText = textFull.substring(prevStartText, curEndIndex);
                        // The break fell inside a word, so a soft hyphen is appended to the last
                        // piece on the line and its width is added below.
                        if (info.isBold() && curEndIndex == xStartText)
                        {
                            //if we wrapped a word with a hyphen, need to show it
                            tempText += '\u00AD';
                            fBoldHyphen = true;
                        }
                        // Super- and subscript text is measured at half size. A superscript raises
                        // the line's ascent; a subscript deepens its descent.
                        if (superSub > 0)
                        {
                            //if we are a superscript, lower the whole line!
                            TextMetrics superVI = this.engine.getWi().measureText(tempText, resolveFontName(ec), (float)((float)resolveFontSize(ec) / 2), 0);
                            int nDescent = (int)(superVI.getDescent() * 20 + superSub);
                            LineAscents.adjustAscent(iterator.getContent(), iterator.previousIndex(), state.lineElement, nDescent);
                        }
                        else if (superSub < 0)
                        {
                            //if we are a subscript, lower the whole line!
                            TextMetrics subVI = this.engine.getWi().measureText(tempText, resolveFontName(ec), (float)((float)resolveFontSize(ec) / 2), 0);
                            int nDescent = (int)(subVI.getLeading() * 20 - superSub);
                            state.lineElement.setDescent(Math.max(state.lineElement.getDescent(),
                                    nDescent));
                        }


                        // When the item's text ends within this line, the original element is
                        // reused with its text trimmed. Earlier pieces are new ElementText
                        // objects, so the original always holds the last piece.
                        if (curEndIndex == item.start + item.length)
                        {
                            //if it's the same string, don't bother creating a new text value
                            elem = (ElementDisplay)item.element;
                            if (!tempText.equals(elem.getText()))
                                ((ElementText)elem).setText(tempText);

                        }
                        else
                        {
                            elem = new ElementText(tempText);
                        }

                    }
                    //get the container's calculation of the size - it is more accurate than per character sizes
                    int newWidth = curEndIndex != xStartText && elem instanceof ElementSymbol && ((ElementSymbol)elem).getSymbol() == 1 ? 0 : container.measureRange(prevStartText, curEndIndex);
                    if (fBoldHyphen)
                        //need to add width of the added hyphen
                        newWidth += (int)((info.getHeight() - info.getAscent()) * 20);
                    //at this point we have the element, just set up the values and add it
                    elem.setWidth(newWidth);
                    elem.setXPos(state.xPos);
                    // Elements sit on the baseline, the line top plus ascent. A positive vertical
                    // shift moves them up.
                    elem.setYPos(state.yPos + state.lineElement.getAscent());
                    elem.setRightEdge(rightBg);
                    if (superSub != 0)
                        elem.setYPos(elem.getYPos() - superSub);
                    iterator.insert(elem);
                    state.xPos += newWidth;
                    prevStartText = curEndIndex;   //we resolved this one
                }
                state.yBottom = state.yPos + lineHeight;
            }

            // Cut short by a float on the right with text left: the next pass continues on the
            // same line past the float instead of starting a new one.
            if (fRightLimited && xStartText < container.getLength())
            {
                //if it was cut short by a floating element and we have text left, just get more text
                Checks.noteIf(charsWidth == 0);
                if (charsWidth > 0)
                {
                    state.setTextState(FlowState.TEXT_STATE.CAN_BREAK);  //so we put the line out now
                }
            }
            else
            {

                boolean fHaveMoreLines = (xStartText < container.getLength()); //if there's still text left, we will be doing another line
                //move the blocks to the line
                for (Iterator iterBlock = listBlocks.iterator(); iterBlock.hasNext();)
                {
                    ElementBlock block = (ElementBlock)iterBlock.next();
                    // Blocks are placed on the baseline of the first line finished. They are
                    // cleared after the first wrap, so later lines leave them alone.
                    block.setYPos(state.yPos + state.lineElement.getAscent() - block.getHeight().getValue());
                }

                //set up the new text spot if we still have more
                if (fHaveMoreLines)
                {
                    // Starts the next line: a new line element, a line count one higher, and x
                    // back at the paragraph's start.
                    state.lineElement = new ElementEoln(2);
                    state.para.setNumLines(state.para.getNumLines() + 1);

                    iterator.insert(state.lineElement);
                    resetLineStart(state);
                    state.setTextState(FlowState.TEXT_STATE.EMPTY_LINE);
                    state.yPos+= lineHeight;

                    //get the space above for the new line
                    state.applySpaceAbove(state.spaceAbove(bottomSpacing));
                    // Proportional spacing (rule 0): the line value is read per 240. Example:
                    // height 276 with value 360 adds 276 × 360 / 240 − 276 = 138.
                    if (state.para.getProps().getSpacing().getLineRule().getValue() == 0 && state.para.getProps().getSpacing().getLine().getValue() != 0)
                        state.yPos += lineHeight * Math.abs(state.para.getProps().getSpacing().getLine().getValue()) / 240 - lineHeight;
                    //we've added the blocks to the last line (now). clear them.
                    listBlocks.clear();
                }
                else
                    state.setTextState((!StringUtil.isBreakChar(textFull.charAt(textFull.length() - 1))) ? FlowState.TEXT_STATE.NOT_BREAK : FlowState.TEXT_STATE.CAN_BREAK);
            }
        }
        //now get the rest of the elements - if we end the line with an element, be sure to add it
        for (Iterator iter = listElements.iterator(); iter.hasNext();)
        {
            ElementItem item = (ElementItem)iter.next();
            if (item.start >= container.getPosition() && !item.emitted)
            {
                iterator.insert(item.element);
            }
        }

        //expect the next item to be the end of line
        AssertException._assert(iterator.hasNext());
        iterator.next();

    }


    /*************************************************************************************
     * Resolves the name of the font to use against the report. The report may return an
     * alias font.
     */

    private String    resolveFontName ( ElementChar ec )
    {
        // With a report, the report may swap in an alias font; without one, the header's stored
        // name is used.
        String fontName = ec.getFontName();
        if (this.engine.getReport() != null)
            fontName = this.engine.getReport().adjustFontName(this.engine.getHeader(), fontName);
        else if (this.engine.getHeader().getFont(fontName) != null)
            fontName = this.engine.getHeader().getFont(fontName).getName();
        return fontName;
    }

    /*****************************************************************************************
     * Returns a valid font family associated with the character.
     */

    private int resolveFontFamily(ElementChar ec)
    {
        // Falls back to the character's own font when the resolved name is unknown, and then to a
        // fixed default family.
        String fontName = resolveFontName(ec);
        FontAttributes attributes = this.engine.getHeader().getFont(fontName);
        if (attributes != null)
            return attributes.getFamily();
        //okay, we didn't find it using the resolved font - try the character's own font
        attributes = this.engine.getHeader().getFont(ec.getFont().getFont(ec.getCharset()).getValue());
        if (attributes != null)
            return attributes.getFamily();
        Checks.note();
        return 4;
    }

    /************************************************************************************
     * Returns the font size (adjusted by the report, if there is one).
     */

    private int resolveFontSize(ElementChar ec)
    {
        int fontSize = ec.getDisplayedFontSize();
        if (this.engine.getReport() != null)
            fontSize = this.engine.getReport().adjustFontSize(fontSize);
        return fontSize;
    }



    /**************************************************************************************
     * Resets the position to the start of the line. The line position should be reset as
     * well (after this call).
     */

    private void resetLineStart(FlowState state)
    {
        // Start of line order: no paragraph uses the origin; a paragraph not in a list, or with
        // its own left indent, uses that indent, which may be negative; otherwise the list level's
        // indent is used.
        if (state.para == null)
            state.xPos = state.xOrigin;
        //- note that paraIndent can be negative (which will pull it over)
        else if (state.para.getListIndex().getValue() == -1)
            state.xPos = state.xOrigin + state.para.getProps().getIndent().getLeft().getValue();
        else if (state.para.getProps().getIndent().getLeft().isSet())
            state.xPos = state.xOrigin + state.para.getProps().getIndent().getLeft().getValue();    //if it's set, use it
        else
        {
            ParaSubList list = this.engine.getHeader().getSubListByIndex(state.para.getListIndex().getValue(), state.para.getListLevel().getValue());
            state.xPos = state.xOrigin + list.getIndent().getLeft().getValue();
        }
    }

    /********************************************************************************************
     * Shifts the elements to the left by "width", from the end back. Recurses down containers.
     * Returns true if a line, a tab or a container that did so was reached. False otherwise.
     */

    private boolean shiftPositions ( ElementList contents, int width, Map refs )
    {
        // Walks backward from the end and moves positioned elements left. It returns true at a
        // line start, at a tab (whose width shrinks by the shift), or at a nested container that
        // stopped, so the caller stops searching outward.
        for (ListIterator iter = contents.listIterator(contents.size()); iter.hasPrevious(); )
        {
            Element element = (Element)iter.previous();
            Integer nRef = element.getReferenceId();
            if (refs.containsKey(nRef))  //if our ref already shifted, step over it
                continue;
            // Every element seen is recorded, shifted or not, so a later frame skips it.
            refs.put(nRef, element);    //track it so we don't shift more than once

            if (element instanceof ElementPosition)
            {
                ElementPosition el = (ElementPosition)element;
                el.setXPos(el.getXPos() - width);
                continue;
            }
            if ((element instanceof ElementContainer) && shiftPositions(((ElementContainer)element).getElementBody(), width, refs))
                return true;
            if (element instanceof ElementLine)
                return true;
            if (!(element instanceof ElementTab))
                continue;
            ElementTab tab = (ElementTab)element;
            tab.setWidth(tab.getWidth() - width);
            return true;
        }
        return false;
    }



    //Internal class definitions
    //********************************************************************************************

    /***********************************************************************************************
     * Maps the elements to the text we use for layout.
     */

    private static class ElementItem
    {
        /**
         * One element and the span of joined text it covers. emitted is set once the element is in
         * the body.
         */
        Element element;
        //index into the text. The end is start + length
        int start;
        int length; //0 means format
        boolean emitted;

        private ElementItem ( Element element, int start, int length )
        {
            this.element = element;
            this.start = start;
            this.length = length;
            this.emitted = false;
        }
    }




    //******************************************************************************

    /*************************************************************************************************
     * Handles a tab being set. If it is a relative tab, get the position set. Otherwise the tab should
     * be set up with a position.
     */

    void applyTab(ElementCursor cursor, LayoutContext context, ElementTab et) throws IOException, OutputLimitationException
    {

        // The previous aligned tab's run may have ended short of its stop; x is moved up to at
        // least that stop.
        if (context.state.tab != null && context.state.tab.getAlignment() != 'l')
            context.state.xPos = Math.max(context.state.xPos, context.state.tab.getPosition() + context.state.xOrigin);   //handle aligned tab that ended beyond the set tab point

        context.state.tab = et;
        if (context.state.tab.isAbsolute( ) == false)
        {
            // Relative tab: takes the next stop in the tab table after x. When there is none, or x
            // is left of the left indent and the indent comes before that stop, the indent itself
            // becomes the stop.
            context.state.tabStop = context.state.formatPara.getProps().getTabs().getNextTabInTable(context.state.xPos - context.state.xOrigin);
            if (context.state.tabStop == null || context.state.xPos < context.state.xOrigin + context.state.formatPara.getProps().getIndent().getLeft().getValue() && context.state.formatPara.getProps().getIndent().getLeft().getValue() < context.state.tabStop.getPosition())
            {
                if (context.state.xPos < context.state.xOrigin + context.state.formatPara.getProps().getIndent().getLeft().getValue() && (context.state.tabStop == null || context.state.para.getProps().getIndent().getLeft().getValue() < context.state.tabStop.getPosition()))
                {
                    context.state.tabStop  = new TabAttributes(context.state.formatPara.getProps().getIndent().getLeft().getValue());
                }
                else
                {
                    Checks.noteIf(context.state.tabStop != null);
                    context.state.tabStop  = context.state.formatPara.getProps().getTabs().getNextTab(context.state.xPos - context.state.xOrigin);
                }
            }
            context.state.tab.setPosition(context.state.tabStop.getPosition());
            //get the style of this tab. the alignment changes!
            context.state.tab.setAlignment(context.state.tabStop.getTabStop());
            context.state.tab.setLeader(context.state.tabStop.getLeader());
        }
        else
        {
            Checks.note();
            Checks.noteIf(context.state.tab.getRelativeTo() == 'm');
            Checks.noteIf(context.state.tab.getRelativeTo() == 'i');
            boolean fPara = context.state.lineElement instanceof ElementPara;
            // Absolute tab: a margin-relative tab measures from 0; any other measures from the
            // line's indent less the section's left margin. Centre and right tabs use the line
            // width.
            int offset = context.state.tab.getRelativeTo() == 'm' ? 0 : (fPara ? context.state.para.getActualFirstIndent() : context.state.para.getActualLeftIndent()) - context.section.getMarginLeft().getValue();
            int rightHi = context.state.para.getLineWidth(context.section, 0, null, null, null, fPara);
            switch (context.state.tab.getAlignment())
            {
            case '#':
            case 'l':
                Checks.note();
                context.state.tab.setPosition(offset);
                break;
            case 'c':
                Checks.note();
                context.state.tab.setPosition((rightHi - offset) / 2);
                break;
            case 'r':
                Checks.note();
                context.state.tab.setPosition(rightHi);
                break;
            }
            context.state.tabStop  = new TabAttributes(context.state.tab.getPosition(), context.state.tab.getAlignment(), context.state.tab.getLeader());
        }

        //handle the differences for the alignment
        context.state.tabShift  = 0;
        context.state.tabAlignment  = et.getAlignment();
        // The tab fills the gap from x to its stop. Only a left tab moves x now; centre, right and
        // decimal runs are placed by layoutLine once their width is known.
        context.state.tab.setWidth(context.state.tab.getPosition() - context.state.xPos + context.state.xOrigin);
        //for a left tab, we also move over
        if (context.state.tabStop.getTabStop() == 'l')
            context.state.xPos = context.state.tabStop.getPosition() + context.state.xOrigin;
        context.state.setTextState(FlowState.TEXT_STATE.CAN_BREAK);
    }


}
