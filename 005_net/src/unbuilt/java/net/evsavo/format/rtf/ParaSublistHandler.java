package net.evsavo.format.rtf;

import net.evsavo.document.ParaList;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.util.AssertException;

/**
 * Handles a sublist in a paragraph list.
 */
public class ParaSublistHandler extends RtfDestination {

    /**
     * The paraList we are adding to and the sublist.
     */
    private ParaList paraList;

    private ParaSubList sublist;

    public ParaSublistHandler(RtfParser sink, ParaList paraList) {
        super(sink);
        // Both are used at once below, so neither may be null.
        AssertException._assert(sink != null && paraList != null);

        this.paraList = paraList;
        // The sublist's position is the count of sublists already present, so the first gets 0.
        sublist = new ParaSubList(sink.getHeader4(), paraList.sublistValues().size());
    }

    public ParaSubList getSublist() {
        return sublist;
    }

    @Override
    public boolean isInParagraph() {
        return true;
    }

    @Override
    public ElementChar getCharFormat() {
        return sublist.getChar();
    }

    /**
     * At the end of the group the sublist is added to the list.
     */
    @Override
    public void onEnd() throws RtfException {
        // Added only when the group ends, so the sublist is not in the list while its group is
        // still read.
        paraList.addSublist(sublist);
    }
}
