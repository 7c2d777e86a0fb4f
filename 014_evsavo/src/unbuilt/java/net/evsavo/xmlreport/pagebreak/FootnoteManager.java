package net.evsavo.xmlreport.pagebreak;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.DocIterator;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.TableIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteBlock;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.Assertions;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.tags.TagException;

class FootnoteManager {

    private DocState docState;

    private int footnoteHeight;

    private ArrayList<FootnoteInfo> footnotes;

    public FootnoteManager(DocState docState) {
        this.docState = docState;
        footnoteHeight = 0;
        footnotes = new ArrayList<FootnoteInfo>();
    }


    /**
     * Some breaks have to be handled here.
     *
     * @param	docIterator			where we are in the file.
     * @param	storyOn				information about the story being tracked (main body, header, footnote, etc).
     * @param	elemBreak			the break.
     */
    public void handleBreak(DocIterator docIterator, StoryState storyOn, ElementBreak elemBreak) throws IOException, OutputLimitationException {
        // Only break types 1 and 6 are acted on. All others return unchanged.
        if ((elemBreak.getBreakType() != 1) && (elemBreak.getBreakType() != 6))
            return;

        switch (elemBreak.getBreakType()) {
            case 6:
                // Type 6 falls through to share the iterator fetch. The inner switch then
                // separates the two again.
                storyOn.pageState.sectionBreak = true;
                // fall through
            case 1:
                TableIterator ti = docIterator.getCurrentIterator();
                switch (elemBreak.getBreakType()) {
                    case 1:
                        // A page break while a column is set returns before marking status or
                        // setting pageBreakPending.
                        if (storyOn.getColumn() != -1) {
                            Assertions.trap();
                            return;
                        }

                        elemBreak.setStatus((byte) 1);
                        storyOn.pageBreakPending = true;

                        // if the character before a page break is a line break, then that causes an empty first line.
                        if ((ti.previousIndex() == 2) && (ti.getBody().getFirst() instanceof ElementChar) && (ti.getBody().get(1) instanceof ElementBreak)) {
                            Assertions.trap();
                            ElementBreak prevBreak = (ElementBreak) ti.getBody().get(1);
                            if (prevBreak.getBreakType() == 2) {
                                Assertions.trap();
                                prevBreak.merge(elemBreak);
                                ti.remove();
                                break;
                            }
                        }
                        break;

                    case 6:
                        if (storyOn.pageState.columnBottoms != null) {
                            // The current Y is recorded as this column's bottom before the section
                            // break.
                            storyOn.pageState.columnBottoms[storyOn.pageState.columnIndex] = storyOn.pageState.posY;
                        }
                        elemBreak.setStatus((byte) 1);
                        if ((docIterator.getElement(0) instanceof ElementBreak)) {
                            ElementBreak brkPrev = (ElementBreak) docIterator.getElement(0);
                            if (brkPrev.getBreakType() == 5) {
                                Assertions.trap();
                                brkPrev.merge(elemBreak);
                            }
                        }
                        if (ti.hasNext()) {
                            Element elemNext = ti.peekNext();
                            // An end-of-line element is added only when the next element sits
                            // inside a paragraph.
                            if (elemNext.getParent() instanceof ElementPara)
                                ti.insert(new ElementEoln(2));
                        }
                        break;
                }
                break;
        }
    }


    /**
     * Initialize a story.
     *
     * @param    storyOn            information about the story being tracked (main body, header, footnote, etc).
     */
    public void initStory(StoryState storyOn) {
        storyOn.pageState.atPageStart = true;
        // top and startY both take the top margin. bottom is page height minus bottom margin, so
        // 15840 with 1440 margins gives top 1440 and bottom 14400.
        storyOn.pageState.startY = storyOn.pageState.top = storyOn.section.getTopMargin(storyOn.getStory().getIndex());
        storyOn.pageState.bottom = storyOn.section.getPageHeight().getValue() - storyOn.section.getBottomMargin(storyOn.getStory().getIndex());
        storyOn.pageState.usedHeight = 0;
        storyOn.pageState.pageBottom = storyOn.pageLayout.getPageBottom().getValue();
    }


    /**
     * @param		docIterator			where we are in the file.
     * @param		storyOn		information about the story being tracked (main body, header, footnote, etc).
     * @param		footRef			the footnote reference on this page.
     * @return		false if footnote does not fit and need to start a new page.
     */
    public boolean addFootnote(DocIterator docIterator, StoryState storyOn, ElementFootnoteReference footRef) {
        ArrayList<FootnoteInfo> addFoot = new ArrayList<FootnoteInfo>();
        int addHeight = 0;

        // check if first time we've had footnote on this page - then need the separator too.
        if (footnotes.size() == 0) {
            // The first footnote on a page also brings the separator, copied with 3. Its height is
            // counted in the same fit check.
            int id = storyOn.section.getFootnoteProps().getSeparatorId(docState.getDocument());
            ElementFootnote footnote = docState.getDocument().getFootnote(id);
            footnote = new ElementFootnote(footnote, 3);
            RectangleInt rect = footnote.getBody().getBounds(null, 0, false);
            addHeight += rect.height;
            addFoot.add(new FootnoteInfo(footnote, rect.height));
        }

        ElementFootnote footnote = docState.getDocument().getFootnote(footRef.getFootnoteId());
        RectangleInt rect = footnote.getBody().getBounds(null, 0, false);
        addHeight += rect.height;
        addFoot.add(new FootnoteInfo(footnote, rect.height));

        // The fit test covers the current Y, the height already reserved and the new height. On
        // failure nothing is recorded, so the caller can start a new page and retry.
        if (!storyOn.fits(docIterator.getPosY() + footnoteHeight + addHeight))
            return false;

        this.footnotes.addAll(addFoot);
        this.footnoteHeight += addHeight;
        // The story's footnoteHeight mirrors the running total.
        storyOn.footnoteHeight = this.footnoteHeight;

        return true;
    }


    /**
     * Handle a pdf.
     *
     * @param		docIterator			where we are in the file.
     * @param		storyOn		information about the story being tracked (main body, header, footnote, etc).
     * @param		pdf				pdf.
     * @return		true if need to break current paragraph
     */
    public boolean handlePdf(DocIterator docIterator, StoryState storyOn, ElementPdf pdf) throws IOException, OutputLimitationException, TagException {
        // A pdf anywhere but the start throws TagException 15.
        if (!docIterator.isAtStart())
            throw new TagException(15, pdf.toString(), pdf.getLocation());

        pdf.setStatus((byte) 3);
        if (pdf.getPrev() != null)
            pdf.getPrev().setStatus((byte) 3);

        // Off the page start, a type 2 break is inserted and the caller must break the paragraph.
        if (!storyOn.pageState.atPageStart) {
            docIterator.insert(new ElementBreak(2));
            return true;
        }

        return false;
    }


    /**
     * Clear all stored footnotes and remove footnote space.
     */
    public void clear() {
        footnotes.clear();
        footnoteHeight = 0;
    }


    /**
     * Place the footnotes on the page.
     *
     * @param	docIterator			where we are in the file.
     * @param	indexStartPage		index for start of the page.
     * @param	stateOn			information about the page.
     * @param	endOfDocument		selects how the footnote block is inserted.
     */
    public void placeFootnotes(DocIterator docIterator, int indexStartPage, PageState stateOn, boolean endOfDocument) {
        if (footnotes.size() == 0)
            return;

        ArrayList<FootnoteInfo> allFootnotes = new ArrayList<FootnoteInfo>();
        // Entry 0 is the separator, since addFootnote adds it first. It is always kept and its
        // height restarts the total.
        allFootnotes.add(footnotes.get(0));
        int previousHeight = footnoteHeight;
        RectangleInt rect = footnotes.get(0).footnote.getBody().getBounds(null, 0, false);
        footnoteHeight = rect.height;
        footnotes.remove(0);
        // This rescans from the page start to its end, stopping at a page-ending break or a
        // section whose start type is above 0.
        DocIterator diPage = new DocIterator(docIterator.getTableIterator(0).getBody(), indexStartPage, Integer.MAX_VALUE);
        while (diPage.hasNext()) {
            Element element = diPage.nextElement();
            if (element instanceof ElementBreak) {
                if (((ElementBreak) element).endsPage())
                    break;
            } else if (element instanceof ElementSection) {
                if (((ElementSection) element).getStartType() > 0)
                    break;
            } else if (element instanceof ElementFootnoteReference) {
                ElementFootnoteReference footRef = (ElementFootnoteReference) element;
                ElementFootnote footnoteOn = docState.getDocument().getFootnote(footRef.getFootnoteId());
                for (int indx = 0; indx < footnotes.size(); indx++) {
                    // Footnotes are matched by reference id and removed once taken, so each is
                    // placed at most once.
                    if (footnotes.get(indx).footnote.getReferenceId() == footnoteOn.getReferenceId()) {
                        allFootnotes.add(footnotes.get(indx));
                        rect = footnotes.get(indx).footnote.getBody().getBounds(null, 0, false);
                        footnoteHeight += rect.height;
                        footnotes.remove(indx);
                        break;
                    }
                }
            }
        }

        // With only the separator matched, nothing is placed and the stored footnotes stay.
        if (allFootnotes.size() == 1) { // only the footnote separator
            footnotes.add(0, allFootnotes.get(0));
            footnoteHeight = previousHeight;
            return;
        }

        footnotes = allFootnotes;

        // start above the page bottom
        int addToY = stateOn.pageBottom - footnoteHeight;

        ElementFootnoteBlock footBlock = new ElementFootnoteBlock();
        for (FootnoteInfo footInfo : footnotes) {
            // move down
            footInfo.footnote.getBody().offsetY(-addToY, false);
            footBlock.getBody().append(footInfo.footnote);
            addToY += footInfo.height;
        }

        // endOfDocument chooses insert over insertBefore on the outermost iterator.
        if (endOfDocument)
            docIterator.getTableIterator(0).insert(footBlock);
        else
            docIterator.getTableIterator(0).insertBefore(footBlock);

        // Clearing resets the list and the reserved height for the next page.
        clear();
    }


    /**
     * A single footnote.
     */
    private static class FootnoteInfo {
        ElementFootnote footnote;
        int height;

        private FootnoteInfo(ElementFootnote footnote, int height) {
            this.footnote = footnote;
            this.height = height;
        }
    }
}
