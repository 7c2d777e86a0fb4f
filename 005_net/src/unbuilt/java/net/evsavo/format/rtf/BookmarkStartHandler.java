/*
 * Opens a bookmark. The group's single text token names it, and at group end the mark goes both
 * into the document and into the parser's shared items list. The end handler looks the mark up
 * there by name.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.element.ElementMark;
import net.evsavo.util.AssertException;

/**
 * Handles a Bookmark start block.
 */
public class BookmarkStartHandler extends RtfDestination {

    private String markName;

    public BookmarkStartHandler(RtfParser sink) {
        super(sink);
        markName = null;
    }

    @Override
    public void onEnd() throws RtfException {
        AssertException._assert(markName != null);
        ElementMark ibm = new ElementMark(markName);
        sink.items.add(ibm);
        sink.addElement(ibm);
    }

    @Override
    public boolean acceptsText() {
        return true;
    }

    @Override
    public void onText(RtfToken tk) throws RtfException {
        AssertException._assert(markName == null);
        markName = tk.text;
    }

}
