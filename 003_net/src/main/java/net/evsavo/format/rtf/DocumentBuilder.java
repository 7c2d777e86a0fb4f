/*
 * Defines the callbacks the RTF reader drives for each open group. Token and text hooks run while
 * the group is read, and start/end hooks run for nested groups. Then finishGroup runs while the
 * handler is still stacked, and finish runs after it is popped. Subclasses also choose where
 * elements and character or paragraph properties go.
 */
package net.evsavo.format.rtf;

import java.io.IOException;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

/**
 * A handler for an RTF group (a destination such as \pict, \shp, \listtable). The reader keeps a
 * stack of them; a handler is registered at the group depth of the control that created it and
 * sees the tokens of that group until it closes. Every method defaults to doing nothing, so a
 * handler overrides only what it needs.
 */
public abstract class DocumentBuilder {
    /**
     * The reader that owns this handler.
     */
    protected RtfReader reader;

    /**
     * The reader is kept so subclasses can pass results back through it, as DocVarGroup does with
     * storeWrData.
     */
    protected DocumentBuilder(RtfReader reader) {
        this.reader = reader;
    }

    /**
     * Every token of the group, before the reader acts on it.
     */
    public void handleControl(RtfToken token) throws RtfException {
    }

    /**
     * An unknown control word that starts a destination inside this group. The default skips the
     * destination.
     */
    public void handleControl(RtfToken token, RtfTokenizer tokenizer) throws RtfException, IOException {
        // Consumes the rest of the unknown destination, so its tokens never reach this handler or
        // the document.
        tokenizer.skipGroup();
    }

    /**
     * @return true if the text tokens of the group go to handleText instead of the document.
     */
    public boolean isCapturing() {
        return false;
    }

    public void handleText(RtfToken token) throws RtfException {
    }

    /**
     * A semicolon ends an entry of the group (a font or a color of a table).
     */
    public void close() throws RtfException {
    }

    /**
     * A group opens directly inside this handler's group.
     */
    public void startGroup() throws RtfException {
    }

    /**
     * A group directly inside this handler's group closes.
     */
    public void endGroup() throws RtfException {
    }

    /**
     * This handler's own group closes; it is still on the reader's stack.
     */
    public void finishGroup() throws RtfException {
    }

    /**
     * Called once this handler is off the reader's stack, so elements it adds go to the enclosing
     * body.
     */
    public void finish() throws RtfException {
    }

    /**
     * The document ends while this handler is still open.
     */
    public void endDocument() throws RtfException {
    }

    /**
     * @return true if the elements read inside this group are added to this handler (its own
     * body) instead of the enclosing one.
     */
    public boolean acceptsElements() {
        return false;
    }

    public void addElement(Element element) {
    }

    /**
     * @return the body that the elements of this group are added to.
     */
    public ElementList getElementList() {
        // Null means this handler has no body of its own.
        return null;
    }

    /**
     * Both accessors go through getElementList, so a subclass that returns a body gets them
     * without overriding them. With the default null body they yield null.
     */
    public Element getLastElement() {
        ElementList body = getElementList();
        return body == null ? null : body.getLastElement();
    }

    public Element removeLastElement() {
        ElementList body = getElementList();
        // The size check returns null for an empty body instead of calling removeLastElement on
        // it.
        return body == null || body.size() == 0 ? null : body.removeLastElement();
    }

    /**
     * @return the paragraph that paragraph properties of this group go to, or null for the
     * document's.
     */
    public ElementPara getPara() {
        return null;
    }

    /**
     * @return true if character properties of this group go to getChar().
     */
    public boolean hasChar() {
        // The default false matches getChar returning null, so a subclass that returns true must
        // also override getChar.
        return false;
    }

    public ElementChar getChar() {
        return null;
    }
}
