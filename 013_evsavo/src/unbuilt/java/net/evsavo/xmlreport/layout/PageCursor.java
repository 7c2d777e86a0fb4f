package net.evsavo.xmlreport.layout;

import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;

/**
 * The re-layout snapshot of the layout-pass {@link StoryContext}: where the
 * next layout pass must resume (body index, story context, layout state). One
 * instance tracks a section start, another a page start.
 */
class PageCursor {
    /**
     * 0 until setStart or setStartIndex is called.
     */
    private int startIndex = 0;
    private StoryContext startStory;
    private LayoutState startState;

    PageCursor(StoryContext story) {
        startStory = new StoryContext(story);
        startState = new LayoutState(story.state);
    }

    void setStart(int index, StoryContext story) {
        startIndex = index;
        startStory = new StoryContext(story);
        startState = new LayoutState(story.state);
    }

    /** Copy the start position and state from another cursor. */
    void copyFrom(PageCursor src) {
        this.startIndex = src.startIndex;
        this.startStory = new StoryContext(src.startStory);
        this.startState = new LayoutState(src.startState);
    }

    public void setState(LayoutState state) {
        this.startState = new LayoutState(state);
    }

    public int getStartIndex() { return startIndex; }

    /**
     * Moves the index only; the held story and state stay as they were.
     */
    public void setStartIndex(int index) {
        this.startIndex = index;
    }

    /**
     * Returns the held state itself, so changes to it alter this cursor's snapshot.
     */
    public LayoutState getState() { return startState; }

    public ElementSection getStorySection() { return startStory.section; }

    public ElementSection getStoryNextSection() { return startStory.nextSection; }

    /**
     * Restores section, next section and field data only; the layout state is applied separately,
     * as layoutPass does with getState.
     */
    public void applyTo(StoryContext story) {
        story.section = getStorySection();
        story.nextSection = getStoryNextSection();
        story.fieldData = new ElementField.FieldData(startStory.fieldData);
    }
}
