package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.LinkedList;

import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;

/**
 * Handles RTF tokens.  Subclasses override the callbacks they care about; the defaults do nothing.
 * <p/>
 */


public abstract class RtfHandler {
    /**
     * The Reader that does the actual work behind the scenes.
     */
    protected RtfDocumentReader context;

    /**
     * Creates a handler with the given Reader.
     *
     * @param reader   The Reader object that owns this Handler.
     */
    protected RtfHandler(RtfDocumentReader reader) {
        // The handler keeps the reader so callbacks can add elements and push handlers.
        context = reader;
    }

    /**
     * Called at the beginning of a group.
     */
    public void onGroupOpen() throws RtfException {
    }

    /**
     * Called at the end of a group.
     */
    public void onGroupClose() throws RtfException {
    }

    /**
     * Called at the end of a property.
     */
    public void onPropertyEnd() throws RtfException {
    }

    /**
     * Called when the handler is done to make sure that remaining state is dealt with.
     */
    public void finish() throws RtfException {
    }

    /**
     * Called when a control is found.
     */
    public void onControl(RtfToken token) throws RtfException {
    }


    /**
     * Whether or not this handler wants the text values in its group.
     *
     * @return true if text values are passed to onValue.
     */
    public boolean collectsText() {
        // The default is false. onValue is meant to receive text only from handlers that return
        // true.
        return false;
    }

    /**
     * Called when a text value is encountered.
     *
     * @param token The value token from the RTF input.
     * @throws RtfException
     */
    public void onValue(RtfToken token) throws RtfException {
    }

    /**
     * Determines whether or not this handler collects the elements of a field.
     *
     * @return True if this handler collects element objects.
     */
    public boolean isFieldCollector() {
        // Only field collectors keep elements, and the defaults below return null for them.
        return false;
    }

    /**
     * The default discards the element.
     */
    public void addElement(Element elem) {
        // Derived classes would override this.
    }

    /**
     * Returns the list of Elements collected by this handler.
     *
     * @return The list of Elements, or null if none are collected.
     */
    public LinkedList getElements() {
        // Derived classes would override this.
        return null;
    }

    /**
     * Returns the last element that we have stored.
     *
     * @return The last element that we have stored.
     */
    public Element getLastElement() {
        // Derived classes would override this.
        return null;
    }

    /**
     * Returns the current pending element.
     *
     * @return The pending element, or null.
     */
    public Element getPendingElement() {
        // Derived classes would override this.
        return null;
    }

    /**
     * Returns the current paragraph.
     *
     * @return The current paragraph object, or null.
     */
    public ElementPara getParagraph() {
        // Derived classes would override this.
        return null;
    }

    /**
     * Returns true if we are inside a table.
     *
     * @return true  if we are inside a table.
     */
    public boolean isInTable() {
        // Derived classes would override this.
        return false;
    }

    /**
     * Returns the current char props.
     *
     * @return The current char object, or null.
     */
    public ElementChar getCharProps() {
        // Derived classes would override this.
        return null;
    }

    /**
     * Called when a paragraph ends.
     */
    public void onParagraphEnd() throws RtfException {
    }

    /**
     * Called for a token the handler does not know.
     *
     * @param tk            The unknown token.
     * @param input        The tokenizer the document is read from.
     * @throws IOException  If can't read input stream.
     * @throws RtfException  If error found.
     */
    public void onUnknown(RtfToken tk, RtfTokenizer input) throws RtfException, IOException {
        // Skip the group if the last control was marked with "\*".
        input.skipParamGroup();
    }

}
