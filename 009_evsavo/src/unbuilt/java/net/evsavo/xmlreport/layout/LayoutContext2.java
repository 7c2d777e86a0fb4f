package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.element.ElementSection;
import net.evsavo.env.OutputLimitationException;

/**
 * Context for calculating the layout of a single story (eg document, header or footnote).
 */
class LayoutContext2 {
    //the story we are processing.
      StoryType storyType;
    //The section we are processing.
      ElementSection section;
    //The current section.
      ElementSection currentSection;

      boolean pending;
    //offset added to sizes when checking for room.
      int extraOffset;

      LayoutCursor current;

    private ArrayList<LayoutCursor> cursorStack;

    /**
     * Create the context and its cursor for the story starting at the specified section.
     */
    LayoutContext2(StoryType storyType, LayoutContext ctx, ElementSection layoutAt) throws IOException, OutputLimitationException {
        this.storyType = storyType;
        this.currentSection = this.section = layoutAt;
        this.pending = false;
        this.extraOffset = 0;

        cursorStack = new ArrayList<LayoutCursor>();
        current = new LayoutCursor(ctx, section);
        // The first cursor stays at index 0 for the life of the context. Each pushState must be
        // paired with a popState, because popping this base cursor empties the list and the
        // following get(-1) throws.
        cursorStack.add(current);
        // The cursor constructor sets no horizontal bounds, so the first line's start and end are
        // computed here.
        layoutParagraph(false);

    }

     /**
      * Returns true if the passed in value will fit on the current page, given the positions of elements
      * in the document.
      *
      * @param width width to see if will fit.
      * @return True if there is room for real estate with this width.
      */
     boolean canFit(int width)  {
         width += extraOffset;
         // Both checks are strict, so reaching the limit exactly fails. For example, limit 14400,
         // sectionX 14000 and width 400 give 14400, which is not less, so the result is false.
         return current.sectionY < current.limit && current.sectionX + width < current.limit;
     }

     /**
      * Returns true if the passed in value will fit on the current page, given the positions of elements
      * in the document. This never changes the top and limit.
      *
      * @param width width to see if will fit.
      * @param add   additional amount to add to the width.
      * @return True if there is room for real estate with this width.
      */
     boolean hasRoom(int width, int add) {
         // Only the limit is compared; the current position is not taken into account.
         return width + (add + extraOffset) < current.limit;
     }

     /**
     * Advance the current cursor by one line, based on srcCursor.
     *
     * @param srcCursor Cursor to advance from.
     * @throws java.io.IOException On error reading input
     */
    void advanceTo(LayoutCursor srcCursor) throws IOException, OutputLimitationException {
        current.advanceLine(this, srcCursor);
    }

    //generally used to undo advance because of a break (eg page) so we need to restore the
    // top of the page back to where we can restart.
    void setState(LayoutCursor cursor) {
        current.restoreFrom(this, cursor);
    }

    void beginSection() throws IOException, OutputLimitationException {
        current.startSection(this);
        // The room-check offset applies only within one section.
        extraOffset = 0;
    }

    void resetForSection () throws IOException, OutputLimitationException {
        current.resetSection(this);
    }

    void refreshLimit() {
        current.updateLimit(this);
    }

    void layoutParagraph(boolean linkTail) throws IOException, OutputLimitationException {
        current.layoutLine(this, linkTail);
    }

     void pushState(boolean tabs) throws IOException, OutputLimitationException {
         // The copy becomes current, and the parent stays unchanged until popState merges the copy
         // back.
         current = current.copyCursor(tabs);
         cursorStack.add(current);
     }

     void popState(boolean properties, boolean sectionPosition) {
         LayoutCursor popCur = current;
         cursorStack.remove(cursorStack.size() - 1);
         current = cursorStack.get(cursorStack.size() - 1);

         current.mergeFrom(this, properties, sectionPosition, popCur);
         // The parent leaves first-line state only if the popped cursor moved past its first line
         // and the section position was merged.
         if (sectionPosition && !popCur.firstLine)
             current.firstLine = false;
     }

    static enum StoryType { DOCUMENT, HEADER, FOOTNOTE}

}
