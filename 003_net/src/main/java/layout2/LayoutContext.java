package layout2;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.element.ElementSection;
import net.evsavo.env.OutputLimitationException;

/**
 * Holds the mutable layout state for a document or footnote/endnote story.
 */
class LayoutContext {

    enum STORY {DOCUMENT, HEADER, FOOTNOTE}

    private STORY story;

    ElementSection section;
    ElementSection baseSection;
    boolean paged;
    private ArrayList stack;

    TextLayoutState state;

    LayoutContext(STORY story, ReportContext report, ElementSection base) throws IOException, OutputLimitationException {
        this.story = story;
        this.baseSection = base;
        section = base;
        paged = false;
        stack = new ArrayList();
        state = new TextLayoutState(report, base);
        // The stack always keeps this base state, so popState must only follow a matching
        // pushState.
        stack.add(state);
        resetState(false);
    }

    void applyState(TextLayoutState s) throws IOException, OutputLimitationException {
        state.enterColumn(this, s);
    }

    void beginLayout() throws IOException, OutputLimitationException {
        state.startSection(this);
    }

    void finishLayout() throws IOException, OutputLimitationException {
        state.beginPage(this);
    }

    void updateMargins() {
        state.updateBottom(this);
    }

    void resetState(boolean setupMarginsAndIndentFirst) throws IOException, OutputLimitationException {
        state.setMargins(this, setupMarginsAndIndentFirst);
    }

    void pushState(boolean single) throws IOException, OutputLimitationException {
        state = state.copyState(single);
        // state is always the last element on the stack.
        stack.add(state);
    }

    /**
     * The state is stacked to allow for multi-line constructs such as tables. This
     * restores a state that we pushed onto the stack.
     *
     * @param restorePosition If true, take the X position, tabs and justification from
     *                        the popped state.
     * @param retainVertical  If true, take the vertical position and start flags from
     *                        the popped state.
     */
    void popState(boolean restorePosition, boolean retainVertical) {
        TextLayoutState o = state;
        stack.remove(stack.size() - 1);
        state = (TextLayoutState) stack.get(stack.size() - 1);
        state.mergeFrom(this, restorePosition, retainVertical, o);
        // Like pageStart and lineStart, firstInStory is only cleared when it is carried back from
        // the nested state.
        if (retainVertical && !o.firstInStory)
            state.firstInStory = false;
    }
}
