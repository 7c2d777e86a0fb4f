/*
 * Positions floating and inline blocks such as shapes, shape groups, pictures, drawings, charts
 * and text boxes during a layout that can run several passes, and tracks which floats push text
 * aside. Three lists hold the shared state. pending collects the floats placed in the current
 * pass. startPass copies them into active, which getClearance reads to push lines down, and into
 * saved, which rollback and isChanged compare against. phase counts the passes from 0. layoutBlock
 * works out each block's x and y from its reference frame and alignment, then either hands a float
 * to placeAbsolute or places an inline block on the cursor's current line. The type-specific entry
 * points prepare their element, call layoutBlock, and for containers push the element on the
 * cursor's element stack, so each layoutShape, layoutTextbox or layoutGroup call must be paired
 * with its end method, which pops it.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.IoUtils;
import net.evsavo.util.LengthUnits;
import net.evsavo.xmlreport.ProcessOpenXmlAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Lays out floating elements (shapes, pictures, charts, text boxes).
 * Layout runs in several passes; each pass records the floats it placed
 * so that the next pass can flow the text around them.
 */
public class FloatingLayout
{
    /**
     * All three lists start empty and phase starts at 0, so register and unregister do nothing
     * until the first startPass.
     */
    public FloatingLayout(LayoutContext layoutContext) {
        context = layoutContext;
        pending = new ArrayList<ElementAbsPosition>();
        active = new ArrayList<ElementAbsPosition>();
        saved = new ArrayList<ElementAbsPosition>();

        // defaultDpi keeps 96 unless the property is a non-empty string. A value that is not an
        // integer makes parseInt throw NumberFormatException out of the constructor.
        String d = EvsavoReports.getProperty("default.image.dpi");
        if (d != null && d.length() > 0)
            defaultDpi = Integer.parseInt(d);
    }

    /** Get the current pass */
    public int getPhase()
    { return phase; }

    /** Test if layout pass has updated state since the
     * previous layout pass.
     * If so, returns true. */
    public boolean isChanged()
    {
        // In phase 0 another pass is wanted exactly when placeAbsolute saw a float starting at or
        // above the cursor. In phase 1 only the number of floats placed is compared with the
        // previous pass, so a pass that placed the same count reads as unchanged. Phase 2 and
        // later always report no change.
        switch (phase)
        {
            case 0: return hasOverflow;
            case 1: return pending.size() != saved.size();
            default: return false;
        }
    }

    /**
     * Returns the live list itself, so anything a caller adds or removes changes what getClearance
     * tests in this pass.
     */
    public ArrayList<ElementAbsPosition> getActive() {
        return active;
    }

    /** Prepare for a new layout pass. */
    public void startPass()
    {
        // Order matters here: saved and active both receive the floats placed last pass before
        // pending is emptied. For example, if pass 0 placed three floats, then after this call
        // phase is 1, saved and active each hold those three, and pending is empty.
        phase++;
        hasOverflow = false;
        saved.clear();
        saved.addAll(pending);
        active.clear();
        active.addAll(pending);
        pending.clear();
    }

    /** Rollback pending changes from current pass */
    public void rollback()
    {
        // Puts active back to the floats carried over from the previous pass and drops everything
        // placed since. phase is not touched, so the same pass can be run again.
        hasOverflow = false;
        active.clear();
        active.addAll(saved);
        pending.clear();
    }

    /** Remove an element. */
    public void unregister(ElementAbsPosition e)
    {
        // In phase 0, placeAbsolute adds floats to active directly, so explicit removals are
        // ignored. remove takes out only the first matching entry.
        if (phase == 0) return;
        active.remove(e);
    }

    /** Register a changed position. */
    public void register(ElementAbsPosition e)
    {
        // Ignored in phase 0 for the same reason as unregister. No duplicate check is made, so
        // registering an element twice puts it in active twice.
        if (phase == 0) return;
        active.add(e);
    }

    /** Beginning a new document layout */
    public void reset()
    {
        // Unlike startPass, this carries nothing forward: the phase goes back to 0 and all three
        // lists are emptied.
        phase = 0;
        hasOverflow = false;
        pending.clear();
        active.clear();
        saved.clear();
    }

    /** Measure how much a line may have to be pushed down
     * to clear floating elements.
     * @param x Cursor x position
     * @param y Cursor y position
     * @param boundary left, right, or both (below)
     */
    public int getClearance(int x, int y, int boundary)
    {
        // The result is never below y, because clearY only grows through Math.max. Each float's
        // extent is read as getEndIndex for height and getStartIndex for width. clearY grows
        // inside the loop, so later floats are tested against the lowered position and the order
        // of active matters. Example with boundary 1 and y = 100: float A at y 80 with height 50
        // sets clearY to 130. Float B at y 120, reached afterwards, now overlaps and sets clearY
        // to 160. Had B come first, its top 120 > 100 would have skipped it.
        int clearY = y;
        for (ElementAbsPosition e: active)
        {
            // Element must overlap line height
            if (e.getY() + e.getEndIndex() < clearY
                || e.getY() > clearY)
                continue;

            // boundary 1 pushes below any overlapping float, 2 only when the cursor is right of
            // the float's left edge, and 3 only when it is left of the float's right edge. Any
            // other boundary value matches no case, so y comes back unchanged.
            switch (boundary)
            {
                case 1: // below
                    clearY = Math.max(clearY, e.getY() + e.getEndIndex());
                    continue;

                case 2: // left
                    // Anything to right?
                    if (x > e.getX())
                        clearY = Math.max(clearY,
                                        e.getY() + e.getEndIndex());
                    continue;

                case 3: // right
                    // x + getStartIndex is taken as the float's right edge. For example, a float
                    // at x 2000 with width 1500 catches any cursor x below 3500.
                    if (x < e.getX() + e.getStartIndex())
                        clearY = Math.max(clearY,
                                        e.getY() + e.getEndIndex());
                    continue;
            }
        }
        return clearY;
    }

    /**
     * Wrap type 105 blocks skip the position calculation and are placed inline on the current
     * line. Other wrap types are floats. In phase 0 their x and y are computed here from the
     * reference frame and the alignment. In later passes they keep the position from the earlier
     * pass and only their status is refreshed before placeAbsolute. After the block ends up on the
     * current line, the cursor's curPos, sectionX, headLine and sectionY are updated to account
     * for it.
     */
    void layoutBlock(DocIterator doc, LayoutContext2 layout, ElementBlock b)
             throws IOException, DataSourceException, TagException, OutputLimitationException
    {
        if (b.getWrap().getType() != 105)
        {
            if (phase > 0)
            {
                // Status 1 marks a block that will not fit: the cursor does not fit its width and
                // the layout has no room down to the block's bottom. placeAbsolute skips blocks
                // with status 1. Otherwise the status is 4.
                byte od = 4;

                if (!layout.current.fitsWidth
                    && !layout.hasRoom(b.getY() + b.getEndIndex(), doc.pendingLength()))
                    od = 1;

                b.setStatus(od);
                // Floats with wrap type 110 never reach placeAbsolute, so they never enter active
                // and never push text aside through getClearance.
                if (b.getWrap().getType() != 110)
                    placeAbsolute(doc, layout, b);
                return;
            }
            int sectionStart;
            int sectionEnd;
            int sectionWidth;

            // Away from the iterator's end, the current section's column gives the horizontal
            // bounds and the page gives the width. At the end, the cursor's own start and end
            // positions bound the block instead.
            if (!doc.currentAtEnd())
            {
                sectionStart = layout.currentSection.getColumnStart(this.context.getFieldData().getColumn());
                sectionEnd = layout.currentSection.getColumnEnd(this.context.getFieldData().getColumn());
                sectionWidth = layout.currentSection.getPageWidth().getValue();
            }
            else
            {
                sectionStart = layout.current.startPos;
                sectionEnd = layout.current.endPos;
                sectionWidth = layout.current.endPos - layout.current.startPos;
            }

            // handle x
            int infoStartX;
            int infoWidth;
            // Example: on page 3, flag 12 becomes 14 (the area left of the section start) and flag
            // 13 becomes 15 (the area right of the section end). On page 4 they swap.
            byte startXFlags = b.getPosX().getType();
            // inside/outside depend on whether the page number is odd
            switch ( startXFlags )
            {
                case 12 :
                    startXFlags = (this.context.getHeader().getPageNumber() & 1) == 1 ? (byte) 14 : (byte) 15;
                    break;
                case 13 :
                    startXFlags = (this.context.getHeader().getPageNumber() & 1) == 0 ? (byte) 14 : (byte) 15;
                    break;
            }
            // infoStartX is the origin of the reference area, and infoWidth is the room left in it
            // after the block's width, which the 'c' and 'r' alignments use. Flags 0 and 11 start
            // at the cursor with zero room, so centring or right alignment adds nothing. Flag 15
            // starts at the right margin. For example, a page width of 12240 and a section end of
            // 10800 give left margin + 1440.
            switch (startXFlags)
            {
                case 0 :
                case 11 :
                    infoStartX = layout.current.curPos + b.getMargin().getLeft();
                    infoWidth = 0;
                    break;
                case 1 :
                    infoStartX = sectionStart + b.getMargin().getLeft();
                    infoWidth = layout.current.endPos - layout.current.startPos - b.getStartIndex();
                    break;
                case 2 :
                    infoStartX = b.getMargin().getLeft();
                    infoWidth = sectionWidth - b.getStartIndex();
                    break;
                case 10 :
                    infoStartX = layout.current.startPos + b.getMargin().getLeft();
                    infoWidth = layout.current.endPos - layout.current.startPos - b.getStartIndex();
                    break;
                case 14 :
                    infoStartX = b.getMargin().getLeft();
                    infoWidth = sectionStart - b.getStartIndex();
                    break;
                case 15 :
                    infoStartX = b.getMargin().getLeft() + sectionWidth - sectionEnd;
                    infoWidth = layout.currentSection.getColumnEnd(this.context.getFieldData().getColumn()) - b.getStartIndex();
                    break;
                default :
                    // Any unlisted flag fails the assertion. If execution continues, both values
                    // fall back to 0.
                    AssertException._assert(false);
                    infoStartX = infoWidth = 0;
                    break;
            }
            // A block wider than its reference area gets 0 room, so 'c' and 'r' then behave like a
            // left alignment at the origin.
            infoWidth = Math.max(0, infoWidth);

            // handle y
            int infoStartY;
            int infoHeight;
            // Example: on an odd page, flag 24 resolves to 23 (the top space) and flag 25 resolves
            // to 22 (the bottom space). On an even page they swap.
            byte startYFlags = b.getPosY().getType();
            switch ( startYFlags )
            {
                case 24 :
                    startYFlags = (this.context.getHeader().getPageNumber() & 1) == 1 ? (byte) 23 : (byte) 22;
                    break;
                case 25 :
                    startYFlags = (this.context.getHeader().getPageNumber() & 1) == 0 ? (byte) 23 : (byte) 22;
                    break;
            }
            // Flags 0, 20 and 21 start at the cursor's vertical position, sectionX, with zero
            // room. Flag 1 uses the margin box, 2 the whole page, 22 the bottom space and 23 the
            // top space. Example for flag 1: a page height of 15840 with margins of 1440 each and
            // a block 2000 high leaves infoHeight = 15840 - 1440 - 1440 - 2000 = 10960.
            switch (startYFlags)
            {
                case 0 :
                case 20 :
                case 21 :
                    infoStartY = layout.current.sectionX + b.getMargin().getTop();
                    infoHeight = 0;
                    break;
                case 1 :
                    infoStartY = layout.currentSection.getTopMargin() + b.getMargin().getTop();
                    infoHeight = layout.currentSection.getPageHeight().getValue() - layout.currentSection.getTopMargin()
                            - layout.currentSection.getBottomMargin() - b.getEndIndex();
                    break;
                case 2 :
                    infoStartY = b.getMargin().getTop();
                    infoHeight = layout.currentSection.getPageHeight().getValue() - b.getEndIndex();
                    break;
                case 22 :
                    infoStartY = layout.currentSection.getPageHeight().getValue()
                            - layout.currentSection.getBottomSpace(layout.currentSection.getPageNumber());
                    infoHeight = layout.currentSection.getBottomSpace(layout.currentSection.getPageNumber()) - b.getEndIndex();
                    break;
                case 23 :
                    infoStartY = b.getMargin().getTop();
                    infoHeight = layout.currentSection.getTopSpace(layout.currentSection.getPageNumber()) - b.getEndIndex();
                    break;
                default :
                    AssertException._assert(false);
                    infoStartY=infoHeight=0;
                    break;
            }
            infoHeight = Math.max(0, infoHeight);

            // top level floats relative to line or paragraph are kept on the page
            int st = doc.getNestingLevel() == 0
                    && b.getWrap().getType() != 110
                    && b.getZIndex2().getValue() >= 0
                    && (b.getPosY().getType() == 21
                            || b.getPosY().getType() == 20) ? 1 : 0;

            int maxWidth = Math.max(0, infoWidth);
            // '*' and 'l' add the block's left offset to the origin, and 'a' uses the origin
            // alone. 'c' drops the left margin and adds half the room. For example, origin 1800
            // with left margin 360, offset 0 and room 4000 gives 1440 + 2000 = 3440. 'r' adds the
            // full room instead.
            switch (b.getHorzAlign().getAlign())
            {
                case '*':    //fall through
                case 'l':
                    b.setX(infoStartX + b.getLeft());
                    break;

                case 'a':
                    b.setX(infoStartX);
                    break;

                case 'c':
                    b.setX(infoStartX - b.getMargin().getLeft() + b.getLeft() + maxWidth / 2);
                    break;

                // inside/outside resolve a side but do not move the block
                case 'i':
                {
                    int side = ((context.getHeader().getPageNumber() & 1) == 1) ? 'l' : 'r';
                    break;
                }
                case 'o':
                {
                    int side = ((context.getHeader().getPageNumber() & 1) == 0) ? 'l' : 'r';
                    break;
                }

                case 'r':
                    b.setX(infoStartX - b.getMargin().getLeft() + b.getLeft() + maxWidth);
                    break;

                default:
                    b.setX(infoStartX + b.getLeft());
                    if (st != 0)
                    {
                        // The clamp keeps the block inside the page width. Example: page width
                        // 12240, block width 3000 and computed x 10000 give 9240. Math.max runs
                        // last, so a block wider than the page ends at 0.
                        b.setX(Math.min(layout.currentSection.getPageWidth().getValue() - b.getStartIndex(), b.getX()));
                        b.setX(Math.max(0, b.getX()));
                    }
                    break;
            }

            // Vertical alignment mirrors the horizontal one. Because the room already excludes the
            // block's height, 'b' puts the block's bottom edge at the end of the reference area,
            // and 'c' puts its centre halfway.
            int maxHeight = Math.max(0, infoHeight);
            switch (b.getVertAlign().getAlign())
            {
                case '*':     //fall through
                case 't':
                    b.setY(infoStartY + b.getTop());
                    break;

                case 'a':
                    b.setY(infoStartY);
                    break;

                case 'b':
                    b.setY(infoStartY + b.getTop() + maxHeight);
                    break;

                case 'c':
                    b.setY(infoStartY + b.getTop() + maxHeight / 2);
                    break;

                // inside/outside resolve a side but do not move the block
                case 'i':
                {
                    int side = ((context.getHeader().getPageNumber() & 1) == 1) ? 't' : 'b';
                    break;
                }
                case 'o':
                {
                    int side = ((context.getHeader().getPageNumber() & 1) == 0) ? 't' : 'b';
                    break;
                }

                default:
                    b.setY(infoStartY + b.getTop());
                    if (st != 0)
                    {
                        int heightAbove = layout.currentSection.getTopSpace(this.context.getHeader().getPageNumber());
                        int heightBelow = layout.currentSection.getBottomSpace(this.context.getHeader().getPageNumber());
                        // The block is held between the top space and the page height less the
                        // bottom space and its own height. Math.max runs last, so for a block
                        // taller than the gap the top space wins.
                        b.setY(Math.min(layout.currentSection.getPageHeight().getValue() - heightBelow - b.getEndIndex(), b.getY()));
                        b.setY(Math.max(heightAbove, b.getY()));
                    }
                    break;
            }

            // This runs after x has been set, so it changes only later reads of the left offset
            // and not the position just computed.
            if (b.isExplicit())
                b.left = b.getLeft() + (layout.current.curPos - layout.current.startPos);
        }

        // sX is used as the block's width and eY as its height in everything below.
        int sX = b.getStartIndex();
        int eY = b.getEndIndex();

        byte od = 4;

        // This is the same fit test as for later passes, but it measures from the cursor's
        // sectionX because the block is about to be placed at the cursor.
        if (!layout.current.fitsWidth
            && !layout.hasRoom(layout.current.sectionX + eY, doc.pendingLength()))
        od = 1;
        b.setStatus(od);

        // A wrap type 110 block takes no space on the line. The line may break after it and the
        // method stops.
        if (b.getWrap().getType() == 110)
        {
            layout.current.setBreakType(LayoutCursor.BreakType.CAN_BREAK);
            return;
        }

        ElementPara head = layout.current.headPara;
        // If the ElementBlock is linked to the head paragraph...append it to the headPara
        boolean linkedToHeadPara = head != null && head.getAnchors().getFirst().equals(b);
        // A float goes to placeAbsolute unless a table is open and the float is anchored to the
        // head paragraph. In that case it falls through and is laid out on the line like a wrap
        // type 105 block.
        if(b.getWrap().getType() != 105 && (!doc.anyTableOpen() || !linkedToHeadPara))
        {
            placeAbsolute(doc, layout, b);
            layout.current.setBreakType(LayoutCursor.BreakType.CAN_BREAK);
            return;
        }
        
        // The pending length is captured before any line handling so that canFit and the later
        // hasRoom test use the same value.
        int iiBlockLength = doc.pendingLength();
        // block does not fit on the current line: start a new line for it
        if (layout.current.breakType != LayoutCursor.BreakType.EMPTY_LINE && sX > layout.current.endPos - layout.current.tailPara.getProps().getIndent().getRight().intValue() - layout.current.curPos)
        {
            // The line is ended here because the line is not empty and the block is wider than
            // what is left before the right indent. The new line begins lower by the old line's
            // ascent, descent and leading plus the absolute spacing-before. Example: 200 + 60 + 20
            // plus a spacing-before of -120 moves sectionX down 400. curPos restarts at the left
            // indent.
            layout.current.sectionX += layout.current.headLine.getAscent() + layout.current.headLine.getDescent() + layout.current.headLine.getLeading() + Math.abs(layout.current.headPara.getProps().getSpacing().getBefore().intValue());
            layout.current.curPos = layout.current.startPos + layout.current.headPara.getProps().getIndent().getLeft().intValue();
            b.setX(layout.current.curPos);
            b.setY(layout.current.sectionX);

            layout.current.curPos += sX;
            // A fresh end-of-line element sized to the block becomes the head line. addEoln links
            // it into the document, and the paragraph's line count is raised to match.
            layout.current.headLine = new ElementEoln(2);
            layout.current.headLine.setHeight(eY);
            layout.current.headLine.setWidth(sX);
            addEoln(b, doc, layout.current.headLine);
            layout.current.headPara.setLineCount(layout.current.headPara.getLineCount() + 1);

            layout.current.setBreakType(layout.canFit(iiBlockLength));

        }
        else
        {
            // When the block fits, it sits at curPos plus its left margin. curPos then moves past
            // the margin and the width, while the line width grows by the width alone.
            b.setX(layout.current.curPos + b.getMargin().getLeft());
            b.setY(layout.current.sectionX);
            layout.current.curPos += sX + b.getMargin().getLeft();

            layout.current.headLine.setWidth(layout.current.headLine.getWidth()+sX);
            // A block taller than the line stretches the line boundary to the block's height.
            // Example: a line height of 240 and a block of 720 give diff 480 and a new height of
            // 720.
            int diff = eY - layout.current.headLine.getHeight();
            if(diff > 0)
                LinePositioner.shiftLineBoundary(doc, doc.depth() -1, doc.currentIterator().previousIndex(), layout.current.headLine, true, layout.current.headLine.getHeight() + diff);

            layout.current.hasBreak = true;
        }

        // The status is recomputed from the final sectionX, which may have moved down when a new
        // line was started above.
        byte od2 = 4;
        if (!layout.current.fitsWidth
            && !layout.hasRoom(layout.current.sectionX + eY, iiBlockLength))
            od2 = 1;
        b.setStatus(od2);
        layout.current.setBreakType(LayoutCursor.BreakType.CAN_BREAK);
        // sectionY tracks the lowest bottom edge reached so far and never moves up.
        layout.current.sectionY = Math.max(layout.current.sectionX + eY, layout.current.sectionY);
    }

    /**
     * Inserts the given element at one of the document iterator's levels.
     */
    private void addEoln(ElementBlock b,
                         DocIterator doc,
                         Element eoln)
    {
        int depth1;
        // A block that is itself an element body occupies an iterator level of its own, so the
        // line end goes two levels up. Any other block goes one level up.
        if (b instanceof IElementBody)
            depth1 = doc.depth() - 2;

        else
            depth1 = doc.depth() - 1;

        // A negative depth is reported as unexpected and then clamped to the outermost level, so
        // linking still happens.
        if (depth1 < 0)
        {
            Diagnostics.unexpected();
            depth1 = 0;
        }
        doc.getIterator(depth1).addLinked(eoln);
    }

    /**
     * Lays out a shape and then opens it as a container for the content that follows.
     */
    void layoutShape(DocIterator doc, LayoutContext2 layout, ElementShape shape)
             throws IOException, DataSourceException, TagException, OutputLimitationException
    {
        // Shapes within a group are positioned by their offsets inside the group.
        if (shape.getParent() instanceof ElementGroupShape)
        {
            // Children of a group use their offsets inside the group, converted from EMU to twips.
            // Frames 10 and 21 make layoutBlock measure them from the cursor's line start and
            // vertical position.
            shape.left = LengthUnits.emuToTwips((float)shape.getOffsetX());
            shape.top = LengthUnits.emuToTwips((float)shape.getOffsetY());
            shape.posX = new RelativeTo((byte) 10);
            shape.posY = new ReferenceFrame((byte) 21);
        }

        layoutBlock(doc, layout, shape);

        // The shape stays on the element stack until endShape pops it. Its content starts at the
        // shape's top, the limit is set to the shape's bottom, and the paragraph and cursor state
        // is cleared so the content starts fresh inside the shape.
        layout.current.elementStack.push(shape);
        layout.current.sectionX = shape.getY();
        layout.layoutParagraph(false);
        layout.current.limit = layout.current.sectionX + shape.getEndIndex();
        layout.current.headPara = null;
        layout.current.lastChar = null;
        layout.current.reset();
    }

    /**
     * Closes the shape opened by layoutShape.
     */
    void endShape(LayoutCursor layout, ElementShapeEnd shapeEnd)
    {
        ElementShape shape = (ElementShape)shapeEnd.getEndElement();

        // A shape holding a text box takes the text box's final width and height, which endTextbox
        // may have changed through auto-fit.
        ElementTextbox textbox = shape.getTextbox();
        if (textbox != null)
            shape.setExtent(new Dimensions(textbox.getExtent().getWidth(), textbox.getExtent().getHeight()));

        // For an inline shape, the cursor continues just past the shape's right edge.
        if (shape.getWrap().getType() == 105)
            layout.curPos = shape.getX() + shape.getStartIndex();

        layout.elementStack.pop();
    }

    /**
     * Each call with a status other than 1 adds the element to pending, whatever the phase.
     */
    void placeAbsolute(DocIterator doc,
                               LayoutContext2 layout,
                               ElementAbsPosition ea)
    {
        if (ea.getStatus() == 1)
            return;

        pending.add(ea);

        switch (phase)
        {
            case 0:
                // In phase 0 floats take effect at once. A float whose top is at or above the
                // cursor means the text already laid out may overlap it, so isChanged will ask for
                // another pass.
                active.add(ea);

                // float starts at or above the cursor: another pass is needed
                if (ea.getY() <= layout.current.sectionX)
                    hasOverflow = true;

                break;

            // In phases 1 and 2, nothing more happens if the cursor fits its width or the float
            // was already in effect. Otherwise the float is marked 1 and the cursor is reset to
            // its limit. Phases beyond 2 do only the pending add.
            case 1:
            case 2:
                if (layout.current.fitsWidth
                    || active.contains(ea))
                    break;

                ea.setStatus((byte) 1);

                layout.current.resetToLimit();

                IElementBody body = doc.currentIterator().getBody();
                // The enclosing body is marked 1 once, unless it already has status 1. If the
                // iterator is at its end with no body, the current row is marked 1 instead. Any
                // other case is reported as unexpected.
                if (body != null
                    && ((Element)body).getStatus() != 1)
                {
                    ((Element)body).setStatus((byte) 1);
                    ListBody list = body.getListBody();
                    for (ListIterator<Element> it =
                         list.listIterator(list.size());
                         it.hasPrevious(); )
                    {
                        // Walking backwards from the end, every element up to and including the
                        // last end-of-line element gets status 1. Finding that element turns the
                        // body's status into 2. With no end-of-line element, every element and the
                        // body keep status 1.
                        Element next = it.previous();
                        next.setStatus((byte) 1);
                        if (next instanceof ElementEoln)
                        {
                            ((Element)body).setStatus((byte) 2);
                            break;
                        }
                    }
                }
                else if (doc.currentAtEnd())
                     doc.currentRow().setStatus((byte) 1);
                else
                {
                    Diagnostics.unexpected();
                }
        }
    }

    /**
     * Sizes a picture before handing it to layoutBlock.
     */
    void layoutPict(DocIterator doc,
                            LayoutContext2 layout,
                            ElementPict ep, boolean tight)
             throws IOException, DataSourceException, TagException, OutputLimitationException
    {
        // The available height is measured once and used for both scalings below.
        int maxHeight = availableHeight(layout);

        // "fill-width" pictures are scaled to the line width here because createPict leaves that
        // size alone.
        if (ep.getTag() != null && ep.getTag().containsAttribute("image-size"))
        {
            if (ep.getTag().getAttribute("image-size").equals("fill-width"))
            {
                int maxWidth = availableWidth(layout, tight);
                scalePict(ep, maxWidth, maxHeight);
            }
        }
        // Inside a table a picture is only ever scaled down. The check sees the width after any
        // fill-width scaling above.
        if(ep.isInTable())
        {
            int maxWidth = availableWidth(layout, tight);
            if(ep.getStartIndex() > maxWidth)
                scalePict(ep, maxWidth, maxHeight);
        }
        layoutBlock(doc, layout, ep);
    }

    /** Provide a good guess to available width */
    private static int availableWidth(LayoutContext2 layout, boolean tight)
    {
        // The compound assignment truncates the float product to an int. Example: 1000 becomes
        // 900, and 1005 becomes 904 (from 904.5).
        int width = layout.current.endPos - layout.current.curPos;
        if (tight) width *= 0.9f;
        return width;
    }

    /** Provide a good guess to available height */
    private static int availableHeight(LayoutContext2 layout)
    {
        // This is negative when the cursor is already past its limit.
        return layout.current.limit - layout.current.sectionX;
    }


    /** Resize picture to lesser of bounds */
    public static void scalePict(ElementPict ep, int maxWidth, int maxHeight)
    {
        // The picture first fills the width, with height following the aspect ratio through
        // integer division. If that is too tall, height is capped and width recomputed. Example:
        // XExt 400, YExt 300, maxWidth 8000 and maxHeight 3000 give 6000, which is over the cap,
        // so the result is 4000 by 3000. An XExt of 0 throws ArithmeticException.
        int width = maxWidth;
        int height = ep.getYExt() * width / ep.getXExt();

        if (height > maxHeight)
        {
            width = ep.getXExt() * maxHeight / ep.getYExt();
            height = maxHeight;
        }

        // keep both sides at least 1
        width = Math.max(width, 1);
        height = Math.max(height, 1);

        ep.setExtent(new Dimensions(width, height));
    }

    /**
     * Lays out a drawing as a picture.
     */
    void layoutDrawing(DocIterator doc,
                               LayoutContext2 layout,
                               ElementDrawing drawing)
             throws IOException, DataSourceException, TagException, OutputLimitationException
    {
        // ProcessOpenXmlAPI reports skip the conversion, leaving the drawing element as it is.
        if (context.getReport() instanceof ProcessOpenXmlAPI)
            return;

        ElementPict pict = loadDrawingPict(drawing);
        if (pict == null)
            return;

        // The picture replaces the drawing in the document before layout, so later passes see the
        // picture rather than the drawing.
        doc.replaceCurrent(pict);

        layoutBlock(doc, layout, pict);
    }

    /**
     * Renders a chart to an image and lays that image out in place of the chart.
     */
    void layoutChart(DocIterator doc,
                             LayoutContext2 layout,
                             ElementChartNative chart)
            throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException
    {
        if (context.getReport() instanceof ProcessOpenXmlAPI)
            return;

        // Amount of space allocated for the chart
        int maxWidthTwips = chart.getStartIndex();
        int maxHeightTwips = chart.getEndIndex();
        Locale l;

        // An unset width comes from the row: half its width in a header or footer, or the table
        // width less the cell margins elsewhere. Away from the iterator's end it stays unset.
        // Either way it is raised to at least 5760. Example: a 9000-wide header row gives 4500,
        // which is raised to 5760.
        if (maxWidthTwips <= 0)
        {
            if(doc.currentAtEnd())
                if(context.getHeader().isHeaderFooter()) // header/footer: half the row width
                    maxWidthTwips = doc.currentRow().getFormat().getSize().getTotalWidth()/2;
                else // main body: width of the parent table less its cell margins
                {
                    maxWidthTwips = doc.currentCell().getTableFormat().getSize().getTotalWidth()
                            - doc.currentTable().getProperties().getCellMargins().getLeft()
                            - doc.currentTable().getProperties().getCellMargins().getRight();
                }

            maxWidthTwips = Math.max(maxWidthTwips, 5760);
        }

        // An unset height is the absolute row height less the cell margins, but never below three
        // quarters of the width. Away from the end it is just three quarters of the width.
        // Example: a width of 5760 gives 4320.
        if(maxHeightTwips <= 0)
        {
          if(doc.currentAtEnd())
          {
              int maxRowHeight = java.lang.Math.abs(doc.currentRow().getFormat().getHeight());

              maxHeightTwips = maxRowHeight - doc.currentTable().getProperties().getCellMargins().getTop()
                      - doc.currentTable().getProperties().getCellMargins().getBottom();
              int minChartHeight = maxWidthTwips * 3 / 4; // Ratio 4:3
              // Is the row height less than the minimum chart height which is proportionate to the width
              maxHeightTwips = java.lang.Math.max( maxHeightTwips,  minChartHeight);
          }
          else
              maxHeightTwips = maxWidthTwips * 3 / 4; // Ratio 4:3
        }

        // The report's locale takes precedence. Without a report, the document's locale info is
        // used.
        if(this.context.getReport() != null)
            l = this.context.getReport().getLocale();
        else
            l = this.context.getHeader().getDocument().getLocaleInfo().getLocale();

        // Without a report the render type is 1, which createPict handles as a bitmap. Types 10
        // and 11 make createPict read SVG or raw bytes instead.
        int renderType = this.context.getReport() != null ? this.context.getReport().getChartRenderType() : 1;

        InputStream chartImage = ProcessReport.getChartProvider().createChart( chart,
                                                                chart.getChartData(),
                                                                maxWidthTwips,
                                                                maxHeightTwips,
                                                                l,
                                                                this.context.getHeader().getChartSettings(),
                                                                renderType,
                                                                this.context.getHeader());
        // The chart's size is passed as the default extent. createPict has no tag here, so that
        // extent is used directly, with each side at least 1.
        ElementPict pict = createPict(chartImage, null, maxWidthTwips, maxHeightTwips, renderType);

        // Keep track of what chart image came from.
        pict.setChartSource(chart);

        doc.replaceCurrent(pict);
        layoutBlock(doc, layout, pict);
    }

    /**
     * Converts a drawing into a picture, or returns null when the drawing yields no stream.
     */
    private ElementPict loadDrawingPict(ElementDrawing drawing)
             throws IOException, DataSourceException
    {
        InputStream in = drawing.toInputStream(context.getHeader());
        if (in == null)
            return null;

        // With no tag, the picture's extent is taken from the zero defaults, and each side is
        // clamped to 1.
        ElementPict pict = createPict(in, null, 0, 0, 1);
        if (drawing.isAbsolute())
        {
            // An absolutely positioned drawing keeps its wrap style. Frames 10 and 20 are the
            // values createPict uses for "column" and "para".
            pict.msoWrap = new TextWrapping(drawing.getWrapStyle());
            pict.posX = new RelativeTo((byte) 10);
            pict.posY = new ReferenceFrame((byte) 20);
        }

        // The z index and the left and top offsets are copied whether or not the drawing is
        // absolute.
        pict.getZIndex2().setValue(drawing.getZIndex());

        pict.left = drawing.getLeft();
        pict.top = drawing.getTop();

        return pict;
    }

    /**
     * Builds a locked picture from an image stream, optionally sized and positioned by a tag's
     * attributes.
     */
    private ElementPict createPict(InputStream image, BaseTag tag, int defaultWidth, int defaultHeight, int type)
            throws DataSourceException, IOException
    {

        byte[] imageData = null;
        // The stream is read up front only for bitmap types, because the SVG and raw cases read
        // the stream themselves.
        if (type != 10 && type != 11)
            imageData = IoUtils.readAll(image);

        ElementPict ep;
        Map attr = null;
        boolean set = false;
        // A tag already holding a picture is copied. attr stays null and set stays false, so the
        // copy keeps its extent and none of the attribute handling below applies.
        if (tag != null && tag.getData() instanceof ElementPict)
        {
            ep = new ElementPict((ElementPict)tag.getData());
            ep.setTag(tag);
            ep.setTagged(true);
        }
        else
        {
            ep = new ElementPict();
            if (tag != null)
                attr = tag.getAttributes();
            set = true;
        }
        ep.setExplicit(true);

        int dpiX = this.defaultDpi;
        int dpiY = this.defaultDpi;

        switch (type)
        {
            case 10 : // svg
                try
                {
                    // A parse failure surfaces as a runtime exception with the XML error attached.
                    ep.setXmlNode(XmlDocument.parse(image));
                }
                catch (TinyException e)
                {
                    throw new EvsavoRuntimeException("Error in SVG for chart", e);
                }
                break;

            case 11:
                byte[] buff = new byte[image.available()];
                image.read(buff);
                ep.setData(buff);
                break;

            default : // bitmap
                try
                {
                    // The bitmap header supplies the pixel size and resolution. The bytes are
                    // registered with the header, which returns the reference id kept on the
                    // picture. A reported DPI of -1 falls back to defaultDpi.
                    ImageInfo ii = ImageHandler.readBitmapHeader(imageData, type, this.defaultDpi, this.defaultDpi);

                    // register the image data and keep its rId
                    ep.setRId(this.context.getHeader().addImage(null, ii.getFormat(), imageData));

                    ep.setXExt(ii.getSizeX());
                    ep.setYExt(ii.getSizeY());
                    dpiX = ii.getDpiX() == -1 ? this.defaultDpi : ii.getDpiX();
                    dpiY = ii.getDpiY() == -1 ? this.defaultDpi : ii.getDpiY();
                }
                catch (Exception e)
                {
                    // Any failure while reading the header or registering the image becomes a
                    // DataSourceException with code 6, carrying the tag's text when there is a
                    // tag.
                    throw new DataSourceException("ReadBitmapHeader error", tag != null ? tag.safeToText() : null, e,
                                6);
                }
                break;
        }

        // Each picture gets the next id from the header and is locked.
        ep.setId(this.context.getHeader().nextId());

        ep.setLocked(true);

        if (set)
        {
            // The width and height attributes are parsed as integers and clamped to at least 1.
            // When an attribute is missing, the matching default is clamped instead. A non-numeric
            // value throws NumberFormatException.
            if (attr != null && attr.containsKey("width"))
                ep.setExtent(new Dimensions(Math.max(Integer.parseInt((String) attr.get("width")), 1), ep.getExtent().getHeight()));
            else
                ep.setExtent(new Dimensions(Math.max(defaultWidth, 1), ep.getExtent().getHeight()));

            if (attr != null && attr.containsKey("height"))
                ep.setExtent(new Dimensions(ep.getExtent().getWidth(), Math.max(Integer.parseInt((String) attr.get("height")), 1)));
            else
                ep.setExtent(new Dimensions(ep.getExtent().getWidth(), Math.max(defaultHeight, 1)));
        }
        if (attr != null)
        {
            // A missing size mode or "specified" keeps the extent set above.
            String s = (String) attr.get("image-size");
            if (s != null && !s.equals("specified"))
                if (s.equals("specified-width"))
                {
                    // "specified-width" keeps the width and derives the height from the pixel
                    // aspect ratio. Example: 800 by 600 pixels at width 4000 gives height 3000.
                    int h = ep.getYExt() * ep.getStartIndex() / ep.getXExt();
                    ep.setExtent(new Dimensions(ep.getExtent().getWidth(), Math.max(h, 1)));
                }
                else if (s.equals("specified-height"))
                {
                    // "specified-height" is reported as unexpected but still derives the width
                    // from the height and the pixel aspect ratio.
                    Diagnostics.unexpected();
                    int rightStop = ep.getXExt() * ep.getEndIndex() / ep.getYExt();
                    ep.setExtent(new Dimensions(Math.max(rightStop, 1), ep.getExtent().getHeight()));
                }
                else if (s.equals("fill-width"))
                {
                    // see: layoutPict for logic
                }
                else
                {
                    // Any other mode uses the natural size, at 1440 twips per inch. Example: 960
                    // pixels at 96 dpi gives 14400 twips.
                    int w = Math.max(ep.getXExt() * 1440 / dpiX, 1);
                    int h = Math.max(ep.getYExt() * 1440 / dpiY, 1);

                    ep.setExtent(new Dimensions(w, h));
                }

            // FRONT and BEHIND both use wrap type 110, which layoutBlock never registers as a
            // float, so text does not flow around them. They differ only in z index, 1 or -1.
            // SQUARE uses wrap type 115. Unknown values leave the wrap unchanged.
            if (attr.containsKey("wrap"))
            {
                if (attr.get("wrap").equals("FRONT"))
                {
                    ep.getZIndex2().setValue(1);
                    ep.msoWrap = new TextWrapping((byte) 110);
                }
                else if (attr.get("wrap").equals("BEHIND"))
                {
                    ep.getZIndex2().setValue(-1);
                    ep.msoWrap = new TextWrapping((byte) 110);
                }
                else if (attr.get("wrap").equals("SQUARE"))
                {
                    ep.msoWrap = new TextWrapping((byte) 115);
                }
            }
            if (attr.containsKey("horz-align"))
            {
                // Unrecognised alignment strings leave the previous value in place.
                String ha = (String) attr.get("horz-align");
                if (ha.equals("left"))
                    ep.horzAlign = new HorzAlignProperty('l');
                else if (ha.equals("center"))
                    ep.horzAlign = new HorzAlignProperty('c');
                else if (ha.equals("right"))
                    ep.horzAlign = new HorzAlignProperty('r');
            }
            if (attr.containsKey("vert-align"))
            {
                String va = (String) attr.get("vert-align");
                if (va.equals("top"))
                    ep.vertAlign = new VertAlignProperty('t');
                else if (va.equals("center"))
                    ep.vertAlign = new VertAlignProperty('c');
                else if (va.equals("bottom"))
                    ep.vertAlign = new VertAlignProperty('b');
            }
            if (attr.containsKey("horz-position"))
            {
                // "column", "inline", "margin" and "page" map to the horizontal frame codes that
                // layoutBlock reads. Any other string keeps the previous frame.
                String hp = (String) attr.get("horz-position");
                if (hp.equals("column"))
                    ep.posX = new RelativeTo((byte) 10);
                else if (hp.equals("inline"))
                    ep.posX = new RelativeTo((byte) 0);
                else if (hp.equals("margin"))
                    ep.posX = new RelativeTo((byte) 1);
                else if (hp.equals("page"))
                    ep.posX = new RelativeTo((byte) 2);
            }
            if (attr.containsKey("vert-position"))
            {
                // "line" and "para" map to frames 21 and 20, which layoutBlock measures from the
                // cursor's vertical position. Any other string keeps the previous frame.
                String vp = (String) attr.get("vert-position");
                if (vp.equals("inline"))
                    ep.posY = new ReferenceFrame((byte) 0);
                else if (vp.equals("line"))
                    ep.posY = new ReferenceFrame((byte) 21);
                else if (vp.equals("margin"))
                    ep.posY = new ReferenceFrame((byte) 1);
                else if (vp.equals("page"))
                    ep.posY = new ReferenceFrame((byte) 2);
                else if (vp.equals("para"))
                    ep.posY = new ReferenceFrame((byte) 20);
            }
        }
        return ep;
    }

    /**
     * Lays out a text box and then opens it as a container for its content.
     */
    void layoutTextbox(DocIterator doc, LayoutContext2 layout, ElementTextbox tb)
            throws IOException, DataSourceException, TagException, OutputLimitationException
    {
        // Attach textbox to shape.
        if (tb.getParent() instanceof ElementShape)
        {
            // A text box inside a shape gets zero offsets and frames 10 and 21, so layoutBlock
            // puts it at the cursor, which layoutShape has already moved to the shape's top.
            tb.left = 0;
            tb.top = 0;
            tb.posX = new RelativeTo((byte) 10);
            tb.posY = new ReferenceFrame((byte) 21);
        }
        if (tb.getOutline().getValue() == 1)
            // swapped back in endTextbox
            tb.setExtent(new Dimensions(tb.getExtent().getHeight(), tb.getExtent().getWidth()));

        layoutBlock(doc, layout, tb);

        // The tail paragraph's bounds are widened to at least the text box's width.
        if(layout.current.tailPara != null)
          layout.current.tailPara.getBounds().width = Math.max(layout.current.tailPara.getBounds().width, tb.getStartIndex());

        layout.current.elementStack.push(tb);
        // The content starts below the top inset. An auto-fit box gets no limit, so its content is
        // never cut off and endTextbox sizes the box to fit. Otherwise the limit is the content
        // start plus the box height.
        layout.current.sectionX = tb.getY() + tb.getInsets().getTop();
        layout.layoutParagraph(false);
        
        if(tb.getAutoFit().getValue())
          layout.current.limit = Integer.MAX_VALUE;
        else
          layout.current.limit = layout.current.sectionX + tb.getEndIndex();
        layout.current.headPara = null;
        layout.current.lastChar = null;
        layout.current.reset();
    }

    /**
     * Closes the text box opened by layoutTextbox and settles its size, its overflow, its vertical
     * alignment and any rotation.
     */
    void endTextbox(DocumentLayout docLayout,
                            DocIterator doc,
                            LayoutCursor endLayout,
                            ElementTextboxEnd tbe)
            throws IOException, DataSourceException, TagException, OutputLimitationException
    {
        ElementTextbox textbox = tbe.getTextbox();

        if(textbox.getAutoFit().getValue())
        {
            // fit the box tightly around its content
            RectangleInt rect = textbox.getContentBounds();
            // A content height of 0 leaves the extent as it was. Example: content 2000 high,
            // insets 72 each, no padding and a border width of 10 give a height of 2000 + 144 + 20
            // = 2164.
            if(rect.height != 0)
            {
                EdgeProperty insets = textbox.getInsets();
                EdgeProperty padding = textbox.getPadding();
                Border border = textbox.getBorder();
                
                int h = rect.height + insets.getTop() + insets.getBottom() + padding.getTop() + padding.getBottom() + border.getWidth() * 2;
                textbox.setExtent(new Dimensions(textbox.getExtent().getWidth(),h));
            }
        }
        else if(textbox.getPrev2() != null)
        {
            ListBody list = textbox.getListBody();
            // moveFrom ends up just past the leading run of status 3 elements. It is 0 when the
            // first element has another status, and the list size when all of them have status 3,
            // in which case nothing is moved.
            int moveFrom = 0;
            for(ListIterator<Element> it = list.listIterator();it.hasNext();)
            {
                Element e = it.next();
                if(e.getStatus() != 3)
                    break;
                moveFrom = it.nextIndex();
            }

            if(moveFrom < list.size())
            {
                // The first element that is not status 3 is split and then removed. Everything
                // after it is moved into the linked box's list, which is emptied first.
                PageSplitter.SplitResult result = PageSplitter.splitElement((Element) list.get(moveFrom), 7);

                list.removeAt(moveFrom);
                ListBody overflowList = textbox.getPrev2().getListBody();
                overflowList.clear();

                if(list.size() > moveFrom)
                {
                    overflowList.addAll(list.subList(moveFrom, list.size()));
                    list.removeRange(moveFrom, list.size());
                }

                // Parts of the split before the first break stay at the end of this box. The
                // remaining parts, with breaks dropped, are inserted at the front of the overflow
                // list in their original order, ahead of the moved elements.
                int i = 0;
                while (i < result.elements.size() && !(result.elements.get(i) instanceof ElementBreak))
                {
                    list.addLinked(result.elements.get(i++));
                }
                int f = 0;
                while (i < result.elements.size())
                {
                    Element e = result.elements.get(i++);
                    if (!(e instanceof ElementBreak))
                        overflowList.insertLinked(f++ ,e);
                }
                overflowList.normalize();
            }
        }
        else
            textbox.setLinked(endLayout.sectionX > textbox.getY() + textbox.getEndIndex() - textbox.getInsets().getBottom());

        // For an inline text box, the cursor continues just past its right edge.
        if (textbox.getWrap().getType() == 105)
            endLayout.curPos = textbox.getX() + textbox.getStartIndex();

        alignTextbox(textbox, docLayout);

        if (textbox.getOutline().getValue() == 1)
        {
            // The rectangle is taken while width and height are still swapped, and clip keeps that
            // geometry for the rotation. The extent is then swapped back and the content laid out
            // again. A TemplateParseException is printed and the rotation still runs.
            RectangleInt rectangle = new RectangleInt(textbox.getX(), textbox.getY(), textbox.getStartIndex(), textbox.getEndIndex());
            RectangleInt clip = new RectangleInt(rectangle);

            textbox.setExtent(new Dimensions(rectangle.getHeight(), rectangle.getWidth()));
            try
            {
                docLayout.layoutTextboxes(textbox.getListBody(), rectangle);
            }
            catch (TemplateParseException e)
            {
                e.printStackTrace();
            }
            rotateTextbox(endLayout, textbox, clip, textbox.getRotation().getValue());
        }

        endLayout.elementStack.pop();
    }

    /**
     * Vertically aligns text box content. Shape value 1 centres it, 2 puts it at the bottom, and
     * any other value leaves the content where layout put it.
     */
    private void alignTextbox(ElementTextbox textbox, DocumentLayout docLayout) throws IOException, OutputLimitationException, DataSourceException, TagException
    {
        switch (textbox.getShape().getValue())
        {
            case 1: // center
            {
                int measuredHeight = measureTextHeight(textbox);
                // Example for centring: box y 1000, insets 72 each and height 3000 give a
                // container from 1072 that is 2856 high. Content 1000 high is placed at 1072 +
                // 1428 - 500 = 2000. A measured height of 0 leaves the content in place.
                if(measuredHeight != 0)
                {
                    int containerY = textbox.getY() + textbox.getInsets().getTop();
                    int containerHeight = textbox.getEndIndex() - textbox.getInsets().getTop() - textbox.getInsets().getBottom();
                    int placeY = containerY + containerHeight / 2 - measuredHeight / 2;
                    placeTextboxContent(textbox, docLayout, placeY, measuredHeight);
                }
                break;
            }
            case 2: // bottom
            {
                int measuredHeight = measureTextHeight(textbox);
                if(measuredHeight != 0)
                {
                    int placeY = textbox.getY() + textbox.getEndIndex() - textbox.getInsets().getBottom() - measuredHeight;
                    placeTextboxContent(textbox, docLayout, placeY, measuredHeight);
                }
                break;
            }
        }
    }

    /**
     * Relays the text box's content inside a rectangle at placeY with the box's inner width.
     */
    private void placeTextboxContent(ElementTextbox textbox, DocumentLayout docLayout, int placeY, int height)
            throws IOException, OutputLimitationException, DataSourceException, TagException
    {
        try
        {
            EdgeProperty insets = textbox.getInsets();
            int placeX = textbox.getX() + insets.getLeft();
            int placeWidth = textbox.getExtent().getWidth() - insets.getLeft() - insets.getRight();
            RectangleInt rectangle = new RectangleInt(placeX, placeY, placeWidth, height);
            docLayout.layoutBody(textbox.getListBody(), rectangle);
        }
        catch (TemplateParseException e)
        {
            // A TemplateParseException is printed and the content keeps its earlier layout.
            e.printStackTrace();
        }
    }

    /**
     * Only paragraphs count. If any paragraph extends past the box's bottom, 0 is returned and the
     * callers leave the alignment alone.
     */
    private int measureTextHeight(ElementTextbox textbox)
    {
        int bottom = textbox.getY() + textbox.getEndIndex();
        List<Element> toMeasure = new ArrayList<Element>();
        for (Iterator it = textbox.getListBody().iterator(); it.hasNext(); )
        {
            Element element = (Element) it.next();
            if (!(element instanceof ElementPara))
                continue;

            ElementPara para = (ElementPara)element;
            if (para.getBounds().getY() + para.getBounds().getHeight() > bottom)
                return 0;
            toMeasure.add(element);
        }

        // Summing the gaps between consecutive paragraph tops and adding the last paragraph's
        // height gives last bottom minus first top. Example: tops 1000, 1300 and 1600 with a last
        // height of 250 give 300 + 300 + 250 = 850. A paragraph whose top is 0 is treated as
        // having no predecessor.
        int result = 0;
        int offset = 0;
        int prevY = 0;
        for (Element element: toMeasure)
        {
            if (!(element instanceof ElementPara))
                continue;
            ElementPara para = (ElementPara)element;
            int y = para.getBounds().getY();
            if (prevY > 0)
                result += y - prevY;
            prevY = y;
            offset = para.getBounds().getHeight();
        }
        result += offset;
        return result;
    }

    /**
     * Rotates a text box's laid-out content by the given angle in degrees, in place.
     */
    private static void rotateTextbox(LayoutCursor l, ElementTextbox textbox, RectangleInt clip, double rotation)
    {
        // The matrix is applied in row-vector form: x' = x*cos - y*sin + dx and y' = x*sin + y*cos
        // + dy.
        float[][] coef = new float[3][3];

        //   [cosZ     sinZ]
        //   [-sinZ     cosZ]
        //   [ dx      dy ]
        coef[0][2] = coef[1][2] = 0;
        coef[2][2] = 1;
        int iX = clip.x;
        int iY = clip.y;
        double z = Math.toRadians(rotation);
        coef[0][0] = (float)Math.cos(z);
        coef[0][1] = (float)Math.sin(z);
        coef[1][0] = -coef[0][1];
        coef[1][1] = coef[0][0];
        // height is the measured content height plus the top inset. Shape values 1 and 2 use it to
        // centre or bottom-align the rotated content.
        int height = textbox.getListBody().measure(null, 0, true).height + textbox.getInsets().getTop();
        if (rotation == 90)
        {
            // At 90 degrees, x' = -y + dx and y' = x + dy, so the clip's corner (x, y) lands at (x
            // + offset, y). With shape value 0 the offset is the clip height, with 1 it is half
            // the clip height plus half the content height, and with 2 it is the content height.
            coef[2][0] = iY + iX;
            switch (textbox.getShape().getValue())
            {
                case 0:
                    coef[2][0] += clip.height;
                    break;

                case 1:
                    coef[2][0] += (clip.height / 2 + height / 2);
                    break;

                case 2:
                    coef[2][0] += height;
                    break;
            }
            coef[2][1] = - iX + iY;
        }
        else
        {
            // At 270 degrees the sine is -1, and the clip's corner (x, y) lands at (x + offset, y
            // + clip.width). The offset is 0 for top alignment, and the gap centres or
            // bottom-aligns the content otherwise.
            coef[2][0] = - iY + iX;
            switch (textbox.getShape().getValue())
            {
                case 1:
                    coef[2][0] += (clip.height / 2 - height / 2);
                    break;

                case 2:
                    coef[2][0] += (clip.height - height);
                    break;
            }
            coef[2][1] = iX + iY + clip.width;
        }

        // apply matrix to page.
        transformBody(coef, textbox.getListBody());
    }

    /**
     * Positioned elements are moved as points. For paragraphs only the far corner is transformed,
     * and width and height are reset relative to the unchanged origin, so they can come out
     * negative. Nested bodies are handled recursively.
     */
    private static void transformBody(float[][] coef, ListBody list)
    {
        for (Iterator it = list.iterator(); it.hasNext(); )
        {
            Element element = (Element) it.next();
            if (element instanceof ElementPosition)
            {
                ElementPosition ep = (ElementPosition)element;
                int x = ep.getX();
                int y = ep.getY();
                ep.setX(Math.round(coef[0][0]*x + coef[1][0]*y + coef[2][0]));
                ep.setY(Math.round(coef[0][1]*x + coef[1][1]*y + coef[2][1]));
            }
            else if (element instanceof ElementPara)
            {
                RectangleInt b = ((ElementPara)element).getBounds();
                int iiMaxX = b.x + b.width;
                int iiMaxY = b.y + b.height;
                b.width = Math.round(coef[0][0]*iiMaxX + coef[1][0]*iiMaxY + coef[2][0]) - b.x;
                b.height = Math.round(coef[0][1]*iiMaxX + coef[1][1]*iiMaxY + coef[2][1]) - b.y;
            }
            if (element instanceof IElementBody)
                transformBody(coef, ((IElementBody)element).getListBody());
        }
    }
    
    /**
     * Lays out a group shape and then opens it as a container, like layoutShape but without the
     * group-offset conversion. endGroup must pop it.
     */
    public void layoutGroup(DocIterator doc, LayoutContext2 layout, ElementGroupShape shape) throws OutputLimitationException, DataSourceException, TagException, IOException
    {
        layoutBlock(doc, layout, shape);

        layout.current.elementStack.push(shape);
        layout.current.sectionX = shape.getY();
        layout.layoutParagraph(false);
        layout.current.limit = layout.current.sectionX + shape.getEndIndex();
        layout.current.headPara = null;
        layout.current.lastChar = null;
        layout.current.reset();
    }

    /**
     * Closes the group opened by layoutGroup. An inline group moves the cursor just past its right
     * edge.
     */
    public void endGroup(LayoutCursor l, ElementGroupShapeEnd ege)
    {
        ElementGroupShape shape = (ElementGroupShape)ege.getEndElement();

        if (shape.getWrap().getType() == 105)
            l.curPos = shape.getX() + shape.getStartIndex();

        l.elementStack.pop();
    }

    private ArrayList<ElementAbsPosition>
        pending, // floats placed in this pass
        active, // floats in effect for this pass
        saved;  // floats placed in the previous pass

    /**
     * Set only by placeAbsolute in phase 0, and cleared by startPass, rollback and reset.
     */
    private boolean hasOverflow;

    /**
     * 0 after construction or reset, and raised by one on each startPass.
     */
    private int phase;

    /** Owning layout context */
    private LayoutContext context;

    /**
     * Used as the resolution for a bitmap whose header reports -1, and for the natural-size
     * calculation in twips.
     */
    private int defaultDpi = 96;
}
