/*
 * Collects the footnotes referenced on the page being laid out and turns them into one positioned
 * footnote block at the bottom of the page. addFootnote reserves height for a footnote, with a
 * separator ahead of the first one, but only if the page still has room. layoutFootnotes gathers
 * the separator and the footnotes referenced after a given position into that block, then clears
 * the pending state with reset. The running footnoteHeight is copied into the layout state's
 * yOffset. Hard page and column breaks, PDF elements and page bounds are handled here as well.
 */
package layout2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;

/**
 * Manages footnotes during layout.
 */

class FootnoteManager {
    private ReportContext pager;
    /**
     * Sum of the heights of the pending entries, separator included.
     */
    private int footnoteHeight;
    /**
     * Pending FootInfo entries; when the list is not empty, entry 0 is the separator that
     * addFootnote put there.
     */
    private ArrayList footnotes;

    public FootnoteManager(ReportContext report) {
        pager = report;
        footnoteHeight = 0;
        footnotes = new ArrayList();
    }

    public void handleBreak(DocumentElementIterator iterator, TextLayoutState state, ElementBreak breakElement) throws IOException, OutputLimitationException {
        // Only hard page and hard column breaks are handled; any other break returns at once.
        if ((breakElement.getBreak() != ElementBreak.HARD_PAGE) && (breakElement.getBreak() != ElementBreak.HARD_COLUMN)) {
            DebugTrace.trace();
            return;
        }
        if (breakElement.getBreak() == ElementBreak.HARD_COLUMN) {
            state.pageBreakPending = true;
        }
        switch (breakElement.getBreak()) {
            case 1:
                // In case 1 nothing changes when the pager reports a page number other than -1.
                if (pager.getPageNum() != -1) {
                    DebugTrace.trace();
                    return;
                }
                breakElement.setStatus((byte) 1);
                ElementCursor current = iterator.topLevel();
                // When the top-level cursor has just passed index 2 and the body starts with a
                // character followed by a soft page break, that soft break takes this break's
                // settings and the current element is removed, so one break is left instead of
                // two.
                if ((current.previousIndex() == 2) && ((current.getBodyList().getFirstElement() instanceof ElementChar)) && ((current.getBodyList().get(1) instanceof ElementBreak))) {
                    DebugTrace.trace();
                    ElementBreak previousBreak = (ElementBreak) current.getBodyList().get(1);
                    if (previousBreak.getBreak() == ElementBreak.SOFT_PAGE) {
                        DebugTrace.trace();
                        previousBreak.assign(breakElement);
                        current.remove();
                    }
                }
                break;
            case 6:
                // Records the height reached in the current column before leaving it.
                state.columnHeights[state.columnIndex] = state.startY;
                breakElement.setStatus((byte) 1);
                // A soft column break just before this one takes this break's settings; unlike
                // case 1, neither element is removed.
                if ((iterator.recentElement(0) instanceof ElementBreak)) {
                    ElementBreak previousBreak = (ElementBreak) iterator.recentElement(0);
                    if (previousBreak.getBreak() == ElementBreak.SOFT_COLUMN) {
                        DebugTrace.trace();
                        previousBreak.assign(breakElement);
                    }
                }
                break;
        }
        return;
    }

    public void initPageBounds(LayoutContext context) {
        context.state.pageStart = true;
        context.state.xPos = (context.state.marginLeft = context.section.getMarginLeft().getValue());
        // marginRight is an x position: a paper width of 600 and a right margin of 50 give 550.
        context.state.marginRight = (context.section.getPaperWidth().getValue() - context.section.getMarginRight().getValue());
        context.state.yPos = 0;
        // bottomY comes from the base section's paper height, not from the current section's.
        context.state.bottomY = context.baseSection.getPaperHeight().getValue();
    }

    public boolean addFootnote(DocumentElementIterator iterator, LayoutContext context, ElementFootnoteReference reference) {
        ArrayList toInsert = new ArrayList();
        int totalHeight = 0;
        // The separator goes in only ahead of the first pending footnote, so its height counts
        // once per block.
        if (footnotes.size() == 0) {
            int separatorId = context.section.getFootnotes().getSeparatorId(pager.getHeader());
            ElementFootnote separator = pager.getHeader().getFootnote(separatorId).duplicate(3, 3);
            RectangleInt r = separator.getElementBody().computeBounds(null, 0, false);
            totalHeight += r.height;
            toInsert.add(new FootInfo(separator, r.height));
        }
        ElementFootnote footnote = pager.getHeader().getFootnote(reference.getId());
        RectangleInt r = footnote.getElementBody().computeBounds(null, 0, false);
        totalHeight += r.height;
        toInsert.add(new FootInfo(footnote, r.height));
        // The check covers bottom spacing, the footnotes already held and the new ones together.
        // On failure nothing is stored, so the separator and the footnote are kept or rejected as
        // a pair. Example: with an empty list, a separator of 10 and a footnote of 30, the page
        // needs room for spacing + 40; afterwards footnoteHeight and yOffset are 40.
        if (!context.state.hasRoomFor(iterator.totalBottomSpacing() + footnoteHeight + totalHeight))
            return false;
        footnotes.addAll(toInsert);
        footnoteHeight += totalHeight;
        context.state.yOffset = footnoteHeight;
        return true;
    }

    public boolean handlePdf(DocumentElementIterator iterator, LayoutContext context, ElementPdf pdfElement) throws IOException, OutputLimitationException, TagException {
        // A PDF element is accepted only when every iterator level is at its start; otherwise
        // TagException 15 is thrown.
        if (!iterator.allLevelsAtStart())
            throw new TagException(15, pdfElement.toString(), pdfElement.getTag());
        pdfElement.setStatus((byte) 1);
        // Returns true after inserting a soft page break when the page already has content, and
        // false when the layout is at the page start.
        if (!context.state.pageStart) {
            iterator.addElement(new ElementBreak(ElementBreak.SOFT_PAGE));
            return true;
        }
        return false;
    }

    public void reset() {
        footnotes.clear();
        footnoteHeight = 0;
    }

    public void layoutFootnotes(DocumentElementIterator iterator, int insertAt, TextLayoutState state, boolean append) {
        if (footnotes.size() == 0)
            return;
        ArrayList newList = new ArrayList();
        newList.add(footnotes.get(0));
        int previousHeight = footnoteHeight;
        // Entry 0 is the separator; its freshly computed height starts the new total.
        footnoteHeight = ((FootInfo) footnotes.get(0)).footnote.getElementBody().computeBounds(null, 0, false).height;
        footnotes.remove(0);
        // Scans the top-level elements from insertAt on; any break other than a hard or soft
        // column break ends the scan.
        DocumentElementIterator subiter = new DocumentElementIterator(iterator.levelAt(0).getBodyList(), insertAt, Integer.MAX_VALUE);
        while (subiter.hasNext()) {
            Element element = subiter.next();
            if ((element instanceof ElementBreak)) {
                ElementBreak breakEle = (ElementBreak) element;
                if ((breakEle.getBreak() != ElementBreak.HARD_COLUMN) && (breakEle.getBreak() != ElementBreak.SOFT_COLUMN))
                    break;
            }
            if ((element instanceof ElementFootnoteReference)) {
                ElementFootnoteReference footReferenceEle = (ElementFootnoteReference) element;
                ElementFootnote footnoteEle = pager.getHeader().getFootnote(footReferenceEle.getId());
                // Matches by reference id and moves the footnote into newList, so a second
                // reference to the same footnote finds nothing left to move.
                for (int i = 0; i < footnotes.size(); i++)
                    if (((FootInfo) footnotes.get(i)).footnote.getReferenceId() == footnoteEle.getReferenceId()) {
                        newList.add(footnotes.get(i));
                        RectangleInt r = ((FootInfo) footnotes.get(i)).footnote.getElementBody().computeBounds(null, 0, false);
                        footnoteHeight += r.height;
                        footnotes.remove(i);
                        break;
                    }
            }
        }
        // Only the separator was collected, so it goes back with the old height and no block is
        // built.
        if (newList.size() == 1) {
            footnotes.add(0, newList.get(0));
            footnoteHeight = previousHeight;
            return;
        }
        footnotes = newList;
        // Entries stack from bottomY - footnoteHeight, advancing by the heights stored when each
        // was added. Example: bottomY 800, separator 10 and footnote 30 give shifts of -760 and
        // -770.
        int currentY = state.bottomY - footnoteHeight;
        ElementFootnoteBlock footnoteBlock = new ElementFootnoteBlock();
        Iterator iter = footnotes.iterator();
        while (iter.hasNext()) {
            FootInfo footInfo = (FootInfo) iter.next();
            footInfo.footnote.getElementBody().shiftY(-currentY, false);
            footnoteBlock.getElementBody().addLastElement(footInfo.footnote);
            currentY += footInfo.height;
        }
        if (append) {
            iterator.levelAt(0).addElement(footnoteBlock);
        } else {
            iterator.levelAt(0).insertAt(footnoteBlock);
        }
        // Pending footnotes the scan did not reach were left out of newList and are no longer
        // kept.
        reset();
    }

    /**
     * Pairs a footnote with the height measured when it was added.
     */
    private static class FootInfo {
        ElementFootnote footnote;
        int height;

        private FootInfo(ElementFootnote footnote, int height) {
            this.footnote = footnote;
            this.height = height;
        }
    }
}
