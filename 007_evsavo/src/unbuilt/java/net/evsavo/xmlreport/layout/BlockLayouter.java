package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementGroupShapeEnd;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.drawing.ElementShapeEnd;
import net.evsavo.document.element.drawing.Extent;
import net.evsavo.document.element.drawing.HorzAnchor;
import net.evsavo.document.element.drawing.Insets;
import net.evsavo.document.element.drawing.VertAnchor;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.Units;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.ProcessOpenXmlAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

public class BlockLayouter {
    private int mode;
    private boolean overflowed;

    /**
     * list of all shapes put in place during the current pass.
     */
    private ArrayList<ElementAbsPosition> currentBlocks;
    /**
     * List of blocks that are active on the page now (used to avoid placing text where it cannot go).
     */
    private ArrayList<ElementAbsPosition> activeBlocks;
    /**
     * saved list of shapes placed in the last pass (used to restore on rollback).
     */
    private ArrayList<ElementAbsPosition> savedBlocks;

    private DocState docState;

    /**
     * the default DPI for images, read from the default.image.dpi property.
     */
    private int defaultDpi = 96;

    private static Logger log = Logger.getLogger(BlockLayouter.class);

    public BlockLayouter(DocState docState) {
        this.docState = docState;
        currentBlocks = new ArrayList<>();
        activeBlocks = new ArrayList<>();
        savedBlocks = new ArrayList<>();
        String num = EvsavoReports.getProperty("default.image.dpi");
        // The property is used only when it is numeric; otherwise the default of 96 stays.
        if (!StringUtil.isNullOrEmpty(num) && StringUtil.isNumeric(num))
            defaultDpi = Integer.parseInt(num);
    }

    /**
     * @return the mode for layouting blocks - 0=initial estimation, 1 - checking active, 2 - placing shapes.
     */
    public int getMode() {
        return mode;
    }

    /**
     * @return true if there was some change in this pass.
     */
    public boolean isChanged() {
        // Mode 2 never reports a change.
        switch (mode) {
            case 0:
                return overflowed;
            case 1:
                return currentBlocks.size() != savedBlocks.size();
        }
        return false;
    }

    /**
     * @return the list of active blocks generated from the last pass.
     */
    public ArrayList<ElementAbsPosition> getActiveBlocks() {
        return activeBlocks;
    }

    /**
     * call this before beginning a pass.
     */
    public void beginPass() {
        // Each pass starts from what the previous pass registered: those blocks become both the
        // saved copy and the active set, and currentBlocks is emptied so registerAbsolute refills
        // it. isChanged in mode 1 compares the two sizes.
        mode++;
        overflowed = false;
        savedBlocks.clear();
        savedBlocks.addAll(currentBlocks);
        activeBlocks.clear();
        activeBlocks.addAll(currentBlocks);
        currentBlocks.clear();
    }

    /**
     * call this to rollback to previous pass.
     */
    public void rollback() {
        // Restores the active set from the previous pass and empties this pass's list. Mode and
        // the saved list are not changed.
        overflowed = false;
        activeBlocks.clear();
        activeBlocks.addAll(savedBlocks);
        currentBlocks.clear();
    }

    /**
     * call this to remove an item from the active list (if it is being moved to another position in story).
     *
     * @param block - block to remove from active list.
     */
    public void removeActive(ElementAbsPosition block) {
        // In mode 0 registerAbsolute already adds every block to the active list, so this is a
        // no-op there.
        if (mode == 0)
            return;

        activeBlocks.remove(block);
    }

    /**
     * call this to update an item in active list (if the size changed).
     *
     * @param block - block to add to the active list.
     */
    public void addActive(ElementAbsPosition block) {
        // No-op in mode 0 for the same reason as removeActive.
        if (mode == 0)
            return;

        activeBlocks.add(block);
    }

    /**
     * reset to initial state, ready for layout.
     */
    public void reset() {
        mode = 0;
        overflowed = false;
        currentBlocks.clear();
        activeBlocks.clear();
        savedBlocks.clear();
    }

    /**
     * get the vertical position to clear past the last active block.
     *
     * @param x     - x position we are aligning at.
     * @param y     - y position we are aligning at.
     * @param clear - clear type.
     * @return the position after the last.
     */
    public int adjustForClear(int x, int y, int clear) {
        int rtn = y;
        for (ElementAbsPosition block : activeBlocks) {
            // Blocks that do not straddle the running position are skipped. Because rtn grows
            // inside the loop, the list order matters: with y=100, a block at 50..150 lifts rtn to
            // 150, and a later block at 140..200 then counts and lifts it to 200. If the second
            // block came first, it would have been skipped.
            if (((block.getY() + block.getHeight() < rtn)) || (block.getY() > rtn))
                continue; // not in Y which breaks rows, so no action
            switch (clear) {
                case 1:
                    rtn = Math.max(rtn, block.getY() + block.getHeight());
                    break;

                case 2:
                    if (x > block.getX())
                        rtn = Math.max(rtn, block.getY() + block.getHeight());
                    break;

                case 3:
                    if (x < block.getX() + block.getWidth())
                        rtn = Math.max(rtn, block.getY() + block.getHeight());
                    break;
            }
        }

        return rtn;
    }

    void layoutBlock(DocIterator docIterator, StoryState storyOn, ElementBlock block) throws IOException, DataSourceException, TagException,
            OutputLimitationException {

        if (block.getAnchor().getRelativeTo() != 105) {
            // After the first pass the position found in mode 0 is kept. Later passes only refresh
            // the status (4 if at page start or if the block's bottom still fits, else 1) and
            // register it again.
            if (mode > 0) {
                block.setStatus((storyOn.state.pageStart || storyOn.hasRoomAt(block.getY() + block.getHeight(), docIterator.getTrailingHeight()) ? (byte) 4 : (byte) 1));
                if (block.getAnchor().getRelativeTo() != 110)
                    registerAbsolute(docIterator, storyOn, (ElementAbsPosition) block);
                return;
            }
            int leftMargin, rightMargin, pageWidth, leftPage, topPage;
            // Inside a table with layout-in-cell set, the page-relative origin is the cell's text
            // rectangle, and margins come from the current story bounds.
            if (docIterator.isInTable() && block.getLayoutInCell().getValue()) {
                leftMargin = storyOn.state.leftX;
                rightMargin = storyOn.state.rightX;
                pageWidth = rightMargin - leftMargin;
                int depth = docIterator.getTableDepth();
                RectangleInt rect = docIterator.getTable(depth).getCellRect(docIterator.getRowIndex(depth)
                        , docIterator.getColumnIndex(depth), ElementTable.RECT_AREA.TEXT);
                leftPage = rect.x;
                topPage = rect.y;
            } else {
                leftMargin = storyOn.lastSection.getLeftMargin(docState.getPageInfo().getIndex());
                rightMargin = storyOn.lastSection.getRightMargin(docState.getPageInfo().getIndex());
                pageWidth = storyOn.lastSection.getPageWidth().getValue();
                leftPage = topPage = 0;
            }
            int posHorizRel = block.getHorzAnchor().getRelativeTo();
            switch (posHorizRel) {
                // Cases 12 and 13 resolve to 14 or 15 by page parity, each choosing the opposite
                // one, so the switch below only handles 14 and 15.
                case 12:
                    posHorizRel = ((docState.getDocument().getPageNumber() & 1) == 1) ? 14 : 15;
                    break;

                case 13:
                    posHorizRel = ((docState.getDocument().getPageNumber() & 1) == 0) ? 14 : 15;
                    break;
            }
            int x;
            int diffHorz;
            switch (posHorizRel) {
                case 0:
                case 11:
                    x = (storyOn.state.textX + block.getMargin().getLeft());
                    diffHorz = 0;
                    break;

                case 1:
                    x = (leftMargin + block.getMargin().getLeft());
                    diffHorz = storyOn.state.rightX - storyOn.state.leftX - block.getWidth();
                    break;

                case 2:
                    x = (leftPage + block.getMargin().getLeft());
                    diffHorz = pageWidth - block.getWidth();
                    break;

                case 10:
                    x = (storyOn.state.leftX + block.getMargin().getLeft());
                    diffHorz = storyOn.state.rightX - storyOn.state.leftX - block.getWidth();
                    break;

                case 14:
                    x = (block.getMargin().getLeft());
                    diffHorz = leftMargin - block.getWidth();
                    break;

                case 15:
                    x = block.getMargin().getLeft() + pageWidth - rightMargin;
                    diffHorz = storyOn.lastSection.getRightMargin(docState.getPageInfo().getIndex()) - block.getWidth();
                    break;

                default:
                    AssertException._assert(false);
                    x = 0;
                    diffHorz = 0;
                    break;
            }
            // Free space for centering or right alignment. It is clamped at 0 so a block wider
            // than its area is not shifted left. Example: page width 12240 and block width 2000
            // give 10240, and centering adds 5120.
            diffHorz = Math.max(0, diffHorz);

            int posVertRel = block.getVertAnchor().getRelativeTo();
            switch (posVertRel) {
                // Same parity mapping for the vertical anchor: 24 and 25 resolve to 23 or 22 with
                // opposite choices.
                case 24:
                    posVertRel = ((docState.getDocument().getPageNumber() & 1) == 1) ? 23 : 22;
                    break;

                case 25:
                    posVertRel = ((docState.getDocument().getPageNumber() & 1) == 0) ? 23 : 22;
                    break;
            }
            int y;
            int diffVert;
            switch (posVertRel) {
                case 0:
                case 20:
                case 21:
                    y = (storyOn.state.topY + block.getMargin().getTop());
                    diffVert = 0;
                    break;

                case 1:
                    y = (storyOn.lastSection.getTopMargin() + block.getMargin().getTop());
                    diffVert = storyOn.lastSection.getPageHeight().getValue() - storyOn.lastSection.getTopMargin() - storyOn.lastSection.getBottomMargin()
                            - block.getHeight();
                    break;

                case 2:
                    y = (topPage + block.getMargin().getTop());
                    diffVert = storyOn.lastSection.getPageHeight().getValue() - block.getHeight();
                    break;

                case 22:
                    y = storyOn.lastSection.getPageHeight().getValue() - storyOn.lastSection.getFooterHeight(storyOn.lastSection.getPageIndex());
                    diffVert = storyOn.lastSection.getFooterHeight(storyOn.lastSection.getPageIndex()) - block.getHeight();
                    break;

                case 23:
                    y = (block.getMargin().getTop());
                    diffVert = storyOn.lastSection.getHeaderHeight(storyOn.lastSection.getPageIndex()) - block.getHeight();
                    break;

                default:
                    AssertException._assert(false);
                    y = 0;
                    diffVert = 0;
                    break;
            }
            diffVert = Math.max(0, diffVert);

            // if the block is at the top level and anchored vertically to the margin or paragraph, keep it on the page.
            boolean keepOnPage = docIterator.getNestingLevel() == 0 && block.getAnchor().getRelativeTo() != 110 && block.getZIndex() >= 0 && (block.getVertAnchor().getRelativeTo() == 21 || block.getVertAnchor().getRelativeTo() == 20);
            int posHoriz = block.getHorzAlign().getAlignment();
            switch (posHoriz) {
                case 42:
                case 108:
                    block.setX(x + block.getHorzOffset());
                    break;

                case 97:
                    block.setX(x);
                    break;

                case 99:
                    block.setX(x - block.getMargin().getLeft() + block.getHorzOffset() + (diffHorz / 2));
                    break;

                case 105:
                    posHoriz = ((docState.getDocument().getPageNumber() & 1) == 1) ? 108 : 114;
                    block.setX(posHoriz == 108 ? x + block.getHorzOffset() : x - block.getMargin().getLeft() + block.getHorzOffset() + diffHorz);
                    break;

                case 111:
                    posHoriz = ((docState.getDocument().getPageNumber() & 1) == 0) ? 108 : 114;
                    block.setX(posHoriz == 108 ? x + block.getHorzOffset() : x - block.getMargin().getLeft() + block.getHorzOffset() + diffHorz);
                    break;

                case 114:
                    block.setX(x - block.getMargin().getLeft() + block.getHorzOffset() + diffHorz);
                    break;

                default:
                    block.setX(x + block.getHorzOffset());
                    if (keepOnPage) {
                        // Example: page width 12240, block width 3000 and x 11000 give min(9240,
                        // 11000) = 9240, so the right edge stays on the page.
                        block.setX(Math.min(storyOn.lastSection.getPageWidth().getValue() - block.getWidth(), block.getX()));
                        block.setX(Math.max(0, block.getX()));
                    }
                    break;
            }
            int posVert = block.getVertAlign().getAlignment();
            switch (posVert) {
                case 42:
                case 116:
                    block.setY(y + block.getVertOffset());
                    break;

                case 97:
                    block.setY(y);
                    break;

                case 98:
                    block.setY(y + block.getVertOffset() + diffVert);
                    break;

                case 99:
                    block.setY(y + block.getVertOffset() + (diffVert / 2));
                    break;

                case 105:
                    posVert = ((docState.getDocument().getPageNumber() & 1) == 1) ? 116 : 98;
                    break;

                case 111:
                    posVert = ((docState.getDocument().getPageNumber() & 1) == 0) ? 116 : 98;
                    break;

                default:
                    block.setY(y + block.getVertOffset());
                    if (keepOnPage) {
                        int topHeader = storyOn.lastSection.getHeaderHeight(docState.getDocument().getPageNumber());
                        int bottomHeader = storyOn.lastSection.getFooterHeight(docState.getDocument().getPageNumber());
                        // Keeps the block between the header and the footer. The max is applied
                        // last, so a block taller than the space sticks to the header.
                        block.setY(Math.min(storyOn.lastSection.getPageHeight().getValue() - bottomHeader - block.getHeight(), block.getY()));
                        block.setY(Math.max(topHeader, block.getY()));
                    }
                    break;
            }
            // Text-relative blocks carry the distance from the left edge to the text cursor in
            // their offset.
            if (block.isTextRelative())
                block.horzOffset = block.getHorzOffset() + (storyOn.state.textX - storyOn.state.leftX);
        }


        int cx = block.getWidth();
        int cy = block.getHeight();

        block.setStatus((storyOn.state.pageStart || storyOn.hasRoomAt(storyOn.state.topY + cy, docIterator.getTrailingHeight()) ? (byte) 4 : (byte) 1));
        // Relative-to 110 blocks get a status but are never registered, so they never push text
        // aside.
        if (block.getAnchor().getRelativeTo() == 110) {
            storyOn.state.setBreakType(LayoutState.LineBreak.CAN_BREAK);
            return;
        }

        ElementPara paraOn = storyOn.state.para;
        boolean endpara = paraOn != null && paraOn.getBody().lastElement().equals(block);
        // Any block not anchored relative-to 105 is registered and returns here, except in a table
        // when it is the last element of its paragraph. That case falls through to the in-line
        // flow below.
        if ((block.getAnchor().getRelativeTo() != 105) && (!docIterator.isInTable() || !endpara)) {
            registerAbsolute(docIterator, storyOn, (ElementAbsPosition) block);
            storyOn.state.setBreakType(LayoutState.LineBreak.CAN_BREAK);
            return;
        }

        // save current state info
        int trailingHeight = docIterator.getTrailingHeight();

        // An empty line always accepts the block even if it is wider than the room left, so an
        // oversized block is placed rather than starting yet another line.
        if ((storyOn.state.breakType == LayoutState.LineBreak.EMPTY_LINE) || (cx <= storyOn.state.rightX - storyOn.state.listPara.getFormat()
                .getIndent().getRight() - storyOn.state.textX)) {
            // fits on line
            block.setX((storyOn.state.textX + block.getMargin().getLeft()));
            block.setY((storyOn.state.topY));

            storyOn.state.textX += cx + block.getMargin().getLeft();
            storyOn.state.line.setWidth(storyOn.state.line.getWidth() + cx);
            // Example: line height 240 and cy 400 give xtra 160, so the line is grown to 400.
            int xtra = cy - storyOn.state.line.getHeight();
            // if we had to grow the line, make it fit in the cell (at the bottom).
            if (xtra > 0)
                LineFitter.growLine(docIterator, docIterator.getStackSize() - 1, docIterator.getCurrentIterator()
                        .previousIndex(), storyOn.state.line, true, storyOn.state.line.getHeight() + xtra);
            storyOn.state.inTable = true;
        } else {
            // doesn't fit on the line, so start a new line for it
            storyOn.state.topY += storyOn.state.line.getAscent() + storyOn.state.line.getDescent() + storyOn.state.line.getLeading()
                    + Math.abs(storyOn.state.para.getFormat().getSpacing().getBefore());
            storyOn.state.textX = storyOn.state.leftX + storyOn.state.para.getFormat().getIndent().getLeft();
            block.setX(storyOn.state.textX);
            block.setY(storyOn.state.topY);

            storyOn.state.textX += cx;
            storyOn.state.line = new ElementEoln(2);
            storyOn.state.line.setHeight((cy));
            storyOn.state.line.setWidth((cx));
            // The new ElementEoln is appended to the body found from the iterator stack, so the
            // block ends up on its own line.
            appendToStory(block, docIterator, storyOn.state.line);
            storyOn.state.para.setLineCount(storyOn.state.para.getLineCount() + 1);
            storyOn.state.setBreakType(storyOn.hasRoomFor(trailingHeight));

        }
        // Status is computed again because topY may have moved down in the else branch.
        block.setStatus((storyOn.state.pageStart || storyOn.hasRoomAt(storyOn.state.topY + cy, trailingHeight) ? (byte) 4 : (byte) 1));
        storyOn.state.setBreakType(LayoutState.LineBreak.CAN_BREAK);
        storyOn.state.lineY = Math.max(storyOn.state.topY + cy, storyOn.state.lineY);

    }

    /**
     * Append to the story (block is an inline shape - but may be in space, table cell, or paragraph.
     *
     * @param block - our shape.
     * @param it    - our iterator.
     * @param elem  - the element to use as the EOLN or ending element.
     */
    private void appendToStory(ElementBlock block, DocIterator it, Element elem) {
        int idx = 0;
        // When the block is itself a body, the line goes one level further up the stack. A
        // negative index falls back to 0.
        if (block instanceof IElementBody)  // paragraph
            idx = it.getStackSize() - 2;
        else  // space or table cell
            idx = it.getStackSize() - 1;
        if (idx < 0) {
            Diagnostics.trap();
            idx = 0;
        }
        it.getBodyAt(idx).appendElement(elem);
    }

    /**
     * layout a shape after placing the location and size.
     *
     * @param docIterator - our iterator.
     * @param storyOn     - current story/document state.
     * @param shape       - shape to process
     * @throws IOException
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     */
    void layoutShape(DocIterator docIterator, StoryState storyOn, ElementShape shape) throws IOException, DataSourceException,
            TagException, OutputLimitationException {
        // Group placement must come first because layoutBlock reads the offsets and anchors it
        // sets.
        if (shape.getParent() instanceof ElementGroupShape)
            positionInGroup(shape, (ElementGroupShape) shape.getParent());

        layoutBlock(docIterator, storyOn, shape);

        // The shape's content is laid out from its top, and bottomY bounds it to the shape's
        // height. Para and lastChar are cleared so the content starts fresh. finishShape pops this
        // entry.
        storyOn.state.containerStack.push(shape);
        storyOn.state.topY = shape.getY();
        storyOn.layoutInPara(false);
        storyOn.state.bottomY = (storyOn.state.topY) + shape.getHeight();

        storyOn.state.para = null;
        storyOn.state.lastChar = null;
        storyOn.state.clearState();
    }

    /**
     * position a shape in a group (update location of shape based on group).
     *
     * @param shape - our shape
     * @param group - our group.
     */
    private void positionInGroup(ElementShape shape, ElementGroupShape group) {
        int sx = shape.getScaleX(group);
        int sy = shape.getScaleY(group);

        int x = shape.getRawX();
        int y = shape.getRawY();
        int xc = shape.getChildOffsetX(group);
        int yc = shape.getChildOffsetY(group);

        // Child offset scaled into the group. Example: raw x 200, child offset 100 and scale 2
        // give 200 EMU, which is then converted to twips and added to the group's offset.
        int left = (x * sx) - (xc * sx);
        int top = (y * sy) - (yc * sy);

        shape.horzOffset = group.getHorzOffset() + Units.emuToTwips((float) left);
        shape.vertOffset = group.getVertOffset() + Units.emuToTwips((float) top);
        // The shape takes the group's anchors and wrap so layoutBlock positions it like the group.
        shape.horzAnchor = new HorzAnchor(group.getHorzAnchor());
        shape.vertAnchor = new VertAnchor(group.getVertAnchor());
        shape.wrapType = new WrapType(group.getWrapType());
        shape.wrapSide = new WrapType(group.getWrapSide());
    }

    /**
     * finish a shape after its content was laid out.
     *
     * @param stateOn  - current story state.
     * @param shapeEnd - shape to process
     */
    void finishShape(LayoutState stateOn, ElementShapeEnd shapeEnd) {
        ElementShape shape = (ElementShape) shapeEnd.getStart();

        ElementTextbox textbox = shape.getTextbox();
        // The shape takes on its textbox's size, which may have changed during layout.
        if (textbox != null)
            shape.setExtent(new Extent(textbox.getExtent().getWidth(), textbox.getExtent().getHeight()));

        // A relative-to 105 shape moves the text cursor past its right edge.
        if (shape.getAnchor().getRelativeTo() == 105)
            stateOn.textX = shape.getX() + shape.getWidth();

        stateOn.containerStack.pop();
    }

    /**
     * process absolute positioned blocks (shapes, text boxes, images, etc. - anything other than inline objects).
     * This is used as a way to avoid placing text over an object.
     *
     * @param docIterator - our iterator.
     * @param storyOn     - the current story state while laying out.
     * @param block       - our block in question.
     */
    void registerAbsolute(DocIterator docIterator, StoryState storyOn, ElementAbsPosition block) {
        if (block.getStatus() == 1) {
            return;
        }

        // Blocks are recorded in every mode, including mode 1, so that isChanged can compare this
        // pass's count with the saved one.
        currentBlocks.add(block);
        switch (mode) {
            case 0:  // initial estimation
                activeBlocks.add(block);
                // In mode 0 every block is taken as active. A block whose top is at or above the
                // current text position is one the text already ran past, which flags the pass as
                // changed.
                if (block.getY() <= storyOn.state.topY)
                    overflowed = true;
                break;

            case 1:  // checking active blocks
            case 2:  // placing blocks
                // In later passes, a block that was not active in the previous pass cannot take
                // text away mid-page. It is marked status 1, the story moves to its bottom, and
                // the owning body is marked too.
                if (!storyOn.state.pageStart && !activeBlocks.contains(block)) {
                    block.setStatus((byte) 1);
                    storyOn.state.moveToBottom();
                    IElementBody parent = docIterator.getCurrentIterator().getOwner();
                    if ((parent != null) && (((Element) parent).getStatus() != 1)) {
                        ((Element) parent).setStatus((byte) 1);
                        // Walks the owner's elements from the end, marking each as status 1 until
                        // the last ElementEoln. If one is found, the owner gets status 2 instead
                        // of 1.
                        for (ListIterator<Element> li = parent.getBody().listIterator(parent.getBody()
                                .size()); li.hasPrevious(); ) {
                            Element elemOn = li.previous();
                            elemOn.setStatus((byte) 1);
                            if (elemOn instanceof ElementEoln) {
                                ((Element) parent).setStatus((byte) 2);
                                break;
                            }
                        }
                    } else {
                        // When there is no owner, or it was already status 1, the enclosing table
                        // row carries the status instead.
                        if (docIterator.isInRow()) {
                            ElementRow row = docIterator.getRow();
                            row.setStatus((byte) 1);
                        } else Diagnostics.trap();
                    }
                }
                break;
        }
    }

    /**
     * perform layout and scaling of a picture.
     *
     * @param docIterator    - our iterator.
     * @param storyOn        - the current story state while laying out.
     * @param pict           - our picture in question.
     * @param isExcelTemplate if a template is being generated or not;
     * @throws IOException
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     */
    void layoutPict(DocIterator docIterator, StoryState storyOn, ElementPict pict, boolean isExcelTemplate) throws IOException, DataSourceException,
            TagException, OutputLimitationException {
        int maxHeight = availableHeight(storyOn);

        // fill-width always scales to the available width. Auto-fit below only shrinks, and only
        // outside layout-in-cell, and it sees the width fill-width has already set.
        if (pict.getAttributes() != null && pict.getAttributes().containsAttribute("image-size") && pict.getAttributes().getAttribute("image-size").
                equals("fill-width")) {
            int width = availableWidth(storyOn, isExcelTemplate);
            scalePict(pict, width, maxHeight);
        }
        if (pict.isAutoFit() && !pict.getLayoutInCell().getValue()) {
            int width = availableWidth(storyOn, isExcelTemplate);
            if (pict.getWidth() > width)
                scalePict(pict, width, maxHeight);
        }
        layoutBlock(docIterator, storyOn, pict);
    }

    /**
     * calculate the available width for a picture.
     *
     * @param storyOn        - our current story state.
     * @param isExcelTemplate if a template is being generated or not;
     * @return the available width.
     */
    private static int availableWidth(StoryState storyOn, boolean isExcelTemplate) {
        int width = storyOn.state.rightX - storyOn.state.textX;
        if (isExcelTemplate)
            width *= 0.9f;
        return width;
    }

    /**
     * determine available height on page for a picture.
     *
     * @param storyOn - our current story state.
     * @return the available height.
     */
    private static int availableHeight(StoryState storyOn) {
        return storyOn.state.bottomY - storyOn.state.topY;
    }

    /**
     * scale a picture to fit the provided width and height,
     *
     * @param pict      - our picture to size
     * @param width     - width
     * @param maxHeight - max height
     */
    public static void scalePict(ElementPict pict, int width, int maxHeight) {
        // first adjust for height
        int height = pict.getImageHeight() * width / pict.getImageWidth();
        if (height > maxHeight) {
            width = pict.getImageWidth() * maxHeight / pict.getImageHeight();
            height = maxHeight;
        }
        pict.setExtent(new Extent(Math.max(width, 1), Math.max(height, 1)));
    }

    /**
     * Layout a drawing as a picture.
     *
     * @param docIterator - our iterator.
     * @param storyOn     - our current story state
     * @param drawing     - our vector drawing.
     * @throws IOException
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     * @throws TinyException
     */
    void layoutDrawing(DocIterator docIterator, StoryState storyOn, ElementDrawing drawing) throws IOException, DataSourceException,
            TagException, OutputLimitationException, TinyException {
        // Drawings are left as they are for ProcessOpenXmlAPI.
        if (docState.getProcessor() instanceof ProcessOpenXmlAPI)
            return;
        ElementPict pict = drawingToPict(drawing);
        if (pict == null)
            return; // we did not convert for some reason
        // The picture replaces the drawing in the iterator, so later passes see the picture.
        docIterator.replaceCurrent(pict);
        layoutBlock(docIterator, storyOn, pict);
    }

    /**
     * convert a vector drawing to a picture (raster data).
     *
     * @param drawing - our vector drawing.
     * @return the picture info.
     * @throws IOException
     * @throws DataSourceException
     * @throws TinyException
     */
    private ElementPict drawingToPict(ElementDrawing drawing) throws IOException, DataSourceException, TinyException {
        InputStream image = drawing.toImage(docState.getDocument());
        if (image == null)
            return null;

        Diagnostics.trap();

        ElementPict pict = new ElementPict(docState.getDocument(), image, 1);
        Diagnostics.trap();
        // Only anchored drawings take wrap and anchors from the drawing. Offsets and z-index are
        // always copied.
        if (drawing.isAnchored()) {
            pict.wrapType = new WrapType(drawing.getWrapType());
            pict.horzAnchor = new HorzAnchor((byte) 10);
            pict.vertAnchor = new VertAnchor((byte) 20);
        }
        pict.setZIndex(drawing.getZIndex());
        pict.horzOffset = drawing.getHorzOffset();
        pict.vertOffset = drawing.getVertOffset();
        return pict;
    }

    /**
     * process an open text box we hit in the story (a text box inside a shape gets its offsets reset to 0).
     *
     * @param docIterator - our iterator.
     * @param storyOn     - our current story state
     * @param textbox     - our text textbox we are now processing.
     * @throws IOException
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     */
    void layoutTextbox(DocIterator docIterator, StoryState storyOn, ElementTextbox textbox) throws IOException, DataSourceException,
            TagException, OutputLimitationException {

        // Inside a shape the box's own offsets are dropped. With anchors 10 and 21, layoutBlock
        // takes x from the story's leftX and y from its topY.
        if (textbox.getParent() instanceof ElementShape) {
            textbox.horzOffset = 0;
            textbox.vertOffset = 0;
            textbox.horzAnchor = new HorzAnchor((byte) 10);
            textbox.vertAnchor = new VertAnchor((byte) 21);
        }

        // Rotate the textbox if needed.

        if (textbox.getTextDirection().getCode() == 1)
            textbox.setExtent(new Extent(textbox.getExtent().getHeight(), textbox.getExtent().getWidth()));

        layoutBlock(docIterator, storyOn, textbox);
        if (storyOn.state.listPara != null)
            storyOn.state.listPara.getBounds().width = Math.max(storyOn.state.listPara.getBounds().width, textbox.getWidth());

        storyOn.state.containerStack.push(textbox);
        storyOn.state.topY = textbox.getY() + textbox.getInset().getTop();
        storyOn.layoutInPara(false);
        // Auto-size boxes get no bottom limit, so all the text is laid out before the height is
        // measured.
        if (textbox.getAutoSize().getValue())
            storyOn.state.bottomY = Integer.MAX_VALUE;
        else
            storyOn.state.bottomY = storyOn.state.topY + textbox.getHeight();
        storyOn.state.para = null;
        storyOn.state.lastChar = null;
        storyOn.state.clearState();
    }

    /**
     * finish laying out a text box (recalc size if auto-resize, move overflow to the linked box, align and rotate the content).
     *
     * @param ff          - our page formatter.
     * @param docIterator - our iterator.
     * @param stateOn     - our current story state
     * @param endTextbox  - our text textbox we are now processing.
     * @throws IOException
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     */
    void finishTextbox(PageLayout ff, DocIterator docIterator, LayoutState stateOn, ElementTextboxEnd endTextbox) throws IOException,
            DataSourceException, TagException, OutputLimitationException {
        ElementTextbox textbox = endTextbox.getTextbox();
        if (textbox.getAutoSize().getValue()) {
            // we just adjust height
            RectangleInt rect = textbox.getContentBounds();
            if (rect.height != 0) {
                Insets inset = textbox.getInset();
                Insets padding = textbox.getPadding();
                Border border = textbox.getBorder();
                int height = rect.height + inset.getTop() + inset.getBottom() + padding.getTop() + padding.getBottom() + border.getLineWidth() * 2;
                // Auto-size only changes height. Example: content 1000, insets 72 top and 72
                // bottom, no padding and a border of 10 give 1000 + 144 + 20 = 1164. A zero
                // content height leaves the extent as it is.
                textbox.setExtent(new Extent(textbox.getExtent().getWidth(), height));
            }
        } else if (textbox.getOverflowTarget() != null) {
            // move the content that did not fit into the linked box.
            ListBody body = textbox.getBody();
            int index = 0;
            // Finds the first element whose status is not 3. If the very first one is not 3, index
            // stays 0 and all content moves on. If all are 3, index equals the size and nothing
            // moves.
            for (ListIterator<Element> li = body.listIterator(); li.hasNext(); ) {
                Element element = li.next();
                if (element.getStatus() != 3)
                    break;
                index = li.nextIndex();
            }
            if (index < body.size()) {
                // That element is split. Pieces before the first ElementBreak stay in this box,
                // and the rest go to the front of the linked box with the breaks dropped.
                BreakSplitter.BreakResult brkElems = BreakSplitter.split(body.get(index), 7, false);
                body.removeElementAt(index);
                ListBody bodyNext = textbox.getOverflowTarget().getBody();
                // The linked box's old content is dropped before the overflow is put in.
                bodyNext.clear();
                if (body.size() > index) {
                    bodyNext.addAll(body.subList(index, body.size()));
                    body.removeRange(index, body.size());
                }
                int offset = 0;
                for (; (offset < brkElems.elements.size()) && !(brkElems.elements.get(offset) instanceof ElementBreak); )
                    body.appendElement(brkElems.elements.get(offset++));
                index = 0;
                while (offset < brkElems.elements.size()) {
                    Element element = brkElems.elements.get(offset++);
                    if (element instanceof ElementBreak)
                        continue;
                    bodyNext.insertElement(index++, element);
                }
                bodyNext.refresh();
            }
        } else {
            // Without auto-size or a link, the box only records whether text ran below its bottom
            // inset.
            textbox.setOverflowed(stateOn.topY > (textbox.getY() + textbox.getHeight() - textbox.getInset().getBottom()));
        }


        if (textbox.getAnchor().getRelativeTo() == 105)
            stateOn.textX = textbox.getX() + textbox.getWidth();


        //Add vertical alignment to textbox
        alignTextbox(textbox, ff);

        //If textbox was rotated, then rotate the containing rectangle, and then the textbox and its contents.
        if (textbox.getTextDirection().getCode() == 1) {
            RectangleInt rectLayout = new RectangleInt(textbox.getX(), textbox.getY(), textbox.getWidth(), textbox.getHeight());
            RectangleInt rectLayoutOriginal = new RectangleInt(rectLayout);
            // Undoes the width/height swap made in layoutTextbox before laying out again. The
            // original rectangle is kept for the rotation.
            textbox.setExtent(new Extent(rectLayout.getHeight(), rectLayout.getWidth()));
            try {
                ff.layoutTextboxes(textbox.getBody(), rectLayout);
            } catch (TemplateParseException | TinyException e1) {
                log.warn("processTextboxEnd()", e1);
            }

            int angle = textbox.getRotation().getValue();
            rotateTextbox(stateOn, textbox, rectLayoutOriginal, angle);
        }

        stateOn.containerStack.pop();
    }

    /**
     * Add vertical alignment to textbox each line
     *
     * @param textbox
     * @param ff
     * @throws IOException
     * @throws OutputLimitationException
     * @throws DataSourceException
     * @throws TagException
     */
    private void alignTextbox(ElementTextbox textbox, PageLayout ff) throws IOException, OutputLimitationException, DataSourceException,
            TagException {
        switch (textbox.getVerticalAlignment().getCode()) {
            case 1:
                int h = measureContentHeight(textbox);
                // A zero height means no paragraphs, or one extends past the box, and then the
                // content is left where it is.
                if (h != 0) {
                    // Centers the content in the space inside the insets. Example: y 1000, height
                    // 2000, insets 100 and 100, h 600 give 1000 + 100 + 900 - 300 = 1700.
                    int y = textbox.getY() + textbox.getInset().getTop() + ((textbox.getHeight() - textbox.getInset().getTop() - textbox.getInset().getBottom()) / 2) - (h / 2);
                    placeTextContent(textbox, ff, y, h);
                }
                break;

            case 2:
                h = measureContentHeight(textbox);
                if (h != 0) {
                    // Puts the content's bottom on the bottom inset.
                    int y = (textbox.getY() + textbox.getHeight()) - textbox.getInset().getBottom() - h;
                    placeTextContent(textbox, ff, y, h);
                }
                break;

            default:
                break;
        }
    }

    private void placeTextContent(ElementTextbox textbox, PageLayout ff, int y, int h) throws IOException, OutputLimitationException,
            DataSourceException, TagException {
        try {
            Insets inset = textbox.getInset();
            int x = textbox.getX() + inset.getLeft();
            int w = textbox.getExtent().getWidth() - inset.getLeft() - inset.getRight();
            RectangleInt rectLayout = new RectangleInt(x, y, w, h);
            ff.layoutBody(textbox.getBody(), rectLayout);
        } catch (TemplateParseException | TinyException e1) {
            log.warn("verticallyAlignContent()", e1);
        }
    }

    /**
     * @return the height of the paragraphs in the text box, or 0 if any of them extends past its bottom.
     */
    private int measureContentHeight(ElementTextbox textbox) {
        int yBottom = textbox.getY() + textbox.getHeight();
        List<Element> body = new ArrayList<>();
        for (Element e : textbox.getBody()) {
            if (e instanceof ElementPara) {
                ElementPara para = (ElementPara) e;
                // Any paragraph reaching below the box makes the whole measure 0.
                if ((para.getBounds().getY() + para.getBounds().getHeight()) > yBottom)
                    return 0;
                body.add(e);
            }
        }

        int hTotal = 0;
        int hLast = 0;
        int yPrev = 0;
        for (Element e : body) {
            if (e instanceof ElementPara) {
                ElementPara para = (ElementPara) e;
                int y = para.getBounds().getY();
                // Sums the gaps between paragraph tops plus the last paragraph's height. Example:
                // tops 100 and 160, last height 40 give 60 + 40 = 100. A paragraph whose top is 0
                // starts no gap.
                if (yPrev > 0)
                    hTotal += y - yPrev;
                yPrev = y;
                hLast = para.getBounds().getHeight();
            }
        }
        hTotal += hLast;
        return hTotal;
    }

    /**
     * Rotate the textbox and its containing rectangle.  Update coords of all objects inside rectangle.
     *
     * @param stateOn
     * @param cellRotate
     * @param rectCell
     * @param rotationDeg
     */
    private static void rotateTextbox(LayoutState stateOn, ElementTextbox cellRotate, RectangleInt rectCell, double rotationDeg) {
        float[][] matrix = new float[3][3];
        matrix[0][2] = matrix[1][2] = 0.0f;
        matrix[2][2] = 1.0f;
        int X = rectCell.x;
        int Y = rectCell.y;

        double angleRadians = Math.toRadians(rotationDeg);
        // Row-vector layout: x' = m00*x + m10*y + m20 and y' = m01*x + m11*y + m21. Rounding
        // absorbs the float error in cos and sin.
        matrix[0][0] = (float) Math.cos(angleRadians);
        matrix[0][1] = (float) Math.sin(angleRadians);
        matrix[1][0] = -matrix[0][1];
        matrix[1][1] = matrix[0][0];

        int heightBody = cellRotate.getBody().measure(null, 0, true)
                .height + cellRotate.getInset().getTop();
        // For 90 degrees the corner (X, Y) maps to (X + adjustment, Y). The adjustment depends on
        // the vertical alignment code, using the body height.
        if (rotationDeg == 90.0) {

            matrix[2][0] = Y + X;
            switch (cellRotate.getVerticalAlignment().getCode()) {
                case 0:
                    matrix[2][0] += rectCell.height;
                    break;

                case 1:
                    matrix[2][0] += rectCell.height / 2 + heightBody / 2;
                    break;

                case 2:
                    matrix[2][0] += heightBody;
                    break;
            }

            matrix[2][1] = -X + Y;
        } else {

            // Every angle other than 90 uses this translation. With sin -1 the corner (X, Y) maps
            // to (X + adjustment, Y + width).
            matrix[2][0] = -Y + X;
            switch (cellRotate.getVerticalAlignment().getCode()) {
                case 1:
                    matrix[2][0] += rectCell.height / 2 - heightBody / 2;
                    break;

                case 2:
                    matrix[2][0] += rectCell.height - heightBody;
                    break;
            }
            matrix[2][1] = X + Y + rectCell.width;
        }

        transformBody(matrix, cellRotate.getBody());
    }

    private static void transformBody(float[][] matrix, ListBody body) {
        for (Element elem : body) {
            if (elem instanceof ElementPosition) {
                ElementPosition pos = (ElementPosition) elem;
                int x = pos.getX();
                int y = pos.getY();
                pos.setX(Math.round(matrix[0][0] * x + matrix[1][0] * y + matrix[2][0]));
                pos.setY((Math.round(matrix[0][1] * x + matrix[1][1] * y + matrix[2][1])));
            }
            else if (elem instanceof ElementPara) {
                RectangleInt rect = ((ElementPara) elem).getBounds();
                int xEnd = rect.x + rect.width;
                int yEnd = rect.y + rect.height;
                rect.width = Math.round(matrix[0][0] * xEnd + matrix[1][0] * yEnd + matrix[2][0]) - rect.x;
                rect.height = (Math.round(matrix[0][1] * xEnd + matrix[1][1] * yEnd + matrix[2][1])) - rect.y;
            }
            // Nested bodies are transformed with the same matrix.
            if (elem instanceof IElementBody)
                transformBody(matrix, ((IElementBody)elem).getBody());
        }
    }

    /**
     * layout a group shape in document after placing the location and size.
     *
     * @param docIterator - our document iterator.
     * @param storyOn     - current story state.
     * @param element     - group shape element.
     * @throws OutputLimitationException
     * @throws DataSourceException
     * @throws TagException
     * @throws IOException
     */
    public void layoutGroupShape(DocIterator docIterator, StoryState storyOn, ElementGroupShape element) throws OutputLimitationException,
            DataSourceException, TagException, IOException {
        layoutBlock(docIterator, storyOn, element);

        // The group's content is laid out from its top and bounded by its height.
        storyOn.state.containerStack.push(element);
        storyOn.state.topY = element.getY();
        storyOn.layoutInPara(false);
        storyOn.state.bottomY = storyOn.state.topY + element.getHeight();
        storyOn.state.para = null;
        storyOn.state.lastChar = null;
        storyOn.state.clearState();
    }

    public void finishGroupShape(LayoutState stateOn, ElementGroupShapeEnd element) {
        ElementGroupShape group = (ElementGroupShape) element.getStart();
        // Like finishShape, a relative-to 105 group moves the text cursor past it, and the pop
        // matches the push in layoutGroupShape.
        if (group.getAnchor().getRelativeTo() == 105)
            stateOn.textX = group.getX() + group.getWidth();
        stateOn.containerStack.pop();
    }
}
