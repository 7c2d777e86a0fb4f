package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.element.ElementSection;
import net.evsavo.env.OutputLimitationException;

/**
 * The state that changes every story and nested story type and contains a bunch of other state objects.
 */
class StoryState {
    /**
     * A different value for what the state applies to.
     */
    static enum StoryType {
        /**
         * The document body (main story).
         */
        DOCUMENT,
        /**
         * A page header.
         */
        HEADER,
        /**
         * A footnote.
         */
        FOOTNOTE
    };

    /**
     * What kind of story is this -- the document (body), a header or a footnote.
     */
    StoryType type;

    /**
     * The section we are currently in.
     */
    ElementSection section;

    /**
     * The section we are currently laying out into (which may be different than section as they are updated at different times in the code).
     */
    ElementSection pageSection;

    /**
     * True if we want to force a page or section break.
     */
    boolean pendingBreak;
    /**
     * Extra spacing to allow for a table border.
     */
    int extraTwips;

    /**
     * All the state that changes from one laid out object to the next.
     */
    LayoutState state;

    /**
     * Bottom entry is the constructor's state and the top is always state. popState needs at least
     * two entries.
     */
    private ArrayList<LayoutState> stateStack;

    /**
     * Start up a new blank state.
     *
     * @param type         The type of story.
     * @param docState     The document state.
     * @param docSection   The section to start with.
     * @throws IOException               on error
     * @throws OutputLimitationException on error
     */
    StoryState(StoryType type, DocState docState, ElementSection docSection) throws IOException, OutputLimitationException {
        this.type = type;
        section = pageSection = docSection;
        pendingBreak = false;
        extraTwips = 0;
        stateStack = new ArrayList<LayoutState>();
        state = new LayoutState(docState, docSection);
        stateStack.add(state);
        // Starts outside a paragraph, with no indent added.
        layoutInPara(false);
    }

    /**
     * Does the current object (which requires twipsFollowing more twips) fit in the current section?
     *
     * @param twipsFollowing The number of twips needed for the object.
     * @return true if it fits; false if it no longer fits.
     */
    boolean hasRoomFor(int twipsFollowing) {
        // extraTwips widens every check. The test is strict: topY 14000, need 400, extra 40 and
        // bottom 14400 give 14440, which does not fit.
        twipsFollowing += extraTwips;
        return (state.lineY < state.bottomY && state.topY + twipsFollowing < state.bottomY);
    }

    /**
     * Does the current object (which requires twipsFollowing more twips) fit in the current section?
     *
     * @param y              The y the current object should be placed at.
     * @param twipsFollowing The number of twips needed for the object.
     * @return true if it fits; false if it no longer fits.
     */
    boolean hasRoomAt(int y, int twipsFollowing) {
        twipsFollowing += extraTwips;
        return (y + twipsFollowing < state.bottomY);
    }

    /**
     * Advance to the next column in the current section.
     *
     * @param stateSection The state to take the top position from.
     * @throws IOException               on error
     * @throws OutputLimitationException on error
     */
    void advanceTo(LayoutState stateSection) throws IOException, OutputLimitationException {
        state.advanceLine(this, stateSection);
    }

    /**
     * Restart the current state from the given state, back at the first column.
     *
     * @param stateSection The state to restart from.
     */
    void resetTo(LayoutState stateSection)
    {
        state.restartFrom(this, stateSection);
    }

    void startLine() throws IOException, OutputLimitationException {
        state.startStory(this);
        // Border spacing is cleared for the new story.
        extraTwips = 0;
    }

    void restartLine() throws IOException, OutputLimitationException {
        state.restartLayout(this);
    }

    void updateLimit()
    {
        state.updateBottom(this);
    }

    /**
     * Update the layout positions based on the position in/out of paragraphs.
     *
     * @param inPara If true, add in the paragraph indentation.
     * @throws IOException               on error
     * @throws OutputLimitationException on error
     */
    void layoutInPara(boolean inPara) throws IOException, OutputLimitationException {
        state.setPosition(this, inPara);
    }

    /**
     * Save off the current level and descend to a nested one.
     *
     * @param keepPosition If false, restart tab position.
     * @throws IOException               on error
     * @throws OutputLimitationException on error
     */
    void pushState(boolean keepPosition) throws IOException, OutputLimitationException {
        // The previous level stays in the stack unchanged beneath the new copy.
        state = state.copyState(keepPosition);
        stateStack.add(state);
    }

    void pushCopy(LayoutState newState) {
        // newState is copied, so later changes at this level do not alter it.
        state = new LayoutState(newState);
        stateStack.add(state);
    }

    /**
     * Pop off the current level of state back up to the enclosing level.
     *
     * @param preserveX Take the x position from the popped state.
     * @param preserveY Take the y position from the popped state.
     */
    void popState(boolean preserveX, boolean preserveY) {
        LayoutState prevState = state;
        // The top is removed before the parent is fetched, then restoreFrom merges the chosen
        // values into the parent.
        stateStack.remove(stateStack.size() - 1);
        state = stateStack.get(stateStack.size() - 1);
        state.restoreFrom(this, preserveX, preserveY, prevState);

        // firstInSection, like pageStart and fitsPage, is only ever cleared when merging.
        if (preserveY && !prevState.firstInSection)
            state.firstInSection = false;
    }
}
