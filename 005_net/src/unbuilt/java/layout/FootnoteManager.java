package layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementListIterator;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;

/** One object which manages everything for footnotes. */

class FootnoteManager {
    /** The context we are processing. Passed in the constructor. */
    private ReportContext ctx;

    /** Information on the collected but not yet placed footnotes. Cleared on reset. */
    private ArrayList pending;

    /** The current height of the footnotes. Cleared on reset. */
    private int footnoteHeight;


    public FootnoteManager(ReportContext ctx) {
        this.ctx = ctx;

        this.footnoteHeight = 0;
        pending = new ArrayList();
    }


    /** Stores all the info for an footnote so we can place it quickly. */
    private static class FootInfo {
        /** The reference to the footnote text. */
        ElementFootnote footnote;

        /** The height of the footnote. */
        int height;

        private FootInfo(ElementFootnote footnote, int height) {
            this.footnote = footnote;
            this.height = height;
        }

    }

    /** Handles break elements of type 1 and 6.
     *
     * @param cursor The cursor we are processing.
     * @param flowState The current flow state.
     * @param eb The break element.
     */
    public void handleBreak(ElementCursor cursor, FlowState flowState, ElementBreak eb) throws IOException, OutputLimitationException {
        // Break types other than 1 and 6 return without their status being set.
        if (eb.getBreak() != 1 && eb.getBreak() != 6) {
            Checks.checkpoint();
            return;
        }
        if (eb.getBreak() == 6)
            flowState.hasBreak = true;

        switch (eb.getBreak()) {
            case 1: {
                // A type 1 break is only handled when activeIndex is -1.
                if (ctx.activeIndex() != -1) {
                    Checks.checkpoint();
                    return;
                }
                eb.setStatus((byte)1);
                ElementListIterator lines = cursor.lineIterator();
                // With exactly two elements before the iterator, a char then a type 2 break, that
                // break takes over this one via assign. The iterator's current entry is then
                // removed.
                if (lines.previousIndex() == 2 && lines.elements().first() instanceof ElementChar
                        && lines.elements().get(1) instanceof ElementBreak) {
                    Checks.checkpoint();
                    ElementBreak prevBreak = (ElementBreak)lines.elements().get(1);
                    if (prevBreak.getBreak() == 2) {
                        Checks.checkpoint();
                        prevBreak.assign(eb);
                        lines.remove();
                        return;
                    }
                }
                break;
            }
            case 6:
                // breakIndex is not advanced here.
                flowState.breakPositions[flowState.breakIndex] = flowState.currentY;
                eb.setStatus((byte)1);
                // A type 5 break directly at the cursor takes on this break's settings.
                if (cursor.elementAt(0) instanceof ElementBreak) {
                    ElementBreak nextBreak = (ElementBreak)cursor.elementAt(0);
                    if (nextBreak.getBreak() == 5) {
                        Checks.checkpoint();
                        nextBreak.assign(eb);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Sets the current block to span the page between the side margins.
     *
     * @param layoutContext The layout context whose block is set.
     */
    public void setFullPage(LayoutContext layoutContext) {
        layoutContext.block.fullPage = true;
        layoutContext.block.left = layoutContext.block.x = layoutContext.section.getMarginLeft().getValue();
        // For example, a paper width of 12240 with a right margin of 1440 gives a right edge of
        // 10800.
        layoutContext.block.right = layoutContext.section.getPaperWidth().getValue() - layoutContext.section.getMarginRight().getValue();
        layoutContext.block.top = 0;
        // The height comes from pageSetup, while the width comes from section.
        layoutContext.block.bottom = layoutContext.pageSetup.getPaperHeight().getValue();
    }

    /** Adds a footnote reference - reserves space for it in the page.
     *
     * @param cursor The cursor we are processing.
     * @param layoutContext The layout context holding the current block.
     * @param footnote The footnote reference to add.
     *
     * @return False if we could not add it as it does not fit.
     */
    public boolean addFootnote(ElementCursor cursor, LayoutContext layoutContext, ElementFootnoteReference footnote) {
        int Temp, Height;
        FootInfo FI;

        Temp = 0;
        ArrayList TempPend = new ArrayList();

        // if their is no other footnotes pending we put a seperator at the start of them all
        if (pending.size() == 0) {
            ElementFootnote fn = ctx.getHeader().getFootnote(layoutContext.section.getFootnotes().getSeparatorId(ctx.getHeader())).duplicate(3, 3);
            RectangleInt Bounds = fn.getElementBody().calcBounds(null, 0, false);
            Height = Bounds.height;
            Temp += Height; // add separator to height
            FI = new FootInfo(fn, Height);
            TempPend.add(FI);
        }

        ElementFootnote fn = ctx.getHeader().getFootnote(footnote.getId());
        RectangleInt Bounds = fn.getElementBody().calcBounds(null, 0, false);
        Height = Bounds.height;
        Temp += Height; // add footnote to height
        FI = new FootInfo(fn, Height);
        TempPend.add(FI);

        // add only if it fits
        if (layoutContext.block.fits(cursor.totalBottomSpacing() + footnoteHeight + Temp)) {
            pending.addAll(TempPend);
            footnoteHeight += Temp;
            layoutContext.block.footnoteSpace = footnoteHeight;
        } else {
            return false;
        }

        return true;
    }

    /** Handles a pdf element.
     *
     * @param cursor The cursor we are processing.
     * @param layoutContext The layout context holding the current block.
     * @param pdf The pdf element.
     *
     * @return True if a break was inserted.
     */
    public boolean handlePdf(ElementCursor cursor, LayoutContext layoutContext, ElementPdf pdf) throws IOException, OutputLimitationException, TagException {
        // A pdf element is only accepted once the cursor is all done. Otherwise TagException 15 is
        // thrown.
        if (!cursor.allDone())
            throw new TagException(15, pdf.toString(), pdf.getTag());
        pdf.setStatus((byte)1);
        if (!layoutContext.block.fullPage) {
            // Returning true tells the caller a type 2 break was inserted.
            cursor.insertCurrent(new ElementBreak(2));
            return true;
        }

        return false;
    }

    /** Resets teh footnote manager, dumping anything it may be holding.
     */
    public void reset() {
        pending.clear();
        footnoteHeight = 0;
    }

    /** Places the pending footnotes referenced by the elements from start on in a footnote block in the top frame,
     * then resets the manager.
     *
     * @param cursor The cursor to get elements from to put footnotes behind.
     * @param start The index of the furthest back element we should check for.
     * @param flowState The current flow state; its bottom position is used for placing.
     * @param bDown Selects how the block is inserted in the frame.
     */
    public void placeFootnotes(ElementCursor cursor, int start, FlowState flowState, boolean bDown) {
        if (pending.size() == 0)
            return;

        ArrayList fnotes = new ArrayList();
        ElementCursor place = new ElementCursor(cursor.frame(0).getElements(), start, Integer.MAX_VALUE);

        // separator is always first
        fnotes.add(pending.get(0));
        int previousHeight = footnoteHeight;
        // footnoteHeight is rebuilt from scratch: first the separator height, then each matched
        // footnote.
        footnoteHeight = ((FootInfo)pending.get(0)).footnote.getElementBody().calcBounds(null, 0, false).height;
        pending.remove(0);
        Element onElem;
        while (place.hasNext()) {
            onElem = (Element)place.next();
            // Collecting stops at the first break that is neither type 6 nor type 5.
            if ((onElem instanceof ElementBreak) && (((ElementBreak)onElem).getBreak() != 6) && (((ElementBreak)onElem).getBreak() != 5))
                break; // end of text block
            if (!(onElem instanceof ElementFootnoteReference))
                continue; // skip over
            ElementFootnoteReference fnref = (ElementFootnoteReference)onElem;
            ElementFootnote footnote = ctx.getHeader().getFootnote(fnref.getId());
            // We search through the pending list to see if this one is in it.
            for(int I = 0; I < pending.size(); I++) {
                // Footnotes are matched by reference id and only the first match is taken. It is
                // then removed, so a repeated reference is placed once.
                if (((FootInfo)pending.get(I)).footnote.getReferenceId() != footnote.getReferenceId())
                    continue;
                fnotes.add(pending.get(I));
                RectangleInt Bounds = ((FootInfo)pending.get(I)).footnote.getElementBody().calcBounds(null, 0, false);
                footnoteHeight += Bounds.height;
                pending.remove(I);
                break;
            }
        }

        // If only the separator was collected, no block is built and reset is not called.
        if (fnotes.size() == 1) {
            pending.add(0, fnotes.get(0));
            footnoteHeight = previousHeight;
            return; // nothing to do
        }

        // From here, pending holds the separator followed by the matched footnotes in reference
        // order.
        pending = fnotes;
        // EndGap is where each entry starts, so the block ends at frameBottom. For example, with
        // frameBottom 15000 and a total of 900, the first entry starts at 14100 and the next at
        // 14100 plus the separator height.
        int EndGap = flowState.frameBottom - footnoteHeight;
        ElementFootnoteBlock FootBody = new ElementFootnoteBlock();
        FootInfo fi;
        for(Iterator IF = pending.iterator(); IF.hasNext(); ) {
            fi = (FootInfo)IF.next();
            fi.footnote.getElementBody().offsetY(-EndGap, false);
            FootBody.getElementBody().addLinked(fi.footnote);
            // This advances by the height stored when the footnote was added.
            EndGap += fi.height;
        }

        if (bDown)
            cursor.frame(0).insertBlock(FootBody);
        else
            cursor.frame(0).appendBlock(FootBody);

        // Reset clears everything, including footnotes no reference reached.
        this.reset();
    }


}
