/*
 * Defines the default behavior of an RTF destination that the parser forwards events to. Every
 * hook does nothing, text is refused, and the element and paragraph getters return null or false.
 * Unknown control words cause the rest of the group to be skipped only when the tokenizer marked
 * them ignorable. Subclasses override just the hooks they need and reach the parser through sink.
 */
package net.evsavo.format.rtf;

import java.io.IOException;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

public abstract class RtfDestination {
    protected RtfParser sink;

    protected RtfDestination(RtfParser sink) {
        this.sink = sink;
    }

    public void onClose() throws RtfException {
    }

    public void onEnd() throws RtfException {
    }

    public void onStart() throws RtfException {
    }

    public void onGroupEnd() throws RtfException {
    }

    public void onToken(RtfToken token) throws RtfException {
    }

    public boolean acceptsText() {
        return false;
    }

    public void onText(RtfToken token) throws RtfException {
    }

    public boolean isField() {
        return false;
    }

    public void addElement(Element element) {
    }

    public ElementList getElementGroup() {
        return null;
    }

    public Element getLastElement() {
        return null;
    }

    public Element getParentElement() {
        return null;
    }

    public ElementPara getParagraph() {
        return null;
    }

    public boolean isInParagraph() {
        return false;
    }

    public ElementChar getCharFormat() {
        return null;
    }

    public void onFinishGroup() throws RtfException {
    }

    public void handleUnknown(RtfToken token, RtfTokenizer tokenizer) throws IOException, RtfException {
        // skipIgnorable does nothing unless the last control word read came after \*, so an
        // unknown word without that mark leaves the tokenizer where it is.
        tokenizer.skipIgnorable();
    }
}
