package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.DocIterator;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;

/**
 * Handles section, page header and worksheet boundaries for one story. It updates the story's
 * current LayoutState and the page held in DocState.
 */
class SectionLayout {
    private DocState docState;

    public SectionLayout(DocState docState) {
        this.docState = docState;
    }

    /**
     * Add a new section.
     */
    public void layoutSection(DocIterator li, StoryState storyOn, ElementSection oseg, BlockLayouter handlerPictures) throws IOException, OutputLimitationException {
        // Number of page breaks the new section needs, given the current page number and the
        // section it follows. Zero means the new section continues on the current page.
        int numPgBrks = oseg.computePageBreaks(docState.getDocument().getPageNumber(), storyOn.section);
        oseg.setPageBreaks(numPgBrks);
        // On the same page with columns that may not overlap, the new section starts below the
        // lowest column. topY is raised to the largest columnWidths entry, so those entries hold y
        // positions, not widths.
        if ((numPgBrks == 0) && (storyOn.section.getColumns().isMultiColumn()) && !docState.getDocument().getOverlapColumns().getValue())
            if ((storyOn.section != null) && storyOn.section.getColumns().isMultiColumn())
                for (int ind = 0; ind < storyOn.section.getColumns().getCount(); ind++)
                    storyOn.state.topY = Math.max(storyOn.state.topY, storyOn.state.columnWidths[ind]);
        // Header heights must be copied before storyOn.section is replaced below, because the
        // previous section's heights are read through it.
        for (int ind = 0; ind < 8; ind++)
            if (!oseg.getHeader(ind).hasHeight()) // new section does not know its header height, so copy it from the previous section
                oseg.getHeader(ind).setHeight(storyOn.section.getHeader(ind).getHeight());
        // The section is switched before setSection and before startLine or restartLine, since
        // those read margins and columns from storyOn.section.
        storyOn.section = oseg;
        docState.getPage().setSection(oseg, -1);
        // With breaks, the page number advances by the whole count: page 5 with 2 breaks becomes
        // 7. Without breaks, restartLine keeps topY and lineY and resets only x limits, column
        // index and bottomY, so text continues below the previous section.
        if (numPgBrks > 0) {
            docState.getDocument().setPageNumber(docState.getDocument().getPageNumber() + numPgBrks);
            docState.getPage().setNewPage(true);
            // pageSection follows section only when a new page starts. On a shared page, bottomY
            // keeps coming from the section that opened the page.
            storyOn.pageSection = storyOn.section;
            handlerPictures.startPage();
            storyOn.startLine();
            storyOn.state.pageStart = true;
            // Left for the caller to act on the forced break.
            storyOn.pendingBreak = true;
        } else
            storyOn.restartLine();

        // Runs last so the x limits come from the new section.
        startSection(storyOn);
    }

    /**
     * Sets the x limits for the first column of storyOn.section. With one column, text spans the
     * margins. With several, it spans column 0's width and columnWidths is reallocated to zeros
     * sized to the new column count.
     */
    public void startSection(StoryState storyOn){
        storyOn.state.leftX = storyOn.section.getLeftMargin(docState.getPage().getPageIndex());

        if (!storyOn.section.getColumns().isMultiColumn()) {
            storyOn.state.rightX = storyOn.section.getPageWidth().getValue() - storyOn.section.getRightMargin(docState
                .getPage().getPageIndex());
        } else {
            storyOn.state.sectionIndex = 0;
            storyOn.state.rightX = storyOn.state.leftX + storyOn.section.getColumns().getColumn(0).getWidth();
            storyOn.state.columnWidths = new int[storyOn.section.getColumns().getCount()];
        }
        // The section's column counter is set to 1 while sectionIndex is 0.
        storyOn.section.setCurrentColumn(1);
    }

    /**
     * Switch to a new header.
     */
    public void layoutHeader(DocIterator li, StoryState storyOn, ElementHeader poh) throws IOException, OutputLimitationException {
        // The index stays set until layoutHeaderContent resets it to -1. While it is set,
        // setPosition ignores columns.
        docState.setHeaderIndex(poh.getHeaderIndex());
        storyOn.section.getHeader(poh.getHeaderIndex()).setContent(poh.getContent());
        storyOn.state.pageStart = true;
        storyOn.layoutInPara(false);
        // Header content is laid out from the page section's top margin. layoutHeaderContent later
        // shifts it by the difference to the header distance.
        storyOn.state.topY = storyOn.pageSection.getTopMargin();
    }

    /**
     * This is called after a page header is laid out to adjust all the elements down by the header height.
     */
    public void layoutHeaderContent(DocIterator li, StoryState storyOn, ElementHeaderEnd ohdre, ArrayList<ElementAbsPosition> headerAbsolutePosObjects) {
        // get the header we have been laying out upon (which will be the correct type)
        int ind = docState.getHeaderIndex();
        Element o;
        int topMargin = storyOn.pageSection.getTopMargin();
        int adjust = 0;
        // Content was laid out from the top margin, so adjust starts by removing it. With top
        // margin 1440 and header distance 720, adjust ends at -720 for a top header.
        adjust -= topMargin;

        PageHeader hdr = storyOn.section.getHeader(ind);
        hdr.setAbsolutePositions(headerAbsolutePosObjects);
        // The first counted element sets both extremes.
        int hdrMin = Integer.MAX_VALUE;
        int hdrMax = Integer.MIN_VALUE;
        int hdrMaxBlock = 0;
        // Becomes true once any element is counted. Only after that are elements covered by
        // absolute objects skipped, so covered elements met earlier still count.
        boolean initialAdjust = false;
        DocIterator li2 = new DocIterator(hdr.getElements());
        while (li2.hasNext()) {
            o = li2.nextElement();

            if (li2.isAbsolute())
                continue; // skip absolute position objects (they govern themselves)

            // skip anything covered up by absolute objects
            if (li2.isCoveredByAbsolute() && initialAdjust)
                continue;

            // objects behind the text do not count when determining the header size
            if ((o instanceof ElementPict) && ((ElementPict) o).getBehindDoc().getValue())
                continue; // behind the text
            if (o.getType() == 15) {
                RectangleInt b = ((ElementTable) o).getTableBounds();
                hdrMin = Math.min(hdrMin, b.y);
                hdrMax = Math.max(hdrMax, b.y + b.height);
                initialAdjust = true;
            } else if (o instanceof ElementBlock) {
                ElementBlock block = (ElementBlock) o;

                // only blocks with these placement modes count towards the header size
                if ((block.getPlacement().getMode() != 105) && (block.getPlacement().getMode() != 98))
                    continue;

                // Inline blocks add only their bottom, measured from the page top. That bottom is
                // compared against the header distance below.
                if (block.getPositioning().isInline())
                    hdrMaxBlock = Math.max(hdrMaxBlock, block.getY() + block.getHeight()); // ignore top and set bottom from original height
                else {
                    // The top is clamped to the top margin, so a floating block above the margin
                    // does not stretch the header upward.
                    int y = Math.max(topMargin, block.getY());
                    hdrMin = Math.min(hdrMin, y);
                    hdrMax = Math.max(hdrMax, block.getY() + block.getHeight());
                }
                initialAdjust = true;
            } else if (o.getType() == 6) {
                RectangleInt b = ((ElementPara) o).getParaBounds();
                hdrMin = Math.min(hdrMin, b.y);
                hdrMax = Math.max(hdrMax, b.y + b.height);
                initialAdjust = true;
            } else if (o instanceof ElementRow) {
                // do not use rows in the skip section of a table
                if (!li2.getRow().isSkipRow()) {
                    RectangleInt b = ((ElementRow) o).getRowBounds();
                    hdrMin = Math.min(hdrMin, b.y);
                    hdrMax = Math.max(hdrMax, b.y + b.height);
                    initialAdjust = true;
                }
            }
        }

        // adjust the header height
        int height = hdrMax - hdrMin;
        // Only slots 0-3 use the inline-block bottom. With a block bottom of 2000 and header
        // distance 720, the height is at least 1280.
        if ((hdrMaxBlock > 0) && (ind < 4)) {
            int heightBlocks = hdrMaxBlock - storyOn.section.getHeaderDistance();
            height = Math.max(height, heightBlocks);
        }
        // The stored height is what layoutSection copies into later sections that have none.
        hdr.setHeight(height);

        // calc the adjust based on the header location and height
        switch (ind) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            default:
                // Slots 0-3, -1 and any other index are shifted so the top margin maps to the
                // header distance.
                adjust += storyOn.section.getHeaderDistance();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                // Slots 4-7 end footer distance above the page bottom. Page 15840, height 1000,
                // footer 720 and top margin 1440 give adjust 12680.
                adjust += storyOn.section.getPageHeight().getValue() - height - storyOn.section.getFooterDistance();
                break;
        }

        // now adjust it
        li2 = new DocIterator(hdr.getElements());
        // Second pass: each element is moved once. Elements that move with a parent are skipped or
        // consumed in the inner loops.
        while (li2.hasNext()) {
            o = li2.nextElement();

            if (li2.isAbsolute())
                continue;    // skip absolute position objects (they govern themselves)

            // don't move rows in skip section of a table
            if (li2.isInTable() && li2.getTableRow(li2.getRowIndex()).isSkipRow())
                continue;

            switch (o.getType()) {
                case 29:
                    ElementBlock txtBox = (ElementBlock) o;
                    if (!txtBox.getPositioning().isInline()) {
                        txtBox.setY(txtBox.getY() + adjust);
                        break;
                    }
                    // For slots 4 and up, an inline textbox is not consumed here, so its inner
                    // elements are each moved by this loop.
                    if (ind >= 4)
                        break;
                    // if an inline textbox, skip to the end of the textbox (as the block math has already dealt with moving it)
                    while (li2.hasNext()) {
                        o = li2.nextElement();
                        if (o instanceof ElementTextboxEnd)
                            break;
                    }
                    break;

                case 15:
                    ElementTable table = (ElementTable) o;
                    if (!table.getPositioning().isInline()) {
                        ((ElementPosition) o).setY(((ElementPosition) o).getY() + adjust);
                        break;
                    }

                    // if nested, just deal with outer one as they move together and we will get every row via the outer table
                    int depth = 0;
                    // depth counts nested table starts. The end that takes it below zero closes
                    // the outer table, which ends the skip.
                    while (li2.hasNext()) {
                        o = li2.nextElement();
                        if (o instanceof ElementTable)
                            depth++;
                        if ((o instanceof ElementTableEnd) && (--depth < 0))
                            break;
                    }
                    break;

                case 16:
                    ((ElementRow) o).getRowBounds().y += adjust;
                    break;

                case 7:
                case 45:
                    // Inline blocks outside tables are not moved here. Inside a table they are.
                    ElementBlock blk = (ElementBlock) o;
                    // if inline, then they get moved by the generic code
                    if (blk.getPositioning().isInline() && !li2.isInTable())
                        break;
                    blk.setY(blk.getY() + adjust);
                    break;

                case 6:
                    ((ElementPara) o).getParaBounds().y += adjust;
                    break;

                case 9:
                case 59:
                    ((ElementPosition) o).setY(((ElementPosition) o).getY() + adjust);
                    break;

                case 2:
                    ElementCell cell = (ElementCell) o;
                    // Cells with no bounds are left as they are.
                    if (cell.getCellBounds() != null)
                        cell.getCellBounds().y += adjust;
                    break;
            }
        }
        // With the index back at -1, setPosition uses section columns again.
        docState.setHeaderIndex(-1);
    }


    /**
     * Create a new, blank worksheet.
     */
    public void layoutWorksheet(DocIterator li, StoryState storyOn, ElementWorksheet ows) throws IOException, OutputLimitationException {
        // Only a name starting with the prefix marks the data worksheet.
        docState.setDataWorksheet(ows.getName().startsWith("WR_DATA"));
        storyOn.pageSection = ows;
        storyOn.section = ows;
        storyOn.state.pageStart = true;
        // Every worksheet after the first restarts the layout state and forces a break. The first
        // continues in the existing state.
        if (!docState.isFirstWorksheet()) {
            storyOn.startLine();
            storyOn.pendingBreak = true;
        }
        docState.setFirstWorksheet(false);
    }
}
