/*
 * Places floating content (pictures, rendered drawings, native charts and text boxes) into the
 * current flow and keeps count of the absolutely or relatively positioned elements gathered in
 * each layout pass. positionPicture, positionDrawing and positionChart all turn their input into
 * an ElementPict, the last two through createPicture, and then call positionBlock. positionBlock
 * either sets an anchored position and registers the element through positionAbsolute, or places
 * the block inline and moves the flow's current line. Pass state lives in three lists and a
 * counter: hasPendingChanges reports whether another pass is needed, advancePass moves the
 * gathered elements into the laid-out set, and rollbackPass restores the set saved by the last
 * advance. positionTextbox opens a nested flow inside a box, and finishTextbox must follow once
 * its text is laid out, to size the box or move overflow into the linked box.
 */
package layout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtils;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.ProcessOpenXmlAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Positioned elements move between three lists: positionAbsolute appends to pending (and also to
 * laidOut in pass 0), advancePass copies pending into both previousPass and laidOut, and
 * rollbackPass copies previousPass back into laidOut.
 */
public class FloatLayout {
    // absolutely/relatively positioned elements gathered in the current pass.
    private ArrayList pending;

    // absolutely/relatively positioned elements laid out so far.
    private ArrayList laidOut;

    // elements gathered in the previous pass. Empty for the first pass.
    private ArrayList previousPass;

    private ReportContext reportContext;

    /**
     * Used when an image header gives no DPI (-1) and passed to ImageHandler.readBitmapHeader; it
     * can be replaced by the "default.image.dpi" property.
     */
    private int defaultDpi = 96;

    /**
     * Pass counter: only advancePass raises it and only reset sets it back to 0; rollbackPass
     * leaves it unchanged.
     */
    private int state;
    /**
     * Set only in pass 0, when a registered element's yPos is at or above the flow's current y;
     * advancePass, rollbackPass and reset clear it.
     */
    private boolean anchoredAbove;

    /**
     * Creates the layout for the given report context.
     */
    public FloatLayout(ReportContext reportContext) {
        this.reportContext = reportContext;
        pending = new ArrayList();
        laidOut = new ArrayList();
        previousPass = new ArrayList();

        // A non-numeric property value makes Integer.parseInt throw NumberFormatException out of
        // the constructor; a null or empty value keeps 96.
        String v = EvsavoReports.getProperty("default.image.dpi");
        if ((v != null) && (v.length() > 0))
            defaultDpi = Integer.parseInt(v);
    }

    /**
     * Get the current pass. 0 = first pass. If after
     * the first pass we need a second pass, this will be 1.
     */
    public int getState() {
        return state;
    }

    /**
     * Return true if there are changes pending. Whether or not there are pending
     * changes depends on the pass. In the first pass (pass 0) there is a change
     * pending if anything was anchored above the current line. In pass 1 there
     * is a change pending if the number of gathered elements changed.
     * <p/>
     * Always false for pass >= 2.
     */
    public boolean hasPendingChanges() {
        // In pass 1 only the counts are compared, so a different set of elements of the same size
        // reports no change; for example 3 elements saved and 4 gathered gives true.
        switch (state) {
            case 0:
                return anchoredAbove;
            case 1:
                return pending.size() != previousPass.size();
            default:
                return false;
        }
    }

    /**
     * Get the absolute/relative positioned elements that have been laid out so
     * far.
     */
    public ArrayList getLaidOut() {
        return laidOut;
    }

    /**
     * Advance to the next pass. We do this after doing our first pass, as an
     * example.
     */
    public void advancePass() {
        // previousPass and laidOut are both refilled from pending before pending is emptied, so in
        // the next pass positionAbsolute's laidOut.contains check tests against exactly what this
        // pass gathered.
        state++;
        anchoredAbove = false;
        previousPass.clear();
        previousPass.addAll(pending);
        laidOut.clear();
        laidOut.addAll(pending);
        pending.clear();
    }

    /**
     * Roll back one pass. This is very simple as the previous lay out is saved.
     */
    public void rollbackPass() {
        // Does not change state, so the pass number stays the same; laidOut goes back to what the
        // last advancePass saved and everything gathered since is dropped.
        anchoredAbove = false;
        laidOut.clear();
        laidOut.addAll(previousPass);
        pending.clear();
    }

    /**
     * Reset back to our beginning state so all items can be laid out again.
     */
    public void reset() {
        state = 0;
        anchoredAbove = false;
        pending.clear();
        laidOut.clear();
        previousPass.clear();
    }

    /**
     * Advance xPos, yPos to a good starting point for an absolutely positioned
     * block.
     */
    void positionBlock(ElementCursor cursor, LayoutContext layout, ElementBlock b)
            throws IOException, DataSourceException, TagException,
            OutputLimitationException {
        int x;
        int y;
        int rangeX;
        int rangeY;

        // Wrap value 105 takes the inline path further down. Any other wrap has an anchored
        // position, and in every pass after 0 that position is reused from yPos; only the status
        // is recomputed before the element is registered.
        if (b.getWrap().getValue() != 105) {
            if (state > 0) {
                y = b.getYPos();
                // Status 4 if the flow may not break or the block's bottom (yPos plus height) fits
                // on the page, otherwise status 1.
                b.setStatus((layout.flow.noBreak || layout.flow.fitsOnPage(y+b.getHeight().getValue(), cursor.totalBottomSpacing())) ? (byte) 4 : (byte) 1);
                // Wrap 110 (what the FRONT and BEHIND tag values set) returns without
                // positionAbsolute, and the pass-0 branch below also skips it, so such blocks
                // never enter pending.
                if (b.getWrap().getValue() == 110)
                    return;

                positionAbsolute(cursor, layout, (ElementAbsPosition) b);
                return;
            }

            // Chooses the base x and rangeX, the free horizontal room that the 'c' and 'r'
            // alignments below use. For example, with rightX 9000, curX 2000, no margin and width
            // 3000, case 0 gives x 2000 and rangeX 4000, and 'c' then adds 2000.
            switch (b.getPositionHorizontalRelative().getValue()) {
                case 0:
                case 11:
                    x = layout.flow.curX + b.getMargin().getLeft().getValue();
                    rangeX = Math.max(0, layout.flow.rightX - x
                            - b.getWidth().getValue());
                    break;

                // 10 is what the "column" horz-position attribute maps to: measured from the
                // flow's left edge across the full column width.
                case 10:
                    x = layout.flow.leftX + b.getMargin().getLeft().getValue();
                    rangeX = Math.max(0, layout.flow.rightX - layout.flow.leftX
                            - b.getWidth().getValue());
                    break;


                // 1 is what the "margin" attribute maps to: the segment's left margin is the base,
                // while the room is still the flow width.
                case 1:
                    x = layout.segment.getMarginLeft().getValue()
                            + b.getMargin().getLeft().getValue();
                    rangeX = Math.max(0, layout.flow.rightX - layout.flow.leftX
                            - b.getWidth().getValue());
                    break;

                // Measured from the paper's left edge, with the whole paper width as the room.
                case 14:
                    x = b.getMargin().getLeft().getValue();
                    rangeX = Math.max(0, layout.segment.getPaperWidth().getValue()
                            - b.getWidth().getValue());
                    break;

                // Puts the block's right edge on the paper's right edge, shifted by the left
                // margin; for example paper 12240 and width 3000 give x 9240.
                case 15:
                    x = b.getMargin().getLeft().getValue()
                            + layout.segment.getPaperWidth().getValue()
                            - b.getWidth().getValue();
                    rangeX = Math.max(0, layout.segment.getPaperWidth().getValue()
                            - b.getWidth().getValue());
                    break;

                // The "page" attribute maps to 2 and lands here. Outside a table the base is 0;
                // inside a cell it is the flow's left edge, or the rectangle x of the cell's first
                // paragraph when the cell starts with one.
                default:
                    Checks.trap(b.getPositionHorizontalRelative().getValue() != 2);
                    x = 0;
                    if (cursor.currentExistsFlag()) {
                        Checks.trap();
                        x = layout.flow.leftX;
                        ElementCell ec = cursor.topCell();
                        if ((ec != null) && (ec.getBody().size() > 0)) {
                            if (ec.getBody().first() instanceof ElementPara) {
                                ElementPara ep = (ElementPara) ec.getBody().first();
                                Checks.trap();
                                x = ep.getRect().x;
                            }
                        }
                    }

                    x += b.getMargin().getLeft().getValue();
                    rangeX = Math.max(0,layout.pageSegment.getPaperWidth().getValue()
                            - b.getWidth().getValue());
                    break;
            }

            // Chooses the base y and rangeY, used the same way by the vertical alignments below.
            switch (b.getPositionVerticalRelative().getValue()) {
                case 0:
                case 21:
                    y = layout.flow.curY + b.getMargin().getTop().getValue();
                    // A page index of -1 gives room down to the paper height less the top margin;
                    // otherwise the room is bounded by the header height of that page index.
                    if (reportContext.getPageIndex() == -1) {
                        rangeY = Math.max(0,layout.segment.getPaperHeight().getValue()
                                - layout.segment.getMarginTop().getValue()
                                - y - b.getHeight().getValue());
                    } else {
                        Checks.trap();
                        // Uses the absolute header height, so a negative stored height counts the
                        // same as a positive one.
                        int headTop = Math.abs(layout.pageSegment.getHeader(reportContext.getPageIndex()).getHeight());

                        Checks.trap(headTop == 0 && reportContext.getPageIndex() >= 4);
                        Checks.trap(headTop != 0 && reportContext.getPageIndex() < 4);
                        Checks.trap(headTop != 0 && reportContext.getPageIndex() >= 4);

                        // no header height: fall back to the header/footer margin.
                        if (headTop == 0)
                            headTop = reportContext.getPageIndex() < 4 ? layout.pageSegment.getMarginHeader().getValue() :
                                    layout.pageSegment.getMarginFooter().getValue();
                        // For example, with no header height, index 2, header margin 720, y 100
                        // and height 300, the room is 320.
                        rangeY = Math.max(0,headTop - y - b.getHeight().getValue());
                    }
                    break;

                // 1 ("margin") starts at the page segment's top margin, and the room is the
                // printable height less the block height.
                case 1:
                    y = layout.pageSegment.getMarginTop().getValue()
                            + b.getMargin().getTop().getValue();
                    rangeY = Math.max(0,layout.segment.getPaperHeight().getValue()
                            - layout.segment.getMarginTop().getValue()
                            - layout.segment.getMarginBottom().getValue()
                            - b.getHeight().getValue());
                    break;

                // 20 ("para") starts at the flow's current y; the room is the block height itself,
                // unclamped, so 'c' shifts the block down by half its own height.
                case 20:
                    y = layout.flow.curY + b.getMargin().getTop().getValue();
                    rangeY = b.getHeight().getValue();
                    break;

                // Puts the base at the bottom margin line, raised by the block's own bottom
                // margin.
                case 22:
                    y = layout.pageSegment.getPaperHeight().getValue()
                            - layout.pageSegment.getMarginBottom().getValue()
                            - b.getMargin().getBottom().getValue();
                    rangeY = Math.max(0,layout.segment.getPaperHeight().getValue()
                            - layout.segment.getMarginTop().getValue()
                            - layout.segment.getMarginBottom().getValue()
                            - b.getHeight().getValue());
                    break;

                // Measured from the paper's top edge, with the whole paper height as the room.
                case 23:
                    y = b.getMargin().getTop().getValue();
                    rangeY = Math.max(0, layout.segment.getPaperHeight().getValue()
                            - b.getHeight().getValue());
                    break;

                // The "page" value (2) lands here. Outside a table the base is 0; inside one it is
                // the top row's y, or the y of the cell's first paragraph when the cell starts
                // with one.
                default:
                    Checks.trap(b.getPositionVerticalRelative().getValue() != 2);
                    y = 0;
                    if (cursor.currentExistsFlag()) {
                        Checks.trap();
                        y = cursor.topRow().getRect().y;
                        ElementCell ec = cursor.topCell();
                        if ((ec != null) && (ec.getBody().size() > 0) && (ec.getBody().first() instanceof ElementPara)) {
                            ElementPara ep = (ElementPara) ec.getBody().first();
                            y = ep.getRect().y;
                        }
                    }

                    y += b.getMargin().getTop().getValue();
                    rangeY = Math.max(0, layout.segment.getPaperHeight().getValue()
                            - b.getHeight().getValue());
                    break;
            }

            // 'l' and '*' add the left offset, 'a' adds nothing, 'c' adds the offset plus half the
            // room, and 'r' adds the offset plus the whole room.
            switch (b.getPositionHorizontal().getValue()) {
                case 'l':
                case '*':
                    x += b.getLeft().getValue();
                    break;
                case 'a':
                    x += 0;
                    break;
                case 'c':
                    x += b.getLeft().getValue() + rangeX / 2;
                    break;
                case 'r':
                    x += b.getLeft().getValue() + rangeX;
                    break;
                default:
                    Checks.trap(); // invalid
                    x += b.getLeft().getValue();
                    break;
            }

            // The same rule vertically: 't' and '*' add the top offset, 'c' adds half of rangeY
            // and 'b' adds all of it.
            switch (b.getPositionVertical().getValue()) {
                case 't':
                case '*':
                    y += b.getTop().getValue();
                    break;
                case 'a':
                    y += 0;
                    break;
                case 'c':
                    y += b.getTop().getValue() + rangeY / 2;
                    break;
                case 'b':
                    y += b.getTop().getValue() + rangeY;
                    break;
                default:
                    Checks.trap(); // invalid
                    y += b.getTop().getValue();
                    break;
            }

            b.setXPos(x);
            b.setYPos(y);
            // Runs after x and y are stored, so only later reads of getLeft see the added indent,
            // curX minus leftX. createPicture marks every picture it builds as created from a tag,
            // charts and drawings included.
            if (b.isCreatedFromTag())
                b.getLeft().setValue(b.getLeft().getValue()
                        + (layout.flow.curX - layout.flow.leftX));
        }
        // From here on, x and y hold the block's width and height, not its position.
        x = b.getWidth().getValue();
        y = b.getHeight().getValue();

        // A first status from the current line's y plus the block height, set for every wrap type;
        // the inline branch below sets it again once the line is settled.
        b.setStatus((layout.flow.noBreak || layout.flow.fitsOnPage(layout.flow.curY+y, cursor.totalBottomSpacing())) ? (byte) 4 : (byte) 1);

        if (b.getWrap().getValue() == 110)
            layout.flow.setTextState(FlowState.TEXT_STATE.CAN_BREAK);
        else if (b.getWrap().getValue() != 105) {
            // Only anchored blocks with a wrap other than 110 and 105 are registered for the pass.
            positionAbsolute(cursor, layout, (ElementAbsPosition) b);
            layout.flow.setTextState(FlowState.TEXT_STATE.CAN_BREAK);
        } else {
            // Read before any line is inserted and reused for both the text state and the final
            // fit check.
            int bottomNew = cursor.totalBottomSpacing();

            // Wraps only when the line already holds text and the block is wider than the room
            // left before the right indent. For example, rightX 9000, right indent 360 and curX
            // 7000 leave 1640, so a 2000-wide block moves down. On an empty line an oversized
            // block stays put.
            if ((layout.flow.textState != FlowState.TEXT_STATE.EMPTY_LINE)
                    && (x > (layout.flow.rightX - layout.flow.basePara.getProps().getIndent().getRight().getValue() - layout.flow.curX))) {
                // the block does not fit on the current line: start a new line for it.
                layout.flow.curY += layout.flow.curLine.getAscent() + layout.flow.curLine.getDescent()
                        + layout.flow.curLine.getLeading()
                        + Math.abs(layout.flow.curPara.getProps().getSpacing().getLine().getValue());
                // The new line starts at the flow's left edge plus the paragraph's left indent.
                layout.flow.curX = layout.flow.leftX + layout.flow.curPara.getProps().getIndent().getLeft().getValue();

                b.setXPos(layout.flow.curX);
                b.setYPos(layout.flow.curY);

                layout.flow.curX += x;

                // a line for the block to sit on. It's empty except for the eoln.
                layout.flow.curLine = new ElementEoln(2);
                // The new line is exactly as tall and as wide as the block, so the next line's y
                // clears it.
                layout.flow.curLine.setAscent(y);
                layout.flow.curLine.setTextWidth(x);
                // The line is inserted at the cursor, and the paragraph's line count goes up to
                // match.
                cursor.insertCurrent(layout.flow.curLine);

                layout.flow.curPara.setNumLines(layout.flow.curPara.getNumLines() + 1);
                layout.flow.setTextState(layout.flow.computeTextState(bottomNew));
            } else {

                // The block fits: it sits at the current pen position and widens the current line.
                b.setXPos(layout.flow.curX);
                b.setYPos(layout.flow.curY);

                layout.flow.curX += x;
                layout.flow.curLine.setTextWidth(layout.flow.curLine.getTextWidth() + x);

                // raise the line ascent if the block is taller.
                int diff = y - layout.flow.curLine.getAscent();
                // For example, a line ascent of 240 and a block 600 high give diff 360, and
                // adjustAscent raises the ascent to 600 from the current line back through the
                // list before the cursor.
                if (diff > 0)
                    LineAscents.adjustAscent(cursor.top().getTail(),
                            cursor.top().previousIndex(), layout.flow.curLine,
                            layout.flow.curLine.getAscent() + diff);

                // the next non-block text is not continuing text.
                layout.flow.afterBlock = true;
            }

            // must be set after the current line is set right.
            b.setStatus(layout.flow.fitsOnPage(layout.flow.curY+y, bottomNew) ? (byte) 4 : (byte) 1);
            // The flow's lowest y covers the block's bottom, whichever branch placed it.
            layout.flow.setTextState(FlowState.TEXT_STATE.CAN_BREAK);
            layout.flow.maxY = Math.max(layout.flow.curY + y, layout.flow.maxY);
        }
    }

    /**
     * Record an absolutely positioned element for the current pass.
     */
    void positionAbsolute(ElementCursor cursor, LayoutContext layout, ElementAbsPosition e) {
        // Added before the pass check, so every element counts toward pending's size even when the
        // code below returns early; passes above 2 do nothing more.
        pending.add(e);
        switch (getState()) {
            case 0:
                laidOut.add(e);
                // At or above the current y means text already laid out may overlap it, which
                // makes hasPendingChanges true for pass 0.
                if (e.getYPos() <= layout.flow.curY)
                    anchoredAbove = true;
                break;
            case 1:
            case 2:
                // Elements already placed in the previous pass, or any element while the flow may
                // not break, need no extra marking.
                if (layout.flow.noBreak || laidOut.contains(e))
                    return;
                // not laid out in the previous pass: mark it, and the end of the head element, as reentrant.
                e.setStatus((byte) 1);
                // The element was new in this pass, so the flow is marked split and the head
                // container's tail is flagged for layout again.
                layout.flow.markSplit();

                ElementContainer head = cursor.top().getHead();
                // A missing head, or one already at status 1, ends the marking here.
                if ((head == null) || (((Element) head).getStatus() == 1)) {
                    AssertException._assert(false);
                    break;
                }

                ((Element) head).setStatus((byte) 1);
                // Walks backward from the end of the head's body, setting status 1 on each child
                // up to and including the last ElementEoln. If no ElementEoln exists the method
                // returns and the head keeps status 1, not 2.
                ListIterator i = head.getElementBody().listIterator(head.getElementBody().size());
                while (true) {
                    if (!i.hasPrevious())
                        return;
                    Element child = (Element) i.previous();
                    child.setStatus((byte) 1);
                    // stop at the last EOLN.
                    if (child instanceof ElementEoln) {
                        break;
                    }
                }
                ((Element) head).setStatus((byte) 2);
                break;
        }
    }

    /**
     * Size a picture whose tag asks to fill the width, then position it.
     */
    void positionPicture(ElementCursor cursor, LayoutContext layout,
                         ElementPict p, boolean scaleIt)
            throws IOException, DataSourceException, TagException,
            OutputLimitationException {
        int w;
        int h;

        // Only the "fill-width" image-size value resizes here; createPicture leaves that value for
        // this step.
        if ((p.getTag() != null) && p.getTag().containsAttribute("image-size")
                && p.getTag().getAttribute("image-size").equals("fill-width")) {
            // fill the remaining line width, keeping the aspect ratio.
            w = layout.flow.rightX - layout.flow.curX;
            // The *= on an int truncates; for example a room of 8000 becomes 7200.
            if (scaleIt)
                w *= 0.9f;
            // Keeps the aspect ratio; for example 800x600 pixels at width 7200 gives height 5400.
            // Both sizes are at least 1.
            h = p.getPixelHeight() * w / p.getPixelWidth();
            p.getWidth().setValue(Math.max(w,1));
            p.getHeight().setValue(Math.max(h,1));
        }

        positionBlock(cursor, layout, p);
    }

    /**
     * Render a drawing to a picture and position it.
     */
    void positionDrawing(ElementCursor cursor, LayoutContext layout,
                         ElementDrawing d) throws IOException, DataSourceException,
            TagException, OutputLimitationException {
        // For an OpenXML report nothing is rendered or positioned.
        if (reportContext.getReport() instanceof ProcessOpenXmlAPI)
            return;

        // A drawing with no PNG output is skipped without touching the cursor.
        ElementPict p = drawingPicture(d);
        if (p == null)
            return;

        // The cursor is set to the new picture before positionBlock, whose inline path inserts
        // lines through the same cursor.
        cursor.set(p);
        positionBlock(cursor, layout, p);
    }

    /**
     * Render a native chart to a picture and position it.
     */
    void positionChart(ElementCursor cursor, LayoutContext layout, ElementChartNative ecn)
            throws IOException, DataSourceException, TagException,
            OutputLimitationException, TemplateParseException {
        // The tag stays null, so createPicture takes its no-tag path and sizes the picture from
        // its pixels and DPI.
        BaseTag tag = null;

        Checks.trap();
        if (reportContext.getReport() instanceof ProcessOpenXmlAPI)
            return;

        // A non-positive width or height is derived from the enclosing table, or from fixed
        // minimums outside a table.
        int iWidth = ecn.getWidth().getValue();
        int iHeight = ecn.getHeight().getValue();

        // then make sure that the image will fit in the container we are in.
        if (iWidth <= 0) {
            if (cursor.currentExistsFlag()) {
                // For an Excel template, half the top row's width is taken; otherwise the cell
                // width less the table's left and right padding.
                if ((reportContext.getHeader()).isExcelTemplate()) {
                    iWidth = cursor.topRow().getProps().getWidth().getWidthTwips() / 2;  // merged cells.
                } else {
                    ElementCell cell = cursor.topCell();
                    iWidth = cell.getProps().getWidth().getWidthTwips()
                            - cursor.topTable().getProps().getPadding().getLeft().getValue()
                            - cursor.topTable().getProps().getPadding().getRight().getValue();
                }
            }
            // at least 4 inches wide.
            iWidth = Math.max(iWidth, 4 * 1440);
        }

        // For example, a width of 5760, a row height of 2000 and top and bottom padding of 100
        // each give 1800, raised to the 4320 minimum of the 4:3 ratio; outside a table it is 4320
        // directly.
        if (iHeight <= 0) {
            if (cursor.currentExistsFlag()) {
                iHeight = Math.abs(cursor.topRow().getProps().getHeight().getValue())
                        - cursor.topTable().getProps().getPadding().getTop().getValue()
                        - cursor.topTable().getProps().getPadding().getBottom().getValue();
                iHeight = Math.max(iHeight, iWidth * 3/4); // min 4x3 ratio
            } else {
                iHeight = iWidth * 3/4;
            }
        }

        // The report's locale wins; without a report, the header's Latin language value is used.
        Locale locale = null;
        if (reportContext.getReport() != null)
            locale = reportContext.getReport().getLocale();
        else
            locale = (reportContext.getHeader()).getCharProps().getLang().getLatin().getValue();
        // The rendered chart stream becomes a picture through the same path used for drawings,
        // with layout 1.
        ElementPict p = createPicture(ProcessReport.getChartProvider().renderChart(ecn, ecn.getChartData(), iWidth, iHeight, locale,
                (reportContext.getHeader()).getTheme(), (reportContext.getHeader())), tag, 1);
        cursor.set(p);
        Checks.trap();
        positionBlock(cursor, layout, p);
    }

    /**
     * Just make the image, don't add it anywhere.
     */
    private ElementPict drawingPicture(ElementDrawing d)
            throws IOException, DataSourceException {
        // A null stream makes the method return null, and positionDrawing then returns without
        // positioning anything.
        InputStream in = d.toPNG(reportContext.getHeader());
        if (in == null)
            return null;

        BaseTag tag = null;
        ElementPict p = createPicture(in, tag, 1);
        // An absolute drawing gets wrap 110 with "column" horizontal and "para" vertical anchors;
        // with that wrap, positionBlock computes its x and y only in pass 0 and never registers
        // it.
        if (d.isPositionAbsolute()) {
            p.getWrap().setValue((byte) 110);
            p.getPositionHorizontalRelative().setValue((byte) 10);
            p.getPositionVerticalRelative().setValue((byte) 20);
        }

        // Set after createPicture, so the drawing's z level and offsets override the picture's
        // defaults.
        p.getzIndex().setValue(d.getZLevel());
        p.getLeft().setValue(d.getLeft());
        p.getTop().setValue(d.getTop());

        return p;
    }

    /**
     * Builds an ElementPict from an image stream. With a tag holding an ElementPict, that element
     * is copied and keeps its size; otherwise the size comes from the tag's width and height
     * attributes or from pixels and DPI. The layout argument is only passed to readBitmapHeader.
     */
    private ElementPict createPicture(InputStream in, BaseTag tag, int layout)
            throws DataSourceException, IOException {
        Map att = null;
        ElementPict p;
        // The whole stream is read into memory, then parsed for its header and stored in the
        // document header through addPicture.
        byte[] b = FileUtils.readAll(in);
        ImageInfo ii = ImageHandler.readBitmapHeader(b, layout, defaultDpi, defaultDpi);

        boolean fixSize;
        // On this path att stays null, so the attribute handling below is skipped and the copied
        // picture keeps its template's size and placement.
        if ((tag != null) && tag.getData() instanceof ElementPict) {
            p = new ElementPict((ElementPict) tag.getData());
            p.setTag(tag);
            p.setPopulated(true);

            fixSize = false;
        } else {
            p = new ElementPict();

            if (tag != null)
                att = tag.getAttributes();
            fixSize = true;
        }
        p.setCreatedFromTag(true);
        p.setImageIndex((reportContext.getHeader()).addPicture(null, ii.getFormat(), b));
        p.setPixelWidth(ii.getSizeX());
        p.setPixelHeight(ii.getSizeY());
        // A DPI of -1 from the header falls back to defaultDpi.
        int dpiX = ii.getDpiX() == -1 ? defaultDpi : ii.getDpiX();
        int dpiY = ii.getDpiY() == -1 ? defaultDpi : ii.getDpiY();

        p.setNum((reportContext.getHeader()).nextPictNum());
        p.setLegit(true);
        // Width and height attributes are parsed as integers, so a non-numeric value throws.
        // Without them, size is pixels * 1440 / dpi; for example 960 pixels at 96 dpi give 14400,
        // ten inches at 1440 per inch.
        if (fixSize) {
            if ((att != null) && att.containsKey("width"))
                p.getWidth().setValue(
                        Math.max(Integer.parseInt((String) att.get("width")), 1));
            else
                p.getWidth().setValue(Math.max(p.getPixelWidth() * 1440 / dpiX, 1));

            if ((att != null) && att.containsKey("height"))
                p.getHeight().setValue(
                        Math.max(Integer.parseInt((String) att.get("height")), 1));
            else
                p.getHeight().setValue(Math.max(
                        p.getPixelHeight() * 1440 / dpiY, 1));
        }

        // A missing image-size or "specified" keeps the size set above; "specified-width" and
        // "specified-height" derive the other side from the pixel aspect ratio.
        if (att != null) {
            String sz = (String) att.get("image-size");
            if ((sz == null) || sz.equals("specified")) {
            } else if (sz.equals("specified-width")) {
                // For example, 400x300 pixels at width 2000 give height 1500.
                int h = p.getPixelHeight() * p.getWidth().getValue()
                        / p.getPixelWidth();
                p.getHeight().setValue(Math.max(h,1));
            } else if (sz.equals("specified-height")) {
                Checks.trap();
                int w = p.getPixelWidth() * p.getHeight().getValue()
                        / p.getPixelHeight();
                p.getWidth().setValue(Math.max(w,1));
            } else if (sz.equals("fill-width")) {
                // will be done later.
            } else {
                // any other value: use the image's actual size.
                p.getWidth().setValue(Math.max(p.getPixelWidth() * 1440 / dpiX, 1));
                p.getHeight().setValue(Math.max(p.getPixelHeight() * 1440 / dpiY, 1));
            }

            // FRONT and BEHIND share wrap 110 and differ only in z index (1 and -1); any unknown
            // value leaves the wrap as it was.
            if (att.containsKey("wrap")) {
                if (att.get("wrap").equals("FRONT")) {
                    p.getzIndex().setValue(1);
                    p.getWrap().setValue((byte) 110);
                } else if (att.get("wrap").equals("BEHIND")) {
                    p.getzIndex().setValue(-1);
                    p.getWrap().setValue((byte) 110);
                } else if (att.get("wrap").equals("SQUARE")) {
                    p.getWrap().setValue((byte) 115);
                }
            }
            // Unrecognised alignment values leave the existing alignment as it was.
            if (att.containsKey("horz-align")) {
                sz = (String) att.get("horz-align");
                if (sz.equals("left"))
                    p.getPositionHorizontal().setValue('l');
                else if (sz.equals("center"))
                    p.getPositionHorizontal().setValue('c');
                else if (sz.equals("right"))
                    p.getPositionHorizontal().setValue('r');
            }

            if (att.containsKey("vert-align")) {
                sz = (String) att.get("vert-align");
                if (sz.equals("top"))
                    p.getPositionVertical().setValue('t');
                else if (sz.equals("center"))
                    p.getPositionVertical().setValue('c');
                else if (sz.equals("bottom"))
                    p.getPositionVertical().setValue('b');
            }
            // These mappings fix the horizontal relative codes used by positionBlock's switch:
            // column 10, inline 0, margin 1, page 2.
            if (att.containsKey("horz-position")) {
                sz = (String) att.get("horz-position");
                if (sz.equals("column"))
                    p.getPositionHorizontalRelative().setValue((byte) 10);
                else if (sz.equals("inline"))
                    p.getPositionHorizontalRelative().setValue((byte) 0);
                else if (sz.equals("margin"))
                    p.getPositionHorizontalRelative().setValue((byte) 1);
                else if (sz.equals("page"))
                    p.getPositionHorizontalRelative().setValue((byte) 2);
            }
            if (att.containsKey("vert-position")) {
                sz = (String) att.get("vert-position");
                if (sz.equals("inline"))
                    p.getPositionVerticalRelative().setValue((byte) 0);
                else if (sz.equals("line"))
                    p.getPositionVerticalRelative().setValue((byte) 21);
                else if (sz.equals("margin"))
                    p.getPositionVerticalRelative().setValue((byte) 1);
                else if (sz.equals("page"))
                    p.getPositionVerticalRelative().setValue((byte) 2);
                else if (sz.equals("para"))
                    p.getPositionVerticalRelative().setValue((byte) 20);
            }
        }

        return p;
    }

    /**
     * Advance xPos, yPos to a good starting point for a text box.
     */
    void positionTextbox(ElementCursor cursor, LayoutContext layout,
                         ElementTextbox t) throws IOException, DataSourceException, TagException,
            OutputLimitationException {
        // The box is placed like any block first, so its xPos and yPos exist before the text start
        // is computed from them.
        positionBlock(cursor, layout, (ElementBlock) t);

        // widen the paragraph to hold the text box.
        if (layout.flow.basePara != null)
            layout.flow.basePara.getRect().width = Math.max(layout.flow.basePara.getRect().width, t.getWidth().getValue());

        layout.flow.curTextbox = t;
        // Text starts at the box top plus its top inset.
        layout.flow.curY = t.getYPos() + t.getInset().getTop().getValue(); // text starts inside the box.
        // For page index 4 and above, y is moved from page coordinates to a top-based offset; for
        // example paper 15840 with both margins 1440 turns 15000 into 2040.
        if (reportContext.getPageIndex() >= 4) {
            Checks.trap();
            layout.flow.curY -= layout.segment.getPaperHeight().getValue()
                    - layout.segment.getMarginBottom().getValue();
            layout.flow.curY += layout.segment.getMarginTop().getValue();
        }
        // Called after curY is set; limitY is set only after this call.
        layout.startFlow(false);

        // if we are autosizing the box, we want unlimited vertical.
        if (t.getFitShapeToText().getValue())
            layout.flow.limitY = Integer.MAX_VALUE;
        else
            layout.flow.limitY = layout.flow.curY + t.getHeight().getValue();
        // The paragraph fields are cleared so the box's text starts a fresh paragraph inside it.
        layout.flow.curPara = null;
        layout.flow.lastPara = null;
        layout.flow.resetPara();
    }

    /**
     * After text has been added to the text box, finish up by sizing the box
     * or moving overflowing text to the linked text box.
     */
    void finishTextbox(ElementCursor cursor, FlowState flow, ElementTextboxEnd te)
            throws IOException, DataSourceException, TagException,
            OutputLimitationException {
        // Exactly one of three cases applies: auto-fit sets the height, a linked box receives the
        // overflow, or otherwise only the overflow flag is set.
        ElementTextbox t = te.getTextbox();

        // if we are auto-sizing the box, set the new height.
        if (t.getFitShapeToText().getValue()) {
            // For example, yPos 1000, curY 3400 and bottom inset 72 give height 2472, never below
            // 1.
            t.getHeight().setValue(
                    Math.max(flow.curY - t.getYPos()
                    + t.getInset().getBottom().getValue(), 1));
        } else if (t.getLinkNextTextbox() != null) {
            // firstEmpty ends as the index just after the leading run of status-3 elements; for
            // example statuses 3, 3, 1 give 2.
            int firstEmpty = 0;
            ElementList body = t.getElementBody();
            ListIterator i = body.listIterator();
            while (i.hasNext()) {
                Element e = (Element) i.next();
                if (e.getStatus() != 3)
                    break;
                firstEmpty = i.nextIndex();
            }

            // When every element has status 3, nothing moves and the linked box keeps its
            // contents.
            if (firstEmpty < body.size()) {
                // The first element not at status 3 is split with mode 7 and then taken out of the
                // body, to be replaced by its pieces.
                PageBreaker.BreakResult info = PageBreaker.breakElement((Element) body.get(firstEmpty), 7);
                body.remove(firstEmpty);

                ElementList nextElements = t.getLinkNextTextbox().getElementBody();
                // The linked box's earlier contents are discarded every time.
                nextElements.clear();

                // move the overflowing text into the linked box.
                if (body.size() > firstEmpty) {
                    nextElements.addAll(body.subList(firstEmpty, body.size()));
                    body.removeRange(firstEmpty, body.size());
                }
                // Pieces before the first ElementBreak are appended to this box; each later
                // non-break piece is inserted at the front of the linked box in order, so the
                // pieces come before the elements moved there above.
                int cur = 0;
                while ((cur < info.elements.size())
                        && !(info.elements.get(cur) instanceof ElementBreak))
                    body.addLinked((Element) info.elements.get(cur++));
                int next = 0;
                while (cur < info.elements.size()) {
                    Element seg = (Element) info.elements.get(cur++);
                    if (!(seg instanceof ElementBreak)) {
                        nextElements.insertElement(next++, seg);
                    }
                }

                // mergeAllPages runs on the linked box once the moved elements and split pieces
                // are in it.
                nextElements.mergeAllPages();
            }
        } else {
            // Without auto-fit or a link, only the flag is set: true when text runs past the box's
            // bottom less its bottom inset.
            t.setTextPastEndOfBox(flow.curY > t.getYPos() + t.getHeight().getValue()
                    - t.getInset().getBottom().getValue());
        }

        // continue to the right of the box.
        if (t.getWrap().getValue() == 105)
            flow.curX = t.getXPos() + t.getWidth().getValue();

        // Cleared last, ending the nested flow that positionTextbox started.
        flow.curTextbox = null;
    }
}
