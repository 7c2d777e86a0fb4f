/*
 * Drives page-level layout of sections, header and footer stories, and worksheets by editing the
 * shared LayoutContext and its current TextLayoutState. layoutSection counts the page breaks a
 * section adds, moves the cursor below open columns and carries header heights over. It then
 * either restarts the page through beginLayout or keeps it through finishLayout, and
 * setupPageMargins sets the margins. A header story is bracketed by two calls: layoutHeader stores
 * the header slot as the report page number, and positionHeader measures the laid-out body, shifts
 * it into place and sets the page number back to -1.
 */
package layout2;

import java.io.IOException;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.PageHeader;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPosition;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;

/**
 * Page-level layout orchestration for the document DOM.
 * Delegates page segmentation and header/footer layout.
 */
class PageLayoutHandler {

    /**
     * Shared report context: its header holds the page count, its field data is told of section
     * changes, and its page number marks the header slot being laid out, with -1 for the main
     * story.
     */
    private ReportContext report;

    public PageLayoutHandler(ReportContext report) {
        this.report = report;
    }

    /**
     * Lay out the current section: compute page count, set up columns,
     * carry header heights forward, and begin/finish the layout.
     *
     * @param it       document iterator
     * @param state    mutable layout state (section reference, paged, etc.)
     * @param section  resolved section element
     */
    public void layoutSection(DocumentElementIterator it, LayoutContext state,
                       ElementSection section) throws IOException, OutputLimitationException {
        // state.section still refers to the previous section here; it is replaced only further
        // down.
        int numPageBreaks = section.getNumPageBreaks(report.getHeader().getNumPages(), state.section);
        // When the cursor already sits at a page start in paged layout, one requested break is
        // already satisfied, so the count drops by one, clamped at zero: 2 becomes 1 and 0 stays
        // 0.
        if (state.state.pageStart && state.paged) {
            DebugTrace.traceIf(numPageBreaks == 2);
            numPageBreaks = Math.max(0, numPageBreaks - 1);
        }
        section.setNumPageBreaksOutput(numPageBreaks);

        // A continuous section after a multi-column one, with balancing not disabled, starts below
        // the tallest column: heights {1200, 900} with yPos 800 give yPos 1200.
        if (numPageBreaks == 0 && state.section.getColumns().isColumns() && !report.getHeader().getNoColumnBalance().getValue()
                && state.section != null && state.section.getColumns().isColumns()) {
            for (int i = 0; i < state.section.getColumns().getNumColumns(); i++)
                state.state.yPos = Math.max(state.state.yPos, state.state.columnHeights[i]);
        }
        state.state.pageBreakPending = false;

        //carry header heights forward from the previous section where not defined
        for (int i = 0; i < 8; i++) {
            // Slots 0 to 3 are headers and 4 to 7 footers; a slot the new section leaves undefined
            // takes the previous section's height.
            if (!section.getHeader(i).exists()) {
                section.getHeader(i).setHeight(state.section.getHeader(i).getHeight());
            }
        }

        // Replaced only after the previous section's columns and header heights have been read
        // above.
        state.section = section;
        report.getFieldData().enterSection(section, -1);
        // With breaks, the page count grows and field data is marked modified, the new section
        // becomes the geometry base, and beginLayout returns the cursor to the top margin. Without
        // breaks, finishLayout resets columns, margins and bottomY but keeps yPos, so the section
        // continues on the same page.
        if (numPageBreaks > 0) {
            report.getHeader().setNumPages(report.getHeader().getNumPages() + numPageBreaks);
            report.getFieldData().setModified(true);
            state.baseSection = state.section;
            state.beginLayout();
            state.state.pageStart = true;
            state.paged = true;
        } else
            state.finishLayout();
        // Runs last so the section's own margins replace those set by beginLayout or finishLayout.
        setupPageMargins(state);
    }

    /**
     * Set up page margins from the current section properties.
     */
    public void setupPageMargins(LayoutContext state) {
        // Margins are absolute x coordinates: paper 12240 with right margin 1440 gives a right
        // edge of 10800. With columns the area is column 0 and a zeroed height array is allocated;
        // xPos is not changed.
        state.state.marginLeft = state.section.getMarginLeft().getValue();
        if (!state.section.getColumns().isColumns())
            state.state.marginRight = state.section.getPaperWidth().getValue() - state.section.getMarginRight().getValue();
        else {
            state.state.columnIndex = 0;
            state.state.marginRight = state.state.marginLeft + state.section.getColumns().getColumn(0).getWidth();
            state.state.columnHeights = new int[state.section.getColumns().getNumColumns()];
        }
        state.section.setNumPages(1);
    }

    /**
     * Lay out a header element: set up fresh text content and reset state.
     */
    public void layoutHeader(DocumentElementIterator ignored, LayoutContext state,
                      ElementHeader eleHeader) throws IOException, OutputLimitationException {
        // A page number other than -1 stops setMargins from applying columns in the header body
        // and tells positionHeader which slot to finish.
        report.setPageNum(eleHeader.getHeaderInd());
        state.section.getHeader(eleHeader.getHeaderInd()).assignMeta(eleHeader.getHeader());
        state.state.pageStart = true;
        state.resetState(false);
        // The body starts at the base section's top margin, which positionHeader subtracts again
        // afterwards.
        state.state.yPos = state.baseSection.getMarginTop().getValue();
    }

    /**
     * Position a header: compute its height, apply page offset, and adjust
     * the positions of its elements.
     *
     * @param it       iterator positioned at the ElementHeaderEnd
     * @param state    mutable layout state
     * @param end      the ElementHeaderEnd marker
     */
    public void positionHeader(DocumentElementIterator it, LayoutContext state,
                        ElementHeaderEnd end) {
        int pageNum = report.getPageNum();
        int extraMarginTop = 0 - state.baseSection.getMarginTop().getValue();
        PageHeader pageHeader = state.section.getHeader(pageNum);

        // Sentinels for the union of vertical extents; if nothing contributes, int wraparound
        // makes the height MIN_VALUE - MAX_VALUE = 1.
        int startHeight = Integer.MAX_VALUE;
        int endHeight = Integer.MIN_VALUE;
        DocumentElementIterator ite = new DocumentElementIterator(pageHeader.getBody());
        while (ite.hasNext()) {
            Element bb = ite.next();
            // Flagged elements and anything inside an absolutely positioned table do not count
            // towards the height.
            if (ite.anyLevelFlagged())
                continue;

            if (ite.hasTable() && ite.currentTable().isAbsPositioned())
                continue;

            if (bb.getType() == Element.TYPE_PARA) {
                RectangleInt r = ((ElementPara) bb).getRect();
                startHeight = Math.min(startHeight, r.y);
                endHeight = Math.max(endHeight, r.y + r.height);
            } else if (bb instanceof ElementRow && !ite.topTable().isAbsPositioned()) {
                RectangleInt r = ((ElementRow) bb).getRect();
                startHeight = Math.min(startHeight, r.y);
                endHeight = Math.max(endHeight, r.y + r.height);
            }
        }
        int height = endHeight - startHeight;
        pageHeader.setHeight(height);

        // Footers end the footer margin above the paper bottom: paper 15840, height 600, footer
        // margin 720 and top margin 1440 give 13080. Headers move to the header margin: 720 - 1440
        // = -720.
        int extraBase;
        switch (pageNum) {
            // footers
            case 4:
            case 5:
            case 6:
            case 7:
                extraBase = (extraMarginTop + (state.section.getPaperHeight().getValue() - height - state.section.getMarginFooter().getValue()));
                break;

            default:
                extraBase = (extraMarginTop + state.section.getMarginHeader().getValue());
                break;
        }

        ite = new DocumentElementIterator(pageHeader.getBody());
        while (ite.hasNext()) {
            Element bb = ite.next();
            switch (bb.getType()) {
                case Element.TYPE_PARA:
                    RectangleInt r = ((ElementPara) bb).getRect();
                    r.y += extraBase;
                    break;

                case Element.TYPE_TABLE:
                    // A vertically absolute table stays where it is with all its contents; the
                    // loop counts nested tables and stops at the end marker that takes the depth
                    // below zero, which is this table's own.
                    if (((ElementTable) bb).getPositionVerticalRelative().isAbsolute()) {
                        DebugTrace.trace();
                        int tblDepth = 0;
                        while (ite.hasNext()) {
                            bb = ite.next();
                            if (bb instanceof ElementTable)
                                ++tblDepth;
                            if (bb instanceof ElementTableEnd) {
                                --tblDepth;
                                if (tblDepth < 0)
                                    break;
                            }
                        }
                        break;
                    }
                    ((ElementPosition) bb).setYPos(((ElementPosition) bb).getYPos() + extraBase);
                    break;

                case Element.TYPE_TEXT:
                    ((ElementPosition) bb).setYPos(((ElementPosition) bb).getYPos() + extraBase);
                    break;

                // Pictures and objects move unless vertically absolute outside a table.
                case Element.TYPE_PICT:
                case Element.TYPE_OBJECT:
                    ElementBlock be = (ElementBlock) bb;
                    if (!be.getPositionVerticalRelative().isAbsolute() || ite.hasTable())
                        be.setYPos(be.getYPos() + extraBase);
                    break;

                case Element.TYPE_TEXTBOX:
                    be = (ElementBlock) bb;
                    // A vertically absolute textbox is never moved itself; in a header its
                    // contents up to the end marker are skipped, while in a footer they are
                    // shifted one by one.
                    if (!be.getPositionVerticalRelative().isAbsolute()) {
                        be.setYPos(be.getYPos() + extraBase);
                        break;
                    }
                    DebugTrace.traceIf(pageNum >= 4);
                    if (pageNum < 4) {
                        while (ite.hasNext() && !(ite.next() instanceof ElementTextboxEnd)) {
                        }
                    }
                    break;

                case Element.TYPE_CELL:
                    ElementCell eleCeLL = (ElementCell) bb;

                    // Only a cell's crop rectangle, when present, is shifted.
                    if (eleCeLL.getCrop() != null)
                        eleCeLL.getCrop().y += extraBase;

                    break;

                case Element.TYPE_ROW:
                    ((ElementRow) bb).getRect().y += extraBase;
                    break;
            }
        }

        // Back to -1 so later layout is treated as the main story and columns apply again.
        report.setPageNum(-1);
    }

    /**
     * Lay out a worksheet (Excel): reset state, apply the worksheet as a section.
     */
    public void layoutWorksheet(DocumentElementIterator it, LayoutContext state,
                         ElementWorksheet worksheet) throws IOException, OutputLimitationException {
        // Refreshing is on only for worksheets whose name starts with the WR_DATA prefix.
        report.setRefreshing(worksheet.getName().startsWith("WR_DATA"));
        state.baseSection = worksheet;
        state.section = worksheet;
        state.state.pageStart = true;
        // Fields are disabled right after, so any later worksheet takes this branch and starts a
        // new page layout, while one met with fields still enabled keeps the current position.
        if (!report.isFieldsEnabled()) {
            state.beginLayout();
            state.paged = true;
        }
        report.setFieldsEnabled(false);
    }
}
