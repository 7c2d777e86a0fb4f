/*
 * Closes a bookmark. The group's single text token gives the name. When the group ends, the first
 * open mark in the parser's shared items list with that name gets an end element, and that mark is
 * removed from the list. A name with no open mark adds nothing.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.util.AssertException;

/**
 * Handles a Bookmark end block.
 */
public class BookmarkEndHandler extends RtfDestination {

    private String markName;

    public BookmarkEndHandler(RtfParser sink) {
        super(sink);
        markName = null;
    }

    @Override
    public void onEnd() throws RtfException {
        AssertException._assert(markName != null);
        for (int i = 0; i < sink.items.size(); i++) {
            ElementMark ibm = (ElementMark) sink.items.get(i);
            if (ibm.getName().equals(markName)) {
                sink.addElement(new ElementMarkEnd(ibm));
                // The mark is removed right before break, so the loop never runs on over the
                // shifted list.
                sink.items.remove(i);
                break;
            }
        }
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
