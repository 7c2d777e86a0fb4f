/*
 * Lays out pictures, drawings, charts and textboxes during a text layout pass. For each block it
 * works out x and y from the block's anchor, alignment and offsets, and it tracks absolutely
 * positioned elements across repeated layout phases. layoutPict, layoutDrawing, layoutChart and
 * layoutTextbox each hand their element to layoutBlock. layoutBlock either packs a wrap-105 block
 * into the current line or passes other wraps (except 110) to layoutAbsolute. Drawings and charts
 * are first rendered to image streams and turned into picture elements by createPicture. The phase
 * counter, the pending flag and the three position lists are shared state: advancePhase snapshots
 * what was positioned in a pass, restoreSavedPositions rolls back to that snapshot, and reset
 * clears all of it.
 */
package layout2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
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
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.ImageInfo;
import net.evsavo.xmlreport.ProcessOpenXmlAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * A container for shapes-related stuff for the Layout process.
 */
public class ShapeLayout {

    /**
     * Pass counter, starting at 0. In phase 0, addActive and removeActive do nothing and
     * layoutAbsolute only records positions. advancePhase increments it and reset returns it to 0.
     */
    private int phase;
    /**
     * Set in phase 0 when an absolutely positioned element sits at or above the current text y;
     * hasPending reports it only while phase is 0.
     */
    private boolean pending;
    /**
     * Every element passed to layoutAbsolute in the current pass. It is emptied by advancePhase,
     * restoreSavedPositions and reset.
     */
    private ArrayList active;
    /**
     * Positions already known. In phases 1 and 2, layoutAbsolute treats an element missing from
     * this list as new and marks the page full. The list is filled in phase 0 by layoutAbsolute
     * and later by advancePhase, restoreSavedPositions and addActive.
     */
    private ArrayList activePositions;
    /**
     * Snapshot of active taken at the last advancePhase; restoreSavedPositions copies it back, and
     * hasPending compares sizes against it in phase 1.
     */
    private ArrayList savedPositions;
    private ReportContext context;

    /**
     * Fallback DPI used when an image header gives -1, and for converting pixels to twips; the
     * property default.image.dpi replaces it.
     */
    private int defaultDpi = 96;

    public ShapeLayout(ReportContext reportContext) {
        context = reportContext;

        active = new ArrayList();
        activePositions = new ArrayList();
        savedPositions = new ArrayList();
        // The property is read once per instance; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor, while a missing or empty value keeps 96.
        String str = EvsavoReports.getProperty("default.image.dpi");
        if (str != null && str.length() > 0)
            defaultDpi = Integer.parseInt(str);
    }

    public int getPhase() {
        return phase;
    }

    /**
     * The answer depends on the phase, so callers must check it after the pass it refers to.
     */
    public boolean hasPending() {
        switch (phase) {
            case 0:
                return pending;

            // In phase 1 the result is true when this pass positioned a different number of
            // elements than the snapshot holds; for example, 3 saved and 2 seen gives true.
            case 1:
                return active.size() != savedPositions.size();

            default:
                return false;
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes directly affect which
     * elements layoutAbsolute treats as new.
     */
    public ArrayList getActivePositions() {
        return activePositions;
    }

    /**
     * The order of steps matters: both snapshot lists must be filled from active before active is
     * cleared, so the next pass starts knowing every element positioned in this one.
     */
    public void advancePhase() {
        phase++;
        pending = false;
        savedPositions.clear();
        savedPositions.addAll(active);
        activePositions.clear();
        activePositions.addAll(active);
        active.clear();
    }

    /**
     * Reruns the current phase from the last snapshot; phase is not changed, and anything added to
     * activePositions since then is dropped.
     */
    public void restoreSavedPositions() {
        pending = false;
        activePositions.clear();
        activePositions.addAll(savedPositions);
        active.clear();
    }

    /**
     * Ignored in phase 0 because layoutAbsolute builds activePositions itself there.
     * ArrayList.remove(Object) drops only the first matching entry.
     */
    public void removeActive(ElementAbsPosition pos) {
        if (phase == 0)
            return;

        activePositions.remove(pos);
    }

    /**
     * Also ignored in phase 0; the list accepts duplicates, so adding an element twice keeps two
     * entries.
     */
    public void addActive(ElementAbsPosition pos) {
        if (phase == 0)
            return;

        activePositions.add(pos);
    }

    /**
     * Returns every field except context and defaultDpi to its constructed state, ready for a
     * fresh layout.
     */
    public void reset() {
        phase = 0;
        pending = false;
        active.clear();
        activePositions.clear();
        savedPositions.clear();
    }

    /**
     * Position a block where the user wants it.
     *
     * @param docIter DocumentElementIterator
     * @param ctx     LayoutContext
     * @param block   ElementBlock
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.OutputLimitationException
     *
     */
    void layoutBlock(DocumentElementIterator docIter, LayoutContext ctx, ElementBlock block) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // hOffset is the reference area's left edge, hSpace its spare width, vOffset the reference
        // top, vSpace the spare height, and val is scratch space for the ascent increase.
        int hOffset, hSpace, vOffset, vSpace, val;

        // Any wrap other than 105 gets a computed position; wrap-105 blocks skip this branch and
        // are placed at the current text position further down.
        if (block.getWrap().getValue() != 105) {
            // After phase 0 the block keeps the x and y computed earlier. Only the status is
            // refreshed: 1 when not at page start and the block's bottom does not fit, otherwise
            // 4. A wrap-110 block is not passed to layoutAbsolute, so it is never tracked.
            if (phase > 0) {
                block.setStatus(((!ctx.state.pageStart) && (!ctx.state.fitsHeight(block.getYPos() + block.getHeight().getValue(), docIter.totalBottomSpacing()))) ? (byte) 1 : (byte) 4);
                if (block.getWrap().getValue() != 110)
                    layoutAbsolute(docIter, ctx, block);
                return;
            }

            // figure size of page (or cell)
            switch (block.getPositionHorizontalRelative().getValue()) {
                case 0:
                case 11:
                    // Relative to the current text x. For example, xPos 1440, left margin 0,
                    // marginRight 10080 and width 2880 give hOffset 1440 and hSpace
                    // 10080-1440-2880=5760.
                    hOffset = ctx.state.xPos + block.getMargin().getLeft();
                    hSpace = Math.max(0, ctx.state.marginRight - hOffset - block.getWidth().getValue());
                    break;

                case 1:
                    // Starts at the section's left margin, while the spare width comes from the
                    // layout state's left and right margins.
                    hOffset = ctx.baseSection.getMarginLeft().getValue() + block.getMargin().getLeft();
                    hSpace = Math.max(0, ctx.state.marginRight - ctx.state.marginLeft - block.getWidth().getValue());
                    break;

                case 10:
                    hOffset = ctx.state.marginLeft + block.getMargin().getLeft();
                    hSpace = Math.max(0, ctx.state.marginRight - ctx.state.marginLeft - block.getWidth().getValue());
                    break;

                case 14:
                    // Measured from the paper's left edge, with the whole paper width as the area.
                    hOffset = block.getMargin().getLeft();
                    hSpace = Math.max(0, ctx.baseSection.getPaperWidth().getValue() - block.getWidth().getValue());
                    break;

                case 15:
                    // Starts the block flush with the right paper edge; for example, paper 12240,
                    // width 2880 and margin 0 give hOffset 9360.
                    hOffset = block.getMargin().getLeft() + ctx.baseSection.getPaperWidth().getValue()
                            - block.getWidth().getValue();
                    hSpace = Math.max(0, ctx.baseSection.getPaperWidth().getValue() - block.getWidth().getValue());
                    break;

                default:
                    // Any other anchor lands here and is traced unless it is 2. Inside a flagged
                    // table cell the edge moves to the left margin, or to the x of the cell's
                    // first paragraph when the cell starts with one.
                    DebugTrace.traceIf(block.getPositionHorizontalRelative().getValue() != 2);
                    hOffset = 0;
                    if (docIter.isCurrentFlagged()) {
                        DebugTrace.trace();
                        hOffset = ctx.state.marginLeft;
                        ElementCell cell = docIter.currentCell();
                        if ((cell != null) && (cell.getBody().size() > 0) && (cell.getBody().getFirstElement() instanceof ElementPara)) {
                            DebugTrace.trace();
                            hOffset = ((ElementPara) cell.getBody().getFirstElement()).getRect().x;
                        }
                    }
                    hOffset += block.getMargin().getLeft();
                    // The spare width here uses ctx.section rather than baseSection, unlike the
                    // page-relative cases above.
                    hSpace = Math.max(0, ctx.section.getPaperWidth().getValue() - block.getWidth().getValue());
                    break;
            }

            // determine vertical offset and size (page or margin)
            switch (block.getPositionVerticalRelative().getValue()) {
                case 0:
                case 21: {
                    vOffset = ctx.state.yPos + block.getMargin().getTop();
                    // With a known page number, the spare height is measured against the header
                    // height. When that height is 0, pages numbered below 4 fall back to the
                    // header margin and the rest to the footer margin.
                    if (context.getPageNum() != -1) {
                        DebugTrace.trace();
                        int headerSz = Math.abs(ctx.section.getHeader(context.getPageNum()).getHeight());
                        DebugTrace.traceIf(headerSz == 0 && context.getPageNum() >= 4);
                        DebugTrace.traceIf(headerSz != 0 && context.getPageNum() < 4);
                        DebugTrace.traceIf(headerSz != 0 && context.getPageNum() >= 4);
                        if (headerSz == 0)
                            headerSz = (context.getPageNum() < 4 ? ctx.section.getMarginHeader().getValue() : ctx.section.getMarginFooter().getValue());
                        vSpace = Math.max(0, headerSz - vOffset - block.getHeight().getValue());
                    } else
                        vSpace = Math.max(0, ctx.baseSection.getPaperHeight().getValue() - ctx.baseSection.getMarginTop().getValue() -
                                vOffset - block.getHeight().getValue());
                    break;
                }

                case 1:
                    // Top of the section's top margin; the spare height is the base section's
                    // printable height minus the block.
                    vOffset = ctx.section.getMarginTop().getValue() + block.getMargin().getTop();
                    vSpace = Math.max(0, ctx.baseSection.getPaperHeight().getValue() - ctx.baseSection.getMarginTop().getValue() -
                            ctx.baseSection.getMarginBottom().getValue() - block.getHeight().getValue());
                    break;

                case 20:
                    // Unlike the other cases, vSpace is the block's own height, so bottom
                    // alignment moves the block down by its height and centre alignment by half of
                    // it.
                    vOffset = ctx.state.yPos + block.getMargin().getTop();
                    vSpace = block.getHeight().getValue();
                    break;

                default:
                    // Anchor 2 and unknown anchors start at 0. Inside a flagged cell they start at
                    // the row's y, or at the first paragraph's y when the cell starts with one.
                    DebugTrace.traceIf(block.getPositionVerticalRelative().getValue() != 2);
                    vOffset = 0;
                    if (docIter.isCurrentFlagged()) {
                        DebugTrace.trace();
                        vOffset = docIter.currentRow().getRect().y;
                        ElementCell cell = docIter.currentCell();
                        if ((cell != null) && (cell.getBody().size() > 0) && (cell.getBody().getFirstElement() instanceof ElementPara)) {
                            ElementPara startPara = (ElementPara) cell.getBody().getFirstElement();
                            vOffset = startPara.getRect().y;
                        }
                    }
                    vOffset += block.getMargin().getTop();
                    vSpace = Math.max(0, ctx.baseSection.getPaperHeight().getValue() - block.getHeight().getValue());
                    break;

                case 22:
                    // Measured up from the bottom margin: paper height minus bottom margin, minus
                    // the block's bottom margin.
                    vOffset = ctx.section.getPaperHeight().getValue() - ctx.section.getMarginBottom().getValue() - block.getMargin().getBottom();
                    vSpace = Math.max(0, ctx.baseSection.getPaperHeight().getValue() - ctx.baseSection.getMarginTop().getValue() -
                            ctx.baseSection.getMarginBottom().getValue() - block.getHeight().getValue());
                    break;

                case 23:
                    // Paper top plus the block's top margin, with the whole paper height as the
                    // area.
                    vOffset = block.getMargin().getTop();
                    vSpace = Math.max(0, ctx.baseSection.getPaperHeight().getValue() - block.getHeight().getValue());
                    break;
            }

            // determine horizontal size for alignment
            switch (block.getPositionHorizontal().getValue()) {
                case 'r':
                    // alignRight
                    block.setXPos(hOffset - block.getMargin().getLeft() + block.getLeft().getValue() + hSpace);
                    break;

                case '*':
                case 'l':
                    // alignLeft
                    block.setXPos(hOffset + block.getLeft().getValue());
                    break;

                case 'a':
                    block.setXPos(hOffset);
                    break;

                case 'c':
                    // alignCenter
                    block.setXPos(hOffset - block.getMargin().getLeft() + block.getLeft().getValue() + (hSpace / 2));
                    break;

                default:
                    DebugTrace.trace();
                    block.setXPos(hOffset + block.getLeft().getValue());
                    break;
            }

            // determine vertical size for alignment
            switch (block.getPositionVertical().getValue()) {
                case '*':
                case 't':
                    block.setYPos(vOffset + block.getTop().getValue());
                    break;

                case 'a':
                    block.setYPos(vOffset);
                    break;

                case 'b':
                    block.setYPos(vOffset + block.getTop().getValue() + vSpace);
                    break;

                case 'c':
                    block.setYPos(vOffset + block.getTop().getValue() + (vSpace / 2));
                    break;

                default:
                    DebugTrace.trace();
                    block.setYPos(vOffset + block.getTop().getValue());
                    break;
            }

            // This runs after setXPos, so this pass's x is unchanged; only later reads of the left
            // offset see the shift by the current indent (xPos minus marginLeft).
            if (block.isCreatedFromTag()) {
                block.getLeft().setValue(block.getLeft().getValue() + (ctx.state.xPos - ctx.state.marginLeft));
            }
        }

        // Read after any earlier resizing such as the fill-width sizing in layoutPict.
        int width = block.getWidth().getValue();
        int height = block.getHeight().getValue();

        // Unlike the phase-later check, this tests the current text y plus the block height rather
        // than the block's own y.
        block.setStatus(((!ctx.state.pageStart) && (!ctx.state.fitsHeight(ctx.state.yPos + height, docIter.totalBottomSpacing()))) ? (byte) 1 : (byte) 4);
        // Wrap 110 is positioned but not registered with layoutAbsolute, so it never takes part in
        // page-full detection.
        if (block.getWrap().getValue() == 110) {
            ctx.state.setTextState(TextLayoutState.TEXT_STATE.CAN_BREAK);
            return;
        }
        // The remaining non-inline wraps are registered, then text may break after them.
        if (block.getWrap().getValue() != 105) {
            layoutAbsolute(docIter, ctx, block);

            ctx.state.setTextState(TextLayoutState.TEXT_STATE.CAN_BREAK);
            return;
        } else {
            // The wrap-105 path places the block at the current text position like a large
            // character.
            int nSpacing = docIter.totalBottomSpacing();

            // The block moves to a new line only if the line already has content and the block is
            // wider than the room left. For example, marginRight 10080, right indent 0, xPos 8640
            // and width 2880 leave 1440 < 2880, so it wraps.
            if ((ctx.state.textState != TextLayoutState.TEXT_STATE.EMPTY_LINE) && (width > ctx.state.marginRight - ctx.state.firstPara.getProps().getIndent().getRight().getValue() - ctx.state.xPos)) {
                // move down a line
                ctx.state.yPos += ctx.state.line.getAscent() + ctx.state.line.getDescent() + ctx.state.line.getLeading() +
                        Math.abs(ctx.state.currentPara.getProps().getSpacing().getLine().getValue());

                // The new line starts at the left margin plus the paragraph's left indent; the
                // block sits at its start and x advances past it.
                ctx.state.xPos = ctx.state.marginLeft + ctx.state.currentPara.getProps().getIndent().getLeft().getValue();
                block.setXPos(ctx.state.xPos);
                block.setYPos(ctx.state.yPos);
                ctx.state.xPos += width;

                // A soft end-of-line whose ascent is the block height is added to the document as
                // the new current line, and the paragraph's line count grows to match.
                ctx.state.line = new ElementEoln(2); /* soft = wrap */
                ctx.state.line.setAscent(height);
                ctx.state.line.setWidth(width);
                docIter.addElement(ctx.state.line);
                ctx.state.currentPara.setNumLines(ctx.state.currentPara.getNumLines() + 1);
                // The state is reset with whether the bottom spacing still fits below the new y.
                ctx.state.reset(ctx.state.hasRoomFor(nSpacing));
            } else // pack on same line
            {
                // The block joins the current line, whose width grows by the block width.
                block.setXPos(ctx.state.xPos);
                block.setYPos(ctx.state.yPos);
                ctx.state.xPos += width;
                ctx.state.line.setWidth(ctx.state.line.getWidth() + width);
                val = height - ctx.state.line.getAscent();
                // If the block is taller than the line's ascent, the ascent is raised by the
                // difference; for example, ascent 240 and height 600 give val 360 and a new ascent
                // of 600.
                if (val > 0)
                    LineAscentAdjuster.adjustAscent(docIter, docIter.topLevel().previousIndex(), ctx.state.line, ctx.state.line.getAscent() + val);
                ctx.state.hasLine = true;
            }
            // Status is recomputed because the line move above may have changed yPos.
            block.setStatus(((!ctx.state.pageStart) && (!ctx.state.fitsHeight(ctx.state.yPos + height, nSpacing))) ? (byte) 1 : (byte) 4);
            ctx.state.setTextState(TextLayoutState.TEXT_STATE.CAN_BREAK);

            // startY tracks the lowest bottom reached by inline blocks, so later text starts below
            // the tallest one.
            ctx.state.startY = Math.max(ctx.state.yPos + height, ctx.state.startY);
        }
    }

    /**
     * Position a shape (box, table, image, etc) where the user wants it.
     *
     * @param docIter
     * @param ctx     LayoutContext
     * @param pos     ElementAbsPosition
     *
     */
    void layoutAbsolute(DocumentElementIterator docIter, LayoutContext ctx, ElementAbsPosition pos) {
        // Every call is recorded here whatever the phase; hasPending and advancePhase count these
        // entries.
        active.add(pos);

        switch (phase) {
            // In phase 0 the element is only recorded. An element whose y is not below the current
            // text y sets pending, showing that text already laid out may need another pass.
            case 0:
                activePositions.add(pos);
                if (pos.getYPos() <= ctx.state.yPos)
                    pending = true;
                break;

            case 2:
            case 1: {
                // In phases 1 and 2, an element not seen in the previous pass that turns up away
                // from a page start forces the page to end here.
                if ((!ctx.state.pageStart) && (!activePositions.contains(pos))) {
                    pos.setStatus((byte) 1);
                    ctx.state.markPageFull();
                    ElementContainer top = docIter.topLevel().getOwner(); // mark the page full
                    // If the top-level owner is not already status 1, it and its body are marked
                    // from the end backwards until the first end-of-line, which is marked too; the
                    // owner then gets 2. With no end-of-line in the body, every element gets 1 and
                    // the owner stays 1.
                    if ((top != null) && (((Element) top).getStatus() != 1)) {
                        ((Element) top).setStatus((byte) 1);
                        ListIterator iter = top.getElementBody().listIterator(top.getElementBody().size());
                        while (iter.hasPrevious()) {
                            Element e = (Element) iter.previous();
                            e.setStatus((byte) 1);
                            if (e instanceof ElementEoln) {
                                ((Element) top).setStatus((byte) 2);
                                break;
                            }
                        }
                    } else if (docIter.isCurrentFlagged())
                        docIter.currentRow().setStatus((byte) 1);
                    else
                        DebugTrace.trace();

                }
                break;
            }
        }
    }

    /**
     * Position a picture where the user wants it.
     *
     * @param docIter DocumentElementIterator
     * @param ctx     LayoutContext
     * @param pict    ElementPict
     * @param tocRun  true to use 90% of the available width
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.OutputLimitationException
     *
     */
    void layoutPict(DocumentElementIterator docIter, LayoutContext ctx, ElementPict pict, boolean tocRun) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // Only tags with image-size fill-width are resized here. The width is the room left on the
        // line, and in a TOC run the compound multiply truncates 90% back to int. For example,
        // marginRight 10080 and xPos 1440 give 8640, or 7776 in a TOC run.
        if ((pict.getTag() != null) && pict.getTag().containsAttribute("image-size") && pict.getTag().getAttribute("image-size").equals("fill-width")) {
            int width = ctx.state.marginRight - ctx.state.xPos;
            if (tocRun)
                width *= .9f;
            // Height keeps the pixel aspect ratio, multiplying before dividing; 800x600 pixels at
            // width 8640 give 8640*600/800=6480. Both sides are floored at 1.
            int height = pict.getPixelHeight() * width / pict.getPixelWidth();
            pict.getWidth().setValue(Math.max(width, 1));
            pict.getHeight().setValue(Math.max(height, 1));
        }

        layoutBlock(docIter, ctx, pict);
    }

    /**
     * Position a picture where the user wants it.
     *
     * @param docIter  DocumentElementIterator
     * @param ctx      LayoutContext
     * @param drawing  ElementDrawing
     *
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.OutputLimitationException
     *
     */
    void layoutDrawing(DocumentElementIterator docIter, LayoutContext ctx, ElementDrawing drawing) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // With an OpenXML process report the drawing is left as it is and no picture is made.
        if (context.getProcessReport() instanceof ProcessOpenXmlAPI)
            return;

        // A drawing that yields no PNG stream is skipped without being laid out.
        ElementPict pict = toPicture(drawing);
        if (pict == null)
            return;
        // The picture replaces the drawing at the iterator's position, so later steps and the
        // output see the picture.
        docIter.setCurrentElement(pict);
        layoutBlock(docIter, ctx, pict);
    }

    /**
     * Position a chart where the user wants it and draw the chart.
     *
     * @param docIter DocumentElementIterator
     * @param ctx     LayoutContext
     * @param chart   ElementChartNative
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.OutputLimitationException
     *
     */
    void layoutChart(DocumentElementIterator docIter, LayoutContext ctx, ElementChartNative chart) throws IOException, DataSourceException, TagException, OutputLimitationException, TemplateParseException {
        if (context.getProcessReport() instanceof ProcessOpenXmlAPI)
            return;

        int width = chart.getWidth().getValue();
        int height = chart.getHeight().getValue();

        // A width of zero or less is filled in. In a flagged cell it comes from half the row width
        // for Excel templates, or otherwise from the cell width minus the table's left and right
        // padding. Either way the result is raised to at least 1440*4=5760, so a 4104 cell width
        // still becomes 5760.
        if (width <= 0) {
            if (docIter.isCurrentFlagged()) {
                if (context.getHeader().isExcelTemplate())
                    width = docIter.currentRow().getProps().getWidth().getWidthTwips() / 2;
                else {
                    width = docIter.currentCell().getProps().getWidth().getWidthTwips();
                    width -= docIter.topTable().getProps().getPadding().getLeft();
                    width -= docIter.topTable().getProps().getPadding().getRight();
                }
            }
            width = Math.max(width, 1440 * 4);
        }
        // A missing height in a flagged cell is the row height minus the top and bottom padding,
        // but never less than three quarters of the width. Elsewhere it is exactly three quarters,
        // so width 5760 gives 4320.
        if (height <= 0) {
            if (docIter.isCurrentFlagged()) {
                height = Math.abs(docIter.currentRow().getProps().getHeight().getValue());
                height -= docIter.topTable().getProps().getPadding().getTop();
                height -= docIter.topTable().getProps().getPadding().getBottom();
                height = Math.max(height, width * 3 / 4);
            } else
                height = width * 3 / 4;
        }

        // The locale comes from the process report when there is one, or otherwise from the
        // header's Latin language.
        Locale locale;
        if (context.getProcessReport() != null)
            locale = context.getProcessReport().getLocale();
        else
            locale = context.getHeader().getCharProps().getLang().getLatin().getValue();
        // The chart is rendered at the computed size; with no tag passed, createPicture sizes the
        // picture from the image's pixels and DPI.
        InputStream istrm = ProcessReport.getChartProvider().createChart(chart, chart.getChartData(), width, height, locale, context.getHeader().getTheme(), 1, context.getHeader()).getStream();
        ElementPict pict = createPicture(istrm, null, 1);
        // The picture stands where the chart stood (a slide's chart is placed apart from the text).
        pict.assign((ElementAbsPosition) chart);

        // The picture takes the chart's place at the iterator position and is then laid out as a
        // normal block.
        docIter.setCurrentElement(pict);
        layoutBlock(docIter, ctx, pict);
    }

    /**
     * Convert a DrawingML to a PNG picture.
     *
     * @param drawing ElementDrawing
     * @return ElementPict
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private ElementPict toPicture(ElementDrawing drawing) throws IOException, DataSourceException {
        // A null stream means the drawing could not be rendered, and the caller then skips it.
        InputStream istrm = drawing.toPNG(context.getHeader());
        if (istrm == null)
            return null;
        ElementPict elem = createPicture(istrm, null, 1);

        // Absolute drawings get wrap 110, with anchors 10 and 20, which createPicture maps from
        // column and para. layoutBlock then measures them from the column's left and the current
        // text y.
        if (drawing.isPositionAbsolute()) {
            elem.getWrap().setValue((byte) 110);

            elem.getPositionHorizontalRelative().setValue((byte) 10);
            elem.getPositionVerticalRelative().setValue((byte) 20);
        }
        // Z order and the left and top offsets are copied whether or not the drawing is absolute.
        elem.getzIndex().setValue(drawing.getZLevel());

        elem.getLeft().setValue(drawing.getLeft());
        elem.getTop().setValue(drawing.getTop());
        return elem;
    }

    /**
     * Create a picture from the input stream.
     *
     * @param istrm    input stream on image
     * @param tag      tag associated with this (from record)
     * @param nPicType image type passed to the bitmap header reader
     * @return newly created picture element (either a copy of the one on the tag or a whole new one)
     * @throws net.evsavo.env.DataSourceException
     *          the input stream threw an exception.
     * @throws java.io.IOException  the image could not be read.
     */
    private ElementPict createPicture(InputStream istrm, BaseTag tag, int nPicType) throws DataSourceException, IOException {
        // The whole stream is read into memory, because the same bytes feed both the header reader
        // and the stored picture.
        byte[] bytes = FileUtil.readAllBytes(istrm);

        // figure image parameters (size, etc)
        ImageInfo imageinfo = ImageHandler.readBitmapHeader(bytes, nPicType, defaultDpi, defaultDpi);

        // create the picture element to add
        boolean copy = true;
        Map attr = null;
        ElementPict pict;
        // When the tag carries a picture, a new picture is built from it and its size is kept
        // (copy is false). Otherwise a fresh picture takes settings from the tag's attributes;
        // callers in this class pass null, so attr stays null.
        if ((tag != null) && (tag.getData() instanceof ElementPict)) {
            pict = new ElementPict((ElementPict) tag.getData());
            pict.setTag(tag);
            pict.setPopulated(true);
            copy = false;
        } else {
            pict = new ElementPict();
            if (tag != null)
                attr = tag.getAttributes();
        }
        pict.setCreatedFromTag(true);

        // The image bytes are registered with the header, and the returned index links the element
        // to them.
        pict.setImageIndex(context.getHeader().addPicture(null, imageinfo.getFormat(), bytes));
        pict.setPixelWidth(imageinfo.getSizeX());
        pict.setPixelHeight(imageinfo.getSizeY());
        // A DPI of -1 from the header reader means none was recorded, so defaultDpi is used.
        int dpix = ((imageinfo.getDpiX() == -1) ? defaultDpi : imageinfo.getDpiX());
        int dpiy = ((imageinfo.getDpiY() == -1) ? defaultDpi : imageinfo.getDpiY());
        pict.setNum(context.getHeader().nextPictNum());
        pict.setLegit(true);

        // The size in twips is pixels*1440/DPI unless a width or height attribute gives the number
        // directly; for example, 192 pixels at 96 DPI give 2880. Both are floored at 1.
        if (copy) {
            // figure size in twips
            if ((attr != null) && attr.containsKey("width"))
                pict.getWidth().setValue(Math.max(Integer.parseInt((String) attr.get("width")), 1));
            else
                pict.getWidth().setValue(Math.max(pict.getPixelWidth() * 1440 / dpix, 1));
            if ((attr != null) && attr.containsKey("height"))
                pict.getHeight().setValue(Math.max(Integer.parseInt((String) attr.get("height")), 1));
            else
                pict.getHeight().setValue(Math.max(pict.getPixelHeight() * 1440 / dpiy, 1));
        }

        // The specified-width value scales the height to the set width: 400x200 pixels at width
        // 2880 give 1440. The specified-height value scales the width. Fill-width is left for
        // layoutPict, and any other value except specified resets both sides to the natural size,
        // overriding the width and height attributes.
        if (attr != null) {
            String str = (String) attr.get("image-size");
            if ((str != null) && (!str.equals("specified"))) {
                if (str.equals("specified-width")) {
                    int val = pict.getPixelHeight() * pict.getWidth().getValue() / pict.getPixelWidth();
                    pict.getHeight().setValue(Math.max(val, 1));
                } else if (str.equals("specified-height")) {
                    DebugTrace.trace();
                    int val = pict.getPixelWidth() * pict.getHeight().getValue() / pict.getPixelHeight();
                    pict.getWidth().setValue(Math.max(val, 1));
                } else if (str.equals("fill-width")) {  // sized later in layoutPict
                } else
                {
                    pict.getWidth().setValue(Math.max(pict.getPixelWidth() * 1440 / dpix, 1));
                    pict.getHeight().setValue(Math.max(pict.getPixelHeight() * 1440 / dpiy, 1));
                }
            }

            // FRONT and BEHIND both set wrap 110 and differ only in z order (1 or -1); SQUARE sets
            // 115, and other values leave the wrap unchanged.
            if (attr.containsKey("wrap")) {
                if (attr.get("wrap").equals("FRONT")) {
                    pict.getzIndex().setValue(1);
                    pict.getWrap().setValue((byte) 110);
                } else if (attr.get("wrap").equals("BEHIND")) {
                    pict.getzIndex().setValue(-1);
                    pict.getWrap().setValue((byte) 110);
                } else if (attr.get("wrap").equals("SQUARE"))
                    pict.getWrap().setValue((byte) 115);
            }
            // Maps to the alignment characters read by layoutBlock's horizontal switch; unknown
            // values keep the current setting.
            if (attr.containsKey("horz-align")) {
                str = (String) attr.get("horz-align");
                if (str.equals("left"))
                    pict.getPositionHorizontal().setValue('l');
                else if (str.equals("center"))
                    pict.getPositionHorizontal().setValue('c');
                else if (str.equals("right"))
                    pict.getPositionHorizontal().setValue('r');
            }
            if (attr.containsKey("vert-align")) {
                str = (String) attr.get("vert-align");
                if (str.equals("top"))
                    pict.getPositionVertical().setValue('t');
                else if (str.equals("center"))
                    pict.getPositionVertical().setValue('c');
                else if (str.equals("bottom"))
                    pict.getPositionVertical().setValue('b');
            }
            // Maps to the anchor codes used by layoutBlock; page gives 2, which layoutBlock
            // handles in its default branch.
            if (attr.containsKey("horz-position")) {
                str = (String) attr.get("horz-position");
                if (str.equals("column"))
                    pict.getPositionHorizontalRelative().setValue((byte) 10);
                else if (str.equals("inline"))
                    pict.getPositionHorizontalRelative().setValue((byte) 0);
                else if (str.equals("margin"))
                    pict.getPositionHorizontalRelative().setValue((byte) 1);
                else if (str.equals("page"))
                    pict.getPositionHorizontalRelative().setValue((byte) 2);
            }
            if (attr.containsKey("vert-position")) {
                str = (String) attr.get("vert-position");
                if (str.equals("inline"))
                    pict.getPositionVerticalRelative().setValue((byte) 0);
                else if (str.equals("line"))
                    pict.getPositionVerticalRelative().setValue((byte) 21);
                else if (str.equals("margin"))
                    pict.getPositionVerticalRelative().setValue((byte) 1);
                else if (str.equals("page"))
                    pict.getPositionVerticalRelative().setValue((byte) 2);
                else if (str.equals("para"))
                    pict.getPositionVerticalRelative().setValue((byte) 20);
            }
        }
        return pict;
    }

    /**
     * Add a textbox to the output list.
     *
     * @param docIter DocumentElementIterator
     * @param ctx     LayoutContext
     * @param textbox ElementTextbox
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.OutputLimitationException
     *
     */
    void layoutTextbox(DocumentElementIterator docIter, LayoutContext ctx, ElementTextbox textbox) throws IOException, DataSourceException, TagException, OutputLimitationException {
        // The box is positioned as a block first, because its final y is needed to place the text
        // inside it.
        layoutBlock(docIter, ctx, textbox);

        // The first paragraph's rectangle is widened to at least the box width.
        if (ctx.state.firstPara != null)
            ctx.state.firstPara.getRect().width = Math.max(ctx.state.firstPara.getRect().width, textbox.getWidth().getValue());

        ctx.state.textbox = textbox;
        // From here on, text layout runs inside the box, starting below its top inset.
        ctx.state.yPos = textbox.getYPos() + textbox.getInset().getTop();

        // For page numbers of 4 and above, the y is shifted by the paper height minus the bottom
        // margin, then moved down by the top margin.
        if (context.getPageNum() >= 4) {
            DebugTrace.trace();
            ctx.state.yPos -= ctx.baseSection.getPaperHeight().getValue() - ctx.baseSection.getMarginBottom().getValue();
            ctx.state.yPos += ctx.baseSection.getMarginTop().getValue();
        }

        // The state is reset before bottomY is set, so the box's limit is not overwritten. A
        // fit-to-text box gets no bottom limit; otherwise the limit is its top inside y plus its
        // height.
        ctx.resetState(false);
        if (textbox.getFitShapeToText().getValue())
            ctx.state.bottomY = Integer.MAX_VALUE;
        else
            ctx.state.bottomY = ctx.state.yPos + textbox.getHeight().getValue();
        // The paragraph, character and text state are cleared so the box's text starts fresh;
        // layoutTextboxEnd must follow to restore ctx.state.textbox to null.
        ctx.state.currentPara = null;

        ctx.state.ch = null;
        ctx.state.clearState();
    }

    /**
     * Finish up a textbox.
     *
     * @param docIter DocumentElementIterator
     * @param state   TextLayoutState
     * @param textEnd ElementTextboxEnd
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.OutputLimitationException
     *
     */
    void layoutTextboxEnd(DocumentElementIterator docIter, TextLayoutState state, ElementTextboxEnd textEnd) throws IOException, DataSourceException, TagException, OutputLimitationException {
        ElementTextbox textbox = textEnd.getTextbox();
        // A fit-to-text box grows or shrinks to the text: the end y minus the box top plus the
        // bottom inset, at least 1.
        if (textbox.getFitShapeToText().getValue())
            textbox.getHeight().setValue(Math.max(state.yPos - textbox.getYPos() + textbox.getInset().getBottom(), 1));
        else {
            // lastPageFull becomes the index just after the leading run of status-3 elements. For
            // statuses 3,3,1,1 it is 2; if the first is not 3 it stays 0, and if all are 3 it
            // equals the size and nothing is split.
            if (textbox.getLinkNextTextbox() != null) {
                ElementList bodyFrom = textbox.getElementBody();
                int lastPageFull = 0;
                ListIterator li = bodyFrom.listIterator();
                while (li.hasNext() && (((Element) li.next()).getStatus() == 3))
                    lastPageFull = li.nextIndex();
                if (lastPageFull < bodyFrom.size()) {
                    // split the text at the full break
                    Element elem = (Element) (bodyFrom.get(lastPageFull));
                    // The first element that did not fit is split at a soft block break and
                    // removed; what follows it replaces the whole body of the linked box.
                    PageSplitter.BreakResult splitElems = PageSplitter.splitElement(elem, ElementBreak.SOFT_BLOCK);
                    bodyFrom.remove(lastPageFull);

                    // add existing text to next text box
                    ElementList bodyTo = textbox.getLinkNextTextbox().getElementBody();
                    bodyTo.clear();
                    if (bodyFrom.size() > lastPageFull) {
                        bodyTo.addAll(bodyFrom.subList(lastPageFull, bodyFrom.size()));
                        bodyFrom.removeRange(lastPageFull, bodyFrom.size());
                    }

                    // add new elements to old text box
                    int count;
                    // Pieces before the first break stay at the end of this box.
                    for (count = 0; count < splitElems.elements.size(); count++) {
                        if (splitElems.elements.get(count) instanceof ElementBreak)
                            break;
                        bodyFrom.addLinked((Element) splitElems.elements.get(count));
                    }
                    // add new elements to top of next text box
                    int pos = 0;
                    // Pieces after that break, with any further breaks skipped, go in order to the
                    // top of the linked box, ahead of the moved text, before its pages are merged.
                    while (count < splitElems.elements.size()) {
                        Element elem2 = (Element) splitElems.elements.get(count++);
                        if (elem2 instanceof ElementBreak)
                            continue;

                        bodyTo.insertElement(pos++, elem2);
                    }

                    bodyTo.mergePages();
                }
            } else
                textbox.setTextPastEndOfBox(state.yPos > (textbox.getYPos() + textbox.getHeight().getValue() - textbox.getInset().getBottom()));
        }

        // For a wrap-105 box, text continues on the same line just after its right edge.
        if (textbox.getWrap().getValue() == 105)
            state.xPos = textbox.getXPos() + textbox.getWidth().getValue();

        // Clearing this ends the redirection set up by layoutTextbox, so later text flows outside
        // the box again.
        state.textbox = null;
    }
}
