package net.evsavo.xmlreport.tagstate;

import java.util.ArrayList;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.xmlreport.ReportProcessor;

/**
 * State of the current document for a frame.
 *
 */
public class ParseState {
    /**
     * The last paragraph added to this section of the document.
     */
    private ElementPara lastPara = null;

    /**
     * The last character added to this section of the document.
     */
    private ElementChar lastChar = null;

    /**
     * Any text added since the last font created (that has not yet been added to the document).
     */
    private StringBuilder text = new StringBuilder();

    /**
     * Any "secondary" text added since the last font created (that has not yet been added to the document).
     */
    private StringBuilder secondaryText = new StringBuilder();

    /**
     * The state of the hyperlink (if any) that is being moved to the document.
     */
    private ReportProcessor.LinkState linkState = ReportProcessor.LinkState.LINK_NONE;

    /**
     * The list of all tag states for this tag - the top state is the current tag, then the top - 1 is the
     * parent, etc.
     */
    private ArrayList<TagState> tagStates = new ArrayList<TagState>();

    /**
     * Add a new current tag state.
     * @param tag The tag
     */
    public void addTagState(final TagState tag) {
        // The last tag added is the current one. Earlier entries are its parents in order.
        tagStates.add(tag);
    }

    /**
     * Remove the top state.
     */
    public void removeTagState() {
        tagStates.remove(tagStates.size() - 1);
    }

    /**
     * Return current tag state.
     *
     * @return The current (i.e. the top tag state in the stack).
     */
    public TagState currentTagState() {
        // Throws IndexOutOfBoundsException when empty, so callers check hasTagStates first.
        return tagStates.get(tagStates.size() - 1);
    }

    /**
     * Whether there are any tag states.
     *
     * @return True if there are tag states.
     */
    public boolean hasTagStates() {
        return tagStates.size() > 0;
    }

    /**
     * Return the last paragraph added to the document.
     *
     * @return The last paragraph
     */
    public ElementPara getLastPara() {
        return lastPara;
    }

    /**
     * Set the last paragraph added to this section of the document.
     *
     * @param prevPara The last paragraph
     */
    public void setLastPara(final ElementPara prevPara) {
        lastPara = prevPara;
    }

    /**
     * Return the last character added to this section of the document.
     *
     * @return The previous character
     */
    public ElementChar getLastChar() {
        return lastChar;
    }

    /**
     * Set the last character added to this section of the document.
     * @param prevChar    The last character
     */
    public void setLastChar(final ElementChar prevChar) {
        lastChar = prevChar;
    }

    /**
     * Return any text added since the last font created (that has not yet been added to the document).
     * @return The text
     */
    public String getText() {
        // Returns a snapshot. Appending to the state later does not change a string already
        // returned.
        return text.toString();
    }

    /**
     * Append text to the end of any text added since the last font created (that has not yet been added to
     * the document).
     *
     * @param text   The text.
     */
    public void appendText(final String text) {
        this.text.append(text);
    }

    /**
     * Clear text added since the last font created (that has not yet been added to the document).
     */
    public void clearText() {
        // Empties the buffer in place, so getText afterwards returns an empty string.
        text.delete(0, text.length());
    }

    /**
     * Return any secondary text added since the last font created (that has not yet been added to the document).
     *
     * @return The text
     * @see #secondaryText
     */
    public StringBuilder getSecondaryText() {
        // Returns the live buffer, not a copy. Changes a caller makes to it are changes to this
        // state.
        return secondaryText;
    }

    /**
     * Append text to the end of any secondary text added since the last font created (that has not yet been added to
     * the document).
     *
     * @param text    The text.
     * @see #secondaryText
     */
    public void appendSecondaryText(final String text) {
        this.secondaryText.append(text);
    }

    /**
     * Clear secondary text added since the last font created (that has not yet been added to the document).
     */
    public void clearSecondaryText() {
        // Any builder a caller got from getSecondaryText sees this clear too.
        secondaryText.delete(0, secondaryText.length());
    }

    /**
     * @return The current state of the hyperlink (if any) that is being moved to the document.
     */
    public ReportProcessor.LinkState getLinkState() {
        return linkState;
    }

    /**
     * Set the current state of the hyperlink (if any) that is being moved to the document.
     *
     * @param linkState The state of the hyperlink (if any) that is being moved to the document.
     */
    public void setLinkState(final ReportProcessor.LinkState linkState) {
        this.linkState = linkState;
    }

    /**
     * Return count of tag states for this tag - the top state is the current tag, then the top - 1 is the
     * parent, etc.
     * @return Count of tag states
     */
    public int tagStateCount() {
        return tagStates.size();
    }
}
